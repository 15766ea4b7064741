/*
 * Spawns cats around players inside large enough villages at a configurable interval. When the
 * global switch is on, one pass makes one placement attempt per eligible player: pick a random
 * surface spot near the player, require it to lie within the village, and spawn a naturally
 * finalized cat unless the area already holds as many cats as the cap allows. Several players in
 * the same village each get their own attempt.
 */
package net.zentetra.additions;

import com.alex.test.village.VillageManager;
import com.alex.test.village.VillageManagerRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.animal.Cat;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

/**
 * Village cats: in villages over a size, cats occasionally spawn a short way from players inside the
 * village, up to a cap on cats nearby. Config-gated and switchable per village.
 */
final class VillageCats {

  private static int ticks;

  static void tick(MinecraftServer server) {
    if (!Config.on(Config.CATS_ON)) return;
    // The counter advances only while the feature is on, and resets after each pass, which runs
    // once every CATS_SECONDS seconds at 20 ticks a second.
    if (++ticks < Config.CATS_SECONDS.get() * 20) return;
    ticks = 0;
    var registry = VillageManagerRegistry.get(server);
    for (var p : server.getPlayerList().getPlayers()) {
      if (p.isSpectator()) continue;
      ServerLevel level = p.serverLevel();
      // Respects the doMobSpawning game rule of the player's own level.
      if (!level.getGameRules().getBoolean(GameRules.RULE_DOMOBSPAWNING)) continue;
      VillageManager mgr = registry.findVillageAt(level, p.blockPosition());
      if (mgr == null) continue;
      if (mgr.getVillagers().size() < Config.CATS_MIN_VILLAGERS.get()) continue;

      // Per-village switch (default ON).
      if (!MenuExpanderBridge.villageBool(mgr, "additions.cats", true)) continue;

      var rand = level.random;
      // Each axis offset is 8 to 32 blocks from the player, with a random sign, so a cat never
      // spawns within 8 blocks on both axes.
      int dx = (8 + rand.nextInt(25)) * (rand.nextBoolean() ? 1 : -1);
      int dz = (8 + rand.nextInt(25)) * (rand.nextBoolean() ? 1 : -1);
      int x = p.getBlockX() + dx, z = p.getBlockZ() + dz;
      // Skips positions in chunks that are not loaded, rather than loading them.
      if (!level.hasChunkAt(new BlockPos(x, 0, z))) continue;
      // Takes the surface height ignoring leaves, so the cat lands on the ground under trees.
      BlockPos at = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, new BlockPos(x, 0, z));
      if (!mgr.contains(at)) continue;                        // stays inside the village bounds
      if (!SpawnPlacements.isSpawnPositionOk(EntityType.CAT, level, at)) continue;

      // The cap is the per-village "additions.cats_max" setting, never above the global cap.
      int cap = Math.min(Config.CATS_MAX.get(), MenuExpanderBridge.villageInt(mgr, "additions.cats_max", Config.CATS_MAX.get()));
      // Counts cats in a 97×17×97 box around the spawn spot: the one-block box grown by 48
      // sideways and 8 up and down.
      int near = level.getEntitiesOfClass(Cat.class, new AABB(at).inflate(48, 8, 48)).size();
      if (near >= cap) continue;                              // enough cats nearby

      Cat cat = EntityType.CAT.create(level);
      if (cat == null) continue;
      // Centres the cat on the block with a random facing.
      cat.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, rand.nextFloat() * 360f, 0);
      cat.finalizeSpawn(level, level.getCurrentDifficultyAt(at),
        MobSpawnType.NATURAL, null);
      // Adds the cat, along with any passengers finalizeSpawn gave it.
      level.addFreshEntityWithPassengers(cat);
    }
  }

  private VillageCats() {}
}
