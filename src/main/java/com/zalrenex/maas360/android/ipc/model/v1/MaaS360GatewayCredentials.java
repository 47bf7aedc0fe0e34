/*
 * Holds a gateway username, domain and password as public strings.
 */
package com.zalrenex.maas360.android.ipc.model.v1;

public class MaaS360GatewayCredentials {
    public String username;
    
    public String domain;
    
    public String password;    
}
