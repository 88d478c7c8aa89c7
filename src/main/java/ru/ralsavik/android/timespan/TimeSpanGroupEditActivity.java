/*
 * Edits one group and returns it to the caller. The group comes from the saved state, from the
 * intent, or is new and empty. The day toggles and the TimeStripView both change this same object
 * in place. Each of their changes refreshes the title through describe. Saving returns the group's
 * canonical text. The saved instance state holds the same text, so unsaved edits survive a
 * recreation.
 */
package ru.ralsavik.android.timespan;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

/**
 * Edits one group: the days (toggle buttons from day_labels, the week from weekStartOffset) and the
 * ranges on the strip; btnSave returns it as EXTRA_GROUP with RESULT_OK. The options menu opens
 * the help dialog.
 */
public class TimeSpanGroupEditActivity extends Activity {
    public static final String EXTRA_GROUP = "ru.ralsavik.android.timespan.GROUP";
    private static final int MENU_HELP = 1;

    private TimeSpanGroup group;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = (LinearLayout) getLayoutInflater().inflate(R.layout.time_span_group_editor, null);
        setContentView(root);
        String text = savedInstanceState != null ? savedInstanceState.getString(EXTRA_GROUP) : getIntent().getStringExtra(EXTRA_GROUP);
        // Without text the group starts with no days and no ranges.
        group = text != null ? TimeSpanGroup.parse(text) : new TimeSpanGroup();

        String[] labels = getResources().getStringArray(R.array.day_labels);
        int first = getResources().getInteger(R.integer.weekStartOffset);
        LinearLayout days = new LinearLayout(this);
        for (int i = 0; i < 7; i++) {
            // i is the button's place on screen and day is the stored index, with Sunday as 0;
            // with first = 1, the last button (i = 6) is (6 + 1) % 7 = 0, Sunday.
            final int day = (i + first) % 7;
            ToggleButton toggle = new ToggleButton(this);
            // The same label for plain, on and off text keeps the caption fixed while only the
            // colours show the state.
            toggle.setText(labels[day]);
            toggle.setTextOn(labels[day]);
            toggle.setTextOff(labels[day]);
            toggle.setAllCaps(false);
            // Zero minimum widths and no side padding let seven buttons fit in one row.
            toggle.setMinWidth(0);
            toggle.setMinimumWidth(0);
            toggle.setPadding(0, toggle.getPaddingTop(), 0, toggle.getPaddingBottom());
            // Set before the listener is attached, so the initial state does not call setDay or
            // updateTitle.
            toggle.setChecked(group.hasDay(day));
            paint(toggle);
            toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    group.setDay(day, checked);
                    paint(button);
                    updateTitle();
                }
            });
            // Zero width with weight 1 gives the seven buttons equal shares of the row.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            params.setMargins(2, 2, 2, 2);
            days.addView(toggle, params);
        }
        // Index 0 puts the day row above the content of the inflated layout.
        root.addView(days, 0);

        ((TimeStripView) findViewById(R.id.sel)).setGroup(group, new Runnable() {
            @Override
            public void run() {
                // The strip has already changed the group's ranges in place; this only refreshes
                // the title.
                updateTitle();
            }
        });
        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The caller parses this text with TimeSpanGroup.parse, which normalizes it again.
                setResult(RESULT_OK, new Intent().putExtra(EXTRA_GROUP, group.toString()));
                finish();
            }
        });
        updateTitle();
    }

    private static void paint(CompoundButton day) {
        day.setBackgroundColor(day.isChecked() ? 0xFF3366CC : 0xFFDDDDDD);
        day.setTextColor(day.isChecked() ? 0xFFFFFFFF : 0xFF000000);
    }

    private void updateTitle() {
        // The title is rebuilt from the whole group on each change.
        setTitle(getString(R.string.selectDays) + ": " + group.describe(this));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The same key as the intent extra, so onCreate reads either source the same way.
        outState.putString(EXTRA_GROUP, group.toString());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_HELP, Menu.NONE, R.string.edit_help_title);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the help item is handled here; other items go to the default handling.
        if (item.getItemId() != MENU_HELP) return super.onOptionsItemSelected(item);
        // Final so the dismiss button's listener can close it.
        final Dialog dialog = new Dialog(this);
        dialog.setTitle(R.string.edit_help_title);
        dialog.setContentView(R.layout.help_dialog);
        dialog.findViewById(R.id.btnDismiss).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
        return true;
    }
}
