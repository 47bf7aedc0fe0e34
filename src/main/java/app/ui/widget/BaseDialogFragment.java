package app.ui.widget;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.WindowManager;

import c.j.a.f_2;
import c.j.a.j;

import com.pelrara.android.common.launch.ActivityCheck;

import java.util.ArrayList;
import java.util.List;

import app.log.AppLogger;

/**
 * Base for Dialog fragments. Provides support functions to streamline the logic in handling dialog fragments.
 */
public abstract class BaseDialogFragment extends c.j.a.b_2
{
    /** Flag representing if dialog is pending for displayed. **/
    public boolean pendingShow;

    /** Flag representing that if activity checks has passed on. **/
    public boolean checksPassed;

    /**
     * There is no setter here, so this stays false unless a subclass assigns it; when true, w0()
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
     * @see android.support.v4.app.DialogFragment#show(android.support.v4.app.FragmentManager, java.lang.String)
     */
    @Override
    public void a(final f_2 fm, final String tag)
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
    public void showDialog(final f_2 fm, final String tag)
    {
        // A null manager is ignored without error.
        if (fm != null)
        {
            final j ft = fm.a();
            ft.a(this, tag);
            ft.b();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void i(final Bundle savedInstanceState)
    {
        super.i(savedInstanceState);
        this.j(true);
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
     * @see android.support.v4.app.Fragment#onResume()
     */
    @Override
    public void d0()
    {
        super.d0();
        if (this.pendingShow)
        {
            this.onPendingShow();
        }
        // Both flags are reset after each resume, so onPendingShow runs at most once per creation.
        this.checksPassed = false;
        this.pendingShow = false;
    }
    
    public void onPendingShow()
    {

    }

    /*
     * (non-Javadoc)
     * 
     * @see android.support.v4.app.Fragment#onPause()
     */
    @Override
    public void f0()
    {
        if (this.x0() != null)
        {
            if (this.I())
            {
                // Detach the dialog's dismiss listener while the fragment is added
                this.x0().setOnDismissListener(null);
            }
        }

        // Records whether a dismiss listener was set at pause time; onDismiss clears the listener
        // after calling it only in that case.
        this.dismissListenerSaved = this.dismissListener != null;

        super.f0();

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
    public void h(final Bundle savedInstanceState)
    {
        super.h(savedInstanceState);
        if (this.checksPassed)
        {
            this.onViewReady(savedInstanceState);
        }
    }

    /**
     * Called from {@code h(Bundle)} of the super class when activity checks pass.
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
     * @see android.support.v4.app.Fragment#onStart()
     */
    @Override
    public void h0()
    {
        super.h0();
        if (this.checksPassed)
        {
            this.onStartHook();
        }
        
        if (this.isRepositionOnRotate())
        {
            this.w0();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.support.v4.app.Fragment#onStop()
     */
    @Override
    public void i0()
    {
        super.i0();
        if (this.checksPassed)
        {
            this.onStopHook();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.support.v4.app.Fragment#onDestroyView()
     */
    @Override
    public void j0()
    {
        // A BadTokenException from the super call is logged at finer level and ends the method, so
        // onDestroyViewHook is skipped.
        try {
            super.j0();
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
     * @see android.support.v4.app.Fragment#onDestroy()
     */
    @Override
    public void k0()
    {
        super.k0();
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
        // When o() returns null no check runs and the result is true.
        if (this.o() != null)
        {
            final List<ActivityCheck> checks = this.getActivityChecks();
            for (final ActivityCheck check : checks)
            {
                // Stops at the first failing check; later checks are not consulted.
                if (!check.passes(this.o()))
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
            this.w0();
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
    public void b(Menu menu)
    {
        super.b(menu);
    }
}
