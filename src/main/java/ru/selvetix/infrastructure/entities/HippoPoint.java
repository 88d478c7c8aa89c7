package ru.selvetix.infrastructure.entities;

import android.content.ContentResolver;
import android.database.Cursor;

import com.google.android.maps.GeoPoint;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

import ru.ralsavik.android.timespan.TimeSpanGroup;
import ru.ralsavik.android.timespan.TimeSpanGroupCollection;
import ru.selvetix.database.HippoDbScheme;

/**
 * A place: a circle of the given radius (metres) around a position, with a weekly schedule and
 * the tasks that belong to it.
 */
public class HippoPoint {
    public static final HippoPoint[] EMPTY_POINT_SET = new HippoPoint[0];

    private final int id;
    private final String name;
    private final double latitude;
    private final double longitude;
    private final int radius;
    private final TreeSet<TimeSpanGroup> timeSpec = new TreeSet<TimeSpanGroup>();
    private HippoTask[] tasks = new HippoTask[0];

    public HippoPoint(int id, double lat, double lon, String name, int radius) {
        this.id = id;
        this.latitude = lat;
        this.longitude = lon;
        this.name = name;
        this.radius = radius;
    }

    public HippoPoint(int id, Collection<TimeSpanGroup> spec, GeoPoint position, String name, int radius) {
        this(id, position.getLatitudeE6() / 1E6, position.getLongitudeE6() / 1E6, name, radius);
        if (spec != null) timeSpec.addAll(spec);
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getRadius() {
        return radius;
    }

    public TreeSet<TimeSpanGroup> getTimeSpec() {
        return timeSpec;
    }

    public GeoPoint toGeoPoint() {
        return new GeoPoint((int) (latitude * 1E6), (int) (longitude * 1E6));
    }

    /**
     * Set by the mapper that loads the point with its tasks.
     */
    public void setTasks(HippoTask[] tasks) {
        this.tasks = tasks;
    }

    public HippoTask[] getEnabledTasks() {
        List<HippoTask> enabled = new ArrayList<HippoTask>();
        for (HippoTask task : tasks) {
            if (task.isEnabled()) enabled.add(task);
        }
        return enabled.toArray(new HippoTask[enabled.size()]);
    }

    /**
     * Enabled tasks whose own schedule, or the point's when they have none, is active now.
     */
    public int getActiveTasksCount() {
        int count = 0;
        for (HippoTask task : getEnabledTasks()) {
            Collection<TimeSpanGroup> spec = task.getTimeSpec().isEmpty() ? timeSpec : task.getTimeSpec();
            if (TimeSpanGroupCollection.getMinutesTillBecomeActive(spec) <= 0) count++;
        }
        return count;
    }

    public static int getEnabledTasksCount(ContentResolver resolver, int pointId) {
        Cursor c = resolver.query(HippoDbScheme.HippoTask.CONTENT_URI, new String[] { HippoDbScheme.HippoTask._ID },
                HippoDbScheme.HippoTask.POINT + " = ? AND " + HippoDbScheme.HippoTask.ACTIVE + " = ?",
                new String[] { String.valueOf(pointId), "1" }, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    @Override
    public String toString() {
        return "HippoPoint{" + id + ", " + name + ", " + latitude + ", " + longitude + ", r=" + radius + "}";
    }
}
