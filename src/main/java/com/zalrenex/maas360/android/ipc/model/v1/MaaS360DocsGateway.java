/*
 * A plain holder for gateway settings: a default gateway string, a file-share flag, a proxy list
 * and a regional gateway map. Each getter returns the field's own reference.
 */
package com.zalrenex.maas360.android.ipc.model.v1;

import java.util.List;
import java.util.Map;

public class MaaS360DocsGateway {
    public String mDefaultMaaS360EnterpriseGateway;
    public boolean mIsGatewayFileShare;
    public List mMaaS360GatewayProxyList;
    public Map mRegionalMaaS360EnterpriseGateways;

    public String getDefaultMaaS360EnterpriseGateway() {
        return mDefaultMaaS360EnterpriseGateway;
    }

    public List getMaaS360GatewayProxyList() {
        return mMaaS360GatewayProxyList;
    }

    public Map getRegionalMaaS360EnterpriseGateways() {
        return mRegionalMaaS360EnterpriseGateways;
    }

    public boolean isGatewayFileShare() {
        return mIsGatewayFileShare;
    }
}
