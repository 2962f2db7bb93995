/*
 * Draws and measures text in one of two modes chosen at construction. When the graphical-font flag
 * is off or no image is given, it uses a system Font, with an optional one-pixel outline in a
 * shadow colour. Otherwise it reads glyph metrics from the stream into parallel arrays indexed by
 * glyph, and an open-addressed hash table maps each char to its glyph index. Measuring and drawing
 * both go through glyphIndex. Each bitmap draw clips to one glyph cell of the image at a time and
 * restores the caller's clip afterwards.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A font class that either wraps a system font, or loads a graphical font from a stream */
public final class BitmapFont
{
	private Image image;
	private Font font;
	private int color;
	/**
	 * -1 means no outline; any other value is drawn as an outline behind system-font text.
	 */
	private int shadowColor;
	private boolean shadow;
	
  // mapping of glyph index to x,y and advance, width and height
  private int spacing;
	private int ascent;
	private int descent;
  /**
   * These arrays are parallel and indexed by glyph index. glyphX is read as unsigned (0..255) when
   * drawing, glyphY is a signed short, and glyphTops is the distance from the baseline up to the
   * glyph's top row.
   */
  private byte[] glyphX;
  private short[] glyphY;
  private byte[] advances;
  private byte[] glyphHeights;
  private byte[] glyphTops;
  
  // each entry holds the char in the high 16 bits and the glyph index in the low 16 bits
  private int[] charMap;
	
  public BitmapFont( Image image, DataInputStream stream, Font font, int color, int shadowColor )
  	throws IOException
  {
    if( !DCMonsters.USE_GRAPHICAL_FONT ||
        image == null )
    {
			this.font = font;
			this.color = color;
			this.shadowColor = shadowColor;
			this.shadow = shadowColor != -1;
			return;
    }
    
  	// load in meta data from stream and image
  	this.image = image;
  	// The stream holds the glyph count, then signed-byte spacing, ascent and descent, then runs of
  	// consecutive chars.
  	int size = stream.readShort();
  	this.spacing = stream.readByte();
  	this.ascent = stream.readByte();
  	this.descent = stream.readByte();
  	
  	// table size is a power of two so hashes can be masked
  	int len=1;while( len < size*4/3 ) len <<= 1;
  	// len is the smallest power of two not below size*4/3, so the table stays at most three
  	// quarters full; e.g. 96 glyphs give 128 slots and 100 glyphs give 256.
  	charMap = new int[ len ];
  	
    // initialise the array with new positions
    glyphX = new byte[ size ];
    glyphY = new short[ size ];
    advances = new byte[ size ];
    glyphHeights = new byte[ size ];
    glyphTops = new byte[ size ];

    // Each run is an unsigned byte count followed by its first char. Glyphs are stored from the
    // end of the arrays downwards, and the run's chars take consecutive codes; e.g. count 3 at 'a'
    // with size 10 gives 'a'→9, 'b'→8, 'c'→7.
    while( size > 0 )
    {
    	int entries = stream.read();
    	char baseC = stream.readChar();
    	while( entries-- > 0 )
    	{
    		size--;
    		
        glyphX[size] = stream.readByte();
        glyphY[size] = stream.readShort();
        advances[size] = stream.readByte();
        glyphHeights[size] = stream.readByte();
        glyphTops[size] = stream.readByte();
        
        insertMapping( baseC++, (short)size );
    	}
    }
    // The stream is closed here, so the caller cannot read further from it.
    stream.close();
  }

  /**
   * Falls back to the space glyph for unmapped chars; if the font has no space either, -1 is
   * returned.
   */
  private int glyphIndex( char c )
  {
  	int index = findMapping( c );
  	
  	// can't find character, default to space
  	if( index == -1 )
  		index = findMapping( ' ' );
  	return index;
  }
	
  /**
   * Bitmap width is the sum of advance plus spacing per char. A negative spacing is taken back off
   * the last char, e.g. advances 5 and 6 with spacing -1 give 5-1+6-1+1 = 10, while a positive
   * spacing stays as a trailing gap. An empty string measures 0. System-font width gains 2 for the
   * outline's pixel on each side.
   */
  public final int stringWidth( String s )
  {
    if( !DCMonsters.USE_GRAPHICAL_FONT ||
        image == null )
      return font.stringWidth( s ) + (shadow ? 2 : 0);

  	int width = 0;
  	for( int i=0 ; i<s.length() ; i++ )
  	{
  		int idx = glyphIndex( s.charAt( i ) );
      width += advances[idx];
      width += spacing;
  	}
  	if( spacing < 0 )
  		width -= spacing;
  	return width;
  }

  public final int charWidth( char c )
  {
    if( !DCMonsters.USE_GRAPHICAL_FONT ||
        image == null )
    	return font.charWidth( c );

    int index = glyphIndex( c );
    return advances[index] + spacing;
  }

  /**
   * Extra pixels the outline adds to system-font text; the bitmap path returns 0.
   */
  public final int getShadowOffset()
  {
    if( !DCMonsters.USE_GRAPHICAL_FONT ||
        image == null )
    	return shadow ? 2 : 0;
    
    return 0;
  }

  public final int getLineHeight()
  {
    if( !DCMonsters.USE_GRAPHICAL_FONT ||
        image == null )
    	return font.getHeight() + (shadow ? 2 : 0);
    
  	return ascent + descent;
  }
  
  public final void drawString( Graphics graphics, String s, int x, int y, int anchor )
  {
    if( !DCMonsters.USE_GRAPHICAL_FONT ||
        image == null )
    {
    	graphics.setFont( font );
    	int lastColor = graphics.getColor();
    	// Moving the text one pixel inward from the anchored edge keeps the one-pixel outline
    	// inside the box the anchor describes.
    	if( shadow )
    	{
    		// calculate anchor effect on shadow manually
      	if( (anchor & Graphics.LEFT) != 0 )
      		x++;
      	else if( (anchor & Graphics.RIGHT) != 0 )
      		x--;
      	if( (anchor & Graphics.TOP) != 0 )
      		y++;
      	else if( (anchor & Graphics.BOTTOM) != 0 )
      		y--;
    		// The outline is the text drawn in the shadow colour at its four orthogonal
    		// neighbours, with the main colour drawn last on top; the caller's colour is restored
    		// afterwards.
    		graphics.setColor( shadowColor );
        graphics.drawString( s, x,   y-1, anchor );
        graphics.drawString( s, x-1, y, anchor );
        graphics.drawString( s, x+1, y, anchor );
        graphics.drawString( s, x,   y+1, anchor );
    	}
    	graphics.setColor( color );
    	graphics.drawString( s, x, y, anchor );
    	graphics.setColor( lastColor );
    	return;
    }

    // accommodate horizontal anchors
    if( (anchor & Graphics.HCENTER) != 0 )
      x -= stringWidth( s ) >> 1;
    else if( (anchor & Graphics.RIGHT) != 0 )
      x -= stringWidth( s );
    
    // accommodate vertical anchors
    if( (anchor & Graphics.TOP) != 0 )
      y += ascent;
    else if( (anchor & Graphics.BOTTOM) != 0 )
      y -= descent;
    
    // vertical centering is not supported
    if( (anchor & Graphics.VCENTER) != 0 )
    	return;
    
    GameView.getRenderer();
  	// The caller's clip is saved because each glyph narrows it, and it is restored after the last
  	// char.
  	int cx = graphics.getClipX();
  	int cy = graphics.getClipY();
  	int cw = graphics.getClipWidth();
  	int ch = graphics.getClipHeight();

  	// for each character
  	for( int i=0 ; i<s.length() ; i++ )
  	{
  		char c = s.charAt( i );
  		int index = glyphIndex( c );
  		int advance = advances[index];

  		// don't draw him if he's a space
  		if( c != ' ' )
  		{
        // The clip is the saved clip intersected with this glyph's cell, x..x+advance across and
        // y-top..y-top+h down; the outer max keeps width and height at 0 when they don't overlap.
        int top = glyphTops[index];
        int h = glyphHeights[index];
        // The whole image is shifted so its pixel (gx, glyphY) lands at (x, y-top); e.g. a glyph
        // at (40,12) with top 9, at pen x=100 and baseline 50, draws the image at (60,29), clipped
        // from row 41.
        int gx = glyphX[index] & 0xff;
    		int cxx = Math.max(cx, x);
    		int cyy = Math.max(cy, y-top);
    		graphics.setClip(
    			cxx,
    			cyy,
          Math.max( cxx, Math.min( cx+cw, x+advance ) ) - cxx,
    			Math.max( cyy, Math.min( cy+ch, y-top+h ) ) - cyy );
        // draw character at given x,y position on bitmap
        graphics.drawImage( image,
          x       - gx,
          y - glyphY[index] - top, Graphics.TOP | Graphics.LEFT );
  		}
  		
  		// Spaces still advance the pen, so they take up width without touching the image.
  		x += advance;
  		x += spacing;
  	}
  	
  	graphics.setClip(cx,cy,cw,ch);
  }
  
	public final void drawChars(
		Graphics graphics,
	  char[] c,
	  int off,
	  int len,
	  int x,
	  int y,
	  int anchor )
	{
    if( !DCMonsters.USE_GRAPHICAL_FONT ||
        image == null )
    {
      graphics.setFont( font );
      int lastColor = graphics.getColor();
      if( shadow )
      {
        // The anchor is not applied here: text is always drawn TOP|LEFT, moved one pixel right and
        // down so the outline starts at x,y.
        x++;
        y++;
        graphics.setColor( shadowColor );
        graphics.drawChars( c, off, len, x  , y-1, Graphics.TOP | Graphics.LEFT );
        graphics.drawChars( c, off, len, x-1, y, Graphics.TOP | Graphics.LEFT );
        graphics.drawChars( c, off, len, x+1, y, Graphics.TOP | Graphics.LEFT );
        graphics.drawChars( c, off, len, x  , y+1, Graphics.TOP | Graphics.LEFT );
      }
      graphics.setColor( color );
      graphics.drawChars( c, off, len, x, y, Graphics.TOP | Graphics.LEFT );
      graphics.setColor( lastColor );
      return;
    }

    // Each char goes through drawChar and the pen steps by charWidth, so spacing follows every
    // char, including the last.
    for( int i=off ; i<off+len ; i++ )
    {
      drawChar( graphics, c[i], x, y, anchor );
      x += charWidth( c[i] );
    }
	}
	
  public final void drawChar(
    Graphics graphics,
    char c,
    int x,
    int y,
    int anchor )
	{
    if( !DCMonsters.USE_GRAPHICAL_FONT ||
        image == null )
    {
      graphics.setFont( font );
      int lastColor = graphics.getColor();
      if( shadow )
      {
        x++;
        y++;
        graphics.setColor( shadowColor );
        graphics.drawChar( c, x  , y-1, Graphics.TOP | Graphics.LEFT );
        graphics.drawChar( c, x-1, y, Graphics.TOP | Graphics.LEFT );
        graphics.drawChar( c, x+1, y, Graphics.TOP | Graphics.LEFT );
        graphics.drawChar( c, x  , y+1, Graphics.TOP | Graphics.LEFT );
      }
      graphics.setColor( color );
      graphics.drawChar( c, x, y, Graphics.TOP | Graphics.LEFT );
      graphics.setColor( lastColor );
      return;
    }

    if( c == ' ' ) return;
    
    // In the bitmap path y is taken as the line's top whatever the anchor, so it moves down to the
    // baseline before the same clip-and-draw as drawString.
    y += ascent;

    GameView.getRenderer();
    int cx = graphics.getClipX();
    int cy = graphics.getClipY();
    int cw = graphics.getClipWidth();
    int ch = graphics.getClipHeight();

  	int index = glyphIndex( c );
  	int advance = advances[index];


    int top = glyphTops[index];
    int h = glyphHeights[index];
    int gx = glyphX[index] & 0xff;
    int cxx = Math.max( cx, x );
    int cyy = Math.max( cy, y-top );
    graphics.setClip(
      cxx,
      cyy,
      Math.max( cxx, Math.min( cx+cw, x+advance ) ) - cxx,
      Math.max( cyy, Math.min( cy+ch, y-top+h ) ) - cyy );

    // draw character at given x,y position on bitmap
    graphics.drawImage( image,
      x       - gx,
      y - glyphY[index] - top, Graphics.TOP | Graphics.LEFT );
    graphics.setClip(cx,cy,cw,ch);
	}
  
  /**
   * Uses linear probing from the hashed slot. Each entry packs the char above the glyph index, and
   * 0 marks an empty slot. If every slot is taken, the mapping is dropped.
   */
  private void insertMapping( char c, short index )
  {
  	int h = hash( c );
  	for( int i=0 ; i<charMap.length ; i++ )
  	{
  		// Masking with length-1 keeps the probe in range even when the hash product has overflowed
  		// to a negative value, since the length is a power of two.
  		int m = charMap[h & (charMap.length-1)]; 
			if( m == 0 )
			{
				charMap[h & (charMap.length-1)] = (c << 16)|(index & 0xffff);
				return;
  		}
  		h++;
  	}
  }

  private int findMapping( char c )
  {
  	int h = hash( c );
  	for( int i=0 ; i<charMap.length ; i++ )
  	{
  		int m = charMap[h & (charMap.length-1)];
  		// An empty slot ends the probe chain, so c was never inserted.
  		if( m == 0 ) break;
			if( (m>>>16) == c )
			{
				return m & 0xffff;
			}
  		h++;
  	}
  	return -1;
  }
  
  private static int hash( char c )
  {
    return ( (c+0x1234) * (c+0x4321) );
  }
}
