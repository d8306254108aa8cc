/*
 * Holds one isometric level in static arrays and draws it. loadAnimations fills the animation and
 * image-part tables. loadStage then reads a base tile table and one stage rectangle over it, and
 * buildLevel turns special tile and object codes into sprites, flags and marker cells before
 * working out which wall faces each tile shows. tick(dt) advances the shared clocks (bar frame,
 * blink, gate) and the sprite animations. paint(Graphics, int, int) draws sky and tiles row by row
 * from back to front, and paint(Graphics) then draws sprites, ball, golfer and aiming guide in
 * depth order. addSprite and the painters read the animation tables, so loadAnimations must run
 * before loadStage, tick or paint.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class LevelMap {

    /**
     * Fixed-point 1/12 and 1/6. paint multiplies screen offsets by these to undo the 12 px by 6 px
     * tile projection. Example: an offset of 24 px from originX gives about 2.0 map units.
     */
    public static final int tileHalfWidth = BaseCanvas.toFixed(1) / 12;
    public static final int tileHalfHeight = BaseCanvas.toFixed(1) / 6;
    /**
     * Map size in tiles, set by the first readStage of a load. Tiles are stored row by row at
     * index col + row * mapWidth.
     */
    public static int mapWidth;
    public static int mapHeight;
    /**
     * Screen x added by projectX. At 6 * mapHeight, the map point (0, mapHeight) lands at x 0,
     * since (0 - mapHeight) * 6 cancels it.
     */
    public static int originX;
    public static int tileCount;
    /**
     * Scroll position and size of the view in map pixels. The painters subtract viewX and viewY
     * and clip to viewWidth by viewHeight.
     */
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    /**
     * Per-tile arrays, each tileCount long. In tileObjects, 0 or more indexes tileDefs, -1 means
     * none, and -10 or less holds a border code plus 10, negated. tileFlags holds link, goal and
     * plate markers, and tileEdges holds the wall-face code from buildLevel.
     */
    public static byte[] tileTypes;
    public static byte[] tileElevations;
    public static byte[] tileObjects;
    public static byte[] tileFlags;
    public static byte[] tileEdges;
    /**
     * Type and pixel height (elevation * 3) of tiles 0, 1 and 2, in pairs. Pairs 2-3 and 4-5 give
     * the ground drawn under fence (edge 4) and ramp (edge 5) tiles, and [1] sets where fallback
     * face strips stop.
     */
    private static int[] wallParams = new int[6];
    /**
     * Start point in fixed-point map units, at the centre of the start tile, with its direction 0
     * to 3; buildLevel sets these from tile types 80 to 83.
     */
    public static int startX;
    public static int startY;
    public static int startDir;
    /**
     * Ball position in view pixels from the most recent drawLayer(1) call. paint uses it to hide
     * sprite type 32 near the ball.
     */
    public static int ballScreenX;
    public static int ballScreenY;
    // The gate a plate opens: its state (0 waiting, 1 the ball on the plate, 2 open), its bar
    // height (30 closed) and its step clock in ms
    public static int[] gate = {0, 30, 0};
    /**
     * [0] is the blink phase (0 or 1), which tick flips every 1.5 s and which sprites -10 and 27
     * show as their frame; [1] is its clock in ms.
     */
    public static int[] blink = {0, 0};
    /**
     * frameTick counts ms toward the next 200 ms step; frameIndex cycles 0, 1, 2 and drives the
     * bar line animation in drawEntry.
     */
    private static int frameTick;
    private static int frameIndex;
    /**
     * Column and row pairs: 0-1 the start tile, 2-3 the type 95 tile, 4-5 the type 96 tile, 6-7
     * the goal tile.
     */
    public static int[] markerCells = new int[8];
    public static String dataPath = "/holes.dat";
    /**
     * Stage loaded last; drawTileLayers uses its parity to choose between the two wall images.
     */
    public static int levelIndex;
    /**
     * One table per animation. [1] is the frame count, then from index 2 each frame has a 64-slot
     * block: offset x and y at 0 and 1, frame time in ms at 2, part count at 4, and from 8 up to
     * seven 8-slot parts (offset x, offset y, a byte, image index, part index).
     */
    private static int[][] animations;
    /**
     * Number of image part tables; loadTileImage loads no more part images than this.
     */
    private static int imageCount;
    /**
     * Per image, four bytes per part, which drawSpriteFrame passes on as size, then source x and
     * y.
     */
    private static byte[][] imageParts;
    /**
     * Indexed by object or sprite type: {wait, choice count, animation ids...}. The wait is the
     * idle time in ms before an animation starts; -1 loops without idling, -2 keeps the sprite
     * static, and 0 makes buildLevel leave the object as a still tile object. Entry [2] is the
     * animation shown at rest, and an idle sprite picks one of the choices at random.
     */
    private static final short[][] tileDefs = {{0, 1, 44}, {0, 1, 45}, {0, 1, 46}, {0, 1, 50}, {4000, 2, 28, 29}, {-1, 1, 31}, {-1, 1, 32}, {-1, 1, 30}, {0, 1, 49}, {4000, 2, 35, 36}, {4000, 1, 18}, {2000, 3, 19, 20}, {4000, 2, 33, 34}, {4000, 4, 21, 22, 23, 24}, {0, 1, 48}, {4000, 2, 37, 38}, {-1, 1, 39}, {4000, 1, 27}, {0, 1, 47}, {-1, 1, 41}, {-1, 1, 42}, {-1, 1, 43}, {0, 1, 51}, {0, 1, 52}, {4000, 2, 25, 26}, {10000, 1, 58}, {10000, 1, 56}, {-2, 1, 54}, {10000, 1, 53}, {-1, 1, 40}, {-1, 1, 60}, {-1, 1, 61}, {-1, 1, 62}};
    /**
     * Sprite records of 8 ints laid out as in addSprite. buildLevel allows up to 100 and sorts
     * them by y so paint can draw them back to front.
     */
    public static int[][] sprites;
    public static int spriteCount;
    /**
     * Fixed-point distance that drawLayer(0) moves the golfer from the rest point along the chosen
     * angle.
     */
    private static final int tileOffset = BaseCanvas.ratio(0, 94, 100);

    /**
     * Parses the animation resource: a byte image count, a short animation count, every
     * animation's frames and parts, then each image's part table. Any read error is swallowed,
     * which leaves the tables partly filled.
     */
    public static final void loadAnimations(String resourcePath) {
        DataInputStream dis = null;
        try {
            // Reads the animation frame tables and the image part tables
            dis = new DataInputStream(resourcePath.getClass().getResourceAsStream(resourcePath));
            imageCount = dis.readUnsignedByte();
            int animationCount = dis.readUnsignedShort();
            animations = new int[animationCount][];
            imageParts = new byte[imageCount][];
            for (int i = 0; i < animationCount; i++) {
                int frameCount = dis.readUnsignedShort();
                // Each frame gets a fixed 64-int block, so frame f starts at 2 + f * 64 and
                // drawSpriteFrame and updateSprites can index it directly.
                animations[i] = new int[2 + frameCount * 64];
                animations[i][1] = frameCount;
                int ofs = 2;
                for (int frame = 0; frame < frameCount; frame++) {
                    animations[i][ofs] = dis.readByte();
                    animations[i][ofs + 1] = dis.readByte();
                    // Frame time in ms. Slot ofs + 3 stays unused, and the part count goes to ofs
                    // + 4.
                    animations[i][ofs + 2] = dis.readUnsignedShort();
                    animations[i][ofs + 4] = dis.readUnsignedShort();
                    int pos = ofs + 8;
                    for (int part = 0; part < animations[i][ofs + 4]; part++) {
                        animations[i][pos] = dis.readByte();
                        animations[i][pos + 1] = dis.readByte();
                        animations[i][pos + 2] = dis.readUnsignedByte();
                        int word = dis.readUnsignedShort();
                        // The word holds the image index in its upper six bits and the part index
                        // in its lower ten. Example: 2053 is 2 * 1024 + 5, so image 2, part 5.
                        animations[i][pos + 3] = (word & 64512) >> 10;
                        animations[i][pos + 4] = word & 1023;
                        pos += 8;
                    }
                    ofs += 64;
                }
            }
            for (int i = 0; i < imageCount; i++) {
                short numParts = dis.readShort();
                // Four signed bytes per part; the count is read as a signed short.
                imageParts[i] = new byte[numParts * 4];
                int dataOfs = 0;
                for (int part = 0; part < numParts; part++) {
                    imageParts[i][dataOfs] = dis.readByte();
                    imageParts[i][dataOfs + 1] = dis.readByte();
                    imageParts[i][dataOfs + 2] = dis.readByte();
                    imageParts[i][dataOfs + 3] = dis.readByte();
                    dataOfs += 4;
                }
            }
            System.gc();
        } catch (Exception e) {
        } finally {
            try {
                dis.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Appends a sprite of type spriteType. Variant types share one definition: 1, 2 and 16 become
     * 0, 4 to 6 become 7, and 10 to 12 become 9. A non-negative type is dropped when its rest
     * animation (tileDefs entry [2]) has no frames.
     */
    public static final void addSprite(int spriteType, int tileIndex, int drawY, int extra) {
        switch (spriteType) {
            case 1:
            case 2:
            case 16:
                spriteType = 0;
                break;
            case 4:
            case 5:
            case 6:
                spriteType = 7;
                break;
            case 10:
            case 11:
            case 12:
                spriteType = 9;
                break;
        }
        if (spriteType < 0 || animations[tileDefs[spriteType][2]][1] != 0) {
            // A drawY of -1 means "derive the position from the tile". tileIndex is then reused to
            // hold the screen x, and drawY holds the screen y lowered by 3 pixels per elevation
            // step.
            if (drawY == -1) {
                // Example with mapWidth 10 and tileIndex 12 at elevation 1: isoX is 2.0 and isoY
                // 1.0, projectY gives 9, so drawY is 9 + 6 - 3 = 12, and tileIndex becomes
                // projectX - 6, which is originX.
                int isoX = BaseCanvas.toFixed(tileIndex % mapWidth);
                int isoY = BaseCanvas.toFixed(tileIndex / mapWidth);
                drawY = (projectY(isoX, isoY) + 6) - (tileElevations[tileIndex] * 3);
                tileIndex = projectX(isoX, isoY) - 6;
            }
            // Types -12 and above (every object sprite, plus -10 to -12) move 6 right and 3 up,
            // the same offset paint uses for still tile objects. Bars and gate parts (-20 and
            // below) keep the tile's own point. In the example, x becomes originX + 6 and y
            // becomes 9.
            if (spriteType >= -12) {
                tileIndex += 6;
                drawY -= 3;
            }
            sprites[spriteCount] = new int[8];
            sprites[spriteCount][0] = spriteType;
            sprites[spriteCount][1] = 0;  // state: 0 = waiting, 1 = animating
            sprites[spriteCount][2] = tileIndex;  // x position
            sprites[spriteCount][3] = drawY;  // y position
            sprites[spriteCount][4] = spriteType >= 0 ? tileDefs[spriteType][2] : 0;  // animation id
            sprites[spriteCount][5] = 0;  // current frame
            sprites[spriteCount][6] = 0;  // animation tick accumulator
            sprites[spriteCount][7] = extra;  // extra parameter (slope or timer)
            spriteCount++;
        }
    }

    /**
     * Draws one frame of an animation. Each part is placed at the frame offset plus the part
     * offset, less half its size, and drawn from image 25 plus its image index. Example: frame
     * offset (2, -4), part offset (1, 1) and a 10 by 6 part give x = screenX + 2 + 1 - 5. An
     * animation with no frames draws nothing.
     */
    private static void drawSpriteFrame(int screenX, int screenY, int spriteId, int frameIdx, Graphics g) {
        int[] spriteDef = animations[spriteId];
        // The shift by 6 multiplies by 64, the fixed frame stride set up in loadAnimations.
        int frameOffset = 2 + (frameIdx << 6);
        if (spriteDef[1] != 0) {
            int ofs = frameOffset + 8;
            int numParts = spriteDef[frameOffset + 4];
            for (int i = 0; i < numParts; i++) {
                byte[] parts = imageParts[spriteDef[ofs + 3]];
                int partOffset = spriteDef[ofs + 4] << 2;
                int clipX = parts[partOffset] >> 1;
                int clipY = parts[partOffset + 1] >> 1;
                BaseCanvas.drawSprite(screenX + spriteDef[frameOffset] + spriteDef[ofs] - clipX,
                        screenY + spriteDef[frameOffset + 1] + spriteDef[ofs + 1] - clipY,
                        parts[partOffset + 2], parts[partOffset + 3],
                        parts[partOffset], parts[partOffset + 1],
                        0, 25 + spriteDef[ofs + 3], g);
                ofs += 8;
            }
        }
    }

    /**
     * Draws everything above the tiles. Negative-type sprites go first in one pass. The sorted
     * non-negative sprites follow, with the ball and golfer layers put in just before the first
     * sprite whose y reaches theirs, so nearer sprites cover them. Any layer not placed by then is
     * drawn after the loop, and the aiming guide comes last.
     */
    public static final void paint(Graphics g) {
        // ballY and golferY are depths in map pixels, compared with sprite y to decide where the
        // ball and golfer layers fall.
        int ballY = projectY(SledPhysics.posX, SledPhysics.posY);
        // Because of the extra 10, sprites up to 10 px below the rest point are still drawn before
        // the golfer, and so lie under it.
        int golferY = projectY(Tournament.restX, Tournament.restY) + 10;
        int ballDrawn = 0;
        int golferDrawn = 0;
        int idx;
        // In this pass, -10, -11 and -12 show animations 59, 57 and 55 (-10 at its blink frame);
        // other negative types go to drawEntry.
        for (idx = 0; idx < spriteCount; ++idx) {
            if (sprites[idx][0] < 0) {
                if (sprites[idx][0] == -10) {
                    drawSpriteFrame(sprites[idx][2] - viewX, sprites[idx][3] - viewY, 59, sprites[idx][5], g);
                } else if (sprites[idx][0] == -11) {
                    drawSpriteFrame(sprites[idx][2] - viewX, sprites[idx][3] - viewY, 57, 0, g);
                } else if (sprites[idx][0] == -12) {
                    drawSpriteFrame(sprites[idx][2] - viewX, sprites[idx][3] - viewY, 55, 0, g);
                } else {
                    drawEntry(idx, g);
                }
            }
        }
        for (idx = 0; idx < spriteCount; ++idx) {
            try {
                if (sprites[idx][0] >= 0) {
                    // Sprite y is in map pixels, the same space as projectY, so it compares
                    // directly with ballY and golferY.
                    int depth = sprites[idx][3];
                    if (sprites[idx][0] == 32) {
                        // Both points are in view pixels. The 1000 limit is a squared distance,
                        // just over 31 px.
                        int dx = sprites[idx][2] - viewX - ballScreenX;
                        int dy = depth - viewY - ballScreenY;
                        // hidden while the ball is close to it
                        if (dx * dx + dy * dy < 1000) {
                            continue;
                        }
                    }
                    // Type 29 never places the ball or golfer layer, so its y has no effect on
                    // their place in the order.
                    if (sprites[idx][0] != 29) {
                        if (ballDrawn == 0 && depth >= ballY) {
                            drawLayer(1, g);
                            ballDrawn = 1;
                        }
                        if (golferDrawn == 0 && depth >= golferY) {
                            drawLayer(0, g);
                            golferDrawn = 1;
                        }
                    }
                    drawSpriteFrame(sprites[idx][2] - viewX, depth - viewY, sprites[idx][4], sprites[idx][5], g);
                }
            } catch (Exception ex) {
            }
        }
        // Golfer before ball here, so when neither was placed the ball ends up over the golfer.
        if (golferDrawn == 0) {
            drawLayer(0, g);
        }
        if (ballDrawn == 0) {
            drawLayer(1, g);
        }
        drawLayer(2, g);
    }

    /**
     * Advances each sprite by dt ms. Blink-driven, drifting and one-shot types are handled first.
     * Then, unless the type is negative or static (-2), a sprite in state 0 idles until its wait
     * passes, picks a random animation and plays it in state 1 using each frame's time. At the end
     * it either loops (wait -1) or returns to state 0 on its rest animation. An exception ends the
     * pass for the remaining sprites.
     */
    private static void updateSprites(final int dt) {
        try {
            for (int i = 0; i < spriteCount; ++i) {
                int[] sprite = sprites[i];
                switch (sprite[0]) {
                    case -10:
                        // -10 and 27 show frame 1 while blink[0] is 0 and frame 0 otherwise, so
                        // they switch together with the wall groups that tick toggles.
                        sprite[5] = 1 - blink[0];
                        break;
                    case 27:
                        sprite[5] = 1 - blink[0];
                        break;
                    case 29:
                        // The drifting sprite steps every 60 ms: 2 pixels left and 1 down. It
                        // wraps back to the start point once it leaves the left edge or passes
                        // Tournament.driftMaxY.
                        sprite[7] += dt;
                        if (sprite[7] > 60) {
                            sprite[7] = 0;
                            sprite[2] -= 2;
                            if (sprite[2] < 0 || ++sprite[3] > Tournament.driftMaxY) {
                                sprite[2] = Tournament.driftStartX;
                                sprite[3] = 0;
                            }
                        }
                        break;
                    case 30:
                    case 31:
                        // one-shot animations are removed after their last frame
                        if (sprite[5] == animations[sprite[4]][1] - 1) {
                            // The later sprites move down one slot, which keeps the y ordering built
                            // by buildLevel. The index is stepped back so the sprite moved into this
                            // slot is still updated this pass.
                            System.arraycopy(sprites, i + 1, sprites, i, spriteCount - 1 - i);
                            sprites[spriteCount - 1] = null;
                            --spriteCount;
                            --i;
                            continue;
                        }
                        break;
                }
                // Negative types and static (-2) definitions get no timed animation; any frame
                // they show was set above.
                if (sprites[i][0] < 0 || tileDefs[sprite[0]][0] == -2) {
                    continue;
                }
                final short[] def = tileDefs[sprite[0]];
                if (sprite[1] == 0) {
                    sprite[6] += dt;
                    // Example: with a wait of 4000 and dt 50, the sprite starts on the 80th call,
                    // when sprite[6] reaches 4000.
                    if (sprite[6] < def[0]) {
                        continue;
                    }
                    sprite[4] = def[2 + BaseCanvas.randomInt(def[1])];
                    sprite[1] = 1;
                    sprite[5] = 0;
                    sprite[6] = 0;
                } else {
                    if (sprite[1] != 1) {
                        continue;
                    }
                    sprite[6] += dt;
                    // The frame time sits at slot 2 of the frame block, which is index frame * 64
                    // + 4.
                    if (sprite[6] < animations[sprite[4]][sprite[5] * 64 + 4]) {
                        continue;
                    }
                    sprite[6] = 0;
                    ++sprite[5];
                    if (sprite[5] < animations[sprite[4]][1]) {
                        continue;
                    }
                    sprite[5] = 0;
                    // A wait of -1 replays the picked animation from frame 0 and never goes idle.
                    if (def[0] == -1) {
                        continue;
                    }
                    sprite[1] = 0;
                    sprite[4] = def[2];
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Draws the negative sprites that are drawn by code, at view position: bars (-20 to -23) as
     * two moving lines, gate bars (-25, -26) as five columns, and the plate (-27) as a tile. The
     * clip is reset to the whole view first because drawTile leaves a cell-sized clip set.
     */
    private static void drawEntry(int index, Graphics g) {
        int x = sprites[index][2] - viewX, y = sprites[index][3] - viewY;
        g.setClip(0, 0, viewWidth, viewHeight);
        if (sprites[index][0] >= -23 && sprites[index][0] <= -20) {
            // Line ends slide 2 px per frameIndex step, right for -20 and -23 and left for -21 and
            // -22. The y change depends on type and slope: -20 with slope 1 and -21 with slope 2
            // move 2 px per step, -22 with slope 3 and -23 with slope 4 stay level, and all others
            // move 1 px. Example: -20 with slope 0 at frameIndex 1 gives x 2 to 8 and y -4 to -1.
            final int step = frameIndex << 1;
            final int x1 = (sprites[index][0] == -22) ? (6 - step) : ((sprites[index][0] == -21) ? (6 - step) : ((sprites[index][0] == -20) ? step : step));
            final int x2 = (sprites[index][0] == -22) ? (12 - step) : ((sprites[index][0] == -21) ? (12 - step) : ((sprites[index][0] == -20) ? (6 + step) : (6 + step)));
            final int y1 = (sprites[index][0] == -22) ? ((sprites[index][7] == 3) ? -6 : (-6 + frameIndex)) : ((sprites[index][0] == -21) ? ((sprites[index][7] == 2) ? (-step) : (-frameIndex)) : ((sprites[index][0] == -20) ? ((sprites[index][7] == 1) ? (-3 - step) : (-3 - frameIndex)) : ((sprites[index][7] == 4) ? -3 : (-3 + frameIndex))));
            final int y2 = (sprites[index][0] == -22) ? ((sprites[index][7] == 3) ? -3 : (-3 + frameIndex)) : ((sprites[index][0] == -21) ? ((sprites[index][7] == 2) ? (-3 - step) : (-3 - frameIndex)) : ((sprites[index][0] == -20) ? ((sprites[index][7] == 1) ? (-step) : (-frameIndex)) : ((sprites[index][7] == 4) ? -6 : (-6 + frameIndex))));
            g.setColor(255, 255, 255);
            g.drawLine(x + x1, y + y1 - 1, x + x2, y + y2 - 1);
            g.setColor(128, 128, 128);
            g.drawLine(x + x1, y + y1, x + x2, y + y2);
        }
        if (sprites[index][0] == -25 || sprites[index][0] == -26) {
            // The bar height follows gate[1], which tick keeps within 0..30.
            int barHeight = gate[1];
            if (barHeight > 0) {
                for (int i = 0; i < 5; ++i) {
                    // Column i takes source x 40, 42, 44, 46, 40 for i 0 to 4. Each column shifts
                    // 2 px right and 1 px down (-25) or up (-26), following the 1-in-2 slope of
                    // the tile edges.
                    final int srcX = 40 + (((i > 3) ? (i - 4) : i) << 1);
                    if (sprites[index][0] == -25) {
                        BaseCanvas.drawSprite(x + (i << 1), y - 3 - barHeight + i, srcX, 0, 2, barHeight, 0, 16, g);
                    } else {
                        BaseCanvas.drawSprite(x + 6 + (i << 1), y - barHeight - i, srcX, 0, 2, barHeight, 0, 16, g);
                    }
                }
            }
        } else if (sprites[index][0] == -27) {
            // Tile 50 while the gate waits; tile 51 once the ball is on the plate or the gate is
            // open.
            drawTile(g, x, y, (gate[0] == 0) ? 50 : 51);
        }
    }

    /**
     * Draws layer 0 (golfer), layer 1 (ball and shadow) or layer 2 (aiming guide, only while
     * SledPhysics.state is 0).
     */
    private static void drawLayer(int layer, Graphics g) {
        if (layer == 0) {
            // Tournament.restZ is scaled by 6 here; the result lifts the drawn frame by that many
            // pixels.
            int lift = BaseCanvas.fromFixed(Tournament.restZ * 3 * 2);
            int angle;
            // The golfer stands beside the rest point: shotAngle is turned by 64 one way or the
            // other, and the point is moved tileOffset along the result.
            if (Tournament.shotAngle < 160) {
                angle = Tournament.shotAngle + 64;
            } else {
                angle = Tournament.shotAngle - 64;
            }
            int posX = BaseCanvas.mul(BaseCanvas.cos(angle), tileOffset) + Tournament.restX;
            int posY = BaseCanvas.mul(BaseCanvas.sin(angle), tileOffset) + Tournament.restY;
            // Only the sign is used: projectY of the aim vector tells whether the aim points up
            // the screen (negative) or down it.
            int aimDepth = projectY(Tournament.angleCos, Tournament.angleSin);
            int sector;
            // The sector comes from angle bands: below 148, 148 to 167, and 168 and up.
            if (angle < 148) {
                sector = 0;
            } else if (angle < 168) {
                sector = 1;
            } else {
                sector = 2;
            }
            int facing;
            if (sector == 0) {
                if (aimDepth < 0) {
                    facing = 1;
                } else {
                    facing = 0;
                }
            } else if (sector == 1) {
                if (Tournament.angleCos > 0) {
                    facing = 1;
                } else {
                    facing = 0;
                }
            } else if (aimDepth < 0) {
                facing = 0;
            } else {
                facing = 1;
            }
            // While charging, facing is flipped, which picks the other animation of the pair.
            if (Tournament.charging) {
                facing = 1 - facing;
            }
            // The animation id is character * 6 + sector * 2 + facing, giving six per character.
            // Example: character 1, sector 2, facing 0 gives 10.
            drawSpriteFrame(viewPosX(posX, posY), viewPosY(posX, posY) - lift, (Tournament.character * 6) + (sector * 2) + facing, 0, g);
        } else if (layer == 1) {
            // In states 2 and 3 the ball is not drawn at all, and ballScreenX/ballScreenY keep their
            // last values.
            if (SledPhysics.state == 2 || SledPhysics.state == 3) {
                return;
            }
            int ballX = viewPosX(SledPhysics.posX, SledPhysics.posY);
            int ballY = viewPosY(SledPhysics.posX, SledPhysics.posY);
            ballScreenX = ballX;
            ballScreenY = ballY;
            // Heights scale as in getHeightOffset: a fixed-point height times 6 gives pixels.
            int ballLift = BaseCanvas.fromFixed((SledPhysics.posZ * 3) << 1);
            int groundLift = BaseCanvas.fromFixed((SledPhysics.groundZ * 3) << 1);
            // The shadow is drawn only while airborne above the ground, at ground height; a gap
            // over 20 px switches its source x.
            if (SledPhysics.airborne && (groundLift < ballLift)) {
                // shadow, smaller when the ball is high
                BaseCanvas.drawSprite(ballX - 2, ballY - 3 - groundLift, ((ballLift - groundLift) > 20) ? 24 : 19, 0, 5, 3, 0, 5, g);
            }
            BaseCanvas.drawSprite(ballX - 3, ballY - 6 - ballLift, 12, 0, 7, 7, 0, 5, g);
        } else if (layer == 2 && SledPhysics.state == 0) {
            // aiming guide dots
            BaseCanvas.resetGraphics(g);
            // The guide grows with Tournament.idleTimer. Example: after 1000 ms, reach is 2.0 in fixed
            // point, so the first dot sits two scroll steps out.
            int reach = BaseCanvas.toFixed(Tournament.idleTimer) / 500;
            // The first dot sits reach ahead of the ball along the aim, and each later one a
            // further (angleCos, angleSin) on.
            int eX = SledPhysics.posX + BaseCanvas.mul(Tournament.angleCos, reach);
            int eY = SledPhysics.posY + BaseCanvas.mul(Tournament.angleSin, reach);
            // peak starts at the ball's ground height and only rises. Each coloured dot is drawn 2
            // px above the highest ground seen so far, while the black dot marks the ground under
            // it.
            int peak = getHeightOffset(SledPhysics.posX, SledPhysics.posY);
            for (int i = 0; i < 5; ++i) {
                int tx = BaseCanvas.fromFixed(eX);
                int ty = BaseCanvas.fromFixed(eY);
                // pulse is (i + reach) / 5 in fixed point and becomes a green level of 256 times
                // that, capped at 255. Example: i 0 with reach 2.0 gives 0.4, so green is about
                // 102.
                int pulse = (BaseCanvas.toFixed(i) + reach) / 5;
                // Dots off the map or over a hazard tile are skipped, but the point still
                // advances, so later dots keep their spacing.
                if (tx >= 0 && tx < mapWidth && ty >= 0 && ty < mapHeight) {
                    if (!isHazard(tx + ty * mapWidth)) {
                        int v = getHeightOffset(eX, eY);
                        pulse = BaseCanvas.fromFixed(pulse << 8);
                        if (v > peak) {
                            peak = v;
                        }
                        g.setColor(0, 0, 0);
                        g.fillRect(viewPosX(eX, eY) - 1, viewPosY(eX, eY) - v, 2, 2);
                        g.setColor(255, pulse > 255 ? 255 : pulse, 0);
                        g.fillRect(viewPosX(eX, eY) - 1, viewPosY(eX, eY) - peak - 2, 2, 2);
                    }
                }
                eX += Tournament.angleCos;
                eY += Tournament.angleSin;
            }
        }
    }

    /**
     * Map-to-screen projection in map pixels: each map unit of x moves 6 px right and 3 down, each
     * unit of y moves 6 px left and 3 down. Example: (2.0, 1.0) gives x originX + 6.
     */
    public static int projectX(final int x, final int y) {
        return BaseCanvas.fromFixed((x - y) * 6) + originX;
    }

    /**
     * Example: (2.0, 1.0) gives (2 + 1) * 3 = 9.
     */
    public static int projectY(final int x, final int y) {
        return BaseCanvas.fromFixed((x + y) * 3);
    }

    /**
     * Same as projectX and projectY less the scroll, giving view pixels.
     */
    public static int viewPosX(final int x, final int y) {
        return BaseCanvas.fromFixed((x - y) * 6) + originX - viewX;
    }

    public static int viewPosY(final int x, final int y) {
        return BaseCanvas.fromFixed((x + y) * 3) - viewY;
    }

    /**
     * Ground height in fixed point at a fixed-point map point. It is elevation times one half,
     * plus up to one half more across a sloped tile, rising toward the low-y edge (slope 1), low-x
     * edge (2), high-y edge (3) or high-x edge (4). Outside the map it is 0. Example: elevation 2,
     * slope 3 and offsetY 0.5 give 1.0 + 0.25 = 1.25.
     */
    public static int getTileHeight(int x, int y) {
        final int tileX = BaseCanvas.fromFixed(x);
        final int tileY = BaseCanvas.fromFixed(y);
        final int index = tileX + tileY * mapWidth;
        if (tileX < 0 || tileY < 0 || tileX >= mapWidth || tileY >= mapHeight) {
            return 0;
        }
        int height = tileElevations[index] * BaseCanvas.FIXED_HALF;
        final int dh = BaseCanvas.FIXED_HALF;
        final int offsetX = x - BaseCanvas.toFixed(tileX);
        final int offsetY = y - BaseCanvas.toFixed(tileY);
        switch (getSlope(index)) {
            default: {
                break;
            }
            case 1: {
                height += BaseCanvas.mul(dh, BaseCanvas.FIXED_ONE - offsetY);
                break;
            }
            case 2: {
                height += BaseCanvas.mul(dh, BaseCanvas.FIXED_ONE - offsetX);
                break;
            }
            case 3: {
                height += BaseCanvas.mul(dh, offsetY);
                break;
            }
            case 4: {
                height += BaseCanvas.mul(dh, offsetX);
                break;
            }
        }
        return height;
    }

    /**
     * Converts getTileHeight to pixels by multiplying by 6, so each elevation step (one half) is 3
     * px. Example: flat elevation 2 gives 6 px.
     */
    public static int getHeightOffset(final int x, final int y) {
        return BaseCanvas.fromFixed(getTileHeight(x, y) * 3 << 1);
    }

    /**
     * Flags 10 and 11, which buildLevel sets from tile types 84 and 85.
     */
    public static boolean isTunnel(final int index) {
        final byte b;
        return (b = tileFlags[index]) >= 10 && b < 12;
    }

    /**
     * Types 64 to 71; drawTile draws them as part of a cell.
     */
    private static boolean isFence(final int type) {
        return type >= 64 && type <= 71;
    }

    public static boolean isWall(final int type) {
        return type == 19 || type == 20;
    }

    /**
     * Types 2, 3 and 10 to 13; buildLevel gives these edge 5.
     */
    private static boolean isRamp(int type) {
        return type == 2 || type == 3 || (type >= 10 && type <= 13);
    }

    /**
     * buildLevel sets flag 49 on type 14 tiles.
     */
    public static boolean isGoal(int index) {
        return tileFlags[index] == 49;
    }

    /**
     * Tile types 19 to 41; the aiming guide skips dots over them.
     */
    public static boolean isHazard(int index) {
        return tileTypes[index] >= 19 && tileTypes[index] <= 41;
    }

    /**
     * Maps three type ranges onto slopes 1 to 4 as getTileHeight uses them: 6 to 9, 10 to 13 and
     * 76 to 79. Example: type 12 gives 3. Any other type gives 0.
     */
    public static byte getSlope(int index) {
        final byte b;
        if ((b = tileTypes[index]) > 5 && b < 10) {
            return (byte) (b - 5);
        }
        if (b > 9 && b < 14) {
            return (byte) (b - 9);
        }
        if (b > 75 && b < 80) {
            return (byte) (b - 75);
        }
        return 0;
    }

    /**
     * Returns the tile a linked flag leads to, or -1 when none matches. -10 leads to the first
     * tile flagged 13, and -12 and -11 to the tile 4 or 2 rows up. Any other flag leads to the
     * first tile whose flag is 3 higher, so flags 10, 11 and 12 pair with 13, 14 and 15.
     */
    public static int findLinkedTile(int index) {
        switch (tileFlags[index]) {
            case -10: {
                for (index = 0; index < tileCount; ++index) {
                    if (tileFlags[index] == 13) {
                        return index;
                    }
                }
                break;
            }
            case -12: {
                return index - mapWidth * 4;
            }
            case -11: {
                return index - mapWidth * 2;
            }
            default: {
                final int target = tileFlags[index] + 3;
                for (index = 0; index < tileCount; ++index) {
                    if (tileFlags[index] == target) {
                        return index;
                    }
                }
                break;
            }
        }
        return -1;
    }

    /**
     * Releases the tile images (0 and 13 to 16) and part images 25 to 34, and drops the per-tile
     * and sprite arrays. The animation tables stay loaded.
     */
    public static void unload() {
        int i = 0;
        BaseCanvas.unloadImage(0);
        BaseCanvas.unloadImage(14);
        BaseCanvas.unloadImage(15);
        BaseCanvas.unloadImage(13);
        BaseCanvas.unloadImage(16);
        while (i < 10) {
            BaseCanvas.unloadImage(25 + i++);
        }
        tileObjects = null;
        tileFlags = null;
        tileEdges = null;
        tileElevations = null;
        tileTypes = null;
        sprites = null;
        System.gc();
    }
    
    public static void reset() {
        // The gate bar is back to full (30) and not counting, and the animation clocks start
        // over.
        gate[2] = gate[0] = 0;
        gate[1] = 30;
        blink[1] = blink[0] = 0;
        frameIndex = frameTick = 0;
    }

    /**
     * Reads dataPath: a table count byte, a stage count byte, two bytes per stage whose second
     * byte names that stage's base table, then every length-prefixed table, then every
     * length-prefixed stage. The chosen table sizes and fills the map and the stage is laid over
     * it; every other section is skipped by its length. Example: stage 2 using table 1 of 3 skips
     * table 0, reads table 1, skips table 2, skips stages 0 and 1, and reads stage 2.
     */
    public static void loadStage(int stageIndex) {
        levelIndex = stageIndex;
        DataInputStream dis = null;
        try {
            int tableCount = (dis = new DataInputStream(dataPath.getClass().getResourceAsStream(dataPath))).readUnsignedByte();
            int stageCount = dis.readUnsignedByte();
            // Skips the entries before this stage, plus the first byte of its own entry.
            dis.skip(stageIndex * 2 + 1);
            int tableIndex = dis.readUnsignedByte();
            // Moves past the rest of the stage list to where the table data starts.
            dis.skip((stageCount - stageIndex - 1) * 2);
            int i;
            for (i = 0; i < tableCount; ++i) {
                if (i == tableIndex) {
                    readStage(dis, true);
                } else {
                    dis.skip(dis.readShort());
                }
            }
            for (i = 0; i <= stageIndex; ++i) {
                if (i == stageIndex) {
                    readStage(dis, false);
                } else {
                    dis.skip(dis.readShort());
                }
            }
            System.gc();
        } catch (IOException ex) {
        } finally {
            try {
                dis.close();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Reads one section: its length, size, left and top, then one 16-bit word per tile of that
     * rectangle. With first set, it unloads the previous level and allocates arrays from this
     * section's size. Otherwise it writes into the existing arrays and then builds sprites and
     * edges.
     */
    private static boolean readStage(final DataInputStream dis, boolean first) throws IOException {
        if (first) {
            unload();
        }
        // Section length, which is needed only when skipping.
        dis.readShort();
        int width = dis.readUnsignedByte();
        int height = dis.readUnsignedByte();
        int left = dis.readUnsignedByte();
        int top = dis.readUnsignedByte();
        if (first) {
            // Sizes pass through a byte cast, so only values up to 127 keep their value.
            mapWidth = (byte) width;
            mapHeight = (byte) height;
            originX = 6 * mapHeight;
            tileCount = mapWidth * mapHeight;
        }
        if (first) {
            tileTypes = new byte[tileCount];
            tileElevations = new byte[tileCount];
            tileObjects = new byte[tileCount];
            tileEdges = new byte[tileCount];
            tileFlags = new byte[tileCount];
            // The sprite count is cleared so no sprite from the previous level is drawn before
            // buildLevel runs.
            spriteCount = 0;
        }
        for (int row = top; row < top + height; ++row) {
            for (int col = left; col < left + width; ++col) {
                int index = col + row * mapWidth;
                short word;
                // Word layout: bits 10-15 hold the object code, 7-9 the elevation, and 0-6 the
                // type plus 2. Object codes below 11 become -10 to -20 (border codes 0 to 10), 11
                // becomes -1 (none), and 12 and up become tileDefs indices from 0. Example: code 3
                // gives -13, which is border 3; code 40 gives 28.
                int objectCode = (word = dis.readShort()) >> 10 & 63;
                tileTypes[index] = (byte) ((word & 127) - 2);
                tileElevations[index] = (byte) (word >> 7 & 7);
                tileObjects[index] = (byte) (objectCode < 11 ? -objectCode - 10 : objectCode - 11 - 1);
                tileFlags[index] = -1;
                // Raw types 0 and 1 come out negative and take tile 0's type instead.
                if (tileTypes[index] < 0) {
                    tileTypes[index] = tileTypes[0];
                }
            }
        }
        // SledPhysics.loadWalls reads its own data next, so the stream has to sit just past the tile
        // data here.
        SledPhysics.loadWalls(dis);
        if (first) {
            return true;
        }
        // Only the stage pass builds, so sprites and edges reflect the table and the stage
        // together.
        buildLevel();
        System.gc();
        return true;
    }

    /**
     * Loads at most one image per call, chosen by step. Steps 3, 6, 9, 12 and 15 load images 0,
     * 14, 15, 13 and 16 from their named files. Steps 17 to 19 load part images 25 to 27 from
     * /00.png to /02.png while imageCount allows; all other steps load nothing.
     */
    public static void loadTileImage(int step) {
        if (step == 0) {
            return;
        }
        if (step == 3) {
            BaseCanvas.loadImage(0, "/tiles.png");
            return;
        }
        if (step == 6) {
            BaseCanvas.loadImage(14, "/walls.png");
            return;
        }
        if (step == 9) {
            BaseCanvas.loadImage(15, "/walls2.png");
            return;
        }
        if (step == 12) {
            BaseCanvas.loadImage(13, "/fill.png");
            return;
        }
        if (step == 15) {
            BaseCanvas.loadImage(16, "/brd.png");
            return;
        }
        if (step > 16 && step < 26 && (step -= 17) < imageCount && step < 3) {
            BaseCanvas.loadImage(25 + step, "/0" + step + ".png");
        }
    }

    /**
     * Turns the raw tile data into the working map. Special object codes and tile types become
     * sprites, flags, start data and marker cells; then each tile's wall-face code is computed;
     * then the sprites are sorted by y.
     */
    private static void buildLevel() {
        wallParams[0] = tileTypes[0];
        wallParams[1] = tileElevations[0] * 3;
        wallParams[2] = tileTypes[1];
        wallParams[3] = tileElevations[1] * 3;
        wallParams[4] = tileTypes[2];
        wallParams[5] = tileElevations[2] * 3;
        viewX = viewY = 0;
        // A fresh 100-slot array on each build; addSprite writes into it without growing it.
        sprites = new int[100][];
        spriteCount = 0;
        for (int row = 0; row < mapHeight; ++row) {
            for (int col = 0; col < mapWidth; ++col) {
                int index = col + row * mapWidth;
                byte type = tileTypes[index];
                byte object;
                if ((object = tileObjects[index]) >= 0) {
                    // Objects 25 and 26 flag the tile to their left (-10, -11) and object 27 flags
                    // its own tile (-12) for findLinkedTile. Each also adds an overlay sprite of
                    // the same negative type.
                    if (object == 25) {
                        tileFlags[index - 1] = -10;
                        addSprite(-10, index, -1, 0);
                    } else if (object == 26) {
                        tileFlags[index - 1] = -11;
                        addSprite(-11, index, -1, 0);
                    } else if (object == 27) {
                        tileFlags[index] = -12;
                        addSprite(-12, index, -1, 0);
                    }
                    // Objects with a nonzero wait become animated sprites and are cleared from the
                    // tile, so the tile painter no longer draws them. Objects with wait 0 stay as
                    // still tile objects.
                    if (tileDefs[object][0] != 0) {
                        addSprite(object, index, -1, 0);
                        tileObjects[index] = -1;
                    }
                }
                // Types 80 to 83 mark the start tile, with direction type - 80, and become plain
                // type 4.
                if (type >= 80 && type < 84) {
                    startX = BaseCanvas.toFixed(col) + BaseCanvas.FIXED_HALF;
                    startY = BaseCanvas.toFixed(row) + BaseCanvas.FIXED_HALF;
                    startDir = type - 80;
                    markerCells[0] = col;
                    markerCells[1] = row;
                    tileTypes[index] = 4;
                } else if (type >= 84 && type <= 89) {
                    tileTypes[index] = (byte) ((type > 86) ? 17 : 14);
                    tileFlags[index] = (byte) (type - 84 + 10);
                } else if (type == 91 || type == 92) {
                    tileTypes[index] = 0;
                    addSprite((type == 91) ? -25 : -26, index, -1, getSlope(index));
                } else if (type >= 60 && type < 63) {
                    tileTypes[index] = 0;
                    tileFlags[index] = -27;
                    addSprite(-27, index, -1, 0);
                } else if (type == 95 || type == 96) {
                    tileTypes[index] = tileTypes[0];
                    markerCells[(type == 95) ? 2 : 4] = col;
                    markerCells[(type == 95) ? 3 : 5] = row;
                } else if (type == 14) {
                    tileFlags[index] = 49;
                    markerCells[6] = col;
                    markerCells[7] = row;
                    addSprite(32, index, -1, 0);
                } else if (type >= 72 && type <= 79) {
                    int barType = -23;
                    if (type == 72 || type == 76) {
                        barType = -20;
                    } else if (type == 73 || type == 77) {
                        barType = -21;
                    } else if (type == 74 || type == 78) {
                        barType = -22;
                    }
                    addSprite(barType, index, -1, getSlope(index));
                }
            }
        }
        // work out which wall faces each tile needs
        for (int row = 0; row < mapHeight; ++row) {
            for (int col = 0; col < mapWidth; ++col) {
                int index = col + row * mapWidth;
                byte type = tileTypes[index];
                byte elevation = tileElevations[index];
                // Edge codes: 1 is a face on the lower-left side (toward row + 1), 2 on the
                // lower-right side (toward col + 1), 3 both, 4 a fence above tile 1's height, 5 a
                // ramp, and 0 none.
                int edge = 0;
                if (isFence(type)) {
                    if ((type == 65 || type == 69) && elevation * 3 > wallParams[3]) {
                        edge = 4;
                    }
                } else if (isRamp(type)) {
                    edge = 5;
                } else if (elevation > 0) {
                    try {
                        byte right = (col + 1 < mapWidth) ? tileTypes[index + 1] : -1;
                        byte below = (index + mapWidth < tileCount) ? tileTypes[index + mapWidth] : -1;
                        // A right face is needed when the neighbour is off the map, a ramp, a
                        // fence other than 65 or 69, more than one step lower, or exactly one step
                        // lower without a slope rising toward this tile. Example: elevation 3
                        // beside elevation 2 with slope 2 gets no right face.
                        if (right == -1 || isRamp(right) || (isFence(right) && right != 65 && right != 69) || elevation > tileElevations[index + 1] + 1 || (elevation == tileElevations[index + 1] + 1 && getSlope(index + 1) != 2)) {
                            edge = 2;
                        }
                        if (below == -1 || isRamp(below) || (isFence(below) && below != 65 && below != 69) || tileEdges[index + mapWidth] == 5 || elevation > tileElevations[index + mapWidth] + 1 || (elevation == tileElevations[index + mapWidth] + 1 && getSlope(index + mapWidth) != 1)) {
                            edge = ((edge == 2) ? 3 : 1);
                        }
                    } catch (Exception ex) {
                    }
                }
                tileEdges[index] = (byte) edge;
            }
        }
        tileEdges[0] = 0;

        // sort sprites by y so they are drawn back to front
        for (int i = 0; i < spriteCount - 1; ++i) {
            for (int j = i + 1; j < spriteCount; ++j) {
                if (sprites[i][3] > sprites[j][3]) {
                    final int[] swap = sprites[i];
                    sprites[i] = sprites[j];
                    sprites[j] = swap;
                }
            }
        }
    }

    /**
     * Advances the shared clocks by dt ms in this order: bar frame index, blink (held at 0 while
     * SledPhysics.state is 3), gate, then the sprite animations, which read blink.
     */
    public static void tick(int dt) {
        frameTick += dt;
        // Example: with dt 50, frameIndex steps on the fifth call, when frameTick reaches 250.
        if (frameTick > 200) {
            if (++frameIndex >= 3) {
                frameIndex = 0;
            }
            frameTick = 0;
        }
        if (SledPhysics.state == 3) {
            blink[0] = 0;
        } else {
            blink[1] += dt;
            // Every 1.5 s the blink flips, and with it the wall groups 108, 110 and 112.
            if (blink[1] > 1500) {
                blink[1] = 0;
                blink[0] = ((blink[0] == 0) ? 1 : 0);
                SledPhysics.setWallsEnabled(108, blink[0] == 0);
                SledPhysics.setWallsEnabled(110, blink[0] == 0);
                SledPhysics.setWallsEnabled(112, blink[0] == 0);
            }
        }
        if (gate[0] != 2) {
            // On a -27 tile the bar loses 1 every 200 ms. At zero it stays locked in state 2 and
            // disables wall group 100. Off the tile it refills to 30.
            if (tileFlags[SledPhysics.currentCell] == -27) {
                gate[0] = 1;
                gate[2] += dt;
                if (gate[2] > 200) {
                    gate[2] = 0;
                    // With the ball held on the plate, 30 falls to -1 after 31 steps of more than
                    // 200 ms each, so the gate takes just over 6.2 s to open.
                    if (--gate[1] < 0) {
                        gate[1] = 0;
                        gate[0] = 2;
                        SledPhysics.setWallsEnabled(100, false);
                    }
                }
            } else {
                gate[0] = 0;
                if (gate[1] < 30) {
                    gate[2] += dt;
                    if (gate[2] > 200) {
                        gate[2] = 0;
                        ++gate[1];
                        if (gate[1] > 30) {
                            gate[1] = 30;
                        }
                    }
                }
            }
        }
        updateSprites(dt);
    }

    public static void setViewport(int x, int y, int w, int h) {
        viewX = x;
        viewY = y;
        viewWidth = w;
        viewHeight = h;
    }

    /**
     * Draws the sky and the tile map for the view, shifted by offsetX and offsetY. It inverts the
     * projection to find the tile at the view's top-left, then walks screen rows 3 px apart. Each
     * row steps 12 px right per tile along a map diagonal. Successive rows alternate between
     * advancing the start's map x and map y, which staggers them by half a tile and visits tiles
     * from back to front.
     */
    public static void paint(Graphics g, int offsetX, int offsetY) {
        // Inverse of projectX and projectY, relative to originX: map x = sy / 6 + sx / 12 and map
        // y = sy / 6 - sx / 12, in fixed point.
        int initX = tileHalfWidth * (viewX - originX);
        int initY = tileHalfHeight * viewY;
        int isoX = BaseCanvas.fromFixed(initY + initX);
        int isoY = BaseCanvas.fromFixed(initY - initX);
        int cornerX = projectX(BaseCanvas.toFixed(isoX), BaseCanvas.toFixed(isoY));
        int cornerY = projectY(BaseCanvas.toFixed(isoX), BaseCanvas.toFixed(isoY)) + 3;
        int x = cornerX - 6 - viewX;
        int y = cornerY - 3 - viewY;
        int yDir;
        // When the view corner lies above the projected corner point, the start moves half a tile
        // so the first row still covers the top edge. yDir sets which of the two alternating steps
        // comes first.
        if (viewY >= cornerY) {
            yDir = ((viewX >= cornerX) ? 1 : -1);
        } else if (viewX >= cornerX) {
            yDir = -1;
            x += 6;
            y -= 3;
            --isoY;
        } else {
            yDir = 1;
            x -= 6;
            y -= 3;
            --isoX;
        }
        g.setClip(0, 0, viewWidth, viewHeight);
        // With image 13 loaded, it is repeated every 5 px across the view at a height set by
        // Tournament.wy and the scroll; otherwise the view is filled with a flat sky colour.
        if (BaseCanvas.getImage(13) != null) {
            for (int skyX = 0; skyX < viewWidth + 6; skyX += 5) {
                BaseCanvas.drawSprite(skyX, -viewY + Tournament.wy, 0, 0, -1, -1, 0, 13, g);
            }
        } else {
            g.setColor(110, 185, 234);
            g.fillRect(0, 0, viewWidth, viewHeight);
        }
        int rowY = y;
        int xDir = 1;
        // Rows go 24 px past the view bottom, so raised tiles whose base lies below the view are
        // still drawn.
        for (int endY = y + viewHeight + 24; rowY < endY; xDir = -xDir) {
            int tx = x, tIsoX = isoX, tIsoY = isoY;
            int isoRow = isoX + isoY * mapWidth;

            while (tx < viewWidth) {
                int tileIdx;
                // tiles outside the map repeat the nearest border tile
                if (tIsoX < 0 || tIsoY < 0 || tIsoX >= mapWidth || tIsoY >= mapHeight) {
                    // Beyond one edge, the nearest tile in the same column or row is used; beyond
                    // two edges (a corner), tile 0 is used.
                    if (tIsoX >= 0 && tIsoX < mapWidth) {
                        tileIdx = ((tIsoY < 0) ? tIsoX : (tIsoX + (mapHeight - 1) * mapWidth));
                    } else if (tIsoY >= 0 && tIsoY < mapHeight) {
                        tileIdx = ((tIsoX < 0) ? (tIsoY * mapWidth) : (tIsoY * mapWidth + (mapWidth - 1)));
                    } else {
                        tileIdx = 0;
                    }
                } else {
                    tileIdx = isoRow;
                }
                try {
                    // Each elevation step lifts the tile 3 px. Wall types 19 and 20 draw no tile
                    // layers but can still show an object.
                    int curY = tileElevations[tileIdx] * 3;
                    if (tileTypes[tileIdx] != 19 && tileTypes[tileIdx] != 20) {
                        drawTileLayers(g, tx + offsetX, rowY + 6 - curY + offsetY, curY, tileIdx);
                    }
                    if (tileObjects[tileIdx] >= 0) {
                        drawSpriteFrame(tx + offsetX + 6, rowY + 6 - curY + offsetY - 3, tileDefs[tileObjects[tileIdx]][2], 0, g);
                    }
                } catch (Exception ex) {
                }
                // One tile to the right on screen is map x + 1, y - 1, so the flat index changes
                // by 1 - mapWidth.
                tx += 12;
                --tIsoY;
                ++tIsoX;
                isoRow -= mapWidth - 1;
            }

            // xDir flips every row. With yDir 1 the start advances +x, +y, +x and so on, moving
            // half a tile down each time.
            if (xDir == yDir) {
                ++isoX;
                x += 6;
            } else {
                ++isoY;
                x -= 6;
            }
            rowY += 3;
        }
    }

    /**
     * Draws tile type at (x, y), with y at the cell's bottom, as a 12 by 9 px cell from image 0,
     * and leaves the clip set to what was drawn. Types map to frames in a 6-column grid: 72 to 79
     * become 42 to 49, and frames 32 and up move back 4. Example: type 50 is frame 46, row 7,
     * column 4, source (48, 63). Fence types instead draw part of one of the two cells at the top
     * left of image 0.
     */
    public static void drawTile(Graphics g, int x, int y, int type) {
        int frame = type;
        y -= 9;
        if (type >= 72 && type <= 79) {
            frame = 42 + type - 72;
        }
        if (frame >= 32) {
            frame -= 4;
        }
        int frameRow = frame / 6;
        int frameCol = frame - frameRow * 6;
        if (!isFence(type)) {
            g.setClip(x, y, 12, 9);
            g.drawImage(BaseCanvas.getImage(0), x - frameCol * 12, y - frameRow * 9, 0);
        } else {
            int side;
            // Fence side 0 to 3 (type - 64, or type - 68 using the second cell) clips to the
            // bottom 2 rows, the top 7 rows, the right half or the left half.
            if ((side = type > 67 ? type - 68 : type - 64) == 0) {
                g.setClip(x, y + 7, 12, 2);
            } else if (side == 1) {
                g.setClip(x, y, 12, 7);
            } else if (side == 2) {
                g.setClip(x + 6, y, 6, 9);
            } else if (side == 3) {
                g.setClip(x, y, 6, 9);
            }
            g.drawImage(BaseCanvas.getImage(0), x - ((type > 67) ? 12 : 0), y, 0);
        }
    }

    /**
     * Draws one tile with everything under and on it: the ground under fences and ramps, the wall
     * faces from tileEdges, the tile itself, then the border overlay from the tile's object code.
     * y is the tile's raised top and height its lift in px, so y + height is ground level.
     */
    private static void drawTileLayers(Graphics g, int x, int y, int height, int index) {
        byte type = tileTypes[index];
        byte edge = tileEdges[index];
        int border = (tileObjects[index] <= -10) ? (-tileObjects[index] - 10) : 0;
        // The ground from wallParams is drawn at its own height below the fence or ramp. A ramp
        // also gets tile 18 on that ground, 3 px lower when the ground is a wall type.
        if (edge == 4 || edge == 5) {
            int wallType = wallParams[(edge == 4) ? 2 : 4];
            int wallHeight = wallParams[(edge == 4) ? 3 : 5];
            if (!isWall(wallType)) {
                drawTile(g, x, y + height - wallHeight, wallType);
            }
            if (isRamp(type)) {
                drawTile(g, x, y + height - wallHeight + (isWall(wallType) ? 3 : 0), 18);
            }
        }
        if (edge > 0 && edge < 5) {
            // Types 21 to 39 use the second set of faces at source x 24. Image 15 replaces 14 for
            // type 32 among those, and for types outside that range on even stages.
            int srcX = (type >= 21 && type <= 39) ? 24 : 0;
            int top = y - 3 + 1;
            // A face spans the lift plus 3 px. Example: elevation 2 gives height 6, so a 9 px face
            // from top = y - 2.
            int wallLength = height + 3;
            int wallImage = 14;
            if (BaseCanvas.getImage(15) != null && (((srcX != 0 && type == 32) || (srcX == 0 && (levelIndex & 0x1) == 0)))) {
                wallImage = 15;
            }
            if (BaseCanvas.getImage(14) != null) {
                if (edge == 2 || edge == 3) {
                    BaseCanvas.drawSprite(x + 6, top, srcX + 6, 0, 6, wallLength, 0, wallImage, g);
                    if (height > 1) {
                        BaseCanvas.drawSprite(x + 6, top + wallLength, srcX + 6, 54, 6, 4, 0, wallImage, g);
                    }
                    BaseCanvas.drawSprite(x + 6, top + wallLength, 10, 23, 10, 18, 0, 16, g);
                }
                if (edge == 1 || edge == 3) {
                    BaseCanvas.drawSprite(x, top, srcX, 0, 6, wallLength, 0, wallImage, g);
                    if (height > 1) {
                        BaseCanvas.drawSprite(x, top + wallLength, srcX, 54, 6, 4, 0, wallImage, g);
                    }
                    BaseCanvas.drawSprite(x, top + wallLength, 0, 23, 10, 18, 0, 16, g);
                }
                if (edge == 4) {
                    BaseCanvas.drawSprite(x, top, 12 + srcX, 0, 12, wallLength - (isWall(wallParams[2]) ? 0 : (wallParams[3] + 3)), 0, wallImage, g);
                    if (isWall(wallParams[2])) {
                        BaseCanvas.drawSprite(x, top + wallLength, 20, 23, 12, 12, 0, 16, g);
                    }
                }
            } else {
                // Without wall images, faces are built from 7 px pieces of image 16 every 3 px,
                // down to the base height in wallParams rather than to ground level.
                if (edge == 2 || edge == 3) {
                    for (int dy = 0; dy < height - wallParams[1] - 1; dy += 3) {
                        BaseCanvas.drawSprite(x + 6, top + dy, 28, 23, 6, 7, 0, 16, g);
                    }
                    BaseCanvas.drawSprite(x, top + height + 3 - 1, 6, 23, 6, 14, 0, 16, g);
                }
                if (edge == 1 || edge == 3) {
                    for (int dy = 0; dy < height - wallParams[1] - 1; dy += 3) {
                        BaseCanvas.drawSprite(x, top + dy, 22, 23, 6, 7, 0, 16, g);
                    }
                    BaseCanvas.drawSprite(x, top + height - 1, 0, 23, 6, 14, 0, 16, g);
                }
                if (edge == 4) {
                    for (int dy = 0; dy < height - wallParams[3] - 1; dy += 3) {
                        BaseCanvas.drawSprite(x, top + dy, 22, 30, 12, 3, 0, 16, g);
                    }
                    if (isWall(wallParams[2])) {
                        BaseCanvas.drawSprite(x, top + height - 1, 10, 23, 12, 10, 0, 16, g);
                    }
                }
            }
        }
        drawTile(g, x, y, type);
        // Border codes: 1 to 4 each draw one side piece; 7 to 10 draw two (7 is 1 and 4, 8 is 1
        // and 2, 9 is 2 and 3, 10 is 3 and 4); 5 and 6 draw single extra pieces. Each side piece
        // is moved or swapped to follow the tile's slope.
        if (border != 0) {
            byte slope = getSlope(index);
            if (border == 2 || border == 8 || border == 9) {
                if (slope == 1) {
                    BaseCanvas.drawSprite(x + 6, y - 3 - 3 + 1, 0, 9, 12, 10, 32, 16, g);
                } else if (slope == 2) {
                    BaseCanvas.drawSprite(x + 6, y - 3, 28, 5, 12, 13, 32, 16, g);
                } else if (slope == 4) {
                    BaseCanvas.drawSprite(x + 6, y - 6, 0, 19, 12, 4, 32, 16, g);
                } else {
                    BaseCanvas.drawSprite(x + 6, y - 3 + 1, 0, 9, 12, 10, 32, 16, g);
                }
            }
            if (border == 1 || border == 7 || border == 8) {
                if (slope == 1) {
                    BaseCanvas.drawSprite(x, y - 3, 16, 5, 12, 13, 32, 16, g);
                } else if (slope == 2) {
                    BaseCanvas.drawSprite(x, y - 3 - 3, 0, 0, 11, 9, 32, 16, g);
                } else if (slope == 3) {
                    BaseCanvas.drawSprite(x, y - 3 - 3, 0, 19, 12, 4, 32, 16, g);
                } else {
                    BaseCanvas.drawSprite(x, y - 3, 0, 0, 11, 9, 32, 16, g);
                }
            }
            if (border == 3 || border == 9 || border == 10) {
                if (slope == 1) {
                    BaseCanvas.drawSprite(x + 6, y, 16, 5, 12, 13, 32, 16, g);
                } else if (slope == 4) {
                    BaseCanvas.drawSprite(x + 6, y - 3, 0, 0, 11, 9, 32, 16, g);
                } else if (slope == 3) {
                    BaseCanvas.drawSprite(x + 6, y - 3, 0, 19, 12, 4, 32, 16, g);
                } else {
                    BaseCanvas.drawSprite(x + 6, y, 0, 0, 11, 9, 32, 16, g);
                }
            }
            if (border == 4 || border == 7 || border == 10) {
                if (slope == 2) {
                    BaseCanvas.drawSprite(x, y + 1, 28, 5, 12, 13, 32, 16, g);
                } else if (slope == 4) {
                    BaseCanvas.drawSprite(x, y - 3, 0, 19, 12, 4, 32, 16, g);
                } else if (slope == 3) {
                    BaseCanvas.drawSprite(x, y + 1 - 3, 0, 9, 12, 10, 32, 16, g);
                } else {
                    BaseCanvas.drawSprite(x, y + 1, 0, 9, 12, 10, 32, 16, g);
                }
            }
            if (border == 5) {
                BaseCanvas.drawSprite(x + 6, y, 12, 0, 4, 13, 32, 16, g);
            }
            if (border == 6) {
                BaseCanvas.drawSprite(x, y - 3 + 1, 16, 0, 20, 5, 32, 16, g);
            }
        }
    }
}
