package com.pelrara.android.common.mdm;

import android.os.Bundle;

/**
 * A source that can block access to the app; registered with the BlockHandler.
 */
public interface BlockProvider {

	boolean isBlocked();

	String getBlockMessage();

	void addExtras(Bundle toFill);
}
