package ru.selvetix.infrastructure.entities.mapping;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import ru.ralsavik.android.timespan.TimeSpanGroup;
import ru.selvetix.database.HippoDbScheme;
import ru.selvetix.infrastructure.entities.HippoTask;

/**
 * Stores tasks through the content provider.
 */
public class TaskMapper {
    private final ContentResolver resolver;

    public TaskMapper(ContentResolver resolver) {
        this.resolver = resolver;
    }

    /**
     * Id 0 inserts a new row; an id that exists is updated; an id that does not exist yet is
     * inserted with that id.
     */
    public void save(HippoTask task) {
        ContentValues cv = new ContentValues();
        cv.put(HippoDbScheme.HippoTask.NAME, task.getName());
        cv.put(HippoDbScheme.HippoTask.DESCRIPTION, task.getDescription());
        cv.put(HippoDbScheme.HippoTask.POINT, task.getPointId());
        cv.put(HippoDbScheme.HippoTask.ACTIVE, task.getActive());
        cv.put(HippoDbScheme.HippoTask.TIMESPAN, TimeSpanGroup.formatSet(task.getTimeSpec()));
        int id = task.getId();
        if (id == 0 || resolver.update(ContentUris.withAppendedId(HippoDbScheme.HippoTask.CONTENT_URI, id),
                cv, null, null) == 0) {
            if (id != 0) cv.put(HippoDbScheme.HippoTask._ID, id);
            resolver.insert(HippoDbScheme.HippoTask.CONTENT_URI, cv);
        }
    }

    public HippoTask load(int id) {
        HippoTask[] found = query(ContentUris.withAppendedId(HippoDbScheme.HippoTask.CONTENT_URI, id), null, null);
        return found.length > 0 ? found[0] : null;
    }

    HippoTask[] loadAtPoint(int pointId) {
        return query(HippoDbScheme.HippoTask.CONTENT_URI, HippoDbScheme.HippoTask.POINT + " = ?",
                new String[] { String.valueOf(pointId) });
    }

    public boolean delete(int id) {
        return resolver.delete(ContentUris.withAppendedId(HippoDbScheme.HippoTask.CONTENT_URI, id), null, null) > 0;
    }

    public HippoTask fromCursor(Cursor c) {
        return new HippoTask(c.getInt(c.getColumnIndexOrThrow(HippoDbScheme.HippoTask._ID)),
                TimeSpanGroup.parseSet(c.getString(c.getColumnIndexOrThrow(HippoDbScheme.HippoTask.TIMESPAN))),
                c.getString(c.getColumnIndexOrThrow(HippoDbScheme.HippoTask.NAME)),
                c.getString(c.getColumnIndexOrThrow(HippoDbScheme.HippoTask.DESCRIPTION)),
                c.getInt(c.getColumnIndexOrThrow(HippoDbScheme.HippoTask.POINT)),
                c.getInt(c.getColumnIndexOrThrow(HippoDbScheme.HippoTask.ACTIVE)));
    }

    private HippoTask[] query(Uri uri, String selection, String[] args) {
        Cursor c = resolver.query(uri, null, selection, args, null);
        try {
            HippoTask[] tasks = new HippoTask[c.getCount()];
            for (int i = 0; c.moveToNext(); i++) tasks[i] = fromCursor(c);
            return tasks;
        } finally {
            c.close();
        }
    }
}
