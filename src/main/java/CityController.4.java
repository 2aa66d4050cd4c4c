import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CityController {

    private static boolean tryMoveUnit(int index, int index1, Frame frame) {
        Frame frame1 = findAt(index, index1, CityLogic.getGrid((Frame) frame.slots[2]));
        if (frame1 != null && !canAct(frame1)) {
            if (getCounter3(frame1) != 1) {
                Frame frame2 = (Frame) frame.slots[1];
                setAmount(frame1, getCountValue(frame1), frame2);
            }
            for (int i1 = 0; i1 < 5; i1++) {
                Frame frame2 = CityLogic.getWorkFrame(frame);
                // Removes this unit's cell counts from each of the five work-frame totals.
                addNodeAt((byte) i1, -countCells((byte) i1, frame1), frame2);
            }
            Frame frame2 = CityLogic.getGrid((Frame) frame.slots[2]);
            // Sets state 2 before the footprint cells are flagged again.
            setMode2((byte) 2, frame1);
            for (int i2 = 0; i2 < getDistance(frame1); i2++) {
                for (int i3 = 0; i3 < getDistance(frame1); i3++) {
                    CityLogic.setCellFlag(CityLogic.getCellX(frame1) - i3, getCellY(frame1) - i2, true, frame2);
                }
            }
            Frame frame3 = (Frame) frame2.slots[5];
            // If the unit being moved is the current target, the selection is reset to its
            // defaults and cleared.
            if ((Frame) frame3.slots[2] != null && frame1 == CityLogic.getTarget(frame3)) {
                setIntArray0(0, getHeightOrDefault(frame3), frame3);
                setIntArray0(1, getSizeOrDefault(frame3), frame3);
                frame3.slots[2] = null;
                frame3.mode = 0;
            }
            Frame frame4 = findLeaf(frame);
            // Subtracts the unit's level bonus from value 1 of the leaf frame.
            int i4 = -CityLogic.bonusForLevel(frame1);
            setIntArray0(1, CityLogic.getValue(1, frame4) + i4, frame4);
            return true;
        }
        return false;
    }

    public static boolean handleCommand(int command, Frame frame) {
        if (frame.kind == 48) {
            return CityLogic.handleKey(command, frame);
        }
        Frame frame1 = CityLogic.getDisplayFrame();
        Frame frame2 = getChild16(frame1);
        boolean flag = false;
        switch (command) {
            case -114:
                setEnabled(false, getOrCreateAt(1, (Frame) ((Frame) CityLogic.getDisplayFrame().slots[10]).slots[1]));
                releaseChild(frame2);
                flag = true;
                // Runs command -96 again through this same method after the selection has been
                // disabled.
                handleCommand(-96, frame);
                break;
            case -100:
            case -98:
                int mode;
                // Command -100 sets mode 1; -98 sets mode 0, which also resets values 1 and 2 of
                // the root to -1.
                if (-100 == command) {
                    mode = 1;
                } else {
                    mode = 0;
                }
                frame2.flag = (short) mode;
                releaseChild(frame2);
                frame2.mode = 0;
                releaseRefs(frame2);
                Frame frame3 = new Frame((Frame) frame2.slots[0], true, 20);
                frame2.slots[1] = frame3;
                CityLogic.initNode(frame2);
                Frame frame4 = CityLogic.getRoot(frame1);
                setIntArray0(0, 0, frame4);
                if (mode == 0) {
                    setIntArray0(1, -1, frame4);
                    setIntArray0(2, -1, frame4);
                }
                for (int i1 = 0; i1 < ((int[]) frame4.slots[9]).length; i1++) {
                    ((int[]) frame4.slots[9])[i1] = 0;
                }
                flag = true;
                handleCommand(-104, frame);
                break;
        }
        // Commands that are not handled here are passed on to the key handler, and the key
        // handler's result is returned.
        if (!flag && !CityLogic.handleKey(command, frame)) {
            return false;
        }
        return true;
    }

    public static void layoutPanels(Frame frame) {
        Frame frame1 = (Frame) frame.slots[4];
        Frame frame2 = (Frame) getItem(3, frame1);
        Frame frame3 = (Frame) getItem(4, frame1);
        setByteField8((byte) CityLogic.getValue(8, frame), frame2);
        setByteField8((byte) CityLogic.getValue(6, frame), frame3);
        Frame frame4 = new Frame(23);
        addItemAt((Frame) frame.slots[7], frame4);
        if (frame.kind != 52) {
            Frame frame5 = (Frame) frame.slots[4];
            getItem(2, frame5);
            Frame frame6 = (Frame) getItem(CityLogic.getValue(9, frame), frame5);
            CityLogic.attachList((Frame) frame.slots[9], frame6, true, (Frame) frame.slots[12]);
        } else {
            Frame frame5 = (Frame) frame.slots[4];
            Frame frame6 = (Frame) getItem(CityLogic.getValue(7, frame), frame5);
            CityLogic.attachList((Frame) getItem(6, (Frame) frame.slots[4]), frame6, false, new Frame(152));
        }
        CityLogic.refreshAll(frame);
    }

    private static void attachChild3(Frame frame, Frame frame1) {
        // Kind 159 skips the bookkeeping and just replaces the attachment.
        if (frame1.kind == 159) {
            finishDraw(frame1);
            frame1.slots[7] = frame;
        } else {
            if ((Frame) frame1.slots[7] != null) {
                handleCase(getShortArray0(7, frame1), frame1);
                addItem(getShortArray0(8, frame1), frame1);
            }
            // Read after the old attachment has been undone; the draw is finished and the slot
            // replaced only when there was an old attachment or there is a new one.
            boolean flag = (Frame) frame1.slots[7] != null;
            if (flag || frame != null) {
                finishDraw(frame1);
                frame1.slots[7] = frame;
            }
            if (frame != null) {
                CityLogic.setChild(7, CityLogic.getRemainder(frame1), frame1);
                CityLogic.setChild(8, CityLogic.getOffset(frame1), frame1);
                CityLogic.setValue(2, 25, frame1);
                CityLogic.setValue(0, -1, frame1);
                CityLogic.setValue(1, 0, frame1);
                // A vibration alert of 1000 is triggered when the count of the first node is
                // larger than the width of the new attachment.
                boolean flag1 = CityLogic.getCountFlag(getNodeAt(0, (Frame) frame1.slots[7])) <= CityLogic.getWidth((Frame) frame1.slots[7]);
                if (!flag1) {
                    alertVibrate(1000, frame1);
                }
            }
        }
    }

    public static void refreshNode(Frame frame) {
        // For these container kinds, the call refreshes the active inner node; slot 7 falls back
        // to the display's current chain when it is empty.
        if (frame.kind == 56 || frame.kind == 62 || frame.kind == 125 || frame.kind == 155 || frame.kind == 164) {
            if ((Frame) frame.slots[7] == null) {
                Frame frame1 = (Frame) CityLogic.getDisplayFrame().slots[6];
                frame.slots[7] = frame1;
            }
            Frame frame2;
            switch (frame.kind) {
                case 125:
                    frame2 = (Frame) frame.slots[13];
                    break;
                case 155:
                    // Kind 155 uses slot 18 when that list has entries and slot 27 otherwise.
                    if (getIntArray5(1, (Frame) frame.slots[18]) > 0) {
                        frame2 = (Frame) frame.slots[18];
                    } else {
                        frame2 = (Frame) frame.slots[27];
                    }
                    break;
                default:
                    frame2 = (Frame) frame.slots[11];
                    break;
            }
            refreshNode(frame2);
        } else {
            Frame frame1 = CityLogic.getDisplayFrame();
            Frame frame2 = resolveTarget(frame);
            Frame frame3 = (Frame) frame1.slots[6];
            // The display frame's slot 6 is overwritten before the lengths are counted, so the old
            // chain head is kept in a local first.
            frame1.slots[6] = frame2;
            // Count the length of the new and the old chain
            Frame frame5 = frame2;
            int index = 0;
            do {
                index++;
                frame5 = CityLogic.getNext(frame5);
            } while (frame5 != null);
            int index1 = index;
            Frame frame6 = frame3;
            int index2 = 0;
            do {
                index2++;
                frame6 = CityLogic.getNext(frame6);
            } while (frame6 != null);
            // Passes the new chain length minus the old one, so a negative value means the new
            // target sits fewer links deep than the one it replaces.
            moveNode(frame3, frame2, index1 - index2);
        }
    }

    public static Frame nextCell(int index, Frame frame) {
        frame.mode = 0;
        setIntArray1(0, 0, frame);
        int index1 = 0;
        for (int i1 = 0; i1 < 3; i1++) {
            index1 += ((short[]) frame.slots[4])[(byte) i1];
        }
        // When all three row lengths are zero the offset is never added and the first cell of row
        // 0 is returned; this also keeps the loop below from spinning forever.
        if (index1 > 0) {
            setIntArray1(0, getIntArray1(0, frame) + index, frame);
            // Carries the offset over into later rows: each pass subtracts the current row length
            // and moves to the next row, wrapping after row 2, until the offset fits inside a row.
            while (getIntArray1(0, frame) >= ((short[]) frame.slots[4])[(byte) frame.mode]) {
                // With row lengths {3,0,2} and an index of 4, row 0 leaves 1 and moves to row 1;
                // row 1 subtracts 0 and moves to row 2, where 1 fits, giving cell [2][1].
                setIntArray1(0, getIntArray1(0, frame) - ((short[]) frame.slots[4])[(byte) frame.mode], frame);
                frame.mode = (byte) ((byte) frame.mode + 1);
                if (3 <= (byte) frame.mode) {
                    frame.mode = 0;
                }
            }
        }
        // Returns the cell in the chosen row at the reduced offset.
        Frame cell = ((Frame[][]) frame.slots[3])[(byte) frame.mode][getIntArray1(0, frame)];
        return cell;
    }

    public static void deactivate(Frame frame) {
        switch (frame.kind) {
        case 68:
            if ((Frame) frame.slots[8] != null) {
                CityLogic.setHidden(false, (Frame) frame.slots[8]);
            }
            break;
        case 93:
            if (frame.flag == 0) {
                deactivate((Frame) frame.slots[1]);
            }
            break;
        case 115:
            if ((Frame) frame.slots[15] != null) {
                CityLogic.setHidden(true, (Frame) frame.slots[15]);
            }
            break;
        case 119:
            deactivate((Frame) frame.slots[1]);
            break;
        case 124:
            CityLogic.setHidden(false, (Frame) frame.slots[14]);
            break;
        case 143:
            break;
        default:
            setActive(false, (Frame) frame.slots[3]);
            setActive(false, (Frame) frame.slots[5]);
            CityLogic.setHidden(false, (Frame) frame.slots[7]);
            CityLogic.setHidden(false, (Frame) frame.slots[8]);
        }
    }

    public static int getCost(Frame frame) {
        int index = 0;
        switch (frame.kind) {
        case 65:
            // A missing array counts as a length of 0 instead of throwing.
            index = (short[]) frame.slots[1] == null ? 0 : ((short[]) frame.slots[1]).length;
            break;
        case 11:
            index = ((byte[]) frame.slots[0]).length;
            break;
        default:
            Frame frame1 = (Frame) frame.slots[3];
            short level = frame.level;
            int base = computeRemainderOf(level, frame1);
            byte attribute = (byte) CityLogic.getAttribute(level, 4, frame1);
            byte leaderLevel = CityLogic.getLevel(findLeaf(getLeader(getChild16(CityLogic.getDisplayFrame()))));
            // The penalty applies only to attributes in the range -3..3 other than 0, and is
            // clamped so it can never go above 0; an attribute of 0 or one outside that range adds
            // nothing.
            switch (attribute) {
                case -3:
                case -2:
                    // For an attribute of -2 and a leader level of 1, the result is -3; for a
                    // leader level of -4 it would be 2, which is clamped to 0.
                    if ((index = attribute - leaderLevel) > 0) {
                        index = 0;
                    }
                    break;
                case -1:
                    if ((index = attribute - leaderLevel + 1) > 0) {
                        index = 0;
                    }
                    break;
                case 1:
                    // For an attribute of 1 and a leader level of -2, the result is -2; a leader
                    // level of 0 or more gives 0 or more, which is clamped to 0.
                    if ((index = leaderLevel - attribute + 1) > 0) {
                        index = 0;
                    }
                    break;
                case 2:
                case 3:
                    if ((index = leaderLevel - attribute) > 0) {
                        index = 0;
                    }
                    break;
                default:
                    index = 0;
                    break;
            }
            if (CityLogic.isSatisfied(level, (byte) 1, frame1)) {
                // The 20x multiplier is applied before the base is added, so it scales only the
                // level penalty and not the base.
                index *= 20;
            }
            index += base;
            // The cost is never less than 1, even when the penalty outweighs the base.
            if (index < 1) {
                index = 1;
            }
        }
        return index;
    }

    private static void linkNode(Frame frame, Frame frame1) {
        // Covers a square of getDistance by getDistance cells that extends toward lower x and y
        // from the node's cell; any node already in that square is moved to the pool and unlinked
        // before the new one is inserted.
        for (int i1 = 0; i1 < getDistance(frame); i1++) {
            for (int i2 = 0; i2 < getDistance(frame); i2++) {
                Frame frame2 = findAt(CityLogic.getCellX(frame) - i1, getCellY(frame) - i2, frame1);
                if (frame2 != null) {
                    CityLogic.moveToPool(frame2, (Frame) frame1.slots[3]);
                    unlinkSelf(frame2);
                }
            }
        }
        // Insert the node into the chain, ordered by its order key
        Frame frame2;
        // frame2 starts at the chain head in slot 6; slot 0 points to the next node and slot 1 to
        // the previous one.
        Frame holder0 = (Frame) (frame2 = (Frame) frame1.slots[6]).slots[0];
        int order = CityLogic.getOrderKey(frame);
        // Uses >= so a node whose key equals existing keys goes after all of them, keeping equal
        // keys in the order they were inserted.
        for (; holder0 != null && order >= CityLogic.getOrderKey(holder0); holder0 = (Frame) holder0.slots[0]) {
            frame2 = holder0;
        }
        frame2.slots[0] = frame;
        frame.slots[1] = frame2;
        if (holder0 != null) {
            holder0.slots[1] = frame;
            frame.slots[0] = holder0;
        }
        // Cell flags are cleared only for nodes that are not in state 2; tryMoveUnit puts a node
        // into state 2 and then sets the flags back.
        if ((byte) frame.state != 2) {
            for (int i3 = 0; i3 < getDistance(frame); i3++) {
                for (int i4 = 0; i4 < getDistance(frame); i4++) {
                    CityLogic.setCellFlag(CityLogic.getCellX(frame) - i4, getCellY(frame) - i3, false, frame1);
                }
            }
        }
        // Marks the grid as changed.
        frame1.flag = 1;
    }

    public static int computeBound(byte term, Frame frame) {
        int i1;
        int i2;
        int i3;
        if (term == 0) {
            // The products are shifted right by 16 bits, so the slot 2 entries act as 16.16
            // fixed-point factors; a factor of 65536 with a value of 10 gives 10.
            i2 = ((int[]) frame.slots[2])[term] * ((int[]) frame.slots[3])[0] >> 16;
            i1 = 0;
            i3 = 500;
        } else if (term == 1) {
            i2 = ((int[]) frame.slots[2])[term] * (CityLogic.getValue(3, frame) * 200) >> 16;
            // Term 1 is clamped to the range -100 to +100 times the term 0 result; term 0 is
            // capped at 500, and other terms run from 0 up to the term 0 result.
            i1 = -100 * computeBound((byte) 0, frame);
            i3 = 100 * computeBound((byte) 0, frame);
        } else {
            i2 = ((int[]) frame.slots[2])[term] * CityLogic.getValue(3, frame) >> 16;
            i1 = 0;
            i3 = computeBound((byte) 0, frame);
        }
        // Clamps the base plus the delta from below at i1; the cap i3 is applied after that, so
        // the cap wins if the two ranges cross.
        int bound0 = (((int[]) frame.slots[3])[term] + i2 >= i1 ? ((int[]) frame.slots[3])[term] + i2 : i1);
        if (i3 < bound0) {
            bound0 = i3;
        }
        return bound0;
    }

    private static void drawSprite(Sprite sprite, short short0, short short1, short short2, short short3, short short4, short short5, Frame frame) {
        short i3 = (short) (short0 + getShortArray0(1, frame));
        short i4 = (short) (short1 + getShortArray0(2, frame));
        short i5 = i3;
        short i6 = i4;
        short i7 = short4;
        short i8 = short5;
        if (frame.flag == 0) {
            short level = frame.level;
            short state = frame.state;
            int i9 = level + getShortArray0(0, frame);
            int i10 = i3 + short4;
            int i11 = state + frame.mode;
            int i12 = i4 + short5;
            // When flag is 0, the sprite is clipped against a rectangle that starts at (level,
            // state), with width from short array 0 entry 0 and height from mode.
            if (level > i3) {
                i5 = level;
            }
            if (state > i4) {
                i6 = state;
            }
            if (i9 < i10) {
                i10 = i9;
            }
            if (i11 < i12) {
                i12 = i11;
            }
            i7 = (short) (i10 - i5);
            i8 = (short) (i12 - i6);
        }
        // Nothing is drawn when the clipped width or height is zero or negative.
        if (i7 > 0) {
            if (i8 <= 0) {
                return;
            }
            Image image = ((ImageCell) sprite).image;
            fillRect(i5, i6, i7, i8, frame);
            ((Graphics) frame.slots[2]).drawImage(image, i5 - (short2 + (i5 - i3)), i6 - (short3 + (i6 - i4)), 20);
        }
    }

    public static boolean hasActiveChild(Frame frame) {
        switch (frame.kind) {
        case 20:
            if ((Frame) frame.slots[8] != null && hasActiveChild((Frame) frame.slots[8])) {
                return true;
            }
            break;
        case 102:
            if ((Frame) frame.slots[1] != null && hasActiveChild((Frame) frame.slots[1])) {
                return true;
            }
            break;
        case 113:
            if ((Frame) frame.slots[1] != null) {
                return true;
            }
            break;
        case 116:
            if ((byte) frame.flag != 6 && (byte) frame.flag != 0) {
                return true;
            }
            break;
        case 118:
            if ((Frame) frame.slots[3] != null && hasActiveChild((Frame) frame.slots[3])) {
                return true;
            }
            break;
        default:
            if ((Frame) frame.slots[4] != null && hasActiveChild((Frame) frame.slots[4])) {
                return true;
            }
        }
        return false;
    }

    public static byte readByte(Frame frame) {
        byte b = 0;
        switch (frame.kind) {
        case 16: {
            byte[] bt = (byte[]) frame.slots[1];
            int offset = CityLogic.getValue(2, frame);
            setIntArray0(2, offset + 1, frame);
            // The offset is advanced before the byte is read, so reading past the end throws after
            // the offset has already changed.
            b = bt[offset];
            break;
        }
        case 89: {
            byte[] bt = (byte[]) frame.slots[1];
            int offset = CityLogic.getValue(1, frame);
            setIntArray0(1, offset + 1, frame);
            b = bt[offset];
            break;
        }
        case 116:
            b = readByte((Frame) frame.slots[2]);
            break;
        default:
            // When the position reaches the chunk length, the next chunk is opened and the
            // position starts over.
            if (CityLogic.getValue(2, frame) >= CityLogic.getValue(4, frame)) {
                resetCounter(frame);
                setIntArray0(0, CityLogic.getValue(0, frame) + 1, frame);
                CityLogic.openChunk(CityLogic.getValue(0, frame), frame);
            }
            byte[] bt = (byte[]) frame.slots[1];
            // Retry until one byte is read; end of stream ends the attempt
            try {
                int length;
                // A read that returns 0 is tried again; -1 throws and falls out of the loop,
                // leaving the previous contents of the buffer as the result.
                while ((length = ((InputStream) frame.slots[3]).read(bt, 0, 1)) < 1) {
                    if (length < 0) {
                        throw new IOException();
                    }
                }
            } catch (Exception exception) {
            }
            setIntArray0(2, CityLogic.getValue(2, frame) + 1, frame);
            b = bt[0];
        }
        return b;
    }

    public static void disposeNode(Frame frame) {
        switch (frame.kind) {
        case 123:
            handleCommand(-97, (Frame) frame.slots[14]);
            break;
        case 37:
        case 78:
        case 82:
        case 97:
        case 142:
        case 147:
            break;
        case 127:
            deactivate((Frame) frame.slots[12]);
            deactivate((Frame) frame.slots[11]);
            CityLogic.setHidden(false, (Frame) frame.slots[18]);
            CityLogic.releaseItems((Frame) frame.slots[13]);
            if ((Frame) frame.slots[7] != null) {
                deactivate((Frame) frame.slots[7]);
            }
            break;
        case 54:
            if ((Frame) frame.slots[7] != null) {
                deactivate((Frame) frame.slots[7]);
            }
            break;
        default:
            deactivate(CityLogic.getRoot(CityLogic.getDisplayFrame()));
        }
    }

    public static void updateTimer(Frame frame) {
        if (frame.kind == 123) {
            if (CityLogic.getCount((Frame) CityLogic.getDisplayFrame().slots[10]) == 1) {
                Frame frame1 = (Frame) frame.slots[10];
                Frame frame2 = (Frame) frame1.slots[1];
                if (CityLogic.getCount(frame2) != 0) {
                    Frame frame3 = getChild22(frame);
                    encodeState(getOrCreateAt(0, frame2), frame3);
                    CityLogic.getSelectionState(getChild16(frame));
                    // With any non-zero state, a new reader of kind 89 is set up with its counters
                    // at 4; otherwise only counter 2 is set to 3.
                    if (hasAnyNonzero(frame2)) {
                        setIntArray0(2, 4, frame2);
                        setIntArray0(1, 4, frame2);
                        Frame frame4 = new Frame((Frame) frame2.slots[4], (byte) 1, CityLogic.computeSize(frame2), 89);
                        frame2.slots[3] = frame4;
                        CityLogic.updateLayer(0, 0, (Frame) frame2.slots[1]);
                    } else {
                        setIntArray0(2, 3, frame2);
                    }
                }
            }
        }
    }

    public static void releaseNode(Frame frame) {
        // In mode 0, the child tagged -18 is deactivated and moved to the end of the list before
        // the selection is applied.
        if (CityLogic.getMode(CityLogic.settings) == 0) {
            Frame frame1 = (Frame) frame.slots[7];
            Frame frame2 = (Frame) frame.slots[7];
            int i1 = getIntArray5(1, frame2);
            int i2 = -1;
            for (int i3 = 0; i3 < i1; i3++) {
                if ((byte) getShortArray0(8, CityLogic.getChildAt(i3, frame2)) == -18) {
                    i2 = i3;
                    break;
                }
            }
            int i4 = getIntArray5(1, frame1);
            Frame frame3 = CityLogic.getChildAt(i2, frame1);
            CityLogic.setActiveState(false, frame3);
            setActive(false, frame3);
            // Move the found child to the end of the list
            for (; i2 < i4 - 1; i2++) {
                CityLogic.setChild(i2, CityLogic.getChildAt(i2 + 1, frame1), frame1);
            }
            CityLogic.setChild(i4 - 1, frame3, frame1);
        }
        short selection_state = CityLogic.getSelectionState(0, frame);
        CityLogic.setActive((Frame) frame.slots[7], 0, 7, selection_state != 0);
        CityLogic.refreshAll(frame);
    }

    public static void setActive(boolean state, Frame frame) {
        switch (frame.kind) {
        case 69:
            Frame frame1 = (Frame) getItem(0, (Frame) ((Frame) frame.slots[0]).slots[1]);
            if (state) {
                updateChain(CityLogic.getDisplayFrame(), frame1);
            } else {
                updateChain(null, frame1);
            }
            frame.flag = (short) (state ? 1 : 0);
            break;
        case 115:
            setActive(state, (Frame) frame.slots[14]);
            break;
        default:
            // Only reacts when the state actually changes, so setting the same state twice does
            // not trigger the speed update.
            if (frame.flag != (state ? 1 : 0)) {
                frame.flag = (short) (state ? 1 : 0);
                if (frame.kind == 150 && isActive(frame) && getShortArray0(1, frame) != 0) {
                    setSpeed(true, CityLogic.getDisplayFrame());
                }
                setSpeed(true, CityLogic.getDisplayFrame());
            }
            break;
        }
    }

    private static void drawFrames(Frame frame, Frame frame1, short short0, short short1, int index, int index1, Frame2 frame2) {
        Frame2 frame3 = frame2.combat_anim_frame;
        Table sorted_proxies = frame2.sorted_proxies;
        int index2 = index1;
        if (index1 != 0) {
            if (index1 < 0) {
                // A negative count means drawing to the end of the byte string from the start
                // index.
                index2 = CityLogic.getLength((byte[]) frame1.slots[0]) - index;
            }
            int index3 = index;
            boolean flag = true;
            do {
                int index5 = index3;
                index3++;
                byte b0 = ((byte[]) frame1.slots[0])[index5];
                // Line breaks and control bytes are not drawn
                if (b0 != 10 && b0 != 13 && b0 != 31 && b0 != 29) {
                    int index4 = CityLogic.lookupValue(b0, frame3);
                    // 255 marks a byte that has no glyph; it is skipped and does not move the pen.
                    if (index4 != 255) {
                        short short2 = short0;
                        short[] values = sorted_proxies.values;
                        // Each glyph takes eight shorts in the table: entry 4 is the bearing,
                        // applied only to the first drawn glyph, and entry 6 is the advance width.
                        int values_4 = index4 << 3;
                        if (flag) {
                            short2 = (short) (short0 - values[values_4 + 4]);
                        }
                        drawGlyph(index4, frame, short2, short1, values[values_4 + 6], values[values_4 + 7], false, false, sorted_proxies);
                        short0 = (short) (short2 + values[values_4 + 6] + values[values_4 + 4]);
                        flag = false;
                    }
                }
            } while (--index2 != 0);
        }
    }

    public static void initTable(Frame frame) {
        // Loads only once; a table that is already attached is kept.
        if ((Frame) frame.slots[0] != null) {
            return;
        }
        Frame frame1 = new Frame((Frame) frame.slots[1], 131);
        frame.slots[0] = frame1;
        Frame frame2 = new Frame(116);
        frame2.slots[2] = (Frame) frame.slots[0];
        // The first two ints of the stream are read and thrown away before the count.
        readInt(frame2);
        readInt(frame2);
        short value_1 = CityLogic.getShortE(frame2);
        // Sized one larger than the number of entries, so the last slot stays 0.
        frame.slots[2] = new int[value_1 + 1];
        for (int i1 = 0; i1 < value_1; i1++) {
            int value_0 = readInt(frame2);
            ((int[]) frame.slots[2])[i1] = value_0;
        }
    }

    public static void layoutCells(Frame frame) {
        Frame frame1 = (Frame) frame.slots[1];
        short width = CityLogic.getWidth(frame1);
        short height = getShortE(frame1);
        int barX = 0;
        short barWidth = 0;
        int barHeight = 0;
        if (frame.mode != 0) {
            setSize(getShortC2(frame1), CityLogic.getShortField0(frame1), frame1);
            barX = 12;
            barWidth = (short) (width - 24);
            barHeight = 22;
        }
        int iconWidth = 0;
        int iconHeight = 0;
        short iconX = 0;
        short iconY = 0;
        if (frame.flag != 0) {
            iconWidth = 29;
            iconHeight = 11;
            // Centres the 29 wide icon; for a width of 240 this gives x 105.
            iconX = (short) ((width - 29) / 2);
            iconY = (short) (height - 11);
        }
        short contentY = (short) (barHeight / 2);
        // The content height subtracts half of the bar and icon heights combined; with a 22 high
        // bar and an 11 high icon, that is height minus 16.
        short contentHeight = (short) (height - (barHeight + iconHeight) / 2);
        CityLogic.setRect((short) barX, (short) 0, barWidth, (short) barHeight, ((Frame[]) frame.slots[2])[0]);
        CityLogic.setRect(iconX, iconY, (short) iconWidth, (short) iconHeight, ((Frame[]) frame.slots[2])[1]);
        CityLogic.setRect((short) 0, contentY, width, contentHeight, ((Frame[]) frame.slots[2])[3]);
        CityLogic.setRect((short) 0, contentY, width, contentHeight, ((Frame[]) frame.slots[2])[2]);
    }

    public static void clearRefs(Frame frame) {
        if ((Frame) frame.slots[6] != null) {
            attachChild3(null, (Frame) frame.slots[6]);
            frame.slots[6] = null;
        }
        if ((Frame) frame.slots[5] != null) {
            updateChain(null, (Frame) frame.slots[5]);
            frame.slots[5] = null;
        }
        if ((Frame) frame.slots[4] != null) {
            // The child count is read again on each pass of the loop; it is set to zero only after
            // every child has been unlinked.
            for (int i1 = 0; i1 < getIntArray5(1, (Frame) frame.slots[4]); i1++) {
                updateChain(null, CityLogic.getChildAt(i1, (Frame) frame.slots[4]));
            }
            setCount(1, 0, (Frame) frame.slots[4]);
            frame.slots[4] = null;
        }
    }

    public static void updateButtons(Frame frame) {
        if (frame.kind != 62) {
            if (frame.flag != 0) {
                deactivate((Frame) frame.slots[1]);
                frame.flag = 0;
                CityLogic.releaseState((Frame) frame.slots[2]);
            }
        } else {
            // Buttons 0-2 are active only when short 5 is zero and buttons 4-6 only when it is
            // non-zero; button 6 is then set again so it also needs short 6 to be non-zero, since
            // the last call wins.
            for (int i1 = 0; i1 <= 2; i1++) {
                Frame frame1 = ((Frame[]) frame.slots[12])[i1];
                boolean b = getShortArray0(5, frame) == 0;
                setActive(b, frame1);
            }
            for (int i2 = 4; i2 <= 6; i2++) {
                Frame frame1 = ((Frame[]) frame.slots[12])[i2];
                setActive(getShortArray0(5, frame) != 0, frame1);
            }
            Frame frame1 = ((Frame[]) frame.slots[12])[6];
            boolean b = getShortArray0(5, frame) != 0 && getShortArray0(6, frame) != 0;
            setActive(b, frame1);
        }
    }

    public static void releaseRefs(Frame frame) {
        if (frame.kind == 140) {
            if ((Frame) frame.slots[1] != null) {
                release((Frame) frame.slots[1]);
                frame.slots[1] = null;
            }
        } else {
            if ((Frame) frame.slots[2] != null) {
                release((Frame) frame.slots[5]);
                release((Frame) frame.slots[3]);
                release((Frame) frame.slots[1]);
                // Slot 2 is released only when flag is set, but it is always cleared to null
                // below.
                if (frame.flag != 0) {
                    release((Frame) frame.slots[2]);
                    frame.slots[2] = null;
                }
            }
            CityLogic.removeEntry((Frame) frame.slots[4]);
            frame.slots[2] = null;
            frame.mode = 0;
        }
    }
}
