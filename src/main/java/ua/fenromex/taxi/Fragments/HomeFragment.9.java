package ua.fenromex.taxi.Fragments;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsoluteLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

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
import ua.fenromex.taxi.Elements.ChatAdapter;
import ua.fenromex.taxi.R;

public class HomeFragment  extends Fragment implements OnMapReadyCallback, View.OnClickListener
{

	private View 
	la_to_address_container_popup,
	la_to_p1_address_container_popup,
	la_from_address_container_popup;


	private TextView 
	txt_point_count_popup,
	txt_from_address_popup,
	txt_from_address_message_popup,
	txt_to_address_popup,
	txt_to_p1_address_popup;

	private LinearLayout
	la_add_address_popup,
	la_add_p_address_popup;

	private AbsoluteLayout.LayoutParams
	fromAddressOverlayLayoutParams,
	toAddressOverlayLayoutParams,
	toP1AddressOverlayLayoutParams;

	private int
	from_popupXOffset,
	from_popupYOffset,
	to_popupXOffset,
	to_popupYOffset,
	to_p1_popupXOffset,
	to_p1_popupYOffset;

	private LatLng
	fromTrackedPosition,
	toTrackedPosition,
	toP1TrackedPosition;

	private ChatAdapter chatAdapter               = null;

	private GoogleMap gMap;

	private Handler handler;

	public static enum ORDER_CREATE_STATE {
		CREATE_FIRST_STATE,//создание заказа
		CREATE_SECOND_STATE,//посадка точки
		CREATE_THIRD_STATE,//посадка точки
		CONTROL_FALSE_STATE,
		CONTROL_CAR_SEACH_STATE,//заказ - поиск машины
		CONTROL_CAR_FOUND_STATE,//заказ - машина найдена
		CONTROL_CAR_ARRIVED_STATE,//заказ - машина подана
		CONTROL_CAR_WORK_STATE,//заказ в работе
		SHOW_ROUTE_STATE
	}

	public static ORDER_CREATE_STATE current_state;

	private Marker
	markerFinish                  = null,
	markerStart                   = null;

	private class PositionUpdaterRunnable implements Runnable {
		/**
		 * Integer.MIN_VALUE marks "no position yet", so the first pass always differs from the
		 * last position and places the popup.
		 */
		private int
		from_lastXPosition    = Integer.MIN_VALUE,
		from_lastYPosition    = Integer.MIN_VALUE,
		to_lastXPosition      = Integer.MIN_VALUE,
		to_lastYPosition      = Integer.MIN_VALUE,
		to_p1_lastXPosition   = Integer.MIN_VALUE,
		to_p1_lastYPosition   = Integer.MIN_VALUE,

		from_x_correct        = 0,
		to_x_correct          = 0,
		to_p1_x_correct       = 0;

		private boolean
		from_position_lock    = false,
		to_position_lock      = false,
		to_p1_position_lock   = false;

		@Override
		public void run() {
			// The pass is rescheduled before any work, so it repeats every 16 ms even if a later
			// step throws.
			handler.postDelayed(this, 16);
			// Outside CREATE_SECOND_STATE every popup is hidden, and the blocks below then skip
			// all positioning.
			if(current_state != ORDER_CREATE_STATE.CREATE_SECOND_STATE){
				la_from_address_container_popup.setVisibility(View.GONE);
				la_add_address_popup.setVisibility(View.GONE);
				la_add_p_address_popup.setVisibility(View.GONE);
				la_to_address_container_popup.setVisibility(View.GONE);
				la_to_p1_address_container_popup.setVisibility(View.GONE);
			} else {
				if(markerStart != null && markerStart.isVisible() && current_state == ORDER_CREATE_STATE.CREATE_SECOND_STATE
						|| markerStart != null && markerStart.isVisible() && current_state == ORDER_CREATE_STATE.CREATE_THIRD_STATE){
					la_from_address_container_popup.setVisibility(View.VISIBLE);
				} else {
					la_from_address_container_popup.setVisibility(View.GONE);
				}
				if(markerFinish != null && markerFinish.isVisible() && current_state == ORDER_CREATE_STATE.CREATE_SECOND_STATE){
					la_to_address_container_popup.setVisibility(View.VISIBLE);
				} else {
					la_to_address_container_popup.setVisibility(View.GONE);
				}

				if(markerFinish != null && markerFinish.isVisible() && current_state == ORDER_CREATE_STATE.CREATE_SECOND_STATE){
					la_to_p1_address_container_popup.setVisibility(View.GONE);
					la_add_address_popup.setVisibility(View.GONE);
					la_add_p_address_popup.setVisibility(View.VISIBLE);
				} else {
					la_to_p1_address_container_popup.setVisibility(View.GONE);
					la_add_address_popup.setVisibility(View.VISIBLE);
					la_add_p_address_popup.setVisibility(View.GONE);
				}
			}

			// screen y of the "from" marker when its popup was moved in this pass, otherwise 0
			int fromPositionY = 0;
			if (fromTrackedPosition != null && la_from_address_container_popup.getVisibility() == View.VISIBLE) {
				Point newPosition = gMap.getProjection().toScreenLocation(fromTrackedPosition);
				// Popups are repositioned while the marker moves and on one more pass after it
				// stops. The lock is set only when two passes in a row see the same screen point,
				// and it clears as soon as the point changes.
				if (from_lastXPosition != newPosition.x || from_lastYPosition != newPosition.y || !from_position_lock) {
					// This clamps the popup, centred on the marker, to the screen. With width
					// 1080, half popup width 200 and marker x 950, the offset is -70 and x = -200
					// + 950 - 70 = 680, so the right edge sits at 1080. With marker x 120, the
					// correction is 80 and x = 0.
					int marker_offset_x = AppPrefs.DISPLAY_WIDTH - from_popupXOffset - newPosition.x;
					if(marker_offset_x > from_popupXOffset*(-1) && marker_offset_x < 0){
						from_x_correct = marker_offset_x;
					}
					if(newPosition.x - from_popupXOffset < 0 && newPosition.x > 0){
						from_x_correct = ((newPosition.x - from_popupXOffset) * (-1));
					}

					fromAddressOverlayLayoutParams = (AbsoluteLayout.LayoutParams) la_from_address_container_popup.getLayoutParams();
					fromAddressOverlayLayoutParams.x = -from_popupXOffset + newPosition.x + from_x_correct;
					// The popup's bottom edge sits MARKER_HEIGHT above the marker's screen point,
					// since the y offset is the full popup height.
					fromAddressOverlayLayoutParams.y = newPosition.y - from_popupYOffset  - AppPrefs.MARKER_HEIGHT;
					fromPositionY = newPosition.y;

					la_from_address_container_popup.setLayoutParams(fromAddressOverlayLayoutParams);
					txt_from_address_popup.setMaxWidth(AppPrefs.DISPLAY_WIDTH/2);
					txt_from_address_message_popup.setMaxWidth(AppPrefs.DISPLAY_WIDTH/2);

					if (from_lastXPosition == newPosition.x && from_lastYPosition == newPosition.y) {
						from_position_lock = true;
					} else from_position_lock = false;

					from_lastXPosition = newPosition.x;
					from_lastYPosition = newPosition.y;
				}
				txt_from_address_popup.setText(AppPrefs.NEW_ORDER.setAddressLine(getActivity()));
			}
			if (toTrackedPosition != null && la_to_address_container_popup.getVisibility() == View.VISIBLE) {
				Point newPosition = gMap.getProjection().toScreenLocation(toTrackedPosition);
				if (to_lastXPosition != newPosition.x || to_lastYPosition != newPosition.y || !to_position_lock) {
					int marker_offset_x = AppPrefs.DISPLAY_WIDTH - to_popupXOffset - newPosition.x;
					if(marker_offset_x > to_popupXOffset*(-1) && marker_offset_x < 0){
						to_x_correct = marker_offset_x;
					}
					if(newPosition.x - to_popupXOffset < 0 && newPosition.x > 0){
						to_x_correct = ((newPosition.x - to_popupXOffset) * (-1));
					}

					toAddressOverlayLayoutParams = (AbsoluteLayout.LayoutParams) la_to_address_container_popup.getLayoutParams();
					toAddressOverlayLayoutParams.x = - to_popupXOffset + newPosition.x + to_x_correct;
					boolean need_add = false;
					// the "to" popup would overlap the "from" popup
					if(newPosition.y >= (fromPositionY - from_popupYOffset) && (newPosition.y - to_popupYOffset) <= fromPositionY){
						need_add = true;
					}
					// If the "from" marker is lower on screen, the "to" popup is stacked just
					// above the "from" popup. If it is higher, the "to" popup starts at the "from"
					// popup's bottom edge. With equal y neither branch runs, and y keeps the value
					// already in the layout params.
					if(need_add){
						if(fromPositionY > newPosition.y){
							toAddressOverlayLayoutParams.y = fromPositionY - from_popupYOffset  - to_popupYOffset - AppPrefs.MARKER_HEIGHT;
						}else if(fromPositionY < newPosition.y){
							toAddressOverlayLayoutParams.y = fromPositionY  - AppPrefs.MARKER_HEIGHT;
						}
					} else {
						toAddressOverlayLayoutParams.y = newPosition.y - to_popupYOffset  - AppPrefs.MARKER_HEIGHT;
					}



					la_to_address_container_popup.setLayoutParams(toAddressOverlayLayoutParams);
					txt_to_address_popup.setMaxWidth(AppPrefs.DISPLAY_WIDTH/2);

					if (to_lastXPosition == newPosition.x && to_lastYPosition == newPosition.y) {
						to_position_lock = true;
					} else to_position_lock = false;

					to_lastXPosition = newPosition.x;
					to_lastYPosition = newPosition.y;
				}
				if(AppPrefs.NEW_ORDER.ORDER_POINTS.size() > 0){
					txt_point_count_popup.setVisibility(View.VISIBLE);
					// The count shown is the extra order points plus one, so 2 points display as "
					// 3  ".
					txt_point_count_popup.setText("  " + String.valueOf(AppPrefs.NEW_ORDER.ORDER_POINTS.size() + 1) + "  ");
				} else {
					txt_point_count_popup.setVisibility(View.GONE);
				}
				txt_to_address_popup.setText(AppPrefs.NEW_ORDER.setAddresLineTo(getActivity()));
			}
			if (toP1TrackedPosition != null && la_to_p1_address_container_popup.getVisibility() == View.VISIBLE) {
				Point newPosition = gMap.getProjection().toScreenLocation(toP1TrackedPosition);
				if (to_p1_lastXPosition != newPosition.x || to_p1_lastYPosition != newPosition.y || !to_p1_position_lock) {
					int marker_offset_x = AppPrefs.DISPLAY_WIDTH - to_p1_popupXOffset - newPosition.x;
					if(marker_offset_x > to_p1_popupXOffset*(-1) && marker_offset_x < 0){
						to_p1_x_correct = marker_offset_x;
					}
					if(newPosition.x - to_p1_popupXOffset < 0 && newPosition.x > 0){
						to_p1_x_correct = ((newPosition.x - to_p1_popupXOffset) * (-1));
					}

					toP1AddressOverlayLayoutParams = (AbsoluteLayout.LayoutParams) la_to_p1_address_container_popup.getLayoutParams();
					toP1AddressOverlayLayoutParams.x = -to_p1_popupXOffset + newPosition.x + to_p1_x_correct;
					toP1AddressOverlayLayoutParams.y = newPosition.y - to_p1_popupYOffset  - AppPrefs.MARKER_HEIGHT;
					la_to_p1_address_container_popup.setLayoutParams(toP1AddressOverlayLayoutParams);

					txt_to_p1_address_popup.setMaxWidth(AppPrefs.DISPLAY_WIDTH/2);

					if (to_p1_lastXPosition == newPosition.x && to_p1_lastYPosition == newPosition.y) {
						to_p1_position_lock = true;
					} else to_p1_position_lock = false;

					to_p1_lastXPosition = newPosition.x;
					to_p1_lastYPosition = newPosition.y;
				}
				txt_to_p1_address_popup.setText(AppPrefs.NEW_ORDER.setAddresLineOrderPoint(getActivity()));
			}
		}

	}

	private class InfoWindowLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

		@Override
		public void onGlobalLayout() {
			// Offsets are half the width and the full height, re-read on every layout pass. They
			// stay 0 until the first layout.
			from_popupXOffset  = la_from_address_container_popup.getWidth() / 2;
			from_popupYOffset  = la_from_address_container_popup.getHeight();
			to_popupXOffset = la_to_address_container_popup.getWidth() /2;
			to_popupYOffset = la_to_address_container_popup.getHeight();
			to_p1_popupXOffset = la_to_p1_address_container_popup.getWidth() /2;
			to_p1_popupYOffset = la_to_p1_address_container_popup.getHeight();
		}
	}

	public class Spot {
		private String name;
		private LatLng position;

		public Spot(String name, LatLng position) {
			this.name = name;
			this.position = position;
		}

		public String getName() {
			return name;
		}

		public LatLng getPosition() {
			return position;
		}
	}

	private void getChat(){
		// A no-argument Handler binds to the calling thread's Looper, so getChat must run on a
		// Looper thread, and the adapter refresh happens there.
		final Handler hRefresh = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					chatAdapter.updateAdapter();
				} catch (Exception e){
					Logs.m(e.toString());
				}
			}
		};
		new Thread(new Runnable() {
			public void run() {
				try{
					// Chat is fetched only while the driver status equals one of these three
					// resource strings. Any other status empties the chat.
					if(!(AppPrefs.ACTIVE_ORDER .getDriverStatus().equals(getResources().getString(R.string.car_moved))) &&
							!(AppPrefs.ACTIVE_ORDER .getDriverStatus().equals(getResources().getString(R.string.car_is_ready))) &&
							!(AppPrefs.ACTIVE_ORDER .getDriverStatus().equals(getResources().getString(R.string.order_confirm_body)))){
						AppPrefs.chatOrder.clearItems();
					} else {
						try {
							Map<String, String> parameters = new HashMap<>();
							parameters.put("type", "chat_get");
							parameters.put("key", AppPrefs.getUserKey(getActivity()));
							parameters.put("order_id", AppPrefs.ACTIVE_ORDER .getOrderId());
							String params = AppPrefs.getEncodedData(parameters);
							HttpURLConnection urlConnection = (HttpURLConnection) new URL(AppPrefs.CHAT_API).openConnection();
							urlConnection.setConnectTimeout(AppPrefs.CONNECT_TIMEOUT);
							urlConnection.setReadTimeout(AppPrefs.READ_TIMEOUT);
							urlConnection.setRequestMethod("POST");
							urlConnection.setDoOutput(true);
							OutputStreamWriter wr = new OutputStreamWriter(urlConnection.getOutputStream());
							wr.write(params);
							wr.flush();
							StringBuilder sb = new StringBuilder();
							BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
							String line;
							while ((line = reader.readLine()) != null) {
								sb.append(line + "\n");
							}
							String response = sb.toString();
							Logs.m("[CHAT] response: " + response);
							try {
								JSONObject responseObj = new JSONObject(response);
								String result = responseObj.getString("result");
								// A result other than "ok" returns from the thread before the
								// refresh message, so the adapter is not updated.
								if(!result.equals("ok")){
									return;
								}
								JSONArray jArray = responseObj.getJSONArray("data");
								Logs.m("[CHAT] jArray size: " + jArray.length());
								for (int i = 0; i < jArray.length(); i++) {
									JSONObject data = new JSONObject(jArray.getString(i));
									// A CHAT_ENABLE entry only switches chat on and is never added
									// as a message.
									if(data.getString("YTEXT").equals("CHAT_ENABLE")){
										AppPrefs.chatOrder.setChatEnable(true);
									} else {
										AppPrefs.chatOrder.addItem(data.getString("YID"), data.getString("YDATE"), data.getString("YSELF"), data.getString("YTEXT"), data.getString("YSTAMP"));
									}
								}
							} catch (JSONException e) {
								Logs.m(e.toString());
							}
						}  catch (Exception e) {
							Logs.m(e.toString());
						}
					}
					// The refresh is sent after clearing, after a successful load and after a
					// caught network or parse error.
					hRefresh.sendEmptyMessage(0);
				}catch(Exception e){
					Logs.m(e.toString());
				}
			}
		}).start();
	}

	public void sentChatMessage(String message){
		String curTime = String.valueOf(System.currentTimeMillis());
		// The local echo uses id "not_sent", the waiting text as its date, "1" as the self flag
		// and the current millis as its stamp.
		AppPrefs.chatOrder.addItem("not_sent", getString(R.string.mess_sent_wait), "1", message, curTime);
		chatAdapter.updateAdapter();
	}

	public void startLocationService(){

	}

}
