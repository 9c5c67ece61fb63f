/*
 * Draws a grid of byte-indexed tiles, cut from one tileset image, onto a MIDP Graphics, limited to
 * a view rectangle at the origin. The constructor works out the tileset grid from the image size
 * and keeps the row-major map. paintAt shifts by the stored offset, finds the first cell to show,
 * and walks rows then columns, clipping each cell so only its tile appears. The caller's clip is
 * saved before the loops and put back after them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {
    /**
     * Added to the paint position in paintAt, so a negative offset scrolls the map left or up.
     */
    int offsetX;
    int offsetY;
    int tileWidth;
    int tileHeight;
    int columnsInTileset;
    int rowsInTileset;
    boolean visible = true;
    public Image tileset;

    int mapColumns;
    int mapRows;
    /**
     * Row-major with one byte per cell: cell (r, c) sits at r * mapColumns + c, value 0 is empty
     * and value n draws tile n-1.
     */
    byte[] mapData;
    int viewWidth;
    int viewHeight;

    /**
     * @param viewW
     *            Show only a part of map
     * @param viewH
     *            Show only a part of map
     */

    public TileMap(int mapC, int mapR, Image tileSet,
            int tileW, int tileH, byte[] map, int viewW, int viewH) {

        tileset = tileSet;
        tileWidth = tileW;
        tileHeight = tileH;
        // Integer division drops any partial tile at the image's right or bottom edge.
        columnsInTileset = tileset.getWidth() / tileW;
        rowsInTileset = tileset.getHeight() / tileH;

        mapColumns = mapC;
        mapRows = mapR;

        // mapColumns is already set above, so this all-zero array leaves every cell empty.
        if (map == null)
            map = new byte[mapR * mapColumns];

        mapData = map;
        viewWidth = viewW;
        viewHeight = viewH;
    }

    public boolean isVisible() {
        return visible;
    }

    public int getPixelWidth() {
        return tileWidth * mapColumns;
    }

    public int getPixelHeight() {
        return tileHeight * mapRows;
    }

    public void paint(Graphics g) {
        paintAt(g, 0, 0);
    }

    public void paintAt(Graphics g, int x, int y) {
        try {
            int maxWidth = viewWidth;
            int maxHeight = viewHeight;

            x += offsetX;
            y += offsetY;

            // Java division truncates toward zero: with x = -40 and 16-pixel tiles, drawing starts
            // at column 2, placed at -40 % 16 = -8, half off the left edge.
            int columnsStart = -x / tileWidth;
            int rowsStart = -y / tileHeight;

            int column = columnsStart;
            int row = rowsStart;

            int currentDrawX = x % tileWidth;

            int currentDrawY = y % tileHeight;

            int originalClipX = g.getClipX();
            int originalClipY = g.getClipY();
            int originalClipW = g.getClipWidth();
            int originalClipH = g.getClipHeight();

            // Drawing stays within 0..viewWidth and 0..viewHeight whatever x and y are; cells with
            // a negative row or column are skipped but still move the draw position on.
            while (currentDrawY < maxHeight && row < mapRows) {
                if (row >= 0) {
                    column = columnsStart;

                    while (currentDrawX < maxWidth && column < mapColumns) {
                        if (column >= 0) {
                            // a map value of 0 marks an empty cell
                            int tileIndex = ((mapData[row * mapColumns + column]) & 0xFF) - 1;

                            if (tileIndex != -1) {
                                // Clip to one cell within the view and the caller's clip, then
                                // shift the whole tileset so that only the wanted tile shows. With
                                // 4 tiles per row, index 5 draws the image at (cellX-16, cellY-16)
                                // for 16-pixel tiles.
                                g.setClip(originalClipX, originalClipY, originalClipW, originalClipH);
                                g.clipRect(0, 0, maxWidth, maxHeight);
                                g.clipRect(currentDrawX, currentDrawY,
                                        tileWidth, tileHeight);
                                g.drawImage(tileset, currentDrawX - tileIndex
                                        % columnsInTileset * tileWidth,
                                        currentDrawY - tileIndex
                                                / columnsInTileset * tileHeight,
                                        Graphics.TOP | Graphics.LEFT);
                            }
                        }

                        column++;
                        currentDrawX += tileWidth;
                    }
                }

                row++;
                currentDrawY += tileHeight;
                // Each row restarts at the same left edge; without this only the first row would
                // be drawn.
                currentDrawX = x % tileWidth;
            }

            // Leaves the caller's clip as it was before painting.
            g.setClip(originalClipX, originalClipY, originalClipW, originalClipH);
        } catch (Exception e) {
        }
    }
}
