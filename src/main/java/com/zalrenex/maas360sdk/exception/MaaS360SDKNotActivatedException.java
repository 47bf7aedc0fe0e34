package com.zalrenex.maas360sdk.exception;

/**
 * Thrown by SDK calls made before the SDK has been activated with the MaaS360 App.
 */
public class MaaS360SDKNotActivatedException extends Exception {

    public MaaS360SDKNotActivatedException() {
        super("MaaS360 SDK is not activated");
    }

}
