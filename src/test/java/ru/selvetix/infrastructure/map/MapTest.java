/*
 * Checks both map providers through the main and add-place screens: a Google MapView drawn onto a
 * bitmap canvas, whose ShadowCanvas keeps a history of drawn circles in LEGACY graphics mode, and
 * a Yandex WebView page driven through its "hippo" JavaScript bridge. Helpers idle the main looper
 * after clicks so posted work finishes before the asserts. The last tests call
 * LocationUtility.isBetterLocation and the two MapWrapper classes directly.
 */
package ru.selvetix.infrastructure.map;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TabHost;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCanvas;

import ru.selvetix.AddPlaceActivity;
import ru.selvetix.GeoSearchActivity;
import ru.selvetix.MainActivity;
import ru.selvetix.R;
import ru.selvetix.infrastructure.entities.HippoPoint;
import ru.selvetix.infrastructure.entities.mapping.PointMapper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The map, used through the activities, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class MapTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final PointMapper points = new PointMapper(context.getContentResolver());
    /**
     * One-element array so the click lambda can store the latest tapped point.
     */
    private final GeoPoint[] clicked = new GeoPoint[1];

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returned as Object because the first child of mapContainer is a MapView or a WebView,
     * depending on map_provider.
     */
    private static Object mapView(Activity a) {
        return ((ViewGroup) a.findViewById(R.id.mapContainer)).getChildAt(0);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    private static void tap(MapView v, float x, float y) {
        // Down and up at the same spot and time form a tap with no movement.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    // the canvas of one drawing of the map: each place is a filled and an outlined circle
    private static ShadowCanvas drawn(MapView v) {
        // A fresh canvas per call means each count covers this one drawing only.
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));
        v.draw(canvas);
        return shadowOf(canvas);
    }

    private void mapProvider(String name) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("map_provider", name).commit();
    }

    private static Location fix(String provider, long time, float accuracy) {
        Location l = new Location(provider);
        l.setLatitude(55.75);
        l.setLongitude(37.62);
        l.setTime(time);
        l.setAccuracy(accuracy);
        return l;
    }

    @Test
    public void mapTabShowsPlacesFollowsChangesAndCentresOnAClickedPlace() {
        points.save(new HippoPoint(1, 57.55, 39.94, "Home", 200));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        MapView map = (MapView) mapView(activity);
        // With only Home saved, 2 circles mean one place drawn.
        assertEquals(2, drawn(map).getCirclePaintHistoryCount());

        ShadowActivity shadow = shadowOf(activity);
        click(activity, R.id.btnAddNewPoint);
        // The add screen is not run; a point saved meanwhile plus a RESULT_FIRST_USER result must
        // make the map reload, giving 4 circles for two places.
        Intent add = shadow.getNextStartedActivityForResult().intent;
        points.save(new HippoPoint(0, 57.59, 39.90, "Shop", 1000));
        shadow.receiveResult(add, Activity.RESULT_FIRST_USER, null);
        idle();
        assertEquals(4, drawn(map).getCirclePaintHistoryCount());

        ListView places = activity.findViewById(R.id.placesList);
        // Row id 1 is Home's id; clicking it must switch to the map tab and centre on 57.55,
        // 39.94, which GeoPoint holds in microdegrees.
        places.performItemClick(null, 0, 1);
        assertEquals("map", ((TabHost) activity.findViewById(android.R.id.tabhost)).getCurrentTabTag());
        assertEquals(new GeoPoint(57550000, 39940000), map.getMapCenter());
    }

    @Test
    public void aTapOnTheFormsMapPlacesThePointWithItsRadius() {
        points.save(new HippoPoint(3, 57.55, 39.94, "Home", 300));
        AddPlaceActivity activity = Robolectric.buildActivity(AddPlaceActivity.class,
                new Intent().putExtra("pointId", 3)).setup().get();
        idle();
        MapView map = (MapView) mapView(activity);
        // Laid out at 400 by 400, the map centres on the edited point, so its circle is drawn at x
        // 200.
        map.layout(0, 0, 400, 400);
        assertEquals(new GeoPoint(57550000, 39940000), map.getMapCenter());
        ShadowCanvas canvas = drawn(map);
        assertEquals(200f, canvas.getDrawnCircle(0).centerX, 0.5f);

        // A tap at 100, 300 moves the single place there, and saving stores the GeoPoint the
        // projection gives for that pixel.
        tap(map, 100, 300);
        GeoPoint tapped = map.getProjection().fromPixels(100, 300);
        canvas = drawn(map);
        assertEquals(2, canvas.getCirclePaintHistoryCount());
        assertEquals(100f, canvas.getDrawnCircle(0).centerX, 0.5f);
        assertEquals(300f, canvas.getDrawnCircle(0).centerY, 0.5f);
        click(activity, R.id.btnSave);
        assertEquals(tapped, points.load(3).toGeoPoint());
    }

    @Test
    public void controlsZoomSwitchModeCentreOnTheDeviceAndSearch() {
        AddPlaceActivity activity = Robolectric.buildActivity(AddPlaceActivity.class).setup().get();
        idle();
        MapView map = (MapView) mapView(activity);
        // The map opens at zoom 16, so one step up then down gives 17, then 16.
        click(activity, R.id.zoomUp);
        assertEquals(17, map.getZoomLevel());
        click(activity, R.id.zoomDown);
        assertEquals(16, map.getZoomLevel());
        click(activity, R.id.btnMapMode);
        assertTrue(map.isSatellite());
        ImageButton mode = activity.findViewById(R.id.btnMapMode);
        assertEquals(R.drawable.ic_map_vector, shadowOf(mode.getDrawable()).getCreatedFromResId());

        // With no last-known fixes, the device button falls back to the default point.
        click(activity, R.id.btnMyLocation);
        assertEquals(LocationUtility.getDefaultPoint(), map.getMapCenter());
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // The network fix is 600000 ms newer, so it wins over the far more accurate GPS fix and
        // the map centres on its latitude 55.7.
        Location older = fix(LocationManager.GPS_PROVIDER, 1000, 5);
        Location newer = fix(LocationManager.NETWORK_PROVIDER, 1000 + 600000, 50);
        newer.setLatitude(55.7);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, older);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, newer);
        click(activity, R.id.btnWhereAmI);
        assertEquals(new GeoPoint(55700000, 37620000), map.getMapCenter());

        // An empty query starts nothing; with text, the search screen is started for request code
        // 2 with the query as an extra.
        click(activity, R.id.btnDoSearch);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        activity.<android.widget.EditText>findViewById(R.id.edtSearchQuery).setText("Lenina 1");
        click(activity, R.id.btnDoSearch);
        ShadowActivity.IntentForResult search = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(2, search.requestCode);
        assertEquals("Lenina 1", search.intent.getStringExtra(GeoSearchActivity.SEARCH_QUERY_EXTRA));
    }

    @Test
    public void yandexPageGetsPointsWhenReadyAndSettingsRebuildKeepsControls() {
        mapProvider("Yandex");
        points.save(new HippoPoint(1, 57.55, 39.94, "Home", 200));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView page = (WebView) mapView(activity);
        // The page is loaded as data under hippoBaseUrl; after the bridge's ready call, one
        // javascript: URL sets zoom 16 and shows Home with its radius and a base64 PNG icon.
        assertEquals(context.getString(R.string.hippoBaseUrl), shadowOf(page).getLastLoadDataWithBaseURL().baseUrl);
        ((YandexMapWrapper.PageBridge) shadowOf(page).getJavascriptInterface("hippo")).ready();
        idle();
        String js = shadowOf(page).getLastLoadedUrl();
        assertTrue(js, js.startsWith("javascript:") && js.contains("setZoom(16)")
                && js.contains("showPoint(1,57.55,39.94,200,'data:image/png;base64,"));

        // Satellite mode and zoom 17 are set on the Yandex map; switching to Google and sending
        // the update broadcast must build a MapView that keeps both and draws the place.
        click(activity, R.id.btnMapMode);
        click(activity, R.id.zoomUp);
        mapProvider("Google");
        activity.sendBroadcast(new Intent("ru.selvetix.preferences.UPDATED"));
        idle();
        MapView map = (MapView) mapView(activity);
        assertTrue(map.isSatellite());
        assertEquals(17, map.getZoomLevel());
        assertEquals(2, drawn(map).getCirclePaintHistoryCount());
    }

    @Test
    public void isBetterLocationBranches() {
        // The current fix is at 100000 ms with accuracy 50, against a 1000 ms window. A fix 2000
        // newer wins even at accuracy 900, and one 2000 older loses even at 1. Inside the window,
        // more accurate wins, and equally accurate wins if newer. Being less accurate by up to 200
        // passes only when newer and from the same provider, so 250 from network and 251 from GPS
        // fail.
        Location current = fix("gps", 100000, 50);
        assertTrue(LocationUtility.isBetterLocation(current, null, 1000));
        assertTrue(LocationUtility.isBetterLocation(fix("network", 102000, 900), current, 1000));
        assertFalse(LocationUtility.isBetterLocation(fix("gps", 98000, 1), current, 1000));
        assertTrue(LocationUtility.isBetterLocation(fix("network", 99500, 10), current, 1000));
        assertTrue(LocationUtility.isBetterLocation(fix("network", 100500, 50), current, 1000));
        assertTrue(LocationUtility.isBetterLocation(fix("gps", 100500, 250), current, 1000));
        assertFalse(LocationUtility.isBetterLocation(fix("network", 100500, 250), current, 1000));
        assertFalse(LocationUtility.isBetterLocation(fix("gps", 100500, 251), current, 1000));
        assertFalse(LocationUtility.isBetterLocation(fix("gps", 99500, 60), current, 1000));
    }

    @Test
    public void tapsBecomeMapPoints() {
        MapWrapper.OnClickListener record = (map, point) -> clicked[0] = point;
        MapView view = new MapView(context);
        // A 512 px view at zoom 1 centred on 0, 0: x 384 is 128 px right of centre, giving
        // longitude 90°. y 128, a quarter down, gives latitude 66.51326°, not 45°, since the
        // vertical scale is not linear.
        view.layout(0, 0, 512, 512);
        MapWrapper google = new GoogleMapWrapper(view);
        google.setOnClickHandler(record);
        google.setCenter(new GeoPoint(0, 0));
        google.setZoom(1);
        tap(view, 384, 256);
        assertEquals(new GeoPoint(0, 90000000), clicked[0]);
        tap(view, 256, 128);
        assertEquals(new GeoPoint(66513260, 0), clicked[0]);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebView page = new WebView(activity);
        MapWrapper yandex = new YandexMapWrapper(activity, page);
        yandex.setOnClickHandler(record);
        ((YandexMapWrapper.PageBridge) shadowOf(page).getJavascriptInterface("hippo")).tap(57.5503611, -39.9425079);
        // Degrees from the page are rounded to the nearest microdegree, so -39.9425079 becomes
        // -39942508, not the truncated -39942507.
        assertEquals(new GeoPoint(57550361, -39942508), clicked[0]);
    }
}
