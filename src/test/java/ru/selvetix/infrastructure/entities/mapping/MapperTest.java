/*
 * Exercises PointMapper and TaskMapper against the app's content resolver: inserts, updates, loads
 * and deletes of places and their tasks, and the change notice that a saved task sends to open
 * cursors. Both mappers share one resolver, so tasks saved through one show up in the points
 * loaded through the other.
 */
package ru.selvetix.infrastructure.entities.mapping;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.selvetix.database.HippoDbScheme;
import ru.selvetix.infrastructure.entities.HippoPoint;
import ru.selvetix.infrastructure.entities.HippoTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MapperTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    private final PointMapper points = new PointMapper(resolver);
    private final TaskMapper tasks = new TaskMapper(resolver);

    @Test
    public void saveInsertsNewAndGivenIdsAndUpdatesExisting() {
        // Id 0 gets a new id while id 7 is stored as given; both count, so the unfiltered load
        // returns 2.
        points.save(new HippoPoint(0, 57.5, 39.9, "Home", 200));
        points.save(new HippoPoint(7, 57.6, 39.8, "Work", 1000));
        assertEquals(2, points.load(null, null).length);
        assertEquals("Work", points.load(7).getName());

        // A second save under id 7 updates that row: still 2 points, now with the new name,
        // latitude and radius.
        points.save(new HippoPoint(7, 57.7, 39.7, "Office", 300));
        HippoPoint office = points.load(7);
        assertEquals(2, points.load(null, null).length);
        assertEquals("Office", office.getName());
        assertEquals(57.7, office.getLatitude(), 1e-9);
        assertEquals(300, (int) office.getRadius());

        tasks.save(new HippoTask(0, "Buy bread", "white", 7, 1));
        // The last constructor argument is the enabled flag, so only "Buy bread" is enabled at
        // point 7 and is the task picked up below.
        tasks.save(new HippoTask(0, "Call", "", 7, 0));
        HippoTask bread = points.load(7).getEnabledTasks()[0];
        assertEquals(1, points.load(7).getEnabledTasks().length);
        // Saving under bread's id updates it rather than adding a task, and disabling it drops
        // point 7's enabled count to 0.
        tasks.save(new HippoTask(bread.getId(), "Buy milk", "white", 7, 0));
        assertEquals("Buy milk", tasks.load(bread.getId()).getName());
        assertFalse(tasks.load(bread.getId()).isEnabled());
        assertEquals(0, HippoPoint.getEnabledTasksCount(resolver, 7));
    }

    @Test
    public void loadOfMissingIdIsNullAndDeleteTakesTheTasks() {
        assertNull(points.load(42));
        assertNull(tasks.load(42));
        // Deleting a missing point reports false instead of throwing.
        assertFalse(points.delete(42));

        points.save(new HippoPoint(1, 1, 1, "A", 100));
        points.save(new HippoPoint(2, 2, 2, "B", 100));
        tasks.save(new HippoTask(0, "at A", "", 1, 1));
        tasks.save(new HippoTask(0, "at B", "", 2, 1));

        // Removing point A must remove its task too, while B's task stays enabled.
        assertTrue(points.delete(1));
        assertNull(points.load(1));
        assertEquals(0, HippoPoint.getEnabledTasksCount(resolver, 1));
        assertEquals(1, HippoPoint.getEnabledTasksCount(resolver, 2));
        int taskAtB = points.load(2).getEnabledTasks()[0].getId();
        assertTrue(tasks.delete(taskAtB));
        assertFalse(tasks.delete(taskAtB));
    }

    @Test
    public void queriedCursorsHearOfLaterChanges() {
        Cursor c = resolver.query(HippoDbScheme.HippoTask.CONTENT_URI, null, null, null, null);
        // A one-element array lets the anonymous observer set a flag the method can read.
        final boolean[] changed = new boolean[1];
        c.registerContentObserver(new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changed[0] = true;
            }
        });
        // No looper is idled, so the change must reach the observer before save returns.
        tasks.save(new HippoTask(0, "Call", "", 1, 1));
        assertTrue(changed[0]);
    }
}
