/*
 * Describes the msg table for AppDatabase. It supplies a create statement with id, entry, grade,
 * shows, favorite, author and category columns, an index on every column except id and entry, and
 * no initial rows. Its default query selects all columns ordered by id.
 */
package com.lormetix.daysanecdote;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class represents message table in the database.
 */
public class MsgTable extends BaseTable {

	MsgTable(Context context) {
		super(context);
	}

	@Override
	public void initQuery() {
		// Because the where part is empty, the resulting query is this select with " ORDER BY
		// A1._id" appended.
		setSelectQuery("SELECT A1._id, A1.entry, A1.shows, A1.grade, A1.favorite, A1.author, A1.category FROM msg A1");
		setOrderClause("A1._id");
		setWhereClause("");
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
	public ArrayList<HashMap<String, String>> getInitialRows() {
		return new ArrayList<>();
	}

	@Override
	public void finish() {
		// Do nothing
	}

	@Override
	public String[] getCreateStatements() {
		final String CREATE_TABLE_MSG = "CREATE TABLE " + getTableName() + " (" +
				getIdColumn() + " INTEGER PRIMARY KEY, " +
				"entry TEXT, " +
				"grade INTEGER, " +
				"shows INTEGER, " +
				"favorite INTEGER, " +
				"author TEXT, " +
				"category INTEGER);";

		final String CREATE_INDEX_1 = "CREATE INDEX idx_grade on " + getTableName() + " (grade);";
		final String CREATE_INDEX_2 = "CREATE INDEX idx_shows on " + getTableName() + " (shows);";
		// The index names idx_favorite and idx_category match the ones AppDatabase.onUpgrade
		// creates, so fresh and upgraded files use the same names.
		final String CREATE_INDEX_3 = "CREATE INDEX idx_favorite on " + getTableName() + " (favorite);";
		final String CREATE_INDEX_4 = "CREATE INDEX idx_author on " + getTableName() + " (author);";
		final String CREATE_INDEX_5 = "CREATE INDEX idx_category on " + getTableName() + " (category);";

		return new String[]{CREATE_TABLE_MSG, CREATE_INDEX_1, CREATE_INDEX_2, CREATE_INDEX_3, CREATE_INDEX_4, CREATE_INDEX_5};
	}

	@Override
	public String getIdColumn() {
		return "_id";
	}

	@Override
	public String getTableName() {
		return "msg";
	}


}
