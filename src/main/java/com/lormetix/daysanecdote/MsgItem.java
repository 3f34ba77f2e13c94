/*
 * Holds one anecdote row as a Parcelable value, built with defaults, from the current row of a
 * cursor, or from a parcel. The parcel constructor must read fields in exactly the order
 * writeToParcel writes them, because parcel data is positional.
 */
package com.lormetix.daysanecdote;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * Сообщение
 */
public class MsgItem implements Parcelable {
    long id;
    String entry;
    String author;
    long shows;
    int grade;
    int favorite;
    long category;

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<MsgItem> CREATOR = new Creator<MsgItem>() {
        @Override
        public MsgItem createFromParcel(Parcel source) {
            return new MsgItem(source);
        }

        @Override
        public MsgItem[] newArray(int size) {
            return new MsgItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order: id, shows, grade, favorite, category, entry, author; the parcel constructor reads
        // the same sequence.
        dest.writeLong(id);
        dest.writeLong(shows);
        dest.writeInt(grade);
        dest.writeInt(favorite);
        dest.writeLong(category);
        dest.writeString(entry);
        dest.writeString(author);
    }

    MsgItem() {
        // Defaults give zero numbers and empty strings, so isEntryEmpty is true for a new item.
        this(0, "", "", 0, 0, 0, 0);
    }

    /**
     * category arrives as an int and is widened into the long field.
     */
    private MsgItem(long id, String entry, String author, long shows, int grade, int favorite, int category) {
        this.id = id;
        this.entry = entry;
        this.author = author;
        this.shows = shows;
        this.grade = grade;
        this.favorite = favorite;
        this.category = category;
    }

    private MsgItem(Parcel src) {
        this.id = src.readLong();
        this.shows = src.readLong();
        this.grade = src.readInt();
        this.favorite = src.readInt();
        this.category = src.readLong();
        this.entry = src.readString();
        this.author = src.readString();
    }

    MsgItem(Cursor cursor) {
        // Columns are read by name, so the cursor must already be on a row, and column order in
        // the query does not matter.
        this.id = AppDatabase.getLongColumn(cursor, "_id");
        this.entry = AppDatabase.getStringColumn(cursor, "entry");
        this.author = AppDatabase.getStringColumn(cursor, "author");
        this.shows = AppDatabase.getLongColumn(cursor, "shows");
        this.grade = AppDatabase.getIntColumn(cursor, "grade");
        this.favorite = AppDatabase.getIntColumn(cursor, "favorite");
        this.category = AppDatabase.getLongColumn(cursor, "category");
    }

    boolean isEntryEmpty() {
        // True for both a null and an empty entry.
        return TextUtils.isEmpty(entry);
    }

    @Override
    public String toString() {
        return entry;
    }
}
