/*
 * Drives the map screen for a ride order through its stages: taking the pickup from the map
 * centre, choosing the route, tariff and price, waiting for a driver, tracking the driver's
 * states, and showing a finished order's route. Most control arrives as numbered messages on the
 * static HomeFragmentHandler, posted by other classes and by this fragment's background threads.
 * Each message ends in updateGUI, which shows the panels and markers for one ORDER_CREATE_STATE
 * and stores that state in the static current_state. Order data is shared through the static
 * AppPrefs objects NEW_ORDER, ACTIVE_ORDER and LOCATION_ORDER and through markers that exist only
 * after onMapReady, so marker work before the map is ready does nothing. A main-looper runnable
 * moves the address popups over their markers every 16 ms, while daemon threads fetch nearby cars
 * and chat messages over HTTP POST and report back through handler messages.
 */
package ua.fenromex.taxi.Fragments;

import static ua.fenromex.taxi.MainActivity.MainActivityHandler;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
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
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.fenromex.taxi.Common.AppPrefs;
import ua.fenromex.taxi.Common.Logs;
import ua.fenromex.taxi.Elements.BidAdapter;
import ua.fenromex.taxi.Elements.Card;
import ua.fenromex.taxi.Elements.ChatAdapter;
import ua.fenromex.taxi.Elements.MyButton;
import ua.fenromex.taxi.Elements.MyRecyclerViewAdapter;
import ua.fenromex.taxi.LocationService;
import ua.fenromex.taxi.MainActivity;
import ua.fenromex.taxi.Order;
import ua.fenromex.taxi.OrderAbout;
import ua.fenromex.taxi.R;

public class HomeFragment extends Fragment
        implements OnMapReadyCallback, View.OnClickListener {
    /**
     * Zoom level used every time the camera is centred on a single point, such as the device
     * location, the pickup or the driver's car.
     */
    private final float ZOOM = 17.0f;
    private static final int ANIMATION_DURATION = 500;
    /**
     * Delay in milliseconds between runs of PositionUpdaterRunnable; 16 ms gives about 60 popup
     * repositionings per second while the fragment's view exists.
     */
    private static final int POPUP_POSITION_REFRESH_INTERVAL = 16;
    /**
     * These three request codes go to MainActivityHandler as arg1 of messages 27 and 54, telling
     * the address search screen whether it is filling the pickup, the destination or the
     * intermediate point.
     */
    public static final int SEARCH_FIRST_ADDRESS_REQUEST_CODE = 10001;
    public static final int SEARCH_SECOND_ADDRESS_REQUEST_CODE = 10002;
    public static final int SEARCH_P1_ADDRESS_REQUEST_CODE = 10003;

    /**
     * Static, so other classes can post to it without holding the fragment; it is replaced on
     * every onCreateView and stays null until the first view is built. It is created on the main
     * thread, so its callback always runs on the UI thread, even for messages posted from the car
     * and chat threads.
     */
    public static Handler HomeFragmentHandler = null;
    /**
     * Main-looper handler that keeps PositionUpdaterRunnable repeating; it is created in
     * onViewCreated and set to null in onDestroyView, which also stops the loop.
     */
    private Handler handler = null;
    private RecyclerView recyclerView = null;
    private GoogleMap gMap;
    private ImageView centralButton = null;
    private Dialog waitDlg = null;
    private Dialog editPayDialog = null;
    private Dialog chatDialog = null;
    private Map<Marker, Spot> spots;
    /**
     * Map markers are created once, hidden, in createMapObjects after the map is ready, and they
     * are moved and shown later; until then they are null, which is why clearAllData, setAllData
     * and showObject check for null before touching them.
     */
    private Marker markerPoint = null;
    private Marker markerStart = null;
    private Marker markerAddPoint = null;
    private Marker markerFinish = null;
    private Marker markerDriver = null;
    private Marker markerDrivers = null;
    private LinearLayout myLocBtn;
    private LinearLayout order_control_mess_btn;

    /**
     * Screen stage of the order; updateGUI picks the visible panels from it, and the driver status
     * text of AppPrefs.ACTIVE_ORDER can replace the requested value before drawing.
     */
    public enum ORDER_CREATE_STATE {
        CREATE_FIRST_STATE, // заказ еще не создан
        CREATE_SECOND_STATE, // маршрут смоделирован, установлена цена, дано время подачи
        CREATE_THIRD_STATE, // ожидание согласия от СС
        CONTROL_FALSE_STATE, // ожидание поиска водителя от сервера
        CONTROL_CAR_SEACH_STATE, // поиск авто
        CONTROL_CAR_FOUND_STATE, // авто найдено, route to
        CONTROL_CAR_ARRIVED_STATE, // автомобиль подано
        CONTROL_CAR_WORK_STATE,
        SHOW_ROUTE_STATE // просмотр маршрута
    }

    /**
     * Static and shared by every instance of this fragment. updateGUI writes it only after
     * drawing, and handler message 20, setSecondState and some click branches set it directly
     * without redrawing. It is null until the first updateGUI, which treats null as
     * CREATE_FIRST_STATE.
     */
    public static ORDER_CREATE_STATE current_state;

    /**
     * EDIT_TEMPLATE is set by setEditData and setCreateTemplateData; while it is true, updateGUI
     * hides ordering and price controls and shows the save-template button. These flags are
     * cleared in clearAllData and onDestroyView.
     */
    public static boolean REPEAT_ORDER = false;
    public static boolean EDIT_TEMPLATE = false;
    public static boolean HISTORY_ORDER_ROUTE = false;
    /**
     * Set to true at the end of the map setup in onMapReady and back to false in onDestroyView.
     */
    public static boolean MAP_LOADED = false;

    private View la_from_address_container_popup;
    private LinearLayout la_from_address_popup;
    private TextView txt_from_address_popup;
    private TextView txt_from_address_message_popup;
    private TextView txt_point_count_popup;
    /**
     * Half the width and the full height of the pickup popup, measured by
     * InfoWindowLayoutListener, so the popup can be centred horizontally above its marker; both
     * stay 0 until the first layout pass.
     */
    private int from_popupYOffset;
    private int from_popupXOffset;
    /**
     * Layout parameters whose x and y place the pickup popup absolutely; the popups must sit in an
     * AbsoluteLayout, or the casts in initGUI fail.
     */
    private AbsoluteLayout.LayoutParams fromAddressOverlayLayoutParams;

    private View la_to_address_container_popup;
    private LinearLayout la_to_address_popup;
    private TextView txt_to_address_popup;
    private LinearLayout la_add_address_popup;
    private LinearLayout la_add_address_state_three;
    private LinearLayout la_to_address_panel;

    private View la_to_p1_address_container_popup;
    private LinearLayout la_to_p1_address_popup;
    private TextView txt_to_p1_address_popup;
    private LinearLayout la_add_p_address_popup;

    private int to_popupYOffset;
    private int to_popupXOffset;
    private AbsoluteLayout.LayoutParams toAddressOverlayLayoutParams;

    private int to_p1_popupYOffset;
    private int to_p1_popupXOffset;
    private AbsoluteLayout.LayoutParams toP1AddressOverlayLayoutParams;

    /**
     * Repeats itself through handler every POPUP_POSITION_REFRESH_INTERVAL ms; it is removed in
     * onDestroyView and onDestroy.
     */
    private Runnable positionUpdaterRunnable;
    private ViewTreeObserver.OnGlobalLayoutListener infoWindowLayoutListener;
    /**
     * Map positions the popups follow. updateGUI copies them from the start, finish and
     * intermediate markers in CREATE_SECOND_STATE, and PositionUpdaterRunnable turns them into
     * screen points; a null value keeps that popup still.
     */
    private LatLng fromTrackedPosition = null;
    private LatLng toTrackedPosition = null;
    private LatLng toP1TrackedPosition = null;

    private LinearLayout state_one_layout;

    private TextView appTitle;
    private TextView app_subtitle;
    private ImageView openMenuBtn;

    private LinearLayout state_layout_new;
    private RelativeLayout new_order_layout;
    private LinearLayout la_home_template;
    private LinearLayout la_work_template;
    private LinearLayout la_save_template;
    private LinearLayout la_templates;

    private LinearLayout la_state_one_address_search;
    private TextView geoTv;
    private ImageView img_add_home_template;
    private ImageView img_add_work_template;

    /**
     * Dashed line from the camera centre to the resolved pickup, drawn by handler message 1. It is
     * removed by user gestures, by camera moves the app makes, and by onStop in the first state.
     */
    private Polyline hiking_route = null;
    /**
     * Camera centre where cars were last requested. onCameraIdle sets newFarPoint to true when the
     * camera has moved more than AppPrefs.MINIMAL_DISTANCE_FRO_CARS_UPDATE from it, and the car
     * thread reads the flag to choose between a fresh list and the cached one.
     */
    private LatLng lastFarAddressPoint = null;
    private boolean newFarPoint = false;
    /**
     * Every car position from the last server reply, near or not. The car thread replaces and
     * refills it, and later requests reuse it when the camera has not moved far.
     */
    private ArrayList<LatLng> lastDriversRequestResult;
    private long BoundsTimer = (System.currentTimeMillis() - 10000);
    /**
     * Adapter for the driver bid list; handler message 17 keeps its rows matched to the bids of
     * AppPrefs.ACTIVE_ORDER.
     */
    private BidAdapter bidAdapter = null;
    private ChatAdapter chatAdapter = null;
    /**
     * Polled every 500 ms by the address threads in getAddressFrom and getAddressTo; when they see
     * it true they post their result runnable, reset it and stop waiting before their timeout.
     */
    private boolean order_updated = false;

    private RelativeLayout control_order_layout;
    private TextView control_order_state_tv;
    private TextView control_order_additional_info;
    private LinearLayout control_order_about_btn;
    private LinearLayout control_order_map_to_center_btn;

    private LinearLayout la_state_two_price;
    private TextView state_two_comment_new;
    private LinearLayout state_two_comment_btn_new;

    private Chronometer control_order_timer;

    private LinearLayout state_two_layout_new;

    private LinearLayout la_order_info;
    private TextView tv_order_info_status;
    private TextView tv_order_info_address;
    private TextView tv_order_info_comments;
    private LinearLayout la_order_stages;
    private TextView txt_order_stages;
    private LinearLayout la_close_order_info;
    private TextView tv_close_order_info_address;
    private TextView tv_close_order_info_comments;

    private TextView change_geo_btn;

    private LinearLayout la_driver_info;
    private TextView tv_driver_info_status;
    private TextView tv_driver_info_date;
    private TextView tv_driver_info_name;
    private TextView tv_driver_info_car_number;
    private TextView tv_driver_info_car_and_color;
    private TextView tv_driver_info_orders;
    private ImageView img_state_two_ratio_price;
    private TextView tv_driver_rating;
    private LinearLayout la_driver_info_refuse_order;
    private LinearLayout la_order_info_refuse_order;
    private LinearLayout la_order_Noconfirm;
    private LinearLayout la_order_confirm_body;
    private LinearLayout la_order_confirm_ok;

    private LinearLayout la_state_two_address_notfound_new;
    private ImageView state_two_back_btn;
    private TextView txt_state_two_address_notfound_new;
    private LinearLayout state_two_paytype_btn_new;
    private ImageView state_two_paytype_img_new;
    private TextView state_two_paytype_text_new;
    private LinearLayout la_state_two_down_price_new;
    private LinearLayout la_state_two_price_new;
    private TextView state_two_price_new;
    private ImageView img_swith;
    RelativeLayout order_control_going_out_btn;
    private LinearLayout state_three_layout;
    private LinearLayout state_three_address_two_layout;
    private TextView state_three_address_to;

    private TextView txt_two_time_value_new;
    private LinearLayout la_make_order_new;
    private ImageView img_message_chat;
    private LinearLayout la_pay_beznal;
    private LinearLayout la_make_order_buttons_new;
    private LinearLayout la_make_order_time_new;

    private LinearLayout la_order_control_pay;

    private TextView state_two_open_add_points;
    private ImageView img_order_pred_time_new;

    private ListView lv_order_bid;

    private LinearLayout car_work_driver_call;

    private TextView tv_accuracy;
    private TextView tv_car_work_status;
    private TextView tv_car_work_wait;
    private TextView tv_car_work_dist;
    private TextView tv_car_work_pay;
    private TextView tv_car_work_driver_name;
    private TextView tv_car_work_rating;
    private TextView tv_car_work_tariff;
    private TextView tv_car_work_driver_date;
    private TextView tv_car_work_driver_orders;

    private TextView tv_order_control_pay;
    private LinearLayout order_control_call_drv_btn;

    private LinearLayout la_car_work_info;
    private LinearLayout la_car_work_pay;

    private int markerHeight = 80;
    /**
     * Icons for nearby free cars and for intermediate route points, built in createMapObjects;
     * they are null until the map is ready.
     */
    private BitmapDescriptor picCars = null;
    private BitmapDescriptor orderPoints = null;
    /**
     * Car markers added one per handler message 3 and all removed by message 5 or clearAllData.
     */
    private List<Marker> markerCars = new ArrayList<>();
    /**
     * Intermediate-point markers, rebuilt from scratch each time showRoute draws a route.
     */
    private List<Marker> markerOrderPoints = new ArrayList<>();

    /**
     * Horizontal tariff list; its selected item gives the tariff name and route price copied into
     * AppPrefs.NEW_ORDER.
     */
    private MyRecyclerViewAdapter tariff_adapter;

    private LinearLayoutManager horizontalLayoutManager;

    /**
     * Set to true when the price block is tapped before both addresses exist, and reset to false
     * by editPayDialog.
     */
    private boolean your_praice = false;

    /**
     * Changes only the static stage and draws nothing; the new stage shows on the next updateGUI
     * call, for example through handler messages 7 or 10.
     */
    public static void setSecondState() {
        current_state = ORDER_CREATE_STATE.CREATE_SECOND_STATE;
    }

    /**
     * Pairs a name with a map position; both are fixed when the object is built, since there are
     * no setters.
     */
    public class Spot {
        private String name;

        public Spot(String name, LatLng position) {
            this.name = name;
            this.position = position;
        }

        public String getName() {
            return name;
        }

        public LatLng getPosition() {
            return position;
        }

        private LatLng position;
    }

    /**
     * Resets both shared orders, the template and repeat flags, the route points and the stage to
     * CREATE_FIRST_STATE, then hides markers and redraws. Marker hiding stops at the first null
     * marker: before onMapReady markerStart is null, so the method returns right after resetting
     * the data, without removing car markers or calling updateGUI.
     */
    private void clearAllData() {
        AppPrefs.NEW_ORDER.clearOrderData();
        AppPrefs.ACTIVE_ORDER.clearOrderData();

        AppPrefs.TIME_LAST_LOCATION_CENTER = 0;

        EDIT_TEMPLATE = false;
        REPEAT_ORDER = false;
        HISTORY_ORDER_ROUTE = false;
        AppPrefs.ROUT_POINTS.clear();

        current_state = ORDER_CREATE_STATE.CREATE_FIRST_STATE;
        // With the map not ready there are no markers, and the method ends here with data reset
        // but screen unchanged.
        if (markerStart == null)
            return;
        markerStart.setVisible(false);

        if (markerFinish == null)
            return;
        markerFinish.setVisible(false);

        if (markerDriver == null)
            return;
        markerDriver.setVisible(false);

        if (markerAddPoint == null)
            return;
        markerAddPoint.setVisible(false);

        // Car markers are removed from the map, not just hidden, and the list is emptied so
        // handler message 3 starts a fresh set.
        if (markerCars != null)
            if (markerCars.size() != 0) {
                for (int i = 0; i < markerCars.size(); i++) {
                    markerCars.get(i).remove();
                }
                markerCars.clear();
            }

        // Intermediate-point markers are removed the same way; showRoute adds them again when a
        // route is drawn.
        if (markerOrderPoints != null) {
            if (markerOrderPoints.size() != 0) {
                for (int i = 0; i < markerOrderPoints.size(); i++) {
                    markerOrderPoints.get(i).remove();
                }
                markerOrderPoints.clear();
            }
        }
        // Redraw in the first stage; the driver status of ACTIVE_ORDER can still move it to
        // another stage inside updateGUI.
        updateGUI(ORDER_CREATE_STATE.CREATE_FIRST_STATE);
    }

    /**
     * Changes only visibility; markers stay on the map and in markerCars, so a later call with
     * true shows the same set again until handler message 5 removes them.
     */
    private void showeMarkersCars(boolean show) {
        Logs.m("[SHOW_CARS] show = " + show + "\nmarkerCars.size = " + markerCars.size());
        if (markerCars != null)
            if (markerCars.size() != 0)
                if (!show) {
                    for (int i = 0; i < markerCars.size(); i++) {
                        markerCars.get(i).setVisible(false);
                    }
                }

        if (markerCars != null)
            if (markerCars.size() != 0)
                if (show) {
                    for (int i = 0; i < markerCars.size(); i++) {
                        markerCars.get(i).setVisible(true);
                    }
                }
    }

    /**
     * Makes order the shared AppPrefs.ACTIVE_ORDER by reference, shows its pickup and destination
     * markers, and maps its driver status text to a stage. It returns without redrawing if a
     * marker is still null, that is before the map is ready.
     */
    private void setAllData(Order order) {

        AppPrefs.NEW_ORDER.clearOrderData();
        AppPrefs.ACTIVE_ORDER = order;

        // A location equal to (0, 0) means "not set" throughout this class, so that marker is
        // hidden instead of moved there.
        if (markerStart == null)
            return;
        if (!order.getFromLocation().equals(new LatLng(0, 0))) {
            Logs.m("[ROUTE] markerStart");
            showObject(order.getFromLocation(), markerStart, true);
        } else
            markerStart.setVisible(false);
        if (markerFinish == null)
            return;
        if (!order.getToLocation().equals(new LatLng(0, 0)))
            showObject(order.getToLocation(), markerFinish, true);
        else
            markerFinish.setVisible(false);
        if (markerDriver == null)
            return;
        markerDriver.setVisible(false);
        // Each status string is compared in turn, and any status not listed keeps
        // CREATE_FIRST_STATE. updateGUI then checks the same statuses again, but only while
        // AppPrefs.CONTROL_STATE is true.
        ORDER_CREATE_STATE new_state = ORDER_CREATE_STATE.CREATE_FIRST_STATE;
        if (getContext() != null) {
            if (getContext().getResources().getString(R.string.false_flag)
                    .equals(AppPrefs.ACTIVE_ORDER.getDriverStatus()))
                new_state = ORDER_CREATE_STATE.CONTROL_FALSE_STATE;
            if (getContext().getResources().getString(R.string.find_car)
                    .equals(AppPrefs.ACTIVE_ORDER.getDriverStatus()))
                new_state = ORDER_CREATE_STATE.CONTROL_CAR_SEACH_STATE;
            if (getContext().getResources().getString(R.string.car_moved)
                    .equals(AppPrefs.ACTIVE_ORDER.getDriverStatus()))
                new_state = ORDER_CREATE_STATE.CONTROL_CAR_FOUND_STATE;
            if (getContext().getResources().getString(R.string.car_is_ready)
                    .equals(AppPrefs.ACTIVE_ORDER.getDriverStatus()))
                new_state = ORDER_CREATE_STATE.CONTROL_CAR_ARRIVED_STATE;
        }
        Logs.m("[FM] setAllData -> updateGUI: " + new_state);
        updateGUI(new_state);
    }

    /**
     * Loads a saved template into AppPrefs.NEW_ORDER for editing. The marker calls pass
     * show=false, so they only hide markers and the locations given are not used; updateGUI in
     * CREATE_SECOND_STATE then shows the markers from NEW_ORDER.
     */
    private void setEditData(Order item) {

        AppPrefs.NEW_ORDER.clearOrderData();

        Logs.m("[ROUTE] markerStart");
        // showObject with show=false returns before reading the location, so a null or (0, 0)
        // point is harmless here.
        showObject(item.getFromLocation(), markerStart, false);
        showObject(item.getToLocation(), markerFinish, false);
        showObject(new LatLng(0, 0), markerDriver, false);
        showObject(new LatLng(0, 0), markerDrivers, false);

        ORDER_CREATE_STATE new_state = ORDER_CREATE_STATE.CREATE_SECOND_STATE;
        EDIT_TEMPLATE = true;
        AppPrefs.NEW_ORDER.setOrderData(item);
        Logs.m("[FM] setEditData -> updateGUI: " + new_state);
        updateGUI(new_state);
    }

    /**
     * Same as setEditData but keeps the current AppPrefs.NEW_ORDER, so a new template starts from
     * whatever the order holds; passing null locations is allowed because every call hides its
     * marker.
     */
    private void setCreateTemplateData() {

        Logs.m("[ROUTE] markerStart");
        // These hide calls do nothing before onMapReady, because showObject returns on a null
        // marker.
        showObject(null, markerStart, false);
        showObject(null, markerFinish, false);
        showObject(new LatLng(0, 0), markerDriver, false);
        showObject(new LatLng(0, 0), markerDrivers, false);

        ORDER_CREATE_STATE new_state = ORDER_CREATE_STATE.CREATE_SECOND_STATE;
        EDIT_TEMPLATE = true;
        Logs.m("[FM] setCreateTemplateData -> updateGUI: " + new_state);
        updateGUI(new_state);
    }

    /**
     * Builds the screen, requests the map asynchronously, makes the status bar transparent,
     * creates the message handler and binds the views. The handler must exist before initGUI runs,
     * because initGUI ends by posting message 10 to it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logs.m("Страница 0 - Меню заказа");

        View root = inflater.inflate(R.layout.home, null /* root */);


        // The map lives in a child fragment of the inflated layout; the cast and call fail if the
        // layout lacks R.id.gmap.
        SupportMapFragment mapFragment =
                (SupportMapFragment) getChildFragmentManager()
                        .findFragmentById(R.id.gmap);
        mapFragment.getMapAsync(this);

        // Drawing the system bar background with a transparent colour lets the map show behind the
        // status bar.
        Window window = getActivity().getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(getActivity(), R.color.transparent));


        // Each msg.what selects an action, and most end in updateGUI. Messages posted from the car
        // and chat threads run here on the main thread, so map and view calls in the cases are
        // made on the UI thread.
        HomeFragmentHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    // In the first stage this refreshes the pickup text and the destination panel
                    // and draws a dashed line from the camera centre to the resolved pickup; in
                    // every other stage it only redraws.
                    case 1: {
                        Logs.m("[HFH] #1 current_state: " + current_state);
                        try {
                            if (current_state != null) {
                                if (current_state == ORDER_CREATE_STATE.CREATE_FIRST_STATE) {
                                    final Context ctx = getContext();
                                    Logs.m("[HFH] #1 ctx: " + ctx + " geoTv:" + geoTv);

                                    // A detached fragment has no context, and geoTv is null before
                                    // initGUI, so nothing is refreshed in either case.
                                    if (ctx != null && geoTv != null) {
                                        geoTv.setText(AppPrefs.NEW_ORDER.setAddressLine(ctx));
                                        if (!AppPrefs.NEW_ORDER.getFromStreet().equals(getString(R.string.address_not_found)) && !AppPrefs.NEW_ORDER.getFromStreet().equals("")) {
                                            la_to_address_panel.setVisibility(View.VISIBLE);
                                        } else {
                                            la_to_address_panel.setVisibility(View.INVISIBLE);
                                        }

                                        // The line is drawn only when the pickup has a real
                                        // location and street; an empty street or the "address not
                                        // found" text skips it.
                                        if (gMap != null && !AppPrefs.NEW_ORDER.getFromLocation().equals(new LatLng(0, 0)) && !AppPrefs.NEW_ORDER.getFromStreet().equals("") && !AppPrefs.NEW_ORDER.getFromStreet().equals(getString(R.string.address_not_found))) {
                                            LatLngBounds.Builder builder = new LatLngBounds.Builder();
                                            PolylineOptions options = new PolylineOptions();
                                            // The line has two points: the current camera target
                                            // and the pickup; geodesic draws it along the earth's
                                            // surface.
                                            options.add(gMap.getCameraPosition().target, AppPrefs.NEW_ORDER.getFromLocation());

                                            //CAMERA
                                            builder.include(gMap.getCameraPosition().target);

                                            // Only one dashed line exists at a time: the old one
                                            // is removed before the new one is added.
                                            if (hiking_route != null) {
                                                hiking_route.remove();
                                                hiking_route = null;
                                            }

                                            // Dashes 20 px long separated by 5 px gaps.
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
                    // Recentres the camera on the device location in the first stage, but only if
                    // the last manual or API camera move was more than 20 s ago and either the
                    // pickup is unresolved or the camera is at least 19 away by
                    // AppPrefs.calculateDistance. For example, a pan 25 s ago with the camera 30
                    // away recentres; a pan 10 s ago leaves it alone. Outside the first stage, or
                    // with no map or fix, it just redraws.
                    case 2: {
                        Logs.m("[HFH] #2 current_state: " + current_state);

                        // AppPrefs.TIME_LAST_LOCATION_CENTER is stamped by onCameraMoveStarted on
                        // user gestures, so these 20000 ms checks pause automatic recentring after
                        // the user touches the map.
                        if (gMap != null && AppPrefs.location != null && current_state == ORDER_CREATE_STATE.CREATE_FIRST_STATE) {
                            LatLng camera_position = gMap.getCameraPosition().target;
                            if (AppPrefs.LOCATION_STATE)
                                if ((AppPrefs.NEW_ORDER.getFromStreet().equals(getString(R.string.address_not_found)) && System.currentTimeMillis() - AppPrefs.TIME_LAST_LOCATION_CENTER > 20000 ||
                                        (System.currentTimeMillis() - AppPrefs.TIME_LAST_LOCATION_CENTER > 20000 && AppPrefs.calculateDistance(AppPrefs.MY_LAT, AppPrefs.MY_LON, camera_position.latitude, camera_position.longitude) >= 19))) {
                                    // A non-null obj centres on the order's pickup instead of the
                                    // device location.
                                    if (msg.obj == null)
                                        gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(AppPrefs.MY_LAT, AppPrefs.MY_LON), ZOOM));
                                    else
                                        gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(AppPrefs.NEW_ORDER.getFromLocation(), ZOOM));

                                }
                        } else {
                            updateGUI(current_state);
                        }

                        break;
                    }
                    // Adds one nearby car marker per message; the car thread sends one message 3
                    // per car, after a message 5 that clears the previous set.
                    case 3: {
                        LatLng mapPoint = (LatLng)msg.obj;
                        if (gMap != null) {
                            Marker marker = gMap.addMarker(new MarkerOptions().position(mapPoint)
                                    .icon(picCars));
                            markerCars.add(marker);
                        }

                        break;
                    }
                    // Removes every car marker; the car thread sends this before a new batch of
                    // message 3, so old cars do not pile up.
                    case 5:
                    {
                        Logs.m("[HFH] #5 current_state: " + current_state);

                        for (int k = 0; k < markerCars.size(); k++)
                            markerCars.get(k).remove();

                        markerCars.clear();
                        break;
                    }
                    // obj, when present, is the point to centre on; (0, 0) is ignored. The screen
                    // then switches to choosing the destination on the map.
                    case 6:
                    {
                        if(msg.obj != null && gMap != null) {
                            final LatLng location = (LatLng)msg.obj;
                            Logs.m("[HFH] #23 location: " + location);
                            if(!location.equals(new LatLng(0,0))) {
                                gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, ZOOM));
                                Logs.m("[HFH] #23x location: " + location);
                            }
                        }

                        // updateGUI itself maps null to the first stage, so this guard keeps the
                        // destination screen from opening before any stage has been drawn.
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
                    // obj is a Boolean: false opens the route stage and centres on the
                    // destination, true returns to the first stage and centres on the pickup.
                    case 8:
                    {
                        Logs.m("[HFH] #8 current_state: " + current_state);

                        if(gMap != null) {
                            LatLng location;

                            // The stage is redrawn before the camera moves, so the location read
                            // next comes from the order as it is after that redraw.
                            if(!((boolean) msg.obj)) {
                                Logs.m("[FM] onCreateView (case 8:) -> updateGUI: " + ORDER_CREATE_STATE.CREATE_SECOND_STATE);
                                updateGUI(ORDER_CREATE_STATE.CREATE_SECOND_STATE);
                                location = AppPrefs.NEW_ORDER.getToLocation();
                            } else {
                                Logs.m("[FM] onCreateView (case 8:) else -> updateGUI: " + ORDER_CREATE_STATE.CREATE_FIRST_STATE);
                                updateGUI(ORDER_CREATE_STATE.CREATE_FIRST_STATE);


                                location = AppPrefs.NEW_ORDER.getFromLocation();
                            }

                            // An unset location, (0, 0), leaves the camera where it is.
                            if(!location.equals(new LatLng(0,0))) {
                                gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, ZOOM));
                            }

                            Logs.m("[HFH] #8 location: " + location);
                        }
                        break;
                    }
                    // Forces the first stage; the driver status can still override it inside
                    // updateGUI.
                    case 9:
                    {
                        updateGUI(ORDER_CREATE_STATE.CREATE_FIRST_STATE);
                        break;
                    }
                    // Redraws the stored stage; initGUI sends this so the first draw runs after
                    // onCreateView returns, once the view is attached.
                    case 10:
                    {
                        Logs.m("[HFH] #10 current_state: " + current_state);
                        updateGUI(current_state);
                        break;
                    }
                    // Full reset through clearAllData, which skips the redraw if the map is not
                    // ready.
                    case 11:
                    {
                        Logs.m("[HFH] #11 current_state: " + current_state);
                        clearAllData();
                        break;
                    }
                    // obj carries the order to show as the active order.
                    case 12:
                    {
                        Logs.m("[HFH] #12 current_state: " + current_state);

                        if(msg.obj != null) {
                            Order order = (Order)msg.obj;
                            setAllData(order);
                        }
                        break;
                    }
                    // obj carries the template order to edit.
                    case 13:
                    {
                        Logs.m("[HFH] #13 current_state: " + current_state);

                        if(msg.obj != null) {
                            Order order = (Order)msg.obj;
                            setEditData(order);
                        }
                        break;
                    }
                    // Opens an empty template editor and tells MainActivity with its message 8,
                    // arg1 0.
                    case 14:
                    {
                        Logs.m("[HFH] #14 current_state: " + current_state);

                        setCreateTemplateData();

                        // MainActivity.MainActivityHandler must already exist here; it is used
                        // without a null check.
                        MainActivity.MainActivityHandler.sendMessage(MainActivity.MainActivityHandler.obtainMessage(8, 0));

                        break;
                    }
                    // Refreshes nearby cars in the first, second and car-search stages. The point
                    // used is the active order's pickup while searching for a car, otherwise the
                    // new order's pickup, and only when that is unset the last saved location,
                    // then the centre of the current city.
                    case 15:
                    {
                        if (current_state != null) {
                            if (current_state == ORDER_CREATE_STATE.CREATE_FIRST_STATE ||
                                    current_state == ORDER_CREATE_STATE.CREATE_SECOND_STATE ||
                                    current_state == ORDER_CREATE_STATE.CONTROL_CAR_SEACH_STATE) {
                                // This fallback chain is worked out only when the new order has no
                                // pickup; it is used only in the last branch below.
                                LatLng location = AppPrefs.NEW_ORDER.getFromLocation();
                                if (location == null || location.equals(new LatLng(0, 0))) {
                                    location = AppPrefs.getLastLocation(getContext());

                                    if(location == null) {
                                        location = AppPrefs.CITY_CENTER_LIST.getCityCenter(AppPrefs.getCityName(getActivity()));
                                    }
                                }

                                // showOtherCars returns at once for (0, 0), so each branch first
                                // makes sure its point is set.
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
                    // obj must be an Order.PAY_TYPE; it is written into the new order without a
                    // redraw.
                    case 16:
                    {
                        AppPrefs.NEW_ORDER.setOrderPaytype((Order.PAY_TYPE)msg.obj);
                        break;
                    }

                    // Each remaining bid becomes a row showing its distance divided by 1000 with
                    // one decimal and a total made of the order sum and the bid amount, each
                    // divided by 100. A bid is skipped if its total is "0" or its Yid is already
                    // in the adapter.
                    case 17: // sync driver bids with the active order
                    {
                        // Drops bids whose id the active order no longer lists. Each deletion
                        // shifts later indices, so the loop restarts at 0.
                        for (int k = 0; k < bidAdapter.getCount(); k++)
                            if (!AppPrefs.ACTIVE_ORDER.isYid(bidAdapter.getYid(k))) {
                                bidAdapter.deleteItem(k);
                                k = -1;
                            }

                        // bidAdapter is created in initGUI, so this case relies on the view having
                        // been built.
                        for (int i = 0; i < AppPrefs.ACTIVE_ORDER.getDriverBidList().size(); i++) {
                            String ydistance = "0";

                            try {
                                // For example Ydistance "2500" gives "2.5"; String.format uses the
                                // default locale, so the separator may be a comma. A parse failure
                                // is logged and leaves "0".
                                ydistance = String.format("%.1f", Float.parseFloat(AppPrefs.ACTIVE_ORDER.getDriverBidList().get(i).getYdistance()) / 1000);
                            } catch (Exception e) {
                                Logs.m(e.toString());
                            }

                            String total_tax = "0";
                            int tax = 0;
                            try {
                                // The order sum goes through a float and the bid amount through
                                // integer division before rounding: TaxoSum "15000" and amount
                                // "2050" give round(150.0 + 20) = 170. A sum under 50, such as
                                // "40", rounds to 0 and the bid is skipped.
                                if (Math.round(Float.parseFloat(AppPrefs.ACTIVE_ORDER.getTaxoSum()) / 100) > 0) {
                                    tax = Math.round(Float.parseFloat(AppPrefs.ACTIVE_ORDER.getTaxoSum()) / 100 + Integer.parseInt(AppPrefs.ACTIVE_ORDER.getDriverBidList().get(i).getAmount()) / 100);
                                    total_tax = String.valueOf(tax);
                                }
                            } catch (Exception e) {
                                Logs.m(e.toString());
                            }

                            // isExistItem returns a negative index for an unknown Yid, so only new
                            // bids are added and repeated messages do not duplicate rows.
                            if (!total_tax.equals("0") && bidAdapter.isExistItem(AppPrefs.ACTIVE_ORDER.getDriverBidList().get(i).getYid()) <= -1) {
                                bidAdapter.addItem(AppPrefs.ACTIVE_ORDER.getDriverBidList().get(i).getYid(), AppPrefs.ACTIVE_ORDER.getDriverBidList().get(i).getYsign(), AppPrefs.ACTIVE_ORDER.getDriverBidList().get(i).getYrating(), AppPrefs.ACTIVE_ORDER.getDriverBidList().get(i).getPercent(),
                                        total_tax, AppPrefs.ACTIVE_ORDER.getDriverBidList().get(i).getCarModel(),
                                        AppPrefs.ACTIVE_ORDER.getDriverBidList().get(i).getYdid(),
                                        AppPrefs.ACTIVE_ORDER.getDriverBidList().get(i).getYtimer(), ydistance, AppPrefs.ACTIVE_ORDER.getDriverBidList().get(i).getYtimeFeed());
                            }
                        }
                        break;
                    }
                    // Rebuilds the tariff items; nothing happens if initGUI has not created the
                    // adapter yet.
                    case 18:
                    {
                        if (tariff_adapter != null) {
                            tariff_adapter.initItem();
                        }
                        break;
                    }
                    // Recomputes tariff prices and then draws the route, so the route appears
                    // together with updated prices.
                    case 19:
                    {
                        if (tariff_adapter != null) {
                            Logs.m("[SPTF] - " + System.currentTimeMillis());
                            tariff_adapter.setPriceFromTariffValues();
                            showRoute();
                        }
                        break;
                    }
                    // Sets the route-viewing stage without drawing it; a later message or
                    // updateGUI call shows it.
                    case 20: {
                        current_state = ORDER_CREATE_STATE.SHOW_ROUTE_STATE;

                        break;

                    }

                    // Updates the surcharge or discount subtitle; see showRateLable for the
                    // ratios.
                    case 21: {
                        showRateLable();

                        break;
                    }

                    // Draws the route for the current stage; see showRoute for which order it
                    // uses.
                    case 22: {
                        showRoute();
                        break;
                    }

                    // Like message 6, but it does nothing without a map, and it switches to the
                    // destination stage only when the map exists.
                    case 23:
                    {
                        Logs.m("[HFH] #23 current_state: " + current_state);

                        if(gMap != null) {
                            final LatLng location = (LatLng)msg.obj;
                            Logs.m("[HFH] #23 location: " + location);
                            if(!location.equals(new LatLng(0,0))) {
                                gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, ZOOM));
                                Logs.m("[HFH] #23x location: " + location);
                            }
                            updateGUI(ORDER_CREATE_STATE.CREATE_THIRD_STATE);
                        }

                        break;
                    }
                    default:
                        break;
                }

                // Returning false also lets the Handler call its own handleMessage, which does
                // nothing here, so every message is fully handled in this callback.
                return false;
            }
        });



        // Views are bound after the handler exists, because initGUI posts message 10 as its last
        // step.
        initGUI(root);

        return root;
    }

    /**
     * Starts the popup-positioning loop on the main looper once the view exists; the runnable
     * reposts itself, so one post keeps it going until it is removed in onDestroyView or
     * onDestroy.
     */
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        handler = new Handler(Looper.getMainLooper());
        positionUpdaterRunnable = new PositionUpdaterRunnable();
        // The first run happens after this method returns, when the popup views are already bound
        // by initGUI.
        handler.post(positionUpdaterRunnable);
    }

    /**
     * Binds every view, registers this fragment as the click listener, sets up the tariff list and
     * the bid list, and finally queues message 10 so the first updateGUI runs on the next loop
     * turn instead of during view creation.
     */
    private void initGUI(View rootView) {
        Logs.m("[OCS] initGUI: " + rootView.toString());

        // The chat adapter is created here, before any updateGUI call, because updateGUI reads its
        // count to choose the chat icon.
        chatAdapter = new ChatAdapter(getContext());
        spots = new HashMap<>();

        la_from_address_container_popup = rootView.findViewById(R.id.la_from_address_container_popup);
        la_from_address_popup = (LinearLayout) la_from_address_container_popup.findViewById(R.id.la_from_address_popup);

        txt_from_address_popup = (TextView) la_from_address_container_popup.findViewById(R.id.txt_from_address_popup);

        txt_from_address_message_popup = (TextView) la_from_address_container_popup.findViewById(R.id.txt_from_address_message_popup);
        la_to_address_container_popup = rootView.findViewById(R.id.la_to_address_container_popup);

        la_to_p1_address_container_popup = rootView.findViewById(R.id.la_to_p1_address_container_popup);
        la_to_p1_address_popup = (LinearLayout) la_to_p1_address_container_popup.findViewById(R.id.la_to_p1_address_popup);

        la_to_address_popup = (LinearLayout) la_to_address_container_popup.findViewById(R.id.la_to_address_popup);
        la_add_address_popup = (LinearLayout) la_from_address_container_popup.findViewById(R.id.la_add_address_popup);
        la_add_p_address_popup = (LinearLayout) la_to_address_container_popup.findViewById(R.id.la_add_p_address_popup);
        txt_to_address_popup = (TextView) la_to_address_container_popup.findViewById(R.id.txt_to_address_popup);
        txt_point_count_popup = (TextView) la_to_address_container_popup.findViewById(R.id.txt_point_count_popup);

        txt_to_p1_address_popup = (TextView) la_to_p1_address_container_popup.findViewById(R.id.txt_to_p1_address_popup);

        // One listener resizes all three address popups
        infoWindowLayoutListener = new InfoWindowLayoutListener();
        // Each popup's size is read in InfoWindowLayoutListener after layout, so the offsets
        // follow changes in the address text length.
        la_from_address_container_popup.getViewTreeObserver().addOnGlobalLayoutListener(infoWindowLayoutListener);
        la_to_address_container_popup.getViewTreeObserver().addOnGlobalLayoutListener(infoWindowLayoutListener);
        la_to_p1_address_container_popup.getViewTreeObserver().addOnGlobalLayoutListener(infoWindowLayoutListener);

        // The casts require the popups' parent to be an AbsoluteLayout; PositionUpdaterRunnable
        // writes x and y into these parameters.
        fromAddressOverlayLayoutParams = (AbsoluteLayout.LayoutParams) la_from_address_container_popup.getLayoutParams();
        toAddressOverlayLayoutParams = (AbsoluteLayout.LayoutParams) la_to_address_container_popup.getLayoutParams();
        toP1AddressOverlayLayoutParams = (AbsoluteLayout.LayoutParams) la_to_p1_address_container_popup.getLayoutParams();

        openMenuBtn = rootView.findViewById(R.id.openMenuBtn);
        centralButton = rootView.findViewById(R.id.centralBallon);
        myLocBtn = rootView.findViewById(R.id.myLocBtn);
        img_swith = rootView.findViewById(R.id.img_swith);
        control_order_about_btn = rootView.findViewById(R.id.la_control_order_about_btn);
        img_message_chat = rootView.findViewById(R.id.img_message_chat);
        img_state_two_ratio_price = rootView.findViewById(R.id.img_state_two_ratio_price);
        appTitle = rootView.findViewById(R.id.app_title);
        app_subtitle = rootView.findViewById(R.id.app_subtitle);
        tv_accuracy = rootView.findViewById(R.id.tv_accuracy);
        la_order_control_pay = rootView.findViewById(R.id.la_order_control_pay);
        la_car_work_pay = rootView.findViewById(R.id.la_car_work_pay);
        car_work_driver_call = rootView.findViewById(R.id.car_work_driver_call);
        tv_order_control_pay = rootView.findViewById(R.id.tv_order_control_pay);
        tv_car_work_tariff = rootView.findViewById(R.id.tv_car_work_tariff);
        tv_car_work_wait = rootView.findViewById(R.id.tv_car_work_wait);
        tv_car_work_dist = rootView.findViewById(R.id.tv_car_work_dist);
        tv_car_work_pay = rootView.findViewById(R.id.tv_car_work_pay);
        tv_car_work_driver_name = rootView.findViewById(R.id.tv_car_work_driver_name);
        tv_car_work_driver_date = rootView.findViewById(R.id.tv_car_work_driver_date);
        tv_car_work_driver_orders = rootView.findViewById(R.id.tv_car_work_driver_orders);
        tv_car_work_rating = rootView.findViewById(R.id.tv_car_work_rating);

        lv_order_bid = rootView.findViewById(R.id.lv_order_bid);
        new_order_layout = rootView.findViewById(R.id.new_order_layout);
        control_order_layout = rootView.findViewById(R.id.control_order_layout);
        la_driver_info = rootView.findViewById(R.id.la_driver_info);
        la_order_info = rootView.findViewById(R.id.la_order_info);
        la_close_order_info = rootView.findViewById(R.id.la_close_order_info);
        la_car_work_info = rootView.findViewById(R.id.la_car_work_info);
        state_layout_new = rootView.findViewById(R.id.state_layout_new);

        openMenuBtn.setOnClickListener(this);
        myLocBtn.setOnClickListener(this);
        app_subtitle.setOnClickListener(this);

        // Tariffs scroll horizontally; the layout manager is kept in a field so later code can
        // scroll to the selected tariff.
        recyclerView = rootView.findViewById(R.id.rv_tariffs);
        horizontalLayoutManager
                = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(horizontalLayoutManager);

        tariff_adapter = new MyRecyclerViewAdapter(getContext());
        // Tapping the tariff that is already selected, while AppPrefs.ACTIVE is true, sends the
        // tariff message to MainActivity with its message 38. Every tap then selects the item,
        // shows its price and copies the tariff name and price into the new order.
        tariff_adapter.setClickListener(new MyRecyclerViewAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // getSelected is read before setSelected, so this only matches a second tap on the
                // same item.
                if (tariff_adapter.getSelected() == position && AppPrefs.ACTIVE) {
                    MainActivity.MainActivityHandler.sendMessage(MainActivity.MainActivityHandler.obtainMessage(38, 0, 0, AppPrefs.NEW_ORDER.getTariffMessage()));
                }
                tariff_adapter.setSelected(position);

                state_two_price_new.setText(getString(R.string.grn_symbol) + " " + tariff_adapter.getPrice());
                // Longer prices get a smaller font: "85" has 2 characters and shows at 36sp, "120"
                // has 3 and shows at 28sp.
                if (tariff_adapter.getPrice().length() > 2) {
                    state_two_price_new.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
                } else {
                    state_two_price_new.setTextSize(TypedValue.COMPLEX_UNIT_SP, 36);
                }

                AppPrefs.NEW_ORDER.setTarifName(tariff_adapter.getTariffName(position));
                AppPrefs.NEW_ORDER.setPriceRoute(tariff_adapter.getPrice());
            }
        });
        recyclerView.setAdapter(tariff_adapter);

        // The saved tariff name of the new order selects the matching item, so the list reopens on
        // the last choice.
        tariff_adapter.setSelected(AppPrefs.NEW_ORDER.getTarifName());
        // Before the first layout the manager's width is 0, so the offset starts at 0 and the
        // selected item is scrolled to the start.
        horizontalLayoutManager.scrollToPositionWithOffset(tariff_adapter.getSelected(), horizontalLayoutManager.getWidth() / 2);

        la_order_stages = rootView.findViewById(R.id.la_order_stages);
        txt_order_stages = rootView.findViewById(R.id.txt_order_stages);
        la_add_address_state_three = rootView.findViewById(R.id.la_add_address_state_three);
        la_make_order_new = rootView.findViewById(R.id.la_make_order_new);
        la_state_two_down_price_new = rootView.findViewById(R.id.la_state_two_down_price_new);
        la_state_two_price_new = rootView.findViewById(R.id.la_state_two_price_new);
        la_state_one_address_search = rootView.findViewById(R.id.la_state_one_address_search);
        geoTv = rootView.findViewById(R.id.state_one_geotv);
        change_geo_btn = rootView.findViewById(R.id.state_one_change_geo_btn);
        state_one_layout = rootView.findViewById(R.id.state_one_layout);
        la_to_address_panel = rootView.findViewById(R.id.la_to_address_panel);

        la_templates = rootView.findViewById(R.id.la_templates);
        la_pay_beznal = rootView.findViewById(R.id.la_pay_beznal);
        la_home_template = rootView.findViewById(R.id.la_home_template);
        la_work_template = rootView.findViewById(R.id.la_work_template);
        state_two_layout_new = rootView.findViewById(R.id.state_two_layout_new);
        la_state_two_address_notfound_new = rootView.findViewById(R.id.la_state_two_address_notfound_new);
        la_make_order_buttons_new = rootView.findViewById(R.id.la_make_order_buttons_new);
        la_save_template = rootView.findViewById(R.id.la_save_template);
        la_state_two_price = rootView.findViewById(R.id.la_state_two_price);
        state_two_paytype_btn_new = rootView.findViewById(R.id.state_two_paytype_btn_new);
        la_make_order_time_new = rootView.findViewById(R.id.la_make_order_time_new);
        state_two_comment_btn_new = rootView.findViewById(R.id.state_two_comment_btn_new);
        state_two_comment_new = rootView.findViewById(R.id.state_two_comment_new);
        txt_two_time_value_new = rootView.findViewById(R.id.txt_two_time_value_new);
        state_two_back_btn = rootView.findViewById(R.id.state_two_back_Btn);
        txt_state_two_address_notfound_new = rootView.findViewById(R.id.txt_state_two_address_notfound_new);
        state_two_paytype_img_new = rootView.findViewById(R.id.state_two_paytype_img_new);
        img_add_home_template = rootView.findViewById(R.id.img_add_home_template);
        img_add_work_template = rootView.findViewById(R.id.img_add_work_template);
        img_order_pred_time_new = rootView.findViewById(R.id.img_order_pred_time_new);
        state_two_paytype_text_new = rootView.findViewById(R.id.state_two_paytype_text_new);
        state_two_price_new = rootView.findViewById(R.id.state_two_price_new);
        // The tag starts as 150; updateGUI replaces it with the width of the price block when the
        // route stage is drawn.
        state_two_price_new.setTag(150);
        state_three_address_to = rootView.findViewById(R.id.state_three_address_to);
        state_three_layout = rootView.findViewById(R.id.state_three_layout);
        state_three_address_two_layout = rootView.findViewById(R.id.state_three_address_two_layout);

        la_order_control_pay.setOnClickListener(this);
        la_car_work_pay.setOnClickListener(this);
        car_work_driver_call.setOnClickListener(this);
        geoTv.setOnClickListener(this);
        la_state_one_address_search.setOnClickListener(this);
        change_geo_btn.setOnClickListener(this);
        la_pay_beznal.setOnClickListener(this);
        la_home_template.setOnClickListener(this);
        la_work_template.setOnClickListener(this);
        la_order_stages.setOnClickListener(this);
        txt_order_stages.setOnClickListener(this);
        la_make_order_new.setOnClickListener(this);
        la_add_address_state_three.setOnClickListener(this);
        la_state_two_address_notfound_new.setOnClickListener(this);
        la_state_two_down_price_new.setOnClickListener(this);
        la_state_two_price_new.setOnClickListener(this);
        la_save_template.setOnClickListener(this);
        la_make_order_time_new.setOnClickListener(this);
        state_two_comment_btn_new.setOnClickListener(this);
        state_two_back_btn.setOnClickListener(this);

        la_from_address_popup.setOnClickListener(this);
        la_to_address_popup.setOnClickListener(this);
        la_add_address_popup.setOnClickListener(this);
        la_add_p_address_popup.setOnClickListener(this);
        la_to_p1_address_popup.setOnClickListener(this);

        state_two_paytype_btn_new.setOnClickListener(this);
        state_three_address_two_layout.setOnClickListener(this);

        control_order_map_to_center_btn = rootView.findViewById(R.id.control_order_map_to_center_btn);
        order_control_call_drv_btn = rootView.findViewById(R.id.order_control_call_drv_btn);
        la_driver_info_refuse_order = rootView.findViewById(R.id.la_driver_info_refuse_order);
        la_order_info_refuse_order = rootView.findViewById(R.id.la_order_info_refuse_order);
        la_car_work_info = rootView.findViewById(R.id.la_car_work_info);
        order_control_mess_btn = rootView.findViewById(R.id.order_control_mess_btn);
        order_control_going_out_btn = rootView.findViewById(R.id.order_control_going_out_btn);

        control_order_state_tv = rootView.findViewById(R.id.control_order_state_tv);
        tv_car_work_status = rootView.findViewById(R.id.tv_car_work_status);

        tv_driver_info_status = rootView.findViewById(R.id.tv_driver_info_status);
        tv_order_info_status = rootView.findViewById(R.id.tv_order_info_status);
        tv_order_info_address = rootView.findViewById(R.id.tv_order_info_address);
        tv_close_order_info_comments = rootView.findViewById(R.id.tv_close_order_info_comments);
        tv_close_order_info_address = rootView.findViewById(R.id.tv_close_order_info_address);

        tv_order_info_comments = rootView.findViewById(R.id.tv_order_info_comments);
        tv_driver_info_car_number = rootView.findViewById(R.id.tv_driver_info_car_number);
        tv_driver_info_car_and_color = rootView.findViewById(R.id.tv_driver_info_car_and_color);
        tv_driver_rating = rootView.findViewById(R.id.tv_driver_rating);
        tv_driver_info_name = rootView.findViewById(R.id.tv_driver_info_name);
        tv_driver_info_date = rootView.findViewById(R.id.tv_driver_info_date);
        tv_driver_info_orders = rootView.findViewById(R.id.tv_driver_info_orders);
        la_order_confirm_body = rootView.findViewById(R.id.la_order_confirm_body);
        la_order_Noconfirm = rootView.findViewById(R.id.la_order_Noconfirm);
        la_order_confirm_ok = rootView.findViewById(R.id.la_order_confirm_ok);
        control_order_timer = rootView.findViewById(R.id.control_order_timer);
        control_order_additional_info = rootView.findViewById(R.id.control_order_additional_info);

        la_order_confirm_body.setOnClickListener(this);
        la_order_Noconfirm.setOnClickListener(this);
        la_order_confirm_ok.setOnClickListener(this);
        control_order_map_to_center_btn.setOnClickListener(this);
        control_order_about_btn.setOnClickListener(this);
        order_control_call_drv_btn.setOnClickListener(this);
        la_driver_info_refuse_order.setOnClickListener(this);
        la_order_info_refuse_order.setOnClickListener(this);
        order_control_going_out_btn.setOnClickListener(this);
        order_control_mess_btn.setOnClickListener(this);

        // The bid list is empty at first; handler message 17 fills it from the active order.
        bidAdapter = new BidAdapter(getContext());
        lv_order_bid.setAdapter(bidAdapter);

        Logs.m("[FM] initGUI -> updateGUI: " + current_state);
        // Posted rather than called directly, so the first updateGUI runs only after onCreateView
        // has returned the root view.
        HomeFragmentHandler.sendMessage(HomeFragmentHandler.obtainMessage(10));
    }

    /**
     * Shows the panels, buttons, markers and texts for the given order state.
     * The driver status of the active order may override the requested state.
     */
    private void updateGUI(ORDER_CREATE_STATE action) {
        // The stage is null before any draw, and that case draws the first stage.
        if(action == null) {
            action = ORDER_CREATE_STATE.CREATE_FIRST_STATE;
        }
        Logs.m("[OCS] ORDER_CREATE_STATE: " + action);

        final Context context = getContext();

        // The driver status of the active order overrides the requested stage, and the later
        // checks win. For example, with status nice_trip and CONTROL_STATE true the screen always
        // shows CONTROL_CAR_WORK_STATE. An exception, for example when the fragment is detached
        // and getString fails, is logged and the requested stage is kept.
        try {
            if (getString(R.string.false_flag).equals(AppPrefs.ACTIVE_ORDER.getDriverStatus()) && AppPrefs.CONTROL_STATE) {
                action = ORDER_CREATE_STATE.CONTROL_FALSE_STATE;
            }

            if (getString(R.string.find_car).equals(AppPrefs.ACTIVE_ORDER.getDriverStatus()) && AppPrefs.CONTROL_STATE) {
                action = ORDER_CREATE_STATE.CONTROL_CAR_SEACH_STATE;
            }

            if (getString(R.string.car_moved).equals(AppPrefs.ACTIVE_ORDER.getDriverStatus()) && AppPrefs.CONTROL_STATE) {
                action = ORDER_CREATE_STATE.CONTROL_CAR_FOUND_STATE;
                chatAdapter.updateAdapter();
            }

            if (getString(R.string.car_is_ready).equals(AppPrefs.ACTIVE_ORDER.getDriverStatus()) && AppPrefs.CONTROL_STATE) {
                action = ORDER_CREATE_STATE.CONTROL_CAR_ARRIVED_STATE;
                chatAdapter.updateAdapter();
            }

            // The confirm-body status does not depend on CONTROL_STATE: it always shows the
            // end-of-trip confirmation panel and hides the refuse button; any other status
            // reverses both.
            if (getString(R.string.order_confirm_body).equals(AppPrefs.ACTIVE_ORDER.getDriverStatus())) {
                la_order_confirm_body.setVisibility(View.VISIBLE);
                la_driver_info_refuse_order.setVisibility(View.GONE);
                action = ORDER_CREATE_STATE.CONTROL_CAR_ARRIVED_STATE;
            }else{
                la_order_confirm_body.setVisibility(View.GONE);
                la_driver_info_refuse_order.setVisibility(View.VISIBLE);
            }

            if (getString(R.string.nice_trip).equals(AppPrefs.ACTIVE_ORDER.getDriverStatus()) && AppPrefs.CONTROL_STATE) {
                action = ORDER_CREATE_STATE.CONTROL_CAR_WORK_STATE;
            }

            // A finished order always returns to the first stage, even when the code above chose a
            // control stage.
            if (getString(R.string.order_finished).equals(AppPrefs.ACTIVE_ORDER.getDriverStatus())) {
                action = ORDER_CREATE_STATE.CREATE_FIRST_STATE;
            }
        }catch (Exception ex){
            Logs.m(ex.toString());
        }

        // Nothing is drawn and current_state is not updated when the fragment has no context.
        if (context == null) return;

        if (Build.VERSION.SDK_INT >= 23) {
            control_order_state_tv.setTextColor(context.getColor(R.color.black));
        } else {
            control_order_state_tv.setTextColor(context.getResources().getColor(R.color.black));
        }
        state_layout_new.setVisibility(View.VISIBLE);
        // While the chat dialog is open, chat is polled every 3 s and its messages are marked
        // viewed; otherwise the poll interval is 20 s.
        try {
            if (chatAdapter != null) {
                if (chatDialog != null && chatDialog.isShowing()) {
                    AppPrefs.UPDATE_CHAT_TIMEOUT = 3 * 1000;
                    if (AppPrefs.chatOrder != null) AppPrefs.chatOrder.makeViewedMessage();
                    chatAdapter.makeViewedMessage();
                } else AppPrefs.UPDATE_CHAT_TIMEOUT = 20 * 1000;

                // No messages show the write-to-driver icon; messages that are not all viewed show
                // the new-message icon.
                if(chatAdapter.getCount() > 0){
                    if (chatAdapter.isViewedMessage()) img_message_chat.setImageResource(R.drawable.message_chat);
                    else {
                        img_message_chat.setImageResource(R.drawable.new_message_chat);
                    }
                }else img_message_chat.setImageResource(R.drawable.write_driver);
            }

        } catch (Exception ex) {
            Logs.m(ex.toString());
        }

        switch (action) {
            // First stage: the pickup is chosen by moving the map under the central pin, and the
            // templates, the BEZNAL switch and the destination panel are offered.
            case CREATE_FIRST_STATE:
                Logs.m("[FM] updateGUI -> case CREATE_FIRST_STATE:");

                // Any drawn route and its points are dropped, so returning here from a later stage
                // leaves no route on the map.
                if (AppPrefs.route != null) {
                    AppPrefs.route.remove();
                    AppPrefs.route = null;
                }
                AppPrefs.ROUT_POINTS.clear();

                try{
                    // The add icon appears on a template button when that template is empty or
                    // holds the "address not found" text.
                    if(AppPrefs.getHomeTempleteAddress(getContext()).equals("") || AppPrefs.getHomeTempleteAddress(getContext()).equals(getString(R.string.address_not_found))) img_add_home_template.setVisibility(View.VISIBLE);
                    else img_add_home_template.setVisibility(View.GONE);

                    if(AppPrefs.getWorkTempleteAddress(getContext()).equals("") || AppPrefs.getWorkTempleteAddress(getContext()).equals(getString(R.string.address_not_found))) img_add_work_template.setVisibility(View.VISIBLE);
                    else img_add_work_template.setVisibility(View.GONE);

                }catch (Exception ex){
                    Logs.m(ex.toString());
                }

                showeMarkersCars(true);

                state_one_layout.setVisibility(View.VISIBLE);
                new_order_layout.setVisibility(View.VISIBLE);

                state_two_layout_new.setVisibility(View.GONE);
                state_three_layout.setVisibility(View.GONE);
                control_order_layout.setVisibility(View.GONE);
                la_driver_info.setVisibility(View.GONE);
                la_order_info.setVisibility(View.GONE);
                la_close_order_info.setVisibility(View.GONE);
                la_car_work_info.setVisibility(View.GONE);
                state_two_back_btn.setVisibility(View.GONE);

                la_order_control_pay.setVisibility(View.INVISIBLE);

                // The BEZNAL switch is hidden when AppPrefs.COD_CLIENT is "0" or a template is
                // being edited; otherwise its image matches the pay type of the new order.
                if (AppPrefs.COD_CLIENT.equals("0") || EDIT_TEMPLATE) {
                    la_pay_beznal.setVisibility(View.GONE);
                } else {
                    if (AppPrefs.NEW_ORDER.getOrderPaytype().equals(Order.PAY_TYPE.BEZNAL))
                        img_swith.setImageResource(R.drawable.switch_on);
                    else img_swith.setImageResource(R.drawable.switch_off);
                    la_pay_beznal.setVisibility(View.VISIBLE);
                }

                centralButton.setVisibility(View.VISIBLE);
                centralButton.setImageDrawable(getResources().getDrawable(R.drawable.map_pin, null));

                // A warning shows only when a real fix exists with AppPrefs.accuracy above 50.
                if (AppPrefs.location != null && !AppPrefs.location.equals(new LatLng(0, 0)) && AppPrefs.accuracy > 50) {
                    tv_accuracy.setVisibility(View.VISIBLE);
                    tv_accuracy.setText(getActivity().getString(R.string.accuracy_no_correct));
                } else
                    tv_accuracy.setVisibility(View.GONE);

                txt_order_stages.setText(getString(R.string.where_we_go));
                geoTv.setText(AppPrefs.NEW_ORDER.setAddressLine(context));

                if(AppPrefs.NEW_ORDER.getFromStreet().equals(getString(R.string.address_not_found)) || AppPrefs.NEW_ORDER.getFromStreet().equals("")) la_to_address_panel.setVisibility(View.INVISIBLE);
                else la_to_address_panel.setVisibility(View.VISIBLE);

                myLocBtn.setVisibility(View.GONE);

                // Pickup, destination and intermediate markers are hidden in this stage, where the
                // central pin marks the pickup instead.
                showObject(null, markerStart, false);
                showObject(null, markerFinish, false);
                showObject(null, markerAddPoint, false);

                break;
            // Route-viewing stage for AppPrefs.LOCATION_ORDER: car markers and ordering panels are
            // hidden and only the closed-order summary and sum remain.
            case SHOW_ROUTE_STATE:
                Logs.m("[SHOW_CARS] show = false");
                showeMarkersCars(false);

                la_close_order_info.setVisibility(View.VISIBLE);
                control_order_map_to_center_btn.setVisibility(View.VISIBLE);
                control_order_layout.setVisibility(View.GONE);

                state_two_back_btn.setVisibility(View.GONE);

                la_order_control_pay.setVisibility(View.VISIBLE);
                control_order_about_btn.setVisibility(View.INVISIBLE);
                state_two_layout_new.setVisibility(View.GONE);
                la_make_order_buttons_new.setVisibility(View.GONE);
                control_order_state_tv.setVisibility(View.GONE);
                new_order_layout.setVisibility(View.GONE);

                la_driver_info.setVisibility(View.GONE);
                la_order_info.setVisibility(View.GONE);
                la_car_work_info.setVisibility(View.GONE);

                control_order_state_tv.setText(AppPrefs.ACTIVE_ORDER.getDriverStatus());
                control_order_timer.setVisibility(View.GONE);
                order_control_call_drv_btn.setVisibility(View.GONE);
                order_control_mess_btn.setVisibility(View.GONE);
                order_control_going_out_btn.setVisibility(View.GONE);
                
                app_subtitle.setVisibility(View.GONE);

                try {
                    // The sum uses integer division before BigDecimal, so "12345" becomes 123 and
                    // prints "123.00"; text that is not an integer throws, the error is logged,
                    // and the pay text keeps its old value.
                    tv_order_control_pay.setText(getActivity().getString(R.string.summ) + " " + BigDecimal.valueOf(Integer.parseInt(AppPrefs.LOCATION_ORDER.getTaxoSum()) / 100).setScale(2, BigDecimal.ROUND_DOWN).toString());
                }catch (Exception ex){
                    Logs.m(ex.toString());
                }
                la_order_control_pay.setVisibility(View.VISIBLE);
                // Whether the comment line shows depends on the length of getSource(), while its
                // text comes from getOptions().
                if(AppPrefs.LOCATION_ORDER.getSource().length() > 2){
                    tv_close_order_info_comments.setVisibility(View.VISIBLE);
                    tv_close_order_info_comments.setText(AppPrefs.LOCATION_ORDER.getOptions());
                }else tv_close_order_info_comments.setVisibility(View.GONE);
                
                tv_close_order_info_address.setText(AppPrefs.LOCATION_ORDER.setAddressLine(getContext()));
                
                break;

            // Route stage: prices from the tariff list, markers for pickup, destination and
            // intermediate point, address popups, and the pay-type, time and comment controls.
            case CREATE_SECOND_STATE:
                Logs.m("[FM] updateGUI -> case CREATE_SECOND_STATE:");

                state_two_layout_new.setVisibility(View.VISIBLE);
                la_state_two_down_price_new.setVisibility(View.VISIBLE);
                la_make_order_buttons_new.setVisibility(View.VISIBLE);
                la_save_template.setVisibility(View.GONE);
                
                la_driver_info.setVisibility(View.GONE);
                la_order_info.setVisibility(View.GONE);
                la_close_order_info.setVisibility(View.GONE);
                la_car_work_info.setVisibility(View.GONE);

                state_one_layout.setVisibility(View.GONE);
                myLocBtn.setVisibility(View.VISIBLE);

                // The missing-pickup block appears when the pickup is null or (0, 0), so the user
                // can open the pickup search from here.
                if(AppPrefs.NEW_ORDER.getFromLocation() == null || AppPrefs.NEW_ORDER.getFromLocation().equals(new LatLng(0, 0))) la_state_two_address_notfound_new.setVisibility(View.VISIBLE);
                else la_state_two_address_notfound_new.setVisibility(View.GONE);

                // The same price formatting as the tariff click listener; the price is also
                // written back into the new order so both stay in step.
                if (tariff_adapter != null) {
                    state_two_price_new.setText(getString(R.string.grn_symbol) + " " + tariff_adapter.getPrice());
                    if(tariff_adapter.getPrice().length() > 2) state_two_price_new.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
                    else state_two_price_new.setTextSize(TypedValue.COMPLEX_UNIT_SP, 36);

                    AppPrefs.NEW_ORDER.setPriceRoute(tariff_adapter.getPrice());
                    tariff_adapter.notifyDataSetChanged();
                    // The tag now holds the width of the price block; it is 0 if the block has not
                    // been laid out yet.
                    state_two_price_new.setTag(la_state_two_price_new.getWidth());
                }

                // (0,0), or null, means "no location" throughout this method. Only non-zero points get a
                // marker.
                if (AppPrefs.NEW_ORDER.getFromLocation() != null && !AppPrefs.NEW_ORDER.getFromLocation().equals(new LatLng(0, 0))) {
                    showObject(AppPrefs.NEW_ORDER.getFromLocation(), markerStart, true);
                    // PositionUpdaterRunnable keeps the pickup popup above this position.
                    fromTrackedPosition = markerStart.getPosition();
                }else showObject(null, markerStart, false);

                if (AppPrefs.NEW_ORDER.getToLocation() != null && !AppPrefs.NEW_ORDER.getToLocation().equals(new LatLng(0, 0))) {
                    showObject(AppPrefs.NEW_ORDER.getToLocation(), markerFinish, true);
                    // AppPrefs.SAVE_AS_TEMPLETE holds 1 or 2 after the home or work template
                    // button asked for a destination. The chosen destination is sent to
                    // MainActivity with its message 17 carrying that value in arg2, and the flag
                    // is reset so the template is saved only once.
                    if(AppPrefs.SAVE_AS_TEMPLETE != 0) {
                        Order order = new Order(getContext());
                        order.setFromAddressData(AppPrefs.NEW_ORDER.setAddresLineTo(getContext()), AppPrefs.NEW_ORDER.getToLocation(), "");
                        MainActivity.MainActivityHandler.sendMessage(MainActivity.MainActivityHandler.obtainMessage(17, 0, AppPrefs.SAVE_AS_TEMPLETE, order));
                        // Resetting here means later redraws of this stage do not save the
                        // template again.
                        AppPrefs.SAVE_AS_TEMPLETE = 0;
                    }
                    toTrackedPosition = markerFinish.getPosition();
                    la_to_address_container_popup.setVisibility(View.VISIBLE);
                }else{
                    showObject(null, markerFinish, false);
                    if (AppPrefs.route != null) {
                        AppPrefs.route.remove();
                        AppPrefs.route = null;
                    }
                    AppPrefs.ROUT_POINTS.clear();
                }

                // The intermediate point is shown only when it has a real location; unlike the
                // other two, it is not checked for null.
                if (!AppPrefs.NEW_ORDER.getToP1Location().equals(new LatLng(0, 0))) {
                    showObject(AppPrefs.NEW_ORDER.getToP1Location(), markerAddPoint, true);
                    toP1TrackedPosition = markerAddPoint.getPosition();
                    la_to_p1_address_container_popup.setVisibility(View.VISIBLE);
                }else showObject(null, markerAddPoint, false);

                Logs.m("[UCB] updateCameraBounds: " + (System.currentTimeMillis() - AppPrefs.TIME_LAST_LOCATION_CENTER));
                // current_state still holds the previous stage at this point, because it is
                // updated only at the end of updateGUI. So entering from the first stage fits the
                // camera to the markers, while a redraw within this stage hits the early return in
                // updateCameraBounds.
                if(System.currentTimeMillis() - AppPrefs.TIME_LAST_LOCATION_CENTER > 20000) updateCameraBounds();

                control_order_layout.setVisibility(View.GONE);
                la_order_control_pay.setVisibility(View.INVISIBLE);
                new_order_layout.setVisibility(View.VISIBLE);
                state_two_back_btn.setVisibility(View.VISIBLE);
                la_to_address_panel.setVisibility(View.GONE);
                la_pay_beznal.setVisibility(View.GONE);
                tv_accuracy.setVisibility(View.GONE);
                state_three_layout.setVisibility(View.GONE);
                centralButton.setVisibility(View.INVISIBLE);
                myLocBtn.setVisibility(View.VISIBLE);

                // Template editing hides ordering and price and shows only the save-template
                // button.
                if(EDIT_TEMPLATE){
                    la_make_order_buttons_new.setVisibility(View.GONE);
                    la_state_two_price.setVisibility(View.GONE);

                    la_driver_info.setVisibility(View.GONE);
                    la_order_info.setVisibility(View.GONE);
                    la_close_order_info.setVisibility(View.GONE);
                    la_car_work_info.setVisibility(View.GONE);
                    la_save_template.setVisibility(View.VISIBLE);
                }else{
                    la_save_template.setVisibility(View.GONE);
                    la_state_two_price.setVisibility(View.VISIBLE);
                }

                txt_state_two_address_notfound_new.setText(AppPrefs.NEW_ORDER.setAddressLine(context));
                state_two_comment_new.setText(AppPrefs.NEW_ORDER.getOptions());
                if(AppPrefs.NEW_ORDER.getOptions().equals("")) state_two_comment_new.setText(getString(R.string.comment_hint));
                txt_two_time_value_new.setText(AppPrefs.NEW_ORDER.getPreorderString(context));
                // When the order time equals the "now" text, an icon replaces the time text.
                if(AppPrefs.NEW_ORDER.getPreorderString(context).equals(getResources().getString(R.string.order_time_now))) {
                    img_order_pred_time_new.setVisibility(View.VISIBLE);
                    txt_two_time_value_new.setVisibility(View.GONE);
                }
                else{
                    img_order_pred_time_new.setVisibility(View.GONE);
                    txt_two_time_value_new.setVisibility(View.VISIBLE);
                }

                // Each pay type has its own label and icon; BONUS also shows the current
                // AppPrefs.BONUS balance.
                switch (AppPrefs.NEW_ORDER.getOrderPaytype()){
                    case CARD:
                        state_two_paytype_text_new.setText(context.getString(R.string.payments_card));
                        state_two_paytype_img_new.setImageDrawable(context.getDrawable(R.drawable.credit_card_history));
                        break;
                    case CASH:
                        state_two_paytype_text_new.setText(context.getString(R.string.payments_cash));
                        state_two_paytype_img_new.setImageDrawable(context.getDrawable(R.drawable.cash_history));
                        break;
                    case BONUS:
                        state_two_paytype_text_new.setText(context.getString(R.string.nav_bonus) + " (" + AppPrefs.BONUS + ")");
                        state_two_paytype_img_new.setImageDrawable(context.getDrawable(R.drawable.bonus_plus_history));
                        break;
                    case BEZNAL:
                        state_two_paytype_text_new.setText(context.getString(R.string.payments_beznal));
                        state_two_paytype_img_new.setImageDrawable(context.getDrawable(R.drawable.receipt_history));
                        break;
                }
                break;

            // Destination stage: the user moves the map under the central pin, and onCameraIdle
            // turns the camera centre into the destination address through getAddressTo.
            case CREATE_THIRD_STATE:
                if (AppPrefs.route != null) {
                    AppPrefs.route.remove();
                    AppPrefs.route = null;
                }

                showeMarkersCars(true);

                showObject(null, markerFinish, false);

                state_three_layout.setVisibility(View.VISIBLE);
                centralButton.setVisibility(View.VISIBLE);
                new_order_layout.setVisibility(View.VISIBLE);
                state_two_back_btn.setVisibility(View.VISIBLE);

                state_one_layout.setVisibility(View.GONE);
                state_two_back_btn.setVisibility(View.GONE);
                state_two_layout_new.setVisibility(View.GONE);
                control_order_layout.setVisibility(View.GONE);
                la_order_control_pay.setVisibility(View.INVISIBLE);
                la_to_address_panel.setVisibility(View.GONE);
                la_pay_beznal.setVisibility(View.GONE);
                tv_accuracy.setVisibility(View.GONE);
                myLocBtn.setVisibility(View.GONE);
                la_state_two_down_price_new.setVisibility(View.GONE);

                centralButton.setImageDrawable(getResources().getDrawable(R.drawable.map_pin, null));

                // The intermediate-point line is shown unless it equals the select-destination
                // prompt, in which case the destination line is shown instead.
                String order_point = AppPrefs.NEW_ORDER.setAddresLineOrderPoint(context);
                if (order_point.equals(getString(R.string.select_address_to))) {
                    state_three_address_to.setText(AppPrefs.NEW_ORDER.setAddresLineTo(context));
                    Logs.m("[ROUTE] AppPrefs.NEW_ORDER.setAddresLineTo(ctx): " + AppPrefs.NEW_ORDER.setAddresLineTo(context));
                } else {
                    state_three_address_to.setText(order_point);
                    Logs.m("[ROUTE] order_point: " + order_point);
                }
                break;
            // Waiting stage before a driver search: the status is shown in red and a chronometer
            // counts from the active order's start.
            case CONTROL_FALSE_STATE:
                if (AppPrefs.route != null) {
                    AppPrefs.route.remove();
                    AppPrefs.route = null;
                }

                showeMarkersCars(true);

                state_two_layout_new.setVisibility(View.GONE);
                la_make_order_buttons_new.setVisibility(View.GONE);

                new_order_layout.setVisibility(View.GONE);
                control_order_layout.setVisibility(View.VISIBLE);

                la_driver_info.setVisibility(View.GONE);
                la_order_info.setVisibility(View.GONE);
                la_close_order_info.setVisibility(View.GONE);
                la_car_work_info.setVisibility(View.GONE);

                la_order_control_pay.setVisibility(View.INVISIBLE);
                control_order_state_tv.setText(AppPrefs.ACTIVE_ORDER.getDriverStatus());

                if (Build.VERSION.SDK_INT >= 23) {
                    control_order_state_tv.setTextColor(context.getColor(R.color.red));
                } else {
                    control_order_state_tv.setTextColor(context.getResources().getColor(R.color.red));
                }
                control_order_timer.setVisibility(View.VISIBLE);
                // The chronometer base comes from the active order, so the elapsed time stays the
                // same across redraws instead of restarting from zero.
                control_order_timer.setBase(AppPrefs.ACTIVE_ORDER.getActualChronometerTime());
                control_order_timer.start();
                control_order_about_btn.setVisibility(View.VISIBLE);
                order_control_call_drv_btn.setVisibility(View.GONE);
                order_control_mess_btn.setVisibility(View.GONE);
                order_control_going_out_btn.setVisibility(View.GONE);

                String order_info = AppPrefs.ACTIVE_ORDER.setAddressLine(context) + "\n" +
                        AppPrefs.ACTIVE_ORDER.getOptions();

                control_order_state_tv.setVisibility(View.GONE);
                control_order_additional_info.setText(order_info);
                break;
            // Car-search stage: nearby cars stay visible, the pickup and destination of the active
            // order are marked, and the bid list with the current price appears when the order has
            // a sum.
            case CONTROL_CAR_SEACH_STATE:
                showeMarkersCars(true);
                animationRoute();

                state_one_layout.setVisibility(View.GONE);

                state_two_layout_new.setVisibility(View.GONE);
                la_make_order_buttons_new.setVisibility(View.GONE);
                control_order_state_tv.setVisibility(View.GONE);
                new_order_layout.setVisibility(View.GONE);

                la_order_info.setVisibility(View.GONE);
                la_close_order_info.setVisibility(View.GONE);
                la_car_work_info.setVisibility(View.GONE);
                state_two_back_btn.setVisibility(View.GONE);
                app_subtitle.setVisibility(View.GONE);

                if (!AppPrefs.ACTIVE_ORDER.getFromLocation().equals(new LatLng(0, 0))) {
                    showObject(AppPrefs.ACTIVE_ORDER.getFromLocation(), markerStart, true);
                } else showObject(null, markerStart, false);

                if (!AppPrefs.ACTIVE_ORDER.getToLocation().equals(new LatLng(0, 0)))
                    showObject(AppPrefs.ACTIVE_ORDER.getToLocation(), markerFinish, true);
                else showObject(null, markerFinish, false);

                showObject(null, markerDriver, false);

                // Fitting happens only more than 40 s after the last manual move; and because
                // current_state is still the previous stage here, it happens on entering this
                // stage, not on redraws within it.
                if(System.currentTimeMillis() - AppPrefs.TIME_LAST_LOCATION_CENTER > 40000) updateCameraBounds();
                myLocBtn.setVisibility(View.VISIBLE);

                control_order_layout.setVisibility(View.VISIBLE);
                la_order_info.setVisibility(View.VISIBLE);
                control_order_timer.setVisibility(View.VISIBLE);
                control_order_about_btn.setVisibility(View.VISIBLE);
                control_order_state_tv.setVisibility(View.GONE);
                state_two_layout_new.setVisibility(View.GONE);
                la_make_order_buttons_new.setVisibility(View.GONE);
                new_order_layout.setVisibility(View.GONE);
                la_driver_info.setVisibility(View.GONE);
                la_car_work_info.setVisibility(View.GONE);
                order_control_call_drv_btn.setVisibility(View.GONE);
                order_control_mess_btn.setVisibility(View.GONE);
                order_control_going_out_btn.setVisibility(View.GONE);

                control_order_state_tv.setText(AppPrefs.ACTIVE_ORDER.getDriverStatus());
                tv_order_info_status.setText(AppPrefs.ACTIVE_ORDER.getDriverStatus());
                control_order_timer.setBase(AppPrefs.ACTIVE_ORDER.getActualChronometerTime());
                control_order_timer.start();

                String comment = AppPrefs.ACTIVE_ORDER.getOptions();
                // getTimePredvar() is scaled by 1000 for AppPrefs.getDate; a value of 0 or less
                // adds no time line.
                if (AppPrefs.ACTIVE_ORDER.getTimePredvar() > 0) {
                    comment += "\n" + getString(R.string.order_on_time_text) + " " + AppPrefs.getDate(AppPrefs.ACTIVE_ORDER.getTimePredvar() * 1000);
                }
                tv_order_info_comments.setText(comment);
                control_order_additional_info.setVisibility(View.GONE);
                control_order_additional_info.setText(comment);
                tv_order_info_address.setText(AppPrefs.ACTIVE_ORDER.setAddressLine(context));

                // Price and bids show only for a numeric, non-zero sum: "15050" / 100 = 150.5
                // rounds to 151.
                if (AppPrefs.isDigit(AppPrefs.ACTIVE_ORDER.getTaxoSum()) && !AppPrefs.ACTIVE_ORDER.getTaxoSum().equals("0")) {
                    String price = String.valueOf(Math.round(Float.parseFloat(AppPrefs.ACTIVE_ORDER.getTaxoSum()) / 100));
                    la_order_control_pay.setVisibility(View.VISIBLE);
                    lv_order_bid.setVisibility(View.VISIBLE);

                    tv_order_control_pay.setText(price + " " + getString(R.string.grn_symbol) + "  " + getString(R.string.up_order_price));
                } else {
                    la_order_control_pay.setVisibility(View.INVISIBLE);
                    lv_order_bid.setVisibility(View.GONE);
                }
                break;
            // Driver-found stage: car markers are hidden, the driver's car is marked, and the
            // driver panel shows status, arrival time, car, rating, months in the service and
            // order count.
            case CONTROL_CAR_FOUND_STATE:
                showeMarkersCars(false);
                animationRoute();

                state_one_layout.setVisibility(View.GONE);

                state_two_layout_new.setVisibility(View.GONE);
                la_make_order_buttons_new.setVisibility(View.GONE);
                state_two_back_btn.setVisibility(View.GONE);
                app_subtitle.setVisibility(View.GONE);

                if (!AppPrefs.ACTIVE_ORDER.getFromLocation().equals(new LatLng(0, 0))) {
                    showObject(AppPrefs.ACTIVE_ORDER.getFromLocation(), markerStart, true);
                } else showObject(null, markerStart, false);

                if (!AppPrefs.ACTIVE_ORDER.getToLocation().equals(new LatLng(0, 0)))
                    showObject(AppPrefs.ACTIVE_ORDER.getToLocation(), markerFinish, true);
                else showObject(null, markerFinish, false);

                if (!AppPrefs.ACTIVE_ORDER.getCarLocation().equals(new LatLng(0, 0)))
                    showObject(AppPrefs.ACTIVE_ORDER.getCarLocation(), markerDriver, true);
                else showObject(null, markerDriver, false);

                if(System.currentTimeMillis() - AppPrefs.TIME_LAST_LOCATION_CENTER > 40000) updateCameraBounds();
                myLocBtn.setVisibility(View.VISIBLE);

                control_order_layout.setVisibility(View.VISIBLE);
                la_driver_info.setVisibility(View.VISIBLE);
                control_order_about_btn.setVisibility(View.VISIBLE);
                order_control_call_drv_btn.setVisibility(View.VISIBLE);
                order_control_mess_btn.setVisibility(View.VISIBLE);

                la_order_control_pay.setVisibility(View.INVISIBLE);
                control_order_state_tv.setVisibility(View.GONE);

                new_order_layout.setVisibility(View.GONE);
                la_order_info.setVisibility(View.GONE);
                la_close_order_info.setVisibility(View.GONE);
                la_car_work_info.setVisibility(View.GONE);

                control_order_timer.setVisibility(View.GONE);
                order_control_going_out_btn.setVisibility(View.GONE);

                control_order_state_tv.setText(AppPrefs.ACTIVE_ORDER.getDriverStatus());
                control_order_timer.stop();
                // Adds the arrival minutes only when they are positive, for example a value of 7
                // adds the arrival-time text, 7 and the minutes text.
                String arrivalTime = AppPrefs.ACTIVE_ORDER.getArrivalTime() > 0 ? "\n"+ getString(R.string.arrival_time)+ " " + AppPrefs.ACTIVE_ORDER.getArrivalTime() + " "+ getString(R.string.min)+"." : "";
                tv_driver_info_status.setText(AppPrefs.ACTIVE_ORDER.getDriverStatus() + arrivalTime);
                tv_driver_info_car_number.setText(AppPrefs.ACTIVE_ORDER.getCarNumber().toUpperCase());
                tv_driver_info_car_and_color.setText(AppPrefs.ACTIVE_ORDER.getCarModelAndColor());
                // A rating of "0" is shown as "-".
                String rating = !AppPrefs.ACTIVE_ORDER.getRating().equals("0") ? AppPrefs.ACTIVE_ORDER.getRatingString() : "-";
                tv_driver_rating.setText(rating);
                tv_driver_info_name.setText(getString(R.string.driver_id) + " " + AppPrefs.ACTIVE_ORDER.getOrderDriver());
                tv_driver_info_date.setText(getString(R.string.driver_in_taxi) + " " + AppPrefs.ACTIVE_ORDER.getDriverMonthsRegistrationString());
                tv_driver_info_orders.setText(getString(R.string.driver_count_orders) + " " + AppPrefs.ACTIVE_ORDER.getDriverMakeOrdersString());

                // The summary is built but the view holding it is hidden in this stage; it is
                // filled anyway so it is ready if it is shown.
                String full_info = "";
                if (AppPrefs.ACTIVE_ORDER.getTimePredvar() > 0)
                    full_info += "\n"+ getString(R.string.order_on_time_text) + " " + AppPrefs.getDate(AppPrefs.ACTIVE_ORDER.getTimePredvar() * 1000);
                full_info += "\n" + AppPrefs.ACTIVE_ORDER.getCarModel();
                if (AppPrefs.ACTIVE_ORDER.getArrivalTime() > 0)
                    full_info += " " + getString(R.string.arrival_time) + " " + AppPrefs.ACTIVE_ORDER.getArrivalTime() + " мин.";


                full_info += "\n"+ getString(R.string.driver_id)+ " " + AppPrefs.ACTIVE_ORDER.getOrderDriver();
                String months = AppPrefs.ACTIVE_ORDER.getDriverMonthsRegistrationString();
                if (!months.equals("")) full_info += "\n" + months;
                if (!AppPrefs.ACTIVE_ORDER.getRating().equals("0"))
                    full_info += "\n"+ getString(R.string.rating_title)+ "     " + AppPrefs.ACTIVE_ORDER.getRatingString();
                full_info += "\n" + AppPrefs.ACTIVE_ORDER.getOptions();

                control_order_additional_info.setVisibility(View.GONE);
                control_order_additional_info.setText(full_info);

                break;

            // Arrived stage: like the driver-found stage but without the control panel, and with
            // the calculated price added to the summary text.
            case CONTROL_CAR_ARRIVED_STATE:
                showeMarkersCars(false);
                animationRoute();

                state_one_layout.setVisibility(View.GONE);
                state_two_layout_new.setVisibility(View.GONE);
                la_make_order_buttons_new.setVisibility(View.GONE);
                state_two_back_btn.setVisibility(View.GONE);
                app_subtitle.setVisibility(View.GONE);

                if (!AppPrefs.ACTIVE_ORDER.getFromLocation().equals(new LatLng(0, 0))) {
                    showObject(AppPrefs.ACTIVE_ORDER.getFromLocation(), markerStart, true);
                } else showObject(null, markerStart, false);

                if (!AppPrefs.ACTIVE_ORDER.getToLocation().equals(new LatLng(0, 0)))
                    showObject(AppPrefs.ACTIVE_ORDER.getToLocation(), markerFinish, true);
                else showObject(null, markerFinish, false);

                if (!AppPrefs.ACTIVE_ORDER.getCarLocation().equals(new LatLng(0, 0)))
                    showObject(AppPrefs.ACTIVE_ORDER.getCarLocation(), markerDriver, true);
                else showObject(null, markerDriver, false);

                if(System.currentTimeMillis() - AppPrefs.TIME_LAST_LOCATION_CENTER > 40000) updateCameraBounds();
                myLocBtn.setVisibility(View.VISIBLE);
                la_driver_info.setVisibility(View.VISIBLE);
                control_order_about_btn.setVisibility(View.VISIBLE);
                order_control_call_drv_btn.setVisibility(View.VISIBLE);
                order_control_mess_btn.setVisibility(View.VISIBLE);

                control_order_layout.setVisibility(View.GONE);

                la_order_control_pay.setVisibility(View.INVISIBLE);
                control_order_state_tv.setVisibility(View.GONE);

                state_two_layout_new.setVisibility(View.GONE);
                la_make_order_buttons_new.setVisibility(View.GONE);
                new_order_layout.setVisibility(View.GONE);

                la_order_info.setVisibility(View.GONE);
                la_close_order_info.setVisibility(View.GONE);
                la_car_work_info.setVisibility(View.GONE);

                control_order_state_tv.setText(AppPrefs.ACTIVE_ORDER.getDriverStatus());
                control_order_timer.setVisibility(View.GONE);
                order_control_going_out_btn.setVisibility(View.GONE);

                tv_driver_info_status.setText(AppPrefs.ACTIVE_ORDER.getDriverStatus());
                tv_driver_info_car_number.setText(AppPrefs.ACTIVE_ORDER.getCarNumber().toUpperCase());
                // rating was declared in the driver-found case and is in scope for the whole
                // switch block, so it is assigned here rather than declared again.
                if (!AppPrefs.ACTIVE_ORDER.getRating().equals("0"))
                rating = AppPrefs.ACTIVE_ORDER.getRatingString(); else rating = "-";
                tv_driver_rating.setText(rating);
                tv_driver_info_car_and_color.setText(AppPrefs.ACTIVE_ORDER.getCarModelAndColor());
                tv_driver_info_name.setText(getString(R.string.driver_id) + " " + AppPrefs.ACTIVE_ORDER.getOrderDriver());
                tv_driver_info_date.setText(getString(R.string.driver_in_taxi) + " " + AppPrefs.ACTIVE_ORDER.getDriverMonthsRegistrationString());
                tv_driver_info_orders.setText(getString(R.string.driver_count_orders) + " " + AppPrefs.ACTIVE_ORDER.getDriverMakeOrdersString());

                String full_info_arrived = "";
                String order_date = "";
                if (AppPrefs.ACTIVE_ORDER.getTimePredvar() > 0)
                    order_date = "\n"+ getString(R.string.order_on_time_text) + " " + AppPrefs.getDate(AppPrefs.ACTIVE_ORDER.getTimePredvar() * 1000);

                // order_date is empty unless the order has a positive getTimePredvar(), so the
                // summary then starts with the car model.
                full_info_arrived += order_date + "\n" + AppPrefs.ACTIVE_ORDER.getCarModel();

                full_info_arrived += "\n"+getString(R.string.driver_id)+" " + AppPrefs.ACTIVE_ORDER.getOrderDriver();
                String driverMonthsRegistrationString = AppPrefs.ACTIVE_ORDER.getDriverMonthsRegistrationString();
                if (!driverMonthsRegistrationString.equals(""))
                    full_info_arrived += "\n" +  driverMonthsRegistrationString;
                if (!AppPrefs.ACTIVE_ORDER.getRating().equals("0"))
                    full_info_arrived += "\n"+getString(R.string.rating_title) + "     " + AppPrefs.ACTIVE_ORDER.getRatingString();

                // The calculated-price line is added only when the active order has one.
                if(!AppPrefs.ACTIVE_ORDER.getCalcPrice().equals("")) full_info_arrived += "\n"+getString(R.string.tariff)+" " + AppPrefs.ACTIVE_ORDER.getCalcPrice();
                full_info_arrived += "\n" + AppPrefs.ACTIVE_ORDER.getOptions();

                control_order_additional_info.setText(full_info_arrived);

                break;
            // Trip stage: the car marker follows the driver, and the panel shows tariff, distance,
            // waiting time and, when non-zero, the sum.
            case CONTROL_CAR_WORK_STATE:
                showeMarkersCars(false);
                animationRoute();

                state_one_layout.setVisibility(View.GONE);
                state_two_layout_new.setVisibility(View.GONE);
                la_make_order_buttons_new.setVisibility(View.GONE);
                myLocBtn.setVisibility(View.GONE);
                state_two_back_btn.setVisibility(View.GONE);
                app_subtitle.setVisibility(View.GONE);

                if (!AppPrefs.ACTIVE_ORDER.getFromLocation().equals(new LatLng(0, 0))) {
                    showObject(AppPrefs.ACTIVE_ORDER.getFromLocation(), markerStart, true);
                } else showObject(null, markerStart, false);

                if (!AppPrefs.ACTIVE_ORDER.getToLocation().equals(new LatLng(0, 0)))
                    showObject(AppPrefs.ACTIVE_ORDER.getToLocation(), markerFinish, true);
                else showObject(null, markerFinish, false);

                // The camera follows the car at the current zoom unless the user moved the map in
                // the last 20 s.
                if (!AppPrefs.ACTIVE_ORDER.getCarLocation().equals(new LatLng(0, 0))) {
                    if (System.currentTimeMillis() - AppPrefs.TIME_LAST_LOCATION_CENTER > 20000)
                        gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(AppPrefs.ACTIVE_ORDER.getCarLocation(), gMap.getCameraPosition().zoom));
                    showObject(AppPrefs.ACTIVE_ORDER.getCarLocation(), markerDriver, true);
                } else showObject(null, markerDriver, false);

                la_car_work_info.setVisibility(View.VISIBLE);
                la_order_control_pay.setVisibility(View.GONE);
                control_order_about_btn.setVisibility(View.VISIBLE);
                order_control_call_drv_btn.setVisibility(View.GONE);

                control_order_state_tv.setVisibility(View.GONE);

                state_two_layout_new.setVisibility(View.GONE);
                la_make_order_buttons_new.setVisibility(View.GONE);
                new_order_layout.setVisibility(View.GONE);
                control_order_layout.setVisibility(View.GONE);
                la_driver_info.setVisibility(View.GONE);
                la_order_info.setVisibility(View.GONE);
                la_close_order_info.setVisibility(View.GONE);

                control_order_timer.setVisibility(View.GONE);
                order_control_mess_btn.setVisibility(View.GONE);
                order_control_going_out_btn.setVisibility(View.GONE);

                control_order_state_tv.setText(AppPrefs.ACTIVE_ORDER.getDriverStatus());
                tv_car_work_status.setText(AppPrefs.ACTIVE_ORDER.getDriverStatus());

                // Each value stays "0" if its conversion fails; values converted before the
                // failure are kept.
                String car_work_str_dist = "0", car_work_str_wait = "0", car_work_str_sum = "0";
                try {
                    // Distance is divided by 1000 and cut, not rounded, to two decimals: "12345"
                    // gives "12.34". The sum is divided by 100 and rounded: "15050" gives "151".
                    car_work_str_dist = new BigDecimal(AppPrefs.ACTIVE_ORDER.getTaxoDistance()).movePointLeft(3).setScale(2, BigDecimal.ROUND_DOWN).toString();
                    car_work_str_wait = AppPrefs.ACTIVE_ORDER.getTaxoStand();
                    car_work_str_sum = String.valueOf(Math.round(Float.parseFloat(AppPrefs.ACTIVE_ORDER.getTaxoSum()) / 100));
                } catch (Exception ex) {
                    Logs.m(ex.toString());
                }
                rating = !AppPrefs.ACTIVE_ORDER.getRating().equals("0") ? AppPrefs.ACTIVE_ORDER.getRatingString() : "-";
                tv_car_work_rating.setText(rating);
                tv_car_work_driver_name.setText(getString(R.string.driver_id) + " " + AppPrefs.ACTIVE_ORDER.getOrderDriver());
                tv_car_work_driver_date.setText(getString(R.string.driver_in_taxi) + " " + AppPrefs.ACTIVE_ORDER.getDriverMonthsRegistrationString());
                tv_car_work_driver_orders.setText(getString(R.string.driver_count_orders) + " " + AppPrefs.ACTIVE_ORDER.getDriverMakeOrdersString());
                tv_car_work_tariff.setText(getActivity().getString(R.string.tariff) + "       " + AppPrefs.ACTIVE_ORDER.getTarifName());
                tv_car_work_wait.setText(getString(R.string.order_wait) + "   " + car_work_str_wait + " " + getActivity().getString(R.string.min) + ".");
                tv_car_work_dist.setText(getString(R.string.order_distance) + "     " + car_work_str_dist + " км.");

                String order_info_work = getActivity().getString(R.string.tariff) + "       " + AppPrefs.ACTIVE_ORDER.getTarifName() + "\n" +
                        getActivity().getString(R.string.order_distance) + "     " + car_work_str_dist + " км.\n" +
                        getActivity().getString(R.string.order_wait) + "   " + car_work_str_wait + " " + getActivity().getString(R.string.min) + ".";

                // The pay text is shown only for a non-zero sum; otherwise the pay block is hidden
                // but keeps its space.
                if (!car_work_str_sum.equals("0")){
                    la_order_control_pay.setVisibility(View.VISIBLE);
                    tv_order_control_pay.setText(getString(R.string.pay_caps) + "\n" +  getString(R.string.pay_caps) + " " + car_work_str_sum + " " + getString(R.string.grn_symbol));
                    tv_car_work_pay.setText(getString(R.string.pay_caps) + "\n" +  getString(R.string.pay_caps) + " " + car_work_str_sum + " " + getString(R.string.grn_symbol));
                }else{
                    la_order_control_pay.setVisibility(View.INVISIBLE);
                }

                control_order_additional_info.setText(order_info_work);


                break;

            default:
                break;
        }
        // The stage is stored only after drawing, so code above that reads current_state sees the
        // previous stage.
        current_state = action;
        // Creation stages show the app header with the city name, refreshed from
        // AppPrefs.getCityName on every draw, or the template title while editing; control and
        // route-viewing stages clear the title and subtitle.
        if (current_state != ORDER_CREATE_STATE.CONTROL_CAR_WORK_STATE && current_state != ORDER_CREATE_STATE.CONTROL_CAR_SEACH_STATE && current_state != ORDER_CREATE_STATE.CONTROL_CAR_FOUND_STATE && current_state != ORDER_CREATE_STATE.CONTROL_CAR_ARRIVED_STATE && current_state != ORDER_CREATE_STATE.SHOW_ROUTE_STATE) {
            if(EDIT_TEMPLATE) appTitle.setText(getString(R.string.template, ""));
            else {
                AppPrefs.CITY_NAME = AppPrefs.getCityName(getContext());
                appTitle.setText(getString(R.string.app_header) + "\n" + AppPrefs.CITY_NAME.toUpperCase());
            }
        } else {
            appTitle.setText("");
            app_subtitle.setText("");
        }
        Logs.m("[FM] current_state: " + current_state);
    }

    /**
     * Shows a subtitle for the tariff ratio of the new order during order creation and returns its
     * text. A ratio above 1, or a numeric tariff percent above 0, shows a red surcharge label and
     * the price-ratio icon; a ratio below 1 shows a green discount with its percentage; anything
     * else hides both. Errors are logged and return the text built so far.
     */
    private String showRateLable() {
        String tariff_text = "";
        Logs.m("[TCOEF] TARIF_COEFF: " + AppPrefs.NEW_ORDER.getTariffRatio());

        // Control stages, route viewing and template editing never show the subtitle.
        if (current_state != ORDER_CREATE_STATE.CONTROL_CAR_WORK_STATE
                && current_state != ORDER_CREATE_STATE.CONTROL_CAR_SEACH_STATE
                && current_state != ORDER_CREATE_STATE.CONTROL_CAR_FOUND_STATE
                && current_state != ORDER_CREATE_STATE.CONTROL_CAR_ARRIVED_STATE
                && current_state != ORDER_CREATE_STATE.SHOW_ROUTE_STATE
                && !EDIT_TEMPLATE) {
            try {
                // && binds tighter than ||, so this reads as (ratio > 1 and handler present) or
                // (numeric percent above 0 and handler present).
                if (AppPrefs.NEW_ORDER.getTariffRatio() > 1 && HomeFragmentHandler != null || AppPrefs.isDigit(AppPrefs.NEW_ORDER.getTariffPercent()) && Integer.parseInt(AppPrefs.NEW_ORDER.getTariffPercent()) > 0 && HomeFragmentHandler != null) {
                    getString(R.string.tariff_increased_2);
                    tariff_text = getString(R.string.tariff_increased_4) + " " + getString(R.string.tariff_increased_3) + " " + String.valueOf(AppPrefs.NEW_ORDER.getTariffRatio());
                    app_subtitle.setBackground(getResources().getDrawable(R.drawable.subtitle_red));
                    app_subtitle.setText(tariff_text);
                    tariff_text = tariff_text + "\n" + getString(R.string.info_tariff_rate);
                    if (!app_subtitle.getText().equals("")) {
                        app_subtitle.setVisibility(View.VISIBLE);
                    }
                    img_state_two_ratio_price.setVisibility(View.VISIBLE);
                } else if (AppPrefs.NEW_ORDER.getTariffRatio() < 1 && HomeFragmentHandler != null) {
                    // The discount percentage is (1 - ratio) * 100 rounded: a ratio of 0.85 gives
                    // 15.
                    String discount_text = getString(R.string.tariff_increased2) + String.valueOf(Math.round((1 - AppPrefs.NEW_ORDER.getTariffRatio()) * 100)) + getString(R.string.tariff_increased_2);
                    app_subtitle.setBackground(getResources().getDrawable(R.drawable.subtitle_green));
                    app_subtitle.setText(discount_text);
                    tariff_text = discount_text;
                    app_subtitle.setVisibility(View.VISIBLE);
                    img_state_two_ratio_price.setVisibility(View.GONE);
                } else {
                    app_subtitle.setVisibility(View.GONE);
                    img_state_two_ratio_price.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                Logs.m(e.toString());
            }
        } else {
            app_subtitle.setVisibility(View.GONE);
            img_state_two_ratio_price.setVisibility(View.GONE);
        }
        return tariff_text;
    }

    /**
     * Fits the camera to the visible start, finish, point, intermediate and driver markers. It
     * does nothing without a map or in the route, destination and car-search stages. It needs at
     * least two visible markers: start and finish give two and the camera fits both, while a start
     * marker alone leaves the camera unchanged.
     */
    private void updateCameraBounds() {
        // The request flag is cleared first, even when one of the early returns below skips the
        // fit.
        AppPrefs.NEED_UPDATE_CAMERA_BOUNDS = false;

        if (gMap == null) return;
        if (current_state == ORDER_CREATE_STATE.CREATE_SECOND_STATE) return;
        if (current_state == ORDER_CREATE_STATE.CREATE_THIRD_STATE) return;
        if (current_state == ORDER_CREATE_STATE.CONTROL_CAR_SEACH_STATE) return;

        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        // count counts markers only; route points added later widen the bounds but do not count
        // toward the two-marker minimum.
        int count = 0;

        if (markerFinish != null) {
            if (markerFinish.isVisible()) {
                builder.include(markerFinish.getPosition());
                count++;
            }
        }

        if (markerStart != null) {
            if (markerStart.isVisible()) {
                builder.include(markerStart.getPosition());
                count++;
            }
        }

        if (markerPoint != null) {
            if (markerPoint.isVisible()) {
                builder.include(markerPoint.getPosition());
                count++;
            }
        }

        if (markerAddPoint != null) {
            if (markerAddPoint.isVisible()) {
                builder.include(markerAddPoint.getPosition());
                count++;
            }
        }

        if (markerDriver != null) {
            if (markerDriver.isVisible()) {
                builder.include(markerDriver.getPosition());
                count++;
            }
        }
        Logs.m("[BOUNDS] count: " + count);

        if (AppPrefs.NEW_ORDER.ROUTE.size() > 0 && (current_state == ORDER_CREATE_STATE.CREATE_SECOND_STATE || current_state == ORDER_CREATE_STATE.CREATE_THIRD_STATE)) {
            for (int i = 0; i < AppPrefs.NEW_ORDER.ROUTE.size(); i++)
                builder.include(AppPrefs.NEW_ORDER.ROUTE.get(i));
        }

        // newLatLngBounds with a 60 px margin throws if the map has not been laid out yet; the
        // error is logged and the padding is still set.
        if (count > 1) {
            LatLngBounds bounds = builder.build();
            try {
                gMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 60));
            } catch (Exception e) {
                Logs.m(e.toString());
            }
            // The padding is applied after the move, so it affects later camera moves and the map
            // controls, not this fit.
            gMap.setPadding(60, 270, 60, 60);
        }
    }

    /**
     * Stores the map, turns off the toolbar, compass and built-in location button, sets the camera
     * listeners, creates the hidden markers, turns on the my-location layer when both location
     * permissions are granted, and sets the first camera position.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        gMap = googleMap;
        UiSettings uiSettings = gMap.getUiSettings();
        uiSettings.setMapToolbarEnabled(false);
        uiSettings.setRotateGesturesEnabled(true);
        uiSettings.setCompassEnabled(false);
        uiSettings.setMyLocationButtonEnabled(false);

        // The reason for each camera move decides whether automatic centring pauses: user gestures
        // and API animations stamp AppPrefs.TIME_LAST_LOCATION_CENTER, which the 20 s and 40 s
        // checks in this class read.
        gMap.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
            @Override
            public void onCameraMoveStarted(int reason) {
                if (gMap == null) return;

                // A user gesture removes the dashed pickup line and clears
                // AppPrefs.ONLEY_MANUAL_STATE, so onCameraIdle geocodes the camera centre even
                // without a location fix.
                if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
                    Logs.m("[LOCATION] The user gestured on the map.");
                    if( hiking_route != null ) {
                        hiking_route.remove();
                        hiking_route = null;
                    }
                    AppPrefs.ONLEY_MANUAL_STATE = false;
                    AppPrefs.TIME_LAST_LOCATION_CENTER = System.currentTimeMillis();
                } else if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_API_ANIMATION) {
                    AppPrefs.ONLEY_MANUAL_STATE = false;
                    Logs.m("[LOCATION] The user tapped something on the map.");
                    AppPrefs.TIME_LAST_LOCATION_CENTER = System.currentTimeMillis();
                } else if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION) {
                    Logs.m("[LOCATION] The app moved the camera.");
                    if( hiking_route != null ) {
                        hiking_route.remove();
                        hiking_route = null;
                    }
                }
            }
        });

        // When the camera stops, its target is saved, nearby cars are refreshed in the first stage
        // once the camera has moved far enough, and the target is turned into an address: the
        // pickup in the first stage and the destination in the destination stage.
        gMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                Logs.m("[GOOGLE API] On camera changed");
                if (gMap == null) return;
                if (current_state != null) {
                    // In the route stage the camera is moved by bounds fitting, so it must not
                    // overwrite any address.
                    if (current_state == ORDER_CREATE_STATE.CREATE_SECOND_STATE) return;
                }

                LatLng cameraPosition = gMap.getCameraPosition().target;
                // Saved on every idle outside the route stage, including the control stages.
                AppPrefs.last_cur_location = cameraPosition;

                if (current_state != null) {
                    // The first idle has no earlier point, so it always counts as a far move and
                    // fetches cars.
                    if (current_state == ORDER_CREATE_STATE.CREATE_FIRST_STATE) {
                        if (lastFarAddressPoint != null && lastFarAddressPoint != new LatLng(0, 0)) {
                            double distance = LocationService.calculateDistance(lastFarAddressPoint, cameraPosition);
                            newFarPoint = (distance > AppPrefs.MINIMAL_DISTANCE_FRO_CARS_UPDATE);
                            Logs.m("[SHOW_CARS] A new distance (" + distance + ") is more than " + AppPrefs.MINIMAL_DISTANCE_FRO_CARS_UPDATE + " = " + newFarPoint);
                        } else {
                            newFarPoint = true;
                        }

                        // Only far moves advance the reference point, so many small pans add up
                        // until they pass the minimal distance.
                        if (newFarPoint) {
                            lastFarAddressPoint = cameraPosition;
                            showOtherCars(lastFarAddressPoint);
                        }
                    }
                }

                // The switch has no case for control stages, so addresses are never changed while
                // an order is running.
                if (current_state != null) {
                    switch (current_state) {
                        case CREATE_FIRST_STATE:
                            if (AppPrefs.location != null || !AppPrefs.ONLEY_MANUAL_STATE)
                                getAddressFrom(AppPrefs.NEW_ORDER, cameraPosition.latitude, cameraPosition.longitude);
                            break;
                        case CREATE_SECOND_STATE:
                            break;
                        case CREATE_THIRD_STATE:
                            getAddressTo(AppPrefs.NEW_ORDER, cameraPosition.latitude, cameraPosition.longitude);
                            break;
                    }
                }
                Logs.m("Location = " + cameraPosition.latitude + "," + cameraPosition.longitude);
            }
        });
        // Markers are created after the listeners are set, so later camera events can already use
        // them.
        createMapObjects();
        MAP_LOADED = true;


        // The my-location layer is turned on only when both fine and coarse location permissions
        // are granted.
        if (ContextCompat.checkSelfPermission(getContext(),
                android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getContext(),
                android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        ) {
            if (gMap != null) gMap.setMyLocationEnabled(true);
        }

        Logs.m("[FM] MAP_LOADED: " + MAP_LOADED);
        Logs.m("markerScreenPosition: " + gMap.getProjection().toScreenLocation(gMap.getCameraPosition().target).toString());

        // Fits to start and finish when either is visible; otherwise the camera is centred on
        // AppPrefs.MY_LAT and MY_LON at ZOOM.
        if( (markerStart != null && markerStart.isVisible()) || (markerFinish != null && markerFinish.isVisible()) ) {
            updateCameraBounds();
        } else {
            gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(AppPrefs.MY_LAT, AppPrefs.MY_LON), ZOOM));
        }

    }

    /**
     * Looks up a drawable by name in the app package and scales it to width × height without
     * filtering; an unknown name gives resource id 0, and the scaling call then fails because no
     * bitmap was decoded.
     */
    public Bitmap resizeMapIcons(String iconName, int width, int height) {
        Bitmap imageBitmap = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(iconName, "drawable", getActivity().getPackageName()));
        return Bitmap.createScaledBitmap(imageBitmap, width, height, false);
    }

    /**
     * Asks the server for cars near point on a daemon thread and sends the near ones to
     * HomeFragmentHandler: message 5 clears the old markers, then one message 3 per car. If the
     * camera has not moved far, it also filters the cached list, so one call can send two batches
     * in a row; messages run in order, so the last batch is what remains on screen.
     */
    private void showOtherCars(LatLng point) { // Чтение с сервера массива водителей и передача ближних из них обработчику
        Logs.m("[SHOW_CARS] Search drivers at this point -> "+point.toString());
        // (0, 0) is the unset location and is never sent to the server.
        if( point.equals( new LatLng(0,0) )) return; //Если точка нулевая возвращаем
        Logs.m("[SHOW_CARS] Search drivers at this point -> "+point.toString());
        Thread carsThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Logs.m("[SHOW_CARS] newFarPoint " + newFarPoint);
                try { // Получаем с сервера содержимое
                    Map<String, String> dataToSend = new HashMap<>();
                    // The request body is built by AppPrefs.getEncodedData from the user key and
                    // the point's latitude and longitude, and is sent as a POST to
                    // AppPrefs.API_CARS.
                    dataToSend.put("key", AppPrefs.USERKEY);
                    dataToSend.put("lat", String.valueOf(point.latitude));
                    dataToSend.put("lon", String.valueOf(point.longitude));

                    String encodedStr = AppPrefs.getEncodedData(dataToSend);
                    Logs.m("[SHOW_CARS] dataToSend -> lat: " + point.latitude + ", lon: " + point.longitude);
                    HttpURLConnection conn;
                    URL url = new URL(AppPrefs.API_CARS);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(AppPrefs.CONNECT_TIMEOUT);
                    conn.setReadTimeout(AppPrefs.READ_TIMEOUT);
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream());
                    writer.write(encodedStr);
                    writer.flush();
                    StringBuilder sb = new StringBuilder();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String line;
                    //Read Server Response
                    while ((line = reader.readLine()) != null) {
                        sb.append(line).append("\n");
                    }
                    String response = sb.toString();
                    Logs.m("[SHOW_CARS] response: " + response);

                    // The reply must be a JSON object whose "cars" field holds an array of
                    // two-element arrays, latitude then longitude as strings; any other shape
                    // throws, is logged, and leaves the cached list unchanged.
                    JSONObject jObject = new JSONObject(response);
                    JSONArray jsonArray = new JSONArray(jObject.getString("cars") );
                    // The old markers are cleared only when the reply has cars, so an empty reply
                    // leaves the previous markers in place.
                    if( jsonArray.length() > 0 ) HomeFragmentHandler.sendMessage(HomeFragmentHandler.obtainMessage(5, 0, 0, null));
                    lastDriversRequestResult = new ArrayList<LatLng>();

                    // Отбираем ближние машины, весь список сохраняем
                    ArrayList<LatLng> driversOnTheMap = new ArrayList<LatLng>();
                    for( int k = 0; k < jsonArray.length(); k++ ) {
                        JSONArray coordinates = new JSONArray(jsonArray.getString(k));
                        LatLng driverPoint = new LatLng (Double.parseDouble(coordinates.getString(0)), Double.parseDouble(coordinates.getString(1)));
                        // Only cars closer than AppPrefs.NEAR_CARS_DISTANCE are marked, but every
                        // car is cached for later calls.
                        if( LocationService.calculateDistance(point, driverPoint) < AppPrefs.NEAR_CARS_DISTANCE ) {
                            driversOnTheMap.add(driverPoint);
                        }
                        lastDriversRequestResult.add(driverPoint);
                    }
                    // Передаём отобранные машины обработчику
                    for( int k = 0; k < driversOnTheMap.size(); k++ ) {
                        HomeFragmentHandler.sendMessage(HomeFragmentHandler.obtainMessage(3, 0, 0, driversOnTheMap.get( k )));
                    }
                    Logs.m("[SHOW_CARS] ::: Загружен список водителей :::");

                } catch (Exception e) {
                    Logs.m(e.toString());
                }

                // newFarPoint is read after the request, so its value at that moment decides
                // whether the cached list is used too.
                if (!newFarPoint) { // Используем последний полученный список водителей
                    if( lastDriversRequestResult == null ) return;
                    if( lastDriversRequestResult.size() > 0 ) HomeFragmentHandler.sendMessage(HomeFragmentHandler.obtainMessage(5, 0, 0, null));
                    // 1. Отбираем ближние маркеры
                    ArrayList<LatLng> nearestDrivers = new ArrayList<LatLng>();
                    for (int k = 0; k < lastDriversRequestResult.size(); k++) {
                        try {
                            if( lastDriversRequestResult.get(k) != null && LocationService.calculateDistance(point, lastDriversRequestResult.get(k)) < AppPrefs.NEAR_CARS_DISTANCE ) {
                                nearestDrivers.add(lastDriversRequestResult.get(k));
                            }
                        } catch (Exception e) {
                            Logs.m(e.toString());
                        }
                    }
                    // 2. Передаём отобранные машины обработчику
                    for( int k = 0; k < nearestDrivers.size(); k++ ) {
                        HomeFragmentHandler.sendMessage(HomeFragmentHandler.obtainMessage(3, 0, 0, nearestDrivers.get( k )));
                    }
                }
            }
        });
        // A daemon thread does not keep the process alive on its own, and nothing joins or cancels
        // it.
        carsThread.setDaemon(true);
        carsThread.start();
    }

    /**
     * Removes the car farthest from currentPoint, then calls itself until the list holds at most
     * AppPrefs.MAX_CARS_COUNT cars. With 5 cars and a maximum of 3, two calls each drop the
     * farthest one. Only a car with a positive distance can be picked, so an empty list, or one
     * where every distance is 0, loses nothing.
     */
    private ArrayList<LatLng> removeTheFartherCar(ArrayList<LatLng> drivers, LatLng currentPoint) {
        //Удаляем самое удаленное значение из массива
        double max_Distance = 0;
        int remove_Iterator = -1;
        for (int i = 0; i < drivers.size(); i++) {
            double distance = LocationService.calculateDistance(drivers.get(i), currentPoint);
            if (distance > max_Distance) {
                max_Distance = distance;
                remove_Iterator = i;
            }
        }
        // remove_Iterator stays -1 when no car is farther than 0, and then the list is left as it
        // is.
        if (remove_Iterator != -1) if (drivers.size() != 0) drivers.remove(remove_Iterator);

        // The recursion depth grows with how far the list is over the maximum, one level per car
        // removed.
        if (drivers.size() > AppPrefs.MAX_CARS_COUNT) {
            drivers = removeTheFartherCar(drivers, currentPoint);
        }
        return drivers;
    }

    /**
     * Builds the car and intermediate-point icons and adds every fixed marker at the device
     * position, all hidden; gMap must already be set. Later code only moves these markers and
     * shows or hides them.
     */
    public void createMapObjects() {
        orderPoints = BitmapDescriptorFactory.fromBitmap(resizeMapIcons("marker_add_point_256", Math.round(AppPrefs.MARKER_HEIGHT), Math.round(AppPrefs.MARKER_HEIGHT)));

        picCars = BitmapDescriptorFactory.fromBitmap(resizeMapIcons("marker_free_car_256", Math.round(AppPrefs.MARKER_HEIGHT), Math.round(AppPrefs.MARKER_HEIGHT)));

        // This marker is only ever hidden in the code shown; it exists so the hide calls in
        // setEditData and setCreateTemplateData have a target.
        markerDrivers = gMap.addMarker(new MarkerOptions()
                .position(new LatLng(AppPrefs.MY_LAT, AppPrefs.MY_LON))
                .icon(BitmapDescriptorFactory.fromBitmap(resizeMapIcons("marker_free_car_256", Math.round(AppPrefs.MARKER_HEIGHT), Math.round(AppPrefs.MARKER_HEIGHT)))));
        markerDrivers.setVisible(false);

        // zIndex orders overlapping markers: driver (2) above start and intermediate point (1),
        // above finish (0).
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

    /**
     * Moves a marker and shows it, or hides it. A null marker does nothing. show=false hides it
     * without reading location, so callers pass null there. show=true with (0, 0) leaves the
     * marker where it is and as visible as before.
     */
    public void showObject(LatLng location, Marker marker, boolean show) {
        if (marker == null) return;
        // Hiding comes first, before location is read, so the many calls passing null with
        // show=false work.
        if (!show) {
            marker.setVisible(false);
            return;
        }

        // With show=true the location is dereferenced here, so it must not be null.
        if (location.equals(new LatLng(0, 0))) {
            return;
        }
        marker.setPosition(location);
        marker.setVisible(true);
    }

    /**
     * Starts a thread that asks order for the destination address at (lat, lon) once, then checks
     * order_updated every 500 ms until it is set or order.getTimeOut() ms pass. The posted
     * runnables only log, so the address reaches the screen through the order and the handler
     * messages that redraw.
     */
    public void getAddressTo(final Order order, final double lat, final double lon) {
        Logs.m("[GOOGLE API] getAddressTo");
        order_updated = false;
        AppPrefs.LOCATION_STATE = true;
        if (!order.timeOut()) {
            order.timeOut();
        }

        if (state_three_address_to != null) {
            state_three_address_to.setText("");
        }

        // Created on the calling thread, normally the main thread, so the runnables posted by the
        // worker run there.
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

        // The start time is taken when the Runnable is built, just before the thread starts, so
        // the timeout covers the whole lookup.
        Thread t = new Thread(new Runnable() {
            long time_start = System.currentTimeMillis();

            public void run() {
                boolean locationUpdated = false;
                try {
                    // order.getTimeOut() is read on every pass, so a change to it during the wait
                    // takes effect at once.
                    while (System.currentTimeMillis() - time_start < order.getTimeOut()) {
                        // A latitude or longitude of exactly 0 skips the lookup, and the loop only
                        // waits out the timeout.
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
                    h.post(close_dialog);
                } catch (Exception e) {
                    Logs.m("error - > " + e.toString());
                }
            }
        });

        t.start();
    }

    /**
     * Turns the camera centre into the pickup address on a worker thread, the same way
     * getAddressTo does for the destination. In manual mode it does nothing with no fix, or when
     * the camera is more than 5 away from the fix by AppPrefs.calculateDistance. Otherwise the
     * pickup text is cleared and the destination panel hidden until the new address arrives.
     */
    public void getAddressFrom(final Order order, final double lat, final double lon) {
        Logs.m("GET ADDRESS Strit: " + order.getFromStreet() + "\ngetSource: " + order.getSource());
        // onResume sets manual mode, so until the user gestures, a missing fix blocks pickup
        // lookups from camera moves.
        if (AppPrefs.location == null && AppPrefs.ONLEY_MANUAL_STATE) return;

        // For example, in manual mode with a fix, a camera centre 3 away is looked up and one 8
        // away is ignored.
        if (AppPrefs.location != null && AppPrefs.ONLEY_MANUAL_STATE && AppPrefs.calculateDistance(AppPrefs.location.getLatitude(), AppPrefs.location.getLongitude(), lat, lon) > 5)
            return;

        order_updated = false;
        AppPrefs.LOCATION_STATE = true;
        if (!order.timeOut()) {
            order.timeOut();
        }

        // Clearing the text first means a stale address is not shown while the lookup runs.
        if (geoTv != null) {
            geoTv.setText("");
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

    /**
     * Lists AppPrefs.TARIF_LIST in its order; choosing one stores its title as the tariff of the
     * new order and sends MainActivity its message 2 with true.
     */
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

        // Every item has id 0 and its list index as the order value; the click listener uses only
        // the title.
        for (int i = 0; i < AppPrefs.TARIF_LIST.size(); i++)
            popup.getMenu().add(0, 0, i, AppPrefs.TARIF_LIST.get(i));

        popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {

            }
        });

        popup.show();

    }

    /**
     * Offers cash, bonus, card and, when the client allows it, BEZNAL; the item's order value, 1
     * to 4, identifies the choice. After any choice the route stage is redrawn to show the new
     * label and icon.
     */
    private void showPayTypePopupMenu(View v) {
        PopupMenu popup = new PopupMenu(getContext(), v);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {

                // The order value set when the item was added identifies the pay type, because
                // every item has id 0.
                switch (item.getOrder()) {
                    case 1:
                        AppPrefs.NEW_ORDER.setOrderPaytype(Order.PAY_TYPE.CASH);
                        Logs.m("[PTP] PAY_TYPE: " + AppPrefs.NEW_ORDER.getOrderPaytype().name());
                        break;
                    case 2:
                        AppPrefs.NEW_ORDER.setOrderPaytype(Order.PAY_TYPE.BONUS);
                        Logs.m("[PTP] PAY_TYPE: " + AppPrefs.NEW_ORDER.getOrderPaytype().name() + " B: " + AppPrefs.BONUS);
                        break;
                    // Card payment needs a saved card token: without one, MainActivity gets
                    // message 19 and the pay type falls back to cash. A missing hold time, or one
                    // older than AppPrefs.HOLD_TIME ms, sets card and sends message 47; a recent
                    // hold time just sets card.
                    case 3:
                        Card card = AppPrefs.getCardParam(getActivity());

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
                // Redraws in CREATE_SECOND_STATE even if the current stage differs, since this
                // menu is opened from the route stage.
                updateGUI(ORDER_CREATE_STATE.CREATE_SECOND_STATE);
                return true;
            }
        });

        // 1 - налик
        popup.getMenu().add(0, 0, 1, getString(R.string.payments_cash));

        // 2 бонус
        float min = 25f;
        // The bonus minimum is the tariff minimum divided by 100 with integer division, so "2550"
        // gives 25; a missing or non-numeric value keeps the default of 25.
        try {
            min = Integer.parseInt(AppPrefs.getTarifMin(getContext(), AppPrefs.NEW_ORDER.getTarifName())) / 100;
        } catch (Exception e) {

        }
        // Bonus is offered only when the balance is numeric and at least that minimum, for example
        // a balance of 30 against 25.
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

    /**
     * Handles every tap on this fragment's views. Most branches clear TAXI_DELIVERY_POINT of the
     * new order and then either redraw directly or hand the action to MainActivityHandler. Message
     * 27 opens an address search with the request code in arg1 and the current text in obj.
     */
    @Override
    public void onClick(View view) {
        // Switching on R.id values in this way requires those ids to be compile-time constants in
        // this module.
        switch (view.getId()) {
            //меню-------------------------------------------------------------------------------------------------------------------------------------
            case R.id.openMenuBtn: {
                //нажатие на кнопку Меню
                AppPrefs.NEW_ORDER.TAXI_DELIVERY_POINT = "";
                //тут перехватчик в Activity
                MainActivityHandler.sendEmptyMessage(26);
                break;
            }

            // Tapping the surcharge subtitle only sets the route stage; the screen changes on the
            // next redraw.
            case R.id.app_subtitle: {
                if (AppPrefs.NEW_ORDER.getTariffRatio() > 1) {
                    setSecondState();
                }
                break;
            }
            //вкладка указание адреса отправления---------------------------------------------------------------------------------------------------
            case R.id.la_from_address_popup://полный режим
            // The pickup search opens with the current pickup text as its starting query.
            case R.id.la_state_two_address_notfound_new: {//короткий режим
                //нажатие на блок "Откуда" (полный экран)
                //нажатие на блок шаг назад
                AppPrefs.NEW_ORDER.TAXI_DELIVERY_POINT = "";
                if (geoTv != null)
                    MainActivityHandler.sendMessage(MainActivityHandler.obtainMessage(27, SEARCH_FIRST_ADDRESS_REQUEST_CODE, 0, geoTv.getText()));
                else
                    MainActivityHandler.sendMessage(MainActivityHandler.obtainMessage(27, SEARCH_FIRST_ADDRESS_REQUEST_CODE, 0, ""));
                break;
            }
            case R.id.state_one_geotv:
            case R.id.state_one_change_geo_btn:
            case R.id.la_state_one_address_search: {//короткий режим
                //нажатие на блок для снимка геоданных с карты
                AppPrefs.NEW_ORDER.TAXI_DELIVERY_POINT = "";
                // The current text is passed only when it is a real address, so the search never
                // starts with an empty value or the "not found" text.
                if (geoTv != null && !geoTv.getText().toString().equals("") && !geoTv.getText().toString().equals(getString(R.string.address_not_found))) {
                    MainActivityHandler.sendMessage(MainActivityHandler.obtainMessage(27, SEARCH_FIRST_ADDRESS_REQUEST_CODE, 0, geoTv.getText()));
                } else
                    MainActivityHandler.sendMessage(MainActivityHandler.obtainMessage(27, SEARCH_FIRST_ADDRESS_REQUEST_CODE, 0, ""));
                break;
            }
            //вкладка указание адреса маршрута----------------------------------------------------------------------------------------------------
            case R.id.la_to_address_popup: {//полный режим
                //нажатие на блок "Куда"
                AppPrefs.NEW_ORDER.TAXI_DELIVERY_POINT = "";
                // The destination popup uses MainActivity message 54 instead of 27.
                MainActivityHandler.sendMessage(MainActivityHandler.obtainMessage(54, SEARCH_SECOND_ADDRESS_REQUEST_CODE, 0, ""));
                break;
            }
            case R.id.la_add_address_popup: {
                AppPrefs.NEW_ORDER.TAXI_DELIVERY_POINT = "";
                MainActivityHandler.sendMessage(MainActivityHandler.obtainMessage(27, SEARCH_SECOND_ADDRESS_REQUEST_CODE, 0, ""));
                break;
            }
            // Keeps the point chosen on the map, rebuilds the route and returns to the route
            // stage. The centring stamp is reset to 0 first, so the 20 s check in updateGUI fits
            // the camera.
            case R.id.la_add_address_state_three: {
                AppPrefs.NEW_ORDER.TAXI_DELIVERY_POINT = "";
                Logs.m("[FM] onClick (case CREATE_THIRD_STATE:) -> updateGUI: " + ORDER_CREATE_STATE.CREATE_SECOND_STATE);
                AppPrefs.NEW_ORDER.setOrderPointNoEdit();
                AppPrefs.NEW_ORDER.CREATE_ROUTE = true;
                AppPrefs.NEW_ORDER.getRoute();
                AppPrefs.TIME_LAST_LOCATION_CENTER = 0;
                updateGUI(ORDER_CREATE_STATE.CREATE_SECOND_STATE);

                // The adapter is set again and scrolled, so the list shows the order's tariff
                // after the stage change.
                if (tariff_adapter != null && horizontalLayoutManager != null) {
                    recyclerView.setAdapter(tariff_adapter);
                    tariff_adapter.setSelected(AppPrefs.NEW_ORDER.getTarifName());
                    horizontalLayoutManager.scrollToPositionWithOffset(tariff_adapter.getSelected(), 0);
                }
                break;
            }
            //нажатие на блок промежуточная точка маршрута-----------------------------------------------------------
            case R.id.la_add_p_address_popup: {
                //нажатие на блок "Промежуточная точка м."
                AppPrefs.NEW_ORDER.TAXI_DELIVERY_POINT = "";
                MainActivityHandler.sendMessage(MainActivityHandler.obtainMessage(27, SEARCH_P1_ADDRESS_REQUEST_CODE, 0, ""));
                break;
            }
            case R.id.state_three_address_two_layout: {//короткий режим
                //нажатие на блок "Куда" в блоке миниатюра Откуда -> Куда

                AppPrefs.NEW_ORDER.TAXI_DELIVERY_POINT = "";

                // Both stages open the destination search with the current destination line.
                switch (current_state) {
                    case CREATE_SECOND_STATE: {
                        MainActivityHandler.sendMessage(MainActivityHandler.obtainMessage(27, SEARCH_SECOND_ADDRESS_REQUEST_CODE, 0, AppPrefs.NEW_ORDER.setAddresLineTo(getContext())));
                        break;
                    }
                    case CREATE_THIRD_STATE: {
                        //Рассчитываем маршрут через посредников
                        if (AppPrefs.NEW_ORDER.ORDER_POINTS.size() > 0) {
                            MainActivityHandler.sendMessage(MainActivityHandler.obtainMessage(27, SEARCH_SECOND_ADDRESS_REQUEST_CODE, 0, AppPrefs.NEW_ORDER.setAddresLineTo(getContext())));
                        } else {
                            MainActivityHandler.sendMessage(MainActivityHandler.obtainMessage(27, SEARCH_SECOND_ADDRESS_REQUEST_CODE, 0, AppPrefs.NEW_ORDER.setAddresLineTo(getContext())));
                        }
                    }
                }
                break;
            }
            //вкладка тариф----------------------------------------------------------------------------------------------------
            case R.id.la_order_stages:
            case R.id.txt_order_stages: {
                AppPrefs.NEW_ORDER.TAXI_DELIVERY_POINT = "";
                //возвращение назад на страницу выбора тарифа
                if (!AppPrefs.getCityName(getContext()).equals(getString(R.string.not_support_area)) && !AppPrefs.NEW_ORDER.getFromStreet().equals(getString(R.string.address_not_found)) && !AppPrefs.NEW_ORDER.getFromStreet().equals("")) {
                    MainActivityHandler.sendMessage(MainActivityHandler.obtainMessage(27, SEARCH_SECOND_ADDRESS_REQUEST_CODE, 0, ""));
                    current_state = ORDER_CREATE_STATE.CREATE_SECOND_STATE;
                }
                if (tariff_adapter != null && horizontalLayoutManager != null) {
                    recyclerView.setAdapter(tariff_adapter);
                    tariff_adapter.setSelected(AppPrefs.NEW_ORDER.getTarifName());
                    horizontalLayoutManager.scrollToPositionWithOffset(tariff_adapter.getSelected(), 0);
                }
                break;
            }
            case R.id.la_state_two_down_price_new:
            case R.id.la_state_two_price_new: {
                // The price block first asks for any missing address, pickup before destination,
                // and marks your_praice; with both set it opens the price editor.
                AppPrefs.NEW_ORDER.TAXI_DELIVERY_POINT = "";
                //нажатие на блок цена заказа
                if (AppPrefs.NEW_ORDER.getFromLocation() == null || AppPrefs.NEW_ORDER.getFromLocation().equals(new LatLng(0d, 0d))) {
                    if (geoTv != null)
                        MainActivityHandler.sendMessage(MainActivityHandler.obtainMessage(27, SEARCH_FIRST_ADDRESS_REQUEST_CODE, 0, geoTv.getText()));
                    else
                        MainActivityHandler.sendMessage(MainActivityHandler.obtainMessage(27, SEARCH_FIRST_ADDRESS_REQUEST_CODE, 0, ""));
                    your_praice = true;
                } else if (AppPrefs.NEW_ORDER.getToLocation() == null || AppPrefs.NEW_ORDER.getToLocation().equals(new LatLng(0d, 0d))) {
                    switch (current_state) {
                        case CREATE_SECOND_STATE: {
                            MainActivityHandler.sendMessage(MainActivityHandler.obtainMessage(27, SEARCH_SECOND_ADDRESS_REQUEST_CODE, 0, AppPrefs.NEW_ORDER.setAddresLineTo(getContext())));
                            break;
                        }
                        case CREATE_THIRD_STATE: {
                            //Рассчитываем маршрут через посредников
                            MainActivityHandler.sendMessage(MainActivityHandler.obtainMessage(27, SEARCH_SECOND_ADDRESS_REQUEST_CODE, 0, AppPrefs.NEW_ORDER.setAddresLineTo(getContext())));
                            break;
                        }
                    }
                    your_praice = true;
                } else {
                    //Фиксированная цена
                    editPayDialog(AppPrefs.NEW_ORDER);
                }
                break;
            }
            case R.id.state_two_comment_btn_new: {
                //нажатие на блок примечание к заказу
                AppPrefs.NEW_ORDER.TAXI_DELIVERY_POINT = "";
                MainActivityHandler.sendEmptyMessage(29);
                break;
            }
            case R.id.la_make_order_new: {
                //нажатие на кнопку заказать
                AppPrefs.NEW_ORDER.TAXI_DELIVERY_POINT = "";
                MainActivityHandler.sendMessage(MainActivityHandler.obtainMessage(13, 0, 0, AppPrefs.NEW_ORDER));
                break;
            }
            case R.id.la_make_order_time_new: {
                //нажатие на блок заказать на определенное время
                AppPrefs.NEW_ORDER.TAXI_DELIVERY_POINT = "";
                MainActivityHandler.sendEmptyMessage(31);
                break;
            }
            // Back from the route stage returns to the first stage and resets the pickup to "not
            // found" at (0, 0), asking MainActivity for a new fix with its message 37. Back from
            // the destination stage clears destination, intermediate point and route and returns
            // to the route stage.
            case R.id.state_two_back_Btn: {
                //Переход на первое состояние (назад) с момента выбора маршрута и текущего местоположения

                AppPrefs.NEW_ORDER.TAXI_DELIVERY_POINT = "";

                if (current_state != null) {
                    AppPrefs.TIME_LAST_LOCATION_CENTER = 0;
                    switch (current_state) {
                        // The centring stamp was reset above, so recentring on the device can
                        // happen again at once.
                        case CREATE_SECOND_STATE: {
                            Logs.m("[FM] onClick (case CREATE_SECOND_STATE:) -> updateGUI: " + ORDER_CREATE_STATE.CREATE_FIRST_STATE);
                            updateGUI(ORDER_CREATE_STATE.CREATE_FIRST_STATE);
                            AppPrefs.CHECK_GPS = true;
                            AppPrefs.NEW_ORDER.setFromAddress(getString(R.string.address_not_found), "", "", new LatLng(0, 0));
                            MainActivityHandler.sendEmptyMessage(37);

                            break;
                        }
                        // The destination, the intermediate point and the route are cleared before
                        // the redraw, so the route stage shows only the pickup marker.
                        case CREATE_THIRD_STATE: {
                            Logs.m("[FM] onClick (case CREATE_THIRD_STATE:) -> updateGUI: " + ORDER_CREATE_STATE.CREATE_SECOND_STATE);
                            AppPrefs.TIME_LAST_LOCATION_CENTER = 0;
                            AppPrefs.NEW_ORDER.CREATE_ROUTE = true;
                            AppPrefs.NEW_ORDER.clearAddressToLocation();
                            AppPrefs.NEW_ORDER.clearAddressToP1Location();
                            AppPrefs.NEW_ORDER.ROUTE.clear();
                            updateGUI(ORDER_CREATE_STATE.CREATE_SECOND_STATE);

                            if (tariff_adapter != null && horizontalLayoutManager != null) {
                                recyclerView.setAdapter(tariff_adapter);
                                tariff_adapter.setSelected(AppPrefs.NEW_ORDER.getTarifName());
                                horizontalLayoutManager.scrollToPositionWithOffset(tariff_adapter.getSelected(), 0);
                            }

                            break;
                        }
                    }
                }
                break;
            }
            // With a saved home template, it becomes the destination and the route stage opens.
            // Without one, but with a supported city and a resolved pickup, the destination search
            // opens with arg2 1 and SAVE_AS_TEMPLETE is set to 1, so updateGUI saves the chosen
            // destination as the home template.
            case R.id.la_home_template: {
                AppPrefs.NEW_ORDER.TAXI_DELIVERY_POINT = "";
                //нажатие на блок "Дом" для загрузки заданного шаблона в пустой заказ
                if (!AppPrefs.getHomeTempleteAddress(getContext()).equals("") && !AppPrefs.getHomeTempleteAddress(getContext()).equals(getString(R.string.address_not_found))) {
                    // Если есть сохраненный шаблон
                    AppPrefs.NEW_ORDER.CREATE_ROUTE = true;
                    AppPrefs.NEW_ORDER.setToAddressData(AppPrefs.getHomeTempleteAddress(getContext()), AppPrefs.getHomeTempleteLocation(getContext()), "");
                    updateGUI(ORDER_CREATE_STATE.CREATE_SECOND_STATE);

                    if (tariff_adapter != null && horizontalLayoutManager != null) {
                        recyclerView.setAdapter(tariff_adapter);
                        tariff_adapter.setSelected(AppPrefs.NEW_ORDER.getTarifName());
                        horizontalLayoutManager.scrollToPositionWithOffset(tariff_adapter.getSelected(), 0);
                    }
                    break;
                } else if (!AppPrefs.getCityName(getContext()).equals(getString(R.string.not_support_area)) && !AppPrefs.NEW_ORDER.getFromStreet().equals(getString(R.string.address_not_found)) && !AppPrefs.NEW_ORDER.getFromStreet().equals("")) {
                    //если местоположение определено и ранее не задан шаблон дом:
                    //открываем ввод адреса назначения, чтобы сохранить его как шаблон
                    AppPrefs.NEW_ORDER.clearAddressToLocation();
                    // arg2 1 tells the destination search that this is for the home template.
                    MainActivityHandler.sendMessage(MainActivityHandler.obtainMessage(27, SEARCH_SECOND_ADDRESS_REQUEST_CODE, 1, ""));
                    current_state = ORDER_CREATE_STATE.CREATE_SECOND_STATE;
                    // Read and cleared by updateGUI in the route stage once a destination exists.
                    AppPrefs.SAVE_AS_TEMPLETE = 1;
                }
                if (tariff_adapter != null && horizontalLayoutManager != null) {
                    recyclerView.setAdapter(tariff_adapter);
                    tariff_adapter.setSelected(AppPrefs.NEW_ORDER.getTarifName());
                    horizontalLayoutManager.scrollToPositionWithOffset(tariff_adapter.getSelected(), 0);
                }
                break;
            }
            // Same flow as the home template, with 2 in arg2 and in SAVE_AS_TEMPLETE for the work
            // template.
            case R.id.la_work_template: {
                AppPrefs.NEW_ORDER.TAXI_DELIVERY_POINT = "";
                //нажатие на блок "Работа" для загрузки заданного шаблона в пустой заказ
                if (!AppPrefs.getWorkTempleteAddress(getContext()).equals("") && !AppPrefs.getWorkTempleteAddress(getContext()).equals(getString(R.string.address_not_found))) {
                    // Если есть сохраненный шаблон
                    AppPrefs.NEW_ORDER.CREATE_ROUTE = true;
                    AppPrefs.NEW_ORDER.setToAddressData(AppPrefs.getWorkTempleteAddress(getContext()), AppPrefs.getWorkTempleteLocation(getContext()), "");
                    updateGUI(ORDER_CREATE_STATE.CREATE_SECOND_STATE);

                    if (tariff_adapter != null && horizontalLayoutManager != null) {
                        recyclerView.setAdapter(tariff_adapter);
                        tariff_adapter.setSelected(AppPrefs.NEW_ORDER.getTarifName());
                        horizontalLayoutManager.scrollToPositionWithOffset(tariff_adapter.getSelected(), 0);
                    }
                    break;
                } else if (!AppPrefs.getCityName(getContext()).equals(getString(R.string.not_support_area)) && !AppPrefs.NEW_ORDER.getFromStreet().equals(getString(R.string.address_not_found)) && !AppPrefs.NEW_ORDER.getFromStreet().equals("")) {
                    //если местоположение определено и ранее не задан шаблон работа:
                    //открываем ввод адреса назначения, чтобы сохранить его как шаблон
                    AppPrefs.NEW_ORDER.clearAddressToLocation();
                    MainActivityHandler.sendMessage(MainActivityHandler.obtainMessage(27, SEARCH_SECOND_ADDRESS_REQUEST_CODE, 2, ""));
                    current_state = ORDER_CREATE_STATE.CREATE_SECOND_STATE;
                    AppPrefs.SAVE_AS_TEMPLETE = 2;
                }
                if (tariff_adapter != null && horizontalLayoutManager != null) {
                    recyclerView.setAdapter(tariff_adapter);
                    tariff_adapter.setSelected(AppPrefs.NEW_ORDER.getTarifName());
                    horizontalLayoutManager.scrollToPositionWithOffset(tariff_adapter.getSelected(), 0);
                }
                break;
            }
            // Fits the camera to the visible markers and redraws the route of the current stage.
            case R.id.myLocBtn: {
                //блок - кнопка со стрелочкой (переход к центрированию местоположения)
                updateCameraBounds();
                showRoute();
                break;
            }
            // Without a fix, MainActivity is asked for one and the next camera stop will refetch
            // cars; with a fix and AppPrefs.LOCATION_STATE true, the camera centres on the device.
            case R.id.control_order_map_to_center_btn: {
                if (AppPrefs.location == null) {
                    AppPrefs.CHECK_GPS = true;
                    MainActivityHandler.sendEmptyMessage(37);
                    newFarPoint = true;
                }

                if (gMap != null && AppPrefs.location != null && AppPrefs.LOCATION_STATE) {
                    gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(AppPrefs.MY_LAT, AppPrefs.MY_LON), ZOOM));
                }

                break;
            }
            // The popup is shown and the current stage is redrawn at once, before any choice; the
            // menu listener redraws again after the user picks.
            case R.id.state_two_paytype_btn_new: {
                //короткий режим оплата
                AppPrefs.NEW_ORDER.TAXI_DELIVERY_POINT = "";
                showPayTypePopupMenu(view);
                if (current_state != null) {
                    Logs.m("[FM] onClick -> updateGUI: " + current_state);
                    updateGUI(current_state);
                }
                break;
            }
            // Declining is sent only while the active order's confirm value is "0", as
            // MainActivity message 3 with arg1 1 and the order number.
            case R.id.la_order_Noconfirm: {
                if (AppPrefs.ACTIVE_ORDER.getConfirm().equals("0"))
                    MainActivityHandler.sendMessage(MainActivityHandler.obtainMessage(3, 1, 0, AppPrefs.ACTIVE_ORDER.getOrderNumber()));
                break;
            }
            // Confirming sends message 3 with arg1 0, then sets the status locally to nice_trip,
            // so this and later redraws show the trip stage while AppPrefs.CONTROL_STATE holds.
            case R.id.la_order_confirm_ok: {
                //подтверждение об окончании заказа
                //отправляем в MainActivity команду что пользователь подтвердил окончание поездки (YES)
                AppPrefs.NEW_ORDER.TAXI_DELIVERY_POINT = "";
                MainActivityHandler.sendMessage(MainActivityHandler.obtainMessage(3, 0, 0, AppPrefs.ACTIVE_ORDER.getOrderNumber()));
                // Setting the status before the redraw matters: updateGUI reads the status and
                // would otherwise override the requested stage.
                AppPrefs.ACTIVE_ORDER.setDriverStatus(getString(R.string.nice_trip));
                updateGUI(ORDER_CREATE_STATE.CONTROL_CAR_WORK_STATE);
                break;
            }
            case R.id.order_control_call_drv_btn:
            case R.id.car_work_driver_call: {
                AppPrefs.NEW_ORDER.TAXI_DELIVERY_POINT = "";
                MainActivityHandler.sendEmptyMessage(33);
                break;
            }
            // Does nothing while viewing a past route. During an order, an assigned driver opens
            // MainActivity message 40 with true; before assignment message 52 is sent.
            case R.id.la_order_control_pay:
            case R.id.la_car_work_pay: {
                AppPrefs.NEW_ORDER.TAXI_DELIVERY_POINT = "";
                if (current_state != ORDER_CREATE_STATE.SHOW_ROUTE_STATE) {
                    // тут мы уже в заказе
                    if (!AppPrefs.ACTIVE_ORDER.getOrderDriver().equals("")) {
                        MainActivityHandler.sendMessage(MainActivityHandler.obtainMessage(40, 0, 0, true));
                    } else{//Если пока водитель не назначен
                        MainActivityHandler.sendEmptyMessage(52);
                    }
                }

                break;
            }
            case R.id.la_order_info_refuse_order:
            case R.id.la_driver_info_refuse_order: {
                //Отменяем заказ в состоянии ожидания
                AppPrefs.NEW_ORDER.TAXI_DELIVERY_POINT = "";
                MainActivityHandler.sendMessage(MainActivityHandler.obtainMessage(43, 0, 0, AppPrefs.ACTIVE_ORDER));
                break;
            }
            case R.id.la_control_order_about_btn: {
                AppPrefs.NEW_ORDER.TAXI_DELIVERY_POINT = "";
                startActivityForResult(new Intent(getContext(), OrderAbout.class), 0);
                break;
            }
            case R.id.order_control_going_out_btn: {
                AppPrefs.NEW_ORDER.TAXI_DELIVERY_POINT = "";
                MainActivityHandler.sendMessage(MainActivityHandler.obtainMessage(48, 0, 0, AppPrefs.ACTIVE_ORDER));
                break;
            }
            // Toggles between BEZNAL and cash, and the switch image follows the new type.
            case R.id.la_pay_beznal: {//оплата
                if (AppPrefs.NEW_ORDER.getOrderPaytype().equals(Order.PAY_TYPE.BEZNAL)) {
                    img_swith.setImageResource(R.drawable.switch_off);
                    AppPrefs.NEW_ORDER.setOrderPaytype(Order.PAY_TYPE.CASH);
                } else {
                    img_swith.setImageResource(R.drawable.switch_on);
                    AppPrefs.NEW_ORDER.setOrderPaytype(Order.PAY_TYPE.BEZNAL);
                }
                break;
            }
            // A copy of the new order is sent to MainActivity with message 17 and arg2 0, so later
            // edits to the new order do not change the saved copy.
            case R.id.la_save_template: {
                AppPrefs.NEW_ORDER.TAXI_DELIVERY_POINT = "";
                //Сохранить как шаблон
                Order order_temple = new Order(getContext());
                order_temple.setOrderData(AppPrefs.NEW_ORDER);
                MainActivityHandler.sendMessage(MainActivityHandler.obtainMessage(17, 0, 0, order_temple));
                MainActivityHandler.sendMessage(MainActivityHandler.obtainMessage(8, 2));//всплывающее уведомление о сохранении
                break;
            }
            case R.id.order_control_mess_btn: {
                AppPrefs.NEW_ORDER.TAXI_DELIVERY_POINT = "";
                showChatDialog();
                break;
            }

        }
    }

    /**
     * Drops the references to the driver, drivers and point markers and the map, clears a template
     * edit, resets the static flags, and stops the popup loop. handler is set to null here, so
     * onDestroy skips its own removal.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Logs.m("[LCF] Fragment1 onDestroyView");
        if (gMap != null) {
            markerDriver = null;
            markerDrivers = null;
            markerPoint = null;
            gMap = null;
        }
        // Leaving a template edit clears the shared orders, so the edited template does not stay
        // in AppPrefs.NEW_ORDER.
        if(EDIT_TEMPLATE) {
            clearAllData();
        }
        EDIT_TEMPLATE = false;
        REPEAT_ORDER = false;
        HISTORY_ORDER_ROUTE = false;
        MAP_LOADED = false;

        // Must run after onViewCreated, which created the handler.
        handler.removeCallbacks(positionUpdaterRunnable);
        handler = null;
        Logs.m( "On destroy HomeFragment");
    }

    /**
     * Logs the context and returns false; the updateGUI stages that call it ignore the result.
     */
    public boolean animationRoute() {
        final Context context = getContext();
        Logs.m("[ROUTE] Context: " + context);
        if(context != null && gMap != null && AppPrefs.route != null) {

        }

        return false;
    }

    /**
     * Chooses the order for the current stage: the new order in the route stage, LOCATION_ORDER
     * while viewing a route, and the active order otherwise. It copies that order into a fresh
     * Order. With two or more route points it draws the route once the map has rendered and
     * returns true; otherwise, while viewing a route, it marks just the pickup and returns false.
     */
    public boolean showRoute() {
        final Context context = getContext();
        Logs.m("[ROUTE] Context: " + context);
        if(context != null && gMap != null) {
            final Order currient_order = new Order(context);
            // Working on a copy means the callback below draws the route as it was at call time,
            // even if the shared order changes before the map finishes loading.
            if(current_state == ORDER_CREATE_STATE.CREATE_SECOND_STATE) {
                currient_order.setOrderData(AppPrefs.NEW_ORDER);
            }
            else if(current_state == ORDER_CREATE_STATE.SHOW_ROUTE_STATE) {
                currient_order.setOrderData(AppPrefs.LOCATION_ORDER);
            }
            else {
                currient_order.setOrderData(AppPrefs.ACTIVE_ORDER);
            }
            Logs.m("[ROUTE] currient_order.ROUTE.size: " + currient_order.ROUTE.size()  +
                    "\nORDER_POINTS: " + currient_order.ORDER_POINTS.size() +
                    "\nADDRESS: " + currient_order.getFromStreet() +
                    "\nLocation: " + currient_order.getFromLocation().toString());

            currient_order.getPrintOrderPoints();

            // A route needs at least two points to form a segment.
            if(currient_order.ROUTE.size() > 1) {
                try {
                    // The route is drawn only after the map reports that it has finished
                    // rendering, so bounds and projections are valid.
                    gMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                        @Override
                        public void onMapLoaded() {
                            LatLngBounds.Builder builder = new LatLngBounds.Builder();

                            LatLng point;
                            PolylineOptions polylineOptions = new PolylineOptions();
                            // Each pair (i, i+1) is appended, so every inner point appears twice
                            // in the options; the bounds builder takes points 0 to size-2.
                            for(int i = 0; i < currient_order.ROUTE.size() - 1; i++) {
                                point = currient_order.ROUTE.get(i);
                                polylineOptions.add(point, currient_order.ROUTE.get(i + 1));
                                builder.include(point);
                            }

                            // The old route polyline is removed first, so only one route is ever
                            // shown.
                            if (AppPrefs.route != null) {
                                AppPrefs.route.remove();
                                AppPrefs.route = null;
                            }

                            AppPrefs.route = gMap.addPolyline(polylineOptions
                                    .width(6)
                                    .color(Color.rgb(0, 0, 0))
                                    .geodesic(true));


                            if(currient_order.ROUTE.size() > 1) {
                                showObject(currient_order.ROUTE.get(0), markerStart, true);
                                showObject(currient_order.ROUTE.get(currient_order.ROUTE.size() - 1), markerFinish, true);

                                // Old intermediate markers are removed before the current
                                // ORDER_POINTS are marked, so changes in the order points never
                                // leave stale markers.
                                if (markerOrderPoints !=null && markerOrderPoints.size() != 0) {
                                    for (int i = 0; i < markerOrderPoints.size(); i++) {
                                        markerOrderPoints.get(i).remove();
                                    }
                                    markerOrderPoints.clear();
                                }
                                for (int i = 0; i < currient_order.ORDER_POINTS.size(); i++) {
                                    Logs.m("[ROUTE] getP_LOCATION(): " + currient_order.ORDER_POINTS.get(i).getP_LOCATION());
                                    // Points without a location (0, 0) get no marker
                                    if(gMap != null && !new LatLng(0, 0).equals(currient_order.ORDER_POINTS.get(i).getP_LOCATION())) {
                                        Marker marker_p = gMap.addMarker(new MarkerOptions()
                                                .position(currient_order.ORDER_POINTS.get(i).getP_LOCATION())
                                                .icon(orderPoints));
                                        markerOrderPoints.add(marker_p);
                                    }
                                }

                                // A top padding of 180 px keeps the route below the header, and
                                // the bounds are fitted with a 30 px margin inside that padding.
                                gMap.setPadding(30, 180, 30, 0);
                                LatLngBounds bounds = builder.build();
                                gMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 30));
                            }
                            // Runs after the route fit and replaces it when the current stage
                            // allows a marker-based fit.
                            updateCameraBounds();
                        }

                    });
                    return true;
                } catch (Exception e) {
                    Logs.m(e.toString());
                }
            }
            // With no usable route while viewing a past order, only its pickup is marked and the
            // camera fitted.
            if(current_state == ORDER_CREATE_STATE.SHOW_ROUTE_STATE && !currient_order.getFromLocation().equals(new LatLng(0, 0))) {
                showObject(currient_order.getFromLocation(), markerStart, true);
                updateCameraBounds();
            }
        }

        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        Logs.m("[LCF] Fragment1 onStart");
    }

    /**
     * Turns on manual mode and, in the route stage, restores the tariff list and redraws the route
     * after the fragment returns to the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        // While this flag is true, onCameraIdle geocodes only with a location fix, and
        // getAddressFrom ignores camera centres more than 5 away from it.
        AppPrefs.ONLEY_MANUAL_STATE = true;

        if(current_state == ORDER_CREATE_STATE.CREATE_SECOND_STATE) {
            if(this.tariff_adapter != null && this.horizontalLayoutManager != null) {
                recyclerView.setAdapter(this.tariff_adapter);
                this.tariff_adapter.setSelected(AppPrefs.NEW_ORDER.getTarifName());
                horizontalLayoutManager.scrollToPositionWithOffset(tariff_adapter.getSelected(), 0);
                updateCameraBounds();
            }
            showRoute();
        }


        Logs.m("[LCF] Fragment1 onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Leaving the app in the first stage clears the new order but keeps its pay type, and removes
     * the dashed pickup line.
     */
    @Override
    public void onStop() {
        super.onStop();
        if(current_state == ORDER_CREATE_STATE.CREATE_FIRST_STATE) {
            Order.PAY_TYPE type = AppPrefs.NEW_ORDER.getOrderPaytype();
            AppPrefs.NEW_ORDER.clearOrderData();
            AppPrefs.NEW_ORDER.setOrderPaytype(type);
            if(hiking_route != null) {
                hiking_route.remove();
                hiking_route = null;
            }
        }
        Logs.m("[LCF] Fragment1 onStop");
    }

    /**
     * Removes the layout listener from all three popups and stops the popup loop if onDestroyView
     * has not already done so.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Logs.m("[LCF] Fragment1 onDestroy");
        // The popup fields keep their views after onDestroyView, so the listener can still be
        // removed here.
        la_from_address_container_popup.getViewTreeObserver().removeGlobalOnLayoutListener(infoWindowLayoutListener);
        la_to_address_container_popup.getViewTreeObserver().removeGlobalOnLayoutListener(infoWindowLayoutListener);
        la_to_p1_address_container_popup.getViewTreeObserver().removeGlobalOnLayoutListener(infoWindowLayoutListener);
        if(handler != null) {
            handler.removeCallbacks(positionUpdaterRunnable);
            handler = null;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Logs.m("[LCF] Fragment1 onDetach");
    }

    /**
     * Toggles a non-cancelable location wait dialog: any existing dialog is dismissed whatever
     * show says, false with no dialog does nothing, and true with no dialog builds and shows one.
     * Two calls with true therefore show and then hide it.
     */
    public void waitDlg(boolean show) {
        // The dismiss branch runs first, so a call with true while the dialog is open closes it
        // instead of reopening it.
        if(waitDlg != null) {
            waitDlg.dismiss();
            waitDlg = null;
        }
        else if(show == false) {
            return;
        }
        else {
            waitDlg = new Dialog(getContext());
            waitDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
            waitDlg.setContentView(R.layout.my_location_dialog);
            waitDlg.setCancelable(false);

            LinearLayout la_my_location_dialog = (LinearLayout) waitDlg.findViewById(R.id.la_my_location_dialog);

            TextView tv_result_location = (TextView) waitDlg.findViewById(R.id.tv_result_location);

            MyButton btn_cancel_process = (MyButton) waitDlg.findViewById(R.id.btn_cancel_process);
            btn_cancel_process.setText(R.string.cancel);
            btn_cancel_process.getLayoutParams().height = AppPrefs.BUTTON_HEIGHT;
            btn_cancel_process.setTextSize(AppPrefs.BUTTON_TEXT_SIZE);

            tv_result_location.setText("");
            tv_result_location.setTextSize(AppPrefs.DIALOG_TEXT_SIZE);

            btn_cancel_process.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    waitDlg.dismiss();
                    waitDlg = null;
                }
            });

            tv_result_location.setTextColor(this.getResources().getColor(R.color.button_blue_menu_bg_start));

            btn_cancel_process.setParam(true, 0, 0, 0, R.color.button_blue_menu_bg_start,
                    R.color.button_blue_menu_bg_start, false, R.drawable.button_light,
                    R.drawable.button_light, 10, 10);


            waitDlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            waitDlg.show();
        }
    }

    /**
     * The price editor lives in MainActivity: message 44 carries the order.
     */
    public void editPayDialog(Order order) {
        your_praice = false;
        MainActivity.MainActivityHandler.sendMessage(MainActivity.MainActivityHandler.obtainMessage( 44 , 0 , 0 , order ));
    }

    /**
     * Opens the full-screen chat for the active order unless it is already open. It marks all
     * messages viewed, starts a background refresh, and sends typed messages through
     * sentChatMessage.
     */
    public void showChatDialog() {
        if( chatDialog != null && chatDialog.isShowing() ) {
            return;
        }

        // Marking messages viewed before the dialog opens makes the next updateGUI show the plain
        // chat icon.
        AppPrefs.chatOrder.makeViewedMessage();
        chatAdapter.makeViewedMessage();

        // The refresh runs on its own thread and updates chatAdapter when done, so the list may
        // fill in after the dialog appears.
        getChat();
        chatDialog = new Dialog(getContext());
        chatDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        chatDialog.setContentView(R.layout.chat_list_dialog);

        chatDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        chatDialog.show();

        ImageView btn_close_chat = (ImageView) chatDialog.findViewById(R.id.btn_close_chat);
        ImageButton btn_send_message = (ImageButton) chatDialog.findViewById(R.id.btn_send_message);
        ListView lv_chat_items = (ListView) chatDialog.findViewById(R.id.lv_chat_items);

        btn_send_message.setImageResource(R.drawable.send_message_nactive);
        TextView tv_chat_list_title = (TextView) chatDialog.findViewById(R.id.tv_chat_list_title);

        tv_chat_list_title.setTextSize(AppPrefs.LAYOUT_TEXT_SIZE);
        tv_chat_list_title.setText(AppPrefs.ACTIVE_ORDER.getCarModel());

        lv_chat_items.setAdapter(chatAdapter);
        // Scrolls to the newest message; with an empty adapter the index is -1.
        lv_chat_items.setSelection(chatAdapter.getCount() - 1);
        final EditText ed_chat_message = (EditText) chatDialog.findViewById(R.id.ed_chat_message);

        ed_chat_message.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                Logs.m("[TChanged] CharSequence: " + charSequence + " start: " + start + " after: " + after + " count: " + count);
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                Logs.m("[TChanged] CharSequence: " + charSequence + " start: " + start + " before: " + before + " count: " + count);
                // The send icon is active only while the field has text.
                if(ed_chat_message.getText().length() == 0) {
                    btn_send_message.setImageResource(R.drawable.send_message_nactive);
                }
                else {
                    btn_send_message.setImageResource(R.drawable.send_message);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                Logs.m("[TChanged] Editable: " + editable);
            }
        });


        // Empty text is not sent; otherwise the message is added locally, the field cleared and
        // the list scrolled to the end.
        btn_send_message.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(ed_chat_message.getText().toString().equals("")) {
                    return;
                }
                sentChatMessage(ed_chat_message.getText().toString());
                ed_chat_message.setText("");
                lv_chat_items.setSelection(chatAdapter.getCount() - 1);
            }
        });

        btn_close_chat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chatDialog.dismiss();
            }
        });

    }

	/**
	 * Runs every 16 ms on the main thread. Outside the route stage it hides all address popups. In
	 * the route stage it chooses which popups and add buttons show and moves each visible popup
	 * above its marker's screen point, clamped to the screen edges. A popup is moved only when its
	 * marker moved on screen, plus one extra pass after it stops.
	 */
	private class PositionUpdaterRunnable implements Runnable {
		/**
		 * Integer.MIN_VALUE is never a real screen coordinate, so the first pass always counts as
		 * a move.
		 */
		private int
		from_lastXPosition    = Integer.MIN_VALUE,
		from_lastYPosition    = Integer.MIN_VALUE,
		to_lastXPosition      = Integer.MIN_VALUE,
		to_lastYPosition      = Integer.MIN_VALUE,
		to_p1_lastXPosition   = Integer.MIN_VALUE,
		to_p1_lastYPosition   = Integer.MIN_VALUE,

		from_x_correct        = 0,
		to_x_correct          = 0,
		to_p1_x_correct       = 0;

		/**
		 * A lock becomes true when a pass sees the same screen point as the last one; while it
		 * holds and the point stays the same, that popup is not laid out again.
		 */
		private boolean
		from_position_lock    = false,
		to_position_lock      = false,
		to_p1_position_lock   = false;

		@Override
		public void run() {
			// Rescheduling first keeps the 16 ms rhythm whatever the rest of the pass does.
			handler.postDelayed(this, POPUP_POSITION_REFRESH_INTERVAL);
			if(current_state != ORDER_CREATE_STATE.CREATE_SECOND_STATE){
				la_from_address_container_popup.setVisibility(View.GONE);
				la_add_address_popup.setVisibility(View.GONE);
				la_add_p_address_popup.setVisibility(View.GONE);
				la_to_address_container_popup.setVisibility(View.GONE);
				la_to_p1_address_container_popup.setVisibility(View.GONE);
			} else {
				// With a destination marker the intermediate-point button is offered on the
				// destination popup; without one the add-address button on the pickup popup is
				// offered.
				if(markerStart != null && markerStart.isVisible() && current_state == ORDER_CREATE_STATE.CREATE_SECOND_STATE
						|| markerStart != null && markerStart.isVisible() && current_state == ORDER_CREATE_STATE.CREATE_THIRD_STATE){
					la_from_address_container_popup.setVisibility(View.VISIBLE);
				} else {
					la_from_address_container_popup.setVisibility(View.GONE);
				}
				if(markerFinish != null && markerFinish.isVisible() && current_state == ORDER_CREATE_STATE.CREATE_SECOND_STATE){
					la_to_address_container_popup.setVisibility(View.VISIBLE);
				} else {
					la_to_address_container_popup.setVisibility(View.GONE);
				}

				// The intermediate-point popup is hidden in both branches here, so after a
				// route-stage redraw this pass hides it again.
				if(markerFinish != null && markerFinish.isVisible() && current_state == ORDER_CREATE_STATE.CREATE_SECOND_STATE){
					la_to_p1_address_container_popup.setVisibility(View.GONE);
					la_add_address_popup.setVisibility(View.GONE);
					la_add_p_address_popup.setVisibility(View.VISIBLE);
				} else {
					la_to_p1_address_container_popup.setVisibility(View.GONE);
					la_add_address_popup.setVisibility(View.VISIBLE);
					la_add_p_address_popup.setVisibility(View.GONE);
				}
			}

			// screen y of the "from" marker when its popup was moved in this pass, otherwise 0
			int fromPositionY = 0;
			// The map projection turns the tracked map position into screen pixels for this frame.
			if (fromTrackedPosition != null && la_from_address_container_popup.getVisibility() == View.VISIBLE) {
				Point newPosition = gMap.getProjection().toScreenLocation(fromTrackedPosition);
				// During a camera move the point changes every pass and the popup follows; after
				// the move, one more pass locks it.
				if (from_lastXPosition != newPosition.x || from_lastYPosition != newPosition.y || !from_position_lock) {
					// Space left between the popup's right half and the screen's right edge;
					// negative means the popup would stick out.
					int marker_offset_x = AppPrefs.DISPLAY_WIDTH - from_popupXOffset - newPosition.x;
					from_x_correct = 0;
					if(marker_offset_x > from_popupXOffset*(-1) && marker_offset_x < 0){
						from_x_correct = marker_offset_x;
					}
					if(newPosition.x - from_popupXOffset < 0 && newPosition.x > 0){
						from_x_correct = ((newPosition.x - from_popupXOffset) * (-1));
					}

					fromAddressOverlayLayoutParams = (AbsoluteLayout.LayoutParams) la_from_address_container_popup.getLayoutParams();
					// The popup is centred on the marker and then shifted back inside the screen.
					// With a popup 200 wide, screen 1080 and marker x 1050, the correction is 1080
					// - 100 - 1050 = -70, giving x 880 and right edge 1080. With marker x 40 the
					// correction is 60, giving x 0.
					fromAddressOverlayLayoutParams.x = -from_popupXOffset + newPosition.x + from_x_correct;
					// The bottom of the popup sits AppPrefs.MARKER_HEIGHT above the marker point:
					// marker y 900, popup height 150 and marker height 80 give y 670.
					fromAddressOverlayLayoutParams.y = newPosition.y - from_popupYOffset  - AppPrefs.MARKER_HEIGHT;
					fromPositionY = newPosition.y;

					la_from_address_container_popup.setLayoutParams(fromAddressOverlayLayoutParams);
					txt_from_address_popup.setMaxWidth(AppPrefs.DISPLAY_WIDTH/2);
					txt_from_address_message_popup.setMaxWidth(AppPrefs.DISPLAY_WIDTH/2);

					// Locks only when this pass saw the same point as the previous one, so a
					// moving marker keeps the popup unlocked.
					if (from_lastXPosition == newPosition.x && from_lastYPosition == newPosition.y) {
						from_position_lock = true;
					} else from_position_lock = false;

					from_lastXPosition = newPosition.x;
					from_lastYPosition = newPosition.y;
				}
				txt_from_address_popup.setText(AppPrefs.NEW_ORDER.setAddressLine(getActivity()));
			}
			// The destination popup uses the same centring and edge clamping, and it is also moved
			// clear of the pickup popup.
			if (toTrackedPosition != null && la_to_address_container_popup.getVisibility() == View.VISIBLE) {
				Point newPosition = gMap.getProjection().toScreenLocation(toTrackedPosition);
				if (to_lastXPosition != newPosition.x || to_lastYPosition != newPosition.y || !to_position_lock) {
					int marker_offset_x = AppPrefs.DISPLAY_WIDTH - to_popupXOffset - newPosition.x;
					to_x_correct = 0;
					if(marker_offset_x > to_popupXOffset*(-1) && marker_offset_x < 0){
						to_x_correct = marker_offset_x;
					}
					if(newPosition.x - to_popupXOffset < 0 && newPosition.x > 0){
						to_x_correct = ((newPosition.x - to_popupXOffset) * (-1));
					}

					toAddressOverlayLayoutParams = (AbsoluteLayout.LayoutParams) la_to_address_container_popup.getLayoutParams();
					toAddressOverlayLayoutParams.x = - to_popupXOffset + newPosition.x + to_x_correct;
					// fromPositionY is 0 unless the pickup popup moved in this same pass.
					boolean need_add = false;
					// the "to" popup would overlap the "from" popup
					if(newPosition.y >= (fromPositionY - from_popupYOffset) && (newPosition.y - to_popupYOffset) <= fromPositionY){
						need_add = true;
					}
					// With a pickup marker at y 800, both popups 150 high and the destination
					// marker at y 760, the check passes; the pickup is lower, so the destination
					// popup is stacked above it at 800 - 150 - 150 - MARKER_HEIGHT. Equal y values
					// match neither branch, so y keeps its previous value.
					if(need_add){
						if(fromPositionY > newPosition.y){
							toAddressOverlayLayoutParams.y = fromPositionY - from_popupYOffset  - to_popupYOffset - AppPrefs.MARKER_HEIGHT;
						}else if(fromPositionY < newPosition.y){
							toAddressOverlayLayoutParams.y = fromPositionY  - AppPrefs.MARKER_HEIGHT;
						}
					} else {
						toAddressOverlayLayoutParams.y = newPosition.y - to_popupYOffset  - AppPrefs.MARKER_HEIGHT;
					}



					la_to_address_container_popup.setLayoutParams(toAddressOverlayLayoutParams);
					txt_to_address_popup.setMaxWidth(AppPrefs.DISPLAY_WIDTH/2);

					if (to_lastXPosition == newPosition.x && to_lastYPosition == newPosition.y) {
						to_position_lock = true;
					} else to_position_lock = false;

					to_lastXPosition = newPosition.x;
					to_lastYPosition = newPosition.y;
				}
				// The badge counts stops after the pickup, ORDER_POINTS plus the destination: two
				// intermediate points show "3".
				if(AppPrefs.NEW_ORDER.ORDER_POINTS.size() > 0){
					txt_point_count_popup.setVisibility(View.VISIBLE);
					txt_point_count_popup.setText("  " + String.valueOf(AppPrefs.NEW_ORDER.ORDER_POINTS.size() + 1) + "  ");
				} else {
					txt_point_count_popup.setVisibility(View.GONE);
				}
				txt_to_address_popup.setText(AppPrefs.NEW_ORDER.setAddresLineTo(getActivity()));
			}
			// The intermediate-point popup follows its marker in the same way, with no overlap
			// adjustment.
			if (toP1TrackedPosition != null && la_to_p1_address_container_popup.getVisibility() == View.VISIBLE) {
				Point newPosition = gMap.getProjection().toScreenLocation(toP1TrackedPosition);
				if (to_p1_lastXPosition != newPosition.x || to_p1_lastYPosition != newPosition.y || !to_p1_position_lock) {
					int marker_offset_x = AppPrefs.DISPLAY_WIDTH - to_p1_popupXOffset - newPosition.x;
					if(marker_offset_x > to_p1_popupXOffset*(-1) && marker_offset_x < 0){
						to_p1_x_correct = marker_offset_x;
					}
					if(newPosition.x - to_p1_popupXOffset < 0 && newPosition.x > 0){
						to_p1_x_correct = ((newPosition.x - to_p1_popupXOffset) * (-1));
					}

					toP1AddressOverlayLayoutParams = (AbsoluteLayout.LayoutParams) la_to_p1_address_container_popup.getLayoutParams();
					toP1AddressOverlayLayoutParams.x = -to_p1_popupXOffset + newPosition.x + to_p1_x_correct;
					toP1AddressOverlayLayoutParams.y = newPosition.y - to_p1_popupYOffset  - AppPrefs.MARKER_HEIGHT;
					la_to_p1_address_container_popup.setLayoutParams(toP1AddressOverlayLayoutParams);

					txt_to_p1_address_popup.setMaxWidth(AppPrefs.DISPLAY_WIDTH/2);

					if (to_p1_lastXPosition == newPosition.x && to_p1_lastYPosition == newPosition.y) {
						to_p1_position_lock = true;
					} else to_p1_position_lock = false;

					to_p1_lastXPosition = newPosition.x;
					to_p1_lastYPosition = newPosition.y;
				}
				txt_to_p1_address_popup.setText(AppPrefs.NEW_ORDER.setAddresLineOrderPoint(getActivity()));
			}
		}

	}

	/**
	 * After every layout pass, records each popup's half width and full height;
	 * PositionUpdaterRunnable uses them to centre the popup and keep it above the marker. Until a
	 * popup has been laid out its values are 0.
	 */
	private class InfoWindowLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

		@Override
		public void onGlobalLayout() {
			from_popupXOffset  = la_from_address_container_popup.getWidth() / 2;
			from_popupYOffset  = la_from_address_container_popup.getHeight();
			to_popupXOffset = la_to_address_container_popup.getWidth() /2;
			to_popupYOffset = la_to_address_container_popup.getHeight();
			to_p1_popupXOffset = la_to_p1_address_container_popup.getWidth() /2;
			to_p1_popupYOffset = la_to_p1_address_container_popup.getHeight();
		}
	}

	/**
	 * Refreshes the chat of the active order on a background thread, then sends an empty message
	 * to hRefresh, which updates the adapter on the main thread. Outside the driver-found, arrived
	 * and confirm-body statuses the chat is cleared instead of fetched. A reply whose "result" is
	 * not "ok" returns before the refresh message is sent.
	 */
	private void getChat(){
		// Created on the calling thread, normally the main thread from showChatDialog, so the
		// adapter update runs on the UI thread.
		final Handler hRefresh = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					chatAdapter.updateAdapter();
				} catch (Exception e){
					Logs.m(e.toString());
				}
			}
		};
		new Thread(new Runnable() {
			public void run() {
				try{
					// Chat is fetched only for a driver on the way, a car that has arrived, or the
					// end-of-trip confirmation.
					if(!(AppPrefs.ACTIVE_ORDER .getDriverStatus().equals(getResources().getString(R.string.car_moved))) &&
							!(AppPrefs.ACTIVE_ORDER .getDriverStatus().equals(getResources().getString(R.string.car_is_ready))) &&
							!(AppPrefs.ACTIVE_ORDER .getDriverStatus().equals(getResources().getString(R.string.order_confirm_body)))){
						AppPrefs.chatOrder.clearItems();
					} else {
						try {
							Map<String, String> parameters = new HashMap<>();
							parameters.put("type", "chat_get");
							parameters.put("key", AppPrefs.getUserKey(getActivity()));
							parameters.put("order_id", AppPrefs.ACTIVE_ORDER .getOrderId());
							String params = AppPrefs.getEncodedData(parameters);
							HttpURLConnection urlConnection = (HttpURLConnection) new URL(AppPrefs.CHAT_API).openConnection();
							urlConnection.setConnectTimeout(AppPrefs.CONNECT_TIMEOUT);
							urlConnection.setReadTimeout(AppPrefs.READ_TIMEOUT);
							urlConnection.setRequestMethod("POST");
							urlConnection.setDoOutput(true);
							OutputStreamWriter wr = new OutputStreamWriter(urlConnection.getOutputStream());
							wr.write(params);
							wr.flush();
							StringBuilder sb = new StringBuilder();
							BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
							String line;
							while ((line = reader.readLine()) != null) {
								sb.append(line + "\n");
							}
							String response = sb.toString();
							Logs.m("[CHAT] response: " + response);
							try {
								JSONObject responseObj = new JSONObject(response);
								// A non-"ok" result leaves the chat as it is and sends no refresh
								// message.
								String result = responseObj.getString("result");
								if(!result.equals("ok")){
									return;
								}
								JSONArray jArray = responseObj.getJSONArray("data");
								Logs.m("[CHAT] jArray size: " + jArray.length());
								for (int i = 0; i < jArray.length(); i++) {
									JSONObject data = new JSONObject(jArray.getString(i));
									// A "CHAT_ENABLE" entry switches chat on and is not listed;
									// every other entry is appended with its YID, YDATE, YSELF,
									// YTEXT and YSTAMP fields.
									if(data.getString("YTEXT").equals("CHAT_ENABLE")){
										AppPrefs.chatOrder.setChatEnable(true);
									} else {
										AppPrefs.chatOrder.addItem(data.getString("YID"), data.getString("YDATE"), data.getString("YSELF"), data.getString("YTEXT"), data.getString("YSTAMP"));
									}
								}
							} catch (JSONException e) {
								Logs.m(e.toString());
							}
						}  catch (Exception e) {
							Logs.m(e.toString());
						}
					}
					// Sent after both branches, so a cleared chat also refreshes the list.
					hRefresh.sendEmptyMessage(0);
				}catch(Exception e){
					Logs.m(e.toString());
				}
			}
		}).start();
	}

	/**
	 * Only adds the message locally with id "not_sent", the waiting text as its date, "1" as YSELF
	 * and the current time in milliseconds as its stamp, then refreshes the list.
	 */
	public void sentChatMessage(String message){
		String curTime = String.valueOf(System.currentTimeMillis());
		AppPrefs.chatOrder.addItem("not_sent", getString(R.string.mess_sent_wait), "1", message, curTime);
		chatAdapter.updateAdapter();
	}

	public void startLocationService(){

	}
}
