public final class CityController {

    /**
     * Draws a node into the frame, dispatching on the node type.
     */
    public static void render(Node c_frame, Node c_node) {

        switch (c_node.type) {

            // Type 0x04 draws a box whose colour comes from the first three shorts of data[3] and
            // whose fill flag comes from short slot 1.
            case 0x04 -> drawBox(c_node.x, c_node.y, getShortArray0(0, c_node), c_node.height,
                    getShortArray0(1, c_node) != 0, ((short[]) c_node.data[3])[0], ((short[]) c_node.data[3])[1],
                    ((short[]) c_node.data[3])[2], c_frame);

            /*
             * Unless a full redraw is pending, the view's bounds are narrowed to the
             * changed area while the layers are drawn, then restored.
             */
            case 0x08 -> {
                // An invisible node returns before any state is read or cleared, so a pending full
                // redraw or height change stays recorded until the node is next drawn while
                // visible.
                if (!Engine.isVisible(c_node)) {
                    return;
                }
                // Read the full-redraw request (slot 5 and state.flag) and the height change
                // before clearing them. Clearing first would lose the request.
                Node state = Engine.getState(getScene(Engine.getRoot()));
                short viewHeight = getShortE((Node) c_node.data[17]);
                // Slot 8 keeps the view height from the last draw. When the height differs, the
                // stored dirty area may be stale, so a full redraw is forced.
                boolean heightChanged = viewHeight != getShortArray0(8, c_node);
                Engine.setShortArray0(8, viewHeight, c_node);
                boolean fullRedraw = getShortArray0(5, c_node) != 0 || state.flag != 0 || heightChanged;
                // Both redraw requests are consumed here, so each triggers one full redraw only.
                Engine.setShortArray0(5, (short) 0, c_node);
                state.flag = 0;

                Node grid = (Node) c_node.data[9];
                Node gridInfo = (Node) grid.data[5];
                int cellX = getHeightOrDefault(gridInfo);
                int cellY = getSizeOrDefault(gridInfo);
                // lastIndex is the far corner of the square offset tables. The dirty rectangle
                // below is built from the four corner cells [lastIndex][0],
                // [lastIndex][lastIndex], [0][lastIndex] and [0][0]. A grid size of 0 gives -1 and
                // fails on the array access.
                int lastIndex = Engine.getGridSize((Node) grid.data[5]) - 1;
                int[][] offsetsX = (int[][]) grid.data[6];
                int[][] offsetsY = (int[][]) grid.data[7];
                // The -41 and -141 shifts match the ones used for the selected sprite and in case
                // 0x0F, so all of these rectangles share one screen origin.
                int originX = cellX * 8 - cellY * 4 - getExtent((Node) grid.data[4]) - 41;
                int originY = cellY * 8 + cellX * 2 - getWidthWithOffset((Node) grid.data[4]) - 141;
                Table sheet = (Table) (Branch) grid.data[3];
                // The left edge uses frame 2 and the top uses frame 1 of the sheet. Width and
                // height are taken from the opposite corners with frames 0 and 3. The results are
                // cast to short, so very large offsets wrap.
                short left = (short) (originX + offsetsX[lastIndex][0] + getFrameX(2, sheet));
                short top = (short) (originY + offsetsY[lastIndex][lastIndex] + Engine.getFrameY(1, sheet));
                short[] dirty = Engine.cloneRect(Engine.newRect(left, top,
                        (short) (originX + offsetsX[0][lastIndex] + getFrameX(0, sheet) + getFrameWidth(0, sheet) - left),
                        (short) (originY + offsetsY[0][0] + Engine.getFrameY(3, sheet) + getFrameHeight(3, sheet) - top)));

                // grow the dirty area by the selected entity's sprite
                Node selected = Engine.getSelected((Node) c_node.data[9]);
                // Without a selection, the dirty area is only the grid's bounding box.
                if (selected != null) {
                    Node layer = (Node) c_node.data[8];
                    int scrollX = getExtent((Node) layer.data[4]);
                    int scrollY = getWidthWithOffset((Node) layer.data[4]);
                    int selX = Engine.getCellX(selected);
                    int selY = getCellY(selected);
                    int baseX = selX * 8 - selY * 4;
                    Node sprites = (Node) layer.data[3];
                    short frameIndex = getFrameIndex(selected);
                    Table selSheet = ((Table[]) sprites.data[1])[frameIndex];
                    short[] selRect = Engine.cloneRect(Engine.newRect(
                            (short) (getFrameX(0, selSheet) + (baseX - scrollX - 41)),
                            (short) (selX * 2 + selY * 8 - scrollY - 141 + Engine.getFrameY(0, selSheet)),
                            getFrameWidth(0, selSheet), getFrameHeight(0, selSheet)));
                    // This is a bounding-box union of dirty and selRect. For example, dirty
                    // (10,10,20,20) and selRect (25,5,10,10) give (10,5,25,25).
                    short unionLeft = selRect[0];
                    if (dirty[0] < selRect[0]) {
                        unionLeft = dirty[0];
                    }
                    short unionTop = selRect[1];
                    if (dirty[1] < selRect[1]) {
                        unionTop = dirty[1];
                    }
                    short dirtyRight = (short) (dirty[0] + dirty[2]);
                    short unionRight = (short) (selRect[0] + selRect[2]);
                    if (dirtyRight > unionRight) {
                        unionRight = dirtyRight;
                    }
                    short dirtyBottom = (short) (dirty[1] + dirty[3]);
                    short unionBottom = (short) (selRect[1] + selRect[3]);
                    if (dirtyBottom > unionBottom) {
                        unionBottom = dirtyBottom;
                    }
                    copyRect(Engine.newRect(unionLeft, unionTop, (short) (unionRight - unionLeft),
                            (short) (unionBottom - unionTop)), dirty);
                }

                // clip keeps this frame's dirty area before it is merged with the previous one, so
                // data[18] stores only this frame's area for the next frame.
                short[] clip = Engine.cloneRect(dirty);
                // Copy the view bounds before they are narrowed. They are restored after drawing
                // when this was not a full redraw.
                short[] savedBounds = Engine.cloneRect(Engine.getBounds((Node) c_node.data[17]));
                // On a partial redraw, the view is narrowed to the union of last frame's and this
                // frame's dirty areas. This covers both where things were and where they are now.
                // On a full redraw the bounds are left as they are.
                if (!fullRedraw) {
                    // union with the previous dirty area, limited to the view
                    Node view = (Node) c_node.data[17];
                    short[] previous = (short[]) c_node.data[18];
                    short unionLeft = previous[0];
                    if (clip[0] < previous[0]) {
                        unionLeft = clip[0];
                    }
                    short unionTop = previous[1];
                    if (clip[1] < previous[1]) {
                        unionTop = clip[1];
                    }
                    short clipRight = (short) (clip[0] + clip[2]);
                    short unionRight = (short) (previous[0] + previous[2]);
                    if (clipRight > unionRight) {
                        unionRight = clipRight;
                    }
                    short clipBottom = (short) (clip[1] + clip[3]);
                    short unionBottom = (short) (previous[1] + previous[3]);
                    if (clipBottom > unionBottom) {
                        unionBottom = clipBottom;
                    }
                    short viewLeft = getShortC2(view);
                    short viewTop = Engine.getTop(view);
                    int viewRight = viewLeft + Engine.getWidth(view);
                    // right and bottom are rebuilt through a short cast of the width and height,
                    // so they follow the same wrapping as the rectangle fields.
                    int right = unionLeft + (short) (unionRight - unionLeft);
                    int viewBottom = viewTop + getShortE(view);
                    int bottom = unionTop + (short) (unionBottom - unionTop);
                    // Clamp the union to the view's own edges so the narrowed bounds never extend
                    // past the unnarrowed view.
                    if (viewLeft > unionLeft) {
                        unionLeft = viewLeft;
                    }
                    if (viewTop > unionTop) {
                        unionTop = viewTop;
                    }
                    if (viewRight < right) {
                        right = viewRight;
                    }
                    if (viewBottom < bottom) {
                        bottom = viewBottom;
                    }
                    setRect(Engine.newRect(unionLeft, unionTop, (short) (right - unionLeft), (short) (bottom - unionTop)),
                            view);
                }
                // Save this frame's dirty area. The next partial redraw unions with it.
                copyRect(clip, (short[]) c_node.data[18]);
                Node view = (Node) c_node.data[17];
                Engine.setClip(getShortC2(view), Engine.getTop(view), Engine.getWidth(view), getShortE(view), c_frame);
                Engine.beginClip(c_frame);
                // Layer order is data[10], then data[8], then data[9]. Later layers are drawn over
                // earlier ones.
                render(c_frame, (Node) c_node.data[10]);
                render(c_frame, (Node) c_node.data[8]);
                render(c_frame, (Node) c_node.data[9]);
                // The selected entity is drawn last so it appears above all layers. Case 0x1A
                // skips it in its own loop, so it is not drawn twice.
                Node highlighted = Engine.getSelected((Node) c_node.data[9]);
                if (highlighted != null) {
                    Engine.drawEntity(c_frame, highlighted, (Node) c_node.data[8]);
                }
                // Reset the clip to a fixed 128x128 area before the children are drawn.
                Engine.setClip((short) 0, (short) 0, (short) 128, (short) 128, c_frame);
                // The bounds are restored only when they were narrowed above.
                if (!fullRedraw) {
                    setRect(savedBounds, (Node) c_node.data[17]);
                }
                Engine.drawChildren(c_frame, c_node);
            }

            case 0x0F -> {
                Node c_font = (Node) c_node.data[5];
                int char_h = getHeightOrDefault(c_font);
                int char_w = getSizeOrDefault(c_font);
                int charForHSPData = Engine.getGridSize((Node) c_node.data[5]);
                int lastIndex = charForHSPData - 1;
                int[][] hspData = (int[][]) c_node.data[6];
                int[][] hspData11 = (int[][]) c_node.data[7];
                int yCenter = char_h * 8 - char_w * 4 - getExtent((Node) c_node.data[4]) - 41;
                int xCenter = char_w * 8 + char_h * 2 - getWidthWithOffset((Node) c_node.data[4]) - 141;
                Branch textStyle = (Branch) c_node.data[3];
                // sprIndex 23 marks a height byte of 0. In that case only the edge sprites are
                // drawn and the interior fill loop below is skipped.
                int sprIndex = (byte) c_font.height == 0 ? 23 : (Engine.isActive(c_font) ? 20 : 21);
                // the four edge sprites start at 0, 4 or 12
                int edgeIndex = 0;
                if ((byte) c_font.height != 0) {
                    edgeIndex = sprIndex == 21 ? 12 : 4;
                }

                // Each pass draws one cell on each of the four edges of the square: last column,
                // last row, first column, first row. It also fills row charIndex when there is a
                // fill sprite. A square of size n therefore draws 4n edge sprites and, when
                // filled, n*n fill sprites.
                for (int charIndex = 0; charIndex < charForHSPData; charIndex++) {
                    drawSprite(     edgeIndex, c_frame,
                                   (short)(yCenter + hspData[charIndex][lastIndex]),
                                    (short)(xCenter + hspData11[charIndex][lastIndex]),
                                    (short) 0, (short) 0,
                                    false, false,
                                    (Table)textStyle
                    );
                    drawSprite(     edgeIndex+1, c_frame,
                                   (short)(yCenter + hspData[lastIndex][charIndex]),
                                    (short)(xCenter + hspData11[lastIndex][charIndex]),
                                    (short) 0,(short) 0,
                                    false, false,
                                    (Table)textStyle
                    );
                    drawSprite(     edgeIndex+2, c_frame,
                                   (short)(yCenter + hspData[charIndex][0]),
                                    (short)(xCenter + hspData11[charIndex][0]),
                                    (short) 0,(short) 0,
                                    false, false,
                                    (Table)textStyle
                    );
                    drawSprite(     edgeIndex+3, c_frame,
                                   (short)(yCenter + hspData[0][charIndex]),
                                    (short)(xCenter + hspData11[0][charIndex]),
                                    (short) 0,(short) 0,
                                    false, false,
                                    (Table)textStyle
                    );

                    if (sprIndex != 23) {
                        for (int offset2 = 0; offset2 < charForHSPData; offset2++){
                             drawSprite( sprIndex, c_frame,
                                   (short)(yCenter + hspData[charIndex][offset2]),
                                    (short)(xCenter + hspData11[charIndex][offset2]),
                                    (short) 0,(short) 0,
                                    false, false,
                                    (Table)textStyle
                            );
                        }
                    }
                }
            }

            case 0x19 -> {
                Table bitmap = (Table)(Branch)c_node.data[5];
                // A missing bitmap draws nothing. Short slot 2 is passed as a second flag next to
                // slot 1.
                if (bitmap == null) return;
                int sprIndex = ((int[])c_node.data[4])[0];
                drawSprite(sprIndex, c_frame,
                    c_node.x,
                    c_node.y,
                    getShortArray0( 0, c_node),
                    c_node.height,
                    getShortArray0( 1, c_node)!=0,
                    getShortArray0( 2, c_node)!=0,
                    bitmap
                );
            }

            case 0x1A -> {
                Node c_node10 = (Node) ((Node) ((Node) c_node.data[5]).data[6]).data[0];
                Node c_node11 = Engine.getSelected(Engine.getContainer((Node) c_node.data[5]));
                // Walk the linked list through data[0] starting at the container's first entry.
                // The list ends at null.
                for (; c_node10 != null; c_node10 = (Node) c_node10.data[0]) {
                    // The selected entity is skipped here because case 0x08 draws it after all
                    // layers.
                    if (c_node10 == c_node11) continue;
                    Engine.drawEntity(c_frame, c_node10, c_node);
                }
            }

            case 0x1C -> {
                short viewH = Engine.getBounds(c_node)[3];
                short viewW = Engine.getBounds(c_node)[2];
                drawBox ((short) 0, (short) 0,
                        viewW, viewH,
                        true, 222, 222, 220, c_frame);
                // These are three nested boxes: an outer frame, a 3-pixel inset, then a lighter
                // inner box inset by 4 and 5. Each inner box's width and height shrink to match,
                // so narrow bounds give zero or negative sizes.
                drawBox ((short) 3, (short) 3,
                        (short)(viewW - 6), (short)(viewH - 6),
                        true, 85, 143, 227, c_frame);
                drawBox ((short) 4, (short) 5,
                        (short)(viewW - 6 - 2), (short)(viewH - 6 - 6),
                        true, 141, 191, 242, c_frame);
            }

            case 0x4B, 0xA1 -> {
                short[] rect = Engine.getBounds(c_node);
                drawBox ((short) 0, (short) 0,
                        rect[2], rect[3],
                        true, 222, 222, 220, c_frame);
            }

            case 0x55 -> {
                short[] rect = Engine.getBounds(c_node);
                drawBox ((short) 3, (short) 3,
                        (short)(rect[2] - 6), (short)(rect[3] - 6),
                        true, 77, 137, 225, c_frame);
                drawBox (
                        (short) 4, (short) 4,
                        (short)(rect[2] - 6 - 2), (short)(rect[3] - 6 - 2),
                        true, 104, 160, 237, c_frame);
            }

            case 0x5C -> {

                int sourceTileHalfHeightXOffset = getExtent(
                        (Node) c_node.data[5]);
                int sourceTileHalfWidthYOffset = getWidthWithOffset(
                        (Node)  c_node.data[5]);
                Node c_rect = (Node)c_node.data[9];
                short frameLeft = getShortC2(c_rect);
                short frameTop = Engine.getTop(c_rect);
                short frameRight = Engine.getRight(c_rect);
                short frameBottom = getEnd(c_rect);
                drawBox(
                    frameLeft,
                    frameTop,
                    Engine.getWidth(c_rect),
                    getShortE(c_rect),
                    true,
                    124, 138, 77,
                    c_frame
                );

                int minMapX;
                int minMapY;
                int maxMapX;
                int maxMapY;
                {
                    int viewL = sourceTileHalfHeightXOffset + frameLeft;
                    int viewT = sourceTileHalfWidthYOffset + frameTop;
                    // The visible tile range comes from the four view corners in tile space. It is
                    // widened by one tile on each side so that partly visible tiles at the edges
                    // are included.
                    minMapX = toTileX(viewL, viewT, c_node)-1;
                    minMapY = toTileY(sourceTileHalfHeightXOffset + frameRight,
                                           viewT,
                                           c_node) -1;
                    maxMapX = toTileX(
                                        sourceTileHalfHeightXOffset + frameRight ,
                                        sourceTileHalfWidthYOffset + frameBottom ,
                                        c_node) + 1;
                    maxMapY = toTileY(
                                        sourceTileHalfHeightXOffset + frameLeft  ,
                                        sourceTileHalfWidthYOffset + frameBottom ,
                                        c_node) + 1;
                }
                // Clamp the range to the map. The loops stop before maxMapX and maxMapY, so column
                // 95 and row 70 are never drawn.
                if (minMapX < 0) minMapX = 0;
                if (minMapY < 0) minMapY = 0;
                if (95 < maxMapX) maxMapX = 95;
                if (70 < maxMapY) maxMapY = 70;
                /*
                 * Two-pass map tile renderer
                 */
                for (int tileY=minMapY; tileY<maxMapY; tileY++) {
                    for (int tileX=minMapX; tileX<maxMapX; tileX++) {
                        var tileType = Engine.getTile(tileX, tileY, (Node)c_node.data[6]);
                        if (!isBackgroundTile(tileType)) continue;
                        drawTile(
                                c_frame, tileX, tileY,
                                        sourceTileHalfHeightXOffset,
                                                sourceTileHalfWidthYOffset,
                                        c_node
                        );
                    }
                }
                // The second pass reuses minMapY as its row counter. The first pass has already
                // finished with it.
                for (; minMapY<maxMapY; minMapY++) {
                    for (int tileX=minMapX; tileX<maxMapX; tileX++) {
                        var tileType = Engine.getTile(tileX, minMapY, (Node)c_node.data[6]);
                        if (isBackgroundTile(tileType)) continue;
                        drawTile(
                                c_frame, tileX, minMapY,
                                        sourceTileHalfHeightXOffset,
                                        sourceTileHalfWidthYOffset,
                                        c_node
                        );
                    }
                }

            }

            case 0x78 -> {
                Picture imageData = (Picture)c_node.data[3];
                if (imageData == null) return;
                // When short slots 1 and 2 are both zero, the whole image is drawn into the node's
                // bounds. Otherwise the full image region is drawn at x, y with slot 0 and height
                // as the size.
                if (getShortArray0(1, c_node) == 0 && getShortArray0(2, c_node) == 0) {
                    drawImage(
                        imageData,
                        getShortC2(c_node),
                        Engine.getTop(c_node),
                        (short) 0,
                        (short) 0,
                        Engine.getWidth(c_node),
                        getShortE(c_node),
                        c_frame
                    );
                    return;
                }
                drawImageRegion(imageData, imageData.width, imageData.height, (short) 0, (short) 0, (short) 0, (short) 0,
                        imageData.width, imageData.height, c_node.x, c_node.y, getShortArray0(0, c_node),
                        c_node.height, c_frame);
            }

            /*
             * Text: a single line, or several lines of which only those
             * inside the frame's clip are drawn.
             */
            case 0x96 -> {

                Node   c_font   = (Node)c_node.data[4];
                Frame2 bitmap   = (Frame2)c_node.data[3];

                // Nothing is drawn for an empty font node, a missing bitmap, or text whose first
                // byte is 0.
                if (isEmpty(c_font)) return;
                if (bitmap == null)  return;

                int   breakVal    = getShortArray0(1, c_node);
                int   markYoffset = getShortArray0(4, c_node);

                // One line is used when there is no break value or at most one line is stored in
                // slot 4.
                if ( breakVal == 0 || markYoffset  <= 1) {
                    /* ===== Single line ===== */
                    short    baseXoffset     = c_node.x;
                    short    wrapYoffset     = c_node.y;
                    short    lineBorder  = getShortArray0(0, c_node);
                    short    wrapXoffset  = c_node.height;
                    byte     textShift  = (byte)getShortArray0(2, c_node);
                    byte[]  textCheck  = (byte[])((Node)c_node.data[4]).data[0];

                    int   charCount   = Engine.textLength(textCheck);
                    short    fillChar    = ((short[])c_node.data[6])[0];

                    if (((byte[])c_font.data[0])[0] == 0) return;

                    short tileLeft    = (short)(baseXoffset + getShortArray0( 1, c_frame));
                    short tileTop    = (short)(wrapYoffset + getShortArray0( 2, c_frame));
                    short viewboxTop    = c_frame.x;
                    short viewboxY    = c_frame.y;
                    short viewboxW    = getShortArray0(0, c_frame);
                    short viewboxH    = c_frame.height;

                    // frame.flag is set to 1 only when the whole line lies inside the clip. It is
                    // reset to 0 after drawing, so it never leaks to later nodes.
                    if (tileLeft >= viewboxTop         &&
                        tileTop >= viewboxY         &&
                        (short)(tileLeft + lineBorder - 1) <= (short)(viewboxTop + viewboxW - 1) &&
                        (short)(tileTop + wrapXoffset - 1) <= (short)(viewboxY + viewboxH - 1)
                    ) {
                        // fully inside the clip
                        c_frame.flag = 1;
                    } else {
                        // The edges are compared inclusively, so a line that only touches the clip
                        // still counts as overlapping. A line with no overlap returns without
                        // drawing.
                        boolean partialOverlap =
                            tileLeft + lineBorder >= viewboxTop   &&
                            tileTop + wrapXoffset >= viewboxY   &&
                            viewboxTop + viewboxW >= tileLeft  &&
                            viewboxY + viewboxH >= tileTop;
                        if (!partialOverlap) return;
                    }

                    drawString (
                        c_frame,
                        c_font,
                        (short)(baseXoffset + Engine.alignOffset(textShift, lineBorder, fillChar)),
                        wrapYoffset,
                        (short)0,
                        charCount,
                        bitmap);
                    c_frame.flag = 0;

                } else {
                    /* ===== Multi-line ===== */
                    short[] charIndexes  = (short[])c_node.data[5];   // start of each line in the text
                    short   lineCount    = getShortArray0(4, c_node);
                    short   baseX        = c_node.x;
                    short   baseY        = c_node.y;
                    short   boxWidth     = getShortArray0(0, c_node);
                    short   boxHeight    = c_node.height;
                    short   firstLine    = getShortArray0(3, c_node);
                    byte    textField    = (byte)getShortArray0(2, c_node);
                    short[] lineWidths   = (short[])c_node.data[6];
                    if (bitmap == null) return;

                    // lineStep is the glyph height plus lineSpacing. For example, a height of 10
                    // and spacing of 2 give 12.
                    int   maxCount1   = getFirstValue(bitmap);
                    int   lineH       = maxCount1;
                    int   lineStep    = maxCount1 + bitmap.lineSpacing;

                    short   tileLeft    = (short)(baseX + getShortArray0(1, c_frame));
                    short   offsetY     = getShortArray0(2, c_frame);
                    short   txLeft      = (short)(baseY + offsetY);
                    boolean insideX     = tileLeft >= c_frame.x
                            && (short)(tileLeft + boxWidth - 1) <= (short)(c_frame.x + getShortArray0(0, c_frame) - 1);
                    short   clipTop     = c_frame.y;
                    short   jEnd        = (short)(c_frame.y + c_frame.height - 1);
                    short   textBottom  = (short)(txLeft + boxHeight - 1);

                    // skip the lines above the clip
                    int   startFlag  = clipTop - txLeft;
                    int   lineID     = firstLine;
                    int   visibleTop = txLeft;
                    if (startFlag > 0) {
                        visibleTop = txLeft + startFlag;
                        if (startFlag > maxCount1) {
                            lineID = firstLine + 1 + (startFlag - maxCount1) / lineStep;
                            lineH = lineStep;
                        }
                    }

                    // Return when every line lies above the clip.
                    if (lineID > lineCount - 1) return;

                    short visibleBottom = textBottom;
                    if (textBottom > jEnd) {
                        visibleBottom = jEnd;
                    }
                    // Two skipped lines at step 12 move y down by 24.
                    int   skipped = (lineID - firstLine) * lineStep;
                    short y       = (short)(txLeft - getShortArray0(2, c_frame) + skipped);
                    int   yStart  = visibleTop - offsetY;
                    int   yEnd    = visibleBottom - offsetY;
                    int   currentMaxCount = baseY + skipped;
                    int   nextStep        = currentMaxCount + lineH;
                    // The do-while always draws at least one line. charIndexes must hold lineCount
                    // + 1 entries, because the length of line i is charIndexes[i+1] -
                    // charIndexes[i].
                    do {
                        // The flag is 1 only for lines that lie wholly inside the clip both
                        // horizontally and vertically.
                        int xyCount = (insideX && currentMaxCount >= yStart && nextStep - 1 <= yEnd) ? 1 : 0;
                        c_frame.flag = (short)xyCount;
                        int  charCount  = charIndexes[lineID + 1] - charIndexes[lineID];
                        drawString(c_frame,
                            c_font,
                            (short)(baseX + Engine.alignOffset(textField, boxWidth, lineWidths[lineID])),
                            y,
                            charIndexes[lineID],
                            charCount,
                            bitmap);
                        y += lineStep;
                        lineID++;
                        currentMaxCount = nextStep;
                        nextStep   += lineStep;
                    } while (lineID < lineCount && currentMaxCount <= yEnd);
                    c_frame.flag = 0;
                }
            }

            default -> Engine.drawChildren(c_frame, c_node);
        }
    }

}
