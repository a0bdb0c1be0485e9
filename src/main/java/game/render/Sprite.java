/*
 * Holds the animation, position and hit-box state of one sprite drawn from a TileMap sheet. setup
 * resets the sprite, then binds it to a sheet row (sequenceIndex) and a starting column
 * (frameProgress). updateFrame turns the row and column into a cell and a frame. From them it
 * computes the inclusive pixel box left/top/right/bottom using position, per-cell offset, frame
 * size, scale and mirroring. setScale clamps the scale and refreshes drawWidth and drawHeight
 * before calling updateFrame. containsPoint, getWidth and getHeight read the box that updateFrame
 * leaves.
 */
package game.render;

public class Sprite {
  public TileMap sheet;
  public int frameIndex = 0;
  public float posX = 0f, posY = 0f;
  public float startX = 0f, startY = 0f;
  public float drawWidth = 0f, drawHeight = 0f;
  public float scaleX = 1f, scaleY = 1f;
  public int sequenceIndex = 0;
  public float frameProgress = 0f;
  public int currentFrame = 0;
  public float angle = 0f;
  public int left = 0, top = 0, right = 0, bottom = 0;
  public float offsetX = 0f, offsetY = 0f;
  public float alpha = 1f;
  public boolean visible = true, mirrored = false, looping = true, finished = false, active = true;
  public int layer = 0, state = 0;
  public float pivotX = 0f, pivotY = 0f;
  public char marker = 0;
  public float tintR = 0f, tintG = 0f, tintB = 0f, tintA = 0f;
  public int startFrame = 0, endFrame = 0, loopCount = 0, repeatCount = 0;
  public int delayTicks = 0;
  public int pauseTicks = 0, stepCount = 0, tickCount = 0, holdTicks = 0;
  public int nextFrame = 0, prevFrame = 0;
  public int fallSpeed = 0;
  public int clipLeft = 0, clipTop = 0;
  public int clipRight = 0, clipBottom = 0;
  public long spawnTime = System.currentTimeMillis(), lastUpdateTime = System.currentTimeMillis();
  public float lifetime = 100f;
  public boolean enabled = true;
  public float brightness = 1f;
  public Sprite parent = null;

  public int resolveFrame(int row, int column) {
    // The column is clamped to the row's last cell. A negative index is returned as is, and
    // callers treat a negative result as having no frame.
    int idx = sheet.rowStarts[row] + Math.min(column, sheet.columnCounts[row] - 1);
    return idx < 0 ? idx : sheet.frameIndex[idx];
  }

  /**
   * enabled and brightness are not touched and keep their previous values.
   */
  public void reset() {
    state = 0;
    sheet = null;
    parent = null;
    sequenceIndex = 0;
    frameIndex = 0;
    angle = 0f;
    marker = 0;
    lastUpdateTime = System.currentTimeMillis();
    // Both timestamps get the same instant.
    spawnTime = lastUpdateTime;
    posY = 0f;
    offsetX = 0f;
    offsetY = 0f;
    scaleX = 1f;
    scaleY = 1f;
    posX = 0f;
    right = 0;
    finished = false;
    active = true;
    visible = true;
    startX = 0f;
    pivotY = 0f;
    startY = 0f;
    drawWidth = 0f;
    drawHeight = 0f;
    frameProgress = 0f;
    currentFrame = 0;
    mirrored = false;
    repeatCount = 0;
    left = 0;
    stepCount = 0;
    looping = true;
    top = 0;
    pauseTicks = 0;
    pivotX = 0f;
    tintR = 0f;
    tintG = 0f;
    tintB = 0f;
    tintA = 0f;
    startFrame = 0;
    endFrame = 0;
    loopCount = 0;
    delayTicks = 0;
    tickCount = 0;
    holdTicks = 0;
    nextFrame = 0;
    prevFrame = 0;
    clipLeft = 0;
    clipTop = 0;
    clipBottom = 0;
    clipRight = 0;
    layer = 0;
    lifetime = 100f;
    alpha = 1f;
    bottom = 0;
  }

  public void updateFrame(Game game) {
    // Without a sheet or with a row outside 0..rowCount-1, the previous box and currentFrame are
    // kept.
    if (sheet == null || sequenceIndex < 0)return;
    if (sequenceIndex >= sheet.rowCount)return;
    // The frame column is clamped to the row's last cell. For example, rowStarts 10, columnCounts
    // 4 and frameProgress 6.7 give cell 13.
    int cell = sheet.rowStarts[sequenceIndex] + Math.min((int) frameProgress, sheet.columnCounts[sequenceIndex] - 1);
    if (cell >= 0) {
      if (cell > sheet.cellCount)return;
      int frame = sheet.frameIndex[cell];
      // A negative frame entry marks an empty cell, and the box is left unchanged.
      if (frame < 0)return;
      currentFrame = cell;

      float drawX = 0f, drawY = 0f;
      if (!mirrored) {
        drawX = posX + sheet.offsetX[cell] * scaleX;
        drawY = posY + sheet.offsetY[cell] * scaleY;
      } else {
        // A mirrored frame extends leftward from posX. For example, posX 100, offsetX 5,
        // frameWidth 20 and scale 1 give drawX 75 and right 94, while unmirrored they give drawX
        // 105 and right 124.
        drawX = posX - (sheet.offsetX[cell] + sheet.frameWidth[frame]) * scaleX;
        drawY = posY + sheet.offsetY[cell] * scaleY;
      }

      left = (int) drawX;
      top = (int) drawY;
      // right and bottom are inclusive pixel edges, hence the -1. A drawX of 10 with width 16 at
      // scale 1 gives right 25.
      right = (int) (drawX + sheet.frameWidth[frame] * this.scaleX - 1);
      bottom = (int) (drawY + sheet.frameHeight[frame] * this.scaleY - 1);
    }
  }

  public void setScale(Game game, float scaleX, float scaleY) {
    this.scaleX = scaleX;
    this.scaleY = scaleY;
    // Negative scales are clamped to 0 so that the frame can't be flipped through scaling.
    if (this.scaleX < 0)this.scaleX = 0;
    if (this.scaleY < 0)this.scaleY = 0;
    // resolveFrame reads sheet, so a sheet must already be bound.
    int frame = resolveFrame(sequenceIndex, (int) frameProgress);
    if (frame < 0)return;
    if (frame >= sheet.frameCount)return;
    drawWidth = sheet.frameWidth[frame] * this.scaleX;
    drawHeight = sheet.frameHeight[frame] * this.scaleY;
    // updateFrame runs after the scale is stored so that the box reflects the new scale.
    updateFrame(game);
  }

  public void setup(TileMap sheet, int frameIndex, float pivotX, float posX, float posY, int sequenceIndex, int animIndex) {
    // reset runs first, so every field not set below returns to its default, apart from enabled
    // and brightness.
    reset();
    this.frameIndex = frameIndex;
    this.sheet = sheet;
    this.pivotX = pivotX;
    this.sequenceIndex = sequenceIndex;
    // animIndex becomes the starting column within the row.
    frameProgress = animIndex;
    this.posX = posX;
    // startX and startY keep the spawn position after posX and posY move.
    startX = posX;
    this.posY = posY;
    startY = posY;
    finished = false;
    lastUpdateTime = System.currentTimeMillis();
  }

  public boolean containsPoint(float pointX, float pointY) {
    // The bounds are inclusive on all four sides.
    return (pointX >= left && pointY >= top && pointX <= right && pointY <= bottom);
  }

  public int getWidth() {
    // Adds 1 because right is inclusive: left 10 and right 25 give 16.
    return (right - left + 1);
  }

  public void draw(Game game) {
    sheet.drawClipped(game, this);
  }

  public int getHeight() {
    return (bottom - top + 1);
  }
}
