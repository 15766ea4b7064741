// Stand-in for Minecraft: ChiseledBookShelfBlock (plain: facing and six slot-occupied flags).
package net.minecraft.world.level.block;

import java.util.List;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class ChiseledBookShelfBlock extends HorizontalDirectionalBlock {
    public static final List<BooleanProperty> SLOT_OCCUPIED_PROPERTIES = List.of(
            BooleanProperty.create("slot_0_occupied"), BooleanProperty.create("slot_1_occupied"),
            BooleanProperty.create("slot_2_occupied"), BooleanProperty.create("slot_3_occupied"),
            BooleanProperty.create("slot_4_occupied"), BooleanProperty.create("slot_5_occupied"));

    /**
     * Minecraft's shelf takes books into the clicked slot; this stub has no interaction, only a
     * default state.
     */
    public ChiseledBookShelfBlock(String id) {
        super(id, Form.FULL, true, SoundType.WOOD, FACING, Direction.NORTH,
                SLOT_OCCUPIED_PROPERTIES.get(0), false, SLOT_OCCUPIED_PROPERTIES.get(1), false,
                SLOT_OCCUPIED_PROPERTIES.get(2), false, SLOT_OCCUPIED_PROPERTIES.get(3), false,
                SLOT_OCCUPIED_PROPERTIES.get(4), false, SLOT_OCCUPIED_PROPERTIES.get(5), false);
    }
}
