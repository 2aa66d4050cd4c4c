import java.util.Vector;

public final class CityLogic {
	public static boolean enabled = true;
	public static Renderer display;
	public static simcitysocieties city;
	public static Object lock;
	public static boolean dirty;
	public static Frame currentCity;
	public static Frame hoveredEntity;
	public static Frame active;
	public static boolean dirty2;
	public static Vector affectedCells;
	
	public static void buildLayout(final Frame lc) {
	        if ((Frame)lc.slots[1] != null && CityLogic.getValueAt(0, lc) > 0) {
	            if ((Frame)lc.slots[5] != null) {
	                final Frame lc2 = (Frame)lc.slots[1];
	                final Frame lc3 = (Frame)lc.slots[5];
	                final Frame2 frame2 = (Frame2)lc.slots[2];
	                final Frame lc4 = ((Frame[])lc2.slots[0])[0];
	                // Only a kind-28 child is rebuilt. Any other kind leaves the layout unchanged.
	                if (lc4.kind != 28) {
	                    return;
	                }
	                final Frame lc5 = new Frame(CityLogic.getChildCopy(lc4), 55);
	                CityLogic.initRect((short)4, (short)5, (short)86, (short)12, lc5);
	                CityLogic.setFrameIndex(1, (short)1, lc5);
	                CityController.clearRefs(lc4);
	                final Frame lc6 = new Frame(lc5, frame2, lc3, (short)0, (short)0, (short)86, (short)12, (byte)1);
	                lc4.slots[5] = lc6;
	                CityController.rebuildRegion((Frame)lc4.slots[5], lc4);
	                return;
	            }
	            else {
	                final Frame lc7 = (Frame)lc.slots[1];
	                final Frame[] array = (Frame[])lc.slots[6];
	                final int value = CityLogic.getValueAt(0, lc);
	                final Frame2 frame3 = (Frame2)lc.slots[2];
	                final Frame lc8 = (Frame)lc.slots[4];
	                final int value2 = CityLogic.getValueAt(1, lc);
	                final Frame lc9 = ((Frame[])lc7.slots[0])[0];
	                if (lc9.kind != 28) {
	                    return;
	                }
	                CityController.clearRefs(lc9);
	                lc9.slots[4] = lc8;
	                final Frame lc10 = (Frame)lc9.slots[4];
	                CityController.setIntArray5(0, value, lc10);
	                // The new child array is sized from index 0 just after it was set to value,
	                // while index 1 still holds the old count.
	                final Frame[] array2 = new Frame[CityController.getIntArray5(0, lc10)];
	                int n;
	                // Only min(new count, old count) entries are copied, so shrinking drops the
	                // tail and growing leaves the new places null until the loop below fills them.
	                if (CityController.getIntArray5(0, lc10) < CityController.getIntArray5(1, lc10)) {
	                    n = CityController.getIntArray5(0, lc10);
	                }
	                else {
	                    n = CityController.getIntArray5(1, lc10);
	                }
	                // keep the entries that fit into the resized child list
	                for (int i = 0; i < n; ++i) {
	                    array2[i] = ((Frame[])lc10.slots[6])[i];
	                }
	                lc10.slots[6] = array2;
	                // Index 1 is brought up to the new count only after the copy, because the copy
	                // needs the old count from it.
	                CityController.setIntArray5(1, value, (Frame)lc9.slots[4]);
	                for (int j = 0; j < value; ++j) {
	                    final Frame lc11 = new Frame(137);
	                    CityLogic.setActiveState(true, lc11);
	                    CityLogic.setDimensions((short)60, (short)12, lc11);
	                    CityController.setByteField8((byte)value2, lc11);
	                    CityLogic.setFrameIndex(2, (short)3, lc11);
	                    final Frame lc12 = new Frame(lc11, 55);
	                    CityLogic.initRect((short)0, (short)0, (short)60, (short)12, lc12);
	                    CityLogic.setFrameIndex(1, (short)1, lc12);
	                    new Frame(lc12, frame3, new Frame(array[j], 11), (short)0, (short)0, (short)60, (short)12, (byte)1);
	                    setChild(j, lc11, (Frame)lc9.slots[4]);
	                }
	                CityController.visitNode((Frame)lc9.slots[4], new Frame(23));
	            }
	        }
	    }
	public static void updateState(final byte level, final Frame lc) {
        lc.level = level;
        switch (level) {
            case 0: {
                return;
            }
            case 1: {
                final Frame slot3 = (Frame)lc.slots[3];
                final Frame currentRoot = currentRoot();
                if (slot3.flag == 0) {
                    final short n = ((Frame[])currentRoot.slots[13])[4].flag;
                    if (n != 0 || randomInRange((short)1, (short)100) <= 20) {
                        int n2;
                        if (n != 0) {
                            n2 = 100;
                        }
                        else {
                            n2 = 50;
                        }
                        // When the slot-13 flag is set, the counter is forced to -1 so the pick
                        // below can happen at once, and the pick chance becomes 100% instead of
                        // 50%.
                        CityController.setIntArray0(0, (n != 0) ? -1 : CityLogic.getValueAt(0, slot3), slot3);
                        if (CityLogic.getValueAt(1, slot3) > 0 && CityLogic.getValueAt(0, slot3) <= 0 && randomInRange((short)1, (short)100) <= n2) {
                            slot3.flag = 1;
                            // Picks a random entry from the first getValueAt(1) bytes and then
                            // lowers that count by one.
                            int randomInRange = randomInRange((short)0, (short)(CityLogic.getValueAt(1, slot3) - 1));
                            final byte chosen = ((byte[])slot3.slots[1])[randomInRange];
                            int i = randomInRange + 1;
                            for (; randomInRange < 0; randomInRange++) {
                                ((byte[])slot3.slots[1])[randomInRange] = ((byte[])slot3.slots[1])[i++];
                            }
                            ((byte[])slot3.slots[1])[0] = 2;
                            CityController.setIntArray0(1, CityLogic.getValueAt(1, slot3) - 1, slot3);
                            slot3.level = chosen;
                        }
                        else {
                            slot3.level = (byte)randomInRange((short)0, (short)0);
                        }
                    }
                }
                else {
                    slot3.flag = 0;
                    // Level 2 means nothing is pending, so no disaster frame is created for it.
                    // Any other level is started as a disaster and remembered in mode before the
                    // level is reset to 2.
                    if ((byte)slot3.level != 2) {
                        final Frame disaster = new Frame((byte)slot3.level, 83);
                        slot3.slots[2] = disaster;
                        CityLogic.updateDisaster((Frame)slot3.slots[2]);
                        slot3.mode = (byte)slot3.level;
                        slot3.level = 2;
                    }
                    CityController.getChild2c(CityController.getChild16(currentRoot())).flag = 1;
                    CityController.setIntArray0(0, 7, slot3);
                }
                // Both active branches end by dropping back to level 0 once their step is done.
                CityLogic.updateState((byte)0, lc);
                return;
            }
            case 2: {
                CityLogic.updateState((byte)0, lc);
                break;
            }
        }
    }
	public static void processRoute(final Link lg) {
	        final byte routeType;
	        if (lg.source == null) {
	            routeType = 4;
	        }
	        else {
	            routeType = CityLogic.getRouteType(lg.source);
	        }
	        final boolean b = routeType == 2;
	        int n;
	        if (lg.target != null) {
	        	if(CityController.testBit(24, lg.owner))
	        		n = 1;
	        	else
	        		n = 2;
	        }
	        else {
	            n = 3;
	        }
	        // The number of attempts is a base of 1-3, set by the link's ends, plus a level looked
	        // up from the city state.
	        final int n2 = n + lookupLevel((byte)6, CityLogic.getFirstChild(CityController.getChild2c(CityController.getChild16(currentRoot()))));
	        Frame processed = null;
	        for (int i = 0; i < n2; ++i) {
	            Frame lc2 = null;
	            final Frame nextNode = getNextNode(CityController.getChild2b(CityController.getChild2c(CityController.getChild16(currentRoot()))));
	            int n3 = 0;
	            if (((short[])nextNode.slots[4])[1] > 0) {
	                // Random start index, so the same first free candidate is not always picked.
	                // The modulo in the scan wraps it round to cover every candidate exactly once.
	                n3 = randomInRange((short)0, (short)(((short[])nextNode.slots[4])[1] - 1));
	            }
	            // scan the candidates starting at a random offset
	            for (int j = 0; j < ((short[])nextNode.slots[4])[1]; ++j) {
	                final Frame lc3 = ((Frame[][])nextNode.slots[3])[1][(j + n3) % ((short[])nextNode.slots[4])[1]];
	                // A candidate qualifies when its first short is 0, it is open, its count is
	                // under its cost, and, unless the source route type is 2, its own route type
	                // is not 2.
	                if (((short[])lc3.slots[4])[0] == 0 && isOpen(lc3) && (b || 2 != CityLogic.getRouteType(lc3)) && CityController.getCountValue(lc3) < CityController.getCost(lc3)) {
	                    lc2 = lc3;
	                    break;
	                }
	            }
	            final Frame lc4 = lc2;
	            if (lc2 == null) {
	                continue;
	            }
	            // The first candidate taken heads a chain built through slot 5. Each later one is
	            // linked in right after the head, so clearStats receives the whole chain once.
	            if (processed == null) {
	                processed = lc2;
	                CityController.resetCounter(lc2);
	            }
	            else {
	                CityController.resetCounter(lc2);
	                lc2.slots[5] = (Frame)processed.slots[5];
	                processed.slots[5] = lc2;
	            }
	            final int computeScore = computeScore(lc4);
	            if (isBlocked(lc4)) {
	                final byte b2 = (byte)computeScore;
	                // 16.16 fixed-point factor: 3/4, 1/2 or 1/4 of the amount
	                int n4;
	                if (1 == b2) {
	                    n4 = 49152;
	                }
	                else if (2 == b2) {
	                    n4 = 32768;
	                }
	                else if (3 == b2) {
	                    n4 = 16384;
	                }
	                else {
	                    n4 = 0;
	                }
	                // The amount is scaled in 16.16 fixed point. Example: amount 200 with score 2
	                // gives 32768*200>>16 = 100. Any other score sets the amount to 0. Large
	                // amounts can overflow the int product before the shift.
	                lg.amount = n4 * lg.amount >> 16;
	                int n5;
	                if (lg.target != null) {
	                    n5 = 1;
	                }
	                else {
	                    n5 = 0;
	                }
	                if (n5 == 0) {
	                    CityController.dispatchLink(lg);
	                }
	                if (lg.source == null) {
	                	refreshLink(lg);
	                }
	            }
	            else {
	                adjustValue(computeScore, lg);
	            }
	        }
	        if (processed != null) {
	            CityController.clearStats(processed);
	        }
	        
	    }
	private static boolean isTriggered(final Frame lc, final int n, final int n2, final Frame lc2) {
	        switch (lc2.kind) {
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
	                return isTriggered(lc, n, n2, (Frame)lc2.slots[5]);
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
	                return handleAction(lc, n, n2, lc2);
	            }
	            case 35: {
	                // The rule in slot 10 is tried first, and the generic action runs only if
	                // there is no rule or it does not apply.
	                if ((Frame)lc2.slots[10] != null && CityController.tryApplyRule(lc, n, n2, (Frame)lc2.slots[10]) || handleAction(lc, n, n2, lc2)) {
	                    return true;
	                }
	                return false;
	            }
	            case 88:
	            case 144: {
	                if ((Frame)lc2.slots[9] != null && CityController.tryApplyRule(lc, n, n2, (Frame)lc2.slots[9]) || handleAction(lc, n, n2, lc2)) {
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
	                if (isTriggered(lc, n, n2, (Frame)lc2.slots[5])) {
	                    return true;
	                }
	                return false;
	            }
	            case 123: {
	                boolean b = false;
	                // Only the -110 code on this kind closes the application.
	                if (n == -110) {
	                    CityController.resetSlot7();
	                	CityController.exitApp(city);
	                    b = true;
	                }
	                return b;
	            }
	            case 169: {
	                if ((Frame)lc2.slots[9] != null && CityController.tryApplyRule(lc, n, n2, (Frame)lc2.slots[9]) || handleAction(lc, n, n2, lc2)) {
	                    return true;
	                }
	                return false;
	            }
	            case 121: {
	                if (n == -127 && 1 == n2 && CityController.isEnabled(lc2) && isFlagged(lc2)) {
	                    final int intArray5 = CityController.getIntArray5(2, (Frame)getParentNode(lc2).slots[18]);
	                    final short n5 = ((short[])((Frame)lc2.slots[4]).slots[1])[intArray5];
	                    final Frame lc4 = (Frame)lc2.slots[6];
	                    if (!CityController.isNonZero(lc4)) {
	                        final byte byteC = CityController.getByteC(lc4);
	                        ((int[])getSiblingNode(currentRoot()).slots[9])[byteC] = intArray5;
	                    }
	                    if (n5 != ((short[])lc2.slots[3])[0]) {
	                        CityController.showUnit(n5, lc2);
	                    }
	                    int n6 = 0;
	                }
	                return false;
	            }
	        }
	    }
    public static boolean handleEvent(final int n, final Frame lc) {
        boolean b = true;
        final Frame doPermute = (Frame)lc.slots[1];
        // Code -97 is handled only here. Every other code first goes to the screen switch and
        // then, if still unhandled, to the root-level commands.
        if (n == -97) {
            final Frame child = CityController.getChild2(doPermute);
            if (child != null) {
            	CityController.disposeNode(child);
            }
            boolean b2 = false;
            final Frame lc2 = (Frame)lc.slots[1];
            final Frame child2 = CityController.getChild2(lc2);
            if (child2 != null && getKindCode(child2) == 22) {
                appendChild(CityController.createScreen(-11, lc), lc2);
                b2 = true;
            }
            if (b2) {
            	CityController.attachChild(CityController.getChild2(doPermute), (Frame)lc.slots[2]);
            }
        }
        else {
            b = false;
        }
        boolean b3 = b;
        if (!b) {
            boolean handled = true;
            final Frame doPermute2 = (Frame)lc.slots[1];
            switch (n) {
                case -106: {
                	refreshChild(lc);
                    break;
                }
                case -105: {
                    // The list ends at 0, so a zero screen id must stay last.
                    final int[] array = { -9, -8, 2, -5, 0 };
                    int n2 = 0;
                    while (array[n2] != 0) {
                        final Frame screen = CityController.createScreen(array[n2], lc);
                        if (screen != null) {
                        	appendChild(screen, (Frame)lc.slots[1]);
                        }
                        ++n2;
                    }
                	CityController.attachChild(CityController.getChild2((Frame)lc.slots[1]), (Frame)lc.slots[2]);
                    break;
                }
                case -104: {
                    // Removes at least one child, then keeps removing until none are left, before
                    // the new screen is loaded.
                    do {
                    	removeLast(doPermute2);
                    } while (CityController.getChild2(doPermute2) != null);
                    CityController.copyState(CityController.createScreen(-10, lc), lc);
                    break;
                }
                case -103: {
                    do {
                    	removeLast(doPermute2);
                    } while (CityController.getChild2(doPermute2) != null);
                    CityController.copyState(CityController.createScreen(-9, lc), lc);
                    break;
                }
                case -101: {
                    final Frame child3 = CityController.getChild2((Frame)lc.slots[1]);
                    if (child3 != null) {
                    	CityController.attachChild(child3, (Frame)lc.slots[2]);
                    }
                    break;
                }
                case -96: {
                	refreshChild(lc);
                    break;
                }
                default: {
                    final Frame screen2 = CityController.createScreen(n, lc);
                    if (screen2 != null) {
                    	CityController.copyState(screen2, lc);
                        break;
                    }
                    handled = false;
                    break;
                }
            }
            b3 = handled;
        }
        if (!b3) {
            final Frame currentRoot = currentRoot();
            final Frame child5 = CityController.getChild16(currentRoot);
            final Frame child6 = CityController.getChild22(currentRoot);
            boolean handled = true;
            switch (n) {
                case -99: {
                	CityController.updateTimer(currentRoot);
                	CityController.handleCommand(-103, lc);
                    break;
                }
                case -95: {
                    if (getCountOf((Frame)currentRoot.slots[10]) == 1 && child5 != null) {
                    	applySelection(child5);
                    }
                	CityController.resetSlot7();
                	CityController.exitApp(city);
                    break;
                }
                case -94: {
                	setActiveRecursive(false, child6);
                    break;
                }
                case -93: {
                	setActiveRecursive(true, child6);
                    break;
                }
                case -84: {
                	setHidden(false, child6);
                    break;
                }
                case -83: {
                	setHidden(true, child6);
                    break;
                }
                default: {
                    handled = false;
                    break;
                }
            }
            b3 = handled;
        }
        return b3;
    }
	private static void updateStats(final Frame lc) {
        int n = 0;
        for (int i = 0; i <= 4; ++i) {
            final int computeScoreByte = computeScoreByte((byte)i, CityController.getChild2c(CityController.getChild16(currentRoot())));
            if (computeScoreByte != ((int[])lc.slots[3])[i]) {
                final Frame lc2 = (Frame)lc.slots[1];
                CityController.moveCursor((byte)i, pickChildAt(((Frame[])lc2.slots[9])[0], computeScoreByte), lc2);
                ((int[])lc.slots[3])[i] = computeScoreByte;
                n = 1;
            }
        }
        if (n != 0) {
        	CityController.deactivate(lc);
        }
        n = 0;
        final Frame child2c = CityController.getChild2c(CityController.getChild16(currentRoot()));
        final int computeScoreByte2 = computeScoreByte((byte)5, child2c);
        final int n2 = (computeScoreByte2 != ((int[])lc.slots[3])[5]) ? 1 : 0;
        if (n2 != 0) {
        	CityController.initArray(computeScoreByte2, (Frame)lc.slots[1]);
            ((int[])lc.slots[3])[5] = computeScoreByte2;
        }
        final int computeScoreByte3 = computeScoreByte((byte)6, child2c);
        if (n2 != 0 || computeScoreByte3 != ((int[])lc.slots[3])[6]) {
            final Frame lc2 = (Frame)lc.slots[1];
            // Guards against dividing by zero when the slot-5 score is 0.
            final int n3 = (computeScoreByte2 == 0) ? 0 : (computeScoreByte3 / computeScoreByte2);
            CityController.moveCursor(CityController.getIntArray6(3, lc2), pickChildAt(((Frame[])lc2.slots[9])[1], n3), lc2);
            ((int[])lc.slots[3])[6] = computeScoreByte3;
            n = 1;
        }
        for (int j = 7; j <= 9; ++j) {
            final int computeScoreByte4 = computeScoreByte((byte)j, child2c);
            // These values are also resent when the slot-5 score changed or is 0, and they are
            // shown as 0 unless that score is positive.
            if (n2 != 0 || computeScoreByte4 != ((int[])lc.slots[3])[j] || computeScoreByte2 == 0) {
                if (computeScoreByte2 > 0) {
                	CityController.queueMessage((byte)(j - 5), computeScoreByte4, (Frame)lc.slots[1]);
                }
                else {
                	CityController.queueMessage((byte)(j - 5), 0, (Frame)lc.slots[1]);
                }
                ((int[])lc.slots[3])[j] = computeScoreByte4;
                n = 1;
            }
        }
        if (n != 0) {
        	CityController.deactivate(lc);
        }
        int intArray6 = getValueAt(1, CityController.findLeaf(CityController.getChild2c(CityController.getChild16(currentRoot()))));
        // The value is clamped to the range -100..100 before it is compared and stored.
        if (intArray6 < -100) {
            intArray6 = -100;
        }
        else if (intArray6 > 100) {
            intArray6 = 100;
        }
        if (intArray6 != CityLogic.getValueAt(0, lc)) {
        	CityLogic.updateSlot(intArray6, (Frame)lc.slots[1]);
        	CityController.setIntArray0(0, intArray6, lc);
        	CityController.deactivate(lc);
        }
    }
	public static void resume(final Frame lc) {
	    final Frame lc2 = (Frame)lc.slots[1];
	    CityController.initTable(lc2);
	    
	    final Frame lc3 = (Frame)lc2.slots[0];
	    if ((byte)lc.flag == 1) {
	        CityLogic.seekTo(((int[])lc2.slots[2])[lc.mode], lc3);
	    }
	    lc.slots[2] = lc3;
	    if ((byte)lc.flag == 1) {
	        int n;
	        if (CityController.isReady(lc)) {
	            n = 2;
	        }
	        else {
	            n = 3;
	        }
	        lc.flag = (short)n;
	    }
	    int intArray5 = 0;
	    // Flags act as steps that run in order (1→2/3, 3→4, 4→6), and each finished step moves the
	    // flag on so the next one runs on the same call.
	    if ((byte)lc.flag == 3) {
	        final int readInt2 = CityController.readInt2(lc);
	        for (int i = 0; i < readInt2; ++i) {
	        	advanceEntry(lc);
	        }
	        intArray5 = CityController.readInt2(lc);
	        CityController.setIntArray0(3, intArray5, lc);
	        lc.slots[4] = new Object[intArray5];
	        CityController.setIntArray0(4, CityController.readInt2(lc), lc);
	        lc.slots[5] = new Object[CityLogic.getValueAt(4, lc)];
	        CityController.setIntArray0(2, 0, lc);
	        CityController.setIntArray0(0, 0, lc);
	        lc.flag = 4;
	    }
	    if ((byte)lc.flag == 4) {
	        // The loop goes on from the index saved in value 0, so a read that was cut short can
	        // continue. intArray5 is set only in the flag-3 step, so when this step starts at flag
	        // 4 the loop does nothing.
	        while (CityLogic.getValueAt(0, lc) < intArray5) {
	            ((Object[])lc.slots[4])[CityLogic.getValueAt(0, lc)] = CityController.readValue((byte)0, true, true, lc);
	            CityController.setIntArray0(0, CityLogic.getValueAt(0, lc) + 1, lc);
	        }
	        CityController.setIntArray0(1, 0, lc);
	        lc.slots[5] = null;
	        lc.flag = 6;
	    }
	    lc.slots[2] = null;
	    if (CityLogic.dirty2) {
	        Runtime.getRuntime().gc();
	    }
	}
	
	public static void centerOn(final int n, final int n2, final int n3, final boolean b, final Frame lc) {
        final int n4 = CityController.packCoords(n - (n3 - 1), n2 + 1);
        final int n5 = packCoordsB(n - (n3 - 1), n2 - n3 + 1);
        final int n6 = CityController.packCoords(n + 1, n2 - n3 + 1);
        final int n7 = packCoordsB(n + 1, n2 + 1);
        // Pixel point midway between the two horizontal corners, moved left by 64 and shifted into
        // 16.16 fixed point, so it is the view offset that centres the area. Example: n4=100,
        // n6=200 gives (150-64)<<16.
        final int n8 = n4 + (n6 - n4) / 2 - 64 << 16;
        // Same for the vertical corners, shifted up by a further 31+12 pixels and stored in 16.16
        // fixed point like n8.
        final int n9 = n5 + (n7 - n5) / 2 - 31 - 12 << 16;
        // only scroll when the area is not already well inside the visible region
        boolean b2;
        // Only a kind-80 frame can skip scrolling. Any other kind always scrolls.
        if (lc.kind != 80) {
            b2 = true;
        }
        else if (n6 - CityController.getOffsetX(lc) < 124 && n4 - CityController.getOffsetX(lc) > 4
                && n7 - CityController.getOffsetY(lc) < CityController.getBottomEdge((Frame)lc.slots[1]) - 4
                && n5 - CityController.getOffsetY(lc) > getTopEdge((Frame)lc.slots[1]) + 4) {
            b2 = false;
        }
        else {
            b2 = true;
        }
        // With b set the offset jumps straight to the centred position and the visibility test is
        // ignored.
        if (b) {
        	CityController.setIntArray0(0, n8, lc);
        	CityController.setIntArray0(1, n9, lc);
            return;
        }
        if (b2) {
        	// A non-immediate scroll only moves the target halfway from the current offset.
        	// Example: current 0, goal 100<<16 gives a target of 50<<16. Mode 1 then carries the
        	// movement on.
        	CityController.setIntArray0(2, CityLogic.getValueAt(0, lc) + (n8 - CityLogic.getValueAt(0, lc) >> 1), lc);
        	CityController.setIntArray0(3, CityLogic.getValueAt(1, lc) + (n9 - CityLogic.getValueAt(1, lc) >> 1), lc);
        	CityController.setMode((byte)1, lc);
        }
    }
	
	private static void layoutSlots(final Frame lc, final Frame lc2, final boolean b, final Frame lc3) {
        final Frame lc4 = CityController.getSection(0, lc);
        final Frame footer = CityController.getSection(1, lc);
        final Frame lc5 = ((Frame[])lc.slots[6])[0];
        CityController.initWith(lc4, lc5);
        CityLogic.attachChild(lc2, lc5);
        CityLogic.setDimensions(getLeftEdge(lc), CityController.getShortE(lc), lc5);
        if (lc3.kind != 136) {
            final short leftEdge = getLeftEdge(lc);
            final short shortE = CityController.getShortE(lc);
            final short shortE2 = CityController.getShortE(footer);
            // Room for rows is the frame height minus the footer when b is set. The row count is
            // the integer quotient of that by the row height.
            int n = shortE - (b ? shortE2 : 0);
            final int firstValue = CityController.getFirstValue((Frame2)lc5.slots[3]);
            int n2 = n / firstValue;
            final short shortArray0 = CityController.getShortArray0(4, lc5);
            CityLogic.setDimensions(leftEdge, (short)(shortArray0 * firstValue), lc5);
            int b2;
            // The flag is set when there are more entries than fit. The area is then cut to whole
            // rows and the footer is pinned to the bottom.
            if (shortArray0 > n2) {
                b2 = 1;
            }
            else {
                b2 = 0;
            }
            lc3.flag = (short)b2;
            if (lc3.flag != 0) {
                if (!b) {
                    n2 = (n - shortE2) / firstValue;
                }
                n = firstValue * n2;
                CityController.setPosition(CityController.getShortC2(footer), (short)(shortE - shortE2), footer);
            }
            CityLogic.setDimensions(leftEdge, (short)n, lc4);
            CityController.updateScroll(lc);
            return;
        }
        final short leftEdge2 = getLeftEdge(lc);
        final short shortE3 = CityController.getShortE(lc);
        final short shortE4 = CityController.getShortE(footer);
        final int firstValue2 = CityController.getFirstValue((Frame2)lc5.slots[3]);
        // Kind 136 keeps 44 pixels plus the gap between row and footer height, and one row less
        // fits.
        int n3 = shortE3 - (b ? shortE4 : 0) - (44 + (firstValue2 - shortE4));
        final int n4 = n3 / firstValue2 - 1;
        final short shortArray2 = CityController.getShortArray0(4, lc5);
        CityLogic.setDimensions(leftEdge2, (short)(shortArray2 * firstValue2), lc5);
        int b3;
        if (shortArray2 > n4) {
            b3 = 1;
        }
        else {
            b3 = 0;
        }
        lc3.flag = (short)b3;
        int n5 = 22;
        if (lc3.flag != 0) {
            if (!b) {
                n3 -= shortE4;
            }
            final int n6 = n3;
            n3 = n4 * firstValue2;
            // The rounding space left by whole rows is split evenly above and below the list,
            // starting from the 22-pixel top margin.
            n5 = 22 + (n6 - n3) / 2;
            CityController.setPosition(CityController.getShortC2(footer), (short)(shortE3 - shortE4 - 2), footer);
        }
        CityController.setPosition(CityController.getShortC2(lc4), (short)(getTopEdge(lc4) + n5), lc4);
        CityLogic.setDimensions(leftEdge2, (short)n3, lc4);
        CityController.updateScroll(lc);
    }
}
