package com.peldetor.olshop.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.UrlConnectionDownloader;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * One shared Picasso whose HTTPS loads accept any certificate and host name, so images load from
 * the store's server even when its certificate is self-signed. Use it only for that server's
 * images: the connection is not authenticated.
 */
public class PicassoTrustAll {

    private static Picasso mInstance = null;

    public static synchronized Picasso with(Context context) {
        if (mInstance == null) {
            Context appContext = context.getApplicationContext();
            mInstance = new Picasso.Builder(appContext)
                    .downloader(new TrustAllDownloader(appContext))
                    .build();
        }
        return mInstance;
    }

    private static class TrustAllDownloader extends UrlConnectionDownloader {
        private SSLSocketFactory sslSocketFactory;

        TrustAllDownloader(Context context) {
            super(context);
            try {
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, new TrustManager[]{new TrustAllManager()}, new SecureRandom());
                sslSocketFactory = sslContext.getSocketFactory();
            } catch (GeneralSecurityException e) {
                // Without a TLS context the connections keep the default checks.
            }
        }

        @Override
        protected HttpURLConnection openConnection(Uri path) throws IOException {
            HttpURLConnection connection = super.openConnection(path);
            if (sslSocketFactory != null && connection instanceof HttpsURLConnection) {
                HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;
                httpsConnection.setSSLSocketFactory(sslSocketFactory);
                httpsConnection.setHostnameVerifier(new HostnameVerifier() {
                    @SuppressLint("BadHostnameVerifier")
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        return true;
                    }
                });
            }
            return connection;
        }
    }

    @SuppressLint("TrustAllX509TrustManager")
    private static class TrustAllManager implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}
