/*
 * Parcelable chapter of a book: five strings and a nested list of intro texts, written and read in
 * the same fixed order so the chapter can pass between components.
 */
package com.up72.ywbook.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * One chapter: id, name (the reader), cov (cover), voi (audio), tit (chapter title) and the
 * book's intro texts.
 */
public class BookModel implements Parcelable {
    private String id;
    private String name;
    private String cov;
    private String voi;
    private String tit;
    private List<BookInfoModel> bookInfoModels;

    /**
     * Must read in writeToParcel's order (id, name, cov, voi, tit, then the list); since all five
     * are plain strings, swapping two readString calls would silently put, say, the cover into
     * voi.
     */
    protected BookModel(Parcel in) {
        id = in.readString();
        name = in.readString();
        cov = in.readString();
        voi = in.readString();
        tit = in.readString();
        // BookInfoModel.CREATOR rebuilds each nested intro.
        bookInfoModels = in.createTypedArrayList(BookInfoModel.CREATOR);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCov() {
        return cov;
    }

    public String getVoi() {
        return voi;
    }

    public String getTit() {
        return tit;
    }

    public List<BookInfoModel> getBookInfoModels() {
        return bookInfoModels;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(cov);
        dest.writeString(voi);
        dest.writeString(tit);
        dest.writeTypedList(bookInfoModels);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<BookModel> CREATOR = new Creator<BookModel>() {
        @Override
        public BookModel createFromParcel(Parcel in) {
            return new BookModel(in);
        }

        @Override
        public BookModel[] newArray(int size) {
            return new BookModel[size];
        }
    };
}
