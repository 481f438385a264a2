/*
 * Shows the stored heating history one record at a time on a water panel and lets the user run the
 * selected record again on the active kettle, either now or at a chosen time. onCreate reveals one
 * indicator dot per record and shows a record; horizontal flings on the panel step through the
 * records with wraparound, keeping currentIndex and the highlighted dot in step. Both action
 * buttons pass executeActionCheck, build a command header and water parameters from the selected
 * record, then pack a frame for the kettle's protocol version, stage the application-wide
 * goingRecord and send it over TCP. The shared response handler decodes the acknowledgement, then
 * either appends goingRecord to history and closes the screen, or reports why the kettle refused.
 */
package com.norderen.www.yidingkettle.menubar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norderen.www.yidingkettle.MyApplication;
import com.norderen.www.yidingkettle.R;
import com.norderen.www.yidingkettle.global.GlobalConstants;
import com.norderen.www.yidingkettle.manager.HisRecordListManager;
import com.norderen.www.yidingkettle.manager.KettleListManager;
import com.norderen.www.yidingkettle.manager.SoundManager;
import com.norderen.www.yidingkettle.model.HisRecordObject;
import com.norderen.www.yidingkettle.model.KettleObject;
import com.norderen.www.yidingkettle.my_view.WaterPanelView;
import com.norderen.www.yidingkettle.my_view.WheelView.NumericWheelAdapter;
import com.norderen.www.yidingkettle.my_view.WheelView.WheelView;
import com.norderen.www.yidingkettle.network.TcpTxRxBase;
import com.norderen.www.yidingkettle.protocol.FrameHandle;
import com.norderen.www.yidingkettle.sidebar_menu.MyKettleRegisterConnectionActivity;
import com.norderen.www.yidingkettle.tool_utils.ToolUtils;
import com.norderen.www.yidingkettle.tool_utils.TypeConverter;

import java.io.UnsupportedEncodingException;
import java.util.Date;

/**
 * Activity that browses history records and replays the selected one; it also receives click
 * events for the back and action buttons.
 */
public class UseRecordActivity extends Activity implements View.OnClickListener{

    /**
     * -1 means there is no record to show; otherwise it is a valid index from 0 to the record
     * count minus 1, and every action reads the selected record through it.
     */
    private int currentIndex = -1; //当前记录
    /**
     * Indicator dot ids by position: dot i stands for history record i, so the number of records
     * that can have a dot is bounded by these ten ids.
     */
    private int[] indicate_array = {R.id.indicate1, R.id.indicate2, R.id.indicate3, R.id.indicate4, R.id.indicate5, R.id.indicate6, R.id.indicate7, R.id.indicate8, R.id.indicate9, R.id.indicate10};
    /**
     * Kept as a field so the buttons of the password-error dialog can cancel the dialog that
     * contains them.
     */
    private AlertDialog hintDialog;
    /**
     * Read once in onCreate and may be null when no kettle is active; executeActionCheck rejects
     * that case before any command is built from it.
     */
    private KettleObject currentActiveKettle;
    private HisRecordListManager mHisRecordListManager;

    //水壶显示面板
    private WaterPanelView hisrecord_panel_view;
    //历史记录信息相关
    private TextView tv_begintime, tv_mode_name, tv_hold_temperature, tv_purify_time;
    private LinearLayout indicate_area;

    private GestureDetector mGestureDetector;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_userecord);

        currentActiveKettle = KettleListManager.getInstance(this).getActivateKettle();
        mHisRecordListManager = HisRecordListManager.getInstance(this);

        TextView titlebar_text = (TextView)findViewById(R.id.tv_titlebar_text);
        titlebar_text.setText(R.string.str_menubar_userecord);

        tv_begintime = (TextView)findViewById(R.id.tv_begintime);
        tv_mode_name = (TextView)findViewById(R.id.tv_mode_name);
        tv_hold_temperature = (TextView)findViewById(R.id.tv_hold_temperature);
        tv_purify_time = (TextView)findViewById(R.id.tv_purify_time);
        indicate_area = (LinearLayout)findViewById(R.id.indicate_area);
        // Only dots for existing records become visible; the rest keep their layout visibility, so
        // dots and records line up by index.
        if(mHisRecordListManager.getHisRecordCount() >0){
            for(int i=0; i<mHisRecordListManager.getHisRecordCount(); i++){
                indicate_area.findViewById(indicate_array[i]).setVisibility(View.VISIBLE);
            }
        }
        findViewById(R.id.tv_back).setOnClickListener(this);
        findViewById(R.id.action_purify_again).setOnClickListener(this);
        findViewById(R.id.action_run_again).setOnClickListener(this);

        hisrecord_panel_view = (WaterPanelView)findViewById(R.id.hisrecord_panel_view);
        // Returning true consumes every touch, so the detector receives the full down, move and up
        // sequence it needs to recognise a fling.
        hisrecord_panel_view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // mGestureDetector is assigned at the end of onCreate, and touches are delivered
                // only after onCreate returns, so the field is set by the time this runs.
                mGestureDetector.onTouchEvent(event);
                return true;
            }
        });

        //默认显示最后一条历史记录
        if(mHisRecordListManager.getHisRecordCount() > 0){
            // Starting at 0 and then stepping back shows the last record: with 3 records,
            // prevHisRecord wraps index 0 to 2.
            currentIndex = 0;
        }
        prevHisRecord(false);

        // Built after the listener is installed.
        mGestureDetector = new GestureDetector(new ViewSwitchGestureListener());
    }

    /**
     * 显示上一条历史记录
     */
    public void prevHisRecord(boolean bAnim){
        // With no records only the no-record status text is shown and the begin time is cleared;
        // the other detail fields keep their layout text.
        if(-1 == currentIndex){
            hisrecord_panel_view.setbShowTempValue(false);
            hisrecord_panel_view.setbShowStatusText(true);
            hisrecord_panel_view.setStatusText(-1, getResources().getString(R.string.str_activity_norecord));

            tv_begintime.setText("");
        }else{
            ((ImageView)indicate_area.findViewById(indicate_array[currentIndex])).setImageResource(R.drawable.indicate_gray);
            // Steps back with wraparound: with 3 records, 2 becomes 1, 1 becomes 0, and 0 becomes
            // 2.
            currentIndex = (0 == currentIndex ? (mHisRecordListManager.getHisRecordCount()-1) : currentIndex-1);
            ((ImageView)indicate_area.findViewById(indicate_array[currentIndex])).setImageResource(R.drawable.indicate_white);
            // Detail text views, the panel temperature and the status text are all refreshed from
            // the same record index.
            updateDisplay_2(currentIndex);
            hisrecord_panel_view.setbShowTempValue(true);
            hisrecord_panel_view.setbShowStatusText(true);
            hisrecord_panel_view.setTemperatureValue(mHisRecordListManager.getHisRecord(currentIndex).getDestTemperature(), true);
            hisrecord_panel_view.setStatusText(-1, mHisRecordListManager.getHisRecord(currentIndex).getName());
        }
    }

    /**
     * 显示下一条历史记录
     */
    public void nextHisRecord(boolean bAnim){
        if(-1 == currentIndex){
            hisrecord_panel_view.setbShowTempValue(false);
            hisrecord_panel_view.setbShowStatusText(true);
            hisrecord_panel_view.setStatusText(-1, getResources().getString(R.string.str_activity_norecord));

            tv_begintime.setText("");
        }else{
            ((ImageView)indicate_area.findViewById(indicate_array[currentIndex])).setImageResource(R.drawable.indicate_gray);
            // Steps forward with wraparound: with 3 records, 2 becomes (2+1)%3 = 0.
            currentIndex = ((currentIndex + 1) % mHisRecordListManager.getHisRecordCount());
            ((ImageView)indicate_area.findViewById(indicate_array[currentIndex])).setImageResource(R.drawable.indicate_white);
            updateDisplay_2(currentIndex);
            hisrecord_panel_view.setbShowTempValue(true);
            hisrecord_panel_view.setbShowStatusText(true);
            hisrecord_panel_view.setTemperatureValue(mHisRecordListManager.getHisRecord(currentIndex).getDestTemperature(), true);
            hisrecord_panel_view.setStatusText(-1, mHisRecordListManager.getHisRecord(currentIndex).getName());
        }
    }

    /**
     * 开始立即加热
     */
    protected void beginImmediHeatWater(FrameHandle.CmdHead cmdHead, short ModeID, String ModeName, FrameHandle.HeatWaterParam WaterParam){
        FrameHandle.CmdImmediHeatWater heatWaterCmdContent = new FrameHandle.CmdImmediHeatWater();
        heatWaterCmdContent.ModeID = ModeID;
        int modeNameMaxLen;
        //[注意]
        //modeNameMaxLen在这里是以byte为单位的，也就是说一个汉字所占的长度为2
        KettleObject activateKettle = KettleListManager.getInstance(this).getActivateKettle();
        // The byte limit for the mode name depends on which protocol version the active kettle
        // speaks.
        modeNameMaxLen = (FrameHandle.KETTLE_PROTOCOL_ID_V1==activateKettle.getKettleVersion() ? FrameHandle.MODE_NAME_LEN_MAX_V1 : FrameHandle.MODE_NAME_LEN_MAX_NEW);
        byte[] modeNameByteArray = null;
        try{
            modeNameByteArray = ModeName.getBytes("gb18030");
        }catch(UnsupportedEncodingException e){
            e.printStackTrace();
        }
        // The encoded name is copied up to the protocol's byte limit, so a longer name is cut at
        // that byte count.
        System.arraycopy(modeNameByteArray, 0, heatWaterCmdContent.ModeName, 0, Math.min(modeNameMaxLen, modeNameByteArray.length));

        heatWaterCmdContent.WaterParam.isBoil = WaterParam.isBoil;
        heatWaterCmdContent.WaterParam.DestTemperature = WaterParam.DestTemperature;
        heatWaterCmdContent.WaterParam.isKeepWarm = WaterParam.isKeepWarm;
        heatWaterCmdContent.WaterParam.PurifyTime = WaterParam.PurifyTime;

        byte[] sendData;
        // The same version test picks the frame packer, so the packed frame matches the name limit
        // used above.
        if(FrameHandle.KETTLE_PROTOCOL_ID_V1 == activateKettle.getKettleVersion()){
            sendData = FrameHandle.PackageCmd_HeatWaterImmedi(cmdHead, heatWaterCmdContent);
        }else{
            sendData = FrameHandle.PackageCmd_HeatWaterImmedi_New(cmdHead, heatWaterCmdContent);
        }
        // The response arrives through mTCP_ResponseData_Deal_IF with command code -64.
        // goingRecord is prepared before the send, because the ack can arrive before send returns;
        // a failed send puts the previous one back. The handler appends that record to history
        // only when the kettle acknowledges with status 0.
        HisRecordObject lastRecord = MyApplication.getMyApp().goingRecord;
        {
            String beginTime = ToolUtils.getCurDatetimeStr("yyyy-MM-dd HH:mm:ss");
            MyApplication.getMyApp().goingRecord = new HisRecordObject(HisRecordObject.ACTION_TYPE_IMMEDI, heatWaterCmdContent.ModeID, ModeName, heatWaterCmdContent.WaterParam.isBoil, heatWaterCmdContent.WaterParam.PurifyTime, heatWaterCmdContent.WaterParam.DestTemperature, heatWaterCmdContent.WaterParam.isKeepWarm, "00:00", "custom.png", beginTime, "00:00");
        }
        if(!MyApplication.getMyApp().mTcpTransRecvOp.send(sendData, FrameHandle.CMDCODE_HEAT_WATER_IMMEDI, mTCP_ResponseData_Deal_IF, GlobalConstants.CMD_RESPONSE_TIMEOUT_DEFAULT)){
            MyApplication.getMyApp().goingRecord = lastRecord;
        }
    }

    /**
     * 开始定时加热
     */
    protected void beginTimingHeatWater(FrameHandle.CmdHead cmdHead, short ModeID, String ModeName, FrameHandle.HeatWaterParam WaterParam){
        FrameHandle.CmdTimingHeatWater heatWaterCmdContent = new FrameHandle.CmdTimingHeatWater();
        heatWaterCmdContent.ModeID = ModeID;

        int modeNameMaxLen;
        //[注意]
        //modeNameMaxLen在这里是以byte为单位的，也就是说一个汉字所占的长度为2
        KettleObject activateKettle = KettleListManager.getInstance(this).getActivateKettle();
        modeNameMaxLen = (FrameHandle.KETTLE_PROTOCOL_ID_V1==activateKettle.getKettleVersion() ? FrameHandle.MODE_NAME_LEN_MAX_V1 : FrameHandle.MODE_NAME_LEN_MAX_NEW);
        byte[] modeNameByteArray = null;
        try{
            modeNameByteArray = ModeName.getBytes("gb18030");
        }catch(UnsupportedEncodingException e){
            e.printStackTrace();
        }
        System.arraycopy(modeNameByteArray, 0, heatWaterCmdContent.ModeName, 0, Math.min(modeNameMaxLen, modeNameByteArray.length));

        heatWaterCmdContent.WaterParam.isBoil = WaterParam.isBoil;
        heatWaterCmdContent.WaterParam.DestTemperature = WaterParam.DestTemperature;
        heatWaterCmdContent.WaterParam.PurifyTime = WaterParam.PurifyTime;
        heatWaterCmdContent.WaterParam.isKeepWarm = WaterParam.isKeepWarm;

        // The hour and minute adapters start at 0, so the wheel index equals the value. These
        // wheels exist only after the purify-again dialog has been built, which is the path that
        // calls this method.
        heatWaterCmdContent.TimingTime.Hour = (byte) (wheel_hour.getCurrentItem() + 0);
        heatWaterCmdContent.TimingTime.Minute = (byte) (wheel_minute.getCurrentItem() + 0);

        Date curDate = new Date(System.currentTimeMillis());
        // Date.getDay returns the day of the week, 0 for Sunday through 6, not the day of the
        // month; hour and minute come from the device's local time.
        heatWaterCmdContent.SystemTime.Day = (byte)curDate.getDay();
        heatWaterCmdContent.SystemTime.Hour = (byte)curDate.getHours();
        heatWaterCmdContent.SystemTime.Minute = (byte)curDate.getMinutes();

        byte[] sendData;
        if(FrameHandle.KETTLE_PROTOCOL_ID_V1 == activateKettle.getKettleVersion()){
            sendData = FrameHandle.PackageCmd_HeatWaterTiming(cmdHead, heatWaterCmdContent);
        }else{
            sendData = FrameHandle.PackageCmd_HeatWaterTiming_New(cmdHead, heatWaterCmdContent);
        }
        // Staged before the send and restored if the send fails, as in the immediate path. The
        // timing field is formatted from the chosen bytes, so hour 7 and minute 5 become "07:05".
        HisRecordObject lastRecord = MyApplication.getMyApp().goingRecord;
        {
            String beginTime = ToolUtils.getCurDatetimeStr("yyyy-MM-dd HH:mm:ss");
            MyApplication.getMyApp().goingRecord = new HisRecordObject(HisRecordObject.ACTION_TYPE_TIMING, heatWaterCmdContent.ModeID, ModeName, heatWaterCmdContent.WaterParam.isBoil, heatWaterCmdContent.WaterParam.PurifyTime, heatWaterCmdContent.WaterParam.DestTemperature, heatWaterCmdContent.WaterParam.isKeepWarm, String.format("%02d:%02d", heatWaterCmdContent.TimingTime.Hour, heatWaterCmdContent.TimingTime.Minute), "custom.png", beginTime, "00:00");
        }
        if(!MyApplication.getMyApp().mTcpTransRecvOp.send(sendData, FrameHandle.CMDCODE_HEAT_WATER_TIMING, mTCP_ResponseData_Deal_IF, GlobalConstants.CMD_RESPONSE_TIMEOUT_DEFAULT)){
            MyApplication.getMyApp().goingRecord = lastRecord;
        }
    }

    @Override
    public void onClick(View v) {
        // Back closes the screen, run-again sends an immediate heat command, and purify-again
        // first asks for a start time.
        switch (v.getId()){
            case R.id.tv_back:
                finish();
                break;

            case R.id.action_run_again:
                if(executeActionCheck()){
                    // Safe to read here because executeActionCheck has already rejected
                    // currentIndex == -1.
                    final HisRecordObject record = mHisRecordListManager.getHisRecord(currentIndex);
                    // The header carries the kettle id decoded from its hex string, the app uid
                    // and the kettle password bytes in the platform default charset.
                    FrameHandle.CmdHead cmdHead = new FrameHandle.CmdHead(
                            TypeConverter.HexString2Bytes(currentActiveKettle.getId()),
                            MyApplication.getMyApp().mConfigInfoManager.getAppUid(),
                            currentActiveKettle.getPassword().getBytes()
                    );
                    FrameHandle.HeatWaterParam WaterParam = new FrameHandle.HeatWaterParam();
                    WaterParam.isBoil = (byte)(record.getIsBoil() ? 1 : 0);
                    WaterParam.DestTemperature = record.getDestTemperature();
                    WaterParam.isKeepWarm = (byte)(record.getIsKeepWarm() ? 1 : 0);
                    // A purify time is sent only for boiling records; a record that does not boil
                    // always goes out with PurifyTime 0.
                    if(record.getIsBoil()){
                        WaterParam.PurifyTime = record.getPurifyTime();
                    }else{
                        WaterParam.PurifyTime = 0;
                    }
                    // The record's own id is sent as the mode id, and its name is sent as the mode
                    // name.
                    beginImmediHeatWater(cmdHead, record.getId(), record.getName(), WaterParam);
                }
                break;

            case R.id.action_purify_again:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Touching outside cannot close the dialog; the back key is handled by the key
                // listener below.
                builder.setCancelable(false);
                builder.setTitle(getResources().getString(R.string.str_dialog_title_timing_time));
                View view = LayoutInflater.from(this).inflate(R.layout.include_main_timing_area, null);
                wheel_hour = (WheelView) view.findViewById(R.id.wheel_view_hour);
                hourNumericWheelAdapter = new NumericWheelAdapter(0, 23, "%02d");
                wheel_hour.setAdapter(hourNumericWheelAdapter);
                wheel_hour.setCyclic(true);
                wheel_hour.setInterpolator(new AnticipateOvershootInterpolator());
                // Both wheels start at 0 and are moved to ten minutes from now once the dialog is
                // shown.
                wheel_hour.setCurrentItem(0);

                wheel_minute = (WheelView) view.findViewById(R.id.wheel_view_minute);
                minuteNumericWheelAdapter = new NumericWheelAdapter(0, 59, "%02d");
                wheel_minute.setAdapter(minuteNumericWheelAdapter);
                wheel_minute.setCyclic(true);
                wheel_minute.setInterpolator(new AnticipateOvershootInterpolator());
                wheel_minute.setCurrentItem(0);

                builder.setView(view);
                builder.setPositiveButton(getResources().getString(R.string.str_affirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The checks run again when the user confirms, so they reflect the state
                        // at confirm time rather than when the dialog opened.
                        if(executeActionCheck()){
                            final HisRecordObject record = mHisRecordListManager.getHisRecord(currentIndex);
                            FrameHandle.CmdHead cmdHead = new FrameHandle.CmdHead(
                                    TypeConverter.HexString2Bytes(currentActiveKettle.getId()),
                                    MyApplication.getMyApp().mConfigInfoManager.getAppUid(),
                                    currentActiveKettle.getPassword().getBytes()
                            );
                            FrameHandle.HeatWaterParam WaterParam = new FrameHandle.HeatWaterParam();
                            WaterParam.isBoil = (byte)(record.getIsBoil() ? 1 : 0);
                            WaterParam.DestTemperature = record.getDestTemperature();
                            WaterParam.isKeepWarm = (byte)(record.getIsKeepWarm() ? 1 : 0);
                            if(record.getIsBoil()){
                                WaterParam.PurifyTime = record.getPurifyTime();
                            }else{
                                WaterParam.PurifyTime = 0;
                            }
                            // Uses the wheel values captured in the fields at the moment the user
                            // confirms.
                            beginTimingHeatWater(cmdHead, record.getId(), record.getName(), WaterParam);
                        }
                    }
                });
                builder.setNegativeButton(getResources().getString(R.string.str_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int whichButton){
                                //取消按钮事件
                            }
                        }
                );
                builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            dialog.dismiss();
                        }
                        // Returning false leaves the key event to the dialog's default handling
                        // after the manual dismiss.
                        return false;
                    }
                });
                //当前的时间10分钟之后
                AlertDialog tempSelectDialog = builder.create();
                tempSelectDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        Date curDate = new Date(System.currentTimeMillis());
                        int curHour = curDate.getHours();
                        int curMinute = curDate.getMinutes();
                        // Any carry from the minutes moves the hour, wrapping at midnight: at
                        // 23:55, (55+10)/60 = 1, so the hour is (1+23)%24 = 0 and the minute is
                        // 65%60 = 5, giving 00:05.
                        curHour = (((curMinute+10)/60) + curHour) % 24;
                        curMinute = (curMinute+10)%60;
                        // Wheel positions are found by the adapter from the text of the computed
                        // numbers, then the wheels are set to them.
                        wheel_hour.setCurrentItem(hourNumericWheelAdapter.getItemIndexByItemText(""+curHour), true);
                        wheel_minute.setCurrentItem(minuteNumericWheelAdapter.getItemIndexByItemText(""+curMinute), true);
                    }
                });
                tempSelectDialog.show();

                break;
        }
    }

    //显示指定的历史记录
    private void updateDisplay_2(int recordIndex){
        // Fills the detail fields only; the panel temperature and status text are set by the
        // callers.
        HisRecordObject record = mHisRecordListManager.getHisRecord(recordIndex);
        tv_begintime.setText(record.getBeginTime());
        tv_mode_name.setText(record.getName());
        tv_hold_temperature.setText(String.valueOf(record.getDestTemperature()) + "℃");
        // A purify time of 0 shows the no-purify text; 5 shows "5" followed by the minute unit
        // string. A temperature of 85 shows as "85℃".
        if(0 == record.getPurifyTime()){
            tv_purify_time.setText(getResources().getString(R.string.str_activity_no_purify));
        }else{
            tv_purify_time.setText(String.valueOf(record.getPurifyTime()) + getResources().getString(R.string.str_minute));
        }
    }

    private boolean executeActionCheck(){
        boolean ans = false;
        // Checks run in this order and stop at the first failure, so the user sees one reason with
        // the reject sound: no record, then no kettle, then no usable link.
        if(-1 == currentIndex){
            MyApplication.getMyApp().showInfoInMiddle(this, getResources().getString(R.string.str_activity_norecord), Toast.LENGTH_SHORT);
            SoundManager.playStreamOfSoundPool(SoundManager.SOUND_CLASS_OTHER, SoundManager.SOUND_TYPE_OTHER_REJECT);
        }else if(null == currentActiveKettle){
            MyApplication.getMyApp().showInfoInMiddle(this, getResources().getString(R.string.str_activity_nokettle), Toast.LENGTH_SHORT);
            SoundManager.playStreamOfSoundPool(SoundManager.SOUND_CLASS_OTHER, SoundManager.SOUND_TYPE_OTHER_REJECT);
        }else if(MyApplication.KETTLE_TCPLINK_TYPE_NOLINK == MyApplication.getMyApp().getKettleTcpLinkType() || MyApplication.KETTLE_TCPLINK_TYPE_INTERNET_OUTLINE == MyApplication.getMyApp().getKettleTcpLinkType()){
            MyApplication.getMyApp().showInfoInMiddle(this, getResources().getString(R.string.str_activity_noconnect), Toast.LENGTH_SHORT);
            SoundManager.playStreamOfSoundPool(SoundManager.SOUND_CLASS_OTHER, SoundManager.SOUND_TYPE_OTHER_REJECT);
        }else{
            ans = true;
        }

        return ans;
    }

    private void handleCommPwdError(){
        // The dialog is built and shown on the UI thread, so this can be called from the response
        // callback whatever thread it runs on.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(UseRecordActivity.this);
                builder.setCancelable(false);
                builder.setTitle(getResources().getString(R.string.str_activity_execute_faild));
                builder.setMessage(getResources().getString(R.string.str_activity_execute_faild_pwd_error));
                builder.setPositiveButton(getResources().getString(R.string.str_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        hintDialog.cancel();
                        // Yes leads to the registration and connection screen for the active
                        // kettle, so the user can correct the password there.
                        Intent intent = new Intent(UseRecordActivity.this, MyKettleRegisterConnectionActivity.class);
                        intent.putExtra("need_build_connect", false);
                        // The id and IP are passed as byte arrays converted from the kettle's
                        // stored strings; need_build_connect is passed as false.
                        intent.putExtra("kettle_id", TypeConverter.HexString2Bytes(currentActiveKettle.getId()));
                        intent.putExtra("kettle_ip_address", ToolUtils.IpAddress_StringToByteArray(currentActiveKettle.getIp()));
                        intent.putExtra("kettle_name", currentActiveKettle.getName());
                        intent.putExtra("app_user_name", currentActiveKettle.getAppName());
                        startActivity(intent);
                    }
                });
                builder.setNegativeButton(getResources().getString(R.string.str_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        hintDialog.cancel();
                    }
                });
                builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            dialog.dismiss();
                        }
                        return false;
                    }
                });
                hintDialog = builder.create();
                hintDialog.show();
            }
        });
    }

    //定义手势监听器
    class ViewSwitchGestureListener implements GestureDetector.OnGestureListener{

        /**
         * Both thresholds are compared with raw MotionEvent x positions in pixels and fling
         * velocity in pixels per second.
         */
        private int horizontalMinDistance = 50;	//最小距离
        private int minVelocity = 20; 		//最小速度

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2,	float velocityX, float velocityY) {
            boolean ans = false;
            // Only horizontal travel counts: a finger going down at x=300 and up at x=200 moves
            // 100 px left, more than 50, so if the speed exceeds 20 the previous record is shown.
            if(e1.getX() - e2.getX() > horizontalMinDistance && Math.abs(velocityX) > minVelocity){
                //从右向左滑动
                prevHisRecord(true);
                ans = true;
            }else if(e2.getX() - e1.getX() > horizontalMinDistance && Math.abs(velocityX) > minVelocity){
                //从左向右滑动
                nextHisRecord(true);
                ans = true;
            }

            return ans;

        }

        @Override
        public boolean onDown(MotionEvent e) {
            // The remaining callbacks do nothing; only flings change the record shown.
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float velocityX,
                                float velocityY) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }
    }


    /**
     * 定时加热时间选择相关
     */
    private WheelView wheel_hour, wheel_minute;
    /**
     * The adapters are kept as fields so onShow can turn computed hour and minute numbers into
     * wheel indices.
     */
    NumericWheelAdapter hourNumericWheelAdapter;
    NumericWheelAdapter minuteNumericWheelAdapter;

    /**
     * One handler serves both heat commands: it reports timeouts and turns acknowledgements into
     * either a history entry or an error message.
     */
    class myTCP_ResponseData_Deal_IF implements TcpTxRxBase.TCP_ResponseData_Deal_IF{

        /**
         * Reused output holders that the extract functions fill for each response; exeStatus keeps
         * its last value until it is overwritten.
         */
        FrameHandle.CmdHead cmdHead = new FrameHandle.CmdHead();
        FrameHandle.ExecuteStatus exeStatus = new FrameHandle.ExecuteStatus();

        @Override
        public void responsePrepare(byte cmdCode) {
        }

        @Override
        public void responseTimeout(byte cmdCode) {
            // Only the two heat command codes produce a timeout message; other codes are ignored.
            switch(cmdCode){
                case FrameHandle.CMDCODE_HEAT_WATER_IMMEDI:
                case FrameHandle.CMDCODE_HEAT_WATER_TIMING:
                    MyApplication.getMyApp().showInfoInMiddle(UseRecordActivity.this, getResources().getString(R.string.str_activity_execute_faild_timeout), Toast.LENGTH_SHORT);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void dealResponseData(byte protocolId, byte cmdCode, byte[] recvBuf, short recvLen) {
            switch(cmdCode){
                case FrameHandle.CMDCODE_HEAT_WATER_IMMEDI:{
                    // The protocol id in the response, not the stored kettle version, selects the
                    // parser, and the kettle's working info is updated in the application object.
                    if(FrameHandle.KETTLE_PROTOCOL_ID_V1 == protocolId){
                        FrameHandle.ExtractAck_HeatWaterImmedi(recvBuf, recvLen, cmdHead, exeStatus, MyApplication.getMyApp().curWorkingInfo);
                    }else{
                        FrameHandle.ExtractAck_HeatWaterImmedi_New(recvBuf, recvLen, cmdHead, exeStatus, MyApplication.getMyApp().curWorkingInfo);
                    }
                }break;

                case FrameHandle.CMDCODE_HEAT_WATER_TIMING:{
                    if(FrameHandle.KETTLE_PROTOCOL_ID_V1 == protocolId){
                        FrameHandle.ExtractAck_HeatWaterTiming(recvBuf, recvLen, cmdHead, exeStatus, MyApplication.getMyApp().curWorkingInfo);
                    }else{
                        FrameHandle.ExtractAck_HeatWaterTiming_New(recvBuf, recvLen, cmdHead, exeStatus, MyApplication.getMyApp().curWorkingInfo);
                    }
                }break;

                default:break;
            }

            // The status test applies only to the heat commands just parsed, so other codes never
            // touch exeStatus.
            if(cmdCode == FrameHandle.CMDCODE_HEAT_WATER_IMMEDI || cmdCode == FrameHandle.CMDCODE_HEAT_WATER_TIMING){
                if(FrameHandle.ExecuteStatus.EXE_STATUS_SUCCESS == exeStatus.status){
                    //放入历史纪录
                    mHisRecordListManager.append(MyApplication.getMyApp().goingRecord);
                    mHisRecordListManager.submit();
                    // On success the screen closes.
                    finish();
                }else{
                    SoundManager.playStreamOfSoundPool(SoundManager.SOUND_CLASS_OTHER, SoundManager.SOUND_TYPE_OTHER_REJECT);
                    // Every failure plays the reject sound; statuses without a matching branch
                    // show no message.
                    if(FrameHandle.ExecuteStatus.EXE_STATUS_KETTLEID_ERROR == exeStatus.status){
                        MyApplication.getMyApp().showInfoInMiddle(UseRecordActivity.this, getResources().getString(R.string.str_activity_execute_faild_id_notmatch), Toast.LENGTH_LONG);
                    }else if(FrameHandle.ExecuteStatus.EXE_STATUS_COMMPASSWORD_ERROR == exeStatus.status){
                        // A password error opens a dialog offering to go to the connection screen
                        // instead of a short message.
                        handleCommPwdError();
                    }else if(FrameHandle.ExecuteStatus.EXE_STATUS_NO_CONTROL_AUTHORITY == exeStatus.status){
                        MyApplication.getMyApp().showInfoInMiddle(UseRecordActivity.this, getResources().getString(R.string.str_activity_execute_faild_controled), Toast.LENGTH_LONG);
                    }else if(FrameHandle.ExecuteStatus.EXE_STATUS_ISING_EXCEPTION == exeStatus.status){
                        MyApplication.getMyApp().showInfoInMiddle(UseRecordActivity.this, getResources().getString(R.string.str_activity_execute_faild_protected), Toast.LENGTH_LONG);
                    }else if(FrameHandle.ExecuteStatus.EXE_STATUS_EXECUTE_GOING == exeStatus.status){
                        MyApplication.getMyApp().showInfoInMiddle(UseRecordActivity.this, getResources().getString(R.string.str_activity_execute_faild_going), Toast.LENGTH_LONG);
                    }else if(FrameHandle.ExecuteStatus.EXE_STATUS_IS_BOILED == exeStatus.status){
                        MyApplication.getMyApp().showInfoInMiddle(UseRecordActivity.this, getResources().getString(R.string.str_activity_execute_faild_boiled), Toast.LENGTH_LONG);
                    }
                }
            }
        }
    }

    /**
     * Field initialisers run before onCreate, so this handler exists before either heat method
     * passes it to send.
     */
    private TcpTxRxBase.TCP_ResponseData_Deal_IF mTCP_ResponseData_Deal_IF = new myTCP_ResponseData_Deal_IF();

}
