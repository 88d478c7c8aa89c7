/*
 * Names the tables, columns and content URIs for points and tasks, and holds two helpers that work
 * over them. Each URI's last path segment equals its table name, which the provider's insert uses
 * as the table.
 */
package ru.selvetix.database;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

public final class HippoDbScheme {
	/**
	 * Walks the cursor from its first row and returns the position of the row whose _id equals
	 * pointId, or -1 if no row matches. It leaves the cursor on that row or past the last one, and
	 * throws if there is no _id column.
	 */
	public static int getPlacePosition(Cursor c, int pointId) {
		for(c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
			if(c.getInt(c.getColumnIndexOrThrow(HippoPoint._ID)) == pointId)
				return c.getPosition();
		
		return -1;
	}
	
	public static final class HippoPoint implements BaseColumns {
		public static final Uri CONTENT_URI = Uri.parse(HippoContentProvider.CONTENT_PREFIX + HippoContentProvider.AUTHORITY + "/" + "points");
		
		public static final String TABLE_NAME = "points";
		public static final String NAME = "name";
		public static final String LATITUDE = "lat";
		public static final String LONGITUDE = "lon";
		public static final String RADIUS = "radius";
		public static final String TIMESPAN = "timespan";		
		
		/**
		 * Deletes only the tasks whose point column equals pointId, through the tasks URI; the
		 * point row itself is not removed here.
		 */
		public static void onDelete(ContentResolver contentResolver, int pointId) {			
			contentResolver.delete(
					HippoTask.CONTENT_URI, 
					HippoTask.POINT + " = ?", 
					new String[] { String.valueOf(pointId)});						
		}
	}
	
	public static final class HippoTask implements BaseColumns {
		public static final Uri CONTENT_URI = Uri.parse(HippoContentProvider.CONTENT_PREFIX + HippoContentProvider.AUTHORITY + "/" + "tasks");
		
		public static final String TABLE_NAME = "tasks";
		public static final String NAME = "name";
		public static final String DESCRIPTION = "description";
		public static final String ACTIVE = "active";
		public static final String POINT = "point";
		public static final String TIMESPAN = "timespan";
		public static final String DIRECTION = "direction";
	}
}
