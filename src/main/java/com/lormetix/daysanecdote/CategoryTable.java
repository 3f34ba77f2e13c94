/*
 * Describes the category table (id, name and slug, with indexes on name and slug) for AppDatabase
 * and loads the categories shown to the user. Its default query lists every category ordered by
 * id.
 */
package com.lormetix.daysanecdote;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This class represents category table in the database and
 * provides load categories from category table.
 */
class CategoryTable extends BaseTable {

	CategoryTable(Context context) {
		super(context);
	}

	/**
	 * Builds the list with two queries. The first takes the row whose slug is exactly
	 * 'vse-anekdoti', if there is one. The second returns one row per distinct category value
	 * found in msg, ordered by category name, and the left outer join still yields a row, with
	 * null category columns, for a msg category that is absent from the category table. Rows whose
	 * slug matches 'samie-reitingovie', ignoring case, are left out, and each cursor is closed
	 * before the next query.
	 */
	List<CategoryItem> loadCategories(AppDatabase app) {
		List<CategoryItem> categories = new ArrayList<>();
		String query = "select a2._id, a2.name, a2.slug from category a2 where slug='vse-anekdoti'";
		Cursor cursor = app.rawQuery(query);
		CategoryItem item;
		if (cursor.moveToFirst()) {
			item = new CategoryItem(cursor);
			categories.add(item);
		}
		cursor.close();

		query = "select a2._id, a2.name, a2.slug from msg a1 " +
				"left outer join category a2 on a1.category=a2._id " +
				"group by a1.category order by a2.name";
		cursor = app.rawQuery(query);
		if (cursor.moveToFirst()) {
			do {
				item = new CategoryItem(cursor);
				if (!item.slug.equalsIgnoreCase("samie-reitingovie")) {
					categories.add(item);
				}
			} while (cursor.moveToNext());
		}
		cursor.close();

		return categories;
	}

	@Override
	public void prepare() {
		// Do nothing
	}

	@Override
	public void configure() {
		// Do nothing
	}

	@Override
	public void initQuery() {
		setSelectQuery("SELECT A1._id, A1.name, A1.slug FROM category A1");
		setOrderClause("A1._id");
		setWhereClause("");
	}

	@Override
	public void finish() {
		// Do nothing
	}

	@Override
	public ArrayList<HashMap<String, String>> getInitialRows() {
		return new ArrayList<>();
	}

	@Override
	public String[] getCreateStatements() {
		final String CREATE_TABLE_CATEGORY = "CREATE TABLE " + getTableName() + " (" +
				getIdColumn() + " INTEGER PRIMARY KEY, " +
				"name TEXT, " +
				"slug TEXT);";

		final String CREATE_INDEX_NAME = "CREATE INDEX idx_" + getTableName() + "_name on " + getTableName() + " (name);";
		final String CREATE_INDEX_SLUG = "CREATE INDEX idx_" + getTableName() + "_slug on " + getTableName() + " (slug);";

		return new String[]{CREATE_TABLE_CATEGORY, CREATE_INDEX_NAME, CREATE_INDEX_SLUG};
	}

	@Override
	public String getIdColumn() {
		return "_id";
	}

	@Override
	public String getTableName() {
		return "category";
	}
}
