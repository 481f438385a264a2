/*
 * Lets the user build one new custom kettle mode and save it to the shared mode list. One
 * ModeObject, tmpMode, starts with default settings and takes every edit: the two switches write
 * to it directly, and two wheel dialogs write the target temperature and the purify time. The
 * dialogs share two adapters that onCreate builds once. Save trims the name to fit 12 GB18030
 * bytes and rejects a name that matches an existing custom mode. It then appends tmpMode to the
 * ModeGroupManager, submits and closes the screen; the back button and the back key simply close
 * it.
 */
package com.norderen.www.yidingkettle.menubar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.norderen.www.yidingkettle.MyApplication;
import com.norderen.www.yidingkettle.R;
import com.norderen.www.yidingkettle.manager.ModeGroupManager;
import com.norderen.www.yidingkettle.model.ModeObject;
import com.norderen.www.yidingkettle.my_view.CheckSwitchButton.CheckSwitchButton;
import com.norderen.www.yidingkettle.my_view.WheelView.ArrayWheelAdapter;
import com.norderen.www.yidingkettle.my_view.WheelView.OnWheelChangedListener;
import com.norderen.www.yidingkettle.my_view.WheelView.WheelView;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class ModeAddActivity extends Activity implements View.OnClickListener {

    //标题栏
    private TextView tv_right;  //标题栏右侧保存键

    private EditText tv_mode_name;
    private TextView tv_mubiao_wendu;
    private CheckSwitchButton tb_is_feiteng;
    private TextView tv_jinghua_shijian;
    private CheckSwitchButton tb_is_baowen;
    /**
     * Id for the new mode, read from the launching intent; 0 when the extra is absent. Reset
     * reuses it so the rebuilt mode keeps the same id.
     */
    short newModeId;
    private ModeGroupManager mModeGroupManager;
    /**
     * The mode being edited, replaced wholesale by the reset button; listeners and dialogs always
     * read the current field, so they follow the replacement.
     */
    private ModeObject tmpMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mode_edit_add);

        TextView tv = (TextView) findViewById(R.id.tv_titlebar_text);
        tv.setText(R.string.str_activity_title_mode_add);

        // The extra must be put as a short; another type falls back to the default of 0.
        newModeId = getIntent().getShortExtra("NEW_MODE_ID", (short) 0);
        // Built with an empty name and fixed defaults; the controls below are filled from its
        // getters, so any change to these literals shows up on screen without further edits.
        tmpMode = new ModeObject((byte) ModeObject.MODE_TYPE_CUSTOM, newModeId, "", (byte) 1, (byte) 0, (byte) 80, (byte) 0, "custom.png");
        mModeGroupManager = ModeGroupManager.getInstance(this);

        //初始化各个控件
        tv_mode_name = (EditText) findViewById(R.id.tv_mode_name);
        tv_mubiao_wendu = (TextView) findViewById(R.id.tv_mubiao_wendu);
        tb_is_feiteng = (CheckSwitchButton) findViewById(R.id.tb_is_boil);
        tv_jinghua_shijian = (TextView) findViewById(R.id.tv_purify_time);
        tb_is_baowen = (CheckSwitchButton) findViewById(R.id.tb_is_keep);

        tv_mode_name.setText(tmpMode.getNameByCurSysLanguage());
        tv_mubiao_wendu.setText(String.valueOf(tmpMode.getDestTemperature()) + '\u2103');
        tb_is_feiteng.setChecked(tmpMode.getIsBoil() == 1);
        // The purify row is shown only while boiling is on; the boil switch listener keeps it in
        // step afterwards.
        if (tmpMode.getIsBoil() == 1) {
            findViewById(R.id.tr_jinghua_area).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.tr_jinghua_area).setVisibility(View.GONE);
        }

        // A purify time of 0 is shown as the no-purify label rather than as "0" minutes.
        if (tmpMode.getPurifyTime() == 0)
            tv_jinghua_shijian.setText(getResources().getString(R.string.str_activity_no_purify));
        else
            tv_jinghua_shijian.setText((tmpMode.getPurifyTime()) + getResources().getString(R.string.str_minute));
        // Any non-zero keep-warm value counts as on.
        tb_is_baowen.setChecked(tmpMode.getIsKeepWarm() != 0 ? true : false);

        findViewById(R.id.tv_back).setOnClickListener(this);
        //标题栏右侧有一个保存键
        tv_right = (TextView) findViewById(R.id.tv_right);
        tv_right.setText(getResources().getString(R.string.str_save));
        tv_right.setOnClickListener(this);
        //按钮区域的重置键
        findViewById(R.id.btn_undo).setOnClickListener(this);
        tv_mubiao_wendu.setOnClickListener(this);
        // Keeps both the purify row's visibility and tmpMode's boil flag in step with the switch,
        // so saving needs no read of the switch.
        tb_is_feiteng.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    findViewById(R.id.tr_jinghua_area).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.tr_jinghua_area).setVisibility(View.GONE);
                }
                tmpMode.setIsBoil((byte) (isChecked ? 1 : 0));
            }
        });
        tv_jinghua_shijian.setOnClickListener(this);
        tb_is_baowen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                tmpMode.setIsKeepWarm((byte) (isChecked ? 1 : 0));
            }
        });

        // Built once here and reused by every dialog, so each dialog opening does not rebuild the
        // item lists.
        tempValueWheelAdapter = createDestTempValueWheelAdapter();
        jingHuaValueWheelAdapter = createJingHuaValueWheelAdapter();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_mubiao_wendu:
                DestTempValueSelectDialog(getResources().getString(R.string.str_activity_dialog_title_desttemp),
                        40,
                        95,
                        tmpMode.getDestTemperature());
                break;
            case R.id.tv_purify_time:
                JingHuaValueSelectDialog(getResources().getString(R.string.str_activity_dialog_title_putifytime),
                        0,
                        10,
                        tmpMode.getPurifyTime());
                break;
            case R.id.tv_back:
                finish();
                break;
            case R.id.btn_undo:
                // Rebuilds the mode from the same defaults as onCreate, with the same id. The
                // purify label is set directly to the no-purify text instead of being read from
                // the new mode.
                tmpMode = new ModeObject((byte) ModeObject.MODE_TYPE_CUSTOM, newModeId, "", (byte) 1, (byte) 0, (byte) 80, (byte) 0, "custom.png");
                tv_mode_name.setText(tmpMode.getNameByCurSysLanguage());
                tv_mubiao_wendu.setText(String.valueOf(tmpMode.getDestTemperature()) + '\u2103');
                tb_is_feiteng.setChecked(tmpMode.getIsBoil() == 1);
                tv_jinghua_shijian.setText(getResources().getString(R.string.str_activity_no_purify));
                tb_is_baowen.setChecked(false);
                break;
            case R.id.tv_right:
                //保存键
                if ("".contentEquals(tv_mode_name.getText().toString())) {
                    MyApplication.getMyApp().showInfoInMiddle(this, getResources().getString(R.string.str_activity_promptmsg_modename_noempty), Toast.LENGTH_SHORT);
                    break;
                }
                /**
                 * 1、判断输入的长度是否超过12字节，如果不超过，直接填充
                 * 2、如果超过，从末尾逐个字符回溯，直到截取的字符串不超过12个字节，这样就能得到一个可以完全容纳的字符串了
                 */
                String srcName = tv_mode_name.getText().toString();
                String dstName = "";
                // Tries ever shorter prefixes, starting with the full text, and keeps the first
                // whose GB18030 encoding fits in 12 bytes. For example, eight Chinese characters
                // at 2 bytes each make 16 bytes, so the loop stops at 6 characters (12 bytes). A
                // 14-letter ASCII name stops at 12 letters. If the encoding call throws on every
                // try, the loop runs down to a single character.
                for (int charCnt = srcName.length(); charCnt > 0; charCnt--) {
                    dstName = srcName.substring(0, charCnt);
                    try {
                        if (dstName.getBytes("gb18030").length <= 12) {
                            break;
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                //不能和已存在的自定义模式名相同 (the name as stored, after the cut)
                for (int i = 0; i < mModeGroupManager.getCustomModeCount(); i++) {
                    // Exact, case-sensitive match on the current-language name. Using return
                    // rather than break leaves the screen open so the user can rename.
                    if (mModeGroupManager.getCustomMode(i).getNameByCurSysLanguage().contentEquals(dstName)) {
                        MyApplication.getMyApp().showInfoInMiddle(this, getResources().getString(R.string.str_activity_promptmsg_modename_repeat), Toast.LENGTH_SHORT);
                        return;
                    }
                }
                // The name must be set before the mode is appended, since the manager receives
                // this same object.
                tmpMode.setNameByCurSysLanguage(dstName);
                mModeGroupManager.appendCustomMode(tmpMode);
                //全部设置好后，提交
                mModeGroupManager.submit();
                finish();
                break;
        }
    }

    //以下是温度选择滚动对话框相关代码
    private int WheelViewCurTempValue;
    /**
     * Items "40" to "95", 56 in all, so value v sits at index v - 40; for example, 80 is at index
     * 40.
     */
    private ArrayWheelAdapter<String> tempValueWheelAdapter;
    private ArrayWheelAdapter<String> createDestTempValueWheelAdapter() {
        ArrayList<String> tmpArrayList = new ArrayList<String>();
        String widthSample = null;
        for (int i = 40;    i <= 95; i++) {
            tmpArrayList.add("" + i);
            // "80" is used as the width sample; its length of 2 gives the adapter's item width.
            if (i == 80) {
                widthSample = tmpArrayList.get(tmpArrayList.size() - 1);
            }
        }
        String[] strArray = new String[tmpArrayList.size()];
        strArray = tmpArrayList.toArray(strArray);
        return new ArrayWheelAdapter<String>(strArray, widthSample.length());
    }
    private void DestTempValueSelectDialog(String dialogTitle, int minValue, int maxValue, int curValue) {
        // Seeded with the current value's index, so confirming without scrolling keeps the current
        // temperature.
        WheelViewCurTempValue = tempValueWheelAdapter.getItemIndexByItemText("" + curValue);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Because the dialog is not cancelable, the key listener below handles the back key
        // itself.
        builder.setCancelable(false);
        builder.setTitle(dialogTitle);
        View v = LayoutInflater.from(this).inflate(R.layout.wheel_view, null);
        final WheelView wheel = (WheelView) v.findViewById(R.id.wheel_view);
        wheel.setAdapter(tempValueWheelAdapter);
        wheel.setVisibleItems(5);
        // The wheel starts at the top; the show listener then animates it to the current value
        // once the dialog is visible.
        wheel.setCurrentItem(0);
        wheel.setInterpolator(new AnticipateOvershootInterpolator());
        wheel.addChangingListener(new OnWheelChangedListener() {
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // Tracks the wheel index as it moves; the confirm button reads this index rather
                // than the wheel.
                WheelViewCurTempValue = newValue;
            }
        });

        builder.setView(v);
        builder.setPositiveButton(getResources().getString(R.string.str_affirm), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Every item from 40 to 95 is within byte range, so parseByte always succeeds
                // here.
                tmpMode.setDestTemperature(Byte.parseByte(tempValueWheelAdapter.getItem(WheelViewCurTempValue)));
                tv_mubiao_wendu.setText((int) tmpMode.getDestTemperature() + "\u2103");
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back dismisses without running either button, so tmpMode stays unchanged. It
                // returns false, so the key event is not consumed.
                if (KeyEvent.KEYCODE_BACK == keyCode) {
                    dialog.dismiss();
                }
                return false;
            }
        });

        final AlertDialog alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The same text lookup as the seed above, run after show so the scroll animation
                // is visible.
                wheel.setCurrentItem(tempValueWheelAdapter.getItemIndexByItemText("" + curValue), true);
            }
        });
        alertDialog.show();
    }
    //以上是温度选择滚动对话框相关代码

    //精华时间选择滚动对话框
    private int WheelViewCurJingHuaValue;
    /**
     * Six items: index 0 is the no-purify label, and index i (1 to 5) is the text of i minutes. An
     * index therefore equals its minute count.
     */
    private ArrayWheelAdapter<String> jingHuaValueWheelAdapter;
    private ArrayWheelAdapter<String> createJingHuaValueWheelAdapter() {
        ArrayList<String> tmpArrayList = new ArrayList<String>();
        tmpArrayList.add(getResources().getString(R.string.str_activity_no_purify));
        for (int i = 1;    i <= 5; i++) {
            tmpArrayList.add("" + i);
        }
        String[] strArray = new String[tmpArrayList.size()];
        strArray = tmpArrayList.toArray(strArray);
        // The width comes from the length of the no-purify label, which the code takes as the
        // widest item.
        return new ArrayWheelAdapter<String>(strArray, getResources().getString(R.string.str_activity_no_purify).length());
    }
    private void JingHuaValueSelectDialog(String dialogTitle, int minValue, int maxValue, int curValue) {
        // Seeded with the minute value itself, which works because index and minutes coincide in
        // this list, e.g. 3 minutes is index 3.
        WheelViewCurJingHuaValue = curValue;

        View v = LayoutInflater.from(this).inflate(R.layout.wheel_view, null);
        final WheelView wheel = (WheelView) v.findViewById(R.id.wheel_view);
        wheel.setAdapter(jingHuaValueWheelAdapter);
        wheel.setVisibleItems(5);
        wheel.setCurrentItem(0);
        wheel.setInterpolator(new AnticipateOvershootInterpolator());
        wheel.addChangingListener(new OnWheelChangedListener() {
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                WheelViewCurJingHuaValue = newValue;
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(dialogTitle);
        builder.setView(v);
        builder.setPositiveButton(getResources().getString(R.string.str_affirm), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Index 0 holds the label, not a number, so it maps straight to 0 instead of being
                // parsed.
                if (WheelViewCurJingHuaValue == 0)
                    tmpMode.setPurifyTime((byte) 0);
                else
                    tmpMode.setPurifyTime(Byte.parseByte(jingHuaValueWheelAdapter.getItem(WheelViewCurJingHuaValue)));
                // Redraws the label from the stored value, using the same rule as onCreate: 0
                // shows the no-purify text, otherwise the minutes plus the unit string.
                if (tmpMode.getPurifyTime() == 0)
                    tv_jinghua_shijian.setText(getResources().getString(R.string.str_activity_no_purify));
                else
                    tv_jinghua_shijian.setText((tmpMode.getPurifyTime()) + getResources().getString(R.string.str_minute));
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        // Same back-key handling as the temperature dialog: it dismisses without saving and does
        // not consume the event.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_BACK == keyCode) {
                    dialog.dismiss();
                }
                return false;
            }
        });

        final AlertDialog alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Looks up the current value's text in the adapter and animates the wheel to that
                // index once the dialog shows.
                wheel.setCurrentItem(jingHuaValueWheelAdapter.getItemIndexByItemText("" + curValue), true);
            }
        });
        alertDialog.show();
    }
}
