/*
 * Turns a colour string into an AWT Color. It first looks the string up by name, ignoring case, in
 * a fixed table of 143 NamedColor entries built by the constructor. Failing that, it reads the
 * string as six hex digits after dropping any leading non-alphanumeric characters. Any input that
 * fits neither form gives null.
 */
import java.awt.Color;

public class ColorParser {

	/**
	 * Every slot must be filled, since parseColor dereferences each entry in turn.
	 */
	public NamedColor colors[]	= new NamedColor[143];

	public ColorParser() {

		int i = 0;
		
		// The nine basic colours come first, so the linear scan in parseColor meets them soonest.
		colors[i++] = new NamedColor( "Black"		,  0x000000 );  
		colors[i++] = new NamedColor( "White"		,  0xFFFFFF );  
		colors[i++] = new NamedColor( "Gray"		,  0x808080 );  
		colors[i++] = new NamedColor( "Red"			,  0xFF0000 );  
		colors[i++] = new NamedColor( "Green"		,  0x008000 );  
		colors[i++] = new NamedColor( "Blue"		,  0x0000FF );  
		colors[i++] = new NamedColor( "Cyan"		,  0x00FFFF );  
		colors[i++] = new NamedColor( "Yellow"		,  0xFFFF00 );  
		colors[i++] = new NamedColor( "Magenta"		,  0xFF00FF );  
		
		// The rest run alphabetically. Names are unique even ignoring case, so order changes only
		// how far the scan runs, never which colour is found.
		colors[i++] = new NamedColor( "AliceBlue"		 , 0xF0F8FF  );  
		colors[i++] = new NamedColor( "AntiqueWhite"     , 0xFAEBD7  );  
		// Aqua has the same value as Cyan, and Fuchsia below matches Magenta; either name gives an
		// equal but separate Color object.
		colors[i++] = new NamedColor( "Aqua"			 , 0x00FFFF  );  
		colors[i++] = new NamedColor( "Aquamarine"		 , 0x7FFFD4  );  
		colors[i++] = new NamedColor( "Azure"			 , 0xF0FFFF  );  
		colors[i++] = new NamedColor( "Beige"			 , 0xF5F5DC  );  
		colors[i++] = new NamedColor( "Bisque"			 , 0xFFE4C4  );  
		colors[i++] = new NamedColor( "BlanchedAlmond"   , 0xFFEBCD  );  
		colors[i++] = new NamedColor( "BlueViolet"		 , 0x8A2BE2  );  
		colors[i++] = new NamedColor( "Brown"			 , 0xA52A2A  );  
		colors[i++] = new NamedColor( "BurlyWood"		 , 0xDEB887  );  
		colors[i++] = new NamedColor( "CadetBlue"		 , 0x5F9EA0  );  
		colors[i++] = new NamedColor( "Chartreuse"		 , 0x7FFF00  );  
		colors[i++] = new NamedColor( "Chocolate"		 , 0xD2691E  );  
		colors[i++] = new NamedColor( "Coral"			 , 0xFF7F50  );  
		colors[i++] = new NamedColor( "CornflowerBlue"   , 0x6495ED  );  
		colors[i++] = new NamedColor( "Cornsilk"		 , 0xFFF8DC  );  
		colors[i++] = new NamedColor( "Crimson"			 , 0xDC143C  );  
		colors[i++] = new NamedColor( "DarkBlue"		 , 0x00008B  );  
		colors[i++] = new NamedColor( "DarkCyan"		 , 0x008B8B  );  
		colors[i++] = new NamedColor( "DarkGoldenRod"    , 0xB8860B  );  
		colors[i++] = new NamedColor( "DarkGray"		 , 0xA9A9A9  );  
		colors[i++] = new NamedColor( "DarkGreen"		 , 0x006400  );  
		colors[i++] = new NamedColor( "DarkKhaki"		 , 0xBDB76B  );  
		colors[i++] = new NamedColor( "DarkMagenta"		 , 0x8B008B  );  
		colors[i++] = new NamedColor( "DarkOliveGreen"   , 0x556B2F  );  
		// Spelled Darkorange; since matching ignores case, "DarkOrange" and "darkorange" still
		// find it.
		colors[i++] = new NamedColor( "Darkorange"		 , 0xFF8C00  );  
		colors[i++] = new NamedColor( "DarkOrchid"		 , 0x9932CC  );  
		colors[i++] = new NamedColor( "DarkRed"			 , 0x8B0000  );  
		colors[i++] = new NamedColor( "DarkSalmon"		 , 0xE9967A  );  
		colors[i++] = new NamedColor( "DarkSeaGreen"     , 0x8FBC8F  );  
		colors[i++] = new NamedColor( "DarkSlateBlue"    , 0x483D8B  );  
		colors[i++] = new NamedColor( "DarkSlateGray"    , 0x2F4F4F  );  
		colors[i++] = new NamedColor( "DarkTurquoise"    , 0x00CED1  );  
		colors[i++] = new NamedColor( "DarkViolet"		 , 0x9400D3  );  
		colors[i++] = new NamedColor( "DeepPink"		 , 0xFF1493  );  
		colors[i++] = new NamedColor( "DeepSkyBlue"		 , 0x00BFFF  );  
		colors[i++] = new NamedColor( "DimGray"		     , 0x696969  );  
		colors[i++] = new NamedColor( "DodgerBlue"		 , 0x1E90FF  );  
		colors[i++] = new NamedColor( "Feldspar"         , 0xD19275  );  
		colors[i++] = new NamedColor( "FireBrick"		 , 0xB22222  );  
		colors[i++] = new NamedColor( "FloralWhite"		 , 0xFFFAF0  );  
		colors[i++] = new NamedColor( "ForestGreen"		 , 0x228B22  );  
		colors[i++] = new NamedColor( "Fuchsia"			 , 0xFF00FF  );  
		colors[i++] = new NamedColor( "Gainsboro"		 , 0xDCDCDC  );  
		colors[i++] = new NamedColor( "GhostWhite"		 , 0xF8F8FF  );  
		colors[i++] = new NamedColor( "Gold"			 , 0xFFD700  );  
		colors[i++] = new NamedColor( "GoldenRod"        , 0xDAA520  );  
		colors[i++] = new NamedColor( "GreenYellow"		 , 0xADFF2F  );  
		colors[i++] = new NamedColor( "HoneyDew"		 , 0xF0FFF0  );  
		colors[i++] = new NamedColor( "HotPink"			 , 0xFF69B4  );  
		colors[i++] = new NamedColor( "IndianRed"		 , 0xCD5C5C  );  
		colors[i++] = new NamedColor( "Indigo"			 , 0x4B0082  );  
		colors[i++] = new NamedColor( "Ivory"			 , 0xFFFFF0  );  
		colors[i++] = new NamedColor( "Khaki"			 , 0xF0E68C  );  
		colors[i++] = new NamedColor( "Lavender"		 , 0xE6E6FA  );  
		colors[i++] = new NamedColor( "LavenderBlush"    , 0xFFF0F5  );  
		colors[i++] = new NamedColor( "LawnGreen"		 , 0x7CFC00  );  
		colors[i++] = new NamedColor( "LemonChiffon"     , 0xFFFACD  );  
		colors[i++] = new NamedColor( "LightBlue"		 , 0xADD8E6  );  
		colors[i++] = new NamedColor( "LightCoral"		 , 0xF08080  );  
		colors[i++] = new NamedColor( "LightCyan"		 , 0xE0FFFF  );  
		colors[i++] = new NamedColor( "LightGoldenRodYellow" , 0xFAFAD2  );
		// Only the Grey spelling exists here, so "LightGray" misses the table, and at 9 characters
		// it then fails the hex check and returns null.
		colors[i++] = new NamedColor( "LightGrey"		 , 0xD3D3D3  );  
		colors[i++] = new NamedColor( "LightGreen"		 , 0x90EE90  );  
		colors[i++] = new NamedColor( "LightPink"		 , 0xFFB6C1  );  
		colors[i++] = new NamedColor( "LightSalmon"		 , 0xFFA07A  );  
		colors[i++] = new NamedColor( "LightSeaGreen"    , 0x20B2AA  );  
		colors[i++] = new NamedColor( "LightSkyBlue"     , 0x87CEFA  );  
		colors[i++] = new NamedColor( "LightSlateBlue"   , 0x8470FF  );  
		colors[i++] = new NamedColor( "LightSlateGray"   , 0x778899  );  
		colors[i++] = new NamedColor( "LightSteelBlue"   , 0xB0C4DE  );  
		colors[i++] = new NamedColor( "LightYellow"		 , 0xFFFFE0  );  
		colors[i++] = new NamedColor( "Lime"			 , 0x00FF00  );  
		colors[i++] = new NamedColor( "LimeGreen"		 , 0x32CD32  );  
		colors[i++] = new NamedColor( "Linen"			 , 0xFAF0E6  );  
		colors[i++] = new NamedColor( "Maroon"			 , 0x800000  );  
		colors[i++] = new NamedColor( "MediumAquaMarine" , 0x66CDAA  );  
		colors[i++] = new NamedColor( "MediumBlue"		 , 0x0000CD  );  
		colors[i++] = new NamedColor( "MediumOrchid"     , 0xBA55D3  );  
		colors[i++] = new NamedColor( "MediumPurple"     , 0x9370D8  );  
		colors[i++] = new NamedColor( "MediumSeaGreen"   , 0x3CB371  );  
		colors[i++] = new NamedColor( "MediumSlateBlue"  , 0x7B68EE  );  
		colors[i++] = new NamedColor( "MediumSpringGreen", 0x00FA9A  );  
		colors[i++] = new NamedColor( "MediumTurquoise"  , 0x48D1CC  );  
		colors[i++] = new NamedColor( "MediumVioletRed"  , 0xC71585  );  
		colors[i++] = new NamedColor( "MidnightBlue"     , 0x191970  );  
		colors[i++] = new NamedColor( "MintCream"		 , 0xF5FFFA  );  
		colors[i++] = new NamedColor( "MistyRose"		 , 0xFFE4E1  );  
		colors[i++] = new NamedColor( "Moccasin"		 , 0xFFE4B5  );  
		colors[i++] = new NamedColor( "NavajoWhite"		 , 0xFFDEAD  );  
		colors[i++] = new NamedColor( "Navy"			 , 0x000080  );  
		colors[i++] = new NamedColor( "OldLace"			 , 0xFDF5E6  );  
		colors[i++] = new NamedColor( "Olive"			 , 0x808000  );  
		colors[i++] = new NamedColor( "OliveDrab"		 , 0x6B8E23  );  
		colors[i++] = new NamedColor( "Orange"			 , 0xFFA500  );  
		colors[i++] = new NamedColor( "OrangeRed"		 , 0xFF4500  );  
		colors[i++] = new NamedColor( "Orchid"			 , 0xDA70D6  );  
		colors[i++] = new NamedColor( "PaleGoldenRod"    , 0xEEE8AA  );  
		colors[i++] = new NamedColor( "PaleGreen"		 , 0x98FB98  );  
		colors[i++] = new NamedColor( "PaleTurquoise"    , 0xAFEEEE  );  
		colors[i++] = new NamedColor( "PaleVioletRed"    , 0xD87093  );  
		colors[i++] = new NamedColor( "PapayaWhip"		 , 0xFFEFD5  );  
		colors[i++] = new NamedColor( "PeachPuff"		 , 0xFFDAB9  );  
		colors[i++] = new NamedColor( "Peru"			 , 0xCD853F  );  
		colors[i++] = new NamedColor( "Pink"			 , 0xFFC0CB  );  
		colors[i++] = new NamedColor( "Plum"			 , 0xDDA0DD  );  
		colors[i++] = new NamedColor( "PowderBlue"		 , 0xB0E0E6  );  
		colors[i++] = new NamedColor( "Purple"			 , 0x800080  );  
		colors[i++] = new NamedColor( "RosyBrown"		 , 0xBC8F8F  );  
		colors[i++] = new NamedColor( "RoyalBlue"		 , 0x4169E1  );  
		colors[i++] = new NamedColor( "SaddleBrown"		 , 0x8B4513  );  
		colors[i++] = new NamedColor( "Salmon"			 , 0xFA8072  );  
		colors[i++] = new NamedColor( "SandyBrown"		 , 0xF4A460  );  
		colors[i++] = new NamedColor( "SeaGreen"		 , 0x2E8B57  );  
		colors[i++] = new NamedColor( "SeaShell"		 , 0xFFF5EE  );  
		colors[i++] = new NamedColor( "Sienna"			 , 0xA0522D  );  
		colors[i++] = new NamedColor( "Silver"			 , 0xC0C0C0  );  
		colors[i++] = new NamedColor( "SkyBlue"		     , 0x87CEEB  );  
		colors[i++] = new NamedColor( "SlateBlue"		 , 0x6A5ACD  );  
		colors[i++] = new NamedColor( "SlateGray"		 , 0x708090  );  
		colors[i++] = new NamedColor( "Snow"			 , 0xFFFAFA  );  
		colors[i++] = new NamedColor( "SpringGreen"		 , 0x00FF7F  );  
		colors[i++] = new NamedColor( "SteelBlue"		 , 0x4682B4  );  
		colors[i++] = new NamedColor( "Tan"				 , 0xD2B48C  );  
		colors[i++] = new NamedColor( "Teal"			 , 0x008080  );  
		colors[i++] = new NamedColor( "Thistle"			 , 0xD8BFD8  );  
		colors[i++] = new NamedColor( "Tomato"			 , 0xFF6347  );  
		colors[i++] = new NamedColor( "Turquoise"		 , 0x40E0D0  );  
		colors[i++] = new NamedColor( "Violet"			 , 0xEE82EE  );  
		colors[i++] = new NamedColor( "VioletRed"		 , 0xD02090  );  
		colors[i++] = new NamedColor( "Wheat"			 , 0xF5DEB3  );  
		colors[i++] = new NamedColor( "WhiteSmoke"		 , 0xF5F5F5  );  
		// This is the 143rd entry and fills the array exactly; one more name without enlarging the
		// array makes the constructor throw ArrayIndexOutOfBoundsException.
		colors[i++] = new NamedColor( "YellowGreen"		 , 0x9ACD32  );  

	}

	/**
	 * ASCII letters and digits only; accented and other non-ASCII letters count as
	 * non-alphanumeric.
	 */
	public final boolean isAlphanumeric( char c  ) {

		if ( c >= '0' && c <= '9' ) return true;
		if ( c >= 'a' && c <= 'z' ) return true;
		if ( c >= 'A' && c <= 'Z' ) return true;
			return false;

	}

	/**
	 * Expects a hex digit: 'a' to 'f' and 'A' to 'F' map to 10 to 15 and anything below 'A' is
	 * treated as a decimal digit, so 'F' gives 15 and '7' gives 7. Other characters give
	 * meaningless values, so parseColor checks each character with Character.digit first.
	 */
	public final int hexValue( char c ) {

		if ( c >= 'a' ) 
			c = (char)(c - 'a' + 10);
		else if ( c >= 'A' ) 
			c = (char)(c - 'A' + 10);	
		else c = (char)(c - '0' );
	
 		return c;	

	}

	/**
	 * "#FF8000" loses its '#', becomes "FF8000" and gives red 255, green 128, blue 0. Null input,
	 * a length other than six after stripping, or a non-hex character gives null. "0xFF8000" fails
	 * because '0' and 'x' are alphanumeric and stay, leaving 8 characters.
	 */
	public final Color parseColor( String color ) {

		if ( color ==  null ) return null;

		for ( int i=0; i<colors.length; i++ ) {

			// The match is exact apart from case, with no trimming: " Red" misses here, then loses
			// its space below and, at length 3, returns null.
			if ( colors[i].name.equalsIgnoreCase( color) )
 				return colors[i].color;							
		}

		// skip leading non-alphanumeric characters such as '#'
		while ( color.length() > 0 && !isAlphanumeric( color.charAt(0) ) ) 
 			color = color.substring(1);

		// Exactly six characters after stripping, so three-digit shorthand and eight-digit forms
		// are rejected.
		if ( color.length() != 6 ) return null;

		for ( int i=0; i<6; i++ )
			if ( Character.digit( color.charAt(i), 16 ) < 0 ) return null;

		// Two hex digits per channel, the high one times 16: "8A" gives 8*16 + 10 = 138.
		int red =   hexValue( color.charAt(0) ) * 16 + hexValue( color.charAt(1) ); 
		int green = hexValue( color.charAt(2) ) * 16 + hexValue( color.charAt(3) );
		int blue =  hexValue( color.charAt(4) ) * 16 + hexValue( color.charAt(5) );
		
		return new Color( red, green, blue );

	}
}
