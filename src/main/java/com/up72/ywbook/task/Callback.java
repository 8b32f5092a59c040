/*
 * Adapter over Retrofit's callback that reduces its two outcomes to onSuccess with the body and
 * onFailure with a ready-made message.
 */
package com.up72.ywbook.task;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import retrofit2.Call;
import retrofit2.Response;

/**
 * A Retrofit callback (on the main thread) that hands a successful response's body, which may be
 * null, to onSuccess, and an HTTP error or a failed call to onFailure.
 */
public abstract class Callback<T> implements retrofit2.Callback<T> {

    public abstract void onSuccess(@Nullable T t);

    public abstract void onFailure(@NonNull String message);

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        // isSuccessful means a status from 200 to 299; the body can still be null, as with 204.
        if (response.isSuccessful()) {
            onSuccess(response.body());
        } else {
            // A 404, for example, reaches onFailure with 404 in the parentheses.
            onFailure("请求失败(" + response.code() + ")");
        }
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        // Reached on network errors and on body conversion failures; the throwable's message,
        // which may be null, is appended.
        onFailure("网络异常:" + t.getMessage());
    }
}
