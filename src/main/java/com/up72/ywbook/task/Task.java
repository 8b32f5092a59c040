/*
 * Factory for Retrofit service proxies: every call builds a fresh OkHttp client, with one timeout
 * shared by connect, read and write, and a Retrofit with the base URL and Gson conversion.
 */
package com.up72.ywbook.task;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit services of the app's server. The base URL is the system property
 * {@link #BASE_URL_PROPERTY}, by default {@link #DEFAULT_BASE_URL}.
 */
public class Task {

    public static final String BASE_URL_PROPERTY = "ywbook.api.url";
    public static final String DEFAULT_BASE_URL = "https://www.bookreader.example/";

    public static <T> T create(Class<T> service) {
        // Allows 15 s for each of connect, read and write.
        return build(15).create(service);
    }

    /**
     * For uploads: longer timeouts.
     */
    public static <T> T createUpLoad(Class<T> service) {
        return build(60).create(service);
    }

    /**
     * The property is read at each build, so setting it affects only services created afterwards;
     * Retrofit rejects a base URL that does not end in "/".
     */
    private static Retrofit build(int timeoutSeconds) {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .readTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .writeTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .build();
        return new Retrofit.Builder()
                .baseUrl(System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL))
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }
}
