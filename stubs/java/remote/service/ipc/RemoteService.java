package remote.service.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the MDM host app's IPC interface (AIDL-style), with the calls the SDK makes. The host
 * app can't run here: Stub.asInterface hands back an implementation only when one lives in this
 * process (a service bound in a test); a binder of another process has no proxy and gives null.
 * Replies are the encrypted String[] the SDK decodes (class name, payload).
 */
public interface RemoteService extends IInterface {

    String DESCRIPTOR = "remote.service.ipc.RemoteService";

    String[] authenticate510(String appId, String appKey, int ipcLibVersion) throws RemoteException;

    byte[] keyExchange(byte[] clientToken) throws RemoteException;

    String[] getMaaS360Context() throws RemoteException;

    String[] getSelectiveWipeStatus() throws RemoteException;

    String[] getDeviceSecurityInfo() throws RemoteException;

    String[] getPolicies() throws RemoteException;

    String[] getUserGroupInfo() throws RemoteException;

    String[] getDeviceIdentityAttributes() throws RemoteException;

    String[] getAppConfiguration() throws RemoteException;

    String[] getThirdPartyCertPinningInfo() throws RemoteException;

    String[] getMaaS360DeviceNetworkState() throws RemoteException;

    String[] getMaaS360IPCEncrypyionInfo() throws RemoteException;

    String[] getPIMAppConfig() throws RemoteException;

    String[] getDocsAppConfig() throws RemoteException;

    String[] getBrowserAppConfig() throws RemoteException;

    String[] getKioskAppConfig() throws RemoteException;

    String[] getFirstPartyAppContext() throws RemoteException;

    String[] getMaaS360SupportInfoForApp() throws RemoteException;

    String[] getRemoveMDMControlStatus() throws RemoteException;

    String[] getMaaS360GatewayConnectionInfo(String[] gatewayGuid) throws RemoteException;

    boolean hasSSOTimerExpired(String[] ssoTime) throws RemoteException;

    void checkForSSO(String[] ssoTime) throws RemoteException;

    void promptForPIN() throws RemoteException;

    void showPINExpiryNotification() throws RemoteException;

    void promptUserForHostName(String host, int requestCode) throws RemoteException;

    void showGatewayCredsActivity(boolean inForeground, String[] gatewayGuid) throws RemoteException;

    void disconnectMaaS360Gateway(String[] gatewayGuid) throws RemoteException;

    void reconnectMaaS360Gateway(String[] gatewayGuid) throws RemoteException;

    void promptUserForWebsiteCred(String[] param) throws RemoteException;

    abstract class Stub extends Binder implements RemoteService {

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static RemoteService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof RemoteService ? (RemoteService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
