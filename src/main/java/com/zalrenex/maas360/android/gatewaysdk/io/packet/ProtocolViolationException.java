package com.zalrenex.maas360.android.gatewaysdk.io.packet;

import java.io.IOException;

/**
 * Throw this when you encounter an invalid value in a packet.
 * 
 */
public class ProtocolViolationException extends IOException {

    /**
     * Generated serial version
     */
    public static final long serialVersionUID = -6500633443158820167L;

    /**
     * Extends IOException, so handlers already catching IOException around packet reads also catch
     * this.
     */
    public ProtocolViolationException(String detailMessage) {
        super(detailMessage);
    }

}
