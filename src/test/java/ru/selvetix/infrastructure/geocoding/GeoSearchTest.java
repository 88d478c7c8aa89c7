/*
 * Runs the address search screen against a local Yandex geocoder stub, whose URL each test stores
 * in the preferences before the screen is built. Results load in the background and come back to
 * the UI thread, so tests poll with waitFor until rows, children or a dialog appear. The list's
 * adapter is a wrapper that adds a loading row while more results remain; rows counts without it.
 */
package ru.selvetix.infrastructure.geocoding;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.selvetix.GeoSearchActivity;
import ru.selvetix.R;
import ru.selvetix.infrastructure.adapters.AdapterWrapper;
import yandex.geocoder.YandexGeocoderStub;

@RunWith(RobolectricTestRunner.class)
public class GeoSearchTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void startStub() throws Exception {
		// The stub's start returns its address, stored under yandex_geocoder_url so requests go to
		// the stub.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("yandex_geocoder_url", YandexGeocoderStub.start()).commit();
	}

	@After
	public void stopStub() {
		// Stopping after each test leaves no stub running for the next one.
		YandexGeocoderStub.stop();
	}

	private GeoSearchActivity search(String query) {
		Intent intent = new Intent(context, GeoSearchActivity.class)
				.putExtra(GeoSearchActivity.SEARCH_QUERY_EXTRA, query);
		return Robolectric.buildActivity(GeoSearchActivity.class, intent).setup().get();
	}

	/** Lets the list lay out, the background load run and its result reach the UI thread. */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// At most 500 rounds, each advancing the main looper by 20 ms and sleeping 10 ms of real
		// time for the background thread, so a stuck load fails after about 5 s of sleeping.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	private static int rows(ListView list) {
		return ((AdapterWrapper) list.getAdapter()).getWrappedAdapter().getCount();
	}

	private static String text(ListView list, int position, int id) {
		// A null convert view makes the adapter build a fresh row, so its text can be read without
		// the list having laid it out.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	@Test
	public void listsMatchesPageByPage() throws Exception {
		GeoSearchActivity activity = search("Main street");
		ListView list = activity.getListView();
		assertEquals("Search: Main street", activity.getTitle().toString());

		waitFor(() -> rows(list) == 10);
		// Ten matches in the wrapped adapter plus the loading row give 11.
		assertEquals("more remain: the loading row stays", 11, list.getAdapter().getCount());
		assertEquals("Examplia, North Region, Lake District, Sampletown, Main street",
				text(list, 0, R.id.txtPlace));
		assertEquals("Main street, 1", text(list, 0, R.id.txtAddressLine));

		// Selecting the loading row at position 10 asks for the next page; 4 more matches make 14,
		// and the loading row goes.
		list.setSelection(10);
		waitFor(() -> rows(list) == 14);
		assertEquals("all shown: the loading row is gone", 14, list.getAdapter().getCount());
		assertEquals("Main street, 6", text(list, 10, R.id.txtAddressLine));
		assertEquals("Examplia, West Region, Hill District, Testville, Main street", text(list, 13, R.id.txtPlace));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void noMatchShowsDialogAndOkCloses() throws Exception {
		GeoSearchActivity activity = search("Nowhere at all");
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// The screen must stay open until the dialog's OK is pressed; idling afterwards runs the
		// work the click posted.
		assertEquals(context.getString(R.string.emptySearchResults), shadowOf(dialog).getMessage().toString());
		assertFalse(activity.isFinishing());

		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void choosingAddressReturnsItsCoordinates() throws Exception {
		GeoSearchActivity activity = search("oak avenue");
		ListView list = activity.getListView();
		// Also waits for two laid-out children, since the click needs a real row view at position
		// 1.
		waitFor(() -> list.getAdapter().getCount() == 2 && list.getChildCount() == 2);

		list.performItemClick(list.getChildAt(1), 1, 1);
		assertTrue(activity.isFinishing());
		// Result code 1 is Activity.RESULT_FIRST_USER; the chosen address's coordinates travel as
		// extras.
		assertEquals(1, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals(59.92, result.getDoubleExtra(GeoSearchActivity.SEARCH_RESULT_LATITUDE, 0), 1e-9);
		assertEquals(30.32, result.getDoubleExtra(GeoSearchActivity.SEARCH_RESULT_LONGITUDE, 0), 1e-9);
	}

	@Test
	public void preferenceChoosesGeocoder() {
		String[] names = context.getResources().getStringArray(R.array.geocoderNames);
		// No stored choice means Yandex; the first and second names pick the platform and Yandex
		// geocoders, any other name throws, and with it the search screen finishes at once.
		assertTrue("default", GeocoderFactory.build(context) instanceof YandexGeocoder);
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("geocoder", names[0]).commit();
		assertTrue(GeocoderFactory.build(context) instanceof PlatformGeocoder);
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("geocoder", names[1]).commit();
		assertTrue(GeocoderFactory.build(context) instanceof YandexGeocoder);
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("geocoder", "Unknown").commit();
		assertThrows(IllegalArgumentException.class, () -> GeocoderFactory.build(context));
		assertTrue("the search screen closes", search("Main street").isFinishing());
	}

	@Test
	public void unreachableServiceReadsAsNoMatch() throws Exception {
		// With the stub stopped, the failed request must end like an empty result: the dialog
		// shows and the loading row is removed.
		YandexGeocoderStub.stop();
		ListView list = search("Main street").getListView();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("the loading row is gone", 0, list.getAdapter().getCount());
	}

	@Test
	public void parsesYandexAnswer() throws Exception {
		// The total comes from found, given as a string; pos lists longitude first, so "37.5
		// 55.25" gives longitude 37.5 and latitude 55.25. No SubAdministrativeArea or Thoroughfare
		// is present, so those fields stay null.
		String json = "{\"response\":{\"GeoObjectCollection\":{\"metaDataProperty\":{\"GeocoderResponseMetaData\":"
				+ "{\"request\":\"x\",\"found\":\"37\",\"results\":\"1\"}},\"featureMember\":[{\"GeoObject\":{"
				+ "\"metaDataProperty\":{\"GeocoderMetaData\":{\"kind\":\"street\",\"AddressDetails\":{\"Country\":{"
				+ "\"CountryName\":\"Land\",\"AdministrativeArea\":{\"AdministrativeAreaName\":\"Area\","
				+ "\"Locality\":{\"LocalityName\":\"Town\"}}}}}},\"name\":\"Long road\","
				+ "\"description\":\"Town, Land\",\"Point\":{\"pos\":\"37.5 55.25\"}}}]}}}";
		GeocoderResult result = YandexGeocoder.parse(json);
		assertEquals(37, result.getTotalResults());
		assertEquals(1, result.size());
		Address a = result.get(0);
		assertEquals(55.25, a.getLatitude(), 1e-9);
		assertEquals(37.5, a.getLongitude(), 1e-9);
		assertEquals("Long road", a.getFeatureName());
		assertEquals("Land", a.getCountryName());
		assertEquals("Area", a.getAdminArea());
		assertNull(a.getSubAdminArea());
		assertEquals("Town", a.getLocality());
		assertNull(a.getThoroughfare());
	}
}
