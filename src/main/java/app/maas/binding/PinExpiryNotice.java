/*
 * Once the base connection class has authenticated and set up a shared secret, asks the MaaS
 * service to show its PIN expiry notification.
 */
package app.maas.binding;

import com.zalrenex.maas360.android.ipc.model.Event;
import com.zalrenex.maas360sdk.util.MaaS360IPCUtils;

import remote.service.ipc.RemoteService;
import sdk.core.SdkManager;

public class PinExpiryNotice extends MaasServiceConnection {

    @Override
    public void performAction(SdkManager maasClient, String sharedSecret, RemoteService ra)
            throws Exception {

        // MaaS still gets this call while it reports not operational, because the base class lets
        // this event through.
        MaaS360IPCUtils.showPINExpiryNotification(ra, sharedSecret);

    }

    @Override
    public Event getEventType() {

        return Event.SHOW_PIN_EXPIRY_NOTIFICATION;
    }

}
