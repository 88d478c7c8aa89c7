/*
 * Provides a form for creating or editing a task bound to a place. A spinner lists places from the
 * points content provider, sorted by name. Saving builds a HippoTask from the name, description,
 * active flag, selected place and time spans, and writes it through TaskMapper. onCreate fills the
 * form from a task loaded by TASK_ID_EXTRA and then preselects a place given by POINT_ID_EXTRA, so
 * the place extra wins when both are present. The initial* fields and the changed flag detect
 * unsaved edits when Back is pressed. Deletion asks for confirmation and is possible only for a
 * loaded task.
 */
package ru.selvetix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.util.Collection;

import ru.ralsavik.android.timespan.TimeSpanGroup;
import ru.ralsavik.android.timespan.TimeSpanSelector;
import ru.selvetix.database.HippoDbScheme;
import ru.selvetix.flurry.FlurryHelper;
import ru.selvetix.infrastructure.entities.HippoTask;
import ru.selvetix.infrastructure.entities.mapping.TaskMapper;

public class AddTaskActivity extends Activity {

    /**
     * Extra naming a place to preselect; it is applied after TASK_ID_EXTRA, so it overrides the
     * loaded task's own place.
     */
    public static final String POINT_ID_EXTRA = "placeId";
    public static final String TASK_ID_EXTRA = "taskId";

    private CheckBox isActive;
    private Spinner spinnerPlaces;
    private EditText edtName;
    private EditText edtDescription;
    private TimeSpanSelector timeSpanSelector;
    /**
     * Places cursor backing the spinner; it stays open for the adapter and is closed in onDestroy.
     */
    private Cursor cursor;

    /**
     * Place id the form started with: the first spinner row, the loaded task's place, or the
     * passed place id, whichever was set last in onCreate.
     */
    private int initialPointId;
    private String initialName = "";
    private String initialDescription = "";
    /**
     * Becomes false only when an existing task loads; the delete button and the delete dialog both
     * depend on it.
     */
    private boolean isnew = true;
    private boolean saved = false;
    private boolean changed = false;
    /**
     * 0 for a new task, or the loaded task's id when editing; delete requires it to be positive.
     */
    private int currentTaskId = 0;

    @Override
    protected void onStart() {
        super.onStart();
        FlurryHelper.initFlurry(this, "AddTaskActivity");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    public void onBackPressed() {
        // Name and description have no change listeners, so they are compared with the loaded
        // values here.
        changed |= !initialName.equals(edtName.getText().toString());
        changed |= !initialDescription.equals(edtDescription.getText().toString());
        // Compares the loaded place id with the spinner row id, which the cursor adapter takes
        // from the row id column, cast as saveTask stores it.
        changed |= initialPointId != (int) spinnerPlaces.getSelectedItemId();

        if (changed && !saved) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.taskNotSavedWarning))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Discarding reports RESULT_CANCELED, while a save or delete sends
                            // RESULT_FIRST_USER.
                            setResult(RESULT_CANCELED);
                            AddTaskActivity.this.finish();
                        }
                    })
                    .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            final AlertDialog alert = builder.create();
            alert.show();

        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to the selector and its return value is ignored, since this activity
        // starts other activities only through the selector's request handler.
        timeSpanSelector.handleActivityResult(data, requestCode, resultCode);
    }


    /**
     * Returns true only after the task is written; an empty name or no place shows a toast and
     * returns false.
     */
    protected boolean saveTask() {
        boolean result = false;
        String err = null;
        String name = edtName.getText().toString();
        if (name.equals("")) {
            err = getString(R.string.taskNameNotSetError);
        } else if (spinnerPlaces.getSelectedItemId() == Spinner.INVALID_ROW_ID) {
            // With an empty places list there is no place to bind the task to.
            err = getString(R.string.noAnyPoints);
        } else {
            // The active flag is stored as 1 or 0.
            int isactive = isActive.isChecked() ? 1 : 0;
            String description = edtDescription.getText().toString();
            // The selected row id becomes the place id.
            HippoTask task = new HippoTask(currentTaskId, timeSpanSelector.getValue(), name, description, (int) spinnerPlaces.getSelectedItemId(), isactive);
            TaskMapper loader = new TaskMapper(getContentResolver());
            loader.save(task);
            saved = true;
            result = true;
        }
        if (err != null)
            Toast.makeText(this, err, Toast.LENGTH_LONG).show();
        return result;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.add_new_task);

        isActive = (CheckBox) findViewById(R.id.chkActive);
        spinnerPlaces = (Spinner) findViewById(R.id.placesSpinner);
        edtName = (EditText) findViewById(R.id.edtTaskName);
        edtDescription = (EditText) findViewById(R.id.edtTaskDescription);
        timeSpanSelector = (TimeSpanSelector) findViewById(R.id.timeSpec);
        // All place columns, sorted by name; SimpleCursorAdapter needs the _id column, which
        // becomes each spinner row id.
        cursor = getContentResolver().query(HippoDbScheme.HippoPoint.CONTENT_URI, null, null, null, "name ASC");

        final Button btnCreate = (Button) this.findViewById(R.id.btnSave);
        final Button btnDelete = (Button) this.findViewById(R.id.btnDelete);

        timeSpanSelector.setActivityRequestHandler(new TimeSpanSelector.ActivityRequestHandler() {
            @Override
            public void requestActivityStart(Intent intent, int requestId) {
                AddTaskActivity.this.startActivityForResult(intent, requestId);
            }
        });

        timeSpanSelector.setOnChangeListener(new TimeSpanSelector.OnChangeListener() {
            @Override
            public void onChange(TimeSpanSelector selector, Collection<TimeSpanGroup> spec) {
                changed = true;
            }
        });

        btnCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (saveTask()) {
                    Toast.makeText(AddTaskActivity.this, getString(R.string.taskSaveOk), Toast.LENGTH_LONG).show();
                    setResult(Activity.RESULT_FIRST_USER);
                    finish();
                }
            }
        });

        isActive.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                changed = true;
            }
        });

        // Each spinner row shows the place's name column.
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, cursor, new String[]{"name"}, new int[]{android.R.id.text1});
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerPlaces.setAdapter(adapter);
        // Starting on the first place makes initialPointId match an untouched spinner, so a new
        // task is not seen as changed on Back.
        spinnerPlaces.setSelection(0);
        initialPointId = (int) spinnerPlaces.getSelectedItemId();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            int taskId = extras.getInt(TASK_ID_EXTRA, -1);
            if (taskId != -1) {
                TaskMapper mapper = new TaskMapper(getContentResolver());
                HippoTask task = mapper.load(taskId);
                if (task != null) {
                    initialPointId = task.getPointId();
                    // Position of the task's place in the cursor; the check below treats -1 as not
                    // found and then leaves the selection unchanged.
                    int pos = HippoDbScheme.getPlacePosition(cursor, initialPointId);
                    isnew = false;
                    this.currentTaskId = taskId;
                    isActive.setChecked(task.isEnabled());
                    // initialName and initialDescription are captured in the same expressions that
                    // fill the fields.
                    edtName.setText(initialName = task.getName());
                    edtDescription.setText(initialDescription = task.getDescription());
                    timeSpanSelector.setValue(task.getTimeSpec());
                    if (pos != -1) spinnerPlaces.setSelection(pos);
                }
            }

            // Checked even when a task was loaded, so a passed place replaces the task's place and
            // becomes the new baseline.
            int placeId = extras.getInt(POINT_ID_EXTRA, -1);
            if (placeId != -1) {
                initialPointId = placeId;
                spinnerPlaces.setSelection(HippoDbScheme.getPlacePosition(cursor, placeId));
            }

        }
        // Only a stored task can be deleted.
        btnDelete.setEnabled(!isnew);

        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(AddTaskActivity.this);
                builder.setMessage(getString(R.string.sureDeletingTask))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // For a new task, or an id of 0 or less, the yes button does
                                // nothing beyond closing the dialog.
                                if (!isnew && currentTaskId > 0) {
                                    TaskMapper tm = new TaskMapper(getContentResolver());
                                    boolean deleted = tm.delete(currentTaskId);

                                    if (deleted) {
                                        Toast.makeText(AddTaskActivity.this, getString(R.string.taskDeleteOk), Toast.LENGTH_LONG).show();
                                        // Same result code as a successful save.
                                        setResult(Activity.RESULT_FIRST_USER);
                                        finish();
                                    } else {
                                        Toast.makeText(AddTaskActivity.this, getString(R.string.taskDeleteErr), Toast.LENGTH_LONG).show();
                                        // On failure the activity stays open with the form
                                        // unchanged.
                                        dialog.cancel();
                                    }
                                }
                            }
                        })
                        .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                final AlertDialog alert = builder.create();
                alert.show();

            }
        });
    }

    @Override
    protected void onDestroy() {
        // ContentResolver.query may return null, so the cursor is checked before it is closed.
        if (cursor != null)
            cursor.close();
        super.onDestroy();
    }
}
