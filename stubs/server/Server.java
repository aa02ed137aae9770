/*
 * A small working replacement of the taxi app's backend, which can't be had here. JDK only (com.sun.net.httpserver),
 * run with the single-file launcher: java stubs/server/Server.java [datafile]   (default stubs/server/geo.txt).
 * State lives in memory only. Every answer is computed from the request, the stored state and the data file, in
 * exactly the formats the app parses. The driver's side (dispatch) is not rebuilt: it is a plain stand-in that a
 * run drives with one /admin/ control request per step. The routing engine on 15442 is a plain stand-in too:
 * straight segments between the given points, haversine distance, fixed speed.
 * Ports on 127.0.0.1: 15480 (/client_ua/*.php, /client_ua/help.html, /admin/*), 80 (/sandbox/chat/chat_api.php,
 * /client_ua/sniffer.php), 15442 (/route/v1/car/...). Prints "server ready" when all listen; exits when stdin closes.
 * Requests: form POST bodies (UTF-8) or GET query strings. Always HTTP 200; JSON in raw UTF-8, all values strings.
 * Money in kopecks, distances in metres, times in epoch seconds unless noted. Unknown key/order: "result":"error".
 *
 * Endpoints (params -> answer); "*" marks params that the app's code does not send yet (for MainActivity):
 *  location.php   key, lat, lon, city -> city_coords [{name,lat,lon,radius}]; for a point other than 0,0 also
 *                 city_name (null outside every city), street, house, lat, lon (nearest house within 2 km, else ""),
 *                 tarif_rate, amount (whole UAH), percent (whole %), message (the city's surcharge)
 *  coordinates.php key, street ("Street, 12[,3]" when house is ""), house ("д. 12" ok), city, lat, lon
 *                 -> lat, lon, street, house, tarif_rate, amount, percent, message (all "" when not found)
 *  street.php     key, city, street (letters) -> current_list: the city's streets with a word starting with them
 *  cars.php       key, lat, lon -> cars [[lat,lon],...]: free cars within 3 km
 *  client.php*    type=register, phone (10+ digits; the same phone gives the same key); type=info, key
 *                 -> result, key, phone, client_name, client_surname, client_email, cod_client, bonus (UAH),
 *                 kyivstar, mts, life, callback
 *  tarif.php*     key, city -> result, tarifs [{name,load,km,min,stand}] (the first is the default),
 *                 comment_list [option,...]
 *  route.php*     key, city, distance (m), duration (s), from_lat, from_lon, p1_lat, p1_lon, to_lat, to_lon
 *                 -> result, tarif_values [{total, percent (percent x 100), amount}] in tarif.php's order;
 *                 total = (distance>0 ? distance*km/1000+load : min) plus percent of it plus amount
 *  create.php*    key, city, order_street, order_house, order_pod, from_lat, from_lon, p1_lat, p1_lon,
 *                 order_to_street, order_to_house, to_lat, to_lon, order_tarif, order_comment, order_time (0 = now),
 *                 pay_type (CASH|CARD|BONUS|BEZNAL), no_bonus, no_sms, price (kopecks the client offers;
 *                 empty = the estimate) -> result, order_id, taxo_sum (the price or the estimate)
 *  status.php     key, order_id -> the 35 keys of the order (status active|confirm|performed|ignore; message once)
 *  comment.php*   key, order_id, type=cancel|confirm|noconfirm|going_out|price_up, amount (kopecks, price_up)
 *                 -> result (cancel: status ignore; confirm: ride confirmed; noconfirm: back to active;
 *                 price_up: taxo_sum and taxo_overpay grow by amount)
 *  bidding.php*   key, order_id, yid, action=accept -> result (the bid's driver is assigned, its price added)
 *  chat_api.php   (port 80) type=chat_get, key, order_id -> result, sign, data [{YID,YDATE,YSELF,YTEXT,YSTAMP}];
 *                 type=chat_put, key, order_id, text, stamp -> RESULT (stored once per stamp)
 *  rating.php     key, order_id, rating, decision -> result
 *  track.php      key, order_id -> order_address, tarif, distanse (km), waiting (min), track [[lat,lon],...]
 *  bonus.php      key, gadget_id, user_tel, type=log -> type "log", data [{date,note,origin,sum}] oldest first;
 *                 type=info* / type=register* -> result, status (active|unregistered), bonus (UAH);
 *                 type=pay*, order_id (finished) -> result, sum (kopecks paid with bonus, at most what is still
 *                 owed), bonus (UAH left)
 *  promo.php*     key, promo_code -> result, message, bonus (UAH); a code counts once per client
 *  email.php*     key, client_email -> result, client_email (stored unconfirmed: "#" in place of "@")
 *                 type=confirm, key (the link of the confirmation mail) -> result, client_email ("@" again)
 *  push.php*      key, push_token -> result          errors.php*  key, data -> result
 *  sniffer.php    (port 80) key, data -> ok          timezone.php  key, timezone -> result, timezone, offset, time
 *  help.html      a static help page
 *  wfp.php        key, gadget_id, user_tel -> merchantAccount, merchantKey, merchantDomainName,
 *                 merchantTransactionSecureType, apiVersion, currency, clientPercent, email, clientCountry,
 *                 answerScriptURL, clientName, cardName, recToken (sent as the app expects: 1->go, 5->n, -->j);
 *                 delete_card=<key> -> ok;  type=charge|hold*, key, order_id, amount -> declined (billing's
 *                 stand-in never pays); WayForPay's JSON callback {orderReference "add_card_<key>_<ms>",
 *                 transactionStatus, recToken, cardPan, cardType, merchantSignature} -> the card is bound only
 *                 when Approved and signed with merchantKey (HMAC-MD5 of merchantAccount;orderReference;amount;
 *                 currency;authCode;cardPan;transactionStatus;reasonCode);
 *                 answer {orderReference, status "accept", time, signature}
 *  /route/v1/car/{lon},{lat};{lon},{lat}[;...] (port 15442) -> code Ok, routes [{distance, duration,
 *                 geometry {type LineString, coordinates}}], waypoints
 * Control requests of the driver's stand-in (port 15480, GET or POST, each takes order_id) -> result:
 *  /admin/assign   driver (call sign in the data file; default the nearest free car), car, phones, rating,
 *                  months, orders (override)      /admin/arrive   the car waits at the pickup
 *  /admin/confirm  the driver asks the client to confirm (status confirm)
 *  /admin/ride     distance (m), waiting (min), sum (kopecks), lat, lon (a track point; distance grows by it
 *                  when not given; sum is computed from the tariff when not given)
 *  /admin/finish   status performed, finish_time now (less ago s), bonus accrual   /admin/cancel  text (status ignore)
 *  /admin/bid      yid, sign, rating, car, price (kopecks), percent, timer (s), distance (m), time_feed (min)
 *  /admin/say      text (a driver chat line)     /admin/message  text (one-shot dispatcher message)
 *  /admin/tariff   tarif (order_tarif changes, taxo_sum recomputed)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.ZoneId;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import static java.nio.charset.StandardCharsets.UTF_8;

public class Server {
    static final double SPEED = 30 / 3.6;               // m/s of the routing stand-in and of arrival times
    static final double SNAP_M = 2000, CARS_M = 3000;   // reverse geocoding reach, radius of cars.php
    static final int BONUS_PERCENT = 5;                 // bonus accrued on a finished order
    static final String MERCHANT = "app_server_example", MERCHANT_KEY = "5e1c0a7d93b24f6c8a1e",
            WFP_URL = "http://app-server.example:15480/client_ua/wfp.php";

    record Tariff(String name, int load, int km, int min, int stand) {}
    record House(String num, double lat, double lon) {}
    record Street(String name, List<House> houses) {}
    record City(String name, double lat, double lon, long radius, String rate, int percent, int amount,
                String message, List<Tariff> tariffs, List<Street> streets) {}
    record Car(String sign, String model, String phones, String rating, String months, String orders,
               double lat, double lon) {}

    static class Client {
        String key, phone, name = "", surname = "", email = "", push = "", recToken = "", cardPan = "", cardType = "";
        boolean bonusActive;
        int bonus;
        List<Object> journal = new ArrayList<>();
        Set<String> promos = new HashSet<>();
    }

    static class Order {
        int id, distance, stand, sum, overpay, estimate, polls, paid; // paid: kopecks paid with bonus
        Client client;
        City city;
        String street = "", house = "", pod = "", toStreet = "", toHouse = "", tarif = "", comment = "", payType = "",
                noBonus = "0", noSms = "", status = "active", message = "", driver = "", car = "", rating = "0",
                months = "0", orders = "0", arrived = "0", clientRating = "", decision = "";
        double lat, lon, carLat, carLon;
        long orderTime, assignedAt, finishTime;
        boolean confirmed, goingOut;
        List<String> phones = new ArrayList<>();
        List<Map<String, Object>> bids = new ArrayList<>(), chat = new ArrayList<>();
        List<double[]> track = new ArrayList<>();
    }

    static final List<City> cities = new ArrayList<>();
    static final List<Car> cars = new ArrayList<>();
    static final List<String> options = new ArrayList<>();
    static final Map<String, String> phones = new HashMap<>();
    static final Map<String, Integer> promos = new HashMap<>();
    static final Map<String, Client> clients = new HashMap<>();
    static final Map<Integer, Order> orders = new HashMap<>();
    static int nextOrder = 1001, nextYid = 1, nextBid = 501;
    static long lastStamp;

    public static void main(String[] args) throws Exception {
        load(args.length > 0 ? args[0] : "stubs/server/geo.txt");
        InetAddress lo = InetAddress.getLoopbackAddress();
        HttpServer app = HttpServer.create(new InetSocketAddress(lo, 15480), 0);
        app.createContext("/client_ua/", Server::serve);
        app.createContext("/admin/", Server::serve);
        HttpServer web = HttpServer.create(new InetSocketAddress(lo, 80), 0);
        web.createContext("/sandbox/chat/chat_api.php", Server::serve);
        web.createContext("/client_ua/sniffer.php", Server::serve);
        HttpServer osrm = HttpServer.create(new InetSocketAddress(lo, 15442), 0);
        osrm.createContext("/route/v1/car/", Server::serve);
        for (HttpServer s : List.of(app, web, osrm)) s.start();
        System.out.println("server ready");
        System.out.flush();
        while (System.in.read() != -1) ;
        System.exit(0);
    }

    static void load(String file) throws IOException {
        City c = null;
        for (String line : Files.readAllLines(Paths.get(file), UTF_8)) {
            String[] f = line.strip().split("\\|", -1);
            switch (f[0]) {
                case "city" -> cities.add(c = new City(f[1], d(f[2]), d(f[3]), (long) d(f[4]), f[5], i(f[6]), i(f[7]),
                        f[8], new ArrayList<>(), new ArrayList<>()));
                case "tariff" -> c.tariffs().add(new Tariff(f[1], i(f[2]), i(f[3]), i(f[4]), i(f[5])));
                case "street" -> {
                    List<House> hs = new ArrayList<>();
                    for (int k = 2; k < f.length; k++) {
                        String[] h = f[k].trim().split("\\s+");
                        hs.add(new House(h[0], d(h[1]), d(h[2])));
                    }
                    c.streets().add(new Street(f[1], hs));
                }
                case "car" -> cars.add(new Car(f[1], f[2], f[3], f[4], f[5], f[6], d(f[7]), d(f[8])));
                case "option" -> options.add(f[1]);
                case "phone" -> phones.put(f[1], f[2]);
                case "promo" -> promos.put(f[1].toUpperCase(), i(f[2]));
                default -> { }
            }
        }
    }

    // ---------------------------------------------------------------- transport

    static void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
        Map<String, String> p = new LinkedHashMap<>();
        form(ex.getRequestURI().getRawQuery(), p);
        if (body.trim().startsWith("{")) flatJson(body, p);
        else form(body, p);
        System.err.println(ex.getRequestMethod() + " " + ex.getLocalAddress().getPort() + path + " " + p);
        String name = path.substring(path.lastIndexOf('/') + 1), out;
        try {
            synchronized (Server.class) {
                out = path.startsWith("/route/") ? osrm(path.substring("/route/v1/car/".length()))
                        : path.startsWith("/admin/") ? admin(name, p) : answer(name, p);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            out = json(m("result", "error", "message", "Ошибка сервера"));
        }
        byte[] b = out.getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", (name.endsWith(".html") ? "text/html" : out.startsWith("{")
                ? "application/json" : "text/plain") + "; charset=utf-8");
        ex.sendResponseHeaders(200, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    static void form(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int e = kv.indexOf('=');
            if (e > 0) p.put(URLDecoder.decode(kv.substring(0, e), UTF_8), URLDecoder.decode(kv.substring(e + 1), UTF_8));
        }
    }

    // the flat JSON object of WayForPay's callback
    static void flatJson(String s, Map<String, String> p) {
        Matcher mt = Pattern.compile("\"([^\"]+)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([-\\w.+]+))").matcher(s);
        while (mt.find())
            p.put(mt.group(1), mt.group(2) != null ? mt.group(2).replace("\\/", "/").replace("\\\"", "\"") : mt.group(3));
    }

    // values: String (quoted, raw UTF-8), Number, null, List/Collection, Map
    static String json(Object o) {
        if (o == null) return "null";
        if (o instanceof Number) return o.toString();
        StringBuilder b = new StringBuilder();
        if (o instanceof Map<?, ?> mp) {
            for (Map.Entry<?, ?> e : mp.entrySet())
                b.append(b.length() == 0 ? "{" : ",").append(json(e.getKey().toString())).append(':').append(json(e.getValue()));
            return b.length() == 0 ? "{}" : b.append('}').toString();
        }
        if (o instanceof Collection<?> cl) {
            for (Object x : cl) b.append(b.length() == 0 ? "[" : ",").append(json(x));
            return b.length() == 0 ? "[]" : b.append(']').toString();
        }
        b.append('"');
        for (char ch : o.toString().toCharArray())
            if (ch == '"' || ch == '\\') b.append('\\').append(ch);
            else b.append(ch < ' ' ? ' ' : ch);
        return b.append('"').toString();
    }

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (int k = 0; k < kv.length; k += 2) r.put((String) kv[k], kv[k + 1]);
        return r;
    }

    static String err(String message) {
        return json(m("result", "error", "message", message));
    }

    static double d(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    static int i(String s) {
        return (int) Math.round(d(s));
    }

    static String f(double v) {
        return String.format(Locale.ROOT, "%.6f", v);
    }

    static String uah(int kop) {
        return String.format(Locale.ROOT, "%.2f", kop / 100.0);
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static double dist(double lat1, double lon1, double lat2, double lon2) {
        double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lon2 - lon1) / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    // length of the straight path through the points given as lat,lon pairs; 0,0 pairs are left out
    static int pathLength(double... ll) {
        double len = 0, lat = 0, lon = 0;
        for (int k = 0; k + 1 < ll.length; k += 2) {
            if (ll[k] == 0 && ll[k + 1] == 0) continue;
            if (lat != 0 || lon != 0) len += dist(lat, lon, ll[k], ll[k + 1]);
            lat = ll[k];
            lon = ll[k + 1];
        }
        return (int) Math.round(len);
    }

    // ---------------------------------------------------------------- geography and prices

    static City city(String name) {
        for (City c : cities) if (c.name().equalsIgnoreCase(name.trim())) return c;
        return null;
    }

    static City cityAt(double lat, double lon) {
        City best = null;
        for (City c : cities)
            if (dist(lat, lon, c.lat(), c.lon()) <= c.radius()
                    && (best == null || dist(lat, lon, c.lat(), c.lon()) < dist(lat, lon, best.lat(), best.lon()))) best = c;
        return best;
    }

    static Tariff tariff(City c, String name) {
        for (Tariff t : c.tariffs()) if (t.name().equalsIgnoreCase(name)) return t;
        return null;
    }

    // the price before the city's surcharge, in kopecks (the app's formula: load + km per km, or min)
    static int base(Tariff t, int distance, int waiting) {
        return (distance > 0 ? (int) Math.round(distance * t.km() / 1000.0) + t.load() : t.min()) + waiting * t.stand();
    }

    static int price(City c, Tariff t, int distance, int waiting) {
        int b = base(t, distance, waiting);
        return b + b * c.percent() / 100 + c.amount();
    }

    static void surcharge(Map<String, Object> r, City c) {
        r.put("tarif_rate", c == null ? "1" : c.rate());
        r.put("amount", c == null ? "0" : String.valueOf(c.amount() / 100));
        r.put("percent", c == null ? "0" : String.valueOf(c.percent()));
        r.put("message", c == null ? "" : c.message());
    }

    static List<Object> cityCoords() {
        List<Object> l = new ArrayList<>();
        for (City c : cities) l.add(m("name", c.name(), "lat", f(c.lat()), "lon", f(c.lon()), "radius", "" + c.radius()));
        return l;
    }

    static boolean busy(String sign) {
        for (Order o : orders.values())
            if (sign.equals(o.driver) && (o.status.equals("active") || o.status.equals("confirm"))) return true;
        return false;
    }

    static Car car(String sign) {
        for (Car c : cars) if (c.sign().equals(sign)) return c;
        return null;
    }

    // ---------------------------------------------------------------- the app's endpoints

    static String answer(String name, Map<String, String> p) {
        String key = p.getOrDefault("key", "");
        Client cl = clients.get(key);
        Order o = null;
        try {
            o = orders.get(Integer.parseInt(p.getOrDefault("order_id", "").trim()));
        } catch (NumberFormatException e) { }
        if (o != null && (cl == null || o.client != cl)) o = null;
        switch (name) {
            case "location.php": return location(p);
            case "coordinates.php": return coordinates(p);
            case "street.php": {
                City c = city(p.getOrDefault("city", ""));
                String letters = p.getOrDefault("street", "").trim().toLowerCase();
                List<Object> l = new ArrayList<>();
                if (c != null) for (Street s : c.streets())
                    for (String w : s.name().toLowerCase().split("[\\s-]+"))
                        if (w.startsWith(letters)) {
                            l.add(s.name());
                            break;
                        }
                return json(m("current_list", l));
            }
            case "cars.php": {
                double lat = d(p.getOrDefault("lat", "")), lon = d(p.getOrDefault("lon", ""));
                List<Object> l = new ArrayList<>();
                for (Car c : cars)
                    if (!busy(c.sign()) && dist(lat, lon, c.lat(), c.lon()) <= CARS_M) l.add(List.of(f(c.lat()), f(c.lon())));
                return json(m("cars", l));
            }
            case "timezone.php": {
                ZoneId z = ZoneId.of("Europe/Kyiv");
                return json(m("result", "ok", "timezone", z.getId(),
                        "offset", "" + z.getRules().getOffset(java.time.Instant.now()).getTotalSeconds(), "time", "" + now()));
            }
            case "help.html": return HELP;
            case "sniffer.php": return "ok";
            case "errors.php": return json(m("result", "ok"));
            case "client.php": {
                if (p.getOrDefault("type", "").equals("register")) {
                    String phone = p.getOrDefault("phone", "").replaceAll("[^+\\d]", "");
                    if (phone.replace("+", "").length() < 10) return err("Неверный номер телефона");
                    for (Client x : clients.values()) if (x.phone.equals(phone)) cl = x;
                    if (cl == null) {
                        cl = new Client();
                        cl.key = UUID.randomUUID().toString().replace("-", "");
                        cl.phone = phone;
                        clients.put(cl.key, cl);
                    }
                } else if (!p.getOrDefault("type", "").equals("info")) return err("Неизвестный запрос");
                if (cl == null) return err("Клиент не найден");
                return json(m("result", "ok", "key", cl.key, "phone", cl.phone, "client_name", cl.name,
                        "client_surname", cl.surname, "client_email", cl.email, "cod_client", "0", "bonus", uah(cl.bonus),
                        "kyivstar", phones.getOrDefault("kyivstar", ""), "mts", phones.getOrDefault("mts", ""),
                        "life", phones.getOrDefault("life", ""), "callback", phones.getOrDefault("callback", "")));
            }
            case "tarif.php": {
                City c = city(p.getOrDefault("city", ""));
                if (c == null) return err("Город не обслуживается");
                List<Object> l = new ArrayList<>();
                for (Tariff t : c.tariffs())
                    l.add(m("name", t.name(), "load", "" + t.load(), "km", "" + t.km(), "min", "" + t.min(), "stand", "" + t.stand()));
                return json(m("result", "ok", "tarifs", l, "comment_list", options));
            }
            case "route.php": {
                double[] pts = pts(p, "from_lat", "from_lon", "p1_lat", "p1_lon", "to_lat", "to_lon");
                City c = city(p.getOrDefault("city", ""));
                if (c == null) c = cityAt(pts[0], pts[1]);
                if (c == null) return err("Город не обслуживается");
                int distance = i(p.getOrDefault("distance", ""));
                if (distance <= 0) distance = pathLength(pts);
                List<Object> l = new ArrayList<>();
                for (Tariff t : c.tariffs())
                    l.add(m("total", "" + price(c, t, distance, 0), "percent", "" + c.percent() * 100, "amount", "" + c.amount()));
                return json(m("result", "ok", "tarif_values", l));
            }
            case "create.php": return create(cl, p);
            case "status.php": return status(o, p.getOrDefault("order_id", ""));
            case "comment.php": return comment(o, p);
            case "bidding.php": {
                if (o == null) return err("Заказ не найден");
                for (Map<String, Object> b : o.bids)
                    if (b.get("YID").equals(p.getOrDefault("yid", "")) && p.getOrDefault("action", "").equals("accept")) {
                        Car c = car((String) b.get("YDID"));
                        assign(o, (String) b.get("YDID"), (String) b.get("YCAR_MODEL"), c == null ? "" : c.phones(),
                                (String) b.get("YRATING"), c == null ? "0" : c.months(), c == null ? "0" : c.orders(),
                                c == null ? o.lat : c.lat(), c == null ? o.lon : c.lon());
                        o.sum += i((String) b.get("YPAY_AMOUNT"));
                        o.overpay += i((String) b.get("YPAY_AMOUNT"));
                        return json(m("result", "ok"));
                    }
                return err("Предложение не найдено");
            }
            case "chat_api.php": {
                boolean put = p.getOrDefault("type", "").equals("chat_put");
                if (o == null) return json(m(put ? "RESULT" : "result", "error"));
                if (!put) return json(m("result", "ok", "sign", o.id + "-" + o.driver, "data", o.chat));
                String stamp = p.getOrDefault("stamp", "");
                for (Map<String, Object> x : o.chat) if (x.get("YSTAMP").equals(stamp)) return json(m("RESULT", "ok"));
                o.chat.add(m("YID", "" + nextYid++, "YDATE", "" + now(), "YSELF", "1", "YTEXT", p.getOrDefault("text", ""), "YSTAMP", stamp));
                return json(m("RESULT", "ok"));
            }
            case "rating.php": {
                if (o == null) return err("Заказ не найден");
                o.clientRating = p.getOrDefault("rating", "");
                o.decision = p.getOrDefault("decision", "");
                return json(m("result", "ok"));
            }
            case "track.php": {
                if (o == null) return err("Заказ не найден");
                List<Object> l = new ArrayList<>();
                for (double[] t : o.track) l.add(List.of(f(t[0]), f(t[1])));
                String to = o.toStreet.isEmpty() ? "" : " - " + o.toStreet + (o.toHouse.isEmpty() ? "" : ", " + o.toHouse);
                return json(m("order_address", o.street + (o.house.isEmpty() ? "" : ", " + o.house) + to, "tarif", o.tarif,
                        "distanse", String.format(Locale.ROOT, "%.1f", o.distance / 1000.0), "waiting", "" + o.stand, "track", l));
            }
            case "bonus.php": return bonus(cl, p);
            case "promo.php": {
                if (cl == null) return err("Клиент не найден");
                String code = p.getOrDefault("promo_code", "").trim().toUpperCase();
                if (!promos.containsKey(code)) return err("Промокод не найден");
                if (!cl.promos.add(code)) return err("Промокод уже использован");
                cl.bonusActive = true;
                journal(cl, "Промокод " + code, promos.get(code));
                return json(m("result", "ok", "message", "Начислено " + uah(promos.get(code)) + " грн", "bonus", uah(cl.bonus)));
            }
            case "email.php": {
                if (cl == null) return err("Клиент не найден");
                if (p.getOrDefault("type", "").equals("confirm")) {
                    cl.email = cl.email.replace('#', '@');
                    return json(m("result", "ok", "client_email", cl.email));
                }
                String e = p.getOrDefault("client_email", "").trim();
                if (!e.matches("[^@#\\s]+[@#][^@#\\s]+\\.[^@#\\s]+")) return err("Неверный адрес почты");
                cl.email = e.replace('@', '#');
                return json(m("result", "ok", "client_email", cl.email));
            }
            case "push.php": {
                if (cl == null) return err("Клиент не найден");
                cl.push = p.getOrDefault("push_token", "");
                return json(m("result", "ok"));
            }
            case "wfp.php": return wfp(cl, p);
            default: return err("Неизвестный запрос");
        }
    }

    static double[] pts(Map<String, String> p, String... names) {
        double[] r = new double[names.length];
        for (int k = 0; k < names.length; k++) r[k] = d(p.getOrDefault(names[k], ""));
        return r;
    }

    static String location(Map<String, String> p) {
        Map<String, Object> r = m("city_coords", cityCoords());
        double lat = d(p.getOrDefault("lat", "")), lon = d(p.getOrDefault("lon", ""));
        if (lat == 0 && lon == 0) return json(r);
        City c = cityAt(lat, lon);
        Street st = null;
        House h = null;
        double best = SNAP_M;
        if (c != null) for (Street s : c.streets())
            for (House x : s.houses())
                if (dist(lat, lon, x.lat(), x.lon()) < best) {
                    best = dist(lat, lon, x.lat(), x.lon());
                    st = s;
                    h = x;
                }
        r.put("city_name", c == null ? null : c.name());
        r.put("street", st == null ? "" : st.name());
        r.put("house", h == null ? "" : h.num());
        r.put("lat", h == null ? "" : f(h.lat()));
        r.put("lon", h == null ? "" : f(h.lon()));
        surcharge(r, c);
        return json(r);
    }

    static String coordinates(Map<String, String> p) {
        String street = p.getOrDefault("street", ""), house = p.getOrDefault("house", "");
        if (house.trim().isEmpty() && street.contains(",")) {
            String[] a = street.split(",");
            street = a[0];
            house = a[1];
        }
        String q = street.trim().toLowerCase();
        house = house.trim().replaceFirst("^(?iu)(буд\\.?|дом|д\\.)\\s*", "");
        City pc = city(p.getOrDefault("city", ""));
        City fc = null;
        Street fs = null;
        for (City c : cities)
            for (Street s : c.streets()) {
                String n = s.name().toLowerCase();
                boolean exact = n.equals(q), near = !q.isEmpty() && (n.contains(q) || q.contains(n));
                if ((pc == null || c == pc) && (exact || near && fs == null)) {
                    fc = c;
                    fs = s;
                }
            }
        Map<String, Object> r = m("lat", "", "lon", "", "street", "", "house", "");
        if (fs == null) {
            surcharge(r, null);
            return json(r);
        }
        House h = fs.houses().get(0);
        int want = i(house.replaceAll("\\D.*", ""));
        for (House x : fs.houses())
            if (x.num().equalsIgnoreCase(house)) {
                h = x;
                break;
            } else if (Math.abs(i(x.num().replaceAll("\\D.*", "")) - want) < Math.abs(i(h.num().replaceAll("\\D.*", "")) - want))
                h = x;
        r.putAll(m("lat", f(h.lat()), "lon", f(h.lon()), "street", fs.name(), "house", house));
        surcharge(r, fc);
        return json(r);
    }

    static String create(Client cl, Map<String, String> p) {
        if (cl == null) return err("Клиент не найден");
        double[] pts = pts(p, "from_lat", "from_lon", "p1_lat", "p1_lon", "to_lat", "to_lon");
        City c = city(p.getOrDefault("city", ""));
        if (c == null) c = cityAt(pts[0], pts[1]);
        if (c == null) return err("Город не обслуживается");
        if (p.getOrDefault("order_street", "").trim().isEmpty()) return err("Не указан адрес подачи");
        Order o = new Order();
        o.id = nextOrder++;
        o.client = cl;
        o.city = c;
        o.street = p.get("order_street").trim();
        o.house = p.getOrDefault("order_house", "");
        o.pod = p.getOrDefault("order_pod", "");
        o.lat = pts[0];
        o.lon = pts[1];
        o.toStreet = p.getOrDefault("order_to_street", "");
        o.toHouse = p.getOrDefault("order_to_house", "");
        Tariff t = tariff(c, p.getOrDefault("order_tarif", ""));
        o.tarif = (t == null ? c.tariffs().get(0) : t).name();
        o.comment = p.getOrDefault("order_comment", "");
        o.orderTime = (long) d(p.getOrDefault("order_time", "0"));
        o.payType = p.getOrDefault("pay_type", "CASH");
        o.noBonus = p.getOrDefault("no_bonus", "0");
        o.noSms = p.getOrDefault("no_sms", "");
        o.estimate = pts[4] == 0 && pts[5] == 0 ? 0 : pathLength(pts);
        o.sum = i(p.getOrDefault("price", "")) > 0 ? i(p.get("price")) : price(c, tariff(c, o.tarif), o.estimate, 0);
        orders.put(o.id, o);
        return json(m("result", "ok", "order_id", "" + o.id, "taxo_sum", "" + o.sum));
    }

    static String status(Order o, String id) {
        if (o == null) {
            o = new Order();
            o.status = "ignore";
            o.id = i(id);
        }
        String message = o.message;
        o.message = "";
        boolean driving = !o.driver.isEmpty();
        long arrival = driving && o.arrived.equals("0") ? Math.round(dist(o.carLat, o.carLon, o.lat, o.lon) / SPEED) : 0;
        return json(m("status", o.status, "message", message, "order_tarif", o.tarif, "exch_flag", "0",
                "order_id", "" + o.id, "car_model", o.car, "false_flag", "0", "order_driver", o.driver,
                "order_assigned", driving ? "1" : "0", "order_arrived", o.arrived, "car_time", "" + o.assignedAt,
                "arrival_time", "" + arrival, "driver_rating", o.rating, "driver_months", o.months,
                "driver_orders", o.orders, "order_lat", f(o.lat), "order_lon", f(o.lon),
                "order_street", o.street.replace('\\', '^'), "order_house", o.house.replace('\\', '^'),
                "order_pod", o.pod.replace('\\', '^'), "order_time", "" + o.orderTime, "finish_time", "" + o.finishTime,
                "order_comment", o.comment, "car_lat", driving ? f(o.carLat) : "", "car_lon", driving ? f(o.carLon) : "",
                "no_bonus", o.noBonus, "order_to_street", o.toStreet, "order_to_house", o.toHouse,
                "taxo_stand", "" + o.stand, "taxo_distance", "" + o.distance, "taxo_sum", "" + o.sum,
                "taxo_ratio", o.city == null ? "1" : o.city.rate(), "taxo_overpay", "" + o.overpay,
                "driver_tel", o.phones, "bid_request", ++o.polls > 1 && !driving ? o.bids : List.of()));
    }

    static boolean open(Order o) {
        return o.status.equals("active") || o.status.equals("confirm");
    }

    static String comment(Order o, Map<String, String> p) {
        if (o == null) return err("Заказ не найден");
        if (!open(o)) return err("Заказ уже завершён");
        switch (p.getOrDefault("type", "")) {
            case "cancel" -> o.status = "ignore";
            case "confirm" -> o.confirmed = true;
            case "noconfirm" -> o.status = "active";
            case "going_out" -> o.goingOut = true;
            case "price_up" -> {
                int a = i(p.getOrDefault("amount", ""));
                if (a <= 0) return err("Неверная сумма");
                o.sum += a;
                o.overpay += a;
            }
            default -> { return err("Неизвестное действие"); }
        }
        return json(m("result", "ok"));
    }

    static void journal(Client cl, String note, int sum) {
        cl.journal.add(m("date", "" + now(), "note", note, "origin", "" + cl.bonus, "sum", "" + sum));
        cl.bonus += sum;
    }

    static String bonus(Client cl, Map<String, String> p) {
        if (cl == null) return err("Клиент не найден");
        String type = p.getOrDefault("type", "");
        cl.bonusActive |= type.equals("register");
        switch (type) {
            case "log": return json(m("type", "log", "data", cl.journal));
            case "register", "info": return json(m("result", "ok", "status", cl.bonusActive ? "active" : "unregistered", "bonus", uah(cl.bonus)));
            case "pay": {
                Order o = orders.get(i(p.getOrDefault("order_id", "")));
                if (o == null || o.client != cl || !o.status.equals("performed")) return err("Заказ не найден");
                if (o.paid >= o.sum) return err("Заказ уже оплачен");
                int sum = Math.min(cl.bonus, o.sum - o.paid);
                if (sum <= 0) return err("Недостаточно бонусов");
                o.paid += sum;
                journal(cl, "Оплата поездки №" + o.id + " бонусами", -sum);
                return json(m("result", "ok", "sum", "" + sum, "bonus", uah(cl.bonus)));
            }
            default: return err("Неизвестный запрос");
        }
    }

    static String wfp(Client cl, Map<String, String> p) {
        if (p.containsKey("delete_card")) {
            Client c = clients.get(p.get("delete_card"));
            if (c == null) return "error";
            c.recToken = c.cardPan = c.cardType = "";
            return "ok";
        }
        if (p.containsKey("orderReference")) {      // WayForPay's callback
            String ref = p.get("orderReference");
            Matcher mt = Pattern.compile("add_card_(\\w+)_\\d+").matcher(ref);
            Client c = mt.matches() ? clients.get(mt.group(1)) : null;
            List<String> signed = new ArrayList<>();   // WayForPay signs these fields with the merchant's key
            for (String k : List.of("merchantAccount", "orderReference", "amount", "currency", "authCode", "cardPan",
                    "transactionStatus", "reasonCode")) signed.add(p.getOrDefault(k, ""));
            if (c != null && hmacMd5(String.join(";", signed)).equals(p.get("merchantSignature"))
                    && "Approved".equals(p.get("transactionStatus")) && !p.getOrDefault("recToken", "").isEmpty()) {
                c.recToken = p.get("recToken");
                c.cardPan = p.getOrDefault("cardPan", "");
                c.cardType = p.getOrDefault("cardType", "");
            }
            long time = now();
            return json(m("orderReference", ref, "status", "accept", "time", time,
                    "signature", hmacMd5(ref + ";accept;" + time)));
        }
        if (cl == null) return err("Клиент не найден");
        String type = p.getOrDefault("type", "");
        if (type.equals("charge") || type.equals("hold"))
            return json(m("result", "error", "transactionStatus", "Declined", "order_id", p.getOrDefault("order_id", ""),
                    "message", "Оплата картой сейчас недоступна"));
        String holder = (cl.name + " " + cl.surname).trim();
        return json(m("merchantAccount", MERCHANT, "merchantKey", MERCHANT_KEY, "merchantDomainName", "app-server.example",
                "merchantTransactionSecureType", "3DS", "apiVersion", "1", "currency", "UAH", "clientPercent", "0",
                "email", cl.email, "clientCountry", "UKR", "answerScriptURL", WFP_URL,
                "clientName", holder.isEmpty() ? cl.phone : holder,
                "cardName", cl.recToken.isEmpty() ? "" : (cl.cardType + " " + cl.cardPan).trim(),
                "recToken", cl.recToken.replace("1", "go").replace("5", "n").replace("-", "j")));
    }

    static String hmacMd5(String s) {
        try {
            Mac mac = Mac.getInstance("HmacMD5");
            mac.init(new SecretKeySpec(MERCHANT_KEY.getBytes(UTF_8), "HmacMD5"));
            StringBuilder b = new StringBuilder();
            for (byte x : mac.doFinal(s.getBytes(UTF_8))) b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- the routing engine's stand-in

    static String osrm(String coords) {
        List<Object> line = new ArrayList<>(), waypoints = new ArrayList<>();
        double[] ll = new double[coords.split(";").length * 2];
        int k = 0;
        for (String pt : coords.split(";")) {
            String[] a = pt.split(",");
            if (a.length != 2) return json(m("code", "InvalidUrl", "message", "URL string malformed"));
            ll[k++] = d(a[1]);
            ll[k++] = d(a[0]);
            line.add(List.of(d(a[0]), d(a[1])));
            waypoints.add(m("location", List.of(d(a[0]), d(a[1])), "name", ""));
        }
        if (line.size() < 2) return json(m("code", "InvalidQuery", "message", "Query string malformed"));
        int distance = pathLength(ll);
        return json(m("code", "Ok", "routes", List.of(m("distance", distance, "duration", Math.round(distance / SPEED),
                "geometry", m("type", "LineString", "coordinates", line))), "waypoints", waypoints));
    }

    // ---------------------------------------------------------------- the driver's side (control requests)

    static void assign(Order o, String sign, String model, String tel, String rating, String months, String count,
                       double lat, double lon) {
        if (!sign.equals(o.driver)) o.chat.clear();
        o.driver = sign;
        o.car = model;
        o.phones = new ArrayList<>(List.of(tel.isEmpty() ? new String[0] : tel.split(",")));
        o.rating = rating;
        o.months = months;
        o.orders = count;
        o.carLat = lat;
        o.carLon = lon;
        o.arrived = "0";
        o.assignedAt = now();
        o.bids.clear();
    }

    static String admin(String name, Map<String, String> p) {
        Order o = orders.get(i(p.getOrDefault("order_id", "")));
        if (o == null) return err("Заказ не найден");
        if (!open(o)) return err("Заказ уже завершён");
        boolean needsDriver = List.of("arrive", "confirm", "ride", "finish", "say").contains(name);
        if (needsDriver && o.driver.isEmpty()) return err("Водитель не назначен");
        String text = p.getOrDefault("text", "");
        Tariff t = tariff(o.city, o.tarif);
        switch (name) {
            case "assign" -> {
                Car c = car(p.getOrDefault("driver", ""));
                if (c == null) for (Car x : cars)
                    if (!busy(x.sign()) && (c == null || dist(o.lat, o.lon, x.lat(), x.lon()) < dist(o.lat, o.lon, c.lat(), c.lon())))
                        c = x;
                if (c == null) return err("Нет свободных машин");
                assign(o, c.sign(), p.getOrDefault("car", c.model()), p.getOrDefault("phones", c.phones()),
                        p.getOrDefault("rating", c.rating()), p.getOrDefault("months", c.months()),
                        p.getOrDefault("orders", c.orders()), c.lat(), c.lon());
            }
            case "arrive" -> {
                o.arrived = "1";
                o.carLat = o.lat;
                o.carLon = o.lon;
            }
            case "confirm" -> {
                o.arrived = "1";
                o.status = "confirm";
            }
            case "ride" -> {
                if (o.track.isEmpty()) o.track.add(new double[]{o.lat, o.lon});
                if (p.containsKey("lat") && p.containsKey("lon")) {
                    double[] last = o.track.get(o.track.size() - 1), pt = {d(p.get("lat")), d(p.get("lon"))};
                    o.distance += (int) Math.round(dist(last[0], last[1], pt[0], pt[1]));
                    o.track.add(pt);
                    o.carLat = pt[0];
                    o.carLon = pt[1];
                }
                if (p.containsKey("distance")) o.distance = i(p.get("distance"));
                if (p.containsKey("waiting")) o.stand = i(p.get("waiting"));
                o.sum = p.containsKey("sum") ? i(p.get("sum")) : price(o.city, t, o.distance, o.stand) + o.overpay;
            }
            case "finish" -> {
                o.status = "performed";
                o.finishTime = now() - i(p.getOrDefault("ago", "0"));
                if (o.client.bonusActive && !o.noBonus.equals("1") && !o.payType.equals("BONUS"))
                    journal(o.client, "Бонус за поездку №" + o.id, o.sum * BONUS_PERCENT / 100);
            }
            case "cancel" -> {
                o.status = "ignore";
                o.message = text.isEmpty() ? "Заказ отменён диспетчером" : text;
            }
            case "bid" -> {
                Car c = car(p.getOrDefault("sign", ""));
                String yid = p.getOrDefault("yid", "" + nextBid++);
                int distance = c == null ? i(p.getOrDefault("distance", "0")) : (int) Math.round(dist(c.lat(), c.lon(), o.lat, o.lon));
                o.bids.add(m("YID", yid, "YSIGN", p.getOrDefault("sign", ""),
                        "YRATING", p.getOrDefault("rating", c == null ? "0" : c.rating()),
                        "YPAY_PERCENT", p.getOrDefault("percent", "0"), "YPAY_AMOUNT", "" + i(p.getOrDefault("price", "0")),
                        "YCAR_MODEL", p.getOrDefault("car", c == null ? "" : c.model()), "YDID", p.getOrDefault("sign", ""),
                        "YTIMER", p.getOrDefault("timer", "30"), "YDISTANCE", "" + distance,
                        "YTIME_FEED", p.getOrDefault("time_feed", "" + Math.max(1, Math.round(distance / SPEED / 60)))));
                return json(m("result", "ok", "yid", yid));
            }
            case "say" -> {
                lastStamp = Math.max(lastStamp + 1, System.currentTimeMillis());
                o.chat.add(m("YID", "" + nextYid++, "YDATE", "" + now(), "YSELF", "0", "YTEXT", text, "YSTAMP", "" + lastStamp));
            }
            case "message" -> o.message = text;
            case "tariff" -> {
                Tariff nt = tariff(o.city, p.getOrDefault("tarif", ""));
                if (nt == null) return err("Тариф не найден");
                o.tarif = nt.name();
                o.sum = price(o.city, nt, o.distance > 0 ? o.distance : o.estimate, o.stand) + o.overpay;
            }
            default -> { return err("Неизвестная команда"); }
        }
        return json(m("result", "ok", "status", o.status));
    }

    static final String HELP = """
            <!DOCTYPE html>
            <html lang="ru"><head><meta charset="utf-8"><title>Помощь</title></head><body>
            <h2>Как заказать такси</h2>
            <ol>
            <li>Передвиньте карту так, чтобы метка стояла на месте подачи, или введите адрес в поиске.</li>
            <li>Укажите адрес назначения: приложение проложит маршрут и покажет цену по каждому тарифу.</li>
            <li>Выберите тариф, способ оплаты и пожелания и нажмите «Заказать».</li>
            </ol>
            <h2>Во время поездки</h2>
            <p>Приложение показывает, где машина и когда она подъедет. Водителю можно позвонить или написать в чат.
            Пока машина не назначена, цену можно повысить или выбрать предложение водителя.</p>
            <h2>Бонусы и карта</h2>
            <p>За поездки начисляются бонусы, ими можно оплатить поездку. Промокод вводится в разделе «Бонусы».
            Карту можно привязать в разделе «Карта».</p>
            </body></html>
            """;
}
