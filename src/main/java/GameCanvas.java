/*
 * Draws a loading screen with a progress bar and then a slideshow that cycles through engine
 * images 32 to 39, bringing each slide in with one of seven randomly chosen transition effects.
 * Two threads share the canvas: the first startThread call runs showIntro, later calls run
 * runLoop, and run tells them apart by comparing the current thread with introThread and
 * gameThread. runLoop forces a synchronous repaint each cycle; paint calls drawFrame, which moves
 * the current effect on by one step, and updateTransition moves to the next image once an effect
 * has finished. Key presses are folded into the keyState bitmask and routed through
 * handleKeyInput, which steps the slideshow when there is no auto-advance delay. Sounds are loaded
 * on first use from MIDI, iMelody or WAV resources and kept in three parallel Vectors.
 */
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class GameCanvas extends Canvas implements Runnable {
   Vector sounds;
   Vector tileGroups = new Vector();
   public GameEngine state;
   /**
    * paint sets this after each draw and runLoop clears it before repainting, so updateTransition
    * runs only when a paint has happened since the last check, unless autoUpdate is false.
    */
   public boolean needsRedraw = true;
   int counter;
   public Thread gameThread = null;
   /**
    * Target length of one runLoop cycle in milliseconds; at 0 the loop sleeps only its 5 ms
    * minimum.
    */
   int frameDelayMs = 0;
   /**
    * When true, the five game actions set the ALT_* bits instead of the numeric-key bits; as
    * written, LEFT sets ALT_UP, RIGHT sets ALT_DOWN, UP sets ALT_LEFT and DOWN sets ALT_RIGHT.
    */
   public boolean altKeyLayout = false;
   public byte[] levelData;
   public boolean autoUpdate = true;
   /**
    * Each key flag is a distinct power of two, so any set of held keys fits in the keyState long
    * and is tested with a bitwise AND.
    */
   public static final int KEY_0 = 1;
   public static final int KEY_1 = 2;
   public static final int KEY_2 = 4;
   public static final int KEY_3 = 8;
   public static final int KEY_4 = 16;
   public static final int KEY_5 = 32;
   public static final int KEY_6 = 64;
   public static final int KEY_7 = 128;
   public static final int KEY_8 = 256;
   public static final int KEY_9 = 512;
   public static final int KEY_STAR = 1024;
   public static final int KEY_HASH = 2048;
   public static final int KEY_EXTRA_1 = 4096;
   public static final int KEY_EXTRA_2 = 8192;
   public static final int KEY_SLOT_A = 16384;
   public static final int KEY_SLOT_B = 32768;
   public static final int KEY_EXTRA_3 = 65536;
   public static final int KEY_EXTRA_4 = 131072;
   public static final int KEY_EXTRA_5 = 262144;
   public static final int KEY_EXTRA_6 = 524288;
   public static final int KEY_EXTRA_7 = 1048576;
   public static final int KEY_EXTRA_8 = 2097152;
   public static final int ALT_UP = 4194304;
   public static final int ALT_DOWN = 8388608;
   public static final int ALT_LEFT = 16777216;
   public static final int ALT_RIGHT = 33554432;
   public static final int ALT_FIRE = 67108864;
   public static final int KEY_SLOT_DEFAULT = 2;
   /**
    * Two device key codes read from engine ints 5000 and 5001 in initialize; a match sets
    * KEY_SLOT_A or KEY_SLOT_B and is tested before any numeric key in keyPressed.
    */
   public int[] keySlots = new int[2];
   public long keyState;
   Thread introThread = null;
   /**
    * Loading progress in percent: 100 redraws the saved strip under the bar, 1 to 99 draw a
    * partial bar, and 0 draws nothing; handleKeys also treats 0 as the cue to call
    * setLoadStage(1).
    */
   public int progress = 1;
   Image introImage = null;
   public boolean firstStart = true;
   public int barFill = 0;
   int barX = 1;
   /**
    * Field initializers run before the constructor body, so the bar's place and width come from
    * the canvas size at construction, and nothing shown here recomputes them.
    */
   int barY = this.getHeight() - 6;
   int barWidth = this.getWidth() - 2;
   int barHeight = 5;
   int barBorder = 0;
   boolean pendingFlag = false;
   boolean introLoaded = false;
   private boolean paused;
   /**
    * Copy of the loading image under the bar, made in showIntro; drawing it back at progress 100
    * erases the bar.
    */
   Image progressBuffer;
   GameEngine engine;
   TileMap tileRenderer;
   /**
    * Engine image number of the slide on screen; it runs from 32 to 39 and wraps at both ends.
    */
   int frameIndex = 32;
   int slideX;
   int randomTile;
   int mode;
   int cursorX;
   int cursorY;
   int tileStep;
   int zoomX;
   int zoomY;
   int zoomW;
   int zoomH;
   int frameTick;
   int lastMode;
   int splitTop;
   int splitBottom;
   int scanLeft;
   int scanRight;
   int lineX;
   int lineY;
   /**
    * Random permutation of tile cells built by drawRandomTiles and read by its reveal phase.
    */
   int[] order;
   long startTime;
   /**
    * Read from engine int 5010 by resetScene: above 0 it is the pause in milliseconds before the
    * next slide comes in by itself, and at 0 the slideshow waits for a key. Static, like the
    * screen and tile sizes below, so all instances share it.
    */
   static long advanceDelayMs;
   static int screenHeight;
   static int screenWidth;
   static int tileHeight;
   static int tileWidth;
   static int gridSize;
   static int centerX;
   static int centerY;
   public Image frameImage;
   boolean needsInit;
   boolean slidingLeft;
   boolean slidingRight;
   boolean revealing;
   /**
    * Phase flags shared by the effects: animating marks the first phase, revealing the second
    * phase of the two-phase effects, finished the end of an effect, and readyForInput lets
    * handleKeyInput step slides.
    */
   boolean animating;
   boolean readyForInput;
   boolean finished;

   public void setState(GameEngine newState) {
      this.state = newState;
   }

   /**
    * Setting needsRedraw after drawing tells runLoop that a frame has been shown, which lets its
    * next cycle call updateTransition.
    */
   public void paint(Graphics graphics) {
      this.drawFrame(graphics);
      this.needsRedraw = true;
   }

   public void playSoundOnce(int soundId) {
      this.playSound(soundId, false);
   }

   /**
    * The first request for an id probes resources and creates a player; the id, its kind and the
    * player are appended to soundIds, soundKinds and players at the same index, so later requests
    * just restart the stored player. The loop flag only takes effect when the player is created.
    * Any sound already playing is stopped first, and nothing happens while the engine's
    * soundEnabled is false.
    */
   public void playSound(int soundId, boolean loop) {
      if (this.state.soundEnabled) {
         this.stopAllSounds();
         byte kind = 0;
         // indexOf compares with equals, so a fresh Integer finds an earlier entry of the same
         // value.
         if (this.soundIds.indexOf(new Integer(soundId)) > -1) {

            try {
               Player player = (Player)this.players.elementAt(this.soundIds.indexOf(new Integer(soundId)));
               if (player != null) {
                  player.start();
               }
            } catch (Exception e) {
               // A failed restart is ignored and the stored player stays for the next request.
               return;
            }
         } else {
            // kind 3 = MIDI resource, 5 = iMelody resource, 4 = WAV fallback
            InputStream stream = this.getClass().getResourceAsStream(new StringBuffer().append("/_").append(Integer.toHexString(soundId).toUpperCase()).append(".mid").toString());
            // Resource names put the id in upper-case hex after "/_", so id 26 looks for /_1A.mid
            // first and then /_1A.txt.
            if (stream != null) {
               kind = 3;
            } else {
               stream = this.getClass().getResourceAsStream(new StringBuffer().append("/_").append(Integer.toHexString(soundId).toUpperCase()).append(".txt").toString());
               if (stream != null) {
                  kind = 5;
               } else {
                  // With neither resource found, the WAV locator is built without checking that it
                  // exists; a failure then surfaces from createPlayer and is caught below.
                  kind = 4;
               }
            }

            // The id and kind go in before the player is created, which is why each catch trims
            // both lists back to players.size().
            this.soundIds.addElement(new Integer(soundId));
            this.soundKinds.addElement(new Integer(kind));
            if (kind == 3) {
               try {
                  Player player = Manager.createPlayer(stream, "audio/midi");
                  this.players.addElement(player);
                  // A loop count of -1 repeats without end; 1 plays once.
                  player.setLoopCount(loop ? -1 : 1);
                  // realize and prefetch take the player through its MMAPI states before start, so
                  // resource loading happens here rather than inside start.
                  player.realize();
                  player.prefetch();
                  player.start();
               } catch (Exception e) {
                  // A sound whose player was never made is not kept, so the three lists stay in
                  // step.
                  this.soundIds.setSize(this.players.size());
                  this.soundKinds.setSize(this.players.size());
                  return;
               }
            } else if (kind == 4) {
               try {
                  // The locator asks for 8 kHz, 16-bit mono PCM from the resource path audio/_
                  // followed by the hex id.
                  Player player = Manager.createPlayer(new StringBuffer().append("resource://audio/_").append(Integer.toHexString(soundId).toUpperCase()).append(".wav?encoding=pcm&rate=8000&bits=16&channels=1").toString());
                  this.players.addElement(player);
                  player.setLoopCount(loop ? -1 : 1);
                  player.realize();
                  player.prefetch();
                  player.start();
               } catch (Exception e) {
                  this.soundIds.setSize(this.players.size());
                  this.soundKinds.setSize(this.players.size());
                  return;
               }
            } else if (kind == 5) {
               try {
                  Player player = Manager.createPlayer(stream, "audio/imelody");
                  this.players.addElement(player);
                  player.setLoopCount(loop ? -1 : 1);
                  player.realize();
                  player.prefetch();
                  player.start();
               } catch (Exception e) {
                  this.soundIds.setSize(this.players.size());
                  this.soundKinds.setSize(this.players.size());
                  return;
               }
            }
         }
      }

   }

   /**
    * Stops every stored player in list order; an exception from any stop ends the loop, so players
    * after it are left as they were.
    */
   public void stopAllSounds() {
      int i = 0;

      try {
         for(i = 0; i < this.players.size(); ++i) {
            ((Player)this.players.elementAt(i)).stop();
         }
      } catch (Exception e) {
         return;
      }

   }

   /**
    * Returns the element count of the Vector stored at index group in tileGroups; group must be a
    * valid index.
    */
   public int getGroupSize(int group) {
      return ((Vector)this.tileGroups.elementAt(group)).size();
   }

   public void notifyReady(boolean ready) {
   }

   /**
    * Reads table 5 into levelData and the two slot key codes; the constructor runs it through
    * attachState.
    */
   public void initialize(GameEngine gameEngine) {
      this.setState(gameEngine);
      this.levelData = GameEngine.loadTable(5);

      // stored key codes are unsigned 16-bit values; convert to signed
      for(int slot = 0; slot < 2; ++slot) {
         this.keySlots[slot] = gameEngine.getInt(5000 + slot);
         // Example: a stored 65534 is above 32767 and becomes 65534 - 65536 = -2, so it can equal
         // a negative keyCode passed to keyPressed.
         if (this.keySlots[slot] > 32767) {
            this.keySlots[slot] -= 65536;
         }
      }

   }

   /**
    * Runs on gameThread until stopThread or a new startThread replaces that field, since the loop
    * condition compares the running thread with it. Each cycle may advance the slideshow, then
    * repaints and waits for the paint to finish, so drawing and state changes stay in step.
    */
   public void runLoop() {
      long lastTime = System.currentTimeMillis();
      long minSleep = 5L;

      while(Thread.currentThread() == this.gameThread && this.gameThread != null) {
         long now = System.currentTimeMillis();
         long elapsed = (long)((int)(now - lastTime));
         lastTime = now;
         if (this.needsRedraw || !this.autoUpdate) {
            this.updateTransition(elapsed);
         }

         this.needsRedraw = false;
         this.repaint();
         this.serviceRepaints();

         try {
            // Sleeps for what is left of frameDelayMs, never less than 5 ms: with a delay of 50
            // and 12 ms of work it sleeps 38, with a delay of 0 it sleeps 5.
            Thread.sleep(Math.max(minSleep, (long)this.frameDelayMs - (System.currentTimeMillis() - now)));
         } catch (Exception e) {
            System.out.println(new StringBuffer().append("ERRIR: ").append(e).toString());
         }
      }

   }

   public void onKeyStateChanged(long keys) {
   }

   public long getKeyState() {
      return this.keyState;
   }

   /**
    * Sets one bit per press, then passes the whole mask to handleKeyInput. Slot keys are tested
    * first, then digit, '#' and '*' codes; only a code matching none of these goes through
    * getGameAction, so a key that is both a digit and a direction sets just the digit bit.
    */
   public void keyPressed(int keyCode) {
      int action = 0;
      if (keyCode == this.keySlots[0]) {
         this.keyState |= KEY_SLOT_A;
      } else if (keyCode == this.keySlots[1]) {
         this.keyState |= KEY_SLOT_B;
      } else if (keyCode == KEY_NUM0) {
         this.keyState |= KEY_0;
      } else if (keyCode == KEY_NUM1) {
         this.keyState |= KEY_1;
      } else if (keyCode == KEY_NUM2) {
         this.keyState |= KEY_2;
      } else if (keyCode == KEY_NUM3) {
         this.keyState |= KEY_3;
      } else if (keyCode == KEY_NUM4) {
         this.keyState |= KEY_4;
      } else if (keyCode == KEY_NUM5) {
         this.keyState |= KEY_5;
      } else if (keyCode == KEY_NUM6) {
         this.keyState |= KEY_6;
      } else if (keyCode == KEY_NUM7) {
         this.keyState |= KEY_7;
      } else if (keyCode == KEY_NUM8) {
         this.keyState |= KEY_8;
      } else if (keyCode == KEY_NUM9) {
         this.keyState |= KEY_9;
      } else if (keyCode == KEY_POUND) {
         this.keyState |= KEY_HASH;
      } else if (keyCode == Canvas.KEY_STAR) {
         this.keyState |= KEY_STAR;
      } else {
         try {
            // getGameAction throws IllegalArgumentException for a code that is not a valid key;
            // action then stays 0 and no bit is set.
            action = this.getGameAction(keyCode);
         } catch (Exception e) {
         }

         if (action == LEFT) {
            if (this.altKeyLayout) {
               this.keyState |= ALT_UP;
            } else {
               this.keyState |= KEY_4;
            }
         } else if (action == RIGHT) {
            if (this.altKeyLayout) {
               this.keyState |= ALT_DOWN;
            } else {
               this.keyState |= KEY_6;
            }
         } else if (action == UP) {
            if (this.altKeyLayout) {
               this.keyState |= ALT_LEFT;
            } else {
               this.keyState |= KEY_2;
            }
         } else if (action == DOWN) {
            if (this.altKeyLayout) {
               this.keyState |= ALT_RIGHT;
            } else {
               this.keyState |= KEY_8;
            }
         } else if (action == FIRE) {
            if (this.altKeyLayout) {
               this.keyState |= ALT_FIRE;
            } else {
               this.keyState |= KEY_5;
            }
         }
      }

      // A press that set no bit does not reach handleKeyInput.
      if (this.keyState != 0L) {
         this.handleKeyInput(this.keyState);
      }

   }

   /**
    * keyState is zeroed before the masks below are applied, so after any release it holds no bits,
    * whichever key was let go, and onKeyStateChanged receives 0.
    */
   public final void keyReleased(int keyCode) {
      this.keyState = 0L;
      int action = 0;

      try {
         action = this.getGameAction(keyCode);
      } catch (Exception e) {
      }

      // Unlike keyPressed, the game-action test and the key-code test both run, so a key that is a
      // digit and a direction clears both bits.
      if (action == LEFT) {
         if (this.altKeyLayout) {
            // Each mask is the complement of one bit. For example, ~KEY_4 clears only the
            // KEY_4 bit.
            this.keyState &= ~ALT_UP;
         } else {
            this.keyState &= ~KEY_4;
         }
      } else if (action == RIGHT) {
         if (this.altKeyLayout) {
            this.keyState &= ~ALT_DOWN;
         } else {
            this.keyState &= ~KEY_6;
         }
      } else if (action == UP) {
         if (this.altKeyLayout) {
            this.keyState &= ~ALT_LEFT;
         } else {
            this.keyState &= ~KEY_2;
         }
      } else if (action == DOWN) {
         if (this.altKeyLayout) {
            this.keyState &= ~ALT_RIGHT;
         } else {
            this.keyState &= ~KEY_8;
         }
      } else if (action == FIRE) {
         if (this.altKeyLayout) {
            this.keyState &= ~ALT_FIRE;
         } else {
            this.keyState &= ~KEY_5;
         }
      }

      if (keyCode == KEY_NUM0) {
         this.keyState &= ~KEY_0;
      } else if (keyCode == KEY_NUM1) {
         this.keyState &= ~KEY_1;
      } else if (keyCode == KEY_NUM2) {
         this.keyState &= ~KEY_2;
      } else if (keyCode == KEY_NUM3) {
         this.keyState &= ~KEY_3;
      } else if (keyCode == KEY_NUM4) {
         this.keyState &= ~KEY_4;
      } else if (keyCode == KEY_NUM5) {
         this.keyState &= ~KEY_5;
      } else if (keyCode == KEY_NUM6) {
         this.keyState &= ~KEY_6;
      } else if (keyCode == KEY_NUM7) {
         this.keyState &= ~KEY_7;
      } else if (keyCode == KEY_NUM8) {
         this.keyState &= ~KEY_8;
      } else if (keyCode == KEY_NUM9) {
         this.keyState &= ~KEY_9;
      } else if (keyCode == KEY_POUND) {
         this.keyState &= ~KEY_HASH;
      } else if (keyCode == Canvas.KEY_STAR) {
         this.keyState &= ~KEY_STAR;
      } else if (keyCode == this.keySlots[0]) {
         this.keyState &= ~KEY_SLOT_A;
      } else if (keyCode == this.keySlots[1]) {
         this.keyState &= ~KEY_SLOT_B;
      }

      this.onKeyStateChanged(this.keyState);
   }

   public void attachState(GameEngine gameEngine) {
      this.initialize(gameEngine);
   }

   /**
    * Runs for every mask handleKeyInput receives. When stateId is 7, or the mask holds KEY_SLOT_A,
    * it moves the load stage to 1 while progress is 0 and then calls keyReleased, which clears
    * keyState so the press is not seen again; handleKeyInput still tests its own copy of the mask
    * afterwards.
    */
   public void handleKeys(long keys) {
      if (this.state.stateId == 7) {
         if (this.progress == 0) {
            this.state.setLoadStage(1);
         }

         this.keyReleased((int)keys);
      } else if ((keys & KEY_SLOT_A) > 0L) {
         if (this.progress == 0) {
            this.state.setLoadStage(1);
         }

         this.keyReleased((int)keys);
      }

   }

   /**
    * The first call starts introThread for the loading screen; each later call clears introThread
    * and starts a new gameThread, which also makes any older game loop stop at its next check.
    */
   public void startThread() {
      if (this.firstStart) {
         this.firstStart = false;
         this.introThread = new Thread(this);
         this.introThread.start();
      } else {
         this.introThread = null;
         this.gameThread = new Thread(this);
         this.gameThread.start();
      }

   }

   /**
    * Nulling the fields ends runLoop at its next loop check; the thread is not interrupted, so a
    * sleep in progress runs out first.
    */
   public void stopThread() {
      this.gameThread = null;
      this.introThread = null;
   }

   /**
    * paused is set only by hideNotify, so a show that follows no hide starts nothing; after a
    * hide, showing again calls startThread.
    */
   public void showNotify() {
      if (this.paused) {
         this.resumeThread();
         this.paused = false;
      }

   }

   public void hideNotify() {
      this.paused = true;
      this.pauseThread();
   }

   /**
    * Both threads run this method and are told apart by identity. The game thread first drops the
    * intro image and bar buffer and requests garbage collection so they can be reclaimed before
    * the slideshow loads its images.
    */
   public void run() {
      Thread current = Thread.currentThread();
      if (current == this.introThread) {
         this.showIntro();
      } else if (current == this.gameThread) {
         this.introImage = null;
         this.progressBuffer = null;
         System.gc();
         this.runLoop();
      }

   }

   /**
    * Shows image 0 for two seconds the first time only, then loads image 2 as the loading screen
    * and keeps the strip under the bar. resetScene runs once per engine, guarded by
    * sceneInitialized. An exception while showing image 0 is ignored and leaves introLoaded false,
    * so a later call tries again.
    */
   public void showIntro() {
      try {
         if (!this.introLoaded) {
            this.introImage = this.state.loadImage(0);
            if (this.introImage != null) {
               this.repaint();
               Thread.sleep(2000L);
            }

            this.introLoaded = true;
         }
      } catch (Exception e) {
      }

      this.introImage = this.state.loadImage(2);
      // cut the progress bar area out of the loading screen
      this.progressBuffer = Image.createImage(this.barWidth, this.barHeight);
      // Drawing at the negative bar offset puts the screen image's pixel at (barX, barY) at the
      // buffer's top-left, so the buffer holds exactly the bar's rectangle.
      this.progressBuffer.getGraphics().drawImage(this.introImage, -this.barX, -this.barY, Graphics.TOP | Graphics.LEFT);
      this.repaint();
      if (!this.state.sceneInitialized) {
         this.resetScene();
         this.state.sceneInitialized = true;
      }

      System.out.println("intro komplett");
   }

   /**
    * repaint followed by serviceRepaints paints the new value before returning; the method then
    * pauses 10 ms.
    */
   public void setProgress(int value) {
      this.progress = value;
      this.repaint();
      this.serviceRepaints();

      try {
         Thread.sleep(10L);
      } catch (Exception e) {
      }

   }

   /**
    * Draws only while screenId is 7. The loading image is drawn centred on black and then dropped,
    * so later paints touch only the bar area. The fill is barWidth * (progress - 1) / 100 wide:
    * with barWidth 174 and progress 51 it is 87 pixels.
    */
   public void drawProgressBar(Graphics graphics) {
      graphics.setClip(0, 0, this.getWidth(), this.getHeight());
      if (this.state.screenId == 7) {
         if (this.introImage != null) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
            graphics.drawImage(this.introImage, (this.getWidth() - this.introImage.getWidth()) / 2, (this.getHeight() - this.introImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            this.introImage = null;
         }

         // At 100 the saved strip covers the bar, removing it from the screen.
         if (this.progress == 100) {
            if (this.progressBuffer != null) {
               graphics.drawImage(this.progressBuffer, this.barX, this.barY, Graphics.LEFT | Graphics.TOP);
               return;
            }
         } else if (this.progress > 0) {
            graphics.setColor(this.barFill);
            graphics.fillRect(this.barX, this.barY, this.barWidth * (this.progress - 1) / 100, this.barHeight);
            graphics.setColor(this.barBorder);
            graphics.drawRect(this.barX, this.barY, this.barWidth - 1, this.barHeight - 1);
         }
      }

   }

   /**
    * Plays the sound once, and only while the engine's soundEnabled flag is set.
    */
   public void playSoundIfEnabled(int soundId) {
      if (this.state.soundEnabled) {
         this.playSoundOnce(soundId);
      }

   }

   /**
    * The sound Vectors and cache are created before attachState; the field initializers, bar
    * geometry included, have already run. Music and effects start disabled in the engine.
    */
   public GameCanvas(GameEngine gameEngine) {
      this.players = new Vector();
      this.soundIds = new Vector();
      this.soundKinds = new Vector();
      this.cache = new Hashtable();
      this.attachState(gameEngine);
      this.engine = gameEngine;
      this.engine.setMusicEnabled(false);
      this.engine.setSfxEnabled(false);
      this.engine.versionText = "\n(c) 2003\ngamestudio.example\n\nwww.gamestudio.example\n\nVersion: ";
   }

   /**
    * Prepares the slideshow: loads the image for the current frameIndex, derives an 8 by 8 tile
    * grid from the canvas size and resets every effect's cursor, with the slide offset set for an
    * entry from the left. Example with a 176 by 208 canvas: tileWidth 22, tileHeight 26, centre
    * (88, 104), and the zoom square starts at 4 * 22 - 22 / 8 = 86 with side 22 / 4 = 5.
    */
   public void resetScene() {
      this.frameImage = this.engine.loadImage(this.frameIndex);
      gridSize = 8;
      screenHeight = this.getHeight();
      screenWidth = this.getWidth();
      centerX = screenWidth / 2;
      centerY = screenHeight / 2;
      tileHeight = screenHeight / gridSize;
      tileWidth = screenWidth / gridSize;
      advanceDelayMs = this.engine.getInt(5010);
      this.needsInit = true;
      this.animating = true;
      this.readyForInput = false;
      this.slidingRight = true;
      this.slidingLeft = false;
      this.revealing = false;
      this.finished = false;
      this.frameTick = 0;
      this.mode = 0;
      this.slideX = -screenWidth;
      this.cursorX = 0;
      this.cursorY = 0;
      this.zoomX = gridSize / 2 * tileWidth - tileWidth / 8;
      this.zoomY = gridSize / 2 * tileWidth - tileWidth / 8;
      this.zoomW = tileWidth / 4;
      this.zoomH = tileWidth / 4;
      this.splitTop = 0;
      this.splitBottom = screenWidth - 1;
      this.scanLeft = 0;
      this.scanRight = screenWidth - 1;
      this.lineX = centerX;
      this.lineY = 0;
      // Showing 100 and then 0 repaints the saved strip over the bar and leaves no bar drawn.
      this.setProgress(100);
      this.setProgress(0);
   }

   public void update() {
   }

   public void resumeThread() {
      this.startThread();
   }

   public void pauseThread() {
      this.stopThread();
   }

   /**
    * Acts only after the current effect has finished. With a delay, once advanceDelayMs has passed
    * since startTime it loads the next slide, wrapping from 39 to 32, and sets needsInit so
    * drawFrame picks a new effect; with a delay of 3000 the change comes on the first cycle more
    * than 3 s after the effect ended. Without a delay it feeds the current keyState to
    * handleKeyInput on each cycle.
    */
   public void updateTransition(long elapsed) {
      if (this.finished) {
         if (advanceDelayMs > 0L) {
            // advance to the next frame after the configured delay
            if (System.currentTimeMillis() - this.startTime > advanceDelayMs) {
               this.needsInit = true;
               this.finished = false;
               this.animating = true;
               this.slidingRight = true;
               this.slidingLeft = false;
               this.slideX = -screenWidth;
               if (this.frameIndex != 39) {
                  ++this.frameIndex;
                  this.frameImage = this.engine.loadImage(this.frameIndex);
               } else {
                  this.frameIndex = 32;
                  this.frameImage = this.engine.loadImage(this.frameIndex);
               }
            }
         } else {
            this.handleKeyInput(this.getKeyState());
         }
      }

   }

   /**
    * Paints the slideshow while screenId is 2 and the loading screen otherwise. Each effect method
    * draws one step and advances its own cursor, so effects move at the rate runLoop paints; on
    * completion they set finished and startTime, and readyForInput when there is no auto-advance
    * delay.
    */
   public void drawFrame(Graphics graphics) {
      if (this.state.screenId != 2) {
         this.drawProgressBar(graphics);
      } else {
         if (this.needsInit) {
            this.lastMode = this.mode;

            // pick a transition different from the previous one
            do {
               // The draw repeats until the value differs from lastMode; the switch below has
               // cases 0 to 6.
               this.mode = GameEngine.randomInt(7);
            } while(this.lastMode == this.mode);

            this.needsInit = false;
         }

         switch(this.mode) {
         case 0:
            this.drawSplitScroll(graphics);
            break;
         case 1:
            this.drawScanLines(graphics);
            break;
         case 2:
            this.drawRandomTiles(graphics);
            break;
         case 3:
            this.drawZoomTransition(graphics);
            break;
         case 4:
            this.drawSlideScreen(graphics);
            break;
         case 5:
            this.drawLineSweep(graphics);
            break;
         case 6:
            this.drawBlockReveal(graphics);
         }

      }
   }

   /**
    * Synchronized because keyPressed calls it on the event thread while updateTransition calls it
    * on the game thread. readyForInput is true only after an effect finished with no delay; keys 2
    * or 4 step back a slide, wrapping 32 to 39, and 8 or 6 step forward, wrapping 39 to 32.
    * Clearing readyForInput makes a held key wait until the next effect ends.
    */
   public synchronized void handleKeyInput(long keys) {
      this.handleKeys(keys);
      if (this.readyForInput) {
         if ((keys & KEY_2) > 0L || (keys & KEY_4) > 0L) {
            if (this.frameIndex != 32) {
               --this.frameIndex;
               this.frameImage = this.engine.loadImage(this.frameIndex);
            } else {
               this.frameIndex = 39;
               this.frameImage = this.engine.loadImage(this.frameIndex);
            }

            this.needsInit = true;
            this.animating = true;
            this.slidingLeft = true;
            this.slidingRight = false;
            this.slideX = screenWidth;
            this.readyForInput = false;
         }

         // This test is separate from the one above and is not guarded again by readyForInput, so
         // a mask holding both a back and a forward key steps back and then forward, landing on
         // the same slide with the forward settings.
         if ((keys & KEY_8) > 0L || (keys & KEY_6) > 0L) {
            if (this.frameIndex != 39) {
               ++this.frameIndex;
               this.frameImage = this.engine.loadImage(this.frameIndex);
            } else {
               this.frameIndex = 32;
               this.frameImage = this.engine.loadImage(this.frameIndex);
            }

            this.needsInit = true;
            this.animating = true;
            this.slidingRight = true;
            this.slidingLeft = false;
            this.slideX = -screenWidth;
            this.readyForInput = false;
         }
      }

   }

   /**
    * Draws the slide at slideX and moves it 2 pixels per paint toward 0 in the set direction; the
    * effect ends when slideX is exactly 0, which from a start of minus or plus screenWidth takes
    * screenWidth / 2 paints, 88 for a width of 176. Only this effect reads slidingLeft and
    * slidingRight.
    */
   public void drawSlideScreen(Graphics graphics) {
      graphics.drawImage(this.frameImage, this.slideX, 0, 0);
      if (this.animating) {
         if (this.slidingLeft) {
            this.slideX -= 2;
         } else if (this.slidingRight) {
            this.slideX += 2;
         }

         if (this.slideX == 0) {
            this.slidingLeft = false;
            this.slidingRight = false;
            this.finished = true;
            this.animating = false;
            if (advanceDelayMs == 0L) {
               this.readyForInput = true;
            }

            this.startTime = System.currentTimeMillis();
            System.gc();
         }
      }

   }

   /**
    * Runs two passes over blocks 2 * tileWidth wide and tileWidth tall in row order: the first
    * fills each block with a fixed colour, the second draws the slide through a clip of the same
    * block. A row ends only when cursorX equals screenWidth - 2 * tileWidth exactly, and a pass
    * only when cursorY also equals screenHeight - tileWidth. With width 176 and tileWidth 22 the
    * columns are 0, 44, 88 and 132, and 132 ends the row.
    */
   public void drawBlockReveal(Graphics graphics) {
      if (this.animating) {
         graphics.setColor(16777185);
         graphics.fillRect(this.cursorX, this.cursorY, 2 * tileWidth, tileWidth);
         if (this.cursorX == screenWidth - 2 * tileWidth) {
            this.cursorX = 0;
            if (this.cursorY == screenHeight - tileWidth) {
               this.cursorY = 0;
               this.animating = false;
               this.revealing = true;
            } else {
               this.cursorY += tileWidth;
            }
         } else {
            this.cursorX += 2 * tileWidth;
         }
      } else if (this.revealing) {
         graphics.setClip(this.cursorX, this.cursorY, 2 * tileWidth, tileWidth);
         graphics.drawImage(this.frameImage, 0, 0, 0);
         if (this.cursorX == screenWidth - 2 * tileWidth) {
            this.cursorX = 0;
            if (this.cursorY == screenHeight - tileWidth) {
               this.cursorY = 0;
               this.revealing = false;
               this.finished = true;
               this.animating = false;
               if (advanceDelayMs == 0L) {
                  this.readyForInput = true;
               }

               this.startTime = System.currentTimeMillis();
               System.gc();
            } else {
               this.cursorY += tileWidth;
            }
         } else {
            this.cursorX += 2 * tileWidth;
         }
      }

   }

   /**
    * A fresh zeroed array is built on every paint. The first paint makes a random permutation and
    * fills every cell, cell i with order[i] + 1; each later paint sets just one cell,
    * order[tileStep], to its own number plus one, so the reveal takes gridSize * gridSize paints,
    * 64 for the 8 by 8 grid.
    */
   public void drawRandomTiles(Graphics graphics) {
      int tileCount = gridSize * gridSize;
      byte[] tiles = new byte[tileCount];
      if (this.animating) {
         // build a random permutation of tile indices
         this.order = new int[tileCount];
         int filled = 0;

         // Duplicates are rejected and redrawn, so each slot is filled only by an index not yet
         // used.
         while(filled < this.order.length) {
            boolean unique = true;
            this.randomTile = GameEngine.randomInt(this.order.length);

            for(int k = 0; k < filled; ++k) {
               if (this.order[k] == this.randomTile) {
                  unique = false;
                  // Setting k to filled - 1 ends the scan at the first duplicate; the outer loop
                  // then draws again.
                  k = filled - 1;
               }
            }

            if (unique) {
               this.order[filled] = this.randomTile;
               ++filled;
            }
         }

         for(int idx = 0; idx < tiles.length; ++idx) {
            tiles[idx] = (byte)(this.order[idx] + 1);
         }

         this.animating = false;
         this.revealing = true;
         this.tileStep = 0;
      } else if (this.revealing) {
         tiles[this.order[this.tileStep]] = (byte)(this.order[this.tileStep] + 1);
         ++this.tileStep;
         if (this.tileStep >= this.order.length) {
            this.revealing = false;
            this.finished = true;
            this.animating = false;
            if (advanceDelayMs == 0L) {
               this.readyForInput = true;
            }

            this.startTime = System.currentTimeMillis();
            System.gc();
         }
      }

      graphics.setClip(0, 0, screenWidth, screenHeight);
      // A new TileMap over the array is built each paint, with square tiles tileWidth on a side.
      this.tileRenderer = new TileMap(gridSize, gridSize, this.frameImage, tileWidth, tileWidth, tiles, screenWidth, screenHeight);
      this.tileRenderer.paint(graphics);
   }

   /**
    * Every fourth paint draws the slide through a square clip near the grid middle and grows it by
    * tileWidth / 2 on each side. The draw whose clip x is no longer above 0 ends the effect and
    * resets the square for the next run. With tileWidth 22 the left edge steps 86, 75, … 9, then
    * -2, and the draw at -2 ends it: nine draws over 36 paints.
    */
   public void drawZoomTransition(Graphics graphics) {
      if (this.animating) {
         ++this.frameTick;
         if (this.frameTick - 4 == 0) {
            this.frameTick = 0;
            graphics.setClip(this.zoomX, this.zoomY, this.zoomW, this.zoomH);
            graphics.drawImage(this.frameImage, 0, 0, 0);
            if (graphics.getClipX() > 0) {
               this.zoomX -= tileWidth / 2;
               this.zoomY -= tileWidth / 2;
               this.zoomW += tileWidth;
               this.zoomH += tileWidth;
            } else {
               this.zoomX = gridSize / 2 * tileWidth - tileWidth / 8;
               this.zoomY = gridSize / 2 * tileWidth - tileWidth / 8;
               this.zoomW = tileWidth / 4;
               this.zoomH = tileWidth / 4;
               this.finished = true;
               this.animating = false;
               if (advanceDelayMs == 0L) {
                  this.readyForInput = true;
               }

               this.startTime = System.currentTimeMillis();
               System.gc();
            }
         }
      }

   }

   /**
    * Builds a row of one-pixel-wide, full-height tiles, one per column, and on each paint marks
    * only four columns moving in from the left and four from the right, each with its column
    * number plus one. With width 176 and centre 88, the left cursor goes 0, 4, … 88 while the
    * right goes 175, 171, … 87, and the paint at 88 and 87 ends the effect, 23 paints in all.
    */
   public void drawScanLines(Graphics graphics) {
      if (this.animating) {
         byte[] columns = new byte[screenWidth];
         columns[this.scanLeft] = (byte)(this.scanLeft + 1);
         columns[this.scanLeft + 1] = (byte)(this.scanLeft + 2);
         columns[this.scanLeft + 2] = (byte)(this.scanLeft + 3);
         columns[this.scanLeft + 3] = (byte)(this.scanLeft + 4);
         columns[this.scanRight] = (byte)(this.scanRight + 1);
         columns[this.scanRight - 1] = (byte)this.scanRight;
         columns[this.scanRight - 2] = (byte)(this.scanRight - 1);
         columns[this.scanRight - 3] = (byte)(this.scanRight - 2);
         if (this.scanLeft <= centerX && this.scanRight > centerX) {
            this.scanLeft += 4;
            this.scanRight -= 4;
         } else {
            this.scanLeft = 0;
            this.scanRight = screenWidth - 1;
            this.finished = true;
            this.animating = false;
            if (advanceDelayMs == 0L) {
               this.readyForInput = true;
            }

            this.startTime = System.currentTimeMillis();
            System.gc();
         }

         graphics.setClip(0, 0, screenWidth, screenHeight);
         this.tileRenderer = new TileMap(screenWidth, 1, this.frameImage, 1, screenHeight, columns, screenWidth, screenHeight);
         this.tileRenderer.paint(graphics);
      }

   }

   /**
    * Opens the slide from the top and bottom at once: the top clip is splitTop + 1 rows tall with
    * the image offset so its content moves down as splitTop grows, and the bottom clip starts at
    * splitBottom. Both cursors move 2 per paint until either passes the centre row, then both are
    * reset for the next run.
    */
   public void drawSplitScroll(Graphics graphics) {
      if (this.animating) {
         graphics.setClip(0, 0, screenWidth, this.splitTop + 1);
         graphics.drawImage(this.frameImage, 0, this.splitTop - centerY, 0);
         graphics.setClip(0, this.splitBottom, screenWidth, screenWidth - this.splitBottom);
         graphics.drawImage(this.frameImage, 0, this.splitBottom + 1 - centerX, 0);
         if (this.splitTop < centerY + 1 && this.splitBottom > centerY) {
            this.splitTop += 2;
            this.splitBottom -= 2;
         } else {
            this.splitTop = 0;
            this.splitBottom = screenWidth - 1;
            this.finished = true;
            this.animating = false;
            if (advanceDelayMs == 0L) {
               this.readyForInput = true;
            }

            this.startTime = System.currentTimeMillis();
            System.gc();
         }
      }

   }

   /**
    * Sweeps lines in a fixed colour from a point on the screen edge to the centre, moving the
    * point clockwise: right along the top from centerX, down the right edge, left along the
    * bottom, up the left edge and along the top again. Each paint draws a fan of 12 lines, or a
    * wider last fan on an edge, and steps the point by the same amount; at set positions the slide
    * is drawn through a clip. The effect ends when the point is back on the top edge at centerX -
    * 16; the top-left area is drawn and lineX reset to centerX.
    */
   public void drawLineSweep(Graphics graphics) {
      if (this.animating) {
         graphics.setColor(16777185);
         if (this.lineX < screenWidth && this.lineY == 0) {
            graphics.drawLine(this.lineX, this.lineY, centerX, centerY);
            graphics.drawLine(this.lineX + 1, this.lineY, centerX, centerY);
            graphics.drawLine(this.lineX + 2, this.lineY, centerX, centerY);
            graphics.drawLine(this.lineX + 3, this.lineY, centerX, centerY);
            graphics.drawLine(this.lineX + 4, this.lineY, centerX, centerY);
            graphics.drawLine(this.lineX + 5, this.lineY, centerX, centerY);
            graphics.drawLine(this.lineX + 6, this.lineY, centerX, centerY);
            graphics.drawLine(this.lineX + 7, this.lineY, centerX, centerY);
            graphics.drawLine(this.lineX + 8, this.lineY, centerX, centerY);
            graphics.drawLine(this.lineX + 9, this.lineY, centerX, centerY);
            graphics.drawLine(this.lineX + 10, this.lineY, centerX, centerY);
            graphics.drawLine(this.lineX + 11, this.lineY, centerX, centerY);
            // The last fan on the top edge is 16 wide so the point lands exactly on screenWidth,
            // which the right-edge branch requires: with width 176 the point goes 88, 100, … 160,
            // then 176.
            if (this.lineX != screenWidth - 16 && this.lineX != centerX - 16) {
               this.lineX += 12;
            } else {
               graphics.drawLine(this.lineX + 12, this.lineY, centerX, centerY);
               graphics.drawLine(this.lineX + 13, this.lineY, centerX, centerY);
               graphics.drawLine(this.lineX + 14, this.lineY, centerX, centerY);
               graphics.drawLine(this.lineX + 15, this.lineY, centerX, centerY);
               this.lineX += 16;
            }
         } else if (this.lineY < screenHeight && this.lineX == screenWidth) {
            graphics.drawLine(this.lineX, this.lineY, centerX, centerY);
            graphics.drawLine(this.lineX, this.lineY + 1, centerX, centerY);
            graphics.drawLine(this.lineX, this.lineY + 2, centerX, centerY);
            graphics.drawLine(this.lineX, this.lineY + 3, centerX, centerY);
            graphics.drawLine(this.lineX, this.lineY + 4, centerX, centerY);
            graphics.drawLine(this.lineX, this.lineY + 5, centerX, centerY);
            graphics.drawLine(this.lineX, this.lineY + 6, centerX, centerY);
            graphics.drawLine(this.lineX, this.lineY + 7, centerX, centerY);
            graphics.drawLine(this.lineX, this.lineY + 8, centerX, centerY);
            graphics.drawLine(this.lineX, this.lineY + 9, centerX, centerY);
            graphics.drawLine(this.lineX, this.lineY + 10, centerX, centerY);
            graphics.drawLine(this.lineX, this.lineY + 11, centerX, centerY);
            if (this.lineY == screenWidth - 20) {
               graphics.drawLine(this.lineX, this.lineY + 12, centerX, centerY);
               graphics.drawLine(this.lineX, this.lineY + 13, centerX, centerY);
               graphics.drawLine(this.lineX, this.lineY + 14, centerX, centerY);
               graphics.drawLine(this.lineX, this.lineY + 15, centerX, centerY);
               graphics.drawLine(this.lineX, this.lineY + 16, centerX, centerY);
               graphics.drawLine(this.lineX, this.lineY + 17, centerX, centerY);
               graphics.drawLine(this.lineX, this.lineY + 18, centerX, centerY);
               graphics.drawLine(this.lineX, this.lineY + 19, centerX, centerY);
               this.lineY += 20;
            } else {
               this.lineY += 12;
            }

            // Once lineY reaches centerX + 8 the slide is drawn through a clip starting at x =
            // centerX, uncovering the swept right-hand area.
            if (this.lineY == centerX + 8) {
               graphics.setClip(centerX, 0, centerX, centerX - 1);
               graphics.drawImage(this.frameImage, 0, 0, 0);
               System.gc();
            }
         } else if (this.lineX > 1) {
            graphics.drawLine(this.lineX, this.lineY, centerX - 1, centerY);
            graphics.drawLine(this.lineX - 1, this.lineY, centerX - 1, centerY);
            graphics.drawLine(this.lineX - 2, this.lineY, centerX - 1, centerY);
            graphics.drawLine(this.lineX - 3, this.lineY, centerX - 1, centerY);
            graphics.drawLine(this.lineX - 4, this.lineY, centerX - 1, centerY);
            graphics.drawLine(this.lineX - 5, this.lineY, centerX - 1, centerY);
            graphics.drawLine(this.lineX - 6, this.lineY, centerX - 1, centerY);
            graphics.drawLine(this.lineX - 7, this.lineY, centerX - 1, centerY);
            graphics.drawLine(this.lineX - 8, this.lineY, centerX - 1, centerY);
            graphics.drawLine(this.lineX - 9, this.lineY, centerX - 1, centerY);
            graphics.drawLine(this.lineX - 10, this.lineY, centerX - 1, centerY);
            graphics.drawLine(this.lineX - 11, this.lineY, centerX - 1, centerY);
            if (this.lineX == 20) {
               graphics.drawLine(this.lineX - 12, this.lineY, centerX - 1, centerY);
               graphics.drawLine(this.lineX - 13, this.lineY, centerX - 1, centerY);
               graphics.drawLine(this.lineX - 14, this.lineY, centerX - 1, centerY);
               graphics.drawLine(this.lineX - 15, this.lineY, centerX - 1, centerY);
               graphics.drawLine(this.lineX - 16, this.lineY, centerX - 1, centerY);
               graphics.drawLine(this.lineX - 17, this.lineY, centerX - 1, centerY);
               graphics.drawLine(this.lineX - 18, this.lineY, centerX - 1, centerY);
               graphics.drawLine(this.lineX - 19, this.lineY, centerX - 1, centerY);
               this.lineX -= 20;
            } else {
               this.lineX -= 12;
            }

            if (this.lineX == centerX - 8) {
               graphics.setClip(centerX, centerX - 1, centerX, centerX + 1);
               graphics.drawImage(this.frameImage, 0, 0, 0);
               System.gc();
            }
         } else if (this.lineY > 1) {
            graphics.drawLine(this.lineX, this.lineY, centerX - 1, centerY - 1);
            graphics.drawLine(this.lineX, this.lineY - 1, centerX - 1, centerY - 1);
            graphics.drawLine(this.lineX, this.lineY - 2, centerX - 1, centerY - 1);
            graphics.drawLine(this.lineX, this.lineY - 3, centerX - 1, centerY - 1);
            graphics.drawLine(this.lineX, this.lineY - 4, centerX - 1, centerY - 1);
            graphics.drawLine(this.lineX, this.lineY - 5, centerX - 1, centerY - 1);
            graphics.drawLine(this.lineX, this.lineY - 6, centerX - 1, centerY - 1);
            graphics.drawLine(this.lineX, this.lineY - 7, centerX - 1, centerY - 1);
            graphics.drawLine(this.lineX, this.lineY - 8, centerX - 1, centerY - 1);
            graphics.drawLine(this.lineX, this.lineY - 9, centerX - 1, centerY - 1);
            graphics.drawLine(this.lineX, this.lineY - 10, centerX - 1, centerY - 1);
            graphics.drawLine(this.lineX, this.lineY - 11, centerX - 1, centerY - 1);
            if (this.lineY == 20) {
               graphics.drawLine(this.lineX, this.lineY - 12, centerX - 1, centerY - 1);
               graphics.drawLine(this.lineX, this.lineY - 13, centerX - 1, centerY - 1);
               graphics.drawLine(this.lineX, this.lineY - 14, centerX - 1, centerY - 1);
               graphics.drawLine(this.lineX, this.lineY - 15, centerX - 1, centerY - 1);
               graphics.drawLine(this.lineX, this.lineY - 16, centerX - 1, centerY - 1);
               graphics.drawLine(this.lineX, this.lineY - 17, centerX - 1, centerY - 1);
               graphics.drawLine(this.lineX, this.lineY - 18, centerX - 1, centerY - 1);
               graphics.drawLine(this.lineX, this.lineY - 19, centerX - 1, centerY - 1);
               this.lineY -= 20;
            } else {
               this.lineY -= 12;
            }

            if (this.lineY == centerX - 8) {
               graphics.setClip(0, centerX - 1, centerX + 1, centerX + 1);
               graphics.drawImage(this.frameImage, 0, 0, 0);
               System.gc();
            }
         }

         if (this.lineX == centerX - 16 && this.lineY == 0) {
            graphics.setClip(0, 0, centerX + 4, centerX + 1);
            graphics.drawImage(this.frameImage, 0, 0, 0);
            this.lineX = centerX;
            this.finished = true;
            this.animating = false;
            if (advanceDelayMs == 0L) {
               this.readyForInput = true;
            }

            this.startTime = System.currentTimeMillis();
            System.gc();
         }

      }
   }

   /**
    * Parallel lists filled by playSound: index i of each holds the same sound's player, id and
    * kind.
    */
   Vector players;
   Vector soundIds;
   Vector soundKinds;
   Hashtable cache;
}
