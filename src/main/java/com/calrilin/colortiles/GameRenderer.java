package com.calrilin.colortiles;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * An implementation of a render to be used with a GLSurfaceView. Holds the
 * GameContext whose current scene is drawn each frame.
 */
public class GameRenderer implements GLSurfaceView.Renderer {

    public GameContext game;
    
    public GameRenderer(GameContext game) {        
        this.game = game;      
    }
    
    @Override
    public void onDrawFrame(GL10 gl) {
        // clear the surface with the background color
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        
		// Replace the current matrix with the identity matrix,
		gl.glLoadIdentity();
		// scale from the screen size to the current view size
		gl.glScalef(game.canvas.viewWidth/game.canvas.screenWidth, game.canvas.viewHeight/game.canvas.screenHeight, 1);		
		
		game.drawScene();   
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int w, int h) {
    	
        // The view is oriented to match the screen's shape. For example, w 1920 and h 1080 on a
        // portrait screen give a view of 1080 by 1920.
        if (game.canvas.screenWidth < game.canvas.screenHeight)
        {
        	game.canvas.viewWidth = (h < w)? h : w;
        	game.canvas.viewHeight = (h > w)? h : w;
        }
        else
        {
        	game.canvas.viewWidth = (h > w)? h : w;
        	game.canvas.viewHeight = (h < w)? h : w;
        }
        
        // Called only after viewWidth and viewHeight are assigned.
        game.canvas.updateScale();
        
    	float r_width = game.canvas.viewWidth;
        float r_height = game.canvas.viewHeight;
            
        // (0,0) at the top left and (w,h) at the bottom right, on a fresh projection matrix each
        // time the size changes
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        gl.glOrthof(0, r_width, r_height, 0, 1, -1);
        
        // Switching to modelview makes the per-frame glLoadIdentity reset only modelview.
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glViewport(0, 0, (int)r_width, (int)r_height);

        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);        
        // Set the texture coordinate buffer
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        
		// set up transparency using the alpha value in the texture:
		// source is taken as is, destination is weighted by 1 - source alpha
		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);  
    }
 
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // specific background color
        gl.glClearColor(game.canvas.clearRed, game.canvas.clearGreen, game.canvas.clearBlue, 1f);
        
        // clear the depth buffer to 1.0
        gl.glClearDepthf(1.0f);
        // onSurfaceChanged selects the projection matrix again before its glOrthof.
        gl.glMatrixMode(GL10.GL_PROJECTION); 
        
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
        // gl must be stored before loadAtlas, which uses it.
        game.gl = gl;
        
        game.loadAtlas();        
    }
    
}
