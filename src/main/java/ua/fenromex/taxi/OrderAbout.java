/*
 * Shows the details of the active order, taking every value from the shared AppPrefs.ACTIVE_ORDER
 * object. onCreate styles the toolbar and status bar, binds the text views and then calls initGUI,
 * which copies the tariff and both addresses into AppPrefs.NEW_ORDER and fills most fields right
 * away. The tariff and price line is filled later: a background thread checks NEW_ORDER's price
 * every 200 ms for up to 10 seconds, then posts the text update to the main thread through a
 * Handler. Pausing the screen closes it.
 */
package ua.fenromex.taxi;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import ua.fenromex.taxi.Common.AppPrefs;
import ua.fenromex.taxi.Common.Logs;

// Экран информации о текущем заказе
public class OrderAbout extends AppCompatActivity implements View.OnClickListener {

	/**
	 * Bound in onCreate before initGUI runs; tv_order_tarif is the only one written later, from
	 * the posted runnable.
	 */
	TextView tv_phone_order;
	TextView tv_address_pA;
	TextView tv_address_pB;
	TextView tv_order_notes;
	TextView tv_order_tarif;
	TextView tv_order_time;
	TextView tv_order_driver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_about_layout);
		
		Toolbar search_bar = (Toolbar) findViewById(R.id.search_bar);
		
		search_bar.setNavigationIcon( R.drawable.ic_arrow_back_white_24dp);
		Window window = getWindow();
		// Clearing the translucent flag and drawing system bar backgrounds are both needed for the
		// setStatusBarColor call below to take effect.
		window.clearFlags( WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.addFlags( WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		 
		setSupportActionBar(search_bar);
		search_bar.setNavigationOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		getSupportActionBar().setTitle( getString(R.string.about_order_title));
		search_bar.setBackground(new ColorDrawable( Color.parseColor( getString(R.color.from_address_color))));
		 window.setStatusBarColor( ContextCompat.getColor(this, R.color.from_address_color_dark));
		
		tv_phone_order = (TextView) findViewById(R.id.tv_phone_order);
		tv_address_pA = (TextView) findViewById(R.id.tv_address_pA);
		tv_address_pB = (TextView) findViewById(R.id.tv_address_pB);
		tv_order_notes = (TextView) findViewById(R.id.tv_order_notes);
		tv_order_time = (TextView) findViewById(R.id.tv_order_time);
		tv_order_tarif = (TextView) findViewById(R.id.tv_order_tarif);
		tv_order_driver = (TextView) findViewById(R.id.tv_order_driver);

		initGUI();
		
	}
	
	/**
	 * Left empty; the toolbar's back arrow uses its own anonymous listener instead.
	 */
	@Override
	public void onClick(View v) {
	}
	
	@Override
	public void onPause() {
		
		super.onPause();
		// Any pause, such as another app coming to the front, finishes this screen, so it is never
		// resumed with stale data.
		onBackPressed();
	}
	

	
	private void initGUI(){
		
		// The wait loop below checks NEW_ORDER's price, so NEW_ORDER gets the active order's
		// tariff and both addresses before that thread starts.
		AppPrefs.NEW_ORDER.setTarifName( AppPrefs.ACTIVE_ORDER.getTarifName());
		AppPrefs.NEW_ORDER.setFromAddress( AppPrefs.ACTIVE_ORDER.getFromStreet(), AppPrefs.ACTIVE_ORDER.getFromBuilding(), AppPrefs.ACTIVE_ORDER.getFromEntrance(), AppPrefs.ACTIVE_ORDER.getFromLocation());
		AppPrefs.NEW_ORDER.setToAddress( AppPrefs.ACTIVE_ORDER.getToStreet(), AppPrefs.ACTIVE_ORDER.getToBuilding(), AppPrefs.ACTIVE_ORDER.getToEntrance(), AppPrefs.ACTIVE_ORDER.getToLocation());
		tv_phone_order.setText( AppPrefs.ACTIVE_ORDER.getOrderPhone());
		
		tv_address_pA.setText( Order.setAddresLine( AppPrefs.ACTIVE_ORDER.getFromStreet(), AppPrefs.ACTIVE_ORDER.getFromBuilding(), AppPrefs.ACTIVE_ORDER.getFromEntrance(), OrderAbout.this));
		Logs.m("[OAB] _pA: " + AppPrefs.ACTIVE_ORDER.getFromLocation());
		
		tv_address_pB.setText( Order.setAddresLine( AppPrefs.ACTIVE_ORDER.getToStreet(), AppPrefs.ACTIVE_ORDER.getToBuilding(), AppPrefs.ACTIVE_ORDER.getToEntrance(), OrderAbout.this));
		Logs.m("[OAB] _pB: " + AppPrefs.ACTIVE_ORDER.getToLocation());
		
		tv_order_notes.setText( AppPrefs.ACTIVE_ORDER.getOptions());
		
		// Zero means the order is for now; any other value is multiplied by 1000 before
		// formatting, e.g. 90 becomes 90000.
		if ( AppPrefs.ACTIVE_ORDER.getTimePredvar() == 0){
			tv_order_time.setText(getString(R.string.order_time_now));
		}else {
			tv_order_time.setText( AppPrefs.getDate(AppPrefs.ACTIVE_ORDER.getTimePredvar() * 1000));
		}
		
		String driver_remark = AppPrefs.ACTIVE_ORDER.getCarModel();

		// The arrival time is added only when a driver is set and the time is above zero, e.g.
		// model plus " <arrival label> 5 <min label>.".
		driver_remark += !AppPrefs.ACTIVE_ORDER.getOrderDriver().equals("") && AppPrefs.ACTIVE_ORDER.getArrivalTime() > 0 ? " " + getString(R.string.arrival_time) + " " + AppPrefs.ACTIVE_ORDER.getArrivalTime() + " " + getString(R.string.min) + "." : "";
		driver_remark += !AppPrefs.ACTIVE_ORDER.getOrderDriver().equals("") ? "\n" + getString(R.string.driver_id)  + " " + AppPrefs.ACTIVE_ORDER.getOrderDriver() : "";
		// The rating line needs both a driver and a rating other than "0".
		driver_remark += !AppPrefs.ACTIVE_ORDER.getOrderDriver().equals("") && !AppPrefs.ACTIVE_ORDER.getRating().equals("0") ? "\n" + getString(R.string.rating_title)  + "     " + AppPrefs.ACTIVE_ORDER.getRatingString() : "";
		tv_order_driver.setText(driver_remark);
		
		// Created on the main thread, so set_text_result runs on the UI thread even though the
		// background thread posts it.
		final Handler handler = new Handler();
		Runnable set_text_result = new Runnable(){
			
			@Override
			public void run() {

					String tarif_name = getString(R.string.tariff) + " " + AppPrefs.ACTIVE_ORDER.getTarifName();
					String taxoSum = AppPrefs.ACTIVE_ORDER.getTaxoSum();
					String taxoRealSum = AppPrefs.getRealCost( OrderAbout.this, AppPrefs.ACTIVE_ORDER.getOrderNumber());
					String ratio = String.valueOf(AppPrefs.ACTIVE_ORDER.getTariffRatio());
					
		        	// Prices are divided by 100 and rounded, e.g. taxoSum "12550" gives 126 and
		        	// ratio "1500" gives a 15% label; a non-digit taxoSum gives "".
		        	String SumFact = AppPrefs.isDigit(taxoSum) ? 
		    				AppPrefs.isDigit(ratio) && !ratio.equals("0") ? 
		    						"\n" + getString(R.string.price_discount) + " (" + Math.round( Float.parseFloat(ratio) / 100 ) +"%): " + Math.round( Float.parseFloat(taxoSum) / 100 )
		    						: "\n" + getString(R.string.price_txt)  + " " + Math.round(Float.parseFloat(taxoSum) / 100 )
		    					: "";
		        	// With no usable taxoSum, taxoRealSum is scaled by (ratio + 10000) / 10000
		        	// (the *100 and /100 cancel), e.g. "200" with ratio "1500" gives 230. Without
		        	// a ratio it is shown as is.
		        	String SumReal = !SumFact.equals("") && !taxoSum.equals("0") ? SumFact : AppPrefs.isDigit(taxoRealSum) && !taxoRealSum.equals("0") ? 
		    				AppPrefs.isDigit(ratio) && !ratio.equals("0") ? 
		    						"\n" + getString(R.string.price_discount) + " (" + Math.round( Float.parseFloat(ratio) / 100 ) +"%): " + Math.round(Float.parseFloat(taxoRealSum) * 100 * (Float.parseFloat(ratio) + 10000) / 10000 / 100)
		    						: "\n" + getString(R.string.price_txt)  + " " + taxoRealSum
		    					: SumFact;
		          	// The currency label is added even when SumReal is empty.
		          	tarif_name += SumReal + " " + getString(R.string.grn);

				tv_order_tarif.setText(tarif_name);
			}
		};

		// Waits up to 10 seconds for the price before showing the tariff
		new Thread(new Runnable(){
			// Set when initGUI builds this runnable, so the 10 seconds count from then.
			long time_start = System.currentTimeMillis();

			public void run(){
				// If an exception occurs, it is only logged and nothing is posted, so the tariff
				// line stays unfilled.
				try {
					while( System.currentTimeMillis() - time_start < 10 * 1000){
						// The thread sleeps before each check, so even a price that is already set
						// shows only after at least 200 ms.
						Thread.sleep(200);
						if ( !AppPrefs.NEW_ORDER.getPrice().equals("")){
							break;
						}
					}
					// This runs both after a price arrives and after the time limit, so the tariff
					// line is always filled.
					handler.post(set_text_result);
				}catch (Exception ex){
					Logs.m("error - > " + ex.toString());
				}
			}
		}).start();
	}
}
