/*
 * Shows a fixed layout and a long toast with the message passed in the intent extras. The toast
 * repeats each time the activity returns to the foreground, but not twice on first launch.
 */
package com.ibm.android.sametime;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

public class MdmDisableAccessActivity extends Activity {
	public String message;
	private boolean shownOnCreate;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mdm_remove_access);
		// Read once here and reused by every later onResume.
		message = getIntent().getExtras().getString("MDM Message");
		Toast.makeText(MdmDisableAccessActivity.this, message, Toast.LENGTH_LONG).show();
		shownOnCreate = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		// This also runs right after onCreate, where the message has already been shown.
		if (shownOnCreate) {
			shownOnCreate = false;
			return;
		}
		Toast.makeText(MdmDisableAccessActivity.this, message, Toast.LENGTH_LONG).show();
	}
}
