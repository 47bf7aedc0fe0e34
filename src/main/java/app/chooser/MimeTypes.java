/*
 * Converts between file names, extensions and MIME types, using Android's MimeTypeMap and then
 * overriding its answer with fixed pairs for a set of extensions. It also keeps lowercase
 * extension sets for grouping files by kind and for viewer support. getMimeTypeFromExtension2 is
 * the extension-to-type lookup the other lookups go through. getExtension and getMimeTypeFromName
 * first unwrap a trailing ".pfile" to reach the inner extension, and getExtension and getMimeType
 * retry without one leading "p" when the full extension has no usable type. The only shared state
 * is the sets, filled once in the static initializer; of the methods here, only isViewerSupported
 * reads them.
 */
package app.chooser;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import org.apache.commons.io.FilenameUtils;

import java.util.HashSet;
import java.util.Set;

public class MimeTypes {

    public static final String APK_EXTENSION = "apk";

    public static final String MIME_TYPE_ALL = "*/*";
    public static final String MIME_TYPE_IMAGE = "image/*";
    /**
     * Matched case-insensitively in getExtensionFromMimeType2, where it maps to APK_EXTENSION.
     */
    public static final String MIME_TYPE_APK = "application/vnd.android.package-archive";

    /**
     * Each category set holds bare lowercase extensions without the dot. HashSet.contains is
     * case-sensitive, so a lookup must lowercase first, as getExtension's normal return paths and
     * isViewerSupported do.
     */
    public static final Set VIDEO_EXTENSIONS;
    public static final Set PRESENTATION_EXTENSIONS;
    public static final Set PDF_EXTENSIONS;
    public static final Set DOCUMENT_EXTENSIONS;
    public static final Set SPREADSHEET_EXTENSIONS;
    public static final Set IMAGE_EXTENSIONS;
    public static final Set AUDIO_EXTENSIONS;
    public static final Set ARCHIVE_EXTENSIONS;
    /**
     * Every extension in the category sets above is also in this set, which adds entries such as
     * xml, html, wbmp, mks and qt that belong to no category.
     */
    public static final Set VIEWER_SUPPORTED_TYPES;

    static {
        VIDEO_EXTENSIONS = new HashSet<>();
        VIDEO_EXTENSIONS.add("mp4");
        VIDEO_EXTENSIONS.add("3gp");
        VIDEO_EXTENSIONS.add("mkv");
        VIDEO_EXTENSIONS.add("mov");
        VIDEO_EXTENSIONS.add("webm");
        VIDEO_EXTENSIONS.add("3gpp");
        VIDEO_EXTENSIONS.add("m4v");
        VIDEO_EXTENSIONS.add("flv");

        PRESENTATION_EXTENSIONS = new HashSet<>();
        PRESENTATION_EXTENSIONS.add("ppt");
        PRESENTATION_EXTENSIONS.add("pptx");
        PRESENTATION_EXTENSIONS.add("pps");

        PDF_EXTENSIONS = new HashSet<>();
        PDF_EXTENSIONS.add("pdf");

        DOCUMENT_EXTENSIONS = new HashSet<>();
        DOCUMENT_EXTENSIONS.add("doc");
        DOCUMENT_EXTENSIONS.add("docx");
        DOCUMENT_EXTENSIONS.add("txt");
        DOCUMENT_EXTENSIONS.add("rtf");

        SPREADSHEET_EXTENSIONS = new HashSet<>();
        SPREADSHEET_EXTENSIONS.add("xls");
        SPREADSHEET_EXTENSIONS.add("xlsx");
        SPREADSHEET_EXTENSIONS.add("xlsm");
        SPREADSHEET_EXTENSIONS.add("csv");

        IMAGE_EXTENSIONS = new HashSet<>();
        IMAGE_EXTENSIONS.add("jpeg");
        IMAGE_EXTENSIONS.add("jpg");
        IMAGE_EXTENSIONS.add("gif");
        IMAGE_EXTENSIONS.add("bmp");
        IMAGE_EXTENSIONS.add("png");

        AUDIO_EXTENSIONS = new HashSet<>();
        AUDIO_EXTENSIONS.add("aac");
        AUDIO_EXTENSIONS.add("flac");
        AUDIO_EXTENSIONS.add("m4a");
        AUDIO_EXTENSIONS.add("mp3");
        AUDIO_EXTENSIONS.add("wav");
        AUDIO_EXTENSIONS.add("ogg");

        ARCHIVE_EXTENSIONS = new HashSet<>();
        ARCHIVE_EXTENSIONS.add("zip");
        ARCHIVE_EXTENSIONS.add("rar");

        VIEWER_SUPPORTED_TYPES = new HashSet<>();
        VIEWER_SUPPORTED_TYPES.add("doc");
        VIEWER_SUPPORTED_TYPES.add("docx");
        VIEWER_SUPPORTED_TYPES.add("ppt");
        VIEWER_SUPPORTED_TYPES.add("pptx");
        VIEWER_SUPPORTED_TYPES.add("pps");
        VIEWER_SUPPORTED_TYPES.add("xls");
        VIEWER_SUPPORTED_TYPES.add("xlsx");
        VIEWER_SUPPORTED_TYPES.add("xlsm");
        VIEWER_SUPPORTED_TYPES.add("csv");
        VIEWER_SUPPORTED_TYPES.add("txt");
        VIEWER_SUPPORTED_TYPES.add("rtf");
        VIEWER_SUPPORTED_TYPES.add("pdf");
        VIEWER_SUPPORTED_TYPES.add("xml");
        VIEWER_SUPPORTED_TYPES.add("htm");
        VIEWER_SUPPORTED_TYPES.add("html");
        VIEWER_SUPPORTED_TYPES.add("mp3");
        VIEWER_SUPPORTED_TYPES.add("wav");
        VIEWER_SUPPORTED_TYPES.add("3gp");
        VIEWER_SUPPORTED_TYPES.add("m4v");
        VIEWER_SUPPORTED_TYPES.add("mov");
        VIEWER_SUPPORTED_TYPES.add("mp4");
        VIEWER_SUPPORTED_TYPES.add("zip");
        VIEWER_SUPPORTED_TYPES.add("bmp");
        VIEWER_SUPPORTED_TYPES.add("gif");
        VIEWER_SUPPORTED_TYPES.add("jpg");
        VIEWER_SUPPORTED_TYPES.add("png");
        VIEWER_SUPPORTED_TYPES.add("jpeg");
        VIEWER_SUPPORTED_TYPES.add("wbmp");
        VIEWER_SUPPORTED_TYPES.add("aac");
        VIEWER_SUPPORTED_TYPES.add("flac");
        VIEWER_SUPPORTED_TYPES.add("ogx");
        VIEWER_SUPPORTED_TYPES.add("ogg");
        VIEWER_SUPPORTED_TYPES.add("mpga");
        VIEWER_SUPPORTED_TYPES.add("mp2");
        VIEWER_SUPPORTED_TYPES.add("3gpp");
        VIEWER_SUPPORTED_TYPES.add("mkv");
        VIEWER_SUPPORTED_TYPES.add("mks");
        VIEWER_SUPPORTED_TYPES.add("mk3d");
        VIEWER_SUPPORTED_TYPES.add("qt");
        VIEWER_SUPPORTED_TYPES.add("webm");
        VIEWER_SUPPORTED_TYPES.add("flv");
        VIEWER_SUPPORTED_TYPES.add("m4a");
        VIEWER_SUPPORTED_TYPES.add("rar");
    }

    /**
     * Returns the lowercase extension of fileName, or "" when there is none. A ".pfile" suffix is
     * unwrapped. An extension that starts with "p" and has no usable MIME type is replaced by the
     * rest of it when that rest does have one. For example, if the map knows no type for "pmkv",
     * "clip.pmkv" yields "mkv" because getMimeTypeFromExtension2 maps "mkv" to video/x-matroska.
     */
    public static String getExtension(String fileName) {
        String extention = FilenameUtils.getExtension(fileName);

        // FilenameUtils gives null for a null name and "" when the name has no extension, so both
        // return "".
        if (extention == null || TextUtils.isEmpty(extention)) {
            return "";
        }

        // For "report.docx.pfile" the wrapper is dropped and "docx" becomes the candidate; the
        // match ignores case, so ".PFILE" is unwrapped too.
        if ("pfile".equalsIgnoreCase(extention)) {
            extention = FilenameUtils.getExtension(FilenameUtils.removeExtension(fileName));
        }

        // Reached when "pfile" had nothing before it. The outer extension is returned as FilenameUtils
        // gives it, without lowercasing.
        if (extention.isEmpty()) {
            return FilenameUtils.getExtension(fileName);
        }

        String ext = getMimeTypeFromExtension2(extention);

        // Because && binds tighter than ||, the candidate is kept when the map gives a type other
        // than application/octet-stream, or when it does not start with a lowercase "p". So
        // "Photo.JPG" gives "jpg" without a second lookup, and only a p-prefixed name with no
        // usable type, such as "pmkv", goes on.
        if (!TextUtils.isEmpty(ext) && !"application/octet-stream".equalsIgnoreCase(ext) || !extention.startsWith("p")) {
            return extention.toLowerCase();
        }

        // Only one leading "p" is removed: "pmkv" becomes "mkv", "ppdf" becomes "pdf".
        String withoutP = extention.substring(1);
        ext = getMimeTypeFromExtension2(withoutP);

        // There is no type for the rest either, so the candidate is kept as it is, lowercased.
        if (ext == null) {
            return extention.toLowerCase();
        }

        // The shorter extension wins only when its type is something other than
        // application/octet-stream.
        return ext.equalsIgnoreCase("application/octet-stream") ? extention.toLowerCase() : withoutP.toLowerCase();
    }

    /**
     * Returns an extension for mimeType without the dot, or null when neither MimeTypeMap nor the
     * overrides below know it. mimeType must be non-null, since toLowerCase is called on it before
     * any check. The map is queried in lowercase, while the overrides compare ignoring case.
     */
    public static String getExtensionFromMimeType2(String mimeType) {
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType.toLowerCase());

        // Each override is assigned after the map's answer, so for these types it replaces
        // whatever the map returned; for example, "audio/mp4" always yields "m4a" and
        // "video/quicktime" yields "mov".
        if ("message/rfc822".equalsIgnoreCase(mimeType)) {
            extension = "eml";
        } else if ("application/msg".equalsIgnoreCase(mimeType)) {
            extension = "msg";
        } else if ("application/x-microsoft-rpmsg-message".equalsIgnoreCase(mimeType)) {
            extension = "rpmsg";
        } else if ("video/x-matroska".equalsIgnoreCase(mimeType)) {
            extension = "mkv";
        } else if ("video/webm".equalsIgnoreCase(mimeType) || "application/webm".equalsIgnoreCase(mimeType)) {
            extension = "webm";
        } else if ("audio/mp4".equalsIgnoreCase(mimeType)) {
            extension = "m4a";
        } else if ("audio/aac".equalsIgnoreCase(mimeType) || "application/aac".equalsIgnoreCase(mimeType)) {
            extension = "aac";
        } else if ("audio/mpeg".equalsIgnoreCase(mimeType)) {
            extension = "mp3";
        } else if ("application/sdtid".equalsIgnoreCase(mimeType)) {
            extension = "sdtid";
        } else if ("application/3cxconfig".equalsIgnoreCase(mimeType)) {
            extension = "3cxconfig";
        } else if ("video/flv".equalsIgnoreCase(mimeType)) {
            extension = "flv";
        } else if (MIME_TYPE_APK.equalsIgnoreCase(mimeType)) {
            extension = APK_EXTENSION;
        } else if ("application/pkcs7-mime".equalsIgnoreCase(mimeType)) {
            extension = "p7m";
        } else if ("application/vnd.ms-excel.sheet.macroEnabled.12".equalsIgnoreCase(mimeType)) {
            extension = "xlsm";
        } else if ("application/x-rar-compressed".equalsIgnoreCase(mimeType)) {
            extension = "rar";
        } else if ("image/wbmp".equalsIgnoreCase(mimeType)) {
            extension = "wbmp";
        } else if ("video/quicktime".equalsIgnoreCase(mimeType)) {
            extension = "mov";
        }

        return extension;
    }

    /**
     * Returns a MIME type for an extension given without the dot, and never returns null. The
     * extension is lowercased, looked up directly, then looked up again with one leading "p"
     * removed. If the map knows no type for "pmp3", the retry finds "mp3" and returns audio/mpeg.
     * Null, "" and unknown extensions give application/octet-stream.
     */
    public static String getMimeType(String extension) {
        String mimeType = null;

        if (!TextUtils.isEmpty(extension)) {
            extension = extension.toLowerCase();
            mimeType = getMimeTypeFromExtension2(extension);
            if (TextUtils.isEmpty(mimeType)) {
                mimeType = getMimeTypeStrippingP(extension);
            }
        }

        return TextUtils.isEmpty(mimeType) ? "application/octet-stream" : mimeType;
    }

    /**
     * Uses the extension of fileName, unwrapping a trailing ".pfile" so "a.pdf.pfile" is looked up
     * as "pdf". A null name passes null to getMimeType, which returns application/octet-stream.
     */
    public static String getMimeTypeFromName(String fileName) {
        String extention = FilenameUtils.getExtension(fileName);

        if ("pfile".equalsIgnoreCase(extention)) {
            extention = FilenameUtils.getExtension(FilenameUtils.removeExtension(fileName));
        }

        return getMimeType(extention);
    }

    /**
     * Returns the map's type for the lowercased extension, or the fixed type below when the
     * extension is one of the overridden ones, and null when neither applies. extension must be
     * non-null.
     */
    public static String getMimeTypeFromExtension2(String extension) {
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());

        // These run after the map lookup and win over it. Each of these pairs is also mapped back
        // in getExtensionFromMimeType2; for example, "mkv" gives video/x-matroska here and that
        // type gives "mkv" there.
        if ("eml".equalsIgnoreCase(extension)) {
            mimeType = "message/rfc822";
        } else if ("msg".equalsIgnoreCase(extension)) {
            mimeType = "application/msg";
        } else if ("rpmsg".equalsIgnoreCase(extension)) {
            mimeType = "application/x-microsoft-rpmsg-message";
        } else if ("mkv".equalsIgnoreCase(extension)) {
            mimeType = "video/x-matroska";
        } else if ("webm".equalsIgnoreCase(extension)) {
            mimeType = "video/webm";
        } else if ("flv".equalsIgnoreCase(extension)) {
            mimeType = "video/flv";
        } else if ("m4a".equalsIgnoreCase(extension)) {
            mimeType = "audio/mp4";
        } else if ("aac".equalsIgnoreCase(extension)) {
            mimeType = "audio/aac";
        } else if ("mp3".equalsIgnoreCase(extension)) {
            mimeType = "audio/mpeg";
        } else if ("sdtid".equalsIgnoreCase(extension)) {
            mimeType = "application/sdtid";
        } else if ("3cxconfig".equalsIgnoreCase(extension)) {
            mimeType = "application/3cxconfig";
        } else if ("p7m".equalsIgnoreCase(extension)) {
            mimeType = "application/pkcs7-mime";
        } else if ("xlsm".equalsIgnoreCase(extension)) {
            mimeType = "application/vnd.ms-excel.sheet.macroEnabled.12";
        } else if ("rar".equalsIgnoreCase(extension)) {
            mimeType = "application/x-rar-compressed";
        } else if ("wbmp".equalsIgnoreCase(extension)) {
            mimeType = "image/wbmp";
        }

        return mimeType;
    }

    /**
     * Drops one leading lowercase "p" before the lookup. An extension without one is looked up
     * unchanged, so in getMimeType's retry it repeats the first lookup. Like
     * getMimeTypeFromExtension2, it needs a non-null extension.
     */
    public static String getMimeTypeStrippingP(String extension) {
        if (extension.startsWith("p")) {
            extension = extension.substring(1);
        }

        return getMimeTypeFromExtension2(extension);
    }

    /**
     * True only for a non-empty extension, without the dot, whose lowercase form is in
     * VIEWER_SUPPORTED_TYPES; "PDF" matches, ".pdf" does not.
     */
    public static boolean isViewerSupported(String extension) {
        return !TextUtils.isEmpty(extension) && VIEWER_SUPPORTED_TYPES.contains(extension.toLowerCase());
    }
}
