/*
 * Paints a 3 by 3 map of 4-pixel tiles at negative offsets and compares every pixel with its
 * cell's tile colour, expecting white for cell 0 and off the map, view or clip.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class TileMapTest {
   @Test
   public void paintAtNegativeOffsetDrawsTilesInTheirCells() throws Exception {
      Phone.start();
      int[] colours = {0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00};
      int[] tiles = new int[64];
      for (int i = 0; i < 64; ++i) {
         // i / 32 * 2 picks the lower half and i % 8 / 4 the right half, so tiles 1 to 4 are red,
         // green, blue and yellow quadrants.
         tiles[i] = colours[i / 32 * 2 + i % 8 / 4];
      }
      byte[] map = {1, 2, 3, 4, 0, 2, 1, 3, 4};
      Image tileset = Image.createRGBImage(tiles, 8, 8, false);
      TileMap tileMap = new TileMap(3, 3, tileset, 4, 4, map, 8, 8);
      Image screen = Image.createImage(8, 8);
      tileMap.paintAt(screen.getGraphics(), -6, -5);
      for (int y = 0; y < 8; ++y) {
         for (int x = 0; x < 8; ++x) {
            // For x = 2, y = 3 the cell is map[2 * 3 + 2], tile 4, yellow; from x = 6 on, column 3
            // is past the map.
            int cell = (x + 6) / 4 > 2 || (y + 5) / 4 > 2 ? 0 : map[(y + 5) / 4 * 3 + (x + 6) / 4];
            assertEquals(x + "," + y, cell == 0 ? 0xFFFFFF : colours[cell - 1], Phone.rgb(screen, x, y));
         }
      }
      // the last column crosses the view's right edge and the last row the caller's clip
      screen = Image.createImage(12, 12);
      Graphics graphics = screen.getGraphics();
      graphics.setClip(0, 0, 12, 7);
      new TileMap(3, 3, tileset, 4, 4, map, 8, 12).paintAt(graphics, -2, -1);
      for (int y = 0; y < 12; ++y) {
         for (int x = 0; x < 12; ++x) {
            int cell = x >= 8 || y >= 7 ? 0 : map[(y + 1) / 4 * 3 + (x + 2) / 4];
            assertEquals(x + "," + y, cell == 0 ? 0xFFFFFF : colours[cell - 1], Phone.rgb(screen, x, y));
         }
      }
   }
}
