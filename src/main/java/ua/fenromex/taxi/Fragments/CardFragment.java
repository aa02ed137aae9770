/*
 * Shows the card payment screen: it reads the saved card from AppPrefs, switches the add/remove
 * item between its two states and, when no token is saved, fetches card parameters from the server
 * on a background thread and stores them. User actions are not handled here but forwarded as
 * numbered messages to MainActivity.MainActivityHandler, and results of the fetch also go back
 * through that handler. The static cardHandler takes message 1 to load the last order number,
 * which both pay buttons need before they act, and message 2 to redraw the card item. onCreateView
 * must run first, since it wires the buttons and creates the handler.
 */
package ua.fenromex.taxi.Fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.math.BigInteger;
import java.security.MessageDigest;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;

import ua.fenromex.taxi.Common.AppPrefs;
import ua.fenromex.taxi.Common.Logs;
import ua.fenromex.taxi.Elements.Card;
import ua.fenromex.taxi.MainActivity;
import ua.fenromex.taxi.Order;
import ua.fenromex.taxi.R;

public class CardFragment extends Fragment {
	private Toolbar toolbar;			// Ссылка на Toolbar
	/**
	 * Being static, it can be reached without a fragment reference; each onCreateView replaces it
	 * with a handler bound to the newest views.
	 */
	public static Handler cardHandler;		// Хендлер

	LinearLayout la_card, la_card_info;				// Палец для перехода к информации
	TextView tv_card_name;							// Информация о карте
	TextView tv_bonuses_info;						// Информация о бонусах
	LinearLayout la_pay_card;						// Кнопка оплаты заказа
	LinearLayout la_pay_for_site;						// Кнопка оплаты заказа через сайт
	LinearLayout la_add_card;							// Добавление карты
	TextView tv_card_tool;							// Название пункта
	ImageView img_card_tool;						// Иконка пункта
	/**
	 * Stays empty until message 1 loads the last order; while it is empty both pay buttons ignore
	 * clicks.
	 */
	String orderNumber = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.card, null);
		toolbar = (Toolbar) view.findViewById(R.id.toolbar);
		((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
		((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);		// Включаем кнопку навигации в Toolbar
		toolbar.setTitle(getString(R.string.cards));
		toolbar.setNavigationIcon(R.drawable.ic_menu_white_24dp);				// Присваиваем иконку к строке
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(MainActivity.MainActivityHandler != null){
					MainActivity.MainActivityHandler.sendMessage(MainActivity.MainActivityHandler.obtainMessage(26, 0, 0, null));
				} // Конец IF
			} // Конец onClick
		});

		Window window = getActivity().getWindow();
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.setStatusBarColor(ContextCompat.getColor(getActivity(), R.color.from_address_color_dark));

		la_card = (LinearLayout) view.findViewById(R.id.la_card);
		la_card_info = (LinearLayout) view.findViewById(R.id.la_card_info);
		tv_card_name = (TextView) view.findViewById(R.id.tv_card_name);
		tv_bonuses_info = (TextView) view.findViewById(R.id.tv_bonuses_info);
		la_pay_card = (LinearLayout) view.findViewById(R.id.la_pay_card);
		la_pay_for_site = (LinearLayout) view.findViewById(R.id.la_pay_for_site);
		la_add_card = (LinearLayout) view.findViewById(R.id.la_add_card);
		tv_card_tool = (TextView) view.findViewById(R.id.tv_card_tool);	// Название пункта
		img_card_tool = (ImageView) view.findViewById(R.id.img_card_tool);	// Иконка пункта

		// Default hint shown until message 1 arrives and replaces it according to the order's
		// state.
		tv_bonuses_info.setText("\n\n" + getString(R.string.cannot_payed_orders));

		la_pay_card.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(orderNumber.equals("")) return;
				// Payment itself is left to MainActivity; the fragment only passes the string card
				// with code 24.
				MainActivity.MainActivityHandler.sendMessage(MainActivity.MainActivityHandler.obtainMessage(24, 0, 0, "card"));
			} // Конец OnClick
		});

		la_pay_for_site.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(orderNumber.equals("")) return;
				// The key goes out as the MD5 hex of AppPrefs.USERKEY rather than the raw value,
				// and the order number is URL-encoded so characters such as & or spaces cannot
				// split the query.
				Intent intent= new Intent(Intent.ACTION_VIEW, Uri.parse("https://payments.example/pay/client.php?key=" + MD5(AppPrefs.USERKEY)+"&order_id=" + Uri.encode(orderNumber)));
				startActivity(intent);
			} // Конец OnClick
		});

		Card m_card = AppPrefs.getCardParam(getActivity());
		// A non-empty recToken is the test for a connected card everywhere in this file; only when
		// it is empty is the server fetch started.
		if(!m_card.recToken.equals("")) {
			img_card_tool.setImageResource(R.drawable.ic_remove_card_24dp);
			tv_card_tool.setText(getString(R.string.remove_card));
			tv_card_name.setText(getString(R.string.be_add_cards) + " " + m_card.cardType);
		} else {		// Токена карты нет данные необходимо получить
			// The fetch is asynchronous, so the labels set below show the no-card state even if
			// the fetch later saves a card; this file redraws them only on message 2.
			getCardParam(m_card);
			img_card_tool.setImageResource(R.drawable.ic_add_card_24dp);
			tv_card_tool.setText(getString(R.string.add_card));
			tv_card_name.setText(getString(R.string.not_found_cards));
		}

		/**
		 *  * Добавление/удаление карты Чтение/запись карты в SharedPreferences
		 */
		la_add_card.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Preferences are read again at click time instead of reusing m_card, so a card
				// added or removed after the view was built decides which code, 20 or 19, is sent.
				Card m_card_data = AppPrefs.getCardParam(getActivity());
				if (!m_card_data.recToken.equals("")) {    // Карта подключена, предложим убрать её
					MainActivity.MainActivityHandler.sendMessage(
							MainActivity.MainActivityHandler.obtainMessage(20, 0, 0, m_card_data));
				} else {
					MainActivity.MainActivityHandler.sendMessage(
							MainActivity.MainActivityHandler.obtainMessage(19, 0, 0, m_card_data));
				} // Конец IF
			}
		});

		/**
		 *  * Обработчик
		 */
		cardHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case 1:		// Обработка информации пришедший в сообщении
						// The last saved order supplies the number that enables the pay buttons,
						// and a non-empty driver switches the hint to the pay prompt.
						Order int_order = new Order(getActivity());
						int_order.setOrderData(AppPrefs.getLastActualOrder(getActivity()));
						orderNumber = int_order.getOrderNumber();
						String sMessage = getString(R.string.cannot_payed_orders);
						if(!int_order.getOrderDriver().equals("")) {
							sMessage ="\n\n" + getString(R.string.push_pay_order);
						} // Конец IF
						tv_bonuses_info.setText(sMessage);		// Покажем
						break;

					case 2:		// Обновить данные
						// Any failure while reading the card or setting the views is logged
						// instead of crashing the handler.
						try {
							// Добавление/удаление карты
							Card m_card = AppPrefs.getCardParam(getActivity());
							if (!m_card.recToken.equals("")) {
								img_card_tool.setImageResource(R.drawable.ic_remove_card_24dp);
								tv_card_tool.setText(getString(R.string.remove_card));
								tv_card_name.setText(getString(R.string.be_add_cards) + " " + m_card.cardType);
							} else {
								img_card_tool.setImageResource(R.drawable.ic_add_card_24dp);
								tv_card_tool.setText(getString(R.string.add_card));
								tv_card_name.setText(getString(R.string.not_found_cards));
							} // Конец IF
						} catch (Exception er) {
							Logs.m(er.toString());
						} // Конец TRY
						break;
				} // Конец switch
			}
		};

		// Обновим инфроимацию
		cardHandler.sendMessage(MainActivity.MainActivityHandler.obtainMessage(1, 0, 0, 0L));

		return view;
	}

	/**
	 * Получение md5
	 */
	public String MD5(String sStr) {
		// Stays empty and is returned as is if hashing throws.
		String strMD5 = "";
		// Square brackets are removed before hashing, so "[abc]" and "abc" give the same digest.
		sStr = sStr.replaceAll("\\[", "").replaceAll("]", "");
		Logs.m("(S) strMD5");
		try {
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
			digest.reset();
			// getBytes uses the platform default charset, so non-ASCII input is hashed as that
			// charset encodes it.
			digest.update(sStr.getBytes());
			byte[] a = digest.digest();
			BigInteger bi = new BigInteger(1, a);
			// Signum 1 makes the digest positive, but toString(16) drops leading zeros: a digest
			// starting with byte 0x0a gives 31 hex digits, and the loop below pads it back to 32.
			strMD5 = bi.toString(16);
			while (strMD5.length() < 32) strMD5 = "0" + strMD5;
		} catch (Exception ex) {
			Logs.m(ex.toString());
		}
		Logs.m("(S) MD5");
		return strMD5;
	}

	/**
	 * Получение параметров банковской карты
	 */
	private void getCardParam(final Card m_card){
		// The request runs off the main thread, and results return through MainActivityHandler. It
		// keeps the activity, so leaving this screen before the answer comes breaks nothing.
		final Activity activity = getActivity();
		new Thread(new Runnable() {
			public void run() {
				try {
					String responseString = "", androidId="";
					// The device's ANDROID_ID is sent to the server as gadget_id alongside the
					// user key and phone.
					androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
					// Sent as a POST form; ignoreContentType lets Jsoup return a JSON body, which
					// it would otherwise reject as non-HTML.
					Connection.Response response = Jsoup.connect(AppPrefs.ANSWER_SCRIPT_URL)
							.data("key", AppPrefs.getUserKey(activity)).data("gadget_id", androidId)
							.data("user_tel", AppPrefs.getUserPhone(activity))
							.userAgent("Mozilla")
							.ignoreContentType(true)
							.method(Connection.Method.POST).execute();
					responseString = response.body();
					Logs.m("[PAY] jSon");
					try {
						// Every field uses getString, so one missing key throws JSONException and
						// nothing is saved; fields already copied stay in m_card but are not
						// stored.
						JSONObject jsonRootObject = new JSONObject(responseString);
						m_card.merchantAccount = jsonRootObject.getString("merchantAccount");
						m_card.merchantKey = jsonRootObject.getString("merchantKey");
						m_card.merchantDomainName = jsonRootObject.getString("merchantDomainName");
						m_card.merchantTransactionSecureType = jsonRootObject.getString("merchantTransactionSecureType");
						m_card.apiVersion = jsonRootObject.getString("apiVersion");
						m_card.currency = jsonRootObject.getString("currency");
						m_card.clientPercent = jsonRootObject.getString("clientPercent");
						m_card.clientEmail = jsonRootObject.getString("email");
						Logs.m("[PAY] clientEmail: " + m_card.clientEmail);
						m_card.clientCountry = jsonRootObject.getString("clientCountry");
						m_card.serviceUrl = jsonRootObject.getString("answerScriptURL");
						// The server sends no PAN, so it is blank and the success text has two
						// spaces between the card type and the added string.
						m_card.cardPan = "";
						m_card.cardHolder = jsonRootObject.getString("clientName");
						m_card.cardType = jsonRootObject.getString("cardName");
						// The three replacements run in this order, so "gonj" becomes "1nj", then
						// "15j", then "15-".
						m_card.recToken = jsonRootObject.getString("recToken").replaceAll("go", "1").replaceAll("n", "5").replaceAll("j", "-");

						// The success message is sent only when setCardParam returns true; if it
						// returns false, no message is sent at all.
						if(AppPrefs.setCardParam(activity, m_card)){
							MainActivity.MainActivityHandler.sendMessage(
									MainActivity.MainActivityHandler.obtainMessage(4, 0, 0, m_card.cardType+" "+m_card.cardPan+" "+activity.getString(R.string.card_added))
							);
						} // Конец IF

					} catch (JSONException e) { Logs.m(e.toString());
						MainActivity.MainActivityHandler.sendMessage(
								MainActivity.MainActivityHandler.obtainMessage(4, 0, 0, activity.getString(R.string.close_card_info))
						);
					} // Конец TRY
				} catch (Exception er) {
					// Network and other failures land here and send the same close_card_info
					// message as a malformed JSON reply.
					Logs.m(er.toString());
					MainActivity.MainActivityHandler.sendMessage(
							MainActivity.MainActivityHandler.obtainMessage(4, 0, 0, activity.getString(R.string.close_card_info))
					);
				}	// Конец TRY
			} // Конец RUN
		}).start();

	} // Конец ф-ии getCardParam

} // КОнец CardFragment
