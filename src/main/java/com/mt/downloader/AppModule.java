/*
 * Configures Glide for the app: uncaught errors on its disk-cache and source threads go to the
 * crash reporter, and URL image loads go through the OkHttp client from AppConfig. Glide calls
 * applyOptions and then registerComponents itself while it builds its singleton.
 */
package com.mt.downloader;

import android.content.Context;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.engine.executor.GlideExecutor;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.AppGlideModule;

import config.CrashReporter;

import okhttp3.OkHttpClient;

import java.io.InputStream;

import config.AppConfig;

@GlideModule
public class AppModule extends AppGlideModule {

    public static void handleError(Throwable e) {
        CrashReporter.getInstance().report(e);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        // False stops Glide from scanning the manifest for older module declarations, so only this
        // annotated module applies.
        return false;
    }

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        GlideExecutor.UncaughtThrowableStrategy errorHandler = AppModule::handleError;
        // Both thread pools share the one error handler, so failures on either pool reach the same
        // report call.
        builder.setDiskCacheExecutor(GlideExecutor.newDiskCacheExecutor(errorHandler)).setSourceExecutor(GlideExecutor.newSourceExecutor(errorHandler)).setLogLevel(Log.DEBUG);
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        OkHttpClient client = AppConfig.getInstance().getHttpClient();
        // Replacing the default GlideUrl-to-InputStream loader sends URL image fetches through the
        // app's shared client and its settings.
        registry.replace(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(client));
    }

}
