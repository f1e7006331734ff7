/*
 * Holds the process-wide singleton that screens and tasks reach through getInstance. It owns the
 * settings and AppState2 built in init, a cached thread pool for server work, a single daemon
 * timer for order polling, and the ServerConnection, which is rebuilt whenever the URL in the
 * settings changes. Server calls block and give null on failure. Order updates, from refresh or a
 * push, go through OrderTracker.setOrderInfo, which stores the order, moves the state by
 * stateOfOrder and posts a ServiceEvent on the main thread. Most methods read settings or
 * appState, so init must have run.
 */
package lime.taxi.key.lib.service;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import de.greenrobot.event.EventBus;

import lime.taxi.key.id52.R;
import lime.taxi.key.lib.dao.Settings;
import lime.taxi.key.lib.dao.UserInfo;
import lime.taxi.key.lib.service.state.ActiveOrderState;
import lime.taxi.key.lib.service.state.AppState;
import lime.taxi.key.lib.service.state.AppState2;
import lime.taxi.key.lib.service.state.ServiceEvents;
import lime.taxi.key.lib.service.task.AuthFlow;
import lime.taxi.key.lib.utils.AppLogger;
import lime.taxi.key.lib.web.RegisterCardSBRFResp;
import lime.taxi.taxiclient.webAPIv2.CardBindInfo;
import lime.taxi.taxiclient.webAPIv2.DistrictInfo;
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
import lime.taxi.taxiclient.webAPIv2.Point;
import lime.taxi.taxiclient.webAPIv2.RespAddressInfo;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The app's core, one per process: settings, the state machine, the background executor, the
 * user's location and small UI helpers. {@link #init(Application)} runs first, from the
 * Application's onCreate.
 */
public class Session {

    /** Shows short messages to the user. */
    public class Notifier {
        public void notifyUser(final String message) {
            // Posting to the main looper lets any thread call this; a Toast needs a thread with a
            // looper.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(application, message, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Created eagerly with the class, so getInstance never returns null, but its fields stay null
     * until init runs.
     */
    private static final Session instance = new Session();

    /**
     * In a cached pool, background calls get new threads as needed and idle ones are reused, so
     * concurrent blocking calls do not queue behind each other.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Notifier notifier = new Notifier();
    private Application application;
    private Settings settings;
    private AppState2 appState;
    /**
     * Volatile, so a fix stored on one thread is seen by readers on any other.
     */
    private volatile Location lastLocation;

    /**
     * This listener is handed to the location provider. Each fix goes through setLocation, which
     * drops nulls; status and provider changes are ignored.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            setLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public static Session getInstance() {
        return instance;
    }

    /** Reads the stored settings and the saved app state. */
    public void init(Application application) {
        this.application = application;
        // Settings are built first because AppState2 takes them.
        settings = new Settings(application);
        appState = new AppState2(application, settings);
    }

    public Application getApplication() {
        return application;
    }

    public ExecutorService getExecutor() {
        return executor;
    }

    public AppLogger getLogger() {
        return AppLogger.getInstance();
    }

    public Notifier getNotifier() {
        return notifier;
    }

    public Settings getSettings() {
        return settings;
    }

    public AppState2 getAppState() {
        return appState;
    }

    public LocationListener getLocationListener() {
        return locationListener;
    }

    /** Keeps the newest fix; null (no fix known) leaves the last one. */
    public void setLocation(Location location) {
        if (location != null) {
            lastLocation = location;
        }
    }

    public Location getLastLocation() {
        return lastLocation;
    }

    /** Great-circle distance in kilometres. */
    public double getDistance(double lat1, double lon1, double lat2, double lon2) {
        // Haversine formula with a mean earth radius of 6371 km. For example, two points one
        // degree of latitude apart on the same meridian give about 111.2 km.
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    public int getStatusBarHeight() {
        // Looks up the platform dimension by name and gives 0 when the platform does not define
        // it.
        int id = application.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? application.getResources().getDimensionPixelSize(id) : 0;
    }

    public int dpToPx(float dp) {
        // For example, at density 1.5, 10 dp gives 15 px, and 0.25 dp gives round(0.375) = 0 px.
        return Math.round(dp * application.getResources().getDisplayMetrics().density);
    }

    public int dpToPx(int dp) {
        return dpToPx((float) dp);
    }

    public int pxToDp(int px) {
        // The inverse of dpToPx with rounding: at density 3.0, 100 px gives round(33.3) = 33 dp.
        return Math.round(px / application.getResources().getDisplayMetrics().density);
    }

    public static Bitmap decodeBitmap(byte[] data) {
        // Null data gives null; for bytes it cannot decode, BitmapFactory also returns null.
        return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    // ======== The taxi server ========

    /** How often the followed order is asked for while it runs. */
    private static final long UPDATE_PERIOD_MS = 5000;

    /**
     * One daemon thread runs both the polling and the delayed refreshes one after another, and as
     * a daemon it never keeps the process alive.
     */
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "order-updates");
            t.setDaemon(true);
            return t;
        }
    });
    /**
     * A concurrent map, because photos are put from loading threads while screens read them.
     */
    private final Map<Integer, byte[]> autoImages = new ConcurrentHashMap<>();
    private ServerConnection connection;
    private String connectionUrl;
    private volatile List<DistrictInfo> districts;
    private AuthFlow authFlow;
    /**
     * Volatile, because the polling task on the timer thread reads it outside the lock that
     * startUpdates and stopUpdates hold when they write it.
     */
    private volatile boolean updating;
    /** Set when an order was just created: its first answer moves the state whatever the state is. */
    private volatile boolean followNewOrder;

    /** The link to the server at the address of the settings (a new one when that address changed). */
    public synchronized ServerConnection getConnection() {
        String url = settings.getServerUrl();
        // A new ServerConnection starts with connectionLost false, so changing the URL also resets
        // the lost state. The method is synchronized, so racing callers share one connection per
        // URL.
        if (connection == null || !url.equals(connectionUrl)) {
            connection = new ServerConnection(url);
            connectionUrl = url;
        }
        return connection;
    }

    public boolean isConnectionLost() {
        return getConnection().isConnectionLost();
    }

    public void setConnected(boolean connected) {
        getConnection().setConnected(connected);
    }

    private <T> T call(String method, Object request, Class<T> answerType) {
        return getConnection().call(method, request, answerType);
    }

    /** A change request on the order refId with the given parameters (name, value pairs). */
    private ParamReqOrderChange orderRequest(String refId, Object... params) {
        ParamReqOrderChange req = new ParamReqOrderChange(settings.getAuthRec());
        req.setRefid(refId);
        // Names and values are read in pairs from the varargs. A trailing name with no value is
        // skipped, and a name that is not a String fails the cast. For example, (refId,
        // "paramRating", 5, "paramTopics", ids) puts two entries.
        for (int i = 0; i + 1 < params.length; i += 2) {
            req.getMapParams().put((String) params[i], params[i + 1]);
        }
        return req;
    }

    /** The refId of the order the app follows, or null. */
    private String followedRefId() {
        ParamRespOrderInfo info = appState.getOrderInfo();
        return info == null ? null : info.getRefId();
    }

    // ---- districts and config ----

    /** The districts as last loaded; null until {@link #loadDistricts()} has answered. */
    public List<DistrictInfo> getDistricts() {
        return districts;
    }

    /** Asks the server for its districts; null on failure. */
    public List<DistrictInfo> loadDistricts() {
        // A failed call leaves the last loaded list in place.
        DistrictInfo[] answer = call("districts", Collections.emptyMap(), DistrictInfo[].class);
        if (answer != null) {
            districts = new ArrayList<>(Arrays.asList(answer));
        }
        return answer == null ? null : districts;
    }

    /** Whether district is the one of the current config. */
    public boolean validateDistrict(DistrictInfo district) {
        DistrictInfo current = settings.getCurrentConfig().getDistrictInfo();
        // Districts are compared by idx, so two distinct DistrictInfo objects of the same district
        // match; null on either side gives false.
        return district != null && current != null && current.getIdx() == district.getIdx();
    }

    /** The district's config; the credentials are the user's, when there is one. */
    private ParamRespConfig loadConfig(int districtIdx) {
        UserInfo user = settings.getUserInfo();
        // Before registration there is no user, so phone and pin go as null.
        ParamReqAuthRec auth = new ParamReqAuthRec(user == null ? null : user.getPhone(), user == null ? null : user.getPin(),
                districtIdx, settings.getDeviceid(), settings.getDeviceModel(), settings.getOsVersion(), settings.getAppVersion());
        return call("config", auth, ParamRespConfig.class);
    }

    /**
     * The user chose a district: its config is loaded in the background and moves the state: WRONG_API when the
     * server no longer serves this version, else REGISTER before the registration, else ORDER_ADDRESS.
     */
    public void selectDistrict(final DistrictInfo district) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on the pool because loadConfig blocks. A failure only shows the common
                // error and leaves the state as it was.
                ParamRespConfig config = loadConfig(district.getIdx());
                if (config == null) {
                    notifier.notifyUser(application.getString(R.string.app_error_common));
                } else if (config.isWrongApiVersion()) {
                    appState.setState(appState.WRONG_API);
                } else {
                    settings.setAndSaveCurrentConfig(config);
                    // Cleared so that getAuthFlow next builds a flow for the newly saved district.
                    authFlow = null;
                    appState.setState(settings.getUserInfo() == null ? appState.REGISTER : appState.ORDER_ADDRESS);
                }
            }
        });
    }

    /** Reloads the config of the current district (bonus, coupons); true when it came. */
    public boolean shortCheck() {
        DistrictInfo district = settings.getCurrentConfig().getDistrictInfo();
        // With no district in the current config, the result is false and no call is made.
        ParamRespConfig config = district == null ? null : loadConfig(district.getIdx());
        if (config == null) {
            return false;
        }
        settings.setAndSaveCurrentConfig(config);
        return true;
    }

    // ---- registration ----

    /** The registration steps of the current district (a new flow after each district choice). */
    public synchronized AuthFlow getAuthFlow() {
        if (authFlow == null) {
            // Built at first use from the district of the current config; it stays until
            // selectDistrict clears it.
            authFlow = new AuthFlow("", "", settings.getCurrentConfig().getDistrictInfo(), null);
        }
        return authFlow;
    }

    public ParamRespSucces requestPin(String phone) {
        return call("requestPin", new ParamReqAuthRec(phone, null, districtIdx(), settings.getDeviceid(),
                settings.getDeviceModel(), settings.getOsVersion(), settings.getAppVersion()), ParamRespSucces.class);
    }

    public ParamRespSucces registerPin(String phone, String pin) {
        return call("registerPin", new ParamReqAuthRec(phone, pin, districtIdx(), settings.getDeviceid(),
                settings.getDeviceModel(), settings.getOsVersion(), settings.getAppVersion()), ParamRespSucces.class);
    }

    private int districtIdx() {
        DistrictInfo district = settings.getCurrentConfig().getDistrictInfo();
        // 0 when no district is chosen yet.
        return district == null ? 0 : district.getIdx();
    }

    /** The registration is done: the user is stored, the config reloaded with the credentials, and a new order begins. */
    public void completeRegistration(String phone, String pin) {
        UserInfo user = new UserInfo(phone, pin);
        // A profile entered during registration is kept only when a flow exists.
        if (authFlow != null) {
            user.setUserProfile(authFlow.getUserProfile());
        }
        settings.setAndSaveUserInfo(user);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The config is reloaded with the new credentials before the state moves. This
                // runs on a pool thread because shortCheck blocks, and a failed reload still moves
                // the state to ORDER_ADDRESS.
                shortCheck();
                appState.setState(appState.ORDER_ADDRESS);
            }
        });
    }

    public ParamRespUserPrefs getUserPrefs(ParamReqAuthRec authRec) {
        return call("getUserPrefs", authRec, ParamRespUserPrefs.class);
    }

    public ParamRespSucces updateUserPrefs(ParamReqUpdateUserPrefs request) {
        return call("updateUserPrefs", request, ParamRespSucces.class);
    }

    // ---- orders ----

    public ParamRespCheckOrder checkOrder(ParamReqOrder request) {
        return call("checkOrder", request, ParamRespCheckOrder.class);
    }

    /**
     * Sends the order; when the server took it, the app follows it (its state comes with {@link #refreshData()}). An
     * order to a chosen car is taken when the answer has no check (a check with no errors: the car refused it).
     */
    public ParamRespCreateOrder createOrder(ParamReqOrder request) {
        ParamRespCreateOrder resp = call("createOrder", request, ParamRespCreateOrder.class);
        // The order is followed when the answer has no check at all, or when it has no chosen car
        // and its check lists no errors. For example, no toAutoId and an empty error list is
        // followed, while a toAutoId with any check present is not.
        if (resp != null && (resp.getRespCheckOrder() == null || request.getToAutoId() == null
                && (resp.getRespCheckOrder().getResponseErrorInfoList() == null
                || resp.getRespCheckOrder().getResponseErrorInfoList().isEmpty()))) {
            ParamRespOrderInfo info = new ParamRespOrderInfo();
            // A stub info holding only the refId, so followedRefId names the new order before the
            // server's first answer arrives.
            info.setRefId(request.getRefid());
            appState.setOrderInfo(info);
            // Lets the next refresh act even though the state is not yet an active order.
            followNewOrder = true;
        }
        return resp;
    }

    /** Asks for the followed order now (blocking). */
    public void refreshData() {
        // Runs on the caller's thread and waits for the lock while a poll's refresh is under way.
        refresh();
    }

    /**
     * One update of the followed order, applied as {@link OrderTracker#setOrderInfo} applies a push. Acts while an
     * order runs, or on a just created one.
     * One at a time (the poll and a screen's refresh), so an older answer never lands after a newer one.
     */
    public synchronized void refresh() {
        String refId = followedRefId();
        // Besides the active states and a just created order, CHECK_TRIP_ASK_PAYMENT also lets the
        // refresh through, so the payment outcome can move the state on.
        if (refId == null || !(followNewOrder || appState.getState() instanceof ActiveOrderState
                || appState.getState() == appState.CHECK_TRIP_ASK_PAYMENT)) {
            return;
        }
        ParamRespOrderInfo info = call("orderInfo", orderRequest(refId), ParamRespOrderInfo.class);
        // The followed order may change while the call blocks. An answer for a refId that is no
        // longer followed is dropped, as is a failed call.
        if (info == null || !refId.equals(followedRefId())) {
            return;
        }
        // Cleared only after an answer for the order has been applied, so after a failed first
        // call the next refresh is still allowed to act.
        followNewOrder = false;
        // The track is fetched before the state moves, so ORDER_PROGRESS_TRIP already holds its
        // points when its screens get the event.
        updateTrack(info);
        AppState next = orderTracker.setOrderInfo(info);
        if (next instanceof ActiveOrderState) {
            // startUpdates returns at once when a polling chain already runs, so calling it after
            // every active answer starts at most one chain.
            startUpdates();
        }
    }

    /**
     * Tells the screens of an order update, on the main thread where they read the state: not when the state has moved
     * on meanwhile (the screens are rebuilt for the new state, whose update follows).
     */
    private void postServiceEvent() {
        // The state is captured on the calling thread right after the update. The event is dropped
        // when the main thread later sees another state, such as one moved by a newer push.
        final AppState applied = appState.getState();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (appState.getState() == applied) {
                    EventBus.getDefault().post(new ServiceEvents.ServiceEvent());
                }
            }
        });
    }

    /**
     * The app's state for the server's order state: 1 searching, 2 car assigned, 3 car arrived, 4 in trip,
     * 6 finished, 61 waiting for the card payment (automatic charge, or the client is asked to pay), 63 paid by card,
     * 7 cancelled.
     */
    private AppState stateOfOrder(ParamRespOrderInfo info) {
        // Codes outside this list give null, so setOrderInfo stores the info but leaves the state
        // unchanged. For example, state 2 with the autodial wait flag set gives AUTO_CONFIRM, and
        // without it ORDER_ASSIGNED.
        switch (info.getState()) {
            case 1:
                return appState.ORDER_ACTIVE;
            case 2:
                return info.getStateAutodialAutoOnTheGoWait() ? appState.AUTO_CONFIRM : appState.ORDER_ASSIGNED;
            case 3:
                return appState.ORDER_PROGRESS;
            case 4:
                return appState.ORDER_PROGRESS_TRIP;
            case 6:
                return appState.CHECK_TRIP;
            case 61:
                return info.isStatePaymentAutomatic() ? appState.AUTO_PAYMENT : appState.CHECK_TRIP_ASK_PAYMENT;
            case 63:
                return appState.CHECK_TRIP_PAYMENT_SUCCESS;
            case 7:
                return appState.CANCEL_ORDER;
            default:
                return null;
        }
    }

    /** An update of the followed order after delayMs, in the background. */
    public void scheduleRefresh(int delayMs) {
        // Runs on the single timer thread, so it waits behind a poll that is running there, and
        // refresh itself is synchronized as well.
        timer.schedule(new Runnable() {
            @Override
            public void run() {
                refresh();
            }
        }, delayMs, TimeUnit.MILLISECONDS);
    }

    /** An update of the followed order now, in the background (a push told of a change); false at every caller. */
    public void requestOrderUpdate(boolean force) {
        scheduleRefresh(0);
    }

    /** Polls the followed order every {@link #UPDATE_PERIOD_MS} while an order runs. */
    public synchronized void startUpdates() {
        // The flag makes a second call do nothing while a polling chain runs.
        if (updating) {
            return;
        }
        updating = true;
        timer.schedule(new Runnable() {
            @Override
            public void run() {
                // Each run schedules the next one only after refresh returns, so polls never
                // overlap. The chain ends once the flag is cleared or the state is no longer
                // active, and then marks itself stopped so startUpdates can begin a new chain.
                if (updating && appState.getState() instanceof ActiveOrderState) { // until stopUpdates
                    refresh();
                    timer.schedule(this, UPDATE_PERIOD_MS, TimeUnit.MILLISECONDS);
                } else {
                    updating = false;
                }
            }
        }, UPDATE_PERIOD_MS, TimeUnit.MILLISECONDS);
    }

    public ParamRespSucces orderChange(ParamReqOrderChange request) {
        return call("orderChange", request, ParamRespSucces.class);
    }

    /** The client accepts the alternative option of the followed order at amount. */
    public ParamRespSucces submitAmount(BigDecimal amount) {
        // When no order is followed, the request goes with a null refid.
        return call("submitAmount", orderRequest(followedRefId(), "paramAmount", amount), ParamRespSucces.class);
    }

    /** Cancels the followed order. */
    public ParamRespSucces cancelOrder() {
        ParamRespSucces resp = call("cancelOrder", orderRequest(followedRefId()), ParamRespSucces.class);
        // The state is refreshed right after the call, whatever its answer, so the screens show
        // the cancellation once the server has applied it.
        refresh();
        return resp;
    }

    /** Confirms the far car offered to the followed order. */
    public ParamRespSucces confirmAuto() {
        ParamRespSucces resp = call("confirmAuto", orderRequest(followedRefId()), ParamRespSucces.class);
        // Refreshed at once so the state moves on from AUTO_CONFIRM when the server has taken the
        // confirmation.
        refresh();
        return resp;
    }

    /** Removes a finished order from the history. */
    public ParamRespSucces deleteOrder(String refId) {
        return call("deleteOrder", orderRequest(refId), ParamRespSucces.class);
    }

    /** A promo code (or an inviter's code). */
    public ParamRespSucces sendStringRequest(String promoCode) {
        // Sent with no order refid, only the credentials and the code.
        return call("promoCode", orderRequest(null, "paramPromoCode", promoCode), ParamRespSucces.class);
    }

    public ParamRespSucces sendMessage(String refId, String title, String text) {
        return call("sendMessage", orderRequest(refId, "paramTitle", title, "paramMessage", text), ParamRespSucces.class);
    }

    /** Sends the rating of a finished trip in the background (nobody waits for the answer). */
    public void rateOrder(final int rating, final String refId, final List<Integer> topicIds) {
        // The rating call runs on a pool thread, and its answer is not read.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                call("rateOrder", orderRequest(refId, "paramRating", rating, "paramTopics", topicIds), ParamRespSucces.class);
            }
        });
    }

    public ParamRespOrderHistory getOrderHistory() {
        return call("orderHistory", settings.getAuthRec(), ParamRespOrderHistory.class);
    }

    /** The route driven; fromIdx is null at every caller (the whole track). */
    public ParamRespTrackData getTrackData(String refId, Integer fromIdx) {
        return call("trackData", orderRequest(refId), ParamRespTrackData.class);
    }

    public ParamRespFeedbackData getFeedbackData(String refId) {
        return call("feedbackData", orderRequest(refId), ParamRespFeedbackData.class);
    }

    /** The URL of the car's photo. */
    public String getAutoPhotoUrl(String autoPhotoCode) {
        // For example, code "42" gives "<base>/autophoto/42", with the base taken from the current
        // connection.
        return getConnection().getBaseUrl() + "/autophoto/" + autoPhotoCode;
    }

    /** The car photos loaded by {@link #loadOrderImage}, by car idx. */
    public Map<Integer, byte[]> getAutoImages() {
        return autoImages;
    }

    /** Loads the photo of car autoIdx (blocking) and broadcasts "AutoImageLoaded". */
    public void loadOrderImage(int autoIdx, int version) {
        // The car idx is used as the photo code in the URL.
        Request request = new Request.Builder().url(getAutoPhotoUrl(String.valueOf(autoIdx))).build();
        // A plain OkHttpClient with default timeouts is used here, outside call, so a failure here
        // never marks the connection lost.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            if (response.isSuccessful() && response.body() != null) {
                autoImages.put(autoIdx, response.body().bytes());
                // Receivers read the bytes from getAutoImages; the broadcast itself carries no
                // data.
                LocalBroadcastManager.getInstance(application).sendBroadcast(new Intent("AutoImageLoaded"));
            }
        } catch (Exception e) {
            getLogger().logError("loadOrderImage " + autoIdx, e);
        }
    }

    // ---- cards ----

    /** Starts a card registration: the gateway's order (ext "mdOrder") and page. */
    public ParamRespRegisterCard getCard() {
        return call("getCard", settings.getAuthRec(), ParamRespRegisterCard.class);
    }

    /** Sends the card to the gateway for the registration begun by {@link #getCard()}. */
    public RegisterCardSBRFResp registerCard(ParamRespRegisterCard card, String pan, String month, String year, String cvc) {
        Map<String, String> form = new HashMap<>();
        // mdOrder comes from the ext map of the getCard answer; an answer without it sends a null
        // mdOrder.
        form.put("mdOrder", card.getExt().get("mdOrder"));
        form.put("pan", pan);
        form.put("month", month);
        form.put("year", year);
        form.put("cvc", cvc);
        // The card form goes to the taxi server's registerCard method as JSON through the same
        // call as every other request.
        return call("registerCard", form, RegisterCardSBRFResp.class);
    }

    /** The cards bound on the server (stored in the settings too); null on failure. */
    public List<CardBindInfo> getPendingCardBinds() {
        CardBindInfo[] answer = call("cardBinds", settings.getAuthRec(), CardBindInfo[].class);
        if (answer == null) {
            return null;
        }
        List<CardBindInfo> cards = new ArrayList<>(Arrays.asList(answer));
        // Only an answer replaces the stored list; a failure keeps the stored one.
        settings.setListCardBinds(cards);
        return cards;
    }

    /** Unbinds the card; on success the stored list follows. */
    public ParamRespSucces deleteCard(CardBindInfo card) {
        ParamRespSucces resp = call("deleteCard", orderRequest(null, "paramCardBindingId", card.getBindingId()), ParamRespSucces.class);
        if (resp != null && resp.isSuccess()) {
            // Reloads the list so the settings drop the unbound card; the result of the reload is
            // not checked.
            getPendingCardBinds();
        }
        return resp;
    }

    /** Pays the followed (finished) order by a bound card with the tip variant tipIndex (1-based). */
    public ParamRespPayCardBind payCardBind(String bindingId, int tipIndex) {
        ParamRespPayCardBind resp = call("payCardBind",
                orderRequest(followedRefId(), "paramCardBindingId", bindingId, "paramTipIndex", tipIndex), ParamRespPayCardBind.class);
        // Refreshed at once so the state can move on to the payment outcome.
        refresh();
        return resp;
    }

    // ---- addresses ----

    public ParamRespAddress getAddressInfo(ParamReqAddressInfoList request) {
        return call("addressInfoList", request, ParamRespAddress.class);
    }

    public List<RespAddressInfo> getAddressDetails(ParamReqSuggestAdrDetail request) {
        return addresses(call("addressDetails", request, ParamRespAddress.class));
    }

    public List<RespAddressInfo> suggestAddresses(ParamReqSuggestAdr request) {
        return addresses(call("suggestAddress", request, ParamRespAddress.class));
    }

    public List<RespAddressInfo> findNearestAddresses(ParamReqNearestAdr request) {
        return addresses(call("nearestAddresses", request, ParamRespAddress.class));
    }

    private static List<RespAddressInfo> addresses(ParamRespAddress resp) {
        // A failed call gives null, not an empty list, so callers can tell a failure from an empty
        // result.
        return resp == null ? null : resp.getAdrlist();
    }

    /** The point of the nearest house. */
    public Point reverseGeocode(Point point) {
        return call("reverseGeocode", point, Point.class);
    }

    private AnalyticsReporter analyticsReporter;

    /** The analytics reporter of the app's screens, made on first use (after init). */
    public synchronized AnalyticsReporter getAnalyticsReporter() {
        if (analyticsReporter == null) {
            analyticsReporter = new AnalyticsReporter(application);
        }
        return analyticsReporter;
    }

    public int toPixels(float dp) {
        return dpToPx(dp);
    }

    /** The address the address source finds closest to the point within rangeKm; null when none. */
    public lime.taxi.key.lib.ngui.address.AbstractAddress findAddressExact(double lat, double lon, double rangeKm) {
        List<lime.taxi.key.lib.ngui.address.AbstractAddress> found = settings.getAddressProvider().searchNearby(lat, lon, rangeKm, 1);
        return found == null || found.isEmpty() ? null : found.get(0);
    }

    /** Space kept under the map centre for the address panel: the panel's height in px. */
    public int getCommentOffset(float panelHeightPx) {
        // For example, a 120.6 px panel gives 121.
        return Math.round(panelHeightPx);
    }

    private int returnIdx;

    /** The district the user last declined to switch to. */
    public int getReturnIdx() {
        return returnIdx;
    }

    public void setIdx(int idx) {
        // Sets the value that getReturnIdx gives.
        this.returnIdx = idx;
    }

    /** The regional search mode that silences the "please specify" prompt; off in this build. */
    public boolean isAltaiOn() {
        return false;
    }

    /** The client pays the followed (finished) order in cash: the server is told in the background, then the check follows. */
    public void payByCash() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on a pool thread because the call blocks.
                ParamRespSucces resp = call("payByCash", orderRequest(followedRefId()), ParamRespSucces.class);
                if (resp != null && resp.isSuccess()) {
                    // The state moves only after the server confirms; a failure or no answer
                    // leaves the state unchanged and shows the common error.
                    appState.payByCash();
                } else {
                    notifier.notifyUser(application.getString(R.string.app_error_common));
                }
            }
        });
    }

    /** The card payment under way: its amount, set when the client asks to pay and reset when it fails. */
    public static class PaymentManager {
        /**
         * Volatile, so an amount written on one thread is seen by readers on any other.
         */
        private volatile long paymentAmount;

        public void setPaymentAmount(long amount) {
            paymentAmount = amount;
        }

        public void resetPayment() {
            paymentAmount = 0;
        }
    }

    private final PaymentManager paymentManager = new PaymentManager();

    public PaymentManager getPaymentManager() {
        return paymentManager;
    }

    private volatile OrderService orderService;

    /** The running ongoing-order service (set by it while it exists), or null. */
    public void setOrderService(OrderService orderService) {
        this.orderService = orderService;
    }

    /** The ongoing-order notification follows the state: its service runs while an order is active. */
    public void updateOrderService(AppState state) {
        if (state instanceof ActiveOrderState) {
            // startService is called on every active state. For a service that is already running,
            // Android delivers another start command instead of creating a second instance.
            application.startService(new Intent(application, OrderService.class));
        } else if (orderService != null) {
            // Only a service that registered itself through setOrderService is stopped; when none
            // is set, nothing happens.
            orderService.stopOrderService();
        }
    }

    /** Stops the polling of {@link #startUpdates()} until it is started again. */
    public synchronized void stopUpdates() {
        // The running chain sees the cleared flag on its next tick and ends itself; a refresh
        // already under way still completes.
        updating = false;
    }

    /** The "taxi waits" notice of the followed order was shown. */
    public void clearAutoDialWait() {
        ParamRespOrderInfo info = appState.getOrderInfo();
        if (info != null) {
            // Changes the stored info in place, so for state 2 stateOfOrder gives ORDER_ASSIGNED
            // rather than AUTO_CONFIRM until the next answer replaces the info.
            info.setStateAutodialAutoOnTheGoWait(false);
        }
    }

    /** Tells the driver, in the background, that the user of order refId is coming out. */
    public void notifyGoingOut(final String refId) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on a pool thread because orderChange blocks; its answer is not read.
                orderChange(orderRequest(refId, "paramGoingOut", true));
            }
        });
    }

    /** During a trip, the route driven so far comes with each update. */
    private void updateTrack(ParamRespOrderInfo info) {
        // Only for server state 4. The whole track is asked for on each update, and a failed call
        // keeps the points set before.
        if (stateOfOrder(info) == appState.ORDER_PROGRESS_TRIP) {
            ParamRespTrackData track = getTrackData(info.getRefId(), null);
            if (track != null && track.getCoords() != null) {
                appState.ORDER_PROGRESS_TRIP.setTrackPoints(track.getCoords());
            }
        }
    }

    /** Camera padding of the order screen in dp: its bottom panel (px) plus a margin. */
    public int getCameraPadding(int bottomContentHeight) {
        // For example, 300 px at density 2.0 is 150 dp, and adding 16 gives 166.
        return pxToDp(bottomContentHeight) + 16;
    }

    /** True while the server cannot be reached (an order is not sent then). */
    public boolean hasError() {
        return isConnectionLost();
    }

    /** Applies the order infos that come by push or with {@link #refresh()}. */
    public final OrderTracker orderTracker = new OrderTracker();

    public class OrderTracker {
        /**
         * The followed order as the server or a push reported it: stored, the state moved by its state, and posted;
         * gives that state (null for an order state the app does not follow).
         */
        public AppState setOrderInfo(ParamRespOrderInfo info) {
            // The info is stored before the state changes, and the event is posted after both.
            appState.setOrderInfo(info);
            AppState next = stateOfOrder(info);
            if (next != null) {
                // Null, for a code stateOfOrder does not list, leaves the state as it was.
                appState.setState(next);
            }
            // Posted even when the state did not change, so the screens of the current state still
            // get the new info.
            postServiceEvent();
            return next;
        }
    }

    /** Flags of the order being composed. */
    public class OrderFlags {
        /**
         * false (an order link left its addresses): the order being composed gives way to a new one with the link's
         * addresses, at once when the app is composing, else when it next composes a new order.
         */
        public void setActive(boolean active) {
            // Here only the false case in ORDER_ADDRESS acts; true changes nothing.
            if (!active && appState.getState() == appState.ORDER_ADDRESS) {
                appState.createOrder(false);
            }
        }
    }

    private final OrderFlags orderFlags = new OrderFlags();

    public OrderFlags getOrderFlags() {
        return orderFlags;
    }
}
