package com.zalrenex.maas360sdk.exception;

/**
 * Thrown when the enterprise gateway is asked for while the policy does not enable it.
 */
public class MaaS360SDKEnterpriseGatewayNotEnabledException extends Exception {

    public MaaS360SDKEnterpriseGatewayNotEnabledException() {
        super("MaaS360 Enterprise Gateway is not enabled");
    }

}
