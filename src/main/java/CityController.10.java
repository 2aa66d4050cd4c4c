import java.util.Vector;

public final class CityController {

    /**
     * Frees what a frame holds, chosen by its kind. Several kinds release nested frames
     * recursively, so the slots read here must already hold frames of the expected kinds.
     */
    public static void release(Frame f) {
        switch (f.kind) {
            case 2:
            case 22: {
                // All children of the root's first child are released before the flush, so the
                // flush sees them gone.
                releaseAll(Engine.getFirstChild(Engine.getRoot()));
                Engine.flush();
                disposeGeneric(f);
                break;
            }
            case 8: {
                // The nested frames are released first, while their slots still hold them;
                // clearing the slots first would lose them.
                release((Frame) f.slots[6]);
                release((Frame) f.slots[10]);
                release((Frame) f.slots[8]);
                f.slots[17] = null;
                f.slots[13] = null;
                f.slots[14] = null;
                f.slots[16] = null;
                f.slots[15] = null;
                Frame cell = getChild15(Engine.getRoot());
                // The held frame is handed to the root's shared cell before its slot is cleared.
                // This same order repeats in the other cases.
                Engine.transferTo((Frame) f.slots[11], cell);
                f.slots[12] = null;
                f.slots[11] = null;
                f.slots[9] = null;
                setParent(null, (Frame) f.slots[7]);
                break;
            }
            case 20: {
                // overwrite the buffer before dropping it
                for (int i = 0; i < ((byte[]) f.slots[2]).length; i++) {
                    ((byte[]) f.slots[2])[i] = 102;
                }
                // The hand-off only happens when slot 8 is set; slot 3 is cleared either way.
                if ((Frame) f.slots[8] != null) {
                    Frame cell = getChild15(Engine.getRoot());
                    Engine.transferTo((Frame) f.slots[7], cell);
                    f.slots[8] = null;
                    f.slots[7] = null;
                }
                f.slots[3] = null;
                break;
            }
            case 26: {
                if ((Frame) f.slots[3] != null) {
                    release((Frame) f.slots[3]);
                }
                f.slots[3] = null;
                f.slots[5] = null;
                break;
            }
            case 28: {
                releaseChildren(f);
                detachFromParents(null, f);
                break;
            }
            case 35: {
                f.slots[7] = null;
                disposeEntity(f);
                f.slots[10] = null;
                break;
            }
            case 37:
            case 142:
            case 147: {
                Engine.unregister(f);
                Engine.setLimit(25, 6, Engine.getRoot());
                break;
            }
            case 42: {
                // Both arrays are assumed to have at least 4 entries; each entry is released or
                // detached and then cleared.
                for (int i = 0; i < 4; i++) {
                    Frame child = ((Frame[]) f.slots[0])[i];
                    if (child != null) {
                        release(child);
                        ((Frame[]) f.slots[0])[i] = null;
                    }
                    Frame linked = ((Frame[]) f.slots[2])[i];
                    if (linked != null) {
                        detachFromParents(null, linked);
                        ((Frame[]) f.slots[2])[i] = null;
                    }
                }
                break;
            }
            case 44:
            case 90:
            case 130:
            case 146: {
                f.slots[7] = null;
                disposeEntity(f);
                break;
            }
            case 51: {
                release((Frame) f.slots[6]);
                break;
            }
            case 53: {
                f.slots[0] = null;
                for (int i = 0; i < ((Table[]) f.slots[1]).length; i++) {
                    ((Table[]) f.slots[1])[i] = null;
                }
                f.slots[4] = null;
                Frame cell = getChild15(Engine.getRoot());
                Engine.transferTo((Frame) f.slots[2], cell);
                f.slots[2] = null;
                f.slots[3] = null;
                break;
            }
            case 54: {
                f.slots[7] = null;
                Engine.unregister(f);
                break;
            }
            case 56: {
                disposeStructure(f);
                break;
            }
            // These kinds hold nothing to free.
            case 57:
            case 72: {
                break;
            }
            case 62: {
                for (int i = 0; i < ((Frame[]) f.slots[12]).length; i++) {
                    ((Frame[]) f.slots[12])[i] = null;
                }
                disposeStructure(f);
                break;
            }
            case 68: {
                if ((Frame) f.slots[8] != null) {
                    Engine.clearData((Frame) f.slots[8]);
                    f.slots[8] = null;
                }
                Engine.unlink(f);
                break;
            }
            case 70: {
                if ((Frame) f.slots[3] != null) {
                    detachFromParents(null, (Frame) f.slots[3]);
                }
                f.slots[3] = null;
                f.slots[2] = null;
                Frame cell = getChild15(Engine.getRoot());
                Engine.transferTo((Frame) f.slots[1], cell);
                f.slots[1] = null;
                break;
            }
            case 75:
            case 85:
            case 133:
            case 161: {
                detachFromParents(null, f);
                break;
            }
            case 78: {
                Engine.unregister(f);
                break;
            }
            case 92: {
                for (int i = 0; i < ((Branch[]) f.slots[4]).length; i++) {
                    ((Branch[]) f.slots[4])[i] = null;
                }
                Frame cell = getChild15(Engine.getRoot());
                Engine.transferTo((Frame) f.slots[7], cell);
                f.slots[7] = null;
                f.slots[8] = null;
                f.slots[9] = null;
                f.slots[6] = null;
                detachFromParents(null, f);
                Engine.clearData(f);
                break;
            }
            case 97: {
                Engine.resetState(f);
                break;
            }
            case 102: {
                release((Frame) f.slots[1]);
                break;
            }
            case 115: {
                f.slots[7] = null;
                for (int i = 0; i < ((Frame[]) f.slots[10]).length; i++) {
                    ((Frame[]) f.slots[10])[i] = null;
                }
                for (int i = 0; i < ((Frame[]) f.slots[13]).length; i++) {
                    ((Frame[]) f.slots[13])[i] = null;
                }
                for (int i = 0; i < ((Frame[]) f.slots[9]).length; i++) {
                    ((Frame[]) f.slots[9])[i] = null;
                }
                f.slots[8] = null;
                f.slots[12] = null;
                Frame cell = getChild15(Engine.getRoot());
                Engine.transferTo((Frame) f.slots[11], cell);
                f.slots[11] = null;
                if ((Frame) f.slots[15] != null) {
                    Engine.clearData((Frame) f.slots[15]);
                    f.slots[15] = null;
                }
                f.slots[14] = null;
                break;
            }
            case 116: {
                // With an active child, the frame is only removed from the registry list and keeps
                // slot 4. Otherwise slot 4 is dropped. Both paths reset the flag.
                if (hasActiveChild(f)) {
                    ((Vector) Engine.registry.slots[4]).removeElement(f);
                    f.flag = 0;
                } else {
                    f.slots[4] = null;
                    f.flag = 0;
                }
                break;
            }
            case 118: {
                for (int i = 0; i < ((Frame[]) f.slots[1]).length; i++) {
                    ((Frame[]) f.slots[1])[i] = null;
                }
                f.slots[0] = null;
                Frame cell = getChild15(Engine.getRoot());
                Engine.transferTo((Frame) f.slots[2], cell);
                f.slots[3] = null;
                f.slots[2] = null;
                break;
            }
            case 124: {
                f.slots[11] = null;
                f.slots[8] = null;
                f.slots[12] = null;
                if ((Frame) f.slots[14] != null) {
                    Engine.clearData((Frame) f.slots[14]);
                    f.slots[14] = null;
                }
                if ((Frame) f.slots[13] != null) {
                    detachFromParents(null, (Frame) f.slots[13]);
                    f.slots[13] = null;
                }
                for (int i = 0; i < ((Frame[]) f.slots[9]).length; i++) {
                    ((Frame[]) f.slots[9])[i] = null;
                }
                // The hand-off is skipped when slot 6 is empty, but both slots are still cleared.
                if ((Frame) f.slots[6] != null) {
                    Frame cell = getChild15(Engine.getRoot());
                    Engine.transferTo((Frame) f.slots[6], cell);
                }
                f.slots[7] = null;
                f.slots[6] = null;
                break;
            }
            case 125: {
                f.slots[12] = null;
                f.slots[15] = null;
                f.slots[13] = null;
                disposeStructure(f);
                break;
            }
            case 127: {
                if ((Frame) f.slots[13] != null) {
                    // The frame is marked inactive only when slot 13 is linked and slot 14 is
                    // owned. Slot 13 is cleared, released and detached in that order either way.
                    if (Engine.isLinked((Frame) f.slots[13]) && Engine.isOwned((Frame) f.slots[14])) {
                        markActive(false, f);
                    }
                    Engine.clearData((Frame) f.slots[13]);
                    release((Frame) f.slots[13]);
                    detachFromParents(null, (Frame) f.slots[13]);
                }
                releaseTargets(f);
                releaseRoutes(f);
                if ((Frame) f.slots[17] != null) {
                    // The frame is taken off the slot 17 list before that list's links are
                    // cleared.
                    Engine.removeFromList((Frame) f.slots[17], f);
                    Engine.clearLinks((Frame) f.slots[17]);
                    f.slots[17] = null;
                }
                markSelected(false, f);
                Engine.clearLinks((Frame) f.slots[15]);
                Engine.clearLinks((Frame) f.slots[11]);
                Frame first = Engine.getFirstChild(Engine.getRoot());
                releaseAll(first);
                // The first child's inner slot 0 is handed to the shared cell after the release
                // pass, and before the flush.
                Frame inner = (Frame) first.slots[1];
                if ((Frame) inner.slots[0] != null) {
                    Frame cell = getChild15(Engine.getRoot());
                    Engine.transferTo((Frame) inner.slots[0], cell);
                    inner.slots[0] = null;
                }
                Engine.flush();
                f.slots[7] = null;
                Engine.unregister(f);
                break;
            }
            case 135: {
                if ((Frame) f.slots[1] != null) {
                    release((Frame) f.slots[1]);
                    f.slots[1] = null;
                }
                f.slots[2] = null;
                f.slots[7] = null;
                f.slots[4] = null;
                f.slots[5] = null;
                f.slots[6] = null;
                Frame cell = getChild15(Engine.getRoot());
                Engine.transferTo((Frame) f.slots[3], cell);
                f.slots[3] = null;
                break;
            }
            case 143: {
                Engine.unlink(f);
                break;
            }
            case 144: {
                if ((Frame) f.slots[13] != null) {
                    setActive(false, (Frame) f.slots[13]);
                }
                disposeGeneric(f);
                break;
            }
            case 153: {
                disposeEntity(f);
                break;
            }
            case 155: {
                // The flag on slot 18 is reset only when its value is positive, before the
                // reference is dropped.
                if (getIntArray5(1, (Frame) f.slots[18]) > 0) {
                    setFlagBool(0, (Frame) f.slots[18]);
                }
                f.slots[18] = null;
                detachOwner(null, (Frame) f.slots[25]);
                f.slots[25] = null;
                f.slots[27] = null;
                f.slots[29] = null;
                f.slots[28] = null;
                f.slots[20] = null;
                f.slots[12] = null;
                for (int i = 0; i < ((Frame[]) f.slots[30]).length; i++) {
                    ((Frame[]) f.slots[30])[i] = null;
                }
                for (int i = 0; i < ((Frame[]) f.slots[15]).length; i++) {
                    ((Frame[]) f.slots[15])[i] = null;
                }
                for (int i = 0; i < ((Frame[]) f.slots[14]).length; i++) {
                    ((Frame[]) f.slots[14])[i] = null;
                }
                for (int i = 0; i < ((Frame[]) f.slots[26]).length; i++) {
                    ((Frame[]) f.slots[26])[i] = null;
                }
                f.slots[21] = null;
                f.slots[22] = null;
                f.slots[23] = null;
                f.slots[13] = null;
                Frame cell = getChild15(Engine.getRoot());
                Engine.transferTo((Frame) f.slots[16], cell);
                f.slots[17] = null;
                f.slots[16] = null;
                disposeStructure(f);
                break;
            }
            case 164: {
                f.slots[14] = null;
                f.slots[13] = null;
                disposeStructure(f);
                break;
            }
            case 167: {
                for (int i = 0; i < ((Frame[]) f.slots[1]).length; i++) {
                    ((Frame[]) f.slots[1])[i] = null;
                }
                Frame cell = getChild15(Engine.getRoot());
                // The shared cell is fetched once and reused for both hand-offs; each only runs
                // when its slot is set.
                if ((Frame) f.slots[2] != null) {
                    Engine.transferTo((Frame) f.slots[2], cell);
                    f.slots[2] = null;
                    f.slots[4] = null;
                }
                if ((Frame) f.slots[3] != null) {
                    Engine.transferTo((Frame) f.slots[3], cell);
                    f.slots[3] = null;
                }
                f.slots[0] = null;
                break;
            }
            case 169: {
                f.slots[10] = null;
                f.slots[9] = null;
                disposeGeneric(f);
                break;
            }
            default: {
                disposeGeneric(f);
            }
        }
    }

    /**
     * Advances one simulation step for a frame, chosen by its kind. Several kinds step their
     * nested frames first, so their values are current when read.
     */
    private static void optimize(Frame f) {
        switch (f.kind) {
            case 83: {
                Frame owner = getOwnerNode(getChild16(Engine.getRoot()));
                Frame store = Engine.getStore(owner);
                storeValue(0, Engine.countValue(0, f) + 1, f);
                // Flag 6 never adjusts stock; the other flags add this field's amount only when it
                // is non-zero.
                if (6 != (byte) f.flag && Engine.countValue(2, f) != 0) {
                    Frame stock = Engine.getScratch(owner);
                    adjustStock((byte) f.flag, Engine.countValue(2, f), stock);
                }
                // A complete field pays out its full amount and removes its cost from stock. An
                // unfinished one pays only the per-step share and lowers its remaining amount by
                // that share.
                if (Engine.isComplete(f)) {
                    Engine.addAmount(Engine.countValue(4, f), store);
                    if (6 != (byte) f.flag && Engine.countValue(3, f) != 0) {
                        Frame stock = Engine.getScratch(owner);
                        adjustStock((byte) f.flag, -Engine.countValue(3, f), stock);
                    }
                } else {
                    storeValue(4, Engine.countValue(4, f) - Engine.countValue(5, f), f);
                    Engine.addAmount(Engine.countValue(5, f), store);
                }
                break;
            }
            case 101: {
                if ((Frame) f.slots[2] != null) {
                    optimize((Frame) f.slots[2]);
                    // Once the field is complete it is dropped, so later passes do nothing here
                    // until a new field is set.
                    if (Engine.isComplete((Frame) f.slots[2])) {
                        f.slots[2] = null;
                    }
                }
                break;
            }
            case 102: {
                storeValue(1, Engine.countValue(1, f) + 1, f);
                advance(getChild2b(f));
                // The nested frames are stepped before the yield is read, so the amount reflects
                // this step.
                optimize((Frame) f.slots[3]);
                optimize(getChild2b(f));
                Frame source = (Frame) getChild2b(f).slots[1];
                int amount;
                // Kind 158 sums its values; other kinds report their yield.
                if (source.kind != 158) {
                    amount = Engine.totalYield(source);
                } else {
                    amount = Engine.sumValues(source);
                }
                addCapped(amount, f);
                Engine.skip(getChild2b(f));
                // Stage changes happen exactly at 5 and 10, and the counter resets at 15 or more,
                // so each stage is set once per cycle.
                if (Engine.countValue(1, f) == 5) {
                    Engine.setStage((byte) 1, f);
                }
                if (Engine.countValue(1, f) == 10) {
                    Engine.setStage((byte) 2, f);
                }
                if (Engine.countValue(1, f) >= 15) {
                    if (f.kind != 160) {
                        Engine.removeOne(f);
                    } else {
                        int i = Engine.countValue(1, f) * 0 / 100;
                        storeValue(1, Engine.countValue(1, f) - i, f);
                    }
                    // The counters are reset after the cycle ends, whichever branch ran above.
                    storeValue(1, 0, f);
                    storeValue(3, 0, f);
                }
                break;
            }
            case 30: {
                optimize((Frame) f.slots[1]);
                Frame market = (Frame) f.slots[0];
                // The market is refreshed before the entry attempt, so the counts below come from
                // this step.
                if (market.kind != 158) {
                    refreshStock(market);
                } else {
                    Engine.updateChildren(market);
                }
                boolean added = tryAddEntry((Frame) f.slots[1]);
                int gained = 0;
                if (added) {
                    int value = getCountValue((Frame) f.slots[1]);
                    // Room left under the cap of 500. If the count is above 500 this is negative,
                    // and the loops below then make no attempts.
                    int room = 500 - value;
                    Frame buildings = (Frame) f.slots[0];
                    int freeHomes = 0;
                    for (int k = 0; k < ((short[]) buildings.slots[4])[0]; k++) {
                        Frame home = ((Frame[][]) buildings.slots[3])[0][k];
                        int free;
                        if (Engine.isOpen(home)) {
                            free = getCapacity(home) - getCountValue(home);
                        } else {
                            free = 0;
                        }
                        freeHomes += free;
                    }
                    // Attempts are limited by both free housing and the room under the cap. With
                    // 40 free homes and room for 25, there are 25 attempts.
                    int limit = freeHomes;
                    if (room < freeHomes) {
                        limit = room;
                    }
                    int attempts = limit;
                    int chance = 100;
                    if (value >= 20) {
                        Frame workBuildings = (Frame) f.slots[0];
                        int freeJobs = 0;
                        for (int k = 0; k < ((short[]) workBuildings.slots[4])[2]; k++) {
                            Frame work = ((Frame[][]) workBuildings.slots[3])[2][k];
                            int free;
                            if (Engine.isOpen(work)) {
                                free = getCapacity(work) - getCountValue(work);
                            } else {
                                free = 0;
                            }
                            freeJobs += free;
                        }
                        Frame people = (Frame) f.slots[1];
                        int jobless = 0;
                        for (int k = 0; k < Engine.countValue(3, people); k++) {
                            int employed;
                            // A person counts as employed when their link has an upper frame.
                            if (((Link[]) people.slots[1])[k].upper != null) {
                                employed = 1;
                            } else {
                                employed = 0;
                            }
                            if (employed == 0) {
                                jobless++;
                            }
                        }
                        // Free jobs minus jobless people, as a percentage of the current count.
                        // With 30 free jobs, 12 jobless and a count of 60, this gives 30. A
                        // shortage makes it negative.
                        int jobRatio = (freeJobs - jobless) * 100 / value;
                        int jobBonus = 10;
                        // The job bonus is capped at 10 but has no lower bound, so a job shortage
                        // lowers the chance.
                        if (jobRatio < 10) {
                            jobBonus = jobRatio;
                        }
                        int penalty = 100 - computePercent((byte) 3, (Frame) f.slots[1]);
                        Frame stock = Engine.getScratch(f);
                        // The chance starts at 20. It adds the stock terms integer-divided by 500,
                        // adds the job bonus, and subtracts the penalty. It can reach zero or
                        // below, and then no attempt succeeds.
                        chance = 20 + (0 + (Engine.valuesContain((byte) 0, stock) * 2 + Engine.valuesContain((byte) 1, stock) * 2 + Engine.valuesContain((byte) 2, stock) * 2
                                + Engine.valuesContain((byte) 4, stock) * 2 + Engine.valuesContain((byte) 3, stock) * 2)) / 500 + jobBonus - penalty;
                    } else {
                        // Below a count of 20, every attempt succeeds, because the chance stays at
                        // 100. The attempts are limited to what is needed to reach 20. With a
                        // count of 14 and a limit of 25, there are 6.
                        int cap;
                        if (limit < (cap = 20 - value)) {
                            cap = limit;
                        }
                        attempts = cap;
                    }
                    int successes = 0;
                    for (int k = 0; k < attempts; k++) {
                        if (chance > 0 && Engine.random((short) 1, (short) 100) <= chance) {
                            successes++;
                        }
                    }
                    gained = successes;
                }
                if (gained > 0) {
                    Frame people = (Frame) f.slots[1];
                    incrementLimited(gained, people);
                    tryAddEntry(people);
                    int k = 0;
                    // link each person in turn until one link fails
                    for (boolean linked = true; k < Engine.countValue(3, people) && linked; linked = Engine.tryLink(((Link[]) people.slots[1])[k]), k++) {}
                }
                Frame buildings = (Frame) f.slots[0];
                for (int type = 0; type < 3; type++) {
                    int k = 0;
                    // The index advances only when the building stays; after a removal the same
                    // index already holds the next building, so incrementing here too would skip
                    // one.
                    while (k < ((short[]) buildings.slots[4])[type]) {
                        Frame building = ((Frame[][]) buildings.slots[3])[type][k];
                        optimize(building);
                        if (3 == (byte) building.state) {
                            // the building is removed, so the same index now holds the next one
                            Engine.removeEntry(building, buildings);
                            Frame overlays = (Frame) Engine.getMap(getChild16(Engine.getRoot())).slots[6];
                            int x = Engine.tileX(building);
                            int y = tileY(building);
                            Frame overlay = (Frame) overlays.slots[0];
                            while (overlay != null) {
                                if (Engine.covers(x, y, overlay)) {
                                    Frame covered = overlay;
                                    // Take the next overlay before removing the covered one, so
                                    // the walk does not depend on the removed overlay's link.
                                    overlay = (Frame) overlay.slots[0];
                                    removeOverlay(covered);
                                    continue;
                                }
                                overlay = (Frame) overlay.slots[0];
                            }
                            continue;
                        }
                        k++;
                    }
                }
                break;
            }
            case 170: {
                if (Engine.countValue(0, f) < Engine.countValue(3, f)) {
                    Engine.updateOccupants(65536, f);
                }
                break;
            }
            default: {
                if (isActiveUnit(f) || 1 == (byte) f.state) {
                    setCounter(0, Engine.getCounter(0, f) + 1, f);
                }
                Frame owner = getOwnerNode(getChild16(Engine.getRoot()));
                // The counter is compared with a fresh random value on each pass, so placement is
                // not tied to a fixed tick.
                if (1 == (byte) f.state && Engine.getCounter(0, f) >= Engine.random((short) 0, (short) 2)) {
                    Frame center = getChild2b(owner);
                    placeAt(Engine.tileX(f), tileY(f), center);
                }
                // Active units move to state 3 once the counter reaches 45.
                if (isActiveUnit(f) && 45 <= Engine.getCounter(0, f)) {
                    setState((byte) 3, f);
                }
            }
        }
    }

    /**
     * Builds a kind 102 cell from the stream in a fixed field order. Every read must stay in this
     * order, or later fields are read out of place.
     */
    public static void populate(Frame f) {
        Frame reader = getReader(1, (Frame) ((Frame) Engine.getRoot().slots[10]).slots[1]);
        Frame owner = (Frame) f.slots[1];
        Frame cell = new Frame(f, false, 102);
        storeValue(0, readInt(reader), cell);
        storeValue(1, readByte(reader), cell);
        storeValue(2, readInt(reader), cell);
        cell.level = readByte(reader);
        Frame prices = new Frame(118);
        // Exactly 5 prices are read, as shorts.
        for (int i = 0; i < 5; i++) {
            ((int[]) prices.slots[5])[i] = Engine.readShort(reader);
        }
        cell.slots[1] = prices;
        Frame center = new Frame(160);
        storeValue(1, Engine.readShort(reader), center);
        center.variant = readByte(reader);
        int centerActive;
        // Only a byte of exactly 1 counts as active; any other value is inactive.
        if (readByte(reader) == 1) {
            centerActive = 1;
        } else {
            centerActive = 0;
        }
        center.flag = (short) centerActive;
        storeValue(0, readByte(reader), center);
        cell.slots[5] = center;
        Frame farm = new Frame(101);
        if (readByte(reader) == 1) {
            Frame field = new Frame(readByte(reader), 83);
            storeValue(4, Engine.readShort(reader), field);
            storeValue(5, Engine.readShort(reader), field);
            field.flag = readByte(reader);
            storeValue(2, readByte(reader), field);
            storeValue(3, readByte(reader), field);
            storeValue(1, readByte(reader), field);
            storeValue(0, readByte(reader), field);
            farm.slots[2] = field;
        } else {
            // skip the unused field record
            for (int i = 0; i < 10; i++) {
                readByte(reader);
            }
        }
        for (int i = 0; i < 1; i++) {
            ((byte[]) farm.slots[1])[i] = readByte(reader);
        }
        farm.variant = readByte(reader);
        farm.level = readByte(reader);
        storeValue(1, readByte(reader), farm);
        int farmActive;
        if (readByte(reader) == 1) {
            farmActive = 1;
        } else {
            farmActive = 0;
        }
        farm.flag = (short) farmActive;
        storeValue(0, readByte(reader), farm);
        cell.slots[3] = farm;
        Frame district = new Frame(f, false, 30);
        Frame buildings = new Frame(158);
        int total = 0;
        // Building types are read in the order 0, 1 and 2, each preceded by its count. The
        // building arrays must be large enough for each count.
        for (int type = 0; type < 3; type++) {
            short count = Engine.readShort(reader);
            ((short[]) buildings.slots[4])[type] = count;
            for (int k = 0; k < count; k++) {
                Frame building = null;
                switch ((byte) type) {
                    case 0:
                        building = new Frame(Engine.getTypeOf(getChild16(Engine.getRoot())), 172);
                        break;
                    case 1:
                        building = new Frame(Engine.getTypeOf(getChild16(Engine.getRoot())), 111);
                        break;
                    case 2:
                        building = new Frame(Engine.getTypeOf(getChild16(Engine.getRoot())), 45);
                        break;
                    default:
                        break;
                }
                Engine.setLayerData(reader, building);
                setCounter(1, readByte(reader), building);
                building.level = (short) readByte(reader);
                building.state = readByte(reader);
                setCounter(0, readByte(reader), building);
                ((Frame[][]) buildings.slots[3])[type][k] = building;
                // Each building is attached to the owner held in slot 1 of the frame.
                attach(building, owner);
            }
            total += count;
        }
        // skip the unused building records up to the fixed total of 200
        for (; total < 200; total++) {
            for (int i = 0; i < 6; i++) {
                readByte(reader);
            }
        }
        district.slots[0] = buildings;
        Frame placed = (Frame) district.slots[0];
        Frame people = new Frame(170);
        short population = Engine.readShort(reader);
        short employedCount = Engine.readShort(reader);
        // Homeless count is the population minus the housed figure read here.
        int homelessCount = population - Engine.readShort(reader);
        int[] rowCounts = new int[7];
        for (int i = 0; i < 7; i++) {
            rowCounts[i] = Engine.readShort(reader);
        }
        incrementLimited(population, people);
        Frame[] workplaces = ((Frame[][]) placed.slots[3])[2];
        short workplaceCount = ((short[]) placed.slots[4])[2];
        int nextWorker = 0;
        // Worker slots are filled in order across the workplaces, one per unit of each workplace's
        // count. This assumes the total fits within the population's links.
        for (int k = 0; k < workplaceCount; k++) {
            Frame work = workplaces[k];
            for (int m = 0; m < getCountValue(work); m++) {
                int index = nextWorker;
                nextWorker++;
                ((Link[]) people.slots[1])[index].upper = work;
            }
        }
        Frame[] homes = ((Frame[][]) placed.slots[3])[0];
        short homeCount = ((short[]) placed.slots[4])[0];
        int nextResident = 0;
        for (int k = 0; k < homeCount; k++) {
            Frame home = homes[k];
            for (int m = 0; m < getCountValue(home); m++) {
                int index = nextResident;
                nextResident++;
                ((Link[]) people.slots[1])[index].lower = home;
            }
        }
        int nextPerson = 0;
        // People are split into 7 rows by the counts read above, each row giving a fixed offset.
        // People who are still unassigned get an upper or lower frame here.
        for (int row = 0; row < 7; row++) {
            for (int k = 0; k < rowCounts[row]; k++) {
                int index = nextPerson;
                nextPerson++;
                Link link = ((Link[]) people.slots[1])[index];
                switch ((byte) row) {
                    case 0:
                        link.offset = -92;
                        break;
                    case 1:
                        link.offset = -70;
                        break;
                    case 2:
                        link.offset = -38;
                        break;
                    case 3:
                        link.offset = 0;
                        break;
                    case 4:
                        link.offset = 38;
                        break;
                    case 5:
                        link.offset = 71;
                        break;
                    case 6:
                        link.offset = 93;
                        break;
                    default:
                        break;
                }
                int employed;
                if (link.upper != null) {
                    employed = 1;
                } else {
                    employed = 0;
                }
                if (employed == 0) {
                    assignUpper(link);
                }
                if (link.lower == null) {
                    Engine.assignLower(link);
                }
            }
        }
        // The effect is applied from the end of the list backwards, and only to people who have an
        // upper frame.
        for (int k = 0; k < employedCount; k++) {
            int index = getCountValue(people) - k - 1;
            Link link = ((Link[]) people.slots[1])[index];
            if (link.upper != null) {
                applyEffect(24, true, link.target);
            }
        }
        // The homeless effect also counts back from the end of the list, so it can overlap the
        // people handled above.
        for (int k = 0; k < homelessCount; k++) {
            int index = getCountValue(people) - k - 1;
            applyEffect(28, true, ((Link[]) people.slots[1])[index].target);
        }
        Engine.setDirty(true, people);
        district.slots[1] = people;
        cell.slots[2] = district;
        f.slots[2] = cell;
    }
}
