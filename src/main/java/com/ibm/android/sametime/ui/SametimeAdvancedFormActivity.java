/*
 * Opens the advanced sign-in form from the shared form library, starting each time with no stored
 * cookies. The action bar's home button acts as cancel, so the form's own cancel button is hidden.
 */
package com.ibm.android.sametime.ui;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.Button;

import com.ibm.android.sametime.R;
import com.pelrara.android.common.AdvancedForm.AdvancedFormActivity;

public class SametimeAdvancedFormActivity extends AdvancedFormActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		 // Cookies are cleared before super.onCreate loads the form, so that each form starts
		 // without a previous sign-in's session.
		 CookieManager cookieManager = CookieManager.getInstance();
		 cookieManager.removeAllCookie();
		super.onCreate(savedInstanceState);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		 getSupportActionBar().setIcon(R.drawable.launch_icon);
		 
		 // The button is looked up by id and only hidden when the layout contains it.
		 Button button = (Button) findViewById(R.id.cancelButton);
		 if (button != null)
			 button.setVisibility(View.GONE);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {

		if (menuItem.getItemId() == android.R.id.home) {
			// Tapping home ends the form with an error result, and the item is still passed on to
			// super.
			super.finishWithError("User tapped back");
		}
		return super.onOptionsItemSelected(menuItem);
	}
}
