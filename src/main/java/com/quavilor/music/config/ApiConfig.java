package com.quavilor.music.config;

/**
 * Where the remote APIs live. Both point at this machine: the system property music.api.url
 * (default http://127.0.0.1:8089, where stubs/commentserver/CommentServer listens) sets them.
 * RemoteServiceProvider copies baseUrl when it loads and reads commentUrl when it first builds
 * the comment client, so set the property (or these fields) before that.
 */
public class ApiConfig {
    public static String baseUrl = System.getProperty("music.api.url", "http://127.0.0.1:8089");
    /**
     * commentUrl is copied from baseUrl once, at class load. Later changes to baseUrl do not move
     * it.
     */
    public static String commentUrl = baseUrl;
}
