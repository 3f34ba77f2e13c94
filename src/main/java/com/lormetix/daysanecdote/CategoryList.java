package com.lormetix.daysanecdote;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Container of category items.
 */
public class CategoryList
		implements Parcelable
{
	private List<CategoryItem> items;

	public static final Creator<CategoryList> CREATOR = new Creator<CategoryList>()
	{
		/**
		 * {@inheritDoc}
		 */
		@Override
		public CategoryList createFromParcel(Parcel in) { return new CategoryList(in); }

		/**
		 * {@inheritDoc}
		 */
		@Override
		public CategoryList[] newArray(int size) { return new CategoryList[size]; }
	};

	/**
	 * Creates an empty list.
	 */
	CategoryList()
	{
		this.items = new ArrayList<>();
	}

	private CategoryList(Parcel in)
	{
		// Items are rebuilt through CategoryItem's class loader, in the order writeToParcel wrote
		// them.
		this.items = in.readArrayList(CategoryItem.class.getClassLoader());
	}

	List<CategoryItem> getItems()
	{
		// This returns the live list, so changes made through it affect this container.
		return this.items;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// writeList writes each item as a Parcelable, matching readArrayList in the Parcel
		// constructor.
		dest.writeList(this.items);
	}

	/**
	 * Adds the given item to the end of list.
	 *
	 * @param item item
	 */
	public void addItem(CategoryItem item)
	{
		this.items.add(item);
	}

	boolean isEmpty()
	{
		return this.items.size() == 0;
	}
}
