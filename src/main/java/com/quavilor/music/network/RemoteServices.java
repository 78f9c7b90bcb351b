/*
 * Retrofit interface for the data API. Every method POSTs form fields to a caller-supplied path,
 * which is inserted unencoded so slashes survive, and hands the untyped response to a
 * Callback<Object>.
 */
package com.quavilor.music.network;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;
import retrofit.http.Path;

public interface RemoteServices
{
    @FormUrlEncoded
    @POST("/{path}")
    void getData( @Path(value = "path", encode = false) String path, @Field("ahhh") String ahhh, @Field("type") String type, @Field("short") String shortData, @Field("page") int page, @Field("limit") int limit, @Field("addd") String addd, @Field("mac") String mac, @Field("dvid") String dvid, Callback<Object> response );

    /**
     * Unlike getData, limit comes before page here, so positional arguments must follow this
     * order.
     */
    @FormUrlEncoded
    @POST("/{path}")
    void getSongs(@Path(value = "path", encode = false) String path, @Field("ahhh") String ahhh, @Field("type") String type, @Field("play_list_id") String playListId, @Field("limit") int limit, @Field("page") int page, @Field("addd") String addd, @Field("mac") String mac, @Field("dvid") String dvid, Callback<Object> response );

    @FormUrlEncoded
    @POST("/{path}")
    void getSubmitCount( @Path(value = "path", encode = false) String path, @Field("ahhh") String ahhh, @Field("type") String type, @Field("action_type") String action_type, @Field("addd") String addd, @Field("item_id") String item_id, @Field("mac") String mac, @Field("dvid") String dvid, Callback<Object> response );

    /**
     * This call sends no mac or dvid fields, only the playlist id alongside ahhh, type and addd.
     */
    @FormUrlEncoded
    @POST("/{path}")
    void getSubmitCountPlaylist(@Path(value = "path", encode = false) String path, @Field("ahhh") String ahhh, @Field("type") String type, @Field("addd") String addd, @Field("play_list_id") String playListId, Callback<Object> response );

}
