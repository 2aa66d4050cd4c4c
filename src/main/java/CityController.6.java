import com.nokia.mid.ui.DeviceControl;
import javax.microedition.midlet.MIDlet;

public final class CityController
{
   /**
    * Kinds 90 and 35 are left untouched, and every other kind except 31 redirects to the target
    * frame's slot 1; only kind 31 gets a child in slot 2, and only when none exists yet.
    */
   public static final void refreshState(final Frame frame) {
      switch (frame.kind) {
         case 90: case 35: {
            return;
         }
         default: {
            if (frame.kind != 31) {
               refreshState((Frame)Engine.getTargetFrame(Engine.getCurrentRoot()).slots[1]);
               return;
            }
            break;
         }
      }
      if ((Frame)frame.slots[2] == null) {
         final Frame newWithChild = newWithChild(2, getChild15(Engine.getCurrentRoot()));
         frame.slots[2] = newWithChild;
      }
   }

   /**
    * The order matters: the frame is deactivated and positioned before the chains are relinked,
    * and disasters are updated last.
    */
   private static void applyUpdate(final Frame frame, final Frame frame2) {
      setActive(false, frame2);
      Engine.setValue(Engine.readIntField((Frame)frame2.slots[11]), getShortE((Frame)frame2.slots[11]), frame2);
      Engine.setRegion((short)0, (short)0, Engine.readIntField(frame), getShortE(frame), frame2);
      updateChain(frame2, (Frame)frame2.slots[11]);
      updateChain(frame, frame2);
      for (int n = 0; n < getIntArray6(0, frame2); ++n) {
         Engine.updateDisaster(((Frame[])frame2.slots[8])[n]);
      }
   }

   public static final void resetState(final Frame frame) {
      setIntArray0(0, Engine.getCounter(0, (Frame)frame.slots[1]), frame);
      setIntArray0(1, Engine.getCounter(1, (Frame)frame.slots[1]), frame);
      frame.slots[2] = null;
      frame.mode = 0;
   }

   /**
    * Each table entry spans 8 shorts: 0..3 hold the source rectangle, 4..5 the offset and 6..7 the
    * tiling extent, so entry n starts at n << 3.
    */
   public static final void drawSprite(final int n, final Frame frame, final short x, final short n2, final short width, final short height, final boolean b, final boolean b2, final Table table) {
      final int n3 = n << 3;
      final short[] data = table.data;
      final int n4 = n3 + 4;
      final short n5 = (short)(data[n4] + x);
      final short n6 = (short)(data[n4 + 1] + n2);
      // Either flag switches drawing to the tiled, clipped path; the offset is passed on relative
      // to the origin.
      if (b || b2) {
         final short[] data2 = table.data;
         drawTiles(table.block, data2[n3 + 6], data2[n3 + 7], (short)(n5 - x), (short)(n6 - n2), data2[n3 + 0], data2[n3 + 1], data2[n3 + 2], data2[n3 + 3], x, n2, width, height, frame);
         return;
      }
      final short[] data3 = table.data;
      drawRegion(table.block, n5, n6, data3[n3 + 0], data3[n3 + 1], data3[n3 + 2], data3[n3 + 3], frame);
   }

   /**
    * Kind 16 appends to an in-memory buffer with no bounds check and marks it dirty; every other
    * kind sends a one-byte write through the scratch buffer.
    */
   public static final void writeByte(final byte b, final Frame frame) {
      if (frame.kind != 16) {
         ((byte[])frame.slots[2])[0] = b;
         Engine.writeBytes((byte[])frame.slots[2], 1, frame);
         return;
      }
      final byte[] array = (byte[])frame.slots[1];
      final int n = Engine.getCounter(2, frame);
      setIntArray0(2, n + 1, frame);
      array[n] = b;
      frame.flag = 1;
   }

   /**
    * Each byte is widened without sign extension (& 0xFF), so byte -1 becomes char 255.
    */
   public static final String toText(final Frame frame) {
      final char[] array = new char[Engine.byteLength((byte[])frame.slots[0])];
      for (int i = 0; i < Engine.byteLength((byte[])frame.slots[0]); ++i) {
         array[i] = (char)(((byte[])frame.slots[0])[i] & 0xFF);
      }
      return new String(array);
   }

   public static final void detachNode(final Frame frame) {
      final Frame frame2 = (Frame)frame.slots[2];
      // Runs only when head and tail differ, so a single-node list is left as it is; the dirty
      // flag on the root is set either way.
      if ((Frame)frame2.slots[3] != (Frame)frame2.slots[4]) {
         unlinkNode(frame, frame2);
         // frame is unlinked and then pushed back on as the new head.
         frame.slots[1] = (Frame)frame2.slots[4];
         frame2.slots[4] = frame;
      }
      setFlag6(true, Engine.getCurrentRoot());
   }

   public static final void insertChild(final Frame frame, final Frame frame2) {
      switch (frame2.kind) {
         case 56: case 62: case 125: case 155: case 164: {
            final Frame[] array = (Frame[])frame2.slots[8];
            final int count = getIntArray6(0, frame2);
            Engine.setCounter(0, count + 1, frame2);
            array[count] = frame;
            return;
         }
         default: {
            final Frame[] array2 = (Frame[])frame2.slots[2];
            final int n = Engine.getCounter(0, frame2);
            setIntArray0(0, n + 1, frame2);
            array2[n] = frame;
            return;
         }
      }
   }

   /**
    * Steps frame and left toward each other through getLeft until they meet, using the sign of i
    * to pick which side advances; with i == 0 both sides step. Directions are set on the way in
    * and the right side's directions after the recursive call returns.
    */
   private static final void moveNode(Frame frame, Frame left, int i) {
      if (frame == left) {
         return;
      }
      int next = i;
      Frame right = null;
      if (i <= 0) {
         Engine.setDirection(frame, (byte)(0xFFFFFF80), 0, frame);
         frame = Engine.getLeft(frame);
         next = i + 1;
      }
      if (i >= 0) {
         right = left;
         left = Engine.getLeft(left);
         --next;
      }
      moveNode(frame, left, next);
      if (right != null) {
         Engine.setDirection(right, (byte)(0xFFFFFF80), 1, right);
      }
   }

   /**
    * Compares lengths first, then the bytes up to that length, so the terminators are not
    * compared.
    */
   public static final boolean sameBytes(final Frame frame, final Frame frame2) {
      final int byteLength = Engine.byteLength((byte[])frame2.slots[0]);
      if (Engine.byteLength((byte[])frame.slots[0]) != byteLength) {
         return false;
      }
      for (int i = 0; i < byteLength; ++i) {
         if (((byte[])frame2.slots[0])[i] != ((byte[])frame.slots[0])[i]) {
            return false;
         }
      }
      return true;
   }

   private static final void linkPair(final Frame frame) {
      prepareLinks(frame);
      final Frame frame2 = (Frame)frame.slots[4];
      frame.slots[9] = (Frame)getOrCreateAt(6, frame2);
      ((Frame)frame.slots[10]).slots[7] = (Frame)getOrCreateAt(5, frame2);
   }

   public static final boolean hasContent(final Frame frame) {
      switch (frame.kind) {
         case 93: {
            if ((Frame)frame.slots[1] != null && Engine.isSatisfied((Frame)frame.slots[1])) {
               return true;
            }
            break;
         }
         default: {
            if ((Frame)frame.slots[2] != null && Engine.isSatisfied((Frame)frame.slots[2])) {
               return true;
            }
            break;
         }
      }
      return false;
   }

   public static final void insertByte(final int i, final byte b, final Frame frame) {
      final int byteLength = Engine.byteLength((byte[])frame.slots[0]);
      if (i <= byteLength) {
         ensureCapacity(byteLength + 1, frame);
         // Shifts the tail right by one, starting at byteLength + 1 so the zero terminator moves
         // along with the data; an index past the current length leaves the buffer unchanged.
         for (int n = byteLength + 1; n > i; --n) {
            ((byte[])frame.slots[0])[n] = ((byte[])frame.slots[0])[n - 1];
         }
         ((byte[])frame.slots[0])[i] = b;
      }
   }

   public static final void setParent(final Frame frame, final Frame frame2) {
      switch (frame2.kind) {
         case 92: {
            frame2.slots[9] = frame;
            return;
         }
         case 53: {
            frame2.slots[4] = frame;
            return;
         }
         case 26: {
            setParent(frame, (Frame)frame2.slots[3]);
            break;
         }
         default: {
            frame2.slots[1] = frame;
            break;
         }
      }
   }

   private static final void findOwner(Frame left) {
      if (left.kind == 42) {
         final Frame frame = ((Frame[])left.slots[2])[0];
         Engine.detachChild(frame, (Frame)frame.slots[2]);
         setFlag6(true, Engine.getCurrentRoot());
         return;
      }
      findOwner((Frame)left.slots[1]);
   }

   /**
    * Only the first two values are used, as the rectangle's size; the local copy is not read.
    */
   public static final void setCoords(final int[] array, final Frame frame) {

      final int[] copy = new int[3];
      copy[0] = array[0];
      copy[1] = array[1];
      copy[2] = array[2];

      final short[] r = Engine.createRect(
    		  (short)0, (short)0,
    		  (short)array[0], (short)array[1]);

      frame.slots[1] = r;
   }

   private static final byte findFlags(Frame frame) {
      if (frame.kind != 158) {
         return findFlags((Frame)frame.slots[0]);
      }
      final Frame childSlot = Engine.getChildSlot(getChild16(Engine.getCurrentRoot()));
      return (byte)Engine.setValue(getShortArray0(0, frame), 4, childSlot);
   }

   /**
    * Byte ranges: 0..27 give 0, 28..29 and 44..94 give 2, 30 gives 1, 43 gives 3, and all others,
    * including negatives and 31..42, give 6.
    */
   public static final byte classifyByte(final byte b) {

	  if (b >= 0 && b <= 27) {
         return 0;
      }
      if ((28 <= b && b <= 29) || (44 <= b && b <= 94)) {
         return 2;
      }
      if (30 <= b && b <= 30) {
         return 1;
      }
      if (43 <= b && b <= 43) {
         return 3;
      }
      else {
          return 6;
      }
   }

   public static final void setAttributes(final byte mode, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final Frame frame) {
      setIntArray0(1, n, frame);
      frame.mode = mode;
      setIntArray0(10, n2, frame);
      setIntArray0(7, n3, frame);
      setIntArray0(8, n4, frame);
      setIntArray0(5, n6, frame);
      setIntArray0(9, n5, frame);
      setIntArray0(6, n7, frame);
   }

   public static final void updateFlag(final boolean b, final Frame frame) {
      // Acts only when the requested state b differs from the current suspended state of
      // slots[13].
      if ((!Engine.isSuspended((Frame)frame.slots[13]) == b ^ true) ? true : false) {
         Engine.getEntryAt(Engine.getLinkedChild((Frame)frame.slots[14])).flag = 5;
         Engine.applyToggle(b, frame);
      }
   }

   public static final int computeRatio(final int n, final Frame frame) {
      final Frame frame2 = (Frame)getOrCreateAt(n, (Frame)frame.slots[4]);
      return (byte)getShortArray0(8, Engine.lookupNode(getIntArray5(2, frame2), frame2));
   }

   public static final void initDefaults( final Frame frame) {

    // Runs once: the flag is set after the tile counts are bumped, so later calls do nothing.
    if (frame.flag == 0) {

    	final Frame liveWorld = getChild15(Engine.getCurrentRoot());

        Engine.incrementTile(29, liveWorld);
        Engine.incrementTile(28, liveWorld);
        Engine.incrementTile(25, liveWorld);
        Engine.incrementTile(19, liveWorld);
        Engine.incrementTile(6, liveWorld);
        Engine.incrementTile(7, liveWorld);
        Engine.incrementTile(5, liveWorld);

        frame.flag = 1;


    }
   }
   private static final void prepareLinks(final Frame frame) {
      Engine.startNode(frame);
      if (getShortArray0(5, (Frame)frame.slots[7]) != 0) {
    	 ((Frame)frame.slots[8]).slots[2] = (Frame)frame.slots[7];
      }
   }
   public static final void finishAction(final Frame frame) {
      CityController.visitNode((Frame)((Frame)((Frame)frame.slots[1]).slots[13]).
    		  slots[17],
                                 (Frame)frame.
                                 slots[2]);
      setIntArray0(1, 3, frame);
   }
   /**
    * Removes frame from the singly linked list held in frame2, where slots[4] is the head and
    * slots[3] the tail, by way of its predecessor.
    */
   public static final void unlinkNode(final Frame frame, final Frame frame2) {
      final Frame frame3 = (Frame)frame.slots[1];
      final Frame findPrevious = findPrevious(frame, frame2);
      // When frame was the last node, its predecessor becomes the new tail.
      if (frame3 == null) {
         frame2.slots[3] = findPrevious;
      }
      if (findPrevious != null) {
         findPrevious.slots[1] = frame3;
      }
      else {
         frame2.slots[4] = frame3;
      }
      frame.slots[1] = null;
      setFlag6(true, Engine.getCurrentRoot());
   }

   public static final void decrementCount(final int n, final Frame frame) {
      final byte[] array = (byte[])frame.slots[0];
      final int n2 = n;
      --array[n2];
      // decrementRef runs only at the moment the count reaches exactly zero, not on later
      // decrements below it.
      if (((byte[])frame.slots[0])[n] == 0) {
         Engine.decrementRef(n, (byte)1, frame);
      }
      final int[] array2 = new int[9];
      // Recurses into each operand returned by fillOperands, so a shared operand is decremented
      // once for every path that reaches it; the scratch array holds at most 9 operands.
      for (int fillOperands = fillOperands(n, array2, frame), i = 0; i < fillOperands; ++i) {
         decrementCount(array2[i], frame);
      }
   }

   private static final void clearBuffer(final Frame frame) {
      Engine.setSlotShort(0, (short)16, (Frame)frame.slots[3]);
      final Frame frame2 = (Frame)frame.slots[5];
      frame2.slots[2] = null;
      frame2.mode = 0;
      Engine.assignNode(frame2);
   }

   /**
    * Incoming amounts are scaled down as the stored total grows, then the total is capped at
    * 99999; with a total of 45000, an amount of 80 adds 80 * 50 / 100 = 40.
    */
   public static final void addCapped(int counter, final Frame frame) {
      final int counter2 = Engine.getCounter(0, frame);
      // Thresholds are tested from the highest down, so only the first matching band applies.
      if (counter2 >= 60000) {
         counter = counter * 25 / 100;
      }
      else if (counter2 >= 40000) {
         counter = counter * 50 / 100;
      }
      else if (counter2 >= 20000) {
         counter = counter * 75 / 100;
      }
      // The sum is written before clamping, so the stored value can briefly exceed 99999 until the
      // clamp is written.
      setIntArray0(0, Engine.getCounter(0, frame) + counter, frame);
      final int counter3 = Engine.getCounter(0, frame);
      int n;
      if (99999 < counter3) {
         n = 99999;
      }
      else {
         n = counter3;
      }
      setIntArray0(0, n, frame);
   }

   public static final void incrementCount(final int n, final Frame frame) {

      final Frame frame2 = ((Frame[])frame.slots[2])[0];

      int n2 = n;
      ++((byte[])frame2.slots[0])[n2];

   }

   /**
    * slots[4] must be present and satisfied; then any child that is not satisfied makes the result
    * false.
    */
   public static final boolean allReady(final Frame frame) {
      boolean b;
      if ((Frame)frame.slots[4] != null && Engine.isSatisfied((Frame)frame.slots[4])) {
         b = true;
      }
      else {
         b = false;
      }
      boolean b2 = b;
      for (int i = 0; i < Engine.getCounter(0, frame); ++i) {
         if (!Engine.isSatisfied(((Frame[])frame.slots[2])[i])) {
            b2 = false;
            break;
         }
      }
      return b2;
   }

   public static final void resetFlags(final Frame frame) {
      switch (frame.kind) {
         case 81: {
            Engine.setVisible(false, frame);
            handleCase((byte)frame.level, (Frame)frame.slots[1]);
            return;
         }
         default: {
            break;
         }
      }
      Engine.setVisible(false, frame);
      frame.slots[4] = null;
      frame.state = 3;
      frame.level = 3;
   }

   public static final void updateChain(final Frame frame, final Frame frame2) {
      switch (frame2.kind) {
         case 8: case 51: {
            setParent2(frame, frame2);
            updateChain(frame, (Frame)frame2.slots[6]);
            break;
         }
         case 107: case 127: case 130: case 132: case 141: case 142: case 144: case 146: case 147: case 153: case 169: case 2: case 18: case 22: case 35: case 37: case 44: case 52: case 54: case 76: case 78: case 88: case 90: case 95: case 97: {
            if ((Frame)frame2.slots[5] != null) {
               updateChain(frame, (Frame)frame2.slots[5]);
               break;
            }
            break;
         }
         default: {
            setParent2(frame, frame2);
            break;
         }
      }
   }

   /**
    * For kinds other than 16 this recurses through the children; leaves of kind 16 report their
    * flag.
    */
   private static final boolean hasAnyNonzero( final Frame frame) {

	   if (frame.kind != 16) {

	         for (int i = 0; i < Engine.getCounter(0, frame); ++i) {
	        	 if (hasAnyNonzero(((Frame[])frame.slots[2])[i])) {
	                 return true;
	              }
	         }    return false;

      }
      else {
         return frame.flag != 0;
      }
   }
   private static final void removeMatches( Frame frame, int count,  Frame frame2) {
      // The index is not bounded by the array length; the loop relies on at least count links
      // touching frame, or it runs off the end.
      for (int i = 0; count > 0; ++i) {
         final Link link = ((Link[])frame2.slots[1])[i];
         boolean b = false;
         // A link whose from and to are both frame is detached once, through from, and counts
         // once.
         if (link.from == frame) {
            detachLast(link);
            b = true;
         }
         else if (link.to == frame) {
            detachFirst(link);
            b = true;
         }
         if (b) {
            --count;
         }
      }
   }
   /**
    * Kind 84 vibrates the device only when its flag is set; an IllegalStateException from the
    * vibrator is ignored. Other kinds queue the request through a registered entry.
    */
   public static final void alertVibrate(final int duration, final Frame frame) {

      if (frame.kind != 84) {

    	  Engine.setSlotShort(6, (short)1, frame);
    	  Engine.setCounter(3, duration, frame);
    	  Engine.registerEntry(frame);

      }
      else if ((frame.flag != 0)) {

         try {
            DeviceControl.startVibra(50, duration);
         }
         catch (IllegalStateException ex) {}

         System.currentTimeMillis();
      }
   }

   public static final void clearSlot(final byte b, final Frame frame) {
      if (frame.kind != 118) {
         ((int[])frame.slots[2])[b] = 0;
         return;
      }
      ((int[])frame.slots[4])[b] = 0;
   }
   /**
    * Splices frame out of a doubly linked chain; slots[1] must be non-null, while slots[0] may be
    * null at the end of the chain.
    */
   private static final void unlinkSelf(final Frame frame) {
      final Frame frame2 = (Frame)frame.slots[1];
      final Frame frame3 = (Frame)frame.slots[0];
      frame2.slots[0] = frame3;
      if (frame3 != null) {
         frame3.slots[1] = frame2;
      }
      frame.slots[1] = null;
      frame.slots[0] = null;
   }

   private static final void releaseChild(final Frame frame) {
      if ((Frame)frame.slots[2] != null) {
         if (Engine.isSatisfied((Frame)frame.slots[2]) || hasActiveChild((Frame)frame.slots[2])) {
            release((Frame)frame.slots[2]);
         }
         frame.slots[2] = null;
      }
   }

   // Grows the byte buffer to a multiple of 16 and copies it up to its terminating zero.
   private static final void ensureCapacity(final int n, final Frame frame) {
      // Grows only when n + 1 bytes (n data bytes plus a zero terminator) exceed the current
      // capacity; for n = 20 the new length is ((21 >> 4) + 1) << 4 = 32.
      if (n + 1 > getCost(frame)) {
         final Object[] slots = frame.slots;
         final byte[] array = (byte[])frame.slots[0];
         slots[0] = new byte[((n + 1 >> 4) + 1 << 4)];
         final byte[] array2 = (byte[])frame.slots[0];
         int index = 0;
         // The copy stops at the first zero byte, so the old buffer must hold a terminator or the
         // loop runs past its end.
         while (true) {
            final byte b = array[index];
            array2[index] = b;
            if (b == 0) {
               return;
            }
            ++index;
         }
      }
   }

   private static final int computeValue(final byte b, final boolean b2, final boolean b3, final Frame2 frame2) {
      return Engine.computeFromTable(frame2.source, b, b2, b3, true, frame2.limit);
   }

   public static final int evaluateCost(final Frame frame, final Frame2 frame2) {
      return Engine.countMatching(frame, 0, Engine.byteLength((byte[])frame.slots[0]), true, frame2);
   }

   public static final void updateChildren(final Frame frame) {
      if (frame.kind == 65) {
         setIntArray0(1, 0, frame);
         return;
      }
      for (int i = 0; i < Engine.getCounter(0, frame); ++i) {
         setActive2(false, ((Frame[])frame.slots[2])[i]);
      }
   }

   public static final int computePercent(final byte b, final Frame frame) {
      final int computeBound = computeBound(b, frame);
      int result = computeBound;
      final int computeBound2 = computeBound((byte)0, frame);
      // A zero base returns 0 for every b, which also keeps the divisions in cases 1 and 4 from
      // dividing by zero.
      if (computeBound2 == 0) {
         return 0;
      }
      switch (b) {
         case 0: {
            result = 100;
            break;
         }

         case 1: {
            // Subtracting -100 * computeBound2 adds 100 times the base; with computeBound = 50 and
            // base 10 this gives (50 + 1000) * 100 / 2000 = 52.
            result = (computeBound - -100 * computeBound2) * 100 / (computeBound2 * 200);
            break;
         }
         case 3: {
            result = Engine.getCounter(1, frame);
            break;
         }
         case 2: {
            result = Engine.getCounter(2, frame);
            break;
         }
         case 4: {
            // Integer division truncates, so 7 of 9 yields 77.
            result = computeBound * 100 / computeBound2;
            break;
         }
      }
      return result;
   }

   public static final void initIntArray( final byte b, final int[] array, final int n,

		   final int n2, final Frame frame) {

      frame.mode = b;
      frame.slots[1] = new int[n];
      setIntArray0(0, n, frame);
      setIntArray0(1, n2, frame);

      for (int i = 0; i < n; ++i) {
         ((int[])frame.slots[1])[i] = array[i];
      }
   }

   public static final void applyEffect( final Frame frame,  final Frame frame2) {
      final Frame frame3 = ((Frame[])frame2.slots[26])[1];
      Engine.attachChild(frame, frame3);
      Engine.updateFromTable(frame3);
      Engine.setValueShort((short)evaluateCost(frame, (Frame2)frame3.
                                          slots[3]), getShortE(frame3), frame3);
   }

   /**
    * Sets exiting before teardown; only the first shared resource is unloaded, and the URL request
    * runs before notifyDestroyed, with any failure ignored.
    */
   public static final void exitApp(final simcitysocieties midlet) {
      midlet.exiting = true;
      closeScreen(Engine.mainFrame);
      final Frame frame = getSharedInstance();
      for (int i = 0; i < 1; ++i) {
         unload(((Frame2[])frame.slots[0])[i]);
      }
      System.gc();
      if (midlet.openUrlOnExit) {
         try {
            ((MIDlet)midlet).platformRequest(midlet.exitUrl);
         }
         catch (Exception ex) {}
      }
      ((MIDlet)midlet).notifyDestroyed();
   }

   /**
    * The scale in slots[3][0] is a 16.16 fixed-point factor; the shift by 16 drops the fraction.
    */
   private static final int computeOffsetA(final int n, final int n2, final Frame frame) {
      return ((int[])frame.slots[3])[0] * (n2 * 8 - n * 2) >> 16;
   }

   private static final int computeOffsetB(final int n, final int n2, final Frame frame) {
      return ((int[])frame.slots[3])[0] * (n2 * 4 + n * 8) >> 16;
   }

   private static final void releaseResources2( final Frame frame) {

      if ((Frame)frame.slots[7] != null) {
         setIntArray0(5,getIntArray5(2,(
        		 Frame)frame.slots[7]),frame);
         frame.slots[7] = null;
      }
      releaseLinks(frame);
   }

   public static final Frame appendBytes(final byte[] array, final Frame frame) {
      // Capacity is reserved for both lengths before the copy, so the destination array is read
      // only after a possible reallocation.
      ensureCapacity(Engine.byteLength((byte[])frame.slots[0]) + Engine.byteLength(array), frame);
      final byte[] array2 = (byte[])frame.slots[0];
      // Copies byteLength(array) + 1 bytes so the source's terminator lands at the new end,
      // writing from the old end of the destination.
      Engine.copyBytes(array2, array, Engine.byteLength(array2), 0, Engine.byteLength(array) + 1);
      return frame;
   }

   public static final void queueMessage(final byte b, final int n,  final Frame frame) {
      if (n == -1)
      {
    	  linkNode(b, new Frame(11), frame);
      }
      else {
         final int n2 = 100;
         // n * 100 / 100 equals n unless the product overflows an int.
         final Frame frame2 = new Frame((int)(n * n2 / n2), 11);

         Engine.setTarget(makeContext((byte)37), frame2);

         linkNode(b, frame2, frame);
      }
   }
   /**
    * The flag latches to 1 when an active frame is deactivated and stays set, as it is never
    * cleared here.
    */
   public static final void setActive2(final boolean b, final Frame frame) {
      int flag = 0;
      if (frame.mode == 1 && !b) {
         flag = 1;
      }
      boolean b2 = false;
      if (flag != 0 || frame.flag != 0) {
         b2 = true;
      }
      frame.flag = (short) (b2 ? 1 : 0);
      frame.mode = (short) (b ? 1 : 0);
   }

   public static final void clearStats(final Frame frame) {
      ((short[])frame.slots[4])[0] = 0;
      if ((Frame)frame.slots[5] != null) {
         clearStats((Frame)frame.slots[5]);
         frame.slots[5] = null;
      }
   }

   public static final Frame getNodeAt(final short n, final int n2, final Frame frame) {
      return (Frame)getOrCreateAt(n2 + n * 2,
                           (Frame)((Frame)frame.slots[3]).
                           slots[1]);
   }

   public static final void createPanel( final Frame frame) {
      initChildren(frame);
      frame.slots[7] =
    		  new Frame((Frame)((Frame)frame.
                                          slots[
                                                   13]).slots[6],
                                       119);
   }

   public static final void closePanel(final boolean b,  final Frame frame) {
      if ((Frame)frame.slots[16] != null) {
         Engine.removeFromList((Frame)frame.slots[16], frame);
         Engine.clearLinks((Frame)frame.slots[16]);
         frame.slots[16] = null;
      }
      if (b) {
         drawFrames(frame);
      }
   }

   public static final Frame selectChild( final int n,  final Frame frame) {
      final Frame frame2 = ((Frame[])frame.slots[2])[n];
      if (1 != Engine.getCounter(1, frame2)) {
         setIntArray0(1, 1, frame2);
      }
      Engine.seekTo(0, frame2);
      return ((Frame[])frame.slots[2])[n];
   }

   public static final Frame deselectChild( final int n,  final Frame frame) {
      final Frame frame2 = ((Frame[])frame.slots[2])[n];
      if (Engine.getCounter(1, frame2) != 0) {
         setIntArray0(1, 0, frame2);
      }
      Engine.seekTo(0, frame2);
      return ((Frame[])frame.slots[2])[n];
   }

   public static final void copyState( final Frame frame,  final Frame frame2) {
      Engine.appendChild(frame, (Frame)frame2.slots[1]);
      attachChild(frame, (Frame)frame2.slots[2]);
   }

   public static final boolean isEmpty( final Frame frame) {
      if (frame.kind != 11) {
         if (Engine.getCounter(1, frame) == 0) {
            return true;
         }
         return false;
      }
      else {
         if (((byte[])frame.slots[0])[0] == 0) {
            return true;
         }
         return false;
      }
   }

   public static final void addItem(final short n, final Frame frame ) {
      final Frame entry = getListEntry(0, (Frame)frame.slots[7]);
      setPosition(Engine.getSlotByte(frame), n, entry);
      adjustBounds(frame);
   }

   private static final void releaseLinks( final Frame frame) {

      if (frame.state != 0) {

    	  final Frame frame2 = Engine.getPanelChild(Engine.getCurrentRoot());

         updateChain(null, (Frame)frame2.slots[5]);
         updateChain(null, (Frame)frame2.slots[3]);
      }
      Engine.resetState(frame);
   }

   public static final void setMode2( final byte b, final Frame frame) {
      setIntArray2(0, 0, frame);
      frame.state = b;
      if (2 == b) {
         setIntArray2(0, Engine.getCounter(1, getChild2c(
        		 getChild16(
        		 Engine.getCurrentRoot()))), frame);
      }
   }

   public static final void addEntry(final short n, final Frame frame ) {
      final Frame entry = getListEntry(0, (Frame)frame.slots[7]);
      setPosition(n, Engine.getSlotValue(frame), entry);
      adjustBounds(frame);
   }

   private static final short[] copyShorts(final short[] array, final short[] array2) {
      array2[0] = array[0];
      array2[1] = array[1];
      array2[2] = array[2];
      array2[3] = array[3];
      return array2;
   }

   public static final void setBounds( final byte b, final int n, final int n2,
		   final int n3, final int n4,  final Frame frame ) {
      setIntArray0(1, n, frame);
      frame.mode = b;
      setIntArray0(8, n2, frame);
      setIntArray0(6, n3, frame);
      setIntArray0(7, n4, frame);
   }

   private static final void offsetShorts(final int n, final int n2, final short[] array) {
      array[0] += (short)n;
      array[1] += (short)n2;
   }

   /**
    * Creates the shared instance lazily on first use and keeps it in the slot of the current
    * frame.
    */
   public static final Frame getSharedInstance() {
      if ((Frame)Engine.current.slots[2] == null) {
         Engine.current.slots[2] = new Frame(21);
      }
      return (Frame)Engine.current.slots[2];
   }

   public static final boolean isSatisfied( final Frame frame) {
      final Frame entry = Engine.getEntryAt(Engine.getLinkedChild((Frame)frame.slots[2]));
      return tryMoveUnit(getHeightOrDefault(entry), getSizeOrDefault(entry), frame);
   }

   public static final boolean canAct( final Frame frame) {
      boolean b = true;
      switch (frame.kind) {
         default: {
            if ((byte)frame.state == 2 || (byte)frame.state == 3) {
               b = true;
               break;
            }
            return false;
         }
         case 41: case 19: {
            return false;
         }
      }
      return b;
   }

   public static final void initGrid(final Frame frame) {
	   frame.slots[2] = new Frame[16];
	   setIntArray0(1, 32, frame);
	   frame.level = 0;
	   frame.mode = 0;
	   setIntArray0(3, 0, frame);
	   setIntArray0(4, 0, frame);
   }

   /**
    * Clears bit n and then sets it from b, so repeated calls with the same arguments leave the
    * same value; n must lie in 0..31.
    */
   public static final void setBitFlag(final int n, final boolean b, final Frame frame) {
      setIntArray0(0, Engine.getCounter(0, frame) & ~(1 << n), frame);
      final int counter = Engine.getCounter(0, frame);
      int n2;
      if (b) {
         n2 = 1;
      }
      else {
         n2 = 0;
      }
      setIntArray0(0, counter | n2 << n, frame);
   }

   private static final int countCells(final byte b, final Frame frame) {
      return Engine.setValue(frame.level, b + 7,(Frame)frame.slots[3]);
   }

   public static final Frame duplicate(final Frame frame, final Frame frame2) {
      final byte[] array = (byte[])frame.slots[0];
      final Frame frame3 = new Frame((byte[])frame2.
                                     slots[0]);
      appendBytes(array, frame3);
      return frame3;
   }

   public static final void setRect(final short[] array, final Frame frame) {
      Engine.initRect(array[0], array[1], array[2], array[3], frame);
   }

   /**
    * Writes i big-endian into the first four bytes of the scratch buffer; 0x01020304 becomes 01 02
    * 03 04.
    */
   public static final void writeInt(final int i, final Frame frame) {
      final byte[] array = (byte[])frame.slots[2];
      array[0] = (byte)(0xFF & i >> 24);
      array[1] = (byte)(0xFF & i >> 16);
      array[2] = (byte)(0xFF & i >> 8);
      array[3] = (byte)(0xFF & i);
      Engine.writeBytes(array, 4, frame);
   }

   public static final Frame findLeaf(final Frame frame) {
      if (frame.kind != 102) {
         return findLeaf(getChild2c((Frame)frame.slots[2]));
      }
      return (Frame)frame.slots[5];
   }
}
