package host.engine;

import com.rallavex.mfw.sdk.PLCM_MFW_Event;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the media engine (outside code that can't be had): the native getters of an event
 * the engine posts, answering the values the stand-in engine (ShadowMfwsdk) gave it. Getters no
 * caller reads are left to Robolectric's defaults.
 */
@Implements(PLCM_MFW_Event.class)
public class ShadowMfwEvent {
    public int type;
    public int callHandle = -1;
    public int callMode;
    public String regId;
    public String reasonText;
    public String placeId;
    public String sipCallId;
    public String calleeName;
    public String callerName;

    @Implementation
    protected int GetEventType() { return type; }

    @Implementation
    protected int GetCallHandleValue() { return callHandle; }

    @Implementation
    protected int GetCallMode() { return callMode; }

    @Implementation
    protected String GetRegId() { return regId; }

    @Implementation
    protected String GetReasonText() { return reasonText; }

    @Implementation
    protected String GetPlaceId() { return placeId; }

    @Implementation
    protected String GetSipCallId() { return sipCallId; }

    @Implementation
    protected String GetCalleeDisplayName() { return calleeName; }

    @Implementation
    protected String GetCallerDisplayName() { return callerName; }

    @Implementation
    protected String GetPeerName() { return callerName; }
}
