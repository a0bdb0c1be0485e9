/*
 * Starts the game: onCreate copies saved settings, best scores and the player's id and key from
 * the "vscolortiles" preferences into the shared GameState, builds a 480 by 800 game scaled to the
 * display on a touch GL surface with a NAME button over it, and opens ColorTilesScreen. Scenes
 * post message codes to handler, which sends rank requests, opens or hides the score panel and
 * shows or hides the button. Server answers come back through rankHandler, are re-posted to the
 * main thread and handled in onRankResult. savePreferences writes the same keys back on pause and
 * after a registration.
 */
package com.calrilin.colortiles;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.belsara.network.http.ConnectionProvider;
import com.belsara.network.http.RequestParams;
import com.belsara.network.http.Requester;
import com.belsara.network.http.ResponseDispatcher;
import com.belsara.network.http.ResultListener;

import game.render.Game;

import java.util.Map;
import java.util.UUID;

/**
 * The launcher: builds the game on a GL surface, keeps GameState in the preferences
 * "vscolortiles", and runs the ranking panel and the player name on the main thread.
 */
public class BasicActivity extends Activity {
    static final String RANK_URL = "http://scores.example/colortile/rank.php";
    // Raw sounds for SoundManager ids 1 to 9: click, start, round over, miss, five matches.
    static final int[] SOUNDS = {R.raw.click, R.raw.start, R.raw.over, R.raw.miss,
            R.raw.match1, R.raw.match2, R.raw.match3, R.raw.match4, R.raw.match5};

    /**
     * Scenes send 80, 81 (ranking page), 90, 91 (panel) and 100, 101 (name button) here.
     */
    public Handler handler;
    /**
     * Builds the parameter map for every rank request and parses every JSON answer.
     */
    public RequestParams rankHelper = new RequestParams();
    /**
     * Answers arrive on a worker thread and are handed to the main thread.
     */
    public ResultListener rankHandler;

    /**
     * Its scene field is the scene paused, resumed and asked about the back key below.
     */
    GameContext gameContext;
    GameRenderer renderer;
    TouchSurfaceView surfaceView;
    RelativeLayout root;
    Button nameButton;
    /**
     * Set only while the panel from message 90 is open; answers arriving after message 91 find it
     * null and are not shown.
     */
    ScoreBoard scoreBoard;
    // The id and name sent with a registration, kept until the server answers with its key.
    String pendingId;
    String pendingName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GameState state = GameState.getInstance();
        state.activity = this;
        // Each key is read into the field on its line and written back under the same key by
        // savePreferences, so a key changed here must change there too. Booleans default to true,
        // scores to 0, and the id and key to null, meaning no player is registered yet.
        SharedPreferences prefs = state.getPreferences("vscolortiles");
        state.soundEnabled = prefs.getBoolean("soundEnabled", true);
        state.hintsEnabled = prefs.getBoolean("vibrateEnabled", true);
        state.shortRounds = prefs.getBoolean("firstRun", true);
        state.bestScoreTimed = prefs.getInt("level", 0);
        state.bestScoreTimedHints = prefs.getInt("bestScore", 0);
        state.bestScoreFree = prefs.getInt("lastScore", 0);
        state.bestScoreFreeHints = prefs.getInt("coins", 0);
        state.playerId = prefs.getString("playerName", null);
        state.playerKey = prefs.getString("lastTime", null);

        // Bound to the main looper, so every message is handled on the UI thread where the views
        // and dialogs it touches may be changed.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                onSceneMessage(msg);
            }
        };
        rankHandler = new ResultListener() {
            @Override
            public void onResult(final boolean success, final int resultCode, final Object data) {
                // The listener may run on a worker thread, so the result is posted to handler
                // rather than touching the panel directly.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onRankResult(success, resultCode, data);
                    }
                });
            }
        };

        // The view size is set before TouchSurfaceView copies the inverse scale.
        Game game = new Game(480, 800);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        game.viewWidth = metrics.widthPixels;
        game.viewHeight = metrics.heightPixels;
        game.updateScale();
        gameContext = new GameContext(this, game);
        surfaceView = new TouchSurfaceView(this, gameContext);
        renderer = new GameRenderer(gameContext);
        surfaceView.setRenderer(renderer);

        SoundManager.getInstance().init(this);
        // Ids are the index plus one: SOUNDS[0] loads as id 1 and SOUNDS[8] as id 9.
        for (int i = 0; i < SOUNDS.length; i++) {
            SoundManager.getInstance().load(i + 1, SOUNDS[i]);
        }
        // Published on the singleton so other code can reach the context and view through
        // GameState.
        state.gameContext = gameContext;
        state.touchView = surfaceView;

        root = new RelativeLayout(this);
        root.addView(surfaceView);
        nameButton = new Button(this);
        nameButton.setText("NAME");
        nameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askName();
            }
        });
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        root.addView(nameButton, params);
        setContentView(root);

        gameContext.setScene(new ColorTilesScreen());
    }

    void onSceneMessage(Message msg) {
        GameState state = GameState.getInstance();
        switch (msg.what) {
            // Opening the ranking resets to the first page; the player's own rank is requested
            // only once an id is registered. arg1 and arg2 go on as mode and type, so arg1 2 and
            // arg2 1 request mode 2, type 1.
            case 80:
                state.pageIndex = 0;
                send(rankHelper.buildListParams(0, msg.arg1, msg.arg2));
                if (state.playerId != null) {
                    send(rankHelper.buildRankParams(state.playerId, msg.arg1, msg.arg2));
                }
                break;
            case 81:
                // Reloads at whatever pageIndex is current, where 80 forces page 0.
                send(rankHelper.buildListParams(state.pageIndex, msg.arg1, msg.arg2));
                break;
            case 90:
                scoreBoard = new ScoreBoard(root, this);
                break;
            case 91:
                if (scoreBoard != null) {
                    scoreBoard.hide();
                    scoreBoard = null;
                }
                break;
            case 100:
                nameButton.setVisibility(View.GONE);
                break;
            case 101:
                nameButton.setVisibility(View.VISIBLE);
                break;
        }
    }

    void onRankResult(boolean success, int resultCode, Object data) {
        // A failed request changes nothing and shows no message.
        if (!success) {
            return;
        }
        GameState state = GameState.getInstance();
        switch (resultCode) {
            case 4432: // ranklist
                if (scoreBoard != null) {
                    scoreBoard.showRanking(rankHelper.parseList(data, "name", "score"));
                }
                break;
            case 4422: { // rank
                Map entry = rankHelper.parseToMap(data, "rank", "name", "score", "total");
                // The total is stored even when no panel is open to show it.
                state.rankTotal = Integer.parseInt((String) entry.get("total"));
                if (scoreBoard != null) {
                    scoreBoard.showResult((String) entry.get("name"), (String) entry.get("rank"),
                            (String) entry.get("score"), state.rankTotal);
                }
                break;
            }
            case 998: // adduser
                // The pending id becomes the player's only once the server accepts it and returns
                // a key; both are saved together so a later rename can send them. The display name
                // goes under the separate key "name", which askName reads.
                state.playerId = pendingId;
                state.playerKey = rankHelper.getString(data, "key");
                savePreferences();
                state.getPreferences("vscolortiles").edit().putString("name", pendingName).commit();
                break;
            case 997: // rename
                // The stored name is the one in the server's answer, not the one typed.
                state.getPreferences("vscolortiles").edit()
                        .putString("name", rankHelper.getString(data, "name")).commit();
                break;
        }
    }

    /**
     * Every request is a GET to RANK_URL expecting JSON, and every answer goes to rankHandler.
     */
    void send(Map params) {
        new Requester(RANK_URL, params, ConnectionProvider.HttpMethod.GET)
                .send(ResponseDispatcher.ResponseType.JSON, rankHandler);
    }

    void askName() {
        final EditText input = new EditText(this);
        input.setText(GameState.getInstance().getPreferences("vscolortiles").getString("name", ""));
        new AlertDialog.Builder(this)
                .setTitle("Player name")
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Trimmed, so a name of only spaces counts as empty in sendName.
                        sendName(input.getText().toString().trim());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * The first name registers a new id; later names rename that player.
     */
    void sendName(String name) {
        if (name.length() == 0) {
            Toast.makeText(this, "Enter a name", Toast.LENGTH_SHORT).show();
            return;
        }
        GameState state = GameState.getInstance();
        // With no id yet a fresh random UUID is registered; otherwise the saved id and key go with
        // the rename.
        if (state.playerId == null) {
            pendingId = UUID.randomUUID().toString();
            pendingName = name;
            send(rankHelper.buildNewbieParams(name, pendingId));
        } else {
            send(rankHelper.buildRenameParams(name, state.playerId, state.playerKey));
        }
    }

    void savePreferences() {
        GameState state = GameState.getInstance();
        // Mirrors the reads in onCreate key for key; commit writes synchronously, so the values
        // are stored before onPause returns.
        state.getPreferences("vscolortiles").edit()
                .putBoolean("soundEnabled", state.soundEnabled)
                .putBoolean("vibrateEnabled", state.hintsEnabled)
                .putBoolean("firstRun", state.shortRounds)
                .putInt("level", state.bestScoreTimed)
                .putInt("bestScore", state.bestScoreTimedHints)
                .putInt("lastScore", state.bestScoreFree)
                .putInt("coins", state.bestScoreFreeHints)
                .putString("playerName", state.playerId)
                .putString("lastTime", state.playerKey)
                .commit();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scene pauses before the surface, and settings are saved last.
        gameContext.scene.pause();
        surfaceView.onPause();
        savePreferences();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reverse order of onPause: the surface resumes before the scene.
        surfaceView.onResume();
        gameContext.scene.resume();
    }

    @Override
    public void onBackPressed() {
        // The activity closes only once the context reports its scene finished; otherwise the key
        // does nothing here.
        if (gameContext.isSceneFinished()) {
            super.onBackPressed();
        }
    }
}
