package app.audiochat.ui;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.provider.Settings;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.av.callback.STAvApi;
import app.chat.AvCallManager;
import app.chat.ChatContentWrapper;
import app.chat.ChatListManager;
import app.chat.HistoryListener;
import app.chat.MediaEventListener;
import app.device.AppUtils;
import app.device.AvCallUtils;
import app.device.HtmlUtils;
import app.log.AppLogger;
import app.softphone.events.RemoteVideoPlayer;

import com.ibm.android.sametime.R;
import com.ibm.android.sametime.av.layer.VideoChatActionBar;
import com.ibm.android.sametime.ui.Fragment.GestureSupportedVideoCell;
import com.ibm.android.sametime.ui.SametimeMain;

import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Provides the VideoChat interface.  This displays the video call and allows the
 * user to interact with it.  Additionally, it displays an action bar similar to
 * that of the audio only screen.
 */
@SuppressWarnings("nls")
public class VideoChatFragment extends BaseFragment implements View.OnClickListener, GestureDetector.OnDoubleTapListener,
                                      ScaleGestureDetector.OnScaleGestureListener, VideoChatActionBar.OnVideoChatActionListener, HistoryListener, MediaEventListener, MediaEventListener.StateCallback, View.OnDragListener,
                                      View.OnTouchListener, Animator.AnimatorListener
{
	public int                                    animationCancelCount;

	/** Used to contain a call to the controlling activity */
	public interface VideoChatContainer
	{
		/** Close this fragment and its activity */
		void finishCall();
	}

	public View                                   muteVideoBackground;
	public View                                   localHoldBackground;
	public View                                   remoteHoldBackground;
	public ImageView                              remoteHoldIcon;
	public ImageView                              holdIcon;
	public ImageView                              muteVideoIcon;
	public ImageView                              muteAudioIcon;
	public VideoChatActionBar                     actionBar;
	public GestureSupportedVideoCell              localVideoCell, remoteVideoCell;

	public OrientationListener                    orientationListener;
	public ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;

	// Whether to the video is rendering in a full-Screen Activity.
	public boolean                                isFullScreen;
	// Determines if the video is rendering in a card.
	public boolean                                inCard;
	// Tracks the video stream ID for the currently viewed video chat.
	public int                                    videoStreamId                   = -99;

	// Tracks the remote video cell's width to recognize when it changes.
	public int                                    remoteVideoWidth;

	public BroadcastReceiver                      broadcastReceiver;
	public int                                    videoRotation;
	public View                                   muteIconsContainer;

	public boolean                                fullScreenRequested;
	public FrameLayout                            fullScreenMessageContainer;
	public ImageView                              unreadCountImage;
	public TextView                               unreadCountText;
	public boolean                                videoHandedOff;
	public boolean                                chatTerminated;
	public int                                    remoteVideoHeight;

	/**
	 * @return <code>true</code> if local video is muted, otherwise <code>false</code>
	 */
	public final boolean isMuteVideoVisible()
	{
		return muteVideoIcon != null && muteVideoIcon.getVisibility() == View.VISIBLE;
	}

	/**
	 * @return <code>true</code> if the local user is muted, otherwise <code>false</code>
	 */
	public final boolean isMuteAudioVisible()
	{
		return muteAudioIcon != null && muteAudioIcon.getVisibility() == View.VISIBLE;
	}

	/**
	 * @return <code>true</code> if the video is rendered full screen
	 */
	public boolean isFullScreen()
	{
		return isFullScreen;
	}

	/**
	 * Create a new instance.
	 * 
	 * @param args
	 *            The data to pass to the new instance
	 * 
	 * @return the new instance
	 */
	public static VideoChatFragment newInstance(Bundle args)
	{
		final VideoChatFragment fragment = new VideoChatFragment();
		// Arguments are never null afterwards, which setupVideoCellsDefault needs to do any setup.
		if (args == null)
			args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		// Verify that the containing activity implements the proper interface
		if (!(activity instanceof VideoChatContainer))
		{
			throw new IllegalStateException(activity + " must implement the VideoChatContainer interface");
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		AppLogger.fine("[%s].onActivityCreated()", this);

		broadcastReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				onBroadcastReceived(context, intent);
			}
		};

	}

	public void onBroadcastReceived(Context context, Intent intent)
	{
		// 656: a video stream was opened
		if (remoteVideoCell != null && 656 == intent.getIntExtra("eventMsg", 100))
		{
			// Consume the intent.
			RemoteVideoPlayer videoPlayer = remoteVideoCell.getRemotePlayer();
			if (videoPlayer != null)
			{
				videoStreamId = videoPlayer.getStreamId();
				AppLogger.fine("%s.BroadcastReceiver.onReceive()  streamId == %d", this, videoStreamId);

				inCard = true;
				// The stream now counts as shown in the card, so the layouts and drag handling are
				// re-applied.
				applyVideoLayouts();
			}
		}
		else if (400 == intent.getIntExtra("eventMsg", -1))
		{
			// The bandwidth is too low to support requested call mode -- display extra info if it looks like it might help.
			Map eventData = (Map) intent.getSerializableExtra("eventData");
			Object errcodeObj = eventData.get("errcode");
			Object bwmErrorObj = eventData.get("bwmError");
			// The toast is shown only when errcode is a String and bwmError is present. The code
			// comparison ignores case.
			if (errcodeObj instanceof String && bwmErrorObj != null)
			{
				final String errcode = (String) errcodeObj;
				AppLogger.fine("bwmError: %s, errcode=%s", bwmErrorObj, errcode);
				if ("com.ibm.telephony.conferencing.error.DialBandwidthNoVideo".equalsIgnoreCase(errcode))
				{
					showToast(context.getText(R.string.DIAL_BANDWIDTH_NO_VIDEO) + ": " + bwmErrorObj, Toast.LENGTH_LONG);
				}
			}
		}
	}

	public void enableOrientationListener(Context context)
	{
		if (context == null)
			AppLogger.fine("context is null");
		else
		{
			// An existing listener is reused. disableOrientationListener drops it, so each resume
			// after a pause creates a fresh one.
			if (orientationListener == null)
				orientationListener = new OrientationListener(context);
			orientationListener.enable();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		AppLogger.fine("%s.onCreateView()", this);

		final Activity activity = getActivity();
		View result = null;
		if (isTablet)
		{
			// This code is only executed on Tablet
			// The layout of the videoView will be different depending if the video is in full Screen or a pane.
			final Bundle args = getArguments();
			if (args != null)
			{
				// With no arguments nothing is inflated on this path, and the fragment has no
				// view.
				final boolean isFullScreen = args.getBoolean("com.ibm.android.sametime.arg.isFullScreen", false);
				final int layoutKey = (isFullScreen) ? R.layout.video_view : R.layout.video_view_pane;
				result = inflater.inflate(layoutKey, container, false);
			}

			final STAvApi voiceMgr = getVideoManager();
			if (voiceMgr != null)
			{
				// Set the rotation
				int rotation = AppUtils.getDisplayRotationDegrees(activity);
				AppLogger.fine("Set video rotation for tablet %d", rotation);
				voiceMgr.setRotationAngle(rotation);
			}
		}
		else
		{
			result = inflater.inflate(R.layout.video_view_phone, container, false);
		}

		// Keeps the application from going to sleep
		if (activity != null)
		{
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		AppLogger.fine("FLAG_KEEP_SCREEN_ON set", new Object[0]);
		return result;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();

		// Remove listeners.
		AvCallManager chatSvc = getAvCallManager();
		if (chatSvc != null)
		{
			// These listeners are added in onResume. Removing them here pairs with that even if
			// onPause ran first.
			chatSvc.removeListener(this);
			chatSvc.removeControlListener(this);
		}
		disableOrientationListener();
		unregisterGlobalLayoutListener();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		FragmentActivity activity = getActivity();
		if (activity != null)
		{
			AppUtils.getDisplayRotationDegrees(activity);
		}
		resetLocalVideoPosition();
		AvCallManager chatSvc = getAvCallManager();
		if (chatSvc != null)
		{
			chatSvc.showCallNotification();

			// saving the bundle for Resume next time
			Bundle bundle = chatSvc.getCallBundle();
			// Video is paused here only when the fragment is not leaving for full screen, not
			// handed off and not terminated. The flag is stored in the call bundle so the next
			// onResume can undo exactly this pause.
			if (bundle != null && !fullScreenRequested && !videoHandedOff && !chatTerminated)
			{
				pauseVideo(true);
				bundle.putBoolean("pausedVideoByUX", true);
				chatSvc.setCallBundle(bundle);
			}
		}

		disableOrientationListener();
		unregisterGlobalLayoutListener();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Re-parent the local video in case a new fragment was created since the last one was in the background.
		setupVideoCellsDefault();

		AvCallManager chatSvc = getAvCallManager();
		if (chatSvc != null)
		{
			chatSvc.addListener(this);
			chatSvc.addControlListener(this);
			// Get what is saved from last time when the video paused onPause
			Bundle bundle = chatSvc.getCallBundle();
			if (bundle != null)
			{
				// Only a pause made by onPause is undone. A pause the user chose through the mute
				// button stays in place.
				if (bundle.getBoolean("pausedVideoByUX"))
				{
					pauseVideo(false);
					actionBar.getMuteVideoButton().setSelected(false);
					bundle.putBoolean("pausedVideoByUX", false);
					chatSvc.setCallBundle(bundle);
				}
			}
			chatSvc.showCallNotification();
			enableOrientationListener(getActivity());
			registerGlobalLayoutListener();
		}

		// If the user is returning to the VideoChatFragment, then bring the localVideo to the top right corner.
		animateLocalVideoToCorner(0, 0);

		// Draw the actionbar.
		showActionBar();
	}

	/**
	 * Rebuilds the video cells, overlays, action bar and listeners from the fragment arguments.
	 */
	public final void setupVideoCellsDefault()
	{
		AppLogger.fine("%s.reinitializeVideo()", this);
		Bundle args = getArguments();
		View view = getView();
		if (view != null && args != null)
		{
			RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.videoview);
			isFullScreen = args.getBoolean("com.ibm.android.sametime.arg.isFullScreen", false);
			if (!setupVideoCells(layout, args))
			{
				return;
			}
			if (isFullScreen)
			{
				setupUnreadCount(layout);
			}
			findOverlayViews();
			createActionBar(layout);
			attachListeners(layout);
			updateVideoRotation();
			actionBar.setVisibility(true, true);
		}
	}

	/**
	 * Look up the hold and mute overlays of the local and remote video cells.
	 */
	public final void findOverlayViews()
	{
		remoteHoldBackground = remoteVideoCell.findViewById(R.id.remote_hold_video_background);
		localHoldBackground = localVideoCell.findViewById(R.id.local_video_hold_background);
		muteVideoBackground = localVideoCell.findViewById(R.id.mute_video_background);
		muteVideoIcon = (ImageView) localVideoCell.findViewById(R.id.mute_video_icon);
		muteAudioIcon = (ImageView) localVideoCell.findViewById(R.id.mute_audio_icon);
		holdIcon = (ImageView) localVideoCell.findViewById(R.id.hold_icon);
		remoteHoldIcon = (ImageView) remoteVideoCell.findViewById(R.id.remote_hold_icon);
		muteIconsContainer = localVideoCell.findViewById(R.id.mute_icons_container);
	}

	/**
	 * Place the local video cell 40 pixels inside the top left corner of the remote video cell.
	 */
	public final void resetLocalVideoPosition()
	{
		if (localVideoCell != null && remoteVideoCell != null)
		{
			// The same 40 pixel inset as the top-left animation target, applied at once without
			// animating.
			localVideoCell.setX(remoteVideoCell.getX() + 40);
			localVideoCell.setY(remoteVideoCell.getY() + 40);
		}
	}

	public void registerGlobalLayoutListener()
	{
		if (remoteVideoCell == null)
		{
			AppLogger.fine("RemoteVideoCell has not been created yet for launchGlobalLayoutListener");
		}
		else
		{
			globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener()
			{
				@Override
				public void onGlobalLayout()
				{
					// Only width changes count. The first nonzero width after 0 is just recorded,
					// and later changes snap the local cell back to a corner.
					if (remoteVideoWidth != remoteVideoCell.getWidth())
					{
						// Determine that the video cell is now visible, so return the local cell to the release spot.
						int lastWidth = remoteVideoWidth;
						remoteVideoWidth = remoteVideoCell.getWidth();
						remoteVideoHeight = remoteVideoCell.getHeight();
						if (lastWidth != 0)
						{
							// The listener can fire after the fragment view is gone, so the snap
							// is skipped then.
							if (getView() != null)
								animateLocalVideoToCorner(0, 0);
						}
					}
				}
			};
			remoteVideoCell.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
		}
	}

	@SuppressLint("NewApi")
	public void unregisterGlobalLayoutListener()
	{
		if (globalLayoutListener != null)
		{
			try
			{
				// Below Jelly Bean only the older remove method exists.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
				{
					remoteVideoCell.getViewTreeObserver().removeGlobalOnLayoutListener(globalLayoutListener);
				}
				else
				{
					remoteVideoCell.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
				}
				globalLayoutListener = null;
			}
			catch (IllegalStateException ex)
			{
				// A dead observer throws here. The reference is kept in that case, so a later call
				// tries again.
				AppLogger.fine("mGlobalLayoutListener was not alive", new Object[0]);
			}
		}
	}

	public void disableOrientationListener()
	{
		if (orientationListener != null)
		{
			orientationListener.disable();
			orientationListener = null;
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		if (getActivity() != null)
		{
			// Register broadcast receiver
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, new IntentFilter("AVEvent"));
		}
		ChatListManager chatList = getChatListManager();
		if (chatList != null)
		{
			chatList.addListener(this);
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
		if (getActivity() != null)
		{
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
		}
		ChatListManager chatList = getChatListManager();
		if (chatList != null)
		{
			chatList.removeListener(this);
		}
	}

	/**
	 * Shows the remote hold indicators and hides the local ones when the call is held.
	 */
	@Override
	public void onRemoteHold()
	{
		if (muteVideoBackground != null)
			muteVideoBackground.setVisibility(View.GONE);
		if (localHoldBackground != null)
			localHoldBackground.setVisibility(View.GONE);
		if (holdIcon != null)
			holdIcon.setVisibility(View.GONE);
		if (remoteHoldBackground != null)
			remoteHoldBackground.setVisibility(View.VISIBLE);
		if (remoteHoldIcon != null)
			remoteHoldIcon.setVisibility(View.VISIBLE);
		AppLogger.fine("the Video Call is onHeld", new Object[] {});
	}

	public final void setHoldViewsVisibility(int visibility)
	{
		if (muteVideoBackground != null)
			muteVideoBackground.setVisibility(visibility);
		if (localHoldBackground != null)
		{
			localHoldBackground.setVisibility(visibility);
		}

		if (holdIcon != null)
			holdIcon.setVisibility(visibility);
		if (remoteHoldBackground != null)
			remoteHoldBackground.setVisibility(visibility);
		if (remoteHoldIcon != null)
			remoteHoldIcon.setVisibility(visibility);
	}

	/**
	 * Shows all hold indicators when the call is on hold.
	 */
	@Override
	public void onCallHold()
	{
		setHoldViewsVisibility(View.VISIBLE);
		AppLogger.fine("the Video Call is onHold", new Object[] {});
	}

	/**
	 * Hides the hold indicators when the call resumes.
	 */
	@Override
	public void onCallResume()
	{
		setHoldViewsVisibility(View.GONE);
		// isShown() also requires visible ancestors. The mute background comes back only if the
		// mute icon is really on screen after the hold views are hidden.
		if (muteVideoIcon.isShown())
			muteVideoBackground.setVisibility(View.VISIBLE);
		AppLogger.fine("the Video Call is Resume", new Object[] {});
	}

	public void refreshLayout()
	{
		muteIconsContainer.bringToFront();
		// The icon container is raised on every call. The forced layout and redraw of the local
		// cell happen only below KitKat.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
		{
			// Force Layout to trigger a draw event
			localVideoCell.requestLayout();
			localVideoCell.invalidate();
		}
	}

	public final STAvApi getVideoManager()
	{
		STAvApi result = null;
		AvCallManager svc = getAvCallManager();
		if (svc != null)
			result = svc.getVoiceClient();
		return result;
	}

	@Override
	public void onClick(View arg0)
	{
		AppLogger.fine("%s.onClick()", this);
		actionBar.setVisibility(actionBar.getVisibility() != View.VISIBLE, true);
	}

	// Drag Listener
	@Override
	public boolean onDrag(View view, DragEvent dragEvent)
	{
		// Handles each of the expected events
		lastDragEvent = dragEvent;
		int action = dragEvent.getAction();
		switch (action)
		{

		// The layout must answer true to ACTION_DRAG_STARTED or it receives no later events of
		// this drag, including the drop.
		case DragEvent.ACTION_DRAG_STARTED:
			return true;

		case DragEvent.ACTION_DRAG_ENTERED:
			return true;

		case DragEvent.ACTION_DRAG_EXITED:
			return (true);

		case DragEvent.ACTION_DROP:

			// Drop coordinates are relative to the layout that owns this listener. They feed the
			// corner choice, not the final position.
			lastDropX = dragEvent.getX();
			lastDropY = dragEvent.getY();
			animateLocalVideoToCorner(dragEvent.getX(), dragEvent.getY());
			return true;

		case DragEvent.ACTION_DRAG_ENDED:
			return (true);

		case DragEvent.ACTION_DRAG_LOCATION:
			return true;

		// An unknown action type was received.
		default:
			AppLogger.warning("unknown dragging event");
			break;
		}

		return false;
	}

	@Override
	public void onAnimationStart(Animator animator)
	{

	}

	@Override
	public void onAnimationEnd(Animator animator)
	{
		animationCancelCount = 0;
	}

	@Override
	public void onAnimationCancel(Animator animator)
	{
		++animationCancelCount;
		// Only the first cancel in a row triggers a retry. A cancel of the retried animation
		// raises the count to 2 and stops. Only onAnimationEnd clears the count.
		if (animationCancelCount <= 1)
		{
			if (lastDragEvent != null)
			{
				animateLocalVideoToCorner(lastDropX, lastDropY);
			}
		}
	}

	@Override
	public void onAnimationRepeat(Animator animator)
	{

	}

	public DragEvent                              lastDragEvent;
	public float                                  lastDropX, lastDropY;

	public static class DragShadow extends View.DragShadowBuilder
	{

		public final Drawable shadowDrawable;

		public DragShadow(View v)
		{
			super(v);
			shadowDrawable = new ColorDrawable(0xFF00FFFF);
		}

		@Override
		public void onDrawShadow(Canvas canvas)
		{
			shadowDrawable.draw(canvas);
		}

		@Override
		public void onProvideShadowMetrics(Point shadowSize, Point shadowTouchPoint)
		{

			int width = getView().getWidth();
			int height = getView().getHeight();

			// The shadow drawable is sized to the dragged view each time, and the touch point is
			// its centre. For example, a 200x150 cell is held at (100,75).
			shadowDrawable.setBounds(0, 0, width, height);

			AppLogger.fine("onProvideShadowMetrics width=%d, height=%d", width, height);

			shadowSize.set(width, height);

			shadowTouchPoint.set(width / 2, height / 2);
		}
	}

	// Touch Listener
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View view, MotionEvent motionEvent)
	{

		if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
		{
			// Every touch-down on the local cell starts a drag whose local state is the view
			// itself. Returning true consumes the gesture, so later moves are not delivered here.
			view.startDrag(ClipData.newPlainText("", ""), new DragShadow(view), view, 0);
			return true;
		}
		return false;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent event)
	{
		return false;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent event)
	{
		return false;
	}

	@Override
	public boolean onDoubleTap(MotionEvent event)
	{
		if (isTablet)
			actionBar.getChangeSizeButton().performClick();
		return true;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector)
	{
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector)
	{
		// the special task to change the layout is going to be done at onScale
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector)
	{
		float scale = detector.getScaleFactor();
		// a scale factor over 1 means we've zoomed into the video, less than 1 means we zoomed out.
		// If we're fullscreen and the scale is under 1, or not fullscreen and the scale is over 1, go back to the pane video.
		if (isTablet && ((isFullScreen && 1 > scale) || (!isFullScreen && 1 < scale)))
		{
			actionBar.getChangeSizeButton().performClick();
			return true;
		}

		return false;
	}

	/**
	 * This updates the rotation of the local video in case of re-parenting events occur.
	 */
	public void updateVideoRotation()
	{
		STAvApi voiceMgr = getVideoManager();
		// The path where isTablet is set sets the rotation once in onCreateView instead.
		if (voiceMgr == null || isTablet)
		{
			return;
		}

		Activity activity = getActivity();
		int newRotation = AppUtils.getDisplayRotationDegrees(activity);

		// If the video is rotating, then show the action bar.
		if (newRotation != videoRotation)
		{
			showActionBar();
			videoRotation = newRotation;
			voiceMgr.setRotationAngle(videoRotation);
			// 22: update the aspect ratio of the local video
			sendMessage(22);
		}
	}

	/**
	 * Update the unread message count
	 */
	public final void showUnreadCount()
	{
		if (fullScreenMessageContainer != null)
		{
			int unreadCount = 0;
			ChatListManager chatList = getChatListManager();
			if (chatList != null)
				unreadCount = chatList.getUnreadCount();

			AppLogger.fine("VideoChatFragment.showUnreadCount() count = %d", unreadCount);
			// A count of 0 or less hides the whole container instead of showing 0.
			if (unreadCount > 0)
			{
				final String countText = String.format(Locale.getDefault(), "%d", unreadCount);
				unreadCountText.setText(countText);
				fullScreenMessageContainer.setVisibility(View.VISIBLE);
				unreadCountImage.setVisibility(View.VISIBLE);
				unreadCountText.setVisibility(View.VISIBLE);

				fullScreenMessageContainer.bringToFront();
				unreadCountImage.bringToFront();
				unreadCountText.bringToFront();
			}
			else
			{
				fullScreenMessageContainer.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Displays the specified message in an onscreen toast.
	 * 
	 * @param sender
	 *            the originator of the message
	 * @param message
	 *            the message to display
	 */
	public final void displayIncomingMessage(String sender, String message)
	{
		AppLogger.fine("VideoChatFragment.displayIncomingMessage(%s, %s)", sender, message);

		final Activity activity = getActivity();
		if (isFullScreen && activity != null)
		{
			final LayoutInflater inflater = activity.getLayoutInflater();
			final View layout = inflater.inflate(R.layout.video_chat_incoming_message_toast, (ViewGroup) activity.findViewById(R.id.video_chat_incoming_message_toast));

			final TextView toastSender = (TextView) layout.findViewById(R.id.video_chat_incoming_message_sender);
			toastSender.setText(sender);

			final TextView toastContent = (TextView) layout.findViewById(R.id.video_chat_incoming_message);
			final String imgPattern = ".*<img\\s*src\\s*=\\s*\".*\"\\s*/>.*";
			// Pattern.matches must match the whole message, and "." does not cross line breaks. A
			// message with an image tag and a line break is shown as HTML text.
			if (Pattern.matches(imgPattern, message))
			{
				toastContent.setText(getResources().getString(R.string.MSG_IMAGE_RECEIVED));
			}
			else
			{
				HtmlUtils.setHtmlText(toastContent, message);
			}

			// if we are in on hold situation, so change the background color
			if (getVideoManager() != null && getVideoManager().isActiveCallOnHold())
				layout.setBackgroundColor(getResources().getColor(R.color.VideoChatHoldBG, activity.getTheme()));

			final Toast toast = new Toast(activity);
			final ActionBar actionBar = activity.getActionBar();
			// The toast is pushed down by the action bar height, or 0 without one, so it appears
			// below that bar.
			toast.setGravity(Gravity.TOP | Gravity.START, 0, actionBar != null ? actionBar.getHeight() : 0);
			toast.setView(layout);
			toast.setDuration(Toast.LENGTH_LONG);
			toast.show();
		}
	}

	/**
	 * Setup the videocall cells initially or when returning from the full screen video chat.
	 * 
	 * @param layout
	 *            The video layout from the layout resource file.
	 * @param args
	 *            The binary arguments to use to configure the video stream.
	 * 
	 * @return <code>true</code> if the setup was successful, <code>false</code> otherwise.
	 */
	public final boolean setupVideoCells(RelativeLayout layout, Bundle args)
	{
		// Initialize the value for this activity and stream.
		if (args.containsKey("com.ibm.android.sametime.arg.videoStreamId"))
		{
			// -99 means no stream is known. The argument only overrides the field when the key is
			// present.
			videoStreamId = args.getInt("com.ibm.android.sametime.arg.videoStreamId", -99);
		}
		// This makes the next updateVideoRotation treat the rotation as changed, unless
		// getDisplayRotationDegrees itself returns -1.
		videoRotation = -1;

		STAvApi stavMgr = getVideoManager();
		AvCallManager avCallManager = getAvCallManager();
		// If video stream id could not be determined, so look for an existing id in the active call.
		if (videoStreamId == -99 && avCallManager != null)
		{
			Bundle audioArgs = avCallManager.getCallBundle();
			if (audioArgs != null)
			{
				videoStreamId = audioArgs.getInt("com.ibm.android.sametime.arg.videoStreamId", -99);
			}
			else if (!avCallManager.isChatActive())
			{
				AppLogger.fine("End video call because video Args is null and there is no call ongoing", new Object[0]);
				terminateChat();
				return false;
			}
		}

		// Find the current video cell for the chat/stream id to be viewed.
		GestureSupportedVideoCell videoView = null;
		if (stavMgr != null)
			videoView = (GestureSupportedVideoCell) stavMgr.getVideoCell(videoStreamId);

		if (videoView == null)
		{
			AppLogger.fine("VideoChatFragment.reinitializeVideo()  Video cell doesn't already exist.  Use the new one.", new Object[0]);
			// No existing video cell so use the current one.
			remoteVideoCell = (GestureSupportedVideoCell) layout.findViewById(R.id.remote_view);
			FragmentActivity parentActivity = getActivity();
			if (remoteVideoCell == null && parentActivity != null)
			{
				AppLogger.fine("VideoChatFragment.reinitializeVideo()  RemoteVideoCell == null", new Object[0]);
				((VideoChatContainer) parentActivity).finishCall();
				return false;
			}
			else
			{
				// Set the stream ID of the video player.
				inCard = false;
				RemoteVideoPlayer player = remoteVideoCell.getRemotePlayer();
				if (player != null)
				{
					player.setStreamId(videoStreamId);
					if (videoStreamId != -99)
					{
						inCard = true;
					}
				}
				else
				{
					// A cell without a player cannot carry a stream, so the id is dropped and
					// inCard stays false.
					videoStreamId = -99;
				}

				remoteVideoCell.setLayoutParams(createRemoteVideoParams());
				localVideoCell = (GestureSupportedVideoCell) layout.findViewById(R.id.local_view);
				if (avCallManager != null)
					updateAspectRatio(avCallManager.getAspectRatio());
			}
		}
		else
		{
			AppLogger.fine("VideoChatFragment.reinitializeVideo()  Video cell already exists.  Re-use it in this layout.", new Object[0]);
			// Remove the existing views and re-use the video cell.
			fullScreenMessageContainer = (FrameLayout) layout.findViewById(R.id.video_chat_full_screen_message_container);
			layout.removeAllViews();

			inCard = (videoStreamId != -99) ? true : false;

			// Get the local preview view (camera video)
			if (stavMgr != null)
				localVideoCell = (GestureSupportedVideoCell) stavMgr.getCurrentVideoCell();
			else
				// If not stav Mgr create localVideoCell here so it is not null.
				localVideoCell = (GestureSupportedVideoCell) layout.findViewById(R.id.local_view);

			// Get and re-parent the remote video cell layer.
			remoteVideoCell = videoView;
			// Detach the cells from their previous parents
			if (localVideoCell != null)
			{
				// A view that still has a parent cannot be added to another ViewGroup, so both
				// cells are detached first.
				ViewGroup group = (ViewGroup) localVideoCell.getParent();
				if (group != null)
					group.removeView(localVideoCell);
			}
			if (remoteVideoCell != null)
			{
				ViewGroup group = (ViewGroup) remoteVideoCell.getParent();
				if (group != null)
					group.removeView(remoteVideoCell);
			}

			if (avCallManager != null)
				updateAspectRatio(avCallManager.getAspectRatio());

			// Order of addition sets the stacking: remote at the bottom, then local, then the
			// message container.
			layout.addView(remoteVideoCell, createRemoteVideoParams());

			layout.addView(localVideoCell, createLocalVideoParams());

			if (fullScreenMessageContainer != null)
			{
				layout.addView(fullScreenMessageContainer);
			}

			// Resume the local and remote players.
			localVideoCell.resumePlayer();
			remoteVideoCell.resumePlayer();

		}

		if (args.containsKey("callerId"))
		{
			remoteVideoCell.setParticipantId(args.getString("callerId"));
		}

		// A missing isVideoMode key reads as false, so both cells also get the blue background
		// then.
		if (!args.getBoolean("isVideoMode"))
		{
			remoteVideoCell.setBackgroundColor(Color.BLUE);
			localVideoCell.setBackgroundColor(Color.BLUE);
		}

		bringLocalVideoToFront();
		return true;
	}

	/**
	 * If video is rendered fullscreen, then setup the textviews necessary for showing unread message count notifications.
	 * 
	 * @param layout
	 *            to contain the unread message container
	 */
	public final void setupUnreadCount(RelativeLayout layout)
	{
		fullScreenMessageContainer = (FrameLayout) layout.findViewById(R.id.video_chat_full_screen_message_container);
		if (fullScreenMessageContainer != null)
		{
			// Initialize the unreadCount textview and hook up the listener
			AppLogger.fine("onCreateView() set unreadCount!!!!", new Object[0]);

			unreadCountImage = (ImageView) layout.findViewById(R.id.video_chat_unread_count_img);
			unreadCountText = (TextView) layout.findViewById(R.id.video_chat_unread_count_text);
			unreadCountImage.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					AppLogger.fine("unreadCount onClick", new Object[0]);
					resumeCall();

					FragmentActivity activity = VideoChatFragment.this.getActivity();
					if (activity != null)
					{
						// Open the main activity with target 56
						Intent restartSvcIntent = new Intent(activity, SametimeMain.getMainClass()).putExtra("com.ibm.android.sametime.TARGET", 56);
						startActivity(restartSvcIntent);
					}
				}
			});
		}

		showUnreadCount();
	}

	/**
	 * initialize either a full screen view or a pane view
	 */
	public final void createActionBar(RelativeLayout layout)
	{
		RelativeLayout.LayoutParams layoutParams = null;
		if (isFullScreen)
		{
			layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		}
		else
		{
			layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.remote_view);
			layoutParams.addRule(RelativeLayout.ALIGN_LEFT, R.id.remote_view);
			layoutParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.remote_view);
		}

		if (actionBar != null && actionBar.getParent() != null)
		{
			((ViewGroup) actionBar.getParent()).removeView(actionBar);
		}
		actionBar = new VideoChatActionBar(layout.getContext());
		layout.addView(actionBar, layoutParams);
		if (!isTablet)
		{
			// The size toggle is hidden without isTablet. onDoubleTap and onScale check
			// the same flag before clicking it.
			actionBar.getChangeSizeButton().setVisibility(View.GONE);
		}

		STAvApi voiceMgr = getVideoManager();
		if (voiceMgr != null)
		{
			// Initialize the action items on the audio chat.
			actionBar.getMuteVideoButton().setSelected(voiceMgr.isVideoMuted());
			actionBar.getMuteAudioButton().setSelected(voiceMgr.isMicMuted());
		}
		actionBar.bringToFront();
		// The selected state mirrors the current mode so a tap on this button, or the double-tap
		// and pinch that click it, switches to the other mode.
		actionBar.getChangeSizeButton().setSelected(isFullScreen);
		actionBar.setVisibility(true, true);
	}

	/**
	 * Connect listeners to the fragment.
	 * 
	 * @param layout
	 *            containing the fragment views
	 */
	public final void attachListeners(RelativeLayout layout)
	{
		// Listen for the VideoChat events.
		remoteVideoCell.setOnClickListener(this);
		remoteVideoCell.setOnDoubleTapListener(this);
		remoteVideoCell.setOnScaleGestureListener(this);

		// Listen for the events only for local events
		localVideoCell.setOnClickListener(this);
		localVideoCell.setOnDoubleTapListener(this);
		localVideoCell.setOnScaleGestureListener(this);
		layout.setOnDragListener(this);

		// Dragging the local cell is enabled only when it is shown as a card over the remote
		// video.
		if (inCard)
		{
			localVideoCell.setOnTouchListener(this);
		}

		// Register the actions for the audio chat buttons.
		actionBar.setOnVideoChatActionListener(this);
	}

	/**
	 * Make sure that the views developed from the above calls maintain the correct position on the fragment, if the are adjusted within that view.
	 */
	public final void applyVideoLayouts()
	{
		// Allow dragging the local video when it is shown in the card.
		if (inCard)
		{
			localVideoCell.setOnTouchListener(this);
		}

		// Remote
		remoteVideoCell.setLayoutParams(createRemoteVideoParams());
		// Local
		localVideoCell.setLayoutParams(createLocalVideoParams());

		localVideoCell.bringToFront();
		actionBar.bringToFront();

		if (getView() != null)
			getView().forceLayout();
	}

	/**
	 * Bring the local video cell to the front and order the media so that it is above the remote video media.
	 */
	public final void bringLocalVideoToFront()
	{
		// Move it to the front of the view.
		localVideoCell.bringToFront();

		// Draw the local video surface over the remote video media.
		localVideoCell.getSurfaceView().setZOrderMediaOverlay(true);
	}

	/**
	 * Create the layout that will be applied to the localVideoCell.
	 * 
	 * @return the desired layout parameters for the local video cell.
	 */
	public final RelativeLayout.LayoutParams createLocalVideoParams()
	{
		RelativeLayout.LayoutParams layoutParams = null;
		Resources resources = getResources();
		int videoCardMargin = resources.getDimensionPixelSize(R.dimen.videoCard_videoMargin);
		if (isFullScreen)
		{
			if (inCard)
			{
				boolean isPortrait = false;

				FragmentActivity activity = getActivity();
				if (activity != null)
					isPortrait = AppUtils.getTargetOrientation(activity) == Configuration.ORIENTATION_PORTRAIT;

				// Define the local video cell size and add it on top of remote video in the top right corner.
				int localVideoWidth = resources.getDimensionPixelSize(R.dimen.localVideo_fullScreen_width);

				// For example, with a dimension of 200 px, landscape with ratio 1.5 gives 200x133
				// after int truncation. Portrait with ratio 0.75 gives 150x200.
				int height = isPortrait ? localVideoWidth : (int) (localVideoWidth / localVideoCell.getAspectRatio());
				int width = isPortrait ? (int) (localVideoWidth * localVideoCell.getAspectRatio()) : localVideoWidth;
				layoutParams = new RelativeLayout.LayoutParams(width, height);
				layoutParams.setMargins(videoCardMargin, videoCardMargin, videoCardMargin, videoCardMargin);

				// In full screen the card sits in the parent's top right. In the pane it aligns to
				// remote_view, which must then be a sibling in the same layout.
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			}
			else
			{
				// remote view doesn't exist, so fill the entire screen.
				layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				layoutParams.setMargins(0, 0, 0, 0);
			}
		}
		else
		{
			if (inCard)
			{

				int localVideoWidth = resources.getDimensionPixelSize(R.dimen.localVideo_inCard_width);
				int height = ViewGroup.LayoutParams.WRAP_CONTENT;
				int width = localVideoWidth;
				layoutParams = new RelativeLayout.LayoutParams(width, height);
				layoutParams.setMargins(videoCardMargin, videoCardMargin, videoCardMargin, videoCardMargin);

				layoutParams.addRule(RelativeLayout.ALIGN_TOP, R.id.remote_view);
				layoutParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.remote_view);
			}
			else
			{

				layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				layoutParams.setMargins(videoCardMargin, videoCardMargin, videoCardMargin, videoCardMargin);

				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
				layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			}
		}

		return layoutParams;
	}

	/**
	 * Create the layout that will be applied to the remoteVideoCell.
	 * 
	 * @return the desired layout parameters for the remote video cell.
	 */
	public final RelativeLayout.LayoutParams createRemoteVideoParams()
	{
		RelativeLayout.LayoutParams layoutParams = null;
		if (isFullScreen)
		{
			// Fill the entire screen with the remote video cell.
			layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			layoutParams.setMargins(0, 0, 0, 0);
		}
		else
		{
			// Fit the remote video to the width of the parent.
			layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			int videoCardMargin = getResources().getDimensionPixelSize(R.dimen.videoCard_videoMargin);
			layoutParams.setMargins(videoCardMargin, videoCardMargin, videoCardMargin, videoCardMargin);

			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		}

		return layoutParams;
	}

	/**
	 * Applies a new aspect ratio to the local video cell, inverted in portrait orientation, and re-applies its layout.
	 * 
	 * @param newAspectRatio
	 *            the most recent aspect ratio from AVE.
	 */
	public final void updateAspectRatio(float newAspectRatio)
	{
		if (localVideoCell != null)
		{
			FragmentActivity activity = getActivity();
			// Without an activity the orientation is taken as landscape, so no inversion happens.
			int orientation = Configuration.ORIENTATION_LANDSCAPE;
			if (activity != null)
				orientation = AppUtils.getTargetOrientation(activity);

			boolean isPortrait = orientation == Configuration.ORIENTATION_PORTRAIT;

			// In portrait the ratio is inverted, so 4/3 (about 1.33) becomes 0.75. A ratio of 0
			// gives float infinity here, not an exception.
			newAspectRatio = isPortrait ? 1 / newAspectRatio : newAspectRatio;
			localVideoCell.setAspectRatio(newAspectRatio);
			localVideoCell.setLayoutParams(createLocalVideoParams());
		}
	}

	public void showActionBar()
	{
		if (actionBar != null)
		{
			actionBar.setVisibility(true, false);
			actionBar.scheduleAutoHide();
		}
	}

	@Override
	public void onTextReceived(ChatContentWrapper chat, String topicId, String sender, String contents, long time)
	{
		AppLogger.fine("chatReceived()", new Object[] {});
		if (isFullScreen)
		{
			showIncomingMessage(sender, contents);
		}
	}

	@Override
	public void onUpgradedToConf(ChatContentWrapper chat, String topicId, String sender, String contents)
	{
		// Do nothing
	}

	@Override
	public void onConfTextReceived(ChatContentWrapper chat, String topicId, String sender, String contents, long time)
	{
		AppLogger.fine("confTextReceived()", new Object[] {});
		if (isFullScreen)
		{
			showIncomingMessage(sender, contents);
		}
	}

	@Override
	public void onUserEntered(ChatContentWrapper chat, String topicId, String sender, String originalSender)
	{
		// Do nothing
	}

	@Override
	public void onTypingChanged(ChatContentWrapper chat, String topicId, boolean isSecure)
	{
		// Do nothing
	}

	@Override
	public void onUserLeft(ChatContentWrapper chat, String topicId, String newName)
	{
		// Do nothing
	}

	@Override
	public void onUserDeclined(ChatContentWrapper chat, String topicId)
	{
		// Do nothing
	}

	@Override
	public void onMessageAdded(ChatContentWrapper chat, String topicId)
	{
		// Do nothing
	}

	@Override
	public void onTranscriptSaved(ChatContentWrapper chat, String topicId)
	{
		// Do nothing
	}

	@Override
	public void onHistoryPrevented(ChatContentWrapper chat, boolean isSelected)
	{
		// Do nothing
	}

	@Override
	public void onParticipantClosed(ChatContentWrapper chat)
	{
		// Do nothing
	}

	@Override
	public boolean handleMessage(Message msg)
	{
		boolean result = true;

		switch (msg.what)
		{
		case 17:
		{
			// Update the badge count
			showUnreadCount();
			break;
		}
		case 21:
		{
			// Show the incoming message
			Bundle uiData = msg.getData();
			String sender = uiData.getString("SENDER_NAME");
			String message = uiData.getString("MESSAGE_CONTENT");
			displayIncomingMessage(sender, message);
			break;
		}
		case 22:
		{
			// Check to see if the appliction has rotated.
			AvCallManager chatSvc = getAvCallManager();
			if (chatSvc != null)
			{
				updateAspectRatio(chatSvc.getAspectRatio());
			}
			break;
		}
		default:
		{
			// Unhandled codes return false so the caller can treat the message as not consumed.
			result = false;
			break;
		}
		}
		return result;
	}

	/**
	 * Displays the specified message in an onscreen toast.
	 * 
	 * @param sender
	 *            the originator of the message
	 * @param message
	 *            the message to display
	 */
	public final void showIncomingMessage(String sender, String message)
	{
		// Update the unanswered count.
		sendMessage(17);

		Bundle uiData = new Bundle();
		uiData.putString("SENDER_NAME", sender);
		uiData.putString("MESSAGE_CONTENT", message);
		dispatchEvent(21, uiData);
	}

	@Override
	public void onSwitchCamera(VideoChatActionBar bar)
	{
		switchCamera();
	}

	/**
	 * Close the fragment/activity and perform the terminate chat
	 */
	@Override
	public void onEndChat(VideoChatActionBar bar)
	{
		terminateChat();
	}

	/**
	 * Marks the video as handed off so that it is not paused when this fragment pauses.
	 */
	public void setVideoHandedOff()
	{
		this.videoHandedOff = true;
	}

	/**
	 * Mute the video in the call and update the local toggle.
	 */
	@Override
	public void onMuteVideo(VideoChatActionBar bar, boolean muted)
	{
		pauseVideo(muted);
	}

	/**
	 * Put the local user on mute in the call.
	 */
	@Override
	public void onMuteAudio(VideoChatActionBar bar, boolean muted)
	{
		muteAudio(muted);
	}

	/**
	 * Remove the action bar and then either open the full screen video or leave it.
	 */
	@Override
	public void onChangeSize(VideoChatActionBar bar, boolean isFullScreen)
	{
		// The bar is removed first because the next setup creates a new action bar and adds it to
		// the layout.
		final ViewGroup actionBarParent = (ViewGroup) actionBar.getParent();
		if (actionBarParent != null)
		{
			actionBarParent.removeView(actionBar);
		}

		if (isFullScreen)
		{
			openFullScreen();
		}
		else
		{
			// Leave the full screen activity.
			if (getActivity() != null)
				getActivity().onBackPressed();
		}
	}

	/**
	 * Change the phone orientation of the video based on the orientation sensors.
	 * 
	 */
	public class OrientationListener extends OrientationEventListener
	{

		public final Context context;

		public OrientationListener(Context context)
		{

			super(context);
			this.context = context;
		}

		@Override
		public void onOrientationChanged(int orientation)
		{
			// Unknown orientation, reported when the device is flat, is ignored.
			if (orientation != ORIENTATION_UNKNOWN)
			{
				// Respects whether the automatic rotation is on or is locked.
				if (1 == Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0))
				{
					// The device does have auto-rotate enabled.
					updateVideoRotation();
				}
			}
		}
	}

	/**
	 * Mute or unmute the audio in the call
	 * 
	 * @param muted
	 *            <code>true</code> if audio should be muted, <code>false</code> if audio should be unmuted
	 */
	public final void muteAudio(boolean muted)
	{
		AvCallManager avSvc = getAvCallManager();
		if (avSvc == null)
			return;

		avSvc.setMuted(muted);
		// The icon's visibility comes from the microphone's state, not from the muted argument.
		boolean result = avSvc.getVoiceClient().isMicMuted();
		// Turn the local audio mute icon on or off
		setMuteAudioVisible(result);
		AppLogger.fine("muteAudio: %b result: %b", muted, result);

	}

	public void pauseVideo(boolean muted)
	{
		AvCallManager avSvc = getAvCallManager();
		if (avSvc == null)
			return;
		avSvc.setLocalMuted(muted);
		setMuteVideoVisible(muted);
		AppLogger.fine("%s.pauseVideo(%b)", this, muted);

	}

	/**
	 * Enable or disable the mute local video SVG.
	 * 
	 * @param muted
	 *            <code>true</code> if local muted is on
	 */
	public final void setMuteVideoVisible(boolean muted)
	{
		// GONE rather than INVISIBLE, so hidden overlays take no space in the layout.
		final int visibility = (muted) ? View.VISIBLE : View.GONE;
		muteVideoBackground.setVisibility(visibility);
		muteVideoIcon.setVisibility(visibility);

	}

	/**
	 * Enables or disables the mute local audio SVG
	 * 
	 * @param mute
	 *            <code>true</code> if local audio is muted, <code>false</code> if local audio is on
	 */
	public final void setMuteAudioVisible(boolean mute)
	{
		final int visibility = (mute) ? View.VISIBLE : View.GONE;
		muteAudioIcon.setVisibility(visibility);
		muteAudioIcon.bringToFront();
	}

	/**
	 * Finish the call by stopping running the call in the java layer, ending video and the service objects.
	 */
	public void terminateChat()
	{
		AppLogger.fine("terminateChat", new Object[0]);
		AvCallManager avSvc = getAvCallManager();
		if (avSvc != null)
			avSvc.endCall();
		// The id is reset and chatTerminated set so a following onPause does not pause or store
		// video state.
		videoStreamId = -99;
		VideoChatContainer activity = (VideoChatContainer) getActivity();
		if (activity != null)
			activity.finishCall();
		chatTerminated = true;
		setCallActive(false);
	}

	public void resumeCall()
	{
		AvCallManager avSvc = getAvCallManager();
		if (avSvc == null)
			return;
		// The call is left locally muted and all three flags that control pausing in onPause are
		// cleared.
		avSvc.setLocalMuted(true);
		fullScreenRequested = false;
		videoHandedOff = false;
		chatTerminated = false;
	}

	@Override
	public void onHoldCall(VideoChatActionBar bar, boolean isHold)
	{
		holdChat(isHold);
	}

	/**
	 * Hold the current chat.
	 * 
	 * @param hold
	 */
	public final void holdChat(boolean hold)
	{

		STAvApi voiceMgr = getVideoManager();
		if (voiceMgr != null)
		{
			voiceMgr.holdCall(hold);
		}
		AppLogger.fine("holdChat", new Object[0]);
	}

	/**
	 * Set the status of the active call.
	 * 
	 * @param isActive
	 */
	public final void setCallActive(boolean isActive)
	{
		AvCallManager avCallManager = getAvCallManager();
		if (avCallManager != null)
		{
			avCallManager.setAudioRouted(isActive);
		}
	}

	/**
	 * Kick off the process of opening the full-screen version of the remote video cell.
	 */
	public final void openFullScreen()
	{
		AppLogger.fine("fullScreen", new Object[0]);

		// This is set before the full-screen activity starts so the onPause that follows does not
		// pause the video.
		fullScreenRequested = true;

		final Bundle bundle = getArguments();
		if (bundle != null)
		{
			// The current id goes into the arguments, which are then passed on to start the
			// full-screen view, so it can find the same video cell.
			bundle.putInt("com.ibm.android.sametime.arg.videoStreamId", videoStreamId);
		}
		AvCallUtils.startFullScreenVideo(getActivity(), bundle);

		// Flash up the action bar, even if the user hid it.
		actionBar.setVisibility(true, true);

	}

	public final void switchCamera()
	{
		AppLogger.fine("switchCamera", new Object[0]);

		STAvApi voiceMgr = getVideoManager();
		if (voiceMgr != null)
		{
			voiceMgr.switchCamera();
		}

	}

	@Override
	public void onAvStateChanged()
	{

	}

	@Override
	public void onSutStatusReady()
	{

	}

	@Override
	public void onParticipantConnected(Bundle bundle)
	{

	}

	@Override
	public void onSipCallIncoming(Bundle bundle)
	{

	}

	@Override
	public void onCallEnded(Bundle bundle)
	{
		// terminateChat also calls setCallActive(false), so the audio route is cleared twice.
		setCallActive(false);
		terminateChat();
	}

	@Override
	public void onRefresh()
	{

	}

	@Override
	public void onLocalAspectRatioChanged(float volumeChange)
	{
		updateAspectRatio(volumeChange);
	}

	@Override
	public void onRemoteAspectRatioChanged(float positionChange)
	{
		// Update the aspectRatio at the remoteVideoCell.
		if (remoteVideoCell != null)
		{
			// The value is applied as the remote cell's aspect ratio, and the action bar is shown
			// again.
			remoteVideoCell.setAspectRatio(positionChange);
			showActionBar();
		}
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
	public void onClickToCallComplete(Bundle bundle)
	{

	}

	@Override
	public void onIncomingCallReceived(Bundle bundle)
	{

	}

	@Override
	public void onMuteChanged(boolean muted, boolean isVideo)
	{

	}

	/**
	 * This is used to determine the position that the local video should end up inside of the big picture of the remote video. This is relative to the beginning of the view's x and y.
	 * 
	 * @param x
	 *            from center point of the local video
	 * @param y
	 *            from center point of the local video
	 * @param w
	 *            of the video card
	 * @param h
	 *            of the video card
	 * @return the corner of the video card in which the side-panel local video is present.
	 */
	public int getScreenCorner(float x, float y, float w, float h)
	{
		float cardCenterH = h / 2;
		float cardCenterW = w / 2;
		y -= cardCenterH;
		x -= cardCenterW;
		if (x < 0 && y < 0)
		{
			// upper left
			return 1;
		}
		else if (x < 0 && y > 0)
		{
			// lower left
			return 3;
		}
		else if (x > 0 && y < 0)
		{
			// upper right
			return 2;
		}
		else if (x > 0 && y > 0)
		{
			// lower right
			return 4;
		}
		else
		{
			return 0;
		}
	}

	public void animateLocalVideoToCorner(float x, float y)
	{
		if (remoteVideoCell == null || localVideoCell == null)
		{
			return;
		}

		// View may be removed.
		View view = getView();
		// When the fragment view is gone, the remote cell's width stands in for it. Otherwise full
		// screen measures against the remote cell and the pane measures against the whole fragment
		// view.
		float viewW = view == null ? 0 : remoteVideoCell.getWidth();
		if (view != null)
		{
			viewW = isFullScreen ? remoteVideoCell.getWidth() : view.getWidth();
		}

		float remoteVideoX = remoteVideoCell.getX();
		float remoteVideoY = remoteVideoCell.getY();
		float remoteVideoH = remoteVideoCell.getHeight();
		float remoteVideoW = remoteVideoCell.getWidth();
		float localVideoW = localVideoCell.getWidth();
		float localVideoH = localVideoCell.getHeight();
		// Views report a size of 0 until their first layout pass, so no animation starts before
		// every measured size is known. This also keeps getScreenCorner from dividing a zero-sized
		// card.
		if (viewW != 0 && remoteVideoH != 0 && remoteVideoW != 0 && localVideoW != 0 && localVideoH != 0)
		{

			ViewGroup.LayoutParams layoutParams = localVideoCell.getLayoutParams();
			createRemoteVideoParams().setMargins(0, 0, 0, 0);
			localVideoCell.setLayoutParams(layoutParams);
			// For example, with viewW=800 and remoteVideoH=600, a drop at (100,100) becomes
			// (-300,-200) relative to the centre, which gives corner 1. The (0,0) passed from
			// onResume and the layout listener always gives corner 1 once the sizes are nonzero.
			int p = getScreenCorner(x, y, viewW, remoteVideoH);
			final ViewPropertyAnimator animation = localVideoCell.animate();
			switch (p)
			{
			case 1:
				// top left
				animation.x(remoteVideoX + 40).y(remoteVideoY + 40);
				break;
			case 2:
				// top right
				animation.x(remoteVideoX + remoteVideoW - localVideoW - 40).y(remoteVideoY + 40);
				break;
			case 3:
				// bottom left
				animation.x(remoteVideoX + 40).y(remoteVideoY + remoteVideoH - localVideoH - 40);
				break;
			case 4:
				// bottom right
				animation.x(remoteVideoX + remoteVideoW - localVideoW - 40).y(remoteVideoY + remoteVideoH - localVideoH - 40);
				break;
			default:
				// error
				AppLogger.warning("unknown position");
				// A drop exactly on a centre line gives corner 0. No animation starts and no view
				// refresh is scheduled.
				return;
			}
			// The refresh is scheduled from the animator's duration before start(), so the ticks
			// cover the whole move.
			scheduleViewRefresh(animation.getDuration());
			// This fragment is the listener, so a cancelled move is retried from the last drop and
			// a finished one resets animationCancelCount.
			animation.setListener(this);
			animation.start();
		}
	}

	/**
	 * While a mute icon is shown, refreshes the local video layout every 15ms for the duration of its animation.
	 * 
	 * @param duration
	 *            of the local video animation to the side.
	 */
	public final void scheduleViewRefresh(long duration)
	{
		// The refresh only matters while a mute overlay is shown, so no timer is created
		// otherwise.
		if (!isMuteVideoVisible() && !isMuteAudioVisible())
			return;

		// For example, with a 300 ms duration the timer runs 315 ms and ticks about every 15 ms,
		// then onFinish refreshes once more after the move ends.
		new CountDownTimer(duration + 15, 15)
		{
			@Override
			public void onTick(long l)
			{
				refreshLayout();
			}

			@Override
			public void onFinish()
			{
				refreshLayout();
			}
		}.start();
	}
}
