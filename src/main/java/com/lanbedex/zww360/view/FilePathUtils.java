/*
 * Turns a gallery Uri into a file-system path. file Uris return their path; document Uris on the
 * primary volume map to a path under external storage; other document Uris are looked up by id in
 * MediaStore images; anything else is queried for its DATA column. Returns null when the query
 * finds no row.
 */
package com.lanbedex.zww360.view;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * 把相册返回的 Uri 转成文件路径
 */
public class FilePathUtils {

    public static String getPath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        String selection = null;
        String[] selectionArgs = null;
        if (Build.VERSION.SDK_INT >= 19 && DocumentsContract.isDocumentUri(context, uri)) {
            String[] split = DocumentsContract.getDocumentId(uri).split(":");
            // Document ids look like type:rest; for example primary:DCIM/a.jpg gives the external
            // storage directory plus /DCIM/a.jpg, while image:42 falls through to a MediaStore
            // lookup with _ID 42.
            if ("primary".equalsIgnoreCase(split[0])) {
                return Environment.getExternalStorageDirectory() + "/" + split[1];
            }
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            selection = MediaStore.Images.Media._ID + "=?";
            selectionArgs = new String[]{split[1]};
        }
        String path = null;
        // Queries only the DATA column; a null cursor or an empty result leaves path null.
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, selection, selectionArgs, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
            cursor.close();
        }
        return path;
    }

    /**
     * Same result as getPath, under another name.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        return getPath(context, uri);
    }
}
