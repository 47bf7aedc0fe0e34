package host.engine;

import com.rallavex.mfw.sdk.PLCM_MFW_AnswerParam;
import com.rallavex.mfw.sdk.PLCM_MFW_CoreHandle;
import com.rallavex.mfw.sdk.PLCM_MFW_Event;
import com.rallavex.mfw.sdk.PLCM_MFW_EventQ;
import com.rallavex.mfw.sdk.PLCM_MFW_KVList;
import com.rallavex.mfw.sdk.PLCM_MFW_Key;
import com.rallavex.mfw.sdk.PLCM_MFW_LogCallback;
import com.rallavex.mfw.sdk.mfwsdk;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;

/**
 * Stand-in for the media engine behind mfwsdk (19 native libraries that can't be had): a plain
 * signalling engine with no media. It keeps the event queue it is given and posts the events the
 * app waits for: registration (1, with the registered SIP user as registration id),
 * unregistration (3), an incoming call (4) when the far end dials a registered softphone
 * ({@link #dial}), connected (12) after AnswerCall or Resume, hold (9) after Hold and closed (8)
 * after TerminateCall/RejectCall or a far-end hang-up ({@link #hangUp}). Native methods not
 * written here keep Robolectric's defaults (0, null), i.e. succeed without media.
 */
@Implements(mfwsdk.class)
public class ShadowMfwsdk {
    /** A call the engine knows, by call handle. */
    static final class Call {
        final PLCM_MFW_CoreHandle core;
        final String placeId;
        final String sipCallId;
        final String caller;
        final String callee;
        int mode;
        boolean connected;
        boolean held;

        Call(PLCM_MFW_CoreHandle core, String placeId, String sipCallId, String caller, String callee, int mode) {
            this.core = core;
            this.placeId = placeId;
            this.sipCallId = sipCallId;
            this.caller = caller;
            this.callee = callee;
            this.mode = mode;
        }
    }

    private static final Map<String, PLCM_MFW_CoreHandle> registered = new HashMap<>();
    private static final Map<Integer, Call> calls = new HashMap<>();
    private static final Map<PLCM_MFW_CoreHandle, PLCM_MFW_EventQ> queues = new HashMap<>();
    private static int nextHandle = 1;

    @RealObject private mfwsdk realObject;

    @Resetter
    public static synchronized void reset() {
        registered.clear();
        calls.clear();
        queues.clear();
        nextHandle = 1;
    }

    @Implementation
    protected int InitializeJNI(PLCM_MFW_EventQ eventQ, PLCM_MFW_LogCallback log, PLCM_MFW_KVList kv, Integer errorCode) {
        synchronized (ShadowMfwsdk.class) {
            realObject.mCoreHandle = nextHandle++;
            queues.put((PLCM_MFW_CoreHandle) realObject, eventQ);
        }
        return 0;
    }

    @Implementation
    protected void Destroy() {
        synchronized (ShadowMfwsdk.class) {
            queues.remove(realObject);
            registered.values().removeIf(core -> core == realObject);
            calls.values().removeIf(call -> call.core == realObject);
        }
    }

    @Implementation
    protected static PLCM_MFW_KVList CreateKVList() {
        return new PLCM_MFW_KVList();
    }

    @Implementation
    protected static String GetVersion() {
        return "engine stand-in";
    }

    @Implementation
    protected int RegisterClient(PLCM_MFW_KVList kv) {
        String user = kv.GetValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_KEY_SIP_UserName);
        if (user == null || user.isEmpty()) {
            post(core(), 2, -1, null, "no SIP user name", user);
            return 0;
        }
        synchronized (ShadowMfwsdk.class) {
            registered.put(user, core());
        }
        post(core(), 1, -1, null, "", user);
        return 0;
    }

    @Implementation
    protected int UnRegisterClient(PLCM_MFW_KVList kv) {
        String regId = kv.GetValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_KEY_REG_ID);
        synchronized (ShadowMfwsdk.class) {
            registered.remove(regId);
        }
        post(core(), 3, -1, null, "unregistered", regId);
        return 0;
    }

    @Implementation
    protected int AnswerCall(int callHandle, int callMode, PLCM_MFW_AnswerParam answerParams) {
        Call call = call(callHandle);
        if (call == null) {
            return -1;
        }
        call.mode = callMode;
        call.connected = true;
        post(call.core, 12, callHandle, call, "", null);
        return 0;
    }

    @Implementation
    protected int TerminateCall(int callHandle) {
        return close(callHandle, "Terminated");
    }

    @Implementation
    protected int RejectCall(int callHandle, int reason, String redirect) {
        return close(callHandle, "Rejected");
    }

    @Implementation
    protected int Hold(int callHandle) {
        Call call = call(callHandle);
        if (call == null || !call.connected) {
            return -1;
        }
        call.held = true;
        post(call.core, 9, callHandle, call, "", null);
        return 0;
    }

    @Implementation
    protected int Resume(int callHandle) {
        Call call = call(callHandle);
        if (call == null || !call.held) {
            return -1;
        }
        call.held = false;
        post(call.core, 12, callHandle, call, "", null);
        return 0;
    }

    /**
     * The far end (the conference server) dials a registered softphone: posts an incoming call (4)
     * to the engine that registered sipUser, with placeId as place id. callMode 0 is audio and
     * video, 1 audio only. Returns the call handle, or -1 when sipUser is not registered.
     */
    public static int dial(String sipUser, String placeId, String caller, int callMode) {
        Call call;
        int handle;
        synchronized (ShadowMfwsdk.class) {
            PLCM_MFW_CoreHandle core = registered.get(sipUser);
            if (core == null) {
                return -1;
            }
            handle = nextHandle++;
            call = new Call(core, placeId, "sip-" + handle + "@" + placeId, caller, sipUser, callMode);
            calls.put(handle, call);
        }
        post(call.core, 4, handle, call, "", null);
        return handle;
    }

    /** The far end hangs up the call on placeId: posts closed (8). Returns false if there is none. */
    public static boolean hangUp(String placeId) {
        Integer handle = null;
        synchronized (ShadowMfwsdk.class) {
            for (Map.Entry<Integer, Call> e : calls.entrySet()) {
                if (e.getValue().placeId.equals(placeId)) {
                    handle = e.getKey();
                }
            }
        }
        return handle != null && close(handle, "Remote hang-up") == 0;
    }

    /** The state of the call on placeId: "connected", "held", "ringing", or null when there is none. */
    public static synchronized String callState(String placeId) {
        for (Call call : calls.values()) {
            if (call.placeId.equals(placeId)) {
                return call.held ? "held" : call.connected ? "connected" : "ringing";
            }
        }
        return null;
    }

    private PLCM_MFW_CoreHandle core() {
        return (PLCM_MFW_CoreHandle) realObject;
    }

    private static synchronized Call call(int callHandle) {
        return calls.get(callHandle);
    }

    private static int close(int callHandle, String reason) {
        Call call;
        synchronized (ShadowMfwsdk.class) {
            call = calls.remove(callHandle);
        }
        if (call == null) {
            return -1;
        }
        post(call.core, 8, callHandle, call, reason, null);
        return 0;
    }

    /** Builds an event for core and hands it to the queue the engine was given, then notifies it. */
    private static void post(PLCM_MFW_CoreHandle core, int type, int callHandle, Call call, String reason, String regId) {
        PLCM_MFW_EventQ queue;
        synchronized (ShadowMfwsdk.class) {
            queue = queues.get(core);
        }
        if (queue == null) {
            return;
        }
        PLCM_MFW_Event event = new PLCM_MFW_Event(core);
        ShadowMfwEvent values = Shadow.extract(event);
        values.type = type;
        values.callHandle = callHandle;
        values.regId = regId;
        values.reasonText = reason;
        if (call != null) {
            values.placeId = call.placeId;
            values.sipCallId = call.sipCallId;
            values.callMode = call.mode;
            values.callerName = call.caller;
            values.calleeName = call.callee;
        }
        queue.AppendEvent(event);
        queue.Notify();
    }
}
