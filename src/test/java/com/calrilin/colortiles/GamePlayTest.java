/*
 * Plays the whole activity through GameLauncher, whose steps such as "tap x y", "wait s", "pause
 * s" and "back" return a text frame of the current scene; the tests read labelled numbers and
 * played sound ids out of those frames. Preferences are the activity's "vscolortiles" file and
 * GameState is a shared singleton, so clearState resets its rank fields before each test. Sound
 * ids follow BasicActivity.SOUNDS: 1 click, 3 round over, 4 miss, 5 to 9 matches.
 */
package com.calrilin.colortiles;

import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.khronos.opengles.GL10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Start, menu, help, a round, back, pause and sounds, played through the Activity. */
@RunWith(RobolectricTestRunner.class)
public class GamePlayTest {
    GameLauncher game = new GameLauncher();

    static int number(String frame, String place) {
        // Finds " place N" in the frame, so " best 22" gives 22; the frame is the failure message
        // when the label is missing.
        Matcher m = Pattern.compile(" " + place + " (\\d+)").matcher(frame);
        assertTrue(frame, m.find());
        return Integer.parseInt(m.group(1));
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("vscolortiles", 0);
    }

    GameScreen round() {
        assertTrue(game.step("tap 240 350").startsWith("scene GameScreen"));
        return (GameScreen) game.activity.gameContext.scene;
    }

    /** Taps the first empty cell whose matchable flag is as asked. */
    static String tapCell(GameLauncher game, GameScreen screen, boolean matchable) {
        for (int x = 0; x < 11; x++) {
            for (int y = 0; y < 15; y++) {
                // A board value of 9 or more counts as empty; cell (x, y) is tapped at 40 + 40x,
                // 100 + 40y, so cell (0, 0) is tapped at 40 100.
                if (screen.board[x][y] >= 9 && screen.matchable[x][y] == matchable) {
                    return game.step("tap " + (40 + 40 * x) + " " + (100 + 40 * y));
                }
            }
        }
        throw new AssertionError("no such cell");
    }

    @Before
    public void clearState() {
        GameState.getInstance().rankTotal = 0;
        GameState.getInstance().pageIndex = 0;
    }

    @Test
    public void startOpensTheMenuOnTheAtlas() {
        String frame = game.start();
        assertTrue(frame, frame.startsWith("scene ColorTilesScreen  best 0  score 0\nshows logo START RANK HELP"));
        // 77 is the row count expected of the loaded sprite sheet.
        assertEquals(77, game.activity.gameContext.spriteSheet.rowCount);
        // A later size change sets the ortho on a fresh projection matrix, not on modelview.
        List<String> calls = new ArrayList<>();
        // Records each GL call by name, appending the mode argument to glMatrixMode so the
        // projection mode can be told apart.
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, (proxy, method, args) -> {
            calls.add(method.getName() + (method.getName().equals("glMatrixMode") ? args[0] : ""));
            return null;
        });
        game.activity.renderer.onSurfaceChanged(gl, 480, 800);
        assertEquals(List.of("glMatrixMode" + GL10.GL_PROJECTION, "glLoadIdentity", "glOrthof"), calls.subList(0, 3));
    }

    @Test
    public void menuTogglesAndTheBestOfEachMode() {
        // Each saved best belongs to one mode: the default shows "bestScore" (22), hints off shows
        // "level" (11), switching to 120s shows "lastScore" (33), and hints on again shows "coins"
        // (44).
        prefs().edit().putInt("level", 11).putInt("bestScore", 22).putInt("lastScore", 33).putInt("coins", 44).commit();
        assertEquals(22, number(game.start(), "best"));
        // 400 630 toggles sound, 330 630 toggles hints and 260 630 switches the round length.
        String frame = game.step("tap 400 630");
        assertFalse(GameState.getInstance().soundEnabled);
        assertTrue(frame, frame.contains("SOUND-off") && !frame.contains("sounds"));
        frame = game.step("tap 400 630");
        assertTrue(frame, frame.contains("SOUND-on") && frame.contains("sounds [1]"));
        frame = game.step("tap 330 630");
        assertTrue(frame, frame.contains("HINT-off") && frame.contains("sounds [1]"));
        assertEquals(11, number(frame, "best"));
        frame = game.step("tap 260 630");
        assertTrue(frame, frame.contains("60s-off") && frame.contains("120s-icon"));
        assertEquals(33, number(frame, "best"));
        assertEquals(44, number(game.step("tap 330 630"), "best"));
        assertEquals(120, number(game.step("tap 240 350"), "time"));
    }

    @Test
    public void helpOpensAndClosesOnReleaseOrBack() {
        game.start();
        assertTrue(game.step("tap 240 530").contains("HOW-TO-PLAY"));
        // A tap elsewhere closes help.
        assertFalse(game.step("tap 100 700").contains("HOW-TO-PLAY"));
        assertTrue(game.step("tap 240 530").contains("HOW-TO-PLAY"));
        String frame = game.step("back");
        assertFalse(frame, frame.contains("HOW-TO-PLAY") || frame.contains("finished"));
    }

    @Test
    public void roundMatchesUntilTimeUpThenBackToMenu() {
        game.start();
        GameScreen screen = round();
        String frame = game.describe();
        assertEquals(60, number(frame, "time"));
        String grid = frame.substring(frame.indexOf("grid"));
        // 11 x 15 = 165 cells: 12 empty ones plus 17 of each of nine colours, 12 + 9 x 17 = 165.
        assertEquals(12, grid.length() - grid.replace(".", "").length());
        for (char colour = '0'; colour <= '8'; colour++) {
            assertEquals(17, grid.length() - grid.replace("" + colour, "").length());
        }
        frame = tapCell(game, screen, true);
        int score = number(frame, "score");
        // A match scores at least 2 and plays one of the match sounds 5 to 9.
        assertTrue(frame, score >= 2 && frame.matches("(?s).*sounds \\[[5-9]\\].*"));
        frame = game.step("wait 60");
        // Sixty seconds end the round with sound 3, and its score becomes the best for the default
        // mode.
        assertTrue(frame, frame.contains("TIME-UP") && frame.contains("sounds [3]"));
        assertEquals(score, number(frame, "result"));
        assertEquals(score, number(frame, "best"));
        assertEquals(score, GameState.getInstance().bestScoreTimedHints);
        // The first tap after time up stays in the round; after 1.5 s a tap returns to the menu.
        assertTrue(game.step("tap 240 300").startsWith("scene GameScreen"));
        game.step("wait 1.5");
        assertTrue(game.step("tap 240 300").startsWith("scene ColorTilesScreen"));
    }

    @Test
    public void backKeyWarnsThenLeavesTheRoundAndFinishesFromTheMenu() {
        game.start();
        round();
        String frame = game.step("back");
        // The first back only warns with a toast; a second one leaves the round.
        assertTrue(frame, frame.startsWith("scene GameScreen") && frame.contains("toast touch the back button again"));
        assertTrue(game.step("back").startsWith("scene ColorTilesScreen"));
        round();
        game.step("back");
        // After two seconds the warning has lapsed, so back warns again instead of leaving.
        game.step("wait 2");
        frame = game.step("back");
        assertTrue(frame, frame.startsWith("scene GameScreen") && frame.contains("toast"));
        game.step("wait 60");
        // After time up one back leaves, and back on the menu finishes the activity.
        assertTrue(game.step("back").startsWith("scene ColorTilesScreen"));
        assertTrue(game.step("back").endsWith("finished"));
    }

    @Test
    public void pauseKeepsTheRoundClockAndSettingsSurviveARestart() {
        // Stale "save" and "mTimer" values are planted; start is expected to clear "save" to 0.
        prefs().edit().putInt("save", 1).putLong("mTimer", 99999).commit();
        game.start();
        assertEquals(0, prefs().getInt("save", 0));
        round();
        assertEquals(50, number(game.step("wait 10"), "time"));
        // Pausing for 30 s leaves the clock at 50.
        assertEquals(50, number(game.step("pause 30"), "time"));
        assertEquals(0, prefs().getInt("save", 0));
        game.step("back");
        game.step("back");
        game.step("tap 400 630");
        // Pausing the activity runs savePreferences, storing sound off; GameState is then forced
        // back to true, so the new launcher must read off from the preferences.
        game.controller.pause().stop().destroy();
        GameState.getInstance().soundEnabled = true;
        game = new GameLauncher();
        assertTrue(game.start().contains("SOUND-off"));
        assertFalse(GameState.getInstance().soundEnabled);
    }

    @Test
    public void soundsPlayOnlyWithSoundOn() {
        game.start();
        GameScreen screen = round();
        // A tap on a cell that cannot match plays only the miss sound, id 4.
        assertEquals("[4]", tapCell(game, screen, false).replaceAll("(?s).*sounds ", ""));
        game.step("back");
        game.step("back");
        // With sound turned off on the menu, a match plays nothing.
        game.step("tap 400 630");
        screen = round();
        assertFalse(tapCell(game, screen, true).contains("sounds"));
    }
}
