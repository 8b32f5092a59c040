/*
 * Retrofit definition of the request that fetches one book's audio details by id, as used by
 * PlayDetailsPresenter.
 */
package com.up72.ywbook.ui.play;

import com.up72.ywbook.model.BookDetailsModel;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface BookService {

    @GET("/jsp/wap/index/do/jsonAudioData.jsp")
    Call<BookDetailsModel> getBookInfo(@Query("id") String id);
}
