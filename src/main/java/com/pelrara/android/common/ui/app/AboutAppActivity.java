/*
 * Hosts a fragment in the fragment_container layout, with the fragment class named by an intent
 * extra and AboutFragment as the fallback. onCreate calls createFragment, which resolves the
 * class, builds it through its public no-argument constructor and hands it a copy of all intent
 * extras as arguments. showFragment then places it, and subclasses can override that step. If the
 * fragment cannot be built, the activity finishes.
 */
package com.pelrara.android.common.ui.app;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import androidx.fragment.app.FragmentTransaction;

import com.pelrara.android.common.ui.R;

import java.lang.reflect.Constructor;

import about.ui.AboutFragment;

/**
 * <p>Activity container for the about fragment.</p>
 *
 */

public class AboutAppActivity extends AppCompatActivity {

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.fragment_container );
		AboutFragment fragment = createFragment();
		if( fragment == null ) {
			// Failed to instantiate fragment! Exit activity.
			finish();
		} else {
			showFragment( fragment );
		}
	}

	public Class getFragmentClass() {
		String fragmentClassName = getIntent().getStringExtra( "com.pelrara.android.common.app.AAA.fragmentClass" );
		Class fragmentClass;
		try {
			// When the extra is absent, forName receives null and throws NullPointerException,
			// which the catch turns into the AboutFragment fallback.
			fragmentClass = Class.forName( fragmentClassName );
		} catch( ClassNotFoundException | NullPointerException e ) {
			fragmentClass = AboutFragment.class;
		}
		return fragmentClass;
	}

	public AboutFragment createFragment() {
		Class fragmentClass = getFragmentClass();
		AboutFragment fragment;
		try {
			Constructor constructor = fragmentClass.getConstructor();
			// A named class that is not an AboutFragment fails this cast, and the catch below then
			// returns null.
			fragment = (AboutFragment) constructor.newInstance();
		} catch( Exception e ) {
			return null;
		}
		// Read passed arguments for the fragment.
		Bundle args = getIntent().getExtras();
		if( args != null ) {
			// The copy includes the class-name extra itself.
			fragment.setArguments( new Bundle( args ) );
		}
		return fragment;
	}

	public void showFragment( AboutFragment fragment ) {
		FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
		tx.replace( R.id.fragment_container, fragment );
		tx.commit();
	}
}
