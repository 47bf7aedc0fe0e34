package app.audiochat.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.listeners.Person;
import app.log.AppLogger;
import app.session.CommunityProxy;
import app.session.ProxyListener;
import app.session.SametimePreferences;
import app.session.SametimeSession;
import text.bidi.BidiTextHelper;

import com.ibm.android.sametime.R;
import com.ibm.android.sametime.STNotificationManager;
import com.ibm.android.sametime.SametimeApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * StatusViewFragment displays the status modification pane.
 *
 */
public class StatusViewFragment extends BaseFragment implements RadioGroup.OnCheckedChangeListener,
		AdapterView.OnItemSelectedListener, ProxyListener {

	/**
	 * Inner class that displays the dialogs that request new messages or
	 *  the removal of existing messages.
	 *
	 */
	public static class StatusDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

		public StatusViewFragment	statusFragment;

		public EditText				messageInput;

		/**
		 * The dialog type, 1 to add or 2 to delete, is stored under "num" and also used as the
		 * target request code.
		 */
		public static StatusDialogFragment newInstance(StatusViewFragment parent, int dialogType) {
			StatusDialogFragment dialog = new StatusDialogFragment();

			Bundle args = new Bundle();
			args.putInt("num", dialogType);
			dialog.setArguments(args);
			dialog.setTargetFragment(parent, dialogType);
			return dialog;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			// statusFragment is only set once the dialog has been created with a
			// StatusViewFragment target.
			if (statusFragment != null) {
				try {
					// the user has backed out of her selection, restore the previous
					//  one
					statusFragment.restoreMessageSelection();
				} catch (Exception e) {
					AppLogger.exception(e, "onCancel");
				}
			}
			super.onCancel(dialog);
		}

		@Override
		public void onClick(DialogInterface dialog, int whichButton) {
			if (statusFragment != null) {
				try {
					int messageType = getTargetRequestCode();
					if (messageType == 1) {
						// an attempt to add a new message for this status choice yes or no ?
						if (whichButton == DialogInterface.BUTTON_POSITIVE) {
							String messageText = messageInput.getText().toString().trim();
							statusFragment.addMessage(messageText);
						} else {
							// the user has backed out of her selection, restore the previous
							//  one
							statusFragment.restoreMessageSelection();
						}

					} else if (messageType == 2) {
						// the user has selected a message to remove, delete the message
						//  from the list and update the preferences file
						statusFragment.removeMessage(whichButton + 1);
					}
				} catch (Exception e) {
					AppLogger.exception(e, "onClick");
				}
			}
			// Single-choice items do not close the dialog on their own, so every click dismisses
			// it here.
			dialog.dismiss();
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Fragment parent = getTargetFragment();
			if (parent instanceof StatusViewFragment) {
				statusFragment = (StatusViewFragment) parent;
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

				int messageType = getTargetRequestCode();
				if (messageType == 1) {
					messageInput = new EditText(getActivity());
					// The single space is trimmed away if the user confirms without typing.
					messageInput.setText(" ");
					SametimeApplication.getBidiTextHelper().applyCurrentDirection(messageInput, true);
					// The length is capped by the max_status_length resource.
					messageInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(getResources()
							.getInteger(R.integer.max_status_length)) });
					builder.setView(messageInput).setTitle(R.string.STATUS_VIEW_NEW_STATUS_MSG)
							.setPositiveButton(com.pelrara.android.R.string.yes, this).setNegativeButton(
									com.pelrara.android.R.string.no, this);

				} else if (messageType == 2) {
					builder.setTitle(R.string.STATUS_VIEW_SELECT_DEL_MSG);

					List msgList = statusFragment.messages;
					int entries = msgList.size();
					// The first message cannot be removed, so with one message or none no list is
					// offered. The delete entry is only added when there are at least two.
					if (entries > 1) {
						// skip the first message entry, which cannot be removed
						String[] msgListNoPredefined = (String[]) msgList.subList(1, entries)
								.toArray(new String[entries - 1]);
						builder.setSingleChoiceItems(msgListNoPredefined, -1, this);
					}
				}
				return builder.create();
			} else {
				// A target of any other type gets no dialog. Dialog mode is turned off and null is
				// returned.
				AppLogger.fine("Invalid fragment " + parent + ".  Calling super.setShowsDialog(false)");
				super.setShowsDialog(false);
			}
			return null;
		}
	}

	/**
	 * Inner class that provides the text and icons for the background status
	 * spinner.
	 *
	 */
	public static class MessageSpinnerAdapter extends ArrayAdapter {

		/**
		 * There must be one icon per label, and they are indexed by the same position.
		 */
		public final int[]	icons;

		public MessageSpinnerAdapter(Context context, int textViewResourceId,
				int[] icons, String[] objects) {
			super(context, textViewResourceId, objects);
			this.icons = icons;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			View dropdownView = super.getDropDownView(position, convertView, parent);
			if (dropdownView != null) {
				TextView tView = (TextView) dropdownView.findViewById(android.R.id.text1);
				if (tView != null) {
					Locale l = Locale.getDefault();
					int ld = BidiTextHelper.getLayoutDirection(l);
					// Right-to-left layouts put the icon after the text, others put it before.
					if (ld == View.LAYOUT_DIRECTION_RTL) {
						tView.setCompoundDrawablesWithIntrinsicBounds(0, 0,
								icons[position], 0);
					} else {
						tView.setCompoundDrawablesWithIntrinsicBounds(icons[position],
									0, 0, 0);
					}
					// The padding is in pixels.
					tView.setCompoundDrawablePadding(10);
				}
			}
			return dropdownView;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			if (view != null) {
				TextView tView = (TextView) view.findViewById(android.R.id.text1);
				if (tView != null) {
					Locale l = Locale.getDefault();
					int ld = BidiTextHelper.getLayoutDirection(l);
					if (ld == View.LAYOUT_DIRECTION_RTL) {
						tView.setCompoundDrawablesWithIntrinsicBounds(0, 0,
								icons[position], 0);
					} else {
						tView.setCompoundDrawablesWithIntrinsicBounds(icons[position],
								0, 0, 0);
					}
					tView.setCompoundDrawablePadding(10);
				}
			}
			return view;
		}
	}

	// available, away, in a meeting, do not disturb
	public static final int[]			statusCodes				= { 6, 7, 10, 8 };
	public static final int[]			statusIcons				= {
			R.drawable.stat_mob_active,
			R.drawable.stat_mob_away,
			R.drawable.stat_mob_mtg, R.drawable.stat_mob_dnd };

	public View							rootView;

	public List							messages;

	public ArrayAdapter					messageAdapter;

	public Spinner						messageSpinner;

	public int							selectedMessageIndex;

	public Spinner						backgroundStatusSpinner;

	public boolean						ignoreNextBackgroundSelection;

	public int[]						backgroundStatusCodes;

	public SametimePreferences			statusModel;

	public LinearLayout					connectivityErrorLayout;

	public static StatusViewFragment newInstance() {
		return new StatusViewFragment();
	}

	public final int backgroundStatusIndex(int status) {
		switch(status) {
			case 6: return 0;
			case 7: return 1;
			case 10: return 2;
			case 8: return 3;
			// Any unknown code is treated as the last entry, the one for status 8.
			default: return 3;
		}
	}

	public final int countBackgroundChoices(int status) {
		switch(status) {
			case 6: return 4;
			case 2: return 3;
			case 3: return 1;
			case 7: return 3;
			case 8: return 1;
			case 10: return 3;
			case 5: return 3;
			// This is the number of background choices for a status, taken from the end of
			// statusCodes. Unknown codes get all 4.
			default: return 4;
		}
	}

	public final int radioIdToStatus(int radioId) {
		switch(radioId) {
			case R.id.status_away: return 7;
			case R.id.status_dnd: return 8;
			case R.id.status_mtg: return 10;
			default: return 6;
		}
	}

	public final int statusToRadioId(int status) {
		switch(status) {
			case 2: return R.id.status_away;
			case 3: return R.id.status_dnd;
			case 5: return R.id.status_mtg;
			case 7: return R.id.status_away;
			case 8: return R.id.status_dnd;
			case 10: return R.id.status_mtg;
			default: return R.id.status_available;
		}
	}

	public void addMessage(String message){
		// The input is trimmed before it gets here, so text made only of spaces, including the
		// initial " ", counts as empty.
		if (message.isEmpty()) {
			this.showToast(R.string.STATUS_VIEW_MSG_INPUT_EMPTY, Toast.LENGTH_LONG);
			restoreMessageSelection();
		} else {
			messages.add(message);
			int status = statusModel.getStatus();
			int messageCount = messages.size();
			// The new message is last and becomes the selected one. For example, 3 messages grow
			// to 4 and the stored index is 3.
			statusModel.setStatusChoices(status, (String[])
					messages.toArray(new String[messageCount]), messageCount - 1);
			refreshStatusLabels();
			refreshMessageList();
			notifyStatusChanged(status);
			CommunityProxy communityProxy = BaseFragment.getCommunityProxy();
			if (communityProxy != null) {
				communityProxy.sendStatusIfLoggedIn();
			}
		}
	}

	public final void notifyStatusChanged(int status) {
		Activity mainActivity = getActivity();
		if (mainActivity instanceof com.ibm.android.sametime.ui.AbstractActivity){
			((com.ibm.android.sametime.ui.AbstractActivity) mainActivity).dispatchEvent(
					49, status, -1, null);
		}
	}

	public final void populateBackgroundStatus() {
		if (backgroundStatusSpinner != null) {
			// filter the options according to the current status
			int logStatus = statusModel.getStatus();
			int backgroundStatus = statusModel.getEffectiveStatus();
			int statusArraySize = countBackgroundChoices(logStatus);
			// Each status keeps the last N entries of statusCodes, N being
			// countBackgroundChoices(logStatus), so it must stay within 1..4. For example, status 7
			// gives 3 slots and firstIndex 1, which offers {7, 10, 8}. With effective status 8,
			// selectedIndex is 3 - 1 = 2.
			int firstIndex = 4 - statusArraySize;
			int selectedIndex = backgroundStatusIndex(backgroundStatus) - firstIndex;
			backgroundStatusCodes = new int[statusArraySize];
			int[] applicableStatusIcons = new int[statusArraySize];
			String[] applicableStatusLabels = new String[statusArraySize];
			Activity parent = this.getActivity();
			if (parent != null) {
				Context context = parent.getApplicationContext();
				for(int i=0, j= firstIndex;i<statusArraySize;i++,j++) {
					// backgroundStatusCodes maps logical positions on array to actual status codes
					backgroundStatusCodes[i] = statusCodes[j];
					applicableStatusIcons[i] = statusIcons[j];
					applicableStatusLabels[i] = statusModel.buildStatusText(statusCodes[j], context, false);
				}
			}
			ArrayAdapter statusAdapter =
				new MessageSpinnerAdapter(parent,
					android.R.layout.simple_spinner_item, applicableStatusIcons, applicableStatusLabels);
			statusAdapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item);

			backgroundStatusSpinner.setAdapter(statusAdapter);
			// ignore the event following the modification of options
			ignoreNextBackgroundSelection = true;
			backgroundStatusSpinner.setSelection(selectedIndex);
		}
	}

	public final void refreshMessageList(){
		AppLogger.fine( "refreshMsgList()");
		messages.clear();
		int status = statusModel.getStatus();
		int selectedIndex = statusModel.loadStatusChoices(status, messages, getActivity());
		messageAdapter.clear();
		int msgCount = messages.size();
		for(int i=0;i<msgCount;i++){
			messageAdapter.add(messages.get(i));
		}
		// The adapter holds the messages, then "add new" at position msgCount, then "delete" at
		// msgCount + 1 only when more than one message exists. onItemSelected depends on these
		// positions.
		messageAdapter.add(getString(R.string.LABEL_ADD_NEW_MESSAGE));
		if (msgCount > 1){
			messageAdapter.add(getString(R.string.LABEL_DELETE_MESSAGE));
		}
		// A stored index beyond the spinner entries falls back to the first message.
		if ( selectedIndex >= messageSpinner.getCount()) {
			selectedIndex = 0;
		}
		selectedMessageIndex = selectedIndex;
		messageSpinner.setSelection(selectedIndex);
		AppLogger.fine("exit");
	}

	public final void refreshStatusLabels(){
		View rootView = getView();
		if (rootView != null){
			setStatusLabels(rootView);
		}
	}

	public void restoreMessageSelection(){
		// reset the status message spinner to the previous value (can be safely tested in
		//  onItemSelected())
		messageSpinner.setSelection(selectedMessageIndex);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.status, container, false);
		rootView.setBackgroundResource(com.pelrara.android.R.color.WHITE);

		RadioGroup group = (RadioGroup) rootView.findViewById(R.id.status_group);

		// set the text for each of the presence RadioGroup entries
		setStatusLabels(rootView);

		// Without preferences, status 1 falls through to the default radio button.
		int status = (statusModel==null)?1:statusModel.getStatus();
		// Stored statuses 2, 3 and 5 share radio buttons with 7, 8 and 10. radioIdToStatus only
		// yields 6, 7, 8 or 10.
		int checkid = statusToRadioId(status);
		// The listener is attached after this initial check, so showing the stored status does
		// not run onCheckedChanged. That method only acts when the mapped status differs from
		// the stored one.
		group.check(checkid);
		group.setOnCheckedChangeListener(this);

		return rootView;
	}

	public final void setStatusLabels(View rootView) {
		CharSequence statusTxt;
		Activity mainActivity = this.getActivity();
		if (rootView != null && mainActivity != null){
			RadioButton radioButton = (RadioButton)rootView.findViewById(R.id.status_available);
			statusTxt = statusModel.buildStatusText(1,
					mainActivity, false);
			radioButton.setText("  "+statusTxt);

			radioButton = (RadioButton)rootView.findViewById(R.id.status_away);
			statusTxt = statusModel.buildStatusText(2,
					mainActivity, false);
			radioButton.setText("  "+statusTxt);

			radioButton = (RadioButton)rootView.findViewById(R.id.status_mtg);
			statusTxt = statusModel.buildStatusText(5,
					mainActivity, false);
			radioButton.setText("  "+statusTxt);

			radioButton = (RadioButton)rootView.findViewById(R.id.status_dnd);
			statusTxt = statusModel.buildStatusText(3,
					mainActivity, false);
			radioButton.setText("  "+statusTxt);
		}
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		SametimeSession session = SametimeSession.getCurrent();
		if (session != null){
			// This removes the listener from the chat manager; the one added in onCreate is
			// removed from the community proxy below.
			session.getChatManager().removeListener(this);
		}
		CommunityProxy communityProxy = BaseFragment.getCommunityProxy();
		if (communityProxy != null) {
			communityProxy.removeListener(this);
		}
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Activity mainActivity = this.getActivity();
		if (mainActivity != null) {

			// retrieves view references and other data from the preferences file
			TextView communityNameTV;
			if (rootView != null) {
				communityNameTV = (TextView) rootView.findViewById(R.id.communityName);
				String communityName = mainActivity.getIntent().getStringExtra("com.ibm.android.sametime.SELECTED_COMMUNITY");
				if (communityName != null) {
					communityNameTV.setText(communityName);
				} else {
					communityNameTV.setVisibility(View.GONE);
				}
				SametimeApplication.getBidiTextHelper().applyCurrentDirection(communityNameTV, true);
			}

			messages = new ArrayList();

			messageAdapter = new ArrayAdapter(mainActivity,
					android.R.layout.simple_spinner_item);
			messageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			messageSpinner = (Spinner) rootView.findViewById(R.id.status_message);
			messageSpinner.setAdapter(messageAdapter);
			messageSpinner.setOnItemSelectedListener(this);
			refreshMessageList();

			backgroundStatusSpinner = (Spinner) rootView.findViewById(R.id.background_status);
			if (backgroundStatusSpinner != null) {
				populateBackgroundStatus();
				backgroundStatusSpinner.setOnItemSelectedListener(this);
			}

			connectivityErrorLayout = (LinearLayout) rootView.findViewById(R.id.connectivity_error_layout);
			CommunityProxy community = BaseFragment.getCommunityProxy();
			// The error stays hidden when there is no account as well as when it is connected.
			connectivityErrorLayout.setVisibility(community == null || community.isConnected() ? View.GONE : View.VISIBLE);

		} else {
			AppLogger.fine( "StatusViewFragment onActivityCreated null activity");
		}
	}

	/**
	 * Removes a defined message. If the removed message was selected, the first
	 * message is selected instead.
	 *
	 * @param messageIndex	the index of the message to be removed among defined messages, <code>
	 * 	more than 0</code>
	 */
	public void removeMessage(int messageIndex) {
		// messageIndex == 0 is reserved
		if (messageIndex > 0 && messageIndex < messages.size()) {
			messages.remove(messageIndex);
			boolean selectionChanged = false;
			int newSelectedIndex = this.selectedMessageIndex;
			// Indices after the removed one shift down by one. For example, with message 3
			// selected, removing 1 leaves it at 2, and removing 3 selects 0.
			if (this.selectedMessageIndex == messageIndex) {
				// the message to be deleted was selected, go back till the first
				//  defined message
				newSelectedIndex = 0;
				selectionChanged = true;
			} else if (this.selectedMessageIndex > messageIndex) {
				// the selected message moved up by one
				newSelectedIndex--;
			}
			int status = statusModel.getStatus();
			int messageCount = messages.size();
			statusModel.setStatusChoices(status, (String[])
					messages.toArray(new String[messageCount]),newSelectedIndex);
			showToast(R.string.STATUS_VIEW_MSG_REMOVED, Toast.LENGTH_SHORT);
			// if the new selected index does not equal to the current one
			//  we have to update the label's text
			if (newSelectedIndex != this.selectedMessageIndex) {
				this.selectedMessageIndex = newSelectedIndex;
				refreshStatusLabels();
				notifyStatusChanged(status);
			}
			// The list and selectedMessageIndex are reloaded from the stored choices just written.
			refreshMessageList();
			if (selectionChanged) {
				CommunityProxy communityProxy = BaseFragment.getCommunityProxy();
				if (communityProxy != null) {
					communityProxy.sendStatusIfLoggedIn();
				}
			}
		}
	}

	/**
	 * A new presence status has been selected:
	 * 	1) set the status
	 * 	2) refresh the list of custom messages
	 * 	3) update the list of the applicable background statuses
	 * 	4) notify the activity and update the session's own presence
	 * 	@param group	the radio group
	 * 	@param checkedId	the selected radio button id
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		AppLogger.fine( "status selected");
		int status = radioIdToStatus(checkedId);
		// Re-checking the current status does nothing, so no resume, list reload or notification
		// is repeated.
		if (statusModel.getStatus() != status) {
			statusModel.setStatus(status);
			CommunityProxy communityProxy = BaseFragment.getCommunityProxy();
			if (communityProxy != null) {
				communityProxy.sendStatusIfLoggedIn();
			}
			refreshMessageList();
			populateBackgroundStatus();
			notifyStatusChanged(status);
			SametimeSession current = SametimeSession.getCurrent();
			Person self;
			if (current != null && (self = current.getState()) != null) {
				self.setPresence(status);
			}

			// The ongoing notification is only refreshed when the connection state is not 0.
			if (communityProxy != null && communityProxy.getConnectionState() != 0) {
					AppLogger.fine("StatusView - calling ongoingNotification()");
					STNotificationManager.getInstance().refreshOngoingStatus();
			}

		}
	}

	/**
	 * Manage click selections from the status message spinner and from the background
	 * status spinner
	 *
	 * @param parent the AdapterView where the selection has taken place
	 * @param view the View within the AdapterView corresponding to the selection
	 * 	taken account of
	 * @param position the position of the view in the adapter
	 * @param id the row id of the item that is selected
	 */
	@Override
	public void onItemSelected(AdapterView parent, View view, int position, long id) {
		AppLogger.fine( "onItemSelected(... , "+position+", "+id+")");
		if (parent == null) {
			AppLogger.fine( "got null AdapterView");

		} else if (parent == messageSpinner) {
			AppLogger.fine("selected message spinner");

			// messages.size() is the "add new" entry. The entry after it is "delete", which only
			// exists when there are at least two messages.
			if (position == messages.size()) {
				StatusDialogFragment dialogFragment;
				FragmentManager fragmentManager = this.getFragmentManager();
				if (fragmentManager != null) {
					dialogFragment = StatusDialogFragment.newInstance(this, 1);
					dialogFragment.show(fragmentManager, "dialog");
				}

			} else if (position == messages.size() +1) {
				StatusDialogFragment dialogFragment;
				FragmentManager fragmentManager = this.getFragmentManager();
				if (fragmentManager != null) {
					dialogFragment = StatusDialogFragment.newInstance(this, 2);
					dialogFragment.show(fragmentManager, "dialog");
				}

			} else if (position != this.selectedMessageIndex){
				// do nothing if the selection did not actually change
				// remember the selected message
				this.selectedMessageIndex = position;
				// The chosen message index is stored for the current status before the labels are
				// rebuilt.
				statusModel.setStatusChoice(statusModel.getStatus(), position);
				SametimeSession session = SametimeSession.getCurrent();
				if (session != null){
					session.getChatManager().sendStatusIfLoggedIn();
				}
				refreshStatusLabels();
			}

		} else if (parent == backgroundStatusSpinner) {
			// The first background selection after populateBackgroundStatus comes from the code
			// rather than the user. It only clears the flag.
			if (!ignoreNextBackgroundSelection) {
				// map the position to its background status code
				AppLogger.fine( "selected background status spinner");
				// Positions index the trimmed list, so backgroundStatusCodes maps them back to
				// real status codes.
				statusModel.setBackgroundStatus(backgroundStatusCodes[position]);
			} else {
				this.ignoreNextBackgroundSelection = false;
			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView parent) {
		AppLogger.fine( "onNothingSelected");
	}

	@Override
	public boolean handleMessage(Message msg) {
		boolean handled = true;
		switch (msg.what) {
		case 0:
			if (connectivityErrorLayout != null) {
				// onStateChanged sends event 0 with the connection state as its first argument.
				// The error is hidden for states of 3 and above while a current session exists.
				boolean hideError = msg.arg1 >= 3 && SametimeSession.getCurrent() != null;
				connectivityErrorLayout.setVisibility(hideError ? View.GONE : View.VISIBLE);
			} else {
				handled = false;
			}
			break;

		default:
			handled = false;
		}
		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		statusModel = SametimePreferences.getInstance();

		CommunityProxy communityProxy = BaseFragment.getCommunityProxy();
		if (communityProxy != null) {
			communityProxy.addListener(this);
		}
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return true;
	}

	@Override
	public void onResult(int activityEvent, String message) {
	}

	@Override
	public void onLoginResult(int result, String sessionId, String sametimeId, int ver,
			String instanceId) {}

	@Override
	public void onStateChanged(int connectionState) {
		sendMessage( 0, connectionState, 0, null);
	}

	@Override
	public void onLogout(int cause) {
		CommunityProxy communityProxy = BaseFragment.getCommunityProxy();
		if (communityProxy != null) {
			communityProxy.removeListener(this);
		}
	}
}
