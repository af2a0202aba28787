/*
 * Loads a layered tile map and draws a 240x320 view of it at a given scroll position. loadMap
 * reads the map stream into static arrays. setupMap then loads one tileset image per layer and
 * picks a drawing mode. With a background image, every visible tile is drawn straight to the
 * screen each frame. Without one, tiles go into a wrapping back buffer, which is updated only
 * along newly exposed edges and copied out piece by piece. All state is static, so loadMap must
 * run before paint, and unloadMap stops painting until the next load.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
	private static Graphics buffer;
    private static byte tilesetCount;
    private static byte[] tilesetIds;
    private static byte layerCount;
    private static byte tileWidth;
    private static byte tileHeight;
    private static short mapCols;
    private static short mapRows;
    /**
     * Tile codes per drawn layer, indexed by row * mapCols + col. -1 marks an empty cell;
     * otherwise the low 13 bits are the tile number in that layer's tileset and the bits above are
     * flip flags.
     */
    private static short[][] layerTiles;
    /**
     * One flag byte per cell: the low 5 bits give the tile type, bit 6 the mirror flag, and a set
     * top bit makes getTileType return -1.
     */
    private static byte[] cellFlags;
    private static Image[] tilesets;
    private static Image backgroundImage;
    /**
     * Number of tiles in each row of a tileset image, used to turn a tile number into source
     * coordinates.
     */
    private static int[] tilesetColumns;
    private static Image backBuffer;
    /**
     * Inclusive column and row range currently rendered into the back buffer. paint compares it
     * with the new view range to find what still has to be drawn.
     */
    private static int cachedStartX;
    private static int cachedEndX;
    private static int cachedStartY;
    private static int cachedEndY;
    public static boolean noBackground;
    public static int bufferWidth;
    public static int bufferHeight;
    public static boolean unloaded = false;
    public static boolean needsRebuild;
    private static boolean loaded;
    private static boolean backgroundEnabled;
    /**
     * Source coordinates of the tile being drawn. They are fields because applyFlip rewrites them
     * before Painter.drawRegion reads them.
     */
    private static int srcX;
    private static int srcY;
	
	static {
		TileMap.noBackground = false;
		TileMap.needsRebuild = true;
	}
	
	public TileMap() {
	}

	/**
	 * Stream layout: a byte tileset count and that many tileset ids, a byte layer count, byte tile
	 * width and height, short columns and rows, then layerCount-1 layers of cols*rows shorts,
	 * followed by cols*rows flag bytes. Layer i is drawn from tilesets[i].
	 */
	public static void loadMap(final String mapPath, final String backgroundPath) {
        try {
            InputStream openResource;
            if ((openResource = ResourceLoader.openResource(mapPath)) != null) {
                final DataInputStream ds;
                TileMap.tilesetCount = (ds = new DataInputStream(openResource)).readByte();
                TileMap.tilesetIds = new byte[TileMap.tilesetCount];
                for (int i1 = 0; i1 < TileMap.tilesetIds.length; ++i1) {
                	TileMap.tilesetIds[i1] = ds.readByte();
                }
                TileMap.layerCount = ds.readByte();
                TileMap.tileWidth = ds.readByte();
                TileMap.tileHeight = ds.readByte();
                TileMap.mapCols = ds.readShort();
                TileMap.mapRows = ds.readShort();
                final int cellCount = TileMap.mapCols * TileMap.mapRows;
                TileMap.layerTiles = new short[TileMap.layerCount - 1][cellCount];
                for (int i = 0; i < TileMap.layerTiles.length; ++i) {
                    for (int j = 0; j < TileMap.layerTiles[i].length; ++j) {
                    	TileMap.layerTiles[i][j] = ds.readShort();
                    }
                }
                TileMap.cellFlags = new byte[cellCount];
                for (int k = 0; k < TileMap.cellFlags.length; ++k) {
                	TileMap.cellFlags[k] = ds.readByte();
                }
                ds.close();
                openResource.close();
            } else {
                // A missing map resource marks the map as not loaded, so paint only clears the
                // screen.
                TileMap.loaded = false;
                return;
            }
        } catch (final Exception ex) {
            System.out.println("Map_err");
        }
        setupMap(backgroundPath);
    }
	
	private static void setupMap(final String backgroundPath) {
        // With a null path, backgroundImage keeps whatever an earlier load left in it, unless
        // unloadMap cleared it.
        if (backgroundPath != null) {
            TileMap.backgroundImage = ResourceLoader.loadImage(backgroundPath);
            TileMap.backgroundEnabled = true;
        }
        // Without a background image the back-buffer mode is used. It forces 16-pixel tiles
        // whatever sizes the map stream gave.
        if ((TileMap.noBackground = (TileMap.backgroundImage == null))) {
            TileMap.tileWidth = 16;
            TileMap.tileHeight = 16;
            // + binds tighter than &, so this is 240 + 32 rounded down to a multiple of 16, which
            // is 272, exactly the 17 columns paint keeps. The height works out to 352, one row
            // more than the 21 rows kept.
            TileMap.bufferWidth = 240 + (TileMap.tileWidth << 1) & ~(TileMap.tileWidth - 1);
            TileMap.bufferHeight = 320 + (TileMap.tileHeight << 1) & ~(TileMap.tileHeight - 1);
            // The back buffer is created once and reused across maps; needsRebuild makes the next
            // paint redraw it completely.
            if (TileMap.backBuffer == null) {
				TileMap.backBuffer = Image.createImage(TileMap.bufferWidth, TileMap.bufferHeight);
				TileMap.buffer = TileMap.backBuffer.getGraphics();
            }
            TileMap.needsRebuild = true;
        }
        TileMap.tilesets = new Image[TileMap.tilesetCount];
        TileMap.tilesetColumns = new int[TileMap.tilesetCount];
        for (int i = 0; i < TileMap.tilesetCount; ++i) {
            if (TileMap.tilesets[i] == null) {
            	TileMap.tilesets[i] = ResourceLoader.loadImage(new StringBuffer("/map/").append(TileMap.tilesetIds[i]).append(".png").toString());
            }
            // For example, a 128-pixel-wide tileset with 16-pixel tiles has 8 columns.
            TileMap.tilesetColumns[i] = TileMap.tilesets[i].getWidth() / TileMap.tileWidth;
        }
        TileMap.unloaded = false;
        TileMap.loaded = true;
    }
	
	/**
	 * Drops the tileset and background references and sets unloaded, which makes paint return
	 * right after clearing the screen. A later loadMap clears the flag through setupMap.
	 */
	public static void unloadMap() {
        unloaded = true;
        if (tilesets != null) {
            for (int i = 0; i < tilesets.length; ++i) {
                tilesets[i] = null;
            }
        }
        tilesets = null;
        backgroundImage = null;
    }
	
	public static int getTileWidth() {
        return TileMap.tileWidth;
    }
	
	public static int getTileHeight() {
        return TileMap.tileHeight;
    }
	
	/**
	 * Computed from the current tile size, which setupMap sets to 16 in back-buffer mode.
	 */
	public static int getPixelWidth() {
        return TileMap.mapCols * TileMap.tileWidth;
    }

    public static int getPixelHeight() {
        return TileMap.mapRows * TileMap.tileHeight;
    }
    
    public static void enableBackground() {
    	TileMap.backgroundEnabled = true;
    }
    
    public static void disableBackground() {
    	TileMap.backgroundEnabled = false;
    }
    
    /**
     * Clears the screen first, then draws the map so that map pixel (viewX, viewY) lands at the
     * top-left corner of the screen.
     */
    public static void paint(final int viewX, final int viewY, final Graphics graphics) {
    	Painter.fillScreen(graphics, 0);
        if (!TileMap.loaded) {
            return;
        }
        if (!TileMap.noBackground) {
            if (TileMap.unloaded) {
                return;
            }
            final int startX;
            // The inclusive range is one tile wider than the screen to cover a partly visible
            // tile. viewX 40 with 16-pixel tiles gives columns 2 to 17, pixels 32 to 287, which
            // covers 40 to 279.
            final int endX = (startX = viewX / TileMap.tileWidth) + 240 / TileMap.tileWidth;
            final int startY;
            final int endY = (startY = viewY / TileMap.tileHeight) + 320 / TileMap.tileHeight;
            if (backgroundEnabled && TileMap.backgroundImage != null) {
            	Painter.drawImage(graphics, TileMap.backgroundImage, 0, 0);
            }
            for (int i = startY; i <= endY; ++i) {
                for (int j = startX; j <= endX; ++j) {
                    final int cell;
                    if ((cell = cellIndex(j, i)) != -1) {
                        final int drawX = j * TileMap.tileWidth - viewX;
                        final int drawY = i * TileMap.tileHeight - viewY;
                        // Clipping to the cell keeps each drawRegion call inside its own tile
                        // area.
                        Painter.setClip(graphics, drawX, drawY, TileMap.tileWidth, TileMap.tileHeight);
                        for (byte layer = 0; layer < TileMap.layerCount - 1; ++layer) {
                            if (TileMap.layerTiles[layer][cell] != -1) {
                                final int columns = TileMap.tilesetColumns[layer];
                                // bits above 13 hold the flip flags, the low 13 bits the tile index
                                final int flip = TileMap.layerTiles[layer][cell] >> 13;
                                // For example, tile number 19 in an 8-column tileset sits in row
                                // 2, column 3, so with 16-pixel tiles srcY is 32 and srcX is 48.
                                int tileSrcY = (TileMap.layerTiles[layer][cell] & 0x1FFF) / columns * TileMap.tileHeight;
                                int tileSrcX = (TileMap.layerTiles[layer][cell] & 0x1FFF) % columns * TileMap.tileWidth;
                                TileMap.srcX = tileSrcX;
                                TileMap.srcY = tileSrcY;
                                // Must run after srcX and srcY are set, because it mirrors them in
                                // place for flipped tiles.
                                final int applyFlip = applyFlip(flip, TileMap.tilesets[layer].getWidth(), TileMap.tilesets[layer].getHeight());
                                final Image image = TileMap.tilesets[layer];
                                Painter.drawRegion(graphics, image, drawX, drawY, applyFlip, TileMap.srcX, TileMap.srcY);
                            }
                        }
                    }
                }
            }
        } else {
            if (unloaded) {
                return;
            }
            final int startX;
            // The window here is one tile larger than in the direct mode: 17 columns by 21 rows
            // with 16-pixel tiles.
            final int endX = (startX = viewX / tileWidth) + 240 / tileWidth + 1;
            final int startY;
            final int endY = (startY = viewY / tileHeight) + 320 / tileHeight + 1;
            // After a load, the whole window is drawn into the back buffer once and stored as the
            // cached range.
            if (needsRebuild) {
                needsRebuild = false;
                renderCells(startX, startY, endX, endY);
                cachedStartX = startX;
                cachedEndX = endX;
                cachedStartY = startY;
                cachedEndY = endY;
            }
            // only the newly exposed columns and rows are drawn into the back buffer
            if (cachedStartX != startX) {
            	int fromX;
				int toX;
				// Scrolling right draws the columns after the old end; scrolling left draws the
				// columns before the old start. For example, startX going from 2 to 3 with
				// cachedEndX 18 and endX 19 draws column 19 only.
				if (cachedStartX < startX) {
                    fromX = cachedEndX + 1;
                    toX = endX;
                }
                else {
                    fromX = startX;
                    toX = cachedStartX - 1;
                }
                renderCells(fromX, startY, toX, endY);
                cachedStartX = startX;
                cachedEndX = endX;
            }
            // Rows are handled after columns, across the full new column range.
            if (cachedStartY != startY) {
                int fromY;
				int toY;
				if (cachedStartY < startY) {
                    fromY = cachedEndY + 1;
                    toY = endY;
                }
                else {
                    fromY = startY;
                    toY = cachedStartY - 1;
                }
                renderCells(startX, fromY, endX, toY);
                cachedStartY = startY;
                cachedEndY = endY;
            }
            // the back buffer wraps around, so the view is copied in up to four pieces
            final int offsetX = viewX % bufferWidth;
            final int offsetY = viewY % bufferHeight;
            // width and height are the buffer positions of the view's right and bottom edges; when
            // one is not past its offset, the view crosses the buffer edge there. For example,
            // viewX 200 with a 272-pixel buffer gives offsetX 200 and width 168. Screen x 0 to 71
            // then comes from buffer x 200 to 271, and screen x 72 to 239 from buffer x 0 to 167.
            final int width = (viewX + 240) % bufferWidth;
            final int height = (viewY + 320) % bufferHeight;
            if (width > offsetX) {
                if (height > offsetY) {
                    drawRegion(graphics, offsetX, offsetY, 240, 320, 0, 0);
                }
                else {
                    drawRegion(graphics, offsetX, offsetY, 240, 320 - height, 0, 0);
                    drawRegion(graphics, offsetX, 0, 240, height, 0, 320 - height);
                }
            }
            else if (height > offsetY) {
                drawRegion(graphics, offsetX, offsetY, 240 - width, 320, 0, 0);
                drawRegion(graphics, 0, offsetY, width, 320, 240 - width, 0);
            }
            else {
                drawRegion(graphics, offsetX, offsetY, 240 - width, 320 - height, 0, 0);
                drawRegion(graphics, offsetX, 0, 240 - width, height, 0, 320 - height);
                drawRegion(graphics, 0, offsetY, width, 320 - height, 240 - width, 0);
                drawRegion(graphics, 0, 0, width, height, 240 - width, 320 - height);
            }
        }
    }
    
    /**
     * Clips the screen to (x, y, width, height) and draws the whole back buffer shifted so that
     * buffer point (bufX, bufY) lands at (x, y).
     */
    private static void drawRegion(final Graphics graphics, final int bufX, final int bufY, final int width, final int height, final int x, final int y) {
        Painter.setClip(graphics, x, y, width, height);
        Painter.drawImage(graphics, TileMap.backBuffer, x - bufX, y - bufY);
    }
    
    /**
     * Draws every cell in the inclusive column and row ranges into the back buffer, at its
     * position modulo the buffer size. Cells a full buffer width or height apart share the same
     * slot.
     */
    private static void renderCells(final int startCol, final int startRow, final int endCol, final int endRow) {
        int bufY = startRow * TileMap.tileHeight % TileMap.bufferHeight;
        for (int i = startRow; i <= endRow; ++i) {
            int bufX = startCol * TileMap.tileWidth % TileMap.bufferWidth;
            for (int j = startCol; j <= endCol; ++j) {
                final int cell = cellIndex(j, i);
                // The clip covers one tile slot, so the layers stack on each other within it.
                Painter.setClip(TileMap.buffer, bufX, bufY, TileMap.tileWidth, TileMap.tileHeight);
                if (cell != -1) {
                    for (byte layer = 0; layer < TileMap.layerCount - 1; ++layer) {
                        if (TileMap.layerTiles[layer][cell] != -1) {
                            final int columns = TileMap.tilesetColumns[layer];
                            final int flip = TileMap.layerTiles[layer][cell] >> 13;
                            final int tileSrcY = (TileMap.layerTiles[layer][cell] & 0x1FFF) / columns * TileMap.tileHeight;
                            TileMap.srcX = (TileMap.layerTiles[layer][cell] & 0x1FFF) % columns * TileMap.tileWidth;
                            TileMap.srcY = tileSrcY;
                            final int applyFlip = applyFlip(flip, TileMap.tilesets[layer].getWidth(), TileMap.tilesets[layer].getHeight());
                            final Image image = TileMap.tilesets[layer];
                            Painter.drawRegion(TileMap.buffer, image, bufX, bufY, applyFlip, TileMap.srcX, TileMap.srcY);
                        }
                        else if (layer == 0) {
                            // An empty bottom layer fills the slot, so content left by a cell that
                            // used this slot earlier doesn't show through.
                            Painter.fillRect(TileMap.buffer, bufX, bufY, TileMap.tileWidth, TileMap.tileHeight, -16777216);
                        }
                    }
                }
                // Stepping wraps back at the buffer edge, matching the modulo used for the
                // starting position.
                if ((bufX += TileMap.tileWidth) >= TileMap.bufferWidth) {
                    bufX -= TileMap.bufferWidth;
                }
            }
            if ((bufY += TileMap.tileHeight) >= TileMap.bufferHeight) {
                bufY -= TileMap.bufferHeight;
            }
        }
    }
    
    /**
     * Turns the flip bits into a transform code for Painter.drawRegion. Bit value 2 gives 1 and
     * mirrors srcX across the tileset width; bit value 1 gives 2 and mirrors srcY; both bits give
     * 3. For example, a 128-pixel-wide tileset with srcX 48 and 16-pixel tiles gives srcX 128 - 48
     * - 16 = 64.
     */
    private static int applyFlip(final int flags, final int imageWidth, final int imageHeight) {
        if (flags == 0) {
            return 0;
        }
        int transform = 0;
        if ((flags & 0x2) != 0x0) {
            if ((flags & 0x1) != 0x0) {
                transform = 3;
                TileMap.srcX = imageWidth - TileMap.srcX - TileMap.tileWidth;
                TileMap.srcY = imageHeight - TileMap.srcY - TileMap.tileHeight;
            }
            else {
                transform = 1;
                TileMap.srcX = imageWidth - TileMap.srcX - TileMap.tileWidth;
            }
        }
        else if ((flags & 0x1) != 0x0) {
            transform = 2;
            TileMap.srcY = imageHeight - TileMap.srcY - TileMap.tileHeight;
        }
        return transform;
    }
    
    /**
     * Row-major index into the per-cell arrays, or -1 outside the map so callers can skip the
     * cell.
     */
    private static int cellIndex(final int col, final int row) {
        if (col >= 0 && col < TileMap.mapCols && row >= 0 && row < TileMap.mapRows) {
            return row * TileMap.mapCols + col;
        }
        return -1;
    }
    
    /**
     * Tests bit 6 of the cell's flag byte: masking with 0xFF and shifting by 5 moves it to bit 1.
     * Flag 0x45 counts as mirrored, and cells outside the map never do.
     */
    public static boolean isMirrored(final int col, final int row) {
        if (cellIndex(col, row) < 0) {
            return false;
        }
        if (((cellFlags[cellIndex(col, row)] & 0xFF) >> 5 & 0x2) != 0x0) {
            return true;
        }
        return false;
    }
    
    /**
     * Returns 0 outside the map, -1 when the flag byte has its top bit set, and otherwise the low
     * 5 bits (0 to 31). Flag 0x45 gives type 5.
     */
    public static byte getTileType(final int col, final int row) {
        byte b;
        if (col < 0 || col >= TileMap.mapCols) {
            b = 0;
        }
        else if (row < 0 || row >= TileMap.mapRows) {
            b = 0;
        }
        else {
            if ((b = cellFlags[cellIndex(col, row)]) < 0) {
                b = -1;
            }
            else {
                b = (byte)(cellFlags[cellIndex(col, row)] & 0x1F);
            }
        }
        return b;
    }
}
