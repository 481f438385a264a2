/*
 * Sends UDP datagrams from one unbound socket and receives them on a listening socket bound to a
 * configurable port. Each SendData call spawns its own thread. ThreadRecv passes each non-empty
 * datagram to every registered handler. Handler registration drives the listener: addDealIF starts
 * listening if it is not running, and removeDealIF stops it once no non-null handler remains.
 * Caller threads and the receive thread share the volatile RECV_LISTEN_STARTED flag and
 * RecvListenSocket.
 */
package com.norderen.www.yidingkettle.network;

import com.norderen.www.yidingkettle.debug.DebugOut;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

//UDP基类
public class UdpTxRxBase {

    /**
     * Created in the constructor; it stays null if creation fails.
     */
    private DatagramSocket SendSocket = null;//发送端口
    /**
     * Volatile because the receive thread writes it and StopRecvListen reads it from another
     * thread.
     */
    private volatile DatagramSocket RecvListenSocket = null;//接收监听端口
    private volatile boolean RECV_LISTEN_STARTED = false;
    private int mRecvListenPort;

    public interface UDP_DealRecvdata_if {//接收数据处理接口
        public void DealRecvData(byte[] recvBuf, short recvLen, String remoteIp, int remotePort);
    }

    /**
     * Copy-on-write lets the receive thread iterate while handlers are added or removed, without
     * ConcurrentModificationException.
     */
    private List<UDP_DealRecvdata_if> DealRecvList = new CopyOnWriteArrayList<UDP_DealRecvdata_if>();

    protected class ThreadRecv extends Thread {//监听接收数据线程

        @Override
        public void run() {
            // Datagrams longer than 1024 bytes are cut to 1024 by receive.
            byte[] recvDataBuf = new byte[1024];
            DatagramSocket socket;
            try {
                // The local copy keeps the loop on its own socket even if a newer listener
                // replaces the field.
                socket = RecvListenSocket = new DatagramSocket(mRecvListenPort);
            } catch (SocketException e) {
                e.printStackTrace();
                RECV_LISTEN_STARTED = false;
                return;
            }
            // Set only after the bind succeeds, so StartRecvListenAndDeal's wait reflects real
            // readiness.
            RECV_LISTEN_STARTED = true;
            DatagramPacket packet = new DatagramPacket(recvDataBuf, recvDataBuf.length);
            while (true) {
                try {
                    socket.receive(packet);//此方法在接收到数据报前一直阻塞
                } catch (IOException e) {
                    e.printStackTrace();
                    // Any receive error ends the loop, and clears the flag unless a newer listener
                    // has taken the field. This includes the close done by StopRecvListen.
                    socket.close();
                    if (RecvListenSocket == socket) {
                        RECV_LISTEN_STARTED = false;
                    }
                    break;
                }

                // Locks the outer instance, the same monitor as addDealIF and removeDealIF, so
                // dispatch never overlaps registration changes.
                synchronized (UdpTxRxBase.this) {
                    if (packet.getLength() == 0X00) {
                        continue;
                    }

                    for (UDP_DealRecvdata_if func : DealRecvList) {
                        if (null != func) {
                            // Handlers get the reused buffer, which the next receive overwrites,
                            // so they must copy any bytes they keep.
                            func.DealRecvData(packet.getData(), (short) packet.getLength(), packet.getAddress().getHostAddress(), packet.getPort());
                        }
                    }
                }
            }
        }
    }

    /**
     * Only records the port; listening starts later through StartRecvListenAndDeal or addDealIF.
     */
    public UdpTxRxBase(int recvListenPort) {
        mRecvListenPort = recvListenPort;
        try {
            SendSocket = new DatagramSocket();
        } catch (SocketException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call uses its own thread, so separate sends are not ordered and errors are only
     * printed.
     */
    public void SendData(final String remoteIp, final int remotePort, final byte[] sendData) {//发送数据
        new Thread() {
            @Override
            public void run() {
                DatagramPacket packet = null;
                try {
                    // An invalid port makes construction throw IllegalArgumentException, and that
                    // send is dropped.
                    packet = new DatagramPacket(sendData, sendData.length, new InetSocketAddress(remoteIp, remotePort));
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    return;
                }
                try {
                    SendSocket.send(packet);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();

    }

    public boolean StartRecvListenAndDeal(int recvListenPort) {//接收监听数据线程，可在此设置本机接收数据端口

        if (false == RECV_LISTEN_STARTED) {
            mRecvListenPort = recvListenPort;
            new ThreadRecv().start();

            int count = 0;
            // Polls every 100 ms; 15 < count++ first holds on the 17th check, when count was 16,
            // so the wait lasts about 1.7 s.
            while (false == RECV_LISTEN_STARTED) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (15 < count++) {
                    // On timeout it returns false, though the thread may still bind and set the
                    // flag later.
                    RECV_LISTEN_STARTED = false;
                    break;
                }
            }
            return RECV_LISTEN_STARTED;
        }
        // Already listening returns true, and the given port is ignored.
        return true;
    }

    public boolean StopRecvListen() {
        if (RECV_LISTEN_STARTED) {
            if (!RecvListenSocket.isClosed()) {
                // Closing the socket makes the blocked receive throw, which ends ThreadRecv's
                // loop.
                RecvListenSocket.close();
            }
            RECV_LISTEN_STARTED = false;
        }
        return true;
    }

    public synchronized UDP_DealRecvdata_if addDealIF(UDP_DealRecvdata_if funcif) {

        // The start and its wait of up to about 1.7 s happen while holding the monitor, so
        // dispatch stalls meanwhile; a failed start is not reported, and the handler is still
        // added.
        if (false == RECV_LISTEN_STARTED) {//接收监听没有开始，则开始监听
            DebugOut.Out("=====>addDealIF:UDP RECV_LISTEN没有开始，现在开始");
            StartRecvListenAndDeal(mRecvListenPort);
        }

        // Handlers are compared by identity, so the same object is never added twice.
        for (UDP_DealRecvdata_if func : DealRecvList) {
            if (funcif == func) {
                return funcif;
            }
        }
        DebugOut.Out("addDealIF");
        DealRecvList.add(funcif);
        return funcif;
    }

    public synchronized void removeDealIF(UDP_DealRecvdata_if funcif) {

        // When not listening, the handler is left in the list.
        if (RECV_LISTEN_STARTED) {
            DealRecvList.remove(funcif);
            DebugOut.Out("removeDealIF");
            // Any remaining non-null handler keeps the listener running.
            for (UDP_DealRecvdata_if func : DealRecvList) {
                if (null != func) {
                    return;
                }
            }
            //如果没有登记的接收数据处理函数，则接收监听停止
            StopRecvListen();
            DebugOut.Out("=====>removeDealIF:停止UDP RECV_LISTEN");
        } else {
            DebugOut.Out("=====>removeDealIF:UDP RECV_LISTEN没有开始");
        }
    }
}
