/*
 * Starts the force-upgrade activity twice through Robolectric, once as a hard block and once as a
 * soft one. The hard block hides the postpone spinner and ignores Back. Picking a spinner entry in
 * the soft block stores the next prompt interval in shared preferences, finishes the screen and
 * broadcasts the cancel action.
 */
package com.zalrenex.maas360.android.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The force-upgrade screen; a hard block can't be dismissed, a soft one can be postponed. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ForceUpgradeActivityTest {

  /**
   * Both ALLOW_CANCEL and PURE_SOFT_BLOCK_MODE take the same flag, so the helper gives either a
   * full hard block or a full soft block; setup() drives the activity through create, start and
   * resume before it is returned.
   */
  static ForceUpgradeActivity start(boolean allowCancel) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), ForceUpgradeActivity.class)
        .putExtra(ForceUpgradeActivity.ALLOW_CANCEL, allowCancel)
        .putExtra(ForceUpgradeActivity.PURE_SOFT_BLOCK_MODE, allowCancel);
    return Robolectric.buildActivity(ForceUpgradeActivity.class, intent).setup().get();
  }

  @Test
  public void hardBlockStaysAndSoftBlockPostpones() {
    ForceUpgradeActivity hard = start(false);
    assertEquals(View.GONE, hard.promptAfterDaysSpinner.getVisibility());
    hard.onBackPressed();
    assertFalse(hard.isFinishing());

    ForceUpgradeActivity soft = start(true);
    assertEquals(View.VISIBLE, soft.promptAfterDaysSpinner.getVisibility());
    // Calling the listener directly stands in for a user's pick; position 2 is the third entry,
    // and the stored interval must be 3 × 86,400,000 = 259,200,000 ms.
    soft.promptAfterDaysSpinner.getOnItemSelectedListener()
        .onItemSelected(soft.promptAfterDaysSpinner, null, 2, 2); // "In 3 days"
    long next = soft.getSharedPreferences(ForceUpgradeActivity.FORCE_UPGRADE_SHARED_PREF, Context.MODE_PRIVATE)
        .getLong(ForceUpgradeActivity.NEXT_PROMPT_INTERVAL, 0);
    assertEquals(3 * DateUtils.DAY_IN_MILLIS, next);
    assertTrue(soft.isFinishing());
    // The cancel action has to be the first broadcast the application recorded during this test.
    assertEquals(ForceUpgradeActivity.FORCE_UPGRADE_DIALOG_CANCEL_ACTION,
        shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
  }
}
