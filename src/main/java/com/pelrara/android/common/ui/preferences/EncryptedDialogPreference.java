package com.pelrara.android.common.ui.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.pelrara.android.common.LotusApplication;

/**
 * <p>A DialogPreference that stores its values encrypted.</p>
 *
 */
public class EncryptedDialogPreference extends DialogPreference {
	public EncryptedDialogPreference( Context context, AttributeSet attrs, int defStyleAttr ) {
		super( context, attrs, defStyleAttr );
	}

	public EncryptedDialogPreference( Context context, AttributeSet attrs ) {
		super( context, attrs );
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
	public boolean persistString( String value ) {
		// TextUtils.equals treats two nulls as equal, so persisting null while the key is missing
		// writes nothing. Any other value that differs from the stored one is committed.
		if( !TextUtils.equals( value, this.getPersistedString( null ) ) ) {
			// Not a duplicate value, proceed with writing.
			this.getSharedPreferences().edit().putString( this.getKey(), value ).commit();
		}
		// Always return true, the value has been explicitly written with commit.
		return true;
	}
}
