/*
 * Retrofit endpoint that posts a form-encoded type field and parses the reply into a VersionModel.
 */
package com.up72.ywbook.ui;

import com.up72.ywbook.model.VersionModel;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface VersionService {

    @FormUrlEncoded
    @POST("user/do/getAppVersion.jsp")
    Call<VersionModel> getVersionInfo(@Field("type") int type);
}
