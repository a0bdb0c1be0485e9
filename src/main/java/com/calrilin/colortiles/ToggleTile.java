/*
 * Tile whose selected state is set only from outside through setSelected, never by touches. draw
 * and hitTest both pick the sprite that matches the state, so the hit area follows whichever frame
 * is shown.
 */
package com.calrilin.colortiles;

import game.render.Game;
import game.render.Sprite;
import game.render.TileMap;

/**
 * A tile that draws one of two sprites depending on whether it is selected.
 */
public class ToggleTile {

    private Sprite normalSprite;
    private Sprite selectedSprite;
    private boolean selected;
    
	public ToggleTile(Game canvas, TileMap spritemap, float startX, float startY, int normalFrame, int pressedFrame) { 
        normalSprite = new Sprite();
        normalSprite.setup(spritemap, 0, 0f, startX, startY, normalFrame, 0);      
        
        selectedSprite = new Sprite();
        selectedSprite.setup(spritemap, 0, 0f, startX, startY, pressedFrame, 0);
	} 
    
    public void draw(Game canvas) {
        Sprite curSprite = selected ? selectedSprite : normalSprite;
        curSprite.draw(canvas);      
    }

    public void setSelected(boolean pressed){
        this.selected = pressed;
    }

	/**
	 * Unlike TileSprite, this test does not change the selected state.
	 */
	public boolean hitTest(float x, float y) {
		 Sprite curSprite = selected ? selectedSprite : normalSprite;
         return curSprite.containsPoint((int)x, (int)y);    	 
	}
}
