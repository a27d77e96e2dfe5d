import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// This class is responsible for all golf-course-related calculations,
// including loading the course, showing and updating everything on
// screen, calculating ball paths, and animating the character and flag.
public final class GolfCourseScreen implements Hud {

    // the main canvas, which keeps track of the overall progress of the game
    private MainCanvas game;

    // sine table for 256 angle steps, scaled by 256
    public static int[] sineTable;

    // tangents of the first 64 angle steps, scaled by 256
    public static int[] tangentTable;

    // screen and view sizes
    private int screenWidth;
    private int viewHeight;
    private int screenHeight;

    // size of a single tile
    private int tileHeight;
    private int tileWidth;

    private int visibleCols;
    private int visibleRows;

    // The double buffer the course is drawn into.
    public Image buffer;

    // A utility buffer used while scrolling.
    public Image scrollBuffer;

    // Tile images for each terrain type used by the hole
    private Image[] terrainImages;

    // Image created from map data with a color for each type of terrain (shown
    // as the minimap while aiming)
    private Image minimap;

    // Sprite for caddie character animation.
    private Caddie caddie;

    private GameController cursorAnim;

    // Sprites for the cursor, wind animation, flag, club icons, lie icon (terrain
    // under ball), and ball icon.
    private Sprite cursorSprite, windSprite, flagSprite, clubSprite,
            ballLieSprite, bigBallSprite;

    // Sprite for the trees
    private Sprite treeSprite;

    private TextRenderer textRenderer;

    // length of the planned shot
    private long shotPower;

    private long distToHole;
    private long powerFullTime;

    /**
     * prevState is the state currently being played, -1 before the first transition. pendingState
     * is a requested change, -1 when none, and update applies it.
     */
    public int prevState;
    public int pendingState;

    // horizontal offset of the popup while it slides in
    private int slideOffset;
    /**
     * In 256 steps per turn.
     */
    private int aimAngle;

    // terrain under the ball (-1 on the tee)
    public int lastSurface;
    private int savedSurface;
    private int clubIndex;
    public int strokes;
    private int maxStrokes;
    private int powerPercent;
    private int puttFeet;

    private int windDirection;
    private int clubLabelWidth, distanceWidth;
    private int fontHeight;
    private int holeLabelWidth;
    private int courseIndex, holeNumber, par;
    private int popupWidth, popupHeight, spinSweep, sweepStep, shotPercent,
            aimCenter;

    private int tileOffsetX, tileOffsetY;
    private int tileEndX, tileEndY;
    private int lastViewX, lastViewY;
    /**
     * Index of the waypoint the camera flight is heading for.
     */
    private int pathIndex;

    // view position, map size and tile data
    private int viewX, viewY, worldWidth, worldHeight, cellSize, mapCols,
            mapRows;
    /**
     * Four cells per int; see setPackedByte.
     */
    private int[] cellTypes;
    private int[] cellHeights;
    public String[] labels;

    private String footerRight, footerLeft, headerText, hintText, popupText;

    /**
     * Points and velocities are in world units, about 364 per map pixel. spinMarker holds the spin
     * marker and powerGauge the swing gauge, both with 100 percent stored as 25600.
     */
    private Ball targetPoint, windVector, zeroPoint, cameraPoint, windForce, spinMarker, powerGauge,
            aimPoint, holePoint, simBall;
    public Ball teePoint, aimTarget, ballPos;

    private Vector waypoints, treePositions, trailPoints;

    public boolean showTutorial;

    private boolean ballNearHole;

    private HoleInfo[] clubs;

    // Tracks the timing of frames, scrolling, and input responses so that the
    // game stays consistent.
    public long frameTime;
    private long nextRedrawTime, nextInputTime, gameTime, ballSettleTime;

    private boolean needsRedraw, hudDirty, footerDirty;

    private boolean gameOver;

	private Random random;

    // Creates and initializes everything this screen needs when it is first opened.
    public GolfCourseScreen(MainCanvas canvas) {
        game = canvas;
        screenWidth = MainCanvas.screenWidth;
        screenHeight = MainCanvas.screenHeight;
        // The bottom strip is kept for the footer: one font line plus 2 pixels, plus 6 more.
        viewHeight = screenHeight - (canvas.font.lineHeight + 2) - 6;

        //random numbers are always needed
        random =new Random(System.currentTimeMillis());

        zeroPoint = new Ball(0, 0);
        textRenderer = canvas.font;
        labels = MainCanvas.strings;
        // spinMarker and zeroPoint must exist before the carry simulation below, because stepBall
        // reads both.
        spinMarker = new Ball(0, 0);
        windForce = new Ball(0, 0);
        clubs = new HoleInfo[14];
        clubLabelWidth = 0;

        int idx;
        // The index into clubs is the club number. Clubs 0 to 2 use icon type 0, 3 to 12 use type
        // 1, and 13, the club used on the green, uses type 2 and keeps all its distances at zero.
        for (int i = 0; i < 14; i++) {
            clubs[i] = new HoleInfo(labels[117 + i]);
            // club icon type
            if (i < 3 && i >= 0) {
                clubs[i].type = 0;
            } else if (i == 13)
                clubs[i].type = 2;
            else
                clubs[i].type = 1;

            clubs[i].powerScale = CourseData.clubs[i][0];
            clubs[i].angle = CourseData.clubs[i][1];
            clubs[i].distances = new int[10];
            // measure the carry of each power step by simulating a shot
            for (idx = 0; idx < 10; idx++) {
                // Power steps of 10, 20 and so on up to 100 percent.
                int p = 100 * (idx + 1) / 10;
                long d = 0;
                if (i != 13) {
                    // The ball starts at height 1 so the loop below runs at least once. Launching
                    // with lie -1 skips the random lie factor, so the table comes out the same on
                    // every run.
                    Ball b = new Ball(zeroPoint.x, zeroPoint.y, 1);
                    launchBall(b, 64, i, p, -1);
                    // Only the carry is measured: the loop ends at the first ground contact.
                    // Simulation mode also ignores wind and the hole, and treats every cell as
                    // type 1.
                    while (b.z > 0)
                        stepBall(b, true);
                    // Kept at 1 or more, so no club has a range of zero.
                    d = Math.max((int) distance(b, zeroPoint), 1);
                }
                clubs[i].distances[idx] = (int) d;
            }
            // The 100 percent carry becomes the club's range. selectClub and the aiming keys clamp
            // shot power to it.
            clubs[i].maxDistance = clubs[i].distances[9];
            int w = textRenderer.stringWidth(clubs[i].label) + 4;
            if (w > clubLabelWidth)
                clubLabelWidth = w;
        }
        distanceWidth = textRenderer.stringWidth(
                "000" + MainCanvas.strings[114]) + 4;
        fontHeight = textRenderer.lineHeight + 4;
        holeLabelWidth = textRenderer.stringWidth(labels[112] + " 00");
        footerRight = footerLeft = "";
        if (canvas.holeIndex == 0 && MainCanvas.playMode != 2)
            showTutorial = true;
    }

    // Loads all the images, maps, and hole data that the game needs before the player
    // starts playing.
    public final void loadHole(int cIdx, int hNum, int hPar) {
        courseIndex = cIdx;
        holeNumber = hNum;
        par = hPar;
        // Reaching 12 strokes ends the hole as game over, both for full shots and on the green.
        maxStrokes = 12;
        // clear old data
        cellHeights = null;
        cellTypes = null;
        terrainImages = null;
        buffer = null;
        scrollBuffer = null;
        minimap = null;
        treePositions = null;
        caddie = null;
        treeSprite = null;
        flagSprite = null;
        clubSprite = null;
        windSprite = null;
        ballLieSprite = null;
        bigBallSprite = null;
        // The previous hole's arrays and images are released and collected first, so the new hole
        // never has to fit in memory next to the old one.
        System.gc();
        try {

            // Any read or image failure ends loading and is thrown on to the game loop, so no hole
            // is played with the fields not reached by then.
            String holeName = MainCanvas.courseNames[courseIndex]
                    + (holeNumber < 10 ? "0" : "") + Integer.toString(holeNumber);
            DataInputStream mapIn;
            DataInputStream in;
            mapIn = new DataInputStream(game.getClass().getResourceAsStream("/tiles.bin"));
            // Reads the terrain map binary file for the selected hole and loads each
            // tile's type, variation, and height into memory so the course can be
            // displayed and used for calculating collisions.
            short count = mapIn.readShort();
            // Counts the bytes read so far: the 2-byte count plus count + 1 four-byte offsets. The
            // offsets are read as positions from the start of the file, so skipping the difference
            // lands on this hole's record.
            int offset = 2 + 4 * (count + 1);

            int holeFileOffset = 0;
            // All count + 1 entries must be read to stay aligned in the stream. Only the entry for
            // holeNumber - 1 is kept, since holeNumber is 1-based.
            for (int i = 0; i < count + 1; i++) {
                int v = mapIn.readInt();
                if (i == holeNumber - 1) {
                    holeFileOffset = v;
                }
            }
            mapIn.skipBytes(holeFileOffset - offset);
            mapIn.readByte();
            mapIn.readByte();
            cellSize = mapIn.readByte();
            mapCols = mapIn.readShort();
            mapRows = mapIn.readShort();
            boolean[] usedTypes = new boolean[6];
            int cellType;
            // Cells are packed four to an int. The extra int covers a cell count that is not a
            // multiple of four. Example: 10 x 10 cells need 25 ints and get 26.
            int cellCount = (((mapCols * mapRows) / 4) + 1);
            cellHeights = new int[cellCount];
            cellTypes = new int[cellCount];

            for (int y = 0; y < mapCols * mapRows; y++) {
                // Each cell is two bytes. The first holds the terrain type in its low nibble and
                // the rotation for ImageUtil.drawPartial in its high nibble, and both are kept
                // together in cellTypes. Types 6 and above get no image: updateView paints them
                // magenta and terrainAt reads them as type 5.
                int val = mapIn.readUnsignedByte() & 0xff;
                int type = val & 0xf;
                // remember which terrain images are needed
                if (type < 6)
                    usedTypes[type] = true;
                int elev = mapIn.readUnsignedByte() & 0xff;
                // save terrain and rotation
                setPackedByte(cellTypes, y, val);
                // save elevation
                setPackedByte(cellHeights, y, elev);
                // keep the timer ticking while loading
                if (y % 10 == 0)
                    MainCanvas.tickLoading();
            }
            mapIn.close();
            System.gc();

            in = new DataInputStream(game.getClass().getResourceAsStream("/" + holeName + "_data.bin"));
            // Reads the hole data: first the number of features, then each feature’s
            // position and type. The hole location, tee positions, trees, and path
            // waypoints are stored in vectors so the game can manage them easily while
            // playing.
            count = in.readShort();
            // Each record is two shorts in map pixels plus a type byte. Record 0 is the hole, and
            // its type byte becomes the wind heading used on the green. Records 1 to 3 are the
            // tees, one for each MainCanvas.difficulty value from 0 to 2. Later records become
            // trees when the type is below 5, with the type used as the sprite frame, and
            // waypoints otherwise.
            treePositions = new Vector<Ball>();
            waypoints = new Vector<Ball>();
            windVector = new Ball(0, 0);
            // Drift strength on the green: 12, 24 or 36 for difficulty 0, 1 or 2.
            windVector.speed = 12 * (MainCanvas.difficulty + 1);
            for (int i = 0; i < count; i++) {
                short mapX = in.readShort();
                short mapY = in.readShort();
                int type = in.readUnsignedByte() & 0xff;
                // choose first feature (hole)
                if (i == 0) {
                    // Shifting left by 8 before mapToWorld turns a map pixel into world units.
                    holePoint = new Ball(mapToWorld(mapX << 8),
                            mapToWorld(mapY << 8));

                    windVector.heading = type;
                    // choose tee depending on selected difficulty level
                } else if (i >= 1 && i <= 3) {
                    if (i - 1 == MainCanvas.difficulty) {
                        teePoint = new Ball(mapToWorld(mapX << 8),
                                mapToWorld(mapY << 8));
                    }
                    // builds tree positions and waypoints
                } else if (i >= 4) {
                    Ball b = new Ball(mapToWorld(mapX << 8),
                            mapToWorld(mapY << 8));

                    if (type < 5) {
                        b.kind = type;
                        treePositions.addElement(b);
                    } else {
                        waypoints.addElement(b);
                    }
                }
            }
            in.close();
            // create path to hole
            waypoints.addElement(holePoint);
            // The hole is now the last waypoint. The camera flight therefore ends there, and the
            // next-shot state falls back to it as the target.
            System.gc();

            MainCanvas.tickLoading();
            buffer = Image.createImage(screenWidth, viewHeight);
            scrollBuffer = Image.createImage(screenWidth, viewHeight);
            terrainImages = new Image[6];
            for (int i = 0; i < terrainImages.length; i++) {
                if (usedTypes[i]) {
                    switch (i) {
                        case 0:
                            // Loads the fairway tile image so the course can draw fairway terrain.
                            terrainImages[i] = Image
                                    .createImage("/mt_fairway.png");
                            break;
                        case 1:
                            terrainImages[i] = Image.createImage("/mt_green.png");
                            break;
                        case 2:
                            terrainImages[i] = Image
                                    .createImage("/mt_sandtrap.png");
                            break;
                        case 3:
                            terrainImages[i] = Image
                                    .createImage("/mt_rough.png");
                            break;
                        case 4:
                            terrainImages[i] = Image
                                    .createImage("/mt_water.png");
                            break;
                        case 5:
                            terrainImages[i] = Image.createImage("/mt_oob.png");
                            break;
                    }
                }
                MainCanvas.tickLoading();
            }

            // Tiles are square and one map cell wide, so map pixels and tile pixels share one
            // scale.
            tileHeight = tileWidth = cellSize;

            // number of map tiles visible on-screen
            visibleCols = screenWidth / cellSize + 1;
            visibleRows = viewHeight / cellSize + 1;

            // World size in world units, used to clamp the aim and camera points. Example: 40
            // columns of 16 pixels give (640 << 16) / 180 = 233016.
            worldWidth = mapToWorld((mapCols * tileWidth) << 8);
            worldHeight = mapToWorld((mapRows * tileHeight) << 8);

            // create the minimap by drawing each tile's solid color
            minimap = Image.createImage(mapCols, mapRows);
            Graphics gMinimap = minimap.getGraphics();
            // The minimap has one pixel per cell. Cells of type 6 or more stay black.
            gMinimap.setColor(0);
            gMinimap.fillRect(0, 0, minimap.getWidth(), minimap.getHeight());

            for (int r = 0; r < mapRows; ++r) {
                for (int c = 0; c < mapCols; ++c) {
                    if (c >= 0 && c < mapCols && r >= 0 && r < mapRows
                            && (cellType = getPackedByte(cellTypes, c
                            + r * mapCols)
                            & 0xf) < 6) {
                        gMinimap.setColor(CourseData.terrain[cellType][3]);
                        gMinimap.drawLine(c, r, c, r);
                    }
                }
            }
            MainCanvas.tickLoading();
            switch (MainCanvas.golfer) {
                case 0:
                    caddie = new Caddie("tw", -1);
                    break;
            }
            caddie.frameDelay = 40;
            caddie.setState(0, -1);
            treeSprite = new Sprite("trees");
            flagSprite = new Sprite("flag");
            clubSprite = new Sprite("clubs");
            windSprite = new Sprite("wind");
            ballLieSprite = new Sprite("ball_lie");
            bigBallSprite = new Sprite("ball_big");
            cursorSprite = new Sprite("cursor");

            cursorAnim = new GameController(cursorSprite);
            cursorAnim.frameDelay = 60;
            cursorAnim.start();
            // -1 marks a ball on the tee. From there launchBall applies no lie penalty, club 0 may
            // be chosen, and tee-shot statistics are collected.
            lastSurface = -1;
            windForce = new Ball(0, 0);
            aimPoint = new Ball(teePoint.x, teePoint.y);
            ballPos = new Ball(teePoint.x, teePoint.y);
            strokes = 0;
            prevState = -1;
            // State 0 starts the camera flight over the hole. Play mode 2 goes straight to the
            // next-shot popup, state 12, instead.
            pendingState = 0;
            if (MainCanvas.playMode == 2)
                pendingState = 12;
            gameTime = 0;
            // With frameTime at -1, the first update skips time accumulation and marks everything
            // for redraw.
            frameTime = -1;
            nextRedrawTime = -1;
            nextInputTime = -1;
            gameOver = false;
            powerGauge = new Ball(0, 0);

            // choose random wind direction and strength; strength grows with the
            // difficulty level
            windDirection = Math.abs(random.nextInt()) % 8;
            // Strength is 5 * difficulty plus 0..4, so 0..4, 5..9 or 10..14. windDirection counts
            // eighths of a turn, and shifting it by 5 gives the 256-step angle; for example, 3
            // gives 96.
            int windPower = 5 * MainCanvas.difficulty
                    + Math.abs(random.nextInt())
                    % 5;
            windForce.speed = windPower;
            windForce.x = (cosine(windDirection << 5) * windPower) >> 8;
            windForce.y = (sine(windDirection << 5) * windPower) >> 8;

            // set camera and center on the tee
            viewX = (worldToMap(teePoint.x) >> 8) - (screenWidth >> 1);
            // The tee starts three quarters of the way down the view, which leaves room above it
            // for the shot.
            viewY = (worldToMap(teePoint.y) >> 8) - (viewHeight * 3) / 4;

            cameraPoint = new Ball(viewX, viewY);
            // A last position a full screen away makes every tile fall outside the reusable
            // region, so updateView redraws the whole buffer.
            lastViewX = -screenWidth;
            lastViewY = -screenHeight;
            updateView();

            MainCanvas.tickLoading();
            trailPoints = new Vector<Ball>();
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    // store the byte bVal in the packed data array iPackedBytes
    // at the index iIndex
    private static void setPackedByte(final int iPackedBytes[], final int iIndex,
                                      final int bVal) {
        // Four byte-sized cells share one int, lowest byte first. Example: index 6 lands in int 1,
        // bits 16 to 23. Indexes outside the array are ignored. bVal must be 0..255, because
        // higher bits are not masked and would reach the next cell.
        if (iIndex / 4 >= iPackedBytes.length || iIndex < 0) {
            return;
        }
        final int val = iPackedBytes[iIndex / 4];
        final int overwritten = bVal << 8 * (iIndex % 4);
        final int mask = 0xff << ((iIndex % 4) << 3);
        final int result = val & ~mask;
        iPackedBytes[iIndex / 4] = result | overwritten;
    }

    // return the byte stored in the packed byte array iPackedBytes
    // at the index iIndex
    private static int getPackedByte(final int iPackedBytes[], final int iIndex) {
        // Out-of-range indexes read as 0 instead of throwing.
        if (iIndex / 4 >= iPackedBytes.length || iIndex < 0) {
            return 0;
        }
        final int val = iPackedBytes[iIndex / 4];
        // >> binds tighter than &, so the cell is shifted down first. The mask then removes the
        // sign bits that an arithmetic shift brings in for the top byte.
        return val >> 8 * (iIndex % 4) & 0xff;
    }

    // Recalculates tile positions, decides what tiles are visible, and
    // scrolls the map by redrawing only what got newly visible.
    private void updateView() {
        // check for an uninitialized buffer
        if (buffer == null) {
            buffer = Image.createImage(screenWidth, viewHeight);
            scrollBuffer = Image.createImage(screenWidth, viewHeight);
            lastViewX = -screenWidth;
            lastViewY = -screenHeight;

        }
        // recompute tile drawing position
        tileOffsetX = -viewX % tileWidth;
        tileOffsetY = -viewY % (tileHeight);

        // recompute position in tile coordinates
        tileEndX = (viewX / tileWidth) + visibleCols;
        tileEndY = (viewY / tileHeight) + visibleRows;

        if (tileOffsetX != 0) {
            ++tileEndX;
        }
        if (tileOffsetY != 0) {
            ++tileEndY;
        }
        // see if the view has moved
        if (viewX != lastViewX || viewY != lastViewY) {
            // compute the amount of movement
            int scrollX = lastViewX - viewX;
            int scrollY = lastViewY - viewY;

            // shift the already drawn part of the buffer
            Graphics g = buffer.getGraphics();
            g.setClip(0, 0, screenWidth, viewHeight);
            g.setColor(0x28591b);
            // The shift goes through scrollBuffer because drawing an image onto its own Graphics
            // gives an undefined result in MIDP.
            Graphics gSB = scrollBuffer.getGraphics();
            gSB.drawImage(buffer, scrollX, scrollY, Graphics.LEFT | Graphics.TOP);
            g.drawImage(scrollBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);

            // determine drawing bounds
            int xmin = 0;
            int xmax = screenWidth - tileWidth;
            int ymin = 0;
            int ymax = viewHeight - tileHeight;

            // adjust the bounds
            if (scrollX > 0) {
                xmin = scrollX;
            } else
                xmax += scrollX;
            if (scrollY > 0) {
                ymin = scrollY;
            } else
                ymax += scrollY;
            int cType, rot, cHeight, rowOffset;
            // Cells off the map are drawn as type 5 at height 0.
            for (int y = tileOffsetY, ty = viewY / cellSize; ty < tileEndY; y += tileHeight, ++ty) {
                rowOffset = ty * mapCols;
                for (int x = tileOffsetX, tx = viewX / cellSize; tx < tileEndX; x += tileWidth, ++tx) {
                    // only redraw tiles that were not shifted in from the old view
                    if (x < xmin || x > xmax || y < ymin || y > ymax) {
                        cType = 5;
                        rot = 0;
                        cHeight = 0;

                        if (tx >= 0 && ty >= 0 && ty < mapRows
                                && tx < mapCols) {
                            int idx = tx + rowOffset;
                            cType = getPackedByte(cellTypes, idx) & 0xf;
                            rot = getPackedByte(cellTypes, idx) >> 4;
                            cHeight = getPackedByte(cellHeights, idx);

                        }
                        // Terrain images are vertical strips with one tile per height level, so
                        // height h shows the tile that starts at h * tileHeight.
                        g.setClip(x, y, tileWidth, tileHeight);
                        if (cType < 6) {
                            if (rot != 0) {
                                ImageUtil.drawPartial(g,
                                        terrainImages[cType], 0, cHeight
                                                * tileHeight, x, y,
                                        tileWidth, tileHeight, rot);
                            } else
                                g.drawImage(terrainImages[cType], x, y
                                                - (cHeight * tileHeight),
                                        Graphics.LEFT | Graphics.TOP);
                        } else {
                            g.setColor(0xff00ff);
                            g.fillRect(x, y, tileWidth, tileHeight);
                        }
                    }
                }
            }
            // The position is remembered only after a redraw, so a view that has not moved costs
            // nothing.
            lastViewX = viewX;
            lastViewY = viewY;

        }
    }

    // center the view on P
    public final void centerView(Ball p) {
        viewX = (worldToMap(p.x) >> 8) - (screenWidth >> 1);
        viewY = (worldToMap(p.y) >> 8) - (viewHeight >> 1);
        // validate the position
        int w = Math.max(mapCols * tileWidth, screenWidth);
        if (viewX < 0) {
            viewX = 0;
        } else if (viewX > w - screenWidth) {
            viewX = w - screenWidth;
        }
        if (viewY < 0) {
            viewY = 0;
        } else if (viewY > mapRows * tileHeight - viewHeight) {
            viewY = mapRows * tileHeight - viewHeight;
        }
        updateView();
    }

    // Finds the distance between two points (integer square root by Newton's method)
    private long distance(Ball a, Ball b) {
        int dx = (a.x - b.x) >> 8;
        int dy = (a.y - b.y) >> 8;
        long value = (dx * dx + dy * dy);
        // The shift here and the second one inside the division make the root come out scaled back
        // up by 256.
        value <<= 8;
        long result = (value + 256) >> 1;
        for (int i = 0; i < 16; i++) {
            result = (result + ((value << 8) / result)) >> 1;
            // A zero estimate would divide by zero on the next pass. This happens when both deltas
            // round to zero and the estimate halves down to 0.
            if (result == 0)
                break;
        }
        return (int) result;
    }

    /**
     * Terrain type at a map pixel. Anything off the map, and any type above 5, counts as 5, the
     * type that sends the ball back with a penalty stroke.
     */
    private int terrainAt(int px, int py) {
        int result = 5;
        if (px >= 0 && px < mapCols * cellSize && py >= 0
                && py < mapRows * cellSize) {
            int x = px / cellSize;
            int y = py / cellSize;
            int idx = x + mapCols * y;
            result = getPackedByte(cellTypes, idx) & 0xf;
        }
        return Math.min(result, 5);
    }

    // Scale between map coordinates and world units.
    private static int mapToWorld(int map) {
        return (map << 8) / 180;
    }

    /**
     * Inverse of mapToWorld; callers shift the result right by 8 to get a map pixel. world *
     * 180 is int arithmetic, so inputs above about 11.9 million overflow.
     */
    private static int worldToMap(int world) {
        return (world * 180) >> 8;
    }

    // Selects club c and limits the shot power to its range.
    private boolean selectClub(int c) {
        // Accepts clubs 0..13 and returns false for anything else. Club 13 only changes the caddie
        // pose. The other clubs clamp shotPower to their range and recompute the power mark with
        // percentFor.
        if (c >= 0 && c < 14) {
            clubIndex = c;
            hudDirty = true;
            if (c == 13) {
                caddie.setState(2);
            } else {
                shotPower = Math.min(shotPower, clubs[c].maxDistance);
                powerPercent = clubs[c].percentFor(shotPower);
                caddie.setState(0);
            }
            return true;
        }
        return false;
    }

    // Prepares popup text to fit the screen and measures it for drawing.
    private void setPopupText(String text) {
        // Wrapped to the screen width minus 8. With the 4 pixels of padding added here and 4 more
        // in paint, the popup box still fits on screen.
        char[] buf = textRenderer.wrap(text, screenWidth - 8);
        popupText = new String(buf);
        popupWidth = textRenderer.stringWidth(popupText) + 4;
        popupHeight = textRenderer.textHeight(buf) + 4;
    }

    // Updates animations and physics each frame, depending on which state the game is in.
    // (camera moving, aiming, ball flying, score screen, etc.)
    public final void update(long time) {
        // handle elapsed time
        if (frameTime > 0) {
            // Time accumulates only from the second call on. A frameTime of -1, set on load and
            // when leaving the screen, marks a first frame that repaints everything.
            gameTime += (int) (time - frameTime);
        } else {
            needsRedraw = hudDirty = footerDirty = true;
        }
        frameTime = time;
        // Movement and physics advance in 40 ms ticks. Every update that passes nextRedrawTime
        // pushes it 40 ms further ahead.
        boolean shouldUpdate = (gameTime > nextRedrawTime);

        // Handles the current game state.
        // Updates the camera, player controls, ball movement, score screen, or
        // animations depending on whether the hole still needs exposition, the
        // player is aiming, the ball is flying, or the hole has finished.

        if (pendingState == -1) {
            // pendingState -1 means no transition is waiting, and prevState is the state being
            // played. Any other pendingState is applied once by the else branch, which then copies
            // it into prevState.
            switch (prevState) {
                // camera flight from the tee along the waypoints to the hole
                case 0: {
                    if (shouldUpdate) {
                        // The camera turns at most 3 steps per tick toward the current waypoint.
                        int targetAngle = angleBetween(cameraPoint, targetPoint);
                        int angleDiff;
                        if (Math.abs(angleDiff = (cameraPoint.heading - targetAngle)) <= 3) {
                            cameraPoint.heading = targetAngle;
                        } else if ((angleDiff) > 0)
                            cameraPoint.heading -= 3;
                        else
                            cameraPoint.heading += 3;
                        int dist = (int) distance(cameraPoint, targetPoint);
                        // The camera speeds up by 160 per tick, up to 4000, only while it faces
                        // within 32 steps of the target and is at least 26000 away. Otherwise it
                        // slows down to a minimum of 1.
                        if (Math.abs(angleDiff) <= 32 && dist >= 26000) {
                            cameraPoint.speed = Math.min(cameraPoint.speed + 160, 4000);
                        } else
                            cameraPoint.speed = Math.max(cameraPoint.speed - 160, 1);
                        cameraPoint.x += (cosine(cameraPoint.heading) * cameraPoint.speed >> 8);
                        cameraPoint.y += (sine(cameraPoint.heading) * cameraPoint.speed >> 8);
                        centerView(cameraPoint);
                        // On the last waypoint, the hole, the flight ends within 4000 by snapping
                        // to it and switching to free scrolling, state 1. Earlier waypoints are
                        // passed as soon as the camera comes within 26000.
                        if ((pathIndex >= waypoints.size() - 1)) {
                            // finishes camera pan at hole
                            if (dist < 4000) {
                                cameraPoint.x = holePoint.x;
                                cameraPoint.y = holePoint.y;
                                pendingState = 1;
                            }
                            break;
                        }
                        if (dist < 26000)
                            targetPoint = (Ball) waypoints.elementAt(++pathIndex);
                        break;
                    }
                    break;
                }

                // free scrolling of the map
                case 1: {
                    centerView(cameraPoint);
                    break;
                }

                // for aiming the shot along the map
                case 2: {
                    // The aim point is always measured from teePoint, which holds the spot the
                    // shot is played from.
                    aimPoint.x = teePoint.x + (int) ((shotPower * cosine(aimAngle)) >> 8);
                    aimPoint.y = teePoint.y + (int) ((shotPower * sine(aimAngle)) >> 8);
                    // keep the aim point on the map
                    aimPoint.x = Math.min(Math.max(aimPoint.x, 0), worldWidth);
                    aimPoint.y = Math.min(Math.max(aimPoint.y, 0), worldHeight);
                    centerView(aimPoint);
                    break;
                }

                case 3: {
                    aimPoint.x = teePoint.x + (int) ((shotPower * cosine(aimAngle)) >> 8);
                    aimPoint.y = teePoint.y + (int) ((shotPower * sine(aimAngle)) >> 8);
                    aimPoint.x = Math.min(Math.max(aimPoint.x, 0), worldWidth);
                    aimPoint.y = Math.min(Math.max(aimPoint.y, 0), worldHeight);
                    break;
                }

                // aiming a putt
                case 4: {
                    // On the green the ball sits at the origin of the putt frame, so the aim point
                    // is just the power along the angle.
                    aimPoint.x = (int) ((shotPower * cosine(aimAngle)) >> 8);
                    aimPoint.y = (int) ((shotPower * sine(aimAngle)) >> 8);
                    break;
                }
                // charge the power gauge while the button is held
                case 5:
                case 9: {
                    // While the button is held, the gauge speed grows by 320 per tick up to 1024.
                    // Filling from 0 to 100 percent (25600) therefore takes about 27 ticks: 320 +
                    // 640 + 960, then 1024 per tick.
                    if (shouldUpdate) {
                        if ((MainCanvas.keyMask & 0x20) != 0 || (MainCanvas.keyMask & 0x1000) != 0) {
                            powerGauge.x += powerGauge.vx;
                            powerGauge.x = Math.min(powerGauge.x,
                                    100 << 8);
                            powerGauge.vx += 320;
                            powerGauge.vx = Math.min(powerGauge.vx, 1024);
                            // powerFullTime is set only on the first tick at 100 percent and stays
                            // -1 until then. A shot held at full power for too long is weakened
                            // based on it.
                            if ((powerGauge.x >> 8) >= 100
                                    && powerFullTime < 0)
                                powerFullTime = gameTime;
                            shotPercent = (((powerGauge.x >> 8) * 100) / 100);
                        }
                    }
                    break;
                }
                // the putt is rolling
                case 6: {
                    // The putt waits until the caddie animation is past mode 2 before the ball
                    // moves.
                    if (shouldUpdate && caddie.frame > 2) {
                        // ball was shot
                        if (ballPos.gliding) {
                            // move the ball
                            ballPos.glide();

                            // only show ball moving if a real ball
                            if (!ballPos.visible) {
                                // Without a trail, the remaining motion runs all at once instead
                                // of being animated.
                                while (ballPos.gliding)
                                    ballPos.glide();
                            }

                            int speed = (int) distance(zeroPoint, new Ball(ballPos.vx, ballPos.vy));

                            if (ballPos.moving) {
                                // Drift keeps accumulating every tick, but it is added to the
                                // drawn ball only while its size is below 920 * (difficulty + 1)
                                // / 3: 306, 613 or 920.
                                windVector.x += windVector.vx;
                                windVector.y += windVector.vy;
                                int v = (int) distance(zeroPoint, new Ball(
                                        windVector.x, windVector.y));
                                if (v < 920 * (MainCanvas.difficulty + 1) / 3) {
                                    ballPos.targetX += windVector.x;
                                    if (ballPos.targetY < ballPos.y)
                                        ballPos.targetY += windVector.y;
                                }
                            }
                            // The ball settles for 500 ms before the stroke is counted.
                            if (!ballPos.gliding)
                                ballSettleTime = gameTime + 500;
                            // Within 8500 of the cup the close-up view is used. Within 1500, a
                            // ball slower than 800 drops in and a faster one is pushed aside. In
                            // both cases it stops counting as moving, so this check runs only
                            // once.
                            int dist = (int) distance(ballPos, aimTarget);
                            if (dist < 8500) {
                                ballNearHole = true;
                                if (dist < 1500 && ballPos.moving) {
                                    // a slow ball drops in, a fast one lips out
                                    if (speed < 800) {
                                        ballPos.glideTo(aimTarget.x, aimTarget.y, 3);
                                    } else {
                                        int offset = (cosine(64) * dist >> 8);
                                        ballPos.targetX += (ballPos.x > aimTarget.x ? offset
                                                : -offset);
                                        ballPos.glideSteps <<= 1;
                                    }
                                    ballPos.moving = false;
                                }
                            } else
                                ballNearHole = false;
                            break;
                        }
                        // ball previously shot and stopped
                        int dist = (int) distance(ballPos, aimTarget);
                        if (dist == 0)
                            ballPos.visible = false;
                        if (gameTime > ballSettleTime) {
                            ++strokes;
                            ++MainCanvas.stats[18];
                            // In the putt frame the cup lies at angle 64 from the ball. The
                            // difference from 64 is added to heading, which later turns the wind
                            // direction on the green.
                            ballPos.heading += angleBetween(ballPos, aimTarget) - 64;
                            // see if hole is completed
                            if (dist < 1500) {
                                // Within 1500 the putt counts as holed. stats[9] keeps the largest
                                // puttFeet of any holed putt.
                                ++MainCanvas.stats[10];
                                // save statistics
                                if (puttFeet > MainCanvas.stats[9]) {
                                    MainCanvas.stats[9] = puttFeet;
                                }
                                // show score menu
                                pendingState = 8;
                            } else if (strokes >= maxStrokes) {
                                // The stroke limit ends the hole with a game-over score screen
                                // instead of another putt.
                                gameOver = true;
                                pendingState = 8;
                            } else
                                pendingState = 7;
                            game.saveProgress();
                        }
                    }
                    break;
                }


                case 7:
                    // the score screen for a hole that isn’t finished
                case 8:
                    // the full hole completion score screen
                case 12:
                    // shows the next shot information
                case 13: {
                    // slide in the window
                    if (shouldUpdate) {
                        // Popups slide in from the right by 6 pixels per tick. A key press in
                        // onKey can end the slide early.
                        if (slideOffset > 0) {
                            slideOffset = Math.max(slideOffset - 6, 0);
                        }
                    }
                    break;
                }
                // waits for the caddie's swing before the ball flies
                case 10: {
                    // The flight starts only when the caddie's swing reaches mode 4.
                    if (shouldUpdate && caddie.frame >= 4) {
                        // update state
                        pendingState = 11;
                    }
                    break;
                }
                // the ball is flying
                case 11: {
                    if (shouldUpdate) {
                        // show the trail
                        trailPoints.addElement(new Ball(ballPos.x,
                                ballPos.y, ballPos.z));
                        // The trail keeps only the last 6 positions.
                        while (trailPoints.size() > 6) {
                            trailPoints.removeElementAt(0);
                        }
                        // step the ball
                        stepBall(ballPos, false);

                        centerView(ballPos);
                        // Spin marker strength, up to 25600, maps to 0..4500 here. The sweep
                        // goes from 0 to 25600 and wraps, stepping faster with more spin.
                        // Example: at 12800 the step is 2750, so it wraps about every 10 ticks.
                        int s = 100 * spinMarker.speed * 45 / (100 << 8);
                        // sweep the spin marker's dot
                        if (s > 0) {
                            sweepStep = 500 + s;
                            spinSweep += sweepStep;
                            if (spinSweep > 100 << 8) {
                                spinSweep = 0;
                            }
                        } else
                            spinSweep = 0;
                        if (ballPos.vx == 0 && ballPos.vy == 0
                                && ballPos.vz == 0) {
                            // The stroke is counted before the hole, water and bounds checks, so a
                            // penalty adds a second stroke.
                            ++strokes;
                            trailPoints.removeAllElements();
                            // see if the ball at the hole
                            int dist = (int) distance(ballPos, holePoint);

                            int surf = terrainAt(worldToMap(ballPos.x >> 8), worldToMap(ballPos.y >> 8));
                            // savedSurface keeps the lie the shot was played from. onKey restores
                            // it when the ball is brought back from water or out of bounds.
                            savedSurface = lastSurface;
                            // Within 250 the ball counts as holed and is snapped to the cup.
                            if (dist <= 250) {
                                ballPos.x = holePoint.x;
                                ballPos.y = holePoint.y;
                                pendingState = 13;
                                break;
                            } else if (surf == 4 || surf == 5) {
                                // water or out of bounds: back to where the shot was
                                // played, with a penalty stroke
                                ballPos.x = teePoint.x;
                                ballPos.y = teePoint.y;
                                ++strokes;
                            } else {
                                boolean save = false;
                                // collect the statistics for tee shots
                                if (lastSurface == -1) {
                                    // Tee-shot statistics use the distance in units of 256 divided
                                    // by 3, as the HUD does. Clubs 0 to 2 count toward stats[17],
                                    // with the longest kept in stats[7]. Landing on type 0 counts
                                    // toward stats[8].
                                    int y = (int) distance(teePoint, ballPos);
                                    y = (y >> 8) / 3;
                                    if (clubIndex <= 2) {
                                        save = true;
                                        ++MainCanvas.stats[17];
                                        if (y > MainCanvas.stats[7])
                                            MainCanvas.stats[7] = y;
                                    }
                                    if (surf == 0) {
                                        save = true;
                                        ++MainCanvas.stats[8];
                                    }
                                }
                                if (save) {
                                    game.saveProgress();
                                }
                            }

                            // lastSurface becomes the new lie. It decides the club limits, the
                            // green check and the lie penalty of the next shot.
                            lastSurface = surf;
                            if (strokes >= maxStrokes) {
                                gameOver = true;
                                pendingState = 13;
                            } else
                                // show hole-in-progress score slider
                                pendingState = 12;
                        }
                    }
                    break;
                }
            }
        } else {
            // Every transition repaints the whole view, the header and the footer.
            needsRedraw = true;
            hudDirty = true;
            footerDirty = true;
            footerRight = labels[13];
            footerLeft = "";
            boolean save = false;
            // clean up from previous mode
            if (pendingState >= 4 && pendingState <= 8) {
                // fill with grass tile
                if (buffer == null)
                    buffer = Image.createImage(screenWidth, viewHeight);
                // The putt and score states 4 to 8 draw over a buffer filled with the type 1 tile.
                // The extra column covers the last partial tile.
                Graphics g = buffer.getGraphics();

                int type = 1;
                int fillWidth = cellSize;
                int fillHeight = cellSize;
                for (int y = 0; y < viewHeight; y += fillHeight) {
                    for (int x = 0; x < screenWidth + fillWidth; x += fillWidth) {
                        g.setClip(x, y, cellSize, cellSize);
                        g.drawImage(terrainImages[type], x, y, Graphics.LEFT | Graphics.TOP);
                    }
                }
            }

            switch (pendingState) {
                case 0:
                case 1: {
                    headerText = labels[131 + courseIndex] + "|";
                    headerText += labels[112] + holeNumber + " "
                            + labels[136] + " " + par;
                    hintText = new String(textRenderer.wrap(
                            MainCanvas.strings[151],
                            screenWidth - 4));
                    footerLeft = labels[18];

                    // Only a fresh start rewinds the flight to the tee. State 1 leaves the camera
                    // where it is.
                    if (pendingState == 0) {
                        pathIndex = 0;
                        targetPoint = (Ball) waypoints.elementAt(pathIndex);
                        cameraPoint.x = teePoint.x;
                        cameraPoint.y = teePoint.y;
                        cameraPoint.heading = angleBetween(cameraPoint, targetPoint);
                        cameraPoint.speed = 0;
                    }
                    centerView(cameraPoint);
                    break;
                }
                case 2: {
                    // show target distance
                    distToHole = (int) distance(teePoint, holePoint);
                    // center view
                    aimPoint.x = teePoint.x + (int) ((shotPower * cosine(aimAngle)) >> 8);
                    aimPoint.y = teePoint.y + (int) ((shotPower * sine(aimAngle)) >> 8);
                    // keep the aim point on the map
                    aimPoint.x = Math.min(Math.max(aimPoint.x, 0), worldWidth);
                    aimPoint.y = Math.min(Math.max(aimPoint.y, 0), worldHeight);
                    centerView(aimPoint);
                    footerLeft = labels[19];
                    break;
                }
                case 3: {
                    centerView(teePoint);
                    // resets the power gauge and the caddie
                    powerGauge.x = 0;
                    caddie.setState(0);
                    footerLeft = labels[20];
                    if (showTutorial) {
                        setPopupText(labels[152]);
                    }
                    break;
                }
                // start of a putt
                case 4: {
                    // Builds the putt frame: ball at the origin and cup straight ahead at (0,
                    // distance), angle 64. Each putt, including one after a miss, rebuilds the
                    // frame from where the ball last stopped, so aimCenter is always the direct
                    // line.
                    selectClub(13);
                    // resets the power gauge and shows the caddie first
                    caddie.setState(2);
                    powerGauge.x = 0;
                    powerPercent = 70;
                    int dist = (int) distance(ballPos, aimTarget);
                    shotPower = dist;
                    aimTarget = new Ball(0, (int) shotPower);
                    // Putt-frame distances are 12 times the real ones, because onKey builds the
                    // frame with dist * 12. Dividing by 12 gives the real distance in units of
                    // 256.
                    puttFeet = (int) (shotPower >> 8) / 12;
                    HoleInfo putter = clubs[13];
                    // The putter's range is the full distance of this putt in units of 256. The
                    // HUD divides it by 12 again.
                    putter.maxDistance = (int) shotPower >> 8;
                    ballPos.x = 0;
                    ballPos.y = 0;
                    ballPos.visible = true;
                    aimAngle = angleBetween(ballPos, aimTarget);
                    aimCenter = aimAngle;
                    ballNearHole = false;
                    // Uses savedHole slots 2 to 5, the same slots the save block below writes for
                    // the ball and aim point.
                    MainCanvas.savedHole[4] = aimTarget.x >> 8;
                    MainCanvas.savedHole[5] = aimTarget.y >> 8;
                    MainCanvas.savedHole[2] = ballPos.x >> 8;
                    MainCanvas.savedHole[3] = ballPos.y >> 8;
                    save = true;
                    break;
                }
                case 9:
                case 5: {
                    // Entering the swing (9) re-centres on the tee. Entering a putt (5) resets the
                    // target mark to 70 percent.
                    if (pendingState == 9)
                        centerView(teePoint);
                    else
                        powerPercent = 70;

                    // resets the power gauge
                    powerGauge.x = 0;
                    shotPercent = 0;
                    powerGauge.vx = 0;
                    // Stays -1 until the gauge first reaches 100 percent.
                    powerFullTime = -1;
                    if (clubIndex != 13) {
                        caddie.frame = 0;
                    }
                    break;
                }
                // score screen for a hole that isn’t finished
                case 7: {
                    footerLeft = labels[11];

                    distToHole = distance(ballPos, aimTarget);

                    // distToHole is in putt-frame units. Shifting by 8 and dividing by 12 gives
                    // the real distance in units of 256, and dividing by 3 again gives labels[114]
                    // units. Example: 1080 gives 90 and 30; 30 gives 2 and 0, so the raw 30 is
                    // shown with labels[116].
                    int dist = (int) distToHole >> 8;

                    int y = dist / 12;
                    int x = y / 3;
                    // The innermost fillPlaceholder gets the hole number, then par, the distance
                    // text and the next stroke number.
                    String distStr = Integer.toString(x) + labels[114];

                    // in case the distance is very short
                    if (x < 1) {
                        if (y < 3) {
                            distStr = Integer.toString(dist) + labels[116];
                        } else
                            distStr = Integer.toString(y) + labels[115];
                    }
                    // display feedback
                    setPopupText(MainCanvas.fillPlaceholder(
                                    MainCanvas.fillPlaceholder(
                                            MainCanvas.fillPlaceholder(
                                                    MainCanvas.fillPlaceholder(
                                                            labels[102],
                                                            Integer.toString(holeNumber)),
                                                    Integer.toString(par)),
                                            distStr),
                                    Integer.toString(strokes + 1)
                            )
                    );
                    // slide in the window
                    slideOffset = screenWidth;
                    break;
                }
                // hole finished
                case 8:
                case 13: {
                    if (pendingState == 13)
                        centerView(ballPos);

                    footerLeft = labels[11];
                    String stat = labels[103];

                    // Language 1 puts a space before the final '!'. Language 4 adds an extra '!'
                    // right after labels[103].
                    String bangSpace = MainCanvas.languageIndex == 1 ? " " : "";
                    // delta is the number of strokes over par. Values -3..3 pick labels[133] to
                    // labels[137], so par itself (0) uses labels[136], the same label the header
                    // uses for par.
                    int delta = strokes - par;

                    // displays the appropriate feedback when the hole is or isn't finished
                    if (gameOver) {
                        if (MainCanvas.playMode == 2) {
                            stat = labels[81];
                        } else {
                            stat = labels[104];
                        }
                    } else if (strokes == 1) {
                        // A single stroke is reported before the par comparison and counted in
                        // stats[14].
                        ++MainCanvas.stats[14];
                        if (MainCanvas.languageIndex == 4) {
                            stat += "!";
                        }
                        stat += labels[132] + bangSpace + "!";
                    } else {
                        if (delta >= -3 && delta <= 3) {
                            // convolutions to handle languages with spaces before exclamation mark.
                            if (MainCanvas.languageIndex == 4) {
                                stat += "!";
                            }
                            stat += labels[134 + (delta + 2)]
                                    + bangSpace + "!";

                            // stats[11] to stats[13] count holes one, two and three under par.
                            // Other results update only stats[0].
                            switch (delta) {
                                case -3:
                                    ++MainCanvas.stats[13];
                                    break;
                                case -2:
                                    ++MainCanvas.stats[12];
                                    break;
                                case -1:
                                    ++MainCanvas.stats[11];
                                    break;
                            }
                        } else if (delta <= -3) {
                            // far under par
                            if (MainCanvas.languageIndex == 4) {
                                // Reached only for delta -4 or lower, since -3 is handled by the
                                // branch above.
                                stat += "!";
                            }
                            stat += MainCanvas.fillPlaceholder(labels[141],
                                            Integer.toString(delta)) + bangSpace + "!";
                        } else {
                            if (MainCanvas.languageIndex == 4) {
                                stat += "!";
                            }
                            // far over par
                            stat += MainCanvas.fillPlaceholder(labels[140],
                                            Integer.toString(delta)) + bangSpace + "!";
                        }
                    }

                    setPopupText(stat);
                    ++MainCanvas.stats[0];
                    save = true;
                    slideOffset = screenWidth;
                    break;
                }
                case 10: {
                    centerView(ballPos);
                    break;
                }
                case 11: {
                    // setup the ball and meter
                    footerLeft = labels[153];

                    if (prevState >= 0) {
                        // don't show the trail while ball physics are computed
                        trailPoints.removeAllElements();
                        spinMarker.moving = true;
                        spinMarker.x = spinMarker.y = 0;
                        spinSweep = 0;
                        // simulate the shot to find its landing spot
                        simBall = new Ball(ballPos.x, ballPos.y);
                        launchBall(simBall, aimAngle, clubIndex, shotPercent,
                                lastSurface);

                        while (true) {
                            if (simBall.vx == 0 && simBall.vy == 0
                                    && simBall.vz == 0)
                                break;
                            stepBall(simBall, false);
                        }
                        // stepBall clears spinMarker.moving on the first bounce of the dry run, so
                        // it is set again for the real flight.
                        spinMarker.moving = true;

                        // The landing row in map pixels, compared with the caddie's vertical
                        // position.
                        int landingRow = worldToMap(simBall.y) >> 8;
                        int leftSurf = terrainAt(worldToMap(simBall.x >> 8), worldToMap(simBall.y >> 8));
                        int rightSurf = terrainAt(worldToMap(simBall.x >> 8) - caddie.posX, worldToMap(simBall.y >> 8));

                        // a landing above the caddie's line or right next to water
                        // makes the shot less accurate
                        if (landingRow < caddie.posY - fontHeight ||
                            leftSurf != 4 &&
                            rightSurf == 4) {
                            // The increase is the lie's shortfall below 100, plus 15 percent.
                            if (lastSurface >= 0) {
                                shotPercent += (100 - CourseData.terrain[lastSurface][2]);
                            }
                            shotPercent += 15;
                        }
                        // launch the real ball
                        launchBall(ballPos, aimAngle, clubIndex, shotPercent,
                                lastSurface);
                    }
                    centerView(ballPos);
                    break;

                }
                // information for the next shot
                case 12: {
                    footerLeft = labels[11];
                    distToHole = distance(ballPos, holePoint);
                    // pick the longest club that does not carry past the hole
                    int club;
                    // Stops at the first club whose range does not exceed the distance to the
                    // hole.
                    for (club = 0; club < 14 && clubs[club].maxDistance > distToHole; club++) {
                    }
                    // Club 0 is allowed only from the tee or after out of bounds. Club 13 and the
                    // fallback past the end of the list both become 12, because 13 is kept for the
                    // green.
                    if (club == 0 && lastSurface != -1 && lastSurface != 5) {
                        club = 1;
                    } else if (club >= 13) {
                        club = 12;
                    }
                    shotPower = distToHole;
                    selectClub(club);
                    targetPoint = (Ball) waypoints.elementAt(waypoints.size() - 1);
                    // When even club 0 cannot reach the hole, the shot aims at the first waypoint
                    // that is nearer the hole than the ball and beyond club 0's range from
                    // teePoint. At this point teePoint is still the previous shot's spot; it moves
                    // to the ball when this popup is dismissed.
                    if (clubs[0].maxDistance < distToHole) {
                        // aim at the first waypoint that is nearer to the hole than the ball
                        // and farther from the tee than the longest club carries
                        for (int i = 0; i < waypoints.size(); i++) {
                            Ball wp = (Ball) waypoints.elementAt(i);
                            long fromTee = distance(teePoint, wp);
                            if (distance(wp, holePoint) < distToHole
                                    && clubs[0].maxDistance < fromTee) {
                                targetPoint = wp;
                                break;
                            }
                        }
                    }
                    aimAngle = angleBetween(ballPos, targetPoint);
                    aimPoint.x = teePoint.x + (int) ((shotPower * cosine(aimAngle)) >> 8);
                    aimPoint.y = teePoint.y + (int) ((shotPower * sine(aimAngle)) >> 8);
                    centerView(ballPos);

                    int dist = (int) (distToHole >> 8);
                    // The distance in units of 256 divided by 3 is shown with labels[114]. A
                    // result of 2 or less shows the raw value with labels[115] instead.
                    int yards = dist / 3;
                    String distStr = Integer.toString(yards) + labels[114];
                    if (yards <= 2) {
                        distStr = Integer.toString(dist) + labels[115];
                    }
                    String msg;
                    // lastSurface is the lie just landed on. Types 5 and 4 get their own messages
                    // instead of the distance.
                    if (lastSurface == 5) {
                        msg = MainCanvas.fillPlaceholder(labels[100],
                                Integer.toString(strokes + 1));
                    } else if (lastSurface == 4) {
                        msg = MainCanvas.fillPlaceholder(labels[101],
                                Integer.toString(strokes + 1));
                    } else {
                        msg = MainCanvas.fillPlaceholder(
                                MainCanvas.fillPlaceholder(
                                        MainCanvas.fillPlaceholder(
                                                MainCanvas.fillPlaceholder(
                                                        labels[102],
                                                        Integer.toString(holeNumber)),
                                                Integer.toString(par)),
                                        distStr),
                                Integer.toString(strokes + 1));
                    }
                    setPopupText(msg);
                    updateView();
                    slideOffset = screenWidth;
                    break;
                }

                default:
                    break;
            }
            prevState = pendingState;
            pendingState = -1;

            // States 0, 7, 8, 12 and 13 are the points written to savedHole, together with the
            // hole index, the state, the ball, strokes, lie and heading.
            if (prevState == 0 || prevState == 12 || prevState == 7
                    || prevState == 13 || prevState == 8) {
                MainCanvas.hasSavedRound = true;
                MainCanvas.savedHole[0] = game.holeIndex;
                MainCanvas.savedHole[1] = prevState;
                MainCanvas.savedHole[7] = lastSurface;
                MainCanvas.savedHole[6] = strokes;
                MainCanvas.savedHole[8] = ballPos.heading;

                // set aim point
                if (prevState == 7) {
                    MainCanvas.savedHole[4] = aimTarget.x >> 8;
                    MainCanvas.savedHole[5] = aimTarget.y >> 8;
                }
                // set ball position
                MainCanvas.savedHole[2] = ballPos.x >> 8;
                MainCanvas.savedHole[3] = ballPos.y >> 8;

                if (prevState == 13 || prevState == 8) {
                    // update player's scores
                    for (int i = 0; i < game.entries.size(); i++) {
                        HoleScore hs = (HoleScore) game.entries.elementAt(i);
                        // count user strokes
                        if (hs.playerIndex < 0) {
                            hs.strokes[holeNumber - 1] = strokes;
                            // enter randomized scores for other players
                        } else {
                            // Other players score par plus a random value from opponentRange[2 *
                            // difficulty] to opponentRange[2 * difficulty + 1], never below 1. The
                            // abs is applied after %, so the pick is 0..n-1. Example: a range of
                            // -1..2 on a par 4 gives 3 to 6.
                            int range = CourseData.opponentRange[MainCanvas.difficulty << 1];
                            int range2 = CourseData.opponentRange[(MainCanvas.difficulty << 1) + 1];
                            range = par + range + Math.abs(random.nextInt()
                                            % (range2 - range + 1));
                            hs.strokes[holeNumber - 1] = Math.max(range, 1);
                        }
                    }
                    // Play mode 2 keeps no saved hole once the hole is finished.
                    if (MainCanvas.playMode == 2) {
                        MainCanvas.hasSavedRound = false;
                    }
                }
                save = true;
            }
            if (save)
                game.saveProgress();
        }

        cursorAnim.update(gameTime);
        caddie.update(gameTime);
        // Animations update on every call, but needsRedraw is raised at most every 40 ms.
        if (gameTime > nextRedrawTime) {
            needsRedraw = true;
            nextRedrawTime = (gameTime + 40);
        }
    }

    /**
     * Handles one key event for the current state, prevState. State changes are requested through
     * pendingState and applied by the next update.
     */
    public final void onKey(int keyCode, int mask) {
        // leave the hole screen
        if (keyCode == -6) {
            // Leaving resets frameTime so the next update repaints everything. A swing or putt
            // being charged falls back to its ready state.
            game.nextScreenState = MainCanvas.STATE_PAUSE_MENU;
            frameTime = -1;
            if (prevState == 9) {
                pendingState = 3;
            }
            if (prevState == 5)
                pendingState = 4;
            return;
        }
        switch (prevState) {
            // camera flight at the beginning of each hole
            case 0: {
                if (keyCode == -7
                        || keyCode == Canvas.FIRE
                        || keyCode == Canvas.KEY_NUM5) {
                    // Skips the camera flight and goes straight to the next-shot popup.
                    pendingState = 12;
                    return;
                }
                break;
            }
            case 1: {
                if (keyCode == -7
                        || keyCode == Canvas.FIRE
                        || keyCode == Canvas.KEY_NUM5) {
                    pendingState = 12;
                }
                if (gameTime > nextInputTime) {
                    // scroll the map
                    if ((mask & 8) != 0
                            || (mask & 0x800) != 0) {
                        // The camera moves 4000 world units per 40 ms tick and stays inside the
                        // map.
                        cameraPoint.x -= 4000;
                        cameraPoint.x = Math.max(cameraPoint.x, 0);
                        nextInputTime = (gameTime + 40);
                    }
                    if ((mask & 0x10) != 0
                            || (mask & 0x2000) != 0) {
                        cameraPoint.x += 4000;
                        cameraPoint.x = Math.min(cameraPoint.x, worldWidth);
                        nextInputTime = (gameTime + 40);
                    }
                    if ((mask & 2) != 0
                            || (mask & 0x200) != 0) {
                        cameraPoint.y -= 4000;
                        cameraPoint.y = Math.max(cameraPoint.y, 0);
                        nextInputTime = (gameTime + 40);
                    }
                    if ((mask & 4) != 0
                            || (mask & 0x8000) != 0) {
                        cameraPoint.y += 4000;
                        cameraPoint.y = Math.min(cameraPoint.y, worldHeight);
                        nextInputTime = (gameTime + 40);
                        return;
                    }
                }
                break;
            }
            // aiming on the map
            case 2: {
                if (keyCode == -7
                        || keyCode == Canvas.FIRE
                        || keyCode == Canvas.KEY_NUM5) {
                    pendingState = 3;
                }
                aimPoint.vx = 0;
                aimPoint.vy = 0;
                boolean recalc = false;
                if (gameTime > nextInputTime) {
                    // Adjusts the intended swing distance and update the club icon and club distances.
                    if (lastSurface != 1) {

                        // Power changes by 780 per tick. On lie type 1 this part is skipped and
                        // power stays fixed.
                        if ((mask & 2) != 0
                                || (mask & 0x200) != 0) {
                            shotPower += 780;
                            recalc = true;
                            nextInputTime = (gameTime + 40);
                        }
                        if ((mask & 4) != 0
                                || (mask & 0x8000) != 0) {
                            shotPower = Math.max(shotPower
                                            - 780
                                    , 0);
                            recalc = true;
                            nextInputTime = (gameTime + 40);
                        }
                        // see what club represents this type of shot
                        if (recalc) {
                            // Scans from club 12 downward and keeps the first, shortest club whose
                            // range reaches shotPower. Club 0 is never tested. It is reached only
                            // when clubs 1 to 12 all fall short, and away from the tee it becomes
                            // club 1.
                            int club = 12;
                            for (club = 12; club > 0; --club) {
                                if (shotPower <= clubs[club].maxDistance)
                                    break;
                            }
                            if (club == 0 && lastSurface != -1)
                                club = 1;
                            selectClub(club);
                            shotPower = Math.min(shotPower,
                                    clubs[club].maxDistance);

                        }
                    }
                    // orient the shot direction
                    if ((mask & 8) != 0
                            || (mask & 0x800) != 0) {
                        // Each step turns the aim by 1/256 of a turn.
                        aimAngle--;
                        nextInputTime = (gameTime + 40);
                    }
                    if ((mask & 0x10) == 0
                            && (mask & 0x2000) == 0) {
                        break;
                    }
                    aimAngle++;
                    nextInputTime = (gameTime + 40);
                    return;
                }
                break;
            }
            // ready to swing: club selection and tutorial popup
            case 3: {
                if (keyCode == -7) {
                    pendingState = 2;
                }
                // the tutorial popup takes the keys until it is closed
                if (showTutorial) {
                    // While the tutorial popup is shown, only two key codes close it and every
                    // other key is ignored.
                    if (keyCode != Canvas.FIRE
                        && keyCode != Canvas.KEY_NUM5) {
                        break;
                    }
                    showTutorial = false;
                    return;
                }
                if ((mask & 0x20) != 0
                        || (mask & 0x1000) != 0) {
                    showTutorial = false;
                    pendingState = 9;
                }
                if (keyCode == Canvas.UP
                        || keyCode == Canvas.KEY_NUM2) {
                    // Club 0 is offered only from the tee. Shot power is reset to the new club's
                    // range, but never more than the distance to the hole.
                    if (clubIndex > 1 || lastSurface == -1) {
                        selectClub(clubIndex - 1);
                        shotPower = Math.min(
                                clubs[clubIndex].maxDistance,
                                distToHole);
                        powerPercent = clubs[clubIndex]
                                .percentFor(shotPower);
                    }
                }
                if (keyCode == Canvas.DOWN
                        || keyCode == Canvas.KEY_NUM8) {
                    // Club 13 cannot be reached from here; it is used only on the green.
                    if (clubIndex < 12) {
                        selectClub(clubIndex + 1);
                        shotPower = Math.min(
                                clubs[clubIndex].maxDistance,
                                distToHole);
                        powerPercent = clubs[clubIndex]
                                .percentFor(shotPower);
                    }
                }
                return;
            }
            // aiming a putt: direction and length
            case 4: {
                if ((mask & 0x20) != 0
                        || (mask & 0x1000) != 0) {
                    pendingState = 5;
                }
                if (gameTime > nextInputTime) {
                    // orient the shot direction within a limited range
                    if ((mask & 8) != 0
                            || (mask & 0x800) != 0) {
                        aimAngle--;
                        // The putt direction stays within 32 steps, an eighth of a turn, of the
                        // direct line.
                        if (aimAngle < aimCenter - 32)
                            aimAngle = aimCenter - 32;
                        nextInputTime = (gameTime + 40);
                    }
                    if ((mask & 0x10) != 0
                            || (mask & 0x2000) != 0) {
                        aimAngle++;
                        if (aimAngle > aimCenter + 32)
                            aimAngle = aimCenter + 32;
                        nextInputTime = (gameTime + 40);
                    }
                    if ((mask & 2) != 0
                            || (mask & 0x200) != 0) {
                        // Putt length grows by 250 per tick, up to the larger of the cup distance
                        // and 66560 (260 << 8). It shrinks by 250 per tick down to no less than
                        // 1500.
                        int maxDist = (int) distance(zeroPoint,
                                aimTarget);
                        maxDist = Math.max(maxDist,
                                260 << 8);
                        shotPower += 250;
                        if (shotPower > maxDist)
                            shotPower = maxDist;
                        nextInputTime = (gameTime + 40);
                    }
                    if ((mask & 4) == 0
                            && (mask & 0x8000) == 0) {
                        break;
                    }
                    shotPower -= 250;
                    if (shotPower < 1500)
                        shotPower = 1500;
                    nextInputTime = (gameTime + 40);
                    return;
                }
                break;
            }
            // releasing the button strikes the putt
            case 5: {
                if ((mask & 0x20) == 0 && (mask & 0x1000) == 0) {
                    // At 15 percent or less the putt is cancelled and aiming resumes.
                    if (powerGauge.x >> 8 > 15) {
                        caddie.setState(2, 1);
                        if (powerGauge.x >> 8 > 100) {
                            MainCanvas.vibrate(400);
                            shotPercent = 100;
                            powerGauge.x = 100 << 8;
                        }
                        // hitting the target power closely gives a perfect stroke
                        int dist = shotPercent - powerPercent;
                        // Within 3 points of the target mark (70) the strike is exact. Above it,
                        // the percent becomes 100 plus twice the excess, up to 200. Below it, the
                        // percent is kept but raised to at least 40. Examples: 80 gives 120, 72
                        // gives 100, 30 gives 40.
                        if (Math.abs(dist) <= 3) {
                            shotPercent = 100;
                        } else if (dist > 0) {
                            shotPercent = Math.min(100 + (dist << 1),
                                    200);
                        } else {
                            shotPercent = Math.max(shotPercent,
                                    40);
                        }
                        // A putt is never shorter than 2048.
                        shotPower = Math.max(shotPower * shotPercent / 100,
                                2048);
                        int x = (int) (shotPower * cosine(aimAngle) >> 8);
                        int y = (int) (shotPower * sine(aimAngle) >> 8);
                        ballPos.targetX = x;
                        ballPos.targetY = y;
                        ballPos.spin = 0;
                        ballPos.glideSteps = 0;
                        ballPos.glideSteps += 25;
                        ballPos.gliding = true;
                        // wind drift on the green
                        int a = (ballPos.heading + windVector.heading) % 256;
                        windVector.x = windVector.y = 0;
                        windVector.vx = (cosine(a) * windVector.speed >> 8);
                        windVector.vy = (sine(a) * windVector.speed >> 8);

                        ballPos.moving = ballPos.visible = true;
                        nextInputTime = gameTime;
                        pendingState = 6;
                        return;
                    }
                    // too little power: back to aiming
                    prevState = 4;
                    powerGauge.x = 0;
                    return;
                }
                break;
            }
            // score screen for a hole that isn't finished
            case 7: {
                if (keyCode != Canvas.FIRE
                    && keyCode != Canvas.KEY_NUM5
                    && keyCode != -7) {
                    break;
                }
                // first key press finishes the popup slide
                if (slideOffset != 0) {
                    // The first press only finishes the slide; the second press continues.
                    slideOffset = 0;
                    return;
                }
                // An unfinished hole continues with another putt.
                pendingState = 4;
                return;
            }
            // hole finished
            case 8:
            case 13: {
                if (keyCode != Canvas.FIRE
                    && keyCode != Canvas.KEY_NUM5
                    && keyCode != -7) {
                    break;
                }
                if (slideOffset != 0) {
                    slideOffset = 0;
                    return;
                }
                // Play mode 2 returns to the main menu; other modes go to the standings.
                if (MainCanvas.playMode == 2) {
                    game.nextScreenState = MainCanvas.STATE_MAIN_MENU;
                    return;
                }
                game.nextScreenState = MainCanvas.STATE_FINAL_STANDINGS;
                return;
            }
            // releasing the button starts the swing
            case 9: {
                if ((mask & 0x20) == 0 && (mask & 0x1000) == 0) {
                    if (powerGauge.x >> 8 > 15) {
                        MainCanvas.playSound(1);
                        int oldMode = caddie.frame;
                        caddie.setState(1, 1);
                        caddie.frame = oldMode;
                        // holding full power for too long weakens the shot
                        if (powerGauge.x >> 8 >= 100) {
                            shotPercent = 100;
                            if (gameTime - powerFullTime > 300) {
                                shotPercent = 70;
                            } else
                                MainCanvas.vibrate(400);
                            powerGauge.x = shotPercent << 8;
                        }
                        pendingState = 10;
                        return;
                    }
                    // 15 percent or less cancels the swing.
                    pendingState = 3;
                    return;
                }
                break;
            }
            // ball in flight: skip or steer the spin marker
            case 11: {
                // Skips the rest of the flight by running the physics until the ball is at rest.
                // The stop itself is handled by the next update.
                if (keyCode == -7) {
                    while (ballPos.vx != 0 || ballPos.vy != 0 || ballPos.vz != 0)
                        stepBall(ballPos, false);
                    trailPoints.removeAllElements();
                }
                if (gameTime > nextInputTime) {
                    // The diagonal mask bits move the spin marker on both axes, 1800 per step. Its
                    // distance from the centre is capped at 25600 below.
                    if ((mask & 8) != 0
                            || (mask & 0x800) != 0
                            || (mask & 0x100) != 0
                            || (mask & 0x4000) != 0) {
                        spinMarker.x -= 1800;
                        nextInputTime = (gameTime + 40);
                    }
                    if ((mask & 0x10) != 0
                            || (mask & 0x2000) != 0
                            || (mask & 0x400) != 0
                            || (mask & 0x10000) != 0) {
                        spinMarker.x += 1800;
                        nextInputTime = (gameTime + 40);
                    }
                    if ((mask & 2) != 0
                            || (mask & 0x200) != 0
                            || (mask & 0x100) != 0
                            || (mask & 0x400) != 0) {
                        spinMarker.y -= 1800;
                        nextInputTime = (gameTime + 40);
                    }
                    if ((mask & 4) != 0
                            || (mask & 0x8000) != 0
                            || (mask & 0x4000) != 0
                            || (mask & 0x10000) != 0) {
                        spinMarker.y += 1800;
                        nextInputTime = (gameTime + 40);
                    }
                }
                // Puts the spin marker back in the centre.
                if (keyCode == Canvas.KEY_NUM0) {
                    spinMarker.x = spinMarker.y = 0;
                }
                // Once the ball bounces, spinMarker.moving is false and the marker stays where it
                // is.
                if (spinMarker.moving) {
                    spinMarker.heading = angleBetween(new Ball(0, 0),
                            new Ball(spinMarker.x, spinMarker.y));
                    int used = (int) distance(new Ball(0, 0), new Ball(
                            spinMarker.x, spinMarker.y));
                    spinMarker.speed = Math.min(used, 100 << 8);
                }

                break;
            }
            // next shot information
            case 12: {
                if (keyCode != Canvas.FIRE
                    && keyCode != Canvas.KEY_NUM5
                    && keyCode != -7) {
                    break;
                }
                if (slideOffset != 0) {
                    slideOffset = 0;
                    return;
                }
                // the next shot is played from where the ball lies
                teePoint.x = ballPos.x;
                teePoint.y = ballPos.y;
                // A ball that ended in water or out of bounds has already been moved back to the
                // old spot, so the lie from before that shot is restored.
                if (lastSurface == 4 || lastSurface == 5) {
                    lastSurface = savedSurface;
                }
                // On lie type 1 play switches to the putt frame, scaled by 12. Example: a real
                // distance of 2560 puts the cup at (0, 30720).
                if (lastSurface == 1) {
                    // on the green: switch to the putting view
                    pendingState = 4;
                    int dist = (int) distance(ballPos, holePoint);
                    int heading = angleBetween(ballPos, holePoint);
                    ballPos = new Ball(0, 0);
                    ballPos.heading = heading;
                    aimTarget = new Ball(0, dist * 12);
                    return;
                }
                pendingState = 2;
                return;
            }
        }
    }

    // set the starting velocity of a shot from the club, power and lie
    private void launchBall(Ball b, int heading, int clubIdx, int percent,
                            int lastSurf) {
        // Lie -1 (the tee) uses 100, so there is no random loss. Otherwise terrain column 2 gives
        // the lowest percent kept.
        int lower = 100;
        if (lastSurf >= 0)
            lower = CourseData.terrain[lastSurf][2];
        // the lie makes the power vary randomly
        if (lower < 100) {
            // Scales the percent by a random factor from lower to 99. Example: with lower at 80, a
            // 100 percent shot becomes 80..99.
            percent = percent
                    * (lower + Math.abs(random.nextInt()) % (100 - lower)) / 100;
        }
        percent = clubIdx >= 10 ? percent : (0 + percent * 100 / 100);

        // The speed is the club's powerScale times the percent. The club's launch angle splits it
        // into a vertical part, vz, and a ground part, which the heading then splits into vx and
        // vy.
        int p = clubs[clubIdx].powerScale
                * percent / 100;
        int angle = clubs[clubIdx].angle;
        int cx = (p * cosine(angle) >> 8);
        int sx = (p * sine(angle) >> 8);
        int cy = cosine(heading);
        int sy = sine(heading);
        b.vz = sx;
        b.vx = (cx * cy >> 8);
        b.vy = (cx * sy >> 8);
        // Clears the per-shot state so a reused Ball starts a new flight.
        b.frame = 0;
        b.spin = 0;
        b.glideSteps = 0;
        b.landed = false;
    }

    // advance the ball by one step: flight, bounce and roll
    private void stepBall(Ball b, boolean simulation) {
        // check proximity to hole
        if (!simulation && distance(b, holePoint) < 300)
            if (b.z <= 0) {
                // A real ball on the ground within 300 of the hole is stopped in it. Simulation
                // runs skip this, as they skip the wind, and read every ground cell as type 1.
                b.vx = b.vy = b.vz = 0;
                b.x = holePoint.x;
                b.y = holePoint.y;
                b.z = 0;
                return;
            }
        // moves the ball
        b.x += b.vx;
        b.y += b.vy;
        b.z += b.vz;
        // change physics in flight
        if (b.z > 0) {
            // Gravity removes 42 per step. The wind is added only on every third frame.
            b.vz -= 42;
            if (!simulation && b.frame % 3 == 0) {
                // the wind pushes the ball in flight
                b.vx += windForce.x;
                b.vy += windForce.y;
            }
        }
        // terrain-based physics on the ground
        else if (b.z <= 0) {
            b.z = 0;
            // Simulation runs use type 1 everywhere, so club ranges do not depend on the hole
            // being played.
            int type = 1;
            if (!simulation)
                type = terrainAt(worldToMap(b.x >> 8), worldToMap(b.y >> 8));

            // Terrain column 0 is the bounce factor and column 1 the rolling factor, both in
            // percent.
            int bounce = CourseData.terrain[type][0];
            int roll = CourseData.terrain[type][1];
            // A landing reverses vz, scaled by the bounce factor. A rebound of 42 or less, no more
            // than one step of gravity, ends the bouncing.
            if (b.vz != 0) {
                // bounce
                b.vz = -(b.vz * bounce / 100);
                b.vx = b.vx * bounce / 100;
                b.vy = b.vy * bounce / 100;
                spinMarker.moving = false;
                spinMarker.speed = spinMarker.speed * bounce / 100;
                if (Math.abs(b.vz) <= 42)
                    b.vz = 0;
            } else {
                spinMarker.speed = spinMarker.speed * roll / 100;
            }
            // the spin set with the spin marker pushes the ball
            int pushAngle = angleBetween(zeroPoint,
                    new Ball(b.vx, b.vy));
            // The spin marker's heading is taken relative to 192, so a marker at 192 pushes along
            // the ball's direction of travel. The push is up to twice the ground speed, scaled by
            // the marker strength in percent, which is at most 100.
            pushAngle += (spinMarker.heading - 192);

            int push = Math.min(spinMarker.speed >> 8, 100);
            int speed = (int) distance(zeroPoint, new Ball(b.vx, b.vy));

            push = push * (speed << 1) / 100;
            b.vx += (cosine(pushAngle) * push) >> 8;
            b.vy += (sine(pushAngle) * push) >> 8;
            // A ball caught in a cell moves only through glide() and keeps vx at 1 until that
            // ends, so the stop check in update does not fire early.
            if (b.landed) {
                if (b.gliding) {
                    b.glide();
                    b.vx = 1;
                } else
                    b.vx = b.vy = 0;
            } else {
                // rolling friction
                b.vx = b.vx * roll / 100;
                b.vy = b.vy * roll / 100;
                // a slow ball stops
                if (!simulation
                        && Math.abs(b.vx) + Math.abs(b.vy) < 100) {
                    // Below a combined speed of 100 the ball stops, unless it is off the map.
                    int px = worldToMap(b.x >> 8);
                    int py = worldToMap(b.y >> 8);
                    if (px >= 0 && py >= 0 && px < mapCols * cellSize
                            && py < mapRows * cellSize) {
                        b.vx = b.vy = 0;
                        int idx = (px / cellSize) + mapCols * (py / cellSize);
                        int cellHeight = getPackedByte(cellHeights, idx);
                        // high enough ground catches the ball in the cell centre
                        if (cellHeight >= CourseData.catchHeight[type]
                                && CourseData.catchHeight[type] >= 0) {
                            // The centre of the cell in map pixels. Example: cell 3 with 16-pixel
                            // tiles gives 56.
                            px = ((px / cellSize) * tileWidth)
                                    + (tileWidth >> 1);
                            py = ((py / cellSize) * tileHeight) + (tileHeight >> 1);
                            b.glideTo(mapToWorld(px << 8), mapToWorld(py << 8), 50);
                            b.landed = true;
                            b.vx = 1;
                        }
                    }
                }
            }
        }
        // frame drives the wind that is added every third step.
        ++b.frame;
    }

    public final void paint(Graphics g) {

        // Nothing is drawn until the first transition has set prevState. needsRedraw is raised
        // only on transitions and every 40 ms.
        if (prevState >= 0 && needsRedraw) {
            boolean showHUD = true;
            boolean showMinimap = false;

            // draw the hole
            g.setClip(0, fontHeight - 1, screenWidth,
                    viewHeight - (fontHeight << 1) + 1);
            // HUD text is repainted only when hudDirty is set, so for states that keep the HUD the
            // scene is clipped off the two bars.
            switch (prevState) {
                case 0:
                    // The hole briefing.
                case 1: {
                    showHUD = false;
                    g.setClip(0, 0, screenWidth, viewHeight);
                    drawScene(g, true);
                    textRenderer.drawString(g, headerText, 2, 2, Graphics.LEFT | Graphics.TOP);
                    // blink the hint line
                    if (((gameTime / 500) % 2) == 0) {
                        // The hint shows for 500 ms out of every second.
                        textRenderer.drawString(g, hintText, (screenWidth >> 1),
                                viewHeight - 2, Graphics.HCENTER | Graphics.BOTTOM);
                    }
                    break;
                }
                case 2: {
                    showMinimap = true;
                    drawScene(g, true);
                    // aiming cursor, kept inside the view
                    int aimX=(worldToMap(aimPoint.x) >> 8);
                    int aimY=(worldToMap(aimPoint.y) >> 8);
                    // The cursor stays below the header. Near the bottom edge of the world it is
                    // lifted above the footer.
                    int top = Math.max(aimY - viewY, fontHeight);
                    if (aimY >= ((worldToMap(worldHeight)) >> 8)-(clubSprite.height + 2))
                        top = viewHeight - fontHeight - (cursorAnim.height >> 1);
                    cursorAnim.draw(g, aimX - viewX,
                            top, Graphics.HCENTER | Graphics.TOP);
                    break;
                }
                // ready to swing, charging and swinging
                case 3:
                case 5:
                case 9:
                case 10: {
                    // On lie type 1 these states draw the putt view instead of the map.
                    if (lastSurface == 1) {
                        drawGreen(g, false, false);
                    } else {
                        showMinimap = true;
                        drawScene(g, true);
                    }
                    drawPowerGauge(g);

                    // on the green the ball is drawn at the bottom centre
                    if (lastSurface == 1) {
                        int bx = screenWidth >> 1;
                        int by = viewHeight - fontHeight - 6;
                        int lift = 0;
                        if (prevState == 10) {
                            int offset = 0;
                            for (int t = 0; t < trailPoints.size(); t++) {
                                g.setColor(0xff0000
                                        | (t * 255 / trailPoints.size()) << 8);
                                Ball c = (Ball) trailPoints.elementAt(t);
                                g.fillArc(bx - 1, by - offset / (offset >> 8)
                                        - ((worldToMap(c.z) >> 8) << 1) - 1,
                                        2, 2, 0, 360);
                            }
                            Ball last = null;
                            int lastY = worldToMap(last.y) >> 8;
                            by -= offset / (offset >> 8);
                            lift = (worldToMap(last.z) >> 8) << 1;
                        }
                        drawDot(g, bx, by - lift, 4);

                    }
                    break;
                }

                case 11: {
                    // ball in flight with the spin marker
                    showHUD = false;
                    g.setClip(0, 0, screenWidth, viewHeight);
                    drawScene(g, true);
                    // The big ball icon sits in the bottom-right corner. The blue dot shows the
                    // spin marker's direction, with the sweep offset measured from the ball's
                    // edge.
                    int px = screenWidth - (ballLieSprite.width >> 1);
                    int py = viewHeight - (ballLieSprite.height >> 1);
                    bigBallSprite.draw(g, px, py, 0, 0, Graphics.HCENTER | Graphics.VCENTER);
                    if (spinMarker.moving) {
                        g.setColor(0xff);
                        int v = 0;
                        if (spinMarker.speed > 0) {
                            // v runs from minus half the icon width to plus half as spinSweep
                            // goes from 0 to 25600.
                            v = -(bigBallSprite.width >> 1)
                                    + (spinSweep >> 8)
                                    * bigBallSprite.width / 100;
                        }
                        g.fillArc(px + (v * cosine(spinMarker.heading) >> 8)
                                - 2, py + (v * sine(spinMarker.heading) >> 8) - 2,
                                4, 4, 0, 360);
                    }
                    break;
                }
                case 4:
                    // putting view
                case 6: {
                    if (prevState == 6) {
                        showHUD = false;
                        g.setClip(0, 0, screenWidth, viewHeight);
                    }
                    drawGreen(g, prevState == 4, ballNearHole);
                    if (prevState == 4) {
                        g.setClip(0, 0, screenWidth, viewHeight);
                        drawPowerGauge(g);
                    }
                    if (!ballNearHole && prevState != 4) {
                        caddie.draw(g, screenWidth >> 1, viewHeight
                                - fontHeight, Graphics.HCENTER | Graphics.BOTTOM);
                    }
                    break;
                }
                case 12:
                    // next shot information
                case 8:
                    // the full hole completion score screen
                case 7:
                case 13: {
                    showHUD = false;
                    g.setClip(0, 0, screenWidth, viewHeight);
                    // The box is at least half the screen wide and a quarter of the view high.
                    // slideOffset shifts it right while it slides in.
                    int boxW = Math.max(popupWidth + 4, screenWidth >> 1);
                    int boxH = Math.max(popupHeight + 4, viewHeight >> 2);
                    int py = (viewHeight >> 1) - (boxH >> 1);
                    int px = (screenWidth >> 1) - (boxW >> 1) + slideOffset;

                    if (prevState == 8) {
                        drawGreen(g, false, true);
                    } else
                    if (prevState == 7) {
                        drawGreen(g, false, ballNearHole);
                        if (!ballNearHole)
                            caddie.draw(g, screenWidth >> 1, viewHeight
                                    - fontHeight, Graphics.HCENTER
                                    | Graphics.BOTTOM);
                    } else {
                        drawScene(g, false);
                    }
                    // draw popup
                    g.setClip(px - 1, py - 1, boxW + 2, boxH + 2);
                    g.setColor(0xffffff);
                    g.fillRect(px - 1, py - 1, boxW + 2, boxH + 2);
                    g.setColor(0);
                    g.fillRect(px, py, boxW, boxH);
                    textRenderer.drawString(g, popupText, px + (boxW >> 1), py
                            + (boxH >> 1), Graphics.HCENTER | Graphics.VCENTER);
                    break;
                }

            }

            // draw the HUD
            if (showHUD) {
                g.setClip(0, 0, screenWidth, viewHeight);
                if (hudDirty) {
                    g.setColor(0x343434);
                    g.fillRect(0, -1, screenWidth, fontHeight);
                    g.setColor(0x666666);
                    g.fillRect(0, fontHeight >> 1, screenWidth + 2, (fontHeight >> 1) - 1);

                    g.setColor(0x343434);
                    g.fillRect(0, viewHeight - fontHeight, screenWidth, fontHeight);
                    g.setColor(0x666666);
                    g.fillRect(0, viewHeight - fontHeight + (fontHeight >> 1), screenWidth, (fontHeight >> 1) - 1);

                    // hole number
                    textRenderer.drawString(g, labels[112]
                                    + Integer.toString(holeNumber), 2, 2,
                            Graphics.LEFT | Graphics.TOP);
                    // draw the par text
                    textRenderer.drawString(g, labels[136] + " "
                                    + Integer.toString(par), holeLabelWidth + 4,
                            2, Graphics.LEFT | Graphics.TOP);
                    textRenderer.drawString(g, clubs[clubIndex].label,
                            clubSprite.width, viewHeight,
                            Graphics.LEFT | Graphics.BOTTOM);
                    // the putter's range is shown in smaller units when short
                    if (clubIndex == 13) {
                        // The putter's range is in putt-frame units of 256, so dividing by 12
                        // gives real units and by 3 again gives labels[114] units. Below 1 it
                        // falls back to labels[115], or to the raw value with labels[116] when the
                        // real value is under 3.
                        int dist = clubs[clubIndex].maxDistance;
                        int y = dist / 12;
                        int val = y / 3;
                        String distStr = labels[114];

                        if (val < 1) {
                            if (y < 3) {
                                val = dist;
                                distStr = labels[116];
                            } else {
                                val = y;
                                distStr = labels[115];
                            }
                        }
                        textRenderer.drawString(g, Integer.toString(val) + distStr,
                                clubLabelWidth + clubSprite.width + 2 + (distanceWidth >> 1), viewHeight,
                                Graphics.HCENTER | Graphics.BOTTOM);

                    } else {
                        int dist = clubs[clubIndex].maxDistance;
                        // Other clubs store world units, so dividing by 3 and shifting by 8 gives
                        // labels[114] units.
                        int y = dist / 3;
                        y = y >> 8;
                        textRenderer.drawString(g, Integer.toString(y) + labels[114],
                                clubLabelWidth + clubSprite.width + 2 + (distanceWidth >> 1),
                                viewHeight,
                                Graphics.HCENTER | Graphics.BOTTOM);
                    }
                }
                // draw the club image
                clubSprite.draw(g, 2, viewHeight, 0, clubs[clubIndex].type,
                        Graphics.LEFT | Graphics.BOTTOM);
                // draw the lie icon
                if (hudDirty && (prevState == 3 || prevState == 9 || prevState == 2)) {
                    // Uses frame lastSurface + 1, so the tee (-1) gets frame 0. Lies beyond the
                    // sprite's frames fall back to a block in the terrain colour.
                    if (lastSurface < ballLieSprite.frameCount - 1) {
                        ballLieSprite.draw(g, screenWidth, viewHeight, 0, lastSurface
                                        + 1, Graphics.RIGHT | Graphics.BOTTOM);
                    } else if (lastSurface < 6) {
                        g.setColor(CourseData.terrain[lastSurface][3]);
                        g.fillRect(screenWidth - ballLieSprite.width, viewHeight
                                - (ballLieSprite.height >> 1), ballLieSprite.width,
                                ballLieSprite.height);
                    }

                }
                bigBallSprite.draw(g, screenWidth - (ballLieSprite.width >> 1),
                        viewHeight - (ballLieSprite.height >> 1), 0, 0, Graphics.HCENTER | Graphics.VCENTER);
                // draw the wind information, not on the green
                if (lastSurface != 1) {
                    if (hudDirty) {
                        textRenderer.drawString(g, Integer.toString(windForce.speed) + labels[113],
                                screenWidth - windSprite.width - 2, 2,
                                Graphics.RIGHT | Graphics.TOP);
                    }
                    windSprite.draw(g, screenWidth, 0, 0, 0, Graphics.RIGHT
                            | Graphics.TOP);
                    if (windForce.speed > 0) {
                        // A sprite with at least 8 frames has one frame per direction after frame
                        // 0. With fewer frames, directions share frame f and differ only in the
                        // rotation argument.
                        if (windSprite.frameCount >= 8) {
                            windSprite.draw(g, screenWidth, 0, 0,
                                    windDirection + 1, Graphics.RIGHT | Graphics.TOP);
                        } else {
                            // draw wind arrows
                            int f = 0;
                            int rotation = 1;
                            switch (windDirection) {
                                case 1:
                                    rotation = 2;
                                    break;
                                case 2:
                                    f = 5;
                                    break;
                                case 3:
                                    rotation = 2;
                                    f = 5;
                                    break;
                                case 4:
                                    f = 3;
                                    break;
                                case 5:
                                    rotation = 2;
                                    f = 3;
                                    break;
                                case 6:
                                    f = 6;
                                    break;
                                case 7:
                                    rotation = 2;
                                    f = 6;
                                    break;
                            }
                            windSprite.draw(g, screenWidth, 0, 0, rotation,
                                    Graphics.RIGHT | Graphics.TOP, f);
                        }
                    }
                }
                hudDirty = false;
            }

            // draw the minimap
            if (showMinimap && prevState == 2) {
                // The minimap has one pixel per map cell. World points map onto it by x * width /
                // worldWidth.
                int px = minimap.getWidth() + 2;
                int py = minimap.getHeight() + 2;
                int ix = screenWidth - px - 2;
                int iy = 8 + windSprite.height;
                // move the minimap away from the aim point
                if (prevState == 2 && (worldToMap(aimPoint.x) >> 8) - viewX > ix) {
                    ix = 2;
                }
                g.setColor(0);
                g.fillRect(ix - 1, iy - 1, px, py);
                g.drawImage(minimap, ix, iy, Graphics.LEFT | Graphics.TOP);
                int x1 = ix
                        + holePoint.x * minimap.getWidth() / worldWidth;
                int y1 = iy
                        + holePoint.y * minimap.getHeight() / worldHeight;
                // flag at the hole
                g.setColor(0xff0000);
                g.fillRect(x1, y1 - 4, 3, 2);
                g.setColor(0x000000);
                g.drawLine(x1, y1, x1, y1 - 4);
                // line from the tee to the aim point
                x1 = teePoint.x * minimap.getWidth() / worldWidth;
                y1 = teePoint.y * minimap.getHeight() / worldHeight;
                int x2 = aimPoint.x
                        * minimap.getWidth() / worldWidth;
                int y2 = aimPoint.y
                        * minimap.getHeight() / worldHeight;
                // Keeps the aim mark inside the minimap's clip at the bottom edge.
                if (y2 >= minimap.getHeight())
                    y2 -= 2;
                g.setColor(0x28ff28);
                g.setClip(ix, iy, minimap.getWidth(), minimap.getHeight());
                g.drawLine(ix + x1, iy + y1, ix + x2, iy + y2);
                g.setColor(0x24ff);
                g.drawLine(ix + x2 - 1, iy + y2 + 1, ix + x2 + 1, iy + y2 + 1);
                g.drawLine(ix + x2, iy + y2 - 1 + 1, ix + x2, iy + y2 + 1 + 1);
            }
            // tutorial popup
            if (prevState == 3) {
                if (showTutorial) {
                    int boxW = Math.max(popupWidth + 4, screenWidth >> 1);
                    int boxH = Math.max(popupHeight + 4, viewHeight >> 2);
                    int py = (viewHeight >> 1) - (boxH >> 1);
                    int px = (screenWidth >> 1) - (boxW >> 1) + slideOffset;

                    // draw white background and response box
                    g.setClip(px, py, boxW, boxH);
                    g.setColor(0xffffff);
                    g.fillRect(px, py, boxW, boxH);
                    g.setColor(0);
                    g.fillRect(px + 1, py + 1, boxW - 2, boxH - 2);
                    textRenderer.drawString(g, popupText, px + (boxW >> 1), py
                            + (boxH >> 1), Graphics.HCENTER | Graphics.VCENTER);
                }
            }

            // The footer is repainted only on transitions and on the first frame.
            if (footerDirty) {
                g.setClip(0,viewHeight,screenWidth,screenHeight - viewHeight);
                g.setColor(0x000000);
                g.fillRect(0,viewHeight,screenWidth,screenHeight - viewHeight);
                textRenderer.drawString(g, footerLeft, 2, screenHeight - 2,
                        Graphics.LEFT | Graphics.BOTTOM);
                textRenderer.drawString(g, footerRight, screenWidth - 2,
                        screenHeight - 2, Graphics.RIGHT | Graphics.BOTTOM);
                footerDirty = false;
            }
            needsRedraw = false;
        }
    }


    /**
     * Draws the scrolled map, then the caddie, trees, ball, trail and flag in view coordinates.
     * drawCaddie decides whether the caddie is drawn.
     */
    private void drawScene(Graphics g, boolean drawCaddie) {
        // Draw map
        g.drawImage(buffer, 0, 0, Graphics.LEFT | Graphics.TOP);

        int px = worldToMap(ballPos.x) >> 8;
        int py = worldToMap(ballPos.y) >> 8;
        int pz = worldToMap(ballPos.z) >> 8;
        // calculate hole position
        int fx = (worldToMap(holePoint.x) >> 8) - viewX;
        int fy = (worldToMap(holePoint.y) >> 8) - viewY;

        int aimY = (worldToMap(aimPoint.y) >> 8) - viewY;
        // a high ball is drawn above the caddie and the trees
        if (pz > 12) {
            // draw caddie
            if (drawCaddie) {
                int teeY = (worldToMap(teePoint.y) >> 8) - viewY;
                int anchor = 40;
                int shift = 0;
                if (teeY < aimY) {
                    anchor = 40 + 124;
                }
                if (caddie.moveCount > 2) {
                    shift = caddie.posX;
                }
                caddie.draw(g, (worldToMap(teePoint.x) >> 8) - viewX - 2 + shift, teeY, anchor);
            }
            // draw trees
            for (int i = 0; i < treePositions.size(); ++i) {
                Ball tp = (Ball) treePositions.elementAt(i);
                int x = (worldToMap(tp.x) >> 8) - viewX;
                int y = (worldToMap(tp.y) >> 8) - viewY;

                if (x < -(treeSprite.width >> 1)
                        || x > screenWidth + (treeSprite.width >> 1)
                        || y < -(treeSprite.height >> 1)
                        || y > viewHeight + (treeSprite.height >> 1))
                    continue;
                treeSprite.draw(g, x, y, 0, tp.kind, Graphics.HCENTER | Graphics.VCENTER);
            }
        }

        // draw the ball's shadow
        g.setColor(0);
        g.fillArc(px - viewX - 2, py - viewY - 2, 4, 4, 0, 360);
        if (ballPos.vz < 0) {
            // The ball grows from 4 to 8 pixels with height, up to 50 pixels high; at 25 pixels it
            // is 6. A falling ball is drawn before the trail and a rising one after it.
            int s = 4 + ((Math.min(pz, 50) << 2) / 50);
            drawDot(g, px - viewX, py - viewY - pz, s);
        }
        // draw ball path
        {
            for (int t = 0; t < trailPoints.size(); t++) {
                // The trail runs from red for the oldest point to yellow for the newest, and its
                // dots grow toward the ball.
                g.setColor(0xff0000
                        | (t * 255 / trailPoints.size()) << 8);
                Ball c = (Ball) trailPoints.elementAt(t);
                int tx = (worldToMap(c.x) >> 8) - viewX;
                int ty = (worldToMap(c.y) >> 8) - viewY;
                ty -= (worldToMap(c.z) >> 8);
                int tz = (c.z) >> 8;
                if (tx > 0 && tx < screenWidth && ty > 0 && ty < viewHeight) {
                    int size = 4 + ((Math.min(tz, 50) << 1) / 50);
                    size = Math.max(size, 1);
                    int v = (t * size / trailPoints.size());
                    g.fillArc(tx - (v >> 1), ty - (v >> 1), v, v, 0, 360);
                }
            }
        }
        if (ballPos.vz >= 0) {
            int s = 4 + ((Math.min(pz, 50) << 2) / 50);
            drawDot(g, px - viewX, py - viewY - pz, s);
        }
        // The flag is drawn only while it is within half a sprite of the view.
        if (fx >= -(flagSprite.width >> 1)
                && fx <= screenWidth + (flagSprite.width >> 1)
                && fy >= -(flagSprite.height >> 1)
                && fy <= viewHeight + (flagSprite.height >> 1)) {
            flagSprite.draw(g, fx, fy, 1, 0, Graphics.LEFT | Graphics.BOTTOM);
            flagSprite.draw(g, fx, fy - flagSprite.frameOffsets[1][0], 0, 0,
                    Graphics.LEFT | Graphics.BOTTOM);
        }

        // a low ball is drawn below the caddie and the trees
        if (pz <= 12) {
            // draw caddie
            if (drawCaddie) {
                int teeY = (worldToMap(teePoint.y) >> 8) - viewY;
                int anchor = 40;
                if (teeY < aimY)
                    anchor = 40 + 124;
                int shift = 0;
                if (caddie.moveCount > 2) {
                    shift = caddie.posX;
                }
                caddie.draw(g, (worldToMap(teePoint.x) >> 8) - viewX - 2 + shift, teeY, anchor);
            }
            // draw trees
            for (int i = 0; i < treePositions.size(); ++i) {
                Ball tp = (Ball) treePositions.elementAt(i);
                int x = (worldToMap(tp.x) >> 8) - viewX;
                int y = (worldToMap(tp.y) >> 8) - viewY;

                if (x < -(treeSprite.width >> 1)
                        || x > screenWidth + (treeSprite.width >> 1)
                        || y < -(treeSprite.height >> 1)
                        || y > viewHeight + (treeSprite.height >> 1))
                    continue;
                treeSprite.draw(g, x, y, 0, tp.kind, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }

    // render the putting view: either a close-up of the cup, or the green in
    // perspective with the cup, the aiming cursor and the ball
    private void drawGreen(Graphics g, boolean aiming,
                                boolean closeUp) {
        // get clip
        int cx = g.getClipX();
        // The caller's clip is saved and put back after the buffer is drawn.
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();

        // bottom centre of the putting view
        int bx = screenWidth >> 1;
        int by = viewHeight - fontHeight - 6;

        // In the close-up, the ball is drawn at twice its offset from the cup, in putt-frame units
        // of 256.
        if (closeUp) {
            // close-up of the cup with the ball placed relative to it
            g.drawImage(buffer, 0, 0, Graphics.LEFT | Graphics.TOP);
            int hx = screenWidth >> 1;
            int hy = viewHeight >> 1;
            g.setColor(0x5c4628);
            g.fillArc(hx - 8, hy - 8, 16, 16, 0, 360);
            g.setColor(0xf1f1f1);
            g.fillArc(hx - 7, hy - 7, 15, 15, 0, 360);
            g.setColor(0x142116);
            g.fillArc(hx - 7, hy - 7, 14, 14, 0, 360);
            drawDot(g, hx + ((aimTarget.x >> 8) - (ballPos.x >> 8) << 1),
                    hy + ((aimTarget.y >> 8) - (ballPos.y >> 8) << 1), 8);
            return;
        }
        int hud = fontHeight << 1;
        g.drawImage(buffer, 0, 0, Graphics.LEFT | Graphics.TOP);
        g.setClip(cx, cy, cw, ch);
        // screen length of the longest putt shown
        int viewLength = (viewHeight - hud - fontHeight - 4 - 4) << 8;
        // The scale has a floor of 66560 (260 << 8), so short putts are not stretched across the
        // whole green. The grid gains one row and column per 66560, from 4 up to 10.
        int maxDist = Math.max((int) distance(zeroPoint, aimTarget), 260 << 8);
        int cols = Math.min(4 + maxDist / (260 << 8), 10);
        int rows = Math.min(4 + maxDist / (260 << 8), 10);
        if (aiming) {
            // perspective grid of the green with dots drifting with the wind
            int nearW = screenWidth - 8;
            int farW = (screenWidth >> 1) - 8;
            int gridH = viewHeight - hud - fontHeight - 8;
            int baseY = viewHeight - fontHeight - 2;
            int rowStep = gridH / rows;
            int windAngle = ballPos.heading + windVector.heading + 128;
            int windX = cosine(windAngle) * windVector.speed >> 8;
            int windY = sine(windAngle) * windVector.speed >> 8;
            // Wind dots cross a cell in period ms, which is shorter at higher difficulty: 20000,
            // 13334 or 6667. Stronger wind shortens the span further, down to 4000. windVector.speed is
            // at least 12, so the divisor is never zero.
            int period = 20000 - 20000 * MainCanvas.difficulty / 3;
            for (int r = 0; r <= rows; r++) {
                // Rows narrow from nearW at the bottom to farW at the top to suggest perspective.
                int w = farW + (nearW - farW) * (rows - r) / rows;
                int x1 = (screenWidth >> 1) - (w >> 1);
                int x2 = (screenWidth >> 1) + (w >> 1);
                int y = baseY - rowStep * r;
                g.setColor(0x8ae83e);
                g.drawLine(x1, y, x2, y);
                g.setColor(0xffffff);
                for (int i = 0; i < cols; i++) {
                    int span = Math.max(period - Math.abs(windX) * period / windVector.speed, 4000);
                    int step = span / cols;
                    int len = x2 - x1;
                    int pos = step * i + (int) (gameTime % step);
                    if (windX < 0)
                        pos = step * i + step - (int) (gameTime % step);
                    int dx = x1 + pos * len / span;
                    g.drawLine(dx, y, dx, y);
                }
            }
            int topY = baseY - rowStep * rows;
            int bottomY = baseY;
            for (int c = 0; c <= cols; c++) {
                int x1 = (screenWidth >> 1) - (farW >> 1) + farW * c / cols;
                int x2 = (screenWidth >> 1) - (nearW >> 1) + nearW * c / cols;
                g.setColor(0x8ae83e);
                g.drawLine(x1, topY, x2, bottomY);
                g.setColor(0xffffff);
                for (int i = 0; i < rows; i++) {
                    int span = Math.max(period - Math.abs(windY) * period / windVector.speed, 4000);
                    int step = span / rows;
                    int lenX = x2 - x1;
                    int lenY = bottomY - topY;
                    int pos = step * i + (int) (gameTime % step);
                    if (windY < 0)
                        pos = step * i + step - (int) (gameTime % step);
                    int dx = x1 + pos * lenX / span;
                    int dy = topY + pos * lenY / span;
                    g.drawLine(dx, dy, dx, dy);
                }
            }
        }

        // draw the cup
        int screenDistance = (int) (distance(zeroPoint, aimTarget)
                * viewLength / maxDist);

        // A point at distance d and angle a is drawn d * inf / maxDist from the ball marker,
        // mirrored so that angle 64 points up the screen. The two shifts by 8 remove the trig
        // scale and the 8.8 fixed point.
        int screenAngle = angleBetween(zeroPoint, aimTarget);
        int mx = bx - (cosine(screenAngle) * screenDistance >> 8 >> 8);
        int my = by - (sine(screenAngle) * screenDistance >> 8 >> 8);
        // The cup shrinks from 8 pixels at the ball to 6 at the far end.
        int cupWidth = 8 - screenDistance * 2 / viewLength;
        int cupHeight = cupWidth >> 1;
        g.setColor(0x000000);
        g.fillArc(mx - (cupWidth >> 1), my - (cupHeight >> 1), cupWidth, cupHeight, 0, 360);

        if (aiming) {
            // draw the aiming cursor
            g.setClip(0, fontHeight, screenWidth, viewHeight - (fontHeight << 1));
            screenDistance = (int) (shotPower * viewLength / maxDist);
            screenAngle = aimAngle;
            mx = bx - (cosine(screenAngle) * screenDistance >> 8 >> 8);
            my = by - (sine(screenAngle) * screenDistance >> 8 >> 8);
            cursorAnim.draw(g, mx, my, Graphics.HCENTER | Graphics.VCENTER);
        }

        if (ballPos.visible) {
            screenDistance = (int) (distance(zeroPoint, ballPos) * viewLength / maxDist);

            screenAngle = angleBetween(zeroPoint, ballPos);
            mx = bx - (cosine(screenAngle) * screenDistance >> 8 >> 8);
            my = by - (sine(screenAngle) * screenDistance >> 8 >> 8);
            // A ball that rolls past the top stops being drawn for the rest of the putt.
            if (my >= 0)
                drawDot(g, mx, my, 4);
            else
                ballPos.visible = false;
        }
    }

    /**
     * Draws a vertical gauge, half the view high, above the club icon. The fill shows the gradient
     * clipped to the charged fraction, and the grey mark shows the target percent.
     */
    private void drawPowerGauge(Graphics g) {
        // get clip
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();

        // draw power bar

        int height = viewHeight >> 1;
        int py = viewHeight - (clubSprite.height) - height - 4;
        g.setColor(0);
        g.fillRect(2, py, 6, height);
        // Example: a 160-pixel view gives an 80-pixel bar, and 50 percent shows its lower 40
        // pixels.
        int h = (height * (powerGauge.x >> 8)) / 100;
        g.setClip(2, py + height - h, 6, h);
        MainCanvas.drawGradient(g, 2, py, 6, height, 0xfb4d09, 0xff9805);

        g.setClip(0, 0, screenWidth, viewHeight);
        // target power mark, frame and percentages
        h = (height * powerPercent / 100);
        g.setColor(0xbfbfbf);
        g.drawLine(2, py + height - h, 8, py + height - h);
        g.setColor(0xbfbfbf);
        g.drawRect(2, py, 6, height);
        textRenderer.drawString(g, Integer.toString(powerPercent) + "%", 12, py,
                Graphics.LEFT | Graphics.TOP);
        textRenderer.drawString(g, Integer.toString(powerGauge.x >> 8) + "%", 2,
                py - 2, Graphics.LEFT | Graphics.BOTTOM);
        g.setClip(cx, cy, cw, ch);
    }

    // draw a dot that stands out against any background by making
    // a smaller white dot overlap a larger solid black one
    private static void drawDot(Graphics g, int x, int y, int size) {
        g.setColor(0);
        g.fillArc(x - (size >> 1), y - (size >> 1), size, size, 0, 360);
        --size;
        g.setColor(0xffffff);
        g.fillArc(x - (size >> 1), y - (size >> 1), size, size, 0, 360);
    }

    // returns the direction from one point to another in 256 steps
    private int angleBetween(Ball a, Ball b) {
        // Returns a direction in 256 steps per turn. 0 points along +x and 64 along +y, which is
        // down the screen, matching sine() and cosine(). Two equal points give 0.
        int x1 = a.x;
        int y1 = a.y;
        int x2 = b.x;
        int y2 = b.y;
        int dx = Math.abs(x1 - x2);
        if (dx == 0) {
            if (y2 > y1)
                return 64;
            else if (y2 < y1)
                return 192;
            else
                return 0;
        }
        int dy = Math.abs(y1 - y2);
        // Slope |dy| / |dx| scaled by 256. For dx equal to dy it is 256, the tangent of step 32,
        // an eighth of a turn.
        int slope = (dy << 8) / dx;

        // find the closest tangent
        int match = 0x7fffffff;
        int end = 0;
        // The scan stops at the first entry that is farther off than the one before. tangentTable
        // therefore has to increase across its 64 entries, and any slope steeper than the table
        // ends at entry 63.
        for (int i = 0; i < 64; ++i) {
            int v = Math.abs(Math.abs(slope) - tangentTable[i]);
            if (v < match) {
                match = v;
                end = i;
            } else
                break;
        }
        // flip according to the quadrant
        int angle = end;
        // The first-quadrant step is mirrored per quadrant: up-right gives 256 - a, up-left 128 +
        // a, down-left 128 - a, and down-right keeps a. A horizontal line to the right gives 256
        // here, which the mask folds to 0.
        if (x2 >= x1 && y2 <= y1)
            angle = 256 - angle;
        else if (x2 < x1 && y2 <= y1)
            angle += 128;
        else if (x2 < x1 && y2 > y1)
            angle = 128 - angle;

        return angle & 0xff;
    }

    private static int sine(int angle) {
        // The mask wraps any angle, negative ones included, into 0..255, so callers can add and
        // subtract angles freely.
        return sineTable[angle & 0xff];
    }

    private static int cosine(int angle) {
        // Uses cos(a) = sin(64 - a), with 64 as a quarter turn. The mask keeps 64 - a in range for
        // any a.
        return sineTable[0xff & (64 - angle)];
    }
}
