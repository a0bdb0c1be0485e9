/*
 * Drives the ranking panel and player naming through GameLauncher steps. Players and scores are
 * put straight into the launcher's ScoreServer, and the panel's rows are read out of each
 * described frame. GameState is a singleton that outlives a test, so its ranking counters are
 * zeroed before each one, while each test gets a new launcher.
 */
package com.calrilin.colortiles;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The ranking panel, the player name and score submission, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class RankingTest {
    GameLauncher game = new GameLauncher();

    /**
     * A page or total left over from an earlier test would otherwise shift the rank and page
     * assertions here.
     */
    @Before
    public void clearState() {
        GameState.getInstance().rankTotal = 0;
        GameState.getInstance().pageIndex = 0;
    }

    /**
     * Registers id under name with the key "k" + id and files one score for mode. The score is
     * time-stamped age milliseconds before Robolectric's clock, so ScoreServer.WEEK_MILLIS * 2
     * puts it outside a last-week listing.
     */
    void seed(String id, String name, String mode, int score, long age) {
        game.server.players.put(id, new String[] {name, "k" + id});
        game.server.scores.add(new Object[] {id, mode, score, ShadowSystem.currentTimeMillis() - age});
    }

    /**
     * The marker is 9 characters. Skipping 11 also drops the first row's two-space indent, so the
     * result starts at the first rank ("1 | P0 | 1000") while later rows keep their "\n  " prefix.
     */
    static String ranking(String frame) {
        assertTrue(frame, frame.contains("\nranking\n"));
        return frame.substring(frame.indexOf("\nranking\n") + 11);
    }

    @Test
    public void rankingPanelPagesThroughModesAndTypes() {
        game.start();
        game.step("name Alice");
        // Scores run 1000 down to 976, all in mode "1". With Alice added there are 26 entries at
        // ten per page, so pages 0 to 2 exist.
        for (int i = 0; i < 25; i++) {
            seed("p" + i, "P" + i, "1", 1000 - i, 0);
        }
        seed(GameState.getInstance().playerId, "Alice", "1", 995, ScoreServer.WEEK_MILLIS * 2);
        // The tap at 240 440 opens the panel and the name button is hidden meanwhile.
        String frame = game.step("tap 240 440");
        assertTrue(frame, frame.contains("panel") && !frame.contains("NAME-button"));
        String rows = ranking(frame);
        assertTrue(rows, rows.startsWith("1 | P0 | 1000\n  2 | P1 | 999\n"));
        // Alice ties P5's 995 but ranks sixth, behind 1000 to 996. The last two rows are a footer
        // with her rank over the total (6/26) and her own entry again.
        assertTrue(rows, rows.contains("\n  6 | Alice | 995\n") && rows.endsWith("\n   | 6/26 | \n  6 | Alice | 995"));
        // Each tap at 380 607 moves one page on, but pageIndex stops at the last page, 2.
        game.step("tap 380 607");
        game.step("tap 380 607");
        rows = ranking(game.step("tap 380 607")); // a fourth page does not exist
        assertEquals(2, GameState.getInstance().pageIndex);
        // Alice sits ahead of P5 onward, so Pi ranks i + 2 from there: P19 is 21, and P24 ends the
        // list at 26, followed by blank rows.
        assertTrue(rows, rows.startsWith("21 | P19 | 981\n") && rows.contains("\n  26 | P24 | 976\n   |  | \n"));
        // The tap at 50 607 goes back to page 1, which starts with P9 at rank 11.
        assertTrue(ranking(game.step("tap 50 607")).startsWith("11 | P9 | 991\n"));
        game.step("tap 435 480"); // type 1 again: no change, no request
        assertEquals(1, GameState.getInstance().pageIndex);
        rows = ranking(game.step("tap 435 550")); // the last 7 days leave Alice's old score out
        // Filtered to the last week, the 25 fresh scores remain, her footer rank shows "-", her
        // own row is blank and the page returns to 0.
        assertTrue(rows, rows.startsWith("1 | P0 | 1000\n") && !rows.contains("Alice |") && rows.endsWith("-/25 | \n   |  | "));
        assertEquals(0, GameState.getInstance().pageIndex);
        // The choice at 435 200 lists none of these seeds, so the first row is blank and the
        // footer reads -/0.
        rows = ranking(game.step("tap 435 200"));
        assertTrue(rows, rows.startsWith(" |  | ") && rows.contains("-/0"));
        frame = game.step("back");
        assertTrue(frame, !frame.contains("ranking") && !frame.contains("panel") && frame.contains("NAME-button"));
        // Back closes the panel only; the activity is not finishing.
        assertFalse(frame.contains("finished"));
    }

    @Test
    public void unregisteredPlayersGetTheListButNoOwnEntry() {
        game.start();
        seed("p0", "P0", "1", 10, 0);
        // Without a name step the player has no id, so the footer and own-entry rows stay blank
        // and rankTotal keeps the 0 set before the test.
        String rows = ranking(game.step("tap 240 440"));
        assertTrue(rows, rows.startsWith("1 | P0 | 10\n") && rows.endsWith("\n   |  | \n   |  | "));
        assertEquals(0, GameState.getInstance().rankTotal);
    }

    @Test
    public void playerRegistersThenRenamesAndAWrongKeyChangesNothing() {
        game.start();
        // A name of only spaces reaches the dialog as empty text, is refused with a toast and
        // registers nobody.
        assertTrue(game.step("name  ").contains("toast Enter a name"));
        assertTrue(game.server.players.isEmpty());
        assertNull(GameState.getInstance().playerId);
        game.step("name Alice");
        String id = GameState.getInstance().playerId;
        assertEquals("Alice", game.server.players.get(id)[0]);
        assertEquals(game.server.players.get(id)[1], GameState.getInstance().playerKey);
        // The preference under "playerName" holds the player id, while "name" below holds the
        // display name.
        assertEquals(id, GamePlayTest.prefs().getString("playerName", null));
        game.step("name Bob");
        assertEquals("Bob", game.server.players.get(id)[0]);
        assertEquals("Bob", GamePlayTest.prefs().getString("name", null));
        // With a key that no longer matches the server's, the rename to Carol changes neither the
        // server nor prefs, and the id is kept.
        GameState.getInstance().playerKey = "wrong";
        game.step("name Carol");
        assertEquals("Bob", game.server.players.get(id)[0]);
        assertEquals("Bob", GamePlayTest.prefs().getString("name", null));
        assertEquals(id, GameState.getInstance().playerId);
        assertTrue(game.step("tap 240 350").startsWith("scene GameScreen"));
        // During a round the name button is hidden.
        assertFalse(game.describe().contains("NAME-button"));
    }

    @Test
    public void aRegisteredPlayersScoreIsSignedSentAndRanked() throws Exception {
        game.start();
        game.step("tap 240 350");
        ((GameScreen) game.activity.gameContext.scene).timerStart -= 100_000;
        // Moving timerStart 100 s back has already run the time out, and the wait lets the round
        // end.
        game.step("wait 1.6");
        assertTrue(game.server.scores.isEmpty()); // unregistered: nothing is sent
        game.step("tap 240 300");
        game.step("name Alice");
        game.step("tap 240 350");
        GameScreen screen = (GameScreen) game.activity.gameContext.scene;
        // One match gives a score to compare with the sent row, laid out {id, mode, score, time}
        // as seed writes it.
        GamePlayTest.tapCell(game, screen, true);
        int score = screen.score.getScore();
        screen.timerStart -= 100_000;
        game.step("wait 1.6");
        assertEquals(1, game.server.scores.size());
        assertEquals(score, game.server.scores.get(0)[2]);
        assertEquals("1", game.server.scores.get(0)[1]);
        game.step("tap 240 300");
        String rows = ranking(game.step("tap 240 440"));
        // Alice is the only scorer, so she heads the list and her footer reads 1/1.
        assertTrue(rows, rows.startsWith("1 | Alice | " + score + "\n") && rows.endsWith("1/1 | \n  1 | Alice | " + score));
    }
}
