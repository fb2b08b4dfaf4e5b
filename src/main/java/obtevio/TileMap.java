package obtevio;

import javax.microedition.lcdui.Image;

/**
 * A level's background: tile numbers by row and column, drawn as frames of the tileset image.
 */
final class TileMap
{
	int[][] tiles;
	Image tileImage;
	SpriteFrame[] tileFrames;
}
