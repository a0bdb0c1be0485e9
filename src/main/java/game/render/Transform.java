package game.render;

/**
 * The view transform a Game carries. No member of it is used yet.
 */
public class Transform {
}
