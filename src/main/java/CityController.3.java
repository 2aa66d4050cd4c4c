import com.nokia.mid.sound.Sound;

public final class CityController {

    /** Вспомогательный метод: Wrap text */
    public static void wrapText(Frame screen) {
        short maxWidth = Engine.getWidth(screen);
        Frame2 textEntity = (Frame2) screen.data[3];

        // Если ширина контейнера 0 или шрифт отсутствует — ничего не делаем
        if (maxWidth == 0 || textEntity == null) {
            return;
        }

        // When flag 1 is 0 the text is not wrapped: the line count is set to 1 and the stored
        // starts, widths and size are left unchanged.
        if (getShortArray0(1, screen) == 0) {
            Engine.setShort(4, (short) 1, screen);
            return;
        }

        Frame td = (Frame) screen.data[4];
        byte[] content = (byte[]) td.data[0];

        int currentWidth = 0;
        short lastSpacePos = -1;
        short lastHyphenPos = -1;

        int widthAtLastSpace = 0;
        int pendingHyphenWidth = 0;

        short lineCount = 1;
        int bufferSize = (Engine.textLength(content) >> 3) + 32;

        short[] lineStarts = new short[bufferSize];
        short[] lineWidths = new short[bufferSize];
        lineStarts[0] = 0;

        short i = 0;

        while (true) {
            byte c = content[i];

            // The text is zero-terminated; a content array with no 0 byte runs past its end.
            if (c == 0) {
                break;
            }

            // Места разрыва строки: 13, пробел и 29; символ 31 — запасное место разрыва
            if (c == 13 || c == 32 || c == 29) {
                lastSpacePos = i;
                widthAtLastSpace = currentWidth;
            } else if (c == 31) {
                lastHyphenPos = i;
                pendingHyphenWidth = currentWidth;
            }

            // Character 13 always ends the line, even if it would fit; the measuring call (true)
            // is used for the test and the accumulating call (false) for the stored width.
            if (c != 13 && currentWidth + playSoundWidth(c, currentWidth == 0, true, textEntity) <= maxWidth) {
                // Символ помещается в текущую строку
                currentWidth += playSoundWidth(c, currentWidth == 0, false, (Frame2) screen.data[3]);
            } else {
                // Строка переполнена или встречен символ 13 — завершаем строку
                byte prevChar = 0;
                // A 31 marker is used only when no 13, space or 29 break was seen on the current
                // line; break characters always win over it.
                if (lastSpacePos == -1 && lastHyphenPos != -1) {
                    lastSpacePos = lastHyphenPos;
                    widthAtLastSpace = pendingHyphenWidth;
                }

                // With no break point at all the word is cut before the current character; if the
                // overflowing character is the first one on the line (i == 0) this reads
                // content[-1].
                if (lastSpacePos == -1) {
                    // Места разрыва нет, разрываем слово перед текущим символом
                    lastSpacePos = (short) (i - 1);
                    widthAtLastSpace = currentWidth;
                    prevChar = content[lastSpacePos];
                } else if (lastSpacePos > 0) {
                    prevChar = content[lastSpacePos - 1];
                }

                // The fallback marker is cleared on every line end, so a 31 found on one line is
                // never used as the break point of a later line.
                lastHyphenPos = -1;
                pendingHyphenWidth = 0;

                // Поправка ширины на последний символ строки
                widthAtLastSpace += playSoundWidth(prevChar, widthAtLastSpace == 0, true, textEntity)
                        - playSoundWidth(prevChar, widthAtLastSpace == 0, false, textEntity);

                lineWidths[lineCount - 1] = (short) widthAtLastSpace;
                // lineStarts gets one entry per break; its size is textLength/8 + 32, so a text of
                // 800 bytes allows 132 lines, and a text needing more lines than that overflows
                // the array.
                lineStarts[lineCount++] = (short) (lastSpacePos + 1);

                // Rewinding i to the break position makes the i++ at the bottom of the loop start
                // the next line right after it; for a forced break inside a word (lastSpacePos = i
                // - 1) the character that overflowed is measured again as the first of the new
                // line.
                i = lastSpacePos; // Будет увеличена до начала следующей строки
                lastSpacePos = -1;
                currentWidth = 0;
            }

            i++;
        }

        // --- Обработка последней строки ---

        short[] trimmedLineStarts = new short[lineCount + 1];
        short[] trimmedLineWidths = new short[lineCount];

        for (int x = 0; x < lineCount; x++) {
            trimmedLineStarts[x] = lineStarts[x];
            trimmedLineWidths[x] = lineWidths[x];
        }

        // Поправка ширины последней строки на её последний символ
        if (i > 0) { // i - позиция NULL-терминатора
            byte prevChar = content[i - 1];
            currentWidth += playSoundWidth(prevChar, currentWidth == 0, true, textEntity)
                    - playSoundWidth(prevChar, currentWidth == 0, false, textEntity);
        }

        // Финальный элемент — позиция конца текста
        trimmedLineStarts[lineCount] = i;
        trimmedLineWidths[lineCount - 1] = (short) currentWidth;

        // Сохраняем массивы
        screen.data[5] = trimmedLineStarts;
        screen.data[6] = trimmedLineWidths;

        // Сохраняем количество строк и ширину
        Engine.setShort(4, lineCount, screen);
        Engine.setShort(5, maxWidth, screen);

        // Расчет высоты
        Engine.setSize(maxWidth,
                (short) ((lineCount - 1) * (getEnd2(textEntity) + textEntity.spacing) + getEnd2(textEntity)),
                screen);
    }

    /** Вспомогательный метод: To Text */
    public static void toText(Frame screen) {
        // Background ids default to 48 and 53; the first matching branch below wins, so the order
        // of these checks sets priority: data[17], then data[9], data[10], a complete
        // architecture, an occupied link, and last data[16].
        Frame architecture = Engine.getInner(Engine.getLinked((Frame) screen.data[14]));
        byte bkgImage = 48;
        byte bkgAnimation = 53;
        if ((Frame) screen.data[17] != null) {
            bkgImage = 52;
            bkgAnimation = 52;
        } else if ((Frame) screen.data[9] != null) {
            bkgImage = 52;
            bkgAnimation = 51;
        } else if ((Frame) screen.data[10] != null) {
            if (Engine.isEnabled((Frame) screen.data[10])) {
                Frame slotArch = getChild2c((Frame) screen.data[14]);
                if (Engine.isActive(slotArch) && isBlocked(slotArch))
                    bkgImage = 54;
                else
                    bkgImage = 52;
                bkgAnimation = 51;
            } else {
                bkgImage = 52;
                bkgAnimation = 51;
            }
        } else if (Engine.isComplete(architecture)) {
            bkgImage = 54;
            if ((Frame) screen.data[16] != null)
                bkgAnimation = 51;
        } else if (Engine.isOccupied(Engine.getLinked((Frame) screen.data[14]))) {
            if (Engine.isOwned(architecture))
                bkgImage = 50;
            else
                bkgImage = 52;
            bkgAnimation = 49;
        } else if ((Frame) screen.data[16] != null) {
            bkgImage = 54;
            bkgAnimation = 51;
        }

        Engine.setContent((Frame) getOrCreateAt(bkgImage, (Frame) screen.data[4]), (Frame) ((Frame) screen.data[12]).data[4]);
        Engine.setStyle(-109, (Frame) ((Frame) screen.data[12]).data[4]);
        Engine.setContent((Frame) getOrCreateAt(bkgAnimation, (Frame) screen.data[4]), (Frame) ((Frame) screen.data[12]).data[3]);
        Engine.setStyle(-11, (Frame) ((Frame) screen.data[12]).data[3]);
    }

    /** Сервис: Update Scroll */
    public static void updateScroll(Frame screen) {
        if (getIntArray5(1, screen) > 0) {
            Frame scrollX = Engine.getFirstItem(screen);
            Frame scrollY = Engine.getLastItem(screen);

            Frame canvas = (Frame) screen.data[9];

            // Содержимое не помещается в видимую область
            boolean adjustedSize = false;

            if (getShortArray0(5, screen) != 0) {
                // The size check compares the extent from the first item to the last item with the
                // visible canvas size, along Y when flag 5 is set and along X otherwise.
                if (getEnd(scrollY) - Engine.getTop(scrollX) > getHeight(canvas))
                    adjustedSize = true;
            } else {
                if (Engine.getRight(scrollY) - getShortC2(scrollX) > Engine.getWidth(canvas))
                    adjustedSize = true;
            }

            short startX = getShortArray0(3, canvas);
            short startY = getShortArray0(4, canvas);

            // Content is centred only when flag 6 is set and it fits; content that overflows is
            // aligned to the first item instead.
            if ((getShortArray0(6, screen) != 0) && !adjustedSize) {
                // Центрирование содержимого
                if (getShortArray0(5, screen) != 0) {
                    // The offset is half the spare space, negated: a 100-high canvas with 60 of
                    // content gives -(100 - 60)/2 = -20.
                    startY = (short) (-(getHeight(canvas) + Engine.getTop(scrollX) -
                            getEnd(scrollY)) / 2);

                } else {
                    startX = (short) (-(Engine.getWidth(canvas) + getShortC2(scrollX) -
                            Engine.getRight(scrollY)) / 2);
                }
            } else {
                if (getShortArray0(5, screen) != 0)
                    startY = Engine.getTop(scrollX);
                else
                    startX = getShortC2(scrollX);
            }

            Engine.setShort(3, startX, canvas);
            Engine.setShort(4, startY, canvas);
            setFlag6(true, Engine.getRoot());
        }

        // The scroll controls in data[7] and data[8] are updated only when data[7] exists, and are
        // disabled when there are no items.
        if ((Frame) screen.data[7] != null) {
            boolean enableScroll = false;
            if (getIntArray5(1, screen) > 0) {
                short[] visibleOffsets = new short[2];
                Engine.computeOffsets(visibleOffsets, Engine.getFirstItem(screen), false,
                        (Frame) screen.data[9]);
                boolean atMinBoundA = visibleOffsets[0] == 0;
                boolean atMinBoundB = visibleOffsets[1] == 0;

                Engine.computeOffsets(visibleOffsets, Engine.getLastItem(screen), true,
                        (Frame) screen.data[9]);
                boolean atMaxBoundA = visibleOffsets[0] == 0;
                boolean atMaxBoundB = visibleOffsets[1] == 0;
                // Scroll controls stay enabled unless both offsets of the first and of the last
                // item are zero.
                if (!(atMinBoundA && atMinBoundB && atMaxBoundA && atMaxBoundB))
                    enableScroll = true;

            }
            setActive(enableScroll, (Frame) screen.data[7]);
            setActive(enableScroll, (Frame) screen.data[8]);
        }

        Engine.refresh(screen);
    }

    /** Сервис: Play Sound */
    public static void playSound(byte lang, boolean stop, Frame screen) {
        if (!checkFlag162(screen)) {
            return;
        }
        assignTargets2(screen);

        Frame audioTrack = (Frame) screen.data[1];

        byte sound = -1;
        switch (lang) {
            case 0:
                sound = 0;
                break;

            case 1:
                sound = 0;
                break;

            case 2:
                sound = 0;
                break;

            case 3:
                sound = 1;
                break;

            case 4:
                sound = 2;
                break;
        }

        Frame mp3Source = null;
        // Ranges pick the source track: lang 0 uses data[1], lang 1 uses data[2], lang 2..4 use
        // data[0]; any other lang leaves the source null and the sound id -1.
        if (lang >= 0 && lang < 1) {
            mp3Source = (Frame) ((Frame) audioTrack.data[1]).data[1];
        } else if (lang >= 1 && lang < 2) {
            mp3Source = (Frame) ((Frame) audioTrack.data[2]).data[1];
        } else if (lang >= 2 && lang < 5) {
            mp3Source = (Frame) ((Frame) audioTrack.data[0]).data[1];
        }
        Engine.setClip((Frame2) getOrCreateAt(sound, mp3Source), screen);

        Frame2 src = (Frame2) screen.data[0];

        // A paused clip is resumed rather than started again, and the paused flag is cleared even
        // when sound is off or the index is out of range.
        if (!src.paused) {
            Frame mfData = Engine.getSettings();
            int index = src.source.soundIndex;
            // Looping clips are played with count 0, which Sound.play treats as endless repeat;
            // other clips play once.
            int notifyAction = src.looping ? -1 : 1;

            // Nothing is played when the settings state is 0 or the index has no loaded Sound.
            if (mfData.state == 0 || !hasIndex(index)) {
                return;
            }

            Sound sound0 = (Sound) Engine.sounds.elementAt(index);
            // 0 — бесконечный повтор
            if (notifyAction == -1) {
                notifyAction = 0;
            }
            if (sound0 != null) {
                sound0.play(notifyAction);
            }
        } else {
            Frame mfData = Engine.getSettings();
            int index = src.source.soundIndex;
            if (mfData.state != 0 && hasIndex(index)) {
                Sound sound0 = (Sound) Engine.sounds.elementAt(index);
                if (sound0 != null) {
                    sound0.resume();
                }
            }
            src.paused = false;
        }
    }

    /**
     * Фабрика: Create Screen
     */

    public static Frame createScreen(int id, Frame parent) {
        // Parents of kind 48 always get the default screen, whatever the id.
        if (parent.kind == 48) {
            return Engine.createDefault(id, parent);
        }

        Frame ret = null;

        switch(id) {
            case -102: // Запуск браузера по адресу из свойств приложения
                simcitysocieties midlet = Engine.city;
                // Browser launch is tried only on platforms 2 and 3 and only when both properties
                // are present and the flag equals "1".
                if (Engine.getPlatform(midlet) == 2 || Engine.getPlatform(midlet) == 3) {
                    String wapSite = midlet.getAppProperty("MoreGames-WAP-URI");
                    String cond = midlet.getAppProperty("Browser-Launch-Enabled");
                    if (cond != null && cond.equals("1") && wapSite != null) {
                        try {
                            // The URL is stored and the pending flag set before exiting, so the
                            // launch happens as the application shuts down; any failure is
                            // swallowed and the id falls through to the default screen.
                            midlet.urlPending = true;
                            midlet.url = wapSite;
                            exitApp(midlet);
                        } catch (Throwable e) {
                            // Ошибка запуска браузера игнорируется
                        }
                    }
                }
                break;
            case 9:
                ret = new Frame(88);
                Engine.initDialog((byte) 20, 17,
                        -98, -96,
                        10, 11, ret);
                break;
            case 12:
                ret = new Frame(88);
                Engine.initDialog((byte) 18, 17,
                        -102, -96,
                        20, 19, ret);
                break;
            case 13:
                ret = new Frame(35);
                Engine.initMenu((byte) 11, 16,
                        55, 54,
                        0, 2, -96, 1, ret);
                break;
            case -5:
                ret = new Frame(144);
                Engine.initDialog((byte) 4, 17,
                        -83, -84,
                        16, 17, ret);
                break;
            case -9:
                ret = new Frame(132);
                setIntArray0(1, 11, ret);
                ret.height = 6;
                break;
            case -21:
                ret = new Frame(true,2);
                setIntArray0(1,14,ret);
                ret.height=9;
                break;
            case -15:
                ret = new Frame(88);
                Engine.initDialog((byte) 13, 17,
                        -95, -96,
                        12, 7, ret);
                break;
            case -16:
                ret = new Frame(88);
                Engine.initDialog((byte) 14, 17,
                        -99, -96,
                        13, 9, ret);
                break;
            case -17:
                ret = new Frame(88);
                Engine.initDialog((byte) 15, 17,
                        -100, -98,
                        14, 8, ret);
                break;
            case -20:
                ret = new Frame(88);
                Engine.initDialog((byte) 21, 17,
                        -114, -96,
                        15, 9, ret);
                break;
            case -18:
                // On platform 1 the -18 id builds the same menu as case 13; elsewhere it builds
                // the same dialog as case 12.
                if (Engine.getPlatform(Engine.city) == 1) {
                    ret = new Frame(35);
                    Engine.initMenu((byte) 11, 16,
                            55, 54,
                            0, 2, -96, 1, ret);
                } else {
                    ret = new Frame(88);
                    Engine.initDialog((byte) 18, 17,
                            -102, -96,
                            20, 19, ret);
                }
                break;
        }
        // Ids with no case here, and -102, get the default screen.
        if (ret == null) {
            ret = Engine.createDefault(id, parent);
        }

        return ret;
    }

    /**
     * Вспомогательный метод: Show Unit
     */

    public static void showUnit(short id, Frame parent) {
        setIntArray0Short(id, (Frame) parent.data[6]);
        Frame panel = Engine.getPanel(parent);
        Frame player = getChild16(Engine.getRoot());
        Frame profile = getChild2c(player);
        Frame status = Engine.getStats(player);
        resetNode((Frame) panel.data[19]);

        Engine.setUnit(id, panel);
        int value = computeTotal(getChild2b(profile));
        Frame rankLabel = ((Frame[]) panel.data[26])[0];
        Engine.setContent(Engine.numberText(value), rankLabel);

        setActive(true, (Frame) panel.data[28]);

        if (!isBlocked(profile)) {
            if ((byte) Engine.getAttribute(id, 4, status) > 0) {
                Engine.setDescription(new Frame((Frame) panel.data[22],
                 11), panel);
            } else {
                Engine.setDescription(new Frame((Frame) panel.data[23],
                 11), panel);
            }
        } else {
            if (!Engine.isActive(profile)) {
                Engine.setDescription(new Frame((Frame) panel.data[21],
                 11), panel);
            } else {
                applyEffect(new Frame(getEntryA(id, status), 11), panel);

            }
        }

        byte stateId = (byte) Engine.getAttribute(id, 0, status);
        int colorIndex = getFlagFive(id, status);

        Frame[] curColorMasks = (Frame[]) panel.data[26];
        Frame maskCurColor = curColorMasks[3];
        Engine.setContent(new Frame(colorIndex, 11),
                maskCurColor);

        setActive(true, curColorMasks[3]);
        setActive(false, curColorMasks[2]);
        setActive(false, curColorMasks[4]);
        setActive(false, (Frame) panel.data[20]);

        switch (stateId) {
            case 0:
                updateAnimFrame(9, (Frame) panel.data[13]);
                break;
            case 1:
                updateAnimFrame(12, (Frame) panel.data[13]);
                break;
            case 2:
                updateAnimFrame(11, (Frame) panel.data[13]);
                break;
        }

        short[] curId = (short[]) parent.data[3];
        curId[0] = id;
        handleCase((byte) 6, (Frame) parent.data[1]);
    }

    /**
     * Вспомогательный метод: Draw Tiles
     */

    private static void drawTiles(BlockInfo def, short tileWidth,
                                  short tileHeight, short sourceOffsetX, short sourceOffsetY,
                                  short sourceWidth, short sourceHeight, short tilesAcross,
                                  short tilesDown, short screenOffsetX, short screenOffsetY,
                                  short clipWidth, short clipHeight, Frame canvas) {
        short offX = getShortArray0(1, canvas);
        short offY = getShortArray0(2, canvas);

        short left = (short) (screenOffsetX + offX);
        short top = (short) (screenOffsetY + offY);
        int clipLeft = canvas.x + getShortArray0(0, canvas);
        int right = left + clipWidth;
        int clipTop = canvas.y + canvas.height;
        int bottom = top + clipHeight;

        // Пересечение области вывода с областью холста
        if (canvas.x > left)
            left = canvas.x;
        if (canvas.y > top)
            top = canvas.y;
        if (clipLeft < right)
            right = clipLeft;
        if (clipTop < bottom)
            bottom = clipTop;
        short visibleWidth = (short) (right - left);
        short visibleHeight = (short) (bottom - top);
        if (visibleWidth > 0) {
            if (visibleHeight <= 0)
                return;

            int startCol = left - offX;
            int endCol = startCol + visibleWidth;
            int startRow = top - offY;
            int endRow = startRow + visibleHeight;

            // --- Вертикальный цикл по ячейкам повторения ---
            int stepY;
            for (int y = startRow; y < endRow; y += stepY) {
                // Смещение внутри ячейки
                int row = (y - screenOffsetY) % tileHeight;
                int cellBottom = endRow - y + row;
                if (tileHeight < cellBottom)
                    cellBottom = tileHeight;
                stepY = cellBottom - row;

                // The source offset inside a tile is applied on whichever side is positive: the
                // destination is shifted when the offset lies ahead of row, the source when it
                // lies behind.
                int dstShiftY = sourceOffsetY - row;
                if (dstShiftY < 0)
                    dstShiftY = 0;
                int srcShiftY = row - sourceOffsetY;
                if (srcShiftY < 0)
                    srcShiftY = 0;
                int rowLimit = cellBottom - sourceOffsetY;
                if (tilesDown < rowLimit)
                    rowLimit = tilesDown;
                // A tile part that falls outside the source area gives a height of 0 rather than a
                // negative value.
                int rowHeight = rowLimit - srcShiftY;
                if (rowHeight < 0)
                    rowHeight = 0;

                // --- Горизонтальный цикл ---
                int stepX;
                for (int x = startCol; x < endCol; x += stepX) {
                    int col = (x - screenOffsetX) % tileWidth;
                    int cellRight = endCol - x + col;
                    if (tileWidth < cellRight)
                        cellRight = tileWidth;
                    stepX = cellRight - col;

                    int dstShiftX = sourceOffsetX - col;
                    if (dstShiftX < 0)
                        dstShiftX = 0;
                    int srcShiftX = col - sourceOffsetX;
                    if (srcShiftX < 0)
                        srcShiftX = 0;
                    int colLimit = cellRight - sourceOffsetX;
                    if (tilesAcross < colLimit)
                        colLimit = tilesAcross;
                    int colWidth = colLimit - srcShiftX;
                    if (colWidth < 0)
                        colWidth = 0;

                    // canvas.state is 1 during every sprite draw of this loop and reset to 0 after
                    // all rows are done.
                    canvas.state = 1;
                    drawSprite(def, (short) (x + dstShiftX),
                            (short) (y + dstShiftY),
                            (short) (sourceWidth + srcShiftX),
                            (short) (sourceHeight + srcShiftY),
                            (short) colWidth,
                            (short) rowHeight, canvas);
                }
            }
            // The state is reset only after a non-empty draw; an early return leaves it unchanged.
            canvas.state = 0;
        }
    }

    /**
     * Вспомогательный метод: Add Unit
     */

    private static void addUnit(short id, int x, int y,
                                Frame data) {
        Frame city = Engine.getLinked((Frame) data.data[2]);
        Frame list = (Frame) city.data[4];
        Frame unit = null;
        // An id matching none of the three types leaves unit null, and the following unit.x access
        // fails.
        if (Engine.isOfType(id, (byte) 0, list))
            unit = new Frame(list, id, x, y,
                    172);
        else if (Engine.isOfType(id, (byte) 1, list))
            unit = new Frame(list, id, x, y,
                    111);
        else if (Engine.isOfType(id, (byte) 2, list))
            unit = new Frame(list, id, x, y,
                    45);
        int cat = 0;

        Frame owner = (Frame) city.data[3];
        if (Engine.isOfType(unit.x, (byte) 0,
                (Frame) unit.data[3])) {
            cat = 0;
        } else if (isSet(unit)) {
            cat = 1;
        } else if (Engine.isSpecial(unit)) {
            cat = 2;
        }
        ((Frame[][]) owner.data[3])[cat][((short[]) owner.data[4])[cat]] = unit;
        ((short[]) owner.data[4])[cat]++;

        Frame children = city;
        linkNode(unit, children);
        // Each of the five counters gets this unit's cell count for its index.
        for (int i = 0; i < 5; i++) {
            Frame counters = Engine.getCounters(data);

            addToArray5((byte) i,
                    countCells((byte) i, unit), counters);
        }
        Frame vals = findLeaf(data);
        int diff = Engine.getValue(unit);
        setIntArray0(1, Engine.getInt(1, vals) + diff,
                vals);
    }

    /**
     * Бизнес-процесс: Process Turn
     */

    public static void processTurn(Link ctx) {
        setBitFlag(24, true, ctx.owner);

        short chaos = Engine.random((short) 1, (short) 100);
        byte mode = makeContext(ctx.level);

        // One roll of 1..100 is tested against each threshold; mode 2 triggers the event on 20 or
        // less, while modes 1 and 0 never do since chaos is at least 1.
        if ((mode == 2 && chaos <= 20)
                || (mode == 1 && chaos <= 0)
                || (mode == 0 && chaos <= 0)) {
            Engine.triggerEvent(ctx);
        }
        if ((mode == 2 && chaos <= 30)
                || (mode == 1 && chaos <= 80)
                || (mode == 0 && chaos <= 100)) {
            Frame area = Engine.getUnitLists(getChild2b(getChild2c(getChild16(Engine.getRoot()))));
            Frame friendlyUnit = null;

            int min = -1;
            boolean mobile = false;

            // Случайная начальная позиция обхода
            short drop = 0;
            // Starting the scan at a random index spreads picks among equally good units; the scan
            // stops early at a unit with counter 0, the lowest possible.
            if (((short[]) area.data[4])[2] > 0) {
                drop = Engine.random((short) 0, (short) (((short[]) area.data[4])[2] - 1));
            }
            for (int x = 0; x < ((short[]) area.data[4])[2] && !mobile; x++) {
                Frame who = ((Frame[][]) area.data[3])[2][(x + drop) % ((short[]) area.data[4])[2]];
                int value0 = Engine.getCounter(2, who);
                if (Engine.isAvailable(who) && (-1 == min || value0 < min)) {
                    friendlyUnit = who;
                    min = value0;
                    if (value0 == 0)
                        mobile = true;
                }
            }
            if (null != friendlyUnit)
                updateAnimFrameSet(2, Engine.getCounter(2, friendlyUnit) + 1, friendlyUnit);

            if (null != friendlyUnit) {
                setBitFlag(28, true, ctx.owner);
                Engine.advance(1, ctx);
            }
        }
        // Mode 2 never sets flags 26 and 28 here, mode 1 sets them on a roll below 50, mode 0 on
        // every roll of 1..99.
        if ((mode == 2 && chaos < 0)
                || (mode == 1 && chaos < 50)
                || (mode == 0 && chaos < 100)) {
            setBitFlag(26, true, ctx.owner);
            setBitFlag(28, true, ctx.owner);
        }
    }

    /**
     * Вспомогательный метод: Assign Targets
     */

    private static boolean assignTargets(Frame data) {
        boolean loop = true;
        for (int i = 0; i < Engine.getInt(3, data); i++) {
            Link ctx = ((Link[]) data.data[1])[i];
            boolean proc;
            if (null == ctx.target) {
                if (ctx.origin != null || testBit(25, ctx.owner)) {
                    Frame area = Engine.getUnitLists(getCurrentFrame());
                    Frame friendlyCity = null;
                    boolean buildable = false;

                    // Случайная начальная позиция обхода
                    short drop = 0;
                    // The scan starts at a random index; the last available unit with a positive
                    // remaining cost wins, unless one in state 0 ends the scan first.
                    if (((short[]) area.data[4])[0] > 0) {
                        drop = Engine.random((short) 0, (short)
                                (((short[]) area.data[4])[0] - 1));
                    }
                    for (int x = 0; x < ((short[]) area.data[4])[0] && !buildable; x++) {
                        Frame who = ((Frame[][]) area.data[3])[0][(x + drop) % ((short[]) area.data[4])[0]];
                        byte value0 = Engine.getState(who);
                        int value1 = 0;

                        if (Engine.isAvailable(who))
                            value1 = getCost(who)
                                    - getCountValue(who);
                        if (value1 > 0) {
                            friendlyCity = who;
                            if (value0 == 0)
                                buildable = true;
                        }
                    }
                    if (null != friendlyCity)
                        updateAnimFrameSet(1, Engine.getCounter(1, friendlyCity) + 1, friendlyCity);
                    ctx.target = friendlyCity;
                    // A context that needs a target but finds none is cancelled, and the method
                    // then returns false; contexts with a target, or with no origin and bit 25
                    // clear, count as processed.
                    if (null == ctx.target) {
                        Engine.cancel(ctx);
                        proc = false;
                    } else
                        proc = true;
                } else {
                    proc = true;
                }
            } else {
                proc = true;
            }
            if (!proc)
                loop = false;
        }
        return loop;
    }
}
