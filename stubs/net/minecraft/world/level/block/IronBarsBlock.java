// Stand-in for Minecraft: IronBarsBlock (plain: a connecting barrier that collides but has no sturdy top).
package net.minecraft.world.level.block;

public class IronBarsBlock extends Block {
    public IronBarsBlock(String id, SoundType sound) { super(id, Form.PARTIAL, false, sound); }
}
