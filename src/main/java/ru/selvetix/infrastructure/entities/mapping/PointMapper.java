package ru.selvetix.infrastructure.entities.mapping;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import ru.ralsavik.android.timespan.TimeSpanGroup;
import ru.selvetix.database.HippoDbScheme;
import ru.selvetix.infrastructure.entities.HippoPoint;

/**
 * Stores points through the content provider; a loaded point carries its tasks.
 */
public class PointMapper {
    private final ContentResolver resolver;
    private final TaskMapper taskMapper;

    public PointMapper(ContentResolver resolver) {
        this.resolver = resolver;
        this.taskMapper = new TaskMapper(resolver);
    }

    /**
     * Id 0 inserts a new row; an id that exists is updated; an id that does not exist yet is
     * inserted with that id.
     */
    public void save(HippoPoint point) {
        ContentValues cv = new ContentValues();
        cv.put(HippoDbScheme.HippoPoint.NAME, point.getName());
        cv.put(HippoDbScheme.HippoPoint.LATITUDE, point.getLatitude());
        cv.put(HippoDbScheme.HippoPoint.LONGITUDE, point.getLongitude());
        cv.put(HippoDbScheme.HippoPoint.RADIUS, point.getRadius());
        cv.put(HippoDbScheme.HippoPoint.TIMESPAN, TimeSpanGroup.formatSet(point.getTimeSpec()));
        int id = point.getId();
        if (id == 0 || resolver.update(ContentUris.withAppendedId(HippoDbScheme.HippoPoint.CONTENT_URI, id),
                cv, null, null) == 0) {
            if (id != 0) cv.put(HippoDbScheme.HippoPoint._ID, id);
            resolver.insert(HippoDbScheme.HippoPoint.CONTENT_URI, cv);
        }
    }

    public HippoPoint load(int id) {
        HippoPoint[] found = query(ContentUris.withAppendedId(HippoDbScheme.HippoPoint.CONTENT_URI, id), null, null);
        return found.length > 0 ? found[0] : null;
    }

    /**
     * A null selection loads every point.
     */
    public HippoPoint[] load(String selection, String[] args) {
        return query(HippoDbScheme.HippoPoint.CONTENT_URI, selection, args);
    }

    /**
     * Deletes the point row and, through HippoDbScheme.HippoPoint.onDelete, its tasks.
     */
    public boolean delete(int id) {
        int count = resolver.delete(ContentUris.withAppendedId(HippoDbScheme.HippoPoint.CONTENT_URI, id), null, null);
        HippoDbScheme.HippoPoint.onDelete(resolver, id);
        return count > 0;
    }

    private HippoPoint[] query(Uri uri, String selection, String[] args) {
        Cursor c = resolver.query(uri, null, selection, args, null);
        try {
            HippoPoint[] points = new HippoPoint[c.getCount()];
            for (int i = 0; c.moveToNext(); i++) {
                int id = c.getInt(c.getColumnIndexOrThrow(HippoDbScheme.HippoPoint._ID));
                HippoPoint point = new HippoPoint(id,
                        c.getDouble(c.getColumnIndexOrThrow(HippoDbScheme.HippoPoint.LATITUDE)),
                        c.getDouble(c.getColumnIndexOrThrow(HippoDbScheme.HippoPoint.LONGITUDE)),
                        c.getString(c.getColumnIndexOrThrow(HippoDbScheme.HippoPoint.NAME)),
                        (int) c.getDouble(c.getColumnIndexOrThrow(HippoDbScheme.HippoPoint.RADIUS)));
                point.getTimeSpec().addAll(TimeSpanGroup.parseSet(
                        c.getString(c.getColumnIndexOrThrow(HippoDbScheme.HippoPoint.TIMESPAN))));
                point.setTasks(taskMapper.loadAtPoint(id));
                points[i] = point;
            }
            return points;
        } finally {
            c.close();
        }
    }
}
