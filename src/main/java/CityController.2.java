import java.util.Vector;

public final class CityController {

    public static boolean handleEvent(Node source, int event, int arg, Node node) {
        short type = node.type;
        if (type != 0) {
            if (type != 168 && type != 148) {
                if (type != 137) {
                    return false;
                }
                boolean handled;
                // Events -122 to -120 with arg 5 press or release the item; -122 is treated as a
                // release, the other two as presses.
                if (event >= -122 && event <= -120 && arg == 5) {
                    boolean pressed;
                    if (event != -122) {
                        pressed = true;
                    } else {
                        pressed = false;
                    }
                    Engine.setPressed(pressed, node);
                    handled = true;
                } else {
                    handled = false;
                }
                return handled;
            }
            boolean handled;
            if (event == -115) {
                relayout(node);
                handled = true;
            } else if (event == -128) {
                if (node.slots[7] != null) {
                    boolean highlighted;
                    if (arg != 0) {
                        highlighted = true;
                    } else {
                        highlighted = false;
                    }
                    Engine.setHighlighted(highlighted, (Node) node.slots[7]);
                    Engine.setHighlighted(highlighted, (Node) node.slots[8]);
                }
                // A highlight change updates the arrows but reports the event as not handled, so
                // it can still be handled elsewhere.
                handled = false;
            } else if (event >= -122 && event <= -120) {
                // direction keys depend on the orientation flag
                int step = 0;
                // Attribute 5 chooses the axis: when set, args 1 and 2 step -1 and +1; when not
                // set, args 3 and 4 do.
                if (getShortAttribute(5, node) != 0) {
                    if (arg == 1) {
                        step = -1;
                    } else if (arg == 2) {
                        step = 1;
                    }
                } else if (arg == 3) {
                    step = -1;
                } else if (arg == 4) {
                    step = 1;
                }
                if (step != 0) {
                    // An empty list, attribute 1 at 0 or less, swallows the direction key without
                    // moving.
                    if (getIntAttribute(1, node) <= 0) {
                        handled = true;
                    } else {
                        if (node.slots[7] != null) {
                            Node arrow;
                            // A forward step presses the slot-7 arrow and a back step presses slot
                            // 8. These are the right and left arrows set by setOwner.
                            if (step == 1) {
                                arrow = (Node) node.slots[7];
                            } else {
                                arrow = (Node) node.slots[8];
                            }
                            boolean pressed;
                            if (event != -122) {
                                pressed = true;
                            } else {
                                pressed = false;
                            }
                            Engine.setPressed(pressed, arrow);
                        }
                        // Only event -120 moves the selection; the other two key events only
                        // change how the arrow looks pressed.
                        if (event == -120) {
                            if (node.type != 148) {
                                moveSelection(step, true, node);
                            } else {
                                moveSelection(step, true, node);
                            }
                        }
                        handled = true;
                    }
                } else {
                    // look for an item bound to the pressed key
                    boolean found = false;
                    if (node.type == 148) {
                        for (int index = 0; index < getIntAttribute(1, node); index++) {
                            Node item = ((Node[]) node.slots[6])[index];
                            // An item is skipped when it is disabled while skip-disabled is set,
                            // or when its key byte in attribute 9 differs from arg. The first
                            // match is selected and pressed.
                            if (getShortAttribute(5, item) == 0 && getShortAttribute(8, node) != 0
                                    || arg != (byte) getShortAttribute(9, item)) {
                                continue;
                            }
                            selectIndex(index, true, node);
                            boolean pressed;
                            if (event != -122) {
                                pressed = true;
                            } else {
                                pressed = false;
                            }
                            Engine.setPressed(pressed, item);
                            found = true;
                            break;
                        }
                    }
                    if (found) {
                        handled = true;
                    } else {
                        handled = false;
                    }
                }
            } else {
                handled = false;
            }
            return handled;
        }
        boolean handled;
        switch (event) {
            case -119:
                setParent(null, source);
                handled = true;
                break;
            case -118:
                {
                    Node root = Engine.getRoot();
                    // Root attribute 9 picks how the previous node is found: mode 1 uses the
                    // root's slot 7, other modes use this node's slot 5. It is reset to 0 at the
                    // end.
                    byte mode = (byte) getShortAttribute(9, root);
                    Node previous;
                    if (mode == 1) {
                        previous = (Node) root.slots[7];
                    } else {
                        previous = (Node) node.slots[5];
                    }
                    Node content = null;
                    if (previous != null) {
                        // The previous node's content is carried over only when this node has none
                        // of its own.
                        if (Engine.getContent(node) == null) {
                            content = Engine.getContent(previous);
                        }
                        if (mode == 1) {
                            Engine.sendEvent(previous, -117, -1, node);
                            root.slots[7] = node;
                        } else if (mode == 2) {
                            setParent(null, previous);
                        }
                        if (content != null) {
                            setParent(content, node);
                        }
                    }
                    Engine.resetFocus(root);
                    repaint(node);
                    Engine.setShortAttribute(9, (short) 0, root);
                    handled = true;
                    break;
                }
            case -117:
                {
                    // unlink the chain from the source up to this node
                    Node next;
                    // Walks the slot-5 chain from the source up to this node, clearing each link
                    // and sending -119 with the old next node. If the node is not on the chain,
                    // this ends with a null dereference.
                    for (Node current = source; current != node; current = next) {
                        next = (Node) current.slots[5];
                        current.slots[5] = null;
                        Engine.sendEvent(current, -119, -1, next);
                    }
                    handled = true;
                    break;
                }
            case -116:
                // While a slot-5 parent exists, the node detaches and passes the event up the
                // chain. The top node becomes the root's slot-7 entry.
                if (node.slots[5] != null) {
                    setParent(null, node);
                    Engine.sendEvent(source, event, arg, (Node) node.slots[5]);
                } else {
                    Node root = Engine.getRoot();
                    Engine.sendEvent((Node) root.slots[7], -117, -1, node);
                    root.slots[7] = node;
                    Engine.setShortAttribute(9, (short) 0, root);
                    Node currentRoot = Engine.getRoot();
                    Node top = (Node) currentRoot.slots[7];
                    Node below = (Node) top.slots[5];
                    // If the new top has a node below it, mode 1 is set and -118 is sent to
                    // restore that node. Otherwise the root's slot 7 is cleared and the top is
                    // detached.
                    if (below != null) {
                        Node newRoot = Engine.getRoot();
                        Engine.setShortAttribute(9, (short) 1, newRoot);
                        repaint(newRoot);
                        Engine.sendEvent((Node) newRoot.slots[7], -118, -3, below);
                    } else {
                        repaint(currentRoot);
                        currentRoot.slots[7] = null;
                        setParent(null, top);
                    }
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    public static void setOwner(Node owner, Node node) {
        short type = node.type;
        if (type != 26) {
            if (type != 62) {
                if (type != 23) {
                    if (type != 20) {
                        if (type != 155) {
                            if (type != 92) {
                                if (type != 164) {
                                    attachDefault(owner, node);
                                    return;
                                }
                                attachDefault(owner, node);
                                Node frame = (Node) node.slots[14];
                                Engine.setBackground(new Node((Node) node.slots[13], 11), frame);
                                Node clipped = (Node) node.slots[14];
                                Engine.setClip((short) 0, (short) 0, Engine.getWidth(Engine.getContent((Node) node.slots[14])),
                                        getHeight(Engine.getContent((Node) node.slots[14])), clipped);
                                return;
                            }
                            node.slots[6] = owner;
                            setExpanded(true, node);
                            return;
                        }
                        attachDefault(owner, node);
                        Node styled = (Node) node.slots[25];
                        copyStyle(Engine.getContent(((Node[]) node.slots[26])[1]), styled);
                        setExpanded(false, (Node) node.slots[18]);
                        Node toolbar = (Node) node.slots[19];
                        Node target = (Node) node.slots[29];
                        Node buttons = (Node) toolbar.slots[1];
                        // Buttons are attached in the order 3, 2, 0, 1 before layoutButtons runs;
                        // this order may decide where each button is placed.
                        attachButton(target, ((Node[]) buttons.slots[2])[3]);
                        attachButton(target, ((Node[]) buttons.slots[2])[2]);
                        attachButton(target, ((Node[]) buttons.slots[2])[0]);
                        attachButton(target, ((Node[]) buttons.slots[2])[1]);
                        layoutButtons((Node) node.slots[19]);
                        Node panel = (Node) node.slots[18];
                        Engine.focus(panel, (Node) panel.slots[2]);
                        // Opening this panel makes the root modal.
                        setModal(true, Engine.getRoot());
                        return;
                    }
                    node.slots[3] = owner;
                    // take the first free cell of the grid
                    boolean placed = false;
                    // Rows 13 to 57 and columns 23 to 72 are scanned row by row. Stored values are
                    // offset by +4, so cell (23,13) is stored as (27,17). If no cell fits, no
                    // position is written.
                    for (int row = 13; row < 58 && !placed; row++) {
                        for (int column = 23; column < 73 && !placed; column++) {
                            if (!placed && Engine.canPlace(column, row, node)) {
                                setIntValue(0, column + 5 - 1, node);
                                setIntValue(1, row + 5 - 1, node);
                                placed = true;
                            }
                        }
                    }
                    arrange((Node) node.slots[5]);
                    if (node.param != 0) {
                        Engine.signal((byte) 0, (Node) node.slots[3]);
                    }
                    return;
                }
                // horizontal strip with an arrow at each side
                Node content = getChild(0, owner);
                Node bar = getChild(1, owner);
                Node leftArrow = getChild(0, bar);
                Node rightArrow = getChild(1, bar);
                short width = Engine.getWidth(owner);
                short height = getHeight(owner);
                short arrowWidth = Engine.getWidth(leftArrow);
                short arrowTop = Engine.getBarHeight(leftArrow);
                // Items are as wide as the owner minus both arrows and a 1-pixel gap on each side.
                // With width 100 and arrows 10 wide, each item is 78 wide.
                int itemWidth = width - 2 * arrowWidth - 2;
                setPosition((short) (arrowWidth + 1), (short) 0, content);
                Engine.setSize((short) itemWidth, height, content);
                owner.slots[7] = rightArrow;
                owner.slots[8] = leftArrow;
                owner.slots[9] = content;
                Engine.setSize(width, height, bar);
                setPosition((short) 0, (short) 0, bar);
                setPosition((short) 0, arrowTop, leftArrow);
                setPosition((short) (width - arrowWidth), arrowTop, rightArrow);
                int count = getIntAttribute(1, owner);
                int x = 0;
                for (int index = 0; index < count; index++) {
                    Node item = Engine.getItem(index, owner);
                    Engine.setSize((short) itemWidth, getHeight(item), item);
                    // Items are laid out side by side, each one itemWidth apart, and centred
                    // vertically within the content strip.
                    setPosition((short) x, (short) ((getHeight(content) - getHeight(item)) / 2), item);
                    setParent(content, item);
                    Node label = getChild(0, item);
                    Engine.setSize((short) itemWidth, getHeight(item), label);
                    x += itemWidth;
                }
                relayout(owner);
                scrollToIndex(0, owner);
                return;
            }
            attachDefault(owner, node);
            initialize(node);
            return;
        }
        node.slots[5] = owner;
    }

    public static void performAction(byte action, Node node) {
        if (node.type != 127) {
            return;
        }
        Node panel = (Node) node.slots[14];
        Node owner = Engine.getOwner(panel);
        Node document = Engine.getDocument(Engine.getOwner(panel));
        boolean finished = false;
        switch (action) {
            case 0:
                closePanels(node);
                finished = true;
                break;
            case 1:
                {
                    // The new child is stored in slot 9 before openPanel is called with that slot,
                    // so the panel can be reached from this node while it opens.
                    Node child = new Node(node, Engine.isEditing(document), 108);
                    node.slots[9] = child;
                    openPanel((Node) node.slots[9], node);
                    finished = true;
                    break;
                }
            case 2:
                closePanels(node);
                Engine.showDialog((byte) 0, null, node);
                finished = true;
                break;
            case 3:
                closePanels(node);
                Engine.showDialog((byte) 1, Engine.getSelection(document), node);
                finished = true;
                break;
            case 4:
                {
                    Node model = getModel(getView((Node) node.slots[14]));
                    model.param = Engine.computeState(model);
                    break;
                }
            case 5:
                // Action 5 runs action 4 first, so the model state is recomputed before slot 17 is
                // removed and disposed.
                performAction((byte) 4, node);
                Engine.removeChild((Node) node.slots[17], node);
                Engine.dispose((Node) node.slots[17]);
                node.slots[17] = null;
                finished = true;
                break;
            case 6:
                finishAction(node);
                break;
            case 7:
                Engine.closeDialogs(node);
                // Action 7 closes dialogs and then reopens through action 1, which also finishes
                // the action.
                performAction((byte) 1, node);
                break;
            case 8:
                {
                    if (Engine.isEditing(document)) {
                        Node grid = getGrid(getView(panel));
                        Node cursor = Engine.getCursor(grid);
                        if (hasSelection(cursor)) {
                            Node selection = Engine.getSelection(document);
                            int cellX = Engine.getCellX(selection);
                            int cellY = getCellY(selection);
                            clearSelection(grid);
                            placeItem(getSelectedKind(Engine.getCursor(grid)), cellX, cellY, grid);
                            cursor.status = 0;
                            Engine.reload(cursor);
                            Node placed = findAt(cellX, cellY, owner);
                            document.slots[2] = placed;
                            setIntValue(0, Engine.getCellX((Node) document.slots[2]), document);
                            setIntValue(1, getCellY((Node) document.slots[2]), document);
                        }
                        break;
                    }
                    // Outside edit mode, the marker is cleared and moved to the first free area
                    // within size by size cells of its position. The search scans dx before dy.
                    Node marker = (Node) owner.slots[5];
                    marker.slots[2] = null;
                    marker.param = 1;
                    // search the nearest free area starting at the marker's position
                    int dy = 0;
                    int size = Engine.getSize(marker);
                    int dx;
                    boolean free;
                    do {
                        dx = 0;
                        do {
                            Node area = (Node) marker.slots[1];
                            free = Engine.isAreaFree(Engine.getIntValue(0, marker) + dx, Engine.getIntValue(1, marker) + dy, size, area);
                        } while (!free && ++dx < size);
                    } while (!free && ++dy < size);
                    setIntValue(0, Engine.getIntValue(0, marker) + dx, marker);
                    setIntValue(1, Engine.getIntValue(1, marker) + dy, marker);
                    Engine.setDirty(false, node);
                    break;
                }
            case 9:
                Engine.closeDialogs(node);
                finished = true;
                break;
            case 10:
            case 11:
            case 12:
                {
                    closePanels(node);
                    int kind;
                    // Actions 10, 11 and 12 map to kinds 2, 0 and 1. The default of 3 cannot be
                    // reached from this case.
                    switch (action) {
                        case 10:
                            kind = 2;
                            break;
                        case 11:
                            kind = 0;
                            break;
                        case 12:
                            kind = 1;
                            break;
                        default:
                            kind = 3;
                            break;
                    }
                    Node child = new Node(node, (byte) kind, 139);
                    node.slots[16] = child;
                    openPanel((Node) node.slots[16], node);
                    finished = true;
                    break;
                }
            default:
                break;
        }
        // Only actions that set finished call finishAction here; action 6 calls it directly.
        if (finished) {
            finishAction(node);
        }
    }

    private static Node loadResource(int id, byte variant, Node node) {
        int[] dependencies = new int[9];
        int count = collectDependencies(id, dependencies, node);
        Node cache = ((Node[]) node.slots[2])[0];
        Node resource;
        // Each id is created once per cache. Later calls reuse the cached node but still re-link
        // its dependencies and may queue its load.
        if ((resource = ((Node[]) cache.slots[1])[id]) == null) {
            Node source = (Node) node.slots[1];
            int index;
            // maps the resource id to its index in the source
            switch (id) {
                case 0:
                    index = 0;
                    break;
                case 1:
                    index = 21;
                    break;
                case 2:
                    index = 20;
                    break;
                case 3:
                    index = 22;
                    break;
                case 4:
                    index = 27;
                    break;
                case 5:
                    index = 26;
                    break;
                case 6:
                    index = 23;
                    break;
                case 7:
                    index = 24;
                    break;
                case 9:
                    switch (variant) {
                        case 2:
                            index = 0;
                            break;
                        default:
                            index = 1;
                            break;
                    }
                    break;
                case 10:
                    index = 16;
                    break;
                case 11:
                    index = 14;
                    break;
                case 12:
                    index = 17;
                    break;
                case 13:
                    index = 2;
                    break;
                case 14:
                    index = 9;
                    break;
                case 15:
                    index = 10;
                    break;
                case 16:
                    index = 18;
                    break;
                case 17:
                    index = 11;
                    break;
                case 18:
                    index = 15;
                    break;
                case 19:
                    index = 13;
                    break;
                case 20:
                    index = 12;
                    break;
                case 21:
                    index = 3;
                    break;
                case 22:
                    index = 7;
                    break;
                case 23:
                    index = 19;
                    break;
                case 24:
                    index = 8;
                    break;
                case 25:
                    index = 5;
                    break;
                case 26:
                    index = 6;
                    break;
                case 27:
                    index = 4;
                    break;
                case 28:
                    index = 28;
                    break;
                case 29:
                    index = 29;
                    break;
                case 30:
                    index = 30;
                    break;
                case 31:
                    index = 31;
                    break;
                default:
                    // The range 8..8 only matches id 8, which maps to index 25. Any other unlisted
                    // id maps to 0.
                    if (id >= 8 && id <= 8) {
                        index = 25 + id - 8;
                        break;
                    }
                    index = 0;
                    break;
            }
            Node created = new Node(116);
            created.slots[1] = source;
            created.param = (short) index;
            resource = created;
            registerResource(created, id, cache);
            setIntValue(5, count, created);
            // The child array size comes from attribute 5, which was just set to the dependency
            // count, so it has one slot per collected dependency.
            Node[] children = new Node[Engine.getIntValue(5, created)];
            created.slots[3] = children;
        }
        // Dependencies are loaded recursively with the same variant. A dependency cycle in
        // collectDependencies would recurse without end.
        for (int i = 0; i < count; i++) {
            Node dependency = loadResource(dependencies[i], variant, node);
            ((Node[]) resource.slots[3])[i] = dependency;
        }
        if (!Engine.isLoaded(resource) && !isCached(resource)) {
            boolean deferred;
            // A node status of 0 queues the resource on the loader's queue; any other status loads
            // it at once. Both paths set status 1 first.
            if (node.status == 0) {
                deferred = true;
            } else {
                deferred = false;
            }
            // Under low memory, a collection is requested before another resource is loaded or
            // queued.
            if (Engine.lowMemory) {
                Runtime.getRuntime().gc();
            }
            if (deferred) {
                Vector queue = (Vector) Engine.loader.slots[4];
                resource.status = 1;
                queue.addElement(resource);
            } else {
                resource.status = 1;
                Engine.load(resource);
            }
        }
        // releaseResource runs on every path, including cache hits.
        releaseResource(id, node);
        return resource;
    }

    private static void clampScroll(Node node) {
        short[] rect = Engine.copyRect(Engine.getBounds(getChild(0, (Node) node.slots[7])));
        short width = Engine.getWidth((Node) node.slots[7]);
        short height = getHeight((Node) node.slots[7]);
        if (getShortAttribute(5, node) != 0) {
            // wrapping mode: move the content back into view
            while ((short) (rect[0] + rect[2] - 1) <= 0) {
                offsetRect(width + rect[2], 0, rect);
            }
            // A span starting at or beyond the width is fully off the right edge and moves back by
            // the same amount. With width 100 and span width 40, x 120 becomes -20.
            while (rect[0] >= width) {
                offsetRect(-width - rect[2], 0, rect);
            }
            while ((short) (rect[1] + rect[3] - 1) <= 0) {
                offsetRect(0, height + rect[3], rect);
            }
            while (rect[1] >= height) {
                offsetRect(0, -height - rect[3], rect);
            }
        } else {
            boolean stoppedX;
            if (getVelocity(0, node) == 0) {
                stoppedX = true;
            } else {
                stoppedX = false;
            }
            boolean stoppedY;
            if (getVelocity(1, node) == 0) {
                stoppedY = true;
            } else {
                stoppedY = false;
            }
            // Non-wrapping mode keeps the content covering the viewport, so the right edge is
            // pulled back to the viewport's right edge.
            if (rect[0] + rect[2] < width) {
                rect[0] = (short) (width - rect[2]);
                // An axis counts as stopped after clamping unless it was already moving away from
                // the edge it hit. This stops a fling that pushes into the bound.
                if (!stoppedX && getVelocity(0, node) > 0) {
                    stoppedX = false;
                } else {
                    stoppedX = true;
                }
            }
            // Clamping the left edge to 0 runs after the right-edge clamp, so content narrower
            // than the viewport ends up at x 0.
            if (rect[0] > 0) {
                rect[0] = 0;
                if (!stoppedX && getVelocity(0, node) < 0) {
                    stoppedX = false;
                } else {
                    stoppedX = true;
                }
            }
            if (rect[1] + rect[3] < height) {
                rect[1] = (short) (height - rect[3]);
                if (!stoppedY && getVelocity(1, node) > 0) {
                    stoppedY = false;
                } else {
                    stoppedY = true;
                }
            }
            if (rect[1] > 0) {
                rect[1] = 0;
                if (!stoppedY && getVelocity(1, node) < 0) {
                    stoppedY = false;
                } else {
                    stoppedY = true;
                }
            }
            // Scrolling stops only when both axes are stopped; one axis still moving keeps the
            // scroll alive.
            if (stoppedX && stoppedY) {
                stopScrolling(node);
            }
        }
        setRect(rect, getChild(0, (Node) node.slots[7]));
    }

    private static void moveSelection(int step, boolean apply, Node node) {
        if (node.type != 148) {
            // scrolling list: find the next focusable item beyond the visible area
            int target = -1;
            short[] offset = new short[2];
            Node[] items = (Node[]) node.slots[6];
            if (step == 1) {
                for (int i = 0; i < getIntAttribute(1, node); i++) {
                    Engine.measureOffset(offset, items[i], true, (Node) node.slots[9]);
                    // Going forward, the first item with a positive vertical offset is picked.
                    // Going back, the loop runs from the end and picks the last item with a
                    // negative offset.
                    if (offset[1] > 0 && isFocusable(items[i])) {
                        target = i;
                        break;
                    }
                }
            } else {
                for (int i = getIntAttribute(1, node) - 1; i >= 0; i--) {
                    Engine.measureOffset(offset, items[i], false, (Node) node.slots[9]);
                    if (offset[1] < 0 && isFocusable(items[i])) {
                        target = i;
                        break;
                    }
                }
            }
            if (target >= 0) {
                Node item = items[target];
                // Type-150 text items scroll by one line, line height plus spacing, in the step's
                // direction, instead of jumping the whole item into view.
                if (item instanceof Node && isKindOf(item.type, (short) 150)) {
                    TextBlock text = (TextBlock) items[target].slots[3];
                    Node content = (Node) node.slots[9];
                    int spacing = getLineSpacing(text);
                    scrollBy((short) 0, (short) (step * (text.lineHeight + spacing)), content);
                } else {
                    Node content = (Node) node.slots[9];
                    Node targetItem = items[target];
                    boolean forward;
                    if (step == 1) {
                        forward = true;
                    } else {
                        forward = false;
                    }
                    Engine.scrollIntoView(targetItem, forward, content);
                }
                Engine.invalidate(node);
                Engine.sendEvent(node, -112, 0, node);
            }
            return;
        }
        int current = getIntAttribute(2, node);
        int index = current;
        int count = getIntAttribute(1, node);
        short wrap = getShortAttribute(7, node);
        short skipDisabled = getShortAttribute(8, node);
        // The loop steps at least once, then keeps stepping past items whose attribute 5 is 0
        // while skipDisabled is set.
        do {
            index += step;
            int unwrapped = index;
            // Stepping before 0 goes to the last index, and stepping past the end goes to 0. The
            // wrap flag then decides whether this is allowed.
            if (index < 0) {
                index = count - 1;
            }
            if (index >= count) {
                index = 0;
            }
            if (wrap != 0) {
                // With wrap on, coming back to the start index ends the loop, so a list with no
                // enabled item cannot loop forever.
                if (index == current) {
                    break;
                }
            } else if (index != unwrapped) {
                // no wrapping: stay at the edge
                index = unwrapped - step;
                if (skipDisabled != 0 && getShortAttribute(5, ((Node[]) node.slots[6])[index]) == 0) {
                    index = getIntAttribute(2, node);
                }
                break;
            }
        } while (skipDisabled != 0 && getShortAttribute(5, ((Node[]) node.slots[6])[index]) == 0);
        if (apply) {
            // Attribute 3 is copied into attribute 2 first, so selectIndex sees that value as the
            // current index.
            if (getIntAttribute(3, node) != getIntAttribute(2, node)) {
                setIntAttribute(2, getIntAttribute(3, node), node);
            }
            selectIndex(index, true, node);
            Engine.sendEvent(node, -112, 0, node);
            return;
        }
        // Without apply, only the index is stored; no selection change or -112 event is sent.
        setIntAttribute(2, index, node);
    }
}
