/*
 * Parcelable wrapper for one HTML intro text; the parcel holds that single string and CREATOR
 * rebuilds it.
 */
package com.up72.ywbook.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An intro text of a book, in HTML.
 */
public class BookInfoModel implements Parcelable {
    private String text;

    /**
     * There is no public constructor or setter; CREATOR calls this one.
     */
    protected BookInfoModel(Parcel in) {
        text = in.readString();
    }

    public String getText() {
        return text;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<BookInfoModel> CREATOR = new Creator<BookInfoModel>() {
        @Override
        public BookInfoModel createFromParcel(Parcel in) {
            return new BookInfoModel(in);
        }

        @Override
        public BookInfoModel[] newArray(int size) {
            return new BookInfoModel[size];
        }
    };
}
