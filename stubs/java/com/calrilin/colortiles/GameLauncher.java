/*
 * Drives BasicActivity under Robolectric as a JUnit test, calling the renderer's surface and frame
 * callbacks itself on the test thread with a fixed 480 by 800 surface, rather than leaving them to
 * a GL thread. Each step from the steps system property becomes touch, key, lifecycle or dialog
 * input. The main looper is then advanced, HTTP workers are waited for and frames are drawn,
 * before describe() prints the scene name, the sprites recognised from the recorded quads, the
 * tile grid, numbers read from digit sprites, new sounds, toasts, dialogs and the ranking table.
 */
package com.calrilin.colortiles;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;

import com.calrilin.framework.Scene;

import game.render.TileMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (a stand-in for the device): runs BasicActivity under Robolectric and does the GL
 * thread's part through RecordingGL, a frame after each step. Steps, comma separated, come from
 * -Dsteps: tap X Y, back, wait SECONDS, pause SECONDS, name TEXT. After each step it prints what
 * the frame shows, read back from the quads drawn.
 */
@RunWith(RobolectricTestRunner.class)
public class GameLauncher {
    static final String[] NAMES = ("-,t,t,t,t,t,t,t,t,t,START,START*,HELP,HELP*,SOUND-off,SOUND-on,-,d,d,d,d,d,d,d,d,d,d,"
            + "TIME-UP,deco,deco,combo-bar,COMBO,d,d,d,d,d,d,d,d,d,d,d,d,d,d,d,d,d,d,d,d,HINT-on,HINT-off,hint-cursor,"
            + "hints-icon,paused-icon,60s-on,60s-off,120s-icon,logo,RANK,RANK*,panel,mode-60s,mode-120s,mode-hints,"
            + "ALL,WEEK,MODE1,MODE2,MODE3,MODE4,TYPE1,TYPE2,PREV,NEXT").split(",");

    public ActivityController<BasicActivity> controller;
    public BasicActivity activity;
    public final RecordingGL gl = new RecordingGL();
    public ScoreServer server;
    private int toasts;

    @Test
    public void play() {
        System.out.println(start());
        for (String step : System.getProperty("steps", "").split(",")) {
            if (!step.trim().isEmpty()) {
                System.out.println("> " + step.trim() + "\n" + step(step.trim()));
            }
        }
    }

    public String start() {
        try {
            server = ScoreServer.start();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        controller = Robolectric.buildActivity(BasicActivity.class).setup();
        activity = controller.get();
        activity.renderer.onSurfaceCreated(gl.gl, null);
        activity.renderer.onSurfaceChanged(gl.gl, 480, 800);
        frame();
        return describe();
    }

    public String step(String step) {
        String[] words = step.split("\\s+", 2);
        switch (words[0]) {
            case "tap": {
                String[] xy = words[1].trim().split("\\s+");
                touch(MotionEvent.ACTION_DOWN, Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
                touch(MotionEvent.ACTION_UP, Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
                break;
            }
            case "back":
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                break;
            case "wait":
                // Frames every 50 ms of the game clock.
                for (long ms = (long) (Double.parseDouble(words[1]) * 1000); ms > 0; ms -= 50) {
                    // Frames are not drawn continuously here: a wait draws one frame per slice of
                    // at most 50 ms. A 1.2 s wait gives 1200 ms, so 24 frames.
                    ShadowLooper.idleMainLooper(Math.min(ms, 50), TimeUnit.MILLISECONDS);
                    frame();
                }
                break;
            case "pause":
                controller.pause();
                ShadowLooper.idleMainLooper((long) (Double.parseDouble(words[1]) * 1000), TimeUnit.MILLISECONDS);
                controller.resume();
                break;
            case "name": {
                // Opens the dialog through the menu's name button when it is not open yet.
                if (ShadowAlertDialog.getLatestAlertDialog() == null || !ShadowAlertDialog.getLatestAlertDialog().isShowing()) {
                    activity.nameButton.performClick();
                    ShadowLooper.idleMainLooper();
                }
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                EditText input = findEditText(dialog.getWindow().getDecorView());
                input.setText(words.length > 1 ? words[1] : "");
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                break;
            }
            default:
                throw new IllegalArgumentException("unknown step: " + step);
        }
        if (!words[0].equals("wait")) {
            // A person's input takes a frame's time.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        // The scene takes the input in a frame, the main thread its messages and answers, and
        // the next frame shows the outcome.
        frame();
        settle();
        frame();
        return describe();
    }

    private static EditText findEditText(android.view.View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEditText(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private void touch(int action, float x, float y) {
        // Game coordinates back to view pixels, through the scale the view copied.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x / activity.surfaceView.scaleX, y / activity.surfaceView.scaleY, 0);
        activity.surfaceView.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Runs main-thread work until no HTTP worker is left, so answers have arrived. */
    public void settle() {
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            boolean busy = false;
            for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
                for (StackTraceElement element : entry.getValue()) {
                    busy |= element.getClassName().startsWith("com.belsara.network.http");
                }
                busy |= entry.getValue().length == 0 && entry.getKey().getName().startsWith("Thread-") && entry.getKey().isAlive();
            }
            if (!busy) break;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }
        ShadowLooper.idleMainLooper();
    }

    public void frame() {
        gl.quads.clear();
        activity.renderer.onDrawFrame(gl.gl);
    }

    /** Sound ids played since the last call. */
    public List<Integer> soundsPlayed() {
        List<Integer> ids = new ArrayList<>();
        try {
            Field field = SoundManager.class.getDeclaredField("soundPool");
            field.setAccessible(true);
            android.media.SoundPool pool = (android.media.SoundPool) field.get(SoundManager.getInstance());
            for (int i = 0; i < BasicActivity.SOUNDS.length; i++) {
                if (shadowOf(pool).wasResourcePlayed(BasicActivity.SOUNDS[i])) ids.add(i + 1);
            }
            shadowOf(pool).clearPlayed();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return ids;
    }

    public String describe() {
        Scene scene = activity.gameContext.scene;
        StringBuilder out = new StringBuilder("scene " + scene.getClass().getSimpleName());
        TileMap atlas = activity.gameContext.spriteSheet;
        char[][] grid = new char[15][11];
        for (char[] row : grid) java.util.Arrays.fill(row, '.');
        TreeMap<String, TreeMap<Integer, Integer>> digits = new TreeMap<>();
        StringBuilder shows = new StringBuilder();
        for (RecordingGL.Quad quad : gl.quads) {
            if (quad.texture != atlas.texture.textureIds[0]) {
                shows.append(" HOW-TO-PLAY");
                continue;
            }
            int row = rowOf(atlas, Math.round(quad.u * atlas.texture.texWidth), Math.round(quad.v * atlas.texture.texHeight));
            int x = Math.round(quad.x), y = Math.round(quad.y);
            if (row >= 1 && row <= 9) {
                if (!quad.transformed && (x - 21) % 40 == 0 && (y - 81) % 40 == 0 && x >= 21 && x <= 421 && y >= 81 && y <= 641) {
                    grid[(y - 81) / 40][(x - 21) / 40] = (char) ('0' + row - 1);
                }
            } else if (row >= 17 && row <= 26 || row >= 32 && row <= 51) {
                int base = row >= 42 ? 42 : row >= 32 ? 32 : 17;
                digits.computeIfAbsent(base + "/" + y, k -> new TreeMap<>()).put(x, row - base);
            } else if (row >= 0 && !NAMES[row].equals("-")) {
                shows.append(' ').append(NAMES[row]);
            }
        }
        for (Map.Entry<String, TreeMap<Integer, Integer>> entry : digits.entrySet()) {
            int base = Integer.parseInt(entry.getKey().split("/")[0]);
            int y = Integer.parseInt(entry.getKey().split("/")[1]);
            int spacing = base == 17 ? 36 : 16;
            String number = "";
            int last = Integer.MIN_VALUE;
            for (Map.Entry<Integer, Integer> digit : entry.getValue().entrySet()) {
                if (last != Integer.MIN_VALUE && digit.getKey() - last != spacing) {
                    out.append(label(base, y, last + spacing)).append(number);
                    number = "";
                }
                number += digit.getValue();
                last = digit.getKey();
            }
            out.append(label(base, y, last + spacing)).append(number);
        }
        if (activity.nameButton.getVisibility() == android.view.View.VISIBLE) shows.append(" NAME-button");
        out.append("\nshows").append(shows);
        if (activity.isFinishing()) out.append("\nfinished");
        if (scene instanceof GameScreen) {
            out.append("\ngrid");
            for (char[] row : grid) out.append("\n  ").append(row);
        }
        List<Integer> sounds = soundsPlayed();
        if (!sounds.isEmpty()) out.append("\nsounds ").append(sounds);
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            out.append("\ntoast ").append(ShadowToast.getTextOfLatestToast());
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("\ndialog ").append(shadowOf(dialog).getTitle());
        }
        if (activity.scoreBoard != null) {
            out.append("\nranking");
            for (int i = 0; i < 12; i++) {
                out.append("\n  ").append(activity.scoreBoard.texts[i][0].getText()).append(" | ")
                        .append(activity.scoreBoard.texts[i][1].getText()).append(" | ")
                        .append(activity.scoreBoard.texts[i][2].getText());
            }
        }
        return out.toString();
    }

    private static String label(int base, int y, int right) {
        if (base == 17) return "  result ";
        if (base == 32) return "  combo ";
        if (y == 16 && right == 380) return "  score ";
        if (y == 16 && right == 465) return "  time ";
        if (y == 16 && right == 190) return "  best ";
        return "  number@" + right + "," + y + " ";
    }

    private static int rowOf(TileMap sheet, int srcX, int srcY) {
        for (int row = 0; row < sheet.rowCount; row++) {
            int frame = sheet.frameIndex[sheet.rowStarts[row]];
            if (sheet.srcLeft[frame] == srcX && sheet.srcTop[frame] == srcY) return row;
        }
        return -1;
    }
}
