package app.device;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;

import com.ibm.android.sametime.R;
import com.ibm.android.sametime.STNotificationManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class which manages the showing of important information
 * to the user via dialogs.
 * <p>
 * In order to maintain a clear user experience, the notifier also provides
 * a mechanism to properly order the notifications when more than one
 * notice needs to be delivered to the user.
 */
public final class PushNotifier {

	/**
	 * Both queues are read and changed only while holding this lock.
	 */
	public static final Object lock = new Object();
	public static final List urgentQueue = new ArrayList();
	public static final List queue = new ArrayList();

	public static void addNotice(int type)
	{
		// A short form that adds a non-urgent notice with no intent.
		addNotice(type, null, false);
	}

	/**
	 * Clears all notices in the queue.
	 */
	public static void clearQueues()
	{
		synchronized(lock)
		{
			urgentQueue.clear();
			queue.clear();
		}
	}

	/**
	 * Queues a given type of notice for display later.
	 * <p>
	 * The notice is displayed via {@link #showNextNotice(Context)} once all
	 * notices ahead of it have been displayed.  Once there are no more
	 * notifications in the queue, {@link #showNextNotice(Context)} will
	 * return false until a new notice is added.
	 * <p>
	 * Notices added with the flag "urgent" are guaranteed to display before
	 * the non-urgent notices.
	 * 
	 * @param type defines the type of notice to display to the user.
	 * @param intent the intent which is started if type is 11
	 * @param urgent whether the notice goes ahead of the non-urgent notices
	 */
	public static void addNotice(int type, Intent intent, boolean urgent)
	{
		final PendingNotice notice = new PendingNotice(type, intent, urgent);

		synchronized(lock)
		{
			if (urgent)
			{
				urgentQueue.add(notice);
			}
			else
			{
				queue.add(notice);
			}
		}
	}

	/**
	 * Get the first priority PendingNotice from the queue.  Urgent notices
	 * are returned before non-urgent notices.
	 *
	 * @return the first notice in the queue by priority and order.
	 */
	public static PendingNotice pollNotice()
	{
		PendingNotice notice = null;

		synchronized(lock)
		{
			if (!urgentQueue.isEmpty())
			{
				// remove(0) keeps each queue first-in, first-out. The non-urgent queue is served
				// only when the urgent queue is empty.
				notice = (PendingNotice)urgentQueue.remove(0);
			}
			else if (!queue.isEmpty())
			{
				notice = (PendingNotice)queue.remove(0);
			}
		}

		return notice;
	}

	/**
	 * Shows the next pending notice in the queue.
	 * When this method is called, the next pending notice, if any,
	 * is handled immediately.
	 * <p>
	 * If this method returns false, the queue of pending notices was
	 * empty when the method was called.
	 *
	 * @param context used to display the dialog message.
	 * @return true if a notice was taken from the queue, false otherwise.
	 */
	public static boolean showNextNotice(final Context context)
	{
		// The notice is removed before it is handled, so a notice is consumed even when its type
		// leads to no action.
		final PendingNotice notice = pollNotice();

		if (notice != null)
		{
			final Resources res = context.getResources();

			switch (notice.type)
			{
				case 0:
				{
					final String message = res.getString(R.string.MSG_PUSH_NOTIFICATION_DISABLED_THIS_SESSION); 					
					showNoticeDialog(context, message);
				}
				break;

				case 11:
					{
						// A type 11 notice with no intent is dropped silently.
						if (notice.intent != null)
						{
							context.startActivity(notice.intent);
							STNotificationManager.getInstance().clearNotification(4);
						}
					}
					break;

				case 1:
					{
						final String message = res.getString(R.string.PREF_DISABLED) + "\n\n" + 
						res.getString(R.string.LOGIN_ERROR_SERVER_UNAVAILABLE);
						showNoticeDialog(context, message);
					}
					break;

				case 2:
				{
					final String message = res.getString(R.string.MSG_GCM_NOT_SUPPORTED_SERVER);
					showNoticeDialog(context, message);
				}
				break;
			}

			// Every polled notice returns true, including types with no case, so looping until
			// this returns false empties both queues.
			return true;
		}

		return false;
	}

	/**
	 * Displays a notice to the user as a dialog.
	 *
	 * @param context the context to show the dialog in
	 * @param message the notice to display to the user
	 */
	public static void showNoticeDialog(final Context context,
		final String message)
	{
		// This needs a Context that can host a dialog window, usually an Activity.
		new AlertDialog.Builder(context)
			.setTitle(R.string.PREF_SETTING_GCM_PUSH_NOTICE)
			.setMessage(message)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setPositiveButton(com.pelrara.android.R.string.ok_button,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	public static class PendingNotice
	{
		public final int type;
		public final Intent intent;

		public PendingNotice(int type, Intent intent, boolean urgent)
		{
			this.type = type;
			this.intent = intent;
		}
	}
}
