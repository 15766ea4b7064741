// The tests run as the start runs: their classes, and through them the game and the mod, load under the stand-in
// loader that applies the mod's mixins as NeoForge does.
package net.zentetra.additions;

import net.minecraft.server.Main;
import net.neoforged.fml.loading.mixin.MixinClassLoader;
import org.junit.platform.launcher.LauncherSession;
import org.junit.platform.launcher.LauncherSessionListener;

public class MixinSession implements LauncherSessionListener {
    @Override
    public void launcherSessionOpened(LauncherSession session) {
        Main.logToStandardOut();
        Thread.currentThread().setContextClassLoader(MixinClassLoader.get());
    }
}
