package com.mt.downloader;

import android.content.Context;

import com.bumptech.glide.c_2;
import com.bumptech.glide.d_2;
import com.bumptech.glide.j_2;

import crash.ErrorHandler;

import h9.v_2;

import java.io.InputStream;

import net.HttpClientProvider;

import p2.g_2;

import z2.a_2;

public class AppModule extends a_2 {

    public static void handleError(Throwable e) {
        ErrorHandler.onError();
    }

    @Override
    public boolean c() {
        return false;
    }

    @Override
    public void a(Context context, d_2 builder) {
        o2.a_2.c_2 errorHandler = AppModule::handleError;
        builder.b(o2.a_2.h(errorHandler)).e(o2.a_2.k(errorHandler)).c(3);
    }

    @Override
    public void b(Context context, c_2 glide, j_2 registry) {
        v_2 client = HttpClientProvider.getClient();
        registry.u(g_2.class, InputStream.class, new com.bumptech.glide.integration.okhttp3.b_2.a_2(client));
    }

}
