/*
 * Loads a fixed set of raw sound resources into one SoundPool and plays them by a (class, type)
 * pair. init() builds the single instance, which fills the lookup map, creates the pool, loads
 * every resource and then sets isInited. The static play and pause calls do nothing until all of
 * that has happened. Event types and other UI types share one map keyed by makeMapKey, and several
 * event types point at the same SoundInfo object. The resource lookup methods read the map without
 * a null check, so init() must have run first.
 */
package com.norderen.www.yidingkettle.manager;

import android.media.AudioManager;
import android.media.SoundPool;

import com.norderen.www.yidingkettle.MyApplication;
import com.norderen.www.yidingkettle.R;

import java.util.HashMap;
import java.util.Map;

public class SoundManager {
    public static final int SOUND_CLASS_EVENT = 1;
    public static final int SOUND_CLASS_OTHER = 2;

    public static final int SOUND_TYPE_OTHER_REJECT = 1;
    public static final int SOUND_TYPE_OTHER_VALUE_PICKER = 2;
    public static final int SOUND_TYPE_OTHER_ENTER_KEEP = 3;

    private static SoundManager mSoundManager = null;

    private boolean isInited = false;

    private SoundPool soundPool;

    private Map<Integer, SoundInfo> soundMap;

    public class SoundInfo {
        public int mResourceId;
        /**
         * Holds the value returned by SoundPool.load, which is the sound ID that play() takes; a
         * value of 0 makes play and pause skip the entry.
         */
        public int mStreamId;
        // The stream ID returned by the last play, which pause needs; 0 until the sound is played.
        public int mPlayingStreamId;

        public SoundInfo(int resId, int streamId) {
            mResourceId = resId;
            mStreamId = streamId;
        }
    }

    private SoundInfo[] SoundInfoArray = new SoundInfo[] { new SoundInfo(R.raw.fenli, 0), // 分离
            new SoundInfo(R.raw.dealwater, 0), // 处理水
            new SoundInfo(R.raw.baojing, 0), // 报警
            new SoundInfo(R.raw.zhufei, 0), // 注废
            new SoundInfo(R.raw.guanji, 0), // 关机
            new SoundInfo(R.raw.wancheng, 0), // 完成
            new SoundInfo(R.raw.reject, 0), // 拒绝音
            new SoundInfo(R.raw.value_picker, 0), // 温度控件音
            new SoundInfo(R.raw.enter_keep, 0), // 模式编辑音
    };

    private SoundManager() {
        if (soundMap == null) {
            soundMap = new HashMap<Integer, SoundInfo>();
        }

        // The map stores references to the SoundInfoArray objects, so IDs that initSoundPoolLoad
        // writes into those objects are visible through the map even though the map is filled
        // first.
        addSoundMap();

        if (soundPool == null) {
            // Gives one stream slot to each resource, 9 in all, on the music stream.
            soundPool = new SoundPool(SoundInfoArray.length, AudioManager.STREAM_MUSIC, 0);
        }

        initSoundPoolLoad();

        isInited = true;
    }

    /**
     * Packs the class into the bits above the low 8 and the type into the low 8: class EVENT 1
     * with type 2 gives 256|2 = 258, and class OTHER 2 with REJECT 1 gives 513. Types of 256 or
     * more would overlap the class bits.
     */
    private Integer makeMapKey(int soundClass, int soundType) {
        int key = 0;
        key = (soundClass << 8) | soundType;
        return new Integer(key);
    }

    public static void init() {
        if (mSoundManager == null) {
            mSoundManager = new SoundManager();
        }
    }

    private void initSoundPoolLoad() {
        for (SoundInfo soundInfo : SoundInfoArray) {
            soundInfo.mStreamId = soundPool.load(MyApplication.getMyApp(), soundInfo.mResourceId, 1);
        }
    }

    private void addSoundMap() {
        // Event
        soundMap.put(makeMapKey(SOUND_CLASS_EVENT, 1), SoundInfoArray[0]); // 分离
        // Event types 2, 3 and 9 share SoundInfoArray[2], so they also share mPlayingStreamId, and
        // playing one pauses the stream of another. Type 8 has no entry, so the lookup returns 0
        // and playing it does nothing.
        soundMap.put(makeMapKey(SOUND_CLASS_EVENT, 2), SoundInfoArray[2]); // 注热报警
        soundMap.put(makeMapKey(SOUND_CLASS_EVENT, 3), SoundInfoArray[2]); // 注冷报警
        soundMap.put(makeMapKey(SOUND_CLASS_EVENT, 4), SoundInfoArray[1]); // 处理水
        soundMap.put(makeMapKey(SOUND_CLASS_EVENT, 5), SoundInfoArray[3]); // 注废水
        soundMap.put(makeMapKey(SOUND_CLASS_EVENT, 6), SoundInfoArray[4]); // 关机
        soundMap.put(makeMapKey(SOUND_CLASS_EVENT, 7), SoundInfoArray[5]); // 完成
        soundMap.put(makeMapKey(SOUND_CLASS_EVENT, 9), SoundInfoArray[2]); // 连接超时报警

        // Other
        soundMap.put(makeMapKey(SOUND_CLASS_OTHER, SOUND_TYPE_OTHER_REJECT), SoundInfoArray[6]);
        soundMap.put(makeMapKey(SOUND_CLASS_OTHER, SOUND_TYPE_OTHER_VALUE_PICKER), SoundInfoArray[7]);
        soundMap.put(makeMapKey(SOUND_CLASS_OTHER, SOUND_TYPE_OTHER_ENTER_KEEP), SoundInfoArray[8]);
    }

    public static int getSoundResIdByEventType(int eventType) {
        SoundInfo soundInfo = mSoundManager.soundMap.get(mSoundManager.makeMapKey(SOUND_CLASS_EVENT, eventType));
        return soundInfo == null ? 0 : soundInfo.mResourceId;
    }

    public static int getSoundResIdByOtherType(int otherType) {
        SoundInfo soundInfo = mSoundManager.soundMap.get(mSoundManager.makeMapKey(SOUND_CLASS_OTHER, otherType));
        return soundInfo == null ? 0 : soundInfo.mResourceId;
    }

    public static void playStreamOfSoundPool(int soundClass, int soundType) {
        if (mSoundManager == null || !mSoundManager.isInited)
            return;
        SoundInfo soundInfo = mSoundManager.soundMap.get(mSoundManager.makeMapKey(soundClass, soundType));
        if (soundInfo == null || soundInfo.mStreamId == 0)
            return;
        // Pausing the stream from this entry's last play before playing again keeps a repeated
        // sound from overlapping itself. The play arguments give full left and right volume,
        // priority 0, no loop and normal rate.
        mSoundManager.soundPool.pause(soundInfo.mPlayingStreamId);
        soundInfo.mPlayingStreamId = mSoundManager.soundPool.play(soundInfo.mStreamId, 1, 1, 0, 0, 1);
    }

    public static void pauseStreamOfSoundPool(int soundClass, int soundType) {
        if (mSoundManager == null || !mSoundManager.isInited)
            return;
        SoundInfo soundInfo = mSoundManager.soundMap.get(mSoundManager.makeMapKey(soundClass, soundType));
        if (soundInfo == null || soundInfo.mStreamId == 0)
            return;
        mSoundManager.soundPool.pause(soundInfo.mPlayingStreamId);
    }
}
