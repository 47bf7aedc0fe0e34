package com.zalrenex.maas360sdk.util;

/**
 * Names a resource the app asks the SDK to generate an encryption key for.
 */
public class MaaS360ResourceInfo {

    public String mResourceId;

    public MaaS360ResourceInfo(String resourceId) {
        mResourceId = resourceId;
    }

    public String getResourceId() {
        return mResourceId;
    }
}
