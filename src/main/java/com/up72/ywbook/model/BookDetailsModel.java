/*
 * Parcelable book holding its chapter list so it can travel in an Intent or Bundle; the parcel
 * contains only that typed list.
 */
package com.up72.ywbook.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * A book as the server sends it: its chapters, in order.
 */
public class BookDetailsModel implements Parcelable {
    /**
     * A null list comes back as null after parcelling, because writeTypedList and
     * createTypedArrayList both handle null.
     */
    private List<BookModel> audio;

    public BookDetailsModel() {
    }

    protected BookDetailsModel(Parcel in) {
        // Reads back what writeToParcel wrote, using BookModel.CREATOR to rebuild each chapter.
        audio = in.createTypedArrayList(BookModel.CREATOR);
    }

    public List<BookModel> getAudio() {
        return audio;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(audio);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<BookDetailsModel> CREATOR = new Creator<BookDetailsModel>() {
        @Override
        public BookDetailsModel createFromParcel(Parcel in) {
            return new BookDetailsModel(in);
        }

        @Override
        public BookDetailsModel[] newArray(int size) {
            return new BookDetailsModel[size];
        }
    };
}
