/*
 * Checks the state the canvas reaches when the intro ends, then draws the loading screen at two
 * progress values and reads single pixels back from an off-screen image.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class LoadingScreenTest {
   static GameEngine engine;
   static GameCanvas canvas;

   @BeforeClass
   public static void start() throws Exception {
      engine = Phone.start();
      canvas = Phone.canvas(engine);
   }

   @Test
   public void introEndsOnLoadingScreen() {
      assertEquals(7, engine.screenId);
      assertTrue(engine.sceneInitialized);
      assertEquals(0, canvas.progress);
      assertEquals(32, canvas.frameIndex);
      assertNotNull(canvas.frameImage);
   }

   @Test
   public void progressBarFillsAndRestoresStrip() {
      Image screen = Image.createImage(176, 176);
      int y = canvas.barY + 2;
      // Pixel 87 is expected black and pixel 88 white on one row, which fixes where a bar at 51
      // ends.
      canvas.setProgress(51);
      canvas.drawFrame(screen.getGraphics());
      assertEquals(174, canvas.barWidth);
      assertEquals(0x000000, Phone.rgb(screen, 87, y));
      assertEquals(0xFFFFFF, Phone.rgb(screen, 88, y));
      canvas.setProgress(100);
      canvas.drawFrame(screen.getGraphics());
      assertEquals(Phone.rgb(engine.loadImage(2), 20, y), Phone.rgb(screen, 20, y));
      // Sets progress back so the first test still finds 0, whatever order the tests run in.
      canvas.setProgress(0);
   }
}
