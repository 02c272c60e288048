import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Bermuda extends MIDlet {

    public static Bermuda instance;
    public static Display  display;

    public static int frameCount = 0;
    public static int frameIndex = 0;
    public static StateMachine stateMachine;
    public static Random random = new Random(System.currentTimeMillis());

    public static boolean soundEnabled=true;
    private static byte[][] bgColors;
    private static Sound[] sounds = new Sound[6];

    public static long lastTime;
    public static long startTime;

    public static byte levelsCleared;
    public static int bonusPoints;
    public static int healthBonus;
    public static int combo;
    public static int score;
    public static int currentScore;
    public static String playerName = null;

    public static int levelNumber = 1;
    public static int mapWidth;
    public static int mapHeight;
    public static int lives;
    public static int oxygen;
    public static int ammo;
    public static long playTime;
    public static int language = 1;

    public static Hashtable offsets = new Hashtable();
    public static Class mainClass;

    public static int levelCount;

    public static boolean flashing = false;
    public static Image alphabetImage = null;

    static {
        System.gc();
        try {
            alphabetImage = Image.createImage("/alphabet.png");
        } catch (Exception e) {
            throw new RuntimeException();
        }
    }

    // Tile drawing data
    Image[] pixelImages;
    int layerCount;
    int columns;
    int rows;
    int[] tileX;
    int[] tileY;
    byte[] tileImage;
    byte[][][] tiles;
    short[][] pixelData;
    int[] imageWidths;

    public Bermuda() {
    	super();
      instance = this;
      display = Display.getDisplay(this);


    }

    protected final void startApp(){
    	MenuCanvas m = new MenuCanvas();
    	m.start();
    }



    protected final void pauseApp() {

    }



    protected final void destroyApp(boolean unconditional) {
    	Bermuda.display.setCurrent(null);
        notifyDestroyed();

    }

    /**
     * Computes the final score from the level, health, bonus, combo and time values,
     * capped at 99999.
     */
    public static final void calculateScore()
    {
        // startTime is subtracted from 900000, so it acts as elapsed milliseconds here. For
        // example 300000 gives a bonus of 60000.
        int timeBonus = (int)((900000L - startTime) / 10L);
        int levelPoints = levelsCleared * 10000;
        int healthPoints = healthBonus;
        int bonus = bonusPoints / 1000;
        int comboPoints = combo * 5;

        // No time bonus is given unless at least one level was cleared.
        if (levelsCleared <= 0 || timeBonus < 0) timeBonus = 0;
        if (levelPoints < 0) levelPoints = 0;
        if (healthPoints < 0) healthPoints = 0;
        if (bonus < 0) bonus = 0;
        if (comboPoints < 0) comboPoints = 0;

        score = levelPoints + healthPoints + bonus + comboPoints + timeBonus;
        // The cap keeps the score within the five digits zeroPad5 and padLeft5 produce.
        if (score > 99999) score = 99999;
    }

    /**
     * Takes the result of the game just played, which Level adds up in score.
     */
    public static final void updateScore()
    {
        currentScore = score;
    }

    public static final void drawText(String text, Graphics g, int left, int top)
    {
        int chw = 6; //Character width

    	int x = left;
    	int y = top;
        int cw = 0;
        int ch = 0;
        int c = 0;

	for (int i = 0; i < text.length(); i++)
    {
        if (text.charAt(i) == '\n') {
           y += 6;
           x = left;
        } else {

        int drawX = x;
        int drawY = y;

        cw = chw;
        ch = 5;
        c = text.charAt(i);
        // Only digits get their own glyph; every other character uses glyph 10.
        if (c >=48 && c <= 57)
        c = c - 48;
        else c = 10; // Glyph used for non-digits

            // Clip letters that are partly off screen.
            if( drawY < 0 ) {
               // A negative drawY shrinks the clip height by the part above the screen. For
               // example drawY -2 leaves 3 of 5 rows.
               ch += drawY;
               drawY=0;
            }
            if( drawX < 0 ) {
               cw += drawX;
               drawX=0;
            }

            if ( ch > 0 && cw > 0) {

                g.setClip(drawX, drawY, cw, ch);
                // The glyph strip is shifted left by the glyph's offset so that the clip window
                // shows just that glyph.
                g.drawImage(alphabetImage, x - charOffsets[c], drawY, Graphics.TOP | Graphics.LEFT);
            }

            x += chw; // x offset of the next character
        }

    }

    //Clear Clip
    g.setClip(0, 0, 128, 128);
  }

    static byte charOffsets[];
    public static final void loadData() {

        int i;

        try {
            mainClass = Class.forName( "Bermuda" );
            InputStream stream = mainClass.getResourceAsStream( "stream.dat" );
            int pos = 0;

            // Walks the entries of the .dat, tracking the stream position and
            // storing the offset of every entry in the offsets hashtable.
            while( true )
            {
               String name = "";

               // Keep reading the string name from stream
               while( true )
               {
                  int character =  stream.read();
                  // pos counts every byte read, including the terminating zero and the final
                  // end-of-stream read.
                  pos++;
                  if( character == -1 )
                  {
                     // End of stream in the middle of a name means a truncated file; end of stream
                     // before any character is the normal end.
                     if( name.length() > 0 )
                   	throw new RuntimeException();
                     break;
                  } else {
                     char ch = (char)( character & 255 );
                     if( ch == 0 ) // End of string
                        break;
                     name += ch;
                  }
               }

               // An empty name ends the list, so we are done here.
               if( name.length() == 0 )
               {
                  stream.close();
                  break;
               }

               // Read entry dimensions
               int dims[] = readDimensions( stream );

               // Calculate offset
               int len = 1;
               // The entry's payload size is the product of its dimensions. For example dims
               // {3,4,5} give 60 bytes.
               for( int j=0; j<dims.length; j++ ) {
                  len *= dims[ j ];
               }
               // The header is a two-byte dimension count plus two bytes per dimension. For
               // example three dimensions give (3+1)*2 = 8 bytes.
               int k = ( dims.length + 1 ) * 2;
               pos = pos + k;

               // Add to list
               offsets.put( name, new Integer( pos - k ) );
               pos = pos + len;
               // The header bytes were consumed by readDimensions, so only the payload is skipped
               // here while pos adds both. skip may skip fewer bytes than asked, so it is repeated.
               long skipped;
               while( len > 0 && ( skipped = stream.skip( len ) ) > 0 ) // Skip to next record.
                  len -= skipped;
            }
         }
         catch( IOException e ) {
            throw new IllegalArgumentException();
         }
         catch( ClassNotFoundException e ) {
            throw new RuntimeException();
         }

        try
        {
         for( i=0; i<6; i++)
         {
            // Load the sounds
              String filename = ""+i +".ott";
            // Sounds are loaded in a single try, so one failure leaves that slot and every later
            // slot null; playSound swallows the resulting exception.
            sounds[i] = new Sound( (byte[])Bermuda.loadResource(filename), Sound.FORMAT_TONE );

         }
        } catch (Exception e){}

        // These reads need offsets filled in above, so loadData must run before any loadResource
        // call.
        byte[] levelData =  (byte[])Bermuda.loadResource("level");
        levelCount = levelData[0];
        charOffsets =  (byte[])Bermuda.loadResource("abc_posx");
        bgColors = (byte[][])Bermuda.loadResource("bg_color");
    }

    /**
     * Left-pads a number with spaces to a width of three characters.
     */
    static final String padLeft3( int value )
    {
        String pad;
        if (value < 10)
            pad = "  ";
        else if (value < 100)
            pad = " ";
        else
            pad = "";
        return pad + String.valueOf(value);
    }

    /**
     * Left-pads a number with spaces to a width of five characters.
     */
    static final String padLeft5( int value )
    {
        String pad;
        if (value < 10)
            pad = "    ";
        else if (value < 100)
            pad = "   ";
        else if (value < 1000)
            pad = "  ";
        else if (value < 10000)
            pad = " ";
        else
            pad = "";
        return pad + String.valueOf(value);
    }

    /**
     * Left-pads a number with zeros to a width of five characters.
     */
    static final String zeroPad5( int value )
    {
        String pad;
        if (value < 10)
            pad = "0000";
        else if (value < 100)
            pad = "000";
        else if (value < 1000)
            pad = "00";
        else if (value < 10000)
            pad = "0";
        else
            pad = "";
        return pad + String.valueOf(value);
    }

    /**
     * Fetches an object from data. It first seeks to given offset in the stream, while
     * the next data in the stream is expected to be the correct object. It is a byte
     * array of one, two or three dimensions.
     *
     * @param name Resource binary object/array name in .dat
     * @return A reference to the object.
     */
    public static final Object loadResource( String name ) {
         try {
            InputStream stream = Bermuda.mainClass.getResourceAsStream( "stream.dat" );
            // An unknown name gives a null from the hashtable and a NullPointerException here, not
            // an IOException.
            int offset = ((Integer)offsets.get( name )).intValue();
            long skipped;
            while( offset > 0 && ( skipped = stream.skip( offset ) ) > 0 )
               offset -= skipped;
            Object entry = readEntry( stream );
            stream.close();
            return entry;
         }
         catch( IOException e )
         {
            throw new RuntimeException();
         }
      }


    private static int[] readDimensions( InputStream stream ) {
       try {
	   int high = stream.read();
          int low = stream.read();
          // Values are two bytes, high byte first, giving 0 to 65535.
          int count = high * 256 + low;
          int dims[] = new int[ count ];
          for( int j = 0; j < count; j++ )
          {
             high = stream.read();
             low = stream.read();
             dims[ j ] = high * 256 + low;
          }
          return dims;
       } catch (Throwable t){
    	   throw rethrow(t);
       }

    }

    private static byte[] readBytes( int dims[], InputStream stream ) {
       try {
	   // Only the last dimension sets the size of each byte row; outer dimensions are read by
	   // readRows and readLayers.
	   int length = dims[ dims.length - 1 ];
          byte row[] = new byte[ length ];
          int filled = 0;
          do
          {
             if( filled >= length )
                break;
             // read may return fewer bytes than asked, so the loop continues until the row is
             // full.
             int count = stream.read( row, filled, length - filled );
             if( count == -1 )
                throw new RuntimeException( "E:/projects/bermuda/src/Bermuda.java("+374+") : Read past stream end, position:"+filled );
             filled += count;
          } while( true );
          return row;
       } catch (Throwable t){
    	   throw rethrow(t);
       }
    }

    private static byte[][] readRows( int dims[], InputStream stream ) {
       int count = dims[ dims.length - 2 ];
       byte table[][] = new byte[ count ][];
       for( int j = 0; j < count; j++ )
       {
          table[ j ] = readBytes( dims, stream );
       }
       return table;
    }

    private static byte[][][] readLayers( int dims[], InputStream stream ) {
       int count = dims[ dims.length - 3 ];
       byte layers[][][] = new byte[ count ][][];
       for( int j = 0; j < count; j++ )
       {
          layers[ j ] = readRows( dims, stream );
       }
       return layers;
    }

    public static final Object readEntry( InputStream stream ) {
       Object obj = null;
       int[] dims = readDimensions( stream );
       // Only one to three dimensions are read; any other count returns null.
       if( dims.length == 1 ) obj = readBytes( dims, stream );
       if( dims.length == 2 ) obj = readRows( dims, stream );
       if( dims.length == 3 ) obj = readLayers( dims, stream );
       return obj;
    }

    /**
     * Plays a sound.
     *
     * @param sound Index of the sound.
     */
    public static final void playSound( int sound )
    {
    	if (soundEnabled)
    		try
         { sounds[sound].play( 1 );
         }
         catch( Exception e )
         {
         }
    }

    static final Image loadImage( String path )
    {

    	if (!path.startsWith("/")) {
    		path = "/" + path;
    	}

        InputStream stream = mainClass.getResourceAsStream( path );
        byte[] buf = new byte[ 5000 ];

        try {
        	ByteArrayOutputStream data = new ByteArrayOutputStream();
        	int len;
        	while( ( len = stream.read( buf ) ) != -1 )
        		data.write( buf, 0, len );
        	stream.close();
        	buf = data.toByteArray();
        	return DirectUtils.createImage( buf, 0, buf.length );
        } catch( Exception e ) {
            throw new RuntimeException();
        }

    }

    public final void loadImages( String[] paths )
    {

        Image img;
        int totaltiles = 0;


        pixelImages = new Image[ paths.length ];
        for( int i=0; i<paths.length; i++ )
        {
            img = loadImage( "/"+paths[ i ] );
            pixelImages[ i ] = img;

            if( img.getWidth()<1 || img.getHeight()<1 )
                throw new IllegalArgumentException();
            if( img.getWidth()%16 != 0 )
                throw new IllegalArgumentException();
            if( img.getHeight()%16 != 0 )
                throw new IllegalArgumentException();

            // Images must be multiples of 16 in both directions. For example a 64x32 image adds
            // 4*2 = 8 tiles.
            totaltiles += img.getWidth()/16 * img.getHeight()/16;
        }

        tileX = new int[ totaltiles ];
        tileY = new int[ totaltiles ];
        tileImage = new byte[ totaltiles ];

        int tilewidth, tileheight, tilecount;
        int t = 0;
        byte img_index = 0;

        for( int i=0; i<totaltiles; i++ )
        {
            tilewidth = pixelImages[ img_index ].getWidth() / 16;
            tileheight = pixelImages[ img_index ].getHeight() / 16;
            tilecount = tilewidth * tileheight;

            tileImage[ i ] = img_index;
            // Tiles are numbered row by row within each image. For example t=5 on a 4-tile-wide
            // image gives x 16, y 16.
            tileX[ i ] = t % tilewidth * 16;
            tileY[ i ] = t / tilewidth * 16;

            t++;
            if( t >= tilecount )
            {
                // Tile numbering continues into the next image once the current one is used up.
                img_index++;
                t = 0;
            }
        }

        prepareTiles(); // Pixel arrays for sprite/tile drawing
    }

    public final void prepareTiles()
    {
        // Create pixel arrays for sprite drawing
        pixelData = new short[ pixelImages.length ][];
        imageWidths = new int[ pixelImages.length ];

        int size = 0;
        for( int i=0; i<pixelImages.length; i++ )
        {
            size = pixelImages[ i ].getWidth() * pixelImages[ i ].getHeight();
            pixelData[ i ] = new short[ size];
            imageWidths[ i ] = pixelImages[ i ].getWidth();
            DirectUtils.getDirectGraphics( pixelImages[ i ].getGraphics() )
                .getPixels( pixelData[ i ], 0,  pixelImages[ i ].getWidth(), 0, 0,
                            pixelImages[ i ].getWidth(), pixelImages[ i ].getHeight(),
                            DirectGraphics.TYPE_USHORT_4444_ARGB );
        }
        // For ease of memory collection and to save memory only keep pixel arrays.
        for( int i=0; i<pixelImages.length; i++ ) {
            // Only the pixel arrays are kept after this, so loadImages must be called again before
            // pixelImages is used.
            pixelImages[ i ] = null;
        }
        pixelImages = null;
    }

    public final void setTiles( byte[][][] data, int level )
    {
        tiles = data;
        layerCount = tiles.length;
        rows = tiles[0].length;
        columns = data[0][0].length;

        byte[] tileTable = null;
        if (level == 1)
          tileTable = (byte[])Bermuda.loadResource("tt1");

        for( int i=0; i<rows; i++ )
            for( int j=0; j<columns; j++ )
                for( int k=0; k<2; k++ )
                    if( tileTable != null && (tiles[ k ][ i ][ j ] & 63) > tileTable.length )
                        tiles[ k ][ i ][ j ] = (byte)(tiles[ k ][ i ][ j ] & 192);

    }

     public final void paint(Graphics g, int vx, int vy)
     {
       int starTop;
       int offsetY = 0 ;
       DirectGraphics gd = DirectUtils.getDirectGraphics( g );

       int xStart = vx/16;
       int yStart = (vy+offsetY)/16;

       if (xStart < 0) xStart = 0;
       if (yStart < 0) yStart = 0;
       final int clipThreshold = 1;

       // One extra column is drawn so that a partly visible tile at the right edge is still
       // painted.
       int xEnd = (vx+128)/16+clipThreshold;
       int yEnd = ((vy+offsetY+111)/16+clipThreshold);

       if (((vy+offsetY+111)%16) > 0) ++yEnd;

       if (xEnd > columns) xEnd = columns;
       if (yEnd > rows) yEnd = rows;

       int index = 0;

       g.setClip (0, 0, 128, 111);

       //Draw bg...

       // The background scrolls at three quarters of the view speed, so it moves slower than the
       // tiles.
       int rowY = (-vy*3/4) % 16;
       int bgY = vy*3/4;

       int bgRow = 0;
        for (int i = rowY; i < 128; i+= 16)           {
            bgRow = bgY/16;
            bgY += 16;

          // bgRow indexes bg_color by row of background, so bg_color must have enough rows for the
          // lowest view position.
          g.setColor (bgColors[bgRow][0],bgColors[bgRow][1],bgColors[bgRow][2]);
          g.fillRect( 0, i, 128, 16);
        }

       //Draw Stars if needed
       if (vy < 48) {
    	   int[][] stars = {{94,152,255},{143,183,255},{188,212,255}};
           int starRow=0;
           starTop = (-vy % 16);
           rowY = vy;
             for (int i = starTop; i < 48; i+= 16)           {
                starRow = rowY/16;
                rowY += 16;
                if (starRow >= 0 && starRow < 3 ) {
                	      g.setColor (stars[starRow][0],stars[starRow][1],stars[starRow][2]);
            	          g.fillRect( 0, i, 128, 16);
                }
             }
       }




       //Set flashing to false again
       if (flashing)
           flashing = false;

        g.setColor(255,255,255);
        int xCoord = xStart * 16 - vx;
        int yCoord = yStart * 16 - vy;

      for( int i = yStart, displY = yCoord; i < yEnd; ++i, displY += 16 ) {
                int displX = xCoord;
                for( int j = xStart; j < xEnd; ++j, displX += 16 ) {
                  for( int l = 0; l < layerCount; ++l ) {

                     // Tile numbers are stored plus one, so a zero in the low six bits means an
                     // empty cell.
                     index = (tiles[ l ][ i ][ j ]&0x3F)-1;
                     // The row stride is the width of the tile's own image.
                     if( index > -1 ) gd.drawPixels(pixelData[ tileImage[ index ] ], true,
                                tileX[ index ] + tileY[ index ] * imageWidths[ tileImage[ index ] ], imageWidths[ tileImage[ index ] ],
                                    displX, displY, 16, 16, 0, DirectGraphics.TYPE_USHORT_4444_ARGB );
                  }
                }
              }

    }

    /**
     * Show a message.
     *
     * @param text Message
     * @param alignment Horizontal center of the message box.
     * @param timeout Message timeout in msec.
     */
    protected String message = null;
    protected int messageType = 0;
    protected long messageEnd = 0;

    public final void showMessage( String text, int alignment, long timeout ) {
       messageType = alignment;
       messageEnd = System.currentTimeMillis() + timeout;
       message = text;
    }

    /**
     * Paint message on screen.
     *
     * @param g Java canvas graphics.
     */
    public final void paintMessage( Graphics g )
    {
        if( System.currentTimeMillis() < messageEnd && message != null )
            drawMessage( g, message, messageType );
    }


    protected final String getMessage() {
    	return message;
    }

    /**
    * Draws a message box containing the given text.
    *
    * @param g Graphics object for this canvas.
    */
   protected final void drawMessage( Graphics g, String text, int type ) {
      // Move the text a few pixels to the right of the side of the box.
	   int side = 3;
      int textMarginX = side;

      // Move the text a few pixels to the down from the top of the box.
      int textMarginY = side;

      // Get the default font from the graphics object.
      Font font = g.getFont();

      // A single line of text.
      String currentLine;

      // The width of the longest line.
      int maxWidth = 0;

      // Working integer.
      int newLine = 0;
      int textWidth = 0;

    // The number of lines of text the descriptive message will break into.
    int messageLines = 0;

      int lastNewLine = 0;

      // Compute the width of the message box based on the message contents.
      while(( newLine != -1 ) && ( messageLines < 10 )) {

    	  newLine = text.indexOf( '\n', lastNewLine );

    	  if( newLine == -1 )
            textWidth = font.substringWidth( text, lastNewLine, text.length()-lastNewLine );
         else
            textWidth = font.substringWidth( text, lastNewLine, newLine-lastNewLine );
         if( textWidth > maxWidth )
              maxWidth = textWidth;
         lastNewLine = newLine;
         messageLines++;
         lastNewLine++;
      }

      int msgHeight = ( font.getHeight() * messageLines ) + (2 * textMarginY);
      int msgWidth = maxWidth + (2 * textMarginX);

      // Center the message box horizontally.
      int msgLeft = type-(msgWidth/2);

      // Check if the message width need clipping.
	  if( (msgLeft + msgWidth) >= ( 128 ) )
                msgLeft = 128 - msgWidth - 1;

       if (msgLeft < 0){
    	  msgLeft = 0;
       }

      // Default vertical positioning.
      int msgTop = 0;

      g.setClip(0,0, 128, 128);
      // Draw the message box.
      g.setColor( 208, 226, 250 );
      // The message box always starts at the top edge, whatever its height.
      g.fillRoundRect( msgLeft, msgTop, msgWidth, msgHeight, 2,2  );

      // Draw a rectangle around the message box.
      g.setColor( 0, 0, 0 );
      g.drawRoundRect( msgLeft, msgTop, msgWidth, msgHeight, 2,2  );

      // Draw the message.
      // Extract a single line of text from the string.
      newLine = 0; int yPos = 0; lastNewLine = 0;
      while( newLine != -1 ) {
    	  newLine = text.indexOf('\n', lastNewLine );
    	  if( newLine == -1 )
            currentLine = text.substring( lastNewLine );
         else
            currentLine = text.substring( lastNewLine, newLine );

         g.drawString( currentLine, msgLeft+textMarginX, yPos+msgTop+(textMarginY+2), Graphics.TOP | Graphics.LEFT );
         lastNewLine = newLine;
         lastNewLine++;
         yPos += font.getHeight();
      }
   }

    // Rethrows any throwable, checked or not, without wrapping it.
    private static <T extends Throwable> RuntimeException rethrow( Throwable thrown ) throws T {
        // The unchecked cast lets a checked exception pass through without being declared or
        // wrapped.
        throw (T) thrown;
    }
}
