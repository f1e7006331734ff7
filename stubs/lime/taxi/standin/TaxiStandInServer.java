// Stand-in for the taxi company's server, which commands the drivers' machines and is not rebuilt here.
package lime.taxi.standin;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import lime.taxi.key.lib.web.RegisterCardSBRFResp;
import lime.taxi.taxiclient.webAPIv2.ParamReqAddressInfoList;
import lime.taxi.taxiclient.webAPIv2.ParamReqAuthRec;
import lime.taxi.taxiclient.webAPIv2.ParamReqNearestAdr;
import lime.taxi.taxiclient.webAPIv2.ParamReqOrder;
import lime.taxi.taxiclient.webAPIv2.ParamReqOrderChange;
import lime.taxi.taxiclient.webAPIv2.ParamReqSuggestAdr;
import lime.taxi.taxiclient.webAPIv2.ParamReqSuggestAdrDetail;
import lime.taxi.taxiclient.webAPIv2.ParamReqUpdateUserPrefs;
import lime.taxi.taxiclient.webAPIv2.Point;

/**
 * A small JDK HTTP server on 127.0.0.1 that answers every call the app makes, computing each answer from the
 * request and the state it keeps ({@link TaxiCompany}) over the address base of standin-data.json
 * ({@link AddressBase}). It also stands in for the outside hosts the app reaches: the Yandex and Google
 * geocoders ({@link GeocoderAnswers}), the card gateway's 3-D Secure page, the info pages and the log upload.
 *
 * <p>App calls: POST {@code <base>/<method>} with the request as JSON; the answer is JSON (HTTP 200), or a
 * JSON {@code null} when the named order does not exist; a request that cannot be read gets HTTP 400.
 * <pre>
 * method           request                    answer
 * ping             {}                         ParamRespSucces
 * districts        {}                         DistrictInfo[]
 * config           ParamReqAuthRec            ParamRespConfig (wrongApiVersion when appVersion is below the minimum)
 * requestPin       ParamReqAuthRec (phone)    ParamRespSucces; the code is printed to stdout
 * registerPin      ParamReqAuthRec (phone, pin) ParamRespSucces
 * getUserPrefs     ParamReqAuthRec            ParamRespUserPrefs (no profile when the PIN is not right)
 * updateUserPrefs  ParamReqUpdateUserPrefs    ParamRespSucces
 * checkOrder       ParamReqOrder              ParamRespCheckOrder (cost per option from the route's length, route, nearest cars, the client's contract)
 * createOrder      ParamReqOrder              ParamRespCreateOrder (error "04" when offerCost is not the cost; to a chosen car: no check
 *                                             when made, a check with no errors when the car is not free)
 * orderInfo        ParamReqOrderChange (refid)                    ParamRespOrderInfo
 * cancelOrder      ParamReqOrderChange (refid)                    ParamRespSucces
 * confirmAuto      ParamReqOrderChange (refid)                    ParamRespSucces
 * orderChange      ParamReqOrderChange (paramCardBindingId, paramTip)  ParamRespSucces
 * submitAmount     ParamReqOrderChange (paramAmount)              ParamRespSucces (accepts the alternative option)
 * deleteOrder      ParamReqOrderChange (refid)                    ParamRespSucces
 * orderHistory     ParamReqAuthRec            ParamRespOrderHistory
 * trackData        ParamReqOrderChange (refid)                    ParamRespTrackData
 * feedbackData     ParamReqOrderChange (refid)                    ParamRespFeedbackData
 * sendMessage      ParamReqOrderChange (paramTitle, paramMessage) ParamRespSucces
 * rateOrder        ParamReqOrderChange (paramRating, paramTopics) ParamRespSucces
 * promoCode        ParamReqOrderChange (paramPromoCode)           ParamRespSucces
 * getCard          ParamReqAuthRec            ParamRespRegisterCard (ext: mdOrder)
 * registerCard     {mdOrder, pan, month, year, cvc}               RegisterCardSBRFResp (regCardInfo: the 3-D Secure page)
 * cardBinds        ParamReqAuthRec            CardBindInfo[]
 * deleteCard       ParamReqOrderChange (paramCardBindingId)       ParamRespSucces
 * payCardBind      ParamReqOrderChange (refid, paramCardBindingId, paramTipIndex)  ParamRespPayCardBind
 * payByCash        ParamReqOrderChange (refid)                    ParamRespSucces (an order waiting for its card payment, paid in cash: 6)
 * suggestAddress   ParamReqSuggestAdr         ParamRespAddress
 * addressDetails   ParamReqSuggestAdrDetail   ParamRespAddress
 * addressInfoList  ParamReqAddressInfoList    ParamRespAddress
 * nearestAddresses ParamReqNearestAdr         ParamRespAddress
 * reverseGeocode   Point                      Point (the nearest house's point)
 * </pre>
 * Other paths: GET /1.x/ and /suggest-geo (Yandex), /maps/api/geocode/json, /maps/api/place/autocomplete/json,
 * /maps/api/place/details/json (Google); /card/form (the gateway's card form, for getCard's url) and /card/3ds
 * (3-D Secure page; posts to /card/3ds/finish, which redirects to /card/result_blank or /card/result_blank_error); /autophoto/&lt;car&gt; (PNG); /info/... pages; POST
 * /uploadlog; POST /dispatcher/advance[?refid=..] and /dispatcher/alternative?refid=.. (the dispatcher).
 *
 * <p>Run: {@code java -cp <classes and jars> lime.taxi.standin.TaxiStandInServer [port] [--dispatch-every seconds]
 * [--min-app-version v]}; tests call {@link #start()} (port 0) and {@link #stop()}.
 */
public class TaxiStandInServer {

    private interface Call {
        Object answer(byte[] body) throws IOException;
    }

    private final ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private final AddressBase base;
    private final TaxiCompany company;
    private final GeocoderAnswers geocoders;
    private final Map<String, Call> calls = new HashMap<>();
    private final int port;
    private HttpServer server;
    private ExecutorService executor;
    private ScheduledExecutorService dispatcherTimer;
    private String baseUrl;
    private int uploadedLogs;

    public TaxiStandInServer() {
        this(0);
    }

    public TaxiStandInServer(int port) {
        this.port = port;
        this.base = AddressBase.load();
        this.company = new TaxiCompany(base);
        this.geocoders = new GeocoderAnswers(base);
        call("ping", Map.class, r -> company.ping());
        call("districts", Map.class, r -> company.districts());
        call("config", ParamReqAuthRec.class, company::config);
        call("requestPin", ParamReqAuthRec.class, company::requestPin);
        call("registerPin", ParamReqAuthRec.class, company::registerPin);
        call("getUserPrefs", ParamReqAuthRec.class, company::getUserPrefs);
        call("updateUserPrefs", ParamReqUpdateUserPrefs.class, company::updateUserPrefs);
        call("checkOrder", ParamReqOrder.class, company::checkOrder);
        call("createOrder", ParamReqOrder.class, company::createOrder);
        call("orderInfo", ParamReqOrderChange.class, company::orderInfo);
        call("cancelOrder", ParamReqOrderChange.class, company::cancelOrder);
        call("confirmAuto", ParamReqOrderChange.class, company::confirmAuto);
        call("orderChange", ParamReqOrderChange.class, company::orderChange);
        call("submitAmount", ParamReqOrderChange.class, company::submitAmount);
        call("deleteOrder", ParamReqOrderChange.class, company::deleteOrder);
        call("orderHistory", ParamReqAuthRec.class, company::orderHistory);
        call("trackData", ParamReqOrderChange.class, company::trackData);
        call("feedbackData", ParamReqOrderChange.class, company::feedbackData);
        call("sendMessage", ParamReqOrderChange.class, company::sendMessage);
        call("rateOrder", ParamReqOrderChange.class, company::rateOrder);
        call("promoCode", ParamReqOrderChange.class, company::promoCode);
        call("getCard", ParamReqAuthRec.class, company::getCard);
        calls.put("registerCard", body -> company.registerCard(
                mapper.readValue(body, TypeFactory.defaultInstance().constructMapType(Map.class, String.class, String.class))));
        call("cardBinds", ParamReqAuthRec.class, company::cardBinds);
        call("deleteCard", ParamReqOrderChange.class, company::deleteCard);
        call("payCardBind", ParamReqOrderChange.class, company::payCardBind);
        call("payByCash", ParamReqOrderChange.class, company::payByCash);
        call("suggestAddress", ParamReqSuggestAdr.class, company::suggestAddress);
        call("addressDetails", ParamReqSuggestAdrDetail.class, company::addressDetails);
        call("addressInfoList", ParamReqAddressInfoList.class, company::addressInfoList);
        call("nearestAddresses", ParamReqNearestAdr.class, company::nearestAddresses);
        call("reverseGeocode", Point.class, company::reverseGeocode);
    }

    private <T> void call(String method, Class<T> requestType, Function<T, Object> handler) {
        calls.put(method, body -> handler.apply(mapper.readValue(body.length == 0 ? "{}".getBytes() : body, requestType)));
    }

    /** Starts on 127.0.0.1 (the given port, or a free one for 0) and returns the base address. */
    public synchronized String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "taxi-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        company.setBaseUrl(baseUrl);
        return baseUrl;
    }

    public synchronized void stop() {
        if (dispatcherTimer != null) {
            dispatcherTimer.shutdownNow();
            dispatcherTimer = null;
        }
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /** The company behind the server: the dispatcher ({@link TaxiCompany#advance}), the PIN codes sent. */
    public TaxiCompany company() {
        return company;
    }

    /** The last PIN code "sent" to the phone (also printed to stdout). */
    public String lastPin(String phone) {
        return company.lastPin(phone);
    }

    /** The dispatcher moves the order one state on; returns the new state. */
    public int dispatch(String refid) {
        return company.advance(refid);
    }

    /** The dispatcher moves every running order one state on each period. */
    public synchronized void dispatchEvery(long seconds) {
        dispatcherTimer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "taxi-stand-in-dispatcher");
            t.setDaemon(true);
            return t;
        });
        dispatcherTimer.scheduleAtFixedRate(company::advanceAll, seconds, seconds, TimeUnit.SECONDS);
    }

    public synchronized int uploadedLogs() {
        return uploadedLogs;
    }

    // ======== HTTP ========

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
            byte[] body = readAll(ex.getRequestBody());
            String method = path.length() > 1 ? path.substring(1) : "";
            if (calls.containsKey(method) && "POST".equals(ex.getRequestMethod())) {
                Object answer;
                try {
                    answer = calls.get(method).answer(body);
                } catch (IOException e) {
                    send(ex, 400, "text/plain", ("bad request: " + e.getMessage()).getBytes(StandardCharsets.UTF_8));
                    return;
                }
                send(ex, 200, "application/json; charset=utf-8", mapper.writeValueAsBytes(answer));
            } else if (path.startsWith("/1.x")) {
                sendText(ex, 200, "application/json; charset=utf-8", geocoders.yandexGeocode(query));
            } else if (path.equals("/suggest-geo")) {
                sendText(ex, 200, "application/javascript; charset=utf-8", geocoders.yandexSuggest(query));
            } else if (path.equals("/maps/api/geocode/json")) {
                sendText(ex, 200, "application/json; charset=utf-8", geocoders.googleGeocode(query));
            } else if (path.equals("/maps/api/place/autocomplete/json")) {
                sendText(ex, 200, "application/json; charset=utf-8", geocoders.googleAutocomplete(query));
            } else if (path.equals("/maps/api/place/details/json")) {
                sendText(ex, 200, "application/json; charset=utf-8", geocoders.googleDetails(query));
            } else if (path.startsWith("/card/")) {
                cardPage(ex, path, query, parseForm(new String(body, StandardCharsets.UTF_8)));
            } else if (path.startsWith("/autophoto/")) {
                TaxiCompany.Car car = company.car(parseInt(path.substring("/autophoto/".length())));
                if (car == null) {
                    send(ex, 404, "text/plain", new byte[0]);
                } else {
                    send(ex, 200, "image/png", carPicture(car));
                }
            } else if (path.startsWith("/info/")) {
                infoPage(ex, path.substring("/info/".length()), query);
            } else if (path.equals("/uploadlog") && "POST".equals(ex.getRequestMethod())) {
                synchronized (this) {
                    uploadedLogs++;
                }
                sendText(ex, 200, "text/plain", "saved " + query.get("filename") + " (" + body.length + " bytes)");
            } else if (path.equals("/dispatcher/advance")) {
                Map<String, Integer> states = new LinkedHashMap<>();
                if (query.containsKey("refid")) {
                    states.put(query.get("refid"), company.advance(query.get("refid")));
                } else {
                    company.advanceAll();
                }
                send(ex, 200, "application/json; charset=utf-8", mapper.writeValueAsBytes(states));
            } else if (path.equals("/dispatcher/alternative")) {
                send(ex, 200, "application/json; charset=utf-8", mapper.writeValueAsBytes(company.offerAlternative(query.get("refid"))));
            } else {
                send(ex, 404, "text/plain", ("no such path: " + path).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** The card gateway's 3-D Secure page and its answer. */
    private void cardPage(HttpExchange ex, String path, Map<String, String> query, Map<String, String> form) throws IOException {
        Map<String, String> params = new HashMap<>(query);
        params.putAll(form);
        String md = params.getOrDefault("MD", params.get("mdOrder"));
        if (path.equals("/card/form")) {
            String page = "<form method='post' action='" + baseUrl + "/card/3ds'>"
                    + "<input type='hidden' name='mdOrder' value='" + escape(md == null ? "" : md) + "'/>"
                    + "<p>Номер карты <input name='pan'/></p><p>Месяц <input name='month'/> Год <input name='year'/></p>"
                    + "<p>CVC <input name='cvc' type='password'/></p><input type='submit' value='Далее'/></form>";
            sendText(ex, 200, "text/html; charset=utf-8", html("Карта", page));
        } else if (path.equals("/card/3ds")) {
            if (params.containsKey("pan")) {
                RegisterCardSBRFResp registered = company.registerCard(params);
                if (registered.regCardInfo == null) {
                    sendText(ex, 200, "text/html; charset=utf-8", html("Карта", "<p>" + escape(registered.info) + "</p>"));
                    return;
                }
            }
            String pan = company.cardOfRegistration(md);
            String page = "<p>Подтверждение карты " + (pan == null ? "" : escape(pan)) + "</p>"
                    + "<p>Введите код из SMS</p>"
                    + "<form method='post' action='" + baseUrl + "/card/3ds/finish'>"
                    + "<input type='hidden' name='MD' value='" + escape(md == null ? "" : md) + "'/>"
                    + "<input name='code' type='password'/><input type='submit' value='Подтвердить'/></form>";
            sendText(ex, 200, "text/html; charset=utf-8", html("3-D Secure", page));
        } else if (path.equals("/card/3ds/finish")) {
            boolean ok = company.confirmCard(md, params.get("code"));
            ex.getResponseHeaders().add("Location", baseUrl + (ok ? "/card/result_blank" : "/card/result_blank_error"));
            send(ex, 302, "text/plain", new byte[0]);
        } else if (path.startsWith("/card/result_blank")) {
            boolean error = path.contains("_error");
            sendText(ex, 200, "text/html; charset=utf-8", html("3-D Secure", error ? "<p>Карта не подтверждена</p>" : "<p>Карта привязана</p>"));
        } else {
            send(ex, 404, "text/plain", new byte[0]);
        }
    }

    /** Pages linked from the config: the district's tariffs (from the data file), about, agreement. */
    private void infoPage(HttpExchange ex, String page, Map<String, String> query) throws IOException {
        StringBuilder sb = new StringBuilder();
        if (page.equals("tariffs")) {
            JsonNode district = base.district(parseInt(query.getOrDefault("district", "1")));
            sb.append("<h2>Тарифы: ").append(district == null ? "" : escape(district.get("name").asText())).append("</h2><table>");
            for (JsonNode t : base.data.get("tariffs")) {
                sb.append("<tr><td>").append(escape(t.get("optionname").asText())).append("</td><td>посадка ")
                        .append(t.get("base").asInt()).append(" ₽, ").append(t.get("perKm").asInt()).append(" ₽/км, минимум ")
                        .append(t.get("minCost").asInt()).append(" ₽</td></tr>");
            }
            sb.append("</table>");
        } else if (page.equals("agreement")) {
            sb.append("<h2>Пользовательское соглашение, версия ").append(base.data.get("config").get("userAgreementVer").asInt()).append("</h2>");
        } else {
            sb.append("<h2>").append(escape(page)).append("</h2><p>Служба такси: ").append(escape(base.data.get("config").get("taxiphone").asText())).append("</p>");
        }
        sendText(ex, 200, "text/html; charset=utf-8", html(page, sb.toString()));
    }

    private static String html(String title, String body) {
        return "<html><head><meta charset='utf-8'><title>" + escape(title) + "</title></head><body>" + body + "</body></html>";
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;").replace("\"", "&quot;");
    }

    private static void sendText(HttpExchange ex, int status, String type, String text) throws IOException {
        send(ex, status, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, String> parseForm(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** A 64x40 picture of the car in a colour of its own: a PNG written by hand (no desktop graphics). */
    private static byte[] carPicture(TaxiCompany.Car car) throws IOException {
        int w = 64;
        int h = 40;
        int rgb = car.color.hashCode() & 0xFFFFFF;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);
            for (int x = 0; x < w; x++) {
                boolean body = y > 12 && y < 32 && x > 4 && x < 60 || y > 4 && y <= 12 && x > 16 && x < 46;
                boolean wheel = y >= 30 && y < 38 && (x > 10 && x < 20 || x > 44 && x < 54);
                int c = wheel ? 0x202020 : body ? rgb : 0xFFFFFF;
                raw.write(c >> 16);
                raw.write(c >> 8 & 0xFF);
                raw.write(c & 0xFF);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        writeInt(ihdr, w);
        writeInt(ihdr, h);
        ihdr.write(new byte[]{8, 2, 0, 0, 0});
        chunk(png, "IHDR", ihdr.toByteArray());
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(idat)) {
            z.write(raw.toByteArray());
        }
        chunk(png, "IDAT", idat.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        writeInt(out, data.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16 & 0xFF);
        out.write(v >>> 8 & 0xFF);
        out.write(v & 0xFF);
    }

    /** Starts the stand-in: [port (default 8080)] [--dispatch-every seconds] [--min-app-version v]. */
    public static void main(String[] args) throws IOException {
        int port = 8080;
        long dispatchEvery = 0;
        String minAppVersion = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--dispatch-every") && i + 1 < args.length) {
                dispatchEvery = Long.parseLong(args[++i]);
            } else if (args[i].equals("--min-app-version") && i + 1 < args.length) {
                minAppVersion = args[++i];
            } else {
                port = Integer.parseInt(args[i]);
            }
        }
        TaxiStandInServer server = new TaxiStandInServer(port);
        server.company().setMinAppVersion(minAppVersion);
        String url = server.start();
        if (dispatchEvery > 0) {
            server.dispatchEvery(dispatchEvery);
        }
        System.out.println("[taxi stand-in] serving at " + url);
    }
}
