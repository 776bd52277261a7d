/*
 * File helpers for the download flow: byte copying, deleting joined path lists, resolving Uris to
 * paths, size formatting, MIME lookup and publishing a finished download to the shared media
 * store. saveToGallery is where DownloadHelper hands off. On API 29+ it inserts a MediaStore row,
 * copies the file into it under scoped storage, and scans the resulting path; older versions just
 * scan the file in place. Success reaches the DownloadCallback only when the media scan completes;
 * failure is reported from the copy step.
 */
package com.mt.downloader.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.mt.downloader.utils.MediaPathUtils.DownloadCallback;

import common.StorageUtils;

import log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.text.DecimalFormat;

public class FileUtils {

    /**
     * Returns true only if reading reaches the end; any exception is printed and gives false. Both
     * streams are closed here in every case.
     */
    public static boolean copyStream(InputStream in, OutputStream out) {
        try {
            byte buf[] = new byte[1024];
            int offset = 0;
// 读数据
            while ((offset = in.read(buf)) > 0)
// 写数据
                out.write(buf, 0, offset);
            return true;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null)
                    in.close();
                if (out != null)
                    out.close();
            } catch (Exception e) {
            }
        }
        return false;

    }
    /**
     * The argument holds several paths joined by the literal separator "BreakChar". Each path that
     * is actually deleted is reported to StorageUtils.notifyDeleted; failed deletes are skipped.
     */
    public static void deleteFiles(String breakChar_path) {
        if(!TextUtils.isEmpty(breakChar_path)){
            String path[]=TextUtils.split(breakChar_path, "BreakChar");
            for(String p:path) {
                boolean deleted = new File(p).delete();
                if (deleted){
                    StorageUtils.notifyDeleted(p);
                }
            }
        }
    }
    /**
     * Scheme-less and file Uris yield their path directly; content Uris are queried for the DATA
     * column of the first row. Returns null for a null Uri, any other scheme, an empty cursor or a
     * missing column.
     */
    public static String getPathFromUri(final Context context, final Uri uri, int category) {
        if (uri == null) {
            return null;
        }
        String data = null;
        String scheme = uri.getScheme();
        if (scheme == null) {
            data = uri.getPath();
        } else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            data = uri.getPath();
        } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    if (index > -1) {
                        data = cursor.getString(index);
                    }
                }
                cursor.close();
            }
        }
        return data;
    }

    /**
     * Picks the largest power-of-1024 unit that fits and prints one decimal with the "###.0"
     * pattern. Example: 1,572,864 bytes falls in the M branch as 1.5, giving "1.5M"; 500 gives
     * "500B"; 0 or a negative size gives "0B".
     */
    public static String formatSize(long totalSize){
        StringBuffer sb=new StringBuffer();
        DecimalFormat df=new DecimalFormat("###.0");

        if(totalSize>=1024*1024*1024){
           double kb=totalSize/(1024*1024*1024.0d);
           sb.append(df.format(kb));
           sb.append("G");
        }else if(totalSize>=1024*1024){
            double kb=totalSize/(1024*1024.0d);
            sb.append(df.format(kb));
            sb.append("M");
        }else if(totalSize>=1024){
            double kb=totalSize/(1024.0d);
            sb.append(df.format(kb));
            sb.append("K");
        }else if(totalSize<1024){
            if(totalSize<=0){
                sb.append("0B");
            }else{
                sb.append((int)totalSize);
                sb.append("B");
            }
        }

        return sb.toString();
    }
    /**
     * 根据文件获取文件的MimeType
     * @return mime type as string.
     */
    public static String getMimeType( File file) {
        // Looks the type up from the file name's extension through the JDK file name map. It can
        // return null for an unknown extension, and that value is then passed to MediaStore and
        // the scanner.
        return URLConnection.getFileNameMap().getContentTypeFor(file.getName());
    }

    /**
     * Reports success with srcPath, which on API 29+ is either the resolved gallery path or the
     * original file path. The scanner's own path and Uri are not passed on.
     */
    public static void notifyScanCompleted(DownloadCallback callback,String srcPath, String imagePath, Uri imageUri) {
        if(callback!=null){
            callback.onDownloadStatus(true, srcPath,null);
        }

    }

    /**
     * Older-API counterpart: reports success with the original file's path.
     */
    public static  void notifyScanCompletedFile(DownloadCallback callback,File file,String imagePath, Uri imageUri) {
        if(callback!=null){
            callback.onDownloadStatus(true, file.getPath(),null);
        }
        }
    /**
     * 保存文件到外部存储
     */

    public static void saveToGallery(Context context, File file,DownloadCallback callback)
    {
        String filePath = file.getPath();
        String mimeType= getMimeType(file);
        // The row goes to the video collection when the name maps to category 2 and to the images
        // collection otherwise, under the DCIM subfolder set in RELATIVE_PATH.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            //通知图库更新,进行扫描
            FileUriUtils.MediaType mediaType=FileUriUtils.MediaType.fromName(file.getName());
            int category=mediaType.getCategory();
            String displayName=file.getName();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH,
                    Environment.DIRECTORY_DCIM+ "/WbTake/");
            ContentResolver resolver = context.getContentResolver();
            Uri insertedUri=category==FileUriUtils.MediaType.VI_MP4.getCategory()? resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values):resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            boolean failed=false;
            try {
                filePath=file.getPath();
                // Bytes are copied into the new row only under scoped storage and when insert
                // returned a Uri; otherwise the original path is scanned unchanged. After a good
                // copy, the source file is deleted only if the row resolves to a non-empty path,
                // and that path then replaces filePath for the scan.
                if(AppUtils.isScopedStorage()&&insertedUri!=null){
                    OutputStream os = resolver.openOutputStream(insertedUri);
                    FileInputStream fis=new FileInputStream(file);
                    // On copy failure the inserted row is removed before the IOException reaches
                    // the catch, which reports failure and skips the scan.
                    if(!copyStream(fis,os)){
                        resolver.delete(insertedUri,null,null);
                        throw new IOException("copy to gallery failed: "+filePath);
                    }
                    fis.close();
                    os.close();
                    String savePath=  FileUtils.getPathFromUri(context,insertedUri,category);
                    if(!TextUtils.isEmpty(savePath)){
                        filePath=savePath;
                        file.delete();
                        Logger.tag("FileUtils").verbose(savePath);
                    }
                }

            } catch (IOException e) {
                failed=true;
                if(callback!=null){
                    callback.onDownloadStatus(false,file.getPath(),e);
                }
            }

            if (!failed)
            {
                // Copied into an effectively final local because the lambda cannot capture
                // filePath, which is reassigned above.
                String finalFilePath = filePath;
                MediaScannerConnection.scanFile(context, new String[]{filePath}, new String[]{mimeType},
                        (path, uri) -> notifyScanCompleted(callback, finalFilePath, path, uri));
            }
        }else {

            MediaScannerConnection.scanFile(context, new String[]{filePath}, new String[]{mimeType},
                    (path, uri) -> notifyScanCompletedFile(callback, file, path, uri));
        }
    }
    public enum SourceType
    {
        DEFAULT(0), HTTP(1), FILE(2), URI(3);

        SourceType(int value) {}

        /**
         * 判定Url的类型
         * @return {@link #HTTP}:网络图片,{@link #FILE}:本地图片,{@link #DEFAULT}:未知,
         * {@link #URI}:来自ContentProvider的图片,如相册的图片,来自系统组件的图片等
         */
        public static SourceType fromUrl(String url)
        {
            if (!TextUtils.isEmpty(url))
            {
                if (url.startsWith("http"))
                {
                    return HTTP;
                } else if (url.startsWith("content"))
                {
                    return URI;
                } else if (new File(url).isFile())
                {
                    return FILE;
                }
            }
            return DEFAULT;
        }
    }
}
