// Stand-in for NeoForge: MobSplitEvent, a mob (a slime) split into children.
package net.neoforged.neoforge.event.entity.living;

import java.util.List;

import net.minecraft.world.entity.Mob;
import net.neoforged.bus.api.Event;

public class MobSplitEvent extends Event {
    private final List<Mob> children;

    public MobSplitEvent(List<Mob> children) {
        this.children = children;
    }

    public List<Mob> getChildren() {
        return children;
    }
}
