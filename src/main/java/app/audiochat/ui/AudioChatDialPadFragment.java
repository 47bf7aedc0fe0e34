/*
 * Drives an audio call screen that switches between a call view (participant photo, name, title,
 * status, mute and speaker buttons) and a dialpad with a number field. The lifecycle methods
 * register the fragment with the AvCallManager and BuddyListManager, and unregister it on pause
 * and when the view is destroyed. Call events, contact changes and button clicks all lead into
 * showDialpad, showCallView, updateParticipantInfo and updateButtonStates. Keypad presses send
 * DTMF tones and append to the number field, and the call button passes the separator-free number
 * to CallUtils.makeAudioChat. The view fields are set only once onCreateView has run, so the
 * methods that use them without null checks depend on that order.
 */
package app.audiochat.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.av.callback.STAvApi;
import app.chat.AvCallManager;
import app.chat.MediaEventListener;
import app.chat.RingtonePlayer;
import app.device.AppUtils;
import app.device.AvCallUtils;
import app.device.BitmapUtils;
import app.device.CallUtils;
import app.device.HtmlUtils;
import app.listeners.GroupListener;
import app.listeners.BuddyListManager;
import app.listeners.Person;
import app.log.AppLogger;
import app.session.SametimeSession;

import com.ibm.android.sametime.R;
import com.ibm.android.sametime.SametimeApplication;
import com.ibm.android.sametime.ui.SametimeMain;

import java.util.Set;

/**
 * One object receives both call events and contact changes. Many callbacks are empty because this
 * screen reacts only to hold, resume, call end, incoming SIP calls, click-to-call completion,
 * incoming calls and changes to its own participant.
 */
public class AudioChatDialPadFragment extends BaseFragment implements MediaEventListener, MediaEventListener.StateCallback, GroupListener.PersonListener
{

	/**
	 * The contact shown in the call view. It stays null until onResume or onSipCallIncoming
	 * resolves a person id, and the single-person listener callbacks compare it by reference.
	 */
	public Person participant;

	public LinearLayout dialpadFrame;
	public RelativeLayout bottomLayout, upperLayout;
	public ImageView photoView;
	public TextView personNameView, personTitleView, statusMessageView;
	public ImageView statusIconView;

	/**
	 * Holds a number passed to setPhoneNumber before inputNumberField exists, and onCreateView
	 * copies it into the field when it is non-empty. It starts as an empty string so that
	 * onCreateView can call isEmpty on it.
	 */
	public String pendingNumber = "";

	// Call Views
	public Button muteButton, speakerButton, dialpadButton;
	public Button dialpad0Button, dialpad1Button, dialpad2Button, dialpad3Button, dialpad4Button, dialpad5Button, dialpad6Button, dialpad7Button, dialpad8Button,
			dialpad9Button, dialpadStarButton, dialpadPoundButton, padContactsButton, padMuteButton, padBackButton, padSwitchButton, padCallButton, padEndCallButton;
	public EditText inputNumberField;

	public AudioChatDialPadFragment()
	{
	}

	/**
	 * Arguments are attached only when non-null, so otherwise getArguments stays null and onResume
	 * skips its argument handling.
	 */
	public static AudioChatDialPadFragment newInstance(Bundle args)
	{

		final AudioChatDialPadFragment f = new AudioChatDialPadFragment();
		if (args != null)
		{
			f.setArguments(args);
		}

		return f;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Listeners are removed on every pause. onStart adds back the media listener (guarded by
		// hasListener) and the contact list listener, but the control listener is added only in
		// onCreate.
		unregisterListeners();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		AppUtils.resetActivityWindow(getActivity());
	}

	@Override
	public void onResume()
	{
		super.onResume();
		final SametimeSession session = getSession();
		// With no session, the participant, the prefilled number and the button states all stay as
		// they were.
		if (session == null)
		{
			AppLogger.fine("Got null SametimeSession!");
			return;
		}

		final Bundle args = getArguments();
		if (args != null)
		{
			final String personId = args.getString("com.ibm.android.sametime.PERSON_ID");

			if (personId != null)
			{
				participant = session.getConversations().getOrCreateContact(personId, null, true);
			}

			// Runs even when no person id was passed. If participant is still null, the name and
			// title views are hidden.
			updateParticipantInfo();

			final String telephone = args.getString("TELNUMBER");

			if (telephone != null)
			{
				// TELNUMBER fills the number field, or is kept in pendingNumber if the view is not
				// built yet.
				setPhoneNumber(telephone);
			}
		}

		updateButtonStates();

		if (getActivity() != null)
			AppUtils.hideKeyboard(getActivity());

		deliverActivityResult();
	}

	/**
	 * Used by both padSwitchButton and dialpadButton. It picks the layout from the dialpad frame's
	 * current visibility, then clears the clicked button's selection so the button never stays
	 * highlighted.
	 */
	public final View.OnClickListener keypadToggleListener = new View.OnClickListener()
	{
		public void onClick(View view)
		{
			if (isKeypadVisible())
			{
				showCallView();
			}
			else
			{
				showDialpad();
			}
			view.setSelected(false);
		}
	};

	@Override
	public void onStart()
	{
		super.onStart();

		final AvCallManager c = getAvCallManager();
		// The hasListener guard stops a second registration, because onCreate already added this
		// fragment; the contact list is added without such a guard.
		if (c != null && !c.hasListener(this))
		{
			c.addListener(this);
		}

		BuddyListManager contactList = getContactList();
		if (contactList != null)
		{
			contactList.addListener(this);
		}
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();

		// Releases the portrait lock that onActivityCreated sets on phones; tablets were never
		// locked.
		if (!isTablet && getActivity() != null)
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		unregisterListeners();
	}

	@Override
	public void onCallHold()
	{
		AppLogger.fine("onCallHold");
		// onCallHold hides the mute and speaker controls and onCallResume shows them again.
		setCallControlsVisible(false);
	}

	@Override
	public void onCallResume()
	{
		setCallControlsVisible(true);
	}

	@Override
	public void onSutStatusReady()
	{
	}

	@Override
	public void onCallEnded(Bundle data)
	{
		// Returns to the main activity when the call ends. Nothing happens if the host activity is
		// not SametimeMain.
		returnToMain();
	}

	@Override
	public void onAvStateChanged()
	{
	}

	@Override
	public void onSipCallIncoming(Bundle data)
	{
		final String personId = data.getString("com.ibm.android.sametime.PERSON_ID");
		final SametimeSession a = getSession();
		// The participant is only replaced when the event names a different person; a missing or
		// empty id (the bridge dials an outgoing call with none) or the same id keeps the current one.
		if (!TextUtils.isEmpty(personId) && (participant == null || !personId.equals(participant.getId())) && a != null)
		{
			AppLogger.fine("Participant update: %s", personId);
			// After the participant is swapped, the name, photo and status are refreshed directly
			// rather than through message 15.
			participant = a.getConversations().getOrCreateContact(personId, null, true);
			updateParticipantInfo();
		}
	}

	@Override
	public void onRemoteHold()
	{
	}

	@Override
	public void onLocalAspectRatioChanged(float float1)
	{
	}

	@Override
	public void onMuteChanged(boolean muted, boolean isVideo)
	{
	}

	@Override
	public void onMediaServiceUnavailable()
	{
	}

	@Override
	public void onCallInitiated(Bundle bundle)
	{
	}

	@Override
	public void onClickToCallComplete(Bundle data)
	{
		if (muteButton != null)
		{
			// Resets the mute drawable when a click-to-call completes, before the button states are refreshed.
			muteButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.voice_chat_mute));
		}
		updateButtonStates();
	}

	@Override
	public void onParticipantConnected(Bundle bundle)
	{
	}

	@Override
	public void onRemoteAspectRatioChanged(float position)
	{
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		AppLogger.fine("onActivityResult(%d, %d, %s)", requestCode, resultCode, data);

		// Only the contact picker's request code is handled; any other code falls through the
		// switch and is ignored.
		switch (requestCode)
		{

		// Result of the contact picker started by pickContact()
		case 4354:
			// Called before the null check, so it also runs when the pick was cancelled.
			clearActivityResult();

			if (data == null)
			{
				AppLogger.fine("Data is null.  User did not select a contact.");
				return;
			}
			final Uri uri = data.getData();
			final FragmentActivity a = getActivity();
			if (a != null && uri != null)
			{
				// Queries the picked phone data row; only the NUMBER column of the first row is
				// read.
				final Cursor cursor = a.getContentResolver().query(uri, null, null, null, null);

				if (cursor != null && cursor.moveToFirst())
				{
					int columnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
					// getColumnIndex returns -1 when the column is absent, and in that case the
					// field is left unchanged.
					if (columnIndex >= 0)
					{
						final String contactNumber = cursor.getString(columnIndex);
						if (HtmlUtils.hasNonWhitespace(contactNumber))
						{
							final String formattedNumber = CallUtils.formatPhoneNumber(contactNumber);
							if (HtmlUtils.hasNonWhitespace(formattedNumber))
							{
								// The picked number replaces any digits already typed rather than
								// appending to them, and the cursor moves to the end.
								inputNumberField.setText(formattedNumber);
								inputNumberField.setSelection(formattedNumber.length());
							}
						}
					}
					cursor.close();

				}
				else if (cursor != null)
				{
					// The cursor is closed on both branches; a null cursor needs no close.
					cursor.close();
				}
			}

			break;
		}
	}

	/**
	 * Opens the system picker over phone data rows. The result arrives in onActivityResult, whose
	 * case must use the same request code 4354.
	 */
	public final void pickContact()
	{

		final Intent intent = new Intent();
		intent.setAction(Intent.ACTION_PICK);
		intent.setData(ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
		startActivityForResult(intent, 4354);

	}

	/**
	 * Syncs the mute, speaker and dialpad button selections with the live call state. It runs on
	 * resume and after a click-to-call completes; with no session the buttons keep their current
	 * state.
	 */
	public final void updateButtonStates()
	{
		final SametimeSession a = getSession();

		if (a != null)
		{
			final AvCallManager m = a.getAvCallManager();

			// Mute selection follows the microphone's mute state, the same value setMuted uses, so
			// both paths agree.
			final boolean micMuted = m.getVoiceClient().isMicMuted();

			if (muteButton != null)
				muteButton.setSelected(micMuted);

			if (padMuteButton != null)
				padMuteButton.setSelected(micMuted);

			if (speakerButton != null)
			{
				final RingtonePlayer audioManager = m.getAudioFocusManager();
				if (audioManager != null)
				{
					speakerButton.setSelected(audioManager.isSpeakerOn());

				}
			}

			// isKeypadVisible reads the frame's visibility, not this button's selection, so the
			// selection is simply kept cleared.
			if (dialpadButton != null)
				dialpadButton.setSelected(false);
		}
	}

	public final boolean isKeypadVisible()
	{
		// Null-safe, so it returns false before onCreateView has run. handleBackPressed and
		// keypadToggleListener both decide through this test.
		return dialpadFrame != null && dialpadFrame.getVisibility() == View.VISIBLE;
	}

	// Set up view and click-listeners for the dialpad.
	public final void showDialpad()
	{
		// Listeners are re-attached on every call. setOnClickListener replaces the previous
		// listener, so repeated calls still leave one listener per button.
		final boolean inCall = AvCallUtils.isInCall();
		dialpad0Button.setOnClickListener(dialpadKeyListener);
		// Only the 0 key gets a long-press listener, which appends '+'.
		dialpad0Button.setOnLongClickListener(dialpadLongPressListener);
		dialpad1Button.setOnClickListener(dialpadKeyListener);
		dialpad2Button.setOnClickListener(dialpadKeyListener);
		dialpad3Button.setOnClickListener(dialpadKeyListener);
		dialpad4Button.setOnClickListener(dialpadKeyListener);
		dialpad5Button.setOnClickListener(dialpadKeyListener);
		dialpad6Button.setOnClickListener(dialpadKeyListener);
		dialpad7Button.setOnClickListener(dialpadKeyListener);
		dialpad8Button.setOnClickListener(dialpadKeyListener);
		dialpad9Button.setOnClickListener(dialpadKeyListener);
		dialpadStarButton.setOnClickListener(dialpadKeyListener);
		dialpadPoundButton.setOnClickListener(dialpadKeyListener);
		// The contacts button goes through dialpadKeyListener, whose padcontacts case opens the
		// contact picker.
		padContactsButton.setOnClickListener(dialpadKeyListener);
		padMuteButton.setOnClickListener(muteListener);
		padBackButton.setOnClickListener(backspaceListener);
		padSwitchButton.setOnClickListener(keypadToggleListener);
		padCallButton.setOnClickListener(placeCallListener);
		padEndCallButton.setOnClickListener(endCallListener);

		// TYPE_NULL keeps the soft keyboard away from the number field, so text comes only from
		// the pad buttons, the contact picker or setPhoneNumber.
		inputNumberField.setInputType(InputType.TYPE_NULL);
		// During a call the pad shows mute, switch-back and end-call; before a call it shows
		// contacts, backspace and call. Example: when isInCall is true, padCallButton is gone, so
		// placeCallListener cannot be reached from the pad.
		if (inCall)
		{
			padContactsButton.setVisibility(View.GONE);
			padMuteButton.setVisibility(View.VISIBLE);
			padBackButton.setVisibility(View.GONE);
			padSwitchButton.setVisibility(View.VISIBLE);
			padCallButton.setVisibility(View.GONE);
			padEndCallButton.setVisibility(View.VISIBLE);
		}
		else
		{
			padContactsButton.setVisibility(View.VISIBLE);
			padMuteButton.setVisibility(View.GONE);
			padBackButton.setVisibility(View.VISIBLE);
			padSwitchButton.setVisibility(View.GONE);
			padCallButton.setVisibility(View.VISIBLE);
			padEndCallButton.setVisibility(View.GONE);
		}

		// The call-view widgets and both layouts are hidden so the dialpad frame takes the screen.
		photoView.setVisibility(View.GONE);
		personNameView.setVisibility(View.GONE);
		personTitleView.setVisibility(View.GONE);
		statusMessageView.setVisibility(View.GONE);
		statusIconView.setVisibility(View.GONE);
		bottomLayout.setVisibility(View.GONE);
		upperLayout.setVisibility(View.GONE);
		dialpadFrame.setVisibility(View.VISIBLE);
		inputNumberField.setVisibility(View.VISIBLE);
	}

	public final void showCallView()
	{
		photoView.setVisibility(View.VISIBLE);
		personNameView.setVisibility(View.VISIBLE);
		personTitleView.setVisibility(View.VISIBLE);
		statusMessageView.setVisibility(View.VISIBLE);
		statusIconView.setVisibility(View.VISIBLE);
		bottomLayout.setVisibility(View.VISIBLE);
		upperLayout.setVisibility(View.VISIBLE);
		// Every call-view widget was just made visible, so updateParticipantInfo must run
		// afterwards to hide the name, title, status and icon again wherever participant data is
		// missing.
		updateParticipantInfo();

		if (dialpadButton != null)
			dialpadButton.setSelected(false);

		dialpadFrame.setVisibility(View.GONE);
		inputNumberField.setVisibility(View.GONE);
	}

	public final void returnToMain()
	{
		final FragmentActivity a = getActivity();

		if (a instanceof SametimeMain)
		{
			((SametimeMain) a).onResumeHook();
		}
	}

	public final View.OnLongClickListener dialpadLongPressListener = new View.OnLongClickListener()
	{

		public boolean onLongClick(View view)
		{
			// Returning true consumes the long press, so the click path does not also append '0'.
			// Unlike a click, the long press sends no DTMF tone.
			if (view instanceof Button)
			{

				switch (view.getId())
				{
				case R.id.dialpad_0:

					Character digit = '+';

					AppLogger.fine("Got input Number as: " + digit, new Object[] {});

					String number = "";

					if (inputNumberField.getText() != null)
					{
						number = inputNumberField.getText().toString();
						number += digit;
					}
					else
						number += digit;

					// The raw text is set first, then replaced by the formatted text if formatting
					// yields non-whitespace; a blank formatting result leaves the raw text in
					// place.
					inputNumberField.setText(number);

					if (HtmlUtils.hasNonWhitespace(number))
					{
						final String formattedNumber = CallUtils.formatPhoneNumber(number);
						if (HtmlUtils.hasNonWhitespace(formattedNumber))
						{
							inputNumberField.setText(formattedNumber);
							inputNumberField.setSelection(formattedNumber.length());
						}
					}
					return true;

				}

			}
			// Returning false for any other id lets the view fall back to its normal click
			// handling.
			return false;

		}
	};

	public final View.OnClickListener dialpadKeyListener = new View.OnClickListener()
	{
		public void onClick(View view)
		{
			if (view instanceof Button)
			{
				// Contacts and unknown ids map to the empty string. That sends no tone and appends
				// nothing, but the field text is still set again and reformatted.
				String digit = "";
				switch (view.getId())
				{
				case R.id.dialpad_1:
					digit = "1";
					break;
				case R.id.dialpad_2:
					digit = "2";
					break;
				case R.id.dialpad_3:
					digit = "3";
					break;
				case R.id.dialpad_4:
					digit = "4";
					break;
				case R.id.dialpad_5:
					digit = "5";
					break;
				case R.id.dialpad_6:
					digit = "6";
					break;
				case R.id.dialpad_7:
					digit = "7";
					break;
				case R.id.dialpad_8:
					digit = "8";
					break;
				case R.id.dialpad_9:
					digit = "9";
					break;

				case R.id.dialpad_star:
					digit = "*";
					break;
				case R.id.dialpad_0:
					digit = "0";
					break;
				case R.id.dialpad_pound:
					digit = "#";
					break;

				case R.id.padcontacts:
					pickContact();
					digit = "";
					break;
				default:
					digit = "";
					break;
				}
				AppLogger.fine("Got input Number as: %s", digit);

				String number = "";

				// hasNonWhitespace skips the empty string produced by the contacts and unknown-id
				// cases, so only real keys send a tone.
				if (HtmlUtils.hasNonWhitespace(digit))
					getSession().getAvCallManager().sendDtmf(digit);

				if (inputNumberField.getText() != null)
				{
					number = inputNumberField.getText().toString();
					number += digit;
				}
				else
					number += digit;

				inputNumberField.setText(number);

				// Example: with 555123 shown and 4 pressed, the field is set to 5551234 and then
				// replaced by formatPhoneNumber's result, with the cursor placed at its end.
				if (HtmlUtils.hasNonWhitespace(number))
				{
					final String formattedNumber = CallUtils.formatPhoneNumber(number);
					if (HtmlUtils.hasNonWhitespace(formattedNumber))
					{
						inputNumberField.setText(formattedNumber);
						inputNumberField.setSelection(formattedNumber.length());
					}
				}
			}
		}
	};

	public final View.OnClickListener backspaceListener = new View.OnClickListener()
	{
		public void onClick(View view)
		{
			// Removes the last character, which may be a formatting character rather than a digit.
			// Null or empty text is left alone.
			final CharSequence number = inputNumberField.getText();
			if (number != null && number.length() > 0)
			{
				inputNumberField.setText(number.subSequence(0, number.length() - 1));
				// The cursor is moved back to the end because setText resets the selection.
				inputNumberField.setSelection(inputNumberField.getText().length());
			}
		}
	};

	public final View.OnClickListener muteListener = new View.OnClickListener()
	{
		// Shared by muteButton and padMuteButton. The new state is the inverse of the clicked
		// button's selection, so it relies on setMuted and updateButtonStates keeping both buttons
		// in step.
		public void onClick(View view)
		{
			boolean currentState = view.isSelected();
			setMuted(!currentState);
		}
	};

	public final void setMuted(boolean state)
	{
		// Requests the mute change, then reads the microphone state back and shows that result on
		// both mute buttons, so the UI reflects the actual state rather than the request. With no
		// call manager nothing changes.
		final AvCallManager c = getAvCallManager();
		boolean currentState = state;
		if (c != null)
		{
			c.setMuted(currentState);
			final boolean result = c.getVoiceClient().isMicMuted();
			AppLogger.fine("muteVoiceCall: %b result: %b", currentState, result);

			if (muteButton != null)
				muteButton.setSelected(result);

			if (padMuteButton != null)
				padMuteButton.setSelected(result);
		}
	}

	public final View.OnClickListener placeCallListener = new View.OnClickListener()
	{
		public void onClick(View view)
		{

			final CharSequence numberSequence = inputNumberField.getText();
			final String number = numberSequence.toString();
			AppLogger.fine("Got number to call as: %s", number);

			if (CallUtils.isPhoneNumber(number))
			{
				AppLogger.fine("valid number is %s", number);
				// stripSeparators drops formatting. Example: "(555) 123-4567" becomes "5551234567"
				// before it is dialed.
				final String realPeerNumber = PhoneNumberUtils.stripSeparators(number);
				// Read before the new call is placed, so it reflects whether a call already
				// existed at the time of this click.
				final boolean currentlyInCall = AvCallUtils.isCallActive();

				if (isAdded())
				{
					if (CallUtils.makeAudioChat(realPeerNumber, AudioChatDialPadFragment.this) != -1)
					{
						// The call view is shown only when makeAudioChat did not return -1 and a
						// call was already active.
						if (currentlyInCall)
						{
							showCallView();
						}
					}
				}

				// These views are hidden for any valid number, whether or not the call was placed.
				personNameView.setVisibility(View.GONE);
				personTitleView.setVisibility(View.GONE);
				statusMessageView.setVisibility(View.GONE);
				statusIconView.setVisibility(View.GONE);
			}
			else
			{
				AppLogger.fine("invalid number is: %s", number);
			}

		}
	};

	public final View.OnClickListener endCallListener = new View.OnClickListener()
	{
		public void onClick(View view)
		{
			endCall();
			// endCall has already returned to main; this only flips the button's selection.
			view.setSelected(!view.isSelected());
		}
	};

	public final void endCall()
	{
		final AvCallManager s = getAvCallManager();
		if (s != null)
		{
			s.endCall();
		}

		// Runs even when there is no call manager, so the screen is left in either case.
		returnToMain();
	}

	public final void updateParticipantInfo()
	{
		// Status text and icon start hidden and appear only when the status message has
		// non-whitespace text; the icon additionally needs a presence drawable. Example: a
		// participant with an empty status shows name and title but no status or icon.
		int visibility = View.GONE;
		int statusVisibility = View.GONE;
		if (participant != null)
		{
			personNameView.setText(participant.getName());
			personNameView.setVisibility(View.VISIBLE);

			personTitleView.setText(participant.getTitle());
			personTitleView.setVisibility(View.VISIBLE);

			photoView.setImageDrawable(BitmapUtils.createContactDrawable(getActivity(), participant, 16));

			final String statusMessage = participant.getStatusMessage();

			if (HtmlUtils.hasNonWhitespace(statusMessage))
			{
				statusMessageView.setText(statusMessage);
				visibility = View.VISIBLE;

				Drawable statusDrawable = AppUtils.getStatusDrawable(participant.getPresence(), false, false, getActivity());

				if (statusDrawable != null)
				{
					statusIconView.setImageDrawable(statusDrawable);
					statusVisibility = View.VISIBLE;
				}

			}
		}
		else
		{
			// With no participant, the photo keeps whatever image it had before.
			personNameView.setVisibility(View.GONE);
			personTitleView.setVisibility(View.GONE);
		}
		statusMessageView.setVisibility(visibility);
		statusIconView.setVisibility(statusVisibility);
	}

	public final void setCallControlsVisible(boolean visible)
	{
		// The mute, pad mute and speaker buttons always share one visibility. The null checks let
		// this run before the views exist or when a button is missing from the layout.
		final int visibility = visible ? View.VISIBLE : View.GONE;

		AppLogger.fine("%s mute/speaker buttons", visible ? "show" : "hide");
		if (muteButton != null)
		{
			muteButton.setVisibility(visibility);
		}

		if (padMuteButton != null)
		{
			padMuteButton.setVisibility(visibility);
		}

		if (speakerButton != null)
		{
			speakerButton.setVisibility(visibility);
		}
	}

	public final void unregisterListeners()
	{
		// Removes all three registrations made in onCreate. It runs from both onPause and
		// onDestroyView.
		final AvCallManager media = getAvCallManager();
		if (media != null)
		{
			media.removeListener(this);
			media.removeControlListener(this);
		}

		BuddyListManager contactList = getContactList();
		if (contactList != null)
		{
			contactList.removeListener(this);
		}
	}

	@Override
	public boolean handleBackPressed()
	{
		boolean result = false;

		// Only handles back while the keypad is showing; as a side effect it switches to the
		// call view when a call is active or initiating.
		if (isKeypadVisible())
		{
			final AvCallManager avCallManager = getAvCallManager();
			if (avCallManager != null)
			{
				final STAvApi voiceClient = avCallManager.getVoiceClient();
				if (voiceClient.hasActiveCall() || voiceClient.hasInitiatingCall())
				{
					showCallView();
					result = true;
				}
			}
		}

		// false lets the host handle back as usual, for example when the call view is already
		// showing or no call is active or initiating.
		return result;
	}

	public void setPhoneNumber(String number)
	{
		if (inputNumberField != null)
		{
			// The formatting text watcher added in onCreateView sees this change, but no
			// formatPhoneNumber pass runs here.
			inputNumberField.setText(number);
		}
		else
		{
			// The view may not be inflated yet, so hold onto the number
			// until it is.
			pendingNumber = number;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Phones are locked to portrait while the view exists; onDestroyView releases the lock.
		if (!isTablet
				&& getActivity() != null)
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Registers for media events and control callbacks before any views exist, and also
		// subscribes to contact changes.
		final AvCallManager c = getAvCallManager();
		if (c != null)
		{
			c.addListener(this);
			c.addControlListener(this);
		}

		BuddyListManager contactList = getContactList();
		if (contactList != null)
		{
			contactList.addListener(this);
		}
	}

	private final View.OnClickListener speakerListener = new View.OnClickListener()
	{

		public void onClick(View view)
		{
			// Turns the speakerphone to the opposite of the button's current selection. The button
			// is re-marked only when an audio focus manager exists, so with none it stays as it
			// was.
			final boolean currentState = view.isSelected();
			final boolean speakerOn = !currentState;

			final AvCallManager c = getAvCallManager();
			if (c != null)
			{
				AppLogger.fine("AudioChatDialPagFragment.setSpeakerphoneOn(%b)", speakerOn);
				final RingtonePlayer audioManager = c.getAudioFocusManager();
				if (audioManager != null)
				{
					audioManager.setSpeakerOn(speakerOn);
					speakerButton.setSelected(speakerOn);
				}
			}
		}
	};

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		if (getArguments() != null)
			outState.putAll(getArguments());
		// TABINDEX is 2 when the dialpad frame is visible and 1 otherwise; onCreateView treats any
		// value other than 1 as the dialpad.
		final int tabIndex = dialpadFrame != null && dialpadFrame.getVisibility() == View.VISIBLE ? 2 : 1;
		outState.putInt("TABINDEX", tabIndex);
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View rootView = inflater.inflate(R.layout.audiochatdialpad, container, false);

		photoView = (ImageView) rootView.findViewById(R.id.photo);
		personNameView = (TextView) rootView.findViewById(R.id.person_name);
		personTitleView = (TextView) rootView.findViewById(R.id.person_title);
		statusMessageView = (TextView) rootView.findViewById(R.id.status_msg);
		statusIconView = (ImageView) rootView.findViewById(R.id.status_icon);
		bottomLayout = (RelativeLayout) rootView.findViewById(R.id.bottom_layout);
		upperLayout = (RelativeLayout) rootView.findViewById(R.id.upper_layout);

		SametimeApplication.getBidiTextHelper().applyCurrentDirection(statusMessageView, true);

		// Looked up on the root view and may be absent, hence the null check.
		final Button endCallButton = (Button) rootView.findViewById(R.id.endcall_sametime_audio);
		if (endCallButton != null)
			endCallButton.setOnClickListener(endCallListener);

		muteButton = (Button) rootView.findViewById(R.id.mute_btn);
		if (muteButton != null)
		{
			muteButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.voice_chat_mute));
			muteButton.setOnClickListener(muteListener);
		}

		speakerButton = (Button) rootView.findViewById(R.id.speaker_btn);
		if (speakerButton != null)
		{
			speakerButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.voice_chat_speaker));
			speakerButton.setOnClickListener(speakerListener);
		}

		dialpadButton = (Button) rootView.findViewById(R.id.dialpad_btn);

		Bundle data = getArguments();

		// The dialpad frame and pad views are used here and in showDialpad without null checks, so
		// the layout must provide all of them.
		dialpadFrame = (LinearLayout) rootView.findViewById(R.id.sut_frame);
		dialpad0Button = (Button) dialpadFrame.findViewById(R.id.dialpad_0);
		dialpad1Button = (Button) dialpadFrame.findViewById(R.id.dialpad_1);
		dialpad2Button = (Button) dialpadFrame.findViewById(R.id.dialpad_2);
		dialpad3Button = (Button) dialpadFrame.findViewById(R.id.dialpad_3);
		dialpad4Button = (Button) dialpadFrame.findViewById(R.id.dialpad_4);
		dialpad5Button = (Button) dialpadFrame.findViewById(R.id.dialpad_5);
		dialpad6Button = (Button) dialpadFrame.findViewById(R.id.dialpad_6);
		dialpad7Button = (Button) dialpadFrame.findViewById(R.id.dialpad_7);
		dialpad8Button = (Button) dialpadFrame.findViewById(R.id.dialpad_8);
		dialpad9Button = (Button) dialpadFrame.findViewById(R.id.dialpad_9);
		dialpadStarButton = (Button) dialpadFrame.findViewById(R.id.dialpad_star);
		dialpadPoundButton = (Button) dialpadFrame.findViewById(R.id.dialpad_pound);
		padContactsButton = (Button) dialpadFrame.findViewById(R.id.padcontacts);
		padMuteButton = (Button) dialpadFrame.findViewById(R.id.padmute_btn);
		padBackButton = (Button) dialpadFrame.findViewById(R.id.padback);
		padSwitchButton = (Button) dialpadFrame.findViewById(R.id.padswitch_pad);
		padCallButton = (Button) dialpadFrame.findViewById(R.id.padcall);
		padEndCallButton = (Button) dialpadFrame.findViewById(R.id.pad_end_call);
		inputNumberField = (EditText) dialpadFrame.findViewById(R.id.dialpad_input_number);

		// Applies a number that setPhoneNumber received before the field existed.
		if (!pendingNumber.isEmpty())
		{
			inputNumberField.setText(pendingNumber);
		}

		// The watcher is added after the pending number is set, so that initial text is not passed
		// through it.
		inputNumberField.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

		if (dialpadButton != null)
		{
			dialpadButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.dialer_dialpad));
			dialpadButton.setSelected(false);

			dialpadButton.setOnClickListener(keypadToggleListener);
		}

		// See if we should show the dialpad or the call view.
		if (savedInstanceState != null)
		{
			// This is a re-creation of the fragment after a configuration
			// change. The TABINDEX key stores whether or not the keypad is shown.
			final int index = savedInstanceState.getInt("TABINDEX", 1);
			final boolean callViewSelected = index == 1;
			if (callViewSelected)
			{
				showCallView();
			}
			else
			{
				showDialpad();
			}
		}
		else if ((data != null && !data.getBoolean("keypad")) || AvCallUtils.isInCall())
		{
			// On fresh creation the call view is chosen when the keypad argument is false or a
			// call is in progress. Example: arguments without a keypad key read as false and also
			// give the call view, so the dialpad appears only with no arguments, or with keypad
			// true and no call.
			showCallView();
		}
		else
		{
			showDialpad();
		}

		return rootView;
	}

	// PersonListener methods
	@Override
	public void onPersonsAdded(Set persons)
	{
		// Set.contains compares with equals, while the single-person callbacks below compare by
		// reference.
		if (persons.contains(participant))
		{
			// 15: refresh the participant details
			sendMessage(15);
		}
	}

	@Override
	public void onPersonAdded(Person person)
	{
		if (person == participant)
		{
			sendMessage(15);
		}
	}

	@Override
	public void onPersonChanged(Person person)
	{
		if (person == participant)
		{
			sendMessage(15);
		}
	}

	@Override
	public void onPersonRemoved(Person person)
	{
		if (person == participant)
		{
			sendMessage(15);
		}
	}

	@Override
	public boolean handleMessage(Message msg)
	{
		// Only event 15 is handled here; other events, including the 20 sent by
		// onIncomingCallReceived, return false.
		if (msg.what == 15)
		{
			updateParticipantInfo();
			return true;
		}
		return false;
	}

	@Override
	public void onIncomingCallReceived(Bundle data)
	{
		// The incoming call bundle is forwarded unchanged with event code 20.
		dispatchEvent(20, data);
	}
}
