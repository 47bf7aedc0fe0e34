package e.d.a.a.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Url helpers.
 */
public abstract class UrlUtils {
  /**
   * Removes query http parameter 'authType' from the url.
   * @param url Url string that starts with http/https scheme.
   * @return param stripped url.
   */
  public static String stripAuthType(String url) {
    int index = url.indexOf("?authType=");
    if (index < 0) {
      index = url.indexOf("&authType=");
    }
    if (index > -1) {
      int next = url.indexOf('&', index + 1);
      if (next < 0) {
        return url.substring(0, index);
      }
      int keep = url.charAt(index) == '?' ? 1 : 0;
      return url.substring(0, index + keep) + url.substring(next + keep);
    }
    return url;
  }
  
  /**
   * URL encode a string.
   * @param value the string to encode
   * @return the UTF-8 url encoded string, or null if the encoding is not supported
   */
  public static String urlEncode(String value) {
    String encoded = null;
    try {
      // Form encoding: spaces become "+". UTF-8 is always supported on the Java platform.
      encoded = URLEncoder.encode(value, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    return encoded;
    
  }
}
