/*
 * Holds one category row (id, name, slug), built from a database cursor, from a parcel or as an
 * empty default. Items sort with one fixed slug first and the rest by name.
 */
package com.lormetix.daysanecdote;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Anecdote category item.
 */
public class CategoryItem
		implements Parcelable, Comparable<CategoryItem>
{
	long categoryId;     // category identifier
	String name;     // category name
	String slug;     // category slug

	public static final Creator<CategoryItem> CREATOR = new Creator<CategoryItem>()
	{
		/**
		 * {@inheritDoc}
		 */
		@Override
		public CategoryItem createFromParcel(Parcel source) {
			return new CategoryItem(source);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public CategoryItem[] newArray(int size) {
			return new CategoryItem[size];
		}
	};

	/**
	 * Default empty category creator.
	 */
	CategoryItem()
	{
		// Uses empty strings rather than null, so compareTo can call methods on a default item's
		// name and slug.
		this(0, "", "");
	}

	private CategoryItem(long id, String name, String slug)
	{
		this.categoryId = id;
		this.name = name;
		this.slug = slug;
	}

	CategoryItem(Cursor cursor)
	{
		this.categoryId = AppDatabase.getLongColumn(cursor, "_id");
		this.name = AppDatabase.getStringColumn(cursor, "name");
		this.slug = AppDatabase.getStringColumn(cursor, "slug");
	}

	/**
	 * Reads in the same order writeToParcel writes: a long, then two strings. Changing one order
	 * without the other breaks unparcelling.
	 */
	private CategoryItem(Parcel in)
	{
		this.categoryId = in.readLong();
		this.name = in.readString();
		this.slug = in.readString();
	}

	/**
	 * Orders the "all anecdotes" category first, the rest by name.
	 */
	@Override
	public int compareTo(CategoryItem another) {
		// Needs non-null slug and name on both items; the name comparison is case-sensitive.
		if (slug.equalsIgnoreCase("vse-anekdoti")) {
			return -1;
		}

		if (another.slug.equalsIgnoreCase("vse-anekdoti")) {
			return 1;
		}

		return name.compareTo(another.name);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.categoryId);
		dest.writeString(this.name);
		dest.writeString(this.slug);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		// Returns the name, so anything that shows the item as a string shows its name.
		return this.name;
	}
}
