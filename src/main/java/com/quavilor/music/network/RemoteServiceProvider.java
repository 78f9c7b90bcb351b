/*
 * Builds and caches one Retrofit proxy per service interface: a data service on ApiConfig.baseUrl
 * and a comment service on ApiConfig.commentUrl. Each getter returns its cached proxy if present.
 * Otherwise it configures an OkHttp client with timeouts chosen by the waiting flag, wraps it in a
 * RestAdapter with logging off, and stores the result in a static field.
 */
package com.quavilor.music.network;

import com.quavilor.music.config.ApiConfig;
import com.squareup.okhttp.OkHttpClient;

import java.util.concurrent.TimeUnit;

import retrofit.RestAdapter;
import retrofit.client.OkClient;

public class RemoteServiceProvider {

    private static RemoteServices remoteServices;
    private static CommentRemoteServices commentServices;
    private static final String baseUrl = ApiConfig.baseUrl;

    //Create the Object of RemoteServices Interface
    public static RemoteServices getRemoteServices(final boolean waiting) {
        // Once a proxy is cached, the waiting argument is ignored, so the first caller's choice
        // fixes the timeouts for every later call.
        if (remoteServices != null) {
            return remoteServices;
        }
        OkHttpClient okHttpClient = new OkHttpClient();
        // When waiting is true, connect and read timeouts are 15 seconds; otherwise both are 10
        // seconds.
        if (waiting) {
            okHttpClient.setConnectTimeout(15000, TimeUnit.MILLISECONDS);
            okHttpClient.setReadTimeout(15000, TimeUnit.MILLISECONDS);
        } else {
            okHttpClient.setConnectTimeout(10000, TimeUnit.MILLISECONDS);
            okHttpClient.setReadTimeout(10000, TimeUnit.MILLISECONDS);
        }
        //Setting up REST Adapter
        remoteServices = new RestAdapter.Builder().setClient(new OkClient(okHttpClient)).setLogLevel(RestAdapter.LogLevel.NONE).setEndpoint(baseUrl).build().create(RemoteServices.class);
        return remoteServices;
    }

    public static CommentRemoteServices getCommentServices(final boolean waiting) {
        if (commentServices != null) {
            return commentServices;
        }
        OkHttpClient okHttpClient = new OkHttpClient();
        if (waiting) {
            okHttpClient.setConnectTimeout(15000, TimeUnit.MILLISECONDS);
            okHttpClient.setReadTimeout(15000,TimeUnit.MILLISECONDS);
        } else{
            okHttpClient.setConnectTimeout(10000, TimeUnit.MILLISECONDS);
            okHttpClient.setReadTimeout(10000,TimeUnit.MILLISECONDS);
        }
        //Setting up REST Adapter
        commentServices = new RestAdapter.Builder().setClient(new OkClient(okHttpClient)).setLogLevel(RestAdapter.LogLevel.NONE).setEndpoint(ApiConfig.commentUrl).build().create(CommentRemoteServices.class);
        return commentServices;
    }
}
