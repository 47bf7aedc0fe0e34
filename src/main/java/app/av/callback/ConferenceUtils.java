/*
 * Static helpers for the conferencing code: URL encoding, random ids, SIP-safe user ids and
 * phone-number cleanup, and lazily built tables that map service and operation names to small
 * integer ids. It also checks the CPU and front camera and reads conference JSON.
 * getConferenceData accepts conference info either wrapped in a serviceProviderList or flat, and
 * getVideoRoomId builds on it. resolveTurnServers runs DNS lookups off the main thread, then
 * stores the result through the STAvApi singleton and starts SIP client registration, in that
 * order.
 */
package app.av.callback;

import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.belsalor.BelsaLor;
import app.log.AppLogger;

public class ConferenceUtils {
    private static final String CPU_TYPE_ARM = "arm";
    /**
     * Needed in addition to "arm" because 64-bit ARM reports "aarch64", which does not contain
     * "arm".
     */
    private static final String CPU_TYPE_ARM64 = "aarch64";

    /**
     * Both tables start null and are filled on the first lookup by getServiceId or getOperationId;
     * calling an init method again replaces the whole map.
     */
    public static HashMap serviceIds;
    public static HashMap operationIds;

    /**
     * Returns null only if UTF-8 is reported unsupported; a malformed %-escape makes URLDecoder
     * throw IllegalArgumentException, which is not caught here.
     */
    public static String urlDecode(String s) {
        String result = null;
        try {
            result = URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            AppLogger.warning("UnsupportedEncodingException");
        }
        return result;
    }

    /**
     * Form-style encoding: spaces become '+', so "a b&c" turns into "a+b%26c". Null is returned
     * only when UTF-8 is reported unsupported.
     */
    public static String urlEncode(String s){
        String result = null;
        try {
            result = URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            AppLogger.warning("UnsupportedEncodingException");
        }
        return result;
    }

    public static String randomUuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * Builds 10 lowercase hex digits. For each digit it scales a random double to [0, 1000), takes
     * it modulo 16 and floors it, giving 0..15; for example 0.5234 gives 523.4, modulo 16 gives
     * 11.4, floor 11, digit "b".
     */
    public static String randomHexString() {
        String s = "";
        for (int k = 0; k < 10; k++) {
            s += Integer.toHexString((int) Math.floor((Math.random() * (double) 1000) % (double) 16));
        }
        return s;
    }

    /**
     * Returns null for any name not in the table, so callers that unbox the result must know the
     * key exists.
     */
    public static Integer getOperationId(String key) {
        if (operationIds == null) {
            initOperationIds();
        }
        return (Integer) operationIds.get(key);
    }

    public static void initOperationIds() {
        operationIds = new HashMap();
        operationIds.put("userPolicies", 0);
        operationIds.put("info", 1);
        operationIds.put("watchlist", 2);
        operationIds.put("GETdevices", 3);
        operationIds.put("connect", 4);
        operationIds.put("callStarted", 5);
        operationIds.put("participantServiceError", 6);
        operationIds.put("incomingCallAccepted", 7);
        operationIds.put("participantAdded", 8);
        operationIds.put("participantConnecting", 9);
        operationIds.put("participantConnected", 10);
        operationIds.put("participantPropertyChange", 11);
        operationIds.put("participantDisconnected", 12);
        operationIds.put("callTerminated", 13);
        operationIds.put("providerList", 14);
        operationIds.put("providerProperties", 15);
        operationIds.put("callMuted", 16);
        operationIds.put("callUnmuted", 17);
        operationIds.put("participantMutedByModerator", 18);
        operationIds.put("participantUnmutedByModerator", 19);
        operationIds.put("participantMuted", 20);
        operationIds.put("participantUnmuted", 21);
        operationIds.put("requestUnMute", 22);
        operationIds.put("participantMuteLocked", 23);
        operationIds.put("participantMuteUnlocked", 24);
        operationIds.put("callLocked", 25);
        operationIds.put("callUnlocked", 26);
        operationIds.put("participantBeginTalking", 27);
        operationIds.put("participantEndTalking", 28);
        operationIds.put("participantPaused", 29);
        operationIds.put("participantResumed", 30);
        operationIds.put("callInviteResponse", 31);
        operationIds.put("videoRoomList", 32);
        operationIds.put("find", 33);
    }

    /**
     * Removes only '-', '(', ')' and spaces and keeps every other character, including '+' and
     * '.'; for example "(555) 123-4567" becomes "5551234567". An empty string stays empty.
     */
    public static String stripPhoneNumber(String number) {
        if (number == null)
            return null;
        String returnNumber = "";
        for (int x = 0; x < number.length(); x++) {
            if (number.charAt(x) == '-' || number.charAt(x) == '('
                    || number.charAt(x) == ')' || number.charAt(x) == ' ') {
                continue;
            }
            returnNumber += number.charAt(x);
        }
        return returnNumber;
    }

    /**
     * Turns a login id into the user part of a SIP URI: characters a SIP user part may not hold
     * (such as '@' or a space) are escaped as %XX of their UTF-8 bytes. Null stays null.
     */
    public static String formatUserId(String userId) {
        if (userId == null)
            return null;
        StringBuilder sb = new StringBuilder();
        // Works byte by byte on the trimmed UTF-8 form, so a non-ASCII character yields one escape
        // per byte; "a b@x" becomes "a%20b%40x" and "é" becomes "%C3%A9", because masking with
        // 0xff puts bytes above 0x7F outside every allowed range.
        for (byte b : userId.trim().getBytes(java.nio.charset.StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xff);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || "-_.!~*'()&=+$,;?/".indexOf(c) >= 0) {
                sb.append(c);
            } else {
                sb.append('%').append(String.format("%02X", b & 0xff));
            }
        }
        return sb.toString();
    }

    public static Integer getServiceId(String key) {
        if (serviceIds == null)  {
            initServiceIds();
        }
        return (Integer) serviceIds.get(key);
    }

    /**
     * Accepts any os.arch containing "arm" or "aarch64", so "armv7l" passes and "x86_64" fails;
     * the ABI values are only logged.
     */
    public static boolean isCpuSupported() {
        String cpu = System.getProperty("os.arch");

        if (!cpu.contains(CPU_TYPE_ARM) && !cpu.contains(CPU_TYPE_ARM64)) {
            AppLogger.info("CPU " + cpu + " not supported for AV.");
            AppLogger.fine("isCPUsupported false, cpu = " + cpu +
                    "CPU.ABI = " + Build.CPU_ABI +
                    "CPU.ABI2 = " + Build.CPU_ABI2
            );
            return false;
        } else {
            AppLogger.info("CPU is " + cpu);
            return true;
        }
    }

    /**
     * Returns false when the STAvApi instance, its app context or its package manager is missing;
     * otherwise returns the package manager's front-camera feature flag.
     */
    public static boolean hasFrontCamera() {
        boolean frontAvailable = false;

        STAvApi inst;
        if((inst = STAvApi.getInstance()) != null && inst.getAppContext() != null) {
            PackageManager manager = inst.getAppContext().getPackageManager();
            if (manager != null) {
                frontAvailable = manager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
            }

            return frontAvailable;
        }

        return false;
    }

    public static void initServiceIds() {
        serviceIds = new HashMap();
        serviceIds.put("conference", 0);
        serviceIds.put("policies", 1);
        serviceIds.put("user", 2);
        serviceIds.put("watchlist", 3);
        serviceIds.put("call", 4);
        serviceIds.put("error", 5);
        serviceIds.put("quickfind", 6);
    }

    /**
     * Returns the first entry whose partId equals key; for keys starting with "guest", an entry
     * whose status equals key also matches. Returns null when nothing matches.
     */
    public static BelsaLor findEntry(List list, String key) {
        // Casts every element to BelsaLor, so the list must hold only that type; key is the
        // receiver of equals, so a null partId or status on an entry simply does not match.
        int n = list.size();
        for (int x = 0; x < n; x++) {
            BelsaLor o = (BelsaLor) list.get(x);
            if (key.equals((o).partId)
                    || (key.startsWith("guest") && key.equals((o).status))) {
                return o;
            }
        }
        return null;
    }

    /**
     * Writes the action and one "key: state" line per entry into a single fine-level log message.
     */
    public static void dumpCallList(HashMap list, STAvApi.ListAction action) {
        StringBuffer dump = new StringBuffer();
        dump.append("dumpConferenceCallList: " + action + "\n");

        for (Map.Entry<String, CallSession> e : (Set<Map.Entry>) list.entrySet()) {
            dump.append(e.getKey() + ": ");
            if (e.getValue() != null) {
                dump.append(e.getValue().getState() + "\n");
            }
        }
        AppLogger.fine(dump.toString());
    }

    /**
     * With a serviceProviderList wrapper, it looks up the named service inside the wrapper and
     * reads key there; an empty serviceName means ConferenceService's full class name. Otherwise
     * it reads key from the object itself. In both cases "optionValues" is read as a JSONArray and
     * any other key as a JSONObject.
     */
    public static Object getConferenceData(JSONObject conferenceInfoObj, String serviceName, String key) {

        if (conferenceInfoObj == null || TextUtils.isEmpty(key)) {
            return null;
        }

        Object returnObject = null; // JSONObject or JSONArray depends on the input
        try {
            // Depends on input data format to give correct return data type
            if (conferenceInfoObj.has("serviceProviderList")) {
                if (TextUtils.isEmpty(serviceName)) {
                    serviceName = "com.ibm.mediaserver.telephony.conferencing.service.ConferenceService";
                }
                 JSONObject serviceProvider = conferenceInfoObj.getJSONObject("serviceProviderList").getJSONObject(serviceName);
                if (serviceProvider != null) {
                    if ("optionValues".equals(key)) {
                        returnObject = serviceProvider.getJSONArray(key);
                    } else {
                        returnObject = serviceProvider.getJSONObject(key);
                    }
                }
            } else {
                if ("optionValues".equals(key)) {
                    returnObject = conferenceInfoObj.getJSONArray(key);
                } else {
                    returnObject = conferenceInfoObj.getJSONObject(key);
                }
            }
        } catch(Exception e) {
            // Any failure, such as a missing key, a missing service or a value of the other type,
            // is logged and turned into null.
            AppLogger.warning("Unable to pull data " + key + " from conferencing info " + conferenceInfoObj);
            AppLogger.warning(Log.getStackTraceString(e));
            return null;
        }

        return returnObject;
    }

    /**
     * Returns the room id, or an empty string when none is found, never null. Wrapped info reads
     * the videoRoomIds object and prefers its "CIF" entry over "HD"; flat info takes the first
     * optionValues element if it is a String. Null info falls to the flat branch, gets null back
     * and returns "".
     */
    public static String getVideoRoomId(JSONObject conferenceInfo) {
        try {
            if (conferenceInfo != null && conferenceInfo.has("serviceProviderList")) {

                JSONObject reqRoomID = (JSONObject)getConferenceData(conferenceInfo,
                       "com.ibm.mediaserver.telephony.conferencing.service.ConferenceService", "videoRoomIds");

                if (reqRoomID != null) {
                    if (reqRoomID.has("CIF")) {
                        return reqRoomID.getString("CIF");
                    } else if(reqRoomID.has("HD")) { // fallback when no CIF room is available
                        return reqRoomID.getString("HD");
                    }
                }
            }
            else {
                JSONArray roomIdOpt = (JSONArray)getConferenceData(conferenceInfo,
                        "com.ibm.mediaserver.telephony.conferencing.service.ConferenceService", "optionValues");

                // An empty optionValues array makes get(0) throw JSONException, which the catch
                // below turns into the empty-string result.
                if(roomIdOpt != null && roomIdOpt.get(0) instanceof String) {
                    return (String)roomIdOpt.get(0);
                }
            }
        } catch (JSONException e) {
            AppLogger.fine("getVideoRoomId: failed on getting video room ID %s", e.toString());
        }

        AppLogger.fine("getVideoRoomId: failed.");
        return "";
    }

    /**
     * Resolves the configured TURN hosts on an AsyncTask worker thread, then on the main thread
     * hands the result to STAvApi before starting SIP registration, so registration waits for
     * every lookup to finish.
     */
    public static void resolveTurnServers(final HashMap turnServers) {
        AsyncTask<Object, Void, HashMap> task = new AsyncTask<Object, Void, HashMap>() {
            @Override
            protected HashMap doInBackground(Object... params) {

                // The list order fixes the protocol: index 0 is tcp, 1 is udp and 2 is tls,
                // matching the switch below, so the list and the switch must change together.
                List<String> serverList = Arrays.asList((String) turnServers.get("av.TurnServerTcpHost"),
                        (String) turnServers.get("av.TurnServerUdpHost"),
                        (String) turnServers.get("av.TurnServerTlsHost"));

                HashMap servers = new HashMap();
                for (int i = 0; i < 3; i++) {
                    String protocol = null;
                    String domainAddress = serverList.get(i);
                    if (TextUtils.isEmpty(domainAddress) || "0.0.0.0".equals(domainAddress)) {
                        continue; // No turn server info, no need to do DNS lookup
                    }
                    switch (i) {
                        case 0: {
                            protocol = "tcp";
                            break;
                        }
                        case 1: {
                            protocol = "udp";
                            break;
                        }
                        case 2: {
                            protocol = "tls";
                            break;
                        }
                    }
                    try {
                        InetAddress inetAddress = InetAddress.getByName(serverList.get(i));
                        if (inetAddress != null) {
                            String hostAddr = inetAddress.getHostAddress();
                            AppLogger.fine("nslookup: [%s], %s = %s", protocol, serverList.get(i), hostAddr);
                            if ("0.0.0.0".equals(hostAddr)) {
                                servers.put(protocol, true);
                            }
                        }
                    } catch (UnknownHostException e) {
                        // A failed lookup is only logged, and the loop goes on with the next
                        // protocol.
                        AppLogger.fine("nslookup: Unable to find IP address of %s", serverList.get(i));
                    }
                }
                return servers;
            }
             protected void onPostExecute(HashMap servers) {
                // If the STAvApi singleton is gone when the lookups finish, the result is dropped
                // and registration is not started.
                if (STAvApi.getInstance() == null)
                    return;
                 STAvApi.getInstance().setTurnHostResolved(servers);
                 AppLogger.fine("nslookup: start softphone registration");
                 STAvApi.getInstance().registerSipClients();
            }
        };

        task.execute(null, null, null);
    }
}
