/*
 * Runs one timed round of a tile-matching game on an 11 by 15 board, where board[col][row] holds a
 * color 0-8 or an empty cell. Tapping an empty cell removes the nearest tile in each of the four
 * straight directions whenever two or more of those tiles share a color, and each removed tile
 * scores the current combo count. enter() must run first: it fills the board through
 * startNewGame() and creates the tile sprites and score that update() and draw() use. update()
 * reads touches, derives the countdown from timerStart, animates removed tiles, and at time-up
 * records the per-mode best in GameState and, when a player id is set, sends the score. After each
 * match the board is reshuffled, or replaced, until another empty cell is playable, and pause()
 * and resume() carry the elapsed times through SharedPreferences.
 */
package com.calrilin.colortiles;

import android.content.SharedPreferences;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.belsara.network.http.ConnectionProvider;
import com.belsara.network.http.Requester;
import com.belsara.network.http.ResponseDispatcher;
import com.calrilin.framework.Scene;
import com.calrilin.framework.Vonkrypt;

import game.render.Game;
import game.render.Sprite;
import game.render.TileMap;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class GameScreen implements Scene {
    /**
     * enter() replaces this with the sheet the scene is given, which the sprites and drawNumber()
     * then draw from.
     */
    TileMap sheet = new TileMap();
    /**
     * One sprite per cell, indexed [column][row] like board. When a cell is emptied its sprite
     * stays and becomes the tile flying off, and it is drawn until update() sets finished.
     */
    Sprite[][] tiles;
    Sprite background;
    ScoreCounter score;
    Sprite highlight;
    Sprite comboBar;
    Sprite resultBanner;
    Sprite hintCursor;
    Sprite longRoundIcon;
    Sprite hintsIcon;
    Sprite comboIcon;
    public Game canvas;
    /**
     * Reseeded from the clock in startNewGame(); it drives board fills, fly-off motion, the hint
     * cell and the match sound.
     */
    Random random;
    /**
     * Tiles left per value: 0-8 per color, 9 for empty cells. The resets set 17 per color and 12
     * empty, and 9 x 17 + 12 = 165 = 11 x 15, so the counts total one per cell; each removed tile
     * moves one count from its color to 9, keeping that total.
     */
    int[] tileCounts;
    // cell values: 0-8 tile colors, 9 empty, 11 empty and highlighted as part of the last match
    int[][] board;
    /**
     * Meaningful only for empty cells (9 or 11): true when a tap there would remove at least one
     * pair. markMatchable() writes only empty cells, so colored cells keep the false set at the
     * last reset.
     */
    boolean[][] matchable;
    /**
     * state is modeIdle while playing and modeOver once time is up; timeLimitSeconds is set in
     * enter().
     */
    int state = 0, timeLimitSeconds;
    final int modeIdle = 0;
    final int modeOver = 1;
    /**
     * Number of matches made less than tickMillis apart. It is also the points each removed tile
     * scores, so a third quick match removing two tiles adds 6.
     */
    int comboCount;
    /**
     * True for tickMillis after a match while the combo bar shrinks; update() then hides it and
     * ends the combo.
     */
    boolean feedbackVisible;
    /**
     * Set when showHint() places the cursor and cleared by a match, which restarts the hint delay.
     */
    boolean hintShown;
    final int hintDelayMillis = 3000;
    /**
     * lastActionTime marks the last match, and after the round the moment time ran out, which
     * starts the 1500 ms tap lockout. hintTimerStart is when the hint delay began.
     */
    long lastActionTime, hintTimerStart;
    /**
     * One second: the window for continuing a combo, the full length of the combo bar, and the
     * time given back per combo match.
     */
    final int tickMillis = 1000;
    /**
     * Each mode's best score lives in the GameState field of the same name. update() writes back
     * to the same fields it reads here.
     */
    int bestScoreTimed, bestScoreFree, bestScoreTimedHints, bestScoreFreeHints;
    /**
     * Time of the last press that showed the warning; a second press must come within 2000 ms of
     * it.
     */
    long backPressTime;
    boolean backPressed;
    boolean hintsEnabled;

    /**
     * Only allocates state; the board, score, tile sprites and timers are set up in enter(), which
     * must run before update() or draw().
     */
    public GameScreen() {
        this.timerStart = 0;
        this.comboCount = 0;
        this.bestScoreTimed = GameState.getInstance().bestScoreTimed;
        this.bestScoreTimedHints = GameState.getInstance().bestScoreTimedHints;
        this.bestScoreFree = GameState.getInstance().bestScoreFree;
        this.bestScoreFreeHints = GameState.getInstance().bestScoreFreeHints;
        // hintsEnabled copies GameState's once here, while draw() reads GameState's again
        // on every draw.
        this.hintsEnabled = GameState.getInstance().hintsEnabled;
        this.feedbackVisible = false;
        this.hintShown = false;
        this.backPressed = false;
        this.longRoundIcon = new Sprite();
        this.hintCursor = new Sprite();
        this.hintsIcon = new Sprite();
        this.highlight = new Sprite();
        this.comboIcon = new Sprite();
        this.comboBar = new Sprite();
        this.resultBanner = new Sprite();
        this.background = new Sprite();
        // Tile sprites are created in enter(); this only allocates the grid.
        this.tiles = new Sprite[11][15];
        this.random = new Random();
        this.tileCounts = new int[10];
        this.state = modeIdle;
        this.board = new int[11][15];
        this.matchable = new boolean[11][15];
    }

    /**
     * Draws value's digits right to left, each spacing pixels left of the one before, so x is the
     * right edge: 125 at x=380 with spacing 16 puts 5 at 364, 2 at 348 and 1 at 332. Each digit
     * uses sheet frame frame + digit.
     */
    private void drawNumber(int value, int x, int y, TileMap sheet, int frame, int spacing) {
        String str = String.format(Locale.US, "%d", value);
        int len = str.length();
        int pos = len - 1;
        while (pos >= 0) {
            // Subtracting 48, the code of '0', turns the character into its digit value.
            int digit = str.charAt(pos) - 48;
            x -= spacing;
            sheet.drawAt(canvas, x, y, frame + digit, 0);
            pos--;
        }
    }

    /**
     * Finds the nearest colored tile (value below 9) in each straight direction from cell (x, y),
     * passing over empty cells, with 10 meaning the edge came first. x is the column (0-10) and y
     * the row (0-14). Returns true when any two found colors are equal, that is, when a tap here
     * would remove something.
     */
    private boolean hasMatchingNeighbor(int x, int y) {
        int leftColor = 10;
        int rightColor = 10;
        int topColor = 10;
        int bottomColor = 10;
        // The scan starts on (x, y) itself, which markMatchable() passes only as an empty cell, so
        // it moves on at once.
        int i = x;
        while (true) {
            if (i < 0) {
                break;
            } else if (board[i][y] < 9) {
                leftColor = board[i][y];
                break;
            } else {
                i--;
            }
        }
        int j = x;
        while (true) {
            if (j >= 11) {
                break;
            } else if (board[j][y] < 9) {
                rightColor = board[j][y];
                break;
            } else {
                j++;
            }
        }
        int k = y;
        while (true) {
            if (k < 0) {
                break;
            } else if (board[x][k] < 9) {
                topColor = board[x][k];
                break;
            } else {
                k--;
            }
        }
        int m = y;
        while (true) {
            if (m >= 15) {
                break;
            } else if (board[x][m] < 9) {
                bottomColor = board[x][m];
                break;
            } else {
                m++;
            }
        }
        // Each color is compared only with the directions after it, which covers all six pairs; a
        // color of 10 is skipped first so two edges never count as a match.
        int count = 0;
        if (leftColor != 10) {
            if (leftColor == rightColor || leftColor == topColor || leftColor == bottomColor) {
                count++;
            }
        }
        if (rightColor != 10) {
            if (rightColor == topColor || rightColor == bottomColor) {
                count++;
            }
        }
        if (topColor != 10) {
            if (topColor == bottomColor) {
                count++;
            }
        }
        if (count > 0) {
            return true;
        }
        return false;
    }

    /**
     * Applies a tap on empty cell (x, y): finds the same four nearest tiles as
     * hasMatchingNeighbor(), removes each tile whose color appears at least twice among them,
     * starts its fly-off, adds comboCount to the score, and marks the path from the tap to it with
     * 11 for draw(). Example: left and top red, right blue, no bottom tile removes two tiles for 2
     * x comboCount.
     */
    private void removeMatches(int x, int y) {
        boolean cleared;
        int leftColor = 10;
        // Each index stays 0 when no tile was found, but it is read only in branches where its
        // color matched and so is not 10.
        int leftIdx = 0;
        int rightColor = 10;
        int rightIdx = 0;
        int topColor = 10;
        int topIdx = 0;
        int bottomColor = 10;
        int bottomIdx = 0;
        int i = x;
        while (true) {
            if (i < 0 ) {
                break;
            } else if (board[i][y] < 9) {
                leftColor = board[i][y];
                leftIdx = i;
                break;
            } else {
                i--;
            }
        }
        int j = x;
        while (true) {
            if (j >= 11) {
                break;
            } else if (board[j][y] < 9) {
                rightColor = board[j][y];
                rightIdx = j;
                break;
            } else {
                j++;
            }
        }
        int k = y;
        while (true) {
            if (k < 0) {
                break;
            } else if (board[x][k] < 9) {
                topColor = board[x][k];
                topIdx = k;
                break;
            } else {
                k--;
            }
        }
        int m = y;
        while (true) {
            if (m >= 15) {
                break;
            } else if (board[x][m] < 9) {
                bottomColor = board[x][m];
                bottomIdx = m;
                break;
            } else {
                m++;
            }
        }
        // Clears the previous tap's highlight first, so only this tap's paths end up as 11.
        for (int a = 0; a < 11; a++) {
            for (int b = 0; b < 15; b++) {
                if (board[a][b] == 11) {
                    board[a][b] = 9;
                }
            }
        }
        // Each partner sharing the left color is removed in its own branch, and the left tile once
        // afterwards if any partner matched, so three tiles of one color score three times, not
        // four.
        if (leftColor != 10) {
            cleared = false;
            if (leftColor == rightColor) {
                board[leftIdx][y] = 9;
                board[rightIdx][y] = 9;
                cleared = true;
                tiles[rightIdx][y].finished = false;
                // Starts the fly-off: horizontal drift -10 to 9, initial upward speed 15 to 29,
                // spin -45 to 44 per frame. update() moves the tile until it leaves the screen.
                tiles[rightIdx][y].tickCount = random.nextInt(20) - 10;
                tiles[rightIdx][y].fallSpeed = random.nextInt(15) + 15;
                tiles[rightIdx][y].nextFrame = random.nextInt(90) - 45;
                tileCounts[leftColor]--;
                tileCounts[9]++;
                score.addScore(comboCount);
                // Highlights from the removed tile back to the tapped cell; the cells between are
                // empty, since the scan stopped at the first tile.
                for (int col = rightIdx; col >= x; col--) {
                    board[col][y] = 11;
                }
            }
            if (leftColor == topColor) {
                board[leftIdx][y] = 9;
                board[x][topIdx] = 9;
                cleared = true;
                tiles[x][topIdx].finished = false;
                tiles[x][topIdx].tickCount = random.nextInt(20) - 10;
                tiles[x][topIdx].fallSpeed = random.nextInt(15) + 15;
                tiles[x][topIdx].nextFrame = random.nextInt(90) - 45;
                tileCounts[leftColor]--;
                tileCounts[9]++;
                score.addScore(comboCount);
                for (int row = topIdx; row <= y; row++) {
                    board[x][row] = 11;
                }
            }
            if (leftColor == bottomColor) {
                board[leftIdx][y] = 9;
                board[x][bottomIdx] = 9;
                tiles[x][bottomIdx].finished = false;
                tiles[x][bottomIdx].tickCount = random.nextInt(20) - 10;
                tiles[x][bottomIdx].fallSpeed = random.nextInt(15) + 15;
                tiles[x][bottomIdx].nextFrame = random.nextInt(90) - 45;
                cleared = true;
                tileCounts[leftColor]--;
                tileCounts[9]++;
                score.addScore(comboCount);
                for (int row = bottomIdx; row >= y; row--) {
                    board[x][row] = 11;
                }
            }
            if (cleared) {
                tileCounts[leftColor]--;
                tileCounts[9]++;
                tiles[leftIdx][y].finished = false;
                tiles[leftIdx][y].tickCount = random.nextInt(20) - 10;
                tiles[leftIdx][y].fallSpeed = random.nextInt(15) + 15;
                tiles[leftIdx][y].nextFrame = random.nextInt(90) - 45;
                score.addScore(comboCount);
                for (int col = leftIdx; col <= x; col++) {
                    board[col][y] = 11;
                }
            }
        }
        // Skipped when right shares the left color, as that pair was removed above; here right
        // pairs only with top or bottom.
        if (rightColor != 10 && rightColor != leftColor) {
            cleared = false;
            if (rightColor == topColor) {
                board[rightIdx][y] = 9;
                board[x][topIdx] = 9;
                cleared = true;
                tiles[x][topIdx].finished = false;
                tiles[x][topIdx].tickCount = random.nextInt(20) - 10;
                tiles[x][topIdx].fallSpeed = random.nextInt(15) + 15;
                tiles[x][topIdx].nextFrame = random.nextInt(90) - 45;
                tileCounts[rightColor]--;
                tileCounts[9]++;
                score.addScore(comboCount);
                for (int row = topIdx; row <= y; row++) {
                    board[x][row] = 11;
                }
            }
            if (rightColor == bottomColor) {
                board[rightIdx][y] = 9;
                board[x][bottomIdx] = 9;
                tiles[x][bottomIdx].finished = false;
                tiles[x][bottomIdx].tickCount = random.nextInt(20) - 10;
                tiles[x][bottomIdx].fallSpeed = random.nextInt(15) + 15;
                tiles[x][bottomIdx].nextFrame = random.nextInt(90) - 45;
                cleared = true;
                tileCounts[rightColor]--;
                tileCounts[9]++;
                score.addScore(comboCount);
                for (int row = bottomIdx; row >= y; row--) {
                    board[x][row] = 11;
                }
            }
            if (cleared) {
                tileCounts[rightColor]--;
                tileCounts[9]++;
                tiles[rightIdx][y].finished = false;
                tiles[rightIdx][y].tickCount = random.nextInt(20) - 10;
                tiles[rightIdx][y].fallSpeed = random.nextInt(15) + 15;
                tiles[rightIdx][y].nextFrame = random.nextInt(90) - 45;
                score.addScore(comboCount);
                for (int col = rightIdx; col >= x; col--) {
                    board[col][y] = 11;
                }
            }
        }
        // Top with bottom counts only when top shares no color handled above; both tiles go
        // together and score twice.
        if (topColor != 10 && topColor != leftColor && topColor != rightColor && topColor == bottomColor) {
            board[x][topIdx] = 9;
            board[x][bottomIdx] = 9;
            tiles[x][topIdx].finished = false;
            tiles[x][topIdx].tickCount = random.nextInt(20) - 10;
            tiles[x][topIdx].fallSpeed = random.nextInt(15) + 15;
            tiles[x][topIdx].nextFrame = random.nextInt(90) - 45;
            tiles[x][bottomIdx].finished = false;
            tiles[x][bottomIdx].tickCount = random.nextInt(20) - 10;
            tiles[x][bottomIdx].fallSpeed = random.nextInt(15) + 15;
            tiles[x][bottomIdx].nextFrame = random.nextInt(90) - 45;
            tileCounts[topColor] = tileCounts[topColor] - 2;
            tileCounts[9] = tileCounts[9] + 2;
            score.addScore(comboCount);
            score.addScore(comboCount);
            for (int row = topIdx; row <= y; row++) {
                board[x][row] = 11;
            }
            for (int row = bottomIdx; row >= y; row--) {
                board[x][row] = 11;
            }
        }
    }

    /**
     * Picks random cells until one is empty and matchable, then puts the hint cursor there. Every
     * change to the board is followed by a loop that ends only once markMatchable() returns true,
     * so such a cell exists.
     */
    private void showHint() {
        int x, y;
        do {
            x = random.nextInt(11);
            y = random.nextInt(15);
        } while (!(matchable[x][y] && (board[x][y] == 9 || board[x][y] == 11)));
        // Same screen position as the tile sprite of that cell: cell (2, 1) gives 121, 141.
        this.hintCursor.posX = 41 + x * 40;
        this.hintCursor.posY = 101 + y * 40;
        hintShown = true;
    }

    /**
     * Round start used by the countdown: combo matches move it later by tickMillis and misses
     * earlier by 5000 ms, adding or removing time left, and resume() rebases it after a pause.
     */
    long timerStart;

    /**
     * Same as resetBoard(), but it also reseeds the generator and starts a new score at zero.
     */
    private void startNewGame() {
        random.setSeed(System.currentTimeMillis());
        for (int i = 0; i < 10; i++) {
            tileCounts[i] = 17;
        }
        tileCounts[9] = 12;
        // Clearing matchable here is what keeps colored cells false, since markMatchable() writes
        // only empty cells.
        for (int row = 0; row < 11; row++) {
            for (int col = 0; col < 15; col++) {
                board[row][col] = 0;
                matchable[row][col] = false;
            }
        }
        // Refills from scratch until the random layout has at least one playable empty cell.
        do {
            fillBoard();
        } while (!markMatchable());
        score = new ScoreCounter();
        score.setScore(0);
    }

    /**
     * Called when five reshuffles after a match found no playable cell: replaces the whole board
     * at the starting counts, so the 12 empty cells and every removed color come back, while the
     * score is kept.
     */
    private void resetBoard() {
        for (int i = 0; i < 10; i++) {
            tileCounts[i] = 17;
        }
        tileCounts[9] = 12;
        for (int row = 0; row < 11; row++) {
            for (int col = 0; col < 15; col++) {
                board[row][col] = 0;
                matchable[row][col] = false;
            }
        }
        do {
            fillBoard();
        } while (!markMatchable());
    }

    /**
     * Recomputes matchable for every empty cell and returns whether any is playable.
     */
    private boolean markMatchable() {
        boolean hasMatch = false;
        for (int row = 0; row < 11; row++) {
            for (int col = 0; col < 15; col++) {
                if (board[row][col] == 9 || board[row][col] == 11) {
                    matchable[row][col] = hasMatchingNeighbor(row, col);
                    if (matchable[row][col]) {
                        hasMatch = true;
                    }
                }
            }
        }
        return hasMatch;
    }

    // Reshuffles the remaining colored tiles, leaving empty cells in place
    private void fillEmptyCells() {
        // Works on a copy of tileCounts, so each color is placed as many times as it has tiles
        // left. Empty cells are skipped and keep their value; each colored cell draws colors until
        // one with tiles remaining comes up, so with remaining[3] at 0 a draw of 3 is discarded
        // and the same cell draws again.
        int[] remaining = new int[10];
        for (int i = 0; i < 10; i++) {
            remaining[i] = tileCounts[i];
        }
        int row = 0;
        int col = 0;
        while (row < 11 && col < 15) {
            while (row < 11 && col < 15 && (board[row][col] == 9 || board[row][col] == 11)) {
                col++;
                if (col >= 15) {
                    col = 0;
                    row++;
                    if (row >= 11) {
                        break;
                    }
                }
            }
            // nextInt(9) never yields 9, so no new empty cells are made here.
            int val = random.nextInt(9);
            if (remaining[val] > 0) {
                remaining[val]--;
                board[row][col] = val;
                col++;
                if (col >= 15) {
                    col = 0;
                    row++;
                    if (row >= 11) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Fills all 165 cells row by row with values drawn from 0-9, retrying any value whose count is
     * used up; a 9 places an empty cell. The counts total 165, so the last cell takes the last
     * tile and the method returns.
     */
    private void fillBoard() {
        int[] remaining = new int[10];
        for (int i = 0; i < 10; i++) {
            remaining[i] = tileCounts[i];
        }
        int row = 0, col = 0;
        while (true) {
            int val = random.nextInt(10);
            if (remaining[val] > 0) {
                remaining[val]--;
                board[row][col] = val;
                col++;
                if (col >= 15) {
                    col = 0;
                    row++;
                    if (row >= 11) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Advances one frame. After the round it only waits for a tap to leave. While playing it shows
     * the hint after hintDelayMillis without a match, ends the round when the countdown runs out,
     * moves flying tiles, lapses the combo, then handles each tap.
     */
    @Override
    public void update() {
        int cellX, cellY;

        if(state == modeOver){
            // Passes once the clock is more than 1500 ms from lastActionTime on either side, so it
            // also passes if the clock moved back; a type 1 event then returns to
            // ColorTilesScreen.
            if (System.currentTimeMillis() - lastActionTime > 1500 || lastActionTime - System.currentTimeMillis() > 1500) {
                List<TouchSurfaceView.TouchEvent> events = GameState.getInstance().touchView.getTouchEvents();
                int count = events.size();
                for (int i = 0; i < count; i++) {
                    TouchSurfaceView.TouchEvent event = events.get(i);
                    if (event.type == 1) {
                        GameState.getInstance().gameContext.setScene(new ColorTilesScreen());
                    }
                }
            }else {
                // Events fetched during the lockout are discarded unused.
                GameState.getInstance().touchView.getTouchEvents();
            }
        }
        if (state == modeIdle) {
            if (hintsEnabled && !hintShown && System.currentTimeMillis() - hintTimerStart >= hintDelayMillis) {
                showHint();
            }
            // Whole seconds since timerStart, so 61500 ms gives 61.
            elapsedSeconds = (int) ((System.currentTimeMillis() - timerStart) / 1000L);
            if (elapsedSeconds >= timeLimitSeconds) {
                // Zero-padded to five digits, so 42 becomes 00042.
                String scoreStr = String.format("%05d", score.getScore());
                Log.d("vvv", scoreStr);
                // Each of the four modes (time limit from shortRounds, hints on or off) keeps its own
                // best score and passes its own mode code, "1" to "4".
                Map map = null;
                if (GameState.getInstance().shortRounds) {
                    if (hintsEnabled) {
                        if (GameState.getInstance().playerId != null) {
                            String hash = new Vonkrypt().vonkryption(scoreStr, GameState.getInstance().playerKey, GameState.getInstance().playerId, "1");
                            map = GameState.getInstance().activity.rankHelper.buildAddScoreParams(hash, GameState.getInstance().playerId, GameState.getInstance().playerKey, "1");
                        }
                        if (GameState.getInstance().bestScoreTimedHints < score.getScore()) {
                            GameState.getInstance().bestScoreTimedHints = score.getScore();
                            bestScoreTimedHints = score.getScore();
                        }
                    } else {
                        if (GameState.getInstance().playerId != null) {
                            String hash = new Vonkrypt().vonkryption(scoreStr, GameState.getInstance().playerKey, GameState.getInstance().playerId, "2");
                            map = GameState.getInstance().activity.rankHelper.buildAddScoreParams(hash, GameState.getInstance().playerId, GameState.getInstance().playerKey, "2");
                        }
                        if (GameState.getInstance().bestScoreTimed < score.getScore()) {
                            GameState.getInstance().bestScoreTimed = score.getScore();
                            bestScoreTimed = score.getScore();
                        }
                    }
                } else {
                    if (hintsEnabled) {
                        if (GameState.getInstance().playerId != null) {
                            String hash = new Vonkrypt().vonkryption(scoreStr, GameState.getInstance().playerKey, GameState.getInstance().playerId, "3");
                            map = GameState.getInstance().activity.rankHelper.buildAddScoreParams(hash, GameState.getInstance().playerId, GameState.getInstance().playerKey, "3");
                        }
                        if (GameState.getInstance().bestScoreFreeHints < score.getScore()) {
                            GameState.getInstance().bestScoreFreeHints = score.getScore();
                            bestScoreFreeHints = score.getScore();
                        }
                    } else {
                        if (GameState.getInstance().playerId != null) {
                            String hash = new Vonkrypt().vonkryption(scoreStr, GameState.getInstance().playerKey, GameState.getInstance().playerId, "4");
                            map = GameState.getInstance().activity.rankHelper.buildAddScoreParams(hash, GameState.getInstance().playerId, GameState.getInstance().playerKey, "4");
                        }
                        if (GameState.getInstance().bestScoreFree < score.getScore()) {
                            GameState.getInstance().bestScoreFree = score.getScore();
                            bestScoreFree = score.getScore();
                        }
                    }
                }
                // Nothing is sent unless a player id was set, since map stays null otherwise.
                if (map != null) {
                    Requester req = new Requester("http://scores.example/colortile/rank.php", map, ConnectionProvider.HttpMethod.GET);
                    req.send(ResponseDispatcher.ResponseType.JSON, GameState.getInstance().activity.rankHandler);
                }
                SoundManager.getInstance().play(3);
                state = modeOver;
                // Clamps the countdown shown to 0, since a miss penalty can push elapsedSeconds
                // past the limit.
                this.elapsedSeconds = timeLimitSeconds;
                this.lastActionTime = System.currentTimeMillis();
            }

            // Moves each flying tile sideways by tickCount and up by fallSpeed, which drops by 5
            // each frame, so a speed of 20 rises 20, 15, 10, 5, 0 and then falls until y passes
            // 830.
            for (int col = 0; col < 11; col++) {
                for (int row = 0; row < 15; row++) {
                    if (board[col][row] == 9 || board[col][row] == 11) {
                        if (!tiles[col][row].finished) {
                            tiles[col][row].posX += tiles[col][row].tickCount;
                            tiles[col][row].posY -= tiles[col][row].fallSpeed;
                            tiles[col][row].fallSpeed -= 5;
                            tiles[col][row].angle += tiles[col][row].nextFrame; // 회전각도
                            if (tiles[col][row].posY > 800 + 30) { // 블록 제거 위치(y좌표)
                                tiles[col][row].finished = true;
                            }
                        }
                    }
                }
            }
            if (feedbackVisible) {
                long elapsed = System.currentTimeMillis() - lastActionTime;
                // Past one second the combo lapses, so the next match scores 1 per tile again.
                if (elapsed > tickMillis) {
                    feedbackVisible = false;
                    comboCount = 0;
                } else {
                    // The bar width is the share of the window left: 250 ms after a match it is
                    // 0.75.
                    comboBar.setScale(canvas, (tickMillis - elapsed) / (float) tickMillis, 1.f);
                }
            }
            List<TouchSurfaceView.TouchEvent> events = GameState.getInstance().touchView.getTouchEvents();
            int count = events.size();
            for (int i = 0; i < count; i++) {
                TouchSurfaceView.TouchEvent event = events.get(i);
                float touchX = event.x;
                float touchY = event.y;
                // Only type 0 touches inside the 440 x 600 board count, and none once time is up in
                // this frame; x=105, y=130 maps to cell (2, 1).
                if (state == modeIdle && event.type == 0 && touchX >= 20 && touchX < 460 && touchY >= 80 && touchY < 680) {
                    cellX = (int) ((touchX - 20) / 40);
                    cellY = (int) ((touchY - 80) / 40);
                } else {
                    continue;
                }
                // Taps on colored cells do nothing; only empty cells count as a match or a miss.
                if (board[cellX][cellY] == 9 || board[cellX][cellY] == 11) {
                    if (matchable[cellX][cellY]) {
                        if (hintsEnabled) {
                            // A match restarts the hint delay and hides a shown hint.
                            hintTimerStart = System.currentTimeMillis();
                            hintShown = false;
                        }
                        int soundIdx = random.nextInt(5) + 5;
                        SoundManager.getInstance().play(soundIdx);
                        comboCount++;
                        // The first match of a combo adds no time; each later one within
                        // tickMillis gives a second back.
                        if (comboCount > 1) {
                            timerStart += tickMillis;
                        }
                        removeMatches(cellX, cellY);
                        // Reshuffles up to five times until an empty cell is playable; on the
                        // sixth failure resetBoard() replaces the whole board.
                        int retries = 0;
                        while (!markMatchable()) {
                            retries++;
                            if (retries > 5) {
                                resetBoard();
                                break;
                            }
                            fillEmptyCells();
                        }
                        // Colored tiles are re-placed and re-framed because a reshuffle or reset
                        // may have changed their colors; the frame is color + 1.
                        for (int col = 0; col < 11; col++) {
                            for (int row = 0; row < 15; row++) {
                                if (board[col][row] < 9) {
                                    tiles[col][row].setup(sheet, 0, 0.0f, 41 + col * 40, 101 + row * 40, board[col][row] + 1, 0);
                                }
                            }
                        }
                        lastActionTime = System.currentTimeMillis();
                        feedbackVisible = true;
                    } else {
                        SoundManager.getInstance().play(4);
                        comboCount = 0;
                        feedbackVisible = false;
                        // A tap on an unplayable empty cell costs five seconds by moving the start
                        // earlier.
                        timerStart -= 5000L;
                    }
                }
            }
        }
    }

    /**
     * startNewGame() must come before the tile loop, which reads the board, and the timers are set
     * last so the countdown starts when setup is done.
     */
    @Override
    public void enter(Game game, TileMap tileMap) {
        GameState.getInstance().activity.handler.sendMessage(Message.obtain(GameState.getInstance().activity.handler, 100, null));
        canvas = game;
        sheet = tileMap;
        // 60-second rounds when shortRounds is set, otherwise 120.
        timeLimitSeconds = GameState.getInstance().shortRounds ? 60 : 120;
        highlight.setup(sheet, 0, 0.0f, 0.0f, 0.0f, 16, 0);
        comboBar.setup(sheet, 0, 0.0f, 150.0f, 60.0f, 30, 0);
        background.setup(sheet, 0, 0.0f, 0.0f, 0.0f, 0, 0);
        hintsIcon.setup(sheet, 0, 0.0f, 70.0f, 16.0f, 55, 0);
        longRoundIcon.setup(sheet, 0, 0.0f, 92.0f, 16.0f, 59, 0);
        hintCursor.setup(sheet, 0, 0.0f, 0.0f, 0.0f, 54, 0);
        startNewGame();
        for (int i = 0; i < 11; i++) {
            for (int j = 0; j < 15; j++) {
                tiles[i][j] = new Sprite();
                // Empty cells get a placeholder sprite; finished is true for every tile so none
                // starts flying.
                if (board[i][j] < 9) {
                    tiles[i][j].setup(sheet, 0, 0.0f, 41 + i * 40, 101 + j * 40, board[i][j] + 1, 0);
                } else {
                    tiles[i][j].setup(sheet, 0, 0.0f, 0.0f, 0.0f, 16, 0);
                }
                tiles[i][j].finished = true;
            }
        }
        resultBanner.setup(sheet, 0, 0.0f, 240.0f, 300.0f, 27, 0);
        comboIcon.setup(sheet, 0, 0.0f, 65.0f, 60.0f, 31, 0);
        timerStart = System.currentTimeMillis();
        hintTimerStart = System.currentTimeMillis();
    }

    int elapsedSeconds;

    /**
     * While playing, the first press only warns; a second within 2000 ms returns to
     * ColorTilesScreen, and a later one warns again and restarts the window. After the round one
     * press leaves. Every path returns false.
     */
    @Override
    public boolean onBackPressed() {
        if (state != modeOver) {
            if (!backPressed) {
                backPressed = true;
                backPressTime = System.currentTimeMillis();
                Toast.makeText(GameState.getInstance().activity, "touch the back button again", Toast.LENGTH_SHORT).show();
                return false;
            }
            // Also requires the clock to be past the first press, so a clock moved back is not
            // taken as a quick second press.
            if (System.currentTimeMillis() > backPressTime && System.currentTimeMillis() - backPressTime < 2000) {
                GameState.getInstance().gameContext.setScene(new ColorTilesScreen());
                return false;
            }
            backPressTime = System.currentTimeMillis();
            Toast.makeText(GameState.getInstance().activity, "touch the back button again", Toast.LENGTH_SHORT).show();
            return false;
        }
        GameState.getInstance().gameContext.setScene(new ColorTilesScreen());
        return false;
    }

    /**
     * Restores timers only when pause() left the save flag, then clears the flag and values so a
     * later resume changes nothing. Example: 45000 ms saved puts timerStart 45 seconds before now,
     * so the countdown goes on from 45 elapsed.
     */
    @Override
    public void resume() {
        SharedPreferences sp = GameState.getInstance().getPreferences("vscolortiles");
        if (sp.getInt("save", 0) == 1) { //저장된 내역이 있다면 불러오기
            timerStart = System.currentTimeMillis() - sp.getLong("mTimer", 0L); // 타이머시작값
            hintTimerStart = System.currentTimeMillis() - sp.getLong("hTimer", 0L); //타이머 시작값
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("save", 0);
            editor.putLong("mTimer", 0L); // 타이머값 0저장
            editor.putLong("hTimer", 0L); //시작값 0저장
            editor.commit(); // 저장값들 적용
        }
    }

    /**
     * Saves elapsed times rather than start times, so resume() can rebase them on the clock at
     * return.
     */
    @Override
    public void pause() {
        SharedPreferences sp = GameState.getInstance().getPreferences("vscolortiles");
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong("mTimer", System.currentTimeMillis() - timerStart); //지난 게임시간 게임누적시간
        editor.putLong("hTimer", System.currentTimeMillis() - hintTimerStart); //지난 힌트시간 저장
        editor.putInt("save", 1); //저장 여부
        editor.commit(); //적용
    }

    /**
     * Draws back to front: background, each cell's highlight under its tile, combo, score,
     * countdown and best, the end banner, and the hint cursor on top.
     */
    @Override
    public void draw() {
        background.draw(canvas);
        for (int col = 0; col < 11; col++) {
            for (int row = 0; row < 15; row++) {
                if (board[col][row] == 11) {
                    highlight.posX = 41 + col * 40;
                    highlight.posY = 101 + row * 40;
                    highlight.draw(canvas);
                }
                if (board[col][row] < 9) {
                    tiles[col][row].draw(canvas);
                } else if (!tiles[col][row].finished) {
                    tiles[col][row].draw(canvas);
                }
            }
        }
        if (feedbackVisible) {
            // The combo count shows only from the second match on.
            if (comboCount > 1) {
                drawNumber(comboCount, 70, 60, sheet, 32, 16);
                comboIcon.draw(canvas);
            }
            comboBar.draw(canvas);
        }
        // Score, countdown and best score are right-aligned at x 380, 465 and 190.
        drawNumber(score.getScore(), 380, 16, sheet, 42, 16);
        drawNumber(timeLimitSeconds - elapsedSeconds, 465, 16, sheet, 42, 16);

        int displayBest = 0;
        // The best score shown must come from the same field that update() updates for this mode.
        if (GameState.getInstance().shortRounds) {
            if (GameState.getInstance().hintsEnabled) {
                hintsIcon.draw(canvas);
                displayBest = bestScoreTimedHints;
            } else {
                displayBest = bestScoreTimed;
            }
        } else {
            longRoundIcon.draw(canvas);
            if (GameState.getInstance().hintsEnabled) {
                hintsIcon.draw(canvas);
                displayBest = bestScoreFreeHints;
            } else {
                displayBest = bestScoreFree;
            }
        }
        drawNumber(displayBest, 190, 16, sheet, 42, 16);
        if (state == modeOver) {
            resultBanner.draw(canvas);
            drawNumber(score.getScore(), 300, 380, sheet, 17, 36);
        }
        if (hintShown) {
            // finished serves as a blink flag here: the cursor is drawn on every other draw call
            // while the hint is shown.
            if (hintCursor.finished) {
                hintCursor.finished = false;
            } else {
                hintCursor.draw(canvas);
                hintCursor.finished = true;
            }
        }
    }

    @Override
    public void close() {
    }
}
