import java.util.Vector;
import javax.microedition.rms.RecordStore;
import java.io.InputStream;
import com.nokia.mid.sound.Sound;
import java.io.IOException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class CityLogic {

    public static Frame current;
    public static boolean enabled = true;
    public static Renderer display;
    public static CityMIDlet city;
    public static Object lock;
    public static boolean dirty;
    public static Frame drawContext;
    public static Frame hoveredEntity;
    public static Frame active;
    public static CityMIDlet midlet;
    public static short[] kindTable;
    public static boolean lowMemory;
    public static Vector sounds;

    static {
        byte[] defaults = new byte[] { -1, -1, -1, -1, -1 };
        lock = new Object();
        dirty = false;
        lowMemory = true;
        sounds = new Vector<>(3);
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
                if (frame.slots[6] == null) {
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
                if (frame.slots[8] == null || !isSatisfied((Frame) frame.slots[8]))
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
                    Frame head = CityLogic.getAudioSettings(CityLogic.getCityRoot());
                    Frame controls = (Frame) head.slots[1];
                    if (controls.slots[1] == null) {
                        break;
                    } else if (isSatisfied((Frame) controls.slots[1])) {
                        return true;
                    }
                }
                break;
            }
            case 51 : {
                if (frame.slots[6] == null) {
                    break;
                }
                if (isSatisfied((Frame) frame.slots[6])) {
                    return true;
                }
                break;
            }
            case 53 : {
                if (frame.slots[3] == null) {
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
                if (frame.slots[2] == null) {
                    break;
                }
                if (isSatisfied((Frame) frame.slots[2])) {
                    return true;
                }
                break;
            }
            case 69 : {
                if (frame.slots[0] == null) {
                    break;
                }
                if (isSatisfied((Frame) frame.slots[0])) {
                    return true;
                }
                break;
            }
            case 70 : {
                if (frame.slots[1] == null) {
                    break;
                }
                if (isSatisfied((Frame) frame.slots[1])) {
                    return true;
                }
                break;
            }
            case 92 : {
                if (frame.slots[8] == null) {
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
                if (frame.slots[11] == null) {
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
                if (frame.slots[7] == null)
                    break;
                if (isSatisfied((Frame) frame.slots[7]))
                    return true;
                else
                    break;
            }
            case 118 : {
                if (frame.slots[3] == null)
                    break;
                if (isSatisfied((Frame) frame.slots[3]))
                    return true;
                else
                    break;
            }
            case 135 : {
                if (frame.slots[3] == null)
                    break;
                if (isSatisfied((Frame) frame.slots[3]))
                    return true;
                else
                    break;
            }
            case 140 : {
                // A child slot that is null is treated as satisfied, which is the opposite of the
                // other cases. The frame fails only if some present child is unsatisfied.
                if ((frame.slots[0] != null) && (!isSatisfied((Frame) frame.slots[0]))
                    || (frame.slots[2] != null) && (!isSatisfied((Frame) frame.slots[2]))
                    || (frame.slots[1] != null) && (!isSatisfied((Frame) frame.slots[1])))
                    break;
                return true;
            }
            case 127 : {
                Frame root = getCityRoot();
                if (CityController.allReady(frame)) {
                    Frame head = CityLogic.getAudioSettings(root);
                    Frame controls = (Frame) head.slots[1];
                    if (controls.slots[0] == null) {
                        // Here a missing first control returns false directly rather than
                        // breaking, but the outcome is the same because every break ends in false.
                        return false;
                    }
                    if (isSatisfied((Frame) controls.slots[0]) && isSatisfied((Frame) frame.slots[13])
                        && CityController.hasContent((Frame) frame.slots[11])
                        && hasFullSet(CityController.getChild16(root))) {
                        return true;
                    }
                }
                break;
            }
            case 97 : {
                return hasActiveTarget(frame);
            }
            case 155 : {
                if (frame.slots[17] == null) {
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
                if (frame.slots[4] == null) {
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
                    if (frame.state == 0 || CityController.isReady4(getRootChild(CityLogic.getCityRoot()))) {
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

        Frame selected = CityController.getChild2(frame);
        frame.state = 0;
        if (showsTypeList(frame))
        {
            Frame dial = (Frame) frame.slots[6];
            frame.slots[4] = dial.slots[2];
            byte savedSlot = CityController.getLevelByte(dial);
            int savedIndex = ((int[]) getRootChild(CityLogic.getCityRoot()).slots[9])[savedSlot];
            Frame types = (Frame) frame.slots[4];
            Frame catalog = getFirst(CityController.getChild16(getCityRoot()));
            boolean wasMapped = CityController.containsFocus((Frame) selected.slots[18]);

            // The old entries are cleared before the array is dropped. The count is taken from the
            // previous slot index, so it must be read before setParam replaces it.
            for (int i = 0; i < CityController.getIntArray6(2, selected); i++) {
                ((Frame[]) selected.slots[24])[i] = null;
            }

            selected.slots[24] = null;
            // Resetting to 0 first, before storing the real count, is what the next setParam
            // call builds on. getIntArray6 then returns this new count as the length of the array.
            CityLogic.setParam(2, 0, selected);
            CityLogic.setParam(2, CityLogic.getInt(1, types), selected);
            int len = CityController.getIntArray6(2, selected);
            selected.slots[24] = new Frame[len];

            for (int i = 0; i < len; i++) {
                ((Frame[]) selected.slots[24])[i] = new Frame(findEntry(((short[]) types.slots[1])[i], catalog),
                        11);
            }

            // Linking has to happen after every element is built, because initList walks the
            // first len entries of the new array.
            CityLogic.initList(((Frame[]) selected.slots[24]), len, (Frame) selected.slots[18], 16,
                    (Frame) selected.slots[19]);
            CityController.selectIndex(savedIndex, (Frame) selected.slots[18]);
            CityController.setActive(true, (Frame) selected.slots[18]);
            // The node is refreshed only if it was mapped before the rebuild, so a node that was
            // hidden stays unrefreshed.
            if (wasMapped) {
                CityController.refreshNode((Frame) selected.slots[18]);
            }

            Frame typeList = (Frame) frame.slots[4];
            // The index is read after selectIndex and setActive, so it reflects the newly selected
            // block count.
            int selectedIndex = CityController.getIntArray5(2, (Frame) selected.slots[18]);
            CityController.setChosenType(((short[]) typeList.slots[1])[selectedIndex], dial);
            CityController.showUnit(CityController.getChosenType(dial), frame);
            return;
        }

        else {
            Frame linked = (Frame) frame.slots[5];
            short typeId = CityController.getBuildingType(linked);
            Frame catalog = getFirst(CityController.getChild16(getCityRoot()));

            if (CityLogic.hasSecondType(linked))
                CityController.updateAnimFrame(11, (Frame) selected.slots[13]);
            else if (CityController.isSet(linked))
                CityController.updateAnimFrame(12, (Frame) selected.slots[13]);
            else
                CityController.updateAnimFrame(9, (Frame) selected.slots[13]);

            showRating(typeId, selected);
            CityController.attachTo(new Frame(findEntry(typeId, catalog), 11), (Frame) selected.slots[19]);
            CityController.setActive(false, (Frame) selected.slots[28]);

            int amount = CityController.getCountValue(linked);

            // For a set, the shown amount is replaced by the slot count, and getCountValue is
            // ignored.
            if (CityController.isSet(linked)) {
                amount = intArrayLength(2, linked);
            }

            int cost = CityController.getCapacity(linked);
            Frame[] labels = (Frame[]) selected.slots[26];
            Frame labelA = labels[2];
            Frame labelB = labels[3];
            Frame labelC = labels[4];
            CityLogic.setLabelText(new Frame(amount, 11), labelA);
            CityLogic.updateFromTable(labelA);
            CityLogic.setLabelText(new Frame(cost, 11), labelC);
            CityLogic.updateFromTable(labelC);
            short titleWidth = CityLogic.getWidth((Frame) selected.slots[20]);
            short widthA = CityLogic.getWidth(labelA);
            short maxWidth = CityLogic.getWidth(labelC);

            // maxWidth becomes the larger of the two label widths, so the title and both labels
            // share one span.
            if (widthA > maxWidth)
                maxWidth = widthA;

            // Right-aligns the block by subtracting maxWidth from the title's end coordinate,
            // getX + titleWidth. For example, 100 + 20 - 30 gives 90.
            short x = (short) ((short) (CityController.getX((Frame) selected.slots[20]) + titleWidth) - maxWidth);
            CityLogic.setSize(maxWidth, CityController.getFrameHeight((Frame) selected.slots[20]),
                    (Frame) selected.slots[20]);
            CityController.setPosition(x,
                    CityLogic.getY((Frame) selected.slots[20]), (Frame) selected.slots[20]);
            // The label is centred within maxWidth. With a span of 30 and a label width of 20, the
            // offset is (30 - 20) / 2 = 5.
            CityController.setPosition((short) (x + (maxWidth - CityLogic.getWidth(labelA)) / 2),
                    CityLogic.getY(labelA), labelA);
            CityController.setPosition((short) (x + (maxWidth - CityLogic.getWidth(labelC)) / 2),
                    CityLogic.getY(labelC), labelC);
            CityController.setActive(false, labelB);
            CityController.setActive(true, labelA);
            CityController.setActive(true, labelC);
            CityController.setActive(true, (Frame) selected.slots[20]);
            CityController.setPanelText(new Frame(CityController.getDescriptionText(typeId, catalog), 11), selected);
            ((short[]) frame.slots[3])[ 0 ] = (short) (-1);
        }

    }

    /**
     * Reads the state of dst from the stream in src, using dst.kind to choose the layout. The read
     * order inside each case must match the stream order exactly, so reordering any call would
     * shift all later fields.
     */
    public static void readState(Frame src, Frame dst) {
        switch (dst.kind) {
            case 4 : {
                CityController.readBounds(src, dst);
                // Boolean flags are stored as shorts, 1 or 0.
                CityLogic.setShort(1, (short) (CityController.readBoolean(src) ? 1 : 0), dst);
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
                Table value = ((Table) CityController.readValue((byte) -59, true, false, src));
                dst.slots[5] = value;
                int offset = CityController.readIntFromBytes(src);
                ((int[]) dst.slots[4])[0] = offset;
                // Uses the int that was just read as the animation frame.
                CityController.updateAnimFrame(((int[]) dst.slots[4])[0], dst);
                return;
            }
            case 137 : {
                CityLogic.readBaseFields(src, dst);
                Frame controlName = (Frame) CityController.readValue((byte) -60, true, false, src);
                dst.slots[5] = controlName;
                CityLogic.setShort(5, (short) (CityController.readBoolean(src) ? 1 : 0), dst);
                CityLogic.setShort(7, (short) (CityController.readBoolean(src) ? 1 : 0), dst);
                CityLogic.setShort(6, (short) (CityController.readBoolean(src) ? 1 : 0), dst);
                // Slot 9 is read before slot 8, and slot 7 before slot 6, to match the stream
                // order. These calls must not be sorted into slot order.
                CityLogic.setShort(9, (short) CityController.readByte(src), dst);
                CityLogic.setShort(8, (short) CityController.readByte(src), dst);
                break;
            }

            case 145 : {
                byte[] bytes = null;
                int length = 0;
                int[] values = null;
                int pos = 0;
                CityController.setIntArray0(0, CityController.readIntFromBytes(src), dst);
                length = CityLogic.getInt(0, dst);
                // The element count comes from the stream through setIntArray0 and getInt, and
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
                int value = CityController.readIntFromBytes(src);
                CityLogic.setShort(8, (short) (CityController.readBoolean(src) ? 1 : 0), dst);
                CityLogic.setShort(7, (short) (CityController.readBoolean(src) ? 1 : 0), dst);
                // A negative value means no flag is set, so selectIndex is skipped.
                if (value >= 0) {
                    CityController.selectIndex(value, dst);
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
                CityLogic.setShort(2, (short) CityController.readByte(src), dst);
                // This short is read only to advance the stream, and its value is discarded.
                CityLogic.readShort(src);
                CityLogic.setShort(1, (short) (CityController.readBoolean(src) ? 1 : 0), dst);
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
                CityLogic.readBaseFields(src, dst);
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

            // The screen manager takes application commands and screen ids.
            case 29 :
            case 48 : {
                return handleEvent(keyCode, frame);
            }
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
                // Keys -82 and -92 are remapped through getSelectedCommand before lookup. The unmapped
                // code is still used further down to decide the side effects.
                if (keyCode == -82) {
                    mappedKey = CityController.getSelectedCommand(2, frame);
                }
                if (keyCode == -92) {
                    mappedKey = CityController.getSelectedCommand(3, frame);
                }
                handled = CityController.runGameCommand(mappedKey);
                Frame dialog = CityLogic.getAudioSettings(CityLogic.getCityRoot());
                if (keyCode == -82) {

                    // A mapped result of -83 plays a sound, and any other result releases the
                    // dialog.
                    if (mappedKey == -83) {
                        CityController.playSound((byte) 1, false, dialog);
                    } else {
                        CityController.releaseSound(dialog);
                    }

                }
                if ((keyCode == -92) && (mappedKey == -93)) {
                    if (CityController.isVibrationOn(dialog)) {
                        CityController.alertVibrate(700, getAuxFrame());
                    }
                }

                return handled;

            }

            case 121 : {
                handled = false;
                if (keyCode == 16) {
                    Frame dialog = CityController.getChild2c(CityController.getChild16(getCityRoot()));
                    if (showsTypeList(frame)) {
                        boolean needsUpdate = false;
                        // When there are links, the handlers run only if the dialog is first-ready
                        // and blocked. Without links, they always run.
                        if (isSatisfied(dialog)) {
                            if (CityController.isBlocked(dialog)) {
                                Frame dial = CityLogic.getFirst((Frame) dialog.slots[2]);
                                if (CityController.isFlagSet(dial)) {
                                    Frame tile = CityController.getChild2b(dialog);
                                    // The negated total is added to the dialog, which reduces the
                                    // capped value by the tile's total.
                                    CityController.addCapped(
                                            -CityController.computeTotal(tile),
                                            dialog);
                                }
                                needsUpdate = true;
                            }
                        }
                        if (needsUpdate) {
                            // Cases 8 and 9 bracket resetFlags, and they must stay in this order
                            // around it.
                            CityController.runViewAction((byte) 8, (Frame) frame.slots[1]);
                            CityController.resetFlags(frame);
                            CityController.runViewAction((byte) 9, (Frame) frame.slots[1]);
                        }
                    } else {
                        CityController.runViewAction((byte) 8, (Frame) frame.slots[1]);
                        CityController.resetFlags(frame);
                        CityController.runViewAction((byte) 9, (Frame) frame.slots[1]);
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
                    CityController.runGameCommand(keyCode);
                    handled |= CityController.runGameCommand(-106);
                }
                handled = (handled || CityController.runGameCommand(keyCode));
                return handled;
            }
            case 127 : {
                handled = false;
                // Child panels in slots 10 and 16 get the key first. This frame's own handling
                // runs only if neither consumes it.
                if (frame.slots[10] == null) {
                } else if (handleKey(keyCode, (Frame) frame.slots[10])) {
                    handled = true;
                }

                if (!handled) {
                    if ((frame.slots[16] == null)) {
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
                            CityController.demolishAtCursor(dial);
                            break;
                        }
                        case 18 : {
                            CityController.closePanel(true, frame);
                            CityController.runViewAction((byte) 1, frame);
                            break;
                        }
                        case 19 : {
                            CityController.closePanel(true, frame);
                            CityController.setIntArray0(4, 22, frame);
                            CityController.setActive(true, (Frame) frame.slots[18]);
                            frame.flag = 1;
                            break;
                        }
                        case 20 : {
                            CityController.closePanel(false, frame);
                            Frame selected = CityLogic.getNext((Frame) frame.slots[14]);
                            selected = CityLogic.getLinked(selected);
                            short index = CityController.getBuildingType(CityController.getChild2b(selected));
                            dial = CityLogic.getFirst(dial);
                            // The index is searched in two different child lists, one for the type
                            // applied to the dial and one for the root slot-9 entry that is
                            // zeroed. The two indices can differ.
                            byte category = (byte) CityLogic.findCategory(index, 0, CityLogic.getFirst(CityController.getChild16(getCityRoot())));
                            CityLogic.selectCategory(category, dial);
                            dial.flag = 1;
                            dial.state = index;
                            CityLogic.refresh(dial);
                            byte savedSlot = (byte) CityLogic.findCategory(index, 0, CityLogic.getFirst(((Frame) frame.slots[14])));
                            ((int[]) CityLogic.getRootChild(getCityRoot()).slots[9])[ savedSlot ] = 0;
                            CityLogic.createPopup((byte) 0, null, frame);
                            CityController.updateSoftKeys(frame);
                            break;
                        }
                        case 22 : {
                            frame.state = 0;
                            Frame upgradeBtn = CityController.getChild2c(CityController.getChild16(getCityRoot()));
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
                            if (!isSatisfied((Frame) frame.slots[13])) {
                                handled = true;
                            }

                            break;
                        }

                    }

                }

                // Even when the switch did not consume the key, an entry in the global table still
                // reports it as handled.
                if (!handled && !CityController.runGameCommand(keyCode)) {
                    return false;
                }
                return true;
            }
            default : {
                return CityController.runGameCommand(keyCode);
            }

        }
    }

	
	public static void buildLayout(Frame frame) {
	        if (frame.slots[1] != null && CityLogic.getInt(0, frame) > 0) {
	            if (frame.slots[5] != null) {
	                Frame holder = (Frame)frame.slots[1];
	                Frame text = (Frame)frame.slots[5];
	                Frame2 font = (Frame2)frame.slots[2];
	                Frame child = ((Frame[])holder.slots[0])[0];
	                // Only a kind-28 child is rebuilt. Any other kind leaves the layout unchanged.
	                if (child.kind != 28) {
	                    return;
	                }
	                Frame box = new Frame(CityLogic.getParent(child), 55);
	                CityLogic.initRect((short)4, (short)5, (short)86, (short)12, box);
	                CityLogic.setShort(1, (short)1, box);
	                CityController.clearRefs(child);
	                Frame label = new Frame(box, font, text, (short)0, (short)0, (short)86, (short)12, (byte)1);
	                child.slots[5] = label;
	                CityController.rebuildRegion((Frame)child.slots[5], child);
	                return;
	            }
	            else {
	                Frame holder = (Frame)frame.slots[1];
	                Frame[] items = (Frame[])frame.slots[6];
	                int count = CityLogic.getInt(0, frame);
	                Frame2 font = (Frame2)frame.slots[2];
	                Frame head = (Frame)frame.slots[4];
	                int itemCode = CityLogic.getInt(1, frame);
	                Frame child = ((Frame[])holder.slots[0])[0];
	                if (child.kind != 28) {
	                    return;
	                }
	                CityController.clearRefs(child);
	                child.slots[4] = head;
	                Frame list = (Frame)child.slots[4];
	                CityController.setIntArray5(0, count, list);
	                // The new child array is sized from index 0 just after it was set to count,
	                // while index 1 still holds the old count.
	                Frame[] kept = new Frame[CityController.getIntArray5(0, list)];
	                int keep;
	                // Only min(new count, old count) entries are copied, so shrinking drops the
	                // tail and growing leaves the new places null until the loop below fills them.
	                if (CityController.getIntArray5(0, list) < CityController.getIntArray5(1, list)) {
	                    keep = CityController.getIntArray5(0, list);
	                }
	                else {
	                    keep = CityController.getIntArray5(1, list);
	                }
	                // keep the entries that fit into the resized child list
	                for (int i = 0; i < keep; ++i) {
	                    kept[i] = ((Frame[])list.slots[6])[i];
	                }
	                list.slots[6] = kept;
	                // Index 1 is brought up to the new count only after the copy, because the copy
	                // needs the old count from it.
	                CityController.setIntArray5(1, count, (Frame)child.slots[4]);
	                for (int j = 0; j < count; ++j) {
	                    Frame row = new Frame(137);
	                    CityLogic.setActiveState(true, row);
	                    CityLogic.setSize((short)60, (short)12, row);
	                    CityController.setCommand((byte)itemCode, row);
	                    CityLogic.setShort(2, (short)3, row);
	                    Frame rowBox = new Frame(row, 55);
	                    CityLogic.initRect((short)0, (short)0, (short)60, (short)12, rowBox);
	                    CityLogic.setShort(1, (short)1, rowBox);
	                    new Frame(rowBox, font, new Frame(items[j], 11), (short)0, (short)0, (short)60, (short)12, (byte)1);
	                    setChild(j, row, (Frame)child.slots[4]);
	                }
	                CityController.setOwner((Frame)child.slots[4], new Frame(23));
	            }
	        }
	    }
	public static void updateState(byte level, Frame month) {
        month.level = level;
        switch (level) {
            case 0: {
                return;
            }
            case 1: {
                Frame events = (Frame)month.slots[3];
                Frame currentRoot = getCityRoot();
                if (events.flag == 0) {
                    short forced = ((Frame[])currentRoot.slots[13])[4].flag;
                    if (forced != 0 || randomRange((short)1, (short)100) <= 20) {
                        int chance;
                        if (forced != 0) {
                            chance = 100;
                        }
                        else {
                            chance = 50;
                        }
                        // The counter counts down to the next pick; when the slot-13 flag is set,
                        // it is forced to -1 so the pick below can happen at once, and the pick
                        // chance becomes 100% instead of 50%.
                        CityController.setIntArray0(0, (forced != 0) ? -1 : CityLogic.getInt(0, events) - 1, events);
                        if (CityLogic.getInt(1, events) > 0 && CityLogic.getInt(0, events) <= 0 && randomRange((short)1, (short)100) <= chance) {
                            events.flag = 1;
                            // Picks a random entry from the first getInt(1) bytes, moves the
                            // entries after it down, marks the freed last place 2 and then lowers
                            // that count by one.
                            int pick = randomRange((short)0, (short)(CityLogic.getInt(1, events) - 1));
                            byte chosen = ((byte[])events.slots[1])[pick];
                            int next = pick + 1;
                            for (; pick < CityLogic.getInt(1, events) - 1; pick++) {
                                ((byte[])events.slots[1])[pick] = ((byte[])events.slots[1])[next++];
                            }
                            ((byte[])events.slots[1])[CityLogic.getInt(1, events) - 1] = 2;
                            CityController.setIntArray0(1, CityLogic.getInt(1, events) - 1, events);
                            events.level = chosen;
                        }
                        else {
                            events.level = (byte)randomRange((short)0, (short)0);
                        }
                    }
                }
                else {
                    events.flag = 0;
                    // Level 2 means nothing is pending, so no disaster frame is created for it.
                    // Any other level is started as a disaster and remembered in mode before the
                    // level is reset to 2.
                    if ((byte)events.level != 2) {
                        Frame disaster = new Frame((byte)events.level, 83);
                        events.slots[2] = disaster;
                        CityLogic.updateDisaster((Frame)events.slots[2]);
                        events.mode = (byte)events.level;
                        events.level = 2;
                    }
                    CityController.getChild2c(CityController.getChild16(getCityRoot())).flag = 1;
                    CityController.setIntArray0(0, 7, events);
                }
                // Both active branches end by dropping back to level 0 once their step is done.
                CityLogic.updateState((byte)0, month);
                return;
            }
            case 2: {
                CityLogic.updateState((byte)0, month);
                break;
            }
        }
    }
	public static void processRoute(Link link) {
	        byte routeType;
	        if (link.home == null) {
	            routeType = 4;
	        }
	        else {
	            routeType = CityLogic.getLevelClass(link.home);
	        }
	        boolean sourceIsType2 = routeType == 2;
	        int base;
	        if (link.work != null) {
	        	if(CityController.testBit(24, link.flags))
	        		base = 1;
	        	else
	        		base = 2;
	        }
	        else {
	            base = 3;
	        }
	        // The number of attempts is a base of 1-3, set by the link's ends, plus a level looked
	        // up from the city state.
	        int attempts = base + lookupLevel((byte)6, CityLogic.getNext(CityController.getChild2c(CityController.getChild16(getCityRoot()))));
	        Frame processed = null;
	        for (int i = 0; i < attempts; ++i) {
	            Frame found = null;
	            Frame pool = getFirst(CityController.getChild2b(CityController.getChild2c(CityController.getChild16(getCityRoot()))));
	            int start = 0;
	            if (((short[])pool.slots[4])[1] > 0) {
	                // Random start index, so the same first free candidate is not always picked.
	                // The modulo in the scan wraps it round to cover every candidate exactly once.
	                start = randomRange((short)0, (short)(((short[])pool.slots[4])[1] - 1));
	            }
	            // scan the candidates starting at a random offset
	            for (int j = 0; j < ((short[])pool.slots[4])[1]; ++j) {
	                Frame candidate = ((Frame[][])pool.slots[3])[1][(j + start) % ((short[])pool.slots[4])[1]];
	                // A candidate qualifies when its first short is 0, it is open, its count is
	                // under its cost, and, unless the source route type is 2, its own route type
	                // is not 2.
	                if (((short[])candidate.slots[4])[0] == 0 && isOpen(candidate) && (sourceIsType2 || 2 != CityLogic.getLevelClass(candidate)) && CityController.getCountValue(candidate) < CityController.getCapacity(candidate)) {
	                    found = candidate;
	                    break;
	                }
	            }
	            if (found == null) {
	                continue;
	            }
	            // The first candidate taken heads a chain built through slot 5. Each later one is
	            // linked in right after the head, so clearStats receives the whole chain once.
	            if (processed == null) {
	                processed = found;
	                CityController.recordVisit(found);
	            }
	            else {
	                CityController.recordVisit(found);
	                found.slots[5] = processed.slots[5];
	                processed.slots[5] = found;
	            }
	            int score = computeScore(found);
	            if (isCapped(found)) {
	                byte grade = (byte)score;
	                // 16.16 fixed-point factor: 3/4, 1/2 or 1/4 of the amount
	                int factor;
	                if (1 == grade) {
	                    factor = 49152;
	                }
	                else if (2 == grade) {
	                    factor = 32768;
	                }
	                else if (3 == grade) {
	                    factor = 16384;
	                }
	                else {
	                    factor = 0;
	                }
	                // The amount is scaled in 16.16 fixed point. Example: amount 200 with score 2
	                // gives 32768*200>>16 = 100. Any other score sets the amount to 0. Large
	                // amounts can overflow the int product before the shift.
	                link.amount = factor * link.amount >> 16;
	                int hasWork;
	                if (link.work != null) {
	                    hasWork = 1;
	                }
	                else {
	                    hasWork = 0;
	                }
	                if (hasWork == 0) {
	                    CityController.clampValue(link);
	                }
	                if (link.home == null) {
	                	capHomelessMood(link);
	                }
	            }
	            else {
	                adjustValue(score, link);
	            }
	        }
	        if (processed != null) {
	            CityController.clearStats(processed);
	        }
	        
	    }
	private static boolean dispatchEvent(Frame source, int event, int arg, Frame screen) {
	        switch (screen.kind) {
	            default: {
	                return false;
	            }
	            case 7:
	            case 8:
	            case 50:
	            case 51:
	            case 73:
	            case 104:
	            case 106:
	            case 115:
	            case 124:
	            case 159: {
	                return dispatchEvent(source, event, arg, (Frame)screen.slots[5]);
	            }
	            case 18:
	            case 22:
	            case 37:
	            case 44:
	            case 52:
	            case 54:
	            case 76:
	            case 78:
	            case 90:
	            case 95:
	            case 97:
	            case 107:
	            case 127:
	            case 130:
	            case 132:
	            case 141:
	            case 142:
	            case 146:
	            case 147:
	            case 153:
	            case 2: {
	                return handleAction(source, event, arg, screen);
	            }
	            case 35: {
	                // The rule in slot 10 is tried first, and the generic action runs only if
	                // there is no rule or it does not apply.
	                if (screen.slots[10] != null && CityController.handleEvent(source, event, arg, (Frame)screen.slots[10]) || handleAction(source, event, arg, screen)) {
	                    return true;
	                }
	                return false;
	            }
	            case 88:
	            case 144: {
	                if (screen.slots[9] != null && CityController.handleEvent(source, event, arg, (Frame)screen.slots[9]) || handleAction(source, event, arg, screen)) {
	                    return true;
	                }
	                return false;
	            }
	            case 56:
	            case 62:
	            case 125:
	            case 155:
	            case 164: {
	                int i = 0;
	                int n3 = 0;
	                Object obj = null;
	                int n4 = 0;
	                if (dispatchEvent(source, event, arg, (Frame)screen.slots[5])) {
	                    return true;
	                }
	                return false;
	            }
	            case 123: {
	                boolean handled = false;
	                // Only the -110 code on this kind closes the application.
	                if (event == -110) {
	                    CityController.sendExitEventOnce();
	                	CityController.exitApp(city);
	                    handled = true;
	                }
	                return handled;
	            }
	            case 169: {
	                if (screen.slots[9] != null && CityController.handleEvent(source, event, arg, (Frame)screen.slots[9]) || handleAction(source, event, arg, screen)) {
	                    return true;
	                }
	                return false;
	            }
	            case 121: {
	                if (event == -127 && 1 == arg && CityController.isEnabled(screen) && showsTypeList(screen)) {
	                    int selected = CityController.getIntArray5(2, (Frame)getParent(screen).slots[18]);
	                    short unitType = ((short[])((Frame)screen.slots[4]).slots[1])[selected];
	                    Frame dial = (Frame)screen.slots[6];
	                    if (!CityController.isFlagSet(dial)) {
	                        byte savedSlot = CityController.getLevelByte(dial);
	                        ((int[])getRootChild(getCityRoot()).slots[9])[savedSlot] = selected;
	                    }
	                    if (unitType != ((short[])screen.slots[3])[0]) {
	                        CityController.showUnit(unitType, screen);
	                    }
	                    int n6 = 0;
	                }
	                return false;
	            }
	        }
	    }
    public static boolean handleEvent(int code, Frame manager) {
        boolean screenClosed = true;
        Frame screens = (Frame)manager.slots[1];
        // Code -97 is handled only here. Every other code first goes to the screen switch and
        // then, if still unhandled, to the root-level commands.
        if (code == -97) {
            Frame top = CityController.getChild2(screens);
            if (top != null) {
            	CityController.disposeNode(top);
            }
            boolean added = false;
            Frame stack = (Frame)manager.slots[1];
            Frame newTop = CityController.getChild2(stack);
            if (newTop != null && typeOf(newTop) == 22) {
                appendChild(CityController.createScreen(-11, manager), stack);
                added = true;
            }
            if (added) {
            	CityController.attachChild(CityController.getChild2(screens), (Frame)manager.slots[2]);
            }
        }
        else {
            screenClosed = false;
        }
        boolean result = screenClosed;
        if (!screenClosed) {
            boolean handled = true;
            Frame stack = (Frame)manager.slots[1];
            switch (code) {
                case -106: {
                	refreshChild(manager);
                    break;
                }
                case -105: {
                    // The list ends at 0, so a zero screen id must stay last.
                    int[] screenIds = { -9, -8, 2, -5, 0 };
                    int k = 0;
                    while (screenIds[k] != 0) {
                        Frame screen = CityController.createScreen(screenIds[k], manager);
                        if (screen != null) {
                        	appendChild(screen, (Frame)manager.slots[1]);
                        }
                        ++k;
                    }
                	CityController.attachChild(CityController.getChild2((Frame)manager.slots[1]), (Frame)manager.slots[2]);
                    break;
                }
                case -104: {
                    // Removes at least one child, then keeps removing until none are left, before
                    // the new screen is loaded.
                    do {
                    	removeLast(stack);
                    } while (CityController.getChild2(stack) != null);
                    CityController.pushScreen(CityController.createScreen(-10, manager), manager);
                    break;
                }
                case -103: {
                    do {
                    	removeLast(stack);
                    } while (CityController.getChild2(stack) != null);
                    CityController.pushScreen(CityController.createScreen(-9, manager), manager);
                    break;
                }
                case -101: {
                    Frame top = CityController.getChild2((Frame)manager.slots[1]);
                    if (top != null) {
                    	CityController.attachChild(top, (Frame)manager.slots[2]);
                    }
                    break;
                }
                case -96: {
                	refreshChild(manager);
                    break;
                }
                default: {
                    Frame screen = CityController.createScreen(code, manager);
                    if (screen != null) {
                    	CityController.pushScreen(screen, manager);
                        break;
                    }
                    handled = false;
                    break;
                }
            }
            result = handled;
        }
        if (!result) {
            Frame currentRoot = getCityRoot();
            Frame child5 = CityController.getChild16(currentRoot);
            Frame child6 = CityController.getChild22(currentRoot);
            boolean handled = true;
            switch (code) {
                case -99: {
                	CityController.saveGame(currentRoot);
                	CityController.handleCommand(-103, manager);
                    break;
                }
                case -95: {
                    if (getPrimaryValue((Frame)currentRoot.slots[10]) == 1 && child5 != null) {
                    	applySelection(child5);
                    }
                	CityController.sendExitEventOnce();
                	CityController.exitApp(city);
                    break;
                }
                case -94: {
                	setVibrationOn(false, child6);
                    break;
                }
                case -93: {
                	setVibrationOn(true, child6);
                    break;
                }
                case -84: {
                	setSoundOn(false, child6);
                    break;
                }
                case -83: {
                	setSoundOn(true, child6);
                    break;
                }
                default: {
                    handled = false;
                    break;
                }
            }
            result = handled;
        }
        return result;
    }
	private static void updateStats(Frame state) {
        int changed = 0;
        for (int i = 0; i <= 4; ++i) {
            int score = computeScore((byte)i, CityController.getChild2c(CityController.getChild16(getCityRoot())));
            if (score != ((int[])state.slots[3])[i]) {
                Frame display = (Frame)state.slots[1];
                CityController.setChildAnimFrame((byte)i, findThresholdIndex(((Frame[])display.slots[9])[0], score), display);
                ((int[])state.slots[3])[i] = score;
                changed = 1;
            }
        }
        if (changed != 0) {
        	CityController.deactivate(state);
        }
        changed = 0;
        Frame owner = CityController.getChild2c(CityController.getChild16(getCityRoot()));
        int slot5Score = computeScore((byte)5, owner);
        int slot5Changed = (slot5Score != ((int[])state.slots[3])[5]) ? 1 : 0;
        if (slot5Changed != 0) {
        	CityController.setNumberLabel(slot5Score, (Frame)state.slots[1]);
            ((int[])state.slots[3])[5] = slot5Score;
        }
        int slot6Score = computeScore((byte)6, owner);
        if (slot5Changed != 0 || slot6Score != ((int[])state.slots[3])[6]) {
            Frame display = (Frame)state.slots[1];
            // Guards against dividing by zero when the slot-5 score is 0.
            int ratio = (slot5Score == 0) ? 0 : (slot6Score / slot5Score);
            CityController.setChildAnimFrame(CityController.getIntArray6(3, display), findThresholdIndex(((Frame[])display.slots[9])[1], ratio), display);
            ((int[])state.slots[3])[6] = slot6Score;
            changed = 1;
        }
        for (int j = 7; j <= 9; ++j) {
            int score = computeScore((byte)j, owner);
            // These values are also resent when the slot-5 score changed or is 0, and they are
            // shown as 0 unless that score is positive.
            if (slot5Changed != 0 || score != ((int[])state.slots[3])[j] || slot5Score == 0) {
                if (slot5Score > 0) {
                	CityController.setPercentLabel((byte)(j - 5), score, (Frame)state.slots[1]);
                }
                else {
                	CityController.setPercentLabel((byte)(j - 5), 0, (Frame)state.slots[1]);
                }
                ((int[])state.slots[3])[j] = score;
                changed = 1;
            }
        }
        if (changed != 0) {
        	CityController.deactivate(state);
        }
        int value = getInt(1, CityController.findLeaf(CityController.getChild2c(CityController.getChild16(getCityRoot()))));
        // The value is clamped to the range -100..100 before it is compared and stored.
        if (value < -100) {
            value = -100;
        }
        else if (value > 100) {
            value = 100;
        }
        if (value != CityLogic.getInt(0, state)) {
        	CityLogic.updateSlot(value, (Frame)state.slots[1]);
        	CityController.setIntArray0(0, value, state);
        	CityController.deactivate(state);
        }
    }
	public static void resume(Frame resource) {
	    Frame source = (Frame)resource.slots[1];
	    CityController.initTable(source);
	    
	    Frame stream = (Frame)source.slots[0];
	    if ((byte)resource.flag == 1) {
	        CityLogic.seekTo(((int[])source.slots[2])[resource.mode], stream);
	    }
	    resource.slots[2] = stream;
	    if ((byte)resource.flag == 1) {
	        int nextFlag;
	        if (CityController.isReady(resource)) {
	            nextFlag = 2;
	        }
	        else {
	            nextFlag = 3;
	        }
	        resource.flag = (short)nextFlag;
	    }
	    int count = 0;
	    // Flags act as steps that run in order (1→2/3, 3→4, 4→6), and each finished step moves the
	    // flag on so the next one runs on the same call.
	    if ((byte)resource.flag == 3) {
	        int skipCount = CityController.readIntFromBytes(resource);
	        for (int i = 0; i < skipCount; ++i) {
	        	skipInt(resource);
	        }
	        count = CityController.readIntFromBytes(resource);
	        CityController.setIntArray0(3, count, resource);
	        resource.slots[4] = new Object[count];
	        CityController.setIntArray0(4, CityController.readIntFromBytes(resource), resource);
	        resource.slots[5] = new Object[CityLogic.getInt(4, resource)];
	        CityController.setIntArray0(2, 0, resource);
	        CityController.setIntArray0(0, 0, resource);
	        resource.flag = 4;
	    }
	    if ((byte)resource.flag == 4) {
	        // The loop goes on from the index saved in value 0, so a read that was cut short can
	        // continue. count is set only in the flag-3 step, so when this step starts at flag
	        // 4 the loop does nothing.
	        while (CityLogic.getInt(0, resource) < count) {
	            ((Object[])resource.slots[4])[CityLogic.getInt(0, resource)] = CityController.readValue((byte)0, true, true, resource);
	            CityController.setIntArray0(0, CityLogic.getInt(0, resource) + 1, resource);
	        }
	        CityController.setIntArray0(1, 0, resource);
	        resource.slots[5] = null;
	        resource.flag = 6;
	    }
	    resource.slots[2] = null;
	    if (CityLogic.lowMemory) {
	        Runtime.getRuntime().gc();
	    }
	}
	
	public static void centerOn(int col, int row, int size, boolean immediate, Frame view) {
        int leftX = CityController.cellScreenX(col - (size - 1), row + 1);
        int topY = cellOffset(col - (size - 1), row - size + 1);
        int rightX = CityController.cellScreenX(col + 1, row - size + 1);
        int bottomY = cellOffset(col + 1, row + 1);
        // Pixel point midway between the two horizontal corners, moved left by 64 and shifted into
        // 16.16 fixed point, so it is the view offset that centres the area. Example: leftX=100,
        // rightX=200 gives (150-64)<<16.
        int offsetX = leftX + (rightX - leftX) / 2 - 64 << 16;
        // Same for the vertical corners, shifted up by a further 31+12 pixels and stored in 16.16
        // fixed point like offsetX.
        int offsetY = topY + (bottomY - topY) / 2 - 31 - 12 << 16;
        // only scroll when the area is not already well inside the visible region
        boolean scroll;
        // Only a kind-80 frame can skip scrolling. Any other kind always scrolls.
        if (view.kind != 80) {
            scroll = true;
        }
        else if (rightX - CityController.getExtent(view) < 124 && leftX - CityController.getExtent(view) > 4
                && bottomY - CityController.getWidthWithOffset(view) < CityController.getEnd((Frame)view.slots[1]) - 4
                && topY - CityController.getWidthWithOffset(view) > getY((Frame)view.slots[1]) + 4) {
            scroll = false;
        }
        else {
            scroll = true;
        }
        // With immediate set the offset jumps straight to the centred position and the visibility
        // test is ignored.
        if (immediate) {
        	CityController.setIntArray0(0, offsetX, view);
        	CityController.setIntArray0(1, offsetY, view);
            return;
        }
        if (scroll) {
        	// A non-immediate scroll only moves the target halfway from the current offset.
        	// Example: current 0, goal 100<<16 gives a target of 50<<16. Mode 1 then carries the
        	// movement on.
        	CityController.setIntArray0(2, CityLogic.getInt(0, view) + (offsetX - CityLogic.getInt(0, view) >> 1), view);
        	CityController.setIntArray0(3, CityLogic.getInt(1, view) + (offsetY - CityLogic.getInt(1, view) >> 1), view);
        	CityController.setMode((byte)1, view);
        }
    }
	
	private static void layoutSlots(Frame list, Frame text, boolean withFooter, Frame marker) {
        Frame panel = CityController.getNodeAt(0, list);
        Frame footer = CityController.getNodeAt(1, list);
        Frame textBox = ((Frame[])list.slots[6])[0];
        CityController.updateChain(panel, textBox);
        CityLogic.setLabelText(text, textBox);
        CityLogic.setSize(CityLogic.getWidth(list), CityController.getFrameHeight(list), textBox);
        if (marker.kind != 136) {
            short width = CityLogic.getWidth(list);
            short height = CityController.getFrameHeight(list);
            short footerHeight = CityController.getFrameHeight(footer);
            // Room for rows is the frame height minus the footer when withFooter is set. The row count
            // is the integer quotient of that by the row height.
            int room = height - (withFooter ? footerHeight : 0);
            int rowHeight = CityController.getFirstValue((Frame2)textBox.slots[3]);
            int rows = room / rowHeight;
            short lineCount = CityController.getShortArray0(4, textBox);
            CityLogic.setSize(width, (short)(lineCount * rowHeight), textBox);
            int overflow;
            // The flag is set when there are more entries than fit. The area is then cut to whole
            // rows and the footer is pinned to the bottom.
            if (lineCount > rows) {
                overflow = 1;
            }
            else {
                overflow = 0;
            }
            marker.flag = (short)overflow;
            if (marker.flag != 0) {
                if (!withFooter) {
                    rows = (room - footerHeight) / rowHeight;
                }
                room = rowHeight * rows;
                CityController.setPosition(CityController.getX(footer), (short)(height - footerHeight), footer);
            }
            CityLogic.setSize(width, (short)room, panel);
            CityController.updateScroll(list);
            return;
        }
        short width = CityLogic.getWidth(list);
        short height = CityController.getFrameHeight(list);
        short footerHeight = CityController.getFrameHeight(footer);
        int rowHeight = CityController.getFirstValue((Frame2)textBox.slots[3]);
        // Kind 136 keeps 44 pixels plus the gap between row and footer height, and one row less
        // fits.
        int room = height - (withFooter ? footerHeight : 0) - (44 + (rowHeight - footerHeight));
        int rows = room / rowHeight - 1;
        short lineCount = CityController.getShortArray0(4, textBox);
        CityLogic.setSize(width, (short)(lineCount * rowHeight), textBox);
        int overflow;
        if (lineCount > rows) {
            overflow = 1;
        }
        else {
            overflow = 0;
        }
        marker.flag = (short)overflow;
        int top = 22;
        if (marker.flag != 0) {
            if (!withFooter) {
                room -= footerHeight;
            }
            int fullRoom = room;
            room = rows * rowHeight;
            // The rounding space left by whole rows is split evenly above and below the list,
            // starting from the 22-pixel top margin.
            top = 22 + (fullRoom - room) / 2;
            CityController.setPosition(CityController.getX(footer), (short)(height - footerHeight - 2), footer);
        }
        CityController.setPosition(CityController.getX(panel), (short)(getY(panel) + top), panel);
        CityLogic.setSize(width, (short)room, panel);
        CityController.updateScroll(list);
    }

    /**
     * Prepares target as a record buffer; mode 0 reads and checks an existing record, modes 1 and
     * 2 make an empty buffer of header plus allocSize bytes for writing. Any other mode leaves
     * flag unchanged.
     */
    public static void loadRecord(Frame root, byte mode, int allocSize, boolean writeOnly, Frame target) {
        target.slots[2] = new byte[4];

        target.mode = mode;

        CityController.setIntArray0(3, -1, target);

        Frame name = new Frame(root, 11);

        target.slots[3] = name;

        switch ((byte)target.mode) {
            case 0:
                // A negative size in slot 3 means the size is unknown; it is then taken from the
                // last record in the store, and stays 0 if the store cannot be opened or is empty.
                if (getInt(3, target) < 0) {
                    Frame storeName = (Frame) target.slots[3];
                    int size = 0;
                    RecordStore store = null;

                    try {
                        // The store is opened with create set to true, so a missing store is
                        // created empty rather than failing.
                        store = RecordStore.openRecordStore(CityController.toText(storeName), true);
                        int lastId = store.getNextRecordID() - 1;
                        size = store.getRecordSize(lastId);
                    } catch (Throwable th) {
                    }

                    // Closing is attempted even when reading the size failed, and a failure to
                    // close is ignored.
                    try {
                        if (store != null) {
                            store.closeRecordStore();
                        }
                    } catch (Throwable th) {
                    }

                    CityController.setIntArray0(3, size, target);
                }

                CityController.setIntArray0(0, getInt(3, target), target);

                // This buffer is replaced straight away by the result of readWriteRecord; only the
                // size recorded in slot 0 carries over.
                byte[] buffer = new byte[getInt(0, target)];

                target.slots[1] = buffer;

                target.slots[1] = CityController.readWriteRecord((Frame) target.slots[3], null, 0, false);

                int read = 1;

                // A null read marks the record as failed with flag 0, without touching the length
                // slots.
                if ((byte[]) target.slots[1] == null) {
                    read = -1;
                } else {
                    // After a good read, total length (0), size (3) and read limit (2) all become
                    // the actual record length, and the cursor (1) is placed just past the header.
                    CityController.setIntArray0(0, ((byte[])target.slots[1]).length, target);

                    CityController.setIntArray0(3, getInt(0,target), target);

                    CityController.setIntArray0(2, read = getInt(0,target), target);

                    CityController.setIntArray0(1, getHeaderLength(), target);
                }

                if (read == -1) {
                    target.flag = 0;
                    break;
                }

                int ok = 0;

                // A CRC is only computed when the record is longer than the header; otherwise flag
                // stays 0 and the record counts as invalid.
                if (getInt(3, target) > getHeaderLength()) {
                    // The checksum covers the payload after the header, from the header length to
                    // the read length in slot 2.
                    int crc = (int) crc32((byte[]) target.slots[1], getHeaderLength(), getInt(2, target) - getHeaderLength());

                    // The cursor in slot 1 is rewound to 0 so the stored checksum is read from the
                    // header, then restored to the header length so later reads start at the
                    // payload.
                    CityController.setIntArray0(1, 0, target);

                    int storedCrc = CityController.readIntFromBytes(target);

                    CityController.setIntArray0(1, getHeaderLength(), target);

                    ok = crc == storedCrc ? 1 : 0;
                }

                target.flag = (short) ok;
                break;

            case 1:
            case 2:
                int headerLength = getHeaderLength();

                // Room for the header is reserved in front of the payload, so for a header of 8
                // and allocSize 100 the buffer is 108 bytes.
                CityController.setIntArray0(0, headerLength + allocSize, target);

                byte[] data = new byte[getInt(0, target)];

                target.slots[1] = data;

                // Size, cursor and limit all start at the header length so writing starts at the
                // payload.
                CityController.setIntArray0(3, headerLength, target);
                CityController.setIntArray0(1, headerLength, target);
                CityController.setIntArray0(2, headerLength, target);

                target.flag = 1;
                break;
        }
    }

    /**
     * Shows or hides the two scroll arrows; for kind 148 they follow the current index against the
     * first and last enabled item, otherwise they follow the offsets of the scrolled panel.
     */
    public static void updateScrollArrows(Frame state) {
        if (state.kind != 148) {
            if (state.slots[7] != null && CityController.getIntArray5(1, state) > 0) {
                short[] window = new short[2];

                Frame child = (Frame) state.slots[9];

                Frame ctx = findFirstAvailable(state);

                computeOffsets(window, ctx, false, child);

                // A negative leading offset means content lies above the visible window, so the up
                // arrow is shown.
                boolean show = window[1] < 0;

                Frame up = (Frame) state.slots[8];

                setActiveState(show, up);

                child = (Frame) state.slots[9];

                ctx = findAvailable(state);

                computeOffsets(window, ctx, true, child);

                // A positive trailing offset means content lies below the window, so the down
                // arrow is shown.
                show = window[1] > 0;

                Frame down = (Frame) state.slots[7];

                setActiveState(show, down);
            }

            return;
        }

        if (state.slots[7] != null) {
            if (CityController.getShortArray0(7, state) == 0) {

                int cur = CityController.getIntArray5(2, state);
                int count = CityController.getIntArray5(1, state) - 1;

                int forward = -1;
                int backward = -1;

                // Scans from both ends at once for the first and last item whose field 5 is
                // non-zero; items with zero there count as disabled.
                for (int k = 0; k < CityController.getIntArray5(1, state); k++) {

                    if (forward == -1 && CityController.getShortArray0(5, ((Frame[])state.slots[6])[k]) != 0) {
                        forward = k;
                    }

                    int idx = count - k;

                    if (backward == -1 && CityController.getShortArray0(5, ((Frame[])state.slots[6])[idx]) != 0) {
                        backward = idx;
                    }

                    // The loop ends once either end is found, since the OR of the two is no longer
                    // -1; the other index may stay -1.
                    if ((forward | backward) != -1) {
                        break;
                    }
                }

                Frame top = (Frame) state.slots[7];
                setActiveState(cur < backward, top);

                Frame bottom = (Frame) state.slots[8];
                setActiveState(cur > forward, bottom);

            } else {
                setActiveState(true, (Frame) state.slots[7]);
                setActiveState(true, (Frame) state.slots[8]);
            }
        }
    }

    /**
     * Advances one animation step by delta and returns whether anything changed and needs a
     * redraw.
     */
    public static boolean tickAnimation(int delta, Frame state) {

        if (state.kind != 59) {
            boolean changed = false;

            if ((byte)state.flag != 0) {
                CityController.setIntArray0(0, getInt(2, state), state);
                CityController.setIntArray0(1, getInt(3, state), state);

                if (state.kind != 96) {
                    CityController.setMode((byte)0, state);
                } else {
                    state.flag = 0;
                }

                changed = true;
            }

            if (state.kind != 96 && (byte)state.level != 0) {
                if ((byte)state.level == 1) {
                    // Slot 6 is a countdown; each time it reaches zero a new offset from -8 to 8
                    // is picked for both axes and the countdown restarts at 50.
                    CityController.setIntArray0(6, getInt(6, state) - delta, state);

                    // Pick a new random offset once the countdown runs out
                    if (getInt(6, state) <= 0) {
                        CityController.setIntArray0(4, randomRange((short) -8, (short) 8), state);
                        CityController.setIntArray0(5, randomRange((short) -8, (short) 8), state);
                        CityController.setIntArray0(6, 50, state);
                    }
                }

                changed = true;
            }

            return changed;
        }

        boolean changed;

        // Flag 5 halts this animation.
        if ((byte)state.flag == 5) {
            changed = false;
        } else {
            // Slot 2 holds the time left until the next step; each 200 units spent moves the
            // cursor once, so a delta of 450 from 100 moves it three times and leaves 50.
            CityController.setIntArray0(2, getInt(2, state) - delta, state);

            changed = false;

            while (getInt(2, state) <= 0) {
                CityController.moveCursor((byte)state.flag, state);
                CityController.setIntArray0(2, getInt(2, state) + 200, state);
                changed = true;
            }
        }

        return changed;
    }

    /**
     * Builds the item for a menu type; unknown types return null. Types -17 and -16 make bounded
     * nodes that are set through temp.
     */
    public static Frame createDefault(int type, Frame parent) {
        Frame result = null;
        Frame temp = null;

        switch (type) {

            case -17:
                temp = new Frame(52);
                CityController.setBounds((byte) 15, 17, -100, -98, 50, temp);
                break;

            case -16:
                temp = new Frame(52);
                CityController.setBounds((byte) 14, 17, -99, -96, 49, temp);
                break;

            case -14:
                result = new Frame(146);
                CityController.setIntArray0(1, 13, result);
                result.mode = 7;
                break;

            case -13:
                result = new Frame(169);
                CityController.setIntArray0(1, 12, result);
                result.mode = 8;
                break;

            case -12:
                result = new Frame(false, 2);
                CityController.setIntArray0(1, 14, result);
                result.mode = 9;
                break;

            case -11:
                result = new Frame(76);
                CityController.setIntArray0(1, 15, result);
                result.mode = 10;
                break;

            case -10:
                result = new Frame(127);
                CityController.setIntArray0(1, 18, result);
                result.mode = 22;
                break;

            case -9:
                result = new Frame(141);
                CityController.setIntArray0(1, 11, result);
                result.mode = 6;
                break;

            case -8:
                result = new Frame(37);
                CityController.setIntArray0(1, 10, result);
                result.mode = 3;
                break;

            case 2:
                result = new Frame(3000, 142);
                CityController.setIntArray0(1, 22, result);
                result.mode = 2;
                break;
        }

        if (temp != null) {
            result = temp;
        }

        return result;
    }

    public static void buildAboutText(Frame state) {
        Frame target = new Frame(11);

        Frame appName = (Frame) CityController.getOrCreateAt(
                4,
                (Frame) state.slots[4]
        );

        loadFrom(appName, target);

        Frame versionKey = (Frame) CityController.getOrCreateAt(
                5,
                (Frame) state.slots[4]
        );

        loadFrom(versionKey, target);

        loadFrom(
                CityController.textFromString(" "),
                target
        );

        Frame dot = new Frame(
                CityController.textFromString("."),
                11
        );

        // The built version is formed from two numbers joined by dots.
        Frame part = new Frame(
                (byte) 1,
                11
        );

        loadFrom(dot, part);

        Frame value = new Frame(
                (byte) 14,
                11
        );

        loadFrom(value, part);

        loadFrom(dot, part);

        Frame shortValue = new Frame(
                (short) 10
        );

        loadFrom(shortValue, part);

        Frame versionText = new Frame(
                part,
                11
        );

        Frame propertyKey = CityController.textFromString("MIDlet-Version");

        String property = "NULL";

        try {
            // A missing app object gives a null pointer, which is caught so the text shows "NULL"
            // in place of the version.
            property = ((CityMIDlet) current.slots[5]).getAppProperty(CityController.toText(propertyKey));
        } catch (NullPointerException e) {
        }

        if (property == null) {
            property = "NULL";
        }

        // Mark the text when the built version differs from the declared one
        if (!CityController.sameBytes(versionText, new Frame(CityController.textFromString(property), 11))) {
            loadFrom(CityController.textFromString("-Error"), versionText);
        }

        loadFrom(
                versionText,
                target
        );

        loadFrom(
                CityController.textFromChar((byte) 13),
                target
        );

        loadFrom(
                CityController.textFromChar((byte) 13),
                target
        );

        Frame description = (Frame) CityController.getOrCreateAt(
                6,
                (Frame) state.slots[4]
        );

        loadFrom(description, target);

        Frame separator = (Frame) CityController.getOrCreateAt(
                7,
                (Frame) state.slots[4]
        );

        loadFrom(separator, target);

        layoutSlots(
                (Frame) state.slots[7],
                target,
                true,
                (Frame) state.slots[8]
        );
    }

    /**
     * Draws one map cell in isometric screen space; a column step moves 8 right and 2 down, a row
     * step 4 left and 8 down.
     */
    public static void drawCellAt(Frame out, Frame parent, Frame context) {

        Frame state;
        Table image;

        int rootX = CityController.getExtent((Frame) context.slots[4]);
        int rootY = CityController.getWidthWithOffset((Frame) context.slots[4]);

        int col = getState(parent);
        int row = CityController.getCellY(parent);

        int screenX = (col * 8) - (row * 4);

        state = (Frame) context.slots[3];

        short frameIndex = CityController.getBuildingType(parent);

        screenX -= rootX;
        // The fixed -41 and -141 shifts line up the cell origin with the sprite anchor.
        screenX -= 41;

        int screenY = (col * 2) + (row * 8);

        screenY -= rootY;
        screenY += -141;

        if (!CityController.canAct(parent)) {

            prepareRender(out);

            image = ((Table[]) state.slots[1])
                    [frameIndex];

            Frame clip = (Frame) state.slots[4];

            int left = screenX + CityController.getSpriteOffsetX(0, image);
            int top = screenY + getSpriteOffsetY(0, image);

            int right = left + CityController.getSpriteWidth(0, image) - 1;
            int bottom = top + CityController.getSpriteHeight(0, image) - 1;

            // The sprite is drawn only when its box overlaps the clip rectangle; the edges are
            // inclusive, hence the minus 1 on right and bottom.
            boolean visible =
                    left <= getRight(clip) &&
                    top <= CityController.getEnd(clip) &&
                    right >= CityController.getX(clip) &&
                    bottom >= getY(clip);

            if (visible) {
                CityController.drawSprite(
                        0,
                        out,
                        (short) screenX,
                        (short) screenY,
                        (short) 0,
                        (short) 0,
                        false,
                        false,
                        image
                );
            }

            return;
        }

        int size = CityController.getFootprintSize(parent);
        image = (Table) state.slots[0];

        // Cells that can act are drawn as a size by size block of ground tiles, each stepping back
        // along the same isometric axes.
        for (int i = 0; i < size; i++) {

            for (int j = 0; j < size; j++) {

                // The frame mix of 11 and 7, kept to 0 to 3, varies the tiles so neighbouring ones
                // rarely repeat.
                int frame = (i * 11) + (j * 7);

                CityController.drawSprite(
                        frame & 3,
                        out,
                        (short) (screenX - (j * 8 - i * 4)),
                        (short) (screenY - (j * 2 + i * 8)),
                        (short) 0,
                        (short) 0,
                        false,
                        false,
                        image
                );
            }
        }
    }

    public static void layoutList(Frame list, int spacing, int margin, boolean option) {
        Frame panel = CityController.getNodeAt(0, list);
        Frame arrows = CityController.getNodeAt(1, list);
        Frame upArrow = CityController.getNodeAt(0, arrows);
        Frame downArrow = CityController.getNodeAt(1, arrows);

        short width = CityLogic.getWidth(list);
        short height = CityController.getFrameHeight(list);
        short arrowHeight = CityController.getFrameHeight(downArrow);
        short arrowsHeight = CityController.getFrameHeight(arrows);
        short itemWidth = CityLogic.getWidth(getItemAt(0, list));

        int available = height - margin - arrowsHeight;

        list.slots[7] = upArrow;
        list.slots[8] = downArrow;
        list.slots[9] = panel;

        int visibleCount = 0;

        for (int k = 0; k < CityController.getIntArray5(1, list); k++) {
            if (CityController.getShortArray0(5, getItemAt(k, list)) != 0) {
                visibleCount++;
            }
        }

        int step = CityController.getFrameHeight(getItemAt(0, list)) + spacing;

        // Scrolling is needed when fewer rows fit in the available height than there are enabled
        // items.
        boolean needsScroll = available / step < visibleCount;

        // Centres the arrow in an 11 pixel band; for an arrow 5 high the offset is 3.
        int arrowOffset = (11 - arrowHeight) / 2;

        // Snap the panel to whole rows and show the arrows when not all items fit
        if (needsScroll) {
            available = step * (available / step);
            CityController.setPosition(CityController.getX(arrows), (short) (height - arrowsHeight - arrowOffset), arrows);
        }

        // The trailing spacing after the last row is not part of the panel height.
        setSize(itemWidth, (short) (available - spacing), panel);
        CityController.setPosition((short) ((width - itemWidth) / 2), (short) margin, panel);

        int y = 0;
        int count = CityController.getIntArray5(1, list);

        for (int k = 0; k < count; k++) {
            Frame item = getItemAt(k, list);
            CityController.setPosition((short) 0, (short) y, item);
            CityController.addChild(panel, item);
            y += step;
        }

        CityController.layout(list);
    }

    /**
     * Adds up to 15 catalog types to the list, either those in category or, when sameGroup is set,
     * those sharing a group with excluded but not excluded itself.
     */
    public static void appendTypes(Frame list, byte category, boolean sameGroup, short excluded, Frame other) {
        Frame catalog = getFirst(CityController.getChild16(getCityRoot()));

        for (int k = 0; k < 15; k++) {
            short type = (short) ((int[]) ((Frame) catalog.slots[0]).slots[1])[k];

            if (!hasEntryType(type, category, catalog) || sameGroup) {
                if (!sameGroup) {
                    continue;
                }

                Frame groups = getFirst(CityController.getChild16(getCityRoot()));

                if (excluded == type || CityController.getGroupOf(excluded, groups) != CityController.getGroupOf(type, groups)) {
                    continue;
                }
            }

            // The insert position is always the current count, so each type is appended at the
            // end.
            int pos = getInt(1, list);

            if (pos >= 0 && pos <= getInt(1, list)) {
                int needed = getInt(1, list) + 1;
                int newSize = needed;

                // Grow the backing array by at least the configured increment
                if (CityController.getCapacity(list) < needed) {
                    // When the shortfall is smaller than the increment in slot 0, capacity grows
                    // by the whole increment to cut down reallocations.
                    if (needed - CityController.getCapacity(list) < getInt(0, list)) {
                        newSize = CityController.getCapacity(list) + getInt(0, list);
                    }

                    short[] grown = new short[newSize];

                    for (int n = 0; n < getInt(1, list); n++) {
                        grown[n] = ((short[]) list.slots[1])[n];
                    }

                    list.slots[1] = grown;
                }

                for (int n = getInt(1, list); n > pos; n--) {
                    ((short[]) list.slots[1])[n] = ((short[]) list.slots[1])[n - 1];
                }

                CityController.setIntArray0(1, getInt(1, list) + 1, list);
                ((short[]) list.slots[1])[pos] = type;
            }
        }
    }

    public static void drawClipped(Frame out, Frame child) {
        // The output is moved to the child origin before painting and moved back at the end, so
        // callers see an unchanged translation.
        short dx = (short) (child.level - CityController.getShortArray0(3, child));
        short dy = (short) (child.state - CityController.getShortArray0(4, child));

        CityController.offsetPosition(dx, dy, out);

        if (CityController.getShortArray0(1, child) != 0) {
            short clipX = (short) (out.level - getOffsetX(out));
            short clipY = (short) (out.state - getOffsetY(out));
            short clipW = CityController.getShortArray0(0, out);
            short clipH = out.mode;

            short childX = CityController.getShortArray0(3, child);
            short left = childX;
            short childY = CityController.getShortArray0(4, child);
            short top = childY;
            short childW = CityController.getShortArray0(0, child);

            int clipRight = clipX + clipW;
            int right = childX + childW;
            int clipBottom = clipY + clipH;
            int bottom = childY + child.mode;

            if (clipX > childX) {
                left = clipX;
            }

            if (clipY > childY) {
                top = clipY;
            }

            if (clipRight < right) {
                right = clipRight;
            }

            if (clipBottom < bottom) {
                bottom = clipBottom;
            }

            short w = (short) (right - left);
            short h = (short) (bottom - top);

            // Draw only inside the overlap of the current clip and the child
            if (w > 0 && h > 0) {
                setRectOffset(left, top, w, h, out);
                paintNode(out, child);
                // The outer clip is restored after the child is painted so later siblings are not
                // cut by it.
                setRectOffset(clipX, clipY, clipW, clipH, out);
            }
        } else {
            paintNode(out, child);
        }

        CityController.offsetPosition((short) -dx, (short) -dy, out);
    }

    public static void showRating(short type, Frame panel) {
        Frame catalog = getFirst(CityController.getChild16(getCityRoot()));

        if (hasEntryType(type, (byte) 1, catalog) && CityController.isNegative(type, catalog)) {
            byte rating = (byte) clampLimit(type, catalog);
            int frame = -1;

            // Ratings other than 1 to 3 leave frame -1 for this kind.
            switch (rating) {
                case 1:
                    frame = 0;
                    break;
                case 2:
                case 3:
                    frame = 1;
                    break;
                default:
                    break;
            }

            CityController.setFrame(frame, (Frame) panel.slots[12]);
        } else {
            int rating = clampLimit(type, catalog);
            Frame icon = (Frame) panel.slots[12];
            int frame;

            // Ratings map to frames by band: 5 and up to 7, 3 to 4 to 6, 1 to 2 to 5, -2 to 0 to
            // 2, -4 to -3 to 3, below -4 to 4.
            if (rating >= 5) {
                frame = 7;
            } else if (rating >= 3) {
                frame = 6;
            } else if (rating >= 1) {
                frame = 5;
            } else if (rating >= -2) {
                frame = 2;
            } else if (rating >= -4) {
                frame = 3;
            } else {
                frame = 4;
            }

            CityController.setFrame(frame, icon);
        }

        int shown = 0;

        // Only non-zero stats get an icon, in order; with more than three non-zero stats more than
        // three icon slots are used.
        for (int k = 0; k < 5; k++) {
            int value = getEntryValue(type, 7 + (byte) k, catalog);

            if (value != 0) {
                updateState(shown++, (byte) k, value, panel);
            }
        }

        // Fill the remaining slots with the empty icon
        for (; shown < 3; shown++) {
            updateState(shown, (byte) 6, 0, panel);
        }

        Frame popup = (Frame) panel.slots[25];
        CityController.moveToX(CityController.getShortArray0(7, popup), popup);
        CityController.moveToY(CityController.getShortArray0(8, popup), popup);
        // The popup is reset to its home place and shown for 1000 time units.
        CityController.startTimer(1000, popup);
    }

    public static void handleStateChange(Frame state) {
        short type = state.kind;

        if (type == 139) {

            CityController.finishAction(state);

            int icon = 0;
            int textIndex;

            switch ((byte) state.level) {
                case 0:
                    textIndex = 45;
                    icon = 17;
                    break;
                case 1:
                    textIndex = 47;
                    icon = 20;
                    break;
                case 2:
                    textIndex = 46;
                    icon = 19;
                    break;
                default:
                    // An unknown level leaves icon 0 and text 0.
                    textIndex = 0;
                    break;
            }

            Frame owner = (Frame) state.slots[2];
            Frame texts = (Frame) owner.slots[10];

            Frame firstIcon = (Frame) CityController.getOrCreateAt(43, texts);
            Frame secondIcon = (Frame) CityController.getOrCreateAt(44, texts);

            CityController.setCommand((byte) icon, firstIcon);
            CityController.setCommand((byte) 18, secondIcon);

            Frame scratch = new Frame(23);
            CityController.setOwner((Frame) owner.slots[13], scratch);

            Frame message = (Frame) CityController.getOrCreateAt(textIndex, (Frame) owner.slots[10]);
            Frame label = (Frame) owner.slots[15];

            setLabelText(new Frame(message, 11), label);

            CityController.layout((Frame) owner.slots[12]);

            return;
        }

        if (type == 121) {

            CityController.finishAction(state);

            relayout(state);

            return;
        }

        if (type == 93) {

            updateDisaster(
                    (Frame) state.slots[1]
            );

            CityController.setCollapsed(
                    false,
                    state
            );

            CityController.setIntArray0(
                    1,
                    3000,
                    state
            );

            CityController.resetShownScores(
                    state
            );

            updateStats(
                    state
            );

            return;
        }

        CityController.finishAction(
                state
        );
    }

    /**
     * Returns true only when some edge of the square footprint is blocked and every footprint cell
     * is in bounds, free and marked in the occupancy grid of width 96.
     */
    public static boolean hasOpenPath(Frame tile) {
        Frame grid = (Frame) tile.slots[1];

        int startX = getInt(0, tile);
        int startY = getInt(1, tile);
        int size = computeSize(tile);

        boolean blocked = false;

        // Check edges
        for (int step = 0; step < size; step++) {
            // The footprint extends from the start cell toward lower x and y, so edges are checked
            // at startX+1 and startX-size.
            if (isSpecialCell(startX + 1, startY - step, grid)
                    || isSpecialCell(startX - size, startY - step, grid)) {
                blocked = true;
                break;
            }
        }

        // Check bottom / top
        if (!blocked) {
            for (int step = 0; step < size; step++) {
                if (isSpecialCell(startX - step, startY + 1, grid)
                        || isSpecialCell(startX - step, startY - size, grid)) {
                    blocked = true;
                    break;
                }
            }
        }

        // If blocked, verify empty area
        if (blocked) {
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {

                    int px = startX - x;
                    int py = startY - y;

                    boolean occupied = false;

                    // Out of bounds, blocked or reserved cells count as not occupied and make the
                    // check fail.
                    if (!isInPlayArea(px, py)
                            || isSpecialCell(px, py, grid)
                            || isBasicCell(px, py, grid)) {
                        occupied = false;
                    } else {
                        occupied = ((boolean[]) grid.slots[1])[px + py * 96];
                    }

                    if (!occupied) {
                        return false;
                    }
                }
            }

            return true;
        }

        return false;
    }

    private static final int SLOT1 = 1;
    private static final int SLOT2 = 2;
    private static final int SLOT3 = 3;
    private static final int SLOT4 = 4;
    private static final int SLOT5 = 5;
    private static final int SLOT6 = 6;
    private static final int SLOT7 = 7;
    private static final int SLOT8 = 8;
    private static final int SLOT9 = 9;
    private static final int SLOT11 = 11;
    private static final int SLOT13 = 13;
    private static final int SLOT14 = 14;
    private static final int SLOT15 = 15;
    private static final int SLOT18 = 18;

    private static final int MATCH_ALL = 0xFF;

    public static void copyData(Frame src, Frame dst) {

        switch (dst.kind) {
            case 16: {

                // A non-zero read position in dst is reset to 0 before seeking, so seekTo starts
                // from the beginning of the buffer.
                if (getInt(1, dst) != 0) {
                    CityController.setIntArray0(1, 0, dst);
                }

                seekTo(0, dst);

                CityController.setActive2((CityController.readByte(src) == 1), dst);

                byte[] dstBuf = (byte[]) dst.slots[SLOT1];

                int numBytes = getInt(0, dst);

                int srcOffset = getInt(1, src);

                // Copies exactly dst's length (int 0) from src's current read position (int 1);
                // src must hold at least that many bytes past the offset.
                System.arraycopy(src.slots[SLOT1], srcOffset, dstBuf, 0, numBytes);

                // advance the source read position past the copied bytes
                CityController.setIntArray0(1, srcOffset + numBytes, src);

                dst.flag = 0;
                break;
            }
            // The options are applied only when src has items; otherwise dst.flag is left
            // unchanged.
            case 58:
                if (CityController.hasItems(src)) {

                    boolean hidden = (CityController.readByte(src) == 1);
                    boolean makeActive = (CityController.readByte(src) == 1);

                    // An int and a byte are read and discarded so the stream position stays
                    // aligned with the record layout.
                    CityController.readInt(src);
                    CityController.readByte(src);

                    Frame ctx = CityController.getChild22(getCityRoot());

                    setSoundOn(hidden, ctx);

                    setVibrationOn(makeActive, ctx);

                    dst.flag = 0;
                }
                break;
            default:
                // Any other kind reads two bytes, flag first and mode second; swapping these
                // reads would swap the fields.
                dst.flag = (short) CityController.readByte(src);
                dst.mode = (short) CityController.readByte(src);
                break;
        }
    }

    private static void readPlotData(Frame src, Frame dst) {

        readBaseFields(src, dst);

        dst.slots[SLOT7] = CityController.readValue((byte) 8, true, false, src);

        dst.slots[SLOT8] = CityController.readValue((byte) 8, true, false, src);

        dst.slots[SLOT9] = CityController.readValue((byte) 6, true, false, src);

        setShort(5, (short) (CityController.readBoolean(src) ? 1 : 0), dst);
        setShort(6, (short) (CityController.readBoolean(src) ? 1 : 0), dst);

        // The first count is how many entries are read; the second sizes the array. If the first
        // exceeds the second, the loop indexes past the end of the array.
        int entryCount = CityController.readIntFromBytes(src);

        CityController.setIntArray5(1, entryCount, dst);
        CityController.setIntArray5(0, CityController.readIntFromBytes(src), dst);

        int total = CityController.getIntArray5(0, dst);
        dst.slots[SLOT6] = new Frame[total];

        // The loop bound is re-read from int 1 of dst, which holds the count read above.
        for (int i = 0; i < CityController.getIntArray5(1, dst); i++) {

            Frame entry = (Frame) CityController.readValue((byte) -60, true, false, src);

            ((Frame[]) dst.slots[SLOT6])[i] = entry;
        }

        CityController.updateScroll(dst);
    }

    /**
     * Advances a sequence one step through states kept in int 1: 0 starts, 1 and 2 transition in,
     * 4 transitions out to 5, and anything else updates. A group frame (kind 122) instead steps
     * its members. Returns true whenever a non-group frame is stepped.
     */
    public static boolean stepSequence(int depth, int index, Frame popup) {

        if (popup.kind != 122) {

            // The owner's (the city view's) kind-49 wrapper of its map view, active while the
            // pop-up waits for its content.
            Frame mapWrapper = (Frame) ((Frame) popup.slots[SLOT1]).slots[SLOT18];

            Frame content = (Frame) popup.slots[SLOT2];

            if (getInt(SLOT1, popup) == 0) {

                finishChild(popup);

                if (!CityController.hasContent(popup)) {
                    CityController.setActive(true, mapWrapper);
                }

            } else if ((1 == getInt(SLOT1, popup)) && CityController.hasContent(popup)) {

                // Repeats the condition of the enclosing branch. Together with the state-2 check
                // below, this lets one call move from state 1 through state 2 to state 3.
                if ((1 == getInt(SLOT1, popup))) {
                    beginTransition(popup);
                    attachTransition(popup);
                    CityController.setActive(true, content);
                    CityController.setActive(false, mapWrapper);
                    refresh((Frame) popup.slots[SLOT1]);

                    CityController.setIntArray0(SLOT1, 2, popup);
                }

                if ((2 == getInt(SLOT1, popup))) {
                    showTransition(true, popup);
                    CityController.setIntArray0(SLOT1, 3, popup);
                }

            } else if ((4 == getInt(SLOT1, popup))) {

                int what = getInt(0, popup);

                // The exit transition runs only when int 0 is 0 or 1; int 0 is then set to 3, so
                // the transition cannot fire again.
                if (what == 0 || what == 1) {
                    showTransition(false, popup);
                    CityController.setIntArray0(SLOT1, 5, popup);
                    CityController.setIntArray0(0, 3, popup);
                }

            } else {

                updateSequence(depth, index, popup);
            }

            return true;
        }

        // a group succeeds as soon as one of its members does
        for (int i = 0; i < getInt(0, popup); i++) {
            if (stepSequence(depth, index, ((Frame[]) popup.slots[SLOT1])[i])) {
                return true;
            }
        }

        return false;
    }

    /**
     * A group (kind 122) removes child by moving its last member into its place, so order is not
     * kept. Any other frame delegates to the frame in slot 15 and then invalidates and refreshes
     * its related frames.
     */
    public static void removeChild(Frame child, Frame parent) {

        switch (parent.kind) {
            case 122:
                for (int i = 0; i < getInt(0, parent); i++) {
                    // The count has already shrunk when the loop goes on, so the slot just filled
                    // is checked no further and every match is not guaranteed to be removed.
                    if (child == ((Frame[]) parent.slots[SLOT1])[i]) {
                        // move the last child into the freed place
                        CityController.setIntArray0(0, getInt(0, parent) - 1, parent);

                        ((Frame[]) parent.slots[SLOT1])[i] = ((Frame[]) parent.slots[SLOT1])[getInt(0, parent)];
                        ((Frame[]) parent.slots[SLOT1])[getInt(0, parent)] = null;
                    }

                }
                break;
            default:
                removeChild(child, (Frame) parent.slots[SLOT15]);

                CityLogic.refresh((Frame) parent.slots[SLOT18]);

                refresh((Frame) parent.slots[SLOT13]);
                break;
        }
    }

    /**
     * Removes count links chosen at random, keeping the live links packed at the front of
     * slot 1. The count in int 3 must stay positive for every pass.
     */
    public static void removeItems(int count, Frame people) {

        for (int jx = 0; jx < count; jx++) {

            // Picks an index from 0 to count-1. For example, a count of 4 gives an index from 0 to
            // 3.
            short idx = randomRange((short) 0, (short) (getInt(3, people) - 1));

            Link link = ((Link[]) people.slots[SLOT1])[idx];

            if (link.work != null) {
                CityController.detachWork(link);
            }

            if (link.home != null) {
                CityController.detachHome(link);
            }

            ((Link[]) people.slots[SLOT1])[idx] = null;

            CityController.setIntArray0(3, getInt(3, people) - 1, people);

            // shift the remaining links down over the removed one
            for (int j = idx; j < getInt(3, people); j++) {
                ((Link[]) people.slots[SLOT1])[j] = ((Link[]) people.slots[SLOT1])[j + 1];
            }

            ((Link[]) people.slots[SLOT1])[getInt(3, people)] = new Link();

            // If the removed index is at least the limit in int 0 less one, the limit drops by one.
            if (idx + 1 >= getInt(0, people)) {

                CityController.setIntArray0(0, getInt(0, people) - 1, people);

            }
        }
    }

    /**
     * Reports whether frame u still has work for operation op. Groups (kind 122) are true if any
     * member is. Kinds 68 and 143 clear a selection as a side effect for op 6 or op 5.
     */
    private static boolean hasPendingWork(int op, Frame u) {
        switch (u.kind) {
            case 81:
            case 105:
            case 108:
            case 139:
                if (CityController.isEnabled(u)) {
                    if (CityController.hasContent(u)) {
                        return true;
                    }
                }
                return false;
            case 121:
                return true;
            case 122:
                for (int i = 0; i < getInt(0, u); i++) {
                    if (hasPendingWork(op, ((Frame[]) u.slots[SLOT1])[i])) {
                        return true;
                    }
                }
                return false;
            case 68:
            case 143:

                boolean changed = false;

                if (op == 6) {
                    setPowered(false, (Frame) u.slots[SLOT3]);
                    changed = true;
                } else if (op == 5) {
                    setPowered(false, (Frame) u.slots[SLOT4]);
                    changed = true;
                }

                return changed;
            case 127:

                boolean result = false;

                // If the delegate in slot 15 has no work, the owner's status is set to 5 before
                // returning false.
                if (hasPendingWork(op, (Frame) u.slots[SLOT15])) {

                    result = true;

                } else {

                    getLinked(getNext((Frame) u.slots[SLOT14])).flag = 5;

                    result = false;
                }

                return result;
            case 37:
            case 142:
            case 147:
                return false;
            default:
                return false;
        }
    }

    /**
     * Chooses a mode from slot 11: 117 if its value is non-zero, else 100 if it is valid, else 73.
     * The chosen mode is stored relative to the slot's state, and score+1 is stored relative to
     * its level.
     */
    public static void applyZoneChange(Frame zone) {

        Frame slot = (Frame) CityController.getOrCreateAt(SLOT1, (Frame) zone.slots[SLOT4]);

        int newMode = 0;

        boolean deactivate = false;

        if (((Frame) zone.slots[SLOT11]).flag != 0) {

            newMode = 117;

        } else {

            if (isSatisfied((Frame) zone.slots[SLOT11])) {

                newMode = 100;

                CityController.setActive(true, (Frame) zone.slots[SLOT13]);

            } else {

                newMode = 73;

                CityController.setActive(false, (Frame) zone.slots[SLOT13]);

                deactivate = true;
            }
        }

        short score = getRight(slot);

        // The game flag is set both before and after applyUpdate, so it is still set even if the
        // update clears it.
        CityController.setRedrawFlag(true, getCityRoot());
        setShort(0, (short) (score + 1 - slot.level), slot);

        slot.mode = (short) ((short) newMode + 1 - slot.state);

        applyUpdate(slot);

        CityController.setRedrawFlag(true, getCityRoot());

        // The zone is deactivated only in the invalid case, after the update has been applied.
        if (deactivate) {
            CityController.setActive(false, zone);
        }
    }

    /**
     * Gives the link a target only if it has none. Searches district group 2 round-robin from a
     * random start for the first operational district with spare capacity. Returns whether the
     * link now has a target.
     */
    public static boolean assignTarget(Link link) {

        if (link.work == null) {

            Frame districts = getFirst(CityController.getCurrentDistrict());

            Frame chosen = null;

            // start the search at a random candidate
            short start = 0;
            if (((short[]) districts.slots[SLOT4])[2] > 0) {
                start = randomRange((short) 0, (short) (((short[]) districts.slots[SLOT4])[2] - 1));
            }

            // The modulo wraps the search. With 5 candidates and start 3, the order is 3, 4, 0, 1,
            // 2.
            for (int i = 0; i < ((short[]) districts.slots[SLOT4])[2] && chosen == null; i++) {

                Frame candidate = ((Frame[][]) districts.slots[SLOT3])[2][(i + start) % ((short[]) districts.slots[SLOT4])[2]];

                boolean hasRoom = isOpen(candidate)
                        && CityController.getCapacity(candidate) > CityController.getCountValue(candidate);

                if (hasRoom) {
                    chosen = candidate;
                }
            }

            if (chosen != null) {
                // Records one more assignment on the chosen district by incrementing its int 1.
                CityController.setIntArray2(1, getStat(1, chosen) + 1, chosen);
            }

            link.work = chosen;
        }

        return link.work != null;
    }

    /**
     * Writes into result the x and y shifts needed to keep node inside viewport. When the
     * content is larger than the view on an axis, it aligns to one side, the right or bottom edge
     * when fromRight is set. Both shifts are 0 when viewport is not an ancestor of node.
     */
    public static void computeOffsets(short[] result, Frame node, boolean fromRight, Frame viewport) {

        int x = 0;

        int y = 0;

        Frame ancestor = getParent(node);

        // sum the offsets of all ancestors up to the viewport
        while (ancestor != null) {

            if (ancestor == viewport) {
                break;
            }

            x += CityController.getX(ancestor);
            x -= CityController.getShortArray0(3, ancestor);

            y += getY(ancestor);
            y -= CityController.getShortArray0(4, ancestor);

            ancestor = getParent(ancestor);
        }

        // not inside the viewport
        if (ancestor == null) {
            result[0] = 0;
            result[1] = 0;
            return;
        }

        int leftEdge = x + CityController.getX(node);
        leftEdge -= CityController.getShortArray0(3, viewport);

        int topEdge = y + getY(node);
        topEdge -= CityController.getShortArray0(4, viewport);

        int rightEdge = leftEdge + getWidth(node);
        rightEdge -= CityController.getShortArray0(0, viewport);

        int bottomEdge = topEdge + CityController.getFrameHeight(node);
        bottomEdge -= viewport.mode;

        boolean tooWide = getWidth(node) > CityController.getShortArray0(0, viewport);
        boolean tooTall = CityController.getFrameHeight(node) > viewport.mode;

        int deltaX = 0;

        if (tooWide) {
            deltaX = (fromRight ? rightEdge : leftEdge);
        } else {
            // Both checks can apply; if both edges overflow, the right (or bottom) edge wins
            // because it is assigned last.
            if (leftEdge < 0) {
                deltaX = leftEdge;
            }
            if (rightEdge > 0) {
                deltaX = rightEdge;
            }
        }

        int deltaY = 0;

        if (tooTall) {
            deltaY = (fromRight ? bottomEdge : topEdge);
        } else {
            if (topEdge < 0) {
                deltaY = topEdge;
            }
            if (bottomEdge > 0) {
                deltaY = bottomEdge;
            }
        }

        // The shifts are narrowed to short, so values outside the short range wrap.
        result[0] = (short) deltaX;
        result[1] = (short) deltaY;
    }

    /**
     * Adds the head's value (or its candidate score when the head is kind 158) to the owner,
     * capped. Recurses through leaves until one of kind 160 is reached.
     */
    public static void advanceQueue(Frame owner) {
        int total = 0;
        Frame head = (Frame) CityController.getChild2b(owner).slots[0];

        total += (head.kind != 158 ? collectEarnings(head) : scoreCandidates(head));
        CityController.addCapped(total, owner);

        Frame leaf = CityController.findLeaf(owner);

        if (leaf.kind != 160) {
            advanceQueue(leaf);
        } else {
            // The multiplier is 0, so cut is always 0 and the leaf's int 1 is left unchanged.
            int cut = ((getInt(1, leaf) * 0) / 100);
            CityController.setIntArray0(1, getInt(1, leaf) - cut, leaf);
        }

        CityController.setIntArray0(2, getInt(2, owner) + 1, owner);

        Frame pending = (Frame) owner.slots[SLOT3];
        // The pending counter is decremented only while it is above 0, so it never goes negative.
        if (getInt(0, pending) > 0) {
            CityController.setIntArray0(0, getInt(0, pending) - 1, pending);
        }

        if (owner.mode == 0) {
            owner.flag = 1;
        }
    }

    public static void initWorld(Frame u) {

        activate(u);

        setShort(2, (short) -1, u);

        // 0x1A is 26 shorts.
        u.slots[SLOT9] = new short[0x1A];

        setShort(6, (short) 1, u);

        CityController.setIntArray5(1, 0, u);

        setShort(8, (short) 1, u);

        setShort(9, (short) 0, u);

        u.slots[SLOT8] = new Frame(134);

        current.slots[1] = u;

        // The frame stores itself in slot 6.
        u.slots[SLOT6] = u;

        // Slot 1 of drawContext must hold at least four shorts, used as the four bounds arguments.
        short[] box = (short[]) drawContext.slots[1];
        setRect(box[0], box[1], box[2], box[3], u);

        setMapping(22, 6, u);
        setMapping(23, 6, u);

        setMapping(20, 5, u);
        setMapping(24, 5, u);

        setMapping(25, 6, u);
    }

    public static void setLabelText(Frame text, Frame label) {

        switch (label.kind) {
            case 149:
                // Kind 149 re-attaches only when the bytes differ, wrapping text in a new
                // kind-11 frame under the label in slot 2.
                if (!CityController.sameBytes((Frame) ((Frame) label.slots[SLOT2]).slots[SLOT4], text)) {

                    Frame innerLabel = (Frame) label.slots[SLOT2];

                    setLabelText(new Frame(text, 11), innerLabel);

                    CityController.deactivate((Frame) label.slots[SLOT1]);
                }
                break;
            default:
                label.slots[SLOT4] = text;

                CityController.wrapText(label);

                if (CityController.getShortArray0(1, label) == 0) {

                    updateSamples(true, label);
                }

                int min = CityController.getShortArray0(4, label);
                // min is read from the same value it is compared with, so the condition can never
                // be true and s is always 0.
                short s = ((min <= 0) && (CityController.getShortArray0(4, label) > 0)
                        ? (short) (CityController.getShortArray0(4, label) - 1) : 0);

                setShort(3, s, label);

                CityController.setRedrawFlag(true, getCityRoot());
                break;
        }

    }

    /**
     * Recomputes the link totals into slot 3. Int 2 gets the percentage of links with a target,
     * and int 1 gets the percentage without bits 0x1C. Unless reset is set, both move toward the
     * new percentages by stepToward instead of jumping.
     */
    public static void updateCounts(boolean reset, Frame people) {

        int items = getInt(3, people);

        int weightSum = 0;
        int working = 0;
        int flagged = 0;
        int housed = 0;

        for (int i = 0; i < items; i++) {

            Link link = ((Link[]) people.slots[SLOT1])[i];

            weightSum += link.amount;
            working += (link.work != null ? 1 : 0);
            // Links matching bit mask 0x1C are counted and then subtracted from items.
            flagged += (CityController.testBit(0x1C, link.flags) ? 1 : 0);
            housed += (link.home == null ? 0 : 1);
        }

        int[] counts = (int[]) people.slots[SLOT3];
        counts[0] = items;
        counts[1] = weightSum;
        counts[2] = working;
        counts[3] = (items - flagged);
        counts[4] = housed;

        // percentages of all items
        int workPercent = 0;
        int unflaggedPercent = 0;

        // Guards against dividing by zero. For example, 3 targeted links out of 4 gives 75.
        if (items > 0) {
            workPercent = working * 100 / items;
            unflaggedPercent = counts[3] * 100 / items;
        }

        if (!reset) {

            workPercent = CityController.stepToward(getInt(2, people), workPercent, people);
            unflaggedPercent = CityController.stepToward(getInt(1, people), unflaggedPercent, people);
        }

        CityController.setIntArray0(2, workPercent, people);
        CityController.setIntArray0(1, unflaggedPercent, people);
    }

    /**
     * Sums a score over the three candidate groups; slot 4 holds each group's size. Kind 66 costs
     * 1, and an operational kind 45 gives 3. Other operational kinds give 2 plus a bonus when not
     * capped, floored at 0.
     */
    public static int scoreCandidates(Frame districts) {

        int score = 0;

        for (int i = 0; i < 3; i++) {

            for (int j = 0; j < ((short[]) districts.slots[SLOT4])[i]; j++) {

                Frame building = ((Frame[][]) districts.slots[SLOT3])[i][j];

                int r = 0;

                switch (building.kind) {
                    case 66:
                        r = -1;
                        break;
                    case 172: {
                        if (!isOpen(building)) {
                            // Kind 172 scores only when it is not operational, giving twice its
                            // assignment count.
                            r = 2 * getStat(1, building);
                        }
                        break;
                    }
                    case 45: {
                        if (!isOpen(building)) {
                            r = 0;
                        } else {
                            r = 3;
                        }
                        break;
                    }
                    default: {
                        if (!isOpen(building)) {
                            break;
                        }
                        r = 2;
                        if (!isCapped(building) && computeScore(building) >= 0) {
                            r = 2 + lookupLevel((byte) 5, getNext(CityController.getChild2c(CityController.getChild16(getCityRoot()))));
                        }
                        if (r < 0) {
                            r = 0;
                        }
                        break;
                    }
                }

                score += r;
            }
        }

        return score;
    }

    /**
     * Sums the width of count characters starting at start. A negative count means the rest of
     * the text. Trailing 0xFF bytes, newlines and characters with no glyph are excluded.
     */
    public static int measureTextRange(Frame text, int start, int count, boolean nChars, Frame2 font) {

        Frame2 fallback = font.linked;
        Table glyphs = font.table;

        int sum = 0;

        if (count < 0) {
            count = stringLength((byte[]) text.slots[0]) - start;
        }

        if (count > 0) {

            boolean first = true;

            // skip trailing terminators, newlines and unmatched characters
            byte last;
            do {
                last = ((byte[]) text.slots[0])[start + count - 1];
            } while ((last == -1 || last == '\n' || lookupIndex(last, fallback) == MATCH_ALL) && --count > 0);

            while (count-- > 0) {

                // The last flag is true for the final character, since count has already been
                // decremented.
                sum += lookupCost(glyphs, ((byte[]) text.slots[0])[start++], first,
                        ((count <= 0)), nChars, fallback);

                first = false;
            }
        }

        return sum;
    }

    private static void refreshFlags(Frame ctx) {

        Frame tiles = CityController.getChild2c(CityController.getChild16(getCityRoot()));

        int tilesReady = (((Frame) ((Frame) tiles.slots[SLOT3]).slots[SLOT2] != null)
                && CityController.isClearAndEmpty(tiles) ? 1 : 0);

        // Keeps slot 14 active while ctx is visible and either slot 14 is inactive or the tile
        // condition holds. Otherwise slot 14 is deactivated, if present.
        if (isVisible(ctx) && (!CityController.isActive((Frame) ctx.slots[SLOT14]) || (tilesReady != 0))) {

            if (!CityController.isActive((Frame) ctx.slots[SLOT14]) && (tilesReady != 0)) {
                CityController.setActive(true, (Frame) ctx.slots[SLOT14]);
            }

            return;
        }

        if (ctx.slots[SLOT14] != null) {
            CityController.setActive(false, (Frame) ctx.slots[SLOT14]);
        }
    }

    public static void clearLinks(Frame u) {
        switch (u.kind) {
            case 93:
                CityController.release((Frame) u.slots[SLOT1]);
                // Kind 93 marks its int 0 with -101 after releasing slot 1.
                CityController.setIntArray0(0, -101, u);
                break;
            case 139:

                if (u.slots[SLOT2] != null) {

                    CityController.release((Frame) u.slots[SLOT2]);

                    u.slots[SLOT2] = null;
                }
                CityController.setIntArray0(1, 0, u);
                break;
            case 122:
                for (int i = 0; i < getInt(0, u); i++) {
                    clearLinks(((Frame[]) u.slots[SLOT1])[i]);
                }
                break;
            default:
                if (u.slots[SLOT2] != null) {

                    CityController.release((Frame) u.slots[SLOT2]);
                    u.slots[SLOT2] = null;
                }

                CityController.setIntArray0(1, 0, u);
                break;
        }
    }

    private static void rebuildCache(Frame bfHolder) {

        updateAnchors(bfHolder);

        CityController.updateScroll((Frame) (bfHolder.slots[SLOT7]));

        Frame resources = CityController.getChild15(getCityRoot());

        Frame handle = CityController.newWithChild(30, resources);

        Frame children = (Frame) handle.slots[SLOT1];

        // Slot 8 caches the child at index int 10, and the anchor used for layout is the child at
        // index int 7.
        bfHolder.slots[SLOT8] = CityController.getOrCreateAt(getInt(10, bfHolder), children);

        Frame anchor = (Frame) CityController.getOrCreateAt(getInt(7, bfHolder), children);

        layoutSlots((Frame) bfHolder.slots[SLOT7], anchor,
                true, (Frame) bfHolder.slots[SLOT9]);

        returnResource(handle, resources);
    }

    /**
     * Moves the read position to position. For stream frames it finds segment position/per and an
     * offset within it. A position past the end clamps to the last segment. Kind 16 only stores the
     * position.
     */
    public static void seekTo(int position, Frame u) {
        int offset = 0;
        int segment = 0;

        if (u.kind != 16) {

            int totalSize = computeSize(u);
            int perSegment = getInt(3, u);

            if (position >= totalSize) {
                // For example, total 10 and per 4 give segment 2 and offset 2. Beyond the end, the
                // offset is total minus the segment start.
                segment = (totalSize - 1) / perSegment;
                offset = (totalSize - (segment * perSegment));
            } else {
                segment = position / perSegment;
                offset = position % perSegment;
            }

            // reopen the segment unless the target lies ahead in the current one
            if ((segment != getInt(0, u)) || (offset < getInt(2, u))) {

                CityController.setIntArray0(0, segment, u);

                CityController.closeStream(u);
                loadResource(getInt(0, u), u);
            } else {
                offset -= getInt(2, u);
            }

            int skipped = 0;
            int check = -1;
            try {

                // skip may skip fewer bytes than asked, so it loops until done or until skip
                // returns 0. An exception stops the loop and keeps the partial count.
                while ((skipped < offset) && (check != 0)) {
                    check = (int) ((InputStream) u.slots[SLOT3]).skip(offset - skipped);
                    skipped += check;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            CityController.setIntArray0(2, getInt(2, u) + skipped, u);

        } else {

            CityController.setIntArray0(2, (short) position, u);
        }
    }

    public static void createContentFrame(Frame u) {

        switch (u.kind) {
            case 81:

                u.slots[SLOT2] = new Frame(getInt(2, u), 0xA4);

                break;
            case 132:
                u.slots[SLOT5] = new Frame(73);
                break;
            case 121:
                u.slots[SLOT2] = new Frame(0x9B);
                break;
            case 108:

                // Kind 108 builds its child from state==0 and level!=0.
                u.slots[SLOT2] = new Frame(((byte) u.state == 0), u.level != 0, 62);
                break;
            case 139:
                u.slots[SLOT2] = new Frame(125);
                break;
            default:
                u.slots[SLOT5] = new Frame(106);
                break;
        }
    }

    /**
     * Kind 111 adds a bonus to the base score, and when capped the result is clamped to the range
     * 1 to 3. For example, 5 becomes 3 and -2 becomes 1. Other kinds return the base score.
     */
    private static int computeScore(Frame u) {

        switch (u.kind) {
            case 111:

                Frame data = (Frame) u.slots[SLOT3];

                int score = baseScore(CityController.getBuildingType(u), data);

                Frame stats = getNext(CityController.getChild2c(CityController.getChild16(getCityRoot())));

                if (!isCapped(u)) {
                    return score + lookupLevel((byte) 2, stats);
                }

                score = score + lookupLevel((byte) 3, stats);

                // clamp to 1..3
                score = (3 < score ? 3 : score);

                score = (1 > score ? 1 : score);

                return score;
            default:
                return baseScore(CityController.getBuildingType(u), (Frame) u.slots[SLOT3]);
        }

    }

  /**
   * Slot 3 is detached before slot 5 is attached, and both are visited from the anchor before slot
   * 5 is detached.
   */
  private static void updateAnchors(Frame parent) {
    releaseAll(parent);
    if (parent.state == 0) {
      return;
    }
    Frame rootChild = getRootChild(getCityRoot());
    Frame linked = getLinked(parent);
    CityController.setParent(linked, (Frame) rootChild.slots[3]);
    CityController.updateChain(linked, (Frame) rootChild.slots[3]);
    CityController.moveToHead((Frame) rootChild.slots[3]);
    CityController.setParent(linked, (Frame) rootChild.slots[5]);
    CityController.updateChain(linked, (Frame) rootChild.slots[5]);
    Frame anchor = (Frame) rootChild.slots[2];
    CityController.setOwner(anchor, (Frame) rootChild.slots[5]);
    CityController.setOwner(anchor, (Frame) rootChild.slots[3]);
    CityController.moveToHead((Frame) rootChild.slots[5]);
    CityController.deactivate(rootChild);
  }

  /**
   * The count is cast to a byte when stored, so it is kept to 127 or less. Each sub-frame gets a
   * byte buffer of its own size.
   */
  public static void initBuffers(Frame name, int[] sizes, int count, int len, Frame file) {
    Frame nameCopy = new Frame(name, 11);
    file.slots[4] = nameCopy;
    CityController.setIntArray0(0, (byte) count, file);
    CityController.setIntArray0(3, len, file);
    file.slots[1] = new Frame(104);
    ((Frame) file.slots[1]).slots[5] = file;
    file.slots[2] = new Frame[count];
    for (int i = 0; i < count; i++) {
      ((Frame[]) file.slots[2])[i] = new Frame(16);
      int size = sizes[i];
      CityController.setIntArray0(0, size, ((Frame[]) file.slots[2])[i]);
      ((Frame[]) file.slots[2])[i].slots[1] = new byte[size];
    }
  }

  /**
   * Kind 33 is 8 plus the sizes of its children, and kind 16 is one more than its count.
   */
  public static int computeSize(Frame node) {
    short kind = node.kind;
    if (kind != 59) {
      if (kind != 16) {
        if (kind != 33) {
          return getInt(1, node);
        }
        int total = 8;
        for (int i = 0; i < getInt(0, node); i++) {
          total += computeSize(((Frame[]) node.slots[2])[i]);
        }
        return total;
      }
      return 1 + getInt(0, node);
    }
    int size;
    if (isFlagged(node)) {
      Frame view = getFirst(CityController.getCurrentDistrict());
      Frame catalog = getFirst(CityController.getChild16(getCityRoot()));
      size = CityController.getTypeSize(CityController.getShortArray0(0, view), catalog);
    } else if (skipsOccupied(node)) {
      size = CityController.getFootprintSize((Frame) node.slots[2]);
    } else {
      size = 1;
    }
    return size;
  }

  /**
   * The slot 3 handle goes back to the resource manager, and slots 3 and 4 are cleared, only when
   * slot 4 is set.
   */
  public static void releaseRefs(Frame parent) {
    if (parent.slots[5] != null) {
      releaseWidget((Frame) parent.slots[5]);
    }
    if (parent.slots[6] != null) {
      CityController.updateChain(null, (Frame) parent.slots[6]);
      parent.slots[6] = null;
    }
    Frame root = getCityRoot();
    for (int i = 0; i < getInt(0, parent); i++) {
      CityController.release(((Frame[]) parent.slots[2])[i]);
    }
    if (parent.slots[4] != null) {
      Frame resources = CityController.getChild15(root);
      returnResource((Frame) parent.slots[3], resources);
      parent.slots[3] = null;
      parent.slots[4] = null;
    }
  }

  /**
   * Slots 3 and 4 must both be non-null here.
   */
  public static void detachLinks(Frame parent) {
    ((Frame) parent.slots[4]).slots[0] = null;
    ((Frame) parent.slots[4]).slots[2] = null;
    ((Frame) parent.slots[3]).slots[0] = null;
    ((Frame) parent.slots[3]).slots[2] = null;
    if (parent.slots[7] != null) {
      CityController.updateChain(null, (Frame) parent.slots[7]);
    }
    Frame resources = CityController.getChild15(getCityRoot());
    returnResource((Frame) parent.slots[2], resources);
    parent.slots[2] = null;
    parent.slots[7] = null;
  }

  /**
   * The sound's soundSlot is an index into sounds. Releasing a sound nulls its slot instead
   * of removing it, so the indexes held by other sounds stay valid.
   */
  public static void setSound(Frame2 sound, Frame screen) {
    Frame2 item = (Frame2) screen.slots[0];
    if (item.next != null) {
      // Release the previous sound and free its slot.
      Frame2 oldSound = item.next;
      // prepareSound runs before sounds is touched.
      prepareSound();
      int index = oldSound.soundSlot;
      Sound player = (Sound) sounds.elementAt(index);
      if (player != null) {
        player.release();
        sounds.setElementAt(null, index);
      }
    }
    item.next = sound;
    if (item.next != null) {
      // Store the new sound in a free slot, or append it.
      Frame2 newSound = item.next;
      prepareSound();
      int index = -1;
      Sound player = new Sound(newSound.payload, 1);
      // The first null slot is reused. The vector grows only when no slot is free.
      for (int i = 0; i < sounds.size(); i++) {
        if (sounds.elementAt(i) == null) {
          sounds.setElementAt(player, i);
          index = i;
          break;
        }
      }
      if (index == -1) {
        sounds.addElement(player);
        index = sounds.size() - 1;
      }
      newSound.soundSlot = index;
    }
  }

  private static void updateStage(Frame parent) {
    int stage = CityController.getIntArray5(2, (Frame) parent.slots[7]);
    if (stage != getInt(6, parent)) {
      CityController.setIntArray0(6, stage, parent);
      layoutSlots((Frame) parent.slots[9], ((Frame[]) parent.slots[12])[stage], true, (Frame) parent.slots[14]);
      setEnabledRecursive(((Frame) parent.slots[14]).flag != 0, (Frame) parent.slots[11]);
      CityController.releaseResources((Frame) parent.slots[11]);
    }
  }

  /**
   * Level 0 reads rate 0, levels 1 to 3 rate 1, and levels 4, 5 and 6 rates 2, 3 and 4. Any other
   * level uses rate 6. The loop can stop at index 6, so each config's table needs at least 7
   * entries.
   */
  public static int lookupLevel(byte level, Frame prefs) {
    Frame config = ((Frame[]) prefs.slots[1])[level];
    int rate = 6;
    switch (level) {
      case 0:
        rate = 0;
        break;
      case 1:
      case 2:
      case 3:
        rate = 1;
        break;
      case 4:
        rate = 2;
        break;
      case 5:
        rate = 3;
        break;
      case 6:
        rate = 4;
        break;
      default:
        break;
    }
    // Find the first threshold that the rate is not below.
    int i = 0;
    while (6 != i && getClampedBonus((byte) rate, prefs) < ((int[]) ((Frame) prefs.slots[0]).slots[1])[i]) {
      i++;
    }
    return ((int[]) config.slots[1])[(byte) i];
  }

  // Maps a device key code to the game's internal key index.
  public static int mapKeyCode(int key, Renderer canvas) {
    if (key == 1) {
      return 1;
    }
    if (key == 6) {
      return 2;
    }
    if (key == 2) {
      return 3;
    }
    if (key == 5) {
      return 4;
    }
    if (key == 99999) {
      return 22;
    }
    if (key == 99999) {
      return 23;
    }
    if (key == 42) {
      return 17;
    }
    if (key == 35) {
      return 18;
    }
    if (key == -5) {
      return 20;
    }
    if (key == -6) {
      return 24;
    }
    if (key == -9996) {
      return 24;
    }
    if (key == -7) {
      return 25;
    }
    if (key == -9997) {
      return 25;
    }
    if (key == 42) {
      return 17;
    }
    if (key == 35) {
      return 18;
    }
    if (key == 48) {
      return 7;
    }
    if (key == 49) {
      return 8;
    }
    if (key == 50) {
      return 9;
    }
    if (key == 51) {
      return 10;
    }
    if (key == 52) {
      return 11;
    }
    if (key == 53) {
      return 12;
    }
    if (key == 54) {
      return 13;
    }
    if (key == 55) {
      return 14;
    }
    if (key == 56) {
      return 15;
    }
    if (key == 57) {
      return 16;
    }
    if (key == -10) {
      return 0;
    }
    if (key == 99999) {
      return 0;
    }
    if (key == 99999) {
      return 0;
    }
    if (key == 99999) {
      return 0;
    }
    if (key == 0) {
      return 0;
    }
    try {
      switch (((Canvas) canvas).getGameAction(key)) {
        case 1:
          return 1;
        case 2:
          return 3;
        case 5:
          return 4;
        case 6:
          return 2;
        // The FIRE game action (8) maps to 20, the same index as key code -5.
        case 8:
          break;
        default:
          return 0;
      }
      return 20;
    } catch (Exception e) {
      return 0;
    }
  }

  // Reads length bytes into bytes at offset, moving on to the next resource page
  // whenever the current one is used up.
  public static int readStream(byte[] bytes, int offset, int length, Frame pageList) {
    int remaining = length;
    int end = offset + length;

    do {
      // Slot 4 holds the current page's size and slot 2 the bytes already taken from it, so this
      // is what is left on the page.
      int pageLeft = getInt(4, pageList) - getInt(2, pageList);

      if (pageLeft <= 0) {
        // The current page is exhausted: close it and open the next one.
        CityController.closeStream(pageList);
        // Slot 0 is the page number and is advanced before the load, so loadResource opens the
        // following page.
        CityController.setIntArray0(0, getInt(0, pageList) + 1, pageList);
        loadResource(getInt(0, pageList), pageList);
        pageLeft = getInt(4, pageList);
      }

      int chunk = pageLeft;
      if (remaining < pageLeft) {
        chunk = remaining;
      }

      readChunk: {
        try {
          int totalRead = 0;
          do {
            totalRead += ((InputStream) pageList.slots[3]).read(bytes, end -
                remaining + totalRead, chunk - totalRead);
            if (totalRead == chunk) {
              break readChunk;
            }
          } while (totalRead >= 0);
          throw new IOException();
        } catch (Exception e) {
        }
      }

      // The page position advances by the requested chunk even if the stream ended early.
      CityController.setIntArray0(2, getInt(2, pageList) + chunk, pageList);
      remaining -= chunk;
    } while (remaining > 0);

    return length;
  }

  // Removes the entry from its list in the table, moving the list's last entry into its place.
  public static void removeEntry(Frame entry, Frame table) {
    // The slot index works out to 3.
    int tableNumber = 3;
    if (hasEntryType(entry.level, (byte) 0, (Frame) entry.slots[(16 / 8 + 1)])) {
      tableNumber = 0;
    } else if (CityController.isSet(entry)) {
      tableNumber = 1;
    } else if (hasSecondType(entry)) {
      tableNumber = 2;
    }

    // Number of entries in the selected list.
    int count = ((short[]) table.slots[4])[tableNumber];
    int index = 0;
    while (((Frame[][]) table.slots[(1 + 1 + 1)])[tableNumber][index] != entry) {
      index++;
    }
    ((Frame[][]) table.slots[(1 + 1 + 1)])[tableNumber][index] =
        ((Frame[][]) table.slots[(1 + 1 + 1)])[tableNumber][(short) (count - 1)];
    ((Frame[][]) table.slots[(1 + 1 + 1)])[tableNumber][(short) (count - 1)] = null;
    ((short[]) table.slots[4])[tableNumber] = (short) (count - 1);
  }

  public static void setAttributes(byte kind, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7, Frame root) {
    if (root.kind != 90) {
      CityController.setAttributes(kind, arg1, arg2, arg3, arg4, arg5, arg6, arg7, root);
      root.slots[11] = new Frame(true, true, 135);
      CityController.insertChild((Frame) root.slots[11], root);

      Frame tabButtons = new Frame(root, getInt(8, root), getInt(5, root), getInt(9, root), getInt(6, root), 143);
      root.slots[12] = tabButtons;
      CityController.insertChild((Frame) root.slots[12], root);
      return;
    }
    CityController.setAttributes(kind, arg1, arg2, arg3, arg4, arg5, arg6, arg7, root);
  }

  public static void decrementRef(int index, byte flag, Frame manager) {
    Frame table = ((Frame[]) manager.slots[2])[0];
    Frame entry = ((Frame[]) table.slots[1])[index];
    // decrement the reference count of the entry
    ((byte[]) table.slots[(0)])[index] = (byte) (((byte[]) table.slots[(0)])[index] - (0 + 1));
    // when no references remain, remove the entry from the table
    if (((byte[]) table.slots[(0)])[index] == (0)) {
      if (entry != null) {
        if (isSatisfied(entry) || CityController.hasActiveChild(entry)) {
          CityController.release(entry);
        }
        // The slot is cleared even when the entry was not released.
        CityController.setChildAt(null, index, table);
      }
    }
  }

  private static void readBaseFields(Frame source, Frame state) {
    CityController.readBounds(source, state);
    setShort(3, readShort(source), state);
    setShort(4, readShort(source), state);
    setShort(1, (short) (CityController.readBoolean(source) ? 1 : 0), state);
    setShort(2, (short) CityController.readByte(source), state);
    short childCount = readShort(source);
    for (int i = 0; i < childCount; ++i) {
      Frame child = (Frame) CityController.readValue((byte) -60, true, false, source);
      CityController.updateChain(state, child);
    }
  }

  private static boolean hasActiveTarget(Frame target) {
    boolean ready = true;
    Frame state = (Frame) getAudioSettings(getCityRoot()).slots[1];
    if (state.slots[2] != null) {
      if (state.slots[2] != null && isSatisfied((Frame) state.slots[2])) {
        ready = true;
      } else {
        ready = false;
      }
    }
    if (CityController.allReady(target) && ready) {
      return true;
    }
    return false;
  }

  /**
   * Kind 149 does not store the state itself. It passes it on to slot 0 only when that frame's
   * short 5 is nonzero.
   */
  public static void setPowered(boolean isPowered, Frame root) {
    if (root.kind != 149) {
      // If the current state is different from the desired state, update the state.
      if ((isPowered ? 1 : 0) != CityController.getShortArray0(6, root)) {
        setShort(6, (short) (isPowered ? 1 : 0), root);
        sendEvent(root, -125, isPowered ? 1 : 0, root);
      }
      return;
    }
    if (root.slots[0] != null && CityController.getShortArray0(5, (Frame) root.slots[0]) != 0) {
      setPowered(isPowered, (Frame) root.slots[0]);
    }
  }

  /**
   * Hiding refreshes the child's slot 7 and then clears it, so a later show starts without it.
   */
  public static void setVisible(boolean visible, Frame root) {
    root.mode = (short) (visible ? 1 : 0);
    CityController.setActive(visible, (Frame) root.slots[2]);
    if (visible) {
      CityController.refreshNode((Frame) root.slots[2]);
    } else {
      Frame child = (Frame) root.slots[2];
      CityController.refreshNode((Frame) child.slots[7]);
      child.slots[7] = null;
    }
  }

  private static void updateState(int slot, byte frameIndex, int value, Frame panel) {
    // Frame index 6 hides the slot's row instead of drawing it.
    if (frameIndex != 6) {
      Frame tierIcon = ((Frame[]) panel.slots[14])[slot];

      // Pick the image for the value's range.
      int tier;
      if (value >= 15) {
        tier = 7;
      } else if (value >= 6) {
        tier = 6;
      } else if (value >= 1) {
        tier = 5;
      } else if (value >= -5) {
        tier = 2;
      } else if (value >= -14) {
        tier = 3;
      } else {
        tier = 4;
      }
      CityController.updateAnimFrame(tier, tierIcon);
      CityController.updateAnimFrame(frameIndex, ((Frame[]) panel.slots[15])[slot]);
      CityController.setActive(true, ((Frame[]) panel.slots[30])[slot]);
      return;
    }
    CityController.setActive(false, ((Frame[]) panel.slots[30])[slot]);
  }

  public static void bindSlots(Frame target, Frame key, boolean flag, Frame root) {
    Frame first = CityController.getNodeAt(0, target);
    Frame second = CityController.getNodeAt((1), target);
    Frame innerFirst = CityController.getNodeAt((0), (second));
    Frame innerSecond = CityController.getNodeAt((1), (second));

    target.slots[7] = innerFirst;
    target.slots[8] = innerSecond;
    target.slots[9] = first;
    layoutSlots(target, key, flag, root);
  }

  // Opens the resource for the given page; every page but the last holds the page size.
  public static void loadResource(int page, Frame pageList) {
    int pageSize = getInt(3, pageList);
    if (pageSize > 0) {
      int fullPages = getInt(1, pageList) / pageSize;
      int size;
      if (page < fullPages) {
        size = pageSize;
      } else {
        size = getInt(1, pageList) - fullPages * pageSize;
      }
      CityController.setIntArray0(4, size, pageList);
    }
    // reset read data size for the new page
    CityController.setIntArray0(2, 0, pageList);

    Frame prefix = (Frame) pageList.slots[2];
    String path = CityController.toText(CityController.joinText(new Frame(page, 11), prefix));
    InputStream stream = System.out.getClass().getResourceAsStream(path);

    // A missing resource leaves slot 3 null, so the next read on this page list has no stream.
    if (stream == null) {
      pageList.slots[3] = null;
      return;
    }
    pageList.slots[3] = stream;
  }

  /**
   * Slot 2 is the node added last. The node before it is reached through the node's slot 1. When
   * it is the only node, both ends are cleared.
   */
  private static void removeLast(Frame list) {
    Frame node = (Frame) list.slots[(16 / 8 + 0)];
    if (node != null) {
      if (node == (Frame) list.slots[(16 / 8 + 0) - 1]) {
        list.slots[(16 / 8 + 0)] = null;
        list.slots[(16 / 8 + 0) - 1] = null;
      } else {
        list.slots[(16 / 8 + 0)] = node.slots[(16 / 8 + 0) - 1];
        node.slots[(16 / 8 + 0) - 1] = null;
      }
      CityController.setIntArray0((1 + 1), getInt((1 + 1), node) - 1, node);
      CityController.setIntArray0((0), getInt((0), list) - 1, list);
    }
  }

  /**
   * The flag is cleared as it is read. For kind 122 every child is visited without stopping early,
   * so all of their flags are reset too.
   */
  private static boolean hasDirtyChild(Frame node) {
    if (node.kind != 122) {
      short flag = node.flag;
      node.flag = 0;
      if (flag != 0 || getInt((0) + 1, node) == 1 + 1 || getInt((1), node) == ((1 + 1 + 1) + 1)) {
        return true;
      } else {
        return false;
      }
    } else {
      boolean res = false;
      for (int i = 0; i < getInt(0, node); i++) {
        if (hasDirtyChild(((Frame[]) node.slots[(1)])[i])) {
          res = true;
        }
      }
      return res;
    }
  }

  /**
   * Reward types 0 to 4 read a rate, and 5 to 9 read from the last child. Any other type scores
   * 100.
   */
  private static int computeScore(byte rewardType, Frame owner) {
    if (rewardType >= 0 && rewardType <= 4) {
      return getClampedBonus((byte) (rewardType - (0)), ((Frame) owner.slots[(1)]));
    }
    if (5 <= rewardType && rewardType <= 9) {
      byte reward = (byte) (rewardType - 5);
      Frame child = getPopulation(owner);
      int score;
      if (reward != 0 && reward != 1) {
        score = CityController.computePercent(reward, child);
      } else {
        score = CityController.computeBound(reward, child);
      }
      return score;
    }

    return 100;
  }

  public static void updateSamples(boolean isSmall, Frame label) {
    Frame2 font = (Frame2) label.slots[3];
    Frame text = (Frame) label.slots[4];

    if (text != null && font != null && (CityController.getShortArray0(1, label) == 0
        || (short[]) label.slots[5] != null)) {
      // Only the first sample is filled. The array length comes from short 4 and must be at least
      // 1.
      short[] samples = new short[CityController.getShortArray0(4, label)];
      samples[0] = (short) measureTextRange(text, 0, stringLength((byte[]) text.slots[0]), isSmall, font);
      label.slots[6] = samples;
      return;
    }
  }

  // Adds the link's bonus, scaled by its level, to its cost and applies the resulting score.
  private static void adjustValue(Link link) {
    Frame work = link.work;
    int bonus;
    if (!isOpen(work)) {
      bonus = 0;
    } else if (getStat(2, work) > 0) {
      CityController.setIntArray2(2, getStat(2, work) - 1, work);
      bonus = 0;
    } else {
      bonus = 2;
    }
    int cost = link.amount;

    int percent = 0;
    switch (CityController.findLevel(link.mood)) {
      case 0:
        percent = 0;
        break;
      case 1:
        percent = 0;
        break;
      case 2:
        percent = 0;
        break;
      case 3:
        percent = 0;
        break;
      case 4:
        percent = 5;
        break;
      case 5:
        percent = 10;
        break;
      case 6:
        percent = 20;
        break;
      default:
        break;
    }
    link.amount = cost + (bonus + percent * bonus / 100);
    adjustValue(computeScore(link.work), link);
  }

  // Formats the value with ',' between groups of three digits and a leading '$'.
  public static Frame formatThousands(int value) {
    Frame text = new Frame(11);
    for (; value >= 1000; value /= 1000) {
      Frame group = new Frame(value % 1000, 11);
      while (stringLength((byte[]) group.slots[0]) < 3) {
        CityController.insertByte(0, (byte) 48, group);
      }
      copyNameTo(CityController.joinText(text, group), text);
      CityController.insertByte(0, (byte) 44, text);
    }
    copyNameTo(CityController.joinText(text, new Frame(value, 11)), text);
    CityController.insertByte(0, (byte) 36, text);
    return text;
  }

  /**
   * The rectangle is clipped to desc's area: x from level, y from state, width from short 0 and
   * height from mode. When there is no overlap, w or h comes out zero or negative.
   */
  public static void fillRect(short x, short y, short w, short h, Frame desc) {
    int clipRight = (desc.level + CityController.getShortArray0(0, desc));
    int right = (x + w);

    // clip the area to desc's area
    int clipBottom = (desc.state + desc.mode);
    int bottom = (y + h);
    if (desc.level > x) {
      x = desc.level;
    }
    if (desc.state > y) {
      y = desc.state;
    }

    if (clipRight < right) {
      right = clipRight;
    }
    if (clipBottom < bottom) {
      bottom = clipBottom;
    }
    w = (short) (right - x);
    h = (short) (bottom - y);
    CityController.clipGraphics(x, y, w, h, desc);
    ((Graphics) desc.slots[2]).fillRect(x, y, w, h);
  }

  public static void refreshItems(Frame scrollProps) {
    Frame resources = CityController.getChild15(getCityRoot());
    Frame handle = CityController.newWithChild(CityController.getIntArray6(1, scrollProps), resources);
    scrollProps.slots[9] = handle;
    scrollProps.slots[10] = ((Frame) scrollProps.slots[9]).slots[1];
    for (int i = 0; i < CityController.getIntArray6(0, scrollProps); i++) {
      initNode(((Frame[]) scrollProps.slots[8])[i]);
    }
  }

  public static void assignNode(Frame graph) {
    Frame node = (Frame) graph.slots[(1)];
    Frame found = CityController.findAt(getInt(0, graph), getInt(1, graph), node);
    graph.slots[2] = found;
    // A node found at the position is kept only when it cannot act.
    if (graph.slots[2] != null && CityController.canAct((Frame) graph.slots[2])) {
      graph.slots[2] = null;
    }
  }

  public static void resetState(Frame page) {
    releaseRefs(page);
    Frame state = (Frame) getAudioSettings(getCityRoot()).slots[1];
    if (state.slots[2] != null) {
      Frame root = getCityRoot();
      Frame resources = CityController.getChild15(root);
      returnResource((Frame) state.slots[2], resources);
      state.slots[2] = null;
    }
  }

  public static void applySelection(Frame scrollProps) {
    Frame state = (Frame) ((Frame) getCityRoot().slots[10]).slots[(1)];
    if (hasFullSet(scrollProps) && scrollProps.slots[2] != null) {
      Frame item = CityController.selectChild(1, state);
      CityController.encodeState(item, ((Frame) scrollProps.slots[2]));
      CityController.setActive2(true, item);
    }
  }

  // Pushes node onto list: slot 1 of list holds the first node, slot 2 the last.
  public static void appendChild(Frame node, Frame list) {
    CityController.setIntArray0(2, getInt(2, node) + 1, node);
    if (list.slots[1] == null) {
      list.slots[1] = node;
      list.slots[2] = node;
    } else {
      node.slots[1] = list.slots[2];
      list.slots[2] = node;
    }
    CityController.setIntArray0(0, getInt(0, list) + 1, list);
  }

  public static void refreshSchedule(boolean immediate, Frame screen) {
    Frame cursor = getLinked(getNext((Frame) screen.slots[14]));
    Frame currText = (Frame) ((Frame) screen.slots[13]).slots[7];

    CityController.drawOrQueue(CityController.getCursorCellX(cursor),
      CityController.getCursorCellY(cursor), computeSize(cursor),
      immediate, currText);
    CityController.setRedrawFlag(true, getCityRoot());
  }

  public static short readPackedShort(Frame data) {
    // Reads a variable-length value of up to three bytes. Each byte carries 7 value
    // bits above its lowest bit, which is set when another byte follows.

    byte first = CityController.readByte(data);

    int result = (first >> 1);

    // Check the continuation bit.
    if ((first & 1) != 0) {

      byte second = CityController.readByte(data);

      // Append the next 7 bits to the result.
      result = ((second << 6) & ~0x7F) | (result & 0x7F);

      // Check the continuation bit.
      if ((second & 1) != 0) {

        byte third = CityController.readByte(data);

        // Append the last 7 bits to the result.
        result = ((third << 13) & ~0x3FFF) | (result & 0x3FFF);
      }
    }

    // The value can carry up to 21 bits, but the cast keeps only the low 16. Example: bytes 0x03,
    // 0x04 give 1 from the first byte, then (4 << 6) = 256 above it, so the result is 257.
    return (short) result;
  }

  public static boolean isConnected(Frame data) {
    switch (data.kind) {
      case 8:
        if (isSatisfied((Frame) data.slots[10]) && isConnected((Frame) data.slots[8])) {
          return true;
        }
        return false;
      case 26:
        return isConnected((Frame) data.slots[3]);
      default:
        if (((Table[]) data.slots[(1)])[0] != null) {
          return true;
        }
        return false;
    }
  }

    /**
     * All three sub-frames must be present and satisfied, and the mode must be 4. The null checks
     * come first, so isSatisfied never sees null.
     */
    public static boolean hasFullSet(Frame f){
        return f.slots[0]!=null
            &&isSatisfied((Frame)f.slots[0])
            &&f.slots[1]!=null
            &&isSatisfied((Frame)f.slots[1])
            &&f.slots[2]!=null
            &&isSatisfied((Frame)f.slots[2])
            &&4==(byte)f.mode;
    }

    public static void addToCounter(byte index,int amount,Frame f){
        if(f.kind!=118)
            ((int[])f.slots[2])[index]+=amount;
        else((int[])f.slots[4])[index]+=amount;
    }

    public static void initDialog(byte type,int x,int y,int width,int height,int limit,Frame f){
        CityController.setBounds(type,x,y,width,height,f);
        CityController.setIntArray0(0xa,limit,f);
        CityController.setIntArray0(9,height,f);
        f.slots[0xa]=new Frame(true,true,135);
        CityController.insertChild(((Frame)f.slots[0xa]),f);
        f.slots[0xb]=new Frame(f,0,-96,9,1,143);
        CityController.insertChild(((Frame)f.slots[0xb]),f);
    }
    /**
     * Adds the entity only once, since a duplicate leaves the list unchanged. A slot nulled by
     * removeEntry is not reused here.
     */
    public static void registerEntry(Frame entity){
        Frame owner=(Frame)getCityRoot().slots[8];
        boolean present;
        present=((Vector)owner.slots[1]).indexOf(entity)>=0;
        if(!present)
            ((Vector)owner.slots[1]).addElement(entity);
    }
    public static void applyToggle(boolean shown,Frame f){
        Frame sub=((Frame)f.slots[0xd]);
        CityController.setActive(shown,((Frame)sub.slots[0xd]));
        CityController.refreshNode(sub);
        boolean hidden=!shown;
        int hiddenFlag=hidden?1:0;
        short value=(short)hiddenFlag;
        setShort(7,value,(Frame)f.slots[0xd]);
        CityController.repaint((Frame)f.slots[0xd]);
    }
    /**
     * Drains the pending amount of the first getInt(3) links, leaving each at zero, then scales
     * the sum by stat 1 as a percentage. A sum of 200 with stat 50 returns 100. A second call
     * returns 0 until more becomes pending.
     */
    public static int collectEarnings(Frame f){
        int acc=0;
        for(int i=0;i<getInt(3,f);i++){Link link=((Link[])f.slots[1])[i];acc+=link.amount;link.amount=0;}
        return acc*lookupLevel((byte)1,getNext(CityController.getChild2c(CityController.getChild16(getCityRoot()))))/100;
    }

    private static void updateSlot(int index,Frame f){
        Frame child=((Frame)f.slots[0xc]);
        Frame parent=((Frame)f.slots[8]);
        int thresholdIndex=findThresholdIndex(((Frame[])f.slots[9])[2],index);
        CityController.setPosition((short)((int[])parent.slots[1])[thresholdIndex],getY(((Frame)f.slots[0xc])),child);
    }
    public static boolean needsRefresh(Frame f){
        if(f.slots[2]!=null){
            Frame child=(Frame)f.slots[2];
            switch(child.kind){
                default:boolean r=!CityController.isBusy(child);
                return !r?false:true;
                case 0x13:
                case 0x29:
                boolean v=!CityController.isBusy(child);
                return v?true:false;
            }
        }
        return false;
    }
    /**
     * Appends len bytes at the write position held in value 1 and advances it. When the position
     * passes the high mark in value 2, values 2 and 3 are both raised to it. The target array must
     * already have room for position plus len.
     */
    public static int writeBytes(byte[] src,int len,Frame f){
        System.arraycopy(src,0,(byte[])f.slots[1],getInt(1,f),len);
        CityController.setIntArray0(1,getInt(1,f)+len,f);
        if(getInt(1,f)>getInt(2,f)){CityController.setIntArray0(2,getInt(1,f),f);CityController.setIntArray0(3,getInt(1,f),f);}
        return len;
    }
    private static void finishChild(Frame f){
        switch(f.kind){
            default:createContentFrame(f);
            ((Frame)f.slots[2]).slots[5]=f;
            initNode((Frame)f.slots[2]);
            CityController.setIntArray0(1,1,f);
            return;
            case 0x5d:
            activate((Frame)f.slots[1]);
            return;
        }
    }
    public static void initChildren(Frame f){
        Frame list=((Frame)f.slots[4]);
        CityController.setIntArray0(1,0,list);
        Frame child=((Frame)CityController.getOrCreateAt(-1,list));
        f.slots[6]=child;
        for(int i=0;i<getInt(0,f);i++){CityController.activate(((Frame[])f.slots[2])[i]);}
    }
    private static void updateChildMode(Frame src,Frame dst){
        Frame child=CityController.childAt(0,src);
        if(CityController.getShortArray0(5,src)!=0){
            if(CityController.getShortArray0(6,src)!=0){CityController.setMode(1,child);return;}
            CityController.setMode(0,child);
            return;
        }
        CityController.setMode(2,child);
    }
    public static void initNode(Frame name,int x,int w,int h,int id,Frame node){
        node.slots[0]=name;
        CityController.setIntArray1(0,x,node);
        CityController.setIntArray1(2,w,node);
        CityController.setIntArray1(1,h,node);
        CityController.setIntArray1(3,id,node);
        node.slots[4]=new Frame(node,0x95);
        node.slots[3]=new Frame(node,0x95);
    }
    /**
     * Scans from the last used entry down and returns the highest active entry whose type matches.
     * If none match, it falls back to the last entry, active or not. A count of 0 fails on index
     * -1.
     */
    public static Frame findAvailable(Frame list){
        Frame[] arr=((Frame[])list.slots[6]);
        for(int i=CityController.getIntArray5(1,list)-1;i>=0;i--){
            if(CityController.isActive(arr[i])&&matches(typeOf(arr[i]),((Frame)list.slots[9])))return arr[i];
        }
        return((Frame[])list.slots[6])[CityController.getIntArray5(1,list)-1];
    }
    private static void initFlags(Frame record,Frame entry){
        CityController.readBounds(record,entry);
        Table table=(Table)CityController.readValue((byte)0xea,true,false,record);
        entry.slots[3]=table;
        byte mask=CityController.readByte(record);
        boolean left=(mask&1)!=0;
        setShort(1,left?(short)1:(short)0,entry);
        boolean right=(mask&2)!=0;
        setShort(2,right?(short)1:(short)0,entry);
    }
    /**
     * The entry is nulled rather than removed, so other indices stay valid. flag=1 marks the owner
     * as holding holes.
     */
    public static void removeEntry(Frame entity){
        Frame owner=(Frame)getCityRoot().slots[8];
        int position=((Vector)owner.slots[1]).indexOf(entity);
        if(position>=0){
            ((Vector)owner.slots[1]).setElementAt(null,position);
            owner.flag=1;
        }
    }
    /**
     * A set flag consumes this one call and clears itself. The pending amount in value 4 is
     * handled on the next call.
     */
    public static void handleDeferredKey(Frame frame){
        if(frame.flag!=0){
            frame.flag=0;
            return;
        }
        if(getInt(4,frame)!=0){
            handleKey(getInt(4,frame),frame);
            CityController.setIntArray0(4,0,frame);
            CityController.setActive(false,((Frame)frame.slots[0x12]));
        }
    }
    /**
     * For any kind other than 0xa2, the call is redirected to the audio settings frame
     * (getAudioSettings), and the given frame only gets flag=1. There it sets the vibrator's flag.
     */
    private static void setVibrationOn(boolean on,Frame f){
        if(f.kind!=0xa2){
            setVibrationOn(on,getAudioSettings(getCityRoot()));
            f.flag=1;
            return;
        }
        Frame vibrator=getAuxFrame();
        if(vibrator.flag!=(on?1:0))vibrator.flag=(short)(on?1:0);
    }
    public static void initLink(Frame source,int color,Frame link){
        CityController.setIntArray0(0,-1,link);
        link.slots[3]=source;
        CityController.setIntArray0(1,color,link);
        link.slots[2]=new Frame(0x68);
        ((Frame)link.slots[2]).slots[5]=link;
    }
    /**
     * Maps value 1 to a level from -3 to 3 with the sign inverted: above 70 gives -3, above 30
     * gives -2, above 15 gives -1, and below -15, -30 or -70 gives 1, 2 or 3. Values from -15 to
     * 15 give 0. For example, 40 gives -2.
     */
    public static byte classifyLevel(Frame f){
        byte result=0;
        if(getInt(1,f)>70)result=-3;
        else if(getInt(1,f)>30)result=-2;
        else if(getInt(1,f)>15)result=-1;
        else if(getInt(1,f)<-70)result=3;
        else if(getInt(1,f)<-30)result=2;
        else if(getInt(1,f)<-15)result=1;
        return result;
    }
    /**
     * Only the sign of the looked-up level matters: negative levels give +5, positive give -5, and
     * 0 or anything outside -3..3 gives 0.
     */
    public static int bonusForLevel(Frame frame){
        int bonus=0;
        byte level=(byte)getEntryValue(frame.level,4,((Frame)frame.slots[3]));
        switch(level){
            case-3:bonus=5;
            break;
            case-2:bonus=5;
            break;
            case-1:bonus=5;
            break;
            case 1:bonus=-5;
            break;
            case 2:bonus=-5;
            break;
            case 3:bonus=-5;
            break;
        }
        return bonus;
    }
    /**
     * The active state moves with the target: the old one is deactivated and the new one, slot 15
     * when open and slot 16 otherwise, inherits the old state.
     */
    private static void swapTarget(boolean open,Frame f){
        boolean wasActive=CityController.isActive(((Frame)f.slots[0xe]));
        CityController.setActive(false,((Frame)f.slots[0xe]));
        f.slots[0xe]=!open?f.slots[0x10]:f.slots[0xf];
        CityController.setActive(wasActive,((Frame)f.slots[0xe]));
    }
    public static void resetCounters(Frame frame){
        CityController.setIntArray0(0,0,frame);
        CityController.setIntArray0(1,0,frame);
        CityController.setIntArray0(2,0,frame);
        CityController.setIntArray0(3,0,frame);
        frame.flag=0;
    }
    /**
     * (x+1)*30/15 is 2*(x+1), so x=4 gives the slot-12 child a width of 10 and the slot-8 frame a
     * width of 8.
     */
    private static void updateLayout(int x,Frame f){
        short width=(short)((x+1)*30/15);
        Frame r=((Frame)f.slots[8]);
        setSize((short)((x+1)*30/15-2),getY(((Frame)f.slots[8])),r);
        setSize(width,(short)3,(Frame)f.slots[0xc]);
    }
    /**
     * The size x size square extends up and left from (col,row), which is its bottom-right corner.
     * It fails if any cell is out of bounds or has tile type 3. A size of 0 or less always passes.
     */
    public static boolean canPlaceArea(int col,int row,int size,Frame f){
        for(int i=0;i<size;i++){
            for(int j=0;j<size;j++){
                int x=col-j;
                int y=row-i;
                if(!isInPlayArea(x,y)||CityController.classifyByte(getCell(x,y,f))==3)return false;
            }
        }
        return true;
    }
    /**
     * Maps the MoreGames-Impl property, case-insensitive, to a mode: 0 for absent or unknown, 1
     * for static, 2 for wap with a URI, 3 for wapstatic with a URI. A blank or whitespace-only URI
     * turns wap into 0 and wapstatic into 1.
     */
    public static int getPlatform(CityMIDlet midlet){
        String prop=((MIDlet)midlet).getAppProperty("MoreGames-Impl");
        if(prop==null)return 0;
        prop=prop.toLowerCase();
        if(prop.equals("static")||prop.equals("wap")||prop.equals("wapstatic")){
            if (prop.equals("static")) return 1;
            String uri = ((MIDlet) midlet).getAppProperty("MoreGames-WAP-URI");
            if (prop.equals("wap") && (uri == null || uri.trim().equals(""))) return 0;
            if (prop.equals("wapstatic")) return (uri == null || uri.trim().equals("")) ? 1 : 3;
            return 2;
        }
        return 0;
    }
    private static int countMatching(byte type,Frame f){
        int count=0;
        for(int y=0;y<3;y++){
            for(int x=0;x<(((short[])f.slots[4])[y]);x++)
            if((byte)((Frame[][])f.slots[3])[y][x].state==type)
                count++;
        }
        return count;
    }
    /**
     * Mood is clamped to -100..100 after adding delta. The (short) cast comes first, so a delta
     * beyond the short range wraps before the clamp.
     */
    public static void adjustValue(int delta,Link link){
        short mood=(short)(link.mood+delta);
        if(-100>mood)mood=-100;
        if(100<mood)mood=100;
        link.mood=mood;
        boolean employed=link.work!=null;
        if(!employed)CityController.clampValue(link);
        if(link.home==null)capHomelessMood(link);
    }
    /**
     * True only when every one of the first getIntArray6(0) entries is satisfied and the slot-10 frame
     * exists and is satisfied as well.
     */
    private static boolean allReady(Frame f){
        boolean ready=true;
        for(int i=0;i<CityController.getIntArray6(0,f);i++)
            if(!isSatisfied(((Frame[])f.slots[8])[i])){
                ready=false;
                break;
            }
        if(ready&&f.slots[0xa]!=null)
        if(isSatisfied(((Frame)f.slots[0xa])))return true;
        return false;
    }
    private static void applyIfActive(Frame f,int min,Frame target){
        if(!(f instanceof Frame&&CityController.existsInChain(f.kind,(short)137)))return;
        byte condition=(byte)CityController.getShortArray0(2,f);
        if((byte)-5==condition||(byte)-6==condition)
        updateChildMode(f,target);
        else if((byte)-4==condition||(byte)-7==condition)
        updateChildMode(f,target);
    }
    public static void updateFromTable(Frame frame){
        short width=(short)CityController.measureText(((Frame)frame.slots[4]),((Frame2)frame.slots[3]));
        setSize(width,CityController.getFrameHeight(frame),frame);
    }
    private static void releaseAll(Frame f){
        if(f.slots[6]!=null)
            CityController.unlinkNode(((Frame)f.slots[5]),((Frame)f.slots[6]));
        for(int i=0;i<getInt(0,f);i++)
            CityController.releaseChild(((Frame[])f.slots[2])[i]);
    }
    /**
     * Standard reflected CRC-32 over data[off..off+len): builds the 256-entry table with
     * polynomial 0xEDB88320, starts from all ones and inverts at the end. The table is rebuilt on
     * every call. For ASCII "123456789" the result is 0xCBF43926.
     */
    public static long crc32(byte[] data,int off,int len){
        long[] t=new long[256];
        for(int n=0;n<256;n++){
            long c=n;
            for(int k=0;k<8;k++){
                if ((c&1)!=0) c=0xEDB88320L^(c>>1);
                else c>>=1;
            }
            t[n]=c;
        }
        long crc=0xFFFFFFFFL;
        for(int i=off;i<off+len;i++){
            // Sign-extended data[i] is harmless because the index is masked to 0..255 after the
            // xor.
            crc=(crc>>8)^t[(int)(crc^data[i])&0xFF];
        }
        return crc^0xFFFFFFFFL;
    }
    /**
     * Scrolling and refresh happen only when turning on from off, so repeated calls do nothing.
     */
    public static void setEnabled(boolean enabled,Frame f){
        if(CityController.getShortArray0(5,f)!=(enabled?1:0)){
            setShort(5,(short)(enabled?1:0),f);
            if(enabled){
                CityController.setCurrentIndex(CityController.getIntArray5(1,f),true,f);
                CityLogic.refresh(f);
            }
        }
    }
    /**
     * Acts only on a real change. The event is sent after the short is written, and a pending
     * operation is reset only when the state turns off.
     */
    public static void setActiveState(boolean state,Frame f){
        if((state?1:0)!=CityController.getShortArray0(5,f)){
            setShort(5,(short)(state?1:0),f);
            sendEvent(f,-126,state?1:0,f);
            if(CityController.getShortArray0(5,f)==0)
            if(CityController.containsFocus(f))
            CityController.releaseFocus(f);
        }
    }
    /**
     * Appends node at the tail. Slot 3 is the tail, slot 4 the head, and slot 1 the next link. An
     * empty list gets node as its head.
     */
    public static void appendNode(Frame node,Frame list){
        Frame tail=((Frame)list.slots[3]);
        node.slots[1]=null;
        if(tail!=null)tail.slots[1]=node;
        else list.slots[4]=node;
        list.slots[3]=node;
        CityController.setRedrawFlag(true,getCityRoot());
    }
    /**
     * Recursive flood: each visited cell goes up by one, and the same is done for every neighbour
     * reported by CityController.fillDependencies. Nothing here stops revisiting, so termination
     * rests on fillDependencies alone. A byte that reaches 127 wraps to -128.
     */
    public static void addResourceUse(int index,Frame f){
        byte[] data=(byte[])f.slots[0];
        byte val=data[index];
        data[index]=(byte)(val+1);
        boolean wasZero=val==0;
        // requestResource runs only on the 0 to 1 step, so a cell is marked once however often it is
        // incremented later.
        if(wasZero)CityController.requestResource(index,f);
        // Room for nine indices; fillDependencies writes into it and returns how many are valid.
        int[] list=new int[9];
        int count=CityController.fillDependencies(index,list,f);
        for(int i=0;i<count;i++)
        addResourceUse(list[i],f);
    }
    /**
     * Forward counterpart of findAvailable: the lowest matching active entry, with entry 0 as the
     * fallback.
     */
    public static Frame findFirstAvailable(Frame f){
        Frame[] arr=((Frame[])f.slots[6]);
        for(int i=0;i<CityController.getIntArray5(1,f);i++)
            if(CityController.isActive(arr[i])&&matches(typeOf(arr[i]),((Frame)f.slots[9])))return arr[i];
        return arr[0];
    }
    public static void refreshItem(Frame popup){
        CityController.repaint(((Frame)popup.slots[2]));
        applyItem(((Frame)popup.slots[2]),(byte)popup.level,popup.flag!=0?true:false,popup.state,popup);
    }
    public static void updateChildren(Frame node){
        Frame child=null;int x=0,y=0;
        for(x=0;x<3;x++)
            for(y=0;y<((short[])node.slots[4])[x];y++){
                child=((Frame[][])node.slots[3])[x][y];
                switch(child.kind){case 0x9e:updateChildren(child);break;default:CityController.repaint(child);break;}
            }
    }
    public static void setChild(int index,Frame item,Frame list){
        ((Frame[])list.slots[6])[index]=item;
        if(CityController.getIntArray5(2,list)==index)setPowered(true,((Frame[])list.slots[6])[CityController.getIntArray5(2,list)]);
    }
    public static void initRect(short x,short y,short width,short height,Frame frame){
        CityController.setRedrawFlag(true,getCityRoot());
        frame.level=x;
        frame.state=y;
        setShort(0,width,frame);
        frame.mode=height;
        applyUpdate(frame);
        CityController.setRedrawFlag(true,getCityRoot());
    }
    public static void resetIfNeeded(Frame frame){
        switch(frame.kind){
            case 0x4d:break;
            case 0x31:frame.flag=0;
            CityController.setActive(true,((Frame)frame.slots[0]));
            removeEntry(frame);
            break;
            default:frame.flag=0;
            break;
        }
    }
    public static void setTypeAndRefresh(byte type,Frame popup){
        popup.level=type;
        refreshItem(popup);
        setShort(0,((short[])((Frame)popup.slots[2]).slots[1])[0],popup);
    }
    /**
     * The tick byte counts up, and once it reaches 50 it is reset to 1 and byte 0 is cleared.
     */
    private static void advanceTick(Link link){
        byte tick=(byte)(getUnitByte(link)+1);
        CityController.setByteBits(1,tick,link.flags);
        if((byte)50<=getUnitByte(link))
        {CityController.setByteBits(1,(byte)1,link.flags);CityController.setByteBits(0,(byte)0,link.flags);}
    }
    /**
     * A zero length or count skips that allocation, and any existing array is left in place.
     * Non-zero array lengths require slots to exist, either from this call or from before.
     */
    public static void setupLayout(short kind,int slotCount,int shortLen,int shortSlot,int intLen,int intSlot,int longLen,int longSlot,Frame p){
        p.kind=kind;
        if(slotCount!=0)p.slots=new Object[slotCount];
        if(shortLen!=0)p.slots[shortSlot]=new short[shortLen];
        if(intLen!=0)p.slots[intSlot]=new int[intLen];
        if(longLen!=0)p.slots[longSlot]=new long[longLen];
    }
    public static void applyUpdate(Frame f){
        if(f.kind!=150)return;
        if(CityController.getShortArray0(1,f)!=0)
        if(CityController.getShortArray0(5,f)!=getWidth(f))
        CityController.wrapText(f);
    }
    /**
     * When the key has flag 1 and is unlocked, the looked-up limit is clamped to 1..3, so 7
     * becomes 3 and 0 becomes 1. Otherwise it is returned unchanged.
     */
    private static int clampLimit(short key,Frame catalog){
        int limit=getEntryValue(key,6,catalog);
        if(hasEntryType(key,(byte)1,catalog))
        if(CityController.isNegative(key,catalog)){
            int clamped=limit;
            if(3<clamped)clamped=3;
            limit=clamped;
            if(1>clamped)clamped=1;
            limit=clamped;
        }
        return limit;
    }
    public static boolean isOpen(Frame f){
        switch(f.kind){
            default:return !((byte)f.state==(byte)0||(byte)1==(byte)f.state)?false:true;
            case 0x54:return f.flag!=0?true:false;
        }
    }
    public static void linkNodes(Frame a,Frame b,Frame v){
        CityController.releaseFocus(getCityRoot());
        v.slots[1]=a;
        v.slots[3]=b;
        v.slots[0]=null;
        registerEntry(((Frame)v.slots[4]));
    }
    /**
     * Allocates one extra byte so the copy is followed by a 0 terminator. The terminator is
     * written at getCapacity(f)-1, which for kind 11 is the new array length.
     */
    public static void setText(byte[] src,int pos,int len,Frame f){
        f.slots[0]=null;
        f.slots[0]=new byte[len+1];
        copyString(((byte[])f.slots[0]),src,0,pos,len);
        ((byte[])f.slots[0])[(CityController.getCapacity(f)-1)]=0;
    }
    public static boolean hasData(Frame frame){
        boolean r;
        switch(frame.kind){
            default:r=((InputStream)frame.slots[3])!=null;
            return r?true:false;
            case 0x59:r=((byte[])frame.slots[1])!=null;
            return r?true:false;
        }
    }
    public static void createChildren(Frame f){
        f.slots[0]=new Frame(0x63);
        f.slots[1]=f.slots[0];
        f.slots[2]=new Frame(0x71);
    }
    /**
     * Copies exactly four elements, so src needs at least four. A shorter src throws.
     */
    public static short[] cloneRect(short[] src){
        short[] copy=new short[4];
        copy[0]=src[0];
        copy[1]=src[1];
        copy[2]=src[2];
        copy[3]=src[3];
        return copy;
    }
    /**
     * Same redirection as setVibrationOn: other frames forward to the audio settings frame
     * and only flag themselves. There it sets the sound flag.
     */
    public static void setSoundOn(boolean on,Frame f){
        if(f.kind!=0xa2){
            setSoundOn(on,getAudioSettings(getCityRoot()));
            f.flag=1;
            return;
        }
        f.flag=(short)(on?1:0);
    }
    /**
     * Command 0 first pushes an empty text child and deactivates the view. Any other command
     * activates it.
     */
    public static void bindCommand(int cmd,Frame view){
        boolean enabled=cmd!=0;
        if(!enabled)setLabelText(new Frame(CityController.textFromString(""),11),view);
        setActiveState(enabled,((Frame)view.slots[0]));
        CityController.setCommand((byte)cmd,((Frame)view.slots[0]));
    }
    private static void refreshChild(Frame p){
        Frame t=((Frame)p.slots[1]);
        refreshView(t);
        Frame first=CityController.getChild2(t);
        if(first!=null)CityController.attachChild(first,(Frame)p.slots[2]);
    }
    public static void resetRecursive(Frame node){
        switch(node.kind){default:
            node.flag=0;
            CityController.setIntArray0(0,0,node);
            setVisible(false,node);
            break;
            // Kind 0x1e is a wrapper, so the reset passes to its slot-1 child instead.
            case 0x1e:resetRecursive(((Frame)node.slots[1]));
            break;
        }
    }
    public static int readSection(Frame f,int length,byte[] buffer,int offset){
        Frame stream=((Frame)f.slots[2]);
        int total=offset+length;
        readStream(buffer,offset,length,stream);
        return total;
    }
    public static void setEnabledRecursive(boolean state,Frame f){
        if(f.kind!=42){setEnabledRecursive(state,((Frame)f.slots[1]));return;}
        CityController.setActive(state,((Frame[])f.slots[2])[1]);
    }

    /**
     * Table rows are 8 shorts wide; the row comes from lookupIndex, and types -1 and 10 or an
     * unmapped type (255) cost 0.
     */
    public static int lookupCost(Table table, byte type, boolean skipExtra, boolean first, boolean second, Frame2 map) {
        int cost = 0;
        short[] entries = table.values;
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
        int seed = getInt(0, current) * 214013 + 2531011;
        CityController.setIntArray0(0, seed, current);
        // Bits 16..30 of the new seed give 0..32767, reduced modulo the span; for min 3 and max 7
        // the result is 3 + (bits % 5), so 3..7 inclusive. Assumes max > min, and a span wider
        // than 32768 never reaches its upper part.
        return (short) (min + (seed >> 16 & 0x7fff) % (max - min + 1));
    }

    public static Frame getAuxFrame() {
        // Created lazily on first request and cached in root slot 3, so later calls return the
        // same frame.
        if (current.slots[3] == null) {
            current.slots[3] = new Frame(84);
        }
        return (Frame) current.slots[3];
    }

    public static int cellIndex(Frame frame) {
        // Gives the cell of the frame's top-left corner in an 8-wide grid, where flag is the
        // right column, mode the bottom row and getFootprintSize the side length. For flag 5, mode 3
        // and size 2 this is (2 << 3) + 4 = 20.
        return (frame.mode - (CityController.getFootprintSize(frame) - 1) << 3) + (frame.flag - (CityController.getFootprintSize(frame) - 1));
    }

    public static byte getLevelClass(Frame frame) {
        Frame owner = (Frame) frame.slots[3];
        int level;
        switch (getEntryValue(CityController.getBuildingType(frame), 12, owner)) {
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
        frame.level = (short) (left + (width - CityController.getShortArray0(0, frame) >> 1));
        frame.state = (short) (top + (height - frame.mode >> 1));
    }

    public static void applyBounds(Frame frame) {
        if (frame.kind != 46) {
            return;
        }
        CityController.clipGraphics(frame.level, frame.state, CityController.getShortArray0(0, frame), frame.mode, frame);
    }

    public static boolean isFlagged(Frame frame) {
        if (frame.kind != 59) {
            // Frames other than kind 59 defer along slot 5; the chain must reach a kind 59 frame,
            // or a null slot throws.
            return isFlagged((Frame) frame.slots[5]);
        }
        if (1 == (byte) frame.mode) {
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
        // The frame covers the size-by-size square ending at column flag and row mode, both
        // inclusive; a column equal to flag minus size is already outside.
        if (col > frame.flag - CityController.getFootprintSize(frame) && col <= frame.flag
                && row > frame.mode - CityController.getFootprintSize(frame) && row <= frame.mode) {
            return true;
        }
        return false;
    }

    public static Frame findRootOwner(Frame frame) {
        if (frame.kind != 102) {
            // Climbs through the owner of slot 2 until a kind 102 frame, whose slot 1 is returned.
            return findRootOwner(CityController.getChild2c((Frame) frame.slots[2]));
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
        setText((byte[]) source.slots[0], 0, stringLength((byte[]) source.slots[0]), target);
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
            return (byte) frame.mode;
        }
        return (byte) frame.mode;
    }

    /**
     * Writes the value, then recurses into each neighbour the helper reports. Termination depends
     * on the helper not reporting cells already written, or the recursion never ends.
     */
    private static void applyRecursive(int index, byte value, Frame frame) {
        setShort(index, value, frame);
        // Nine slots are allocated, so the helper may report at most nine neighbours.
        int[] neighbours = new int[9];
        int count = CityController.fillDependencies(index, neighbours, frame);
        for (int n = 0; n < count; n++) {
            applyRecursive(neighbours[n], value, frame);
        }
    }

    public static void resetOwnerState(Frame frame) {
        Frame target = getFirst(CityController.getType(CityController.getChild2c((Frame) frame.slots[14])));
        if (CityController.isActive(target)) {
            target.flag = 0;
            CityLogic.refresh(target);
        }
        CityLogic.refresh(frame);
    }

    public static void initList(Frame[] items, int first, Frame head, int second, Frame frame) {
        CityController.setIntArray0(0, first, frame);
        frame.slots[6] = items;
        frame.slots[4] = head;
        CityController.setIntArray0(1, second, frame);
        buildLayout(frame);
    }

    public static boolean isMarked(Frame frame) {
        if (frame.kind != 115) {
            return isMarked((Frame) frame.slots[1]);
        }
        return CityController.getShortArray0(5, frame) != 0;
    }

    public static void invalidateOwner(Frame frame) {
        if (frame.kind != 93) {
            CityLogic.refresh((Frame) frame.slots[2]);
            return;
        }
        CityLogic.refresh((Frame) frame.slots[1]);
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
        CityController.setPosition(position[0], position[1], frame);
    }

    private static byte getKey(Frame frame) {
        if (frame.kind != 83) {
            return (byte) frame.level;
        }
        return (byte) frame.mode;
    }

    public static void initSelection(Frame frame) {
        initChildren(frame);
        Frame selected = (Frame) CityController.getOrCreateAt(-1, (Frame) frame.slots[4]);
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
        CityController.setRedrawFlag(true, getCityRoot());
        setShort(0, width, frame);
        frame.mode = height;
        applyUpdate(frame);
        CityController.setRedrawFlag(true, getCityRoot());
    }

    public static void setToggled(boolean on, Frame frame) {
        // Acts only on a real change, so setting the current state again sends no event.
        if ((on ? 1 : 0) != CityController.getShortArray0(7, frame)) {
            setShort(7, (short) (on ? 1 : 0), frame);
            int value;
            if (on) {
                value = 1;
            } else {
                value = 0;
            }
            // Event -127 carries 1 for on and 0 for off, starting from this frame and going up
            // through its parents.
            sendEvent(frame, -127, value, frame);
        }
    }

    public static void attachIfChanged(Frame child, Frame frame) {
        // Attaches and links only when slots 3 and 4 hold different objects.
        if (frame.slots[3] != frame.slots[4]) {
            CityController.attach(child, frame);
            redrawOnAttach(child, frame);
        }
    }

    public static void deactivate(boolean notify, Frame frame) {
        // Only an active frame is released; mode 1 then marks it deactivated.
        if (frame.flag != 0) {
            if (notify) {
                setEnabled(true, (Frame) frame.slots[0]);
            }
            CityController.release(frame);
            frame.mode = 1;
        }
    }

    public static void initDistrict(Frame owner, boolean createChildren, Frame frame) {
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
        frame.level = x;
        frame.state = y;
        setShort(0, width, frame);
        frame.mode = height;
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
            if (CityController.isSelected(item)) {
                CityController.unlinkNode(target, item);
            }
        }
    }

    public static short getFirstItemX(Frame frame) {
        return CityController.getX((Frame) CityController.getOrCreateAt(0, (Frame) frame.slots[7]));
    }

    public static void createPopup(byte type, Frame content, Frame frame) {
        Frame popup = new Frame(frame, type, getFirst(CityController.getCurrentDistrict()), content);
        frame.slots[10] = popup;
        CityController.addChild((Frame) frame.slots[10], frame);
    }

    public static short getFirstItemY(Frame frame) {
        return getY((Frame) CityController.getOrCreateAt(0, (Frame) frame.slots[7]));
    }

    /**
     * Map layout: data[1] is the lowest mapped byte, data[2] the count, and the row bytes follow
     * from data[3]. Values compare unsigned, so 0xF0 with a base of 0xE0 gives offset 16.
     */
    public static int lookupIndex(byte value, Frame2 map) {
        short offset = (short) ((value & 0xff) - (map.counts[1] & 0xff));
        if (offset >= 0 && offset < (map.counts[2] & 0xff)) {
            return map.counts[3 + offset] & 0xff;
        }
        // 255 means the value falls outside the mapped range; callers test for it.
        return 255;
    }

    public static short[] getBounds(Frame frame) {
        return rect(frame.level, frame.state, CityController.getShortArray0(0, frame), frame.mode);
    }

    public static void initPanel(Frame frame) {
        resetOrigin(frame);
        Frame panel = new Frame(frame, 70);
        frame.slots[8] = panel;
        CityController.insertChild((Frame) frame.slots[8], frame);
    }

    private static int getAvailable(Frame frame) {
        int reserved = 0;
        // The type's capacity is held back only when the next frame is flagged; the result can go
        // negative.
        if (isFlagged(getNext((Frame) frame.slots[4]))) {
            reserved = CityController.getCapacity(frame);
        }
        return getInt(0, frame) - reserved;
    }

    public static void setRectOffset(short x, short y, short width, short height, Frame frame) {
        setRect((short) (x + getOffsetX(frame)), (short) (y + getOffsetY(frame)), width, height, frame);
    }

    public static boolean isIdle(Frame frame) {
        if ((byte) frame.mode == 0) {
            return true;
        }
        return false;
    }

    public static void resetWith(int value, Frame frame) {
        CityController.resetAndSetDirty(frame);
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
        redrawValue(frame);
        Frame target = (Frame) frame.slots[7];
        CityController.setCurrentIndex(getInt(5, frame), false, target);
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
        return hasEntryType(frame.level, (byte) 2, (Frame) frame.slots[3]);
    }

    public static void stopSound(int index, Frame frame) {
        // Does nothing when the frame is inactive, the index has no sound, or the stored entry is
        // null.
        if (frame.flag == 0) {
            return;
        }
        if (!CityController.hasIndex(index)) {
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
        CityController.setIntArray0(0, first, frame);
        CityController.setIntArray0(1, second, frame);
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
        selectCategory(mode, getFirst(CityController.getCurrentDistrict()));
        CityController.runViewAction((byte) 2, (Frame) frame.slots[1]);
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
        if (value != CityController.getIntArray6(0, frame)) {
            setParam(0, value, frame);
            CityController.activateSelectedChild(frame);
        }
    }

    private static void syncState(Frame frame) {
        short mode = getMappedShort(0, frame);
        setActive((Frame) frame.slots[7], 0, 0, mode != 0);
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
    public static void sendEvent(Frame source, int event, int value, Frame frame) {
        // Each frame first tries its own handler, then the generic dispatch; the walk stops at the
        // first frame that handles the event or when getParent returns null.
        do {
            if (CityController.handleEvent(source, event, value, frame)) {
                return;
            }
            if (dispatchEvent(source, event, value, frame)) {
                return;
            }
            frame = getParent(frame);
        } while (frame != null);
    }

    public static Frame loadFrom(Frame source, Frame frame) {
        return CityController.appendBytes((byte[]) source.slots[0], frame);
    }

    private static boolean ownerHasCategory(Frame frame) {
        Frame owner = (Frame) frame.slots[3];
        return CityController.containsCategory(CityController.getBuildingType(frame), owner);
    }

    private static Frame findEntry(short id, Frame frame) {
        return CityController.lookupEntry(id, 36, frame);
    }

    public static void setMapping(int index, int value, Frame frame) {
        resetCounter(frame);
        ((short[]) frame.slots[9])[index] = (short) value;
    }

    public static short getRight(Frame frame) {
        return (short) (frame.level + CityController.getShortArray0(0, frame) - 1);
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
        CityController.initGrid(frame);
        frame.level = 2;
        frame.state = 1;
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
        CityController.resetAndSetDirty(frame);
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
        return (short) ((short) (CityController.readByte(frame) << 8 & 0xff00) | CityController.readByte(frame) & 0xff);
    }

    public static int getHeaderLength() {
        return 4;
    }

    public static void limitMode(Link unit) {
        if (CityController.toIndex(unit.mode) > 2) {
            // Modes above index 2 are redrawn within 0..2.
            unit.mode = randomRange((byte) 0, (byte) 2);
        }
    }

    public static Frame getCityRoot() {
        return (Frame) current.slots[1];
    }

    public static void writeShort(short value, Frame frame) {
        // High byte first, matching readShort.
        CityController.writeByte((byte) ((value & 0xff00) >> 8), frame);
        CityController.writeByte((byte) (value & 0xff), frame);
    }

    public static boolean isToggled(Frame frame) {
        return CityController.getShortArray0(7, frame) != 0;
    }

    public static boolean isAtCapacity(Frame frame) {
        int capacity = CityController.getCapacity(frame);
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
        if (isIdle(frame) && CityController.isReady(frame)) {
            return true;
        }
        return false;
    }

    public static void copyTo(Frame source, Frame target) {
        CityController.copyRect(source, target);
    }

    public static void resetWithChild(Frame frame) {
        CityController.resetAndSetDirty(frame);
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
        return CityController.getShortArray0(1, frame);
    }

    public static short getValueShort(Frame frame) {
        return (short) collectEarnings(frame);
    }

    public static int getState(Frame frame) {
        return frame.flag;
    }

    private static short getOffsetY(Frame frame) {
        return CityController.getShortArray0(2, frame);
    }

    public static boolean isFirstColumn(Frame frame) {
        if ((byte) frame.level == 0) {
            return true;
        }
        return false;
    }

    private static int getLimit(Frame frame) {
        return getInt(4, frame);
    }

    public static short getWidth(Frame frame) {
        return CityController.getShortArray0(0, frame);
    }

    public static short getY(Frame frame) {
        return frame.state;
    }

    public static short getSpriteOffsetY(int row, Table table) {
        return table.values[(row << 3) + 5];
    }

    private static byte getUnitByte(Link unit) {
        return getByteOf(1, unit.flags);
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
        frame.flag = 1;
    }

    public static void setShort(int index, short value, Frame frame) {
        ((short[]) frame.slots[0])[index] = value;
    }

    public static void resetCounter(Frame frame) {
        CityController.setIntArray5(1, 0, frame);
    }

    public static Frame getShared() {
        // Lazily created once; it is not synchronised, so concurrent first calls could each create
        // one.
        if (hoveredEntity == null) {
            hoveredEntity = new Frame(156);
        }
        return hoveredEntity;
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



    /**
     * The kind-162 audio settings frame of the world (flag = sound on, slot 0 the shared channel,
     * slot 1 the kind-31 holder of the sound packs). No code builds it, so it is created on first
     * request and kept in world slot 17, the way getAuxFrame keeps the vibrator.
     */
    public static Frame getAudioSettings(Frame root) {
        if (root.slots[17] == null) {
            root.slots[17] = new Frame(162);
        }
        return (Frame) root.slots[17];
    }

    /**
     * The world's kind-12 frame: the shared scroll bars (slots 3 and 5) and the remembered
     * selection per catalogue category (int[] in slot 9). No code builds it, so it is created on
     * first request and kept in world slot 19.
     */
    public static Frame getRootChild(Frame root) {
        if (root.slots[19] == null) {
            root.slots[19] = new Frame(12);
        }
        return (Frame) root.slots[19];
    }

    /**
     * The frame whose int 0 keeps the chosen game speed (0-2): the world's kind-12 frame, whose
     * int 0 a new or continued city sets back to 0 (handleCommand -98/-100).
     */
    public static Frame getSpeedFrame(Frame root) {
        return getRootChild(root);
    }

    /** Climbs like findLeaf to the kind-102 city state, which holds the money. */
    public static Frame getStore(Frame frame) {
        if (frame.kind != 102) {
            return getStore(CityController.getChild2c((Frame) frame.slots[2]));
        }
        return frame;
    }

    /** The population (kind 170) of a city state: slot 1 of its district. */
    public static Frame getPopulation(Frame owner) {
        return (Frame) CityController.getChild2b(owner).slots[1];
    }

    /** Length of the int array held in the given slot. */
    public static int intArrayLength(int index, Frame frame) {
        return ((int[]) frame.slots[index]).length;
    }

    /** x of the first child of the attachment in slot 7. */
    public static short getFirstNodeX(Frame frame) {
        return CityController.getX(CityController.getNodeAt(0, (Frame) frame.slots[7]));
    }

    /** y of the first child of the attachment in slot 7. */
    public static short getFirstNodeY(Frame frame) {
        return getY(CityController.getNodeAt(0, (Frame) frame.slots[7]));
    }

    public static short typeOf(Frame frame) {
        return frame.kind;
    }

    /**
     * Generic event handling of a screen (the kinds dispatchEvent sends here). A button inside the
     * screen that is let go (event -125, arg 0) posts the command in its short 8; the release
     * event (-122) of key 5 or 6 posts the left or right command of the screen's soft-key bar
     * (int1[0] / int1[2] of a kind-143 or kind-68 child). Acting on the release keeps the
     * release of a key away from the screen its press opened, and lets a list move before its
     * arrow's command reads the selection. The command goes to handleCommand with this screen,
     * so per-screen command cases (handleKey) run before the global ones. The screen's own key
     * handling (handleScreenKey: the city view and its pop-ups) comes first: on the activate event
     * for the other keys, on the release for keys 5 and 6 like the soft keys, so a key it took
     * posts no soft-key command; the release ends what a key started (hasPendingWork: the cursor
     * stops).
     */
    public static boolean handleAction(Frame source, int event, int arg, Frame screen) {
        boolean select = arg == 5 || arg == 6;
        if (event == (select ? -122 : -120) && CityController.handleScreenKey(arg, screen)) {
            return true;
        }
        if (event == -122 && hasPendingWork(arg, screen)) {
            return true;
        }
        switch (event) {
            case -125: {
                if (arg == 0 && CityController.existsInChain(source.kind, (short) 137)) {
                    byte command = (byte) CityController.getShortArray0(8, source);
                    if (command != 0) {
                        return CityController.handleCommand(command, screen);
                    }
                }
                return false;
            }
            case -122: {
                if (arg == 5 || arg == 6) {
                    for (int i = 0; i < getInt(0, screen); i++) {
                        Frame child = ((Frame[]) screen.slots[2])[i];
                        if (CityController.existsInChain(child.kind, (short) 143)) {
                            int command = CityController.getIntArray1(arg == 5 ? 0 : 2, child);
                            if (command != 0) {
                                return CityController.handleCommand(command, screen);
                            }
                        }
                    }
                }
                return false;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Kind 99 is the screen stack: the top screen is popped (the one below becomes the top). Kinds
     * 148 and 168 call it from the constructor as the kind-168 list initialiser: the kind-55
     * defaults and a vertical list (short 5 = 1).
     */
    public static void refreshView(Frame frame) {
        switch (frame.kind) {
            case 99: {
                removeLast(frame);
                break;
            }
            default: {
                activate(frame);
                setShort(2, (short) -1, frame);
                setShort(5, (short) 1, frame);
                break;
            }
        }
    }

    /**
     * Initialiser of the kind-56 containers (56, 62, 125, 155, 164): the kind-106 defaults, an
     * empty child array in slot 8 (insertChild adds to it, int6[0] counts the entries) and the id
     * of the resource that refreshItems takes for the container when it is bound (int6[1]).
     */
    public static void initContainer(int id, Frame frame) {
        CityController.resetAndSetDirty(frame);
        frame.slots[8] = new Frame[4];
        setParam(0, 0, frame);
        setParam(1, id, frame);
    }

    /**
     * Initialiser of the kind-95 screens (and 52, 169; the kind-97 base): the kind-78 child array
     * and counters (initGrid) and level 2 as for kind 97.
     */
    public static void initScreen(Frame frame) {
        CityController.initGrid(frame);
        frame.level = 2;
    }

    // Dialog 0 (kind 121, level 0) lists the types of the registry in slot 6; dialog 1 shows the building in slot 5.
    public static boolean showsTypeList(Frame frame) {
        return frame.level == 0;
    }

    /**
     * Redraw request. Lists update their scroll arrows, the map view (kind 8) asks for a full
     * redraw, anything else marks the whole display for redrawing.
     */
    public static void refresh(Frame frame) {
        switch (frame.kind) {
            case 148:
            case 168: {
                updateScrollArrows(frame);
                break;
            }
            case 8: {
                setShort(5, (short) 1, frame);
                break;
            }
            case 158: {
                // The building registry's type list (slot 2): the types of its category, or while
                // a building is replaced (flag) the others of the replaced type's (state) group.
                Frame list = (Frame) frame.slots[2];
                CityController.setIntArray0(1, 0, list);
                appendTypes(list, (byte) frame.level, frame.flag != 0, frame.state, frame);
                break;
            }
            default: {
                CityController.setRedrawFlag(true, getCityRoot());
                break;
            }
        }
    }

    // The frame's own update flag (kind 127 after moving the marker, kind 170 after new links).
    public static void setDirty(boolean dirty, Frame frame) {
        frame.flag = (short) (dirty ? 1 : 0);
    }

    // Highlighted look of a list arrow (short 7); only a change asks for a redraw.
    public static void setHighlighted(boolean on, Frame frame) {
        if ((on ? 1 : 0) != CityController.getShortArray0(7, frame)) {
            setShort(7, (short) (on ? 1 : 0), frame);
            CityController.setRedrawFlag(true, getCityRoot());
        }
    }

    // Focus goes back to the root itself (root slot 6 is the focus chain, as set by initWorld).
    public static void resetFocus(Frame root) {
        root.slots[6] = root;
        CityController.setRedrawFlag(true, root);
    }

    // Moves the focus to owner (refreshNode).
    public static void focus(Frame owner, Frame target) {
        CityController.refreshNode(owner);
    }

    // Scrolls content by the offsets that bring item into view (computeOffsets).
    public static void scrollIntoView(Frame item, boolean forward, Frame content) {
        short[] offset = new short[2];
        computeOffsets(offset, item, forward, content);
        CityController.offsetPosition(offset[0], offset[1], content);
    }

    // Closes the pop-up in slot 10 of the city view (opened by createPopup).
    public static void closePopup(Frame node) {
        Frame dialog = (Frame) node.slots[10];
        if (dialog != null) {
            removeChild(dialog, node);
            clearLinks(dialog);
            node.slots[10] = null;
        }
    }

    // Posts message code to the frame's message list.
    public static void clearLabel(byte code, Frame frame) {
        CityController.setPercentLabel(code, -1, frame);
    }

    // The attachment in slot 7.
    public static Frame getRemainder(Frame frame) {
        return (Frame) frame.slots[7];
    }

    // Count held in int 0.
    public static int getCountFlag(Frame frame) {
        return getInt(0, frame);
    }

    // Sets the active state of the list items from first up to (not including) last.
    public static void setActive(Frame list, int first, int last, boolean on) {
        for (int i = first; i < last && i < CityController.getIntArray5(1, list); i++) {
            setActiveState(on, getItemAt(i, list));
        }
    }

    // Lays out a list with text and optional footer; the same as the private layoutSlots.
    public static void attachList(Frame list, Frame text, boolean footer, Frame marker) {
        layoutSlots(list, text, footer, marker);
    }


    /**
     * Component key code for a device key index (mapKeyCode). The root keeps a 26-entry table in
     * short[]@9 (setMapping, called by initWorld: 20/24 -> 5 select, 22/23/25 -> 6 back); an index
     * with no entry passes through unchanged (directions 1-4, digits 8-10 for the game speed).
     */
    public static int mapKey(int key, Frame root) {
        short mapped = getMappedShort(key, root);
        if (mapped != 0) {
            return mapped;
        }
        return key;
    }

    // Hands the node on to the owner, which keeps it or passes it further up (offerNode).
    public static void enqueue(Frame node, Frame owner, Frame from) {
        CityController.offerNode(node, owner);
    }

    /**
     * The game state's message box: the kind-104 widget that the kind-140 game state builds in
     * slot 3 (its slot 5 points back to the state); it is reset before a catalogue opens.
     */
    public static Frame getMessageBox(Frame state) {
        return (Frame) state.slots[3];
    }

    /**
     * Switches a pop-up to another of its states (the 4-way menu: 0 editing, 1 top level, 2 the
     * third branch), rebuilds its content for it (refreshItem -> applyItem) and shows it again
     * (the key that chose the branch hid it).
     */
    public static void setState(byte value, Frame popup) {
        popup.state = value;
        refreshItem(popup);
        setVisible(true, popup);
    }

    /**
     * Base mode setter (CityController.setMode). The speed indicator (kind 115) keeps its mode in
     * int6[0] and redraws; every other frame keeps it in its mode field.
     */
    public static void setBaseMode(int mode, Frame frame) {
        switch (frame.kind) {
            case 115:
                changeValue(mode, frame);
                break;
            default:
                frame.mode = (short) mode;
                break;
        }
    }

    // A frame derived from the source resource: a kind-5 record holding index and source.
    public static Frame derive(int index, Frame source) {
        return new Frame(index, source);
    }

    // Lets the VM reclaim what a release pass dropped.
    public static void collectGarbage() {
        Runtime.getRuntime().gc();
    }

    /**
     * Gives a resource handle (kind 5: int 0 = resource id, slot 1 = the loaded resource) back to
     * the resource manager (kind 34, root slot 15): one reference less (decrementCount, the
     * inverse of the count loadResource takes for it and its dependencies), and the resource is
     * released when none is left.
     */
    public static void returnResource(Frame handle, Frame manager) {
        if (handle == null) {
            return;
        }
        CityController.decrementCount(getInt(0, handle), manager);
    }

    /**
     * Release of a soft-key bar (kinds 68/143): its two buttons (kind 149, slots 3 and 4) drop
     * their button and label widgets, then the bar drops them and its parent.
     */
    public static void unlink(Frame bar) {
        for (int i = 3; i <= 4; i++) {
            Frame button = (Frame) bar.slots[i];
            if (button != null) {
                if (button.slots[0] != null) {
                    CityController.updateChain(null, (Frame) button.slots[0]);
                }
                if (button.slots[2] != null) {
                    CityController.updateChain(null, (Frame) button.slots[2]);
                }
                button.slots[0] = null;
                button.slots[2] = null;
                bar.slots[i] = null;
            }
        }
        bar.slots[0] = null;
    }

    /**
     * Pop-up sequence, state 1 -> 2: the content (slot 2) has loaded, so the archive objects are
     * bound into it.
     */
    public static void beginTransition(Frame popup) {
        CityController.bindResources((Frame) popup.slots[2]);
    }

    // Pop-up sequence, state 1 -> 2: the content joins the widget tree of the screen that owns
    // the pop-up (slot 1), on top, with its widgets in it (applyUpdate); the events of its
    // widgets go on to the screen, whose key handling (handleScreenKey) reaches the pop-up.
    public static void attachTransition(Frame popup) {
        CityController.applyUpdate((Frame) ((Frame) popup.slots[1]).slots[6], (Frame) popup.slots[2]);
    }

    /**
     * Pop-up sequence: state 2 shows the pop-up with its state applied to the content
     * (refreshItem; setVisible: mode 1, so isEnabled holds once state 3 is reached; the content
     * takes the focus) and lets it fill its content (handleStateChange), state 4 hides it (mode 0).
     * The content follows and the display is redrawn.
     */
    public static void showTransition(boolean show, Frame popup) {
        if (show) {
            refreshItem(popup);
            setVisible(true, popup);
            handleStateChange(popup);
        } else {
            popup.mode = 0;
            CityController.setActive(false, (Frame) popup.slots[2]);
        }
        CityController.setRedrawFlag(true, getCityRoot());
    }

    /**
     * Pop-up sequence, the remaining states. State 3 (shown): a message (kind 81), which takes
     * no keys, stays for the time in its int 3 (depth is the time of this step), then its content
     * leaves the widget tree and it closes (resetFlags: its owner's action of its level takes it
     * out of the owner); once a key handler has hidden any other pop-up
     * (setVisible(false), mode 0) the exit starts (state 4). State 5 (exit done): the
     * content leaves the widget tree, the pop-up leaves its owner's collector (removeChild) and
     * its links are released; state 6 ends the sequence.
     */
    public static void updateSequence(int depth, int index, Frame popup) {
        switch (getInt(1, popup)) {
            case 3:
                if (popup.kind == 81 && popup.mode != 0) {
                    CityController.setIntArray0(3, getInt(3, popup) - depth, popup);
                    if (getInt(3, popup) <= 0) {
                        CityController.updateChain(null, (Frame) popup.slots[2]);
                        CityController.resetFlags(popup);
                    }
                }
                if (popup.mode == 0) {
                    CityController.setIntArray0(1, 4, popup);
                }
                break;
            case 5: {
                Frame content = (Frame) popup.slots[2];
                if (content != null) {
                    CityController.updateChain(null, content);
                }
                removeChild(popup, (Frame) popup.slots[1]);
                clearLinks(popup);
                CityController.setIntArray0(1, 6, popup);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Release of a screen's root widget (slot 5, see releaseRefs): it leaves its parent and its
     * children are released.
     */
    public static void releaseWidget(Frame widget) {
        CityController.updateChain(null, widget);
        CityController.releaseChildren(widget);
    }

    /**
     * Re-applies a pop-up's level, flag and state to its content after a reload (refreshItem).
     * The 4-way menu's content (kind 62) shows the editing branch in short 5 (state 0) and the
     * third branch in short 6 (level != 0), as createContentFrame builds it.
     */
    public static void applyItem(Frame content, byte level, boolean flag, short state, Frame popup) {
        switch (popup.kind) {
            case 108:
                setShort(5, (short) ((byte) state == 0 ? 1 : 0), content);
                setShort(6, (short) (level != 0 ? 1 : 0), content);
                CityController.updateButtons(content);
                break;
            default:
                break;
        }
        CityController.setRedrawFlag(true, getCityRoot());
    }

    /**
     * Position for frame next to source: at source's x, below source when below is set, otherwise
     * above it.
     */
    public static void computePosition(short[] position, Frame source, boolean below, Frame frame) {
        position[0] = source.level;
        if (below) {
            position[1] = (short) (source.state + source.mode);
        } else {
            position[1] = (short) (source.state - frame.mode);
        }
    }

    // After a unit joined the map (attach), the map is redrawn.
    public static void redrawOnAttach(Frame unit, Frame map) {
        CityController.setRedrawFlag(true, getCityRoot());
    }

    public static void moveTo(int x, int y, Frame frame) {
        CityController.setPosition((short) x, (short) y, frame);
    }

    // The value shown by the frame's target (slot 7) is int 5; a change asks for a redraw.
    public static void redrawValue(Frame frame) {
        CityController.setRedrawFlag(true, getCityRoot());
    }

    /**
     * Runs once new values are set on an idle frame (mode 0): the map cursor (kind 59, mode 0 =
     * no building in hand, as clearBuffer leaves it) looks up the building under its new cell
     * (assignNode); an idle animation starts moving (mode 1).
     */
    public static void start(Frame frame) {
        if (frame.kind == 59) {
            assignNode(frame);
            return;
        }
        CityController.setMode(1, frame);
    }

    // Ends the frame's activity: it no longer takes part (inactive).
    public static void finish(Frame frame) {
        CityController.setActive(false, frame);
    }

    /**
     * One item of the list at the start of an archive entry (resume, flag 3): an int32 that is
     * read and not used. The dependencies come from fillDependencies instead.
     */
    public static void skipInt(Frame entry) {
        CityController.readIntFromBytes(entry);
    }


    /**
     * Paints a widget's content: every active child of its list (first child in slot 4, next
     * sibling in slot 1), in list order, so later children are drawn over earlier ones. drawClipped
     * calls it with the output already moved to the node's content origin and clipped.
     */
    public static void paintNode(Frame out, Frame node) {
        for (Frame child = (Frame) node.slots[4]; child != null; child = (Frame) child.slots[1]) {
            if (CityController.isActive(child)) {
                CityController.render(out, child);
            }
        }
    }

    /**
     * Shown on screen: the frame and every parent up to the city root are active. A frame whose
     * parent chain ends before the root is not shown. The root itself is not tested, its flag is
     * the redraw flag (setActive2).
     */
    public static boolean isVisible(Frame frame) {
        Frame root = getCityRoot();
        for (; frame != root; frame = getParent(frame)) {
            if (frame == null || !CityController.isActive(frame)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The entity held by the map cursor (kind 59, slot 2; null when nothing is selected). Other
     * frames reach the cursor through slot 5: the placement grid (kind 15) and the map (kind 20).
     */
    public static Frame getSelected(Frame frame) {
        if (frame.kind != 59) {
            return getSelected((Frame) frame.slots[5]);
        }
        return (Frame) frame.slots[2];
    }

    /**
     * Before a single building sprite is drawn the context's flag is cleared, so drawSprite clips
     * it to the context's rectangle.
     */
    public static void prepareRender(Frame out) {
        out.flag = 0;
    }

    /**
     * Loads a frame: the frames that take resources before they are bound. A game state (kind
     * 140) starts its city (startCity); the panels (kinds 56, 62, 125, 155, 164) take theirs and
     * load their parts (refreshItems), the info panel (155) the sprite tables too (resource 7,
     * slots 16 and 17); the title bars (kind 135, slot 3) and the city view's
     * soft-key bar (kind 68, slot 2), parts of panels and screens (CityController.initChildren),
     * take the common widgets (resource 28), which bindResources reads and release hands back.
     */
    public static void initNode(Frame frame) {
        switch (frame.kind) {
            case 140:
                startCity(frame);
                break;
            case 155:
                refreshItems(frame);
                frame.slots[16] = takeResource(7);
                frame.slots[17] = ((Frame) frame.slots[16]).slots[1];
                break;
            case 56:
            case 62:
            case 125:
            case 164:
                refreshItems(frame);
                break;
            case 68:
                frame.slots[2] = takeResource(28);
                break;
            case 135:
                frame.slots[3] = takeResource(28);
                break;
            default:
                break;
        }
    }

    /**
     * Starts the city of a game state (root slot 16) whose new map (kind 20) is already in slot 1
     * and whose building catalogue is in slot 0. Mode 0 (new city, command -98) builds a fresh
     * kind-102 city state (8000 money, districts, prices, scheduler); mode 1 (continue, command
     * -100) reads it back from the save record. The map then gets the building registry (kind 158
     * of the district) in slot 3, where clearBuffer, addUnit and linkNode look for it.
     * The parts that read the archive take their resources and are bound (bindResources): the
     * catalogue (kind 167: resource 6, its archive in slot 4, and resource 20) the first time,
     * the map (resource 5, slots 7 and 8); the city's kind-118 table takes resource 24 (slots 2
     * and 3), which loads with the city view, and is bound with the game state by bindMapView.
     * The game state is then complete: mode 4, which hasFullSet asks for (the city view's
     * readiness, the city save of applySelection).
     */
    private static void startCity(Frame frame) {
        Frame map = (Frame) frame.slots[1];
        Frame catalogue = (Frame) frame.slots[0];
        if (catalogue.slots[2] == null) {
            catalogue.slots[2] = takeResource(6);
            catalogue.slots[4] = ((Frame) catalogue.slots[2]).slots[1];
            catalogue.slots[3] = takeResource(20);
            CityController.bindResources(catalogue);
        }
        map.slots[7] = takeResource(5);
        map.slots[8] = ((Frame) map.slots[7]).slots[1];
        CityController.bindResources(map);
        if (frame.flag != 0) {
            CityController.populate(frame);
        } else {
            frame.slots[2] = new Frame(frame, true, 102);
        }
        map.slots[3] = CityController.getChild2b(CityController.getChild2c(frame)).slots[0];
        Frame table = getNext(CityController.getChild2c(frame));
        table.slots[2] = takeResource(24);
        table.slots[3] = ((Frame) table.slots[2]).slots[1];
        frame.mode = 4;
    }

    /**
     * Binds the city view's map (kind 8, slot 13 of the city view) to the game state (slot 14)
     * before it is bound itself: it takes the city view's resource (18, slots 11 and 12), its overlay (kind
     * 124 in slot 6) resource 19 (slots 6 and 7), the terrain layer (kind 92, slot 10) and the
     * building sprites (a kind-53 set in slot 3 of the building layer, kind 26 in slot 8) the
     * sprite tables (resource 7); both layers draw the game's map (setOwner) inside the view's
     * area (setParent, object 1 of the view's archive; the camera, kind 80 in slot 7, keeps the
     * cursor inside it), where the map view is placed; its events
     * go on to the city view and the overlay's to the map view (owners, slot 5). The status bar's
     * panel (kind 115 in the kind-93 slot 11) takes its texts, icons and thresholds from the same
     * resource 18. The sound bank (slot 1 of the kind-162 head) takes the effects of the city
     * view (resource 3) into its slot 0, which the view's release hands back. The game state,
     * whose kind-118 table loaded with the view, is bound here too,
     * and the camera starts on the cursor.
     */
    public static void bindMapView(Frame screen) {
        Frame view = (Frame) screen.slots[13];
        Frame game = (Frame) screen.slots[14];
        Frame map = getNext(game);
        view.slots[11] = takeResource(18);
        view.slots[12] = ((Frame) view.slots[11]).slots[1];
        Frame overlay = (Frame) view.slots[6];
        overlay.slots[6] = takeResource(19);
        overlay.slots[7] = ((Frame) overlay.slots[6]).slots[1];
        Frame terrain = (Frame) view.slots[10];
        terrain.slots[7] = takeResource(7);
        terrain.slots[8] = ((Frame) terrain.slots[7]).slots[1];
        Frame buildings = (Frame) view.slots[8];
        Frame sprites = new Frame(53);
        sprites.slots[2] = takeResource(7);
        sprites.slots[3] = ((Frame) sprites.slots[2]).slots[1];
        buildings.slots[3] = sprites;
        Frame area = (Frame) CityController.getOrCreateAt(1, (Frame) view.slots[12]);
        CityController.setOwner(map, terrain);
        CityController.setOwner(map, buildings);
        CityController.setParent(area, terrain);
        CityController.setParent(area, buildings);
        CityController.setParent(area, (Frame) view.slots[7]);
        view.slots[5] = screen;
        overlay.slots[5] = view;
        CityController.updateChain(area, view);
        Frame status = (Frame) ((Frame) screen.slots[11]).slots[1];
        status.slots[11] = takeResource(18);
        CityController.bindResources(status);
        ((Frame) getAudioSettings(getCityRoot()).slots[1]).slots[0] = takeResource(3);
        CityController.bindResources(game);
        refreshSchedule(true, screen);
    }

    /**
     * A resource of the resource manager (root slot 15) for a frame that keeps it: the kind-5
     * frame whose slot 1 is the archive that bindResources reads; returnResource hands it back.
     */
    public static Frame takeResource(int id) {
        return CityController.newWithChild(id, CityController.getChild15(getCityRoot()));
    }

    /**
     * True while the cursor (kind 59) stands on a building: slot 2 holds the building that
     * assignNode found under it. moveCursor then steps past the rest of that building.
     */
    public static boolean skipsOccupied(Frame frame) {
        if (frame.slots[2] != null) {
            return true;
        }
        return false;
    }

    /**
     * Whether a building covers the cell. Its footprint is getFootprintSize cells square and extends
     * toward lower x and y from the anchor cell (flag, mode), as in linkNode.
     */
    public static boolean contains(int x, int y, Frame frame) {
        int size = CityController.getFootprintSize(frame);
        if (x <= frame.flag && x > frame.flag - size && y <= frame.mode && y > frame.mode - size) {
            return true;
        }
        return false;
    }

    /**
     * The sprite group of a tile class from classifyByte: 0 (terrain 0..27) and 1 (tile 30) are
     * the two sheets drawTile knows; any other class has no sprite there.
     */
    public static byte getTileGroup(byte type, Frame frame) {
        return type;
    }

    /**
     * The city totals frame (kind 118, int[]@5 the five building stat sums) of a district (kind
     * 30): district slot 2 is the game state, its slot 2 the city state, whose slot 1 is the 118.
     */
    public static Frame getCityTotals(Frame frame) {
        return (Frame) CityController.getChild2c((Frame) frame.slots[2]).slots[1];
    }

    /**
     * Whether a building type is chosen for placement on the map: the registry in map slot 3
     * keeps the chosen type in short 0, and 16 (set by clearBuffer and the 158 constructor) means
     * none.
     */
    public static boolean hasChosenType(Frame frame) {
        if (CityController.getShortArray0(0, (Frame) frame.slots[3]) != 16) {
            return true;
        }
        return false;
    }

    /**
     * The cursor mode (kind 59): 1 while a building type is chosen for placement on its map
     * (slot 1), 0 otherwise.
     */
    public static short getCursorMode(Frame frame) {
        if (hasChosenType((Frame) frame.slots[1])) {
            return 1;
        }
        return 0;
    }

    /**
     * A citizen who needs a home and found none is marked homeless (bit 28 of its flags, as the
     * loader marks the homeless).
     */
    public static void cancel(Link link) {
        CityController.setBitFlag(28, true, link.flags);
    }

    /**
     * Start-up step run on a frame just built or just moved: the world root (Frame.java kind 123),
     * the four labels of a kind-42 grid, the status panel of a kind-93 bar, the children of a
     * container after applyUpdate, and a new event of kind 83 (updateState). The widgets ask for a
     * full redraw. The code holds no figures for an event, so a kind-83 frame keeps what its
     * constructor set (type in mode, flag 6 = no stock effect); the event is shown in the city
     * view, the top screen while the clock runs: its message (kind 81, level 0: message 2 of the
     * pop-up texts for 2000 ms) opens in the view's slot 17.
     */
    public static void updateDisaster(Frame f) {
        if (f.kind == 83) {
            Frame view = CityController.getChild2((Frame) ((Frame) getCityRoot().slots[14]).slots[1]);
            view.slots[17] = new Frame(view, (byte) 0, 81);
            CityController.openPanel((Frame) view.slots[17], view);
            return;
        }
        CityController.setRedrawFlag(true, getCityRoot());
    }

    /**
     * Adds amount to what the frame accumulates. The population (kind 170) takes it as a 16.16
     * share of the day in int 4 (advanceCounter adds 16 per clock unit, 64000 for a 4000-unit day)
     * and processes its citizens up to that share; any other frame is a store whose balance in int
     * 0 grows by amount, without the cap of addCapped.
     */
    public static void addAmount(int amount, Frame f) {
        if (f.kind == 170) {
            CityController.setIntArray0(4, getInt(4, f) + amount, f);
            updateOccupants(getInt(4, f), f);
            return;
        }
        CityController.setIntArray0(0, getInt(0, f) + amount, f);
    }

    /**
     * Processes the citizens of a kind-170 population from the cursor in int 0 up to share (16.16,
     * 65536 = all of them, as the day step passes) of the count in int 3: a worker is paid
     * (adjustValue), then every citizen makes the shop round (processRoute), which spends from
     * what was earned. When the last citizen of the day is done the population statistics are
     * stepped (updateCounts).
     */
    public static void updateOccupants(int share, Frame people) {
        int count = getInt(3, people);
        int target = (int) ((long) share * count >> 16);
        if (target > count) {
            target = count;
        }
        int start = getInt(0, people);
        for (int i = start; i < target; i++) {
            Link link = ((Link[]) people.slots[1])[i];
            if (link.work != null) {
                adjustValue(link);
            }
            processRoute(link);
            CityController.setIntArray0(0, i + 1, people);
        }
        if (start < count && getInt(0, people) >= count) {
            updateCounts(false, people);
        }
    }

    /**
     * Ends the day of a district (kind 30), after its income has been collected: its population
     * starts the next day with nobody processed and no share of the day accumulated.
     */
    public static void resetDayProgress(Frame district) {
        Frame people = (Frame) district.slots[1];
        CityController.setIntArray0(0, 0, people);
        CityController.setIntArray0(4, 0, people);
    }

    /**
     * Mood cap of a citizen without a home, the counterpart of CityController.clampValue for one
     * without work: a mood above level 2 is lowered to the bottom of level 2 (-55).
     */
    public static void capHomelessMood(Link link) {
        if (CityController.findLevel(link.mood) > 2) {
            link.mood = (short) CityController.lookupValue((byte) 0, (byte) 2);
        }
    }

    /**
     * True when the building holds as many occupants (stat 1) as its capacity allows.
     */
    public static boolean isCapped(Frame f) {
        return CityController.getCountValue(f) >= CityController.getCapacity(f);
    }


    /**
     * Writes a save file (kind 33) to its record store. frame is the file's kind-104 handle
     * (slot 5 = the file, initBuffers); the writer is the kind-89 buffer that saveGame has
     * just put in the file's slot 3. Every section from the given one on is appended as "has data"
     * byte plus its bytes (encodeState kind 16, which also marks the section clean), then
     * storeBlock puts the CRC in front and stores the record. The file is left idle (state 3, the
     * value saveGame gives it when nothing needs writing). The byte offset is not used: the
     * writer starts where loadRecord put its cursor, after the header.
     */
    public static void writeSaveFile(int section, int offset, Frame frame) {
        Frame file = (Frame) frame.slots[5];
        Frame out = (Frame) file.slots[3];
        for (int i = section; i < getInt(0, file); i++) {
            CityController.encodeState(out, ((Frame[]) file.slots[2])[i]);
        }
        CityController.storeBlock(out);
        file.slots[3] = null;
        CityController.setIntArray0(2, 3, file);
    }

    /**
     * Opens a batch of changes to a screen: the whole display is marked for redrawing (flag 6 of
     * the world) before the screen's widgets are changed and laid out again.
     */
    public static void requestRedraw() {
        CityController.setRedrawFlag(true, getCityRoot());
    }

    /**
     * Clears the entry of the given key in the frame's int table (slot 0); used when a sound
     * channel that has an owner is released (releaseFrame).
     */
    public static void clearIntEntry(short key, Frame frame) {
        CityController.setIntArray0(key, 0, frame);
    }

    /**
     * Runs before a Sound is released or created (setSound, CityController.unload): with low
     * memory the garbage is collected first, as loadResource and resume do around a load.
     */
    public static void prepareSound() {
        if (lowMemory) {
            Runtime.getRuntime().gc();
        }
    }

    // The category (0-2, from start on) of a type in the catalogue; -1 when none.
    public static int findCategory(short type, int start, Frame catalog) {
        for (int k = start; k < 3; k++) {
            if (hasEntryType(type, (byte) k, catalog)) {
                return k;
            }
        }
        return -1;
    }

    // The base score of a building type, field 6 of its catalogue entry.
    public static int baseScore(short type, Frame data) {
        return getEntryValue(type, 6, data);
    }

    // Whether a widget kind passes a list's filter: no filter passes everything.
    private static boolean matches(short kind, Frame filter) {
        if (filter == null) {
            return true;
        }
        return CityController.existsInChain(kind, filter.kind);
    }

    /**
     * Chooses the category of the building registry (kind 158, level): a purchase from it replaces
     * nothing (flag 0), and its type list is made again.
     */
    public static void selectCategory(byte category, Frame catalog) {
        catalog.level = category;
        catalog.flag = 0;
        refresh(catalog);
    }
}
