import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The game's MIDlet. startApp builds the root objects in the order the code needs them, sets
 * CityLogic's static fields, posts the start-up command -105 and starts the canvas's loop.
 * Pause and exit go through the input queue; the game itself calls exitApp.
 */
public class CityMIDlet extends MIDlet {
   public boolean exiting;
   public boolean paused;
   public boolean locked;
   public boolean awaitingPress;
   public long[] events = new long[8];
   public int eventCount;
   public int lastEvent;
   public boolean openUrlOnExit;
   public String exitUrl;

   protected void startApp() {
      if (CityLogic.city == this) {
         paused = false;
         awaitingPress = true;
         return;
      }
      Renderer renderer = new Renderer(this);
      CityLogic.city = this;
      CityLogic.cityState = this;
      CityLogic.display = renderer;
      CityLogic.current = new Frame(100);
      CityLogic.current.slots[5] = this;
      CityLogic.currentCity = new Frame(new int[] {renderer.getWidth(), renderer.getHeight(), 0}, 46);
      new Frame(34);
      new Frame(123);
      Display.getDisplay(this).setCurrent(renderer);
      CityController.hasEntry(-105);
      new Thread(renderer).start();
   }

   protected void pauseApp() {
      CityController.queueEvent(0, 2, this);
   }

   protected void destroyApp(boolean unconditional) {
      if (unconditional && !exiting) {
         CityController.exitApp(this);
         return;
      }
      CityController.queueEvent(0, 4, this);
   }
}
