package ua.fenromex.taxi.Fragments;

import android.app.Dialog;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsoluteLayout;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ua.fenromex.taxi.Common.AppPrefs;
import ua.fenromex.taxi.Common.Logs;
import ua.fenromex.taxi.Elements.BidAdapter;
import ua.fenromex.taxi.Elements.ChatAdapter;
import ua.fenromex.taxi.Elements.MyRecyclerViewAdapter;
import ua.fenromex.taxi.Order;
import ua.fenromex.taxi.R;

/**
 * Map screen that carries an order from creation through control. The stage is kept in the static
 * current_state, so every instance shares it and setSecondState can change it from outside.
 */
public class HomeFragment extends Fragment
        implements OnMapReadyCallback, View.OnClickListener {
    private final float ZOOM = 17.0f;
    private static final int ANIMATION_DURATION = 500;
    private static final int POPUP_POSITION_REFRESH_INTERVAL = 16;
    /**
     * These three codes must stay distinct so that a returning search result can be matched to the
     * first address, the second address or the P1 address.
     */
    public static final int SEARCH_FIRST_ADDRESS_REQUEST_CODE = 10001;
    public static final int SEARCH_SECOND_ADDRESS_REQUEST_CODE = 10002;
    public static final int SEARCH_P1_ADDRESS_REQUEST_CODE = 10003;

    public static Handler HomeFragmentHandler = null;
    private Handler handler = null;
    private RecyclerView recyclerView = null;
    private GoogleMap gMap;
    private ImageView centralButton = null;
    private Dialog waitDlg = null;
    private Dialog editPayDialog = null;
    private Dialog chatDialog = null;
    /**
     * Maps each marker on the map to the named spot it marks.
     */
    private Map<Marker, Spot> spots;
    private Marker markerPoint = null;
    private Marker markerStart = null;
    private Marker markerAddPoint = null;
    private Marker markerFinish = null;
    private Marker markerDriver = null;
    private Marker markerDrivers = null;
    private LinearLayout myLocBtn;
    private LinearLayout order_control_mess_btn;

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
     * Static, so it keeps its value across fragment instances. clearAllData resets it to
     * CREATE_FIRST_STATE.
     */
    public static ORDER_CREATE_STATE current_state;

    public static boolean REPEAT_ORDER = false;
    public static boolean EDIT_TEMPLATE = false;
    public static boolean HISTORY_ORDER_ROUTE = false;
    public static boolean MAP_LOADED = false;

    private View la_from_address_container_popup;
    private LinearLayout la_from_address_popup;
    private TextView txt_from_address_popup;
    private TextView txt_from_address_message_popup;
    private TextView txt_point_count_popup;
    private int from_popupYOffset;
    private int from_popupXOffset;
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

    private Runnable positionUpdaterRunnable;
    private ViewTreeObserver.OnGlobalLayoutListener infoWindowLayoutListener;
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

    private Polyline hiking_route = null;
    private LatLng lastFarAddressPoint = null;
    private boolean newFarPoint = false;
    private ArrayList<LatLng> lastDriversRequestResult;
    /**
     * Starts 10 000 ms in the past, so an elapsed-time check against it already sees 10 s gone
     * right after creation.
     */
    private long BoundsTimer = (System.currentTimeMillis() - 10000);
    private BidAdapter bidAdapter = null;
    private ChatAdapter chatAdapter = null;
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
    private BitmapDescriptor picCars = null;
    private BitmapDescriptor orderPoints = null;
    private List<Marker> markerCars = new ArrayList<>();
    private List<Marker> markerOrderPoints = new ArrayList<>();

    private MyRecyclerViewAdapter tariff_adapter;

    private LinearLayoutManager horizontalLayoutManager;

    private boolean your_praice = false;

    /**
     * Changes only the stage; nothing is redrawn here.
     */
    public static void setSecondState() {
        current_state = ORDER_CREATE_STATE.CREATE_SECOND_STATE;
    }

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
     * Clears both orders, the flags, the route points and the stage, then hides the markers. The
     * data and stage reset runs even when the markers do not exist yet.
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
        // Each missing marker ends the method at once, in the order start, finish, driver, added
        // point. If markerStart is null, nothing below runs: car and point markers stay on the map
        // and updateGUI is not called.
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

        // remove() takes each marker off the map. The list is cleared after the loop so it holds
        // no removed markers.
        if (markerCars != null)
            if (markerCars.size() != 0) {
                for (int i = 0; i < markerCars.size(); i++) {
                    markerCars.get(i).remove();
                }
                markerCars.clear();
            }

        if (markerOrderPoints != null) {
            if (markerOrderPoints.size() != 0) {
                for (int i = 0; i < markerOrderPoints.size(); i++) {
                    markerOrderPoints.get(i).remove();
                }
                markerOrderPoints.clear();
            }
        }
        updateGUI(ORDER_CREATE_STATE.CREATE_FIRST_STATE);
    }

    /**
     * Changes only the visibility of every car marker and never removes them. An empty list does
     * nothing.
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
     * ACTIVE_ORDER becomes the given object itself, not a copy, so later changes to either one
     * show in both.
     */
    private void setAllData(Order order) {

        AppPrefs.NEW_ORDER.clearOrderData();
        AppPrefs.ACTIVE_ORDER = order;

        // Returning here also skips the stage mapping and updateGUI, so the screen keeps its old
        // stage.
        if (markerStart == null)
            return;
        // (0, 0) counts as no location, so the marker is hidden instead of being moved there.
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
        // The stage follows the driver status text, matched against string resources. The checks
        // are not exclusive, so a later match overrides an earlier one. With no context or no
        // match, the stage stays CREATE_FIRST_STATE.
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
     * Loads an order for editing in the second stage. NEW_ORDER is cleared first and only then
     * filled from item, and EDIT_TEMPLATE is set before updateGUI runs.
     */
    private void setEditData(Order item) {

        AppPrefs.NEW_ORDER.clearOrderData();

        Logs.m("[ROUTE] markerStart");
        showObject(item.getFromLocation(), markerStart, false);
        showObject(item.getToLocation(), markerFinish, false);
        // The driver markers are passed (0, 0) with false, the value setAllData treats as no
        // location.
        showObject(new LatLng(0, 0), markerDriver, false);
        showObject(new LatLng(0, 0), markerDrivers, false);

        ORDER_CREATE_STATE new_state = ORDER_CREATE_STATE.CREATE_SECOND_STATE;
        EDIT_TEMPLATE = true;
        AppPrefs.NEW_ORDER.setOrderData(item);
        Logs.m("[FM] setEditData -> updateGUI: " + new_state);
        updateGUI(new_state);
    }

    /**
     * Opens a blank template in the second stage. Start and finish get null positions, and unlike
     * setEditData, NEW_ORDER is not cleared here.
     */
    private void setCreateTemplateData() {

        Logs.m("[ROUTE] markerStart");
        showObject(null, markerStart, false);
        showObject(null, markerFinish, false);
        showObject(new LatLng(0, 0), markerDriver, false);
        showObject(new LatLng(0, 0), markerDrivers, false);

        ORDER_CREATE_STATE new_state = ORDER_CREATE_STATE.CREATE_SECOND_STATE;
        EDIT_TEMPLATE = true;
        Logs.m("[FM] setCreateTemplateData -> updateGUI: " + new_state);
        updateGUI(new_state);
    }

};
