/*
 * Fills a list of tasks from a tasks cursor, showing each task's active flag, description and
 * name. For a task not yet active, the name also says when it starts. The schedule is the task's
 * own time spec, or its place's when the task has none. TimeSpanGroupCollection turns that
 * schedule into minutes until the start, which bindView formats as time left today, a clock time
 * tomorrow, or a weekday and clock time.
 */
package ru.selvetix.infrastructure.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;
import java.util.TreeSet;

import ru.ralsavik.android.timespan.TimeSpanGroup;
import ru.ralsavik.android.timespan.TimeSpanGroupCollection;
import ru.selvetix.R;
import ru.selvetix.infrastructure.entities.HippoPoint;
import ru.selvetix.infrastructure.entities.HippoTask;
import ru.selvetix.infrastructure.entities.mapping.PointMapper;
import ru.selvetix.infrastructure.entities.mapping.TaskMapper;

public class HippoTaskCursorAdapter extends CursorAdapter {
    final TaskMapper mapper;
    final PointMapper pointMapper;

    /**
     * Read once from the constructor's cursor, so that cursor must be non-null and have these
     * columns. Any cursor bound later must keep the same column order.
     */
    final int cActive;
    final int cName;
    final int cDescription;
    final int cPoint;

    public HippoTaskCursorAdapter(Context context, Cursor c) {
        super(context, c);
        mapper = new TaskMapper(context.getContentResolver());
        pointMapper = new PointMapper(context.getContentResolver());

        cActive = c.getColumnIndexOrThrow("active");
        cName = c.getColumnIndexOrThrow("name");
        cDescription = c.getColumnIndexOrThrow("description");
        cPoint = c.getColumnIndexOrThrow("point");
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.task_list_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        HippoTask task = mapper.fromCursor(cursor);
        String taskName = cursor.getString(cName);
        Date d = new Date();
        int hour = 0, min = 0;

        int point = cursor.getInt(cPoint);
        TreeSet<TimeSpanGroup> spanGroups = task.getTimeSpec();

        if (spanGroups.size() == 0) {
            // fallback to point's time schedule
            HippoPoint p = pointMapper.load(point);
            spanGroups = p.getTimeSpec();
        }

        int mins = TimeSpanGroupCollection.getMinutesTillBecomeActive(spanGroups);

        // A result of 0 or less, or Integer.MAX_VALUE (never starts), leaves the name unchanged.
        if (mins > 0 && mins != Integer.MAX_VALUE) {
            // For example, 135 minutes gives hour 2 and min 15; only the today branch uses these
            // two.
            hour = mins / 60;
            min = mins % 60;

            // Minutes since local midnight, so 22:30 gives 1350. Adding mins places the start in
            // minutes from today's midnight, and comparing that with one and two day lengths picks
            // today, tomorrow or a later day.
            int dayMinutes = d.getHours() * 60 + d.getMinutes();
            int activeMins = dayMinutes + mins;

            if (activeMins >= TimeSpanGroup.DAY_MINUTES) {
                // A Calendar moved forward by mins gives the start's clock time and weekday for
                // the tomorrow and later-day labels.
                Calendar c = Calendar.getInstance();
                c.add(Calendar.MINUTE, mins);

                if (activeMins >= 2 * TimeSpanGroup.DAY_MINUTES) { // on some other (not tomorrow) day
                    String[] labels = context.getResources().getStringArray(R.array.day_labels);
                    // DAY_OF_WEEK runs from 1 for Sunday to 7, so day_labels needs seven entries
                    // starting with Sunday.
                    String day = labels[c.get(Calendar.DAY_OF_WEEK) - 1];
                    taskName = context.getString(R.string.spanDayAndTime, taskName, day, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
                } else { // tomorrow
                    taskName = context.getString(R.string.spanTomorrow, taskName, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
                }
            } else { // today, but not yet
                taskName = context.getString(R.string.spanDueLessADay, taskName, hour, min);
            }
        }

        CheckBox active = (CheckBox) view.findViewById(R.id.isActive);
        // Any value above 0 in the active column ticks the box.
        active.setChecked(cursor.getInt(cActive) > 0);

        TextView name = (TextView) view.findViewById(R.id.taskName);
        name.setText(taskName);

        TextView taskDescription = (TextView) view.findViewById(R.id.taskDescription);
        taskDescription.setText(cursor.getString(cDescription));
    }
}
