package e.a.b.listener;

import com.zalrenex.maas360.android.ipc.model.v1.MaaS360AppConfig;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360Context;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360DeviceIdentityAttributes;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360DeviceSecurityInfo;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360Policy;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360SelectiveWipeStatus;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360UserInfo;

import sdk.state.BlockReason;
import sdk.state.MaasStatus;
import sdk.state.RemovalReason;
import app.tunnel.state.ConnectionState;

/*
 * Application listener gets informed of changes to MaaS services 
 */
public interface ConfigUpdateListener {

    /**
     * Notification with no payload. Any state a listener reacts to here has to come from the other
     * setters.
     */
    void onInitialized();

    /*
     * Set AppConfiguration update
     * 
     * @param app config update
     */
    void setAppConfig(MaaS360AppConfig appConfig);

    /*
     * Set Context change notification
     * 
     * @param MaaS context - new context
     */
    void setContext(MaaS360Context context);

    /*
     * Set Container security status update
     * 
     * @param DeviceSecurityInfo - new device security policy for container
     */

    void setDeviceSecurityInfo(MaaS360DeviceSecurityInfo deviceSecurityInfo);


    /*
     * Set Policy update
     * 
     * @param new Active Policy
     */

    void setPolicy(MaaS360Policy policy);


    /*
     * Set Update to selective wipe
     * 
     * @param status
     */

    void setSelectiveWipeStatus(MaaS360SelectiveWipeStatus status);


    /*
     * Set Callback with user information
     * 
     * @param updated user information
     */

    void setUserInfo(MaaS360UserInfo userInfo);


    /*
     * Set Device Identity info - tag values
     * 
     * @param device identity
     */

    void setDeviceIdentityAttributes(MaaS360DeviceIdentityAttributes attributes);


    /*
     * Set enterprise gateway connection state
     */

    void setEnterpriseGatewayState(ConnectionState status);


    /**
     * Reports a connection status together with the host it applies to. The host is passed
     * alongside the status, not inside it.
     */
    void setConnection(MaasStatus status, String hostUrl);


    /*
     * Set container lock status
     * 
     * @param container lock status
     */

    void setContainerLocked(boolean locked);


    /**
     * Delivers a RemovalReason. This is separate from setEnterpriseGatewayState, which takes a ConnectionState.
     */
    void setGatewayCommand(RemovalReason reason);


    /**
     * Delivers the BlockReason that results from a user prompt.
     */
    void setPromptResponse(BlockReason reason);

    /**
     * Receives an integer version value. The caller decides when to report it.
     */
    void handleVersion(int version);
}
