/*
 * Passes clipboard text through a content provider, encrypting it on the way in and decrypting it
 * on the way out, and chooses a localized message for blocked clipboard actions. setEncryptionKey
 * must supply a Base64 key first; without one, encrypt and decrypt return an empty string, so
 * setClipboardText stores "" and getClipboardText returns "". Each call uses AES in ECB mode with
 * PKCS5 padding and Base64 with default flags. blockedTextLocaleMap is filled once in the static
 * block and is looked up first by language_country, then by language alone.
 */
package e.a.a.clipboard;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import app.logging.AppLogger;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class ClipboardHelper {

  public static final String TAG = "a";
  public static final String DEFAULT_BLOCKED_CLIPBOARD_MESSAGE =
      "This action is not allowed as per corporate policy.";
  /**
   * Keys mix bare language codes such as "de" with language_country strings such as "pt_BR"; pairs
   * like Locale.US and Locale.UK both yield "en", so the second put overwrites the first with the
   * same text.
   */
  public static Map blockedTextLocaleMap;
  public static String encodedEncryptionKey;

  static {
    blockedTextLocaleMap = new HashMap();
    blockedTextLocaleMap.put(Locale.US.getLanguage(), DEFAULT_BLOCKED_CLIPBOARD_MESSAGE);
    blockedTextLocaleMap.put(Locale.UK.getLanguage(), DEFAULT_BLOCKED_CLIPBOARD_MESSAGE);
    blockedTextLocaleMap.put(Locale.GERMAN.getLanguage(), "Gemäß Firmenregelsatz ist diese Aktion nicht zulässig.");
    blockedTextLocaleMap.put(Locale.GERMANY.getLanguage(), "Gemäß Firmenregelsatz ist diese Aktion nicht zulässig.");
    blockedTextLocaleMap.put(Locale.FRENCH.getLanguage(), "Cette action n'est pas autorisée par la politique de l'entreprise.");
    blockedTextLocaleMap.put(Locale.FRANCE.getLanguage(), "Cette action n'est pas autorisée par la politique de l'entreprise.");
    blockedTextLocaleMap.put(Locale.ITALIAN.getLanguage(), "Questa azione non è consentita in base alla policy aziendale.");
    blockedTextLocaleMap.put(Locale.ITALY.getLanguage(), "Questa azione non è consentita in base alla policy aziendale.");
    blockedTextLocaleMap.put(Locale.JAPANESE.getLanguage(), "この操作は、社内ポリシーにより許可されません。");
    blockedTextLocaleMap.put(Locale.JAPAN.getLanguage(), "この操作は、社内ポリシーにより許可されません。");
    blockedTextLocaleMap.put(Locale.KOREAN.getLanguage(), "이 작업은 회사 정책에 따라 허용되지 않습니다.");
    blockedTextLocaleMap.put(Locale.KOREA.getLanguage(), "이 작업은 회사 정책에 따라 허용되지 않습니다.");
    // Locale.TRADITIONAL_CHINESE equals Locale.TAIWAN, so this key is "zh_TW" and the Taiwan put
    // below overwrites it with the same text.
    blockedTextLocaleMap.put(Locale.TRADITIONAL_CHINESE.toString(), "根據公司原則，不允許此動作。");
    blockedTextLocaleMap.put("nl_NL", "Deze bewerking is niet toegestaan volgens het bedrijfsbeleid.");
    blockedTextLocaleMap.put("nl_BE", "Deze bewerking is niet toegestaan volgens het bedrijfsbeleid.");
    blockedTextLocaleMap.put("pt_PT", "Esta ação não é permitida de acordo com a política corporativa.");
    blockedTextLocaleMap.put("pt_BR", "Esta ação não é permitida de acordo com a política corporativa.");
    blockedTextLocaleMap.put(Locale.TAIWAN.toString(), "根據公司原則，不允許此動作。");
    blockedTextLocaleMap.put(Locale.CHINESE.getLanguage(), "按公司策略不允许此操作。");
    blockedTextLocaleMap.put("es_ES", "Esta acción no está permitida según la política corporativa.");
    blockedTextLocaleMap.put("cs_CZ", "Tato akce není dle podnikových zásad povolena.");
    blockedTextLocaleMap.put("no_NO", "Denne handlingen er ikke tillatt ifølge bedriftspolicy.");
    blockedTextLocaleMap.put("no_NO_NY", "Denne handlingen er ikke tillatt ifølge bedriftspolicy.");
    blockedTextLocaleMap.put("pl_PL", "Zasady korporacyjne nie zezwalają na wykonywanie tego działania.");
    blockedTextLocaleMap.put("ru_RU", "Это действие не разрешено корпоративной политикой.");
    blockedTextLocaleMap.put("sv_SE", "Åtgärden är inte tillåten enligt företagets policy.");
  }

  @SuppressLint("GetInstance")
  public static String encrypt(String dataString) throws Exception {

    // A null or empty key returns "" before dataString is read, so a null dataString does not
    // throw on this path.
    if (TextUtils.isEmpty(encodedEncryptionKey)) {
      return "";
    }

    byte[] datatoEncrypt = dataString.getBytes();
    // The key is decoded on every call; its decoded length must be 16, 24 or 32 bytes, or init
    // throws and the exception reaches the caller.
    byte[] keyBytes = Base64.decode(encodedEncryptionKey.getBytes(), Base64.DEFAULT);

    SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");

    Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
    cipher.init(Cipher.ENCRYPT_MODE, key);
    byte[] encrypted = cipher.doFinal(datatoEncrypt);
    // Base64.DEFAULT wraps lines and appends a newline, which decrypt's DEFAULT decode accepts.
    return Base64.encodeToString(encrypted, Base64.DEFAULT);

  }

  @SuppressLint("GetInstance")
  public static String decrypt(String encrypted) throws Exception {

    if (TextUtils.isEmpty(encodedEncryptionKey)) {
      return "";
    }

    // A wrong key or corrupted input usually fails the padding check in doFinal, and the exception
    // propagates to the caller.
    byte[] dataToDecrypt = Base64.decode(encrypted.getBytes(), Base64.DEFAULT);
    byte[] keyBytes = Base64.decode(encodedEncryptionKey.getBytes(), Base64.DEFAULT);
    SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");

    Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
    cipher.init(Cipher.DECRYPT_MODE, key);
    byte[] original = cipher.doFinal(dataToDecrypt);
    if (original != null) {
      return new String(original);
    }
    return "";
  }


  public static boolean setClipboardText(Context context, String clipBoardText) {
    // Null or whitespace-only text counts as success, and the provider is never called.
    if ((clipBoardText == null) || (clipBoardText.trim().length() == 0)) {
      return true;
    }

    int retVal = 0;
    try {
      clipBoardText = encrypt(clipBoardText);
      ContentValues values = new ContentValues();

      values.put("clipText", clipBoardText);
      Uri uri = Uri.parse("content://com.zalrenex.maas360.android.clipboard/");
      // update returns the number of rows changed; only exactly 1 counts as success, and any other
      // count logs a warning.
      retVal = context.getContentResolver().update(uri, values, null, null);
      if (retVal == 1) {
        return true;
      }
      AppLogger.logWarn(TAG, "Error while updating maas clipboard");
      return false;
    } catch (Exception ie) {
      AppLogger.logError(TAG, ie, "Error while updating maas clipboard");
    }

    return false;
  }

  public static String getClipboardText(Context context) {
    String retVal = "";
    Cursor cursor = null;
    try {

      Uri uri = Uri.parse("content://com.zalrenex.maas360.android.clipboard/");
      // Only column 0 of the first row is read, whatever columns the provider returns.
      cursor = context.getContentResolver().query(uri, null, null, null, null);
      if (cursor != null && cursor.moveToNext()) {
        // A null or empty value skips decrypt and leaves "". If decrypt throws, the catch logs it
        // and "" is still returned.
        if (!TextUtils.isEmpty(cursor.getString(0))) {
          retVal = decrypt(cursor.getString(0));
        }
      }
    } catch (Exception ie) {
      AppLogger.logError(TAG, ie, "Error while getting from clipboard");
    } finally {
      // The finally block closes the cursor on every path, including after an exception.
      if (cursor != null) {
        cursor.close();
      }
    }
    return retVal;
  }

  /**
   * The string is stored as given and is not decoded or checked until the next encrypt or decrypt;
   * null or empty turns both into no-ops that return "".
   */
  public static void setEncryptionKey(String encodedKey) {
    encodedEncryptionKey = encodedKey;

  }

  /**
   * Example: pt_BR matches "pt_BR" directly; de_AT misses "de_AT" and falls back to "de"; es_MX
   * misses both "es_MX" and "es" and gets the English default.
   */
  public static String getBlockedMessage(Context context) {
    Locale locale = Locale.getDefault();
    String message = (String) blockedTextLocaleMap.get(
      locale.getLanguage() + "_" + locale.getCountry());
    if (message == null) {
      message = (String) blockedTextLocaleMap.get(locale.getLanguage());
    }
    // No map value is empty, so the default applies only when both lookups return null.
    return TextUtils.isEmpty(message) ? DEFAULT_BLOCKED_CLIPBOARD_MESSAGE
            : message;
  }
}
