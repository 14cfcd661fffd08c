/*
 * AWT canvas that draws a bordered progress bar as a row of raised blocks with an optional centred
 * label; setProgress stores a percentage and asks for a repaint.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;

public class ProgressBar extends Canvas
{
  private int progress;
  private String label;

	public ProgressBar( String label ) {

		this.label = label;

	}

	public final void setProgress( int value ) {

		progress = value;
      repaint();

    }
  
  public final Dimension minimumSize()
  {
    return new Dimension(400, 20);
  }
  
  public final Dimension preferredSize()
  {
    return minimumSize();
  }
  
  final public void paint (Graphics g)
  {
    Color bg = getBackground();
    Color fg = getForeground();
    
    Dimension size = getSize();
    g.setColor(bg);
    g.fillRect(0, 0, size.width, size.height);
    
    g.setColor(fg);
    g.draw3DRect(1, 1, size.width - 2, size.height - 2, false);
    
    size.width -= 4;
    size.height -= 4;
    // Clip and shift so the blocks and the label stay inside the 2-pixel border.
    g.clipRect(2, 2, size.width, size.height);
    g.translate(2, 2);
    
    // Block width is 60% of the inner height, at least 5 pixels. At the preferred 400x20 the inner
    // area is 396x16, giving 9-pixel blocks, (396 + 8) / 9 = 44 of them, and 22 filled at 50%.
    int delta = Math.max(size.height * 60 / 100, 5);
    int count = (size.width + delta - 1) / delta;
    int filled = (count * progress / 100);
    
    // Negative progress fills nothing.
    for (int i = Math.max(filled - count, 0);  i < filled;  i++)
      g.fill3DRect(i * delta, 0, delta - 1, size.height, true);

	if ( label != null ) {

    	g.setFont(getFont());
		FontMetrics fm = g.getFontMetrics();

		int x = (size.width - fm.stringWidth( label ))/2;
		int y = (size.height - fm.getHeight())/2 + fm.getAscent();

		// outline the label in the background colour
    	g.setColor(bg);
		// Four copies shifted by one pixel in the background colour outline the label, keeping the
		// black text readable over filled blocks.
		g.drawString( label, x-1, y );
		g.drawString( label, x+1, y );
		g.drawString( label, x, y-1 );
		g.drawString( label, x, y+1 );

		g.setColor( Color.black );	
		g.drawString( label, x, y );

	}

  }
}
