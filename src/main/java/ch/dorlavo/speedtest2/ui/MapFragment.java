/*
 * Shows stored speed test results as markers on a map and lets the user filter them, page through
 * them and open a test's details. ensureMapFragment attaches a child map fragment and asks for the
 * map. onMapReady wires the listeners and starts a LoadTask. LoadTask queries the database off the
 * UI thread, builds marker, polyline and circle options plus the bounds of all tests, then on the
 * UI thread clears the map, adds the markers and may start a CenterTask to move the camera. Marker
 * clicks later read the polyline and circle maps that the load filled. The filter, sort and page
 * fields are shared between the UI callbacks and the background query.
 */
package ch.dorlavo.speedtest2.ui;

import android.animation.LayoutTransition;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import ch.dorlavo.android.commons.events.IAdditionalHandler;
import ch.dorlavo.android.commons.format.SpeedFormatter;
import ch.dorlavo.android.commons.ui.map.CustomMapType;
import ch.dorlavo.android.commons.ui.map.CustomSupportMapFragment;
import ch.dorlavo.speedtest.R;
import ch.dorlavo.speedtest.data.TestDetails;
import ch.dorlavo.speedtest2.db.SpeedTestDBAccess;
import ch.dorlavo.speedtest2.ui.handler.FragmentHandler;
import ch.dorlavo.speedtest2.ui.utils.EventConstants;
import ch.dorlavo.speedtest2.ui.utils.EventHandler;
import ch.dorlavo.speedtest2.utils.FilterEnum;
import ch.dorlavo.speedtest2.utils.PreferenceHelper;
import ch.dorlavo.speedtest2.utils.SortEnum;
import ch.dorlavo.speedtest2.utils.SpeedTestConstants;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Map fragment implementation.
 * 
 */
public class MapFragment
	extends Fragment
	implements OnMapReadyCallback
{
	/**
	 * Kept across onCreateView calls, so the inflated layout and its listeners are reused when the
	 * fragment's view is rebuilt.
	 */
	protected View rootView;
	/**
	 * Child fragment that hosts the map; it is created once in ensureMapFragment and then
	 * re-attached if the child fragment manager lost it.
	 */
	private CustomSupportMapFragment mapFragment;
	/**
	 * Null until onMapReady delivers the map, so callbacks that can run earlier check it before
	 * use.
	 */
	private GoogleMap googleMap;

	/**
	 * A new handler is made on each onCreateView and registered for eventNames; onDestroyView and
	 * onDestroy unregister it with the same array.
	 */
	private FragmentHandler fragmentHandler = null;

	/**
	 * When false, LoadTask.onPreExecute shows the progress dialog. Create, resume and reload(true)
	 * set it true; the filter dialog and the pagination buttons set it false, so those
	 * user-started loads show progress.
	 */
	private boolean forceReload = false;
	/**
	 * True makes the next LoadTask count all matching rows and restart at page 1. Only the
	 * pagination handler sets it false, so the chosen page is kept; LoadTask then sets it back to
	 * true after that one load.
	 */
	private boolean resetPagination = true;

	/**
	 * The same array is passed to addListener and removeListener, so registration and removal
	 * cover the same three events.
	 */
	private static final String[] eventNames = {EventConstants.switchAdvMode, EventConstants.revealMarker, EventConstants.updateFilterRepeat};

    /*
     * Event listeners.
     */

	private GoogleMap.OnMapClickListener mapClickListener =
		new GoogleMap.OnMapClickListener()
	{
		@Override
		public void onMapClick(LatLng point)
		{
            // Map callbacks can arrive after the fragment has left its activity; returning early
            // avoids touching detached state.
            if (MapFragment.this.getActivity() == null) {
                return;
            }

            // Clear test polylines

			for (Polyline polyline : overlays)
			{
				polyline.remove();
			}

			// Emptied after removal so the next showTestLines call does not try to remove the same
			// polylines again.
			overlays.clear();

            // Clear accuracy circle

			if (accuracyCircle != null)
			{
				accuracyCircle.remove();
			}
		}
	};

	private GoogleMap.OnMarkerClickListener markerClickListener =
		new GoogleMap.OnMarkerClickListener()
	{
		@Override
		public boolean onMarkerClick(Marker marker)
		{
            // Returning false here leaves the click to the map's default handling.
            if (MapFragment.this.getActivity() == null) {
                return false;
            }

            /*
             * Reveal polylines and accuracy circle of selected test.
             */

			marker.showInfoWindow();

            // Zooms in to level 15 only when further out; otherwise it pans and keeps the zoom. At
            // zoom 8 the camera goes to 15 over the marker, and at zoom 17 it stays at 17.
            if (googleMap.getCameraPosition().zoom < 15F) {
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 15F));
            } else {
                googleMap.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
            }

			// The map stores marker per row id, so finding the id of a clicked marker is a linear
			// scan comparing each stored marker with the clicked one.
			for (Long id : markersByTest.keySet())
			{
				Marker candidate = markersByTest.get(id);

				if (marker.equals(candidate))
				{
		            // Show test polylines

		            showTestLines(id);

		            // Show accuracy circle

		            showAccuracyCircle(id);

		            // Show test details in the bottom

		            EventHandler.getInstance().dispatch(id, EventConstants.revealItem);
					// Each marker is stored under one id, so the scan stops at the first match.
					break;
				}
			}

			// Returning true consumes the click, so the map's own camera move and info window
			// handling do not run on top of the ones done above.
			return true;
		}
	};

	private GoogleMap.OnInfoWindowClickListener infoWindowClickListener =
		new GoogleMap.OnInfoWindowClickListener()
	{
		@Override
		public void onInfoWindowClick(Marker marker)
		{
            if (MapFragment.this.getActivity() == null) {
                return;
            }

            // The snippet built in LoadTask starts with the row id. The separator resource is
            // wrapped in brackets so that split treats it as a regex character class. A snippet
            // whose first field is not a number makes parseLong throw, and that exception is not
            // caught here.
            long id = Long.parseLong
                (
                    marker
                    .getSnippet()
                    .split("[" + MapFragment.this.getString(R.string.resultInfoWindow_snippet_sep) + "]")[0]
                );

			FragmentManager fragmentMgmt = MapFragment.this.getFragmentManager();
			DetailsDialogFragment detailsDialog = new DetailsDialogFragment();
			Bundle args = new Bundle();
			// The details fragment receives the row id under the key "_id".
			args.putLong("_id", id);
			detailsDialog.setArguments(args);

			// The UI preference decides how details appear. On the tablet types, the tablet
			// details preference chooses between a dialog and an embedded fragment, and unknown
			// values fall back to a dialog. On the phone type a dialog is always used. Any other
			// UI value shows nothing.
			String uiType = PreferenceHelper.getAppUI(MapFragment.this.getActivity());

			if (SpeedTestConstants.AppUIType.PREF_DEFAULT_UI_TABLET.getValue().equals(uiType) ||
				SpeedTestConstants.AppUIType.PREF_DEFAULT_UI_TABLET_PORT.getValue().equals(uiType))
			{
				uiType = PreferenceHelper.getTabletDetailsType(MapFragment.this.getActivity());

				if (SpeedTestConstants.AppUITabletDetailsType.PREF_DEFAULT_UI_TABLET_DETAILS_DIALOG.getValue().equals(uiType) ||
					SpeedTestConstants.AppUITabletDetailsType.PREF_DEFAULT_UI_TABLET_DETAILS_DIALOG_MAP.getValue().equals(uiType))
				{
					detailsDialog.show(fragmentMgmt, null);
				}
				else if (SpeedTestConstants.AppUITabletDetailsType.PREF_DEFAULT_UI_TABLET_DETAILS_INTEGRATED.getValue().equals(uiType))
				{
					// The integrated layout may keep the details container hidden until the first
					// result is opened, so it is made visible before the fragment is placed in it.
					View container = MapFragment.this.getActivity().findViewById(R.id.container_result_details);

					if (container != null && container.getVisibility() != View.VISIBLE)
					{
						container.setVisibility(View.VISIBLE);
					}

					// Turns off dialog mode so the same DialogFragment draws as a normal view
					// inside the container instead of opening its own window.
					detailsDialog.setShowsDialog(false);
					FragmentTransaction fragTransaction = fragmentMgmt.beginTransaction();
					fragTransaction.replace(R.id.container_result_details, detailsDialog);
					fragTransaction.commit();
				}
				else
				{
					detailsDialog.show(fragmentMgmt, null);
				}
			}
			else if (SpeedTestConstants.AppUIType.PREF_DEFAULT_UI_PHONE.getValue().equals(uiType))
			{
				detailsDialog.show(fragmentMgmt, null);
			}
		}
	};

	private GoogleMap.OnCameraChangeListener cameraChangeListener =
		new GoogleMap.OnCameraChangeListener()
	{
		@Override
		public void onCameraChange(CameraPosition cameraPosition)
		{
            // Camera callbacks can fire while the fragment is detached, and the preference lookup
            // below needs an activity.
            if (MapFragment.this.getActivity() == null) {
                return;
            }

            // Limit the zoom level to the OSM maximum zoom level when the OSM map type (101) is selected

            int mapType = PreferenceHelper.getMapType(MapFragment.this.getActivity());

            // Type 101 is the value this class stores when the custom OSM tile overlay is chosen.
            // Zooming past that provider's maximum level is undone by animating back to the
            // maximum at the same target.
            if (101 == mapType &&
                cameraPosition.zoom > CustomMapType.CustomTileProviderEnum.OSM.getMaxZoomLevel()) {
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(cameraPosition.target, CustomMapType.CustomTileProviderEnum.OSM.getMaxZoomLevel()));
            }
		}
	};

	/*
	 * Initial values.
	 */

	private TileOverlayOptions tileOverlayOptions = null;

	/**
	 * Kept together with tileOverlayOptions so LoadTask.onPostExecute can add the overlay again
	 * after googleMap.clear() removed it.
	 */
	private TileOverlay tileOverlay = null;

	/*
	 * Map contents.
	 */

	// Polylines

	private Map<Long, List<PolylineOptions>> polylinesByTest = new HashMap<Long, List<PolylineOptions>>();
	/**
	 * Polylines currently drawn for the selected test; polylinesByTest holds the options for every
	 * loaded test, keyed by row id.
	 */
	private List<Polyline> overlays = new ArrayList<Polyline>();

	// Markers

	private Map<Long, Marker> markersByTest = new HashMap<Long, Marker>();

	// Accuracy Circles

	private Map<Long, CircleOptions> circlesByTest = new HashMap<Long, CircleOptions>();
	/**
	 * Only one accuracy circle is drawn at a time; showAccuracyCircle removes this one before
	 * drawing the next.
	 */
	private Circle accuracyCircle = null;

	/*
	 * Tasks (load & center).
	 */

	private LoadTask loadTask = null;
	/**
	 * While non-null, finished loads do not move the camera again; clearCenterRequest resets it so
	 * the next load can center.
	 */
	private CenterTask centerTask = null;
	/**
	 * When true, the next CenterTask targets the latest test's coordinates instead of the bounds
	 * of all tests.
	 */
	private boolean centerOnDevice = false;

	/*
	 * Filter parameters.
	 */

	private Set<FilterEnum> filterEnums = new TreeSet<FilterEnum>();
	/**
	 * These filter sets are read by LoadTask on its background thread and replaced by the filter
	 * dialog or reloadWithFilters.
	 */
	private Set<Long> filterSeries = new TreeSet<Long>();
	private Set<String> filterServers = new TreeSet<String>();
	private FilterEnum errorFilter = FilterEnum.ERROR_SHOW_ALL_RESULTS;
	/**
	 * Sorting and direction are turned into the ORDER BY clause for both the detail query and the
	 * count query.
	 */
	private SortEnum currentSorting = SortEnum.DEFAULT;
	private SortEnum sortOrder = SortEnum.SORT_ORDER_DESC;

	// Pagination controls

	private long currentPage = 0;
	private long pageCount = 0;

	/*
	 * Fragment implementation.
	 */

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
        // A view can have only one parent, so the reused root view is detached from its old
        // container before it is returned again.
        if (rootView != null && rootView.getParent() != null)
        {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }

        // Inflation happens only once. A failure is logged and leaves rootView null.
        if (rootView == null)
		{
			try
			{
		        rootView = inflater.inflate(R.layout.fragment_map, container, false);
			}
			catch (InflateException ie)
			{
				Log.e(getClass().getName(), "#onCreateView Couldn't inflate map view! It was possibly already inflated before.", ie);
			}
		}

        // Touches are passed on to the activity's own onTouchEvent; returning false lets the view
        // keep handling them.
        rootView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				getActivity().onTouchEvent(event);
				return false;
			}
		});

        // The load started by ensureMapFragment or onMapReady after creation runs without the
        // progress dialog.
        forceReload = true;

        ensureMapFragment();

        // FragmentHandler + subscribe to events

        fragmentHandler = new FragmentHandler(this);

        EventHandler.getInstance().addListener(fragmentHandler, eventNames);

        // Hide show results button

        View showResults = rootView.findViewById(R.id.buttonShowResults);

        // The results button starts hidden and is shown or hidden again further down according to
        // the UI type and orientation.
        if (showResults != null) {
            showResults.setVisibility(View.GONE);
        }

        final FrameLayout map_overlay = (FrameLayout) rootView.findViewById(R.id.map_overlay);
        if (map_overlay != null) {
            // All four transition kinds get the same 150 ms duration, so panels in the overlay
            // fade in and out quickly.
            LayoutTransition lt = new LayoutTransition();

            lt.setDuration(LayoutTransition.APPEARING,     150);
            lt.setDuration(LayoutTransition.CHANGE_APPEARING, 150);
            lt.setDuration(LayoutTransition.CHANGE_DISAPPEARING, 150);
            lt.setDuration(LayoutTransition.DISAPPEARING,   150);

            map_overlay.setLayoutTransition(lt);
        }

        final LinearLayout container_map_option = (LinearLayout) rootView.findViewById(R.id.container_map_option);
        if (container_map_option != null) {
            LayoutTransition lt = new LayoutTransition();

            lt.setDuration(LayoutTransition.APPEARING,     150);
            lt.setDuration(LayoutTransition.CHANGE_APPEARING, 150);
            lt.setDuration(LayoutTransition.CHANGE_DISAPPEARING, 150);
            lt.setDuration(LayoutTransition.DISAPPEARING,   150);

            container_map_option.setLayoutTransition(lt);
        }

        final LinearLayout mapOptions = (LinearLayout) rootView.findViewById(R.id.map_options);
        final ToggleButton toggleMapOptions = (ToggleButton) rootView.findViewById(R.id.toggle_map_options);
        final CheckBox checkBoxTraffic = (CheckBox) rootView.findViewById(R.id.map_option_check_traffic);
        final CheckBox checkBoxIndoor = (CheckBox) rootView.findViewById(R.id.map_option_check_indoor);
        final RadioGroup mapOptionView = (RadioGroup) rootView.findViewById(R.id.map_option_view);

        // Switch map options panel visibility

		if (toggleMapOptions != null)
		{
			// One toggle controls both the options panel and the map type radio group.
			toggleMapOptions.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					if (mapOptions != null) {
                        mapOptions.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                    }

					if (mapOptionView != null) {
                        mapOptionView.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                    }
				}
			});
		}

        // Traffic check

		if (checkBoxTraffic != null)
		{
			// The map usually arrives later through getMapAsync, so on first creation only the
			// checkbox is set here; the map itself is updated only when it already exists.
			boolean trafficEnabled = PreferenceHelper.getShowTraffic(getActivity());

			checkBoxTraffic.setChecked(trafficEnabled);

			if (googleMap != null) {
                googleMap.setTrafficEnabled(trafficEnabled);
            }

			checkBoxTraffic.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					// With no map yet, a change of the box is neither applied nor saved to
					// preferences.
					if (googleMap != null)
					{
						googleMap.setTrafficEnabled(isChecked);

                        PreferenceHelper.setShowTraffic(getActivity(), isChecked);
					}
				}
			});
		}

        // Indoor check

        if (checkBoxIndoor != null)
        {
            // Same restore-then-listen pattern as the traffic box, using the indoor preference.
            boolean indoorEnabled = PreferenceHelper.getShowIndoor(getActivity());

            checkBoxIndoor.setChecked(indoorEnabled);

            if (googleMap != null) {
                googleMap.setIndoorEnabled(indoorEnabled);
            }

            checkBoxIndoor.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    if (googleMap != null)
                    {
                        googleMap.setIndoorEnabled(isChecked);

                        PreferenceHelper.setShowIndoor(getActivity(), isChecked);
                    }
                }
            });
        }

        // Map type selection group

		if (mapOptionView != null)
		{
            // The saved map type is restored before the radio group listener is attached, so
            // calling check() here does not write the preference back.
            int mapType = PreferenceHelper.getMapType(getActivity());

            // Clear previous overlay style

            if (tileOverlay != null) {
                tileOverlayOptions = null;
                tileOverlay.remove();
                tileOverlay = null;
            }

            // Restore map type

            if (googleMap != null) {
                // Types 4, 1 and 3 are passed to the map unchanged. 101 selects the OSM tile
                // overlay. Any other stored value falls back to type 1.
                switch (mapType)
                {
                    case 4:
                        googleMap.setMapType(mapType);
                        mapOptionView.check(R.id.map_option_view_sat);
                        break;
                    case 1:
                        googleMap.setMapType(mapType);
                        mapOptionView.check(R.id.map_option_view_def);
                        break;
                    case 3:
                        googleMap.setMapType(mapType);
                        mapOptionView.check(R.id.map_option_view_top);
                        break;
                    case 101:
                        TileProvider osmTileProvider = CustomMapType.CustomTileProviderEnum.OSM.createTileProvider(getActivity());

                        // Type 0 leaves no base map under the overlay, so only the OSM tiles show;
                        // onPostExecute uses this type to decide whether to add the overlay again.
                        googleMap.setMapType(0);

                        tileOverlayOptions = new TileOverlayOptions().tileProvider(osmTileProvider).zIndex(0f);
                        tileOverlay = googleMap.addTileOverlay(tileOverlayOptions);
                        tileOverlay.clearTileCache();
                        // Same coordinates as the initial camera position set in onMapReady.
                        googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(46.954012, 8.415527)));

                        mapOptionView.check(R.id.map_option_view_osm);
                        break;
                    default:
                        googleMap.setMapType(1);
                        mapOptionView.check(R.id.map_option_view_def);
                }
            }

			mapOptionView.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId)
				{
                    if (googleMap == null) {
                        return;
                    }

                    // Any OSM overlay is removed first, so switching to a built-in type does not
                    // leave tiles drawn over it.
                    if (tileOverlay != null) {
                        tileOverlayOptions = null;
                        tileOverlay.remove();
                        tileOverlay = null;
                    }

                    int resMapType = 0;

					switch (checkedId)
					{
						case R.id.map_option_view_sat:
                            resMapType = 4;
                            googleMap.setMapType(resMapType);
                            break;
						case R.id.map_option_view_def:
                            resMapType = 1;
                            googleMap.setMapType(resMapType);
                            break;
						case R.id.map_option_view_top:
                            resMapType = 3;
                            googleMap.setMapType(resMapType);
                            break;
						// If no tile provider is created, the break is skipped and control falls
						// into default. The map then becomes type 1 and 1 is saved instead of 101.
						case R.id.map_option_view_osm:
                            TileProvider osmTileProvider = CustomMapType.CustomTileProviderEnum.OSM.createTileProvider(getActivity());

                            if (osmTileProvider != null)
                            {
                                resMapType = 101;

                                googleMap.setMapType(0);

                                tileOverlayOptions = new TileOverlayOptions().tileProvider(osmTileProvider).zIndex(0f);
                                tileOverlay = googleMap.addTileOverlay(tileOverlayOptions);

                                break;
                            }
						default:
                            resMapType = 1;
                            googleMap.setMapType(resMapType);
					}

                    // The type actually applied, not the button pressed, is stored, so a failed
                    // OSM selection is saved as 1.
                    PreferenceHelper.setMapType(getActivity(), resMapType);
				}
			});
		}

        // Close map type options panel when
        // (the user clicks outside of the panel).

		map_overlay.setOnTouchListener
		(
			new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					if (mapOptions.getVisibility() != View.VISIBLE)
					{
						// A closed panel never consumes touches, so the map under the overlay gets
						// them.
						return false;
					}

					Rect outRect = new Rect();

					container_map_option.getHitRect(outRect);

					// The hit rect is relative to this overlay, as the event's own coordinates are.
					if (event.getX() < outRect.left)
					{
						// Returning true consumes the closing touch, so it does not also reach the
						// map.
						setChecked(false);
						return true;
					}
					else if (event.getX() > outRect.right)
					{
						setChecked(false);
						return true;
					}
					else if (event.getY() < outRect.top)
					{
						setChecked(false);
						return true;
					}
					else if (event.getY() > outRect.bottom)
					{
						setChecked(false);
						return true;
					}

					// Touches inside the panel's rectangle are left for the panel's own controls.
					return false;
				}

				// Unchecking the toggle runs its listener, which hides both option views.
				private void setChecked(boolean checked)
				{
					toggleMapOptions.setChecked(checked);
				}
			}
		);

        // Filter by history button

		ImageButton filterButton = (ImageButton) rootView.findViewById(R.id.history_filter);

		if (filterButton != null)
        {
            filterButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The dialog is filled from the current filter fields; its OK handler reloads
                    // the map.
                    showFilterDialog();
                }
            });
        }

        // Toggle pagination button

		final LinearLayout container_map_pagination = (LinearLayout) rootView.findViewById(R.id.container_map_pagination);
		// The toggle only switches the pagination container; paging itself is set up in
		// updatePaginationControls.
		ToggleButton toggleMapPagination = (ToggleButton) rootView.findViewById(R.id.buttonPagination);

		if (toggleMapPagination != null)
        {
            toggleMapPagination.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (container_map_pagination != null)
                    {
                        // The labels are refreshed before the container becomes visible.
                        // refreshPagination passes show=false, so during a running load the arrow
                        // buttons come up disabled.
                        switch (container_map_pagination.getVisibility())
                        {
                            case View.VISIBLE:
                                container_map_pagination.setVisibility(View.GONE);
                                break;
                            case View.GONE:
                            case View.INVISIBLE:
                                refreshPagination();
                                container_map_pagination.setVisibility(View.VISIBLE);
                                break;
                        }
                    }
                }
            });
        }

        // Details dialog

        if (showResults != null)
        {
            // The button is made visible and given its click action here; the UI type checks below
            // may hide it again.
            showResults.setVisibility(View.VISIBLE);

            showResults.setOnClickListener(new View.OnClickListener()
            {
				@Override
				public void onClick(View v)
				{
                    // Only the tablet activity can toggle the results list; in any other activity
                    // the click does nothing.
                    if (getActivity() instanceof TabletMainActivity) {
                        ((TabletMainActivity)getActivity()).toggleResults(v);
                    }
				}
        	});
        }

        final String uiType = PreferenceHelper.getAppUI(getActivity());

		// On both tablet types the results button is hidden in landscape and shown in portrait.
		if (SpeedTestConstants.AppUIType.PREF_DEFAULT_UI_TABLET.getValue().equals(uiType) ||
			SpeedTestConstants.AppUIType.PREF_DEFAULT_UI_TABLET_PORT.getValue().equals(uiType))
		{
            // Hide show results button in Landscape mode

			if (Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation)
            {
                showResults.setVisibility(View.GONE);
            }
			else if (Configuration.ORIENTATION_PORTRAIT == getResources().getConfiguration().orientation)
			{
                showResults.setVisibility(View.VISIBLE);
			}
		}
		else if (SpeedTestConstants.AppUIType.PREF_DEFAULT_UI_PHONE.getValue().equals(uiType))
		{
            // Hide show results button

            showResults.setVisibility(View.GONE);

            TextView footer = (TextView) rootView.findViewById(R.id.fragment_footer_info);

            if (footer != null)
            {
                // The Boolean is unboxed by the if below.
                Boolean expertModeEnabled = PreferenceHelper.getAdvancedMode(getActivity());

                String expertModeStr = "";

                if (expertModeEnabled) {
                    expertModeStr = getString(R.string.switchAdvanced_title_on);
                }

                footer.setText(expertModeStr);
            }
		}

		// Orientation values 2 and 1 are the platform's landscape and portrait constants, so for
		// this UI type this block gives the same result as the first branch.
		if (SpeedTestConstants.AppUIType.PREF_DEFAULT_UI_TABLET.getValue().equals(uiType))
		{
			final Configuration config = this.getResources().getConfiguration();

			if(2 == config.orientation)
			{
                showResults.setVisibility(View.GONE);
            }
			else if(1 == config.orientation)
			{
                showResults.setVisibility(View.VISIBLE);
			}
		}

		return rootView;
	}

    /**
     * Zeroing both page fields also makes the next query run without an offset, because the offset
     * needs both to be positive.
     */
    private void setResetPagination(boolean resetPagination) {
        this.resetPagination = resetPagination;
        if (resetPagination) {
            currentPage = 0;
            pageCount = 0;
        }
    }

	@Override
	public void onResume()
	{
        // A resumed fragment reloads without the progress dialog and starts again from the first
        // page.
        forceReload = true;

        setResetPagination(true);

        // If the map already exists this also starts a new load; if not, onMapReady will start it.
        ensureMapFragment();

        // Ensure that event listeners are registered

        EventHandler.getInstance().addListener(fragmentHandler, eventNames);

		super.onResume();
	}

    @Override
    public void onDestroyView() {
        // Unregistering here stops events from reaching the fragment after its view is gone;
        // onDestroy repeats the removal.
        EventHandler.getInstance().removeListener(fragmentHandler, eventNames);
        super.onDestroyView();
    }

    @Override
	public void onDestroy()
	{
        EventHandler.getInstance().removeListener(fragmentHandler, eventNames);

        super.onDestroy();
    }

	/**
	 * Lets the next finished load create a CenterTask again, and makes that task target the latest
	 * test.
	 */
	public void clearCenterRequest()
	{
		centerTask = null;
		centerOnDevice = true;
	}

	/**
	 * These getters expose the current error filter and sorting to other classes.
	 */
	public FilterEnum getErrorFilter()
	{
		return errorFilter;
	}

	public SortEnum getCurrentSorting()
	{
		return currentSorting;
	}

	public SortEnum getSortOrder()
	{
		return sortOrder;
	}

	protected void ensureMapFragment()
	{
		// The map fragment is a child fragment, so it is managed by this fragment's own child
		// manager.
		FragmentManager fm = getChildFragmentManager();

		if (mapFragment == null)
        {
            mapFragment = new CustomSupportMapFragment();
        }

        // When no fragment sits in the map frame, the map fragment is placed there and the
        // transaction is run at once, so it is attached before the map is requested.
        if (fm.findFragmentById(R.id.map_frame) == null) {
            fm.beginTransaction().replace(R.id.map_frame, mapFragment).commit();
            fm.executePendingTransactions();

            if (googleMap == null) {
                mapFragment.getMapAsync(this);
            }
        } else {
            if (googleMap == null) {
                mapFragment.getMapAsync(this);
            }
        }

        // Once the map exists, the results are loaded again with the current filters and page.
        if (googleMap != null) {
            if (loadTask != null && !loadTask.isCancelled()) {
                loadTask.cancel(true);
            }

            loadTask = new LoadTask();
            loadTask.execute();
        }
    }

	/*
	 * Google map specific methods.
	 */

	@Override
	public void onMapReady(GoogleMap map)
	{
        googleMap = map;

        if (googleMap != null)
		{
            // Turns on the my-location layer, starts on the normal map type with zoom and compass
            // controls, then places the camera at zoom 8.
            googleMap.setMyLocationEnabled(true);
			googleMap.setMapType(1);

			googleMap.getUiSettings().setZoomControlsEnabled(true);
			googleMap.getUiSettings().setCompassEnabled(true);

			// Move camera to a center position (Switzerland)

			googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(46.954012, 8.415527), 8));

            // All map listeners and the info window adapter are set here because they need the map
            // instance.
            googleMap.setOnCameraChangeListener(cameraChangeListener);

            googleMap.setOnMapClickListener(mapClickListener);
			googleMap.setOnMarkerClickListener(markerClickListener);
			googleMap.setInfoWindowAdapter(new BalloonAdapter(getActivity()));
			googleMap.setOnInfoWindowClickListener(infoWindowClickListener);

			// The first load is started once the map exists; an older task still running is
			// cancelled first.
			if (loadTask != null && !loadTask.isCancelled())
			{
				loadTask.cancel(true);
			}

			loadTask = new LoadTask();
			loadTask.execute();
		}
	}

	/**
	 * Does the same work as a marker click except for the revealItem dispatch. It returns false
	 * and shows a custom toast when no marker is stored for the id, for example when that test is
	 * not on the current page or has no location.
	 */
	public boolean revealMarker(long testId)
	{
		Marker marker = markersByTest.get(testId);

		if (marker == null)
		{
			Toast toast = Toast.makeText(getActivity(), R.string.toastMessage_marker_invalid, Toast.LENGTH_LONG);
			// The toast gets a view inflated from the app's own toast layout instead of the
			// default one.
			toast.setView(buildMessageViewFromResource(R.string.toastMessage_marker_invalid));
			toast.show();

			return false;
		}

		// Zooms and pans under the same level-15 rule as the marker click listener.
		marker.showInfoWindow();

		if (googleMap.getCameraPosition().zoom < 15F) {
			googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 15F));
		} else {
			googleMap.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
		}

		showTestLines(testId);

		showAccuracyCircle(testId);

		return true;
	}

	/*
	 * Inner classes.
	 */

	private static final class BalloonAdapter
		implements GoogleMap.InfoWindowAdapter
	{
		private final DateFormat df;
		private final Context context;

		public BalloonAdapter(Context context)
		{
			this.context = context;

			// The date pattern comes from resources and is applied with the English locale.
			this.df = new SimpleDateFormat(context.getString(R.string.resultInfoWindow_date_format), Locale.ENGLISH);
		}

		@Override
		public View getInfoWindow(Marker marker)
		{
			// The separator resource is used as a regex character class, matching how LoadTask's
			// snippet is split elsewhere.
			String[] data = marker.getSnippet().split("[" + context.getString(R.string.resultInfoWindow_snippet_sep) + "]");

            Log.d(getClass().getName(), marker.getSnippet());

			LayoutInflater inflater = LayoutInflater.from(context);

			View content = inflater.inflate(R.layout.result_map_info, null, false);
			
			TextView titleView = (TextView) content.findViewById(R.id.title);
			
			if (titleView != null)
			{
				// Boolean.parseBoolean gives true only for "true" in any case, so any other error
				// field selects the normal title. The series and test ids are parsed without a
				// guard.
				String title =
					Boolean.parseBoolean(data[4]) ?
						context.getString(R.string.resultInfoWindow_title_error,
							context.getString(R.string.test_format,
								Long.parseLong(data[1]),
								Long.parseLong(data[2]))) :
						context.getString(R.string.resultInfoWindow_title,
							context.getString(R.string.test_format,
								Long.parseLong(data[1]),
								Long.parseLong(data[2])));
				
				titleView.setText(title);
			}

			View separatorView = content.findViewById(R.id.viewSep);

			// Tests with an error get a red separator line; the others keep the layout's default.
			if (separatorView != null && Boolean.parseBoolean(data[4]))
			{
				separatorView.setBackgroundResource(R.drawable.separator_shape_red);
			}

			TextView dateView = (TextView) content.findViewById(R.id.textResultInfo_date);
			
			if (dateView != null)
			{
				// Only the timestamp parse is guarded. A non-numeric timestamp is logged and the
				// date row is hidden instead of being shown.
				Date date = null;
				
				try
				{
                    Log.d(getClass().getName(), data[3]);
                    date = new Date(Long.parseLong(data[3]));
				}
				catch (NumberFormatException nfe)
				{
					Log.i(getClass().getSimpleName(), nfe.getMessage(), nfe);
				}
				
				if (date != null)
				{
					dateView.setText(context.getString(R.string.resultInfoWindow_date, this.df.format(date)));
				}
				else
				{
					dateView.setVisibility(View.GONE);
				}
			}

			TextView downView = (TextView) content.findViewById(R.id.textResultInfo_down);
			
			if (downView != null)
			{
				// The averages in fields 5 and 6 are parsed as longs and formatted by
				// SpeedFormatter into a readable rate.
				downView.setText(context.getString(R.string.resultInfoWindow_down, SpeedFormatter.format(context, Long.parseLong(data[5]))));
			}

			TextView upView = (TextView) content.findViewById(R.id.textResultInfo_up);
			
			if (upView != null)
			{
		        upView.setText(context.getString(R.string.resultInfoWindow_up, SpeedFormatter.format(context, Long.parseLong(data[6]))));
			}

			TextView connView = (TextView) content.findViewById(R.id.textResultInfo_conn);
			
			if (connView != null)
			{
		        // The connection type is shown as the raw text stored in the snippet.
		        connView.setText(context.getString(R.string.resultInfoWindow_conn, data[7]));
			}
			
			return content;
		}

		@Override
		public View getInfoContents(Marker marker)
		{
			// The custom view comes from getInfoWindow, so the default frame with its contents is
			// not used.
			return null;
		}
	}

	// Center the map on the latest test, the bounds of all tests or the device location

	private final class CenterTask
		extends AsyncTask<Void, Void, Void>
	{
		private Location lastKnownLocation = null;
		private LatLng southWest = null;
		private LatLng northEast = null;
		private LatLng center = null;
		/**
		 * Holds the activity passed by LoadTask; doInBackground casts it to BaseMainActivity after
		 * checking the fragment's current activity.
		 */
		private final Context context;

		public CenterTask(Context context, LatLng center)
		{
			this.context = context;
			this.center = center;
		}

		public void setSouthWest(LatLng southWest)
		{
			this.southWest = southWest;
		}

		public void setNorthEast(LatLng northEast)
		{
			this.northEast = northEast;
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			if (MapFragment.this.getActivity() instanceof BaseMainActivity)
			{
				BaseMainActivity actContext = (BaseMainActivity) this.context;
				
				// Wait for location
			
				for (int i = 5; i > 0; i--)
				{
					lastKnownLocation = actContext.getCurrentOrLastKnownLocation();
					
					if (lastKnownLocation == null)
					{
						try
						{
							Thread.sleep(1000);
						}
						catch (InterruptedException ie)
						{
							// An interrupted sleep is logged and the loop goes on to its next
							// attempt.
							Log.i(this.getClass().getSimpleName(), ie.getMessage(), ie);
						}
					}
					else
					{
						return null;
					}
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);

            // The map may not exist yet, for example when reload ran before onMapReady; then the
            // camera is left alone.
            if (MapFragment.this.googleMap == null) {
                return;
            }

			try
			{
				if (center != null)
				{
					MapFragment.this.googleMap.animateCamera(CameraUpdateFactory.newLatLng(center));
				}
				else if (southWest != null && northEast != null)
				{
					// 100 is the pixel padding around the bounds. For one test, south-west and
					// north-east are the same point and the bounds hold only that point.
					MapFragment.this.googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(southWest, northEast), 100));
				}
				else if (lastKnownLocation != null)
				{
					MapFragment.this.googleMap.animateCamera(
						CameraUpdateFactory.newLatLng(new LatLng(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude())));
				}
			}
			catch (IllegalStateException ise)
			{
				Log.e(getClass().getName(), "The map is possibly not visible - can't animate to a specific point!");
			}
		}
	}

	// Process test results

	private final class LoadTask
		extends AsyncTask<Void, Void, Void>
	{
		private ProgressDialog progressDialog;
		/**
		 * Filled in the background and read once in onPostExecute, which then drops the reference.
		 */
		private List<MarkerOptions> markerOptionsList = new ArrayList<MarkerOptions>();
		/**
		 * Read from resources in onPreExecute on the UI thread, before doInBackground needs it to
		 * split the location strings.
		 */
		private String separator = null;
		private TestDetails latestDetails = null;
		private LatLng southWest = null;
		private LatLng northEast = null;
		/**
		 * Keyed by row id (getMyTestId) and copied into polylinesByTest and circlesByTest only
		 * when the load completes.
		 */
		private Map<Long, List<PolylineOptions>> loadedPolylines = new HashMap<Long, List<PolylineOptions>>();
		private Map<Long, CircleOptions> loadedCircles = new HashMap<Long, CircleOptions>();

		@Override
		protected Void doInBackground(Void... params)
		{
            // A detached fragment has no activity for preferences or the database, so the task
            // ends without loading.
            if (getActivity() == null || MapFragment.this.isDetached()) {
                return null;
            }

			try
			{
				// Load test details

				Set<String> selectedFields = new HashSet<String>();
				// Only the columns used for lines, markers, bounds, pagination and circles are
				// requested.
				selectedFields.add("fctLocationStart");
				selectedFields.add("fctLocationEnd");
				selectedFields.add("downloadLocationStart");
				selectedFields.add("downloadLocationEnd");
				selectedFields.add("uploadLocationStart");
				selectedFields.add("uploadLocationEnd");
				selectedFields.add("rttLocationStart");
				selectedFields.add("rttLocationEnd");
				selectedFields.add("errorDuringTest");
				selectedFields.add("connectionType");
				selectedFields.add("deviceLatitude");
				selectedFields.add("deviceLongitude");
                selectedFields.add("testSeriesId");
                selectedFields.add("testTestId");
                selectedFields.add("testTimestamp");
                selectedFields.add("downloadAverage");
                selectedFields.add("uploadAverage");
				selectedFields.add("deviceAccuracy");

				// The filter result holds the WHERE clause at index 0 and its arguments at index
				// 1; null means no filter.
				Object[] filterData = SpeedTestDBAccess.buildFilterClause(filterEnums, filterSeries, errorFilter, filterServers);

				String orderBy = SpeedTestDBAccess.buildOrderClause(currentSorting, sortOrder);

                // The marker limit preference is the page size; it is the query limit and the
                // divisor for the page count.
                int pageSize = PreferenceHelper.getMarkerLimit(getActivity());

				SpeedTestDBAccess dba = SpeedTestDBAccess.getInstance(getActivity());
				// The offset is pageSize times (page minus one) only when both page fields are
				// positive. With page size 100, page 3 skips 200 rows, page 1 skips 0, and the 0/0
				// state after a reset passes null.
				List<TestDetails> details =
					dba.queryTestDetails(
						filterData == null ? null : ((String) filterData[0]),
						filterData == null ? null : ((List<String>) filterData[1]),
						null,
						null,
						selectedFields,
						orderBy,
						pageSize,
						currentPage > 0 && pageCount > 0 ? pageSize * (currentPage - 1) : null);

				// A newer load may have cancelled this one while it queried, and its results must
				// then not be used.
				if (isCancelled())
				{
					return null;
				}

				if (!details.isEmpty())
				{
					Log.i(getClass().getName(), "Details count: " + details.size());

					// Colors are read once per load instead of once for each test.
					int polylineColor = MapFragment.this.getResources().getColor(R.color.dorlavoGreen);
					int polylineColorDownload = MapFragment.this.getResources().getColor(R.color.download_dark);
					int polylineColorUpload = MapFragment.this.getResources().getColor(R.color.upload_dark);

					for (TestDetails detail : details)
					{
                        // The same activity, detached and cancelled check runs between each step,
                        // so a cancelled load stops within one test.
                        if (getActivity() == null || MapFragment.this.isDetached() || isCancelled()) {
                            return null;
                        }

						// Add test lines of each test to the polylines list

						List<PolylineOptions> tmpOpt = new ArrayList<PolylineOptions>();

                        LatLng l;
                        LatLng c;

                        // Get FCT coordinates

						String[] locStartArr = null;
						String[] locEndArr = null;
						String rawStart1 = detail.getString("fctLocationStart");

						if (rawStart1 != null && !rawStart1.isEmpty())
						{
							// Each location is stored as two numbers joined by the separator. A
							// value that splits into anything other than two parts draws no line.
							locStartArr = rawStart1.split("[" + separator + "]");
						}

						String rawEnd1 = detail.getString("fctLocationEnd");

						if (rawEnd1 != null && !rawEnd1.isEmpty())
						{
							locEndArr = rawEnd1.split("[" + separator + "]");
						}

						if (locStartArr != null && locStartArr.length == 2 &&
							locEndArr != null && locEndArr.length == 2)
						{
							try
							{
								l = new LatLng(Double.parseDouble(locStartArr[0]), Double.parseDouble(locStartArr[1]));
								c = new LatLng(Double.parseDouble(locEndArr[0]), Double.parseDouble(locEndArr[1]));

								float[] results = new float[3];

								// The first result of distanceBetween is the distance in meters.
								// Segments longer than 5000 m are dropped, so for example a 12 km
								// pair draws nothing.
								Location.distanceBetween(l.latitude, l.longitude, c.latitude, c.longitude, results);

								if (results[0] <= 5000)
								{
                                    PolylineOptions temp =
                                        new PolylineOptions().add(l, c).color(polylineColor).zIndex(1.0F);

                                    // Lines are 10 wide on the phone UI and 5 wide otherwise;
                                    // every segment below uses the same rule.
                                    if (SpeedTestConstants.AppUIType.PREF_DEFAULT_UI_PHONE.getValue().equals(PreferenceHelper.getAppUI(getActivity())))
                                    {
                                        temp.width(10.0F);
                                    }
                                    else
                                    {
                                        temp.width(5.0F);
                                    }

                                    tmpOpt.add(temp);
								}
							}
							catch (Exception e)
							{
								Log.w(this.getClass().getSimpleName(), e.getMessage(), e);
							}
						}

                        if (getActivity() == null || MapFragment.this.isDetached() || isCancelled()) {
                            return null;
                        }

                        // Download coordinates (previous coordinates are kept if missing)

                        String rawStart2 = detail.getString("downloadLocationStart");

                        if (rawStart2 != null && !rawStart2.isEmpty())
                        {
                            // Download segments use their own color.
                            locStartArr = rawStart2.split("[" + separator + "]");
                        }

                        String rawEnd2 = detail.getString("downloadLocationEnd");

                        if (rawEnd2 != null && !rawEnd2.isEmpty())
                        {
                            locEndArr = rawEnd2.split("[" + separator + "]");
                        }

                        if (locStartArr != null && locStartArr.length == 2 &&
                            locEndArr != null && locEndArr.length == 2)
                        {
                            try
                            {
                                l = new LatLng(Double.parseDouble(locStartArr[0]), Double.parseDouble(locStartArr[1]));
                                c = new LatLng(Double.parseDouble(locEndArr[0]), Double.parseDouble(locEndArr[1]));

                                float[] results = new float[3];

                                Location.distanceBetween(l.latitude, l.longitude, c.latitude, c.longitude, results);

                                if (results[0] <= 5000)
                                {
                                    PolylineOptions temp =
                                        new PolylineOptions().add(l, c).color(polylineColorDownload).zIndex(1.0F);

                                    if (SpeedTestConstants.AppUIType.PREF_DEFAULT_UI_PHONE.getValue().equals(PreferenceHelper.getAppUI(getActivity())))
                                    {
                                        temp.width(10.0F);
                                    }
                                    else
                                    {
                                        temp.width(5.0F);
                                    }

                                    tmpOpt.add(temp);
                                }
                            }
                            catch (Exception e)
                            {
                                Log.i(this.getClass().getSimpleName(), e.getMessage(), e);
                            }
                        }

                        if (getActivity() == null || MapFragment.this.isDetached() || isCancelled()) {
                            return null;
                        }

                        // Upload coordinates

                        String rawStart3 = detail.getString("uploadLocationStart");

                        // As in the download step, a missing upload value keeps the array from an
                        // earlier step, so this segment may reuse an earlier endpoint.
                        if (rawStart3 != null && !rawStart3.isEmpty())
                        {
                            locStartArr = rawStart3.split("[" + separator + "]");
                        }

                        String rawEnd3 = detail.getString("uploadLocationEnd");

                        if (rawEnd3 != null && !rawEnd3.isEmpty())
                        {
                            locEndArr = rawEnd3.split("[" + separator + "]");
                        }

                        if (locStartArr != null && locStartArr.length == 2 &&
                            locEndArr != null && locEndArr.length == 2)
                        {
                            try
                            {
                                l = new LatLng(Double.parseDouble(locStartArr[0]), Double.parseDouble(locStartArr[1]));
                                c = new LatLng(Double.parseDouble(locEndArr[0]), Double.parseDouble(locEndArr[1]));

                                float[] results = new float[3];

                                Location.distanceBetween(l.latitude, l.longitude, c.latitude, c.longitude, results);

                                if (results[0] <= 5000)
                                {
                                    PolylineOptions temp =
                                        new PolylineOptions().add(l, c).color(polylineColorUpload).zIndex(1.0F);

                                    if (SpeedTestConstants.AppUIType.PREF_DEFAULT_UI_PHONE.getValue().equals(PreferenceHelper.getAppUI(getActivity())))
                                    {
                                        temp.width(10.0F);
                                    }
                                    else
                                    {
                                        temp.width(5.0F);
                                    }

                                    tmpOpt.add(temp);
                                }
                            }
                            catch (Exception e)
                            {
                                Log.i(this.getClass().getSimpleName(), e.getMessage(), e);
                            }
                        }

                        if (getActivity() == null || MapFragment.this.isDetached() || isCancelled()) {
                            return null;
                        }

                        // Get RTT coordinates

						String rawStart4 = detail.getString("rttLocationStart");

						// RTT segments use the same color as FCT segments; missing values again
						// keep the earlier arrays.
						if (rawStart4 != null && !rawStart4.isEmpty())
						{
							locStartArr = rawStart4.split("[" + separator + "]");
						}

						String rawEnd4 = detail.getString("rttLocationEnd");

						if (rawEnd4 != null && !rawEnd4.isEmpty())
						{
							locEndArr = rawEnd4.split("[" + separator + "]");
						}

						if (locStartArr != null && locStartArr.length == 2 &&
							locEndArr != null && locEndArr.length == 2)
						{
							try
							{
								l = new LatLng(Double.parseDouble(locStartArr[0]), Double.parseDouble(locStartArr[1]));
								c = new LatLng(Double.parseDouble(locEndArr[0]), Double.parseDouble(locEndArr[1]));

								float[] results = new float[3];

								Location.distanceBetween(l.latitude, l.longitude, c.latitude, c.longitude, results);

								if (results[0] <= 5000)
								{
	                                PolylineOptions temp =
	                                    new PolylineOptions().add(l, c).color(polylineColor).zIndex(1.0F);

	                                if (SpeedTestConstants.AppUIType.PREF_DEFAULT_UI_PHONE.getValue().equals(PreferenceHelper.getAppUI(getActivity())))
	                                {
	                                    temp.width(10.0F);
	                                }
	                                else
	                                {
	                                    temp.width(5.0F);
	                                }

	                                tmpOpt.add(temp);
								}
							}
							catch (Exception e)
							{
								Log.i(this.getClass().getSimpleName(), e.getMessage(), e);
							}
						}

                        if (getActivity() == null || MapFragment.this.isDetached() || isCancelled()) {
                            return null;
                        }

						// Store polylines for this test

                        loadedPolylines.put(detail.getMyTestId(), tmpOpt);

						// Initialize marker

                        String rawError = detail.getString("errorDuringTest");

                        if (rawError == null) {
                            rawError = Boolean.toString(false); // Assume no error if the value is missing
                        }

                        boolean test_error = Boolean.parseBoolean(rawError);
						String connectionType = detail.getString("connectionType");

                        double latitude = detail.getDouble("deviceLatitude");
                        double longitude = detail.getDouble("deviceLongitude");

                        LatLng coordinates = new LatLng(latitude, longitude);

						// A device location of exactly 0,0 counts as missing. Such tests get no
						// marker, no circle, no part in the bounds and cannot become the latest
						// test.
						if (coordinates.latitude == 0.0D && coordinates.longitude == 0.0D)
						{
							continue;
						}

						// Find the latest test

						if (latestDetails == null)
						{
							latestDetails = detail;
						}
						else
						{
                            long timestamp = detail.getLong("testTimestamp");
                            long latestTimestamp = latestDetails.getLong("testTimestamp");

							if (timestamp > latestTimestamp)
							{
								latestDetails = detail;
							}
						}

						// Extend the bounds by the test location

						if (southWest == null)
						{
							southWest = coordinates;
						}
						else
						{
							if (coordinates.latitude <= southWest.latitude)
							{
								southWest = new LatLng(coordinates.latitude, southWest.longitude);
							}

							if (coordinates.longitude <= southWest.longitude)
							{
								southWest = new LatLng(southWest.latitude, coordinates.longitude);
							}
						}

						if (northEast == null)
						{
							northEast = coordinates;
						}
						else
						{
							if (coordinates.latitude >= northEast.latitude)
							{
								northEast = new LatLng(coordinates.latitude, northEast.longitude);
							}

							if (coordinates.longitude >= northEast.longitude)
							{
								northEast = new LatLng(northEast.latitude, coordinates.longitude);
							}
						}

                        long seriesId = detail.getLong("testSeriesId");
                        long testId = detail.getLong("testTestId");

                        // The snippet joins its fields with the separator from the snippet format
                        // resource. The info window click, BalloonAdapter and onPostExecute all
                        // read fields by position, so the order must not change.
                        MarkerOptions markerOptions =
							new MarkerOptions()
								.position(coordinates)
								.title(getString(R.string.mapDialogTitle))
								.icon(getIcon(connectionType, test_error))
								.snippet(String.format(getString(R.string.resultInfoWindow_snippet),
									detail.getMyTestId(),   // {0} id
									seriesId,           // {1} series id
									testId,             // {2} test id
                                    detail.getLong("testTimestamp"),  // {3} timestamp
                                    test_error,         // {4} error
									detail.getLong("downloadAverage"), // {5} average download rate
									detail.getLong("uploadAverage"), // {6} average upload rate
									connectionType));   // {7} connection type

                        if (getActivity() == null || MapFragment.this.isDetached() || isCancelled()) {
                            return null;
                        }

                        // Store valid markers only

                        if (testId > 0) {
                            markerOptionsList.add(markerOptions);
                        }

                        // Create and store circle

						CircleOptions aCircle =
							new CircleOptions()
								.center(coordinates)
								.strokeColor(MapFragment.this.getResources().getColor(R.color.dorlavoDarkerBlue))
								.fillColor(MapFragment.this.getResources().getColor(R.color.dorlavoDarkerBlue_transparent_2))
								.zIndex(1.0F);

						if (SpeedTestConstants.AppUIType.PREF_DEFAULT_UI_PHONE.getValue().equals(PreferenceHelper.getAppUI(getActivity())))
						{
							aCircle.strokeWidth(2.0F);
						}
						else
						{
							aCircle.strokeWidth(1.0F);
						}

                        double deviceAccuracy = detail.getDouble("deviceAccuracy");

						// The stored accuracy becomes the radius in meters only when positive;
						// otherwise the options keep their default radius.
						if (deviceAccuracy > 0)
						{
							aCircle.radius(deviceAccuracy);
						}

						loadedCircles.put(detail.getMyTestId(), aCircle);

                        if (getActivity() == null || MapFragment.this.isDetached() || isCancelled()) {
                            return null;
                        }
					}

					Log.i(getClass().getName(), "MarkerOptions count: " + markerOptionsList.size());
				}

                if (getActivity() == null || MapFragment.this.isDetached() || isCancelled()) {
                    return null;
                }

                // Count results in database

                if (resetPagination)
                {
                    currentPage = 0;
                    pageCount = 0;

                    List<Map<String, Object>> countResult =
                        dba.query(
                            SpeedTestDBAccess.getCountColumn(),
                            "test_result",
                            filterData == null ? null : ((String) filterData[0]),
                            orderBy,
                            filterData == null ? null : ((List<String>) filterData[1]));

                    if (countResult != null && !countResult.isEmpty())
                    {
                        // The count query returns one row, and the first value of its map is taken
                        // as the total.
                        Long resultCount = (Long) countResult.get(0).values().iterator().next();

                        if (resultCount != null && resultCount > 0)
                        {
                            pageCount = resultCount / pageSize;

                            if (resultCount % pageSize != 0)
                            {
                                pageCount++;
                            }

                            currentPage = 1;

                            // Keeps at least one page whenever the count was positive.
                            if (pageCount == 0)
                            {
                                pageCount = 1;
                            }
                        }
                    }
                }
                else
                {
                    // A load that kept the page restores the flag, so later loads reset the page
                    // unless the pagination buttons clear it again.
                    resetPagination = true;
                }
			}
            catch (IllegalStateException ise)
            {
                // An IllegalStateException ends the background work early; onPostExecute still
                // draws whatever was built before it.
                Log.e(this.getClass().getName(), ise.getMessage(), ise);
            }

			return null;
		}

		/**
		 * Tests with an error get the error drawable. Otherwise the connection type is lowercased
		 * and matched by substring in this order, giving a hue. For example "LTE" gives 210 and
		 * "HSPA+" gives 120, while a null or unmatched type gets the default marker.
		 */
		private BitmapDescriptor getIcon(String connectionType, boolean error)
		{
            /*
             * Determine hue value for marker color based on the connection type.
             */

            if (error) {
                return BitmapDescriptorFactory.fromResource(R.drawable.error_marker_42);
            }

            if (connectionType == null) {
                return BitmapDescriptorFactory.defaultMarker();
            }

            connectionType = connectionType.toLowerCase(Locale.getDefault());

            if (connectionType.contains("GPRS".toLowerCase(Locale.ENGLISH))) {
                return BitmapDescriptorFactory.defaultMarker(0.0F);
            } else if (connectionType.contains("EDGE".toLowerCase(Locale.ENGLISH))) {
                return BitmapDescriptorFactory.defaultMarker(30.0F);
            } else if (connectionType.contains("UMTS".toLowerCase(Locale.ENGLISH))) {
                return BitmapDescriptorFactory.defaultMarker(60.0F);
            } else if (connectionType.contains("HSDPA".toLowerCase(Locale.ENGLISH))) {
                return BitmapDescriptorFactory.defaultMarker(120.0F);
            } else if (connectionType.contains("HSPA".toLowerCase(Locale.ENGLISH))) {
                return BitmapDescriptorFactory.defaultMarker(120.0F);
            } else if (connectionType.contains("LTE".toLowerCase(Locale.ENGLISH))) {
                return BitmapDescriptorFactory.defaultMarker(210.0F);
            } else if (connectionType.contains("WIFI".toLowerCase(Locale.ENGLISH))) {
                return BitmapDescriptorFactory.defaultMarker(240.0F);
            }

            return BitmapDescriptorFactory.defaultMarker();
		}

		@Override
		protected void onPostExecute(Void result)
		{
            // Leaves the map alone when the fragment lost its activity while loading.
            if (getActivity() == null || MapFragment.this.isDetached()) {
                return;
            }

            // The dialog is always created in onPreExecute but shown only when forceReload was
            // false, so it is dismissed only if showing.
            if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			super.onPostExecute(result);

            if (getActivity() == null || MapFragment.this.isDetached()) {
                return;
            }

            // A cancelled task must not replace the markers of the newer load.
            if (isCancelled()) {
				return;
			}

			// Clear old markers

            googleMap.clear();

            // These maps were emptied in onPreExecute, so after the copy they hold only this
            // load's tests.
            polylinesByTest.putAll(loadedPolylines);
            circlesByTest.putAll(loadedCircles);

			// Create and set markers from markerOptions

            String sep = "[" + (MapFragment.this.getActivity().getString(R.string.resultInfoWindow_snippet_sep)) + "]";

			for (MarkerOptions markerOptions : markerOptionsList)
			{
				if (getActivity() == null || MapFragment.this.isDetached()) {
                    return;
                }

				// Clear the map if the task is canceled

				if (isCancelled())
				{
                    googleMap.clear();
					return;
				}
				
				// Marker

				long markerId = -1;

				try
				{
					// The row id is read back from the snippet's first field. A failed parse
					// stores the marker under -1.
					markerId = Long.parseLong(markerOptions.getSnippet().split(sep)[0]);
				}
				catch (NumberFormatException nfe)
				{
					Log.i(this.getClass().getSimpleName(), nfe.getMessage(), nfe);
				}

                Marker marker = googleMap.addMarker(markerOptions);

				markersByTest.put(markerId, marker);
			}

            if (getActivity() == null || MapFragment.this.isDetached()) {
                return;
            }

            // Type 0 with kept overlay options means OSM is selected, so the overlay removed by
            // clear() is added again.
            if (googleMap.getMapType() == 0 && tileOverlayOptions != null) {
                // Add tile overlay added previously
                tileOverlay = googleMap.addTileOverlay(tileOverlayOptions);
            }

            // Passing true updates the page labels even though this task still counts as running.
            updatePaginationControls(true);

			progressDialog = null;
			markerOptionsList = null;

			// Only the first load, or the first after clearCenterRequest, moves the camera; later
			// loads keep the user's view.
			if (centerTask == null)
			{
                LatLng latestCoordinates = null;
                if (latestDetails != null)
                {
                    double latitude = latestDetails.getDouble("deviceLatitude");
                    double longitude = latestDetails.getDouble("deviceLongitude");

                    latestCoordinates = new LatLng(latitude, longitude);
                }

				// With no explicit center, CenterTask falls back to the bounds and then to the
				// device location.
				centerTask = new CenterTask(getActivity(), centerOnDevice ? latestCoordinates : null);
				centerTask.setSouthWest(southWest);
				centerTask.setNorthEast(northEast);
				centerTask.execute();

				// Centering on the latest test happens only once per request.
				centerOnDevice = false;
			}
		}

		@Override
		protected void onCancelled()
		{
			// With cancel(true), onCancelled runs instead of onPostExecute, so the dialog must be
			// closed here as well.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}

		@Override
		protected void onPreExecute()
		{
            // The early returns here skip setting the separator and clearing old results.
            if (getActivity() == null || MapFragment.this.isDetached()) {
                return;
            }

			if (isCancelled())
			{
				return;
			}

			super.onPreExecute();

			// Show loading status/progress message

			progressDialog = new ProgressDialog(MapFragment.this.getActivity(), R.style.dorlavoDialog);
			// The dialog cannot be dismissed by the user. It closes only in onPostExecute or onCancelled.
			progressDialog.setCancelable(false);
			progressDialog.setMessage(MapFragment.this.getText(R.string.mapFragment_filter_message));

			if (!forceReload)
			{
				// The body and message view ids are looked up in the platform's own resources so
				// the dialog's built-in views can be restyled; if they are not found the null
				// checks skip the styling.
				int bodyId = Resources.getSystem().getIdentifier("body", "id", "android");
				int messageId = Resources.getSystem().getIdentifier("message", "id", "android");

				progressDialog.show();

                if (getActivity() == null || MapFragment.this.isDetached()) {
                    return;
                }

				if (isCancelled())
				{
					return;
				}

                if (this.progressDialog != null && this.progressDialog.getWindow() != null)
                {
                    View body = this.progressDialog.getWindow().findViewById(bodyId);

                    if( body != null )
                    {
                        body.setBackgroundResource(R.drawable.toast_bg_shape);
                    }

                    View message = this.progressDialog.getWindow().findViewById(messageId);

                    if( message != null )
                    {
                        ((TextView) message).setTextColor(MapFragment.this.getActivity().getResources().getColor(R.color.dorlavoDarkBlue));
                    }
                }
			}

            if (getActivity() == null || MapFragment.this.isDetached()) {
                return;
            }

			if (isCancelled())
			{
				return;
			}

			// Clear old results

			separator = getString(R.string.details_locationValue_separator);

			// All markers, lines, circles and stored options are cleared before the new query, so
			// marker clicks cannot find tests from the old page.
			if (googleMap != null) {
                googleMap.clear();
            }

            // The overlay is removed but its options are kept, so onPostExecute can add it again.
            if (tileOverlay != null) {
                tileOverlay.remove();
            }

            markerOptionsList.clear();

			polylinesByTest.clear();
			overlays.clear();

			markersByTest.clear();
			circlesByTest.clear();

			if (accuracyCircle != null) {
                accuracyCircle.remove();
            }

            // Cleared so showAccuracyCircle does not try to remove a circle that is already gone.
            accuracyCircle = null;
		}
    }

    /**
     * Removes the lines currently drawn and draws the stored segments of one test. A test with no
     * entry, or with an empty list, ends with no lines shown.
     */
    private void showTestLines(final long testId)
    {
        // Show test polyline

        List<PolylineOptions> testPolylines = polylinesByTest.get(testId);

        for (Polyline polyline : overlays)
        {
            polyline.remove();
        }

        overlays.clear();

        if (testPolylines == null)
        {
            return;
        }

        for (PolylineOptions testPolyline : testPolylines)
        {
            Polyline polyline = googleMap.addPolyline(testPolyline);
            overlays.add(polyline);
        }
    }

    /**
     * Removes the current circle and draws the one stored for the test. If there is none, the old
     * circle is still removed but the field keeps its reference.
     */
    private void showAccuracyCircle(final long testId)
    {
        // Clear previous accuracy circle

        if (accuracyCircle != null)
        {
            accuracyCircle.remove();
        }

        CircleOptions accuracyCircleOpt = circlesByTest.get(testId);

        if (accuracyCircleOpt == null)
        {
            return;
        }

        accuracyCircle = googleMap.addCircle(accuracyCircleOpt);
    }

    /**
     * Wraps a string resource in the app's toast layout for revealMarker.
     */
    private View buildMessageViewFromResource(int id)
    {
        String message = getString(id);

        return buildMessageView(message);
    }

    private View buildMessageView(String message)
    {
        LinearLayout toastView = new LinearLayout(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The layout is inflated into a new LinearLayout with attach set to true, and the wrapper
        // is returned.
        View content = inflater.inflate(R.layout.toast_message, toastView, true);

        TextView messageView = (TextView) content.findViewById(R.id.textView_toast_message);
        messageView.setText(message);

        return toastView;
    }

    /**
     * Reads the available series ids and server names, passes them and the current filters to the
     * dialog, and reloads when OK is pressed.
     */
    private void showFilterDialog()
	{
        SpeedTestDBAccess dba = SpeedTestDBAccess.getInstance(getActivity());

        Set<Long> ids = dba.getDistinctSeriesIds();
        Set<String> servers = dba.getServerNames((String) null, null);

		FragmentManager fm = MapFragment.this.getFragmentManager();
		FilterDialogFragment dialog = new FilterDialogFragment();

		dialog.setAvailableSeries(ids);
		dialog.setAvailableServer(servers);
		dialog.setFilterEnums(filterEnums);
		dialog.setFilterSeries(filterSeries);
		dialog.setFilterServer(filterServers);
		dialog.setErrorFilter(errorFilter);
		dialog.setOnOkClickHandler(
			new IAdditionalHandler()
		{
			@Override
			public void handle(Object... args)
			{
				// The handler receives its arguments in this order: filter enums, series, error
				// filter, servers.
				filterEnums = (Set<FilterEnum>) args[0];
				filterSeries = (Set<Long>) args[1];
				errorFilter = (FilterEnum) args[2];
				filterServers = (Set<String>) args[3];

				// A filter change is started by the user, so this load shows the progress dialog
				// and starts from page 1.
				forceReload = false;

                setResetPagination(true);

                ensureMapFragment();

				// Other listeners get the new filters through an updateFilter event, in the same
				// order the handler received them.
				Object[] filterData = new Object[4];
				filterData[0] = filterEnums;
				filterData[1] = filterSeries;
				filterData[2] = errorFilter;
				filterData[3] = filterServers;

				EventHandler.getInstance().dispatch(filterData, EventConstants.updateFilter);
			}
		});

		dialog.show(fm, null);
	}

    /**
     * Used when the pagination panel opens; show=false leaves the labels unchanged while a load
     * runs.
     */
    private void refreshPagination()
    {
        updatePaginationControls(false);
    }

    /**
     * Enables the left arrow only above page 1 and the right arrow only below pageCount. Page 1 of
     * 3 enables only right, 3 of 3 only left, and the 0/0 state disables both. The click listeners
     * are replaced on every call.
     */
    private void updatePaginationControls(boolean show)
    {
        final LinearLayout paginationView = (LinearLayout) rootView.findViewById(R.id.container_map_pagination);
        TextView pageFrom, pageTo;

        final IAdditionalHandler paginationHandler = createPaginationHandler();

        pageFrom = (TextView) paginationView.findViewById(R.id.from);
        pageTo = (TextView) paginationView.findViewById(R.id.to);
        Button buttonLeft = (Button) paginationView.findViewById(R.id.toLeft);

        if (buttonLeft != null)
        {
            buttonLeft.setEnabled(currentPage > 1);

            buttonLeft.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The page changes before the reload, so the new LoadTask uses it for the
                    // offset.
                    currentPage -= 1;

                    if (paginationHandler != null) {
                        paginationHandler.handle();
                    }
                }
            });
        }

        final Button buttonRight = (Button) paginationView.findViewById(R.id.toRight);

        if (buttonRight != null)
        {
            buttonRight.setEnabled(currentPage < pageCount);

            buttonRight.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    currentPage += 1;

                    if (paginationHandler != null) {
                        paginationHandler.handle();
                    }
                }
            });
        }

        // During a running load with show=false, the arrows are disabled so a second page change
        // cannot start while the first loads, and the labels keep their old values.
        if (loadTask != null && AsyncTask.Status.RUNNING == loadTask.getStatus() && !show)
        {
            buttonLeft.setEnabled(false);
            buttonRight.setEnabled(false);
        }
        else
        {
            pageFrom.setText(Long.toString(currentPage));
            pageTo.setText(Long.toString(pageCount));
        }
    }

    /**
     * Reloads the map for the page just chosen. forceReload false shows the progress dialog, and
     * resetPagination false keeps the page and skips the count query.
     */
    private IAdditionalHandler createPaginationHandler()
    {
        return new IAdditionalHandler()
        {
            @Override
            public void handle(Object... args)
            {
                forceReload = false;
                setResetPagination(false);

                ensureMapFragment();
            }
        };
    }

	/**
	 * Cancels any running load and starts a new one from page 1; forced=true hides the progress
	 * dialog. The method always returns true.
	 */
	public boolean reload(boolean forced)
	{
		this.forceReload = forced;

		// Only the newest task's results should reach the map, so any older one is cancelled
		// first.
		if (loadTask != null && !loadTask.isCancelled())
		{
			loadTask.cancel(true);
		}

        // When reloading, always reset pagination

        setResetPagination(true);

		loadTask = new LoadTask();
		loadTask.execute();

		return true;
	}

	/**
	 * Replaces all filter and sort fields with the given objects, without copying them, then
	 * reloads from page 1 in the same way as reload.
	 */
	public boolean reloadWithFilters(boolean forced,
		Set<FilterEnum> filterEnums, Set<Long> filterSeries, FilterEnum errorFilter, Set<String> filterServers,
		SortEnum currentSorting, SortEnum sortOrder)
	{
		this.filterEnums = filterEnums;
		this.filterSeries = filterSeries;
		this.filterServers = filterServers;
		this.errorFilter = errorFilter;

		this.currentSorting = currentSorting;
		this.sortOrder = sortOrder;

		this.forceReload = forced;

		if (loadTask != null && !loadTask.isCancelled())
		{
			loadTask.cancel(true);
		}

        // When reloading, always reset pagination

        setResetPagination(true);

		loadTask = new LoadTask();
		loadTask.execute();

		return true;
	}
}
