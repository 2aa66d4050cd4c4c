import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/**
 * Runs the game once per test run as the program itself runs it: target/classes and
 * target/test-classes go into a MIDlet jar, MicroEmulator's Headless starts it at 128x128 and
 * its MIDlet class loader loads the game and the Probe, whose static methods the tests call.
 */
final class Game {
   private static Class<?> probe;

   private Game() {
   }

   static synchronized void start() throws Exception {
      // The game starts once per JVM, and later calls return here.
      if (probe != null) {
         return;
      }
      File jar = new File("target/test-game.jar");
      Manifest manifest = new Manifest();
      Attributes main = manifest.getMainAttributes();
      main.put(Attributes.Name.MANIFEST_VERSION, "1.0");
      // The version must match what Probe.about looks for, and the WAP URI what Probe.moreGames
      // looks for.
      String[] entries = {"MIDlet-1", "City,,CityMIDlet", "MIDlet-Name", "City", "MIDlet-Vendor", "City",
            "MIDlet-Version", "1.14.10", "MicroEdition-Profile", "MIDP-2.0", "MicroEdition-Configuration",
            "CLDC-1.1", "MoreGames-Impl", "wap", "MoreGames-WAP-URI", "http://localhost/",
            "Browser-Launch-Enabled", "1"};
      for (int i = 0; i < entries.length; i += 2) {
         main.putValue(entries[i], entries[i + 1]);
      }
      JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest);
      add(out, new File("target/classes"), "");
      add(out, new File("target/test-classes"), "");
      out.close();
      org.microemu.app.Headless.main(new String[] {"--logCallLocation", "false", "--resizableDevice", "128", "128", jar.getPath()});
      Object midlet = null;
      // Waits up to 200 × 50 ms = 10 s for the emulator to make the MIDlet current.
      for (int i = 0; i < 200 && midlet == null; i++) {
         midlet = org.microemu.MIDletBridge.getCurrentMIDlet();
         Thread.sleep(50);
      }
      // Loaded by the MIDlet's class loader, so the Probe shares the game's classes and statics.
      // If no MIDlet came up, midlet is still null here.
      probe = midlet.getClass().getClassLoader().loadClass("Probe");
   }

   /** Starts a second game in a new MIDlet class loader (fresh statics; the emulator's record stores stay). */
   static synchronized void restart() throws Exception {
      // With probe cleared, start builds the jar again and launches a new emulator run.
      probe = null;
      start();
   }

   private static void add(JarOutputStream out, File dir, String prefix) throws Exception {
      File[] files = dir.listFiles();
      for (int i = 0; i < files.length; i++) {
         if (files[i].isDirectory()) {
            add(out, files[i], prefix + files[i].getName() + "/");
         } else if (!files[i].getName().equals("MANIFEST.MF")) {
            out.putNextEntry(new JarEntry(prefix + files[i].getName()));
            InputStream in = new FileInputStream(files[i]);
            in.transferTo(out);
            in.close();
            out.closeEntry();
         }
      }
   }

   /** Calls the Probe's static method of that name; its AssertionError is the test's failure. */
   static Object run(String name, Object... args) throws Throwable {
      start();
      // getMethods lists only public methods, so the package-private and private helpers cannot be
      // run by name.
      java.lang.reflect.Method[] methods = probe.getMethods();
      for (int i = 0; i < methods.length; i++) {
         // The first method with this name is taken.
         if (methods[i].getName().equals(name)) {
            return MethodHandles.publicLookup().unreflect(methods[i]).invokeWithArguments(args);
         }
      }
      // A method handle: plain reflection soon generates accessor classes that the MIDlet class
      // loader cannot link.
      throw new NoSuchMethodException(name);
   }
}
