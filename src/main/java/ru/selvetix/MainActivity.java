/*
 * Main screen built from a tab host with three tab handlers: a task list, a place list and a map.
 * All three read one shared cursor over every point, which `onCreate` queries before it builds the
 * handlers. Lifecycle calls, context-menu events and text-keyed messages go to the handlers.
 * `broadcastToTabs` offers a message to each handler in insertion order, and the first one that
 * accepts it becomes the visible tab. When an add or edit screen returns a positive result,
 * `notifyPointsChanged` requeries the shared cursor, which refreshes the lists and map, and
 * notifies the background service.
 */
package ru.selvetix;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.util.Linkify;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import ru.selvetix.database.HippoDbScheme;
import ru.selvetix.flurry.FlurryHelper;
import ru.selvetix.infrastructure.adapters.HippoPointCursorAdapter;
import ru.selvetix.infrastructure.adapters.HippoTaskCursorAdapter;
import ru.selvetix.infrastructure.entities.HippoPoint;
import ru.selvetix.infrastructure.entities.HippoTask;
import ru.selvetix.infrastructure.entities.mapping.PointMapper;
import ru.selvetix.infrastructure.entities.mapping.TaskMapper;
import ru.selvetix.infrastructure.map.LocationUtility;
import ru.selvetix.infrastructure.map.MapControlsWrapper;
import ru.selvetix.infrastructure.map.MapFactory;
import ru.selvetix.infrastructure.map.MapWrapper;
import ru.selvetix.infrastructure.map.ViewCache;
import ru.selvetix.service.HippoService;

/**
 * Extends MapActivity, which is why `isRouteDisplayed` must be overridden below.
 */
public class MainActivity extends MapActivity {

	/**
	 * Dialog id passed to showDialog from the options menu and matched in onCreateDialog.
	 */
	private static final int DIALOG_ABOUT = 1;
	
	/**
	 * Used as an intent action, not an extra key; only the task tab accepts it, and it then
	 * requeries its task cursor.
	 */
	public static final String UPDATE_TASKS_EXTRA = "ru.selvetix.update_tasks";
	/**
	 * Extra whose string value becomes the action of a new intent in handleIntent, so a launching
	 * intent can address any tab's message.
	 */
	public static final String MESSAGE_EXTRA = "ru.selvetix.message";
	
	/**
	 * Request codes that onActivityResult uses to tell point edits from task edits; results under
	 * any other code that carry data are rebroadcast to the tabs as messages.
	 */
	public static final int REQUEST_UPDATE_POINTS = 0;
	public static final int REQUEST_UPDATE_TASKS = 1;
	
	/**
	 * Cursor over all points, shared by the task spinner, the places list and the map's observer;
	 * requeried by notifyPointsChanged and closed in onDestroy after the tabs are destroyed.
	 */
	protected Cursor cursor;
	protected TabHost host;
	/**
	 * Insertion order matters: broadcastToTabs turns a key's position here into a host tab index,
	 * which holds because tabs are put here in the same order they are added to the host.
	 */
	protected HashMap<String, TabContentHandler> tabs = new LinkedHashMap<String, TabContentHandler>();
	/**
	 * Handler that receives pause, resume and context-menu events; replaced by the tab-change
	 * listener.
	 */
	protected TabContentHandler currentTab;
	private ViewCache viewCache;
	
	/**
	 * createTab adds the tab to the host and returns the handler so it can be stored in one
	 * expression; handleMessage returns true only when it consumed the intent, which makes that
	 * tab current.
	 */
	private interface TabContentHandler {
		String getName();
		TabContentHandler createTab();
		boolean handleMessage(Intent intent);
		void contextMenuRequested(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo);
		boolean contextMenuItemSelected(MenuItem menuItem);
		void destroy();
		void pause();
		void resume();
	}
	
	
	/**
	 * Shows the tasks of the point picked in the spinner; tapping a row flips the task's active
	 * flag in the database.
	 */
	public class TasksListActivity implements TabContentHandler {

		public static final String TAB_TAG = "task";
		public static final String SHOW_TASKS_AT_POINT_MESSAGE = "ru.selvetix.show_tasks_at_point";
		public static final String POINT_ID_EXTRA = "pointId";
		
		private ListView taskList;
		private Spinner spinner;
		private HippoTaskCursorAdapter taskAdapter;
		private Cursor taskCursor;
		private Button btnAddNewTask;
		private SimpleCursorAdapter pointAdapter;
		
		/**
		 * The constructor inflates into the host's content view and looks up views through the
		 * activity, so host and cursor must already be set and view ids must be unique across all
		 * tab layouts.
		 */
		public TasksListActivity() {
			LayoutInflater.from(MainActivity.this)
			.inflate(R.layout.tasks_tab, host.getTabContentView());
			
			// find controls
			taskList = (ListView) findViewById(R.id.tasksList);
			
			// init context menu
			registerForContextMenu(taskList);
			
			// init spinner
			spinner = (Spinner) findViewById(R.id.placesSpinner);
			
			// add new task button
			btnAddNewTask = (Button) findViewById(R.id.btnAddNewTask);
			
			// task list item click listener
			taskList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> adapterView, View v, int pos, long id) {
					// update db with new info
					ContentValues cv = new ContentValues(1);
					// A tap anywhere on the row toggles the row's checkbox first, and its new
					// state is what gets stored.
					CheckBox check = (CheckBox) v.findViewById(R.id.isActive); 
					check.toggle();
					// Stored as 1 or 0; the row is matched by the list item id, which is the
					// task's _id.
					cv.put("active", check.isChecked() ? 1 : 0);
					getContentResolver().update(HippoDbScheme.HippoTask.CONTENT_URI, cv, 
							"_id = ?", 
							new String [] { String.valueOf(id) });
					// Task activity can change what the points cursor and the service depend on,
					// so both are refreshed.
					notifyPointsChanged();
				}
			});
			
			// init spinner adapter
			pointAdapter = new SimpleCursorAdapter(MainActivity.this, 
					android.R.layout.simple_spinner_item, 
					cursor, 
					new String [] { "name" },
					new int [] { android.R.id.text1 });
			// The spinner lists the shared points cursor by its "name" column, so a selected item
			// id is a point id.
			pointAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(pointAdapter);
			
			// listener for point selection in spinner
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					
					// The previous per-point cursor is closed before a new one replaces it, so
					// only one task cursor is kept open.
					if (taskCursor != null) taskCursor.close();
					// Loads only the tasks whose point column equals the selected point id.
					taskCursor = getContentResolver().query(HippoDbScheme.HippoTask.CONTENT_URI, 
							null, "point = ?", 
							new String [] { String.valueOf(id) }, null);
					
					// The first selection creates the list adapter; later ones swap the cursor
					// into the existing adapter.
					if (taskAdapter != null) {
						taskAdapter.changeCursor(taskCursor);
						taskCursor.requery();
					} else {
						taskAdapter = new HippoTaskCursorAdapter(MainActivity.this, taskCursor);
						taskList.setAdapter(taskAdapter);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}				
			});
			
			// init add new task button
			btnAddNewTask.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					Intent callToAdd = new Intent(MainActivity.this, AddTaskActivity.class);
					// Passes the selected point id so the new task is created at that point.
					callToAdd.putExtra("placeId", (int) spinner.getSelectedItemId());
					startActivityForResult(callToAdd, REQUEST_UPDATE_TASKS);
				}
			});
		}
		
		@Override
		public void destroy() {
			if (taskCursor != null) taskCursor.close();
		}

		@Override
		public void pause() {
		}

		@Override
		public void resume() {
			// With no points there is nothing to pick, so the user is told and both the spinner
			// and the add button are disabled.
			if (cursor.getCount() == 0) {
				if (taskCursor != null) taskCursor.requery();
				Toast.makeText(MainActivity.this, getString(R.string.noAnyPoints), Toast.LENGTH_LONG).show();
			}
			spinner.setEnabled(cursor.getCount() > 0);
			btnAddNewTask.setEnabled(cursor.getCount() > 0);
		}

		@Override
		public String getName() {
			return TAB_TAG;
		}

		@Override
		public TabContentHandler createTab() {
			host.addTab(host.newTabSpec(TAB_TAG)
					.setIndicator(getString(R.string.tasks))
					.setContent(R.id.tasksTabContent));
			
			return this;
		}

		@Override
		public boolean handleMessage(Intent intent) {
			boolean processed = false;

			// The action is compared against the activity constant; a requery is enough because
			// the query for the selected point is unchanged.
			if (intent.getAction().equals(MainActivity.UPDATE_TASKS_EXTRA)) {
				if (taskCursor != null) taskCursor.requery();
				processed = true;
			} else if (intent.getAction().equals(SHOW_TASKS_AT_POINT_MESSAGE)) {
				Bundle extras = intent.getExtras();
				if (extras != null) {
					// -1 marks a missing point id, and in that case the message is not taken.
					int pointId = extras.getInt(POINT_ID_EXTRA, -1);
					if (pointId != -1) {
						// Converts the point id into its row position in the shared cursor so the
						// spinner selects that point, which in turn reloads the task list.
						spinner.setSelection(HippoDbScheme.getPlacePosition(cursor, pointId));
						processed = true;
					}
				}				
			}
			
			return processed;
		}
		
		@Override
		public void contextMenuRequested(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo) {
			
			// Only the task list gets this menu, because the activity forwards every context-menu
			// request to the current tab.
			if (v.equals(taskList))
				getMenuInflater().inflate(R.menu.task_context_menu, menu);
		}

		@Override
		public boolean contextMenuItemSelected(MenuItem menuItem) {
			boolean processed = false;
			
			// info.id is the row id of the long-pressed item, here the task's _id.
			final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
			
			switch (menuItem.getItemId()) {
			case R.id.ctxMenuEditTask:
				Intent callToAddTask = new Intent(MainActivity.this, AddTaskActivity.class);
				// A taskId extra asks AddTaskActivity to edit the existing task instead of adding
				// one.
				callToAddTask.putExtra("taskId", (int) info.id);
				startActivityForResult(callToAddTask, REQUEST_UPDATE_TASKS);
				processed = true;
				break;
				
			case R.id.ctxMenuDeleteTask:
				// The dialog can't be dismissed with back; deletion runs only from the positive
				// button.
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				builder.setMessage(getString(R.string.sureDeletingTask))
				       .setCancelable(false)
				       .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   TaskMapper mapper = new TaskMapper(getContentResolver());
				        	   // On a failed delete nothing is shown or refreshed.
				        	   if (mapper.delete((int) info.id)) {
				        		   Toast.makeText(MainActivity.this, 
				        				   getString(R.string.taskDeleteOk), 
				        				   Toast.LENGTH_LONG).show();
				        		   notifyPointsChanged();
				        		   if (taskCursor != null) taskCursor.requery();
				        	   } 
				           }
				       })
				       .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				                dialog.cancel();
				           }
				       });
				AlertDialog alert = builder.create();
				alert.show();
				processed = true;
				break;
			}
			
			return processed;
		}
	}
	
	/**
	 * Lists all points from the shared cursor; a tap centers the map on the point and switches to
	 * the map tab.
	 */
	public class PlacesTabActivity implements TabContentHandler {
		
		public static final String TAB_TAG = "places";
		
		protected ListView places;
		protected HippoPointCursorAdapter cursorAdapter;
		
		public PlacesTabActivity() {
			LayoutInflater.from(MainActivity.this)
			.inflate(R.layout.places_tab, host.getTabContentView());
			
			places = (ListView) findViewById(R.id.placesList);
			registerForContextMenu(places);
			cursorAdapter = new HippoPointCursorAdapter(MainActivity.this, cursor);
			places.setAdapter(cursorAdapter);
			places.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> adapter, View view, int index, long pointId) {
					// Only the map handler accepts this action, so broadcastToTabs switches to the
					// map when the point is found.
					Intent scrollToPoint = new Intent(MapViewActivity.SCROLL_TO_POINT_MESSAGE);
					scrollToPoint.putExtra(MapViewActivity.POINT_ID_EXTRA, (int) pointId);
					broadcastToTabs(scrollToPoint);
				}
			});
			findViewById(R.id.btnAddNewPoint).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					// Comes back through onActivityResult under REQUEST_UPDATE_POINTS.
					startActivityForResult(new Intent(MainActivity.this, AddPlaceActivity.class), 
							REQUEST_UPDATE_POINTS);
				}
			});
		}
		
		@Override
		public void destroy() {
		}

		@Override
		public void pause() {
		}

		@Override
		public void resume() {
		}

		@Override
		public String getName() {
			return TAB_TAG;
		}

		@Override
		public TabContentHandler createTab() {
			host.addTab(host.newTabSpec(TAB_TAG)
					.setIndicator(getString(R.string.places))
					.setContent(R.id.placesTabContent));
			
			return this;
		}

		@Override
		public boolean handleMessage(Intent intent) {
			return false;
		}
		
		@Override
		public void contextMenuRequested(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo) {
			
			if (v.equals(places))
				getMenuInflater().inflate(R.menu.place_context_menu, menu);
		}

		@Override
		public boolean contextMenuItemSelected(MenuItem menuItem) {
			boolean processed = false;
			
			final AdapterView.AdapterContextMenuInfo info = 
				(AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
			
			switch (menuItem.getItemId()) {
			// Opens the task editor with this point preselected as placeId.
			case R.id.addTaskHereItem:
				Intent callToAddTask = new Intent(MainActivity.this, AddTaskActivity.class);
				callToAddTask.putExtra("placeId", (int) info.id);
				startActivityForResult(callToAddTask, REQUEST_UPDATE_TASKS);
				processed = true;
				break;
				
			case R.id.editPoint:
				Intent callToEdit = new Intent(MainActivity.this, AddPlaceActivity.class);
				// A pointId extra opens AddPlaceActivity to edit the existing point.
				callToEdit.putExtra("pointId", (int) info.id);
				startActivityForResult(callToEdit, REQUEST_UPDATE_POINTS);
				processed = true;
				break;
				
			case R.id.deletePointItem:
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				builder.setMessage(getString(R.string.sureDeletingPoint))
				       .setCancelable(false)
				       .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   PointMapper mapper = new PointMapper(getContentResolver());
				        	   // After a successful delete, notifyPointsChanged requeries the
				        	   // shared cursor, which refreshes this list, the task spinner and
				        	   // the map markers.
				        	   if (mapper.delete((int) info.id)) {
				        		   Toast.makeText(MainActivity.this, 
				        				   getString(R.string.pointDeleteOk), 
				        				   Toast.LENGTH_LONG).show();
				        		   notifyPointsChanged();
				        	   } 
				           }
				       })
				       .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				                dialog.cancel();
				           }
				       });
				AlertDialog alert = builder.create();
				alert.show();
				processed = true;
				break;
			}
			
			return processed;
		}	
	}
	
	/**
	 * Hosts a map built by MapFactory, keeps its markers in step with the shared points cursor and
	 * rebuilds the map when the preferences-updated broadcast arrives.
	 */
	public class MapViewActivity implements TabContentHandler {

		public static final String TAB_TAG = "map";
		public static final String SCROLL_TO_POINT_MESSAGE = "scrollToPoint";
		public static final String POINT_ID_EXTRA = "pointId";
		private MapWrapper map;
		private MapControlsWrapper mapControlsWrapper;
		/**
		 * Set once the map reports ready, so cursor changes don't redraw markers on a map that
		 * isn't ready yet.
		 */
		private boolean isMapReady = false;
		
		/**
		 * Registered on the shared cursor, so each requery clears every marker and reloads all
		 * points.
		 */
		private DataSetObserver dataSetObserver = new DataSetObserver() {
			
			@Override
			public void onChanged() {
				if (isMapReady && map != null) {
					map.clearPoints();
					loadPoints(map);
				}
			}
			
			@Override
			public void onInvalidated() {
				if (isMapReady && map != null) {
					map.clearPoints();
					loadPoints(map);
				}
			}
		};
		
		/**
		 * Saves the controls' state before destroying both the map and its controls, then rebuilds
		 * them and restores that state.
		 */
		private BroadcastReceiver settingsReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				Bundle controlsState = new Bundle();
				mapControlsWrapper.saveState(controlsState);
				map.destroy();
				mapControlsWrapper.destroy();
				initMap(controlsState);
			}
		};
		
		public MapViewActivity() {
			
			LayoutInflater.from(MainActivity.this)
			.inflate(R.layout.map_tab, host.getTabContentView());
			
			// Both layouts are registered before the first initMap call, which builds the map
			// right after.
			MapFactory.registerImplementationLayout("Yandex", R.layout.map_yandex);
			MapFactory.registerImplementationLayout("Google", R.layout.map_google);
			
			initMap(null);
			
			// Paired with the unregister calls in destroy, so the observer and receiver live as
			// long as this handler.
			cursor.registerDataSetObserver(dataSetObserver);
			registerReceiver(settingsReceiver, new IntentFilter(
					"ru.selvetix.preferences.UPDATED"));
		}

		/**
		 * Builds a map into the container and attaches controls; savedControlsState is null on
		 * first build and holds the earlier controls' state on a rebuild.
		 */
		private void initMap(Bundle savedControlsState) {
			this.map = MapFactory.build(viewCache, MainActivity.this, 
					(FrameLayout) findViewById(R.id.mapContainer));
			this.map.setOnMapReadyListener(new MapWrapper.OnMapReadyListener() {

				@Override
				public void mapReady(MapWrapper map) {
					// When ready, the map centers on the last known location, or on the default
					// point if there is none, then shows all points at zoom 16.
					isMapReady = true;

					// set location on the map, current or default location if none
					Location best = LocationUtility.getLastLocation(MainActivity.this);
					if (best != null) {
						map.setCenter(LocationUtility.pointFromLocation(best));
					} else {
						map.setCenter(LocationUtility.getDefaultPoint());
					}

					loadPoints(map);
					map.setMode(false);
					map.setZoom(16);
				}
			});
			
			mapControlsWrapper = new MapControlsWrapper(MainActivity.this, map);
			
			if (savedControlsState != null) {
				mapControlsWrapper.restoreState(savedControlsState);
			}
		}

		/**
		 * Loads points through a fresh PointMapper, with null arguments, and hands the result to
		 * the map; a null map is skipped.
		 */
		protected void loadPoints(MapWrapper map) {
			if (map != null) {
				PointMapper mapper = new PointMapper(getContentResolver());
				map.showPoints(mapper.load(null, null));
			}
		}

		@Override
		public String getName() {
			return TAB_TAG;
		}

		@Override
		public TabContentHandler createTab() {
			host.addTab(host.newTabSpec(TAB_TAG)
					.setIndicator(getString(R.string.map))
					.setContent(R.id.mapViewTabContent));
			
			return this;
		}

		@Override
		public boolean handleMessage(Intent intent) {
			boolean processed = false;
			
			// Centers the map on the stored point; the message counts as processed only when the
			// point loads, so an unknown id leaves the current tab shown.
			if (intent.getAction().equals(SCROLL_TO_POINT_MESSAGE)) {
				Bundle extras = intent.getExtras();
				if (extras != null) {
					int pointId = extras.getInt(POINT_ID_EXTRA, -1);
					if (pointId != -1) {
						PointMapper mapper = new PointMapper(getContentResolver());
						HippoPoint pt = mapper.load(pointId);
						if (pt != null) {
							map.setCenter(pt.toGeoPoint());
							processed = true;
						}
					}
				}
			} else if (intent.getAction().equals(" ru.selvetix.geocoderSearchResponse")) {
				Bundle extras = intent.getExtras();
				if (extras != null) {
					GeoPoint center = mapControlsWrapper.showSelectedLocation(extras);
					processed = center != null;
				}
			}
			
			return processed;
		}
		
		@Override
		public void contextMenuRequested(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo) {
		}

		@Override
		public boolean contextMenuItemSelected(MenuItem menuItem) {
			return false;
		}

		@Override
		public void destroy() {
			// Pauses first, then unregisters the receiver so no rebuild can start. The controls
			// are destroyed before the map, and the observer is detached from the cursor, which
			// onDestroy closes later.
			pause();
			unregisterReceiver(settingsReceiver);
			mapControlsWrapper.destroy();
			map.destroy();
			cursor.unregisterDataSetObserver(dataSetObserver);
			mapControlsWrapper = null;
			map = null;
		}

		@Override
		public void pause() {
			// Controls pause before the map; resume runs in the reverse order.
			mapControlsWrapper.pause();
			map.pause();
		}

		@Override
		public void resume() {
			map.resume();
			mapControlsWrapper.resume();
		}	
	}
	
	// ////////////////////////////////////////////////////////////////////
	// callbacks
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		// init view cache
		this.viewCache = new ViewCache(this);
		
		// if any of preferences is not yet set, set default
		PreferenceManager.setDefaultValues(
		    this, R.xml.preferences, false);
		SharedPreferences prefs = 
				PreferenceManager.getDefaultSharedPreferences(this);
		// Replaces the stored "defaultRingtone" value with the system's default notification sound
		// URI, so later readers get a real URI.
		if (prefs.getString("notifySound", "").equals("defaultRingtone")) {
			SharedPreferences.Editor saveEditor = prefs.edit();
			saveEditor.putString("notifySound", 
					Settings.System.DEFAULT_NOTIFICATION_URI.toString());
			saveEditor.commit();
		}

		// query all points
		cursor = getContentResolver().query(HippoDbScheme.HippoPoint.CONTENT_URI, 
				null, null, null, null);
		
		// prepare tab host
		if (host == null) {
			// Runs after the points cursor is queried, because the tab constructors bind it. setup
			// must be called before any addTab.
			host = (TabHost) findViewById(android.R.id.tabhost);
			host.setup();
			// Pauses the outgoing tab, resumes the incoming one and logs the change to Flurry; an
			// unknown tag leaves currentTab null.
			host.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
				@Override
				public void onTabChanged(String newTabTag) {
					if (currentTab != null) currentTab.pause();
					
					currentTab = tabs.get(newTabTag);
					if (currentTab != null) {
						currentTab.resume();
						FlurryAgent.onEvent("Tab: " + newTabTag);
					}
				}
			});
			
			// init tabs and remember them
			tabs.put(TasksListActivity.TAB_TAG, new TasksListActivity().createTab());
			tabs.put(PlacesTabActivity.TAB_TAG, new PlacesTabActivity().createTab());
			tabs.put(MapViewActivity.TAB_TAG, new MapViewActivity().createTab());
			// The first added tab is shown without the change listener firing, so it is made
			// current directly.
			currentTab = tabs.get(TasksListActivity.TAB_TAG);
		}
		
		// start the background service
		HippoService.startHippoService(this);
		
		// Runs after the tabs exist, so a message in the launching intent can reach them.
		handleIntent(getIntent());
	}
	
	// hands the message to the first tab that accepts it and switches to that tab
	private void broadcastToTabs(Intent intent) {
		// The counter tracks the key's position. For a scroll-to-point message, the task tab at 0
		// and places at 1 decline, and the map at 2 accepts, so setCurrentTab(2) is called.
		Iterator<String> keys = tabs.keySet().iterator();
		int i = 0;
		while (keys.hasNext()) {
			String key = keys.next();
			if (tabs.get(key).handleMessage(intent)) {
				host.setCurrentTab(i);
				break;
			}
			i++;
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		// Lets a running activity receive new messages the same way as at launch.
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				String message;
				Intent msgIntent;
				
				// With MESSAGE_EXTRA set to SHOW_TASKS_AT_POINT_MESSAGE and a pointId extra, an
				// intent with that action and all the extras is broadcast, so the task tab selects
				// the point and is shown.
				if ((message = extras.getString(MESSAGE_EXTRA)) != null) {
					msgIntent = new Intent(message);
					msgIntent.putExtras(extras);
					broadcastToTabs(msgIntent);
				}
				
			}
		}
	}

	@Override
	protected void onResume() {
		// The tab resumes before the activity does and pauses after it, reversing the order around
		// super.
		if (currentTab != null) currentTab.resume();
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (currentTab != null) currentTab.pause();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
	    switch(id) {
	        case DIALOG_ABOUT:
	            AlertDialog.Builder builder = new AlertDialog.Builder(this);
	            
	            builder.setTitle(R.string.aboutHypocampo);
	            builder.setCancelable(true);
	            
	            LayoutInflater inflater = LayoutInflater.from(this);
	    		View aboutView = inflater.inflate(R.layout.about, null);
	    		
	    		// configure about dialog links
	    		Pattern twi = Pattern.compile("@.+");
	            // Text from an "@" to the end of the line becomes a link built by prefixing the
	            // profile base address.
	            Linkify.addLinks((TextView) aboutView.findViewById(R.id.aboutOlegTwitter), 
	            		twi, "http://twitter.com/#!/");
	    		
	            // set version text
	    		PackageManager mPackManager = getPackageManager();
	    	    PackageInfo mPackInfo;
				try {
					// If the package can't be found, the version text is left as the layout
					// defines it.
					mPackInfo = mPackManager.getPackageInfo(getPackageName(), 0);
		    	    String version = mPackInfo.versionName;
		    	    if(version != null)
		    	        ((TextView) aboutView.findViewById(R.id.txtVersion))
		    	            .setText(getString(R.string.about_version, version));
				} catch (PackageManager.NameNotFoundException e) {
				}
	            
	            builder.setView(aboutView);
	            dialog = builder.create();
	            break;
	        default:
	            dialog = null;
	    }
	    
	    return dialog;
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	private void testDb() {
		PointMapper mapper = new PointMapper(getContentResolver());
		TaskMapper tMapper = new TaskMapper(getContentResolver());
		// Saves seven sample points and four sample tasks with fixed ids through the mappers.
		mapper.save(new HippoPoint(1, 57.550361, 39.942508, "Home", 200));
		mapper.save(new HippoPoint(2, 57.589872, 39.897340, "Metro CC", 1000));
		mapper.save(new HippoPoint(3, 57.571297, 39.843129, "Ярославский вернисаж", 1000));
		mapper.save(new HippoPoint(4, 57.611236, 39.872418, "Тензор новый", 200));
		mapper.save(new HippoPoint(5, 57.611187, 39.881546, "Тензор", 100));
		mapper.save(new HippoPoint(6, 57.610485, 39.905993, "Cetera", 200));
		mapper.save(new HippoPoint(7, 57.665645, 39.854654, "A-real ICS", 1000));
		tMapper.save(new HippoTask(1, "My first task", "descr1", 1, 1));
		tMapper.save(new HippoTask(2, "My second task", "descr2", 1, 0));
		tMapper.save(new HippoTask(3, "Buy beer", "descr3", 2, 1));
		tMapper.save(new HippoTask(4, "Drink some with @sample_friend", "descr4", 7, 1));
	}
	
	@Override
	protected void onDestroy() {
		// Every handler is destroyed before the shared cursor closes, because the map handler
		// still unregisters its observer from it.
		for (Map.Entry<String, TabContentHandler> tab : tabs.entrySet()) {
			tab.getValue().destroy();
		}
		tabs.clear();
		if (cursor != null) cursor.close();
		
		// destroy view cache
		viewCache.destroy();
		
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Flurry session starts here and ends in onStop.
		FlurryHelper.initFlurry(this, "MainActivity");
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// Call FlurryAgent to end the session
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Only positive result codes count as a change. A task change also refreshes points and
		// broadcasts UPDATE_TASKS_EXTRA, which the task tab accepts and then becomes current. For
		// other request codes, returned data is rebroadcast as a message to the tabs.
		if (requestCode == REQUEST_UPDATE_POINTS) {
			if (resultCode > 0) notifyPointsChanged();
		} else if (requestCode == REQUEST_UPDATE_TASKS) {
			if (resultCode > 0) {
				notifyPointsChanged();
				broadcastToTabs(new Intent(UPDATE_TASKS_EXTRA));
			}
		} else if (data != null) {
			broadcastToTabs(data);
		}
	}

	private void notifyPointsChanged() {
		// requery fires the observers on the shared cursor: the map redraws and the adapters
		// refresh before the service is notified.
		if (cursor != null) cursor.requery();
		HippoService.notifyServiceOnPointsChange(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.main_activity_menu, menu);
	    return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem addTask = menu.findItem(R.id.addTaskItem);
		// Adding a task needs a point to attach it to, so the item is disabled while the cursor is
		// empty.
		addTask.setEnabled(cursor.getCount() > 0);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled = false;
		
	    switch (menuItem.getItemId()) {
	    case R.id.addPointItem:
	    	startActivityForResult(new Intent(MainActivity.this, AddPlaceActivity.class), 
					REQUEST_UPDATE_POINTS);
	        handled = true;
	        break;

	    case R.id.addTaskItem:
	    	startActivityForResult(new Intent(MainActivity.this, AddTaskActivity.class), 
					REQUEST_UPDATE_TASKS);
	        handled = true;
	        break;
	        
	    case R.id.preferencesItem:
	    	startActivity(new Intent(MainActivity.this, Preferences.class));
	    	handled = true;
	        break;
	    
	    case R.id.aboutItem:
	    	showDialog(DIALOG_ABOUT);
	    	handled = true;
	    	break;
	    	
	    default:
	        handled = super.onOptionsItemSelected(menuItem);
	    }
	    
	    return handled;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (currentTab != null)
			currentTab.contextMenuRequested(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// When no tab is current, or the tab declines the item, the superclass gets the item
		// instead.
		boolean processed = currentTab != null && currentTab.contextMenuItemSelected(menuItem);
		
		// if this item wasn't handled by current tab
		// give a chance to handle it to superclass
		if (!processed) {
			processed = super.onContextItemSelected(menuItem);
		}
		
		return processed;
	}
}
