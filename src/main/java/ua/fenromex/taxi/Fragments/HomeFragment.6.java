package ua.fenromex.taxi.Fragments;

import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import ua.fenromex.taxi.Common.AppPrefs;
import ua.fenromex.taxi.Common.Logs;
import ua.fenromex.taxi.Elements.Card;
import ua.fenromex.taxi.MainActivity;
import ua.fenromex.taxi.Order;
import ua.fenromex.taxi.R;

public class HomeFragment extends Fragment implements OnMapReadyCallback, View.OnClickListener {
    private GoogleMap gMap;
    private LinearLayout la_to_address_panel;
    private boolean order_updated = false;
    private TextView geoTv;
    private TextView state_three_address_to;

    private Marker markerPoint = null;
    private Marker markerAddPoint = null;
    private Marker markerDriver = null;
    private Marker markerDrivers = null;
    private Marker markerFinish = null;
    private Marker markerStart = null;

    private BitmapDescriptor picCars = null;
    private BitmapDescriptor orderPoints = null;

    public enum ORDER_CREATE_STATE {
        CREATE_FIRST_STATE,
        CREATE_SECOND_STATE,
        CREATE_THIRD_STATE,
        CONTROL_FALSE_STATE,
        CONTROL_CAR_SEACH_STATE,
        CONTROL_CAR_FOUND_STATE,
        CONTROL_CAR_ARRIVED_STATE,
        CONTROL_CAR_WORK_STATE,
        SHOW_ROUTE_STATE,
    }

    /**
     * All markers are created once at the current location and hidden. showObject later moves them
     * and shows them. zIndex keeps the driver (2) above start and added point (1), and those above
     * finish (0).
     */
    public void createMapObjects() {
        orderPoints = BitmapDescriptorFactory.fromBitmap(resizeMapIcons("marker_add_point_256", Math.round(AppPrefs.MARKER_HEIGHT), Math.round(AppPrefs.MARKER_HEIGHT)));

        picCars = BitmapDescriptorFactory.fromBitmap(resizeMapIcons("marker_free_car_256", Math.round(AppPrefs.MARKER_HEIGHT), Math.round(AppPrefs.MARKER_HEIGHT)));

        markerDrivers = gMap.addMarker(new MarkerOptions()
                .position(new LatLng(AppPrefs.MY_LAT, AppPrefs.MY_LON))
                .icon(BitmapDescriptorFactory.fromBitmap(resizeMapIcons("marker_free_car_256", Math.round(AppPrefs.MARKER_HEIGHT), Math.round(AppPrefs.MARKER_HEIGHT)))));
        markerDrivers.setVisible(false);

        markerFinish = gMap.addMarker(new MarkerOptions()
                .position(new LatLng(AppPrefs.MY_LAT, AppPrefs.MY_LON))
                .zIndex(0.0f)
                .icon(BitmapDescriptorFactory.fromBitmap(resizeMapIcons("pointer_finish_256", AppPrefs.MARKER_HEIGHT, AppPrefs.MARKER_HEIGHT))));
        markerFinish.setVisible(false);
        markerStart = gMap.addMarker(new MarkerOptions()
                .position(new LatLng(AppPrefs.MY_LAT, AppPrefs.MY_LON))
                .zIndex(1.0f)
                .icon(BitmapDescriptorFactory.fromBitmap(resizeMapIcons("pointer_start_256", AppPrefs.MARKER_HEIGHT, AppPrefs.MARKER_HEIGHT))));
        markerStart.setVisible(false);
        markerPoint = gMap.addMarker(new MarkerOptions()
                .position(new LatLng(AppPrefs.MY_LAT, AppPrefs.MY_LON)));
        markerPoint.setVisible(false);

        markerAddPoint = gMap.addMarker(new MarkerOptions()
                .position(new LatLng(AppPrefs.MY_LAT, AppPrefs.MY_LON))
                .zIndex(1.0f)
                .icon(BitmapDescriptorFactory.fromBitmap(resizeMapIcons("marker_add_point_256", AppPrefs.MARKER_HEIGHT, AppPrefs.MARKER_HEIGHT))));
        markerAddPoint.setVisible(false);

        markerDriver = gMap.addMarker(new MarkerOptions()
                .position(new LatLng(AppPrefs.MY_LAT, AppPrefs.MY_LON))
                .zIndex(2.0f)
                .icon(BitmapDescriptorFactory.fromBitmap(resizeMapIcons("marker_taxi_256", AppPrefs.MARKER_HEIGHT, AppPrefs.MARKER_HEIGHT))));
        markerDriver.setVisible(false);
    }

    public void showObject(LatLng fromLoc, Marker marker, boolean showDriver) {
        // Markers stay null until createMapObjects has run on a ready map.
        if (marker == null) return;
        if (!showDriver) {
            marker.setVisible(false);
            return;
        }

        // (0,0) counts as "no position". The marker keeps its previous position and visibility, so
        // it is never jumped to the equator.
        if (fromLoc.equals(new LatLng(0, 0))) {
            return;
        }
        marker.setPosition(fromLoc);
        marker.setVisible(true);
    }

    public void getAddressTo(final Order order, final double lat, final double lon) {
        Logs.m("[GOOGLE API] getAddressTo");
        // The flag is cleared before polling starts so that a true left over from an earlier
        // lookup does not end this wait at once.
        order_updated = false;
        AppPrefs.LOCATION_STATE = true;
        if (!order.timeOut()) {
            order.timeOut();
        }

        if (state_three_address_to != null) {
            state_three_address_to.setText("");
        }

        // The Handler binds to the calling thread's Looper, so the posted runnables run on that
        // thread, not on the polling thread.
        final Handler h = new Handler();

        final Runnable show_marker = new Runnable() {
            @Override
            public void run() {
                Logs.m("[AT] show_marker");
            }
        };

        final Runnable close_dialog = new Runnable() {
            @Override
            public void run() {
                Logs.m("close_dialog");
            }
        };

        Thread t = new Thread(new Runnable() {
            long time_start = System.currentTimeMillis();

            public void run() {
                boolean locationUpdated = false;
                try {
                    // Polls every 500 ms until order.getTimeOut() ms have passed, or until
                    // order_updated becomes true. The lookup itself is requested at most once, and
                    // only when both coordinates are non-zero.
                    while (System.currentTimeMillis() - time_start < order.getTimeOut()) {
                        if (lat != 0 && lon != 0 && !locationUpdated) {
                            Logs.m("[AT] order.setAddressToLocation");
                            order.setAddressToByLocation(lat, lon);
                            locationUpdated = true;
                        }

                        if (order_updated) {

                            h.post(show_marker);
                            order_updated = false;

                            break;
                        }
                        Thread.sleep(500);
                    }
                    // Posted whether the loop ended by update or by timeout.
                    h.post(close_dialog);
                } catch (Exception e) {
                    Logs.m("error - > " + e.toString());
                }
            }
        });

        t.start();
    }

    public void getAddressFrom(final Order order, final double lat, final double lon) {
        Logs.m("GET ADDRESS Strit: " + order.getFromStreet() + "\ngetSource: " + order.getSource());
        // In manual-only mode, lookups are skipped when there is no location fix at all.
        if (AppPrefs.location == null && AppPrefs.ONLEY_MANUAL_STATE) return;

        // They are also skipped when the point is more than 5 (calculateDistance units) away from
        // the current fix.
        if (AppPrefs.location != null && AppPrefs.ONLEY_MANUAL_STATE && AppPrefs.calculateDistance(AppPrefs.location.getLatitude(), AppPrefs.location.getLongitude(), lat, lon) > 5)
            return;

        order_updated = false;
        AppPrefs.LOCATION_STATE = true;
        if (!order.timeOut()) {
            order.timeOut();
        }

        if (geoTv != null) {
            geoTv.setText("");
            // Assumes the panel is present whenever geoTv is.
            la_to_address_panel.setVisibility(View.INVISIBLE);
        }

        final Handler h = new Handler();

        final Runnable show_marker = new Runnable() {
            @Override
            public void run() {
                Logs.m("show_marker");
            }
        };

        final Runnable close_dialog = new Runnable() {
            @Override
            public void run() {
                Logs.m("close_dialog");
            }
        };

        Thread t = new Thread(new Runnable() {
            long time_start = System.currentTimeMillis();

            public void run() {
                boolean locationUpdated = false;
                try {
                    while (System.currentTimeMillis() - time_start < order.getTimeOut()) {
                        if (lat != 0 && lon != 0 && !locationUpdated) {
                            Logs.m("order.setAddressFromLocation");
                            order.setAddressFromLocation(lat, lon);// по координатам
                            locationUpdated = true;
                        }

                        if (order_updated) {

                            h.post(close_dialog);
                            order_updated = false;

                            break;
                        }
                        Thread.sleep(500);
                    }
                    h.post(close_dialog);
                } catch (Exception e) {
                    Logs.m("error - > " + e.toString());
                }
            }
        });

        t.start();
    }

    private void showPopupMenu(View v) {
        PopupMenu popup = new PopupMenu(getContext(), v);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {

                AppPrefs.NEW_ORDER.setTarifName(item.getTitle().toString());

                if (MainActivity.MainActivityHandler != null) {
                    Logs.m("[MainActivityHandler #2]");
                    MainActivity.MainActivityHandler.sendMessage(MainActivity.MainActivityHandler.obtainMessage(2, 0, 0, true));
                }

                return true;
            }
        });

        // Tariff items also share id 0. The click handler reads the tariff name back from the item
        // title.
        for (int i = 0; i < AppPrefs.TARIF_LIST.size(); i++)
            popup.getMenu().add(0, 0, i, AppPrefs.TARIF_LIST.get(i));

        popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {

            }
        });

        popup.show();

    }

    private void showPayTypePopupMenu(View v) {
        PopupMenu popup = new PopupMenu(getContext(), v);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {

                // Every item is added with id 0, so the order argument passed to add() (1 to 4) is
                // the only thing that tells the choices apart.
                switch (item.getOrder()) {
                    case 1:
                        AppPrefs.NEW_ORDER.setOrderPaytype(Order.PAY_TYPE.CASH);
                        Logs.m("[PTP] PAY_TYPE: " + AppPrefs.NEW_ORDER.getOrderPaytype().name());
                        break;
                    case 2:
                        AppPrefs.NEW_ORDER.setOrderPaytype(Order.PAY_TYPE.BONUS);
                        Logs.m("[PTP] PAY_TYPE: " + AppPrefs.NEW_ORDER.getOrderPaytype().name() + " B: " + AppPrefs.BONUS);
                        break;
                    case 3:
                        Card card = AppPrefs.getCardParam(getActivity());

                        // With no stored recToken the card cannot be used. Payment falls back to
                        // CASH and the main activity gets message 19.
                        if (card.recToken.equals("")) {
                            MainActivity.MainActivityHandler.sendEmptyMessage(19);
                            AppPrefs.NEW_ORDER.setOrderPaytype(Order.PAY_TYPE.CASH);
                        } else if (card.holdTime.equals("") || (AppPrefs.isDigit(card.holdTime) && System.currentTimeMillis() - Long.parseLong(card.holdTime) > AppPrefs.HOLD_TIME)) {
                            AppPrefs.NEW_ORDER.setOrderPaytype(Order.PAY_TYPE.CARD);
                            MainActivity.MainActivityHandler.sendEmptyMessage(47);
                        } else
                            AppPrefs.NEW_ORDER.setOrderPaytype(Order.PAY_TYPE.CARD);

                        Logs.m("[PTP] PAY_TYPE: " + AppPrefs.NEW_ORDER.getOrderPaytype().name());
                        break;
                    case 4:
                        AppPrefs.NEW_ORDER.setOrderPaytype(Order.PAY_TYPE.BEZNAL);
                        Logs.m("[PTP] PAY_TYPE: " + AppPrefs.NEW_ORDER.getOrderPaytype().name());
                        break;
                }
                // The second creation state is redrawn after every choice, including the card
                // fallback to CASH.
                updateGUI(ORDER_CREATE_STATE.CREATE_SECOND_STATE);
                return true;
            }
        });

        // 1 - налик
        popup.getMenu().add(0, 0, 1, getString(R.string.payments_cash));

        // 2 бонус
        float min = 25f;
        try {
            // The tariff minimum is parsed as an integer and divided by 100 in integer arithmetic
            // before widening to float, so "2550" gives 25, not 25.5. If the lookup or the parse
            // throws, min keeps its default of 25.
            min = Integer.parseInt(AppPrefs.getTarifMin(getContext(), AppPrefs.NEW_ORDER.getTarifName())) / 100;
        } catch (Exception e) {

        }
        // The bonus option appears only when BONUS is numeric and covers that minimum. Otherwise
        // slot 2 is left out, which is why the click handler switches on the order value and not
        // on position.
        if (AppPrefs.isDigit(AppPrefs.BONUS) && Float.parseFloat(AppPrefs.BONUS) >= min)
            popup.getMenu().add(0, 0, 2, getString(R.string.nav_bonus) + " (" + AppPrefs.BONUS + ")");
        // 3 картка
        popup.getMenu().add(0, 0, 3, getString(R.string.payments_card));
        // 4 без нала
        if (!AppPrefs.COD_CLIENT.equals("0")) popup.getMenu().add(0, 0, 4, getString(R.string.payments_beznal));

        popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {

            }
        });

        popup.show();

    }

}
