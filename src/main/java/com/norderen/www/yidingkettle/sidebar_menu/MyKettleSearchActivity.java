/*
 * Finds kettles on the local network by UDP broadcast and lets the user pick one to connect to. A
 * tap on the title bar's right button, or the first onStart, clears the lists and starts a thread
 * that broadcasts a search frame three times, each time copying the gathered results into the
 * displayed list three times on the UI thread. Replies reach dealIf, registered with the shared
 * UDP handle between onStart and onStop, which keeps one entry per kettle id and refreshes the IP
 * and SSID of kettles KettleListManager already holds instead of listing them. After the search, a
 * result count of zero or one opens a follow-up screen without a tap.
 */
package com.norderen.www.yidingkettle.sidebar_menu;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norderen.www.yidingkettle.MyApplication;
import com.norderen.www.yidingkettle.R;
import com.norderen.www.yidingkettle.debug.DebugOut;
import com.norderen.www.yidingkettle.global.GlobalConstants;
import com.norderen.www.yidingkettle.manager.KettleListManager;
import com.norderen.www.yidingkettle.model.KettleObject;
import com.norderen.www.yidingkettle.network.UdpTxRxBase;
import com.norderen.www.yidingkettle.protocol.FrameHandle;
import com.norderen.www.yidingkettle.tool_utils.ToolUtils;
import com.norderen.www.yidingkettle.tool_utils.TypeConverter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MyKettleSearchActivity extends Activity implements View.OnClickListener {

    /**
     * Written by dealIf as replies arrive, cleared by the search thread and copied by the UI
     * thread, so it is wrapped in a synchronized list.
     */
    private List<FrameHandle.KettleIdAndIp> tmpKettleSearchResult = Collections.synchronizedList(new ArrayList<FrameHandle.KettleIdAndIp>());
    /**
     * Snapshot the adapter draws; it is changed only inside onClick and UI-thread Runnables, so
     * getCount and getView read it without locking.
     */
    private List<FrameHandle.KettleIdAndIp> finalKettleSearchResult = new ArrayList<>();
    /**
     * Read once in onCreate; every known kettle updated while this screen lives is stamped with
     * this SSID.
     */
    private String curSsid;
    private UdpTxRxBase.UDP_DealRecvdata_if dealIf;
    private KettleListManager mKettleListManager;
    private ProgressDialog progressDialog;
    private SearchedKettleListAdapter mSearchedKettleListAdapter;
    private ListView lv_searched_kettle_list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        curSsid = MyApplication.getMyApp().getWifiSSID();
        mKettleListManager = KettleListManager.getInstance(this);

        // One dialog is created here and reused by every search.
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);

        setContentView(R.layout.activity_my_kettle_search);

        ((TextView) findViewById(R.id.tv_titlebar_text)).setText(R.string.str_activity_title_kettle_search);
        findViewById(R.id.tv_back).setOnClickListener(this);
        ((TextView) findViewById(R.id.tv_right)).setText(getResources().getString(R.string.str_activity_research));
        findViewById(R.id.tv_right).setOnClickListener(this);

        mSearchedKettleListAdapter = new SearchedKettleListAdapter();
        lv_searched_kettle_list = (ListView) findViewById(R.id.lv_searched_kettle_list);
        lv_searched_kettle_list.setAdapter(mSearchedKettleListAdapter);
        lv_searched_kettle_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                intent.putExtra("need_build_connect", true);
                // position indexes finalKettleSearchResult, the same list the adapter draws, so
                // the extras belong to the tapped row.
                intent.putExtra("kettle_id", finalKettleSearchResult.get(position).KettleId);    //传递壶ID
                intent.putExtra("kettle_ip_address", finalKettleSearchResult.get(position).KettleIpAddr);    //传递壶IP
                intent.putExtra("kettle_name", getResources().getString(R.string.str_yiding));
                intent.putExtra("app_user_name", getResources().getString(R.string.str_yiding));
                intent.setClass(MyKettleSearchActivity.this, MyKettleRegisterConnectionActivity.class);
                MyKettleSearchActivity.this.startActivity(intent);
            }
        });

        // Handles every UDP frame the shared handle delivers while registered; frames whose
        // command code is not the search reply are ignored.
        dealIf = new UdpTxRxBase.UDP_DealRecvdata_if() {
            @Override
            public void DealRecvData(byte[] recvBuf, short recvLen, String RemoteIp, int RemotePort) {
                int cmdCode = FrameHandle.getCmdCode(recvBuf, recvLen);

                if (FrameHandle.CMDCODE_SEARCH_KETTLE == cmdCode) {
                    //搜索结果
                    FrameHandle.KettleIdAndIp id_ip = new FrameHandle.KettleIdAndIp();
                    // The new object's id and IP arrays are passed in to be filled from the reply
                    // frame.
                    FrameHandle.ExtractAck_SearchKettle(recvBuf, recvLen, id_ip.KettleId, id_ip.KettleIpAddr);
                    boolean isEqual = false;
                    // A kettle can answer each of the three broadcasts, so replies are matched by
                    // id to keep a single entry per kettle.
                    for (int i = 0; i < tmpKettleSearchResult.size(); i++) {
                        FrameHandle.KettleIdAndIp resultIdIp = tmpKettleSearchResult.get(i);
                        if (Arrays.equals(id_ip.KettleId, resultIdIp.KettleId)) {
                            isEqual = true;
                            //id已存在，就更新IP
                            System.arraycopy(id_ip.KettleIpAddr, 0, resultIdIp.KettleIpAddr, 0, id_ip.KettleIpAddr.length);
                            break;
                        }
                    }
                    // The saved-kettle list is consulted only when the id was not already found
                    // among this search's results.
                    if (!isEqual && 0 != mKettleListManager.getKettleCount()) {
                        //也有可能是list里的KETTLE的IP变化了
                        for (int i = 0; i < mKettleListManager.getKettleCount(); i++) {
                            KettleObject kettle = mKettleListManager.getKettle(i);
                            // Saved kettles keep their id as a hex string, so it is converted to
                            // bytes to compare; the loop does not break, so each matching entry is
                            // updated.
                            if (Arrays.equals(id_ip.KettleId, TypeConverter.HexString2Bytes(kettle.getId()))) {
                                isEqual = true;
                                //更新此壶的IP
                                kettle.setIp(String.format("%d.%d.%d.%d", id_ip.KettleIpAddr[0] & 0xff, id_ip.KettleIpAddr[1] & 0xff, id_ip.KettleIpAddr[2] & 0xff, id_ip.KettleIpAddr[3] & 0xff));
                                kettle.setSSID(curSsid);
                                DebugOut.Out("@@@更新已有水壶@" + kettle.getIp() + "@" + kettle.getSSID());
                            }
                        }
                    }
                    // Only ids found in neither list are added, so a kettle that is already saved
                    // never appears among the results.
                    if (!isEqual) {
                        DebugOut.Out("搜索水壶结果：id:" + TypeConverter.Bytes2HexString(id_ip.KettleId, id_ip.KettleId.length)
                                + " ip_addr:" + ToolUtils.IpAddress_ByteArrayToString(id_ip.KettleIpAddr));
                        tmpKettleSearchResult.add(id_ip);
                    }
                }
            }
        };
    }

    /**
     * Set so that only the first onStart searches automatically; returning from a later screen
     * does not search again.
     */
    private boolean bFirstAutoSearch = true;

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with removeDealIF in onStop, so replies are handled only while the activity is
        // visible.
        MyApplication.getMyApp().mUdpTxRxHandle.addDealIF(dealIf);
        if (bFirstAutoSearch) {
            bFirstAutoSearch = false;
            // performClick runs the same handler as a tap on the research button.
            findViewById(R.id.tv_right).performClick();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        MyApplication.getMyApp().mUdpTxRxHandle.removeDealIF(dealIf);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                finish();
                break;

            case R.id.tv_right: {
                // Cleared and redrawn before the dialog shows, so rows from the previous search
                // disappear at once.
                finalKettleSearchResult.clear();
                mSearchedKettleListAdapter.notifyDataSetChanged();
                // Not cancelable, so the dialog stays up until the search thread cancels it.
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getResources().getString(R.string.str_activity_searching));
                progressDialog.show();

                new Thread() {
                    // Number of broadcast rounds; the post-decrement test runs the loop for 3, 2
                    // and 1, three rounds in all.
                    int iTime = 3;

                    @Override
                    public void run() {
                        // Cleared on the worker thread before the first broadcast, so only replies
                        // to this search are gathered.
                        tmpKettleSearchResult.clear();
                        while (iTime-- > 0) {
                            // The same search frame is rebuilt and broadcast to the kettle port
                            // each round.
                            byte[] sendData = FrameHandle.PackageCmd_SearchKettle(new byte[]{(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff});
                            MyApplication.getMyApp().mUdpTxRxHandle.SendData(GlobalConstants.BROADCAST_IP, GlobalConstants.KETTLE_DEVICE_PORT, sendData);

                            // Each round waits 3 × 216 = 648 ms, so three rounds take about 1.94
                            // s, plus the final 100 ms pause.
                            final int refreshCnt = 3;   //这样每次循环刷新3次列表
                            for (int i = 0; i < refreshCnt; i++) {
                                try {
                                    // An interrupt only prints its stack trace; the loop continues
                                    // with the next refresh.
                                    Thread.sleep(216);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The snapshot is replaced, not appended to, so each
                                        // refresh mirrors the gathered results exactly, even after
                                        // an IP update.
                                        finalKettleSearchResult.clear();
                                        finalKettleSearchResult.addAll(tmpKettleSearchResult);
                                        mSearchedKettleListAdapter.notifyDataSetChanged();
                                    }
                                });
                            }
                        }
                        try {
                            // This pause lets the last refresh posted above run before the
                            // dialog closes.
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        progressDialog.cancel();
                        // The check runs on the UI thread after the refreshes posted above, so
                        // it reads the list they left. No kettle found opens network setup,
                        // exactly one connects to it directly, and with two or more the list stays
                        // for the user to choose.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (0 == finalKettleSearchResult.size()) {
                                    MyKettleSearchActivity.this.startActivity(new Intent(MyKettleSearchActivity.this, MyKettleSmartConfigActivity.class));
                                } else if (1 == finalKettleSearchResult.size()) {
                                    //直接为此壶创建连接
                                    Intent intent = new Intent();
                                    intent.putExtra("need_build_connect", true);
                                    // Same extras as a row tap, built from the only result.
                                    intent.putExtra("kettle_id", finalKettleSearchResult.get(0).KettleId);    //传递壶ID
                                    intent.putExtra("kettle_ip_address", finalKettleSearchResult.get(0).KettleIpAddr);    //传递壶IP
                                    intent.putExtra("kettle_name", getResources().getString(R.string.str_yiding));
                                    intent.putExtra("app_user_name", getResources().getString(R.string.str_yiding));
                                    intent.setClass(MyKettleSearchActivity.this, MyKettleRegisterConnectionActivity.class);
                                    MyKettleSearchActivity.this.startActivity(intent);
                                }
                            }
                        });
                    }
                }.start();
            }
            break;
            default:
                break;
        }
    }


    /**
     * Rows come from finalKettleSearchResult by position; getItem and getItemId return fixed
     * values and getView does not use them.
     */
    class SearchedKettleListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return finalKettleSearchResult.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reads the snapshot directly by position, which stays valid because the snapshot only
            // changes on the UI thread.
            FrameHandle.KettleIdAndIp id_ip = finalKettleSearchResult.get(position);

            if (convertView == null) {
                // A layout is inflated only when no recycled row is given; the id text is set on
                // every call, so a recycled row shows the current kettle.
                convertView = LayoutInflater.from(MyKettleSearchActivity.this).inflate(R.layout.search_result_list_item, null);
            }
            ((TextView) convertView.findViewById(R.id.kettle_id)).setText(TypeConverter.Bytes2HexString(id_ip.KettleId, id_ip.KettleId.length));

            return convertView;
        }
    }

}
