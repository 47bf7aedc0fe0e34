package com.pelrara.android.common.ui.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.pelrara.android.common.LotusApplication;

/**
 * <p>A CheckBoxPreference that stores its values encrypted.</p>
 *
 */
public class EncryptedCheckBoxPreference extends CheckBoxPreference {
	public EncryptedCheckBoxPreference( Context context, AttributeSet attrs, int defStyleAttr ) {
		super(context, attrs, defStyleAttr);
	}

	public EncryptedCheckBoxPreference( Context context, AttributeSet attrs ) {
		super(context, attrs);
	}

	public EncryptedCheckBoxPreference( Context context ) {
		super(context);
	}

	@Override
	public boolean getPersistedBoolean( boolean defaultReturnValue ) {
		// Uses the same store and key as persistBoolean.
		return this.getSharedPreferences().getBoolean( this.getKey(), defaultReturnValue );
	}

	@Override
	public String getPersistedString( String defaultReturnValue ) {
		return this.getSharedPreferences().getString( this.getKey(), defaultReturnValue );
	}

	/**
	 * All reads and writes go through the LotusApplication store, so key lookups here and in the
	 * base class must use this one.
	 */
	@Override
	public SharedPreferences getSharedPreferences() {
		return LotusApplication.getSharedPreferences( this.getContext() );
	}

	@Override
	public boolean persistBoolean( boolean value ) {
		// Reading with !value as the default makes a missing key always differ. For example, with
		// value true and no stored key, the read gives false and the write happens.
		if( value != this.getPersistedBoolean( !value ) ) {
			// Not a duplicate value, proceed with writing.
			this.getSharedPreferences().edit().putBoolean( this.getKey(), value ).commit();
		}
		// Always return true, the value has been explicitly written with commit.
		return true;
	}

	@Override
	public boolean persistString( String value ) {
		if( !TextUtils.equals( value, this.getPersistedString( null ) ) ) {
			// Not a duplicate value, proceed with writing.
			this.getSharedPreferences().edit().putString( this.getKey(), value ).commit();
		}
		// Always return true, the value has been explicitly written with commit.
		return true;
	}
}
