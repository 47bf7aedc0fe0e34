package app.device;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.common.PermissionPrompts;
import app.listeners.Person;
import app.log.AppLogger;
import app.session.SametimePreferences;
import app.session.SametimeSession;

import com.ibm.android.sametime.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Utility functions related to audio/video calls
 */
public final class CallUtils {

    // the patterns are only compiled to check them; the results are not kept
    static {
        try {
            Pattern.compile("(([\\+]{0,1})(((\\(\\d{1,}\\))|-|\\d){3,})((,([\\*#\\d]{1,})){0,}))", Pattern.CASE_INSENSITIVE);
        } catch (Exception e) {
            AppLogger.fine("telPattern pattern exception: %s", e);
        }
        try {
            Pattern.compile("(osmo://)([\\+]{0,1})(((\\(\\d{1,}\\))|-|\\d){3,})((,([\\*#\\d]{1,})){0,})", Pattern.CASE_INSENSITIVE);
        } catch (Exception e) {
            AppLogger.fine("osmoPattern pattern exception: %s", e);
        }
    }


    public static TelephonyManager getTelephonyManager(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static boolean isPhoneNumber(String addr) {
        return !TextUtils.isEmpty(addr) && Patterns.PHONE.matcher(addr).matches();
    }

    /**
     * return a pure telephone number from input of <extension>/<telNum>
     */
    public static String extractPhoneNumber(String telUrl) {

        String telNum = telUrl;

        // String separator
        String separator = "/";
        // Null input, or input without "/", is returned unchanged.
        if (telUrl != null && telUrl.contains(separator)) {

            // split, trim and take the last part that is a phone number
            String[] numberParts = telUrl.split(separator);
            int size = numberParts.length;

            // This scans from the last part backwards, so for "a/b/c" the rightmost part that
            // matches Patterns.PHONE wins. If no part matches, the whole input is returned.
            for (int i = size - 1; i + 1 > 0; i--) {

                // Blank parts fail isPhoneNumber, so they are skipped.
                String number = (numberParts[i] != null) ? numberParts[i].trim() : null;

                if (isPhoneNumber(number)) {
                    telNum = number;
                    break;
                }

            }

        }

        return telNum;
    }

    /**
     * start sip a/v call
     *
     * @param dest a/v call to the dest address
     * @param ctx  context
     * @return -1 if either dest, session or context is null or video calls are not available,
     *         otherwise the code returned by addBuddyGroup (0 when the network check fails)
     */
    public static int startVideoCall(String dest, Context ctx) {
        // The branches below leave ret at 0 when the network check fails, so only the AV init
        // error is shown and no connect-fail toast follows.
        final boolean isVideo = true;

        AppLogger.fine("Audio/Video call dest = %s, isVideo = true", dest);

        int ret = 0;
        SametimeSession session = SametimeSession.getCurrent();
        boolean networkOK = AvCallUtils.isNetworkAvailableForAv(ctx);
        // Each null dest, session or context returns -1. The network check above has already run
        // with ctx, even when ctx is null.
        if (dest != null && session != null && ctx != null) {
            // When the network is down, this branch is still entered so that the init error is
            // shown instead of "video call is not available".
            if (!networkOK || AvCallUtils.canStartVideoChat(ctx)) {
                if (networkOK) {
                    AppLogger.fine("startVideoChat, calleeId = " + dest);
                    ret = session.getAvCallManager().startChat(dest, isVideo);
                } else {
                    AvCallUtils.showAvInitError(ctx);
                }
            } else {
                AppLogger.fine("video call is not available");
                ret = -1;
            }
        } else {
            AppLogger.fine("call failed, session or input is null");
            ret = -1;
        }
        // Any nonzero code is treated as failure here, including codes from addBuddyGroup other
        // than -1.
        if (ret != 0) {
            showConnectFailToast(ctx);
        }
        return ret;
    }


    /**
     * Checks if the current device has telephony features.
     * @param context application context to pull TelephonyManager from.
     * @return true if the current device has telephony features.  This does
     * <b>not</b> indicate whether the system has working access to a
     * telephone network.
     */
    public static boolean hasTelephony(Context context) {
        try {
            // A null manager or any other exception while reading the phone type is logged and
            // reported as no telephony.
            TelephonyManager manager = getTelephonyManager(context);
            return manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        catch (Exception e) {
            AppLogger.logException(e, "getPhoneType");
        }
        return false;
    }


    /**
     * @return errno = -1; success = 0;
     */
    public static int makePhoneCall(String telUrl, Fragment fragment, boolean overrideSut) {

        // Before API 23, CALL_PHONE is granted at install time, so no runtime check is needed.
        if (Build.VERSION.SDK_INT < 23)
            return startNativeCall(telUrl, fragment, overrideSut);
        else {
            SametimeSession session = SametimeSession.getCurrent();
            if (session != null) {
                Context context = session.getContext();
                if (PermissionPrompts.isPermissionGranted(context, Manifest.permission.CALL_PHONE))
                    return startNativeCall(telUrl, fragment, overrideSut);
                else {
                    // This only starts the permission prompt. The call is not retried here once
                    // permission is granted, so the caller sees -1.
                    PermissionPrompts.launchPermissionRequest(context, Manifest.permission.CALL_PHONE);
                    AppLogger.fine("Unable to make phone call.  CALL_PHONE Permission requested");
                }
            } else
                AppLogger.fine("Unable to make phone call. Not a valid session");

            return -1;
        }
    }
    
    public static void showConnectFailToast(Context ctx) {

        if (ctx != null) {
            String error = ctx.getString(R.string.MSG_CALL_FAIL_CONNECT);
            Toast.makeText(ctx, error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     *
     * @return -1 for fail
     */
    public static int startCallTo(Person dest, final Fragment fragment) {

        final String div = "call failed, session or input is null";
        AppLogger.fine("destination: %s", dest);

        int ret = 0;
        SametimeSession session = SametimeSession.getCurrent();
        // fragment is dereferenced below without a null check once dest and session are present.
        if ((dest != null) && (session != null)) {

            Context ctx = session.getContext();
            SametimePreferences settings = session.getSettings();
            String audioMode = settings.getDefaultAudioChat();
            boolean forceSUTlite = settings.isForceSUTlite();
            FragmentActivity activity = fragment.getActivity();

            // audio mode "0" asks, "1" uses the app's calls, "2" uses the device phone
            if ( ! AvCallUtils.canUseAvOnNetwork(activity) ) {
                AvCallUtils.showAvInitError(activity);
            } else if (audioMode.equalsIgnoreCase("0")) {
                // The dialog returns 0 while it is open, so a later failure is toasted from its
                // click handler, not here.
                ret = showCallOptionsDialog(ctx, fragment, dest);
            } else if (audioMode.equals("1") && !forceSUTlite && AvCallUtils.isSutAvailable(dest)) {
                // use audio/video chat if possible
                String ringBackNumber = settings.getRingbackNumber();
                boolean isSoftPhone = settings.isRingBackMobile();
                ret = startSutCall(fragment, session, dest.getId(), ringBackNumber, isSoftPhone);
            } else if (audioMode.equalsIgnoreCase("1") && !forceSUTlite && AvCallUtils.canVoiceChatPerson(dest)) {
                // use audio/video chat if possible
                ret = startRallavexAvCall(session, dest.getId());

            } else if (audioMode.equals("1") && (AvCallUtils.isSutLiteAvailable(dest))) {
                String destId = dest.getId();
                String dest2 = dest.getTelephone();
                ret = startSutLiteCall(session, destId, dest2);
            } else if (audioMode.equals("2") && ( AvCallUtils.hasTelephony(ctx.getPackageManager()))) {
                String telNum = dest.getTelephone();
                ret = makePhoneCall(telNum, fragment, true);
            } else {
                ret = showCallOptionsDialog(ctx, fragment, dest);
            }

        } else {
            AppLogger.fine(div);
            ret = -1;
        }

        // Only -1 counts as failure here, unlike startVideoCall, which toasts on any nonzero code.
        if (ret == -1 && fragment != null) {
            showConnectFailToast(fragment.getActivity());
        }

        return ret;
    }

    /**
     * start an app audio call to an address or phone number
     *
     * @return -1 for fail
     */
    public static int makeAudioChat(String dest, Fragment fragment) {

        AppLogger.fine("makeAudioChat with %s", dest);

        int ret;
        SametimeSession session = SametimeSession.getCurrent();
        if ((dest != null) && (session != null)) {

            SametimePreferences settings = session.getSettings();
            // Ringback/alert calls take priority unless forced off by the isForceSUTlite setting.
            // The same dest string is used as both id and number for the fallback.
            if (AvCallUtils.isSutAvailable(dest) && !settings.isForceSUTlite()) {
                ret = startSutCall(fragment, session, dest, settings.getRingbackNumber(), settings.isRingBackMobile());
            } else if (AvCallUtils.isSutLiteAvailable(dest)) {
                ret = startSutLiteCall(session, dest, dest);
            } else {
                ret = -1;
            }
        } else {
            AppLogger.fine("call failed, session or input is null");
            ret = -1;
        }

        if (ret == -1 && fragment != null) {
            showConnectFailToast(fragment.getActivity());
        }

        return ret;
    }

    /**
     * start VP(rallavex) call
     *
     * @return the code returned by addBuddyGroup if both parameters are non null otherwise -1.
     */
    public static int startRallavexAvCall(SametimeSession session, String calleeId) {
        final boolean isVideo = false;
        final String div = "Rallavex AV call failed, session or input is null";
        int ret;

        AppLogger.fine("Rallavex AV click2Call, calleeId = %s", calleeId);
        if ((calleeId != null) && (session != null)) {
            ret = session.getAvCallManager().startChat(calleeId, isVideo);
        } else {
            AppLogger.fine(div);
            ret = -1;
        }
        return ret;
    }

    /**
     * start SUT-Lite call
     *
     * @param telNum   destination phone number
     * @return -1 if session, calleeId or telNum is null otherwise returns value addGroupPresence.
     */
    public static int startSutLiteCall(SametimeSession session, String calleeId, String telNum) {
        final String div = "SUT-Lite call failed, session or input is null";
        // The number is reduced to its last phone-like "/" part. Only that number is sent;
        // calleeId is only checked for null and logged.
        String number = extractPhoneNumber(telNum);
        int ret;

        AppLogger.fine("SUT-Lite calleeId = %s, telNum = %s", calleeId, number);
        if ((calleeId != null) && (number != null) && (session != null)) {
            ret = session.getAvCallManager().placeSutLiteCall(number);
        } else {
            AppLogger.fine(div);
            ret = -1;
        }
        return ret;
    }

    /**
     * start SUT call
     *
     * @return 0 if the alert was sent, otherwise -1
     */
    public static int startSutCall(final Fragment fragment, SametimeSession session, String dest,
                                   String ringBackNum, boolean isRingBackMobile) {
        // If dest has no "/", extractPhoneNumber returns it unchanged.
        String destString = extractPhoneNumber(dest);
        int ret;

        AppLogger.fine("SUT call number = %s, RingBackNumber = %s, isRingBackSoftPhone: %b", destString, ringBackNum, isRingBackMobile);
        if ((destString != null) && (session != null)) {
            if (session.getAvCallManager().startSutCall(destString, ringBackNum, isRingBackMobile)) {
                // when not ringing back on the softphone, show the ring-back number in use
                if (!isRingBackMobile && ringBackNum != null && ringBackNum.length() != 0
                        && fragment!=null && fragment.getActivity() != null) {
                    String message = fragment.getActivity().getString(R.string.CALL_BACK_NUMBER_STATUS);
                    new AlertDialog.Builder(fragment.getActivity()).setTitle(R.string.CHAT_CALL_IN_PROGRESS)
                                    .setMessage(message+"\n("+formatPhoneNumber(ringBackNum)+")")
                                    .setPositiveButton(com.pelrara.android.R.string.ok_button, null)
                                    .create().show();
                }

                ret = 0;
            } else {
                ret = -1;
            }
        } else {
            AppLogger.fine("SUT call failed, null session or null input");
            ret = -1;
        }
        return ret;
    }
    /**
     * Offers the available call options for a person.
     *
     * @param fragment       the source fragment whose context is used to launch the dialog
     * @param dest           party to call
     * @return 0 when the dialog is shown, otherwise the result of makeAudioChatFromDialog
     */
    public static int showCallOptionsDialog(final Context ctx, final Fragment fragment, final Person dest) {

        AppLogger.fine("display call options dialog");

        final List<String> options = new ArrayList<String>();

        // All three app-side paths share one "app audio call" label. makeAudioChatFromDialog picks
        // the actual path again in the same priority order.
        if ( AvCallUtils.canVoiceChatPerson(dest) ||
             AvCallUtils.isSutAvailable(dest) ||
             AvCallUtils.isSutLiteAvailable(dest)) {
            // only adding one category "Audio/Video Call"

            options.add(fragment.getString(R.string.LABEL_APP_AUDIO_CALL));
        }

        // device phone option when the device has telephony and the person a number
        if ( AvCallUtils.hasTelephony(ctx.getPackageManager()) && dest.getTelephone()!=null) {

            Resources resources = ctx.getResources();
            options.add(resources.getString(R.string.DEVICE_PHONE));
        }

        // skip the dialog when there is exactly one choice
        int count = options.size();
        // With a single option, the call starts immediately and its result is returned. With zero
        // or several options, a list dialog is shown and 0 is returned.
        if (count == 1) {

            final String  chosen = options.get(0);
            AppLogger.fine("Only one voice option available: %s", chosen);

            return makeAudioChatFromDialog(chosen, fragment, dest);
        } else {

            // The string array to feed the dialog
            final CharSequence[] items = options.toArray(new String[options.size()]);

            /*
             * Build and display the list
             */
            AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());

            builder.setTitle(fragment.getString(R.string.PREF_DEFAULT_AUDIO_CHAT_SUMMARY)).setItems(items,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // which indexes the same list that built items, so labels and positions
                        // always line up.
                        final String chosen = options.get(which);
                        // This method has already returned 0 by the time the user picks, so
                        // failure is reported here.
                        if (makeAudioChatFromDialog(chosen, fragment, dest) == -1) {
                            showConnectFailToast(fragment.getActivity());
                        }
                    }
                });
            builder.show();
        }

        return 0;
    }

    /**
     * starts the call for the option chosen in the call options dialog
     */
    public static int makeAudioChatFromDialog(String chosen, Fragment fragment, Person dest) {

        AppLogger.fine("RecentVoiceChatsFragment.makeAudioChatFromDialog with option: %s", chosen);

        int ret = -1;

        SametimeSession session = SametimeSession.getCurrent();
        if (session != null ) {

            SametimePreferences settings = session.getSettings();
            boolean forceSUTlite = settings.isForceSUTlite();

            // The match is made on the localized label text, so both labels must stay distinct
            // strings.
            boolean isAppAudioChat =
                    chosen.equals(fragment.getString(R.string.LABEL_APP_AUDIO_CALL));

            if (isAppAudioChat && !forceSUTlite && AvCallUtils.isSutAvailable(dest)) {
                // use audio/video chat if possible
                String destId = dest.getId();
                String ringBackNum = settings.getRingbackNumber();
                boolean isRingBackSoftPhone = settings.isRingBackMobile();
                ret = startSutCall(fragment, session, destId, ringBackNum, isRingBackSoftPhone);
            } else if (isAppAudioChat && !forceSUTlite
                    && AvCallUtils.canVoiceChatPerson(dest)) {
                // use audio/video chat if possible
                ret = startRallavexAvCall(session, dest.getId());
            } else if (isAppAudioChat && AvCallUtils.isSutLiteAvailable(dest)) {
                String destId = dest.getId();
                String dest2 = dest.getTelephone();
                ret = startSutLiteCall(session, destId, dest2);

            } else if (chosen.equals(fragment.getString(R.string.DEVICE_PHONE))) { //phone or mobile check before show option, no need to check again
                String telNum = dest.getTelephone();
                ret = makePhoneCall(telNum, fragment, true);
            }
        }

        return ret;
    }


    /**
     * start native phone call
     *
     * @return 0 on success otherwise -1
     */
    public static int startNativeCall(String telUrl, Fragment fragment, boolean overrideSUT) {

        AppLogger.fine("Native call number = %s, overrideSUT = %b", telUrl, overrideSUT);

        int ret;

        if (telUrl != null) {
            String number = telUrl;

            // String separator
            String separator = "/";

            // Only a "/" after the first character splits the input. Everything after the first
            // "/" is dialled, not the last phone-like part as in extractPhoneNumber.
            if (telUrl.indexOf(separator.charAt(0)) > 0) {
                number = telUrl.substring(telUrl.indexOf(separator.charAt(0)) + 1).trim();
            }

            // open the dialer with the number
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
            Activity activity = fragment.getActivity();
            if (activity != null) {
                activity.startActivity(intent);
            }

            // 0 is returned even when the fragment has no activity and nothing was opened.
            // overrideSUT is only logged.
            ret = 0;
        } else {
            AppLogger.fine("Unable to make phone call.  Number is null.");
            ret = -1;
        }
        return ret;
    }

    public static String formatPhoneNumber(String number) {

        // The country-aware formatNumber overload exists from API 21. Older devices use the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return formatPhoneNumberForCountry(number, Locale.getDefault().getCountry());
        } else {
            return PhoneNumberUtils.formatNumber(number);
        }

    }

    /**
     * Callers must ensure API 21 or later, as formatPhoneNumber does.
     */
    @SuppressLint("NewApi")
    public static String formatPhoneNumberForCountry(String number, String country) {

        return PhoneNumberUtils.formatNumber(number, country);
    }
}
