/*
 * Shows the user's bonus log as a list filtered by tab, fetching it from the bonus server, and
 * offers a popup menu of order actions. newInstance puts the tab into the arguments, and
 * onCreateView reads it into current_tab before starting getBonusesInfo. That method's background
 * thread filters on current_tab and posts each entry to the main thread. The static historyHandler
 * turns message 1, a row view plus an index, into the popup menu. Its items save an order as a
 * favorite in SQLite, refill AppPrefs.NEW_ORDER to repeat it, or pass the row on to MainActivity
 * or getCompleteRoutAsyncTask.
 */
package ua.fenromex.taxi.Fragments;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.fenromex.taxi.Common.AppPrefs;
import ua.fenromex.taxi.Common.Logs;
import ua.fenromex.taxi.Common.getCompleteRoutAsyncTask;
import ua.fenromex.taxi.DbHelper;
import ua.fenromex.taxi.Elements.HistoryAdapter;
import ua.fenromex.taxi.MainActivity;
import ua.fenromex.taxi.R;

public class HistoryBonusesFragment extends Fragment {
    /**
     * Holds -1 until readBundle runs. Tab 1 keeps non-card bonus entries, tab 2 keeps only card
     * entries, and any other value keeps every entry.
     */
    private int current_tab = -1;

    public HistoryBonusesFragment() {
        // Required empty public constructor
    }

    RelativeLayout la_no_orders;
    HistoryAdapter historyAdapter;
    LinearLayout la_orders_history;
    ListView lv_history;
    ProgressBar progress_history;

    private RelativeLayout la_history_bar;

    /**
     * Static, so it is replaced by each new onCreateView call. Senders reach whichever instance
     * created its view last.
     */
    public static Handler historyHandler;
    public static HistoryBonusesFragment newInstance(final int tab) {
        final Bundle args = new Bundle();
        args.putInt("tab", tab);
        final HistoryBonusesFragment fragment = new HistoryBonusesFragment();
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * Bundle.getInt gives 0 when the "tab" key is missing, so a bundle without it selects the
     * unfiltered branch.
     */
    private void readBundle(final Bundle bundle) {
        if (bundle != null)
            this.current_tab = bundle.getInt("tab");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.history_view,null);
        la_orders_history = (LinearLayout)view.findViewById(R.id.la_orders_history);
        lv_history = (ListView)view.findViewById(R.id.lv_history);
        la_no_orders = (RelativeLayout)view.findViewById(R.id.la_no_orders);
        progress_history = (ProgressBar)view.findViewById(R.id.progress_history);

        // Clearing the translucent flag and adding FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is what lets
        // setStatusBarColor take effect.
        final Window w = getActivity().getWindow();
        w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        w.setStatusBarColor(ContextCompat.getColor(getActivity(), R.color.from_address_color_dark));
        // This must run before getBonusesInfo, because the loader thread reads current_tab to
        // decide which entries to keep.
        readBundle(getArguments());
        // Message 1 expects the anchor View in obj and the list position in arg1.
        historyHandler = new Handler() {
            @Override
            public void handleMessage(final Message msg) {
                switch (msg.what) {
                    case 1:
                        showPopupMenu((View) msg.obj, msg.arg1);
                        break;
                }
            }
        };
        historyAdapter = new HistoryAdapter(getActivity().getBaseContext());
        // A tap hides the row's details section and shows its open-details section, using the view
        // the adapter returns for this position and the tapped row.
        lv_history.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View row, final int position, final long id) {
                final LinearLayout la_order_details = (LinearLayout) historyAdapter.getView(position, row, parent).findViewById(R.id.la_order_details);
                final LinearLayout la_open_details = (LinearLayout) historyAdapter.getView(position, row, parent).findViewById(R.id.la_open_details);
                la_order_details.setVisibility(View.GONE);
                la_open_details.setVisibility(View.VISIBLE);
            }
        });
        lv_history.setAdapter(historyAdapter);
        // This runs after setAdapter, so the entries posted by the loader land in the list that is
        // already on screen.
        getBonusesInfo();
        // Clears the empty-state texts and image, resizes the image height, and takes the clicked
        // view's id as the new current_tab.
        final View.OnClickListener bottomTab_listener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final TextView no_orders_tv = (TextView)la_no_orders.findViewById(R.id.no_orders_tv);
                final TextView no_orders_desc = (TextView)la_no_orders.findViewById(R.id.no_orders_desc);
                final ImageView no_orders_img = (ImageView)la_no_orders.findViewById(R.id.no_orders_img);
                no_orders_img.getLayoutParams().height = AppPrefs.IMG_EDIT_PEN_HEIGHT;
                no_orders_tv.setText("");
                no_orders_desc.setText("");
                no_orders_img.setImageDrawable(null);
                current_tab = v.getId();
            }
        };
        updateUI();
        return view;
    }
    /**
     * Popup Menu for history elements
     * @param v - view
     * @param index - position in historyList
     */
    private void showPopupMenu(final View v, final int index) {
        final PopupMenu popup = new PopupMenu(getContext(), v);
        // All five items share the id menu6, so the clicked action is found by comparing the item
        // title with each string resource.
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem item) {
                if (item.getTitle().toString().equals(getString(R.string.history_as_favorites))) {
                    orderAsFavorites(index);
                } else if (item.getTitle().toString().equals(getString(R.string.repeat_order))) {
                    repeatOrder(index);
                } else if (item.getTitle().toString().equals(getString(R.string.btn_bonus_payed))) {
                    // Message 14 carries the list position itself as a long, while message 15
                    // below carries the adapter's item id for that position.
                    MainActivity.MainActivityHandler.sendMessage(MainActivity.MainActivityHandler.obtainMessage(14, 0, 0, (long) index));
                } else if (item.getTitle().toString().equals(getString(R.string.card_payed))) {
                    MainActivity.MainActivityHandler.sendMessage(MainActivity.MainActivityHandler.obtainMessage(15, 0, 0, historyAdapter.getItemId(index)));
                } else if (item.getTitle().toString().equals(getString(R.string.rout_on_map_nocaps))) {
                    new getCompleteRoutAsyncTask(historyAdapter.getItemId(index),getContext()).execute();
                }
                // Returning false reports the click as not consumed. The action has already run by
                // this point.
                return false;
            }
        });
        // The order arguments 1 to 5 fix the display order of the items.
        popup.getMenu().add(R.id.menugroup2, R.id.menu6, 1, getString(R.string.history_as_favorites));
        popup.getMenu().add(R.id.menugroup2, R.id.menu6, 2, getString(R.string.repeat_order));
        popup.getMenu().add(R.id.menugroup2, R.id.menu6, 3, getString(R.string.btn_bonus_payed));
        popup.getMenu().add(R.id.menugroup2, R.id.menu6, 4, getString(R.string.card_payed));
        popup.getMenu().add(R.id.menugroup2, R.id.menu6, 5, getString(R.string.rout_on_map_nocaps));
        popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(final PopupMenu menu) {
            }
        });
        popup.show();
    }

    /**
     * Copies the history row into T5_orders_favorites only when no favorite has the same from
     * street, building and entrance and the same to street and building. The copy selects the row
     * by the adapter's item id.
     */
    private void orderAsFavorites(final int position) {
        Logs.m("orderAsFavorites >> click >>");
        try {
            SQLiteDatabase sqLiteDatabase = DbHelper.getInstance(getActivity().getApplicationContext()).getReadableDatabase();
            Cursor st_query = sqLiteDatabase.query("T5_orders_favorites", null,
                    "from_street=? " +
                            "AND from_building=? " +
                            "AND from_entrance=? " +
                            "AND to_building=? " +
                            "AND to_street=? " +
                            "", new String[]{
                            String.valueOf(historyAdapter.getStreet(position)),
                            String.valueOf(historyAdapter.getBuilding(position)),
                            String.valueOf(historyAdapter.getEntrance(position)),
                            String.valueOf(historyAdapter.getToBuilding(position)),
                            String.valueOf(historyAdapter.getToStreet(position))}, null, null, null);
            // An empty cursor means no matching favorite exists, which is the only case that
            // inserts.
            if (!st_query.moveToFirst()) {
                Logs.m("INSERT INTO >>");
                sqLiteDatabase.execSQL("INSERT INTO T5_orders_favorites(from_street,from_building,to_street,to_building,tariff_name,address_lat,address_lon,from_entrance) "
                        + "SELECT T5_orders_history.from_street,T5_orders_history.from_building,T5_orders_history.to_street,T5_orders_history.to_building,T5_orders_history.tariff_name,T5_orders_history.address_lat,T5_orders_history.address_lon,T5_orders_history.from_entrance "
                        + "FROM T5_orders_history WHERE "
                        + "_id=" + historyAdapter.getItemId(position)
                );
            }
            st_query.close();
            // The confirmation goes to MainActivity as message 4 whether or not a row was
            // inserted. Any exception skips it and is only logged.
            MainActivity.MainActivityHandler.sendMessage(MainActivity.MainActivityHandler.obtainMessage(4, 0, 0, getString(R.string.order_add_favorites)));
        }catch (Exception e) {
            Logs.m("Error addFavorites! "+e.toString());
        }
    }

    /**
     * Rebuilds AppPrefs.NEW_ORDER from the history row, then moves HomeFragment to its second
     * state and sends message 8 to MainActivity.
     */
    private void repeatOrder(final int position) {
        // Reset AppPrefs NEW ORDER
        AppPrefs.NEW_ORDER.clearOrderData();
        // Write  AppPrefs NEW ORDER (->)
        AppPrefs.NEW_ORDER.setFromAddress(historyAdapter.getStreet(position), historyAdapter.getBuilding(position), historyAdapter.getEntrance(position), null);
        // Insert addressTo to NEW ORDER
        AppPrefs.NEW_ORDER.setToAddressData(historyAdapter.getToStreet(position) + "," + historyAdapter.getToBuilding(position), null, "");

        AppPrefs.NEW_ORDER.setOrderAssigned("manual");
        AppPrefs.NEW_ORDER.setActualTime(System.currentTimeMillis()); //actual
        AppPrefs.NEW_ORDER.setTarifName(historyAdapter.getTariff(position)); // tarif
        HomeFragment.setSecondState();
        MainActivity.MainActivityHandler.sendMessage(MainActivity.MainActivityHandler.obtainMessage(8, 0));
    }


    /**
     * Clears the list, shows the progress bar and loads the bonus log on a new thread. Message 1
     * then hides the progress bar and refreshes the list on the main thread, also when the request
     * fails, the reply type is not "log", or parsing throws.
     */
    private void getBonusesInfo() {
        // Clearing first keeps entries from an earlier load out of the new list.
        historyAdapter.deleteAllItem();
        progress_history.setVisibility(View.VISIBLE);
        // Created on the calling thread, which is the main thread here, so both its messages and
        // the posted inserts run there.
        final Handler getBonusesInfoHandler = new Handler() {
            private boolean cancel = false;

            @Override
            public void handleMessage(final Message msg) {
                switch (msg.what) {
                    case 1:
                        progress_history.setVisibility(View.GONE);
                        historyAdapter.notifySetChanged();
                        break;
                }
            }
        };

        // ANDROID_ID is read here, before the thread starts, and captured as a final local.
        @SuppressLint("HardwareIds") final String gadget_id = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        final Runnable runnable = new Runnable() {
            public void run() {
                try {
                    final Map<String, String> dataToSend = new HashMap<String, String>();
                    dataToSend.put("key", AppPrefs.getUserKey(getContext()));
                    dataToSend.put("gadget_id", gadget_id);
                    dataToSend.put("user_tel", AppPrefs.getUserPhone(getContext()));
                    dataToSend.put("type", "log");

                    Logs.m("[BONUS_LOG] \n"+
                            "gadget_id " + gadget_id +
                            "\nuser_tel " + AppPrefs.getUserPhone(getContext()) +
                            "\ntype log");
                    // The four fields are form-encoded by AppPrefs.getEncodedData and sent as the
                    // POST body.
                    final String encodedStr = AppPrefs.getEncodedData(dataToSend);
                    // Make a POST request
                    final URL url = new URL(AppPrefs.API_BONUSES);
                    final HttpURLConnection con = (HttpURLConnection) url.openConnection();
                    con.setConnectTimeout(AppPrefs.CONNECT_TIMEOUT);
                    con.setReadTimeout(AppPrefs.READ_TIMEOUT);
                    con.setRequestMethod("POST");
                    con.setDoOutput(true);
                    // OutputStreamWriter is used to write the string to the form
                    final OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());
                    wr.write(encodedStr);
                    wr.flush();
                    // Follow the response of the server
                    final StringBuilder sb = new StringBuilder();
                    // Every line, the last one included, gets a trailing newline. A body that is
                    // not a JSON object makes the next parse throw into the outer catch.
                    final BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                    String line = null;
                    while ((line = in.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    final String response = sb.toString();
                    Logs.m("response: "+response);

                    final JSONObject json = new JSONObject(response);



                    try {
                        // A reply of any other type adds nothing, and message 1 still follows from
                        // finally.
                        if (json.getString("type").equals("log")) {
                            final JSONArray bonusesJsonArray = new JSONArray(json.getString("data"));
                            // Only cases 1 and 2 reassign entryType, so for any other tab every
                            // entry keeps "bonus".
                            String entryType = "bonus";

                            // Because each entry goes to index 0, the list shows them in reverse:
                            // an array [a, b, c] appears as c, b, a.
                            for (int i = 0; i < bonusesJsonArray.length(); i++) {
                                final JSONObject bonusInfo = new JSONObject(bonusesJsonArray.getString(i));
                                switch (current_tab) {
                                    case 1:
                                        entryType = "bonus";
                                        // Tab 1 drops entries whose note contains either card
                                        // marker word, and tab 2 below keeps only those entries.
                                        if (bonusInfo.getString("note").indexOf("кредитка") != -1 || bonusInfo.getString("note").indexOf("кредиткой") != -1) {
                                            continue;
                                        }

                                        break;
                                    case 2:
                                        entryType = "credit_card";
                                        if (!(bonusInfo.getString("note").indexOf("кредитка") != -1 || bonusInfo.getString("note").indexOf("кредиткой") != -1)) {
                                            continue;
                                        }

                                        break;
                                }
                                String goals = "";
                                // Amounts are formatted only when both origin and sum pass
                                // AppPrefs.isDigit. Otherwise the entry's text stays empty.
                                if (AppPrefs.isDigit(bonusInfo.getString("origin")) && AppPrefs.isDigit(bonusInfo.getString("sum"))) {
                                    // Values arrive in hundredths. Origin "1500" and sum "250"
                                    // give 15.00 and 2.50, so the total is 17.50.
                                    final float origin = Float.parseFloat(bonusInfo.getString("origin")) / 100;
                                    final float sum = Float.parseFloat(bonusInfo.getString("sum")) / 100;
                                    final float total = origin + sum;
                                    // A sum of exactly zero takes the used-text branch. Card
                                    // entries show only the sum, with no total.
                                    if (entryType.equals("bonus")) {
                                        // Positive/Negative
                                        if (sum > 0) {
                                            // String.format uses the default locale, so the
                                            // decimal separator can be a comma.
                                            goals = getString(R.string.bonus_summ_text) + " " + String.format("%.2f", sum) + "\n" + getString(R.string.bonus_summ_total_text) + " " + String.format("%.2f", total);
                                        } else {
                                            goals = getString(R.string.bonus_used_text) + " " + String.format("%.2f", sum) + "\n" + getString(R.string.bonus_summ_total_text) + " " + String.format("%.2f", total);
                                        }
                                    } else if (entryType.equals("credit_card")) {
                                        // Positive/Negative
                                        if (sum > 0) {
                                            goals = getString(R.string.bonus_summ_text) + " " + String.format("%.2f", sum);
                                        } else {
                                            goals = getString(R.string.bonus_used_text) + " " + String.format("%.2f", sum);
                                        }
                                    }
                                }
                                // The date arrives in seconds, and appending "000" makes
                                // milliseconds: "1234" becomes 1234000. Every entry is inserted at
                                // index 0, on the main thread, which the list reads from.
                                final String date = AppPrefs.getDate(Long.parseLong(bonusInfo.getString("date")+"000")), title = entryType, text = goals, note = bonusInfo.getString("note");
                                getBonusesInfoHandler.post(() -> historyAdapter.insertItem(0,date,"","","","","","","",
                                    title, text,
                                    note,"","","","","",""));
                            }
                        }
                    } catch(JSONException e) {
                        // A malformed entry ends the loop here. Entries posted before it stay in
                        // the list.
                        Logs.m(e.toString());
                    }
                } catch (final Exception e) {
                    Logs.m(e.toString());
                } finally {
                    // Sent once, after every entry has been inserted, and on failure too.
                    getBonusesInfoHandler.sendMessage(getBonusesInfoHandler.obtainMessage(1, 0, 0, null));
                }
            }
        };

        final Thread thread = new Thread(runnable);
        thread.start();

    }



    private void updateUI() {
    }
}
