/*
 * Groups a typeface, size limits starting at -1, line and word counts, letter spacing, a
 * visibility flag and a list of items.
 */
package game.render;

import android.graphics.Typeface;

import java.util.ArrayList;

public class TextStyle {
  private Typeface typeface = null;
  private Game game = null;
  ArrayList<Object> items = new ArrayList<>();
  private float minWidth = -1f, minHeight = -1f, maxWidth = -1f, maxHeight = -1f;
  private int lineCount = 0, wordCount = 0;
  private float letterSpacing = 0f;
  public boolean visible = true;

  public TextStyle() {
    // The list is already empty on construction.
    items.clear();
  }
}
