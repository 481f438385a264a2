/*
 * Fills a list fragment with five fixed menu rows, opens a different activity for each tapped row,
 * and refreshes the header photo, nickname and update badge each time it resumes. The header views
 * and two long-press targets belong to the host activity's layout, so they are looked up and wired
 * in onActivityCreated. When a kettle is chosen in the first row's activity, the result comes back
 * through onActivityResult. It passes the index to KettleListManager, shows a blocking progress
 * dialog, and restarts network receiving on a worker thread that dismisses the dialog when it
 * finishes. Shared state lives in MyApplication: the update flag, the debug-output switch and the
 * user info manager.
 */
package com.norderen.www.yidingkettle;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norderen.www.yidingkettle.manager.KettleListManager;
import com.norderen.www.yidingkettle.my_view.CircleImageView;
import com.norderen.www.yidingkettle.sidebar_menu.AboutActivity;
import com.norderen.www.yidingkettle.sidebar_menu.MyKettleActivity;
import com.norderen.www.yidingkettle.sidebar_menu.ScanCodeActivity;
import com.norderen.www.yidingkettle.sidebar_menu.SoftUpdateActivity;
import com.norderen.www.yidingkettle.sidebar_menu.UserInfoActivity;
import com.norderen.www.yidingkettle.sidebar_menu.UserScoreActivity;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Sidebar menu with a photo/nickname header and five fixed rows. Each row's list position decides
 * both its click target and whether it can show the update badge.
 */
public class SidebarMenuFragment extends ListFragment
{
	/**
	 * Holds only resource ids for one row, a string id for the title and a drawable id for the
	 * icon; the text and image are resolved when the row is drawn.
	 */
	private class SampleItem
	{
		public int strResId;
		public int iconResId;

		public SampleItem(int strRes, int iconRes)
		{
			strResId = strRes;
			iconResId = iconRes;
		}
	}

	/**
	 * Passes 0 as the layout resource to the super constructor, so getView inflates
	 * sidebar_menu_item itself and fills in the icon, title and update badge.
	 */
	public class SampleAdapter extends ArrayAdapter<SampleItem>
	{
		public SampleAdapter(Context context)
		{
			super(context, 0);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Recycled rows are reused as they are, so every view below must be set on each call,
			// not only when the row is first inflated.
			if (convertView == null)
			{
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.sidebar_menu_item, null);
			}

			((ImageView) convertView.findViewById(R.id.row_icon)).setImageResource(getItem(position).iconResId);
			((TextView) convertView.findViewById(R.id.row_title)).setText(getItem(position).strResId);

			//设置软件是否有更新的提示图标显示
			convertView.findViewById(R.id.new_sign).setVisibility(View.GONE);
			// The badge is hidden first so a recycled row cannot keep a stale badge. It shows only
			// at position 2, the version update row added third in onActivityCreated, and only
			// while isHasUpdate is set; reordering the add calls would move it to another row.
			if ((2 == position) && (MyApplication.getMyApp().isHasUpdate))
				convertView.findViewById(R.id.new_sign).setVisibility(View.VISIBLE);

			return convertView;
		}
	}

	private SampleAdapter adapter;
	private CircleImageView my_photo;
	/**
	 * Created lazily by show_connect_progressdialog and reused afterwards; it stays null until the
	 * first kettle selection comes back.
	 */
	private ProgressDialog connect_progressDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.sidebar_menu_frame, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// This add order is what onListItemClick's switch and getView's badge check rely on: 0 my
		// kettle, 1 about, 2 version update, 3 scan code, 4 user score.
		adapter = new SampleAdapter(getActivity());
		adapter.add(new SampleItem(R.string.str_sidebar_menuitem_mykettle, R.drawable.sidebarmenu_mykettle));
		adapter.add(new SampleItem(R.string.str_sidebar_menuitem_aboutus, R.drawable.sidebarmenu_aboutus));
		adapter.add(new SampleItem(R.string.str_sidebar_menuitem_versionupdate, R.drawable.sidebarmenu_versionupdate));
		adapter.add(new SampleItem(R.string.str_sidebar_menuitem_scancode, R.drawable.scancode));
		adapter.add(new SampleItem(R.string.str_sidebar_menuitem_userscore, R.drawable.sidebarmenu_userscore));

		setListAdapter(adapter);

		// Kept so onResume can reload the saved picture into it each time the fragment comes back.
		my_photo = (CircleImageView) getActivity().findViewById(R.id.my_photo);

		//用户注册/登录
		getActivity().findViewById(R.id.photo_area).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startActivity(new Intent(getActivity(), UserInfoActivity.class));
			}
		});

		// Each of the two long-press targets sets one half of DebugOutSwitch: this one the high
		// nibble 0xF0, the other the low nibble 0x0F. For example, starting from 0x00, a long
		// press here gives 0xF0 and then one on the other target gives 0xFF and the on toast. Any
		// long press while the value is 0xFF clears it to 0x00.
		getActivity().findViewById(R.id.debugout_switch1).setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				if (0xFF == MyApplication.getMyApp().DebugOutSwitch)
				{
					MyApplication.getMyApp().DebugOutSwitch = 0x00;
					MyApplication.getMyApp().showInfoInBottom(getActivity(), "DEBUGOUT已关", Toast.LENGTH_SHORT);
				}
				else
				{
					MyApplication.getMyApp().DebugOutSwitch |= 0xF0;
					if (0xFF == MyApplication.getMyApp().DebugOutSwitch)
					{
						MyApplication.getMyApp().showInfoInBottom(getActivity(), "DEBUGOUT已开", Toast.LENGTH_SHORT);
					}
				}

				// Returning false reports the long press as not consumed.
				return false;
			}
		});
		// Low-nibble twin of the handler above. Starting from 0x00, repeated presses on only one
		// target stay at 0xF0 or 0x0F and never reach 0xFF.
		getActivity().findViewById(R.id.debugout_switch2).setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				if (0xFF == MyApplication.getMyApp().DebugOutSwitch)
				{
					MyApplication.getMyApp().DebugOutSwitch = 0x00;
					MyApplication.getMyApp().showInfoInBottom(getActivity(), "DEBUGOUT已关", Toast.LENGTH_SHORT);
				}
				else
				{
					MyApplication.getMyApp().DebugOutSwitch |= 0x0F;
					if (0xFF == MyApplication.getMyApp().DebugOutSwitch)
					{
						MyApplication.getMyApp().showInfoInBottom(getActivity(), "DEBUGOUT已开", Toast.LENGTH_SHORT);
					}
				}

				return false;
			}
		});
	}

	@Override
	public void onListItemClick(ListView lv, View v, int position, long id)
	{
		// Positions follow the add order in onActivityCreated. Only row 0 waits for a result,
		// using request code 0x99, which onActivityResult checks.
		switch (position)
		{
		case 0:
			startActivityForResult(new Intent(getActivity(), MyKettleActivity.class), 0x99);
			break;
		case 1:
			startActivity(new Intent(getActivity(), AboutActivity.class));
			break;
		case 2:
			startActivity(new Intent(getActivity(), SoftUpdateActivity.class));
			break;
		case 3:
			startActivity(new Intent(getActivity(), ScanCodeActivity.class));
			break;
		case 4:
			startActivity(new Intent(getActivity(), UserScoreActivity.class));
			break;
		default:
			break;
		}
	}

	/**
	 * Builds the dialog once with an indeterminate spinner and no cancel option, then shows it;
	 * later calls show the same instance again.
	 */
	private void show_connect_progressdialog()
	{
		if (null == connect_progressDialog)
		{
			connect_progressDialog = new ProgressDialog(getActivity());
			connect_progressDialog.setIndeterminate(true);
			connect_progressDialog.setCancelable(false);
			connect_progressDialog.setMessage(getResources().getString(R.string.str_connect_progressdialog_msg));
		}
		connect_progressDialog.show();
	}

	/**
	 * Does nothing if no dialog was ever created, so onDestroy can call it before any kettle has
	 * been selected.
	 */
	private void dismiss_connect_progressdialog()
	{
		if (null != connect_progressDialog)
			connect_progressDialog.dismiss();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Handles only a successful return from the kettle list opened by row 0; every other
		// request code or result is ignored.
		if (Activity.RESULT_OK == resultCode && 0x99 == requestCode)
		{
			MyApplication.getMyApp().isResetInterface = true;
			
			// A missing KETTLE_INDEX extra falls back to index 0.
			int nSelectedKettleIndex = data.getIntExtra("KETTLE_INDEX", 0);

			// Sets the chosen index as the active kettle and calls submit(), in that order, before
			// the network restart below.
			KettleListManager mKettleListManager = KettleListManager.getInstance(getActivity());
			mKettleListManager.setActivateKettle(nSelectedKettleIndex);
			mKettleListManager.submit();
			
			getActivity().runOnUiThread(new Runnable(){
				@Override
				public void run()
				{
					show_connect_progressdialog();
				}
			});
			// startTcpRecvByNettype runs off the UI thread. The dialog cannot be cancelled, so it
			// stays up until this thread posts the dismiss, or until onDestroy.
			final Activity activity = getActivity();
			// The worker waits 10 ms, then runs startTcpRecvByNettype(true), then posts the
			// dismiss back to the UI thread through the activity captured above rather than
			// through a later getActivity() call.
			new Thread(){
				@Override
				public void run()
				{
					try
					{
						Thread.sleep(10);
					} catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					MyApplication.getMyApp().startTcpRecvByNettype(true);
					activity.runOnUiThread(new Runnable(){
						@Override
                        public void run()
                        {
							dismiss_connect_progressdialog();
                        }
					});
				}
			}.start();
		}
	}

	@Override
	public void onDestroy()
	{
		// Dismissing here, before super.onDestroy, keeps the non-cancellable dialog from outliving
		// the fragment when the worker has not yet finished.
		dismiss_connect_progressdialog();
		super.onDestroy();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		//读取用户选定的头像
		try
		{
			// Reads the app-private file my_photo; if it does not exist, the FileNotFoundException
			// is only logged and the header keeps the image it already shows.
			InputStream fInput = getActivity().openFileInput("my_photo");
			Bitmap my_headshot = BitmapFactory.decodeStream(fInput);
			my_photo.setImageBitmap(my_headshot);
			try
			{
				fInput.close();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		} catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		// The nickname is written only once UserInfoManager.commit has set the registered flag;
		// until then the layout's own text stays.
		if (MyApplication.getMyApp().mUserInfoManager.getIsRegisted())
		{
			((TextView) getActivity().findViewById(R.id.tv_nickname)).setText(MyApplication.getMyApp().mUserInfoManager.getNickName());
		}
		// Redraws every row so the update badge follows the current isHasUpdate value after the
		// user returns from another screen.
		adapter.notifyDataSetChanged();
	}
}
