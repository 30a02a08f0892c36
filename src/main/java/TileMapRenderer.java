/*
 * Draws a scrolling window of a byte tile map through an off-screen buffer one tile wider and
 * taller than the view. In the buffer, map tile (c, r) sits at slot (c % tileCols, r % tileRows).
 * initialize must be called first; it copies the map and builds the buffer, and the first draw
 * then fills the whole buffer. Later draws move tileX and tileY toward the scroll position one
 * tile per step, repainting only the column and row that enter the buffer. The buffer is then
 * copied to the screen four times so the wrapped slots line up as one continuous picture.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMapRenderer {
    private boolean needsRedraw;
    private Image buffer;
    private Graphics bufferGraphics;
    private int tileCols;
    private int tileRows;
    private int viewW;
    private int viewH;
    /**
     * Row-major, mapWidth bytes per row; each byte is read unsigned as a tileset tile number.
     */
    private byte[] mapData;
    private int mapWidth;
    private int mapHeight;
    /**
     * Map tile coordinates of the top-left tile the buffer currently holds; draw keeps them
     * between calls.
     */
    private int tileX;
    private int tileY;
    private Image tileset;
    private int tileW;
    private int tileH;
    /**
     * One entry per tileset tile. 0 draws the tile itself; n > 0 draws instead the entry at
     * variantCursor[n - 1] of tileVariants[n - 1].
     */
    private byte[] tileIndex;
    private byte[][] tileVariants = new byte[32][];
    private byte[] variantCursor = new byte[32];

    public final void initialize(
            Image tileset, int tileW, int tileH,
            int mapWidth, int mapHeight,
            int viewWidth, int viewHeight,
            byte[] mapData) {
        this.mapWidth = mapWidth;
        this.mapHeight = mapHeight;
        this.needsRedraw = true;
        this.tileset = tileset;
        this.tileW = tileW;
        this.tileH = tileH;
        setView(viewWidth, viewHeight);

        this.mapData = new byte
            [this.mapWidth * this.mapHeight];
        // The map is copied only when its length equals mapWidth * mapHeight; otherwise every cell
        // stays 0 and draws tileset tile 0.
        if (mapData != null
                && mapData.length == this.mapData.length) {
            for (int i = 0;
                 i < this.mapData.length; i++) {
                this.mapData[i] = mapData[i];
            }
        }

        // Tiles in the tileset are whole-tile columns times rows: a 128 x 64 tileset of 16-pixel
        // tiles has 8 * 4 = 32. tileIndex is sized to that count and zeroed.
        int tilesPerRow =
            this.tileset.getWidth() / this.tileW;
        int numTiles = tilesPerRow
            * (this.tileset.getHeight() / this.tileH);
        this.tileIndex = new byte[numTiles];
        for (int i = 0; i < this.tileIndex.length; i++)
            this.tileIndex[i] = 0;
    }

    private void setView(int w, int h) {
        needsRedraw = true;
        viewW = w;
        viewH = h;
        allocateBuffer(w, h);
    }

    /**
     * Rounds the view up to whole tiles and adds one tile each way, so a view that starts part way
     * into a tile is still covered. Example: w = 170 and tileW = 16 give 10 whole tiles plus a
     * partial one, so 11, then tileCols is 12 and the buffer is 192 pixels wide.
     */
    private void allocateBuffer(int w, int h) {
        int cols = w / tileW;
        int rows = h / tileH;
        if (w % tileW != 0) cols++;
        if (h % tileH != 0) rows++;
        tileCols = cols + 1;
        tileRows = rows + 1;
        buffer = Image.createImage(
            tileCols * tileW, tileRows * tileH);
        bufferGraphics = buffer.getGraphics();
    }

    /**
     * (x, y, w, h) is the screen area drawn into, and (px, py) is the map pixel shown at its
     * top-left.
     */
    public final void draw(Graphics g,
            int x, int y, int w, int h,
            int px, int py) {
        // px is clamped at 0, then pulled back so that px + viewW does not pass the map's right
        // edge; py is treated the same way.
        if (px < 0) px = 0;
        if (py < 0) py = 0;
        if (px + viewW >= mapWidth * tileW) {
            px = mapWidth * tileW - viewW;
        }
        if (py + viewH >= mapHeight * tileH) {
            py = mapHeight * tileH - viewH;
        }

        int newTileX = px / tileW;
        int newTileY = py / tileH;
        int dx = newTileX - tileX;
        int dy = newTileY - tileY;

        // Each pass moves tileX and tileY at most one tile each toward the target and repaints the
        // entering strips, so a jump of several tiles repaints one strip per tile moved.
        if (!needsRedraw) {
            while (dx != 0 || dy != 0) {
                int nx = tileX;
                int ny = tileY;
                if (dx > 0) nx++;
                else if (dx < 0) nx--;
                if (dy > 0) ny++;
                else if (dy < 0) ny--;

                // Scrolling right: map column tileX + tileCols enters, covering rows ny to the old
                // bottom. It goes into slot (nx - 1) % tileCols, the slot of the column left
                // behind. Example: with tileCols = 12 and tileX going from 0 to 1, map column 12
                // lands in slot 0.
                if (dx > 0) {
                    dx--;
                    int cx = tileX + tileCols;
                    int cy = ny;
                    int cw = nx - tileX;
                    int ch = tileY + tileRows - ny;
                    drawTiles(
                        (nx - 1) % tileCols * tileW,
                        ny % tileRows * tileH,
                        cx, cy, cw, ch);
                } else if (dx < 0) {
                    // Scrolling left: the new left column nx is painted into its own slot.
                    dx++;
                    int cx = nx;
                    int cy = ny;
                    int cw = tileX - nx;
                    int ch = tileY + tileRows - ny;
                    drawTiles(
                        nx % tileCols * tileW,
                        ny % tileRows * tileH,
                        cx, cy, cw, ch);
                }

                // Scrolling down: row tileY + tileRows enters across tileCols columns from nx,
                // into slot (ny - 1) % tileRows. When also moving right, the column strip above
                // stops one row short of this row.
                if (dy > 0) {
                    dy--;
                    int cx = nx;
                    int cy = tileY + tileRows;
                    int cw = tileCols;
                    int ch = ny - tileY;
                    drawTiles(
                        nx % tileCols * tileW,
                        (ny - 1) % tileRows * tileH,
                        cx, cy, cw, ch);
                } else if (dy < 0) {
                    // Scrolling up: the new top row ny is painted into its own slot.
                    dy++;
                    int cx = nx;
                    int cy = ny;
                    int cw = tileCols;
                    int ch = tileY - ny;
                    drawTiles(
                        nx % tileCols * tileW,
                        ny % tileRows * tileH,
                        cx, cy, cw, ch);
                }
                tileX = nx;
                tileY = ny;
            }
        } else {
            // Full repaint after initialize: four calls split the tiles starting at (newTileX,
            // newTileY) at map column tileCols and map row tileRows. Each block is given its map
            // pixel position, so drawTiles places it in the matching wrapped slots.
            needsRedraw = false;
            int part1x = newTileX;
            int part1y = newTileY;
            int part1w = tileCols - part1x;
            int part1h = tileRows - part1y;
            int startX = newTileX * tileW;
            int startY = newTileY * tileH;

            drawTiles(startX, startY,
                part1x, part1y, part1w, part1h);
            drawTiles(startX,
                startY - part1y * tileH,
                part1x, part1y + part1h,
                part1w, part1y);
            drawTiles(
                startX - part1x * tileW, startY,
                part1x + part1w, part1y,
                part1x, part1h);
            drawTiles(
                startX - part1x * tileW,
                startY - part1y * tileH,
                part1x + part1w, part1y + part1h,
                part1x, part1y);
        }
        tileX = newTileX;
        tileY = newTileY;

        int bufW = tileCols * tileW;
        int bufH = tileRows * tileH;
        // Buffer pixel px % bufW holds map pixel px. So the buffer is drawn shifted left by that
        // offset and again one buffer width to the right, and the same vertically, to cover the
        // wrap. Example: bufW = 192 and px = 200 give copies at x - 8 and x + 184.
        int bufOffsetX = px % bufW;
        int bufOffsetY = py % bufH;
        int drawDx = -bufOffsetX;
        int drawDy = -bufOffsetY;
        int otherDx = bufW - bufOffsetX;
        int otherDy = bufH - bufOffsetY;

        // The clip set here stays on g after the call.
        g.setClip(x, y, w, h);
        g.drawImage(buffer, x + drawDx, y + drawDy,
            Graphics.TOP | Graphics.LEFT);
        g.drawImage(buffer, x + otherDx, y + drawDy,
            Graphics.TOP | Graphics.LEFT);
        g.drawImage(buffer, x + drawDx, y + otherDy,
            Graphics.TOP | Graphics.LEFT);
        g.drawImage(buffer, x + otherDx, y + otherDy,
            Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Paints a cols x rows block of map tiles, starting at map tile (tx, ty), into the buffer.
     * Only the tile slot that destX and destY reduce to matters, not their exact pixel values.
     */
    private void drawTiles(int destX, int destY,
            int tx, int ty, int cols, int rows) {
        if (cols == 0 || rows == 0) return;
        int startDestX = destX / tileW;
        int startDestY = destY / tileH;

        if (tx < 0) tx = 0;
        if (ty < 0) ty = 0;
        // A block that reaches past the map's right or bottom edge is cut at the edge.
        if (tx + cols > mapWidth) {
            cols = mapWidth - tx;
        }
        if (ty + rows > mapHeight) {
            rows = mapHeight - ty;
        }

        int mapOffset = tx + ty * mapWidth;
        int tilesetCols =
            tileset.getWidth() / tileW;
        int curDestY = startDestY;

        for (int row = 0; row < rows; row++) {
            int curDestX = startDestX;
            int mapIdx = mapOffset;
            for (int col = 0; col < cols; col++) {
                // Buffer slots wrap modulo tileCols and tileRows, so a strip past the buffer's
                // last slot continues at slot 0.
                int px = curDestX % tileCols * tileW;
                int py = curDestY % tileRows * tileH;
                // "& 0xFF" reads the byte as 0 to 255.
                int tileId =
                    mapData[mapIdx] & 0xFF;
                byte sub = tileIndex[tileId];
                if (sub > 0) {
                    tileId =
                        tileVariants[sub - 1]
                        [variantCursor[sub - 1]]
                        & 0xFF;
                }
                // Tile numbers run row-major through the tileset. With 8 tiles per row and
                // 16-pixel tiles, tile 19 is column 3, row 2, so the source is (48, 32).
                int srcX =
                    tileId % tilesetCols * tileW;
                int srcY =
                    tileId / tilesetCols * tileH;
                // Clipping to the destination cell and drawing the whole tileset shifted by (srcX,
                // srcY) leaves only the chosen tile visible.
                bufferGraphics.setClip(
                    px, py, tileW, tileH);
                bufferGraphics.drawImage(
                    tileset,
                    px - srcX, py - srcY,
                    Graphics.TOP | Graphics.LEFT);
                mapIdx++;
                curDestX++;
            }
            curDestY++;
            mapOffset += mapWidth;
        }
    }
}
