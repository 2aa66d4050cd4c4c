import javax.microedition.lcdui.Graphics;

public final class CityController {
    private static void buildLookupTable(Frame state, Frame2 source) {
        source.linked = (Frame2) readValue((byte) 4, false, false, state);
        source.table = (Table) readValue((byte) 12, true, false, state);
        source.flags = readByte(state);
        source.table.data = source.linked.source;

        short[] table = source.table.data;
        // Each table entry is eight shorts wide, so the entry count is the array length divided by
        // 8; the low byte of the last short in each entry holds its column.
        int numEntries = source.table.data.length / 8;

        Frame2 publicTable = source.linked;
        // A non-zero count in slot 2 means the index was already built, so it is built only once
        // per linked table.
        if (publicTable.counts[2] == 0) {
            // Column range is taken from the first and last entries, which assumes entries are
            // ordered by column; an empty table would index at -1 here.
            int minColumn = table[7] & 0xFF;
            int maxColumn = table[((numEntries - 1) * 8) + 7] & 0xFF;
            short[] publicCounts = publicTable.counts;
            
            // Marks every column in range as absent (-1) before filling, so gaps in the column
            // sequence read as missing rather than stale.
            for (int col = minColumn; col <= maxColumn; col++) {
                publicCounts[3 + col - minColumn] = -1;
            }

            // When two entries share a column, the later entry index wins.
            for (int i = 0; i < numEntries; i++) {
                int column = table[(i * 8) + 7] & 0xFF;
                publicCounts[3 + column - minColumn] = (short) i;
            }

            // Stores the base column and span so lookups can map column c to counts[3 + c - base];
            // for columns 5..9 the base is 5 and the span is 5.
            publicCounts[1] = (short) minColumn;
            publicCounts[2] = (short) (maxColumn - minColumn + 1);
        }
    }
    public static void refreshStatus(Frame state) {
        Frame statusA = getChild22(CityLogic.root());
        Frame statusB = CityLogic.getSecondary(CityLogic.root());
        
        Frame child0 = (Frame) getOrCreateAt(2, (Frame) state.slots[4]);
        boolean statusInA = checkFlag162(statusA);
        setupBuffers(child0, statusInA ? 1 : 0, -82, false);
        releaseAll(statusB);
        
        Frame child1 = (Frame) getOrCreateAt(3, (Frame) state.slots[4]);
        boolean statusInB = checkStatus162(statusA);
        setupBuffers(child1, statusInB ? 1 : 0, -92, false);
        
        CityLogic.beginUpdate();
        boolean flag0 = CityLogic.getShort(0, state) != 0;
        Frame child2 = (Frame) state.slots[7];
        CityLogic.configure(child2, 0, 14, flag0);
        CityLogic.commit(state);
    }
    public static int computeTotal(Frame state) {
        int superKind = state.kind;
        // Non-158 nodes scale their parent's total by a percentage rate, recursing up the slot 0
        // chain until a kind 158 node ends it; e.g. parent 2000 at rate 75 gives 1500.
        if (superKind != 158) {
            Frame statusFlag = CityLogic.getRateSource(state);
            int parentTotal = computeTotal((Frame) state.slots[0]);
            int flagValue = CityLogic.getRate((byte) 0, statusFlag);
            return parentTotal * flagValue / 100;
        } else {
            Frame status = CityLogic.getStats(getChild16(CityLogic.root()));
            int subtotal = CityLogic.scaleValue(getShortArray0(0, state), 3, status);
            int offsetTotal;
            
            if (isNonZero(state)) {
                int offset = CityLogic.scaleValue(state.state, 3, status);
                // Deducts 30 percent of the scaled offset, and clamps at zero so the total never
                // goes negative; e.g. subtotal 100 and offset 400 gives 100 - 120, clamped to 0.
                offsetTotal = subtotal - offset * 30 / 100;
                
                return offsetTotal > 0 ? offsetTotal : 0;
            }
            
            return subtotal;
        }
    }
    public static boolean toggleItem(int newItemIndex, boolean forNeutrals, Frame state) {
        // Index 0 means no item, so it is never toggled.
        if (newItemIndex == 0) {
            return false;
        }
        
        int newItemCost = CityLogic.getItemCost(newItemIndex, state);
        int activeItemIndex = getIntArray5(1, state);
        Frame statusFlag = (Frame) state.slots[6];
        
        if (forNeutrals) {
            // Toggling the active item again clears the selection and sends the -122 event with
            // that item's cost.
            if (activeItemIndex == newItemIndex) {
                setIntArray5(1, 0, state);
                CityLogic.sendEvent(statusFlag, -122, newItemCost, statusFlag);
                return true;
            }
            
            // This path can recurse with the previously active index, which may itself be 0 and
            // then returns immediately.
            if (getShortArray0(8, state) != 0) {
                toggleItem(activeItemIndex, true, state);
            }
            return true;
        }
        
        // Switching items first turns the old one off, then turns the new one on only if the slot
        // 8 short is clear after that.
        if (activeItemIndex != 0) {
            toggleItem(activeItemIndex, true, state);
            
            if (getShortArray0(8, state) == 0) {
                toggleItem(newItemIndex, false, state);
            }
            return true;
        }

        setIntArray5(1, newItemIndex, state);
        // Integer.MAX_VALUE is written to int slot 0 whenever an item becomes active.
        setIntArray5(0, Integer.MAX_VALUE, state);
        CityLogic.sendEvent(statusFlag, -121, newItemCost, statusFlag);
        
        Frame currentStatus = (Frame) state.slots[6];
        
        // The -120 event follows only if slot 6 still holds the same frame after the -121 event
        // was sent.
        if (currentStatus == statusFlag) {
            CityLogic.sendEvent(statusFlag, -120, newItemCost, statusFlag);
        }
        return true;
    }
    public static void resetNode(Frame state) {
        // Walks up the slot 1 parent chain until a kind 42 node, then acts only when its first
        // child is kind 28.
        if (state.kind != 42) {
            Frame parent = (Frame) state.slots[1];
            resetNode(parent);
        } else {
            Frame itemData = ((Frame[]) state.slots[0])[0];
            
            if (itemData.kind != 28) {
                return;
            }
            
            if ((Frame) itemData.slots[4] != null) {
                int columnIndex = getIntArray5(2, (Frame) itemData.slots[4]);
                Frame lastItem = CityLogic.getItem(columnIndex, (Frame) itemData.slots[4]);

                Frame cursorLocation = getNodeAt(0, getNodeAt(0, lastItem));
                
                rebuildRegion(cursorLocation, itemData);
            }
        }
    }
    public static void setSpeed(boolean activeState, Frame state) {
        switch (state.kind) {
            case 115:
                // Resizing happens only on a real change of state, so repeated calls with the same
                // value leave the bounds untouched.
                if ((activeState ? 1 : 0) != getShortArray0(5, state)) {
                    Frame source = CityLogic.getBounds(((Frame[]) state.slots[7])[0]);

                    CityLogic.setShort(5, (short) (activeState ? 1 : 0), state);
                    
                    short offX = getX(source);
                    short viewTop = CityLogic.getY(source);
                    short viewWidth = CityLogic.getWidth(source);
                    short barHeight = getHeight(source);
                    int barBottom = activeState ? 17 : 44;
                    
                    CityLogic.setSize(viewWidth, (short) barBottom, source);
                    
                    // Keeps the bar's bottom edge fixed while its height changes: top = old top +
                    // old height - new height, e.g. 100 + 44 - 17 = 127.
                    int topPosition = viewTop + barHeight - barBottom;
                    setPosition(offX, (short) topPosition, source);
                    
                    CityLogic.setShort(1, (short) (activeState ? 1 : 0), source);
                }
                break;
                
            default:
                Frame parentFrame = (Frame) state.slots[1];
                setSpeed(activeState, parentFrame);
                deactivate(state);
                CityLogic.refresh((Frame) state.slots[2]);
                
                if (!activeState) {
                    // Turning off also writes 30000 into int slot 1 of this node.
                    setIntArray0(1, 30000, state);
                }
                break;
        }
    }
    /**
     * Reads one big-endian int from the frame's source; kind 89 reads from an in-memory buffer at
     * a stored offset, kind 116 delegates to its inner source, and any other kind fills the first
     * four bytes of its scratch buffer via readInto.
     */
    public static int readInt2(Frame state) {
        switch (state.kind) {
            case 89: {
                byte[] data = (byte[]) state.slots[1];
                int offset = CityLogic.getInt(1, state);
                
                byte b1 = data[offset];
                byte b2 = data[offset + 1];
                byte b3 = data[offset + 2];
                byte b4 = data[offset + 3];
                
                // Assembles a big-endian 32-bit value; masking each byte with 0xFF keeps sign
                // extension from smearing high bits over the other bytes.
                int result = (b1 & 0xFF) << 24
                        | (b2 & 0xFF) << 16
                        | (b3 & 0xFF) << 8
                        | (b4 & 0xFF);
                
                // Advances the read offset past the four bytes just consumed, so successive calls
                // walk through the buffer; no bounds check precedes the reads, so the offset must
                // leave at least four bytes.
                setIntArray0(1, CityLogic.getInt(1, state) + 4, state);
                
                return result;
            }
            
            case 116: {
                Frame source = (Frame) state.slots[2];
                return readInt2(source);
            }

            default: {
                byte[] data = (byte[]) state.slots[1];
                // The scratch buffer is reused on every call, so its first four bytes are
                // overwritten each time and must be at least four long.
                CityLogic.readInto(data, 0, 4, state);
                
                int b1 = data[0] & 0xFF;
                int b2 = data[1] & 0xFF;
                int b3 = data[2] & 0xFF;
                int b4 = data[3] & 0xFF;
                
                int result = b1 << 24;
                result |= b2 << 16;
                result |= b3 << 8;
                result |= b4;
                
                return result;
            }
        }
    }
    /**
     * Steps the cursor one cell per loop in the given direction (0 up, 1 right, 2 down, 3 left);
     * when skipping is on, it keeps stepping past cells whose hit is the frame in slot 2, while
     * still within matchesSlot.
     */
    public static boolean moveCursor(byte moveType, Frame state) {
        int newCol = CityLogic.getInt(0, state);
        int newRow = CityLogic.getInt(1, state);
        Frame potentialEntityA = null;
        do {
            switch (moveType) {
                case 0:
                    newRow -= 1;
                    break;
                case 1:
                    newCol += 1;
                    break;
                case 2:
                    newRow += 1;
                    break;
                case 3:
                    newCol -= 1;
                    break;
            }
            if (CityLogic.skipsOccupied(state)) {
                potentialEntityA = findAt(newCol, newRow, (Frame) state.slots[1]);
            }
        } while (CityLogic.skipsOccupied(state) &&
                potentialEntityA == (Frame) state.slots[2] &&
                matchesSlot(newCol,newRow, state));
        int validationFlags = CityLogic.getPlacementMode(state);
        // Forced placement overrides the mode with validation flags 1.
        if (CityLogic.isForced(state)) {
            validationFlags = 1;
        }
        // The cursor moves only if the final cell both matches and passes the placement check;
        // otherwise its position is unchanged and false is returned.
        if (matchesSlot(newCol,newRow, state) &&
                CityLogic.canPlace(newCol, newRow, validationFlags, (Frame) state.slots[1])
        ) {
            CityLogic.setCursor(newCol,newRow, state);
            return true;
        }
        return false;
    }
    /**
     * Offsets by the frame origin, then draws either a filled rectangle or only those one-pixel
     * edges that lie inside the clip bounds held in state/level/mode and short slot 0.
     */
    private static void drawClippedRect(short x, short y, short w, short h, boolean frame, int r, int g, int b, Frame state) {
        Graphics g2 = (Graphics) state.slots[2];
        g2.setColor(r, g, b);

        x = (short) (x + getShortArray0(1, state));
        y = (short) (y + getShortArray0(2, state));
        if (!frame) {
            if (state.state <= y) {
                CityLogic.fillRect(x, y, w, (short)1, state);
            }
            if (state.level <= x) {
                CityLogic.fillRect(x, y, (short)1, h, state);
            }
            // The bottom edge sits at y + h - 1, so it is drawn only when y + h lies within the
            // clip bottom.
            if (state.state+state.mode >= y +h){
                CityLogic.fillRect(x, (short) (y +h-1), w, (short)1, state);
            }
            if (state.level+getShortArray0(0, state) >= x +w){
                CityLogic.fillRect((short) (x +w-1), y, (short)1, h, state);
            }
        } else {
            CityLogic.fillRect(x, y, w, h, state);
        }
    }
    private static void drawTile(Frame p, int xx, int yy, int xx2, int yy2, Frame state) {
        // Projects map coordinates to an isometric screen position, minus the scroll offset; e.g.
        // tile (2,1) with zero scroll lands at (12, 12).
        int drawX = xx * 8 - yy * 4 - xx2;
        int drawY = xx * 2 + yy * 8 - yy2;
        byte tileByte = CityLogic.getTile(xx, yy, (Frame) state.slots[6]);
        byte typeByte = classifyByte(tileByte);
        byte groundType = CityLogic.getTileGroup(typeByte, state);

        int id;
        if (groundType == 0) {
            // Group 0 uses the tile byte as sprite id directly, group 1 starts at 30, and any
            // other group has no sprite and is skipped.
            id = tileByte - 0;
        } else {
            id = 1 == groundType ? tileByte - 30 : -1;
        }

        if (-1 != id) {
            drawSprite(id, p, (short) drawX, (short) drawY, (short) 0, (short) 0, false, false, (Table) ((Resource[]) state.slots[4])[groundType]);
        }
    }

    private static void initTablesFor(Frame state, Frame2 target) {
        // The first int read is discarded; only the second int is used as the byte count for the
        // payload.
        readInt2(state);
        target.payload = readBytes(readInt2(state), state);
    }

    private static Frame resolveFrame(Frame state) {
        int type = state.kind;
        switch (type) {
            case 148:
                int shortcutIndex = getIntArray5(2, state);
                
                // An index of -1 means no shortcut; otherwise resolution follows the chosen
                // command recursively.
                if (shortcutIndex != -1) {
                    Frame shortcutCommand = ((Frame[]) state.slots[6])[getIntArray5(2, state)];
                    state = resolveFrame(shortcutCommand);
                }
                
                return state;
                
            case 137: {
                if (getShortArray0(5, state) != 0) {
                    Frame randomBranch = (Frame) state.slots[5];

                    // Kind 137 switches to slot 5 only when its flag short is set and the slot is
                    // non-null.
                    if (randomBranch != null) {
                        state = (Frame) state.slots[5];
                    }
                }

                return state;
            }

            default: {
                return state;
            }
        }
    }
    public static void finishDraw(Frame state) {
        switch (state.kind) {
            case 134:
                setIntArray0(2, 0, state);
                state.mode = 1;
                break;
            case 71:
                Frame child = (Frame) state.slots[3];
                // Hands this node's int slot 1 to the child and resets the child's offset before
                // finishing the child.
                setIntArray0(2, CityLogic.getInt(1, state), child);
                CityLogic.setOffset(0, 0, child);
                finishDraw(child);
                CityLogic.invalidate((Frame) state.slots[2]);
                break;
            default:
                // Only the low byte of short slot 6 is tested; when set it is cleared and one
                // invalidate is issued.
                if ((byte) getShortArray0(6, state) != 0) {
                    CityLogic.setShort(6, (short) 0, state);
                    CityLogic.invalidate(state);
                }
        }
    }
    public static void rotateNodeTo(Frame response, Frame frame) {
        // A set flag means the frame will not accept the node, so the response is released
        // immediately.
        if (frame.flag == 0) {
            // Bumps the response's int slot 2 before handing it on.
            setIntArray0(2, CityLogic.getInt(2, response) + 1, response);
            if (!hasNoOwner(frame)) {
                Frame owner = (Frame) frame.slots[0];
                CityLogic.enqueue(response, owner, frame);
            } else if ((Frame) frame.slots[2] != null) {
                releaseNode((Frame) frame.slots[2]);
                frame.slots[2] = response;
            } else {
                frame.slots[2] = response;
            }
        } else {
            releaseNode(response);
        }

    }
    private static void clearTilesOf(Frame state) {
        int kind = state.kind;

        switch (kind) {
            case 158:
                for (int i = 0; i < 3; i++) {
                    // Slot 4 holds the used length of each of the three child lists in slot 3.
                    for (int j = 0; j < ((short[]) state.slots[4])[i]; j++) {
                        clearTilesOf(((Frame[][]) state.slots[3])[i][j]);
                    }
                }
                break;
            case 45:
                setIntField(2, 0, state);
                break;
            case 30:
                clearTilesOf((Frame) state.slots[0]);
                break;
            case 111:
                setIntField(2, CityLogic.getIntParam(1, state), state);
                setIntField(1, 0, state);
                break;
            default:
                // NOOP
        }
    }
    public static void rebuildRegion(Frame state, Frame viewer) {
        if ((Frame) viewer.slots[6] != null) {
            applyBounds(null, (Frame) viewer.slots[6]);
            viewer.slots[6] = null;
        }
        Frame newField = new Frame(false, 50);
        viewer.slots[6] = newField;
        Frame bounds = CityLogic.getBounds(state);
        CityLogic.layout(state);

        short regionX2 = CityLogic.getWidth(state);
        // Round the width to an even number.
        CityLogic.setSize((short) (regionX2 + regionX2 % 2), getHeight(state), state);

        // Compares the width from before rounding; content that fits is pinned at the origin with
        // no scroll bounds, while wider content gets scroll bounds.
        if (regionX2 <= CityLogic.getWidth(bounds)) {
            CityLogic.setViewport((short)0, (short)0, CityLogic.getWidth(bounds), getHeight(bounds), state);
            applyBounds(null, (Frame) viewer.slots[6]);
            return;
        }

        setPosition((short) 0, (short)0, state);
        applyBounds(bounds, (Frame) viewer.slots[6]);
    }
    private static void notifyChildren(boolean doNotify, Frame state) {
        int compressed = state.kind;
        switch (compressed) {
            // Most kinds propagate the notification to every child in the slot 4 list, linked
            // through slot 1, then send -123 to themselves; the listed kinds only drop focus and
            // stop there.
            default:
                // Focus held in the root's slot 6 is released when this node is being detached.
                if (!doNotify) {
                    Frame controller = CityLogic.root();

                    if ((Frame) controller.slots[6] == state) {
                        releaseChild(controller);
                    }
                }
                Frame child = (Frame) state.slots[4];

                while (child != null) {
                    notifyChildren(doNotify, child);
                    child = (Frame) child.slots[1];
                }

                int refs = doNotify ? 1 : 0;
                CityLogic.sendEvent(state, -123, refs, state);
                break;
            case 4:
            case 9:
            case 15:
            case 25:
            case 26:
            case 28:
            case 75:
            case 85:
            case 92:
            case 120:
            case 133:
            case 150:
            case 161:
                if (!doNotify) {
                    Frame controller = CityLogic.root();

                    if ((Frame) controller.slots[6] == state) {
                        releaseChild(controller);
                    }
                }
        }
    }
    public static Frame findAt(int x, int y, Frame state) {
        Frame result = null;

        // Kind 20 is a container that searches from its first child; other kinds return themselves
        // on a hit or try the next sibling in slot 0, so null means no hit.
        if (state.kind != 20) {
            if (CityLogic.contains(x, y, state)) {
                result = state;
            } else if ((Frame) state.slots[0] != null) {
                result = findAt(x,y, (Frame) state.slots[0]);
            }
        } else {
            Frame query = (Frame) ((Frame) state.slots[6]).slots[0];
            if (query != null) {
                result = findAt(x, y, query);
            }
        }
        return result;
    }
    public static void queueEvent(int key, int item, simcitysocieties state) {
        // While paused or locked, only the exit event (4) gets through, and nothing is queued once
        // exiting.
        if ((state.paused || state.locked) && item != 4) {
            return;
        }
        if (state.exiting) {
            return;
        }
        switch (item) {
            case 2:
                state.paused = true;
                synchronized (state.events) {
                    // Pause clears the pending queue under the queue lock so other threads see an
                    // empty queue.
                    state.eventCount = 0;
                }
                break;
            case 0:
            case 1:
                if (state.awaitingPress) {
                    state.awaitingPress = false;
                    // A release (1) arriving while a press is awaited and another event was last
                    // is recorded without being queued.
                    if (item == 1 && state.lastEvent != 0) {
                        state.lastEvent = item;
                        return;
                    }
                }
                break;
            case 4:
                state.exiting = true;
                break;
            default:
                break;
        }
        int queueSize;
        boolean hasRoom;
        synchronized (state.events) {
            // Each event type has its own cap on queue depth, so pause and exit can still enter
            // when the queue is too full for presses.
            switch (item) {
                case 0:
                    queueSize = 5;
                    break;
                case 2:
                case 4:
                    queueSize = 8;
                    break;
                default:
                    queueSize = 6;
                    break;
            }
            hasRoom = state.eventCount < queueSize;
        }
        if (hasRoom) {
            state.lastEvent = item;
            // Packs the key into the low 32 bits and the event type into the high 32 bits; masking
            // the key with 0xffffffffL stops a negative key from overwriting the type bits.
            state.events[state.eventCount++] = key & 0xffffffffL | (long) item << 32;
        }
    }
    public static void updateAnimFrame(int index, Frame state) {
        Resource resource = (Resource) state.slots[5];
        if (resource != null) {
            int frames = ((Table) resource).data.length / 8;
            // The index wraps over the frame count, so any non-negative index is valid; an empty
            // table would divide by zero.
            int animIndex = index % frames;
            ((int[]) state.slots[4])[0] = animIndex;
            short offX = ((Table) resource).data[animIndex * 8 + 6];
            short offY = ((Table) resource).data[animIndex * 8 + 7];
            // Non-zero flags in short slots 1 and 2 keep the current width or height instead of
            // the frame's own size.
            if (getShortArray0(1, state) != 0) {
                offX = CityLogic.getWidth(state);
            }
            if (getShortArray0(2, state) != 0) {
                offY = getHeight(state);
            }
            CityLogic.setSize(offX, offY, state);
        }
    }
    public static void readBounds(Frame state, Frame editor) {
        editor.level = CityLogic.readShort(state);
        editor.state = CityLogic.readShort(state);
        CityLogic.setShort(0, CityLogic.readShort(state), editor);
        editor.mode = CityLogic.readShort(state);

        int rawB = readByte(state);
        
        // Only bit 0 of the flag byte is used.
        editor.flag = (short) ((rawB & 1) != 0 ? 1 : 0);
    }
    private static void initPointers(Frame state) {
        Frame source = (Frame) ((Frame) state.slots[2]).slots[1];

        Frame base = (Frame) getOrCreateAt(0, source);
        state.slots[7] = base;
        // Slots 7, 5 and 6 get the entries at index 0 and at the indexes held in int fields 1 and
        // 3.
        base = (Frame) getOrCreateAt(getIntField2(1, state), source);
        state.slots[5] = base;
        base = (Frame) getOrCreateAt(getIntField2(3, state), source);
        state.slots[6] = base;
    }
    private static void releaseResources(Frame state) {

        for (int i = 0; i < getIntField(0, state); i++) {
            releaseLinks(((Frame[]) state.slots[8])[i]);
        }

        if ((Frame) state.slots[11] != null) {
            releaseRefs(null, (Frame) state.slots[11]);
            state.slots[11] = null;
        }

        releaseRefs(null, state);

        Frame controller = getChild15(CityLogic.root());
        // Slots 9, 10 and 7 are cleared after release so later calls do not reach released frames.
        CityLogic.release((Frame) state.slots[9], controller);

        state.slots[9] = null;
        state.slots[10] = null;
        state.slots[7] = null;
    }
    private static void dispatchByIndex(int index, Frame state) {
        Frame message = CityLogic.getMessageBox(getChild16(CityLogic.root()));
        switch (index) {
            case 0:
                CityLogic.setState((byte) 2, state);
                break;
            case 1:
                CityLogic.setState((byte) 0, state);
                break;
            case 2:
                CityLogic.setState((byte) 1, state);
                break;
            case 3:
                resetAndSetDirty(message);
                dispatch((byte) 10, (Frame) state.slots[1]);
                break;
            case 4:
                resetAndSetDirty(message);
                dispatch((byte) 11, (Frame) state.slots[1]);
                break;
            case 5:
                resetAndSetDirty(message);
                dispatch((byte) 3, (Frame) state.slots[1]);
                break;
            case 6:
                resetAndSetDirty(message);
                dispatch((byte) 12, (Frame) state.slots[1]);
                break;
        }
    }
    /**
     * Returns a value for an item at a level from 0 to 6; item 0 rises from -100 to 86 while other
     * items run 0 to 100, and any other level gives -1.
     */
    public static int lookupValue(byte item, byte level) {
        int result = -1;

        switch (level) {
            case 0:
                if (item == 0) {
                    result = -100;
                } else if (item == 1) {
                    result = 0;
                } else {
                    result = 0;
                }
                break;
            case 1:
                if (item == 0) {
                    result = -85;
                } else if (item == 1) {
                    result = 50;
                } else {
                    result = 5;
                }
                break;
            case 2:
                if (item == 0) {
                    result = -55;
                } else if (item == 1) {
                    result = 70;
                } else {
                    result = 10;
                }
                break;
            case 3:
                if (item == 0) {
                    result = -20;
                } else if (item == 1) {
                    result = 90;
                } else {
                    result = 90;
                }
                break;
            case 4:
                if (item == 0) {
                    result = 21;
                } else if (item == 1) {
                    result = 100;
                } else {
                    result = 100;
                }
                break;
            case 5:
                if (item == 0) {
                    result = 56;
                } else if (item == 1) {
                    result = 100;
                } else {
                    result = 100;
                }
                break;
            case 6:
                if (item == 0) {
                    result = 86;
                } else if (item == 1) {
                    result = 100;
                } else {
                    result = 100;
                }
                break;
        }

        return result;
    }
    public static void loadBlock(Frame state) {
        // Only a non-zero mode checksums the bytes after the header, applies the load, and stores
        // the block; the buffer and target slots are cleared on either path.
        if ((byte) state.mode != 0) {
            byte[] data = (byte[]) state.slots[1];
            int positionAt = CityLogic.getHeaderSize();
            int dataStart = CityLogic.getInt(2, state) - CityLogic.getHeaderSize();
            int expectedLoad = (int) CityLogic.computeChecksum(data, positionAt, dataStart);
            setIntArray0(1, 0, state);
            applyLoad(expectedLoad, state);
            storeBlock((Frame) state.slots[3], (byte[]) state.slots[1], CityLogic.getInt(2, state), true);
        }
        state.slots[1] = null;
        state.slots[3] = null;
    }
    private static void setupBuffers(Frame state, int lowQuality, int speed, boolean temp) {
        setupLinks(state, new Frame(23));
        setFlagBool(lowQuality, state);
        writeByte((byte) speed, (Frame) state.slots[7]);
        writeByte((byte) speed, (Frame) state.slots[8]);
        setActive(temp, (Frame) state.slots[7]);
        setActive(temp, (Frame) state.slots[8]);
    }
    public static void offsetPosition(short ox, short oy, Frame state) {
        int realKind = state.kind;
        switch (realKind) {
            case 166:
            case 46:
                // Kinds 166 and 46 shift their position shorts; other kinds shift short slots 3
                // and 4 and wake the root; sums wrap to short range.
                short sourceX = getShortArray0(1, state);
                short targetX = (short) (sourceX + ox);
                CityLogic.setShort(1, targetX, state);

                short sourceY = getShortArray0(2, state);
                short targetY = (short) (sourceY + oy);
                CityLogic.setShort(2, targetY, state);
                break;
            default:
                short moveDirX = getShortArray0(3, state);
                short finalX = (short) (moveDirX + ox);
                CityLogic.setShort(3, finalX, state);

                short moveDirY = getShortArray0(4, state);
                short finalY = (short) (moveDirY + oy);
                CityLogic.setShort(4, finalY, state);

                Frame viewer = CityLogic.root();
                setActive2(true, viewer);
        }
    }
    /**
     * Writes the operand codes for a kind into opcodes and returns how many were written; the
     * array must hold at least six for kind 21, and unknown kinds write nothing.
     */
    public static int fillOperands(int superKind, int[] opcodes, Frame state) {
        int numOpcodes;
        switch (superKind) {
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 20:
            case 22:
                opcodes[0] = 28;
                opcodes[1] = 30;
                opcodes[2] = 26;
                numOpcodes = 3;
                break;

            case 18:
                opcodes[0] = 28;
                opcodes[1] = 31;
                opcodes[2] = 27;
                numOpcodes = 3;
                break;

            case 19:
                opcodes[0] = 28;
                opcodes[1] = 29;
                numOpcodes = 2;
                break;

            case 21:
                opcodes[0] = 28;
                opcodes[1] = 27;
                opcodes[2] = 7;
                opcodes[3] = 28;
                opcodes[4] = 31;
                opcodes[5] = 27;
                numOpcodes = 6;
                break;

            case 23:
            case 24:
                opcodes[0] = 28;
                opcodes[1] = 31;
                numOpcodes = 2;
                break;

            case 25:
                numOpcodes = 0;
                break;

            case 26:
            case 27:
                opcodes[0] = 25;
                numOpcodes = 1;
                break;

            case 28:
                opcodes[0] = 9;
                numOpcodes = 1;
                break;

            case 30:
                opcodes[0] = 29;
                numOpcodes = 1;
                break;

            case 31:
                opcodes[0] = 29;
                numOpcodes = 1;
                break;

            default:
                numOpcodes = 0;
        }
        return numOpcodes;
    }
    private static void rotateNode(Frame state, Frame moveTo) {
        Frame rotation = (Frame) moveTo.slots[2];
        Frame squish = (Frame) rotation.slots[3];
        Frame squash = (Frame) rotation.slots[4];

        // Relinks only when the parent's first and last children differ and the node is not moved
        // onto itself; a null next-child means the moved node becomes the last.
        if (squish != squash && moveTo != state) {
            detachNode(moveTo, rotation);
            Frame child = getChild(state, rotation);
            moveTo.slots[1] = state;

            if (child != null) {
                child.slots[1] = moveTo;
            } else {
                rotation.slots[4] = moveTo;
            }
        }
        Frame controller = CityLogic.root();
        setActive2(true, controller);
    }
    public static void updateCounts(Frame state) {
        Frame counter = (Frame) state.slots[4];

        Frame total = (Frame) getOrCreateAt(CityLogic.getInt(10, state), counter);
        attachTo(total, (Frame) state.slots[10]);

        resetFlags(state);
        CityLogic.setEnabled(((Frame) state.slots[12]).flag != 0, (Frame) state.slots[10]);
    }
    public static void setCurrentIndex(int newIndex, boolean disableMode, Frame state) {
        int currentIndex = getIntArray5(2, state);

        if (currentIndex == newIndex) {
            return;
        }

        setIntArray5(2, newIndex, state);
        
        // A negative current index means nothing was selected, so there is nothing to deselect.
        if (currentIndex >= 0) {
            Frame current = ((Frame[]) state.slots[6])[currentIndex];
            CityLogic.setSelected(false, current);
        }
        
        Frame next = ((Frame[]) state.slots[6])[newIndex];
        CityLogic.bind(next, false, (Frame) state.slots[9]);
        CityLogic.setSelected(true, next);
        CityLogic.relayout(state);

        if (disableMode) {
            releaseChild(next);
        }
        
        // Mirrors the new index into int slot 3.
        setIntArray5(3, getIntArray5(2, state), state);
    }
    public static void initChildren(Frame state) {
        Frame controller = getChild15(CityLogic.root());
        Frame demand = findNode(CityLogic.getInt(1, state), controller);
        state.slots[3] = demand;
        state.slots[4] = (Frame) ((Frame) state.slots[3]).slots[1];

        for (int id = 0; id < CityLogic.getInt(0, state); id++) {
            Frame panel = ((Frame[]) state.slots[2])[id];
            CityLogic.reset(panel);
        }
    }
    private static void setParent2(Frame state, Frame newParent) {
        Frame currentParent = (Frame) newParent.slots[2];

        // Detaches from any current parent first, and sends a detach notification if the node was
        // live, so it is never in two child lists.
        if (currentParent != null) {
            boolean controls = CityLogic.isAttached(newParent);
            if (controls) {
                Frame controller = CityLogic.root();
                setActive2(true, controller);
                notifyChildren(false, newParent);
            }
            detachNode(newParent, currentParent);
        }

        // A null parent leaves the node detached.
        newParent.slots[2] = state;

        if (state != null) {
            CityLogic.attach(newParent, state);

            boolean controls = CityLogic.isAttached(newParent);
            if (controls) {
                Frame controller = CityLogic.root();
                setActive2(true, controller);
                notifyChildren(true, newParent);
            }

        }
    }
    public static void applyToNodes(Frame state, Frame newValue) {
        // Walks the slot 15 chain to the kind 122 collector, appending this node at its count; the
        // array must have room.
        if (newValue.kind != 122) {
            Frame add = (Frame) newValue.slots[15];
            applyToNodes(state, add);
            CityLogic.update((Frame) newValue.slots[18]);
            CityLogic.setVisible(false, (Frame) newValue.slots[18]);
        } else {
            Frame[] nodes = (Frame[]) newValue.slots[1];
            int id = CityLogic.getInt(0, newValue);
            setIntArray0(0, id + 1, newValue);
            nodes[id] = state;
        }
    }
    public static boolean advanceCounter(int counterBoost, Frame state) {
        if (isCounting(state)) {
            setIntArray0(3, CityLogic.getInt(3, state) + counterBoost, state);
            CityLogic.addAmount(CityLogic.getInt(4, state) * counterBoost, CityLogic.getAccount(state));

            // Every 4000 counter units trigger optimize and carry over the remainder, e.g. 3900 +
            // 250 leaves 150.
            if (CityLogic.getInt(3, state) >= 4000) {
                setIntArray0(3, CityLogic.getInt(3, state) - 4000, state);
                optimize(state);
                return true;
            }
        }

        return false;
    }
    public static void setMode(byte newMode, Frame state) {
        if (state.kind == 59) {
            state.flag = newMode;
            setIntArray0(2, 500, state);
            boolean lastState = CityLogic.checkState(state);

            if (newMode != 5) {
                // Runs one cursor step at most; mode 5 never moves the cursor.
                for (int i = 0; i < 1; i++) {
                    boolean currentState = CityLogic.checkState(state);

                    if (lastState != currentState) {
                        break;
                    }

                    moveCursor(newMode, state);
                }
            }

        } else {
            state.flag = newMode;
        }
    }
}
