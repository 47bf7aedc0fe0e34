/*
 * Looks up a named string in an XML resource picked by the default locale's language, falling back
 * first to the base values folder and then to the caller's default. getString and getShareString
 * differ only in which of the two resource file names they pass to loadString. loadString builds
 * the resource path, parses the XML with DOM, and returns the text of the first "string" element
 * whose name attribute matches.
 */
package app.localization;

import app.logging.AppLogger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StringLocalizer {
  public static final String LOG_TAG = "a";
  public static final String PATH_PREFIX = "/com/zalrenex/maas360/android/dlpsdk/localization/values";
  public static final String PATH_FILENAME = "/sdk_strings.xml";
  public static final String AM_PATH_FILENAME = "/sdk_share_strings.xml";

  public static String getString(String name, String defaultVal) {
    return loadString(name, defaultVal, false);
  }

  public static String getShareString(String name, String defaultVal) {
    return loadString(name, defaultVal, true);
  }

  public static String loadString(String name, String defaultVal, boolean amStringRequested) {
    String tag = "string";

    // The language code maps to a folder suffix: "cs" becomes "cs-rCZ", "zh" becomes "zh-rTW" when
    // the full locale string contains "Hant" and "zh-rCN" otherwise, and any other code is used as
    // is.
    String lang = Locale.getDefault().getLanguage();
    if (lang.equals("cs"))
    {
        lang = lang + "-rCZ";
    }
    else if (lang.equals("zh"))
    {
       if(Locale.getDefault().toString().contains("Hant"))
           lang = lang + "-rTW";
       else
           lang = lang + "-rCN";
    }

      String resourceFile = amStringRequested ? AM_PATH_FILENAME : PATH_FILENAME;

    String path;
    // English reads the unsuffixed folder; French, for example, reads PATH_PREFIX + "-fr" +
    // resourceFile.
    if (lang.equals("en")){
        path = PATH_PREFIX + resourceFile;
    } else {
        path = PATH_PREFIX + "-" + lang + resourceFile;
    }

    InputStream file = null;
    try {
        file = StringLocalizer.class.getResourceAsStream(path);
      // A missing localized file falls back to the base folder; if that is missing too, defaultVal
      // is returned unchanged.
      if (file == null) {
          AppLogger.logDebug(LOG_TAG, "SDK Stream not found for locale " + lang);
          //Use the default values folder if the requested language's file is not available
          file = StringLocalizer.class.getResourceAsStream(PATH_PREFIX + resourceFile);
          if(file == null) {
              //return original string if default SDK stream is not found
              AppLogger.logDebug(LOG_TAG, "Default SDK Stream not found");
              return defaultVal;
          }
      }
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      DocumentBuilder db = dbf.newDocumentBuilder();

      Document doc = db.parse(file);
      doc.getDocumentElement().normalize();
      NodeList nodeList = doc.getElementsByTagName(tag);
      for (int i = 0; i < nodeList.getLength(); i++) {
        Node node = nodeList.item(i);
        if (node.getNodeType() == Node.ELEMENT_NODE) {
          Element element = (Element) node;
          // Only the first match counts; with no match, defaultVal comes back as passed in. A
          // matching element with no child makes getFirstChild return null, and the exception this
          // raises is caught below, which keeps defaultVal.
          if (element.getAttribute("name").equals(name)) {
            defaultVal = element.getFirstChild().getTextContent();
            break;
          }
        }
      }
    } catch (Exception e) {
        // Any parse or lookup failure is logged rather than thrown, so the caller still gets
        // defaultVal.
        AppLogger.logError(LOG_TAG, e, "Parsing exception");
    } finally {
        // This runs on every exit that opened a stream, including the early return when only the
        // base file was tried.
        if (file != null) {
            try {
                file.close();
            } catch (IOException e) {
                AppLogger.logError(LOG_TAG, e, "Close exception");
            }
        }
    }
    return defaultVal;
  }
}
