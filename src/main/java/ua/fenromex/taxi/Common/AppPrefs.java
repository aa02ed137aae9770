/*
 * Holds the taxi client's process-wide state as public static fields, plus static helpers that
 * read and change it. Server endpoints are strings built from one host. searchUrl probes candidate
 * hosts on a background thread, and setUrl rebuilds every endpoint once a host answers. Many
 * helpers read or write local SQLite tables through DbHelper.getInstance: T5_client (key, phone,
 * profile, saved card), T5_orders_history (orders and events), T5_orders_favorites (saved
 * addresses), tarifs, and log_events, which WriteLogEventRunnable fills and SendLogEventsRunnable
 * uploads. Slow writes and network calls run on new threads and report back through Handler
 * messages; the rest are date, distance, encoding and screen-size utilities.
 */
package ua.fenromex.taxi.Common;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.libraries.places.api.net.FindCurrentPlaceResponse;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.jsoup.Connection;
import org.jsoup.Jsoup;

import ua.fenromex.taxi.Chat;
import ua.fenromex.taxi.City;
import ua.fenromex.taxi.DbHelper;
import ua.fenromex.taxi.Elements.Card;
import ua.fenromex.taxi.Fragments.CardFragment;
import ua.fenromex.taxi.MainActivity;
import ua.fenromex.taxi.Order;
import ua.fenromex.taxi.R;

/**
 * Every member is static, so the fields act as globals shared by all activities and threads and
 * keep their values for the life of the process.
 */
public class AppPrefs
{

    /**
     * Host without scheme or port, from which every host-derived endpoint below is built at class
     * load. Change it only through setUrl; assigning it directly leaves the endpoint strings
     * pointing at the old host.
     */
    public static String URL_ADDRESS = "app-server.example";                                 // CURRENT URL
    /**
     * Endpoints use http, port 15480 and the client_ua path. They are non-final so setUrl can
     * rebuild them, and any copy of a string taken earlier keeps the host it was built with.
     */
    public static String API_REGISTRATION = "http://" + URL_ADDRESS + ":15480/client_ua/client.php";
    /**
     * API_CITY and API_LOCATION name the same location script.
     */
    public static String API_CITY = "http://" + URL_ADDRESS + ":15480/client_ua/location.php";
    public static String API_STREET = "http://" + URL_ADDRESS + ":15480/client_ua/street.php";
    public static String API_LOCATION = "http://" + URL_ADDRESS + ":15480/client_ua/location.php";
    public static String API_COORDINATES = "http://" + URL_ADDRESS + ":15480/client_ua/coordinates.php";
    public static String API_TARIF = "http://" + URL_ADDRESS + ":15480/client_ua/tarif.php";
    public static String API_ORDER = "http://" + URL_ADDRESS + ":15480/client_ua/create.php";
    public static String API_ORDER_STATUS = "http://" + URL_ADDRESS + ":15480/client_ua/status.php";
    public static String API_ORDER_COMMENT = "http://" + URL_ADDRESS + ":15480/client_ua/comment.php";
    public static String API_CARS = "http://" + URL_ADDRESS + ":15480/client_ua/cars.php";
    public static String API_RATING = "http://" + URL_ADDRESS + ":15480/client_ua/rating.php";
    public static String API_BONUSES = "http://" + URL_ADDRESS + ":15480/client_ua/bonus.php";
    public static String API_TIMEZONE = "http://" + URL_ADDRESS + ":15480/client_ua/timezone.php";
    public static String API_HISTORY_TRACK = "http://" + URL_ADDRESS + ":15480/client_ua/track.php";
    /**
     * Same script as SERVICE_URL; deleteCardParam posts the card removal request here.
     */
    public static String ANSWER_SCRIPT_URL = "http://" + URL_ADDRESS + ":15480/client_ua/wfp.php";
    public static String API_EMAIL = "http://" + URL_ADDRESS + ":15480/client_ua/email.php";
    public static String HELP_URL = "http://" + URL_ADDRESS + ":15480/client_ua/help.html";
    public static String ERROR_LOG_URL = "http://" + URL_ADDRESS + ":15480/client_ua/errors.php";
    public static String SERVICE_URL = "http://" + URL_ADDRESS + ":15480/client_ua/wfp.php";
    public static String BIDDING_URL = "http://" + URL_ADDRESS + ":15480/client_ua/bidding.php";
    public static String API_PROMO = "http://" + URL_ADDRESS + ":15480/client_ua/promo.php";
    public static String API_PUSH = "http://" + URL_ADDRESS + ":15480/client_ua/push.php";


    /**
     * The WayForPay endpoints are final and independent of URL_ADDRESS, so a host switch in setUrl
     * never touches them.
     */
    public static final String API_WAYFORPAY = "https://api.wayforpay.com/api";
    public static final String PAY_WAYFORPAY = "https://secure.wayforpay.com/pay";
    public static final String LOG_TAG = "~mylog~";
    /**
     * Built from the same host and rebuilt by setUrl, unlike the final routing and pay constants
     * beside it, which stay fixed.
     */
    public static String ROUTE_API_URL = "http://" + URL_ADDRESS + ":15480/client_ua/route.php";// CURRENT URL
    public static final String OSRM_API_URL = "http://routing.example:15442/route/v1/car/";  // CURRENT URL
    public static final String PAY_SITE_URL = "http://billing.example/pay/client.php?key=";         // CURRENT URL
    public static final int SET_RATING = 9;
    /**
     * Request code handed to the Play services error dialog in checkPlayServices.
     */
    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    public static double MY_LAT;
    public static double MY_LON;

    /**
     * Defaults that only hold until SAVE_TEXT_SIZE recomputes them from the real screen size and
     * density.
     */
    public static float TEXT_SIZE = 1;
    public static float TEXT_SIZE_X2 = 2;
    public static float TEXT_SIZE_X4 = 4;
    public static float METRICS_DENSITY = 1;
    public static double CURRENT_LATITUDE = 46.95005; // SAVE current user position
    public static double CURRENT_LONGITUDE = 32.03308;
    public static double MINIMAL_DISTANCE_FRO_CARS_UPDATE = 1000;  // 1km the cars reload distance
    public static double NEAR_CARS_DISTANCE = 1000;                // 1km number of accept nearest cars
    public static int MAX_CARS_COUNT = 7;                          // maximum displayed number of cars on map
    public static String HOUSE_SEPARATOR = ", "; // CURRENT SEPARATOR
    /**
     * Milliseconds, applied to every probe in searchUrl. One unreachable host can therefore hold a
     * pass for up to 6 s to connect plus 12 s to read.
     */
    public static int READ_TIMEOUT = 12000; // 12 SEC
    public static int CONNECT_TIMEOUT = 6000; //6 SEC
    /**
     * Starts at the class-load time in ms, not zero, so elapsed-time checks against it count from
     * when AppPrefs was first used.
     */
    public static long STATUS_TIMEOUT = System.currentTimeMillis(); // UPDATE LAST TIME
    public static int UPDATE_CHAT_TIMEOUT = 3000; //3 SEC
    /**
     * Pixel size of the display, zero until SET_SCREEN_VALUES or SAVE_TEXT_SIZE fills it. A
     * TEXT_SIZE computed before then would come out as 0.
     */
    public static int DISPLAY_WIDTH = 0;
    public static int DISPLAY_HEIGHT = 0;
    public static float SCALED_DENSITY = 0.0f;
    public static float ACTUAL_HEIGHT = 0.0f;
    public static float COEFF_HEIGHT = 0.0f;
    public static int ARROW_RIGHT_HEIGHT = 120;
    public static int IMG_BTN_BAR = 150;
    public static int BUTTON_PADDING = 5;
    public static int SETTINGS_IMG_EDIT_PEN_HEIGHT = 75;
    public static int IMG_EDIT_PEN_HEIGHT = 103;
    public static int IMG_CLEAR_HEIGHT = 103;
    public static int MARKER_HEIGHT = 124;
    public static int MARKER_WIDTH = 248;
    public static int SIZE_COEFF = 600;
    public static float LAYOUT_TEXT_SIZE = 18.0f;
    public static float LIST_MENU_TEXT_SIZE = 17.0f;
    public static float DIALOG_TEXT_SIZE = 16.0f;
    public static float MENU_BT_TEXT_SIZE = 25.0f;
    public static float SERVICE_TEXT_SIZE = 28.0f;
    public static float LA_TITLE_TEXT_SIZE = 15.0f;
    public static float BUTTON_TEXT_SIZE = 14.0f;
    public static int BUTTON_HEIGHT = 46; // button height dp
    public static int BUTTON_2LINE_HEIGHT = 46; // button height dp
    public static Location location = null;//Основной локейшн для расчета направления
    public static double accuracy = 1000;//Начальная точность
    public static LatLng last_cur_location = null; // предыдущее поцизия
    public static boolean ONLEY_MANUAL_STATE = true; // состояние места для прилипания маркера карты к нему, true для отключения прилипания
    public static boolean NEED_UPDATE_CAMERA_BOUNDS = false;
    public static int SAVE_AS_TEMPLETE = 0; // номе шаблона куда нужно сохранить данные
    public static double CITY_LAT = 46.966441;
    public static double CITY_LON = 32.003527;
    public static List<LatLng> ROUT_POINTS = new ArrayList<>(); // очки маршрута
    public static Polyline route = null;            // просчитанный маршрут
    public static LatLng DRIVER_LOCATION = null;    // позиция водители
    public static boolean ACTIVE = false;
    public static boolean CONTROL_STATE = true;
    public static String KYIVSTAR = "";
    public static String MTS = "";
    public static String LIFE = "";
    public static String CALLBACK = "";
    public static String USERPHONE = ""; // number phone user
    public static String CALL_PHONE = "";
    /**
     * SendLogEventsRunnable sends this static value as the key. WriteLogEventRunnable instead
     * checks the key stored in T5_client through getUserKey.
     */
    public static String USERKEY = ""; // key user
    public static String CITY_NAME = ""; // сity name локальное название
    public static String COD_CLIENT = "0"; // code city
    public static City CITY_CENTER_LIST = new City(); // параметры для расчета границ карты
    public static List<String> TARIF_LIST = new ArrayList<>(); // лист тарифов
    public static List<String> COMMENT_LIST = new ArrayList<>();// листвилок
    public static String SMS = "";

    public static String LAST_ERROR = ""; // for error checker test
    public static String PUSH_TOKEN = ""; // save token id
    public static String PROMO_CODE = ""; // code promoaction
    public static Chat chatOrder = null;

    public static Order ACTIVE_ORDER = null; // запоминаем, что бы не создавать запросы БД
    public static Order NEW_ORDER = null;
    public static Order EDIT_ORDER = null;
    public static Order LOCATION_ORDER = null;
    /**
     * setCardParam writes the card e-mail into this object without a null check, so it must be
     * assigned before a card is saved.
     */
    public static UserInfo USER_INFO = null;


    public static String BONUS = "0";
    public static String VERSION_APPLICATION = "0"; // last_version_application
    public static boolean ASK_VERSION_UPDATE = true;
    public static boolean ASK_WIFI_ENABLE = false;
    public static boolean DONT_ASK_WIFI_ENABLE = false;

    public static String VERSION_STREET_LIST = "0"; // current_version_street
    public static boolean DB_BLOCKED = false;

    public static boolean CHECK_GPS = false; // if true waite update location function
    public static boolean LOCATION_STATE = true; // if true automatic rotate &move camera

    /**
     * Guard for searchUrl. It is set when a search thread starts and cleared when a host answers,
     * when the 5-minute limit passes, or when the thread fails. A second call while it is true
     * returns at once. Clearing it from elsewhere ends the loop after the current pass and its
     * 10-second sleep.
     */
    public static boolean SEARCH_URL_STATE = false; // true if service find url run

    public static FindCurrentPlaceResponse PlaceResponse = null; // Google Place info
    public static LatLng PlaceResponseLocation = null; // текущие координаты похожие не те что были


    public static Activity CURRENT_ACTIVITY;

    public static double DISTANCE_ROUTE_MAX_LENGHT = 500000; //метров

	public static long TIME_LAST_LOCATION_CENTER = 0; // last time prokrutka eture at location

// HOLD PAY
	public static long HOLD_TIME = 600000; // 10 minutes
	public static String HOLD_SUMM = "100"; //100 oriented server value

// CHAT API

    public static String CHAT_API = "http://" + URL_ADDRESS + "/sandbox/chat/chat_api.php";

	/**
	 * Runs the upload of all stored log_events rows on a new thread that reuses the caller's
	 * database handle. WriteLogEventRunnable calls this after each write attempt.
	 */
	static void sendLogAppEvents(SQLiteDatabase db)
	{
		new Thread(new SendLogEventsRunnable(db)).start();
	}

	/**
	 * Returns at once and does the insert on a new thread. No key stored in T5_client means
	 * nothing is written. Each call that finds a key also triggers an upload of everything queued.
	 */
	public static void LogAppEvents(Context c, String objects, String event)
	{
		new Thread(new WriteLogEventRunnable(c, objects, event)).start();
	}

	/**
	 * Builds a Card from the last row T5_client returns. Each null column becomes an empty string,
	 * so callers can test fields with equals(""). With no row, the Card keeps whatever new Card()
	 * gave it.
	 */
	public static Card getCardParam(Context c) {
        Card card = new Card();

        SQLiteDatabase db = DbHelper.getInstance(c).getReadableDatabase();

        Cursor cursor = db.query("T5_client", new String[]{"cardHolder",
                "card_pan", "client_email", "card_type",
                "hold_time", "rec_token"},       // colums return
                null,                                       // columns for WHERE
                null,                                       // valuers for WHERE
                null,                                       // Grouped rows (group by)
                null,                                       // which row groups excluded (having)
                null);                                      // sort row

        // moveToLast takes the final row in SQLite's return order, because the query sets no sort
        // or filter.
        if (cursor != null && cursor.moveToLast()) {

		    // Each column is read twice, once for the null test and once for the value; reordering
		    // the ternary must keep the empty-string fallback.
		    card.cardHolder = cursor.getString(cursor.getColumnIndex("cardHolder")) == null ?
                    "" : cursor.getString(cursor.getColumnIndex("cardHolder"));
			card.recToken = cursor.getString(cursor.getColumnIndex("rec_token")) == null ?
                    "" : cursor.getString(cursor.getColumnIndex("rec_token"));
		    card.cardType = cursor.getString(cursor.getColumnIndex("card_type")) == null ?
                    "" : cursor.getString(cursor.getColumnIndex("card_type"));
		    card.cardPan = cursor.getString(cursor.getColumnIndex("card_pan")) == null ?
                    "" : cursor.getString(cursor.getColumnIndex("card_pan"));
		    card.holdTime = cursor.getString(cursor.getColumnIndex("hold_time")) == null ?
                    "" : cursor.getString(cursor.getColumnIndex("hold_time"));
		    card.clientEmail = cursor.getString(cursor.getColumnIndex("client_email")) != null ?
                    cursor.getString(cursor.getColumnIndex("client_email")) : "";
			// Logs only whether a token exists, not its value.
			Logs.m("REC_TOKEN : " + (card.recToken.equals("") ? "EMPTY" : "FOUND"));
		} else {
			Logs.m("REC_TOKEN : NOT FOUND");
		}
		cursor.close();
		return card;
	}

	/**
	 * Blanks the card columns in every T5_client row but leaves client_email. If the table is
	 * empty, it inserts one row of blanks so later reads find an empty card. Then it always asks
	 * the server to drop its copy through deleteCardParam.
	 */
	public static void removeCard(Context c) {

        SQLiteDatabase db = DbHelper.getInstance(c).getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("cardHolder", "");
            values.put("card_pan", "");
            values.put("card_type", "");
            values.put("hold_time", "");
            values.put("rec_token", "");
            // A null where clause means the update applies to all rows of the table.
            int res = db.update("T5_client",            // ТАБЛИЦА
                    values,                         // колонки и их значения для обновления
                    null,                           // which columns to update
                    null); // selection args
            // update returns the count of changed rows, so 0 means T5_client has no row yet.
            if (res == 0) {                                                      // если ничего не обновилось
                db.beginTransaction();
                db.insertOrThrow("T5_client", null, values);
                db.setTransactionSuccessful();
                if (db != null) db.endTransaction();
            }
			deleteCardParam(c);

        } catch (Exception e) {
            Logs.m (e.toString());
        }
    }

    /**
     * Posts delete_card with the stored user key to ANSWER_SCRIPT_URL on a new thread. Only a
     * reply body of exactly ok posts set_text_result back through h. That runnable sends message 2
     * to the card fragment, if it exists, and message 4 with the removal text to MainActivity.
     */
    public static void deleteCardParam(Context c) {
        try
        {
            // new Handler() binds to the calling thread's Looper, so this method must run on a
            // thread that has one, such as the main thread. The result runnable then executes on
            // that thread.
            Handler h = new Handler();
            Runnable set_text_result = new Runnable() {
                @Override
                public void run()
                {
                    // The card fragment may not be created, hence the null check before telling it
                    // to refresh.
                    if (CardFragment.cardHandler != null)
                        CardFragment.cardHandler.sendMessage(CardFragment.cardHandler.obtainMessage(2, 0, 0, null));
                    // MainActivityHandler has no null check, so MainActivity must have set it
                    // before a removal reply arrives.
                    MainActivity.MainActivityHandler.sendMessage(MainActivity.MainActivityHandler.obtainMessage(4, 0, 0,
                            c.getResources().getString(R.string.be_remove_card) + "\n" + c.getResources().getString(R.string.readded_card)));
                }
            };
            (new Thread(new Runnable() {
                long time_start = System.currentTimeMillis();

                @Override
                public void run()
                {
                    try {
                        // Jsoup sends the field as a form POST. ignoreContentType lets a
                        // plain-text reply be read instead of Jsoup rejecting the non-HTML content
                        // type.
                        Connection.Response doc = Jsoup.connect(ANSWER_SCRIPT_URL)
                                .data("delete_card", getUserKey(c))
                                .userAgent("Mozilla")
                                .ignoreContentType(true)
                                .method(Connection.Method.POST)
                                .execute();

                        String str = doc.body();
                        Logs.m(str);
                        Logs.m("[PAY] jSon: " + str);
                        // Any other body, or an exception, is only logged. When called from
                        // removeCard, the local card is already blank by then.
                        if (str.equals("ok"))
                            h.post(set_text_result);
                    } catch (Exception e) {
                        Logs.m ("error - > " + e.toString());
                    }
                }
            })).start();
        } catch (Exception e) {
            Logs.m (e.toString());
        }
    }

	/**
	 * Looks for a reachable server among the current host and three fixed fallback hosts, on one
	 * background thread. Probing stops when a host answers or 5 minutes after this call.
	 */
	public static void searchUrl(Context c) {
        try {
			Logs.m("[SURL] Start");
			// Only one search runs at a time; later calls are dropped until the flag clears.
			if (AppPrefs.SEARCH_URL_STATE) {
				Logs.m("[SURL] Stop -> SEARCH_URL_STATE = " +AppPrefs.SEARCH_URL_STATE);
				return;
			}
			AppPrefs.SEARCH_URL_STATE = true;
			// Captured before the thread starts, so the worker's 300000 ms budget counts from this
			// call, not from when the thread is scheduled.
			long time_start = System.currentTimeMillis(); // limit search function runs

			// The current host comes first, so a working current host wins the first pass and is
			// only set again.
			ArrayList<String> url_connection_param = new ArrayList<>();
			url_connection_param.add(URL_ADDRESS);
			url_connection_param.add("203.0.113.10");
			url_connection_param.add("203.0.113.11");
			url_connection_param.add("203.0.113.12");

			(new Thread(new Runnable() {
				@Override
				public void run()
				{
					try {

						// Each pass tries every candidate in order, then sleeps 10 s. With every
						// host failing fast, about 30 passes fit in 300 s. If each host waits out
						// its 6 s connect timeout, a pass takes about 34 s and roughly 9 passes
						// fit.
						while (SEARCH_URL_STATE && System.currentTimeMillis() - time_start < 1000 * 60 * 5) { // 5 minute limit
							Logs.m("[SURL] GO while ->");
							for (int i = 0; i < url_connection_param.size(); i++) {
								try {
									Logs.m("[SURL] test url -> " + url_connection_param.get(i));

									// The probe calls the timezone script with the user's key and
									// an empty timezone. Any body containing the text result
									// counts as a live server.
									Map<String, String> keyValue = new HashMap<>();
									keyValue.put("key", getUserKey(c));
									keyValue.put("timezone", "");
									String data = getEncodedData(keyValue);
									// Built from the candidate host, not from API_TIMEZONE,
									// because URL_ADDRESS still holds the old host until setUrl
									// runs.
									URL url = new URL("http://" + url_connection_param.get(i) + ":15480/client_ua/timezone.php");
									HttpURLConnection conn = (HttpURLConnection) url.openConnection();
									conn.setConnectTimeout(CONNECT_TIMEOUT);
									conn.setReadTimeout(READ_TIMEOUT);
									conn.setRequestMethod("POST");
									conn.setDoOutput(true);
									OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
									wr.write(data);
									wr.flush();
									StringBuilder sb = new StringBuilder();
									// The whole body is read line by line, each line followed by a
									// newline, before the result test.
									BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
									String line;
									while ((line = rd.readLine()) != null)
										sb.append(line + "\n");

									String responseBody = sb.toString();
									Logs.m("[SURL] response: " + responseBody);

									// On success the flag is cleared before setUrl, and break
									// leaves the for loop. The 10-second sleep below still runs
									// once, and then the while condition fails.
									if (responseBody.indexOf("result") != -1) {
										Logs.m("[SURL] url connected " + url_connection_param.get(i));
										SEARCH_URL_STATE = false;
										setUrl(url_connection_param.get(i));
										break;
									} else
										Logs.m("[SURL] url disconnected " + url_connection_param.get(i));

								} catch (Exception e) {
									// A connection or read failure on one host is logged, and the
									// next candidate is tried in the same pass.
									Logs.m("[SURL] url disconnected " + url_connection_param.get(i));
									Logs.m("error - > " + e.toString());
								}
						}

							// Runs after every pass, including the one that found a host.
							Thread.sleep(10000);
					}

					} catch (Exception e) {
						Logs.m ("error - > " + e.toString());
					}

					// Reached on every exit path of the worker, so a later call can start a new
					// search.
					AppPrefs.SEARCH_URL_STATE = false;
				}
			})).start();
        } catch (Exception e) {
            Logs.m (e.toString());
        }
    }

    /**
     * Rebuilds every host-derived endpoint from the new host. A new endpoint field must be added
     * both to the initializers above and here, or it keeps the first host after a switch.
     */
    public static void setUrl(String addres) {
        URL_ADDRESS = addres;

        Logs.m("[SURL] new url active " + URL_ADDRESS);

        API_REGISTRATION = "http://" + URL_ADDRESS + ":15480/client_ua/client.php";
		API_CITY = "http://" + URL_ADDRESS + ":15480/client_ua/location.php";
		API_STREET = "http://" + URL_ADDRESS + ":15480/client_ua/street.php";
		API_LOCATION = "http://" + URL_ADDRESS + ":15480/client_ua/location.php";
		API_COORDINATES = "http://" + URL_ADDRESS + ":15480/client_ua/coordinates.php";
		API_TARIF = "http://" + URL_ADDRESS + ":15480/client_ua/tarif.php";
		API_ORDER = "http://" + URL_ADDRESS + ":15480/client_ua/create.php";
		API_ORDER_STATUS = "http://" + URL_ADDRESS + ":15480/client_ua/status.php";
		API_ORDER_COMMENT = "http://" + URL_ADDRESS + ":15480/client_ua/comment.php";
		API_CARS = "http://" + URL_ADDRESS + ":15480/client_ua/cars.php";
		API_RATING = "http://" + URL_ADDRESS + ":15480/client_ua/rating.php";
		API_BONUSES = "http://" + URL_ADDRESS + ":15480/client_ua/bonus.php";
		API_TIMEZONE = "http://" + URL_ADDRESS + ":15480/client_ua/timezone.php";
		API_HISTORY_TRACK = "http://" + URL_ADDRESS + ":15480/client_ua/track.php";
		ANSWER_SCRIPT_URL = "http://" + URL_ADDRESS + ":15480/client_ua/wfp.php";
		API_EMAIL = "http://" + URL_ADDRESS + ":15480/client_ua/email.php";
		HELP_URL = "http://" + URL_ADDRESS + ":15480/client_ua/help.html";
		ERROR_LOG_URL = "http://" + URL_ADDRESS + ":15480/client_ua/errors.php";
		SERVICE_URL = "http://" + URL_ADDRESS + ":15480/client_ua/wfp.php";
		BIDDING_URL = "http://" + URL_ADDRESS + ":15480/client_ua/bidding.php";
		API_PROMO = "http://" + URL_ADDRESS + ":15480/client_ua/promo.php";
		API_PUSH = "http://" + URL_ADDRESS + ":15480/client_ua/push.php";
		ROUTE_API_URL = "http://" + URL_ADDRESS + ":15480/client_ua/route.php";
		// CHAT_API alone has no :15480 port, the same as its initializer.
		CHAT_API = "http://" + URL_ADDRESS + "/sandbox/chat/chat_api.php";
    }

    /**
     * Returns the localized not_support_area text when T5_client has no row or when the last row's
     * city_name is null.
     */
    public static String getCityName(Context c) {
        Logs.m("[CN] getCityName");
        String cityName = c.getString(R.string.not_support_area);
        SQLiteDatabase db = DbHelper.getInstance(c).getReadableDatabase();

        Cursor cursor = db.query("T5_client", new String[]{"city_name"},       // colums return
                null,                                       // columns for WHERE
                null,                                       // valuers for WHERE
                null,                                       // Grouped rows (group by)
                null,                                       // which row groups excluded (having)
                null);                                      // sort row

		// A null cursor skips straight to the log, but the close below still runs on it.
		if (cursor != null && cursor.moveToLast()) {
			if (cursor.getString(0) != null) {
				cityName = cursor.getString(0);
			}
			Logs.m("[CN] CITY_NAME : " + cityName);
		} else {
			Logs.m("[CN] CITY_NAME : NOT FOUND");
		}
		cursor.close();
		return cityName;
	}

	/**
	 * Returns false without saving unless card type, token, holder and e-mail are all non-empty;
	 * pan and hold time may be empty. Otherwise it upserts the card into T5_client, copies the
	 * e-mail into USER_INFO and asks the card fragment to refresh with message 2.
	 */
	public static boolean setCardParam(Context c, Card cardParam) {
        if (cardParam.cardType.equals("") ||
                cardParam.recToken.equals("") ||
                cardParam.cardHolder.equals("") ||
                cardParam.clientEmail.equals("")) {
			Logs.m ("Не полный список параметров для сохранения данных карты");
			return false;
		}
		// The stored card is read first. A history event is written only when no token was saved
		// before, so replacing an existing card adds no entry.
		if (getCardParam(c).recToken.equals(""))
			addHistory(c, cardParam.cardType + " " + cardParam.cardPan + " " + c.getString(R.string.add_to_app), "event");

		Logs.m("[SETCARD] clientEmail: " + cardParam.clientEmail);
        // USER_INFO must be non-null here; a NullPointerException would skip the database write
        // and escape this method.
        USER_INFO.setEmail(cardParam.clientEmail);

        SQLiteDatabase db = DbHelper.getInstance(c).getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("cardHolder", cardParam.cardHolder);
            values.put("card_pan", cardParam.cardPan);
            values.put("client_email", cardParam.clientEmail);
            values.put("card_type", cardParam.cardType);
            values.put("rec_token", cardParam.recToken);
            values.put("hold_time", cardParam.holdTime);
            // The update touches every T5_client row, and only an empty table falls through to the
            // insert.
            int res = db.update("T5_client",               // ТАБЛИЦА
                    values,                         // колонки и их значения для обновления
                    null,                           // which columns to update
                    null);                          // selection args
			if (res == 0) {                                                      // если ничего не обновилось
                db.beginTransaction();
                db.insertOrThrow("T5_client", null, values);
                db.setTransactionSuccessful();
                if (db != null) db.endTransaction();
            }
			// Message 2 is the same refresh that deleteCardParam sends after a removal.
			if (CardFragment.cardHandler != null)
				CardFragment.cardHandler.sendMessage(CardFragment.cardHandler.obtainMessage(2, 0, 0, null));
			return true;
        } catch (Exception e) {
            Logs.m (e.toString());
			return false;
        }
    }

    /**
     * Returns "" when T5_client is empty, but null when the last row's phone column is null.
     */
    public static String getUserPhone(Context c) {
        Logs.m("getUserPhone");
        String phone = "";
        SQLiteDatabase db = DbHelper.getInstance(c).getReadableDatabase();
        Cursor cursor = db.query("T5_client", new String[]{"phone"},       // colums return
                null,// columns for WHERE
                null,// valuers for WHERE
                null,// Grouped rows (group by)
                null,// which row groups excluded (having)
                null); // sort row
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                if (cursor.moveToLast()) {
                    phone = cursor.getString(cursor.getColumnIndex("phone"));
                    Logs.m("USERPHONE : " + phone);

                } else {
                    Logs.m("USERPHONE : NOT FOUND");
                }
            }
            cursor.close();
        }
        return phone;
    }

    /**
     * Fills a fresh UserInfo from the last T5_client row. With no row, the object keeps its
     * constructor defaults.
     */
    public static UserInfo getUserInfo(Context c) {
        Logs.m("getUserInfo");
        UserInfo info = new UserInfo();

        SQLiteDatabase db = DbHelper.getInstance(c).getReadableDatabase();
        Cursor cursor = db.query("T5_client", new String[]{
                "client_email",
                "client_photo",
				"client_surname",
				"client_name"}, null,// columns for WHERE
                null,// valuers for WHERE
                null,// Grouped rows (group by)
                null,// which row groups excluded (having)
                null); // sort row
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                if (cursor.moveToLast()) {
                    // client_photo holds encoded image bytes that BitmapFactory turns back into a
                    // Bitmap.
                    byte[] outImage = cursor.getBlob(cursor.getColumnIndex("client_photo"));
                    Bitmap theImage = null;
                    // A blob of one byte or less counts as no photo and leaves the image null.
                    // decodeByteArray also returns null for bytes it cannot decode.
                    if (outImage != null && outImage.length > 1) {
                        theImage = BitmapFactory.decodeByteArray(outImage, 0, outImage.length);
                    }
                    info.setEmail(cursor.getString(cursor.getColumnIndex("client_email")));
                    info.setName(cursor.getString(cursor.getColumnIndex("client_name")));
                    info.setSurname(cursor.getString(cursor.getColumnIndex("client_surname")));
                    info.setImg(theImage);

                    info.logUserInfoState();

                } else {
                    Logs.m("UserInfo : NOT FOUND");
                }
            }
            cursor.close();
        }
        return info;
    }

    /**
     * Returns "" when T5_client has no row. A null user_key column comes back as null, which is
     * why WriteLogEventRunnable checks for both.
     */
    public static String getUserKey(Context c) {
        Logs.m("getUserKey");
        String key = "";
        SQLiteDatabase db = DbHelper.getInstance(c).getReadableDatabase();

        Cursor cursor = db.query("T5_client", new String[]{"user_key"},       // colums return
                null,                                       // columns for WHERE
                null,                                       // valuers for WHERE
                null,                                       // Grouped rows (group by)
                null,                                       // which row groups excluded (having)
                null);                                      // sort row

        // Column index 0 is user_key, the only column requested.
        if (cursor != null && cursor.moveToLast()) {
            key = cursor.getString(0);
            Logs.m("USERKEY : FOUND");
        } else {
            Logs.m("USERKEY : NOT FOUND");
        }
        if (cursor != null) cursor.close();
        return key;
    }

    /**
     * Takes Unix seconds, not milliseconds: 60 becomes 60000 ms, one minute after the epoch. The
     * result is formatted in the device's default zone and locale.
     */
    public static String dateToString(long time) {

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time * 1000);
        // dd MMMM HH:mm gives day, full month name and 24-hour time, with no year.
        DateFormat date = new SimpleDateFormat("dd MMMM HH:mm");

        return date.format(cal.getTime());
    }

    /**
     * Stores an absolute due time in car_time for every history row with this number: current
     * epoch ms plus plus_millisec. For example, 300000 writes a moment five minutes ahead. A
     * number with no row changes nothing.
     */
    public static void setWaitCarTime(Context c, String number, int plus_millisec) {
        long currient_time = System.currentTimeMillis();
        Logs.m("[SWC] currient_time: " + currient_time + "\nplus_millisec: " + (System.currentTimeMillis() + plus_millisec));
        SQLiteDatabase db = DbHelper.getInstance(c).getWritableDatabase();
        ContentValues values = new ContentValues();
        // The current time is read again here, so the stored value can differ by a few ms from the
        // one logged above.
        values.put("car_time", System.currentTimeMillis() + plus_millisec);
        db.update("T5_orders_history",               // ТАБЛИДА
                values,                                         // колонки и их значения для обновления
                "number=?",                // которые колонки обновлять
                new String[]{String.valueOf(number)}); // аргументы для выбора
    }

    /**
     * Returns the stored car_time as setWaitCarTime wrote it, an epoch-ms moment rather than a
     * remaining duration. Returns 0 when the number has no row or the read fails.
     */
    public static long getWaitCarTime(Context c, String number) {
        long time_left = 0;
        try {
            SQLiteDatabase db = DbHelper.getInstance(c).getReadableDatabase();
            Cursor cursor = db.query(
                    "T5_orders_history",
                    new String[]{"number",
                            "car_time"}, // которые колонки возвращать
                    "number = ?", // колонки для условия WHERE
                    new String[]{String.valueOf(number)}, // значения для условия WHERE
                    null, // Don't group the rows
                    null, // Don't filter by row groups
                    null);

            if (cursor != null) {
                // With duplicate numbers, the first row returned is used.
                if (cursor.moveToFirst())
                    time_left = cursor.getLong(cursor.getColumnIndex("car_time"));
                cursor.close();
            }
        } catch (Exception e) {
            Logs.m (e.toString());
        }

        return time_left;
    }

    /**
     * Status of the first history row with this number; "" when there is none or the query fails.
     */
    public static String getOrderStatus(Context c, String number) { // Вернет статус заказа
        String status = "";
        try {
            SQLiteDatabase db = DbHelper.getInstance(c).getReadableDatabase();
            Cursor cursor = db.query(
                    "T5_orders_history",
                    new String[]{"number", "status"}, // которые колонки возвращать
                    "number = ?", // колонки для условия WHERE
                    new String[]{String.valueOf(number)}, // значения для условия WHERE
                    null, // Don't group the rows
                    null, // Don't filter by row groups
                    null);
            if (cursor != null) {
                if (cursor.moveToFirst()) status = cursor.getString(cursor.getColumnIndex("status"));
                cursor.close();
            }
        } catch (Exception e) {
            Logs.m (e.toString());
        }
        Logs.m("[STATUS] ORDER STATUS: " + status);
        return status;
    }


    /**
     * Same lookup as getOrderStatus, but reads driver_status, which addHistory fills with the
     * first two words of the event text.
     */
    public static String getDriverStatus(Context c, String number) { // Вернет статус водителя
        String status = "";
        try {
            SQLiteDatabase db = DbHelper.getInstance(c).getReadableDatabase();
            Cursor cursor = db.query(
                    "T5_orders_history",
                    new String[]{"number", "driver_status"},// колонки возвращать
                    "number = ?",   // колонки для условия WHERE
                    new String[]{String.valueOf(number)},       // значения для условия WHERE
                    null,                                       // Don't group the rows
                    null,                                       // Don't filter by row groups
                    null);

            if (cursor != null) {
                if (cursor.moveToFirst())
                    status = cursor.getString(cursor.getColumnIndex("driver_status"));
                cursor.close();
            }
        } catch (Exception e) {
            Logs.m (e.toString());
        }
        Logs.m("[STATUS] DRIVER STATUS: " + status);
        return status;
    }

    /**
     * Returns finish_time as stored, or "" when no row matches. Other queries treat '0' in this
     * column as "not finished".
     */
    public static String getFinishTime(Context c, String number) { // Вернет время завершения заказа
        String status = "";
        try {
            SQLiteDatabase db = DbHelper.getInstance(c).getReadableDatabase();
            Cursor cursor = db.query(
                    "T5_orders_history",
                    new String[]{"number",
                            "finish_time"},   // колонки возвращать
                    "number = ?",   // колонки для условия WHERE
                    new String[]{String.valueOf(number)},       // значения для условия WHERE
                    null,                                       // Don't group the rows
                    null,                                       // Don't filter by row groups
                    null);

            if (cursor != null) {
                if (cursor.moveToFirst())
                    status = cursor.getString(cursor.getColumnIndex("finish_time"));
                cursor.close();
            }
        } catch (Exception e) {
            Logs.m (e.toString());
        }
        return status;
    }

    /**
     * Loads the first unfinished order in active or confirm state. With none, the caller gets an
     * Order holding only its constructor defaults.
     */
    public static Order getActiveOrder(Context c) {
        Order order = new Order(c);
        try {
            SQLiteDatabase db = DbHelper.getInstance(c).getReadableDatabase();
            // SQL binds AND tighter than OR, so this matches rows that are active with finish_time
            // '0' or confirm with finish_time '0'.
            Cursor cursor = db.query(
                    "T5_orders_history",
                    new String[]{"number",
                            "create_time",
                            "car_time",
                            "confirm",
                            "phone",
                            "tariff_name"}, // которые колонки возвращать
                    "status = 'active' AND " +
                            "finish_time = '0'" +
                            " OR " +
                            "status = 'confirm' AND " +
                            "finish_time = '0'", // колонки для условия WHERE
                    null, // значения для условия WHERE
                    null, // Don't group the rows
                    null, // Don't filter by row groups
                    null);
            if (cursor != null) {
                // Only the identity, times, confirm flag, phone and tariff are filled; address and
                // driver fields stay at their defaults.
                if (cursor.moveToFirst()) {
					order.setOrderNumber(cursor.getString(cursor.getColumnIndex("number")));
                    order.setCreateTime(cursor.getLong(cursor.getColumnIndex("create_time")));
                    order.setCarTime(cursor.getLong(cursor.getColumnIndex("car_time")));
                    order.setConfirm(cursor.getString(cursor.getColumnIndex("confirm")));
                    Logs.m ("[setOrderPhone]");
                    order.setOrderPhone(cursor.getString(cursor.getColumnIndex("phone")));
                    // Without it the first poll takes the order's tariff for a change (message 22).
                    order.setTarifName(cursor.getString(cursor.getColumnIndex("tariff_name")));

                }
                cursor.close();
            }
        } catch (Exception e) {
            Logs.m (e.toString());
        }
        return order;
    }

    // last finished order with a driver within the past 60 hours
    public static Order getLastActualOrder(Context c) {
        Order order = new Order(c);
        try {
            // The window is anchored on the device's local now, formatted for SQLite's datetime().
            // car_time must also be at or before the current epoch ms, which leaves out orders
            // whose car is still due.
            SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date today = new Date();

            Cursor cursor = DbHelper.getInstance(c).getReadableDatabase().query(
                    "T5_orders_history",
                    new String[]{"_id",
                            "_sqltime",
                            "date",
                            "phone",
                            "from_street",
                            "from_building",
                            "from_entrance",
                            "address_lat",
                            "address_lon",
                            "options",
                            "tariff_name",
                            "driver",
                            "source",
                            "car_model",
                            "car_time",
                            "rating",
                            "number",
                            "no_bonus",
                            "taxo_sum",
                            "status"
                    }, // которые колонки возвращать
                    "_sqltime >= datetime('" + df1.format(today) + "', '-60 hours') AND car_time <= "
                            + System.currentTimeMillis() + " AND finish_time IS NOT NULL AND driver<>'' ", // колонки для условия WHERE
                    null, // значения для условия WHERE
                    null, // Don't group the rows
                    null, // Don't filter by row groups
                    "car_time DESC");               // sort
            // Rows come sorted by car_time descending, so the first row is the order whose car was
            // due most recently.
            if (cursor != null && cursor.moveToFirst()) {
                String number = cursor.getString(cursor.getColumnIndex("number"));
                String orderPhone = cursor.getString(cursor.getColumnIndex("phone"));
                String time = cursor.getString(cursor.getColumnIndex("_sqltime"));
                String from = cursor.getString(cursor.getColumnIndex("from_street"));
                String building = cursor.getString(cursor.getColumnIndex("from_building"));
                String entrance = cursor.getString(cursor.getColumnIndex("from_entrance"));
                String lat = cursor.getString(cursor.getColumnIndex("address_lat"));
                String lon = cursor.getString(cursor.getColumnIndex("address_lon"));
                String car_time = cursor.getString(cursor.getColumnIndex("car_time"));
                String source = cursor.getString(cursor.getColumnIndex("source"));
                String no_bonus = cursor.getString(cursor.getColumnIndex("no_bonus"));
                // _sqltime is parsed with df1 and kept as Unix seconds. A null or malformed value
                // throws, the catch below logs it, and the Order is returned without any row data.
                order.setTimePredvar(df1.parse(time).getTime() / 1000);
                order.setOrderNumber(number);
                Logs.m ("[setOrderPhone]");
                order.setOrderPhone(orderPhone);

                LatLng addressLocation = new LatLng(0,0);
                // Both coordinates must parse as numbers; otherwise the pickup location stays at
                // (0,0).
                if (AppPrefs.isDigit(lat) && AppPrefs.isDigit(lon))
                    addressLocation = new LatLng(Double.parseDouble(lat), Double.parseDouble(lon));

                order.setFromAddress(from, building, entrance, addressLocation);
                order.setOptions(cursor.getString(cursor.getColumnIndex("options")));
                order.setTarifName(cursor.getString(cursor.getColumnIndex("tariff_name")));
                order.setOrderDriver(cursor.getString(cursor.getColumnIndex("driver")));
                order.setCarModel(cursor.getString(cursor.getColumnIndex("car_model")));
                order.setTaxoSum(cursor.getString(cursor.getColumnIndex("taxo_sum")));
                order.setSource(source);
                order.setNoBonus(no_bonus);
                // car_time is applied only when numeric; otherwise the Order keeps its own
                // default.
                if (AppPrefs.isDigit(car_time)) order.setCarTime(Long.parseLong(car_time));
                order.setRating(cursor.getString(cursor.getColumnIndex("rating")));
            }
            assert cursor != null;
            cursor.close();
        } catch (Exception e) {
            Logs.m (e.toString());
        }
        return order;
    }

    /**
     * Returns every history row with a non-empty driver and a finish_time other than null or '0',
     * newest date first. date holds Unix seconds where addHistory writes it.
     */
    public static List<Order> getLastFinishedOrders(Context c) {
        List<Order> orderList = new ArrayList<>();
        try {
            SQLiteDatabase db = DbHelper.getInstance(c).getReadableDatabase();
            SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date today = new Date();

            // Unlike getLastActualOrder, there is no time window, so the list can hold every
            // qualifying row of the table.
            Cursor cursor = db.query(
                    "T5_orders_history",
                    new String[]{"_id",
                            "_sqltime",
                            "date",
                            "finish_time",
                            "phone",
                            "from_street",
                            "from_building",
                            "from_entrance",
                            "address_lat",
                            "address_lon",
                            "options",
                            "tariff_name",
                            "driver",
                            "source",
                            "car_model",
                            "car_time",
                            "rating",
                            "number",
                            "no_bonus",
                            "taxo_sum",
                            "status"
                    }, // которые колонки возвращать
                    "finish_time IS NOT NULL AND " +
                            "finish_time<>'0' AND " +
                            "driver IS NOT NULL AND " +
                            "driver<>'' ", // колонки для условия WHERE
                    null, // значения для условия WHERE
                    null, // Don't group the rows
                    null, // Don't filter by row groups
                    "date DESC");               // sort
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String number = cursor.getString(cursor.getColumnIndex("number"));
                    String finish_time = cursor.getString(cursor.getColumnIndex("finish_time"));
                    String orderPhone = cursor.getString(cursor.getColumnIndex("phone"));
                    String time = cursor.getString(cursor.getColumnIndex("_sqltime"));
                    String from = cursor.getString(cursor.getColumnIndex("from_street"));
                    String building = cursor.getString(cursor.getColumnIndex("from_building"));
                    String entrance = cursor.getString(cursor.getColumnIndex("from_entrance"));
                    String lat = cursor.getString(cursor.getColumnIndex("address_lat"));
                    String lon = cursor.getString(cursor.getColumnIndex("address_lon"));
                    String car_time = cursor.getString(cursor.getColumnIndex("car_time"));
                    String source = cursor.getString(cursor.getColumnIndex("source"));
                    String no_bonus = cursor.getString(cursor.getColumnIndex("no_bonus"));
                    // A row with an unparsable _sqltime throws out of the loop. The catch then
                    // returns the orders built before it, dropping that row and every later one.
                    Date dt = df1.parse(time);

                    Order order = new Order(c);
                    order.setTimePredvar(dt.getTime() / 1000);
                    order.setOrderNumber(number);
                    Logs.m ("[setOrderPhone]");
                    order.setOrderPhone(orderPhone);

                    LatLng addressLocation = new LatLng(0,0);
                    if (AppPrefs.isDigit(lat) && AppPrefs.isDigit(lon))
                        addressLocation = new LatLng(Double.parseDouble(lat), Double.parseDouble(lon));

                    order.setFromAddress(from, building, entrance,  addressLocation);
                    order.setOptions(cursor.getString(cursor.getColumnIndex("options")));
                    order.setTarifName(cursor.getString(cursor.getColumnIndex("tariff_name")));
                    order.setOrderDriver(cursor.getString(cursor.getColumnIndex("driver")));
                    order.setCarModel(cursor.getString(cursor.getColumnIndex("car_model")));
                    order.setTaxoSum(cursor.getString(cursor.getColumnIndex("taxo_sum")));
                    order.setSource(source);
                    order.setNoBonus(no_bonus);
                    if (AppPrefs.isDigit(car_time)) order.setCarTime(Long.parseLong(car_time));
                    order.setRating(cursor.getString(cursor.getColumnIndex("rating")));

                    // Each row gets its own Order(c), so entries in the list never share state.
                    orderList.add(order);
                } while(cursor.moveToNext());
            }
            assert cursor != null;
            cursor.close();
        } catch (Exception e) {
            Logs.m (e.toString());
        }
        return orderList;
    }

    /**
     * Returns the last saved position from the default SharedPreferences, or null when either
     * coordinate is 0 or missing.
     */
    public static LatLng getLastLocation(Context c) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        double lat = 0;
        double lon;
        try {
            // getFloat throws ClassCastException if a key holds another type. The catch then
            // forces lon to 0, so null is returned.
            lat = prefs.getFloat("lat", 0);
            lon = prefs.getFloat("lon", 0);
        } catch (Exception e) {
            Logs.m (e.toString());
            lon = 0;
        }
        Logs.m("[LOCK SET] : " + prefs.getString("location", "") + "\nlat:"
                + prefs.getFloat("lat", 0) + "\nlon:"
                + prefs.getFloat("lon", 0));
        // A saved value of exactly 0 cannot be told apart from no value.
        if (lat != 0 && lon != 0)
            return new LatLng(lat, lon);
        return null;
    }

    /**
     * Loads the last history row with a driver. A positive orderId narrows it to that number,
     * while 0 or less takes the last such row of the table. Unlike the other loaders, it sets the
     * status but not taxo_sum or no_bonus.
     */
    public static Order getLastOrder(Context c, long orderId) {

        String filter = "";
        // The id is a long inlined as digits, so the clause becomes, for example, driver<>'' AND
        // number=42.
        if (orderId > 0) {
            filter = "AND number="
                    + String.valueOf(orderId);
        }
        Order order = new Order(c);
        try {
            SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date today = new Date();

            SQLiteDatabase db = DbHelper.getInstance(c).getReadableDatabase();
            Cursor cursor = db.query(
                    "T5_orders_history",
                    new String[]{"_id",
                            "_sqltime",
                            "date",
                            "phone",
                            "from_street",
                            "from_building",
                            "from_entrance",
                            "address_lat",
                            "address_lon",
                            "options",
                            "tariff_name",
                            "driver",
                            "source",
                            "car_model",
                            "car_time",
                            "rating",
                            "number",
                            "status"},      // которые колонки возвращать
                    "driver<>'' "
                            + filter,                                   // колонки для условия WHERE
                    null,                          // значения для условия WHERE
                    null,                              // Don't group the rows
                    null,                               // Don't filter by row groups
                    null);                              // sort

            if (cursor != null) {
                // No sort is given, so moveToLast takes the final row in SQLite's return order.
                if (cursor.moveToLast()) {
                    String number = cursor.getString(cursor.getColumnIndex("number"));
                    String orderPhone = cursor.getString(cursor.getColumnIndex("phone"));
                    String time = cursor.getString(cursor.getColumnIndex("_sqltime"));
                    String from = cursor.getString(cursor.getColumnIndex("from_street"));
                    String building = cursor.getString(cursor.getColumnIndex("from_building"));
                    String entrance = cursor.getString(cursor.getColumnIndex("from_entrance"));
                    String lat = cursor.getString(cursor.getColumnIndex("address_lat"));
                    String lon = cursor.getString(cursor.getColumnIndex("address_lon"));
                    String car_time = cursor.getString(cursor.getColumnIndex("car_time"));
                    String source = cursor.getString(cursor.getColumnIndex("source"));
                    // Status is set first, so it is already filled if the time parse below throws.
                    order.setOrderStatus(cursor.getString(cursor.getColumnIndex("status")));
                    Date dt = df1.parse(time);
                    order.setTimePredvar(dt.getTime() / 1000);
                    order.setOrderNumber(number);
                    Logs.m ("[setOrderPhone]");
                    order.setOrderPhone(orderPhone);

                    LatLng addressLocation = new LatLng(0,0);
                    if (AppPrefs.isDigit(lat) && AppPrefs.isDigit(lon))
                        addressLocation = new LatLng(Double.parseDouble(lat), Double.parseDouble(lon));

                    order.setFromAddress(from, building, entrance, addressLocation);
                    order.setOptions(cursor.getString(cursor.getColumnIndex("options")));
                    order.setTarifName(cursor.getString(cursor.getColumnIndex("tariff_name")));
                    order.setOrderDriver(cursor.getString(cursor.getColumnIndex("driver")));
                    order.setCarModel(cursor.getString(cursor.getColumnIndex("car_model")));
                    order.setSource(source);
                    if (AppPrefs.isDigit(car_time)) order.setCarTime(Long.parseLong(car_time));
                    order.setRating(cursor.getString(cursor.getColumnIndex("rating")));
                }
            }
            assert cursor != null;
            cursor.close();
        } catch (Exception e) {
            Logs.m (e.toString());
        }
        return order;
    }

    /**
     * Finds the favorite whose status holds the home label. Its street and building go through
     * Order.setAddresLine with an empty third part; returns "" when there is none.
     */
    public static String getHomeTempleteAddress(Context c) { // return address line
        String address = "";
        try {
            SQLiteDatabase db = DbHelper.getInstance(c).getReadableDatabase();
            Cursor cursor = db.query("T5_orders_favorites",
                    new String[]{"from_street",
                            "from_building",
                            "address_lat",
                            "address_lon",
                            "_id"},     // колонки возвращать
                    "status='Дом'", // колонки для условия WHERE
                    null,                                           // значения для условия WHERE
                    null,                                           // Don't group the rows
                    null,                                           // Don't filter by row groups
                    null);                                          // sort
            if (cursor != null && cursor.moveToFirst()) {
                address = Order.setAddresLine(cursor.getString(cursor.getColumnIndex("from_street")),
                        cursor.getString(cursor.getColumnIndex("from_building")), "", c);
                cursor.close();
            }
        } catch (Exception e) {
            Logs.m (e.toString());
        }
        return address;
    }

    /**
     * Same row as getHomeTempleteAddress. It returns (0,0) when there is no such favorite.
     */
    public static LatLng getHomeTempleteLocation(Context c) { // return lat,lon
        LatLng location = new LatLng(0, 0);
        try {
            SQLiteDatabase db = DbHelper.getInstance(c).getReadableDatabase();
            Cursor cursor = db.query("T5_orders_favorites",
                    new String[]{"from_street", "from_building",
                            "address_lat",
                            "address_lon",
                            "_id"},     // колонки возвращать
                    "status='Дом'", // колонки для условия WHERE
                    null,                                           // значения для условия WHERE
                    null,                                           // Don't group the rows
                    null,                                           // Don't filter by row groups
                    null);                                          // sort
            if (cursor != null && cursor.moveToFirst()) {
                String lat = cursor.getString(cursor.getColumnIndex("address_lat"));
                String lon = cursor.getString(cursor.getColumnIndex("address_lon"));
                // No numeric check here: a null or non-numeric coordinate throws, the catch logs
                // it, and (0,0) is returned.
                location = new LatLng(Double.parseDouble(lat), Double.parseDouble(lon));
                cursor.close();
            }
        } catch (Exception e) {
            Logs.m (e.toString());
        }
        return location;
    }

    /**
     * Same as getHomeTempleteAddress, for the favorite holding the work label.
     */
    public static String getWorkTempleteAddress(Context c) { // return address line
        String address = "";
        try {
            SQLiteDatabase db = DbHelper.getInstance(c).getReadableDatabase();
            Cursor cursor = db.query("T5_orders_favorites",
                    new String[]{"from_street", "from_building",
                            "address_lat",
                            "address_lon",
                            "_id"},     // колонки возвращать
                    "status='Работа'", // колонки для условия WHERE
                    null,                                           // значения для условия WHERE
                    null,                                           // Don't group the rows
                    null,                                           // Don't filter by row groups
                    null);                                          // sort
            if (cursor != null && cursor.moveToFirst()) {
                address = Order.setAddresLine(cursor.getString(cursor.getColumnIndex("from_street")),
                        cursor.getString(cursor.getColumnIndex("from_building")), "", c);
                cursor.close();
            }
        } catch (Exception e) {
            Logs.m (e.toString());
        }
        return address;
    }

    /**
     * Same as getHomeTempleteLocation for the work favorite: (0,0) when it is absent or a
     * coordinate does not parse.
     */
    public static LatLng getWorkTempleteLocation(Context c) { // return lat,lon
        LatLng location = new LatLng(0, 0);
        try {
            SQLiteDatabase db = DbHelper.getInstance(c).getReadableDatabase();
            Cursor cursor = db.query("T5_orders_favorites",
                    new String[]{"from_street", "from_building",
                            "address_lat",
                            "address_lon",
                            "_id"},     // колонки возвращать
                    "status='Работа'", // колонки для условия WHERE
                    null,                                           // значения для условия WHERE
                    null,                                           // Don't group the rows
                    null,                                           // Don't filter by row groups
                    null);                                          // sort
            if (cursor != null && cursor.moveToFirst()) {
                String lat = cursor.getString(cursor.getColumnIndex("address_lat"));
                String lon = cursor.getString(cursor.getColumnIndex("address_lon"));
                location = new LatLng(Double.parseDouble(lat), Double.parseDouble(lon));
                cursor.close();
            }
        } catch (Exception e) {
            Logs.m (e.toString());
        }
        return location;
    }

    /**
     * Returns the min column of the first tariff with this name, or "0". addTarif never checks
     * names, so with duplicates the first row SQLite returns wins.
     */
    public static String getTarifMin(Context c, String tariff_name) {
        String min = "0";
        try {
            SQLiteDatabase db = DbHelper.getInstance(c).getReadableDatabase();
            Cursor cursor = db.query("tarifs",
                    new String[]{"min"},     // колонки возвращать
                    "name = ?", // колонки для условия WHERE
                    new String[]{String.valueOf(tariff_name)},      // значения для условия WHERE
                    null,                                           // Don't group the rows
                    null,                                           // Don't filter by row groups
                    null);                                          // sort
            if (cursor != null) {
                if (cursor.moveToFirst())
                    min = cursor.getString(cursor.getColumnIndex("min"));
                cursor.close();
            }
        } catch (Exception e) {
            Logs.m (e.toString());
        }
        return min;
    }

	/**
	 * Returns "0" when no history row has this number, but null when that row's real_cost is null.
	 */
	public static String getRealCost(Context c, String number) {
		String cost = "0";
		try {
			SQLiteDatabase db = DbHelper.getInstance(c).getReadableDatabase();
			Cursor cursor = db.query("T5_orders_history",
					new String[]{"real_cost"},     // колонки возвращать
                    "number = ?", // колонки для условия WHERE
					new String[]{String.valueOf(number)},           // значения для условия WHERE
					null,                                           // Don't group the rows
					null,                                           // Don't filter by row groups
					null);                                          // sort
            if (cursor != null) {
                if (cursor.moveToFirst())
                    cost = cursor.getString(cursor.getColumnIndex("real_cost"));
                cursor.close();
            }
        } catch (Exception e) {
            Logs.m (e.toString());
        }
        return cost;
    }

    /**
     * Inserts a new row on every call. An existing tariff of the same name is neither replaced nor
     * removed.
     */
    public static void addTarif(Context c, String tarifName, String tarifLoad,
                                String tarifKM, String tarifMin, String tarifStand) {
        SQLiteDatabase db = DbHelper.getInstance(c).getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("name", tarifName);
            values.put("load", tarifLoad);
            values.put("km", tarifKM);
            values.put("min", tarifMin);
            values.put("stand", tarifStand);
            db.beginTransaction();                              // открываем транзакцию
            db.insertOrThrow("tarifs", null, values);           // добавляем строку в таблицу
            db.setTransactionSuccessful();                      // разрешаем внести изменения
            if (db != null) db.endTransaction();                // завершаем транзакцию
        } catch (Exception e) {
            Logs.m (e.toString());
        }
    }

    /**
     * Looks up a favorite by row id and returns its status text as the name, falling back to the
     * default label.
     */
    public static String templeteName(Context c, long account_id) {
        String name = "Без названия";
        try {
            SQLiteDatabase db = DbHelper.getInstance(c).getReadableDatabase();
            Cursor cursor = db.query("T5_orders_favorites",
                    new String[]{"status"},     // колонки возвращать
                    "_id=" + String.valueOf(account_id), // колонки для условия WHERE
                    null,                                           // значения для условия WHERE
                    null,                                           // Don't group the rows
                    null,                                           // Don't filter by row groups
                    null);                                          // sort

            if (cursor != null && cursor.moveToLast()) {
                // The literal text null keeps the default. A real SQL NULL makes equals throw; the
                // catch logs that and also keeps the default.
                if (!cursor.getString(cursor.getColumnIndex("status")).equals("null"))
                    name = (cursor.getString(cursor.getColumnIndex("status")));
            }
            assert cursor != null;
            cursor.close();
        } catch (Exception e) {
            Logs.m (e.toString());
        }
        return name;
    }

    /**
     * Binds the number as a selection argument and fills the Order from the last matching row,
     * including status, taxo_sum and no_bonus.
     */
    public static Order getOrderByNumber(Context c, String orderId) {
        Logs.m("[OSTATE] order_number: " + orderId);
        String selection = "number=?";
        Order order = new Order(c);
        try {
            SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date today = new Date();

            SQLiteDatabase db = DbHelper.getInstance(c).getReadableDatabase();
            Cursor cursor = db.query("T5_orders_history",
                    new String[]{"_id",
                            "_sqltime",
                            "date",
                            "phone",
                            "from_street",
                            "from_building",
                            "from_entrance",
                            "address_lat",
                            "address_lon",
                            "options",
                            "tariff_name",
                            "driver",
                            "source",
                            "car_model",
                            "car_time",
                            "rating",
                            "number",
                            "no_bonus",
                            "taxo_sum",
                            "status"
                    },                      // которые колонки возвращать
                    selection,                              // колонки для условия WHERE
                    new String[]{String.valueOf(orderId)},  // значения для условия WHERE
                    null,                              // Don't group the rows
                    null,                               // Don't filter by row groups
                    null);                              // sort

            // With duplicate numbers, the last row returned is the one loaded.
            if (cursor != null && cursor.moveToLast()) {
                String order_number = cursor.getString(cursor.getColumnIndex("number"));
                String orderPhone = cursor.getString(cursor.getColumnIndex("phone"));
                String time = cursor.getString(cursor.getColumnIndex("_sqltime"));
                String from = cursor.getString(cursor.getColumnIndex("from_street"));
                String building = cursor.getString(cursor.getColumnIndex("from_building"));
                String entrance = cursor.getString(cursor.getColumnIndex("from_entrance"));
                String lat = cursor.getString(cursor.getColumnIndex("address_lat"));
                String lon = cursor.getString(cursor.getColumnIndex("address_lon"));
                String car_time = cursor.getString(cursor.getColumnIndex("car_time"));
                String source = cursor.getString(cursor.getColumnIndex("source"));
                String no_bonus = cursor.getString(cursor.getColumnIndex("no_bonus"));
                Date dt = df1.parse(time);
                order.setTimePredvar(dt.getTime() / 1000);
                order.setOrderNumber(order_number);
                Logs.m ("[setOrderPhone]");
                order.setOrderPhone(orderPhone);

                LatLng addressLocation = new LatLng(0,0);
                if (AppPrefs.isDigit(lat) && AppPrefs.isDigit(lon))
                    addressLocation = new LatLng(Double.parseDouble(lat), Double.parseDouble(lon));

                order.setFromAddress(from, building, entrance, addressLocation);
                order.setOptions(cursor.getString(cursor.getColumnIndex("options")));
                order.setTarifName(cursor.getString(cursor.getColumnIndex("tariff_name")));
                order.setOrderDriver(cursor.getString(cursor.getColumnIndex("driver")));
                order.setCarModel(cursor.getString(cursor.getColumnIndex("car_model")));
                order.setTaxoSum(cursor.getString(cursor.getColumnIndex("taxo_sum")));
                order.setOrderStatus(cursor.getString(cursor.getColumnIndex("status")));
                order.setSource(source);
                order.setNoBonus(no_bonus);
                if (AppPrefs.isDigit(car_time)) order.setCarTime(Long.parseLong(car_time));
                order.setRating(cursor.getString(cursor.getColumnIndex("rating")));
            }
            assert cursor != null;
            cursor.close();
        } catch (Exception e) {
            Logs.m (e.toString());
        }
        Logs.m("[RO] orderPayed: " + order.getFromStreet());
        return order;
    }


    /**
     * Same loading as getOrderByNumber, but selects by the table's _id.
     */
    public static Order getOrderByID(Context c, long order_ID) {
        Logs.m("[OSTATE] order_id: " + order_ID);
		String filter = "";
        // With order_ID 0 or less the filter stays empty. SQLiteDatabase.query then adds no WHERE
        // clause, so the last row of the whole history table is loaded.
        if (order_ID > 0) {
            filter = "_id="
                    + String.valueOf(order_ID);
        }
        Order order = new Order(c);
        try {
            SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date today = new Date();

            SQLiteDatabase db = DbHelper.getInstance(c).getReadableDatabase();
            Cursor cursor = db.query("T5_orders_history",
                    new String[]{"_id",
                            "_sqltime",
                            "date",
                            "phone",
                            "from_street",
                            "from_building",
                            "from_entrance",
                            "address_lat",
                            "address_lon",
                            "options",
                            "tariff_name",
                            "driver",
                            "source",
                            "car_model",
                            "car_time",
                            "rating",
                            "number",
                            "no_bonus",
                            "taxo_sum",
                            "status"
                    },                      // которые колонки возвращать
                    filter,                               // колонки для условия WHERE
                    null,                          // значения для условия WHERE
                    null,                              // Don't group the rows
                    null,                               // Don't filter by row groups
                    null);                              // sort

            if (cursor != null && cursor.moveToLast()) {
                String number = cursor.getString(cursor.getColumnIndex("number"));
                String orderPhone = cursor.getString(cursor.getColumnIndex("phone"));
                String time = cursor.getString(cursor.getColumnIndex("_sqltime"));
                String from = cursor.getString(cursor.getColumnIndex("from_street"));
                String building = cursor.getString(cursor.getColumnIndex("from_building"));
                String entrance = cursor.getString(cursor.getColumnIndex("from_entrance"));
                String lat = cursor.getString(cursor.getColumnIndex("address_lat"));
                String lon = cursor.getString(cursor.getColumnIndex("address_lon"));
                String car_time = cursor.getString(cursor.getColumnIndex("car_time"));
                String source = cursor.getString(cursor.getColumnIndex("source"));
                String no_bonus = cursor.getString(cursor.getColumnIndex("no_bonus"));
                Date dt = df1.parse(time);
                order.setTimePredvar(dt.getTime() / 1000);
                order.setOrderNumber(number);
                Logs.m ("[setOrderPhone]");
                order.setOrderPhone(orderPhone);

                LatLng addressLocation = new LatLng(0,0);
                if (AppPrefs.isDigit(lat) && AppPrefs.isDigit(lon))
                    addressLocation = new LatLng(Double.parseDouble(lat), Double.parseDouble(lon));

                order.setFromAddress(from, building, entrance, addressLocation);
                order.setOptions(cursor.getString(cursor.getColumnIndex("options")));
                order.setTarifName(cursor.getString(cursor.getColumnIndex("tariff_name")));
                order.setOrderDriver(cursor.getString(cursor.getColumnIndex("driver")));
                order.setCarModel(cursor.getString(cursor.getColumnIndex("car_model")));
                order.setTaxoSum(cursor.getString(cursor.getColumnIndex("taxo_sum")));
                order.setOrderStatus(cursor.getString(cursor.getColumnIndex("status")));
                order.setSource(source);
                order.setNoBonus(no_bonus);
                if (AppPrefs.isDigit(car_time)) order.setCarTime(Long.parseLong(car_time));
                order.setRating(cursor.getString(cursor.getColumnIndex("rating")));
            }
            assert cursor != null;
            cursor.close();
        } catch (Exception e) {
            Logs.m (e.toString());
        }
        Logs.m("[RO] orderPayed: " + order.getFromStreet());
        return order;
    }

    // confirm flag of the order with the given number
    public static String getConfirmOrder(Context c, String orderNumber) {
        // Returns "0" when no row matches; with several rows the last one returned wins.
        String confirm = "0";
        try {
            SQLiteDatabase db = DbHelper.getInstance(c).getReadableDatabase();
            Cursor cursor = db.query(
                    "T5_orders_history",
                    new String[]{"number",
                            "confirm"
                    }, // которые колонки возвращать
                    "number = ?", // колонки для условия WHERE
                    new String[]{String.valueOf(orderNumber)}, // значения для условия WHERE
                    null, // Don't group the rows
                    null, // Don't filter by row groups
                    null);

            if (cursor != null && cursor.moveToLast()) {
                confirm = cursor.getString(cursor.getColumnIndex("confirm"));
            }
            assert cursor != null;
            cursor.close();
        } catch (Exception e) {
            Logs.m (e.toString());
        }
        return confirm;
    }

    /**
     * Inserts an event row into T5_orders_history on a new thread and returns at once, so the row
     * may not exist yet when the caller continues. After inserting, it trims the table through
     * deleteHistory.
     */
    public static void addHistory(final Context c,
                                  final String options,
                                  final String status) {

        Logs.m("[ADD] options: " + options + " status: " + status);

        (new Thread(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = DbHelper.getInstance(c).getWritableDatabase();
                String driverStatus = options;


                // driver_status keeps only the first two space-separated words: options "A B C"
                // gives "A B", and a single word is kept whole.
                String[] strings = options.split(" ");
                if (strings.length > 1)
                    driverStatus = strings[0] + " " + strings[1];


                try {
                    ContentValues values = new ContentValues();
                    // Unix seconds, which the date DESC sort in getLastFinishedOrders relies on.
                    values.put("date", System.currentTimeMillis() / 1000);
                    values.put("driver_status", driverStatus);
                    values.put("options", options);
                    // A null status leaves the column out of the insert, so the table default
                    // applies.
                    if (status != null)
                        values.put("status", status);

                    db.beginTransaction();
                    db.insertOrThrow("T5_orders_history", null, values);
                    db.setTransactionSuccessful();
                    if (db != null) db.endTransaction();

                    // Trimming runs only after a successful insert; a failed insert skips it.
                    deleteHistory(c);

                } catch (Exception e) {
                    Logs.m (e.toString());
                }
            }
        })).start();

    }

    /**
     * Trims T5_orders_history down to 50 rows, one row per pass. Each pass deletes the first row
     * the unordered SELECT returns, then runs again on a new thread. With 53 rows, three passes
     * delete and the fourth sees 50 and stops.
     */
    public static void deleteHistory(Context c) {
        (new Thread(new Runnable() {
            @Override
            public void run() {

                SQLiteDatabase db = DbHelper.getInstance(c).getWritableDatabase();
                try {
                    String countQuery = "SELECT  * FROM T5_orders_history";
                    Cursor cursor = db.rawQuery(countQuery, null);
                    // The count covers every row, orders and events alike.
                    int cnt = cursor.getCount();
					if (cnt > 50) { // максимальное число записей в БД
                        // Without ORDER BY, the first row is whatever SQLite returns first.
                        if (cursor.moveToFirst()) {
                            String _id = cursor.getString(cursor.getColumnIndex("_id"));
                            db.delete("T5_orders_history", "_id=?", new String[]{_id});
                        }
                        // Each recursive call starts another thread instead of looping on this
                        // one.
                        deleteHistory(c);
                    }
                } catch (Exception e) {
                    Logs.m (e.toString());
                }
            }
        })).start();
    }

    /**
     * True for any non-null, non-empty text that Double.parseDouble accepts. That includes "1e3",
     * "NaN", "Infinity" and numbers with surrounding spaces.
     */
    public static boolean isDigit(String s) {
        if (s == null) return false;
        if (s.equals("")) return false;
        else
            try {
                // The parsed value is discarded; only whether parsing throws matters.
                double d = Double.parseDouble(s);
                return true;
            } catch (NumberFormatException nfe) {
                return false;
            }
    }

    /**
     * Haversine great-circle distance on a sphere of radius 6371 km, returned in meters. From
     * (0,0) to (0,1) it gives about 111195 m.
     */
    public static double calculateDistance(double lat1, double lon1, double lat2, double lon2) {
        final int R = 6371; // Radius of the earth

        // abs does not change the result, since each difference only enters through a squared
        // sine.
        Double latDistance = Math.toRadians(Math.abs(lat1 - lat2));
        Double lonDistance = Math.toRadians(Math.abs(lon1 - lon2));
        Double a = Math.sin(latDistance / 2) * Math.sin(latDistance / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(lonDistance / 2) * Math.sin(lonDistance / 2);
        Double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        // R is in kilometres, so multiplying by 1000 gives meters.
        return R * c * 1000; // convert to meters
    }

    /**
     * Builds a form-urlencoded body: each value is UTF-8 encoded, keys are written as given, and
     * pairs are joined with &. For example, key=abc and data "a b" give key=abc&data=a+b.
     */
    public static String getEncodedData(Map<String, String> keyValue) {
        StringBuilder sb = new StringBuilder();
        // Pair order follows the map's iteration order, which for a HashMap is not insertion
        // order.
        for (String key : keyValue.keySet()) {
            String value = null;
            try {
                // Only UnsupportedEncodingException is caught, so every value must be non-null.
                value = URLEncoder.encode(keyValue.get(key), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            if (sb.length() > 0)
                sb.append("&");
            sb.append(key + "=" + value);
        }
        return sb.toString();
    }

    /**
     * Returns true only when Play services report SUCCESS. For a user-resolvable error it also
     * shows Google's dialog with request code 9000.
     */
    public static boolean checkPlayServices(Context context) {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(context);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                // The cast requires context to be an Activity whenever the error is resolvable.
                googleAPI.getErrorDialog((Activity) context, result,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            return false;
        }
        return true;
    }

    /**
     * Unlike dateToString and the String overload, this takes milliseconds. A formatting failure
     * returns "xx".
     */
    public static String getDate(long unix_time) {
        try {
            Date date = new Date(unix_time);
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM HH:mm");
            return sdf.format(date);
        } catch (Exception e) { return "xx";}
    }

    /**
     * Turns Unix seconds into the dd MMMM HH:mm text; any input Long.parseLong rejects is returned
     * unchanged.
     */
    public static String getDate(String unix_time) {

        String time_Str = unix_time;

        try {
            // Appending three zeros converts seconds to milliseconds: "60" becomes 60000. An empty
            // string becomes "000", which parses as 0.
            Date date = new Date(Long.parseLong(time_Str + "000"));
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM HH:mm");
            time_Str = sdf.format(date);
        } catch (Exception e) { }
        return time_Str;
    }

    /**
     * Same conversion as getDate(String), keeping only HH:mm; unparsable input is returned as
     * given.
     */
    public static String getTime(String unix_time) {

        String time_Str = unix_time;

        try {
            Date date = new Date(Long.parseLong(time_Str + "000"));
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            time_Str = sdf.format(date);
        } catch (Exception e) { }
        return time_Str;
    }

    /**
     * Non-empty input is parsed as a UTC day, month name and time with no year, so the result
     * falls in the epoch year. Empty input gives now plus the device's zone offset in hours. Any
     * failure returns 0.
     */
    public static long getTimeZone(String time_str) {
        Logs.m("[TIME] time_Str: " + time_str);
        long time = 0;
        try {
            if (!time_str.equals("")) {
                // MMMMM parses the full month name, in the device's default locale.
                DateFormat df2 = new SimpleDateFormat("dd MMMMM HH:mm");
                df2.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date dt = df2.parse(time_str);
                time = dt.getTime();
            } else {
                Calendar cal = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat("Z", Locale.ENGLISH);
                Logs.m("formatted string: " + sdf.format(cal.getTime()));
                // Removes D, comma, 0, + and - from the zone text. "+0300" becomes "3" and adds
                // 10800000 ms. "+0000" becomes empty, fails isDigit and adds nothing.
                String timeZone = sdf.format(cal.getTime()).replaceAll("[D,0,+,-]", "");
                int userTimeZone = 0;
                if (isDigit(timeZone)) userTimeZone = Integer.parseInt(timeZone);

                Date date = new Date();
                // userTimeZone * 60 * 60 * 1000 is int arithmetic, and its product is added to the
                // long epoch time.
                time = (date.getTime() + userTimeZone * 60 * 60 * 1000);
            }
        } catch (Exception e) {Logs.m (e.toString());}
        return time;
    }

    //Метод для играня звуков
    public static void SOUND(final Context context, final int sound) {
        (new Thread(new Runnable() {
            public void run() {
                // A new MediaPlayer on its own thread per call, so several sounds can play at
                // once.
                MediaPlayer m = new MediaPlayer();
                if (m.isPlaying())
                    m.stop();
                try {
                    // sound is a raw resource id; its descriptor gives the offset and length
                    // inside the package.
                    AssetFileDescriptor afd = context.getResources().openRawResourceFd(sound);
                    m.reset();
                    m.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getDeclaredLength());
                    m.prepare();
                    // The player releases itself when playback ends. On any failure the catch
                    // releases it at once.
                    m.setOnCompletionListener(MediaPlayer::release);
                    m.start();
                    afd.close();
                } catch (Exception e) {
                    m.release();
                    System.out.println("~mylog~Sound error: " + e.toString());
                }
            }
        })).start();
    }

    /**
     * Stores the default display's size in pixels; SAVE_TEXT_SIZE fills the same two fields.
     */
    public static void SET_SCREEN_VALUES(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        DISPLAY_WIDTH = size.x;
        DISPLAY_HEIGHT = size.y;
    }

    /**
     * Reads the display size and density and derives TEXT_SIZE and its multiples from them. A size
     * failure only logs, keeping earlier values, or 0 if none were set.
     */
    public static void SAVE_TEXT_SIZE(Activity act) {
        try {
            Display display = act.getWindowManager().getDefaultDisplay();
            DISPLAY_WIDTH = display.getWidth();
            DISPLAY_HEIGHT = display.getHeight();
            Logs.m("DISPLAY_WIDTH: " + DISPLAY_WIDTH + " DISPLAY_HEIGHT: " + DISPLAY_HEIGHT);
        } catch (Exception e) {
            Logs.m("[getDisplaySize] Не поддерживается этим API");
        }

        DisplayMetrics metrics = act.getApplicationContext().getResources().getDisplayMetrics();
        Logs.m("metrics.density: " + metrics.density);
        METRICS_DENSITY = metrics.density;

        // The longer side is divided by 30 in integer arithmetic before the density divides it.
        // For 1080×1920 at density 3: 1920/30 = 64, and 64/3 ≈ 21.33.
        TEXT_SIZE = (DISPLAY_WIDTH > DISPLAY_HEIGHT ?
                DISPLAY_WIDTH / 30 : DISPLAY_HEIGHT / 30) / metrics.density;

        // Continuing that example, TEXT_SIZE_X2 ≈ 42.67 and TEXT_SIZE_X4 ≈ 85.33.
        TEXT_SIZE_X2 = TEXT_SIZE * 2;
        TEXT_SIZE_X4 = TEXT_SIZE * 4;
        Logs.m(TEXT_SIZE + " <- ; " + TEXT_SIZE_X4 + " <- ;" + METRICS_DENSITY);
    }

    /**
     * Rounds to the nearest integer, except that an exact .5 rounds down for positive input. 2.7
     * gives 3, 2.3 gives 2, and 2.5 gives 2.
     */
    public static int math(float value) {
        float shifted = value + 0.5f;
        int rounded = (int) shifted;
        float fraction;
        fraction = shifted - rounded;
        // For positive input the fraction lies in [0,1), so % 2 == 0 holds only when it is exactly
        // 0, meaning value ended in .5. 2.5 shifts to 3.0, and (int) 2.5 = 2 is returned.
        return fraction % 2 == 0 ? (int) value : rounded;
    }

    public static void REPLACE_DEFAULT_FONT(Context c) {
    }

}
