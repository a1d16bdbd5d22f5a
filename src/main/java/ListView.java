/*
 * Draws and drives a vertical menu list inside a fixed 128-pixel-wide area. setContent takes the
 * strings, clamps how many rows show, builds optional "..." short forms and computes every row and
 * arrow position; it must run before paint or handleInput, which index arrays it allocates.
 * handleInput moves the selection kept in the static ListState.selectedIndex, skips checked items
 * and sets chosen on confirm. tick advances the blink, scroll and arrow-press counters. paint
 * draws the whole list when it fits, or else a window of rowCount + 2 slots centred on the
 * selection, which refreshVisible fills.
 */
import javax.microedition.lcdui.Graphics;

public final class ListView extends SelectList implements SpanTables {
    private int centerX = 0;
    private int centerY = 0;
    private int itemWidth = 0;
    private int itemHeight = 0;
    private int selHeight = 15;
    private int padding = 0;
    /**
     * Static, so every ListView shares one centre slot, and each setContent call overwrites it.
     */
    private static byte centerSlot = 0;
    private int top = 0;
    private int visibleHeight = 0;
    /**
     * Holds rowCount + 2 strings: slot centerSlot is the selected item, and the other slots hold
     * its neighbours with wrap-around, one extra at each end.
     */
    private String[] visibleItems = null;
    private String[] shortItems = null;
    private byte layoutMode = 0;
    /**
     * checked is indexed by item; slotChecked copies those marks per visible slot and is filled by
     * refreshVisible for the scrolling view.
     */
    private byte[] checked = null;
    private byte[] slotChecked = null;
    private boolean ready = false;
    private boolean truncate = false;
    private int scrollTick = 0;
    private byte arrowHeight = 6;
    private byte pressTimer = 0;
    /**
     * These anchors come from setContent and setCenterY: rowY is the first row of a list that
     * fits, upperRowY is slot 0 of the scrolling window, and lowerRowY is the base for the
     * highlight band.
     */
    private int rowY = 0;
    private int upperRowY = 0;
    private int upArrowY = 0;
    private int downArrowY = 0;
    private int lowerRowY = 0;
    private boolean needsRefresh = true;
    private boolean showUp = true;
    private boolean showDown = true;
    private int textAlign;
    private boolean showBorder = true;

    public ListView() {
    }

    public ListView(int w, int h) {
        // The area is always 128 by 128, whatever w and h are passed.
        super(128, 128);
        this.clearChosen();
        super.font = 0;
    }

    public final void setContent(String[] items, int x, int y, int count, boolean truncate) {
        ListState.selectedIndex = 0;
        this.textAlign = 1;
        this.showBorder = true;
        super.itemCount = 0;
        super.frame = 0;
        this.scrollTick = 0;
        super.items = null;
        super.chosen = false;
        // Flag 32 hides the highlight and the blink, and flags 8 and 16 give the up and down
        // arrows their pressed colour; each new content starts with all three off.
        this.clearFlag((byte) 32);
        this.clearFlag((byte) 8);
        this.clearFlag((byte) 16);
        this.clearChosen();
        this.truncate = false;
        this.needsRefresh = true;
        System.gc();
        // count becomes the number of rows shown, so a list shorter than count shows only its own
        // items.
        if (items.length <= count) {
            count = items.length;
        }

        // itemCount holds the total item count as a byte, so more than 127 items wraps.
        super.itemCount = (byte) items.length;
        super.items = items;
        if (truncate) {
            // When a prefix first reaches 128 pixels, the line keeps all but the last four of its
            // characters and adds "..."; if the 20th character (k = 19) crosses the limit, the
            // short form is the first 16 characters plus "...". Text that never reaches 128 pixels
            // is kept whole.
            this.shortItems = new String[super.items.length];

            for (int i = 0; i < this.shortItems.length; ++i) {
                for (int k = 0; k < super.items[i].length(); ++k) {
                    if (GameCanvas.measureText(super.items[i].substring(0, k + 1), 0) >= 128) {
                        this.shortItems[i] = super.items[i].substring(0, k - 3) + "...";
                        break;
                    }

                    this.shortItems[i] = super.items[i].substring(0, k + 1);
                }
            }
        }

        // 64 is half the 128-pixel width, so everything is centred on the list area.
        this.centerX = 64;
        this.centerY = y;
        super.rowCount = (byte) count;
        this.itemWidth = 0;
        this.itemHeight = GameCanvas.getFontHeight(0) + 2;
        this.padding = 2;
        // With 5 rows, centerSlot is 3 and visibleItems has 7 slots: 0 to 2 above the selection, 3
        // for it, and 4 to 6 below.
        centerSlot = (byte) (super.rowCount + 2 >> 1);
        this.top = this.centerY - (super.rowCount * (this.itemHeight + this.padding) >> 1);
        this.visibleHeight = super.rowCount * (this.itemHeight + this.padding);
        this.visibleItems = new String[super.rowCount + 2];

        for (int i = 0; i < this.visibleItems.length; ++i) {
            this.visibleItems[i] = "";
        }

        super.font = 0;
        // layoutMode is set to 2 just before the switch, so content set here always takes case 2.
        this.layoutMode = 2;
        this.ready = true;
        this.truncate = truncate;
        this.checked = new byte[super.items.length];
        this.slotChecked = new byte[super.items.length + 2];
        this.loadSprites();
        switch (this.layoutMode) {
            case 2:
                // With a 10-pixel font (itemHeight 12, step 14), selHeight 15, 5 rows and centerY
                // 80: rowY = 80 - (73 >> 1) = 44 and upperRowY = 80 - (101 >> 1) = 30, one step
                // above. The band is 4 normal rows plus one selected row 15 + 2 tall.
                this.rowY = this.centerY - ((super.rowCount - 1) * (this.itemHeight + this.padding) + (this.selHeight + this.padding) >> 1);
                this.upperRowY = this.centerY - ((super.rowCount + 1) * (this.itemHeight + this.padding) + (this.selHeight + this.padding) >> 1);
                this.upArrowY = this.centerY - ((super.rowCount - 1) * (this.itemHeight + this.padding) + (this.selHeight + this.padding) >> 1);
                this.downArrowY = this.centerY + ((super.rowCount - 1) * (this.itemHeight + this.padding) + (this.selHeight + this.padding) >> 1);
                this.lowerRowY = this.centerY - ((super.rowCount + 1) * (this.itemHeight + this.padding) + this.selHeight >> 1);
                break;
            default:
                this.rowY = this.centerY - (super.rowCount * (this.itemHeight + this.padding) >> 1);
                this.upperRowY = this.centerY - ((super.rowCount + 2) * (this.itemHeight + this.padding) >> 1);
                this.upArrowY = this.centerY - (super.rowCount * (this.itemHeight + this.padding) >> 1);
                this.downArrowY = this.centerY + (super.rowCount * (this.itemHeight + this.padding) >> 1);
                this.lowerRowY = this.centerY - ((super.rowCount + 2) * (this.itemHeight + this.padding) >> 1);
        }

        // Fills the slots now; needsRefresh makes the first paint repeat it.
        this.refreshVisible();
        this.showUp = true;
        this.showDown = true;
    }

    /**
     * After an arrow press the first tick sets pressTimer to 3. The flag clears when it counts
     * back to 0, so the pressed color shows for four ticks.
     */
    public final void tick() {
        ++super.frame;
        ++this.scrollTick;
        if (this.hasFlag((byte) 8)) {
            if (this.pressTimer == 0) {
                this.pressTimer = 3;
            } else {
                --this.pressTimer;
                if (this.pressTimer == 0) {
                    this.clearFlag((byte) 8);
                }
            }
        } else if (this.hasFlag((byte) 16)) {
            if (this.pressTimer == 0) {
                this.pressTimer = 3;
            } else {
                --this.pressTimer;
                if (this.pressTimer == 0) {
                    this.clearFlag((byte) 16);
                }
            }
        }
    }

    private synchronized void refreshVisible() {
        // Any exception is swallowed and leaves the slots as they were. An empty list, for
        // instance, makes % source.length divide by zero.
        try {
            int posOffset = 0;

            int selIndex;

            for (int slot = centerSlot; slot < this.visibleItems.length; ++slot) {
                // With truncate on, only the centre slot gets the full text, so the scrolling text
                // of the selected row can show all of it; the other slots get the short forms.
                String[] source = this.truncate && centerSlot == slot ? super.items : (!this.truncate ? super.items : this.shortItems);
                // Slots from the centre down take the selection and the items after it, wrapping:
                // with 7 items, 5 rows and selection 0, slots 3 to 6 get items 0, 1, 2 and 3.
                this.visibleItems[slot] = source[(ListState.selectedIndex + posOffset) % source.length];
                if (this.checked[(ListState.selectedIndex + posOffset) % source.length] == 1) {
                    this.slotChecked[slot] = 1;
                } else {
                    this.slotChecked[slot] = 0;
                }

                ++posOffset;
            }

            posOffset = 0;

            // Slots above the centre take the items before the selection, nearest first; in the
            // same example slots 2, 1 and 0 get items 6, 5 and 4.
            for (int slot = centerSlot - 1; slot >= 0; --slot) {
                String[] source = this.truncate ? this.shortItems : super.items;
                // Adding one length is enough, because at most centerSlot slots are filled backwards
                // and centerSlot never exceeds the item count.
                if ((selIndex = ListState.selectedIndex - 1 - posOffset) < 0) {
                    selIndex += source.length;
                }

                this.visibleItems[slot] = source[selIndex];
                if (this.checked[selIndex] == 1) {
                    this.slotChecked[slot] = 1;
                } else {
                    this.slotChecked[slot] = 0;
                }

                ++posOffset;
            }
        } catch (Exception e) {
        }
    }

    public final void paint(Graphics g) {
        try {
            if (this.needsRefresh) {
                this.refreshVisible();
                this.needsRefresh = false;
            }

            g.setColor(16777215);
            // The clip starts 2 pixels above top because the highlight band is drawn 2 pixels
            // above its row.
            g.setClip(0, this.top - 2, super.width, this.visibleHeight);

            for (int row = 0; row < super.rowCount + 2; ++row) {
                if (this.layoutMode == 1) {
                    g.fillRect(this.centerX - (this.itemWidth >> 1), this.lowerRowY + row * (this.itemHeight + this.padding), this.itemWidth, this.itemHeight);
                } else if (this.layoutMode == 2) {
                    if (super.itemCount <= super.rowCount) {
                        // The band for item i sits at row i + 1, because lowerRowY lies about one
                        // step above rowY. In the example from setContent, selection 0 gives 31 +
                        // 14 - 2 = 43, one pixel above the first row at 44, and the text is drawn
                        // from 43 too.
                        if (row == ListState.selectedIndex + 1) {
                            this.drawHighlight(g, this.centerX, this.lowerRowY + row * (this.itemHeight + this.padding) - 2, super.width);
                        }
                    } else if (row == centerSlot && !this.hasFlag((byte) 32)) {
                        this.drawHighlight(g, this.centerX, this.lowerRowY + row * (this.itemHeight + this.padding) - 2, super.width);
                    }
                }
            }

            int savedFrame = GameCanvas.getFontFrame(super.font);
            // Frame 2 is the unselected style; the font's previous frame is put back at the end of
            // paint.
            GameCanvas.setFontFrame(super.font, 2);
            if (super.itemCount <= super.rowCount) {
                // every item fits: draw the whole list directly
                try {
                    int shift = 0;
                    int savedFontFrame = GameCanvas.getFontFrame(super.font);

                    for (int row = 0; row < super.rowCount; ++row) {
                        boolean selected = false;
                        String text = super.items[row];
                        boolean shown = true;
                        int rowHeight = this.itemHeight;
                        int fontFrame = 2;
                        if (row == ListState.selectedIndex) {
                            // The selected row is hidden on one tick in ten, when frame % 10 is 0,
                            // which makes it blink.
                            if (super.frame % 10 == 0) {
                                shown = false;
                            }

                            fontFrame = 3;
                            shift = 0;
                            if (this.layoutMode == 2) {
                                rowHeight = this.selHeight;
                            }

                            selected = true;
                        } else if (row > ListState.selectedIndex && this.layoutMode == 2) {
                            // Rows after the selection move down by selHeight - itemHeight (15 -
                            // 12 = 3 in the example) to make room for the taller selected row.
                            // shift keeps that value for every later row.
                            shift = this.selHeight - this.itemHeight;
                        }

                        // A checked item uses frame 4 even when it is selected.
                        if (this.checked[row] == 1) {
                            fontFrame = 4;
                        }

                        if (shown) {
                            if (this.truncate && selected) {
                                // textOffsetY centres the font vertically within the row's height.
                                int textOffsetY = (rowHeight >> 1) - (GameCanvas.getFontHeight(super.font) >> 1);
                                GameCanvas.setFontFrame(super.font, fontFrame);
                                GameCanvas.drawScrollingText(g, text, this.centerX - (this.layoutMode == 2 ? super.width >> 1 : this.itemWidth >> 1),
                                        this.rowY + row * (this.itemHeight + this.padding) + shift + textOffsetY - 1,
                                        this.layoutMode == 2 ? super.width : this.itemWidth, 1,
                                        super.font, this.scrollTick << 1,
                                        this.layoutMode == 2 ? super.width >> 2 : this.itemWidth >> 2, 10);
                                // Puts the list clip back before the next row is drawn.
                                g.setClip(0, this.top, super.width, this.visibleHeight);
                            } else {
                                if (this.truncate) {
                                    // Rows that are not selected show the short form.
                                    text = this.shortItems[row];
                                }

                                GameCanvas.setFontFrame(super.font, fontFrame);
                                GameCanvas.drawTextCentered(g, text, this.centerX - (this.itemWidth >> 1), this.rowY + row * (this.itemHeight + this.padding) + shift - 1, this.itemWidth, rowHeight, 1, super.font);
                            }
                        }
                    }

                    GameCanvas.setFontFrame(super.font, savedFontFrame);
                } catch (Exception e) {
                }
            } else {
                // more items than rows: draw the scrolling window around the selection
                try {
                    int shift = 0;
                    int savedFontFrame = GameCanvas.getFontFrame(super.font);

                    for (int row = 0; row < this.visibleItems.length; ++row) {
                        boolean selected = false;
                        boolean shown = true;
                        int fontFrame = 2;
                        int rowHeight = this.itemHeight;
                        if (row == centerSlot) {
                            // With flag 32 set, the centre slot neither blinks nor takes the
                            // selected frame 3.
                            if (super.frame % 10 == 0 && !this.hasFlag((byte) 32)) {
                                shown = false;
                            }

                            if (!this.hasFlag((byte) 32)) {
                                fontFrame = 3;
                            } else {
                                fontFrame = 2;
                            }

                            if (this.layoutMode == 2) {
                                rowHeight = this.selHeight;
                            }

                            selected = true;
                        } else if (row > centerSlot && this.layoutMode == 2) {
                            shift = this.selHeight - this.itemHeight;
                        }

                        if (this.slotChecked[row] == 1) {
                            fontFrame = 4;
                        }

                        if (shown) {
                            if (this.truncate && selected) {
                                int textOffsetY = (rowHeight >> 1) - (GameCanvas.getFontHeight(super.font) >> 1);
                                GameCanvas.setFontFrame(super.font, fontFrame);
                                int x = this.centerX - (this.layoutMode == 2 ? super.width >> 1 : this.itemWidth >> 1);
                                // Drawing starts one step above rowY, so the extra slots at each
                                // end fall mostly outside the clip and show only as partial rows.
                                GameCanvas.drawScrollingText(g, this.visibleItems[row], x, this.upperRowY +
                                        row * (this.itemHeight + this.padding) + shift + textOffsetY - 1,
                                        this.layoutMode == 2 ? super.width : this.itemWidth, this.textAlign,
                                        super.font, this.scrollTick << 1,
                                        this.layoutMode == 2 ? super.width >> 2 : this.itemWidth >> 2, 10);
                                g.setClip(0, this.top, super.width, this.visibleHeight);
                            } else {
                                int vx = this.centerX - (this.itemWidth >> 1);
                                int vy = this.upperRowY + row * (this.itemHeight + this.padding) + shift - 1;
                                // Rows whose text equals string 47 or 48 use font frame 5. For
                                // string 47 a logo is also drawn at logoY, 2 pixels below the
                                // position that centres the font in the row.
                                if (!this.visibleItems[row].equals(GameCanvas.getString(47)) && !this.visibleItems[row].equals(GameCanvas.getString(48))) {
                                    GameCanvas.setFontFrame(super.font, fontFrame);
                                } else {
                                    GameCanvas.setFontFrame(super.font, 5);
                                    int logoY = vy + (rowHeight - GameCanvas.getFontHeight(super.font) >> 1);
                                    logoY += 2;
                                    if (this.visibleItems[row].equals(GameCanvas.getString(47))) {
                                        AudioPlayer.drawLogo(g, GameCanvas.logoImage, logoY);
                                    }
                                }

                                GameCanvas.drawTextCentered(g, this.visibleItems[row], vx, vy, this.itemWidth, rowHeight, this.textAlign, super.font);
                            }
                        }
                    }

                    GameCanvas.setFontFrame(super.font, savedFontFrame);
                } catch (Exception e) {
                }
            }

            // The clip opens to the whole area so the arrows, which lie outside the list band, can
            // be drawn.
            g.setClip(0, 0, super.width, super.height);
            // Arrows appear only when the list scrolls, and setArrowsShown can hide each one.
            if (super.itemCount > super.rowCount) {
                // The pressed colour stays while handleInput's flag 8 is set; tick clears it a few
                // ticks later.
                int upColor = !this.hasFlag((byte) 8) ? 16704410 : 5261889;
                if (this.showUp) {
                    GameCanvas.drawArrow(g, this.centerX - 4, this.upArrowY - this.arrowHeight - 2, 0, this.arrowHeight, upColor);
                }

                int downColor = !this.hasFlag((byte) 16) ? 16704410 : 5261889;
                if (this.showDown) {
                    GameCanvas.drawArrow(g, this.centerX - 4, this.downArrowY, 1, this.arrowHeight, downColor);
                }
            }

            GameCanvas.setFontFrame(super.font, savedFrame);
        } catch (Exception e) {
        }

    }

    public final void loadSprites() {
        // In mode 2 the band is rowCount - 1 normal rows plus one row selHeight + padding tall, so
        // it overwrites the uniform-row values set by setContent.
        if (this.layoutMode == 2) {
            this.top = this.centerY - ((super.rowCount - 1) * (this.itemHeight + this.padding) + (this.selHeight + this.padding) >> 1);
            this.visibleHeight = (super.rowCount - 1) * (this.itemHeight + this.padding) + (this.selHeight + this.padding);
        }

    }

    /**
     * The keyUp keys move the selection back and the keyDown keys move it forward,
     * wrapping at both ends.
     */
    public final void handleInput(int key) {
        // A list that fits moves the same way, but it sets no arrow-press flags, since it draws no
        // arrows.
        if (super.itemCount <= super.rowCount) {
            if (GameCanvas.isAnyKeyPressed(GameCanvas.keyUp)) {
                this.scrollTick = 0;
                byte prevIndex = ListState.selectedIndex;
                --ListState.selectedIndex;
                if (ListState.selectedIndex < 0) {
                    ListState.selectedIndex = (byte) (super.itemCount - 1);
                }

                // Checked items are skipped in the direction of travel. With 4 items, selection 1
                // and item 2 checked, a down press lands on 3. If the loop wraps back to the
                // starting index, it stops there, even though that item may be checked.
                while (this.checked[ListState.selectedIndex] == 1) {
                    --ListState.selectedIndex;
                    if (ListState.selectedIndex < 0) {
                        ListState.selectedIndex = (byte) (super.itemCount - 1);
                    }

                    if (ListState.selectedIndex == prevIndex) {
                        break;
                    }
                }

                this.refreshVisible();
            } else if (GameCanvas.isAnyKeyPressed(GameCanvas.keyDown)) {
                this.scrollTick = 0;
                byte prevIndex = ListState.selectedIndex;
                ++ListState.selectedIndex;
                if (ListState.selectedIndex >= super.itemCount) {
                    ListState.selectedIndex = 0;
                }

                while (this.checked[ListState.selectedIndex] == 1) {
                    ++ListState.selectedIndex;
                    if (ListState.selectedIndex >= super.itemCount) {
                        ListState.selectedIndex = 0;
                    }

                    if (ListState.selectedIndex == prevIndex) {
                        break;
                    }
                }

                this.refreshVisible();
            } else if (GameCanvas.isAnyKeyPressed(GameCanvas.keyContinue) || GameCanvas.isAnyKeyPressed(18) && this.ready) {
                super.chosen = true;
                this.refreshVisible();
            }

        } else {
            if (GameCanvas.isAnyKeyPressed(GameCanvas.keyUp)) {
                this.scrollTick = 0;
                // Flag 8 and a zeroed pressTimer start the up arrow's pressed color, and the
                // opposite flag is cleared.
                this.setFlag((byte) 8);
                this.pressTimer = 0;
                this.clearFlag((byte) 16);
                byte prevIndex = ListState.selectedIndex;
                --ListState.selectedIndex;
                if (ListState.selectedIndex < 0) {
                    ListState.selectedIndex = (byte) (super.itemCount - 1);
                }

                while (this.checked[ListState.selectedIndex] == 1) {
                    --ListState.selectedIndex;
                    if (ListState.selectedIndex < 0) {
                        ListState.selectedIndex = (byte) (super.itemCount - 1);
                    }

                    if (ListState.selectedIndex == prevIndex) {
                        break;
                    }
                }

                // The window is rebuilt around the new selection; scrollTick was reset so the
                // selected text scrolls from its start.
                this.refreshVisible();
            } else if (GameCanvas.isAnyKeyPressed(GameCanvas.keyDown)) {
                this.scrollTick = 0;
                this.setFlag((byte) 16);
                this.pressTimer = 0;
                this.clearFlag((byte) 8);
                byte prevIndex = ListState.selectedIndex;
                ++ListState.selectedIndex;
                if (ListState.selectedIndex >= super.itemCount) {
                    ListState.selectedIndex = 0;
                }

                while (this.checked[ListState.selectedIndex] == 1) {
                    ++ListState.selectedIndex;
                    if (ListState.selectedIndex >= super.itemCount) {
                        ListState.selectedIndex = 0;
                    }

                    if (ListState.selectedIndex == prevIndex) {
                        break;
                    }
                }

                this.refreshVisible();
            } else if (GameCanvas.isAnyKeyPressed(GameCanvas.keyContinue) || GameCanvas.isAnyKeyPressed(18) && this.ready) {
                super.chosen = true;
                this.refreshVisible();
            }

        }
    }

    private void drawHighlight(Graphics g, int x, int y, int width) {
        // Paints a band selHeight tall and width wide, centred on x, then darkens 2-pixel strips
        // at its top and bottom edges.
        if (this.showBorder) {
            g.setColor(4227072);
            g.fillRect(x - (width >> 1), y, width, this.selHeight);
            g.setColor(0);
            g.fillRect(x - (width >> 1), y, width, 2);
            g.fillRect(x - (width >> 1), y + this.selHeight - 2, width, 2);
        }

    }

    /**
     * Marks item index as checked: navigation skips it and it is drawn with font frame 4. Out-of-range
     * indexes are ignored.
     */
    public final void setChecked(int index) {
        if (index < this.checked.length) {
            this.checked[index] = 1;
            // Rebuilds slotChecked so the scrolling view shows the mark at once.
            this.refreshVisible();
        }

    }

    public final void setItem(String text, int index) {
        if (index >= 0 && index < this.checked.length) {
            super.items[index] = text;
            if (this.truncate) {
                // The limit is 128 pixels, or itemWidth in layout mode 1, measured with the list's
                // font, which setContent sets to 0; the cut follows the same "..." rule as
                // setContent.
                int maxLen = 128;
                if (this.layoutMode == 1) {
                    maxLen = this.itemWidth;
                }

                for (int k = 0; k < super.items[index].length(); ++k) {
                    if (GameCanvas.measureText(super.items[index].substring(0, k + 1), super.font) >= maxLen) {
                        this.shortItems[index] = super.items[index].substring(0, k - 3) + "...";
                        break;
                    }

                    this.shortItems[index] = super.items[index].substring(0, k + 1);
                }
            }

            this.refreshVisible();
        }

    }

    public final void setCenterY(int y) {
        this.centerY = y;
        // Only the vertical anchors depend on centerY; visibleHeight stays as loadSprites set it.
        this.top = this.centerY - ((super.rowCount - 1) * (this.itemHeight + this.padding) + (this.selHeight + this.padding) >> 1);
        switch (this.layoutMode) {
            case 2:
                this.rowY = this.centerY - ((super.rowCount - 1) * (this.itemHeight + this.padding) + (this.selHeight + this.padding) >> 1);
                this.upperRowY = this.centerY - ((super.rowCount + 1) * (this.itemHeight + this.padding) + (this.selHeight + this.padding) >> 1);
                this.upArrowY = this.centerY - ((super.rowCount - 1) * (this.itemHeight + this.padding) + (this.selHeight + this.padding) >> 1);
                this.downArrowY = this.centerY + ((super.rowCount - 1) * (this.itemHeight + this.padding) + (this.selHeight + this.padding) >> 1);
                this.lowerRowY = this.centerY - ((super.rowCount + 1) * (this.itemHeight + this.padding) + this.selHeight >> 1);
                break;
            default:
                this.rowY = this.centerY - (super.rowCount * (this.itemHeight + this.padding) >> 1);
                this.upperRowY = this.centerY - ((super.rowCount + 2) * (this.itemHeight + this.padding) >> 1);
                this.upArrowY = this.centerY - (super.rowCount * (this.itemHeight + this.padding) >> 1);
                this.downArrowY = this.centerY + (super.rowCount * (this.itemHeight + this.padding) >> 1);
                this.lowerRowY = this.centerY - ((super.rowCount + 2) * (this.itemHeight + this.padding) >> 1);
        }

    }

    public final int getListHeight() {
        // Gives the same value loadSprites stores in visibleHeight: 4 × 14 + 17 = 73 in the
        // example from setContent.
        return this.layoutMode == 2 ? (super.rowCount - 1) * (this.itemHeight + this.padding) + (this.selHeight + this.padding) : super.rowCount * (this.itemHeight + this.padding);
    }

    public final void setArrowsShown(boolean showTop, boolean showBottom) {
        // setContent sets both arrows back to shown, so call this after it.
        this.showUp = showTop;
        this.showDown = showBottom;
    }
}
