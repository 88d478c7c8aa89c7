/*
 * Creates and migrates the SQLite database behind the provider, named HippoDB at schema version 2.
 * On a fresh install onCreate builds the points and tasks tables with all their current columns;
 * on a version 1 database onUpgrade adds the columns that version lacked. Both methods run their
 * statements in a single transaction, so a failing statement leaves no partial schema. Both log an
 * SQLException and then rethrow it as an Error.
 */
package ru.selvetix.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

public class HippoDbOpenHelper extends SQLiteOpenHelper {
	
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version, so onUpgrade
	 * needs a case for each older version.
	 */
	public final static int DATABASE_VERSION = 2;
	private final static String TAG = "HippoDbOpenHelper";
	public final static String DATABASE_NAME = "HippoDB";
	
	public HippoDbOpenHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {				
		Log.i(TAG, "Database creation...");
		// endTransaction in the finally block commits only if setTransactionSuccessful was
		// reached, so an exception from either CREATE rolls both back.
		db.beginTransaction();
		
        try {
			db.execSQL("CREATE TABLE points(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, name VARCHAR(300) DEFAULT NULL, lat DOUBLE NOT NULL, lon DOUBLE NOT NULL, timespan TEXT DEFAULT NULL, radius DOUBLE NOT NULL);");
			// point holds the _id of the task's place; HippoPoint.onDelete removes tasks by this
			// column.
			db.execSQL("CREATE TABLE tasks(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, name VARCHAR(128) DEFAULT NULL, description VARCHAR(300) DEFAULT NULL, active INT NOT NULL DEFAULT 1, timespan TEXT DEFAULT NULL, direction INT NOT NULL DEFAULT 1, point INT NOT NULL);");			
			
			db.setTransactionSuccessful();
		} catch(SQLException e) {
			Log.e(TAG + ".onCreate", e.toString());
			throw new Error(e.toString());
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {		
		StringBuilder migrationQuery = new StringBuilder();		
		ArrayList<String> migrationQueries = new ArrayList<String>();
				
		// Only version 1 has steps. Any other old version leaves the list empty, and nothing is
		// run.
		switch(oldVersion) {
		case 1:			
			migrationQuery.append("ALTER TABLE ").append(HippoDbScheme.HippoPoint.TABLE_NAME)
				.append(" ADD ").append(HippoDbScheme.HippoPoint.TIMESPAN).append(" TEXT");	
			migrationQueries.add(migrationQuery.toString());
			
			// Clears the builder so the next statement does not begin with the previous one's
			// text.
			migrationQuery.setLength(0);
			migrationQuery.append("ALTER TABLE ").append(HippoDbScheme.HippoTask.TABLE_NAME)
				.append(" ADD ").append(HippoDbScheme.HippoTask.TIMESPAN).append(" TEXT");
			migrationQueries.add(migrationQuery.toString());
			
			migrationQuery.setLength(0);
			// The NOT NULL column gets DEFAULT 1, the same as onCreate, so existing task rows take
			// the value 1.
			migrationQuery.append("ALTER TABLE ").append(HippoDbScheme.HippoTask.TABLE_NAME)
				.append(" ADD ").append(HippoDbScheme.HippoTask.DIRECTION).append(" INT NOT NULL DEFAULT 1");
			migrationQueries.add(migrationQuery.toString());
			
			break;
		}
		
		if(migrationQueries.size() > 0) {
			db.beginTransaction();
			
			try {
				for(String query: migrationQueries)
					db.execSQL(query);
				
				db.setTransactionSuccessful();
			} catch(SQLException e) {
				Log.e(TAG + ".onUpgrade", e.toString());
				throw new Error(e.toString());
			} finally {				
				db.endTransaction();
			}
		}
	}
}
