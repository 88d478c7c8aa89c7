/*
 * Holds a schedule while the user edits it. The schedule arrives as text, from the saved state
 * after a recreation or else from the intent. It is parsed into a sorted set of groups and copied
 * into a row list, which the adapter, clicks and the context menu all index. Opening a group
 * starts the group editor for a result and remembers that group, so the returned version replaces
 * it. The remembered group is also saved across recreation. Each change rebuilds the rows and the
 * adapter through refresh.
 */
package ru.ralsavik.android.timespan;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * The list of a schedule's groups: add (btnAddGroup), open one for editing (a click), delete one
 * (context menu); btnSave returns the schedule as EXTRA_SPEC with RESULT_OK.
 */
public class TimeSpanGroupCollectionEditActivity extends ListActivity {
    public static final String EXTRA_SPEC = "ru.ralsavik.android.timespan.SPEC";
    private static final int REQUEST_EDIT_GROUP = 1;

    /**
     * Ordered and compared by each group's text form, so two groups with the same text are one
     * entry.
     */
    private TreeSet<TimeSpanGroup> groups;
    /**
     * Groups in set order, so list positions map back to groups; it must be rebuilt together with
     * the adapter, as refresh does.
     */
    private final List<TimeSpanGroup> rows = new ArrayList<TimeSpanGroup>();
    /**
     * Null while a new group is being added; otherwise the group that the editor's result
     * replaces.
     */
    private TimeSpanGroup editing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.time_span_group_collection_editor);
        setTitle(R.string.timeSpanListCaption);
        // Saved state comes first so changes made before a recreation survive; a missing spec is
        // null, which parseSet turns into an empty set.
        String spec = savedInstanceState != null ? savedInstanceState.getString(EXTRA_SPEC) : getIntent().getStringExtra(EXTRA_SPEC);
        groups = TimeSpanGroup.parseSet(spec);
        String edited = savedInstanceState != null ? savedInstanceState.getString(TimeSpanGroupEditActivity.EXTRA_GROUP) : null;
        // Restoring this lets a result that arrives after a recreation still replace the right
        // group.
        if (edited != null) editing = TimeSpanGroup.parse(edited);
        registerForContextMenu(getListView());
        findViewById(R.id.btnAddGroup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edit(null);
            }
        });
        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty set formats as an empty string, which the selector shows as its anytime
                // text.
                setResult(RESULT_OK, new Intent().putExtra(EXTRA_SPEC, TimeSpanGroup.formatSet(groups)));
                finish();
            }
        });
        refresh();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(EXTRA_SPEC, TimeSpanGroup.formatSet(groups));
        if (editing != null) outState.putString(TimeSpanGroupEditActivity.EXTRA_GROUP, editing.toString());
    }

    private void refresh() {
        rows.clear();
        rows.addAll(groups);
        List<String> texts = new ArrayList<String>();
        for (TimeSpanGroup g : rows) texts.add(g.describe(this));
        // A new adapter is built on each refresh instead of notifying the old one.
        setListAdapter(new ArrayAdapter<String>(this, R.layout.time_span_group_list_item, texts));
    }

    private void edit(TimeSpanGroup group) {
        editing = group;
        Intent intent = new Intent(this, TimeSpanGroupEditActivity.class);
        if (group != null) intent.putExtra(TimeSpanGroupEditActivity.EXTRA_GROUP, group.toString());
        startActivityForResult(intent, REQUEST_EDIT_GROUP);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        edit(rows.get(position));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_EDIT_GROUP && resultCode == RESULT_OK && data != null) {
            // The stored group is found by its text, so a reparsed copy still matches: editing
            // "12345:540-1080" into "06:600-660" removes the first and adds the second.
            if (editing != null) groups.remove(editing);
            groups.add(TimeSpanGroup.parse(data.getStringExtra(TimeSpanGroupEditActivity.EXTRA_GROUP)));
            refresh();
        }
        // Cleared on every result, cancels included, so a later add is not taken for an edit.
        editing = null;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getMenuInflater().inflate(R.menu.span_list_menu, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.mnuDelete) {
            // The menu position indexes rows, which matches the list because refresh runs after
            // every change.
            groups.remove(rows.get(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position));
            refresh();
            return true;
        }
        return super.onContextItemSelected(item);
    }
}
