/*
 * Shows all modes in a grid inside a popup, with custom modes first and predefined modes after
 * them, read from the shared ModeGroupManager. The caller supplies the layout to inflate and an
 * ExecuteModeParamter_IF callback. Tapping a grid cell maps its position back to a mode and passes
 * that mode to the callback. The adapter and the click listener use the same position split, so
 * the callback receives the mode drawn in the tapped cell. The cancel button dismisses the popup.
 */
package com.norderen.www.yidingkettle.menubar;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.norderen.www.yidingkettle.R;
import com.norderen.www.yidingkettle.manager.ModeGroupManager;
import com.norderen.www.yidingkettle.model.ModeObject;
import com.norderen.www.yidingkettle.tool_utils.ToolUtils;

/**
 * 模式选择PopUpWindows
 * @see android.widget.PopupWindow
 */
public class ModeSelectPopupWindow extends PopupWindow implements  View.OnClickListener  {

    private ModeGroupManager mModeGroupManager;
    private ExecuteModeParamter_IF mExecuteModeParamter_IF;
    private GridView mGridView;
    private ModeGridViewAdapter mModeGridViewAdapter;
    private LinearLayout mPoputWindow;
    Context     mContext;

    /**
     * Implemented by the owner to receive the mode picked in the grid; if it is null, taps on
     * cells do nothing.
     */
    public interface ExecuteModeParamter_IF {
        public void ExecuteMode(ModeObject mode);
    }

    class ModeGridViewAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Custom and predefined modes share one flat sequence, so the count is their sum.
            return mModeGroupManager.getCustomModeCount() + mModeGroupManager.getPredefineModeCount();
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
            if(convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.modeselect_grid_item, null);
            }

            // Positions below the custom count index custom modes, and the rest are shifted down
            // by that count, e.g. with 3 custom modes, position 5 shows predefined mode 2.
            ModeObject mode = position < mModeGroupManager.getCustomModeCount() ? mModeGroupManager.getCustomMode(position)
                    : mModeGroupManager.getPredefineMode(position - mModeGroupManager.getCustomModeCount());
            ((ImageView)convertView.findViewById(R.id.mode_icon)).setImageResource(ToolUtils.getDrawableIdByFileName(mode.getIcon()));
            ((TextView)convertView.findViewById(R.id.mode_title)).setText(mode.getNameByCurSysLanguage());
            return convertView;
        }
    }

    /**
     * viewId must name a layout whose root is a LinearLayout and that contains gv_mode_list,
     * btn_modeselect_do and btn_modeselect_cancel, since each is cast or looked up below.
     */
    public ModeSelectPopupWindow(Context context, int viewId, ExecuteModeParamter_IF executeModeParamter) {
        super(context);

        mContext = context;
        mExecuteModeParamter_IF = executeModeParamter;
        mModeGroupManager = ModeGroupManager.getInstance(mContext);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mPoputWindow = (LinearLayout)inflater.inflate(viewId,null);
        setContentView(mPoputWindow);

        // Width fills the parent, and the height is three fifths of the screen height in pixels,
        // e.g. 1920 gives 1152.
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        setHeight(dm.heightPixels*3/5);
        // Making the popup focusable lets its views receive input while it is shown.
        setFocusable(true);

        mGridView = (GridView) mPoputWindow.findViewById(R.id.gv_mode_list);
        mModeGridViewAdapter = new ModeGridViewAdapter();
        mGridView.setAdapter(mModeGridViewAdapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(null != mExecuteModeParamter_IF) {
                    ModeObject curMode = null;
                    // Uses the same split as getView, so the callback gets the mode drawn in the
                    // tapped cell.
                    if(position < mModeGroupManager.getCustomModeCount()) {
                        curMode = mModeGroupManager.getCustomMode(position);
                    } else {
                        curMode = mModeGroupManager.getPredefineMode(position - mModeGroupManager.getCustomModeCount());
                    }
                    if(null != curMode && null != mExecuteModeParamter_IF) {
                        mExecuteModeParamter_IF.ExecuteMode(curMode);
                    }
                }
            }
        });

        mPoputWindow.findViewById(R.id.btn_modeselect_do).setOnClickListener(ModeSelectPopupWindow.this);
        mPoputWindow.findViewById(R.id.btn_modeselect_cancel).setOnClickListener(ModeSelectPopupWindow.this);
    }

    @Override
    public void onClick(View view) {
        // Only the cancel button acts here; it closes the popup without calling the callback.
        switch (view.getId()) {
            case R.id.btn_modeselect_cancel:
                this.dismiss();
                break;
        }
    }
}
