/*
 * The mod's constructor: it registers the server-side config, puts the static handlers of Events
 * and Tracker on the game event bus, and runs the feature setup.
 */
package net.zentetra.additions;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.zentetra.additions.client.ClientSetup;

/**
 * ZenteTra Additions entry point: registers the config, the event handlers and the
 * features; client-only pieces run from ClientSetup, which is only called on the client.
 */
@Mod(ZenteTraAdditions.ID)
public final class ZenteTraAdditions {
    public static final String ID = "zentetra_additions";

    public ZenteTraAdditions(IEventBus modBus, ModContainer container) {
        // Server-scoped feature toggles.
        container.registerConfig(ModConfig.Type.SERVER, Config.SPEC);

        // Registering a Class subscribes its static @SubscribeEvent methods.
        NeoForge.EVENT_BUS.register(Events.class);
        NeoForge.EVENT_BUS.register(Tracker.class);

        PremadeTown.register();
        MenuExpanderBridge.registerSales();
        DevPreload.run();

        // Client setup runs only on the physical client, so its classes are never loaded on a
        // dedicated server.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            ClientSetup.init(container);
        }
    }
}
