package ru.selvetix.infrastructure.map;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.maps.GeoPoint;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import ru.selvetix.R;
import ru.selvetix.util.DrawableSerializer;

/**
 * The "Yandex" map: a WebView showing the page from the assets, which draws the map with the Yandex
 * Maps JavaScript API. The page calls the {@link PageBridge} added as "hippo"; this class calls the
 * page's functions through loadUrl("javascript:..."), gathered into one call a turn of the main loop
 * and held back until the page says it is ready.
 */
public class YandexMapWrapper extends AbstractMapWrapper {

	/**
	 * The page file is read from the app's assets; its %API_KEY% placeholder is filled in before
	 * the page is loaded.
	 */
	private static final String PAGE = "yandex_map.html";
	private static final String JS_OBJECT = "hippo";
	private static final int MIN_ZOOM = 1;
	private static final int MAX_ZOOM = 19;

	private final Activity activity;
	private final WebView webView;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final StringBuilder script = new StringBuilder();
	private boolean flushPosted;
	private String markerUrl;
	private GeoPoint center = LocationUtility.getDefaultPoint();
	private int zoom = 10;
	private boolean satellite;

	private final Runnable flush = new Runnable() {
		@Override
		public void run() {
			// Cleared first, so a call made after this flush posts a new one.
			flushPosted = false;
			// After destroy the queued script is never sent.
			if (destroyed || script.length() == 0) return;
			// All calls queued in this turn go as one javascript: URL, each ended by ';'.
			webView.loadUrl("javascript:" + script);
			script.setLength(0);
		}
	};

	public YandexMapWrapper(Activity activity, WebView webView) {
		this.activity = activity;
		this.webView = webView;
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				showError();
			}
		});
		webView.addJavascriptInterface(new PageBridge(), JS_OBJECT);
		try {
			String page = readAsset(PAGE).replace("%API_KEY%", activity.getString(R.string.yandexAPIKey));
			// Relative URLs in the page resolve against the base URL.
			webView.loadDataWithBaseURL(activity.getString(R.string.hippoBaseUrl), page, "text/html", "utf-8", null);
		} catch (IOException e) {
			showError();
		}
	}

	private String readAsset(String name) throws IOException {
		InputStream in = activity.getAssets().open(name);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Copies until read returns -1 at the end of the asset.
			for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	private void showError() {
		if (!destroyed)
			webView.loadDataWithBaseURL(activity.getString(R.string.hippoBaseUrl),
					activity.getString(R.string.errorHTML), "text/html", "utf-8", null);
	}

	private void call(String js) {
		script.append(js).append(';');
		postFlush();
	}

	private void postFlush() {
		// Until the page reports ready, calls only pile up in script; ready() then sends them all
		// in one flush.
		if (ready && !flushPosted) {
			flushPosted = true;
			handler.post(flush);
		}
	}

	private static String coords(GeoPoint p) {
		// E6 microdegrees to degrees, e.g. 55750000 becomes 55.75.
		return p.getLatitudeE6() / 1E6 + "," + p.getLongitudeE6() / 1E6;
	}

	@Override
	public void setCenter(GeoPoint center) {
		this.center = center;
		call("setCenter(" + coords(center) + ")");
	}

	@Override
	public GeoPoint getCenter() {
		return center;
	}

	@Override
	public void setZoom(int zoom) {
		// Clamped to 1..19, e.g. 25 becomes 19 and 0 becomes 1.
		this.zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
		call("setZoom(" + this.zoom + ")");
	}

	@Override
	public int getZoom() {
		return zoom;
	}

	@Override
	public void setMode(boolean satellite) {
		this.satellite = satellite;
		call("setMode(" + satellite + ")");
	}

	@Override
	public boolean isSatellite() {
		return satellite;
	}

	@Override
	public void showPoint(int id, GeoPoint position, int radius) {
		// The flag drawable is serialized once and reused for every point.
		if (markerUrl == null)
			markerUrl = DrawableSerializer.serializeToDataURL(activity.getResources(), R.drawable.ic_flag);
		// The marker data URL goes in as a single-quoted JavaScript string.
		call("showPoint(" + id + "," + coords(position) + "," + radius + ",'" + markerUrl + "')");
	}

	@Override
	public void clearPoints() {
		call("clearPoints()");
	}

	@Override
	public void pause() {
		webView.onPause();
	}

	@Override
	public void resume() {
		webView.onResume();
	}

	@Override
	public void destroy() {
		super.destroy();
		// Drops a flush already posted, so nothing reaches the page after destroy.
		handler.removeCallbacks(flush);
		// the view stays in the ViewCache and may carry the next map
		webView.removeJavascriptInterface(JS_OBJECT);
	}

	/** The object the page calls (on a thread of its own, hence the hops to the UI thread). */
	public class PageBridge {

		@JavascriptInterface
		public void ready() {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The ready listener runs first, so its calls join the queued script and go
					// out in the same flush.
					fireReady();
					postFlush();
				}
			});
		}

		@JavascriptInterface
		public void tap(final double latitude, final double longitude) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Degrees back to rounded E6, e.g. 55.75 becomes 55750000.
					fireClick(new GeoPoint((int) Math.round(latitude * 1E6), (int) Math.round(longitude * 1E6)));
				}
			});
		}

		/** The user moved or zoomed the map on the page. */
		@JavascriptInterface
		public void moved(final double latitude, final double longitude, final int zoomLevel) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Moves made on the page only update the cached centre and zoom; nothing is
					// sent back, and the zoom is not clamped.
					center = new GeoPoint((int) Math.round(latitude * 1E6), (int) Math.round(longitude * 1E6));
					zoom = zoomLevel;
				}
			});
		}

		/** The Yandex API could not be loaded. */
		@JavascriptInterface
		public void failed() {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showError();
				}
			});
		}
	}
}
