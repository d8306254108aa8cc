/*
 * Runs the screen flow of a course-and-hole game scored against par, from the sound question and
 * logo through the menus, player and course setup, hole loading, play, comments and results. Each
 * numbered screen has a load step run by setScreen, an input step picked by handleInput and a
 * paint step picked by paint. All of them share the static fields below, so a load step must set
 * the layout fields before setScreen derives topY from contentHeight. Handlers move between
 * screens with setScreen or hand off to Tournament calls, which hold and advance the game state.
 * The play screen 21 is painted on every paint call, while other screens are painted only when
 * needsRepaint is set.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas {

    /**
     * Current screen number, used by the switches in handleInput, paint and setScreen. It starts
     * at -1, so the cleanup switch in the first setScreen call matches no case.
     */
    public static int screenId = -1;
    /**
     * loadTitle reads this to show its overlay panel only when the title is entered straight from
     * the logo screen (1).
     */
    public static int prevScreenId = -1;
    /**
     * A phase value whose meaning depends on the screen: on the logo, 0 is the first logo and 1
     * the splash; on the title, 1 shows the overlay; on the hole intro, 0 is before play and 1
     * shows a result. setScreen never resets it, so callers set it before setScreen and the load
     * step reads it.
     */
    public static int screenStep;
    /**
     * Picks which yes/no question screen 3 asks: 0 quits, 1 replaces a saved tour, 2 resets the
     * high scores. It must be set before setScreen(3), and it chooses both the texts and the
     * actions.
     */
    public static int question;

    /**
     * Reused per screen: the rotation of the title menu, the first visible line on help and about,
     * the page on character and course choice, the first visible hole on the hole table, and the
     * first text id of a comment. setScreen sets it to 0 before the load step runs.
     */
    private static int cursor;
    /**
     * The highlighted entry on the options, pause and name editor screens, and the table shown on
     * the high score screen; setScreen sets it to 0.
     */
    private static int selectedIndex;
    private static int itemCount;
    /**
     * Text ids of the current list, filled by load steps, with itemCount saying how many entries
     * are valid. It gets its 20 slots in start, so start must run before any screen fills it.
     */
    private static int[] menuItems;
    /**
     * Text ids for the title bar and the two soft keys; -1 hides that element in paintFrame and
     * paintSoftKeys.
     */
    private static int titleLabel;
    private static int leftLabel;
    private static int rightLabel;
    /**
     * Top of the centered content box, set at the end of setScreen to centerY(contentHeight) + 3.
     */
    private static int topY;
    /**
     * Width of the content box and of drawLabel rows. setScreen resets it to 152 on every change,
     * so the starting 148 only lasts until the first setScreen call.
     */
    private static int contentWidth = 148;
    /**
     * Box height a load step asks for; 0 makes paintFrame skip the box.
     */
    private static int contentHeight;
    /**
     * Scroll arrow choice for paintFrame: 1 to 3 draw that single arrow, 4 draws two, and 0 or the
     * -1 set by setScreen draw nothing, since drawArrow has no case for -1.
     */
    private static int iconType;
    /**
     * Scroll amount read by paintBackground, where each 100 moves the checkerboard by 2 pixels;
     * setScreen resets it to 0.
     */
    private static int bgOffset;
    /**
     * Size of one frame in the face sheet, set whenever a face image loads and kept across
     * screens. Heights of 20 and 64 select different layouts on the character and hole intro
     * screens.
     */
    private static int faceWidth;
    private static int faceHeight;
    /**
     * Set only by accepting the quit question; handleInput then stops sound and returns true.
     */
    private static boolean finished;
    /**
     * Gates the paint switch for every screen except 21; paint clears it after one draw.
     */
    private static boolean needsRepaint;
    /**
     * When true, paintFrame first fills the checkered background. loadPause clears it so the game
     * frame painted by paintPause stays visible behind the pause box.
     */
    private static boolean bgPending;
    /**
     * Image the current screen draws from, such as faces, stage previews or the cup; setScreen
     * drops the reference on every change.
     */
    private static Image sprite;
    /**
     * Character picture shown on the title, loaded into slot 20 + index; -1 when none is loaded.
     */
    private static int menuImageIndex = -1;
    /**
     * Eight editable characters for the name editor, padded with spaces so the length is always
     * eight.
     */
    private static char[] nameBuffer = new char[8];

    // set when the next course has just been unlocked
    private static boolean nextCourseOpened;
    // set when every course is open
    private static boolean allCoursesOpen;
    // set when a human player won the course
    private static boolean humanWon;

    /**
     * Loads course data and sound, allocates menuItems, loads the shared images into fixed slots
     * and opens the sound question screen. Slot 5 holds the sheet that drawOnFrame cuts frame
     * pieces, arrows and digits from, and slots 1 and 2 become the small and big font images.
     */
    public final boolean start() {
        Tournament.loadCourse();
        SoundSettings.initSound();
        super.textMode = 0;
        menuItems = new int[20];
        super.smallImage = BaseCanvas.loadImage(1, "/ftsmall.png");
        super.bigImage = BaseCanvas.loadImage(2, "/ftbig.png");
        BaseCanvas.loadImage(5, "/menu0.png");
        BaseCanvas.loadImage(19, "/menu1.png");
        BaseCanvas.loadImage(6, "/lion.png");
        BaseCanvas.loadImage(7, "/master.png");
        setScreen((byte) 0);
        return true;
    }

    /**
     * Stops sound and refreshes the sound state before the tour save below, so a resumed game does
     * not carry on playing a sound.
     */
    public final void interrupted() {
        SoundSettings.stopSound();
        SoundSettings.updateSound();
        // The tour is saved on every interruption while in tour mode on the game, pause, hole
        // intro, hole table and standings screens.
        if (Tournament.menuMode == 0
                && (screenId == 21 ||
                screenId == 19 ||
                screenId == 15 ||
                screenId == 17 ||
                screenId == 16)) {
            Tournament.saveTour();
        }
    }

    public final void requestRepaint() {
        needsRepaint = true;
    }

    /**
     * Runs one input pass for the current screen. Screen 21 is tested first, and an
     * ArrayIndexOutOfBoundsException thrown while handling it is caught and dropped, so that pass
     * just ends. Screen 14 ignores the keys and advances loading by one step per pass. Returns
     * finished, stopping sound first when it is set.
     */
    public final boolean handleInput(long elapsedMs, byte[] keys) {
        if (screenId == 21) {
            try {
                handleGameInput(elapsedMs, keys);
            } catch (ArrayIndexOutOfBoundsException e) {
            }
        } else {
            switch (screenId) {
                case 0:
                    handleSoundQuestionInput(keys);
                    break;
                case 1:
                    handleLogoInput(keys);
                    break;
                case 2:
                    handleTitleInput(keys);
                    break;
                case 3:
                    handleQuestionInput(keys);
                    break;
                case 4:
                    handleOptionsInput(keys);
                    break;
                case 5:
                    handleHighScoresInput(keys);
                    break;
                case 6:
                    handleHelpInput(keys);
                    break;
                case 7:
                    handleAboutInput(keys);
                    break;
                case 8:
                    handlePlayerCountInput(keys);
                    break;
                case 9:
                    handleNameEditorInput(keys);
                    break;
                case 10:
                    handleCharacterInput(keys);
                    break;
                case 11:
                    handleCourseChoiceInput(keys);
                    break;
                case 12:
                    handleHoleChoiceInput(keys);
                    break;
                case 14:
                    continueLoading();
                    break;
                case 15:
                    handleHoleIntroInput(keys);
                    break;
                case 16:
                    handleHoleTableInput(keys);
                    break;
                case 17:
                    handleStandingsInput(keys);
                    break;
                case 18:
                    handleCourseEndInput(keys);
                    break;
                case 19:
                    handlePauseInput(keys);
                    break;
                case 20:
                    handleCommentInput(keys);
                    break;
            }
        }
        if (finished) {
            SoundSettings.stopSound();
        }
        return finished;
    }

    /**
     * Resets the graphics state, then paints screen 21 on every call with any exception dropped,
     * or paints another screen only when needsRepaint is set, clearing the flag afterwards.
     * Screens 19 and 20 draw the game frame underneath themselves through Tournament.paint.
     */
    public final void paint(Graphics graphics) {
        BaseCanvas.resetGraphics(graphics);
        BaseCanvas.drawDebug(graphics);
        if (screenId == 21) {
            try {
                paintGame(graphics);
            } catch (Exception e) {
            }
            return;
        }
        if (needsRepaint) {
            switch (screenId) {
                case 0:
                    paintSoundQuestion(graphics);
                    break;
                case 1:
                    paintLogo(graphics);
                    break;
                case 2:
                    paintTitle(graphics);
                    break;
                case 3:
                    paintQuestion(graphics);
                    break;
                case 4:
                    paintOptions(graphics);
                    break;
                case 5:
                    paintHighScores(graphics);
                    break;
                case 6:
                    paintHelp(graphics);
                    break;
                case 7:
                    paintAbout(graphics);
                    break;
                case 8:
                    paintPlayerCount(graphics);
                    break;
                case 9:
                    paintNameEditor(graphics);
                    break;
                case 10:
                    paintCharacter(graphics);
                    break;
                case 11:
                    paintCourseChoice(graphics);
                    break;
                case 12:
                    paintHoleChoice(graphics);
                    break;
                case 14:
                    paintLoading(graphics);
                    break;
                case 15:
                    paintHoleIntro(graphics);
                    break;
                case 16:
                    paintHoleTable(graphics);
                    break;
                case 17:
                    paintStandings(graphics);
                    break;
                case 18:
                    paintCourseEnd(graphics);
                    break;
                case 19:
                    paintPause(graphics);
                    break;
                case 20:
                    paintComment(graphics);
                    break;
            }
        }
        if (needsRepaint) {
            needsRepaint = false;
        }
    }

    /**
     * Switches to targetScreen. It resets the shared cursor, selection, labels and layout fields,
     * stops timer slots 0 to 3, frees images owned by the screen being left, frees the common
     * per-screen slots, records prevScreenId, runs the target's load step, and derives topY from
     * the contentHeight that step set. The cleanup is chosen by the old screenId, so it has to run
     * before screenId changes.
     */
    public static void setScreen(byte targetScreen) {
        System.gc();
        selectedIndex = 0;
        cursor = 0;
        titleLabel = -1;
        leftLabel = -1;
        rightLabel = -1;
        contentWidth = 152;
        contentHeight = 0;
        iconType = -1;
        bgOffset = 0;
        bgPending = true;
        needsRepaint = true;
        BaseCanvas.stopTimer(0);
        BaseCanvas.stopTimer(1);
        BaseCanvas.stopTimer(2);
        BaseCanvas.stopTimer(3);
        sprite = null;
        // Screen 11 owns the stage previews, tiles and lock image, and screen 18 owns the cup.
        // Each set is freed only when leaving the screen that loaded it.
        switch (screenId) {
            case 11:
                BaseCanvas.unloadImage(10);
                BaseCanvas.unloadImage(0);
                BaseCanvas.unloadImage(11);
                break;
            case 18:
                BaseCanvas.unloadImage(12);
                break;
            case 20:
                // The saved frame is kept when going back to play or to help, and dropped only for
                // the hole intro, standings and hole table screens.
                if (targetScreen == 15
                        || targetScreen == 17
                        || targetScreen == 16) {
                    Tournament.mapBuffer = null;
                }
                break;
        }
        // These slots are loaded by several screens (sound icons and logo, both face sheets, the
        // title image, and the title character pictures 20 to 22), so they are freed on every
        // change and the next load step reloads what it needs.
        BaseCanvas.unloadImage(24);
        BaseCanvas.unloadImage(3);
        BaseCanvas.unloadImage(4);
        BaseCanvas.unloadImage(9);
        BaseCanvas.unloadImage(20);
        BaseCanvas.unloadImage(21);
        BaseCanvas.unloadImage(22);
        System.gc();
        prevScreenId = screenId;
        screenId = targetScreen;
        switch (screenId) {
            case 0:
                loadSoundQuestion();
                break;
            case 1:
                // Entering the logo also sets a 100 by 100 level viewport and places the physics
                // body at the origin before the logo image loads.
                LevelMap.setViewport(0, 0, 100, 100);
                SledPhysics.place(0, 0);
                loadLogo();
                break;
            case 2:
                loadTitle();
                break;
            case 3:
                loadQuestion();
                break;
            case 4:
                loadOptions();
                break;
            case 5:
                loadHighScores();
                break;
            case 6:
                loadHelp();
                break;
            case 7:
                loadAbout();
                break;
            case 8:
                loadPlayerCount();
                break;
            case 9:
                loadNameEditor();
                break;
            case 10:
                loadCharacter();
                break;
            case 11:
                loadCourseChoice();
                break;
            case 12:
                loadHoleChoice();
                break;
            case 14:
                loadLoading();
                break;
            case 15:
                loadHoleIntro();
                break;
            case 16:
                loadHoleTable();
                break;
            case 17:
                loadStandings();
                break;
            case 18:
                loadCourseEnd();
                break;
            case 19:
                loadPause();
                break;
            case 20:
                loadComment();
                break;
        }

        // Example: on a 160-pixel-high screen with contentHeight 50, centerY gives 55 and topY
        // becomes 58. Screens that leave contentHeight at 0 get half the screen height plus 3.
        topY = centerY(contentHeight) + 3;
        System.gc();
    }

    private static void loadSoundQuestion() {
        BaseCanvas.loadImage(24, "/menu_snd.png");
    }

    /**
     * Keys 5, 6 or 7 move on to the logo. Key 1 turns sound effects on and key 2 turns them off,
     * with a repaint so the highlight box moves to the chosen icon.
     */
    private static void handleSoundQuestionInput(byte[] keys) {
        if (keys[6] == 3
                || keys[7] == 3
                || keys[5] == 3) {
            setScreen((byte) 1);
            return;
        }
        if (keys[1] == 3) {
            SoundSettings.sfxEnabled = true;
            needsRepaint = true;
        } else {
            if (keys[2] == 3) {
                SoundSettings.sfxEnabled = false;
                needsRepaint = true;
            }
        }
    }

    /**
     * Two 30 by 29 icons from slot 24 sit 45 pixels apart, and a two-tone box is drawn 5 pixels
     * above whichever one matches sfxEnabled. If slot 24 is empty, hand-drawn note shapes go in
     * the same two spots instead.
     */
    private static void paintSoundQuestion(Graphics graphics) {
        int boxX = centerX(31);
        int boxY1 = centerY(73);
        int boxY2 = boxY1 + 45;
        int spriteStartY = 0;
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        if (SoundSettings.sfxEnabled) {
            spriteStartY = boxY1 - 5;
        } else {
            spriteStartY = boxY2 - 5;
        }
        graphics.setColor(164, 164, 164);
        graphics.drawRect(boxX - 3, spriteStartY + 2, 33, 32);
        graphics.setColor(212, 212, 212);
        graphics.drawRect(boxX - 2, spriteStartY + 3, 31, 30);
        if (BaseCanvas.getImage(24) != null) {
            BaseCanvas.drawSprite(boxX, boxY1, 0, 0, 30, 29, 0, 24, graphics);
            BaseCanvas.drawSprite(boxX, boxY2, 30, 0, 30, 29, 0, 24, graphics);
            return;
        }
        // fallback when the sound icons image is missing: draw notes by hand
        int startX = boxX + 4;
        int startY = boxY1 + 5;
        // Draws the same note glyph twice: first at the upper icon, then startX and startY move to
        // the lower icon, and pass 1 adds the red cross.
        for (int i = 0; i < 2; i++) {
            BaseCanvas.resetGraphics(graphics);
            graphics.setColor(0, 0, 0);
            graphics.fillRect(startX, startY + 10, 7, 4);
            graphics.fillRect(startX + 1, startY + 9, 5, 6);
            graphics.fillRect(startX + 12, startY + 10, 7, 4);
            graphics.fillRect(startX + 13, startY + 9, 5, 6);
            graphics.fillRect(startX + 4, startY, 2, 10);
            graphics.fillRect(startX + 16, startY, 2, 10);
            graphics.fillRect(startX + 4, startY, 14, 3);
            graphics.setColor(255, 255, 255);
            graphics.fillRect(startX + 2, startY + 10, 2, 2);
            graphics.fillRect(startX + 15, startY + 10, 2, 2);
            if (i == 1) {
                graphics.setColor(255, 0, 0);
                graphics.drawLine(startX, startY, startX + 20, startY + 15);
                graphics.drawLine(startX, startY + 1, startX + 20, startY + 16);
                graphics.drawLine(startX, startY + 15, startX + 20, startY);
                graphics.drawLine(startX, startY + 16, startX + 20, startY + 1);
            }
            startX = boxX + 4;
            startY = boxY2 + 5;
        }
    }

    /**
     * Phase 0 is the first logo; handleLogoInput moves the screen to phase 1 or straight to the
     * title.
     */
    private static void loadLogo() {
        screenStep = 0;
        BaseCanvas.loadImage(24, "/logo2.png");
        // Timer slot 0 ends the logo after 2.5 seconds. handleLogoInput checks for it.
        BaseCanvas.startTimer(0, 2500, 1);
    }

    private static void paintLogo(Graphics graphics) {
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        graphics.drawImage(BaseCanvas.getImage(24), centerX(BaseCanvas.getImage(24).getWidth()), centerY(BaseCanvas.getImage(24).getHeight()), 0);
    }

    /**
     * Any of five keys, or timer slot 0 reaching count 1, ends the current phase. Phase 0 swaps
     * slot 24 to the splash image, or to the title image when there is no splash, and waits up to
     * 6 seconds in phase 1. If neither image loads, it goes straight to the title. Sound 4 plays
     * on leaving phase 0 in both cases.
     */
    private static void handleLogoInput(byte[] keys) {
        boolean hasInput = false;
        if (keys[6] == 3
                || keys[7] == 3
                || keys[5] == 3
                || keys[1] == 3
                || keys[2] == 3) {
            hasInput = true;
        }
        if (BaseCanvas.timerCount(0) == 1
                || hasInput) {
            BaseCanvas.unloadImage(24);
            needsRepaint = true;
            switch (screenStep) {
                case 0:
                    // The title image is tried only when the splash load returns null, because &&
                    // stops after the first non-null result.
                    if (BaseCanvas.loadImage(24, "/splash.png") == null
                            && BaseCanvas.loadImage(24, "/title.png") == null) {
                        setScreen((byte) 2);
                    } else {
                        BaseCanvas.startTimer(0, 6000, 1);
                        screenStep = 1;
                    }
                    SoundSettings.playSound(4);
                    break;
                case 1:
                    setScreen((byte) 2);
                    break;
            }
        }
    }

    /**
     * Builds the rotating main menu. With a saved tour the list holds text ids 0 to 7, otherwise 1
     * to 7, so id 0 (the resume entry) appears only with a save. cursor starts at itemCount - 1 so
     * that the middle row, (cursor + 1) % itemCount, is list index 0. The overlay panel
     * (screenStep 1) appears only on arrival from the logo when slot 7 is loaded, and timer slot 0
     * is armed to close it.
     */
    private static void loadTitle() {
        int menuYBase = Tournament.tournamentSave ? 0 : 1;
        itemCount = Tournament.tournamentSave ? 8 : 7;
        cursor = itemCount - 1;
        leftLabel = 18;
        rightLabel = 15;
        if (prevScreenId == 1
                && BaseCanvas.getImage(7) != null) {
            screenStep = 1;
        } else {
            screenStep = 0;
        }
        for (int i = 0; i < itemCount; i++) {
            menuItems[i] = menuYBase + i;
        }
        menuImageIndex = Tournament.randomCharacter();
        // Path example: index 1 loads "/menu3.png" into slot 21. If that fails the index goes to
        // -1 and the title uses its plain layout.
        if (BaseCanvas.loadImage(20 + menuImageIndex, "/menu" + (2 + menuImageIndex) + ".png") == null) {
            menuImageIndex = -1;
        }
        BaseCanvas.loadImage(9, "/title.png");
        BaseCanvas.startTimer(0, 2500, 1);
        needsRepaint = true;
    }

    private void paintTitle(Graphics graphics) {
        paintFrame(graphics);
        int titleHeight;
        int textWidth;
        int imageHeight;
        int itemId;
        // With a character picture, the picture goes at the bottom-left for index 0 and at the
        // bottom-right otherwise, and the title image goes to the opposite top corner. The soft
        // keys are painted again after this so they stay above the picture.
        if (menuImageIndex != -1) {
            BaseCanvas.drawSprite(menuImageIndex == 0 ? 0 : BaseCanvas.screenWidth,
                    BaseCanvas.screenHeight,
                    0,
                    0,
                    -1,
                    -1,
                    (menuImageIndex == 0 ? 32 : 32 | 8),
                    20 + menuImageIndex,
                    graphics);
            BaseCanvas.drawSprite(menuImageIndex == 0 ? BaseCanvas.screenWidth - 2 : 2, 2, 0, 0, -1, -1, (menuImageIndex == 0 ? 8 : 0), 9, graphics);
            paintSoftKeys(graphics);
        } else {
            BaseCanvas.drawSprite(2, 2, 0, 0, -1, -1, 0, 9, graphics);
        }
        // Spacing grows by 2 pixels on screens taller than 128, and the bottom reserve shrinks
        // from 11 to 7 on screens shorter than 120.
        imageHeight = 11;
        int fontHeight = 16;
        int lineGap = 11;
        int spriteHeight = 11;
        if (BaseCanvas.screenHeight < 120) {
            spriteHeight = 7;
        }
        if (BaseCanvas.screenHeight > 128) {
            imageHeight += 2;
            fontHeight += 2;
            lineGap += 2;
        }
        if (BaseCanvas.getImage(9) != null) {
            titleHeight = BaseCanvas.getImage(9).getHeight();
        } else {
            titleHeight = 0;
        }
        // Centers the arrow, three rows and arrow block in the space under the title image.
        // Example: height 160 and a 40-pixel title give imageHeight 13, fontHeight 18, lineGap 13
        // and spriteHeight 11, so the block is 13 + 36 + 13 + 8 = 70, (160 - 40 - 11 - 70) >> 1 =
        // 19, and startY is 59.
        int startY = titleHeight + (BaseCanvas.screenHeight - titleHeight - spriteHeight - (imageHeight + 2 * fontHeight + lineGap + 8) >> 1);
        drawArrow(centerX(10), startY, 2);
        startY += imageHeight;
        // three visible entries of the rotating menu, the middle one is selected
        for (int i = 0; i < 3; i++) {
            // Row i shows list index (i + cursor) % itemCount. For example, itemCount 7 and cursor
            // 6 show indices 6, 0 and 1, with 0 in the highlighted middle row.
            itemId = menuItems[(i + cursor) % itemCount];
            textWidth = measureText(BaseCanvas.texts[itemId]);
            if (i == 1) {
                drawButton(graphics, centerX(textWidth + 20), startY - 4, textWidth + 20, 16, false, 1);
            }
            setFont(1);
            drawText(graphics, BaseCanvas.texts[itemId], centerX(textWidth), startY, textWidth, super.textMode == 0 ? 11 : super.textMode == 2 ? 11 : 8, 12);
            startY += fontHeight;
        }
        // After the loop startY is one fontHeight past the last row, so stepping back and adding
        // lineGap puts the lower arrow just under the third entry.
        drawArrow(centerX(10), startY - fontHeight + lineGap, 3);
        // The overlay shows texts 60 to 64 in a panel with the slot 7 picture at the bottom-left,
        // drawn over the menu until handleTitleInput clears screenStep.
        if (screenStep == 1) {
            startY = centerY(70);
            setFont(1);
            if (BaseCanvas.screenHeight < 128) {
                startY -= 18;
            } else {
                startY -= 8;
            }
            drawPanel(graphics, 6, startY - 5, BaseCanvas.screenWidth - 20, 80);
            BaseCanvas.drawOnFrame(60, startY - 5 + 84, 34, 0, 12, 10, 0, 5);
            drawText(graphics, BaseCanvas.texts[60], 0, startY + 7, BaseCanvas.screenWidth, 35, 4);
            drawText(graphics, BaseCanvas.texts[61], 0, startY + 22, BaseCanvas.screenWidth, 35, 4);
            setFont(1);
            drawText(graphics, BaseCanvas.texts[62], 0, startY + 42, BaseCanvas.screenWidth, 35, 4);
            drawText(graphics, BaseCanvas.texts[63], 0, startY + 52, BaseCanvas.screenWidth, 35, 4);
            drawText(graphics, BaseCanvas.texts[64], 0, startY + 62, BaseCanvas.screenWidth, 35, 4);
            setFont(0);
            BaseCanvas.drawOnFrame(0, BaseCanvas.screenHeight, 0, 0, -1, -1, 32, 7);
        }
    }

    /**
     * While the overlay shows, any of five keys or timer slot 0 only hides it. Otherwise key 7
     * asks the quit question, keys 1 and 2 rotate the menu with wraparound, and keys 5 or 6 act on
     * the middle entry.
     */
    private static void handleTitleInput(byte[] keys) {
        boolean hasInput;
        if (keys[6] != 3
                && keys[7] != 3
                && keys[5] != 3
                && keys[1] != 3
                && keys[2] != 3) {
            hasInput = false;
        } else {
            hasInput = true;
        }
        if (hasInput) {
            needsRepaint = true;
        }
        if (screenStep == 1) {
            if (BaseCanvas.timerCount(0) == 1
                    || hasInput) {
                screenStep = 0;
                needsRepaint = true;
                return;
            }
            return;
        }
        if (keys[7] == 3) {
            question = 0;
            setScreen((byte) 3);
        } else {
            if (keys[1] == 3) {
                cursor += -1;
                if (cursor < 0) {
                    cursor = itemCount - 1;
                }
            } else if (keys[2] == 3) {
                cursor += 1;
                if (cursor >= itemCount) {
                    cursor = 0;
                }
            } else if (keys[6] == 3
                    || keys[5] == 3) {
                // The case number equals the middle entry's text id minus 1 in both layouts. With
                // a save, itemCount 8 and cursor 7 give 8 % 8 - 1 = -1, which resumes. Without
                // one, itemCount 7 and cursor 6 give 0, which starts a new tour.
                switch (((cursor + 1) % itemCount -
                        (Tournament.tournamentSave ? 1 : 0))) {
                    case -1:
                        Tournament.resume();
                        break;
                    case 0:
                        // With a saved tour, starting a new one first asks question 1. Without a
                        // save, round mode 0 starts right away at the player count screen.
                        if (Tournament.tournamentSave) {
                            question = 1;
                            setScreen((byte) 3);
                        } else {
                            Tournament.initRound((byte) 0);
                            setScreen((byte) 8);
                        }
                        break;
                    case 1:
                        // Round mode 1 skips the player count screen and opens the name editor
                        // directly.
                        Tournament.initRound((byte) 1);
                        setScreen((byte) 9);
                        break;
                    case 2:
                        setScreen((byte) 4);
                        break;
                    case 3:
                        setScreen((byte) 5);
                        break;
                    case 4:
                        setScreen((byte) 6);
                        break;
                    case 5:
                        setScreen((byte) 7);
                        break;
                    case 6:
                        question = 0;
                        setScreen((byte) 3);
                        break;
                }
            }
        }
    }

    /**
     * Uses a narrower 128-pixel, 50-pixel-high box with soft keys 11 and 12.
     */
    private static void loadQuestion() {
        leftLabel = 11;
        rightLabel = 12;
        contentHeight = 50;
        contentWidth = 128;
    }

    /**
     * Key 7 declines and returns to where the question was asked: the title for questions 0 and 1,
     * options for 2. Keys 5 or 6 accept: question 0 sets finished, question 1 deletes the saved
     * tour and starts a new tour, and question 2 resets and saves the high scores.
     */
    private static void handleQuestionInput(byte[] keys) {
        if (keys[7] == 3) {
            if (question == 0
                    || question == 1) {
                setScreen((byte) 2);
            } else {
                if (question == 2) {
                    setScreen((byte) 4);
                }
            }
            return;
        }
        if (keys[6] == 3
                || keys[5] == 3) {
            if (question == 0) {
                finished = true;
            } else if (question == 1) {
                Tournament.deleteTour();
                Tournament.initRound((byte) 0);
                setScreen((byte) 8);
            } else if (question == 2) {
                Tournament.initHighScores();
                Tournament.saveHighScores();
                setScreen((byte) 4);
            }
        }
    }

    private void paintQuestion(Graphics graphics) {
        paintFrame(graphics);
        int labelText = 0;
        if (question == 0) {
            labelText = 51;
        } else if (question == 1) {
            labelText = 35;
        } else if (question == 2) {
            labelText = 32;
        }
        int startY = centerY(16);
        setFont(1);
        drawLabel(graphics, startY, BaseCanvas.texts[labelText], false, false);
        drawLabel(graphics, startY + 4 + 6, BaseCanvas.texts[labelText + 1] + (question == 2 ? "?" : ""), false, false);
        setFont(0);
    }

    private static void loadOptions() {
        itemCount = 0;
        // The on and off labels sit next to each other: 28/29 for sound effects and 30/31 for
        // vibration.
        menuItems[itemCount++] = 28 + (SoundSettings.sfxEnabled ? 0 : 1);
        menuItems[itemCount++] = 30 + (SoundSettings.vibrationEnabled ? 0 : 1);
        // Entry 32 is the reset-scores item; paintOptions shows it together with text 33. The box
        // is 3 * 19 + 24 = 81 pixels high.
        menuItems[itemCount++] = 32;
        titleLabel = 21;
        leftLabel = 13;
        rightLabel = 14;
        contentHeight = itemCount * 19 + 24;
    }

    /**
     * Back saves the options and returns to the title. Confirm acts on the selected entry by its
     * text id and then rewrites that id so the label shows the new state; for example, turning
     * sound off changes 28 to 29 and stops sound. Moving up or down clamps to the list without
     * wrapping.
     */
    private static void handleOptionsInput(byte[] keys) {
        if (keys[7] == 3) {
            Tournament.saveOptions();
            setScreen((byte) 2);
            return;
        }
        if (keys[6] == 3
                || keys[5] == 3) {
            needsRepaint = true;
            int menuItem = menuItems[selectedIndex];
            if (menuItem >= 22 && menuItem <= 26) {
                BaseCanvas.themeIndex++;
                if (BaseCanvas.themeIndex >= 5) {
                    BaseCanvas.themeIndex = 0;
                }
                BaseCanvas.applyTheme(BaseCanvas.themeIndex);
                menuItems[selectedIndex] = 22;
            } else if (menuItem == 28 || menuItem == 29) {
                SoundSettings.sfxEnabled = !SoundSettings.sfxEnabled;
                menuItems[selectedIndex] = 28 + (SoundSettings.sfxEnabled ? 0 : 1);
                if (!SoundSettings.sfxEnabled) {
                    SoundSettings.stopSound();
                } else {
                    SoundSettings.playSound(4);
                }
            } else if (menuItem == 30 || menuItem == 31) {
                SoundSettings.vibrationEnabled = !SoundSettings.vibrationEnabled;
                menuItems[selectedIndex] = 30 + (SoundSettings.vibrationEnabled ? 0 : 1);
                // Vibrates once as feedback when vibration is switched on.
                if (SoundSettings.vibrationEnabled) {
                    BaseCanvas.vibrate();
                }
            } else if (menuItem == 32) {
                question = 2;
                setScreen((byte) 3);
            }
        } else if (keys[1] == 3) {
            selectedIndex += -1;
            if (selectedIndex < 0) {
                selectedIndex = 0;
            }
            needsRepaint = true;
        } else if (keys[2] == 3) {
            selectedIndex += 1;
            if (selectedIndex >= itemCount - 1) {
                selectedIndex = itemCount - 1;
            }
            needsRepaint = true;
        }
    }

    /**
     * Rows are 16 pixels apart. The last entry adds a second line with its text id + 1 13 pixels
     * lower, so the reset item shows texts 32 and 33 as one two-line entry.
     */
    private void paintOptions(Graphics graphics) {
        paintFrame(graphics);
        int startY = topY + 14;
        for (int i = 0; i < itemCount; i++) {
            drawLabel(graphics, startY, BaseCanvas.texts[menuItems[i]], i == selectedIndex, false);
            if (i == itemCount - 1) {
                startY += 13;
                drawLabel(graphics, startY, BaseCanvas.texts[menuItems[i] + 1], i == selectedIndex, false);
            }
            startY += 16;
        }
    }

    private static void loadHighScores() {
        titleLabel = 75;
        rightLabel = 14;
        contentHeight = 100;
    }

    /**
     * Cycles three tables, selectedIndex 0 to 2, with wraparound: keys 3 or 5 go back, key 4 goes
     * forward, and key 7 leaves.
     */
    private static void handleHighScoresInput(byte[] keys) {
        if (keys[7] == 3) {
            setScreen((byte) 2);
            return;
        }
        if (keys[3] == 3
                || keys[5] == 3) {
            selectedIndex += -1;
            if (selectedIndex < 0) {
                selectedIndex = 2;
            }
            needsRepaint = true;
            return;
        }
        if (keys[4] == 3) {
            selectedIndex += 1;
            if (selectedIndex >= 3) {
                selectedIndex = 0;
            }
            needsRepaint = true;
        }
    }

    /**
     * Table t shows entries 5t to 5t + 4 of highScoreNames and highScores; for example, table 1
     * row 3 reads index 8. The heading is text 91 followed by t + 1, and odd rows get a darker
     * stripe.
     */
    private void paintHighScores(Graphics graphics) {
        int startX = centerX(contentWidth);
        int startY = topY + 10;
        int endY = topY + 25;
        paintFrame(graphics);
        drawLabel(graphics, startY, BaseCanvas.texts[91] + (selectedIndex + 1), true, true);
        startX += 30;
        for (int i = 0; i < 5; i++, endY += 13) {
            if ((i & 1) != 0) {
                BaseCanvas.resetGraphics(graphics);
                graphics.setColor(212, 150, 0);
                graphics.fillRect(startX - 6, endY - 1, 108, 11);
            }
            setFont(1);
            drawText(graphics, i + 1 + "." + Tournament.highScoreNames[i + selectedIndex * 5], startX, endY, BaseCanvas.screenWidth, 9, 8);
            setFont(0);
            drawText(graphics, "" + Tournament.highScores[i + selectedIndex * 5], startX + 80, endY, BaseCanvas.screenWidth, 9, 8);
        }
    }

    private static void loadHelp() {
        titleLabel = 191;
        rightLabel = 14;
        contentHeight = 95;
        iconType = 3;
    }

    /**
     * cursor is the first of five visible help lines and is clamped to 0..31, so the last view
     * shows texts 223 to 227 of the 36 lines from 192.
     */
    private static void handleHelpInput(byte[] keys) {
        if (keys[7] == 3) {
            setScreen((byte) 2);
            return;
        }
        if (keys[1] == 3) {
            cursor += -1;
            if (cursor < 0) {
                cursor = 0;
            }
            needsRepaint = true;
            return;
        }
        if (keys[2] == 3) {
            cursor += 1;
            if (cursor + 5 >= 36) {
                cursor = 31;
            }
            needsRepaint = true;
        }
    }

    /**
     * Picks the scroll arrows before paintFrame draws them: only arrow 3 (drawn below) at the top,
     * only arrow 2 at the end, both (4) in between. iconType has to be set before paintFrame is
     * called.
     */
    private void paintHelp(Graphics graphics) {
        int arrows;
        if (cursor == 0) {
            arrows = 3;
        } else if (cursor + 5 == 36) {
            arrows = 2;
        } else {
            arrows = 4;
        }
        iconType = arrows;
        int startY = topY + 14;
        paintFrame(graphics);
        setFont(1);
        for (int i = 0; i < 5; i++) {
            drawLabel(graphics, startY, BaseCanvas.texts[cursor + i + 192], false, false);
            startY += 13;
        }
        setFont(0);
    }

    private static void loadAbout() {
        titleLabel = 230;
        rightLabel = 14;
        contentHeight = 95;
        iconType = 0;
    }

    /**
     * Same scrolling as help, over 26 lines (texts 231 to 256), with cursor clamped to 0..21.
     */
    private static void handleAboutInput(byte[] keys) {
        if (keys[7] == 3) {
            setScreen((byte) 2);
            return;
        }
        if (keys[1] == 3) {
            cursor += -1;
            if (cursor < 0) {
                cursor = 0;
            }
            needsRepaint = true;
            return;
        }
        if (keys[2] == 3) {
            cursor += 1;
            if (cursor + 5 >= 26) {
                cursor = 21;
            }
            needsRepaint = true;
        }
    }

    /**
     * The iconType 0 set by loadAbout is replaced here on every paint by the same top, end or
     * middle arrow choice used for help.
     */
    private void paintAbout(Graphics graphics) {
        int arrows;
        if (cursor == 0) {
            arrows = 3;
        } else if (cursor + 5 == 26) {
            arrows = 2;
        } else {
            arrows = 4;
        }
        iconType = arrows;
        int startY = topY + 14;
        paintFrame(graphics);
        setFont(1);
        for (int i = 0; i < 5; i++) {
            drawLabel(graphics, startY, BaseCanvas.texts[cursor + i + 231], false, false);
            startY += 13;
        }
        setFont(0);
    }

    private static void loadPlayerCount() {
        titleLabel = 41;
        leftLabel = 18;
        rightLabel = 14;
        contentHeight = 86;
    }

    /**
     * Keys 1 and 2 change the number of players, clamped to 1..3 without wrapping; confirm opens
     * the name editor.
     */
    private static void handlePlayerCountInput(byte[] keys) {
        if (keys[7] == 3) {
            setScreen((byte) 2);
            return;
        }
        if (keys[6] == 3
                || keys[5] == 3) {
            setScreen((byte) 9);
            return;
        }
        if (keys[1] == 3) {
            Tournament.players += -1;
            if (Tournament.players < 1) {
                Tournament.players = 1;
            }
            needsRepaint = true;
            return;
        }
        if (keys[2] == 3) {
            Tournament.players += 1;
            if (Tournament.players > 3) {
                Tournament.players = 3;
            }
            needsRepaint = true;
        }
    }

    /**
     * Shows the three choices, texts 42 to 44, with row players - 1 highlighted and arrows above
     * and below.
     */
    private void paintPlayerCount(Graphics graphics) {
        int startY = topY + 20;
        int startX = centerX(12);
        paintFrame(graphics);
        drawArrow(startX, topY + 8, 2);
        for (int i = 0; i < 3; i++) {
            drawLabel(graphics, startY, BaseCanvas.texts[42 + i], i == Tournament.players - 1, false);
            startY += 17;
        }
        drawArrow(startX, topY + contentHeight - 14, 3);
    }

    /**
     * Copies the current player's name into the eight-character buffer, padding shorter names with
     * spaces and cutting off anything after eight characters.
     */
    private static void loadNameEditor() {
        titleLabel = 38;
        leftLabel = 18;
        rightLabel = 14;
        contentHeight = 50;
        for (int i = 0; i < 8; i++) {
            nameBuffer[i] = (i < Tournament.playerNames[Tournament.player].length() ? Tournament.playerNames[Tournament.player].charAt(i) : ' ');
        }
    }

    /**
     * Back goes to the previous player's character screen, or for the first player to the player
     * count in round mode 0 and to the title otherwise. Confirm stores all eight buffer
     * characters, trailing spaces included, as the name and moves on to the character screen. Keys
     * 3 and 4 move the edit position within 0..7.
     */
    private static void handleNameEditorInput(byte[] keys) {
        if (keys[7] == 3) {
            if (Tournament.player > 0) {
                Tournament.player--;
                setScreen((byte) 10);
            } else if (Tournament.menuMode == 0) {
                setScreen((byte) 8);
            } else {
                setScreen((byte) 2);
            }
            return;
        }
        if (keys[6] == 3
                || keys[5] == 3) {
            Tournament.playerNames[Tournament.player] = new String(nameBuffer);
            setScreen((byte) 10);
            return;
        }
        if (keys[3] == 3) {
            selectedIndex += -1;
            if (selectedIndex < 0) {
                selectedIndex = 0;
            }
            needsRepaint = true;
            return;
        }
        if (keys[4] == 3) {
            selectedIndex += 1;
            if (selectedIndex > 7) {
                selectedIndex = 7;
            }
            needsRepaint = true;
            return;
        }
        // characters cycle through ' ', 'a'..'z', '0'..'9'
        if (keys[1] == 3) {
            switch (nameBuffer[selectedIndex]) {
                case ' ':
                    nameBuffer[selectedIndex] = '9';
                    break;
                case '0':
                    nameBuffer[selectedIndex] = 'z';
                    break;
                case 'a':
                    nameBuffer[selectedIndex] = ' ';
                    break;
                // Characters outside the cycle, such as capitals in a stored name, just step by
                // one code point; for example, 'B' becomes 'A' on key 1.
                default:
                    nameBuffer[selectedIndex]--;
                    break;
            }
            needsRepaint = true;
            return;
        }
        if (keys[2] == 3) {
            switch (nameBuffer[selectedIndex]) {
                case ' ':
                    nameBuffer[selectedIndex] = 'a';
                    break;
                case '9':
                    nameBuffer[selectedIndex] = ' ';
                    break;
                case 'z':
                    nameBuffer[selectedIndex] = '0';
                    break;
                default:
                    nameBuffer[selectedIndex]++;
                    break;
            }
            needsRepaint = true;
        }
    }

    /**
     * Draws eight 12-pixel cells 14 pixels apart in a 112-pixel row; the selected cell gets a fill
     * and arrows above and below.
     */
    private void paintNameEditor(Graphics graphics) {
        paintFrame(graphics);
        int startY = topY + 17;
        int startX = centerX(112);
        BaseCanvas.resetGraphics(graphics);
        for (int i = 0; i < 8; i++) {
            if (i == selectedIndex) {
                BaseCanvas.resetGraphics(graphics);
                graphics.setColor(13938570);
                graphics.fillRect(startX + i * 14, startY - 1, 12, 18);
                drawArrow(startX + i * 14, startY - 8, 2);
                drawArrow(startX + i * 14, startY + 16, 3);
            }
            drawText(graphics, nameBuffer[i], startX + i * 14, startY, 12, 16, 12);
        }
    }

    private static void loadCharacter() {
        sprite = BaseCanvas.loadImage(4, "/faces.png");
        if (sprite == null) {
            sprite = BaseCanvas.loadImage(3, "/facesm.png");
        }
        if (sprite != null) {
            // The face sheet is one row of characterCount equal frames. When no image loads, the
            // sizes from an earlier screen stay in place.
            faceWidth = sprite.getWidth() / Tournament.characterCount;
            faceHeight = sprite.getHeight();
        }
        // contentHeight is 102 for 20-pixel faces, 117 for 64-pixel faces and 110 otherwise. A
        // character value of -1 means none is chosen yet, so it is set to 0.
        titleLabel = 49;
        leftLabel = 18;
        rightLabel = 14;
        contentHeight = (faceHeight == 20) ? 102 : (faceHeight == 64) ? 117 : 110;
        iconType = 3;
        if (Tournament.characters[Tournament.player] == -1) {
            Tournament.characters[Tournament.player] = 0;
        }
    }

    /**
     * Confirm opens the name editor for the next player until the last one, then calls
     * assignPlayers and opens course choice. Keys 3 and 4 cycle the character with wraparound, but
     * only on page 0. Key 1 returns to page 0 and key 2 moves from page 0 to page 1.
     */
    private static void handleCharacterInput(byte[] keys) {
        if (keys[7] == 3) {
            setScreen((byte) 9);
            return;
        }
        if (keys[6] == 3
                || keys[5] == 3) {
            if (Tournament.player < Tournament.players - 1) {
                Tournament.player += 1;
                setScreen((byte) 9);
                return;
            } else {
                Tournament.assignPlayers();
                setScreen((byte) 11);
            }
            return;
        }
        if (keys[3] == 3) {
            if (cursor == 0) {
                Tournament.characters[Tournament.player] += -1;
                if (Tournament.characters[Tournament.player] < 0) {
                    Tournament.characters[Tournament.player] = (byte) (Tournament.characterCount - 1);
                }
            }
            needsRepaint = true;
            return;
        }
        if (keys[4] == 3) {
            if (cursor == 0) {
                Tournament.characters[Tournament.player] += 1;
                if (Tournament.characters[Tournament.player] >= Tournament.characterCount) {
                    Tournament.characters[Tournament.player] = 0;
                }
            }
            needsRepaint = true;
            return;
        }
        if (keys[1] == 3) {
            cursor += -1;
            if (cursor < 0) {
                cursor = 0;
            }
            needsRepaint = true;
            return;
        } else if (keys[2] == 3
                && cursor == 0) {
            cursor = 1;
            needsRepaint = true;
        }
    }

    /**
     * Each character has a block of eight text ids from 101: 101 + 8c is the name, 103 + 8c a
     * short line shown under 20-pixel faces, and 102 + 8c onward seven lines on page 1. Character
     * 2, for example, uses 117, 119, and 118 to 124. startY first holds the face's centered x, and
     * on page 1 it is reused as the y of the first line.
     */
    private void paintCharacter(Graphics graphics) {
        iconType = (cursor == 0) ? 3 : 2;

        int startX = centerX(contentWidth);
        int startY = centerX(faceWidth);
        int titleY = topY + 8;
        int faceTextBase = Tournament.characters[Tournament.player] * 8;
        int faceOffsetY = 0;
        // The face is pushed down 8 pixels for 20-pixel faces, 6 for other sizes, and not at all
        // for 64-pixel faces.
        if (faceHeight == 20) {
            faceOffsetY = 8;
        } else if (faceHeight == 64) {
            faceOffsetY = 0;
        } else {
            faceOffsetY = 6;
        }

        paintFrame(graphics);
        if (cursor == 0) {
            drawLabel(graphics, titleY, Tournament.playerNames[Tournament.player], true, true);
            titleY += 16;
            BaseCanvas.resetGraphics(graphics);
            graphics.setColor(0, 0, 0);
            // Small faces get a filled black border and larger faces a one-pixel outline.
            if (faceHeight == 20) {
                graphics.fillRect(startY - 1, titleY + faceOffsetY - 1, faceWidth + 2, faceHeight + 2);
            } else {
                graphics.drawRect(startY - 1, titleY + faceOffsetY - 1, faceWidth + 1, faceHeight + 1);
            }
            BaseCanvas.drawSprite(startY, titleY + faceOffsetY, Tournament.characters[Tournament.player] * faceWidth, 0, faceWidth, faceHeight, 0, sprite, graphics);
            setFont(1);
            drawText(graphics, BaseCanvas.texts[101 + faceTextBase], 0, titleY + faceOffsetY + faceHeight + 4, BaseCanvas.screenWidth, 0, 4);
            if (faceHeight == 20) {
                drawText(graphics, BaseCanvas.texts[103 + faceTextBase], 0, titleY + faceOffsetY + faceHeight + 15, BaseCanvas.screenWidth, 0, 4);
            }
            setFont(0);
        } else {
            setFont(1);
            titleY = topY + (faceHeight == 20 ? 6 : 12);
            startY = titleY + 20;
            BaseCanvas.resetGraphics(graphics);
            graphics.setColor(128, 128, 128);
            graphics.drawLine(startX + 2, titleY + 14, startX + contentWidth - 2, titleY + 14);
            graphics.setColor(255, 255, 255);
            graphics.drawLine(startX + 2, titleY + 15, startX + contentWidth - 2, titleY + 15);
            graphics.setColor(0, 0, 0);
            graphics.drawLine(startX + 2, titleY + 16, startX + contentWidth - 2, titleY + 16);
            drawLabel(graphics, titleY + (faceHeight == 20 ? 3 : 0), BaseCanvas.texts[101 + faceTextBase], false, false);
            int index = (cursor == 1 ? 102 : 308) + faceTextBase;
            for (int i = 0; i < 7; i++, index++) {
                drawLabel(graphics, startY + i * 10, BaseCanvas.texts[index], false, false);
            }
            setFont(0);
        }
    }

    /**
     * Prefers the stage preview sheet in slot 10 and falls back to tiles in slot 0. The box is
     * taller (116) when previews exist. Tournament.hole is reset to 0 here.
     */
    private static void loadCourseChoice() {
        BaseCanvas.loadImage(11, "/lock.png");
        sprite = BaseCanvas.loadImage(10, "/stages.png");
        if (sprite == null) {
            sprite = BaseCanvas.loadImage(0, "/tiles.png");
        }
        titleLabel = 67;
        leftLabel = 18;
        rightLabel = 14;
        contentHeight = (BaseCanvas.getImage(10) != null) ? 116 : 95;
        iconType = 3;
        Tournament.hole = 0;
    }

    /**
     * Confirm does nothing on a locked course. Otherwise, round mode 0 starts loading at once and
     * other modes choose a hole first. Keys 3 and 4 cycle the three courses with wraparound, and
     * keys 1 and 2 move between pages 0 and 5.
     */
    private static void handleCourseChoiceInput(byte[] keys) {
        if (keys[7] == 3) {
            setScreen((byte) 10);
            return;
        }
        if (keys[6] == 3
                || keys[5] == 3) {
            if (!Tournament.courseLocked[Tournament.course]) {
                if (Tournament.menuMode == 0) {
                    Tournament.startLoading();
                } else {
                    setScreen((byte) 12);
                }
            }
            return;
        }
        if (keys[3] == 3) {
            Tournament.course += -1;
            if (Tournament.course < 0) {
                Tournament.course = 2;
            }
            needsRepaint = true;
        } else if (keys[4] == 3) {
            Tournament.course += 1;
            if (Tournament.course >= 3) {
                Tournament.course = 0;
            }
            needsRepaint = true;
        } else if (keys[1] == 3) {
            cursor += -1;
            if (cursor < 0) {
                cursor = 0;
            }
            needsRepaint = true;
        } else if (keys[2] == 3) {
            cursor += 1;
            if (cursor > 5) {
                cursor = 5;
            }
            needsRepaint = true;
        }
    }

    /**
     * Page 0 shows the course picture or a drawn patch, the lock if needed, and name text 69 +
     * course. Pages 1 to 5 show five lines from that course's block of 14 texts. For example,
     * course 1 on page 5 starts at 264 + 14 + 4 = 282 and shows texts 282 to 286.
     */
    private void paintCourseChoice(Graphics graphics) {
        int arrows;
        if (cursor == 0) {
            arrows = 3;
        } else if (cursor == 5) {
            arrows = 2;
        } else {
            arrows = 4;
        }
        iconType = arrows;
        int startX = centerX(55);
        int startY = topY + 24;
        paintFrame(graphics);
        drawLabel(graphics, startY - 16, BaseCanvas.texts[91] + " " + (Tournament.course + 1), true, true);
        if (cursor == 0) {
            if (BaseCanvas.getImage(10) != null) {
                BaseCanvas.resetGraphics(graphics);
                graphics.setColor(0, 0, 0);
                graphics.drawRect(startX - 1, startY - 1, 56, 65);
                // Each course has a 55 by 64 frame in the preview sheet at x = course * 55, with
                // the lock drawn at a fixed offset over it.
                BaseCanvas.drawSprite(startX, startY, Tournament.course * 55, 0, 55, 64, 0, 10, graphics);
                if (Tournament.courseLocked[Tournament.course]) {
                    BaseCanvas.drawSprite(startX + 17, startY + 20, 0, 0, -1, -1, 0, 11, graphics);
                }
                setFont(1);
                drawText(graphics, BaseCanvas.texts[69 + Tournament.course], 0, startY + 67, BaseCanvas.screenWidth, 0, 4);
                setFont(0);
            } else {
                // no stage preview image: draw a small 3x3 tile patch with a flag
                startY += 22;
                int tileKindSelected = Tournament.course == 0 ? 22 : Tournament.course == 1 ? 21 : 20;
                int originX = BaseCanvas.screenWidth / 2;
                int flagIndex = 0;
                for (int i = 0; i < 3; i++) {
                    for (int j = 0; j < 3; j++, flagIndex++) {
                        // In the 3x3 patch, cell 1 uses tile kind 0, the center cell 4 uses kind
                        // 14 and carries the flag, and the rest use the course's kind 22, 21 or
                        // 20.
                        int tileKind = flagIndex == 1 ? 0 : (flagIndex == 4 ? 14 : tileKindSelected);
                        // Cells are laid out diagonally: each column step moves 6 right and 3
                        // down, each row step 6 left and 3 down, and tiles that are not the course
                        // kind sit 3 pixels higher. For example, i = 1 and j = 1 land at originX -
                        // 6, startY + 3.
                        int tileX = originX - 6 + (j - i) * 6;
                        int tileY = startY + (j + i) * 3 - (tileKind == tileKindSelected ? 0 : 3);
                        // Cells 1 and 4 get a two-tone 12 by 6 block drawn before the tile, so the
                        // tile is painted over it.
                        if (flagIndex == 1 || flagIndex == 4) {
                            BaseCanvas.resetGraphics(graphics);
                            graphics.setColor(190, 156, 116);
                            graphics.fillRect(tileX, tileY - 3, 6, 6);
                            graphics.setColor(148, 113, 74);
                            graphics.fillRect(tileX + 6, tileY - 3, 6, 6);
                        }
                        LevelMap.drawTile(graphics, tileX, tileY, tileKind);
                        if (flagIndex == 4) {
                            int flagHeight = BaseCanvas.screenHeight < 128 ? 16 : 20;
                            int flagBase = tileY - 5;
                            BaseCanvas.resetGraphics(graphics);
                            graphics.setColor(250, 250, 250);
                            graphics.drawLine(originX - 1, flagBase - flagHeight, originX - 1, flagBase);
                            graphics.setColor(100, 100, 100);
                            graphics.drawLine(originX, flagBase - flagHeight, originX, flagBase);
                            graphics.setColor(250, 0, 0);
                            graphics.fillRect(originX + 1, flagBase - flagHeight, 3, 5);
                            graphics.fillRect(originX + 4, flagBase - flagHeight + 1, 5, 5);
                        }
                    }
                }
                if (Tournament.courseLocked[Tournament.course]) {
                    BaseCanvas.drawSprite(centerX(16), centerY(26), 0, 0, -1, -1, 0, 11, graphics);
                }
                setFont(1);
                drawText(graphics, BaseCanvas.texts[69 + Tournament.course], 0, startY + 20, BaseCanvas.screenWidth, 0, 4);
                setFont(0);
            }
        } else {
            startY += (BaseCanvas.getImage(10) == null ? 0 : 4);
            setFont(1);
            int textIndex = 264 + Tournament.course * 14 + (cursor - 1);
            for (int i = 0; i < 5; i++) {
                drawText(graphics, BaseCanvas.texts[textIndex + i], 0, startY + i * 10, BaseCanvas.screenWidth, 0, 4);
            }
            setFont(0);
        }
    }

    private static void loadHoleChoice() {
        titleLabel = 73;
        leftLabel = 18;
        rightLabel = 14;
        contentHeight = 80;
    }

    /**
     * Keys 3 and 4 cycle the hole through 0..holesPerCourse - 1 with wraparound. Confirm starts
     * loading and back returns to course choice.
     */
    private static void handleHoleChoiceInput(byte[] keys) {
        if (keys[7] == 3) {
            setScreen((byte) 11);
            return;
        }
        if (keys[6] == 3
                || keys[5] == 3) {
            Tournament.startLoading();
            return;
        }
        if (keys[3] == 3) {
            Tournament.hole += -1;
            if (Tournament.hole < 0) {
                Tournament.hole = (byte) (Tournament.holesPerCourse - 1);
            }
            needsRepaint = true;
        } else if (keys[4] == 3) {
            Tournament.hole += 1;
            if (Tournament.hole >= Tournament.holesPerCourse) {
                Tournament.hole = 0;
            }
            needsRepaint = true;
        }
    }

    /**
     * The hole is shown as index + 1. Without the big font image the label is padded with three
     * spaces on each side, which widens its highlight and moves its side arrows outward.
     */
    private void paintHoleChoice(Graphics graphics) {
        paintFrame(graphics);
        int startX = centerX(contentWidth);
        int startY = topY + 12;
        int holeY = startY + 14 + 18;
        BaseCanvas.resetGraphics(graphics);
        graphics.setColor(128, 128, 128);
        graphics.drawLine(startX + 2, startY + 14, startX + contentWidth - 2, startY + 14);
        graphics.setColor(255, 255, 255);
        graphics.drawLine(startX + 2, startY + 15, startX + contentWidth - 2, startY + 15);
        graphics.setColor(0, 0, 0);
        graphics.drawLine(startX + 2, startY + 16, startX + contentWidth - 2, startY + 16);
        setFont(1);
        drawLabel(graphics, startY, BaseCanvas.texts[69 + Tournament.course], false, false);
        setFont(0);
        if (super.bigImage == null) {
            drawLabel(graphics, holeY, "   " + BaseCanvas.texts[92] + " " + (Tournament.hole + 1) + "   ", true, true);
            return;
        }
        drawLabel(graphics, holeY, BaseCanvas.texts[92] + " " + (Tournament.hole + 1), true, true);
    }

    /**
     * Starts loading the chosen course and hole for the current screen size; continueLoading then
     * advances it once per input pass.
     */
    private static void loadLoading() {
        Tournament.loadHole(Tournament.course, Tournament.hole, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
    }

    private static void continueLoading() {
        // Called on every input pass until Tournament.loadNextStep() reports that the hole is
        // ready. A resumed game keeps its current player.
        if (Tournament.loadNextStep()) {
            if (!Tournament.resuming) {
                Tournament.player = 0;
            }
            Tournament.showHole();
        }
        needsRepaint = true;
    }

    /**
     * centerY(-4) puts the loading text 2 pixels below the screen middle, and the bar frame starts
     * 13 pixels below that.
     */
    private void paintLoading(Graphics graphics) {
        BaseCanvas.resetGraphics(graphics);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        int startX = centerX(104);
        int startY = centerY(-4);
        graphics.setColor(255, 255, 255);
        graphics.drawRect(startX, startY + 11 + 2, 104, 11);
        graphics.setColor(242, 199, 0);
        // Same fixed-point scaling as the power bar: loadStep out of 50 becomes a width out of
        // 100 px. For example, 25 gives 50.
        graphics.fillRect(startX + 2, startY + 11 + 4, BaseCanvas.fromFixed(BaseCanvas.toFixed(Tournament.loadStep) / 50 * 100), 8);
        drawText(graphics, BaseCanvas.texts[9], 0, startY, BaseCanvas.screenWidth, BaseCanvas.screenHeight, 4);
    }

    /**
     * Reloads the face sheet in the same way as loadCharacter. The box is faceHeight + 46 high,
     * which is 66 for 20-pixel faces.
     */
    private static void loadHoleIntro() {
        sprite = BaseCanvas.loadImage(4, "/faces.png");
        if (sprite == null) {
            sprite = BaseCanvas.loadImage(3, "/facesm.png");
        }
        if (sprite != null) {
            faceWidth = sprite.getWidth() / Tournament.characterCount;
            faceHeight = sprite.getHeight();
        }
        leftLabel = 17;
        // After a result (screenStep 1) there is no right soft key, to match the input handler.
        rightLabel = screenStep == 0 ? 15 : -1;
        contentHeight = faceHeight + 46;
    }

    private static void handleHoleIntroInput(byte[] keys) {
        // Back only works before the hole has been played (screenStep 0). Select starts play, or
        // after a result moves on to the next round.
        if (screenStep == 0 && keys[7] == 3) {
            Tournament.endRound(Tournament.menuMode == 0);
        }
        if (keys[6] == 3
                || keys[5] == 3) {
            if (screenStep == 0) {
                setScreen((byte) 21);
                return;
            }
            // In result mode, confirm passes the turn on through nextPlayer.
            Tournament.nextPlayer();
        }
    }

    /**
     * A header button holds the player's name. Below it come "hole n, par p" from texts 92 and 93,
     * then the face, then hint text 79 before play or text 94 with the player's strokes on this
     * hole after play.
     */
    private void paintHoleIntro(Graphics graphics) {
        int startX = centerX(faceWidth);
        paintFrame(graphics);
        drawButton(graphics, centerX(110), topY - 17, 110, 22, false, 1);
        int startY = topY - 22;
        startY += 8;
        drawText(graphics, Tournament.playerNames[Tournament.player], 0, startY, BaseCanvas.screenWidth, 0, 4);
        setFont(1);
        int faceY = startY + 24;
        drawText(graphics, BaseCanvas.texts[92] + " " + (Tournament.hole + 1) + ", " + BaseCanvas.texts[93] + " " + Tournament.pars[Tournament.course][Tournament.hole], 0, faceY - 1, BaseCanvas.screenWidth, 0, 4);
        setFont(0);
        faceY += 9;
        BaseCanvas.resetGraphics(graphics);
        graphics.setColor(0, 0, 0);
        if (faceHeight == 20) {
            graphics.fillRect(startX - 1, faceY - 1, faceWidth + 2, faceHeight + 2);
        } else {
            graphics.drawRect(startX - 1, faceY - 1, faceWidth + 1, faceHeight + 1);
        }
        BaseCanvas.drawSprite(startX, faceY, Tournament.characters[Tournament.player] * faceWidth, 0, faceWidth, faceHeight, 0, sprite, graphics);
        if (screenStep == 0) {
            drawText(graphics, BaseCanvas.texts[79], 0, faceY + faceHeight + 5, BaseCanvas.screenWidth, 0, 4);
            return;
        }
        drawText(graphics, BaseCanvas.texts[94] + " " + Tournament.scores[Tournament.player][Tournament.hole], 0, faceY + faceHeight + 3, BaseCanvas.screenWidth, 0, 4);
    }

    /**
     * The small face sheet in slot 3 supplies the column heads. cursor starts at the six-hole
     * block containing the current hole; for example, hole index 8 gives 6, so holes 7 to 12 are
     * shown.
     */
    private static void loadHoleTable() {
        BaseCanvas.loadImage(3, "/facesm.png");
        titleLabel = 83;
        leftLabel = 17;
        rightLabel = 15;
        cursor = Tournament.hole / 6 * 6;
        contentHeight = 99;
    }

    /**
     * Back ends the round with endRound(true) and confirm calls nextPlayer. Keys 1 and 2 scroll
     * one hole at a time, clamped to 0..holesPerCourse - 6.
     */
    private static void handleHoleTableInput(byte[] keys) {
        if (keys[7] == 3) {
            Tournament.endRound(true);
            return;
        }
        if (keys[6] == 3
                || keys[5] == 3) {
            Tournament.nextPlayer();
            return;
        }
        if (keys[1] == 3) {
            cursor += -1;
            if (cursor < 0) {
                cursor = 0;
            }
            needsRepaint = true;
        } else if (keys[2] == 3) {
            cursor += 1;
            if (cursor > Tournament.holesPerCourse - 6) {
                cursor = Tournament.holesPerCourse - 6;
            }
            needsRepaint = true;
        }
    }

    /**
     * The table is 100 pixels wide: five 20-pixel columns (hole number, par, then players 0 to 2)
     * and six 10-pixel rows under a 20-pixel head row. The current player's column gets a light
     * fill and the first two columns a darker one.
     */
    private void paintHoleTable(Graphics graphics) {
        int startY = topY + 8;
        int tableX = centerX(100);
        paintFrame(graphics);
        BaseCanvas.resetGraphics(graphics);
        graphics.setColor(125, 95, 5);
        graphics.fillRect(tableX, startY + 20 + 1, 100, 2);
        graphics.fillRect(tableX, startY + 20 + 1 + 60, 100, 2);
        graphics.fillRect(tableX - 1, startY + 20 + 3, 2, 58);
        graphics.fillRect(tableX + 100 - 1, startY + 20 + 3, 2, 58);
        // columns: hole number, par, then one column per player
        int startX = tableX;
        for (int colIndex = 0; colIndex < 5; colIndex++, startX += 20) {
            int nextX = startX + 20;
            if (colIndex == 0) {
                BaseCanvas.drawOnFrame(startX + 4, startY + 6, 31, 17, 11, 12, 0, 5);
            } else if (colIndex == 1) {
                BaseCanvas.drawOnFrame(startX + 4, startY + 6, 0, 18, 11, 11, 0, 5);
            } else {
                // Player columns show that player's 16 by 20 face from slot 3.
                BaseCanvas.drawOnFrame(startX + 2, startY, 16 * Tournament.characters[colIndex - 2], 0, 16, 20, 0, 3);
            }
            if (colIndex - 2 == Tournament.player) {
                BaseCanvas.resetGraphics(graphics);
                graphics.setColor(255, 225, 105);
                graphics.fillRect(startX + 1, startY + 20 + 3, 18, 58);
            } else if (colIndex < 2) {
                BaseCanvas.resetGraphics(graphics);
                graphics.setColor(212, 150, 0);
                graphics.fillRect(startX + 1, startY + 20 + 3, 18, 58);
            }
            for (int rowIndex = 0; rowIndex < 6; rowIndex++) {
                int posY = startY + 20 + rowIndex * 10 + 2;
                int hole = rowIndex + cursor;
                // -100 marks an empty cell: holes after the current one show only their number,
                // with par and scores left blank.
                int score = -100;
                if (colIndex == 0) {
                    score = hole + 1;
                } else if (hole <= Tournament.hole && colIndex == 1) {
                    score = Tournament.pars[Tournament.course][hole];
                } else if (hole <= Tournament.hole) {
                    score = Tournament.scores[colIndex - 2][hole];
                }
                setFont(1);
                if (score != -100) {
                    drawText(graphics, "" + score, startX, posY, 20, 10, 12);
                }
                setFont(0);
            }
            if (colIndex < 5) {
                BaseCanvas.resetGraphics(graphics);
                graphics.setColor(125, 95, 5);
                graphics.fillRect(nextX - 1, startY + 20 + 1, 2, 61);
            }
        }
    }

    private static void loadStandings() {
        BaseCanvas.loadImage(3, "/facesm.png");
        titleLabel = 87;
        leftLabel = 16;
        rightLabel = 15;
        contentHeight = 96;
        for (int i = 0; i < 3; i++) {
            Tournament.standings[i] = (byte) i;
        }
        // order players by their course total, lowest first
        for (int i = 0; i < 2; i++) {
            for (int j = i; j < 3; j++) {
                // Selection sort over three slots, so standings[0] ends up as the player with
                // the lowest total; the total is stored one past the last hole, at index
                // holesPerCourse.
                if (Tournament.scores[Tournament.standings[i]][Tournament.holesPerCourse] > Tournament.scores[Tournament.standings[j]][Tournament.holesPerCourse]) {
                    byte temp = Tournament.standings[i];
                    Tournament.standings[i] = Tournament.standings[j];
                    Tournament.standings[j] = temp;
                }
            }
        }
    }

    /**
     * Back ends the round with endRound(true), and confirm moves on through nextHole.
     */
    private static void handleStandingsInput(byte[] keys) {
        if (keys[7] == 3) {
            Tournament.endRound(true);
            return;
        }
        if (keys[6] == 3
                || keys[5] == 3) {
            Tournament.nextHole();
        }
    }

    /**
     * Rows follow the sorted standings. Slots below players are human and get a highlight. Each
     * row shows the face, the name, and the course total kept at index holesPerCourse.
     */
    private void paintStandings(Graphics graphics) {
        paintFrame(graphics);
        int startY = topY + 8;
        int startX = centerX(110);
        setFont(1);
        drawText(graphics, BaseCanvas.texts[88], startX, startY, BaseCanvas.screenWidth, 6, 0);
        drawText(graphics, BaseCanvas.texts[89], startX, startY, 107, 6, 1);
        setFont(0);
        startY += 12;
        BaseCanvas.resetGraphics(graphics);
        graphics.fillRect(startX, startY, 105, 2);
        startY += 6;
        for (int i = 0; i < 3; i++, startY += 18) {
            BaseCanvas.resetGraphics(graphics);
            if (Tournament.standings[i] < Tournament.players) {
                graphics.setColor(255, 225, 105);
                graphics.fillRect(startX, startY, 108, 16);
            }
            BaseCanvas.drawSprite(startX, startY, 16 * Tournament.characters[Tournament.standings[i]], 0, 16, 20, 0, 3, graphics);
            BaseCanvas.resetGraphics(graphics);
            graphics.setColor(0, 0, 0);
            graphics.drawRect(startX, startY, 15, 19);
            setFont(1);
            drawText(graphics, Tournament.playerNames[Tournament.standings[i]], startX + 22, startY, BaseCanvas.screenWidth, 18, 8);
            setFont(0);
            drawText(graphics, "" + Tournament.scores[Tournament.standings[i]][Tournament.holesPerCourse], startX + 110 - 20, startY, 16, 18, 8);
        }
    }

    private static void loadCourseEnd() {
        allCoursesOpen = false;
        nextCourseOpened = false;
        // standings[0] is the leader after loadStandings sorted it; an index below players
        // means a human player, since human players fill the lowest slots.
        humanWon = Tournament.standings[0] < Tournament.players;

        // Only courses 0 and 1 can unlock a following course. courseLocked[i] being true means
        // course i is locked, so clearing the flag unlocks it and the change is saved straight
        // away.
        if (humanWon
                && Tournament.course != 2
                && Tournament.courseLocked[Tournament.course + 1]) {
            Tournament.courseLocked[Tournament.course + 1] = false;
            nextCourseOpened = true;
            Tournament.saveOptions();
        }
        // A human winner shows the cup from slot 12, which setScreen frees when leaving screen 18.
        // Otherwise the face sheet is loaded so the leading computer player's face can be drawn.
        if (humanWon) {
            sprite = BaseCanvas.loadImage(12, "/cup.png");
        } else {
            sprite = BaseCanvas.loadImage(4, "/faces.png");
            if (sprite == null) {
                sprite = BaseCanvas.loadImage(3, "/facesm.png");
            }
        }
        leftLabel = 18;
        // The box is 50 high when a human won but the cup did not load, and 115 otherwise.
        contentHeight = humanWon
                && BaseCanvas.getImage(12) == null ? 50 : 115;
    }

    /**
     * Confirm clears holeLoaded, records the high score, and then ends the round with
     * endRound(false), in that order.
     */
    private static void handleCourseEndInput(byte[] keys) {
        if (keys[6] == 3
                || keys[5] == 3) {
            Tournament.holeLoaded = false;
            Tournament.insertHighScore();
            Tournament.endRound(false);
        }
    }

    /**
     * Shows the leader's name with text 54, then the cup or the leader's face, then a message:
     * texts 58 and 59 when a computer player won, text 53 when a human won without unlocking a
     * course, and texts 55 and 56 after an unlock.
     */
    private void paintCourseEnd(Graphics graphics) {
        paintFrame(graphics);
        int startX = centerX(48);
        int startY = topY;
        String title = Tournament.playerNames[Tournament.standings[0]] + " " + BaseCanvas.texts[54];
        startY += 8;
        drawText(graphics, title, 0, startY, BaseCanvas.screenWidth, 20, 4);
        BaseCanvas.resetGraphics(graphics);
        startY += 14;
        if (sprite != null) {
            if (humanWon) {
                graphics.drawImage(sprite, startX, startY, 0);
                startY += sprite.getHeight();
            } else {
                // The face size is recomputed from the sheet on each paint, because loadCourseEnd
                // loads the sheet without setting faceWidth or faceHeight.
                faceWidth = sprite.getWidth() / Tournament.characterCount;
                faceHeight = sprite.getHeight();
                int faceX = centerX(faceWidth);
                BaseCanvas.resetGraphics(graphics);
                graphics.setColor(0, 0, 0);
                graphics.drawRect(faceX - 1, startY - 1, faceWidth + 1, faceHeight + 1);
                BaseCanvas.drawSprite(faceX, startY, Tournament.characters[Tournament.standings[0]] * faceWidth, 0, faceWidth, faceHeight, 0, sprite, graphics);
                startY += faceHeight;
            }
        }
        setFont(1);
        if (!nextCourseOpened && !allCoursesOpen) {
            if (!humanWon) {
                drawLabel(graphics, startY + 3, BaseCanvas.texts[58], false, false);
                drawLabel(graphics, startY + 13, BaseCanvas.texts[59], false, false);
            } else {
                drawLabel(graphics, startY + 9, BaseCanvas.texts[53], false, false);
            }
        } else {
            drawLabel(graphics, startY + 3, BaseCanvas.texts[55], false, false);
            drawLabel(graphics, startY + 13, BaseCanvas.texts[nextCourseOpened ? 56 : 57], false, false);
        }
        setFont(0);
    }

    /**
     * Stops any charge in progress together with timer slot 1, so that push is dropped. The menu
     * has two entries, texts 98 and 99.
     */
    private static void loadPause() {
        bgPending = false;
        leftLabel = 18;
        rightLabel = 14;
        contentHeight = 55;
        itemCount = 2;
        menuItems[0] = 98;
        menuItems[1] = 99;
        Tournament.charging = false;
        BaseCanvas.stopTimer(1);
    }

    /**
     * Back, or entry 0, resumes play, and entry 1 ends the round with endRound(menuMode == 0).
     * backPressed is cleared so handleGameInput does not send play straight back to pause.
     */
    private void handlePauseInput(byte[] keys) {
        if (keys[7] == 3) {
            super.backPressed = false;
            setScreen((byte) 21);
            return;
        }
        if (keys[6] == 3
                || keys[5] == 3) {
            switch (selectedIndex) {
                case 0:
                    setScreen((byte) 21);
                    break;
                case 1:
                    Tournament.endRound(Tournament.menuMode == 0);
                    break;
            }
            return;
        }
        if (keys[1] == 3) {
            selectedIndex += -1;
            if (selectedIndex < 0) {
                selectedIndex = 0;
            }
            needsRepaint = true;
            return;
        }
        if (keys[2] == 3) {
            selectedIndex += 1;
            if (selectedIndex > 1) {
                selectedIndex = 1;
            }
            needsRepaint = true;
        }
    }

    /**
     * The game frame is painted under the box, and a header shows text 91 with the course number
     * and text 92 with the hole number.
     */
    private void paintPause(Graphics graphics) {
        Tournament.paint(graphics);
        paintFrame(graphics);
        int startY = topY + 15;
        int titleY = topY - 11;
        drawButton(graphics, centerX(124), topY - 15, 124, 24, false, 1);
        setFont(1);
        drawText(graphics, BaseCanvas.texts[91] + "-" + (Tournament.course + 1) + " " + BaseCanvas.texts[92] + "-" + (Tournament.hole + 1), 0, titleY, BaseCanvas.screenWidth, 0, 4);
        setFont(0);
        for (int i = 0; i < 2; i++) {
            drawLabel(graphics, startY, BaseCanvas.texts[menuItems[i]], i == selectedIndex, false);
            startY += 17;
        }
    }

    private static void loadComment() {
        BaseCanvas.startTimer(3, 6000, 1);
        // scoreDiff is strokes minus par for this hole. For example, 2 strokes on a par 3 gives
        // -1, which picks comment 7 and so texts 181 and 182. Sound 2 plays at or under par, sound
        // 3 for one or two over, and none for three or more over.
        int scoreDiff = Tournament.scores[Tournament.player][Tournament.hole] - Tournament.pars[Tournament.course][Tournament.hole];
        // pick the comment text pair for the hole result
        if (SledPhysics.state == 2) {
            if (scoreDiff > 2) {
                cursor = BaseCanvas.randomInt(500) > 250 ? 1 : 2;
            } else {
                if (scoreDiff == 2) {
                    cursor = 3;
                } else if (scoreDiff == 1) {
                    cursor = 4;
                } else if (scoreDiff == 0) {
                    cursor = BaseCanvas.randomInt(500) > 250 ? 5 : 6;
                } else if (scoreDiff == -1) {
                    cursor = 7;
                } else if (scoreDiff <= -2) {
                    cursor = 8;
                }
            }
        } else {
            cursor = 0;
        }
        // Text entries come in pairs, so comment k starts at 167 + 2k. paintComment shows entries
        // cursor and cursor + 1.
        cursor = 167 + cursor * 2;
        if (scoreDiff <= 0) {
            SoundSettings.playSound(2);
        } else if (scoreDiff < 3) {
            SoundSettings.playSound(3);
        }
    }

    private static void handleCommentInput(byte[] keys) {
        // Any of keys 5 to 7, or timer slot 3 reaching count 1, closes the comment. In round mode
        // 0 the hole table comes next.
        if (keys[7] == 3
                || keys[6] == 3
                || keys[5] == 3
                || BaseCanvas.timerCount(3) == 1) {
            BaseCanvas.stopTimer(3);
            if (Tournament.menuMode == 0) {
                // The computer players' scores for the hole are drawn once, after the last human.
                if (Tournament.player == Tournament.players - 1) {
                    Tournament.computeScores();
                }
                setScreen((byte) 16);
                return;
            }
            // Outside tour mode, the hole intro screen opens in result mode (screenStep 1), showing
            // the score instead of the hint.
            screenStep = 1;
            setScreen((byte) 15);
        }
    }

    /**
     * The comment sits in a panel over the game frame. A one-line comment, where the second text
     * is null, is moved 7 pixels lower so it stays centered in the panel.
     */
    private void paintComment(Graphics graphics) {
        Tournament.paint(graphics);
        int startY = centerY(30);
        drawPanel(graphics, 1, startY, BaseCanvas.screenWidth - 7, 30);
        if (BaseCanvas.getImage(7) != null) {
            BaseCanvas.drawOnFrame(BaseCanvas.getImage(7).getWidth() + 5, startY + 5 + 30, 34, 0, 12, 10, 0, 5);
        }
        setFont(1);
        startY = startY + (BaseCanvas.texts[cursor + 1] == null ? 15 : 8);
        drawText(graphics, BaseCanvas.texts[cursor], 0, startY, BaseCanvas.screenWidth, 0, 4);
        drawText(graphics, BaseCanvas.texts[cursor + 1], 0, startY + 11, BaseCanvas.screenWidth, 0, 4);
        setFont(0);
        BaseCanvas.drawOnFrame(0, BaseCanvas.screenHeight, 0, 0, -1, -1, 32, 7);
    }

    /**
     * Each pass runs in this order: back opens pause, keys are handled according to camera mode
     * and charging, Tournament.update advances play, and the end-of-hole checks run last.
     * setScreen(19) only switches screens, so the rest of this pass, including update, still runs.
     */
    private void handleGameInput(long elapsedMs, byte[] keys) {
        if (super.backPressed) {
            setScreen((byte) 19);
            super.backPressed = false;
        }
        // In camera mode 0, any of five keys recenters on the ball and switches to mode 1, and
        // that press does nothing else.
        if (Tournament.cameraMode == 0) {
            if (keys[6] == 3
                    || keys[7] == 3
                    || keys[5] == 3
                    || keys[1] == 3
                    || keys[2] == 3) {
                Tournament.centerOnBall();
                Tournament.cameraMode = 1;
            }
        } else if (!Tournament.charging) {
            if (keys[7] == 3) {
                // toggles the map view mode
                if (Tournament.cameraMode != 2) {
                    Tournament.cameraMode = Tournament.cameraMode == 4 ? 1 : 4;
                }
            } else if (keys[6] == 3) {
                setScreen((byte) 19);
            } else if (Tournament.cameraMode == 4) {
                if ((keys[1] & 1) != 0) {
                    Tournament.panView(0, -(BaseCanvas.screenWidth / 2));
                } else if ((keys[2] & 1) != 0) {
                    Tournament.panView(0, BaseCanvas.screenWidth / 2);
                } else if ((keys[3] & 1) != 0) {
                    Tournament.panView(-(BaseCanvas.screenHeight / 2), 0);
                } else if ((keys[4] & 1) != 0) {
                    Tournament.panView(BaseCanvas.screenHeight / 2, 0);
                }
            } else if (SledPhysics.state == 0) {
                if ((keys[3] & 1) != 0) {
                    Tournament.setAngle(Tournament.shotAngle - 2);
                } else if ((keys[4] & 1) != 0) {
                    Tournament.setAngle(Tournament.shotAngle + 2);
                } else if (keys[5] == 3) {
                    Tournament.charging = true;
                }
            }
        } else if ((keys[5] == 2 || BaseCanvas.timerCount(1) == 53) && BaseCanvas.timerActive(1)) {
            Tournament.charging = false;
            if (BaseCanvas.timerCount(1) > 3) {
                Tournament.strike((BaseCanvas.timerCount(1) - 3) * 2);
                SoundSettings.playSound(0);
            }
            BaseCanvas.stopTimer(1);
        }
        Tournament.update(elapsedMs);
        // Camera mode 2 means the hole has finished, so the comment screen takes over and nothing
        // else runs for this frame.
        if (Tournament.cameraMode == 2) {
            setScreen((byte) 20);
            return;
        }
        // A score of 8 on a hole ends the hole once the ball has come to rest, even if play has
        // not finished.
        if (SledPhysics.state == 0 && Tournament.scores[Tournament.player][Tournament.hole] == 8) {
            setScreen((byte) 20);
        }
    }

    /**
     * Starts timer slot 1 with limit 53 on the first paint after charging begins, then draws the
     * game and puts the HUD on top.
     */
    private void paintGame(Graphics graphics) {
        if (Tournament.charging && !BaseCanvas.timerActive(1)) {
            BaseCanvas.startTimer(1, 35, 53);
        }
        Tournament.paint(graphics);
        paintHud(graphics);
    }

    /**
     * Draws the top bar with par and stroke digits, adds panning arrows and a marker in map mode
     * 4, and draws the power bar while charging.
     */
    private void paintHud(Graphics graphics) {
        drawButton(graphics, -6, 0, BaseCanvas.screenWidth + 12, 16, false, 1);
        if (Tournament.cameraMode == 4) {
            drawArrow(4, centerY(12), 0);
            drawArrow(BaseCanvas.screenWidth - 8 - 4, centerY(12), 1);
            drawArrow(centerX(12), 4 + Tournament.viewOffsetY, 2);
            drawArrow(centerX(12), BaseCanvas.screenHeight - 8 - 4, 3);
            BaseCanvas.drawOnFrame(BaseCanvas.screenWidth - 28, BaseCanvas.screenHeight - 15, 72, 18, 15, 10, 0, 5);
        }
        BaseCanvas.drawOnFrame(8, 2, 0, 18, 11, 11, 0, 5);
        BaseCanvas.drawOnFrame(BaseCanvas.screenWidth - 40, 2, 43, 17, 16, 12, 0, 5);
        drawDigits(23, 2, Tournament.parText);
        drawDigits(BaseCanvas.screenWidth - 20, 2, Tournament.strokesText);
        if (Tournament.charging) {
            // power bar while charging a push
            int barX = BaseCanvas.screenWidth - 106 >> 1;
            BaseCanvas.resetGraphics(graphics);
            graphics.setColor(174, 131, 0);
            graphics.fillRect(barX + 4, BaseCanvas.screenHeight - 17, 100, 7);
            if (BaseCanvas.timerCount(1) > 3) {
                graphics.setColor(239, 181, 0);
                graphics.fillRect(barX + 4, BaseCanvas.screenHeight - 17, (BaseCanvas.timerCount(1) - 3 << 16) / 50 * 100 >> 16, 7);
            }
            BaseCanvas.resetGraphics(graphics);
            graphics.setColor(255, 255, 255);
            graphics.drawRect(barX + 2, BaseCanvas.screenHeight - 19, 103, 8);
            graphics.setColor(0, 0, 0);
            graphics.drawRect(barX + 3, BaseCanvas.screenHeight - 18, 101, 6);
            graphics.setColor(0, 0, 0);
            graphics.drawRect(barX + 1, BaseCanvas.screenHeight - 20, 105, 10);
            return;
        }
        // While charging, the return above skips these two bottom icons; they are also hidden on
        // the pause and comment screens.
        if (screenId != 19 && screenId != 20) {
            BaseCanvas.drawOnFrame(BaseCanvas.screenWidth - 28, BaseCanvas.screenHeight - 19, 12, 11, 18, 18, 0, 5);
            BaseCanvas.drawOnFrame(10, BaseCanvas.screenHeight - 11, 59, 18, 13, 10, 0, 5);
        }
    }

    /**
     * Each digit is a 9 by 12 cell taken at x = digit * 9, y = 30 in slot 5, and digits are placed
     * 9 pixels apart.
     */
    private static void drawDigits(int startX, int startY, String text) {
        for (int i = 0; i < text.length(); i++) {
            // Only the characters '0' to '9' are drawn. Anything else leaves a gap one digit wide.
            int digit = text.charAt(i) - '0';
            if (digit >= 0 && digit <= 9) {
                BaseCanvas.drawOnFrame(startX + i * 9, startY, digit * 9, 30, 9, 12, 0, 5);
            }
        }
    }

    /**
     * Returns the left edge that centers width; the subtraction happens before the shift. For
     * example, a 176-pixel screen and width 148 give 14. Odd differences round down, and a
     * negative width gives a point right of center.
     */
    private static int centerX(int width) {
        return BaseCanvas.screenWidth - width >> 1;
    }

    /**
     * Vertical counterpart of centerX. For example, centerY(-4) on a 160-pixel screen gives 82.
     */
    private static int centerY(int height) {
        return BaseCanvas.screenHeight - height >> 1;
    }

    /**
     * Draws the left label at the left edge and the right label at the right edge, each in a
     * button text width + 20 wide at the bottom of the screen; a label of -1 is skipped.
     */
    private void paintSoftKeys(Graphics graphics) {
        setFont(1);
        int textWidth;
        if (leftLabel != -1) {
            textWidth = measureText(BaseCanvas.texts[leftLabel]);
            drawButton(graphics, 0, BaseCanvas.screenHeight - 13, textWidth + 20, 12, false, 1);
            drawText(graphics, BaseCanvas.texts[leftLabel], 0, BaseCanvas.screenHeight - 10, textWidth + 20, 0, 4);
        }
        if (rightLabel != -1) {
            textWidth = measureText(BaseCanvas.texts[rightLabel]);
            drawButton(graphics, BaseCanvas.screenWidth - textWidth - 20, BaseCanvas.screenHeight - 13, textWidth + 20, 12, false, 1);
            drawText(graphics, BaseCanvas.texts[rightLabel], BaseCanvas.screenWidth - textWidth - 20, BaseCanvas.screenHeight - 10, textWidth + 20, 0, 4);
        }
        setFont(0);
    }

    /**
     * Draws in this order: background when bgPending is set, content box, scroll arrows, title
     * bar, then soft keys. The box starts at topY + 2, is contentHeight - 8 high, and is limited
     * to screenWidth - 1 wide. iconType 4 places two arrows 16 pixels apart.
     */
    private void paintFrame(Graphics graphics) {
        if (bgPending) {
            paintBackground(graphics);
        }
        setFont(1);
        if (contentHeight > 0) {
            int clippedWidth = contentWidth >= BaseCanvas.screenWidth - 1 ? BaseCanvas.screenWidth - 1 : contentWidth;
            drawButton(graphics, centerX(clippedWidth), topY + 2, clippedWidth, contentHeight - 8, true);
        }
        if (iconType != 0) {
            if (iconType < 4) {
                drawArrow(centerX(12), topY + contentHeight - 16, iconType);
            } else {
                drawArrow(centerX(27), topY + contentHeight - 16, 2);
                drawArrow(centerX(27) + 16, topY + contentHeight - 16, 3);
            }
        }
        if (titleLabel != -1) {
            int labelWidth = measureText(BaseCanvas.texts[titleLabel]);
            int labelX = centerX(labelWidth);
            // On screens under 127 pixels high, the title bar sits 3 pixels higher so it takes
            // less space.
            int labelY = BaseCanvas.screenHeight < 127 ? -3 : 0;
            drawButton(graphics, labelX - 10, labelY, labelWidth + 20, 13, false, 1);
            drawText(graphics, BaseCanvas.texts[titleLabel], labelX, 4 + labelY, labelWidth, 0, 4);
        }
        paintSoftKeys(graphics);
        setFont(0);
    }

    /**
     * Draws a white panel with 5-pixel corner pieces from slot 5 and black edges. w and h place
     * the corners, so the outer size is w + 5 by h + 5.
     */
    private static void drawPanel(Graphics graphics, int startX, int startY, int w, int h) {
        BaseCanvas.drawOnFrame(startX, startY, 73, 0, 5, 5, 0, 5);
        BaseCanvas.drawOnFrame(startX + w, startY, 81, 0, 5, 5, 0, 5);
        BaseCanvas.drawOnFrame(startX, startY + h, 73, 8, 5, 5, 0, 5);
        BaseCanvas.drawOnFrame(startX + w, startY + h, 81, 8, 5, 5, 0, 5);
        BaseCanvas.resetGraphics(graphics);
        graphics.setColor(255, 255, 255);
        graphics.fillRect(startX + 5, startY, w - 5, h + 5);
        graphics.fillRect(startX, startY + 5, 5, h - 5);
        graphics.fillRect(startX + w, startY + 5, 5, h - 5);
        graphics.setColor(0, 0, 0);
        graphics.drawLine(startX + 5, startY, startX + w, startY);
        graphics.drawLine(startX + 5, startY + h + 5, startX + w, startY + h + 5);
        graphics.drawLine(startX, startY + 5, startX, startY + h);
        graphics.drawLine(startX + 5 + w, startY + 5, startX + 5 + w, startY + h);
    }

    /**
     * Draws with skin 0; the active (filled) style ignores the skin.
     */
    private void drawButton(Graphics graphics, int x, int y, int width, int height, boolean active) {
        drawButton(graphics, x, y, width, height, active, 0);
    }

    /**
     * Inactive skin 0 is a framed box: it grows by 7 pixels left, 4 up, 8 wider and 13 taller,
     * gets a fill, four 15-pixel corners and tiled edges. Skin 1 is a single 17-pixel bar made of
     * end caps and 6-pixel middle pieces. Active draws a two-tone filled bevel with two outlines.
     */
    private static void drawButton(Graphics graphics, int x, int y, int width, int height, boolean active, int skin) {
        if (!active) {
            if (skin == 0) {
                x -= 7;
                width += 8;
                y -= 4;
                height += 13;
                BaseCanvas.resetGraphics(graphics);
                graphics.setColor(235, 209, 181);
                graphics.fillRect(x + 12, y + 9, width - 19, height - 23);
                BaseCanvas.drawOnFrame(x, y, 0, 55, 15, 15, 0, 5);
                BaseCanvas.drawOnFrame(x + width - 15, y, 15, 55, 15, 15, 0, 5);
                BaseCanvas.drawOnFrame(x, y + height - 15, 0, 70, 15, 15, 0, 5);
                BaseCanvas.drawOnFrame(x + width - 15, y + height - 15, 15, 70, 15, 15, 0, 5);
                // left and right edges, the last piece is clipped to fit
                int rowY = y + 15;
                int drawStep = 7;
                while (drawStep > 6) {
                    drawStep = rowY + 7 < y + height - 15 ? 7 : y + height - 15 - rowY;
                    BaseCanvas.drawOnFrame(x, rowY, 0, 64, 12, drawStep, 0, 5);
                    BaseCanvas.drawOnFrame(x + width - 7, rowY, 23, 64, 7, drawStep, 0, 5);
                    rowY += 7;
                }
                // top and bottom edges
                int colX = x + 15;
                int spanStep = 10;
                while (spanStep > 9) {
                    spanStep = colX + 10 < x + width - 15 ? 10 : x + width - 15 - colX;
                    BaseCanvas.drawOnFrame(colX, y + 4, 12, 59, spanStep, 5, 0, 5);
                    BaseCanvas.drawOnFrame(colX, y + height - 14, 11, 71, spanStep, 11, 0, 5);
                    colX += 10;
                }
            } else {
                x -= 2;
                width += 4;
                BaseCanvas.drawOnFrame(x, y, 90, 0, 15, 17, 0, 5);
                BaseCanvas.drawOnFrame(x + width - 15, y, 90, 17, 15, 17, 0, 5);
                // The bar's middle is tiled the same way in 6-pixel pieces between the two
                // 15-pixel caps.
                int colX = x + 15;
                int drawStep = 6;
                while (drawStep > 5) {
                    drawStep = colX + 6 < x + width - 15 ? 6 : x + width - 15 - colX;
                    BaseCanvas.drawOnFrame(colX, y, 105, 0, drawStep, 17, 0, 5);
                    colX += 6;
                }
            }
        } else {
            height += 2;
            x += 2;
            width -= 4;
            BaseCanvas.resetGraphics(graphics);
            graphics.setColor(190, 156, 116);
            graphics.fillRect(x + 1, y + 1, width - 1, height - 1);
            graphics.setColor(235, 209, 181);
            graphics.fillRect(x + 3, y + 3, width - 5, height - 5);
            graphics.setColor(115, 78, 38);
            graphics.drawRect(x, y, width, height);
            graphics.drawRect(x + 2, y + 2, width - 4, height - 4);
        }
    }

    /**
     * A null text draws nothing, and a trailing '~' forces the highlight on. Without arrows the
     * row is the box width minus 14, centered. With arrows it is just the text width, with arrows
     * 14 pixels left and 6 pixels right of it. The highlight is 2 pixels taller than the text
     * height.
     */
    private void drawLabel(Graphics graphics, int y, String text, boolean active, boolean withArrows) {
        if (text == null) {
            return;
        }
        if (text.charAt(text.length() - 1) == '~') {
            active = true;
        }
        int width = contentWidth > BaseCanvas.screenWidth ? BaseCanvas.screenWidth : contentWidth;
        int w;
        int startX;
        startX = centerX(w = !withArrows ? width - 14 : measureText(text));
        int heightText = withArrows ? 12 : super.textMode == 0 ? 11 : super.textMode == 2 ? 11 : 8;
        if (active) {
            BaseCanvas.resetGraphics(graphics);
            graphics.setColor(13938570);
            if (withArrows) {
                graphics.fillRect(startX - 7, y - 1, w + 13, heightText + 2);
            } else {
                graphics.fillRect(startX, y - 1, w, heightText + 2);
            }
        }
        if (withArrows) {
            drawArrow(startX - 6 - 8, y, 0);
            drawArrow(startX + w + 6, y, 1);
        }
        drawText(graphics, text, startX, y, w, heightText, 12);
    }

    /**
     * Fills a checkerboard of 40-pixel squares in two oranges, with two extra squares each way so
     * the shifted grid still covers the screen. The shift is bgOffset / 100 * 2 with integer
     * division, so 250 gives 4 pixels.
     */
    private static void paintBackground(Graphics graphics) {
        int widthTiles = BaseCanvas.screenWidth / 40 + 2;
        int heightTiles = BaseCanvas.screenHeight / 40 + 2;
        int scroll = bgOffset / 100 * 2;
        for (int y = 0; y < heightTiles; y++) {
            for (int x = 0; x < widthTiles; x++) {
                if ((y & 1) == (x & 1)) {
                    graphics.setColor(255, 188, 97);
                } else {
                    graphics.setColor(255, 158, 38);
                }
                graphics.fillRect(x * 40 - scroll, y * 40 - scroll, 40, 40);
            }
        }
    }

    /**
     * Draws one of four arrow pieces from slot 5: 0 and 1 are 8 by 12 and are placed at the sides
     * of labels, while 2 and 3 are 12 by 8 and are placed above and below. Any other value draws
     * nothing.
     */
    private static void drawArrow(int startX, int startY, int pos) {
        switch (pos) {
            case 0:
                BaseCanvas.drawOnFrame(startX, startY, 46, 0, 8, 12, 0, 5);
                break;
            case 1:
                BaseCanvas.drawOnFrame(startX, startY, 53, 0, 8, 12, 0, 5);
                break;
            case 2:
                BaseCanvas.drawOnFrame(startX, startY, 61, 0, 12, 8, 0, 5);
                break;
            case 3:
                BaseCanvas.drawOnFrame(startX, startY, 61, 7, 12, 8, 0, 5);
                break;
        }
    }
}
