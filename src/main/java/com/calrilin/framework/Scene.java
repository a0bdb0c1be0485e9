package com.calrilin.framework;

import game.render.Game;
import game.render.TileMap;

/**
 * Callers only see onBackPressed to learn whether the Activity may close; the interface doesn't
 * enforce call order.
 */
public interface Scene {
    public void update();
    public void enter(Game game, TileMap tileMap);
    public boolean onBackPressed();
    public void resume();
    public void pause();
    public void draw();
    public void close();
}
