package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Styles: the fonts, text metrics, tag colours and soft-key labels the
 * screens draw with.
 */
public final class Styles {
	public static final Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	public static final Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	public static final Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
	public static final short lineHeight = (short) defaultFont.getHeight();
	public static final int charWidth = defaultFont.charWidth('\u6c49');
	/** Colour of a style tag's colour index (GameData.styleTable[style][0]). */
	public static final int[] palette = { 0xFFFFFF, 0xFFFF00, 0xFF4040, 0x40FF40, 0x40C0FF, 0xFF8000 };
	public static final String[] softKeys = { "确定", "返回" };
}
