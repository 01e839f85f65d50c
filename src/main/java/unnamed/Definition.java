package unnamed;

import java.io.DataInputStream;

public final class Definition {

    public static Definition[] registry = new Definition[0x7f];

    public byte kind = -1;
    public short code;
    public String name;
    public String summary;
    public String detail;
    public String note;
    public short minFirst = Short.MIN_VALUE;
    public short maxFirst;
    public short minSecond = Short.MIN_VALUE;
    public short maxSecond;
    public short minThird = Short.MIN_VALUE;
    public short maxThird;
    public short minFourth = Short.MIN_VALUE;
    public short maxFourth;

    public static final void loadAll(DataInputStream data) throws Exception {
        Definition entry;
        byte index;
        byte kind;
        int count = data.readShort();
        Definition[] registry = Definition.registry;
        for (int i = 0; i < count; i++) {
            index = data.readByte();
            kind = data.readByte();
            registry[index] = entry = new Definition();
            entry.kind = kind;
            entry.name = data.readUTF();
            entry.summary = data.readUTF();
            entry.detail = data.readUTF();
            entry.note = data.readUTF();

            // each optional range is preceded by a flag byte; 1 means present
            if (data.readByte() == 1) {
                entry.minFirst = data.readShort();
                data.readByte();
                entry.maxFirst = data.readShort();
            }
            if (data.readByte() == 1) {
                entry.minSecond = data.readShort();
                data.readByte();
                entry.maxSecond = data.readShort();
            }
            if (data.readByte() == 1) {
                entry.minThird = data.readShort();
                entry.maxThird = data.readShort();
            }
            if (data.readByte() == 1) {
                entry.minFourth = data.readShort();
                entry.maxFourth = data.readShort();
            }
        }
    }

}
