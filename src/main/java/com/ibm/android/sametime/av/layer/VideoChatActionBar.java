package com.ibm.android.sametime.av.layer;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.ibm.android.sametime.av.R;

/**
 * Overlay of image buttons that sends clicks to one listener and shows or hides itself, with or
 * without a fade. initView inflates the layout and registers this bar as click listener on each
 * direct child of videoAction_layout that is an ImageButton. A click on a handled button tells the
 * listener the button's new selected state, toggles it (except end chat), restarts the auto-hide
 * timer and recolors the buttons. setVisibility(boolean, boolean) runs a 250 ms alpha fade, and
 * animationState stops repeated calls from restarting one already in progress. Whenever the bar is
 * shown it schedules its own hide after autoHideDelay, or 3000 ms if that was never set.
 */
public class VideoChatActionBar extends FrameLayout
        implements View.OnClickListener, Animation.AnimationListener {
    public enum AnimationState {
        NotAnimating,
        AnimatingIn,
        AnimatingOut;
    }

    public interface OnVideoChatActionListener {
        void onChangeSize(VideoChatActionBar sender, boolean isActive);

        void onEndChat(VideoChatActionBar sender);

        void onHoldCall(VideoChatActionBar sender, boolean isActive);

        void onMuteAudio(VideoChatActionBar sender, boolean isActive);

        void onMuteVideo(VideoChatActionBar sender, boolean isActive);

        void onSwitchCamera(VideoChatActionBar sender);
    }

    /**
     * Set to AnimatingIn or AnimatingOut when a fade starts and reset in onAnimationEnd; it stays
     * NotAnimating when visibility changes without animation.
     */
    public AnimationState animationState;

    /**
     * Null means the 3000 ms default used by scheduleAutoHide.
     */
    public Integer autoHideDelay;

    /**
     * Hides the bar with a fade once the delay scheduled in scheduleAutoHide has passed.
     */
    public Runnable autoHideRunnable = new Runnable() {
        @Override
        public void run() {
            VideoChatActionBar.this.setVisibility(false, true);
        }
    };

    /**
     * Created in initView; Handler() binds to the Looper of the thread running the constructor,
     * and the auto-hide runnable runs on that thread.
     */
    public Handler handler;

    public OnVideoChatActionListener actionListener;

    public VideoChatActionBar(Context context) {
        super(context);
        initView(context);
    }

    public VideoChatActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public VideoChatActionBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    public void cancelAutoHide() {
        handler.removeCallbacks(autoHideRunnable);
    }

    public ImageButton getChangeSizeButton() {
        return (ImageButton) findViewById(R.id.videoAction_changeSize);
    }

    public ImageButton getHoldCallButton() {
        return (ImageButton) findViewById(R.id.videoAction_holdCall);
    }

    public ImageButton getMuteAudioButton() {
        return (ImageButton) findViewById(R.id.videoAction_muteAudio);
    }

    public ImageButton getMuteVideoButton() {
        return (ImageButton) findViewById(R.id.videoAction_muteVideo);
    }

    public ImageButton getSwitchCameraButton() {
        return (ImageButton) findViewById(R.id.videoAction_switchCamera);
    }

    public void onAnimationEnd(Animation animation) {
        // The final VISIBLE or GONE is applied only here, so a fading-out bar stays visible and
        // clickable until its fade ends.
        this.setVisibility(AnimationState.AnimatingIn == animationState ? View.VISIBLE
                : View.GONE);
        animationState = AnimationState.NotAnimating;
    }

    public void onAnimationRepeat(Animation animation) {
    }

    public void onAnimationStart(Animation animation) {
    }

    public void onClick(View v) {
        // With no listener, clicks are ignored entirely, and the auto-hide timer is not restarted
        // either.
        if (actionListener == null)
            return;

        int id = v.getId();
        if (id == R.id.videoAction_endChat) {
            actionListener.onEndChat(this);
        } else if (id == R.id.videoAction_muteVideo) {
            // The listener receives the state the button is about to take, which is the inverse of
            // its current selection; the flip follows the call.
            actionListener.onMuteVideo(this, !v.isSelected());
            v.setSelected(!v.isSelected());
        } else if (id == R.id.videoAction_muteAudio) {
            actionListener.onMuteAudio(this, !v.isSelected());
            v.setSelected(!v.isSelected());
        } else if (id == R.id.videoAction_holdCall) {
            actionListener.onHoldCall(this, !v.isSelected());
            v.setSelected(!v.isSelected());
        } else if (id == R.id.videoAction_switchCamera) {
            // The listener gets no flag here, but the button is still toggled, so
            // updateButtonStates colors it by alternate clicks.
            actionListener.onSwitchCamera(this);
            v.setSelected(!v.isSelected());
        } else if (id == R.id.videoAction_changeSize) {
            actionListener.onChangeSize(this, !v.isSelected());
            v.setSelected(!v.isSelected());
        } else {
            // Clicks from unknown ids neither restart the auto-hide timer nor refresh the buttons.
            return;
        }
        // Any handled click keeps the bar on screen for a full delay again.
        scheduleAutoHide();
        updateButtonStates();
    }

    public void setAutoHideDelay(int milliseconds) {
        this.autoHideDelay = milliseconds;
    }

    public void scheduleAutoHide() {
        // Cancelling first means at most one hide is pending, and each call restarts the
        // countdown.
        cancelAutoHide();
        handler.postDelayed(autoHideRunnable,
                autoHideDelay == null ? 3000 : autoHideDelay.intValue());
    }

    public void setOnVideoChatActionListener(OnVideoChatActionListener listener) {
        actionListener = listener;
    }

    public void setVisibility(boolean visible, boolean animate) {
        // Without animation the change is immediate, and animationState is left as it was.
        if (!animate) {
            setVisibility(visible ? View.VISIBLE : View.GONE);
            if (visible)
                scheduleAutoHide();
            else
                cancelAutoHide();
            return;
        }

        // @AnimatingIn: do not restart animation if becoming visible
        // @AnimatingOut: do not restart animation if becoming invisible
        float startAlpha;
        switch (animationState) {
            case AnimatingIn:
                // A fade in is already heading to visible, so a second show changes nothing; a
                // hide reverses the fade, starting from getAlpha().
                if (visible)
                    return;
                else
                    startAlpha = getAlpha();
                break;
            case AnimatingOut:
                if (!visible)
                    return;
                else
                    startAlpha = getAlpha();
                break;
            default:
                // When not animating, a show fades from 0 to 1 and a hide fades from 1 to 0.
                startAlpha = visible ? 0 : 1;
                break;
        }
        if (visible)
            setVisibility(View.VISIBLE);
        Animation animation = new AlphaAnimation(startAlpha, visible ? 1 : 0);
        animation.setDuration(250);
        animation.setAnimationListener(this);
        startAnimation(animation);
        animationState = visible ? AnimationState.AnimatingIn
                : AnimationState.AnimatingOut;
        if (visible)
            scheduleAutoHide();
        else
            cancelAutoHide();
    }

    public void updateButtonStates() {
        // A selected button gets red_rounded_rectangle and an unselected one gets
        // pressed_selector; the end-chat button is not recolored.
        if (!getMuteVideoButton().isSelected()) {
            getMuteVideoButton().setBackgroundResource(R.drawable.pressed_selector);
        } else {
            getMuteVideoButton().setBackgroundResource(R.drawable.red_rounded_rectangle);
        }

        if (!getMuteAudioButton().isSelected()) {
            getMuteAudioButton().setBackgroundResource(R.drawable.pressed_selector);
        } else {
            getMuteAudioButton().setBackgroundResource(R.drawable.red_rounded_rectangle);
        }

        if (!getHoldCallButton().isSelected()) {
            getHoldCallButton().setBackgroundResource(R.drawable.pressed_selector);
        } else {
            getHoldCallButton().setBackgroundResource(R.drawable.red_rounded_rectangle);
        }

        if (!getSwitchCameraButton().isSelected()) {
            getSwitchCameraButton().setBackgroundResource(R.drawable.pressed_selector);
        } else {
            getSwitchCameraButton().setBackgroundResource(R.drawable.red_rounded_rectangle);
        }

        if (!getChangeSizeButton().isSelected()) {
            getChangeSizeButton().setBackgroundResource(R.drawable.pressed_selector);
        } else {
            getChangeSizeButton().setBackgroundResource(R.drawable.red_rounded_rectangle);
        }
    }

    public void initView(Context context) {
        handler = new Handler();
        animationState = AnimationState.NotAnimating;
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with attachToRoot false so that the root can be added explicitly with addView
        // below.
        ViewGroup parent = (ViewGroup) inflater.inflate(R.layout.video_chat_default_actions, this, false);
        LinearLayout layout = (LinearLayout) parent.findViewById(R.id.videoAction_layout);
        addView(parent);

        for (int i = 0; i < layout.getChildCount(); ++i) {
            View next = layout.getChildAt(i);
            // Subclasses of ImageButton also match, but views nested deeper than the direct
            // children get no listener.
            if (ImageButton.class.isAssignableFrom(next.getClass())) {
                next.setOnClickListener(this);
            }
        }
    }
}
