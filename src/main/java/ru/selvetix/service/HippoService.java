/*
 * Runs a foreground service that turns location updates on in short windows, compares each better
 * fix with the points whose tasks are active now, and posts or cancels one notification per point.
 * Start and points-updated commands go through runOrStop, which reloads points with loadPointSet
 * and either stops the service or calls beginActivity. A preferences-updated command tears
 * everything down with finalizeActivity before doing the same. beginActivity sets two repeating
 * alarms whose broadcasts reach the registered receiver, which posts startUpdateRunnable to
 * subscribe to providers and, one window later, stopUpdateRunnable to unsubscribe. The points
 * array and the set of shown point ids are shared between reloads and location callbacks, and the
 * synchronized methods guard them.
 */
package ru.selvetix.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;

import ru.ralsavik.android.timespan.TimeSpanGroup;
import ru.ralsavik.android.timespan.TimeSpanGroupCollection;
import ru.selvetix.MainActivity;
import ru.selvetix.R;
import ru.selvetix.database.HippoDbScheme;
import ru.selvetix.infrastructure.WakeLockHolder;
import ru.selvetix.infrastructure.entities.HippoPoint;
import ru.selvetix.infrastructure.entities.HippoTask;
import ru.selvetix.infrastructure.entities.mapping.PointMapper;
import ru.selvetix.infrastructure.map.LocationUtility;

public class HippoService extends Service implements LocationListener {
    private static final String TAG = "HippoService";
    /**
     * Id under which the persistent notification is passed to startForeground.
     */
    private static final int foregroundNotificationId = -1;
    private LocationManager locationManager;
    private AlarmManager alarmManager;
    private NotificationManager notificationManager;
    private Notification foregroundNotification;
    private PendingIntent startUpdateIntent;
    private PendingIntent stopUpdateIntent;

    /**
     * Best fix so far; each new fix is compared against it, so a poorer fix never reaches
     * handleLocationUpdate.
     */
    private Location currentLocation;

    /**
     * Both flags are read from preferences in beginActivity and consulted by startUpdateRunnable
     * on every window.
     */
    private boolean isUseGPS;
    private boolean isPreferWakeLock;

    private Uri notificationSound;

    private WakeLockHolder lockHolder = new WakeLockHolder();

    /**
     * Start and stop alarms both repeat every refreshInterval + locationUpdateWindow, that is 3
     * minutes, with updates on for the first 60 seconds of each cycle.
     */
    private static final long refreshInterval = 1000 * 60 * 2;       // 2 minutes
    private static final long locationUpdateWindow = 1000 * 60;        // 60 seconds
    private static final long gpsRefreshInterval = 1000 * 15;   // 15 seconds

    private PointMapper pointMapper;
    /**
     * Null until the first loadPointSet; after that it holds only points with a task active now,
     * replaced as a whole on each reload.
     */
    private AtomicReference<HippoPoint[]> points;
    /**
     * Ids of points whose alert is currently shown; the point id is also the notification id, so
     * cancel(pointId) removes that alert.
     */
    private Set<Integer> notifications = new TreeSet<Integer>();

    private boolean isServiceOn = false;
    /**
     * Created in onCreate, so the runnables posted by the receiver run on the thread that ran
     * onCreate.
     */
    private Handler handler;

    private BroadcastReceiver receiver;
    static final String SERVICE_START_ACTION = "ru.selvetix.service.HippoServiceStart";
    public static final String START_UPDATES_ACTION = "ru.selvetix.service.START_UPDATES";
    public static final String STOP_UPDATES_ACTION = "ru.selvetix.service.STOP_UPDATES";
    public static final String POINTS_UPDATED_ACTION = "ru.selvetix.service.POINTS_UPDATED_ACTION";
    public static final String PREFERENCES_UPDATED_ACTION = "ru.selvetix.service.PREFERENCES_UPDATED_ACTION";

    /**
     * Opens an update window when the start alarm fires. The wake lock is taken before subscribing
     * and released by stopUpdateRunnable. GPS fixes are requested at most every 15 seconds with a
     * 1 metre minimum move.
     */
    private Runnable startUpdateRunnable = new Runnable() {
        public void run() {
            if (!isServiceOn) {
                return;
            }
            LocationManager locationManager = getLocationManager();
            if (isPreferWakeLock) {
                lockHolder.acquire(HippoService.this);
            }
            try {
                if (isUseGPS) {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                            gpsRefreshInterval, 1, HippoService.this);
                }
            } catch (IllegalArgumentException e) {
                // No GPS provider on this device; the network provider is still requested.
                Log.w(TAG, "GPS updates unavailable", e);
            }
            // The network provider is requested whatever the GPS setting is, with no minimum
            // interval.
            try {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                        0, 1, HippoService.this);
            } catch (IllegalArgumentException e) {
                // Failed to subscribe.
            }
        }
    };
    /**
     * Closes the window: both providers' updates stop and the wake lock is released.
     */
    private Runnable stopUpdateRunnable = new Runnable() {
        public void run() {
            getLocationManager().removeUpdates(HippoService.this);
            lockHolder.release(HippoService.this);
        }
    };

    public static void startHippoService(Context ctx){
        ctx.startService(new Intent(SERVICE_START_ACTION).setClass(ctx, HippoService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        refreshStateFlag();
        // With the "service_on" preference off, setup ends here, leaving receiver null; onDestroy
        // checks that before unregistering.
        if (!isServiceOn) {
            stopSelf();
            return;
        }
        pointMapper = new PointMapper(getContentResolver());
        foregroundNotification = new Notification(R.drawable.ic_launcher,
                getString(R.string.app_name), System.currentTimeMillis());
        foregroundNotification.flags = Notification.FLAG_FOREGROUND_SERVICE | Notification.FLAG_NO_CLEAR;
        foregroundNotification.defaults = 0;

        handler = new Handler();
        // Turns the alarm broadcasts into posts of the start or stop runnable on handler.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (START_UPDATES_ACTION.equals(action)) {
                    handler.post(startUpdateRunnable);
                }
                if (STOP_UPDATES_ACTION.equals(action)) {
                    handler.post(stopUpdateRunnable);
                }
            }
        };

        IntentFilter filter = new IntentFilter(STOP_UPDATES_ACTION);
        filter.addAction(START_UPDATES_ACTION);
        // The receiver is registered at runtime, so the alarms only have an effect while this
        // service instance is alive; onDestroy unregisters it.
        registerReceiver(receiver, filter);
        // Both pending intents use request code 0, but their actions differ, so the system keeps
        // them as two separate intents and each alarm can be cancelled on its own.
        startUpdateIntent = PendingIntent.getBroadcast(HippoService.this, 0,
                new Intent(START_UPDATES_ACTION), 0);
        stopUpdateIntent = PendingIntent.getBroadcast(HippoService.this, 0,
                new Intent(STOP_UPDATES_ACTION), 0);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A START_STICKY restart delivers a null intent; it starts the service again.
        String action = intent == null ? SERVICE_START_ACTION : intent.getAction();
        // A points change and a plain start both reload points; any other action is ignored except
        // preferences-updated.
        if (POINTS_UPDATED_ACTION.equals(action) || SERVICE_START_ACTION.equals(action)) {
            runOrStop();
        } else if (PREFERENCES_UPDATED_ACTION.equals(action)) {
            reconfigureService();
        }
        return START_STICKY;
    }

    /**
     * Keeps every point with at least one enabled task active now, cancels alerts for points that
     * dropped out, and schedules the next reload. It returns true only when some point is active.
     */
    private synchronized boolean loadPointSet() {
        if (points == null) {
            points = new AtomicReference<HippoPoint[]>();
        }
        Log.d(TAG, "Points update");

        // Starts as a copy of all shown ids; ids of points still active are removed below, and
        // whatever remains is cancelled.
        Set<Integer> garbageNotifications = new TreeSet<Integer>(notifications);
        HippoPoint[] update = pointMapper.load(null, null);
        // Stays Integer.MAX_VALUE when no task becomes active in the future; then only the end of
        // the active ranges, if any, schedules a reload.
        int minimalMinutesWait = Integer.MAX_VALUE;
        List<HippoPoint> activePoints = new ArrayList<HippoPoint>();
        Set<TimeSpanGroup> allRanges = new TreeSet<TimeSpanGroup>();
        for (HippoPoint point : update) {
            Collection<TimeSpanGroup> pointTimespec = point.getTimeSpec();
            // The loop treats zero or less as active now, and a positive value as minutes until
            // activation.
            int waitToTime = TimeSpanGroupCollection.getMinutesTillBecomeActive(pointTimespec);
            boolean instantFire = false;
            int pointId = point.getId();
            HippoTask[] tasks = point.getEnabledTasks();

            for(HippoTask task: tasks){
                Collection<TimeSpanGroup> taskTimespec = task.getTimeSpec();
                // Each task starts from the point's wait, replaced only when the task has its own
                // schedule.
                int taskWait = waitToTime;
                // Tasks without their own schedule inherit the point's schedule
                if (taskTimespec.size() == 0){
                    taskTimespec = pointTimespec;
                } else {
                    taskWait = TimeSpanGroupCollection.getMinutesTillBecomeActive(taskTimespec);
                }
                // Collects the effective ranges of every enabled task, for working out when the
                // active period ends.
                allRanges.addAll(taskTimespec);
                // For example, tasks waiting 0 and 45 minutes make the point fire now and set the
                // minimum to 45, unless another task starts sooner.
                if (taskWait > 0){
                    if (taskWait < minimalMinutesWait){
                        minimalMinutesWait = taskWait;
                    }
                } else {
                    instantFire = true;
                }
            }

            // A point is kept when any enabled task is active now; a point with no enabled tasks
            // is never kept and never affects the wait.
            if (instantFire) {
                garbageNotifications.remove(pointId);
                activePoints.add(point);
            }
        }

        for (int waste : garbageNotifications) {
            notificationManager.cancel(waste);
            notifications.remove(waste);
        }

        if (!activePoints.isEmpty()) {
            points.set(activePoints.toArray(new HippoPoint[activePoints.size()]));
            // A negative result means no continuous end was found, so the reload waits only for
            // the next task to begin. Otherwise the reload runs one minute past the end, e.g. an
            // end in 30 minutes gives a reload in 31, or earlier when another task begins first.
            int maxEnd = TimeSpanGroupCollection.tillMaxContinuousRangeEnd(allRanges);
            if (maxEnd >= 0){
                schedulePointRefresh(Math.min(maxEnd + 1, minimalMinutesWait));
            } else if (minimalMinutesWait != Integer.MAX_VALUE) {
                schedulePointRefresh(minimalMinutesWait);
            }
            return true;
        }

        // With nothing active, runOrStop stops the service; the alarm scheduled next sends
        // POINTS_UPDATED_ACTION, which starts it again.
        points.set(HippoPoint.EMPTY_POINT_SET);
        if (minimalMinutesWait != Integer.MAX_VALUE) {
            schedulePointRefresh(minimalMinutesWait);
        }
        return false;
    }

    /**
     * Each call builds an equal pending intent, so AlarmManager.set replaces the earlier reload
     * alarm and only the latest one stays. For example, 31 minutes gives a trigger 1,860,000 ms
     * from now, and it wakes the device.
     */
    private void schedulePointRefresh(int inMinutes) {
        PendingIntent updateIntent = PendingIntent.getService(HippoService.this, 0,
                new Intent(POINTS_UPDATED_ACTION).setClass(this, HippoService.class), 0);
        int millisToWait = inMinutes * 60 * 1000;
        getAlarmManager().set(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + millisToWait, updateIntent);
    }

    private void reconfigureService() {
        Log.d(TAG, "Reconfiguration");
        // Teardown comes first so the old alarms, updates and notifications are cleared before
        // runOrStop sets them up again with the new preferences.
        finalizeActivity();
        refreshStateFlag();
        runOrStop();
    }

    private void runOrStop() {
        // The flag is checked before loadPointSet, so a disabled service stops without reading
        // points.
        if (!isServiceOn || !loadPointSet()) {
            stopSelf();
        } else {
            beginActivity();
        }
    }

    /**
     * Undoes beginActivity and the update windows. Managers are set to null so the getters fetch
     * them again, and the shown ids are cleared so later fixes can alert again.
     */
    private synchronized void finalizeActivity() {
        Log.d(TAG, "Stopping operations");
        stopForeground(true);
        lockHolder.release(this);
        if (locationManager != null) {
            locationManager.removeUpdates(this);
            locationManager = null;
        }
        if (alarmManager != null) {
            alarmManager.cancel(startUpdateIntent);
            alarmManager.cancel(stopUpdateIntent);
            alarmManager = null;
        }
        if (notificationManager != null) {
            notificationManager.cancelAll();
            notificationManager = null;
        }
        if (notifications.size() > 0) {
            notifications.clear();
        }
    }

    private void beginActivity() {
        SharedPreferences preferences = getPreferences();
        Log.d(TAG, "Starting operations");
        isUseGPS = preferences.getBoolean("use_gps", true);
        isPreferWakeLock = preferences.getBoolean("use_wake_lock", true);
        String notifySound = preferences.getString("notifySound", "");
        // An empty preference means the system default notification sound.
        if (notifySound.equals("")){
            notificationSound = Settings.System.DEFAULT_NOTIFICATION_URI;
        } else {
            notificationSound = Uri.parse(notifySound);
        }

        // The text depends on isUseGPS, so it is built after the preference is read and before
        // startForeground shows it.
        updateLatestEventInfo();
        startForeground(foregroundNotificationId, foregroundNotification);
        AlarmManager mAlarmManager = getAlarmManager();
        // Plain RTC alarms do not wake the device, so with the wake-lock preference off the
        // windows only run while the device is awake.
        int alarmType = isPreferWakeLock ? AlarmManager.RTC_WAKEUP : AlarmManager.RTC;
        // A trigger time in the past makes the first start alarm fire at once; the stop alarm
        // follows one window later.
        mAlarmManager.setRepeating(alarmType, -1, refreshInterval + locationUpdateWindow, startUpdateIntent);
        // Register alarm for stopping updates.
        mAlarmManager.setRepeating(alarmType, System.currentTimeMillis() + locationUpdateWindow,
                refreshInterval + locationUpdateWindow, stopUpdateIntent);
    }

    private SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    }

    @Override
    public void onLocationChanged(Location location) {
        // The first fix is always accepted; later ones are accepted only when
        // LocationUtility.isBetterLocation, given refreshInterval, prefers them.
        if (currentLocation == null || LocationUtility.isBetterLocation(location, currentLocation, refreshInterval)) {
            Log.d(TAG, String.format("Better location acquired: %.6f %.6f %.2f %s",
                                     location.getLatitude(), location.getLongitude(),
                                     location.getAccuracy(), location.getProvider()));
            currentLocation = location;
            handleLocationUpdate(location);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        finalizeActivity();
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        super.onDestroy();
    }

    /**
     * A point counts as reached when distance < radius + accuracy, e.g. radius 100 m, accuracy 30
     * m and distance 120 m is inside. An alert fires once per entry, and leaving the circle
     * cancels it so the next entry fires again.
     */
    private synchronized void handleLocationUpdate(Location currentLocation) {
        Log.d(TAG, "Handling location update");
        if (points != null) {
            float[] distance = new float[1];
            for (HippoPoint point : points.get()) {
                Location.distanceBetween(point.getLatitude(), point.getLongitude(),
                        currentLocation.getLatitude(), currentLocation.getLongitude(),
                        distance);
                Log.d(TAG, "Handled point " + point + ", distance: " + distance[0]);
                int pointId = point.getId();
                if (distance[0] < (point.getRadius() + currentLocation.getAccuracy())) {
                    Log.d(TAG, "Inside circle");
                    if (!notifications.contains(pointId)) {
                        fireProximityAlert(point);
                        notifications.add(pointId);
                    }
                    // Skips the removal step below for points still inside.
                    continue;
                }
                if (notifications.contains(pointId)) {
                    Log.d(TAG, "Remove alert");
                    getNotificationManager().cancel(pointId);
                    notifications.remove(pointId);
                }
            }
        }
    }

    /**
     * The persistent notification shows whether GPS is on and opens MainActivity when tapped.
     */
    private void updateLatestEventInfo() {
        foregroundNotification.setLatestEventInfo(this,
                getString(R.string.app_name),
                String.format(getString(R.string.notificationTicker), isUseGPS ? getString(R.string.on) : getString(R.string.off)),
                PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));
    }

    private void fireProximityAlert(HippoPoint point) {
        Log.d(TAG, "Firing alert for point " + point);
        Notification pointNotification = new Notification(R.drawable.notification_icon,
                getString(R.string.proximity_alert_ticker),
                System.currentTimeMillis());
        Intent actionIntent = new Intent(this, MainActivity.class);
        actionIntent.putExtra("ru.selvetix.message","ru.selvetix.show_tasks_at_point");
        actionIntent.putExtra("pointId", point.getId());
        // The per-point data URI keeps each point's pending intent distinct, so with
        // FLAG_UPDATE_CURRENT one point's extras do not overwrite another's under the shared
        // request code 0.
        actionIntent.setData(HippoDbScheme.HippoPoint.CONTENT_URI.buildUpon().appendPath(Integer.toString(point.getId())).build());
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        int activeTasksCount = point.getActiveTasksCount();
        pointNotification.setLatestEventInfo(this, String.format(getString(R.string.proximity_alert_title), point.getName()),
                                             String.format(getString(R.string.proximity_alert_content), activeTasksCount), pendingIntent);
        pointNotification.defaults = Notification.DEFAULT_VIBRATE;
        pointNotification.flags = pointNotification.flags | Notification.FLAG_SHOW_LIGHTS;
        // The badge number and the text both show the point's active task count.
        pointNotification.number = activeTasksCount;
        pointNotification.sound = notificationSound;
        getNotificationManager().notify(point.getId(), pointNotification);
    }

    /**
     * The manager getters fetch lazily because finalizeActivity resets the fields to null.
     */
    private NotificationManager getNotificationManager() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

    private LocationManager getLocationManager() {
        if (locationManager == null) {
            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        }
        return locationManager;
    }

    private AlarmManager getAlarmManager() {
        if (alarmManager == null) {
            alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        }
        return alarmManager;
    }

    /**
     * The service counts as on unless the "service_on" preference is explicitly false.
     */
    private void refreshStateFlag() {
        SharedPreferences preferences = getPreferences();
        isServiceOn = preferences.getBoolean("service_on", true);
    }

    /**
     * Sends POINTS_UPDATED_ACTION, which reloads points or stops the service if none are active.
     */
    public static void notifyServiceOnPointsChange(Context ctx){
        ctx.startService(new Intent(POINTS_UPDATED_ACTION).setClass(ctx, HippoService.class));
    }

    /**
     * Sends PREFERENCES_UPDATED_ACTION, which makes the service tear down and start again with
     * fresh preferences.
     */
    public static void notifyServiceOnPreferencesChanged(Context ctx){
        ctx.startService(new Intent(PREFERENCES_UPDATED_ACTION).setClass(ctx, HippoService.class));
    }
}
