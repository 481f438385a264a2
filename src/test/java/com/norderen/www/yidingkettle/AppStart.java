package com.norderen.www.yidingkettle;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.view.View;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import kettle.KettleStandIn;

/**
 * The start (not a test): the kettle stand-in on 127.0.0.1, then the app from its launcher
 * activity on a phone on Wi-Fi (or mobile data with -Dstart.network=mobile) with that kettle
 * saved as its active kettle. It waits until the app is linked, prints the main screen's status
 * text and link type, and writes the screen to target/main_screen.png.
 * Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    /**
     * Labels indexed by getKettleTcpLinkType(); a value outside 0 to 3 makes the print below
     * throw.
     */
    static final String[] LINK_TYPES = {"未连接", "局域网Wi-Fi直连", "互联网在线", "互联网离线"};

    @Test
    public void start() throws Exception {
        KettleStandIn kettle = new KettleStandIn("0A0B0C0D0E", "123456", 2);
        kettle.start();
        try {
            AppHost.reset();
            AppHost.saveActiveKettle("0A0B0C0D0E", "127.0.0.1", "123456");
            boolean mobile = "mobile".equals(System.getProperty("start.network"));
            AppHost.setNetwork(mobile ? ConnectivityManager.TYPE_MOBILE : ConnectivityManager.TYPE_WIFI);

            MainActivity a = AppHost.launch();
            // Link type 1 is expected on Wi-Fi and 2 on mobile. The second part waits for
            // StatusType to leave -1, so a status report has arrived before anything is printed.
            assertTrue("not linked", AppHost.waitFor(20000, () -> MyApplication.getMyApp().getKettleTcpLinkType() == (mobile ? 2 : 1)
                    && MyApplication.getMyApp().curWorkingInfo.CurStatus.StatusType != -1));
            // A condition that never holds turns this call into one second of serving.
            AppHost.waitFor(1000, () -> false); // the panel draws its temperature

            // statusText is private in WaterPanelView, so it is read by reflection on the panel
            // view.
            Field f = com.norderen.www.yidingkettle.my_view.WaterPanelView.class.getDeclaredField("statusText");
            f.setAccessible(true);
            System.out.println("状态: " + f.get(a.findViewById(R.id.panel_view)) + ", "
                    + MyApplication.getMyApp().curWorkingInfo.CurWaterInfo.CurTemperate + "℃");
            int link = MyApplication.getMyApp().getKettleTcpLinkType();
            System.out.println("连接方式: " + link + " (" + LINK_TYPES[link] + ")");

            View screen = a.getWindow().getDecorView();
            // The bitmap takes the laid-out decor view's size. The NATIVE graphics mode on the
            // class lets draw produce real pixels.
            Bitmap bmp = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bmp));
            File png = new File(System.getProperty("start.png", "target/main_screen.png"));
            // The absolute form has a parent even for a bare file name, so mkdirs can create the
            // output folder.
            png.getAbsoluteFile().getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(png);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("画面: " + png.getAbsolutePath());
        } finally {
            AppHost.shutdown();
            kettle.stop();
        }
    }
}
