/*
 * Application class that installs the default EventBus, starts global services only in the app's
 * main process, and counts started activities to tell when the app moves to the background. When
 * the count falls to zero it schedules an exit after Settings.TIMEOUT_USERINACTIVITY_EXITAPP, and
 * when an activity starts from zero it cancels that exit. The timer callback postpones itself
 * while an order is active. The static instance is set in the constructor and gives global access
 * to the application.
 */
package lime.taxi.key.lib.ngui;

import android.app.Application;
import android.os.Build;
import android.os.Handler;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.mapbox.mapboxsdk.Mapbox;

import java.lang.reflect.Method;

import lime.taxi.key.id52.R;
import lime.taxi.key.lib.dao.Settings;
import lime.taxi.key.lib.service.AnalyticsReporter;
import lime.taxi.key.lib.service.Session;
import lime.taxi.key.lib.service.state.ActiveOrderState;
import lime.taxi.key.lib.service.state.BackgroundSafeState;
import lime.taxi.key.lib.utils.AppInitializer;
import lime.taxi.key.lib.utils.AppLogger;

/**
 * Класс базового приложения.<br/>
 * Основные глобальные сервисы приложения создаются именно здесь.
 */
public class ClientApplication extends MultiDexApplication {
    /**
     * A Handler built with no Looper binds to the creating thread, which for an Application is the
     * main thread.
     */
    protected Handler handler = new Handler();

    private static ClientApplication instance;
    private AppLogger logger;

    public ClientApplication(){
        // Set in the constructor rather than onCreate, so getInstance works as early as possible.
        instance = this;
        try {
            de.greenrobot.event.EventBus.builder().logNoSubscriberMessages(false).installDefaultEventBus();
        } catch (de.greenrobot.event.EventBusException e) {
            // A second Application in one process (a test run makes one per test) keeps the bus
            // installed by the first.
        }
    }

    public static ClientApplication getInstance(){
        return instance;
    }


    /**
     * Kept in step by activityStarted and activityStopped, which must be called in pairs;
     * isInForeground is true only while the count is above zero.
     */
    private long activityCount = 0;

    public boolean isInForeground(){
        return activityCount > 0;
    }

    /**
     * Only the step from one to zero schedules the exit, and the last-activity time is recorded on
     * every stop.
     */
    public void activityStopped(){
        activityCount--;
        if(activityCount == 0){
            logger.info("Application In Background now");
            scheduleInactivityExit();
        }
        updateLastUserActivity();
    }

    public void activityStarted(){
        // The check comes before the increment, so only the step from zero to one cancels a
        // pending exit.
        if(activityCount == 0){
            logger.info("Application In Foreground now");
            cancelInactivityExit();
        }
        activityCount++;
    }


    private Handler inactivityHandler = new Handler();
    /**
     * While an order is active the runnable does not exit, but schedules a full new timeout, so it
     * checks again after each period until the order state ends.
     */
    private Runnable inactivityRunnable = new Runnable() {
        @Override
        public void run() {
            Session session = Session.getInstance();
            if(session.getAppState().getState() instanceof ActiveOrderState){
                logger.info("Too long user inactivity, but app in ExecutingOrderOnServer state. Delay exiting.");
                scheduleInactivityExit();
                return;
            }
            logger.warn("TO LONG USER INACTIVITY. EXITING...");
            session.getAppState().exit();
        }
    };

    /**
     * Any pending exit is cancelled first so that at most one timer is queued; in
     * BackgroundSafeState nothing is posted, so the only effect is that cancellation.
     */
    public void scheduleInactivityExit(){
        updateLastUserActivity();
        cancelInactivityExit();
        if(Session.getInstance().getAppState().getState() instanceof BackgroundSafeState){
            return;
        }
        inactivityHandler.postDelayed(inactivityRunnable, Settings.TIMEOUT_USERINACTIVITY_EXITAPP);
    }

    public void cancelInactivityExit(){
        // Passing null removes every callback and message queued on inactivityHandler, which posts
        // only inactivityRunnable in this class.
        inactivityHandler.removeCallbacksAndMessages(null);
    }

    public void updateLastUserActivity(){
        Session.getInstance().getSettings().updateLastUserActivityTS();
    }




    @Override
    public void onCreate() {
        super.onCreate();
        String processName = getCurrentProcessName();
        // A process name containing ':' marks a secondary process declared with android:process,
        // so services and the logger are initialised only in the main process.
        if (!processName.contains(":")) {
            logger = AppLogger.getInstance();
            AnalyticsReporter.Companion.initialize(this);
            Session.getInstance().init(this);
            AppInitializer.init(this);
            Mapbox.getInstance(this, getString(R.string.mapbox_access_token));
            Log.i("OnCreate in process", processName);
        }
    }

    /**
     * From API 28 the public Application.getProcessName is used; on older versions the hidden
     * ActivityThread method is called by reflection, currentProcessName from API 18 and
     * currentPackageName below, and any reflection failure returns null.
     */
    public static String getCurrentProcessName(){
        if (Build.VERSION.SDK_INT >= 28) {
            return Application.getProcessName();
        } else {
            String processName;
            try {
                Class<?> activityThreadClass = Class
                        .forName("android.app.ActivityThread");
                Method method = activityThreadClass.getDeclaredMethod(
                        Build.VERSION.SDK_INT >= 18 ? "currentProcessName"
                                : "currentPackageName");
                processName = (String) method.invoke(null);
            } catch (Exception e) {
                processName = null;
            }
            return processName;
        }

    }
}
