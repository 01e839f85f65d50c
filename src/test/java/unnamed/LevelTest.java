/*
 * Exercises the player's level and equipment rules on the shared stopped game. It reads the
 * player's short stat array by index and the bonus table in place. setLevel is checked for its
 * stat results and its heal, canLevelUp for its threshold, and equipping for the capped resistance
 * sum and the level limit.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** GameWorld's levels and stats: level up, equipment bonuses and their caps. */
public class LevelTest {
	private static Object player;

	@BeforeClass
	public static void stopped() {
		stoppedInLevelZero();
		player = get("GameCanvas.player");
	}

	private static short stat(int index) {
		return ((short[]) get(player, "vars"))[index];
	}

	@Test
	public void aLevelSetsItsStatsWithTheEquipmentAndHealsTheLevelUpIsDue() {
		// At level 3 the test expects stat 19 = 3, stats 1 and 0 both 140 (so the player is healed
		// to full), stat 4 = 8 + 12 + 5 and stat 11 = 150, with the player marked dirty.
		call(player, "setLevel", 3);
		assertEquals(3, stat(19));
		assertEquals(140, stat(1));
		assertEquals(140, stat(0));
		assertEquals(8 + 12 + 5, stat(4));
		assertEquals(150, stat(11));
		assertEquals(true, get(player, "dirty"));
		((short[]) get(player, "vars"))[35] = 149;
		assertFalse((Boolean) call(player, "canLevelUp"));
		((short[]) get(player, "vars"))[35] = 150;
		assertTrue((Boolean) call(player, "canLevelUp"));
	}

	@Test
	public void equipmentResistancesAddUpToNoMoreThan127AndTooHighALevelCannotWearIt() {
		Object armour = call("Item", "create", (short) 0, (short) 2);
		call(player, "addItem", armour);
		assertTrue((Boolean) call(player, "equipItem", armour));
		Object sword = ((java.util.Hashtable<?, ?>) get(player, "recordsById")).get(String.valueOf(stat(20)));
		((byte[][]) get(sword, "attributeTable"))[2][0] = 126;
		call(player, "setLevel", 1);
		assertEquals(127, ((byte[][]) get(player, "bonuses"))[2][0]);
		assertEquals(5, ((byte[][]) get(player, "bonuses"))[0][0]);
		((short[]) get(player, "vars"))[19] = 0;
		Object gun = call("Item", "create", (short) 0, (short) 1);
		call(player, "addItem", gun);
		assertFalse((Boolean) call(player, "equipItem", gun));
	}
}
