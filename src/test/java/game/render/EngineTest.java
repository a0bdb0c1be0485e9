/*
 * Tests the game.render sprite code and ObjectPool on their own, with no scene involved. TileMap
 * sheets load from the app's atlas.spr into a RecordingGL, and each draw is checked through the
 * single quad it records: its screen x and y, and u times the 1024-wide texture to get source
 * pixels. A 480 by 800 Game gives the screen bounds for culling. Other tests cover an empty sheet
 * from a built APK, bitmap upload and loading, pooling and little-endian reads.
 */
package game.render;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ApkAssets;
import android.content.res.AssetManager;
import android.graphics.Bitmap;

import com.calrilin.colortiles.RecordingGL;
import com.calrilin.framework.ObjectPool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The sprite engine as a library, drawn through a recording GL10. */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {
    final Context context = RuntimeEnvironment.getApplication();
    final RecordingGL gl = new RecordingGL();
    final Game game = new Game(480, 800);

    TileMap atlas() {
        TileMap sheet = new TileMap();
        // The first load of a file returns true; loading it again on the same sheet returns false.
        assertTrue(sheet.loadFromAssets(gl.gl, context, "atlas.spr"));
        return sheet;
    }

    RecordingGL.Quad onlyQuad() {
        assertEquals(1, gl.quads.size());
        // Removing the quad empties the list, so a later isEmpty check shows the next draw
        // recorded nothing.
        return gl.quads.remove(0);
    }

    Sprite sprite(TileMap sheet, int row, float x, float y) {
        Sprite sprite = new Sprite();
        // Places the row at (x, y); every other setup argument is 0 in these tests.
        sprite.setup(sheet, 0, 0, x, y, row, 0);
        return sprite;
    }

    @Test
    public void sheetLoadsFromAssetsAndDrawsItsCells() throws Exception {
        TileMap sheet = atlas();
        assertFalse(sheet.loadFromAssets(gl.gl, context, "atlas.spr"));
        assertEquals(77, sheet.frameCount);
        assertEquals(77, sheet.rowCount);
        assertEquals(40, sheet.frameWidth[1]);
        // Row 1 is 40 wide with offset -20, so drawing at x 100 puts its left edge at 80; y 200
        // likewise gives 180.
        assertEquals(-20, sheet.offsetX[1]);
        assertEquals(77, sheet.blockWidths.length);
        assertEquals(1024, sheet.texture.texWidth);
        assertEquals(2048, sheet.texture.texHeight);
        assertEquals(1, sheet.drawAt(game, 100, 200, 1, 5));
        RecordingGL.Quad quad = onlyQuad();
        assertEquals(80, quad.x, 0);
        assertEquals(180, quad.y, 0);
        // u is normalised to the texture width, so u × 1024 recovers the frame's source x.
        assertEquals(sheet.srcLeft[1], quad.u * 1024, 0.01);
        // Rows outside 0 to 76 return -1 and draw nothing, where drawing row 1 returned 1.
        assertEquals(-1, sheet.drawAt(game, 0, 0, 77, 0));
        assertEquals(-1, sheet.drawAt(game, 0, 0, -1, 0));
        assertTrue(gl.quads.isEmpty());
        // An empty sheet file loads as a sheet with no rows.
        File apk = File.createTempFile("empty", ".apk");
        // The archive holds one empty entry, and it is served through a ContextWrapper whose
        // getAssets returns the AssetManager built from it.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
            out.putNextEntry(new ZipEntry("assets/empty.spr"));
        }
        AssetManager assets = new AssetManager.Builder().addApkAssets(ApkAssets.loadFromPath(apk.getPath())).build();
        sheet = new TileMap();
        assertTrue(sheet.loadFromAssets(gl.gl, new ContextWrapper(context) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        }, "empty.spr"));
        assertEquals(0, sheet.rowCount);
    }

    @Test
    public void clipRectangleTrimsWhatIsDrawn() {
        TileMap sheet = atlas();
        Sprite tile = sprite(sheet, 1, 100, 100); // spans 80..119
        tile.clipLeft = 90;
        tile.clipTop = 0;
        tile.clipRight = 110;
        tile.clipBottom = 1000;
        tile.draw(game);
        RecordingGL.Quad quad = onlyQuad();
        assertEquals(90, quad.x, 0);
        // Clipping the left to 90 cuts 10 pixels off the tile's 80..119, so x and the source start
        // both move by 10.
        assertEquals(sheet.srcLeft[1] + 10, quad.u * 1024, 0.01);
        tile.clipRight = 50;
        tile.draw(game);
        // A right clip of 50 lies left of the tile's start at 80, so nothing is drawn.
        assertTrue(gl.quads.isEmpty());
        // Row 1 drawn at 100 with these clip values starts 4 pixels in from 80, with the source
        // shifted by the same 4.
        assertEquals(1, sheet.drawAtScaled(game, 100, 100, 1, 0, 1, 1, 0, 1, 0, true, 1, false, 4, 0, 6, 0));
        quad = onlyQuad();
        assertEquals(84, quad.x, 0);
        assertEquals(sheet.srcLeft[1] + 4, quad.u * 1024, 0.01);
        Sprite bar = sprite(sheet, 30, 400, 100); // mirrored: spans 100..399, its right end on the left
        bar.mirrored = true;
        bar.clipLeft = 150;
        bar.clipRight = 300;
        bar.clipBottom = 1000;
        bar.draw(game);
        quad = onlyQuad();
        assertTrue(quad.mirrored);
        assertEquals(150, quad.x, 0);
        // Mirrored, the source runs right to left on screen, so cutting 301..399 (99 pixels) skips
        // the first 99 source pixels; the cut at 150 trims the source's far end.
        assertEquals(sheet.srcLeft[30] + 99, quad.u * 1024, 0.01);
    }

    @Test
    public void mirroredSpritesFlipTheirAnchorAndOffscreenOnesAreCulled() {
        TileMap sheet = atlas();
        Sprite bar = sprite(sheet, 30, 400, 100); // 300 wide, anchored at its left edge
        bar.draw(game);
        // Unmirrored, the 300-wide bar starts at its x of 400; mirrored, it extends left to 100
        // and left follows.
        assertEquals(400, onlyQuad().x, 0);
        bar.mirrored = true;
        bar.draw(game);
        assertEquals(100, onlyQuad().x, 0);
        assertEquals(100, bar.left);
        Sprite tile = sprite(sheet, 1, 600, 100);
        tile.draw(game);
        // Row 1 at 600 spans 580..619, past the 480-wide game, so it is culled while running and
        // drawn once running is false.
        assertTrue(gl.quads.isEmpty());
        game.running = false;
        tile.draw(game);
        assertEquals(580, onlyQuad().x, 0);
    }

    @Test
    public void spriteBoundsFollowScaleAndAreInclusive() {
        Sprite tile = sprite(atlas(), 1, 100, 100);
        // Scale 2 doubles the 40 width to 80 and the -20 offset to -40: left is 60 and right is 60
        // + 80 - 1 = 139, inclusive.
        tile.setScale(game, 2, 2);
        assertEquals(80, tile.drawWidth, 0);
        assertEquals(60, tile.left);
        assertEquals(139, tile.right);
        assertEquals(80, tile.getWidth());
        // (60, 139) is a corner of the tile and counts as inside; x 140 is one past the right
        // edge.
        assertTrue(tile.containsPoint(60, 139));
        assertFalse(tile.containsPoint(140, 100));
        tile.setScale(game, -1, 1);
        // A negative scale is stored as 0.
        assertEquals(0, tile.scaleX, 0);
    }

    @Test
    public void uploadedBitmapIsOneCentredFrameOnAPowerOfTwoTexture() {
        TileMap sheet = new TileMap();
        sheet.uploadBitmap(gl.gl, context, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        // A 64 by 48 bitmap becomes frame 0 centred on its anchor, with offsets -32 and -24 and an
        // inclusive right edge of 63. Its 48 rows sit on a 64-high texture.
        assertEquals(-32, sheet.offsetX[0]);
        assertEquals(-24, sheet.offsetY[0]);
        assertEquals(63, sheet.srcRight[0]);
        assertEquals(64, sheet.texture.texHeight);
        assertEquals(0, sheet.drawAt(game, 100, 100, 0, 0));
        RecordingGL.Quad quad = onlyQuad();
        // 100 - 32 = 68 and 100 - 24 = 76.
        assertEquals(68, quad.x, 0);
        assertEquals(76, quad.y, 0);
    }

    @Test
    public void bitmapLoaderReportsTheImageOrTheFailure() throws Exception {
        File file = File.createTempFile("image", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        List<Object> results = new ArrayList<>();
        for (String path : new String[] {file.getPath(), null}) {
            // run() is called directly, so loading happens on the test thread. The real file
            // reports width 8 through the load listener, and the null path reports through the
            // fail listener with its null name.
            BitmapLoader loader = new BitmapLoader(path, 0, 0, 1);
            loader.setLoadListener((name, bitmap) -> results.add(bitmap.getWidth()));
            loader.setFailListener(name -> results.add("failed " + name));
            loader.run();
        }
        assertEquals(List.of(8, "failed null"), results);
        // An unloaded sheet starts a loader with no image: it draws nothing and stays unloaded.
        TileMap sheet = new TileMap();
        assertEquals(-1, sheet.drawAt(game, 0, 0, 0, 0));
        assertEquals("", sheet.loadedPath);
    }

    @Test
    public void poolReusesReleasedObjectsUpToItsCapacity() {
        int[] created = {0};
        ObjectPool<Object> pool = new ObjectPool<>(() -> {
            created[0]++;
            return new Object();
        }, 1);
        Object first = pool.acquire();
        Object second = pool.acquire();
        pool.release(first);
        pool.release(second);
        // With capacity 1, the first released object is kept and the second dropped. The next
        // acquire after first must therefore build a third object.
        assertSame(first, pool.acquire());
        pool.acquire();
        assertEquals(3, created[0]);
    }

    @Test
    public void bytesReadLittleEndianWithoutSignExtension() {
        byte[] bytes = {9, 0x01, 0x00, 0x00, (byte) 0x80, 'V', 'E', 'R'};
        // Bytes 01 00 00 80 from offset 1, least significant first, give 0x80000001, a negative
        // int.
        assertEquals(0x80000001, ByteUtils.readInt(bytes, 1));
        assertEquals("VER", ByteUtils.readString(bytes, 5, 3));
        assertNull(new TileMap().loadedBitmap);
    }
}
