// Stand-in for Minecraft: InteractionResult.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS, SUCCESS_NO_ITEM_USED, CONSUME, CONSUME_PARTIAL, PASS, FAIL;

    /** Whether the use did something (nothing else then acts on the click). */
    public boolean consumesAction() { return this != PASS && this != FAIL; }
}
