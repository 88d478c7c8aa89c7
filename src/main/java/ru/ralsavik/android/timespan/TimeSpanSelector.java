/*
 * Shows a schedule as one line of text and opens the schedule editor when clicked. The schedule is
 * kept in value as a sorted set. A click sends it as text through the hosting activity, under
 * REQUEST_EDIT_SCHEDULE. The activity must forward its onActivityResult to handleActivityResult.
 * An OK result is parsed back, replaces value, refreshes the text and notifies the listener. With
 * no request handler set, clicks do nothing.
 */
package ru.ralsavik.android.timespan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import java.util.Collection;
import java.util.TreeSet;

/**
 * Shows a schedule in words and, when clicked, opens the schedule editor through the hosting
 * activity (ActivityRequestHandler); the activity hands the result back to handleActivityResult.
 */
public class TimeSpanSelector extends Button {
    /**
     * Request code of the schedule editor; AddPlaceActivity uses 2 for the address search.
     */
    public static final int REQUEST_EDIT_SCHEDULE = 0x7453;

    /**
     * Implemented by the hosting activity, which starts the intent for a result and later routes
     * that result to handleActivityResult.
     */
    public interface ActivityRequestHandler {
        void requestActivityStart(Intent intent, int requestId);
    }

    /**
     * Called only after an OK editor result, not on setValue.
     */
    public interface OnChangeListener {
        void onChange(TimeSpanSelector selector, Collection<TimeSpanGroup> spec);
    }

    /**
     * Empty means anytime, as show displays it.
     */
    private TreeSet<TimeSpanGroup> value = new TreeSet<TimeSpanGroup>();
    private ActivityRequestHandler requestHandler;
    private OnChangeListener onChangeListener;

    public TimeSpanSelector(Context context) {
        this(context, null);
    }

    public TimeSpanSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAllCaps(false);
        // Shows the anytime text until a value is set.
        show();
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a handler the click is ignored.
                if (requestHandler != null) {
                    Intent intent = new Intent(getContext(), TimeSpanGroupCollectionEditActivity.class);
                    intent.putExtra(TimeSpanGroupCollectionEditActivity.EXTRA_SPEC, TimeSpanGroup.formatSet(value));
                    requestHandler.requestActivityStart(intent, REQUEST_EDIT_SCHEDULE);
                }
            }
        });
    }

    public void setActivityRequestHandler(ActivityRequestHandler handler) {
        requestHandler = handler;
    }

    public void setOnChangeListener(OnChangeListener listener) {
        onChangeListener = listener;
    }

    public TreeSet<TimeSpanGroup> getValue() {
        // The set itself is returned; changing it does not refresh the text until setValue or an
        // editor result.
        return value;
    }

    public void setValue(TreeSet<TimeSpanGroup> value) {
        // Null is stored as an empty set, so show and the click handler never see null.
        this.value = value != null ? value : new TreeSet<TimeSpanGroup>();
        show();
    }

    /**
     * True when the result is the editor's; an OK result replaces the schedule and tells the
     * listener.
     */
    public boolean handleActivityResult(Intent data, int request, int result) {
        // False lets the activity handle its other request codes itself.
        if (request != REQUEST_EDIT_SCHEDULE) return false;
        if (result == Activity.RESULT_OK && data != null) {
            // A missing extra is null, which parseSet turns into an empty, anytime schedule.
            setValue(TimeSpanGroup.parseSet(data.getStringExtra(TimeSpanGroupCollectionEditActivity.EXTRA_SPEC)));
            if (onChangeListener != null) onChangeListener.onChange(this, value);
        }
        // True even for a cancelled edit, so the caller treats the result as handled.
        return true;
    }

    private void show() {
        StringBuilder sb = new StringBuilder();
        // Group descriptions in set order, joined by "; ".
        for (TimeSpanGroup g : value) sb.append(sb.length() > 0 ? "; " : "").append(g.describe(getContext()));
        setText(value.isEmpty() ? getContext().getString(R.string.anytime) : sb.toString());
    }
}
