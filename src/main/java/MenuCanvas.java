/*
 * Runs the menu layer of a golf game: it builds a fixed set of MenuPage objects, shows one at a
 * time and keeps the pages left behind on a stack, so Back can return through them. buildMenus
 * must run first, because showScreen, paint and handleAction read those page fields and their
 * arrays. showScreen lays out the new page: it sets visible rows, the first row centre, wrapped
 * text, scroll limits and the score card columns. paint draws the page from that layout, and
 * handleKey moves the cursor, values or scroll position. Selections go to handleAction, which
 * writes MainCanvas state, starts rounds or changes page. The layout fields are shared by all
 * pages and describe only the current one.
 */
import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Only one page is current; every scroll and layout field below is recomputed for it by
 * showScreen, so values left from a previous page are never reused.
 */
public final class MenuCanvas implements Hud {

    // Current page and navigation history
    public MenuPage currentPage;
    /**
     * Pages reached before the current one, stored untyped and cast back to MenuPage. showScreen
     * pushes, and goBack and returnTo pop, including the extra entry their own showScreen call
     * pushes.
     */
    private Stack history = new Stack();
    /**
     * Supplies the font, actors, holeList, entries, pars and holeIndex, and receives
     * nextScreenState when an action starts or resumes play.
     */
    private MainCanvas game;
    private int width;
    private int height;
    /**
     * Full screen height, used for the background fill and the soft key labels at the bottom;
     * height is the panel height used for row and text layout.
     */
    private int screenHeight;

    // Scroll/layout
    private int rowHeight;
    private int padding;
    /**
     * Index into MainCanvas.productIds for the more games page, changed with wraparound by Left
     * and Right.
     */
    private int selectedProduct;
    /**
     * First text line shown on type 1 and 2 pages, kept between 0 and extraRows by handleKey.
     */
    private int scrollOffset;
    /**
     * Number of rows or text lines that fit on the current page; list and text layouts both write
     * it, so it only matches the page that set it.
     */
    private int visibleRows;
    /**
     * Wrapped text height divided by the line pitch (line height plus 1), rounded up.
     */
    private int totalRows;
    /**
     * -1 when the wrapped text fits; otherwise the number of lines beyond the window. paint uses
     * -1 to draw the text centred with no scrollbar.
     */
    private int extraRows;

    // Listbox dimensions
    private int columnWidth;
    /**
     * Score card row height: body font line height plus 4.
     */
    private int listRowHeight;
    /**
     * Number of hole columns shown at once on the score card.
     */
    private int visibleCount;
    /**
     * First hole column shown; handleKey keeps it between 0 and holeList.size() minus
     * visibleCount.
     */
    private int scrollIndex;
    /**
     * Index of the first player entry shown in the score card tables; Up and Down move it.
     */
    private int listCursor;

    // Layout tracking
    private int descriptionHeight;
    /**
     * Which action the prompt page replays once the user accepts; set by the main menu branch
     * before it opens the prompt.
     */
    private int confirmAction;
    /**
     * Index into the current page's label arrays, not a visible-row count; layout and key code
     * step it past hidden rows.
     */
    private int cursor;
    /**
     * Wrapped description of the selected product, drawn under the title on the more games page.
     */
    private String productText;
    /**
     * The even productUris entry for the selected product, stored when row 0 of the more games
     * page is chosen.
     */
    private String productUri;
    /**
     * The constructor gives all three the game's single font, so title, list and body text share
     * one size until they are set apart.
     */
    private TextRenderer font;
    private TextRenderer titleFont;
    private TextRenderer bodyFont;

    // Menu pages
    public MenuPage mainMenu;
    public MenuPage pauseMenu;
    public MenuPage scoreCard;
    public MenuPage soundToggleMenu;
    private MenuPage optionsMenu;
    private MenuPage pauseOptionsMenu;
    private MenuPage languageMenu;
    private MenuPage helpMenu;
    private MenuPage recordsScreen;
    private MenuPage exitConfirmMenu;
    private MenuPage confirmQuitMenu;
    private MenuPage resetConfirmMenu;
    private MenuPage moreGamesMenu;
    private MenuPage productScreen;
    private MenuPage tournamentMenu;
    private MenuPage customRoundMenu;
    private MenuPage promptScreen;
    private MenuPage resultScreen;

    // Assets
    private Image splashImage;
    /**
     * Layout for type 3, 4 and 5 pages reads its width. Frame 0 is drawn at left edges, frame 1 at
     * right edges, and frames 2 and 3 above and below the score card player rows.
     */
    private Sprite arrowSprites;

    /**
     * While true, showing the main menu does not call playSound(0). It is set around
     * goBack/returnTo when the main menu is only passed through on the way to another page.
     */
    public boolean transitioning;

    /**
     * Leaves game, fonts and sizes unset; paint returns at once while currentPage is null.
     */
    public MenuCanvas() {
    }

    /**
     * Copies the screen sizes from MainCanvas statics and takes all fonts from the game canvas. A
     * failure loading the arrow sprite is caught, which leaves arrowSprites null.
     */
    public MenuCanvas(MainCanvas gameCanvas) {
        this.game = gameCanvas;
        this.width = MainCanvas.screenWidth;
        this.height = MainCanvas.panelHeight;
        this.screenHeight = MainCanvas.screenHeight;
        this.history = new Stack();
        this.font = gameCanvas.font;
        this.titleFont = gameCanvas.font;
        this.bodyFont = gameCanvas.font;
        try {
            this.arrowSprites = new Sprite("arrows");
        } catch (Exception ex) {
        }
        rowHeight = font.lineHeight + 2;
        padding = 1;
    }

    /**
     * Creates every fixed page once and calls MainCanvas.tickLoading between groups. The hidden
     * flags set here are only partly refreshed later, so flags such as actor count or mgMode are
     * read only at this point.
     */
    public final void buildMenus() {
        // Row visibility is fixed here and partly refreshed in showScreen. Row 0 needs a saved
        // round, row 3 needs at least one actor, rows 6 and 9 are always hidden, and row 11 shows
        // only when mgMode is not 0.
        mainMenu = new MenuPage(8, new short[]{21, 22, 23, 29, 30, 49, 31, 36, 37, 8, 50, 55, 44}, 15, 9, 0);
        mainMenu.hidden[0] = !MainCanvas.hasSavedRound;
        mainMenu.hidden[3] = game.actors.length == 0;
        mainMenu.hidden[6] = true;
        mainMenu.hidden[11] = MainCanvas.mgMode == 0;
        mainMenu.hidden[9] = true;
        MainCanvas.tickLoading();

        // The options page and the pause options page are both built from this id array; their
        // hidden rows differ.
        short[] ids = new short[]{45, 46, 47, 48, 60};
        optionsMenu = new MenuPage(36, ids, 12, 9, 0);
        // Row 2 opens the language page and appears only when useDefaultLanguage is true; row 4
        // appears only with subscriptionEnabled.
        optionsMenu.hidden[2] = !game.useDefaultLanguage;
        optionsMenu.hidden[4] = !MainCanvas.subscriptionEnabled;

        // Same row ids as the options page. Here rows 3 and 4 are always hidden, whatever
        // the subscription flag is.
        pauseOptionsMenu = new MenuPage(36, ids, 12, 9, 0);
        pauseOptionsMenu.hidden[2] = !game.useDefaultLanguage;
        pauseOptionsMenu.hidden[3] = true;
        pauseOptionsMenu.hidden[4] = true;
        // One row per entry in CourseData.languages, named by strings 2 to 6.
        languageMenu = new MenuPage(47, new short[]{2, 3, 4, 5, 6}, 12, 9, 0);

        // Only one golfer label exists, so showScreen marks the golfer row disabled and hides it,
        // since only rows with more than one option stay enabled.
        String[] golferLabels = new String[1];
        for (int i = 0; i < golferLabels.length; i++) {
            golferLabels[0] = MainCanvas.strings[145];
        }

        // Difficulty labels are strings 106 to 108 and hole selection labels strings 109 to 111,
        // three each.
        String[] difficultyLabels = new String[3];
        for (int i = 0; i < difficultyLabels.length; i++) {
            difficultyLabels[i] = MainCanvas.strings[i + 106];
        }

        String[] holeLabels = new String[3];
        for (int i = 0; i < holeLabels.length; i++) {
            holeLabels[i] = MainCanvas.strings[i + 109];
        }

        // One label per entry in courseNames, taken from strings 131 upward. The score card title
        // uses the same base.
        String[] courseLabels = new String[MainCanvas.courseNames.length];
        for (int i = 0; i < courseLabels.length; i++) {
            courseLabels[i] = MainCanvas.strings[i + 131];
        }

        // Each row's options array holds the texts for that row's values; values[row] indexes it
        // and Left or Right cycle through it with wraparound.
        customRoundMenu = new MenuPage(30, new short[]{24, 25, 26, 27}, 12, 18, 5);
        customRoundMenu.options[0] = golferLabels;
        customRoundMenu.options[1] = courseLabels;
        customRoundMenu.options[2] = difficultyLabels;
        customRoundMenu.options[3] = holeLabels;

        // Same rows as the custom round page without the holes row. handleAction reads
        // values[0..2] from both pages.
        tournamentMenu = new MenuPage(23, new short[]{24, 25, 26}, 12, 18, 5);
        tournamentMenu.options[0] = golferLabels;
        tournamentMenu.options[1] = courseLabels;
        tournamentMenu.options[2] = difficultyLabels;

        // Six rows; handleAction maps rows 0 to 5 to text pages whose first constructor argument
        // matches the row's label id (38, 40, 26, 39, 41, 42).
        helpMenu = new MenuPage(37, new short[]{38, 40, 26, 39, 41, 42}, 12, 9, 0);
        // handleAction reads rows as: 0 resumes or goes back, 1 pause options, 2 help, 3 the quit
        // prompt.
        pauseMenu = new MenuPage(51, new short[]{52, 36, 37, 43}, 12, 9, 0);
        // Row 0 opens the product page for the selected product and row 1 a text page; Left and
        // Right switch products.
        moreGamesMenu = new MenuPage(55, new short[]{56, 57}, 12, 9, 4);
        MainCanvas.tickLoading();

        // Its label is rebuilt from MainCanvas.stats each time it is shown.
        recordsScreen = new MenuPage(49, 8, 12, -1);
        recordsScreen.type = 2;

        scoreCard = new MenuPage(8, 8, 13, 11);
        scoreCard.type = 3;

        // Accept (action -2 or -4) and back (action -1) on these pages are handled by their own
        // branches in handleAction.
        productScreen = new MenuPage(55, 62, 17, 16);
        soundToggleMenu = new MenuPage(45, 76, 17, 16);
        exitConfirmMenu = new MenuPage(44, 72, 17, 16);
        confirmQuitMenu = new MenuPage(43, 73, 17, 16);
        resetConfirmMenu = new MenuPage(48, 74, 17, 16);
        promptScreen = new MenuPage(8, 154, 17, 16);
        // Before it is shown, handleAction replaces label 0 with strings 78 or 79, depending on
        // whether the current entry finished in position 1.
        resultScreen = new MenuPage(8, 8, 8, 11);
        MainCanvas.tickLoading();
    }

    /**
     * Loads /splash.png, leaving splashImage unchanged if the load throws. The next showScreen
     * clears it, and the main menu loads it again.
     */
    public final void loadSplash() {
        try {
            splashImage = Image.createImage("/splash.png");
        } catch (Exception ex) {
        }
    }

    /**
     * Makes page current and recomputes every layout field for it. The page being left is pushed
     * with its cursor, option values are reread from MainCanvas, and the title is rewrapped.
     * Layout then depends on type: 0, 4, 5 and 6 are row lists, 1 and 2 scrolling text, and 3 the
     * score card. Music is set last.
     */
    public final void showScreen(MenuPage page) {
        MainCanvas.repaintPending = true;
        if (currentPage != null) {
            currentPage.savedCursor = cursor;
            history.push(currentPage);
        }
        // Stores a time 200 ms ahead in MainCanvas.inputBlockUntil.
        MainCanvas.inputBlockUntil = System.currentTimeMillis() + 200L;
        currentPage = page;
        // Every page opens on row 0 here; goBack and returnTo restore the saved cursor after this
        // call returns.
        cursor = 0;
        // The splash reference is dropped before System.gc so its memory can be reclaimed; the
        // main menu branch below loads it again.
        splashImage = null;
        System.gc();
        // Toggle values are reread from MainCanvas on each opening, so changes made on other
        // pages, such as the sound prompt, appear here. Value 1 changes only when vibration is
        // supported.
        if (page.equals(optionsMenu)) {
            optionsMenu.values[0] = MainCanvas.themeEnabled ? 1 : 0;
            if (MainCanvas.vibrateSupported) {
                optionsMenu.values[1] = MainCanvas.vibrateEnabled ? 1 : 0;
            }
        } else if (page.equals(pauseOptionsMenu)) {
            pauseOptionsMenu.values[0] = MainCanvas.themeEnabled ? 1 : 0;
            if (MainCanvas.vibrateSupported) {
                pauseOptionsMenu.values[1] = MainCanvas.vibrateEnabled ? 1 : 0;
            }
        } else if (page.equals(mainMenu)) {
            // A saved round can appear or disappear between visits, so the resume row is rechecked
            // on each return to the main menu.
            page.hidden[0] = !MainCanvas.hasSavedRound;
        }
        // Type 6 rows show credits, extraCount and lives; handleKey cycles them within counts 3, 6
        // and 3.
        if (page.type == 6) {
            page.values[0] = MainCanvas.credits;
            page.values[1] = MainCanvas.extraCount;
            page.values[2] = MainCanvas.lives;
        }
        // Each page's title is rewrapped to the screen width minus 4, and titleHeight is its text
        // height plus 4.
        if (page.title != null) {
            char[] wrapped = titleFont.wrap(page.title, width - 4);
            page.title = new String(wrapped);
            page.titleHeight = titleFont.textHeight(wrapped) + 4;
        }

        if (page.type == 0 || page.type == 4 || page.type == 5 || page.type == 6) {
            int maxRowWidth = 0;
            int maxValueWidth = 0;
            // A selector row stays enabled only with more than one option, and a disabled row is
            // hidden. The value column fits the widest option plus one arrow on each side. For
            // example, a 40 px option with 6 px arrows gives 52, and valueWidth becomes 56.
            if (page.type == 5) {
                for (int row = 0; row < page.labels.length; row++) {
                    if (page.options[row].length > 1) {
                        page.enabled[row] = true;
                    } else {
                        page.enabled[row] = false;
                    }
                    page.hidden[row] = !page.enabled[row];
                    for (int col = 0; col < page.options[row].length; col++) {
                        int w = font.stringWidth(page.options[row][col]) + (arrowSprites.width << 1);
                        if (w > maxValueWidth) {
                            maxValueWidth = w;
                        }
                    }
                }
                page.valueWidth = maxValueWidth + 4;
            }
            // rowCount counts shown rows; on type 4 and 5 pages hidden rows count too, because
            // paint still uses a slot for them. A row with a value of 0 or more gets 12 px more
            // for its check box.
            page.rowCount = 0;
            for (int row = 0; row < page.labels.length; row++) {
                if (!page.hidden[row]) {
                    page.rowCount++;
                    int rowWidth = font.stringWidth(page.labels[row]);
                    if (page.type == 5) {
                        rowWidth += maxValueWidth + 4;
                    } else if (page.type == 6) {
                        rowWidth += page.valueWidth + 4;
                    } else if (page.values[row] >= 0) {
                        rowWidth += 12;
                    }
                    maxRowWidth = Math.max(rowWidth, maxRowWidth);
                } else if (page.type == 5 || page.type == 4) {
                    page.rowCount++;
                }
            }
            page.maxWidth = maxRowWidth;
            // Left edge that centres the widest row, for example 88 - 50 = 38 for a 100 px row on
            // a 176 px screen.
            int left = (width >> 1) - (maxRowWidth >> 1);
            for (int idx = 0; idx < page.rowX.length; idx++) {
                page.rowX[idx] = left;
            }
            int contentTop = 0;
            // The more games page leaves room above its rows for the tallest of the three wrapped
            // product descriptions, plus the title and margins.
            if (page.type == 4) {
                // selectProduct writes to currentPage, which this method already set to page. It
                // sets row 1's label and productText and replaces the maxWidth and rowCount found
                // above.
                selectProduct(selectedProduct);
                descriptionHeight = 0;
                for (int k = 0; k < 3; k++) {
                    // The three descriptions are strings 63 to 65, wrapped to the width left
                    // between the two arrows.
                    char[] wrapped = font.wrap(MainCanvas.strings[k + 63], width - (arrowSprites.width << 1) - 4);
                    descriptionHeight = Math.max(font.textHeight(wrapped), descriptionHeight);
                }
                // For example, a 30 px description, a 16 px title and padding 1 give 30 + 16 + 8 +
                // 2 = 56 px above the rows.
                contentTop = descriptionHeight + page.titleHeight + 8 + (padding << 1);
                // On the more games page every row counts, hidden or not.
                page.rowCount = 0;
                for (int k = 0; k < page.hidden.length; k++) {
                    page.rowCount++;
                }
            } else if (page.equals(mainMenu)) {
                // Rows on the main menu start 16 px below the splash; if the image cannot be
                // loaded they start at 4.
                try {
                    splashImage = Image.createImage("/splash.png");
                    contentTop = splashImage.getHeight() + 8;
                    contentTop += 8;
                } catch (Exception ex) {
                    contentTop = 4;
                }
            } else if (page.title.length() > 0) {
                // Other pages start their rows below the wrapped title; an empty title leaves them
                // at the top.
                contentTop = page.titleHeight;
            }
            // For example, height 180, contentTop 56 and 14 px rows give (180 - 56 - 4) / 14 = 8
            // rows.
            visibleRows = (height - contentTop - 4) / rowHeight;
            int rowCount = page.rowCount;
            // A selector page wider than the screen draws each row on two lines, label above
            // value, so its height counts double.
            if (page.type == 5 && maxRowWidth > width - 8) {
                rowCount <<= 1;
            }
            int freeH = height - contentTop;
            // When the rows overflow, the window is recomputed without the 4 px margin and the
            // block height is limited to that window.
            if (rowCount > visibleRows) {
                visibleRows = (height - contentTop) / rowHeight;
                rowCount = visibleRows;
            }
            // y of the first row's centre, with the row block centred in the free area. With
            // contentTop 56, freeH 124, 4 rows of 14: 56 + 62 - 28 + 7 = 97. The sum is computed
            // before the shift.
            page.top = contentTop + (freeH >> 1) - (0 + rowCount * rowHeight >> 1) + (rowHeight >> 1);
            // The cursor starts on the first row that is both shown and enabled, or on row 0 if
            // there is none.
            while (cursor < page.hidden.length && (page.hidden[cursor] || !page.enabled[cursor])) {
                cursor++;
            }
            if (cursor >= page.hidden.length) {
                cursor = 0;
            }
            // selectProduct ran above only for measuring. This resets the shown product to the
            // first one.
            if (page.type == 4) {
                selectProduct(0);
            }
        } else if (page.type == 1 || page.type == 2) {
            // The records text joins 17 entries, each label from strings 83 upward followed by its
            // value, with "||" between entries and none after the last.
            if (page.type == 2) {
                String text = "";
                for (int idx = 0; idx < 17; idx++) {
                    int pct = 0;
                    int value = MainCanvas.stats[idx];
                    String piece;
                    // Entries 7 and 9 add unit strings 114 and 115. Entries 8, 10 and 16 are
                    // percentages of stats 17, 18 and 15, and a zero divisor shows 0%. For
                    // example, 3 of 12 gives 25%. Other values of -1024 or less show "--".
                    switch (idx) {
                        case 7:
                            piece = Integer.toString(value) + MainCanvas.strings[114];
                            break;
                        case 8:
                            if (MainCanvas.stats[17] > 0) {
                                pct = value * 100 / MainCanvas.stats[17];
                            }
                            piece = Integer.toString(pct) + "%";
                            break;
                        case 9:
                            piece = Integer.toString(value) + MainCanvas.strings[115];
                            break;
                        case 10:
                            if (MainCanvas.stats[18] > 0) {
                                pct = value * 100 / MainCanvas.stats[18];
                            }
                            piece = Integer.toString(pct) + "%";
                            break;
                        case 16:
                            if (MainCanvas.stats[15] > 0) {
                                pct = value * 100 / MainCanvas.stats[15];
                            }
                            piece = Integer.toString(pct) + "%";
                            break;
                        default:
                            if (value <= -1024) {
                                piece = "--";
                            } else {
                                piece = Integer.toString(value);
                            }
                            break;
                    }
                    text = text + MainCanvas.strings[idx + 83] + piece;
                    if (idx < 16) {
                        text = text + "||";
                    }
                }
                page.labels[0] = text;
            }
            // The wrap width takes padding, margins and scrollbar room off the screen width: on a
            // 176 px screen with padding 1, 176 - 2 - 8 = 166, and text wraps at 155.
            int textWidth = width - (padding << 1) - 8;
            char[] wrapped = font.wrap(page.labels[0], textWidth - 3 - 8);
            MainCanvas.tickLoading();
            page.labels[0] = new String(wrapped);
            MainCanvas.tickLoading();
            font.stringWidth(page.labels[0]);
            MainCanvas.tickLoading();
            int titleH = 2 + titleFont.lineHeight;
            int areaH = height - titleH - (padding << 1) - 8;
            extraRows = -1;
            // Each text line uses the line height plus 1 px, so the box holds areaH divided by
            // that pitch.
            visibleRows = areaH / (font.lineHeight + 1);
            // Example with a 13 px pitch: 130 px of text gives 10 lines and 131 px gives 11.
            int totalLines = font.textHeight(page.labels[0].toCharArray());
            totalRows = totalLines / (font.lineHeight + 1);
            if (totalLines % (font.lineHeight + 1) != 0) {
                totalRows++;
            }
            // With more lines than the window holds, scrollOffset may run from 0 to extraRows.
            if (totalRows > visibleRows) {
                extraRows = totalRows - visibleRows;
            }
            scrollOffset = 0;
            MainCanvas.tickLoading();
        } else if (page.type == 3) {
            // Hole columns share the width left after margins, the 34 px name column and both
            // arrows. On a 176 px screen with 6 px arrows and a 12 px "00", cellWidth is 16 and
            // listWidth 122. That gives 7 columns of 17 px.
            int cellWidth = bodyFont.stringWidth("00") + 4;
            listRowHeight = bodyFont.lineHeight + 4;
            int listWidth = (width - 8) - 34 - (arrowSprites.width << 1);
            visibleCount = listWidth / cellWidth;
            columnWidth = listWidth / visibleCount;
            scrollIndex = 0;
            listCursor = 0;
            // Scrolls the hole columns so the current hole sits near the middle. The window is
            // clamped so it never runs past the last full set of columns.
            if (game.holeIndex > visibleCount >> 1) {
                // Example: holeIndex 9, 7 columns and 18 holes give min(9 - 3, 18 - 7) = 6, so
                // holes 7 to 13 show.
                scrollIndex = Math.min(game.holeIndex - (visibleCount >> 1), game.holeList.size() - visibleCount);
            }
        }
        // The main menu plays sound 0 unless it is only passed through; every other page stops the
        // music.
        if (page.equals(mainMenu) && !transitioning) {
            MainCanvas.playSound(0);
        } else {
            ImageUtil.stopMusic();
        }
    }

    /**
     * Reopens the previous page, and does nothing when history is empty. The page's saved cursor
     * is restored and moved forward past hidden or disabled rows, falling back to row 0.
     */
    private void goBack() {
        if (history.size() > 0) {
            showScreen((MenuPage) history.pop());
            // showScreen pushed the page that was open; drop it again
            history.pop();
            if (currentPage != null) {
                cursor = currentPage.savedCursor;
            }
            while (cursor < currentPage.hidden.length && (currentPage.hidden[cursor] || !currentPage.enabled[cursor])) {
                cursor++;
            }
            if (cursor >= currentPage.hidden.length) {
                cursor = 0;
            }
        }
    }

    /**
     * Pops pages until target is current or history is empty, dropping them, then rebuilds
     * target's layout through showScreen. The entry that call pushes is popped again. cursor is
     * kept in target.savedCursor across the call, because showScreen resets it to 0.
     */
    public final void returnTo(MenuPage target) {
        while (!currentPage.equals(target) && history.size() > 0) {
            if (history.size() > 0) {
                currentPage = (MenuPage) history.pop();
                if (currentPage != null) {
                    cursor = currentPage.savedCursor;
                }
            }
        }
        target.savedCursor = cursor;
        showScreen(target);
        history.pop();
        cursor = target.savedCursor;
        while (cursor < target.hidden.length && (target.hidden[cursor] || !target.enabled[cursor])) {
            cursor++;
        }
        if (cursor >= target.hidden.length) {
            cursor = 0;
        }
    }

    /**
     * Shows the product at productIndex on the more games page. Its name goes in row 1 and its
     * wrapped description in productText. Ids other than the three known ones use the first name.
     */
    private void selectProduct(int productIndex) {
        // Unknown ids keep nameIdx 0, so they show the first name and description.
        int nameIdx = 0;
        selectedProduct = productIndex;
        // Ids are compared in lower case, so any mix of upper and lower case matches.
        String id = MainCanvas.productIds[productIndex].toLowerCase();
        if (id.compareTo("tet") == 0) {
            nameIdx = 0;
        } else if (id.compareTo("mon") == 0) {
            nameIdx = 1;
        } else if (id.compareTo("nfs") == 0) {
            nameIdx = 2;
        }
        // Names are strings 57 to 59 and descriptions 63 to 65, picked by the same index.
        currentPage.labels[1] = MainCanvas.strings[nameIdx + 57];
        productText = MainCanvas.strings[nameIdx + 63];
        productText = new String(font.wrap(productText, width - (arrowSprites.width << 1) - 4));
        // These steps leave row 0 hidden, row 1 shown and the cursor on row 1.
        cursor = 0;
        currentPage.hidden[0] = false;
        currentPage.hidden[0] = true;
        cursor = 1;
        currentPage.hidden[1] = false;
        // Row 1 is hidden whenever mgMode is 2, whatever the odd productUris entry holds.
        if (MainCanvas.mgMode == 2 && MainCanvas.productUris[(productIndex << 1) + 1] == null
                || MainCanvas.mgMode == 2) {
            currentPage.hidden[1] = true;
        }
        // rowCount and maxWidth are recounted over shown rows only, each width plus 4. The left
        // soft key shows strings[9] only when some row is shown; otherwise it is -1 and not drawn.
        currentPage.rowCount = 0;
        currentPage.maxWidth = 0;
        currentPage.leftKey = -1;
        for (int idx = 0; idx < currentPage.labels.length; idx++) {
            if (!currentPage.hidden[idx]) {
                currentPage.leftKey = 9;
                currentPage.rowCount++;
                int w;
                if ((w = font.stringWidth(currentPage.labels[idx]) + 4) > currentPage.maxWidth) {
                    currentPage.maxWidth = w;
                }
            }
        }
    }

    /**
     * Fills the background and draws the current page from the layout showScreen left: a row list,
     * scrolling text or the score card. The soft key labels follow, with the clip reset to the
     * whole screen.
     */
    public final void paint(Graphics graphics) {
        if (currentPage == null) {
            return;
        }
        graphics.setColor(0x1F461F);
        graphics.fillRect(0, 0, width, screenHeight);
        if (currentPage.type == 0 || currentPage.type == 4 || currentPage.type == 5 || currentPage.type == 6) {
            if (currentPage.equals(mainMenu)) {
                // A grey band with a darker inner band frames the splash; the band is the image
                // height plus 8.
                if (splashImage != null) {
                    graphics.setColor(0x868686);
                    graphics.fillRect(0, 0, width, splashImage.getHeight() + 8);
                    graphics.setColor(0x3F3F3F);
                    graphics.fillRect(0, 2, width, splashImage.getHeight() + 4);
                    // The splash is centred horizontally, 4 px from the top.
                    graphics.drawImage(splashImage, width >> 1, 4, Graphics.HCENTER | Graphics.TOP);
                }
            } else if (currentPage.title.length() > 0 && !currentPage.title.equals(MainCanvas.strings[8])) {
                // A title equal to strings[8] is not drawn.
                titleFont.drawString(graphics, currentPage.title, width >> 1, 2, Graphics.HCENTER);
            }
            if (currentPage.type == 4) {
                // The description sits under one title line, with the arrows level with its top,
                // and the arrows appear only when there is more than one product to cycle through.
                int productTextY = titleFont.lineHeight + 2;
                font.drawString(graphics, productText, width >> 1, productTextY, Graphics.HCENTER | Graphics.TOP);
                if (MainCanvas.productIds.length > 1) {
                    arrowSprites.draw(graphics, 2, productTextY, 0, 0, Graphics.LEFT | Graphics.VCENTER);
                    arrowSprites.draw(graphics, width - 2, productTextY, 0, 1, Graphics.RIGHT | Graphics.VCENTER);
                }
            }
            int topY = currentPage.top;
            int rowCount;
            if ((rowCount = currentPage.rowCount) > 0) {
                // The row box is at least three fifths of the screen wide. On a 176 px screen that
                // is 105 px, and the more games page uses four fifths (140 px).
                int colWidth = Math.max(currentPage.maxWidth + 8, width * 3 / 5);
                int colX = (width >> 1) - (colWidth >> 1);
                // boxTop and boxHeight describe the row block and are used only for the scrollbar.
                // For example, 8 rows of 14 with padding 1 give 8 * 14 + 4 + 2 = 118.
                int boxTop = topY - (rowHeight >> 1) - 2 - padding;
                int boxHeight = Math.min(visibleRows, rowCount) * rowHeight + 4 + (padding << 1);
                if (currentPage.type == 4) {
                    colWidth = (width << 2) / 5;
                    colX = (width >> 1) - (colWidth >> 1);
                }
                // First shown row. Type 5 pages start at 0 because their hidden rows are drawn
                // too, and if the search reaches the second-to-last index it falls back to 0.
                int firstSel = 0;
                while (currentPage.hidden[firstSel] && currentPage.type != 5) {
                    firstSel++;
                    if (firstSel >= currentPage.hidden.length - 1) {
                        firstSel = 0;
                        break;
                    }
                }
                // The cursor's position among shown rows, used to centre the window on it.
                int aboveCursor = 0;
                for (int idx = 0; idx < cursor; idx++) {
                    if (!currentPage.hidden[idx]) {
                        aboveCursor++;
                    }
                }
                // The window keeps the cursor near the middle. With 12 rows, 8 visible and
                // aboveCursor 7: max(7 - 4, 0) = 3, not above 12 - 8, so rows 3 to 10 draw. With
                // aboveCursor 11 it is clamped to 4.
                int scrollRow = 0;
                int lastRow = rowCount;
                if (rowCount > visibleRows) {
                    if ((scrollRow = Math.max(aboveCursor - (visibleRows >> 1), 0)) > rowCount - visibleRows) {
                        scrollRow = rowCount - visibleRows;
                    }
                    lastRow = Math.min(scrollRow + visibleRows, rowCount);
                }
                // scrollRow counts visible rows, so the window starts past that many of them after
                // firstSel, skipping hidden rows as Up and Down do; type 5 pages draw theirs.
                for (int n = scrollRow; n > 0; firstSel++) {
                    if (!currentPage.hidden[firstSel] || currentPage.type == 5) {
                        n--;
                    }
                }
                // A hidden row, other than the last, takes no slot on pages other than type 5:
                // lastRow grows by one so the loop reaches another index.
                for (int idx = firstSel; idx < lastRow - scrollRow + firstSel; idx++) {
                    if (currentPage.hidden[idx] && idx < currentPage.hidden.length - 1 && currentPage.type != 5) {
                        lastRow++;
                    } else {
                        // Rows with a value of 0 or more are left-aligned to leave room for their
                        // check box; other rows are centred in the column.
                        int textX = colX + padding + 2;
                        int labelX = colX + (colWidth >> 1);
                        int anchor = Graphics.HCENTER | Graphics.VCENTER;
                        if (currentPage.values[idx] >= 0) {
                            labelX = textX;
                            anchor = Graphics.LEFT | Graphics.VCENTER;
                        }
                        int innerW = colWidth - (padding << 1);
                        // The cursor row gets the bright gradient and other shown rows the dark
                        // one; hidden rows get none. In two-line selector layout the bar is moved
                        // down by rowHeight - 2.
                        if (idx == cursor && !currentPage.hidden[idx]) {
                            if (currentPage.maxWidth > width - 8 && currentPage.type == 5) {
                                MainCanvas.drawGradient(graphics, colX + padding, topY - (rowHeight >> 1) + rowHeight - 2,
                                        innerW - 1, rowHeight, 0x48B328, 0x1E550E);
                            } else {
                                MainCanvas.drawGradient(graphics, colX + padding, topY - (rowHeight >> 1),
                                        innerW - 1, rowHeight, 0x48B328, 0x1E550E);
                            }
                        } else if (!currentPage.hidden[idx]) {
                            if (currentPage.maxWidth > width - 8 && currentPage.type == 5) {
                                MainCanvas.drawGradient(graphics, colX + padding, topY - (rowHeight >> 1) + rowHeight - 2,
                                        innerW - 1, rowHeight, 0x152912, 0x061505);
                            } else {
                                MainCanvas.drawGradient(graphics, colX + padding, topY - (rowHeight >> 1),
                                        innerW - 1, rowHeight, 0x152912, 0x061505);
                            }
                        }
                        // Selector rows use one of three layouts. A page too wide for the screen
                        // puts the label above the value, centred, with arrows around the value. A
                        // hidden row draws "label: value" centred one row up. Otherwise the label
                        // is left and the value centred in its column.
                        if (currentPage.type == 5) {
                            int leftArrowX = textX + currentPage.maxWidth - currentPage.valueWidth;
                            int rightArrowX = textX + currentPage.maxWidth;
                            if (currentPage.maxWidth > width - 8) {
                                font.drawString(graphics, currentPage.labels[idx], colX + (colWidth >> 1), topY + 1,
                                        Graphics.HCENTER | Graphics.VCENTER);
                                // In two-line layout a row uses a line height plus rowHeight in
                                // total.
                                topY += font.lineHeight;
                                font.drawString(graphics, currentPage.options[idx][currentPage.values[idx]],
                                        colX + (colWidth >> 1), topY + 1, Graphics.HCENTER | Graphics.VCENTER);
                                leftArrowX = colX + (colWidth >> 1) - (currentPage.valueWidth >> 1);
                                rightArrowX = colX + (colWidth >> 1) + (currentPage.valueWidth >> 1);
                            } else if (currentPage.hidden[idx]) {
                                // The whole difference is halved, since subtraction binds tighter
                                // than the shift. For example, width 176, label 40, colon 3 and
                                // value 30 give (176 - 73 - 4) >> 1 = 49.
                                int lblX = width - font.stringWidth(currentPage.labels[idx])
                                        - font.stringWidth(":")
                                        - font.stringWidth(currentPage.options[idx][currentPage.values[idx]]) - 4 >> 1;
                                int y0 = topY - rowHeight;
                                font.drawString(graphics, currentPage.labels[idx], lblX, y0 + 1,
                                        Graphics.LEFT | Graphics.VCENTER);
                                int colonX = lblX + (font.stringWidth(currentPage.labels[idx]) + 2);
                                font.drawString(graphics, ":", colonX, y0 + 1, Graphics.LEFT | Graphics.VCENTER);
                                int valueStart = colonX + (font.stringWidth(":") + 2);
                                font.drawString(graphics, currentPage.options[idx][currentPage.values[idx]],
                                        valueStart, y0 + 1, Graphics.LEFT | Graphics.VCENTER);
                            } else {
                                font.drawString(graphics, currentPage.labels[idx], textX, topY + 1,
                                        Graphics.LEFT | Graphics.VCENTER);
                                font.drawString(graphics, currentPage.options[idx][currentPage.values[idx]],
                                        textX + currentPage.maxWidth - (currentPage.valueWidth >> 1), topY + 1,
                                                Graphics.HCENTER | Graphics.VCENTER);
                            }
                            // Hidden selector rows are disabled, so they never get arrows.
                            if (currentPage.enabled[idx]) {
                                arrowSprites.draw(graphics, leftArrowX, topY + 1, 0, 0,
                                        Graphics.LEFT | Graphics.VCENTER);
                                arrowSprites.draw(graphics, rightArrowX, topY + 1, 0, 1,
                                        Graphics.RIGHT | Graphics.VCENTER);
                            }
                        } else if (!currentPage.hidden[idx]) {
                            font.drawString(graphics, currentPage.labels[idx], labelX, topY + 1, anchor);
                        }
                        // Check box for list rows with a value of 0 or more: an 8 px outline at
                        // labelX + maxWidth - 10, for example at 130 for labelX 40 and maxWidth
                        // 100. The 5 px fill appears when the value is 1 or more.
                        if (currentPage.type != 5 && currentPage.type != 6 && currentPage.values[idx] >= 0) {
                            int boxX = labelX + (currentPage.maxWidth - 8 - 2);
                            graphics.setColor(0xFFFFFF);
                            graphics.drawRect(boxX, topY - 4, 8, 8);
                            if (currentPage.values[idx] >= 1) {
                                graphics.fillRect(boxX + 2, topY - 4 + 2, 5, 5);
                            }
                        }
                        topY += rowHeight;
                    }
                }
                // Thumb position and size are proportional. Box 118, scrollRow 3, 12 rows with 8
                // visible: the thumb starts 29 px down and is 78 px tall.
                if (rowCount > visibleRows) {
                    int trackX = colX + colWidth + 2;
                    int thumbY = boxHeight * scrollRow / rowCount;
                    int thumbH = Math.max(boxHeight * visibleRows / rowCount, 1);
                    graphics.setColor(0);
                    graphics.fillRect(trackX, boxTop, 3, boxHeight);
                    graphics.setColor(0xFFFFFF);
                    graphics.fillRect(trackX, boxTop + thumbY, 3, thumbH + 1);
                    graphics.setColor(0xFFFFFF);
                    graphics.drawRect(trackX, boxTop, 3, boxHeight - 1);
                }
            }
        } else if (currentPage.type == 1 || currentPage.type == 2) {
            if (currentPage.title.length() > 0 && !currentPage.title.equals(MainCanvas.strings[8])) {
                titleFont.drawString(graphics, currentPage.title, width >> 1, 2, Graphics.HCENTER);
            }
            // A white rectangle with a black one inset by 1 px forms a framed text box below the
            // title, and drawing is clipped to it.
            int titleH = 2 + titleFont.lineHeight;
            int boxH = height - titleH - 4;
            int boxTop = titleH + 2;
            int boxW = width - 4;
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(2, boxTop, boxW, boxH);
            graphics.setColor(0);
            graphics.fillRect(3, boxTop + 1, boxW - 2, boxH - 2);
            graphics.setClip(2, boxTop, boxW, boxH);
            // Text that fits is drawn once, centred vertically: records text is left-aligned at x
            // 4, other text is centred.
            if (extraRows < 0) {
                if (currentPage.type == 2) {
                    font.drawString(graphics, currentPage.labels[0], 4, boxTop + (boxH >> 1),
                            Graphics.LEFT | Graphics.VCENTER);
                } else {
                    font.drawString(graphics, currentPage.labels[0], width >> 1, boxTop + (boxH >> 1),
                            Graphics.HCENTER | Graphics.VCENTER);
                }
            } else {
                int textTop = boxTop + padding + 2;
                int scrollX = 2 + padding + boxW - (padding << 1) - 4 - 3;
                int trackH;
                // Thumb offset is trackH * scrollOffset / totalRows, for example 140 * 2 / 20 =
                // 14.
                int thumbY = (trackH = boxH - (padding << 1) - 4) * scrollOffset / totalRows;
                int thumbH = Math.max(trackH * visibleRows / totalRows, 1);
                graphics.setColor(0);
                graphics.fillRect(scrollX, textTop, 3, trackH);
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(scrollX, textTop + thumbY, 3, thumbH + 1);
                graphics.setColor(0xFFFFFF);
                graphics.drawRect(scrollX, textTop, 3, trackH);
                // The clip holds exactly visibleRows lines, and both labels move up by one pitch
                // per scroll step; labels[1] is right-aligned just left of the scrollbar.
                graphics.setClip(2 + padding, boxTop + padding + 2,
                        boxW - (padding << 1),
                        visibleRows * (font.lineHeight + 1));
                font.drawString(graphics, currentPage.labels[0], 2 + padding + 2,
                        boxTop + padding + 2 - (font.lineHeight + 1) * scrollOffset, Graphics.LEFT | Graphics.TOP);
                font.drawString(graphics, currentPage.labels[1], scrollX - 2,
                        boxTop + padding + 2 - (font.lineHeight + 1) * scrollOffset, Graphics.RIGHT | Graphics.TOP);
            }
        } else if (currentPage.type == 3) {
            // At most two players are listed at once; listCursor picks which ones.
            int shownPlayers = Math.min(game.entries.size(), 2);
            // The panel holds the header band, the top table (header plus one row per player) and
            // the bottom table (hole numbers, par and one row per player).
            int tableRows = 3 + (shownPlayers << 1);
            int panelW = width - 4;
            int panelH = listRowHeight * tableRows + (listRowHeight + 1) + 4;
            int panelX = (width >> 1) - (panelW >> 1);
            int panelY = Math.max((height >> 1) - (panelH >> 1), 2);
            graphics.setColor(0);
            graphics.fillRoundRect(panelX, panelY - 1, panelW, listRowHeight + 2, 8, 8);
            graphics.setColor(0x555555);
            graphics.fillRoundRect(panelX + 1, panelY, panelW - 2, listRowHeight, 8, 8);
            // The course name comes from strings 131 upward, the same base as the course labels.
            font.drawString(graphics, MainCanvas.strings[131 + MainCanvas.course], panelX + (panelW >> 1),
                    panelY + (listRowHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
            int rowY = panelY + listRowHeight + 2 + 1;
            graphics.setColor(0);
            graphics.fillRoundRect(panelX, rowY - 1, panelW, panelH - listRowHeight + 2, 8, 8);
            graphics.setColor(0x333333);
            graphics.fillRoundRect(panelX + 1, rowY, panelW - 2, panelH - listRowHeight, 8, 8);
            graphics.setClip(panelX, rowY, panelW, panelH - listRowHeight);
            int stripe = 1;
            // The two number columns share what is left after the 34 px name column.
            int colW = (panelW - 34) / 2;
            int listRows = shownPlayers + 1;
            for (int rowIdx = 0; rowIdx < listRows; rowIdx++) {
                if (rowIdx == 0) {
                    graphics.setColor(0);
                    graphics.fillRoundRect(panelX + 1, rowY, panelW - 2, listRowHeight, 8, 8);
                } else if (stripe != 0) {
                    graphics.setColor(0x334455);
                    graphics.fillRect(panelX + 1, rowY, panelW - 2, listRowHeight);
                }
                // stripe alternates, so every other row gets the blue band, and it carries on into
                // the bottom table.
                stripe = stripe == 0 ? 1 : 0;
                // The up arrow on the first player row shows that entries above are scrolled out.
                if (game.entries.size() > 1 && rowIdx == 1 && listCursor > 0) {
                    arrowSprites.draw(graphics, panelX + panelW - arrowSprites.width - 2, rowY, 0, 2,
                            Graphics.LEFT | Graphics.TOP);
                }
                int colX = panelX;
                for (int col = 0; col < 3; col++) {
                    String cell = "";
                    if (rowIdx == 0) {
                        cell = MainCanvas.strings[col + 142];
                    } else {
                        // Player rows start after the header, so entry rowIdx - 1 + listCursor is
                        // shown.
                        HoleScore score = (HoleScore) game.entries.elementAt(rowIdx + listCursor - 1);
                        switch (col) {
                            case 0:
                                // Names come from strings 147 + playerIndex, except that player 0
                                // uses strings[146] when golfer is not 0. A negative index
                                // uses 146 + golfer.
                                if (score.playerIndex >= 0) {
                                    if (MainCanvas.golfer == 0 || score.playerIndex != 0) {
                                        cell = MainCanvas.strings[147 + score.playerIndex];
                                    } else {
                                        cell = MainCanvas.strings[146];
                                    }
                                } else {
                                    cell = MainCanvas.strings[146 + MainCanvas.golfer];
                                }
                                break;
                            case 1:
                                cell = Integer.toString(score.position);
                                break;
                            case 2:
                                cell = Integer.toString(score.totalScore);
                                break;
                        }
                    }
                    if (col == 0) {
                        font.drawString(graphics, cell, colX + 2, rowY + (listRowHeight >> 1) + 1,
                                Graphics.LEFT | Graphics.VCENTER);
                        colX += 34;
                    } else {
                        font.drawString(graphics, cell, colX + (colW >> 1),
                                rowY + (listRowHeight >> 1) + 1, Graphics.HCENTER | Graphics.VCENTER);
                        colX += colW;
                    }
                }
                rowY += listRowHeight;
            }
            // Bottom rows are hole numbers (label strings[112]), par (strings[136]) and one row
            // per shown player. Entry indexes start two rows down.
            int bottomRows = shownPlayers + 2;
            for (int rowIdx = 0; rowIdx < bottomRows; rowIdx++) {
                HoleScore score = null;
                int colX = panelX;
                if (rowIdx == 0) {
                    graphics.setColor(0);
                    graphics.fillRect(panelX + 1, rowY, panelW - 2, listRowHeight);
                    if (scrollIndex > 0) {
                        arrowSprites.draw(graphics, panelX + 34 - 2, rowY + (listRowHeight >> 1), 0, 0,
                                Graphics.LEFT | Graphics.VCENTER);
                    }
                    // Arrows on the header row mark more hole columns to the left or right of the
                    // window.
                    if (scrollIndex < game.holeList.size() - visibleCount) {
                        arrowSprites.draw(graphics, panelX + panelW - 2, rowY + (listRowHeight >> 1), 0, 1,
                                Graphics.RIGHT | Graphics.VCENTER);
                    }
                } else if (stripe != 0) {
                    graphics.setColor(0x334455);
                    graphics.fillRect(panelX + 1, rowY, panelW - 2, listRowHeight);
                }
                stripe = stripe == 0 ? 1 : 0;
                // The down arrow shows when entries below are scrolled out, matching the limit
                // handleKey uses for listCursor.
                if (game.entries.size() > 1 && rowIdx == bottomRows - 1
                        && listCursor < game.entries.size() - 2) {
                    arrowSprites.draw(graphics, panelX + panelW - arrowSprites.width - 2,
                            rowY + listRowHeight - arrowSprites.height, 0, 3, Graphics.LEFT | Graphics.TOP);
                }
                String cell;
                switch (rowIdx) {
                    case 0:
                        cell = MainCanvas.strings[112];
                        break;
                    case 1:
                        cell = MainCanvas.strings[136];
                        break;
                    default:
                        score = (HoleScore) game.entries.elementAt(rowIdx + listCursor - 2);
                        if (score.playerIndex >= 0) {
                            if (MainCanvas.golfer == 0 || score.playerIndex != 0) {
                                cell = MainCanvas.strings[147 + score.playerIndex];
                            } else {
                                cell = MainCanvas.strings[146];
                            }
                        } else {
                            cell = MainCanvas.strings[146 + MainCanvas.golfer];
                        }
                        break;
                }
                font.drawString(graphics, cell, colX + 2, rowY + (listRowHeight >> 1) + 1,
                        Graphics.LEFT | Graphics.VCENTER);
                // Hole columns start after the name column and one arrow width.
                int cellX = colX + (36 + arrowSprites.width);
                for (int slot = 0; slot < visibleCount; slot++) {
                    int pos = scrollIndex + slot;
                    String entry = "";
                    int value = ((Integer) game.holeList.elementAt(pos)).intValue();
                    if (rowIdx == 0) {
                        entry = Integer.toString(value);
                    } else if (rowIdx == 1) {
                        // holeList holds 1-based numbers, so arrays are indexed with value - 1.
                        entry = Integer.toString(game.pars[value - 1]);
                    } else {
                        int count;
                        // Holes with no strokes recorded are left blank.
                        if ((count = score.strokes[value - 1]) > 0) {
                            entry = Integer.toString(count);
                        }
                    }
                    font.drawString(graphics, entry, cellX + (columnWidth >> 1),
                            rowY + (listRowHeight >> 1) + 1, Graphics.HCENTER | Graphics.VCENTER);
                    cellX += columnWidth;
                }
                rowY += listRowHeight;
            }
        }
        // The soft key labels are string indexes, and -1 draws nothing; they go at the bottom
        // corners.
        graphics.setClip(0, 0, width, screenHeight);
        if (currentPage.leftKey != -1) {
            font.drawString(graphics, MainCanvas.strings[currentPage.leftKey], 2, screenHeight,
                    Graphics.LEFT | Graphics.BOTTOM);
        }
        if (currentPage.rightKey != -1) {
            font.drawString(graphics, MainCanvas.strings[currentPage.rightKey], width - 2, screenHeight,
                    Graphics.RIGHT | Graphics.BOTTOM);
        }
    }

    /**
     * Key codes -6 and -7 become actions -1 and -2 on every page type. Other keys act by page
     * type, and fire turns into an action: the cursor row on lists, -4 on text and score pages.
     */
    public final void handleKey(int key) {
        MainCanvas.repaintPending = true;
        if (key == -6) {
            handleAction(currentPage, -1);
            return;
        }
        if (key == -7) {
            handleAction(currentPage, -2);
            return;
        }
        switch (currentPage.type) {
            case 0:
            case 4:
            case 5:
            case 6:
                if (key == Canvas.FIRE || key == Canvas.KEY_NUM5) {
                    handleAction(currentPage, cursor);
                } else if (key == Canvas.UP || key == Canvas.KEY_NUM2) {
                    if (currentPage.labels.length > 1) {
                        int prev = cursor;
                        // Up goes to the nearest shown row above; if there is none, the cursor
                        // stays.
                        for (prev--; prev >= 0 && currentPage.hidden[prev]; prev--);
                        if (prev >= 0) {
                            cursor = prev;
                        }
                    }
                } else if (key == Canvas.DOWN || key == Canvas.KEY_NUM8) {
                    if (currentPage.labels.length > 1) {
                        int next = cursor;
                        for (next++; next < currentPage.labels.length && currentPage.hidden[next]; next++);
                        if (next < currentPage.labels.length) {
                            cursor = next;
                        }
                    }
                }
                // Selector rows cycle with wraparound: type 5 through its options, type 6 through
                // fixed counts 3, 6 and 3 for rows 0 to 2. For example, value 0 and Left with
                // count 3 gives 2.
                if (currentPage.type == 6 || currentPage.type == 5) {
                    int count = 0;
                    if (currentPage.type == 5) {
                        count = currentPage.options[cursor].length;
                    } else {
                        switch (cursor) {
                            case 0:
                                count = 3;
                                break;
                            case 1:
                                count = 6;
                                break;
                            case 2:
                                count = 3;
                                break;
                        }
                    }
                    if (key == Canvas.LEFT || key == Canvas.KEY_NUM4) {
                        currentPage.values[cursor]--;
                        if (currentPage.values[cursor] < 0) {
                            currentPage.values[cursor] = count - 1;
                        }
                    } else if (key == Canvas.RIGHT || key == Canvas.KEY_NUM6) {
                        currentPage.values[cursor]++;
                        if (currentPage.values[cursor] >= count) {
                            currentPage.values[cursor] = 0;
                        }
                    }
                }
                // Left and right on the more games page cycle through the products with wraparound,
                // then refresh the shown name and description.
                if (currentPage.type == 4) {
                    int changed = 0;
                    if (key == Canvas.LEFT || key == Canvas.KEY_NUM4) {
                        selectedProduct--;
                        if (selectedProduct < 0) {
                            selectedProduct = MainCanvas.productIds.length - 1;
                        }
                        changed = 1;
                    } else if (key == Canvas.RIGHT || key == Canvas.KEY_NUM6) {
                        selectedProduct++;
                        if (selectedProduct >= MainCanvas.productIds.length) {
                            selectedProduct = 0;
                        }
                        changed = 1;
                    }
                    if (changed != 0) {
                        selectProduct(selectedProduct);
                    }
                }
                break;

            case 1:
            case 2:
                // Up and Down scroll only when the text overflows, clamped to 0 and extraRows.
                if (key == Canvas.FIRE || key == Canvas.KEY_NUM5) {
                    handleAction(currentPage, -4);
                } else if (extraRows > 0) {
                    if (key == Canvas.UP || key == Canvas.KEY_NUM2) {
                        scrollOffset--;
                        if (scrollOffset < 0) {
                            scrollOffset = 0;
                        }
                    } else if (key == Canvas.DOWN || key == Canvas.KEY_NUM8) {
                        scrollOffset++;
                        if (scrollOffset > extraRows) {
                            scrollOffset = extraRows;
                        }
                    }
                }
                break;

            case 3:
                if (key == Canvas.FIRE || key == Canvas.KEY_NUM5) {
                    handleAction(currentPage, -4);
                } else if (key == Canvas.LEFT || key == Canvas.KEY_NUM4) {
                    // Left and Right move the hole window by one column between 0 and
                    // holeList.size() minus visibleCount.
                    scrollIndex--;
                    if (scrollIndex < 0) {
                        scrollIndex = 0;
                    }
                } else if (key == Canvas.RIGHT || key == Canvas.KEY_NUM6) {
                    int maxScroll = game.holeList.size() - visibleCount;
                    scrollIndex++;
                    if (scrollIndex >= maxScroll) {
                        scrollIndex = maxScroll;
                    }
                } else if (key == Canvas.UP || key == Canvas.KEY_NUM2) {
                    listCursor--;
                    if (listCursor < 0) {
                        listCursor = 0;
                    }
                } else if (key == Canvas.DOWN || key == Canvas.KEY_NUM8) {
                    // The first shown entry stops at size - 2, so the last two entries fill the
                    // two player rows; for example, 5 entries allow listCursor 0 to 3.
                    if (game.entries.size() > 1) {
                        listCursor++;
                        if (listCursor >= game.entries.size() - 2) {
                            listCursor = game.entries.size() - 2;
                        }
                    }
                }
                break;
        }
        // The cursor is saved on whatever page is current after the key, which may be a page the
        // action just opened.
        if (currentPage != null) {
            currentPage.savedCursor = cursor;
        }
    }

    /**
     * Dispatches an action for page: 0 or more is the chosen row, -1 and -2 come from soft keys -6
     * and -7, and -4 from fire on text and score pages. Branches that do not return fall to the
     * shared tail: -1 goes back, and -2 runs the cursor row when the page has a left key label.
     */
    private void handleAction(MenuPage page, int action) {
        if (page.equals(mainMenu)) {
            if (action == -1 || action == 12) {
                showScreen(exitConfirmMenu);
                return;
            } else if (action == 0) {
                if (MainCanvas.playMode == 2) {
                    showScreen(null);
                }
                game.loadRound(MainCanvas.holeSelection, false);
                // The round resumes at savedHole[0]; when savedHole[1] is 13 or 8 the next state
                // is the final standings instead of play.
                if (MainCanvas.savedHole[1] == 13 || MainCanvas.savedHole[1] == 8) {
                    game.nextScreenState = MainCanvas.STATE_FINAL_STANDINGS;
                    game.holeIndex = MainCanvas.savedHole[0];
                } else {
                    game.holeIndex = MainCanvas.savedHole[0];
                    game.nextScreenState = MainCanvas.STATE_RESUME_ROUND;
                }
            } else if (action == 1) {
                // With a saved round, actions 1 to 4 first go through the prompt page. The chosen
                // action is kept in confirmAction and replayed after the user confirms.
                if (MainCanvas.hasSavedRound) {
                    confirmAction = 3;
                    showScreen(promptScreen);
                    return;
                }
                // A new round without a saved one: play mode 1, hole selection 0, golfer 0, from
                // the first hole.
                MainCanvas.playMode = 1;
                MainCanvas.holeSelection = 0;
                MainCanvas.golfer = 0;
                game.holeIndex = 0;
                game.loadRound(0, true);
                game.nextScreenState = MainCanvas.STATE_GAMEPLAY;
            } else if (action == 2) {
                if (MainCanvas.hasSavedRound) {
                    confirmAction = 0;
                    showScreen(promptScreen);
                } else {
                    showScreen(tournamentMenu);
                }
            } else if (action == 3) {
                if (MainCanvas.hasSavedRound) {
                    confirmAction = 2;
                    showScreen(promptScreen);
                } else {
                    showScreen(null);
                }
            } else if (action == 4) {
                if (MainCanvas.hasSavedRound) {
                    confirmAction = 1;
                    showScreen(promptScreen);
                } else {
                    showScreen(customRoundMenu);
                }
            } else if (action == 5) {
                showScreen(recordsScreen);
            } else if (action == 6) {
                showScreen(null);
            } else if (action == 7) {
                showScreen(optionsMenu);
            } else if (action == 8) {
                showScreen(helpMenu);
            } else if (action == 10) {
                // A new text page is built for each visit, between showLoading and hideLoading,
                // since showScreen does the wrapping and measuring.
                MainCanvas.showLoading();
                MainCanvas.tickLoading();
                showScreen(new MenuPage(50, 66, 12, -1));
                MainCanvas.hideLoading();
            } else if (action == 11) {
                // The product index is reset before the page opens. With no products in mgMode 2,
                // a text page replaces the more games page.
                selectedProduct = 0;
                if (MainCanvas.productCount == 0 && MainCanvas.mgMode == 2) {
                    showScreen(new MenuPage(55, 77, 12, -1));
                } else {
                    showScreen(moreGamesMenu);
                }
            }
        } else if (page.equals(promptScreen)) {
            if (action == -2 || action == -4) {
                // The prompt is closed while transitioning so the brief return to the main menu
                // does not call playSound(0). The replayed action then opens its own page.
                transitioning = true;
                goBack();
                transitioning = false;
                switch (confirmAction) {
                    case 0:
                        showScreen(tournamentMenu);
                        return;
                    case 1:
                        showScreen(customRoundMenu);
                        return;
                    case 2:
                        showScreen(null);
                        return;
                    // Same as main-menu action 1, except that it keeps the current hole selection
                    // and loads it instead of selection 0.
                    case 3:
                        MainCanvas.playMode = 1;
                        MainCanvas.golfer = 0;
                        game.holeIndex = 0;
                        game.loadRound(MainCanvas.holeSelection, true);
                        game.nextScreenState = MainCanvas.STATE_GAMEPLAY;
                        return;
                    default:
                        return;
                }
            }
            // Back closes the prompt without replaying the action.
            if (action == -1) {
                goBack();
            }
            return;
        } else if (page.equals(customRoundMenu) || page.equals(tournamentMenu)) {
            if (action == -2 || action >= 0) {
                // Page values map as: row 0 is the golfer, row 1 the course, row 2 the difficulty,
                // and on the custom round page row 3 the hole selection.
                MainCanvas.golfer = page.values[0];
                MainCanvas.difficulty = page.values[2];
                MainCanvas.course = page.values[1];
                if (page.equals(tournamentMenu)) {
                    // Tournament rounds always use hole selection 0; custom rounds take it from
                    // row 3.
                    MainCanvas.playMode = 0;
                    MainCanvas.holeSelection = 0;
                } else {
                    MainCanvas.playMode = 1;
                    MainCanvas.holeSelection = page.values[3];
                }
                game.loadRound(MainCanvas.holeSelection, true);
                game.nextScreenState = MainCanvas.STATE_GAMEPLAY;
                return;
            }
        } else if (page.equals(pauseMenu)) {
            if (action == 0 || action == -1) {
                // In the pause menu state the back action resumes play instead of returning to the
                // previous page.
                if (game.screenState == MainCanvas.STATE_PAUSE_MENU) {
                    game.nextScreenState = MainCanvas.STATE_GAMEPLAY;
                    return;
                }
                // Outside the pause state, such as when the score card opened this page, back
                // returns to the previous page.
                goBack();
                return;
            } else if (action == 1) {
                showScreen(pauseOptionsMenu);
            } else if (action == 2) {
                showScreen(helpMenu);
            } else if (action == 3) {
                showScreen(confirmQuitMenu);
            }
        } else if (page.equals(confirmQuitMenu)) {
            if (action == -1) {
                goBack();
                return;
            }
            if (action == -2 || action == -4) {
                // The game screen is dropped and the state set to the main menu before the history
                // is unwound. transitioning stays false, so the main menu plays sound 0.
                game.gameScreen = null;
                System.gc();
                game.screenState = MainCanvas.STATE_MAIN_MENU;
                returnTo(mainMenu);
            }
            return;
        } else if (page.equals(scoreCard)) {
            if (action == -1) {
                showScreen(pauseMenu);
                return;
            }
            if (action == -2 || action == -4) {
                // Moves to the next hole in the list. When none is left, play ends and the main
                // menu is restored.
                game.holeIndex++;
                if (game.holeIndex < game.holeList.size()) {
                    game.holeNumber = ((Integer) game.holeList.elementAt
                            (game.holeIndex)).intValue();
                    game.nextScreenState = MainCanvas.STATE_GAMEPLAY;
                    return;
                }
                game.gameScreen = null;
                System.gc();
                game.screenState = MainCanvas.STATE_MAIN_MENU;
                // The main menu is passed through silently; in play mode 0 the result page is then
                // opened on top of it, and accepting that page returns to the main menu with
                // sound.
                transitioning = true;
                returnTo(mainMenu);
                transitioning = false;
                if (MainCanvas.playMode == 0) {
                    if (game.currentEntry.position == 1) {
                        resultScreen.labels[0] = MainCanvas.strings[78];
                    } else {
                        resultScreen.labels[0] = MainCanvas.strings[79];
                    }
                    showScreen(resultScreen);
                }
            }
            return;
        } else if (page.equals(resultScreen)) {
            if (action == -2 || action == -4) {
                returnTo(mainMenu);
            }
            return;
        } else if (page.equals(exitConfirmMenu)) {
            if (action == -1) {
                goBack();
                return;
            }
            if (action == -2 || action == -4) {
                // Accepting clears MainCanvas.running.
                MainCanvas.running = false;
            }
            return;
        } else if (page.equals(resetConfirmMenu)) {
            if (action == -1) {
                goBack();
                return;
            }
            if (action == -2 || action == -4) {
                // Progress is reset and saved before the page returns to the options page.
                game.resetProgress();
                game.saveProgress();
                goBack();
            }
            return;
        } else if (page.equals(optionsMenu)
                || page.equals(pauseOptionsMenu)) {
            if (action == -1) {
                // Settings are saved before the shared tail goes back.
                game.saveProgress();
            }
            if (action >= 0) {
                if (action == 0) {
                    // Turning the theme on plays sound 1 and turning it off stops music; input is
                    // then held back 200 ms as in showScreen.
                    MainCanvas.themeEnabled = !MainCanvas.themeEnabled;
                    page.values[0] = MainCanvas.themeEnabled ? 1 : 0;
                    if (MainCanvas.themeEnabled) {
                        MainCanvas.playSound(1);
                    } else {
                        ImageUtil.stopMusic();
                    }
                    MainCanvas.inputBlockUntil = System.currentTimeMillis() + 200L;
                } else if (action == 1) {
                    MainCanvas.vibrateEnabled = !MainCanvas.vibrateEnabled;
                    page.values[1] = MainCanvas.vibrateEnabled ? 1 : 0;
                    // Calls MainCanvas.vibrate(400) after the flag flips, then saves.
                    MainCanvas.vibrate(400);
                    game.saveProgress();
                } else if (action == 2) {
                    showScreen(languageMenu);
                } else if (action == 3) {
                    showScreen(resetConfirmMenu);
                    game.saveProgress();
                } else if (action == 4) {
                    // Back without playing the main menu sound, in case the previous page is the
                    // main menu.
                    transitioning = true;
                    goBack();
                    transitioning = false;
                }
            }
        } else if (page.equals(languageMenu)) {
            // The choice is saved, and loadProgress reads it back while the descriptor pins no
            // language, so the strings follow it from the next start.
            if (action >= 0) {
                // The chosen row index becomes languageIndex.
                MainCanvas.languageIndex = action;
                game.saveProgress();
                goBack();
                return;
            }
        } else if (page.equals(soundToggleMenu)) {
            if (action == -1) {
                // Both answers update the theme flag and the options page value, then open the
                // main menu, which pushes this prompt into history.
                MainCanvas.themeEnabled = false;
                optionsMenu.values[0] = 0;
                showScreen(mainMenu);
                return;
            }
            if (action == -2 || action == -4) {
                MainCanvas.themeEnabled = true;
                optionsMenu.values[0] = 1;
                showScreen(mainMenu);
            }
            return;
        } else if (page.equals(helpMenu)) {
            if (action >= 0) {
                MainCanvas.showLoading();
                MainCanvas.tickLoading();
                switch (action) {
                    case 0:
                        showScreen(new MenuPage(38, 67, 12, -1));
                        break;
                    case 1:
                        showScreen(new MenuPage(40, 69, 12, -1));
                        break;
                    case 2:
                        showScreen(new MenuPage(26, 82, 12, -1));
                        break;
                    case 3:
                        showScreen(new MenuPage(39, 68, 12, -1));
                        break;
                    case 4:
                        showScreen(new MenuPage(41, 70, 12, -1));
                        break;
                    case 5:
                        showScreen(new MenuPage(42, 71, 12, -1));
                        break;
                }
                MainCanvas.hideLoading();
            }
        } else if (page.equals(moreGamesMenu)) {
            // Only acts while the page has shown rows.
            if (page.rowCount > 0) {
                if (action == 0) {
                    // productUris holds two entries per product. The even one is taken here, and
                    // selectProduct checks the odd one.
                    productUri = MainCanvas.productUris[selectedProduct << 1];
                    showScreen(productScreen);
                } else if (action == 1) {
                    showScreen(new MenuPage(55, 77, 12, -1));
                }
            }
        } else if (page.equals(productScreen)) {
            if (action == -1) {
                goBack();
            }
            return;
        }
        if (action == -1) {
            goBack();
            return;
        } else if (action == -2 && currentPage.leftKey != -1) {
            // The left soft key acts as selecting the cursor row, for example resuming from the
            // pause menu's row 0.
            handleAction(page, cursor);
        }
    }
}
