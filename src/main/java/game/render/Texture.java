/*
 * Holds one OpenGL ES 1.x texture and draws rectangular regions of it as textured quads. upload
 * pads a bitmap into a power-of-two bitmap, creates the GL texture and records both sizes.
 * drawQuad and drawQuadMirrored turn a source rectangle into texture coordinates from those sizes,
 * so upload must run before drawing. Both draw methods refill the same two direct buffers on every
 * call and hand them to GL as client-side arrays, optionally rotating and scaling around an anchor
 * on the matrix stack.
 */
package game.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.opengl.GLUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class Texture {

    /**
     * Four vertices of x, y, z and four u, v pairs, overwritten on every draw; since both draw
     * methods share them, draws must not overlap across threads.
     */
    private FloatBuffer vertexBuffer;
    private FloatBuffer texCoordBuffer;
    private Bitmap scratchBitmap;


    /**
     * Power-of-two size of the GL texture, at least 2; texture coordinates divide by these, not by
     * the image size.
     */
    public int texWidth;
    public int texHeight;
    /**
     * A single GL texture name, deleted and regenerated by each upload.
     */
    public int[] textureIds;

    /**
     * Read only during upload: true selects GL_LINEAR and false GL_NEAREST, for both the min and
     * mag filters.
     */
    public boolean linearFilter;

    /**
     * Size of the last uploaded bitmap, which sits in the top-left corner of the padded texture.
     */
    public int imageHeight;

    public int imageWidth;

    /**
     * Pixel format of the padded bitmap built in upload.
     */
    public Bitmap.Config config;


    public Texture() {
        scratchBitmap = null;
        config = Bitmap.Config.ARGB_8888;
        imageWidth = 0;
        imageHeight = 0;
        textureIds = new int[1];
        linearFilter = true;
        // 12 floats of 4 bytes for the vertices and 8 for the texture coordinates, in native byte
        // order as GL requires for client arrays.
        ByteBuffer byteBuffer =  ByteBuffer.allocateDirect(12 * 4);
        byteBuffer.order(ByteOrder.nativeOrder());
        vertexBuffer = byteBuffer.asFloatBuffer();
        byteBuffer = ByteBuffer.allocateDirect(8 * 4);
        byteBuffer.order(ByteOrder.nativeOrder());
        texCoordBuffer = byteBuffer.asFloatBuffer();
    }

    /**
     * Draws the w by h region at (srcX, srcY) in image pixels at (dx, dy) as a two-triangle strip,
     * rotating by angle degrees and scaling around (dx - offsetX, dy - offsetY); with angle 0 and
     * both scales 1 the matrix stack is left untouched.
     */
    public void drawQuad(GL10 gl, float dx, float dy, float srcX, float srcY, float w, float h, float offsetX, float offsetY, float angle, float scaleX, float scaleY) {

        // The left and top edges start half a unit before dx and dy, while the right and bottom
        // edges end at dx + w and dy + h.
        float x = dx - 0.5F;
        float y = dy - 0.5F;
        float x2 = dx + w;
        float y2 = dy + h;

        // Corner order (x, y2), (x2, y2), (x, y), (x2, y) makes two triangles sharing a diagonal;
        // texCoords must list the corners in the same order.
        float[] verts = new float[] {
            x, y2, 0.0F,
            x2, y2, 0.0F,
            x, y, 0.0F,
            x2, y, 0.0F
        };

        // Example: srcX 32 and w 16 on a 128-wide texture give u from 0.25 to 0.375.
        float tx = srcX / texWidth;
        float ty = srcY / texHeight;
        float tx2 = (srcX + w) / texWidth;
        float ty2 = (srcY + h) / texHeight;
        float[] texCoords = new float[] {
            tx, ty2,
            tx2, ty2,
            tx, ty,
            tx2, ty
        };

        // put leaves the position at the end, so it is reset to 0; otherwise GL would read past
        // the data and the next put would overflow the buffer.
        vertexBuffer.put(verts);
        ((Buffer) vertexBuffer).position(0);
        texCoordBuffer.put(texCoords);
        ((Buffer) texCoordBuffer).position(0);

        // rotate and scale around the anchor point
        if (angle != 0.0F || scaleX != 1.0F || scaleY != 1.0F) {
            // Translate to the anchor, rotate about z, scale, and translate back, so the quad
            // turns and scales around the anchor rather than the origin.
            gl.glPushMatrix();
            float sx =  dx - offsetX;
            float sy = dy - offsetY;
            gl.glTranslatef(sx, sy, 0.0F);
            gl.glRotatef(angle, 0.0F, 0.0F, 1.0F);
            gl.glScalef(scaleX, scaleY, 1.0F);
            gl.glTranslatef(-sx, -sy, 0.0F);
        }

        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[0]);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuffer);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
        // Same condition as the push, which keeps the matrix stack balanced.
        if (angle != 0.0F || scaleX != 1.0F || scaleY != 1.0F) {
            gl.glPopMatrix();
        }
    }

    /**
     * Replaces the current texture with bmp and recycles bmp, so the caller must not draw from bmp
     * afterwards.
     */
    public void upload(GL10 gl, Context	context, Bitmap bmp) {



        // Frees the previous GL texture before a new name is generated; GL ignores name 0 on the
        // first call.
        gl.glDeleteTextures(1, textureIds, 0);
        this.imageWidth = bmp.getWidth();
        imageHeight = bmp.getHeight();

        // texture size is rounded up to a power of two
        this.texWidth = 2;
        texHeight = 2;

        // Example: a 100 by 60 image gives a 128 by 64 texture, and a 1 by 1 image still gets 2 by
        // 2.
        while(texWidth < imageWidth) {
            texWidth <<= 1;
        }

        while(texHeight < imageHeight) {
            texHeight <<= 1;
        }

        // The image is copied unscaled into the top-left of the padded bitmap; texture coordinates
        // divide by the padded size, so they address only the copied region.
        Bitmap b2 = Bitmap.createBitmap(texWidth, texHeight, config);
        Canvas canvas = new Canvas(b2);
        Rect r0 = new Rect(0, 0, imageWidth, imageHeight);
        Rect r1 = new Rect(0, 0, imageWidth, imageHeight);
        canvas.drawBitmap(bmp, r0, r1, null);

        gl.glGenTextures(1,textureIds, 0);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[0]);
        int texFlag = linearFilter ? GL10.GL_LINEAR : GL10.GL_NEAREST;
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, texFlag);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, texFlag);
        // Clamping keeps edge texels from wrapping to the opposite side under linear filtering.
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);

        // Uploads the padded bitmap as mip level 0 of the bound texture; both bitmaps are recycled
        // afterwards because GL holds its own copy.
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, b2, 0);
        bmp.recycle();
        b2.recycle();
    }

    /**
     * Same as drawQuad but flipped horizontally: the vertex x coordinates swap while the texture
     * coordinates stay, and the anchor is dx + w + offsetX instead of dx - offsetX.
     */
    public void drawQuadMirrored(GL10 gl, float dx, float dy, float srcX, float srcY, float w, float h, float offsetX, float offsetY, float angle, float scaleX, float scaleY) {

        float x = dx - 0.5F;
        float y = dy - 0.5F;
        float x2 = dx + w;
        float y2 = dy + h;

        float[] verts = new float[] {
                x2, y2, 0.0F,
                x, y2, 0.0F,
                x2, y, 0.0F,
                x, y, 0.0F
        };

        float tx = srcX / texWidth;
        float ty = srcY / texHeight;
        float tx2 = (srcX + w) / texWidth;
        float ty2 = (srcY + h) / texHeight;
        float[] texCoords = new float[] {
                tx, ty2,
                tx2, ty2,
                tx, ty,
                tx2, ty
        };

        vertexBuffer.put(verts);
        ((Buffer) vertexBuffer).position(0);
        texCoordBuffer.put(texCoords);
        ((Buffer) texCoordBuffer).position(0);

        // rotate and scale around the mirrored anchor point
        if (angle != 0.0F || scaleX != 1.0F || scaleY != 1.0F) {
            gl.glPushMatrix();
            // When dx is x - (w + offsetX), as TileMap passes it for mirrored cells, this anchor
            // lands back on x, the same pivot as the unmirrored case.
            float sx =  dx + (w + offsetX);
            float sy = dy - offsetY;
            gl.glTranslatef(sx, sy, 0.0F);
            gl.glRotatef(angle, 0.0F, 0.0F, 1.0F);
            gl.glScalef(scaleX, scaleY, 1.0F);
            gl.glTranslatef(-sx, -sy, 0.0F);
        }

        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[0]);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuffer);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
        if (angle != 0.0F || scaleX != 1.0F || scaleY != 1.0F) {
            gl.glPopMatrix();
        }
    }
}
