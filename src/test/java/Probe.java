/**
 * Runs inside the game's MIDlet class loader, beside the running game (same classes, same
 * statics). Each public method drives one job through the game's input path or checks one rule
 * the jobs rest on, and throws AssertionError when it fails. Plain CLDC-style Java: no lambdas or
 * inner classes (MicroEmulator's ASM 3.1 rewrites this class).
 */
public class Probe implements Runnable {
   /**
    * Hands the MIDlet made on another thread in run back to newMidlet. The join there makes the
    * write visible before the read.
    */
   private static CityMIDlet spare;

   // ------------------------------------------------------------------ jobs

   /** J1: startApp builds the world, reads the archive and shows the first start-up screen. */
   public static void launch() {
      // Kind 144 is the sound prompt. The 10 s allow for reading the archive.
      await(144, 10000);
   }

   /** J3: the right soft key answers "no" to the sound prompt: sound off, the logo follows. */
   public static void soundPrompt() {
      await(144, 10000);
      // The sound starts on, so a 0 afterwards can only come from the answer.
      check(soundFlag() == 1, "sound is on before the answer");
      key(-7);
      // Kind 142 is the logo.
      await(142, 3000);
      check(soundFlag() == 0, "the answer 'no' switched the sound off");
   }

   /** J2: the logo, then the loading screen, then the main menu, each on its timer. */
   public static void splash() {
      // Taken before the logo shows: the loading screen (37) must not come within 1.5 s of it.
      long start = System.currentTimeMillis();
      await(142, 3000);
      await(37, 5000);
      check(System.currentTimeMillis() - start > 1500, "the logo stays on its timer");
      // Kind 132 is the main menu.
      await(132, 8000);
   }

   /** J4: down moves the main menu's selection to Help, fire opens it. */
   public static void mainMenu() {
      toMainMenu();
      // Command -13 is Help, and its screen is kind 169.
      select(-13);
      key(-5);
      await(169, 3000);
   }

   /** J6: Back (right soft key) closes the top screen and shows the one below. */
   public static void back() {
      toMainMenu();
      // Opens About (146) as the game's own code would, without moving the menu's selection.
      command(-14);
      await(146, 3000);
      key(-7);
      await(132, 3000);
   }

   /** J8: a question's right soft key (No) closes it and changes nothing: Exit, No. */
   public static void dialogNo() {
      toMainMenu();
      // -15 is Exit; kind 88 is the question screen.
      select(-15);
      key(-5);
      await(88, 3000);
      check(texts().indexOf("Exit the game?") >= 0, "the exit question is asked: " + texts());
      key(-7);
      await(132, 3000);
      check(!CityLogic.city.exiting, "the game goes on");
   }

   /** J9: pauseApp stops the city clock and the keys; startApp resumes both. */
   public static void pauseResume() {
      Frame cursor = toCity();
      // Called directly, as the phone would call it. The pause is taken at once, and the 100 ms
      // let a pass already under way finish.
      CityLogic.city.pauseApp();
      pause(100);
      int clock = CityLogic.getInt(3, city());
      int col = CityLogic.getInt(0, cursor);
      // Right (-4) is dropped while paused, so the column must not change.
      key(-4);
      pause(200);
      check(CityLogic.getInt(3, city()) == clock && CityLogic.getInt(0, cursor) == col, "paused: no clock, no keys");
      // CityLogic.city is this MIDlet, so startApp only resumes.
      CityLogic.city.startApp();
      pause(200);
      check(CityLogic.getInt(3, city()) > clock, "resumed: the clock runs");
      key(-4);
      check(CityLogic.getInt(0, cursor) == col + 1, "resumed: keys work");
   }

   /** J12: in Options, right and left on a row's spinner switch the sound, then the vibration, on and off. */
   public static void options() {
      toMainMenu();
      select(-12);
      key(-5);
      await(2, 3000);
      for (int row = 0; row < 2; row++) {
         for (int on = 1; on >= 0; on--) {
            // Right (-4) switches the row on and left (-3) switches it off: first the sound row,
            // then the vibration row.
            key(on == 1 ? -4 : -3);
            int flag = row == 0 ? soundFlag() : CityLogic.getAuxFrame().flag;
            check(flag == on, (row == 0 ? "sound " : "vibration ") + (on == 1 ? "on" : "off"));
         }
         // Down moves to the next row.
         key(-2);
      }
   }

   /** J13: Help shows its topics a page at a time; down turns the page. */
   public static void help() {
      toMainMenu();
      select(-13);
      key(-5);
      await(169, 3000);
      Frame pages = (Frame) shown().slots[8];
      // In a page list, entry 2 of getIntArray5 is the page shown. In the menu lists it is the
      // selection, and entry 1 is the item count.
      int page = CityController.getIntArray5(2, pages);
      check(texts().indexOf("Building") >= 0, "the help texts are read");
      key(-2);
      check(CityController.getIntArray5(2, pages) == page + 1, "down turns the page");
   }

   /** J14: About shows the name and the version, checked against the MIDlet-Version. */
   public static void about() {
      toMainMenu();
      select(-14);
      key(-5);
      await(146, 3000);
      String text = texts();
      // The '\r' ends the line, so 1.14.10 must be the whole version, as Game writes it into the
      // MIDlet-Version.
      check(text.indexOf("Version 1.14.10\r") >= 0, "the about page shows the version: " + text);
   }

   /** J15: Play, then yes to "new city?": the city view opens on a new city with 8000 money. */
   public static void newCity() {
      toMainMenu();
      // 9 is Play; -6, the left soft key, answers yes.
      select(9);
      key(-5);
      await(88, 3000);
      key(-6);
      await(127, 5000);
      check(CityLogic.getInt(0, city()) == 8000, "a new city has 8000 money: " + CityLogic.getInt(0, city()));
      check(CityLogic.getInt(1, city()) == 0, "a new city starts on day 0");
   }

   /** J16: Continue in the main menu, then yes, loads the saved city (its money and day). */
   public static void continueCity() {
      toCity();
      // The money is changed in the live city. Leaving for the main menu saves it, and Continue
      // must bring 4321 back.
      CityController.setIntArray0(0, 4321, city());
      int day = CityLogic.getInt(1, city());
      toMainMenu();
      select(-17);
      key(-5);
      await(88, 3000);
      key(-6);
      await(127, 5000);
      check(CityLogic.getInt(0, city()) == 4321 && CityLogic.getInt(1, city()) == day, "the saved money and day are back");
   }

   /** J17: in-game menu, Main menu, yes: the city is saved (a record whose CRC holds) and the main menu shows. */
   public static void saveCity() {
      toCity();
      Frame name = (Frame) ((Frame) ((Frame) CityLogic.getCityRoot().slots[10]).slots[1]).slots[4];
      // Another record is written first, so the good record found at the end can only be this
      // save's.
      CityController.readWriteRecord(name, new byte[] {0, 0, 0, 0, 1}, -1, true);
      key(-7);
      await(76, 3000);
      // -16 is the in-game menu's Main menu item; kind 76 is that menu.
      select(-16);
      key(-5);
      await(88, 3000);
      key(-6);
      await(132, 3000);
      check(new Frame(name, (byte) 0, 0, 89).flag == 1, "the store holds a good record");
   }

   /** J18: Erase city, yes: the saved city's section is marked empty and the game state released. */
   public static void eraseCity() {
      toCity();
      // A city is opened first so that leaving it saves one to erase.
      toMainMenu();
      // Section 1 is the city: startApp sizes the sections 7 (settings) and 1268 (city).
      Frame section = ((Frame[]) ((Frame) ((Frame) CityLogic.getCityRoot().slots[10]).slots[1]).slots[2])[1];
      check(section.mode == 1, "a saved city is there");
      select(-20);
      key(-5);
      await(88, 3000);
      key(-6);
      await(132, 3000);
      check(section.mode == 0 && city() == null, "erased and released");
   }

   /** J19: in the city view the arrow keys move the map cursor a cell. */
   public static void cursor() {
      Frame cursor = toCity();
      int col = CityLogic.getInt(0, cursor);
      int row = CityLogic.getInt(1, cursor);
      key(-4);
      check(CityLogic.getInt(0, cursor) == col + 1 && CityLogic.getInt(1, cursor) == row, "right moves the cursor a column");
      key(-2);
      check(CityLogic.getInt(0, cursor) == col + 1 && CityLogic.getInt(1, cursor) == row + 1, "down moves the cursor a row");
   }

   /** J20: fire opens the 4-way menu, the right soft key closes it, then opens the in-game menu; Back returns. */
   public static void cityMenus() {
      toCity();
      Frame view = shown();
      key(-5);
      check(view.slots[9] != null && ((Frame) view.slots[9]).kind == 108, "fire opens the 4-way menu");
      key(-7);
      check(view.slots[9] == null && shownKind() == 127, "the right soft key closes it");
      key(-7);
      await(76, 3000);
      key(-7);
      await(127, 3000);
   }

   /** J21: 4-way menu, left: the homes' list opens; left and right choose the House, fire buys it into the cursor. */
   public static void buy() {
      buyHouse(toCity());
   }

   /**
    * J22: a building is placed only where a road runs along it (hasOpenPath): fire away from the
    * roads does nothing; next to the road at column 30 it places the House and pays its price.
    */
   public static void place() {
      Frame cursor = toCity();
      buyHouse(cursor);
      Frame map = CityLogic.getNext((Frame) shown().slots[14]);
      int money = CityLogic.getInt(0, city());
      moveCursor(cursor, 26, 14);
      key(-5);
      check(CityLogic.isFlagged(map) && CityLogic.getInt(0, city()) == money, "no road along it: not placed");
      moveCursor(cursor, 29, 16);
      key(-5);
      // The House's corner is the cursor cell and it spreads up and left: a corner at 29,16 also
      // covers 28,15.
      check(!CityLogic.isFlagged(map) && !free(cursor, 28, 15), "placed next to the road");
      check(CityLogic.getInt(0, city()) == money - 300, "the House's price (300) is paid: " + CityLogic.getInt(0, city()));
   }

   /** J23: on a building, 4-way menu, left (Pull down), yes: the building goes and its cells are free. */
   public static void pullDown() {
      Frame cursor = toCity();
      placeHouse(cursor, 29, 19);
      // Fire opens the 4-way menu, left picks Pull down, and the next fire answers the question
      // yes.
      key(-5);
      key(-3);
      check(texts().indexOf("Pull this building down?") >= 0, "the pull-down question: " + texts());
      key(-5);
      // slots[2] empty means the cursor no longer points at a building.
      check(cursor.slots[2] == null && free(cursor, 29, 19) && free(cursor, 28, 18), "the building is gone, its cells free");
   }

   /** J24: on a building, 4-way menu, up (Info): the panel shows its name and description; Back closes it. */
   public static void info() {
      Frame cursor = toCity();
      placeHouse(cursor, 29, 22);
      key(-5);
      // Up (-1) is Info.
      key(-1);
      check(texts().indexOf("House|A home for 10 people.|$300|") >= 0, "the House's details: " + texts());
      key(-7);
      check(shown().slots[10] == null, "Back closes the panel");
   }

   /**
    * J25: the city clock runs while the city view shows; 4000 units make a day, the rest carries
    * over; key 3 runs it three times as fast (speed 2), key 1 at the normal pace again.
    */
   public static void clock() {
      toCity();
      Frame city = city();
      int day = nextDay();
      check(CityLogic.getInt(1, city) == day + 1 && CityLogic.getInt(3, city) < 4000, "one day, the rest carried over");
      // Key codes 49 and 51 are the 1 and 3 number keys.
      key(51);
      check(CityLogic.getInt(0, CityLogic.getSpeedFrame(CityLogic.getCityRoot())) == 2, "key 3 sets speed 2");
      long start = System.currentTimeMillis();
      // Counting day × 4000 + rest keeps the count going across a day change.
      int units = CityLogic.getInt(1, city) * 4000 + CityLogic.getInt(3, city);
      pause(800);
      units = CityLogic.getInt(1, city) * 4000 + CityLogic.getInt(3, city) - units;
      // Speed 1 comes back before the check, so a failure leaves no fast clock for later jobs.
      key(49);
      // At 3/4 unit a millisecond, 800 ms gives about 600 units. Only more than half the
      // milliseconds (over 400) is asked, leaving room for slow passes and rounding.
      check(units > (System.currentTimeMillis() - start) / 2, "at speed 2 the clock runs 3/4 unit a millisecond: " + units);
   }

   /**
    * J26: people come only to free places in homes; those who find a job (in a work place's 4)
    * take a home (the House's 10 places).
    */
   public static void population() {
      toMainMenu();
      // A new city, so no homes from earlier jobs stand.
      command(-98);
      await(127, 5000);
      Frame cursor = toCity();
      nextDay();
      check(people() == 0, "nobody comes without a home: " + people());
      placeHouse(cursor, 29, 16);
      // From the empty cell 24,14: fire, up, fire buys the work place for 4 that is put down at
      // 29,25.
      moveCursor(cursor, 24, 14);
      key(-5);
      key(-1);
      key(-5);
      moveCursor(cursor, 29, 25);
      key(-5);
      check(!free(cursor, 29, 25), "a work place for 4 stands at 29,25");
      int[] counts = (int[]) CityLogic.getPopulation(city()).slots[3];
      // Up to ten days for someone to move in: counts[2] are the workers, counts[4] those who live
      // in the House.
      for (int i = 0; i < 10 && counts[4] == 0; i++) {
         nextDay();
      }
      check(people() > 0 && counts[2] > 0 && counts[2] <= 4, "people come and take the jobs: " + people() + ", " + counts[2]);
      check(counts[4] >= counts[2] && counts[4] <= 10, "the workers live in the House: " + counts[4]);
      Frame population = CityLogic.getPopulation(city());
      int[] map = (int[]) ((Frame) CityController.getChild2b(CityController.getChild2b(city())).slots[1]).slots[0];
      int x = map[0], y = map[1], day = nextDay() + 1;
      // At speed 2 the day's turns come faster. The loop waits up to 3 s for the first turn (int
      // 0), then speed 1 returns.
      key(51);
      for (int i = 0; i < 150 && CityLogic.getInt(0, population) == 0; i++) {
         pause(20);
      }
      key(49);
      check(CityLogic.getInt(1, city()) == day && CityLogic.getInt(4, population) > 0 && CityLogic.getInt(0, population) > 0,
            "the citizens take their turns through the day: " + CityLogic.getInt(0, population) + " of " + CityLogic.getInt(3, population));
      // The citizens' turns must not move the map's cell.
      check(map[0] == x && map[1] == y, "the map keeps its cell: " + map[0] + "," + map[1]);
   }

   /** J27: a building adds its effects (the House: +2 to the first) to the city's five values; pulled down, it takes them back. */
   public static void cityValues() {
      Frame cursor = toCity();
      Frame values = (Frame) city().slots[1];
      int before = CityLogic.getClampedBonus((byte) 0, values);
      placeHouse(cursor, 29, 28);
      check(CityLogic.getClampedBonus((byte) 0, values) == before + 2, "the House adds 2: " + CityLogic.getClampedBonus((byte) 0, values));
      key(-5);
      key(-3);
      key(-5);
      check(CityLogic.getClampedBonus((byte) 0, values) == before, "pulled down, it takes them back");
   }

   /**
    * J31: a building put down plays its sound (effects 3, 4) on the sound channel (the settings
    * frame) when the sound is on; with the sound off the channel stays as it was.
    */
   public static void sound() {
      Frame cursor = toCity();
      Frame channel = CityLogic.getAudioSettings(CityLogic.getCityRoot());
      // The flag is put back in finally, so a failing check leaves the sound as it was.
      short on = channel.flag;
      try {
         channel.flag = 0;
         // The channel in slot 0 holds in next the clip it plays.
         Frame2 before = ((Frame2) channel.slots[0]).next;
         placeHouse(cursor, 26, 19);
         check(((Frame2) channel.slots[0]).next == before, "sound off: nothing plays");
         channel.flag = 1;
         placeHouse(cursor, 26, 22);
         Frame2 clip = ((Frame2) channel.slots[0]).next;
         check(clip != null && clip != before && clip.payload != null, "sound on: the building's clip is set");
         check(CityLogic.sounds.elementAt(clip.soundSlot) != null, "its Sound is made from the clip");
      } finally {
         channel.flag = on;
      }
   }

   /**
    * J28: with the world's event switch on (slot 13, switch 4: every check picks an event), a
    * random event picked at a month's day 5 comes at a later day 5: its message opens over the
    * map and closes by itself. The monthly checks count down to the next pick, and a picked
    * event leaves the pending list.
    */
   public static void randomEvent() {
      toCity();
      Frame view = shown();
      Frame force = ((Frame[]) CityLogic.getCityRoot().slots[13])[4];
      // Switch 4 makes every check pick an event. finally clears it so no later job keeps getting
      // events.
      force.flag = 1;
      try {
         for (int i = 0; i < 35 && view.slots[17] == null; i++) {
            nextDay();
         }
      } finally {
         force.flag = 0;
      }
      check(view.slots[17] != null && ((Frame) view.slots[17]).kind == 81, "the event's message opens");
      for (int i = 0; i < 50 && texts().indexOf("A disaster hits the city!") < 0; i++) {
         pause(20);
      }
      check(texts().indexOf("A disaster hits the city!") >= 0, "it tells of the event: " + texts());
      for (int i = 0; i < 200 && view.slots[17] != null; i++) {
         pause(20);
      }
      check(view.slots[17] == null, "the message closes by itself");
      // A stand-alone month with an events frame in slot 3 runs updateState directly. Int 0 of
      // events is the months until the next pick.
      Frame month = new Frame(116);
      Frame events = new Frame(101);
      month.slots[3] = events;
      CityController.setIntArray0(0, 7, events);
      for (int i = 0; i < 100 && CityLogic.getInt(0, events) == 7; i++) {
         CityLogic.updateState((byte) 1, month);
      }
      check(CityLogic.getInt(0, events) == 6, "the months to the next pick count down: " + CityLogic.getInt(0, events));
      force.flag = 1;
      try {
         for (int i = 0; i < 20; i++) {
            // Two pending events, 5 and 6, with int 1 counting them. Picking 5 leaves 6 first and
            // picking 6 leaves 5, while the count drops from 2 to 1.
            byte[] left = {5, 6};
            events.slots[1] = left;
            CityController.setIntArray0(1, 2, events);
            events.flag = 0;
            CityLogic.updateState((byte) 1, month);
            check(CityLogic.getInt(1, events) == 1 && left[0] == 11 - events.level && left[1] == 2,
                  "the picked event " + events.level + " leaves the list: " + left[0] + "," + left[1]);
         }
      } finally {
         force.flag = 0;
      }
   }

   /**
    * J29: at the end of a day the status bar opens with the city's figures (the population) and
    * folds again when its 3000 ms are over.
    */
   public static void statusBar() {
      toCity();
      // Short 5 of the bar's panel is 0 while the bar is open and 1 once it has folded.
      Frame panel = (Frame) ((Frame) shown().slots[11]).slots[1];
      Frame population = (Frame) ((Frame[]) panel.slots[13])[0].slots[4];
      nextDay();
      pause(100);
      check(CityController.getShortArray0(5, panel) == 0, "the bar opens");
      check(CityController.toText(population).equals("" + people()), "it shows the population " + people() + ": " + CityController.toText(population));
      // A 3000 ms fold fits well within this 200 × 20 = 4000 ms wait.
      for (int i = 0; i < 200 && CityController.getShortArray0(5, panel) == 0; i++) {
         pause(20);
      }
      check(CityController.getShortArray0(5, panel) == 1, "it folds after its time");
   }

   /** J5: one key at a time: a key pressed while another is held only lets that one go. */
   public static void oneKeyAtATime() {
      toMainMenu();
      Frame list = (Frame) shown().slots[8];
      int count = CityController.getIntArray5(1, list);
      int at = CityController.getIntArray5(2, list);
      // Down is pressed through the canvas and held while up is pressed and let go; only then is
      // down released.
      CityLogic.display.keyPressed(-2);
      pause(100);
      key(-1);
      CityLogic.display.keyReleased(-2);
      pause(100);
      // Down from the last item wraps to the first: at 5 of 6, (5 + 1) % 6 = 0.
      check(CityController.getIntArray5(2, list) == (at + 1) % count, "down moves, up while down is held does not: " + at + " to " + CityController.getIntArray5(2, list));
   }

   /** J7: up on the main menu's first item wraps to its last (Exit), and the list scrolls it into view. */
   public static void listWrapsAndScrolls() {
      toMainMenu();
      Frame list = (Frame) shown().slots[8];
      // Up, at most 10 times, to Play (9), the first item.
      for (int i = 0; i < 10 && selectedCommand(list) != 9; i++) {
         key(-1);
      }
      Frame content = (Frame) list.slots[4];
      // Short 4 of the list's content is its scroll offset.
      check(CityController.getShortArray0(4, content) == 0, "the first item shows without scrolling");
      key(-1);
      check(selectedCommand(list) == -15, "up on the first item selects the last");
      Frame exit = CityLogic.getItemAt(CityController.getIntArray5(2, list), list);
      // The check reads the item's state as its top in the content and the modes as heights; the
      // item is visible when it lies within the content's height.
      int top = exit.state - CityController.getShortArray0(4, content);
      check(top >= 0 && top + exit.mode <= content.mode, "the list scrolled to show it: top " + top);
   }

   /** J30: switching the vibration on in Options vibrates the phone for 700 ms; switched off, the game does not vibrate. */
   public static void vibration() {
      toMainMenu();
      select(-12);
      key(-5);
      await(2, 3000);
      // Down to the vibration row, and left switches it off.
      key(-2);
      key(-3);
      // Cleared so that only calls made after this point show.
      com.nokia.mid.ui.DeviceControl.lastDuration = 0;
      CityController.alertVibrate(1000, CityLogic.getAuxFrame());
      check(com.nokia.mid.ui.DeviceControl.lastDuration == 0, "vibration off: the phone stays still");
      key(-4);
      check(com.nokia.mid.ui.DeviceControl.lastDuration == 700, "switched on: it vibrates 700 ms");
   }

   /**
    * J32: a text is wrapped at its spaces into lines that fit its label (Help's first topic), and
    * a sum of money is written in groups of three after the money sign (the Tower's price in the
    * building list). A long text in a narrow label takes as many lines as it needs.
    */
   public static void text() {
      toMainMenu();
      select(-13);
      key(-5);
      await(169, 3000);
      String words = "Press 5 on the map to open the building menu and choose a building.";
      Frame label = label((Frame) CityLogic.getCityRoot().slots[4], words);
      check(label != null, "the help text shows: " + texts());
      short[] shorts = (short[]) label.slots[0];
      short[] starts = (short[]) label.slots[5];
      short[] widths = (short[]) label.slots[6];
      // shorts[4] is the line count and starts holds each line's first character, with
      // starts[lines] equal to the text's length. widths[line] must not pass the label width in
      // shorts[5].
      check(shorts[4] > 1 && starts[shorts[4]] == words.length(), "it is wrapped into lines: " + shorts[4]);
      for (int line = 0; line < shorts[4]; line++) {
         check(widths[line] <= shorts[5], "line " + line + " fits: " + widths[line]);
         check(line == 0 || words.charAt(starts[line] - 1) == ' ', "line " + line + " starts after a space");
      }
      Frame narrow = new Frame(150);
      // The narrow label borrows the help label's font from slot 3.
      narrow.slots[3] = label.slots[3];
      CityLogic.setShort(1, (short) 1, narrow);
      narrow.slots[4] = CityController.textFromString("a");
      CityLogic.setSize((short) 100, (short) 0, narrow);
      short glyph = ((short[]) narrow.slots[6])[0];
      StringBuffer many = new StringBuffer("a");
      for (int i = 0; i < 150; i++) {
         many.append(" a");
      }
      narrow.slots[4] = CityController.textFromString(many.toString());
      // One glyph wide, every "a" fits but "a a" does not: "a" plus 150 × " a" is 151 words, so
      // 151 lines.
      CityLogic.setSize(glyph, (short) 0, narrow);
      check(((short[]) narrow.slots[0])[4] == 151, "a long text in a narrow label, a word a line: " + ((short[]) narrow.slots[0])[4]);
      openHomes(toCity());
      // Four steps right from the Hut reach the Tower, whose price 1500 shows as $1,500.
      for (int i = 0; i < 4; i++) {
         key(-4);
      }
      check(texts().indexOf("|$1,500|") >= 0, "the price in groups of three: " + texts());
      key(-7);
   }

   /** J33: the canvas paints the city view, the status bar and an open pop-up (the 4-way menu) over the map. */
   public static void drawing() {
      toCity();
      key(-5);
      int[] pixels = paint();
      key(-7);
      // Pixels are in rows of 128: x 8, y 108 is index 108 × 128 + 8 = 13832.
      check(near(pixels[108 * 128 + 8], 0x202020), "the status bar is drawn: " + Integer.toHexString(pixels[108 * 128 + 8]));
      check(near(pixels[44 * 128 + 94], 0x404040), "the 4-way menu is drawn: " + Integer.toHexString(pixels[44 * 128 + 94]));
   }

   /** J10: the phone closes the game during play (destroyApp): the city is saved (a good record) and the game ends. */
   public static void exit() {
      toCity();
      Frame name = (Frame) ((Frame) ((Frame) CityLogic.getCityRoot().slots[10]).slots[1]).slots[4];
      CityController.readWriteRecord(name, new byte[] {0, 0, 0, 0, 1}, -1, true);
      // Not forced, so the exit is queued and the loop runs command -95 before ending.
      CityLogic.city.destroyApp(false);
      pause(500);
      check(CityLogic.city.exiting && !loopRuns(), "the game ends");
      check(new Frame(name, (byte) 0, 0, 89).flag == 1, "the city was saved first");
   }

   /** J11: More games, yes: the game keeps the MoreGames-WAP-URI to open, and ends. */
   public static void moreGames() {
      toMainMenu();
      // -18 is More games.
      select(-18);
      key(-5);
      await(88, 3000);
      key(-6);
      pause(300);
      // The URL is the MoreGames-WAP-URI that Game writes into the manifest.
      check(CityLogic.city.openUrlOnExit && "http://localhost/".equals(CityLogic.city.exitUrl), "the site is kept: " + CityLogic.city.exitUrl);
      check(CityLogic.city.exiting && !loopRuns(), "the game ends");
   }

   // ------------------------------------------------------------------ rules

   /** The archive's value reader: typed values, null, and references back into dependencies and this entry. */
   public static void archiveReader() {
      Frame reader = reader(new byte[] {
            0, 0, -6, 0, 0, 4, -46,        // new int 1234 (value 0 of this entry)
            0, 0, -4, -1, -5,              // new short -5 (value 1)
            0, 1,                          // null
            0, 2,                          // reference 0: the dependency's first top-level object
            0, 4,                          // reference 2: this entry's value 1
            0, 5});                        // reference 3: past the values read, null
      Frame dependency = new Frame(116);
      CityController.setIntArray0(3, 1, dependency);
      dependency.slots[4] = new Object[] {"shared"};
      // Slot 3 lists the dependencies that a reference into a dependency looks up.
      reader.slots[3] = new Frame[] {dependency};
      CityController.setIntArray0(5, 1, reader);
      CityController.setIntArray0(4, 2, reader);
      reader.slots[5] = new Object[2];
      Object value = read(reader);
      check(value instanceof Integer && ((Integer) value).intValue() == 1234, "an int value");
      Object second = read(reader);
      check(second instanceof Short && ((Short) second).shortValue() == -5, "a short value");
      check(read(reader) == null, "marker 1 is null");
      check("shared".equals(read(reader)), "reference into the dependency");
      check(read(reader) == second, "reference back to a value of this entry");
      check(read(reader) == null, "reference past the values read");
   }

   /** The packed short reader: 1 to 3 bytes of 7 bits, low group first, bit 0 = more follows. */
   public static void packedShort() {
      // The bytes gamelib.py writes for 5, -1, 257, -8192 and -32768.
      Frame reader = reader(new byte[] {10, -2, 3, 4, 1, -128, 1, 1, -4});
      short[] want = {5, -1, 257, -8192, -32768};
      for (int i = 0; i < want.length; i++) {
         short got = CityLogic.readPackedShort(reader);
         check(got == want[i], "packed value " + i + ": " + got + ", wanted " + want[i]);
      }
   }

   /** A saved record is read back only when its CRC-32 over the payload holds. */
   public static void saveCrc() {
      Frame name = CityController.textFromString("probe");
      byte[] record = new byte[] {(byte) 0xCB, (byte) 0xF4, 0x39, 0x26, '1', '2', '3', '4', '5', '6', '7', '8', '9'};
      CityController.readWriteRecord(name, record, -1, true);
      check(new Frame(name, (byte) 0, 0, 89).flag == 1, "a record with a good CRC is accepted");
      // Byte 8 lies in the payload, past the four bytes that a record of length 4 keeps.
      record[8] = 'x';
      CityController.readWriteRecord(name, record, -1, true);
      check(new Frame(name, (byte) 0, 0, 89).flag == 0, "a changed payload is refused");
      CityController.readWriteRecord(name, record, 4, true);
      check(new Frame(name, (byte) 0, 0, 89).flag == 0, "a record of only the header is refused");
   }

   /** Device key codes to the game's key indexes. */
   public static void keyMapping() {
      // Pairs of a device key code and the index it should map to. 0 and an unknown code such as
      // 100 both give 0.
      int[] table = {-1, 1, -2, 2, -3, 3, -4, 4, 48, 7, 57, 16, 42, 17, 35, 18, -5, 20, -6, 24, -7, 25, 0, 0, 100, 0};
      for (int i = 0; i < table.length; i += 2) {
         int got = CityLogic.mapKeyCode(table[i], CityLogic.display);
         check(got == table[i + 1], "key " + table[i] + " -> " + got + ", wanted " + table[i + 1]);
      }
   }

   /** The input queue: depth per event type, pause clears it and blocks all but exit, exit closes it. */
   public static void inputQueue() throws InterruptedException {
      // A MIDlet of its own, so the running game's queue stays untouched.
      CityMIDlet m = newMidlet();
      for (int i = 0; i < 7; i++) {
         CityController.queueEvent(50, 0, m);
      }
      check(m.eventCount == 5, "presses stop at 5: " + m.eventCount);
      CityController.queueEvent(50, 1, m);
      // Key 50 sits in the low 32 bits and type 1 in the high ones: 50 + 4294967296 = 4294967346.
      check(m.eventCount == 6 && m.events[5] == (50L | 1L << 32), "a release enters: key and type packed");
      CityController.queueEvent(-7, 0, m);
      check(m.eventCount == 6, "a press cannot take a release's room");
      CityController.queueEvent(0, 2, m);
      check(m.paused && m.eventCount == 1, "pause clears the queue and enters it");
      CityController.queueEvent(50, 0, m);
      CityController.queueEvent(50, 1, m);
      check(m.eventCount == 1, "keys are dropped while paused");
      CityController.queueEvent(0, 4, m);
      check(m.exiting && m.eventCount == 2, "exit gets through a pause");
      // The pause is lifted by hand to show that exiting alone keeps everything out.
      m.paused = false;
      CityController.queueEvent(50, 0, m);
      check(m.eventCount == 2, "nothing enters once exiting");
      m = newMidlet();
      // Without awaitingPress, a release with no press before it is queued.
      CityController.queueEvent(50, 1, m);
      m.awaitingPress = true;
      CityController.queueEvent(50, 1, m);
      check(m.eventCount == 1 && !m.awaitingPress, "after a resume, a release before any press is not queued");
      CityController.queueEvent(50, 1, m);
      check(m.eventCount == 2, "later releases are queued");
   }

   /**
    * A citizen's mood stays in -100..100, held down to level 3 without a job and to level 2
    * without a home; a city value (the sum of its two parts) stays in -100..100.
    */
   public static void moodBounds() {
      Frame values = new Frame(116);
      // 80 + 30 = 110 is held to 100, and -80 + -30 = -110 to -100.
      values.slots[4] = new int[] {80, -80};
      values.slots[5] = new int[] {30, -30};
      check(CityLogic.getClampedBonus((byte) 0, values) == 100 && CityLogic.getClampedBonus((byte) 1, values) == -100, "city values stop at 100 and -100");
      Link citizen = new Link();
      citizen.home = new Frame(116);
      // One frame for both, only so that home and work are set.
      citizen.work = citizen.home;
      // Triples of mood, change and result: 90 + 50 stops at 100, -90 - 50 at -100, and 10 + 5
      // gives 15.
      int[] table = {90, 50, 100, -90, -50, -100, 10, 5, 15};
      for (int i = 0; i < table.length; i += 3) {
         citizen.mood = (short) table[i];
         CityLogic.adjustValue(table[i + 1], citizen);
         check(citizen.mood == table[i + 2], table[i] + " + " + table[i + 1] + " -> " + citizen.mood);
      }
      citizen.work = null;
      // Mood 15 plus 15 still comes out at -20 without work.
      CityLogic.adjustValue(15, citizen);
      check(citizen.mood == -20, "no job: held to level 3 (-20): " + citizen.mood);
      citizen.work = citizen.home;
      citizen.home = null;
      citizen.mood = 0;
      CityLogic.adjustValue(0, citizen);
      check(citizen.mood == -55, "no home: held to level 2 (-55): " + citizen.mood);
   }

   /** Income is cut to 75, 50, 25 percent from 20000, 40000, 60000 money on; money stops at 99999. */
   public static void moneyBounds() {
      Frame account = new Frame(116);
      // Triples of money, income and result: 19999 + 80 = 20079 (full), 20000 gets 60, 45000 gets
      // 40, 60000 gets 20, and 99990 stops at 99999.
      int[] table = {19999, 80, 20079, 20000, 80, 20060, 45000, 80, 45040, 60000, 80, 60020, 99990, 100, 99999};
      for (int i = 0; i < table.length; i += 3) {
         CityController.setIntArray0(0, table[i], account);
         CityController.addCapped(table[i + 1], account);
         check(CityLogic.getInt(0, account) == table[i + 2], table[i] + " + " + table[i + 1] + " -> " + CityLogic.getInt(0, account));
      }
   }

   // ------------------------------------------------------------------ means

   /** Makes a CityMIDlet on a thread of its own, so the emulator's MIDlet of this thread stays current. */
   public void run() {
      spare = new CityMIDlet();
   }

   private static CityMIDlet newMidlet() throws InterruptedException {
      Thread t = new Thread(new Probe());
      t.start();
      // The join waits until run has set spare.
      t.join();
      return spare;
   }

   /** A value reader (kind 116) over the bytes, through a record buffer (kind 89) as a save is read. */
   private static Frame reader(byte[] bytes) {
      Frame source = new Frame(CityController.textFromString("probe"), (byte) 1, 0, 89);
      source.slots[1] = bytes;
      // Int 1 set to 0, so reading starts at the first byte.
      CityController.setIntArray0(1, 0, source);
      Frame reader = new Frame(116);
      reader.slots[2] = source;
      return reader;
   }

   private static Object read(Frame reader) {
      return CityController.readValue((byte) 0, true, true, reader);
   }

   static Frame shown() {
      // The same path Renderer.step takes to the shown screen.
      Frame manager = (Frame) CityLogic.getCityRoot().slots[14];
      return (Frame) ((Frame) manager.slots[2]).slots[1];
   }

   static int shownKind() {
      // -1 before the game has a world or a screen manager, 0 while no screen is shown.
      Frame root = CityLogic.current == null ? null : CityLogic.getCityRoot();
      if (root == null || root.slots[14] == null) {
         return -1;
      }
      Frame shown = shown();
      return shown == null ? 0 : shown.kind;
   }

   static void await(int kind, long millis) {
      long end = System.currentTimeMillis() + millis;
      while (shownKind() != kind) {
         // On timeout the failure names the screen that is showing.
         check(System.currentTimeMillis() < end, "screen kind " + kind + " shown (shows " + shownKind() + ")");
         pause(20);
      }
   }

   /**
    * Brings the game to the main menu: answers the sound prompt if it is up, leaves the city view
    * as a player does (in-game menu, Main menu, yes: the city is saved), or clears the screen
    * stack; a game loop that an earlier job's fault ended is started again, so that fault fails
    * its own job's test and not the ones after it.
    */
   static void toMainMenu() {
      // Only if the game has shown a screen and its loop thread has gone; -103 clears the screen
      // stack before the loop starts again.
      if (!loopRuns() && shownKind() > 0) {
         CityController.runGameCommand(-103);
         System.err.println("Probe: the game loop had ended; started again");
         new Thread(CityLogic.display).start();
      }
      if (shownKind() == 127) {
         closePopUps();
         key(-7);
         await(76, 3000);
         select(-16);
         key(-5);
         await(88, 3000);
         key(-6);
      }
      // 20 s cover the logo and loading screens running their timers.
      long end = System.currentTimeMillis() + 20000;
      while (shownKind() != 132) {
         check(System.currentTimeMillis() < end, "main menu reached (shows " + shownKind() + ")");
         // The prompt is answered no, the timed logo (142) and loading screen (37) are left to run
         // out, and any other screen is cleared with -103.
         if (shownKind() == 144) {
            key(-7);
         } else if (shownKind() != 142 && shownKind() != 37 && shownKind() > 0) {
            command(-103);
         }
         pause(100);
      }
   }

   /** The texts of the labels (kind 150) on the display's widget tree, each followed by '|'. */
   static String texts() {
      StringBuffer out = new StringBuffer();
      texts((Frame) CityLogic.getCityRoot().slots[4], out);
      return out.toString();
   }

   private static void texts(Frame node, StringBuffer out) {
      for (; node != null; node = (Frame) node.slots[1]) {
         if (node.kind == 150 && node.slots[4] != null) {
            out.append(CityController.toText((Frame) node.slots[4])).append('|');
         } else if (node.slots.length > 4 && node.slots[4] instanceof Frame
               && (node.kind == 123 || CityController.existsInChain(node.kind, (short) 1))) {
            texts((Frame) node.slots[4], out);
         }
      }
   }

   /** The label (kind 150) of this text on the widget tree from node on, or null. */
   static Frame label(Frame node, String text) {
      for (; node != null; node = (Frame) node.slots[1]) {
         if (node.kind == 150 && node.slots[4] != null) {
            if (CityController.toText((Frame) node.slots[4]).equals(text)) {
               return node;
            }
         } else if (node.slots.length > 4 && node.slots[4] instanceof Frame
               && (node.kind == 123 || CityController.existsInChain(node.kind, (short) 1))) {
            Frame found = label((Frame) node.slots[4], text);
            if (found != null) {
               return found;
            }
         }
      }
      return null;
   }

   /** Moves down the shown screen's list (its object 1) to the item with this command. */
   static void select(int command) {
      Frame list = (Frame) shown().slots[8];
      // At most 10 steps down: the list wraps, so a missing command fails the check below.
      for (int i = 0; i < 10 && selectedCommand(list) != command; i++) {
         key(-2);
      }
      check(selectedCommand(list) == command, "down reaches the item of command " + command);
   }

   /** The command of a list's selected item (a button's short 8). */
   static int selectedCommand(Frame list) {
      Frame item = CityLogic.getItemAt(CityController.getIntArray5(2, list), list);
      return ((short[]) item.slots[0])[8];
   }

   /**
    * The city view with its clock at day 1 or later, from which it takes keys: the one shown, its
    * pop-ups closed and a building in the cursor let go (right soft key), else a new city (command
    * -98) from the main menu. Returns the map cursor.
    */
   static Frame toCity() {
      if (shownKind() == 127) {
         closePopUps();
      } else {
         toMainMenu();
         command(-98);
         await(127, 5000);
      }
      // On day 0 the clock is set to 3990 of the day's 4000 units. At speed 0, 10 units come in 40
      // ms.
      if (CityLogic.getInt(1, city()) == 0) {
         CityController.setIntArray0(3, 3990, city());
      }
      for (int i = 0; i < 100 && CityLogic.getInt(1, city()) == 0; i++) {
         pause(20);
      }
      check(CityLogic.getInt(1, city()) > 0, "the city clock reaches day 1");
      return CityLogic.getLinked(CityLogic.getNext(CityController.getChild16(CityLogic.getCityRoot())));
   }

   /**
    * In the city view, the homes' list (openHomes), right to the House, fire: the cursor holds it.
    */
   static void buyHouse(Frame cursor) {
      Frame view = shown();
      openHomes(cursor);
      // One right from the Hut is the House.
      key(-4);
      key(-5);
      check(view.slots[10] == null && CityLogic.isFlagged(CityLogic.getNext((Frame) view.slots[14])), "the cursor holds the House");
   }

   /** From an empty cell (24,14 if a building is under the cursor): 4-way menu, left: the homes' list, on its first (Hut). */
   static void openHomes(Frame cursor) {
      Frame view = shown();
      if (cursor.slots[2] != null) {
         moveCursor(cursor, 24, 14);
      }
      key(-5);
      key(-3);
      // Waits up to 1 s for the list to open.
      for (int i = 0; i < 50 && view.slots[10] == null; i++) {
         pause(20);
      }
      check(view.slots[10] != null && ((Frame) view.slots[10]).kind == 121, "the building list opens");
      check(texts().indexOf("Hut|") >= 0 && texts().indexOf("House|") >= 0, "it lists the homes: " + texts());
      for (int i = 0; i < 5; i++) {
         key(-3);
      }
   }

   /** Buys a House and places it with its corner at col, row (next to the road at column 30). */
   static void placeHouse(Frame cursor, int col, int row) {
      buyHouse(cursor);
      moveCursor(cursor, col, row);
      key(-5);
      check(!free(cursor, col, row), "the House stands at " + col + "," + row);
   }

   /** Whether a map cell is free land (the map's flag array). */
   static boolean free(Frame cursor, int col, int row) {
      // 96 cells a row: cell 29,16 is index 29 + 16 × 96 = 1565.
      return ((boolean[]) ((Frame) cursor.slots[1]).slots[1])[col + row * 96];
   }

   static void moveCursor(Frame cursor, int col, int row) {
      for (int i = 0; i < 20 && CityLogic.getInt(0, cursor) != col; i++) {
         // Short 60 ms presses, at most 20 steps on each axis.
         key(CityLogic.getInt(0, cursor) < col ? -4 : -3, 60);
      }
      for (int i = 0; i < 20 && CityLogic.getInt(1, cursor) != row; i++) {
         key(CityLogic.getInt(1, cursor) < row ? -2 : -1, 60);
      }
      check(CityLogic.getInt(0, cursor) == col && CityLogic.getInt(1, cursor) == row, "the cursor reaches " + col + "," + row);
   }

   /** Runs the city clock to its next day; returns the day before. */
   static int nextDay() {
      Frame city = city();
      int day = CityLogic.getInt(1, city);
      // 50 units short of the day's 4000: 200 ms at speed 0. The loop waits up to 3 s.
      CityController.setIntArray0(3, 3950, city);
      for (int i = 0; i < 150 && CityLogic.getInt(1, city) == day; i++) {
         pause(20);
      }
      check(CityLogic.getInt(1, city) != day, "the day counter goes up");
      return day;
   }

   /** The city's population (its people's term 0, capped at 500). */
   static int people() {
      return CityController.computeBound((byte) 0, CityLogic.getPopulation(city()));
   }

   /** In the city view: the right soft key closes its pop-ups and lets go of a building in the cursor. */
   static void closePopUps() {
      // At most three right soft keys, one each for the 4-way menu (slot 9), the list (slot 10)
      // and a held building.
      for (int i = 0; i < 3 && (shown().slots[9] != null || shown().slots[10] != null
            || CityLogic.isFlagged(CityLogic.getNext((Frame) shown().slots[14]))); i++) {
         key(-7);
      }
   }

   /** Runs a command as the game's own code posts it, while the game loop waits. */
   static void command(int code) {
      // The loop is paused so the command does not run beside a step. The flag is set directly,
      // passing the queue, and 120 ms outlast a 50 ms pass.
      CityLogic.city.paused = true;
      pause(120);
      try {
         CityController.runGameCommand(code);
      } finally {
         CityLogic.city.paused = false;
      }
   }

   /** The screen as Renderer.paint draws it into a 128 x 128 image (the game loop waits meanwhile). */
   static int[] paint() {
      javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(128, 128);
      int[] pixels = new int[128 * 128];
      CityLogic.city.paused = true;
      pause(120);
      try {
         CityLogic.display.paint(image.getGraphics());
      } finally {
         CityLogic.city.paused = false;
      }
      // The getRGB scan length of 128 keeps rows at index y × 128 + x.
      image.getRGB(pixels, 0, 128, 0, 0, 128, 128);
      return pixels;
   }

   /** Whether an RGB pixel is the colour, give or take the RGB565 rounding. */
   static boolean near(int pixel, int rgb) {
      for (int shift = 0; shift < 24; shift += 8) {
         // RGB565 keeps 5 or 6 bits a channel, so a channel can be off by up to 7; a difference of
         // more than 8 fails.
         if (Math.abs((pixel >> shift & 255) - (rgb >> shift & 255)) > 8) {
            return false;
         }
      }
      return true;
   }

   static boolean loopRuns() {
      // Ten spare places, because enumerate drops threads that do not fit the array.
      Thread[] threads = new Thread[Thread.activeCount() + 10];
      int n = Thread.enumerate(threads);
      for (int i = 0; i < n; i++) {
         StackTraceElement[] stack = threads[i].getStackTrace();
         for (int j = 0; j < stack.length; j++) {
            // The game loop is the thread that has Renderer.run on its stack.
            if (stack[j].getClassName().equals("Renderer") && stack[j].getMethodName().equals("run")) {
               return true;
            }
         }
      }
      return false;
   }

   /** The city state (kind 102: int 0 the money). */
   static Frame city() {
      return CityController.getChild2c(CityController.getChild16(CityLogic.getCityRoot()));
   }

   static void key(int code) {
      key(code, 100);
   }

   /** Holds the key for a time, then lets it go for as long (pop-ups want 100 ms, the cursor moves in less). */
   static void key(int code, long millis) {
      // Through the canvas's own methods, so the key passes through the input queue as a phone key
      // does.
      CityLogic.display.keyPressed(code);
      pause(millis);
      CityLogic.display.keyReleased(code);
      // The pause after the release keeps the next press from counting as a second key while this
      // one is still held.
      pause(millis);
   }

   static void pause(long millis) {
      try {
         Thread.sleep(millis);
      } catch (InterruptedException e) {
         // An interrupted wait fails the job.
         throw new AssertionError(e);
      }
   }

   static int soundFlag() {
      return CityLogic.getAudioSettings(CityLogic.getCityRoot()).flag;
   }

   static void check(boolean ok, String what) {
      if (!ok) {
         throw new AssertionError(what);
      }
   }
}
