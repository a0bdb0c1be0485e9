/*
 * Holds the GL handle, a tile-map sprite sheet and the current scene, and routes scene changes and
 * each frame's update and draw to that scene. The renderer stores gl before it calls loadAtlas,
 * and setScene must run before drawScene or isSceneFinished, which use the scene without a null
 * check.
 */
package com.calrilin.colortiles;

import android.content.Context;

import com.calrilin.framework.Scene;

import game.render.Game;
import game.render.TileMap;

import javax.microedition.khronos.opengles.GL10;

public class GameContext {
	//opengl graphic surface
	public GL10 gl = null;
	
    private Context context;
    public  Game canvas;  	
    TileMap spriteSheet = new TileMap();
    
    Scene scene; 
    
    public GameContext(Context context, Game canvas) {
        this.context = context;    
        this.canvas = canvas;
    }
    
    public void loadAtlas()
    {
    	spriteSheet.loadFromAssets(gl, context, "atlas.spr");
    }  
    
    public void setScene(Scene newScene) 
    {
    	if (scene != null)
    		scene.close();
    	
    	// The old scene is closed before the new one enters with the shared canvas and sprite
    	// sheet.
    	newScene.enter(canvas, spriteSheet);
    	scene = newScene;   	
    }  
    
    public void drawScene()    
    {
    	scene.update();
    	scene.draw();
    }
    
    public boolean isSceneFinished()
    {
    	return scene.onBackPressed();
    }
}
