/*
 * Loads a sprite sheet (an image split into frames, a table of cells that each pick a frame and an
 * offset, and rows grouping cells into sequences) and draws single cells through a Texture.
 * loadFromAssets reads the sheet file, its image and two sibling files synchronously, while
 * ensureLoaded, called first by drawAt, drawAtScaled and drawClipped, starts a background load
 * when nothing is loaded and later uploads the result as a one-frame sheet. Each draw path
 * resolves row and column to a cell, the cell to a frame, and positions the frame by the cell's
 * offset. It then sets colour and blend state, draws via Texture and restores white colour and
 * normal blending. The GL handle kept from the last load or upload is reused by draws and reset,
 * so those calls go through that same context.
 */
package game.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.opengles.GL10;

public class TileMap {

    private Context context;
    /**
     * Cells per row, indexed by row; a requested column is clamped to this minus one.
     */
    public int[] columnCounts;

    public int cachedX;

    public int cachedY;

    /**
     * Per-frame mask bytes from the cbm file, blockWidths[i] by blockHeights[i] bytes for frame i.
     */
    public byte[][] pixelData;

    /**
     * Number of entries in frameIndex, offsetX and offsetY.
     */
    public int cellCount;

    public int[] blockWidths;

    public int[] blockHeights;

    /**
     * Number of frames, which is the length of the src and frame size arrays.
     */
    public int frameCount;

    /**
     * Handed to BitmapLoader by ensureLoaded; the constructor sets all three to 0.
     */
    private int maxWidth;

    private int maxHeight;

    private int sampleSize;

    /**
     * Per-cell offset added to the draw position and also passed to Texture for the rotation
     * anchor.
     */
    public int[] offsetX;

    public int[] offsetY;

    /**
     * Frame size taken from the inclusive source rectangle as right - left + 1.
     */
    public int[] frameWidth;
    public int[] frameHeight;

    public Texture texture;

    /**
     * Count read from the cbm header; the mask loop runs over frameCount instead.
     */
    public int maskCount;

    public int rowCount;

    public boolean linearFilter;
    /**
     * Path of the loaded sheet, "Bitmap" after uploadBitmap, or empty when nothing is loaded;
     * ensureLoaded and reset test its length.
     */
    public String loadedPath;
    /**
     * Written by the loader thread's callback and read on the drawing thread by ensureLoaded.
     */
    public Bitmap loadedBitmap;
    private String assetName;
    /**
     * Keeps ensureLoaded from starting a second loader thread until reset clears it.
     */
    private boolean loadStarted;
    /**
     * Maps each cell to its frame number.
     */
    public int[] frameIndex;
    /**
     * Captured by loadFromAssets and uploadBitmap, then used by every draw and by reset.
     */
    private GL10 gl;
    /**
     * Index of each row's first cell, so row r, column c is cell rowStarts[r] + c.
     */
    public int[] rowStarts;

    /**
     * Inclusive source rectangle of each frame in image pixels.
     */
    public int[] srcLeft;

    public int[] srcTop;

    public int[] srcRight;

    public int[] srcBottom;
    /**
     * Pixel format copied to the texture before each upload.
     */
    private Bitmap.Config bitmapConfig;
    private boolean dirty;

    /**
     * Decodes an asset into a bitmap and returns null when the asset can't be opened; decodeStream
     * also yields null for data it can't decode.
     */
    private Bitmap loadBitmap(Context context, String s) {
        try (InputStream in = context.getAssets().open(s)) {
            return BitmapFactory.decodeStream(in);
        } catch(IOException io) {
            return null;
        }
    }

    /**
     * Draws frame at (left, top) plus the sprite's and game's offsets, subtracting the integer pan
     * for a visible sprite; while the game runs, a visible sprite whose bounds lie fully off
     * screen is skipped with false. When looping is false nothing is drawn and true is still
     * returned.
     */
    private boolean drawCellChecked(Game game, float left, float top, int frame, Sprite tileSprite) {
        float brightness = game.brightness * tileSprite.brightness;
        int framew = frameWidth[frame];
        int frameh = frameHeight[frame];

        // Clamps the sprite's progress to the row's last cell, whose offsets become the rotation
        // anchor; example: 4 columns and progress 6.7 give column 3.
        int rowIndex = Math.min((int) tileSprite.frameProgress, columnCounts[tileSprite.sequenceIndex] - 1);
        int idx = rowStarts[tileSprite.sequenceIndex] + rowIndex;
        tileSprite.currentFrame = frame;

        float xPos;
        if (tileSprite.looping) {
            float yPos;
            if (tileSprite.visible) {
                // skip sprites whose bounds lie entirely off screen
                if (game.running && (tileSprite.right - (int) game.panX < 0 || tileSprite.bottom - (int) game.panY < 0
                        || tileSprite.left - (int) game.panX >= game.screenWidth
                        || tileSprite.top - (int) game.panY >= game.screenHeight)) {
                    return false;
                }
                // Pan is truncated to an int before subtracting, so a fractional pan never moves
                // the sprite by part of a pixel.
                xPos = left - (int) game.panX + tileSprite.offsetX + game.offsetX;
                yPos = top - (int) game.panY + tileSprite.offsetY;
            } else {
                xPos = left + tileSprite.offsetX + game.offsetX;
                yPos = top + tileSprite.offsetY;
            }
            yPos += game.offsetY;
            // An inactive sprite ignores both brightness factors and draws at full brightness.
            if (!tileSprite.active) {
                brightness = 1.0F;
            }

            // Colour is premultiplied: RGB is alpha times brightness and A is alpha. Brightness is
            // the game's times the sprite's, or 1 when inactive. Layer 1 switches to additive
            // GL_ONE, GL_ONE. Layer 2 switches to GL_ONE_MINUS_SRC_ALPHA, GL_ONE.
            gl.glColor4f(tileSprite.alpha * brightness, tileSprite.alpha * brightness, tileSprite.alpha * brightness, tileSprite.alpha);
            if (tileSprite.layer == 1) {
                gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE);
            }
            if (tileSprite.layer == 2) {
                gl.glBlendFunc(GL10.GL_ONE_MINUS_SRC_ALPHA, GL10.GL_ONE);
            }

            if (!tileSprite.mirrored) {
                // Positions are cast to int, so the quad lands on whole pixels.
                texture.drawQuad(gl, (int) xPos, (int) yPos, srcLeft[frame], srcTop[frame],
                        framew, frameh, offsetX[idx], offsetY[idx], tileSprite.angle,
                        tileSprite.scaleX, tileSprite.scaleY);
            } else {
                texture.drawQuadMirrored(gl, (int) xPos, (int) yPos, srcLeft[frame], srcTop[frame],
                        framew, frameh, offsetX[idx], offsetY[idx], tileSprite.angle,
                        tileSprite.scaleX, tileSprite.scaleY);
            }

            // Restores white colour and the premultiplied GL_ONE, GL_ONE_MINUS_SRC_ALPHA blend so
            // later draws are not tinted or additive; layer 0 never changed the blend.
            gl.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
            if (tileSprite.layer >= 1) {
                gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
            }
        }
        return true;
    }

    /**
     * Same as drawCellChecked without the off-screen test, so a looping sprite is always drawn;
     * drawClipped uses it when the sprite is disabled or the game is not running.
     */
    private boolean drawCell(Game game, float left, float top, int frame, Sprite tileSprite) {
        float brightness = game.brightness * tileSprite.brightness;
        int framew = frameWidth[frame];
        int frameh = frameHeight[frame];

        int rowIndex = Math.min((int) tileSprite.frameProgress, columnCounts[tileSprite.sequenceIndex] - 1);
        int idx = rowStarts[tileSprite.sequenceIndex] + rowIndex;
        tileSprite.currentFrame = frame;

        float xPos;
        if (tileSprite.looping) {
            float yPos;
            if (tileSprite.visible) {
                xPos = left - (int) game.panX + tileSprite.offsetX + game.offsetX;
                yPos = top - (int) game.panY + tileSprite.offsetY;
            } else {
                xPos = left + tileSprite.offsetX + game.offsetX;
                yPos = top + tileSprite.offsetY;
            }
            yPos += game.offsetY;
            if (!tileSprite.active) {
                brightness = 1.0F;
            }

            gl.glColor4f(tileSprite.alpha * brightness, tileSprite.alpha * brightness, tileSprite.alpha * brightness, tileSprite.alpha);
            if (tileSprite.layer == 1) {
                gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE);
            }
            if (tileSprite.layer == 2) {
                gl.glBlendFunc(GL10.GL_ONE_MINUS_SRC_ALPHA, GL10.GL_ONE);
            }

            if (!tileSprite.mirrored) {
                texture.drawQuad(gl, (int) xPos, (int) yPos, srcLeft[frame], srcTop[frame],
                        framew, frameh, offsetX[idx], offsetY[idx], tileSprite.angle,
                        tileSprite.scaleX, tileSprite.scaleY);
            } else {
                texture.drawQuadMirrored(gl, (int) xPos, (int) yPos, srcLeft[frame], srcTop[frame],
                        framew, frameh, offsetX[idx], offsetY[idx], tileSprite.angle,
                        tileSprite.scaleX, tileSprite.scaleY);
            }

            gl.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
            if (tileSprite.layer >= 1) {
                gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
            }
        }
        return true;
    }

    /**
     * Does nothing once a sheet or bitmap is loaded; otherwise it starts one BitmapLoader thread
     * and, on each later call, uploads the bitmap that thread delivered, and that upload sets
     * loadedPath, which ends further calls.
     */
    private void ensureLoaded() {
        if (loadedPath.length() != 0) return;

        if (!loadStarted) {
            BitmapLoader loader = new BitmapLoader(assetName, maxWidth, maxHeight, sampleSize);
            loader.setLoadListener(new BitmapLoader.LoadListener() {
                @Override
                public void onLoaded(String s, Bitmap b) {
                    if (b != null) {
                        loadedBitmap = b;
                    }
                }
            });
            loader.setFailListener(new BitmapLoader.FailListener() {
                @Override
                public void onFailed(String s) {
                    // On failure the bitmap reference is dropped and reset runs, which only acts
                    // when something was already loaded.
                    if (loadedBitmap != null) {
                        loadedBitmap = null;
                    }
                    reset();
                }
            });
            // The decode runs off the calling thread; the bitmap reaches GL only on a later draw
            // through the check below.
            new Thread(loader).start();
            loadStarted = true;
        }

        if (loadedBitmap != null) {
            uploadBitmap(gl, context, loadedBitmap);
        }
    }

    /**
     * Draws one cell at screen position (x, y) with no pan applied. It returns
     * the frame drawn, or -1 when the row, cell or frame is out of range.
     */
    public int drawAt(Game game, int x, int y, int row, int column) {
        ensureLoaded();
        Sprite sprite = new Sprite();

        if (row >= 0 && row < rowCount) {
            // A negative column passes through min and is rejected by the index check.
            int index = rowStarts[row] + Math.min(column, columnCounts[row] - 1);
            // Only a cell index that passes this check is used to read frameIndex, and the frame
            // is checked against frameCount before it indexes the frame arrays.
            if (index >= 0 && index <= cellCount) {
                int frame = frameIndex[index];
                if (frame >= 0 && frame < frameCount) {
                    sprite.sheet = this;
                    sprite.posX = x;
                    sprite.posY = y;
                    sprite.sequenceIndex = row;
                    sprite.frameProgress = column;
                    // With visible false no pan is subtracted, so x and y act as screen
                    // coordinates.
                    sprite.visible = false;
                    sprite.currentFrame = frame;

                    float drawX;
                    float drawY;
                    if (!sprite.mirrored) {
                        // The cell offset places the frame's top-left relative to (x, y); a
                        // mirrored frame is reflected about x, so its left edge is x - (width +
                        // offsetX). Example: width 32, offsetX -16 and x 100 give 84 either way.
                        drawX = sprite.posX + offsetX[index];
                        drawY = sprite.posY + offsetY[index];
                    } else {
                        drawX = sprite.posX - (frameWidth[frame] + offsetX[index]);
                        drawY = sprite.posY + offsetY[index];
                    }

                    drawCellChecked(game, drawX, drawY, frame, sprite);
                    // drawCellChecked stored frame in currentFrame, so this returns the frame
                    // number.
                    return sprite.currentFrame;
                }
            }
        }
        return -1;
    }

    /**
     * Like drawAt, but it applies the transform and trims trimLeft and trimTop from the left and
     * top and cropRight and cropBottom from the right and bottom, as seen on screen.
     */
    public int drawAtScaled(Game game, int x, int y, int row, int column, float scaleX, float scaleY, float angle, float alpha, int layer,
                            boolean active, float brightness, boolean mirrored, int trimLeft, int trimTop, int cropRight, int cropBottom) {
        ensureLoaded();
        Sprite sprite = new Sprite();

        if (row >= 0 && row < rowCount) {
            int index = rowStarts[row] + Math.min(column, columnCounts[row] - 1);
            if (index >= 0 && index <= cellCount) {
                int frame = frameIndex[index];
                if (frame >= 0 && frame < frameCount) {
                    sprite.sheet = this;
                    sprite.posX = x;
                    sprite.posY = y;
                    sprite.sequenceIndex = row;
                    sprite.frameProgress = column;
                    // Unlike drawAt, every draw property comes from the arguments, and the four
                    // trims go on to drawCellOffset.
                    sprite.setScale(game, scaleX, scaleY);
                    sprite.angle = angle;
                    sprite.alpha = alpha;
                    sprite.layer = layer;
                    sprite.active = active;
                    sprite.brightness = brightness;
                    sprite.mirrored = mirrored;
                    sprite.visible = false;
                    sprite.currentFrame = frame;

                    float drawX;
                    float drawY;
                    if (!sprite.mirrored) {
                        drawX = sprite.posX + this.offsetX[index];
                        drawY = sprite.posY + this.offsetY[index];
                    } else {
                        drawX = sprite.posX - (frameWidth[frame] + this.offsetX[index]);
                        drawY = sprite.posY + this.offsetY[index];
                    }

                    drawCellOffset(game, drawX, drawY, frame, sprite, trimLeft, trimTop, cropRight, cropBottom);
                    return sprite.currentFrame;
                }
            }
        }
        return -1;
    }

    /**
     * Forgets the loaded sheet: zero counts make every draw's range check fail, clearing
     * loadStarted lets ensureLoaded start a fresh load, and the texture is deleted through the
     * handle from the last load; with loadedPath empty nothing happens.
     */
    public void reset() {
        if (loadedPath.length() > 0) {
            loadedPath = "";
            cachedY = -1;
            cachedX = -1;
            cellCount = 0;
            rowCount = 0;
            frameCount = 0;
            dirty = false;
            loadStarted = false;
            if (texture != null) {
                gl.glDeleteTextures(1, texture.textureIds, 0);
            }
        }
    }

    /**
     * Starts empty, with loadedPath empty and all counts zero, so draws return early or -1 until a
     * sheet or bitmap has been loaded.
     */
    public TileMap() {
        maxWidth = 0;
        maxHeight = 0;
        sampleSize = 0;
        bitmapConfig = Bitmap.Config.ARGB_8888;
        frameCount = 0;
        cellCount = 0;
        rowCount = 0;
        cachedY = -1;
        cachedX = -1;
        texture = new Texture();
        loadedPath = "";
        linearFilter = true;
        loadedBitmap = null;
        assetName = null;
    }

    /**
     * Draws the sprite's current cell after storing its inclusive scaled bounds in left, top,
     * right and bottom. With a clip rectangle it draws only the part inside it through
     * drawAtScaled; otherwise enabled sprites in a running game take the culled path and the rest
     * the plain one. An invalid row, cell or frame returns without drawing or touching the bounds.
     */
    public void drawClipped(Game game, Sprite sprite) {
        ensureLoaded();
        if (sprite.sequenceIndex < 0 || sprite.sequenceIndex >= rowCount) return;
        int idx = Math.min((int) sprite.frameProgress, columnCounts[sprite.sequenceIndex] - 1);
        int cellIndex = rowStarts[sprite.sequenceIndex] + idx;
        if (cellIndex < 0 || cellIndex > cellCount) return;
        int frame = frameIndex[cellIndex];
        if (frame < 0 || frame >= frameCount) return;
        // Set before any drawing, so the resolved frame is recorded even when the clip test below
        // skips the draw.
        sprite.currentFrame = frame;
        float yPos;
        float xPos;
        if (!sprite.mirrored) {
            xPos = sprite.posX + offsetX[cellIndex];
            yPos = sprite.posY + offsetY[cellIndex];
            // Bounds scale the offset and size around posX, posY, while the draw position uses the
            // unscaled offset because Texture scales around that point; example: posX 100, offsetX
            // -16, width 32 and scaleX 2 give left 68 and right 131.
            sprite.left = (int) (sprite.posX + offsetX[cellIndex] * sprite.scaleX);
            sprite.top = (int) (sprite.posY + offsetY[cellIndex] * sprite.scaleY);
        } else {
            xPos = sprite.posX - (frameWidth[frame] + offsetX[cellIndex]);
            yPos = sprite.posY + offsetY[cellIndex];
            sprite.left = (int) (sprite.posX - (offsetX[cellIndex] + frameWidth[frame]) * sprite.scaleX);
            sprite.top = (int) (sprite.posY + offsetY[cellIndex] * sprite.scaleY);
        }

        // Subtracting 1 makes right and bottom inclusive pixel coordinates.
        sprite.right = (int) (sprite.left + frameWidth[frame] * sprite.scaleX - 1.0F);
        sprite.bottom = (int) ((sprite.top + frameHeight[frame] * sprite.scaleY) - 1.0F);
        // A non-zero value in any of the four clip fields turns the clip rectangle on.
        if (sprite.clipLeft != 0 || sprite.clipTop != 0 || sprite.clipRight != 0 || sprite.clipBottom != 0) {
            sprite.updateFrame(game);
            int panX = (int) game.panX;
            int panY = (int) game.panY;
            if (sprite.visible) {
                panX = 0;
                panY = 0;
            }
            // Screen rectangle of the scaled frame; how far it reaches past each clip edge becomes
            // the trim. Example: screenLeft 60 with clipLeft 70 trims 10 from the left, while a
            // screenRight inside clipRight trims 0.
            int screenLeft = (int) (sprite.left - panX + sprite.offsetX);
            int screenTop = (int) (sprite.top - panY + sprite.offsetY);
            int screenRight = (int) (sprite.right - panX + sprite.offsetX);
            int screenBottom = (int) (sprite.bottom - panY + sprite.offsetY);
            // draw only the part of the frame inside the clip rectangle
            if (sprite.right >= sprite.clipLeft && sprite.bottom >= sprite.clipTop && sprite.left <= sprite.clipRight &&
                    sprite.top <= sprite.clipBottom && sprite.looping) {
                // The position passed already has pan and sprite offset applied, and
                // drawAtScaled's own sprite is not visible, so drawCellOffset subtracts no pan
                // again; the column passed is the clamped idx.
                drawAtScaled(game, (int) (sprite.posX - panX + sprite.offsetX), (int) (sprite.posY - panY + sprite.offsetY),
                        sprite.sequenceIndex, idx, sprite.scaleX, sprite.scaleY, sprite.angle, sprite.alpha,
                        sprite.layer, sprite.active, sprite.brightness, sprite.mirrored, Math.max(0, sprite.clipLeft - screenLeft),
                        Math.max(0, sprite.clipTop - screenTop), Math.max(0, screenRight - sprite.clipRight),
                        Math.max(0, screenBottom - sprite.clipBottom));
            }
        } else if (sprite.enabled && game.running) {
            drawCellChecked(game, xPos, yPos, frame, sprite);
        } else {
            drawCell(game, xPos, yPos, frame, sprite);
        }
    }

    /**
     * Makes bitmap the whole sheet, with one frame covering the image and one cell and one row,
     * and a cell offset that centres the image on the draw position. Texture.upload recycles the
     * bitmap. Example: a 64 by 48 image gets offsets -32 and -24, and a width of 33 gets -16 since
     * integer division truncates toward zero.
     */
    public void uploadBitmap(GL10 gl, Context context, Bitmap bitmap) {
        this.gl = gl;
        cachedX = -1;
        texture.linearFilter = linearFilter;
        texture.config = bitmapConfig;
        texture.upload(gl, context, bitmap);
        // A non-empty loadedPath marks the map as loaded, which stops ensureLoaded from loading
        // again.
        loadedPath = "Bitmap";
        frameCount = 1;
        srcLeft = new int[frameCount];
        srcTop = new int[frameCount];
        srcRight = new int[frameCount];
        srcBottom = new int[frameCount];
        frameWidth = new int[frameCount];
        frameHeight = new int[frameCount];
        srcTop[0] = srcLeft[0] = 0;
        srcBottom[0] = texture.imageHeight - 1;
        srcRight[0] = texture.imageWidth - 1;
        frameHeight[0] = texture.imageHeight;
        frameWidth[0] = texture.imageWidth;
        cellCount = 1;
        frameIndex = new int[cellCount];
        offsetX = new int[cellCount];
        offsetY = new int[cellCount];
        frameIndex[0] = 0;
        offsetX[0] = -frameWidth[0] / 2;
        offsetY[0] = -frameHeight[0] / 2;
        rowCount = 1;
        columnCounts = new int[rowCount];
        rowStarts = new int[rowCount];
        columnCounts[0] = 1;
        rowStarts[0] = 0;
    }

    /**
     * Trims offX and offY from the source rectangle and shifts the destination by the same amount.
     * A 32-wide frame with offX 4 and cropRight 6 draws 22 px starting at srcLeft + 4, or at
     * srcLeft + 6 when mirrored, since the screen's left edge then shows the frame's right side.
     */
    public boolean drawCellOffset(Game game, float left, float top, int frame, Sprite tileSprite, int offX, int offY, int cropRight, int cropBottom) {
        // The trimmed quad starts offX right and offY down from the untrimmed position, so the
        // part that remains stays where it would be without trimming.
        float x_left = left + offX;
        float y_left = top + offY;
        int framew = frameWidth[frame];
        float brightness = game.brightness * tileSprite.brightness;
        int frameh = frameHeight[frame];
        int rowIndex = Math.min((int) tileSprite.frameProgress, columnCounts[tileSprite.sequenceIndex] - 1);
        int idx = rowStarts[tileSprite.sequenceIndex] + rowIndex;
        tileSprite.currentFrame = frame;
        float xPos, yPos;
        if (tileSprite.looping) {
            // A visible sprite is culled against the screen after pan only while the game runs,
            // and a non-visible one against the raw screen rectangle whether or not it runs; both
            // return false, while a non-looping sprite draws nothing yet returns true.
            if (tileSprite.visible) {
                if (game.running && (tileSprite.right - (int) game.panX < 0 || tileSprite.bottom - (int) game.panY < 0
                        || tileSprite.left - (int) game.panX >= game.screenWidth
                        || tileSprite.top - (int) game.panY >= game.screenHeight)) {
                    return false;
                }
                xPos = x_left + game.offsetX - (int) game.panX;
                yPos = y_left + game.offsetY - (int) game.panY;

            } else {
                if (tileSprite.right < 0 || tileSprite.bottom < 0 || tileSprite.left >= game.screenWidth) {
                    return false;
                }
                if (tileSprite.top >= game.screenHeight) {
                    return false;
                }

                xPos = x_left + game.offsetX;
                yPos = y_left + game.offsetY;
            }

            if (!tileSprite.active) {
                brightness = 1.0F;
            }
            gl.glColor4f(tileSprite.alpha * brightness, tileSprite.alpha * brightness, tileSprite.alpha * brightness, tileSprite.alpha);
            if (tileSprite.layer == 1) {
                gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE);
            }

            if (tileSprite.layer == 2) {
                gl.glBlendFunc(GL10.GL_ONE_MINUS_SRC_ALPHA, GL10.GL_ONE);
            }

            if (!tileSprite.mirrored) {
                texture.drawQuad(gl, (int) xPos, (int) yPos, srcLeft[frame] + offX, srcTop[frame] + offY,
                        framew - (offX + cropRight), frameh - (offY + cropBottom), offsetX[idx], offsetY[idx],
                        tileSprite.angle, tileSprite.scaleX, tileSprite.scaleY);
            } else {
                texture.drawQuadMirrored(gl, (int) xPos, (int) yPos, srcLeft[frame] + cropRight, srcTop[frame] + offY,
                        framew - (offX + cropRight), frameh - (offY + cropBottom), offsetX[idx], offsetY[idx],
                        tileSprite.angle, tileSprite.scaleX, tileSprite.scaleY);
            }

            gl.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
            if (tileSprite.layer >= 1) {
                gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
            }

            return true;
        }

        return true;
    }

    /**
     * Loads a sheet from three asset files sharing a base name (the frame table, an ani cell and
     * row table, and a cbm mask table) plus the image named in the frame table, replacing whatever
     * was loaded. Returns false only when path is already loaded; success and any IOException both
     * return true, and after an IOException loadedPath still holds path.
     */
    public boolean loadFromAssets(GL10 gl, Context context, String path) {
        try {
            this.gl = gl;
            // folder prefix used to locate the sheet image
            String folder = "";
            // The folder is everything up to the first slash plus the slash, so "a/b/c.x" gives
            // "a/"; a path without a slash gets no prefix.
            if (path.indexOf("/") >= 0) {
                folder = String.copyValueOf(path.toCharArray(), 0, path.indexOf("/")).concat("/");
            }
            if (loadedPath.equals(path)) {
                return false;
            }
            // reset runs before loadedPath changes, while it still holds the old path, so the old
            // texture is deleted and the counts cleared first.
            reset();
            loadedPath = path;
            InputStream is = context.getAssets().open(path);
            // The buffer is sized by available() and filled with a single read.
            byte[] bytes = new byte[is.available()];
            is.read(bytes);
            is.close();
            // the image name is a zero-terminated string of at most 20 bytes; an empty file has none
            int idx = 0;
            while (idx < 20 && idx < bytes.length && bytes[idx] != 0) {
                idx++;
            }
            byte[] bmpNameBytes = new byte[idx];
            System.arraycopy(bytes, 0, bmpNameBytes, 0, idx);
            // Decoded with the platform default charset.
            String bmpName = new String(bmpNameBytes);
            if (bytes.length > 0) {
                // Layout: the 20-byte name field, a frame count at byte 20, then 16 bytes per
                // frame holding left, top, right and bottom, so frame i starts at 24 + 16 * i.
                frameCount = ByteUtils.readInt(bytes, 20);
                int bytePos = 24;
                srcLeft = new int[frameCount];
                srcTop = new int[frameCount];
                srcRight = new int[frameCount];
                srcBottom = new int[frameCount];
                frameWidth = new int[frameCount];
                frameHeight = new int[frameCount];
                Bitmap bmp = loadBitmap(context, folder + bmpName);
                for (int i = 0; i < frameCount; i++) {
                    srcLeft[i] = ByteUtils.readInt(bytes, bytePos);
                    bytePos += 4;
                    srcTop[i] = ByteUtils.readInt(bytes, bytePos);
                    bytePos += 4;
                    srcRight[i] = ByteUtils.readInt(bytes, bytePos);
                    bytePos += 4;
                    srcBottom[i] = ByteUtils.readInt(bytes, bytePos);
                    bytePos += 4;
                    // Edges are inclusive, so left 0 and right 31 give width 32.
                    frameWidth[i] = srcRight[i] - srcLeft[i] + 1;
                    frameHeight[i] = srcBottom[i] - srcTop[i] + 1;
                }

                // Filter and config are copied to the texture before upload, which reads them.
                texture.linearFilter = linearFilter;
                texture.config = bitmapConfig;
                texture.upload(this.gl, context, bmp);
                if (bmp != null) {
                    bmp.recycle();
                }

                // animation data lives in a file with the extension replaced by "ani"
                char[] ch = path.toCharArray();
                // Overwrites the three characters after the first dot in the whole path, folder
                // included, so "a/b.xyz" becomes "a/b.ani"; the path needs at least three
                // characters after that dot.
                for (int i = 0; i < path.length(); i++) {
                    if (ch[i] == '.') {
                        ch[i + 1] = 'a';
                        ch[i + 2] = 'n';
                        i += 3;
                        ch[i] = 'i';
                        break;
                    }
                }
                String aniPath = String.copyValueOf(ch);
                InputStream  input = context.getAssets().open(aniPath);
                byte[] arr = new byte[input.available()];
                input.read(arr);
                input.close();
                if (arr.length > 0) {
                    // A leading "VER2.0" tag moves the data start to byte 6 and adds 8 skipped
                    // bytes to each 12-byte cell record; without the tag the data starts at 0.
                    bytePos = 6;
                    String vers = ByteUtils.readString(arr, 0, 6);
                    if (!vers.equals("VER2.0")) {
                        bytePos = 0;
                    }
                    // Example: a tagged file with 3 cells has the count at 6, cell records at 10,
                    // 30 and 50, and the row count at 70.
                    cellCount = ByteUtils.readInt(arr, bytePos);
                    frameIndex = new int[cellCount];
                    offsetX = new int[cellCount];
                    offsetY = new int[cellCount];
                    bytePos += 4;
                    for (int i = 0; i < cellCount; i++) {
                        frameIndex[i] = ByteUtils.readInt(arr, bytePos);
                        bytePos += 4;
                        offsetX[i] = ByteUtils.readInt(arr, bytePos);
                        bytePos += 4;
                        offsetY[i] = ByteUtils.readInt(arr, bytePos);
                        bytePos += 4;
                        if (vers.equals("VER2.0")) {
                            bytePos += 8;
                        }
                    }
                    // Each row record is 8 bytes, its cell count followed by its first cell index.
                    rowCount = ByteUtils.readInt(arr, bytePos);
                    bytePos += 4;
                    columnCounts = new int[rowCount];
                    rowStarts = new int[rowCount];
                    for (int i = 0; i < rowCount; i++) {
                        columnCounts[i] = ByteUtils.readInt(arr, bytePos);
                        bytePos += 4;
                        rowStarts[i] = ByteUtils.readInt(arr, bytePos);
                        bytePos += 4;
                    }
                }

                // per-frame mask data lives in a file with the extension replaced by "cbm"
                char[] ch2 = path.toCharArray();
                for (int i = 0; i < path.length(); i++) {
                    if (ch2[i] == '.') {
                        ch2[i + 1] = 'c';
                        ch2[i + 2] = 'b';
                        i += 3;
                        ch2[i] = 'm';
                        break;
                    }
                }
                String cbmPath = String.copyValueOf(ch2);
                InputStream  mask = context.getAssets().open(cbmPath);
                byte[] maskbuf = new byte[mask.available()];
                mask.read(maskbuf);
                mask.close();
                if (maskbuf.length > 0) {
                    // Mask records are read once per sheet frame, each as width, height and width
                    // * height bytes.
                    maskCount = ByteUtils.readInt(maskbuf, 0);
                    int cursor = 4;
                    blockWidths = new int[frameCount];
                    blockHeights = new int[frameCount];
                    pixelData = new byte[frameCount][];
                    for (int i = 0; i < frameCount; i++) {
                        blockWidths[i] = ByteUtils.readInt(maskbuf, cursor);
                        cursor += 4;
                        blockHeights[i] = ByteUtils.readInt(maskbuf, cursor);
                        cursor += 4;
                        // Example: an 8 by 4 mask takes 32 bytes, so the cursor moves 8 + 32 = 40
                        // past the record start.
                        int pixNumber = blockWidths[i] * blockHeights[i];
                        pixelData[i] = new byte[pixNumber];
                        System.arraycopy(maskbuf, cursor, pixelData[i], 0, pixNumber);
                        cursor += pixNumber;
                    }
                }
            }
            dirty = false;
            return true;
        } catch(IOException ex) {
            return true;
        }
    }
}
