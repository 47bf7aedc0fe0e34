package e.a.b.config;

import com.zalrenex.maas360.android.ipc.model.v1.MaaS360BrowserAppConfig;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360DocsAppConfig;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360FirstPartyAppContext;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360KioskAppConfig;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360PIMAppConfig;

/*
 * app receiver for app configuration settings
 */
public interface AppConfigReceiver {

    /*
     *   Set configuration for docs
     */
    public void setDocsAppConfig(MaaS360DocsAppConfig appConfig);


    /*
     *   Set configuration for browser
     */
    public void setBrowserAppConfig(MaaS360BrowserAppConfig browserAppConfig);


    /*
     *   Get docs configuration
     */
    public MaaS360DocsAppConfig getDocsAppConfig();


    /*
     *   Get browser configuration
     */
    public MaaS360BrowserAppConfig getBrowserAppConfig();


    /*
     *   Set kiosk app config
     */
    public void setKioskAppConfig(MaaS360KioskAppConfig appConfig);


    /*
     * Set PIM app config
     */
    public void setPIMAppConfig(MaaS360PIMAppConfig pimappConfig);


    /*
     * Set First party app info
     */
    public void setFirstPartyAppContext(MaaS360FirstPartyAppContext maaS360FirstPartyAppContext);
}
