package com.calrilin.colortiles;

import android.content.Context;

import com.calrilin.framework.Handler2;

import game.render.Game;
import game.render.TileMap;

import javax.microedition.khronos.opengles.GL10;

/**
 * Holds the GL handle, canvas, sprite atlas and current scene.
 */
public class GameContext {
	//opengl graphic surface
	public GL10 gl = null;
	
    private Context context;
    public  Game canvas;  	
    TileMap spriteSheet = new TileMap();
    
    Handler2 scene; 
    
    public GameContext(Context context, Game canvas) {
        this.context = context;    
        this.canvas = canvas;
    }
    
    /**
     * gl must be set first; GameRenderer does this in onSurfaceCreated before calling here.
     */
    public void loadAtlas()
    {
    	spriteSheet.loadFromAssets(gl, context, "atlas.spr");
    }  
    
    /**
     * Any previous scene is closed before the new one receives the canvas and atlas.
     */
    public void setScene(Handler2 newScene) 
    {
    	if (scene != null)
    		scene.close();
    	
    	newScene.dispatch(canvas, spriteSheet);
    	scene = newScene;   	
    }  
    
    /**
     * A scene must be set before the first frame is drawn.
     */
    public void drawScene()    
    {
    	scene.start();
    	scene.resume();
    }
    
    public boolean isSceneFinished()
    {
    	return scene.isReady();
    }
}
