/*
 * Lists the order's address rows and keeps AppPrefs.NEW_ORDER.ORDER_POINTS in step when a row is
 * deleted. Rows at indexes inside ORDER_POINTS map one-to-one to those points; a row past the end
 * of it stands for the final destination. Tapping an address posts to the OrderPointsActivity
 * handler, if present, and then to the MainActivity handler, with a different arg1 depending on
 * which kind of row was tapped. Deleting the destination row promotes the last point to the
 * to-address.
 */
package ua.fenromex.taxi.Elements;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import ua.fenromex.taxi.Common.AppPrefs;
import ua.fenromex.taxi.Common.Logs;
import ua.fenromex.taxi.MainActivity;
import ua.fenromex.taxi.OrderPointsActivity;
import ua.fenromex.taxi.R;

public class OrderPointsAdapter extends BaseAdapter {

    private ArrayList<String> address_point = new ArrayList<>();
    Context context;
    LayoutInflater lInflater;

    public OrderPointsAdapter(Context context) {
        this.context = context;
        lInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void addItem(String str) {
        address_point.add(str);
        notifyDataSetChanged();
    }

    public void deleteItem(int m_index) {
        Logs.m("[OPA] m_index: "+m_index);

        // Nothing is removed, not even the displayed row, when the order has no points.
        if (AppPrefs.NEW_ORDER.ORDER_POINTS.size()< 1) return;

        // The displayed row is removed first; an index outside the list throws here before
        // NEW_ORDER is touched.
        address_point.remove(m_index);


        // For example, with two points and three rows, deleting row 0 or 1 removes that point.
        // Deleting row 2, the destination, copies point 1's street, building and location into the
        // to-address, then removes point 1.
        if (m_index <= AppPrefs.NEW_ORDER.ORDER_POINTS.size() - 1) {
            AppPrefs.NEW_ORDER.ORDER_POINTS.remove(m_index);
        } else {

            int p_size = AppPrefs.NEW_ORDER.ORDER_POINTS.size();

            if (p_size > 0){

                //меняем адрес через элемент списка
                int last_index = p_size - 1;
                AppPrefs.NEW_ORDER.setToAddress(
                        AppPrefs.NEW_ORDER.ORDER_POINTS.get(last_index).getP_STREET(),
                        AppPrefs.NEW_ORDER.ORDER_POINTS.get(last_index).getP_BUILDING(),
                        "",
                        AppPrefs.NEW_ORDER.ORDER_POINTS.get(last_index).getP_LOCATION());


                //удаляем точку из списка
                AppPrefs.NEW_ORDER.ORDER_POINTS.remove(last_index);

            } else {
                AppPrefs.NEW_ORDER.clearAddressToLocation();
            }
        }

        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public int getCount() {
        return address_point.size();
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0.
        return 0;
    }

    /**
     * Replaces the text only; the caller must notify for it to be redrawn.
     */
    public void setItem(int i, String Address){
        address_point.set(i, Address);

    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {

        View showView = null;

        if (view == null) {
            showView = lInflater.inflate(R.layout.order_points_item, null);
        } else {
            showView = view;
        }

        TextView tv_address = showView.findViewById(R.id.tv_order_point_item);
        tv_address.setText(address_point.get(i));

        Logs.m("[OPA] address_point.get(i): "+address_point.get(i)+" i="+i);


        ImageView btn_delete = showView.findViewById(R.id.img_p_delete);
        // The listeners are set anew on every getView call, so a recycled view always deletes or
        // edits the position it is currently showing.
        btn_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteItem(i);
            }
        });


        tv_address.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (OrderPointsActivity.OrderPointsHandler != null) {
                    OrderPointsActivity.OrderPointsHandler.sendEmptyMessage(1);
                }

                // The point count is read at click time, so a deletion made since the row was
                // drawn is taken into account.
                int p_size = AppPrefs.NEW_ORDER.ORDER_POINTS.size();

               // проверку вести по размеру списка
                if (i <= (p_size - 1)) {

                    Logs.m("[OPA] AppPrefs.NEW_ORDER.ORDER_POINTS.get(i): "+AppPrefs.NEW_ORDER.ORDER_POINTS.get(i).getP_STREET());

                    // The point is flagged for editing before MainActivity is told, so that
                    // MainActivity can find which point to edit.
                    AppPrefs.NEW_ORDER.ORDER_POINTS.get(i).setP_EDIT(true);

                    MainActivity.MainActivityHandler.sendMessage(MainActivity.MainActivityHandler.obtainMessage(27, 10003, 0, ""));

                } else {
                    MainActivity.MainActivityHandler.sendMessage(MainActivity.MainActivityHandler.obtainMessage(27, 10002, 0, ""));
                }
            }
        });

        ImageView img_p_arrow_down = showView.findViewById(R.id.img_p_arrow_down);
        ImageView img_p_arrow_up = showView.findViewById(R.id.img_p_arrow_up);

        // Both arrows are hidden on every row, and their click handlers do nothing.
        img_p_arrow_up.setVisibility(View.INVISIBLE);
        img_p_arrow_down.setVisibility(View.INVISIBLE);

        img_p_arrow_down.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        img_p_arrow_up.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        return showView;
    }
}
