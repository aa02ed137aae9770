/*
 * Backs a list of past taxi orders and account events (event, bonus and credit-card entries) with
 * nineteen parallel lists that hold one slot per row. addItem and insertItem fill every list at
 * once, and getView reads slot `position` of each to fill a history_list row. Order rows get a
 * route, price, driver, rating and a popup menu. The menu actions load the stored order by id
 * through AppPrefs and then either edit shared AppPrefs orders or post numbered messages to the
 * MainActivity and HomeFragment handlers.
 */
package ua.fenromex.taxi.Elements;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.ArrayList;

import ua.fenromex.taxi.Common.AppPrefs;
import ua.fenromex.taxi.Common.Logs;
import ua.fenromex.taxi.Common.getCompleteRoutAsyncTask;
import ua.fenromex.taxi.Fragments.HomeFragment;
import ua.fenromex.taxi.MainActivity;
import ua.fenromex.taxi.Order;
import ua.fenromex.taxi.R;

/**
 * Row i is made of element i of every list, so all lists must keep the same length; each method
 * that adds or removes rows touches every list.
 */
public class HistoryAdapter extends BaseAdapter {

    String 		filter = "";
    /**
     * Order id for each row, used as the item id, as the rating tag and as the key for every
     * popup-menu action; 0 when the caller passed a value below 1.
     */
    private ArrayList<Integer> index 	= new ArrayList<Integer>();
    private ArrayList<String> date 		= new ArrayList<String>();
    private ArrayList<String> phone 	= new ArrayList<String>();
    private ArrayList<String> street 	= new ArrayList<String>();
    private ArrayList<String> building 	= new ArrayList<String>();
    private ArrayList<String> entrance 	= new ArrayList<String>();
    private ArrayList<Integer> rating 	= new ArrayList<Integer>();
    private ArrayList<String> car_time 	= new ArrayList<String>();
    private ArrayList<String> to_street 	= new ArrayList<String>();
    private ArrayList<String> to_building 	= new ArrayList<String>();
    private ArrayList<String> tariff 	= new ArrayList<String>();
    private ArrayList<String> driver 	= new ArrayList<String>();
    private ArrayList<String> car 		= new ArrayList<String>();
    /**
     * Per-row flag that starts false on each add or insert and is read and written only through
     * getDetails and setDetails.
     */
    private ArrayList<Boolean> details 	= new ArrayList<Boolean>();
    private ArrayList<String> options 	= new ArrayList<String>();
    /**
     * Picks how getView lays out the row: "event", "bonus" and "credit_card" get the short layout,
     * and any other value gets the full order layout.
     */
    private ArrayList<String> status 	= new ArrayList<String>();
    private ArrayList<String> item_title 		= new ArrayList<String>();
    private ArrayList<String> false_flag 		= new ArrayList<String>();
    /**
     * Order price as a numeric string that getView divides by 100 before showing it.
     */
    private ArrayList<String> taxo_summ 		= new ArrayList<String>();

    Context context;
    LayoutInflater lInflater;


    /**
     * The context is kept for string resources, AppPrefs order lookups and the popup menu anchor.
     */
    public HistoryAdapter(Context context) {
        this.context = context;
        lInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setFilter(String string){
        this.filter = string;
    }

    /**
     * Appends one row. Null strings become "" so getView can call equals on them. A null sum
     * becomes "0", and a rating that is missing, not numeric or below 1 is stored as 0. The
     * item_title argument is stored as given.
     */
    public void addItem(int ind, String d, String p, String s, String b, String e, String c, String cr, String r, String status, String item_title, String opt,String f_flag,String car_t,String to_street,String to_building,String tariff,String sum_taxo) {
        // Clamps ids of 0 or below to 0, so every order without an id shares id 0.
        if(ind<1) ind = 0;
        if(d==null) d = "";
        if(p==null) p = "";
        if(s==null) s = "";
        if(b==null) b = "";
        if(e==null) e = "";
        if(c==null) c = "";
        if(c==null) c = "";
        if(cr==null) cr = "";
        if(f_flag==null) f_flag = "";
        if(car_t==null) car_t = "";
        if(to_building==null) to_building = "";
        if(to_street==null) to_street = "";
        if(tariff==null) tariff = "";
        if(sum_taxo==null) sum_taxo = "0";
        // Short-circuit order matters: isDigit never sees null, and parseInt only runs after the
        // value has passed the null and isDigit checks.
        if(r==null || !AppPrefs.isDigit(r) || Integer.parseInt(r)<1) r = "0";
        if(status==null) status = "";
        if(opt==null) opt = "";
        index.add(ind);
        date.add(d);
        phone.add(p);
        street.add(s);
        building.add(b);
        entrance.add(e);
        rating.add(Integer.parseInt(r));
        driver.add(c);
        car.add(cr);
        details.add(false);
        this.status.add(status);
        item_title.split(" ");
        this.item_title.add(item_title);
        options.add(opt);
        false_flag.add(f_flag);
        car_time.add(car_t);
        this.tariff.add(tariff);
        this.to_building.add(to_building);
        this.to_street.add(to_street);
        this.taxo_summ.add(sum_taxo);
    }

    /**
     * Inserts the row at list position `ind` and also stores `ind` as its id, so `ind` must lie
     * between 0 and getCount() or ArrayList.add throws IndexOutOfBoundsException; with 3 rows, ind
     * 0 puts the new row first. Unlike addItem, sum_taxo and item_title are stored as given.
     */
    public void insertItem(int ind, String d, String p, String s, String b, String e, String c, String cr, String r, String status, String item_title, String opt,String f_flag,String car_t,String to_street,String to_building,String tariff,String sum_taxo) {
        if(ind<1) ind = 0;
        if(d==null) d = "";
        if(p==null) p = "";
        if(s==null) s = "";
        if(b==null) b = "";
        if(e==null) e = "";
        if(c==null) c = "";
        if(c==null) c = "";
        if(cr==null) cr = "";
        if(f_flag==null) f_flag = "";
        if(car_t==null) car_t = "";
        if(to_building==null) to_building = "";
        if(to_street==null) to_street = "";
        if(tariff==null) tariff = "";
        if(r==null || !AppPrefs.isDigit(r) || Integer.parseInt(r)<1) r = "0";
        if(status==null) status = "";
        if(opt==null) opt = "";

        index.add(ind, ind);
        date.add(ind, d);
        phone.add(ind, p);
        street.add(ind, s);
        building.add(ind, b);
        entrance.add(ind, e);
        rating.add(ind, Integer.parseInt(r));
        driver.add(ind, c);
        car.add(ind, cr);
        details.add(ind, false);
        this.status.add(ind, status);
        this.item_title.add(ind, item_title);
        options.add(ind, opt);
        false_flag.add(ind, f_flag);
        car_time.add(ind, car_t);
        this.tariff.add(ind, tariff);
        this.taxo_summ.add(ind, sum_taxo);
        this.to_building.add(ind, to_building);
        this.to_street.add(ind, to_street);
    }


    /**
     * Uses the date list as the row count, which holds only while all parallel lists have equal
     * length.
     */
    public int getCount() {
        return date.size();
    }

    /**
     * Public alias that lets callers refresh the list after a batch of addItem or deleteAllItem
     * calls.
     */
    public void notifySetChanged()
    {
        notifyDataSetChanged();
    }
    /**
     * removeAll with the list itself as the argument removes every element, so each list ends up
     * empty and the lengths stay equal.
     */
    public void deleteAllItem() {
        index.removeAll(index);
        date.removeAll(date);
        phone.removeAll(phone);
        street.removeAll(street);
        building.removeAll(building);
        entrance.removeAll(entrance);
        driver.removeAll(driver);
        car.removeAll(car);
        rating.removeAll(rating);
        details.removeAll(details);
        status.removeAll(status);
        item_title.removeAll(item_title);
        options.removeAll(options);
        car_time.removeAll(car_time);
        false_flag.removeAll(false_flag);
        to_street.removeAll(to_street);
        to_building.removeAll(to_building);
        tariff.removeAll(tariff);
        taxo_summ.removeAll(taxo_summ);
    }

    /**
     * Returns no row object, so callers must use the typed getters such as getStreet or getRating
     * instead.
     */
    public Object getItem(int position) {
        return null;
    }

    /**
     * Returns the stored order id, not the position, for example 0 for rows added with an id below
     * 1.
     */
    public long getItemId(int position) {
        return index.get(position);
    }

    public String getDate(int position) {
        return date.get(position);
    }

    public Boolean getDetails(int position) {
        return details.get(position);
    }

    public void setDetails(int position, boolean op) {
        details.set(position, op);
    }
    public String getStreet(int position) {
        return street.get(position);
    }

    public String getBuilding(int position) {
        return building.get(position);
    }

    public String getDriver(int position) {
        return driver.get(position);
    }

    public String getCar(int position) {
        return car.get(position);
    }

    public String getStatus(int position) {
        return status.get(position);
    }

    public String getItemTitle(int position) {
        return item_title.get(position);
    }

    public String getEntrance(int position) {
        return entrance.get(position);
    }

    public String getToBuilding(int position) {
        return to_building.get(position);
    }

    public String getToStreet(int position) {
        return to_street.get(position);
    }

    public String getTariff(int position) {
        return tariff.get(position);
    }
    public String getTaxoSumm(int position) {
        return taxo_summ.get(position);
    }
    public int getRating(int position) {
        return rating.get(position);
    }

    /**
     * Fills one row from slot `position` of every list, reusing convertView when the ListView
     * supplies one. Listeners are attached again on every bind so that a recycled view acts on the
     * current position.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {

        View view = convertView;

        if (view == null) {
            view = lInflater.inflate(R.layout.history_list, null);
        }

        LinearLayout orderStatusLayout				= (LinearLayout) view.findViewById(R.id.la_order_status);
        final LinearLayout la_open_details				= (LinearLayout) view.findViewById(R.id.la_open_details);
        final LinearLayout la_order_details				= (LinearLayout) view.findViewById(R.id.la_order_details);
        final LinearLayout la_rating				= (LinearLayout) view.findViewById(R.id.la_rating);
        final TextView tv_more_details				= (TextView) view.findViewById(R.id.tv_more_details);
        final TextView tv_hide_details				= (TextView) view.findViewById(R.id.tv_hide_details);
        final TextView order_address_title				= (TextView) view.findViewById(R.id.order_address_title);
        final TextView order_address				= (TextView) view.findViewById(R.id.order_address);
        final TextView tv_whence_address			= (TextView) view.findViewById(R.id.tv_whence_address);
        final TextView tv_where_address				= (TextView) view.findViewById(R.id.tv_where_address);
        final TextView tv_comment					= (TextView) view.findViewById(R.id.tv_comment);
        final TextView date_time					= (TextView) view.findViewById(R.id.date_time);
        final TextView tv_order_date				= (TextView) view.findViewById(R.id.tv_order_date);
        final TextView tv_driver					= (TextView) view.findViewById(R.id.tv_driver);
        final TextView order_status					= (TextView) view.findViewById(R.id.order_status);
        final TextView tv_car						= (TextView) view.findViewById(R.id.tv_car);
        final TextView tv_order_summ				= (TextView) view.findViewById(R.id.tv_order_summ);
        final ImageView img_order_menu				= (ImageView) view.findViewById(R.id.img_order_menu);
        final ImageView popup_info_btn				= (ImageView) view.findViewById(R.id.popup_info_btn);
        final RatingBar rating_bar					= (RatingBar) view.findViewById(R.id.rating_bar);

        // Caps the bar at five steps, matching the rating values, where 0 means not rated.
        rating_bar.setMax(5);

        img_order_menu.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showPopupMenu(view, position);
            }
        });

        // Reads the tag when the click happens, not when the row is bound, so the click uses
        // whatever order id the row was last tagged with.
        la_rating.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logs.m("[LG] order number: "+la_rating.getTag());
                // The tag holds an Integer id; it goes through toString and parseLong and is
                // posted as message 9 with the id as a Long object.
                MainActivity.MainActivityHandler.sendMessage(MainActivity.MainActivityHandler.obtainMessage(9,0,0,Long.parseLong(la_rating.getTag().toString())));
            }
        });

        // Swaps the collapsed block for the detail block inside this row only; the adapter's lists
        // do not change.
        tv_more_details.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Logs.m("[LG] item: "+position);
                la_open_details.setVisibility(View.GONE);
                la_order_details.setVisibility(View.VISIBLE);

            }
        });
        tv_hide_details.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Logs.m("[LG] item: "+position);
                la_open_details.setVisibility(View.VISIBLE);
                la_order_details.setVisibility(View.GONE);

            }
        });

        // Event, bonus and card rows share one layout: no detail link, no menu, a multi-line text
        // from options, and the title as the status.
        if(status.get(position).equals("event")){
            tv_car.setText(options.get(position));
            popup_info_btn.setImageResource(R.drawable.event);
            tv_more_details.setVisibility(View.GONE);
            tv_order_date.setText(AppPrefs.getDate(date.get(position)));
            order_status.setText(item_title.get(position));
            order_address_title.setVisibility(View.GONE);
            order_address.setSingleLine(false);
            order_address.setText(options.get(position));
            date_time.setText(AppPrefs.getDate(date.get(position)));
            img_order_menu.setVisibility(View.GONE);
        } else
        if(status.get(position).equals("bonus")){
            tv_car.setText(options.get(position));
            // A bonus title containing that literal text gets the plus icon; any other bonus title
            // gets the minus icon.
            if(item_title.get(position).indexOf("Начислено")!=-1) {
                popup_info_btn.setImageResource(R.drawable.bonus_plus);
            }
            else {
                popup_info_btn.setImageResource(R.drawable.bonus_minus);}

            tv_more_details.setVisibility(View.GONE);
            tv_order_date.setText(AppPrefs.getDate(date.get(position)));
            order_status.setText(item_title.get(position));
            order_address_title.setVisibility(View.GONE);
            order_address.setSingleLine(false);
            order_address.setText(options.get(position));
            date_time.setText(AppPrefs.getDate(date.get(position)));
            img_order_menu.setVisibility(View.GONE);
        } else
        if(status.get(position).equals("credit_card")){
            tv_car.setText(options.get(position));
            popup_info_btn.setImageResource(R.drawable.credit_card_history);
            tv_more_details.setVisibility(View.GONE);
            tv_order_date.setText(AppPrefs.getDate(date.get(position)));
            order_status.setText(item_title.get(position));
            order_address_title.setVisibility(View.GONE);
            order_address.setSingleLine(false);
            order_address.setText(options.get(position));
            date_time.setText(AppPrefs.getDate(date.get(position)));
            img_order_menu.setVisibility(View.GONE);
        } else {

            // Only order rows are tagged with their id, which the rating click handler parses.
            la_rating.setTag(index.get(position));
            img_order_menu.setVisibility(View.VISIBLE);
            order_address_title.setVisibility(View.VISIBLE);
            date_time.setText(AppPrefs.getDate(date.get(position)));
            // The pickup line includes the entrance, while the destination passes "" because no
            // destination entrance is stored.
            tv_whence_address.setText(Order.setAddresLine(street.get(position),building.get(position),entrance.get(position),context));
            tv_where_address.setText(Order.setAddresLine(to_street.get(position),to_building.get(position),"",context));
            order_address.setSingleLine(true);
            order_address.setText(Order.setAddresLine(street.get(position),building.get(position),entrance.get(position),context));
            tv_comment.setText(options.get(position));
            tv_order_date.setText(AppPrefs.getDate(date.get(position)));
            tv_driver.setText(driver.get(position));
            tv_car.setText(car.get(position));
            // The stored sum is treated as hundredths: "1250" shows as 12 followed by the grn
            // string, with integer division dropping the remainder. A sum that fails isDigit shows
            // 0.
            if(AppPrefs.isDigit(taxo_summ.get(position)))
                tv_order_summ.setText(String.valueOf(Integer.parseInt(taxo_summ.get(position)) / 100)+" "+context.getResources().getString(R.string.grn));
            else tv_order_summ.setText("0 "+context.getResources().getString(R.string.grn));
            rating_bar.setRating(rating.get(position));

            tv_more_details.setVisibility(View.VISIBLE);

            // The rating block shows only when a driver is recorded and the status string differs
            // from the order_false resource text.
            if(!driver.get(position).equals("") && !status.get(position).equals(context.getResources().getString(R.string.order_false))) {
                la_rating.setVisibility(View.VISIBLE);
            } else {

                la_rating.setVisibility(View.GONE);
            }

            // Status text and icon are set only when the inflated layout contains la_order_status.
            if(orderStatusLayout != null){
                order_status.setText(item_title.get(position));

                // Titles are matched against localized resource strings. A title equal to
                // order_false is shown as the order_canceled text, and any other non-empty title
                // gets the active icon.
                if(item_title.get(position).equals(context.getResources().getString(R.string.order_finished))) {
                    order_status.setText(context.getResources().getString(R.string.order_finished));
                    popup_info_btn.setImageResource(R.drawable.order_complete);
                }
                else if(item_title.get(position).equals(context.getResources().getString(R.string.order_false))) {
                    order_status.setText(context.getResources().getString(R.string.order_canceled));
                    popup_info_btn.setImageResource(R.drawable.order_refuse);
                }
                else if(!item_title.get(position).equals(""))
                    popup_info_btn.setImageResource(R.drawable.order_active);
            }
        }
        // Each bind resets the row to collapsed, so an expanded row folds back when it is scrolled
        // out and redrawn.
        la_open_details.setVisibility(View.VISIBLE);
        la_order_details.setVisibility(View.GONE);
        return view;
    }

    /**
     * Builds a menu for the order at `position`. The click listener tells items apart by their
     * title text, because every item shares the same group and item id.
     */
    private void showPopupMenu(View view, final int position) {
        PopupMenu popup = new PopupMenu(context, view);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {

                if(item.getTitle().toString().equals(context.getString(R.string.history_as_favorites))){
                    editTemplete(index.get(position));
                } else if(item.getTitle().toString().equals(context.getString(R.string.repeat_order))){
                    // While AppPrefs.ACTIVE_ORDER is "active" or "confirm", the order is not
                    // repeated: CONTROL_STATE is set and message 8 goes to MainActivity instead.
                    if((AppPrefs.ACTIVE_ORDER != null && AppPrefs.ACTIVE_ORDER.getOrderStatus().equals("active"))
                            || (AppPrefs.ACTIVE_ORDER != null && AppPrefs.ACTIVE_ORDER.getOrderStatus().equals("confirm"))) {
                        AppPrefs.CONTROL_STATE = true;
                        MainActivity.MainActivityHandler.sendMessage(MainActivity.MainActivityHandler.obtainMessage(8, 0));
                    } else repeatOrder(index.get(position));
                } else if(item.getTitle().toString().equals(context.getString(R.string.btn_bonus_payed))){
                    // Bonus and card payment are posted as messages 14 and 15, each carrying the
                    // order id as a Long.
                    MainActivity.MainActivityHandler.sendMessage(MainActivity.MainActivityHandler.obtainMessage(14,0,0,Long.valueOf(index.get(position))));
                } else if(item.getTitle().toString().equals(context.getString(R.string.card_payed))){
                    MainActivity.MainActivityHandler.sendMessage(MainActivity.MainActivityHandler.obtainMessage(15,0,0,Long.valueOf(index.get(position))));
                } else if(item.getTitle().toString().equals(context.getString(R.string.rout_on_map_nocaps))){
                    // Starts a new task for each tap, built from the order id and the context, to
                    // fetch the completed route.
                    new getCompleteRoutAsyncTask(index.get(position),context).execute();
                } else if(item.getTitle().toString().equals(context.getString(R.string.refuse_order))){
                    // Refusal posts message 43 with the stored order data, not its id.
                    MainActivity.MainActivityHandler.sendMessage(MainActivity.MainActivityHandler.obtainMessage(43,0,0,AppPrefs.getOrderByID(context,index.get(position))));
                }
                // Returning false reports the click as not consumed to PopupMenu.
                return false;
            }
        });

        // Loads the stored order to compare its number and status; these decide which optional
        // items appear.
        Order temp = new Order(context);
        temp.setOrderData(AppPrefs.getOrderByID(context,index.get(position)));
        String activeOrderId = AppPrefs.getLastActualOrder(context).getOrderNumber();
        String selectedOrderID = temp.getOrderNumber();
        popup.getMenu().add(R.id.menugroup2, R.id.menu6, 1, context.getString(R.string.history_as_favorites));
        popup.getMenu().add(R.id.menugroup2, R.id.menu6, 2, context.getString(R.string.repeat_order));
        // Bonus and card payment are offered only when this row's order number equals the number
        // of AppPrefs.getLastActualOrder.
        if(activeOrderId.equals(selectedOrderID)) {
            popup.getMenu().add(R.id.menugroup2, R.id.menu6, 3, context.getString(R.string.btn_bonus_payed));
            popup.getMenu().add(R.id.menugroup2, R.id.menu6, 4, context.getString(R.string.card_payed));
        }
        popup.getMenu().add(R.id.menugroup2, R.id.menu6, 5, context.getString(R.string.rout_on_map_nocaps));
        // The refuse item appears only for a stored status of exactly "active".
        if(temp.getOrderStatus().equals("active")) {
            popup.getMenu().add(R.id.menugroup2, R.id.menu6, 6, R.string.refuse_order);
        }
        popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu popupMenu) {

            }
        });
        popup.show();
    }

    /**
     * Copies the stored order into AppPrefs.NEW_ORDER with options cleared and preorder time set
     * to 0. HomeFragment is switched to its second state and sent message 14 with false only if
     * its handler exists.
     */
    public void editTemplete(int id){
        AppPrefs.NEW_ORDER.setOrderData(AppPrefs.getOrderByID(context,id));
        AppPrefs.NEW_ORDER.setOptions("");
        AppPrefs.NEW_ORDER.setTimePredvar(0);
        if(HomeFragment.HomeFragmentHandler != null){
            HomeFragment.REPEAT_ORDER = true;
            HomeFragment.setSecondState();
            HomeFragment.HomeFragmentHandler.sendMessage(HomeFragment.HomeFragmentHandler.obtainMessage(14, false));
        }
    }

    /**
     * Clears both shared orders, rebuilds a copy of the stored order with driver, car, sum and
     * ratio reset and the actual time set to now, stores it in NEW_ORDER, and then asks
     * MainActivity, via message 8, to show it.
     */
    public void repeatOrder(int id){
        AppPrefs.NEW_ORDER.clearOrderData();
        AppPrefs.ACTIVE_ORDER.clearOrderData();
        Order temp = new Order(context);
        temp.setOrderData(AppPrefs.getOrderByID(context,id));
        // Each value is set from the order's own getters, so the copy keeps the same pickup,
        // options, number and tariff.
        temp.setFromAddress(temp.getFromStreet(), temp.getFromBuilding(),temp.getFromEntrance(),temp.getFromLocation());
        temp.setOptions(temp.getOptions());
        temp.setOrderNumber(temp.getOrderNumber());
        // Marks the repeated order as manually assigned.
        temp.setOrderAssigned("manual");
        temp.setTarifName(temp.getTarifName());
        temp.setActualTime(System.currentTimeMillis());
        temp.setTimePredvar(0);
        temp.setCarModel("");
        temp.setOrderDriver("");
        temp.setTaxoSum("0");
        temp.setTaxoRatio("0");

        Logs.m("[RPTO] ADDRESS: "+temp.getFromStreet());
        AppPrefs.NEW_ORDER.setOrderData(temp);
        // NEW_ORDER is filled before the message is sent, so the receiver reads the repeated
        // order.
        MainActivity.MainActivityHandler.sendMessage(MainActivity.MainActivityHandler.obtainMessage(8, 0));
        if(HomeFragment.HomeFragmentHandler != null){
            HomeFragment.REPEAT_ORDER = true;
            HomeFragment.setSecondState();
        }
    }

}
