/*
 * Concrete block provider that registers itself under the default GLOBAL type.
 */
package com.pelrara.android.common.mdm;

public class BasicBlockProvider extends AbstractBasicBlockProvider {

	@Override
	public void registerProvider() {
		BlockHandler.getInstance().register(this);
	}

}
