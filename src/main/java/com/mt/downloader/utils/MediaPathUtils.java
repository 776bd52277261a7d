/*
 * Names and locates downloaded media and computes an image display scale, building on
 * StorageUtils. DownloadCallback is the contract the downloader reports through: a final success
 * or failure with a path, percent progress, and a signal that the size is unknown. File names are
 * a fixed prefix plus an id and suffix. The save directory is app-specific storage under scoped
 * storage, otherwise a saved preference or the public DCIM default.
 */
package com.mt.downloader.utils;

import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.TextUtils;

import com.mt.downloader.InsApplication;

import java.io.File;

import display.DensityUtils;
import common.StorageUtils;

import config.AppConfig;

public class MediaPathUtils extends StorageUtils {



    public interface DownloadCallback{
        /**
         * e can be null on success and on failure; a zero-length download reports failure with no
         * exception.
         */
        void onDownloadStatus(boolean isSuccess,String path,Exception e);
        void onDownloadProgress(int progress);
        void onFakeDownload();
    }


    public static String buildImageName(String id,String suffix){
       return  "IMG_"+id+suffix;
    }


    /**
     * Returns 2 for an empty path or when the width or height decodes as 0. Otherwise it returns
     * the fit-to-width ratio sw/width, except when the image fits on both axes and matches the
     * screen exactly on at least one, which keeps 1. Example: on a 1080x1920 screen, 540x800 gives
     * 2.0 and 1080x800 gives 1.
     */
    public static float getScaleRatio(String path) {
        if (TextUtils.isEmpty(path)) {
            return 2f;
        }
        int imageSize[] = getImageSize(path);
        int width = imageSize[0];
        int height = imageSize[1];
        if (width == 0 || height == 0) {
            return 2f;
        }
        int sw = DensityUtils.getScreenWidth();
        int sh = DensityUtils.getScreenHeight();
        float scale = 1;
        //先保证宽度铺满
        if (width > sw && height <= sh //长图,宽度铺满
                || (width <= sw && height > sh)//长图,宽度铺满
                || (width < sw && height < sh)//既不是长图也不是宽图
                || (width > sw && height > sh) //既是长图,也是宽图
        ) {
            scale = ((float) (sw)) / (float) (width);
        } else {
            scale = 1;
        }
        return scale;
    }

    /**
     * Decodes with inJustDecodeBounds, so only the header is read and no bitmap is allocated.
     * Returns null for an empty path, otherwise {width, height}.
     */
    public static int[] getImageSize(String imagePath) {
        if (TextUtils.isEmpty(imagePath)) {
            return null;
        }
        int size[] = new int[2];
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        size[0] = options.outWidth;
        size[1] = options.outHeight;
        return size;
    }

    /**
     * Type 1 gives "IMG_" names and type 2 gives "VIDEO_" names; any other type returns null.
     * Example: id "ab12", type 2 and suffix ".mp4" give "VIDEO_ab12.mp4".
     */
    public static String buildFileName(String id, int type,String suffix) {
        if (type ==1){
            return  buildImageName(id,suffix);
        }else if(type==2){
            return  buildVideoName(id,suffix);
        }else{
            return  null;
        }
    }


    /**
     * Under scoped storage the app-specific external DCIM subfolder is always used and the
     * preference is ignored. Otherwise a non-empty "save_path" preference is returned as is,
     * without being created; only the public DCIM default is created when missing.
     */
    public static String getSaveDir() {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/WbTake/");
        if (AppUtils.isScopedStorage()) {
            file = new File(InsApplication.getInsApplication().getExternalFilesDir(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/WbTake/");
        } else {
            String savePath = AppConfig.getInstance().getPrefStore().get("save_path", "");
            if (!TextUtils.isEmpty(savePath)){
                return savePath;
            }
        }
        if (!file.exists()) {
            file.mkdirs();
        }
        return file.getAbsolutePath();
    }

    /**
     * Differs from getSaveDir only under scoped storage, where it returns the public DCIM folder
     * instead of the app-specific one.
     */
    public static String getDefaultSaveDir() {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/WbTake/");
        if (!AppUtils.isScopedStorage()) {
            String savePath = AppConfig.getInstance().getPrefStore().get("save_path", "");
            if (!TextUtils.isEmpty(savePath)){
                return savePath;
            }
        }
        if (!file.exists()) {
            file.mkdirs();
        }
        return file.getAbsolutePath();
    }
    public static String buildVideoName(String id, String suffix) {
        return  "VIDEO_"+id+suffix;
    }


}
