import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import java.util.Vector;

/**
 * The game's full-screen canvas. Keys and visibility go into the MIDlet's input queue (a held key
 * is not repeated here: the map cursor repeats on its own); paint hands the Graphics to the
 * graphics context (CityLogic.drawContext, slot 2) and draws the world.
 * Its thread is the game loop: it drains the queue, runs the screens and the city one step and
 * repaints.
 */
public class Renderer extends Canvas implements Runnable {
   private final CityMIDlet midlet;

   public Renderer(CityMIDlet midlet) {
      this.midlet = midlet;
      // In full-screen mode, getWidth and getHeight cover the whole screen, which paint and the
      // draw context use.
      setFullScreenMode(true);
   }

   protected void keyPressed(int keyCode) {
      CityController.queueEvent(keyCode, 0, midlet);
   }

   protected void keyReleased(int keyCode) {
      CityController.queueEvent(keyCode, 1, midlet);
   }

   protected void hideNotify() {
      CityController.queueEvent(0, 2, midlet);
   }

   protected void showNotify() {
      // Only the pause is lifted. The pause event that hideNotify queued has already emptied the
      // queue.
      midlet.paused = false;
   }

   protected void paint(Graphics g) {
      Frame context = CityLogic.drawContext;
      Frame world = CityLogic.getCityRoot();
      // Nothing is drawn until both the draw context and the world exist.
      if (context == null || world == null) {
         return;
      }
      context.slots[2] = g;
      CityLogic.setRect((short) 0, (short) 0, (short) getWidth(), (short) getHeight(), context);
      g.setClip(0, 0, getWidth(), getHeight());
      CityController.render(context, world);
      // The Graphics is valid only during paint, so it is dropped from the context afterwards.
      context.slots[2] = null;
   }

   /**
    * The game loop: keys go to the focused widget through toggleItem (press -121 and -120,
    * release -122), an exit event runs the exit command, a queued resource is read, a timed
    * screen (logo, loading) moves on when its time is up and it is ready, the city view's clock
    * and animations run (the camera follows a cursor that moved), and the screen is painted.
    * The city view's status bar (slot 11) is filled (handleStateChange) each day and once it is
    * ready after the view was bound (its flag, set by the constructor and CityLogic.activate, is
    * then cleared: resetIfNeeded; the speed keys wait for it). The bar opens when it is filled
    * (for 3000 ms) or when a speed key opens it (30000 ms, setCollapsed): its int 1 counts that time
    * down and then folds it. The camera shakes (level 1,
    * tickAnimation) while a random event runs (slot 2 of the city's scheduler, slot 3); when the
    * event is over it stops and its shake offsets (ints 4 and 5) go back to 0.
    */
   public void run() {
      long[] batch = new long[8];
      long last = System.currentTimeMillis();
      while (true) {
         long now = System.currentTimeMillis();
         int elapsed = (int) (now - last);
         last = now;
         int count;
         // The queue is copied and emptied under the array's lock in one step. Keys queued
         // meanwhile wait for the next pass and are not lost.
         synchronized (midlet.events) {
            count = midlet.eventCount;
            System.arraycopy(midlet.events, 0, batch, 0, count);
            midlet.eventCount = 0;
         }
         Frame world = CityLogic.getCityRoot();
         for (int i = 0; i < count; i++) {
            // An event packs its type in the high 32 bits and the key code in the low 32: 50 | 1L
            // << 32 is a release of key 50.
            int item = (int) (batch[i] >>> 32);
            int key = CityLogic.mapKeyCode((int) batch[i], this);
            if (item == 4) {
               // The thread ends here, and events after the exit in this batch are never handled.
               CityController.runGameCommand(-95);
               return;
            }
            if (item == 0) {
               CityController.toggleItem(key, false, world);
            } else if (item == 1) {
               CityController.toggleItem(key, true, world);
            }
         }
         if (midlet.exiting) {
            return;
         }
         // While paused, the queue is still drained, but the city does not step and nothing is
         // painted.
         if (!midlet.paused) {
            step(elapsed, world);
            repaint();
            serviceRepaints();
         }
         // Each pass takes at least 50 ms. A slower pass is not made up, because elapsed carries
         // the real time into the next step.
         long rest = 50 - (System.currentTimeMillis() - now);
         if (rest > 0) {
            try {
               Thread.sleep(rest);
            } catch (InterruptedException e) {
               return;
            }
         }
      }
   }

   private void step(int elapsed, Frame world) {
      // At most one queued resource is resumed per pass.
      Vector queue = (Vector) CityLogic.current.slots[4];
      if (queue.size() > 0) {
         Frame entry = (Frame) queue.elementAt(0);
         queue.removeElementAt(0);
         CityLogic.resume(entry);
      }
      Frame manager = (Frame) world.slots[14];
      Frame shown = (Frame) ((Frame) manager.slots[2]).slots[1];
      if (shown == null) {
         return;
      }
      if (shown.kind == 37) {
         CityController.preloadResources(shown);
      }
      if (shown.kind == 37 || shown.kind == 142) {
         // Int 5 is the screen's time left in milliseconds. The screen moves on only once that is
         // spent and isSatisfied holds.
         int left = CityLogic.getInt(5, shown) - elapsed;
         CityController.setIntArray0(5, left, shown);
         if (left <= 0 && CityLogic.isSatisfied(shown)) {
            CityController.runGameCommand(-96);
         }
      } else if (shown.kind == 127) {
         Frame city = CityController.getChild2c(CityController.getChild16(world));
         int speed = CityLogic.getInt(0, CityLogic.getSpeedFrame(world));
         CityLogic.handleDeferredKey(shown);
         // Speed 0 adds elapsed / 4 units and speed 2 adds 3 × elapsed / 4. A 50 ms pass adds 12
         // or 37, so a 4000-unit day takes about 16 s or 5.3 s.
         boolean day = CityController.advanceCounter(elapsed * (speed + 1) / 4, city);
         Frame bar = (Frame) shown.slots[11];
         // && binds tighter than ||: a new day fills the bar, or its flag does once it has
         // content.
         if (day || bar.flag != 0 && CityController.hasContent(bar)) {
            CityLogic.handleStateChange(bar);
            CityLogic.resetIfNeeded(bar);
         }
         if (CityLogic.getInt(1, bar) > 0) {
            CityController.setIntArray0(1, CityLogic.getInt(1, bar) - elapsed, bar);
            if (CityLogic.getInt(1, bar) <= 0) {
               CityController.setCollapsed(true, bar);
            }
         }
         CityLogic.stepSequence(elapsed, 0, (Frame) shown.slots[15]);
         Frame camera = (Frame) ((Frame) shown.slots[13]).slots[7];
         if ((Frame) ((Frame) city.slots[3]).slots[2] != null) {
            camera.level = 1;
         } else if (camera.level != 0) {
            camera.level = 0;
            CityController.setIntArray0(4, 0, camera);
            CityController.setIntArray0(5, 0, camera);
            CityController.setRedrawFlag(true, world);
         }
         Frame cursor = CityLogic.getLinked(CityLogic.getNext(CityController.getChild16(world)));
         boolean moved = CityLogic.tickAnimation(elapsed, cursor);
         if (moved) {
            CityLogic.refreshSchedule(false, shown);
         }
         // The single | runs the camera's tick even when the cursor moved.
         if (CityLogic.tickAnimation(elapsed, camera) | moved) {
            CityController.setRedrawFlag(true, world);
         }
      }
   }
}
