import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet the way MicroEmulator does, headless, and waits until its intro has ended.
 */
public class Phone {
   public static GameEngine start() throws Exception {
      System.setProperty("java.awt.headless", "true");
      Headless.main(new String[] {"--appclassloader", "system", "GameEngine"});
      GameEngine engine = (GameEngine)MIDletBridge.getCurrentMIDlet();
      waitFor(engine, "sceneInitialized");
      return engine;
   }

   public static GameCanvas canvas(GameEngine engine) {
      return (GameCanvas)Display.getDisplay(engine).getCurrent();
   }

   /** Waits up to ten seconds for a boolean field of the engine or the canvas to become true. */
   public static void waitFor(Object owner, String field) throws Exception {
      java.lang.reflect.Field flag = owner.getClass().getDeclaredField(field);
      flag.setAccessible(true);
      for (int i = 0; i < 1000 && !flag.getBoolean(owner); ++i) {
         Thread.sleep(10L);
      }
      if (!flag.getBoolean(owner)) {
         throw new AssertionError(field + " never became true");
      }
   }

   public static int rgb(Image image, int x, int y) {
      int[] pixel = new int[1];
      image.getRGB(pixel, 0, 1, x, y, 1, 1);
      return pixel[0] & 0xFFFFFF;
   }
}
