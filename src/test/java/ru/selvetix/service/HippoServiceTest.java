/*
 * Runs HippoService against the shadow location, notification and alarm managers. Each test saves
 * places, starts the service through startHippoService, then fires its alarms by action and feeds
 * location fixes, idling the main looper after each. Requests the service queues for itself, such
 * as reloads after point or preference changes, are taken from the shadow application and passed
 * by hand to onStartCommand, since Robolectric does not run started services on its own.
 */
package ru.selvetix.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

import ru.ralsavik.android.timespan.TimeSpanGroup;
import ru.selvetix.MainActivity;
import ru.selvetix.infrastructure.entities.HippoPoint;
import ru.selvetix.infrastructure.entities.HippoTask;
import ru.selvetix.infrastructure.entities.mapping.PointMapper;
import ru.selvetix.infrastructure.entities.mapping.TaskMapper;

@RunWith(RobolectricTestRunner.class)
public class HippoServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Shadow of the alarm manager, used to find and fire the alarms the service schedules.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    /** A place with one enabled task; an inactive one is scheduled on every day but today. */
    private void place(int id, String name, boolean activeNow) {
        HippoPoint point = new HippoPoint(id, 57.55, 39.94, name, 200);
        if (!activeNow) {
            TimeSpanGroup group = new TimeSpanGroup();
            // Days count from 0 for Sunday: on a Wednesday DAY_OF_WEEK is 4, so today is 3 and
            // days 0 to 2 and 4 to 6 are set.
            int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
            for (int d = 0; d < 7; d++) group.setDay(d, d != today);
            group.addRange(0, TimeSpanGroup.DAY_MINUTES);
            point.getTimeSpec().add(group);
        }
        new PointMapper(app.getContentResolver()).save(point);
        // The task reuses the place id as its own id and as its point id.
        new TaskMapper(app.getContentResolver()).save(new HippoTask(id, "Task " + id, "", id, 1));
    }

    private HippoService start() {
        HippoService.startHippoService(app);
        // startHippoService only queues the start; the queued intent is taken back to build and
        // start the service.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(HippoService.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(HippoService.class, intent).create().startCommand(0, 1).get();
    }

    private void fireAlarm(String action) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Fires each scheduled alarm whose PendingIntent carries the action, then idles so
            // whatever it posted runs.
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) alarms.fireAlarm(alarm);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void fix(String provider, double lat, double lon, long time) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(20);
        location.setTime(time);
        // Each simulated fix carries accuracy 20 and the caller's time; idling delivers it to the
        // listeners.
        shadowOf(lm).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void setPref(String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, value).commit();
    }

    @Test
    public void notifiesTheActivePlaceWhileInsideIt() {
        place(1, "Home", true);
        place(2, "Shop", false);
        HippoService service = start();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        fireAlarm(HippoService.START_UPDATES_ACTION);
        long now = System.currentTimeMillis();
        // A fix 0.0005° from Home in each axis counts as inside it; notifications use the place
        // id, so Home gets 1 and the inactive Shop has none under 2.
        fix(LocationManager.NETWORK_PROVIDER, 57.5505, 39.9405, now);

        Notification n = shadowOf(nm).getNotification(1);
        assertEquals("Home", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Active tasks here: 1", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(1, open.getIntExtra("pointId", 0));
        assertEquals("ru.selvetix.show_tasks_at_point", open.getStringExtra("ru.selvetix.message"));
        assertNull(shadowOf(nm).getNotification(2));

        // Three minutes later and 0.15° north, the device has left Home, so its notification is
        // cancelled.
        fix(LocationManager.NETWORK_PROVIDER, 57.70, 39.94, now + 3 * 60000);
        assertNull(shadowOf(nm).getNotification(1));

        // Shop's task begins at midnight, so a reload is due then.
        fireAlarm(HippoService.POINTS_UPDATED_ACTION);
        assertEquals(HippoService.POINTS_UPDATED_ACTION, shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void stopsAndSchedulesTheReloadWhenNothingIsActive() {
        place(2, "Shop", false);
        HippoService service = start();
        // With no place active, the service stops itself but still leaves a reload alarm.
        assertTrue(shadowOf(service).isStoppedBySelf());
        fireAlarm(HippoService.POINTS_UPDATED_ACTION);
        assertEquals(HippoService.POINTS_UPDATED_ACTION, shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void stopsWhenSwitchedOff() {
        place(1, "Home", true);
        setPref("service_on", false);
        HippoService service = start();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void listeningWindowFollowsAlarmsAndSettings() {
        place(1, "Home", true);
        HippoService service = start();
        fireAlarm(HippoService.START_UPDATES_ACTION);
        // The START alarm registers one listener per provider and holds the wake lock; the STOP
        // alarm removes every listener and releases the lock.
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        fireAlarm(HippoService.STOP_UPDATES_ACTION);
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        // Settings changed: GPS and the wake lock off.
        setPref("use_gps", false);
        setPref("use_wake_lock", false);
        // The queued notice is delivered as start id 2; then the foreground text reports GPS off,
        // and the next window listens on network but not GPS, without the wake lock.
        HippoService.notifyServiceOnPreferencesChanged(app);
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        assertEquals("Watching your places, GPS off", shadowOf(service).getLastForegroundNotification()
                .extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        fireAlarm(HippoService.START_UPDATES_ACTION);
        assertTrue(shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        setPref("service_on", false);
        service.onStartCommand(new Intent(HippoService.PREFERENCES_UPDATED_ACTION), 0, 3);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void reloadDropsThePlaceWhoseTaskWasDisabled() {
        place(1, "Home", true);
        HippoService service = start();
        fireAlarm(HippoService.START_UPDATES_ACTION);
        fix(LocationManager.NETWORK_PROVIDER, 57.5505, 39.9405, System.currentTimeMillis());
        assertNotNull(shadowOf(nm).getNotification(1));

        // Saving with enabled 0 leaves Home with no enabled task; the delivered points notice
        // cancels Home's notification and stops the service.
        new TaskMapper(app.getContentResolver()).save(new HippoTask(1, "Task 1", "", 1, 0));
        HippoService.notifyServiceOnPointsChange(app);
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        assertNull(shadowOf(nm).getNotification(1));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void stickyRestartWithNoIntentResumes() {
        place(1, "Home", true);
        HippoService service = Robolectric.buildService(HippoService.class).create().get();
        // A null intent, as the system passes when restarting a sticky service, must resume work
        // with a foreground notification.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1));
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }
}
