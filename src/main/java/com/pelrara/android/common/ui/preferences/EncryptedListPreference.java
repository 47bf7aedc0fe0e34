package com.pelrara.android.common.ui.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.pelrara.android.common.LotusApplication;

/**
 * <p>A ListPreference that stores its values encrypted.</p>
 *
 */
public class EncryptedListPreference extends ListPreference {
	public EncryptedListPreference( Context context ) {
		super( context );
	}

	public EncryptedListPreference( Context context, AttributeSet attrs ) {
		super( context, attrs );
	}

	@Override
	public int getPersistedInt( int defaultReturnValue ) {
		return this.getSharedPreferences().getInt( this.getKey(), defaultReturnValue );
	}

	@Override
	public long getPersistedLong( long defaultReturnValue ) {
		return this.getSharedPreferences().getLong( this.getKey(), defaultReturnValue );
	}

	@Override
	public String getPersistedString( String defaultReturnValue ) {
		return this.getSharedPreferences().getString( this.getKey(), defaultReturnValue );
	}

	@Override
	public SharedPreferences getSharedPreferences() {
		return LotusApplication.getSharedPreferences( this.getContext() );
	}

	@Override
	public boolean persistInt( int value ) {
		// ~value never equals value, so a missing key forces the write. For example, 5 is read
		// with default -6.
		if( value != this.getPersistedInt( ~value ) ) {
			// Not a duplicate value, proceed with writing.
			this.getSharedPreferences().edit().putInt( this.getKey(), value ).commit();
		}
		// Always return true, the value has been explicitly written with commit.
		return true;
	}

	@Override
	public boolean persistLong( long value ) {
		// The same complement trick for long: 7 is read with default -8, so a missing key never
		// matches.
		if( value != this.getPersistedLong( ~value ) ) {
			// Not a duplicate value, proceed with writing.
			this.getSharedPreferences().edit().putLong( this.getKey(), value ).commit();
		}
		// Always return true, the value has been explicitly written with commit.
		return true;
	}

	@Override
	public boolean persistString( String value ) {
		// A missing key reads as null, so a null value is skipped and any other new value is
		// committed.
		if( !TextUtils.equals( value, this.getPersistedString( null ) ) ) {
			// Not a duplicate value, proceed with writing.
			this.getSharedPreferences().edit().putString( this.getKey(), value ).commit();
		}
		// Always return true, the value has been explicitly written with commit.
		return true;
	}
}
