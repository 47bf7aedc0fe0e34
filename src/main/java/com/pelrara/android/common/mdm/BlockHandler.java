package com.pelrara.android.common.mdm;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import app.log.AppLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The BlockHandler manages how access is blocked and unblocked.
 * 
 * The BlockProvider's registered with this class are managed by their
 * BlockProviderType Enum. Instead of having individual Classes per
 * BlockProviderType, I am managing them through a Map keyed by the Enum.
 * So when you have a new requirement for block access, just add your new
 * Enumeration with your new BlockProviderType. Make sure to pick your
 * precedence to match your desired hierarchy. Make sure to use unique
 * precedence values, weird things will happen otherwise, and I haven't
 * test for this.
 * 
 * BlockProvider's are rendered obsolete when the BlockHandler is reset.
 */
public class BlockHandler {

	/**
	 * IT IS EXTREMELY IMPORTANT YOU KEEP PRECEDENCE'S UNIQUE!
	 *
	 */
	public enum BlockProviderType {
		/**
		 * Ranking follows declaration order, because getHighestBlockedProvider walks values()
		 * front to back. The precedence number is what goes out as BlockType and what
		 * loadByPrecedence matches on. loadByPrecedence returns the first match, so duplicate
		 * numbers make later constants unreachable.
		 */
		OVERRIDE(0), GLOBAL(1), GLOBAL_INFO(2), SERVER(3);

		public int precedence;
		public boolean deprecated;

		BlockProviderType(int precedence) {
			this(precedence, false);
		}
		
		BlockProviderType(int precedence, boolean deprecated) { 
			this.precedence = precedence;
			this.deprecated = deprecated;
		}

		/**
		 * Accessor to check if this enumeration was deprecated.
		 * @return
		 */
		public boolean isDeprecated() {
			return deprecated;
		}

		public int precedence() {
			return precedence;
		}

		/**
		 * Return the Enum based on the precedence.
		 * 
		 * @param precedence
		 * @return
		 */
		public static BlockProviderType loadByPrecedence(int precedence) {
			for (BlockProviderType blockProviderType : BlockProviderType
					.values()) {
				if (blockProviderType.precedence() == precedence) {
					return blockProviderType;
				}
			}
			// Returns null when no constant has that precedence.
			return null;			
		}
		
		/**
		 * Keeps declaration order, which is the ranking order.
		 */
		public static BlockProviderType[] nonDeprecatedValues() {
			List<BlockProviderType> retVal = new ArrayList<BlockProviderType>();
			for (BlockProviderType blockProviderType : BlockProviderType.values()) {
				if (!blockProviderType.isDeprecated()) {
					retVal.add(blockProviderType);
				}
			}
			return (BlockProviderType[]) retVal.toArray(new BlockProviderType[retVal.size()]);
		}
	}

	public static BlockHandler _instance;
	public boolean initialized = false;
	public Context appContext = null;
	public static final String BLOCKED_MARKER = "blockHandlerBlockMarker";
	public static final String BLOCKED_MESSAGE = "blockHandlerBlockMessage";
	public static final String SHARED_PREFERERNCES_NAME = "com.blockhandler.prefs";
	public static final String IDLE = "idle";
	public static final String UNBLOCK_IN_PROGRESS = "unblocking";
	public String currentState = IDLE;
	public Map<BlockProviderType, List<BlockProvider>> blockProviders;
	public Object providerSync = new Object();
	public Object stateSync = new Object();
	public BlockProvider blockHolder = null;
	public SharedPreferences sharedPrefsOverride = null;

	/**
	 * The first call creates the handler with empty provider lists. applicationInit must still run
	 * before a block or unblock.
	 */
	public static BlockHandler getInstance() {
		if (_instance == null) {
			_instance = new BlockHandler();
		}
		return _instance;
	}

	public BlockHandler() {
		init();
	}

	/**
	 * Component initialization.
	 */
	public void applicationInit(Application app) {
		// Only the first Application is kept. Later calls are ignored until reset().
		if (!initialized) {
			appContext = app.getApplicationContext();
			initialized = true;
		}
	}

	/**
	 * NOTE: This is exposed for testing to alter the SharePreferences used to
	 * store block markers. This method is not intended for public consumption.
	 * 
	 * @param shared
	 */
	public void replaceSharedPreferences(SharedPreferences shared) {
		sharedPrefsOverride = shared;
	}

	/**
	 * Initialization of common state.
	 */
	private void init() {
		synchronized (providerSync) {
			// Lists exist only for non-deprecated types. register() with a deprecated type finds
			// no list.
			blockProviders = new HashMap<BlockProviderType, List<BlockProvider>>();
			for (BlockProviderType type : BlockProviderType.nonDeprecatedValues()) {
				blockProviders.put(type,
						new ArrayList<BlockProvider>());
			}
		}
	}

	/**
	 * Reset the internal state of the blockHandler.
	 */
	public void reset() {
		// appContext is cleared first, so the stored marker can be cleared here only through the
		// override preferences. init() swaps in a new map, so every earlier provider is no longer
		// registered and its calls will throw.
		initialized = false;
		appContext = null;
		if (sharedPrefsOverride != null) {
			setBlockMarker(false, null);
		}
		init();
		setCurrentState(IDLE);
	}

	/**
	 * This method is thread safe, and must be thread safe to prevent system
	 * wide lockups. All calls to access must go through this API to be
	 * effective so that can throttle all calls according to the block state.
	 * Note: that when this method is being called, another thread might be trying to
	 * unblock access.  In this circumstance, if access is unblocked before the
	 * EnableAccess intent is sent, the block will be reset as a result of the EnableAccess
	 * intent. 
	 * 
	 * @param bp		BlockProvider object
	 * @param message	block message
	 * @return whether the blocking is successful
	 * @throws RuntimeException
	 */
	public boolean blockAccess(BlockProvider bp, String message) {
		if (!initialized) {
			throw new RuntimeException(
					"BlockHandler called when not initialized.");
		}

		if (!isRegistered(bp)) {
			throw new RuntimeException(
					"BlockHandler called by an unregistered caller.");
		}

		if (TextUtils.isEmpty(message)){

			AppLogger.info(MDM.instance().getMdmManagingPackageLabel(appContext) + " blocked with no message.");
		}
		else{

			AppLogger.info(MDM.instance().getMdmManagingPackageLabel(appContext) + " blocked with message: " + message);
		}

		BlockProviderType bpt = getProviderType(bp);
		if (bpt == null) {
			throw new RuntimeException(
				"BlockHandler called with an unknown BlockProviderType");
			
		}
		if (bpt.isDeprecated()) {
			throw new RuntimeException(
					"BlockHandler called with a deprecated BlockProviderType");
			
		}
		AppLogger.fine("BlockHandler.blockAccess - checking for higher priority block providers.");
		// A provider that already holds the block skips ranking and resends DisableAccess, for
		// example with a new message.
		synchronized (providerSync) {
			if ( !isBlockHolder(bp) ){
				setBlockOrder(bp,true); //make sure that bp is in the right order in the structure
				BlockProvider highestBp = getHighestBlockedProvider();
				// The provider stays blocked but no marker or command is sent. unblockAccess later
				// re-blocks with the highest provider still blocked.
				if (highestBp != bp) {
					AppLogger
							.fine("BlockHandler.blockAccess - higher priority block provider found.");
					//we don't want to pass up the opportunity to handle this block (i.e. notifying that
					//SSL errors are being encountered) so we return here with an indication of whether 
					//this block provider was designated as the highest priority
					return false;
				}
				setBlockHolder(bp);
			}
		}
		// The marker is written before DisableAccess is sent, so isBlockMarkerSet() is already
		// true while the command is handled.
		setBlockMarker(true, message);
		Bundle bun = new Bundle();
		//Can't put null in Bundle for this interface, so don't put any Extras...
		if (message != null){

	    	bun.putString(MDMJson.DisableAccess.Request.MessageString,message);		
	    }
		// Provider extras go in after the message, so they can replace the Message entry.
		bp.addExtras(bun);
		MDM.instance().handleOperation(appContext,MDMJson.DisableAccess.CommandName, bun, null);
		AppLogger
				.fine("BlockHandler.blockAccess - calling block Provider is allowed to block (there are no higher priority block providers that are blocked), sending DisableAccess");
		return true;
	}

	/**
	 * This method is thread safe, and must be thread safe to prevent system
	 * wide lockups. All calls to unblock access must go through this API to be
	 * effective so that can throttle all calls according to the block state.
	 * 
	 * @param bp
	 */
	public void unblockAccess(BlockProvider bp) {
		if (!initialized) {
			throw new RuntimeException(
					"BlockHandler called when not initialized.");
		}

		if (!isRegistered(bp)) {
			throw new RuntimeException(
					"BlockHandler called by an unregistered caller.");
		}
		
		AppLogger.fine("BlockHandler.unblockAccess - Beginning unblock check");

		synchronized (stateSync) {
			// Nothing happens if no block is stored or another unblock is already running.
			if (!isBlockMarkerSet() || UNBLOCK_IN_PROGRESS.equals(getCurrentState())) {
				return;
			}
			
			setCurrentState(UNBLOCK_IN_PROGRESS);
			
			synchronized (providerSync) {
				// check global state to see if we can send the global unblock
				if ( isBlockHolder(bp) ) {
					setBlockHolder(null);
				}
				setBlockOrder(bp, false);
				BlockProvider newBP;
				if (( newBP = getHighestBlockedProvider()) != null ) {
					AppLogger
							.fine("BlockHandler.unblockAccess - Other providers are still blocked, calling block with the highest block provider.");
					// Re-blocks with the next provider's own message. providerSync is reentrant, and
					// the state stays UNBLOCK_IN_PROGRESS until this returns.
					blockAccess(newBP, newBP.getBlockMessage());
					setCurrentState(IDLE);
					return;
				}
			}
			
			// Reached only when no registered provider is blocked.
			setBlockMarker(false, null);
			MDM.instance().handleOperation(appContext,
					MDMJson.EnableAccess.CommandName,
					null,
					null);
			AppLogger
			.fine("BlockHandler.unblockAccess -  all blockProviders are unblocked, sending EnableAccess");
			
			setCurrentState(IDLE);
		}
	}

	/**
	 * This method returns true or false depending on if a marker has been seted
	 * that will indicate the whole system is blocked.
	 * 
	 * @return
	 */
	public boolean isBlockMarkerSet() {
		// Read from SharedPreferences, so the block outlasts the process. This needs
		// applicationInit or override preferences.
		return getSharedPreferences().getBoolean(BLOCKED_MARKER, false);
	}



	/**
	 * Get the block message if present.
	 * 
	 * @return
	 */
	public String getBlockedMessage() {
		return getSharedPreferences().getString(BLOCKED_MESSAGE, null);
	}

	
	/**
	 * This method is thread safe, and must be thread safe to prevent system
	 * wide lockups.  Any calls to access the block provider enum need to be locked
	 * to prevent thread collision from failing to grab higher priority block 
	 * providers that are registered.
	 * 
	 * @param bp
	 * @param type
	 * @throws RuntimeException
	 */
	public void register(BlockProvider bp, BlockProviderType type) {
		// A provider already registered under any type is ignored, and so is null.
		if (!isRegistered(bp)) {
			if (bp != null) {
				synchronized (providerSync) {
					blockProviders.get(type).add(bp);
				}
			}
		}

	}

	/**
	 * This method defaults the registration of the BlockProvider to a
	 * BlockProviderType.GLOBAL.
	 * 
	 * @param bp
	 */
	public void register(BlockProvider bp) {
		register(bp, BlockProviderType.GLOBAL);
	}
	
	/**
	 * This method will unregister and remove a BlockProvider from the 
	 * BlockHandler.
	 * 
	 * @param bp
	 */
	public void unregister(BlockProvider bp) {
		synchronized (providerSync) {
			// Removal neither clears blockHolder nor sends EnableAccess. close() unblocks first
			// for that reason.
			BlockProviderType type = getProviderType(bp);
			if (type != null) {
				blockProviders.get(type).remove(bp);
			}
		}
	}

	
	public boolean isRegistered(BlockProvider bp) {
		boolean registered = false;
		synchronized (providerSync) {
			for (List<BlockProvider> bpArrayList : blockProviders.values()) {
				registered |= bpArrayList.contains(bp);
			}
		}
		return registered;
	}

	private boolean isBlockHolder(BlockProvider bp) {
		// Compares by identity, not equals.
		return blockHolder == bp;
	}

	private void setBlockHolder(BlockProvider bp) {
		blockHolder = bp;
	}


	
	private String getCurrentState() {
		synchronized (stateSync) {
			return currentState;
		}
	}

	private void setCurrentState(String state) {
		synchronized (stateSync) {
			currentState = state;
		}
	}

	/**
	 * Method to return the highest precedence BlockProvider.
	 * @return
	 */
	private BlockProvider getHighestBlockedProvider() {
		BlockProvider retVal = null;
		for (BlockProviderType bpt : BlockProviderType.nonDeprecatedValues()) {
			if ((retVal = getHighestBlockedProvider(bpt)) != null) {
				break;
			}
		}
		return retVal;
	}

	private BlockProvider getHighestBlockedProvider(BlockProviderType bpt) {
		BlockProvider retVal = null;
		for (BlockProvider bp : blockProviders.get(bpt)) {
			if ((bp != null) && (bp.isBlocked())) {
				return bp;
			}
		}
		return retVal;
	}

	private BlockProviderType getProviderType(BlockProvider bp) {
		BlockProviderType retVal = null;
		synchronized (providerSync) {
			for (BlockProviderType bpt : blockProviders.keySet()) {
				if (blockProviders.get(bpt).contains(bp)) {
					retVal = bpt;
					break;
				}
			}
		}
		return retVal;
	}
	
	/**
	 * Gives the index of the first blocked provider, or size() when none is blocked. Example: [A,
	 * B(blocked), C] gives 1, and [A, C] gives 2.
	 */
	private int getBlockIndex(List<BlockProvider> bpArrayList) {
		int retVal = bpArrayList.size();
		for (BlockProvider bp : bpArrayList) {
			if (bp.isBlocked()) {
				retVal = bpArrayList.indexOf(bp);
				break;
			}
		}
		return retVal;
	}
	
	private void setBlockMarker(boolean toSet, String message) {
		SharedPreferences sp = getSharedPreferences();
		if (toSet) {
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean(BLOCKED_MARKER, true);
			if (message != null) {
				editor.putString(BLOCKED_MESSAGE, message);
			} else {
				editor.remove(BLOCKED_MESSAGE);
			}
			// commit() writes synchronously, so the marker is stored before DisableAccess is sent.
			editor.commit();
		} else {
			sp.edit().remove(BLOCKED_MARKER).remove(BLOCKED_MESSAGE).commit();
		}
	}

	/**
	 * Sort the individual lists of BlockProviders so that the list for each
	 * provider type is ordered according to the Providers block status.
	 * 
	 * @param bp
	 */
	private void setBlockOrder(BlockProvider bp, boolean toBlock) {
		// An unblocked provider moves to the front of its list. A blocking provider moves to the
		// end only if it sits before the first blocked one. Example: [A, B(blocked)] with A
		// blocking gives [B, A], so B keeps its lead.
		if (!toBlock) {
			BlockProviderType bpt = getProviderType(bp);
			List<BlockProvider> bpArrayList = blockProviders.get(bpt);
			bpArrayList.remove(bp);
			bpArrayList.add(0, bp);
		} else {
			BlockProviderType bpt = getProviderType(bp);
			List<BlockProvider> bpArrayList = blockProviders.get(bpt);
			int here = bpArrayList.indexOf(bp);
			bpArrayList.remove(bp);
			int theyHere = getBlockIndex(bpArrayList);
			if (here <= theyHere) {
				bpArrayList.add(bp);
			} else {
				bpArrayList.add(here, bp);
			}
		}
	}

	/**
	 * Override preferences win. Otherwise appContext must have been set by applicationInit.
	 */
	private SharedPreferences getSharedPreferences() {
		if (sharedPrefsOverride != null) {
			return sharedPrefsOverride;
		}
		return appContext.getSharedPreferences(
				SHARED_PREFERERNCES_NAME, Context.MODE_PRIVATE);
	}

}
