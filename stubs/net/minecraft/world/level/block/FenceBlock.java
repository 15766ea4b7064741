// Stand-in for Minecraft: FenceBlock (plain: a connecting barrier that collides but has no sturdy top).
package net.minecraft.world.level.block;

public class FenceBlock extends Block {
    public FenceBlock(String id, SoundType sound) { super(id, Form.PARTIAL, false, sound); }
}
