/*
 * Shows saved order templates in a list and offers actions on them. setFavoritesList clears the
 * adapter and shows a progress bar. It then reads every row of T5_orders_favorites on a daemon
 * thread and posts each row as a message to a main-thread handler. That handler adds the row to
 * the adapter, and a final message hides the progress bar and refreshes the list. The static
 * favoritesHandler lets other code ask for a reload or for an item's popup menu. The menu actions
 * call into the adapter or send codes to MainActivity's handler. The add button resets the shared
 * new-order draft and asks HomeFragment's handler to show the map.
 */
package ua.fenromex.taxi.Fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import ua.fenromex.taxi.Common.AppPrefs;
import ua.fenromex.taxi.Common.Logs;
import ua.fenromex.taxi.DbHelper;
import ua.fenromex.taxi.Elements.FavoritesAdapter;
import ua.fenromex.taxi.MainActivity;
import ua.fenromex.taxi.R;

public class OrdersFavoritesFragment extends Fragment {


    private Toolbar toolbar;

    /**
     * Static so other code can reach the most recently created view: what 1 reloads the list, and
     * what 2 opens the item menu with the anchor View in obj and the list position in arg1. Each
     * onCreateView replaces it.
     */
    public static Handler favoritesHandler;
    FavoritesAdapter favoritesAdapter;
    ListView lvFavorites;
    ProgressBar progress_history;
    ImageView btnAddFromHistory;
    RelativeLayout la_orders_favorites, la_no_favourites;


    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.orders_favorites, null);

        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        // This bar stays visible from the start of setFavoritesList until the loader's completion
        // message.
        progress_history = (ProgressBar) view.findViewById(R.id.progress_favorites);
        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setTitle(getString(R.string.favorites));

        toolbar.setNavigationIcon(R.drawable.ic_menu_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {

                // 26: open the app menu
                if (MainActivity.MainActivityHandler != null)
                    MainActivity.MainActivityHandler.sendMessage(MainActivity.MainActivityHandler.obtainMessage(26, 0, 0, null));
            }
        });

        Window window = getActivity().getWindow();

// clear FLAG_TRANSLUCENT_STATUS flag:
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

// add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

// finally change the color
        window.setStatusBarColor(ContextCompat.getColor(getActivity(),R.color.from_address_color_dark));


        lvFavorites = (ListView) view.findViewById(R.id.lv_favorites);
        la_orders_favorites = (RelativeLayout) view.findViewById(R.id.la_orders_favorites);
        la_no_favourites = (RelativeLayout) view.findViewById(R.id.la_no_favourites);
        btnAddFromHistory = (ImageView) view.findViewById(R.id.btn_favorites_aad_from_history);

        btnAddFromHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts a fresh draft. The shared NEW_ORDER is cleared, and the current time in
                // milliseconds becomes both its order number string and its actual time. The two
                // clock reads are separate, so the two values may differ by a millisecond.
                AppPrefs.NEW_ORDER.clearOrderData();
                AppPrefs.NEW_ORDER.setOrderNumber(String.valueOf(System.currentTimeMillis()));
                AppPrefs.NEW_ORDER.setActualTime(System.currentTimeMillis());
                // 14: open the map fragment
                HomeFragment.HomeFragmentHandler.sendMessage(HomeFragment.HomeFragmentHandler.obtainMessage(14, Boolean.valueOf(false)));
            }
        });

        // The adapter must exist before setFavoritesList runs, because that method clears it and
        // fills it.
        favoritesAdapter = new FavoritesAdapter(getContext());
        lvFavorites.setAdapter(favoritesAdapter);

        // Only starts the asynchronous load; rows appear after the background thread posts them.
        setFavoritesList();

        updateUI();

        // Created on the main thread, so both cases run there and may touch the views and adapter
        // directly.
        favoritesHandler = new Handler()
        {
            public void handleMessage(android.os.Message msg)
            {
                switch (msg.what)
                {
                    // edit menu for a favorite item
                    case 2:
                        showPopupMenu((View) msg.obj, msg.arg1);
                        break;

                    // reload the favorites list
                    case 1:
                        Logs.m("[FL] setFavoritesList");
                        setFavoritesList();
                        break;
                }
            }
        };


        return view;
    }

    private void updateUI(){

    }

    /**
     * Builds a five-item menu anchored at the tapped view; position selects the template the
     * chosen action applies to.
     */
    private void showPopupMenu(View v, final int position){

        PopupMenu popup = new PopupMenu(getContext(), v);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {

                // All five items share the id menu6, so the action is chosen by comparing the item
                // title with each string resource.
                if (item.getTitle().toString().equals(getString(R.string.add_new_order))){

                    // If an active order exists with status active or confirm, no new order is
                    // made. CONTROL_STATE is set instead, and MainActivity is asked to show
                    // fragment 0.
                    if ((AppPrefs.ACTIVE_ORDER != null && AppPrefs.ACTIVE_ORDER.getOrderStatus().equals("active")) || (AppPrefs.ACTIVE_ORDER != null && AppPrefs.ACTIVE_ORDER.getOrderStatus().equals("confirm"))){
                        AppPrefs.CONTROL_STATE = true;
                        MainActivity.MainActivityHandler.sendMessage(MainActivity.MainActivityHandler.obtainMessage(8, Integer.valueOf(0)));
                    }else{
                        favoritesAdapter.newOrderFromTemplete(position);
                    }

                }else if (item.getTitle().toString().equals(getString(R.string.edit_title_templete))){

                    // The template's row id goes to MainActivity as a Long in obj under code 25;
                    // code 39 below uses the same shape.
                    MainActivity.MainActivityHandler.sendMessage(MainActivity.MainActivityHandler.obtainMessage(25, 0, 0, Long.valueOf(favoritesAdapter.getItemId(position))));

                }else if(item.getTitle().toString().equals(getString(R.string.edit_templete))){

                    favoritesAdapter.editTemplete(position);

                }else if (item.getTitle().toString().equals(getString(R.string.remove_templete))){
                    MainActivity.MainActivityHandler.sendMessage(MainActivity.MainActivityHandler.obtainMessage(39, 0, 0, Long.valueOf(favoritesAdapter.getItemId(position))));
                }else if(item.getTitle().toString().equals(getString(R.string.templete_from_history))){
                    MainActivity.MainActivityHandler.sendMessage(MainActivity.MainActivityHandler.obtainMessage(8, 0, 0, Integer.valueOf(4)));
                }

                // Returning false reports the click as unhandled to PopupMenu; the chosen action
                // has already run.
                return false;
            }
        });

        // The fourth argument fixes the display order: new order, edit title, edit template, from
        // history, remove.
        popup.getMenu().add(R.id.menugroup2, R.id.menu6, 1, getString(R.string.add_new_order));
        popup.getMenu().add(R.id.menugroup2, R.id.menu6, 2, getString(R.string.edit_title_templete));
        popup.getMenu().add(R.id.menugroup2, R.id.menu6, 3, getString(R.string.edit_templete));
        popup.getMenu().add(R.id.menugroup2, R.id.menu6, 4, getString(R.string.templete_from_history));
        popup.getMenu().add(R.id.menugroup2, R.id.menu6, 5, getString(R.string.remove_templete));

        popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
            public void onDismiss(PopupMenu menu) {
            }
        });

        popup.show();
    }

    /**
     * Reloads the whole list asynchronously. It must be called on a thread with a Looper, because
     * the result handler is bound to the caller's thread. Both callers run on the main thread.
     */
    public void setFavoritesList() {

        // Clearing first makes each call a full replacement instead of an append.
        favoritesAdapter.deleteAllItem();
        progress_history.setVisibility(View.VISIBLE);
        final Handler loadFavoritesList = new Handler() {
            public void handleMessage(android.os.Message msg) {

                switch (msg.what) {
                    case 1:

                        // Row layout from the loader: 0 _id, 1 status, 2 from_street, 3
                        // from_building, 4 from_entrance, 5 note, 6 to_street, 7 to_building, 8
                        // tariff_name, 9 latitude, 10 longitude. _id must parse as an int, and 9
                        // and 10 must parse as doubles; for example, "50.45" and "30.52" become
                        // LatLng(50.45, 30.52).
                        ArrayList temp = (ArrayList) msg.obj;
                        favoritesAdapter.addItem(Integer.parseInt((String) temp.get(0)), (String) temp.get(1), (String) temp.get(2), (String) temp.get(3), (String) temp.get(4), (String) temp.get(5), (String) temp.get(6), (String) temp.get(7), (String) temp.get(8), new LatLng(Double.parseDouble((String) temp.get(9)), Double.parseDouble((String) temp.get(10))));
                        break;
                    case 2:
                        Logs.m("FL --");
                        progress_history.setVisibility(View.GONE);
                        // The adapter is notified once, after all rows rather than per row. Every
                        // message comes from one thread through one handler, so this case is
                        // processed after every row message.
                        favoritesAdapter.notifySetChanged();
                        break;
                }
            }

        };

        // The query runs off the main thread; results come back only as loadFavoritesList
        // messages.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    DbHelper openDH = DbHelper.getInstance(getActivity().getApplicationContext());

                    // No selection or sort order is given, so every row is read in whatever order
                    // the database returns.
                    Cursor cursor = openDH.getReadableDatabase().query("T5_orders_favorites", new String[]{"from_street", "from_building", "from_entrance", "to_street", "to_building", "tariff_name", "address_lat", "address_lon", "note", "status", "_id"}, null, null, null, null, null);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            do {
                                // This order differs from the query's column order and must match
                                // the indices read in case 1 of loadFavoritesList.
                                ArrayList temp = new ArrayList();
                                temp.add(cursor.getString(cursor.getColumnIndex("_id")));
                                temp.add(cursor.getString(cursor.getColumnIndex("status")));
                                temp.add(cursor.getString(cursor.getColumnIndex("from_street")));
                                temp.add(cursor.getString(cursor.getColumnIndex("from_building")));
                                temp.add(cursor.getString(cursor.getColumnIndex("from_entrance")));
                                temp.add(cursor.getString(cursor.getColumnIndex("note")));
                                temp.add(cursor.getString(cursor.getColumnIndex("to_street")));
                                temp.add(cursor.getString(cursor.getColumnIndex("to_building")));
                                temp.add(cursor.getString(cursor.getColumnIndex("tariff_name")));
                                temp.add(cursor.getString(cursor.getColumnIndex("address_lat")));
                                temp.add(cursor.getString(cursor.getColumnIndex("address_lon")));
                                loadFavoritesList.sendMessage(loadFavoritesList.obtainMessage(1, 0, 0, temp));
                            } while (cursor.moveToNext());
                        }
                        // The completion message is sent after a cursor and also when the query
                        // returns none, so the progress bar is hidden in both cases. An exception
                        // skips it and is only logged.
                        cursor.close();
                        loadFavoritesList.sendMessage(loadFavoritesList.obtainMessage(2, 0, 0, null));
                    } else {
                        loadFavoritesList.sendMessage(loadFavoritesList.obtainMessage(2, 0, 0, null));
                    }


                } catch (Exception ex) {
                    Logs.m(ex.toString());
                }
            }
        });
        // Marked daemon so the load thread cannot keep the process alive.
        t.setDaemon(true);
        t.start();

    }



}
