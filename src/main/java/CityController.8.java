public final class CityController {

    /**
     * Binds a frame's child frames and resources according to its kind.
     */
    public static void dispatch(Frame frame) {
        // Each case fills fixed data slots of the frame from resources fetched with getOrCreateAt;
        // the slot and resource indices are positional and must match the layout of that frame
        // kind, so reordering or renumbering any of them rebinds the wrong child. Kinds not listed
        // fall through to prepareLinks alone.
        switch (frame.kind) {
            case 2:
                {
                    prepareLinks(frame);
                    Frame label = (Frame) getOrCreateAt(4, (Frame) frame.data[4]);
                    ((Frame) frame.data[10]).data[7] = label;
                    attachTo((Frame) getOrCreateAt(5, (Frame) frame.data[4]), (Frame) frame.data[10]);
                    break;
                }
            case 8:
                {
                    // The three children are dispatched first, in this order, so their own slots
                    // are filled before this frame reads resources from data[12].
                    dispatch((Frame) frame.data[6]);
                    dispatch((Frame) frame.data[10]);
                    dispatch((Frame) frame.data[8]);
                    // Resources 1, 2, 37 and 38 go to slots 17, 13, 16 and 15; the slot order does
                    // not follow the resource order.
                    Frame first = (Frame) getOrCreateAt(1, (Frame) frame.data[12]);
                    frame.data[17] = first;
                    Frame second = (Frame) getOrCreateAt(2, (Frame) frame.data[12]);
                    frame.data[13] = second;
                    Frame third = (Frame) getOrCreateAt(37, (Frame) frame.data[12]);
                    frame.data[16] = third;
                    Frame fourth = (Frame) getOrCreateAt(38, (Frame) frame.data[12]);
                    frame.data[15] = fourth;
                    break;
                }
            case 18:
                CityLogic.finishSetup(frame);
                break;
            case 20:
                {
                    byte[] source = (byte[]) getOrCreateAt(0, (Frame) frame.data[8]);
                    // The source is read as a 71 by 96 grid in row-major order, so it must hold at
                    // least 6816 bytes (71 * 96), and the slots at data[2] and data[1] must be
                    // arrays of at least that length. Index 6815 is the last cell, row 70 column
                    // 95.
                    for (int i = 0; i < 71; i++) {
                        int rowStart = i * 96;
                        for (int j = 0; j < 96; j++) {
                            int index = rowStart + j;
                            byte val = source[index];
                            // these value ranges are all mapped onto 28
                            if (95 <= val && val <= 97) {
                                val = 28;
                            } else if (31 <= val && val <= 42) {
                                val = 28;
                            } else if (98 <= val && val <= 100) {
                                val = 28;
                            }
                            ((byte[]) frame.data[2])[index] = val;
                            ((boolean[]) frame.data[1])[index] = !(val >= 0 && val <= 27 || val >= 30 && val <= 30);
                        }
                    }
                    // The grid is copied before binding, so the bound frame already sees the
                    // remapped bytes.
                    Frame root = resolveFrame(CityLogic.current());
                    CityLogic.bind((Frame) frame.data[7], root);
                    // data[8] and data[7] are cleared only after the grid copy and the bind have
                    // both used them; clearing earlier would make the casts above fail or bind
                    // null.
                    frame.data[8] = null;
                    frame.data[7] = null;
                    break;
                }
            case 26:
                dispatch((Frame) frame.data[3]);
                break;
            case 35:
                {
                    initList7(frame);
                    Frame source = (Frame) frame.data[4];
                    Frame first = (Frame) getOrCreateAt(1, source);
                    frame.data[10] = first;
                    Frame second = (Frame) getOrCreateAt(2, source);
                    ((Frame) frame.data[11]).data[7] = second;
                    break;
                }
            case 37:
            case 54:
            case 78:
            case 142:
            case 147:
                CityLogic.initBase(frame);
                break;
            case 44:
            case 90:
            case 130:
                initList7(frame);
                break;
            case 51:
                dispatch((Frame) frame.data[6]);
                break;
            case 53:
                {
                    // Resources 0..14 fill the array at data[1] one to one, so that array needs at
                    // least 15 entries; resource 15 goes separately into data[0].
                    for (int i = 0; i < 15; i++) {
                        ((Item[]) frame.data[1])[i] = (Item) getOrCreateAt(i, (Frame) frame.data[3]);
                    }
                    Item last = (Item) getOrCreateAt(15, (Frame) frame.data[3]);
                    frame.data[0] = last;
                    break;
                }
            case 56:
                updateAll(frame);
                break;
            case 57:
            case 72:
                break;
            case 62:
                {
                    updateAll(frame);
                    Frame child = (Frame) getOrCreateAt(3, (Frame) frame.data[10]);
                    frame.data[11] = child;
                    for (int i = 0; i < 7; i++) {
                        ((Frame[]) frame.data[12])[i] = (Frame) getOrCreateAt(4 + i, (Frame) frame.data[10]);
                    }
                    break;
                }
            case 68:
                {
                    initPointers(frame);
                    if ((Frame) frame.data[8] != null) {
                        CityLogic.release((Frame) frame.data[8]);
                        frame.data[8] = null;
                    }
                    // Any earlier copy in data[8] is released first so that calling dispatch again
                    // replaces the copy instead of leaving the old one bound.
                    Frame copy = new Frame((Frame) frame.data[7], 49);
                    frame.data[8] = copy;
                    break;
                }
            case 70:
                {
                    Frame child = (Frame) getOrCreateAt(0, (Frame) ((Frame) frame.data[1]).data[1]);
                    frame.data[3] = child;
                    break;
                }
            case 76:
                {
                    prepareLinks(frame);
                    Frame label = (Frame) getOrCreateAt(2, (Frame) frame.data[4]);
                    ((Frame) frame.data[10]).data[7] = label;
                    attachTo((Frame) getOrCreateAt(3, (Frame) frame.data[4]), (Frame) frame.data[10]);
                    break;
                }
            case 88:
                linkPair(frame);
                break;
            case 92:
                for (int i = 0; i < 2; i++) {
                    ((Handle[]) frame.data[4])[i] = (Handle) getOrCreateAt(0 + i, (Frame) frame.data[8]);
                }
                break;
            case 97:
            case 153:
                CityLogic.initBase(frame);
                break;
            case 102:
                dispatch((Frame) frame.data[1]);
                break;
            case 115:
                {
                    // The array length is read from getIntArray6(1, frame) and the fill loop reads
                    // it again, so both reads must return the same count or the loop overruns or
                    // leaves nulls. Resources start at 12, so a count above 8 would reach the
                    // range used by the next loop at 20.
                    Frame[] entries = new Frame[getIntArray6(1, frame)];
                    frame.data[7] = entries;
                    Frame source = (Frame) ((Frame) frame.data[11]).data[1];
                    for (int i = 0; i < getIntArray6(1, frame); i++) {
                        ((Frame[]) frame.data[7])[i] = (Frame) getOrCreateAt(12 + i, source);
                    }
                    // The arrays at data[10] and data[13] are not resized here, so they must
                    // already hold at least the counts from getIntArray6(2, frame) and
                    // getIntArray6(4, frame).
                    for (int i = 0; i < getIntArray6(2, frame); i++) {
                        ((Frame[]) frame.data[10])[i] = (Frame) getOrCreateAt(20 + i, source);
                    }
                    for (int i = 0; i < getIntArray6(4, frame); i++) {
                        ((Frame[]) frame.data[13])[i] = (Frame) getOrCreateAt(26 + i, source);
                    }
                    Frame child34 = (Frame) getOrCreateAt(34, source);
                    frame.data[12] = child34;
                    for (int i = 0; i < 3; i++) {
                        ((Frame[]) frame.data[9])[i] = (Frame) getOrCreateAt(30 + i, source);
                    }
                    Frame child35 = (Frame) getOrCreateAt(35, source);
                    frame.data[8] = child35;
                    Frame child33 = (Frame) getOrCreateAt(33, (Frame) ((Frame) frame.data[11]).data[1]);
                    frame.data[14] = child33;
                    // The previous copy in data[15] is released before a new one is built from
                    // data[14], so the copy always tracks the child just stored at resource 33.
                    if ((Frame) frame.data[15] != null) {
                        CityLogic.release((Frame) frame.data[15]);
                        frame.data[15] = null;
                    }
                    Frame copy = new Frame((Frame) frame.data[14], 49);
                    frame.data[15] = copy;
                    break;
                }
            case 118:
                {
                    for (int i = 0; i < 7; i++) {
                        ((Frame[]) frame.data[1])[i] = (Frame) getOrCreateAt(0 + i, (Frame) frame.data[3]);
                    }
                    Frame last = (Frame) getOrCreateAt(7, (Frame) frame.data[3]);
                    frame.data[0] = last;
                    break;
                }
            case 124:
                {
                    Frame child2 = (Frame) getOrCreateAt(2, (Frame) frame.data[7]);
                    frame.data[11] = child2;
                    Frame child3 = (Frame) getOrCreateAt(3, (Frame) frame.data[7]);
                    frame.data[8] = child3;
                    // Resources 5..16 fill the 12-entry array at data[9]; resource 4 is fetched
                    // after these and resource 0 before the chain update.
                    for (int i = 0; i < 12; i++) {
                        ((Frame[]) frame.data[9])[i] = (Frame) getOrCreateAt(5 + i, (Frame) frame.data[7]);
                    }
                    Frame child1 = (Frame) getOrCreateAt(1, (Frame) frame.data[7]);
                    frame.data[10] = child1;
                    Frame child0 = (Frame) getOrCreateAt(0, (Frame) frame.data[7]);
                    frame.data[13] = child0;
                    // updateChain runs after data[13] holds resource 0 and before the copy in
                    // data[14] is rebuilt from it, so the copy reflects the updated chain.
                    updateChain(frame, (Frame) frame.data[13]);
                    Frame child4 = (Frame) getOrCreateAt(4, (Frame) frame.data[7]);
                    frame.data[12] = child4;
                    if ((Frame) frame.data[14] != null) {
                        CityLogic.release((Frame) frame.data[14]);
                        frame.data[14] = null;
                    }
                    Frame copy = new Frame((Frame) frame.data[13], 49);
                    frame.data[14] = copy;
                    break;
                }
            case 125:
                {
                    updateAll(frame);
                    Frame child39 = (Frame) getOrCreateAt(39, (Frame) frame.data[10]);
                    frame.data[11] = child39;
                    Frame child40 = (Frame) getOrCreateAt(40, (Frame) frame.data[10]);
                    frame.data[12] = child40;
                    Frame child42 = (Frame) getOrCreateAt(42, (Frame) frame.data[10]);
                    frame.data[15] = child42;
                    Frame child41 = (Frame) getOrCreateAt(41, (Frame) frame.data[10]);
                    frame.data[13] = child41;
                    ((Frame) frame.data[14]).data[7] = (Frame) frame.data[12];
                    break;
                }
            case 127:
                {
                    CityLogic.initBase(frame);
                    Handle handle = (Handle) getOrCreateAt(11, (Frame) frame.data[4]);
                    Frame child = (Frame) frame.data[13];
                    // The child's previous data[7] is captured before dispatching the child, so
                    // the combined frame in data[9] holds the value from before that dispatch.
                    Frame base = CityLogic.wrap(CityLogic.resolve(wrapFrame(CityLogic.current())));
                    Frame previous = (Frame) child.data[7];
                    Frame combined = new Frame(base, previous, handle);
                    child.data[9] = combined;
                    // The child is dispatched only after its data[9] is set, and activation of
                    // data[11] comes last.
                    dispatch((Frame) frame.data[13]);
                    CityLogic.activate((Frame) frame.data[11]);
                    break;
                }
            case 132:
                {
                    prepareLinks(frame);
                    Frame label = (Frame) getOrCreateAt(2, (Frame) frame.data[4]);
                    ((Frame) frame.data[11]).data[7] = label;
                    Frame derived = CityLogic.derive(0, (Frame) getOrCreateAt(1, (Frame) frame.data[4]));
                    frame.data[10] = derived;
                    break;
                }
            case 135:
                {
                    Resource resource = (Resource) getOrCreateAt(12, (Frame) ((Frame) frame.data[3]).data[1]);
                    frame.data[2] = resource;
                    break;
                }
            case 140:
                dispatch((Frame) frame.data[2]);
                break;
            case 143:
                initPointers(frame);
                break;
            case 144:
                {
                    linkPair(frame);
                    Frame child = (Frame) getOrCreateAt(21, (Frame) frame.data[4]);
                    frame.data[13] = child;
                    break;
                }
            case 146:
                {
                    initList7(frame);
                    Frame label = (Frame) getOrCreateAt(2, (Frame) frame.data[4]);
                    ((Frame) frame.data[9]).data[7] = label;
                    attachTo((Frame) getOrCreateAt(3, (Frame) frame.data[4]), (Frame) frame.data[9]);
                    break;
                }
            case 155:
                {
                    updateAll(frame);
                    Frame source = (Frame) frame.data[10];
                    Frame child0 = (Frame) getOrCreateAt(0, source);
                    frame.data[27] = child0;
                    Frame child2 = (Frame) getOrCreateAt(2, source);
                    frame.data[18] = child2;
                    Frame child1 = (Frame) getOrCreateAt(1, source);
                    frame.data[29] = child1;
                    Frame child4 = (Frame) getOrCreateAt(4, source);
                    frame.data[28] = child4;
                    Frame child10 = (Frame) getOrCreateAt(10, source);
                    frame.data[20] = child10;
                    Frame child21 = (Frame) getOrCreateAt(21, source);
                    frame.data[13] = child21;
                    for (int i = 0; i < 5; i++) {
                        ((Frame[]) frame.data[26])[i] = (Frame) getOrCreateAt(5 + i, source);
                    }
                    Frame child11 = (Frame) getOrCreateAt(11, source);
                    frame.data[12] = child11;
                    // Each pass fills the same index of three arrays, from resources 12..14,
                    // 15..17 and 18..20, so each array at data[30], data[15] and data[14] needs at
                    // least 3 entries.
                    for (int i = 0; i < 3; i++) {
                        ((Frame[]) frame.data[30])[i] = (Frame) getOrCreateAt(12 + i, source);
                        ((Frame[]) frame.data[15])[i] = (Frame) getOrCreateAt(15 + i, source);
                        ((Frame[]) frame.data[14])[i] = (Frame) getOrCreateAt(18 + i, source);
                    }
                    Frame child22 = (Frame) getOrCreateAt(22, source);
                    frame.data[11] = child22;
                    Frame child25 = (Frame) getOrCreateAt(25, source);
                    frame.data[21] = child25;
                    Frame child24 = (Frame) getOrCreateAt(24, source);
                    frame.data[22] = child24;
                    Frame child23 = (Frame) getOrCreateAt(23, source);
                    frame.data[23] = child23;
                    ((Frame) frame.data[19]).data[7] = (Frame) frame.data[27];
                    break;
                }
            case 164:
                {
                    updateAll(frame);
                    Frame source = (Frame) frame.data[10];
                    // The resource index comes from getIntArray6(2, frame), so it may coincide
                    // with resource 0 or 1 fetched below.
                    Frame selected = (Frame) getOrCreateAt(getIntArray6(2, frame), source);
                    frame.data[13] = selected;
                    Frame child1 = (Frame) getOrCreateAt(1, source);
                    frame.data[14] = child1;
                    Frame child0 = (Frame) getOrCreateAt(0, source);
                    frame.data[11] = child0;
                    ((Frame) frame.data[12]).data[7] = (Frame) frame.data[11];
                    break;
                }
            case 167:
                {
                    for (int i = 0; i < 15; i++) {
                        ((Frame[]) frame.data[1])[i] = (Frame) getOrCreateAt(i, (Frame) frame.data[4]);
                    }
                    Frame last = (Frame) getOrCreateAt(15, (Frame) frame.data[4]);
                    frame.data[0] = last;
                    break;
                }
            case 169:
                {
                    prepareLinks(frame);
                    Frame child1 = (Frame) getOrCreateAt(1, (Frame) frame.data[4]);
                    frame.data[10] = child1;
                    Frame child2 = (Frame) getOrCreateAt(2, (Frame) frame.data[4]);
                    frame.data[9] = child2;
                    Frame template = (Frame) getOrCreateAt(4, (Frame) frame.data[4]);
                    // Each of the 6 lines is built from the template and the " - " prefix followed
                    // by the odd resource 5 + 2i; the even resource 6 + 2i goes into data[12]. For
                    // i = 5 this uses resources 15 and 16, so both arrays at data[13] and data[12]
                    // need at least 6 entries.
                    for (int i = 0; i < 6; i++) {
                        Frame line = new Frame(template, 11);
                        CityLogic.append(stringToContext(" - "), line);
                        CityLogic.append((Frame) getOrCreateAt(5 + i * 2, (Frame) frame.data[4]), line);
                        CityLogic.copyInto(line, ((Frame[]) frame.data[13])[i]);
                        ((Frame[]) frame.data[12])[i] = (Frame) getOrCreateAt(5 + i * 2 + 1, (Frame) frame.data[4]);
                    }
                    Frame header = (Frame) getOrCreateAt(3, (Frame) frame.data[4]);
                    ((Frame) frame.data[11]).data[7] = header;
                    // Layout runs after all 6 lines are copied and the header is stored in
                    // data[11], so it sees the finished entries.
                    CityLogic.layout((Frame[]) frame.data[13], 6, (Frame) frame.data[10], 0, (Frame) frame.data[11]);
                    break;
                }
            default:
                prepareLinks(frame);
                break;
        }
    }
}
