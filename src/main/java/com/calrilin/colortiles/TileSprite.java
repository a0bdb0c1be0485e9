/*
 * Button-like tile with a normal and a pressed sprite at the same spot. hitTest records whether a
 * point lies on the normal sprite, and draw shows the pressed or normal sprite to match. The
 * pressed state stays set until a later hitTest misses.
 */
package com.calrilin.colortiles;

import android.graphics.RectF;

import game.render.Game;
import game.render.Sprite;
import game.render.TileMap;

public class TileSprite {

    private Sprite normalSprite;
    private Sprite pressedSprite;
    private boolean pressed = false;
    
    private RectF bounds;
    
    public TileSprite(Game canvas, TileMap spritemap, float startX, float startY, int normalFrame, int pressedFrame) { 
        normalSprite = new Sprite();
        normalSprite.setup(spritemap, 0, 0f, startX, startY, normalFrame, 0);      
        
        pressedSprite = new Sprite();
        pressedSprite.setup(spritemap, 0, 0f, startX, startY, pressedFrame, 0);
    } 
    
    public void draw(Game canvas) {
        if (pressed)            
            pressedSprite.draw(canvas);        
        else        
            normalSprite.draw(canvas); 
        
        if (bounds == null) {
        	bounds = new RectF();
        	bounds.left = normalSprite.startX - normalSprite.getWidth()/2;
        	bounds.right = normalSprite.startX + normalSprite.getWidth()/2;
        	bounds.top = normalSprite.startY - normalSprite.getHeight()/2;
        	bounds.bottom = normalSprite.startY + normalSprite.getHeight()/2;
        }
    }
    
    public boolean hitTest(float x, float y) {
    	// The assignment sets pressed and returns the same value, so a miss clears it. Coordinates
    	// are truncated to int, so 10.9 is tested as 10.
    	return (pressed = normalSprite.containsPoint((int)x, (int)y));        	
    }
}
