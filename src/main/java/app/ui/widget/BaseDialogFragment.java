package app.ui.widget;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pelrara.android.common.launch.ActivityCheck;

import java.util.ArrayList;
import java.util.List;

import app.log.AppLogger;

/**
 * Base for Dialog fragments. Provides support functions to streamline the logic in handling dialog fragments.
 */
public abstract class BaseDialogFragment extends DialogFragment
{
    /** Flag representing if dialog is pending for displayed. **/
    public boolean pendingShow;

    /** Flag representing that if activity checks has passed on. **/
    public boolean checksPassed;

    /**
     * There is no setter here, so this stays false unless a subclass assigns it; when true, dismiss()
     * runs on start and on every configuration change.
     */
    public boolean repositionOnRotate;

    public DialogInterface.OnDismissListener dismissListener;

    /** Have we saved a listener. */
    public boolean dismissListenerSaved;

    /**
     * @return the repositionOnRotate
     */
    public boolean isRepositionOnRotate()
    {
        return this.repositionOnRotate;
    }

    /*
     * (non-Javadoc)
     * 
     * @see androidx.fragment.app.DialogFragment#show(androidx.fragment.app.FragmentManager, java.lang.String)
     */
    @Override
    public void show(final FragmentManager fm, final String tag)
    {
        this.showDialog(fm, tag);
    }

    /**
     * Helper function. Add this dialog to the fragment manager
     * 
     * @param fm
     *            FragmentManager
     * @param tag
     *            tag
     */
    public void showDialog(final FragmentManager fm, final String tag)
    {
        // A null manager is ignored without error.
        if (fm != null)
        {
            final FragmentTransaction ft = fm.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see androidx.fragment.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setRetainInstance(true);
        // checksPassed decides whether onInitialize, onViewReady and the pause, start, stop and
        // destroy hooks run.
        this.checksPassed = this.checkActivities(true);
        if (checksPassed)
        {
            // pendingShow is set only when checks pass, so onPendingShow never runs for a fragment
            // whose checks failed.
            this.pendingShow = true;
            this.onInitialize(savedInstanceState);
        }
    }

    /**
     * Called from onCreate when activity checks pass.
     * 
     * @param savedInstanceState
     *            Bundle
     */
    public void onInitialize(final Bundle savedInstanceState)
    {

    }

    /*
     * (non-Javadoc)
     * 
     * @see androidx.fragment.app.Fragment#onResume()
     */
    @Override
    public void onResume()
    {
        super.onResume();
        if (this.pendingShow)
        {
            this.onPendingShow();
        }
        // pendingShow is reset after each resume, so onPendingShow runs at most once per creation.
        this.pendingShow = false;
    }
    
    public void onPendingShow()
    {

    }

    /*
     * (non-Javadoc)
     * 
     * @see androidx.fragment.app.Fragment#onPause()
     */
    @Override
    public void onPause()
    {
        if (this.getDialog() != null)
        {
            if (this.getRetainInstance())
            {
                // Detach the dialog's dismiss listener while the fragment is retained
                this.getDialog().setOnDismissListener(null);
            }
        }

        // Records whether a dismiss listener was set at pause time; onDismiss clears the listener
        // after calling it only in that case.
        this.dismissListenerSaved = this.dismissListener != null;

        super.onPause();

        if (this.checksPassed)
        {
            this.onPauseHook();
        }
    }

    /**
     * Sub-class to hook child OnPause().
     */
    public void onPauseHook()
    {

    }

    /**
     * Sub-class to hook child OnStart().
     */
    public void onStartHook()
    {

    }

    /**
     * Sub-class to hook child OnStop().
     */
    public void onStopHook()
    {

    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        if (this.checksPassed)
        {
            this.onViewReady(savedInstanceState);
        }
    }

    /**
     * Called from {@code onActivityCreated(Bundle)} of the super class when activity checks pass.
     * 
     * @param savedInstanceState
     *            savedInstanceState
     */
    public void onViewReady(final Bundle savedInstanceState)
    {

    }

    /*
     * (non-Javadoc)
     * 
     * @see androidx.fragment.app.Fragment#onStart()
     */
    @Override
    public void onStart()
    {
        super.onStart();
        if (this.checksPassed)
        {
            this.onStartHook();
        }
        
        if (this.isRepositionOnRotate())
        {
            this.dismiss();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see androidx.fragment.app.Fragment#onStop()
     */
    @Override
    public void onStop()
    {
        super.onStop();
        if (this.checksPassed)
        {
            this.onStopHook();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see androidx.fragment.app.Fragment#onDestroyView()
     */
    @Override
    public void onDestroyView()
    {
        // A BadTokenException from the super call is logged at finer level and ends the method, so
        // onDestroyViewHook is skipped.
        try {
            super.onDestroyView();
        }
        catch (WindowManager.BadTokenException e) {
            AppLogger.finer(e);
            return;
        }
        
        if (this.checksPassed)
        {
            this.onDestroyViewHook();
        }
    }

    /**
     * Sub-class to hook child OnDestroyView().
     */
    public void onDestroyViewHook()
    {

    }

    /*
     * (non-Javadoc)
     * 
     * @see androidx.fragment.app.Fragment#onDestroy()
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (this.checksPassed)
        {
            this.onDestroyHook();
        }
    }

    /**
     * Sub-class to hook child OnDestroy().
     */
    public void onDestroyHook()
    {
    }

    /**
     * Runs the activity checks against the fragment's activity.
     * 
     * @param sync
     *            not used
     * @return true if there is no activity or all checks pass.
     */
    public final boolean checkActivities(final boolean sync)
    {
        // When getActivity() returns null no check runs and the result is true.
        if (this.getActivity() != null)
        {
            final List<ActivityCheck> checks = this.getActivityChecks();
            for (final ActivityCheck check : checks)
            {
                // Stops at the first failing check; later checks are not consulted.
                if (!check.isSatisfied(this.getActivity()))
                {
                    return false;
                }
            }
        }
        return true;
    }
    
    @Override
    public void onConfigurationChanged(final Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        if (this.isRepositionOnRotate())
        {
            this.dismiss();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.content.DialogInterface.OnDismissListener#onDismiss(android.content.DialogInterface)
     */
    @Override
    public void onDismiss(final DialogInterface di)
    {
        super.onDismiss(di);
        // Super runs first, then the extra listener receives the same DialogInterface.
        if (this.dismissListener != null)
        {
            this.dismissListener.onDismiss(di);
        }
        // A listener set after the last pause is kept for further dismissals; one already set at
        // pause is cleared after one call.
        if (this.dismissListenerSaved)
        {
            this.dismissListener = null;
        }
    }

    /**
     * Subclass can override to alter behavior of activity checks. See {@code checkActivities()}.
     * 
     * @return List<ActivityCheck> defaults to an empty list.
     */
    public List<ActivityCheck> getActivityChecks()
    {
        // A new list on each call, so a subclass may return its own mutable list.
        return new ArrayList<ActivityCheck>();
    }

    /**
     * Sets the listener notified when the dialog is dismissed.
     * 
     * @param listener the dismiss listener
     * @return this fragment
     */
    public BaseDialogFragment setOnDismissListener(final DialogInterface.OnDismissListener listener)
    {
        // Passing null removes the listener; returning this allows chained calls.
        this.dismissListener = listener;
        return this;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
    }
}
