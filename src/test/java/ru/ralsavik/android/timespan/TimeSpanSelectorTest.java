/*
 * Drives the schedule screens from a task form: the selector on AddTaskActivity opens the group
 * list, the list opens the group editor, and each result travels back as a spec string in an
 * extra. Every activity is built by Robolectric straight from the intent the one before it
 * started, and results are handed back through receiveResult with that same intent. The second
 * test also builds a group with touch gestures on the editor's hour strip, then saves the task and
 * loads it again.
 */
package ru.ralsavik.android.timespan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import ru.selvetix.AddTaskActivity;
import ru.selvetix.database.HippoDbScheme;
import ru.selvetix.infrastructure.entities.HippoPoint;
import ru.selvetix.infrastructure.entities.mapping.PointMapper;

@RunWith(RobolectricTestRunner.class)
public class TimeSpanSelectorTest {
    /**
     * The key under which the list activity takes and returns the whole spec.
     */
    private static final String SPEC = TimeSpanGroupCollectionEditActivity.EXTRA_SPEC;
    /**
     * The key under which the editor takes and returns a single group.
     */
    private static final String GROUP = TimeSpanGroupEditActivity.EXTRA_GROUP;

    /**
     * Takes the next activity the given one started for a result, and keeps only its intent.
     */
    private static Intent started(Activity a) {
        return shadowOf(a).getNextStartedActivityForResult().intent;
    }

    /**
     * Sends one touch event at the given x, with y fixed at 10; moves and ups reuse the down time
     * so the view sees them as a single gesture.
     */
    private static void touch(View v, long down, int action, float x) {
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, 10, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A tap, or a drag when the finger ends elsewhere, or a long press. */
    private static void gesture(View v, float from, float to, boolean hold) {
        long down = SystemClock.uptimeMillis();
        touch(v, down, MotionEvent.ACTION_DOWN, from);
        // Idling the main looper for a second lets the long-press timeout pass before the finger
        // lifts.
        if (hold) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // With no move, up at the same spot reads as a tap.
        if (to != from) touch(v, down, MotionEvent.ACTION_MOVE, to);
        touch(v, down, MotionEvent.ACTION_UP, to);
    }

    @Test
    public void selectorOpensListThatAddsOpensAndDeletesGroups() {
        AddTaskActivity task = Robolectric.buildActivity(AddTaskActivity.class).setup().get();
        TimeSpanSelector selector = task.findViewById(ru.selvetix.R.id.timeSpec);
        // With no schedule set, the selector shows "Anytime".
        assertEquals("Anytime", selector.getText().toString());
        // Null data with request code 2 must not be taken by the selector as its own result.
        assertFalse(selector.handleActivityResult(null, 2, Activity.RESULT_OK));
        selector.performClick();
        Intent open = started(task);
        assertEquals(TimeSpanGroupCollectionEditActivity.class.getName(), open.getComponent().getClassName());

        // The list starts with one weekend group, 10:00 to 11:00.
        ActivityController<TimeSpanGroupCollectionEditActivity> controller = Robolectric.buildActivity(
                TimeSpanGroupCollectionEditActivity.class, open.putExtra(SPEC, "06:600-660")).setup();
        TimeSpanGroupCollectionEditActivity list = controller.get();
        list.findViewById(R.id.btnAddGroup).performClick();
        Intent add = started(list);
        assertEquals(TimeSpanGroupEditActivity.class.getName(), add.getComponent().getClassName());
        shadowOf(list).receiveResult(add, Activity.RESULT_OK, new Intent().putExtra(GROUP, "12345:540-600"));
        ListView rows = list.getListView();
        assertEquals(2, rows.getAdapter().getCount());
        // Row 1 is the weekday group, because "06" sorts ahead of "12345".
        shadowOf(rows).performItemClick(1);
        Intent edit = started(list);
        assertEquals("12345:540-600", edit.getStringExtra(GROUP));
        // The result for the edit comes back to the recreated activity, so the list must remember
        // which row was open.
        list = controller.recreate().get(); // the open edit replaces its group after a recreation
        shadowOf(list).receiveResult(edit, Activity.RESULT_OK, new Intent().putExtra(GROUP, "12345:540-660"));
        rows = list.getListView();
        // Still two rows: the edited group took the place of the old one and was not added.
        assertEquals(2, rows.getAdapter().getCount());
        // The menu info carries position 0, the weekend row, so that group is the one deleted.
        list.onContextItemSelected(new RoboMenuItem(R.id.mnuDelete) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, 0, 0);
            }
        });
        // The row text is made from 540-660: weekdays, 09:00 to 11:00.
        assertEquals("Weekdays 09:00\u201311:00", rows.getAdapter().getItem(0));
        list.findViewById(R.id.btnSave).performClick();
        assertEquals("12345:540-660", shadowOf(list).getResultIntent().getStringExtra(SPEC));
    }

    @Test
    public void editedScheduleIsShownSavedAndReloaded() {
        // A stored place gives the task form a place to choose when it is saved.
        new PointMapper(RuntimeEnvironment.getApplication().getContentResolver()).save(new HippoPoint(1, 55.75, 37.62, "Home", 100));
        AddTaskActivity task = Robolectric.buildActivity(AddTaskActivity.class).setup().get();
        TimeSpanSelector selector = task.findViewById(ru.selvetix.R.id.timeSpec);
        selector.performClick();
        Intent open = started(task);

        // Built without extras, the editor starts with no days and no hours chosen.
        TimeSpanGroupEditActivity editor = Robolectric.buildActivity(TimeSpanGroupEditActivity.class).setup().get();
        View strip = editor.findViewById(R.id.sel);
        // The row of day buttons is the first child of the strip's parent.
        ViewGroup days = (ViewGroup) ((ViewGroup) strip.getParent()).getChildAt(0);
        for (int i = 0; i < 5; i++) days.getChildAt(i).performClick(); // Mon..Fri
        // One hour's width on the strip, so 9.5 × hour is the middle of hour 9.
        float hour = strip.getWidth() / 24f;
        gesture(strip, 9.5f * hour, 9.5f * hour, false);   // adds 9-10
        gesture(strip, 12.5f * hour, 12.5f * hour, false); // adds 12-13
        gesture(strip, 20.5f * hour, 20.5f * hour, false); // adds 20-21
        gesture(strip, 12.5f * hour, 12.5f * hour, false); // selects 12-13
        gesture(strip, 12.5f * hour, 14.5f * hour, false); // moves it to 14-15
        gesture(strip, 20.5f * hour, 20.5f * hour, true);  // deletes 20-21
        // Menu item 1 opens the help dialog, and its dismiss button must close it.
        shadowOf(editor).clickMenuItem(1);
        Dialog help = ShadowDialog.getLatestDialog();
        help.findViewById(R.id.btnDismiss).performClick();
        assertFalse(help.isShowing());
        editor.findViewById(R.id.btnSave).performClick();

        TimeSpanGroupCollectionEditActivity list = Robolectric.buildActivity(TimeSpanGroupCollectionEditActivity.class, open).setup().get();
        list.findViewById(R.id.btnAddGroup).performClick();
        // The editor's own result, 09:00 to 10:00 and 14:00 to 15:00 on weekdays, is passed on to
        // the list as a new group.
        shadowOf(list).receiveResult(started(list), Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        list.findViewById(R.id.btnAddGroup).performClick();
        shadowOf(list).receiveResult(started(list), Activity.RESULT_OK, new Intent().putExtra(GROUP, "06:600-720"));
        list.findViewById(R.id.btnSave).performClick();
        // The list's saved spec is handed back to the task for the request the selector made.
        shadowOf(task).receiveResult(open, Activity.RESULT_OK, shadowOf(list).getResultIntent());

        // The weekend group is listed first, then the weekday hours left after the move and the
        // delete.
        String shown = "Weekend 10:00\u201312:00; Weekdays 09:00\u201310:00, 14:00\u201315:00";
        assertEquals(shown, selector.getText().toString());
        task.onBackPressed(); // the change listener marked the task changed: leaving asks first
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        // The negative button keeps the form open, so the test can go on to name the task and save
        // it.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ((EditText) task.findViewById(ru.selvetix.R.id.edtTaskName)).setText("Buy milk");
        task.findViewById(ru.selvetix.R.id.btnSave).performClick();

        // The task just saved is the only row, so the first row holds its id.
        Cursor c = task.getContentResolver().query(HippoDbScheme.HippoTask.CONTENT_URI, null, null, null, null);
        c.moveToFirst();
        Intent reopen = new Intent().putExtra(AddTaskActivity.TASK_ID_EXTRA, c.getInt(c.getColumnIndexOrThrow("_id")));
        c.close();
        AddTaskActivity again = Robolectric.buildActivity(AddTaskActivity.class, reopen).setup().get();
        // Once the task is loaded again from the database, the selector shows the same text.
        assertEquals(shown, ((TimeSpanSelector) again.findViewById(ru.selvetix.R.id.timeSpec)).getText().toString());
    }
}
