package unnamed;

import java.io.DataInputStream;

/**
 * ItemTable: the equipment (kind 0), gem (kind 1) and consumable (kind 2)
 * tables that Item reads, and the new game's equipment, from /res/item.bin.
 * Texts are {name, code, description}; a description names the attributes
 * that Item.parseAttributes reads.
 */
public final class ItemTable {
	public static String[][] kind0Texts;
	public static String[][] kind1Texts;
	public static String[][] kind2Texts;
	/** Equipment: {price, -, level needed, slot, look}. */
	public static short[][] kind0Stats;
	public static short[][] kind1Stats;
	public static short[][] kind2Stats;
	public static short[][] kind0Base;
	public static short[][] kind2Base;
	/** What a gem adds to the stats of the equipment it is set in. */
	public static short[][] growthTable;
	public static short[][] startItems;
	public static short[][] startSlots;

	public static final void init() {
		try {
			DataInputStream ds = new DataInputStream("".getClass().getResourceAsStream("/res/item.bin"));
			kind0Texts = readTexts(ds);
			kind0Stats = readTable(ds);
			kind0Base = readTable(ds);
			kind1Texts = readTexts(ds);
			kind1Stats = readTable(ds);
			growthTable = readTable(ds);
			kind2Texts = readTexts(ds);
			kind2Stats = readTable(ds);
			kind2Base = readTable(ds);
			startItems = readTable(ds);
			startSlots = readTable(ds);
			ds.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static String[][] readTexts(DataInputStream ds) throws Exception {
		String[][] texts = new String[ds.readShort()][3];
		for (int i = 0; i < texts.length; i++) {
			for (int j = 0; j < 3; j++) {
				texts[i][j] = ds.readUTF();
			}
		}
		return texts;
	}

	private static short[][] readTable(DataInputStream ds) throws Exception {
		short[][] table = new short[ds.readShort()][];
		for (int i = 0; i < table.length; i++) {
			table[i] = ShapeRenderer.readShorts(ds);
		}
		return table;
	}
}
