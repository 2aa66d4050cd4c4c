/*
 * Builds each variant of one general-purpose object from a type code. Each constructor picks a
 * branch by its argument shape and type value, calls CityLogic.setupLayout with a kind number and
 * sizes, then fills the slots array and the short fields for that kind, mostly through CityLogic
 * and CityController helpers. The code never assigns slots itself, so each branch relies on
 * setupLayout having allocated it before indexing. Where a branch writes slots, the second
 * setupLayout argument is larger than the highest index written; case 155 passes 31 and writes
 * slots[30]. Many branches build child frames, some linked back to the parent, so one constructor
 * call can create a small tree.
 */
import java.util.Vector;

public final class Frame {
   // Per-type payload; what each index holds depends on kind.
   public Object[] slots;
   /**
    * kind is read by equals but assigned nowhere in this class; setupLayout receives the kind
    * number as its first argument.
    */
   public short kind;
   /**
    * flag, mode, level and state hold small per-kind codes that branches set directly. For
    * example, Frame(first, second, 135) stores the two booleans as 1 or 0 in mode and flag, while
    * types 27, 77 and 138 set mode to a fixed 6.
    */
   public short flag;
   public short mode;
   public short level;
   public short state;

   // Builds a frame for the given type code.
   public Frame(int type) {
      // Several type codes share a branch and a kind: 28, 75, 85, 120, 133 and 161 all become kind
      // 120. Codes with no case, such as 5, 14 or 19, fall to the default and become kind 171. The
      // same code can mean a different kind in another constructor: here 142 gives kind 147
      // through initGrid, while Frame(int, int) with 142 gives kind 142 through initTimedScreen.
      switch(type) {
         case 0:
            // Cases 0, 55 and 104 run the same activate then setShort(2, -1) sequence and differ
            // only in kind and sizes. The default of Frame(Frame, int) repeats case 55 and then
            // chains the new frame to its source with updateChain.
            CityLogic.setupLayout((short)0, 6, 5, 0, 0, -1, 0, -1, this);
            CityLogic.activate(this);
            CityLogic.setShort(2, (short)-1, this);
            return;
         case 1:
         case 42:
         case 49:
            // Codes 42 and 49 give an empty kind-1 frame here. Frame(Frame, 49) instead builds
            // kind 49 holding its source in slot 0, and Frame(Frame, boolean, boolean, int) builds
            // kind 42.
            CityLogic.setupLayout((short)1, 0, 0, -1, 0, -1, 0, -1, this);
            return;
         case 2:
         case 22:
            // Code 2 lands here as kind 22 with only resetFlag9. Frame(boolean, 2) is the path
            // that builds kind 2 with its inserted children.
            CityLogic.setupLayout((short)22, 10, 1, 9, 6, 0, 0, -1, this);
            CityController.resetFlag9(this);
            return;
         case 3:
            CityLogic.setupLayout((short)3, 0, 0, -1, 0, -1, 0, -1, this);
            return;
         case 4:
            CityLogic.setupLayout((short)4, 4, 2, 0, 0, -1, 0, -1, this);
            CityLogic.activate(this);
            // The short array is created after activate, so it replaces whatever slot 3 held at
            // that point.
            this.slots[3] = new short[3];
            return;
         case 6:
            CityLogic.setupLayout((short)6, 0, 0, -1, 0, -1, 0, -1, this);
            return;
         case 7:
         case 56:
         case 62:
         case 106:
         case 164:
            // Types 7 and 164 map to kind 106 here, but Frame(int, int) with 7 or 164 builds kinds
            // 7 and 164 with their own setup.
            CityLogic.setupLayout((short)106, 6, 5, 0, 0, -1, 0, -1, this);
            CityController.resetAndSetDirty(this);
            return;
         case 8:
         case 51:
            CityLogic.setupLayout((short)51, 7, 5, 0, 0, -1, 0, -1, this);
            // resetWithChild is also the first step of Frame(Frame, 8), which then adds three
            // child frames; types 8 and 51 here stop after it.
            CityLogic.resetWithChild(this);
            return;
         case 9:
         case 15:
         case 26:
         case 92:
            CityLogic.setupLayout((short)9, 3, 1, 0, 0, -1, 0, -1, this);
            CityLogic.activate(this);
            return;
         case 10:
            // Cases 10 and 80 differ only in kind. resetCounters runs before level is forced to 0,
            // so level ends at 0 whatever resetCounters leaves there.
            CityLogic.setupLayout((short)10, 2, 0, -1, 7, 0, 0, -1, this);
            CityLogic.resetCounters(this);
            this.level = 0;
            return;
         case 11:
            CityLogic.setupLayout((short)11, 1, 0, -1, 0, -1, 0, -1, this);
            // Writes a zero-length text from a one-byte zero array, giving an empty text frame.
            // Cases 34, 150 and 169, and case 131 of Frame(Frame, int), call Frame(11) to obtain
            // such a frame.
            CityLogic.setText(new byte[]{0}, 0, 0, this);
            return;
         case 12:
            CityLogic.setupLayout((short)12, 10, 0, -1, 3, 0, 0, -1, this);
            this.slots[9] = null;
            this.mode = 0;
            this.flag = 1;
            CityController.setIntArray0(1, -1, this);
            CityController.setIntArray0(2, -1, this);
            // The children must be built in this order because each takes an earlier one as its
            // source. Slot 6 holds a kind-10 frame, and slots 5 (kind 92) and 3 (kind 26) both
            // keep slot 6 as their source. Slots 7 and 8 are kind-49 frames whose slot 0 holds
            // slot 5 and slot 3 respectively.
            this.slots[1] = new Frame(167);
            this.slots[6] = new Frame(10);
            this.slots[5] = new Frame((Frame)this.slots[6], 92);
            this.slots[3] = new Frame((Frame)this.slots[6], 26);
            this.slots[7] = new Frame((Frame)this.slots[5], 49);
            this.slots[8] = new Frame((Frame)this.slots[3], 49);
            this.slots[9] = new int[3];
            // The kind-104 child gets a back-reference to this frame in its slot 5. Cases 36, 113
            // and 140 do the same, and case 93 of Frame(Frame, int) links a kind-115 child the
            // same way.
            this.slots[4] = new Frame(104);
            ((Frame)this.slots[4]).slots[5] = this;
            return;
         case 13:
            CityLogic.setupLayout((short)13, 0, 0, -1, 0, -1, 0, -1, this);
            return;
         case 16:
            CityLogic.setupLayout((short)16, 2, 0, -1, 3, 0, 0, -1, this);
            this.slots[1] = null;
            this.flag = 1;
            CityController.setIntArray0(1, 0, this);
            return;
         case 17:
            CityLogic.setupLayout((short)17, 0, 0, -1, 0, -1, 0, -1, this);
            return;
         case 18:
            CityLogic.setupLayout((short)18, 8, 0, -1, 6, 0, 0, -1, this);
            CityLogic.handleDeferredKey(this);
            return;
         case 21:
            CityLogic.setupLayout((short)21, 1, 0, -1, 0, -1, 0, -1, this);
            this.slots[0] = null;
            // Registers the new frame in slot 2 of CityLogic.current, so current must already
            // exist with a slot at index 2 when type 21 is built. Slot 0 then holds a one-entry
            // Frame2 array; case 162 reads entry 0 of such an array from the shared instance.
            CityLogic.current.slots[2] = this;
            Frame2[] entries = new Frame2[1];

            for(int i = 0; i < 1; ++i) {
               entries[i] = new Frame2(0);
            }

            this.slots[0] = entries;
            return;
         case 23:
            CityLogic.setupLayout((short)23, 0, 0, -1, 0, -1, 0, -1, this);
            return;
         case 25:
            CityLogic.setupLayout((short)25, 6, 3, 0, 1, 4, 0, -1, this);
            CityLogic.activate(this);
            return;
         case 27:
            CityLogic.setupLayout((short)27, 2, 0, -1, 2, 0, 0, -1, this);
            this.slots[1] = null;
            // Cases 27, 77 and 138 are identical apart from the kind: slot 1 is cleared and mode
            // is set to 6.
            this.mode = 6;
            return;
         case 28:
         case 75:
         case 85:
         case 120:
         case 133:
         case 161:
            CityLogic.setupLayout((short)120, 4, 3, 0, 0, -1, 0, -1, this);
            CityLogic.activate(this);
            return;
         case 29:
            CityLogic.setupLayout((short)29, 4, 0, -1, 0, -1, 0, -1, this);
            // createChildren is shared with case 48. Only case 29 adds a frame to slot 3, a
            // kind-32 frame with an empty layout.
            CityLogic.createChildren(this);
            this.slots[3] = new Frame(32);
            return;
         case 31:
            CityLogic.setupLayout((short)31, 3, 0, -1, 0, -1, 0, -1, this);
            return;
         case 32:
            CityLogic.setupLayout((short)32, 0, 0, -1, 0, -1, 0, -1, this);
            return;
         case 33:
            CityLogic.setupLayout((short)33, 5, 0, -1, 5, 0, 0, -1, this);
            this.slots[2] = null;
            CityController.setIntArray0(1, 0, this);
            CityController.setIntArray0(2, 5, this);
            return;
         case 34:
            CityLogic.setupLayout((short)34, 3, 0, -1, 0, -1, 0, -1, this);
            this.slots[2] = null;
            this.slots[0] = null;
            Frame text = new Frame(11);
            // Frame(11) gives the empty text that joinText combines with the "gamelib" text.
            // Frame(source, 154) then copies the joined frame's slot 0 bytes through Frame(source,
            // 11), so the joined result must hold a byte array there. Slot 2 gets one kind-60
            // frame sized 32, matching the 32-byte buffer in slot 0.
            this.slots[1] = new Frame(CityController.joinText(CityController.textFromString("gamelib"), text), 154);
            this.slots[2] = new Frame[1];
            this.slots[0] = new byte[32];
            ((Frame[])this.slots[2])[0] = new Frame(32, 60);
            return;
         case 35:
            CityLogic.setupLayout((short)35, 13, 0, -1, 11, 0, 0, -1, this);
            // initScreen also serves cases 52, 90, 95 and 169, each with a different slot count
            // and fourth setupLayout argument.
            CityLogic.initScreen(this);
            return;
         case 36:
            CityLogic.setupLayout((short)36, 3, 0, -1, 4, 0, 0, -1, this);
            this.slots[2] = null;
            CityController.setIntArray0(0, 0, this);
            this.slots[1] = new Frame(104);
            ((Frame)this.slots[1]).slots[5] = this;
            this.slots[2] = new int[12];
            return;
         case 37:
            CityLogic.setupLayout((short)37, 7, 0, -1, 6, 0, 0, -1, this);
            // Sets value 3000 through initTimedScreen. Frame(int, int) with type 37 or 142 uses the
            // caller's value instead.
            CityController.initTimedScreen(3000, this);
            return;
         case 38:
            CityLogic.setupLayout((short)38, 0, 0, -1, 0, -1, 0, -1, this);
            return;
         case 44:
            CityLogic.setupLayout((short)44, 9, 0, -1, 5, 0, 0, -1, this);
            CityController.initChild8(this);
            return;
         case 48:
            CityLogic.setupLayout((short)48, 3, 0, -1, 0, -1, 0, -1, this);
            CityLogic.createChildren(this);
            return;
         case 50:
            CityLogic.setupLayout((short)50, 8, 9, 0, 4, 6, 0, -1, this);
            CityController.initPanel(true, this);
            return;
         case 52:
            CityLogic.setupLayout((short)52, 9, 0, -1, 9, 0, 0, -1, this);
            CityLogic.initScreen(this);
            return;
         case 53:
            CityLogic.setupLayout((short)53, 5, 0, -1, 0, -1, 0, -1, this);
            this.slots[1] = null;
            // Slot 1 holds 15 Table entries, all null as created. Case 167 uses the same length
            // with Frame entries.
            this.slots[1] = new Table[15];
            return;
         case 54:
            CityLogic.setupLayout((short)54, 8, 0, -1, 5, 0, 0, -1, this);
            // initGrid is shared by cases 54, 78, 97, 127 and 142/147. Those branches then set
            // level to 2, 3 and 1 for 97, 127 and 147, while 54 and 78 keep what initGrid leaves.
            CityController.initGrid(this);
            return;
         case 55:
            CityLogic.setupLayout((short)55, 5, 5, 0, 0, -1, 0, -1, this);
            CityLogic.activate(this);
            CityLogic.setShort(2, (short)-1, this);
            return;
         case 57:
         case 68:
         case 70:
         case 72:
         case 135:
         case 143:
            CityLogic.setupLayout((short)57, 0, 0, -1, 0, -1, 0, -1, this);
            return;
         case 58:
            CityLogic.setupLayout((short)58, 0, 0, -1, 0, -1, 0, -1, this);
            this.flag = 1;
            return;
         case 63:
            CityLogic.setupLayout((short)63, 0, 0, -1, 0, -1, 0, -1, this);
            return;
         case 64:
            CityLogic.setupLayout((short)64, 0, 0, -1, 0, -1, 0, -1, this);
            return;
         case 65:
            CityLogic.setupLayout((short)65, 2, 0, -1, 2, 0, 0, -1, this);
            this.slots[1] = null;
            CityController.setIntArray0(0, 32, this);
            return;
         case 69:
            CityLogic.setupLayout((short)69, 1, 0, -1, 0, -1, 0, -1, this);
            return;
         case 71:
         case 79:
            // Types 71 and 79 both become kind 79 here; Frame(Frame, 71) is the path to kind 71,
            // built with initLink.
            CityLogic.setupLayout((short)79, 2, 0, -1, 1, 0, 0, -1, this);
            CityController.setIntArray0(0, -1, this);
            return;
         case 73:
            CityLogic.setupLayout((short)73, 6, 5, 0, 0, -1, 0, -1, this);
            CityController.resetAndSetDirty(this);
            return;
         case 74:
            CityLogic.setupLayout((short)74, 0, 0, -1, 0, -1, 0, -1, this);
            return;
         case 76:
            CityLogic.setupLayout((short)76, 11, 1, 9, 6, 0, 0, -1, this);
            CityController.resetFlag9(this);
            // Slot 10 keeps the kind-135 child so it can be reached later, while the kind-143 node
            // inserted next, at x 0, y -96 with width 9 and height 1, is not stored. Cases 146 and
            // 169 repeat this pattern with width 2, and Frame(boolean, 2) keeps the node in slot
            // 11.
            this.slots[10] = new Frame(true, true, 135);
            CityController.insertChild((Frame)this.slots[10], this);
            CityController.insertChild(new Frame(this, 0, -96, 9, 1, 143), this);
            return;
         case 77:
            CityLogic.setupLayout((short)77, 2, 0, -1, 2, 0, 0, -1, this);
            this.slots[1] = null;
            this.mode = 6;
            return;
         case 78:
            CityLogic.setupLayout((short)78, 7, 0, -1, 5, 0, 0, -1, this);
            CityController.initGrid(this);
            return;
         case 80:
            CityLogic.setupLayout((short)80, 2, 0, -1, 7, 0, 0, -1, this);
            CityLogic.resetCounters(this);
            this.level = 0;
            return;
         case 81:
         case 93:
         case 105:
         case 108:
         case 114:
         case 119:
         case 121:
         case 139:
            // Eight type codes share this empty kind-114 layout.
            CityLogic.setupLayout((short)114, 0, 0, -1, 0, -1, 0, -1, this);
            return;
         case 82:
            CityLogic.setupLayout((short)82, 10, 10, 0, 2, 5, 0, -1, this);
            // initWorld is shared with case 123, which uses 25 slots and then also runs
            // updateDisaster.
            CityLogic.initWorld(this);
            return;
         case 84:
            CityLogic.setupLayout((short)84, 0, 0, -1, 0, -1, 0, -1, this);
            return;
         case 86:
            CityLogic.setupLayout((short)86, 0, 0, -1, 0, -1, 0, -1, this);
            return;
         case 87:
            CityLogic.setupLayout((short)87, 0, 0, -1, 0, -1, 0, -1, this);
            return;
         case 88:
            CityLogic.setupLayout((short)88, 13, 0, -1, 11, 0, 0, -1, this);
            CityController.initChild12(this);
            return;
         case 89:
         case 129:
         case 131:
            CityLogic.setupLayout((short)129, 0, 0, -1, 0, -1, 0, -1, this);
            return;
         case 90:
            CityLogic.setupLayout((short)90, 10, 0, -1, 11, 0, 0, -1, this);
            CityLogic.initScreen(this);
            return;
         case 91:
            CityLogic.setupLayout((short)91, 0, 0, -1, 0, -1, 0, -1, this);
            return;
         case 94:
            CityLogic.setupLayout((short)94, 0, 0, -1, 0, -1, 0, -1, this);
            return;
         case 95:
            CityLogic.setupLayout((short)95, 9, 0, -1, 6, 0, 0, -1, this);
            CityLogic.initScreen(this);
            return;
         case 96:
            CityLogic.setupLayout((short)96, 1, 0, -1, 4, 0, 0, -1, this);
            CityLogic.resetCounters(this);
            return;
         case 97:
            CityLogic.setupLayout((short)97, 7, 0, -1, 5, 0, 0, -1, this);
            CityController.initGrid(this);
            this.level = 2;
            return;
         case 98:
            CityLogic.setupLayout((short)98, 0, 0, -1, 0, -1, 0, -1, this);
            return;
         case 99:
            CityLogic.setupLayout((short)99, 3, 0, -1, 1, 0, 0, -1, this);
            return;
         case 100:
            CityLogic.setupLayout((short)100, 6, 0, -1, 1, 0, 0, -1, this);
            // Vector(0, 32) starts with capacity 0 and grows its capacity by 32 each time it
            // fills. Case 134 creates the same kind of vector in slot 1.
            this.slots[4] = new Vector(0, 32);
            return;
         case 101:
            CityLogic.setupLayout((short)101, 3, 0, -1, 2, 0, 0, -1, this);
            this.slots[1] = null;
            this.mode = 2;
            this.level = 2;
            CityController.setIntArray0(0, 3, this);
            this.slots[1] = new byte[1];

            // With a length of 1 the loop writes only entry 0, with value 0; a longer array would
            // get each index as its own value.
            for(int i = 0; i < 1; ++i) {
               ((byte[])this.slots[1])[i] = (byte)i;
            }

            CityController.setIntArray0(1, 1, this);
            return;
         case 104:
            CityLogic.setupLayout((short)104, 6, 5, 0, 0, -1, 0, -1, this);
            CityLogic.activate(this);
            CityLogic.setShort(2, (short)-1, this);
            return;
         case 107:
            CityLogic.setupLayout((short)107, 10, 1, 9, 6, 0, 0, -1, this);
            CityController.resetFlag9(this);
            return;
         case 109:
            CityLogic.setupLayout((short)109, 0, 0, -1, 0, -1, 0, -1, this);
            return;
         case 112:
            CityLogic.setupLayout((short)112, 1, 0, -1, 1, 0, 0, -1, this);
            return;
         case 113:
            CityLogic.setupLayout((short)113, 5, 0, -1, 0, -1, 0, -1, this);
            this.slots[4] = new Frame(104);
            ((Frame)this.slots[4]).slots[5] = this;
            return;
         case 115:
            CityLogic.setupLayout((short)115, 16, 6, 0, 5, 6, 0, -1, this);
            CityController.resetAndSetDirty(this);
            this.slots[7] = null;
            CityLogic.setParam(1, 3, this);
            this.slots[10] = null;
            this.slots[9] = null;
            this.slots[13] = null;
            CityLogic.setParam(3, 5, this);
            CityLogic.setParam(2, 6, this);
            CityLogic.setParam(4, 4, this);
            // Both lengths are read back with getIntArray6 only after resetAndSetDirty and the
            // four setParam calls, so any values those calls store are what size the arrays. Slot
            // 9 gets a fixed length of 3 instead.
            this.slots[10] = new Frame[CityController.getIntArray6(2, this)];
            this.slots[13] = new Frame[CityController.getIntArray6(4, this)];
            this.slots[9] = new Frame[3];
            return;
         case 116:
            CityLogic.setupLayout((short)116, 6, 0, -1, 6, 0, 0, -1, this);
            this.flag = 0;
            return;
         case 117:
            CityLogic.setupLayout((short)117, 3, 0, -1, 1, 0, 0, -1, this);
            CityController.setIntArray0(0, 3, this);
            this.slots[1] = new Frame(33);
            this.slots[2] = new Frame(33);
            return;
         case 118:
            CityLogic.setupLayout((short)118, 6, 0, -1, 0, -1, 0, -1, this);
            this.slots[5] = null;
            this.slots[4] = null;
            this.slots[1] = null;
            this.slots[5] = new int[5];
            this.slots[1] = new Frame[7];
            this.slots[4] = new int[5];
            return;
         case 122:
            CityLogic.setupLayout((short)122, 2, 0, -1, 1, 0, 0, -1, this);
            this.slots[1] = new Frame[5];
            return;
         case 123:
            CityLogic.setupLayout((short)123, 25, 10, 0, 2, 5, 0, -1, this);
            CityLogic.initWorld(this);
            // lowMemory is cleared before updateDisaster so that the flag reflects only what that
            // call and later steps set.
            CityLogic.lowMemory = false;
            CityLogic.updateDisaster(this);
            return;
         case 124:
            CityLogic.setupLayout((short)124, 15, 5, 0, 0, -1, 0, -1, this);
            CityController.resetAndSetDirty(this);
            this.slots[9] = null;
            this.slots[9] = new Frame[12];
            return;
         case 125:
            CityLogic.setupLayout((short)125, 16, 5, 0, 2, 6, 0, -1, this);
            // initContainer takes a different argument per kind: 18 here and in Frame(boolean,
            // boolean, type) for non-135 types, 21 for case 155, 23 for kind 164, and the caller's
            // value for kind 56 in Frame(int, int).
            CityLogic.initContainer(18, this);
            this.slots[14] = new Frame(false, false, 135);
            CityController.insertChild((Frame)this.slots[14], this);
            return;
         case 127:
            CityLogic.setupLayout((short)127, 19, 1, 8, 5, 0, 0, -1, this);
            CityController.initGrid(this);
            this.level = 3;
            // Slot 14 is looked up from the city root, so getCityRoot must already return a frame
            // that getChild16 can read when type 127 is built.
            this.slots[14] = CityController.getChild16(CityLogic.getCityRoot());
            this.slots[15] = new Frame(122);
            // Slot 11 is a kind-93 frame that builds its own kind-115 child linked back to it.
            // Slot 13 comes from Frame(this, 8), and slot 18 is a kind-49 frame holding slot 13 in
            // its slot 0; it must exist before resetIfNeeded is called on it.
            this.slots[11] = new Frame(this, 93);
            this.slots[13] = new Frame(this, 8);
            this.slots[18] = new Frame((Frame)this.slots[13], 49);
            CityLogic.resetIfNeeded((Frame)this.slots[18]);
            // Goes through the six-argument constructor as kind 68 with 9 slots; the node is both
            // kept in slot 12 and inserted as a child.
            this.slots[12] = new Frame(this, -109, -11, 9, 8, 68);
            CityController.insertChild((Frame)this.slots[12], this);
            return;
         case 128:
            CityLogic.setupLayout((short)128, 1, 0, -1, 1, 0, 0, -1, this);
            CityController.setIntArray0(0, 0, this);
            return;
         case 130:
            CityLogic.setupLayout((short)130, 8, 0, -1, 5, 0, 0, -1, this);
            CityLogic.handleDeferredKey(this);
            return;
         case 132:
            CityLogic.setupLayout((short)132, 12, 1, 9, 6, 0, 0, -1, this);
            CityController.resetFlag9(this);
            this.slots[11] = new Frame(false, true, 135);
            CityController.insertChild(new Frame(this, 0, -15, 9, 3, 143), this);
            CityController.insertChild((Frame)this.slots[11], this);
            return;
         case 134:
            CityLogic.setupLayout((short)134, 2, 0, -1, 3, 0, 0, -1, this);
            CityController.setIntArray0(1, 65536, this);
            CityController.setIntArray0(0, 0, this);
            this.slots[1] = new Vector(0, 32);
            return;
         case 136:
            CityLogic.setupLayout((short)136, 0, 0, -1, 0, -1, 0, -1, this);
            return;
         case 137:
            CityLogic.setupLayout((short)137, 6, 10, 0, 0, -1, 0, -1, this);
            CityLogic.activate(this);
            CityLogic.setShort(2, (short)-1, this);
            // Case 137 also sets short 9 to -1. Its third setupLayout argument is 10, where cases
            // 0, 55 and 104 pass 5.
            CityLogic.setShort(9, (short)-1, this);
            return;
         case 138:
            CityLogic.setupLayout((short)138, 2, 0, -1, 2, 0, 0, -1, this);
            this.slots[1] = null;
            this.mode = 6;
            return;
         case 140:
            CityLogic.setupLayout((short)140, 4, 0, -1, 0, -1, 0, -1, this);
            // Case 140 combines a kind-167 frame (15 empty Frame entries) in slot 0 and a
            // back-linked kind-104 frame in slot 3.
            this.mode = 3;
            this.slots[0] = new Frame(167);
            this.slots[3] = new Frame(104);
            ((Frame)this.slots[3]).slots[5] = this;
            return;
         case 141:
            CityLogic.setupLayout((short)141, 10, 1, 9, 6, 0, 0, -1, this);
            CityController.resetFlag9(this);
            return;
         case 142:
         case 147:
            CityLogic.setupLayout((short)147, 7, 0, -1, 5, 0, 0, -1, this);
            CityController.initGrid(this);
            this.level = 1;
            return;
         case 144:
            CityLogic.setupLayout((short)144, 14, 0, -1, 11, 0, 0, -1, this);
            CityController.initChild12(this);
            // Case 144 sets state to 0 after initChild12, whereas case 88 keeps whatever
            // initChild12 leaves.
            this.state = 0;
            return;
         case 145:
            CityLogic.setupLayout((short)145, 2, 0, -1, 1, 0, 0, -1, this);
            this.slots[1] = null;
            return;
         case 146:
            CityLogic.setupLayout((short)146, 10, 0, -1, 5, 0, 0, -1, this);
            CityController.initChild8(this);
            this.slots[9] = new Frame(true, true, 135);
            CityController.insertChild((Frame)this.slots[9], this);
            CityController.insertChild(new Frame(this, 0, -96, 2, 1, 143), this);
            return;
         case 148:
            CityLogic.setupLayout((short)148, 10, 9, 0, 4, 5, 0, -1, this);
            CityLogic.refreshView(this);
            // These four values are stored after refreshView, so they are what the frame holds
            // afterwards, not anything refreshView set at those indexes.
            CityController.setIntArray5(2, -1, this);
            CityController.setIntArray5(3, -1, this);
            CityLogic.setShort(8, (short)1, this);
            CityLogic.setShort(5, (short)0, this);
            return;
         case 150:
            CityLogic.setupLayout((short)150, 7, 6, 0, 0, -1, 0, -1, this);
            CityLogic.activate(this);
            CityLogic.setShort(2, (short)0, this);
            // Case 150 shares kind 150 and its sizes with the eight-argument constructor. Both
            // call activate and set short 4 to 1, and only this branch also puts an empty text
            // frame in slot 4.
            this.slots[4] = new Frame(11);
            CityLogic.setShort(4, (short)1, this);
            return;
         case 152:
            CityLogic.setupLayout((short)152, 0, 0, -1, 0, -1, 0, -1, this);
            return;
         case 153:
            CityLogic.setupLayout((short)153, 7, 0, -1, 5, 0, 0, -1, this);
            CityLogic.handleDeferredKey(this);
            return;
         case 155:
            CityLogic.setupLayout((short)155, 31, 5, 0, 3, 6, 0, -1, this);
            CityLogic.initContainer(21, this);
            this.slots[30] = null;
            this.slots[15] = null;
            this.slots[14] = null;
            this.slots[26] = null;
            this.slots[24] = null;
            // Only four of the five cleared slots get arrays; slot 24 stays null. Slot 25 holds a
            // kind-50 panel built by Frame(50), which runs initPanel(true).
            this.slots[30] = new Frame[3];
            this.slots[15] = new Frame[3];
            this.slots[14] = new Frame[3];
            this.slots[26] = new Frame[5];
            this.slots[19] = new Frame(true, false, 135);
            CityController.insertChild((Frame)this.slots[19], this);
            this.slots[25] = new Frame(50);
            return;
         case 156:
            CityLogic.setupLayout((short)156, 0, 0, -1, 0, -1, 0, -1, this);
            this.flag = 1;
            this.mode = 1;
            return;
         case 158:
            CityLogic.setupLayout((short)158, 5, 1, 0, 1, 1, 0, -1, this);
            this.slots[3] = null;
            this.slots[4] = null;
            // Slot 3 becomes a 3 by 200 Frame grid with all 600 cells null as created, and slot 2
            // holds a kind-65 frame.
            CityController.setIntArray1(0, -1, this);
            this.mode = 0;
            this.level = 3;
            CityLogic.setShort(0, (short)16, this);
            this.slots[4] = new short[3];
            this.slots[3] = new Frame[3][200];
            this.slots[2] = new Frame(65);
            return;
         case 159:
            CityLogic.setupLayout((short)159, 8, 7, 0, 4, 6, 0, -1, this);
            CityController.resetAndSetDirty(this);
            return;
         case 160:
            CityLogic.setupLayout((short)160, 1, 0, -1, 2, 0, 0, -1, this);
            this.mode = 0;
            CityController.setIntArray0(0, 3, this);
            return;
         case 162:
            CityLogic.setupLayout((short)162, 2, 0, -1, 0, -1, 0, -1, this);
            this.flag = 1;
            this.slots[1] = new Frame(31);
            // Requires the shared instance's slot 0 to be a Frame2 array with at least one entry,
            // the shape case 21 builds. Entry 0 is referenced directly, not copied.
            this.slots[0] = ((Frame2[])CityController.getSharedInstance().slots[0])[0];
            CityLogic.setSoundOn(true, this);
            Frame active = CityLogic.getAuxFrame();
            // Either way the aux frame ends with flag 1; the test only skips the write when flag
            // already holds 1.
            if(active.flag != 1) {
               active.flag = 1;
            }

            return;
         case 165:
            CityLogic.setupLayout((short)165, 0, 0, -1, 0, -1, 0, -1, this);
            return;
         case 167:
            CityLogic.setupLayout((short)167, 5, 0, -1, 0, -1, 0, -1, this);
            this.slots[1] = null;
            this.slots[1] = new Frame[15];
            return;
         case 168:
            CityLogic.setupLayout((short)168, 10, 7, 0, 2, 5, 0, -1, this);
            CityLogic.refreshView(this);
            return;
         case 169:
            CityLogic.setupLayout((short)169, 15, 0, -1, 7, 0, 0, -1, this);
            CityLogic.initScreen(this);
            this.slots[13] = null;
            this.slots[12] = null;
            CityController.setIntArray0(6, -1, this);
            // Slot 13 gets six empty text frames from the loop below, while slot 12 stays an array
            // of six nulls.
            this.slots[13] = new Frame[6];
            this.slots[12] = new Frame[6];
            this.slots[14] = new Frame(152);

            for(int i = 0; i < 6; ++i) {
               ((Frame[])this.slots[13])[i] = new Frame(11);
            }

            this.slots[11] = new Frame(true, true, 135);
            CityController.insertChild((Frame)this.slots[11], this);
            CityController.insertChild(new Frame(this, 0, -96, 2, 1, 143), this);
            return;
         case 170:
            CityLogic.setupLayout((short)170, 4, 0, -1, 5, 0, 0, -1, this);
            this.slots[1] = null;
            this.slots[3] = null;
            this.slots[2] = null;
            // Slot 1 is filled with 500 Link objects up front, so each entry is non-null once the
            // constructor returns. Slots 2 and 3 are five-entry int arrays starting at 0.
            this.slots[3] = new int[5];
            int[] counts = new int[5];

            for(int i = 0; i < 5; ++i) {
               counts[i] = 0;
            }

            this.slots[2] = counts;
            this.slots[1] = new Link[500];

            for(int i = 0; i < 5; ++i) {
               ((int[])this.slots[2])[i] = 0;
            }

            for(int i = 0; i < 500; ++i) {
               ((Link[])this.slots[1])[i] = new Link();
            }

            return;
         default:
            // Any unlisted code becomes kind 171, using the empty layout arguments of the plain
            // cases.
            CityLogic.setupLayout((short)171, 0, 0, -1, 0, -1, 0, -1, this);
            return;
      }
   }

   /**
    * Type 46 yields kind 46 with three slots, and any other type yields kind 166 with two. Both
    * pass coords to setCoords.
    */
   public Frame(int[] coords, int type) {
      if(type != 46) {
         CityLogic.setupLayout((short)166, 2, 3, 0, 0, -1, 0, -1, this);
         CityController.setCoords(coords, this);
      } else {
         CityLogic.setupLayout((short)46, 3, 3, 0, 0, -1, 0, -1, this);
         CityController.setCoords(coords, this);
      }

   }

   /**
    * Type 135 stores the booleans directly in mode and flag and sets int 1 to 0. Any other type
    * becomes kind 62: it runs initContainer(18), stores the booleans in shorts 5 and 6, and gets
    * seven empty Frame entries in slot 12.
    */
   public Frame(boolean first, boolean second, int type) {
      if(type != 135) {
         CityLogic.setupLayout((short)62, 13, 7, 0, 2, 6, 0, -1, this);
         CityLogic.initContainer(18, this);
         this.slots[12] = null;
         CityLogic.setShort(5, (short)(first?1:0), this);
         CityLogic.setShort(6, (short)(second?1:0), this);
         this.slots[12] = new Frame[7];
      } else {
         CityLogic.setupLayout((short)135, 8, 0, -1, 2, 0, 0, -1, this);
         this.slots[6] = null;
         this.mode = (short)(first?1:0);
         this.flag = (short)(second?1:0);
         CityController.setIntArray0(1, 0, this);
      }

   }

   /**
    * Any type other than 2 gives kind 50 and passes enabled to initPanel, which Frame(50) calls
    * with true. Type 2 builds kind 2: after resetFlag9 it inserts a kind-135 child (slot 10) and a
    * kind-143 node at 0, -96 sized 9 by 1 (slot 11). It then stores enabled as 1 or 0 at index 1
    * of the short array in slot 9.
    */
   public Frame(boolean enabled, int type) {
      if(type != 2) {
         CityLogic.setupLayout((short)50, 8, 9, 0, 4, 6, 0, -1, this);
         CityController.initPanel(enabled, this);
      } else {
         CityLogic.setupLayout((short)2, 12, 2, 9, 6, 0, 0, -1, this);
         CityController.resetFlag9(this);
         this.slots[10] = new Frame(true, true, 135);
         CityController.insertChild((Frame)this.slots[10], this);
         this.slots[11] = new Frame(this, 0, -96, 9, 1, 143);
         CityController.insertChild((Frame)this.slots[11], this);
         ((short[])this.slots[9])[1] = (short)(enabled?1:0);
      }

   }

   /**
    * Types 102, 30 and 20 each have their own branch. Any other type becomes kind 108, which
    * inspects frames reached from the city root.
    */
   public Frame(Frame source, boolean enabled, int type) {
      if(type != 102) {
         if(type != 30) {
            if(type != 20) {
               CityLogic.setupLayout((short)108, 4, 1, 3, 2, 0, 0, -1, this);
               CityController.initPopup(source, this);
               ((short[])this.slots[3])[0] = 0;
               // enabled maps to state 0 and disabled to 1. Only state 0 runs the type lookup
               // below, so level is computed only for enabled frames.
               this.state = (short)(enabled?0:1);
               // display is getChild16 of the city root, and cursor is getLinked of the frame
               // after it. The enabled branch reads the building type from cursor and takes the
               // appendTypes target from a nested child of display.
               Frame display = CityController.getChild16(CityLogic.getCityRoot());
               Frame cursor = CityLogic.getLinked(CityLogic.getNext(display));
               new Frame(new Frame(134), 71);
               if((byte)this.state == 0) {
                  Frame building = CityController.getChild2b(cursor);
                  Frame target = CityLogic.getFirst(CityController.getChild2b(CityController.getChild2c(display)));
                  short buildingType = CityController.getBuildingType(building);
                  // appendTypes fills this fresh kind-65 frame, and isEmpty on it then decides
                  // level.
                  Frame types = new Frame(65);
                  CityLogic.appendTypes(types, (byte)4, true, buildingType, target);
                  // level becomes 1 when other types of the group of the building under the
                  // cursor exist (the right branch offers them), else 0. It is left unset when
                  // enabled is false.
                  this.level = (short)(CityController.isEmpty(types)?0:1);
               }

            } else {
               // Type 20 keeps source in slot 4, sets ints 0 and 1 to -1 and mode to enabled as 1
               // or 0. It then builds two parallel 6816-entry arrays: bytes all set to 102 and
               // booleans all false.
               CityLogic.setupLayout((short)20, 9, 0, -1, 2, 0, 0, -1, this);
               this.slots[2] = null;
               this.slots[1] = null;
               this.slots[4] = source;
               CityController.setIntArray0(0, -1, this);
               CityController.setIntArray0(1, -1, this);
               this.mode = (short)(enabled?1:0);
               this.flag = 1;
               this.slots[2] = new byte[6816];
               this.slots[1] = new boolean[6816];

               for(int i = 0; i < 6816; ++i) {
                  ((byte[])this.slots[2])[i] = 102;
               }

               for(int i = 0; i < ((boolean[])this.slots[1]).length; ++i) {
                  ((boolean[])this.slots[1])[i] = false;
               }

               // Slot 5 is a kind-59 frame whose slot 1 points back to this frame. Slot 6 comes
               // from the private constructor as kind 41 at -1, -1.
               this.slots[5] = new Frame(this, 59);
               this.slots[6] = new Frame(-1, -1, 41);
            }
         } else {
            // Type 30 passes enabled to initDistrict; Frame(source, 30) builds the same kind but
            // always passes true.
            CityLogic.setupLayout((short)30, 3, 0, -1, 0, -1, 0, -1, this);
            CityLogic.initDistrict(source, enabled, this);
         }
      } else {
         // Type 102 keeps source in slot 4 and sets its ints, level 4 and mode 1 whether or not
         // enabled is set, but creates the four children only when enabled. Otherwise slots 1, 2,
         // 3 and 5 stay as setupLayout left them. The slot 2 child is Frame(source, 30), so it
         // runs initDistrict with true.
         CityLogic.setupLayout((short)102, 6, 0, -1, 5, 0, 0, -1, this);
         this.slots[4] = source;
         CityController.setIntArray0(0, 8000, this);
         this.level = 4;
         this.mode = 1;
         CityController.setIntArray0(4, 16, this);
         if(enabled) {
            this.slots[1] = new Frame(118);
            this.slots[5] = new Frame(160);
            this.slots[3] = new Frame(101);
            this.slots[2] = new Frame(source, 30);
         }
      }

   }

   /**
    * Builds kind 15, unlike Frame(15), which maps to kind 9. Slots 5, 4 and 3 take first, second
    * and branch.
    */
   public Frame(Frame first, Frame second, Table branch) {
      CityLogic.setupLayout((short)15, 8, 1, 0, 0, -1, 0, -1, this);
      CityLogic.activate(this);
      this.slots[6] = null;
      this.slots[7] = null;
      this.slots[5] = first;
      this.slots[4] = second;
      this.slots[3] = branch;
      this.slots[6] = new int[5][5];
      this.slots[7] = new int[5][5];

      // Fills two 5 by 5 tables: slot 6 gets 4*col - 8*row and slot 7 gets -2*row - 8*col. For row
      // 2, col 3 that is 12 - 16 = -4 and -4 - 24 = -28; entry 0, 0 is 0 in both.
      for(int row = 0; row < 5; ++row) {
         for(int col = 0; col < 5; ++col) {
            ((int[][])this.slots[6])[row][col] = -row * 8 - -col * 4;
            ((int[][])this.slots[7])[row][col] = -row * 2 + -col * 8;
         }
      }

   }

   /**
    * Type 68 gives kind 68 with 9 slots, and any other type kind 143 with 8. Both hand the same
    * five values to initNode.
    */
   public Frame(Frame parent, int x, int y, int width, int height, int type) {
      if(type != 68) {
         CityLogic.setupLayout((short)143, 8, 0, -1, 4, 1, 0, -1, this);
         CityLogic.initNode(parent, x, y, width, height, this);
      } else {
         CityLogic.setupLayout((short)68, 9, 0, -1, 4, 1, 0, -1, this);
         CityLogic.initNode(parent, x, y, width, height, this);
      }

   }

   /**
    * The number is written right-aligned into a 16-byte buffer. formatInt returns the first
    * used index, so the text spans from start to the end, 16 - start bytes.
    */
   public Frame(short value) {
      CityLogic.setupLayout((short)11, 1, 0, -1, 0, -1, 0, -1, this);
      byte[] digits = new byte[16];
      int start = CityLogic.formatInt(digits, value);
      CityLogic.setText(digits, start, 16 - start, this);
   }

   /**
    * Type 11 formats value as decimal text, like Frame(short). Any other type gives kind 83 with
    * flag 6 and mode holding value widened to short, so -5 stays -5.
    */
   public Frame(byte value, int type) {
      if(type != 11) {
         CityLogic.setupLayout((short)83, 1, 0, -1, 6, 0, 0, -1, this);
         this.mode = value;
         this.flag = 6;
      } else {
         CityLogic.setupLayout((short)11, 1, 0, -1, 0, -1, 0, -1, this);
         byte[] digits = new byte[16];
         int start = CityLogic.formatInt(digits, value);
         CityLogic.setText(digits, start, 16 - start, this);
      }

   }

   public Frame(Frame source, byte level, int type) {
      // Any type other than 81 gives kind 139 with level taken from the argument.
      if(type != 81) {
         CityLogic.setupLayout((short)139, 3, 0, -1, 2, 0, 0, -1, this);
         CityController.initPopup(source, this);
         this.level = level;
      } else {
         // Type 81 ends with level 5 whatever level argument is passed; the argument only decides
         // ints 2 and 3. Level 0 sets int 3 to 2000 and int 2 to 2, while any other level leaves
         // int 2 at -1. Frame(source, 81) through Frame(Frame, int) gives kind 105 instead.
         CityLogic.setupLayout((short)81, 3, 0, -1, 4, 0, 0, -1, this);
         CityController.initPopup(source, this);
         this.level = 14;
         CityController.setIntArray0(2, -1, this);
         this.level = 5;
         switch(level) {
            case 0:
               CityController.setIntArray0(3, 2000, this);
               CityController.setIntArray0(2, 2, this);
               return;
            default:
               return;
         }
      }

   }

   /**
    * Kind 5 pairs target in slot 1 with value in int 0.
    */
   public Frame(int value, Frame target) {
      CityLogic.setupLayout((short)5, 2, 0, -1, 1, 0, 0, -1, this);
      this.slots[1] = target;
      CityController.setIntArray0(0, value, this);
   }

   /**
    * type selects no branch here: each call becomes kind 89 and loads through loadRecord, passing
    * true as its fourth argument.
    */
   public Frame(Frame name, byte mode, int size, int type) {
      CityLogic.setupLayout((short)89, 4, 0, -1, 4, 0, 0, -1, this);
      CityLogic.loadRecord(name, mode, size, true, this);
   }

   /**
    * Shares kind 150 and its sizes with case 150 of Frame(int). The city root's redraw flag is
    * raised only when entry differs from the object in slot 3 or style differs from short 2; a
    * call with the same entry and style sets neither.
    */
   public Frame(Frame parent, Frame2 entry, Frame child, short x, short y, short width, short height, byte style) {
      CityLogic.setupLayout((short)150, 7, 6, 0, 0, -1, 0, -1, this);
      CityLogic.activate(this);
      CityLogic.setShort(4, (short)1, this);
      CityController.updateChain(parent, this);
      CityLogic.initRect(x, y, width, height, this);
      if((Frame2)this.slots[3] != entry) {
         // The entry is stored before wrapText runs on this frame, and updateSamples follows only
         // when short 1 reads 0 afterwards.
         this.slots[3] = entry;
         CityController.wrapText(this);
         if(CityController.getShortArray0(1, this) == 0) {
            CityLogic.updateSamples(true, this);
         }

         CityController.setRedrawFlag(true, CityLogic.getCityRoot());
      }

      CityLogic.setLabelText(child, this);
      // The comparison casts short 2 to byte, so a stored 300 would compare as 44.
      if((byte)CityController.getShortArray0(2, this) != style) {
         CityLogic.setShort(2, (short)style, this);
         CityController.setRedrawFlag(true, CityLogic.getCityRoot());
      }

   }

   /**
    * Types 66, 172 and 45 each get their own kind, and any other type becomes kind 111 with 6
    * slots. All four call initWith with the same arguments. Frame(Frame, int) reaches kinds 45,
    * 111 and 172 with level -1 and flag and mode 0.
    */
   public Frame(Frame parent, short level, int flag, int mode, int type) {
      if(type != 66) {
         if(type != 172) {
            if(type != 45) {
               CityLogic.setupLayout((short)111, 6, 1, 4, 3, 2, 0, -1, this);
               CityController.initWith(parent, level, flag, mode, this);
            } else {
               CityLogic.setupLayout((short)45, 4, 0, -1, 3, 2, 0, -1, this);
               CityController.initWith(parent, level, flag, mode, this);
            }
         } else {
            CityLogic.setupLayout((short)172, 4, 0, -1, 2, 2, 0, -1, this);
            CityController.initWith(parent, level, flag, mode, this);
         }
      } else {
         CityLogic.setupLayout((short)66, 4, 0, -1, 2, 2, 0, -1, this);
         CityController.initWith(parent, level, flag, mode, this);
      }

   }

   /**
    * Kind 121 sets state to 3 and short 0 of slot 3 to -1 after initPopup. The third argument
    * lands in slot 6 and the fourth in slot 5, the reverse of their parameter order.
    */
   public Frame(Frame source, byte level, Frame sixth, Frame fifth) {
      CityLogic.setupLayout((short)121, 7, 1, 3, 2, 0, 0, -1, this);
      CityController.initPopup(source, this);
      this.state = 3;
      this.level = level;
      ((short[])this.slots[3])[0] = -1;
      this.slots[5] = fifth;
      this.slots[6] = sixth;
   }

   public Frame(Frame parent, boolean first, boolean second, int type) {
      // Kind 42 keeps parent in slot 1 and the booleans in mode and flag. It builds four kind-55
      // cells in slot 2 and one label per cell in slot 0.
      CityLogic.setupLayout((short)42, 3, 0, -1, 0, -1, 0, -1, this);
      this.slots[2] = null;
      this.slots[0] = null;
      this.slots[1] = parent;
      this.mode = (short)(first?1:0);
      this.flag = (short)(second?1:0);
      this.slots[2] = new Frame[4];
      this.slots[0] = new Frame[4];
      Frame[] cells = (Frame[])this.slots[2];
      Frame[] labels = (Frame[])this.slots[0];
      Frame cell = new Frame(55);
      // Only cells 0 and 1 get setActive, with first and second; cells 2 and 3 keep what Frame(55)
      // set.
      CityController.setActive(first, cell);
      cells[0] = cell;
      cell = new Frame(55);
      CityController.setActive(second, cell);
      cells[1] = cell;
      cell = new Frame(55);
      cells[3] = cell;
      cell = new Frame(55);
      cells[2] = cell;
      // layoutCells runs once all four cells exist and before the labels are made. Each label
      // takes its cell as source: kinds 28, 75, 161 and 85 for cells 0, 1, 3 and 2.
      CityController.layoutCells(this);
      cell = cells[0];
      labels[0] = new Frame(cell, 28);
      cell = cells[1];
      labels[1] = new Frame(cell, 75);
      cell = cells[3];
      labels[3] = new Frame(cell, 161);
      cell = cells[2];
      labels[2] = new Frame(cell, 85);

      // For each index the label goes through updateDisaster, then its cell is chained to parent
      // and repainted.
      for(int i = 0; i < 4; ++i) {
         CityLogic.updateDisaster(labels[i]);
         Frame current = cells[i];
         CityController.updateChain(parent, current);
         CityController.repaint(current);
      }

   }

   /**
    * Type 11 formats value as text, and type 60 sizes two arrays by it. Type 151 writes it into
    * CityLogic.current. Types 7/115 give kind 7 with param 1, and types 142/37 give kind 142
    * through initTimedScreen. Type 164 gives a container with param 2, and any other type gives
    * kind 56 through initContainer(value).
    */
   public Frame(int value, int type) {
      if(type != 11) {
         if(type != 60) {
            if(type != 151) {
               if(type == 7 || type == 115) {
                  CityLogic.setupLayout((short)7, 8, 5, 0, 2, 6, 0, -1, this);
                  CityController.resetAndSetDirty(this);
                  this.slots[7] = null;
                  CityLogic.setParam(1, value, this);
                  return;
               }

               if(type == 142 || type == 37) {
                  CityLogic.setupLayout((short)142, 7, 0, -1, 6, 0, 0, -1, this);
                  CityController.initTimedScreen(value, this);
                  return;
               }

               if(type == 164) {
                  CityLogic.setupLayout((short)164, 15, 5, 0, 3, 6, 0, -1, this);
                  CityLogic.initContainer(23, this);
                  CityLogic.setParam(2, value, this);
                  this.slots[12] = new Frame(false, false, 135);
                  CityController.insertChild((Frame)this.slots[12], this);
                  return;
               }

               CityLogic.setupLayout((short)56, 12, 5, 0, 2, 6, 0, -1, this);
               CityLogic.initContainer(value, this);
               return;
            }

            CityLogic.setupLayout((short)151, 0, 0, -1, 0, -1, 0, -1, this);
            // value goes to int 0 of CityLogic.current, not of the new frame, so current must
            // exist before a type-151 frame is built.
            CityController.setIntArray0(0, value, CityLogic.current);
            return;
         }

         CityLogic.setupLayout((short)60, 2, 0, -1, 0, -1, 0, -1, this);
         this.slots[1] = null;
         this.slots[0] = null;
         // Slots 1 and 0 get equal lengths from value; a negative value throws
         // NegativeArraySizeException. Case 34 of Frame(int) builds one with 32.
         this.slots[1] = new Frame[value];
         this.slots[0] = new byte[value];
      } else {
         // Right-aligns the decimal text in 16 bytes, as Frame(short) does, but takes a full int.
         CityLogic.setupLayout((short)11, 1, 0, -1, 0, -1, 0, -1, this);
         byte[] digits = new byte[16];
         int start = CityLogic.formatInt(digits, value);
         CityLogic.setText(digits, start, 16 - start, this);
      }

   }

   public Frame(byte[] text) {
      CityLogic.setupLayout((short)11, 1, 0, -1, 0, -1, 0, -1, this);
      // The text length comes from stringLength, not from text.length, so the array may be longer
      // than the stored text.
      CityLogic.setText(text, 0, CityLogic.stringLength(text), this);
   }

   public Frame(Frame source, int type) {
      // Each branch here keeps source in a kind-specific slot or passes it to a helper: slot 4 for
      // kind 26, slot 5 for kind 92, slot 0 for kinds 49, 70 and 72, slot 1 for kinds 59, 119 and
      // 149.
      switch(type) {
         case 8:
            // Kind 8 builds one kind-80 frame in slot 7 and gives it to both the kind-92 frame in
            // slot 10 and the kind-26 frame in slot 8. This mirrors case 12 of Frame(int) with its
            // kind-10 frame.
            CityLogic.setupLayout((short)8, 19, 9, 0, 0, -1, 0, -1, this);
            CityLogic.resetWithChild(this);
            CityLogic.setShort(7, (short)1, this);
            CityLogic.setShort(5, (short)1, this);
            this.slots[18] = new short[4];
            this.slots[7] = new Frame(80);
            this.slots[10] = new Frame((Frame)this.slots[7], 92);
            this.slots[8] = new Frame((Frame)this.slots[7], 26);
            return;
         case 11:
            CityLogic.setupLayout((short)11, 1, 0, -1, 0, -1, 0, -1, this);
            // Requires source slot 0 to be a byte[]. The text is taken from it up to its first zero
            // byte (stringLength).
            CityLogic.setText((byte[])source.slots[0], 0, CityLogic.stringLength((byte[])source.slots[0]), this);
            return;
         case 26:
            CityLogic.setupLayout((short)26, 6, 1, 0, 0, -1, 0, -1, this);
            CityLogic.activate(this);
            this.slots[4] = source;
            return;
         case 28:
            CityLogic.setupLayout((short)28, 7, 3, 0, 0, -1, 0, -1, this);
            CityController.activateWithParent(source, this);
            return;
         case 30:
            CityLogic.setupLayout((short)30, 3, 0, -1, 0, -1, 0, -1, this);
            CityLogic.initDistrict(source, true, this);
            return;
         case 45:
            CityLogic.setupLayout((short)45, 4, 0, -1, 3, 2, 0, -1, this);
            CityController.initWith(source, (short)-1, 0, 0, this);
            return;
         case 49:
            CityLogic.setupLayout((short)49, 1, 0, -1, 0, -1, 0, -1, this);
            this.slots[0] = source;
            this.flag = 1;
            return;
         case 59:
            // Kind 59 sets ints 0, 1 and 2 to 23, 13 and 500, mode 0 and flag 5. The type-20
            // branch of Frame(Frame, boolean, int) builds one pointing back at itself.
            CityLogic.setupLayout((short)59, 3, 0, -1, 3, 0, 0, -1, this);
            this.slots[1] = source;
            CityController.setIntArray0(0, 23, this);
            CityController.setIntArray0(1, 13, this);
            this.mode = 0;
            this.flag = 5;
            CityController.setIntArray0(2, 500, this);
            return;
         case 68:
         case 72:
         case 143:
            // Types 68, 72 and 143 all become kind 72 holding source in slot 0; kind 70 does the
            // same with four slots.
            CityLogic.setupLayout((short)72, 1, 0, -1, 0, -1, 0, -1, this);
            this.slots[0] = source;
            return;
         case 70:
            CityLogic.setupLayout((short)70, 4, 0, -1, 0, -1, 0, -1, this);
            this.slots[0] = source;
            return;
         case 71:
            CityLogic.setupLayout((short)71, 4, 0, -1, 2, 0, 0, -1, this);
            CityLogic.initLink(source, -1, this);
            return;
         case 75:
            CityLogic.setupLayout((short)75, 4, 3, 0, 0, -1, 0, -1, this);
            CityController.activateWithParent(source, this);
            return;
         case 81:
         case 105:
         case 108:
         case 121:
         case 139:
            // Five type codes become kind 105 through initPopup alone.
            CityLogic.setupLayout((short)105, 3, 0, -1, 2, 0, 0, -1, this);
            CityController.initPopup(source, this);
            return;
         case 85:
            CityLogic.setupLayout((short)85, 4, 3, 0, 0, -1, 0, -1, this);
            CityController.activateWithParent(source, this);
            return;
         case 92:
            CityLogic.setupLayout((short)92, 10, 1, 0, 1, 3, 0, -1, this);
            CityLogic.activate(this);
            this.slots[4] = null;
            this.slots[5] = source;
            ((int[])this.slots[3])[0] = 910;
            CityController.setActive(false, this);
            this.slots[4] = new Table[2];
            return;
         case 93:
            CityLogic.setupLayout((short)93, 4, 0, -1, 2, 0, 0, -1, this);
            this.slots[3] = null;
            this.slots[2] = source;
            // Case 93 sets int 0 to -101 and slot 3 to a ten-entry int array. Its kind-115 child
            // in slot 1 is linked back through its slot 5 before resetShownScores runs, so that
            // call sees the linked child.
            CityController.setIntArray0(0, -101, this);
            this.flag = 1;
            this.slots[3] = new int[10];
            this.slots[1] = new Frame(115);
            ((Frame)this.slots[1]).slots[5] = this;
            CityController.resetShownScores(this);
            return;
         case 111:
            CityLogic.setupLayout((short)111, 6, 1, 4, 3, 2, 0, -1, this);
            CityController.initWith(source, (short)-1, 0, 0, this);
            return;
         case 119:
            CityLogic.setupLayout((short)119, 2, 0, -1, 3, 0, 0, -1, this);
            CityController.setIntArray0(0, -1, this);
            CityController.setIntArray0(2, -1, this);
            CityController.setIntArray0(1, -1, this);
            this.slots[1] = source;
            // Writes the back-link into source, so source must already have a slot at index 5.
            source.slots[5] = this;
            return;
         case 131:
            CityLogic.setupLayout((short)131, 4, 0, -1, 5, 0, 0, -1, this);
            this.slots[1] = new byte[4];
            this.slots[2] = new Frame(11);
            Frame name = (Frame)this.slots[2];
            // builds "/" + source + "." into the text frame in slot 2 (joinText puts its second text first)
            Frame withSlash = CityController.joinText(source, CityController.textFromChar((byte)47));
            CityLogic.copyNameTo(CityController.joinText(CityController.textFromChar((byte)46), withSlash), name);
            // The int slots below are written only when the load succeeds. On failure they keep
            // their setupLayout values.
            CityLogic.loadResource(0, this);
            if(CityLogic.hasData(this)) {
               CityController.setIntArray0(1, 4096, this);
               CityController.setIntArray0(4, CityLogic.getInt(1, this), this);
               // The first read becomes pageSize and the second totalSize, so the two calls must
               // stay in this order.
               int pageSize = CityController.readIntFromBytes(this);
               int totalSize = CityController.readIntFromBytes(this);
               // Int 2 grows by 8 after the two readIntFromBytes calls.
               CityController.setIntArray0(2, CityLogic.getInt(2, this) + 8, this);
               // A page size of 0, or one larger than the total, is replaced by the total. For
               // example, 0 and 7 gives 7 and 7, and 9 and 4 gives 4 and 4, while 3 and 7 stays 3
               // and 7.
               if(pageSize == 0 || totalSize < pageSize) {
                  pageSize = totalSize;
               }

               // Ints 4 and 3 both get the clamped page size and int 1 the total, replacing the
               // 4096 written above; seekTo(0) is called afterwards.
               CityController.setIntArray0(4, pageSize, this);
               CityController.setIntArray0(1, totalSize, this);
               CityController.setIntArray0(3, pageSize, this);
               CityLogic.seekTo(0, this);
            }

            return;
         case 133:
            CityLogic.setupLayout((short)133, 4, 3, 0, 0, -1, 0, -1, this);
            CityController.activateWithParent(source, this);
            return;
         case 149:
            CityLogic.setupLayout((short)149, 3, 0, -1, 0, -1, 0, -1, this);
            this.slots[1] = source;
            return;
         case 154:
            CityLogic.setupLayout((short)154, 3, 0, -1, 0, -1, 0, -1, this);
            this.slots[2] = null;
            // Frame(source, 11) reads source slot 0 as a byte array, so a kind-154 source must
            // carry one.
            this.slots[1] = new Frame(source, 11);
            CityController.initTable(this);
            return;
         case 161:
            CityLogic.setupLayout((short)161, 4, 3, 0, 0, -1, 0, -1, this);
            CityController.activateWithParent(source, this);
            return;
         case 172:
            CityLogic.setupLayout((short)172, 4, 0, -1, 2, 2, 0, -1, this);
            CityController.initWith(source, (short)-1, 0, 0, this);
            return;
         default:
            // Any other type gives the case-55 setup of Frame(int), then chains the new frame to
            // source.
            CityLogic.setupLayout((short)55, 5, 5, 0, 0, -1, 0, -1, this);
            CityLogic.activate(this);
            CityLogic.setShort(2, (short)-1, this);
            CityController.updateChain(source, this);
            return;
      }
   }

   /**
    * A kind-11 frame compares by bytes via sameBytes against any Frame whose kind passes
    * existsInChain with 11; a non-Frame or a failing kind gives false. Frames of other kinds fall
    * back to Object identity.
    */
   public final boolean equals(Object other) {
      return this.kind == 11?(other instanceof Frame && CityController.existsInChain(((Frame)other).kind, (short)11)?CityController.sameBytes((Frame)other, this):false):super.equals(other);
   }

   /**
    * Private constructor for kind 41. x and y are narrowed to short, so 70000 becomes 4464; the
    * type-20 branch calls it with -1, -1.
    */
   private Frame(int x, int y, int type) {
      CityLogic.setupLayout((short)41, 2, 0, -1, 0, -1, 0, -1, this);
      CityController.setPosition((short)x, (short)y, this);
   }
}
