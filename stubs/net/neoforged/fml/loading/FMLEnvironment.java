// Stand-in for NeoForge: FMLEnvironment, the side this run is on (a dedicated server unless set).
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public class FMLEnvironment {
    public static Dist dist = Dist.DEDICATED_SERVER;

    private FMLEnvironment() {}
}
