/*
 * Stands in for the phone around a Robolectric-run app. reset clears the manager singletons and
 * the host's own records, so each test reads its state from storage again. setNetwork fixes the
 * active network, and launch or follow builds activities from the intents the app records. serve
 * pumps the app: it creates the services the app asked for, hands each connectivity receiver one
 * CONNECTIVITY_ACTION broadcast and advances the main looper. waitFor repeats serve on real time
 * so the app's network threads can move between turns, and shutdown must run after each test to
 * close sockets and destroy the services built here.
 */
package com.norderen.www.yidingkettle;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.norderen.www.yidingkettle.manager.HisRecordListManager;
import com.norderen.www.yidingkettle.manager.KettleListManager;
import com.norderen.www.yidingkettle.manager.ModeGroupManager;
import com.norderen.www.yidingkettle.model.KettleObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The phone's part, which Robolectric leaves to its caller: it launches the manifest's launcher
 * activity, creates the services the app starts, delivers the sticky connectivity broadcast to each
 * receiver that registers for it, sets the phone's network and runs the main looper.
 */
public class AppHost {
    /**
     * setNetwork turns this value into a null active NetworkInfo, meaning no connection at all.
     */
    public static final int NO_NETWORK = -1;

    /**
     * Receivers that already got their connectivity broadcast, compared by identity. serve
     * therefore reaches each receiver object once, even if it registers again. Only reset empties
     * it.
     */
    private static final Set<BroadcastReceiver> served = Collections.newSetFromMap(new IdentityHashMap<BroadcastReceiver, Boolean>());
    /**
     * Every service serve has built, kept so shutdown can call onDestroy on each.
     */
    private static final List<Service> services = new ArrayList<Service>();

    /** Drops the singletons a previous test left behind: each test is a fresh start of the app. */
    public static void reset() throws Exception {
        // Nulls each static field whose type is the manager class itself, which is where the
        // instance is kept. ListManagerTest relies on this to read back what was saved through a
        // later getInstance.
        for (Class<?> c : new Class<?>[] {KettleListManager.class, HisRecordListManager.class, ModeGroupManager.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        // Clearing both lets the next test's receivers get their broadcast again and keeps a
        // finished test's services from being destroyed twice.
        served.clear();
        services.clear();
    }

    /** The kettle the phone registered before, saved as its active kettle (protocol 2). */
    public static void saveActiveKettle(String id, String ip, String password) {
        // Name, app name and SSID are fixed; only id, address and password vary. Version byte 2
        // matches the 2 passed to the KettleStandIn constructors.
        KettleObject k = new KettleObject();
        k.setId(id);
        k.setName("厨房");
        k.setAppName("手机");
        k.setIp(ip);
        k.setSSID("home");
        k.setPassword(password);
        k.setKettleVersion((byte) 2);
        KettleListManager list = KettleListManager.getInstance(app());
        list.appendKettle(k);
        // Index 0 is the kettle just appended only while the list was empty before, as it is after
        // reset in a fresh test.
        list.setActivateKettle(0);
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** NO_NETWORK, ConnectivityManager.TYPE_WIFI or TYPE_MOBILE. */
    public static void setNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Application.CONNECTIVITY_SERVICE);
        // With a real type the info is connected and available, with subtype 13 for mobile and 0
        // otherwise.
        NetworkInfo info = type == NO_NETWORK ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, type == ConnectivityManager.TYPE_MOBILE ? 13 : 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    /** Starts the app as the launcher does. */
    public static MainActivity launch() throws Exception {
        // The manifest's launcher intent names the class. The result is cast to MainActivity, so
        // this throws ClassCastException if the launcher is another activity.
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = start(cls, launch);
        serve();
        return (MainActivity) activity;
    }

    public static <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup runs create, start, post-create, resume and visible in order, so the returned
        // activity is on screen.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Opens the activity that {@code from} asked for last, as the phone would. */
    public static Activity follow(Activity from) throws Exception {
        // A start made through the application context is recorded on the application's shadow,
        // not the activity's, so that one is checked second. If neither recorded a start, next is
        // null and the lookup below throws.
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            next = shadowOf(app()).getNextStartedActivity();
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        Activity activity = start(cls, next);
        serve();
        return activity;
    }

    /** One turn of the host: new services, sticky broadcasts, then the main looper. */
    public static void serve() throws Exception {
        ShadowApplication shadowApp = shadowOf(app());
        Intent started;
        // Each pending startService intent becomes a created service given one start command, with
        // flags 0 and start id 1; the loop drains the queue.
        while ((started = shadowApp.getNextStartedService()) != null) {
            @SuppressWarnings("unchecked")
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(started.getComponent().getClassName());
            services.add(Robolectric.buildService(cls, started).create().startCommand(0, 1).get());
        }
        // The receiver list is copied because onReceive may register or unregister receivers while
        // it is walked.
        for (ShadowApplication.Wrapper w : new ArrayList<ShadowApplication.Wrapper>(shadowApp.getRegisteredReceivers())) {
            // served.add is false for a receiver already handled, so each receiver gets this
            // synthetic broadcast once. Later network changes need an explicit sendBroadcast.
            if (w.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION) && served.add(w.broadcastReceiver)) {
                w.broadcastReceiver.onReceive(w.context, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            }
        }
        // Moves the looper clock on by 20 ms and runs everything that falls due, delayed posts
        // included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Runs the host until the condition holds; false after the time is up. */
    public static boolean waitFor(long millis, BooleanSupplier condition) throws Exception {
        // The deadline is on the wall clock because the kettle link runs on real threads; the
        // looper only moves when serve runs.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            serve();
            if (condition.getAsBoolean()) {
                return true;
            }
            // The real sleep between turns gives those threads time without busy spinning.
            Thread.sleep(20);
        }
        // One last turn after the deadline, so a condition reached during the final sleep still
        // counts.
        serve();
        return condition.getAsBoolean();
    }

    /** The phone leaves the app: its links are closed so the next test can bind the same ports. */
    public static void shutdown() {
        MyApplication myApp = MyApplication.getMyApp();
        if (myApp != null) {
            myApp.mTcpTransRecvOp.stop();
            myApp.mUdpTxRxHandle.StopRecvListen();
        }
        // The list is not cleared here; reset clears it before the next test.
        for (Service s : services) {
            s.onDestroy();
        }
    }
}
