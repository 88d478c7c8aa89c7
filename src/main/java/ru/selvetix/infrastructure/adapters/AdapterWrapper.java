/*
 * Passes every adapter call to the wrapped adapter, data set observers included. Because of that,
 * change notifications from the wrapped adapter reach the list directly. A subclass can override
 * single calls and still inherit the rest. getItem alone checks the position and returns null past
 * the wrapped adapter's count.
 */
package ru.selvetix.infrastructure.adapters;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Обёртка адаптера: все вызовы передаются обёрнутому адаптеру.
 */
public class AdapterWrapper extends BaseAdapter {
	/**
	 * Set once in the constructor; every call below goes to it.
	 */
	private final BaseAdapter wrapped;

	public AdapterWrapper(BaseAdapter wrapped) {
		this.wrapped = wrapped;
	}

	/**
	 * Lets a subclass or caller reach the wrapped adapter itself.
	 */
	public BaseAdapter getWrappedAdapter() {
		return wrapped;
	}

	@Override
	public int getCount() {
		return wrapped.getCount();
	}

	@Override
	public Object getItem(int position) {
		// Позиции сверх обёрнутого списка (например, строка загрузки наследника) данных не имеют.
		return position < wrapped.getCount() ? wrapped.getItem(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return wrapped.getItemId(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return wrapped.getView(position, convertView, parent);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return wrapped.getDropDownView(position, convertView, parent);
	}

	@Override
	public int getViewTypeCount() {
		return wrapped.getViewTypeCount();
	}

	@Override
	public int getItemViewType(int position) {
		return wrapped.getItemViewType(position);
	}

	@Override
	public boolean hasStableIds() {
		return wrapped.hasStableIds();
	}

	@Override
	public boolean isEnabled(int position) {
		return wrapped.isEnabled(position);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return wrapped.areAllItemsEnabled();
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		// Observers are kept by the wrapped adapter, not by this object's own BaseAdapter list.
		wrapped.registerDataSetObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		wrapped.unregisterDataSetObserver(observer);
	}

	@Override
	public void notifyDataSetChanged() {
		// Because the observers live on the wrapped adapter, forwarding this is what reaches the
		// list.
		wrapped.notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetInvalidated() {
		wrapped.notifyDataSetInvalidated();
	}
}
