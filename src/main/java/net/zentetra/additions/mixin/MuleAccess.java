package net.zentetra.additions.mixin;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.animal.horse.AbstractHorse;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Access to an {@link AbstractHorse}'s inventory container and to
 * {@code createInventory()}.
 */
@Mixin(AbstractHorse.class)
public interface MuleAccess {
    /** The horse's inventory container. */
    @Accessor("inventory")
    SimpleContainer zentetraAdditions$inventory();

    /** Calls the horse's {@code createInventory()}. */
    @Invoker("createInventory")
    void zentetraAdditions$createInventory();
}
