package ua.fenromex.taxi.Fragments;

import static ua.fenromex.taxi.MainActivity.MainActivityHandler;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

import ua.fenromex.taxi.Common.AppPrefs;
import ua.fenromex.taxi.Common.Logs;
import ua.fenromex.taxi.Elements.MyRecyclerViewAdapter;
import ua.fenromex.taxi.Order;
import ua.fenromex.taxi.OrderAbout;
import ua.fenromex.taxi.R;

/**
 * This fragment shows the map and the order screens. Clicks mostly edit AppPrefs.NEW_ORDER or
 * ACTIVE_ORDER and hand the actual work to MainActivityHandler as numbered messages.
 */
public class HomeFragment extends Fragment implements OnMapReadyCallback, View.OnClickListener {

    public enum ORDER_CREATE_STATE {
        CREATE_FIRST_STATE, CREATE_SECOND_STATE, CREATE_THIRD_STATE, CONTROL_FALSE_STATE,
        CONTROL_CAR_SEACH_STATE, CONTROL_CAR_FOUND_STATE, CONTROL_CAR_ARRIVED_STATE, CONTROL_CAR_WORK_STATE, SHOW_ROUTE_STATE
    }

    /**
     * This is static, so it outlives any one fragment instance and is shared by all of them. It
     * can be null, and some handlers test for that before switching on it.
     */
    public static ORDER_CREATE_STATE current_state;
    private LinearLayoutManager horizontalLayoutManager;
    private MyRecyclerViewAdapter tariff_adapter;
    private TextView geoTv;
    private GoogleMap gMap;
    private ImageView img_swith;
    private RecyclerView recyclerView;
    private Dialog editPayDialog;
    private boolean newFarPoint = false;
    private boolean your_praice = false;


    @Override
    public void onClick(View view) {
        // Nearly every branch first clears TAXI_DELIVERY_POINT. The exceptions are the subtitle,
        // location and centring buttons, the pay switch and the no-confirm block, which leave a
        // pending delivery point in place.
        switch (view.getId()) {
            //меню-------------------------------------------------------------------------------------------------------------------------------------
            case R.id.openMenuBtn: {
                //нажатие на кнопку Меню
                AppPrefs.NEW_ORDER.TAXI_DELIVERY_POINT = "";
                //тут перехватчик в Activity
                MainActivityHandler.sendEmptyMessage(26);
                break;
            }

            case R.id.app_subtitle: {
                // The tariff choice reopens from the subtitle only when the tariff ratio is above
                // 1.
                if (AppPrefs.NEW_ORDER.getTariffRatio() > 1) {
                    setSecondState();
                }
                break;
            }
            //вкладка указание адреса отправления---------------------------------------------------------------------------------------------------
            case R.id.la_from_address_popup://полный режим
            case R.id.la_state_two_address_notfound_new: {//короткий режим
                //нажатие на блок "Откуда" (полный экран)
                //нажатие на блок шаг назад
                AppPrefs.NEW_ORDER.TAXI_DELIVERY_POINT = "";
                // When geoTv is null an empty string is sent, so the message object is never null.
                if (geoTv != null)
                    MainActivityHandler.sendMessage(MainActivityHandler.obtainMessage(27, 10001, 0, geoTv.getText()));
                else
                    MainActivityHandler.sendMessage(MainActivityHandler.obtainMessage(27, 10001, 0, ""));
                break;
            }
            case R.id.state_one_geotv:
            case R.id.state_one_change_geo_btn:
            case R.id.la_state_one_address_search: {//короткий режим
                //нажатие на блок для снимка геоданных с карты
                AppPrefs.NEW_ORDER.TAXI_DELIVERY_POINT = "";
                // The current text is sent only when it holds a real address. An empty field or
                // the "not found" placeholder sends an empty string instead, so the placeholder
                // never arrives as an address.
                if (geoTv != null && !geoTv.getText().toString().equals("") && !geoTv.getText().toString().equals(getString(R.string.address_not_found))) {
                    MainActivityHandler.sendMessage(MainActivityHandler.obtainMessage(27, 10001, 0, geoTv.getText()));
                } else
                    MainActivityHandler.sendMessage(MainActivityHandler.obtainMessage(27, 10001, 0, ""));
                break;
            }
            //вкладка указание адреса маршрута----------------------------------------------------------------------------------------------------
            case R.id.la_to_address_popup: {//полный режим
                //нажатие на блок "Куда"
                AppPrefs.NEW_ORDER.TAXI_DELIVERY_POINT = "";
                // This block sends message 54, while the "add address" block sends message 27 with
                // the same arg1.
                MainActivityHandler.sendMessage(MainActivityHandler.obtainMessage(54, 10002, 0, ""));
                break;
            }
            case R.id.la_add_address_popup: {
                AppPrefs.NEW_ORDER.TAXI_DELIVERY_POINT = "";
                MainActivityHandler.sendMessage(MainActivityHandler.obtainMessage(27, 10002, 0, ""));
                break;
            }
            case R.id.la_add_address_state_three: {
                AppPrefs.NEW_ORDER.TAXI_DELIVERY_POINT = "";
                Logs.m("[FM] onClick (case CREATE_THIRD_STATE:) -> updateGUI: " + ORDER_CREATE_STATE.CREATE_SECOND_STATE);
                // The order is fixed and the route flag is raised before the screen is redrawn, so
                // the second state is drawn from the updated order.
                AppPrefs.NEW_ORDER.setOrderPointNoEdit();
                AppPrefs.NEW_ORDER.CREATE_ROUTE = true;
                AppPrefs.NEW_ORDER.getRoute();
                AppPrefs.TIME_LAST_LOCATION_CENTER = 0;
                updateGUI(ORDER_CREATE_STATE.CREATE_SECOND_STATE);

                // This restores the tariff list and scrolls to the selected tariff. It runs only
                // when both the adapter and the layout manager exist, and it expects recyclerView
                // to be set whenever they are. The same block recurs in the branches below.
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
                MainActivityHandler.sendMessage(MainActivityHandler.obtainMessage(27, 10003, 0, ""));
                break;
            }
            case R.id.state_three_address_two_layout: {//короткий режим
                //нажатие на блок "Куда" в блоке миниатюра Откуда -> Куда

                AppPrefs.NEW_ORDER.TAXI_DELIVERY_POINT = "";

                // Only the second and third states send anything. Any other state leaves the click
                // with no effect beyond clearing the delivery point.
                switch (current_state) {
                    case CREATE_SECOND_STATE: {
                        MainActivityHandler.sendMessage(MainActivityHandler.obtainMessage(27, 10002, 0, AppPrefs.NEW_ORDER.setAddresLineTo(getContext())));
                        break;
                    }
                    case CREATE_THIRD_STATE: {
                        //Рассчитываем маршрут через посредников
                        if (AppPrefs.NEW_ORDER.ORDER_POINTS.size() > 0) {
                            MainActivityHandler.sendMessage(MainActivityHandler.obtainMessage(27, 10002, 0, AppPrefs.NEW_ORDER.setAddresLineTo(getContext())));
                        } else {
                            MainActivityHandler.sendMessage(MainActivityHandler.obtainMessage(27, 10002, 0, AppPrefs.NEW_ORDER.setAddresLineTo(getContext())));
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
                    MainActivityHandler.sendMessage(MainActivityHandler.obtainMessage(27, 10002, 0, ""));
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
                AppPrefs.NEW_ORDER.TAXI_DELIVERY_POINT = "";
                //нажатие на блок цена заказа
                if (AppPrefs.NEW_ORDER.getFromLocation() == null || AppPrefs.NEW_ORDER.getFromLocation().equals(new LatLng(0d, 0d))) {
                    if (geoTv != null)
                        MainActivityHandler.sendMessage(MainActivityHandler.obtainMessage(27, 10001, 0, geoTv.getText()));
                    else
                        MainActivityHandler.sendMessage(MainActivityHandler.obtainMessage(27, 10001, 0, ""));
                    // This records that the address request came from the price block rather than
                    // from an address block.
                    your_praice = true;
                } else if (AppPrefs.NEW_ORDER.getToLocation() == null || AppPrefs.NEW_ORDER.getToLocation().equals(new LatLng(0d, 0d))) {
                    switch (current_state) {
                        case CREATE_SECOND_STATE: {
                            MainActivityHandler.sendMessage(MainActivityHandler.obtainMessage(27, 10002, 0, AppPrefs.NEW_ORDER.setAddresLineTo(getContext())));
                            break;
                        }
                        case CREATE_THIRD_STATE: {
                            //Рассчитываем маршрут через посредников
                            MainActivityHandler.sendMessage(MainActivityHandler.obtainMessage(27, 10002, 0, AppPrefs.NEW_ORDER.setAddresLineTo(getContext())));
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
            case R.id.state_two_back_Btn: {
                //Переход на первое состояние (назад) с момента выбора маршрута и текущего местоположения

                AppPrefs.NEW_ORDER.TAXI_DELIVERY_POINT = "";

                // With no state yet, the back button does nothing except clear the delivery point.
                if (current_state != null) {
                    AppPrefs.TIME_LAST_LOCATION_CENTER = 0;
                    switch (current_state) {
                        case CREATE_SECOND_STATE: {
                            Logs.m("[FM] onClick (case CREATE_SECOND_STATE:) -> updateGUI: " + ORDER_CREATE_STATE.CREATE_FIRST_STATE);
                            updateGUI(ORDER_CREATE_STATE.CREATE_FIRST_STATE);
                            AppPrefs.CHECK_GPS = true;
                            // Stepping back to the first state resets the origin to the "not
                            // found" placeholder at (0, 0), which other handlers read as no
                            // origin. The GPS check is switched on before message 37 is sent.
                            AppPrefs.NEW_ORDER.setFromAddress(getString(R.string.address_not_found), "", "", new LatLng(0, 0));
                            MainActivityHandler.sendEmptyMessage(37);

                            break;
                        }
                        case CREATE_THIRD_STATE: {
                            Logs.m("[FM] onClick (case CREATE_THIRD_STATE:) -> updateGUI: " + ORDER_CREATE_STATE.CREATE_SECOND_STATE);
                            AppPrefs.TIME_LAST_LOCATION_CENTER = 0;
                            AppPrefs.NEW_ORDER.CREATE_ROUTE = true;
                            // Going from the third state back to the second clears the
                            // destination, the intermediate point and the built route, so only the
                            // origin survives.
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
                    // This break skips the tariff-list restore that follows, because it has just
                    // been done above.
                    break;
                } else if (!AppPrefs.getCityName(getContext()).equals(getString(R.string.not_support_area)) && !AppPrefs.NEW_ORDER.getFromStreet().equals(getString(R.string.address_not_found)) && !AppPrefs.NEW_ORDER.getFromStreet().equals("")) {
                    //если местоположение определено и ранее не задан шаблон дом:
                    //открываем ввод адреса назначения, чтобы сохранить его как шаблон
                    AppPrefs.NEW_ORDER.clearAddressToLocation();
                    // Here arg2 is 1, and the same value goes into SAVE_AS_TEMPLETE. The work
                    // branch uses 2 for both.
                    MainActivityHandler.sendMessage(MainActivityHandler.obtainMessage(27, 10002, 1, ""));
                    current_state = ORDER_CREATE_STATE.CREATE_SECOND_STATE;
                    AppPrefs.SAVE_AS_TEMPLETE = 1;
                }
                // This also runs when neither condition above holds, so the list is restored even
                // when nothing else changes.
                if (tariff_adapter != null && horizontalLayoutManager != null) {
                    recyclerView.setAdapter(tariff_adapter);
                    tariff_adapter.setSelected(AppPrefs.NEW_ORDER.getTarifName());
                    horizontalLayoutManager.scrollToPositionWithOffset(tariff_adapter.getSelected(), 0);
                }
                break;
            }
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
                    // Here arg2 is 2, and SAVE_AS_TEMPLETE gets the same value.
                    MainActivityHandler.sendMessage(MainActivityHandler.obtainMessage(27, 10002, 2, ""));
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
            case R.id.myLocBtn: {
                //блок - кнопка со стрелочкой (переход к центрированию местоположения)
                updateCameraBounds();
                showRoute();
                break;
            }
            case R.id.control_order_map_to_center_btn: {
                // With no known location, this asks for a GPS check and raises newFarPoint. The
                // camera is not moved on this click.
                if (AppPrefs.location == null) {
                    AppPrefs.CHECK_GPS = true;
                    MainActivityHandler.sendEmptyMessage(37);
                    newFarPoint = true;
                }

                // The camera moves only when the map is ready, a location exists and
                // LOCATION_STATE is set. It uses MY_LAT and MY_LON at zoom 17.
                if (gMap != null && AppPrefs.location != null && AppPrefs.LOCATION_STATE) {
                    gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(AppPrefs.MY_LAT, AppPrefs.MY_LON), 17));
                }

                break;
            }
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
            case R.id.la_order_Noconfirm: {
                // Message 3 goes out only while the order's confirm value is "0". It uses arg1 =
                // 1, whereas the confirm button sends the same message with arg1 = 0.
                if (AppPrefs.ACTIVE_ORDER.getConfirm().equals("0"))
                    MainActivityHandler.sendMessage(MainActivityHandler.obtainMessage(3, 1, 0, AppPrefs.ACTIVE_ORDER.getOrderNumber()));
                break;
            }
            case R.id.la_order_confirm_ok: {
                //подтверждение об окончании заказа
                //отправляем в MainActivity команду что пользователь подтвердил окончание поездки (YES)
                AppPrefs.NEW_ORDER.TAXI_DELIVERY_POINT = "";
                MainActivityHandler.sendMessage(MainActivityHandler.obtainMessage(3, 0, 0, AppPrefs.ACTIVE_ORDER.getOrderNumber()));
                // The status text is set before the redraw so the work-state screen shows it.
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
            case R.id.la_order_control_pay:
            case R.id.la_car_work_pay: {
                AppPrefs.NEW_ORDER.TAXI_DELIVERY_POINT = "";
                // In SHOW_ROUTE_STATE the pay block does nothing.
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
                // The about screen starts with request code 0.
                startActivityForResult(new Intent(getContext(), OrderAbout.class), 0);
                break;
            }
            case R.id.order_control_going_out_btn: {
                AppPrefs.NEW_ORDER.TAXI_DELIVERY_POINT = "";
                MainActivityHandler.sendMessage(MainActivityHandler.obtainMessage(48, 0, 0, AppPrefs.ACTIVE_ORDER));
                break;
            }
            case R.id.la_pay_beznal: {//оплата
                // Only BEZNAL switches to CASH, and any other pay type becomes BEZNAL. The switch
                // image is set to match, so img_swith must already be bound.
                if (AppPrefs.NEW_ORDER.getOrderPaytype().equals(Order.PAY_TYPE.BEZNAL)) {
                    img_swith.setImageResource(R.drawable.switch_off);
                    AppPrefs.NEW_ORDER.setOrderPaytype(Order.PAY_TYPE.CASH);
                } else {
                    img_swith.setImageResource(R.drawable.switch_on);
                    AppPrefs.NEW_ORDER.setOrderPaytype(Order.PAY_TYPE.BEZNAL);
                }
                break;
            }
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
}
