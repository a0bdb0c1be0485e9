package com.calrilin.framework;

import game.render.Game;
import game.render.TileMap;

/**
 * Callers only see isReady to learn readiness; the interface doesn't enforce call order.
 */
public interface Handler2 {
    public void start();
    public void dispatch(Game game, TileMap tileMap);
    public boolean isReady();
    public void stop();
    public void pause();
    public void resume();
    public void close();
}
