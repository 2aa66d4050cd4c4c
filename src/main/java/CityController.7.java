import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

// Static helpers that read, write and update frame slots, counters, flags and links.
public final class CityController {

    public static byte[] readBytes(int length, Frame frame)
    {
        byte[] bytes = new byte[length];
        CityLogic.readStream(bytes, 0, length, (Frame) frame.slots[2]);
        return bytes;
    }

    public static boolean hasNoOwner(Frame frame)
    {
        if (frame.slots[0] == null)
        {
            if (hasActiveChild(frame) || frame.slots[3] != null)
            {
                return true;
            }
        }

        return false;
    }

    public static void releaseSlot10(Frame frame)
    {
        if (frame.slots[10] != null)
        {
            // Unlinks from the list before clearing links, then nulls the slot, so a second call
            // does nothing.
            CityLogic.removeFromList((Frame) frame.slots[10], frame);
            CityLogic.clearLinks((Frame) frame.slots[10]);
            frame.slots[10] = null;
        }
    }

    private static void releaseSlot9(Frame frame)
    {
        if (frame.slots[9] != null)
        {
            CityLogic.removeFromList((Frame) frame.slots[9], frame);
            CityLogic.clearLinks((Frame) frame.slots[9]);
            frame.slots[9] = null;
        }
    }

    public static void initPanel(boolean enabled, Frame frame)
    {
        CityLogic.clearLayout(frame);
        Frame panel = new Frame(114);
        frame.slots[5] = panel;
        CityLogic.setShortField(5, (short)(enabled ? 1 : 0), frame);
    }

    /**
     * In write mode the store is deleted and made again, so it holds only the new record. In read
     * mode it returns the last added record. Any store error is swallowed: a failed read returns
     * data as given, and a failed write returns silently.
     */
    public static byte[] readWriteRecord(Frame frame, byte[] data, int length, boolean write)
    {
        String storeName = toText(frame);
        RecordStore store = null;
        byte[] result = data;
        // Throws NullPointerException here if toText gives null, before any store is touched.
        storeName.length();

        if (write)
        {
            try
            {
                RecordStore.deleteRecordStore(storeName);
            }
            catch (Throwable ignored) {}
        }

        try
        {
            store = RecordStore.openRecordStore(storeName, write);

            if (write)
            {
                // A length of -1 means the whole array is written.
                if (length == -1)
                {
                    length = data.length;
                }

                store.addRecord(data, 0, length);
            }
            else
            {
                // getNextRecordID() - 1 is the newest record. This works because a write always
                // recreates the store with a single record.
                result = store.getRecord(store.getNextRecordID() - 1);
            }
        }
        catch (Throwable ignored) {}

        // The close runs on its own after the main try, so the store is still closed when the open
        // or record step failed.
        try
        {
            if (store != null)
            {
                store.closeRecordStore();
            }
        }
        catch (Throwable ignored) {}

        return result;
    }

    private static byte getCounter3(Frame frame)
    {
        return (byte)CityLogic.lookupSlotValue(frame.level, 0, (Frame) frame.slots[3]);
    }

    private static void addToArray5(byte index, int amount, Frame frame)
    {
        ((int[]) frame.slots[5])[index] = ((int[]) frame.slots[5])[index] + amount;
    }

    public static boolean isIdle(Frame frame)
    {
        if (frame.state == 0)
        {
            if (CityLogic.readIntSlot(1, getChild2c((Frame) frame.slots[14])) == 0)
            {
                return true;
            }
        }

        return false;
    }

    public static void drawOrQueue(int x, int y, int anchor, boolean immediate, Frame frame)
    {
        if (frame.kind != 96)
        {
            if (frame.mode == 0)
            {
                CityLogic.centerOn(x, y, anchor, immediate, frame);
            }
        }
        else
        {
            CityLogic.centerOn(x, y, anchor, immediate, frame);
        }
    }

    public static int getDistance(Frame frame)
    {
        short kind = frame.kind;

        if (kind != 41 && kind != 19)
        {
            return getEntryB(frame.level, (Frame) frame.slots[3]);
        }

        return -1;
    }

    public static void setByteBits(int byteIndex, byte value, Frame frame)
    {
        // Clears the target byte first, then ORs the new one in, so bits left over from the old
        // value never survive. byteIndex 1 gives shift 8 and replaces bits 8 to 15 only. The index
        // must be 0 to 3, since Java masks an int shift to its low five bits.
        int shift = byteIndex << 3;
        setIntArray0(0, ~(255 << shift) & CityLogic.readIntSlot(0, frame), frame);
        // Masking with 255 stops a negative byte from sign-extending into the higher bytes. For
        // example, (byte)-1 becomes 0xFF before the shift.
        setIntArray0(0, (value & 255) << shift | CityLogic.readIntSlot(0, frame), frame);
    }

    public static int stepToward(int from, int to, Frame frame)
    {
        int distance = to - from;

        if (distance < 0)
        {
            distance = -distance;
        }

        byte divisor = 3;
        int step;
        step = 0;

        // Moves a third of the gap each call, with at least 1 so it always arrives. From 0 toward
        // 10 it goes 3, 5, 6, 7, 8, 9, 10. Once from equals to, it returns from unchanged.
        int amount = distance / divisor;

        if (1 > amount)
        {
            amount = 1;
        }

        if (from != to)
        {
            if (from < to)
            {
                step = amount;
            }
            else
            {
                step = -amount;
            }
        }

        return from + step;
    }

    public static void updateChildren2(Frame frame)
    {
        for (int i = 0; i < getIntArray6(1, frame); ++i)
        {
            // Only the child at the index in slot 6 entry 0 is made active; every other child up
            // to the count in entry 1 is made inactive.
            Frame child = ((Frame[]) frame.slots[7])[i];
            boolean selected;

            if (i == getIntArray6(0, frame))
            {
                selected = true;
            }
            else
            {
                selected = false;
            }

            setActive(selected, child);
        }
    }

    /**
     * A frame of another kind hands off to the head of the root, which has to be kind 162 or the
     * recursion never ends.
     */
    private static boolean checkFlag162(Frame frame)
    {
        if (frame.kind != 162)
        {
            return checkFlag162(CityLogic.getHeadFrame(CityLogic.getRootFrame()));
        }
        else
        {
            return frame.flag != 0;
        }
    }

    public static void resetSlot7()
    {
        Frame root = CityLogic.getRootFrame();

        // Runs only once: the short field 7 is set to 1 afterwards, so later calls skip it.
        if (getShortArray0(7, root) == 0)
        {
            Frame child = (Frame) root.slots[7];

            if (child != null)
            {
                CityLogic.resetChild(child, -116, -1, child);
            }

            CityLogic.setShortField(7, (short)1, root);
        }
    }

    public static boolean isActive(Frame frame)
    {
        if (frame.kind != 69)
        {
            if (frame.flag == 0)
            {
                return false;
            }
        }
        else if (frame.flag == 0)
        {
            return false;
        }

        return true;
    }

    private static void initList7(Frame frame)
    {
        CityLogic.initChildren(frame);
        Frame item = (Frame)getOrCreateAt(-1, (Frame) frame.slots[4]);
        frame.slots[7] = item;
    }

    public static void setPosition(short level, short state, Frame frame)
    {
        // The flag is set both before and after applyUpdate, in case the update clears it in
        // between.
        setFlag6(true, CityLogic.getRootFrame());
        frame.level = level;
        frame.state = state;
        CityLogic.applyUpdate(frame);
        setFlag6(true, CityLogic.getRootFrame());
    }

    public static void resetState2(Frame frame)
    {
        if (frame.flag != 0)
        {
            frame.flag = 0;
        }

        setIntArray0(0, 0, frame);
        CityLogic.removeEntry((Frame) frame.slots[1]);
    }

    public static boolean isReady4(Frame frame)
    {
        if ((byte)frame.mode == 4)
        {
            if (frame.slots[5] != null)
            {
                if (CityLogic.isSatisfied((Frame) frame.slots[5]))
                {
                    return true;
                }
            }
        }

        return false;
    }

    public static void pushByte(byte value)
    {
        playSound(value, false, CityLogic.getHeadFrame(CityLogic.getRootFrame()));
    }

    public static void addCount(int value, Frame frame)
    {
        if (frame.kind != 128)
        {
            setIntArray0(3, value, frame);
        }
        else
        {
            setIntArray0(0, value, frame);
        }
    }

    public static void initTable3(Frame frame)
    {
        // Entries 0 to 4 start at 101 and entries 5 to 9 at -1. The array in slot 3 needs at least
        // 10 elements.
        for (int i = 0; i <= 4; ++i)
        {
            ((int[]) frame.slots[3])[i] = 101;
        }

        for (int i = 5; i <= 9; ++i)
        {
            ((int[]) frame.slots[3])[i] = -1;
        }
    }

    private static void linkNode(byte index, Frame child, Frame parent)
    {
        Frame target;

        // Indexes 0 and 1 both use the element at that index. Larger indexes move back by one, so
        // 2 uses element 1.
        if (1 < index)
        {
            target = ((Frame[]) parent.slots[13])[index - 1];
        }
        else
        {
            target = ((Frame[]) parent.slots[13])[index];
        }

        CityLogic.attachChild(child, target);
    }

    public static int getCountValue(Frame frame)
    {
        if (frame.kind != 170)
        {
            return CityLogic.readSlotValue(1, frame);
        }
        else
        {
            return CityLogic.readIntSlot(3, frame);
        }
    }

    public static boolean checkStatus162(Frame frame)
    {
        if (frame.kind != 162)
        {
            return checkStatus162(CityLogic.getHeadFrame(CityLogic.getRootFrame()));
        }
        else
        {
            return CityLogic.isOpen(CityLogic.getSharedState());
        }
    }

    public static void startItem(Frame frame)
    {
        setActive(false, (Frame) frame.slots[1]);
        frame.flag = 1;
        CityLogic.applyZoneChange((Frame) frame.slots[2]);
    }

    public static void resetCounter(Frame frame)
    {
        setIntArray2(1, CityLogic.readSlotValue(1, frame) + 1, frame);
        ((short[]) frame.slots[4])[0] = 1;
    }

    private static void incrementLimited(int times, Frame frame)
    {
        for (int i = 0; i < times; ++i)
        {
            // Capped at 500. Extra iterations past the cap do nothing.
            if (500 > CityLogic.readIntSlot(3, frame))
            {
                setIntArray0(3, CityLogic.readIntSlot(3, frame) + 1, frame);
            }
        }
    }

    /**
     * Index -1 takes the counter in int slot 1 and moves it up, so each call gives out the next
     * element. No bounds check is made; an index past the array throws.
     */
    public static Object getOrCreateAt(int index, Frame frame)
    {
        // -1 takes the next free index and advances the counter
        if (index == -1)
        {
            index = CityLogic.readIntSlot(1, frame);
            setIntArray0(1, index + 1, frame);
        }

        return ((Object[]) frame.slots[4])[index];
    }

    public static void computeRemainder(Frame frame)
    {
        int remainder = CityLogic.readSlotValue(1, frame) - getCost(frame);

        if (getCounter3(frame) != 1)
        {
            if (remainder > 0)
            {
                removeMatches(frame, remainder, CityLogic.findSlot(getCurrentRoot()));
            }
        }
    }

    public static boolean isNegative(short key, Frame frame)
    {
        if ((byte)CityLogic.lookupSlotValue(key, 4, frame) < 0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public static boolean isMapped(Frame frame)
    {
        return CityLogic.containsNode((Frame) CityLogic.getRootFrame().slots[6], frame);
    }

    public static boolean hasEntry(int index)
    {
        return handleCommand(index, (Frame) CityLogic.getRootFrame().slots[14]);
    }

    private static Frame findPrevious(Frame target, Frame list)
    {
        Frame previous = null;
        Frame current;

        // Walks the list through slot 1 from the head in slot 4. It returns null when the target
        // is the head, and the tail when the target is absent.
        for (current = (Frame) list.slots[4]; current != null && target != current; current = (Frame) current.slots[1])
        {
            previous = current;
        }

        return previous;
    }

    private static void releaseFrame(Frame2 sound)
    {
        sound.enabled = false;

        // The enabled flag is cleared even when there is no owner. The colour entry is cleared
        // only when an owner exists.
        if (sound.owner == null)
        {
            return;
        }

        Frame frame = CityLogic.getFreeFrame();
        CityLogic.clearColorEntry(sound.owner.key, frame);
    }

    public static int getExtent(Frame frame)
    {
        if (frame.kind != 96)
        {
            return CityLogic.getBaseExtent(frame) + CityLogic.readIntSlot(4, frame);
        }
        else
        {
            return CityLogic.getBaseExtent(frame);
        }
    }

    public static boolean isBlocked(Frame frame)
    {
        byte flags = findFlags(getChild2b(frame));

        byte level = CityLogic.classifyLevel(findLeaf(frame));

        // Flags 0 always blocks. Flags 1 and -1 block by the sign of level. Flags beyond plus or
        // minus one act as thresholds: for example, flags 3 blocks when level is 3 or more.
        if (flags == 0 || flags == 1 && level >= 0 || flags == -1 && level <= 0 || flags < -1 && level <= flags || flags > 1 && level >= flags)
        {
            return true;
        }

        return false;
    }

    /**
     * Follows slot 1 index times from the head. Going past the end throws NullPointerException, so
     * index must be less than the list length.
     */
    public static Frame getNodeAt(int index, Frame frame)
    {
        Frame node = (Frame) frame.slots[4];

        for (int i = 0; i < index; ++i)
        {
            node = (Frame) node.slots[1];
        }

        return node;
    }

    public static int getSizeOrDefault(Frame frame)
    {
        return CityLogic.isModeSet(frame) ? getIntE((Frame) frame.slots[2]) : CityLogic.readIntSlot(1, frame);
    }

    public static int getWidthWithOffset(Frame frame)
    {
        if (frame.kind != 96)
        {
            return getHighBits(frame) + CityLogic.readIntSlot(5, frame);
        }
        else
        {
            return getHighBits(frame);
        }
    }

    public static int getHeightOrDefault(Frame frame)
    {
        return CityLogic.isModeSet(frame) ? CityLogic.getChildShort((Frame) frame.slots[2]) : CityLogic.readIntSlot(0, frame);
    }

    public static void detachFirst(Link link)
    {
        Frame tail = link.tail;
        // Lowers the owner's count in int slot 1 before dropping the link, so the count matches
        // the links still held.
        setIntArray2(1, CityLogic.readSlotValue(1, tail) - 1, tail);
        link.tail = null;
        clampValue(link);
    }

    public static void detachLast(Link link)
    {
        Frame head = link.head;
        setIntArray2(1, CityLogic.readSlotValue(1, head) - 1, head);
        link.head = null;
        CityLogic.releaseLink(link);
    }

    private static int writeString(String text, byte[] buffer, int offset)
    {
        int length = text.length();

        for (int i = 0; i < length; ++i)
        {
            char ch = text.charAt(i);
            // Each char is written big-endian as two bytes, high byte first. 'A' (0x0041) becomes
            // 0x00, 0x41. The buffer needs 2 * length bytes free from offset.
            buffer[offset] = (byte)(ch >>> 8);
            int next = offset + 1;
            offset = next + 1;
            buffer[next] = (byte)(ch & 255);
        }

        // Returns the first index after the written bytes, so calls can be chained. Writing "ab"
        // at offset 4 returns 8.
        return offset;
    }

    public static void attachChild2(Frame child, Frame frame)
    {
        frame.slots[1] = child;
        setIntArray0(1, 0, frame);
        setIntArray0(0, 3, frame);
    }

    public static boolean isClearAndEmpty(Frame frame)
    {
        if (!CityLogic.hasOpenSlot(CityLogic.getFirstSlot((Frame) frame.slots[4])))
        {
            if ((byte)frame.level == 0)
            {
                return true;
            }
        }

        return false;
    }

    public static void closeStream(Frame frame)
    {
        try
        {
            ((InputStream) frame.slots[3]).close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        frame.slots[3] = null;
    }

    private static void updateAll(Frame frame)
    {
        for (int i = 0; i < getIntArray6(0, frame); ++i)
        {
            dispatch(((Frame[]) frame.slots[8])[i]);
        }
    }

    public static boolean isSet(Frame frame)
    {
        return CityLogic.testFlag(frame.level, (byte)1, (Frame) frame.slots[3]);
    }

    private static boolean canPlace(int x, int y, Frame frame)
    {
        if (!CityLogic.inBounds(x, y) || !CityLogic.hasFlagSet(frame) && !CityLogic.inBounds(x - CityLogic.computeSize(frame) + 1, y - CityLogic.computeSize(frame) + 1))
        {
            return false;
        }

        return true;
    }

    public static void resetFlag9(Frame frame)
    {
        CityLogic.clearFlag(frame);
        ((short[]) frame.slots[9])[0] = 0;
    }

    public static void setMode(int index, Frame frame)
    {
        if (frame.kind != 115)
        {
            CityLogic.releaseRefsAt(index, frame);
        }
        else
        {
            CityLogic.releaseRefsAt(index, frame);
            setSpeed(false, frame);
        }
    }

    public static int packCoords(int x, int y)
    {
        // Maps (x, y) to 8x - 4y. Different pairs can give the same result: (1,2) and (0,0) both
        // give 0.
        return (x << 3) - (y << 2);
    }

    public static void initWith(Frame parent, short level, int flag, int mode, Frame frame)
    {
        initWithDims(level, flag, mode, frame);
        frame.slots[3] = parent;
        frame.state = 0;
    }

    public static void decrementCounter2(Frame frame)
    {
        setIntArray0(2, CityLogic.readIntSlot(2, frame) - 1, frame);
    }

    public static Frame getChild2(Frame frame)
    {
        return (Frame)frame.slots[2];
    }

    public static void attachTo(Frame target, Frame frame)
    {
        setIntArray0(0, 1, frame);
        frame.slots[5] = target;
        CityLogic.buildLayout(frame);
    }

    public static void releaseAll(Frame frame)
    {
        releaseFrame((Frame2) frame.slots[0]);
        CityLogic.setSound((Frame2)null, frame);
    }

    public static void setItemAt10(int index, int value, Frame frame)
    {
        updateAnimFrame(value, ((Frame[]) frame.slots[10])[index]);
    }

    public static void setPair(int flag, int mode, Frame frame)
    {
        frame.flag = (short)flag;
        frame.mode = (short)mode;
    }

    public static void setState5(int value, Frame frame)
    {
        initGrid(frame);
        frame.level = 1;
        setIntArray0(5, value, frame);
    }

    public static boolean isEnabled(Frame frame)
    {
        if (frame.mode != 0)
        {
            if (3 == CityLogic.readIntSlot(1, frame))
            {
                return true;
            }
        }

        return false;
    }

    public static int readInt(Frame frame)
    {
        // Reads the high half first, then the low half; this order is the stream order. The mask
        // on the low half stops its sign bit from spreading into the high half. Halves 0x0001 and
        // 0xFFFF give 0x0001FFFF.
        return CityLogic.readHalf(frame) << 16 & -65536 | CityLogic.readHalf(frame) & '\uffff';
    }

    public static Frame stringToContext(String text)
    {
        byte[] bytes = text.getBytes();
        Frame context = new Frame(11);
        CityLogic.setText(bytes, 0, bytes.length, context);
        return context;
    }

    private static int getFlagFive(short key, Frame frame)
    {
        return CityLogic.lookupSlotValue(key, 5, frame);
    }

    public static short getEnd(Frame frame)
    {
        return (short)(frame.state + frame.mode - 1);
    }

    public static Frame getEntryA(short key, Frame frame)
    {
        return lookupEntry(key, 37, frame);
    }

    public static int getEntryB(short key, Frame frame)
    {
        return CityLogic.lookupSlotValue(key, 1, frame);
    }

    public static void setClip2(int x, int y, int width, int height, Frame frame)
    {
        ((Graphics)frame.slots[2]).setClip(x, y, width, height);
    }

    public static boolean hasIndex(int index)
    {
        // Rejects indexes past the end, negative indexes and null cells alike, so elementAt never
        // throws here.
        if (CityLogic.affectedCells.size() <= index)
        {
            return false;
        }
        else if (index < 0)
        {
            return false;
        }
        else if (CityLogic.affectedCells.elementAt(index) == null)
        {
            return false;
        }

        return true;
    }

    private static int getHighBits(Frame frame)
    {
        return CityLogic.readIntSlot(1, frame) >> 16;
    }

    public static void initChild12(Frame frame)
    {
        CityLogic.clearFlag(frame);
        Frame child = new Frame(136);
        frame.slots[12] = child;
    }

    public static boolean testBit(int bit, Frame frame)
    {
        if ((CityLogic.readIntSlot(0, frame) >> bit & 1) == 1)
        {
            return true;
        }

        return false;
    }

    public static void initChild8(Frame frame)
    {
        CityLogic.resetChildCount(frame);
        Frame child = new Frame(152);
        frame.slots[8] = child;
    }

    public static int getFirstValue(Frame2 sound)
    {
        return sound.table.values[0];
    }

    /**
     * Returns true when value is outside 0 to 27, so it is the inverse of its name.
     */
    private static boolean isInRange(byte value)
    {
        int inRange;

        if (value >= 0 && value <= 27)
        {
            inRange = 1;
        }
        else
        {
            inRange = 0;
        }

        if (inRange == 0)
        {
            return true;
        }

        return false;
    }

    public static Frame makeContext(byte value)
    {
        byte[] bytes = new byte[] {value, 0};
        return new Frame(bytes);
    }

    public static void setFlag6(boolean flag, Frame frame)
    {
        CityLogic.setShortField(6, (short)(flag ? 1 : 0), frame);
    }

    public static Frame getChild16(Frame frame)
    {
        return (Frame)frame.slots[16];
    }

    public static Frame getChild22(Frame frame)
    {
        return (Frame)frame.slots[22];
    }

    public static void setChildAt(Frame child, int index, Frame frame)
    {
        ((Frame[]) frame.slots[1])[index] = child;
    }

    public static Frame getChild2b(Frame frame)
    {
        return (Frame)frame.slots[2];
    }

    public static Frame newWithChild(int index, Frame frame)
    {
        return new Frame(index, getOrCreateSlot(index, (byte)1, frame));
    }

    public static Frame getChild2c(Frame frame)
    {
        return (Frame)frame.slots[2];
    }

    public static void setFlagBool(int index, Frame frame)
    {
        setCurrentIndex(index, false, frame);
    }

    public static Frame getChild15(Frame frame)
    {
        return (Frame)frame.slots[15];
    }

    public static void resetAndSetDirty(Frame frame)
    {
        CityLogic.markClean(frame);
        CityLogic.setShortField(2, (short)-1, frame);
    }

    public static void clampValue(Link link)
    {
        // Levels above 3 are capped to the level-3 table value.
        if (findLevel(link.value) > 3)
        {
            link.value = lookupValue((byte)0, (byte)3);
        }
    }

    /**
     * Follows colorTable links from start until it reaches target, with -1 ending the chain. If
     * start already equals target, the result is true even when both are -1. A cycle without
     * target never ends.
     */
    public static boolean existsInChain(short start, short target)
    {
        short[] chain = CityLogic.colorTable;

        while (start != target)
        {
            if (start == -1)
            {
                return false;
            }

            start = chain[start];
        }

        return true;
    }

    private static void initWithDims(short level, int flag, int mode, Frame frame)
    {
        setPair(flag, mode, frame);
        frame.level = level;
    }

    public static boolean hasItems(Frame frame)
    {
        return frame.mode != 0;
    }

    public static void copyState2(Frame source, Frame frame)
    {
        CityLogic.markClean(frame);
        updateChain(source, frame);
        detachNode(frame);
    }

    public static void initArray(int size, Frame frame)
    {
        linkNode((byte)0, new Frame(size, 11), frame);
    }

    public static byte getByteC(Frame frame)
    {
        return (byte)frame.level;
    }

    public static boolean isNonZero(Frame frame)
    {
        return frame.flag != 0;
    }

    public static void setShortA(short value, Frame frame)
    {
        CityLogic.setShortField(0, value, frame);
    }

    public static void setByteField8(byte value, Frame frame)
    {
        CityLogic.setShortField(8, (short)value, frame);
    }

    /**
     * Counts down from 6 until the table value is at or below value. The loop does not stop at 0,
     * so value must be at least the level-0 entry or the index goes negative.
     */
    public static byte findLevel(int value)
    {
        int level;
        for (level = 6; value < lookupValue((byte)0, (byte)level); --level)
        {
            ;
        }

        return (byte)level;
    }

    public static short getShortE(Frame frame)
    {
        return frame.mode;
    }

    public static int getIntE(Frame frame)
    {
        return frame.mode;
    }

    public static int getIntField2(Frame frame)
    {
        return CityLogic.readIntSlot(2, frame);
    }

    public static short getShortField0(Frame frame)
    {
        return getShortArray0(0, frame);
    }

    public static short getShortC(Frame frame)
    {
        return frame.level;
    }

    public static short getShortC2(Frame frame)
    {
        return frame.level;
    }

    public static boolean isNonZeroI(Frame frame)
    {
        if (readByte(frame) != 0)
        {
            return true;
        }
        else return false;
    }

    public static short getShortAt(int index, Table table)
    {
        // Table rows are 8 shorts wide. These getters read columns 4, 2 and 3 of row index.
        return table.data[(index << 3) + 4];
    }

    public static short getShortAt2(int index, Table table)
    {
        return table.data[(index << 3) + 2];
    }

    public static short getShortAt3(int index, Table table)
    {
        return table.data[(index << 3) + 3];
    }

    public static Frame getCurrentRoot()
    {
        return getChild2b(getChild2c(getChild16(CityLogic.getRootFrame())));
    }

    public static void setIntArray2(int index, int value, Frame frame)
    {
        ((int[])frame.slots[2])[index]= value;
    }

    public static void setIntArray5(int index, int value, Frame frame)
    {
        ((int[])frame.slots[5])[index]= value;
    }

    public static void setIntArray0(int index, int value, Frame frame)
    {
        ((int[])frame.slots[0])[index]= value;
    }

    public static void setIntArray1(int index, int value, Frame frame)
    {
        ((int[])frame.slots[1])[index]= value;
    }

    public static short getShortArray0(int index, Frame frame)
    {
        return ((short[])frame.slots[0])[index];
    }

    public static int getIntArray6(int index, Frame frame)
    {
        return ((int[])frame.slots[6])[index];
    }

    public static int getIntArray5(int index, Frame frame)
    {
        return ((int[])frame.slots[5])[index];
    }

    public static int getIntArray1(int index, Frame frame)
    {
        return ((int[])frame.slots[1])[index];
    }
}
