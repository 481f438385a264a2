/*
 * Exercises the pages reached from the main screen's photo area and side menu: user info and
 * portrait, about, version update, score and scan code. Each test launches MainActivity through
 * AppHost and follows the pages it starts. Two local servers stand behind them: a KettleStandIn
 * for user uploads and the kettle link, and a JDK HttpServer that serves files from updateDir on
 * the port of GlobalConstants.UPDATE_XMLFILE_URL. Gallery, camera and crop are played by the test
 * itself, which answers their requests through receiveResult, with MediaScanner registered under
 * MediaStore's authority for the camera path. tearDown stops the host first, then whichever
 * servers the test started.
 */
package com.norderen.www.yidingkettle.sidebar_menu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ListFragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norderen.www.yidingkettle.AppHost;
import com.norderen.www.yidingkettle.MainActivity;
import com.norderen.www.yidingkettle.MyApplication;
import com.norderen.www.yidingkettle.R;
import com.norderen.www.yidingkettle.global.GlobalConstants;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;

import kettle.KettleStandIn;

/** The user info, portrait, about, version update, score and scan-code pages, from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class UserPagesTest {
    /**
     * A path relative to the working directory. It holds update_info.xml and yidingkettle.apk,
     * which the version tests serve and compare byte for byte.
     */
    private static final File UPDATE_STAND_IN = new File("stubs/update");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private HttpServer updateServer;
    /**
     * volatile because the server thread reads it on every request while a test swaps it. The
     * version test switches from the same-version folder to UPDATE_STAND_IN this way without
     * restarting the server.
     */
    private volatile File updateDir;
    private KettleStandIn standIn;

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
        AppHost.setNetwork(ConnectivityManager.TYPE_WIFI);
    }

    @After
    public void tearDown() {
        AppHost.shutdown();
        if (updateServer != null) updateServer.stop(0);
        if (standIn != null) standIn.stop();
    }

    /** Serves the folder updateDir on the update address, as the README's python3 -m http.server does. */
    private void serveUpdate(File dir) throws Exception {
        updateDir = dir;
        updateServer = HttpServer.create(new InetSocketAddress("127.0.0.1", new URL(GlobalConstants.UPDATE_XMLFILE_URL).getPort()), 0);
        updateServer.createContext("/", ex -> {
            // The request path is resolved under updateDir as it stands when the request arrives.
            File f = new File(updateDir, ex.getRequestURI().getPath());
            byte[] body = f.isFile() ? Files.readAllBytes(f.toPath()) : null;
            // A missing file gets 404 with length -1, which means no body. A found file gets 200
            // with its exact length, followed by its bytes.
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) ex.getResponseBody().write(body);
            ex.close();
        });
        updateServer.start();
    }

    /** The stand-in's update info with the installed version. */
    private File sameVersion() throws Exception {
        File dir = tmp.newFolder();
        String xml = new String(Files.readAllBytes(new File(UPDATE_STAND_IN, "update_info.xml").toPath()), "UTF-8");
        // Only the exact text "<versionCode>2<" becomes "<versionCode>1<". A file written any
        // other way is copied unchanged and would still offer an update.
        Files.write(new File(dir, "update_info.xml").toPath(), xml.replace("<versionCode>2<", "<versionCode>1<").getBytes("UTF-8"));
        return dir;
    }

    private static ListView menu(MainActivity main) {
        return ((ListFragment) main.getSupportFragmentManager().findFragmentById(R.id.sidebar_menu_frame_replace)).getListView();
    }

    private static Activity openMenuRow(MainActivity main, int position) throws Exception {
        ListView menu = menu(main);
        // Row positions used here: 1 about, 2 version, 3 scan code, 4 score. Row 0, the kettle
        // list, is covered by KettleManagementTest.
        menu.performItemClick(menu.getAdapter().getView(position, null, menu), position, position);
        return AppHost.follow(main);
    }

    private static UserInfoActivity openUserInfo(MainActivity main) throws Exception {
        // The photo area on the main screen, not a menu row, opens the user info page.
        main.findViewById(R.id.photo_area).performClick();
        return (UserInfoActivity) AppHost.follow(main);
    }

    /** The phone comes back to the main screen: it pauses and resumes under the closed page. */
    private static void comeBackTo(MainActivity main) throws Exception {
        // Pausing and resuming MainActivity makes it reload what the closed page changed. serve()
        // then runs whatever that reload queued.
        new Instrumentation().callActivityOnPause(main);
        new Instrumentation().callActivityOnResume(main);
        AppHost.serve();
    }

    private static void save(UserInfoActivity page, String nick, String phone, String qq, String email) throws Exception {
        ((EditText) page.findViewById(R.id.et_user_nickname)).setText(nick);
        ((EditText) page.findViewById(R.id.et_user_phone)).setText(phone);
        ((EditText) page.findViewById(R.id.et_user_qq)).setText(qq);
        ((EditText) page.findViewById(R.id.et_user_email)).setText(email);
        // tv_right saves the form. serve() runs the queued work before the caller reads the toast
        // or the finishing state.
        page.findViewById(R.id.tv_right).performClick();
        AppHost.serve();
    }

    private static AlertDialog shownDialog(int titleId) throws Exception {
        String title = AppHost.app().getString(titleId);
        assertTrue(AppHost.waitFor(8000, () -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // ProgressDialog is a subclass of AlertDialog, so it is excluded here. Only a showing
            // dialog whose title matches counts, within 8 seconds.
            return d != null && d.isShowing() && !(d instanceof ProgressDialog) && title.equals(shadowOf(d).getTitle().toString());
        }));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void userInfoChecksUploadsSavesAndShowsTheNickname() throws Exception {
        // The user-record upload goes to this KettleStandIn.
        standIn = new KettleStandIn("0A0B0C0D0E", "123456", 1);
        standIn.start();
        MainActivity main = AppHost.launch();
        UserInfoActivity page = openUserInfo(main);
        // No back button is shown, so the hardware back key is the way out, and it checks the
        // fields first.
        assertEquals(View.GONE, page.findViewById(R.id.tv_back).getVisibility());

        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppHost.serve();
        // Back with all fields empty is refused with the item-empty toast.
        assertEquals(page.getString(R.string.str_activity_msg_item_empty), ShadowToast.getTextOfLatestToast());
        save(page, "小明", "123", "", "");
        // "123" is rejected as a phone number.
        assertEquals(page.getString(R.string.str_activity_msg_phonenumber_invaild), ShadowToast.getTextOfLatestToast());
        RuntimeEnvironment.setQualifiers("zh"); // a phone set to Chinese checks the number's digits
        // "19912345678" now passes, so the next refusal comes from the four-digit QQ number
        // "1234".
        save(page, "小明", "19912345678", "1234", "");
        assertEquals(page.getString(R.string.str_activity_msg_QQ_invaild), ShadowToast.getTextOfLatestToast());
        save(page, "小明", "13812345678", "12345", "xm@example");
        // "xm@example" has no dot after the @ and is refused. The page is still open after all
        // these refusals.
        assertEquals(page.getString(R.string.str_activity_msg_email_invaild), ShadowToast.getTextOfLatestToast());
        assertFalse(page.isFinishing());

        save(page, "小明", "13812345678", "12345", "xm@example.cn");
        // Valid data is uploaded within 5 seconds. The server keeps nickname, QQ and email under
        // the phone number, and the app marks the user as registered with that phone.
        assertTrue(AppHost.waitFor(5000, page::isFinishing));
        assertArrayEquals(new String[] {"小明", "12345", "xm@example.cn"}, standIn.getUserRecord("13812345678"));
        assertTrue(MyApplication.getMyApp().mUserInfoManager.getIsRegisted());
        assertEquals("13812345678", MyApplication.getMyApp().mUserInfoManager.getPhone());
        comeBackTo(main);
        // Back on the main screen, the saved nickname is shown.
        assertEquals("小明", text(main, R.id.tv_nickname));

        standIn.stop(); // unchanged data needs no server
        // Saving unchanged data closes the page without raising any toast.
        int toasts = ShadowToast.shownToastCount();
        page = openUserInfo(main);
        assertEquals("xm@example.cn", text(page, R.id.et_user_email));
        save(page, "小明", "13812345678", "12345", "xm@example.cn");
        assertTrue(page.isFinishing());
        assertEquals(toasts, ShadowToast.shownToastCount());

        page = openUserInfo(main);
        // A changed nickname with the server down gives the no-network toast. The page stays open
        // and the stored nickname keeps its old value.
        save(page, "小红", "13812345678", "12345", "xm@example.cn");
        assertEquals(page.getString(R.string.str_activity_no_network), ShadowToast.getTextOfLatestToast());
        assertFalse(page.isFinishing());
        assertEquals("小明", MyApplication.getMyApp().mUserInfoManager.getNickName());
    }

    @Test
    public void failedUploadRestartsTheKettleLink() throws Exception {
        standIn = new KettleStandIn("0A0B0C0D0E", "123456", 1);
        standIn.start();
        AppHost.saveActiveKettle("0A0B0C0D0E", "127.0.0.1", "123456");
        AppHost.setNetwork(ConnectivityManager.TYPE_MOBILE);
        MainActivity main = AppHost.launch();
        assertTrue(AppHost.waitFor(5000, () -> MyApplication.getMyApp().getKettleTcpLinkType() == MyApplication.KETTLE_TCPLINK_TYPE_INTERNET_INLINE));
        UserInfoActivity page = openUserInfo(main);
        standIn.stop(); // the server drops out: the link breaks and its first retry fails
        String failed = page.getString(R.string.str_activity_connect_error);
        // Stopping the server must bring up the connect-error toast within 5 seconds.
        assertTrue(AppHost.waitFor(5000, () -> failed.equals(ShadowToast.getTextOfLatestToast())));
        save(page, "小明", "13812345678", "", "");
        // The upload fails while the server is down, so the page stays open.
        assertFalse(page.isFinishing());

        standIn = new KettleStandIn("0A0B0C0D0E", "123456", 1);
        standIn.start();
        // Restarting the server must bring the link back within 10 seconds without any further
        // action from the test.
        assertTrue(AppHost.waitFor(10000, () -> MyApplication.getMyApp().getKettleTcpLinkType() == MyApplication.KETTLE_TCPLINK_TYPE_INTERNET_INLINE));
    }

    /** The phone's media scanner, which gives the camera's output file its address. */
    public static class MediaScanner extends ContentProvider {
        /**
         * Only call() does anything: it returns a Bundle whose EXTRA_STREAM is the file URI of the
         * path argument. The other members are inert.
         */
        @Override
        public Bundle call(String method, String path, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return out;
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Plays the crop activity: the picture at the request's address, cut to the asked size. */
    private static void crop(UserInfoActivity page) throws Exception {
        // Takes the next request started for a result and fails if it is not a crop request.
        ShadowActivity.IntentForResult req = shadowOf(page).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", req.intent.getAction());
        Bitmap picture = BitmapFactory.decodeFile(req.intent.getData().getPath());
        // The picture is scaled to the request's outputX by outputY. A missing extra gives 0,
        // which createScaledBitmap rejects.
        Bitmap cropped = Bitmap.createScaledBitmap(picture, req.intent.getIntExtra("outputX", 0), req.intent.getIntExtra("outputY", 0), true);
        // The cropped bitmap goes back in the "data" extra of an OK result.
        shadowOf(page).receiveResult(req.intent, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
    }

    private static void writePicture(File file, int color) throws Exception {
        // A 400 by 300 picture in one colour, written as PNG after its parent folders are created.
        Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static int menuPhotoColor(MainActivity main) throws Exception {
        comeBackTo(main);
        Bitmap shown = ((BitmapDrawable) ((ImageView) main.findViewById(R.id.my_photo)).getDrawable()).getBitmap();
        // The menu portrait must be 150 pixels wide. Its pixel at 75,75 is read as the portrait's
        // colour.
        assertEquals(150, shown.getWidth());
        return shown.getPixel(75, 75);
    }

    @Test
    public void portraitFromGalleryOrCameraIsCroppedSavedAndShownInTheMenu() throws Exception {
        MainActivity main = AppHost.launch();
        UserInfoActivity page = openUserInfo(main);

        page.findViewById(R.id.my_head_portrait).performClick();
        // The dialog's negative button chooses the gallery, which starts an ACTION_PICK request.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.serve();
        ShadowActivity.IntentForResult pick = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        File chosen = new File(tmp.getRoot(), "gallery.png");
        writePicture(chosen, Color.RED);
        // The gallery answers with the file URI of a red picture, then the crop request follows,
        // and the menu must show red.
        shadowOf(page).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        crop(page);
        assertEquals(Color.RED, menuPhotoColor(main));

        // The camera path needs mounted external storage and the MediaScanner provider to give the
        // output file its URI.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        page.findViewById(R.id.my_head_portrait).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.serve();
        ShadowActivity.IntentForResult shot = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        // The green picture is written where EXTRA_OUTPUT points. The camera result carries no
        // intent, so the page must read that file.
        writePicture(new File(((Uri) shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), Color.GREEN);
        shadowOf(page).receiveResult(shot.intent, Activity.RESULT_OK, null);
        crop(page);
        // Green replacing red proves that the second portrait overwrote the first.
        assertEquals(Color.GREEN, menuPhotoColor(main));
    }

    @Test
    public void aboutRowsOpenTheSitesAndCallThePhone() throws Exception {
        MainActivity main = AppHost.launch();
        AboutActivity about = (AboutActivity) openMenuRow(main, 1);
        ListView list = about.findViewById(R.id.list_about);
        // Rows 0 and 1 open web pages with ACTION_VIEW; row 2 dials with ACTION_CALL.
        String[][] expected = {{Intent.ACTION_VIEW, "http://www.official-site.example"},
                {Intent.ACTION_VIEW, "http://flagship-shop.example"}, {Intent.ACTION_CALL, "tel:0000-00-00000000"}};
        for (int i = 0; i < 3; i++) {
            list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            Intent started = shadowOf(about).getNextStartedActivity();
            assertEquals(expected[i][0], started.getAction());
            assertEquals(expected[i][1], started.getData().toString());
        }
    }

    @Test
    public void versionPageChecksDownloadsInstallsAndRetries() throws Exception {
        serveUpdate(sameVersion());
        MainActivity main = AppHost.launch();
        Activity page = openMenuRow(main, 2);
        // The installed version is shown as "1.0" after the current-version label.
        assertEquals(page.getString(R.string.soft_update_current_version) + "1.0", text(page, R.id.tv_version_info));
        String latest = page.getString(R.string.soft_update_no);
        // With the same version served, the page reports no update within 5 seconds.
        assertTrue(AppHost.waitFor(5000, () -> latest.equals(text(page, R.id.tv_update_info))));

        // Switching the served folder makes the next check find the update without restarting the
        // server.
        updateDir = UPDATE_STAND_IN;
        page.findViewById(R.id.tv_right).performClick();
        // Confirming the update dialog starts the download.
        shownDialog(R.string.soft_update_title).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent[] installer = new Intent[1];
        // The wait ends once the page starts the installer, after the download completes.
        assertTrue(AppHost.waitFor(5000, () -> (installer[0] = shadowOf(page).getNextStartedActivity()) != null));
        AlertDialog download = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(page.getString(R.string.soft_updating), shadowOf(download).getTitle().toString());
        // The download dialog, titled as updating, is closed by then.
        assertFalse(download.isShowing());
        assertEquals("application/vnd.android.package-archive", installer[0].getType());
        // The file handed to the installer matches the served apk byte for byte, and the progress
        // bar has reached 100.
        assertArrayEquals(Files.readAllBytes(new File(UPDATE_STAND_IN, "yidingkettle.apk").toPath()),
                Files.readAllBytes(new File(installer[0].getData().getPath()).toPath()));
        assertEquals(100, ((ProgressBar) download.findViewById(R.id.update_progressbar)).getProgress());

        // With the server stopped, a new check reports that the site cannot be reached.
        updateServer.stop(0);
        page.findViewById(R.id.tv_right).performClick();
        String unreachable = page.getString(R.string.soft_check_website_connect_faild);
        assertTrue(AppHost.waitFor(5000, () -> unreachable.equals(text(page, R.id.tv_update_info))));
    }

    @Test
    public void newerVersionAtStartOpensTheUpdatePageAndBadgesTheMenu() throws Exception {
        serveUpdate(UPDATE_STAND_IN);
        MainActivity main = AppHost.launch();
        ListView menu = menu(main);
        // Only the version row, row 2, carries the new badge; the about row does not.
        assertEquals(View.VISIBLE, menu.getChildAt(2).findViewById(R.id.new_sign).getVisibility());
        assertEquals(View.GONE, menu.getChildAt(1).findViewById(R.id.new_sign).getVisibility());
        // At start MainActivity itself opens the update page, which then shows the update dialog.
        assertTrue(AppHost.follow(main) instanceof SoftUpdateActivity);
        shownDialog(R.string.soft_update_title);

        // a page turned while its check runs leaves no dialog up and shows no notice
        ActivityController<SoftUpdateActivity> turned = Robolectric.buildActivity(SoftUpdateActivity.class).setup();
        // The checking dialog of a second update page, built and set up directly.
        ProgressDialog checking = (ProgressDialog) ShadowDialog.getLatestDialog();
        // Clearing the dialog record means that any alert appearing later counts against the test.
        ShadowAlertDialog.reset();
        turned.pause().stop().destroy();
        assertFalse(checking.isShowing());
        // The wait is expected to run out: no alert may appear within 3 seconds after that page is
        // destroyed.
        assertFalse(AppHost.waitFor(3000, () -> ShadowAlertDialog.getLatestAlertDialog() != null));
    }

    @Test
    public void scoreAndScanCodePagesShowTheirTitlesAndCloseWithBack() throws Exception {
        MainActivity main = AppHost.launch();
        // No update server is started, so no update is flagged.
        assertFalse(MyApplication.getMyApp().isHasUpdate); // the update server is unreachable
        Activity scan = openMenuRow(main, 3);
        // Opening the scan-code row leaves nothing else queued to start.
        assertNull(shadowOf(main).getNextStartedActivity()); // the scan-code row opens that page alone
        Activity score = openMenuRow(main, 4);
        assertTrue(score instanceof UserScoreActivity);
        assertEquals(score.getString(R.string.str_sidebar_menuitem_userscore), text(score, R.id.tv_titlebar_text));
        assertEquals(scan.getString(R.string.str_sidebar_menuitem_scancode), text(scan, R.id.tv_titlebar_text));
        for (Activity a : new Activity[] {score, scan}) {
            // Each page's back button must finish it.
            a.findViewById(R.id.tv_back).performClick();
            assertTrue(a.isFinishing());
        }
    }
}
