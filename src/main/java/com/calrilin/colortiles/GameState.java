/*
 * Process-wide singleton, created lazily by getInstance, that other classes read directly for the
 * activity, the GL and touch views, settings, player identity and best-score counters.
 */
package com.calrilin.colortiles;

import android.content.Context;
import android.content.SharedPreferences;

public class GameState {
	private static GameState instance;

	BasicActivity activity;
    GameContext gameContext;
    TouchSurfaceView touchView;
	
    boolean shortRounds;
    boolean paused;
    
    String playerId;
    String playerKey;
    String lastResult;
	
	int bestScoreTimed;
	int bestScoreTimedHints;
	int bestScoreFree;
	int bestScoreFreeHints;
	int rankTotal;
	int pageIndex;
    
    boolean soundEnabled;
    boolean hintsEnabled;
	
    public static GameState getInstance() {
        if (instance == null) {
            instance = new GameState();
        }
        return instance;
    }	
    
    public SharedPreferences getPreferences(String name)
    {
    	// The activity must be set first, and each name selects its own private preferences file.
    	return activity.getSharedPreferences(name, Context.MODE_PRIVATE);    	
    }
}
