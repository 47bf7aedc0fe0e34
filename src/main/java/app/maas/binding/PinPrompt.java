/*
 * Asks the MaaS service to prompt the user for a PIN, optionally as a PIN reset, after
 * authentication and the shared-secret setup done by the base connection class.
 */
package app.maas.binding;

import com.zalrenex.maas360.android.ipc.model.Event;
import com.zalrenex.maas360sdk.util.MaaS360IPCUtils;

import remote.service.ipc.RemoteService;
import sdk.core.SdkManager;

public class PinPrompt extends MaasServiceConnection {

    /**
     * Set once in the constructor and sent unchanged with each prompt.
     */
    public boolean resetPin = false;

    public PinPrompt(boolean resetPin) {

        this.resetPin = resetPin;
    }

    @Override
    public void performAction(SdkManager maasClient, String sharedSecret, RemoteService ra)
            throws Exception {

        // MaaS gets this prompt even when it reports not operational, because the base class lets
        // PROMPT_FOR_PIN through.
        MaaS360IPCUtils.promptForPIN(ra, sharedSecret, resetPin);
    }

    @Override
    public Event getEventType() {

        return Event.PROMPT_FOR_PIN;
    }

}
