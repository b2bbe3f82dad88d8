/*
 * A menu widget for a 240x320 screen with several layouts. Each constructor picks a layout by
 * setting mode, and both paint and handleKey switch on that mode. handleKey moves cursorRow, the
 * highlighted row within the visible window, and topRow, the first list entry shown. It then
 * derives selected from them, and paint reads all three to place text and draw the highlighted row
 * in yellow (0xFFFF00) rather than cyan (0xFFFF). The item, skill and product layouts map each
 * itemIds entry to a name in GameCanvas tables. Modes 1 and 10 also keep a wrapped description of
 * the current entry in labels.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuPanel {

    /**
     * Pixel height of the panel. Modes 3, 9 and 10 derive it from a row count, and modes 2, 4 and
     * 5 fix it at 150.
     */
    int panelHeight;
    int panelWidth;
    int posX;
    int posY;

    /**
     * Number of rows the cursor can move through. The list constructors clamp it to the list
     * length, so the wrap-around target length - rowCount is never negative.
     */
    int rowCount;
    /**
     * Index of the first list entry shown in the window. It changes only when the cursor is pushed
     * past the top or bottom row.
     */
    int topRow;
    /**
     * Highlighted row within the visible window, from 0 to rowCount - 1.
     */
    int cursorRow;
    /**
     * Absolute index of the chosen entry. It is topRow + cursorRow in the scrolling modes, and
     * just cursorRow in modes 0 and 9.
     */
    int selected;
    /**
     * Layout selector. Only the constructors assign it, and the field is private, so it stays
     * fixed for the life of the panel.
     */
    private int mode;

    /**
     * Holds the menu text in mode 3. In modes 1 and 10 it holds the description lines of the
     * current entry instead. Null means no description is drawn.
     */
    String[] labels;
    /**
     * Entries of the list modes. In mode 1 the ids are 1-based and 0 marks an empty slot. In mode
     * 4 they are 1-based skill ids, and a leading 0 marks no skills. In modes 2 and 10 they index
     * the tables directly, and a leading -1 marks an empty list. In mode 5 they index productNames
     * directly.
     */
    int[] itemIds;

    private SpriteCursor selectCursor;

    /**
     * Mode 8 images. Index 0 is the base picture, and indexes 1 to 5 are the overlays for choices
     * 0 to 4, so the overlay for a choice is at selected + 1.
     */
    private Image[] frameImages;

    private Image background;

    private SpriteCursor arrowCursor;

    /**
     * Number of row frames drawn. It stays 5 even when rowCount is clamped, so the panel keeps its
     * size and any surplus frames are drawn empty.
     */
    private int visibleRows;

    /**
     * Vertical offset of the scrolling description in mode 1. Each paint lowers it by one, and it
     * is never reset when the description changes.
     */
    private int scrollOffset;

    /**
     * Mode 8, a five-choice picture menu drawn as a base image plus one overlay for the current
     * choice.
     */
    public MenuPanel() {
        frameImages = new Image[6];
        frameImages[0] = GameCanvas.loadImage("/ui/fight.png");
        frameImages[1] = GameCanvas.loadImage("/ui/fight_0.png");
        frameImages[2] = GameCanvas.loadImage("/ui/fight_1.png");
        frameImages[3] = GameCanvas.loadImage("/ui/fight_2.png");
        frameImages[4] = GameCanvas.loadImage("/ui/fight_3.png");
        frameImages[5] = GameCanvas.loadImage("/ui/fight_4.png");

        mode = 8;
    }

    /**
     * Mode 9, rows of blank frames with no text. The height is rows * 28 + 8, so 3 rows give 92
     * px.
     */
    public MenuPanel(int rows, int width) {
        rowCount = rows;
        panelWidth = width;
        panelHeight = rowCount * 28 + 8;
        mode = 9;
    }

    /**
     * Mode 0, a bar of seven choices with an animated cursor that slides 24 px per choice.
     */
    public MenuPanel(int params) {
        rowCount = 7;
        background = GameCanvas.loadImage("/ui/menu.png");
        selectCursor = new SpriteCursor(GameCanvas.loadImage("/ui/selectmenu.png"), 19, 32);

        // With looping off, the cursor animation holds on its last frame. handleKey rewinds it on
        // each key, so it replays once per key press.
        selectCursor.looping = false;
        mode = 0;
    }

    /**
     * Mode 3, a scrolling list of plain strings.
     */
    public MenuPanel(String[] text) {
        labels = text;
        rowCount = 5;
        visibleRows = rowCount;

        // With 3 labels, rowCount becomes 3 while visibleRows stays 5, so the last two frames are
        // drawn empty and the cursor cannot reach them.
        if(rowCount > labels.length) {
            rowCount = labels.length;
        }

        // The height comes from five 24 px rows plus 20 px of margin, which is 140. The width is a
        // measured sample string plus 66 px of margin.
        panelHeight = visibleRows * 24 + 20;
        panelWidth = GameCanvas.font.stringWidth("\u7384\u5929\u5947\u8bc0") + 66;

        // Centres the panel on the 240x320 screen. For example, a width of 130 gives posX 55, and
        // the height of 140 gives posY 90.
        posX = (240 - panelWidth) / 2;
        posY = (320 - panelHeight) / 2;

        arrowCursor = new SpriteCursor(GameCanvas.loadImage("/ui/jiantou2.png"), 16, 16);

        mode = 3;
    }

    /**
     * Mode 1, four rows over 1-based item ids, with a scrolling description below. No clamp is
     * applied, so paint reads itemIds up to index topRow + 3, and the array needs at least four
     * entries.
     */
    public MenuPanel(int[] items, int params2) {
        rowCount = 4;
        itemIds = items;

        // selected is still 0 here, so this builds the description of the first entry. The id is
        // shifted down by one because the ids are 1-based, and an id of 0 leaves labels null.
        if(itemIds[selected] != 0) {
            labels = GameCanvas.wrapText(GameCanvas.itemDescriptions[(itemIds[selected] - 1)],
                    176, 0);
        }

        mode = 1;
    }

    /**
     * Mode 2, an item list with counts in a fixed 212x150 panel. The panel sits at x 14, and its
     * top is given by the caller.
     */
    public MenuPanel(int[] items, int params1, int params2, int top, int params4, int params5) {
        itemIds = items;
        rowCount = 5;
        visibleRows = rowCount;

        if(rowCount > itemIds.length) {
            rowCount = itemIds.length;
        }

        posX = 14;
        posY = top;
        panelWidth = 212;
        panelHeight = 150;
        arrowCursor = new SpriteCursor(GameCanvas.loadImage("/ui/jiantou2.png"), 16, 16);

        mode = 2;
    }

    /**
     * Mode 5, a product-name list in the same fixed 212x150 panel at (14, 40).
     */
    public MenuPanel(int[] items, int params3, int params4, int params5, int params6) {
        rowCount = 5;
        itemIds = items;
        visibleRows = rowCount;

        if(rowCount > itemIds.length) {
            rowCount = itemIds.length;
        }

        posX = 14;
        posY = 40;
        panelWidth = 212;
        panelHeight = 150;
        arrowCursor = new SpriteCursor(GameCanvas.loadImage("/ui/jiantou2.png"), 16 ,16);

        mode = 5;
    }

    /**
     * Mode 4, a skill list in the fixed 212x150 panel at (14, 40), using 1-based skill ids.
     */
    public MenuPanel(int params1, int[] items, int params3, int params4, int params5, int params6) {
        itemIds = items;
        rowCount = 5;
        visibleRows = rowCount;

        if(rowCount > itemIds.length) {
            rowCount = itemIds.length;
        }

        posX = 14;
        posY = 40;

        panelWidth = 212;
        panelHeight = 150;

        arrowCursor = new SpriteCursor(GameCanvas.loadImage("/ui/jiantou2.png"), 16, 16);

        mode = 4;
    }

    /**
     * Mode 10, a centred item list with counts, plus a description panel at the top of the screen.
     */
    public MenuPanel(int[] items) {
        itemIds = items;
        rowCount = 5;
        visibleRows = rowCount;

        if(rowCount > itemIds.length) {
            rowCount = itemIds.length;
        }

        panelHeight = visibleRows * 24 + 20;
        panelWidth = GameCanvas.font.stringWidth("\u5927\u5f52\u6c14\u4ed9\u9732x100") + 50;

        posX = (240 - panelWidth) / 2;
        posY = (320 - panelHeight) / 2;
        arrowCursor = new SpriteCursor(GameCanvas.loadImage("/ui/jiantou2.png"), 16, 16);

        // A leading -1 marks an empty list, so a description is only built when the first id is a
        // real index. Here the ids index itemDescriptions directly, without the -1 shift used in
        // mode 1.
        if(itemIds[0] >= 0) {
            labels = GameCanvas.wrapText(GameCanvas.itemDescriptions[itemIds[selected]], 220, 0);
        }

        mode = 10;
    }

    /**
     * Draws the layout chosen by mode, using cursorRow and topRow as handleKey last left them.
     * Unknown modes draw nothing.
     */
    public final void paint(Graphics g) {
        switch(this.mode) {
            case 0: {
                // The bar image is centred horizontally and rests on the bottom edge of the
                // screen.
                g.drawImage(background, (240 - background.getWidth()) / 2, 320 - background.getHeight(),
                        Graphics.TOP | Graphics.LEFT);
                // The cursor animation advances once per paint, so its speed follows the repaint
                // rate.
                selectCursor.advance();
                // The cursor x is the bar's left edge + 13 + selected * 24, so choice 2 sits 61 px
                // in. The cursor y is 18 px above the top of the bar.
                selectCursor.setPosition((240 - background.getWidth()) / 2 + 13 + selected * 24,
                        320 - background.getHeight() - 18);
                selectCursor.draw(g);
                break;
            }
            case 1: {
                for(int i = 0; i < rowCount; i++) {
                    // Rows start at y 55 and are 28 px apart, and each frame is 24 px tall. The
                    // text is centred vertically inside the frame by (24 - font height) / 2.
                    GameCanvas.drawFrame(g, 69, 55 + i * 28, 138, 24, 2);
                    if(this.cursorRow == i) {
                        // An id of 0 draws a placeholder string instead of a name. Other ids are
                        // shifted by one to index itemNames.
                        if (this.itemIds[this.topRow + i] == 0) {
                            GameCanvas.drawOutlinedString(g, "\u65e0", 75,
                                    55 + i * 28 + (24 - GameCanvas.font.getHeight()) / 2, 0XFFFF00, 0, 0);
                        }
                        else {
                            GameCanvas.drawOutlinedString(g, GameCanvas.itemNames[itemIds[this.topRow + i] - 1],
                                    75, 55 + i * 28 + (24 - GameCanvas.font.getHeight()) / 2, 0XFFFF00, 0, 0);
                        }
                    }
                    else {
                        if (this.itemIds[this.topRow + i] == 0) {
                            GameCanvas.drawOutlinedString(g, "\u65e0", 75,
                                    55 + i * 28 + (24 - GameCanvas.font.getHeight()) / 2, 0XFFFF, 0, 0);
                        }
                        else {
                            GameCanvas.drawOutlinedString(g, GameCanvas.itemNames[itemIds[this.topRow + i] - 1],
                                    75, 55 + i * 28 + (24 - GameCanvas.font.getHeight()) / 2, 0XFFFF, 0, 0);
                        }
                    }
                }

                if(this.labels != null) {
                    // The description moves up 1 px per paint. Once the offset drops below -(lines
                    // * 20), the whole block has left the 83 px window, so it restarts at 83 and
                    // enters again from the bottom. With 3 lines, the reset happens after -60.
                    scrollOffset--;

                    if(scrollOffset < -labels.length * 20) {
                        scrollOffset = 83;
                    }

                    // Clips to the 176x83 description window, so lines outside it are hidden. The
                    // width matches the 176 px wrap width used for the text.
                    g.setClip(31, 190, 176, 83);

                    for (int i = 0; i < this.labels.length; i++) {
                        GameCanvas.drawOutlinedString(g, labels[i], 31, 190 + scrollOffset + i * 20, 0XFFFF, 0, 0);
                    }
                }

                // Restores the full-screen clip for later drawing. This runs even when there is no
                // description.
                g.setClip(0, 0, 240, 320);
                break;
            }
            case 2: {
                GameCanvas.drawPanel(g, posX, posY, panelWidth, panelHeight);

                // Each row frame is panelWidth - 80 wide, which is 132 px. That leaves room on the
                // right for the scroll arrows.
                for(int i = 0; i < visibleRows; i++) {
                    GameCanvas.drawFrame(g, posX + 8, posY + 21 + i * 24,
                            panelWidth - 80, 24, 2);

                    // A list that starts with -1 shows a single placeholder string in the top row
                    // and leaves the other frames empty.
                    if(itemIds[0] == -1) {
                        if(i == 0) {
                            GameCanvas.drawOutlinedString(g, "\u65e0\u53ef\u7528\u7269\u54c1", posX + 15,
                                    posY + 21 + (24 - GameCanvas.font.getHeight()) / 2,
                                    0XFFFF00, 0, 0);
                        }
                    }
                    else if(topRow + i < itemIds.length) {
                        // The name and count are drawn cyan on ordinary rows and yellow on the
                        // cursor row.
                        if(cursorRow != i) {
                            GameCanvas.drawOutlinedString(g, GameCanvas.itemNames[itemIds[topRow + i]],
                                    posX + 15, posY + 21 + (24 - GameCanvas.font.getHeight()) / 2 + i * 24,
                                    0XFFFF, 0, 0);
                            // The count is right-aligned 8 px inside the frame. The frame's right
                            // edge is posX + 8 + 132, and the width of the count string is
                            // subtracted from that.
                            GameCanvas.drawOutlinedString(g, "" +
                                            GameCanvas.counts[itemIds[topRow + i]],
                                    posX + 8 + (panelWidth - 80) - 8  - GameCanvas.font.stringWidth("" +
                                            GameCanvas.counts[itemIds[topRow + i]]),
                                    posY + 21 + (24 - GameCanvas.font.getHeight()) / 2 + i * 24, 0XFFFF, 0, 0);
                        }
                        else {
                            GameCanvas.drawOutlinedString(g, GameCanvas.itemNames[itemIds[topRow + i]],
                                    posX + 15, posY + 21 + (24 - GameCanvas.font.getHeight()) / 2 + i * 24,
                                    0XFFFF00, 0, 0);
                            GameCanvas.drawOutlinedString(g, "" +
                                            GameCanvas.counts[itemIds[topRow + i]],
                                    posX + 8 + (panelWidth - 80) - 8  - GameCanvas.font.stringWidth("" +
                                    GameCanvas.counts[itemIds[topRow + i]]),
                                    posY + 21 + (24 - GameCanvas.font.getHeight()) / 2 + i * 24, 0XFFFF00, 0, 0);
                        }
                    }
                }

                // The two arrows are fixed frames of the arrow sheet, frame 0 near the top right
                // and frame 1 near the bottom right. They are drawn whatever the scroll position
                // is.
                arrowCursor.frame = 0;
                arrowCursor.setPosition(posX + panelWidth - 24, posY + 8);
                arrowCursor.draw(g);
                arrowCursor.frame = 1;
                arrowCursor.setPosition(posX + panelWidth - 24, posY + panelHeight - 24);
                arrowCursor.draw(g);
                break;
            }
            case 3: {
                GameCanvas.drawPanel(g, posX, posY, panelWidth, panelHeight);

                for(int i = 0; i < visibleRows; i++) {
                    GameCanvas.drawFrame(g, posX + 7, posY + 10 + i * 24,
                            panelWidth - 30, 24, 2);

                    // Only rows that have an entry get text, and rows beyond the end of the list
                    // stay empty frames.
                    if(topRow + i < labels.length) {
                        if(cursorRow != i) {
                            GameCanvas.drawOutlinedString(g, labels[topRow + i], posX + 17,
                                    posY + 10 + (24 - GameCanvas.font.getHeight()) / 2 + i * 24,
                                    0XFFFF, 0, 0);
                        }
                        else {
                            GameCanvas.drawOutlinedString(g, labels[topRow + i], posX + 17,
                                    posY + 10 + (24 - GameCanvas.font.getHeight()) / 2 + i * 24,
                                    0XFFFF00, 0, 0);
                        }
                    }
                }

                arrowCursor.frame = 0;
                arrowCursor.setPosition(posX + panelWidth - 23, posY + 8);
                arrowCursor.draw(g);
                arrowCursor.frame = 1;
                arrowCursor.setPosition(posX + panelWidth - 23, posY + panelHeight - 24);
                arrowCursor.draw(g);
                break;
            }
            case 4: {
                GameCanvas.drawPanel(g, posX, posY, panelWidth, panelHeight);

                for(int i = 0; i < visibleRows; i++) {
                    GameCanvas.drawFrame(g, posX + 8, posY + 21 + i * 24,
                            panelWidth - 80, 24, 2);

                    // A leading 0 means no skills, and a placeholder is drawn in the top row.
                    // Skill ids are 1-based, so each is shifted by one to index skillNames.
                    if(itemIds[0] == 0) {
                        if(i == 0) {
                            GameCanvas.drawOutlinedString(g, "\u65e0\u6280\u80fd", posX + 15,
                                    posY + 21 + (24 - GameCanvas.font.getHeight()) / 2,
                                    0XFFFF00, 0, 0);
                        }
                    }
                    else if(topRow + i < itemIds.length) {
                        if(cursorRow != i) {
                            GameCanvas.drawOutlinedString(g, GameCanvas.skillNames[itemIds[topRow + i] - 1],
                                    posX + 15, posY + 21 + (24 - GameCanvas.font.getHeight()) / 2 + i * 24,
                                    0XFFFF, 0, 0);
                        }
                        else {
                            GameCanvas.drawOutlinedString(g, GameCanvas.skillNames[itemIds[topRow + i] - 1],
                                    posX + 15, posY + 21 + (24 - GameCanvas.font.getHeight()) / 2 + i * 24,
                                    0XFFFF00, 0, 0);
                        }
                    }
                }

                arrowCursor.frame = 0;
                arrowCursor.setPosition(posX + panelWidth - 24, posY + 8);
                arrowCursor.draw(g);
                arrowCursor.frame = 1;
                arrowCursor.setPosition(posX + panelWidth - 24, posY + panelHeight - 24);
                arrowCursor.draw(g);
                break;
            }
            case 5: {
                GameCanvas.drawPanel(g, posX, posY, panelWidth, panelHeight);

                for(int i = 0; i < visibleRows; i++) {
                    GameCanvas.drawFrame(g, posX + 8, posY + 21 + i * 24,
                            panelWidth - 80, 24, 2);

                    // This mode has no empty-list marker, and each id indexes productNames
                    // directly.
                    if(topRow + i < itemIds.length) {
                        if(cursorRow != i) {
                            GameCanvas.drawOutlinedString(g, GameCanvas.productNames[itemIds[topRow + i]],
                                    posX + 15, posY + 21 + (24 - GameCanvas.font.getHeight()) / 2 + i * 24,
                                    0XFFFF, 0, 0);
                        }
                        else {
                            GameCanvas.drawOutlinedString(g, GameCanvas.productNames[itemIds[topRow + i]],
                                    posX + 15, posY + 21 + (24 - GameCanvas.font.getHeight()) / 2 + i * 24,
                                    0XFFFF00, 0, 0);
                        }
                    }
                }

                arrowCursor.frame = 0;
                arrowCursor.setPosition(posX + panelWidth - 24, posY + 8);
                arrowCursor.draw(g);
                arrowCursor.frame = 1;
                arrowCursor.setPosition(posX + panelWidth - 24, posY + panelHeight - 24);
                arrowCursor.draw(g);
                break;
            }
            case 8: {
                // Offset of each overlay from the base image's top-left corner, one pair per
                // choice. selected (0 to 4) picks both the pair and frameImages[selected + 1].
                int[][] pos = {{1, 0}, {39, 0}, {3, 39}, {0, 56}, {47, 58}};
                int x = (240 - frameImages[0].getWidth()) / 2;
                int y = (320 - frameImages[0].getHeight()) / 2;

                g.drawImage(frameImages[0], x, y, Graphics.TOP | Graphics.LEFT);
                g.drawImage(frameImages[selected + 1], x + pos[selected][0], y + pos[selected][1],
                        Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 9: {
                // The panel is centred again on every paint instead of using posX and posY. For
                // example, a width of 200 and a height of 92 give (20, 114). Rows start 8 px down,
                // are 28 apart and are 20 tall, with style 1 for the cursor row and 0 for the
                // others.
                GameCanvas.drawPanel(g, (240 - panelWidth) / 2, (320 - panelHeight) / 2, panelWidth, panelHeight);

                for(int i = 0; i < rowCount; i++) {
                    if(cursorRow == i) {
                        GameCanvas.drawFrame(g, (240 - panelWidth) / 2 + 10, (320 - panelHeight) / 2 + 8 + i * 28,
                                panelWidth - 20, 20, 1);
                    }
                    else {
                        GameCanvas.drawFrame(g, (240 - panelWidth) / 2 + 10, (320 - panelHeight) / 2 + 8 + i * 28,
                                panelWidth - 20, 20, 0);
                    }
                }

                break;
            }
            case 10: {
                GameCanvas.drawPanel(g, posX, posY, panelWidth, panelHeight);

                for(int i = 0; i < visibleRows; i++) {
                    GameCanvas.drawFrame(g, posX + 7, posY + 10 + i * 24,
                            panelWidth - 30, 24, 2);

                    if(itemIds[0] == -1) {
                        if(i == 0) {
                            GameCanvas.drawOutlinedString(g, "\u65e0\u53ef\u7528\u7269\u54c1", posX + 17,
                                    posY + 10 + (24 - GameCanvas.font.getHeight()) / 2,
                                    0XFFFF00, 0, 0);
                        }
                    }
                    else if(topRow + i < itemIds.length) {
                        if(cursorRow != i) {
                            GameCanvas.drawOutlinedString(g, GameCanvas.itemNames[itemIds[topRow + i]],
                                    posX + 17, posY + 10 + (24 - GameCanvas.font.getHeight()) / 2 + i * 24,
                                    0XFFFF, 0, 0);
                            // Here the count is right-aligned to posX + panelWidth - 33, which is
                            // 3 px inside the frame's right edge at posX + 7 + (panelWidth - 30).
                            GameCanvas.drawOutlinedString(g, "" +
                                            GameCanvas.counts[itemIds[topRow + i]],
                                    posX + (panelWidth - 33) - GameCanvas.font.stringWidth("" +
                                    GameCanvas.counts[itemIds[topRow + i]]),
                                    posY + 10 + (24 - GameCanvas.font.getHeight()) / 2 + i * 24, 0XFFFF, 0, 0);
                        }
                        else {
                            GameCanvas.drawOutlinedString(g, GameCanvas.itemNames[itemIds[topRow + i]],
                                    posX + 17, posY + 10 + (24 - GameCanvas.font.getHeight()) / 2 + i * 24,
                                    0XFFFF00, 0, 0);
                            GameCanvas.drawOutlinedString(g, "" +
                                   GameCanvas.counts[itemIds[topRow + i]],
                                    posX + (panelWidth - 33) - GameCanvas.font.stringWidth("" +
                                    GameCanvas.counts[itemIds[topRow + i]]),
                                    posY + 10 + (24 - GameCanvas.font.getHeight()) / 2 + i * 24,
                                    0XFFFF00, 0, 0);
                        }
                    }
                }

                arrowCursor.frame = 0;
                arrowCursor.setPosition(posX + panelWidth - 23, posY + 8);
                arrowCursor.draw(g);
                arrowCursor.frame = 1;
                arrowCursor.setPosition(posX + panelWidth - 23, posY + panelHeight - 24);
                arrowCursor.draw(g);

                // The description is drawn last, as a full-width panel across the top of the
                // screen over anything beneath it. Its height is lines * 24 + 20. This case has no
                // break, so control runs on into default, which only breaks.
                if(labels != null) {
                    GameCanvas.drawPanel(g, 0, 0, 240, labels.length * 24 + 20);

                    for(int i = 0; i < labels.length; i++) {
                        GameCanvas.drawOutlinedString(g, labels[i], 10,
                                10 + (24 - GameCanvas.font.getHeight()) / 2 + i * 24, 0XFFFF, 0, 0);
                    }
                }
            }
            default : {
                break;
            }
        }
    }

    /**
     * Moves the cursor for the current mode, then recomputes selected. Keys that no mode handles
     * leave the cursor where it is, but selected is still recomputed. In mode 0 the cursor
     * animation is also rewound.
     */
    public final void handleKey(int key) {
        switch(this.mode) {
            case 0: {
                switch(key) {
                    // Keys 52 and -3 step back through the seven choices, wrapping from 0 to
                    // rowCount - 1. Keys 54 and -4 step forward, wrapping back to 0.
                    case 52 :
                    case -3 : {
                        if(cursorRow == 0) {
                            cursorRow = rowCount - 1;
                        }
                        else {
                            cursorRow--;
                        }
                        break;
                    }
                    case 54 :
                    case -4 : {
                        if(cursorRow == rowCount - 1) {
                            cursorRow = 0;
                        }
                        else {
                            cursorRow++;
                        }
                        break;
                    }
                    default : {
                        break;
                    }
                }

                // Rewinds the non-looping cursor animation on every key, including keys that did
                // not move the cursor.
                selectCursor.frame = 0;
                selectCursor.finished = false;
                selected = cursorRow;
                break;
            }
            case 1: {
                // The old index is kept so that the description is only wrapped again when the
                // selection really changes.
                int previous = selected;

                switch (key) {
                    case 50:// 2
                    case -1: {
                        // At the top row with the window already at the start, the cursor wraps to
                        // the last entry. With 10 ids and 4 rows this gives topRow 6, cursorRow 3
                        // and selected 9. Otherwise the window scrolls up one entry and the cursor
                        // stays on the top row.
                        if (cursorRow == 0) {
                            if (topRow == 0) {
                                cursorRow = rowCount - 1;
                                topRow = itemIds.length - rowCount;
                            } else {
                                topRow--;
                            }
                        } else {
                            cursorRow--;
                        }
                        break;
                    }
                    case 56:// 8
                    case -2: {
                        // This mirrors the upward case. At the bottom row with the window at the
                        // end, both the cursor and the window return to entry 0. Otherwise the
                        // window scrolls down one entry.
                        if (cursorRow == rowCount - 1) {
                            if (topRow == itemIds.length - rowCount) {
                                cursorRow = 0;
                                topRow = 0;
                            } else {
                                topRow++;
                            }
                        } else {
                            cursorRow++;
                        }
                        break;
                    }
                }

                selected = cursorRow + topRow;

                if (selected != previous) {
                    // An empty slot clears the description, so paint skips the scrolling text. The
                    // scroll offset carries over to the next description.
                    if (itemIds[selected] == 0) {
                        labels = null;
                    } else {
                        labels = GameCanvas.wrapText(GameCanvas.itemDescriptions[itemIds[selected] - 1],
                                176, 0);
                    }
                }
                break;
            }
            case 9: {
                switch(key) {
                    case 50:
                    case -1: {
                        // The cursor wraps at both ends, and there is no window to scroll in this
                        // mode.
                        if(cursorRow > 0) {
                            cursorRow--;
                        }
                        else {
                            cursorRow = rowCount - 1;
                        }

                        break;
                    }
                    case 56:
                    case -2: {
                        if(cursorRow < rowCount - 1) {
                            cursorRow++;
                        }
                        else {
                            cursorRow = 0;
                        }

                        break;
                    }
                    default : {
                        break;
                    }
                }

                selected = cursorRow;
                break;
            }
            // All four direction keys step through the five choices, and the wrap limit of 4 is
            // fixed rather than taken from rowCount. topRow stays 0, so selected equals cursorRow.
            case 8: {
                switch(key) {
                    case 52:
                    case -3:
                    case 50:
                    case -1: {
                        if(cursorRow == 0) {
                            cursorRow = 4;
                        }
                        else {
                            cursorRow--;
                        }
                        break;
                    }
                    case 54:
                    case -4:
                    case 56:
                    case -2: {
                        if(cursorRow == 4) {
                            cursorRow = 0;
                        }
                        else {
                            cursorRow++;
                        }
                        break;
                    }
                    default : {
                        break;
                    }
                }

                selected = topRow + cursorRow;
                break;
            }
            // Shared navigation for the item, skill and product lists. It relies on rowCount
            // having been clamped to the list length. A one-entry list such as {-1} gives rowCount
            // 1, so every key leaves selected at 0.
            case 2:
            case 4:
            case 5:
            case 10:
                switch (key) {
                    case -1:
                    case 50: {
                        if (cursorRow == 0) {
                            if (topRow == 0) {
                                cursorRow = rowCount - 1;
                                topRow = itemIds.length - rowCount;
                            } else {
                                topRow--;
                            }
                        } else {
                            cursorRow--;
                        }
                        break;
                    }
                    case -2:
                    case 56: {
                        if (cursorRow == rowCount - 1) {
                            if (topRow == itemIds.length - rowCount) {
                                cursorRow = 0;
                                topRow = 0;
                            } else {
                                topRow++;
                            }
                        } else {
                            cursorRow++;
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }

                // Mode 10 wraps the description again after every key, without checking whether
                // the selection changed. It skips this when the list starts with the -1 marker.
                selected = topRow + cursorRow;
                if (mode == 10) {
                    if (itemIds[0] >= 0) {
                        labels = GameCanvas.wrapText(GameCanvas.itemDescriptions[itemIds[selected]],
                                220, 0);
                    }
                }
                break;
            // Mode 3 scrolls over labels with the same wrap rules as the item lists.
            case 3:
                switch (key) {
                    case 50:
                    case -1: {
                        if (cursorRow == 0) {
                            if (topRow == 0) {
                                cursorRow = rowCount - 1;
                                topRow = labels.length - rowCount;
                            } else {
                                topRow--;
                            }
                        } else {
                            cursorRow--;
                        }
                        break;
                    }
                    case 56:
                    case -2: {
                        if (cursorRow == rowCount - 1) {
                            if (topRow == labels.length - rowCount) {
                                cursorRow = 0;
                                topRow = 0;
                            } else {
                                topRow++;
                            }
                        } else {
                            cursorRow++;
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                selected = topRow + cursorRow;
                break;
        }
    }
}
