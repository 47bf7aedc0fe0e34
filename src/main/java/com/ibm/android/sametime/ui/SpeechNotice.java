/*
 * Shows a notice while text-to-speech reads a notification aloud, with a stop button and a
 * checkbox that turns spoken notifications off. start opens it only when the notification manager
 * reports the speech engine ready. onCreate installs an utterance listener on that manager. When
 * the utterance tagged "SpeechNotice.id_tts_context" ends or fails, onUtteranceDone waits and
 * posts MSG_FINISH to the handler built in the constructor, and handleMessage then closes the
 * screen.
 */
package com.ibm.android.sametime.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.speech.tts.UtteranceProgressListener;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.ibm.android.sametime.R;
import com.ibm.android.sametime.STNotificationManager;
import com.ibm.android.sametime.SametimeLauncherActivity;

import app.device.MessageListener;
import app.device.UiHandler;
import app.log.AppLogger;
import app.session.SametimePreferences;

public class SpeechNotice extends AbstractActivity implements MessageListener
{
	public SpeechNotice() {
		// The handler gets this activity as its listener, so messages sent to it reach
		// handleMessage below.
		eventHandler = new UiHandler(this);
	}
	
	public static void start(Context context) {
		if (STNotificationManager.getInstance().isTtsReady()) {
			context.startActivity(
					new Intent(context, SpeechNotice.class)
						.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
						.setAction(SHOW));
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Intent newIntent = getIntent();
		AppLogger.fine("newIntent = %s", newIntent);
		int flags = newIntent.getFlags(); 
		// When the screen is reopened from the recent tasks list, the launcher activity starts
		// with the same flags and this notice closes instead of showing.
		if( (flags & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) > 0) {
			startActivity(new Intent(Intent.ACTION_MAIN)
				.setClassName(getApplicationContext(), SametimeLauncherActivity.class.getName())
				.setFlags(flags));
			
			finish();
			return;
		}
		
		setContentView(R.layout.speech_notice);
		
		CheckBox checkbox = (CheckBox)findViewById(R.id.speech_notice_checkbox);
		checkbox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SametimePreferences preferences = SametimePreferences.getInstance();
				// Checking the box turns off both spoken notifications and chat speech; unchecking
				// turns both back on.
				preferences.setEnableSpeechNotification(!isChecked);
				preferences.setEnableChatSpeech(!isChecked);
			}
		});
		
		Button stopbutton = (Button)findViewById(R.id.speech_notice_stop);
		stopbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				STNotificationManager notifManager = STNotificationManager.getInstance();
				// Stop silences the speech engine and then closes the notice.
				notifManager.stopSpeaking();
				SpeechNotice.this.finish();
			}
		});
		
		STNotificationManager.getInstance().setUtteranceListener(new UtteranceProgressListener() {
			
			@Override
			public void onStart(String utteranceId) { }
			
			@Override
			public void onError(String utteranceId, int error) {
				AppLogger.fine("utteranceId = %s, error = error", utteranceId, error);
				SpeechNotice.this.onUtteranceDone(utteranceId);
			}
			
			@Override
			public void onError(String utteranceId) {
				AppLogger.fine("utteranceId = %s", utteranceId);
				SpeechNotice.this.onUtteranceDone(utteranceId);
			}
			
			@Override
			public void onDone(String utteranceId) {
				AppLogger.fine("utteranceId = %s", utteranceId);
				SpeechNotice.this.onUtteranceDone(utteranceId);
			}
		});
	}
	
	public void onUtteranceDone(String utteranceId) {
		// Only the notice's own utterance id is acted on; other utterances are ignored. After a
		// 1.5 second pause, the screen closes only if nothing else has started speaking in the
		// meantime.
		if ("SpeechNotice.id_tts_context".equals(utteranceId)) {
			SystemClock.sleep(1500);
			if ( !STNotificationManager.getInstance().isSpeaking() ) {
				// The finish request goes through the handler rather than finishing directly from
				// the speech callback.
				eventHandler.sendEmptyMessage(MSG_FINISH);
			}
		}
	}
	
	@Override
	public void onNewIntent(Intent newIntent)
	{
		AppLogger.fine("newIntent = %s", newIntent);
		super.onNewIntent(newIntent);
		setIntent(newIntent);
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		boolean handled = true;
		switch(msg.what) {
		case MSG_FINISH:
			finish();
			break;
		default:
			handled = false;
		}
		return handled;
	}
	
	/**
	 * MSG_FINISH is the only message handleMessage acts on; any other value is reported as not
	 * handled.
	 */
	static final int MSG_FINISH = 9;
	public static final String SHOW = "SpeechNotice.intent_show";
}
