/*
 * Drives the side menu's kettle pages through Robolectric against a KettleStandIn on the loopback
 * address, which answers only to ID with PASSWORD. Each test starts from a reset AppHost on Wi-Fi
 * and seeds KettleListManager through save() when it needs registered kettles. It then launches
 * MainActivity and walks from page to page with AppHost.follow, which hands back the activity the
 * previous page started. The helpers click rows and buttons and read back the toast, dialog or
 * list state the app leaves. linked() and the KettleStandIn's own getters confirm what reached the
 * network side, and tearDown shuts AppHost down before it stops the kettle.
 */
package com.norderen.www.yidingkettle.sidebar_menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norderen.www.yidingkettle.AppHost;
import com.norderen.www.yidingkettle.MainActivity;
import com.norderen.www.yidingkettle.MyApplication;
import com.norderen.www.yidingkettle.R;
import com.norderen.www.yidingkettle.manager.KettleListManager;
import com.norderen.www.yidingkettle.model.KettleObject;
import com.norderen.www.yidingkettle.tool_utils.TypeConverter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

import kettle.KettleStandIn;

/** The side menu's 'my kettle': the kettle list, kettle info and password, adding a kettle; against the kettle stand-in. */
@RunWith(RobolectricTestRunner.class)
public class KettleManagementTest {
    /**
     * ID is the only id the running KettleStandIn owns. OTHER is a second id that no running
     * kettle owns, so a link or registration aimed at it fails. PASSWORD is the kettle's starting
     * password and also the one save() records.
     */
    private static final String ID = "0A0B0C0D0E", OTHER = "0102030405", PASSWORD = "123456";
    /**
     * Null until startKettle(), so tearDown stops only a kettle that a test started. The
     * smart-config test starts it only after its search has found nothing.
     */
    private KettleStandIn kettle;
    private MyApplication app;

    @Before
    public void setUp() throws Exception {
        // Every test starts from a reset host on a Wi-Fi network. A test that needs mobile data
        // switches the network itself before launching.
        AppHost.reset();
        AppHost.setNetwork(ConnectivityManager.TYPE_WIFI);
        app = MyApplication.getMyApp();
    }

    @After
    public void tearDown() {
        AppHost.shutdown();
        if (kettle != null) kettle.stop();
    }

    private void startKettle() throws Exception {
        kettle = new KettleStandIn(ID, PASSWORD, 2);
        kettle.start();
    }

    /** Kettles as earlier registrations on this Wi-Fi left them; the first one is active. */
    private void save(String... ids) {
        KettleListManager list = KettleListManager.getInstance(app);
        for (String id : ids) {
            KettleObject k = new KettleObject();
            k.setId(id);
            // The name is "壶" plus the id's last two characters. ID "0A0B0C0D0E" gives
            // substring(8) = "0E", so the name is "壶0E", which the info test expects to find in
            // its name field.
            k.setName("壶" + id.substring(8));
            k.setAppName("我的手机");
            k.setIp("127.0.0.1");
            // Each kettle carries the SSID the app reports right now, so it counts as registered
            // on the network the test runs on.
            k.setSSID(app.getWifiSSID());
            k.setPassword(PASSWORD);
            k.setKettleVersion((byte) 2);
            list.appendKettle(k);
        }
        // Index 0 becomes active, so the order of the ids decides which kettle the app links to at
        // launch. save(OTHER, ID) makes OTHER active, and that link fails because only ID is
        // listening.
        list.setActivateKettle(0);
    }

    private boolean linked() throws Exception {
        // Both sides must agree within 8 seconds: the app reports link type 1, and the
        // KettleStandIn counts exactly one connection. A leftover second connection fails the wait
        // as surely as none at all.
        return AppHost.waitFor(8000, () -> app.getKettleTcpLinkType() == 1 && kettle.getConnectionCount(false) == 1);
    }

    private static MyKettleActivity openMyKettle(MainActivity main) throws Exception {
        // Opens the side menu and clicks its first row, which starts the kettle list. The cast
        // below throws if any other page was started instead.
        main.findViewById(R.id.sidemenu).performClick();
        ListView menu = ((ListFragment) main.getSupportFragmentManager().findFragmentById(R.id.sidebar_menu_frame_replace)).getListView();
        menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
        return (MyKettleActivity) AppHost.follow(main);
    }

    private static View row(Activity a, int listId, int i) {
        ListView lv = (ListView) a.findViewById(listId);
        // Builds a fresh row from the adapter at position i rather than reading an on-screen
        // child, so it reflects the adapter's current data even for rows that were never laid out.
        return lv.getAdapter().getView(i, null, lv);
    }

    private static void assertRow(MyKettleActivity list, int i, int color, int icon, int info) {
        View row = row(list, R.id.lv_kettle_list, i);
        // Blue marks the active kettle's name and black the others. The status icon is compared by
        // the resource id it was inflated from, for example connect_faild or wifi.
        assertEquals(color, ((TextView) row.findViewById(R.id.list_item_kettle_name)).getCurrentTextColor());
        assertEquals(icon, shadowOf(((ImageView) row.findViewById(R.id.iv_connect_status)).getDrawable()).getCreatedFromResId());
        assertEquals(info, row.findViewById(R.id.iv_kettle_info).getVisibility());
    }

    private static AlertDialog longPress(MyKettleActivity list, int i) {
        ListView lv = (ListView) list.findViewById(R.id.lv_kettle_list);
        // Calls the long-click listener directly with a freshly built row. The latest AlertDialog
        // is then the options dialog that the long press opened.
        lv.getOnItemLongClickListener().onItemLongClick(lv, row(list, R.id.lv_kettle_list, i), i, 0);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static MyKettleInfoActivity openInfo(MainActivity main) throws Exception {
        MyKettleActivity list = openMyKettle(main);
        // Clicks the info icon of row 0, so the kettle to inspect must be first in the list.
        row(list, R.id.lv_kettle_list, 0).findViewById(R.id.iv_kettle_info).performClick();
        return (MyKettleInfoActivity) AppHost.follow(list);
    }

    private static MyKettleSearchActivity openSearch(MyKettleActivity list) throws Exception {
        // The add button first opens a preparation page; that page's get-ready button then starts
        // the search page.
        list.findViewById(R.id.tv_right).performClick();
        Activity ready = AppHost.follow(list);
        ready.findViewById(R.id.btn_get_ready).performClick();
        return (MyKettleSearchActivity) AppHost.follow(ready);
    }

    private static boolean started(Activity a) throws Exception {
        // True once the activity has started any page within 8 seconds. The caller checks which
        // page it is through AppHost.follow.
        return AppHost.waitFor(8000, () -> shadowOf(a).peekNextStartedActivity() != null);
    }

    /** Types into the fields, presses the button; returns the toast it gave. */
    private static String submit(Activity a, int button, int[] fields, String... values) throws Exception {
        // Clearing the toast record first means the wait below ends only on a toast raised by this
        // press, not on one left from an earlier step.
        ShadowToast.reset();
        // values must have at least fields.length entries; field i receives values[i].
        for (int i = 0; i < fields.length; i++) ((EditText) a.findViewById(fields[i])).setText(values[i]);
        a.findViewById(button).performClick();
        // The wait's outcome is not checked. If no toast appears, the returned text fails the
        // caller's assertEquals instead.
        AppHost.waitFor(6000, () -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    private static final int[] PASSWORD_FIELDS = {R.id.et_old_password, R.id.et_new_password1, R.id.et_new_password2};
    private static final int[] REGISTER_FIELDS = {R.id.kettle_name, R.id.app_user_name, R.id.comm_password};

    /** A second kettle on the Wi-Fi answers the search (at 127.0.0.1, where only the stand-in listens). */
    private static boolean answerSearch(String idHex) {
        // The frame is 13 bytes. Bytes 0 and 1 hold 2, and bytes 2 to 6 take the first five bytes
        // converted from the hex id. Bytes 7 to 10 read 127, 0, 0, 1, and the last two carry a
        // checksum.
        byte[] f = new byte[13];
        f[0] = 2;
        f[1] = 2;
        System.arraycopy(TypeConverter.HexString2Bytes(idHex), 0, f, 2, 5);
        f[7] = 127;
        f[10] = 1;
        // CRC-16 with start value 0xFFFF and the reflected polynomial 0xA001 (the Modbus form),
        // taken over bytes 0 to 10 and shifting one bit at a time from the low end.
        int c = 0xFFFF;
        for (int i = 0; i < 11; i++) {
            c ^= f[i] & 0xFF;
            for (int k = 0; k < 8; k++) c = (c & 1) != 0 ? (c >>> 1) ^ 0xA001 : c >>> 1;
        }
        // The checksum is stored high byte first at index 11, then the low byte at index 12.
        f[11] = (byte) (c >> 8);
        f[12] = (byte) c;
        try (DatagramSocket s = new DatagramSocket()) {
            // A throwaway socket sends the single datagram to port 2003 on loopback and closes at
            // once.
            s.send(new DatagramPacket(f, f.length, InetAddress.getLoopbackAddress(), 2003));
        } catch (IOException e) {
            // An I/O failure is rethrown unchecked so the helper can be called inside a waitFor
            // lambda.
            throw new UncheckedIOException(e);
        }
        // Always false. In a waitFor condition it therefore sends one answer on every poll, and
        // the wait ends only through the other half of the condition.
        return false;
    }

    @Test
    public void listMarksTheActiveKettleAndChoosingAnotherMakesItActiveAndLinksToIt() throws Exception {
        startKettle();
        // OTHER is listed first and becomes active, but only ID is served, so the link attempted
        // at launch fails.
        save(OTHER, ID);
        final boolean[] failed = {false};
        // The receiver is registered before launch so that the failure broadcast from the first
        // link attempt is not missed.
        app.mLocalBroadcastManager.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                failed[0] = true;
            }
        }, new IntentFilter("com.norderen.www.yidingkettle.ACTION_BRAODCAST_CONNECT_FAILURE"));
        MainActivity main = AppHost.launch();
        assertTrue(AppHost.waitFor(8000, () -> failed[0]));

        MyKettleActivity list = openMyKettle(main);
        // Row 0 (OTHER) is active and blue. Neither kettle is linked, so both rows show the failed
        // icon and hide the info icon.
        assertRow(list, 0, Color.BLUE, R.drawable.connect_faild, View.INVISIBLE);
        assertRow(list, 1, Color.BLACK, R.drawable.connect_faild, View.INVISIBLE);
        ((ListView) list.findViewById(R.id.lv_kettle_list)).performItemClick(row(list, R.id.lv_kettle_list, 1), 1, 0);
        // Choosing row 1 closes the list straight away and leaves a result behind.
        assertTrue(list.isFinishing());
        ShadowActivity shadowMain = shadowOf(main);
        // Robolectric does not route a finished activity's result back to its caller, so the
        // list's result code and intent are handed to MainActivity by hand. They are matched to
        // the intent MainActivity started for result.
        shadowMain.receiveResult(shadowMain.peekNextStartedActivityForResult().intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());

        // Handling that result makes ID the active kettle and links to it.
        assertTrue(linked());
        assertEquals(ID, KettleListManager.getInstance(app).getActivateKettle().getId());
        list = openMyKettle(main);
        // The order is unchanged: OTHER stays at row 0, now black. ID is at row 1, blue, with the
        // Wi-Fi icon and its info icon shown now that it is linked.
        assertRow(list, 0, Color.BLACK, R.drawable.connect_faild, View.INVISIBLE);
        assertRow(list, 1, Color.BLUE, R.drawable.wifi, View.VISIBLE);
    }

    @Test
    public void longPressRemovesOneKettleDroppingItsLinkOrAllAfterTheConfirmDialog() throws Exception {
        startKettle();
        // ID is saved first, so it is the active kettle and is linked at launch; the other two are
        // never served.
        save(ID, OTHER, "0203040506");
        MainActivity main = AppHost.launch();
        assertTrue(linked());
        MyKettleActivity list = openMyKettle(main);
        ListView lv = (ListView) list.findViewById(R.id.lv_kettle_list);
        KettleListManager kettles = KettleListManager.getInstance(app);

        // Removing the active, linked kettle shifts OTHER to index 0 and sets the link type to 0.
        // The KettleStandIn must then see its connection close within 3 seconds.
        longPress(list, 0).findViewById(R.id.remove_one).performClick();
        assertEquals(2, lv.getAdapter().getCount());
        assertEquals(OTHER, kettles.getKettle(0).getId());
        assertEquals(0, app.getKettleTcpLinkType());
        assertTrue(AppHost.waitFor(3000, () -> kettle.getConnectionCount(false) == 0));

        // Remove-all first asks for confirmation, so the two remaining kettles stay until the
        // dialog's positive button is pressed.
        longPress(list, 1).findViewById(R.id.remove_all).performClick();
        assertEquals(2, kettles.getKettleCount());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // serve() runs the work queued by the confirmation before the adapter count is read.
        AppHost.serve();
        assertEquals(0, lv.getAdapter().getCount());
        // The count is read again after AppHost.reset(), the same call setUp makes, so the empty
        // list has to outlast a reset and not only the shown list.
        AppHost.reset();
        assertEquals(0, KettleListManager.getInstance(app).getKettleCount());
    }

    @Test
    public void kettleInfoRenamesTheLinkedKettleAndRefusesAnEmptyName() throws Exception {
        startKettle();
        save(ID);
        MainActivity main = AppHost.launch();
        assertTrue(linked());
        MyKettleInfoActivity info = openInfo(main);
        // The name field opens with the saved name, "壶0E" from save().
        assertEquals("壶0E", ((EditText) info.findViewById(R.id.et_kettle_name)).getText().toString());

        // An empty name is refused with a toast, and the page stays open.
        assertEquals(info.getString(R.string.str_activity_kettlename_empty), submit(info, R.id.tv_right, new int[] {R.id.et_kettle_name}, ""));
        assertFalse(info.isFinishing());
        ((EditText) info.findViewById(R.id.et_kettle_name)).setText("客厅的壶");
        // A non-empty name is saved and the page finishes. After AppHost.reset() the stored kettle
        // still carries the new name.
        info.findViewById(R.id.tv_right).performClick();
        assertTrue(info.isFinishing());
        AppHost.reset();
        assertEquals("客厅的壶", KettleListManager.getInstance(app).getKettle(0).getName());
    }

    @Test
    public void passwordChangeChecksItsFieldsThenTheKettleTakesTheNewOneAndTheNextCommandUsesIt() throws Exception {
        startKettle();
        save(ID);
        MainActivity main = AppHost.launch();
        assertTrue(linked());
        MyKettleInfoActivity info = openInfo(main);
        // tb_modify_password opens the password page on top of the info page.
        info.findViewById(R.id.tb_modify_password).performClick();
        MyKettlePasswordActivity p = (MyKettlePasswordActivity) AppHost.follow(info);

        // The checks run in this order: wrong old password, empty new password, a five-character
        // new password, two new passwords that differ, and a new password equal to the old one.
        // Each gives its own toast.
        assertEquals(p.getString(R.string.str_activity_msg_oldpswd_error), submit(p, R.id.btn_confirm, PASSWORD_FIELDS, "654321", "abcdef", "abcdef"));
        assertEquals(p.getString(R.string.str_activity_msg_pswd_empty), submit(p, R.id.btn_confirm, PASSWORD_FIELDS, PASSWORD, "", "abcdef"));
        assertEquals(p.getString(R.string.str_activity_msg_newpswd_len_faild), submit(p, R.id.btn_confirm, PASSWORD_FIELDS, PASSWORD, "abcde", "abcde"));
        assertEquals(p.getString(R.string.str_activity_msg_newoldpswd_not_equal), submit(p, R.id.btn_confirm, PASSWORD_FIELDS, PASSWORD, "abcdef", "abcdeg"));
        assertEquals(p.getString(R.string.str_activity_msg_error_newoldpswd_equal), submit(p, R.id.btn_confirm, PASSWORD_FIELDS, PASSWORD, PASSWORD, PASSWORD));
        // None of the refused attempts reached the kettle, which still holds PASSWORD.
        assertEquals(PASSWORD, kettle.getPassword());

        // Once all checks pass, the kettle takes "abcdef", the page closes, and the stored active
        // kettle holds the same password.
        assertEquals(p.getString(R.string.str_activity_msg_pswd_modify_success), submit(p, R.id.btn_confirm, PASSWORD_FIELDS, PASSWORD, "abcdef", "abcdef"));
        assertTrue(p.isFinishing());
        assertEquals("abcdef", kettle.getPassword());
        assertEquals("abcdef", KettleListManager.getInstance(app).getActivateKettle().getPassword());
        // A boil command sent after the change must be accepted, turning the KettleStandIn's
        // status to 1 within 5 seconds.
        main.findViewById(R.id.boil).performClick();
        assertTrue(AppHost.waitFor(5000, () -> kettle.getStatus() == 1));
    }

    @Test
    public void addingAKettleNeedsWifiThenTheOneFoundIsCheckedRegisteredAndLinkedAsTheActiveKettle() throws Exception {
        startKettle();
        // On mobile data the add button only toasts; no page is started.
        AppHost.setNetwork(ConnectivityManager.TYPE_MOBILE);
        MainActivity main = AppHost.launch();
        MyKettleActivity list = openMyKettle(main);
        list.findViewById(R.id.tv_right).performClick();
        assertEquals(list.getString(R.string.str_activity_isnot_wifi), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(list).peekNextStartedActivity());

        AppHost.setNetwork(ConnectivityManager.TYPE_WIFI);
        // Back on Wi-Fi, the search finds the single running kettle.
        MyKettleSearchActivity search = openSearch(list);
        Thread.sleep(2500); // the UI thread is busy for the whole search: its list refreshes wait
        // With exactly one kettle found, the search goes straight to that kettle's registration
        // page, filled with its id.
        assertTrue(started(search));
        MyKettleRegisterConnectionActivity reg = (MyKettleRegisterConnectionActivity) AppHost.follow(search);
        assertEquals(ID, ((EditText) reg.findViewById(R.id.kettle_id)).getText().toString());
        // The field checks run in order: kettle name, phone name, password present, then password
        // length, where a five-character password is refused.
        assertEquals(reg.getString(R.string.str_activity_input_kettlename), submit(reg, R.id.btn_register, REGISTER_FIELDS, "", "我的手机", PASSWORD));
        assertEquals(reg.getString(R.string.str_activity_input_phonename), submit(reg, R.id.btn_register, REGISTER_FIELDS, "客厅", "", PASSWORD));
        assertEquals(reg.getString(R.string.str_activity_input_authpswd), submit(reg, R.id.btn_register, REGISTER_FIELDS, "客厅", "我的手机", ""));
        assertEquals(reg.getString(R.string.str_activity_authpswd_len_faild), submit(reg, R.id.btn_register, REGISTER_FIELDS, "客厅", "我的手机", "12345"));
        // getLastCmd still returning -1 shows that none of the refused attempts sent anything to
        // the kettle.
        assertEquals(-1, kettle.getLastCmd());
        // A wrong password is sent and refused by the kettle, and no kettle is saved.
        assertEquals(reg.getString(R.string.str_activity_registe_faild_pswd_error), submit(reg, R.id.btn_register, REGISTER_FIELDS, "客厅", "我的手机", "654321"));
        assertEquals(0, KettleListManager.getInstance(app).getKettleCount());

        ((EditText) reg.findViewById(R.id.app_user_name)).setText("厨房里的旧手机");
        ((EditText) reg.findViewById(R.id.comm_password)).setText(PASSWORD);
        // "客厅" is still in the kettle-name field from the last attempt. The seven-character phone
        // name is stored as its first six characters, "厨房里的旧手".
        reg.findViewById(R.id.btn_register).performClick();
        assertTrue(started(reg));
        // A successful registration returns to MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(reg).getNextStartedActivity().getComponent().getClassName());
        KettleObject k = KettleListManager.getInstance(app).getActivateKettle();
        assertEquals(ID, k.getId());
        assertEquals("客厅", k.getName());
        assertEquals("厨房里的旧手", k.getAppName());
        assertEquals(PASSWORD, k.getPassword());
        // The registered kettle becomes active and the app links to it.
        assertTrue(linked());
    }

    @Test
    public void severalKettlesFoundAreListedAndOneWithAnotherIdIsRefusedByTheKettle() throws Exception {
        startKettle();
        MainActivity main = AppHost.launch();
        MyKettleSearchActivity search = openSearch(openMyKettle(main));
        // The search page shows this progress dialog for the whole search. The wait below keeps
        // answering as a second kettle, OTHER, until the dialog closes.
        final ProgressDialog searching = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(AppHost.waitFor(6000, () -> answerSearch(OTHER) || !searching.isShowing()));
        // A condition that is never true simply pauses 300 ms so that late list updates can land.
        AppHost.waitFor(300, () -> false);
        // With two kettles found, no page starts on its own; both are listed instead.
        assertNull(shadowOf(search).peekNextStartedActivity());
        ListView lv = (ListView) search.findViewById(R.id.lv_searched_kettle_list);
        assertEquals(2, lv.getAdapter().getCount());

        // The list order is not fixed, so OTHER's row is located by its id text.
        int other = OTHER.equals(((TextView) row(search, R.id.lv_searched_kettle_list, 0).findViewById(R.id.kettle_id)).getText().toString()) ? 0 : 1;
        lv.performItemClick(row(search, R.id.lv_searched_kettle_list, other), other, 0);
        MyKettleRegisterConnectionActivity reg = (MyKettleRegisterConnectionActivity) AppHost.follow(search);
        assertEquals(OTHER, ((EditText) reg.findViewById(R.id.kettle_id)).getText().toString());
        assertEquals(reg.getString(R.string.str_activity_registe_faild_id_notmatch), submit(reg, R.id.btn_register, REGISTER_FIELDS, "客厅", "我的手机", PASSWORD));
        assertEquals(0, KettleListManager.getInstance(app).getKettleCount());
    }

    @Test
    public void noKettleFoundOpensSmartConfigWhichHandsTheWifiToTheKettleAndOpensItsRegistration() throws Exception {
        // No kettle runs yet, so the search will find none. The phone is connected to a WPA2
        // network named "家里的WiFi", which also appears in the scan results.
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo home = ShadowWifiInfo.newInstance();
        shadowOf(home).setSSID("家里的WiFi");
        shadowOf(wifi).setConnectionInfo(home);
        shadowOf(wifi).setScanResults(Arrays.asList(ShadowScanResult.newInstance("家里的WiFi", "02:00:00:00:00:01", "[WPA2-PSK-CCMP]", -50, 2412)));
        MainActivity main = AppHost.launch();
        MyKettleSearchActivity search = openSearch(openMyKettle(main));
        // With nothing found, the search opens the smart-config page.
        assertTrue(started(search));
        MyKettleSmartConfigActivity config = (MyKettleSmartConfigActivity) AppHost.follow(search);
        EditText ssid = (EditText) config.findViewById(R.id.SSIDEdit);
        // The SSID field is filled in from the current Wi-Fi connection.
        assertEquals("家里的WiFi", ssid.getText().toString());
        ssid.setText("");
        config.findViewById(R.id.btn_begin_config).performClick();
        // An empty SSID is refused with an alert rather than a toast.
        assertEquals(config.getString(R.string.str_activity_wifiname_empty), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        ssid.setText("家里的WiFi");
        ((EditText) config.findViewById(R.id.PasswordEdit)).setText("secret88");
        // With a password entered, configuration starts behind a progress dialog. Its positive
        // button cancels the attempt, and the dialog must close within 2 seconds.
        config.findViewById(R.id.btn_begin_config).performClick();
        final ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        progress.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.waitFor(2000, () -> !progress.isShowing()));

        // Once a kettle runs, a new attempt hands it the SSID and password. The app also remembers
        // the password under that SSID. Config then finishes and opens the registration page for
        // ID.
        startKettle();
        config.findViewById(R.id.btn_begin_config).performClick();
        assertTrue(started(config));
        assertEquals("家里的WiFi", kettle.getWifiSsid());
        assertEquals("secret88", kettle.getWifiPassword());
        assertEquals("secret88", app.mSsidManager.getSsidPassword("家里的WiFi"));
        assertTrue(config.isFinishing());
        MyKettleRegisterConnectionActivity reg = (MyKettleRegisterConnectionActivity) AppHost.follow(config);
        assertEquals(ID, ((EditText) reg.findViewById(R.id.kettle_id)).getText().toString());
    }
}
