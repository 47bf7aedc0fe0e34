package app.session;

/**
 * Deployment and preference constants.
 */
public interface CommunityConstants extends ConfigBase {

	/**
	 * Preference keys of the common encryption values and of the cached FCM registration id.
	 */
	static final String[] preferenceKeys = {
		"com.pelrara.android.common.encryption_key", "com.pelrara.android.common.known_value",
		"com.pelrara.android.common.ts1", "com.pelrara.android.common.ts2",
		"cachedFcmRegisterId"
	};

	/**
	 * Host names of three server regions, each tagged with its short name. The same three names
	 * and hosts head the table built in initialize().
	 */
	static final String[] defaultServers = {
 		"na.chatcloud.example", // E3
 		"ap.chatcloud.example", // J3
 		"ce.chatcloud.example" // G3
	};

    /**
	 * forces the call of {@link #initialize()} when this interface is initialized
     */

    static final boolean initialized = initialize();

    /**
	 * defined field for internal use only to verify static initialization.
	 * @return always true
     */
    static boolean initialize() {

	    String[][] preset_mmr_servers = {
						      {"E3" , "na.chatcloud.example"}
						    , {"J3" , "ap.chatcloud.example"}
						    , {"G3" , "ce.chatcloud.example"}
						    , {"Daily" , "daily.chatlab.example"}
						    , {"D5" , "d5.chatlab.example"}
						    , {"LLC1 (SC SVT env)" , "svt1.chatlab.example"}
						    , {"BHT5" , "svt3.chatlab.example"}
						    , {"BHT6" , "svt2.chatlab.example"}
						    , {"E2" , "na.chatstaging.example"}
						    , {"J2" , "ap.chatstaging.example"}
						    , {"G2" , "ce.chatstaging.example"}
						    , {"E1" , "na.chattest.example"}
						    , {"C1" , "c1.chattest.example"}
                            ,  {"IR3", "irserver.example"}
    	};

	    // Always true, so the initialized constant reads true once the interface has been
	    // initialized.
	    return true;
    }
}
