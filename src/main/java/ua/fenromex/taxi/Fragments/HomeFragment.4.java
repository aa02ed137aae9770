package ua.fenromex.taxi.Fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import java.math.BigDecimal;

import ua.fenromex.taxi.Common.AppPrefs;
import ua.fenromex.taxi.Common.Logs;
import ua.fenromex.taxi.Elements.ChatAdapter;
import ua.fenromex.taxi.Elements.MyRecyclerViewAdapter;
import ua.fenromex.taxi.MainActivity;
import ua.fenromex.taxi.Order;
import ua.fenromex.taxi.R;

public class HomeFragment extends Fragment implements OnMapReadyCallback, View.OnClickListener {

    public enum ORDER_CREATE_STATE {CREATE_FIRST_STATE, CREATE_SECOND_STATE, CREATE_THIRD_STATE, CONTROL_FALSE_STATE, CONTROL_CAR_SEACH_STATE, CONTROL_CAR_FOUND_STATE, CONTROL_CAR_ARRIVED_STATE, CONTROL_CAR_WORK_STATE, SHOW_ROUTE_STATE};
    private ListView lv_order_bid;
    private LinearLayout la_pay_beznal, la_order_control_pay, la_to_address_panel, la_driver_info, la_driver_info_refuse_order, order_control_call_drv_btn, la_close_order_info, la_order_info, la_order_confirm_body, la_car_work_info;
    private LinearLayout la_state_two_down_price_new, order_control_mess_btn, la_make_order_buttons_new, la_save_template, la_state_two_address_notfound_new, la_state_two_price_new, la_state_two_price;
    private View la_to_address_container_popup, la_to_p1_address_container_popup;
    private RelativeLayout control_order_layout, new_order_layout;
    private LinearLayout control_order_about_btn, control_order_map_to_center_btn;
    RelativeLayout order_control_going_out_btn;
    private ImageView img_swith, centralButton, img_order_pred_time_new, img_add_home_template, img_add_work_template, state_two_paytype_img_new, state_two_back_btn;

    private TextView geoTv, appTitle, app_subtitle, txt_order_stages, tv_driver_rating, tv_driver_info_status;
    private TextView tv_driver_info_name, tv_driver_info_date, tv_driver_info_orders, tv_driver_info_car_number;
    private TextView tv_driver_info_car_and_color, tv_order_control_pay, tv_order_info_address, tv_order_info_comments;
    private TextView tv_order_info_status, tv_accuracy, tv_car_work_status, tv_car_work_rating, tv_car_work_driver_name;
    private TextView tv_car_work_driver_date, tv_car_work_driver_orders, tv_car_work_tariff, tv_car_work_wait, tv_car_work_dist;
    private TextView tv_car_work_pay, tv_close_order_info_comments, tv_close_order_info_address, txt_state_two_address_notfound_new;
    private TextView state_two_price_new, state_two_comment_new, state_three_address_to, txt_two_time_value_new, state_two_paytype_text_new;

    private LinearLayout state_two_layout_new,state_three_layout, state_one_layout, state_layout_new;
    private TextView control_order_state_tv, control_order_additional_info;
    private Chronometer control_order_timer;
    private MyRecyclerViewAdapter tariff_adapter;
    private LinearLayout myLocBtn;
    public static ORDER_CREATE_STATE current_state;
    private ImageView img_message_chat;

    private LatLng fromTrackedPosition, toTrackedPosition, toP1TrackedPosition;

    private ChatAdapter chatAdapter = null;
    private Dialog chatDialog;
    public static boolean EDIT_TEMPLATE = false;
    private GoogleMap gMap;
    private Marker markerAddPoint = null;
    private Marker markerDriver = null;
    private Marker markerFinish = null;
    private Marker markerStart = null;

    /**
     * Shows the panels, buttons, markers and texts for the given order state.
     * The driver status of the active order may override the requested state.
     */
    private void updateGUI(ORDER_CREATE_STATE action) {
        // A null request falls back to the first order-creation screen. The switch below could not
        // take null.
        if(action == null) {
            action = ORDER_CREATE_STATE.CREATE_FIRST_STATE;
        }
        // This logs the requested state. The state actually shown may differ after the
        // driver-status overrides below.
        Logs.m("[OCS] ORDER_CREATE_STATE: " + action);

        final Context context = getContext();

        try {
            // The status checks run in this order and each match overwrites action, so the last
            // match wins. The finished-order check comes last and beats every other status. Any
            // exception here, such as a missing active order, leaves action as it was and is only
            // logged.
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

            // The confirmation status does not depend on CONTROL_STATE. Its else branch also runs
            // for every other status, so the confirm body and the refuse button always swap
            // visibility here.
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

            if (getString(R.string.order_finished).equals(AppPrefs.ACTIVE_ORDER.getDriverStatus())) {
                action = ORDER_CREATE_STATE.CREATE_FIRST_STATE;
            }
        }catch (Exception ex){
            Logs.m(ex.toString());
        }

        // The status overrides are already worked out when this returns. With no context, no view
        // changes and current_state keeps its old value.
        if (context == null) return;

        // Context.getColor(int) exists only from API 23, so older devices read the color through
        // Resources.
        if (Build.VERSION.SDK_INT >= 23) {
            control_order_state_tv.setTextColor(context.getColor(R.color.black));
        } else {
            control_order_state_tv.setTextColor(context.getResources().getColor(R.color.black));
        }
        state_layout_new.setVisibility(View.VISIBLE);
        try {
            if (chatAdapter != null) {
                if (chatDialog != null && chatDialog.isShowing()) {
                    // The chat poll interval is 3 s while the chat dialog is open and 20 s
                    // otherwise. Opening the dialog also marks messages as viewed.
                    AppPrefs.UPDATE_CHAT_TIMEOUT = 3 * 1000;
                    if (AppPrefs.chatOrder != null) AppPrefs.chatOrder.makeViewedMessage();
                    chatAdapter.makeViewedMessage();
                } else AppPrefs.UPDATE_CHAT_TIMEOUT = 20 * 1000;

                // An empty chat shows the "write driver" icon. Otherwise the icon shows whether
                // any message is still unviewed.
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

        // Each case sets visibility itself and does not reset views left by the previous state. A
        // view not touched in a case keeps whatever the last state gave it.
        switch (action) {
            case CREATE_FIRST_STATE:
                Logs.m("[FM] updateGUI -> case CREATE_FIRST_STATE:");

                if (AppPrefs.route != null) {
                    // The route is nulled after removal, so later null checks see no route on the
                    // map.
                    AppPrefs.route.remove();
                    AppPrefs.route = null;
                }
                AppPrefs.ROUT_POINTS.clear();

                try{
                    // The add-template icon is shown when the saved home address is empty or
                    // equals the "not found" text.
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

                // The cashless switch is hidden when COD_CLIENT is "0" or a template is being
                // edited. Otherwise it mirrors whether the new order's pay type is BEZNAL.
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

                // (0,0) counts as no fix. The accuracy warning appears only for a real fix less
                // accurate than 50.
                if (AppPrefs.location != null && !AppPrefs.location.equals(new LatLng(0, 0)) && AppPrefs.accuracy > 50) {
                    tv_accuracy.setVisibility(View.VISIBLE);
                    tv_accuracy.setText(getActivity().getString(R.string.accuracy_no_correct));
                } else
                    tv_accuracy.setVisibility(View.GONE);

                txt_order_stages.setText(getString(R.string.where_we_go));
                geoTv.setText(AppPrefs.NEW_ORDER.setAddressLine(context));

                // INVISIBLE, not GONE, keeps the panel's space in the layout while no pickup
                // street is known.
                if(AppPrefs.NEW_ORDER.getFromStreet().equals(getString(R.string.address_not_found)) || AppPrefs.NEW_ORDER.getFromStreet().equals("")) la_to_address_panel.setVisibility(View.INVISIBLE);
                else la_to_address_panel.setVisibility(View.VISIBLE);

                myLocBtn.setVisibility(View.GONE);

                // The creation screen starts with no start, finish or extra-point markers.
                showObject(null, markerStart, false);
                showObject(null, markerFinish, false);
                showObject(null, markerAddPoint, false);

                break;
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
                    // The integer division runs before BigDecimal, so a sum of 12345 becomes 123
                    // and is shown as "123.00".
                    tv_order_control_pay.setText(getActivity().getString(R.string.summ) + " " + BigDecimal.valueOf(Integer.parseInt(AppPrefs.LOCATION_ORDER.getTaxoSum()) / 100).setScale(2, BigDecimal.ROUND_DOWN).toString());
                }catch (Exception ex){
                    Logs.m(ex.toString());
                }
                la_order_control_pay.setVisibility(View.VISIBLE);
                // Comments appear only when the order's source string is longer than two
                // characters. The text shown is the options, not the source.
                if(AppPrefs.LOCATION_ORDER.getSource().length() > 2){
                    tv_close_order_info_comments.setVisibility(View.VISIBLE);
                    tv_close_order_info_comments.setText(AppPrefs.LOCATION_ORDER.getOptions());
                }else tv_close_order_info_comments.setVisibility(View.GONE);
                
                tv_close_order_info_address.setText(AppPrefs.LOCATION_ORDER.setAddressLine(getContext()));
                
                break;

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

                // A missing or (0,0) pickup location shows the "address not found" block.
                if(AppPrefs.NEW_ORDER.getFromLocation() == null || AppPrefs.NEW_ORDER.getFromLocation().equals(new LatLng(0, 0))) la_state_two_address_notfound_new.setVisibility(View.VISIBLE);
                else la_state_two_address_notfound_new.setVisibility(View.GONE);

                if (tariff_adapter != null) {
                    state_two_price_new.setText(getString(R.string.grn_symbol) + " " + tariff_adapter.getPrice());
                    // Price strings longer than two characters use 28sp instead of 36sp. "120"
                    // gets 28sp and "95" gets 36sp.
                    if(tariff_adapter.getPrice().length() > 2) state_two_price_new.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
                    else state_two_price_new.setTextSize(TypedValue.COMPLEX_UNIT_SP, 36);

                    // The price shown is also written into the new order, so both carry the same
                    // value.
                    AppPrefs.NEW_ORDER.setPriceRoute(tariff_adapter.getPrice());
                    tariff_adapter.notifyDataSetChanged();
                    // The tag stores the price layout's width as measured now. Before the first
                    // layout pass this is 0.
                    state_two_price_new.setTag(la_state_two_price_new.getWidth());
                }

                // (0,0) means "no location" throughout this method. Only non-zero points get a
                // marker.
                if (!AppPrefs.NEW_ORDER.getFromLocation().equals(new LatLng(0, 0))) {
                    showObject(AppPrefs.NEW_ORDER.getFromLocation(), markerStart, true);
                    fromTrackedPosition = markerStart.getPosition();
                }else showObject(null, markerStart, false);

                if (!AppPrefs.NEW_ORDER.getToLocation().equals(new LatLng(0, 0))) {
                    showObject(AppPrefs.NEW_ORDER.getToLocation(), markerFinish, true);
                    // A non-zero SAVE_AS_TEMPLETE posts message 17 once, with the destination as
                    // an order and the flag in arg2. The flag is then reset so later redraws do
                    // not post it again.
                    if(AppPrefs.SAVE_AS_TEMPLETE != 0) {
                        Order order = new Order(getContext());
                        order.setFromAddressData(AppPrefs.NEW_ORDER.setAddresLineTo(getContext()), AppPrefs.NEW_ORDER.getToLocation(), "");
                        MainActivity.MainActivityHandler.sendMessage(MainActivity.MainActivityHandler.obtainMessage(17, 0, AppPrefs.SAVE_AS_TEMPLETE, order));
                        AppPrefs.SAVE_AS_TEMPLETE = 0;
                    }
                    toTrackedPosition = markerFinish.getPosition();
                    la_to_address_container_popup.setVisibility(View.VISIBLE);
                }else{
                    // Without a destination, any old route and its points are cleared so no stale
                    // route remains.
                    showObject(null, markerFinish, false);
                    if (AppPrefs.route != null) {
                        AppPrefs.route.remove();
                        AppPrefs.route = null;
                    }
                    AppPrefs.ROUT_POINTS.clear();
                }

                if (!AppPrefs.NEW_ORDER.getToP1Location().equals(new LatLng(0, 0))) {
                    showObject(AppPrefs.NEW_ORDER.getToP1Location(), markerAddPoint, true);
                    toP1TrackedPosition = markerAddPoint.getPosition();
                    la_to_p1_address_container_popup.setVisibility(View.VISIBLE);
                }else showObject(null, markerAddPoint, false);

                Logs.m("[UCB] updateCameraBounds: " + (System.currentTimeMillis() - AppPrefs.TIME_LAST_LOCATION_CENTER));
                // The camera is refit only if more than 20 s have passed since the last centering
                // on the user's location. This keeps it from overriding a recent manual center.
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

                // Template editing swaps the price and order buttons for the save-template panel.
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
                // An empty comment is replaced by the hint text.
                if(AppPrefs.NEW_ORDER.getOptions().equals("")) state_two_comment_new.setText(getString(R.string.comment_hint));
                txt_two_time_value_new.setText(AppPrefs.NEW_ORDER.getPreorderString(context));
                // The clock icon replaces the time text only when the preorder string equals the
                // "now" text.
                if(AppPrefs.NEW_ORDER.getPreorderString(context).equals(getResources().getString(R.string.order_time_now))) {
                    img_order_pred_time_new.setVisibility(View.VISIBLE);
                    txt_two_time_value_new.setVisibility(View.GONE);
                }
                else{
                    img_order_pred_time_new.setVisibility(View.GONE);
                    txt_two_time_value_new.setVisibility(View.VISIBLE);
                }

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
                        // Bonus payment shows the current bonus balance in brackets.
                        state_two_paytype_text_new.setText(context.getString(R.string.nav_bonus) + " (" + AppPrefs.BONUS + ")");
                        state_two_paytype_img_new.setImageDrawable(context.getDrawable(R.drawable.bonus_plus_history));
                        break;
                    case BEZNAL:
                        state_two_paytype_text_new.setText(context.getString(R.string.payments_beznal));
                        state_two_paytype_img_new.setImageDrawable(context.getDrawable(R.drawable.receipt_history));
                        break;
                }
                break;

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

                // The back button was made visible a few lines above. This later call wins, so it
                // ends hidden in this state.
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

                // If the order point line is the "select address" placeholder, the destination
                // line is shown instead.
                String order_point = AppPrefs.NEW_ORDER.setAddresLineOrderPoint(context);
                if (order_point.equals(getString(R.string.select_address_to))) {
                    state_three_address_to.setText(AppPrefs.NEW_ORDER.setAddresLineTo(context));
                    Logs.m("[ROUTE] AppPrefs.NEW_ORDER.setAddresLineTo(ctx): " + AppPrefs.NEW_ORDER.setAddresLineTo(context));
                } else {
                    state_three_address_to.setText(order_point);
                    Logs.m("[ROUTE] order_point: " + order_point);
                }
                break;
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

                // A failed or refused order shows its status in red. Every redraw starts from
                // black above.
                if (Build.VERSION.SDK_INT >= 23) {
                    control_order_state_tv.setTextColor(context.getColor(R.color.red));
                } else {
                    control_order_state_tv.setTextColor(context.getResources().getColor(R.color.red));
                }
                control_order_timer.setVisibility(View.VISIBLE);
                // The timer base comes from the order, so the elapsed time survives redraws rather
                // than restarting at zero.
                control_order_timer.setBase(AppPrefs.ACTIVE_ORDER.getActualChronometerTime());
                control_order_timer.start();
                control_order_about_btn.setVisibility(View.VISIBLE);
                order_control_call_drv_btn.setVisibility(View.GONE);
                order_control_mess_btn.setVisibility(View.GONE);
                order_control_going_out_btn.setVisibility(View.GONE);

                String order_info = AppPrefs.ACTIVE_ORDER.setAddressLine(context) + "\n" +
                        AppPrefs.ACTIVE_ORDER.getOptions();

                // The status text is set above but the view is hidden, so only the address and
                // options are visible.
                control_order_state_tv.setVisibility(View.GONE);
                control_order_additional_info.setText(order_info);
                break;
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

                // During the search no car is assigned, so the driver marker is hidden.
                showObject(null, markerDriver, false);

                // In active-order states the camera refit waits 40 s after the last location
                // centering, twice the creation-screen interval.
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
                // A preorder time of zero or less adds nothing. Otherwise it is multiplied by 1000
                // before going to getDate.
                if (AppPrefs.ACTIVE_ORDER.getTimePredvar() > 0) {
                    comment += "\n" + getString(R.string.order_on_time_text) + " " + AppPrefs.getDate(AppPrefs.ACTIVE_ORDER.getTimePredvar() * 1000);
                }
                tv_order_info_comments.setText(comment);
                control_order_additional_info.setVisibility(View.GONE);
                control_order_additional_info.setText(comment);
                tv_order_info_address.setText(AppPrefs.ACTIVE_ORDER.setAddressLine(context));

                // The digit check and the "0" check run before parseFloat, and guard it. The bid
                // list and raise-price row appear only with a non-zero sum.
                if (AppPrefs.isDigit(AppPrefs.ACTIVE_ORDER.getTaxoSum()) && !AppPrefs.ACTIVE_ORDER.getTaxoSum().equals("0")) {
                    // The sum is divided by 100 and rounded to the nearest whole unit. 12350 gives
                    // "124" and 12349 gives "123".
                    String price = String.valueOf(Math.round(Float.parseFloat(AppPrefs.ACTIVE_ORDER.getTaxoSum()) / 100));
                    la_order_control_pay.setVisibility(View.VISIBLE);
                    lv_order_bid.setVisibility(View.VISIBLE);

                    tv_order_control_pay.setText(price + " " + getString(R.string.grn_symbol) + "  " + getString(R.string.up_order_price));
                } else {
                    la_order_control_pay.setVisibility(View.INVISIBLE);
                    lv_order_bid.setVisibility(View.GONE);
                }
                break;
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
                // Once a car is found the wait timer stops and is hidden.
                control_order_timer.stop();
                // The arrival time is appended only when it is positive. Otherwise the status
                // stands alone.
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

                String full_info = "";
                if (AppPrefs.ACTIVE_ORDER.getTimePredvar() > 0)
                    full_info += "\n"+ getString(R.string.order_on_time_text) + " " + AppPrefs.getDate(AppPrefs.ACTIVE_ORDER.getTimePredvar() * 1000);
                full_info += "\n" + AppPrefs.ACTIVE_ORDER.getCarModel();
                if (AppPrefs.ACTIVE_ORDER.getArrivalTime() > 0)
                    full_info += " " + getString(R.string.arrival_time) + " " + AppPrefs.ACTIVE_ORDER.getArrivalTime() + " мин.";


                full_info += "\n"+ getString(R.string.driver_id)+ " " + AppPrefs.ACTIVE_ORDER.getOrderDriver();
                String months = AppPrefs.ACTIVE_ORDER.getDriverMonthsRegistrationString();
                // An empty registration string adds no line, so no blank line appears in the info
                // text.
                if (!months.equals("")) full_info += "\n" + months;
                if (!AppPrefs.ACTIVE_ORDER.getRating().equals("0"))
                    full_info += "\n"+ getString(R.string.rating_title)+ "     " + AppPrefs.ACTIVE_ORDER.getRatingString();
                full_info += "\n" + AppPrefs.ACTIVE_ORDER.getOptions();

                control_order_additional_info.setVisibility(View.GONE);
                control_order_additional_info.setText(full_info);

                break;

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

                full_info_arrived += order_date + "\n" + AppPrefs.ACTIVE_ORDER.getCarModel();

                full_info_arrived += "\n"+getString(R.string.driver_id)+" " + AppPrefs.ACTIVE_ORDER.getOrderDriver();
                String driverMonthsRegistrationString = AppPrefs.ACTIVE_ORDER.getDriverMonthsRegistrationString();
                if (!driverMonthsRegistrationString.equals(""))
                    full_info_arrived += "\n" +  driverMonthsRegistrationString;
                if (!AppPrefs.ACTIVE_ORDER.getRating().equals("0"))
                    full_info_arrived += "\n"+getString(R.string.rating_title) + "     " + AppPrefs.ACTIVE_ORDER.getRatingString();

                // The tariff line is added only when a calculated price exists.
                if(!AppPrefs.ACTIVE_ORDER.getCalcPrice().equals("")) full_info_arrived += "\n"+getString(R.string.tariff)+" " + AppPrefs.ACTIVE_ORDER.getCalcPrice();
                full_info_arrived += "\n" + AppPrefs.ACTIVE_ORDER.getOptions();

                control_order_additional_info.setText(full_info_arrived);

                break;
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

                if (!AppPrefs.ACTIVE_ORDER.getCarLocation().equals(new LatLng(0, 0))) {
                    // During the trip the camera follows the car at the current zoom, but only if
                    // no location centering happened in the last 20 s.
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

                // Each value defaults to "0". If parsing fails partway, the values not yet parsed
                // stay "0" and the rest of the screen is still filled.
                String car_work_str_dist = "0", car_work_str_wait = "0", car_work_str_sum = "0";
                try {
                    // Distance is divided by 1000 and cut, not rounded, to two decimals. 1500
                    // gives "1.50".
                    car_work_str_dist = BigDecimal.valueOf((Float.parseFloat(AppPrefs.ACTIVE_ORDER.getTaxoDistance()) / 1000)).setScale(2, BigDecimal.ROUND_DOWN).toString();
                    car_work_str_wait = AppPrefs.ACTIVE_ORDER.getTaxoStand();
                    // The sum is divided by 100 and rounded. Anything below 50 rounds to "0" and
                    // hides the pay row below.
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

                // The pay panel appears only for a non-zero rounded sum. A zero sum leaves it
                // INVISIBLE so the layout keeps its space.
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
        // This records the state after the driver-status overrides, which may differ from what the
        // caller asked for.
        current_state = action;
        // The app header and city name show only outside the active-order and route states. Those
        // states clear the title and subtitle.
        if (current_state != ORDER_CREATE_STATE.CONTROL_CAR_WORK_STATE && current_state != ORDER_CREATE_STATE.CONTROL_CAR_SEACH_STATE && current_state != ORDER_CREATE_STATE.CONTROL_CAR_FOUND_STATE && current_state != ORDER_CREATE_STATE.CONTROL_CAR_ARRIVED_STATE && current_state != ORDER_CREATE_STATE.SHOW_ROUTE_STATE) {
            if(EDIT_TEMPLATE) appTitle.setText(getString(R.string.template, ""));
            else {
                // The city name is refreshed into AppPrefs on each such redraw before it is shown
                // upper-cased.
                AppPrefs.CITY_NAME = AppPrefs.getCityName(getContext());
                appTitle.setText(getString(R.string.app_header) + "\n" + AppPrefs.CITY_NAME.toUpperCase());
            }
        } else {
            appTitle.setText("");
            app_subtitle.setText("");
        }
        Logs.m("[FM] current_state: " + current_state);
    }
}
