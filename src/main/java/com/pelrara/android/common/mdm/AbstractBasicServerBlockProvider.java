/*
 * Abstract block provider that registers under the SERVER type and adds that type's precedence and
 * the blocked server name to each block request.
 */
package com.pelrara.android.common.mdm;

import android.os.Bundle;

/**
 * Simple implementation of the ServerBlockProvider interface so that clients don't need to implement it.
 */
public abstract class AbstractBasicServerBlockProvider extends AbstractBasicBlockProvider implements ServerBlockProvider {
	public String server = null;

	@Override
	public void registerProvider() {
		BlockHandler.getInstance().register(this, BlockHandler.BlockProviderType.SERVER);
	}

	@Override
	public void addExtras(Bundle toFill) {
		super.addExtras(toFill);
		// Stored as SERVER's precedence, 3, which loadByPrecedence maps back to the type.
		toFill.putInt(MDMJson.UpdateAccessInfo.BlockType, BlockHandler.BlockProviderType.SERVER.precedence());
		toFill.putString(MDMJson.UpdateAccessInfo.ServerName, getBlockedServer());		
	}
	
	@Override
	public String getBlockedServer() {
		return server;
	}

}
