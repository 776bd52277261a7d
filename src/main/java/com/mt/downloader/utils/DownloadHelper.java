/*
 * Fetches a media URL over HTTP into a local file and passes the finished file to
 * FileUtils.saveToGallery, reporting the outcome through a DownloadCallback. download checks the
 * URL and calls startDownload, which enqueues an OkHttp call. Its response handler writes into a
 * sibling ".temp" file, resuming a shorter partial copy by skipping bytes, then renames the temp
 * to the target path. copyStream and copyWithProgress do the byte copy and emit percent progress.
 * extractAudio, getSavePath and isValidMedia are separate helpers for remuxing audio, naming
 * download targets and testing items.
 */
package com.mt.downloader.utils;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.text.TextUtils;

import com.mt.downloader.utils.MediaPathUtils.DownloadCallback;
import com.mt.framework.application.FrameworkApplication;

import model.DownloadItem;

import app.billing.Md5Util;
import app.billing.UrlUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import com.bumptech.glide.load.HttpException;

import config.AppConfig;

import log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

public class DownloadHelper {

    /**
     * Null, empty or non-http URLs fail the callback synchronously with a NullPointerException
     * instead of throwing. Only downloadType 2 turns on progress reporting, so any other type
     * downloads with no progress calls.
     */
    public static void download(int downloadType,String mediaUrl,String path, DownloadCallback downloadCallback) {
        if(TextUtils.isEmpty(mediaUrl)||!mediaUrl.startsWith("http")){
            downloadCallback.onDownloadStatus(false,path,new NullPointerException("mediaUrl is null or not startWith http:"+mediaUrl));
            return;
        }

        startDownload(mediaUrl,path,downloadCallback,downloadType == 2);

    }



    /**
     * Returns as soon as the request is enqueued; every outcome, including success through
     * saveToGallery, arrives later on the OkHttp callback thread. Data is written to path +
     * ".temp", so the target path itself is only created by the final rename.
     */
    public static void startDownload(String url, String path,final DownloadCallback callback,final boolean showProgress){

        File file = new File(path);
        Request request = new Request.Builder().url(url).build();
        final File temp= new File(file.getPath() + ".temp");

        AppConfig.getInstance().getHttpClient().newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                // If e is null, an IOException naming the URL is substituted, so the callback
                // always receives an exception on network failure.
                callback.onDownloadStatus(false,path, e==null? new IOException("Download Error onFailure: "+url):e);
            }
            @Override
            public void onResponse(Call call, Response response) {
                try {

                    // Only status 200 is accepted. Any other code, including 206, is thrown as an
                    // HttpException and reported by the catch below.
                    if(response.code()==200) {

                        // OkHttp reports -1 when the server sends no length. That value, like 0 or
                        // 1, is handled below as an unknown or empty size.
                        long lenghtOfFile = response.body().contentLength();
                        Logger.tag("MtDownload").info("getContentLength:" + lenghtOfFile);
                        InputStream input = response.body().byteStream();
                        long total=lenghtOfFile;
                        boolean isResume=false;

                        // A finished file at path is reused only when its length equals the
                        // reported length; otherwise it is deleted. Any temp is deleted in both
                        // cases, so this branch never resumes.
                        if(file.exists()){
                            if(temp.exists()){
                                temp.delete();
                            }
                            if(file.length()==total){
                                //已经存在开始移动文件
                                FileUtils.saveToGallery(FrameworkApplication.getApplication(),file,callback);
                                return;
                            }else{
                                file.delete();
                            }

                        }else{

                            // With no finished file, a temp of equal length is promoted by rename,
                            // a shorter one is resumed, and a longer one is discarded. Example:
                            // total 10,000 and temp 4,000 set isResume, and copying continues from
                            // byte 4,000. With an unknown length of -1, any temp counts as longer
                            // and is deleted.
                            if(temp.exists()){
                                if(temp.length()== total){
                                    //已经存在开始移动文件
                                    temp.renameTo(file);
                                    FileUtils.saveToGallery(FrameworkApplication.getApplication(),file,callback);
                                    return;
                                }else if(temp.length()<total){
                                    //断点开始续传
                                   isResume=true;
                                }else {
                                    //大文件超过当前容量重新下载
                                   temp.delete();
                                }
                            }
                        }

                        // A total of 1 or less, including -1, cannot yield percentages. Progress
                        // counting is therefore off, and onFakeDownload is signalled instead if
                        // progress was requested.
                        boolean isFake=total<=1;
                        final boolean needCountProgress=!isFake&&showProgress;
                        if(showProgress&&isFake){
                            callback.onFakeDownload();
                        }

                        // A zero-length body fails the callback with a null exception and writes
                        // nothing.
                        if(total==0){
                            callback.onDownloadStatus(false,path,null);
                            return;
                        }
                        Logger.tag("MtDownload").info("path:"+path);

                        // The request carries no Range header, so the server sends the whole body;
                        // resuming means discarding the bytes already on disk. A short skip counts
                        // as failure: the file is closed, the temp deleted and the error rethrown
                        // to the outer catch, so the next attempt starts from zero.
                        RandomAccessFile resumeDownloader=null;
                        if(isResume) {

                            //断点开始续传
                            resumeDownloader=new RandomAccessFile(temp.getPath(),"rwd");
                            try {
                                if (input.skip(temp.length())==temp.length()) {
                                    isResume=true;
                                }else{
                                    throw new IOException("resume skip failed: "+url);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                resumeDownloader.close();
                                temp.delete();
                                throw e;
                            }
                        }


                        OutputStream output = null;

                        // On resume, writing appends after the current temp length and progress
                        // starts from that length. A fresh download writes from byte 0 through a
                        // new FileOutputStream.
                        if (isResume) {
                            resumeDownloader.seek(temp.length());
                            copyStream( callback,input, null, resumeDownloader,needCountProgress, temp.length(), total);
                        } else {
                            output = new FileOutputStream(temp.getPath());
                            copyStream( callback,input, output, null,needCountProgress, 0L, total);
                        }
                        //开始移动文件
                        temp.renameTo(file);
                        // Success is reported only by saveToGallery, through the callback it fires
                        // once the media scan completes.
                        FileUtils.saveToGallery(FrameworkApplication.getApplication(),file,callback);
                    }else{
                        throw new HttpException("http code error:"+response.code(),response.code());
                    }
                } catch (Exception e) {
                    callback.onDownloadStatus(false,path,e);
                } finally {
                    // Runs on every path, including the early returns, so the response and its
                    // body stream are always released.
                    response.close();
                }
            }
        });
    }






    /**
     * Copies audio samples from srcPath into an MP4 container at targetPath without decoding them.
     * Below API 18, where MediaMuxer is unavailable, it returns without writing anything.
     */
    public static void extractAudio(String srcPath,String targetPath) throws IOException {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return;
        }
        MediaExtractor extractor = null;
        try{
            extractor = new MediaExtractor();
            extractor.setDataSource(srcPath);
            int audioIndex = -1;
            for (int trackIndex = 0; trackIndex < extractor.getTrackCount(); trackIndex++) {
                MediaFormat trackFormat = extractor.getTrackFormat(trackIndex);
                if (trackFormat.getString(MediaFormat.KEY_MIME).startsWith("audio")) {
                    audioIndex = trackIndex;
                    //采样间隔
                    ByteBuffer buffer = ByteBuffer.allocate(100 * 1024);
                    extractor.selectTrack(audioIndex);
                    extractor.readSampleData(buffer, 0);
                    long firstSampleTime = extractor.getSampleTime();
                    extractor.advance();
                    long secondSampleTime = extractor.getSampleTime();
                    long sampleTime = Math.abs(secondSampleTime - firstSampleTime);
                    extractor.unselectTrack(audioIndex);
                    //提取音频
                    extractor.selectTrack(audioIndex);
                    extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                    MediaMuxer mediaMuxer = new MediaMuxer(targetPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                    int writeAudioIndex = mediaMuxer.addTrack(trackFormat);
                    mediaMuxer.start();
                    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                    info.presentationTimeUs = 0;
                    while (true) {
                        int sampleSize = extractor.readSampleData(buffer, 0);
                        // readSampleData returns -1 at the end of the stream; a zero-size read
                        // also ends the loop.
                        if (sampleSize <= 0) {
                            break;
                        }
                        info.offset = 0;
                        info.size = sampleSize;
                        info.flags = extractor.getSampleFlags();
                        info.presentationTimeUs += sampleTime;
                        mediaMuxer.writeSampleData(writeAudioIndex, buffer, info);
                        extractor.advance();
                    }
                    mediaMuxer.stop();
                    mediaMuxer.release();
                }
            }
        }finally {
            extractor.release();
        }

    }




    /**
     * The file name is built from the MD5 of the URL, so the same URL always maps to the same
     * file; this lets startDownload reuse or resume it. For a type other than 1 or 2,
     * buildFileName returns null and the path ends in "null".
     */
    public static String getSavePath(String url,int type,String suffix) {
        String dir=MediaPathUtils.getSaveDir();
        File file=new File(dir);
        if(!file.exists()){
            file.mkdirs();
        }
        return dir+"/"+MediaPathUtils.buildFileName(Md5Util.md5(url),type,suffix);
    }



    public static void copyStream(DownloadCallback callback,InputStream input, OutputStream output, RandomAccessFile appendOutput, boolean needCountProgress,  long progress,long total) throws IOException {
        copyWithProgress(callback,input, output, appendOutput, needCountProgress, progress,total);

    }
    /**
     * Writes to output when it is non-null, otherwise to appendOutput, then closes whichever was
     * used and the input. A percentage is sent only when it is above 0 and at least two points
     * past the last one sent. Example: total 100,000, resuming at 40,000; after an 8,192-byte read
     * progress is 48,192, whole is 48, and 48 > 0 + 1, so 48 is reported.
     */
    public static void copyWithProgress(DownloadCallback callback,InputStream input, OutputStream output, RandomAccessFile appendOutput, boolean needCountProgress,  long progress, long total) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        int lastProgress=0;
        while ((count = input.read(buffer)) != -1) {

            if (needCountProgress) {
                progress+=count;
                int whole = (int) ((progress * 100f) / total);
                // Update progress.
                if (whole >0&&whole>lastProgress+1) {
                    Logger.tag("MtDownload").d("progress:"+whole);
                    callback.onDownloadProgress(whole);
                    lastProgress=whole;
                }
            }
            if (output != null) {
                output.write(buffer, 0, count);
            } else if (appendOutput != null) {
                appendOutput.write(buffer, 0, count);
            }
        }
        if (output != null) {
            output.flush();
            output.close();
        } else if (appendOutput != null) {
            appendOutput.close();
        }
        input.close();
    }

    /**
     * True when the item has a non-empty file path that is not an http URL, or when its download
     * status string equals "2".
     */
    public static boolean isValidMedia(DownloadItem item) {
        return (!TextUtils.isEmpty(item.getFilePath()) &&  !UrlUtils.isHttpUrl(item.getFilePath()))
                || (!TextUtils.isEmpty(item.getDownloadStatus()) && item.getDownloadStatus().equals(String.valueOf(2)));
    }
}
