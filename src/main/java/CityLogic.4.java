import java.io.InputStream;
import java.util.Vector;

public final class CityLogic {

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

    public static Frame aContext;
    public static boolean running = true;
    public static GameCanvas canvas;
    public static simcitysocieties midlet;
    public static Object lock;
    public static boolean paused;
    public static Frame bounds;
    public static Frame overlay;
    public static Frame popup;
    public static simcitysocieties app;
    public static short[] values;
    public static boolean dirty;
    public static Vector queue;

    public static void copyData(Frame src, Frame dst) {

        switch (dst.kind) {
            case 16: {

                // A non-zero read position in dst is reset to 0 before seeking, so seekTo starts
                // from the beginning of the buffer.
                if (getIntArray0(1, dst) != 0) {
                    CityController.setIntArray0(1, 0, dst);
                }

                seekTo(0, dst);

                CityController.setActive2((CityController.readByte(src) == 1), dst);

                byte[] dstBuf = (byte[]) dst.slots[SLOT1];

                int numBytes = getIntArray0(0, dst);

                int srcOffset = getIntArray0(1, src);

                // Copies exactly dst's length (int 0) from src's current read position (int 1);
                // src must hold at least that many bytes past the offset.
                System.arraycopy((byte[]) src.slots[SLOT1], srcOffset, dstBuf, 0, numBytes);

                // advance the source read position past the copied bytes
                CityController.setIntArray0(1, srcOffset + numBytes, src);

                dst.value = 0;
                break;
            }
            // The options are applied only when src has items; otherwise dst.value is left
            // unchanged.
            case 58:
                if (CityController.hasItems(src)) {

                    boolean item0 = (CityController.readByte(src) == 1);
                    boolean item1 = (CityController.readByte(src) == 1);

                    // An int and a byte are read and discarded so the stream position stays
                    // aligned with the record layout.
                    CityController.readInt(src);
                    CityController.readByte(src);

                    Frame ctx = getOptions(getGame());

                    setFirstOption(item0, ctx);

                    setSecondOption(item1, ctx);

                    dst.value = 0;
                }
                break;
            default:
                // Any other kind reads two bytes, value first and mode second; swapping these
                // reads would swap the fields.
                dst.value = (short) CityController.readByte(src);
                dst.mode = (short) CityController.readByte(src);
                break;
        }
    }

    private static void readPlotData(Frame src, Frame dst) {

        copyState(src, dst);

        Frame firstItem = (Frame) CityController.readValue((byte) 8, true, false, src);
        dst.slots[SLOT7] = firstItem;

        Frame secondItem = (Frame) CityController.readValue((byte) 8, true, false, src);
        dst.slots[SLOT8] = secondItem;

        dst.slots[SLOT9] = (Frame) CityController.readValue((byte) 6, true, false, src);

        setShortArray0(5, (short) (CityController.isNonZeroI(src) ? 1 : 0), dst);
        setShortArray0(6, (short) (CityController.isNonZeroI(src) ? 1 : 0), dst);

        // The first count is how many entries are read; the second sizes the array. If the first
        // exceeds the second, the loop indexes past the end of the array.
        int wildCardCount = CityController.readInt2(src);

        CityController.setIntArray5(1, wildCardCount, dst);
        CityController.setIntArray5(0, CityController.readInt2(src), dst);

        int total = CityController.getIntArray5(0, dst);
        dst.slots[SLOT6] = new Frame[total];

        // The loop bound is re-read from int 1 of dst, which holds the count read above.
        for (int i = 0; i < CityController.getIntArray5(1, dst); i++) {

            Frame hand = (Frame) CityController.readValue((byte) -60, true, false, src);

            ((Frame[]) dst.slots[SLOT6])[i] = hand;
        }

        CityController.updateScroll(dst);
    }

    /**
     * Advances a sequence one step through states kept in int 1: 0 starts, 1 and 2 transition in,
     * 4 transitions out to 5, and anything else updates. A group frame (kind 122) instead steps
     * its members. Returns true whenever a non-group frame is stepped.
     */
    private static boolean stepSequence(int depth, int index, Frame u) {

        if (u.kind != 122) {

            Frame root = (Frame) getGame().slots[SLOT18];

            Frame slot = (Frame) u.slots[SLOT2];

            if (getIntArray0(SLOT1, u) == 0) {

                startSequence(u);

                if (!CityController.hasContent(u)) {
                    CityController.setActive(true, root);
                }

            } else if ((1 == getIntArray0(SLOT1, u)) && CityController.hasContent(u)) {

                // Repeats the condition of the enclosing branch. Together with the state-2 check
                // below, this lets one call move from state 1 through state 2 to state 3.
                if ((1 == getIntArray0(SLOT1, u))) {
                    beginTransition(u);
                    attachTransition(u);
                    CityController.setActive(true, slot);
                    CityController.setActive(false, root);
                    refresh((Frame) u.slots[SLOT1]);

                    CityController.setIntArray0(SLOT1, 2, u);
                }

                if ((2 == getIntArray0(SLOT1, u))) {
                    showTransition(true, u);
                    CityController.setIntArray0(SLOT1, 3, u);
                }

            } else if ((4 == getIntArray0(SLOT1, u))) {

                int what = getIntArray0(0, u);

                // The exit transition runs only when int 0 is 0 or 1; int 0 is then set to 3, so
                // the transition cannot fire again.
                if (what == 0 || what == 1) {
                    showTransition(false, u);
                    CityController.setIntArray0(SLOT1, 5, u);
                    CityController.setIntArray0(0, 3, u);
                }

            } else {

                updateSequence(depth, index, u);
            }

            return true;
        }

        // a group succeeds as soon as one of its members does
        for (int i = 0; i < getIntArray0(0, u); i++) {
            if (stepSequence(depth, index, ((Frame[]) u.slots[SLOT1])[i])) {
                return true;
            }
        }

        return false;
    }

    /**
     * A group (kind 122) removes p by moving its last child into p's place, so child order is not
     * kept. Any other frame delegates to the frame in slot 15 and then invalidates and refreshes
     * its related frames.
     */
    public static void removeChild(Frame p, Frame u) {

        switch (u.kind) {
            case 122:
                for (int i = 0; i < getIntArray0(0, u); i++) {
                    // The count has already shrunk when the loop goes on, so the slot just filled
                    // is checked no further and every match is not guaranteed to be removed.
                    if (p == ((Frame[]) u.slots[SLOT1])[i]) {
                        // move the last child into the freed place
                        CityController.setIntArray0(0, getIntArray0(0, u) - 1, u);

                        ((Frame[]) u.slots[SLOT1])[i] = ((Frame[]) u.slots[SLOT1])[getIntArray0(0, u)];
                        ((Frame[]) u.slots[SLOT1])[getIntArray0(0, u)] = null;
                    }

                }
                break;
            default:
                removeChild(p, (Frame) u.slots[SLOT15]);

                invalidate((Frame) u.slots[SLOT18]);

                refresh((Frame) u.slots[SLOT13]);
                break;
        }
    }

    /**
     * Removes currentItems links chosen at random, keeping the live links packed at the front of
     * slot 1. The count in int 3 must stay positive for every pass.
     */
    public static void removeItems(int currentItems, Frame currentFrame) {

        for (int jx = 0; jx < currentItems; jx++) {

            // Picks an index from 0 to count-1. For example, a count of 4 gives an index from 0 to
            // 3.
            short idx = randomInRange((short) 0, (short) (getIntArray0(3, currentFrame) - 1));

            Link link = ((Link[]) currentFrame.slots[SLOT1])[idx];

            if (link.target != null) {
                CityController.detachFirst(link);
            }

            if (link.source != null) {
                CityController.detachLast(link);
            }

            ((Link[]) currentFrame.slots[SLOT1])[idx] = null;

            CityController.setIntArray0(3, getIntArray0(3, currentFrame) - 1, currentFrame);

            // shift the remaining links down over the removed one
            for (int j = idx; j < getIntArray0(3, currentFrame); j++) {
                ((Link[]) currentFrame.slots[SLOT1])[j] = ((Link[]) currentFrame.slots[SLOT1])[j + 1];
            }

            ((Link[]) currentFrame.slots[SLOT1])[getIntArray0(3, currentFrame)] = new Link();

            // When the removed index was at or past the limit in int 0, that limit drops by one.
            if (idx + 1 >= getIntArray0(0, currentFrame)) {

                CityController.setIntArray0(0, getIntArray0(0, currentFrame) - 1, currentFrame);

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
                for (int i = 0; i < getIntArray0(0, u); i++) {
                    if (hasPendingWork(op, ((Frame[]) u.slots[SLOT1])[i])) {
                        return true;
                    }
                }
                return false;
            case 68:
            case 143:

                boolean changed = false;

                if (op == 6) {
                    setSelected(false, (Frame) u.slots[SLOT3]);
                    changed = true;
                } else if (op == 5) {
                    setSelected(false, (Frame) u.slots[SLOT4]);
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

                    getStatus(getOwner((Frame) u.slots[SLOT14])).value = 5;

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
    public static void applyZoneChange(Frame currentItem) {

        Frame slot = (Frame) CityController.getOrCreateAt(SLOT1, (Frame) currentItem.slots[SLOT4]);

        int newMode = 0;

        boolean flag = false;

        if (((Frame) currentItem.slots[SLOT11]).value != 0) {

            newMode = 117;

        } else {

            boolean worth = isValid((Frame) currentItem.slots[SLOT11]);

            if (worth) {

                newMode = 100;

                setMarked(true, (Frame) currentItem.slots[SLOT13]);

            } else {

                newMode = 73;

                setMarked(false, (Frame) currentItem.slots[SLOT13]);

                flag = true;
            }
        }

        short score = getScore(slot);

        // The game flag is set both before and after applyUpdate, so it is still set even if the
        // update clears it.
        CityController.setFlag6(true, getGame());
        setShortArray0(0, (short) (score + 1 - slot.level), slot);

        slot.mode = (short) ((short) newMode + 1 - slot.state);

        applyUpdate(slot);

        CityController.setFlag6(true, getGame());

        // The zone is deactivated only in the invalid case, after the update has been applied.
        if (flag) {
            setZoneActive(false, currentItem);
        }
    }

    /**
     * Gives the link a target only if it has none. Searches district group 2 round-robin from a
     * random start for the first operational district with spare capacity. Returns whether the
     * link now has a target.
     */
    public static boolean assignTarget(Link link) {

        if (link.target == null) {

            Frame districts = getDistricts(CityController.current());

            Frame chosen = null;

            // start the search at a random candidate
            short start = 0;
            if (((short[]) districts.slots[SLOT4])[2] > 0) {
                start = randomInRange((short) 0, (short) (((short[]) districts.slots[SLOT4])[2] - 1));
            }

            // The modulo wraps the search. With 5 candidates and start 3, the order is 3, 4, 0, 1,
            // 2.
            for (int i = 0; i < ((short[]) districts.slots[SLOT4])[2] && chosen == null; i++) {

                Frame candidate = ((Frame[][]) districts.slots[SLOT3])[2][(i + start) % ((short[]) districts.slots[SLOT4])[2]];

                boolean hasRoom = isOperational(candidate)
                        && CityController.getCapacity(candidate) > CityController.getOccupancy(candidate);

                if (hasRoom) {
                    chosen = candidate;
                }
            }

            if (chosen != null) {
                // Records one more assignment on the chosen district by incrementing its int 1.
                CityController.setIntArray1(1, getIntArray1(1, chosen) + 1, chosen);
            }

            link.target = chosen;
        }

        return link.target != null;
    }

    /**
     * Writes into result the x and y shifts needed to keep root inside viewport u. When the
     * content is smaller than the view on an axis, it aligns to one side, the right or bottom edge
     * when fromRight is set. Both shifts are 0 when u is not an ancestor of root.
     */
    public static void computeOffsets(short[] result, Frame root, boolean fromRight, Frame u) {

        int x = 0;

        int y = 0;

        Frame prevP = getParentFrame(root);

        // sum the offsets of all ancestors up to the viewport
        while (prevP != null) {

            if (prevP == u) {
                break;
            }

            x += CityController.getShortC2(prevP);
            x -= CityController.getShortArray0(3, prevP);

            y += getTop(prevP);
            y -= CityController.getShortArray0(4, prevP);

            prevP = getParentFrame(prevP);
        }

        // not inside the viewport
        if (prevP == null) {
            result[0] = 0;
            result[1] = 0;
            return;
        }

        int leftEdge = x + CityController.getShortC2(root);
        leftEdge -= CityController.getShortArray0(3, u);

        int topEdge = y + getTop(root);
        topEdge -= CityController.getShortArray0(4, u);

        int rightEdge = leftEdge + getWidth(root);
        rightEdge -= CityController.getShortArray0(0, u);

        int bottomEdge = topEdge + CityController.getHeight(root);
        bottomEdge -= u.mode;

        boolean underflowX = getWidth(root) > CityController.getShortArray0(0, u);
        boolean underflowY = CityController.getHeight(root) > u.mode;

        int deltaX = 0;

        if (underflowX) {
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

        if (underflowY) {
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
    public static void advanceQueue(Frame aOwner) {
        int total = 0;
        Frame head = (Frame) CityController.getChild2b(aOwner).slots[0];

        total += (head.kind != 158 ? computeValue(head) : scoreCandidates(head));
        CityController.addCapped(total, aOwner);

        Frame leaf = CityController.findLeaf(aOwner);

        if (leaf.kind != 160) {
            advanceQueue(leaf);
        } else {
            // The multiplier is 0, so cut is always 0 and the leaf's int 1 is left unchanged.
            int cut = ((getIntArray0(1, leaf) * 0) / 100);
            CityController.setIntArray0(1, getIntArray0(1, leaf) - cut, leaf);
        }

        CityController.setIntArray0(2, getIntArray0(2, aOwner) + 1, aOwner);

        Frame pending = (Frame) aOwner.slots[SLOT3];
        // The pending counter is decremented only while it is above 0, so it never goes negative.
        if (getIntArray0(0, pending) > 0) {
            CityController.setIntArray0(0, getIntArray0(0, pending) - 1, pending);
        }

        if (aOwner.mode == 0) {
            aOwner.value = 1;
        }
    }

    public static void initWorld(Frame u) {

        resetFrame(u);

        setShortArray0(2, (short) -1, u);

        // 0x1A is 26 shorts.
        u.slots[SLOT9] = new short[0x1A];

        setShortArray0(6, (short) 1, u);

        CityController.setIntArray5(1, 0, u);

        setShortArray0(8, (short) 1, u);

        setShortArray0(9, (short) 0, u);

        u.slots[SLOT8] = new Frame(134);

        aContext.slots[1] = u;

        // The frame stores itself in slot 6.
        u.slots[SLOT6] = u;

        // Slot 1 of bounds must hold at least four shorts, used as the four bounds arguments.
        short[] box = (short[]) bounds.slots[1];
        setBounds(box[0], box[1], box[2], box[3], u);

        configureSlot(22, 6, u);
        configureSlot(23, 6, u);

        configureSlot(20, 5, u);
        configureSlot(24, 5, u);

        configureSlot(25, 6, u);
    }

    public static void attachChild(Frame currentNode, Frame node) {

        switch (node.kind) {
            case 149:
                // Kind 149 re-attaches only when the bytes differ, wrapping currentNode in a new
                // kind-11 frame under the switch root.
                if (!CityController.sameBytes((Frame) ((Frame) node.slots[SLOT2]).slots[SLOT4], currentNode)) {

                    Frame switchRoot = (Frame) node.slots[SLOT2];

                    attachChild(new Frame(currentNode, 11), switchRoot);

                    CityController.deactivate((Frame) node.slots[SLOT1]);
                }
                break;
            default:
                node.slots[SLOT4] = currentNode;

                CityController.wrapText(node);

                if (CityController.getShortArray0(1, node) == 0) {

                    updateSamples(true, node);
                }

                int min = CityController.getShortArray0(4, node);
                // min is read from the same value it is compared with, so the condition can never
                // be true and s is always 0.
                short s = ((min <= 0) && (CityController.getShortArray0(4, node) > 0)
                        ? (short) (CityController.getShortArray0(4, node) - 1) : 0);

                setShortArray0(3, s, node);

                CityController.setFlag6(true, getGame());
                break;
        }

    }

    /**
     * Recomputes the link totals into slot 3. Int 2 gets the percentage of links with a target,
     * and int 1 gets the percentage without bits 0x1C. Unless reset is set, both move toward the
     * new percentages by stepToward instead of jumping.
     */
    public static void updateCounts(boolean reset, Frame u) {

        int items = getIntArray0(3, u);

        int weightSum = 0;
        int fr = 0;
        int per = 0;
        int sourced = 0;

        for (int i = 0; i < items; i++) {

            Link link = ((Link[]) u.slots[SLOT1])[i];

            weightSum += link.weight;
            fr += (link.target != null ? 1 : 0);
            // Links matching bit mask 0x1C are counted and then subtracted from items.
            per += (CityController.testBit(0x1C, link.flags) ? 1 : 0);
            sourced += (link.source == null ? 0 : 1);
        }

        int[] counts = (int[]) u.slots[SLOT3];
        counts[0] = items;
        counts[1] = weightSum;
        counts[2] = fr;
        counts[3] = (items - per);
        counts[4] = sourced;

        // percentages of all items
        int ret = 0;
        int ret2 = 0;

        // Guards against dividing by zero. For example, 3 targeted links out of 4 gives 75.
        if (items > 0) {
            ret = fr * 100 / items;
            ret2 = counts[3] * 100 / items;
        }

        if (!reset) {

            ret = CityController.stepToward(getIntArray0(2, u), ret, u);
            ret2 = CityController.stepToward(getIntArray0(1, u), ret2, u);
        }

        CityController.setIntArray0(2, ret, u);
        CityController.setIntArray0(1, ret2, u);
    }

    /**
     * Sums a score over the three candidate groups; slot 4 holds each group's size. Kind 66 costs
     * 1, and an operational kind 45 gives 3. Other operational kinds give 2 plus a bonus when not
     * capped, floored at 0.
     */
    public static int scoreCandidates(Frame w) {

        int score = 0;

        for (int i = 0; i < 3; i++) {

            for (int j = 0; j < ((short[]) w.slots[SLOT4])[i]; j++) {

                Frame y = ((Frame[][]) w.slots[SLOT3])[i][j];

                int r = 0;

                switch (y.kind) {
                    case 66:
                        r = -1;
                        break;
                    case 172: {
                        boolean just = isOperational(y);
                        if (!(just)) {
                            // Kind 172 scores only when it is not operational, giving twice its
                            // assignment count.
                            r = 2 * getIntArray1(1, y);
                        }
                        break;
                    }
                    case 45: {
                        boolean just = isOperational(y);
                        if (!(just)) {
                            r = 0;
                        } else {
                            r = 3;
                        }
                        break;
                    }
                    default: {
                        boolean just = isOperational(y);
                        if (!(just)) {
                            break;
                        }
                        r = 2;
                        if (!isCapped(y) && computeScore(y) >= 0) {
                            r = 2 + getBonus((byte) 5, getStats(CityController.getChild2c(CityController.getChild16(getGame()))));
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
     * Sums the width of CountB characters starting at CountA. A negative CountB means the rest of
     * the text. Trailing 0xFF bytes, newlines and characters with no glyph are excluded.
     */
    public static int countMatching(Frame text, int CountA, int CountB, boolean nChars, GameFont font) {

        GameFont fallback = font.fallback;
        GlyphSet glyphs = font.glyphs;

        int sum = 0;

        if (CountB < 0) {
            CountB = textLength((byte[]) text.slots[0]) - CountA;
        }

        if (CountB > 0) {

            boolean first = true;

            // skip trailing terminators, newlines and unmatched characters
            byte last;
            do {
                last = ((byte[]) text.slots[0])[CountA + CountB - 1];
            } while ((last == -1 || last == '\n' || glyphIndex(last, fallback) == MATCH_ALL) && --CountB > 0);

            while (CountB-- > 0) {

                // The last flag is true for the final character, since CountB has already been
                // decremented.
                sum += charWidth(glyphs, ((byte[]) text.slots[0])[CountA++], first,
                        ((CountB <= 0)), nChars, fallback);

                first = false;
            }
        }

        return sum;
    }

    private static void refreshFlags(Frame ctx) {

        Frame tiles = CityController.getChild2c(CityController.getChild16(getGame()));

        int y = (((Frame) ((Frame) tiles.slots[SLOT3]).slots[SLOT2] != null)
                && CityController.isClearAndEmpty(tiles) ? 1 : 0);

        // Keeps slot 14 active while ctx is visible and either slot 14 is inactive or the tile
        // condition holds. Otherwise slot 14 is deactivated, if present.
        if (isVisible(ctx) && (!CityController.isActive((Frame) ctx.slots[SLOT14]) || (y != 0))) {

            if (!CityController.isActive((Frame) ctx.slots[SLOT14]) && (y != 0)) {
                CityController.setActive(true, (Frame) ctx.slots[SLOT14]);
            }

            return;
        }

        if ((Frame) ctx.slots[SLOT14] != null) {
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

                if (((Frame) u.slots[SLOT2]) != null) {

                    CityController.release((Frame) u.slots[SLOT2]);

                    u.slots[SLOT2] = null;
                }
                CityController.setIntArray0(1, 0, u);
                break;
            case 122:
                for (int i = 0; i < getIntArray0(0, u); i++) {
                    clearLinks(((Frame[]) u.slots[SLOT1])[i]);
                }
                break;
            default:
                if (((Frame) u.slots[SLOT2]) != null) {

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

        Frame parent = CityController.getChild15(getGame());

        Frame aDim = CityController.newWithChild(30, parent);

        Frame children = (Frame) aDim.slots[SLOT1];

        // Slot 8 caches the child at index int 10, and the anchor used for layout is the child at
        // index int 7.
        Frame cached = (Frame) CityController.getOrCreateAt(getIntArray0(10, bfHolder), children);
        bfHolder.slots[SLOT8] = cached;

        Frame anchor = (Frame) CityController.getOrCreateAt(getIntArray0(7, bfHolder), children);

        layoutChild((Frame) bfHolder.slots[SLOT7], anchor,
                true, (Frame) bfHolder.slots[SLOT9]);

        commitLayout(aDim, parent);
    }

    /**
     * Moves the read position to count. For stream frames it finds segment count/per and an offset
     * within it. A count past the end clamps to the last segment. Kind 16 only stores the
     * position.
     */
    public static void seekTo(int count, Frame u) {
        int dx = 0;
        int dy = 0;

        if (u.kind != 16) {

            int totalSize = getTotalSize(u);
            int perSegment = getIntArray0(3, u);

            if (count >= totalSize) {
                // For example, total 10 and per 4 give segment 2 and offset 2. Beyond the end, the
                // offset is total minus the segment start.
                dy = (totalSize - 1) / perSegment;
                dx = (totalSize - (dy * perSegment));
            } else {
                dy = count / perSegment;
                dx = count % perSegment;
            }

            // reopen the segment unless the target lies ahead in the current one
            if ((dy != getIntArray0(0, u)) || (dx < getIntArray0(2, u))) {

                CityController.setIntArray0(0, dy, u);

                CityController.closeStream(u);
                openSegment(getIntArray0(0, u), u);
            } else {
                dx -= getIntArray0(2, u);
            }

            int skipped = 0;
            int check = -1;
            try {

                // skip may skip fewer bytes than asked, so it loops until done or until skip
                // returns 0. An exception stops the loop and keeps the partial count.
                while ((skipped < dx) && (check != 0)) {
                    check = (int) ((InputStream) u.slots[SLOT3]).skip(dx - skipped);
                    skipped += check;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            CityController.setIntArray0(2, getIntArray0(2, u) + skipped, u);

        } else {

            CityController.setIntArray0(2, (short) count, u);
        }
    }

    private static void createChildren2(Frame u) {

        switch (u.kind) {
            case 81:

                u.slots[SLOT2] = new Frame(getIntArray0(2, u), 0xA4);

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

                int six = baseScore(CityController.getLevelId(u), data);

                Frame stats = getStats(CityController.getChild2c(CityController.getChild16(getGame())));

                if (!isCapped(u)) {
                    return six + getBonus((byte) 2, stats);
                }

                six = six + getBonus((byte) 3, stats);

                // clamp to 1..3
                six = (3 < six ? 3 : six);

                six = (1 > six ? 1 : six);

                return six;
            default:
                return baseScore(CityController.getLevelId(u), (Frame) u.slots[SLOT3]);
        }

    }

}
