/*
 * Draws and advances one rhythm-dance screen. Each update() call adds a tick to the static
 * frameTime, and every 8 ticks make one beat. On tick 1 of a beat that carries a note in beatMap,
 * update() turns lastResult into one of four judgment flags, adjusts combo, the counters and
 * activeNotes, then sets lastResult back to -1. paint() reads the same frameTime, flags and
 * beatMap to draw the background, the arrow ring, the dancer sprite, the upcoming notes on eight
 * key positions, the judgment banner, the combo counter, the earned notes, the lives and any
 * message text. Every tick with frameTime % 8 == 0 clears the flags, so each banner lasts at most
 * seven ticks.
 */
package MILATRO;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class DanceScene {
    /**
     * Period of the arrow-ring animation. The four branches in paint index rows 64-phase,
     * phase-32, 32-phase and phase, which stay inside rows 0..16 only when the cycle is 64.
     */
    public int cycleLength = 64;
    public int pitch = 7;
    /**
     * Number of hitImages slots. A beatMap value n from 1 to 4 draws hitImages[n - 1].
     */
    public static int frameCount = 4;
    public int gridRows = 4;
    /**
     * How many beats, counting the current one, paint draws note markers for.
     */
    public int visibleSlots = 5;
    /**
     * Top-left origin that the arrow-ring offsets are added to.
     */
    public int boardX = 18;
    public int boardY = 36;
    public int[] lanePositions = {
            135, 130, 135, 135
    };
    public int originX = 20;
    public int originY = 37;
    /**
     * Top-left of the 30x31 flash clip drawn over the current beat's key, here 13 and 30.
     */
    public int hitX = originX - 7;
    public int hitY = originY - 7;
    /**
     * Added, together with the sprite's own offsets and a further (64, 96), to the dancer's draw
     * position.
     */
    public static int offsetX = -3;
    public static int offsetY = 36;
    /**
     * Start of the judgment banner. Its x moves right by indicatorStep each tick: goalX = -3 +
     * ((frameTime - 1) % 8) * 3, so -3 on tick 1 of a beat and 9 on tick 5.
     */
    public int indicatorX = -3;
    public int indicatorY = 22;
    /**
     * Overwritten in paint with the size of whichever banner image is shown.
     */
    public int imageWidth = 51;
    public int imageHeight = 30;
    public int indicatorStep = 3;
    public int bonusOffsetX = -3;
    public int baseline = 117;
    /**
     * Anchor point passed to drawCounter for the combo text.
     */
    public static int textX = 0;
    public static int textY = 0;
    /**
     * 24 screen positions for the earned-note icons. paint draws the first visibleNotes of them,
     * paired by index with noteY.
     */
    int[] noteX = {
            17, 11, 7, 5, 5, 7, 11, 17, 25, 34, 44, 55, 66, 77, 87, 96, 104, 110, 114, 116, 116, 114, 110, 106
    };
    int[] noteY = {
            117, 108, 98, 88, 77, 66, 56, 47, 39, 33, 29, 27, 27, 29, 33, 39, 47, 56, 66, 77, 88, 99, 109, 118
    };
    /**
     * 24 here. This caps both activeNotes and visibleNotes.
     */
    public int noteCount = noteX.length;
    /**
     * Set to 1 by a miss and cleared on tick 1 of every beat. While it is nonzero, paint takes
     * dancer frames from idleFrames.
     */
    public int animating;
    /**
     * activeNotes + 1, capped at noteCount. It is recomputed on every paint.
     */
    public int visibleNotes;
    static boolean keyHit;
    /**
     * Indexed [row][arrow piece]. The constructor fills rows 0..16 with eight values each.
     */
    public int[][] xOffsets;
    public int[][] yOffsets;
    /**
     * Source offsets into arrowImage for each of the eight arrow pieces, paired with shadowY.
     */
    public int[] shadowX = {
            0, 17, 32, 34, 25, 18, 13, 10

    };
    public int[] shadowY = {
            0, 0, 0, 13, 15, 16, 17, 18
    };
    /**
     * Side of the square clip for each arrow piece, shrinking from 17 to 3 pixels.
     */
    public int[] spriteWidths = {
            17, 15, 13, 11, 9, 7, 5, 3
    };
    /**
     * Text baseline for each messageId, looked up as textRows[messageId - 1].
     */
    private int[] textRows = {
            50, 50, 50, 60, 60, 60, 60, 60, 60, 60, 60, 60
    };
    // 8 つのキー位置の横座標
    private int[] keyX = {
            40, 67, 78, 67, 40, 12, 0, 12
    };
    // 8 つのキー位置の縦座標
    private int[] keyY = {
            0, 14, 41, 67, 79, 67, 41, 14
    };
    /**
     * Starts with four null slots.
     */
    public static byte[][] soundData;
    /**
     * One entry per beat of 8 ticks. A value above 0 marks a note drawn at key position index % 8,
     * and the value picks the hitImages entry.
     */
    public static byte[] beatMap;
    /**
     * Six ints per sprite id: source x, source y, width, height, then the x and y draw offsets,
     * read at id * 6 + 0..5.
     */
    public static int[] spriteRects;
    /**
     * Values 1 to 10 choose the overlay text in paint. 5, 6, 8 and all other values draw nothing.
     */
    public int messageId;
    public static int pressedKey;
    /**
     * Tick counter. frameTime / 8 is the beat index and frameTime % 8 the tick within it.
     */
    static long frameTime;
    static long totalTicks;
    /**
     * -1 means play is running. Any other value makes paint stop after the background, the dancer
     * and the key marks.
     */
    public static int gameState;
    public static Image background;
    public static Image[] dancerImages;
    public static Image[] hitImages;
    public static Image markImage;
    public static Image noteImage;
    public static Image spareImage;
    public static Image glowImage;
    public static Image flashImage;
    public static Image greatImage;
    public static Image goodImage;
    public static Image normalImage;
    public static Image missImage;
    public static Image arrowImage;
    public static Image cornerImage;
    public static Image lifeImage;
    /**
     * Dancer sprite ids for the miss animation, read at (frameTime % 8) / 2, so it needs at least
     * four entries.
     */
    public static byte[] idleFrames;
    /**
     * One dancer sprite id per two ticks. Its length also sets the song length: frameMap.length *
     * 2 ticks, or frameMap.length * 2 / 8 beats.
     */
    public static byte[] frameMap;
    private AppMOS app;
    /**
     * Judgment flags. update sets at most one of them per beat, and paint uses them to choose the
     * flash and the banner.
     */
    static boolean greatFlag = false;
    static boolean goodFlag = false;
    static boolean normalFlag = false;
    static boolean missFlag = false;
    static {
        soundData = (new byte[][]{
                null, null, null, null
        });
    }

    /**
     * Judgment code written elsewhere and read on tick 1 of a noted beat. Its default 0 and the
     * reset value -1 both count as a miss, so a beat with no new result is scored as missed.
     */
    static byte lastResult;

    /**
     * Called when frameTime % 8 == 0, which ends the display of the previous judgment.
     */
    public static void resetFlags() {
        normalFlag = missFlag = goodFlag = greatFlag = false;
    }

    /**
     * Grows by 2 per great and 1 per good, and drops to 0 on a miss.
     */
    public int combo;
    public int goodCount;
    public int greatCount;
    public int missCount;
    public int normalCount;
    /**
     * Notes earned so far, kept between 0 and noteCount.
     */
    public int activeNotes;
    public boolean finished;

    /**
     * Stores the midlet and allocates the four hitImages slots, which stay null here. It then
     * builds rows 0..16 of the arrow offset tables; rows 17..32 stay null, and paint never reaches
     * them. Each y value is written as n - 23, so the last column of every row is 0.
     */
    public DanceScene(AppMOS midlet) {
        app = midlet;
        Display.getDisplay(app);
        hitImages = new Image[frameCount];

        animating = 0;
        xOffsets = new int[33][];
        yOffsets = new int[33][];
        xOffsets[0] = (new int[]{
                0, 0, 0, 0, 0, 0, 0, 0
        });
        yOffsets[0] = (new int[]{
                (-16 - 23), (-10 - 23), (-3 - 23), (4 - 23), (10 - 23), (15 - 23), (19 - 23), (23 - 23)
        });
        xOffsets[1] = (new int[]{
                4, 3, 2, 2, 1, 1, 0, 0
        });
        yOffsets[1] = (new int[]{
                (-16 - 23), (-10 - 23), (-3 - 23), (4 - 23), (10 - 23), (15 - 23), (19 - 23), (23 - 23)
        });
        xOffsets[2] = (new int[]{
                8, 7, 5, 4, 3, 2, 1, 0
        });
        yOffsets[2] = (new int[]{
                (-16 - 23), (-10 - 23), (-3 - 23), (4 - 23), (10 - 23), (15 - 23), (19 - 23), (23 - 23)
        });
        xOffsets[3] = (new int[]{
                12, 10, 8, 6, 4, 2, 1, 0
        });
        yOffsets[3] = (new int[]{
                (-15 - 23), (-8 - 23), (-2 - 23), (5 - 23), (11 - 23), (16 - 23), (19 - 23), (23 - 23)
        });
        xOffsets[4] = (new int[]{
                15, 13, 10, 8, 5, 3, 2, 0
        });
        yOffsets[4] = (new int[]{
                (-13 - 23), (-7 - 23), (0 - 23), (6 - 23), (12 - 23), (16 - 23), (20 - 23), (23 - 23)
        });
        xOffsets[5] = (new int[]{
                18, 16, 12, 9, 6, 4, 2, 0
        });
        yOffsets[5] = (new int[]{
                (-11 - 23), (-6 - 23), (1 - 23), (8 - 23), (13 - 23), (17 - 23), (21 - 23), (23 - 23)
        });
        xOffsets[6] = (new int[]{
                21, 18, 13, 9, 6, 4, 2, 0
        });
        yOffsets[6] = (new int[]{
                (-9 - 23), (-5 - 23), (2 - 23), (9 - 23), (14 - 23), (17 - 23), (20 - 23), (23 - 23)
        });
        xOffsets[7] = (new int[]{
                25, 21, 16, 11, 8, 5, 2, 0
        });
        yOffsets[7] = (new int[]{
                (-7 - 23), (-3 - 23), (4 - 23), (10 - 23), (14 - 23), (18 - 23), (21 - 23), (23 - 23)
        });
        xOffsets[8] = (new int[]{
                27, 23, 17, 12, 8, 5, 2, 0
        });
        yOffsets[8] = (new int[]{
                (-5 - 23), (-1 - 23), (5 - 23), (11 - 23), (15 - 23), (18 - 23), (21 - 23), (23 - 23)
        });
        xOffsets[9] = (new int[]{
                30, 26, 19, 13, 9, 5, 2, 0
        });
        yOffsets[9] = (new int[]{
                (-2 - 23), (2 - 23), (7 - 23), (12 - 23), (15 - 23), (18 - 23), (21 - 23), (23 - 23)
        });
        xOffsets[10] = (new int[]{
                32, 28, 21, 14, 9, 6, 3, 0
        });
        yOffsets[10] = (new int[]{
                (2 - 23), (5 - 23), (10 - 23), (14 - 23), (17 - 23), (19 - 23), (21 - 23), (23 - 23)
        });
        xOffsets[11] = (new int[]{
                34, 29, 22, 15, 10, 6, 2, 0
        });
        yOffsets[11] = (new int[]{
                (5 - 23), (7 - 23), (11 - 23), (14 - 23), (17 - 23), (19 - 23), (21 - 23), (23 - 23)
        });
        xOffsets[12] = (new int[]{
                36, 30, 23, 17, 11, 7, 3, 0
        });
        yOffsets[12] = (new int[]{
                (8 - 23), (10 - 23), (13 - 23), (15 - 23), (18 - 23), (20 - 23), (21 - 23), (23 - 23)
        });
        xOffsets[13] = (new int[]{
                38, 31, 25, 18, 12, 7, 4, 0
        });
        yOffsets[13] = (new int[]{
                (11 - 23), (13 - 23), (15 - 23), (17 - 23), (19 - 23), (21 - 23), (22 - 23), (23 - 23)
        });
        xOffsets[14] = (new int[]{
                39, 33, 26, 19, 13, 8, 4, 0
        });
        yOffsets[14] = (new int[]{
                (15 - 23), (16 - 23), (18 - 23), (19 - 23), (20 - 23), (21 - 23), (22 - 23), (23 - 23)
        });
        xOffsets[15] = (new int[]{
                39, 33, 26, 19, 13, 8, 4, 0
        });
        yOffsets[15] = (new int[]{
                (19 - 23), (20 - 23), (21 - 23), (21 - 23), (22 - 23), (22 - 23), (23 - 23), (23 - 23)
        });
        xOffsets[16] = (new int[]{
                39, 33, 26, 19, 13, 8, 4, 0
        });
        yOffsets[16] = (new int[]{
                (23 - 23), (23 - 23), (23 - 23), (23 - 23), (23 - 23), (23 - 23), (23 - 23), (23 - 23)
        });
    }

    /**
     * Skips drawing while painting is suspended. It clips to the w x h target rectangle and shifts
     * the whole image by (px, py), so only that source sub-rectangle appears at (sx, sy). It then
     * restores the full-screen clip for the calls that follow.
     */
    void drawSprite(Graphics g, Image img, int sx, int sy, int px, int py, int w, int h) {
        if (DanceCanvas.skipPaint || AppMOS.paintSuspended) return;

        // (px, py) から w x h の部分画像を (sx, sy) に描く
        g.setClip(sx, sy, w, h);
        g.drawImage(img, sx - px, sy - py, Graphics.LEFT | Graphics.TOP);
        g.setClip(0, 0, DanceCanvas.screenWidth, DanceCanvas.screenHeight);
    }

    public void paint(Graphics g) {
        if (DanceCanvas.skipPaint || AppMOS.paintSuspended) {
            return;
        }
        g.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);

        // The +4 shifts the ring phase. With frameTime 60, phase = 64 % 64 = 0, which uses row 0.
        int phase = (int) ((frameTime + 4) % cycleLength);
        if (gameState == -1) {
            // The four quarters of the cycle reuse rows 0..16 with mirrored signs. For phase 40,
            // row 8 applies: piece 0 gets X = -27 + 48 - 8 = 13 and Y = 28 + 49 - 8 = 69.
            for (int i = 0; i < 8; i++) {
                int X = 0, Y = 0;
                if (phase > 48) {
                    X = -xOffsets[64 - phase][i] + 48 - (8 - i);
                    Y = yOffsets[64 - phase][i] + 49 - (8 - i);
                } else if (phase > 32) {
                    X = -xOffsets[phase - 32][i] + 48 - (8 - i);
                    Y = -yOffsets[phase - 32][i] + 49 - (8 - i);
                } else if (phase > 16) {
                    X = xOffsets[32 - phase][i] + 48 - (8 - i);
                    Y = -yOffsets[32 - phase][i] + 49 - (8 - i);
                } else {
                    X = xOffsets[phase][i] + 48 - (8 - i);
                    Y = yOffsets[phase][i] + 49 - (8 - i);
                }
                // The clip height is trimmed so the piece's square never runs below the screen
                // bottom.
                g.setClip(boardX + X, boardY + Y, spriteWidths[i], (boardY + Y + spriteWidths[i] < DanceCanvas.screenHeight ? spriteWidths[i] : (DanceCanvas.screenHeight - boardY - Y)));
                g.drawImage(arrowImage, boardX + X - shadowX[i], boardY + Y - shadowY[i],
                        Graphics.LEFT | Graphics.TOP
                );
            }
        }
        byte dancerSprite;
        // During the miss animation on ticks 0..6 of a beat, frame (frameTime % 8) / 2 of
        // idleFrames is used. Otherwise frameMap is clamped to its last entry, so the final pose
        // holds after the song ends.
        if (animating != 0 && (frameTime % 8) <= 6) {
            dancerSprite = idleFrames[(int) (frameTime % 8 / 2)];
        } else {
            dancerSprite = frameMap[(int) Math.min(frameTime / 2, frameMap.length - 1)];
        }
        // Ids 30..39 are replaced by 20, so dancerImages[3] is never drawn.
        if ((dancerSprite / 10) == 3) {
            dancerSprite = 20;
        }
        drawSprite(g, dancerImages[dancerSprite / 10], offsetX + spriteRects[dancerSprite * 6 + 4] + 64, offsetY + spriteRects[dancerSprite * 6 + 5] + 96, spriteRects[dancerSprite * 6 + 0], spriteRects[dancerSprite * 6 + 1],
                spriteRects[dancerSprite * 6 + 2],
                spriteRects[dancerSprite * 6 + 3]);

        if (gameState == -1) {
            for (int i = 0; i < 8; i++) {
                g.drawImage(markImage, originX + keyX[i] + 1, originY + keyY[i] + 1, Graphics.LEFT | Graphics.TOP);
            }
        }

        if (gameState != -1) return;

        // Index of the current beat. The loop stops at the song's beat count even if fewer than
        // visibleSlots beats remain.
        int offset = (int) (frameTime / 8);
        for (int i = offset; i < offset + visibleSlots && i < ((frameMap.length * 2) / 8); i++) {
            if (beatMap[i] > 0) {
                // The farthest visible beat shows a 7x10 slice of glowImage. Ticks 0-3 show source
                // columns from 100, ticks 4-5 from 0, and ticks 6-7 from 7.
                if (i == offset + visibleSlots - 1) {
                    g.setClip(keyX[i % 8] + originX + 4, keyY[i % 8] + originY + 3, 7, 10);

                    g.drawImage(glowImage, keyX[i % 8] + originX - (frameTime % 8 < 4 ? 100 : ((frameTime % 8 < 6 ? 0 : 7))) + 4, keyY[i % 8] + originY + 3, Graphics.LEFT | Graphics.TOP);
                    g.setClip(0, 0, DanceCanvas.screenWidth, DanceCanvas.screenHeight);
                } else if (i == offset) {
                    // The current beat's key gets a 30x31 clip. Its top is clamped to y 3 and its
                    // height trimmed at the screen bottom. The x shifts of 0, 30, 60 and 90 below
                    // choose 30-pixel-wide slices of flashImage.
                    g.setClip(keyX[i % 8] + hitX, (keyY[i % 8] + hitY < 3 ? 3 : keyY[i % 8] + hitY), 30, ((keyY[i % 8] + hitY + 31 > DanceCanvas.screenHeight) ? (DanceCanvas.screenHeight - (keyY[i % 8] + hitY)) : 31));

                    if (greatFlag) {
                        // A great flashes slice 0 on ticks 1, 2 and 7 and slice 30 on tick 4. A
                        // good or normal shows slice 0 only on tick 2.
                        if ((frameTime % 8) == 2 || (frameTime % 8) == 1 || (frameTime % 8) == 7) {
                            g.drawImage(flashImage, keyX[i % 8] + hitX, keyY[i % 8] + hitY, Graphics.LEFT | Graphics.TOP);
                        } else if ((frameTime % 8) == 4) {
                            g.drawImage(flashImage, keyX[i % 8] + hitX - 30, keyY[i % 8] + hitY, Graphics.LEFT | Graphics.TOP);
                        }
                    } else if (goodFlag || normalFlag) {
                        if ((frameTime % 8) == 2) {
                            g.drawImage(flashImage, keyX[i % 8] + hitX, keyY[i % 8] + hitY, Graphics.LEFT | Graphics.TOP);
                        }
                    } else if (missFlag) {
                        if ((frameTime % 8) == 2) {
                            g.drawImage(flashImage, keyX[i % 8] + hitX - 60, keyY[i % 8] + hitY, Graphics.LEFT | Graphics.TOP);
                        }
                        // A miss draws slice 90 on every tick, and on tick 2 slice 60 is drawn
                        // under it.
                        g.drawImage(flashImage, keyX[i % 8] + hitX - 90, keyY[i % 8] + hitY, Graphics.LEFT | Graphics.TOP);
                    }
                    g.setClip(0, 0, DanceCanvas.screenWidth, DanceCanvas.screenHeight);
                } else {
                    // Beats between the current and the farthest one show their marker image, so
                    // beatMap values must lie in 1..frameCount.
                    g.drawImage(hitImages[beatMap[i] - 1], keyX[i % 8] + originX + 1 + 4, keyY[i % 8] + originY + 3, Graphics.LEFT | Graphics.TOP);
                }
            }
        }
        drawCounter(this.combo, g, textX, textY);

        int goalX = (int) (indicatorX + ((frameTime - 1) % 8 * indicatorStep));
        Image goal = null;
        // Later checks override earlier ones, but update sets only one flag per beat.
        if (missFlag) {
            goal = missImage;
        }
        if (goodFlag) {
            goal = goodImage;
        }
        if (greatFlag) {
            goal = greatImage;
        }
        if (normalFlag) {
            goal = normalImage;
        }
        if (goal != null) {
            imageWidth = goal.getWidth();
            imageHeight = goal.getHeight();
            // The clip matches the banner's size, so nothing outside it is drawn.
            g.setClip(goalX, indicatorY, imageWidth, imageHeight);

            g.drawImage(goal, goalX, indicatorY, Graphics.LEFT | Graphics.TOP);
        }

        g.setClip(0, 0, DanceCanvas.screenWidth, DanceCanvas.screenHeight);

        // One note shows even when none has been earned.
        visibleNotes = activeNotes + 1;

        // Set once, in gameMode 1, as soon as at least one note has been earned.
        if (AppMOS.notesGained == false && DanceCanvas.gameMode == 1 && visibleNotes > 1) {
            AppMOS.notesGained = true;
        }

        if (visibleNotes > noteCount) {
            visibleNotes = noteCount;
        }
        for (int i = 0; i < visibleNotes; i++) {
            g.drawImage(noteImage, noteX[i], noteY[i], Graphics.LEFT | Graphics.TOP);
        }
        int margin = 5;
        g.drawImage(cornerImage, DanceCanvas.screenWidth - margin - cornerImage.getWidth(),
                DanceCanvas.screenHeight - cornerImage.getHeight() - margin, Graphics.LEFT
                        | Graphics.TOP);

        int imgXOffset = 75;
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE));
        // Draws startLives - deathCount icons at x = 75 + i * width. Indices below deathCount are
        // skipped, so lost lives vanish from the left.
        int startIndex = AppMOS.startLives - 1, stopIndex = AppMOS.deathCount;
        if (DanceCanvas.gameMode == 1) {
            for (int i = startIndex; i >= stopIndex; i--) {
                g.drawImage(lifeImage, imgXOffset + i * lifeImage.getWidth(), 0,
                        Graphics.LEFT | Graphics.TOP);
            }
        }

        // Multi-line messages are spaced 16 pixels apart around textRows[messageId - 1]. For id 4
        // (row 60) the four lines sit at y 28, 44, 60 and 76.
        if (messageId > 0 && messageId < 11) {
            switch (messageId) {

                case 1:
                    drawText(g, DanceCanvas.readyMsg, DanceCanvas.screenWidth / 2,
                            (textRows[messageId - 1] - 8), 0xffff00, 0x9400ff, true);
                    break;
                case 2:
                    drawText(g, DanceCanvas.startMsg, DanceCanvas.screenWidth / 2,
                            (textRows[messageId - 1] - 8), 0xffff00, 0x913e00, true);
                    break;
                case 3:
                    drawText(g, DanceCanvas.completedMsg, DanceCanvas.screenWidth / 2, (textRows[messageId - 1] - 8), 0xffff00, 0x913e00, true);
                    break;
                case 4:
                    drawText(g, DanceCanvas.starMsg, DanceCanvas.screenWidth / 2,
                            (textRows[messageId - 1] - 32), 0xffff00, 0x913e00, true);
                    drawText(g, DanceCanvas.performanceMsg,
                            DanceCanvas.screenWidth / 2, (textRows[messageId - 1] - 16), 0xffff00, 0x913e00, true);
                    drawText(g, DanceCanvas.letsDanceMsg, DanceCanvas.screenWidth / 2,
                            textRows[messageId - 1], 0xffff00, 0x913e00, true);
                    drawText(g, DanceCanvas.someMoreMsg, DanceCanvas.screenWidth / 2,
                            (textRows[messageId - 1] + 16), 0xffff00, 0x913e00, true);
                    break;
                case 7:
                    drawText(g, DanceCanvas.sorryMsg, DanceCanvas.screenWidth / 2,
                            (textRows[messageId - 1] - 16), 0xffff00, 0x913e00, true);
                    drawText(g, DanceCanvas.keepTryingMsg, DanceCanvas.screenWidth / 2,
                            (textRows[messageId - 1]), 0xffff00, 0x913e00, true);
                    break;
                case 9:
                    drawText(g, DanceCanvas.lifeLostMsg, DanceCanvas.screenWidth / 2,
                            (textRows[messageId - 1] - 16), 0xffff00, 0x913e00, true);
                    drawText(g, DanceCanvas.tryHarderMsg, DanceCanvas.screenWidth / 2,
                            (textRows[messageId - 1]), 0xffff00, 0x913e00, true);
                    break;
                case 10:
                    drawText(g, DanceCanvas.allLostMsg, DanceCanvas.screenWidth / 2,
                            (textRows[messageId - 1] - 16), 0xffff00, 0x913e00, true);
                    break;
            }
        }
    }

    /**
     * Draws the string four times in shadowColor at one-pixel offsets, then once in textColor on
     * top, which outlines it. resultFlg chooses large centered text; otherwise the text is medium
     * and right-aligned to x.
     */
    void drawText(Graphics g, String str, int x, int y, int textColor, int shadowColor, boolean resultFlg) {

        if (DanceCanvas.skipPaint || AppMOS.paintSuspended) {
            return;
        }

        int anchor = 0;
        int fontSize = 0;
        if (resultFlg) {


            anchor = Graphics.TOP | Graphics.HCENTER;
            fontSize = Font.SIZE_LARGE;
        } else {


            anchor = Graphics.RIGHT | Graphics.TOP;
            fontSize = Font.SIZE_MEDIUM;
        }

        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, fontSize));

        // 縁取り
        g.setColor(shadowColor);
        g.drawString(str, x - 1, y, anchor);
        g.drawString(str, x - 1, y - 1, anchor);
        g.drawString(str, x + 1, y, anchor);
        g.drawString(str, x + 1, y + 1, anchor);
        g.setColor(textColor);
        g.drawString(str, x, y, anchor);
    }

    /**
     * Draws comboLabel followed by num as medium right-aligned outlined text.
     */
    void drawCounter(int num, Graphics g, int x, int y) {
        if (DanceCanvas.skipPaint || AppMOS.paintSuspended) {
            return;
        }
        drawText(g, DanceCanvas.comboLabel + num, x, y, 0xffff00, 0x913e00, false);
    }

    public void update() {
        // totalTicks advances with frameTime, but nothing in this class resets it.
        frameTime++;
        totalTicks++;
        // Tick 0 of each beat only clears the flags. The judgment for the new beat is applied one
        // tick later.
        if ((frameTime % 8) == 0) {
            resetFlags();
            return;
        }

        // animating is cleared before a new miss can set it again below.
        if ((frameTime % 8) == 1) {
            animating = 0;
        }

        // 拍の頭で前回の判定結果を反映する
        if ((frameTime % 8) == 1 && frameTime > 0 && frameTime < ((frameMap.length * 2)) && beatMap[((int) (frameTime / 8))] > 0) {
            // Codes 3, 4, 5 and 8 are great; 0 and -1 are miss; 1 and 7 are normal; 2 and 6 are
            // good. Any other code sets no flag and changes no counter.
            if (lastResult == 4 || lastResult == 3 || lastResult == 5 || lastResult == 8) {
                greatFlag = true;
                greatCount++;
            } else if (lastResult == 0 || lastResult == -1) {
                animating = 1;
                missFlag = true;
                missCount++;
            } else if (lastResult == 7 || lastResult == 1) {
                normalFlag = true;
                normalCount++;
            } else if (lastResult == 2 || lastResult == 6) {
                goodFlag = true;
                goodCount++;
            }

            // For example, combo 5 becomes 7 after a great and 6 after a good, stays 5 after a
            // normal, and drops to 0 after a miss.
            combo += greatFlag ? 2 : (goodFlag ? 1 : 0);
            if (missFlag) {
                combo = 0;
            }

            // Each non-miss judgment earns one note.
            if (greatFlag || goodFlag || normalFlag) {
                activeNotes++;
            }

            if (activeNotes > noteCount) {
                activeNotes = noteCount;
            }
            // Below noteCount / 3 (8), a miss costs one note. Otherwise it costs noteCount / 4 + 1
            // (7), with a floor of 1: for example, 10 drops to 3 and 7 drops to 6. A count of 0
            // stays 0.
            if (missFlag && activeNotes > 0) {

                if (activeNotes < (noteCount / 3)) {
                    activeNotes--;
                } else {
                    activeNotes -= ((noteCount / 4) + 1);
                    if (activeNotes < 1) {
                        activeNotes = 1;
                    }
                }
            }
            // Consumes the result, so the next noted beat counts as a miss unless a new result is
            // written first.
            lastResult = -1;
        }
    }
}
