// Stand-in for Minecraft: NbtAccounter (a byte budget for reading NBT; reading past it fails).
package net.minecraft.nbt;

public class NbtAccounter {
    private final long quota;
    private long usage;

    public NbtAccounter(long quota) { this.quota = quota; }

    public static NbtAccounter unlimitedHeap() { return new NbtAccounter(Long.MAX_VALUE); }

    public static NbtAccounter create(long quota) { return new NbtAccounter(quota); }

    public void accountBytes(long bytes) {
        usage += bytes;
        if (usage > quota) throw new NbtException("Tried to read NBT tag that was too big; tried to allocate: " + usage + " bytes where max allowed: " + quota);
    }

    /** Reading went over the budget or met malformed data. */
    public static class NbtException extends RuntimeException {
        public NbtException(String message) { super(message); }
    }
}
