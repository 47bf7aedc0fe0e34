/*
 * Shows an image preview screen with a fade transition and attaches an image preview fragment to
 * the imagepreview_list container.
 */
package com.ibm.android.sametime.ui;

import android.os.Bundle;

import app.prefs.ImagePreviewFragment;

import androidx.fragment.app.FragmentTransaction;

import com.ibm.android.sametime.R;

/**
 * An activity that provides encompassing views to the image preview fragment
 * 
 */
public class ImagePreview extends AbstractActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.image_preview); 
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

		// Skipped on recreation, because the fragment manager already restores the earlier
		// fragment.
		if (savedInstanceState == null) {
			// Add the fragment Image Preview
			ImagePreviewFragment imagePreviewFragment = ImagePreviewFragment.newInstance(R.id.imagepreview_list);
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.add(R.id.imagepreview_list, imagePreviewFragment);
			fragmentTransaction.commit();
		}
	}
	
}
