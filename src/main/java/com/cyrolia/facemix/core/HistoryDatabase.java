/*
 * Stores one row per image path in a local SQLite table with a data string, width, height and the
 * save time in milliseconds. open must run before any query or save, because those use the
 * database field it sets; close releases the helper. save inserts a new row, or updates the
 * existing row when the path is already stored. getAll returns up to 300 rows, newest first, and
 * callers own every returned cursor and must close it.
 */
package com.cyrolia.facemix.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

public class HistoryDatabase {

	public static final String COLUMN_UID = "uid";
	public static final String COLUMN_PATH = "path";
	public static final String COLUMN_REG_DATE = "reg_date";
	public static final String COLUMN_DATA_ARRAY = "data_array";
	public static final String COLUMN_WIDTH = "width";
	public static final String COLUMN_HEIGHT = "height";

	private static final String DB_NAME = "hfaceblender.db"; 			
	private static final String TABLE_NAME = "local_hist";		
	private static final int DB_VERSION = 1;
	
	private final Context context;
	private HistoryDbHelper dbHelper;
	private SQLiteDatabase database;
	
	private static class HistoryDbHelper extends SQLiteOpenHelper{
		
		public HistoryDbHelper(Context context){
			super(context, DB_NAME, null, DB_VERSION);
		}

		public void onCreate(SQLiteDatabase db) {
			String sb = "create table " + TABLE_NAME + " ( " +
	        		COLUMN_UID + " integer primary key autoincrement, " +
	                COLUMN_PATH + " TEXT, " +
	                COLUMN_REG_DATE + " integer, " +
	                COLUMN_DATA_ARRAY + " TEXT, " +
	        		COLUMN_WIDTH + " integer, " +
	        		COLUMN_HEIGHT + " integer" +
	                ")";
			db.execSQL(sb);
		}

		/**
		 * Empty at version 1; raising DB_VERSION without adding code here leaves the existing
		 * table exactly as it is.
		 */
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			
		}
		
	}

	public HistoryDatabase(Context context){
		this.context = context;
	}
	
	public HistoryDatabase open(){
		dbHelper = new HistoryDbHelper(context);
		// On first use this creates the database file and runs onCreate to build the table.
		database = dbHelper.getWritableDatabase();
		return this;
	}
	
	public void close(){
		// Closes the helper and with it the database; a call before open throws
		// NullPointerException because dbHelper is still null.
		dbHelper.close();
	}

	private boolean hasRecord(String tableName, String path) {
		// single queried cursor
		Cursor cursor = database.query(true, tableName, new String[] {COLUMN_UID},
				COLUMN_PATH + "=?", new String[] {String.valueOf(path)}, null, null, null, null);

		// The distinct query selects uid, the primary key, so the count is the number of rows with
		// this path; any row means the path is stored.
		int count = cursor.getCount();

		boolean has = count > 0 ? true : false;

		// cursor close
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}

		return has;
	}
	
	private int updateRecord(String tableName, String path, String dataArray, int width, int height, boolean check) {
		// check if file exists

	    if (check) {
			File file = new File(path);
			if (file.exists() == false) {
				// A missing file returns -1 and leaves the stored row untouched.
				return -1;
			}
		}

		ContentValues args = new ContentValues();
		args.put(COLUMN_DATA_ARRAY, dataArray);
		args.put(COLUMN_REG_DATE, System.currentTimeMillis());
		args.put(COLUMN_WIDTH, width);
		args.put(COLUMN_HEIGHT, height);

		String where = COLUMN_PATH + "=?";

		// Returns how many rows changed, 0 when no row has this path.
		return database.update(tableName, args, where, new String[] {String.valueOf(path)});
	}

	private long insertRecord(String tableName, String path, String dataArray, int width, int height, boolean check){

		// check if already record

	    if (hasRecord(tableName, path)) {
	        // An existing path is updated in place and 0 is returned whatever the update yields,
	        // even when check finds the file missing.
	        updateRecord(tableName, path, dataArray, width, height, check);
			return 0;
		}

		// check if file exists

		if (check) {
			File file = new File(path);
			if (file.exists() == false) {
				return -1;
			}
		}

		ContentValues args = new ContentValues();

		args.put(COLUMN_PATH, path);

		args.put(COLUMN_REG_DATE, System.currentTimeMillis());
		args.put(COLUMN_DATA_ARRAY, dataArray);
		args.put(COLUMN_WIDTH, width);
		args.put(COLUMN_HEIGHT, height);

		// Returns the new row id, or -1 if the insert fails, so -1 means either a missing file or
		// a failed insert.
		return database.insert(tableName, null, args);
	}

	private Cursor queryAll(String tableName){
		String[] columns = new String[] {COLUMN_UID, COLUMN_PATH, COLUMN_REG_DATE, COLUMN_DATA_ARRAY, COLUMN_WIDTH, COLUMN_HEIGHT};

		// SQLite places the order-by text right after ORDER BY, so the appended LIMIT clause caps
		// this query at the 300 rows with the highest reg_date.
		return database.query(tableName, columns, null, null, null, null, COLUMN_REG_DATE + " desc limit 0, 300");	// 최신것 300개만 로딩하기...
	}

	private Cursor queryByPath(String tableName, String path){
	    String[] columns = new String[] {COLUMN_UID, COLUMN_PATH, COLUMN_REG_DATE, COLUMN_DATA_ARRAY, COLUMN_WIDTH, COLUMN_HEIGHT};
		String where = COLUMN_PATH + "=?";

		return database.query(tableName, columns, where, new String[] {String.valueOf(path)}, null, null, null);
	}

	private boolean deleteRecord(String tableName, String id) {
		// A null or empty value returns false without touching the database.
		if (id == null || id.length() == 0)
			return false;

		String where = COLUMN_PATH + "=?";
		// Despite the parameter name, the value is matched against the path column; true when at
		// least one row is removed.
		return (database.delete(tableName, where, new String[] {id}) > 0);
	}

	/**
	 * Closes the helper from open(), if any, and opens a new one. Removes every row but keeps
	 * the table.
	 */
	public void deleteTable() {
		if (dbHelper != null) dbHelper.close();
		dbHelper = new HistoryDbHelper(context);
		database = dbHelper.getWritableDatabase();
		database.execSQL("delete from " + TABLE_NAME);
	}
	
	public Cursor getByPath(String path){
		return queryByPath(TABLE_NAME, path);
	}

	public long save(String path, String dataArray, int w, int h, boolean check){
		return insertRecord(TABLE_NAME, path, dataArray, w, h, check);
	}

	public boolean delete(String id) {
		return deleteRecord(TABLE_NAME, id);
	}
	
	public Cursor getAll(){
		return queryAll(TABLE_NAME);
	}
}
