package com.pelrara.android.common.mdm;

import android.os.Bundle;

/**
 * Simple implementation of the BlockProvider interface so that clients don't need to implement it.
 */
public abstract class AbstractBasicBlockProvider implements BlockProvider {
	public String lastBlockMessage = null;
	public boolean blocked = false;
	public Bundle extras = null;

	/**
	 * The constructor calls the abstract registerProvider(). Java runs this before a subclass's
	 * own field initializers, so overrides must not depend on subclass fields. Every instance is
	 * registered from the moment it is created.
	 */
	public AbstractBasicBlockProvider() {
		registerProvider();
	}	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isBlocked() {
		// A provider counts as blocked if the flag is set or a message is present, even when the
		// flag is false.
		return blocked || lastBlockMessage != null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getBlockMessage() {
		return lastBlockMessage;
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void addExtras(Bundle toFill) {
		// Without extras nothing is added. toFill must not be null.
		if (extras != null) {
			toFill.putAll(extras);
		}
	}	

	public abstract void registerProvider();

	/**
	 * This will unblock access if the BlockProvider is blocked, but more
	 * importantly, this will unregister the blockprovider from the
	 * blockHandler.
	 */
	public void close() {
		// Unblock comes before unregister because BlockHandler.unblockAccess throws for callers
		// that are not registered.
		unblockAccess();
		BlockHandler.getInstance().unregister(this);
	}

	/**
	 * Indicates to the framework that access should be blocked, with an
	 * extra String parameter.
	 */
	public synchronized boolean blockAccess(String message) {
		return blockAccess(message, null);
	}

	/**
	 * Indicates to the framework that access should be blocked, with an
	 * extra String parameter and additional data that is added to the
	 * block request.
	 */
	public synchronized boolean blockAccess(String message, Bundle extraParameters) {
		// The fields are set before the handler is told, so isBlocked() and getBlockMessage()
		// already report this block when the handler ranks providers.
		lastBlockMessage = message;
		blocked = true;
		extras = extraParameters;
		return handleAccessChange(true, message);
	}
	
	/**
	 * Indicates to the framework that that should be unblocked.
	 */
	public synchronized void unblockAccess() {
		// The flags are cleared first so the handler skips this provider when it looks for the
		// next blocked one. The extras are left as they were.
		lastBlockMessage = null;
		blocked = false;
		handleAccessChange(false, null);
	}
	
	/**
	 * This returns false when a higher-ranked provider keeps the block. An unblock always returns
	 * true.
	 */
	public boolean handleAccessChange(boolean blocked, String message) {
		if (blocked) {
			return BlockHandler.getInstance().blockAccess(this,message);
		} else {
			BlockHandler.getInstance().unblockAccess(this);
			return true;
		}
	}

}
