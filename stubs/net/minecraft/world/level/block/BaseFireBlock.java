// Stand-in for Minecraft: BaseFireBlock (plain: fire, which nothing collides with).
package net.minecraft.world.level.block;

public class BaseFireBlock extends Block {
    public BaseFireBlock(String id) { super(id, Form.REPLACEABLE, false, SoundType.WOOL); }
}
