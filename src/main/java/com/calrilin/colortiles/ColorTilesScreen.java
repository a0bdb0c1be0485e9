/*
 * Runs the menu scene: a start button, a ranking button, a help button and three toggles for
 * sound, hints and short rounds, plus a help image and a ranking panel that can be opened over the
 * menu. enter() must run first, because it fills the button arrays and toggles on the sheet it is
 * given. After that, update() sends each frame's touch events to the topmost open layer and draw()
 * paints the menu with any open layer on top. Settings live in the GameState singleton, and
 * ranking requests go out as numbered messages on the activity's handler.
 */
package com.calrilin.colortiles;

import android.content.SharedPreferences;
import android.os.Message;

import com.calrilin.framework.Scene;
import game.render.Game;
import game.render.Sprite;
import game.render.TileMap;

import java.util.List;

/**
 * Menu screen: enter() builds the sprites on the shared sheet, update() handles touch input, and
 * draw() draws each frame.
 */
public class ColorTilesScreen implements Scene {

	/**
	 * Set in enter() and passed to every draw call and to the TileSprite and ToggleTile
	 * constructors.
	 */
	Game graphics;

	final int stateOff = 0;

	final int stateOn = 1;

	/**
	 * While true, draw() paints the ranking panel over everything, and update() and
	 * onBackPressed() deal with the panel before the help layer.
	 */
	boolean rankingShown = false;

	// Menu
	Sprite menuSprite = new Sprite(); // icon indicator in menu
	Sprite background = new Sprite();
	Sprite hintsIcon = new Sprite();
	Sprite longRoundIcon = new Sprite();
	Sprite overlay = new Sprite();
	Sprite logo = new Sprite();
	Sprite[] hintSprites = new Sprite[2];
	Sprite resultPanel = new Sprite();
	Sprite[] modeButtons = new Sprite[5];
	Sprite[] controlButtons = new Sprite[8];
	TileSprite[] menuButtons = new TileSprite[3];
	/**
	 * selectedMode runs from 1 to 4, set by controlButtons 0 to 3, and selectedType is 1 or 2, set
	 * by controlButtons 4 and 5. Closing the panel does not reset either value, so both carry over
	 * to the next visit.
	 */
	int selectedMode = 1;
	int selectedType = 1;
	/**
	 * Only 0 (menu) and 1 (help image open) are ever assigned.
	 */
	int helpState = 0;
	ToggleTile shortRoundToggle;
	Sprite helpSprite;
    ToggleTile sfxToggle;
    ToggleTile hintsToggle;

	// Sprite Sheet
	TileMap sheet = new TileMap();

	/**
	 * These four bests are read once, when the screen object is built, so draw() keeps showing the
	 * same values until a new screen is made.
	 */
	int bestScoreTimed = GameState.getInstance().bestScoreTimed;
	int bestScoreTimedHints = GameState.getInstance().bestScoreTimedHints;
	int bestScoreFree = GameState.getInstance().bestScoreFree;
	int bestScoreFreeHints = GameState.getInstance().bestScoreFreeHints;

	/**
	 * Draws digits right to left, so x is the right edge. Each digit first steps left by spacing and
	 * uses sprite frame + digit. For 305 at x 190 with spacing 16, '5' lands at 174, '0' at 158 and
	 * '3' at 142. A leading '-' maps to frame - 3.
	 */
	private void drawNumber(int value, int x, int y, TileMap gfx, int frame, int spacing) {
        // No padding is added: 7 fills one slot and 1234 fills four, and longer numbers reach
        // further left of x.
        String s = String.format("%d", value);
		for (int i = s.length()-1; i >= 0; --i) {
            char m = s.charAt(i);
            int digit =  m - '0';
            x -= spacing;
            gfx.drawAt(graphics, x, y, frame + digit, 0);
		}
	}

	@Override
	public void update() {
        // Input goes to one layer at a time: the ranking panel while it shows, then the help image,
        // then the menu itself. Only release events (type 1) trigger actions.
        if (rankingShown) {
            // The events are fetched fresh on each update, and every event in the list is handled
            // within this frame.
            final List<TouchSurfaceView.TouchEvent> events = GameState.getInstance().touchView.getTouchEvents();
            final int len = events.size();
            TouchSurfaceView.TouchEvent touchEvent;

            for (int i = 0; i < len; i++) {
                touchEvent = events.get(i);
                float _X = touchEvent.x;
                float _Y = touchEvent.y;

                if (touchEvent.type == 1) {
                    // The four buttons in the upper column select mode 1 to 4 in order.
                    if (controlButtons[0].containsPoint((int) _X, (int) _Y)) {

                        // Mode
                        SoundManager.getInstance().play(1);
                        // Tapping the mode that is already selected plays the click but skips the
                        // request at the end of the loop body.
                        if (selectedMode == 1) {
                            continue;
                        }
                        selectedMode = 1;

                    } else if (controlButtons[1].containsPoint((int) _X, (int) _Y)) {
                        SoundManager.getInstance().play(1);
                        if (selectedMode == 2) {
                            continue;
                        }
                        selectedMode = 2;

                    } else if (controlButtons[2].containsPoint((int) _X, (int) _Y)) {
                        SoundManager.getInstance().play(1);
                        if (selectedMode == 3) {
                            continue;
                        }
                        selectedMode = 3;

                    } else if (controlButtons[3].containsPoint((int) _X, (int) _Y)) {
                        SoundManager.getInstance().play(1);
                        if (selectedMode == 4) {
                            continue;
                        }
                        selectedMode = 4;
                    } else if (controlButtons[4].containsPoint((int) _X, (int) _Y)) {
                        SoundManager.getInstance().play(1);
                        if (selectedType == 1) {
                            continue;
                        }
                        // A type change resets the page before it sends message 80, while a mode
                        // change sends first and resets after.
                        selectedType = 1;
                        GameState.getInstance().pageIndex = 0;
                        GameState.getInstance().activity.handler.sendMessage(Message.obtain(GameState.getInstance().activity.handler, 80, selectedMode, selectedType));
                        continue;
                    } else if (controlButtons[5].containsPoint((int) _X, (int) _Y)) {
                        SoundManager.getInstance().play(1);
                        if (selectedType == 2) {
                            continue;
                        }
                        selectedType = 2;
                        GameState.getInstance().pageIndex = 0;
                        GameState.getInstance().activity.handler.sendMessage(Message.obtain(GameState.getInstance().activity.handler, 80, selectedMode, selectedType));
                        continue;
                    } else if (controlButtons[6].containsPoint((int) _X, (int) _Y)) {
                        SoundManager.getInstance().play(1);

                        // Page 0 is the first page, so "previous" does nothing there.
                        if (GameState.getInstance().pageIndex <= 0) {
                            continue;
                        }
                        GameState.getInstance().pageIndex--;
                        // Page moves send code 81, while mode and type changes send code 80, each
                        // with the current mode as arg1 and the current type as arg2.
                        GameState.getInstance().activity.handler.sendMessage(Message.obtain(GameState.getInstance().activity.handler, 81, selectedMode, selectedType));
                        continue;
                    } else if (controlButtons[7].containsPoint((int) _X, (int) _Y)) {
                        SoundManager.getInstance().play(1);

                        // Ten entries per page. With rankTotal 25, pages 0 to 2 exist, and at
                        // pageIndex 2 the test (2+1)*10 = 30 >= 25 blocks a further page.
                        if ((GameState.getInstance().pageIndex + 1) * 10 >= GameState.getInstance().rankTotal) {
                            continue;
                        }
                        GameState.getInstance().pageIndex++;
                        GameState.getInstance().activity.handler.sendMessage(Message.obtain(GameState.getInstance().activity.handler, 81, selectedMode, selectedType));
                        continue;
                    } else {
                        // A release that hits no control is ignored.
                        continue;
                    }
                    // Reached only after a mode button has changed selectedMode. It requests the
                    // new mode with the current type, then goes back to page 0.
                    GameState.getInstance().activity.handler.sendMessage(Message.obtain(GameState.getInstance().activity.handler, 80, selectedMode, selectedType));
                    GameState.getInstance().pageIndex = 0;
                }
            }
        } else if (helpState == 1) {
            final List<TouchSurfaceView.TouchEvent> events = GameState.getInstance().touchView.getTouchEvents();
            final int len = events.size();
            TouchSurfaceView.TouchEvent touchEvent;
            for (int i = 0; i < len; i++) {
                touchEvent = events.get(i);
                // A release anywhere closes the help image. Later events in the same list only set
                // the state to 0 again.
                if (touchEvent.type == 1) {
                    helpState = 0;
                }
            }
        } else if (helpState == 0) {
            // User input
            final List<TouchSurfaceView.TouchEvent> events = GameState.getInstance().touchView.getTouchEvents();
            final int len = events.size();
            TouchSurfaceView.TouchEvent touchEvent;
            for (int i = 0; i < len; i++) {
                touchEvent = events.get(i);
                float _X = touchEvent.x;
                float _Y = touchEvent.y;

                // For types 0 and 2, hitTest runs on the three buttons and its result is dropped,
                // so only type 1 can start an action.
                if (touchEvent.type == 2 || touchEvent.type == 0) {

                    menuButtons[0].hitTest(_X, _Y);
                    menuButtons[1].hitTest(_X, _Y);
                    menuButtons[2].hitTest(_X, _Y);
                } else if (touchEvent.type == 1) {
                    // Nothing breaks out of these checks. A single release is tested against every
                    // button and toggle in turn, and the loop still finishes after setScene has
                    // installed the GameScreen.
                    if (menuButtons[0].hitTest(_X, _Y)) {

                        SoundManager.getInstance().play(2);
                        GameState.getInstance().gameContext.setScene(new GameScreen());
                    }
                    if (menuButtons[1].hitTest(_X, _Y)) {

                        SoundManager.getInstance().play(1);
                        menuButtons[1].hitTest(0, 0);

                        // The handler gets three messages in order: 100, 90, then 80 with a fixed
                        // arg1 of 1 and arg2 of 1. These fixed arguments do not depend on the
                        // selectedMode or selectedType left from an earlier visit.
                        GameState.getInstance().activity.handler.sendMessage(Message.obtain(GameState.getInstance().activity.handler, 100, null));
                        GameState.getInstance().activity.handler.sendMessage(Message.obtain(GameState.getInstance().activity.handler, 90, null));
                        GameState.getInstance().activity.handler.sendMessage(Message.obtain(GameState.getInstance().activity.handler, 80, 1, 1));

                        // From here on, update() sends input to the panel branch until onBackPressed()
                        // clears this flag.
                        rankingShown = true;
                    }

                    if (menuButtons[2].hitTest(_X, _Y)) {
                        menuButtons[2].hitTest(0, 0);

                        SoundManager.getInstance().play(1);
                        // The help sheet is loaded only on the first help tap and reused after
                        // that. The local sheet hides the field of the same name, so the shared
                        // sheet is left alone. The paused flag is read only at this load, so the
                        // frame it picks never changes later.
                        if (helpSprite == null) {
                            helpSprite = new Sprite();
                            TileMap sheet = new TileMap();

                            // Load support files
                            sheet.loadFromAssets(GameState.getInstance().gameContext.gl, GameState.getInstance().activity, "howto.spr");
                            helpSprite.setup(sheet, 0, 0, 240, 380, GameState.getInstance().paused ? 0 : 1, 0);
                        }

                        helpState = 1;
                    }

                    if (sfxToggle.hitTest(_X, _Y)) {

                        // The click plays only when sound is switched on, so switching it off is
                        // silent.
                        if (GameState.getInstance().soundEnabled) {
                            GameState.getInstance().soundEnabled = false;
                        } else {
                            GameState.getInstance().soundEnabled = true;
                            SoundManager.getInstance().play(1);
                        }

                        // The toggle shows selected while sound is off. The hints toggle below
                        // uses the same inversion; the hint toggle does not.
                        sfxToggle.setSelected(!GameState.getInstance().soundEnabled);
                    }
                    if (hintsToggle.hitTest(_X, _Y)) {

                        SoundManager.getInstance().play(1);

                        // This simply flips hintsEnabled. draw() reads it every frame to choose
                        // the best score and whether to show the hints icon.
                        if (GameState.getInstance().hintsEnabled) {
                            GameState.getInstance().hintsEnabled = false;
                        } else {
                            GameState.getInstance().hintsEnabled = true;
                        }

                        hintsToggle.setSelected(!GameState.getInstance().hintsEnabled);
                    }
                    if (shortRoundToggle.hitTest(_X, _Y)) {

                        SoundManager.getInstance().play(1);

                        if (GameState.getInstance().shortRounds) {
                            GameState.getInstance().shortRounds = false;
                        } else {
                            GameState.getInstance().shortRounds = true;
                        }

                        // Selected mirrors shortRounds directly, unlike the two toggles above.
                        shortRoundToggle.setSelected(GameState.getInstance().shortRounds);
                    }
                }
            }
        }
    }

	/**
	 * Must run before update() and draw(), because the button arrays and toggles stay null until
	 * it fills them.
	 */
	@Override
	public void enter(Game g, TileMap tm) {
        // Message 101 is also sent when onBackPressed() closes the ranking panel.
        GameState.getInstance().activity.handler.sendMessage(Message.obtain(GameState.getInstance().activity.handler, 101, null));
        SharedPreferences prefs = GameState.getInstance().getPreferences("vscolortiles");

        int save = prefs.getInt("save", 0);
        // When the stored flag is 1, the flag and both timers are cleared. commit() writes them
        // synchronously, before any sprite is set up.
        if (save == 1) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("save", 0);
            editor.putLong("mTimer", 0);
            editor.putLong("hTimer", 0);
            editor.commit();
        }

        graphics = g;
        sheet = tm;
        resultPanel.setup(sheet, 0, 0, 220, 360, 63, 0);
        modeButtons[0] = new Sprite();
        // modeButtons 0 and 1 share the spot (100, 615), and 3 and 4 share (200, 615). draw()
        // paints only one sprite from each pair, so they never overlap on screen.
        modeButtons[0].setup(sheet, 0, 0, 100, 615, 64, 0);

        modeButtons[1] = new Sprite();
        modeButtons[1].setup(sheet, 0, 0, 100, 615, 65, 0);

        modeButtons[2] = new Sprite();
        modeButtons[2].setup(sheet, 0, 0, 140, 615, 66, 0);

        modeButtons[3] = new Sprite();
        modeButtons[3].setup(sheet, 0, 0, 200, 615, 67, 0);

        modeButtons[4] = new Sprite();
        modeButtons[4].setup(sheet, 0, 0, 200, 615, 68, 0);

        controlButtons[0] = new Sprite();
        // controlButtons 0 to 3 sit in a column at x 435, 70 apart from y 130 to 340. Buttons 4
        // and 5 continue that column at 480 and 550, and 6 and 7 sit at the two ends of the row at
        // y 607. This order matches the checks in update().
        controlButtons[0].setup(sheet, 0, 0, 435, 130, 69, 0);

        controlButtons[1] = new Sprite();
        controlButtons[1].setup(sheet, 0, 0, 435, 200, 70, 0);

        controlButtons[2] = new Sprite();
        controlButtons[2].setup(sheet, 0, 0, 435, 270, 71, 0);

        controlButtons[3] = new Sprite();
        controlButtons[3].setup(sheet, 0, 0, 435, 340, 72, 0);

        controlButtons[4] = new Sprite();
        controlButtons[4].setup(sheet, 0, 0, 435, 480, 73, 0);

        controlButtons[5] = new Sprite();
        controlButtons[5].setup(sheet, 0, 0, 435, 550, 74, 0);

        controlButtons[6] = new Sprite();
        controlButtons[6].setup(sheet, 0, 0, 50, 607, 75, 0);

        controlButtons[7] = new Sprite();
        controlButtons[7].setup(sheet, 0, 0, 380, 607, 76, 0);

        logo.setup(sheet, 0, 0, 40, 60, 60, 0);
        background.setup(sheet, 0, 0, 0, 0, 0, 0);
        overlay.setup(sheet, 0, 0, 0, 0, 27, 0);
        menuSprite.setup(sheet, 0, 0, 430, 110, 56, 0);
        // The array order (start, ranking, help) is the order update() tests them in.
        menuButtons[0] = new TileSprite(graphics, sheet, 240, 350, 10, 11);
        menuButtons[1] = new TileSprite(graphics, sheet, 240, 440, 61, 62);
        menuButtons[2] = new TileSprite(graphics, sheet, 240, 530, 12, 13);

        hintSprites[0] = new Sprite();
        hintSprites[1] = new Sprite();
        hintSprites[0].setup(sheet, 0, 0, 200, 150, 28, 0);
        hintSprites[1].setup(sheet, 0, 0, 280, 230, 29, 0);

        // The three toggles share the row at y 630, at x 400, 330 and 260.
        sfxToggle = new ToggleTile(graphics, sheet, 400, 630, 15, 14);
        // Toggles start in the same state that update() gives them after a tap, so the first frame
        // matches GameState.
        sfxToggle.setSelected(!GameState.getInstance().soundEnabled);

        hintsToggle = new ToggleTile(graphics, sheet, 330, 630, 52, 53);
        hintsToggle.setSelected(!GameState.getInstance().hintsEnabled);

        hintsIcon.setup(sheet, 0, 0, 70, 16, 55, 0);
        longRoundIcon.setup(sheet, 0, 0, 92, 16, 59, 0);
        shortRoundToggle = new ToggleTile(graphics, sheet, 260, 630, 58, 57);
        shortRoundToggle.setSelected(GameState.getInstance().shortRounds);
    }

	@Override
	public boolean onBackPressed() {

	    // The checks run in the same order as in update(): the panel first, then help.
	    if (rankingShown) {
            rankingShown = false;
            GameState.getInstance().activity.handler.sendMessage(Message.obtain(GameState.getInstance().activity.handler, 101, null));
            GameState.getInstance().activity.handler.sendMessage(Message.obtain(GameState.getInstance().activity.handler, 91, null));
            // Returning false means this screen handled the press. true comes back only when
            // neither the panel nor help is open.
            return false;
        } else if (helpState == 1) {
            helpState = 0;
            return false;
        }
		return true;
	}

	@Override
	public void draw() {

            // Painting order sets what covers what: the menu goes first, then the help image, then
            // the ranking panel last, on top of both.
            background.draw(graphics);
            logo.draw(graphics);

            menuButtons[0].draw(graphics);
            menuButtons[1].draw(graphics);
            menuButtons[2].draw(graphics);

            hintSprites[0].draw(graphics);
            hintSprites[1].draw(graphics);

            sfxToggle.draw(graphics);
            hintsToggle.draw(graphics);
            shortRoundToggle.draw(graphics);

            if (GameState.getInstance().paused) {
                menuSprite.draw(graphics);
            }

            // This always draws a constant 0, right-aligned at x 380.
            drawNumber(0, 380, 16, sheet, 42, 16);

            // shortRounds and hintsEnabled together pick which of the four captured bests is shown.
            int best;
            if (GameState.getInstance().shortRounds) {
                if (GameState.getInstance().hintsEnabled) {
                    hintsIcon.draw(graphics);
                    best = bestScoreTimedHints;
                } else {
                    best = bestScoreTimed;
                }
            } else {
                longRoundIcon.draw(graphics);

                if (GameState.getInstance().hintsEnabled) {
                    hintsIcon.draw(graphics);
                    best = bestScoreFreeHints;
                } else {
                    best = bestScoreFree;
                }
            }

            // The chosen best is drawn right-aligned at x 190, at the same height and with the
            // same digit frames as the 0 above.
            drawNumber(best, 190, 16, sheet, 42, 16);
            // helpSprite is non-null here, because update() creates it before setting helpState to
            // 1.
            if (helpState == 1) {
                helpSprite.draw(graphics);
            }
        if (rankingShown) {
            resultPanel.draw(graphics);

            // modeButtons 0 shows for modes 1 and 2 and modeButtons 1 for modes 3 and 4.
            // modeButtons 2 is added only for modes 1 and 3.
            if (selectedMode == 1 || selectedMode == 2) {
                modeButtons[0].draw(graphics);
            } else {
                modeButtons[1].draw(graphics);
            }

            if (selectedMode == 1 || selectedMode == 3) {
                modeButtons[2].draw(graphics);
            }


            if (selectedType == 1) {
                modeButtons[3].draw(graphics);
            } else {
                modeButtons[4].draw(graphics);
            }

            // The bound 8 matches the length of controlButtons, so every control is painted each
            // frame.
            for (int j = 0; j < 8; j++) {
                controlButtons[j].draw(graphics);
            }
        }
    }

	/**
	 * resume(), pause() and close() do no work, so the sprites and selections stay as they are
	 * across these calls.
	 */
	@Override
	public void resume() {
	}

	@Override
	public void pause() {
	}

	@Override
	public void close() {
	}
}
