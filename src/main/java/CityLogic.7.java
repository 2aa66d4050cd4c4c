import com.nokia.mid.sound.Sound;
import java.util.Vector;

public final class CityLogic {
    public static Frame root;
    public static boolean barrierDirty = true;
    public static Renderer arena;
    public static simcitysocieties builder;
    public static Object lock;
    public static boolean timerEnabled;
    public static Frame currentCity;
    public static Frame sharedFrame;
    public static Frame cursor;
    public static simcitysocieties state;
    public static short[] values;
    public static boolean specialActivated;
    public static Vector sounds;

    /**
     * Table rows are 8 shorts wide; the row comes from lookupIndex, and types -1 and 10 or an
     * unmapped type (255) cost 0.
     */
    public static int lookupCost(Table table, byte type, boolean skipExtra, boolean first, boolean second, RangeMap map) {
        int cost = 0;
        short[] entries = table.entries;
        int row = lookupIndex(type, map);
        if (type != -1 && type != 10 && row != 255) {
            int base = row << 3;
            // Column 2 applies only when both first and second are set; otherwise column 6. Column
            // 4 is added unless skipExtra is set.
            if (first && second) {
                cost = entries[base + 2];
            } else {
                cost = entries[base + 6];
            }
            if (!skipExtra) {
                cost += entries[base + 4];
            }
        }
        return cost;
    }

    // Linear congruential generator; the seed lives in the root's first int slot.
    public static short randomRange(short min, short max) {
        // An empty span returns min without touching the seed, so such calls do not advance the
        // sequence.
        if (max == min) {
            return min;
        }
        // Advances the seed with multiplier 214013 and increment 2531011, wrapping mod 2^32, and
        // stores it back before use, so every call changes the next result.
        int seed = getInt(0, root) * 214013 + 2531011;
        FrameUtil.setInt(0, seed, root);
        // Bits 16..30 of the new seed give 0..32767, reduced modulo the span; for min 3 and max 7
        // the result is 3 + (bits % 5), so 3..7 inclusive. Assumes max > min, and a span wider
        // than 32768 never reaches its upper part.
        return (short) (min + (seed >> 16 & 0x7fff) % (max - min + 1));
    }

    public static Frame getAuxFrame() {
        // Created lazily on first request and cached in root slot 3, so later calls return the
        // same frame.
        if (root.slots[3] == null) {
            Frame target = root;
            Frame created = new Frame(84);
            target.slots[3] = created;
        }
        return (Frame) root.slots[3];
    }

    public static int cellIndex(Frame frame) {
        // Gives the cell of the frame's top-left corner in an 8-wide grid, where state is the
        // right column, height the bottom row and getSize the side length. For state 5, height 3
        // and size 2 this is (2 << 3) + 4 = 20.
        return (frame.height - (FrameUtil.getSize(frame) - 1) << 3) + (frame.state - (FrameUtil.getSize(frame) - 1));
    }

    public static byte getLevelClass(Frame frame) {
        Frame owner = (Frame) frame.slots[3];
        int level;
        switch (getEntryValue(FrameUtil.getCategory(frame), 12, owner)) {
            case 0:
                level = 0;
                break;
            case 1:
                level = 1;
                break;
            case 2:
                level = 2;
                break;
            default:
                level = 4;
                break;
        }
        return (byte) level;
    }

    public static int getClampedBonus(byte index, Frame frame) {
        int total;
        // The sum of the two bonus arrays is clamped to -100..100 inclusive.
        if (100 < (total = ((int[]) frame.slots[5])[index] + ((int[]) frame.slots[4])[index])) {
            total = 100;
        }
        int result = total;
        if (-100 > total) {
            result = -100;
        }
        return result;
    }

    public static void centerIn(short left, short top, short width, short height, Frame frame) {
        // Centres using half the leftover space, rounded down by the shift; a frame larger than
        // the area gets a negative offset and starts before left.
        frame.x = (short) (left + (width - FrameUtil.getShort(0, frame) >> 1));
        frame.y = (short) (top + (height - frame.height >> 1));
    }

    public static void applyBounds(Frame frame) {
        if (frame.kind != 46) {
            return;
        }
        FrameUtil.setBounds(frame.x, frame.y, FrameUtil.getShort(0, frame), frame.height, frame);
    }

    public static boolean isFlagged(Frame frame) {
        if (frame.kind != 59) {
            // Frames other than kind 59 defer along slot 5; the chain must reach a kind 59 frame,
            // or a null slot throws.
            return isFlagged((Frame) frame.slots[5]);
        }
        if (1 == (byte) frame.height) {
            return true;
        }
        return false;
    }

    public static void markUpdated(Frame frame) {
        short kind = frame.kind;
        if (kind != 8) {
            if (kind != 127) {
                return;
            }
            markUpdated((Frame) frame.slots[13]);
            return;
        }
        setShort(5, (short) 1, frame);
    }

    public static boolean coversCell(int col, int row, Frame frame) {
        // The frame covers the size-by-size square ending at column state and row height, both
        // inclusive; a column equal to state minus size is already outside.
        if (col > frame.state - FrameUtil.getSize(frame) && col <= frame.state
                && row > frame.height - FrameUtil.getSize(frame) && row <= frame.height) {
            return true;
        }
        return false;
    }

    public static Frame findRootOwner(Frame frame) {
        if (frame.kind != 102) {
            // Climbs through the owner of slot 2 until a kind 102 frame, whose slot 1 is returned.
            return findRootOwner(FrameUtil.getOwner((Frame) frame.slots[2]));
        }
        return (Frame) frame.slots[1];
    }

    public static Frame resolveTarget(Frame frame) {
        if (frame.kind != 15) {
            return (Frame) frame.slots[2];
        }
        return resolveTarget((Frame) frame.slots[5]);
    }

    public static Frame resolveFirst(Frame frame) {
        if (frame.kind != 102) {
            return (Frame) frame.slots[1];
        }
        return resolveFirst((Frame) frame.slots[2]);
    }

    public static Frame getLinked(Frame frame) {
        if (frame.kind != 121) {
            return (Frame) frame.slots[5];
        }
        return (Frame) frame.slots[2];
    }

    public static Frame copyNameTo(Frame source, Frame target) {
        writeBytes((byte[]) source.slots[0], 0, stringLength((byte[]) source.slots[0]), target);
        return target;
    }

    public static Frame getContent(Frame frame) {
        if (frame.kind != 8) {
            return (Frame) frame.slots[5];
        }
        return (Frame) frame.slots[9];
    }

    private static byte getHeightByte(Frame frame) {
        short kind = frame.kind;
        if (kind != 27 && kind != 77 && kind != 138) {
            return (byte) frame.height;
        }
        return (byte) frame.height;
    }

    /**
     * Writes the value, then recurses into each neighbour the helper reports. Termination depends
     * on the helper not reporting cells already written, or the recursion never ends.
     */
    private static void applyRecursive(int index, byte value, Frame frame) {
        setShort(index, value, frame);
        // Nine slots are allocated, so the helper may report at most nine neighbours.
        int[] neighbours = new int[9];
        int count = FrameUtil.getNeighbours(index, neighbours, frame);
        for (int n = 0; n < count; n++) {
            applyRecursive(neighbours[n], value, frame);
        }
    }

    public static void resetOwnerState(Frame frame) {
        Frame target = getFirst(FrameUtil.getType(FrameUtil.getOwner((Frame) frame.slots[14])));
        if (FrameUtil.isActive(target)) {
            target.state = 0;
            refreshFrame(target);
        }
        FrameUtil.refresh(frame);
    }

    public static void initList(Frame[] items, int first, Frame head, int second, Frame frame) {
        FrameUtil.setInt(0, first, frame);
        frame.slots[6] = items;
        frame.slots[4] = head;
        FrameUtil.setInt(1, second, frame);
        commit(frame);
    }

    public static boolean isMarked(Frame frame) {
        if (frame.kind != 115) {
            return isMarked((Frame) frame.slots[1]);
        }
        return FrameUtil.getShort(5, frame) != 0;
    }

    public static void invalidateOwner(Frame frame) {
        if (frame.kind != 93) {
            FrameUtil.invalidate((Frame) frame.slots[2]);
            return;
        }
        FrameUtil.invalidate((Frame) frame.slots[1]);
    }

    /**
     * These kinds keep their parent in slot 6; all others in slot 2. A new kind with its parent
     * elsewhere must be added here, or parent walks such as isDescendant and isInCity go wrong.
     */
    public static Frame getParent(Frame frame) {
        switch (frame.kind) {
            case 2:
            case 18:
            case 22:
            case 35:
            case 37:
            case 44:
            case 52:
            case 54:
            case 76:
            case 78:
            case 88:
            case 90:
            case 95:
            case 97:
            case 107:
            case 127:
            case 130:
            case 132:
            case 141:
            case 142:
            case 144:
            case 146:
            case 147:
            case 153:
            case 169:
                return (Frame) frame.slots[6];
            default:
                return (Frame) frame.slots[2];
        }
    }

    public static int getEntryValue(short index, int field, Frame frame) {
        return ((int[]) ((Frame[]) frame.slots[1])[index].slots[1])[field];
    }

    public static void placeAt(Frame source, boolean flag, Frame frame) {
        short[] position = new short[2];
        computePosition(position, source, flag, frame);
        FrameUtil.setPosition(position[0], position[1], frame);
    }

    private static byte getKey(Frame frame) {
        if (frame.kind != 83) {
            return (byte) frame.x;
        }
        return (byte) frame.height;
    }

    public static void initSelection(Frame frame) {
        prepare(frame);
        Frame selected = (Frame) FrameUtil.findChild(-1, (Frame) frame.slots[4]);
        frame.slots[7] = selected;
    }

    public static void applyFrom(Frame source, Frame target) {
        if (source != null) {
            applyRecursive(getInt(0, source), (byte) 1, target);
        }
    }

    public static void setSize(short width, short height, Frame frame) {
        // Marks the city root dirty both before and after the resize, so both the old and the new
        // area get redrawn.
        FrameUtil.setDirty(true, getCityRoot());
        setShort(0, width, frame);
        frame.height = height;
        applySize(frame);
        FrameUtil.setDirty(true, getCityRoot());
    }

    public static void setToggled(boolean on, Frame frame) {
        // Acts only on a real change, so setting the current state again sends no event.
        if ((on ? 1 : 0) != FrameUtil.getShort(7, frame)) {
            setShort(7, (short) (on ? 1 : 0), frame);
            int value;
            if (on) {
                value = 1;
            } else {
                value = 0;
            }
            // Event -127 carries 1 for on and 0 for off, starting from this frame and going up
            // through its parents.
            dispatchEvent(frame, -127, value, frame);
        }
    }

    public static void attachIfChanged(Frame child, Frame frame) {
        // Attaches and links only when slots 3 and 4 hold different objects.
        if (frame.slots[3] != frame.slots[4]) {
            FrameUtil.attach(child, frame);
            link(child, frame);
        }
    }

    public static void deactivate(boolean notify, Frame frame) {
        // Only an active frame is released; height 1 then marks it deactivated.
        if (frame.state != 0) {
            if (notify) {
                FrameUtil.setEnabled(true, (Frame) frame.slots[0]);
            }
            release(frame);
            frame.height = 1;
        }
    }

    public static void setOwner(Frame owner, boolean createChildren, Frame frame) {
        frame.slots[2] = owner;
        if (createChildren) {
            Frame firstChild = new Frame(158);
            frame.slots[0] = firstChild;
            Frame secondChild = new Frame(170);
            frame.slots[1] = secondChild;
        }
    }

    public static int getPrimaryValue(Frame frame) {
        if (frame.kind != 33) {
            return getInt(0, frame);
        }
        return getInt(2, frame);
    }

    private static int getSecondaryValue(Frame frame) {
        if (frame.kind != 128) {
            return getInt(3, frame);
        }
        return getInt(0, frame);
    }

    private static int findThresholdIndex(Frame frame, int value) {
        int index;
        // The scan stops at the first threshold above value, so the array needs a larger entry at
        // its end; otherwise it runs past the end and throws.
        for (index = 0; ((int[]) frame.slots[1])[index] <= value; index++) {}
        return index;
    }

    private static void moveChildren(int x, int y, Frame frame) {
        moveTo(x, y, (Frame) frame.slots[5]);
        moveTo(x, y, (Frame) frame.slots[6]);
    }

    public static void setRect(short x, short y, short width, short height, Frame frame) {
        frame.x = x;
        frame.y = y;
        setShort(0, width, frame);
        frame.height = height;
    }

    public static boolean isSpecialCell(int col, int row, Frame frame) {
        if (isInPlayArea(col, row)) {
            byte cell = getCell(col, row, frame);
            // The range check accepts exactly 30.
            if (30 <= cell && cell <= 30) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasEntryType(short index, byte type, Frame frame) {
        if ((byte) getEntryValue(index, 0, frame) == type) {
            return true;
        }
        return false;
    }

    // Writes the decimal digits right-aligned before a terminating zero at index 15; returns the start index.
    public static int formatInt(byte[] buffer, int value) {
        int negative = 0;
        if (value < 0) {
            negative = 1;
            // Integer.MIN_VALUE stays negative after negation, so its digits come out wrong.
            value = -value;
        }
        int pos = 15;
        buffer[15] = 0;
        // The do-while writes one digit even for 0, giving "0" instead of an empty string.
        do {
            pos--;
            buffer[pos] = (byte) (48 + value % 10);
            value /= 10;
        } while (value != 0);
        if (negative != 0) {
            pos--;
            buffer[pos] = 45;
        }
        return pos;
    }

    private static void removeSelected(Frame target, Frame frame) {
        for (Frame item = (Frame) frame.slots[4]; item != null; item = (Frame) item.slots[1]) {
            if (FrameUtil.isSelected(item)) {
                FrameUtil.remove(target, item);
            }
        }
    }

    public static short getFirstItemX(Frame frame) {
        return FrameUtil.getX(FrameUtil.getItem(0, (Frame) frame.slots[7]));
    }

    public static void createPopup(byte type, Frame content, Frame frame) {
        Frame popup = new Frame(frame, type, getFirst(FrameUtil.getWorld()), content);
        frame.slots[10] = popup;
        FrameUtil.addChild((Frame) frame.slots[10], frame);
    }

    public static short getFirstItemY(Frame frame) {
        return getY(FrameUtil.getItem(0, (Frame) frame.slots[7]));
    }

    /**
     * Map layout: data[1] is the lowest mapped byte, data[2] the count, and the row bytes follow
     * from data[3]. Values compare unsigned, so 0xF0 with a base of 0xE0 gives offset 16.
     */
    public static int lookupIndex(byte value, RangeMap map) {
        short offset = (short) ((value & 0xff) - (map.data[1] & 0xff));
        if (offset >= 0 && offset < (map.data[2] & 0xff)) {
            return map.data[3 + offset] & 0xff;
        }
        // 255 means the value falls outside the mapped range; callers test for it.
        return 255;
    }

    public static short[] getBounds(Frame frame) {
        return rect(frame.x, frame.y, FrameUtil.getShort(0, frame), frame.height);
    }

    public static void initPanel(Frame frame) {
        resetOrigin(frame);
        Frame panel = new Frame(frame, 70);
        frame.slots[8] = panel;
        FrameUtil.addFrame((Frame) frame.slots[8], frame);
    }

    private static int getAvailable(Frame frame) {
        int reserved = 0;
        // The type's capacity is held back only when the next frame is flagged; the result can go
        // negative.
        if (isFlagged(getNext((Frame) frame.slots[4]))) {
            reserved = FrameUtil.getCapacity(FrameUtil.getType(frame));
        }
        return getInt(0, frame) - reserved;
    }

    public static void setRectOffset(short x, short y, short width, short height, Frame frame) {
        setRect((short) (x + getOffsetX(frame)), (short) (y + getOffsetY(frame)), width, height, frame);
    }

    public static boolean isIdle(Frame frame) {
        if ((byte) frame.height == 0) {
            return true;
        }
        return false;
    }

    public static void resetWith(int value, Frame frame) {
        FrameUtil.clear(frame);
        // Slot 8 is cleared before setParam and given a fresh 16-entry array after it.
        frame.slots[8] = null;
        setParam(1, value, frame);
        frame.slots[8] = new Frame[16];
    }

    // Copies up to length bytes, stopping after the terminating zero.
    public static void copyString(byte[] target, byte[] source, int targetOffset, int sourceOffset, int length) {
        for (int n = 0; n < length; n++) {
            target[targetOffset + n] = source[sourceOffset + n];
            if (source[sourceOffset + n] == 0) {
                return;
            }
        }
    }

    public static void refreshValue(Frame frame) {
        updateValue(frame);
        Frame target = (Frame) frame.slots[7];
        FrameUtil.setValue(getInt(5, frame), false, target);
    }

    public static int mapIndex(int index, Frame frame) {
        // Zero in the mapping table means no override, so the index is kept; an index can
        // therefore never be mapped to 0.
        if (((short[]) frame.slots[9])[index] != 0) {
            index = ((short[]) frame.slots[9])[index];
        }
        return index;
    }

    public static void resetEntry(Frame frame) {
        activate(frame);
        setShort(2, (short) -1, frame);
        // Entry 2 set to -1 and slot 6 set to null leave the entry empty; entry 5 set to 1 marks
        // it updated, as markUpdated does.
        frame.slots[6] = null;
        setShort(5, (short) 1, frame);
    }

    public static boolean hasSecondType(Frame frame) {
        return hasEntryType(frame.x, (byte) 2, (Frame) frame.slots[3]);
    }

    public static void stopSound(int index, Frame frame) {
        // Does nothing when the frame is inactive, the index has no sound, or the stored entry is
        // null.
        if (frame.state == 0) {
            return;
        }
        if (!FrameUtil.hasSound(index)) {
            return;
        }
        Sound sound = (Sound) sounds.elementAt(index);
        if (sound != null) {
            sound.stop();
        }
    }

    public static void initPanelCleared(Frame frame) {
        initPanel(frame);
        ((short[]) frame.slots[9])[0] = 0;
    }

    public static void setValues(int first, int second, Frame frame) {
        FrameUtil.setInt(0, first, frame);
        FrameUtil.setInt(1, second, frame);
        if (isIdle(frame)) {
            start(frame);
        }
    }

    private static boolean isBasicCell(int col, int row, Frame frame) {
        byte cell = getCell(col, row, frame);
        if (cell >= 0 && cell <= 27) {
            return true;
        }
        return false;
    }

    public static void initPanelReset(Frame frame) {
        initPanel(frame);
        ((short[]) frame.slots[9])[0] = 0;
    }

    public static void writeInt(int value, Frame frame) {
        // Two big-endian shorts, high half first; the arithmetic shift still leaves the correct
        // low 16 bits for the cast.
        writeShort((short) ((value & ~0xffff) >> 16), frame);
        writeShort((short) (value & 0xffff), frame);
    }

    public static void selectMode(byte mode, Frame frame) {
        selectCategory(mode, getFirst(FrameUtil.getWorld()));
        FrameUtil.setMode((byte) 2, (Frame) frame.slots[1]);
    }

    private static int cellOffset(int x, int y) {
        return x * 2 + y * 8;
    }

    public static short[] rect(short x, short y, short width, short height) {
        short[] result = new short[4];
        result[0] = x;
        result[1] = y;
        result[2] = width;
        result[3] = height;
        return result;
    }

    public static void changeValue(int value, Frame frame) {
        if (value != FrameUtil.getIntValue(0, frame)) {
            setParam(0, value, frame);
            FrameUtil.update(frame);
        }
    }

    private static void syncState(Frame frame) {
        short mode = getMappedShort(0, frame);
        applyState((Frame) frame.slots[7], 0, 0, mode != 0);
        refreshValue(frame);
    }

    public static Frame getItemAt(int index, Frame frame) {
        return ((Frame[]) frame.slots[6])[index];
    }

    // The cell grid is 96 cells wide.
    public static void setCellFlag(int col, int row, boolean flag, Frame frame) {
        ((boolean[]) frame.slots[1])[col + row * 96] = flag;
    }

    // Passes the event up the parent chain until a frame handles it.
    public static void dispatchEvent(Frame source, int event, int value, Frame frame) {
        // Each frame first tries its own handler, then the generic dispatch; the walk stops at the
        // first frame that handles the event or when getParent returns null.
        do {
            if (handleEvent(source, event, value, frame)) {
                return;
            }
            if (FrameUtil.dispatch(source, event, value, frame)) {
                return;
            }
            frame = getParent(frame);
        } while (frame != null);
    }

    public static Frame loadFrom(Frame source, Frame frame) {
        return FrameUtil.fromBytes((byte[]) source.slots[0], frame);
    }

    private static boolean ownerHasCategory(Frame frame) {
        Frame owner = (Frame) frame.slots[3];
        return FrameUtil.containsCategory(FrameUtil.getCategory(frame), owner);
    }

    private static Frame findEntry(short id, Frame frame) {
        return FrameUtil.find(id, 36, frame);
    }

    public static void setMapping(int index, int value, Frame frame) {
        resetCounter(frame);
        ((short[]) frame.slots[9])[index] = (short) value;
    }

    public static short getRight(Frame frame) {
        return (short) (frame.x + FrameUtil.getShort(0, frame) - 1);
    }

    public static byte mapLevel(byte level, Frame frame) {
        switch (level) {
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 3;
            case 3:
                // Level 3 is treated like level 2, and so maps to 3.
                return mapLevel((byte) 2, frame);
            default:
                return 3;
        }
    }

    public static void resetOrigin(Frame frame) {
        FrameUtil.reset(frame);
        frame.x = 2;
        frame.y = 1;
    }

    public static byte getCell(int col, int row, Frame frame) {
        return ((byte[]) frame.slots[2])[col + row * 96];
    }

    public static boolean isFull(Frame frame) {
        if (getInt(0, frame) >= getInt(1, frame)) {
            return true;
        }
        return false;
    }

    public static int getHighWord(Frame frame) {
        return getInt(0, frame) >> 16;
    }

    public static void initDetails(Frame frame) {
        resetOrigin(frame);
        Frame details = new Frame(152);
        frame.slots[9] = details;
    }

    private static void finishAndReset(Frame frame) {
        finish(frame);
        setMapping(25, 0, getCityRoot());
    }

    // 0 keeps the start, 1 centres, any other value aligns to the end.
    public static short alignOffset(byte alignment, short size, short available) {
        int offset = 0;
        if (alignment != 0) {
            // A larger available than size gives a negative offset. For size 10 and available 4,
            // centring gives 3 and end alignment gives 6.
            offset = (short) (size - available);
            if (alignment == 1) {
                offset >>= 1;
            }
        }
        return (short) offset;
    }

    public static Frame getExtra(Frame frame) {
        return (Frame) frame.slots[24];
    }

    public static void clearEntry(Frame frame) {
        FrameUtil.clear(frame);
        setShort(6, (short) 0, frame);
        setShort(5, (short) 1, frame);
    }

    private static Frame getAttachment(Frame frame) {
        return (Frame) frame.slots[17];
    }

    public static Frame getNext(Frame frame) {
        return (Frame) frame.slots[1];
    }

    public static Frame getFirst(Frame frame) {
        return (Frame) frame.slots[0];
    }

    private static byte getByteOf(int index, Frame frame) {
        // Index 0 gives the lowest byte of int 0; index 1 the next one up.
        return (byte) (getInt(0, frame) >> (index << 3) & 0xff);
    }

    public static Frame getHead(Frame frame) {
        return (Frame) frame.slots[0];
    }

    public static Frame getLinkedData(Frame frame) {
        return (Frame) frame.slots[20];
    }

    // Reads a big-endian short as two bytes.
    public static short readShort(Frame frame) {
        // The high byte is read first, so the two readByte calls must stay in this order; masking
        // each part keeps sign extension out of the result.
        return (short) ((short) (FrameUtil.readByte(frame) << 8 & 0xff00) | FrameUtil.readByte(frame) & 0xff);
    }

    public static int getCount() {
        return 4;
    }

    public static void limitMode(Unit unit) {
        if (FrameUtil.toIndex(unit.mode) > 2) {
            // Modes above index 2 are redrawn within 0..2.
            unit.mode = FrameUtil.randomBetween((byte) 0, (byte) 2);
        }
    }

    public static Frame getCityRoot() {
        return (Frame) root.slots[1];
    }

    public static void writeShort(short value, Frame frame) {
        // High byte first, matching readShort.
        FrameUtil.writeByte((byte) ((value & 0xff00) >> 8), frame);
        FrameUtil.writeByte((byte) (value & 0xff), frame);
    }

    public static boolean isToggled(Frame frame) {
        return FrameUtil.getShort(7, frame) != 0;
    }

    public static boolean isAtCapacity(Frame frame) {
        int capacity = FrameUtil.getCapacity(FrameUtil.getType(frame));
        if (getInt(0, frame) >= capacity) {
            return true;
        }
        return false;
    }

    public static boolean isInCity(Frame frame) {
        // Climbs to the topmost frame; true only when that frame is the city root itself.
        Frame last;
        do {
            last = frame;
            frame = getParent(frame);
        } while (frame != null);
        if (last == getCityRoot()) {
            return true;
        }
        return false;
    }

    public static boolean isIdleAndReady(Frame frame) {
        if (isIdle(frame) && isReady(frame)) {
            return true;
        }
        return false;
    }

    public static void copyTo(Frame source, Frame target) {
        FrameUtil.copy(source, target);
    }

    public static void resetWithChild(Frame frame) {
        FrameUtil.clear(frame);
        Frame child = new Frame(124);
        frame.slots[6] = child;
    }

    private static short[] pair(short first, short second) {
        short[] result = new short[2];
        result[0] = first;
        result[1] = second;
        return result;
    }

    private static short getOffsetX(Frame frame) {
        return FrameUtil.getShort(1, frame);
    }

    public static short getValueShort(Frame frame) {
        return computeValue(frame);
    }

    public static int getState(Frame frame) {
        return frame.state;
    }

    private static short getOffsetY(Frame frame) {
        return FrameUtil.getShort(2, frame);
    }

    public static boolean isFirstColumn(Frame frame) {
        if ((byte) frame.x == 0) {
            return true;
        }
        return false;
    }

    private static int getLimit(Frame frame) {
        return getInt(4, frame);
    }

    public static short getWidth(Frame frame) {
        return FrameUtil.getShort(0, frame);
    }

    public static short getY(Frame frame) {
        return frame.y;
    }

    public static short getTableEntry(int row, Table table) {
        return table.entries[(row << 3) + 5];
    }

    private static byte getUnitByte(Unit unit) {
        return getByteOf(1, unit.frame);
    }

    public static boolean isInPlayArea(int col, int row) {
        // Play area spans columns 23..72 and rows 13..57, upper bounds exclusive.
        if (23 <= col && col < 73 && 13 <= row && row < 58) {
            return true;
        }
        return false;
    }

    public static boolean isDescendant(Frame frame, Frame ancestor) {
        for (; frame != null; frame = getParent(frame)) {
            if (frame == ancestor) {
                return true;
            }
        }
        return false;
    }

    public static void setParam(int index, int value, Frame frame) {
        ((int[]) frame.slots[6])[index] = value;
    }

    public static void activate(Frame frame) {
        frame.state = 1;
    }

    public static void setShort(int index, short value, Frame frame) {
        ((short[]) frame.slots[0])[index] = value;
    }

    public static void resetCounter(Frame frame) {
        FrameUtil.setIntAt(1, 0, frame);
    }

    public static final Frame getShared() {
        // Lazily created once; it is not synchronised, so concurrent first calls could each create
        // one.
        if (sharedFrame == null) {
            sharedFrame = new Frame(156);
        }
        return sharedFrame;
    }

    // Length of a zero-terminated byte string.
    public static int stringLength(byte[] text) {
        int length;
        // Walks until a zero byte; an array without one throws ArrayIndexOutOfBoundsException.
        for (length = 0; text[length] != 0; length++) {}
        return length;
    }

    public static int getInt(int index, Frame frame) {
        return ((int[]) frame.slots[0])[index];
    }

    public static int getStat(int index, Frame frame) {
        return ((int[]) frame.slots[2])[index];
    }

    public static short getMappedShort(int index, Frame frame) {
        return ((short[]) frame.slots[9])[index];
    }
}
