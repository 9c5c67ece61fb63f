/*
 * Drives the picture show past the loading screen and checks the canvas through its fields: every
 * transition mode ending on an exact copy of the picture, keys stepping through pictures 32 to 39
 * with wrap-around, the timed advance, keys mapped to state bits, pausing and resuming the loop
 * thread, and recorded sounds. All tests share one engine and canvas, so a test that changes a
 * field or static setting puts it back.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class PictureShowTest {
   static GameEngine engine;
   static GameCanvas canvas;

   /** The slot A key (-6 from table 5) leaves the loading screen. */
   @BeforeClass
   public static void start() throws Exception {
      engine = Phone.start();
      canvas = Phone.canvas(engine);
      canvas.keyPressed(-6);
      canvas.keyReleased(-6);
   }

   @Test
   public void keyLeavesLoadingScreenAndPlaysFirstTransition() throws Exception {
      assertEquals(2, engine.screenId);
      assertEquals(2, engine.stateId);
      Phone.waitFor(canvas, "finished");
      assertTrue(canvas.gameThread.isAlive());
   }

   @Test
   public void transitionsEndShowingPicture() throws Exception {
      Phone.waitFor(canvas, "readyForInput");
      Thread loop = canvas.gameThread;
      // The loop thread is stopped and joined first, so only this test calls drawFrame while the
      // fields are set by hand.
      canvas.stopThread();
      loop.join();
      // every pixel differs: red is the column, green the row
      int[] pixels = new int[176 * 176];
      for (int i = 0; i < pixels.length; ++i) {
         // For example, i = 177 is column 1, row 1, which gives 0xFF010100.
         pixels[i] = 0xFF000000 | i % 176 << 16 | i / 176 << 8;
      }
      Image picture = Image.createRGBImage(pixels, 176, 176, false);
      int[] shown = new int[pixels.length];
      for (int mode = 0; mode < 7; ++mode) {
         Image screen = Image.createImage(176, 176);
         Graphics graphics = screen.getGraphics();
         canvas.mode = mode;
         canvas.needsInit = false;
         canvas.finished = false;
         canvas.readyForInput = false;
         canvas.animating = true;
         canvas.slidingRight = true;
         canvas.slidingLeft = false;
         canvas.slideX = -176;
         canvas.frameImage = picture;
         // Frames are drawn until finished is set, at most 1000, so a mode that never ends fails
         // instead of hanging; one more frame is drawn before both finished and readyForInput are
         // required.
         for (int frame = 0; frame < 1000 && !canvas.finished; ++frame) {
            canvas.drawFrame(graphics);
         }
         canvas.drawFrame(graphics);
         assertTrue("mode " + mode, canvas.finished && canvas.readyForInput);
         screen.getRGB(shown, 0, 176, 0, 0, 176, 176);
         assertArrayEquals("mode " + mode, pixels, shown);
      }
      // Puts back the real picture for the current index and restarts the loop for the later
      // tests.
      canvas.frameImage = engine.loadImage(canvas.frameIndex);
      canvas.startThread();
   }

   @Test
   public void keysMoveForwardAndBackWithWrap() throws Exception {
      int[] forward = {'6', '8', canvas.getKeyCode(Canvas.RIGHT), canvas.getKeyCode(Canvas.DOWN)};
      int[] back = {'2', '4', canvas.getKeyCode(Canvas.LEFT), canvas.getKeyCode(Canvas.UP)};
      Phone.waitFor(canvas, "readyForInput");
      canvas.frameIndex = 38;
      // From 38, four forward steps give 39, 32, 33, 34 and four back steps 33, 32, 39, 38, so
      // pictures run from 32 to 39 and each round ends where it began.
      int[] expected = {39, 32, 33, 34, 33, 32, 39, 38};
      // four rounds, so that a press the game loop also takes shows as a second step
      for (int i = 0; i < 32; ++i) {
         int key = i % 8 < 4 ? forward[i % 8] : back[i % 8 - 4];
         canvas.keyPressed(key);
         canvas.keyReleased(key);
         Phone.waitFor(canvas, "readyForInput");
         assertEquals(expected[i % 8], canvas.frameIndex);
      }
   }

   @Test
   public void delayAdvancesToNextPicture() throws Exception {
      Phone.waitFor(canvas, "readyForInput");
      // The next picture wraps from 39 to 32, as in the key test.
      int next = canvas.frameIndex == 39 ? 32 : canvas.frameIndex + 1;
      GameCanvas.advanceDelayMs = 50L;
      for (int i = 0; i < 1000 && canvas.frameIndex != next; ++i) {
         Thread.sleep(10L);
      }
      // The delay is reset before the assertion, so a failure does not leave it in force for later
      // tests.
      GameCanvas.advanceDelayMs = 0L;
      assertEquals(next, canvas.frameIndex);
      Phone.waitFor(canvas, "finished");
   }

   @Test
   public void keysMapToStateBits() {
      String keys = "0123456789*#";
      long[] bits = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048};
      for (int i = 0; i < bits.length; ++i) {
         canvas.keyPressed(keys.charAt(i));
         assertEquals(bits[i], canvas.keyState);
         canvas.keyReleased(keys.charAt(i));
         assertEquals(0L, canvas.keyState);
      }
      int[] actions = {Canvas.LEFT, Canvas.RIGHT, Canvas.UP, Canvas.DOWN, Canvas.FIRE};
      // The plain layout gives left, right, up and down the bits of keys 4, 6, 2 and 8, and fire
      // the bit of key 5.
      long[] plain = {16, 64, 4, 256, 32};
      long[] alt = {GameCanvas.ALT_UP, GameCanvas.ALT_DOWN, GameCanvas.ALT_LEFT, GameCanvas.ALT_RIGHT, GameCanvas.ALT_FIRE};
      for (int i = 0; i < actions.length; ++i) {
         int code = canvas.getKeyCode(actions[i]);
         canvas.altKeyLayout = false;
         canvas.keyPressed(code);
         assertEquals(plain[i], canvas.keyState);
         canvas.keyReleased(code);
         canvas.altKeyLayout = true;
         canvas.keyPressed(code);
         assertEquals(alt[i], canvas.keyState);
         canvas.keyReleased(code);
         assertEquals(0L, canvas.keyState);
      }
      canvas.altKeyLayout = false;
      assertArrayEquals(new int[] {-6, -7}, canvas.keySlots);
      canvas.keyPressed(-7);
      assertEquals(GameCanvas.KEY_SLOT_B, canvas.keyState);
      canvas.keyReleased(-7);
   }

   @Test
   public void pauseEndsLoopAndResumeStartsNewOne() throws Exception {
      Thread loop = canvas.gameThread;
      canvas.hideNotify();
      // The old thread must have ended within two seconds of hideNotify.
      loop.join(2000L);
      assertFalse(loop.isAlive());
      canvas.showNotify();
      assertNotSame(loop, canvas.gameThread);
      assertTrue(canvas.gameThread.isAlive());
   }

   @Test
   public void soundKeepsIdAndKind() {
      // Nothing is recorded while sound effects are off; after that, ids and kinds are expected to
      // line up entry by entry, kind 3 for false and 4 for true.
      canvas.playSound(26, false);
      assertTrue(canvas.soundIds.isEmpty());
      engine.setSfxEnabled(true);
      canvas.playSound(26, false);
      canvas.playSound(27, true);
      // Sound effects are turned off before the assertions, so later tests run with them off.
      engine.setSfxEnabled(false);
      assertEquals(new Integer(26), canvas.soundIds.elementAt(0));
      assertEquals(new Integer(3), canvas.soundKinds.elementAt(0));
      assertEquals(new Integer(27), canvas.soundIds.elementAt(1));
      assertEquals(new Integer(4), canvas.soundKinds.elementAt(1));
   }
}
