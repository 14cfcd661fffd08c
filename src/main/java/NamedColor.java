/*
 * Pairs a colour name with an AWT Color unpacked from a 0xRRGGBB integer, for ColorParser's table.
 */
import java.awt.Color;

public class NamedColor {

	public String 	name = null;
	public Color 	color = null;

	public static Color rgbToColor( int rgb) {

	   return new Color(  (rgb&0xFF0000) >> 16, (rgb&0x00FF00) >> 8, rgb&0x0000FF);

	}

	public NamedColor( String name, int rgb) {

	   this.name = name;
	   this.color = rgbToColor(rgb);	

	}
}
