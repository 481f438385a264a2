/*
 * Tests the app's network layer without screens. A KettleStandIn listens on loopback, and
 * TcpRecvBackgroundService is created through Robolectric. Frames built by FrameHandle are sent
 * through app.mTcpTransRecvOp, and the tests decode the acks and the shared app.curWorkingInfo.
 * Each test first calls startKettle to register the active kettle, then either connectWifi or a
 * start by network type to open the link. request then waits for the ack by idling the main
 * looper.
 */
package com.norderen.www.yidingkettle.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.os.Looper;

import com.norderen.www.yidingkettle.AppHost;
import com.norderen.www.yidingkettle.MyApplication;
import com.norderen.www.yidingkettle.global.GlobalConstants;
import com.norderen.www.yidingkettle.manager.KettleListManager;
import com.norderen.www.yidingkettle.model.KettleObject;
import com.norderen.www.yidingkettle.protocol.FrameHandle;
import com.norderen.www.yidingkettle.tool_utils.TypeConverter;

import kettle.KettleStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** The app's network classes and frame codec against the kettle stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class KettleLinkTest {
    static {
        // Set when the class loads, before setUp creates the service, so the server and broadcast
        // addresses point at the local KettleStandIn.
        System.setProperty("kettle.server.ip", "127.0.0.1");
        System.setProperty("kettle.broadcast.ip", "127.0.0.1");
    }

    private static final String ID = "0A0B0C0D0E";
    private static final String PASSWORD = "123456";
    private KettleStandIn kettle;
    private MyApplication app;
    private TcpRecvBackgroundService service;

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
        app = MyApplication.getMyApp();
        // Created but never started; tearDown calls onDestroy on it by hand.
        service = Robolectric.buildService(TcpRecvBackgroundService.class).create().get();
    }

    @After
    public void tearDown() {
        AppHost.shutdown();
        service.onDestroy();
        if (kettle != null) {
            kettle.stop();
        }
    }

    /** runs the main looper (not AppHost.serve: its connectivity broadcast would restart the link) */
    private static boolean waitFor(long millis, BooleanSupplier condition) throws Exception {
        // The do-while checks at least once even when millis is 0. Between passes, it sleeps 20 ms
        // so the link and kettle threads can progress.
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    private void startKettle(int protocol) throws Exception {
        kettle = new KettleStandIn(ID, PASSWORD, protocol);
        kettle.start();
        KettleObject k = new KettleObject();
        k.setId(ID);
        k.setName("kitchen");
        k.setIp("192.0.2.7"); // an old address: the Wi-Fi start must find the kettle anew
        k.setSSID("");
        k.setPassword(PASSWORD);
        // The version byte matches the protocol the KettleStandIn speaks, which decides whether V1
        // or newer frames are expected.
        k.setKettleVersion((byte) protocol);
        KettleListManager list = KettleListManager.getInstance(app);
        list.appendKettle(k);
        // Index 0 is the kettle just appended, because the list starts empty after AppHost.reset.
        list.setActivateKettle(0);
    }

    private void connectWifi() {
        // Connects straight to the device port on loopback, skipping the search the Wi-Fi start
        // does.
        assertTrue(app.mTcpTransRecvOp.start("127.0.0.1", GlobalConstants.KETTLE_DEVICE_PORT, 1, null));
    }

    private FrameHandle.CmdHead head(String password) {
        // The header holds the id converted from hex, the app uid from config, and the given
        // password's bytes, so a wrong password travels in the header as well as the body.
        return new FrameHandle.CmdHead(TypeConverter.HexString2Bytes(ID), app.mConfigInfoManager.getAppUid(), password.getBytes());
    }

    /** sends a command as the screens do and returns the ack the app hands to its callback */
    private byte[] request(byte[] frame, byte cmd) throws Exception {
        // An AtomicReference, because the callback can run on a thread other than the polling
        // loop.
        final AtomicReference<byte[]> ack = new AtomicReference<byte[]>();
        assertTrue(app.mTcpTransRecvOp.send(frame, cmd, new TcpTxRxBase.TCP_ResponseData_Deal_IF() {
            @Override
            public void dealResponseData(byte protocolId, byte cmdCode, byte[] recvBuf, short recvLen) {
                // Copies only recvLen bytes, since recvBuf may be longer than the ack.
                ack.set(Arrays.copyOf(recvBuf, recvLen));
            }

            @Override
            public void responseTimeout(byte cmdCode) {
            }

            @Override
            public void responsePrepare(byte cmdCode) {
            }
        }, 4500));
        assertTrue(waitFor(5000, () -> ack.get() != null));
        return ack.get();
    }

    private byte[] heatNow(int protocol, int modeId, String name, int boil, int dest, int keep) throws Exception {
        FrameHandle.CmdImmediHeatWater d = new FrameHandle.CmdImmediHeatWater();
        d.ModeID = (short) modeId;
        byte[] nameBytes = name.getBytes("gb18030");
        // V1 frames hold at most 12 name bytes and newer ones 48. A 20-byte name fits a new frame
        // whole but would be cut to 12 bytes in V1.
        System.arraycopy(nameBytes, 0, d.ModeName, 0, Math.min(protocol == 1 ? 12 : 48, nameBytes.length));
        d.WaterParam.isBoil = (byte) boil;
        d.WaterParam.DestTemperature = (byte) dest;
        d.WaterParam.isKeepWarm = (byte) keep;
        // Protocol 1 uses the old packer, and every other value uses the _New one.
        byte[] frame = protocol == 1 ? FrameHandle.PackageCmd_HeatWaterImmedi(head(PASSWORD), d)
                : FrameHandle.PackageCmd_HeatWaterImmedi_New(head(PASSWORD), d);
        return request(frame, (byte) 0xC0);
    }

    private String modeName() throws Exception {
        FrameHandle.AckWorkingInfo info = app.curWorkingInfo;
        // Decodes only ModeNameActualLen bytes, not the whole array.
        return new String(info.ModeName, 0, info.ModeNameActualLen, "gb18030");
    }

    @Test
    public void wifiStartFindsTheKettleBySearchThenConnectsAndReadsItsState() throws Exception {
        startKettle(1);
        AppHost.setNetwork(ConnectivityManager.TYPE_WIFI);
        assertEquals(0, app.startTcpRecvByNettype(false));
        assertEquals("127.0.0.1", KettleListManager.getInstance(app).getActivateKettle().getIp());
        assertEquals(MyApplication.KETTLE_TCPLINK_TYPE_WIFILAN, app.getKettleTcpLinkType());
        // the connect message makes the service read the working info once
        assertTrue(waitFor(4000, () -> app.curWorkingInfo.CurStatus.StatusType == 0));
        assertEquals(25, app.curWorkingInfo.CurWaterInfo.CurTemperate);
    }

    @Test
    public void mobileStartGoesThroughTheServer() throws Exception {
        startKettle(1);
        AppHost.setNetwork(ConnectivityManager.TYPE_MOBILE);
        assertEquals(0, app.startTcpRecvByNettype(false));
        assertTrue(waitFor(4000, () -> app.getKettleTcpLinkType() == MyApplication.KETTLE_TCPLINK_TYPE_INTERNET_INLINE));
        // The KettleStandIn's connection count confirms that the link reached it once.
        assertEquals(1, kettle.getConnectionCount(true));
    }

    @Test
    public void registerFailsWithAWrongPasswordAndSucceedsWithTheRightOne() throws Exception {
        startKettle(2);
        connectWifi();
        for (String pwd : new String[] {"654321", PASSWORD}) {
            FrameHandle.CmdRegisterConnection d = new FrameHandle.CmdRegisterConnection();
            "phone".getChars(0, 5, d.AppUserName, 0);
            d.CommPassword = pwd.getBytes();
            byte[] ack = request(FrameHandle.PackageCmd_RegisterConnection(head(pwd), d), (byte) 0xA0);
            FrameHandle.CmdHead h = new FrameHandle.CmdHead();
            FrameHandle.ExecuteStatus st = new FrameHandle.ExecuteStatus();
            assertTrue(FrameHandle.ExtractAck_RegisterConnection(ack, (short) ack.length, h, st));
            // Status 0 for the right password and 2 for the wrong one. Either way, the ack carries
            // protocol id 2, as started by startKettle(2).
            assertEquals(pwd.equals(PASSWORD) ? 0 : 2, st.status);
            assertEquals(2, FrameHandle.getProtocolId(ack, (short) ack.length));
        }
    }

    @Test
    public void heatNowV1ReportsBringTheWaterToTheBoil() throws Exception {
        startKettle(1);
        connectWifi();
        byte[] ack = heatNow(1, 1, "烧开水", 1, 100, 0);
        FrameHandle.ExecuteStatus st = new FrameHandle.ExecuteStatus();
        // The extractor fills both st and curWorkingInfo; the test checks st.status rather than
        // the return value.
        FrameHandle.ExtractAck_HeatWaterImmedi(ack, (short) ack.length, new FrameHandle.CmdHead(), st, app.curWorkingInfo);
        assertEquals(0, st.status);
        assertEquals(FrameHandle.STATUS_TYPE_HEAT, app.curWorkingInfo.CurStatus.StatusType);
        // the unprompted 0xF0 reports go through the default report handler
        assertTrue(waitFor(6000, () -> app.curWorkingInfo.CurEvent.EventType == FrameHandle.EVENT_TYPE_BOILED));
        assertEquals(100, app.curWorkingInfo.CurWaterInfo.CurTemperate);
        assertEquals(FrameHandle.STATUS_TYPE_IDLE, app.curWorkingInfo.CurStatus.StatusType);
        assertEquals("烧开水", modeName());
    }

    @Test
    public void heatNowNewKeepsWarmUntilAborted() throws Exception {
        startKettle(2);
        connectWifi();
        String longName = "我的自定义长名称模式"; // 20 bytes: more than a V1 frame holds
        // Mode 0xFF00 boils and then keeps warm at 60; the wait ends once the status is keep and
        // the water reads 60.
        heatNow(2, 0xFF00, longName, 1, 60, 1);
        assertTrue(waitFor(8000, () -> app.curWorkingInfo.CurStatus.StatusType == FrameHandle.STATUS_TYPE_KEEP
                && app.curWorkingInfo.CurWaterInfo.CurTemperate == 60));
        assertEquals(longName, modeName());
        assertEquals(1, app.curWorkingInfo.WaterParam.isBoil);

        // Abort takes only the header, no body.
        byte[] ack = request(FrameHandle.PackageCmd_AbortNormal(head(PASSWORD)), (byte) 0xD0);
        FrameHandle.ExecuteStatus st = new FrameHandle.ExecuteStatus();
        // The _New extractor matches the protocol-2 kettle.
        FrameHandle.ExtractAck_AbortNormal_New(ack, (short) ack.length, new FrameHandle.CmdHead(), st, app.curWorkingInfo);
        assertEquals(0, st.status);
        assertEquals(FrameHandle.STATUS_TYPE_IDLE, app.curWorkingInfo.CurStatus.StatusType);
        // the abort ack keeps the previous run, which the app re-sends after a timing change
        assertEquals((short) 0xFF00, app.curWorkingInfo.ModeID);
        assertEquals(60, app.curWorkingInfo.WaterParam.DestTemperature);
        assertEquals(1, app.curWorkingInfo.WaterParam.isKeepWarm);
        assertEquals(0, kettle.getStatus());
    }

    @Test
    public void aFrameWithABrokenCrcIsRefused() throws Exception {
        startKettle(1);
        connectWifi();
        byte[] ack = heatNow(1, 1, "烧开水", 1, 100, 0);
        // Stopping the link and resetting the working info means only the frames fed by hand below
        // can change it; the reset leaves StatusType at -1.
        app.mTcpTransRecvOp.stop();
        app.resetCurWorkingInfo();
        byte[] broken = ack.clone();
        // Flipping bit 0x40 of the byte ten from the end breaks the CRC. The report handler must
        // then leave StatusType at -1, and the extractor must return false with a nonzero status.
        broken[broken.length - 10] ^= 0x40;
        TCPTransRecvOperate.Default_TCP_DealReportdata_if reports = new TCPTransRecvOperate.Default_TCP_DealReportdata_if();

        reports.DealReportData((byte) 1, broken, (short) broken.length);
        assertEquals(-1, app.curWorkingInfo.CurStatus.StatusType);
        FrameHandle.ExecuteStatus st = new FrameHandle.ExecuteStatus();
        assertFalse(FrameHandle.ExtractAck_HeatWaterImmedi(broken, (short) broken.length, new FrameHandle.CmdHead(), st, app.curWorkingInfo));
        assertTrue(st.status != 0);

        // The same handler applies the untouched ack, so the refusal above came from the
        // corruption alone.
        reports.DealReportData((byte) 1, ack, (short) ack.length);
        assertEquals(FrameHandle.STATUS_TYPE_HEAT, app.curWorkingInfo.CurStatus.StatusType);
    }

    @Test
    public void aListenerStartedAgainKeepsListeningWhenTheOldOneEnds() throws Exception {
        startKettle(1);
        final UdpTxRxBase udp = app.mUdpTxRxHandle;
        final AtomicInteger replies = new AtomicInteger();
        // Counts every datagram handed to the listener's handlers.
        UdpTxRxBase.UDP_DealRecvdata_if counter = (buf, len, ip, port) -> replies.incrementAndGet();
        udp.addDealIF(counter);
        // the old listener reports its closed socket on System.err: it is held there, its socket
        // already closed, until the new listener has bound the port
        final CountDownLatch held = new CountDownLatch(1), release = new CountDownLatch(1);
        final AtomicReference<Thread> old = new AtomicReference<Thread>();
        final PrintStream err = System.err;
        System.setErr(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                // Only the first write from a ThreadRecv thread blocks, because compareAndSet lets
                // one thread claim the slot. Every other write goes straight through to the real
                // stderr.
                if (Thread.currentThread() instanceof UdpTxRxBase.ThreadRecv && old.compareAndSet(null, Thread.currentThread())) {
                    held.countDown();
                    try {
                        release.await();
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                }
                err.write(b);
            }
        }, true));
        try {
            udp.removeDealIF(counter); // the last handler: listening stops
            // The old listener has printed, and its socket is closed, within 5 s.
            assertTrue(held.await(5, TimeUnit.SECONDS));
            udp.addDealIF(counter); // and starts again on the same port
            release.countDown();
            // Lets the old thread end before the probe, so a reply afterwards can only come from
            // the new listener.
            old.get().join(5000);
        } finally {
            // Counted down again in finally so a failed assertion never leaves the old thread
            // blocked, and stderr is restored.
            release.countDown();
            System.setErr(err);
        }
        // A search frame to the device port on loopback, to which the KettleStandIn replies.
        udp.SendData("127.0.0.1", GlobalConstants.KETTLE_DEVICE_PORT, FrameHandle.PackageCmd_SearchKettle(TypeConverter.HexString2Bytes(ID)));
        assertTrue(waitFor(3000, () -> replies.get() > 0));
    }

    @Test
    public void aCommandThatWaitsForeverIsNotTimedOut() throws Exception {
        startKettle(1);
        connectWifi();
        byte[] frame = FrameHandle.PackageCmd_AbortNormal(head(PASSWORD));
        frame[frame.length - 1] ^= 0x40; // the kettle answers no frame with a broken CRC
        final AtomicBoolean timedOut = new AtomicBoolean();
        // TIMEOUT_WAIT_ALWAYS asks for no timeout, so responseTimeout must stay silent even though
        // no answer comes.
        assertTrue(app.mTcpTransRecvOp.send(frame, (byte) 0xD0, new TcpTxRxBase.TCP_ResponseData_Deal_IF() {
            @Override
            public void dealResponseData(byte protocolId, byte cmdCode, byte[] recvBuf, short recvLen) {
            }

            @Override
            public void responseTimeout(byte cmdCode) {
                timedOut.set(true);
            }

            @Override
            public void responsePrepare(byte cmdCode) {
            }
        }, TcpTxRxBase.TIMEOUT_WAIT_ALWAYS));
        // waitFor returning false means timedOut stayed false for the whole 1.5 s.
        assertFalse(waitFor(1500, timedOut::get));
    }
}
