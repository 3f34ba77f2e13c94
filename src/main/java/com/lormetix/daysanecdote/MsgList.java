/*
 * Wraps a list of MsgItem so a batch of messages can travel as one Parcelable; getItems hands out
 * the live list, not a copy, and addItem appends to it.
 */
package com.lormetix.daysanecdote;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Массив сообщений
 */
public class MsgList implements Parcelable {
    private List<MsgItem> items;

    @SuppressWarnings("unused")
    public static final Creator<MsgList> CREATOR = new Creator<MsgList>() {
        @Override
        public MsgList createFromParcel(Parcel source) {
            return new MsgList(source);
        }

        @Override
        public MsgList[] newArray(int size) {
            return new MsgList[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(items);
    }

    MsgList() {
        items = new ArrayList<>();
    }

    List<MsgItem> getItems() {
        return items;
    }

    public void addItem(MsgItem msgItem) {
        items.add(msgItem);
    }

    private MsgList(Parcel src) {
        // MsgItem's class loader lets readArrayList resolve the Parcelable items that writeList
        // stored.
        items = src.readArrayList(MsgItem.class.getClassLoader());
    }

    boolean isEmpty() {
        // An empty batch is what the updater treats as nothing new to store.
        return items.size() == 0;
    }
}
