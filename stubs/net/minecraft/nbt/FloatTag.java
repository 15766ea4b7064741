// Stand-in for Minecraft: FloatTag (a float NBT value).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class FloatTag extends NumericTag {
    private final float data;

    private FloatTag(float data) { this.data = data; }

    /**
     * Always makes a new tag; Minecraft reuses one shared zero tag for 0.0f.
     */
    public static FloatTag valueOf(float data) { return new FloatTag(data); }

    @Override
    public Number getAsNumber() { return data; }

    @Override
    public byte getId() { return TAG_FLOAT; }

    @Override
    public Tag copy() { return this; }

    @Override
    public void write(DataOutput out) throws IOException { out.writeFloat(data); }

    @Override
    public String toString() { return data + "f"; }
}
