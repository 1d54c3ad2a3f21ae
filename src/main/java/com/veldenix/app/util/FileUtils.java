/*
 * Normalises an extension by keeping what follows its last dot, lower-cased, then checks it
 * against fixed lists for the allowed types and the icon, or asks MimeTypeMap for its MIME type.
 * getPath turns a picked Uri into a file path by its scheme and documents authority, querying the
 * _data column through the content resolver where the Uri itself holds no path.
 */
package com.veldenix.app.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.veldenix.app.R;

import java.util.Arrays;
import java.util.List;

/**
 * File type checks and icons for attachments, and the local path of a picked file. Extensions may
 * be given with or without their dot (".pdf" or "pdf").
 */
public class FileUtils {

    /**
     * Matched after cleanExtension, so entries must be lower case and carry no dot.
     */
    private static final List<String> validFileTypes = Arrays.asList(
            "jpg", "jpeg", "png", "gif", "bmp",
            "pdf", "txt", "csv", "rtf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "odt", "ods", "odp",
            "zip", "mp3", "m4a", "ogg", "wav", "mp4", "mov");

    private static String cleanExtension(String ext) {
        // With no dot, lastIndexOf is -1 and the whole string is kept; "Report.PDF" becomes "pdf",
        // and "archive.tar.gz" becomes "gz".
        return ext.substring(ext.lastIndexOf(".") + 1).toLowerCase();
    }

    // A page icon per kind of file: PDF, office document or text, anything else.
    public static int GetFileImage(String ext) {
        String type = cleanExtension(ext);
        if (type.equals("pdf"))
            return R.drawable.file_pdf;
        // Images, audio, video and zip fall through to file_other.
        if (Arrays.asList("txt", "csv", "rtf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "odt", "ods", "odp").contains(type))
            return R.drawable.file_document;
        return R.drawable.file_other;
    }

    public static boolean IsValidFileType(String ext) {
        return validFileTypes.contains(cleanExtension(ext));
    }

    public static String getRightMimeFromExtension(String ext) {
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(cleanExtension(ext));
        // MimeTypeMap gives null for unknown extensions, and the wildcard type is returned then.
        return mime != null ? mime : "*/*";
    }

    /**
     * The file system path of a picked Uri: file:// gives its path; content:// is resolved through
     * the documents providers and the _data column. null when no path can be found.
     */
    public static String getPath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme()))
            return uri.getPath();

        if (DocumentsContract.isDocumentUri(context, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            // Ids look like "primary:Download/a.pdf", which splits into volume "primary" and path
            // "Download/a.pdf".
            String[] split = docId.split(":");

            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                // Only the primary volume is mapped, under the external storage root; other
                // volumes end in the null below.
                if ("primary".equalsIgnoreCase(split[0]) && split.length > 1)
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
            } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                // These ids carry the path itself after "raw:", so no query is needed.
                if (docId.startsWith("raw:"))
                    return docId.substring(4);
                try {
                    // Other download ids must be numeric row ids; anything else ends in null.
                    Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
                    return getDataColumn(context, contentUri, null, null);
                } catch (NumberFormatException e) {
                    return null;
                }
            } else if ("com.android.providers.media.documents".equals(uri.getAuthority()) && split.length > 1) {
                Uri contentUri = null;
                if ("image".equals(split[0]))
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                else if ("video".equals(split[0]))
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                else if ("audio".equals(split[0]))
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                // Other document types have no MediaStore table here.
                if (contentUri == null)
                    return null;
                // The part after the colon is the row id, bound as a selection argument.
                return getDataColumn(context, contentUri, "_id=?", new String[]{split[1]});
            }
            return null;
        }

        // Plain content Uris that are not documents are queried for _data directly.
        if ("content".equalsIgnoreCase(uri.getScheme()))
            return getDataColumn(context, uri, null, null);

        return null;
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{"_data"}, selection, selectionArgs, null);
            // Only the first row is read; a null or empty cursor, a missing column or any
            // exception gives null, and finally closes the cursor in every case.
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex("_data");
                if (index > -1)
                    return cursor.getString(index);
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }
}
