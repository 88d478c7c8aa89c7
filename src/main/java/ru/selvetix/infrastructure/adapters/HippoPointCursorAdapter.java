/*
 * Fills a list of places from a points cursor. Each row shows the place's name and, next to it,
 * the number HippoPoint.getEnabledTasksCount returns for that place's _id.
 */
package ru.selvetix.infrastructure.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import ru.selvetix.R;
import ru.selvetix.infrastructure.entities.HippoPoint;

public class HippoPointCursorAdapter extends CursorAdapter {
    public HippoPointCursorAdapter(Context context, Cursor c) {
        super(context, c);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.places_list_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Column indices are looked up on every bind, so the cursor must have _id and name columns
        // or this throws.
        int pointId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
        int pendingTasksCount = HippoPoint.getEnabledTasksCount(context.getContentResolver(), pointId);

        TextView name = (TextView) view.findViewById(R.id.placeItemName);
        name.setText(cursor.getString(cursor.getColumnIndexOrThrow("name")));

        TextView taskCount = (TextView) view.findViewById(R.id.txtTaskCount);
        taskCount.setText(Integer.toString(pendingTasksCount));
        // A count of zero or less hides the badge instead of showing the number.
        taskCount.setVisibility(pendingTasksCount > 0 ? View.VISIBLE : View.GONE);
    }
}
