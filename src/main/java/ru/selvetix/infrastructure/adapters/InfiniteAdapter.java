/*
 * Wraps another adapter and adds one row after its items that shows a loading placeholder while
 * more items may come. Showing that row starts a LoadingTask. loadItems runs off the UI thread and
 * reports whether more remain, then appendLoadedItems runs on the UI thread and the list
 * refreshes. Reaching the row again loads the next batch, and once loadItems returns false the row
 * disappears.
 */
package ru.selvetix.infrastructure.adapters;

import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class InfiniteAdapter extends AdapterWrapper {
	/**
	 * Written on the background thread and read on the UI thread in getCount, so it is atomic.
	 */
	private AtomicBoolean keepLoading = new AtomicBoolean(true);
    private View loadingView = null;

    public InfiniteAdapter(BaseAdapter wrappedOne) {
        super(wrappedOne);
    }

    @Override
    public int getCount() {
        return super.getCount() + (keepLoading.get() ? 1 : 0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position == super.getCount()) {
            // A non-null placeholder means a load is already running, so no second task starts
            // until onPostExecute clears it.
            if (loadingView == null) {
                loadingView = getLoadingPlaceholder(parent);
                new LoadingTask().execute();
            }

            return (loadingView);
        }

        return (super.getView(position, convertView, parent));
    }

    @Override
    public int getViewTypeCount() {
        return super.getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Keeps the list from recycling the placeholder row as another item's view.
        return (position == super.getCount()) ? IGNORE_ITEM_VIEW_TYPE
                : super.getItemViewType(position);
    }

    protected abstract View getLoadingPlaceholder(ViewGroup parent);

    /**
     * Runs in doInBackground, so it must not touch views; returning false removes the loading row.
     */
    protected abstract boolean loadItems();

    protected abstract void appendLoadedItems();

    /**
     * Runs on the UI thread just before loadItems starts; it is empty by default.
     */
    protected void preExecute() {
    }

    class LoadingTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
        	preExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
        	keepLoading.set(loadItems());
            return (null);
        }

        @Override
        protected void onPostExecute(Void ignore) {
            appendLoadedItems();
            loadingView = null;
            notifyDataSetChanged();
        }
    }
}
