// Stand-in for Minecraft: ShortTag (a short NBT value).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class ShortTag extends NumericTag {
    private final short data;

    private ShortTag(short data) { this.data = data; }

    /**
     * Every call makes a new tag here, while Minecraft hands out cached instances for small
     * values, so compare tags with equals, not ==.
     */
    public static ShortTag valueOf(short data) { return new ShortTag(data); }

    @Override
    public Number getAsNumber() { return data; }

    @Override
    public byte getId() { return TAG_SHORT; }

    @Override
    public Tag copy() { return this; }

    @Override
    public void write(DataOutput out) throws IOException { out.writeShort(data); }

    @Override
    public String toString() { return data + "s"; }
}
