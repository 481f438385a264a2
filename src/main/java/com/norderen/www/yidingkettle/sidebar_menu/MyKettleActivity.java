/*
 * Lists the kettles held by KettleListManager and lets the user pick one, remove one or all of
 * them, open a kettle's info screen, or start adding a new kettle. Picking a row returns its
 * position to the calling activity as KETTLE_INDEX and closes this screen. A long press opens an
 * operations dialog; its actions change the shared manager list, call submit and then refresh the
 * adapter. The adapter reads the manager on every getView, so a change shows only after
 * notifyDataSetChanged. That refresh is triggered by the link-changed broadcast, received between
 * onStart and onStop, and by onRestart.
 */
package com.norderen.www.yidingkettle.sidebar_menu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norderen.www.yidingkettle.MyApplication;
import com.norderen.www.yidingkettle.R;
import com.norderen.www.yidingkettle.manager.KettleListManager;
import com.norderen.www.yidingkettle.model.KettleObject;

public class MyKettleActivity extends Activity {

    KettleListAdapter mKettleListAdapter;

    KettleListManager mKettleListManager;
    ListView lv_kettle_list;

    /**
     * The operations dialog most recently created by a long press. Its buttons close it through
     * this field, and a row tap dismisses it if it exists.
     */
    AlertDialog    queryDialog;

    /**
     * Created together with the activity, but registered only while the activity is started.
     */
    BroadcastReceiver          mNetworkChangedBroadcastReceiver = new NetworkChangedBroadcastReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate (savedInstanceState);

        // The shared manager instance; MyKettleInfoActivity gets the same instance through
        // getInstance.
        mKettleListManager = KettleListManager.getInstance (this);

        setContentView (R.layout.activity_my_kettle_list);
        ((TextView)findViewById(R.id.tv_titlebar_text)).setText(R.string.str_activity_title_kettle_list);

        mKettleListAdapter = new KettleListAdapter();
        lv_kettle_list = ((ListView)findViewById(R.id.lv_kettle_list));
        lv_kettle_list.setAdapter (mKettleListAdapter);

        lv_kettle_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick (AdapterView<?> parent, View view, int position, long id) {

                // Dismisses any operations dialog that was created, so none is left open when the
                // activity finishes.
                if (null != queryDialog) {
                    queryDialog.dismiss();
                }

                Intent intent = new Intent();
                // The caller receives the tapped position. This is the kettle's index in the
                // manager, because getView passes positions straight to getKettle.
                intent.putExtra ("KETTLE_INDEX", position);
                setResult (RESULT_OK, intent);
                finish();
            }
        });

        lv_kettle_list.setOnItemLongClickListener (new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick (AdapterView<?> parent, View view, final int position, long id) {
                AlertDialog.Builder builder = new AlertDialog.Builder (MyKettleActivity.this);

                View ll = LayoutInflater.from(MyKettleActivity.this).inflate (R.layout.dialog_kettlelist_operatequery, null);

                ll.findViewById (R.id.remove_one).setOnClickListener (new View.OnClickListener() {
                    @Override
                    public void onClick (View v) {

                        queryDialog.dismiss();

                        // The app-wide mTcpTransRecvOp is stopped only when the kettle being
                        // removed is the active one. Removing any other kettle leaves it running.
                        if (mKettleListManager.getKettle(position).isActivate()) {
                            MyApplication.getMyApp().mTcpTransRecvOp.stop();
                        }
                        // The kettle is removed and submitted before notifyDataSetChanged, so
                        // getCount and getView re-read the shortened list.
                        mKettleListManager.removeKettle(position);
                        mKettleListManager.submit();

                        mKettleListAdapter.notifyDataSetChanged();
                    }
                });

                // With only one kettle, the remove-all button is hidden and remove-one is the only
                // way to remove it.
                if (1 == mKettleListManager.getKettleCount()) {
                    ll.findViewById (R.id.remove_all).setVisibility (View.GONE);
                }
                else {
                    ll.findViewById (R.id.remove_all).setOnClickListener (new View.OnClickListener() {
                        @Override
                        public void onClick (View v) {

                            // The operations dialog closes before the confirmation dialog opens,
                            // so only one dialog is on screen.
                            queryDialog.dismiss();

                            AlertDialog.Builder builder = new AlertDialog.Builder(MyKettleActivity.this);
                            builder.setCancelable(false);
                            builder.setTitle(getResources().getString(R.string.str_activity_querydialog_title));
                            builder.setMessage(getResources().getString(R.string.str_activity_querydialog_msg));
                            builder.setPositiveButton(getResources().getString(R.string.str_activity_querydialog_button1), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // Removing all kettles always stops mTcpTransRecvOp, because
                                    // whichever kettle is active is removed as well.
                                    MyApplication.getMyApp().mTcpTransRecvOp.stop();

                                    mKettleListManager.removeAll();
                                    mKettleListManager.submit();

                                    mKettleListAdapter.notifyDataSetChanged();
                                }
                            });
                            // A null listener still closes the confirmation dialog, and the list
                            // stays unchanged.
                            builder.setNegativeButton(getResources().getString(R.string.str_activity_querydialog_button2), null);
                            // setCancelable(false) stops the back key from cancelling the dialog,
                            // so this listener dismisses it on back. Returning false leaves the
                            // key event unconsumed.
                            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                                @Override
                                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                    if (keyCode == KeyEvent.KEYCODE_BACK)   dialog.dismiss();
                                    return false;
                                }
                            });
                            builder.create().show();
                        }
                    });
                }

                ll.findViewById (R.id.cancel).setOnClickListener (new View.OnClickListener() {
                    @Override
                    public void onClick (View v) {
                        queryDialog.dismiss();
                    }
                });

                // Touching outside does not close the operations dialog. Only its buttons, or the
                // back key through the listener below, close it.
                builder.setCancelable(false);
                builder.setTitle(getResources().getString(R.string.str_activity_querydialog_operate));
                builder.setView(ll);
                builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK)   dialog.dismiss();
                        return false;
                    }
                });

                queryDialog = builder.create();
                queryDialog.show();

                // Returning true consumes the long press, so the item click listener does not also
                // fire.
                return true;
            }

        });

        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ((TextView)findViewById(R.id.tv_right)).setCompoundDrawablesWithIntrinsicBounds((BitmapDrawable)getResources().getDrawable(R.drawable.add), null, null, null);
        // The right title-bar button shows the add icon. It opens MyKettleConfigReadyActivity only
        // when getPhoneNetworkType returns 1; any other value shows the str_activity_isnot_wifi
        // message instead.
        findViewById(R.id.tv_right).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (1 != MyApplication.getMyApp().getPhoneNetworkType()) {
                    MyApplication.getMyApp().showInfoInMiddle (MyKettleActivity.this, getResources().getString (R.string.str_activity_isnot_wifi), Toast.LENGTH_SHORT);
                }
                else {
                    Intent intent = new Intent();
                    intent.setClass(MyKettleActivity.this, MyKettleConfigReadyActivity.class);
                    startActivity(intent);
                }
            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();

        // Listening on the app's local broadcast manager for the link-changed action keeps the
        // status icons current while this screen is visible.
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction ("com.norderen.www.yidingkettle.ACTION_BRAODCAST_KETTLE_TCPLINK_CHANGED");
        MyApplication.getMyApp().mLocalBroadcastManager.registerReceiver (mNetworkChangedBroadcastReceiver, mFilter);

        // Scrolls the list so the row of the active kettle is in view.
        lv_kettle_list.setSelection(mKettleListManager.getIndexOfActivateKettle());
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Refreshes the rows when returning from another screen, for example after
        // MyKettleInfoActivity renames a kettle and submits the change.
        mKettleListAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onStop() {
        // Unregistered before super.onStop, matching the registration made in onStart.
        MyApplication.getMyApp().mLocalBroadcastManager.unregisterReceiver (mNetworkChangedBroadcastReceiver);

        super.onStop();
    }

    /**
     * Rows map one to one onto manager indices. Nothing is cached, so each row reflects the
     * manager at the moment it is drawn.
     */
    class KettleListAdapter extends BaseAdapter {
        @Override
        public int getCount () {
            return mKettleListManager.getKettleCount();
        }

        @Override
        public Object getItem (int position) {
            return null;
        }

        @Override
        public long getItemId (int position) {
            return 0;
        }

        @Override
        public View getView (int position, View convertView, ViewGroup parent) {

            // The position goes straight to the manager, so row i always shows kettle i.
            KettleObject kettle = mKettleListManager.getKettle(position);

            View view = LayoutInflater.from(MyKettleActivity.this).inflate(R.layout.kettle_list_item, null);

            TextView list_item_kettle_name = (TextView) view.findViewById(R.id.list_item_kettle_name);
            TextView list_item_kettle_id = (TextView) view.findViewById(R.id.list_item_kettle_id);
            View iv_kettle_info = view.findViewById(R.id.iv_kettle_info);

            list_item_kettle_name.setText(kettle.getName());
            list_item_kettle_name.setTextColor(Color.BLACK);

            list_item_kettle_id.setText(kettle.getId());
            list_item_kettle_id.setTextColor(Color.BLACK);

            // The info button starts hidden and is shown further down only for the active kettle
            // when it has a working link.
            iv_kettle_info.setVisibility(View.INVISIBLE);
            // The position is stored as a string tag, and the click listener parses it back: a tag
            // of "2" sends ITEM_INDEX 2 to MyKettleInfoActivity.
            iv_kettle_info.setTag("" + position);
            iv_kettle_info.setOnClickListener (new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent();
                    intent.putExtra("ITEM_INDEX", Integer.parseInt((String)v.getTag()));
                    intent.setClass(MyKettleActivity.this, MyKettleInfoActivity.class);
                    startActivity(intent);
                }
            });

            ((ImageView)view.findViewById(R.id.iv_connect_status)).setImageResource(R.drawable.connect_faild);

            // Only the active kettle gets a link-dependent icon and blue text; every other row
            // keeps the failed-connection icon and black text. For the active kettle, a link type
            // that matches none of the three constants also keeps the failed icon.
            if (kettle.isActivate()) {

                if (MyApplication.KETTLE_TCPLINK_TYPE_WIFILAN == MyApplication.getMyApp().getKettleTcpLinkType()) {
                    ((ImageView) view.findViewById(R.id.iv_connect_status)).setImageResource(R.drawable.wifi);
                }
                else if (MyApplication.KETTLE_TCPLINK_TYPE_INTERNET_INLINE == MyApplication.getMyApp().getKettleTcpLinkType()) {
                    ((ImageView) view.findViewById(R.id.iv_connect_status)).setImageResource(R.drawable.connect_success_via_internet);
                }
                else if (MyApplication.KETTLE_TCPLINK_TYPE_INTERNET_OUTLINE == MyApplication.getMyApp().getKettleTcpLinkType()) {
                    ((ImageView) view.findViewById(R.id.iv_connect_status)).setImageResource(R.drawable.connect_faild);
                }

                list_item_kettle_name.setTextColor(Color.BLUE);
                list_item_kettle_id.setTextColor(Color.BLUE);

                // The info button appears only for the WIFILAN and INTERNET_INLINE link types,
                // which are the same types that get the wifi and internet-success icons.
                if (MyApplication.KETTLE_TCPLINK_TYPE_WIFILAN == MyApplication.getMyApp().getKettleTcpLinkType() ||
                    MyApplication.KETTLE_TCPLINK_TYPE_INTERNET_INLINE == MyApplication.getMyApp().getKettleTcpLinkType()) {
                    iv_kettle_info.setVisibility(View.VISIBLE);
                }
            }

            return view;
        }
    }

    class NetworkChangedBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive (Context context, Intent intent) {

            // The action string must exactly match the one registered in onStart.
            if (intent.getAction().equals ("com.norderen.www.yidingkettle.ACTION_BRAODCAST_KETTLE_TCPLINK_CHANGED")) {
                mKettleListAdapter.notifyDataSetChanged();
            }
        }
    }

}
