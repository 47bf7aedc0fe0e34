package app.chat;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;

import app.device.BitmapUtils;
import app.log.AppLogger;

import com.ibm.android.sametime.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Image tags and emoticons for embedded HTML images.
 * Also provides an ImageGetter for Html.fromHtml for emoticons.
 */
public class Emoticons {

    /**
     * One entry per drawable, named by its canonical spelling; the getter below matches an img src
     * against these names in list order.
     */
    public static final List EMOTICONS = new ArrayList();
    /**
     * Maps every accepted spelling to an img tag whose src is the canonical name in EMOTICONS, so
     * variants such as ":)" and ":-)" share one drawable.
     */
    public static final Map EMOTICON_HTML = new HashMap();
    static {
        EMOTICON_HTML.put(":)","<img src=\":-)\" />" );
        EMOTICON_HTML.put(":-)","<img src=\":-)\" />" );
        EMOTICONS.add(new ChatIndexEntry(R.drawable.st_smile, ":-)"));
        EMOTICON_HTML.put("lol","<img src=\"lol\" />" );
        EMOTICONS.add(new ChatIndexEntry(R.drawable.st_grin, "lol"));
        EMOTICON_HTML.put(";)","<img src=\";)\" />" );
        EMOTICON_HTML.put(";-)","<img src=\";)\" />" );
        EMOTICONS.add(new ChatIndexEntry(R.drawable.st_wink, ";)"));
        EMOTICON_HTML.put(":D","<img src=\":-D\" />" );
        EMOTICON_HTML.put(":-D","<img src=\":-D\" />" );
        EMOTICONS.add(new ChatIndexEntry(R.drawable.st_bigsmile, ":-D"));
        EMOTICON_HTML.put("8)","<img src=\"8-)\" />" );
        EMOTICON_HTML.put("8-)","<img src=\"8-)\" />" );
        EMOTICONS.add(new ChatIndexEntry(R.drawable.st_cool, "8-)"));
        EMOTICON_HTML.put(":@","<img src=\":-@\" />" );
        EMOTICON_HTML.put(":-@","<img src=\":-@\" />" );
        EMOTICONS.add(new ChatIndexEntry(R.drawable.st_angry, ":-@"));
        EMOTICON_HTML.put(":/","<img src=\":-/\" />" );
        EMOTICON_HTML.put(":-/","<img src=\":-/\" />" );
        EMOTICONS.add(new ChatIndexEntry(R.drawable.st_half, ":-/"));
        EMOTICON_HTML.put("/:)","<img src=\"/:)\" />" );
        EMOTICON_HTML.put("/:-)","<img src=\"/:)\" />" );
        EMOTICONS.add(new ChatIndexEntry(R.drawable.st_eyebrow, "/:)"));
        EMOTICON_HTML.put(":(","<img src=\":-(\" />" );
        EMOTICON_HTML.put(":-(","<img src=\":-(\" />" );
        EMOTICONS.add(new ChatIndexEntry(R.drawable.st_frown, ":-("));
        EMOTICON_HTML.put(":$","<img src=\":-$\" />" );
        EMOTICON_HTML.put(":-$","<img src=\":-$\" />" );
        EMOTICONS.add(new ChatIndexEntry(R.drawable.st_shy, ":-$"));
        EMOTICON_HTML.put(":S","<img src=\":-S\" />" );
        EMOTICON_HTML.put(":-S","<img src=\":-S\" />" );
        EMOTICON_HTML.put(":s","<img src=\":-S\" />" );
        EMOTICON_HTML.put(":-s","<img src=\":-S\" />" );
        EMOTICONS.add(new ChatIndexEntry(R.drawable.st_goofy, ":-S"));
        EMOTICON_HTML.put(":O","<img src=\":-O\" />" );
        EMOTICON_HTML.put(":-O","<img src=\":-O\" />" );
        EMOTICON_HTML.put(":o","<img src=\":-O\" />" );
        EMOTICON_HTML.put(":-o","<img src=\":-O\" />" );
        EMOTICON_HTML.put(":0","<img src=\":-O\" />" );
        EMOTICON_HTML.put(":-0","<img src=\":-O\" />" );
        EMOTICONS.add(new ChatIndexEntry(R.drawable.st_oops, ":-O"));
        EMOTICON_HTML.put(":P","<img src=\":-P\" />" );
        EMOTICON_HTML.put(":-P","<img src=\":-P\" />" );
        EMOTICON_HTML.put(":p","<img src=\":-P\" />" );
        EMOTICON_HTML.put(":-p","<img src=\":-P\" />" );
        EMOTICONS.add(new ChatIndexEntry(R.drawable.st_tongue, ":-P"));
        EMOTICON_HTML.put("(i)","<img src=\"(i)\" />" );
        EMOTICONS.add(new ChatIndexEntry(R.drawable.st_lightbulb, "(i)"));
        EMOTICON_HTML.put("(y)","<img src=\"(y)\" />" );
        EMOTICON_HTML.put("(yy)","<img src=\"(y)\" />" );
        EMOTICONS.add(new ChatIndexEntry(R.drawable.st_yes, "(y)"));
        EMOTICON_HTML.put("(n)","<img src=\"(n)\" />" );
        EMOTICON_HTML.put("(nn)","<img src=\"(n)\" />" );
        EMOTICONS.add(new ChatIndexEntry(R.drawable.st_no, "(n)"));
        EMOTICON_HTML.put("0:)","<img src=\"0:-)\" />" );
        EMOTICON_HTML.put("0:-)","<img src=\"0:-)\" />" );
        EMOTICON_HTML.put("o:)","<img src=\"0:-)\" />" );
        EMOTICON_HTML.put("o:-)","<img src=\"0:-)\" />" );
        EMOTICON_HTML.put("O:)","<img src=\"0:-)\" />" );
        EMOTICON_HTML.put("O:-)","<img src=\"0:-)\" />" );
        EMOTICONS.add(new ChatIndexEntry(R.drawable.st_angel, "0:-)"));
        EMOTICON_HTML.put(":'(","<img src=\":'(\" />" );
        EMOTICON_HTML.put(":'-(","<img src=\":'(\" />" );
        // HTML-escaped apostrophe forms. At 8 characters, ":&#39;-(" is the longest key and sets
        // the cap of 8 in replaceEmoticons.
        EMOTICON_HTML.put(":&#39;(","<img src=\":'(\" />" );
        EMOTICON_HTML.put(":&#39;-(","<img src=\":'(\" />" );
        EMOTICONS.add(new ChatIndexEntry(R.drawable.st_cry, ":'("));
        EMOTICON_HTML.put("rofl","<img src=\"rofl\" />" );
        EMOTICONS.add(new ChatIndexEntry(R.drawable.st_rofl, "rofl"));
    }
    public static List getEmoticons(){
        return EMOTICONS;
    }
    public static String getEmoticonHtml(String emoticon){
        return (String) EMOTICON_HTML.get(emoticon);
    }
    
    /**
     * EmoticonGetter is the custom implementation of ImageGetter.
     * When an image tag is encountered, Html.fromHtml will call this class to retrieve.
     * The source of the img tag is passed in as a String.
     */
    public static class EmoticonGetter implements Html.ImageGetter {
        public EmoticonGetter(Resources resources) {
            this.resources = resources;
        }
        public Drawable getDrawable(String source) {
            if (source == null) {
                return null;
            }
            final float scale = 1;
            AppLogger.fine("EmoticonGetter source = %s", source);
            //check if this is a local resource. Otherwise, this is an image file.
            Iterator it = EMOTICONS.iterator();
            while(it.hasNext()){
                ChatIndexEntry _entry = (ChatIndexEntry) it.next();
                // Matching uses contains(), not equals(), so the first entry whose name contains
                // the source wins. Keep a name that contains another name after it in the list.
                if(_entry.getName().contains(source)) {
                    //this is an emoticon
                    Drawable _drawable = resources.getDrawable(_entry.getIndex());
                    int scaledWidth = (int) (_drawable.getIntrinsicWidth()*scale);
                    int scaledHeight = (int) (_drawable.getIntrinsicHeight()*scale);
                    _drawable.setBounds(0,0, scaledWidth,scaledHeight);
                    return _drawable;
                }
            }
            // actually load the image
            Bitmap resizedBitmap = null;
            AppLogger.fine("retrieving bitmap for %s", source);
            Bitmap bmpFiller = null;
            try {
                bmpFiller = BitmapUtils.loadEncodedBitmap(source);
                } catch (OutOfMemoryError ooe) {
                    AppLogger.fine("********************  out of memory, EmoticonMgr, after decodeFile", new Object[0]);
                    System.gc();
                }
            if (bmpFiller == null) {
                return null;
            }
            // scale it to the right size
            resizedBitmap = BitmapUtils.fitToScreen(bmpFiller);
            Drawable allBuddyDrawable = new BitmapDrawable(resources, resizedBitmap);
            allBuddyDrawable.setBounds(0,0, allBuddyDrawable.getIntrinsicWidth(), allBuddyDrawable.getIntrinsicHeight());
            return allBuddyDrawable;
        }
        public final Resources resources;
    };
    /**
     * A quick list of characters to look for to find special parts where it would be 
     * worth the effort to check for other substitutions.
     */
    public static final char[] TERMINATORS = { '/', '0', '(', ';', ':', 'l', 'r', '8' };
    /**
     * Strings after these patterns will not be replaced by the emoticon, although they 
     * might contain other emoticons.
     */
	public static final String[] SKIP_PREFIXES = { ":", "font-family", "font-style", "mailto" };
	
    /**
     * Create a Html.ImageGetter for a given context.
     */
    public static EmoticonGetter createImageGetter(Context context) {
        return new EmoticonGetter(context.getResources());
    }

    /**
     * Replace emoticons and other img substitutions in a given String.
     */
    public static String replaceEmoticons(String html) {
        // Null input gives an empty string, never null.
        if (html == null) {
            return "";
        }
        final StringBuilder output = new StringBuilder(html.length());
        int start = 0;
        final int end = html.length();
        while (start < end) {
            // find start of substitutable string
            int keyStart = -1;
            // Finds the earliest position of any terminator at or after start.
            for (int idx = 0; idx < TERMINATORS.length; ++idx) {
				int candidate = html.indexOf(TERMINATORS[idx], start);
				if (candidate != -1 && (keyStart < 0 || candidate < keyStart)) {
					keyStart = candidate;
				}
            }
            // nothing substitutable left: append the rest
            if (keyStart == -1) {
            	output.append(html.substring(start));
            	break;
            }
            // A terminator in the last position cannot start a key of two or more characters, so
            // the rest is copied as is.
            if (keyStart == end - 1) {
            	output.append(html.substring(start));
            	break;
            }
            
            // hunt for longest substitutable string
            boolean found = false;
            // Example: keyStart 10 and end 14 give keyLen 4; with 20 or more characters left it is
            // 8.
            int keyLen = (keyStart <= end - 8) ? 8 : end - keyStart; // length of longest possible key
            keyLoop:
            while (keyLen >= 2) {
            	String key = html.substring(keyStart, keyStart + keyLen);
            	int skip = 0;

				// Skip certain types of links
            	// 1) e.g. http://, https:// and ftp://
            	if (key.equals("://")) {
            		// must have letter preceding key.
            		skip = keyStart < 1 || !Character.isLetter(html.charAt(keyStart - 1)) ? 0 : 3;
            	} else if (html.charAt(keyStart) == ':' && Character.isLetter(html.charAt(keyStart+1))) {
            		// 2) skip a colon followed by a letter after one of the skip prefixes
            		for (String prefix : SKIP_PREFIXES) {
            			int prefixLen = prefix.length();
            			// Case-insensitive, so "::P" or "MAILTO:x" keeps the colon and the letter
            			// after it as text.
            			if (keyStart >= prefixLen && html.substring(keyStart - prefixLen, keyStart).equalsIgnoreCase(prefix)) {
            				skip = 2;
            				break;
            			}
            		}
				} else if (key.equals(":0") && (keyStart < 1 || html.charAt(keyStart - 1) != ' ')) {
					// 3) ":0" is only an emoticon when preceded by a space
            		skip = 2;
				}
            	if (skip > 0) {
            		// Copies through the skipped characters; setting found stops the loop from
            		// also adding the single-character advance below.
            		output.append(html.substring(start, keyStart + skip));
            		start = keyStart + skip;
            		found = true;
            		break keyLoop; // don't use substitutable string
            	}
            	
                // check if this is a valid key
                String candidate = Emoticons.getEmoticonHtml(key);
                if (candidate != null) {
                    // append preceding text and new image
                    output.append(html.substring(start, keyStart));
                    output.append(candidate);
                    // Scanning resumes after the whole matched key.
                    start = keyStart + keyLen;
                    found = true;
                    break keyLoop;
                }

                // check if this is a file path trying to be substituted
                candidate = BitmapUtils.buildImgTag(key, html.substring(keyStart+1, end));
                if (candidate != null) {
                    // append file path and replacement
                    output.append(html.substring(start, keyStart));
                    output.append(candidate);
                    // The rest of the input is not scanned once a file tag has been built.
                    start = end;
                    found = true;
                    break keyLoop;
                }                
                
                --keyLen; // decrease size and try again
            }

            // nothing to substitute. Append up to and including the next char.
            if (!found) {
                // Copies through the terminator itself so the next search starts past it and
                // cannot find the same position again.
                output.append(html.substring(start, keyStart + 1));
                start = keyStart + 1; // move on to next char
            }
        }
        return output.toString();
    }
    
    /**
     * Remove the "IMAGE [" and "]" markers around image names, keeping the text between them.
     * A marker without a closing "]" is left as it is.
     */
    public static String stripImageMarkers(String original) {
        if (original == null) {
            return "";
        }
        String  source      = original;
        final String search = "IMAGE [";
        int     markerIndex = source.indexOf(search);
        final StringBuilder builder = new StringBuilder(source.length());
        // Each removal rebuilds source and searches again from its start. Example: "a IMAGE
        // [p.png] b" becomes "a p.png b".
        while (markerIndex > -1) {
            String after = source.substring(markerIndex + Emoticons.IMAGE_TAG_LENGTH);
            builder.append(source.substring(0,markerIndex));
            // find the trailing square brace
            final int  markerFileStart = after.indexOf(']');
            if (markerFileStart != -1) {
                builder.append(after.substring(0,markerFileStart));
                builder.append(after.substring(markerFileStart+1));
                source = builder.toString();
                builder.setLength(0);
                markerIndex = source.indexOf(search);
            } else {
            	// ] not found.  Append original Avoid an infinite loop
            	builder.append(search);
            	builder.append(after);
            	source = builder.toString();
            	// Ends the loop; the unclosed marker and everything after it are kept.
            	markerIndex = -1;
            }
        }
        return source;
    }
    /**
     * Must equal the length of "IMAGE [", which is 7 characters.
     */
    public static final int IMAGE_TAG_LENGTH = 7;
}
