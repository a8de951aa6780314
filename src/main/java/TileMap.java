/*
 * Loads a tile grid and a parallel grid of per-cell flag bytes from two resources, then uses them
 * for tile collision tests, camera scrolling and drawing. The camera position is static, so every
 * instance and any other code share it; updateCamera moves it and both drawMap and drawBuckets
 * subtract it to get screen coordinates. Each drawObjects call rebuilds five buckets of sprites,
 * sorts each by Y and paints the buckets in order. updateShake counts down a shake that
 * updateCamera applies to the vertical camera.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap implements SpriteConfig {
    /**
     * Static fields hold one camera for the whole program; moving it for one map moves it for all.
     */
    public static int cameraX = Game.startCameraX;
    public static int cameraY = Game.startCameraY;

    public static final int viewWidth = Game.viewWidth;
    public static final int viewHeight = Game.viewHeight;

    public int cellCount;
    public int mapHeight;

    private int tileWidth;
    private int tileHeight;
    private int columnCount;
    private int rowCount;
    private int tilesPerRow;

    public int[][] tileIds;
    public byte[][] tileFlags;

    private Image tileset;

    public int scrollMargin;

    public boolean shaking;
    public byte shakeAmount;
    public byte shakeTicks;

    public boolean followX;
    public boolean followY;

    public boolean visible;

    public Sprite[][] objectBuckets;

    public TileMap(int mapIndex, Image tileset) {
        this.tileset = tileset;
        this.visible = true;
        loadMap(Levels.mapNames[mapIndex]);
        TextRenderer.alpha = 100;
    }

    private void loadMap(String mapName) {
        try {
            // The .bin stream starts with four 16-bit header values followed by one value per
            // cell; the .dat stream holds one value per cell in the same row-major order.
            InputStream binStream = getClass().getResourceAsStream("/" + mapName + ".bin");
            InputStream datStream = getClass().getResourceAsStream("/" + mapName + ".dat");

            this.tileWidth = readShort(binStream);
            this.rowCount = readShort(binStream);
            this.tileHeight = readShort(binStream);
            this.columnCount = readShort(binStream);

            // Number of tiles across the tileset image; for example, a 160-pixel-wide tileset with
            // 16-pixel tiles gives 10.
            this.tilesPerRow = this.tileset.getWidth() / this.tileWidth;
            this.mapHeight = this.tileHeight * this.rowCount;
            this.cellCount = this.tileHeight * this.columnCount;

            this.tileIds = new int[this.rowCount][this.columnCount];
            this.tileFlags = new byte[this.rowCount][this.columnCount];

            for (int row = 0; row < this.rowCount; row++) {
                for (int col = 0; col < this.columnCount; col++) {
                    this.tileIds[row][col] = readShort(binStream);
                    // Only the low byte of each .dat value is kept, so 0x00FF and 0xFFFF both
                    // become -1.
                    this.tileFlags[row][col] = (byte) readShort(datStream);
                }
            }
            binStream.close();
            datStream.close();
        } catch (Exception e) {
            // Any failure is printed and the fields keep whatever was set before it.
            e.printStackTrace();
        }
    }

    /**
     * Reads a big-endian unsigned 16-bit value. At end of stream read() returns -1, which masks to
     * 0xFF, so missing bytes come back as 0xFF instead of raising an error.
     */
    private static int readShort(InputStream stream) throws Exception {
        int highByte = (stream.read() & 0xFF) << 8;
        int lowByte = stream.read() & 0xFF;
        return highByte | lowByte;
    }

    /**
     * True only when the sprite's cell and its left, right, upper and lower neighbours all hold
     * flag -1. Cells in the first or last row or column return false, because they lack a
     * neighbour on one side.
     */
    public final boolean isClearArea(Sprite sprite, byte[][] tileFlags) {
        int tileX = sprite.posX / this.tileWidth;
        int tileY = sprite.posY / this.tileHeight;

        if (tileX - 1 < 0 || tileY - 1 < 0) {
            return false;
        }
        if (tileY > tileFlags.length - 2) {
            return false;
        }
        if (tileX > tileFlags[tileY].length - 2) {
            return false;
        }
        return (tileFlags[tileY][tileX] == -1 &&
                tileFlags[tileY][tileX - 1] == -1 &&
                tileFlags[tileY][tileX + 1] == -1 &&
                tileFlags[tileY - 1][tileX] == -1 &&
                tileFlags[tileY + 1][tileX] == -1);
    }

    // Returns bit 0x1 for a horizontal hit and bit 0x2 for a vertical hit.
    public final byte checkCollision(Sprite sprite, int[][] tileIds, byte[][] tileFlags) {
        byte result = 0;

        // Left and top come from the current position, right and bottom from the position after
        // adding speed, so one tile row and column covers now and the other covers the next step.
        int leftTile = sprite.posX / this.tileWidth;
        int rightTile = (sprite.posX + sprite.speedX) / this.tileWidth;
        int topTile = sprite.posY / this.tileHeight;
        int bottomTile = (sprite.posY + sprite.speedY) / this.tileHeight;

        // Any index outside the grid returns 0 (no hit) instead of reading past the arrays.
        if (rightTile < 0 || leftTile < 0) {
            return result;
        }
        if (bottomTile < 0 || topTile < 0) {
            return result;
        }
        if (bottomTile > tileIds.length - 1 || topTile > tileIds.length - 1) {
            return result;
        }
        if (rightTile > tileIds[topTile].length - 1 || leftTile > tileIds[topTile].length - 1) {
            return result;
        }

        if (sprite.speedX != 0) {
            if (sprite.typeIndex != 0) {
                if (tileFlags[bottomTile][rightTile] == -1 ||
                        tileFlags[topTile][rightTile] == -1) {
                    result = (byte) (result | 0x1);
                }
            } else {
                // A sprite with typeIndex 0 only registers a horizontal hit when its next X keeps
                // 10 pixels inside the view on both sides.
                if (sprite.posX + sprite.speedX - 10 >= cameraX &&
                        sprite.posX + sprite.speedX + 10 < cameraX + viewWidth) {
                    if (tileFlags[bottomTile][rightTile] == -1 ||
                            tileFlags[topTile][rightTile] == -1) {
                        result = (byte) (result | 0x1);
                    }
                }
            }
        }

        if (sprite.speedY != 0) {
            if (sprite.typeIndex != 0) {
                if (tileFlags[bottomTile][rightTile] == -1 ||
                        tileFlags[bottomTile][leftTile] == -1) {
                    result = (byte) (result | 0x2);
                }
            } else {
                // Likewise its vertical hit only counts when the next Y falls strictly inside the
                // view.
                if (sprite.posY + sprite.speedY > cameraY &&
                        sprite.posY + sprite.speedY < cameraY + viewHeight) {
                    if (tileFlags[bottomTile][rightTile] == -1 ||
                            tileFlags[bottomTile][leftTile] == -1) {
                        result = (byte) (result | 0x2);
                    }
                }
            }
        }

        // Both bits can be set together, giving 3.
        return result;
    }

    public final void setScrollMargin(int margin0, int margin1, int margin) {
        this.scrollMargin = margin;
        this.followX = true;
        this.followY = true;
    }

    public final void setShake(boolean shakeX, boolean shakeY, byte amount, byte ticks) {
        // Only the vertical flag starts the shake, matching updateCamera, which shakes only the Y
        // axis.
        this.shaking = shakeY;
        this.shakeAmount = amount;
        this.shakeTicks = ticks;
    }

    public final void updateShake() {
        // The post-decrement means a shake set with 2 ticks runs for two more calls (2 to 1, then
        // 1 to 0) and ends on the third. The reset also runs whenever shaking is already off.
        if (!this.shaking || this.shakeTicks-- <= 0) {
            this.shaking = false;
            this.shakeTicks = 0;
            this.shakeAmount = 0;
        }
    }

    public final void updateCamera(int targetX, int targetY, int fps) {
        // Half the given rate but at least 4: fps 20 gives 10 pixels per call, fps 6 gives 4.
        int scrollSpeed = Math.max(fps >> 1, 4);

        if (this.followX) {
            // If the target comes within scrollMargin of either view edge, the camera snaps to
            // keep it exactly that far in. For example, view 240, margin 40, cameraX 100 and
            // targetX 130 give 130 - 100 = 30 < 40, so cameraX becomes 90.
            if (targetX - cameraX < this.scrollMargin) {
                cameraX = targetX - this.scrollMargin;
            } else if (targetX - cameraX > viewWidth - this.scrollMargin) {
                cameraX = targetX - (viewWidth - this.scrollMargin);
            } else {
                // Otherwise the camera drifts by scrollSpeed toward centring the target, and stays
                // put when the target is already centred.
                if (cameraX + (viewWidth >>> 1) - targetX > 0) {
                    cameraX -= scrollSpeed;
                }
                if (cameraX + (viewWidth >>> 1) - targetX < 0) {
                    cameraX += scrollSpeed;
                }
            }
            // Clamped to 0 first and then to the right map edge, so on a map narrower than the
            // view the second clamp wins and cameraX goes negative.
            cameraX = (cameraX > 0) ? cameraX : 0;
            cameraX = (cameraX + viewWidth > this.columnCount * this.tileWidth)
                    ? (this.columnCount * this.tileWidth - viewWidth)
                    : cameraX;
        }

        if (this.followY) {
            if (targetY - cameraY < this.scrollMargin) {
                cameraY = targetY - this.scrollMargin;
            } else if (targetY - cameraY > viewHeight - this.scrollMargin) {
                cameraY = targetY - (viewHeight - this.scrollMargin);
            } else {
                if (cameraY + (viewHeight >>> 1) - targetY > 0) {
                    // Vertical drift uses a fixed 2 pixels per call instead of scrollSpeed.
                    cameraY -= 2;
                }
                if (cameraY + (viewHeight >>> 1) - targetY < 0) {
                    cameraY += 2;
                }
            }
            cameraY = (cameraY + viewHeight > this.mapHeight)
                    ? (this.mapHeight - viewHeight)
                    : cameraY;
            // While shaking, shakeAmount flips sign every call and is added, so 3 moves the camera
            // by -3, then +3, then -3. The lower clamp at 0 is skipped for that time.
            cameraY = ((!this.shaking) ? (cameraY > 0 ? cameraY : 0) : (cameraY += (this.shakeAmount *= -1)));
        }
    }

    public final void drawMap(Graphics graphics, int[][] tileIds) {
        if (this.visible) {
            try {
                int tileIndex = 0;
                // Negative camera values start drawing at row or column 0.
                int startRow = (cameraY < 0) ? 0 : cameraY / this.tileHeight;
                int startCol = (cameraX < 0) ? 0 : cameraX / this.tileWidth;
                // One extra row and column cover the tiles that are partly on screen at the far
                // edge.
                int rowsVisible = Game.screenHeight / this.tileHeight + 1;
                int colsVisible = Game.screenWidth / this.tileWidth + 1;

                // Clipped so the inclusive loops below stop at the last row or column of the grid.
                if (startRow + rowsVisible >= tileIds.length) {
                    rowsVisible = tileIds.length - 1 - startRow;
                }
                if (startCol + colsVisible >= tileIds[0].length) {
                    colsVisible = tileIds[0].length - 1 - startCol;
                }

                for (int row = startRow; row <= startRow + rowsVisible; row++) {
                    for (int col = startCol; col <= startCol + colsVisible; col++) {
                        // Negative ids are empty cells and draw nothing.
                        if (tileIds[row][col] >= 0) {
                            int transform;
                            if (tileIds[row][col] > 255) {
                                // Low byte is the tile index, bits 8-9 select the transform.
                                tileIndex = tileIds[row][col] & 255;
                                // Both bits 8 and 9 set give a 180-degree rotation, bit 8 alone a
                                // mirrored 180-degree rotation, and bit 9 alone a mirror. For
                                // example, 0x305 draws tile 5 rotated 180 degrees.
                                transform = (tileIds[row][col] & 768) == 768 ? javax.microedition.lcdui.game.Sprite.TRANS_ROT180
                                        : TextRenderer.hasFlag(tileIds[row][col], 256) ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180
                                        : TextRenderer.hasFlag(tileIds[row][col], 512) ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : 0;
                            } else {
                                tileIndex = tileIds[row][col];
                                transform = 0;
                            }

                            // The tile's source cell is found by wrapping its index across the
                            // tileset: index 13 with 10 tiles per row and 16-pixel tiles reads
                            // from (48, 16). Anchor 0 places the top-left corner at the screen
                            // point.
                            graphics.drawRegion(this.tileset,
                                    (tileIndex % this.tilesPerRow) * this.tileWidth,
                                    (tileIndex / this.tilesPerRow) * this.tileHeight,
                                    this.tileWidth,
                                    this.tileHeight,
                                    transform,
                                    col * this.tileWidth - cameraX,
                                    row * this.tileHeight - cameraY,
                                    0);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void clearObjects() {
        // Five empty buckets; a sprite's kind picks its bucket, so kind must be 0 to 4.
        this.objectBuckets = new Sprite[5][0];
    }

    /**
     * A bubble sort by ascending posY within each bucket, so sprites lower on screen are painted
     * later and appear in front.
     */
    private void sortObjects() {
        for (int bucket = 0; bucket < this.objectBuckets.length; bucket++) {
            Sprite[] bucketObjects = this.objectBuckets[bucket];
            for (int i = bucketObjects.length - 1; i > -1; i--) {
                for (int j = 0; j < i; j++) {
                    if (bucketObjects[j].posY > bucketObjects[j + 1].posY) {
                        Sprite temp = bucketObjects[j];
                        bucketObjects[j] = bucketObjects[j + 1];
                        bucketObjects[j + 1] = temp;
                    }
                }
            }
        }
    }

    public final void drawObjects(Graphics graphics, Sprite[][] spriteGroups) {
        // Buckets are rebuilt on every call, so a sprite is drawn only if it appears in the groups
        // passed in this time.
        clearObjects();

        for (int groupIndex = 0; groupIndex < spriteGroups.length; groupIndex++) {
            Sprite[] group = spriteGroups[groupIndex];
            for (int spriteIndex = 0; spriteIndex < group.length; spriteIndex++) {
                addObject(group[spriteIndex]);
            }
        }

        sortObjects();
        drawBuckets(graphics);
    }

    private void drawBuckets(Graphics graphics) {
        for (int i = 0; i < this.objectBuckets.length; i++) {
            Sprite[] bucketList = this.objectBuckets[i];
            for (int j = 0; j < bucketList.length; j++) {
                Sprite entity = bucketList[j];
                int flagMask = 1 << entity.typeIndex;
                // Mask 63 covers typeIndex 0 to 5; those sprites get a black 40 by 10 ellipse at
                // their position, painted before the sprite itself so the sprite draws over it.
                if ((flagMask & 63) != 0) {
                    TextRenderer.fillArc(graphics, entity.posX - cameraX, entity.posY - cameraY, 40, 10, 0, 360, 0xFF000000);
                }
                entity.paint(graphics, entity.typeIndex);
            }
        }
    }

    private void addObject(Sprite sprite) {
        // Defaults to appending; the loop moves the slot before the first entry whose kind is
        // lower than this sprite's.
        int insertIndex = this.objectBuckets[sprite.kind].length;

        for (int i = 0; i < this.objectBuckets[sprite.kind].length; i++) {
            if (sprite.kind > this.objectBuckets[sprite.kind][i].kind) {
                insertIndex = i;
                break;
            }
        }

        // The array returned by insertAt is stored back, and the sprite is then written into the
        // slot at insertIndex.
        this.objectBuckets[sprite.kind] = Sprite.insertAt(
                this.objectBuckets[sprite.kind], insertIndex, 1);
        this.objectBuckets[sprite.kind][insertIndex] = sprite;
    }
}
