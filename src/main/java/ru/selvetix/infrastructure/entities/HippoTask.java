package ru.selvetix.infrastructure.entities;

import java.util.Collection;
import java.util.TreeSet;

import ru.ralsavik.android.timespan.TimeSpanGroup;

/**
 * A task at a place; an empty schedule means the task follows its place's schedule.
 */
public class HippoTask {
    private final int id;
    private final String name;
    private final String description;
    private final int pointId;
    private final int active;
    private final TreeSet<TimeSpanGroup> timeSpec = new TreeSet<TimeSpanGroup>();

    public HippoTask(int id, String name, String description, int pointId, int active) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.pointId = pointId;
        this.active = active;
    }

    public HippoTask(int id, Collection<TimeSpanGroup> spec, String name, String description, int pointId, int active) {
        this(id, name, description, pointId, active);
        if (spec != null) timeSpec.addAll(spec);
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public int getPointId() {
        return pointId;
    }

    public int getActive() {
        return active;
    }

    public boolean isEnabled() {
        return active == 1;
    }

    public TreeSet<TimeSpanGroup> getTimeSpec() {
        return timeSpec;
    }
}
