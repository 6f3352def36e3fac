/*
 * Draws a map background at scroll offset (scrollX, scrollY), clipped to the screen. Without
 * animation the whole image is painted as one Sprite built from cells and modules. With animation,
 * the image is cut once into 16-pixel tiles, and only the tiles over the view are drawn.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PinMap
{
	Battle game;
	Sprite sprite;

	int viewW;
	int viewH;

	int mapWidth;
	int mapHeight;

	int scrollX;
	int scrollY;

	/**
	 * 1-based tile number for each cell, where 0 means nothing is drawn.
	 */
	int[][] cellIndex;

	Image[] tiles;

	int cols;
	int rows;
	int tileSize;

	boolean animated;

	int firstRow;
	int lastRow;
	int firstCol;
	int lastCol;

	PinMap(Image image, short[] cells, short[][] modules, int mapWidth, int mapHeight, Battle game, boolean animated)
	{
		this.game = game;
		this.animated = animated;
		viewW = this.game.screenWidth;
		viewH = this.game.screenHeight;
		this.mapWidth = mapWidth;
		this.mapHeight = mapHeight;
		
		if(animated)
		{
		splitTiles(image);
		}else
		{
		sprite = new Sprite(image,cells,modules,null);
		}

	}

	void paint(Graphics g)
	{
		g.setClip(0,0,viewW,viewH);

		if(animated)
		{
			paintTiles(g);
		}
		else
		{
		sprite.paint(g,scrollX,scrollY);
		}
	}

	void splitTiles(Image image)
	{
	    tileSize = 16;
	    // Rounds up so partial edge tiles are kept: a 100-px wide image gives 7 columns; each tile
	    // is filled black before the image is drawn into it.
	    cols = (image.getWidth() + tileSize - 1) / tileSize;
	    rows = (image.getHeight() + tileSize - 1) / tileSize;
	    cellIndex = new int[rows][cols];
	    tiles = new Image[cols * rows];
		Graphics g;
	    for(int i = 0; i < rows * cols; i++)
			{
				cellIndex[i / cols][i % cols] = i + 1;
				tiles[i] = Image.createImage(tileSize, tileSize);
				g = tiles[i].getGraphics();
				g.setColor(0);
				g.fillRect(0, 0, tileSize, tileSize);
				g.drawImage(image, -(i % cols) * tileSize, -(i / cols) * tileSize, 0);
			}
	    System.gc();

	}

	void paintTiles(Graphics g)
	{
	try
	{
	// Scroll offsets go negative as the map moves left or up; with scrollX -40 and a 240-px view,
	// columns 2 up to 21 (exclusive) are drawn, capped at the map size.
	firstRow = -scrollY / tileSize < 0 ? 0 : -scrollY / tileSize;
	lastRow = (firstRow + (viewH - scrollY) / tileSize + 2) >= cellIndex.length ? cellIndex.length : firstRow + (viewH - scrollY) / tileSize + 2;
	firstCol = -scrollX / tileSize < 0 ? 0 : -scrollX / tileSize;
	lastCol = (firstCol + (viewW - scrollX) / tileSize + 2) >= cellIndex[0].length ? cellIndex[0].length : firstCol + (viewW - scrollX) / tileSize + 2;

	for(int row = firstRow;row < lastRow;row++)
		{
			for(int col = firstCol;col < lastCol;col++)
			{
				if(cellIndex[row][col] != 0)
				{
                    g.drawImage(tiles[cellIndex[row][col] - 1], scrollX + col * tileSize, scrollY + row * tileSize, 0);
				}
			}
	    }
	}
	catch(Exception ex)
	{
	    System.out.println("paintPinMapErro:" + ex.toString());
	}
	}
}
