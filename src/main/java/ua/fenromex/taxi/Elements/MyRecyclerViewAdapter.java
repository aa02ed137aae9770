/*
 * Backs a RecyclerView that lists taxi tariffs, each with a price and an icon that differs by
 * selection state. Each row is spread across parallel lists at one shared index. initItem fills
 * those lists from the local "tarifs" table and then prices them with setPriceFromTariffValues.
 * setPriceFromTariff can instead recompute prices from the per-km and load columns plus the
 * order's percent and amount surcharges. Both pricing methods read AppPrefs.NEW_ORDER, and
 * setPriceFromTariffValues also writes to it. At most one row is normally selected: setSelected
 * clears every other flag, while getSelected and getPrice read the selection back for the caller.
 */
package ua.fenromex.taxi.Elements;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.fenromex.taxi.Common.AppPrefs;
import ua.fenromex.taxi.Common.Logs;
import ua.fenromex.taxi.DbHelper;
import ua.fenromex.taxi.R;

public class MyRecyclerViewAdapter extends RecyclerView.Adapter<MyRecyclerViewAdapter.ViewHolder> {

    /**
     * One list per column, all indexed by row position; initItem, addItem and clearAllItem change
     * every list together so that any index is valid in all of them.
     */
    private List<String> tariffName = new ArrayList<>();
    private List<String> tariffPrice = new ArrayList<>();
    private List<String> tariffMin = new ArrayList<>();
    private List<String> tariffLoad = new ArrayList<>();
    private List<String> tariffKm = new ArrayList<>();
    private List<String> tariffStand = new ArrayList<>();
    private List<Boolean> t_selected = new ArrayList<>();
    /**
     * Kept as a string and parsed as a double during pricing; the pricing methods replace it with
     * the order's route distance, or "0" when that is empty.
     */
    private String distanceRoute = "-1";
    private LayoutInflater mInflater;
    private ItemClickListener mClickListener;
    Context context;

    public MyRecyclerViewAdapter(Context context) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;

        if (!AppPrefs.NEW_ORDER.getDistanceRoute().equals("")) {
            distanceRoute = AppPrefs.NEW_ORDER.getDistanceRoute();
        }

        // initItem clears the lists and reloads them from the database, so an adapter built twice
        // never shows duplicated rows.
        initItem();
        notifyDataSetChanged();
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.recyclerview_item, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the view and textview in each row
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Reads every parallel list at this position, so addItem adds to each of them.
        holder.txt_tName.setText(tariffName.get(position));

        // A ratio above 1 appends an extra string after the amount; a ratio of exactly 1 shows
        // only the currency sign and the price.
        if (AppPrefs.NEW_ORDER.getTariffRatio() > 1) {
            holder.txt_tPrice.setText(context.getString(R.string.grn_symbol)+" "+tariffPrice.get(position)+" "+context.getString(R.string.tariff_increased_3));
        } else {
            holder.txt_tPrice.setText(context.getString(R.string.grn_symbol)+" "+tariffPrice.get(position));
        }

        // A selected row gets the "_sel" icon variant, a card elevation of 8 and, when the order
        // carries a tariff message, the info icon. "Доставка" and "автопилот" use the same
        // drawable in both states.
        if (t_selected.get(position)) {



            // The first check and the minivan check match a substring case-insensitively;
            // "межгород" needs an exact case-insensitive match, and the other names must match
            // exactly. Any other name, or another spelling, falls through to the standard car
            // icon.
            if (tariffName.get(position).toLowerCase().indexOf("грузовой")>-1){
                holder.img_tariff_car.setImageDrawable(context.getDrawable(R.drawable.t_gruz_sel));
            } else if (tariffName.get(position).equals("бизнес") || tariffName.get(position).toLowerCase().equals("межгород")){
                holder.img_tariff_car.setImageDrawable(context.getDrawable(R.drawable.t_business_car_sel));
            } else if(tariffName.get(position).equals("Доставка")) {
                holder.img_tariff_car.setImageDrawable(context.getDrawable(R.drawable.t_delivery));
            } else if(tariffName.get(position).equals("5человек стандарт") || tariffName.get(position).toLowerCase().indexOf("минивен") >-1) {
                holder.img_tariff_car.setImageDrawable(context.getDrawable(R.drawable.t_m_bus_sel));
            } else if(tariffName.get(position).equals("автопилот")) {
                holder.img_tariff_car.setImageDrawable(context.getDrawable(R.drawable.t_autopilot));
            } else if(tariffName.get(position).equals("Универсал")) {
                    holder.img_tariff_car.setImageDrawable(context.getDrawable(R.drawable.t_universal_car_sel));
            } else if(tariffName.get(position).equals("Эконом")) {
                holder.img_tariff_car.setImageDrawable(context.getDrawable(R.drawable.t_lite_car_sel));
            } else {
                holder.img_tariff_car.setImageDrawable(context.getDrawable(R.drawable.t_standart_car_sel));
            }


            holder.cv_tariff_item.setCardElevation(8);
                if (!AppPrefs.NEW_ORDER.getTariffMessage().equals("")) {
                    holder.img_tariff_info.setVisibility(View.VISIBLE);
                } else {
                    holder.img_tariff_info.setVisibility(View.GONE);
                }
        } else {
            // This mirrors the selected-branch chain with the plain drawables, so a change to name
            // matching must be made in both chains.
            if (tariffName.get(position).toLowerCase().indexOf("грузовой")>-1){
                holder.img_tariff_car.setImageDrawable(context.getDrawable(R.drawable.t_gruz));
            } else if (tariffName.get(position).equals("бизнес") || tariffName.get(position).toLowerCase().equals("межгород")){
                holder.img_tariff_car.setImageDrawable(context.getDrawable(R.drawable.t_business_car));
            } else if(tariffName.get(position).equals("Доставка")) {
                holder.img_tariff_car.setImageDrawable(context.getDrawable(R.drawable.t_delivery));
            } else if(tariffName.get(position).equals("5человек стандарт") || tariffName.get(position).toLowerCase().indexOf("минивен") >-1) {
                holder.img_tariff_car.setImageDrawable(context.getDrawable(R.drawable.t_m_bus));
            } else if(tariffName.get(position).equals("автопилот")) {
                holder.img_tariff_car.setImageDrawable(context.getDrawable(R.drawable.t_autopilot));
            } else if(tariffName.get(position).equals("Универсал")) {
                holder.img_tariff_car.setImageDrawable(context.getDrawable(R.drawable.t_universal_car));
            } else if(tariffName.get(position).equals("Эконом")) {
                holder.img_tariff_car.setImageDrawable(context.getDrawable(R.drawable.t_lite_car));
            } else {
                holder.img_tariff_car.setImageDrawable(context.getDrawable(R.drawable.t_standart_car));
            }
            // The elevation and the info-icon visibility are set on every bind, because recycled
            // holders keep the values left by the previously bound row.
            holder.cv_tariff_item.setCardElevation(0);

            holder.img_tariff_info.setVisibility(View.GONE);
        }

    }

    /**
     * Returns the price of the first selected row, or of row 0 when none is selected. With empty
     * lists, get(0) throws, the catch finds no prices, and the method falls through to "0".
     */
    public String getPrice() {

        try {
            int selected = t_selected.indexOf(true);

            if (selected > -1) {
                return tariffPrice.get(selected);
            } else {
                return tariffPrice.get(0);
            }
        } catch (Exception e){
            Logs.m(""+e.toString());
            if (tariffPrice.size()>0){
                return tariffPrice.get(0);
            }
        }

        return "0";
    }

    /**
     * Overwrites every row's price from the JSON stored in NEW_ORDER. Element i of its
     * "tarif_values" array prices row i, so the array must follow the database row order. When
     * there is no route distance, each row gets its minimum fare instead.
     */
    public void setPriceFromTariffValues() {

        try {
            Logs.m("[SPTF] - "+System.currentTimeMillis());

            if (!AppPrefs.NEW_ORDER.getDistanceRoute().equals("")) {
                distanceRoute = AppPrefs.NEW_ORDER.getDistanceRoute();
            } else {distanceRoute = "0";}

            for (int i = 0; i < getItemCount(); i++) {

                double dist = Double.parseDouble(distanceRoute);
                // The division is done on ints before widening, so a "min" of "1550" gives 15.0,
                // not 15.5.
                double min = Integer.parseInt(tariffMin.get(i)) / 100;

                if (dist > 0) {

                    // The JSON is reparsed on every iteration; each array element is read as a
                    // string and parsed again as an object.
                    JSONArray tariff_values = new JSONObject(AppPrefs.NEW_ORDER.getTariffValues()).getJSONArray("tarif_values");
                    JSONObject tarif_item = new JSONObject(tariff_values.getString(i));

                    int t_price = Integer.parseInt(tarif_item.getString("total")) / 100;
                    // The percent and amount are written to NEW_ORDER for every row, so after the
                    // loop they hold the last row's values. setPriceFromTariff later reads them
                    // back.
                    AppPrefs.NEW_ORDER.setTariffPercent(String.valueOf(Integer.parseInt(tarif_item.getString("percent")) / 100));
                    AppPrefs.NEW_ORDER.setTariffAmount(Integer.parseInt(tarif_item.getString("amount")) / 100);

                    tariffPrice.set(i, String.valueOf(t_price));

                }  else {  //стоимость по мин. тарифу
                    // Taken when the distance is 0 or negative.
                    tariffPrice.set(i, String.valueOf((int) min));
                }


                Logs.m("[SPTF] - ("+i+")"+System.currentTimeMillis());
            }
        }catch (JSONException e){
            Logs.m(""+e.toString());
        }

    }

    /**
     * Computes prices locally: (distance × km rate + load) / 100, then adds the stored percent of
     * that price and the stored fixed amount. With no route distance, the base price is the
     * minimum fare.
     */
    public void setPriceFromTariff() {

        try {
            Logs.m("[SPTF] - "+System.currentTimeMillis());

            if (!AppPrefs.NEW_ORDER.getDistanceRoute().equals("")) {
                distanceRoute = AppPrefs.NEW_ORDER.getDistanceRoute();
            } else {distanceRoute = "0";}

            for (int i = 0; i < getItemCount(); i++) {

                double dist = Double.parseDouble(distanceRoute);
                // The km column is scaled down by 1000 before it is multiplied by the distance.
                double t_km = (Double.parseDouble(tariffKm.get(i)) / 1000);
                int load = Integer.parseInt(tariffLoad.get(i));
                int min = Integer.parseInt(tariffMin.get(i)) / 100;

                int t_price, percent, over_price;

                if (dist > 0) {
                    // The int cast applies to the sum before the integer division. For example,
                    // dist 5000, km "2000" (t_km 2.0) and load "3000" give (10000 + 3000) / 100 =
                    // 130.
                    t_price = (int) (dist * t_km + load) / 100;

                } else {  //стоимость по мин. тарифу
                    t_price = min;
                }

                // With a price of 130 and a stored percent of "10", 130 / 100.0 × 10 rounds to 13.
                // With an amount of 5, the over price is 148.
                percent = Math.round(t_price / 100.0F * Integer.parseInt(AppPrefs.NEW_ORDER.getTariffPercent()));
                over_price = t_price + percent + AppPrefs.NEW_ORDER.getTariffAmount();

                Logs.m("[ITF] "+"\ntariffName: "+tariffName.get(i)+
                    "\ndist: "+dist+
                    "\nt_km: "+t_km+
                    "\nload: "+load+
                    "\nTARIFF_RATIO: "+AppPrefs.NEW_ORDER.getTariffRatio()+
                    "\nTARIFF_PERCENT: "+AppPrefs.NEW_ORDER.getTariffPercent()+
                    "\nTARIFF_AMOUNT: "+AppPrefs.NEW_ORDER.getTariffAmount()+
                    "\npercent: "+percent+
                    "\noverprice: "+over_price+
                    "\nmin: "+min+
                    "\nprice: "+t_price );

                tariffPrice.set(i, String.valueOf(over_price));

                Logs.m("[SPTF] - ("+i+")"+System.currentTimeMillis());
            }
        }catch (Exception e){
            Logs.m("[ITF] "+e.toString());
        }

    }
    // total number of rows
    @Override
    public int getItemCount() {
        return tariffName.size();
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView txt_tName,txt_tPrice;
        ImageView img_tariff_car;
        ImageView img_tariff_info;
        CardView cv_tariff_item;

        ViewHolder(View itemView) {
            super(itemView);

            txt_tName = itemView.findViewById(R.id.txt_tName);
            txt_tPrice = itemView.findViewById(R.id.txt_tPrice);
            img_tariff_car = itemView.findViewById(R.id.img_tariff_car);
            img_tariff_info = itemView.findViewById(R.id.img_tariff_info);
            cv_tariff_item = itemView.findViewById(R.id.cv_tariff_item);

            // The whole row is clickable, not only its text.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at click time, so it reflects the holder's current binding; no
            // listener means the click is ignored.
            if (mClickListener != null) mClickListener.onItemClick(view, getAdapterPosition());
        }

    }

    /**
     * Adds a row with "0" in every numeric column and unselected. It does not notify, so the
     * caller must call notifyDataSetChanged for the row to appear.
     */
    public void addItem(String name_t) {
        tariffName.add(name_t);
        tariffPrice.add("0"); tariffMin.add("0"); tariffLoad.add("0"); tariffKm.add("0"); tariffStand.add("0");
        t_selected.add(false);
    }

    /**
     * Selects exactly the given row and clears the rest; a position outside 0..count-1 leaves no
     * row selected.
     */
    public void setSelected (int position) {
        for (int i = 0; i < getItemCount(); i++) {
            if (position == i) {
                t_selected.set(i, true);
            } else { t_selected.set(i, false); }
        }
        notifyDataSetChanged();
    }

    public void setSelected (String str) {

        // The match is exact and case-sensitive. An unknown name gives -1, so every row ends up
        // unselected.
        int position = tariffName.indexOf(str);
        for (int i = 0; i < getItemCount(); i++) {
            if (position == i) {
                t_selected.set(i, true);
            } else { t_selected.set(i, false); }
        }
        notifyDataSetChanged();
    }


    // returns the index of the selected tariff, or 0 if none is selected
    public int getSelected() {

        for (int i = 0; i < getItemCount(); i++) {
            if (t_selected.get(i)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Empties every parallel list without notifying the view.
     */
    private void clearAllItem(){
        tariffName.clear();
        tariffPrice.clear();
        tariffLoad.clear();
        tariffKm.clear();
        tariffStand.clear();
        tariffMin.clear();
        tariffPrice.clear();
        t_selected.clear();
    }

    /**
     * Rebuilds the rows from the database. Every stored column becomes a string, and rows whose
     * name equals the tariff_default string, ignoring case, start as selected. The rows are then
     * priced with setPriceFromTariffValues.
     */
    public void initItem() {
        try {
            Logs.m("[SPTF] - "+System.currentTimeMillis());

            clearAllItem();
            distanceRoute = "-1";

            SQLiteDatabase db = DbHelper.getInstance(context).getReadableDatabase();
            // No selection or ordering is given, so rows come back in the database's own order,
            // which is also the order the JSON price array is matched against.
            Cursor c = db.query("tarifs", new String[]{"name", "min", "load", "km", "stand"}, null, null, null, null, null);

            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        try {
                            tariffName.add(c.getString(c.getColumnIndex("name")));

                            // Seeded with the minimum fare as a placeholder, then replaced by
                            // setPriceFromTariffValues below.
                            tariffPrice.add(c.getString(c.getColumnIndex("min")));

                            tariffLoad.add(c.getString(c.getColumnIndex("load")));
                            tariffKm.add(c.getString(c.getColumnIndex("km")));
                            tariffStand.add(c.getString(c.getColumnIndex("stand")));
                            tariffMin.add(c.getString(c.getColumnIndex("min")));

                            // getItemCount()-1 is the row just appended. More than one matching
                            // name would leave several rows flagged.
                            if (tariffName.get(getItemCount()-1).toLowerCase().equals(context.getString(R.string.tariff_default).toLowerCase())) {
                                t_selected.add(true);
                            } else {
                                t_selected.add(false);
                            }

                            Logs.m("[SPTF] Tariff list:"+
                                    "\ntariffName: "+tariffName.get(getItemCount()-1)+
                                    "\ntariffLoad: "+tariffLoad.get(getItemCount()-1)+
                                    "\ntariffKm: "+tariffKm.get(getItemCount()-1)+
                                    "\ntariffStand: "+tariffStand.get(getItemCount()-1)+
                                    "\ntariffMin: "+tariffMin.get(getItemCount()-1)+
                                    "\n----------------------");

                        } catch (Exception e) {
                            // A row that throws is logged and skipped, and the loop moves on to
                            // the next cursor row.
                            e.printStackTrace();
                        }

                    } while (c.moveToNext());
                }

                c.close();

                // Pricing runs only when the query returned a cursor, and after that cursor is
                // closed.
                setPriceFromTariffValues();
            }

        } catch (Exception e) {
            Logs.m(""+e.toString());
        }

    }

    /**
     * Throws on an out-of-range index, unlike getTariffName.
     */
    public String getItem(int id) {
        return tariffName.get(id);
    }

    /**
     * Returns "" instead of throwing when the index is out of range.
     */
    public String getTariffName(int i) {
        try {
            return tariffName.get(i);
        } catch (Exception e){
            Logs.m(""+e.toString());
        }
        return "";
    }

    // allows clicks events to be caught
    public void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    // parent activity will implement this method to respond to click events
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
