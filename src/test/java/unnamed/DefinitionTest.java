/*
 * Builds a quest stream by hand in memory and passes it to Definition.loadAll through the
 * reflective call helper, then reads the loaded registry slots by quest id. It writes two records:
 * id 5 carries reward data, and id 7 of kind 1 carries none. Between them they cover reward ranges
 * that are read and reward ranges left at Short.MIN_VALUE.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Phone.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

/** Definition.loadAll: quests with their optional reward ranges. */
public class DefinitionTest {

	/**
	 * Runs once for the class, before its test, so the game is stopped in level zero when loadAll
	 * is called.
	 */
	@BeforeClass
	public static void stopped() {
		stoppedInLevelZero();
	}

	@Test
	public void rewardRangesAreReadWhenMarkedAndOtherwiseStayUnset() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(2);
		out.writeByte(5);
		out.writeByte(0);
		for (String text : new String[] { "名", "概要", "细节", "注" }) {
			out.writeUTF(text);
		}
		// The record for id 5 goes on with its reward bytes. The asserts below tie 14 to
		// rewardType1, 100 to rewardValue1, 3 to rewardItem and 2 to rewardItemCount, while
		// rewardType2 and rewardEquip stay at Short.MIN_VALUE.
		out.writeByte(1);
		out.writeShort(14);
		out.writeByte(0);
		out.writeShort(100);
		out.writeByte(0);
		out.writeByte(1);
		out.writeShort(3);
		out.writeShort(2);
		out.writeByte(0);
		// Second record: id 7 with kind 1 and four empty texts, and the test expects its
		// rewardType1 to stay unset.
		out.writeByte(7);
		out.writeByte(1);
		for (int n = 0; n < 4; n++) {
			out.writeUTF("");
		}
		out.writeInt(0);
		call("Definition", "loadAll", new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		assertEquals("名", get("Definition.registry[5].name"));
		assertEquals("概要", get("Definition.registry[5].summary"));
		assertEquals(14, i("Definition.registry[5].rewardType1"));
		assertEquals(100, i("Definition.registry[5].rewardValue1"));
		assertEquals(Short.MIN_VALUE, i("Definition.registry[5].rewardType2"));
		assertEquals(3, i("Definition.registry[5].rewardItem"));
		assertEquals(2, i("Definition.registry[5].rewardItemCount"));
		assertEquals(Short.MIN_VALUE, i("Definition.registry[5].rewardEquip"));
		assertEquals(1, i("Definition.registry[7].kind"));
		assertEquals(Short.MIN_VALUE, i("Definition.registry[7].rewardType1"));
	}
}
