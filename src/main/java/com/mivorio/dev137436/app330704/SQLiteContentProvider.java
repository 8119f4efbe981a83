package com.mivorio.dev137436.app330704;

import android.content.ContentProvider;

/**
 * Base class for content providers backed by a SQLite database.
 */
public abstract class SQLiteContentProvider extends ContentProvider {
	/**
	 * Each thread sees its own value, which is null until that thread sets it.
	 */
	private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
