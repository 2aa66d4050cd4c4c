import javax.microedition.midlet.MIDlet;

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
   }

   protected void pauseApp() {
   }

   protected void destroyApp(boolean unconditional) {
   }
}
