// Stand-in for Minecraft: Unit (the one value of a flag-only data kind).
package net.minecraft.util;

public enum Unit {
    INSTANCE
}
