/*
 * Tests GameScreen's round rules on hand-made boards. craft starts a round, overwrites the 11 by
 * 15 board with given top rows over a pattern with no move, resets tileCounts to match, and checks
 * the private markMatchable. The tests tap cells by grid index and check several results: score,
 * comboCount and timerStart; board values, where 9 is empty and 11 a just-cleared tile; the four
 * bests in the GameState singleton; and the hint cursor.
 */
package com.calrilin.colortiles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules a round rests on: matching, scoring, combo time, misses, reshuffles, bests, hints. */
@RunWith(RobolectricTestRunner.class)
public class RoundRulesTest {
    GameLauncher game = new GameLauncher();

    /**
     * Starts a round on a board whose top rows are given ('.' empty, digits colours) and whose
     * other cells follow a pattern with no move; a reserve move at the bottom keeps it from
     * reshuffling.
     */
    GameScreen craft(boolean reserve, String... rows) throws Exception {
        game.start();
        game.step("tap 240 350");
        GameScreen screen = (GameScreen) game.activity.gameContext.scene;
        int[] counts = new int[10];
        for (int x = 0; x < 11; x++) {
            for (int y = 0; y < 15; y++) {
                // Short or missing rows fall back to the pattern; cell (4,1) under an empty second
                // row gets (4 + 3) % 9 = 7.
                char c = y < rows.length && x < rows[y].length() ? rows[y].charAt(x) : ' ';
                // The pattern only yields colours 0 to 8, never the empty 9.
                screen.board[x][y] = c == '.' ? 9 : c == ' ' ? (x + 3 * y) % 9 : c - '0';
            }
        }
        if (reserve) {
            // Two 8s around an empty cell in the bottom row give a move away from the rows under
            // test.
            screen.board[0][14] = screen.board[2][14] = 8;
            screen.board[1][14] = 9;
        }
        // Slots 0 to 9 count every value on the crafted board, empties included, and the reshuffle
        // test compares colours against them.
        for (int[] column : screen.board) {
            for (int value : column) counts[value]++;
        }
        screen.tileCounts = counts;
        // A move must exist exactly when a reserve or some rows were given.
        assertEquals(reserve || rows.length > 0, markMatchable(screen));
        return screen;
    }

    /**
     * markMatchable is declared on GameScreen and reached with setAccessible; its Boolean result
     * is unboxed.
     */
    static boolean markMatchable(GameScreen screen) throws Exception {
        Method method = GameScreen.class.getDeclaredMethod("markMatchable");
        method.setAccessible(true);
        return (Boolean) method.invoke(screen);
    }

    /**
     * Cell (1,0) becomes "tap 80 100", at 40 units per cell.
     */
    String tap(int x, int y) {
        return game.step("tap " + (40 + 40 * x) + " " + (100 + 40 * y));
    }

    @Test
    public void matchesClearTheNearestTilesAndScoreTheComboCount() throws Exception {
        GameScreen screen = craft(true, "1.1", "", "5.5", " 5", "6..6", "     7", "     .", "     7");
        long timerStart = screen.timerStart;
        tap(1, 0); // left and right, combo 1: 2 tiles x 1
        assertEquals(2, screen.score.getScore());
        // Cleared tiles read 11 until the next match turns them empty (9), as board[2][0] shows
        // after the second tap.
        assertEquals(11, screen.board[0][0]);
        assertEquals(11, screen.board[2][0]);
        tap(1, 2); // left, right and bottom, combo 2: 3 tiles x 2
        // 2 + 3 × 2 = 8; the top neighbour (1,1) is a lone pattern 4 and adds nothing.
        assertEquals(8, screen.score.getScore());
        assertEquals(11, screen.board[1][3]);
        assertEquals(9, screen.board[2][0]); // only the latest match stays highlighted
        tap(1, 4); // the scan passes the empty cell: 2 tiles x 3
        assertEquals(14, screen.score.getScore());
        tap(5, 6); // top and bottom alone: 2 tiles x 4
        assertEquals(22, screen.score.getScore());
        assertEquals(4, screen.comboCount);
        // Four chained matches gave 2 + 6 + 6 + 8 = 22 and moved timerStart 3000 ms later.
        assertEquals(timerStart + 3000, screen.timerStart);
        tap(4, 1); // a coloured tile: nothing happens
        assertEquals(4, screen.comboCount);
        String frame = tap(1, 0); // an empty cell with no match: a miss
        assertTrue(frame, frame.contains("sounds [4]"));
        assertEquals(0, screen.comboCount);
        // The miss leaves timerStart 2000 ms before its start value, 5000 below where the combo
        // had put it.
        assertEquals(timerStart - 2000, screen.timerStart);
        assertEquals(22, screen.score.getScore());
        // Cell (5,5) held the 7 cleared by the fourth match and is not marked matchable.
        assertFalse(screen.matchable[5][5]);
    }

    @Test
    public void theComboEndsAfterASecondWithoutAMatch() throws Exception {
        GameScreen screen = craft(true, "1.1", "", "5.5");
        tap(1, 0);
        game.step("wait 1.1");
        assertEquals(0, screen.comboCount);
        long timerStart = screen.timerStart;
        tap(1, 2);
        // After the combo lapsed the match counts as combo 1: 2 + 2 × 1 = 4, and it adds no time.
        assertEquals(4, screen.score.getScore());
        assertEquals(timerStart, screen.timerStart);
    }

    @Test
    public void noMoveLeftReshufflesOrDealsAFreshBoardKeepingTheScore() throws Exception {
        GameScreen screen = craft(false, "1.1");
        tap(1, 0);
        assertEquals(2, screen.score.getScore());
        int[] counts = new int[10];
        for (int[] column : screen.board) {
            // Math.min folds the highlight 11 into slot 9; index 11 would overflow the ten-slot
            // array.
            for (int value : column) counts[Math.min(value, 9)]++;
        }
        for (int colour = 0; colour < 9; colour++) {
            assertEquals(screen.tileCounts[colour], counts[colour]);
        }
        // 3 is the original empty at (1,0) plus the two cleared tiles, kept through a reshuffle; a
        // fresh deal gives 12.
        assertTrue(counts[9] == 3 || counts[9] == 12);
        assertTrue(markMatchable(screen));
    }

    @Test
    public void eachModeKeepsItsOwnBest() throws Exception {
        boolean[][] modes = {{true, true}, {true, false}, {false, true}, {false, false}};
        for (boolean[] mode : modes) {
            GameState state = GameState.getInstance();
            // A new launcher per mode makes craft start a new activity after the prefs below are
            // committed.
            game = new GameLauncher();
            android.content.SharedPreferences.Editor prefs = GamePlayTest.prefs().edit();
            prefs.putBoolean("firstRun", mode[0]).putBoolean("vibrateEnabled", mode[1])
                    .putInt("level", 1).putInt("bestScore", 1).putInt("lastScore", 1).putInt("coins", 100).commit();
            GameScreen screen = craft(true, "1.1");
            tap(1, 0);
            screen.timerStart -= 200_000;
            game.step("wait 0.05");
            int[] bests = {state.bestScoreTimedHints, state.bestScoreTimed, state.bestScoreFreeHints, state.bestScoreFree};
            // The score 2 beats a best of 1 but not the 100 of the third mode.
            int[] expected = {1, 1, 100, 1};
            // firstRun picks the first two slots and vibrateEnabled the hint slot of each pair.
            // For {true, false} the index is 1, giving {1, 2, 100, 1}; for {false, true} slot 2
            // would reach 101, so it is set back to 100.
            expected[mode[0] ? (mode[1] ? 0 : 1) : (mode[1] ? 2 : 3)] += 1;
            expected[2] = 100;
            assertArrayEquals(expected, bests);
            // firstRun also sets the time limit: 60 s when true, 120 s when false.
            assertEquals(mode[0] ? 60 : 120, screen.timeLimitSeconds);
        }
    }

    @Test
    public void aPlayableCellBlinksAfterThreeIdleSecondsWithHintsOn() throws Exception {
        GameScreen screen = craft(true, "1.1");
        game.step("wait 2.8");
        assertFalse(screen.hintShown);
        game.step("wait 0.3");
        assertTrue(screen.hintShown);
        // Three frames a step: the cursor shows in every other one.
        assertTrue(game.step("wait 0.05").contains("hint-cursor") != game.step("wait 0.05").contains("hint-cursor"));
        // Maps the cursor position back to grid indices, 40 units per cell, to check that its cell
        // is marked matchable.
        int x = (int) (screen.hintCursor.posX - 41) / 40, y = (int) (screen.hintCursor.posY - 101) / 40;
        assertTrue(screen.matchable[x][y]);
        tap(1, 0);
        assertFalse(screen.hintShown);

        // With vibrateEnabled false no hint appears even after 5 idle seconds.
        GamePlayTest.prefs().edit().putBoolean("vibrateEnabled", false).commit();
        game = new GameLauncher();
        screen = craft(true, "1.1");
        game.step("wait 5");
        assertFalse(screen.hintShown);
    }
}
