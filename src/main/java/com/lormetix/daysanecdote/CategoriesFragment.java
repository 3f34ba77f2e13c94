package com.lormetix.daysanecdote;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment showing the list of anecdote categories.
 */
public class CategoriesFragment extends androidx.fragment.app.Fragment {

	/**
	 * Rows are recycled with a ViewHolder in the tag, so each row view is inflated at most once.
	 */
	class CategoryAdapter extends ArrayAdapter<CategoryItem> {
		final Context ctx;

		CategoryAdapter(Context context, List<CategoryItem> list) {
			super(context, 0, list);
			this.ctx = context;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			final CategoryItem item = getItem(position);

			ViewHolder viewHolder;
			if (convertView == null)
			{
				viewHolder = new CategoriesFragment.ViewHolder();

				LayoutInflater inflater = LayoutInflater.from(this.ctx);
				convertView = inflater.inflate(R.layout.category_row_view, parent, false);

				viewHolder.idView = convertView.findViewById(R.id.categoryId);
				viewHolder.nameView = convertView.findViewById(R.id.categoryName);
				// The font size is set only at inflation; recycled rows keep the size they were
				// created with.
				viewHolder.nameView.setTextSize(MainActivity.fontSize);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (CategoriesFragment.ViewHolder)convertView.getTag();
			}

			// A null item shows id 0 and an empty name, so a recycled row keeps no stale text.
			if (item != null) {
				viewHolder.idView.setText(String.valueOf(item.categoryId));
				viewHolder.nameView.setText(item.name);
			} else {
				viewHolder.idView.setText("0");
				viewHolder.nameView.setText("");
			}

			return convertView;
		}
	}

	private class ViewHolder
	{
		TextView idView;
		TextView nameView;
	}

	private ListView listView;
	private CategoryAdapter adapter;

	/**
	 * A shared no-op listener means clicks never reach a null listener.
	 */
	private static CategoryListener emptyListener = new CategoryListener()
	{
		/**
		 * No operation.
		 * @param categoryItem The selected category item
		 */
		@Override
		public void onCategorySelected(CategoryItem categoryItem) {
		}
	};
	private CategoryListener listener = emptyListener;

	@Override
	public void onDetach() {
		super.onDetach();
		// Falling back to the no-op listener drops the reference to the host context.
		listener = emptyListener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The adapter is built here and filled from the category table; listView later receives
		// this same adapter, and reloadCategories refills it after each load.
		adapter = new CategoryAdapter(getActivity(), new ArrayList<CategoryItem>());
		reloadCategories();
		setRetainInstance(true);
	}

	/**
	 * Refills the list from the category table, at creation and once a load has stored the
	 * server's categories.
	 */
	void reloadCategories()
	{
		AppDatabase database = AppDatabase.getInstance(getActivity());
		CategoryTable table = (CategoryTable)database.findTable("category");
		adapter.clear();
		adapter.addAll(table.loadCategories(database));
	}

	void bindAdapter()
	{
		// listView is null until it is found in onViewCreated, so this must run after that.
		listView.setAdapter(adapter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.catalog, container, false);
    }

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		listView = view.findViewById(android.R.id.list);

		LayoutInflater lInflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent, its own root layout params are dropped; the LinearLayout params
		// below supply them. The list's parent must be a ViewGroup.
		View emptyView = lInflater.inflate(R.layout.empty_list, null);
		((ViewGroup)listView.getParent()).addView(emptyView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		// ListView shows this view instead of the list while the adapter has no items.
		listView.setEmptyView(emptyView);

		listView.setAdapter(adapter);
		listView.setChoiceMode(ListView.CHOICE_MODE_NONE);

		// fires the listener's onCategorySelected() method when an item is clicked
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				CategoryItem item = (CategoryItem) parent.getItemAtPosition(position);
				listener.onCategorySelected(item);
			}
		});
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// The host context must implement CategoryListener, or a ClassCastException is thrown
		// here.
		listener = (CategoryListener) context;
	}
}
