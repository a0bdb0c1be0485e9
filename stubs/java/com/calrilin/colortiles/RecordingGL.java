package com.calrilin.colortiles;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the device's GL10 (no GPU here): it draws nothing, hands out texture names and
 * records each quad drawn, with its texture, top-left corner, texture coordinates, whether a
 * rotation or scale was pushed for it and whether it is flipped. Every other call is accepted and
 * ignored.
 */
public class RecordingGL implements InvocationHandler {

    public static class Quad {
        public int texture;
        public float x, y, u, v;
        public boolean transformed, mirrored;
    }

    public final List<Quad> quads = new ArrayList<>();
    public final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, this);
    private int nextTexture = 1, bound, depth;
    private FloatBuffer vertices, texCoords;

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
            case "glGenTextures":
                ((int[]) args[1])[(Integer) args[2]] = nextTexture++;
                break;
            case "glBindTexture":
                bound = (Integer) args[1];
                break;
            case "glVertexPointer":
                vertices = (FloatBuffer) args[3];
                break;
            case "glTexCoordPointer":
                texCoords = (FloatBuffer) args[3];
                break;
            case "glPushMatrix":
                depth++;
                break;
            case "glPopMatrix":
                depth--;
                break;
            case "glDrawArrays": {
                // The third vertex is the top-left corner, drawn half a pixel out.
                Quad quad = new Quad();
                quad.texture = bound;
                quad.x = Math.min(vertices.get(6), vertices.get(9)) + 0.5f;
                quad.y = vertices.get(7) + 0.5f;
                quad.u = texCoords.get(4);
                quad.v = texCoords.get(5);
                quad.transformed = depth > 0;
                quad.mirrored = vertices.get(6) > vertices.get(9);
                quads.add(quad);
                break;
            }
        }
        Class<?> type = method.getReturnType();
        if (type == int.class) return 0;
        if (type == boolean.class) return false;
        return null;
    }
}
