/*
 * Exercises mode handling under the zh locale, so names match the Chinese PREDEFINED list. It
 * covers ModeGroupManager storage and ModeManageActivity's expandable list, with group 0 for
 * custom modes and group 1 for predefined ones. It also covers ModeAddActivity and
 * ModeEditActivity with their undo and name checks, and the main screen's mode-select and shortcut
 * popups. Offline tests launch with no network and no kettle. Linked tests start a KettleStandIn
 * and check the command it received through getLastCmd, getModeId, getStatus and describe().
 * Screens are reached by a click and AppHost.follow, and wheel dialogs are driven through pick.
 */
package com.norderen.www.yidingkettle.menubar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.norderen.www.yidingkettle.AppHost;
import com.norderen.www.yidingkettle.MainActivity;
import com.norderen.www.yidingkettle.MyApplication;
import com.norderen.www.yidingkettle.R;
import com.norderen.www.yidingkettle.manager.ModeGroupManager;
import com.norderen.www.yidingkettle.model.ModeObject;
import com.norderen.www.yidingkettle.my_view.WheelView.WheelView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import kettle.KettleStandIn;

/** Modes: the mode manager, adding and editing modes, and the main screen's two popups. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh")
public class ModesTest {
    private static final String ID = "0A0B0C0D0E", PWD = "123456";
    /**
     * Predefined names in list and grid order; ICONS holds the matching drawable at the same
     * index.
     */
    private static final String[] PREDEFINED = {"绿茶", "红茶", "花茶", "乌龙茶", "普洱茶", "黑茶", "咖啡", "奶粉"};
    private static final int[] ICONS = {R.drawable.lv_cha, R.drawable.hong_cha, R.drawable.hua_cha, R.drawable.wu_long_cha,
            R.drawable.pu_er_cha, R.drawable.hei_cha, R.drawable.ka_fei, R.drawable.nai_fen};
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

    private static ModeGroupManager modes() {
        return ModeGroupManager.getInstance(AppHost.app());
    }

    /** Saved custom modes (60℃, no boil, no keep), ids from -256 as the manager gives them. */
    private static void saveCustom(String... names) {
        // Custom modes are numbered upward from CUSTOM_MODE_ID_START, so the names get -256, -255
        // and so on.
        short id = ModeObject.CUSTOM_MODE_ID_START;
        for (String name : names) {
            modes().appendCustomMode(new ModeObject((byte) 1, id++, name, (byte) 0, (byte) 0, (byte) 60, (byte) 0, "custom.png"));
        }
        // submit writes them to storage before the app starts, so the manager screen reads them.
        modes().submit();
    }

    private static MainActivity offline() throws Exception {
        // No network and no saved kettle, so these screens run without any link.
        AppHost.setNetwork(AppHost.NO_NETWORK);
        return AppHost.launch();
    }

    /** The app started on Wi-Fi with a saved kettle that the stand-in plays, once it is linked. */
    private MainActivity linkedApp() throws Exception {
        kettle = new KettleStandIn(ID, PWD, 2);
        kettle.start();
        AppHost.saveActiveKettle(ID, "127.0.0.1", PWD);
        AppHost.setNetwork(ConnectivityManager.TYPE_WIFI);
        MainActivity main = AppHost.launch();
        assertTrue(AppHost.waitFor(8000, () -> MyApplication.getMyApp().getKettleTcpLinkType() == MyApplication.KETTLE_TCPLINK_TYPE_WIFILAN));
        return main;
    }

    private static ModeManageActivity manager(MainActivity main) throws Exception {
        main.findViewById(R.id.btn_bottom_modemanager).performClick();
        return (ModeManageActivity) AppHost.follow(main);
    }

    private static ModeAddActivity add(ModeManageActivity m) throws Exception {
        m.findViewById(R.id.iv_add_custommode).performClick();
        return (ModeAddActivity) AppHost.follow(m);
    }

    /**
     * Actions for row: LOOK only returns the laid-out row.
     */
    private static final int LOOK = 0, CLICK = 1, LONG_PRESS = 2;

    /** A row of the mode list as laid out; a click opens the editor, a long press the delete dialog. */
    private static View row(ModeManageActivity m, int group, int child, int act) throws Exception {
        AppHost.serve();
        ExpandableListView elv = (ExpandableListView) m.findViewById(R.id.elv_mode_list);
        // Turns group and child into a flat list position, then into an index among the visible
        // children. A row scrolled out of view is not among them, and v would be null.
        int pos = elv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        View v = elv.getChildAt(pos - elv.getFirstVisiblePosition());
        if (act == LONG_PRESS) { // a finger held on the row past the long-press time, then lifted
            int y = v.getTop() + v.getHeight() / 2;
            long t = SystemClock.uptimeMillis();
            elv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y, 0));
            // Moves the looper on by 1 s with the finger down, so the delayed long-press callback
            // fires before the up event.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            elv.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 100, y, 0));
            AppHost.serve();
        } else if (act == CLICK) {
            // A click goes through performItemClick with the flat position, and the editor it
            // opens is picked up with follow.
            elv.performItemClick(v, pos, 0);
        }
        return v;
    }

    /** Opens the wheel dialog with a click on v, turns the wheel to index (not when index < 0) and confirms. */
    private static void pick(View v, int index) throws Exception {
        // With index < 0 the wheel stays where the dialog put it before confirming, which the
        // unmoved-wheel test uses.
        v.performClick();
        AppHost.serve();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        if (index >= 0) {
            ((WheelView) d.findViewById(R.id.wheel_view)).setCurrentItem(index);
        }
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.serve();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    private static String toast() {
        // Returns the latest toast text as a String, or null when no toast was shown.
        return ShadowToast.getTextOfLatestToast() == null ? null : ShadowToast.getTextOfLatestToast().toString();
    }

    private static PopupWindow popup(MainActivity main, int button) throws Exception {
        main.findViewById(button).performClick();
        AppHost.serve();
        // The application's shadow keeps the latest PopupWindow; the assertion fails if the click
        // did not show it.
        PopupWindow p = shadowOf(AppHost.app()).getLatestPopupWindow();
        assertTrue(p.isShowing());
        return p;
    }

    @Test
    public void managerListsCustomAndPredefinedModesWithIcons() throws Exception {
        saveCustom("晨饮");
        ModeManageActivity m = manager(offline());
        assertEquals(m.getString(R.string.str_activity_title_mode_manage), text(m, R.id.tv_titlebar_text));
        ExpandableListView elv = (ExpandableListView) m.findViewById(R.id.elv_mode_list);
        ExpandableListAdapter a = elv.getExpandableListAdapter();
        assertEquals(m.getString(R.string.str_activity_custommode), text(a.getGroupView(0, true, null, elv), R.id.row_title));
        assertEquals(m.getString(R.string.str_activity_predefinemmode), text(a.getGroupView(1, true, null, elv), R.id.row_title));
        assertEquals(1, a.getChildrenCount(0));
        assertEquals(PREDEFINED.length, a.getChildrenCount(1));
        // i = -1 checks the single custom row: group 0, child 0, custom drawable. i from 0 checks
        // predefined child i against PREDEFINED[i] and ICONS[i].
        for (int i = -1; i < PREDEFINED.length; i++) {
            View row = a.getChildView(i < 0 ? 0 : 1, Math.max(i, 0), false, null, elv);
            assertEquals(i < 0 ? "晨饮" : PREDEFINED[i], text(row, R.id.tv_mode_name));
            assertEquals(i < 0 ? R.drawable.custom : ICONS[i],
                    shadowOf(((ImageView) row.findViewById(R.id.tv_mode_icon)).getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void addedCustomModeIsSavedListedAndKeptAfterRestart() throws Exception {
        saveCustom("晨饮", "桂花红枣枸杞");
        ModeManageActivity m = manager(offline());
        ModeAddActivity add = add(m);
        // Saving with an empty name only toasts and keeps the screen open.
        add.findViewById(R.id.tv_right).performClick();
        AppHost.serve();
        assertEquals(add.getString(R.string.str_activity_promptmsg_modename_noempty), toast());
        ((TextView) add.findViewById(R.id.tv_mode_name)).setText("晨饮");
        // A name equal to an existing custom mode is refused as a repeat.
        add.findViewById(R.id.tv_right).performClick();
        AppHost.serve();
        assertEquals(add.getString(R.string.str_activity_promptmsg_modename_repeat), toast());
        // cut to 12 GB18030 bytes, the name is the second mode's
        ((TextView) add.findViewById(R.id.tv_mode_name)).setText("桂花红枣枸杞茶饮");
        // The toast is reset so the check below sees a new toast, not the one left over. Eight Han
        // characters take 16 GB18030 bytes; cut to 12 they become the six characters 桂花红枣枸杞.
        ShadowToast.reset();
        add.findViewById(R.id.tv_right).performClick();
        AppHost.serve();
        assertEquals(add.getString(R.string.str_activity_promptmsg_modename_repeat), toast());
        assertFalse(add.isFinishing());

        ((TextView) add.findViewById(R.id.tv_mode_name)).setText("蜂蜜水");
        // Wheel index 20 gives 60℃; purify index 2 gives 2 minutes, and keep is then switched on.
        pick(add.findViewById(R.id.tv_mubiao_wendu), 20);
        assertEquals("60℃", text(add, R.id.tv_mubiao_wendu));
        pick(add.findViewById(R.id.tv_purify_time), 2);
        add.findViewById(R.id.tb_is_keep).performClick();
        add.findViewById(R.id.tv_right).performClick();
        // A valid save finishes the add screen at once, and the list already shows the new mode as
        // the third custom row.
        assertTrue(add.isFinishing());
        ExpandableListView elv = (ExpandableListView) m.findViewById(R.id.elv_mode_list);
        assertEquals("蜂蜜水", text(elv.getExpandableListAdapter().getChildView(0, 2, true, null, elv), R.id.tv_mode_name));

        // After a reset the mode is read back from storage. It is the third custom mode, id -256 +
        // 2 = -254, with boil 1 though boil was never touched, so the add screen starts with boil
        // on.
        AppHost.reset();
        ModeObject saved = modes().getCustomMode(2);
        assertEquals("蜂蜜水", saved.getNameCn());
        assertEquals(-254, saved.getId());
        assertEquals(60, saved.getDestTemperature());
        assertEquals(1, saved.getIsBoil());
        assertEquals(2, saved.getPurifyTime());
        assertEquals(1, saved.getIsKeepWarm());
        // The predefined modes are untouched by the add.
        assertEquals(PREDEFINED.length, modes().getPredefineModeCount());
    }

    @Test
    public void editSavesAndUndoBringsBackTheSavedValues() throws Exception {
        saveCustom("晨饮", "桂花红枣枸杞");
        ModeManageActivity m = manager(offline());
        // Group 1 child 0 is the first predefined mode, whose name field is disabled on the edit
        // screen.
        row(m, 1, 0, CLICK);
        ModeEditActivity edit = (ModeEditActivity) AppHost.follow(m);
        assertFalse(edit.findViewById(R.id.tv_mode_name).isEnabled());
        pick(edit.findViewById(R.id.tv_mubiao_wendu), 20);
        edit.findViewById(R.id.tb_is_keep).performClick();
        // Undo drops the unsaved wheel and keep changes and shows the saved values again: 80℃,
        // keep off, no purify.
        edit.findViewById(R.id.btn_undo).performClick();
        assertEquals("80℃", text(edit, R.id.tv_mubiao_wendu));
        assertFalse(((CompoundButton) edit.findViewById(R.id.tb_is_keep)).isChecked());
        assertEquals(edit.getString(R.string.str_activity_no_purify), text(edit, R.id.tv_purify_time));
        edit.findViewById(R.id.tv_right).performClick();
        assertTrue(edit.isFinishing());
        // Saving after undo stores 80, so the undone changes never reach the manager.
        assertEquals(80, modes().getPredefineMode(0).getDestTemperature());

        // a custom mode without boil: boil on and purify 3, then undo shows no purify again
        row(m, 0, 0, CLICK);
        edit = (ModeEditActivity) AppHost.follow(m);
        edit.findViewById(R.id.tb_is_boil).performClick();
        pick(edit.findViewById(R.id.tv_purify_time), 3);
        edit.findViewById(R.id.btn_undo).performClick();
        assertEquals(edit.getString(R.string.str_activity_no_purify), text(edit, R.id.tv_purify_time));
        // cut to 12 GB18030 bytes, the new name is the other mode's
        ((TextView) edit.findViewById(R.id.tv_mode_name)).setText("桂花红枣枸杞茶饮");
        edit.findViewById(R.id.tv_right).performClick();
        AppHost.serve();
        assertEquals(edit.getString(R.string.str_activity_promptmsg_modename_repeat), toast());
        assertFalse(edit.isFinishing());

        // A predefined mode saved at 60℃ keeps its name 绿茶 after a reload.
        row(m, 1, 0, CLICK);
        edit = (ModeEditActivity) AppHost.follow(m);
        pick(edit.findViewById(R.id.tv_mubiao_wendu), 20);
        edit.findViewById(R.id.tv_right).performClick();
        AppHost.reset();
        assertEquals("绿茶", modes().getPredefineMode(0).getNameCn());
        assertEquals(60, modes().getPredefineMode(0).getDestTemperature());
    }

    @Test
    public void longPressDeletesOneCustomModeThenAll() throws Exception {
        saveCustom("甲", "乙", "丙");
        ModeManageActivity m = manager(offline());
        // A long press on a predefined row opens no delete dialog.
        row(m, 1, 0, LONG_PRESS);
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        // On a custom row it opens the dialog and starts no editor.
        row(m, 0, 1, LONG_PRESS);
        assertEquals(null, shadowOf(m).getNextStartedActivity());
        // remove_one deletes the pressed mode 乙, so 丙 moves up to index 1 in both the manager and
        // the list.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.remove_one).performClick();
        assertEquals(2, modes().getCustomModeCount());
        assertEquals("丙", modes().getCustomMode(1).getNameCn());
        assertEquals("丙", text(row(m, 0, 1, LOOK), R.id.tv_mode_name));

        row(m, 0, 0, LONG_PRESS);
        // remove_all clears every custom mode; after a reload none are left and the eight
        // predefined ones remain.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.remove_all).performClick();
        AppHost.reset();
        assertEquals(0, modes().getCustomModeCount());
        assertEquals(PREDEFINED.length, modes().getPredefineModeCount());
    }

    /** With twelve custom modes the list scrolls down to the predefined header and back up, handing the header view over. */
    @Test
    public void addIconIsBackAfterScrollingToThePredefinedModesAndUp() throws Exception {
        saveCustom("1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12");
        ModeManageActivity m = manager(offline());
        ExpandableListView elv = (ExpandableListView) m.findViewById(R.id.elv_mode_list);
        AppHost.serve();
        // 400 px down brings the predefined header into view, and the way back up must leave the
        // add icon visible again.
        elv.scrollListBy(400);
        AppHost.serve();
        elv.scrollListBy(-400);
        AppHost.serve();
        assertEquals(0, elv.getFirstVisiblePosition());
        assertEquals(View.VISIBLE, m.findViewById(R.id.iv_add_custommode).getVisibility());
    }

    @Test
    public void modeSelectGridRunsTheChosenModeNow() throws Exception {
        MainActivity main = linkedApp();
        PopupWindow p = popup(main, R.id.btn_bottom_modeselect);
        GridView grid = (GridView) p.getContentView().findViewById(R.id.gv_mode_list);
        assertEquals(PREDEFINED.length, grid.getCount());
        // Cell 7 is the last PREDEFINED entry, 奶粉, with its drawable.
        View cell = grid.getAdapter().getView(7, null, grid);
        assertEquals("奶粉", text(cell, R.id.mode_title));
        assertEquals(R.drawable.nai_fen, shadowOf(((ImageView) cell.findViewById(R.id.mode_icon)).getDrawable()).getCreatedFromResId());
        // Choosing a cell closes the popup and runs the mode at once.
        grid.performItemClick(cell, 7, 0);
        AppHost.serve();
        assertFalse(p.isShowing());

        // boiled, purified 3 minutes (3 s for the stand-in), then kept warm at 45℃
        assertTrue(kettle.describe(), AppHost.waitFor(10000, () -> kettle.getStatus() == 2 && kettle.getTemperature() == 45));
        assertEquals(0xC0, kettle.getLastCmd());
        assertEquals(23, kettle.getModeId());
        assertTrue(kettle.describe(), kettle.describe().contains("-> 45, mode 23, event 5, keep 1, boil 1, purify 3"));
    }

    @Test
    public void modeSelectOnTheTimingScreenSendsHeatAtThatTime() throws Exception {
        MainActivity main = linkedApp();
        main.findViewById(R.id.enter_leave_timing).performClick();
        Thread.sleep(300); // the wheels first roll to now + 10 minutes
        AppHost.serve();
        ((WheelView) main.findViewById(R.id.wheel_view_hour)).setCurrentItem(7);
        ((WheelView) main.findViewById(R.id.wheel_view_minute)).setCurrentItem(5);
        // Hour 7 and minute 5 are on the wheels; cell 6, 咖啡, is then sent as a timed command.
        GridView grid = (GridView) popup(main, R.id.btn_bottom_modeselect).getContentView().findViewById(R.id.gv_mode_list);
        grid.performItemClick(grid.getAdapter().getView(6, null, grid), 6, 0);

        assertTrue(kettle.describe(), AppHost.waitFor(5000, () -> kettle.getLastCmd() == 0xC1));
        assertTrue(kettle.describe(), kettle.describe().contains("-> 90, mode 22, event 0, keep 0, boil 1, purify 0, timing 07:05"));
    }

    @Test
    public void shortcutRunsWhatIsSetOnIt() throws Exception {
        MainActivity main = linkedApp();
        View p = popup(main, R.id.btn_bottom_shortcut).getContentView();
        pick(p.findViewById(R.id.tv_mubiao_wendu), 20);
        assertEquals("60℃", text(p, R.id.tv_mubiao_wendu));
        // Turning boil off hides the purify row and turning it on again shows it, so purify time
        // can then be set.
        p.findViewById(R.id.tb_is_boil).performClick();
        assertEquals(View.GONE, p.findViewById(R.id.tr_jinghua_area).getVisibility());
        p.findViewById(R.id.tb_is_boil).performClick();
        assertEquals(View.VISIBLE, p.findViewById(R.id.tr_jinghua_area).getVisibility());
        pick(p.findViewById(R.id.tv_purify_time), 1);
        assertEquals("1" + main.getString(R.string.str_minute), text(p, R.id.tv_purify_time));
        p.findViewById(R.id.tb_is_keep).performClick();
        p.findViewById(R.id.btn_shortcut_do).performClick();

        assertTrue(kettle.describe(), AppHost.waitFor(10000, () -> kettle.getStatus() == 2 && kettle.getTemperature() == 60));
        assertEquals(0xC0, kettle.getLastCmd());
        assertTrue(kettle.describe(), kettle.describe().contains("-> 60, mode 3, event 5, keep 1, boil 1, purify 1"));
    }

    /** 40℃ is wheel index 0: a second dialog left unmoved must keep 40℃ in all three temperature dialogs. */
    @Test
    public void unmovedTemperatureWheelKeepsTheValue() throws Exception {
        MainActivity main = offline();
        // The shortcut popup, the add screen and the editor of the first predefined mode are all
        // opened before any wheel is picked.
        View shortcut = popup(main, R.id.btn_bottom_shortcut).getContentView().findViewById(R.id.tv_mubiao_wendu);
        ModeManageActivity m = manager(main);
        ModeAddActivity add = add(m);
        row(m, 1, 0, CLICK);
        ModeEditActivity edit = (ModeEditActivity) AppHost.follow(m);
        // Each field is set to index 0, then confirmed again with the wheel left where the dialog
        // opens it, and must read 40℃ both times.
        for (View v : new View[] {shortcut, add.findViewById(R.id.tv_mubiao_wendu), edit.findViewById(R.id.tv_mubiao_wendu)}) {
            pick(v, 0);
            assertEquals("40℃", ((TextView) v).getText().toString());
            pick(v, -1);
            assertEquals("40℃", ((TextView) v).getText().toString());
        }
    }

    @Test
    public void undoOnTheAddScreenPutsBackTheStartingValues() throws Exception {
        ModeAddActivity add = add(manager(offline()));
        TextView name = (TextView) add.findViewById(R.id.tv_mode_name);
        name.setText("蜂蜜水");
        pick(add.findViewById(R.id.tv_mubiao_wendu), 20);
        pick(add.findViewById(R.id.tv_purify_time), 2);
        add.findViewById(R.id.tb_is_keep).performClick();
        // Undo returns the add screen to its starting values: empty name, 80℃, no purify, keep
        // off.
        add.findViewById(R.id.btn_undo).performClick();
        assertEquals("", name.getText().toString());
        assertEquals("80℃", text(add, R.id.tv_mubiao_wendu));
        assertEquals(add.getString(R.string.str_activity_no_purify), text(add, R.id.tv_purify_time));
        assertFalse(((CompoundButton) add.findViewById(R.id.tb_is_keep)).isChecked());

        name.setText("蜂蜜水");
        // Saved with only a name, the new mode keeps those start values: 80, purify 0, keep 0.
        add.findViewById(R.id.tv_right).performClick();
        ModeObject saved = modes().getCustomMode(0);
        assertEquals(80, saved.getDestTemperature());
        assertEquals(0, saved.getPurifyTime());
        assertEquals(0, saved.getIsKeepWarm());
    }
}
