/*
 * Installs the starter town from the mod jar into a new Premade Town world. aboutToStart() runs
 * before the world is used: it checks the overworld generator, skips worlds whose root already has
 * the marker file, copies the zip entries into the world folder, writes the marker and sets
 * installedNow. started() runs later, on the same start, reads that flag once, and sets spawn,
 * difficulty and the mob-spawning rule. register() must be called for either handler to run.
 */
package net.zentetra.additions;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.flat.FlatLayerInfo;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

import org.slf4j.Logger;

/**
 * Premade Town: unpacks the saved starter town from the jar into a world.
 *
 * <p>Runs only when the overworld is a flat world with a one-block calcite layer, and only once per
 * world folder (a marker file records it). On the first start after unpacking, the spawn is set at
 * the town, difficulty becomes peaceful and mob spawning is turned off.
 */
public final class PremadeTown {

    /**
     * Mod id, written into the marker file's text.
     */
    public static final String MODID = "zentetra_additions";
    private static final Logger LOG = LogUtils.getLogger();
    /**
     * Marker file in the world root; as long as it exists, the town is never unpacked again into
     * that folder.
     */
    private static final String DONE = "premade_town_installed.txt";

    /** Set when the unpack just ran, read when the server starts, so the settings change once. */
    private static boolean installedNow;

    static void register() { NeoForge.EVENT_BUS.register(PremadeTown.class); }

    /** A flat overworld with a one-block calcite layer is the Premade Town world type. */
    private static boolean isPremadeTown(MinecraftServer server) {
        try {
            // The overworld's level stem from the registry; get gives null if there is none, which
            // counts as not Premade Town.
            LevelStem entry = server.registryAccess()
                    .registryOrThrow(Registries.LEVEL_STEM)
                    .get(LevelStem.OVERWORLD);
            if (entry != null && entry.generator() instanceof FlatLevelSource flat) {
                for (FlatLayerInfo layer : flat.settings().getLayersInfo()) {
                    // Any calcite layer exactly one block thick qualifies: layers of bedrock 1 and
                    // calcite 1 pass, a calcite layer 3 thick does not.
                    if (layer.getBlockState().is(Blocks.CALCITE) && layer.getHeight() == 1) return true;
                }
                return false;
            }
            return false;
        } catch (RuntimeException e) {
            // Any failure while reading the generator is logged and treated as a normal world, so
            // nothing is unpacked.
            LOG.warn("Premade Town: couldn't read the world type: {}", e.toString());
            return false;
        }
    }

    /** Unpack before the server starts using the world. */
    @SubscribeEvent
    public static void aboutToStart(ServerAboutToStartEvent e) {
        // Cleared on every start, so started() only acts after an unpack that happened during this
        // start.
        installedNow = false;
        MinecraftServer server = e.getServer();
        if (!isPremadeTown(server)) return;

        // normalize(): zip entry names must not escape the root.
        Path root = server.getWorldPath(LevelResource.ROOT).normalize();
        // The marker check comes before opening the zip, so worlds already set up skip all the
        // work.
        if (Files.exists(root.resolve(DONE))) return;   // already unpacked into this world

        try (InputStream in = PremadeTown.class.getResourceAsStream("/premade_town/PremadeTown.zip")) {
            // A missing resource is logged and no marker is written, so the next start tries
            // again.
            if (in == null) { LOG.error("Premade Town: the saved town is missing from the jar"); return; }
            int files = 0;
            try (ZipInputStream zip = new ZipInputStream(in)) {
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    // Entries may sit inside the save folder itself; accept either layout.
                    String name = entry.getName().replace('\\', '/');
                    // Removes one leading save-folder name, so "PublicTown/region/r.0.0.mca" and
                    // "region/r.0.0.mca" both land in the world's region folder.
                    if (name.startsWith("PublicTown/")) name = name.substring("PublicTown/".length());
                    // Skips level.dat and everything that begins with that name, plus
                    // session.lock, so the new world keeps its own settings and lock.
                    if (name.isEmpty() || name.startsWith("level.dat") || name.equals("session.lock")) continue;

                    // After normalizing, an entry such as "../other/file" resolves outside root
                    // and the check below rejects it.
                    Path out = root.resolve(name).normalize();
                    if (!out.startsWith(root)) continue;   // zip slip: refuse anything escaping the world root

                    if (entry.isDirectory()) Files.createDirectories(out);
                    else {
                        // Parent folders are made for every file, since an archive need not list
                        // its directory entries.
                        Files.createDirectories(out.getParent());
                        // Copies only the bytes of the current entry, because the zip stream ends
                        // at each entry's end; existing files are overwritten.
                        Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
                        files++;
                    }
                }
            }
            // The marker is written only after every entry has been copied; an IOException before
            // this leaves no marker, so the next start unpacks again over any files already
            // copied.
            Files.writeString(root.resolve(DONE),
                    "The Premade Town was unpacked into this world by " + MODID + "\n");
            installedNow = true;
            LOG.info("Premade Town: unpacked {} files into {}", files, root);
        } catch (IOException ex) {
            LOG.error("Premade Town: couldn't unpack the saved town", ex);
        }
    }

    /** After the first start of a freshly unpacked town: spawn point, peaceful, no mob spawning. */
    @SubscribeEvent
    public static void started(ServerStartedEvent e) {
        // The flag is cleared first, so these settings change once per unpack and later starts
        // leave them as the players set them.
        if (!installedNow) return;
        installedNow = false;

        MinecraftServer server = e.getServer();
        ServerLevel level = server.overworld();

        // Spawn goes to a fixed block position, with an angle of 0.
        level.setDefaultSpawnPos(new BlockPos(0, 65, -5), 0f);
        server.setDifficulty(Difficulty.PEACEFUL, true);
        // The server is passed in so that the change to the mob-spawning rule is applied through
        // it.
        level.getGameRules().getRule(GameRules.RULE_DOMOBSPAWNING).set(false, server);
    }
}
