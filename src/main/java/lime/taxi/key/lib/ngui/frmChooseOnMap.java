/*
 * Lets the user pick an address by panning a map or by having the device location detected, then
 * hands the chosen address on to the order being composed. On start, a detecting loop enqueues a
 * LocationDetectTask and reposts itself every 3 seconds until an address is found, no provider
 * exists, or the user touches the map. A drag instead schedules, 300 ms after the finger lifts, a
 * nearest-address search at the map centre, which falls back to reverse geocoding. Results arrive
 * through onTaskFinished, are matched to the latest request id, and are shown through
 * updateAddress and showState. The OK button passes the selected address to the address provider,
 * which may open a comment step before the address is saved by identifier or as a favourite.
 */
package lime.taxi.key.lib.ngui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import lime.taxi.key.id52.R;
import lime.taxi.key.lib.dao.ComposingOrderData;
import lime.taxi.key.lib.dao.Settings;
import lime.taxi.key.lib.ngui.address.AbstractAddress;
import lime.taxi.key.lib.ngui.address.AddressDisplay;
import lime.taxi.key.lib.ngui.address.AddressHolder;
import lime.taxi.key.lib.ngui.address.AddressItem;
import lime.taxi.key.lib.ngui.address.BaseAddress2;
import lime.taxi.key.lib.ngui.address.CustomMapAddress;
import lime.taxi.key.lib.ngui.address.NullAddress;
import lime.taxi.key.lib.ngui.address.source.AddressHistoryManager;
import lime.taxi.key.lib.ngui.address.source.AddressSource;
import lime.taxi.key.lib.ngui.map.LocationRequester;
import lime.taxi.key.lib.ngui.map.MapRouteHelper;
import lime.taxi.key.lib.ngui.map.PermissionHelper;
import lime.taxi.key.lib.ngui.map.SnackbarHelper;
import lime.taxi.key.lib.ngui.suggest.IdentSearchMode;
import lime.taxi.key.lib.ngui.suggest.callback.CommentFragment;
import lime.taxi.key.lib.ngui.suggest.callback.CommentParent;
import lime.taxi.key.lib.service.task.LocationDetectTask;
import lime.taxi.key.lib.service.task.NearestAddressTask;
import lime.taxi.key.lib.service.task.PointAddressTask;
import lime.taxi.key.lib.utils.AppLogger;
import lime.taxi.key.lib.utils.MapUtils;
import lime.taxi.taxiclient.webAPIv2.Point;

/**
 * Acts as the CommentParent of a CommentFragment opened from selectAddress, so that fragment's
 * submission comes back through onCommentSubmitted.
 */
public class frmChooseOnMap extends MapFragmentBase implements CommentParent
{
    /**
     * Packs the three arguments into one serializable ValuePair under the "param" key.
     * onCreateView reads it back into sourceId, identifier and forceAddressMode and throws if it
     * is absent, so the fragment must be created through this factory.
     */
    public static frmChooseOnMap newInstance(String sourceId, String identifier, boolean forceAddressMode)
    {
        ValuePair param = new ValuePair(sourceId, identifier, forceAddressMode);
        Bundle bundle = new Bundle();
        bundle.putSerializable("param", param);

        frmChooseOnMap frm = new frmChooseOnMap();
        frm.setArguments(bundle);

        return frm;
    }

    @BindView(R.id.tvFirstLine) TextView tvFirstLine;
    @BindView(R.id.tvSecondLine) TextView tvSecondLine;
    @BindView(R.id.ivIcon) ImageView ivIcon;

    private Unbinder unbinder;
    private ComposingOrderData orderData;
    private String sourceId;
    private String identifier;
    private boolean forceAddressMode;
    private MapRouteHelper markerHelper;
    /**
     * The address the OK button would submit. NULL_ADDRESS, always compared by identity here,
     * means nothing is selected (searching, not found or unsupported district).
     */
    private AbstractAddress selectedAddress = AbstractAddress.NULL_ADDRESS;
    private LocationManager locationManager;
    /**
     * Set only when a finger lifts off the map. Every camera move made by code clears it first, so
     * camera-change callbacks caused by those moves do not start another address lookup.
     */
    private boolean userMoved = false;
    /**
     * Ids of the latest enqueued task of each kind. onTaskFinished ignores results whose id no
     * longer matches, so a newer request supersedes an older one still running.
     */
    private int currentLocationRequestId = -999;
    private int nearbyRequestId = -999;
    private int reverseGeocodeRequestId = -999;
    /**
     * Runs the 3-second repeats of the detecting loop; its callbacks are removed in onPause and
     * onStop.
     */
    private Handler handler = new Handler();
    /**
     * True once automatic detection must no longer move the map or replace the address: after a
     * map touch, an OK press, a found address, a missing provider or a preset address for the
     * identifier.
     */
    private boolean detectingLoopStopped = false;
    private MapboxMap mapboxMap;
    private LocationRequester geoWarning;

    /**
     * Initialised with the field, before onCreate runs. It is shared with the comment and
     * favourite steps, which read the address and comment back from it.
     */
    AddressSource addressProvider = getServiceLocator().getSettings().getAddressProvider();

    /**
     * Fires after every camera change, including ones made by code; scheduleAddressLookup returns
     * early unless userMoved is set.
     */
    private MapView.OnCameraDidChangeListener cameraChangeListener = flag -> scheduleAddressLookup();

    /**
     * While the camera is still moving, any pending centre lookup is dropped, so the lookup only
     * runs after movement settles.
     */
    private MapView.OnCameraIsChangingListener mapClickListener = () -> cancelPendingMove();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Restored from the saved state so a recreated fragment does not restart detection that
        // the user already interrupted.
        detectingLoopStopped = false;
        if (savedInstanceState != null)
            detectingLoopStopped = savedInstanceState.getBoolean("isDetectingLoopStopped", false);
        orderData = getServiceLocator().getAppState().COMPOSINGORDER.getComposingOrderData();

        geoWarning = new LocationRequester(getActivity(), this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful activity result for this request code restarts location detection.
        if(requestCode == 1000 && resultCode == Activity.RESULT_OK) {
            requestCurrentLocation();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (outState != null)
            outState.putBoolean("isDetectingLoopStopped", detectingLoopStopped);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Reset so a rebuilt view does not treat the first camera callback as a user drag.
        userMoved = false;
        View fragmentView = inflater.inflate(R.layout.frmchooseonmap, container, false);
        unbinder = ButterKnife.bind(this, fragmentView);

        Bundle bundle = getArguments();
        if (bundle != null && bundle.containsKey("param"))
        {
            ValuePair param = (ValuePair) bundle.get("param");

            sourceId = param.name;
            identifier = param.value;
            forceAddressMode = param.enabled;
        }
        else
            throw new IllegalStateException("params not found");

        return fragmentView;
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        ivCurrent.setVisibility(View.VISIBLE);

        // Any touch stops the detecting loop. Moving a finger cancels a pending lookup and shows
        // the searching state; lifting it marks the move as the user's and schedules a lookup at
        // the new centre. Returning false lets the map still handle the gesture.
        mapView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                detectingLoopStopped = true;
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        cancelPendingMove();
                        updateAddress(null);
                        break;
                    case MotionEvent.ACTION_UP:
                        userMoved = true;
                        scheduleAddressLookup();
                        break;
                }
                return false;
            }
        });
        mapView.addOnCameraDidChangeListener(cameraChangeListener);
        mapView.addOnCameraIsChangingListener(mapClickListener);

        // init markers
        markerHelper = new MapRouteHelper(mapView);
        ivCurrent.setImageBitmap(markerHelper.getIconFactory().getManIcon().getBitmap());

        enableLocationUpdates();

        // mapboxMap is assigned only once the style has loaded and stays null until then, so the
        // other methods check it before use. The camera then goes to the selected address, or is
        // reset when there is none.
        mapView.getMapAsync(map -> map.setStyle(getResources().getString(R.string.mapbox_lime_styleUrl), style ->
        {
            mapboxMap = map;
            moveCameraToAddress();
            map.setMaxZoomPreference(17.0);
            MapUtils.setupUiSettings(map.getUiSettings());
        }));

        // Without the permission, locationManager stays null, so enableLocationUpdates reports no
        // providers until onRequestPermissionsResult with code 201 creates it.
        if (hasPermission(Manifest.permission.ACCESS_FINE_LOCATION))
            locationManager = (LocationManager) ClientApplication.getInstance().getSystemService(Context.LOCATION_SERVICE);
        else
            requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, 201);

        // Starts in the not-found state; onStart or onResume may replace it right after.
        showState(notFoundState);
    }

    @Override public void onDestroyView()
    {
        super.onDestroyView();
        mapboxMap = null;
        markerHelper = null;
        unbinder.unbind();
        ivCurrent.setVisibility(View.GONE);

        mapView.setOnTouchListener(null);
        mapView.removeOnCameraDidChangeListener(cameraChangeListener);
        mapView.removeOnCameraIsChangingListener(mapClickListener);
    }

    @OnClick(R.id.fbCurrentLocation)
    void onCurrentLocationClick()
    {
        requestCurrentLocation();
    }

    @OnClick(R.id.btnOK)
    void onOkClick()
    {
        // With nothing selected yet, only a hint is shown.
        if (selectedAddress == AbstractAddress.NULL_ADDRESS)
            SnackbarHelper.showText(getView(), getString(R.string.frmfrommap_addressnotchoosed));
        else
            selectAddress(selectedAddress);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // When no location provider can be enabled, the location prompt is shown at most once per
        // 6 hours: 6*60*60*1000 = 21,600,000 ms since the time stored in settings.
        if (!enableLocationUpdates())
        {
            final long now = System.currentTimeMillis();
            long lastShowGeoWarningTime = getServiceLocator().getSettings().getLastShowGeoWarningTime();
            if ((now - lastShowGeoWarningTime) > 6 * 60 * 60 * 1000) // 6 часов
            {
                getServiceLocator().getSettings().setLastShowGeoWarningTime(now);
                geoWarning.requestLocation();
            }
        }

        // With no identifier, or for a favourite, address stays null. Null is not a NullAddress,
        // so updateAddress(null) then shows the searching state. A stored address for the
        // identifier is shown unless it is a NullAddress.
        AbstractAddress address = null;
        if (identifier != null && !identifier.equals("ident_favorite"))
            address = orderData.getAddressByIdent(identifier).getAddress();

        if(!(address instanceof NullAddress))
            updateAddress(address);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Drops the pending detecting-loop repost. The delayed centre lookup lives on delayHandler
        // and guards itself with isStarted.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // An address already stored for this identifier takes priority over detection, so the loop
        // is not started.
        if (identifier != null && !identifier.equals("ident_favorite"))
            if (orderData.getAddressByIdent(identifier).getAddress() != AbstractAddress.NULL_ADDRESS)
                detectingLoopStopped = true;
        if (!detectingLoopStopped)
        {
            updateAddress(null);
            startLocationSearch();
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        handler.removeCallbacksAndMessages(null);
        disableLocationUpdates();
    }

    @Override
    protected void onTaskFinished(int id, Runnable task)
    {
        // Each branch checks both the task type and the latest id, so results of superseded
        // requests are ignored.
        if (task instanceof LocationDetectTask && id == currentLocationRequestId)
            handleLocationResult(id, (LocationDetectTask) task);
        if (task instanceof NearestAddressTask && id == nearbyRequestId)
            handleNearbyResult((NearestAddressTask) task);
        // On a reverse-geocode result, a found address is shown and the camera slides to it
        // without triggering a new lookup. NULL_ADDRESS is treated as an unsupported district: it
        // clears both the selection and the order's from-address.
        if (task instanceof PointAddressTask && id == reverseGeocodeRequestId)
        {
            PointAddressTask t = (PointAddressTask)task;
            if (t.address != AbstractAddress.NULL_ADDRESS)
            {
                updateAddress(t.address);
                Point pos = t.address.toPoint();
                if (mapboxMap != null && pos != null)
                {
                    userMoved = false;
                    mapboxMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(pos.getLat(), pos.getLon())));
                }
            }
            else
            {
                ComposingOrderData orderData = getServiceLocator().getAppState().COMPOSINGORDER.getComposingOrderData();
                selectedAddress = AbstractAddress.NULL_ADDRESS;
                orderData.setAddressFrom(AbstractAddress.NULL_ADDRESS);

                showState(unsupportedDistrictState);
            }
        }
        super.onTaskFinished(id, task);
    }

    /**
     * Registers the shared location listener with each enabled provider, network and GPS, with no
     * minimum time or distance, and seeds the service locator with that provider's last known fix.
     * When both are enabled, the GPS fix is stored last. Returns false when neither is enabled or
     * locationManager is still null.
     */
    @SuppressLint("MissingPermission")
    private boolean enableLocationUpdates()
    {
        AppLogger.getInstance().trace();
        boolean hasProviders = false;
        if (locationManager != null)
        {
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
            {
                locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER,
                        0, 0, getServiceLocator().getLocationListener());
                getServiceLocator().setLocation(locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
                hasProviders = true;
            }
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            {
                locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER,
                        0, 0, getServiceLocator().getLocationListener());
                getServiceLocator().setLocation(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
                hasProviders = true;
            }
        }
        return hasProviders;
    }

    private void disableLocationUpdates()
    {
        if (locationManager != null)
            locationManager.removeUpdates(getServiceLocator().getLocationListener());
    }

    /**
     * Stops detection, then asks the address provider to check the address under forceAddressMode.
     * When that returns true, the fragment from searchWithFlags is opened, and a CommentFragment
     * gets this as parent so it reports back through onCommentSubmitted. When false,
     * onCommentSubmitted runs at once.
     */
    private void selectAddress(AbstractAddress address)
    {
        detectingLoopStopped = true;
        if (addressProvider.setAddressAndCheck(address, forceAddressMode))
        {
            android.support.v4.app.Fragment fragment = addressProvider.searchWithFlags(sourceId, new IdentSearchMode(identifier), false, true);

            if (fragment instanceof CommentFragment)
                ((CommentFragment) fragment).parent = this;

            addFragmentDefault(fragment);
        }
        else
            onCommentSubmitted();

    }

    /**
     * Records the address in the history and stores it in the composing order under the identifier
     * this screen was opened for.
     */
    private void saveAddressByIdent(AbstractAddress address)
    {
        AddressHistoryManager.getInstance().updateHistory(new AddressHolder(address));
        getServiceLocator().getAppState().COMPOSINGORDER.getComposingOrderData().setAddressByIdent(address, identifier);
    }

    /**
     * Resets frmRedirect's singletons and returns the back stack to the entry named by sourceId;
     * the host activity must be a frmRedirect. It then notifies subscribers over EventBus, and the
     * ChoosedAddressEvent is sticky so a subscriber that registers later still receives it.
     */
    private void openNextScreen()
    {
        frmRedirect.resetSingletons();
        ((frmRedirect) getActivity()).popBackStackTo(sourceId);
        de.greenrobot.event.EventBus.getDefault().post(new AddressChoiceHolder(true));
        de.greenrobot.event.EventBus.getDefault().postSticky(new OrderAddressFragment.ChoosedAddressEvent(true));
    }

    /**
     * Three cases. Null shows the searching state and NULL_ADDRESS the not-found state; both clear
     * the selection. Any other address becomes the selection. A CustomMapAddress with an empty
     * subtitle is shown through a new AddressItem carrying its icon, detail and key plus two empty
     * strings. Otherwise the second line shows the organisations line when it is non-empty and
     * differs from the info's second line, else the item's detail.
     */
    protected void updateAddress(AbstractAddress address)
    {
        // Read before the null checks; instanceof is false for null, so org then stays null.
        String org = null;
        if(address instanceof BaseAddress2)
            org = ((BaseAddress2)address).getInfo().getSecondLineOrgs();

        if (address == null)
        {
            selectedAddress = AbstractAddress.NULL_ADDRESS;
            showState(searchingState);
            return;
        }
        if (address == AbstractAddress.NULL_ADDRESS)
        {
            selectedAddress = AbstractAddress.NULL_ADDRESS;
            showState(notFoundState);
            return;
        }

        selectedAddress = address;
        if(selectedAddress instanceof CustomMapAddress && TextUtils.isEmpty(selectedAddress.toAddressItem().getSubtitle()))
        {
            showState(new AddressItem(selectedAddress.toAddressItem().getIconRes(), "", selectedAddress.toAddressItem().getDetail(), "", selectedAddress.toAddressItem().getKey()));
        }
        else
        {
            showState(selectedAddress.toAddressItem());
            if (!TextUtils.isEmpty(org) && !org.equals(((BaseAddress2) address).getInfo().getSecondLine()))
                tvSecondLine.setText(org);
            else
                tvSecondLine.setText(selectedAddress.toAddressItem().getDetail());
        }
    }

    /**
     * Fills the two text lines and the icon from any display source; a null icon resource sets
     * background 0, which removes the icon.
     */
    void showState(AddressDisplay display)
    {
        tvFirstLine.setText(display.getSubtitle());
        tvSecondLine.setText(display.getDetail());
        if (display.getIconRes() != null)
            ivIcon.setBackgroundResource(display.getIconRes());
        else
            ivIcon.setBackgroundResource(0);
    }

    /**
     * Runs once the map style is ready. It jumps without animation to the selection at zoom 16, or
     * resets the camera through the marker helper when the selection has no point. userMoved is
     * cleared in both cases so this move starts no lookup.
     */
    private void moveCameraToAddress()
    {
        Point pos = selectedAddress.toPoint();
        if (pos != null)
        {
            userMoved = false;
            mapboxMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(pos.getLat(), pos.getLon()), 16));
        }
        else
        {
            userMoved = false;
            if (markerHelper != null)
                markerHelper.resetCamera();
        }
    }

    /**
     * Shown while a location detection or centre lookup is in progress.
     */
    AddressDisplay searchingState = new AddressDisplay() {
        @Override
        public Integer getIconRes()
        {
            return R.drawable.ic_search_holo_light;
        }

        @Override
        public String getSubtitle()
        {
            return getString(R.string.frmfrommap_addresssearching);
        }

        @Override
        public String getTitle()
        {
            return "";
        }

        @Override
        public String getDetail()
        {
            return " ";
        }
    };

    AddressDisplay notFoundState = new AddressDisplay() {
        @Override
        public Integer getIconRes()
        {
            return R.drawable.ic_information_outline;
        }

        @Override
        public String getSubtitle()
        {
            return getString(R.string.frmfrommap_addressnotfound);
        }

        @Override
        public String getDetail()
        {
            return getString(R.string.frmfrommap_addresstrysearchnear);
        }

        @Override
        public String getTitle()
        {
            return "";
        }
    };

    /**
     * Shown when reverse geocoding returns NULL_ADDRESS, which onTaskFinished treats as a district
     * that is not supported.
     */
    AddressDisplay unsupportedDistrictState = new AddressDisplay() {
        @Override
        public Integer getIconRes()
        {
            return R.drawable.ic_information_outline;
        }

        @Override
        public String getSubtitle()
        {
            return getString(R.string.frmfrommap_addressnotfound);
        }

        @Override
        public String getDetail()
        {
            return getString(R.string.frmfrommap_districtnotsupported);
        }

        @Override
        public String getTitle()
        {
            return "";
        }
    };

    /**
     * Kept separate from handler so cancelling a pending centre lookup leaves the detecting loop's
     * repost untouched.
     */
    Handler delayHandler = new Handler();

    void cancelPendingMove()
    {
        delayHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Debounces map movement. Each call cancels the previous pending lookup. Only a move flagged
     * by userMoved shows the searching state and queues a lookup 300 ms later, which runs only
     * while the fragment is started.
     */
    void scheduleAddressLookup()
    {
        cancelPendingMove();
        if (!userMoved)
            return;
        updateAddress(null);
        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isStarted())
                    lookupAddressAtCenter();
            }
        }, 300);
    }

    /**
     * Clears userMoved before enqueueing, so repeated callbacks for the same move do not queue
     * duplicate searches.
     */
    protected void lookupAddressAtCenter()
    {
        if (!userMoved)
            return;
        if (mapboxMap == null)
            return;

        AppLogger.getInstance().trace();
        userMoved = false;

        LatLng center = mapboxMap.getCameraPosition().target;
        if (center != null)
        {
            double pixelScale = mapboxMap.getProjection().getMetersPerPixelAtLatitude(center.getLatitude());
            // a quarter of the map width, but not less than the closest search range
            double radius = Math.max(mapView.getWidth() * pixelScale / 4000.0, Settings.CLOSEST_RANGE_SEARCH_KM);
            // For example, a 1080-pixel-wide map at 2 metres per pixel spans 2160 m, and 2160 /
            // 4000 = 0.54 km, unless the minimum range is larger.
            nearbyRequestId = enqueueTask(new NearestAddressTask(center, radius));
        }
        else
            updateAddress(AbstractAddress.NULL_ADDRESS);
    }

    /**
     * A found nearest address is shown and centred without triggering a lookup. When none lies in
     * range, a reverse geocode of the same location is queued instead, and its result is handled
     * in onTaskFinished.
     */
    private void handleNearbyResult(NearestAddressTask task)
    {
        if (task.address != AbstractAddress.NULL_ADDRESS)
        {
            updateAddress(task.address);
            Point pos = task.address.toPoint();
            if (mapboxMap != null && pos != null)
            {
                userMoved = false;
                mapboxMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(pos.getLat(), pos.getLon())));
            }
        }
        else
        {
            reverseGeocodeRequestId = enqueueTask(new PointAddressTask(task.getLocation()));
        }
    }

    /**
     * Handles the current-location button. It asks for the permission if missing, then restarts
     * the detecting loop when a location provider exists, or shows the location prompt otherwise.
     */
    private void requestCurrentLocation()
    {
        if (!hasPermission(Manifest.permission.ACCESS_FINE_LOCATION))
            requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, 201);

        AppLogger.getInstance().trace();
        if (LocationDetectTask.hasLocationProvider())
        {
            detectingLoopStopped = false;
            updateAddress(null);
            startLocationSearch();
        }
        else
            geoWarning.requestLocation();
    }

    /**
     * Each round cancels a pending centre lookup, re-registers location updates and enqueues a new
     * detection task whose id replaces the previous one.
     */
    private void startLocationSearch()
    {
        AppLogger.getInstance().trace();
        cancelPendingMove();
        enableLocationUpdates();
        currentLocationRequestId = enqueueTask(new LocationDetectTask());
    }

    /**
     * Ignored once detection was stopped, for example by a touch while the task ran. An exact or
     * nearest address ends the loop and is centred at a zoom fitted to the fix accuracy, or at 16
     * without a fix. A bare location shows not-found and keeps the loop running, and so does a
     * result with no coordinates. No provider ends the loop.
     */
    private void handleLocationResult(int id, LocationDetectTask task)
    {
        AppLogger.getInstance().trace();
        cancelPendingMove();
        if (detectingLoopStopped)
            return;
        switch (task.state)
        {
            case FOUND_ADDRESS_EXACT: // address found immediately, no need for detecting loop check
            case FOUND_ADDRESS_NEAREST:
                detectingLoopStopped = true;
                updateAddress(task.nearestAddress);
                Point pos = task.nearestAddress.toPoint();
                if (mapboxMap != null && pos != null)
                {
                    Location lastLocation = getServiceLocator().getLastLocation();
                    float zoom = lastLocation != null
                            ? calculateZoom(lastLocation.getAccuracy(), lastLocation.getLatitude())
                            : 16;
                    userMoved = false;
                    mapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(pos.getLat(), pos.getLon()), zoom), 1000);
                }
                break;

            case FOUND_LOCATION: // location found, no address
                Location lastLocation = getServiceLocator().getLastLocation();
                if (mapboxMap != null && lastLocation != null)
                {
                    updateAddress(AbstractAddress.NULL_ADDRESS);

                    userMoved = false;
                    float zoom = calculateZoom(lastLocation.getAccuracy(), lastLocation.getLatitude());
                    mapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()), zoom), 1000);
                }
                break;

            case FAIL_NO_COORD:
                updateAddress(AbstractAddress.NULL_ADDRESS);
                break;

            case FAIL_NO_PROVIDER:
                detectingLoopStopped = true;
                updateAddress(AbstractAddress.NULL_ADDRESS);
                break;
        }

        // Repeats detection after 3000 ms while the loop runs. The flag is checked again when the
        // runnable fires, because a touch may have stopped the loop in the meantime.
        if (!detectingLoopStopped)
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    if (detectingLoopStopped)
                        return;
                    if (isStarted())
                        startLocationSearch();
                }
            }, 3000);
    }

    /**
     * Takes log2 of mapSize / 3200 * 4e7 * cos(lat) / radius, capped at 16. A 1080-pixel side at
     * the equator with 1000 m accuracy gives log2(13500) ≈ 13.7. At latitude 60 the cosine halves
     * that to about 12.7. With 100 m accuracy the value exceeds 17 and is capped at 16.
     */
    private float calculateZoom(double radius, double lat)
    {
        double mapSize = Math.min(mapView.getWidth(), mapView.getHeight());
        double angleRadians = Math.PI * lat / 180; // cos argument in radians
        double zoom = Math.min(Math.log(mapSize / 3200d * 4E07 * Math.cos(angleRadians) / radius) / Math.log(2), 16);
        AppLogger.getInstance().debug("radius=" + radius + ", zoom=" + zoom);
        return (float)zoom;
    }

    private boolean hasPermission(String perm)
    { return PermissionHelper.getInstance().hasPermission(getContext(), perm); }

    private void requestPermission(String perm, int req)
    { PermissionHelper.getInstance().requestPermission(this, perm, req); }

    /**
     * Only request code 201, used by both permission requests here, is handled. Once the
     * permission is granted, the location manager is created and updates start.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if (requestCode == 201)
        {
            if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
                locationManager = (LocationManager) ClientApplication.getInstance().getSystemService(Context.LOCATION_SERVICE);
                enableLocationUpdates();
            }
        }
    }

    /**
     * Called directly from selectAddress or by a CommentFragment. A favourite goes through
     * updateFavoriteAddress; any other identifier is stored in the order and the screen is left.
     */
    @Override
    public void onCommentSubmitted()
    {
        if(identifier.equals("ident_favorite"))
            updateFavoriteAddress(addressProvider.getAddress());
        else
        {
            saveAddressByIdent(addressProvider.getAddress());
            openNextScreen();
        }
    }

    /**
     * With no address, the screen is just left. When a comment is present, the address is saved to
     * history under that name with the flag true, the provider is cleared and the screen is left.
     * Otherwise the address is kept in the provider and a BackStackFragment tagged
     * "favorite_address" is opened.
     */
    private void updateFavoriteAddress(AbstractAddress address)
    {
        String name = addressProvider.getComment();

        if(address == null)
            openNextScreen();
        else if(name != null)
        {
            AddressHistoryManager.getInstance().updateHistory(new AddressHolder(address, name, true));
            addressProvider.clearAddress();
            openNextScreen();
        }
        else
        {
            addressProvider.setAddress(address);
            addFragmentDefault(BackStackFragment.newInstance("favorite_address"));
        }
    }

    /**
     * EventBus main-thread handler: on a BackStackTag it re-runs the favourite flow with the
     * provider's current address and comment.
     */
    public void onEventMainThread(BackStackTag tag)
    {
        updateFavoriteAddress(addressProvider.getAddress());
    }
}
