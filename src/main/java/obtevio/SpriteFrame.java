package obtevio;

/**
 * A rectangle: a frame's place in its image, a hit box or an area on the map.
 */
final class SpriteFrame
{
	int x;
	int y;
	int width;
	int height;

	SpriteFrame(int x, int y, int width, int height)
	{
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	final boolean contains(int px, int py)
	{
		return px>=x&&px<x+width&&py>=y&&py<y+height;
	}
}
