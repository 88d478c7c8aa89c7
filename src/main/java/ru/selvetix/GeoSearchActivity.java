/*
 * Shows the geocoder matches for the search query passed in the launching intent, loading ten at a
 * time as the list scrolls, and returns the tapped address's coordinates to the caller. The inner
 * infinite adapter fetches each page from the geocoder that the factory builds. It appends the
 * results to the list of the wrapped AddressArrayAdapter, which renders each address as two text
 * lines built from Address getters found by reflection. The fields page and lastResult are shared:
 * appendLoadedItems consumes the result that loadItems stored and then advances page. An empty
 * first page shows a dialog that closes the activity.
 */
package ru.selvetix;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import ru.selvetix.flurry.FlurryHelper;
import ru.selvetix.infrastructure.adapters.InfiniteAdapter;
import ru.selvetix.infrastructure.geocoding.Geocoder;
import ru.selvetix.infrastructure.geocoding.GeocoderFactory;
import ru.selvetix.infrastructure.geocoding.GeocoderResult;
import ru.selvetix.infrastructure.geocoding.PagedGeocoder;

public class GeoSearchActivity extends ListActivity {	
	
	// Данные для извлечения из Intent.extra
	public static final String SEARCH_QUERY_EXTRA = "searchQuery"; 
	
	// Сообщение, описывающее интент ответа
	public static final String SEARCH_RESULT_GEOCODER_RESPONSE = 
		" ru.selvetix.geocoderSearchResponse";
	
	/**
	 * Extra keys under which the chosen address's coordinates are put into the result intent.
	 */
	public static final String SEARCH_RESULT_LATITUDE = "latitude";
	public static final String SEARCH_RESULT_LONGITUDE = "longiture";
	
	
	
	/**
	 * Holds a mutable address list that the infinite adapter grows page by page. Each row shows a
	 * place line built from placeItems and an address line built from addrItems.
	 */
	private class AddressArrayAdapter extends BaseAdapter {
		private final String separator = ", ";
		private final int separatorLen = separator.length();
		private final String methodBeginsWith = "get";

		/**
		 * Starts with an empty list, so getCount is zero until a page is appended.
		 */
		public AddressArrayAdapter(int textItemViewResource) {
			super();
			addresses = new ArrayList<Address>();
			placeItems = new String[] { "CountryName", "AdminArea", "SubAdminArea", 
				"Locality", "Thoroughfare" };
			addrItems = new String[] { "FeatureName" };
			viewResource = textItemViewResource;
		}
		
		public AddressArrayAdapter(List<Address> addresses, int textItemViewResource) {
			this(textItemViewResource);
			this.addresses = addresses;
		}

		List<Address> addresses;
		String[] placeItems;
		String[] addrItems;
		int viewResource;

		public List<Address> getList() {
			return addresses;
		}
		
		@Override
		public int getCount() {
			return addresses.size();
		}

		@Override
		public Object getItem(int i) {
			return addresses.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View adoptView, ViewGroup parent) {
			Address addr = addresses.get(i);
			// Reuses the recycled row when one is given; otherwise it inflates one without
			// attaching it, leaving that to the list view.
			View view = adoptView != null ? adoptView : LayoutInflater.from(GeoSearchActivity.this)
					.inflate(viewResource, parent, false);

			((TextView) view.findViewById(R.id.txtPlace)).setText(buildAddressLine(placeItems, addr));
			((TextView) view.findViewById(R.id.txtAddressLine)).setText(buildAddressLine(addrItems, addr));

			return view;
		}

		/**
		 * Формирует строку описания адреса из частей, перечисленных в массиве названий placeItems 
		 * @param placeItems Части адреса
		 * @param addr Адрес
		 * @return Строка, описывающая адрес
		 */
		private String buildAddressLine(String[] placeItems, Address addr) {
			// Each name is prefixed with "get" to call an Address getter such as getLocality. Null
			// or empty values are skipped before a separator is added. For example, CountryName
			// "Russia", a null AdminArea and Locality "Moscow" produce "Russia, Moscow, ", which
			// is trimmed below to "Russia, Moscow".
			StringBuffer addrString = new StringBuffer();
			String res;

			for (int c = 0; c < placeItems.length; c++) {
				try {
					res = (String) Address.class.getMethod(methodBeginsWith + placeItems[c], 
							(Class[])null).invoke(addr, (Object[]) null);
					if (res == null || res.equals("")) {
						continue;
					}
					addrString.append(res);
				} catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {					
				}
				addrString.append(", ");
			}

			res = addrString.toString();
			
			// Drops the single trailing separator left by the last appended part.
			if (res.endsWith(separator)) {
				res = res.substring(0, res.length() - separatorLen);
			}		

			return res;
		}
	}
	
	
	class InfiniteGeocoderAdapter extends InfiniteAdapter {
		
		
		public InfiniteGeocoderAdapter(int viewResource, String query) 
			throws IllegalArgumentException
		{
			super(new AddressArrayAdapter(viewResource));
			geocoder = GeocoderFactory.build(GeoSearchActivity.this);
			this.query = query;
			
			
			// The spinner pivots on its own centre and turns once every 1.2 seconds, repeating
			// forever.
			rotation = new RotateAnimation(0, 360, 
					Animation.RELATIVE_TO_SELF, 0.5f, 
					Animation.RELATIVE_TO_SELF, 0.5f);
			rotation.setDuration(1200);
			rotation.setInterpolator(new LinearInterpolator());
			rotation.setRepeatMode(Animation.RESTART);
			rotation.setRepeatCount(Animation.INFINITE);
		}
		
		
		@Override
		protected boolean loadItems() {
			// Paged geocoders are told where the page starts, so page 2 begins at result 20.
			if (geocoder instanceof PagedGeocoder) {
				((PagedGeocoder)geocoder).setResponseBegin(page * PAGE_SIZE);
			}
			try {
				lastResult = geocoder.getFromLocationName(query, PAGE_SIZE);
			}
			catch (Exception e) {
				// A failed page adds nothing, so the previous page is not appended again.
				lastResult = new GeocoderResult();
				return false;
			}
			// Returns whether results remain beyond this page. For example, on page 2 with 7
			// results and 27 in total, 20 + 7 is not less than 27, so it returns false.
			return page * PAGE_SIZE + lastResult.size() < lastResult.getTotalResults();
		}

		
		@Override
		protected View getLoadingPlaceholder(ViewGroup parent) {
			// Inflates the loading row and starts the shared rotation on its image.
			View view = getLayoutInflater().inflate(R.layout.loading_list_item, null); 
			view.findViewById(R.id.loadingImage).startAnimation(rotation);
			return view;
		}

		
		@Override
		protected void appendLoadedItems() {
			// Only an empty first page ends the search; the OK button finishes the activity. A
			// later empty page falls through to the append branch and adds nothing.
			if ((page == 0) && (lastResult.size() == 0)) {				
				AlertDialog.Builder builder = new AlertDialog.Builder(GeoSearchActivity.this);
				builder.setMessage(getString(R.string.emptySearchResults))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						finish();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
			else {
				// The page is advanced only when results are appended, so the next loadItems asks
				// for the following offset.
				page++;
				((AddressArrayAdapter)getWrappedAdapter()).getList().addAll(lastResult);
			}
		}
		
		
		private Geocoder geocoder;
		private String query;
		private Animation rotation;
		
		/**
		 * Zero-based index of the next page to request.
		 */
		private int page = 0;
		
		private final int PAGE_SIZE = 10; 
		
		private GeocoderResult lastResult = new GeocoderResult();
	}
	
	
	@Override
	protected void onStart() {
	    super.onStart();
	    // Analytics sessions are opened in onStart and closed in onStop, so they span the visible
	    // period.
	    FlurryHelper.initFlurry(this, "GeoSearchActivity");
	}
	
	@Override
	protected void onStop() {
	    super.onStop();	   
	    FlurryAgent.onEndSession(this);
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		String query = getIntent().getStringExtra(SEARCH_QUERY_EXTRA);
		
		try {
			// Building the adapter can throw, since its constructor declares
			// IllegalArgumentException. Any exception finishes the activity.
			setListAdapter(new InfiniteGeocoderAdapter(R.layout.address_list_item, query));
		}
		catch (Exception e) {
			finish();
		}
		
		
		setTitle(String.format(getString(R.string.searchResultsTabCaption), query));
		
		
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View list, int pos, long id) {
				// Only Address items produce a result; a click on any other item does nothing.
				Object obj = getListView().getAdapter().getItem(pos);				
				
				if (null != obj && obj instanceof Address) {
					Intent resultData = new Intent(SEARCH_RESULT_GEOCODER_RESPONSE);
					resultData.putExtra(SEARCH_RESULT_LATITUDE, ((Address)obj).getLatitude());
					resultData.putExtra(SEARCH_RESULT_LONGITUDE, ((Address)obj).getLongitude());
										
					// RESULT_FIRST_USER carries the chosen address's latitude and longitude under
					// SEARCH_RESULT_LATITUDE and SEARCH_RESULT_LONGITUDE.
					setResult(RESULT_FIRST_USER, resultData);
							    
					finish();
				}
			}

			public void onNothingSelected(AdapterView<?> adapterView) {				
			}						
		});
		
	}
}
