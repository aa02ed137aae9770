/*
 * Lists the order history stored in the local SQLite table T5_orders_history, newest date first,
 * with tab 2 hiding "event" rows. setHistoryList clears the adapter, shows the progress bar and
 * queries on a daemon thread. Each row is sent as message 1 carrying 18 strings that the
 * main-thread handler adds to the adapter, and a final message 2 hides the progress bar and
 * refreshes the list. Any sender of message 1 to the static historyHandler reloads the list for
 * current_tab.
 */
package ua.fenromex.taxi.Fragments;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import ua.fenromex.taxi.Common.Logs;
import ua.fenromex.taxi.DbHelper;
import ua.fenromex.taxi.Elements.HistoryAdapter;
import ua.fenromex.taxi.R;

public class HistoryViewFragment extends Fragment {
    /**
     * Stays 1 only when the fragment has no arguments. With newInstance arguments it takes the
     * passed tab.
     */
    private int current_tab = 1;

    public HistoryViewFragment() {
        // Required empty public constructor
    }

    RelativeLayout la_no_orders;
    HistoryAdapter historyAdapter;
    LinearLayout la_orders_history;
    ListView lv_history;
    ProgressBar progress_history;

    private RelativeLayout la_history_bar;

    /**
     * Static and reassigned in each onCreateView, so it reloads whichever instance created its
     * view last.
     */
    public static Handler historyHandler;
    public static HistoryViewFragment newInstance(final int tab) {
        final Bundle args = new Bundle();
        args.putInt("tab", tab);
        final HistoryViewFragment fragment = new HistoryViewFragment();
        fragment.setArguments(args);
        return fragment;
    }
    private void readBundle(final Bundle bundle) {
        if (bundle != null)
            this.current_tab = bundle.getInt("tab");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logs.m("Страница 4 - История заказов");
        final View view = inflater.inflate(R.layout.history_view,null);
        la_orders_history = (LinearLayout)view.findViewById(R.id.la_orders_history);
        lv_history = (ListView)view.findViewById(R.id.lv_history);
        la_no_orders = (RelativeLayout)view.findViewById(R.id.la_no_orders);
        progress_history = (ProgressBar)view.findViewById(R.id.progress_history);
        // Hidden at first, though setHistoryList shows it again before onCreateView returns.
        progress_history.setVisibility(View.GONE);
        final Window w = getActivity().getWindow();
        w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        w.setStatusBarColor(ContextCompat.getColor(getActivity(), R.color.from_address_color_dark));
        readBundle(getArguments());
        historyHandler = new Handler() {
            @Override
            public void handleMessage(final Message msg) {
                switch (msg.what) {
                    case 1:
                        setHistoryList(current_tab);
                        break;
                }
            }
        };
        historyAdapter = new HistoryAdapter(getContext());
        lv_history.setAdapter(historyAdapter);
        setHistoryList(current_tab);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Loads the order history rows of the given tab from the database.
     * Tab 2 skips rows whose status is "event".
     * @param tab - tab to load
     */
    public void setHistoryList(int tab) {
        Logs.m("[TAB] : "+tab);
        historyAdapter.deleteAllItem();
        progress_history.setVisibility(View.VISIBLE);
        // Messages from the worker are queued in send order, so message 2 is handled after every
        // row message.
        final Handler loadHistoryList = new Handler() {

            @Override
            public void handleMessage(final Message msg) {
                switch (msg.what) {
                    case 1:
                        // The list positions 0 to 17 follow the order built in the worker, not the
                        // projection's numbering. Position 0 is the _id, parsed as an int, and
                        // position 2 is always empty.
                        final ArrayList<String> cur_row = (ArrayList<String>)msg.obj;

                        historyAdapter.addItem(
                                Integer.parseInt(cur_row.get(0)),
                                cur_row.get(1),
                                cur_row.get(2),
                                cur_row.get(3),
                                cur_row.get(4),
                                cur_row.get(5),
                                cur_row.get(6),
                                cur_row.get(7),
                                cur_row.get(8),
                                cur_row.get(9),
                                cur_row.get(10),
                                cur_row.get(11),
                                cur_row.get(12),
                                cur_row.get(13),
                                cur_row.get(14),
                                cur_row.get(15),
                                cur_row.get(16),
                                cur_row.get(17));
                        break;
                    case 2:
                        progress_history.setVisibility(View.GONE);
                        historyAdapter.notifySetChanged();
                        break;
                }
            }
        };

        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String selection = null;
                    String[] selectionArgs = null;
                    // Only tab 2 filters. In SQL, status <> 'event' also drops rows whose status
                    // is NULL.
                    switch (tab) {
                        case 2:
                            selection = "status <> ? ";
                            selectionArgs = new String[]{"event"};
                            break;
                        default:
                            break;
                    }
                    // The projection's order doesn't matter, because every value is later looked
                    // up by column name.
                    final SQLiteDatabase sqLiteDatabase = DbHelper.getInstance(getActivity().getApplicationContext()).getReadableDatabase();
                    final Cursor query = sqLiteDatabase.query(
                            "T5_orders_history",
                            new String[] {
                                    "from_street", //0
                                    "from_building", //1
                                    "from_entrance", //2
                                    "to_street", //3
                                    "to_building", //4
                                    "driver", //5
                                    "car_model", //6
                                    "date", //7
                                    "_sqltime", //8
                                    "driver_status", //9
                                    "status", //10
                                    "options", //11
                                    "tariff_name", //12
                                    "order_false", //13
                                    "car_arrived", //14
                                    "taxo_sum", //15
                                    "_id", //16
                                    "rating"   //17
                                    },
                            selection, selectionArgs, null, null, "date DESC");
                    if (query != null) {
                        // If current_tab has changed since the call, the rows are skipped so that
                        // another tab's data is not shown.
                        if ((current_tab == tab) && (query.moveToFirst())) {
                            do  {
                                final ArrayList<String> history_row = new ArrayList<String>();
                                history_row.add(query.getString(query.getColumnIndex("_id")));          // id for HistoryAdapter
                                history_row.add(query.getString(query.getColumnIndex("date")));      // date
                                history_row.add("");
                                history_row.add(query.getString(query.getColumnIndex("from_street")));    // address from
                                history_row.add(query.getString(query.getColumnIndex("from_building")));     // building
                                history_row.add(query.getString(query.getColumnIndex("from_entrance"))); // entrance
                                history_row.add(query.getString(query.getColumnIndex("driver")));            // driver info
                                history_row.add(query.getString(query.getColumnIndex("car_model")));         // carModel
                                history_row.add(query.getString(query.getColumnIndex("rating")));         // car Rating
                                history_row.add(query.getString(query.getColumnIndex("status")));             // status
                                history_row.add(query.getString(query.getColumnIndex("driver_status")));            // driver status
                                history_row.add(query.getString(query.getColumnIndex("options")));           // options
                                history_row.add(query.getString(query.getColumnIndex("order_false")));      // orderfalse
                                history_row.add(query.getString(query.getColumnIndex("car_arrived")));     // car arrived

                                history_row.add(query.getString(query.getColumnIndex("to_street")));
                                history_row.add(query.getString(query.getColumnIndex("to_building")));
                                history_row.add(query.getString(query.getColumnIndex("tariff_name")));
                                history_row.add(query.getString(query.getColumnIndex("taxo_sum")));

                                // Each row gets its own list, because the handler reads it later
                                // on the main thread.
                                loadHistoryList.sendMessage(loadHistoryList.obtainMessage(1, 0, 0, history_row));
                            } while (query.moveToNext());
                        }
                        query.close();
                    }
                    loadHistoryList.sendMessage(loadHistoryList.obtainMessage(2, 0, 0, null));

                } catch (final Exception e) {
                    Logs.m(e.toString());
                }
            }
        });
        // A daemon thread does not hold the JVM open while the query runs.
        thread.setDaemon(true);
        thread.start();
    }
}
