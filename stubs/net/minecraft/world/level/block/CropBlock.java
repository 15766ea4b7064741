// Stand-in for Minecraft: CropBlock (plain: a crop with an age from 0 to its maximum).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * Minecraft's crops grow on random ticks and take bone meal; this stub never changes its age.
 */
public class CropBlock extends Block {
    public static final IntegerProperty AGE = BlockStateProperties.AGE_7;

    private final IntegerProperty age;

    public CropBlock(String id) { this(id, AGE); }
    protected CropBlock(String id, IntegerProperty age) {
        super(id, Form.PASSABLE, false, SoundType.GRASS, age, 0);
        this.age = age;
    }

    public int getMaxAge() { return age.getPossibleValues().stream().mapToInt(Integer::intValue).max().orElse(0); }
    public boolean isMaxAge(BlockState state) { return state.getValue(age) >= getMaxAge(); }
}
