/*
 * Keeps the single current app state and saves it, with the followed order, in Settings. Every
 * transition goes through setState, which saves the name, calls onEnter, updates the order
 * service, posts events and relaunches the launcher. createOrder, restart, exit, payByCash and
 * setCheckTripRequired pick a target and pass it to setState; when the target is already current
 * they relaunch directly instead. state and orderInfo are volatile, so readers on other threads
 * see the latest value without locking.
 */
package lime.taxi.key.lib.service.state;

import android.content.Context;
import android.content.Intent;

import de.greenrobot.event.EventBus;

import lime.taxi.key.id52.R;
import lime.taxi.key.lib.dao.Settings;
import lime.taxi.key.lib.utils.AppLogger;
import lime.taxi.taxiclient.webAPIv2.ParamRespOrderInfo;

/**
 * The app's state machine. It keeps the current state (saved, so a restart of the process comes
 * back to it) and on every change posts {@link Event} and has the launcher activity (frmRedirect)
 * route again: it is started with CLEAR_TOP|SINGLE_TOP and extra "flag_forced", which also closes
 * the activities opened above it. States are the fields below, compared by reference.
 */
public class AppState2 {

    /** Posted after every change of state. */
    public static class Event {
        public final AppState newState;
        public final AppState prevState;

        public Event(AppState newState, AppState prevState) {
            this.newState = newState;
            this.prevState = prevState;
        }
    }

    /**
     * Preferences key under which the current state's name is stored; byName turns that name back
     * into the state object.
     */
    private static final String KEY_STATE = "appState";

    public final DistrictChoiceState FIRST_RUN = new DistrictChoiceState("FIRST_RUN");
    public final RegisteringState REGISTER = new RegisteringState("REGISTER");
    public final AppState WRONG_API = new AppState("WRONG_API");
    public final AppState EXIT = new AppState("EXIT");
    public final ComposingOrderState ORDER_ADDRESS = new ComposingOrderState("ORDER_ADDRESS");
    /** The composing step under the name the order screens use (the same state). */
    public final ComposingOrderState COMPOSINGORDER = ORDER_ADDRESS;
    public final AutoAppState ORDER_ACTIVE;
    public final AssignedState ORDER_ASSIGNED;
    public final ArrivedState ORDER_PROGRESS;
    public final ProgressTripState ORDER_PROGRESS_TRIP;
    public final ActiveOrderState AUTO_PAYMENT;
    public final EmbeddedFeedbackState CHECK_TRIP = new EmbeddedFeedbackState("CHECK_TRIP");
    public final AppState CHECK_TRIP_ASK_PAYMENT = new AppState("CHECK_TRIP_ASK_PAYMENT");
    public final OtherEmbeddedFeedbackState CHECK_TRIP_PAYMENT_SUCCESS = new OtherEmbeddedFeedbackState("CHECK_TRIP_PAYMENT_SUCCESS");
    public final AppState CANCEL_ORDER = new AppState("CANCEL_ORDER");
    // A far car assigned, waiting for the user's confirmation
    public final ArrivedState2 AUTO_CONFIRM;

    private final Context context;
    private final Settings settings;
    private final AppLogger logger = AppLogger.getInstance();
    /**
     * Never null once the constructor ends; after that it is written only under the lock in
     * setState, and read without it.
     */
    private volatile AppState state;
    private volatile ParamRespOrderInfo orderInfo;

    /** Comes back to the saved state; on a clean install that is FIRST_RUN. */
    public AppState2(Context context, Settings settings) {
        this.context = context;
        this.settings = settings;
        // These states need the context, so they are built here; they must exist before byName
        // runs below, because it calls getName on each entry of its array.
        ORDER_ACTIVE = new AutoAppState("ORDER_ACTIVE", context, R.string.state_notification_searching);
        ORDER_ASSIGNED = new AssignedState("ORDER_ASSIGNED", context, R.string.state_notification_assigned);
        ORDER_PROGRESS = new ArrivedState("ORDER_PROGRESS", context, R.string.state_notification_arrived);
        ORDER_PROGRESS_TRIP = new ProgressTripState("ORDER_PROGRESS_TRIP", context, R.string.state_notification_trip);
        AUTO_PAYMENT = new ActiveOrderState("AUTO_PAYMENT", context, R.string.state_notification_payment);
        AUTO_CONFIRM = new ArrivedState2("AUTO_CONFIRM", context, R.string.state_notification_assigned);
        // A missing or unknown saved name makes byName return null, since equals never matches
        // null, so the app falls back to FIRST_RUN.
        state = byName(settings.readObjectFromSharedPreferences(KEY_STATE, String.class));
        if (state == null) {
            state = FIRST_RUN;
        }
        // Entered once on construction for the restored state, so its hook also runs after a
        // process restart; ArrivedState, for example, posts its sticky event again.
        state.onEnter();
        orderInfo = settings.readLastSavedOrderData();
        lime.taxi.key.lib.service.Session.getInstance().updateOrderService(state);
    }

    /**
     * Linear search over the states that have a saved name, and the first equal name wins, so
     * names must differ. COMPOSINGORDER is the same object as ORDER_ADDRESS and needs no entry.
     */
    private AppState byName(String name) {
        for (AppState s : new AppState[]{FIRST_RUN, REGISTER, WRONG_API, EXIT, ORDER_ADDRESS, ORDER_ACTIVE,
                ORDER_ASSIGNED, ORDER_PROGRESS, ORDER_PROGRESS_TRIP, AUTO_PAYMENT, CHECK_TRIP,
                CHECK_TRIP_ASK_PAYMENT, CHECK_TRIP_PAYMENT_SUCCESS, CANCEL_ORDER, AUTO_CONFIRM}) {
            if (s.getName().equals(name)) {
                return s;
            }
        }
        return null;
    }

    public AppState getState() {
        return state;
    }

    /** The order the app follows (saved with the state), as the server last reported it. */
    public ParamRespOrderInfo getOrderInfo() {
        return orderInfo;
    }

    /** The followed order, in the states that show one; null while there is none to show. */
    public ParamRespOrderInfo getDisplayDataIfCorrectState() {
        // Read once into a local so every comparison sees the same state, even if setState runs
        // meanwhile.
        AppState s = state;
        if (s == FIRST_RUN || s == REGISTER || s == WRONG_API || s == EXIT || s == ORDER_ADDRESS) {
            return null;
        }
        return orderInfo;
    }

    /** Entry for the server's order updates; kept across a restart. */
    public void setOrderInfo(ParamRespOrderInfo info) {
        orderInfo = info;
        settings.saveLastOrderData(info);
    }

    /**
     * Moves to newState: saves it, posts {@link Event} and routes the launcher again. Also the
     * entry for the server's answers (config, order updates). Moving to the current state does
     * nothing.
     */
    public synchronized void setState(AppState newState) {
        AppState prevState = state;
        // Same-state calls return before anything is saved or posted, so onEnter and the relaunch
        // do not repeat; setOrRelaunch relies on this and forces the relaunch itself.
        if (newState == prevState) {
            return;
        }
        logger.log(true, "AppState2: " + prevState + " -> " + newState);
        // Assigned before onEnter and the events, so hooks and subscribers that call getState
        // already see the new state.
        state = newState;
        settings.writeObjectToSharedPreferences(KEY_STATE, newState.getName());
        newState.onEnter();
        lime.taxi.key.lib.service.Session.getInstance().updateOrderService(newState);
        // Only the first step after registration posts this event; because it is sticky, a screen
        // that subscribes later still receives it.
        if (prevState == REGISTER && newState == ORDER_ADDRESS) {
            EventBus.getDefault().postSticky(new RegisteringState.StateEvent());
        }
        EventBus.getDefault().post(new Event(newState, prevState));
        // The relaunch comes last, after the state is saved and announced, so the launcher routes
        // by the new state.
        relaunch();
    }

    /** Routes the launcher again, closing the activities opened above it. */
    private void relaunch() {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("flag_forced", true);
        context.startActivity(intent);
    }

    /**
     * A new order: back to composing, with the order screen brought up afresh. The draft gets a new refid; without
     * keepOrderData it is also cleared (a trip repeated from the history keeps its addresses and options).
     */
    public synchronized void createOrder(boolean keepOrderData) {
        // An empty order record is created and saved only when none is followed yet; an existing
        // one is left as it is.
        if (orderInfo == null) {
            setOrderInfo(new ParamRespOrderInfo()); // updateRefId writes the new refid into the saved copy
        }
        // The reset runs before the move, so the composing screens come up with the new draft.
        ORDER_ADDRESS.newOrder(keepOrderData);
        setOrRelaunch(ORDER_ADDRESS);
    }

    /** Moves to newState, or routes the launcher again when the app is in it already. */
    private synchronized void setOrRelaunch(AppState newState) {
        // setState returns early for the current state, so the relaunch is triggered here
        // directly; for example, createOrder while already in ORDER_ADDRESS reopens the screen
        // instead of doing nothing.
        if (newState == state) {
            relaunch();
        } else {
            setState(newState);
        }
    }

    /** Leave the app: the launcher finishes on EXIT. */
    public void exit() {
        setState(EXIT);
    }

    /**
     * Starts over as at a fresh launch, from what is stored: no district yet -> FIRST_RUN, not
     * registered -> REGISTER, else composing a new order; the launcher routes again also when the state stays.
     */
    public void restart() {
        // Compared by reference with the NullConfig marker, which is what Settings gives before
        // any district was chosen.
        if (settings.getCurrentConfig() == Settings.NullConfig) {
            setOrRelaunch(FIRST_RUN);
        } else if (settings.getUserInfo() == null) {
            setOrRelaunch(REGISTER);
        } else {
            setOrRelaunch(ORDER_ADDRESS);
        }
    }

    private volatile boolean refreshNeeded;

    /**
     * The check of the finished trip is seen (false): the app goes on to a new order. Only from
     * the check screens (CHECK_TRIP, CHECK_TRIP_PAYMENT_SUCCESS).
     */
    public void setCheckTripRequired(boolean required) {
        // A call with true, or from any other state, changes nothing; false from a check screen
        // clears the draft and returns to composing.
        if (!required && (state == CHECK_TRIP || state == CHECK_TRIP_PAYMENT_SUCCESS)) {
            createOrder(false);
        }
    }

    /** The client pays the finished trip in cash: the check with the rating follows. */
    public void payByCash() {
        // Goes straight to CHECK_TRIP from any state; setState ignores the call when the app is
        // already there.
        setState(CHECK_TRIP);
    }

    /** Marks whether the screen of the current state waits for an update; the feedback screens clear it. */
    public void setRefreshNeeded(boolean refreshNeeded) {
        this.refreshNeeded = refreshNeeded;
    }
}
