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
      // A second startApp on the running MIDlet (a resume after pauseApp) only lifts the pause.
      // awaitingPress then makes the queue drop a release that comes before any press.
      if (CityLogic.city == this) {
         paused = false;
         awaitingPress = true;
         return;
      }
      Renderer renderer = new Renderer(this);
      // CityLogic.city is set before anything else reads it, and the check above depends on it, so
      // a later startApp never builds a second world.
      CityLogic.city = this;
      CityLogic.midlet = this;
      CityLogic.display = renderer;
      CityLogic.current = new Frame(100);
      CityLogic.current.slots[5] = this;
      // The draw context starts with the canvas size in its ints. Renderer.paint puts the Graphics
      // in its slot 2 only while it draws.
      CityLogic.drawContext = new Frame(new int[] {renderer.getWidth(), renderer.getHeight(), 0}, 46);
      Frame resources = new Frame(34);
      Frame world = new Frame(123);
      world.slots[15] = resources;
      world.slots[14] = new Frame(29);
      world.slots[16] = new Frame(140);
      world.slots[22] = new Frame(58);
      // The world's switches (slot 13): updateState reads the flag of entry 4, which forces the
      // next random event; nothing in the game sets them.
      world.slots[13] = new Frame[5];
      for (int i = 0; i < 5; i++) {
         ((Frame[]) world.slots[13])[i] = new Frame(171);
      }
      // The sound set that the loading screen waits for (slot 1: music; resource 0 is a font set).
      // The city view takes the effects (slot 0) while it is shown (bindMapView, release 127).
      Frame shared = (Frame) CityLogic.getAudioSettings(world).slots[1];
      shared.slots[1] = CityController.newWithChild(4, resources);
      // The loader reads what is asked for from now on at once (loadResource): a sound asks for
      // its clips (refreshState) just before it plays them.
      resources.flag = 1;
      // The save system: one store with the settings (7 bytes) and the city (1268 bytes); a
      // record whose check sum holds is read back into them, and the settings are applied.
      Frame saves = new Frame(117);
      world.slots[10] = saves;
      Frame file = (Frame) saves.slots[1];
      CityLogic.initBuffers(CityController.textFromString("city"), new int[] {7, 1268}, 2, 0, file);
      Frame record = new Frame((Frame) file.slots[4], (byte) 0, 0, 89);
      // A flag of 0 means there was no record, or its check sum failed, so the new frames keep
      // their defaults.
      if (record.flag != 0) {
         for (int i = 0; i < 2; i++) {
            CityLogic.copyData(record, ((Frame[]) file.slots[2])[i]);
         }
         CityLogic.copyData(CityController.deselectChild(0, file), (Frame) world.slots[22]);
      }
      CityController.setIntArray0(2, 3, file);
      CityController.setIntArray0(0, 1, saves);
      Display.getDisplay(this).setCurrent(renderer);
      // The start-up command is posted before the loop thread starts.
      CityController.runGameCommand(-105);
      new Thread(renderer).start();
   }

   protected void pauseApp() {
      // Pause is event type 2: the queue clears itself, keeps only the pause, and drops keys until
      // the game resumes.
      CityController.queueEvent(0, 2, this);
   }

   protected void destroyApp(boolean unconditional) {
      // A forced destroy ends the game at once. Otherwise exit is queued as type 4, and the loop
      // turns it into command -95.
      if (unconditional && !exiting) {
         CityController.exitApp(this);
         return;
      }
      CityController.queueEvent(0, 4, this);
   }
}
