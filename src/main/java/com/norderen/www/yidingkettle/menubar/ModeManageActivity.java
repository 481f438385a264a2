/*
 * Lists modes in a two-group expandable list, with custom modes in group 0 and predefined modes in
 * group 1, all read from the shared ModeGroupManager instance. Tapping a row opens
 * ModeEditActivity with the row's index and type. The add icon in the custom header opens
 * ModeAddActivity with a new mode id. Long-pressing a custom row offers to delete that mode or all
 * custom modes. Row view ids carry the custom row position from getChildView to the long-press
 * handler, and every deletion is submitted to the manager before the list redraws.
 */
package com.norderen.www.yidingkettle.menubar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.norderen.www.yidingkettle.R;
import com.norderen.www.yidingkettle.manager.ModeGroupManager;
import com.norderen.www.yidingkettle.model.ModeObject;
import com.norderen.www.yidingkettle.tool_utils.ToolUtils;

/**
 * 模式列表管理Activity
 * @see android.app.Activity
 */
public class ModeManageActivity extends Activity implements OnClickListener {

    ExpandableListView elv_mode_list;
    ModeGroupManager mModeGroupManager;
    ModeListViewAdapter mModeListViewAdapter;
    /**
     * Kept as a field so the dialog's button handlers, which are created before the dialog exists,
     * can dismiss it; it holds the most recent long-press dialog.
     */
    AlertDialog queryDialog;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mode_manager);

        //标题栏
        ((TextView) findViewById(R.id.tv_titlebar_text)).setText(R.string.str_activity_title_mode_manage);
        // Fetched once here; the adapter, the long-press handlers and the add handler read and
        // change modes through this one instance.
        mModeGroupManager = ModeGroupManager.getInstance(ModeManageActivity.this);
        findViewById(R.id.tv_back).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        //加载模式列表
        mModeListViewAdapter = new ModeListViewAdapter();
        elv_mode_list = (ExpandableListView) findViewById(R.id.elv_mode_list);
        elv_mode_list.setAdapter(mModeListViewAdapter);
        // Both groups are opened here, and because header taps are consumed below, they stay open
        // for the life of the screen.
        elv_mode_list.expandGroup(0);
        elv_mode_list.expandGroup(1);
        // Removes the default expand arrow, since the groups are never collapsed.
        elv_mode_list.setGroupIndicator(null);
        elv_mode_list.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                //防止子类被CollapsView
                return true;
            }
        });
        elv_mode_list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Group 0 maps to custom modes and group 1 to predefined ones, the same split the
                // adapter uses; ITEM_INDEX is the position inside that group, not in the whole
                // list.
                if(groupPosition == 0) {
                    Intent intent = new Intent();
                    intent.putExtra("ITEM_INDEX", childPosition);
                    intent.putExtra("MODE_TYPE", ModeObject.MODE_TYPE_CUSTOM);
                    intent.setClass(ModeManageActivity.this,ModeEditActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("ITEM_INDEX", childPosition);
                    intent.putExtra("MODE_TYPE", ModeObject.MODE_TYPE_PREDEFINE);
                    intent.setClass(ModeManageActivity.this,ModeEditActivity.class);
                    startActivity(intent);
                }
                // Returning false reports the click as not consumed; the edit screen has already
                // been started by this point.
                return false;
            }
        });
        elv_mode_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            // Kept on the listener rather than as a local so the remove-one handler, which runs
            // after this method returns, can read the id of the row that was long-pressed.
            private int viewIdOfItem=0;
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                viewIdOfItem = view.getId();

                // Predefined rows get id 0 in getChildView, so they and any view without an id
                // stop here without a dialog; returning true still consumes the long press.
                if(viewIdOfItem==0 || View.NO_ID==viewIdOfItem) {
                    //预定义长按
                    return true;
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ModeManageActivity.this);
                    View dialogView = LayoutInflater.from(ModeManageActivity.this).inflate(R.layout.dialog_modelist_operatequery, null);
                    dialogView.findViewById(R.id.remove_one).setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            queryDialog.dismiss();
                            // Decodes the row id built in getChildView: the low byte holds
                            // childPosition+1, so id 0x103 gives 3-1 = index 2 in the custom list.
                            mModeGroupManager.removeCustomMode((viewIdOfItem & 0x00FF)-1);
                            // The change is submitted through the manager before the adapter is
                            // notified, so the redraw reads the updated data.
                            mModeGroupManager.submit();
                            mModeListViewAdapter.notifyDataSetChanged();
                        }
                    });

                    // With a single custom mode, remove-all would remove the same one mode as
                    // remove-one, so its button is hidden.
                    if(1 == mModeGroupManager.getCustomModeCount()) {
                        dialogView.findViewById(R.id.remove_all).setVisibility(View.GONE);
                    } else {
                        dialogView.findViewById(R.id.remove_all).setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                queryDialog.dismiss();
                                mModeGroupManager.removeAllCustomMode();
                                mModeGroupManager.submit();
                                mModeListViewAdapter.notifyDataSetChanged();
                            }
                        });
                    }

                    dialogView.findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            queryDialog.dismiss();
                        }
                    });
                    // The dialog is not cancelable, so the back key would not close it on its own;
                    // this listener dismisses it on back, and returning false lets the event pass
                    // on.
                    builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            if(KeyEvent.KEYCODE_BACK==keyCode) {
                                dialog.dismiss();
                            }
                            return false;
                        }
                    });
                    builder.setCancelable(false);
                    builder.setTitle(getResources().getString(R.string.str_activity_dialog_title_selectoperate));
                    builder.setView(dialogView);
                    queryDialog = builder.create();
                    queryDialog.show();
                    return true;
                }
            }
        });
    }

    protected void onResume() {
        super.onResume();
        // Redraws from the manager on every return to this screen, so changes made while another
        // screen was in front show up.
        mModeListViewAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Reached from the add icon in the custom group's header, which getGroupView wires to
            // this activity.
            case R.id.iv_add_custommode:
                Intent intent = new Intent();
                // New ids start at CUSTOM_MODE_ID_START; when custom modes exist, the loop finds
                // the largest id at or above that start and adds one, e.g. start S with ids S and
                // S+3 gives S+4.
                short newModeId = ModeObject.CUSTOM_MODE_ID_START;
                if(0 != mModeGroupManager.getCustomModeCount()) {
                    for (int i=0; i<mModeGroupManager.getCustomModeCount(); i++) {
                        ModeObject tmpMode = mModeGroupManager.getCustomMode(i);
                        if(tmpMode.getId() >= newModeId) {
                            newModeId = tmpMode.getId();
                        }
                    }
                    // The loop begins from the start id, so if every custom id is below it this
                    // still yields start+1.
                    newModeId++;
                }
                // Stored as a short extra, so the receiver must read it with the short getter.
                intent.putExtra("NEW_MODE_ID", newModeId);
                intent.setClass(this, ModeAddActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * 二级模式列表管理控件Adapter
     * @see android.widget.BaseExpandableListAdapter
     */
    private class ModeListViewAdapter extends BaseExpandableListAdapter {

        /**
         * Ids below are always 0, which works only because this reports that ids are not stable.
         */
        @Override
        public boolean hasStableIds() {
            return false;
        }

        /**
         * Fixed at two groups: group 0 holds custom modes and group 1 predefined modes, and every
         * method below branches on groupPosition == 0 for this split.
         */
        @Override
        public int getGroupCount() {
            return 2;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return groupPosition == 0 ? mModeGroupManager.getCustomModeCount() : mModeGroupManager.getPredefineModeCount();
        }

        /**
         * Headers carry no data object; getGroupView builds them from resources alone.
         */
        @Override
        public Object getGroup(int groupPosition) {
            return null;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return groupPosition == 0 ? mModeGroupManager.getCustomMode(childPosition) : mModeGroupManager.getPredefineMode(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return 0;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            if(convertView == null) {
                convertView = LayoutInflater.from(ModeManageActivity.this).inflate(R.layout.modelist_group_item, null);
            }

            // A recycled header may come from either group, so both branches set the add icon's
            // visibility explicitly.
            if(groupPosition == 0) {
                ((TextView)convertView.findViewById(R.id.row_title)).setText(getResources().getString(R.string.str_activity_custommode));
                ((ImageView)convertView.findViewById(R.id.iv_add_custommode)).setImageResource(R.drawable.add);
                convertView.findViewById(R.id.iv_add_custommode).setVisibility(View.VISIBLE);
                // Taps on the add icon go to the activity's onClick.
                convertView.findViewById(R.id.iv_add_custommode).setOnClickListener(ModeManageActivity.this);
            } else {
                ((TextView)convertView.findViewById(R.id.row_title)).setText(getResources().getString(R.string.str_activity_predefinemmode));
                ((ImageView)convertView.findViewById(R.id.iv_add_custommode)).setVisibility(View.GONE);
            }
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            // A new row is inflated on every call instead of reusing convertView, so each id set
            // below lands on a fresh view.
            convertView = LayoutInflater.from(ModeManageActivity.this).inflate(R.layout.modelist_subitem_item, null);
            ModeObject mode = null;
            if(groupPosition == 0) {
                mode = mModeGroupManager.getCustomMode(childPosition);
                // Packs group+1 into the second byte and child+1 into the low byte, e.g. group 0
                // child 2 gives (1<<8)|3 = 0x103; the +1 keeps the id nonzero, which the
                // long-press handler relies on to tell custom rows from predefined ones.
                convertView.setId(((groupPosition+1) << 8) | (childPosition+1));
            } else {
                mode = mModeGroupManager.getPredefineMode(childPosition);
                // Id 0 marks a predefined row, which the long-press handler ignores.
                convertView.setId(0);
            }

            ImageView mode_icon = (ImageView) convertView.findViewById(R.id.tv_mode_icon);
            // The value from mode.getIcon() is turned into a drawable resource id by ToolUtils
            // before it is shown.
            mode_icon.setImageResource(ToolUtils.getDrawableIdByFileName(mode.getIcon()));
            ((TextView)convertView.findViewById(R.id.tv_mode_name)).setText(mode.getNameByCurSysLanguage());
            ((ImageView)convertView.findViewById(R.id.row_right)).setImageResource(R.drawable.dir_right);
            return convertView;
        }
    }
}
