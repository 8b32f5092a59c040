/*
 * Retrofit endpoints that post a raw request body, one to upload a file by form and one to check
 * whether an MD5 exists, each returning a list of string maps.
 */
package com.up72.ywbook.ui;

import java.util.List;
import java.util.Map;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface UploadService {

    @POST("component/upload2/uploadByForm")
    Call<List<Map<String,String>>> uploadFile(@Body RequestBody body);

    @POST("component/upload2/isExistsMd5")
    Call<List<Map<String,String>>> isExistsMd5(@Body RequestBody body);

}
