/*
 * Provides a map screen for creating or editing a place. The user taps the map to set its
 * position, drags a seek bar to set its radius, types a name and picks time spans, then saves it
 * through PointMapper. onCreate wires the views and loads an existing point when the intent
 * carries a "pointId" extra. It then builds the map, whose ready listener draws that point and
 * centers the view. The changed and saved flags, together with the name compared against
 * initialName, decide whether Back asks before discarding. Lifecycle callbacks forward resume,
 * pause, state saving and destroy to the map and its controls.
 */
package ru.selvetix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;

import java.util.Collection;

import ru.ralsavik.android.timespan.TimeSpanGroup;
import ru.ralsavik.android.timespan.TimeSpanSelector;
import ru.selvetix.flurry.FlurryHelper;
import ru.selvetix.infrastructure.entities.HippoPoint;
import ru.selvetix.infrastructure.entities.mapping.PointMapper;
import ru.selvetix.infrastructure.map.LocationUtility;
import ru.selvetix.infrastructure.map.MapControlsWrapper;
import ru.selvetix.infrastructure.map.MapFactory;
import ru.selvetix.infrastructure.map.MapWrapper;
import ru.selvetix.infrastructure.map.ViewCache;

public class AddPlaceActivity extends MapActivity {

    /**
     * Radius bounds in meters; the seek bar stores radius minus minRadius, so progress 0 to 4950
     * covers 50 to 5000.
     */
    private static final int maxRadius = 5000;
    private static final int minRadius = 50;
    private MapControlsWrapper mapControlsWrapper;
    private MapWrapper map;
    private TextView radiusValue;
    private SeekBar radiusBar;
    private EditText pointName;
    private TimeSpanSelector spanSelector;
    /**
     * Chosen map position; it stays null until the map is tapped or an existing point is loaded,
     * and savePoint refuses to save while it is null.
     */
    private GeoPoint currentPosition;
    /**
     * Name of the loaded point, or empty for a new one; onBackPressed compares the edited text
     * with it because typing does not set changed.
     */
    private String initialName = "";
    /**
     * Id given to the saved point: 0 for a new place, the loaded id when editing; it is also
     * passed when the point is redrawn on the map.
     */
    private int currentPointId = 0;
    /**
     * Set only by a successful savePoint.
     */
    private boolean saved = false;
    /**
     * Set by time span edits, map taps, and radius drags made while a position exists.
     */
    private boolean changed = false;
    /**
     * Point loaded in onCreate, kept so mapReady can draw it once the map exists.
     */
    private HippoPoint point;
    /**
     * Format strings read at the start of onCreate, before updateRadiusValue first runs.
     */
    private String meters;
    private String kilometers;

    @Override
    protected void onStart() {
        super.onStart();
        FlurryHelper.initFlurry(this, "AddPlaceActivity");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    protected boolean isRouteDisplayed() {
        //не пишем маршруты при добавлении
        return false;
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        // Map control state is written before the superclass saves; onCreate hands the same bundle
        // to restoreState.
        mapControlsWrapper.saveState(state);
        super.onSaveInstanceState(state);
    }

    @Override
    public void onBackPressed() {
        // Name edits raise no event, so they are detected here by comparing the text with
        // initialName.
        changed |= !initialName.equals(pointName.getText().toString());
        if (changed && !saved) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.pointNotSavedWarning))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Discarding reports RESULT_CANCELED, unlike the RESULT_FIRST_USER a
                            // save sends.
                            setResult(Activity.RESULT_CANCELED);
                            AddPlaceActivity.this.finish();
                        }
                    })
                    .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            final AlertDialog alert = builder.create();
            alert.show();

        } else {
            super.onBackPressed();
        }
    }

    /**
     * Checks the name first and then the position; when both are set, it writes a HippoPoint
     * through PointMapper and returns true, otherwise it toasts the first failing message and
     * returns false. The local point here is separate from the field loaded in onCreate.
     */
    protected boolean savePoint() {
        String err = null;
        String name = pointName.getText().toString();
        if (name.equals("")) {
            err = getString(R.string.nameNotSetError);
        } else if (currentPosition == null) {
            err = getString(R.string.pointNotSetError);
        } else {
            PointMapper loader = new PointMapper(getContentResolver());
            // The stored radius is progress plus minRadius, so progress 450 saves 500.
            HippoPoint point = new HippoPoint(currentPointId, spanSelector.getValue(), currentPosition, name, radiusBar.getProgress() + minRadius);
            loader.save(point);

            saved = true;
            return true;
        }
        if (err != null)
            Toast.makeText(this, err, Toast.LENGTH_LONG).show();
        return false;
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        // The time span selector sees each result first and returns true when the request was its
        // own.
        if (spanSelector.handleActivityResult(data, request, result))
            return;

        switch (request) {
            // The address search carries a selected location; a cancelled pick comes back with no
            // data and is ignored.
            case MapControlsWrapper.REQUEST_SEARCH:
                if (data == null) return;
                mapControlsWrapper.showSelectedLocation(data.getExtras());
                break;
        }
    }

    @Override
    protected void onResume() {
        map.resume();
        mapControlsWrapper.resume();
        super.onResume();
    }

    @Override
    protected void onPause() {
        map.pause();
        mapControlsWrapper.pause();
        super.onPause();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        meters = getString(R.string.meters);
        kilometers = getString(R.string.kilometers);
        setContentView(R.layout.add_new_place);

        radiusValue = (TextView) findViewById(R.id.txtRadiusVal);
        pointName = (EditText) findViewById(R.id.placeNameValue);
        radiusBar = (SeekBar) findViewById(R.id.radiusSeek);
        spanSelector = (TimeSpanSelector) findViewById(R.id.timeSpec);

        // A max of 4950 keeps progress plus minRadius within maxRadius.
        radiusBar.setMax(maxRadius - minRadius);
        radiusBar.setProgress(0);

        spanSelector.setActivityRequestHandler(new TimeSpanSelector.ActivityRequestHandler() {
            @Override
            public void requestActivityStart(Intent intent, int requestId) {
                AddPlaceActivity.this.startActivityForResult(intent, requestId);
            }
        });

        spanSelector.setOnChangeListener(new TimeSpanSelector.OnChangeListener() {
            @Override
            public void onChange(TimeSpanSelector selector, Collection<TimeSpanGroup> spec) {
                changed = true;
            }
        });


        //кнопка "Добавить"
        Button btnCreate = (Button) this.findViewById(R.id.btnSave);
        btnCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (savePoint()) {
                    Toast.makeText(AddPlaceActivity.this, getString(R.string.pointSaveOk), Toast.LENGTH_LONG).show();
                    setResult(Activity.RESULT_FIRST_USER);
                    finish();
                }
            }
        });

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // -1 means no id was passed, so the screen creates a new place.
            int pointId = extras.getInt("pointId", -1);
            if (pointId != -1) {
                PointMapper mapper = new PointMapper(getContentResolver());
                point = mapper.load(pointId);
                if (point != null) {
                    this.currentPointId = pointId;
                    currentPosition = point.toGeoPoint();
                    // Reverses the save mapping: a stored radius of 300 sets progress 250.
                    radiusBar.setProgress((int) point.getRadius() - minRadius);
                    // initialName is assigned in the same expression, so later Back presses
                    // compare against the loaded name.
                    pointName.setText(initialName = point.getName());
                    spanSelector.setValue(point.getTimeSpec());
                }
            }
        }
        // The seek bar listener is attached further down, so the progress set above has not
        // updated the label yet; this call does it once.
        updateRadiusValue(radiusBar.getProgress());


        // Both layouts are registered before MapFactory.build runs.
        MapFactory.registerImplementationLayout("Yandex", R.layout.map_yandex);
        MapFactory.registerImplementationLayout("Google", R.layout.map_google);
        map = MapFactory.build(new ViewCache(this), this, (FrameLayout) findViewById(R.id.mapContainer));
        map.setOnMapReadyListener(new MapWrapper.OnMapReadyListener() {
            // Runs once the map can take commands: it draws the loaded point, then centers on the
            // chosen position, falling back to the last known location and then to a default
            // point.
            @Override
            public void mapReady(MapWrapper map) {
                map.setZoom(16);
                map.setMode(false);

                if (point != null)
                    map.showPoint(point);

                if (currentPosition != null) {
                    map.setCenter(currentPosition);
                } else {
                    Location last = LocationUtility.getLastLocation(AddPlaceActivity.this);
                    if (last != null) map.setCenter(LocationUtility.pointFromLocation(last));
                    else
                        map.setCenter(LocationUtility.getDefaultPoint());
                }
            }
        });


        map.setOnClickHandler(new MapWrapper.OnClickListener() {
            @Override
            public void onClick(MapWrapper map, GeoPoint clickPoint) {
                // A tap moves the place and redraws it with the current seek bar radius.
                changed = true;
                currentPosition = clickPoint;
                map.showPoint(currentPointId, clickPoint, radiusBar.getProgress() + minRadius);
            }
        });

        // Built after the map, since it takes the map as an argument.
        mapControlsWrapper = new MapControlsWrapper(this, map);

        // Restores what onSaveInstanceState stored through saveState.
        mapControlsWrapper.restoreState(savedInstanceState);

        radiusBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Only the label follows the drag; the map circle is redrawn when the touch ends.
                updateRadiusValue(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Without a position there is nothing to redraw, and the drag does not count as a
                // change.
                if (currentPosition != null) {
                    changed = true;
                    map.showPoint(currentPointId, currentPosition, seekBar.getProgress() + minRadius);
                }
            }
        });
    }

    /**
     * Formats progress plus minRadius: radii over 1000 use the kilometers string with a float, so
     * progress 1450 gives 1500, shown as 1.5; a radius of exactly 1000 still uses meters.
     */
    private void updateRadiusValue(int progress) {
        int radius = progress + minRadius;
        String format;
        if (radius > 1000) {
            format = String.format(kilometers, radius / 1000f);
        } else {
            format = String.format(meters, radius);
        }
        radiusValue.setText(format);
    }

    @Override
    protected void onDestroy() {
        // The controls are torn down before the map they wrap.
        mapControlsWrapper.destroy();
        map.destroy();
        super.onDestroy();
    }
}
