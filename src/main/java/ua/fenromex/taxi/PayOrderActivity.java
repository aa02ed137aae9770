/*
 * Shows a finished order, picked by the "order_number" extra, with its pickup address, tariff name
 * and sum, followed by a list of payment choices. The order is loaded through
 * AppPrefs.getOrderByNumber. The bonus and card choices send messages 14 and 15 to MainActivity's
 * handler. Every choice, including cash and close, then finishes the screen.
 */
package ua.fenromex.taxi;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import java.math.BigDecimal;

import ua.fenromex.taxi.Common.AppPrefs;
import ua.fenromex.taxi.Common.Logs;
import ua.fenromex.taxi.Elements.ListAdapter;

public class PayOrderActivity extends AppCompatActivity implements View.OnClickListener {

    //Members
    ListAdapter listAdapter;
    TextView tv_list_title, tv_list_text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_order);

        Bundle bundle = getIntent().getExtras();
        // Order_number starts as "", so when there are no extras the emptiness check below closes
        // the screen.
        String Order_number = "", TaxoSum;
        if (bundle != null) Order_number = bundle.getString("order_number");
        // finish() only schedules closing, so onCreate returns here too.
        if (Order_number.equals("")) {
            finish();
            return;
        }
        Toolbar mActionBarToolbar = (Toolbar) findViewById(R.id.search_bar);
        mActionBarToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        Window window = PayOrderActivity.this.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // Together with the cleared translucent flag, this lets the status bar take the colour set
        // below.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        setSupportActionBar(mActionBarToolbar);
        mActionBarToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getSupportActionBar().setTitle(getString(R.string.order_finished));
        // The toolbar gets the order colour and the status bar its dark variant. Both come from
        // colour resources.
        mActionBarToolbar.setBackground(new ColorDrawable(Color.parseColor(getString(R.color.from_address_color))));
        window.setStatusBarColor(ContextCompat.getColor(PayOrderActivity.this, R.color.from_address_color_dark));
        Order order = AppPrefs.getOrderByNumber(PayOrderActivity.this, Order_number);
        listAdapter = new ListAdapter(getApplicationContext());
        tv_list_title = (TextView) findViewById(R.id.tv_list_title);
        tv_list_text = (TextView) findViewById(R.id.tv_list_text);
        ListView lv_items = (ListView) findViewById(R.id.lv_items);
        // TaxoSum is reset here so the text below still builds if parsing fails.
        TaxoSum = "";
        try {
            // The sum is stored in hundredths
            TaxoSum = BigDecimal.valueOf(Integer.parseInt(order.getTaxoSum()) / 100.0).setScale(2, BigDecimal.ROUND_DOWN).toString();
        } catch (Exception e) {
            Logs.m(e.toString());
        }

        tv_list_title.setText(getText(R.string.select_pay_order_type));
        // The address line is built by Order.setAddresLine from street, building and entrance. The
        // label before the sum is a literal in the code, not a string resource.
        tv_list_text.setText(getString(R.string.Address) + "        " + Order.setAddresLine(order.getFromStreet(), order.getFromBuilding(), order.getFromEntrance(), getApplicationContext())
                + "\n" + getString(R.string.tariff) + "       " + order.getTarifName() + "\nК оплате:  " + TaxoSum);

        lv_items.setAdapter(listAdapter);
        // Rows are added in the order card, bonus, cash, close. The click handler matches rows by
        // their text, not their position, so reordering these lines does not change which branch
        // runs.
        listAdapter.addItem(getString(R.string.card_pay), false);
        listAdapter.addItem(getString(R.string.btn_bonus_pay), false);
        listAdapter.addItem(getString(R.string.cash_pay), false);
        listAdapter.addItem(getString(R.string.close), false);

        lv_items.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // getItemData returns the row text, which is compared with the same resource
                // strings used to fill the list.
                String item_data = listAdapter.getItemData(i);
                if (item_data.equals(getString(R.string.btn_bonus_pay))) {
                    // Message 14 carries 0 in both args and a Long 0 as obj.
                    MainActivity.MainActivityHandler.sendMessage(MainActivity.MainActivityHandler.obtainMessage(14, 0, 0, (long) 0));
                    finish();
                } else if (item_data.equals(getString(R.string.cash_pay))) {
                    finish();
                } else if (item_data.equals(getString(R.string.card_pay))) {
                    // Message 15 has the same shape as the bonus message, only with code 15.
                    MainActivity.MainActivityHandler.sendMessage(MainActivity.MainActivityHandler.obtainMessage(15, 0, 0, (long) 0));
                    finish();
                } else if (item_data.equals(getString(R.string.close))) {
                    finish();
                }
            }
        });
    }

    //Событие при клике
    @Override
    public void onClick(View v) {
    }

}
