import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Support for fixed-width raster fonts rendered as a bitmap image.
 */
public final class ImageFont
    extends FontBase
{
    /**
     * Ctor.
     */
    public ImageFont(DataInputStream dataIn, char[] extraChars,
                     int backColor, int foreColor)
    {
        super(dataIn, extraChars, backColor, foreColor);
    }

    /**
     * Render to platform-dependant font bitmap format.
     */
    public final Object render(byte[] pixelData, short[] charOffset,
                               int charWidth, int charHeight,
                               int bitmapColumns, int bitmapRows,
                               int backColor, int foreColor)
    {
        final int imgWidth  = charWidth*bitmapColumns;
        final int imgHeight = charHeight*bitmapRows;
        Image img = Image.createImage(imgWidth, imgHeight);
        Graphics g = img.getGraphics();
        // bytes per pixel row, rounded to an even count
        final int bytesPerRow  = ((charWidth+7)/8+1)/2*2;
        final int bytesPerChar = charHeight*bytesPerRow;
        byte bitData = 0x00;
        int bitsLeft = 0;
        boolean endOfData = false;
        int dataIdx = 0;

        // set back color, then set foreground color

        g.setColor(backColor);
        g.fillRect(0, 0, imgWidth, imgHeight);
        g.setColor(foreColor);

        // fill in pixels

        int yy = 0;
        int xx;
        for ( int r = 0; (r < bitmapRows) && !endOfData; r++ )
        {
            yy = charHeight*r;
            for ( int c = 0; (c < bitmapColumns) && !endOfData; c++ )
            {
                xx = charWidth*c;
                int charIdx = (bitmapColumns*r)+c;
                if ( charIdx == charOffset.length-1 )
                    endOfData = true;

                // read bits starting from this offset for the char width &
                // char height

                for ( int y = 0,b = bytesPerChar*charOffset[charIdx]; y < charHeight; y++ )
                {
                    dataIdx = b+y*bytesPerRow;
                    bitsLeft = -1;
                    for ( int x = 0; x < charWidth; x++ )
                    {
                        if ( bitsLeft == -1 )
                        {
                            bitsLeft = 7;
                            bitData = pixelData[dataIdx++];
                        }
                        // clear bits are drawn in the foreground color
                        int mask = (1 << bitsLeft--);
                        if ( (bitData&mask) == 0x00 )
                        {
                            g.drawLine(xx+x, yy+y, xx+x, yy+y);
                        }
                    }
                }
            }
        }

        return img;
    }

    /**
     * Draw text. Supported anchor types are: HCENTER, VCENTER, RIGHT,
     * BOTTOM and BASELINE.
     *
     * @returns Number of lines drawn.
     */
    public final int drawText(Graphics g, String str, int l, int t,
                              int anchor, int spacing)
    {
        if ( (anchor&Graphics.RIGHT) != 0 )
            l -= textWidth(str);
        else if ( (anchor&Graphics.HCENTER) != 0 )
            l -= textWidth(str)/2;
        if ( (anchor&(Graphics.BOTTOM|Graphics.BASELINE)) != 0 )
            t -= charHeight;
        else if ( (anchor&Graphics.VCENTER) != 0 )
            t -= charHeight/2;

        // get bitmap size

        final Image fontMap = (Image)this.bitmap;
        final int w = fontMap.getWidth()/columns;
        final int h = fontMap.getHeight()/rows;

        // prepare basic clip rect, saving real clip rect for later

        int clipL = g.getClipX();
        int clipT = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        // draw chars in string

        final int strLen = str.length();
        int l2, t2 = -1;
        final int charsPerRow = Math.max(1, (clipL+clipW-l)/w);
        for ( int i = 0; i < strLen; i++ )
        {
            final int charIdx = indexOf(str.charAt(i));
            final int cColumn = charIdx%columns;
            final int cRow = charIdx/columns;

            // update clip rect based on x + y offsets for this char

            l2 = (spacing > 0) ? (i%charsPerRow) : i;
            t2 = (i/charsPerRow);
            int x = l+(l2*w);
            int y = t+(t2*spacing);
            setClipClamped(g, clipL, clipT, clipW, clipH, x, y, w, h);

            // draw the char using the newly set clip rect

            g.drawImage(fontMap, x-(cColumn*w), y-(cRow*h), Graphics.TOP|Graphics.LEFT);
        }

        // restore clip rect

        g.setClip(clipL, clipT, clipW, clipH);

        return t2+1;
    }

    /**
     * Count the lines the given string takes when wrapped to width w.
     *
     * @returns Number of lines.
     */
    public final int countLines(String str, int w)
    {
        final int w2 = ((Image)this.bitmap).getWidth()/columns;

        // get number of lines

        final int strLen = str.length();
        final int charsPerRow = w/w2;
        int lines = strLen/charsPerRow;
        if ( (strLen%charsPerRow) != 0 )
            ++lines;

        return lines;
    }

    /**
     * Set the clip to the intersection of the given clip rect and the given
     * rect. Returns true if the result is not empty.
     */
    private static boolean setClipClamped(Graphics g, int clipRectLeft,
        int clipRectTop, int clipRectWidth, int clipRectHeight, int l, int t,
        int w, int h)
    {
        // force this clip rect between left and right of other clip rect

        if ( l < clipRectLeft )
        {
            w -= (clipRectLeft-l);
            l = clipRectLeft;
        }

        // right-most clip

        if ( (l+w) > (clipRectLeft+clipRectWidth) )
        {
            w -= (l+w)-(clipRectLeft+clipRectWidth);
        }

        // clip below min clip

        if ( w < 0 ) w = 0;

        // clip above top clip rect

        if ( t < clipRectTop )
        {
            h -= (clipRectTop-t);
            t = clipRectTop;
        }

        // clip beyond max clip

        if ( (t+h) > (clipRectTop+clipRectHeight) )
        {
            h -= (t+h)-(clipRectTop+clipRectHeight);
        }

        // clip below 0

        if ( h < 0 ) h = 0;

        g.setClip(l, t, w, h);

        return (w > 0) && (h > 0);
    }
}
