import javax.microedition.rms.RecordStore;

public final class CityLogic {

    public static simcitysocieties city;
    public static Node hoveredEntity;
    public static Node current;
    public static GameScreen display;

    public static Object lock;

    public static boolean enabled = true;
    public static boolean dirty;
    public static boolean dirty2;

    public static simcitysocieties cityState;

    /**
     * Prepares target as a record buffer; mode 0 reads and checks an existing record, modes 1 and
     * 2 make an empty buffer of header plus allocSize bytes for writing. Any other mode leaves
     * flag unchanged.
     */
    public static void loadRecord(Node root, byte mode, int allocSize, boolean writeOnly, Node target) {
        target.slots[2] = new byte[4];

        target.mode = mode;

        NodeOps.setIntArray0(3, -1, target);

        Node cn = new Node(root, 11);

        target.slots[3] = cn;

        switch ((byte)target.mode) {
            case 0:
                // A negative size in slot 3 means the size is unknown; it is then taken from the
                // last record in the store, and stays 0 if the store cannot be opened or is empty.
                if (getIntValue(3, target) < 0) {
                    Node nn = (Node) target.slots[3];
                    int i = 0;
                    RecordStore rs = null;

                    try {
                        // The store is opened with create set to true, so a missing store is
                        // created empty rather than failing.
                        rs = RecordStore.openRecordStore(NodeOps.toText(nn), true);
                        int m = rs.getNextRecordID() - 1;
                        i = rs.getRecordSize(m);
                    } catch (Throwable th) {
                    }

                    // Closing is attempted even when reading the size failed, and a failure to
                    // close is ignored.
                    try {
                        if (rs != null) {
                            rs.closeRecordStore();
                        }
                    } catch (Throwable th) {
                    }

                    NodeOps.setIntArray0(3, i, target);
                }

                NodeOps.setIntArray0(0, getIntValue(3, target), target);

                // This buffer is replaced straight away by the result of readWriteRecord; only the
                // size recorded in slot 0 carries over.
                byte[] buffer = new byte[getIntValue(0, target)];

                target.slots[1] = buffer;

                target.slots[1] = NodeOps.readWriteRecord((Node) target.slots[3], null, 0, false);

                int read = 1;

                // A null read marks the record as failed with flag 0, without touching the length
                // slots.
                if ((byte[]) target.slots[1] == null) {
                    read = -1;
                } else {
                    // After a good read, total length (0), size (3) and read limit (2) all become
                    // the actual record length, and the cursor (1) is placed just past the header.
                    NodeOps.setIntArray0(0, ((byte[])target.slots[1]).length, target);

                    NodeOps.setIntArray0(3, getIntValue(0,target), target);

                    NodeOps.setIntArray0(2, read = getIntValue(0,target), target);

                    NodeOps.setIntArray0(1, getHeaderLength(), target);
                }

                if (read == -1) {
                    target.flag = 0;
                    break;
                }

                int ok = 0;

                // A CRC is only computed when the record is longer than the header; otherwise flag
                // stays 0 and the record counts as invalid.
                if (getIntValue(3, target) > getHeaderLength()) {
                    // The checksum covers the payload after the header, from the header length to
                    // the read length in slot 2.
                    int crc = (int) crc32((byte[]) target.slots[1], getHeaderLength(), getIntValue(2, target) - getHeaderLength());

                    // The cursor in slot 1 is rewound to 0 so the stored checksum is read from the
                    // header, then restored to the header length so later reads start at the
                    // payload.
                    NodeOps.setIntArray0(1, 0, target);

                    int r = NodeOps.readInt2(target);

                    NodeOps.setIntArray0(1, getHeaderLength(), target);

                    ok = crc == r ? 1 : 0;
                }

                target.flag = (short) ok;
                break;

            case 1:
            case 2:
                int hdr = getHeaderLength();

                // Room for the header is reserved in front of the payload, so for a header of 8
                // and allocSize 100 the buffer is 108 bytes.
                NodeOps.setIntArray0(0, hdr + allocSize, target);

                byte[] data = new byte[getIntValue(0, target)];

                target.slots[1] = data;

                // Size, cursor and limit all start at the header length so writing starts at the
                // payload.
                NodeOps.setIntArray0(3, hdr, target);
                NodeOps.setIntArray0(1, hdr, target);
                NodeOps.setIntArray0(2, hdr, target);

                target.flag = 1;
                break;
        }
    }

    /**
     * Shows or hides the two scroll arrows; for kind 148 they follow the current index against the
     * first and last enabled item, otherwise they follow the offsets of the scrolled panel.
     */
    public static void updateScrollArrows(Node state) {
        if (state.kind != 148) {
            if ((Node) state.slots[7] != null && NodeOps.getIndexValue(1, state) > 0) {
                short[] window = new short[2];

                Node child = (Node) state.slots[9];

                Node ctx = findFirstAvailable(state);

                computeOffsets(window, ctx, false, child);

                // A negative leading offset means content lies above the visible window, so the up
                // arrow is shown.
                boolean show = window[1] < 0;

                Node up = (Node) state.slots[8];

                setActiveState(show, up);

                child = (Node) state.slots[9];

                ctx = findAvailable(state);

                computeOffsets(window, ctx, true, child);

                // A positive trailing offset means content lies below the window, so the down
                // arrow is shown.
                show = window[1] > 0;

                Node down = (Node) state.slots[7];

                setActiveState(show, down);
            }

            return;
        }

        if ((Node) state.slots[7] != null) {
            if (NodeOps.getShortValue(7, state) == 0) {

                int cur = NodeOps.getIndexValue(2, state);
                int count = NodeOps.getIndexValue(1, state) - 1;

                int forward = -1;
                int backward = -1;

                // Scans from both ends at once for the first and last item whose field 5 is
                // non-zero; items with zero there count as disabled.
                for (int k = 0; k < NodeOps.getIndexValue(1, state); k++) {

                    if (forward == -1 && NodeOps.getShortValue(5, ((Node[])state.slots[6])[k]) != 0) {
                        forward = k;
                    }

                    int idx = count - k;

                    if (backward == -1 && NodeOps.getShortValue(5, ((Node[])state.slots[6])[idx]) != 0) {
                        backward = idx;
                    }

                    // The loop ends once either end is found, since the OR of the two is no longer
                    // -1; the other index may stay -1.
                    if ((forward | backward) != -1) {
                        break;
                    }
                }

                Node top = (Node) state.slots[7];
                setActiveState(cur < backward, top);

                Node bottom = (Node) state.slots[8];
                setActiveState(cur > forward, bottom);

            } else {
                setActiveState(true, (Node) state.slots[7]);
                setActiveState(true, (Node) state.slots[8]);
            }
        }
    }

    /**
     * Advances one animation step by delta and returns whether anything changed and needs a
     * redraw.
     */
    private static boolean tickAnimation(int delta, Node state) {

        if (state.kind != 59) {
            boolean changed = false;

            if ((byte)state.flag != 0) {
                NodeOps.setIntArray0(0, getIntValue(2, state), state);
                NodeOps.setIntArray0(1, getIntValue(3, state), state);

                if (state.kind != 96) {
                    NodeOps.setMode((byte)0, state);
                } else {
                    state.flag = 0;
                }

                changed = true;
            }

            if (state.kind != 96 && (byte)state.level != 0) {
                if ((byte)state.level == 1) {
                    // Slot 6 is a countdown; each time it reaches zero a new offset from -8 to 8
                    // is picked for both axes and the countdown restarts at 50.
                    NodeOps.setIntArray0(6, getIntValue(6, state) - delta, state);

                    // Pick a new random offset once the countdown runs out
                    if (getIntValue(6, state) <= 0) {
                        NodeOps.setIntArray0(4, randomBetween((short) -8, (short) 8), state);
                        NodeOps.setIntArray0(5, randomBetween((short) -8, (short) 8), state);
                        NodeOps.setIntArray0(6, 50, state);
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
            NodeOps.setIntArray0(2, getIntValue(2, state) - delta, state);

            changed = false;

            while (getIntValue(2, state) <= 0) {
                NodeOps.moveCursor((byte)state.flag, state);
                NodeOps.setIntArray0(2, getIntValue(2, state) + 200, state);
                changed = true;
            }
        }

        return changed;
    }

    /**
     * Builds the item for a menu type; unknown types return null. Types -17 and -16 make bounded
     * nodes that are set through temp.
     */
    public static Node createItem(int type, Node parent) {
        Node result = null;
        Node temp = null;

        switch (type) {

            case -17:
                temp = new Node(52);
                NodeOps.setBounds((byte) 15, 17, -100, -98, 50, temp);
                break;

            case -16:
                temp = new Node(52);
                NodeOps.setBounds((byte) 14, 17, -99, -96, 49, temp);
                break;

            case -14:
                result = new Node(146);
                NodeOps.setIntArray0(1, 13, result);
                result.mode = 7;
                break;

            case -13:
                result = new Node(169);
                NodeOps.setIntArray0(1, 12, result);
                result.mode = 8;
                break;

            case -12:
                result = new Node(false, 2);
                NodeOps.setIntArray0(1, 14, result);
                result.mode = 9;
                break;

            case -11:
                result = new Node(76);
                NodeOps.setIntArray0(1, 15, result);
                result.mode = 10;
                break;

            case -10:
                result = new Node(127);
                NodeOps.setIntArray0(1, 18, result);
                result.mode = 22;
                break;

            case -9:
                result = new Node(141);
                NodeOps.setIntArray0(1, 11, result);
                result.mode = 6;
                break;

            case -8:
                result = new Node(37);
                NodeOps.setIntArray0(1, 10, result);
                result.mode = 3;
                break;

            case 2:
                result = new Node(3000, 142);
                NodeOps.setIntArray0(1, 22, result);
                result.mode = 2;
                break;
        }

        if (temp != null) {
            result = temp;
        }

        return result;
    }

    private static void buildAboutText(Node state) {
        Node target = new Node(11);

        Node appName = (Node) NodeOps.getOrCreateAt(
                4,
                (Node) state.slots[4]
        );

        appendText(appName, target);

        Node versionKey = (Node) NodeOps.getOrCreateAt(
                5,
                (Node) state.slots[4]
        );

        appendText(versionKey, target);

        appendText(
                NodeOps.stringToContext(" "),
                target
        );

        Node temp = new Node(
                NodeOps.stringToContext("."),
                11
        );

        // The built version is formed from two numbers joined by dots.
        Node part = new Node(
                (byte) 1,
                11
        );

        appendText(temp, part);

        Node value = new Node(
                (byte) 14,
                11
        );

        appendText(value, part);

        appendText(temp, part);

        Node shortValue = new Node(
                (short) 10
        );

        appendText(shortValue, part);

        Node versionText = new Node(
                part,
                11
        );

        Node propertyKey = NodeOps.stringToContext("MIDlet-Version");

        String property = "NULL";

        try {
            // A missing app object gives a null pointer, which is caught so the text shows "NULL"
            // in place of the version.
            property = ((simcitysocieties) current.slots[5]).getAppProperty(NodeOps.toText(propertyKey));
        } catch (NullPointerException e) {
        }

        if (property == null) {
            property = "NULL";
        }

        // Mark the text when the built version differs from the declared one
        if (!NodeOps.textEquals(versionText, new Node(NodeOps.stringToContext(property), 11))) {
            appendText(NodeOps.stringToContext("-Error"), versionText);
        }

        appendText(
                versionText,
                target
        );

        appendText(
                NodeOps.makeContext((byte) 13),
                target
        );

        appendText(
                NodeOps.makeContext((byte) 13),
                target
        );

        Node description = (Node) NodeOps.getOrCreateAt(
                6,
                (Node) state.slots[4]
        );

        appendText(description, target);

        Node separator = (Node) NodeOps.getOrCreateAt(
                7,
                (Node) state.slots[4]
        );

        appendText(separator, target);

        initLinks(
                (Node) state.slots[7],
                target,
                true,
                (Node) state.slots[8]
        );
    }

    /**
     * Draws one map cell in isometric screen space; a column step moves 8 right and 2 down, a row
     * step 4 left and 8 down.
     */
    public static void drawCellAt(Node out, Node parent, Node context) {

        Node state;
        Sprite image;

        int rootX = NodeOps.getExtent((Node) context.slots[4]);
        int rootY = NodeOps.getWidthWithOffset((Node) context.slots[4]);

        int col = getSpan(parent);
        int row = NodeOps.getIntE(parent);

        int screenX = (col * 8) - (row * 4);

        state = (Node) context.slots[3];

        short frameIndex = NodeOps.getShortC(parent);

        screenX -= rootX;
        // The fixed -41 and -141 shifts line up the cell origin with the sprite anchor.
        screenX -= 41;

        int screenY = (col * 2) + (row * 8);

        screenY -= rootY;
        screenY += -141;

        if (!NodeOps.canAct(parent)) {

            prepareRender(out);

            image = ((Sprite[]) state.slots[1])
                    [frameIndex];

            Node clip = (Node) state.slots[4];

            int left = screenX + NodeOps.getShortAt(0, image);
            int top = screenY + getShortAt2(0, image);

            int right = left + NodeOps.getShortAt3(0, image) - 1;
            int bottom = top + NodeOps.getSpriteHeight(0, image) - 1;

            // The sprite is drawn only when its box overlaps the clip rectangle; the edges are
            // inclusive, hence the minus 1 on right and bottom.
            boolean visible =
                    left <= getBoundShort(clip) &&
                    top <= NodeOps.getEnd(clip) &&
                    right >= NodeOps.getShortC2(clip) &&
                    bottom >= getShortField2(clip);

            if (visible) {
                NodeOps.drawSprite(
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

        int size = NodeOps.getDistance(parent);
        image = (Sprite) state.slots[0];

        // Cells that can act are drawn as a size by size block of ground tiles, each stepping back
        // along the same isometric axes.
        for (int i = 0; i < size; i++) {

            for (int j = 0; j < size; j++) {

                // The frame mix of 11 and 7, kept to 0 to 3, varies the tiles so neighbouring ones
                // rarely repeat.
                int frame = (i * 11) + (j * 7);

                NodeOps.drawSprite(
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

    public static void layoutList(Node list, int spacing, int margin, boolean option) {
        Node panel = NodeOps.getChild(0, list);
        Node arrows = NodeOps.getChild(1, list);
        Node upArrow = NodeOps.getChild(0, arrows);
        Node downArrow = NodeOps.getChild(1, arrows);

        short width = getNodeWidth(list);
        short height = NodeOps.getNodeHeight(list);
        short arrowHeight = NodeOps.getNodeHeight(downArrow);
        short arrowsHeight = NodeOps.getNodeHeight(arrows);
        short itemWidth = getNodeWidth(getItem(0, list));

        int available = height - margin - arrowsHeight;

        list.slots[7] = upArrow;
        list.slots[8] = downArrow;
        list.slots[9] = panel;

        int visibleCount = 0;

        for (int k = 0; k < NodeOps.getIndexValue(1, list); k++) {
            if (NodeOps.getShortValue(5, getItem(k, list)) != 0) {
                visibleCount++;
            }
        }

        int step = NodeOps.getNodeHeight(getItem(0, list)) + spacing;

        // Scrolling is needed when fewer rows fit in the available height than there are enabled
        // items.
        boolean needsScroll = available / step < visibleCount;

        // Centres the arrow in an 11 pixel band; for an arrow 5 high the offset is 3.
        int arrowOffset = (11 - arrowHeight) / 2;

        // Snap the panel to whole rows and show the arrows when not all items fit
        if (needsScroll) {
            available = step * (available / step);
            NodeOps.setPosition(NodeOps.getShortC2(arrows), (short) (height - arrowsHeight - arrowOffset), arrows);
        }

        // The trailing spacing after the last row is not part of the panel height.
        setSize(itemWidth, (short) (available - spacing), panel);
        NodeOps.setPosition((short) ((width - itemWidth) / 2), (short) margin, panel);

        int y = 0;
        int count = NodeOps.getIndexValue(1, list);

        for (int k = 0; k < count; k++) {
            Node item = getItem(k, list);
            NodeOps.setPosition((short) 0, (short) y, item);
            NodeOps.addChild(panel, item);
            y += step;
        }

        NodeOps.layout(list);
    }

    /**
     * Adds up to 15 catalog types to the list, either those in category or, when sameGroup is set,
     * those sharing a group with excluded but not excluded itself.
     */
    public static void appendTypes(Node list, byte category, boolean sameGroup, short excluded, Node other) {
        Node catalog = getCatalog(NodeOps.getCityData(getSession()));

        for (int k = 0; k < 15; k++) {
            short type = (short) ((int[]) ((Node) catalog.slots[0]).slots[1])[k];

            if (!hasCategory(type, category, catalog) || sameGroup) {
                if (!sameGroup) {
                    continue;
                }

                Node groups = getCatalog(NodeOps.getCityData(getSession()));

                if (excluded == type || NodeOps.getGroupOf(excluded, groups) != NodeOps.getGroupOf(type, groups)) {
                    continue;
                }
            }

            // The insert position is always the current count, so each type is appended at the
            // end.
            int pos = getIntValue(1, list);

            if (pos >= 0 && pos <= getIntValue(1, list)) {
                int needed = getIntValue(1, list) + 1;
                int newSize = needed;

                // Grow the backing array by at least the configured increment
                if (NodeOps.getCapacity(list) < needed) {
                    // When the shortfall is smaller than the increment in slot 0, capacity grows
                    // by the whole increment to cut down reallocations.
                    if (needed - NodeOps.getCapacity(list) < getIntValue(0, list)) {
                        newSize = NodeOps.getCapacity(list) + getIntValue(0, list);
                    }

                    short[] grown = new short[newSize];

                    for (int n = 0; n < getIntValue(1, list); n++) {
                        grown[n] = ((short[]) list.slots[1])[n];
                    }

                    list.slots[1] = grown;
                }

                for (int n = getIntValue(1, list); n > pos; n--) {
                    ((short[]) list.slots[1])[n] = ((short[]) list.slots[1])[n - 1];
                }

                NodeOps.setIntArray0(1, getIntValue(1, list) + 1, list);
                ((short[]) list.slots[1])[pos] = type;
            }
        }
    }

    public static void drawClipped(Node out, Node child) {
        // The output is moved to the child origin before painting and moved back at the end, so
        // callers see an unchanged translation.
        short dx = (short) (child.level - NodeOps.getShortValue(3, child));
        short dy = (short) (child.posY - NodeOps.getShortValue(4, child));

        NodeOps.translate(dx, dy, out);

        if (NodeOps.getShortValue(1, child) != 0) {
            short clipX = (short) (out.level - getOriginX(out));
            short clipY = (short) (out.posY - getOriginY(out));
            short clipW = NodeOps.getShortValue(0, out);
            short clipH = out.mode;

            short childX = NodeOps.getShortValue(3, child);
            short left = childX;
            short childY = NodeOps.getShortValue(4, child);
            short top = childY;
            short childW = NodeOps.getShortValue(0, child);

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
                setClip(left, top, w, h, out);
                paintNode(out, child);
                // The outer clip is restored after the child is painted so later siblings are not
                // cut by it.
                setClip(clipX, clipY, clipW, clipH, out);
            }
        } else {
            paintNode(out, child);
        }

        NodeOps.translate((short) -dx, (short) -dy, out);
    }

    public static void showRating(short type, Node panel) {
        Node catalog = getCatalog(NodeOps.getCityData(getSession()));

        if (hasCategory(type, (byte) 1, catalog) && NodeOps.hasFlag(type, catalog)) {
            byte rating = (byte) getRating(type, catalog);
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

            NodeOps.setFrame(frame, (Node) panel.slots[12]);
        } else {
            int rating = getRating(type, catalog);
            Node icon = (Node) panel.slots[12];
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

            NodeOps.setFrame(frame, icon);
        }

        int shown = 0;

        // Only non-zero stats get an icon, in order; with more than three non-zero stats more than
        // three icon slots are used.
        for (int k = 0; k < 5; k++) {
            int value = getStat(type, 7 + (byte) k, catalog);

            if (value != 0) {
                setStatIcon(shown++, (byte) k, value, panel);
            }
        }

        // Fill the remaining slots with the empty icon
        for (; shown < 3; shown++) {
            setStatIcon(shown, (byte) 6, 0, panel);
        }

        Node popup = (Node) panel.slots[25];
        NodeOps.moveToX(NodeOps.getShortValue(7, popup), popup);
        NodeOps.moveToY(NodeOps.getShortValue(8, popup), popup);
        // The popup is reset to its home place and shown for 1000 time units.
        NodeOps.startTimer(1000, popup);
    }

    private static void handleStateChange(Node state) {
        short type = state.kind;

        if (type == 139) {

            NodeOps.finishAction(state);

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

            Node owner = (Node) state.slots[2];
            Node texts = (Node) owner.slots[10];

            Node firstIcon = (Node) NodeOps.getOrCreateAt(43, texts);
            Node secondIcon = (Node) NodeOps.getOrCreateAt(44, texts);

            NodeOps.setIcon((byte) icon, firstIcon);
            NodeOps.setIcon((byte) 18, secondIcon);

            Node scratch = new Node(23);
            NodeOps.copyText((Node) owner.slots[13], scratch);

            Node message = (Node) NodeOps.getOrCreateAt(textIndex, (Node) owner.slots[10]);
            Node label = (Node) owner.slots[15];

            setText(new Node(message, 11), label);

            NodeOps.layout((Node) owner.slots[12]);

            return;
        }

        if (type == 121) {

            NodeOps.finishAction(state);

            relayout(state);

            return;
        }

        if (type == 93) {

            updateDisaster(
                    (Node) state.slots[1]
            );

            NodeOps.setSpeed(
                    false,
                    state
            );

            NodeOps.setIntArray0(
                    1,
                    3000,
                    state
            );

            NodeOps.initTable3(
                    state
            );

            updateStats(
                    state
            );

            return;
        }

        NodeOps.finishAction(
                state
        );
    }

    /**
     * Returns true only when some edge of the square footprint is blocked and every footprint cell
     * is in bounds, free and marked in the occupancy grid of width 96.
     */
    public static boolean hasOpenPath(Node tile) {
        Node grid = (Node) tile.slots[1];

        int startX = getIntValue(0, tile);
        int startY = getIntValue(1, tile);
        int size = computeSize(tile);

        boolean blocked = false;

        // Check edges
        for (int step = 0; step < size; step++) {
            // The footprint extends from the start cell toward lower x and y, so edges are checked
            // at startX+1 and startX-size.
            if (isBlocked(startX + 1, startY - step, grid)
                    || isBlocked(startX - size, startY - step, grid)) {
                blocked = true;
                break;
            }
        }

        // Check bottom / top
        if (!blocked) {
            for (int step = 0; step < size; step++) {
                if (isBlocked(startX - step, startY + 1, grid)
                        || isBlocked(startX - step, startY - size, grid)) {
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
                    if (!isInBounds(px, py)
                            || isBlocked(px, py, grid)
                            || isReserved(px, py, grid)) {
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

}
