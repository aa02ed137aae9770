/*
 * Shows a taxi order's chat as a list, keeping each message's fields in six parallel lists that
 * share one position index, so every add, clear or update must touch all six together.
 * updateAdapter pulls messages from AppPrefs.chatOrder and matches them by YSTAMP: known stamps
 * are overwritten in place and unknown ones are appended. When the chat sign changes, the lists
 * are cleared first. NEW_MESSAGE holds "0" for unread and "1" for read; makeViewedMessage and
 * isViewedMessage work on those flags. getView draws each row as either a driver or a client
 * bubble, chosen by YSELF.
 */
package ua.fenromex.taxi.Elements;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import ua.fenromex.taxi.Common.AppPrefs;
import ua.fenromex.taxi.Common.Logs;
import ua.fenromex.taxi.R;

public class ChatAdapter extends BaseAdapter {
	/**
	 * Read from the "pref_size" string preference (default "24"); a non-numeric stored value makes
	 * Integer.parseInt throw in the constructor.
	 */
	private int font = 17;
	LayoutInflater lInflater;
	private ArrayList<String> YID = new ArrayList<String>();
	private ArrayList<String> YDATE = new ArrayList<String>();
	private ArrayList<String> YSELF = new ArrayList<String>();
	private ArrayList<String> YTEXT = new ArrayList<String>();
	private ArrayList<String> NEW_MESSAGE = new ArrayList<String>();
    private ArrayList<String> YSTAMP = new ArrayList<String>();
    /**
     * Sign of the chat currently held; updateAdapter compares it with AppPrefs.chatOrder to detect
     * a switch to another chat.
     */
    private String SIGN = "";
	
	Context context;
	
	public ChatAdapter(Context context) {
		this.context = context;
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.context);
	    font = Integer.parseInt(sharedPref.getString("pref_size","24"));
		lInflater = (LayoutInflater) context
	      .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Appends straight to every list without checking YSTAMP, so calling this for a stamp already
	 * held leaves two rows for it.
	 */
	public void addItem(String YID, String YDATE, String YSELF, String YTEXT, String NEW_MESSAGE, String YSTAMP) {
	  this.YID.add(YID);
	  this.YDATE.add(YDATE);
	  this.YSELF.add(YSELF);
	  this.YTEXT.add(YTEXT);
	  this.NEW_MESSAGE.add(NEW_MESSAGE);
	  this.YSTAMP.add(YSTAMP);
	  notifyDataSetChanged();  
	}

	/**
	 * Marks every held message as read, so isViewedMessage returns true afterwards.
	 */
	public void makeViewedMessage() {
		for (int i = 0; i < getCount(); i++) {
			this.NEW_MESSAGE.set(i, "1");
		}
		notifyDataSetChanged(); 
	}

	/**
	 * Returns true when no flag is "0", which includes an empty list.
	 */
	public boolean isViewedMessage() {
		for (int i = 0; i < getCount(); i++) {
			if(NEW_MESSAGE.get(i).equals("0")) return false;
		}
		return true;
	}

	/**
	 * Returns true only when this call appended at least one message with YSELF "0". Example: the
	 * adapter holds stamp A and chatOrder holds A and B, with B having YSELF "0"; A's fields are
	 * overwritten, B is appended with flag "0", and the result is true.
	 */
	public boolean updateAdapter(){
		Logs.m("[CHAT] SIGN: "+SIGN+ " / "+ AppPrefs.chatOrder.getSIGN());
		boolean read_new = false;
		if(!SIGN.equals(AppPrefs.chatOrder.getSIGN())){
			deleteAllItem();
			SIGN =  AppPrefs.chatOrder.getSIGN();
		}
		try { 
			for (int i = 0; i < AppPrefs.chatOrder.getSize(); i++) {
				// Entries with an empty YID are skipped entirely.
				if(!AppPrefs.chatOrder.getYID(i).equals("")){
					int index = YSTAMP.indexOf(AppPrefs.chatOrder.getYSTAMP(i));
					if(index != -1){
						// An in-place update leaves NEW_MESSAGE untouched, so a message keeps its
						// read state.
						YID.set(index, AppPrefs.chatOrder.getYID(i));
						YDATE.set(index, AppPrefs.chatOrder.getYDATE(i));
						YSELF.set(index, AppPrefs.chatOrder.getYSELF(i));
						YTEXT.set(index, AppPrefs.chatOrder.getYTEXT(i));
						Logs.m("[CHAT] set: "+YTEXT.get(index));
					} else {
						if(YSTAMP.indexOf(AppPrefs.chatOrder.getYSTAMP(i)) == -1){
							this.YID.add(AppPrefs.chatOrder.getYID(i));
			                this.YDATE.add(AppPrefs.chatOrder.getYDATE(i));
			                this.YSELF.add(AppPrefs.chatOrder.getYSELF(i));
			                this.YTEXT.add(AppPrefs.chatOrder.getYTEXT(i));
			                this.YSTAMP.add(AppPrefs.chatOrder.getYSTAMP(i));
			                if(AppPrefs.chatOrder.getYSELF(i).equals("0")){
			                	this.NEW_MESSAGE.add("0");
			                	read_new = true;
			    			}else {
			    				this.NEW_MESSAGE.add("1");
			    			}
							Logs.m("[CHAT] add: "+YTEXT.get(YTEXT.size()-1));
						}
					}
					notifyDataSetChanged();
				}
			}
		} catch (Exception e) {
			Logs.m(e.toString());
		} 
		return read_new;
    }
    
    public void getAdapterItems(){
    	for (int i = 0; i < getCount(); i++) {
    		Logs.m("[CHAT] count: "+getCount()+"\n"
    				+ "          YID:"+YID.get(i)+"\n"
    				+ "        YDATE:"+YDATE.get(i)+"\n"
    				+ "        YSELF:"+YSELF.get(i)+"\n"
    				+ "        YTEXT:"+YTEXT.get(i));
    	}
	}
    /**
     * YID's size stands for all six lists, which addItem, updateAdapter and deleteAllItem keep the
     * same length.
     */
    public int getCount() {
      return YID.size();
    }

    public void deleteAllItem() {
    	Logs.m("[CHAT] SIGN: "+SIGN+ " / "+ AppPrefs.chatOrder.getSIGN());
    	YID.clear();
    	YDATE.clear();
    	YSELF.clear();
    	YTEXT.clear();
    	NEW_MESSAGE.clear();
    	YSTAMP.clear();
    	notifyDataSetChanged();
    }
    
    public Object getItem(int position) {
      return null;
    }

    public long getItemId(int position) {
      return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
    	View view = convertView;
    	if (view == null) {
	      view = lInflater.inflate(R.layout.chat_listview_item, null);
	    }

	    LinearLayout user_layout = (LinearLayout) view.findViewById(R.id.la_client);
	    TextView user_message = (TextView) view.findViewById(R.id.tv_message_client);
	    TextView user_time = (TextView) view.findViewById(R.id.tv_time_client);

	    LinearLayout driver_layout = (LinearLayout) view.findViewById(R.id.la_driver);
	    TextView driver_message = (TextView) view.findViewById(R.id.tv_message_driver);
	    TextView driver_time = (TextView) view.findViewById(R.id.tv_time_driver);
	    
	    ImageButton img_chat_client = (ImageButton) view.findViewById(R.id.img_chat_client);

	    // The client icon is visible on the first row, or when the row above it has YSELF "1".
	    if(position == 0 || (position > 0 && YSELF.get(position-1).equals("1"))){
	    	img_chat_client.setVisibility(View.VISIBLE);
    	} else {
    		img_chat_client.setVisibility(View.INVISIBLE);
    	}
	    user_message.setTextSize(AppPrefs.LAYOUT_TEXT_SIZE);
	    user_time.setTextSize(AppPrefs.DIALOG_TEXT_SIZE);
	    
	    driver_message.setTextSize(AppPrefs.LAYOUT_TEXT_SIZE);
	    driver_time.setTextSize(AppPrefs.DIALOG_TEXT_SIZE);
	    
	    // A purely numeric YDATE is taken as seconds and scaled to milliseconds for
	    // AppPrefs.getDate, for example "60" becomes 60000; any other text is shown as it is.
	    String time = AppPrefs.isDigit(YDATE.get(position)) ? AppPrefs.getDate(Long.parseLong(YDATE.get(position))*1000) : YDATE.get(position);
	    // Only "1" selects the driver bubble; every other YSELF value is drawn as a client
	    // message.
	    if(YSELF.get(position).equals("1")){
	    	user_layout.setVisibility(View.GONE);
	    	driver_layout.setVisibility(View.VISIBLE);
	    	driver_message.setText(YTEXT.get(position));
	    	driver_time.setText(time);
	    } else {
	    	user_layout.setVisibility(View.VISIBLE);
	    	driver_layout.setVisibility(View.GONE);
	    	user_message.setText(YTEXT.get(position));
	    	user_time.setText(time);
	    }
	    return view;
  }
}
