package com.ibm.android.sametime.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.widget.ListView;

import com.ibm.android.sametime.R;

import app.chat.ChatContentWrapper;
import app.chat.HistoryListener;
import app.device.MessageListener;
import app.device.UiHandler;
import app.listeners.Group;
import app.listeners.GroupListener;
import app.listeners.Person;
import app.prefs.ParticipantAdapter;
import app.session.SametimeSession;
import app.log.AppLogger;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class NwayParticipants extends AbstractActivity implements HistoryListener,
		GroupListener.PersonListener, MessageListener {

	private static final String MODEL_ID = "\u0001nwayChatParticipants";

	public Group					participantModel;
	public ListView				participantListView;
	public ChatContentWrapper		nwayConversation;

	public NwayParticipants() {
		this.eventHandler = new UiHandler(this);
	}
	
	@Override
	public boolean handleMessage(final Message item) {
		switch (item.what) {
		case 32: // history refresh
		case 8: // participant refresh
			refreshParticipants();
			break;

		default:
			return false;
		}
		return true;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.nway_participant_view);
		this.participantListView = (ListView) findViewById(R.id.list);
		this.participantModel = new Group(MODEL_ID);
		refreshParticipants();
	}

	@Override
	public void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		refreshParticipants();
	}

	@Override
	public void onStart() {
		super.onStart();
		final SametimeSession session = SametimeSession.getCurrent();
		if (null != session) {
			session.getConversations().addListener(this);
			session.getChatListManager().addListener(this);
		}
	}

	@Override
	public void onStop() {
		final SametimeSession session = SametimeSession.getCurrent();
		if (null != session) {
			session.getConversations().removeListener(this);
			session.getChatListManager().removeListener(this);
		}
		super.onStop();
	}

	public final void refreshParticipants() {
		final SametimeSession session = SametimeSession.getCurrent();

		if (null == session) {
			AppLogger.fine("session is null");
		} else {
			final String uniqueIdentifier = this.getIntent().getStringExtra("WRAPPER");
			this.nwayConversation = session.getChatListManager().findChat(uniqueIdentifier);
			if (null != this.nwayConversation) {
				final ParticipantAdapter participantAdaptr = new ParticipantAdapter(this,
						this.participantModel, this.nwayConversation);
				this.participantListView.setAdapter(participantAdaptr);
				this.participantListView.setOnItemClickListener(participantAdaptr);
				String title = getString(R.string.LABEL_NWAY_PARTICIPANTS_WITH_COUNT, (this.nwayConversation
						.countOtherParticipants() + 1)); // plus 1 for ourselves
													// login name
				this.setTitle(title);
				this.participantModel.clear();
				this.participantModel.addPersons(this.nwayConversation.getParticipants(false));
				participantAdaptr.notifyDataSetChanged();
			}
		}
	}

	// listener functions
	@Override
	public void onParticipantClosed(final ChatContentWrapper chatContentWrapper) {
	}

	@Override
	public void onRefresh() {
	}

	public final void requestRefresh() {
		this.eventHandler.sendEmptyMessage(32);
	}

	@Override
	public void onMessageAdded(final ChatContentWrapper nway, final String title) {
	}

	@Override
	public void onUserDeclined(final ChatContentWrapper chat, final String id) {
	}

	@Override
	public void onUserEntered(final ChatContentWrapper chat, final String text,
			final String id, final String inreplyto) {
		this.requestRefresh();
	}

	@Override
	public void onUpgradedToConf(final ChatContentWrapper chat, final String text,
			final String id, String tempid) {
	}

	@Override
	public void onUserLeft(final ChatContentWrapper chat, final String text,
			final String id) {
		this.requestRefresh();
	}

	@Override
	public void onConfTextReceived(ChatContentWrapper conv, String text, String id,
			String tempId, long time) {
	}

	@Override
	public void onTextReceived(ChatContentWrapper conv, String text, String id,
			String tempId, long time) {
	}

	@Override
	public void onTypingChanged(ChatContentWrapper conv, String id, boolean isAll) {
	}

	@Override
	public void onHistoryPrevented(final ChatContentWrapper chatContentWrapper, final boolean deleted) {
	}

	@Override
	public void onTranscriptSaved(ChatContentWrapper conv, String id) {
	}

	// ////////////////// group listener
	@Override
	public void onPersonAdded(Person person) {
	}

	@Override
	public void onPersonChanged(Person person) {
		final ChatContentWrapper conversation = this.nwayConversation;
		if (null == conversation) {
			return;
		}
		final List<Person> participants = conversation.getParticipants(false);
		if (participants.contains(person)) {
			this.eventHandler.sendEmptyMessage(8);
		}
	}

	@Override
	public void onPersonRemoved(Person person) {
	}

	@Override
	public void onPersonsAdded(Set persons) {
		final ChatContentWrapper conversation = this.nwayConversation;
		if (null == conversation) {
			return;
		}
		final List<Person> participants = conversation.getParticipants(false);
		final Iterator<Person> it = participants.iterator();
		while (it.hasNext()) {
			if (persons.contains(it.next())) {
				this.eventHandler.sendEmptyMessage(8);
				break;
			}
		}
	}

}
