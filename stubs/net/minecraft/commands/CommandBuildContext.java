// Stand-in for Minecraft: CommandBuildContext (the registries that command arguments look things up in).
package net.minecraft.commands;

import java.util.Optional;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;

public class CommandBuildContext implements HolderLookup.Provider {
    private final HolderLookup.Provider registries;

    public CommandBuildContext(HolderLookup.Provider registries) { this.registries = registries; }

    /**
     * Minecraft's version also takes the enabled feature flags and filters lookups by them; this
     * one passes every lookup straight through.
     */
    public static CommandBuildContext simple(HolderLookup.Provider registries) { return new CommandBuildContext(registries); }

    @Override
    public <T> Optional<HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> registry) {
        return registries.lookup(registry);
    }
}
