package ua.fenromex.taxi.Fragments;

import android.os.Handler;
import android.util.TypedValue;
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
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Marker;
import java.util.HashMap;
import java.util.Map;

import ua.fenromex.taxi.Common.AppPrefs;
import ua.fenromex.taxi.Common.Logs;
import ua.fenromex.taxi.Elements.BidAdapter;
import ua.fenromex.taxi.Elements.ChatAdapter;
import ua.fenromex.taxi.Elements.MyRecyclerViewAdapter;
import ua.fenromex.taxi.MainActivity;
import ua.fenromex.taxi.R;

/**
 * Hosts the order screen. Every view registered with setOnClickListener(this) in initGUI is
 * handled by this fragment's own onClick.
 */
public class HomeFragment extends Fragment implements OnMapReadyCallback, View.OnClickListener {
    /**
     * Static, so it is shared across instances and must be assigned before initGUI runs. The final
     * send in initGUI dereferences it without a null check.
     */
    public static Handler HomeFragmentHandler;
    /**
     * Static, so a recreated fragment sees the last state and logs it when initGUI hands off to
     * the update step.
     */
    public static ORDER_CREATE_STATE current_state;

    private ImageView openMenuBtn;
    private ImageView centralButton;
    private LinearLayout myLocBtn;
    private ListView lv_order_bid;
    private RelativeLayout new_order_layout;
    private RelativeLayout control_order_layout;
    private View la_from_address_container_popup;
    private View la_to_address_container_popup;
    private View la_to_p1_address_container_popup;

    private LinearLayout la_from_address_popup;
    private LinearLayout la_to_address_popup;

    private LinearLayout la_add_address_popup;
    private LinearLayout la_add_p_address_popup;

    private LinearLayout la_to_p1_address_popup;

    private ImageView img_swith;
    private ImageView img_message_chat;
    private ImageView img_state_two_ratio_price;
    private LinearLayout la_driver_info;
    private LinearLayout la_order_info;
    private LinearLayout la_close_order_info;
    private LinearLayout la_car_work_info;
    private TextView txt_from_address_popup;
    private TextView txt_from_address_message_popup;
    private TextView txt_point_count_popup;
    private AbsoluteLayout.LayoutParams fromAddressOverlayLayoutParams;
    private AbsoluteLayout.LayoutParams toAddressOverlayLayoutParams;
    private AbsoluteLayout.LayoutParams toP1AddressOverlayLayoutParams;

    private LinearLayout control_order_map_to_center_btn;
    private LinearLayout order_control_call_drv_btn;
    private LinearLayout car_work_driver_call;
    private TextView tv_order_control_pay;
    private TextView tv_car_work_tariff;
    private TextView tv_car_work_wait;
    private TextView tv_car_work_dist;
    private TextView tv_car_work_pay;
    private TextView tv_car_work_driver_name;
    private TextView tv_car_work_driver_date;
    private TextView tv_car_work_driver_orders;
    private TextView tv_car_work_rating;
    private LinearLayout la_driver_info_refuse_order;
    private LinearLayout la_order_info_refuse_order;
    private LinearLayout order_control_mess_btn;
    RelativeLayout order_control_going_out_btn;

    private TextView control_order_state_tv;
    private TextView tv_car_work_status;

    private TextView tv_driver_info_status;
    private TextView tv_driver_info_car_number;
    private TextView tv_driver_info_car_and_color;
    private TextView tv_driver_rating;
    private TextView tv_driver_info_name;
    private TextView tv_driver_info_date;
    private TextView tv_driver_info_orders;

    private TextView tv_order_info_status;
    private TextView tv_order_info_address;
    private TextView tv_order_info_comments;

    private TextView tv_close_order_info_comments;
    private TextView tv_close_order_info_address;

    private LinearLayout la_order_confirm_body;
    private LinearLayout la_order_Noconfirm;
    private LinearLayout la_order_confirm_ok;

    private Chronometer control_order_timer;
    private TextView control_order_additional_info;

    private LinearLayout control_order_about_btn;

    private TextView appTitle;
    private TextView app_subtitle;
    private TextView tv_accuracy;
    private LinearLayout la_order_control_pay;
    private LinearLayout la_car_work_pay;
    private LinearLayout state_layout_new;
    private ViewTreeObserver.OnGlobalLayoutListener infoWindowLayoutListener;
    private Map<Marker, Spot> spots;

    private RecyclerView recyclerView;
    private LinearLayoutManager horizontalLayoutManager;
    private MyRecyclerViewAdapter tariff_adapter;

    private LinearLayout la_order_stages;
    private TextView txt_order_stages;
    private LinearLayout la_add_address_state_three;
    private LinearLayout la_make_order_new;
    private LinearLayout la_state_two_down_price_new;
    private LinearLayout la_state_two_price_new;
    private LinearLayout la_state_one_address_search;
    private TextView geoTv;
    private TextView change_geo_btn;
    private LinearLayout state_one_layout;
    private LinearLayout la_to_address_panel;

    private LinearLayout la_templates;
    private LinearLayout la_pay_beznal;
    private LinearLayout la_home_template;
    private LinearLayout la_work_template;
    private LinearLayout state_two_layout_new;
    private LinearLayout la_state_two_address_notfound_new;
    private LinearLayout la_make_order_buttons_new;
    private LinearLayout la_save_template;
    private LinearLayout la_state_two_price;
    private LinearLayout state_two_paytype_btn_new;
    private LinearLayout la_make_order_time_new;
    private LinearLayout state_two_comment_btn_new;
    private TextView state_two_comment_new;
    private ImageView state_two_back_btn;
    private TextView txt_state_two_address_notfound_new;
    private ImageView state_two_paytype_img_new;
    private ImageView img_add_home_template;
    private ImageView img_add_work_template;
    private ImageView img_order_pred_time_new;
    private TextView state_two_paytype_text_new;
    private TextView state_two_price_new;
    private TextView state_three_address_to;
    private LinearLayout state_three_layout;
    private LinearLayout state_three_address_two_layout;

    /**
     * Binds every view and click listener, and builds the tariff and bid adapters. It finishes by
     * queueing message 10 on HomeFragmentHandler instead of updating directly. Calling it again
     * rebinds every field and replaces the adapters and the spots map.
     */
    private void initGUI(View rootView) {
        Logs.m("[OCS] initGUI: " + rootView.toString());

        chatAdapter = new ChatAdapter(getContext());
        // A fresh map on each init, so marker-to-spot entries from an earlier call are dropped.
        spots = new HashMap<>();

        // The popup children are looked up inside their own container, not in rootView. Each field
        // therefore binds to the view inside that particular popup.
        la_from_address_container_popup = rootView.findViewById(R.id.la_from_address_container_popup);
        la_from_address_popup = (LinearLayout) la_from_address_container_popup.findViewById(R.id.la_from_address_popup);

        txt_from_address_popup = (TextView) la_from_address_container_popup.findViewById(R.id.txt_from_address_popup);

        txt_from_address_message_popup = (TextView) la_from_address_container_popup.findViewById(R.id.txt_from_address_message_popup);
        la_to_address_container_popup = rootView.findViewById(R.id.la_to_address_container_popup);

        la_to_p1_address_container_popup = rootView.findViewById(R.id.la_to_p1_address_container_popup);
        la_to_p1_address_popup = (LinearLayout) la_to_p1_address_container_popup.findViewById(R.id.la_to_p1_address_popup);

        la_to_address_popup = (LinearLayout) la_to_address_container_popup.findViewById(R.id.la_to_address_popup);
        // The "add address" button is found in the from-popup, while the "add p address" button is
        // found in the to-popup.
        la_add_address_popup = (LinearLayout) la_from_address_container_popup.findViewById(R.id.la_add_address_popup);
        la_add_p_address_popup = (LinearLayout) la_to_address_container_popup.findViewById(R.id.la_add_p_address_popup);
        txt_to_address_popup = (TextView) la_to_address_container_popup.findViewById(R.id.txt_to_address_popup);
        txt_point_count_popup = (TextView) la_to_address_container_popup.findViewById(R.id.txt_point_count_popup);

        txt_to_p1_address_popup = (TextView) la_to_p1_address_container_popup.findViewById(R.id.txt_to_p1_address_popup);

        // One listener resizes all three address popups
        infoWindowLayoutListener = new InfoWindowLayoutListener();
        // A global layout listener fires on every layout pass of the tree until it is removed.
        // This code never removes it.
        la_from_address_container_popup.getViewTreeObserver().addOnGlobalLayoutListener(infoWindowLayoutListener);
        la_to_address_container_popup.getViewTreeObserver().addOnGlobalLayoutListener(infoWindowLayoutListener);
        la_to_p1_address_container_popup.getViewTreeObserver().addOnGlobalLayoutListener(infoWindowLayoutListener);

        // These casts only succeed while each container's layout params are AbsoluteLayout params.
        // If a container moves under another parent, this throws ClassCastException.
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

        // These three are registered before the tariff list is set up. The rest are registered
        // after all lookups below, so no listener is attached to an unbound view.
        openMenuBtn.setOnClickListener(this);
        myLocBtn.setOnClickListener(this);
        app_subtitle.setOnClickListener(this);

        recyclerView = rootView.findViewById(R.id.rv_tariffs);
        // Horizontal and not reversed, so position 0 is at the start edge.
        horizontalLayoutManager
                = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(horizontalLayoutManager);

        tariff_adapter = new MyRecyclerViewAdapter(getContext());
        tariff_adapter.setClickListener(new MyRecyclerViewAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // This compares against the selection from before this tap, so it must stay above
                // setSelected. If moved below, every tap would match and send message 38.
                // Re-tapping the current tariff only sends the tariff message to MainActivity
                // while AppPrefs.ACTIVE is set.
                if (tariff_adapter.getSelected() == position && AppPrefs.ACTIVE) {
                    MainActivity.MainActivityHandler.sendMessage(MainActivity.MainActivityHandler.obtainMessage(38, 0, 0, AppPrefs.NEW_ORDER.getTariffMessage()));
                }
                tariff_adapter.setSelected(position);

                // Read after setSelected, so the price shown belongs to the tariff just tapped.
                state_two_price_new.setText(getString(R.string.grn_symbol) + " " + tariff_adapter.getPrice());
                // The size depends on the length of the price string. For example, "85" (2 chars)
                // stays at 36sp, while "120" (3 chars) drops to 28sp.
                if (tariff_adapter.getPrice().length() > 2) {
                    state_two_price_new.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
                } else {
                    state_two_price_new.setTextSize(TypedValue.COMPLEX_UNIT_SP, 36);
                }

                // The tapped tariff and its price are written into NEW_ORDER on every tap,
                // including a re-tap of the current one.
                AppPrefs.NEW_ORDER.setTarifName(tariff_adapter.getTariffName(position));
                AppPrefs.NEW_ORDER.setPriceRoute(tariff_adapter.getPrice());
            }
        });
        recyclerView.setAdapter(tariff_adapter);

        // Restores the selection from the tariff name saved in NEW_ORDER. This runs before the
        // scroll below so the scroll targets that position.
        tariff_adapter.setSelected(AppPrefs.NEW_ORDER.getTarifName());
        // The offset is measured from the start edge to the item's start, so the item begins at
        // mid-width rather than being centred. With a width of 1080px the offset is 540px. Before
        // the first layout pass the width is 0, which gives an offset of 0.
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
        state_two_price_new.setTag(150);
        state_three_address_to = rootView.findViewById(R.id.state_three_address_to);
        state_three_layout = rootView.findViewById(R.id.state_three_layout);
        state_three_address_two_layout = rootView.findViewById(R.id.state_three_address_two_layout);

        // All of these clicks go to this fragment's onClick.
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

        // The popup buttons were bound inside their containers above, so these register on the
        // popup instances.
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

        // Confirm, decline and OK in the confirmation body all route to onClick as well.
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

        // A new BidAdapter on each init replaces any bids held by the previous one.
        bidAdapter = new BidAdapter(getContext());
        lv_order_bid.setAdapter(bidAdapter);

        Logs.m("[FM] initGUI -> updateGUI: " + current_state);
        // The update is posted to the handler's queue rather than run inline. When posted from the
        // handler's own thread, it runs only after initGUI has returned and every field above is
        // bound.
        HomeFragmentHandler.sendMessage(HomeFragmentHandler.obtainMessage(10));
    }
}
