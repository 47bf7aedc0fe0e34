/*
 * Shows the group chat invite screen. onCreate sets a custom title bar and places an
 * NwayInviteFragment, built from a copy of the launch extras, in the container under the tag
 * "nWaytag". Back looks the fragment up by that tag: with quick-find text present it only clears
 * that text, and with the field empty it leaves the screen. onResume reports the app as active.
 */
package com.ibm.android.sametime.ui;

import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.ibm.android.sametime.R;

import app.device.AppUtils;
import app.audiochat.ui.NwayInviteFragment;
import app.log.AppLogger;

public class NwayInviteOthers extends AbstractActivity {


	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppLogger.fine("Enter NwayInviteOthers.onCreate()");
		// The custom title feature must be requested before setContentView, and its layout is set
		// with setFeatureInt after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.fragment_container);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title_light);

		TextView tv = ((TextView) findViewById(R.id.custom_title_main_title));
		tv.setText(getString(R.string.MENU_CHAT_START_GROUP_CHAT));
		tv.setTextAppearance(this,android.R.style.TextAppearance_Medium);
		tv.setPadding(10, 0, 10, 0);
		
		NwayInviteFragment nio = NwayInviteFragment.newInstance(new Bundle(getIntent().getExtras()));
        final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragment_container, nio, "nWaytag");
        fragmentTransaction.commitAllowingStateLoss();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		AppUtils.onBecameActive();
	}

	@Override
	public void onBackPressed() {
		AppLogger.fine( "[%s] onBackPressed", this);
		NwayInviteFragment nio = (NwayInviteFragment)getSupportFragmentManager().findFragmentByTag("nWaytag");
		// A first Back clears any typed filter text; only a Back with the field empty closes the
		// screen.
		if (nio.quickFindEdit.getText().length() == 0)
		{
			AppLogger.fine("Exiting NwayInviteOthers because it's canceled.");
			super.onBackPressed();
			finish();
		}
		else
		{
			AppLogger.fine("Exiting NwayInviteOthers use fragmentManager to find nio.");
			nio.quickFindEdit.setText("");
		}
	}

}
