package ru.selvetix.infrastructure.map;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the map views inflated for an activity, one a layout, so that a map built again (after a
 * settings change) reuses its view.
 */
public class ViewCache {

	private final Context context;
	private final Map<Integer, View> views = new HashMap<Integer, View>();

	public ViewCache(Context context) {
		this.context = context;
	}

	/** The view of the layout, inflated with the parent's layout params the first time. */
	View getView(int layoutId, ViewGroup parent) {
		View view = views.get(layoutId);
		if (view == null) {
			// Not attached here: the parent only lends its layout params, and the caller adds the
			// view itself.
			view = LayoutInflater.from(context).inflate(layoutId, parent, false);
			views.put(layoutId, view);
		}
		return view;
	}

	public void destroy() {
		for (View view : views.values()) {
			// A cached view is detached from its last parent before it is dropped.
			if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
			// Only WebViews are destroyed; other views are just let go.
			if (view instanceof WebView) ((WebView) view).destroy();
		}
		views.clear();
	}
}
