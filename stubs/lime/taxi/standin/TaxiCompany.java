// Stand-in for the taxi company's server, a part of it (see TaxiStandInServer): the state it keeps and the answers.
package lime.taxi.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import lime.taxi.key.lib.ngui.map.GeocoderType;
import lime.taxi.key.lib.web.RegisterCard3dsInfo;
import lime.taxi.key.lib.web.RegisterCardSBRFResp;
import lime.taxi.taxiclient.webAPIv2.AutoInfo;
import lime.taxi.taxiclient.webAPIv2.BonusInfo;
import lime.taxi.taxiclient.webAPIv2.BonusInfoRef;
import lime.taxi.taxiclient.webAPIv2.CardBindInfo;
import lime.taxi.taxiclient.webAPIv2.ClientInfo;
import lime.taxi.taxiclient.webAPIv2.CouponInfo;
import lime.taxi.taxiclient.webAPIv2.DistrictInfo;
import lime.taxi.taxiclient.webAPIv2.EstimCostInfo;
import lime.taxi.taxiclient.webAPIv2.FeatureInfo;
import lime.taxi.taxiclient.webAPIv2.FeedbackMessage;
import lime.taxi.taxiclient.webAPIv2.FeedbackTheme;
import lime.taxi.taxiclient.webAPIv2.ParamReqAddressInfoList;
import lime.taxi.taxiclient.webAPIv2.ParamReqAuthRec;
import lime.taxi.taxiclient.webAPIv2.ParamReqNearestAdr;
import lime.taxi.taxiclient.webAPIv2.ParamReqOrder;
import lime.taxi.taxiclient.webAPIv2.ParamReqOrderChange;
import lime.taxi.taxiclient.webAPIv2.ParamReqSuggestAdr;
import lime.taxi.taxiclient.webAPIv2.ParamReqSuggestAdrDetail;
import lime.taxi.taxiclient.webAPIv2.ParamReqUpdateUserPrefs;
import lime.taxi.taxiclient.webAPIv2.ParamRespAddress;
import lime.taxi.taxiclient.webAPIv2.ParamRespCheckOrder;
import lime.taxi.taxiclient.webAPIv2.ParamRespConfig;
import lime.taxi.taxiclient.webAPIv2.ParamRespCreateOrder;
import lime.taxi.taxiclient.webAPIv2.ParamRespFeedbackData;
import lime.taxi.taxiclient.webAPIv2.ParamRespOrderHistory;
import lime.taxi.taxiclient.webAPIv2.ParamRespOrderInfo;
import lime.taxi.taxiclient.webAPIv2.ParamRespPayCardBind;
import lime.taxi.taxiclient.webAPIv2.ParamRespRegisterCard;
import lime.taxi.taxiclient.webAPIv2.ParamRespSucces;
import lime.taxi.taxiclient.webAPIv2.ParamRespTrackData;
import lime.taxi.taxiclient.webAPIv2.ParamRespUserPrefs;
import lime.taxi.taxiclient.webAPIv2.ParamShortAddressInfo;
import lime.taxi.taxiclient.webAPIv2.PayByCardInfo;
import lime.taxi.taxiclient.webAPIv2.Point;
import lime.taxi.taxiclient.webAPIv2.RateConfig;
import lime.taxi.taxiclient.webAPIv2.RateLevel;
import lime.taxi.taxiclient.webAPIv2.RateTopic;
import lime.taxi.taxiclient.webAPIv2.ReadUserProfile;
import lime.taxi.taxiclient.webAPIv2.RespAddressInfo;
import lime.taxi.taxiclient.webAPIv2.ResponseErrorInfo;
import lime.taxi.taxiclient.webAPIv2.SerializedAddress;
import lime.taxi.taxiclient.webAPIv2.SerializedCustomAddress;
import lime.taxi.taxiclient.webAPIv2.SerializedGoogleAddress;
import lime.taxi.taxiclient.webAPIv2.SerializedLimeAddress;
import lime.taxi.taxiclient.webAPIv2.SerializedMapAddress;
import lime.taxi.taxiclient.webAPIv2.SerializedYandexAddress;
import lime.taxi.taxiclient.webAPIv2.ShortAddressInfo;
import lime.taxi.taxiclient.webAPIv2.TripInfo;
import lime.taxi.taxiclient.webAPIv2.UrlAddInfo;

/**
 * Part of the stand-in for the taxi company's server (see {@link TaxiStandInServer}): the state it keeps
 * (users and PIN codes, orders and their cars, cards, coupons, messages) and the answer to each call,
 * computed from the request and that state. Order states: 1 searching for a car, 2 car assigned, 3 car
 * arrived, 4 in trip, 6 finished (cash), 61 finished and waiting for the card charge (or, when the automatic
 * charge of the order's card failed, for the client to pay), 63 paid by card, 7 cancelled. Orders move on by
 * the dispatcher ({@link #advance}).
 */
public class TaxiCompany {

    public static final int SEARCHING = 1;
    public static final int ASSIGNED = 2;
    public static final int ARRIVED = 3;
    public static final int IN_TRIP = 4;
    public static final int FINISHED = 6;
    public static final int CARD_PAYMENT = 61;
    public static final int PAID = 63;
    public static final int CANCELLED = 7;

    /** Straight lines between the points are this much shorter than the roads. */
    private static final double ROAD_FACTOR = 1.25;
    /** Average town speed, km per minute. */
    private static final double KM_PER_MINUTE = 0.5;
    /** A car farther away than this (minutes) must be confirmed by the client. */
    private static final int CONFIRM_WAITING = 10;

    static class User {
        String phone;
        String pin;
        String name = "";
        String email = "";
        boolean needEmailConfirm;
        Object agreementVer;
        double bonusSum;
        String inviterCode;
        boolean invited;
        final List<CardBindInfo> cards = new ArrayList<>();
        final List<CouponInfo> coupons = new ArrayList<>();
        final Set<String> usedPromoCodes = new HashSet<>();
    }

    static class Car {
        int idx;
        int district;
        List<Integer> options = new ArrayList<>();
        String model;
        String color;
        String number;
        String driver;
        String phone;
        double rating;
        int ratingcnt;
        int year;
        double lat;
        double lon;
        String busyWith;
    }

    static class Order {
        String refid;
        int orderId;
        User user;
        int district;
        ParamReqOrder request;
        List<Point> points = new ArrayList<>();
        double km;
        EstimCostInfo estim;
        EstimCostInfo alter;
        int state = SEARCHING;
        Car car;
        Date createTime = new Date();
        boolean confirmWait;
        String cancelReason;
        TripInfo tripInfo;
        String bindingId;
        String tip;
        final List<Point> track = new ArrayList<>();
        final List<FeedbackMessage> messages = new ArrayList<>();
        int rating;
        boolean hidden;
        /** The automatic charge of the order's card failed: the client is asked to pay (state 61). */
        boolean askPayment;
        /** The client's contract (standin-data.json) the order is paid by, or null. */
        JsonNode contract;
    }

    static class CardRegistration {
        String md;
        User user;
        String pan;
        String expiration;
        String code;
        boolean done;
    }

    private final AddressBase base;
    private final JsonNode settings;
    private final Random random = new Random();
    private String baseUrl = "";
    private String minAppVersion = null;

    private final Map<String, User> users = new HashMap<>();
    private final Map<String, String> pins = new HashMap<>();
    private final Map<Integer, Car> cars = new LinkedHashMap<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final Map<String, CardRegistration> cardRegistrations = new HashMap<>();
    private final List<String> cardCodes = new ArrayList<>();
    private int nextOrderId = 1001;
    private int nextCardIdx = 1;
    private int nextCouponIdx = 1;

    public TaxiCompany(AddressBase base) {
        this.base = base;
        this.settings = base.data.get("config");
        for (JsonNode n : base.data.get("cars")) {
            Car c = new Car();
            c.idx = n.get("idx").asInt();
            c.district = n.get("district").asInt();
            for (JsonNode o : n.get("options")) {
                c.options.add(o.asInt());
            }
            c.model = n.get("model").asText();
            c.color = n.get("color").asText();
            c.number = n.get("number").asText();
            c.driver = n.get("driver").asText();
            c.phone = n.get("phone").asText();
            c.rating = n.get("rating").asDouble();
            c.ratingcnt = n.get("ratingcnt").asInt();
            c.year = n.get("year").asInt();
            c.lat = n.get("lat").asDouble();
            c.lon = n.get("lon").asDouble();
            cars.put(c.idx, c);
        }
    }

    /** The server's own address, for the links in its answers. */
    public synchronized void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /** Clients older than this version get wrongApiVersion in the config answer; null serves every version. */
    public synchronized void setMinAppVersion(String minAppVersion) {
        this.minAppVersion = minAppVersion;
    }

    /** Whether the config asks the app for an entrance or comment with the pickup (the company's setting). */
    public synchronized void setNeedRequestCommentToAddress(boolean need) {
        ((ObjectNode) settings).put("needRequestCommentToAddress", need);
    }

    /** The address base (LIME, YANDEX or GOOGLE) the company sets for a district. */
    public synchronized void setAddressBaseType(int districtIdx, GeocoderType type) {
        ((ObjectNode) base.district(districtIdx)).put("addressBaseType", type.name());
    }

    // ======== districts, config, registration ========

    public synchronized List<DistrictInfo> districts() {
        return base.districts();
    }

    public ParamRespSucces ping() {
        return new ParamRespSucces(true, null);
    }

    public synchronized ParamRespConfig config(ParamReqAuthRec auth) {
        ParamRespConfig c = new ParamRespConfig();
        c.setWrongApiVersion(minAppVersion != null && compareVersions(auth.getAppVersion(), minAppVersion) < 0);
        DistrictInfo district = null;
        for (DistrictInfo d : base.districts()) {
            if (d.getIdx() == auth.getDistrictIdx()) {
                district = d;
            }
        }
        if (district == null) {
            return c;
        }
        c.setDistrictInfo(district);
        c.setDefaultcityid(base.district(district.getIdx()).get("defaultcityid").asInt());
        c.setAddressBaseType(GeocoderType.valueOf(base.district(district.getIdx()).get("addressBaseType").asText()));
        c.setBonusEnabled(settings.get("bonusEnabled").asBoolean());
        c.setCouponEnabled(base.district(district.getIdx()).path("couponEnabled").asBoolean(settings.get("couponEnabled").asBoolean()));
        c.setRequiredBonusPay(settings.get("requiredBonusPay").asBoolean());
        c.setNeedRequestCommentToAddress(settings.get("needRequestCommentToAddress").asBoolean());
        c.setChooseAutoEnabled(settings.get("chooseAutoEnabled").asBoolean());
        c.setDirectDriverCall(settings.get("directDriverCall").asBoolean());
        c.setManyAddresesEnabled(settings.get("manyAddresesEnabled").asBoolean());
        c.setTaxiphone(settings.get("taxiphone").asText());
        c.setUserAgreementVer(settings.get("userAgreementVer").asInt());
        c.setUserAgreementUrl(baseUrl + settings.get("userAgreementUrl").asText());
        c.setUrl_abouttarrifs(baseUrl + settings.get("urlAboutTariffs").asText() + "?district=" + district.getIdx());
        for (JsonNode n : settings.get("countryISOList")) {
            c.getCountryISOList().add(n.asText());
        }
        for (JsonNode n : settings.get("urlAddInfo")) {
            c.getUrlAddInfoList().add(new UrlAddInfo(n.get(0).asText(), baseUrl + n.get(1).asText()));
        }
        for (JsonNode n : settings.get("feedbackThemes")) {
            c.getFeedbackThemeList().add(new FeedbackTheme(n.get(0).asText(), n.get(1).asText()));
        }
        JsonNode ref = settings.get("bonusInfoRef");
        BonusInfoRef bonusInfoRef = new BonusInfoRef();
        bonusInfoRef.setRefBonusFriendInfo(ref.get("refBonusFriendInfo").asText());
        bonusInfoRef.setRefBonusInviteInfoSubj(ref.get("refBonusInviteInfoSubj").asText());
        bonusInfoRef.setRefBonusInviteInfoBody(ref.get("refBonusInviteInfoBody").asText());
        bonusInfoRef.setRefBonusInviterInfo(ref.get("refBonusInviterInfo").asText());
        bonusInfoRef.setRefBonusInviterInfoShort(ref.get("refBonusInviterInfoShort").asText());
        c.setBonusInfoRef(bonusInfoRef);
        JsonNode pay = settings.get("payByCardInfo");
        PayByCardInfo payByCardInfo = new PayByCardInfo();
        payByCardInfo.setTipMode(pay.get("tipMode").asInt());
        payByCardInfo.setTipVariants(pay.get("tipVariants").asText());
        payByCardInfo.setMessageBeforeAddCard(pay.get("messageBeforeAddCard").asText());
        c.setPayByCardInfo(payByCardInfo);
        RateConfig rateConfig = new RateConfig();
        for (JsonNode n : settings.get("rateLevels")) {
            RateLevel level = new RateLevel();
            level.setRating(n.get("rating").asInt());
            level.setCaption(n.get("caption").asText());
            level.setHint(n.get("hint").asText());
            level.setFeedbackAllowed(n.get("feedbackAllowed").asBoolean());
            for (JsonNode t : n.get("topics")) {
                level.getTopics().add(new RateTopic(t.get(0).asInt(), t.get(1).asText()));
            }
            rateConfig.getLevels().add(level);
        }
        c.setRateConfig(rateConfig);
        User user = authorized(auth);
        ClientInfo clientInfo = new ClientInfo();
        if (user != null) {
            clientInfo.setBonusSum(user.bonusSum);
            clientInfo.setRefInviterCode(user.inviterCode);
            for (CouponInfo coupon : user.coupons) {
                if (coupon.getDateEnd().after(new Date())) {
                    c.getCouponList().add(coupon);
                }
            }
        }
        c.setClientInfo(clientInfo);
        return c;
    }

    /** "Sends" a PIN code to the phone: prints it to stdout; {@link #lastPin} reads it back. */
    public synchronized ParamRespSucces requestPin(ParamReqAuthRec auth) {
        String phone = auth.getPhone() == null ? "" : auth.getPhone().replaceAll("[^0-9+]", "");
        if (phone.replace("+", "").length() < 10) {
            return new ParamRespSucces(false, "Неверный номер телефона");
        }
        String pin = String.format("%04d", random.nextInt(10000));
        pins.put(phone, pin);
        System.out.println("[taxi stand-in] PIN code for " + phone + ": " + pin);
        return new ParamRespSucces(true, null);
    }

    /** The last PIN code sent to the phone, or null. */
    public synchronized String lastPin(String phone) {
        return pins.get(phone);
    }

    public synchronized ParamRespSucces registerPin(ParamReqAuthRec auth) {
        String sent = pins.get(auth.getPhone());
        if (sent == null || !sent.equals(auth.getPin())) {
            return new ParamRespSucces(false, "Неверный код");
        }
        User user = users.get(auth.getPhone());
        if (user == null) {
            user = new User();
            user.phone = auth.getPhone();
            user.inviterCode = "L" + auth.getPhone().substring(auth.getPhone().length() - 4) + (users.size() + 1);
            users.put(user.phone, user);
        }
        user.pin = auth.getPin();
        pins.remove(auth.getPhone());
        return new ParamRespSucces(true, null);
    }

    public synchronized ParamRespUserPrefs getUserPrefs(ParamReqAuthRec auth) {
        User user = authorized(auth);
        if (user == null) {
            return new ParamRespUserPrefs(null);
        }
        ReadUserProfile profile = new ReadUserProfile();
        profile.setUserName(user.name);
        profile.setEmail(user.email);
        profile.setNeedEmailConfirm(user.needEmailConfirm);
        return new ParamRespUserPrefs(profile);
    }

    public synchronized ParamRespSucces updateUserPrefs(ParamReqUpdateUserPrefs req) {
        User user = authorized(req.getAuthrec());
        if (user == null) {
            return notAuthorized();
        }
        Map<String, Object> prefs = req.getUserPreferencesMap();
        if (prefs.containsKey("user_name")) {
            user.name = String.valueOf(prefs.get("user_name")).trim();
        }
        if (prefs.containsKey("email")) {
            String email = String.valueOf(prefs.get("email")).trim();
            if (!email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                return new ParamRespSucces(false, "Неверный адрес почты");
            }
            user.needEmailConfirm = !email.isEmpty() && !email.equals(user.email);
            user.email = email;
        }
        if (prefs.containsKey("user_agreement_ver")) {
            user.agreementVer = prefs.get("user_agreement_ver");
        }
        return new ParamRespSucces(true, null);
    }

    // ======== orders ========

    public synchronized ParamRespCheckOrder checkOrder(ParamReqOrder req) {
        ParamRespCheckOrder resp = new ParamRespCheckOrder();
        User user = authorized(req.getAuthRec());
        if (user == null) {
            resp.getResponseErrorInfoList().add(new ResponseErrorInfo("03", "Нет входа", "Войдите по номеру телефона"));
            return resp;
        }
        List<Point> points = routePoints(req.getAddressList());
        if (points.isEmpty()) {
            resp.getResponseErrorInfoList().add(new ResponseErrorInfo("05", "Нет адреса", "Укажите адрес подачи"));
            return resp;
        }
        double km = routeKm(points);
        CouponInfo coupon = null;
        if (req.getCouponId() != null) {
            coupon = coupon(user, req.getCouponId());
            if (coupon == null) {
                resp.getResponseErrorInfoList().add(new ResponseErrorInfo("01", "Купон не найден", "Этого купона нет на вашем счёте"));
            } else if (coupon.getDateEnd().before(new Date())) {
                resp.getResponseErrorInfoList().add(new ResponseErrorInfo("02", "Купон истёк", "Срок действия купона закончился"));
                coupon = null;
            }
        }
        for (JsonNode t : base.data.get("tariffs")) {
            resp.getEstimCostList().add(estimate(t, points.size() > 1, km, req, user, coupon));
        }
        resp.setCoords(routeLine(points));
        Point from = points.get(0);
        int district = base.districtAt(from.getLat(), from.getLon());
        List<Car> free = freeCarsNear(district, from, 5.0);
        for (Car car : free) {
            resp.getNearestAutos().add(autoInfo(car, from));
        }
        JsonNode contract = contract(user);
        if (contract != null) {
            resp.setPredlagdogovorid(contract.get("idx").asInt());
            resp.setPredlagdogovorname(contract.get("name").asText());
        }
        resp.setIspredvar(req.getEndTime() != null && req.getEndTime().getTime() > System.currentTimeMillis() + 20 * 60000L);
        return resp;
    }

    /**
     * An order with a chosen car (toAutoId) is answered with no check when created; a check with no errors then
     * tells that the car is not free (busy, or not among the nearest) and no order is made.
     */
    public synchronized ParamRespCreateOrder createOrder(ParamReqOrder req) {
        ParamRespCheckOrder check = checkOrder(req);
        ParamRespCreateOrder resp = new ParamRespCreateOrder(check);
        ParamRespCreateOrder created = req.getToAutoId() == null ? resp : new ParamRespCreateOrder(null);
        if (!check.getResponseErrorInfoList().isEmpty()) {
            return resp;
        } else if (orders.containsKey(req.getRefid())) {
            return created;
        } else if (req.getToAutoId() != null && check.getNearestAutos().stream().noneMatch(a -> a.getIdx() == req.getToAutoId())) {
            return resp;
        }
        EstimCostInfo chosen = check.getEstimCostList().get(0);
        for (EstimCostInfo e : check.getEstimCostList()) {
            if (req.getOptionId() != null && e.getOptionid() == req.getOptionId()) {
                chosen = e;
            }
        }
        if (req.getOfferCost() != null && req.getOfferCost().signum() > 0
                && Math.abs(req.getOfferCost().doubleValue() - chosen.getCost()) >= 1) {
            check.getResponseErrorInfoList().add(new ResponseErrorInfo("04", "Стоимость изменилась",
                    "Новая стоимость поездки " + Math.round(chosen.getCost()) + " ₽"));
            return resp;
        }
        Order o = new Order();
        o.refid = req.getRefid();
        o.orderId = nextOrderId++;
        o.user = authorized(req.getAuthRec());
        o.request = req;
        o.points = routePoints(req.getAddressList());
        o.km = routeKm(o.points);
        o.district = base.districtAt(o.points.get(0).getLat(), o.points.get(0).getLon());
        o.estim = chosen;
        o.bindingId = req.getBindingId();
        o.contract = req.isWithDogovor() ? contract(o.user) : null;
        orders.put(o.refid, o);
        return created;
    }

    /** The order, or null (a JSON null) when there is no such order of this user. */
    public synchronized ParamRespOrderInfo orderInfo(ParamReqOrderChange req) {
        Order o = order(req);
        return o == null ? null : info(o);
    }

    public synchronized ParamRespSucces cancelOrder(ParamReqOrderChange req) {
        Order o = order(req);
        if (o == null) {
            return new ParamRespSucces(false, "Заказ не найден");
        }
        if (o.state != SEARCHING && o.state != ASSIGNED && o.state != ARRIVED) {
            return new ParamRespSucces(false, "Заказ уже нельзя отменить");
        }
        o.state = CANCELLED;
        o.cancelReason = "Отменён клиентом";
        releaseCar(o);
        return new ParamRespSucces(true, null);
    }

    /** The client agrees to the far car the dispatcher assigned. */
    public synchronized ParamRespSucces confirmAuto(ParamReqOrderChange req) {
        Order o = order(req);
        if (o == null || o.state != ASSIGNED || !o.confirmWait) {
            return new ParamRespSucces(false, "Нечего подтверждать");
        }
        o.confirmWait = false;
        return new ParamRespSucces(true, null);
    }

    /** paramCardBindingId: pay by this card; paramTip: the tip (percent). */
    public synchronized ParamRespSucces orderChange(ParamReqOrderChange req) {
        Order o = order(req);
        if (o == null || o.state == CANCELLED || o.state == PAID) {
            return new ParamRespSucces(false, "Заказ нельзя изменить");
        }
        Object binding = req.getMapParams().get("paramCardBindingId");
        if (binding != null) {
            if (card(o.user, String.valueOf(binding)) == null) {
                return new ParamRespSucces(false, "Карта не найдена");
            }
            o.bindingId = String.valueOf(binding);
        }
        Object tip = req.getMapParams().get("paramTip");
        if (tip != null) {
            o.tip = String.valueOf(tip);
        }
        return new ParamRespSucces(true, null);
    }

    /** paramAmount: the client accepts the alternative option offered at this cost. */
    public synchronized ParamRespSucces submitAmount(ParamReqOrderChange req) {
        Order o = order(req);
        Object amount = req.getMapParams().get("paramAmount");
        if (o == null || o.alter == null || amount == null || o.state != SEARCHING) {
            return new ParamRespSucces(false, "Предложение уже не действует");
        }
        if (Math.abs(new BigDecimal(String.valueOf(amount)).doubleValue() - o.alter.getCost()) >= 1) {
            return new ParamRespSucces(false, "Стоимость изменилась");
        }
        o.estim = o.alter;
        o.alter = null;
        return new ParamRespSucces(true, null);
    }

    /** Takes a finished or cancelled order out of the history. */
    public synchronized ParamRespSucces deleteOrder(ParamReqOrderChange req) {
        Order o = order(req);
        if (o == null || !(o.state == FINISHED || o.state == PAID || o.state == CANCELLED)) {
            return new ParamRespSucces(false, "Заказ нельзя удалить");
        }
        o.hidden = true;
        return new ParamRespSucces(true, null);
    }

    public synchronized ParamRespOrderHistory orderHistory(ParamReqAuthRec auth) {
        User user = authorized(auth);
        ParamRespOrderHistory history = new ParamRespOrderHistory();
        List<Order> list = new ArrayList<>(orders.values());
        Collections.reverse(list);
        for (Order o : list) {
            if (o.user == user && user != null && !o.hidden) {
                history.getOrderInfoList().add(info(o));
            }
        }
        return history;
    }

    public synchronized ParamRespTrackData trackData(ParamReqOrderChange req) {
        Order o = order(req);
        return o == null ? null : new ParamRespTrackData(new ArrayList<>(o.track));
    }

    public synchronized ParamRespFeedbackData feedbackData(ParamReqOrderChange req) {
        Order o = order(req);
        return o == null ? null : new ParamRespFeedbackData(new ArrayList<>(o.messages));
    }

    /** paramTitle (optional) and paramMessage; the dispatcher acknowledges each message. */
    public synchronized ParamRespSucces sendMessage(ParamReqOrderChange req) {
        Order o = order(req);
        Object text = req.getMapParams().get("paramMessage");
        if (o == null || text == null || String.valueOf(text).trim().isEmpty()) {
            return new ParamRespSucces(false, "Пустое сообщение");
        }
        Object title = req.getMapParams().get("paramTitle");
        long now = System.currentTimeMillis();
        String message = (title == null ? "" : title + ": ") + String.valueOf(text).trim();
        o.messages.add(new FeedbackMessage(message, now, false));
        o.messages.add(new FeedbackMessage("Сообщение по заказу № " + o.orderId
                + (title == null ? "" : " («" + title + "»)") + " получено, диспетчер ответит в течение часа.", now + 1, true));
        return new ParamRespSucces(true, null);
    }

    /** paramRating 1..5 and paramTopics (list of topic numbers). */
    public synchronized ParamRespSucces rateOrder(ParamReqOrderChange req) {
        Order o = order(req);
        int rating = req.getMapParams().get("paramRating") == null ? 0 : Integer.parseInt(String.valueOf(req.getMapParams().get("paramRating")));
        if (o == null || rating < 1 || rating > 5 || !(o.state == FINISHED || o.state == CARD_PAYMENT || o.state == PAID)) {
            return new ParamRespSucces(false, "Оценка не принята");
        }
        o.rating = rating;
        if (o.car != null) {
            o.car.rating = (o.car.rating * o.car.ratingcnt + rating) / (o.car.ratingcnt + 1);
            o.car.ratingcnt++;
        }
        return new ParamRespSucces(true, null);
    }

    /** paramPromoCode: a promo code of the data file, or another client's invite code. */
    public synchronized ParamRespSucces promoCode(ParamReqOrderChange req) {
        User user = authorized(req.getAuthRec());
        if (user == null) {
            return notAuthorized();
        }
        String code = String.valueOf(req.getMapParams().get("paramPromoCode")).trim().toUpperCase();
        if (user.usedPromoCodes.contains(code)) {
            return new ParamRespSucces(false, "Промокод уже использован");
        }
        for (JsonNode p : base.data.get("promoCodes")) {
            if (p.get("code").asText().equals(code)) {
                user.usedPromoCodes.add(code);
                if ("coupon".equals(p.get("kind").asText())) {
                    Calendar end = Calendar.getInstance();
                    end.add(Calendar.DAY_OF_MONTH, p.get("days").asInt());
                    user.coupons.add(new CouponInfo(nextCouponIdx++, p.get("name").asText(), p.get("nominal").asDouble(), end.getTime()));
                    return new ParamRespSucces(true, "Купон «" + p.get("name").asText() + "» добавлен");
                }
                user.bonusSum += p.get("sum").asDouble();
                return new ParamRespSucces(true, "Начислено " + p.get("sum").asInt() + " бонусов");
            }
        }
        for (User inviter : users.values()) {
            if (inviter != user && code.equalsIgnoreCase(inviter.inviterCode)) {
                if (user.invited) {
                    return new ParamRespSucces(false, "Код приглашения можно ввести один раз");
                }
                double bonus = settings.get("inviteBonus").asDouble();
                user.invited = true;
                user.usedPromoCodes.add(code);
                user.bonusSum += bonus;
                inviter.bonusSum += bonus;
                return new ParamRespSucces(true, "Начислено " + Math.round(bonus) + " бонусов");
            }
        }
        return new ParamRespSucces(false, "Промокод не найден");
    }

    // ======== the dispatcher ========

    /**
     * Moves the order one state on: searching -> car assigned (the nearest free car) -> arrived -> in trip
     * -> finished with its cost (6, or 61 when paid by card) -> 63 (card charged; or, when the bank refuses
     * the order's card, it stays 61 and the client is asked to pay). Returns the new state,
     * or 0 when there is no such order. An order finds no car while none is free in its district.
     */
    public synchronized int advance(String refid) {
        Order o = orders.get(refid);
        if (o == null) {
            return 0;
        }
        Point from = o.points.get(0);
        switch (o.state) {
            case SEARCHING:
                Car car = o.request.getToAutoId() != null ? cars.get(o.request.getToAutoId()) : null;
                if (car == null || car.busyWith != null) {
                    List<Car> free = freeCarsNear(o.district, from, Double.MAX_VALUE);
                    car = null;
                    for (Car c : free) {
                        if (car == null && c.options.contains(o.estim.getOptionid())) {
                            car = c;
                        }
                    }
                    if (car == null && !free.isEmpty()) {
                        car = free.get(0);
                    }
                }
                if (car != null) {
                    o.car = car;
                    car.busyWith = o.refid;
                    o.alter = null;
                    o.estim.setAlterOptionUserInfo(null);
                    o.confirmWait = o.request.getToAutoId() == null && waitingMinutes(car, from) >= CONFIRM_WAITING;
                    o.state = ASSIGNED;
                }
                break;
            case ASSIGNED:
                o.car.lat = from.getLat();
                o.car.lon = from.getLon();
                o.confirmWait = false;
                o.state = ARRIVED;
                break;
            case ARRIVED:
                o.track.add(from);
                o.state = IN_TRIP;
                break;
            case IN_TRIP:
                finishTrip(o);
                break;
            case CARD_PAYMENT:
                if (!o.askPayment) {
                    CardBindInfo card = card(o.user, o.bindingId);
                    o.askPayment = card == null || refusal(card) != null;
                    o.state = o.askPayment ? CARD_PAYMENT : PAID;
                }
                break;
            default:
                break;
        }
        return o.state;
    }

    /** Moves every order that is not over one state on. */
    public synchronized void advanceAll() {
        for (Order o : new ArrayList<>(orders.values())) {
            if (o.state != FINISHED && o.state != PAID && o.state != CANCELLED) {
                advance(o.refid);
            }
        }
    }

    /**
     * While a car is searched for, offers the next dearer option instead (its text on the order's own estimate, where
     * the app reads it; taking the offer or a car found drops it); false when there is none.
     */
    public synchronized boolean offerAlternative(String refid) {
        Order o = orders.get(refid);
        if (o == null || o.state != SEARCHING) {
            return false;
        }
        JsonNode next = null;
        for (JsonNode t : base.data.get("tariffs")) {
            if (next == null && t.get("optionid").asInt() > o.estim.getOptionid()) {
                next = t;
            }
        }
        if (next == null) {
            return false;
        }
        o.alter = estimate(next, o.points.size() > 1, o.km, o.request, o.user, null);
        o.estim.setAlterOptionUserInfo("Свободных машин «" + o.estim.getOptionname() + "» нет. Поедете на «"
                + o.alter.getOptionname() + "» за " + Math.round(o.alter.getCost()) + " ₽?");
        return true;
    }

    private void finishTrip(Order o) {
        List<Point> line = routeLine(o.points);
        o.track.clear();
        o.track.addAll(line);
        Point last = o.points.get(o.points.size() - 1);
        o.car.lat = last.getLat();
        o.car.lon = last.getLon();
        releaseCar(o);
        TripInfo trip = new TripInfo();
        trip.setDistance(round1(o.km));
        trip.setTime(Math.ceil(o.km / KM_PER_MINUTE));
        double cost = o.estim.getCost();
        double couponValue = 0;
        if (o.request.getCouponId() != null) {
            CouponInfo coupon = coupon(o.user, o.request.getCouponId());
            if (coupon != null) {
                couponValue = Math.min(cost, coupon.getNominal());
                o.user.coupons.remove(coupon);
            }
        }
        double bonusPay = 0;
        if (o.request.isWithBonus()) {
            bonusPay = Math.floor(Math.min(o.user.bonusSum, (cost - couponValue) * settings.get("bonusPayShare").asDouble()));
            o.user.bonusSum -= bonusPay;
        }
        double bonusAcc = Math.floor((cost - couponValue - bonusPay) * 0.05);
        o.user.bonusSum += bonusAcc;
        trip.setCouponValue(couponValue);
        trip.setCostWithoutBonus(cost - couponValue);
        trip.setBonusPaySum(bonusPay);
        trip.setBonusAccSum(bonusAcc);
        trip.setBalanceBonus(o.user.bonusSum);
        trip.setCost(cost - couponValue - bonusPay);
        o.tripInfo = trip;
        o.state = o.bindingId != null ? CARD_PAYMENT : FINISHED;
    }

    // ======== cards ========

    /** Starts a card registration: the card form of the gateway (ext names the registration). */
    public synchronized ParamRespRegisterCard getCard(ParamReqAuthRec auth) {
        User user = authorized(auth);
        if (user == null) {
            return new ParamRespRegisterCard(notAuthorized(), null);
        }
        CardRegistration reg = new CardRegistration();
        reg.md = "md" + (cardRegistrations.size() + 1) + "-" + random.nextInt(100000);
        reg.user = user;
        cardRegistrations.put(reg.md, reg);
        ParamRespRegisterCard resp = new ParamRespRegisterCard(new ParamRespSucces(true, null), baseUrl + "/card/form?mdOrder=" + reg.md);
        resp.ext.put("mdOrder", reg.md);
        return resp;
    }

    /**
     * The card gateway's registration: mdOrder (from getCard's ext), pan, month, year, cvc. A valid card
     * gets a 3-D Secure page to confirm it on; its code is printed to stdout ({@link #lastCardCode}).
     */
    public synchronized RegisterCardSBRFResp registerCard(Map<String, String> form) {
        RegisterCardSBRFResp resp = new RegisterCardSBRFResp();
        CardRegistration reg = cardRegistrations.get(form.get("mdOrder"));
        String pan = form.get("pan") == null ? "" : form.get("pan").replaceAll("\\s", "");
        String error = null;
        if (reg == null || reg.done) {
            error = "Регистрация карты не начата";
        } else if (!pan.matches("\\d{16,19}") || !luhn(pan)) {
            error = "Неверный номер карты";
        } else if (form.get("cvc") == null || !form.get("cvc").matches("\\d{3}")) {
            error = "Неверный код CVC";
        } else {
            int month = parseInt(form.get("month"));
            int year = parseInt(form.get("year"));
            Calendar now = Calendar.getInstance();
            if (month < 1 || month > 12 || year * 12 + month < now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1) {
                error = "Срок действия карты истёк";
            } else {
                reg.pan = pan.substring(0, 6) + "**" + pan.substring(pan.length() - 4);
                reg.expiration = String.format("%04d%02d", year, month);
            }
        }
        if (error != null) {
            resp.errorCode = 2;
            resp.error = error;
            resp.info = error;
            return resp;
        }
        reg.code = String.format("%05d", random.nextInt(100000));
        cardCodes.add(reg.code);
        System.out.println("[taxi stand-in] 3-D Secure code for card " + reg.pan + ": " + reg.code);
        resp.info = "Карта принята. Подтвердите её кодом из SMS";
        resp.regCardInfo = new RegisterCard3dsInfo();
        resp.regCardInfo.url = baseUrl + "/card/3ds";
        resp.regCardInfo.params.put("MD", reg.md);
        resp.regCardInfo.params.put("PaReq", reg.pan);
        return resp;
    }

    /** The last 3-D Secure code sent, or null. */
    public synchronized String lastCardCode() {
        return cardCodes.isEmpty() ? null : cardCodes.get(cardCodes.size() - 1);
    }

    /** The masked number of the card a registration confirms, or null. */
    public synchronized String cardOfRegistration(String md) {
        CardRegistration reg = cardRegistrations.get(md);
        return reg == null ? null : reg.pan;
    }

    /** The 3-D Secure page's answer: binds the card when the code is right. */
    public synchronized boolean confirmCard(String md, String code) {
        CardRegistration reg = cardRegistrations.get(md);
        if (reg == null || reg.done || reg.code == null || !reg.code.equals(code == null ? null : code.trim())) {
            return false;
        }
        reg.done = true;
        int idx = nextCardIdx++;
        reg.user.cards.add(new CardBindInfo(idx, "bind-" + idx + "-" + reg.pan.substring(reg.pan.length() - 4), reg.pan, reg.expiration));
        return true;
    }

    public synchronized CardBindInfo[] cardBinds(ParamReqAuthRec auth) {
        User user = authorized(auth);
        return user == null ? null : user.cards.toArray(new CardBindInfo[0]);
    }

    /** paramCardBindingId: the card to unbind. */
    public synchronized ParamRespSucces deleteCard(ParamReqOrderChange req) {
        User user = authorized(req.getAuthRec());
        CardBindInfo card = user == null ? null : card(user, String.valueOf(req.getMapParams().get("paramCardBindingId")));
        if (card == null) {
            return new ParamRespSucces(false, "Карта не найдена");
        }
        user.cards.remove(card);
        return new ParamRespSucces(true, null);
    }

    /**
     * Pays a finished trip by a bound card (paramCardBindingId) with the tip variant paramTipIndex (1-based).
     * Cards whose number ends in 0002 are declined by the bank.
     */
    public synchronized ParamRespPayCardBind payCardBind(ParamReqOrderChange req) {
        Order o = order(req);
        if (o == null || !(o.state == FINISHED || o.state == CARD_PAYMENT)) {
            return new ParamRespPayCardBind(1, "Заказ не ожидает оплаты");
        }
        CardBindInfo card = card(o.user, String.valueOf(req.getMapParams().get("paramCardBindingId")));
        if (card == null) {
            return new ParamRespPayCardBind(1, "Карта не найдена");
        }
        if (refusal(card) != null) {
            return refusal(card);
        }
        Object tipIndex = req.getMapParams().get("paramTipIndex");
        String[] variants = settings.get("payByCardInfo").get("tipVariants").asText().split(",");
        int i = tipIndex == null ? 0 : parseInt(String.valueOf(tipIndex));
        if (i >= 1 && i <= variants.length) {
            o.tip = variants[i - 1].trim();
        }
        o.bindingId = card.getBindingId();
        o.state = PAID;
        return new ParamRespPayCardBind(0, null);
    }

    /** The client pays a finished trip that waits for its card payment in cash: the order is finished, paid in cash. */
    public synchronized ParamRespSucces payByCash(ParamReqOrderChange req) {
        Order o = order(req);
        if (o == null || o.state != CARD_PAYMENT) {
            return new ParamRespSucces(false, "Заказ не ожидает оплаты");
        }
        o.bindingId = null;
        o.askPayment = false;
        o.state = FINISHED;
        return new ParamRespSucces(true, null);
    }

    /** The bank's refusal to charge the card, or null: expired, or a number ending in 0002 (declined). */
    private static ParamRespPayCardBind refusal(CardBindInfo card) {
        if (card.expired()) {
            return new ParamRespPayCardBind(2, "Срок действия карты истёк");
        }
        return card.getMaskedPan().endsWith("0002") ? new ParamRespPayCardBind(3, null) : null;
    }

    // ======== addresses ========

    public synchronized ParamRespAddress suggestAddress(ParamReqSuggestAdr req) {
        return new ParamRespAddress(base.suggest(req.getTemplate(), req.getFilterulicaid(), req.getFiltercityid(), req.getLimit()));
    }

    public synchronized ParamRespAddress addressDetails(ParamReqSuggestAdrDetail req) {
        return new ParamRespAddress(base.details(req.getType(), req.getIdx()));
    }

    public synchronized ParamRespAddress addressInfoList(ParamReqAddressInfoList req) {
        ParamRespAddress resp = new ParamRespAddress();
        for (ParamShortAddressInfo a : req.getAddressInfoList()) {
            RespAddressInfo info = base.info(a.getType(), a.getIdx());
            if (info != null) {
                resp.getAdrlist().add(info);
            }
        }
        return resp;
    }

    /** range in metres; limit 0 means all. */
    public synchronized ParamRespAddress nearestAddresses(ParamReqNearestAdr req) {
        return new ParamRespAddress(base.nearest(req.getCoord().getLat(), req.getCoord().getLon(), req.getRange(), req.getLimit()));
    }

    /** The point of the house nearest to the given point (within 150 m), else the point itself. */
    public synchronized Point reverseGeocode(Point p) {
        AddressBase.Building b = base.nearestBuilding(p.getLat(), p.getLon(), 150);
        return b == null ? new Point(p.getLat(), p.getLon()) : new Point(b.lat, b.lon);
    }

    /** The car of the given number, for its photo. */
    synchronized Car car(int idx) {
        return cars.get(idx);
    }

    // ======== helpers ========

    private User authorized(ParamReqAuthRec auth) {
        if (auth == null || auth.getPhone() == null) {
            return null;
        }
        User user = users.get(auth.getPhone());
        return user != null && user.pin != null && user.pin.equals(auth.getPin()) ? user : null;
    }

    private static ParamRespSucces notAuthorized() {
        return new ParamRespSucces(false, "Войдите по номеру телефона");
    }

    private Order order(ParamReqOrderChange req) {
        User user = authorized(req.getAuthRec());
        Order o = req.getRefid() == null ? null : orders.get(req.getRefid());
        return o != null && o.user == user ? o : null;
    }

    /** The contract of the data file that lists the client's phone, or null. */
    private JsonNode contract(User user) {
        for (JsonNode c : base.data.get("contracts")) {
            for (JsonNode phone : c.get("phones")) {
                if (phone.asText().equals(user.phone)) {
                    return c;
                }
            }
        }
        return null;
    }

    private static CouponInfo coupon(User user, long idx) {
        for (CouponInfo c : user.coupons) {
            if (c.getIdx() != null && c.getIdx() == idx) {
                return c;
            }
        }
        return null;
    }

    private static CardBindInfo card(User user, String bindingId) {
        for (CardBindInfo c : user.cards) {
            if (c.getBindingId().equals(bindingId)) {
                return c;
            }
        }
        return null;
    }

    private EstimCostInfo estimate(JsonNode t, boolean hasDestination, double km, ParamReqOrder req, User user, CouponInfo coupon) {
        EstimCostInfo e = new EstimCostInfo();
        e.setOptionid(t.get("optionid").asInt());
        e.setOptionname(t.get("optionname").asText());
        e.setTariffname(t.get("tariffname").asText());
        e.setOptiondescruser(t.get("descr").asText());
        e.setIcon(t.get("icon").asText());
        e.setFormId(t.get("formId").asInt());
        e.setDescrUserAttention(t.path("attention").asText(null));
        e.setRequiredAddressTo(t.path("requiredAddressTo").asBoolean(false));
        e.setInitialized(true);
        double cost = Math.max(t.get("minCost").asDouble(), t.get("base").asDouble() + t.get("perKm").asDouble() * km);
        Set<Integer> chosen = new HashSet<>();
        for (FeatureInfo f : req.getFeatureList()) {
            if (Boolean.TRUE.equals(f.getValue())) {
                chosen.add(f.getIdx());
            }
        }
        for (JsonNode f : base.data.get("features")) {
            FeatureInfo feature = new FeatureInfo(f.get("idx").asInt(), f.get("name").asText(), f.get("comment").asText(), f.get("cost").asDouble(), null);
            e.getFeatureInfoList().add(feature);
            if (chosen.contains(feature.getIdx())) {
                cost += feature.getCost();
            }
        }
        cost = Math.round(cost);
        e.setCost(cost);
        e.setFixedCost(hasDestination);
        if (!hasDestination) {
            e.setCostStub("от " + Math.round(cost) + " ₽");
        }
        double discount = coupon == null ? 0 : Math.min(cost, coupon.getNominal());
        BonusInfo bonus = new BonusInfo();
        boolean bonusEnabled = settings.get("bonusEnabled").asBoolean();
        double bonusPay = Math.floor(Math.min(user.bonusSum, (cost - discount) * settings.get("bonusPayShare").asDouble()));
        bonus.setBonusPayEnabled(bonusEnabled && bonusPay > 0);
        bonus.setBonusShowOffer(bonusEnabled && bonusPay > 0 && !req.isWithBonus());
        bonus.setBonusPayInfo(bonusPay > 0 ? "Бонусами можно оплатить " + Math.round(bonusPay) + " ₽" : null);
        bonus.setBonusPayErrorMsg(req.isWithBonus() && bonusPay <= 0 ? "На счёте нет бонусов" : null);
        bonus.setBonusAccInfo("За поездку начислим " + Math.round(Math.floor((cost - discount) * 0.05)) + " бонусов");
        e.setBonusInfo(bonus);
        if (req.isWithBonus() && bonusPay > 0) {
            discount += bonusPay;
        }
        e.setCostWithDiscount(cost - discount);
        return e;
    }

    private List<Point> routePoints(List<SerializedAddress> addresses) {
        List<Point> points = new ArrayList<>();
        if (addresses == null) {
            return points;
        }
        for (SerializedAddress a : addresses) {
            Point p = pointOf(a);
            if (p != null) {
                points.add(p);
            }
        }
        return points;
    }

    private Point pointOf(SerializedAddress a) {
        if (a instanceof SerializedLimeAddress) {
            RespAddressInfo info = base.info(a.getType(), ((SerializedLimeAddress) a).getIdx());
            return info == null ? null : info.getCoords();
        } else if (a instanceof SerializedYandexAddress) {
            return new Point(((SerializedYandexAddress) a).getLatitude(), ((SerializedYandexAddress) a).getLongitude());
        } else if (a instanceof SerializedGoogleAddress) {
            return new Point(((SerializedGoogleAddress) a).getLatitude(), ((SerializedGoogleAddress) a).getLongitude());
        } else if (a instanceof SerializedCustomAddress) {
            return new Point(((SerializedCustomAddress) a).getLatitude(), ((SerializedCustomAddress) a).getLongitude());
        } else if (a instanceof SerializedMapAddress) {
            return new Point(((SerializedMapAddress) a).getLatitude(), ((SerializedMapAddress) a).getLongitude());
        }
        return null;
    }

    private String textOf(SerializedAddress a) {
        if (a instanceof SerializedLimeAddress) {
            RespAddressInfo info = base.info(a.getType(), ((SerializedLimeAddress) a).getIdx());
            String comment = ((SerializedLimeAddress) a).getComment();
            return (info == null ? "" : info.getFirstLine()) + (comment == null || comment.isEmpty() ? "" : ", " + comment);
        } else if (a instanceof SerializedYandexAddress) {
            SerializedYandexAddress y = (SerializedYandexAddress) a;
            return join(y.getStreet(), y.getBuilding());
        } else if (a instanceof SerializedGoogleAddress) {
            SerializedGoogleAddress g = (SerializedGoogleAddress) a;
            return join(g.getStreet(), g.getBuilding());
        } else if (a instanceof SerializedCustomAddress) {
            return ((SerializedCustomAddress) a).getName();
        } else if (a instanceof SerializedMapAddress) {
            SerializedMapAddress m = (SerializedMapAddress) a;
            return m.getComment() != null ? m.getComment() : String.format("%.5f, %.5f", m.getLatitude(), m.getLongitude());
        }
        return "";
    }

    private static String join(String street, String building) {
        return (street == null ? "" : street) + (building == null || building.isEmpty() ? "" : ", " + building);
    }

    private static double routeKm(List<Point> points) {
        double km = 0;
        for (int i = 1; i < points.size(); i++) {
            km += AddressBase.distanceKm(points.get(i - 1).getLat(), points.get(i - 1).getLon(), points.get(i).getLat(), points.get(i).getLon());
        }
        return km * ROAD_FACTOR;
    }

    /** The route as a line: ten steps on each leg. */
    private static List<Point> routeLine(List<Point> points) {
        List<Point> line = new ArrayList<>();
        if (points.isEmpty()) {
            return line;
        }
        line.add(points.get(0));
        for (int i = 1; i < points.size(); i++) {
            Point a = points.get(i - 1);
            Point b = points.get(i);
            for (int s = 1; s <= 10; s++) {
                line.add(new Point(a.getLat() + (b.getLat() - a.getLat()) * s / 10, a.getLon() + (b.getLon() - a.getLon()) * s / 10));
            }
        }
        return line;
    }

    private List<Car> freeCarsNear(int district, Point p, double maxKm) {
        List<Car> free = new ArrayList<>();
        for (Car c : cars.values()) {
            if (c.busyWith == null && c.district == district && AddressBase.distanceKm(p.getLat(), p.getLon(), c.lat, c.lon) <= maxKm) {
                free.add(c);
            }
        }
        free.sort((a, b) -> Double.compare(AddressBase.distanceKm(p.getLat(), p.getLon(), a.lat, a.lon),
                AddressBase.distanceKm(p.getLat(), p.getLon(), b.lat, b.lon)));
        return free;
    }

    private static int waitingMinutes(Car car, Point p) {
        return (int) Math.ceil(AddressBase.distanceKm(p.getLat(), p.getLon(), car.lat, car.lon) * ROAD_FACTOR / KM_PER_MINUTE) + 2;
    }

    private static AutoInfo autoInfo(Car car, Point to) {
        AutoInfo a = new AutoInfo();
        a.setIdx(car.idx);
        a.setCoord(new Point(car.lat, car.lon));
        a.setAzimuth(Math.toDegrees(Math.atan2(to.getLon() - car.lon, to.getLat() - car.lat)));
        a.setDistance(round1(AddressBase.distanceKm(to.getLat(), to.getLon(), car.lat, car.lon)));
        a.setAuto_model(car.model);
        a.setAuto_color(car.color);
        a.setAuto_number(car.number);
        a.setVoditelname(car.driver);
        a.setVoditel_phone(car.phone);
        a.setRating(Math.round(car.rating * 100) / 100.0);
        a.setRatingcnt(car.ratingcnt);
        a.setYear(car.year);
        a.setWaiting(waitingMinutes(car, to));
        a.setTransferCompanyDescrUser("Служба такси «Лайм»");
        return a;
    }

    private void releaseCar(Order o) {
        if (o.car != null && o.refid.equals(o.car.busyWith)) {
            o.car.busyWith = null;
        }
    }

    private ParamRespOrderInfo info(Order o) {
        List<ShortAddressInfo> addresses = new ArrayList<>();
        for (SerializedAddress a : o.request.getAddressList()) {
            Point p = pointOf(a);
            if (p != null) {
                ShortAddressInfo s = new ShortAddressInfo(a.getType(), textOf(a), p);
                s.setSerAddress(a);
                addresses.add(s);
            }
        }
        Point from = o.points.get(0);
        AutoInfo auto = o.car == null || o.state == CANCELLED ? null : autoInfo(o.car, from);
        if (auto != null && o.state != ASSIGNED) {
            auto.setWaiting(0);
        }
        List<AutoInfo> onMap = new ArrayList<>();
        if (o.state == SEARCHING) {
            for (Car c : freeCarsNear(o.district, from, 5.0)) {
                onMap.add(autoInfo(c, from));
            }
        } else if (auto != null && o.state <= IN_TRIP) {
            onMap.add(auto);
        }
        ParamRespOrderInfo info = new ParamRespOrderInfo(o.orderId, o.refid, addresses, o.request.getComment(),
                o.request.getEndTime() != null && o.request.getEndTime().getTime() > o.createTime.getTime() + 20 * 60000L,
                o.createTime, o.request.getEndTime() != null ? o.request.getEndTime() : o.createTime, o.orderId, auto, o.bindingId, o.cancelReason, o.tripInfo,
                o.request.getToAutoId() != null, o.request.getCouponId(), o.estim, onMap);
        info.setState(o.state);
        info.setAlterEstimCostInfo(o.alter);
        info.setTip(o.tip);
        info.setDogovorname(o.contract == null ? null : o.contract.get("name").asText());
        info.setTripStatus(statusText(o));
        info.setCompleted(o.state == FINISHED || o.state == CARD_PAYMENT || o.state == PAID);
        info.setWithcardpayment(o.bindingId != null);
        info.setStatePaymentAutomatic(o.state == CARD_PAYMENT && !o.askPayment);
        info.setIsbonustrip(o.request.isWithBonus());
        info.setStateAutodialAutoOnTheGoWait(o.confirmWait);
        info.setHasFeedback(o.rating > 0 || !o.messages.isEmpty());
        for (FeatureInfo f : o.request.getFeatureList()) {
            if (Boolean.TRUE.equals(f.getValue())) {
                info.getChoosedFeatures().add(f.getIdx());
            }
        }
        return info;
    }

    private static String statusText(Order o) {
        switch (o.state) {
            case SEARCHING: return "Поиск машины";
            case ASSIGNED: return "Машина назначена";
            case ARRIVED: return "Машина на месте";
            case IN_TRIP: return "В пути";
            case FINISHED: return "Выполнен";
            case CARD_PAYMENT: return "Ожидает оплаты картой";
            case PAID: return "Оплачен картой";
            case CANCELLED: return "Отменён";
            default: return "";
        }
    }

    private static boolean luhn(String digits) {
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int d = digits.charAt(digits.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            }
            sum += d;
        }
        return sum % 10 == 0;
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s == null ? "" : s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static double round1(double v) {
        return Math.round(v * 10) / 10.0;
    }

    /** Compares dotted version numbers: "1.10" > "1.9"; a missing version counts as the oldest. */
    static int compareVersions(String a, String b) {
        if (a == null) {
            return -1;
        }
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Math.max(parseInt(x[i].replaceAll("\\D.*", "")), 0) : 0;
            int q = i < y.length ? Math.max(parseInt(y[i].replaceAll("\\D.*", "")), 0) : 0;
            if (p != q) {
                return Integer.compare(p, q);
            }
        }
        return 0;
    }
}
