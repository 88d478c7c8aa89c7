/*
 * Exercises places and tasks through MainActivity and the forms it opens. Each test stores rows
 * straight through the mappers, then builds activities and checks screens and stored rows. The
 * helpers idle the main looper after each action, so posted work has run before the asserts.
 * Context-menu actions are driven by a menu item whose info holds the database id as the row id.
 * Tab 0 lists tasks by place through a spinner; tab 1 lists places.
 */
package ru.selvetix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.SystemClock;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ru.ralsavik.android.timespan.TimeSpanGroup;
import ru.selvetix.infrastructure.entities.HippoPoint;
import ru.selvetix.infrastructure.entities.HippoTask;
import ru.selvetix.infrastructure.entities.mapping.PointMapper;
import ru.selvetix.infrastructure.entities.mapping.TaskMapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Places and tasks, used through MainActivity and the forms it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class PlacesAndTasksTest {
    /**
     * The mappers use the application's own ContentResolver, the one the activities read and
     * write.
     */
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    private final PointMapper points = new PointMapper(resolver);
    private final TaskMapper tasks = new TaskMapper(resolver);

    /**
     * Runs all work posted to the main looper, such as list reloads after a save.
     */
    private static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * The first child of the map container is the map view itself. A down and an up at its centre,
     * 50 ms apart, make one tap, which gives the form a position.
     */
    private static void tapMap(Activity activity) {
        View map = ((ViewGroup) activity.findViewById(R.id.mapContainer)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        float x = map.getWidth() / 2f, y = map.getHeight() / 2f;
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /**
     * The info has no view and position 0, so the activity can only go by rowId, which is the id
     * of the stored place or task.
     */
    private static boolean contextItem(MainActivity activity, int itemId, long rowId) {
        final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, 0, rowId);
        boolean handled = activity.onContextItemSelected(new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
        idle();
        return handled;
    }

    /**
     * Presses the positive button of the latest alert dialog, the one that confirms a delete.
     */
    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static MainActivity main(int tab) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTab(tab);
        idle();
        return activity;
    }

    /**
     * Measuring and laying out at 480×800 makes the ListView create its child views; the toggle
     * test clicks one of them.
     */
    private static ListView list(Activity activity, int id) {
        ListView list = activity.findViewById(id);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list;
    }

    /**
     * The row is built anew through the adapter, and its text counts only if it is visible,
     * otherwise null.
     */
    private static String rowText(ListView list, int row, int id) {
        View view = list.getAdapter().getView(row, null, list);
        TextView text = view.findViewById(id);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    @Test
    public void addPlaceChecksNameAndPositionThenStoresIt() {
        ActivityController<AddPlaceActivity> form = Robolectric.buildActivity(AddPlaceActivity.class).setup();
        AddPlaceActivity activity = form.get();
        // With no name, saving only shows a toast; with a name but no position, a different toast.
        click(activity, R.id.btnSave);
        assertEquals(activity.getString(R.string.nameNotSetError), ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.placeNameValue)).setText("Home");
        click(activity, R.id.btnSave);
        assertEquals(activity.getString(R.string.pointNotSetError), ShadowToast.getTextOfLatestToast());
        assertEquals(0, points.load(null, null).length);

        ((SeekBar) activity.findViewById(R.id.radiusSeek)).setProgress(2500);
        assertEquals("2.55 km", ((TextView) activity.findViewById(R.id.txtRadiusVal)).getText().toString());
        ((SeekBar) activity.findViewById(R.id.radiusSeek)).setProgress(250);
        assertEquals("300 m", ((TextView) activity.findViewById(R.id.txtRadiusVal)).getText().toString());
        tapMap(activity);
        click(activity, R.id.btnSave);
        assertTrue(activity.isFinishing());
        // A successful save sets RESULT_FIRST_USER and finishes the form.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(activity).getResultCode());
        HippoPoint stored = points.load(null, null)[0];
        assertEquals("Home", stored.getName());
        assertEquals(300, (int) stored.getRadius());

        // Tab 1 lists the new place.
        ListView places = list(main(1), R.id.placesList);
        assertEquals(1, places.getCount());
        assertEquals("Home", rowText(places, 0, R.id.placeItemName));
    }

    @Test
    public void editPlaceShowsStoredValuesSavesAndWarnsOnUnsavedBack() {
        points.save(new HippoPoint(3, 57.5, 39.9, "Shop", 400));
        MainActivity activity = main(1);
        assertTrue(contextItem(activity, R.id.editPoint, 3));
        Intent edit = shadowOf(activity).getNextStartedActivityForResult().intent;
        AddPlaceActivity form = Robolectric.buildActivity(AddPlaceActivity.class, edit).setup().get();
        EditText name = form.findViewById(R.id.placeNameValue);
        assertEquals("Shop", name.getText().toString());
        // A stored radius of 400 m sets the bar to 350, the same 50 m offset in reverse.
        assertEquals(350, ((SeekBar) form.findViewById(R.id.radiusSeek)).getProgress());

        name.setText("Market");
        // A change left unsaved stops the back press, and a warning dialog is shown instead.
        form.onBackPressed();
        idle();
        assertFalse(form.isFinishing());
        assertEquals(form.getString(R.string.pointNotSavedWarning),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        click(form, R.id.btnSave);
        assertEquals("Market", points.load(3).getName());
        // Saving updates place 3 where it stands: its name changes and no second row is added.
        assertEquals(1, points.load(null, null).length);
    }

    @Test
    public void deletePlaceRemovesItsTasksFromBothTabs() {
        points.save(new HippoPoint(1, 57.5, 39.9, "Home", 200));
        points.save(new HippoPoint(2, 57.6, 39.8, "Work", 200));
        tasks.save(new HippoTask(0, "Water flowers", "", 1, 1));
        tasks.save(new HippoTask(0, "Send report", "", 2, 1));
        MainActivity activity = main(1);
        // Deleting place 1 also takes its task: it drops to zero enabled tasks, and only Work is
        // left in the places list and in the tasks tab's spinner.
        contextItem(activity, R.id.deletePointItem, 1);
        confirm();

        assertNull(points.load(1));
        assertEquals(0, HippoPoint.getEnabledTasksCount(resolver, 1));
        ListView places = list(activity, R.id.placesList);
        assertEquals(1, places.getCount());
        assertEquals("Work", rowText(places, 0, R.id.placeItemName));
        Spinner spinner = activity.findViewById(R.id.placesSpinner);
        assertEquals(1, spinner.getCount());
    }

    @Test
    public void placesRowsShowTheEnabledTaskCountOnlyAboveZero() {
        points.save(new HippoPoint(1, 57.5, 39.9, "Home", 200));
        points.save(new HippoPoint(2, 57.6, 39.8, "Work", 200));
        tasks.save(new HippoTask(0, "a", "", 1, 1));
        tasks.save(new HippoTask(0, "b", "", 1, 1));
        // The last constructor argument marks a task enabled (1) or not (0), so Home counts 2 and
        // Work counts 0.
        tasks.save(new HippoTask(0, "c", "", 1, 0));
        tasks.save(new HippoTask(0, "d", "", 2, 0));
        ListView places = list(main(1), R.id.placesList);
        assertEquals("2", rowText(places, 0, R.id.txtTaskCount));
        // A count of zero hides the label, so Work's row gives null.
        assertNull(rowText(places, 1, R.id.txtTaskCount));
    }

    @Test
    public void addTaskAtAChosenPlaceRequiresAName() {
        points.save(new HippoPoint(1, 57.5, 39.9, "Home", 200));
        points.save(new HippoPoint(2, 57.6, 39.8, "Work", 200));
        MainActivity activity = main(1);
        contextItem(activity, R.id.addTaskHereItem, 2);
        Intent add = shadowOf(activity).getNextStartedActivityForResult().intent;
        AddTaskActivity form = Robolectric.buildActivity(AddTaskActivity.class, add).setup().get();
        // The form chooses the place it was opened for by the place's id, 2.
        assertEquals(2, ((Spinner) form.findViewById(R.id.placesSpinner)).getSelectedItemId());
        // A new task has nothing to delete.
        assertFalse(form.findViewById(R.id.btnDelete).isEnabled());
        click(form, R.id.btnSave);
        assertEquals(form.getString(R.string.taskNameNotSetError), ShadowToast.getTextOfLatestToast());

        ((EditText) form.findViewById(R.id.edtTaskName)).setText("Send report");
        click(form, R.id.btnSave);
        assertTrue(form.isFinishing());
        HippoTask stored = points.load(2).getEnabledTasks()[0];
        assertEquals("Send report", stored.getName());

        MainActivity tasksTab = main(0);
        ((Spinner) tasksTab.findViewById(R.id.placesSpinner)).setSelection(1);
        idle();
        assertEquals("Send report", rowText(list(tasksTab, R.id.tasksList), 0, R.id.taskName));
    }

    @Test
    public void editAndDeleteATask() {
        points.save(new HippoPoint(1, 57.5, 39.9, "Home", 200));
        tasks.save(new HippoTask(5, "Water flowers", "the big ones", 1, 1));
        MainActivity activity = main(0);
        contextItem(activity, R.id.ctxMenuEditTask, 5);
        Intent edit = shadowOf(activity).getNextStartedActivityForResult().intent;
        AddTaskActivity form = Robolectric.buildActivity(AddTaskActivity.class, edit).setup().get();
        assertEquals("the big ones", ((EditText) form.findViewById(R.id.edtTaskDescription)).getText().toString());
        ((EditText) form.findViewById(R.id.edtTaskName)).setText("Water roses");
        click(form, R.id.btnSave);
        assertEquals("Water roses", tasks.load(5).getName());

        // The same edit intent opens the form again, and this time the task exists, so delete is
        // enabled.
        form = Robolectric.buildActivity(AddTaskActivity.class, edit).setup().get();
        assertTrue(form.findViewById(R.id.btnDelete).isEnabled());
        click(form, R.id.btnDelete);
        confirm();
        assertNull(tasks.load(5));
        assertTrue(form.isFinishing());

        tasks.save(new HippoTask(6, "Call", "", 1, 1));
        // The task list can also delete through the context menu, with the same confirmation.
        contextItem(activity, R.id.ctxMenuDeleteTask, 6);
        confirm();
        assertNull(tasks.load(6));
    }

    @Test
    public void tasksTabListsThePlacesTasksAndTogglesActive() {
        MainActivity empty = main(0);
        // With no places, the spinner and the add button are disabled.
        assertFalse(empty.findViewById(R.id.placesSpinner).isEnabled());
        assertFalse(empty.findViewById(R.id.btnAddNewTask).isEnabled());

        points.save(new HippoPoint(1, 57.5, 39.9, "Home", 200));
        points.save(new HippoPoint(2, 57.6, 39.8, "Work", 200));
        tasks.save(new HippoTask(1, "Water flowers", "", 1, 1));
        tasks.save(new HippoTask(2, "Send report", "", 2, 1));
        tasks.save(new HippoTask(3, "Book a room", "", 2, 1));
        MainActivity activity = main(0);
        assertTrue(activity.findViewById(R.id.placesSpinner).isEnabled());
        ((Spinner) activity.findViewById(R.id.placesSpinner)).setSelection(1);
        idle();
        ListView list = list(activity, R.id.tasksList);
        assertEquals(2, list.getCount());
        assertEquals("Book a room", rowText(list, 1, R.id.taskName));

        View row = list.getChildAt(1);
        // Clicking a row toggles that task only: "Book a room" becomes disabled, and "Send report"
        // at the same place stays enabled.
        list.performItemClick(row, 1, list.getItemIdAtPosition(1));
        assertFalse(tasks.load(3).isEnabled());
        assertTrue(tasks.load(2).isEnabled());
    }

    @Test
    public void tasksTabShowsWhenATaskBecomesActiveFallingBackToThePlacesSchedule() {
        // DAY_OF_WEEK minus one counts Sunday as 0, matching the spec's day digits. This test
        // measures from the real clock, not from a fixed time.
        int today = java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_WEEK) - 1;
        String inTwoDays = (today + 2) % 7 + ":0-60";
        // The place is active only from 0:00 to 1:00 two days from now.
        points.save(new HippoPoint(1, TimeSpanGroup.parseSet(inTwoDays), new com.google.android.maps.GeoPoint(0, 0), "Home", 200));
        tasks.save(new HippoTask(1, "Water flowers", "", 1, 1));
        tasks.save(new HippoTask(2, TimeSpanGroup.parseSet((today + 1) % 7 + ":0-60"), "Call", "", 1, 1));
        tasks.save(new HippoTask(3, TimeSpanGroup.parseSet("0123456:0-1440"), "Read", "", 1, 1));
        tasks.save(new HippoTask(4, TimeSpanGroup.parseSet(":0-60"), "Never", "", 1, 1));
        MainActivity activity = main(0);
        ListView list = list(activity, R.id.tasksList);
        String day = activity.getResources().getStringArray(R.array.day_labels)[(today + 2) % 7];
        // Task 1 has no schedule of its own, so the row shows when the place's schedule begins.
        assertEquals("Water flowers (" + day + " at 0:00)", rowText(list, 0, R.id.taskName));
        // Task 2's own schedule starts tomorrow, and it takes the place of the place's schedule.
        assertEquals("Call (tomorrow at 0:00)", rowText(list, 1, R.id.taskName));
        // A task that is always active shows no time.
        assertEquals("Read", rowText(list, 2, R.id.taskName));
        // A schedule with no days never becomes active, so no time is shown.
        assertEquals("Never", rowText(list, 3, R.id.taskName));
    }
}
