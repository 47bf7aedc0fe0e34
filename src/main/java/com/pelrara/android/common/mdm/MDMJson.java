package com.pelrara.android.common.mdm;

/**
 * <p>
 * This class contains the Strings for each MDM JSON command and its request and return parameters.
 * To use these, include a static import of the scope this class. Then you can use them as shown below.
 * </p>
 * <p>
 * Example of put after a DisableAccess JSONObject already exists.
 * </p>
 * <code>
 * <pre>
 * try {
 * 		put(Request.MessageString,"Test Message");
 * } catch (JSONException e) {
 * }
 * </pre>
 * </code>
 * <p>
 * Example of get when parsing request JSON object
 * </p>
 * <code>
 * <pre>
 * String messageString = jsonRequest.optString(Request.MessageString,null);
 * if (messageString != null) {
 * 		content = decorateMessage(messageString);
 * }
 * </pre>
 * </code>
 *
 */
public class MDMJson {
	/**
	 * The constant names end in Boolean, Long or String to show the value type. The key strings
	 * themselves carry no suffix, for example DoNotDisplayTravelerMessageBoolean is stored under
	 * "DoNotDisplayTravelerMessage".
	 */
	public static final String ResponseErrorMessage = "ErrorMessage";

	public static final class DisableAccess {
		public static final class Request {
			public static final String MessageString = "Message";
			public static final String BlockLaunchIntent = "BlockLaunchIntent";
			public static final String DoNotDisplayTravelerMessageBoolean = "DoNotDisplayTravelerMessage";
		};

		/**
		 * BlockHandler passes this to MDM.handleOperation together with a Bundle holding the
		 * message and the provider extras.
		 */
		public static final String CommandName = "DisableAccess";
	}

	public static final class EnableAccess {
		/**
		 * BlockHandler sends this with no Bundle, and only once no provider is blocked.
		 */
		public static final String CommandName = "EnableAccess";
	}

	/**
	 * AbstractBasicServerBlockProvider adds these to the DisableAccess Bundle. BlockType holds the
	 * type's precedence number, which loadByPrecedence maps back to the type.
	 */
	public static final class UpdateAccessInfo {
		public static final String BlockType = "BlockType";
		public static final String ServerName = "ServerIdentifier";
	}

	public static final class InitializationComplete {
		public static final String CommandName = "InitializationComplete";
	}

	public static final class FileTransfer {
		public static final String CommandName = "FileTransfer";
		public static final String LocationArray = "LocationArray";
	}

	public static final class GetInfo {
		public static final class Response {
			public static final String DeviceIdString = "DeviceId";
			public static final String UserIdString = "UserId";
			public static final String ServerUrlString = "ServerUrl";
			public static final String BuildVersionString = "BuildVersion";
			public static final String LastSyncTimeLong = "LastSyncTime";
			public static final String WrappingPackage = "WrappingPackage";
			public static final String InstalledFromPlayStoreBoolean = "InstalledFromPlayStore";
		}

		public static final String CommandName = "GetInfo";
	}

	public static final class WipeAppData {
		public static final class Request {
			public static final String AlsoWipeSDCardBoolean = "AlsoWipeSDCard";
			public static final String DoNotKillProcessBoolean = "DoNotKillProcess";
			public static final String DoNotRemoveDeviceAdministratorBoolean = "DoNotRemoveDeviceAdministrator";
		}
		
		/**
		 * No response keys are defined for this command.
		 */
		public static final class Response { }
		
		public static final String CommandName = "WipeAppData";
	}

    public static final class SetConfig {
        public static final class Request {
            public static final String ConfigData = "ConfigData";
        }

        public static final class Response { }

        public static final String CommandName = "SetConfig";
    }

    public static final class GetConfig {
        public static final class Request {
            public static final String KeyString = "Key";
        }

        public static final class Response {
            public static final String ValueString = "Value";
        }

        public static final String CommandName = "GetConfig";
    }

}
