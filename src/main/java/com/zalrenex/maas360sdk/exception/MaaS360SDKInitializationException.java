/*
 * Checked exception with a detail message, declared by the SDK initialization calls.
 */
package com.zalrenex.maas360sdk.exception;

public class MaaS360SDKInitializationException extends Exception {

    public MaaS360SDKInitializationException(String detailedMessage) {
        super(detailedMessage);
    }

}
