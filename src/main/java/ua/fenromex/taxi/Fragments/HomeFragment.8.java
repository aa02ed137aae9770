package ua.fenromex.taxi.Fragments;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import java.util.ArrayList;
import java.util.List;

import ua.fenromex.taxi.Common.AppPrefs;
import ua.fenromex.taxi.Common.Logs;
import ua.fenromex.taxi.Elements.ChatAdapter;
import ua.fenromex.taxi.Elements.MyButton;
import ua.fenromex.taxi.Elements.MyRecyclerViewAdapter;
import ua.fenromex.taxi.MainActivity;
import ua.fenromex.taxi.Order;
import ua.fenromex.taxi.R;

public class HomeFragment extends Fragment implements OnMapReadyCallback, View.OnClickListener {

    /**
     * These flags are static so they outlive the fragment instance; onDestroyView resets all four.
     */
    public static boolean MAP_LOADED = false;

    public static boolean HISTORY_ORDER_ROUTE = false;

    public static boolean REPEAT_ORDER = false;

    public static boolean EDIT_TEMPLATE = false;

    private RecyclerView recyclerView;
    private LinearLayoutManager horizontalLayoutManager;

    public enum ORDER_CREATE_STATE {
        CREATE_FIRST_STATE, CREATE_SECOND_STATE, CREATE_THIRD_STATE, CONTROL_FALSE_STATE,
        CONTROL_CAR_SEACH_STATE, CONTROL_CAR_FOUND_STATE,
        CONTROL_CAR_ARRIVED_STATE, CONTROL_CAR_WORK_STATE, SHOW_ROUTE_STATE
    }

    /**
     * Static and shared, so the state survives the view being recreated and decides which order
     * showRoute and the lifecycle methods use.
     */
    public static ORDER_CREATE_STATE current_state;

    private GoogleMap gMap;
    private Polyline hiking_route = null;
    private MyRecyclerViewAdapter tariff_adapter;
    private ViewTreeObserver.OnGlobalLayoutListener infoWindowLayoutListener;
    private View la_from_address_container_popup;
    private View la_to_address_container_popup;
    private View la_to_p1_address_container_popup;


    private ChatAdapter chatAdapter = null;

    private Marker markerPoint = null;
    private Marker markerDriver = null;
    private Marker markerDrivers = null;
    private Marker markerFinish = null;
    private Marker markerStart = null;

    private BitmapDescriptor orderPoints = null;

    /**
     * Markers for intermediate order points, rebuilt on every showRoute.
     */
    private List<Marker> markerOrderPoints = new ArrayList<>();

    private boolean your_praice = false;

    private Handler handler;
    private Runnable positionUpdaterRunnable;

    private Dialog waitDlg;
    private Dialog editPayDialog;
    private Dialog chatDialog;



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
        // A template edit leaves its data behind, so it is cleared before the flag is reset.
        if(EDIT_TEMPLATE) {
            clearAllData();
        }
        EDIT_TEMPLATE = false;
        REPEAT_ORDER = false;
        HISTORY_ORDER_ROUTE = false;
        MAP_LOADED = false;

        // Called without a null check, so handler must have been created before the view is
        // destroyed.
        handler.removeCallbacks(positionUpdaterRunnable);
        handler = null;
        Logs.m( "On destroy HomeFragment");
    }


    public boolean animationRoute() {
        final Context context = getContext();
        Logs.m("[ROUTE] Context: " + context);
        if(context != null && gMap != null && AppPrefs.route != null) {

        }

        return false;
    }


    public boolean showRoute() {
        final Context context = getContext();
        Logs.m("[ROUTE] Context: " + context);
        if(context != null && gMap != null) {
            final Order currient_order = new Order(context);
            // The state decides which order is drawn: the one being built, a location preview or
            // the active order.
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

            if(currient_order.ROUTE.size() > 1) {
                try {
                    // The drawing waits for the map's loaded callback because moving the camera to
                    // a LatLngBounds before the map has been laid out throws an
                    // IllegalStateException.
                    gMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                        @Override
                        public void onMapLoaded() {
                            // The bounds take every route point except the last, which enters the
                            // polyline only as the end of the final segment.
                            LatLngBounds.Builder builder = new LatLngBounds.Builder();

                            LatLng point;
                            PolylineOptions polylineOptions = new PolylineOptions();
                            // Each pass adds one segment; with points A, B, C the options receive
                            // A-B and then B-C, so B is added twice.
                            for(int i = 0; i < currient_order.ROUTE.size() - 1; i++) {
                                point = currient_order.ROUTE.get(i);
                                polylineOptions.add(point, currient_order.ROUTE.get(i + 1));
                                builder.include(point);
                            }

                            // The route polyline lives in AppPrefs, so the one drawn earlier,
                            // possibly by another fragment instance, is removed first and only one
                            // route is ever shown.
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

                                // Markers from the previous call are removed from the map before
                                // the list is rebuilt, so repeated calls do not stack markers.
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

                                // The 180 px top padding keeps the framed route clear of whatever
                                // overlays the top of the map.
                                gMap.setPadding(30, 180, 30, 0);
                                LatLngBounds bounds = builder.build();
                                gMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 30));
                            }
                            updateCameraBounds();
                        }

                    });
                    // True means only that drawing was scheduled; the route appears once the map
                    // reports it has loaded.
                    return true;
                } catch (Exception e) {
                    Logs.m(e.toString());
                }
            }
            // Reached when the route has fewer than two points or registering the callback failed;
            // in route-preview state only the start marker is shown, and (0, 0) means no start
            // location.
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


    @Override
    public void onResume() {
        super.onResume();
        // While this fragment is visible the manual state flag is forced on.
        AppPrefs.ONLEY_MANUAL_STATE = true;

        // On return to the tariff step the adapter is reattached and the selected tariff is
        // scrolled to the left edge.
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


    @Override
    public void onStop() {
        super.onStop();
        // Leaving the first step discards the half-entered order but keeps the chosen payment
        // type.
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
    @Override
    public void onDestroy() {
        super.onDestroy();
        Logs.m("[LCF] Fragment1 onDestroy");
        la_from_address_container_popup.getViewTreeObserver().removeGlobalOnLayoutListener(infoWindowLayoutListener);
        la_to_address_container_popup.getViewTreeObserver().removeGlobalOnLayoutListener(infoWindowLayoutListener);
        la_to_p1_address_container_popup.getViewTreeObserver().removeGlobalOnLayoutListener(infoWindowLayoutListener);
        // onDestroyView normally runs first and has already set handler to null.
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
     * Acts as a toggle: any call dismisses an existing dialog whatever the flag is, false with no
     * dialog does nothing, and true with no dialog shows a new one.
     */
    public void waitDlg(boolean stats_order) {
        if(waitDlg != null) {
            waitDlg.dismiss();
            waitDlg = null;
        }
        else if(stats_order == false) {
            return;
        }
        else {
            waitDlg = new Dialog(getContext());
            waitDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
            waitDlg.setContentView(R.layout.my_location_dialog);
            // Not cancelable, so only the cancel button closes it.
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


            // Transparent window so only the layout's own background is visible.
            waitDlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            waitDlg.show();
        }
    }

    public void editPayDialog(Order orders) {
        // The price flag is reset before the order is handed to MainActivity's handler, which
        // deals with the dialog.
        your_praice = false;
        MainActivity.MainActivityHandler.sendMessage(MainActivity.MainActivityHandler.obtainMessage( 44 , 0 , 0 , orders ));
    }

    public void showChatDialog() {
        // Prevents a second chat dialog while one is open; after closing, the old reference stays
        // but is no longer showing, so a new dialog is built.
        if( chatDialog != null && chatDialog.isShowing() ) {
            return;
        }

        // Messages are marked as viewed both in the order and in the adapter before the list is
        // shown.
        AppPrefs.chatOrder.makeViewedMessage();
        chatAdapter.makeViewedMessage();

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
        // Scrolls to the last, newest message.
        lv_chat_items.setSelection(chatAdapter.getCount() - 1);
        final EditText ed_chat_message = (EditText) chatDialog.findViewById(R.id.ed_chat_message);

        ed_chat_message.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                Logs.m("[TChanged] CharSequence: " + charSequence + " start: " + i + " after: " + i2 + " count: " + i1);
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                Logs.m("[TChanged] CharSequence: " + charSequence + " start: " + i + " before: " + i1 + " count: " + i2);
                // The send icon is shown as inactive whenever the field is empty.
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


        btn_send_message.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Empty messages are ignored; after sending, the field is cleared and the list
                // jumps to the newest message.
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

}
