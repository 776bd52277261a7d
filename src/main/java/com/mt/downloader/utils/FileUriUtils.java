/*
 * Turns file paths into Uris that can be shared, and sorts names or paths into media categories by
 * substring matching against MediaType patterns. By their extensions, category 1 holds images, 2
 * videos, 3 HTML-like entries and 4 text.
 */
package com.mt.downloader.utils;

import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.mt.downloader.InsApplication;

import java.io.File;

public class FileUriUtils {

    /**
     * From API 24 a FileProvider content Uri is returned, which needs the authority string to
     * match a provider the app declares. Older versions get a plain file Uri.
     */
    public static Uri getUriForFile(String path) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(InsApplication.getInsApplication(), "com.wbtake.downloader.fileProvider", new File(path));
        } else {
            return Uri.fromFile(new File(path));
        }
    }


    /**
     * Declaration order matters: each lookup returns the first constant whose pattern matches, so
     * earlier entries win. The three host-pattern video constants match like extensions but
     * resolve to VI_MP4.
     */
    public enum  MediaType{

        IMA_JPG(".jpg", 1),

        IMA_PNG(".png", 1),

        IMA_JPEG(".jpeg", 1),

        IMA_BMP(".bmp", 1),

        IMA_GIF(".gif", 1),

        IMA_WEBP(".webp", 1),

        VI_MP4(".mp4", 2),

        VI_3GP(".3gp", 2),

        VI_AVI(".avi", 2),

        VI_WMV(".wmv", 2),

        IVI_RMVB(".rmvb", 2),

        IVI_FLV(".flv", 2),
        VI_DY("aweme.snssdk.com", 2),
        VI_HS("/v.xiaohongshu.com", 2),
        VI_XG(".ixigua.com/", 2),


        HTML_HTM(".htm", 3),
        HTML_HTTP("http", 3),

        OTHER_TEXT(".txt", 4);


        public String extension;
        public int category;


        MediaType(String extension, int category) {
            this.extension = extension;
            this.category = category;
        }
        public static MediaType fromNameOrType(int type,String name) {
            MediaType[] mts = MediaType.values();
            for (MediaType value : mts) {
                if ((!TextUtils.isEmpty(name) && name.toLowerCase().contains(value.extension.substring(1)))) {
                    if (value == VI_DY || value == VI_HS||value==VI_XG) {
                        return VI_MP4;
                    }
                    return value;
                }
            }
            if(type==IMA_JPG.category){
               return IMA_JPG;
            }else if(type==VI_MP4.category){
                return VI_MP4;
            }
           return OTHER_TEXT;
        }
        /**
         * Matches like fromNameOrType but with no type fallback; a null, empty or unmatched name
         * gives OTHER_TEXT.
         */
        public static MediaType fromName(String name) {
            MediaType[] mts = MediaType.values();
            if (!TextUtils.isEmpty(name)) {
                for (MediaType value : mts) {
                    if (name.toLowerCase().contains(value.extension.substring(1))) {
                        if (value == VI_DY || value == VI_HS||value==VI_XG) {
                            return VI_MP4;
                        }
                        return value;
                    }
                }
            }
            return OTHER_TEXT;
        }

        /**
         * Unlike the lookups above, this matches the full pattern including its first character.
         * Only the first matching constant decides, so a path whose first match is in another
         * category returns false.
         */
        public static boolean matchesCategory(String path, int category) {
            if (!TextUtils.isEmpty(path)) {
                MediaType[] mts = MediaType.values();
                for (MediaType value : mts) {
                    if (path.toLowerCase().contains(value.extension)) {
                        if (value.category == category) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                }
            }
            return false;
        }

        public String getExtension() {
            return extension;
        }

        public int getCategory() {
            return category;
        }

        /**
         * Category 5 has no constant in this enum but is still accepted here.
         */
        public static boolean isValidCategory(int category){
            return category == 1 || category == 2||category == 5;
        }
    }
}
