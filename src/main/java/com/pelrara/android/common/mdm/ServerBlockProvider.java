package com.pelrara.android.common.mdm;

/**
 * The ServerBlockProvider interface is used to allow access to be blocked
 * for a particular server.
 *
 */
public interface ServerBlockProvider extends BlockProvider {
	
	/**
	 * 
	 * @return The server currently blocked, or null if none are currently blocked.
	 */
	public String getBlockedServer();

}
