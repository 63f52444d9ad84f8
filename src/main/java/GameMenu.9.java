/*
 * Runs the game's menu, ranking and result screens, plays music through a javax.microedition.media
 * Player, and builds scaled copies of sprite frames. Everything is static shared state: the screen
 * methods read and advance counters such as elapsedFrames, hitCounter and pageIndex each frame,
 * and they end by calling changeState or setScreenStateWithValue. Music runs from raw bytes in
 * trackData, so loadTracks must fill that array before startTrack can play anything. musicPlayer,
 * currentTrack and trackStartTime together describe the active track, and soundEnabled gates every
 * playback call. The ranking list reads its rows from ballArray, and the ring helpers measure
 * distances between controlPoints entries.
 */
import java.io.ByteArrayInputStream;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * All fields and methods are static, so every screen reads and writes the same variables across
 * frames.
 */
public final class GameMenu extends GameCanvas {
    public static final int[] slotMap = {0, 1, 2, 94, 3, 4, 5, 6};
    /**
     * drawMainMenu builds its first two rows from these string ids and passes choiceIds.length to
     * navigateMenu as the entry count.
     */
    public static final int[] choiceIds;
    public static final int[] valueTable;
    public static int[] auxValues;
    public static boolean stateFlag;
    public static int gameState;
    public static boolean labelsDirty;
    public static boolean clipEnabled;
    public static long elapsedFrames;
    public static int stateStep;
    public static int arrowFrame;
    public static int selectedIndex;
    /**
     * Element 0 holds the options-menu row under the cursor.
     */
    public static int[] menuCursor;
    public static int entryCount;
    public static boolean audioReady;
    public static byte[] saveData;
    public static int scrollOffset;
    public static int targetValue;
    public static int difficulty;
    public static StringBuffer logBuffer;
    public static int[][] pathTable;
    public static int[][] pointTable;
    public static boolean bonusLocked;
    public static boolean dataLoaded;
    public static int cellSize;
    public static boolean mirrored;
    public static boolean soundEnabled;
    /**
     * drawRankScreen tests element 6, and sortRanks reads one value per levelOrder slot starting
     * at element 8.
     */
    public static int[] clockValues;
    /**
     * Holds indices 0..length-1, which sortRanks reorders.
     */
    public static int[] levelOrder;
    public static int layoutMode;
    public static TextLabel[] effectSprites;
    public static TextLabel[] altSprites;
    public static short[] decodeBuffer;
    /**
     * frameOffsets, frameImages and frameWidths each receive one entry per buildFrames call, at
     * its count argument.
     */
    public static byte[][] frameOffsets;
    public static short[][][] frameImages;
    public static int[][] frameWidths;
    public static int[][] offsetTable;
    public static int markerCount;
    public static TextLabel[] uiSprites;
    public static int fadeStep;
    public static boolean blockInput;
    public static boolean hasSkippedBest;
    public static int originX;
    public static int originY;
    public static int viewWidth;
    public static int viewHeight;
    public static int scrollX;
    public static int scrollY;
    public static int cursorX;
    public static int cursorY;
    public static int tickValue;
    public static int ringSize;
    public static byte[] flagBytes;
    public static int[][] controlPoints;
    public static int activeBank;
    public static Racer player;
    /**
     * The ranking screen compares rows to player by reference to pick the highlight.
     */
    public static Racer[] ballArray;
    /**
     * A value of -1 makes the ranking screen leave to state 10 instead of 601; any other value is
     * also drawn as a sprite index on the result screen.
     */
    public static int currentRank;
    /**
     * Index of the last ranking row drawn; it is capped at 13, so the list has 14 rows.
     */
    public static int hitCounter;
    public static Player musicPlayer;
    /**
     * Raw audio bytes per track; an entry stays null if reading it failed, and startTrack skips
     * such tracks.
     */
    public static byte[][] trackData;
    /**
     * -1 means no track is held; startTrack sets it and releasePlayer clears it.
     */
    public static int currentTrack;
    /**
     * Time in milliseconds when the current track started, or 0 after releasePlayer;
     * isTrackPlayingFor measures the track's age from it.
     */
    public static long trackStartTime;
    /**
     * Ranking page shown, 0 to 2, with six rows per page.
     */
    public static int pageIndex;
    /**
     * Becomes true once all 14 ranking rows are revealed; only then do paging and confirm work.
     */
    public static boolean rankingRevealed;
    public static boolean hasNetwork;

    // Builds scaled copies of one sprite frame for each of levelTotal zoom levels
    private static void buildFrames(int count, int spriteIndex, int frameIndex, int[] widths, boolean isTerrain, int levelTotal) {
        TextLabel sprite = isTerrain ? altSprites[spriteIndex] : effectSprites[spriteIndex];

        int bounds[] = new int[4];
        // bounds receives left, top, right and bottom; subtracting left and top later shifts
        // module coordinates so the buffer starts at 0,0.
        sprite.getBox(bounds, frameIndex, 0, 0, 0);
        int offsetX = bounds[0];
        int offsetY = bounds[1];
        int spriteWidth = bounds[2] - bounds[0];
        int spriteHeight = bounds[3] - bounds[1];
        byte pixels[] = new byte[spriteWidth * spriteHeight];

        // A frame's modules are stored one after another from frameModuleStart, and moduleOffset
        // moves one step per module.
        byte moduleCount = sprite.glyphs.frameModuleCount[frameIndex];
        int moduleOffset = sprite.glyphs.frameModuleStart[frameIndex];

        for (int module = 0; module < moduleCount; ++module) {
            byte transform = sprite.glyphs.frameModuleTransforms[moduleOffset];
            int startX = sprite.glyphs.frameModuleX[moduleOffset] - offsetX;
            int startY = sprite.glyphs.frameModuleY[moduleOffset] - offsetY;
            byte modulePixel = sprite.glyphs.framePixels[moduleOffset];
            short moduleWidth = sprite.glyphs.framePixelWidths[transform];
            short moduleHeight = sprite.glyphs.framePixelHeights[transform];
            // Bit 0 of the module byte mirrors the module horizontally and bit 1 mirrors it
            // vertically.
            boolean flipX = (modulePixel & 1) != 0;
            boolean flipY = (modulePixel & 2) != 0;
            // The copy loops below read this module's pixels from TextRenderer.tempBytes starting
            // at index 0, so the buffer must hold them by this point.
            if (sprite.glyphs.framePixelRle != null) {
                sprite.glyphs.decodeFramePixels(transform);
            }
            // Only before the first module is the whole buffer filled with the background index: 0
            // when framePixelTransparent is set, otherwise framePixelTransparentIndex.
            if (module == 0) {
                byte markerIndex = sprite.glyphs.framePixelTransparent ? 0 : sprite.glyphs.framePixelTransparentIndex;
                for (int i = 0; i < pixels.length; ++i) {
                    pixels[i] = markerIndex;
                }
            }
            int readIndex = 0;
            int loopStart;
            int direction;
            int loopEnd;
            // For a vertical flip, rows are walked from moduleHeight-1 down to -1 exclusive, with
            // direction and loopEnd both -1. Source rows are still read in order, so they land
            // bottom-up.
            if (flipY) {
                loopStart = moduleHeight - 1;
                direction = 1 - 2;
                loopEnd = direction;
            } else {
                loopStart = 0;
                direction = 1;
                loopEnd = moduleHeight;
            }
            for (int row = loopStart; row != loopEnd; row += direction) {
                byte pixel;
                // Destination offset of the row's left edge; for example, spriteWidth 20, startX
                // 3, startY 2 and row 0 give 43.
                int baseIndex = (startX + spriteWidth * (row + startY));
                if (!flipX) {
                    for (int col = moduleWidth; col > 0; col--) {
                        // Transparent source pixels are skipped, so modules drawn earlier show
                        // through.
                        if (!sprite.glyphs.framePixelTransparent || sprite.glyphs.framePixelTransparentIndex != TextRenderer.tempBytes[readIndex]) {
                            pixels[(baseIndex)] = TextRenderer.tempBytes[readIndex];
                        }
                        ++baseIndex;

                        ++readIndex;
                    }
                } else {
                    // readIndex jumps to the row's last pixel and is read backwards by col. For a
                    // width of 4 starting at 0 it reads 3, 2, 1, 0, and the increment after the
                    // loop leaves it at 4, the next row's start.
                    readIndex += moduleWidth - 1;
                    for (int col = 0; col < moduleWidth; col++) {
                        pixel = TextRenderer.tempBytes[readIndex - col];
                        if (!sprite.glyphs.framePixelTransparent || sprite.glyphs.framePixelTransparentIndex != pixel) {
                            pixels[(baseIndex)] = pixel;
                        }
                        ++baseIndex;
                    }
                    ++readIndex;
                }
            }
            ++moduleOffset;
        }
        // Holds the scaled offsetX and offsetY for each level at 2*level and 2*level+1, truncated
        // to bytes.
        byte levelOffsets[] = new byte[2 * levelTotal];
        short levelImages[][] = new short[levelTotal][];
        int levelWidths[] = new int[levelTotal];
        for (int level = 0; level < levelTotal; ++level) {
            // scale grows linearly with level, and the last level (level+1 == levelTotal) gets
            // scaleValue(1); for levelTotal 4, the levels get 1/4, 2/4, 3/4 and 4/4 of it.
            int scale = GameCanvas.scaleValue(level + 1) / levelTotal;
            int scaledWidth = GameCanvas.scaleToInt((spriteWidth * scale));
            int scaledHeight = GameCanvas.scaleToInt((spriteHeight * scale));
            // tempBytes is reused as the scratch area for the scaled image, so each level must fit
            // in it; the check runs before the clamp to 1.
            GameCanvas.checkCondition(scaledWidth * scaledHeight <= TextRenderer.tempBytes.length, ("ERROR: FrameW x FrameH  > temp_byte.length (" + scaledWidth + " x " + scaledHeight + " = " + (scaledWidth * scaledHeight) + " > " + TextRenderer.tempBytes.length + ") !!!"));
            // A level that would shrink to nothing still becomes one pixel wide or high, so
            // decodePalette always gets at least one pixel.
            if (scaledWidth < 1) {
                scaledWidth = 1;
            }
            if (scaledHeight < 1) {
                scaledHeight = 1;
            }
            levelOffsets[(level << 1)] = (byte) GameCanvas.scaleToInt((scale * offsetX));
            levelOffsets[(1 + (level << 1))] = (byte) GameCanvas.scaleToInt((offsetY * scale));
            for (int destY = 0; destY < scaledHeight; ++destY) {
                for (int destX = 0; destX < scaledWidth; ++destX) {
                    // Each destination pixel is measured from the scaled centre, divided by scale
                    // and added to the source centre, which maps the two images centre to centre.
                    int relX = destX - (scaledWidth >> 1);
                    int sourceX = GameCanvas.scaleValue(relX) / scale + (spriteWidth >> 1);
                    int sourceY = GameCanvas.scaleValue(destY - (scaledHeight >> 1)) / scale + (spriteHeight >> 1);
                    if (sourceX < 0) {
                        sourceX = 0;
                    }
                    if (sourceX >= spriteWidth) {
                        // Adding 0xFFFFFFFF to an int subtracts 1, so out-of-range coordinates
                        // clamp to the last column or row.
                        sourceX = spriteWidth + (0xFFFFFFFF);
                    }
                    if (sourceY < 0) {
                        sourceY = 0;
                    }
                    if (sourceY >= spriteHeight) {
                        sourceY = spriteHeight + (0xFFFFFFFF);
                    }
                    byte pixelValue = pixels[sourceX + sourceY * spriteWidth];
                    int destIndex = destX + destY * scaledWidth;
                    TextRenderer.tempBytes[destIndex] = pixelValue;
                }
            }
            // The scaled width is stored beside each decoded level because the level's pixel data
            // alone does not carry it.
            levelImages[level] = sprite.glyphs.decodePalette(sprite.getLength(), TextRenderer.tempBytes, scaledWidth, scaledHeight);
            levelWidths[level] = scaledWidth;
        }

        // All three tables must already be allocated with a slot at count.
        frameWidths[count] = levelWidths;
        frameImages[count] = levelImages;
        frameOffsets[count] = levelOffsets;
    }

    /**
     * Stops and closes the player before dropping every track's bytes.
     */
    private static void clearTrackData() {
        stopMusic();
        for (int i = 0; i < trackData.length; i++) {
            trackData[i] = null;
        }

    }

    /**
     * Stops the player only if it is running, then closes it and drops the reference. An exception
     * is swallowed and leaves musicPlayer set.
     */
    public static void stopMusic() {
        if (musicPlayer != null) {
            try {
                if (musicPlayer.getState() == Player.STARTED) {
                    musicPlayer.stop();
                }
                musicPlayer.close();
                musicPlayer = null;
            } catch (Exception ex) {
            }
        }
    }

    /**
     * A negative age tells isTrackPlayingFor to check the player state instead of elapsed time.
     */
    private static boolean isPlaying(int track) {
        return isTrackPlayingFor(track, -1L);
    }

    /**
     * With ageMs > 0, the answer is whether track started less than ageMs ago, timed from
     * trackStartTime; otherwise it is whether the player is STARTED. It is false whenever audio is off,
     * the track is outside 0..13, or it is not the current track.
     */
    private static boolean isTrackPlayingFor(int track, long ageMs) {
        if (!soundEnabled) {
            return false;
        }
        if (track >= 0 && track < 14) {
            if (musicPlayer != null && track == currentTrack) {
                boolean active = trackStartTime > 0L && System.currentTimeMillis() - trackStartTime < ageMs;
                return ageMs > 0L ? active : (musicPlayer.getState() == Player.STARTED) ? true : false;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Opens bank "/5" before reading and closes it afterwards. A track that fails to read is left
     * null rather than stopping the loop.
     */
    private static void loadTracks() {
        clearTrackData();
        GameCanvas.openBank("/5");
        for (int i = 0; i < trackData.length; i++) {
            try {
                trackData[i] = GameCanvas.readTrack(i);
            } catch (Exception ex) {
            }
        }
        GameCanvas.closeBank();
    }

    public static void playTrack(int track) {
        startTrack(track, 1);
    }

    /**
     * repeat is passed to setLoopCount, where -1 loops without end and 1 plays once. Calls return
     * early while the same track is already running, and also while track 10 is running, whatever
     * track is asked for.
     */
    private static void startTrack(int track, int repeat) {
        if (!soundEnabled) {
            return;
        }
        if (track < 0 || track >= 14 || trackData == null || trackData[track] == null) {
            return;
        }
        if (currentTrack == track && currentTrack != -1 && musicPlayer != null && musicPlayer.getState() == Player.STARTED) {
            return;
        }
        if (currentTrack == 10 && musicPlayer != null && musicPlayer.getState() == Player.STARTED) {
            return;
        }
        try {
            // changed must be computed before releasePlayer, because releasePlayer resets
            // currentTrack to -1. A player closed by stopMusic also counts as changed.
            boolean changed = (currentTrack != track || currentTrack == -1 || musicPlayer == null);

            releasePlayer();
            currentTrack = track;

            // The player is only rebuilt for a different track; the same track restarts its
            // existing player from the deallocated state through prefetch.
            if (changed) {
                stopMusic();
            }

            if (changed) {
                ByteArrayInputStream stream = new ByteArrayInputStream(trackData[track]);
                if (track < 0) {
                    musicPlayer = Manager.createPlayer(stream, "audio/wav");
                    musicPlayer.realize();
                } else {
                    musicPlayer = Manager.createPlayer(stream, "audio/midi");
                    musicPlayer.realize();
                }
            }

            musicPlayer.prefetch();
            VolumeControl volume = (VolumeControl) ((Controllable) musicPlayer).getControl("VolumeControl");
            // Track 4 plays at level 100; every other track plays at 60.
            if (track == 4) {
                volume.setLevel(100);
            } else {
                volume.setLevel(60);
            }
            musicPlayer.setLoopCount(repeat);
            musicPlayer.start();
            // trackStartTime records the time after a 50 ms pause, and isTrackPlayingFor measures the
            // track's age from it.
            Thread.sleep(50L);
            trackStartTime = System.currentTimeMillis();
        } catch (Exception ex) {
        }
    }

    /**
     * After stop the player is PREFETCHED, so deallocate frees its resources but keeps it for a
     * later restart. currentTrack and trackStartTime are only reset if no exception occurs.
     */
    public static void releasePlayer() {
        if (currentTrack == -1 || musicPlayer == null) {
            return;
        }
        try {
            if (musicPlayer.getState() == Player.STARTED) {
                musicPlayer.stop();
            }
            if (musicPlayer.getState() == Player.PREFETCHED) {
                musicPlayer.deallocate();
            }
            currentTrack = -1;
            trackStartTime = 0L;
        } catch (Exception ex) {
        }
    }

    // Value shown beside each row of the ranking list
    private static int rowLimit(int row) {
        // Rows 0, 1 and 2 give 20, 16 and 13; from row 3 on the value is 15-row, so row 3 gives 12
        // and row 13 gives 2.
        switch (row) {
            case 0: {
                return 20;
            }
            case 1: {
                return 16;
            }
            case 2: {
                return 13;
            }
            default: {
                return 15 - row;
            }
        }
    }

    /**
     * Exchange sort, largest first: an entry moves forward only when its value is strictly
     * greater. For values {5, 9, 7} at clockValues[8..10], levelOrder ends as {1, 2, 0}.
     */
    private static void sortRanks() {
        int size = levelOrder.length;

        for (int init = 0; init < size; ++init) {
            levelOrder[init] = init;
        }

        for (int outer = 0; outer < size; ++outer) {
            for (int inner = outer + 1; inner < size; ++inner) {
                if (clockValues[8 + levelOrder[inner]] > clockValues[8 + levelOrder[outer]]) {
                    int temp = levelOrder[inner];

                    levelOrder[inner] = levelOrder[outer];
                    levelOrder[outer] = temp;
                }
            }
        }

    }

    // Ranking list: rows are revealed one by one, then paged six rows at a time
    private static void drawRankScreen() {
        int listHeight = 43;
        int rowHeight = 17;
        // A full redraw happens on the first frame or whenever clipEnabled is set; track 9 is
        // started with -1, so it loops.
        if (elapsedFrames == 1L || clipEnabled) {
            startTrack(9, -1);
            GameCanvas.graphics.setColor(0);
            fillRect(0, 0, 208, 208);
            drawFooter(6);
            if (difficulty == 0) {
                uiSprites[1].setItem(2);
                drawSprite(65, 1, 104, 12, 17);
                drawSprite(63, 1, 87, 35, 20);
                drawSprite(64, 1, 4, 35, 20);
                drawSprite(66, 1, 208, 35, 24);
            } else {
                uiSprites[1].setItem(2);
                drawSprite(65, 1, 104, 12, 17);
                drawSprite(63, 1, 12, 35, 20);
                drawSprite(64, 1, 122, 35, 20);
            }
            // The reveal state is reset only on the first frame.
            if (elapsedFrames == 1L) {
                rankingRevealed = false;
                pageIndex = 0;
                hitCounter = 0;
            }
        }

        // Rows start at y 59, the same top edge the list area is cleared from.
        listHeight += 16;
        uiSprites[1].setItem(0);
        if (hitCounter >= pageIndex * 6) {
            GameCanvas.graphics.setColor(0);
            fillRect(0, 59, 208, 149);
        }

        // Rows are drawn from the current page's first row up to hitCounter. During the reveal,
        // rows accumulate on the page; after paging, hitCounter is the page's last row.
        for (int row = pageIndex * 6; row <= hitCounter; ++row) {
            if (ballArray[row] == player) {
                uiSprites[1].setItem(2);
            } else {
                uiSprites[1].setItem(1);
            }
            if (difficulty == 0) {
                drawNumberAt(GameCanvas.graphics, 1, ballArray[row].gridPos + 1, 18, listHeight, 24);
                drawIconByType(ballArray[row].gridPos + 1, 20, listHeight);
                drawSprite(ballArray[row].teamId + 36, 1, 80, listHeight, 20);
                uiSprites[1].setItem(2);
                // The rowLimit column is drawn only in the difficulty 0 layout.
                drawNumberAt(GameCanvas.graphics, 1, rowLimit(row), 208, listHeight, 24);
            } else {
                drawNumberAt(GameCanvas.graphics, 1, ballArray[row].gridPos + 1, 142, listHeight, 24);
                drawIconByType(ballArray[row].gridPos + 1, 144, listHeight);
                drawSprite(ballArray[row].teamId + 36, 1, 12, listHeight, 20);
            }
            listHeight += rowHeight;
        }
        // Until the reveal finishes, every seventh frame goes to the else branch and reveals one
        // more row; all other frames only redraw.
        if ((rankingRevealed || elapsedFrames % 7L != 0L || hitCounter >= 13)) {
            if (rankingRevealed) {
                drawTabs(2);
                int arrowCount = effectSprites[0].measureChar(0);
                if (GameCanvas.frameCounter % 4 == 0) {
                    arrowFrame = (arrowFrame + 1) % arrowCount;
                }
                effectSprites[0].draw(GameCanvas.graphics, 2, arrowFrame, 0, 0, 0);
                if (GameCanvas.isKeyDown(1)) {
                    --pageIndex;
                } else if (GameCanvas.isKeyDown(2)) {
                    ++pageIndex;
                }

                // Adding 3 before the modulo wraps page -1 to 2 and page 3 to 0.
                pageIndex = (pageIndex + 3) % 3;
                // Page 2 would end at row 17, so hitCounter is capped at 13.
                hitCounter = (pageIndex + 1) * 6 - 1;
                if (hitCounter >= 14) {
                    hitCounter = 13;
                }

                // On confirm, changeState is picked by currentRank, and then gameState is set for
                // the screen that follows. With difficulty 0 and clockValues[6] equal to 6,
                // gameState becomes 602 and the method returns at once.
                if (GameCanvas.isKeyDown(18)) {
                    if (currentRank != -1) {
                        changeState(601);
                    } else {
                        changeState(10);
                    }
                    if (difficulty == 0) {
                        if (clockValues[6] == 6) {
                            if (currentRank == -1) {
                                changeState(602);
                            }

                            gameState = 602;
                            return;
                        }
                        gameState = 60;
                    } else {
                        gameState = 14;
                    }
                }
            }
        } else {
            // Crossing a multiple of six moves to the next page; for example, hitCounter going
            // from 5 to 6 sets pageIndex to 1.
            ++hitCounter;

            pageIndex = hitCounter / 6;
            rankingRevealed = (hitCounter == 13);
        }
    }

    // Shows the rank reached by the player; any key moves on
    private static void drawResultScreen() {
        GameCanvas.graphics.setColor(0);
        fillRect(0, 0, 208, 208);
        uiSprites[1].setItem(2);
        drawSprite(62, 1, 104, 40, 17);
        uiSprites[1].setItem(1);
        // Ranks below 36 show string 51 and others show string 54; currentRank is also used
        // directly as the sprite index below.
        if (currentRank < 36) {
            drawTextCentered(GameCanvas.getString(51), 1, 104, 80, 17);
        } else {
            drawTextCentered(GameCanvas.getString(54), 1, 104, 80, 17);
        }
        uiSprites[1].setItem(2);
        drawSprite(currentRank, 1, 104, 150, 17);
        uiSprites[1].setItem(1);
        // The prompt blinks: it is drawn only in the second half of each 2000-tick period.
        if ((GameCanvas.tickCount % 2000) > 1000) {
            drawTextCentered(GameCanvas.getString(67), 1, 104, 178, 17);
        }
        if (GameCanvas.getPressedKey() != -1) {
            GameCanvas.graphics.setColor(0);
            fillRect(0, 0, 208, 208);
            // A gameState of 602, set by the ranking screen, goes on to state 602; any other value
            // is passed as the value for state 10.
            if (gameState == 602) {
                changeState(602);
                return;
            }
            setScreenStateWithValue(10, gameState);
        }

    }

    // Shows one of two messages depending on bonusLocked; any key moves on
    private static void drawOptionScreen() {
        GameCanvas.graphics.setColor(0);
        fillRect(0, 0, 208, 208);
        if (bonusLocked) {
            uiSprites[1].setItem(2);
            drawSprite(62, 1, 104, 20, 17);
            uiSprites[1].setItem(1);
            drawSprite(52, 1, 104, 60, 17);
        } else {
            uiSprites[1].setItem(1);
            drawSprite(72, 1, 104, 60, 17);
        }
        if ((GameCanvas.tickCount % 2000) > 1000) {
            drawTextCentered(GameCanvas.getString(67), 1, 104, 178, 17);
        }
        // Any key returns to state 10 with value 18.
        if (GameCanvas.getPressedKey() != -1) {
            GameCanvas.graphics.setColor(0);
            fillRect(0, 0, 208, 208);
            setScreenStateWithValue(10, 18);
        }

    }

    // Allocates sprite tables and buffers, loads the text bank and sets default state values
    private static void initGame() throws Exception {
        hasNetwork = true;
        hasSkippedBest = false;
        fadeStep = 0;
        blockInput = false;
        bonusLocked = false;
        dataLoaded = true;
        effectSprites = new TextLabel[26];
        altSprites = new TextLabel[0];
        uiSprites = new TextLabel[3];
        decodeBuffer = new short[7448];

        // TextRenderer.tempShorts and decodeBuffer refer to the same array afterwards.
        TextRenderer.tempShorts = decodeBuffer;
        mirrored = true;
        saveData = new byte[3];
        audioReady = true;

        GameCanvas.loadAsset("/TEXT", 1);
        // soundEnabled starts false, so no music plays until it is switched on in the options menu.
        soundEnabled = false;

        resetSave();
        loadAssets();
    }

    private static void drawLabelAt(int label, int x, int y, int frame, int wrapWidth) {
        drawTextureTile(label, frame, x, y, wrapWidth);
    }

    /**
     * Unloads the active bank and bank 14, then drops the shared Racer frame data.
     */
    private static void dispose() {
        unloadBank(activeBank);
        unloadBank(14);
        Racer.sharedFrames = null;
        Racer.sharedCache = null;
    }

    /**
     * Slope between two control points: the y difference is passed through shiftScaled and divided
     * by the wrapped x difference. Equal wrapped x values throw ArithmeticException.
     */
    private static int scoreRatio(int carA, int carB) {
        int ya = controlPoints[carA][1];
        int xa = controlPoints[carA][0];
        int yb = controlPoints[carB][1];
        int xb = controlPoints[carB][0];
        return shiftScaled(yb - ya, 0, 10) / rankGap(xb, xa);
    }

    // Scaled reciprocal of the wrapped x distance between two control points
    private static int pointRatio(int startX, int endX) {
        // Both arguments are indices into controlPoints, not coordinates.
        return GameCanvas.scaleValue(255) / rankGap(controlPoints[endX][0], controlPoints[startX][0]);
    }

    // Runs the selected menu item when a confirm key is pressed
    private static boolean handleMenuInput(int itemIndex) {
        // Keys 5 and 18 both confirm; the argument is passed on as the item index, and
        // drawMainMenu passes the cursor row.
        if (GameCanvas.isKeyDown(5) || GameCanvas.isKeyDown(18)) {
            return activateMenuItem(itemIndex);
        }
        return false;
    }

    // Difference between two positions after wrapping around the ring
    private static int rankGap(int carA, int carB) {
        return wrapIndex(carA) - wrapIndex(carB);
    }

    // Positions in the upper half of the ring become negative offsets
    private static int wrapIndex(int pos) {
        // With ringSize 100, half is 50: position 40 stays 40, position 70 becomes -(50-20) = -30,
        // and position 100 becomes -50.
        int half = ringSize >> 1;
        if (pos >= half) {
            return -(half - pos % half);
        }
        return pos;
    }

    // Options menu: two toggles and a third entry, with cursor handling
    private static void drawMainMenu() {
        // labelsDirty resets the cursor to the first row once, then clears itself.
        if (labelsDirty) {
            menuCursor[0] = 0;
            labelsDirty = false;
        }
        if (logBuffer == null) {
            logBuffer = new StringBuffer();
        }
        GameCanvas.graphics.setColor(0);
        fillRect(0, 0, 208, 208);
        drawBackground();
        drawOverlay();
        drawTitle(3);
        // The highlight moves 25 pixels per row, matching the rows drawn at y 60, 85 and 110.
        effectSprites[2].drawRegion(GameCanvas.graphics, 2, 208 >> 1, 62 + menuCursor[0] * 25 - 4, 0);
        drawTabs(3);
        // The buffer is reused each frame and emptied before each row is built.
        logBuffer.delete(0, logBuffer.length());
        logBuffer.append(GameCanvas.getString(choiceIds[0]));
        // String 83 is appended when the flag is set and 84 otherwise; the second row adds a space
        // before it.
        logBuffer.append(GameCanvas.getString(soundEnabled ? 83 : 84));
        uiSprites[0].setItem(menuCursor[0] == 0 ? 1 : 0);
        drawTextAt(logBuffer.toString(), 0, 208 >> 1, 60, 17);
        logBuffer.delete(0, logBuffer.length());
        logBuffer.append(GameCanvas.getString(choiceIds[1]));
        logBuffer.append(" ");
        logBuffer.append(GameCanvas.getString(mirrored ? 83 : 84));
        uiSprites[0].setItem(menuCursor[0] == 1 ? 1 : 0);
        drawTextAt(logBuffer.toString(), 0, 208 >> 1, 85, 17);
        uiSprites[0].setItem(menuCursor[0] == 2 ? 1 : 0);
        drawTextAt(GameCanvas.getString(78), 0, 208 >> 1, 110, 17);
        setTarget(cellSize, 28 + menuCursor[0] * 19);
        stepCursor();
        // Keys 3 and 4 both run the current row's action directly, without going through confirm.
        if (menuCursor[0] != 3) {
            if (GameCanvas.isKeyDown(3)) {
                activateMenuItem(menuCursor[0]);
            } else if (GameCanvas.isKeyDown(4)) {
                activateMenuItem(menuCursor[0]);
            }
        }
        // Key 19 leaves to state 14; otherwise a confirm is handled only when navigateMenu returns
        // true.
        if (GameCanvas.isKeyDown(19)) {
            changeState(14);
        } else if (navigateMenu(0, choiceIds.length, true, true)) {
            handleMenuInput(menuCursor[0]);
        }
    }

    // Runs the action of a menu entry: two toggles and a screen change
    private static boolean activateMenuItem(int i) {
        // soundEnabled is flipped before playTrack, so startTrack's guard already sees the new
        // value; switching it off releases the player. It always returns true, including for
        // unknown rows.
        switch (i) {
            case 0: {
                soundEnabled = !soundEnabled;
                if (soundEnabled) {
                    playTrack(3);
                } else {
                    releasePlayer();
                }
                break;
            }
            case 1: {
                mirrored = !mirrored;
                // The sound plays only when mirrored is switched on.
                if(mirrored)GameCanvas.playSound(1638);
                break;
            }
            case 2: {
                setScreenStateWithValue(61, 16);
                break;
            }
        }
        return true;
    }
}
