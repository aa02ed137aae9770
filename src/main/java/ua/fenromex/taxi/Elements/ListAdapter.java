/*
 * Lists plain text items in my_listview_item rows and draws a row's text in bold when its checked
 * flag is true. item and checked are parallel lists filled together by addItem; deleteItem and
 * deleteAllItem remove from both and from d_item.
 */
package ua.fenromex.taxi.Elements;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import ua.fenromex.taxi.Common.Logs;
import ua.fenromex.taxi.R;

public class ListAdapter extends BaseAdapter {


    private ArrayList<String> item 			= new ArrayList<String>();
    private ArrayList<Drawable> d_item 		= new ArrayList<Drawable>();
    private ArrayList<Boolean> checked 		= new ArrayList<Boolean>();
    Context context;
    LayoutInflater lInflater;


    public ListAdapter(Context context) {
        this.context = context;
        lInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void addItem(String text, boolean ch) {
        item.add(text);
        checked.add(ch);
    }

    public int getCount() {
        return item.size();
    }

    public Object getItem(int position) {
        return null;
    }

    /**
     * The position is the id, so ids move when deleteItem removes an earlier row.
     */
    public long getItemId(int position) {
        return position;
    }

    public void deleteAllItem(){
        item.clear();
        d_item.clear();
        checked.clear();
    }

    /**
     * The d_item size check lets rows be removed when fewer drawables than texts are stored.
     */
    public void deleteItem(int index){
        item.remove(index);
        checked.remove(index);
        if (index < d_item.size()) d_item.remove(index);
    }

    /**
     * An out-of-range index is logged and yields "" instead of throwing.
     */
    public String getItemData(int index){
        try {
            return item.get(index);
        } catch(Exception e){
            Logs.m(e.toString());
            return "";
        }
    }


    public View getView(int position, View convertView, ViewGroup parent) {

        // A new row is inflated on every call; convertView is not reused.
        View view = lInflater.inflate(R.layout.my_listview_item, parent, false);
        TextView tx = (TextView) view.findViewById(R.id.primary_text);
        if (checked.get(position)) tx.setTypeface(tx.getTypeface(), Typeface.BOLD);
        else tx.setTypeface(tx.getTypeface(), Typeface.NORMAL);
        tx.setText(item.get(position));
        return view;
}

    public void check(int curChecked) {

    }
}
