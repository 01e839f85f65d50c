/*
 * Builds items through Item.create and Item.createFromData and checks the fields the tables fill:
 * name, code, slot, header, linked gem ids, attribute rows and stats. The tests then set gem 0
 * into a sword's first link and recalculate, checking that the gem's stats and attributes add on
 * top of the sword's own. They also check that growth by level survives a save round trip. Nothing
 * here starts a game; the class only needs level zero loaded.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Item: the kinds it creates from the tables, their attributes, and gems set in equipment. */
public class ItemTest {

	@BeforeClass
	public static void stopped() {
		stoppedInLevelZero();
	}

	private static Object create(int type, int id) {
		return call("Item", "create", (short) type, (short) id);
	}

	@Test
	public void itemsAreMadeFromTheirKindsTable() {
		Object sword = create(0, 0);
		assertEquals("木剑", call(sword, "getName"));
		assertEquals("w00", call(sword, "getCode"));
		assertEquals((short) 0, call(sword, "getSlot"));
		assertEquals((short) 1, call(sword, "getAttribute", 2));
		// A fresh sword has header {0,0,0,0,1,10}, all four links empty (-1), first attribute row
		// {5,0,0} and stat 4 at 5.
		assertArrayEquals(new short[] { 0, 0, 0, 0, 1, 10 }, (short[]) get(sword, "header"));
		assertArrayEquals(new short[] { -1, -1, -1, -1 }, (short[]) get(sword, "linkedIds"));
		assertArrayEquals(new byte[] { 5, 0, 0 }, ((byte[][]) get(sword, "attributeTable"))[0]);
		assertEquals(5, ((short[]) get(sword, "stats"))[4]);
		Object gem = create(1, 0);
		assertEquals(4096, ((short[]) get(gem, "header"))[3]);
		assertArrayEquals(new byte[] { 2, 1, 0 }, ((byte[][]) get(gem, "attributeTable"))[1]);
		// Checked with ==, the gem's stat array must be the very first row of
		// ItemTable.growthTable, not a copy.
		assertTrue(call(gem, "getStatArray") == ((short[][]) get("ItemTable.growthTable"))[0]);
		assertEquals(80, ((short[]) get(create(2, 1), "stats"))[0]);
		// A negative type or a negative id both give null.
		assertNull(create(-1, 0));
		assertNull(create(0, -1));
	}

	@Test
	public void aGemSetInEquipmentAddsItsStatsAndAttributes() {
		Object sword = create(0, 0);
		((short[]) get(sword, "linkedIds"))[0] = 0;
		call(sword, "recalculateStats");
		// One gem of +2 lifts stat 4 from 5 to 7, and the sword's second attribute row becomes the
		// gem's {2,1,0}.
		assertEquals(7, ((short[]) get(sword, "stats"))[4]);
		assertArrayEquals(new byte[] { 2, 1, 0 }, ((byte[][]) get(sword, "attributeTable"))[1]);
		// Loading with two links set to gem 0 adds the gem twice: stat 4 is 5 + 2 + 2 = 9 and
		// attribute row 1 becomes {4,2,0}.
		Object loaded = call("Item", "createFromData", ((short[]) get(sword, "header")).clone(), new short[] { 0, 0, -1, -1 });
		assertEquals(9, ((short[]) get(loaded, "stats"))[4]);
		assertArrayEquals(new byte[] { 4, 2, 0 }, ((byte[][]) get(loaded, "attributeTable"))[1]);
		// 120 + 20 = 140 does not fit a byte, so clampAdd stops at 127.
		assertEquals((byte) 127, call("Item", "clampAdd", 120, 20));
	}

	@Test
	public void equipmentKeepsItsLevelGrowthWithItsGemsAndInItsSaveAndAGemWithoutAttributeTextAddsItsStats() {
		Object sword = create(0, 0);
		short[] header = (short[]) get(sword, "header");
		// Header word 4 set to 4 gives growth of 8 on stat 4, so with the gem the total is 5 + 8 +
		// 2. A reload with no links keeps the level and gives 5 + 8.
		header[4] = 4;
		((short[]) get(sword, "linkedIds"))[0] = 0;
		call(sword, "recalculateStats");
		assertEquals(5 + 8 + 2, ((short[]) get(sword, "stats"))[4]);
		Object loaded = call("Item", "createFromData", header.clone(), new short[] { -1, -1, -1, -1 });
		assertEquals(4, ((short[]) get(loaded, "header"))[4]);
		assertEquals(5 + 8, ((short[]) get(loaded, "stats"))[4]);
		String[] gem = ((String[][]) get("ItemTable.kind1Texts"))[0];
		String text = gem[2];
		// The gem's text at index 2 is cleared to show that stats are still added without it. The
		// finally block puts it back so the shared table stays as it was for other tests.
		gem[2] = null;
		try {
			call(sword, "recalculateStats");
		} finally {
			gem[2] = text;
		}
		assertEquals(5 + 8 + 2, ((short[]) get(sword, "stats"))[4]);
	}

	@Test
	public void growthByLevelFollowsTheSlotAndItemsMatchByName() {
		Object armour = create(0, 2);
		// For the armour (0, 2) at level 3, growth falls only on stat 5, with 4. For the sword at
		// level 4, stat 4 grows by 8.
		assertArrayEquals(new short[] { 0, 0, 0, 0, 0, 4, 0, 0, 0, 0, 0, 0 }, (short[]) call(armour, "computeGrowth", (short) 3));
		assertEquals(8, ((short[]) call(create(0, 0), "computeGrowth", (short) 4))[4]);
		// Two swords made from the same kind match, while kinds 0 and 1 do not.
		assertTrue((Boolean) call("Item", "isSameItem", create(0, 0), create(0, 0)));
		assertFalse((Boolean) call("Item", "isSameItem", create(0, 0), create(0, 1)));
	}
}
