package com.norderen.www.yidingkettle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norderen.www.yidingkettle.manager.HisRecordListManager;
import com.norderen.www.yidingkettle.manager.KettleListManager;
import com.norderen.www.yidingkettle.manager.SoundManager;
import com.norderen.www.yidingkettle.my_view.CheckSwitchButton.CheckSwitchButton;
import com.norderen.www.yidingkettle.my_view.WaterPanelView;
import com.norderen.www.yidingkettle.my_view.WheelView.WheelView;
import com.norderen.www.yidingkettle.sidebar_menu.MyKettleRegisterConnectionActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import kettle.KettleStandIn;

/** The start and the main screen, run from the launcher against the kettle stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    static final String ID = "0A0B0C0D0E", PASSWORD = "123456";
    KettleStandIn kettle;
    /**
     * The launched main screen that the view helpers read; each test sets it before using them.
     */
    MainActivity a;

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
    }

    @After
    public void tearDown() {
        AppHost.shutdown();
        if (kettle != null) {
            kettle.stop();
        }
    }

    /**
     * Reads a field declared on c itself, not an inherited one, with o null for a static field.
     * Reflection failures become AssertionError, so the test fails showing the cause.
     */
    static Object read(Object o, Class<?> c, String field) {
        try {
            Field f = c.getDeclaredField(field);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** What the panel draws: statusText, finalTemperatureValue. */
    Object panel(String field) {
        return read(a.findViewById(R.id.panel_view), WaterPanelView.class, field);
    }

    String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    boolean shown(int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    int icon() {
        // Compares the resource id the shadow records when a drawable is created from a resource.
        return shadowOf(((ImageView) a.findViewById(R.id.networkstatus_icon)).getDrawable()).getCreatedFromResId();
    }

    static int linkType() {
        return MyApplication.getMyApp().getKettleTcpLinkType();
    }

    void startLinked(String password) throws Exception {
        kettle = new KettleStandIn(ID, PASSWORD, 2);
        kettle.start();
        // the kettle as registered before; its address is stale, so the app must find it by search
        AppHost.saveActiveKettle(ID, "127.0.0.2", password);
        AppHost.setNetwork(ConnectivityManager.TYPE_WIFI);
        a = AppHost.launch();
        // Link type 1 is the Wi-Fi link; up to 15 s covers the search for the moved kettle and the
        // link.
        assertTrue(AppHost.waitFor(15000, () -> linkType() == 1));
    }

    /** Runs the main looper almost all the time, as a phone's UI thread would. */
    void waitFor(String what, BooleanSupplier cond) throws Exception {
        // Fixed 10 s budget; checking cond before each turn returns at once if it already holds.
        long end = System.currentTimeMillis() + 10000;
        while (!cond.getAsBoolean() && System.currentTimeMillis() < end) {
            AppHost.serve();
            // Only 1 ms of real time between turns, so the looper runs nearly all the time and UI
            // work never queues up behind the kettle's reports.
            Thread.sleep(1);
        }
        assertTrue(what + ": " + (kettle == null ? "" : kettle.describe()), cond.getAsBoolean());
    }

    static AlertDialog dialog() {
        // The most recent AlertDialog shown in this test; it may already be dismissed.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** A click that opens a dialog; the dialog's onShow runs on the looper. */
    static AlertDialog open(View v) throws Exception {
        v.performClick();
        AppHost.serve();
        return dialog();
    }

    /** The dialog's buttons answer through the looper too. */
    static void ok(AlertDialog d) throws Exception {
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.serve();
    }

    static ShadowSoundPool sounds() {
        // Reads SoundManager's static mSoundManager instance, then that instance's soundPool, both
        // by reflection.
        Object manager = read(null, SoundManager.class, "mSoundManager");
        return shadowOf((android.media.SoundPool) read(manager, SoundManager.class, "soundPool"));
    }

    @Test
    public void firstStartWithoutKettleShowsNoKettleAndBoilSaysSo() throws Exception {
        AppHost.setNetwork(ConnectivityManager.TYPE_WIFI);
        a = AppHost.launch();
        // After reset no kettle is saved, so even with Wi-Fi up the panel shows no-kettle and the
        // failed-link icon.
        assertEquals(a.getString(R.string.status_nokettle), panel("statusText"));
        assertEquals(R.drawable.connect_faild, icon());
        // Boil without a kettle only shows a toast, which appears after a serve.
        a.findViewById(R.id.boil).performClick();
        AppHost.serve();
        assertEquals(a.getString(R.string.str_activity_nokettle), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savedKettleIsFoundByUdpSearchAndLinkedOverWifiThenThroughTheServerOnMobileData() throws Exception {
        startLinked(PASSWORD);
        assertEquals("127.0.0.1", KettleListManager.getInstance(a).getActivateKettle().getIp());
        waitFor("kettle report shown", () -> a.getString(R.string.STATUS_STR_IDLE).equals(panel("statusText")));
        assertEquals(R.drawable.connect_success_via_wifi, icon());
        assertEquals(kettle.getTemperature(), panel("finalTemperatureValue"));

        // AppHost hands the sticky broadcast to each receiver only once, so the switch to mobile
        // data is announced with an explicit broadcast.
        AppHost.setNetwork(ConnectivityManager.TYPE_MOBILE);
        AppHost.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Link type 2 is the link through the server; the icon changes after the link, so it gets
        // its own wait.
        waitFor("linked through the server", () -> linkType() == 2);
        waitFor("internet icon", () -> icon() == R.drawable.connect_success_via_internet);
    }

    /** The kettle acked the command (the run is in the use history) and the going panel shows. */
    void going(HisRecordListManager history, int records) throws Exception {
        // records is the absolute count expected: each accepted command adds one history record,
        // and the abort area shows while the run goes on.
        waitFor("going", () -> history.getHisRecordCount() == records && shown(R.id.area_info_abort));
    }

    /** Back to idle, once the kettle's last reports have landed. */
    void idle() throws Exception {
        waitFor("idle", () -> kettle.getStatus() == 0 && shown(R.id.area_action_menubar));
        // Then 400 ms of serving lets reports still in flight land, so a late report cannot change
        // the screen after the check.
        for (long end = System.currentTimeMillis() + 400; System.currentTimeMillis() < end; Thread.sleep(1)) {
            AppHost.serve();
        }
        // Checked again after those reports: both the menubar and the app's own status must be
        // idle.
        waitFor("idle", () -> shown(R.id.area_action_menubar) && MyApplication.getMyApp().curWorkingInfo.CurStatus.StatusType == 0);
    }

    @Test
    public void boilKeepWarmTimingAndAbortFollowTheKettle() throws Exception {
        startLinked(PASSWORD);
        HisRecordListManager history = HisRecordListManager.getInstance(a);
        // Baseline count; every command below adds one record, so the expectations go from records
        // + 1 up to records + 5.
        int records = history.getHisRecordCount();

        // boil now: going panel, then idle again once boiled
        a.findViewById(R.id.boil).performClick();
        // Boil now shows 100℃ and no purify time on the going panel.
        going(history, records + 1);
        assertEquals(a.getString(R.string.modename_boil), text(R.id.tv_going_mode_name));
        assertEquals("100℃", text(R.id.tv_going_hold_temperature));
        assertEquals(a.getString(R.string.str_activity_no_purify), text(R.id.tv_going_purify_time));
        idle();
        // After boiling, the panel settles on 100.
        assertEquals(100, panel("finalTemperatureValue"));

        // keep warm at 60, boiled first, purify 2 minutes
        AlertDialog keep = open(a.findViewById(R.id.keep));
        ((WheelView) keep.findViewById(R.id.keep_temp_wheel_view)).setCurrentItem(20);
        ((CheckSwitchButton) keep.findViewById(R.id.keep_temp_is_boil)).setChecked(true);
        // Keep wheel index 20 gives 60℃, and index 0 would be 40℃. With boil checked, the purify
        // row opens its own dialog on top of the keep dialog.
        AlertDialog purify = open(keep.findViewById(R.id.keep_temp_purifytime));
        ((WheelView) purify.findViewById(R.id.wheel_view)).setCurrentItem(2);
        ok(purify);
        // The purify dialog writes 2 and the minute unit back into the keep dialog before that
        // dialog is confirmed.
        assertEquals("2" + a.getString(R.string.str_minute), ((TextView) keep.findViewById(R.id.keep_temp_purifytime)).getText().toString());
        ok(keep);
        going(history, records + 2);
        assertEquals(a.getString(R.string.modename_keep), text(R.id.tv_going_mode_name));
        assertEquals("60℃", text(R.id.tv_going_hold_temperature));
        assertEquals("2" + a.getString(R.string.str_minute), text(R.id.tv_going_purify_time));
        assertTrue(kettle.describe(), kettle.describe().contains("boil 1, purify 2"));
        // Stop aborts the keep-warm run; idle waits for both sides to settle before the next
        // command.
        a.findViewById(R.id.btn_heatwater_stop).performClick();
        idle();

        // keep warm without boiling first: no purify time is sent
        keep = open(a.findViewById(R.id.keep));
        ((CheckSwitchButton) keep.findViewById(R.id.keep_temp_is_boil)).setChecked(false);
        ok(keep);
        going(history, records + 3);
        // With boil off, the command carries boil 0 and purify 0, though the previous keep dialog
        // had set 2 minutes.
        assertTrue(kettle.describe(), kettle.describe().contains("boil 0, purify 0"));
        assertEquals(a.getString(R.string.str_activity_no_purify), text(R.id.tv_going_purify_time));
        a.findViewById(R.id.btn_heatwater_stop).performClick();
        idle();

        // heat at a time set on the wheels, change the time, abort
        a.findViewById(R.id.enter_leave_timing).performClick();
        // The timing area shows; the pause and serve let the wheels finish their first roll before
        // they are set.
        assertTrue(shown(R.id.area_timingtime));
        Thread.sleep(200);
        AppHost.serve();
        // Two hours ahead of now, wrapping past midnight: at 23 h this gives 1.
        int hour = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 2) % 24;
        ((WheelView) a.findViewById(R.id.wheel_view_hour)).setCurrentItem(hour);
        ((WheelView) a.findViewById(R.id.wheel_view_minute)).setCurrentItem(5);
        a.findViewById(R.id.boil).performClick();
        going(history, records + 4);
        assertEquals(String.format("%02d:05", hour), text(R.id.tv_going_timing_time));
        assertEquals(4, kettle.getStatus());

        // The first progress dialog holds the UI thread while Robolectric loads its classes, far
        // longer than on a phone: load them now, so the screen keeps pace with the kettle.
        ProgressDialog warm = new ProgressDialog(a);
        warm.setIndeterminate(true);
        warm.show();
        warm.dismiss();
        // Clicking the shown timing time opens the change dialog, where minute index 35 sets the
        // minutes to 35.
        AlertDialog change = open(a.findViewById(R.id.tv_going_timing_time));
        ((WheelView) change.findViewById(R.id.dialog_wheel_view_minute)).setCurrentItem(35);
        // OK sends the abort; then the UI thread stays busy for half a second, as on a slow phone
        change.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Tasks run one at a time only until the progress dialog is posted, so the looper stops
        // right after OK has sent the abort.
        while (!(ShadowDialog.getLatestDialog() instanceof ProgressDialog)) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // Half a second with the looper still plays the busy UI thread. The new timed command must
        // still go out, as the fifth record and timing HH:35 show.
        Thread.sleep(500);
        going(history, records + 5);
        assertTrue(kettle.describe(), kettle.describe().contains(String.format("timing %02d:35", hour)));
        waitFor("new time shown", () -> String.format("%02d:35", hour).equals(text(R.id.tv_going_timing_time)));

        a.findViewById(R.id.btn_heatwater_stop).performClick();
        idle();
    }

    @Test
    public void wrongStoredPasswordOffersToRegisterAgain() throws Exception {
        startLinked("654321");
        a.findViewById(R.id.boil).performClick();
        waitFor("password dialog", () -> dialog() != null && dialog().isShowing());
        assertEquals(a.getString(R.string.str_activity_execute_faild_pwd_error), shadowOf(dialog()).getMessage().toString());
        // Confirming the dialog starts the register activity, which is recorded on the activity's
        // shadow.
        ok(dialog());
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MyKettleRegisterConnectionActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void kettleEventsGiveHintsSosScreenAndNotificationsInTheBackground() throws Exception {
        startLinked(PASSWORD);
        ShadowSoundPool sounds = sounds();
        // Clears sounds played while linking, so only the event sounds count.
        sounds.clearPlayed();

        kettle.raiseEvent(5);
        waitFor("boiled hint", () -> sounds.wasResourcePlayed(R.raw.zhufei));
        ok(open(a.findViewById(R.id.keep)));
        waitFor("keep-warm hint", () -> sounds.wasResourcePlayed(R.raw.enter_keep));

        // Event 9 sets mSOSInfo.isSOS and asks for an activity, which follow opens. It must be
        // SOSActivity, and its button finishes it.
        kettle.raiseEvent(9);
        waitFor("SOS screen asked for", () -> MyApplication.getMyApp().mSOSInfo.isSOS);
        Activity sos = AppHost.follow(a);
        assertTrue(sos instanceof SOSActivity);
        sos.findViewById(R.id.btn_I_know).performClick();
        assertTrue(sos.isFinishing());

        // The app's process is reported as cached, so the app counts as being in the background.
        ActivityManager am = (ActivityManager) AppHost.app().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo(AppHost.app().getPackageName(), 1, null);
        p.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(am).setProcesses(Collections.singletonList(p));
        sounds.clearPlayed();
        // Event 4 must then post exactly one notification, titled EVENT_STR_SISHUI, and play no
        // R.raw.dealwater sound.
        kettle.raiseEvent(4);
        NotificationManager nm = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("notification", () -> shadowOf(nm).getAllNotifications().size() == 1);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(a.getString(R.string.EVENT_STR_SISHUI), shadowOf(n).getContentTitle().toString());
        assertFalse(sounds.wasResourcePlayed(R.raw.dealwater));
    }

    @Test
    public void menuButtonOpensSideMenuAndBackClosesItThenAsksASecondBack() throws Exception {
        AppHost.setNetwork(ConnectivityManager.TYPE_WIFI);
        a = AppHost.launch();
        a.findViewById(R.id.sidemenu).performClick();
        assertTrue(MyApplication.getMyApp().getSlidingMenu().isMenuShowing());
        ListView rows = (ListView) a.findViewById(android.R.id.list);
        assertEquals(5, rows.getAdapter().getCount());
        int[] titles = {R.string.str_sidebar_menuitem_mykettle, R.string.str_sidebar_menuitem_aboutus,
                R.string.str_sidebar_menuitem_versionupdate, R.string.str_sidebar_menuitem_scancode,
                R.string.str_sidebar_menuitem_userscore};
        for (int i = 0; i < 5; i++) {
            // Rows come from the adapter with no recycled view, so they are checked without being
            // laid out.
            View row = rows.getAdapter().getView(i, null, rows);
            assertEquals(a.getString(titles[i]), ((TextView) row.findViewById(R.id.row_title)).getText().toString());
        }

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // With the menu open, back only closes it and reports the key as handled.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertFalse(MyApplication.getMyApp().getSlidingMenu().isMenuShowing());
        // The second back only toasts the exit hint and starts nothing. A third back starts the
        // HOME intent.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        AppHost.serve();
        assertEquals(a.getString(R.string.str_activity_exit_app), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(a).getNextStartedActivity());
        a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        Intent home = shadowOf(a).getNextStartedActivity();
        assertNotNull(home);
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void kettleGoneShowsNotConnectedAndRelinksWhenBack() throws Exception {
        startLinked(PASSWORD);
        kettle.stop();
        waitFor("not connected", () -> a.getString(R.string.status_noconnect).equals(panel("statusText")) && icon() == R.drawable.connect_faild);
        kettle = new KettleStandIn(ID, PASSWORD, 2);
        kettle.start();
        assertTrue(AppHost.waitFor(30000, () -> linkType() == 1));
        waitFor("wifi icon", () -> icon() == R.drawable.connect_success_via_wifi);
    }

    @Test
    public void choosingAKettleThenClosingTheScreenDuringTheLinkDismissesTheDialogWithoutACrash() throws Exception {
        AppHost.saveActiveKettle(ID, "127.0.0.2", PASSWORD);
        AppHost.setNetwork(ConnectivityManager.TYPE_WIFI);
        // Built directly instead of through launch, so the controller can later pause, stop and
        // destroy it.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        AppHost.serve();
        SidebarMenuFragment menu = (SidebarMenuFragment) c.get().getSupportFragmentManager().findFragmentById(R.id.sidebar_menu_frame_replace);
        AtomicReference<Throwable> crash = new AtomicReference<Throwable>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Crashes on the fragment's worker threads land in this handler instead of ending the run;
        // the old handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash.set(e));
        try {
            // Gives the fragment the result of choosing kettle 0 under request code 0x99. That
            // starts the link and shows a progress dialog.
            menu.onActivityResult(0x99, Activity.RESULT_OK, new Intent().putExtra("KETTLE_INDEX", 0));
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress.isShowing());
            Thread.sleep(200); // the link thread has begun: its link-change broadcasts wait on the looper
            c.pause().stop().destroy();
            // Worker threads are found by class name: nested or anonymous classes of
            // SidebarMenuFragment, whose names start with its name followed by $.
            String worker = SidebarMenuFragment.class.getName() + "$";
            waitFor("link attempt over", () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getClass().getName().startsWith(worker)));
            // No crash may have been caught, and the progress dialog must be gone after the
            // activity was destroyed.
            assertEquals(null, crash.get());
            assertFalse(progress.isShowing());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void panelStopsItsTimerWhenTakenOffTheScreenAndAnimatesWhenBack() throws Exception {
        AppHost.setNetwork(ConnectivityManager.TYPE_WIFI);
        a = AppHost.launch();
        WaterPanelView panel = (WaterPanelView) a.findViewById(R.id.panel_view);
        // The panel's timer is read before the panel is removed.
        Timer timer = (Timer) panel("InterfaceUpdateTimer");
        ViewGroup parent = (ViewGroup) panel.getParent();
        int at = parent.indexOfChild(panel);
        // Detaching must cancel the timer. java.util.Timer rejects schedule after cancel with
        // IllegalStateException, which is what the catch expects.
        parent.removeView(panel);
        try {
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                }
            }, 0);
            fail("the panel's timer still runs");
        } catch (IllegalStateException e) {
            // cancelled
        }
        // Reattached at the same index. setTemperatureValue(50, true) must bring
        // curTemperatureValue to 50, which needs a running timer again.
        parent.addView(panel, at);
        panel.setTemperatureValue(50, true);
        waitFor("animated to 50", () -> Integer.valueOf(50).equals(panel("curTemperatureValue")));
    }
}
