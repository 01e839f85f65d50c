/*
 * Reads a stream of definition records into a shared static table, keyed by an index byte read
 * from each record. Each record holds four UTF strings and up to four optional rewards, read in a
 * fixed order.
 */
package unnamed;

import java.io.DataInputStream;

public final class Definition {

    /**
     * Holds 127 slots, so only indexes 0 to 126 fit; slots that no record fills stay null.
     */
    public static Definition[] registry = new Definition[0x7f];

    public byte kind = -1;
    public short code;
    public String name;
    public String summary;
    public String detail;
    public String note;
    /**
     * Short.MIN_VALUE marks a reward as absent when its flag byte is not 1.
     */
    public short rewardType1 = Short.MIN_VALUE;
    public short rewardValue1;
    public short rewardType2 = Short.MIN_VALUE;
    public short rewardValue2;
    public short rewardItem = Short.MIN_VALUE;
    public short rewardItemCount;
    public short rewardEquip = Short.MIN_VALUE;
    public short rewardEquipCount;

    public static final void loadAll(DataInputStream data) throws Exception {
        Definition entry;
        byte index;
        byte kind;
        // The count is read as a signed short, so a zero or negative count loads nothing.
        int count = data.readShort();
        Definition[] registry = Definition.registry;
        for (int i = 0; i < count; i++) {
            index = data.readByte();
            kind = data.readByte();
            // A repeated index replaces the earlier entry, so the last record with that index
            // wins.
            registry[index] = entry = new Definition();
            entry.kind = kind;
            entry.name = data.readUTF();
            entry.summary = data.readUTF();
            entry.detail = data.readUTF();
            entry.note = data.readUTF();

            // each optional reward is preceded by a flag byte; 1 means present
            if (data.readByte() == 1) {
                entry.rewardType1 = data.readShort();
                // One byte between type and value is read and discarded to keep the stream
                // aligned.
                data.readByte();
                entry.rewardValue1 = data.readShort();
            }
            if (data.readByte() == 1) {
                entry.rewardType2 = data.readShort();
                data.readByte();
                entry.rewardValue2 = data.readShort();
            }
            if (data.readByte() == 1) {
                entry.rewardItem = data.readShort();
                entry.rewardItemCount = data.readShort();
            }
            if (data.readByte() == 1) {
                entry.rewardEquip = data.readShort();
                entry.rewardEquipCount = data.readShort();
            }
        }
    }

}
