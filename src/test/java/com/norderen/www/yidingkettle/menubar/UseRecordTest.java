/*
 * Drives UseRecordActivity under Robolectric against a KettleStandIn kettle on the loopback
 * address. Each test seeds the history, either through HisRecordListManager or by running the main
 * screen. It then launches MainActivity via AppHost, opens the record screen from the bottom
 * button, and checks what the screen shows or what reaches the kettle. Results are read back from
 * the kettle's getters, the history count, toasts and dialogs. AppHost.reset runs before each
 * test, and AppHost.shutdown plus kettle.stop run after it.
 */
package com.norderen.www.yidingkettle.menubar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norderen.www.yidingkettle.AppHost;
import com.norderen.www.yidingkettle.MainActivity;
import com.norderen.www.yidingkettle.MyApplication;
import com.norderen.www.yidingkettle.R;
import com.norderen.www.yidingkettle.manager.HisRecordListManager;
import com.norderen.www.yidingkettle.model.HisRecordObject;
import com.norderen.www.yidingkettle.my_view.WheelView.WheelView;
import com.norderen.www.yidingkettle.sidebar_menu.MyKettleRegisterConnectionActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import kettle.KettleStandIn;

/** The use record screen, opened from the main screen's use-record button, against the kettle stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UseRecordTest {
    /**
     * ID and PWD are the kettle id and the password the KettleStandIn is started with; linkedApp
     * may store a different password so that commands are refused.
     */
    private static final String ID = "0A0B0C0D0E", PWD = "123456";
    /**
     * Stays null in tests that never call linkedApp, which is why tearDown checks it.
     */
    private KettleStandIn kettle;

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

    private static HisRecordListManager history() {
        // Looked up on every call rather than kept in a field, so it always uses whatever
        // AppHost.app() returns in the running test.
        return HisRecordListManager.getInstance(AppHost.app());
    }

    /** A tea record: mode 7 at 85℃, boiled first with 2 minutes of purify, then kept warm. */
    private static void saveTeaRecord() {
        history().append(new HisRecordObject(HisRecordObject.ACTION_TYPE_IMMEDI, (short) 7, "绿茶", (byte) 1, (byte) 2,
                (byte) 85, (byte) 1, "00:00", "lv_cha.png", "2026-12-15 08:00:00", "00:00"));
        // Submitted before the app is launched. In runAgainNow the count then goes from 1 to 2, so
        // this record sits at index 0 and a run started from it lands at index 1.
        history().submit();
    }

    /** The app started on Wi-Fi with a saved kettle that the stand-in plays, once it is linked. */
    private MainActivity linkedApp(String storedPassword) throws Exception {
        // The third argument is the protocol version, as startKettle in KettleLinkTest passes it;
        // a password other than PWD stored below makes the kettle refuse.
        kettle = new KettleStandIn(ID, PWD, 2);
        kettle.start();
        AppHost.saveActiveKettle(ID, "127.0.0.1", storedPassword);
        AppHost.setNetwork(ConnectivityManager.TYPE_WIFI);
        MainActivity main = AppHost.launch();
        // Waits up to 15 s for the Wi-Fi LAN link type; without it, a run-again click could meet
        // the no-link branch instead.
        assertTrue(AppHost.waitFor(15000, () -> MyApplication.getMyApp().getKettleTcpLinkType() == MyApplication.KETTLE_TCPLINK_TYPE_WIFILAN));
        return main;
    }

    private static UseRecordActivity openRecords(MainActivity main) throws Exception {
        main.findViewById(R.id.btn_bottom_userecord).performClick();
        // AppHost.follow yields the activity the click started; the cast fails if the button
        // opened anything else.
        return (UseRecordActivity) AppHost.follow(main);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String panelText(UseRecordActivity a) throws Exception {
        // statusText is read by reflection from the panel view's own class; the tests compare it
        // with the no-record string or the shown mode name.
        Field f = a.findViewById(R.id.hisrecord_panel_view).getClass().getDeclaredField("statusText");
        f.setAccessible(true);
        return (String) f.get(a.findViewById(R.id.hisrecord_panel_view));
    }

    /** The white indicator's number, 0 if none; the indicators of absent records must stay hidden. */
    private static int whiteIndicator(UseRecordActivity a, int records) {
        int white = 0;
        // Assumes the ten indicator ids are consecutive from R.id.indicate1. With records = 2,
        // indicators 1 and 2 must be visible and 3 to 10 gone. If the second was created from
        // indicate_white, the result is 2; if several were, the highest number wins.
        for (int i = 1; i <= 10; i++) {
            ImageView v = (ImageView) a.findViewById(R.id.indicate1 + i - 1);
            assertEquals(i <= records ? View.VISIBLE : View.GONE, v.getVisibility());
            if (i <= records && shadowOf(v.getDrawable()).getCreatedFromResId() == R.drawable.indicate_white) {
                white = i;
            }
        }
        return white;
    }

    private static void swipe(View v, float fromX, float toX) {
        // One down time, with events 20 ms apart: down at fromX, a move halfway, up at toX, all at
        // y 100. Going from 250 to 50 pages from the newest record to the older one, and 50 to 250
        // pages back.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 100, 0));
    }

    private boolean idle(MainActivity main) {
        // Both must hold before the next command: the kettle reports status 0, and the main screen
        // shows its action menubar again.
        return kettle.getStatus() == 0 && main.findViewById(R.id.area_action_menubar).getVisibility() == View.VISIBLE;
    }

    private static String toast() {
        // Null when no toast has been shown yet.
        return ShadowToast.getTextOfLatestToast() == null ? null : ShadowToast.getTextOfLatestToast().toString();
    }

    @Test
    public void twoMainScreenRunsArePagedNewestFirst() throws Exception {
        MainActivity main = linkedApp(PWD);
        // With empty history, the panel shows the no-record text and every indicator stays gone.
        UseRecordActivity empty = openRecords(main);
        assertEquals(empty.getString(R.string.str_activity_norecord), panelText(empty));
        assertEquals(0, whiteIndicator(empty, 0));
        empty.findViewById(R.id.tv_back).performClick();

        main.findViewById(R.id.boil).performClick();
        // Also waiting for idle keeps the keep command from reaching a kettle that is still busy
        // boiling.
        assertTrue(AppHost.waitFor(10000, () -> history().getHisRecordCount() == 1 && idle(main)));
        main.findViewById(R.id.keep).performClick();
        // Keep asks for confirmation in an alert dialog, and only its positive button sends the
        // command.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Status 2 is what the kettle reports while keeping warm; the second record exists by
        // then.
        assertTrue(AppHost.waitFor(10000, () -> history().getHisRecordCount() == 2 && kettle.getStatus() == 2));
        main.findViewById(R.id.btn_heatwater_stop).performClick();
        assertTrue(AppHost.waitFor(10000, () -> idle(main)));

        // The newest run (keep) is shown first and lights indicator 2, so pages go newest first
        // while indicators count from the oldest.
        UseRecordActivity records = openRecords(main);
        assertEquals(main.getString(R.string.modename_keep), text(records, R.id.tv_mode_name));
        assertEquals(main.getString(R.string.modename_keep), panelText(records));
        assertEquals(2, whiteIndicator(records, 2));
        swipe(records.findViewById(R.id.hisrecord_panel_view), 250, 50);
        assertEquals(main.getString(R.string.modename_boil), text(records, R.id.tv_mode_name));
        assertEquals("100℃", text(records, R.id.tv_hold_temperature));
        // The older page shows the begin time stored in the first record, index 0.
        assertEquals(history().getHisRecord(0).getBeginTime(), text(records, R.id.tv_begintime));
        assertEquals(1, whiteIndicator(records, 2));
        swipe(records.findViewById(R.id.hisrecord_panel_view), 50, 250);
        assertEquals(main.getString(R.string.modename_keep), text(records, R.id.tv_mode_name));
        assertEquals(2, whiteIndicator(records, 2));
    }

    @Test
    public void runAgainNowHeatsWithTheRecordAndReturnsToTheMainScreen() throws Exception {
        saveTeaRecord();
        MainActivity main = linkedApp(PWD);
        UseRecordActivity records = openRecords(main);
        // The record's purify value of 2 is shown followed by the minute unit.
        assertEquals("2" + main.getString(R.string.str_minute), text(records, R.id.tv_purify_time));
        records.findViewById(R.id.action_run_again).performClick();

        // The screen finishes only after the kettle has taken the command.
        assertTrue(AppHost.waitFor(10000, () -> records.isFinishing()));
        // 0xC0 is the code heatNow in KettleLinkTest sends with an immediate heat frame.
        assertEquals(0xC0, kettle.getLastCmd());
        assertEquals(7, kettle.getModeId());
        assertEquals(85, kettle.getDestTemperature());
        assertTrue(kettle.describe(), kettle.describe().contains("keep 1, boil 1, purify 2"));
        // Running again appends a copy, so the record now appears at both index 0 and index 1.
        assertEquals(2, history().getHisRecordCount());
        assertEquals("绿茶", history().getHisRecord(1).getName());
    }

    @Test
    public void runAgainAtATimeOnTheWheelsSendsThatTime() throws Exception {
        saveTeaRecord();
        UseRecordActivity records = openRecords(linkedApp(PWD));
        records.findViewById(R.id.action_purify_again).performClick();
        // Served once so the time dialog is up before getLatestAlertDialog reads it.
        AppHost.serve();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((WheelView) dialog.findViewById(R.id.wheel_view_hour)).setCurrentItem(7);
        ((WheelView) dialog.findViewById(R.id.wheel_view_minute)).setCurrentItem(5);
        // Wheel items 7 and 5 produce 07:05, so the item index equals the hour and the minute.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(AppHost.waitFor(10000, () -> records.isFinishing()));
        // A timed run goes out as 0xC1 instead of 0xC0, and the appended record keeps the chosen
        // time.
        assertEquals(0xC1, kettle.getLastCmd());
        assertTrue(kettle.describe(), kettle.describe().contains("timing 07:05"));
        assertEquals("07:05", history().getHisRecord(1).getTimingTime());
    }

    @Test
    public void withoutRecordKettleOrLinkTheScreenSaysSo() throws Exception {
        // No network and no saved kettle. The refusals come in the order tested: first no record,
        // then no kettle, then a saved kettle that cannot be reached.
        AppHost.setNetwork(AppHost.NO_NETWORK);
        MainActivity main = AppHost.launch();
        assertEquals(main.getString(R.string.str_activity_norecord), runAgainRefused(main));
        saveTeaRecord();
        assertEquals(main.getString(R.string.str_activity_nokettle), runAgainRefused(main));
        AppHost.saveActiveKettle(ID, "127.0.0.1", PWD);
        assertEquals(main.getString(R.string.str_activity_noconnect), runAgainRefused(main));
    }

    /** Opens the use record, runs the shown record again and goes back; the message it gave. */
    private static String runAgainRefused(MainActivity main) throws Exception {
        // Each call opens a fresh record screen, so it sees the history and kettle as they are at
        // that moment.
        UseRecordActivity records = openRecords(main);
        records.findViewById(R.id.action_run_again).performClick();
        AppHost.serve();
        // A refused run leaves the screen open; going back returns to the main screen for the next
        // call.
        assertFalse(records.isFinishing());
        records.findViewById(R.id.tv_back).performClick();
        return toast();
    }

    @Test
    public void wrongPasswordOffersToRegisterAgain() throws Exception {
        saveTeaRecord();
        // The app stores 654321 while the kettle expects PWD, so the link comes up but commands
        // are refused.
        UseRecordActivity records = openRecords(linkedApp("654321"));
        records.findViewById(R.id.action_run_again).performClick();
        // Polls for an alert owned by this record screen, not the latest dialog of any activity.
        assertTrue(AppHost.waitFor(10000, () -> dialogOf(records) != null));
        AlertDialog dialog = dialogOf(records);
        assertEquals(records.getString(R.string.str_activity_execute_faild_pwd_error), shadowOf(dialog).getMessage().toString());
        // Drains earlier started intents, so the read after the click sees only the one the dialog
        // starts.
        while (shadowOf(records).getNextStartedActivity() != null) {
            // what the app started before (the update check's screen) is not looked at here
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.serve();
        Intent next = shadowOf(records).getNextStartedActivity();
        assertEquals(MyKettleRegisterConnectionActivity.class.getName(), next.getComponent().getClassName());
        // The kettle_id extra carries the id as bytes; hex-encoded, it equals the lowercased ID.
        assertEquals(ID.toLowerCase(), bytesHex(next.getByteArrayExtra("kettle_id")));
        assertFalse(records.isFinishing());
        // The refused run appended nothing, so only the seeded record remains.
        assertEquals(1, history().getHisRecordCount());
    }

    @Test
    public void aKettleBusyWithARunIsReported() throws Exception {
        saveTeaRecord();
        MainActivity main = linkedApp(PWD);
        UseRecordActivity records = openRecords(main);
        // meanwhile the kettle starts keeping warm (here the main screen below starts it, as another phone would)
        main.findViewById(R.id.keep).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // keeping warm: by then the app has the ack of its keep command and can send the next one
        assertTrue(AppHost.waitFor(10000, () -> kettle.getStatus() == 2));

        records.findViewById(R.id.action_run_again).performClick();
        // The busy refusal arrives as a toast.
        assertTrue(AppHost.waitFor(10000, () -> main.getString(R.string.str_activity_execute_faild_going).equals(toast())));
        assertFalse(records.isFinishing());
        // The two records are the seeded one and the main screen's keep run; the refused run adds
        // none.
        assertEquals(2, history().getHisRecordCount());
    }

    /** The dialog the activity shows now, if any. */
    private static AlertDialog dialogOf(Activity a) {
        AlertDialog found = null;
        // Scans every dialog Robolectric has shown and keeps the last one that is still showing,
        // is an AlertDialog, and whose context wraps this activity. Dialogs of other activities
        // are skipped, and the result is null when nothing matches.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d instanceof AlertDialog && ((ContextWrapper) d.getContext()).getBaseContext() == a) {
                found = (AlertDialog) d;
            }
        }
        return found;
    }

    private static String bytesHex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            // For a Byte argument, %02x gives exactly two lowercase hex digits, negative values
            // included, so 0x0A becomes 0a.
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }
}
