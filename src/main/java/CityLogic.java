import java.util.Vector;

public final class CityLogic {
    public static Frame mainFrame;
    public static boolean enabled = true;
    public static Screen screen;
    public static simcitysocieties midlet;
    public static Object lock;
    public static boolean suspended;
    public static Frame previousFrame;
    public static Frame nextFrame;
    public static Frame overlayFrame;
    public static simcitysocieties instance;
    public static short[] kindTable;
    public static boolean visible;
    public static Vector frameStack;

    static {
        byte[] defaults = new byte[] { -1, -1, -1, -1, -1 };
        lock = new Object();
        suspended = false;
        visible = true;
        frameStack = new Vector<>(3);
        kindTable = new short[] {
                55, -1, 22, -1, 9, -1, -1, 106, 51, 1,
                80, -1, 114, -1, -1, 9, -1, -1, 153, 41,
                -1, -1, 95, -1, -1, 120, 9, -1, 133, 48,
                -1, -1, -1, 114, -1, 90, 114, 142, -1, -1,
                -1, -1, 1, -1, 130, 66, 166, -1, -1, 1,
                159, 106, 95, -1, 78, 9, 106, -1, -1, -1,
                -1, -1, 56, -1, -1, -1, 19, -1, 143, -1,
                72, 79, 57, 106, -1, 133, 107, 27, 114, 114,
                96, 105, 55, -1, -1, 133, -1, -1, 52, 129,
                130, -1, 9, 114, -1, 18, -1, 78, -1, -1,
                -1, -1, -1, -1, 55, 114, 104, 95, 105, -1,
                -1, 66, -1, 114, -1, 7, -1, -1, -1, 114,
                9, 105, -1, 82, 106, 56, -1, 54, 165, -1,
                153, 129, 141, 120, 1, 57, 152, 55, 27, 105,
                114, 95, 147, 72, 88, -1, 44, 78, 168, -1,
                9, -1, -1, 97, -1, 56, -1, -1, -1, 106,
                -1, 133, -1, -1, 56, -1, -1, -1, 55, 95,
                -1, -1, 66 };
    }

    /**
     * The result depends on frame.kind. Most kinds delegate to one child frame held in a
     * kind-specific slot, and a null child counts as not satisfied. Kinds with no case of their
     * own fall to the default, which needs an active target plus either state 0 or a ready root
     * child. This recursion has no depth guard, so a cycle of child frames would overflow the
     * stack.
     */
    public static boolean isSatisfied(Frame frame) {
        switch (frame.kind) {
            case 5 : {
                // Kinds 5, 26 and 102 recurse without a null check. Unlike the guarded cases, a
                // null child here throws instead of returning false.
                return isSatisfied((Frame) frame.slots[1]);
            }
            case 8 : {
                if ((Frame) frame.slots[6] == null) {
                    break;
                }

                // All four children must be satisfied. Only slots[6] is checked for null, so null
                // children in slots 10, 8 or 12 throw.
                if (isSatisfied((Frame) frame.slots[6]) && isSatisfied((Frame) frame.slots[10]) && isSatisfied((Frame) frame.slots[8]) && isSatisfied((Frame) frame.slots[12])) {
                    return true;
                }
                break;
            }
            case 20 : {
                // Any tag other than 102 in the first byte of slots[2] counts as satisfied with no
                // further check. Only tag 102 has to consult the child in slots[8].
                if (102 != ((byte[]) frame.slots[2])[0]) {
                    return true;
                }
                if (((Frame) frame.slots[8]) == null || !isSatisfied((Frame) frame.slots[8]))
                    break;
                else
                    return true;
            }
            case 26 : {
                return isSatisfied((Frame) frame.slots[3]);
            }
            case 37 : {
                if (CityController.allReady(frame)) {
                    // This reads through the current frame, not the frame passed in. The result
                    // can therefore change with whatever frame is current, even for the same
                    // argument.
                    Frame nextChild = CityLogic.getNextChild(CityLogic.getCurrentFrame());
                    Frame controlsB = (Frame) nextChild.slots[1];
                    if ((Frame) controlsB.slots[1] == null) {
                        break;
                    } else if (isSatisfied((Frame) controlsB.slots[1])) {
                        return true;
                    }
                }
                break;
            }
            case 51 : {
                if ((Frame) frame.slots[6] == null) {
                    break;
                }
                if (isSatisfied((Frame) frame.slots[6])) {
                    return true;
                }
                break;
            }
            case 53 : {
                if ((Frame) frame.slots[3] == null) {
                    break;
                }
                if (isSatisfied((Frame) frame.slots[3])) {
                    return true;
                }
                break;
            }
            case 54 :
            case 78 :
            case 142 :
            case 147 : {
                return CityController.allReady(frame);
            }
            case 57 :
            case 72 : {
                return true;
            }
            case 68 :
            case 143 : {
                if ((Frame) frame.slots[2] == null) {
                    break;
                }
                if (isSatisfied((Frame) frame.slots[2])) {
                    return true;
                }
                break;
            }
            case 69 : {
                if ((Frame) frame.slots[0] == null) {
                    break;
                }
                if (isSatisfied((Frame) frame.slots[0])) {
                    return true;
                }
                break;
            }
            case 70 : {
                if ((Frame) frame.slots[1] == null) {
                    break;
                }
                if (isSatisfied((Frame) frame.slots[1])) {
                    return true;
                }
                break;
            }
            case 92 : {
                if ((Frame) frame.slots[8] == null) {
                    break;
                }
                if (isSatisfied((Frame) frame.slots[8])) {
                    return true;
                }
                break;
            }
            case 102 : {
                return isSatisfied((Frame) frame.slots[1]);
            }
            case 115 : {
                if ((Frame) frame.slots[11] == null) {
                    break;
                }
                if (isSatisfied((Frame) frame.slots[11])) {
                    return true;
                }
                break;
            }
            case 116 : {
                if ((byte) frame.flag == 6) {
                    return true;
                } else {
                    break;
                }
            }
            case 56 :
            case 62 :
            case 125 :
            case 164 : {
                return allReady(frame);
            }
            case 124 : {
                if ((Frame) frame.slots[7] == null)
                    break;
                if (isSatisfied((Frame) frame.slots[7]))
                    return true;
                else
                    break;
            }
            case 118 : {
                if ((Frame) frame.slots[3] == null)
                    break;
                if (isSatisfied((Frame) frame.slots[3]))
                    return true;
                else
                    break;
            }
            case 135 : {
                if ((Frame) frame.slots[3] == null)
                    break;
                if (isSatisfied((Frame) frame.slots[3]))
                    return true;
                else
                    break;
            }
            case 140 : {
                // A child slot that is null is treated as satisfied, which is the opposite of the
                // other cases. The frame fails only if some present child is unsatisfied.
                if (((Frame) frame.slots[0] != null) && (!isSatisfied((Frame) frame.slots[0]))
                    || ((Frame) frame.slots[2] != null) && (!isSatisfied((Frame) frame.slots[2]))
                    || ((Frame) frame.slots[1] != null) && (!isSatisfied((Frame) frame.slots[1])))
                    break;
                return true;
            }
            case 127 : {
                Frame control = getCurrentFrame();
                if (CityController.allReady(frame)) {
                    Frame nextChild = CityLogic.getNextChild(control);
                    Frame controlsB = (Frame) nextChild.slots[1];
                    if ((Frame) controlsB.slots[0] == null) {
                        // Here a missing first control returns false directly rather than
                        // breaking, but the outcome is the same because every break ends in false.
                        return false;
                    }
                    if (isSatisfied((Frame) controlsB.slots[0]) && isSatisfied((Frame) frame.slots[13])
                        && CityController.hasContent((Frame) frame.slots[11])
                        && hasFullSet(CityController.getChild16(control))) {
                        return true;
                    }
                }
                break;
            }
            case 97 : {
                return hasActiveTarget(frame);
            }
            case 155 : {
                if ((Frame) frame.slots[17] == null) {
                    break;
                } else if (isSatisfied((Frame) frame.slots[17])) {
                    // The frame needs both a satisfied child in slots[17] and all-ready state. A
                    // null child is never treated as satisfied.
                    if (allReady(frame)) {
                        return true;
                    }
                    break;
                }
                break;
            }
            case 167 : {
                if (((Frame) frame.slots[4]) == null) {
                    break;
                }
                if (isSatisfied((Frame) frame.slots[4])) {
                    // slots[3] is not null-checked, unlike slots[4], so it must be present
                    // whenever slots[4] is satisfied.
                    if (isSatisfied((Frame) frame.slots[3]))
                        return true;
                    else
                        break;
                }
                break;
            }
            default : {
                if (hasActiveTarget(frame)) {
                    if (frame.state == 0 || CityController.isReady4(getRootChild(CityLogic.getCurrentFrame()))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Kind 49 only sets its flag and deactivates its first child. Every other kind rebuilds the
     * selected item's display, either from linked entries or from a single type.
     */
    public static void relayout(Frame frame) {
        if (frame.kind == 49) {
            frame.flag = 1;
            CityController.setActive(false, (Frame) frame.slots[0]);
            return;
        }

        Frame selected = getSelectedItem(frame);
        frame.state = 0;
        if (hasLinks(frame))
        {
            Frame dial = (Frame) frame.slots[6];
            frame.slots[4] = (Frame) dial.slots[2];
            byte popup = CityController.getByteC(dial);
            int blocks = ((int[]) getRootChild(CityLogic.getCurrentFrame()).slots[9])[popup];
            Frame enter = (Frame) frame.slots[4];
            Frame controlD = getChildNode(CityController.getChild16(getCurrentFrame()));
            boolean toggle = CityController.isMapped((Frame) selected.slots[18]);

            // The old entries are cleared before the array is dropped. The count is taken from the
            // previous slot index, so it must be read before setSlotIndex replaces it.
            for (int i = 0; i < CityController.getIntArray6(2, selected); i++) {
                ((Frame[]) selected.slots[24])[i] = null;
            }

            selected.slots[24] = null;
            // Resetting to 0 first, before storing the real count, is what the next setSlotIndex
            // call builds on. getIntArray6 then returns this new count as the length of the array.
            CityLogic.setSlotIndex((int) 2, (int) 0, selected);
            CityLogic.setSlotIndex((int) 2, (int) CityLogic.countSlots(1, (Frame) enter), selected);
            int len = CityController.getIntArray6(2, selected);
            selected.slots[24] = new Frame[len];

            for (int i = 0; i < len; i++) {
                ((Frame[]) selected.slots[24])[i] = new Frame(getBlockOffset(((short[]) enter.slots[1])[i], controlD),
                        11);
            }

            // Linking has to happen after every element is built, because linkChildren walks the
            // first len entries of the new array.
            CityLogic.linkChildren(((Frame[]) selected.slots[24]), len, (Frame) selected.slots[18], 16,
                    (Frame) selected.slots[19]);
            CityController.setFlagBool(blocks, (Frame) selected.slots[18]);
            CityController.setActive(true, (Frame) selected.slots[18]);
            // The node is refreshed only if it was mapped before the rebuild, so a node that was
            // hidden stays unrefreshed.
            if (toggle) {
                CityController.refreshNode((Frame) selected.slots[18]);
            }

            Frame counter = (Frame) frame.slots[4];
            // The index is read after setFlagBool and setActive, so it reflects the newly selected
            // block count.
            int number = CityController.getIntArray5(2, (Frame) selected.slots[18]);
            CityController.setShortA(((short[]) counter.slots[1])[number], dial);
            CityController.showUnit(CityController.getShortField0(dial), frame);
            return;
        }

        else {
            Frame linked = (Frame) frame.slots[5];
            short typeId = CityController.getShortC(linked);
            Frame control = getChildNode(CityController.getChild16(getCurrentFrame()));

            if (isEmpty(linked))
                CityController.updateAnimFrame(11, (Frame) selected.slots[13]);
            else if (CityController.isSet(linked))
                CityController.updateAnimFrame(12, (Frame) selected.slots[13]);
            else
                CityController.updateAnimFrame(9, (Frame) selected.slots[13]);

            applyCellState(typeId, selected);
            CityController.attachTo(new Frame(getBlockOffset(typeId, control), 11), (Frame) selected.slots[19]);
            CityController.setActive(false, (Frame) selected.slots[28]);

            int amount = CityController.getCountValue(linked);

            // For a set, the shown amount is replaced by the slot count, and getCountValue is
            // ignored.
            if (CityController.isSet(linked)) {
                amount = countSlotsB(2, linked);
            }

            int cost = CityController.getCost(linked);
            Frame[] container = (Frame[]) selected.slots[26];
            Frame labelA = container[2];
            Frame labelB = container[3];
            Frame labelC = container[4];
            CityLogic.attachChild(new Frame(amount, 11), labelA);
            CityLogic.updateFromTable(labelA);
            CityLogic.attachChild(new Frame(cost, 11), labelC);
            CityLogic.updateFromTable(labelC);
            short titleSize = CityLogic.getBottomOffset((Frame) selected.slots[20]);
            short sizeA = CityLogic.getBottomOffset(labelA);
            short maxSize = CityLogic.getBottomOffset(labelC);

            // maxSize becomes the larger of the two label heights, so the title and both labels
            // share one span.
            if (sizeA > maxSize)
                maxSize = sizeA;

            // Right-aligns the block by subtracting maxSize from the title's end coordinate,
            // getShortC2 + titleSize. For example, 100 + 20 - 30 gives 90.
            short x = (short) (((short) ((int) CityController.getShortC2((Frame) selected.slots[20]) + (int) titleSize) - maxSize));
            CityLogic.setVerticalSpan(maxSize, CityController.getShortE((Frame) selected.slots[20]),
                    (Frame) selected.slots[20]);
            CityController.setPosition(x,
                    CityLogic.getTopOffset((Frame) selected.slots[20]), (Frame) selected.slots[20]);
            // The label is centred within maxSize. With a span of 30 and a label height of 20, the
            // offset is (30 - 20) / 2 = 5.
            CityController.setPosition((short) ((int) x + ((int) maxSize - (int) CityLogic.getBottomOffset(labelA)) / 2),
                    CityLogic.getTopOffset(labelA), labelA);
            CityController.setPosition((short) ((int) x + ((int) maxSize - (int) CityLogic.getBottomOffset(labelC)) / 2),
                    CityLogic.getTopOffset(labelC), labelC);
            CityController.setActive(false, labelB);
            CityController.setActive(true, labelA);
            CityController.setActive(true, labelC);
            CityController.setActive(true, (Frame) selected.slots[20]);
            CityController.applyEffect(new Frame(CityController.getEntryA(typeId, control), 11), selected);
            ((short[]) frame.slots[3])[ 0 ] = (short) (-1);
        }

    }

    /**
     * Reads the state of dst from the stream in src, using dst.kind to choose the layout. The read
     * order inside each case must match the stream order exactly, so reordering any call would
     * shift all later fields.
     */
    public static void applyState(final Frame src, final Frame dst) {
        switch (dst.kind) {
            case 4 : {
                CityController.readBounds(src, dst);
                // Boolean flags are stored as shorts, 1 or 0.
                CityLogic.setShortSlot(1, (short) (CityController.isNonZeroI(src) ? 1 : 0), dst);
                short color = CityLogic.readShort(src);
                short[] rgb = (short[]) dst.slots[3];
                // expand the RGB565 value into three 8-bit channels
                short[] channels = new short[3];
                // A 5-bit red value sits in bits 11 to 15, so masking with 0xf800 and shifting
                // right by 8 puts it in the top five bits of a byte. OR-ing in 7 fills the low
                // three bits, so full intensity comes out as 255 rather than 248. For example,
                // 0xffff gives 0xf8 | 7 = 255.
                channels[0] = (short) ((color & 0xf800) >> 8 | 7);
                // Green has six bits, in positions 5 to 10. Shifting right by 3 puts them at the
                // top of a byte, and OR-ing in 3 fills the two low bits, so 0x7e0 gives 0xfc | 3 =
                // 255.
                channels[1] = (short) ((color & 0x7e0) >> 3 | 3);
                // Blue has five bits, in positions 0 to 4. Shifting left by 3 and OR-ing in 7
                // gives 0x1f → 0xf8 | 7 = 255, so black 0x0000 still yields 7 in each of the red
                // and blue channels, not 0.
                channels[2] = (short) ((color & 0x1f) << 3 | 7);
                rgb[0] = channels[0];
                rgb[1] = channels[1];
                rgb[2] = channels[2];
                return;
            }
            case 9 :
            case 15 :
            case 26 :
            case 92 : {
                CityController.readBounds(src, dst);
                break;
            }
            case 28 :
            case 75 :
            case 85 :
            case 120 :
            case 133 :
            case 161 : {
                CityLogic.initFlags(src, dst);
                break;
            }
            case 11 : {
                short length = CityLogic.readShort(src);
                // The slot is cleared before the read, so it holds null if readBytes throws, not
                // stale data.
                dst.slots[0] = null;
                byte[] array = CityController.readBytes(length, src);
                dst.slots[0] = array;
                break;
            }

            case 25 : {
                dst.slots[3] = null;
                CityLogic.initFlags(src, dst);
                Branch value = ((Branch) CityController.readValue((byte) -59, true, false, src));
                dst.slots[5] = value;
                int offset = CityController.readInt2(src);
                ((int[]) dst.slots[4])[0] = offset;
                // Uses the int that was just read as the animation frame.
                CityController.updateAnimFrame((int) ((int[]) dst.slots[4])[0], (Frame) dst);
                return;
            }
            case 137 : {
                CityLogic.copyState(src, dst);
                Frame controlName = (Frame) CityController.readValue((byte) -60, true, false, src);
                dst.slots[5] = controlName;
                CityLogic.setShortSlot(5, (short) (CityController.isNonZeroI(src) ? 1 : 0), dst);
                CityLogic.setShortSlot(7, (short) (CityController.isNonZeroI(src) ? 1 : 0), dst);
                CityLogic.setShortSlot(6, (short) (CityController.isNonZeroI(src) ? 1 : 0), dst);
                // Slot 9 is read before slot 8, and slot 7 before slot 6, to match the stream
                // order. These calls must not be sorted into slot order.
                CityLogic.setShortSlot(9, (short) CityController.readByte(src), dst);
                CityLogic.setShortSlot(8, (short) CityController.readByte(src), dst);
                break;
            }

            case 145 : {
                byte[] bytes = null;
                int length = 0;
                int[] values = null;
                int pos = 0;
                CityController.setIntArray0(0, CityController.readInt2(src), dst);
                length = CityLogic.countSlots(0, (Frame) dst);
                // The element count comes from the stream through setIntArray0 and countSlots, and
                // each element takes four bytes. A count of zero leaves slots[1] as an empty array
                // and reads nothing.
                bytes = new byte[length * 4];
                CityLogic.readStream(bytes, 0, length * 4, (Frame) src.slots[2]);
                values = new int[length];
                pos = 0;
                // big-endian 32-bit values
                for (int i = 0; i < length << 2; i += 4) {
                    // Only the top byte is left unmasked, because its sign bit should become the
                    // sign of the result. The lower bytes are masked with 0xFF so sign extension
                    // cannot set high bits. For example, bytes 0x80 00 00 01 give -2147483647.
                    int a = (bytes[i + 0] << 24);
                    int b = (bytes[i + 1] & 0xFF) << 16;
                    int c = (bytes[i + 2] & 0xFF) << 8;
                    int d = (bytes[i + 3] & 0xFF);
                    int e = a | b | c | d;
                    values[pos++] = e;
                }
                dst.slots[1] = values;
                break;
            }

            case 148 : {
                CityLogic.readPlotData(src, dst);
                int value = CityController.readInt2(src);
                CityLogic.setShortSlot(8, (short) (CityController.isNonZeroI(src) ? 1 : 0), dst);
                CityLogic.setShortSlot(7, (short) (CityController.isNonZeroI(src) ? 1 : 0), dst);
                // A negative value means no flag is set, so setFlagBool is skipped.
                if (value >= 0) {
                    CityController.setFlagBool(value, dst);
                }

                break;
            }

            case 150 : {
                CityController.readBounds(src, dst);
                dst.slots[4] = null;
                Frame item = (Frame) CityController.readValue((byte) 16, false, false, src);
                dst.slots[4] = item;
                Resource resource = (Resource) CityController.readValue((byte) 13, false, false, src);
                dst.slots[3] = resource;
                CityLogic.setShortSlot(2, (short) CityController.readByte(src), dst);
                // This short is read only to advance the stream, and its value is discarded.
                CityLogic.readShort(src);
                CityLogic.setShortSlot(1, (short) (CityController.isNonZeroI(src) ? 1 : 0), dst);
                CityController.wrapText(dst);
                // Samples are updated only when short slot 1 is 0, that is, when the flag just
                // read was false.
                if (CityController.getShortArray0(1, dst) == 0) {
                    CityLogic.updateSamples(true, dst);
                }

                break;
            }

            case 168 : {
                CityLogic.readPlotData(src, dst);
                break;
            }

            default : {
                CityLogic.copyState(src, dst);
                break;
            }
        }
    }

    /**
     * Returns whether the key was consumed. For kind 139, every key is passed on even after the
     * frame is hidden.
     */
    public static boolean handleKey(int keyCode, Frame frame) {
        boolean handled;
        switch (frame.kind) {

            case 139 : {
                switch (keyCode) {
                    case 17 :
                    case 18 :
                    case 19 :
                    case 20 : {
                        CityLogic.setVisible(false, frame);
                        break;
                    }
                    default : {
                        break;
                    }
                }

                return false;
            }
            case 22 :
            case 2 : {
                int mappedKey = keyCode;
                // Keys -82 and -92 are remapped through computeRatio before lookup. The original
                // code is still used further down to decide the side effects.
                if (keyCode == -82) {
                    mappedKey = CityController.computeRatio(2, frame);
                }
                if (keyCode == -92) {
                    mappedKey = CityController.computeRatio(3, frame);
                }
                handled = CityController.hasEntry(mappedKey);
                Frame dialog = CityLogic.getNextChild(CityLogic.getCurrentFrame());
                if (keyCode == -82) {

                    // A mapped result of -83 plays a sound, and any other result releases the
                    // dialog.
                    if (mappedKey == -83) {
                        CityController.playSound((byte) 1, false, dialog);
                    } else {
                        CityController.releaseAll(dialog);
                    }

                }
                if ((keyCode == -92) && (mappedKey == -93)) {
                    if (CityController.checkStatus162(dialog)) {
                        CityController.alertVibrate(700, getInstance());
                    }
                }

                return handled;

            }

            case 121 : {
                handled = false;
                if (keyCode == 16) {
                    Frame dialog = CityController.getChild2c(CityController.getChild16(getCurrentFrame()));
                    if (hasLinks(frame)) {
                        boolean needsUpdate = false;
                        // When there are links, the handlers run only if the dialog is first-ready
                        // and blocked. Without links, they always run.
                        if (isFirstReady(dialog)) {
                            if (CityController.isBlocked(dialog)) {
                                Frame dial = getSecondChild((Frame) dialog.slots[2]);
                                if (CityController.isNonZero(dial)) {
                                    Frame tile = CityController.getChild2b(dialog);
                                    // The negated total is added to the dialog, which reduces the
                                    // capped value by the tile's total.
                                    CityController.addCapped(
                                            (int) (-CityController.computeTotal(tile)),
                                            dialog);
                                }
                                needsUpdate = true;
                            }
                        }
                        if (needsUpdate) {
                            // Cases 8 and 9 bracket resetFlags, and they must stay in this order
                            // around it.
                            CityController.handleCase((byte) 8, (Frame) frame.slots[1]);
                            CityController.resetFlags(frame);
                            CityController.handleCase((byte) 9, (Frame) frame.slots[1]);
                        }
                    } else {
                        CityController.handleCase((byte) 8, (Frame) frame.slots[1]);
                        CityController.resetFlags(frame);
                        CityController.handleCase((byte) 9, (Frame) frame.slots[1]);
                    }
                    handled = true;
                }
                return handled;
            }
            case 144 : {
                handled = false;
                if (keyCode == -83 || keyCode == -84) {
                    // The result of this first lookup is discarded. Only the -106 lookup and the
                    // final lookup decide whether the key is handled.
                    CityController.hasEntry(keyCode);
                    handled |= CityController.hasEntry(-106);
                }
                handled = (handled || CityController.hasEntry(keyCode));
                return handled;
            }
            case 127 : {
                handled = false;
                // Child panels in slots 10 and 16 get the key first. This frame's own handling
                // runs only if neither consumes it.
                if ((Frame) frame.slots[10] == null) {
                } else if (handleKey(keyCode, (Frame) frame.slots[10])) {
                    handled = true;
                }

                if (!handled) {
                    if (((Frame) frame.slots[16] == null)) {
                    } else if (handleKey(keyCode, (Frame) frame.slots[16])) {
                        handled = true;
                    }
                }

                if (!handled) {
                    Frame dial = (Frame) frame.slots[14];
                    dial = CityController.getChild2c(dial);
                    dial = CityController.getChild2b(dial);
                    switch (keyCode) {
                        case 17 : {
                            CityController.closePanel(true, frame);
                            CityController.isSatisfied(dial);
                            break;
                        }
                        case 18 : {
                            CityController.closePanel(true, frame);
                            CityController.handleCase((byte) 1, frame);
                            break;
                        }
                        case 19 : {
                            CityController.closePanel(true, frame);
                            CityController.setIntArray0(4, 22, frame);
                            CityController.setActive(true, (Frame) getCurrentFrame().slots[18]);
                            frame.flag = 1;
                            break;
                        }
                        case 20 : {
                            CityController.closePanel(false, frame);
                            Frame selected = CityLogic.getFirstChild((Frame) frame.slots[14]);
                            selected = CityLogic.getLinkedItem(selected);
                            short index = CityController.getShortC(CityLogic.getPrimaryItem(selected));
                            dial = CityLogic.getSecondChild(dial);
                            // The index is searched in two different child lists, one for the type
                            // applied to the dial and one for the root slot-9 entry that is
                            // zeroed. The two indices can differ.
                            byte index2 = (byte) CityLogic.findSlotIndex((short) index, 0, CityLogic.getChildNode(CityController.getChild16(getCurrentFrame())));
                            CityLogic.applyType(index2, dial);
                            dial.flag = 1;
                            dial.state = index;
                            CityLogic.refreshFrame(dial);
                            byte index3 = (byte) CityLogic.findSlotIndex((short) index, 0, CityLogic.getChildNode(((Frame) frame.slots[14])));
                            ((int[]) CityLogic.getRootChild(getCurrentFrame()).slots[9])[ index3 ] = 0;
                            CityLogic.resetLink((byte) 0, null, frame);
                            CityController.drawFrames(frame);
                            break;
                        }
                        case 22 : {
                            frame.state = 0;
                            Frame upgradeBtn = CityController.getChild2c(CityController.getChild16(getCurrentFrame()));
                            upgradeBtn.mode = 0;
                            upgradeBtn.flag = 0;
                            // Advances in steps of 4000 until advanceCounter returns false. This
                            // only ends if the counter eventually refuses to advance, and mode
                            // stays 0 until it does.
                            while (upgradeBtn.flag == 0) {
                                if (!CityController.advanceCounter(4000, upgradeBtn)) {
                                    upgradeBtn.flag = 1;
                                }
                            }

                            upgradeBtn.mode = 1;
                            break;
                        }
                        default : {
                            // Any other key counts as consumed only when slots[13] has no ready
                            // child.
                            if (!hasReadyChild((Frame) frame.slots[13])) {
                                handled = true;
                            }

                            break;
                        }

                    }

                }

                // Even when the switch did not consume the key, an entry in the global table still
                // reports it as handled.
                if (!handled && !CityController.hasEntry(keyCode)) {
                    return false;
                }
                return true;
            }
            default : {
                return CityController.hasEntry(keyCode);
            }

        }
    }
}
