/*
 * Singleton around a SoundPool that maps game-chosen sound keys to pool sample ids. Call init
 * before load, and load a key before playing it. GameState's soundEnabled flag gates playback.
 */
package com.calrilin.colortiles;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

public class SoundManager {
	private static SoundManager instance;
    private SoundPool soundPool;
    private HashMap<Integer, Integer> soundIds;
    private Context context;
    boolean enabled = false;
 
    public static SoundManager getInstance() {
        if (instance == null) {
            instance = new SoundManager();
        }
        return instance;
    }
 
    public void init(Context context) {
        // At most 8 streams at once, on the music stream.
        soundPool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
        soundIds = new HashMap<Integer, Integer>();
        this.context = context;
    }  
    
    public void load(int soundId, int rawId) {
        int id = soundPool.load(context, rawId, 1);
        soundIds.put(soundId, id);
    }
     
    public void play(int soundId) {        
        if (GameState.getInstance().soundEnabled) {
            // Plays at full left and right volume, lowest priority, no loop, normal rate. A key
            // that was never loaded yields null, and unboxing it throws.
            soundPool.play(soundIds.get(soundId), 1, 1, 0, 0, 1);
        }
    }   
}
