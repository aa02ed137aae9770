package ua.fenromex.taxi.Fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CustomCap;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ua.fenromex.taxi.Common.AppPrefs;
import ua.fenromex.taxi.Common.Logs;
import ua.fenromex.taxi.Elements.BidAdapter;
import ua.fenromex.taxi.Elements.MyRecyclerViewAdapter;
import ua.fenromex.taxi.MainActivity;
import ua.fenromex.taxi.Order;
import ua.fenromex.taxi.R;

/**
 * Other classes reach this screen through the static HomeFragmentHandler below. Each message
 * "what" code selects one screen or map action.
 */
public class HomeFragment extends Fragment implements OnMapReadyCallback, View.OnClickListener {

    private Handler handler;

    /** Screen states of the order creation and control flow. */
    public enum ORDER_CREATE_STATE {
        CREATE_FIRST_STATE,
        CREATE_SECOND_STATE,
        CREATE_THIRD_STATE,
        CONTROL_FALSE_STATE,
        CONTROL_CAR_SEACH_STATE,
        CONTROL_CAR_FOUND_STATE,
        CONTROL_CAR_ARRIVED_STATE,
        CONTROL_CAR_WORK_STATE,
        SHOW_ROUTE_STATE
    };

    /**
     * Static, so the state is shared by every instance and outlives a recreated view. The handler
     * reads it, and case 20 writes it directly.
     */
    public static ORDER_CREATE_STATE current_state;


    /**
     * Replaced on every onCreateView. A sender holding an older reference still reaches the
     * fragment instance that created it.
     */
    public static Handler HomeFragmentHandler;
    private Runnable positionUpdaterRunnable;

    /**
     * Stays null until the map is delivered after getMapAsync, so every map action in the handler
     * checks it first.
     */
    private GoogleMap gMap;
    private LinearLayout la_to_address_panel;
    private TextView geoTv;
    private MyRecyclerViewAdapter tariff_adapter;

    /**
     * At most one dashed line is kept. The previous one is removed before a new one is drawn.
     */
    private Polyline hiking_route = null;

    private BidAdapter bidAdapter = null;

    private BitmapDescriptor picCars = null;
    /**
     * Every car marker added by message 3 is kept here, so message 5 can take all of them off the
     * map.
     */
    private List<Marker> markerCars = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logs.m("Страница 0 - Меню заказа");

        View root = inflater.inflate(R.layout.home, null /* root */);


        SupportMapFragment mapFragment =
                (SupportMapFragment) getChildFragmentManager()
                        .findFragmentById(R.id.gmap);
        mapFragment.getMapAsync(this);

        // Setting the status bar color only takes effect if translucent status is cleared and the
        // window draws the system bar backgrounds.
        Window x = getActivity().getWindow();
        x.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        x.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        x.setStatusBarColor(ContextCompat.getColor(getActivity(), R.color.transparent));


        // Built without a Looper, so it uses the looper of the thread running onCreateView.
        // Messages are therefore handled on that thread, after this method returns.
        HomeFragmentHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 1: {
                        Logs.m("[HFH] #1 current_state: " + current_state);
                        try {
                            if (current_state != null) {
                                if (current_state == ORDER_CREATE_STATE.CREATE_FIRST_STATE) {
                                    final Context ctx = getContext();
                                    Logs.m("[HFH] #1 ctx: " + ctx + " geoTv:" + geoTv);

                                    // Context and geoTv can be missing if the view is gone or not
                                    // yet initialised, so this branch is skipped until both exist.
                                    if (ctx != null && geoTv != null) {
                                        geoTv.setText(AppPrefs.NEW_ORDER.setAddressLine(ctx));
                                        // The next-step panel is shown only once a real pickup
                                        // street is known, not an empty one or the "not found"
                                        // text.
                                        if (!AppPrefs.NEW_ORDER.getFromStreet().equals(getString(R.string.address_not_found)) && !AppPrefs.NEW_ORDER.getFromStreet().equals("")) {
                                            la_to_address_panel.setVisibility(View.VISIBLE);
                                        } else {
                                            la_to_address_panel.setVisibility(View.INVISIBLE);
                                        }

                                        // A LatLng of (0,0) is treated here as "no pickup point
                                        // yet".
                                        if (gMap != null && !AppPrefs.NEW_ORDER.getFromLocation().equals(new LatLng(0, 0)) && !AppPrefs.NEW_ORDER.getFromStreet().equals("") && !AppPrefs.NEW_ORDER.getFromStreet().equals(getString(R.string.address_not_found))) {
                                            LatLngBounds.Builder builder = new LatLngBounds.Builder();
                                            PolylineOptions options = new PolylineOptions();
                                            options.add(gMap.getCameraPosition().target, AppPrefs.NEW_ORDER.getFromLocation());

                                            //CAMERA
                                            builder.include(gMap.getCameraPosition().target);

                                            if (hiking_route != null) {
                                                hiking_route.remove();
                                                hiking_route = null;
                                            }

                                            List<PatternItem> pattern = Arrays.asList(new Dash(20), new Gap(5));

                                            // dashed line from the map center to the pickup point
                                            hiking_route = gMap.addPolyline(options
                                                    .endCap(new CustomCap(
                                                            BitmapDescriptorFactory.fromResource(R.drawable.ic_arrow_polyline), 8))
                                                    .width(3)
                                                    .pattern(pattern)
                                                    .color(Color.rgb(114, 143, 254))
                                                    .geodesic(true));
                                        }
                                    }

                                } else {
                                    Logs.m("[FM] onCreateView (case 1:) -> updateGUI: " + current_state);
                                    updateGUI(current_state);
                                }
                            }
                        } catch (Exception e) {
                            Logs.m(e.toString());
                        }

                        break;
                    }
                    case 2: {
                        Logs.m("[HFH] #2 current_state: " + current_state);

                        if (gMap != null && AppPrefs.location != null && current_state == ORDER_CREATE_STATE.CREATE_FIRST_STATE) {
                            LatLng camera_position = gMap.getCameraPosition().target;
                            // && binds tighter than ||, so this reads (not found AND >20 s) OR
                            // (>20 s AND camera at least 19 units of calculateDistance from own
                            // position). The 20 s are counted from TIME_LAST_LOCATION_CENTER,
                            // which this case does not update.
                            if (AppPrefs.LOCATION_STATE)
                                if ((AppPrefs.NEW_ORDER.getFromStreet().equals(getString(R.string.address_not_found)) && System.currentTimeMillis() - AppPrefs.TIME_LAST_LOCATION_CENTER > 20000 ||
                                        (System.currentTimeMillis() - AppPrefs.TIME_LAST_LOCATION_CENTER > 20000 && AppPrefs.calculateDistance(AppPrefs.MY_LAT, AppPrefs.MY_LON, camera_position.latitude, camera_position.longitude) >= 19))) {
                                    // A null obj centres on the device position. Any non-null obj
                                    // centres on the stored pickup point instead, whatever the obj
                                    // holds.
                                    if (msg.obj == null)
                                        gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(AppPrefs.MY_LAT, AppPrefs.MY_LON), 17));
                                    else
                                        gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(AppPrefs.NEW_ORDER.getFromLocation(), 17));

                                }
                        } else {
                            updateGUI(current_state);
                        }

                        break;
                    }
                    case 3: {
                        // obj must be a LatLng. picCars is used as the icon as it stands,
                        // including null.
                        LatLng mapPoint = (LatLng)msg.obj;
                        if (gMap != null) {
                            Marker marker = gMap.addMarker(new MarkerOptions().position(mapPoint)
                                    .icon(picCars));
                            markerCars.add(marker);
                        }

                        break;
                    }
                    case 5:
                    {
                        Logs.m("[HFH] #5 current_state: " + current_state);

                        for (int k = 0; k < markerCars.size(); k++)
                            markerCars.get(k).remove();

                        markerCars.clear();
                        break;
                    }
                    case 6:
                    {
                        // The camera is only moved for a non-null, non-(0,0) point. The switch to
                        // the third state happens regardless of the map, unlike case 23.
                        if(msg.obj != null && gMap != null) {
                            final LatLng location = (LatLng)msg.obj;
                            Logs.m("[HFH] #23 location: " + location);
                            if(!location.equals(new LatLng(0,0))) {
                                gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 17));
                                Logs.m("[HFH] #23x location: " + location);
                            }
                        }

                        if (current_state != null)
                            updateGUI(ORDER_CREATE_STATE.CREATE_THIRD_STATE);

                        break;
                    }
                    case 7:
                    {
                        Logs.m("[HFH] #7 current_state: " + current_state);
                        updateGUI(current_state);
                        break;
                    }
                    case 8:
                    {
                        Logs.m("[HFH] #8 current_state: " + current_state);

                        if(gMap != null) {
                            LatLng location;

                            // obj must be a non-null Boolean. false shows the destination step and
                            // centres on the drop-off. true shows the pickup step and centres on
                            // the pickup.
                            if(!((boolean) msg.obj)) {
                                Logs.m("[FM] onCreateView (case 8:) -> updateGUI: " + ORDER_CREATE_STATE.CREATE_SECOND_STATE);
                                updateGUI(ORDER_CREATE_STATE.CREATE_SECOND_STATE);
                                location = AppPrefs.NEW_ORDER.getToLocation();
                            } else {
                                Logs.m("[FM] onCreateView (case 8:) else -> updateGUI: " + ORDER_CREATE_STATE.CREATE_FIRST_STATE);
                                updateGUI(ORDER_CREATE_STATE.CREATE_FIRST_STATE);


                                location = AppPrefs.NEW_ORDER.getFromLocation();
                            }

                            if(!location.equals(new LatLng(0,0))) {
                                gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 17));
                            }

                            Logs.m("[HFH] #8 location: " + location);
                        }
                        break;
                    }
                    case 9:
                    {
                        updateGUI(ORDER_CREATE_STATE.CREATE_FIRST_STATE);
                        break;
                    }
                    case 10:
                    {
                        Logs.m("[HFH] #10 current_state: " + current_state);
                        updateGUI(current_state);
                        break;
                    }
                    case 11:
                    {
                        Logs.m("[HFH] #11 current_state: " + current_state);
                        clearAllData();
                        break;
                    }
                    case 12:
                    {
                        Logs.m("[HFH] #12 current_state: " + current_state);

                        if(msg.obj != null) {
                            Order order = (Order)msg.obj;
                            setAllData(order);
                        }
                        break;
                    }
                    case 13:
                    {
                        Logs.m("[HFH] #13 current_state: " + current_state);

                        if(msg.obj != null) {
                            Order order = (Order)msg.obj;
                            setEditData(order);
                        }
                        break;
                    }
                    case 14:
                    {
                        Logs.m("[HFH] #14 current_state: " + current_state);

                        setCreateTemplateData();

                        // With two arguments this overload is obtainMessage(what, obj), so the 0
                        // travels as a boxed Integer in obj, not in arg1.
                        MainActivity.MainActivityHandler.sendMessage(MainActivity.MainActivityHandler.obtainMessage(8, 0));

                        break;
                    }
                    case 15:
                    {
                        if (current_state != null) {
                            if (current_state == ORDER_CREATE_STATE.CREATE_FIRST_STATE ||
                                    current_state == ORDER_CREATE_STATE.CREATE_SECOND_STATE ||
                                    current_state == ORDER_CREATE_STATE.CONTROL_CAR_SEACH_STATE) {
                                // Fallback chain for the reference point: stored pickup, then the
                                // last saved location, then the centre of the saved city.
                                LatLng location = AppPrefs.NEW_ORDER.getFromLocation();
                                if (location == null || location.equals(new LatLng(0, 0))) {
                                    location = AppPrefs.getLastLocation(getContext());

                                    if(location == null) {
                                        location = AppPrefs.CITY_CENTER_LIST.getCityCenter(AppPrefs.getCityName(getActivity()));
                                    }
                                }

                                // The point for nearby cars is chosen in order: the active order's
                                // pickup while searching, else the new order's pickup, else the
                                // fallback point above.
                                if (current_state == ORDER_CREATE_STATE.CONTROL_CAR_SEACH_STATE && !AppPrefs.ACTIVE_ORDER.getFromLocation().equals(new LatLng(0, 0)))
                                    showOtherCars(AppPrefs.ACTIVE_ORDER.getFromLocation());
                                else if (!AppPrefs.NEW_ORDER.getFromLocation().equals(new LatLng(0, 0)))
                                    showOtherCars(AppPrefs.NEW_ORDER.getFromLocation());
                                else
                                    showOtherCars(location);

                            }

                        }
                        break;
                    }
                    case 16:
                    {
                        // obj must be an Order.PAY_TYPE. Other types fail the cast.
                        AppPrefs.NEW_ORDER.setOrderPaytype((Order.PAY_TYPE)msg.obj);
                        break;
                    }

                    case 17: // sync driver bids with the active order
                    {
                        // Drops bids whose id the active order no longer lists. Each deletion
                        // shifts later indices, so k is reset.
                        for (int k = 0; k < bidAdapter.getCount(); k++)
                            if (!AppPrefs.ACTIVE_ORDER.isYid(bidAdapter.getYid(k))) {
                                bidAdapter.deleteItem(k);
                                k = 0;
                            }

                        for (int i = 0; i < AppPrefs.ACTIVE_ORDER.getDriverBidList().size(); i++) {
                            String ydistance = "0";

                            try {
                                // Distance arrives in metres and is shown in kilometres with one
                                // decimal, e.g. "2350" gives "2.4". The default locale chooses the
                                // decimal separator. On a parse failure it stays "0".
                                ydistance = String.format("%.1f", Float.parseFloat(AppPrefs.ACTIVE_ORDER.getDriverBidList().get(i).getYdistance()) / 1000);
                            } catch (Exception e) {
                                Logs.m(e.toString());
                            }

                            String total_tax = "0";
                            int tax = 0;
                            try {
                                // The sum and the bid amount are both in hundredths. The amount is
                                // divided as an int, so its remainder is dropped. Example: sum
                                // "15000" and amount "2550" give 150.0 + 25 = 175.
                                if (Math.round(Float.parseFloat(AppPrefs.ACTIVE_ORDER.getTaxoSum()) / 100) > 0) {
                                    tax = Math.round(Float.parseFloat(AppPrefs.ACTIVE_ORDER.getTaxoSum()) / 100 + Integer.parseInt(AppPrefs.ACTIVE_ORDER.getDriverBidList().get(i).getAmount()) / 100);
                                    total_tax = String.valueOf(tax);
                                }
                            } catch (Exception e) {
                                Logs.m(e.toString());
                            }

                            // Bids whose total stays "0" (zero sum or a parse failure) are not
                            // shown. isExistItem returning -1 or less means the id is not yet in
                            // the list.
                            if (!total_tax.equals("0") && bidAdapter.isExistItem(AppPrefs.ACTIVE_ORDER.getDriverBidList().get(i).getYid()) <= -1) {
                                bidAdapter.addItem(AppPrefs.ACTIVE_ORDER.getDriverBidList().get(i).getYid(), AppPrefs.ACTIVE_ORDER.getDriverBidList().get(i).getYsign(), AppPrefs.ACTIVE_ORDER.getDriverBidList().get(i).getYrating(), AppPrefs.ACTIVE_ORDER.getDriverBidList().get(i).getPercent(),
                                        total_tax, AppPrefs.ACTIVE_ORDER.getDriverBidList().get(i).getCarModel(),
                                        AppPrefs.ACTIVE_ORDER.getDriverBidList().get(i).getYdid(),
                                        AppPrefs.ACTIVE_ORDER.getDriverBidList().get(i).getYtimer(), ydistance, AppPrefs.ACTIVE_ORDER.getDriverBidList().get(i).getYtimeFeed());
                            }
                        }
                        break;
                    }
                    case 18:
                    {
                        if (tariff_adapter != null) {
                            tariff_adapter.initItem();
                        }
                        break;
                    }
                    case 19:
                    {
                        if (tariff_adapter != null) {
                            Logs.m("[SPTF] - " + System.currentTimeMillis());
                            // Prices are recomputed before the route is drawn.
                            tariff_adapter.setPriceFromTariff2();
                            showRoute();
                        }
                        break;
                    }
                    case 20: {
                        // Only records the state. The screen is not redrawn until another message
                        // calls updateGUI.
                        current_state = ORDER_CREATE_STATE.SHOW_ROUTE_STATE;

                        break;

                    }

                    case 21: {
                        showRateLable();

                        break;
                    }

                    case 22: {
                        showRoute();
                        break;
                    }

                    case 23:
                    {
                        Logs.m("[HFH] #23 current_state: " + current_state);

                        if(gMap != null) {
                            // obj must be a LatLng. Here the state change to the third step
                            // happens only when the map is ready.
                            final LatLng location = (LatLng)msg.obj;
                            Logs.m("[HFH] #23 location: " + location);
                            if(!location.equals(new LatLng(0,0))) {
                                gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 17));
                                Logs.m("[HFH] #23x location: " + location);
                            }
                            updateGUI(ORDER_CREATE_STATE.CREATE_THIRD_STATE);
                        }

                        break;
                    }
                    default:
                        break;
                }

                // Returning false lets the Handler's own handleMessage run after this callback.
                return false;
            }
        });



        initGUI(root);

        return root;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Bound to the main looper, so the position updater runs on the UI thread regardless of
        // the caller.
        handler = new Handler(Looper.getMainLooper());
        positionUpdaterRunnable = new PositionUpdaterRunnable();
        handler.post(positionUpdaterRunnable);
    }
}
