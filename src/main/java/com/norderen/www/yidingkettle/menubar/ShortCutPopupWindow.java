/*
 * Shows a full-width popup where the user sets up a shortcut mode and passes it to a callback that
 * the caller supplies. The constructor inflates the given layout and builds one ModeObject with
 * default values. It fills the temperature label, boil switch, purify-time label and keep-warm
 * switch from that object, then wires their listeners. Switch changes write straight into the
 * object. Tapping the temperature or purify label opens a wheel dialog, and only that dialog's
 * confirm button writes the picked value back and refreshes the label. The execute button hands
 * the object to the callback, and the cancel button dismisses the popup.
 */
package com.norderen.www.yidingkettle.menubar;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.norderen.www.yidingkettle.R;
import com.norderen.www.yidingkettle.model.ModeObject;
import com.norderen.www.yidingkettle.my_view.CheckSwitchButton.CheckSwitchButton;
import com.norderen.www.yidingkettle.my_view.WheelView.ArrayWheelAdapter;
import com.norderen.www.yidingkettle.my_view.WheelView.OnWheelChangedListener;
import com.norderen.www.yidingkettle.my_view.WheelView.WheelView;

import java.util.ArrayList;

/**
 * 说明: 快捷功能PopupWindow实现
 */
public class ShortCutPopupWindow extends PopupWindow implements View.OnClickListener {

    /**
     * Kept for reading string resources and for building the two wheel dialogs after the
     * constructor returns.
     */
    Context mContext;
    private LinearLayout mPoputWindow;
    private ExecuteModeParamter_IF mExecuteModeParamter_IF; //当用户确定参数时,执行某个模式的接口

    private TextView tv_dest_temp; //目标温度
    private TextView tv_purify_time; //净化时间
    private CheckSwitchButton tb_is_boil; //是否煮沸
    private CheckSwitchButton tb_is_keep; //是否保温
    /**
     * The single mutable mode that every control edits; the execute button hands this same
     * instance to the callback.
     */
    private ModeObject curMode; //当前模式
    private ArrayWheelAdapter<String> tempValueWheelAdapter; //温度WheelView适配器
    private ArrayWheelAdapter<String> jingHuaValueWheelAdapter; //净化WheelView适配器

    /**
     * An index into tempValueWheelAdapter, not a temperature: index 0 is 40 and index 55 is 95.
     */
    private int WheelViewCurTempValue;  //温度WheelView当前选中项
    /**
     * An index into jingHuaValueWheelAdapter. Index 0 is the no-purify text and indices 1 to 5
     * hold "1" to "5", so the index equals the minutes.
     */
    private int WheelViewCurJingHuaValue;  //净化WheelView当前选中项

    public ShortCutPopupWindow(Context mContext, int resLayoutId,ExecuteModeParamter_IF mExecuteModeParamter_IF) {
        super(mContext);
        this.mContext=mContext;
        this.mExecuteModeParamter_IF = mExecuteModeParamter_IF;
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated with no parent, so the root of resLayoutId must be a LinearLayout or this cast
        // throws.
        mPoputWindow= (LinearLayout) inflater.inflate(resLayoutId, null);

        // 设置PopupWindow的View
        this.setContentView(mPoputWindow);
        // 设置PopupWindow弹出窗体的宽
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // 设置PopupWindow弹出窗体的高
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // 设置PopupWindow弹出窗体可点击
        this.setFocusable(true);

        //初始化UI
        curMode = new ModeObject((byte)ModeObject.MODE_TYPE_SHORTCUT,ModeObject.MODE_ID_OTHER,mContext.getResources().getString(R.string.modename_shortcut)
                ,(byte)1,(byte)0,(byte)80,(byte)0,"");

        tv_dest_temp = (TextView) mPoputWindow.findViewById(R.id.tv_mubiao_wendu);
        tb_is_boil = (CheckSwitchButton) mPoputWindow.findViewById(R.id.tb_is_boil);
        tv_purify_time = (TextView) mPoputWindow.findViewById(R.id.tv_purify_time);
        tb_is_keep = (CheckSwitchButton) mPoputWindow.findViewById(R.id.tb_is_keep);

        tv_dest_temp.setText(String.valueOf(curMode.getDestTemperature()) +"℃");
        // Runs before the boil listener is attached, so this initial setChecked does not write
        // back into curMode; the purify row's visibility is set by hand just below.
        tb_is_boil.setChecked(1 == curMode.getIsBoil() ? true:false);
        // The purify row is shown only while boiling is on; the boil listener repeats this same
        // rule.
        if(1 == curMode.getIsBoil()){
            mPoputWindow.findViewById(R.id.tr_jinghua_area).setVisibility(View.VISIBLE);
        }else{
            mPoputWindow.findViewById(R.id.tr_jinghua_area).setVisibility(View.GONE);
        }

        // A purify time of 0 shows the no-purify text instead of "0" plus the minute unit.
        if(curMode.getPurifyTime() == 0){
            tv_purify_time.setText(mContext.getResources().getString(R.string.str_activity_no_purify));
        }else{
            tv_purify_time.setText(curMode.getPurifyTime()+mContext.getResources().getString(R.string.str_minute));
        }
        tb_is_keep.setChecked(curMode.getIsKeepWarm() != 0 ? true:false);

        //设置各个控件监听
        tv_dest_temp.setOnClickListener(this);

        tb_is_boil.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Stores the switch state as a byte, 1 for on and 0 for off, in the form the
                // constructor read it.
                curMode.setIsBoil( (byte) (isChecked == true ? 1:0));
                if(isChecked){
                    mPoputWindow.findViewById(R.id.tr_jinghua_area).setVisibility(View.VISIBLE);
                }else{
                    mPoputWindow.findViewById(R.id.tr_jinghua_area).setVisibility(View.GONE);
                }
            }
        });

        tb_is_keep.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                curMode.setIsKeepWarm( (byte) (isChecked == true ? 1:0));
            }
        });

        tv_purify_time.setOnClickListener(this);

        mPoputWindow.findViewById(R.id.btn_shortcut_do).setOnClickListener(this);
        mPoputWindow.findViewById(R.id.btn_shortcut_cancel).setOnClickListener(this);

        // Both adapters are built once and reused by every dialog opened later, so they must exist
        // before any label click.
        tempValueWheelAdapter = createDestTempValueWheelAdapter();
        jingHuaValueWheelAdapter = createJingHuaValueWheelAdapter();
    }

    //按钮点击事件监听
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_mubiao_wendu :
                // Offers temperatures from 40 to 95, the same range the temperature adapter holds.
                DestTempValueSelectDialog(mContext.getResources().getString(R.string.str_activity_dialog_title_desttemp),
                        40,95,curMode.getDestTemperature());
                break;
            case R.id.tv_purify_time:
                JingHuaValueSelectDialog(mContext.getResources().getString(R.string.str_activity_dialog_title_putifytime),
                        0,5,curMode.getPurifyTime());
                break;
            case R.id.btn_shortcut_do:
                // Does not dismiss the popup; only the cancel button does. Later edits here
                // therefore still change the object the callback received.
                if(mExecuteModeParamter_IF != null){
                    mExecuteModeParamter_IF.ExecuteMode(curMode);
                }
                break;
            case R.id.btn_shortcut_cancel:
                ShortCutPopupWindow.this.dismiss();
                break;
            default:
                break;
        }
    }

    //用于向外面的调用者传递需要执行的Mode对象
    public interface ExecuteModeParamter_IF
    {
        void ExecuteMode(ModeObject curMode);
    }

    //createDestTempValueWheelAdapter用于创建温度参数的Adapter对象
    private ArrayWheelAdapter<String> createDestTempValueWheelAdapter(){
        // Builds the labels "40" through "95", 56 items, with each item's position equal to the
        // temperature minus 40.
        ArrayList<String> tmpArrayList = new ArrayList<>();
        for(int i=40;i<=95 ; i++){
            tmpArrayList.add(""+i);
        }
        String[] strArray = new String[tmpArrayList.size()];
        tmpArrayList.toArray(strArray);
        // The item width is the length of "90", two characters, which fits every label.
        return new ArrayWheelAdapter<String>(strArray,"90".length());
    }

    private void DestTempValueSelectDialog(String dialogTitle,int minValue,int maxValue,final int curValue){
        // Holds the wheel index of the current temperature; the confirm handler reads it as an index.
        WheelViewCurTempValue = tempValueWheelAdapter.getItemIndexByItemText(""+curValue);
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setCancelable(false);
        builder.setTitle(dialogTitle);
        View v = LayoutInflater.from(mContext).inflate(
                R.layout.wheel_view, null);

        final WheelView wheel = (WheelView) v.findViewById(R.id.wheel_view);

        wheel.setAdapter(tempValueWheelAdapter);
        wheel.setVisibleItems(5);
        // Starts at the first item. The show listener below then animates the wheel to the current
        // value once the dialog is visible.
        wheel.setCurrentItem(0);
        wheel.setInterpolator(new AnticipateOvershootInterpolator());

        wheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // Tracks the wheel index on each change so that the confirm handler reads the
                // latest selection.
                WheelViewCurTempValue = newValue;
            }
        });

        builder.setView(v);

        builder.setPositiveButton(mContext.getResources().getString(R.string.str_affirm), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Maps the index back to its label and parses it as a byte. For example, index 50
                // gives "90", which gives 90, well within a byte's 127 limit.
                curMode.setDestTemperature(Byte.parseByte(tempValueWheelAdapter.getItem(WheelViewCurTempValue)));
                tv_dest_temp.setText(curMode.getDestTemperature()+"℃");
            }
        });
        // Cancelling writes nothing, so curMode and the label keep their earlier value.
        builder.setNegativeButton(mContext.getResources().getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        //监听返回按键
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // The dialog is not cancelable, so Back would not close it on its own; this
                // listener dismisses it and returns false so the key still gets default handling.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                }
                return false;
            }
        });

        AlertDialog alertDialog = builder.create();

        alertDialog.setOnShowListener(new AlertDialog.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                wheel.setCurrentItem(tempValueWheelAdapter.getItemIndexByItemText(""+curValue),true);
            }
        });

        alertDialog.show();
    }

    private ArrayWheelAdapter<String> createJingHuaValueWheelAdapter(){
        ArrayList<String> tmpArrayList = new ArrayList<>();
        // Item 0 is the no-purify text. It sits ahead of the numbers so that each position matches
        // its minute count.
        tmpArrayList.add(mContext.getResources().getString(R.string.str_activity_no_purify));
        for(int i=1;i<=5 ; i++){
            tmpArrayList.add(""+i);
        }
        String[] strArray = new String[tmpArrayList.size()];
        tmpArrayList.toArray(strArray);
        // Width is the no-purify text's length, because that label can be longer than the
        // one-digit numbers.
        return new ArrayWheelAdapter<String>(strArray,mContext.getResources().getString(R.string.str_activity_no_purify).length());
    }

    private void JingHuaValueSelectDialog(String dialogTitle,int minValue,int maxValue,final int curValue){
        // Seeds the index directly with the current minutes, which works because index and minutes
        // match in this adapter.
        WheelViewCurJingHuaValue = curValue;
        View v = LayoutInflater.from(mContext).inflate(
                R.layout.wheel_view, null);

        final WheelView wheel = (WheelView) v.findViewById(R.id.wheel_view);

        wheel.setAdapter(jingHuaValueWheelAdapter);
        wheel.setVisibleItems(5);
        wheel.setCurrentItem(0);
        wheel.setInterpolator(new AnticipateOvershootInterpolator());

        wheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                WheelViewCurJingHuaValue = newValue;
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setCancelable(false);
        builder.setTitle(dialogTitle);
        builder.setView(v);
        builder.setPositiveButton(mContext.getResources().getString(R.string.str_affirm), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Index 0 holds text that Byte.parseByte cannot parse, so it is mapped to 0
                // minutes here instead.
                if(WheelViewCurJingHuaValue == 0){
                    curMode.setPurifyTime((byte) 0);
                }else{
                    // For example, index 3 gives "3", which is stored as 3 minutes.
                    curMode.setPurifyTime(Byte.parseByte(jingHuaValueWheelAdapter.getItem(WheelViewCurJingHuaValue)));
                }
                if(curMode.getPurifyTime() == 0){
                    tv_purify_time.setText(mContext.getResources().getString(R.string.str_activity_no_purify));
                }else{
                    tv_purify_time.setText(curMode.getPurifyTime()+mContext.getResources().getString(R.string.str_minute));
                }

            }
        });
        builder.setNegativeButton(mContext.getResources().getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        //监听返回按键
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                }
                return false;
            }
        });

        AlertDialog alertDialog = builder.create();

        alertDialog.setOnShowListener(new AlertDialog.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Looks up the label for the current minutes, so a current value of 3 finds "3" at
                // index 3 and animates the wheel there.
                wheel.setCurrentItem(jingHuaValueWheelAdapter.getItemIndexByItemText(""+curValue),true);
            }
        });

        alertDialog.show();
    }

}
