package com.pelrara.android.common.launch;

import com.pelrara.android.common.Condition;

/**
 * A {@link Condition} checked by a {@link CheckedActivity}. When the check fails, the activity
 * returned by {@link #getErrorActivity()} is started so the user can resolve the problem.
 * By default, "back" from that activity goes to the Home screen.
 */
public interface ActivityCheck extends Condition
{

	/**
     * Return the Class of the Activity that should be used to walk the user through the error
     * condition causing this check to fail, or null if there is none. The Activity must be
     * declared in the Application's manifest file.
     */
    public Class getErrorActivity();

}
