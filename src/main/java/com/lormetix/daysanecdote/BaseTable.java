/*
 * Base description of a database table. Subclasses supply its name, id column, create statements,
 * initial rows and a default query assembled from select, where and order parts. The constructor
 * runs the subclass hooks prepare, configure, finish and initQuery in that order, before any
 * subclass field initializer has run.
 */
package com.lormetix.daysanecdote;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class BaseTable {
	abstract public void configure();
	abstract public String getTableName();

	abstract public String[] getCreateStatements();
	abstract public ArrayList<HashMap<String, String>> getInitialRows();

	void onAdded(int index) {
	}

	abstract public void initQuery();

	abstract public void prepare();
	abstract public void finish();
	abstract public String getIdColumn();


	private String selectQuery = "";
	private String whereClause = "";
	private String orderClause = "";
	private String query = "";

	BaseTable(Context ctx) {
		prepare();
		configure();
		finish();
		initQuery();
	}

	/**
	 * The query stays empty unless a select part is set, and non-empty where and order parts are
	 * appended to it, e.g. "SELECT ... FROM msg A1 ORDER BY A1._id".
	 */
	private void rebuildQuery() {
		if (null != selectQuery && selectQuery.length() > 0) {
			query = selectQuery;
			if (null != whereClause && whereClause.length() > 0) {
				query += " WHERE " + whereClause;
			}

			if (null != orderClause && orderClause.length() > 0) {
				query += " ORDER BY " + orderClause;
			}
		} else {
			query = "";
		}
	}

	void setOrderClause(String orderClause) {
		this.orderClause = orderClause;
		rebuildQuery();
	}

	void setSelectQuery(String selectQuery) {
		this.selectQuery = selectQuery;
		rebuildQuery();
	}

	@SuppressWarnings("WeakerAccess")
	String getQuery() {
		return query;
	}

	void setWhereClause(String whereClause) {
		this.whereClause = whereClause;
		rebuildQuery();
	}
}
