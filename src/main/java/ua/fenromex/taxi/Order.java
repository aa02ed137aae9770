/*
 * Holds the state of one taxi order in string, number and LatLng fields: pickup, destination, an
 * extra stop, further route points, tariff, options, times, driver and car details, and driver
 * bids. Address setters split comma-separated text and ignore input that matches the current
 * value. After a change they call changedOrderData to notify MainActivity and getRoute, which
 * starts a route request only once both ends are non-zero. Geocoding posts to the app's server on
 * new threads, writes the reply into this object's fields from that thread, and then calls the
 * same setters. Several methods read or write AppPrefs.NEW_ORDER instead of this instance.
 */
package ua.fenromex.taxi;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.fenromex.taxi.Common.AppPrefs;
import ua.fenromex.taxi.Common.DriverInfo;
import ua.fenromex.taxi.Common.Functions;
import ua.fenromex.taxi.Common.Logs;
import ua.fenromex.taxi.Common.getRoutAsyncTask;
import ua.fenromex.taxi.Elements.Order_Point;
import ua.fenromex.taxi.Fragments.HomeFragment;

/**
 * Flags such as ORDER_ASSIGNED, ORDER_ARRIVED, CONFIRM and FALSE_FLAG are kept as text and
 * compared with "0" or "1", so a setter has to store exactly those strings for setDriverStatus to
 * take the right branch.
 */
public class Order {
    Context context;

    /**
     * Starts at 9000 ms; timeOut() flips it between 0 and 9000 on each call.
     */
    private int timeout = 9 * 1000;

    /**
     * Each string field starts non-null, so the equals("") checks throughout the class don't throw
     * on a fresh order; the flag fields start at "0", which setDriverStatus reads as "not yet".
     */
    private String
            ORDER_ID = "", ORDER_PHONE = "", ORDER_STATUS = "", DRIVER_STATUS = "", ORDER_DRIVER = "",
            ORDER_ASSIGNED = "0", ORDER_ARRIVED = "0", CONFIRM = "0", FALSE_FLAG = "0",
            FROM_STREET = "", FROM_BUILDING = "", FROM_ENTRANCE = "", SOURCE = "1",
            TO_STREET = "", TO_BUILDING = "", TO_ENTRANCE = "",
            TO_P1_STREET = "", TO_P1_BUILDING = "";

    /**
     * A LatLng of (0,0) means "unknown" throughout the class: getRoute refuses to run while either
     * end is (0,0), and the *AddressData setters treat a (0,0) argument as a request to geocode
     * the typed address.
     */
    LatLng FROM_LOCATION = new LatLng(0, 0);
    LatLng TO_LOCATION = new LatLng(0, 0);
    /**
     * Written by setToP1AddressData, swapped with TO_* by changeToPoints, and passed to
     * getRoutAsyncTask as the middle point even when it is still (0,0).
     */
    private LatLng TO_P1_LOCATION = new LatLng(0, 0);
    /**
     * Additional stops; entries whose getP_EDIT() is true are the ones being edited, and
     * setOrderPoint writes into the first of them.
     */
    public List<Order_Point> ORDER_POINTS = new ArrayList<>();

    /**
     * TAXO_RATIO is read as a whole-number percentage by getDiscountPrice; TAXO_PERCENT is
     * overwritten with TARIFF_PERCENT whenever a server reply supplies tariff data.
     */
    private String
            TAXO_STAND = "", TAXO_DISTANCE = "", TAXO_RATIO = "1", TAXO_PERCENT = "0", TAXO_SUM = "";
    private int TAXO_AMOUNT = 0;
    /**
     * Filled from the server's tarif_rate field by addressFromServer and locationFromServer; 1 is
     * the value kept when no rate is received.
     */
    private float TARIFF_RATIO = 1;
    private String TARIFF_PERCENT = "0";
    private int TARIFF_AMOUNT = 0;

    private String TARIFF_MESSAGE = "";
    private String TARIFF_VALUES = "";
    private String TARIFF_NAME = "";
    private String OPTIONS_LIST = "";
    /**
     * ORDER_TIME is a preorder moment in Unix seconds, with 0 meaning "as soon as possible" (see
     * setTimePredvar). CREATED_TIME and ACTUAL_TIME are set from System.currentTimeMillis, so they
     * are in milliseconds.
     */
    private long
            ORDER_TIME = 0, ACTUAL_TIME = 0, WAIT_TIME = 0, CREATED_TIME = 0, ARRIVAL_TIME = 0;
    /**
     * DISTANCE_ROUTE is divided by 1000 for display in getDistanceString; PRICE_ROUTE is emptied
     * whenever the tariff or route is reset, so readers must expect "" as well as a number.
     */
    private String
            FINISH_TIME = "0", TIME_ROUTE = "", DISTANCE_ROUTE = "", PRICE_ROUTE = "0";
    /**
     * Rebuilt by setOrderRoute as pickup, intermediate points, destination.
     */
    public List<LatLng> ROUTE = new ArrayList<>();

    private PAY_TYPE ORDER_PAYTYPE = PAY_TYPE.CASH;

    private String CAR_MODEL = "";
    private long CAR_TIME = 0;
    private LatLng CAR_LOCATION = new LatLng(0, 0);

    private String RATING = "0", DRIVER_MONTHS = "0", DRIVER_ORDERS = "0";
    /**
     * The SERVER_* and GOOGLE_* pairs hold the last geocoding result from each source and are
     * reset to ""/(0,0) before each new lookup.
     */
    private LatLng SERVER_LOCATION = new LatLng(0, 0);
    LatLng GOOGLE_LOCATION = new LatLng(0, 0);
    private String SERVER_ADDRESS = "";
    String GOOGLE_ADDRESS = "";
    /**
     * When this is non-empty on AppPrefs.NEW_ORDER, addressFromServer shows this text as the
     * address and keeps the queried coordinates instead of the server's street and position.
     */
    public String
            TAXI_DELIVERY_POINT = "";
    private String NO_SMS = "", NO_BONUS = "";

    /**
     * Both lists are created in the constructor; the add methods still create them if they are
     * null.
     */
    private List<String> DRV_TEL_LIST;
    private List<DriverInfo> DRV_BID_LIST;

    public boolean CREATE_ROUTE = false;

    /**
     * New and cleared orders start with CASH.
     */
    public enum PAY_TYPE {
        CARD,
        CASH,
        BONUS,
        BEZNAL
    }

    /**
     * Every order begins at a usable pickup point: the last known device location or, when there
     * is none, the configured city's centre, with the street set to the "address not found" text
     * until geocoding fills it.
     */
    public Order(Context context) {
        this.context = context;
        DRV_TEL_LIST = new ArrayList<>();
        DRV_BID_LIST = new ArrayList<>();

        // A null or empty stored phone leaves ORDER_PHONE as ""; getOrderPhone then loads it on
        // first read.
        if (AppPrefs.USERPHONE != null && !AppPrefs.USERPHONE.equals(""))
            ORDER_PHONE = AppPrefs.USERPHONE;
        FROM_STREET = this.context.getResources().getString(R.string.address_not_found);

        LatLng cur_location = AppPrefs.getLastLocation(this.context);
        if (cur_location == null)
            FROM_LOCATION = AppPrefs.CITY_CENTER_LIST.getCityCenter(AppPrefs.getCityName(this.context));
        else FROM_LOCATION = cur_location;

        // Milliseconds since the epoch; getActualChronometerTime turns this into an
        // elapsedRealtime base.
        CREATED_TIME = System.currentTimeMillis();
    }

    /**
     * Expresses summ as a whole percentage of the base fare. For example, summ 30 and base 150
     * gives 30 / 1.5 = 20, so "20". It returns "0" when the base fare does not parse or is 0.
     */
    public String getPercentSumm(int summ) {
        String percent = "0";
        try {
            int base_price = Integer.parseInt(getBasePriceRoute());
            // Dividing by the float base_price / 100.0f keeps the fraction, so Math.round gives
            // the nearest whole percent rather than a truncated one.
            if (base_price > 0) percent = String.valueOf(Math.round(summ / (base_price / 100.0f)));
        } catch (Exception e) {
            Logs.m(e.toString());
        }
        return percent;
    }

    /**
     * Computes the base fare for TARIFF_NAME from the first matching row of the "tarifs" table and
     * DISTANCE_ROUTE, returning it as a whole-number string. It returns "0" when the database call
     * fails.
     */
    public String getBasePriceRoute() {
        String base_price = "0";
        try {
            SQLiteDatabase db = DbHelper.getInstance(context).getReadableDatabase();
            String[] columns = new String[]{
                    "name",
                    "min",
                    "load",
                    "km",
                    "stand"};
            String selection = "name" + " = ?";
            String[] selectionArgs = new String[]{TARIFF_NAME};
            // The name is passed as a selection argument, so a tariff name containing quotes is
            // matched literally.
            Cursor c = db.query(
                    "tarifs",
                    columns, selection, selectionArgs,
                    null, null, null
            );
            // Only the first row with this tariff name is used; a missing row leaves base_price at
            // "0".
            if (c != null && c.moveToFirst()) {
                try {
                    double distance = Double.parseDouble(DISTANCE_ROUTE);
                    // The per-km rate is divided by 1000 to get a per-unit rate for
                    // DISTANCE_ROUTE. Example: km "2000" gives tariffKm 2.0.
                    double tariffKm = Double.parseDouble(c.getString(c.getColumnIndex("km"))) / 1000;
                    int tariffLoad = Integer.parseInt(c.getString(c.getColumnIndex("load")));
                    int tariffMin = Integer.parseInt(c.getString(c.getColumnIndex("min"))) / 100;
                    int price;
                    // The (int) cast applies to the whole sum before the integer division by 100.
                    // Example: distance 5000, tariffKm 2.0, load 3000 gives (int)(10000 + 3000) /
                    // 100 = 130. With distance 0 the minimum fare is used instead, e.g. min "5000"
                    // gives 50.
                    if (distance > 0)
                        price = (int) ((distance * tariffKm) + tariffLoad) / 100;
                    else
                        price = tariffMin;
                    // base_price is set before the lines that follow, so an exception after this
                    // point, caught just below, still returns the computed price.
                    base_price = String.valueOf(price);
                    int percent_add = (int) Math.round(
                            (price / 100.0f)
                                    *
                                    (Integer.parseInt(AppPrefs.NEW_ORDER.getTariffPercent()) / 100));
                    int sum_add = AppPrefs.NEW_ORDER.getTariffAmount() / 100;
                    Logs.m("[YOP]\n" +
                            "tariffName: " + c.getString(c.getColumnIndex("name")) +
                            "\ntariffLoad: " + tariffLoad +
                            "\ntariffKm: " + tariffKm +
                            "\ntariffMin: " + tariffMin +
                            "\n----------base_price: " + base_price + " ------------");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            c.close();
        } catch (Exception e) {
            Logs.m(e.toString());
        }
        return base_price;
    }

    /**
     * Adds TAXO_RATIO percent of PRICE_ROUTE to PRICE_ROUTE and rounds. Example: price "200" and
     * ratio "10" give 200 + 2.0 * 10 = 220; the default ratio "1" gives 202. An empty or
     * non-numeric price or ratio makes the parse throw, and PRICE_ROUTE is returned unchanged.
     */
    public String getDiscountPrice() {
        String discount_price = PRICE_ROUTE;
        try {
            discount_price = String.valueOf(Math.round(
                    Float.parseFloat(discount_price) + (Float.parseFloat(PRICE_ROUTE) / 100.0f) * Integer.parseInt(TAXO_RATIO)));
        } catch (Exception e) {
            Logs.m(e.toString());
        }
        return discount_price;
    }

    /**
     * Resets the order to blank defaults so it can be reused, and ends by notifying MainActivity.
     * Defaults differ from a new order: ORDER_ID becomes "0", SOURCE "", DISTANCE_ROUTE "0",
     * CREATED_TIME 0, and the pickup is always the city centre.
     */
    public void clearOrderData() {
        Logs.m("clearOrderData");

        ORDER_ID = "0";
        ORDER_PHONE = AppPrefs.USERPHONE;
        ORDER_STATUS = "";
        DRIVER_STATUS = "";
        ORDER_DRIVER = "";
        ORDER_ASSIGNED = "0";
        ORDER_ARRIVED = "0";
        CONFIRM = "0";
        FALSE_FLAG = "0";
        FROM_STREET = context.getResources().getString(R.string.address_not_found);
        FROM_BUILDING = "";
        FROM_ENTRANCE = "";
        FROM_LOCATION = AppPrefs.CITY_CENTER_LIST.getCityCenter(AppPrefs.getCityName(context));
        TO_STREET = "";
        TO_BUILDING = "";
        SOURCE = "";
        TO_ENTRANCE = "";
        TO_LOCATION = new LatLng(0, 0);
        TO_P1_STREET = "";
        TO_P1_BUILDING = "";
        TO_P1_LOCATION = new LatLng(0, 0);
        // ORDER_POINTS is cleared in place, while ROUTE and the driver lists below get new list
        // objects, so callers that still hold the old ROUTE or driver lists keep their old
        // contents.
        ORDER_POINTS.clear();

        // Falls back to the first configured tariff; an empty tariff list leaves the name empty.
        if (AppPrefs.TARIF_LIST.size() > 0) TARIFF_NAME = AppPrefs.TARIF_LIST.get(0);
        else TARIFF_NAME = "";

        OPTIONS_LIST = "";
        ORDER_TIME = 0;
        ACTUAL_TIME = 0;
        WAIT_TIME = 0;
        TIME_ROUTE = "";
        DISTANCE_ROUTE = "0";
        PRICE_ROUTE = "";
        ROUTE = new ArrayList<>();
        CAR_MODEL = "";
        CAR_TIME = 0;
        CREATED_TIME = 0;
        ARRIVAL_TIME = 0;
        FINISH_TIME = "0";

        CAR_LOCATION = new LatLng(0, 0);
        RATING = "0";
        DRIVER_MONTHS = "0";
        DRIVER_ORDERS = "0";
        NO_SMS = "";
        NO_BONUS = "";

        ORDER_PAYTYPE = PAY_TYPE.CASH;
        DRV_TEL_LIST = new ArrayList<>();
        DRV_BID_LIST = new ArrayList<>();

        TAXO_STAND = "";
        TAXO_DISTANCE = "";
        TAXO_RATIO = "1";
        TAXO_PERCENT = "0";
        TAXO_AMOUNT = 0;
        TAXO_SUM = "";

        TARIFF_RATIO = 1;
        TARIFF_PERCENT = "0";
        TARIFF_AMOUNT = 0;
        TARIFF_MESSAGE = "";
        TARIFF_VALUES = "";

        // changedOrderData posts to MainActivity's handler; any exception is logged here so a
        // reset never fails part-way for the caller.
        try {
            Logs.m("[changedOrderData]");
            changedOrderData();
        } catch (Exception e) {
            Logs.m(e.toString());
        }
    }

    /**
     * Returns the list itself, so callers that add or remove entries change this order's data.
     */
    public List<String> getDriverTelList() {
        return DRV_TEL_LIST;
    }

    public List<DriverInfo> getDriverBidList() {
        return DRV_BID_LIST;
    }

    /**
     * Collects every bid's yid in list order before emptying the list, so the caller gets the ids
     * that were removed.
     */
    public List<String> clearDriverBidList() {
        List<String> remove_item = new ArrayList<>();
        for (int i = 0; i < DRV_BID_LIST.size(); i++) {
            remove_item.add(DRV_BID_LIST.get(i).getYid());
        }
        if (DRV_BID_LIST != null) DRV_BID_LIST.clear();
        return remove_item;
    }

    /**
     * Linear search by exact yid match; use it before addItemToDriverBidList, which adds
     * duplicates without checking.
     */
    public boolean isYid(String yid) {
        for (int i = 0; i < DRV_BID_LIST.size(); i++) {
            if (DRV_BID_LIST.get(i).getYid().equals(yid)) return true;
        }
        return false;
    }
    public void addItemToDriverBidList(String yid, String ysign, String yrating,
                                       String percent, String amount, String carModel, String ydid, String ytimer, String ydistance, String ytimeFeed) {
        if (DRV_BID_LIST == null) DRV_BID_LIST = new ArrayList<>();
        DriverInfo driverInfo = new DriverInfo(yid, ysign, yrating, percent, amount, carModel, ydid, ytimer, ydistance, ytimeFeed);
        DRV_BID_LIST.add(driverInfo);
    }

    public void addItemToDriverTelList(String item) {
        if (DRV_TEL_LIST == null) DRV_TEL_LIST = new ArrayList<>();
        DRV_TEL_LIST.add(item);
    }

    public void clearDriverTelList() {
        if (DRV_TEL_LIST != null) DRV_TEL_LIST.clear();
    }

    /**
     * The result always starts with the current pickup and ends with the current destination.
     * Example: three points from the route service give five entries. ROUTE is cleared in place,
     * so holders of the list see the new content.
     */
    public void setOrderRoute(List<LatLng> route) {
        ROUTE.clear();
        ROUTE.add(getFromLocation());
        for (int i = 0; i < route.size(); i++) {
            ROUTE.add(route.get(i));
        }
        ROUTE.add(getToLocation());
    }

    /**
     * Copies another order's fields into this one, field by field, and then logs the state and
     * notifies MainActivity. DRV_BID_LIST, the SERVER_* and GOOGLE_* fields, TAXI_DELIVERY_POINT,
     * timeout and CREATE_ROUTE are not copied.
     */
    public void setOrderData(Order newOrder) {
        Logs.m("setOrderData");
        this.ORDER_ID = newOrder.ORDER_ID;
        Logs.m("[O_COMPL] ORDER_ID: " + this.ORDER_ID);
        this.ORDER_PHONE = newOrder.ORDER_PHONE;
        this.ORDER_STATUS = newOrder.ORDER_STATUS;
        this.DRIVER_STATUS = newOrder.DRIVER_STATUS;
        this.ORDER_DRIVER = newOrder.ORDER_DRIVER;
        this.ORDER_ASSIGNED = newOrder.ORDER_ASSIGNED;
        this.ORDER_ARRIVED = newOrder.ORDER_ARRIVED;
        this.CONFIRM = newOrder.CONFIRM;
        this.FALSE_FLAG = newOrder.FALSE_FLAG;
        this.FROM_STREET = newOrder.FROM_STREET;
        this.FROM_BUILDING = newOrder.FROM_BUILDING;
        this.FROM_ENTRANCE = newOrder.FROM_ENTRANCE;
        this.FROM_LOCATION = newOrder.FROM_LOCATION;
        this.TO_STREET = newOrder.TO_STREET;
        this.TO_BUILDING = newOrder.TO_BUILDING;
        this.TO_ENTRANCE = newOrder.TO_ENTRANCE;
        this.TO_LOCATION = newOrder.TO_LOCATION;
        this.TO_P1_STREET = newOrder.TO_P1_STREET;
        this.TO_P1_BUILDING = newOrder.TO_P1_BUILDING;
        this.TO_P1_LOCATION = newOrder.TO_P1_LOCATION;
        this.TARIFF_NAME = newOrder.TARIFF_NAME;
        this.OPTIONS_LIST = newOrder.OPTIONS_LIST;
        this.ORDER_TIME = newOrder.ORDER_TIME;
        this.ACTUAL_TIME = newOrder.ACTUAL_TIME;
        this.WAIT_TIME = newOrder.WAIT_TIME;
        this.TIME_ROUTE = newOrder.TIME_ROUTE;
        this.DISTANCE_ROUTE = newOrder.DISTANCE_ROUTE;
        this.PRICE_ROUTE = newOrder.PRICE_ROUTE;
        // ROUTE keeps its own list object and receives the other order's points one by one.
        this.ROUTE.clear();
        for (int i = 0; i < newOrder.ROUTE.size(); i++) {
            this.ROUTE.add(newOrder.ROUTE.get(i));
        }
        // Points are appended to this order's existing ORDER_POINTS; the list is not cleared here
        // first.
        for (int i = 0; i < newOrder.ORDER_POINTS.size(); i++) {
            this.ORDER_POINTS.add(newOrder.ORDER_POINTS.get(i));
        }
        this.CAR_MODEL = newOrder.CAR_MODEL;
        this.CAR_TIME = newOrder.CAR_TIME;
        this.CREATED_TIME = newOrder.CREATED_TIME;
        this.ARRIVAL_TIME = newOrder.ARRIVAL_TIME;
        this.FINISH_TIME = newOrder.FINISH_TIME;
        this.CAR_LOCATION = newOrder.CAR_LOCATION;
        this.RATING = newOrder.RATING;
        this.DRIVER_MONTHS = newOrder.DRIVER_MONTHS;
        this.DRIVER_ORDERS = newOrder.DRIVER_ORDERS;
        this.NO_SMS = newOrder.NO_SMS;
        this.NO_BONUS = newOrder.NO_BONUS;
        this.SOURCE = newOrder.SOURCE;
        this.ORDER_PAYTYPE = newOrder.getOrderPaytype();

        // Assigned by reference, so both orders now share one phone list and changes through
        // either one show in both.
        this.DRV_TEL_LIST = newOrder.DRV_TEL_LIST;

        this.TAXO_STAND = newOrder.TAXO_STAND;
        this.TAXO_DISTANCE = newOrder.TAXO_DISTANCE;
        this.TAXO_RATIO = newOrder.TAXO_RATIO;
        this.TAXO_PERCENT = newOrder.TAXO_PERCENT;
        this.TAXO_AMOUNT = newOrder.TAXO_AMOUNT;
        this.TAXO_SUM = newOrder.TAXO_SUM;

        this.TARIFF_RATIO = newOrder.TARIFF_RATIO;
        this.TARIFF_PERCENT = newOrder.TARIFF_PERCENT;
        this.TARIFF_AMOUNT = newOrder.TARIFF_AMOUNT;
        this.TARIFF_MESSAGE = newOrder.TARIFF_MESSAGE;
        this.TARIFF_VALUES = newOrder.TARIFF_VALUES;

        // Exceptions from logging or from the handler are caught and only logged.
        try {
            Logs.m("[changedOrderData]");
            logOrderState();
            changedOrderData();
        } catch (Exception e) {
            Logs.m(e.toString());
        }
    }

    public PAY_TYPE getOrderPaytype() {
        return ORDER_PAYTYPE;
    }

    public String getOrderId() {
        return ORDER_ID;
    }

    /**
     * Unlike most plain setters, a payment type change notifies MainActivity at once.
     */
    public void setOrderPaytype(PAY_TYPE paytype) {
        Logs.m("[PAY_TYPE]");
        this.ORDER_PAYTYPE = paytype;
        changedOrderData();
    }

    /**
     * Writes every field to the log in one message; TAXO_AMOUNT appears under the label
     * ADD_PAY_ORDER.
     */
    final void logOrderState() {
        Logs.m("\n[OSTATE] :::Order state:::" +
                "\nORDER_ID        = " + ORDER_ID +
                "\nORDER_PHONE     = " + ORDER_PHONE +
                "\nORDER_STATUS    = " + ORDER_STATUS +
                "\nDRIVER_STATUS   = " + DRIVER_STATUS +
                "\nORDER_DRIVER    = " + ORDER_DRIVER +
                "\nORDER_ASSIGNED  = " + ORDER_ASSIGNED +
                "\nORDER_ARRIVED   = " + ORDER_ARRIVED +
                "\nCONFIRM         = " + CONFIRM +
                "\nFALSE_FLAG      = " + FALSE_FLAG +
                "\nFROM_STREET     = " + FROM_STREET +
                "\nFROM_BUILDING   = " + FROM_BUILDING +
                "\nFROM_ENTRANCE   = " + FROM_ENTRANCE +
                "\nFROM_LOCATION   = " + FROM_LOCATION.toString() +
                "\nTO_STREET       = " + TO_STREET +
                "\nTO_BUILDING     = " + TO_BUILDING +
                "\nTO_ENTRANCE     = " + TO_ENTRANCE +
                "\nTO_LOCATION     = " + TO_LOCATION.toString() +
                "\nTO_P1_STREET    = " + TO_P1_STREET +
                "\nTO_P1_BUILDING  = " + TO_P1_BUILDING +
                "\nTO_P1_LOCATION  = " + TO_P1_LOCATION.toString() +
                "\nTARIFF_NAME     = " + TARIFF_NAME +
                "\nOPTIONS_LIST    = " + OPTIONS_LIST +
                "\nORDER_TIME      = " + ORDER_TIME +
                "\nACTUAL_TIME     = " + ACTUAL_TIME +
                "\nWAIT_TIME       = " + WAIT_TIME +
                "\nTIME_ROUTE      = " + TIME_ROUTE +
                "\nDISTANCE_ROUTE  = " + DISTANCE_ROUTE +
                "\nPRICE_ROUTE     = " + PRICE_ROUTE +
                "\nTAXO_STAND      = " + TAXO_STAND +
                "\nTAXO_DISTANCE   = " + TAXO_DISTANCE +
                "\nTAXO_RATIO      = " + TAXO_RATIO +
                "\nTAXO_PERCENT    = " + TAXO_PERCENT +
                "\nADD_PAY_ORDER   = " + TAXO_AMOUNT +
                "\nTAXO_SUM        = " + TAXO_SUM +
                "\nTARIFF_RATIO    = " + TARIFF_RATIO +
                "\nTARIFF_PERCENT  = " + TARIFF_PERCENT +
                "\nTARIFF_AMOUNT   = " + TARIFF_AMOUNT +
                "\nTARIFF_MESSAGE  = " + TARIFF_MESSAGE +
                "\nTARIFF_VALUES   = " + TARIFF_VALUES +
                "\nCAR_MODEL       = " + CAR_MODEL +
                "\nCREATED_TIME    = " + CREATED_TIME +
                "\nARRIVAL_TIME    = " + ARRIVAL_TIME +
                "\nFINISH_TIME     = " + FINISH_TIME +
                "\nCAR_TIME        = " + CAR_TIME +
                "\nCAR_LOCATION    = " + CAR_LOCATION.toString() +
                "\nRATING          = " + RATING +
                "\nDRIVER_MONTHS   = " + DRIVER_MONTHS +
                "\nDRIVER_ORDERS   = " + DRIVER_ORDERS +
                "\n-----------------" +
                "\nSERVER_ADDRESS  = " + SERVER_ADDRESS +
                "\nSERVER_LOCATION = " + SERVER_LOCATION +
                "\nGOOGLE_ADDRESS  = " + GOOGLE_ADDRESS +
                "\nGOOGLE_LOCATION = " + GOOGLE_LOCATION +
                "\nNO_SMS          = " + NO_SMS +
                "\nNO_BONUS        = " + NO_BONUS +
                "\nSOURCE          = " + SOURCE +
                "\nPAY_TYPE        = " + getOrderPaytype().name() +
                "\n::::::::::::::::::"
        );
    }

    /**
     * Toggle: when timeout is 0 it is restored to 9000 and true is returned; otherwise it is set
     * to 0 and false is returned. From a new order the calls return false, true, false, true, and
     * so on.
     */
    public boolean timeOut() {
        if (this.timeout == 0) {
            this.timeout = 9 * 1000;
            return true;
        } else {
            this.timeout = 0;
            return false;
        }
    }

    public int getTimeOut() {
        return this.timeout;
    }

    public String getOrderNumber() {
        return ORDER_ID;
    }

    public void setOrderDriver(String order_driver) {
        ORDER_DRIVER = order_driver;
        Logs.m("[STATUS] ORDER_DRIVER: " + ORDER_DRIVER);
    }

    public void setWaitTime(Long wait_time) {
        WAIT_TIME = wait_time;
        Logs.m("[WC] WAIT_TIME: " + WAIT_TIME);
    }

    public Long getWaitTime() {
        return WAIT_TIME;
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss" text to epoch milliseconds, with the formatter's zone built
     * from the device's current offset formatted with the pattern "Z". Text that does not parse
     * yields the current time instead of an exception.
     */
    public static long setCreateTimeFromStr(String utcTime) {
        Calendar rightNow = Calendar.getInstance();
        DateFormat formatter;
        formatter = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String offset = (new SimpleDateFormat("Z", Locale.ENGLISH)).format(rightNow.getTime());
        Date convertedDate = null;
        try {
            formatter.setTimeZone(TimeZone.getTimeZone(offset));
            convertedDate = formatter.parse(utcTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        convertedDate = convertedDate == null ? new Date() : convertedDate;
        return convertedDate.getTime();
    }

    public void setCreateTime(Long created_time) {
        CREATED_TIME = created_time;
    }

    public void setArrivalTime(Long arrival_time) {
        ARRIVAL_TIME = arrival_time;
    }

    public Long getCreateTime() {
        return CREATED_TIME;
    }

    public Long getArrivalTime() {
        return ARRIVAL_TIME;
    }

    public void setRating(String rating) {
        RATING = rating;
    }

    public void setDriverMonths(String driver_months) {
        DRIVER_MONTHS = driver_months;
    }

    public void setDriverOrders(String driver_orders) {
        DRIVER_ORDERS = driver_orders;
    }

    public void setSource(String source) {
        SOURCE = source;
    }

    public String getSource() {
        return SOURCE;
    }

    public String getRating() {
        return RATING;
    }

    public String getDriverMonths() {
        return DRIVER_MONTHS;
    }

    public String getDriverOrders() {
        return DRIVER_ORDERS;
    }

    public String getFalseFlag() {
        return FALSE_FLAG;
    }

    /**
     * Ratings longer than two characters are scaled down to one whole digit and shown with two
     * decimals. Example: "475" becomes 475 / 10^2 = "4.75", and "4750" becomes "4.75" too; "45" is
     * returned as is. String.format uses the default locale, so the decimal mark follows the
     * device. Non-numeric text longer than two characters makes parseDouble throw, and nothing
     * here catches it.
     */
    public String getRatingString() {
        String rating = RATING;
        if (rating.length() > 2) {
            rating = String.format("%.2f", Double.parseDouble(rating) / Math.pow(10, rating.length() - 1));
        }
        return rating;
    }

    /**
     * Turns DRIVER_MONTHS into a years-and-months text. Example: 26 gives years 2 and months 2, so
     * "2 <year_text>, 2 м."; 7 gives "7 м."; 60 gives "5 <years_text>". Non-digit text or 0 gives
     * "".
     */
    public String getDriverMonthsRegistrationString() {
        String driver_months = "";

        if (AppPrefs.isDigit(DRIVER_MONTHS) && Integer.parseInt(DRIVER_MONTHS) > 0) {
            int months = Integer.parseInt(DRIVER_MONTHS);
            int years = months / 12;
            int monthsTwo = months % 12;

            // year_text covers 1 to 4 years and years_text 5 or more; the middle check picks the
            // same string as the default.
            String yearsText = context.getResources().getString(R.string.year_text);
            if (years > 1 && years < 5)
                yearsText = context.getResources().getString(R.string.year_text);
            if (years > 4)
                yearsText = context.getResources().getString(R.string.years_text);

            driver_months =
                    years > 0 ?
                            years + " " + yearsText :
                            monthsTwo + " м.";

            // A whole number of years, such as 24 months, keeps the shorter form without a months
            // part.
            if (years > 0 && monthsTwo > 0)
                driver_months = years + " " + yearsText + ", " + monthsTwo + " м.";
        }
        return driver_months;

    }

    public String getDriverMakeOrdersString() {
        return DRIVER_ORDERS;
    }

    public void setTaxoAmount(int taxo_amount) {
        this.TAXO_AMOUNT = taxo_amount;
    }

    public int getTaxoAmount() {
        return this.TAXO_AMOUNT;
    }

    public String getOrderDriver() {
        return ORDER_DRIVER;
    }

    public void setCarModel(String car_model) {
        CAR_MODEL = car_model;
    }

    public void setCarTime(long car_time) {
        Logs.m("[OST] order_number: " + this.getOrderNumber());
        Logs.m("[OST] car_time: " + car_time);
        CAR_TIME = car_time;
    }

    public long getCarTime() {
        return CAR_TIME;
    }

    public void setCarLocation(LatLng car_location) {
        CAR_LOCATION = car_location;
    }

    public LatLng getCarLocation() {
        return CAR_LOCATION;
    }

    public String getCarModel() {
        return CAR_MODEL;
    }

    /**
     * CAR_MODEL is read as comma-separated parts: model, colour, plate. Example:
     * "Model,grey,AB123" gives "Model, grey" here and "AB123" from getCarNumber. The parts are not
     * trimmed.
     */
    public String getCarModelAndColor() {
        String CAR_MODEL_COLOR = "";
        try {
            String[] carParts = CAR_MODEL.split(",");
            if (carParts.length > 0)
                CAR_MODEL_COLOR = carParts[0];
            if (carParts.length > 1)
                CAR_MODEL_COLOR += ", " + carParts[1];
        } catch (Exception e) {
            Logs.m(e.toString());
        }
        return CAR_MODEL_COLOR;
    }

    public String getCarNumber() {
        String car_number = "";
        try {
            String[] carParts = CAR_MODEL.split(",");
            if (carParts.length > 2)
                car_number = carParts[2];
        } catch (Exception e) {
            Logs.m(e.toString());
        }
        return car_number;
    }

    /**
     * ORDER_TIME 0 means "now" and shows that text; any other value is formatted as hours and
     * minutes.
     */
    public String getPreorderString(Context context) {
        if (getTimePredvar() == 0)
            return context.getResources().getString(R.string.order_time_now);
        else {
            return Functions.returnDateFromUnix(getTimePredvar(), "HH:mm");
        }
    }

    /**
     * An empty number is ignored, so a reply without an id never wipes an id that is already
     * known.
     */
    public void setOrderNumber(String order_number) {
        if (!order_number.equals(""))
            ORDER_ID = order_number;
    }

    /**
     * Fills an empty phone from stored preferences on first read and keeps it for later reads.
     */
    public String getOrderPhone() {
        if (ORDER_PHONE.equals(""))
            ORDER_PHONE = AppPrefs.getUserPhone(context);
        return ORDER_PHONE;
    }

    /**
     * An empty phone is ignored, and MainActivity is then not notified.
     */
    public void setOrderPhone(String order_phone) {
        if (!order_phone.equals("")) {
            ORDER_PHONE = order_phone;
            Logs.m("[changedOrderData]");
            changedOrderData();
        }
    }

    public String getTaxoSum() {
        return TAXO_SUM;
    }

    public void setTaxoSum(String taxo_sum) {
        TAXO_SUM = taxo_sum;
    }

    /**
     * Returns TARIFF_PERCENT plus TAXO_PERCENT, not TAXO_RATIO. Example: "10" and "5" give "15".
     * Since server replies copy TARIFF_PERCENT into TAXO_PERCENT, a reply with percent 10 yields
     * "20". Any parse failure gives "0".
     */
    public String getTaxoRatio() {
        int percent = 0;
        try {
            percent = Integer.parseInt(TARIFF_PERCENT) + Integer.parseInt(TAXO_PERCENT);
        } catch (Exception e) {
            Logs.m(e.toString());
        }
        return String.valueOf(percent);
    }

    public void setTaxoRatio(String taxo_ratio) {
        TAXO_RATIO = taxo_ratio;
    }

    public String getTaxoPercent() {
        return TAXO_PERCENT;
    }

    public void setTariffAmount(int tariff_amount) {
        this.TARIFF_AMOUNT = tariff_amount;
    }

    public void setTariffPercent(String tariff_percent) {
        this.TARIFF_PERCENT = tariff_percent;
    }

    public void setTaxoPercent(String taxo_percent) {
        this.TAXO_PERCENT = taxo_percent;
    }

    public float getTariffRatio() {
        return this.TARIFF_RATIO;
    }

    public String getTariffPercent() {
        return this.TARIFF_PERCENT;
    }

    public int getTariffAmount() {
        return this.TARIFF_AMOUNT;
    }

    public String getTariffMessage() {
        return TARIFF_MESSAGE;
    }

    public String getTariffValues() {
        return TARIFF_VALUES;
    }

    public String getTaxoDistance() {
        return TAXO_DISTANCE;
    }

    public void setTaxoDistance(String taxo_distance) {
        TAXO_DISTANCE = taxo_distance;
    }

    public String getTaxoStand() {
        return TAXO_STAND;
    }

    public void setTaxoStand(String taxo_stand) {
        TAXO_STAND = taxo_stand;
    }

    public String getFromStreet() {
        return FROM_STREET;
    }

    public String getFromBuilding() {
        return FROM_BUILDING;
    }

    public String getFromEntrance() {
        return FROM_ENTRANCE;
    }

    public LatLng getFromLocation() {
        return this.FROM_LOCATION;
    }

    public String getToStreet() {
        return TO_STREET;
    }

    public String getToBuilding() {
        return TO_BUILDING;
    }

    public String getToEntrance() {
        return TO_ENTRANCE;
    }

    public LatLng getToLocation() {
        return this.TO_LOCATION;
    }

    public String getToP1Street() {
        return TO_P1_STREET;
    }

    public String getToP1Building() {
        return TO_P1_BUILDING;
    }

    public LatLng getToP1Location() {
        return this.TO_P1_LOCATION;
    }

    public void setFromEntrance(String entrance) {
        FROM_ENTRANCE = entrance;
        Logs.m("[ENTR] FROM_ENTRANCE: " + FROM_ENTRANCE);
    }

    /**
     * A new, non-empty name that differs from the current one empties PRICE_ROUTE so a price for
     * the old tariff is not shown. An empty name sets a fixed default tariff name. The same name
     * changes nothing. MainActivity is not notified here.
     */
    public void setTarifName(String tName) {
        Logs.m("[TNM] tName: " + tName);
        if (!tName.equals("") && !tName.equals(this.TARIFF_NAME)) {
            PRICE_ROUTE = "";
            TARIFF_NAME = tName;
            logOrderState();
        } else if (tName.equals(""))
            TARIFF_NAME = "Стандарт";
    }

    public void setPriceRoute(String newPriceRoute) {
        PRICE_ROUTE = newPriceRoute;
    }

    public void setTariffValues(String tariff_values) {
        TARIFF_VALUES = tariff_values;
    }

    /**
     * order_time is in Unix seconds; any value earlier than now, such as a time 60 s ago, is
     * stored as 0, which the rest of the class treats as an immediate order.
     */
    public void setTimePredvar(long order_time) {
        ORDER_TIME = order_time < (new Date().getTime() / 1000L) ? 0 : order_time;
        Logs.m("[changedOrderData]");
        changedOrderData();
        logOrderState();
    }

    public long getTimePredvar() {
        return this.ORDER_TIME;
    }

    public long getActualTime() {
        return this.ACTUAL_TIME;
    }

    /**
     * Expresses CREATED_TIME on the SystemClock.elapsedRealtime clock. Example: created 90 000 ms
     * ago with elapsedRealtime at 1 000 000 gives 910 000, so a timer counting from that base
     * shows 1:30.
     */
    public long getActualChronometerTime() {
        long now = System.currentTimeMillis();
        return SystemClock.elapsedRealtime() - (now - CREATED_TIME);
    }

    public static long getActualChronometerTimeByUnix(long chekingTime) {
        long now = System.currentTimeMillis();
        return SystemClock.elapsedRealtime() - (now - chekingTime);
    }

    public void setActualTime(long actual_time) {
        ACTUAL_TIME = actual_time;
    }

    public void setOrderAssigned(String order_assigned) {
        this.ORDER_ASSIGNED = order_assigned;
    }

    public String getOrderAssigned() {
        return this.ORDER_ASSIGNED;
    }

    public void setOrderArrived(String order_arrived) {
        this.ORDER_ARRIVED = order_arrived;
    }

    public void setConfirm(String confirm) {
        this.CONFIRM = confirm;
    }

    public String getConfirm() {
        return CONFIRM;
    }

    public String getOrderArrived() {
        return this.ORDER_ARRIVED;
    }

    public void setFinishTime(String order_finish_time) {
        this.FINISH_TIME = order_finish_time;
    }

    public String getFinishTime() {
        return this.FINISH_TIME;
    }

    public void setFalseFlag(String false_flag) {
        this.FALSE_FLAG = false_flag;
    }

    /**
     * Derives a display status from m_status and the order flags; the branches are checked in
     * order and the first match wins. Call it after ORDER_ID, ORDER_DRIVER, ORDER_ARRIVED,
     * CONFIRM, FALSE_FLAG and FINISH_TIME are updated, because it reads them. Example: ORDER_ID
     * "123", ORDER_DRIVER "77" and ORDER_ARRIVED "0" give car_moved for any m_status other than
     * "ignore", while FALSE_FLAG contains "0".
     */
    public void setDriverStatus(String m_status) {
        Logs.m("[OST] m_status: " + m_status);
        if (m_status.equals("ignore")) {
            this.DRIVER_STATUS = context.getResources().getString(R.string.order_false);
        } else if (!FALSE_FLAG.contains("0"))
            this.DRIVER_STATUS = context.getResources().getString(R.string.false_flag);
        else if (!ORDER_ID.equals("") && !ORDER_ID.equals("0") &&
                ORDER_DRIVER.equals(""))
            this.DRIVER_STATUS = context.getResources().getString(R.string.find_car);
        else if (!ORDER_ID.equals("") && !ORDER_DRIVER.equals("") &&
                ORDER_ARRIVED.equals("0"))
            this.DRIVER_STATUS = context.getResources().getString(R.string.car_moved);
        else if (!ORDER_ID.equals("") && !ORDER_DRIVER.equals("") &&
                !ORDER_ARRIVED.equals("0") && CONFIRM.equals("0") && m_status.equals("active")) {
            this.DRIVER_STATUS = context.getResources().getString(R.string.car_is_ready);
        } else if (!ORDER_ID.equals("") && !ORDER_DRIVER.equals("") &&
                !ORDER_ARRIVED.equals("0") && CONFIRM.equals("0") && m_status.equals("confirm")) {
            this.DRIVER_STATUS = context.getResources().getString(R.string.order_confirm_body);
        } else if (!ORDER_ID.equals("") && !ORDER_DRIVER.equals("") &&
                !ORDER_ARRIVED.equals("0") && CONFIRM.equals("1") && FINISH_TIME.equals("0")) {
            this.DRIVER_STATUS = context.getResources().getString(R.string.nice_trip);
        } else if (!FINISH_TIME.equals("0") && !ORDER_DRIVER.equals("") &&
                !ORDER_ARRIVED.equals("0"))
            this.DRIVER_STATUS = context.getResources().getString(R.string.order_finished);
        else if (m_status.equals("performed"))
            this.DRIVER_STATUS = context.getResources().getString(R.string.order_finished);
        else
            this.DRIVER_STATUS = m_status;
    }

    /**
     * The raw status is stored first and then passed on to setDriverStatus, so both fields change
     * together.
     */
    public void setOrderStatus(String order_status) {
        this.ORDER_STATUS = order_status;
        setDriverStatus(order_status);
    }

    /**
     * Same ordering as setDriverStatus for the first four cases, using only the values passed in,
     * for orders that are not loaded into an Order.
     */
    public static String getOrderStatusString(Context context, String false_flag, String order_driver, String order_arrived) {
        if (!false_flag.contains("0"))
            return context.getResources().getString(R.string.false_flag);
        else if (order_driver.equals(""))
            return context.getResources().getString(R.string.find_car);
        else if (!order_driver.equals("") &&
                order_arrived.equals("0"))
            return context.getResources().getString(R.string.car_moved);
        else if (!order_driver.equals("") &&
                !order_arrived.equals("0"))
            return context.getResources().getString(R.string.car_is_ready);
        return "";
    }

    public String getOrderStatus() {
        return this.ORDER_STATUS;
    }

    public String getDriverStatus() {
        return this.DRIVER_STATUS;
    }

    public String getTarifName() {
        return this.TARIFF_NAME;
    }

    /**
     * Toggles an option code inside one concatenated string. Example: with "AB", setOptions("B")
     * gives "A" and setOptions("C") gives "AC". indexOf and replace match substrings, so a code
     * that appears inside another code's text counts as present, and replace removes every
     * occurrence.
     */
    public void setOptions(String optCode) {
        if (OPTIONS_LIST.indexOf(optCode) == -1) {
            OPTIONS_LIST += optCode;
        } else OPTIONS_LIST = OPTIONS_LIST.replace(optCode, "");
        logOrderState();

        Logs.m("[changedOrderData]");
        changedOrderData();
    }

    /**
     * Replaces the whole option string and notifies MainActivity; saveManualOptions below does the
     * same without notifying.
     */
    public void updateOptions(String options) {
        this.OPTIONS_LIST = options;
        logOrderState();

        Logs.m("[changedOrderData]");
        changedOrderData();
    }

    public void saveManualOptions(String options) {
        this.OPTIONS_LIST = options;
        logOrderState();
    }

    public String getOptions() {
        return this.OPTIONS_LIST;
    }

    public String getNoSMS() {
        return this.NO_SMS;
    }

    public String setNoSMS(String NO_SMS) {
        this.NO_SMS = NO_SMS;
        return this.NO_SMS;
    }

    public String getNoBonus() {
        return this.NO_BONUS;
    }

    public String setNoBonus(String NO_BONUS) {
        this.NO_BONUS = NO_BONUS;
        return this.NO_BONUS;
    }

    public void setTimeRoute(String route_time) {
        TIME_ROUTE = route_time;
    }

    public String getTimeRoute() {
        return TIME_ROUTE;
    }

    /**
     * Returns early when street, building and entrance all match the current values; the location
     * is not compared, so a new position with the same text is dropped. Otherwise the route
     * request starts before MainActivity is notified.
     */
    public void setFromAddress(String street, String building, String entrance, LatLng location) {
        Logs.m("\n[FLOC] FROM_STREET: " + FROM_STREET + " FROM_BUILDING: " +
                FROM_BUILDING + " FROM_ENTRANCE: " + FROM_ENTRANCE + " FROM_LOCATION: " + FROM_LOCATION);
        Logs.m("\n[FLOC] FROM_STREET: " + street + " FROM_BUILDING: " +
                building + " FROM_ENTRANCE: " + entrance + " FROM_LOCATION: " + location);

        if (FROM_STREET.equals(street) && FROM_BUILDING.equals(building) && FROM_ENTRANCE.equals(entrance))
            return;

        FROM_STREET = street;
        FROM_BUILDING = building;
        FROM_ENTRANCE = entrance;
        FROM_LOCATION = location;
        Logs.m("[ROUTE] #");
        getRoute();
        changedOrderData();
        logOrderState();
    }

    /**
     * Splits text such as "Main St, 12, 3" into street "main st", building "12" and entrance "3"
     * after lowercasing. Only the building and entrance are trimmed. The call is a no-op when all
     * three parts and the location match.
     */
    public void setFromAddressData(String from_address, LatLng location, String place_id) {
        Logs.m("\n[FLOC] from_address: " + from_address + " location: " + location + "\nFROM_STREET: " +
                FROM_STREET + " FROM_LOCATION: " + FROM_LOCATION);
        String this_STREET = "";
        String this_BUILDING = "";
        String this_ENTRANCE = "";
        from_address = from_address.toLowerCase();

        try {
            String[] addressArr = from_address.split(",");
            if (addressArr.length > 0) this_STREET = addressArr[0];
            if (addressArr.length > 1) this_BUILDING = addressArr[1].trim();
            if (addressArr.length > 2) this_ENTRANCE = addressArr[2];

            if (addressArr.length > 2) this_ENTRANCE = this_ENTRANCE.trim();

            if (FROM_STREET.equals(this_STREET) &&
                    FROM_BUILDING.equals(this_BUILDING) &&
                    FROM_ENTRANCE.equals(this_ENTRANCE) &&
                    FROM_LOCATION.equals(location))
                return;
            Logs.m("[FLOC]!!!### setFromAddressData " +
                    FROM_STREET + "=" + this_STREET + " " +
                    FROM_BUILDING + "=" + this_BUILDING + " " +
                    FROM_ENTRANCE + "=" + this_ENTRANCE + " " +
                    FROM_LOCATION + "=" + location);
            FROM_STREET = this_STREET;
            FROM_BUILDING = this_BUILDING;
            FROM_ENTRANCE = this_ENTRANCE;

            // ACTUAL_TIME records when the pickup was last changed, in milliseconds.
            setActualTime(System.currentTimeMillis());
            // A null location falls back to the configured city coordinates. A (0,0) location
            // starts a server lookup on a new thread, which resets FROM_LOCATION and later fills
            // it. The next line still stores (0,0), so getRoute below does nothing until the
            // lookup thread calls getRoute itself.
            if (location == null) {
                location = new LatLng(AppPrefs.CITY_LAT, AppPrefs.CITY_LON);
            } else if (location.equals(new LatLng(0, 0))) {
                setLocationFromAddress(this_STREET, this_BUILDING, place_id);
                Logs.m("[FLOC]!!!### setLocationFromAddress ");
            }
            FROM_LOCATION = location;
            Logs.m("[FLOC]!!!### FROM_LOCATION " + FROM_LOCATION);

            logOrderState();
            Logs.m("[changedOrderData]");
            changedOrderData();
            Logs.m("[ROUTE] #");
            getRoute();
        } catch (Exception e) {
            Logs.m(e.toString());
        }
    }

    /**
     * Same parsing and early return as setFromAddressData, but only street and building are used.
     * A lookup started for (0,0) writes its result into the edited ORDER_POINTS entry of
     * AppPrefs.NEW_ORDER, not into TO_P1_LOCATION.
     */
    public void setToP1AddressData(String to_address, LatLng location, String place_id) {
        String this_STREET = "";
        String this_BUILDING = "";
        to_address = to_address.toLowerCase();

        try {
            String[] addressArr = to_address.split(",");
            if (addressArr.length > 0) this_STREET = addressArr[0];
            if (addressArr.length > 1) this_BUILDING = addressArr[1].trim();

            if (TO_P1_STREET.equals(this_STREET) &&
                    TO_P1_BUILDING.equals(this_BUILDING) &&
                    TO_P1_LOCATION.equals(location))
                return;
            TO_P1_STREET = this_STREET;
            TO_P1_BUILDING = this_BUILDING;

            setActualTime(System.currentTimeMillis());
            if (location == null) {
                location = new LatLng(AppPrefs.CITY_LAT, AppPrefs.CITY_LON);
            } else if (location.equals(new LatLng(0, 0))) {
                setLocationToP1Address(this_STREET, this_BUILDING, place_id);
            }
            TO_P1_LOCATION = location;

            logOrderState();
            Logs.m("[changedOrderData]");
            changedOrderData();
            Logs.m("[ROUTE] #");
            getRoute();
        } catch (Exception e) {
            Logs.m(e.toString());
        }
    }

    /**
     * Writes the address into the first point marked for editing and returns whether one was
     * found; the point stays marked.
     */
    public boolean setOrderPoint(String to_street, String to_building, LatLng location) {
        Logs.m("[ROUTE] # to_street: " + to_street + " to_building: " + to_building +
                " location: " + location);
        boolean flag = false;
        for (int i = 0; i < ORDER_POINTS.size(); i++) {
            if (ORDER_POINTS.get(i).getP_EDIT()) {
                ORDER_POINTS.get(i).setOrder_Point(to_street, to_building, location);
                Logs.m("[ROUTE] # to_street: " + to_street + " to_building: " + to_building +
                        " location: " + location);
                flag = true;
                break;
            }
        }
        return flag;
    }

    public void setOrderPointNoEdit() {
        for (int i = 0; i < ORDER_POINTS.size(); i++) {
            if (ORDER_POINTS.get(i).getP_EDIT()) {
                ORDER_POINTS.get(i).setP_EDIT(false);
            }
        }
    }

    /**
     * Removes every marked point; i-- re-checks the index after the list shifts. Example: marks at
     * 1 and 2 remove 1, step back to 0, then move on to the shifted entry now at 1 and remove it
     * as well.
     */
    public void deleteOrderPointEdit() {
        for (int i = 0; i < ORDER_POINTS.size(); i++) {
            if (ORDER_POINTS.get(i).getP_EDIT()) {
                ORDER_POINTS.remove(i);
                i--;
            }
        }
    }

    /**
     * If a route point is being edited it takes the address, and the destination fields stay as
     * they were. MainActivity is notified and a route is requested either way. location must be
     * non-null, since it is logged with toString.
     */
    public void setToAddress(String street, String building, String entrance, LatLng location) {
        if (!setOrderPoint(street, building, location)) {
            TO_STREET = street;
            TO_BUILDING = building;
            TO_ENTRANCE = entrance;
            TO_LOCATION = location;
        }
        changedOrderData();
        logOrderState();
        Logs.m("[ROUTE] # " + location.toString());
        getRoute();
    }

    /**
     * The "address not found" text and "" are rejected so a failed lookup never becomes the
     * destination. Unlike the pickup version, the text is not lowercased and the location is not
     * compared, so only text changes are applied.
     */
    public void setToAddressData(String to_address, LatLng location, String place_id) {
        Logs.m("[TOLOCK] to_address: " + to_address +
                "location: " + location +
                "place_id: " + place_id);
        if (to_address.equals(context.getResources().getString(R.string.address_not_found)) || to_address.equals("")) {
            Logs.m("[TOLOCK] to_address: " + to_address + " не принимается");
            return;
        }
        String this_STREET = "";
        String this_BUILDING = "";
        String this_ENTRANCE = "";

        try {
            String[] addressArr = to_address.split(",");
            if (addressArr.length > 0) this_STREET = addressArr[0];
            if (addressArr.length > 1) this_BUILDING = addressArr[1].trim();
            if (addressArr.length > 2) this_ENTRANCE = addressArr[2];

            if (addressArr.length > 2) this_ENTRANCE = this_ENTRANCE.trim();

            if (TO_STREET.equals(this_STREET) &&
                    TO_BUILDING.equals(this_BUILDING) &&
                    TO_ENTRANCE.equals(this_ENTRANCE))
                return;
            TO_STREET = this_STREET;
            TO_BUILDING = this_BUILDING;
            TO_ENTRANCE = this_ENTRANCE;

            if (location == null) {
                location = new LatLng(AppPrefs.CITY_LAT, AppPrefs.CITY_LON);
            } else if (location.equals(new LatLng(0, 0))) {
                setLocationToAddress(this_STREET, this_BUILDING, place_id);
            }
            TO_LOCATION = location;

            logOrderState();
            changedOrderData();
            Logs.m("[ROUTE] #");
            getRoute();
        } catch (Exception e) {
            Logs.m(e.toString());
        }
    }

    /**
     * Reverse-geocodes a point through the app server on a new thread. change_city true sends the
     * result to the pickup and also updates the city and tariff data; false sends it to the
     * destination. Nothing is sent when the stored user phone is shorter than 10 characters.
     */
    private void addressFromServer(final double latitude, final double longitude, final boolean change_city) {
        Logs.m("[ADDR] addressFromServer");
        if (AppPrefs.getUserPhone(context).length() < 10)
            return;
        new Thread((new Runnable() {
            public void run() {
                String street = "";
                String house = "";
                try {
                    Map<String, String> jsonValues = new HashMap<>();

                    jsonValues.put("key", AppPrefs.USERKEY);
                    jsonValues.put("lat", Double.toString(latitude));
                    jsonValues.put("lon", Double.toString(longitude));
                    jsonValues.put("city", AppPrefs.CITY_NAME);

                    String dataToSend = AppPrefs.getEncodedData(jsonValues);

                    URL url = new URL(AppPrefs.API_LOCATION);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(AppPrefs.CONNECT_TIMEOUT);
                    conn.setReadTimeout(AppPrefs.READ_TIMEOUT);
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);

                    OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                    wr.write(dataToSend);
                    wr.flush();

                    StringBuilder sb = new StringBuilder();
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(conn.getInputStream()));

                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    String responceStr = sb.toString();
                    Logs.m("[ADDR] response: " + responceStr);

                    // Doubles every backslash before parsing, so escape sequences in the body stay
                    // as literal backslash text in the parsed strings instead of being decoded.
                    responceStr = responceStr.replaceAll("\\\\", "\\\\\\\\");
                    JSONObject responceJSON = new JSONObject(responceStr);
                    String amount = "0", percent = "0", message = "", tarif_rate = "1";
                    // address shown as SERVER_ADDRESS: street plus house
                    String address = context.getResources().getString(R.string.address_not_found);
                    boolean support_area = true;

                    // получаем город, в котором находится пользователь
                    if (!responceJSON.isNull("city_name")) {
                        if (!responceJSON.getString("city_name").equals("") && change_city)
                            AppPrefs.CITY_NAME = responceJSON.getString("city_name");
                    } else {
                        if (change_city) {
                            Logs.m("[ADDR] change_city: " + change_city);
                            SERVER_ADDRESS = context.getResources().getString(R.string.address_not_found);
                            if (!AppPrefs.NEW_ORDER.TAXI_DELIVERY_POINT.equals("")) {
                                SERVER_ADDRESS = AppPrefs.NEW_ORDER.TAXI_DELIVERY_POINT;
                                SERVER_LOCATION = new LatLng(latitude, longitude);
                            }
                            setFromAddress(SERVER_ADDRESS, "", "", SERVER_LOCATION);
                            AppPrefs.CITY_NAME = context.getString(R.string.not_support_area);
                            MainActivity.MainActivityHandler.sendMessage(
                                    MainActivity.MainActivityHandler.obtainMessage(
                                            2,
                                            0, 0, support_area));
                            return;
                        }
                    }

                    // получаем улицу и номер дома
                    if (!responceJSON.isNull("street")) {
                        street = responceJSON.getString("street");
                        if (street.equals(""))
                            address = context.getResources().getString(R.string.address_not_found);
                        else address = street;
                    }
                    if (!responceJSON.isNull("house")) {
                        house = responceJSON.getString("house");
                        if (!house.equals("")) address += ", " + house;
                    }

                    // With a delivery point set, the queried coordinates are kept; otherwise the
                    // server's coordinates are used when both are non-empty.
                    if (!responceJSON.isNull("lat") && !responceJSON.isNull("lon")) {
                        if (!AppPrefs.NEW_ORDER.TAXI_DELIVERY_POINT.equals("")) {
                            SERVER_ADDRESS = AppPrefs.NEW_ORDER.TAXI_DELIVERY_POINT;
                            SERVER_LOCATION = new LatLng(latitude, longitude);
                        } else {
                            if (!responceJSON.getString("lat").equals("") &&
                                    !responceJSON.getString("lon").equals("")) {
                                SERVER_LOCATION = new LatLng(
                                        Double.parseDouble(responceJSON.getString("lat")),
                                        Double.parseDouble(responceJSON.getString("lon")));
                            }
                        }
                        Logs.m("[ADDR] LOCATION_FROM_SERVER: " + SERVER_LOCATION.toString());
                    }

                    // tarif_rate and message are read without isNull checks, so a pickup reply
                    // lacking either throws. The catch below then resets the tariff values and the
                    // address, and the Google path is tried.
                    if (change_city) {
                        if (AppPrefs.isDigit(responceJSON.getString("tarif_rate"))) {
                            tarif_rate = responceJSON.getString("tarif_rate");
                            TARIFF_RATIO = Float.parseFloat(tarif_rate);
                        }
                        if (!responceJSON.isNull("amount") && AppPrefs.isDigit(responceJSON.getString("amount")))
                            amount = responceJSON.getString("amount");
                        if (!responceJSON.isNull("amount") && AppPrefs.isDigit(responceJSON.getString("amount")))
                            TARIFF_AMOUNT = Integer.parseInt(amount);
                        else TARIFF_AMOUNT = 0;
                        if (!responceJSON.isNull("percent") && AppPrefs.isDigit(responceJSON.getString("percent")))
                            percent = responceJSON.getString("percent");
                        if (!responceJSON.isNull("percent") && AppPrefs.isDigit(responceJSON.getString("percent")))
                            TARIFF_PERCENT = responceJSON.getString("percent");
                        else TARIFF_PERCENT = "0";
                        message = responceJSON.getString("message");
                        TARIFF_MESSAGE = message;
                        // The server percent feeds both TARIFF_PERCENT and TAXO_PERCENT;
                        // HomeFragment is told with message 21.
                        TAXO_PERCENT = TARIFF_PERCENT;
                        if (HomeFragment.HomeFragmentHandler != null)
                            HomeFragment.HomeFragmentHandler.sendMessage(
                                    HomeFragment.HomeFragmentHandler.obtainMessage(21));
                    }

                    if (!AppPrefs.NEW_ORDER.TAXI_DELIVERY_POINT.equals("")) {
                        SERVER_ADDRESS = AppPrefs.NEW_ORDER.TAXI_DELIVERY_POINT;
                        SERVER_LOCATION = new LatLng(latitude, longitude);
                    } else SERVER_ADDRESS = address;

                } catch (Exception e) {
                    SERVER_ADDRESS = context.getResources().getString(R.string.address_not_found);
                    TARIFF_AMOUNT = 0;
                    TARIFF_PERCENT = "0";
                    TARIFF_MESSAGE = "";
                    TAXO_AMOUNT = 0;
                    TAXO_PERCENT = "0";
                    Logs.m(e.toString());
                }

                // On success the bare street and house, not the joined address text, go to
                // setFromAddress or setToAddress. Otherwise addressFromGoogle is called with
                // longitude first, matching its parameter order, and here it only writes a log
                // line.
                if (!SERVER_ADDRESS.equals("") && !SERVER_ADDRESS.equals(context.getResources().getString(R.string.address_not_found))) {
                    if (!AppPrefs.NEW_ORDER.TAXI_DELIVERY_POINT.equals("")) {
                        street = AppPrefs.NEW_ORDER.TAXI_DELIVERY_POINT;
                        SERVER_LOCATION = new LatLng(latitude, longitude);
                        house = "";
                    }
                    if (change_city) setFromAddress(street, house, "", SERVER_LOCATION);
                    else setToAddress(street, house, "", SERVER_LOCATION);
                } else if (change_city) addressFromGoogle(longitude, latitude, true);
                else addressFromGoogle(longitude, latitude, false);

            }
        })).start();
    }

    private void addressFromGoogle(double longitude, double latitude, boolean from) {
        Logs.m("[GOOGLE API PAY] временно отключили этот метод");
    }

    /**
     * Reverse-geocodes the captured point into a street address and hands it to the from or to side of
     * the order, as from says. It does blocking network I/O, so it must run off the UI thread.
     */
    class AddressFromGoogleRunnable implements Runnable {
        final double lat;
        final double lon;
        final boolean from;

        AddressFromGoogleRunnable(final double lat, final double lon, final boolean from) {
            this.lat = lat;
            this.lon = lon;
            this.from = from;
        }

        @Override
        public void run() {
            try {
                String key_param;
                // The city name picks which key parameter is added to the request URL; every city
                // outside the first list gets the first key.
                if (!AppPrefs.CITY_NAME.toUpperCase().equals("РОВНО") && !AppPrefs.CITY_NAME.toUpperCase().equals("КИЕВ") && !AppPrefs.CITY_NAME.toUpperCase().equals("КРИВОЙ РОГ") && !AppPrefs.CITY_NAME.toUpperCase().equals("ПОЛТАВА") && !AppPrefs.CITY_NAME.toUpperCase().equals("ЧЕРНОВЦЫ") && !AppPrefs.CITY_NAME.toUpperCase().equals("УЖГОРОД")) {
                    final boolean isNikolaev = AppPrefs.CITY_NAME.toUpperCase().equals("НИКОЛАЕВ");
                    // Every other city uses the same key
                    key_param = "&key=GOOGLE_API_KEY_1";
                    if (!isNikolaev) {
                        AppPrefs.CITY_NAME.toUpperCase().equals("ОДЕССА");
                    }
                } else {
                    key_param = "&key=GOOGLE_API_KEY_2";
                }
                // Requests a Russian-language reverse geocode for this point from the public
                // Google Geocoding web service.
                final URL url = new URL("https://maps.googleapis.com/maps/api/geocode/json?latlng=" + Double.toString(this.lat) + "," + Double.toString(this.lon) + "&sensor=false&language=ru" + key_param);
                // The key parameter is cut from the logged URL.
                Logs.m("[GOOGLE API PAY] url: " + url.toString().replace(key_param, ""));
                final HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setConnectTimeout(AppPrefs.CONNECT_TIMEOUT);
                httpURLConnection.setReadTimeout(AppPrefs.READ_TIMEOUT);
                final StringBuilder sb = new StringBuilder();
                final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
                while (true) {
                    final String line = bufferedReader.readLine();
                    if (line == null) {
                        break;
                    }
                    sb.append(line + "\n");
                }
                final String response = sb.toString();
                Logs.m("[GOOGLE API PAY] ADDRESS: " + response);
                LatLng g_location = new LatLng(0.0, 0.0);
                final JSONObject jsonObject = new JSONObject(response);
                final JSONArray jsonArray = new JSONArray(jsonObject.getString("results"));
                String address = "";
                String route = "";
                String street_number = "";
                // Only candidates closer than 1000 m to the queried point are accepted, and each
                // accepted one lowers the bar. Example: a first result at 30 m and a second at 12
                // m leave the second as the address.
                double min_distance = 1000.0;
                int i = 0;
                // Reads exactly the first two results and the first two components of each; a
                // reply with fewer throws and ends in the catch, which sets the placeholder
                // address.
                while (i < 2) {
                    final JSONObject result = new JSONObject(jsonArray.getString(i));
                    new JSONObject(result.getString("geometry"));
                    final JSONArray components = new JSONArray(new JSONObject(jsonArray.getString(i)).getString("address_components"));
                    double current_min = min_distance;
                    for (int j = 0; j < 2; ++j) {
                        final JSONObject component = new JSONObject(components.getString(j));
                        if (component.getString("types").indexOf("street_number") != -1) {
                            street_number = component.getString("long_name");
                        }
                        if (component.getString("types").indexOf("route") != -1) {
                            route = component.getString("long_name");
                        }
                        // route and street_number persist across components and results, so a
                        // candidate can pair a route from one component with a number found
                        // earlier.
                        if (!street_number.equals("") && !route.equals("")) {
                            // A few street-type words are replaced with short forms or removed
                            // before the address is stored.
                            final String street_address = (route + ", " + street_number).replaceAll("провулок", "пер.").replaceAll("вулиця", "").replaceAll("проспект", "пр.");
                            final JSONObject result_copy = new JSONObject(jsonArray.getString(i));
                            final LatLng point = new LatLng(Double.parseDouble(new JSONObject(new JSONObject(result_copy.getString("geometry")).getString("location")).getString("lat")), Double.parseDouble(new JSONObject(new JSONObject(result_copy.getString("geometry")).getString("location")).getString("lng")));
                            // Distance is measured to each result's own geometry location, in
                            // metres.
                            final double distance = Order.calculateDistance(this.lat, this.lon, point.latitude, point.longitude);
                            if (distance < current_min) {
                                g_location = point;
                                address = street_address;
                                current_min = distance;
                            }
                        }
                    }
                    ++i;
                    min_distance = current_min;
                }
                if (!address.equals("")) {
                    Order.this.GOOGLE_ADDRESS = address;
                    Order.this.GOOGLE_LOCATION = g_location;
                } else {
                    Order.this.GOOGLE_ADDRESS = Order.this.context.getResources().getString(R.string.address_not_found);
                }
            } catch (Exception ex) {
                Logs.m(ex.toString());
                Order.this.GOOGLE_ADDRESS = Order.this.context.getResources().getString(R.string.address_not_found);
            }
            // The result is passed on even when the lookup fails; GOOGLE_LOCATION then keeps
            // whatever it held before.
            if (this.from) {
                Order.this.setFromAddress(Order.this.GOOGLE_ADDRESS, "", "", Order.this.GOOGLE_LOCATION);
                return;
            }
            Order.this.setToAddress(Order.this.GOOGLE_ADDRESS, "", "", Order.this.GOOGLE_LOCATION);
        }
    }

    /**
     * Haversine great-circle distance on a sphere of radius 6371 km, returned in metres. Example:
     * two points 0.001 degrees of latitude apart give about 1.745e-5 rad × 6 371 000 ≈ 111 m.
     */
    public static double calculateDistance(double lat1, double lng1, double lat2, double lng2) {
        double latDiff = Math.toRadians(Math.abs(lat1 - lat2));
        double lngDiff = Math.toRadians(Math.abs(lng1 - lng2));

        double rlat1 = Math.toRadians(lat1);
        double rlat2 = Math.toRadians(lat2);

        double a = Math.pow(Math.sin(latDiff / 2), 2) + Math.cos(rlat1) * Math.cos(rlat2) * Math.pow(Math.sin(lngDiff / 2), 2);

        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

        return c * 6371 * 1000;
    }

    /**
     * split treats AppPrefs.HOUSE_SEPARATOR as a regular expression; only the first two pieces are
     * used. Entrance, location, notification and routing are left alone.
     */
    public void updateFromAddress(String fromAddress) {
        String[] separadetAddress = fromAddress.split(AppPrefs.HOUSE_SEPARATOR);
        String from_STREET = separadetAddress[0];
        String from_BUILDING = (separadetAddress.length > 1) ? separadetAddress[1] : "";

        FROM_STREET = from_STREET;
        FROM_BUILDING = from_BUILDING;
    }

    public void updateToAddress(String toAddress) {
        String[] separadetAddress = toAddress.split(AppPrefs.HOUSE_SEPARATOR);
        String TO_STREET = separadetAddress[0];
        String TO_BUILDING = (separadetAddress.length > 1) ? separadetAddress[1] : "";

        this.TO_STREET = TO_STREET;
        this.TO_BUILDING = TO_BUILDING;
    }

    /**
     * Moves the pickup without touching the address text, notifying or requesting a route.
     */
    public void updateAddressFromLocation(double lat, double lng) {
        FROM_LOCATION = new LatLng(lat, lng);
    }

    public void updateAddressToLocation(double lat, double lng) {
        TO_LOCATION = new LatLng(lat, lng);
    }

    /**
     * Also clears the distance, time, price and drawn route, since they no longer match any
     * destination.
     */
    public void clearAddressToLocation() {
        TO_STREET = "";
        TO_BUILDING = "";
        TO_ENTRANCE = "";
        TO_LOCATION = new LatLng(0, 0);

        clearRouteData();
    }

    /**
     * Requests a new route through the remaining points instead of clearing route data.
     */
    public void clearAddressToP1Location() {
        TO_P1_STREET = "";
        TO_P1_BUILDING = "";
        TO_P1_LOCATION = new LatLng(0, 0);
        getRoute();
    }

    /**
     * Swaps street, building and location between the destination and the intermediate point;
     * entrances stay where they are. The locals shadow the fields and hold the old P1 values
     * during the swap.
     */
    public void changeToPoints() {
        String TO_STREET = this.TO_P1_STREET;
        String TO_BUILDING = this.TO_P1_BUILDING;
        LatLng TO_LOCATION = this.TO_P1_LOCATION;

        this.TO_P1_STREET = this.TO_STREET;
        this.TO_P1_BUILDING = this.TO_BUILDING;
        this.TO_P1_LOCATION = this.TO_LOCATION;

        this.TO_STREET = TO_STREET;
        this.TO_BUILDING = TO_BUILDING;
        this.TO_LOCATION = TO_LOCATION;

        getRoute();
    }

    /**
     * Clears the pickup and both geocoding caches before the lookup, so a stale address cannot
     * show while the reply is pending; true lets the reply also update the city and tariff.
     */
    public void setAddressFromLocation(double latitude, double longitude) {
        FROM_STREET = "";
        FROM_BUILDING = "";
        FROM_ENTRANCE = "";
        FROM_LOCATION = new LatLng(0, 0);
        SERVER_ADDRESS = "";
        SERVER_LOCATION = new LatLng(0, 0);
        GOOGLE_ADDRESS = "";
        GOOGLE_LOCATION = new LatLng(0, 0);

        addressFromServer(latitude, longitude, true);
    }

    /**
     * false sends the result to setToAddress and leaves the city and tariff values untouched.
     */
    public void setAddressToByLocation(double latitude, double longitude) {
        addressFromServer(latitude, longitude, false);
    }

    /**
     * Each of the three setLocation* helpers blanks its own target location, the geocoding caches
     * and the route data, then starts locationFromServer with a point tag of "from", "p1" or "to".
     */
    private void setLocationFromAddress(String street, String building, String place_id) {
        Logs.m("[FLOC] street: " + street + " building: " + building);
        FROM_LOCATION = new LatLng(0, 0);
        SERVER_ADDRESS = "";
        SERVER_LOCATION = new LatLng(0, 0);
        GOOGLE_ADDRESS = "";
        GOOGLE_LOCATION = new LatLng(0, 0);

        clearRouteData();

        locationFromServer(street, building, "from", place_id);
    }

    private void setLocationToP1Address(String street, String building, String place_id) {
        Logs.m("[FLOC] street: " + street + " building: " + building);
        TO_P1_LOCATION = new LatLng(0, 0);
        SERVER_ADDRESS = "";
        SERVER_LOCATION = new LatLng(0, 0);
        GOOGLE_ADDRESS = "";
        GOOGLE_LOCATION = new LatLng(0, 0);

        clearRouteData();

        locationFromServer(street, building, "p1", place_id);
    }

    private void setLocationToAddress(String street, String building, String place_id) {
        Logs.m("[TOLOCK] street: " + street + " building: " + building +
                " place_id: " + place_id);
        TO_LOCATION = new LatLng(0, 0);
        SERVER_ADDRESS = "";
        SERVER_LOCATION = new LatLng(0, 0);
        GOOGLE_ADDRESS = "";
        GOOGLE_LOCATION = new LatLng(0, 0);

        clearRouteData();

        locationFromServer(street, building, "to", place_id);
    }

    /**
     * Forward-geocodes street and house through the app server on a new thread and stores the
     * coordinates according to point. It needs a city name and a non-empty FROM_STREET, whichever
     * point is being looked up. An empty lat or lon in the reply, or any exception, falls through
     * to locationFromGoogle.
     */
    protected void locationFromServer(final String street, final String building, final String point, final String place_id) {
        Logs.m("::: [ADDR] locationFromServer::: place_id: " + place_id);
        if (AppPrefs.CITY_NAME.equals("")) {
            Logs.m("[ADDR] Город не задан, координаты адреса не доступны");
            return;
        }

        if (FROM_STREET.equals("")) {
            Logs.m("[ADDR] Улица не задана, координаты адреса не доступны");
            return;
        }

        new Thread(new Runnable() {
            public void run() {
                try {
                    Logs.m("[ADDR] street: " + street + " house: " + building + " city: " + AppPrefs.CITY_NAME);
                    Map<String, String> jsonValues = new HashMap<>();

                    jsonValues.put("key", AppPrefs.USERKEY);
                    jsonValues.put("street", street);
                    jsonValues.put("house", building);
                    jsonValues.put("city", AppPrefs.CITY_NAME);

                    // The device's last position is sent along, or "0.0" for both values when none
                    // is known.
                    if (AppPrefs.last_cur_location != null) {
                        jsonValues.put("lat", String.valueOf(AppPrefs.last_cur_location.latitude));
                        jsonValues.put("lon", String.valueOf(AppPrefs.last_cur_location.longitude));
                    } else {
                        jsonValues.put("lat", "0.0");
                        jsonValues.put("lon", "0.0");
                    }

                    String dataToSend = AppPrefs.getEncodedData(jsonValues);
                    // the user key is left out of the log
                    Map<String, String> logValues = new HashMap<>(jsonValues);
                    logValues.remove("key");
                    Logs.m("[ADDR] dataToSend: " + logValues);

                    URL url = new URL(AppPrefs.API_COORDINATES);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(AppPrefs.CONNECT_TIMEOUT);
                    conn.setReadTimeout(AppPrefs.READ_TIMEOUT);
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);

                    OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                    wr.write(dataToSend);
                    wr.flush();

                    StringBuilder sb = new StringBuilder();
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(conn.getInputStream()));

                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    String responceStr = sb.toString();
                    Logs.m("[ADDR] response: " + responceStr);

                    JSONObject responceJSON = new JSONObject(responceStr);
                    if (responceJSON.getString("lat").equals("") ||
                            responceJSON.getString("lon").equals("")) {
                        locationFromGoogle(street, building, point, place_id);
                    } else {
                        SERVER_LOCATION = new LatLng(
                                Double.parseDouble(responceJSON.getString("lat")),
                                Double.parseDouble(responceJSON.getString("lon")));

                        if (point.equals("from")) {
                            // Only JSONException is caught here, and it resets the tariff extras;
                            // FROM_LOCATION is still set from the server coordinates afterwards.
                            try {
                                String tarif_rate = "1", amount = "0", percent = "0", message = "";
                                if (AppPrefs.isDigit(responceJSON.getString("tarif_rate"))) {
                                    tarif_rate = responceJSON.getString("tarif_rate");
                                    TARIFF_RATIO = Float.parseFloat(tarif_rate);
                                }
                                if (!responceJSON.isNull("amount") && AppPrefs.isDigit(responceJSON.getString("amount")))
                                    amount = responceJSON.getString("amount");
                                if (!responceJSON.isNull("amount") && AppPrefs.isDigit(responceJSON.getString("amount")))
                                    TARIFF_AMOUNT = Integer.parseInt(amount);
                                else TARIFF_AMOUNT = 0;
                                if (!responceJSON.isNull("percent") && AppPrefs.isDigit(responceJSON.getString("percent")))
                                    percent = responceJSON.getString("percent");
                                if (!responceJSON.isNull("percent") && AppPrefs.isDigit(responceJSON.getString("percent")))
                                    TARIFF_PERCENT = responceJSON.getString("percent");
                                else TARIFF_PERCENT = "0";
                                message = responceJSON.getString("message");
                                TARIFF_MESSAGE = message;
                                TAXO_PERCENT = TARIFF_PERCENT;
                            } catch (JSONException e) {
                                TARIFF_AMOUNT = 0;
                                TARIFF_PERCENT = "0";
                                TARIFF_MESSAGE = "";
                                TAXO_AMOUNT = 0;
                                TAXO_PERCENT = "0";
                                Logs.m(e.toString());
                            }
                            FROM_LOCATION = SERVER_LOCATION;
                            if (HomeFragment.HomeFragmentHandler != null) {
                                // HomeFragment gets message 15 and then 21 after a new pickup
                                // location.
                                HomeFragment.HomeFragmentHandler.sendEmptyMessage(15);
                                HomeFragment.HomeFragmentHandler.sendMessage(
                                        HomeFragment.HomeFragmentHandler.obtainMessage(21));
                            }
                        } else if (point.equals("to")) {
                            TO_LOCATION = SERVER_LOCATION;
                        } else if (point.equals("p1")) {
                            // For "p1" the location goes into the edited point of
                            // AppPrefs.NEW_ORDER, and the edit mark is cleared only when a point
                            // took it.
                            boolean res = AppPrefs.NEW_ORDER.setOrderPoint(street, building, SERVER_LOCATION);
                            if (res) AppPrefs.NEW_ORDER.setOrderPointNoEdit();
                        }
                        // Notification, log and route request run for any point tag once
                        // coordinates arrive, including tags other than the three handled above.
                        changedOrderData();
                        logOrderState();
                        Logs.m("[ROUTE] #");
                        getRoute();
                    }
                } catch (Exception e) {
                    Logs.m(e.toString());
                    locationFromGoogle(street, building, point, place_id);
                }
            }
        }).start();
    }

    /**
     * For the pickup, the device's current location is used when available; for other points
     * nothing changes apart from the log lines.
     */
    private void locationFromGoogle(String street, String building, String point, String place_id) {
        Logs.m("[FLOC] street: " + street);
        Logs.m("[FLOC] place_id: " + place_id);

        if (point.equals("from") && AppPrefs.location != null)
            FROM_LOCATION = new LatLng(AppPrefs.location.getLatitude(), AppPrefs.location.getLongitude());

        Logs.m("[FLOC] временно отключили этот метод");
    }

    /**
     * Forward-geocodes a typed street and building in the current city. The first precise hit becomes
     * the from or to location, as point ("from" or "to") says.
     */
    class LocationFromGoogleRunnable implements Runnable {
        final String street;
        final String building;
        final String point;

        LocationFromGoogleRunnable(final String street, final String building, final String point) {
            this.street = street;
            this.building = building;
            this.point = point;
        }

        @Override
        public void run() {
            try {
                // The query joins a country name, the city, the street and, when present, the
                // building with commas, and is URL-encoded below.
                String query = "Украина," + AppPrefs.CITY_NAME + "," + this.street;
                if (!this.building.equals("")) {
                    query = query + "," + this.building;
                }
                Order.this.GOOGLE_LOCATION = new LatLng(0.0, 0.0);
                final String key_param;
                // Unlike the reverse lookup, cities outside both lists send no key parameter.
                if (!AppPrefs.CITY_NAME.toUpperCase().equals("РОВНО") && !AppPrefs.CITY_NAME.toUpperCase().equals("КИЕВ") && !AppPrefs.CITY_NAME.toUpperCase().equals("КРИВОЙ РОГ") && !AppPrefs.CITY_NAME.toUpperCase().equals("ПОЛТАВА") && !AppPrefs.CITY_NAME.toUpperCase().equals("ЧЕРНОВЦЫ") && !AppPrefs.CITY_NAME.toUpperCase().equals("УЖГОРОД")) {
                    if (AppPrefs.CITY_NAME.toUpperCase().equals("НИКОЛАЕВ") || AppPrefs.CITY_NAME.toUpperCase().equals("ОДЕССА")) {
                        key_param = "&key=GOOGLE_API_KEY_1";
                    } else {
                        key_param = "";
                    }
                } else {
                    key_param = "&key=GOOGLE_API_KEY_2";
                }
                final URL url = new URL("https://maps.googleapis.com/maps/api/geocode/json?address=" + URLEncoder.encode(query, "utf-8") + "&language=RU" + key_param);
                Logs.m("[FLOC] address_quaery: " + query);
                final HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setConnectTimeout(AppPrefs.CONNECT_TIMEOUT);
                httpURLConnection.setReadTimeout(AppPrefs.READ_TIMEOUT);
                httpURLConnection.setRequestProperty("content-type", "application/x-www-form-urlencoded; charset=utf-8");
                final StringBuilder sb = new StringBuilder();
                final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
                while (true) {
                    final String line = bufferedReader.readLine();
                    if (line == null) {
                        break;
                    }
                    sb.append(line + "\n");
                }
                final String response = sb.toString();
                Logs.m("[GOOGLE API PAY] response: " + response);
                final String results = new JSONObject(response).getString("results");
                String address = "no find address";
                final JSONArray jsonArray = new JSONArray(results);
                int i = 0;
                while (i < jsonArray.length()) {
                    final JSONObject result = new JSONObject(jsonArray.getString(i));
                    final JSONArray components = new JSONArray(result.getString("address_components"));
                    // Short names of components 1, 0 and 2 form the label. Example: components
                    // "12", "Main St", "Centre" give "Main St 12 Centre".
                    if (components.length() > 2) {
                        address = new JSONObject(components.getString(1)).getString("short_name") + " " + new JSONObject(components.getString(0)).getString("short_name");
                        address += " " + new JSONObject(components.getString(2)).getString("short_name");
                    }
                    result.getString("place_id");
                    final JSONObject geometry = new JSONObject(result.getString("geometry"));
                    final String location_type = geometry.getString("location_type");
                    Logs.m("(O) location_type: " + location_type);
                    // Only precise results are accepted
                    if (!location_type.equals("ROOFTOP") && !location_type.equals("RANGE_INTERPOLATED")) {
                        ++i;
                        continue;
                    }
                    final JSONObject location = new JSONObject(geometry.getString("location"));
                    final String lat = location.getString("lat");
                    final String lng = location.getString("lng");
                    if (AppPrefs.isDigit(lat) && AppPrefs.isDigit(lng)) {
                        final LatLng point = new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
                        // A pickup must lie inside the city radius; a destination is taken without
                        // that check. The text passed on adds the typed street and building in
                        // brackets.
                        if (AppPrefs.CITY_CENTER_LIST.inRadiusCity(point) && this.point.equals("from")) {
                            Order.this.GOOGLE_LOCATION = point;
                            Order.this.FROM_LOCATION = Order.this.GOOGLE_LOCATION;
                            Order.this.setFromAddress(address + " (" + this.street + " " + this.building + ")", "", "", Order.this.GOOGLE_LOCATION);
                            Logs.m("[FLOC] formatted_address: " + address);
                        }
                        if (this.point.equals("to")) {
                            Order.this.GOOGLE_LOCATION = point;
                            Order.this.TO_LOCATION = Order.this.GOOGLE_LOCATION;
                            Order.this.setToAddress(address + " (" + this.street + " " + this.building + ")", "", "", Order.this.GOOGLE_LOCATION);
                            Logs.m("[FLOC] formatted_address: " + address);
                        }
                    }
                    Logs.m("[FLOC] LatLon: " + lat + "," + lng);
                    break;
                }
            }
            catch (Exception ex) {
                Order.this.GOOGLE_ADDRESS = "NO";
                Order.this.GOOGLE_LOCATION = new LatLng(0.0, 0.0);
                Logs.m("[FLOC] " + ex.toString());
            }
            // A zero latitude or longitude counts as no result. For the pickup this falls back to
            // the device location; for the destination it clears the destination and posts message
            // 38 with the address_no_correct text to MainActivity.
            if (Order.this.GOOGLE_LOCATION.latitude != 0.0 && Order.this.GOOGLE_LOCATION.longitude != 0.0) {
                if (this.point.equals("from")) {
                    Order.this.FROM_LOCATION = Order.this.GOOGLE_LOCATION;
                }
                if (this.point.equals("to")) {
                    Order.this.TO_LOCATION = Order.this.GOOGLE_LOCATION;
                }
                Logs.m("[FLOC] GOOGLE_LOCATION: " + Order.this.GOOGLE_LOCATION);
            }
            else {
                Logs.m("[FLOC] GOOGLE_LOCATION: " + Order.this.GOOGLE_LOCATION);
                if (this.point.equals("from") && AppPrefs.location != null) {
                    Order.this.FROM_LOCATION = new LatLng(AppPrefs.location.getLatitude(), AppPrefs.location.getLongitude());
                }
                if (this.point.equals("to")) {
                    Order.this.clearAddressToLocation();
                    MainActivity.MainActivityHandler.sendMessage(MainActivity.MainActivityHandler.obtainMessage(38, 0, 0, Order.this.context.getString(ua.fenromex.taxi.R.string.address_no_correct)));
                }
            }
            Order.this.changedOrderData();
            Order.this.logOrderState();
            Order.this.getRoute();
        }
    }

    /**
     * Sends pickup, intermediate point and destination to getRoutAsyncTask along with this order,
     * but only when both pickup and destination differ from (0,0); the intermediate point is
     * passed even when it is (0,0).
     */
    public void getRoute() {
        Logs.m("[ROUTE] getFromLocation() " + getFromLocation().toString() +
                " getToLocation() " + getToLocation().toString());
        if (!getFromLocation().equals(new LatLng(0, 0)) && !getToLocation().equals(new LatLng(0, 0))) {
            Logs.m("[ROUTE] РАСЧИТЫВАЮ МАРШРУТ");
            new getRoutAsyncTask(
                    getFromLocation().latitude, getFromLocation().longitude,
                    getToP1Location().latitude, getToP1Location().longitude,
                    getToLocation().latitude, getToLocation().longitude,
                    this, context).execute();
        } else Logs.m("[ROUTE] Не достаточно данных для расчета дистанции маршрута");
    }

    public String getPrice() {
        return this.PRICE_ROUTE;
    }

    public String getCalcPrice() {
        return PRICE_ROUTE;
    }

    /**
     * Needs both distance and time; e.g. "12345" shows as "12.345" with the default locale's
     * decimal mark. After clearOrderData, TIME_ROUTE is "", so "" is returned.
     */
    public String getDistanceString(Context context) {
        if (DISTANCE_ROUTE.equals("") || TIME_ROUTE.equals("")) return "";
        else
            return context.getString(R.string.distance_example,
                    String.format("%.3f", Double.parseDouble(DISTANCE_ROUTE) / 1000), TIME_ROUTE);
    }

    /**
     * Three fixed tariff names use the larger-car icon; every other tariff uses the standard one.
     */
    public Drawable getCartypeSrc(Context context) {
        int car_leg =
                getTarifName().equals("Универсал") ||
                        getTarifName().equals("Минивен") ||
                        getTarifName().equals("Грузовой") ?
                        R.drawable.car_min_small :
                        R.drawable.car_leg_small;
        return context.getDrawable(car_leg);
    }

    /**
     * Picks the selected or plain variant of the icon that the tariff name selects, with the same
     * three names as above.
     */
    public Drawable getCartypeSrc(Context context, String tariffName, boolean selected) {
        int car_min_select =
                selected ?
                        R.drawable.car_leg_small_selected :
                        R.drawable.car_leg_small;

        int car_min =
                tariffName.equals("Универсал") ||
                        tariffName.equals("Минивен") ||
                        tariffName.equals("Грузовой") ?
                        selected ? R.drawable.car_min_small_selected : R.drawable.car_min_small :
                        car_min_select;
        return context.getDrawable(car_min);
    }

    /**
     * Empties distance, time and price, calls remove on the shared AppPrefs.route and forgets it,
     * then sends messages 7 and 19 to HomeFragment; failures are only logged.
     */
    private void clearRouteData() {
        DISTANCE_ROUTE = "";
        TIME_ROUTE = "";
        PRICE_ROUTE = "";
        try {
            if (AppPrefs.route != null) {
                AppPrefs.route.remove();
                AppPrefs.route = null;
            }
            if (HomeFragment.HomeFragmentHandler != null) {
                HomeFragment.HomeFragmentHandler.sendEmptyMessage(7);
                HomeFragment.HomeFragmentHandler.sendEmptyMessage(19);
            }
        } catch (Exception e) {
            Logs.m(e.toString());
        }
    }

    /**
     * Posts message 2 with obj true to MainActivity, if its handler exists; this is how every
     * order change reaches the screen.
     */
    public void changedOrderData() {
        if (MainActivity.MainActivityHandler != null) {
            MainActivity.MainActivityHandler.sendMessage(MainActivity.MainActivityHandler.obtainMessage(
                    2, 0, 0, true));
        }
    }

    /**
     * Stores the parsed value only when it is below AppPrefs.DISTANCE_ROUTE_MAX_LENGHT; otherwise,
     * and for text that does not parse, stores "". Example: "1500" is stored as "1500.0", because
     * Double.toString always writes a decimal part.
     */
    public void setDistanceRoute(String distance_str) {
        try {
            double km = Double.parseDouble(distance_str);
            if (km < AppPrefs.DISTANCE_ROUTE_MAX_LENGHT)
                this.DISTANCE_ROUTE = Double.toString(km);
            else this.DISTANCE_ROUTE = "";
        } catch (NumberFormatException e) {
            this.DISTANCE_ROUTE = "";
        }
    }

    public String getDistanceRoute() {
        return this.DISTANCE_ROUTE;
    }

    /**
     * Builds "street, d. building, p. entrance" with the resource abbreviations and adds the "d. "
     * prefix only when the building text lacks it. Example: "Main", "5", "2" give "Main, <d>. 5,
     * <p>. 2". With no building, the street is returned alone and the entrance is ignored.
     */
    public static String setAddresLine(String to_street, String to_building, String to_entrance, Context context) {
        Resources resources = context.getResources();
        if (to_building != null && !to_building.equals(""))
            if (to_entrance != null && !to_entrance.equals(""))
                if (to_building.indexOf(resources.getString(R.string.d) + ". ") == -1)
                    to_street = to_street + ", " + resources.getString(R.string.d) + ". " + to_building + ", " + resources.getString(R.string.p) + ". " + to_entrance;
                else to_street = to_street + ", " + to_building + ", " + resources.getString(R.string.p) + ". " + to_entrance;
            else if (to_building.indexOf(resources.getString(R.string.d) + ". ") == -1)
                to_street = to_street + ", " + resources.getString(R.string.d) + ". " + to_building;
            else to_street = to_street + ", " + to_building;
        return to_street;
    }

    /**
     * Formats the pickup; a missing street or the placeholder street gives the placeholder text.
     * Unlike setAddresLine, the building prefix is always added.
     */
    public String setAddressLine(Context context) {
        Resources resources = context.getResources();
        String from_street = getFromStreet();
        String from_building = getFromBuilding();
        String from_entrance = getFromEntrance();
        String adres_line = "";
        if (from_street != null && !from_street.equals("") && !from_street.equals(context.getString(R.string.address_not_found))) {
            adres_line = from_street == null || from_street.equals("") ? "" : from_street;
            adres_line =
                    (from_building != null && !from_building.equals(""))
                            ?
                            adres_line
                                    + ", " + resources.getString(R.string.d) + ". "
                                    + from_building
                            :
                            adres_line;
            adres_line =
                    (from_entrance != null && !from_entrance.equals(""))
                            ?
                            adres_line
                                    + ", " + resources.getString(R.string.p) + ". "
                                    + from_entrance
                            :
                            adres_line;
        } else adres_line = context.getString(R.string.address_not_found);

        return adres_line;
    }

    /**
     * With an entrance, the "d. " prefix is added without checking the building text; without one,
     * it is added only when missing. An empty result becomes the "select address" prompt.
     */
    public String setAddresLineTo(Context context) {
        String to_street = getToStreet();
        String to_building = getToBuilding();
        String to_entrance = getToEntrance();
        Resources resources = context.getResources();
        if (to_building != null && !to_building.equals(""))
            if (to_entrance != null && !to_entrance.equals(""))
                to_street =
                        to_street + ", " + resources.getString(R.string.d) + ". " + to_building + ", " + resources.getString(R.string.p) + ". " + to_entrance;
            else if (to_building.indexOf(resources.getString(R.string.d) + ". ") == -1)
                to_street =
                        to_street + ", " + resources.getString(R.string.d) + ". " + to_building;
            else to_street = to_street + ", " + to_building;
        if (to_street.equals("")) to_street = context.getResources().getString(R.string.select_address_to);
        return to_street;
    }

    public void getPrintOrderPoints() {
        for (int i = 0; i < ORDER_POINTS.size(); i++) {
            Logs.m("[ROUTE] --------------------------------\nORDER_POINT: " + ORDER_POINTS.get(i).getP_STREET() + " "
                    + ORDER_POINTS.get(i).getP_BUILDING() + " " +
                    ORDER_POINTS.get(i).getP_LOCATION() + " " + ORDER_POINTS.get(i).getP_EDIT());
        }
    }

    /**
     * Formats the first point marked for editing, or returns the "select address" prompt when none
     * is marked.
     */
    public String setAddresLineOrderPoint(Context context) {
        String to_street = "";
        String to_building = "";
        for (int i = 0; i < ORDER_POINTS.size(); i++) {
            if (ORDER_POINTS.get(i).getP_EDIT()) {
                to_street = ORDER_POINTS.get(i).getP_STREET();
                to_building = ORDER_POINTS.get(i).getP_BUILDING();
                Logs.m("[ROUTE] getP_EDIT: " + ORDER_POINTS.get(i).getP_EDIT());
                Logs.m("[ROUTE] getP_STREET: " + ORDER_POINTS.get(i).getP_STREET());
                Logs.m("[ROUTE] getP_LOCATION: " + ORDER_POINTS.get(i).getP_LOCATION());
                break;
            }
        }
        Resources resources = context.getResources();
        if (to_building != null && !to_building.equals(""))
            if (to_building.indexOf(resources.getString(R.string.d) + ". ") == -1)
                to_street =
                        to_street + ", " + resources.getString(R.string.d) + ". " + to_building;
            else to_street = to_street + ", " + to_building;
        if (to_street.equals("")) to_street = context.getResources().getString(R.string.select_address_to);
        return to_street;
    }

    /**
     * Reads AppPrefs.NEW_ORDER rather than this order and returns the first marked index, or -1
     * when no point is marked.
     */
    public int getEditOrderPoint() {
        for (int i = 0; i < AppPrefs.NEW_ORDER.ORDER_POINTS.size(); i++) {
            if (AppPrefs.NEW_ORDER.ORDER_POINTS.get(i).getP_EDIT())
                return i;
        }
        return -1;
    }

    private void getPlaceById() {
    }
}
