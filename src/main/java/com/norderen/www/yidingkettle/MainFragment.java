/*
 * Drives the main kettle-control screen: it shows the kettle's live state in a circular panel and
 * sends immediate-heat, timed-heat and abort commands over the app's shared TCP channel. The
 * screen is always in one of three states held in curInterfaceType (immediate, timing or going),
 * and updateDisplay picks and lays out that state from the kettle count, the link type and the
 * shared curWorkingInfo. Buttons, popups and dialogs build a command head and heat parameters,
 * then beginImmediHeatWater or beginTimingHeatWater packs and sends the frame, while
 * TCPResponseDataDealIF handles every ack and timeout. Local broadcasts received between onStart
 * and onStop trigger redisplays, and a wake lock keeps the screen on while a job is going.
 */
package com.norderen.www.yidingkettle;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.norderen.www.yidingkettle.debug.DebugOut;
import com.norderen.www.yidingkettle.global.GlobalConstants;
import com.norderen.www.yidingkettle.manager.HisRecordListManager;
import com.norderen.www.yidingkettle.manager.KettleListManager;
import com.norderen.www.yidingkettle.manager.SoundManager;
import com.norderen.www.yidingkettle.menubar.ModeManageActivity;
import com.norderen.www.yidingkettle.menubar.ModeSelectPopupWindow;
import com.norderen.www.yidingkettle.menubar.ShortCutPopupWindow;
import com.norderen.www.yidingkettle.menubar.UseRecordActivity;
import com.norderen.www.yidingkettle.model.HisRecordObject;
import com.norderen.www.yidingkettle.model.KettleObject;
import com.norderen.www.yidingkettle.model.ModeObject;
import com.norderen.www.yidingkettle.my_view.CheckSwitchButton.CheckSwitchButton;
import com.norderen.www.yidingkettle.my_view.WaterPanelView;
import com.norderen.www.yidingkettle.my_view.WheelView.ArrayWheelAdapter;
import com.norderen.www.yidingkettle.my_view.WheelView.NumericWheelAdapter;
import com.norderen.www.yidingkettle.my_view.WheelView.OnWheelChangedListener;
import com.norderen.www.yidingkettle.my_view.WheelView.WheelView;
import com.norderen.www.yidingkettle.network.TcpTxRxBase;
import com.norderen.www.yidingkettle.protocol.FrameHandle;
import com.norderen.www.yidingkettle.sidebar_menu.MyKettleRegisterConnectionActivity;
import com.norderen.www.yidingkettle.tool_utils.DensityUtil;
import com.norderen.www.yidingkettle.tool_utils.ToolUtils;
import com.norderen.www.yidingkettle.tool_utils.TypeConverter;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;

import www.harlan.waterscreen.FallView;

/**
 * 主界面
 */
@SuppressLint({ "NewApi", "Wakelock" })
public class MainFragment extends Fragment implements View.OnClickListener {

    // Local broadcast actions. onStart registers all four on the application's local broadcast
    // manager, and the receiver tells them apart by exact string equality, so a sender must use
    // these same constants for the screen to react.
    public static final String ACTION_BRAODCAST_KETTLE_TCPLINK_CHANGED = "com.norderen.www.yidingkettle.ACTION_BRAODCAST_KETTLE_TCPLINK_CHANGED";
    public static final String ACTION_BRAODCAST_RECVED_WORKINGINFO = "com.norderen.www.yidingkettle.ACTION_BRAODCAST_RECVED_WORKINGINFO";
    public static final String ACTION_BRAODCAST_CONNECT_FAILURE = "com.norderen.www.yidingkettle.ACTION_BRAODCAST_CONNECT_FAILURE";
    public static final String ACTION_BRAODCAST_CONNECT_FAILURE_LINKCOUNT_LIMIT = "com.norderen.www.yidingkettle.ACTION_BRAODCAST_CONNECT_FAILURE_LINKCOUNT_LIMIT";

    // The three screen states. Immediate sends heat commands at once; timing shows the hour and
    // minute wheels and sends a scheduled command; going shows the working info and abort area and
    // hides the action bar.
    protected static final int INTERFACE_TYPE_IMMEDI = 1;
    protected static final int INTERFACE_TYPE_TIMING = 2;
    protected static final int INTERFACE_TYPE_GOING = 3;

    // Set only through setCurInterfaceType from the three display methods, and forced to immediate
    // in onStart when there are no kettles, no active kettle or no usable link. The shortcut, mode
    // and keep handlers branch on it, and in the going state they send nothing.
    private int curInterfaceType = INTERFACE_TYPE_IMMEDI;

    // 当前激活的水壶对象
    private KettleObject currentActiveKettle;

    // 快捷菜单
    private ShortCutPopupWindow shortCutPopupWindow;

    // 历史记录
    private Button btn_bottom_userecord;
    // Assigned in onActivityCreated, so it is null until then; the heat acks append the pending
    // goingRecord to it and then call submit.
    private HisRecordListManager mHisRecordListManager;

    // 模式管理
    private Button btn_bottom_modemanager;

    // 模式
    private ModeSelectPopupWindow modeSelectPopupWindow;

    // panel_view
    private WaterPanelView panel_view;

    // The two controls moved by the timing animations: entering timing slides them toward each
    // other and leaving slides them back.
    private TextView tv_boil;
    private TextView tv_keep;

    // 动画背景遮盖层
    private View LayoutAlphaBG;
    // Background overlay alpha: the light value is used for the immediate and going screens, the
    // dark one for the timing screen.
    private final float INTERFACE_ALPHA_LIGHT = 0.4f;
    private final float INTERFACE_ALPHA_DARK = 0.7f;

    // 倒计时时间选择layout
    private View area_timingtime;
    // Main time-selection wheels. Their adapters run 0..23 and 0..59 starting at zero, so an item
    // index equals the hour or minute it shows, which lets beginTimingHeatWater send
    // getCurrentItem() directly as the time.
    private WheelView m_wheel_hour;
    private WheelView m_wheel_minute;
    private NumericWheelAdapter m_hourNumericWheelAdapter;
    private NumericWheelAdapter m_minuteNumericWheelAdapter;

    // 立即和工作信息切换展示图标
    private ImageView enter_leave_timing;
    // Screen regions toggled by the display methods: the panel is hidden only in timing, the time
    // wheels shown only in timing, the action bar hidden only in going, and the abort area shown
    // only in going.
    private View area_panel_view;
    private View area_action_menubar;
    private View area_info_abort;
    private ImageView iv_boil_sign;

    // 水幕动画
    private FallView mFallView;

    // 唤醒锁
    private PowerManager.WakeLock wl;

    // Created once with the fragment. The same callback instance is passed to every send, so all
    // acks and timeouts for heat and abort commands arrive in one object and are told apart by
    // command code.
    private UpdateInterfaceBroadcastReceiver mUpdateInterfaceBroadcastReceiver = new UpdateInterfaceBroadcastReceiver();
    private TCPResponseDataDealIF mTCPResponseDataDealIF = new TCPResponseDataDealIF();

    // 动画时长及移动距离(默认单位dp)
    private final long mAnimDuration = 350;
    // Given in dp here and converted to pixels in place in onActivityCreated, so any animation
    // before that would move by the dp number as pixels; after conversion they are the pixel
    // shifts used by both slide animations and the end-of-animation layout calls.
    private int translate_offset_x = 16;
    private int translate_offset_y = 20;

    // Original bounds of the boil and keep controls, captured once; the flags record that they
    // were captured so later calls never overwrite them with an already shifted position.
    private Rect raw_rect_boil = new Rect();
    private Rect raw_rect_keep = new Rect();
    private boolean isGetedRawPosBoil = false;
    private boolean isGetedRawPosKeep = false;

    // Records the boil control's bounds only on the first call. Both the timing entry click and
    // the shrink animation's start call this, and the flag makes the second call a no-op, so the
    // rect always holds the unshifted position.
    private void getBoilCtrlRawPos() {
        if (!isGetedRawPosBoil) {
            isGetedRawPosBoil = true;
            // 获取原始的显示位置
            raw_rect_boil.left = tv_boil.getLeft();
            raw_rect_boil.top = tv_boil.getTop();
            raw_rect_boil.right = raw_rect_boil.left + tv_boil.getWidth();
            raw_rect_boil.bottom = raw_rect_boil.top + tv_boil.getHeight();
        }
    }

    // Puts the boil control back at its captured bounds; before any capture the flag is false and
    // nothing moves, since an empty rect would collapse the view.
    private void resetBoilCtrlDisplayPos() {
        if (isGetedRawPosBoil) {
            tv_boil.layout(raw_rect_boil.left, raw_rect_boil.top,
                    raw_rect_boil.right, raw_rect_boil.bottom);
        }
    }

    // Same one-time capture as for the boil control, for the keep control.
    private void getKeepCtrlRawPos() {
        if (!isGetedRawPosKeep) {
            isGetedRawPosKeep = true;
            // 获取原始的显示位置
            raw_rect_keep.left = tv_keep.getLeft();
            raw_rect_keep.top = tv_keep.getTop();
            raw_rect_keep.right = raw_rect_keep.left + tv_keep.getWidth();
            raw_rect_keep.bottom = raw_rect_keep.top + tv_keep.getHeight();
        }
    }

    // Restores the keep control to its captured bounds, doing nothing before a capture.
    private void resetKeepCtrlDisplayPos() {
        if (isGetedRawPosKeep) {
            tv_keep.layout(raw_rect_keep.left, raw_rect_keep.top,
                    raw_rect_keep.right, raw_rect_keep.bottom);
        }
    }

    // 烧水按钮布局和保温布局向中间滑动动画
    @SuppressLint("NewApi")
    private void startBoilKeepShrinkAnim() {
        // Slides boil right and down and keep left and down by the pixel offsets. A view animation
        // moves only the drawing, so each end listener clears the animation and calls layout with
        // the shifted bounds, making the real position and touch area match what was shown.
        Animation animation;

        // 对于烧水
        {
            // 同样是内容平移
            animation = new TranslateAnimation(0.0f, translate_offset_x, 0.0f,
                    translate_offset_y);
            // 当播放动画结束后，View停留在动画结束的位置上
            animation.setFillAfter(true);
            // 设置播放时长
            animation.setDuration(mAnimDuration);
            // 设置动画的监听器
            animation.setAnimationListener(new Animation.AnimationListener() {
                // Capturing here as well as in onClick keeps the rect correct even if the
                // animation is started without the click path; the one-time flag keeps the first,
                // unshifted value.
                @Override
                public void onAnimationStart(Animation animation) {
                    // 获取原始的显示位置
                    getBoilCtrlRawPos();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                // clearAnimation drops the held end transform first; without it the fill-after
                // translation would add to the new layout and draw the control twice as far away.
                // Example: with a 32 px offset and left at 100, layout moves left to 132.
                @Override
                public void onAnimationEnd(Animation animation) {
                    tv_boil.clearAnimation();
                    tv_boil.layout(raw_rect_boil.left + translate_offset_x,
                            raw_rect_boil.top + translate_offset_y,
                            raw_rect_boil.right + translate_offset_x,
                            raw_rect_boil.bottom + translate_offset_y);
                }
            });

            // 播放动画
            tv_boil.startAnimation(animation);
        }

        // 对于保温
        {
            // 同样是内容平移
            animation = new TranslateAnimation(0.0f, -translate_offset_x, 0.0f,
                    translate_offset_y);
            // 当播放动画结束后，View停留在动画结束的位置上
            animation.setFillAfter(true);
            // 设置播放时长
            animation.setDuration(mAnimDuration);
            // 设置动画的监听器
            animation.setAnimationListener(new Animation.AnimationListener() {
                // Mirror of the boil case: keep moves left by the offset, so its end layout
                // subtracts translate_offset_x from left and right while adding translate_offset_y
                // to top and bottom.
                @Override
                public void onAnimationStart(Animation animation) {
                    // 获取原始的显示位置
                    getKeepCtrlRawPos();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    tv_keep.clearAnimation();
                    tv_keep.layout(raw_rect_keep.left - translate_offset_x,
                            raw_rect_keep.top + translate_offset_y,
                            raw_rect_keep.right - translate_offset_x,
                            raw_rect_keep.bottom + translate_offset_y);
                }
            });

            // 播放动画
            tv_keep.startAnimation(animation);
        }
    }

    // 烧水按钮布局和保温布局向两边滑动动画
    @SuppressLint("NewApi")
    private void startBoilKeepExtendAnim() {
        // Reverse slide from the shifted spot back to zero. onClick calls displayImmediInterface
        // right after starting this, which already lays both controls out at their raw rects, so
        // the animation starting at +offset draws them from where the shrink left them and glides
        // home.
        Animation animation;

        // 对于烧水
        {
            // 同样是内容平移
            animation = new TranslateAnimation(translate_offset_x, 0.0f,
                    translate_offset_y, 0.0f);
            // 当播放动画结束后，View停留在动画结束的位置上
            animation.setFillAfter(true);
            // 设置播放时长
            animation.setDuration(mAnimDuration);
            // 设置动画的监听器
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                // Clears the transform and lays the control out at its raw rect; since the display
                // method already put it there, this only settles the final state once the
                // animation finishes.
                @Override
                public void onAnimationEnd(Animation animation) {
                    tv_boil.clearAnimation();
                    tv_boil.layout(raw_rect_boil.left, raw_rect_boil.top,
                            raw_rect_boil.right, raw_rect_boil.bottom);
                }
            });

            // 播放动画
            tv_boil.startAnimation(animation);
        }

        // 对于保温
        {
            // 同样是内容平移
            animation = new TranslateAnimation(-translate_offset_x, 0.0f,
                    translate_offset_y, 0.0f);
            // 当播放动画结束后，View停留在动画结束的位置上
            animation.setFillAfter(true);
            // 设置播放时长
            animation.setDuration(mAnimDuration);
            // 设置动画的监听器
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    tv_keep.clearAnimation();
                    tv_keep.layout(raw_rect_keep.left, raw_rect_keep.top,
                            raw_rect_keep.right, raw_rect_keep.bottom);
                }
            });

            // 播放动画
            tv_keep.startAnimation(animation);
        }
    }

    // 历史记录和模式管理按钮渐隐动画
    private void startButtonHideAnim() {
        // Fades both bottom buttons out in 87 ms. The fill-after keeps them transparent while
        // fading; the end listener then clears the animation and makes them INVISIBLE so they keep
        // their layout space but cannot be tapped.
        AlphaAnimation Alpha;

        // 历史记录按钮
        Alpha = new AlphaAnimation(1f, 0f);
        Alpha.setDuration(87);
        Alpha.setFillAfter(true);
        Alpha.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            // Without clearAnimation the held zero alpha would stay applied and hide the button
            // even after a later setVisibility(VISIBLE).
            @Override
            public void onAnimationEnd(Animation animation) {
                btn_bottom_userecord.clearAnimation();
                btn_bottom_userecord.setVisibility(View.INVISIBLE);
            }
        });
        btn_bottom_userecord.startAnimation(Alpha);

        // 模式管理按钮
        Alpha = new AlphaAnimation(1f, 0f);
        Alpha.setDuration(87);
        Alpha.setFillAfter(true);
        Alpha.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                btn_bottom_modemanager.clearAnimation();
                btn_bottom_modemanager.setVisibility(View.INVISIBLE);
            }
        });
        btn_bottom_modemanager.startAnimation(Alpha);
    }

    // 历史记录和模式管理按钮渐现动画
    private void startButtonDisplayAnim() {
        // Fades both bottom buttons in over 175 ms. displayImmediInterface already sets them
        // VISIBLE straight away, so the end listener only clears the held animation and repeats
        // that visibility.
        AlphaAnimation Alpha;

        // 历史记录按钮
        Alpha = new AlphaAnimation(0f, 1f);
        Alpha.setDuration(175);
        Alpha.setFillAfter(true);
        Alpha.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                btn_bottom_userecord.clearAnimation();
                btn_bottom_userecord.setVisibility(View.VISIBLE);
            }
        });
        btn_bottom_userecord.startAnimation(Alpha);

        // 模式管理按钮
        Alpha = new AlphaAnimation(0f, 1f);
        Alpha.setDuration(175);
        Alpha.setFillAfter(true);
        Alpha.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                btn_bottom_modemanager.clearAnimation();
                btn_bottom_modemanager.setVisibility(View.VISIBLE);
            }
        });
        btn_bottom_modemanager.startAnimation(Alpha);
    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflates the layout, binds every view, wires one click listener for all controls to this
        // fragment, and builds the wheels, both popups and the keep dialog up front. getActivity()
        // must be non-null here because the popups, dialog and adapter need a context.
        View v = inflater.inflate(R.layout.main_frame, container, false);

        mFallView = (FallView) v.findViewById(R.id.fallview);

        LayoutAlphaBG = v.findViewById(R.id.LayoutAlphaBG);
        // The screen opens in the immediate state, so the overlay starts at the light alpha.
        LayoutAlphaBG.setAlpha(INTERFACE_ALPHA_LIGHT);

        area_panel_view = v.findViewById(R.id.area_panel_view);
        area_timingtime = v.findViewById(R.id.area_timingtime);
        area_action_menubar = v.findViewById(R.id.area_action_menubar);
        area_info_abort = v.findViewById(R.id.area_info_abort);

        enter_leave_timing = (ImageView) v.findViewById(R.id.enter_leave_timing);
        tv_boil = (TextView) v.findViewById(R.id.boil);
        tv_keep = (TextView) v.findViewById(R.id.keep);
        iv_boil_sign = (ImageView) v.findViewById(R.id.boil_sign);

        btn_bottom_userecord = (Button) v.findViewById(R.id.btn_bottom_userecord);
        btn_bottom_modemanager = (Button) v.findViewById(R.id.btn_bottom_modemanager);

        panel_view = (WaterPanelView) v.findViewById(R.id.panel_view);
        // Full panel by default; updateDisplay later turns the temperature and small circle on or
        // off by connection and status.
        panel_view.setbShowTempValue(true);
        panel_view.setbShowSmallCircle(true);
        panel_view.setbShowStatusText(true);

        // 侧滑菜单触发按钮
        v.findViewById(R.id.sidemenu).setOnClickListener(this);

        // 历史记录按钮
        btn_bottom_userecord.setOnClickListener(this);

        // 快捷按钮
        v.findViewById(R.id.btn_bottom_shortcut).setOnClickListener(this);

        // 模式按钮
        v.findViewById(R.id.btn_bottom_modeselect).setOnClickListener(this);

        // 模式管理按钮
        btn_bottom_modemanager.setOnClickListener(this);

        // 烧水
        tv_boil.setOnClickListener(this);

        // 进入或离开倒计时
        enter_leave_timing.setOnClickListener(this);

        // 保温
        tv_keep.setOnClickListener(this);

        // 工作信息中的倒计时信息
        v.findViewById(R.id.tv_going_timing_time).setOnClickListener(this);

        // 中止功能
        v.findViewById(R.id.btn_heatwater_stop).setOnClickListener(this);

        // 时间选择layout
        m_wheel_hour = (WheelView) v.findViewById(R.id.wheel_view_hour);
        // Cyclic wheels let the user scroll past 23 back to 00 and past 59 back to 00; each starts
        // at 00 until the timing click moves them to now plus ten minutes.
        m_hourNumericWheelAdapter = new NumericWheelAdapter(0, 23, "%02d");
        m_wheel_hour.setAdapter(m_hourNumericWheelAdapter);
        m_wheel_hour.setCyclic(true);
        m_wheel_hour.setInterpolator(new AnticipateOvershootInterpolator());
        m_wheel_hour.setCurrentItem(0);

        m_wheel_minute = (WheelView) v.findViewById(R.id.wheel_view_minute);
        m_minuteNumericWheelAdapter = new NumericWheelAdapter(0, 59, "%02d");
        m_wheel_minute.setAdapter(m_minuteNumericWheelAdapter);
        m_wheel_minute.setCyclic(true);
        m_wheel_minute
                .setInterpolator(new AnticipateOvershootInterpolator());
        m_wheel_minute.setCurrentItem(0);

        // 快捷菜单
        shortCutPopupWindow = new ShortCutPopupWindow(
                getActivity(),
                R.layout.popupwindow_shortcut,
                new ShortCutPopupWindow.ExecuteModeParamter_IF() {
                    // Runs when a mode is picked in the shortcut popup. If the check fails the
                    // popup is closed and nothing is sent; otherwise the mode's settings become a
                    // HeatWaterParam and go out as an immediate or timing command depending on the
                    // current screen.
                    @Override
                    public void ExecuteMode(ModeObject currentMode) {
                        if (executeActionCheck() == false) {
                            shortCutPopupWindow.dismiss();
                            return;
                        }

                        // The command head carries the kettle id decoded from its hex string, this
                        // app's uid and the kettle password bytes in the platform default charset;
                        // every command frame in this class is headed the same way.
                        byte[] kettle_id = TypeConverter
                                .HexString2Bytes(currentActiveKettle.getId());
                        byte[] app_uid = MyApplication.getMyApp().mConfigInfoManager
                                .getAppUid();
                        FrameHandle.CmdHead cmdHead = new FrameHandle.CmdHead(
                                kettle_id, app_uid, currentActiveKettle
                                        .getPassword().getBytes());

                        FrameHandle.HeatWaterParam WaterParam = new FrameHandle.HeatWaterParam();
                        WaterParam.isBoil = currentMode.getIsBoil();
                        WaterParam.DestTemperature = currentMode
                                .getDestTemperature();
                        WaterParam.isKeepWarm = currentMode.getIsKeepWarm();
                        // Purify time is sent only when the mode boils (getIsBoil() returns 1);
                        // for any other value it is forced to 0, so a non-boiling mode never
                        // carries a purify time.
                        if (1 == currentMode.getIsBoil()) {
                            WaterParam.PurifyTime = currentMode.getPurifyTime();
                        } else {
                            WaterParam.PurifyTime = 0;
                        }

                        // In the going state neither branch runs, so the popup just closes without
                        // sending.
                        if (INTERFACE_TYPE_IMMEDI == curInterfaceType) {
                            beginImmediHeatWater(cmdHead,
                                    currentMode.getId(),
                                    currentMode.getNameByCurSysLanguage(),
                                    WaterParam);
                        } else if (INTERFACE_TYPE_TIMING == curInterfaceType) {
                            beginTimingHeatWater(cmdHead,
                                    currentMode.getId(),
                                    currentMode.getNameByCurSysLanguage(),
                                    WaterParam);
                        }
                        shortCutPopupWindow.dismiss();
                    }
                });
        shortCutPopupWindow.setAnimationStyle(R.style.popupAnimation);

        // 模式
        modeSelectPopupWindow = new ModeSelectPopupWindow(
                getActivity(),
                R.layout.popupwindow_modeselect,
                new ModeSelectPopupWindow.ExecuteModeParamter_IF() {
                    // Same flow as the shortcut popup's callback, for modes picked from the mode
                    // selection popup: check, build head and parameters, send by screen state,
                    // then dismiss.
                    @Override
                    public void ExecuteMode(ModeObject currentMode) {
                        if (executeActionCheck() == false) {
                            modeSelectPopupWindow.dismiss();
                            return;
                        }

                        byte[] kettle_id = TypeConverter
                                .HexString2Bytes(currentActiveKettle.getId());
                        byte[] app_uid = MyApplication.getMyApp().mConfigInfoManager
                                .getAppUid();
                        FrameHandle.CmdHead cmdHead = new FrameHandle.CmdHead(
                                kettle_id, app_uid, currentActiveKettle
                                        .getPassword().getBytes());

                        FrameHandle.HeatWaterParam WaterParam = new FrameHandle.HeatWaterParam();
                        WaterParam.isBoil = currentMode.getIsBoil();
                        WaterParam.DestTemperature = currentMode
                                .getDestTemperature();
                        WaterParam.isKeepWarm = currentMode.getIsKeepWarm();
                        if (1 == currentMode.getIsBoil()) {
                            WaterParam.PurifyTime = currentMode.getPurifyTime();
                        } else {
                            WaterParam.PurifyTime = 0;
                        }

                        if (INTERFACE_TYPE_IMMEDI == curInterfaceType) {
                            beginImmediHeatWater(cmdHead,
                                    currentMode.getId(),
                                    currentMode.getNameByCurSysLanguage(),
                                    WaterParam);
                        } else if (INTERFACE_TYPE_TIMING == curInterfaceType) {
                            beginTimingHeatWater(cmdHead,
                                    currentMode.getId(),
                                    currentMode.getNameByCurSysLanguage(),
                                    WaterParam);
                        }
                        modeSelectPopupWindow.dismiss();
                    }
                });
        modeSelectPopupWindow.setAnimationStyle(R.style.popupAnimation);

        // 保温设置dialog
        initKeepTempParmaterDialog();

        // 静化选择dialog
        jingHuaValueWheelAdapter = createJingHuaValueWheelAdapter();

        // The fragment's root view; the status icon and going-info text views are looked up
        // through the activity instead, so they must exist in the activity's view tree.
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onCreateView, which is why the dp offsets can be converted here with the
        // activity's display metrics before any animation plays.
        super.onActivityCreated(savedInstanceState);

        // 将动画移动距离从dp转换为px
        translate_offset_x = DensityUtil.dip2px(getActivity(),
                translate_offset_x);
        translate_offset_y = DensityUtil.dip2px(getActivity(),
                translate_offset_y);

        // 历史记录单例
        mHisRecordListManager = HisRecordListManager
                .getInstance(getActivity());

        // 唤醒锁获取
        PowerManager pm = (PowerManager) getActivity().getSystemService(
                Context.POWER_SERVICE);
        // SCREEN_BRIGHT_WAKE_LOCK keeps the screen fully lit, and ON_AFTER_RELEASE resets the
        // user-activity timer on release so the screen does not go dark at once. The lock is only
        // created here; keepScreenOn acquires and releases it.
        wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                | PowerManager.ON_AFTER_RELEASE, "==KeepScreenOn==");
    }

    @Override
    public void onStart() {
        // Registers for the four actions, refreshes the active kettle, resets or keeps the screen
        // state, then redraws. The receiver must be registered before the redraw so any state
        // change that follows is delivered.
        super.onStart();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(ACTION_BRAODCAST_KETTLE_TCPLINK_CHANGED); // 注册水壶网络连接状态变化通知
        mFilter.addAction(ACTION_BRAODCAST_RECVED_WORKINGINFO); // 注册收到工作信息的通知
        mFilter.addAction(ACTION_BRAODCAST_CONNECT_FAILURE); // 注册收到网络连接错误的通知
        mFilter.addAction(ACTION_BRAODCAST_CONNECT_FAILURE_LINKCOUNT_LIMIT); // 注册收到网络连接错误达到最大限制的通知
        MyApplication.getMyApp().mLocalBroadcastManager
                .registerReceiver(mUpdateInterfaceBroadcastReceiver, mFilter);

        // 获得当前激活的内胆壶
        currentActiveKettle = KettleListManager.getInstance(getActivity())
                .getActivateKettle();

        // A one-shot flag on the application: it is consumed here and forces the immediate screen
        // regardless of the kettle state.
        if (MyApplication.getMyApp().isResetInterface == true) {
            MyApplication.getMyApp().isResetInterface = false;
            curInterfaceType = INTERFACE_TYPE_IMMEDI;
        } else {
            if (KettleListManager.getInstance(getActivity()).getKettleCount() == 0) {
                curInterfaceType = INTERFACE_TYPE_IMMEDI;
            }

            // Without an active kettle or with a link of type NOLINK or INTERNET_OUTLINE, no
            // command can be sent, so a timing or going state from before is dropped in favour of
            // immediate.
            if ((currentActiveKettle == null)
                    || (MyApplication.getMyApp().getKettleTcpLinkType() == MyApplication.KETTLE_TCPLINK_TYPE_NOLINK)
                    || (MyApplication.getMyApp().getKettleTcpLinkType() == MyApplication.KETTLE_TCPLINK_TYPE_INTERNET_OUTLINE)) {
                curInterfaceType = INTERFACE_TYPE_IMMEDI;
            }
        }

        // 刷新网络状态的图标
        UpdateIconOfNetStatus();

        // 根据当前的状态更新显示
        updateDisplay();

        // displayGoingInterface only acquires the lock when changing into the going state; if the
        // state was already going when the fragment stopped, updateDisplay skips that branch, so
        // the lock released in onStop is taken again here.
        if (INTERFACE_TYPE_GOING == curInterfaceType) {
            keepScreenOn(true);
        }
    }

    @Override
    public void onStop() {
        // Undoes onStart: releases the wake lock so a hidden screen does not keep the display on,
        // closes the sliding menu to its content and unregisters the receiver.
        super.onStop();

        // 释放唤醒锁并解除注册的监听
        keepScreenOn(false);
        MyApplication.getMyApp().getSlidingMenu().showContent();
        MyApplication.getMyApp().mLocalBroadcastManager
                .unregisterReceiver(mUpdateInterfaceBroadcastReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The falling-water view is paused and resumed with the fragment so it does not animate
        // while the fragment is not in the foreground.
        mFallView.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mFallView.pause();
    }

    // 控制屏幕常亮
    protected void keepScreenOn(boolean on) {
        // Wake locks are reference-counted by default, so the isHeld checks keep at most one
        // acquire outstanding; repeated calls with true or false are harmless and one release
        // always frees it.
        if (on) {
            if (!wl.isHeld()) {
                wl.acquire();
            }
        } else {
            if (wl.isHeld()) {
                wl.release();
            }
        }
    }

    // Gate for every send except abort. Returns false, with a centred message and a reject sound,
    // when there is no active kettle or the link type is NOLINK or INTERNET_OUTLINE; any other
    // link type passes. The no-kettle case is tested first, so only one message is shown.
    protected boolean executeActionCheck() {
        boolean check = true;

        if (currentActiveKettle == null) {
            check = false;

            // 没有激活的水壶
            MyApplication
                    .getMyApp()
                    .showInfoInMiddle(
                            getActivity(),
                            getActivity().getResources().getString(R.string.str_activity_nokettle),
                            Toast.LENGTH_SHORT);

            // 播放
            SoundManager.playStreamOfSoundPool(SoundManager.SOUND_CLASS_OTHER,
                    SoundManager.SOUND_TYPE_OTHER_REJECT);
        } else if ((MyApplication.getMyApp().getKettleTcpLinkType() == MyApplication.KETTLE_TCPLINK_TYPE_NOLINK)
                || (MyApplication.getMyApp().getKettleTcpLinkType() == MyApplication.KETTLE_TCPLINK_TYPE_INTERNET_OUTLINE)) {
            check = false;

            // 水壶未连接
            MyApplication
                    .getMyApp()
                    .showInfoInMiddle(
                            getActivity(),
                            getActivity().getResources().getString(R.string.str_activity_noconnect),
                            Toast.LENGTH_SHORT);

            // 播放
            SoundManager.playStreamOfSoundPool(SoundManager.SOUND_CLASS_OTHER,
                    SoundManager.SOUND_TYPE_OTHER_REJECT);
        }
        return check;
    }

    // 追踪保温数据的变化，以供dialog还原时使用
    protected class KeepTempParmater {
        /**
         * mDestTemp holds degrees within KEEP_MIN_VALUE..KEEP_MAX_VALUE, mIsBoil says whether to
         * boil first, and mPurifyTime holds minutes 0..5, where 0 is shown as the no-purify text.
         */
        public byte mDestTemp;
        public boolean mIsBoil;
        public byte mPurifyTime; //(传入值：1-5 代表静化1-5分钟)

        public KeepTempParmater(byte destTemp, boolean isBoil, byte purifyTime) {
            mDestTemp = destTemp;
            mIsBoil = isBoil;
            mPurifyTime = purifyTime;
        }

        /**
         * Range of the keep temperature wheel: 40..95 gives 56 items, and item index plus 40 is
         * the temperature, so index 0 is 40 and index 55 is 95.
         */
        public static final byte KEEP_MIN_VALUE = 40;
        public static final byte KEEP_MAX_VALUE = 95;

        /**
         * Copies all three fields from another instance; the values are bytes and a boolean, so
         * the two instances share nothing afterwards.
         */
        public void CopyData(KeepTempParmater keepTempParmater) {
            mDestTemp = keepTempParmater.mDestTemp;
            mIsBoil = keepTempParmater.mIsBoil;
            mPurifyTime = keepTempParmater.mPurifyTime;
        }
    }

    // Working values of the keep dialog, starting at 80 degrees, no boil and no purify. The wheel
    // and switch listeners write straight into it, and the confirm handler reads it, so values
    // chosen and then cancelled stay for the next showing.
    private KeepTempParmater mKeepTempParmater = new KeepTempParmater(
            (byte) 80, false, (byte) 0);

    private AlertDialog keepParamterDialog;

    // Builds the keep dialog once, from onCreateView; later taps only call show on it. The switch
    // and purify text are set from mKeepTempParmater here and then kept current by their own
    // listeners, while the temperature wheel is re-set on every show.
    private void initKeepTempParmaterDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        builder.setTitle(getActivity().getResources().getString(R.string.str_dialog_title_keeptemp_parameter));

        final View dialog_keep_paramter = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_keep_paramter, null);
        WheelView wheel_view_keep_temp = (WheelView) dialog_keep_paramter.findViewById(R.id.keep_temp_wheel_view);
        // No format string is given, so this adapter uses NumericWheelAdapter's own default text;
        // the main time wheels pass "%02d" instead.
        wheel_view_keep_temp.setAdapter(new NumericWheelAdapter(
                KeepTempParmater.KEEP_MIN_VALUE,
                KeepTempParmater.KEEP_MAX_VALUE));
        wheel_view_keep_temp.setCurrentItem(0);
        wheel_view_keep_temp
                .setInterpolator(new AnticipateOvershootInterpolator());
        wheel_view_keep_temp
                .addChangingListener(new OnWheelChangedListener() {
                    @Override
                    public void onChanged(WheelView wheel, int oldValue,
                            int newValue) {
                        // Converts the wheel index back to degrees: moving to index 40 stores 40 +
                        // 40 = 80.
                        mKeepTempParmater.mDestTemp = (byte) (KeepTempParmater.KEEP_MIN_VALUE + newValue);
                    }
                });

        CheckSwitchButton keep_temp_is_boil = (CheckSwitchButton) dialog_keep_paramter.findViewById(R.id.keep_temp_is_boil);
        // The purify row is only meaningful when boiling, so its visibility follows the switch;
        // INVISIBLE keeps its space so the dialog does not change size.
        keep_temp_is_boil.setChecked(mKeepTempParmater.mIsBoil);
        if (mKeepTempParmater.mIsBoil == true) {
            dialog_keep_paramter.findViewById(R.id.keep_temp_purify_area).setVisibility(View.VISIBLE);
        } else {
            dialog_keep_paramter.findViewById(R.id.keep_temp_purify_area).setVisibility(View.INVISIBLE);
        }

        // A stored 0 shows the no-purify text; any other value shows that number followed by the
        // minute string, for example 3 and the minute unit.
        if (mKeepTempParmater.mPurifyTime == 0) {
            ((TextView) dialog_keep_paramter.findViewById(R.id.keep_temp_purifytime)).setText(getActivity().getResources().getString(R.string.str_activity_no_purify));
        } else {
            ((TextView) dialog_keep_paramter.findViewById(R.id.keep_temp_purifytime)).setText(mKeepTempParmater.mPurifyTime + getActivity().getResources().getString(R.string.str_minute));
        }
        keep_temp_is_boil
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                            boolean isChecked) {
                        // On switching boil on, the purify row reappears with its text refreshed,
                        // because the purify sub-dialog may have changed the value while the row
                        // was hidden.
                        if (isChecked == true) {
                            dialog_keep_paramter.findViewById(R.id.keep_temp_purify_area).setVisibility(View.VISIBLE);

                            if (mKeepTempParmater.mPurifyTime == 0) {
                                ((TextView) dialog_keep_paramter.findViewById(R.id.keep_temp_purifytime)).setText(getActivity().getResources().getString(R.string.str_activity_no_purify));
                            } else {
                                ((TextView) dialog_keep_paramter.findViewById(R.id.keep_temp_purifytime)).setText(mKeepTempParmater.mPurifyTime + getActivity().getResources().getString(R.string.str_minute));
                            }
                        } else {
                            dialog_keep_paramter.findViewById(R.id.keep_temp_purify_area).setVisibility(View.INVISIBLE);
                        }
                        mKeepTempParmater.mIsBoil = isChecked;
                    }
                });

        dialog_keep_paramter.findViewById(R.id.keep_temp_purifytime).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the purify picker over values 0..5, passing the current value so
                        // that cancel or back can restore it.
                        JingHuaValueSelectDialog(dialog_keep_paramter,
                                getActivity().getResources().getString(R.string.str_ctrl_purify_with_unit),
                                0, 5,
                                mKeepTempParmater.mPurifyTime);
                    }
                });

        builder.setView(dialog_keep_paramter); // 设置对话框版面
        builder.setPositiveButton(getActivity().getResources().getString(R.string.str_affirm),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirm: the check runs again at send time because the link may have
                        // dropped since the dialog opened; if it fails, the dialog still closes
                        // and nothing is sent.
                        if (executeActionCheck() == false) {
                            return;
                        }

                        byte[] kettle_id = TypeConverter
                                .HexString2Bytes(currentActiveKettle.getId());
                        byte[] app_uid = MyApplication.getMyApp().mConfigInfoManager
                                .getAppUid();
                        FrameHandle.CmdHead cmdHead = new FrameHandle.CmdHead(
                                kettle_id, app_uid, currentActiveKettle
                                        .getPassword().getBytes());

                        FrameHandle.HeatWaterParam WaterParam = new FrameHandle.HeatWaterParam();
                        WaterParam.isBoil = (byte) (mKeepTempParmater.mIsBoil ? 1
                                : 0);
                        WaterParam.DestTemperature = mKeepTempParmater.mDestTemp;
                        // Keep warm is always requested from this dialog, while boil and purify
                        // follow the user's choices; purify is zeroed when boil is off even if a
                        // time was chosen earlier.
                        WaterParam.isKeepWarm = 1;
                        if (mKeepTempParmater.mIsBoil) {
                            WaterParam.PurifyTime = mKeepTempParmater.mPurifyTime;
                        } else {
                            WaterParam.PurifyTime = 0;
                        }

                        // Keep is sent with the fixed MODE_ID_KEEP and the localized keep name;
                        // displayGoingInterface later recognises this id and shows the same
                        // default name.
                        if (INTERFACE_TYPE_IMMEDI == curInterfaceType) {
                            beginImmediHeatWater(cmdHead,
                                    ModeObject.MODE_ID_KEEP,
                                    getActivity().getResources().getString(R.string.modename_keep),
                                    WaterParam);

                        } else if (INTERFACE_TYPE_TIMING == curInterfaceType) {
                            beginTimingHeatWater(cmdHead,
                                    ModeObject.MODE_ID_KEEP,
                                    getActivity().getResources().getString(R.string.modename_keep),
                                    WaterParam);
                        }
                    }
                });
        // Cancel does nothing, so the dialog closes with its edits still in mKeepTempParmater.
        builder.setNegativeButton(getActivity().getResources().getString(R.string.str_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                    KeyEvent event) {
                // The dialog is not cancelable, so Back would otherwise be ignored; this dismisses
                // it and returns false so the key is not marked as consumed.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                }
                return false;
            }
        });

        keepParamterDialog = builder.create(); // 生成对话框对象
        keepParamterDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // 显示dialog时，重置刷新一下显示的参数
                WheelView wheel_view_keep_temp = (WheelView) keepParamterDialog
                        .findViewById(R.id.keep_temp_wheel_view);
                // Re-syncs the wheel on each show: 80 degrees gives index 80 - 40 = 40, animated
                // into place; the wheel's change listener then writes the same value back.
                wheel_view_keep_temp
                        .setCurrentItem(mKeepTempParmater.mDestTemp
                                - KeepTempParmater.KEEP_MIN_VALUE, true);
            }
        });
    }

    // 启动一次立即烧水
    protected void beginImmediHeatWater(FrameHandle.CmdHead cmdHead,
            short ModeID, String ModeName,
            FrameHandle.HeatWaterParam WaterParam) {
        // Copies the mode id, name and parameters into an immediate-heat frame body, packs it with
        // the packer matching the active kettle's protocol version, records the run as goingRecord
        // and sends it with the default response timeout. The ack arrives later in
        // dealResponseData.
        FrameHandle.CmdImmediHeatWater heatWaterCmdContent = new FrameHandle.CmdImmediHeatWater();

        // 赋值代码
        heatWaterCmdContent.ModeID = ModeID;

        // ModeName的最大长度由当前的水壶版本决定，超出的部分要截断
        KettleObject activate_kettle = KettleListManager.getInstance(
                getActivity()).getActivateKettle();
        // The name limit depends on the active kettle's protocol version, which also selects the
        // packer below, so the two always agree.
        int modeNameMaxLen = (FrameHandle.KETTLE_PROTOCOL_ID_V1 == activate_kettle.getKettleVersion()) ? FrameHandle.MODE_NAME_LEN_MAX_V1
                : FrameHandle.MODE_NAME_LEN_MAX_NEW;
        byte[] modeNameByteArray = null;
        try {
            // gb18030 is the charset displayGoingInterface and the abort handler use to turn the
            // kettle's name bytes back into text, so encoding and decoding match.
            modeNameByteArray = ModeName.getBytes("gb18030");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Copies at most the version limit and never more than the encoded length: a 12-byte name
        // against an 8-byte limit copies 8 bytes, and a 6-byte name copies 6 and leaves the rest
        // of the frame field as it was.
        System.arraycopy(modeNameByteArray, 0, heatWaterCmdContent.ModeName, 0,
                Math.min(modeNameMaxLen, modeNameByteArray.length));

        heatWaterCmdContent.WaterParam.isBoil = WaterParam.isBoil;
        heatWaterCmdContent.WaterParam.DestTemperature = WaterParam.DestTemperature;
        heatWaterCmdContent.WaterParam.isKeepWarm = WaterParam.isKeepWarm;
        heatWaterCmdContent.WaterParam.PurifyTime = WaterParam.PurifyTime;

        byte[] sendData = null;
        // The command head is the same for both versions; only the frame layout produced by the
        // packer differs.
        if (FrameHandle.KETTLE_PROTOCOL_ID_V1 == activate_kettle.getKettleVersion()) {
            sendData = FrameHandle.PackageCmd_HeatWaterImmedi(cmdHead,
                    heatWaterCmdContent);

        } else {
            sendData = FrameHandle.PackageCmd_HeatWaterImmedi_New(cmdHead,
                    heatWaterCmdContent);

        }
        // Command code -64 must match the cases in dealResponseData and responseTimeout.
        // goingRecord is set before the send, because the ack can arrive before send returns; a
        // failed send puts the previous one back. It enters history only when the ack reports
        // status 0. Record type 1 marks an immediate run.
        HisRecordObject lastRecord = MyApplication.getMyApp().goingRecord;
        {
            // 记录正在进行的模式
            String beginTime = ToolUtils.getCurDatetimeStr("yyyy-MM-dd HH:mm:ss");
            MyApplication.getMyApp().goingRecord = new HisRecordObject(
                    HisRecordObject.ACTION_TYPE_IMMEDI,
                    heatWaterCmdContent.ModeID, ModeName,
                    heatWaterCmdContent.WaterParam.isBoil,
                    heatWaterCmdContent.WaterParam.PurifyTime,
                    heatWaterCmdContent.WaterParam.DestTemperature,
                    heatWaterCmdContent.WaterParam.isKeepWarm, "00:00",
                    "custom.png", beginTime, "00:00");
        }
        // send returning false means the frame was not handed to the channel; the previous
        // goingRecord is then put back so a later ack cannot record this run.
        if (!MyApplication.getMyApp().mTcpTransRecvOp.send(sendData,
                FrameHandle.CMDCODE_HEAT_WATER_IMMEDI, mTCPResponseDataDealIF, GlobalConstants.CMD_RESPONSE_TIMEOUT_DEFAULT)) {
            MyApplication.getMyApp().goingRecord = lastRecord;
        }
    }

    // 启动一次预约烧水
    protected void beginTimingHeatWater(FrameHandle.CmdHead cmdHead,
            short ModeID, String ModeName,
            FrameHandle.HeatWaterParam WaterParam) {
        // Same flow as beginImmediHeatWater with a timing frame body, which adds the target hour
        // and minute from the main wheels and the phone's current day, hour and minute. It is also
        // called from a plain thread in the abort handler when a changed time is re-sent.
        FrameHandle.CmdTimingHeatWater heatWaterCmdContent = new FrameHandle.CmdTimingHeatWater();

        // 赋值代码
        heatWaterCmdContent.ModeID = ModeID;

        // ModeName的最大长度由当前的水壶版本决定，超出的部分要截断
        KettleObject activate_kettle = KettleListManager.getInstance(
                getActivity()).getActivateKettle();
        int modeNameMaxLen = (FrameHandle.KETTLE_PROTOCOL_ID_V1 == activate_kettle.getKettleVersion()) ? FrameHandle.MODE_NAME_LEN_MAX_V1
                : FrameHandle.MODE_NAME_LEN_MAX_NEW;
        byte[] modeNameByteArray = null;
        try {
            modeNameByteArray = ModeName.getBytes("gb18030");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        System.arraycopy(modeNameByteArray, 0, heatWaterCmdContent.ModeName, 0,
                Math.min(modeNameMaxLen, modeNameByteArray.length));

        heatWaterCmdContent.WaterParam.isBoil = WaterParam.isBoil;
        heatWaterCmdContent.WaterParam.DestTemperature = WaterParam.DestTemperature;
        heatWaterCmdContent.WaterParam.PurifyTime = WaterParam.PurifyTime;
        heatWaterCmdContent.WaterParam.isKeepWarm = WaterParam.isKeepWarm;

        // The adapters start at 0, so the wheel index is the value itself: index 7 on the hour
        // wheel and 5 on the minute wheel send 07:05.
        heatWaterCmdContent.TimingTime.Hour = (byte) (0 + m_wheel_hour
                .getCurrentItem());
        heatWaterCmdContent.TimingTime.Minute = (byte) (0 + m_wheel_minute
                .getCurrentItem());

        Date curDate = new Date(System.currentTimeMillis());
        // Date.getDay returns the day of the week, 0 for Sunday through 6 for Saturday, not the
        // day of the month; hours are 0..23 in local time.
        heatWaterCmdContent.SystemTime.Day = (byte) curDate.getDay();
        heatWaterCmdContent.SystemTime.Hour = (byte) curDate.getHours();
        heatWaterCmdContent.SystemTime.Minute = (byte) curDate.getMinutes();

        byte[] sendData = null;
        if (FrameHandle.KETTLE_PROTOCOL_ID_V1 == activate_kettle.getKettleVersion()) {
            sendData = FrameHandle.PackageCmd_HeatWaterTiming(cmdHead,
                    heatWaterCmdContent);

        } else {
            sendData = FrameHandle.PackageCmd_HeatWaterTiming_New(cmdHead,
                    heatWaterCmdContent);
        }
        HisRecordObject lastRecord = MyApplication.getMyApp().goingRecord;
        {
            // 记录正在进行的模式
            String beginTime = ToolUtils.getCurDatetimeStr("yyyy-MM-dd HH:mm:ss");
            // Unlike the immediate record, this one stores the target time, formatted with two
            // digits each: hour 7 and minute 5 become "07:05".
            MyApplication.getMyApp().goingRecord = new HisRecordObject(
                    HisRecordObject.ACTION_TYPE_TIMING,
                    heatWaterCmdContent.ModeID, ModeName,
                    heatWaterCmdContent.WaterParam.isBoil,
                    heatWaterCmdContent.WaterParam.PurifyTime,
                    heatWaterCmdContent.WaterParam.DestTemperature,
                    heatWaterCmdContent.WaterParam.isKeepWarm, String.format(
                            "%02d:%02d", heatWaterCmdContent.TimingTime.Hour,
                            heatWaterCmdContent.TimingTime.Minute),
                    "custom.png", beginTime, "00:00");
        }
        if (!MyApplication.getMyApp().mTcpTransRecvOp
                .send(sendData,
                        FrameHandle.CMDCODE_HEAT_WATER_TIMING, mTCPResponseDataDealIF, GlobalConstants.CMD_RESPONSE_TIMEOUT_DEFAULT)) {
            MyApplication.getMyApp().goingRecord = lastRecord;
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onClick(final View v) {
        // One dispatcher for every clickable view bound in onCreateView. Heat actions run
        // executeActionCheck first; abort does not, and a failed send is not checked there.
        switch (v.getId()) {
            case R.id.btn_heatwater_stop: // 中止功能
            {
                // Abort builds the same command head and sends an abort frame; its ack is handled
                // under CMDCODE_ABORT_NORMAL, which also restarts a timing run when the
                // time-change dialog set toReExeTimingOp.
                byte[] kettle_id = TypeConverter
                        .HexString2Bytes(currentActiveKettle.getId());
                FrameHandle.CmdHead cmdHead = new FrameHandle.CmdHead(kettle_id,
                        MyApplication.getMyApp().mConfigInfoManager
                                .getAppUid(), currentActiveKettle
                                .getPassword().getBytes());
                byte[] sendData = FrameHandle.PackageCmd_AbortNormal(cmdHead);

                MyApplication.getMyApp().mTcpTransRecvOp.send(sendData,
                        FrameHandle.CMDCODE_ABORT_NORMAL, mTCPResponseDataDealIF, GlobalConstants.CMD_RESPONSE_TIMEOUT_DEFAULT);
            }
                break;
            case R.id.boil: // 烧水
                if (executeActionCheck() == false) {
                    return;
                }

                byte[] kettle_id = TypeConverter.HexString2Bytes(currentActiveKettle.getId());
                byte[] app_uid = MyApplication.getMyApp().mConfigInfoManager
                        .getAppUid();
                FrameHandle.CmdHead cmdHead = new FrameHandle.CmdHead(
                        kettle_id, app_uid, currentActiveKettle
                                .getPassword().getBytes());

                FrameHandle.HeatWaterParam WaterParam = new FrameHandle.HeatWaterParam();
                // Plain boil uses fixed settings: boil to 100 degrees with no keep warm and no
                // purify, sent under MODE_ID_BOIL with its localized name.
                WaterParam.isBoil = 1;
                WaterParam.DestTemperature = 100;
                WaterParam.isKeepWarm = 0;
                WaterParam.PurifyTime = 0;

                if (INTERFACE_TYPE_IMMEDI == curInterfaceType) {
                    beginImmediHeatWater(cmdHead,
                            ModeObject.MODE_ID_BOIL,
                            getActivity().getResources().getString(R.string.modename_boil),
                            WaterParam);
                } else if (INTERFACE_TYPE_TIMING == curInterfaceType) {
                    beginTimingHeatWater(cmdHead,
                            ModeObject.MODE_ID_BOIL,
                            getActivity().getResources().getString(R.string.modename_boil),
                            WaterParam);
                }
                break;
            case R.id.enter_leave_timing: // 进入或离开倒计时
                // Entering timing: switch the layout first so the flags and visibility are right,
                // capture the raw positions before anything moves, then run the slide and fade
                // animations and preset the wheels.
                if (INTERFACE_TYPE_IMMEDI == curInterfaceType) {
                    // 显示倒计时界面
                    displayTimingInterface();

                    // 获取烧水，保温控件的原始显示位置
                    getBoilCtrlRawPos();
                    getKeepCtrlRawPos();

                    // 烧水按钮布局和保温布局向中间滑动动画
                    startBoilKeepShrinkAnim();

                    // 隐藏历史记录和模式管理按钮
                    startButtonHideAnim();

                    // 重置默认显示时间
                    m_wheel_hour.setCurrentItem(0);
                    m_wheel_minute.setCurrentItem(0);
                    // The wheels are first set to 00:00 without animation, and after 100 ms
                    // animated to the current time plus ten minutes, so the user sees them scroll
                    // to the suggested time once the timing area is showing.
                    m_wheel_hour.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Date curDate = new Date(System.currentTimeMillis());
                            int curHour = curDate.getHours();
                            int curMinute = curDate.getMinutes();
                            // Carries the minute overflow into the hour and wraps both. At 23:55
                            // the minute sum is 65, so the hour becomes (65 / 60 + 23) % 24 = 0
                            // and the minute 65 % 60 = 5, giving 00:05.
                            curHour = ((curMinute + 10) / 60 + curHour) % 24;
                            curMinute = (curMinute + 10) % 60;
                            m_wheel_hour.setCurrentItem(
                                    m_hourNumericWheelAdapter
                                            .getItemIndexByItemText(curHour
                                                    + ""), true);
                            m_wheel_minute
                                    .setCurrentItem(
                                            m_minuteNumericWheelAdapter
                                                    .getItemIndexByItemText(curMinute
                                                            + ""), true);
                        }
                    }, 100);

                } else if (INTERFACE_TYPE_TIMING == curInterfaceType) {
                    // 烧水按钮布局和保温布局向两边滑动动画
                    startBoilKeepExtendAnim();

                    // 显示历史记录和模式管理按钮
                    startButtonDisplayAnim();

                    // 显示立即烧水界面
                    displayImmediInterface();
                }
                break;
            case R.id.keep: // 保温
                // The keep dialog is built once; its show listener resets the temperature wheel
                // each time it opens.
                keepParamterDialog.show();
                break;
            case R.id.tv_going_timing_time: // 工作信息中的倒计时信息
                // The going-time text is clickable so the user can change a scheduled run; the
                // dialog only acts when the current status is a timing one.
                show_timing_change_dialog();
                break;
            case R.id.btn_bottom_userecord: // 用水记录
                startActivity(new Intent(getActivity(), UseRecordActivity.class));
                break;
            case R.id.btn_bottom_shortcut: // 快捷
                shortCutPopupWindow.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                break;
            case R.id.btn_bottom_modeselect: // 模式选择
                modeSelectPopupWindow.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                break;
            case R.id.btn_bottom_modemanager: {
                Intent intent = new Intent();
                intent.setClass(getActivity(), ModeManageActivity.class);
                startActivity(intent);
            }
                break;
            case R.id.sidemenu: // 侧滑菜单触发按钮
                MyApplication.getMyApp().getSlidingMenu().toggle();
                break;
            default:
                break;
        }
    }

    private ProgressDialog timing_change_progressDialog = null;

    // Created lazily on first use and reused; it cannot be cancelled by the user and is closed
    // only by dismiss_timing_change_progress from the ack and timeout paths.
    private void show_timing_change_progress() {
        if (timing_change_progressDialog == null) {
            timing_change_progressDialog = new ProgressDialog(getActivity());
            timing_change_progressDialog.setIndeterminate(true);
            timing_change_progressDialog.setCancelable(false);
        }
        timing_change_progressDialog.show();
    }

    // Safe to call when nothing was ever shown: before the first show the dialog is null and this
    // does nothing.
    private void dismiss_timing_change_progress() {
        if (timing_change_progressDialog != null) {
            timing_change_progressDialog.dismiss();
        }
    }

    // Fields rather than locals because the confirm and show listeners, created inside
    // show_timing_change_dialog, read them; each call replaces them with the new dialog's wheels.
    private WheelView dialog_wheel_hour;
    private WheelView dialog_wheel_minute;

    private void show_timing_change_dialog() {
        // Builds a new time dialog on every call, with the same 0..23 and 0..59 wheels as the main
        // screen. On show it moves to the kettle's current target time; on confirm it either does
        // nothing or starts the abort-then-restart sequence.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        builder.setTitle(getActivity().getResources().getString(R.string.str_dialog_title_timing_time));
        View view = LayoutInflater.from(getActivity()).inflate(
                R.layout.dialog_timing_area, null);

        dialog_wheel_hour = (WheelView) view
                .findViewById(R.id.dialog_wheel_view_hour);
        dialog_wheel_hour.setAdapter(new NumericWheelAdapter(0, 23, "%02d"));
        dialog_wheel_hour.setCyclic(true);
        dialog_wheel_hour
                .setInterpolator(new AnticipateOvershootInterpolator());
        dialog_wheel_hour.setCurrentItem(0);

        dialog_wheel_minute = (WheelView) view.findViewById(R.id.dialog_wheel_view_minute);
        dialog_wheel_minute.setAdapter(new NumericWheelAdapter(0, 59, "%02d"));
        dialog_wheel_minute.setCyclic(true);
        dialog_wheel_minute
                .setInterpolator(new AnticipateOvershootInterpolator());
        dialog_wheel_minute.setCurrentItem(0);

        builder.setView(view); // 设置选择框
        builder.setPositiveButton(getActivity().getResources().getString(R.string.str_affirm),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 如果设置的时间跟显示的还是一样就不做更改
                        if (FrameHandle.STATUS_TYPE_TIME == MyApplication.getMyApp().curWorkingInfo.CurStatus.StatusType) {

                            // Compares the two-digit wheel texts with the current target time in
                            // the same "%02d" form; if both match, confirm does nothing, so
                            // picking the time already set causes no abort.
                            if (dialog_wheel_hour.getTextItem(dialog_wheel_hour.getCurrentItem()).contentEquals(String.format("%02d", MyApplication.getMyApp().curWorkingInfo.TimingTime.Hour))
                                    &&
                                    dialog_wheel_minute.getTextItem(dialog_wheel_minute.getCurrentItem())
                                            .contentEquals(String.format("%02d", MyApplication.getMyApp().curWorkingInfo.TimingTime.Minute))) {

                            } else {
                                // 修改显示为新设置的时间
                                m_wheel_hour.setCurrentItem(dialog_wheel_hour.getCurrentItem());
                                // The dialog and main adapters share ranges starting at zero, so
                                // an index copied across means the same hour or minute.
                                m_wheel_minute.setCurrentItem(dialog_wheel_minute
                                        .getCurrentItem());

                                // 先中止后开始烧水
                                toReExeTimingOp = true;
                                getActivity().findViewById(
                                        R.id.btn_heatwater_stop).performClick();
                                // The main wheels were set first because the restart after the
                                // abort ack calls beginTimingHeatWater, and that reads the hour
                                // and minute from m_wheel_hour and m_wheel_minute. The flag tells
                                // the -48 handler to send the timing command again once the abort
                                // succeeds; it is set before the abort is sent, because the ack can
                                // arrive before performClick returns. The progress dialog stays up
                                // until the -63 ack, a failed abort or a timeout.
                                show_timing_change_progress();
                            }
                        }
                    }
                });
        builder.setNegativeButton(getActivity().getResources().getString(R.string.str_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                    KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                }
                return false;
            }
        });

        AlertDialog tempSelectDialog = builder.create(); // 生成对话框对象
        tempSelectDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The main adapters are used for the lookup because their ranges match the
                // dialog's, so the index they return is valid for the dialog wheels too.
                dialog_wheel_hour.setCurrentItem(
                        m_hourNumericWheelAdapter
                                .getItemIndexByItemText(""
                                        + MyApplication.getMyApp().curWorkingInfo.TimingTime.Hour),
                        true);
                dialog_wheel_minute.setCurrentItem(
                        m_minuteNumericWheelAdapter
                                .getItemIndexByItemText(""
                                        + MyApplication.getMyApp().curWorkingInfo.TimingTime.Minute),
                        true);
            }
        });
        tempSelectDialog.show();
    }

    private ArrayWheelAdapter<String> jingHuaValueWheelAdapter;

    // Builds the six purify labels once: index 0 is the no-purify text and indexes 1..5 are
    // "1".."5", so an item index equals the purify minutes stored by the wheel listener.
    private ArrayWheelAdapter<String> createJingHuaValueWheelAdapter() {
        ArrayList<String> tmpArrayList = new ArrayList<String>();

        tmpArrayList.add(getActivity().getResources().getString(R.string.str_activity_no_purify));

        for (int i = 1; i <= 5; ++i) {
            tmpArrayList.add("" + i);
        }

        String[] strArray = new String[tmpArrayList.size()];
        tmpArrayList.toArray(strArray);

        // The second argument is the character length of the no-purify label, the longest item
        // here.
        return new ArrayWheelAdapter<String>(strArray, getActivity().getResources().getString(R.string.str_activity_no_purify).length());
    }

    // Shows a purify picker whose wheel writes each change straight into
    // mKeepTempParmater.mPurifyTime. Confirm refreshes the purify text in dialogView, the keep
    // dialog's layout; cancel and back restore curValue, so the stored value changes only on
    // confirm.
    private void JingHuaValueSelectDialog(final View dialogView, String dialogTitle,
            int minValue, int maxValue, final int curValue) {
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.wheel_view, null);
        final WheelView wheel = (WheelView) v.findViewById(R.id.wheel_view);
        wheel.setAdapter(jingHuaValueWheelAdapter);
        wheel.setVisibleItems(5); // 显示5个
        wheel.setCurrentItem(0);
        wheel.setInterpolator(new AnticipateOvershootInterpolator());
        wheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // The index is stored directly as minutes, which works because the adapter puts
                // item i at index i for 1..5 and the no-purify label at index 0.
                mKeepTempParmater.mPurifyTime = (byte) newValue;
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        builder.setTitle(dialogTitle);
        builder.setView(v);
        builder.setPositiveButton(getActivity().getResources().getString(R.string.str_affirm),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Updates the label in the keep dialog passed in as dialogView, not in
                        // this picker, so the parent dialog shows the new choice once this one
                        // closes.
                        if (mKeepTempParmater.mPurifyTime == 0) {
                            ((TextView) dialogView.findViewById(R.id.keep_temp_purifytime)).setText(getActivity().getResources().getString(R.string.str_activity_no_purify));
                        } else {
                            ((TextView) dialogView.findViewById(R.id.keep_temp_purifytime)).setText(mKeepTempParmater.mPurifyTime + getActivity().getResources().getString(R.string.str_minute));
                        }
                    }
                });
        builder.setNegativeButton(getActivity().getResources().getString(R.string.str_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                            int which) {
                        // Rolls back to the value held when the picker opened, since the wheel
                        // listener may have changed it while the user scrolled.
                        mKeepTempParmater.mPurifyTime = (byte) curValue;
                    }
                });
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                    KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    mKeepTempParmater.mPurifyTime = (byte) curValue;
                    dialog.dismiss();
                }
                return false;
            }
        });

        AlertDialog tempSelectDialog = builder.create(); // 生成对话框对象
        tempSelectDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Positions the wheel at the item whose text is curValue in decimal, so 3 selects
                // index 3; the move is animated and fires the change listener with that same
                // value.
                wheel.setCurrentItem(jingHuaValueWheelAdapter
                        .getItemIndexByItemText(curValue + ""), true);
            }
        });
        tempSelectDialog.show();
    }

    private void setCurInterfaceType(int interfaceType) {
        curInterfaceType = interfaceType;
    }

    // The status icon lives in the activity's layout, so it is looked up through getActivity();
    // the resource id comes from the application's current link type.
    protected void UpdateIconOfNetStatus() {
        ImageView iv_networkstatus_icon = (ImageView) getActivity()
                .findViewById(R.id.networkstatus_icon);
        iv_networkstatus_icon.setImageResource(MyApplication.getMyApp()
                .getIconResIdByTcpLinkType());
    }

    // Switches to the immediate screen and resets everything the timing and going screens change:
    // overlay alpha, visible areas, boil sign, timing icon, control positions and the bottom
    // buttons. It runs on every call, even when already immediate.
    private void displayImmediInterface() {
        // Clearing the pending restart here means any route back to the immediate screen cancels
        // it; the abort handler copies the flag before calling updateDisplay for this reason.
        toReExeTimingOp = false;
        setCurInterfaceType(INTERFACE_TYPE_IMMEDI);
        LayoutAlphaBG.setAlpha(INTERFACE_ALPHA_LIGHT);
        area_panel_view.setVisibility(View.VISIBLE);
        area_timingtime.setVisibility(View.GONE);
        area_action_menubar.setVisibility(View.VISIBLE);
        area_info_abort.setVisibility(View.GONE);
        iv_boil_sign.setVisibility(View.INVISIBLE);
        enter_leave_timing.setImageResource(R.drawable.selector_timing);

        // Puts the boil and keep controls back at their raw bounds; before the first capture these
        // calls do nothing.
        resetBoilCtrlDisplayPos();
        resetKeepCtrlDisplayPos();

        // 显示历史记录和模式管理按钮
        btn_bottom_userecord.setVisibility(View.VISIBLE);
        btn_bottom_modemanager.setVisibility(View.VISIBLE);

        // 停止屏幕常亮
        keepScreenOn(false);
    }

    // Also clears the pending restart, but changes the layout only when not already in timing, so
    // the repeated calls from updateDisplay do not reset the wheels area or the icon.
    private void displayTimingInterface() {
        toReExeTimingOp = false;
        if (INTERFACE_TYPE_TIMING != curInterfaceType) {
            setCurInterfaceType(INTERFACE_TYPE_TIMING);
            LayoutAlphaBG.setAlpha(INTERFACE_ALPHA_DARK);
            area_panel_view.setVisibility(View.GONE);
            area_timingtime.setVisibility(View.VISIBLE);
            area_action_menubar.setVisibility(View.VISIBLE);
            area_info_abort.setVisibility(View.GONE);
            iv_boil_sign.setVisibility(View.INVISIBLE);
            enter_leave_timing.setImageResource(R.drawable.leave_timing);

            // 停止屏幕常亮
            keepScreenOn(false);
        }
    }

    // Switches to the going screen and fills the working-info texts, but only on the change into
    // going. Later working-info updates while still going do not rewrite the mode name,
    // temperature, purify or target time.
    private void displayGoingInterface(FrameHandle.AckWorkingInfo curWorkingInfo) {
        // 修改显示
        if (INTERFACE_TYPE_GOING != curInterfaceType) {
            // Taking the going state also acquires the wake lock below, so the screen stays lit
            // while the kettle works.
            setCurInterfaceType(INTERFACE_TYPE_GOING);
            LayoutAlphaBG.setAlpha(INTERFACE_ALPHA_LIGHT);
            area_panel_view.setVisibility(View.VISIBLE);
            area_timingtime.setVisibility(View.GONE);
            area_action_menubar.setVisibility(View.GONE);
            area_info_abort.setVisibility(View.VISIBLE);

            // The boil sign shows only when the running job has isBoil equal to 1.
            if (1 == curWorkingInfo.WaterParam.isBoil) {
                iv_boil_sign.setImageResource(R.drawable.isboil);
                iv_boil_sign.setVisibility(View.VISIBLE);
            } else {
                iv_boil_sign.setVisibility(View.INVISIBLE);
            }

            // 设置屏幕常亮
            keepScreenOn(true);

            // 设置工作信息中的各项数值
            if (ModeObject.MODE_ID_BOIL == curWorkingInfo.ModeID) { // 显示默认名称:烧开
                ((TextView) (getActivity().findViewById(R.id.tv_going_mode_name)))
                        .setText(getActivity().getResources()
                                .getString(R.string.modename_boil));
            } else if (ModeObject.MODE_ID_KEEP == curWorkingInfo.ModeID) { // 显示默认名称：保温
                ((TextView) (getActivity().findViewById(R.id.tv_going_mode_name)))
                        .setText(getActivity().getResources()
                                .getString(R.string.modename_keep));
            } else { // 显示存储名称
                ((TextView) (getActivity().findViewById(R.id.tv_going_mode_name)))
                        .setText(TypeConverter.ByteArrayToString(
                                curWorkingInfo.ModeName, "gb18030"));
            }

            ((TextView) (getActivity()
                    .findViewById(R.id.tv_going_hold_temperature)))
                    .setText(curWorkingInfo.WaterParam.DestTemperature + "℃");

            ((TextView) (getActivity().findViewById(R.id.tv_going_purify_time)))
                    .setText(curWorkingInfo.WaterParam.PurifyTime == 0 ? getActivity().getResources()
                            .getString(R.string.str_activity_no_purify)
                            : curWorkingInfo.WaterParam.PurifyTime + getActivity().getResources().getString(R.string.str_minute));

            // 显示预约时间
            if (FrameHandle.STATUS_TYPE_TIME == curWorkingInfo.CurStatus.StatusType) {
                // The target time is shown only for a timing status, as two-digit hour and minute;
                // tapping it opens show_timing_change_dialog.
                getActivity().findViewById(R.id.tv_going_timing_time)
                        .setVisibility(View.VISIBLE);
                ((TextView) (getActivity()
                        .findViewById(R.id.tv_going_timing_time)))
                        .setText(String.format("%02d:%02d",
                                curWorkingInfo.TimingTime.Hour,
                                curWorkingInfo.TimingTime.Minute));
            } else {
                getActivity().findViewById(R.id.tv_going_timing_time)
                        .setVisibility(View.GONE);
            }
        }
    }

    // Lets the hosting code leave the timing screen: it simulates the timing icon click, which
    // runs the slide-back animation and switches to immediate, and returns true only if the screen
    // was in timing.
    public boolean leaveTimingInterface() {
        boolean oper_ret = false;

        if (INTERFACE_TYPE_TIMING == curInterfaceType) {
            enter_leave_timing.performClick();

            oper_ret = true;
        }
        return oper_ret;
    }

    // Set by the time-change dialog just before the abort is sent; the abort ack reads it to
    // decide whether to re-send the timing command, and both display methods for immediate and
    // timing clear it.
    private boolean toReExeTimingOp = false;

    // 根据当前的水壶状态更新显示
    private void updateDisplay() {
        // Chooses the screen and panel contents from, in order, the number of kettles, the active
        // kettle and link type, and then the shared curWorkingInfo status and event. The first two
        // cases and an invalid status keep the timing screen if it is open and otherwise show
        // immediate.
        FrameHandle.AckWorkingInfo curWorkingInfo = MyApplication.getMyApp().curWorkingInfo;

        // 刷新中间圆形视图
        if (KettleListManager.getInstance(getActivity()).getKettleCount() == 0) {
            // 如果没有内胆壶
            if (INTERFACE_TYPE_TIMING == curInterfaceType) {
                displayTimingInterface();
            } else {
                // With no kettles the panel shows only the no-kettle text in white; the
                // temperature and small circle are hidden.
                displayImmediInterface();
            }

            panel_view.setbShowTempValue(false);
            panel_view.setbShowStatusText(true);
            panel_view.setbShowSmallCircle(false);
            panel_view.setStatusText(
                    Color.WHITE,
                    getActivity().getResources().getString(
                            R.string.status_nokettle));
        } else if ((currentActiveKettle == null)
                || (MyApplication.getMyApp().getKettleTcpLinkType() == MyApplication.KETTLE_TCPLINK_TYPE_NOLINK)
                || (MyApplication.getMyApp().getKettleTcpLinkType() == MyApplication.KETTLE_TCPLINK_TYPE_INTERNET_OUTLINE)) {
            // 没有激活的内胆壶或未与内胆壶建立连接
            if (INTERFACE_TYPE_TIMING == curInterfaceType) {
                displayTimingInterface();
            } else {
                displayImmediInterface();
            }

            panel_view.setbShowTempValue(false);
            panel_view.setbShowStatusText(true);
            panel_view.setbShowSmallCircle(false);
            panel_view.setStatusText(
                    Color.WHITE,
                    getActivity().getResources().getString(
                            R.string.status_noconnect));
        } else { // 连接已连接
            // An invalid status is treated like no connection and returns before the event switch,
            // so a stale event is not drawn.
            if (FrameHandle.STATUS_TYPE_INVAILD == curWorkingInfo.CurStatus.StatusType) {
                if (INTERFACE_TYPE_TIMING == curInterfaceType) {
                    displayTimingInterface();
                } else {
                    displayImmediInterface();
                }

                panel_view.setbShowTempValue(false);
                panel_view.setbShowStatusText(true);
                panel_view.setbShowSmallCircle(false);
                panel_view.setStatusText(Color.WHITE, getActivity().getResources()
                        .getString(R.string.status_noconnect));

                return;
            }

            DebugOut.Out("%%%=>ModeNameActualLen:"
                    + curWorkingInfo.ModeNameActualLen);

            panel_view.setbShowTempValue(true);
            panel_view.setbShowStatusText(true);
            panel_view.setbShowSmallCircle(true);
            panel_view.setTemperatureValue(curWorkingInfo.CurWaterInfo.CurTemperate,
                    false);

            // An idle kettle keeps the timing or immediate screen with the small circle hidden;
            // any other status means a job is running and switches to going.
            if (curWorkingInfo.CurStatus.StatusType == FrameHandle.STATUS_TYPE_IDLE) {
                if (INTERFACE_TYPE_TIMING == curInterfaceType) {
                    displayTimingInterface();
                } else {
                    displayImmediInterface();
                }
                panel_view.setbShowSmallCircle(false);
            } else {
                displayGoingInterface(curWorkingInfo);
            }

            // 设置显示内容为当前的状态值
            panel_view.setStatusText(Color.WHITE, FrameHandle.getTextByStatusType(curWorkingInfo.CurStatus.StatusType));

            // The event overrides the status text and its colour, and hides the small circle for
            // every listed event; an unlisted event keeps the status text set just above.
            switch (curWorkingInfo.CurEvent.EventType) {
                case FrameHandle.EVENT_TYPE_HUZUOFENLI: {
                    panel_view.setbShowTempValue(true);
                    panel_view.setbShowStatusText(true);
                    panel_view.setbShowSmallCircle(false);
                    // For this event the temperature is forced to show 0 instead of the reading
                    // taken earlier in this method.
                    panel_view.setTemperatureValue(0, false);
                    panel_view.setStatusText(Color.LTGRAY,
                            FrameHandle.getTextByEventType(curWorkingInfo.CurEvent.EventType));

                    break;
                }
                case FrameHandle.EVENT_TYPE_GANSHAO: {
                    panel_view.setbShowTempValue(true);
                    panel_view.setbShowStatusText(true);
                    panel_view.setbShowSmallCircle(false);
                    panel_view.setStatusText(Color.RED,
                            FrameHandle.getTextByEventType(curWorkingInfo.CurEvent.EventType));

                    break;
                }
                case FrameHandle.EVENT_TYPE_SHAOSHUI: {
                    panel_view.setbShowTempValue(true);
                    panel_view.setbShowStatusText(true);
                    panel_view.setbShowSmallCircle(false);
                    panel_view.setStatusText(
                            Color.YELLOW,
                            FrameHandle.getTextByEventType(curWorkingInfo.CurEvent.EventType));

                    break;
                }
                case FrameHandle.EVENT_TYPE_SISHUI: {
                    panel_view.setbShowTempValue(true);
                    panel_view.setbShowStatusText(true);
                    panel_view.setbShowSmallCircle(false);
                    panel_view.setStatusText(
                            Color.YELLOW,
                            FrameHandle.getTextByEventType(curWorkingInfo.CurEvent.EventType));

                    break;
                }
                case FrameHandle.EVENT_TYPE_BOILED: {
                    panel_view.setbShowTempValue(true);
                    panel_view.setbShowStatusText(true);
                    panel_view.setbShowSmallCircle(false);
                    panel_view.setStatusText(
                            Color.GREEN,
                            FrameHandle.getTextByEventType(curWorkingInfo.CurEvent.EventType));

                    break;
                }
                case FrameHandle.EVENT_TYPE_SHUTDOWN: {
                    panel_view.setbShowTempValue(false);
                    panel_view.setbShowStatusText(true);
                    panel_view.setbShowSmallCircle(false);
                    panel_view.setStatusText(Color.LTGRAY,
                            FrameHandle.getTextByEventType(curWorkingInfo.CurEvent.EventType));

                    // After a shutdown event the screen goes back to immediate and the temperature
                    // is shown as 0, since the reading no longer applies.
                    displayImmediInterface();

                    // 当前温度不要显示
                    panel_view.setTemperatureValue(0, false);

                    // 重新获取连接
                    if (MyApplication.KETTLE_TCPLINK_TYPE_WIFILAN == MyApplication
                            .getMyApp().getKettleTcpLinkType()) {
                        // On a Wi-Fi LAN link the channel is put into reconnect mode with 3000 as
                        // its argument.
                        MyApplication.getMyApp().mTcpTransRecvOp
                                .enterReconnectMode(3000);
                    } else {
                        if (MyApplication.KETTLE_TCPLINK_TYPE_INTERNET_INLINE == MyApplication
                                .getMyApp().getKettleTcpLinkType()) {
                            // On an internet link that was in line, the link type becomes
                            // INTERNET_OUTLINE and the screen is redrawn. The recursive call then
                            // takes the no-connection branch, since OUTLINE matches that test, so
                            // it never reaches this switch again.
                            MyApplication.getMyApp()
                                    .setKettleTcpLinkType(MyApplication.KETTLE_TCPLINK_TYPE_INTERNET_OUTLINE);
                            updateDisplay();
                        }
                    }
                    break;
                }
                case FrameHandle.EVENT_TYPE_HEATFINISH: {
                    panel_view.setbShowTempValue(true);
                    panel_view.setbShowStatusText(true);
                    panel_view.setbShowSmallCircle(false);
                    panel_view.setStatusText(
                            Color.GREEN,
                            FrameHandle.getTextByEventType(curWorkingInfo.CurEvent.EventType));
                    break;
                }
                default: {
                }
            } // End of switch
        }
    }

    // TCP数据应答数据处理接口
    class TCPResponseDataDealIF implements
            TcpTxRxBase.TCP_ResponseData_Deal_IF {
        /**
         * Nothing is prepared for any command code; the switch has only a default case.
         */
        @Override
        public void responsePrepare(byte cmdCode) {
            switch (cmdCode) {
                default:
                    break;
            }
        }

        @Override
        public void dealResponseData(byte protocolId, byte cmdCode, byte[] recvBuf,
                short recvLen) {
            // Parses each ack by command code with the extractor matching the kettle's protocol
            // version, which fills cmdHead, exeStatus and the shared curWorkingInfo. View changes
            // are posted through runOnUiThread, and most failures play the reject sound and show a
            // message by status.
            FrameHandle.CmdHead cmdHead = new FrameHandle.CmdHead();
            FrameHandle.ExecuteStatus exeStatus = new FrameHandle.ExecuteStatus();

            switch (cmdCode) {
                case FrameHandle.CMDCODE_HEAT_WATER_IMMEDI: { // 立即烧水应答
                    // The protocol id from the reply picks the extractor, while the outgoing frame
                    // used the version stored on the active kettle.
                    if (FrameHandle.KETTLE_PROTOCOL_ID_V1 == protocolId) {
                        FrameHandle.ExtractAck_HeatWaterImmedi(recvBuf,
                                recvLen, cmdHead, exeStatus,
                                MyApplication.getMyApp().curWorkingInfo);
                    } else {
                        FrameHandle.ExtractAck_HeatWaterImmedi_New(recvBuf,
                                recvLen, cmdHead, exeStatus,
                                MyApplication.getMyApp().curWorkingInfo);
                    }

                    // 判断状态
                    if (exeStatus.status == FrameHandle.ExecuteStatus.EXE_STATUS_SUCCESS) { // 执行成功
                        // 立即切换到指定处理的界面
                        mHisRecordListManager
                                .append(MyApplication.getMyApp().goingRecord);
                        // The run enters history only on success, and the record appended is
                        // whatever goingRecord holds at this moment.
                        mHisRecordListManager.submit();

                        // The redraw reads the curWorkingInfo just filled by the extractor, so the
                        // screen usually changes straight to going.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateDisplay();
                            }
                        });
                    } else {
                        // 出错
                        SoundManager.playStreamOfSoundPool(
                                SoundManager.SOUND_CLASS_OTHER, SoundManager.SOUND_TYPE_OTHER_REJECT);
                        // One message per known failure status; any status not listed still plays
                        // the reject sound but shows nothing.
                        if (FrameHandle.ExecuteStatus.EXE_STATUS_KETTLEID_ERROR == exeStatus.status) {
                            MyApplication
                                    .getMyApp()
                                    .showInfoInMiddle(
                                            getActivity(),
                                            getActivity()
                                                    .getResources()
                                                    .getString(
                                                            R.string.str_activity_execute_faild_id_notmatch),
                                            Toast.LENGTH_LONG);
                        } else if (FrameHandle.ExecuteStatus.EXE_STATUS_COMMPASSWORD_ERROR == exeStatus.status) {
                            handleCommPwdError();
                        } else if (FrameHandle.ExecuteStatus.EXE_STATUS_NO_CONTROL_AUTHORITY == exeStatus.status) {
                            MyApplication
                                    .getMyApp()
                                    .showInfoInMiddle(
                                            getActivity(),
                                            getActivity()
                                                    .getResources()
                                                    .getString(
                                                            R.string.str_activity_execute_faild_controled),
                                            Toast.LENGTH_LONG);
                        } else if (FrameHandle.ExecuteStatus.EXE_STATUS_ISING_EXCEPTION == exeStatus.status) {
                            MyApplication
                                    .getMyApp()
                                    .showInfoInMiddle(
                                            getActivity(),
                                            getActivity()
                                                    .getResources()
                                                    .getString(
                                                            R.string.str_activity_execute_faild_protected),
                                            Toast.LENGTH_LONG);
                        } else if (FrameHandle.ExecuteStatus.EXE_STATUS_EXECUTE_GOING == exeStatus.status) {
                            // When the kettle reports a job already running, the screen switches
                            // to going so it shows that job rather than the one just refused.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    displayGoingInterface(MyApplication.getMyApp().curWorkingInfo);
                                }
                            });
                        } else if (FrameHandle.ExecuteStatus.EXE_STATUS_IS_BOILED == exeStatus.status) {
                            MyApplication.getMyApp().showInfoInMiddle(
                                    getActivity(),
                                    getActivity().getResources().getString(
                                            R.string.str_activity_execute_faild_boiled),
                                    Toast.LENGTH_LONG);
                        }
                    }

                    break;
                }
                // Handled like the immediate ack, except that the time-change progress dialog is
                // dismissed first, because a timing ack, success or failure, ends the
                // abort-then-restart sequence.
                case FrameHandle.CMDCODE_HEAT_WATER_TIMING: { // 预约烧水应答
                    if (FrameHandle.KETTLE_PROTOCOL_ID_V1 == protocolId) {
                        FrameHandle.ExtractAck_HeatWaterTiming(recvBuf, recvLen,
                                cmdHead, exeStatus,
                                MyApplication.getMyApp().curWorkingInfo);
                    } else {
                        FrameHandle.ExtractAck_HeatWaterTiming_New(recvBuf,
                                recvLen, cmdHead, exeStatus,
                                MyApplication.getMyApp().curWorkingInfo);
                    }

                    // 取消显示
                    dismiss_timing_change_progress();

                    // 判断状态
                    if (exeStatus.status == FrameHandle.ExecuteStatus.EXE_STATUS_SUCCESS) { // 执行成功
                        // 立即切换到指定处理的界面
                        mHisRecordListManager
                                .append(MyApplication.getMyApp().goingRecord);
                        mHisRecordListManager.submit();

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateDisplay();
                            }
                        });
                    } else {
                        // 出错
                        SoundManager.playStreamOfSoundPool(
                                SoundManager.SOUND_CLASS_OTHER, SoundManager.SOUND_TYPE_OTHER_REJECT);
                        if (FrameHandle.ExecuteStatus.EXE_STATUS_KETTLEID_ERROR == exeStatus.status) {
                            MyApplication
                                    .getMyApp()
                                    .showInfoInMiddle(
                                            getActivity(),
                                            getActivity()
                                                    .getResources()
                                                    .getString(
                                                            R.string.str_activity_execute_faild_id_notmatch),
                                            Toast.LENGTH_LONG);
                        } else if (FrameHandle.ExecuteStatus.EXE_STATUS_COMMPASSWORD_ERROR == exeStatus.status) {
                            handleCommPwdError();
                        } else if (FrameHandle.ExecuteStatus.EXE_STATUS_NO_CONTROL_AUTHORITY == exeStatus.status) {
                            MyApplication
                                    .getMyApp()
                                    .showInfoInMiddle(
                                            getActivity(),
                                            getActivity()
                                                    .getResources()
                                                    .getString(
                                                            R.string.str_activity_execute_faild_controled),
                                            Toast.LENGTH_LONG);
                        } else if (FrameHandle.ExecuteStatus.EXE_STATUS_ISING_EXCEPTION == exeStatus.status) {
                            MyApplication
                                    .getMyApp()
                                    .showInfoInMiddle(
                                            getActivity(),
                                            getActivity()
                                                    .getResources()
                                                    .getString(
                                                            R.string.str_activity_execute_faild_protected),
                                            Toast.LENGTH_LONG);
                        } else if (FrameHandle.ExecuteStatus.EXE_STATUS_EXECUTE_GOING == exeStatus.status) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    displayGoingInterface(MyApplication.getMyApp().curWorkingInfo);
                                }
                            });
                        } else if (FrameHandle.ExecuteStatus.EXE_STATUS_IS_BOILED == exeStatus.status) {
                            MyApplication.getMyApp().showInfoInMiddle(
                                    getActivity(),
                                    getActivity().getResources().getString(
                                            R.string.str_activity_execute_faild_boiled),
                                    Toast.LENGTH_LONG);
                        }
                    }

                    break;
                }
                case FrameHandle.CMDCODE_ABORT_NORMAL: { // 中止应答
                    if (FrameHandle.KETTLE_PROTOCOL_ID_V1 == protocolId) {
                        FrameHandle.ExtractAck_AbortNormal(recvBuf, recvLen,
                                cmdHead, exeStatus,
                                MyApplication.getMyApp().curWorkingInfo);
                    } else {
                        FrameHandle.ExtractAck_AbortNormal_New(recvBuf, recvLen,
                                cmdHead, exeStatus,
                                MyApplication.getMyApp().curWorkingInfo);
                    }

                    // 判断状态
                    if (exeStatus.status == FrameHandle.ExecuteStatus.EXE_STATUS_SUCCESS) { // 执行成功
                        // Copied before posting because updateDisplay inside the Runnable can call
                        // displayImmediInterface or displayTimingInterface, both of which clear
                        // toReExeTimingOp; reading the field afterwards would always give false.
                        final boolean tmpToReExeTimingOp = toReExeTimingOp;

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateDisplay();

                                // 让前面的ui更新先执行，这里再重新发起预约: the restart is sent from the same
                                // Runnable, after updateDisplay has shown the idle state.
                                if (tmpToReExeTimingOp) {
                                    // Cleared at once so a second abort ack cannot start a second
                                    // restart.
                                    toReExeTimingOp = false;
                                    new Thread() {
                                        public void run() {
                                            super.run();
                                            // The restart runs on a new thread that sleeps 10 ms
                                            // before sending, so the send is not made from the UI
                                            // thread that just redrew the idle state.
                                            try {
                                                // 缓一缓
                                                Thread.sleep(10);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                            byte[] kettle_id = TypeConverter
                                                    .HexString2Bytes(currentActiveKettle.getId());
                                            byte[] app_uid = MyApplication.getMyApp().mConfigInfoManager
                                                    .getAppUid();
                                            FrameHandle.CmdHead cmdHead = new FrameHandle.CmdHead(
                                                    kettle_id, app_uid,
                                                    currentActiveKettle.getPassword()
                                                            .getBytes());

                                            // Re-sends the running job's mode id, its name decoded
                                            // from gb18030 and its water parameters;
                                            // beginTimingHeatWater takes the new time from the
                                            // main wheels, which the dialog set before the abort.
                                            beginTimingHeatWater(
                                                    cmdHead,
                                                    MyApplication.getMyApp().curWorkingInfo.ModeID,
                                                    TypeConverter
                                                            .ByteArrayToString(
                                                                    MyApplication.getMyApp().curWorkingInfo.ModeName,
                                                                    "gb18030"),
                                                    MyApplication.getMyApp().curWorkingInfo.WaterParam);
                                        }
                                    }.start();
                                }
                            }
                        });
                    } else {
                        // 出错
                        if (toReExeTimingOp) {
                            // A failed abort ends the time change: the restart is cancelled and
                            // the progress dialog closed, since no timing ack will follow.
                            toReExeTimingOp = false;
                            dismiss_timing_change_progress();
                        }

                        SoundManager.playStreamOfSoundPool(
                                SoundManager.SOUND_CLASS_OTHER, SoundManager.SOUND_TYPE_OTHER_REJECT);
                        if (FrameHandle.ExecuteStatus.EXE_STATUS_KETTLEID_ERROR == exeStatus.status) {
                            MyApplication
                                    .getMyApp()
                                    .showInfoInMiddle(
                                            getActivity(),
                                            getActivity()
                                                    .getResources()
                                                    .getString(
                                                            R.string.str_activity_execute_faild_id_notmatch),
                                            Toast.LENGTH_LONG);
                        } else if (FrameHandle.ExecuteStatus.EXE_STATUS_COMMPASSWORD_ERROR == exeStatus.status) {
                            handleCommPwdError();
                        } else if (FrameHandle.ExecuteStatus.EXE_STATUS_NO_CONTROL_AUTHORITY == exeStatus.status) {
                            MyApplication
                                    .getMyApp()
                                    .showInfoInMiddle(
                                            getActivity(),
                                            getActivity()
                                                    .getResources()
                                                    .getString(
                                                            R.string.str_activity_execute_faild_controled),
                                            Toast.LENGTH_LONG);
                        } else if (FrameHandle.ExecuteStatus.EXE_STATUS_ISING_EXCEPTION == exeStatus.status) {
                            MyApplication
                                    .getMyApp()
                                    .showInfoInMiddle(
                                            getActivity(),
                                            getActivity()
                                                    .getResources()
                                                    .getString(
                                                            R.string.str_activity_execute_faild_protected),
                                            Toast.LENGTH_LONG);
                        } else if (FrameHandle.ExecuteStatus.EXE_STATUS_EXECUTE_GOING == exeStatus.status) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // For the abort command this status leads back to the
                                    // immediate screen, unlike the heat acks, which show going.
                                    displayImmediInterface();
                                }
                            });
                        } else if (FrameHandle.ExecuteStatus.EXE_STATUS_IS_BOILED == exeStatus.status) {
                            MyApplication.getMyApp().showInfoInMiddle(
                                    getActivity(),
                                    getActivity().getResources().getString(
                                            R.string.str_activity_execute_faild_boiled),
                                    Toast.LENGTH_LONG);
                        }
                    }
                    break;
                }
                default: {
                }
            } // End of switch
        }

        @Override
        public void responseTimeout(byte cmdCode) {
            // The two heat cases have no break and fall through into the abort case, so a timeout
            // of any of the three commands dismisses the progress dialog (twice for heat) and
            // shows the timeout message; other codes are ignored.
            switch (cmdCode) {
                case FrameHandle.CMDCODE_HEAT_WATER_IMMEDI:
                case FrameHandle.CMDCODE_HEAT_WATER_TIMING: {
                    // 取消显示
                    dismiss_timing_change_progress();
                }
                case FrameHandle.CMDCODE_ABORT_NORMAL: {
                    // 取消显示
                    dismiss_timing_change_progress();
                    MyApplication
                            .getMyApp()
                            .showInfoInMiddle(
                                    getActivity(),
                                    getActivity()
                                            .getResources()
                                            .getString(
                                                    R.string.str_activity_execute_faild_timeout),
                                    Toast.LENGTH_SHORT);
                    break;
                }
                default:
                    break;
            }
        }
    }

    // 广播接收器
    class UpdateInterfaceBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast sent before onStop unregistered this receiver is still delivered, and
            // may arrive after the fragment has left its activity.
            if (getActivity() == null) {
                return;
            }
            // Every action redraws the screen; link changes and both failure actions refresh the
            // network icon first, and the two failure actions also show a short message.
            String action = intent.getAction();
            if (action.equals(ACTION_BRAODCAST_KETTLE_TCPLINK_CHANGED)) {
                UpdateIconOfNetStatus();
                updateDisplay();
            } else if (action.equals(ACTION_BRAODCAST_RECVED_WORKINGINFO)) {
                updateDisplay();
            } else if (action.equals(ACTION_BRAODCAST_CONNECT_FAILURE)) {
                UpdateIconOfNetStatus();
                updateDisplay();

                // 提示连接出错
                MyApplication
                        .getMyApp()
                        .showInfoInMiddle(
                                getActivity(),
                                getActivity()
                                        .getResources()
                                        .getString(
                                                R.string.str_activity_connect_error),
                                Toast.LENGTH_SHORT);
            } else if (action.equals(ACTION_BRAODCAST_CONNECT_FAILURE_LINKCOUNT_LIMIT)) {
                UpdateIconOfNetStatus();
                updateDisplay();

                // 提示连接出错超过了重试的最大次数限制
                MyApplication
                        .getMyApp()
                        .showInfoInMiddle(
                                getActivity(),
                                getActivity()
                                        .getResources()
                                        .getString(
                                                R.string.str_activity_connect_error_and_retry),
                                Toast.LENGTH_SHORT);
            }
        }
    }

    // Kept in a field so the button handlers, created before the dialog exists, can cancel it once
    // it is shown; each password error replaces it with a new dialog.
    private AlertDialog hintDialog = null;

    // 处理通信密码错误
    private void handleCommPwdError() {
        // Posted to the UI thread because it is reached from dealResponseData, whose other view
        // changes also go through runOnUiThread.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setCancelable(false);
                builder.setTitle(getActivity().getResources().getString(R.string.str_activity_execute_faild));
                builder.setMessage(
                        getActivity().getResources().getString(
                                R.string.str_activity_execute_faild_pwd_error));
                builder.setPositiveButton(getActivity().getResources().getString(R.string.str_yes),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                hintDialog.cancel();

                                Intent intent = new Intent(getActivity(),
                                        MyKettleRegisterConnectionActivity.class);
                                // Yes opens the registration screen for the active kettle without
                                // building a new connection, passing its id and IP as bytes and
                                // its kettle and app user names.
                                intent.putExtra("need_build_connect", false);
                                intent.putExtra("kettle_id",
                                        TypeConverter.HexString2Bytes(currentActiveKettle.getId()));
                                intent.putExtra("kettle_ip_address",
                                        ToolUtils.IpAddress_StringToByteArray(currentActiveKettle.getIp()));
                                intent.putExtra("kettle_name",
                                        currentActiveKettle.getName());
                                intent.putExtra("app_user_name",
                                        currentActiveKettle.getAppName());
                                startActivity(intent);
                            }
                        });
                builder.setNegativeButton(getActivity().getResources().getString(R.string.str_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        hintDialog.cancel();
                    }
                });
                builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode,
                            KeyEvent event) {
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
}
