package obtevio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Texts, the bitmap font, frames, tile maps, and the high scores and saved level in the record
 * store.
 */
final class Resources
{
	static GameCanvas canvas;
	static RecordStore recordStore;
	static int savedLevel;
	static int difficulty;

	// Loaded with the class, since GameCanvas's static initialisers already ask for texts.
	private static String[] texts = readTexts("/texts.txt");
	private static String glyphChars;
	private static int[] glyphIds;
	private static final int SPACING = 1;
	// A character outside the glyph set that starts a new line in wrapText.
	private static final char LINE_BREAK = '|';

	// one text a line, line N holding text N
	private static final String[] readTexts(String path)
	{
		Vector lines = new Vector();
		try
		{
			InputStreamReader reader = new InputStreamReader(Resources.class.getResourceAsStream(path),"UTF-8");
			StringBuffer line = new StringBuffer();
			int c;
			while ((c = reader.read())!=-1)
			{
				if (c=='\n')
				{
					lines.addElement(line.toString());
					line.setLength(0);
				} else
				{
					line.append((char)c);
				}
			}
			reader.close();
		} catch (IOException e)
		{
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	static final String getString(int id)
	{
		return texts[id];
	}

	final void buildGlyphs(String glyphs, SpriteFrame[] frames)
	{
		// The font is the top row of ingame.png: its frames, taken left to right, are the glyphs
		// in the string's order. A lower-case letter shares its capital's frame.
		glyphChars = glyphs;
		glyphIds = new int[glyphs.length()];
		int lastX = -1;
		for (int i = 0;i < glyphs.length();i++)
		{
			int capital = glyphs.indexOf(toCapital(glyphs.charAt(i)));
			if (capital<i)
			{
				glyphIds[i] = glyphIds[capital];
				continue;
			}
			int next = -1;
			for (int id = 0;id < frames.length;id++)
			{
				SpriteFrame f = frames[id];
				if (f!=null&&f.y==0&&f.x>lastX&&(next==-1||f.x<frames[next].x)) next = id;
			}
			glyphIds[i] = next;
			lastX = frames[next].x;
		}
	}

	private static final char toCapital(char c)
	{
		// Cyrillic a-ya lie 32 places above A-YA.
		if (c>='\u0430'&&c<='\u044f') return (char)(c-32);
		return c;
	}

	// -1 for a character the font does not draw
	static final int glyphFrame(char c)
	{
		int i = glyphChars.indexOf(c);
		if (i==-1) return -1;
		return glyphIds[i];
	}

	static final int textWidth(String text)
	{
		int width = 0;
		for (int i = 0;i < text.length();i++)
		{
			int frame = glyphFrame(text.charAt(i));
			if (frame!=-1) width += GameCanvas.frameTable[0][frame].width+SPACING;
		}
		// no spacing after the last glyph
		if (width!=0) width -= SPACING;
		return width;
	}

	final void drawString(Graphics g, int imageIndex, int x, int y, String text)
	{
		for (int i = 0;i < text.length();i++)
		{
			int frame = glyphFrame(text.charAt(i));
			if (frame==-1) continue;
			drawFrame(g,frame,x,y,imageIndex);
			x += GameCanvas.frameTable[imageIndex][frame].width+SPACING;
		}
	}

	static final String[] wrapText(String text, int width)
	{
		// Words are joined while the line stays within width. LINE_BREAK and the text's end close
		// the line.
		Vector lines = new Vector();
		String line = "";
		for (int start = 0;start <= text.length();)
		{
			int end = start;
			while (end<text.length()&&text.charAt(end)!=' '&&text.charAt(end)!=LINE_BREAK) end++;
			String word = text.substring(start,end);
			String joined = word;
			if (line.length()!=0)
			{
				joined = line+" "+word;
				if (textWidth(joined)>width)
				{
					lines.addElement(line);
					joined = word;
				}
			}
			line = joined;
			if (end==text.length()||text.charAt(end)==LINE_BREAK)
			{
				lines.addElement(line);
				line = "";
			}
			start = end+1;
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	static final void drawFrame(Graphics g, int index, int x, int y, int imageIndex)
	{
		SpriteFrame frame = GameCanvas.frameTable[imageIndex][index];
		g.setClip(x,y,frame.width,frame.height);
		g.drawImage(GameCanvas.images[imageIndex],x-frame.x,y-frame.y,0);
		g.setClip(0,0,GameCanvas.screenWidth,GameCanvas.viewHeight);
	}

	final String readString(DataInputStream in) throws IOException
	{
		return in.readUTF();
	}

	final int readInt(DataInputStream in) throws IOException
	{
		return in.readInt();
	}

	final void readFrames(String path, SpriteFrame[] frames)
	{
		Hashtable table = (Hashtable)GameCanvas.frameCache.get(path);
		for (Enumeration ids = table.keys();ids.hasMoreElements();)
		{
			Integer id = (Integer)ids.nextElement();
			frames[id.intValue()] = (SpriteFrame)table.get(id);
		}
	}

	final void loadMap(String path, TileMap map)
	{
		// A map holds its tileset's path, its width and height in tiles, then the tile numbers row
		// by row.
		try
		{
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
			String tileset = readString(in);
			map.tileImage = canvas.loadImage(tileset);
			map.tileFrames = new SpriteFrame[((Hashtable)GameCanvas.frameCache.get(tileset)).size()];
			readFrames(tileset,map.tileFrames);
			int columns = readInt(in);
			int rows = readInt(in);
			map.tiles = new int[rows][columns];
			for (int row = 0;row < rows;row++)
			{
				for (int column = 0;column < columns;column++)
				{
					map.tiles[row][column] = readInt(in);
				}
			}
			in.close();
		} catch (IOException e)
		{
		}
	}

	final void drawMap(TileMap map, int mapX, int mapY, int screenX, int screenY, int width, int height, Graphics g)
	{
		// Every tile takes the size of the tileset's first frame.
		int tileWidth = map.tileFrames[0].width;
		int tileHeight = map.tileFrames[0].height;
		for (int row = mapY/tileHeight;row < map.tiles.length&&row*tileHeight-mapY<height;row++)
		{
			for (int column = mapX/tileWidth;column < map.tiles[row].length&&column*tileWidth-mapX<width;column++)
			{
				SpriteFrame tile = map.tileFrames[map.tiles[row][column]];
				int x = screenX+column*tileWidth-mapX;
				int y = screenY+row*tileHeight-mapY;
				g.setClip(screenX,screenY,width,height);
				g.clipRect(x,y,tile.width,tile.height);
				g.drawImage(map.tileImage,x-tile.x,y-tile.y,0);
			}
		}
		g.setClip(0,0,GameCanvas.screenWidth,GameCanvas.viewHeight);
	}

	private static final RecordStore open() throws Exception
	{
		if (recordStore==null) recordStore = RecordStore.openRecordStore("obtevio",true);
		return recordStore;
	}

	private static final DataInputStream readRecord(int record) throws Exception
	{
		return new DataInputStream(new ByteArrayInputStream(open().getRecord(record)));
	}

	private static final void writeRecord(int record, ByteArrayOutputStream bytes) throws Exception
	{
		// Records are added in their order: 1 at the first level's end, 2 at the first name.
		byte[] data = bytes.toByteArray();
		RecordStore store = open();
		if (store.getNextRecordID()>record)
		{
			store.setRecord(record,data,0,data.length);
		} else
		{
			store.addRecord(data,0,data.length);
		}
	}

	// The ten high scores, best first, then savedLevel and difficulty. Ten zeros while nothing is
	// saved.
	static final int[] loadInts(int record)
	{
		int[] values = new int[10];
		try
		{
			DataInputStream in = readRecord(record);
			for (int i = 0;i < values.length;i++) values[i] = in.readInt();
			savedLevel = in.readInt();
			difficulty = in.readInt();
		} catch (Exception e)
		{
		}
		return values;
	}

	static final void saveInts(int[] values, int record)
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			for (int i = 0;i < values.length;i++) out.writeInt(values[i]);
			out.writeInt(savedLevel);
			out.writeInt(difficulty);
			writeRecord(record,bytes);
		} catch (Exception e)
		{
		}
	}

	// The ten names. Ten empty strings while nothing is saved.
	static final String[] loadStrings(int record)
	{
		String[] values = {"","","","","","","","","",""};
		try
		{
			DataInputStream in = readRecord(record);
			for (int i = 0;i < values.length;i++) values[i] = in.readUTF();
		} catch (Exception e)
		{
		}
		return values;
	}

	static final void saveStrings(String[] values, int record)
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			for (int i = 0;i < values.length;i++) out.writeUTF(values[i]);
			writeRecord(record,bytes);
		} catch (Exception e)
		{
		}
	}
}
