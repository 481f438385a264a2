/*
 * Shows the SOS alarm screen and repeats the SOS event sound through SoundManager until the user
 * taps the acknowledge button, which pauses the sound and closes the screen. Destroying the screen
 * stops the timer and clears MyApplication's SOS flag, while the saved instance state keeps that
 * flag across recreation.
 */
package com.norderen.www.yidingkettle;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.norderen.www.yidingkettle.manager.SoundManager;
import com.norderen.www.yidingkettle.protocol.FrameHandle;

import java.util.Timer;
import java.util.TimerTask;

/*SOS 告警信息界面*/
public class SOSActivity extends Activity {
    
	/*周期播放告警声的定时器*/
    private Timer playSoundTimer;
	
	private final String KEY_IS_SOS = "IS_SOS";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sos);
		
		playSoundTimer =  new Timer();
		// The first play comes after 1500 ms and then every 3000 ms, at 1.5 s, 4.5 s, 7.5 s and so
		// on, on the timer's own thread.
		playSoundTimer.schedule(new TimerTask() {	
			@Override
			public void run() {
				SoundManager.playStreamOfSoundPool(SoundManager.SOUND_CLASS_EVENT, FrameHandle.EVENT_TYPE_SOS);
			}
		}, 1500, 3000);
		
		findViewById(R.id.btn_I_know).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SoundManager.pauseStreamOfSoundPool(SoundManager.SOUND_CLASS_EVENT, FrameHandle.EVENT_TYPE_SOS);
				SOSActivity.this.finish();
			}
		});
		
	}


	@Override
	protected void onDestroy() {

		super.onDestroy();
		playSoundTimer.cancel();
		MyApplication.getMyApp().mSOSInfo.isSOS = false;
	}
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		
		super.onSaveInstanceState(outState);
		outState.putBoolean(KEY_IS_SOS, MyApplication.getMyApp().mSOSInfo.isSOS);
	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);
		// When the screen is recreated, the old instance's onDestroy has already cleared the flag,
		// so the saved value is restored here.
		MyApplication.getMyApp().mSOSInfo.isSOS = savedInstanceState.getBoolean(KEY_IS_SOS);
	}
}
