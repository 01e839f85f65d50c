/*
 * Checks on the shared stopped game that rewards 1 and 2 read as an attack gain and a max-life
 * gain. It also checks that grantReward raises just those stats (4 and 1) by the amounts shown,
 * while money (stat 14) stays as it was.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Phone.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** What a quest's reward says, and that granting it gives just that. */
public class QuestTest {

	@BeforeClass
	public static void stopped() {
		stoppedInLevelZero();
	}

	@Test
	public void aStatRewardIsShownAndAddedToThePlayersStat() {
		assertEquals("攻击力+2", call("GameCanvas", "getRewardText", 1));
		assertEquals("最大生命+20", call("GameCanvas", "getRewardText", 2));
		int attack = i("GameCanvas.player.vars[4]");
		int life = i("GameCanvas.player.vars[1]");
		int money = i("GameCanvas.player.vars[14]");
		call("Stage", "grantReward", 1);
		call("Stage", "grantReward", 2);
		assertEquals(attack + 2, i("GameCanvas.player.vars[4]"));
		assertEquals(life + 20, i("GameCanvas.player.vars[1]"));
		assertEquals(money, i("GameCanvas.player.vars[14]"));
	}
}
