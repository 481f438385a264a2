package mediatek.android.IoTManager;

import com.norderen.www.yidingkettle.global.GlobalConstants;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;

/**
 * Stand-in for the MediaTek SmartConnection class (the phone's Wi-Fi provisioning of the kettle),
 * written for this project; the vendor library is not available. While started, it sends the
 * SSID and password every 500 ms as one plain UDP packet, UTF-8 text
 * "SMARTCONNECTION\n&lt;ssid&gt;\n&lt;password&gt;\n&lt;authMode&gt;", to GlobalConstants.BROADCAST_IP,
 * port GlobalConstants.KETTLE_DEVICE_PORT, where the kettle stand-in (stubs/kettle) takes it and
 * answers with the 0x01 smart-config finish report to the app's UDP port 2003.
 */
public class IoTManagerNative {
    private Thread sender = null;

    public int InitSmartConnection() {
        return 0;
    }

    public synchronized int StartSmartConnection(String ssid, String password, String target, byte authMode) {
        StopSmartConnection();
        final byte[] data = ("SMARTCONNECTION\n" + ssid + "\n" + password + "\n" + authMode).getBytes(Charset.forName("UTF-8"));
        sender = new Thread() {
            @Override
            public void run() {
                DatagramSocket socket = null;
                try {
                    socket = new DatagramSocket();
                    socket.setBroadcast(true);
                    DatagramPacket packet = new DatagramPacket(data, data.length,
                            new InetSocketAddress(GlobalConstants.BROADCAST_IP, GlobalConstants.KETTLE_DEVICE_PORT));
                    while (!isInterrupted()) {
                        socket.send(packet);
                        Thread.sleep(500);
                    }
                } catch (Exception e) {
                    // stopped (interrupted) or no network: provisioning simply ends
                } finally {
                    if (socket != null) {
                        socket.close();
                    }
                }
            }
        };
        sender.start();
        return 0;
    }

    public synchronized int StopSmartConnection() {
        if (sender != null) {
            sender.interrupt();
            sender = null;
        }
        return 0;
    }
}
