package com.pelrara.android.common.ui.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.pelrara.android.common.LotusApplication;

/**
 * <p>A EditTextPreference that stores its values encrypted.</p>
 *
 */
public class EncryptedEditTextPreference extends EditTextPreference {

	public EncryptedEditTextPreference( Context context, AttributeSet attrs, int defStyleAttr ) {
		super( context, attrs, defStyleAttr );
	}

	public EncryptedEditTextPreference( Context context, AttributeSet attrs ) {
		super( context, attrs );
	}

	public EncryptedEditTextPreference( Context context ) {
		super( context );
	}

	@Override
	public int getPersistedInt( int defaultReturnValue ) {
		return this.getSharedPreferences().getInt( this.getKey(), defaultReturnValue );
	}

	@Override
	public String getPersistedString( String defaultReturnValue ) {
		return this.getSharedPreferences().getString( this.getKey(), defaultReturnValue );
	}

	/**
	 * Reads and writes use the LotusApplication store instead of the default preferences.
	 */
	@Override
	public SharedPreferences getSharedPreferences() {
		return LotusApplication.getSharedPreferences( this.getContext() );
	}

	@Override
	public boolean persistInt( int value ) {
		// ~value never equals value, so a missing key always counts as different. For example,
		// value 5 reads with default -6, and 5 is written.
		if( value != this.getPersistedInt( ~value ) ) {
			// Not a duplicate value, proceed with writing.
			this.getSharedPreferences().edit().putInt( this.getKey(), value ).commit();
		}
		// Always return true, the value has been explicitly written with commit.
		return true;
	}

	@Override
	public boolean persistString( String value ) {
		// A missing key reads as null. Persisting null then writes nothing, and any non-null value
		// is written.
		if( !TextUtils.equals( value, this.getPersistedString( null ) ) ) {
			// Not a duplicate value, proceed with writing.
			this.getSharedPreferences().edit().putString( this.getKey(), value ).commit();
		}
		// Always return true, the value has been explicitly written with commit.
		return true;
	}
}
