package e.a.b.config;

import com.zalrenex.maas360.android.ipc.model.v1.MaaS360BrowserAppConfig;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360FirstPartyAppContext;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360KioskAppConfig;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360PIMAppConfig;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360Policy;

/*
 * App receives the list of configuration setting and policies for its use
 */
public interface AppPolicyListener {

    /*
     *   Set Kiosk config
     */
    public void setKioskAppConfig(MaaS360KioskAppConfig kioskAppConfig);


    /*
     *   Set Browser config
     */
    public void setBrowserAppConfig(MaaS360BrowserAppConfig browserAppConfig);


    /*
     *   Set PIM config
     */
    public void setPIMAppConfig(MaaS360PIMAppConfig appConfig);


    /*
     * Set First party app info
     */
    public void setFirstPartyAppContext(MaaS360FirstPartyAppContext maaS360FirstPartyAppContext);


    /*
     * Set MDM policy
     */
    public void setPolicy(MaaS360Policy policy);
}
