/*
 * Lists tariff names and draws each row with the name, an estimated car arrival time and a
 * car-type image. The row whose name equals the tariff of the shared new order in AppPrefs gets
 * the focused background, pink text and the selected image. Every other row gets the light style.
 * Because the highlight is read from that shared order at draw time, check and setItemHeight only
 * ask the list to redraw.
 */
package ua.fenromex.taxi.Elements;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Random;

import ua.fenromex.taxi.Common.AppPrefs;
import ua.fenromex.taxi.R;

public class TarifAdapter extends BaseAdapter {
    Context context;
    LayoutInflater lInflater;
    private ArrayList<String> item = new ArrayList<String>();
    private ArrayList<Boolean> checked = new ArrayList<Boolean>();
    private int itemHeight = Math.round(AppPrefs.BUTTON_HEIGHT);

    // конструктор
    public TarifAdapter(Context mainContext) {
        context = mainContext;
        lInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    // добавляем элемент
    public void addItem(String item_add) {
        item.add(item_add);
        notifyDataSetChanged();
    }

    /**
     * Ignores the position and only triggers a redraw, which picks up a tariff choice already
     * stored in AppPrefs.NEW_ORDER.
     */
    public void check(int position) {
        notifyDataSetChanged();
    }

    // кол-во элементов
    @Override
    public int getCount() {
        return item.size();
    }

    // удаляем все элементы
    public void deleteAllItem() {
        item.clear();
        notifyDataSetChanged();
    }

    // удаляем элемент
    public void deleteItem(int itemPosition) {
        // ArrayList.remove throws IndexOutOfBoundsException for a position outside 0 to size minus
        // one.
        item.remove(itemPosition);
        notifyDataSetChanged();
    }

    void setItemHeight(int height) {
        itemHeight = height;
        notifyDataSetChanged();
    }

    // элемент по позиции
    @Override
    public Object getItem(int position) {
        return null;
    }

    public String getItemData(int position) {
        return item.get(position);
    }

    // id по позиции
    @Override
    public long getItemId(int position) {
        return position;
    }

    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        // Reuses a recycled row when one is given. Each branch below therefore resets the
        // background, both text colours and the image, so no styling from the row's previous use
        // survives.
        if (view == null) {
            view = lInflater.inflate(R.layout.tarif_item, null);
        }

        TextView text_pritem = view.findViewById(R.id.primary_text);
        TextView text_item_time = view.findViewById(R.id.text_item_time);
        ImageView img_item = view.findViewById(R.id.img_item);

        RelativeLayout la_item = view.findViewById(R.id.la_item);

        // nextInt(5) yields 0 to 4, so the shown time is 2 to 6. It is drawn anew on every getView
        // call.
        Random generator = new Random(System.currentTimeMillis());
        int timeCar = generator.nextInt(5) + 2;

        // Text is 90% of the shared list menu size; for example, 20 becomes 18.
        text_pritem.setTextSize((AppPrefs.LIST_MENU_TEXT_SIZE * .9f));
        text_item_time.setTextSize((AppPrefs.LIST_MENU_TEXT_SIZE * .9f));

        text_pritem.setText(item.get(position));
        text_item_time.setText(context.getString(R.string.car_time, timeCar));

        // The row is highlighted only when its name is exactly equal to the tariff name stored on
        // the shared order.
        if (AppPrefs.NEW_ORDER.getTarifName().equals(getItemData(position))) {
            // getColor(int, Theme) exists from API 23 (M) onward; older releases use the
            // single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                la_item.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.list_item_light_focused));
                text_item_time.setTextColor(context.getResources().getColor(R.color.text_color_pink, null));
                text_pritem.setTextColor(context.getResources().getColor(R.color.text_color_pink, null));

            } else {
                la_item.setBackground(context.getResources().getDrawable(R.drawable.list_item_light_focused));
                text_pritem.setTextColor(context.getResources().getColor(R.color.text_color_pink));
                text_item_time.setTextColor(context.getResources().getColor(R.color.text_color_pink));
            }
            // Passing true picks the selected variant of the car image; the branch below passes
            // false.
            img_item.setImageDrawable(AppPrefs.NEW_ORDER.getCartypeSrc(context, getItemData(position), true));
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                la_item.setBackground(context.getResources().getDrawable(R.drawable.list_item_light, null));
                text_pritem.setTextColor(context.getResources().getColor(R.color.button_light_text_color, null));
                text_item_time.setTextColor(context.getResources().getColor(R.color.button_light_text_color, null));
            } else {
                la_item.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.list_item_light));
                text_pritem.setTextColor(context.getResources().getColor(R.color.button_light_text_color));
                text_item_time.setTextColor(context.getResources().getColor(R.color.button_light_text_color));
            }
            img_item.setImageDrawable(AppPrefs.NEW_ORDER.getCartypeSrc(context, getItemData(position), false));
        }

        return view;
    }
}
