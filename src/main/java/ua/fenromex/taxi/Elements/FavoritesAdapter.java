/*
 * Lists saved order templates, each held as one position across ten parallel lists, and turns a
 * chosen template into a new or edited order. addItem replaces null fields with empty values and
 * keeps home and work templates at the front. getView draws each row with a coloured first-letter
 * badge from LettersColor, and its menu button posts the row position to
 * OrdersFavoritesFragment.favoritesHandler. newOrderFromTemplete and editTemplete copy a template
 * into the shared AppPrefs.NEW_ORDER after clearing both shared orders, then move the screen on
 * through HomeFragment and MainActivity handlers.
 */
package ua.fenromex.taxi.Elements;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Random;

import ua.fenromex.taxi.Common.AppPrefs;
import ua.fenromex.taxi.Common.Logs;
import ua.fenromex.taxi.Fragments.HomeFragment;
import ua.fenromex.taxi.Fragments.OrdersFavoritesFragment;
import ua.fenromex.taxi.MainActivity;
import ua.fenromex.taxi.Order;
import ua.fenromex.taxi.R;

public class FavoritesAdapter extends BaseAdapter {
	LayoutInflater lInflater;
	private ArrayList<Integer> index = new ArrayList<>();
	private ArrayList<String> name = new ArrayList<>();
	private ArrayList<String> street = new ArrayList<>();
	private ArrayList<String> street_to = new ArrayList<>();
	private ArrayList<String> building = new ArrayList<>();
	private ArrayList<String> building_to = new ArrayList<>();
	private ArrayList<String> entrance = new ArrayList<>();
	private ArrayList<String> options = new ArrayList<>();
	private ArrayList<String> tariff = new ArrayList<>();
	private ArrayList<LatLng> points = new ArrayList<LatLng>();
	/**
	 * One colour cache per adapter, so a letter keeps the same badge colour for as long as this
	 * adapter lives.
	 */
	private LettersColor l_color;
	
	Context context;
	
	public FavoritesAdapter(Context context) {
		this.context = context;
		l_color = new LettersColor(this.context);
		lInflater = (LayoutInflater) context
      .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * This does not call notifyDataSetChanged; after adding, callers need notifySetChanged so the
	 * list redraws.
	 */
	public void addItem(final int index, final String name, final String street,
			final String building, final String entrance, final String options,  
			final String street_to, final String building_to, final String tariff, final LatLng latlng) {
		// The parameters are final, so they are copied into locals that can be normalised.
		int index_ = index;
		String name_ = name;
		String street_ = street;
		String building_ = building;
		String entrance_ = entrance;
		String options_ = options;
		String street_to_ = street_to;
		String building_to_ = building_to;
		String tariff_ = tariff;
		LatLng latlng_ = latlng;
		// Template numbers below 1 are stored as 0, for example -5 becomes 0, so several rows can
		// share id 0.
		if(index_ < 1) index_ = 0;
		if(name_ == null) name_ = "";
		if(street_ == null) street_ = "";
		if(building_ == null) building_ = "";
		if(entrance_ == null) entrance_ = "";
		if(options_ == null) options_ = "";
		if(street_to_ == null) street_to_ = "";
		if(building_to_ == null) building_to_ = "";
		if(tariff_ == null) tariff_ = "";
		if(latlng_ == null) latlng_ = new LatLng(0,0);
		  
		// Home and work templates are kept at the top of the list
		if(name_.equals("Дом")||name_.equals(this.context.getString(R.string.address_work))){
			// Inserting at 0 puts a later home or work template above one added earlier.
			this.index.add(0, index_);
			this.name.add(0, name_);
			this.street.add(0, street_);
			this.building.add(0, building_);
			this.entrance.add(0, entrance_);
			this.options.add(0, options_);
			this.street_to.add(0, street_to_);
			this.building_to.add(0, building_to_);
			this.tariff.add(0, tariff_);
			this.points.add(0, latlng_);
		}else{
			this.index.add(index_);
			this.name.add(name_);
			this.street.add(street_);
			this.building.add(building_);
			this.entrance.add(entrance_);
			this.options.add(options_);
			this.street_to.add(street_to_);
			this.building_to.add(building_to_);
			this.tariff.add(tariff_);
			this.points.add(latlng_);
		}  
	}

    public int getCount() {
      return index.size();
    }

    /**
     * Clears without notifying, so the list keeps showing old rows until notifySetChanged is
     * called.
     */
    public void deleteAllItem() {
    	index.clear();
    	name.clear();
	    street.clear();
	    building.clear();
	    entrance.clear();
	    options.clear();
	    street_to.clear();
	    building_to.clear();
	    tariff.clear();
	    points.clear();
    }
    
    /**
     * index_ is a list position, not a template number; ArrayList.remove(int) removes by position,
     * and a position out of range throws IndexOutOfBoundsException.
     */
    public void deleteItem(int index_) {
    	index.remove(index_);
    	name.remove(index_);
	    street.remove(index_);
	    building.remove(index_);
	    entrance.remove(index_);
	    options.remove(index_);
	    street_to.remove(index_);
	    building_to.remove(index_);
	    tariff.remove(index_);
	    points.remove(index_);
	    notifyDataSetChanged();
    }
    
    public Object getItem(int position) {
      return null;
    }

    public long getItemId(int position) {
      // The id is the stored template number, not the position.
      return index.get(position);
    }
    
    public void notifySetChanged() {
    	Logs.m("FL -");
    	notifyDataSetChanged();
    }
    
    public View getView(final int position, final View convertView, ViewGroup parent) {
    	View view = convertView;
    	if (view == null) {
	      view = lInflater.inflate(R.layout.favorites_list, null);
	    }
    	TextView whence_order = (TextView) view.findViewById(R.id.tv_whence_address);
	    TextView where_order = (TextView) view.findViewById(R.id.tv_where_address);
	    TextView order_comment = (TextView) view.findViewById(R.id.tv_comment);
	    TextView order_status = (TextView) view.findViewById(R.id.order_status);
	    TextView order_car = (TextView) view.findViewById(R.id.tv_car);
	    ImageView order_menu = (ImageView) view.findViewById(R.id.img_order_menu);
	    TextView order_color_letter = (TextView) view.findViewById(R.id.popup_info_btn);
	    
	    order_menu.setVisibility(View.VISIBLE);
        order_menu.setOnClickListener(new View.OnClickListener()
        {
          public void onClick(View v) {
            // what 2 carries the row position in arg1 and the tapped view as obj.
            OrdersFavoritesFragment.favoritesHandler.sendMessage(OrdersFavoritesFragment.favoritesHandler.obtainMessage(2, position, 0, v));
          }
        });
    	
    	if (view == null) {
	      view = lInflater.inflate(R.layout.my_listview_item, null);
	    }
		
	    // A saved name is used only when it is longer than two characters; for example "Ab" falls
	    // back to the numbered title.
	    String name_order = "Шаблон #" + index.get(position).toString();
	    if((name.get(position)!=null)&&(name.get(position).length()>2)){
	    	name_order = name.get(position);
	    }
	    order_status.setText(name_order);

	    whence_order.setText(Order.setAddresLine(street.get(position),building.get(position),entrance.get(position), context));
	    where_order.setText(Order.setAddresLine(street_to.get(position),building_to.get(position),"", context));
	    order_comment.setText(options.get(position));
	    order_car.setText(tariff.get(position));

	    // The title is never empty here, since it is either the fallback or a name of three or
	    // more characters.
	    String order_symbol = name_order.substring(0, 1).toUpperCase();
	    GradientDrawable sd = new GradientDrawable();
	    sd.setShape(GradientDrawable.OVAL); 
	    sd.setColor(l_color.getColor(order_symbol)); 
	    
	    order_color_letter.setBackground(sd);
	    order_color_letter.setText(order_symbol);
	    order_color_letter.setTextColor(Color.WHITE);
	    
	    return view;
  }
    
    /**
     * Remembers a colour per letter; the first lookup of a letter draws a random colour and stores
     * it, and later lookups reuse it.
     */
    public class LettersColor {
        Context context;
        private ArrayList<Integer> color = new ArrayList<>();
        private ArrayList<String> letter = new ArrayList<>();

        public LettersColor(final Context context) {
            this.context = context;
        }

        public void addItem(final String letter, final int color) {
            this.letter.add(letter);
            this.color.add(color);
        }
        
        public int getColor(final String letter) {
        	int index = this.letter.indexOf(letter);
        	if(index > -1){
        		return this.color.get(index);
        	}else{
        		int rand_color = this.getRandColor();
        		this.addItem(letter, rand_color);
        		return rand_color;
        	}
        }
        
        private int getRandColor() {
        	Random rnd = new Random();
            // Alpha 150 with each channel from 0 to 199.
            return Color.argb(150, rnd.nextInt(200), rnd.nextInt(200), rnd.nextInt(200));
        }
    }

    /**
     * index_pos is a list position. Card-payment marker text is stripped from the options, and the
     * destination gets coordinates 0,0. TIME_LAST_LOCATION_CENTER is reset and CREATE_ROUTE is
     * set.
     */
    public void newOrderFromTemplete(final int index_pos){
    	AppPrefs.NEW_ORDER.clearOrderData();
    	AppPrefs.ACTIVE_ORDER.clearOrderData();
    	AppPrefs.NEW_ORDER.setFromAddress(street.get(index_pos), building.get(index_pos), entrance.get(index_pos), new LatLng(points.get(index_pos).latitude, points.get(index_pos).longitude));
		AppPrefs.NEW_ORDER.setOptions(options.get(index_pos).replaceAll("::оплата картой::", ""));
		AppPrefs.NEW_ORDER.setOrderNumber(String.valueOf(index.get(index_pos)));
		AppPrefs.NEW_ORDER.setOrderAssigned("manual");
		AppPrefs.NEW_ORDER.setTarifName(tariff.get(index_pos));
		AppPrefs.NEW_ORDER.setActualTime(System.currentTimeMillis());

		AppPrefs.TIME_LAST_LOCATION_CENTER = 0;
		AppPrefs.NEW_ORDER.CREATE_ROUTE = true;
		AppPrefs.NEW_ORDER.setToAddressData(street_to.get(index_pos)+","+building_to.get(index_pos),
						new LatLng(0, 0), "");

		// HomeFragment is switched only when its handler exists, but message 8 is always posted to
		// MainActivity.
		if(HomeFragment.HomeFragmentHandler != null) {
			HomeFragment.REPEAT_ORDER = true;
			HomeFragment.setSecondState();
		}
		MainActivity.MainActivityHandler.sendMessage(MainActivity.MainActivityHandler.obtainMessage(8, 0));
	 }
    
    /**
     * Builds a separate Order, including the template name as status and the options unchanged,
     * then copies it into NEW_ORDER. HomeFragment.HomeFragmentHandler is used without a null
     * check, so it must already be set.
     */
    public void editTemplete(final int index_pos){
    	AppPrefs.NEW_ORDER.clearOrderData();
    	AppPrefs.ACTIVE_ORDER.clearOrderData();
    	Order order = new Order(this.context);
    	order.setFromAddress(street.get(index_pos), building.get(index_pos), entrance.get(index_pos), new LatLng(points.get(index_pos).latitude, points.get(index_pos).longitude));
		order.setOptions(options.get(index_pos));
		order.setOrderNumber(String.valueOf(index.get(index_pos)));
		order.setOrderAssigned("manual");
		order.setTarifName(tariff.get(index_pos));
		order.setActualTime(System.currentTimeMillis());
		order.setOrderStatus(name.get(index_pos));
		AppPrefs.NEW_ORDER.setOrderData(order);
		AppPrefs.NEW_ORDER.setToAddressData(street_to.get(index_pos)+","+building_to.get(index_pos),
						new LatLng(0, 0), "");

		HomeFragment.setSecondState();
        // what 14 is sent with false as its obj.
        HomeFragment.HomeFragmentHandler.sendMessage(HomeFragment.HomeFragmentHandler.obtainMessage(14, false));
	 }
}
