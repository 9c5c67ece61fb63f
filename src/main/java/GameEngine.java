import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that starts the picture show. It holds the values the canvas reads and loads the
 * images and tables.
 */
public class GameEngine extends MIDlet {
   static Random random = new Random();
   public boolean soundEnabled;
   public boolean musicEnabled;
   public boolean sceneInitialized;
   /**
    * Both start at 7, the loading state and screen, and become 2, the picture show.
    */
   public int stateId = 7;
   public int screenId = 7;
   public String versionText;
   GameCanvas canvas;

   public void startApp() {
      if (this.canvas == null) {
         this.canvas = new GameCanvas(this);
         Display.getDisplay(this).setCurrent(this.canvas);
         this.canvas.startThread();
      } else {
         Display.getDisplay(this).setCurrent(this.canvas);
      }

   }

   public void pauseApp() {
   }

   public void destroyApp(boolean unconditional) {
      if (this.canvas != null) {
         this.canvas.stopThread();
      }

   }

   /**
    * Stage 1 ends loading: the picture show starts its game loop.
    */
   public void setLoadStage(int stage) {
      if (stage == 1) {
         this.stateId = 2;
         this.screenId = 2;
         this.canvas.startThread();
      }

   }

   public void setSfxEnabled(boolean enabled) {
      this.soundEnabled = enabled;
   }

   public void setMusicEnabled(boolean enabled) {
      this.musicEnabled = enabled;
   }

   /**
    * Resources are named the way playSound names its sounds: "/_" + upper-case hex of the id.
    */
   static String resourceName(int id, String ending) {
      return new StringBuffer().append("/_").append(Integer.toHexString(id).toUpperCase()).append(ending).toString();
   }

   public Image loadImage(int id) {
      try {
         return Image.createImage(resourceName(id, ".png"));
      } catch (Exception e) {
         return null;
      }
   }

   public static byte[] loadTable(int id) {
      InputStream stream = GameEngine.class.getResourceAsStream(resourceName(id, ".bin"));
      if (stream == null) {
         return null;
      }

      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();

         for(int b = stream.read(); b != -1; b = stream.read()) {
            bytes.write(b);
         }

         stream.close();
         return bytes.toByteArray();
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Engine value id is entry id % 1000 of table id / 1000, an unsigned 16-bit big-endian number.
    * For example, 5010 is entry 10 of table 5.
    */
   public int getInt(int id) {
      byte[] table = loadTable(id / 1000);
      int offset = id % 1000 * 2;
      return (table[offset] & 255) << 8 | table[offset + 1] & 255;
   }

   public static int randomInt(int n) {
      return random.nextInt(n);
   }
}
