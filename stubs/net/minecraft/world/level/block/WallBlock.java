// Stand-in for Minecraft: WallBlock (plain: a connecting barrier that collides but has no sturdy top).
package net.minecraft.world.level.block;

public class WallBlock extends Block {
    public WallBlock(String id, SoundType sound) { super(id, Form.PARTIAL, false, sound); }
}
