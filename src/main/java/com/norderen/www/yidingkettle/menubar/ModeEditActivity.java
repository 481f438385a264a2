/*
 * Edits one stored mode (name, target temperature, boil switch, purify time and keep-warm switch),
 * chosen by the MODE_TYPE and ITEM_INDEX intent extras. onCreate fetches the mode from
 * ModeGroupManager as srcMode and clones it into tmpMode; the switches and the two wheel dialogs
 * write only to tmpMode. Saving copies each field of tmpMode back into srcMode and calls submit,
 * undo re-clones srcMode, and back discards the copy. The wheel adapters are built at the end of
 * onCreate, before any click can open a dialog, and the dialogs pass the chosen wheel index to
 * their confirm buttons through two int fields that their change listeners update.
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

public class ModeEditActivity extends Activity implements View.OnClickListener {
    /**
     * Title-bar action on the right, labelled as save in onCreate; its click runs the save branch
     * of onClick.
     */
    private TextView             tv_right;
    private TextView             tv_mubiao_wendu; // 目标温度
    private TextView             tv_jinghua_shijian; // 净化时间
    private EditText             tv_mode_name; // 模式名称
    private CheckSwitchButton    tb_is_feiteng; // 煮沸
    private CheckSwitchButton    tb_is_baowen; // 保温

    /**
     * Built once in onCreate and reused on every dialog opening, so a wheel index always maps to
     * the same item text.
     */
    private ArrayWheelAdapter<String> tempValueWheelAdapter;
    private ArrayWheelAdapter<String> jingHuaValueWheelAdapter;

    /**
     * Wheel index last reported for the temperature wheel. Item k holds the text of 40 + k, so
     * index 50 stands for 90 degrees.
     */
    private int                  WheelViewCurTempValue;
    /**
     * Wheel index for purify time. Item 0 is the no-purify label and items 1 to 5 are "1" to "5",
     * so the index equals the minutes.
     */
    private int                  WheelViewCurJingHuaValue;

    /**
     * The object held by the manager. It changes only when the user saves.
     */
    private ModeObject           srcMode;
    /**
     * Working copy edited by the UI. Leaving with back drops it unsaved.
     */
    private ModeObject           tmpMode;

    private ModeGroupManager     mModeGroupManager;

    /**
     * Selects the predefined or custom list, and modeIndex is the position in that list. Both
     * default to 0 when the extra is absent.
     */
    private int modeType;
    private int modeIndex;

    public ModeEditActivity() {
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mode_edit_add);

        modeType = getIntent().getIntExtra("MODE_TYPE", 0);
        modeIndex = getIntent().getIntExtra("ITEM_INDEX", 0);

        mModeGroupManager = ModeGroupManager.getInstance(ModeEditActivity.this);

        ((TextView) findViewById(R.id.tv_titlebar_text)).setText(R.string.str_activity_title_mode_edit);
        // Both branches clone, so edits cannot reach the stored object before the save branch
        // copies them over.
        if(ModeObject.MODE_TYPE_PREDEFINE == modeType) {
            srcMode = mModeGroupManager.getPredefineMode(modeIndex);
            tmpMode = srcMode.clone();
        } else {
            srcMode = mModeGroupManager.getCustomMode(modeIndex);
            tmpMode = srcMode.clone();
        }

        tv_mode_name = (EditText) findViewById(R.id.tv_mode_name);
        tv_mubiao_wendu = (TextView) findViewById(R.id.tv_mubiao_wendu);
        tb_is_feiteng = (CheckSwitchButton) findViewById(R.id.tb_is_boil);
        tv_jinghua_shijian = (TextView) findViewById(R.id.tv_purify_time);
        tb_is_baowen = (CheckSwitchButton) findViewById(R.id.tb_is_keep);

        tv_mode_name.setText(srcMode.getNameByCurSysLanguage());
        // Tests srcMode's own type, not the modeType extra. A predefined name is locked, and a
        // custom name gets its cursor at the end of the text.
        if(ModeObject.MODE_TYPE_PREDEFINE == srcMode.getType()) {
            tv_mode_name.setEnabled(false);
        } else {
            tv_mode_name.setSelection(tv_mode_name.getText().toString().length());
        }
        tv_mubiao_wendu.setText(String.valueOf(srcMode.getDestTemperature()) + "℃");
        tb_is_feiteng.setChecked(srcMode.getIsBoil() == 1);
        // The purify row is shown only when boil is exactly 1.
        if (srcMode.getIsBoil() == 1) {
            findViewById(R.id.tr_jinghua_area).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.tr_jinghua_area).setVisibility(View.GONE);
        }
        // Zero minutes shows the no-purify text. Otherwise the byte is cast to int so it prints as
        // a number before the minute suffix.
        if (srcMode.getPurifyTime() == 0) {
            tv_jinghua_shijian.setText(getResources().getString(R.string.str_activity_no_purify));
        } else {
            tv_jinghua_shijian.setText((int) srcMode.getPurifyTime() + getResources().getString(R.string.str_minute));
        }
        // Keep-warm counts any nonzero value as on, while boil above needs exactly 1.
        tb_is_baowen.setChecked(srcMode.getIsKeepWarm() != 0);

        findViewById(R.id.tv_back).setOnClickListener(this);

        tv_right = (TextView) findViewById(R.id.tv_right);
        tv_right.setText(getResources().getString(R.string.str_save));
        tv_right.setOnClickListener(this);

        findViewById(R.id.btn_undo).setOnClickListener(this);
        tv_mubiao_wendu.setOnClickListener(this);


        // The listeners are attached after the initial setChecked calls, so the initial state
        // triggers no callback. Turning boil off hides the purify row but leaves tmpMode's purify
        // time as it is.
        tb_is_feiteng.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    findViewById(R.id.tr_jinghua_area).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.tr_jinghua_area).setVisibility(View.GONE);
                }
                tmpMode.setIsBoil(isChecked ? (byte) 1 : 0);
            }
        });

        tv_jinghua_shijian.setOnClickListener(this);

        tb_is_baowen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                tmpMode.setIsKeepWarm(isChecked ? (byte) 1 : (byte) 0);
            }
        });

        tempValueWheelAdapter = createDestTempValueWheelAdapter();
        jingHuaValueWheelAdapter = createJingHuaValueWheelAdapter();

    }

    @Override
    public void onClick(View v) {
        // Dispatches the title-bar, undo and value-field clicks by view id.
        switch (v.getId()) {
        case R.id.tv_back:
            finish();
            break;

        case R.id.tv_right:
            // Shorten the name until it fits into 12 bytes in GB18030
            String srcName = tv_mode_name.getText().toString();
            String dstName = "";
            // Tries the full string first, then one character shorter each pass, and keeps the
            // first prefix of at most 12 bytes. For example, GB18030 uses two bytes for common CJK
            // characters, so an 8-character Chinese name of 16 bytes shrinks to 6 characters of 12
            // bytes. An empty name skips the loop and leaves dstName as "". If encoding throws,
            // the loop simply tries the next shorter prefix.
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

            // Only modeType 1 checks the name: it rejects an empty name and any name that, as cut
            // above, equals another custom mode's name, skipping its own index so an unchanged name
            // still saves.
            if(ModeObject.MODE_TYPE_CUSTOM == modeType) {
                // Tests the raw text, not the cut name. The break leaves the switch without
                // saving, so the activity stays open.
                if("".contentEquals(tv_mode_name.getText().toString())) {
                    MyApplication.getMyApp().showInfoInMiddle(this,
                            getResources().getString(R.string.str_activity_promptmsg_modename_noempty),
                            Toast.LENGTH_SHORT);
                    break;
                }

                // The return leaves onClick before anything is written, just as the break above
                // does.
                for (int i = 0; i < mModeGroupManager.getCustomModeCount(); ++i) {
                    if (i != modeIndex) {
                        if (mModeGroupManager.getCustomMode(i).getNameByCurSysLanguage().contentEquals(
                                dstName)) {
                            MyApplication.getMyApp().showInfoInMiddle(this,
                                    getResources().getString(R.string.str_activity_promptmsg_modename_repeat),
                                    Toast.LENGTH_SHORT);
                            return;
                        }
                    }
                }
            }

            // The cut name goes into the copy first, then all five fields are copied one by one
            // into srcMode. The manager's object is updated in place rather than replaced.
            tmpMode.setNameByCurSysLanguage(dstName);

            srcMode.setNameByCurSysLanguage(tmpMode.getNameByCurSysLanguage());
            srcMode.setDestTemperature(tmpMode.getDestTemperature());
            srcMode.setIsBoil(tmpMode.getIsBoil());
            srcMode.setPurifyTime(tmpMode.getPurifyTime());
            srcMode.setIsKeepWarm(tmpMode.getIsKeepWarm());

            // Submit runs only after srcMode holds the new values, then the screen closes.
            mModeGroupManager.submit();
            finish();
            break;

        case R.id.btn_undo:
            // tmpMode is re-cloned before the widgets are reset. The switch listeners fired by
            // setChecked then write the original values into the fresh copy and set the purify
            // row's visibility to match.
            tmpMode = srcMode.clone();
            tb_is_baowen.setChecked(srcMode.getIsKeepWarm() != 0);
            tv_mode_name.setText(srcMode.getNameByCurSysLanguage());
            tv_mubiao_wendu.setText(String.valueOf(srcMode.getDestTemperature()) + "℃");
            tb_is_feiteng.setChecked(srcMode.getIsBoil() == 1);
            if (srcMode.getPurifyTime() == 0) {
                tv_jinghua_shijian.setText(getResources().getString(R.string.str_activity_no_purify));
            } else {
                tv_jinghua_shijian.setText((int) srcMode.getPurifyTime() + getResources().getString(R.string.str_minute));
            }
            break;

        case R.id.tv_mubiao_wendu:
            // Opens a dialog seeded from the working copy, not from srcMode, so unsaved picks show
            // again.
            DestTempValueSelectDialog(getResources().getString(R.string.str_activity_dialog_title_desttemp), 40, 95,
                    tmpMode.getDestTemperature());
            break;

        case R.id.tv_purify_time:
            JingHuaValueSelectDialog(getResources().getString(R.string.str_activity_dialog_title_putifytime), 0, 5,
                    tmpMode.getPurifyTime());
            break;
        }
    }

    /**
     * Builds the 56 strings "40" to "95". The second constructor argument is the length of "90",
     * which is 2.
     */
    private ArrayWheelAdapter<String> createDestTempValueWheelAdapter() {
        ArrayList<String> tmpArrayList = new ArrayList<String>();
        int i;
        for (i = 40; i <= 95; i++) {
            tmpArrayList.add("" + i);
        }
        String[] strArray = new String[tmpArrayList.size()];
        tmpArrayList.toArray(strArray);
        return new ArrayWheelAdapter<String>(strArray, "90".length());
    }

    private void DestTempValueSelectDialog(String dialogTitle, int minValue, int maxValue,
                                                  final int curValue) {
        // This field holds the wheel index, not degrees. The positive button turns that index back
        // into degrees.
        WheelViewCurTempValue = tempValueWheelAdapter.getItemIndexByItemText("" + curValue);
        // The dialog has setCancelable(false), so only the buttons or the key listener below close
        // it.
        AlertDialog.Builder builder = new AlertDialog.Builder(ModeEditActivity.this);

        builder.setCancelable(false);
        builder.setTitle(dialogTitle);

        View v = LayoutInflater.from(ModeEditActivity.this).inflate(R.layout.wheel_view, null);
        final WheelView wheel = (WheelView) v.findViewById(R.id.wheel_view);
        wheel.setAdapter(tempValueWheelAdapter);
        wheel.setVisibleItems(5);
        // Starts at item 0. onShow then scrolls to the current value with animation, and that
        // scroll fires the changing listener, which rewrites the index field.
        wheel.setCurrentItem(0);
        wheel.setInterpolator(new AnticipateOvershootInterpolator());
        wheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                WheelViewCurTempValue = newValue;
            }
        });

        builder.setView(v);

        builder.setPositiveButton(getResources().getString(R.string.str_affirm),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Parses the item text at the chosen index into a byte. Every entry from
                        // 40 to 95 fits the byte range, and the label shows the parsed value.
                        tmpMode.setDestTemperature(Byte.parseByte(tempValueWheelAdapter.getItem(WheelViewCurTempValue)));
                        tv_mubiao_wendu.setText(tmpMode.getDestTemperature() + "℃");
                    }
                });
        builder.setNegativeButton(getResources().getString(R.string.str_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Closes the dialog on the back key despite setCancelable(false). Returning false
                // lets other handlers still see the key.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                }
                return false;
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                wheel.setCurrentItem(tempValueWheelAdapter.getItemIndexByItemText("" + (curValue)), true);
            }
        });
        alertDialog.show();
    }

    /**
     * Six entries: index 0 is the no-purify label, then "1" to "5". The width argument is the
     * length of that label.
     */
    private ArrayWheelAdapter<String> createJingHuaValueWheelAdapter() {
        ArrayList<String> tmpArrayList = new ArrayList<String>();
        tmpArrayList.add(getResources().getString(R.string.str_activity_no_purify));
        for (int i = 1; i <= 5; i++) {
            tmpArrayList.add("" + i);
        }
        String[] strArray = new String[tmpArrayList.size()];
        tmpArrayList.toArray(strArray);
        return new ArrayWheelAdapter<String>(strArray, getResources().getString(R.string.str_activity_no_purify).length());
    }

    private void JingHuaValueSelectDialog(String dialogTitle, int minValue, int maxValue,
                                                 final int curValue) {
        // Seeds the index field with the minutes, which equal the wheel index in this list.
        WheelViewCurJingHuaValue = curValue;
        View v = LayoutInflater.from(ModeEditActivity.this).inflate(R.layout.wheel_view, null);
        final WheelView wheel = (WheelView) v.findViewById(R.id.wheel_view);

        wheel.setAdapter(jingHuaValueWheelAdapter);
        wheel.setVisibleItems(5);
        // As in the temperature dialog, onShow's animated scroll moves the wheel to the current
        // value and updates the index field through the listener.
        wheel.setCurrentItem(0);
        wheel.setInterpolator(new AnticipateOvershootInterpolator());
        wheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                WheelViewCurJingHuaValue = newValue;
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(ModeEditActivity.this);
        builder.setCancelable(false);
        builder.setTitle(dialogTitle);
        builder.setView(v);
        builder.setPositiveButton(getResources().getString(R.string.str_affirm),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Index 0 holds the no-purify label, not a number, so it is mapped
                        // straight to 0 instead of going through Byte.parseByte.
                        if (WheelViewCurJingHuaValue == 0) {
                            tmpMode.setPurifyTime((byte) 0);
                        } else {
                            tmpMode.setPurifyTime(Byte.parseByte(jingHuaValueWheelAdapter.getItem(WheelViewCurJingHuaValue)));
                        }
                        // Refreshes the label with the same rule onCreate uses: 0 shows the
                        // no-purify text, any other value shows minutes.
                        if (tmpMode.getPurifyTime() == 0) {
                            tv_jinghua_shijian.setText(getResources()
                                    .getString(R.string.str_activity_no_purify));
                        } else {
                            tv_jinghua_shijian.setText((int)tmpMode.getPurifyTime()
                                    + getResources().getString(R.string.str_minute));
                        }
                    }
                });
        builder.setNegativeButton(getResources().getString(R.string.str_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Same back-key handling as the temperature dialog: it closes the dialog without
                // consuming the event.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                }
                return false;
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                wheel.setCurrentItem(jingHuaValueWheelAdapter.getItemIndexByItemText("" + (curValue)), true);
            }
        });
        alertDialog.show();
    }

}
