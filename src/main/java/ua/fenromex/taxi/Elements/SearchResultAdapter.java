/*
 * Backs a list of address search results. Four parallel lists hold each row's primary text,
 * secondary text, coordinates and place id, all indexed by row position. addItem appends to all
 * four at once and deleteAllItem empties them together, so they stay equal in length. getView
 * draws a fresh row and picks its icon from the row's texts. A space-joined copy of every primary
 * text allows substring lookups.
 */
package ua.fenromex.taxi.Elements;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import ua.fenromex.taxi.Common.Logs;
import ua.fenromex.taxi.R;

public class SearchResultAdapter extends BaseAdapter {
    Context context;
    LayoutInflater lInflater;
    private ArrayList<String> primary_text_item = new ArrayList<String>();
    /**
     * Every accepted primary text, each preceded by a space; getPrimaryText(String) searches it
     * and deleteAllItem resets it.
     */
    private  String str_primary_text_item = "";
    private ArrayList<String> secondary_text_item = new ArrayList<String>();
    private ArrayList<LatLng> latLngs = new ArrayList<LatLng>();
    private ArrayList<String> place_id = new ArrayList<String>();

    // конструктор
    public SearchResultAdapter(Context context) {
        this.context = context;
        lInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    // добавляем элемент
    public void addItem(String p_item, String s_item, String m_place_id, LatLng m_latlng) {
        Logs.m("[Asnwer] p_item: " + p_item + "\ns_item: " + s_item + "\nm_place_id: " + m_place_id + "\n_latLngs: " + m_latlng);
        // A row with any null part is dropped, so the four lists stay aligned. A primary text that
        // is already present is skipped too, so adding "Main St" twice yields one row.
        if (p_item != null && s_item != null && m_place_id != null && m_latlng != null) {
            if (primary_text_item.indexOf(p_item) == -1) {
                primary_text_item.add(p_item);
                str_primary_text_item += " " + p_item;
                secondary_text_item.add(s_item);
                latLngs.add(m_latlng);
                place_id.add(m_place_id);
                notifyDataSetChanged();
            }
        }
    }

    // кол-во элементов
    @Override
    public int getCount() {
        return primary_text_item.size();
    }

    // удаляем все элементы
    public void deleteAllItem() {
        primary_text_item.clear();
        str_primary_text_item = "";
        secondary_text_item.clear();
        place_id.clear();
        latLngs.clear();
        notifyDataSetChanged();
    }

    public boolean getPrimaryText(String str_to_find) {
        Logs.m("[Asnwer] str_primary_text_item: " + str_primary_text_item);
        // Substring test over the joined texts, so a fragment such as "Mai" matches the row "Main
        // St".
        return str_primary_text_item.indexOf(str_to_find) != -1;
    }

    // элемент по позиции
    @Override
    public Object getItem(int position) {
        return null;
    }

    public String getPrimaryText(int position) {
        return primary_text_item.get(position);
    }

    public String getSecondaryText(int position) {
        return secondary_text_item.get(position);
    }

    public LatLng getLatLnds(int position) {
        return latLngs.get(position);
    }

    public String getPlaceId(int position) {
        return place_id.get(position);
    }

    public String getPlaceId(String name) {
        // Commas are removed and the ends trimmed before an exact match, so "Main St, " finds the
        // row "Main St". With no match the result is an empty string.
        int position = primary_text_item.indexOf(name.replaceAll(",", "").trim());
        return position > -1 ? place_id.get(position) : "";
    }

    // id по позиции
    @Override
    public long getItemId(int position) {
        return position;
    }

    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Inflates a new row view on every call without using convertView.
        View view = lInflater.inflate(R.layout.search_result_item, parent, false);

        TextView primary_text = view.findViewById(R.id.primary_text);
        TextView secondary_text = view.findViewById(R.id.secondary_text);
        ImageView img_search_place = view.findViewById(R.id.img_search_place);

        primary_text.setText(primary_text_item.get(position));

        // The checks run in order, so the delete entry wins over all others. A blank secondary
        // text hides the second line before the home and work names are tested.
        if (primary_text_item.get(position).equals(context.getString(R.string.order_delete_title))) {
            secondary_text.setVisibility(View.GONE);
            img_search_place.setImageResource(R.drawable.baseline_delete_48dp);
        } else if (secondary_text_item.get(position).trim().equals("")) {
            secondary_text.setVisibility(View.GONE);
            img_search_place.setImageResource(R.drawable.ic_search_place);
        } else if (primary_text_item.get(position).equals("Дом")) {
            secondary_text.setVisibility(View.VISIBLE);
            img_search_place.setImageResource(R.drawable.templete_home);
        } else if (primary_text_item.get(position).equals(context.getString(R.string.address_work))) {
            secondary_text.setVisibility(View.VISIBLE);
            img_search_place.setImageResource(R.drawable.templete_work);
        } else {
            secondary_text.setVisibility(View.VISIBLE);
            img_search_place.setImageResource(R.drawable.ic_search_domain);
        }

        // Set for every row, including rows whose second line was hidden above.
        secondary_text.setText(secondary_text_item.get(position));

        return view;
    }
}
