/*
 * Shows a list of option strings, rendering a row in bold red with a check image when NEW_ORDER
 * lists it among its chosen options or when it equals the order's tariff name. Every other row
 * shows in the light text color with the check image hidden. The selection state lives in
 * NEW_ORDER, so callers change it there and then call check or another mutator to redraw.
 */
package ua.fenromex.taxi.Elements;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import ua.fenromex.taxi.Common.AppPrefs;
import ua.fenromex.taxi.R;

public class OptionsAdapter extends BaseAdapter {

    private ArrayList<String> item = new ArrayList<>();
    /**
     * Row state is taken from NEW_ORDER in getView, not from this list.
     */
    private ArrayList<Boolean> checked = new ArrayList<>();
    Context context;
    LayoutInflater lInflater;
    private int itemHeight = Math.round(AppPrefs.BUTTON_HEIGHT);

    public OptionsAdapter(Context context) {
        this.context = context;
        lInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void addItem(String str) {
        item.add(str);
        notifyDataSetChanged();
    }

    /**
     * The argument is ignored; the call only triggers a redraw so rows pick up changes already
     * made in NEW_ORDER.
     */
    public void check(int count) {
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int i) {
        // Always null; callers read a row's text through getItemData.
        return null;
    }

    @Override
    public int getCount() {
        return item.size();
    }

    public void deleteAllItem() {
        item.clear();
        notifyDataSetChanged();
    }

    public void deleteItem(int count) {
        item.remove(count);
        notifyDataSetChanged();
    }

    public void setItemHeight(int h) {
        itemHeight = h;
        notifyDataSetChanged();
    }

    public String getItemData(int i) {
        return item.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {

        View showView = null;

        if (view == null) {
            // A null convertView means a fresh inflate; otherwise the recycled view is reused, and
            // both color and visibility are reset below for that reason.
            showView = lInflater.inflate(R.layout.option_item, null);
        } else {
            showView = view;
        }

        TextView item = (TextView) showView.findViewById(R.id.primary_text);
        item.setText(this.item.get(position));

        LinearLayout la_item = (LinearLayout) showView.findViewById(R.id.la_item);
        ImageView checked_img = (ImageView) showView.findViewById(R.id.checked_img);

        // A row is highlighted if its text is contained in the order's options or is equal to the
        // tariff name.
        if (AppPrefs.NEW_ORDER.getOptions().contains(getItemData(position))
                || AppPrefs.NEW_ORDER.getTarifName().equals(getItemData(position))) {

            // getColor(int, Theme) exists from API 23; older devices use the single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                item.setTextColor(context.getResources().getColor(R.color.toolbar_red_color,null));
                item.setTypeface(Typeface.DEFAULT_BOLD);
            } else {
                item.setTextColor(context.getResources().getColor(R.color.toolbar_red_color));
                item.setTypeface(Typeface.DEFAULT_BOLD);
            }

            checked_img.setVisibility(View.VISIBLE);
        } else {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                item.setTextColor(context.getResources().getColor(R.color.button_light_text_color,null));
                item.setTypeface(Typeface.DEFAULT);
            } else {
                item.setTextColor(context.getResources().getColor(R.color.button_light_text_color));
                item.setTypeface(Typeface.DEFAULT);
            }

            checked_img.setVisibility(View.GONE);
        }

        return showView;

    }
}
