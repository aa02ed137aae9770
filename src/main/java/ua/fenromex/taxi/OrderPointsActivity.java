/*
 * Lists the points of the order being built in AppPrefs.NEW_ORDER as street-and-building rows,
 * with the destination as the last row. The back arrow resets AppPrefs.SAVE_AS_TEMPLETE to 0 and
 * closes the screen. The add row sends message 27 to MainActivity's handler, carrying
 * HomeFragment.SEARCH_P1_ADDRESS_REQUEST_CODE, and then closes the screen. A static handler lets
 * other code close this screen with message what 1.
 */
package ua.fenromex.taxi;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import ua.fenromex.taxi.Common.AppPrefs;
import ua.fenromex.taxi.Elements.OrderPointsAdapter;
import ua.fenromex.taxi.Fragments.HomeFragment;

public class OrderPointsActivity extends AppCompatActivity implements View.OnClickListener {

    //Members
    Toolbar mActionBarToolbar;
    ListView lv_order_points;
    LinearLayout la_add_order_point;
    OrderPointsAdapter pointsAdapter;

    //Handlers
    public static Handler OrderPointsHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_points);
        mActionBarToolbar = (Toolbar) findViewById(R.id.order_points_bar);
        mActionBarToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        Window window = OrderPointsActivity.this.getWindow();
        // Clearing the translucent flag makes the status bar opaque instead of drawing over the
        // layout.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        mActionBarToolbar.setTitle(this.getText(R.string.text_order_points_editor).toString());
        setSupportActionBar(mActionBarToolbar);
        mActionBarToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppPrefs.SAVE_AS_TEMPLETE = 0;
                finish();
            }
        });
        lv_order_points = (ListView) findViewById(R.id.lv_order_points);
        la_add_order_point = (LinearLayout) findViewById(R.id.la_add_order_point);
        pointsAdapter = new OrderPointsAdapter(OrderPointsActivity.this);
        lv_order_points.setAdapter(pointsAdapter);

        // Runs before the loop reads ORDER_POINTS, so the rows reflect the points as they are
        // after this call.
        AppPrefs.NEW_ORDER.setOrderPointNoEdit();
        // Each intermediate point gives one row "street building", so the list has
        // ORDER_POINTS.size() + 1 rows. For example, two points plus the destination give three
        // rows.
        for (int i = 0; i < AppPrefs.NEW_ORDER.ORDER_POINTS.size(); i++)
            pointsAdapter.addItem(AppPrefs.NEW_ORDER.ORDER_POINTS.get(i).getP_STREET() +
                    " " + AppPrefs.NEW_ORDER.ORDER_POINTS.get(i).getP_BUILDING());
        pointsAdapter.addItem(AppPrefs.NEW_ORDER.getToStreet() + " " + AppPrefs.NEW_ORDER.getToBuilding());

        la_add_order_point.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Message 27 carries the request code in arg1, 0 in arg2 and an empty string as
                // obj. The screen closes right after sending, leaving the next step to
                // MainActivity.
                MainActivity.MainActivityHandler.sendMessage(MainActivity.MainActivityHandler.obtainMessage(27, HomeFragment.SEARCH_P1_ADDRESS_REQUEST_CODE, 0, ""));
                finish();
            }
        });
        initHandler();
    }

    //Handlers
    private void initHandler(){
        // The handler is stored in a static field and replaced on each onCreate, so it always
        // refers to the newest instance of this screen.
        OrderPointsHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                // Message codes other than 1 are ignored.
                if(msg.what == 1) finish();
            }
        };
    }

    //Событие при клике
    @Override
    public void onClick(View v) {
    }

}
