/*
 * Holds each bid as one index across seven parallel lists, which addItem and deleteItem keep the
 * same length. isExistItem and getYid map between a bid's yid and its position. getView fills a
 * bid_item row from those lists and gives it a click handler that posts the accept request for
 * that row's yid. Every list change calls notifyDataSetChanged, so these calls belong on the UI
 * thread like any adapter change.
 */
package ua.fenromex.taxi.Elements;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ua.fenromex.taxi.Common.AppPrefs;
import ua.fenromex.taxi.MainActivity;
import ua.fenromex.taxi.R;

/**
 * Driver bids for the active order. Tapping a row accepts that bid on the server; the assigned
 * driver then comes with the next status poll.
 */
public class BidAdapter extends BaseAdapter {

    /**
     * Position i of every list belongs to the same bid; yid is the value sent to the server to
     * accept it.
     */
    private ArrayList<String> yid = new ArrayList<>();
    private ArrayList<String> ysign = new ArrayList<>();
    private ArrayList<String> yrating = new ArrayList<>();
    private ArrayList<String> totalTax = new ArrayList<>();
    private ArrayList<String> carModel = new ArrayList<>();
    private ArrayList<String> ydistance = new ArrayList<>();
    private ArrayList<String> ytimeFeed = new ArrayList<>();
    Context context;
    LayoutInflater lInflater;

    public BidAdapter(Context context) {
        this.context = context;
        lInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * totalTax is the bid's whole price in hryvnias, ydistance the driver's distance in km; percent,
     * ydid and ytimer are not shown.
     */
    public void addItem(String yid, String ysign, String yrating, String percent, String totalTax, String carModel,
                        String ydid, String ytimer, String ydistance, String ytimeFeed) {
        // Each list gets one entry, keeping the lists aligned. A duplicate yid is added again, and
        // isExistItem then finds only the first one.
        this.yid.add(yid);
        this.ysign.add(ysign);
        this.yrating.add(yrating);
        this.totalTax.add(totalTax);
        this.carModel.add(carModel);
        this.ydistance.add(ydistance);
        this.ytimeFeed.add(ytimeFeed);
        notifyDataSetChanged();
    }

    /**
     * An invalid i makes the first remove throw IndexOutOfBoundsException, so no list is changed.
     */
    public void deleteItem(int i) {
        yid.remove(i);
        ysign.remove(i);
        yrating.remove(i);
        totalTax.remove(i);
        carModel.remove(i);
        ydistance.remove(i);
        ytimeFeed.remove(i);
        notifyDataSetChanged();
    }

    /**
     * The position of the bid with this yid, or -1 when it is not in the list.
     */
    public int isExistItem(String yid) {
        // indexOf compares with equals, so the match is by string value, not by reference.
        return this.yid.indexOf(yid);
    }

    public String getYid(int i) {
        return yid.get(i);
    }

    @Override
    public int getCount() {
        return yid.size();
    }

    @Override
    public Object getItem(int i) {
        // Always null, because rows read the lists by position instead.
        return null;
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so the ids of later bids shift after deleteItem.
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {

        View showView = null;

        if (view == null) {
            // Inflating with a null parent drops the root's layout params from the layout file; a
            // recycled view is reused as it is.
            showView = lInflater.inflate(R.layout.bid_item, null);
        } else {
            showView = view;
        }

        ((TextView) showView.findViewById(R.id.bid_sign)).setText(context.getString(R.string.driver_id) + " " + ysign.get(position));
        ((TextView) showView.findViewById(R.id.bid_rating)).setText(context.getString(R.string.rating_title) + " " + yrating.get(position));
        ((TextView) showView.findViewById(R.id.bid_car)).setText(carModel.get(position));
        ((TextView) showView.findViewById(R.id.bid_price)).setText(totalTax.get(position) + " " + context.getString(R.string.grn_symbol));
        ((TextView) showView.findViewById(R.id.bid_time)).setText(context.getString(R.string.arrival_time) + " " + ytimeFeed.get(position) + " " + context.getString(R.string.min) + ".");
        ((TextView) showView.findViewById(R.id.bid_distance)).setText(ydistance.get(position) + " км.");

        // The yid is captured at bind time, so a tap accepts the bid this row showed. A recycled
        // view gets a new listener on each rebind.
        final String bid_yid = yid.get(position);
        showView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                acceptBid(bid_yid);
            }
        });

        return showView;
    }

    /**
     * Posts action=accept for the bid through MainActivity.postOrderAction; the assigned driver then
     * comes with the next status poll.
     */
    private void acceptBid(final String bid_yid) {
        Map<String, String> dataToSend = new HashMap<>();
        dataToSend.put("key", AppPrefs.USERKEY);
        // ACTIVE_ORDER is read when the row is tapped, so the order number sent is whichever order
        // is active at that moment.
        dataToSend.put("order_id", AppPrefs.ACTIVE_ORDER.getOrderNumber());
        dataToSend.put("yid", bid_yid);
        dataToSend.put("action", "accept");
        // Returns at once. The request runs on its own thread, and only an error answer reaches
        // the user.
        MainActivity.postOrderAction(AppPrefs.BIDDING_URL, dataToSend);
    }
}
