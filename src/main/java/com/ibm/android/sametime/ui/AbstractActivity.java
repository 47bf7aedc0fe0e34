package com.ibm.android.sametime.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ibm.android.sametime.SametimeApplication;

import app.login.ChatListenerBase;
import app.audiochat.ui.ChatListCallbacks;
import app.audiochat.ui.PagerFragment;
import app.device.UiHandler;
import app.log.AppLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * A base activity that logs its lifecycle, reports it to the application and
 * forwards activity results and events to its active fragments.
 */
public abstract class AbstractActivity extends FragmentActivity implements
                                                               ChatListenerBase {

	public SametimeApplication application;

	/**
	 * Holds the last result received by onActivityResult so a fragment added later can still get
	 * it through deliverActivityResult. It stays set until clearActivityResult is called.
	 */
	public ActivityResult activityResult;

	public AbstractActivity() {
		AppLogger.fine("[%s] instance created", this);
	}

	/** Delivers a pending activity result to a new fragment */
	public void deliverActivityResult(final Fragment f, final int requestCode) {
		// Nothing is delivered when no result is cached or the request codes differ. The cached
		// result is not cleared here, so a second call with the same code delivers it again.
		if (activityResult != null && requestCode == activityResult.requestCode) {
			AppLogger.fine("[%s] onActivityResult(%d, %d, %s)", this,
					Integer.valueOf(requestCode),
					Integer.valueOf(activityResult.resultCode), activityResult.data);

			f.onActivityResult(requestCode, activityResult.resultCode,
					activityResult.data);
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		AppLogger.fine("[%s] onActivityResult(%d, %d, %s)", this,
				Integer.valueOf(requestCode), Integer.valueOf(resultCode), data);
		// Cached before dispatch so the result is kept even when no active fragment claims the
		// request code.
		activityResult = new ActivityResult(requestCode, resultCode, data);

		final List<ChatListCallbacks> flist = getActiveFragments();
		for (final ChatListCallbacks f : flist) {
			// Only the first fragment claiming the request code gets the result. An exception it
			// throws is logged, not rethrown, and no other fragment is tried.
			if (f.hasItem(requestCode)) {
				try {
					((Fragment) f).onActivityResult(requestCode, resultCode, data);
				} catch (final Exception x) {
					AppLogger.fine(x + " in " + f.getClass().getSimpleName()
							+ ".onActivityResult()");
					AppLogger.logException(x, "caught", new Object[] {});
				}
				return;
			}
		}

		AppLogger.fine("[%s] no fragment to handle activity result found", this);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppLogger.fine("[%s] onCreate(%s)", this, savedInstanceState);
		application = (SametimeApplication) getApplicationContext();
	}

	@Override
	public void onDestroy() {
		AppLogger.fine("[%s] onDestroy", this);
		application.clearCurrentActivity(this);
		if (eventHandler != null) {
			// drop any pending messages for this activity
			eventHandler.removeCallbacksAndMessages(null);
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		AppLogger.fine("[%s] onPause", this);
		application.clearCurrentActivity(this);
		// resumed is cleared before super.onPause and set after super.onResume, so it is true only
		// between those two points.
		resumed = false;
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		resumed = true;
		AppLogger.fine("[%s] onResume", this);

		// tell application activity has resumed
		application.setCurrentActivity(this);
		// Every resume is treated as a user interaction.
		onUserInteraction();
	}

	public boolean resumed;

	@Override
	public void onStart() {
		super.onStart();
		AppLogger.fine("[%s] onStart", this);
	}

	@Override
	public void onStop() {
		AppLogger.fine("[%s] onStop", this);
		super.onStop();
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		SametimeApplication.getBackgroundManager().setInBackground(false);
	}

	@Override
	public void startActivityForResult(final Intent intent, final int requestCode) {
		AppLogger.fine("[%s] startActivityForResult(%d, %s)", this,
				Integer.valueOf(requestCode), intent);

		super.startActivityForResult(intent, requestCode);
	}

	public void clearActivityResult() {
		activityResult = null;
	}

	/**
	 * Returns the visible ChatListCallbacks fragments, plus the current page of
	 * each PagerFragment among them
	 */
	public List<ChatListCallbacks> getActiveFragments() {
		final List<Fragment> flist = getSupportFragmentManager().getFragments();
		final ArrayList<ChatListCallbacks> list = new ArrayList<ChatListCallbacks>();
		if (flist != null) {
			// Loops over a copy, so changes to the source list during the loop cannot break the
			// iteration.
			for (final Fragment fragment : new ArrayList<Fragment>(flist)) {
				if (fragment instanceof ChatListCallbacks && !fragment.isDetached()
						&& !fragment.isRemoving()) {
					list.add((ChatListCallbacks) fragment);

					if (fragment instanceof PagerFragment) {
						// The current page is cast to Fragment and then to ChatListCallbacks, so a
						// page that is not both throws ClassCastException. It is listed right
						// after its pager.
						final Fragment pagerFragment = (Fragment) ((PagerFragment) fragment)
								.getCurrentPage();
						if ((pagerFragment != null) && (!pagerFragment.isDetached())
								&& (!pagerFragment.isRemoving())) {
							list.add((ChatListCallbacks) pagerFragment);
						}
					}

				}
			}
		}
		return list;
	}

	public UiHandler eventHandler;

	/**
	 * Allows subclasses to broadcast a message, for receipt by the handler and
	 * any active fragments (and the current page of a PagerFragment).
	 */
	public void dispatchEvent(final int messageId) {
		// A missing handler is only logged. Active fragments below still receive the event.
		if (eventHandler != null) {
			eventHandler.sendUnique(messageId);
		} else {
			AppLogger.fine("[%s] event %s not handled (handler not set)", this,
					UiHandler.describeMessage(messageId));
		}

		// and forward to active fragments as well
		final List<ChatListCallbacks> flist = getActiveFragments();
		for (final ChatListCallbacks f: flist) {
			f.onEvent(messageId);
		}
	}

	/** Allows subclasses to broadcast a message with args to active fragments */
	public void dispatchEvent(final int messageId, int arg1, int arg2,
			final Object token) {
		if (eventHandler != null) {
			eventHandler.sendWithArgs(messageId, arg1, arg2, token);
		} else {
			AppLogger.fine("[%s] event %s not handled (handler not set)", this,
					UiHandler.describeMessage(messageId));
		}

		// and forward to active fragments as well
		final List<ChatListCallbacks> flist = getActiveFragments();
		for (final ChatListCallbacks f : flist) {
			// Fragments get this through onUpdate with the arguments, never through onEvent.
			f.onUpdate(messageId, arg1, arg2, token);
		}
	}

	/** Caches the data from a pending activity result callback */
	static public class ActivityResult {
		public int requestCode;
		public int resultCode;
		public Intent data;

		public ActivityResult(final int requestCode, final int resultCode,
				final Intent data) {
			this.requestCode = requestCode;
			this.resultCode = resultCode;
			this.data = data;
		}
	}
}
