/*
 * Hosts the N-way invitation fragment in a plain container. On creation it refreshes the ongoing
 * notification and clears notification 2. It adds the fragment only when there is no saved state,
 * since on recreation the fragment manager restores it. Touches outside the window do not close
 * it.
 */
package com.ibm.android.sametime.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.ibm.android.sametime.R;
import com.ibm.android.sametime.STNotificationManager;

import app.audiochat.ui.NwayInvitationFragment;

public class NwayInvitation extends AbstractActivity {

	/** Called when the activity is first created. */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final STNotificationManager notificationManager = STNotificationManager.getInstance();
		notificationManager.updateOngoingNotification((Intent) null);

		notificationManager.clearNotification(2);

		setContentView(R.layout.fragment_container);

		if (savedInstanceState == null) {
			final NwayInvitationFragment nwayInvitationFragment = NwayInvitationFragment.newInstance(R.id.nwayinvite);

	        final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
	        fragmentTransaction.add(R.id.fragment_container, nwayInvitationFragment, NwayInvitationFragment.class.getName());
	        fragmentTransaction.commitAllowingStateLoss();
		}
		this.setFinishOnTouchOutside(false);
	}

}
