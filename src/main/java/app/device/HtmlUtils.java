/*
 * Converts chat message text between plain, URL-encoded and HTML forms, and into Android Spanned
 * text. toSpanned runs emoticon replacement, then normalizeHtml, then strips anchors down to their
 * text before calling Html.fromHtml with an emoticon image getter. setHtmlText and fromHtml fall
 * back to the raw string when parsing or setting fails. replaceImagesWithPrefix rewrites inline
 * images in a body, pairing each new inline image with the next entry of a JSON array and writing
 * that entry to a file through BitmapUtils.
 */
package app.device;

import android.content.Context;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.widget.TextView;

import app.chat.Emoticons;
import app.log.AppLogger;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

public final class HtmlUtils {

    /**
     * Group 1 is the whole anchor and group 2 its text. It only matches anchors whose href is the
     * sole attribute and whose text holds no nested tag.
     */
    public static final Pattern LINK_PATTERN= Pattern.compile("(<a href=\"[^\"]*\">([^<]*)</a>)");
    /**
     * Only the first letter's case varies. The greedy \S* backtracks to the last word boundary, so
     * a trailing period after the link is left out of the match.
     */
    public static final Pattern SCP_PATTERN = Pattern.compile("(i|I)bmscp://\\S*\\b");
    public static final Pattern STM_PATTERN = Pattern.compile("(s|S)tmeetings://\\S*\\b");

    /**
     * True as soon as one non-whitespace character is found; null and empty strings give false.
     */
    public static boolean hasNonWhitespace(String string)
    {
        if (string != null) {
            int length = string.length();
            for (int i = 0; i < length; ++i) {
                if (!Character.isWhitespace(string.charAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Replaces all occurrences of 'from' with 'to' in 'string'.
     * @param string The string to update
     * @param from The string to replace
     * @param to The value to place in each instance of 'from'
     * @return String with all occurrences of 'from' replaced with 'to'
     */
    public static String replaceAll(String string, String from, String to)
    {
        // Null or empty input, a null or empty pattern, or a null replacement returns the string
        // unchanged.
        if (string == null || string.isEmpty() || from == null || from.isEmpty() || to == null) {
            return string;
        }
        if (from.equals(to)) {
            return string;
        }
        StringBuilder sb = new StringBuilder(string.length());
        int a = 0;
        int i = string.indexOf(from);
        // Matches are found left to right without overlap, so replacing "aa" with "b" in "aaa"
        // gives "ba".
        while (i != -1) {
            sb.append(string.substring(a, i));
            sb.append(to);
            a = i + from.length();
            i = string.indexOf(from, a);
        }
        if (a < string.length()) {
            sb.append(string.substring(a));
        }
        return sb.toString();
    }

    /**
     * "\r\n" is handled before "\n" so a CRLF becomes one <br>. Then ".&nbsp;" is undone, so "a.
     * b" becomes "a. &nbsp;b".
     */
    public static String normalizeHtml(String text) {
        text = replaceAll(text, "\r\n", "<br>");
        text = replaceAll(text, "\n", "<br>");
        // Only pairs of spaces are converted, so three spaces give two &nbsp; and one plain space.
        text = replaceAll(text, "  ", "&nbsp;&nbsp;");
        text = replaceAll(text, ".&nbsp;", ". ");
        text = replaceAll(text, "&#39;", "'");
        return text;
    }

    /**
     * The catch returns the input unchanged. Malformed percent sequences make URLDecoder throw
     * IllegalArgumentException, which is not caught here; '+' decodes to a space.
     */
    public static String urlDecode(String p) {
        String p_ = p;
        try {
            p_ = URLDecoder.decode(p_, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        return p_;
    }

    /**
     * URLEncoder uses form encoding, so spaces become '+'.
     */
    public static String urlEncode(String p) {
        String p_ = p;
        try {
            p_ = URLEncoder.encode(p_, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        return p_;
    }

    /**
     * A null prefix makes each written file name start with the current time in milliseconds.
     */
    public static String replaceImages(String body, final JSONArray bitmapsData) {
        return replaceImagesWithPrefix(body, bitmapsData, null);
    }

    /**
     * Convenience routine to replace JSON representation of Images with File name before adding html representation.
     */
    public static String replaceImagesWithPrefix(final String body, final JSONArray bitmapsData, String idPrefix) {
        if (null == body) {
            return null;
        }

        // The scan jumps between occurrences of "<img" and "IMAGE [", taking whichever comes
        // first; text between matches is copied as is.
        int startImgAt = -1;
        boolean isKnownFormat = false;
        int iStartOfImage = body.indexOf("<img");
        // check to see if its the old Sametime format
        int iStartOfKnownImage = body.indexOf("IMAGE [");
        if ((iStartOfKnownImage < iStartOfImage || iStartOfImage == -1) && iStartOfKnownImage != -1) {
            isKnownFormat = true;
            iStartOfImage = iStartOfKnownImage;
        }
        startImgAt=iStartOfImage;
        if (startImgAt < 0) {
            return body;
        }
        int len = body.length();
        StringBuilder result = new StringBuilder(len);
        // i is where the next copy from body begins. count indexes bitmapsData and rises once per
        // match, minus the matches undone below.
        int i = 0;
        int count=0;
        while (startImgAt >= 0 ) {

            if (len > i && len > startImgAt && startImgAt > i) {
                result.append(body.substring(i, startImgAt));
            }
            String imgFound = null;
            if (!isKnownFormat) {
                // If the tag has no '>', imgFound is empty and the tag falls to the branch that
                // copies "<img" literally.
                int endOfImg = body.substring(startImgAt).indexOf('>');
                imgFound = body.substring(startImgAt, startImgAt + endOfImg + 1);
                endOfImg = imgFound.indexOf('>');

                String kbrdTagName = "_kbrd=\"";
                int startOfKeybrdTag = imgFound.indexOf(kbrdTagName);
                if (-1 == startOfKeybrdTag) {
                    kbrdTagName = "keybrd=\"";
                    startOfKeybrdTag = imgFound.indexOf(kbrdTagName);
                }

                int startOfSrc = imgFound.indexOf("src=");
                int startOfNestedImgTag = -1;
                if (-1 != endOfImg) {
                    // Skipping the first four characters ignores the tag's own "<img", so a second
                    // "<img" before the '>' counts as nested.
                    startOfNestedImgTag = imgFound.substring(4).indexOf("<img");
                }

                if (-1 != endOfImg && -1 != startOfSrc && -1 == startOfNestedImgTag) {
                    //This is an newly created in-line image.
                    if (-1 == startOfKeybrdTag) {
                        // A tag with no matching JSON entry, or whose file could not be written,
                        // is dropped from the output.
                        if (null != bitmapsData && bitmapsData.length() > count) {
                            String prefix = idPrefix != null ? idPrefix : String.valueOf(System.currentTimeMillis());
                            try {
                                File tempFile = BitmapUtils.writeComposedImage(prefix + count, bitmapsData.getString(count));
                                if (null != tempFile) {
                                    result.append("<img src=\"");
                                    result.append(tempFile.getName());
                                    result.append("\"/>");
                                }
                            }catch (JSONException e) {
                                AppLogger.fine(e, "htmlToPlainText()");
                            }
                        }
                        // Moves to the tag's '>' so scanning resumes just after it.
                        startImgAt += (imgFound.length() - 1);
                    } else {
                        // A keyboard tag is replaced by its attribute value, and _kbrd is looked
                        // for before keybrd. Example: <img _kbrd=":)" src="a.png"> gives :).
                        String kbrdTag = body.substring(startImgAt);
                        kbrdTag = body.substring(startImgAt, kbrdTag.indexOf('>') + 1 + startImgAt);
                        int posOfKbrd = kbrdTag.indexOf(kbrdTagName);
                        result.append(kbrdTag.substring(posOfKbrd + kbrdTagName.length(), posOfKbrd + kbrdTag.substring(posOfKbrd + kbrdTagName.length()).indexOf('\"') + kbrdTagName.length()));
                        // A tag resumes after '>', whether or not it ends in "\" />".
                        startImgAt += (kbrdTag.length() - 1);
                    }
                } else {
                    // Copies only "<img" and resumes after it. count is lowered so the coming
                    // increment leaves the next inline image on the same JSON entry.
                    int iEndOfImg = startImgAt + 3;
                    //This is an image that found had an image inside of it.
                    result.append(body.substring(startImgAt, iEndOfImg+ 1));
                    count--;
                    startImgAt = iEndOfImg;
                }
            }else {
                //Strip off the Image old style Sametime Transcript and look for a ']'
                int closeImgAt = body.substring(startImgAt).indexOf(']');
                // Without a closing ']', only "IMAGE [" is copied and scanning resumes after the
                // '['. Otherwise everything through the ']' is copied.
                if (-1 == closeImgAt) {
                    closeImgAt = 6;
                    imgFound = "IMAGE [";
                    result.append(imgFound);
                    startImgAt += closeImgAt  ;
                } else {
                    imgFound = body.substring(startImgAt, startImgAt + closeImgAt + 1);
                    result.append(imgFound);
                    startImgAt += (imgFound.length() - 1);
                }
            }

            i = startImgAt + 1;
            if(len > i) {
                iStartOfImage = body.substring(i).indexOf("<img");
                iStartOfKnownImage = body.substring(i).indexOf("IMAGE [");
                isKnownFormat = false;
                if ((iStartOfKnownImage < iStartOfImage || iStartOfImage == -1) && iStartOfKnownImage != -1) {
                    isKnownFormat = true;
                    iStartOfImage = iStartOfKnownImage;
                }
                // Indices from the substring are relative to i, so i is added back to get a
                // position in body.
                startImgAt = iStartOfImage != -1 ? iStartOfImage + i : -1;
            }else{
                //There is no more of the string left to parse.
                startImgAt = -1;
            }
            count++;
        }

        // Appends whatever follows the last match.
        if (startImgAt == -1 && i < len) {
            result.append(body.substring(i));
        }

        return result.toString();
    }


    public static Spanned toSpanned(Context context, String html) {
        if (context == null)
            return null;

        html = Emoticons.replaceEmoticons(html);
        // Update the html so we can add images easILY.
        html = HtmlUtils.normalizeHtml(html);

        // Replace each link with its text.
        Matcher m = LINK_PATTERN.matcher(html);
        // The matcher runs over the string as it was before the loop, and each replace changes
        // every copy of that anchor at once.
        while (m.find()) {
            html = html.replace(m.group(1), m.group(2));
        }

        return Html.fromHtml(html, Emoticons.createImageGetter(context), null);
    }

    public static void setHtmlText(TextView view, String html) {
        if (view == null)
            return;

        // Parsing goes through fromHtml below, so a parse failure already yields the raw text; the
        // catch here covers TextView rejecting the spans.
        Spanned text = HtmlUtils.fromHtml(html);
        try {
            view.setText(text);
        } catch (RuntimeException e) {
            AppLogger.log("%s in TextView.setText()\n\thtml=\"%s\"\n\ttext=\"%s\"", e, html, text);
            view.setText(html);
        }
    }

    public static Spanned fromHtml(String html) {
        try {
            return Html.fromHtml(html);
        } catch (Exception e) {
            AppLogger.log("%s in Html.fromHtml", e);
            // The unparsed HTML is shown as plain text, tags included.
            return new SpannableString(html);
        }
    }
}
