package net.zentetra.additions;

import com.alex.test.village.NavGraph;
import com.alex.test.village.NavNode;
import com.alex.test.village.VillageManager;
import com.alex.test.village.VillageManagerRegistry;
import com.alex.test.village.building.Building;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Check: villagers working at a container stand on open floor beside it instead of inside
 * walls.
 *
 * <p>When the picked stand spot is not standable, the spots beside the container (at its
 * level and one below) are tried instead: headroom, a solid floor under it, no fluid. Spots
 * on the navigation graph come first, then the one nearest the villager.</p>
 */
public final class StandSpots {

    private static final Map<Building, ServerLevel> levels = new WeakHashMap<>();

    /**
     * The stand spot for a container: {@code picked} when the check is off or it already is a
     * standable spot, otherwise the open floor beside the container, routable spots first and
     * then the nearest to {@code from}.
     */
    public static BlockPos fix(Building building, BlockPos container, NavGraph graph, BlockPos from, BlockPos picked) {
        if (!Config.on(Config.COOK_FIXES_ON) || container == null) return picked;
        ServerLevel level = level(building);
        if (level == null || !level.isLoaded(container)) return picked;
        if (picked != null && standable(level, picked)) return picked;
        List<BlockPos> options = new ArrayList<>();
        for (int dy = 0; dy >= -1; dy--)
            for (Direction d : Direction.Plane.HORIZONTAL) {
                BlockPos p = container.offset(d.getStepX(), dy, d.getStepZ());
                if (standable(level, p)) options.add(p);
            }
        if (options.isEmpty()) return picked;
        BlockPos near = from != null ? from : container;
        options.sort(Comparator.comparingInt((BlockPos o) -> onMap(graph, o) ? 0 : 1)
                .thenComparingDouble(o -> o.distSqr(near)));
        FixLog.once("Villagers stand on open floor beside chests, not inside walls");
        return options.get(0);
    }

    private static boolean onMap(NavGraph graph, BlockPos p) {
        try {
            NavNode n = graph == null ? null : graph.nodeAt(p.getX(), p.getY(), p.getZ());
            return n != null && n.isRoutable();
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    /** A foot spot a person fits in: air at feet and head, solid ground under foot, dry. */
    static boolean standable(ServerLevel level, BlockPos feet) {
        if (!level.isLoaded(feet)) return false;
        return level.getBlockState(feet).getCollisionShape(level, feet).isEmpty()
                && level.getBlockState(feet.above()).getCollisionShape(level, feet.above()).isEmpty()
                && !level.getBlockState(feet.below()).getCollisionShape(level, feet.below()).isEmpty()
                && level.getFluidState(feet).isEmpty();
    }

    private static ServerLevel level(Building building) {
        ServerLevel l = levels.get(building);
        if (l != null) return l;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return null;
        for (VillageManager m : VillageManagerRegistry.get(server).all())
            if (m.getLevel() != null && m.getBuildings().contains(building)) {
                levels.put(building, m.getLevel());
                return m.getLevel();
            }
        return null;
    }

    private StandSpots() {}
}
