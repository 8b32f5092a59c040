/*
 * Single-field payload holding the string handed back to the page.
 */
package com.up72.ywbook.model;

/**
 * What the page's callback receives, as JSON: {"data": ...}.
 */
public class CallBackModel {
    private String data;

    public CallBackModel(String data) {
        this.data = data;
    }
}
