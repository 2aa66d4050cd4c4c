import com.nokia.mid.sound.Sound;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class CityLogic {
  public static boolean enabledFlag = true;
  public static Renderer renderer;
  public static simcitysocieties midlet;
  public static Object sharedObject;
  public static boolean stateFlag;
  public static Frame primaryFrame;
  public static Frame secondaryFrame;
  public static simcitysocieties activeMidlet;
  public static boolean busyFlag;
  // Loaded Sound objects; a released slot is set to null and reused.
  public static Vector affectedCells;

  /**
   * Slot 3 is detached before slot 5 is attached, and both are visited from the anchor before slot
   * 5 is detached.
   */
  private static void updateAnchors(Frame parent) {
    releaseAll(parent);
    if (parent.state == 0) {
      return;
    }
    Frame subFrame = wrapChild(currentRoot());
    Frame subFrame2 = subFrame(parent);
    CityController.setParent(subFrame2, (Frame) subFrame.slots[3]);
    CityController.updateChain(subFrame2, (Frame) subFrame.slots[3]);
    CityController.detachNode((Frame) subFrame.slots[3]);
    CityController.setParent(subFrame2, (Frame) subFrame.slots[5]);
    CityController.updateChain(subFrame2, (Frame) subFrame.slots[5]);
    Frame anchor = (Frame) subFrame.slots[2];
    CityController.visitNode(anchor, (Frame) subFrame.slots[5]);
    CityController.visitNode(anchor, (Frame) subFrame.slots[3]);
    CityController.detachNode((Frame) subFrame.slots[5]);
    CityController.deactivate(subFrame);
  }

  /**
   * The count is cast to a byte when stored, so it is kept to 127 or less. Each sub-frame gets a
   * byte buffer of its own size.
   */
  private static void initBuffers(Frame parent, int[] sizes, int totalLen, int len, Frame root) {
    Frame buffer = new Frame(parent, 11);
    root.slots[4] = buffer;
    CityController.setIntArray0(0, (byte) totalLen, root);
    CityController.setIntArray0(3, len, root);
    root.slots[1] = new Frame(104);
    ((Frame) root.slots[1]).slots[5] = root;
    root.slots[2] = new Frame[totalLen];
    for (int i = 0; i < totalLen; i++) {
      ((Frame[]) root.slots[2])[i] = new Frame(16);
      int totalDis = sizes[i];
      CityController.setIntArray0(0, totalDis, ((Frame[]) root.slots[2])[i]);
      ((Frame[]) root.slots[2])[i].slots[1] = new byte[totalDis];
    }
  }

  /**
   * Kind 33 is 8 plus the sizes of its children, and kind 16 is one more than its count.
   */
  public static int computeSize(Frame parent) {
    short kind = parent.kind;
    if (kind != 59) {
      if (kind != 16) {
        if (kind != 33) {
          return readCount(1, parent);
        }
        int total = 8;
        for (int i = 0; i < readCount(0, parent); i++) {
          total += computeSize(((Frame[]) parent.slots[2])[i]);
        }
        return total;
      }
      return 1 + readCount(0, parent);
    }
    int size;
    if (usesRootMetrics(parent)) {
      Frame view = viewOf(CityController.getCurrentRoot());
      Frame layout = layoutOf(CityController.getLayout(currentRoot()));
      size = CityController.widthFor(CityController.getShortArray0(0, view), layout);
    } else if (hasLabel(parent)) {
      size = CityController.sizeOf((Frame) parent.slots[2]);
    } else {
      size = 1;
    }
    return size;
  }

  /**
   * The slot 3 subtree goes to the shared list, and slots 3 and 4 are cleared, only when slot 4 is
   * set.
   */
  public static void releaseRefs(Frame parent) {
    if ((Frame) parent.slots[5] != null) {
      refreshLayout((Frame) parent.slots[5]);
    }
    if ((Frame) parent.slots[6] != null) {
      CityController.updateChain(null, (Frame) parent.slots[6]);
      parent.slots[6] = null;
    }
    Frame root = currentRoot();
    for (int i = 0; i < readCount(0, parent); i++) {
      CityController.release(((Frame[]) parent.slots[2])[i]);
    }
    if ((Frame) parent.slots[4] != null) {
      Frame dangList = CityController.getChild15(root);
      moveSubtree((Frame) parent.slots[3], dangList);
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
    if ((Frame) parent.slots[7] != null) {
      CityController.updateChain(null, (Frame) parent.slots[7]);
    }
    Frame dangList = CityController.getChild15(currentRoot());
    moveSubtree((Frame) parent.slots[2], dangList);
    parent.slots[2] = null;
    parent.slots[7] = null;
  }

  /**
   * The sound's soundSlot is an index into affectedCells. Releasing a sound nulls its slot instead
   * of removing it, so the indexes held by other sounds stay valid.
   */
  public static void setSound(Frame2 sound, Frame pageData) {
    Frame2 item = (Frame2) pageData.slots[0];
    if (item.next != null) {
      // Release the previous sound and free its slot.
      Frame2 oldSound = item.next;
      // prepareSound runs before affectedCells is touched.
      prepareSound();
      int index = oldSound.soundSlot;
      Sound olSound = (Sound) affectedCells.elementAt(index);
      if (olSound != null) {
        olSound.release();
        affectedCells.setElementAt(null, index);
      }
    }
    item.next = sound;
    if (item.next != null) {
      // Store the new sound in a free slot, or append it.
      Frame2 newSound = item.next;
      prepareSound();
      int index = -1;
      Sound actualSound = new Sound(newSound.soundId, 1);
      // The first null slot is reused. The vector grows only when no slot is free.
      for (int i = 0; i < affectedCells.size(); i++) {
        if (affectedCells.elementAt(i) == null) {
          affectedCells.setElementAt(actualSound, i);
          index = i;
          break;
        }
      }
      if (index == -1) {
        affectedCells.addElement(actualSound);
        index = affectedCells.size() - 1;
      }
      newSound.soundSlot = index;
    }
  }

  private static void updateStage(Frame parent) {
    int newVal = CityController.getIntArray5(2, (Frame) parent.slots[7]);
    if (newVal != readCount(6, parent)) {
      CityController.setIntArray0(6, newVal, parent);
      layoutSlots((Frame) parent.slots[9], ((Frame[]) parent.slots[12])[newVal], true, (Frame) parent.slots[14]);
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
    int safeCount = 6;
    switch (level) {
      case 0:
        safeCount = 0;
        break;
      case 1:
      case 2:
      case 3:
        safeCount = 1;
        break;
      case 4:
        safeCount = 2;
        break;
      case 5:
        safeCount = 3;
        break;
      case 6:
        safeCount = 4;
        break;
      default:
        break;
    }
    // Find the first threshold that the rate is not below.
    int i = 0;
    while (6 != i && rateFor((byte) safeCount, prefs) < ((int[]) ((Frame) prefs.slots[0]).slots[1])[i]) {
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
    int totalBytesRead = length;
    int bytesRemaining = offset + length;

    do {
      // Slot 4 holds the current page's size and slot 2 the bytes already taken from it, so this
      // is what is left on the page.
      int bytesReadInStream = readCount(4, pageList) - readCount(2, pageList);

      if (bytesReadInStream <= 0) {
        // The current page is exhausted: close it and open the next one.
        CityController.closeStream(pageList);
        // Slot 0 is the page number and is advanced before the load, so loadResource opens the
        // following page.
        CityController.setIntArray0(0, readCount(0, pageList) + 1, pageList);
        loadResource(readCount(0, pageList), pageList);
        bytesReadInStream = readCount(4, pageList);
      }

      int bytesReadInIteration = bytesReadInStream;
      if (totalBytesRead < bytesReadInStream) {
        bytesReadInIteration = totalBytesRead;
      }

      int bytesRead = bytesReadInIteration;

      readChunk: {
        try {
          int totalRead = 0;
          do {
            totalRead += ((InputStream) pageList.slots[3]).read(bytes, bytesRemaining -
                totalBytesRead + totalRead, bytesRead - totalRead);
            if (totalRead == bytesRead) {
              break readChunk;
            }
          } while (totalRead >= 0);
          throw new IOException();
        } catch (Exception e) {
        }
      }

      // The page position advances by the requested chunk even if the stream ended early.
      CityController.setIntArray0(2, readCount(2, pageList) + bytesReadInIteration, pageList);
      totalBytesRead -= bytesReadInIteration;
    } while (totalBytesRead > 0);

    return length;
  }

  // Removes the entry from its list in the table, moving the list's last entry into its place.
  public static void removeEntry(Frame entry, Frame table) {
    // The slot index works out to 3.
    int tableNumber = 3;
    if (matchesLevel(entry.level, (byte) 0, (Frame) entry.slots[(16 / 8 + 1)])) {
      tableNumber = 0;
    } else if (CityController.isSet(entry)) {
      tableNumber = 1;
    } else if (isEmptyChain(entry)) {
      tableNumber = 2;
    }

    // Number of entries in the selected list.
    int entryIndex = ((short[]) table.slots[4])[tableNumber];
    int index = 0;
    while (((Frame[][]) table.slots[(1 + 1 + 1)])[tableNumber][index] != entry) {
      index++;
    }
    ((Frame[][]) table.slots[(1 + 1 + 1)])[tableNumber][index] =
        ((Frame[][]) table.slots[(1 + 1 + 1)])[tableNumber][(short) (entryIndex - 1)];
    ((Frame[][]) table.slots[(1 + 1 + 1)])[tableNumber][(short) (entryIndex - 1)] = null;
    ((short[]) table.slots[4])[tableNumber] = (short) (entryIndex - 1);
  }

  public static void setAttributes(byte kind, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7, Frame root) {
    if (root.kind != 90) {
      CityController.setAttributes(kind, arg1, arg2, arg3, arg4, arg5, arg6, arg7, root);
      Frame UIRoot = new Frame(true, true, 135);
      root.slots[11] = UIRoot;
      CityController.attachChild((Frame) root.slots[11], root);

      Frame tabButtons = new Frame(root, readCount(8, root), readCount(5, root), readCount(9, root), readCount(6, root), 143);
      root.slots[12] = tabButtons;
      CityController.attachChild((Frame) root.slots[12], root);
      return;
    }
    CityController.setAttributes(kind, arg1, arg2, arg3, arg4, arg5, arg6, arg7, root);
  }

  public static void decrementRef(int index, byte flag, Frame pageRecord) {
    Frame chatTable = ((Frame[]) pageRecord.slots[2])[0];
    Frame entry = ((Frame[]) chatTable.slots[1])[index];
    // decrement the reference count of the entry
    ((byte[]) chatTable.slots[(0)])[index] = (byte) (((byte[]) chatTable.slots[(0)])[index] - (0 + 1));
    // when no references remain, remove the entry from the table
    if (((byte[]) chatTable.slots[(0)])[index] == (0)) {
      if (entry != null) {
        if (isSatisfied(entry) || CityController.hasActiveChild(entry)) {
          CityController.release(entry);
        }
        // The slot is cleared even when the entry was not released.
        CityController.setChildAt(null, index, chatTable);
      }
    }
  }

  private static void resetCounters(Frame source, Frame state) {
    CityController.readBounds(source, state);
    setShortValue(3, computeCount(source), state);
    setShortValue(4, computeCount(source), state);
    setShortValue(1, (short) (CityController.isNonZeroI(source) ? 1 : 0), state);
    setShortValue(2, (short) CityController.readByte(source), state);
    short lootSlotNum = computeCount(source);
    for (int i = 0; i < lootSlotNum; ++i) {
      Frame loot = (Frame) CityController.readValue((byte) -60, true, false, source);
      CityController.updateChain(state, loot);
    }
  }

  private static boolean hasActiveTarget(Frame target) {
    boolean ready = true;
    Frame state = (Frame) stateHolderOf(currentRoot()).slots[1];
    if ((Frame) state.slots[2] != null) {
      if ((Frame) state.slots[2] != null && isSatisfied((Frame) state.slots[2])) {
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
        setShortValue(6, (short) (isPowered ? 1 : 0), root);
        notifyChange(root, -125, isPowered ? 1 : 0, root);
      }
      return;
    }
    if ((Frame) root.slots[0] != null && CityController.getShortArray0(5, (Frame) root.slots[0]) != 0) {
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

  private static void updateState(int level, byte frameIndex, int exp2, Frame root) {
    // Frame index 6 hides the level's row instead of drawing it.
    if (frameIndex != 6) {
      int imageIndex = frameIndex;
      Frame expTextState = ((Frame[]) root.slots[14])[level];

      // Pick the image for the value's range.
      int tier;
      if (exp2 >= 15) {
        tier = 7;
      } else if (exp2 >= 6) {
        tier = 6;
      } else if (exp2 >= 1) {
        tier = 5;
      } else if (exp2 >= -5) {
        tier = 2;
      } else if (exp2 >= -14) {
        tier = 3;
      } else {
        tier = 4;
      }
      CityController.setImageIndex(tier, expTextState);
      CityController.setImageIndex(imageIndex, ((Frame[]) root.slots[15])[level]);
      CityController.setActive(true, ((Frame[]) root.slots[30])[level]);
      return;
    }
    CityController.setActive(false, ((Frame[]) root.slots[30])[level]);
  }

  public static void bindSlots(Frame cityRoot, Frame key, boolean flag, Frame root) {
    Frame oneJobHP = CityController.getNodeAt(0, cityRoot);
    Frame twoJobsHP = CityController.getNodeAt((1), cityRoot);
    Frame oneJob = CityController.getNodeAt((0), (twoJobsHP));
    Frame twoJobs = CityController.getNodeAt((1), (twoJobsHP));

    cityRoot.slots[7] = oneJob;
    cityRoot.slots[8] = twoJobs;
    cityRoot.slots[9] = oneJobHP;
    layoutSlots(cityRoot, key, flag, root);
  }

  // Opens the resource for the given page; every page but the last holds the page size.
  public static void loadResource(int page, Frame index) {
    int pageSize = readCount(3, index);
    if (pageSize > 0) {
      int fullPages = readCount(1, index) / pageSize;
      int size;
      if (page < fullPages) {
        size = pageSize;
      } else {
        size = readCount(1, index) - fullPages * pageSize;
      }
      CityController.setIntArray0(4, size, index);
    }
    // reset read data size for the new page
    CityController.setIntArray0(2, 0, index);

    Frame prefix = (Frame) index.slots[2];
    String path = CityController.toText(CityController.duplicate(new Frame(page, 11), prefix));
    InputStream streamIndex = System.out.getClass().getResourceAsStream(path);

    // A missing resource leaves slot 3 null, so the next read on this index has no stream.
    if (streamIndex == null) {
      index.slots[3] = null;
      return;
    }
    index.slots[3] = streamIndex;
  }

  /**
   * Slot 2 is the node added last. The node before it is reached through the node's slot 1. When
   * it is the only node, both ends are cleared.
   */
  private static void removeLast(Frame archive) {
    Frame node = (Frame) archive.slots[(16 / 8 + 0)];
    if (node != null) {
      if (node == (Frame) archive.slots[(16 / 8 + 0) - 1]) {
        archive.slots[(16 / 8 + 0)] = null;
        archive.slots[(16 / 8 + 0) - 1] = null;
      } else {
        archive.slots[(16 / 8 + 0)] = (Frame) node.slots[(16 / 8 + 0) - 1];
        node.slots[(16 / 8 + 0) - 1] = null;
      }
      CityController.setIntArray0((1 + 1), readCount((1 + 1), node) - 1, node);
      CityController.setIntArray0((0), readCount((0), archive) - 1, archive);
    }
  }

  /**
   * The flag is cleared as it is read. For kind 122 every child is visited without stopping early,
   * so all of their flags are reset too.
   */
  private static boolean hasDirtyChild(Frame node) {
    if (node.kind != 122) {
      short t = node.flag;
      node.flag = 0;
      if (t != 0 || readCount((0) + 1, node) == 1 + 1 || readCount((1), node) == ((1 + 1 + 1) + 1)) {
        return true;
      } else {
        return false;
      }
    } else {
      boolean res = false;
      for (int i = 0; i < readCount(0, node); i++) {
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
      return rateFor((byte) (rewardType - (0)), ((Frame) owner.slots[(1)]));
    }
    if (5 <= rewardType && rewardType <= 9) {
      byte reward = (byte) (rewardType - 5);
      Frame child = lastChild(owner);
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

  public static void updateSamples(boolean isSmall, Frame pageProps) {
    Frame2 pageData = (Frame2) pageProps.slots[3];
    Frame capValProps = (Frame) pageProps.slots[4];

    if (capValProps != null && pageData != null && (CityController.getShortArray0(1, pageProps) == 0
        || (short[]) pageProps.slots[5] != null)) {
      // Only the first sample is filled. The array length comes from short 4 and must be at least
      // 1.
      short[] samples = new short[CityController.getShortArray0(4, pageProps)];
      samples[0] = (short) computeSample(capValProps, 0, textLength((byte[]) capValProps.slots[0]), isSmall, pageData);
      pageProps.slots[6] = samples;
      return;
    }
  }

  // Adds the link's bonus, scaled by its level, to its cost and applies the resulting score.
  private static void adjustValue(Link link) {
    Frame linkedFrame = link.frame;
    int addVal;
    if (!isOpen(linkedFrame)) {
      addVal = 0;
    } else if (countLinks(2, linkedFrame) > 0) {
      CityController.setIntArray2(2, countLinks(2, linkedFrame) - 1, linkedFrame);
      addVal = 0;
    } else {
      addVal = 2;
    }
    int baseVal = addVal;
    int cost = link.cost;

    int percent = 0;
    switch (CityController.findLevel(link.level)) {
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
    link.cost = cost + (baseVal + percent * addVal / 100);
    applyScore(scoreOf(link.frame), link);
  }

  // Formats the value with ',' between groups of three digits and a leading '$'.
  public static Frame formatThousands(int value) {
    Frame frame = new Frame(11);
    for (; value >= 1000; value /= 1000) {
      Frame formattedCount = new Frame(value % 1000, 11);
      while (textLength((byte[]) formattedCount.slots[0]) < 3) {
        CityController.insertByte(0, (byte) 48, formattedCount);
      }
      appendDigits(CityController.duplicate(frame, formattedCount), frame);
      CityController.insertByte(0, (byte) 44, frame);
    }
    appendDigits(CityController.duplicate(frame, new Frame(value, 11)), frame);
    CityController.insertByte(0, (byte) 36, frame);
    return frame;
  }

  /**
   * The rectangle is clipped to desc's area: x from level, y from state, width from short 0 and
   * height from mode. When there is no overlap, w or h comes out zero or negative.
   */
  public static void fillRectClipped(short x, short y, short w, short h, Frame desc) {
    int h1 = (desc.level + CityController.getShortArray0(0, desc));
    int w1 = (x + w);

    // clip the area to desc's area
    int h3 = (desc.state + desc.mode);
    int h2 = (y + h);
    if (desc.level > x) {
      x = desc.level;
    }
    if (desc.state > y) {
      y = desc.state;
    }

    if (h1 < w1) {
      w1 = h1;
    }
    if (h3 < h2) {
      h2 = h3;
    }
    w = (short) (w1 - x);
    h = (short) (h2 - y);
    CityController.setClip2(x, y, w, h, desc);
    ((Graphics) desc.slots[2]).fillRect(x, y, w, h);
  }

  private static void refreshItems(Frame scrollProps) {
    Frame dangList = CityController.getChild15(currentRoot());
    Frame list = CityController.newWithChild(CityController.getZeroValue(1, scrollProps), dangList);
    scrollProps.slots[9] = list;
    scrollProps.slots[10] = (Frame) ((Frame) scrollProps.slots[9]).slots[1];
    for (int i = 0; i < CityController.getZeroValue(0, scrollProps); i++) {
      initNode(((Frame[]) scrollProps.slots[8])[i]);
    }
  }

  public static void assignNode(Frame graph) {
    Frame node = (Frame) graph.slots[(1)];
    Frame newHeight = CityController.findAt(readCount(0, graph), readCount(1, graph), node);
    graph.slots[2] = newHeight;
    // A node found at the position is kept only when it cannot act.
    if ((Frame) graph.slots[2] != null && CityController.canAct((Frame) graph.slots[2])) {
      graph.slots[2] = null;
    }
  }

  public static void resetState(Frame page) {
    releaseRefs(page);
    Frame state = (Frame) stateHolderOf(currentRoot()).slots[1];
    if ((Frame) state.slots[2] != null) {
      Frame root = currentRoot();
      Frame dangList = CityController.getChild15(root);
      moveSubtree((Frame) state.slots[2], dangList);
      state.slots[2] = null;
    }
  }

  public static void applySelection(Frame scrollProps) {
    Frame state = (Frame) ((Frame) currentRoot().slots[10]).slots[(1)];
    if (isSelectable(scrollProps) && ((Frame) scrollProps.slots[2]) != null) {
      Frame item = CityController.getChild12(1, state);
      CityController.assignTarget(item, ((Frame) scrollProps.slots[2]));
      CityController.setActive2(true, item);
    }
  }

  // Pushes model onto the list held by chatTable: slot 1 holds the first node, slot 2 the last.
  public static void appendChild(Frame model, Frame chatTable) {
    CityController.setIntArray0(2, readCount(2, model) + 1, model);
    if ((Frame) chatTable.slots[1] == null) {
      chatTable.slots[1] = model;
      chatTable.slots[2] = model;
    } else {
      model.slots[1] = (Frame) chatTable.slots[2];
      chatTable.slots[2] = model;
    }
    CityController.setIntArray0(0, readCount(0, chatTable) + 1, chatTable);
  }

  public static void refreshSchedule(boolean canvas, Frame schedule) {
    Frame fitString = childOf22(childOf8((Frame) schedule.slots[14]));
    Frame currText = (Frame) ((Frame) schedule.slots[13]).slots[7];

    CityController.drawOrQueue(CityController.getSizeOrDefault(fitString),
      CityController.getHeightOrDefault(fitString), computeSize(fitString),
      canvas, currText);
    CityController.setFlag6(true, currentRoot());
  }

  public static short readPackedShort(Frame data) {
    // Reads a variable-length value of up to three bytes. Each byte carries 7 value
    // bits above its lowest bit, which is set when another byte follows.

    byte i = CityController.readByte(data);

    int result = (i >> 1);

    // Check the continuation bit.
    if ((i & 1) != 0) {

      byte j = CityController.readByte(data);

      // Append the next 7 bits to the result.
      result = ((j << 6) & ~0x7F) | (result & 0x7F);

      // Check the continuation bit.
      if ((j & 1) != 0) {

        byte k = CityController.readByte(data);

        // Append the last 7 bits to the result.
        result = ((k << 13) & ~0x3FFF) | (result & 0x3FFF);
      }
    }

    // The value can carry up to 21 bits, but the cast keeps only the low 16. Example: bytes 0x03,
    // 0x04 give 1 from the first byte, then (4 << 6) = 256 above it, so the result is 257.
    return (short) result;
  }

  public static boolean isConnected(Frame data) {
    switch (data.kind) {
      case 8:
        if (CityController.isLinked((Frame) data.slots[10]) && isConnected((Frame) data.slots[8])) {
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

}
