// Stand-in for Minecraft: NumericTag (a number tag readable as any numeric type).
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    public abstract Number getAsNumber();

    /**
     * Doubles and floats are truncated toward zero here (-1.5 gives -1), whereas the game's
     * DoubleTag and FloatTag floor them (-2).
     */
    public long getAsLong() { return getAsNumber().longValue(); }
    public int getAsInt() { return getAsNumber().intValue(); }
    public byte getAsByte() { return getAsNumber().byteValue(); }
    public double getAsDouble() { return getAsNumber().doubleValue(); }
    public float getAsFloat() { return getAsNumber().floatValue(); }

    @Override
    public boolean equals(Object o) { return o != null && o.getClass() == getClass() && ((NumericTag) o).getAsNumber().equals(getAsNumber()); }

    @Override
    public int hashCode() { return getAsNumber().hashCode(); }
}
