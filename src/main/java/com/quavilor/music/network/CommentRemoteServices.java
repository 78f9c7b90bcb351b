/*
 * Retrofit interface with one form-encoded POST that submits a comment's subject, sender email,
 * type, content and package name. The caller-supplied path is inserted unencoded, and the result
 * arrives asynchronously through the Callback, not as a return value.
 */
package com.quavilor.music.network;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;
import retrofit.http.Path;

public interface CommentRemoteServices {

    @FormUrlEncoded
    @POST("/{path}")
    void comment( @Path(value = "path", encode = false) String path,
                  @Field("subject") String subject,
                  @Field("email") String email,
                  @Field("type") String type,
                  @Field("content") String content,
                  @Field("package_name") String packageName,
                  Callback<Object> response);

}
