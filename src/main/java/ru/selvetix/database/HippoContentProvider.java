package ru.selvetix.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

public class HippoContentProvider extends ContentProvider {
	private final static String TAG = "HippoContentProvider";
	
	public static String CONTENT_PREFIX = "content://";
	public static String AUTHORITY = "ru.selvetix.database";
	
	private static final int POINTS = 0;
	private static final int POINT_ID = 1;
	private static final int TASKS = 2;
	private static final int TASKS_ID = 3;
	private static final String RECORD_ID_POSTFIX = "/#";
	
	public static final Uri CONTENT_URI = Uri.parse(CONTENT_PREFIX + AUTHORITY + "/"); 
	
	private HippoDbOpenHelper openHelper;
	private UriMatcher uriMatcher;
	
	/**
	 * An id URI deletes only that row, and the caller's where clause can only narrow it further;
	 * the change is broadcast to observers of the given URI.
	 */
	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		Log.d(TAG, "delete - " + uri);

		SQLiteDatabase db = openHelper.getWritableDatabase();
		int count;

		// Path segment 1 is the id because segment 0 is the table name, e.g. "points/7" gives "7".
		switch(uriMatcher.match(uri)) {
		case POINT_ID:
			/*
			 * If there is an ID in the URI, then the operation is a request for a
			 * single record. Get the ID value.		
			 */
			String id = uri.getPathSegments().get(1);
			// Do the deletion, incorporating the caller's WHERE clause. If there is
			// no WHERE clause, just delete the single record.			
			count = db.delete(
					HippoDbScheme.HippoPoint.TABLE_NAME,
					HippoDbScheme.HippoPoint._ID + "=" + id +
					(!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""),
					whereArgs);
			break;
		case POINTS:
			// Do the deletion, incorporating the caller's WHERE clause.			
			count = db.delete(HippoDbScheme.HippoPoint.TABLE_NAME, where, whereArgs);
			break;
		case TASKS_ID:
			/*
			 * If there is an ID in the URI, then the operation is a request for a
			 * single record. Get the ID value.		
			 */
			id = uri.getPathSegments().get(1);
			// Do the deletion, incorporating the caller's WHERE clause. If there is
			// no WHERE clause, just delete the single record.			
			count = db.delete(
					HippoDbScheme.HippoTask.TABLE_NAME,
					HippoDbScheme.HippoTask._ID + "=" + id +
					(!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""),
					whereArgs);
			break;
		case TASKS:
			// Do the deletion, incorporating the caller's WHERE clause.			
			count = db.delete(HippoDbScheme.HippoTask.TABLE_NAME, where, whereArgs);			
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Observers are notified even when count is 0.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;		
	}

	/**
	 * Returns null for every URI, so no MIME type is reported.
	 */
	@Override
	public String getType(Uri uri) {
		// No MIME types are reported.
		return null;
	}

	/**
	 * Only collection URIs accept inserts; inserting into an id URI throws.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Log.d(TAG, "insert - " + uri);

		switch(uriMatcher.match(uri)) {
		case POINTS:
		case TASKS: return insertNewRecord(uri, values);
		default: throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	/**
	 * The last path segment is used directly as the table name, so it relies on the matcher having
	 * accepted only "points" or "tasks".
	 */
	private Uri insertNewRecord(Uri uri, ContentValues values) {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		
		// insertOrThrow throws on a constraint failure rather than returning -1, so the null
		// branch below is reached only on a -1 result.
		long recId = db.insertOrThrow(uri.getLastPathSegment(), null, values);
		Uri insertedId = null;
	    if(recId == -1) 
	    	insertedId = null; 
	    else {
	    	getContext().getContentResolver().notifyChange(uri, null);
	    	// The new row URI appends the id to the collection URI, e.g. points plus 12 gives
	    	// points/12.
	    	insertedId = ContentUris.appendId(uri.buildUpon(), recId).build();	    	
	    }
	    
	    return insertedId;
	}

	@Override
	public boolean onCreate() {
		openHelper = new HippoDbOpenHelper(getContext());
		uriMatcher = createUriMatcher();
		return true;
	}

	/**
	 * For an id URI the caller's selection is replaced by the id test, so selectionArgs must match
	 * the id clause, which has no placeholders.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Log.d(TAG, "query - " + uri);

		SQLiteDatabase db = openHelper.getReadableDatabase();
		String tableName;
		
		switch(uriMatcher.match(uri)) {
			case POINTS: tableName = HippoDbScheme.HippoPoint.TABLE_NAME;
				break;
			case POINT_ID: 
				tableName = HippoDbScheme.HippoPoint.TABLE_NAME;
				selection = HippoDbScheme.HippoPoint._ID + "=" + ContentUris.parseId(uri);
				break;
			case TASKS: tableName = HippoDbScheme.HippoTask.TABLE_NAME;
				break;
			case TASKS_ID: 
				tableName = HippoDbScheme.HippoTask.TABLE_NAME;
				selection = HippoDbScheme.HippoTask._ID + "=" + ContentUris.parseId(uri);
				break;			
			default: throw new IllegalArgumentException("Unknown URI " + uri);
		}
		
		Cursor c = db.query(tableName, projection, selection, selectionArgs,
				null, null, sortOrder);
		// Observers of the cursor hear of the changes that insert, update and delete announce.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
		
	}

	/**
	 * An id URI updates that row only, further narrowed by the caller's where clause; observers of
	 * the URI are notified afterwards.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {
		Log.d(TAG, "update - " + uri);

		SQLiteDatabase db = openHelper.getWritableDatabase();
		int count;

		switch (uriMatcher.match(uri)) {
			case POINT_ID: 
				String id = uri.getPathSegments().get(1);
				count = db.update(HippoDbScheme.HippoPoint.TABLE_NAME, values, HippoDbScheme.HippoPoint._ID + "=" + id
						+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
				break;
			case POINTS: count = db.update(HippoDbScheme.HippoPoint.TABLE_NAME, values, where, whereArgs);
				break;
			case TASKS_ID: 
				id = uri.getPathSegments().get(1);
				count = db.update(HippoDbScheme.HippoTask.TABLE_NAME, values, HippoDbScheme.HippoTask._ID + "=" + id
						+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
				break;
			case TASKS: count = db.update(HippoDbScheme.HippoTask.TABLE_NAME, values, where, whereArgs);
				break;
			default: throw new IllegalArgumentException("Unknown URI " + uri);
		}
		
		getContext().getContentResolver().notifyChange(uri, null);		
		return count;
	}
	
	/**
	 * "#" in the pattern matches only a numeric segment, so points/abc falls to NO_MATCH and
	 * throws.
	 */
	private UriMatcher createUriMatcher() {
		UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		
		uriMatcher.addURI(AUTHORITY, HippoDbScheme.HippoPoint.TABLE_NAME,
				POINTS);
		uriMatcher.addURI(AUTHORITY, HippoDbScheme.HippoPoint.TABLE_NAME + RECORD_ID_POSTFIX,
				POINT_ID);
		uriMatcher.addURI(AUTHORITY, HippoDbScheme.HippoTask.TABLE_NAME,
				TASKS);
		uriMatcher.addURI(AUTHORITY, HippoDbScheme.HippoTask.TABLE_NAME + RECORD_ID_POSTFIX,
				TASKS_ID);
	    return uriMatcher;
	}
}
