/*
 * Shows the status fragment in a plain fragment container and reports success to its caller as
 * soon as it is created.
 */
package com.ibm.android.sametime.ui;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.ibm.android.sametime.R;

import app.audiochat.ui.StatusViewFragment;

/**
 * Activity that hosts the status fragment.
 */
public class StatusView extends AbstractActivity {
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_container);

        // Add the status fragment
        FragmentTransaction fragTrans = this.getSupportFragmentManager().beginTransaction();
        fragTrans.add(R.id.fragment_container, StatusViewFragment.newInstance());
        // Commits even if the activity state was already saved, so the add may be lost when the
        // activity is restored.
        fragTrans.commitAllowingStateLoss();
        
        // The result is set right away, so the caller receives RESULT_OK with the launch intent
        // however this screen is closed.
        this.setResult(Activity.RESULT_OK, this.getIntent());
    	
    }
    
    @Override
    public boolean onSearchRequested() {
    	// block stock android search    	
    	return false;
    }
    
}
