/*
 * Announces raid stage changes for each village to its players: tick polls every village's raid
 * manager once per 20 server ticks and compares its stage with the one remembered in last. A
 * change into CAMP calls camp and a change into ASSAULT calls warn, each at most once until the
 * village returns to IDLE. Both build their recipients with audience, locate the raid with where
 * and turn that position into a per-player phrase with direction. warn may also voice the alarm
 * through guardName and play the horn.
 */
package net.zentetra.additions;

import com.alex.test.village.VillageManager;
import com.alex.test.village.VillageManagerRegistry;
import com.alex.test.village.VillagerModel;
import com.alex.test.village.raid.RaidManager;
import com.alex.test.village.villagers.core.Profession;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Raid warning: tracks each village's raid stage and tells the village's audience when raiders make camp
 * ({@code CAMP}) and when they attack ({@code ASSAULT}).
 *
 * <p>The assault message is either a named guard crying out, e.g.
 * <em>{@code Guard <name>: "Raiders to the north! Everyone inside!"  (<village>)}</em>, or a plain "Raid warning" line.
 * A layered horn plays for the warned players when enabled.</p>
 */
final class RaidWarning {
	/**
	 * Last stage seen per village id; a missing entry means the village has not been polled yet.
	 */
	private static final Map<UUID, RaidManager.Stage> last = new HashMap<>();
	private static final RandomSource RNG = RandomSource.create();
	/**
	 * Counts calls to tick while raid warnings are enabled; it is reset to 0 whenever a poll runs.
	 */
	private static int ticks;

	/** Cries a guard adds after the direction callout; one is picked at random. */
	private static final String[] CRIES =
			{"To arms!", "Defend the village!", "Everyone inside!", "Ready your weapons!"};

	private RaidWarning() {}

	/** Runs once every 20 ticks. Two phases: the camp forms ({@code CAMP}) → heads-up; the raiders attack
	 * ({@code ASSAULT}) → the full alarm. Back at {@code IDLE} both phases may fire again. */
	static void tick(MinecraftServer server) {
		// Because of short-circuiting, the counter only advances while the feature is on, so a
		// poll happens on every 20th enabled call.
		if (!Config.on(Config.RAID_ON) || ++ticks < 20) return;
		ticks = 0;
		for (VillageManager mgr : VillageManagerRegistry.get(server).all()) {
			RaidManager raid = mgr.raids();
			if (raid == null) continue; // no raid manager for this village
			RaidManager.Stage now = raid.stage();
			// put both stores the current stage and returns the previous one, so the comparison
			// below always sees the stage from the prior poll.
			RaidManager.Stage before = last.put(mgr.getVillageId(), now);
			// A village already in CAMP or ASSAULT when first seen stays silent: on later polls
			// before equals now, so neither transition check passes until the stage changes.
			if (before == null) continue; // first sighting of this village — record, never announce
			UUID id = mgr.getVillageId();
			// Returning to IDLE clears both once-only flags, re-arming the camp and assault
			// announcements for the next raid.
			if (now == RaidManager.Stage.IDLE) {
				campTold.remove(id);
				cried.remove(id);
				continue;
			}
			// campTold.add returns false if the id is already present, so a stage sequence such as
			// CAMP to ASSAULT to CAMP announces the camp only once per raid.
			if (now == RaidManager.Stage.CAMP && before != RaidManager.Stage.CAMP && campTold.add(id)) camp(server, mgr, raid);
			if (now == RaidManager.Stage.ASSAULT && before != RaidManager.Stage.ASSAULT && cried.add(id)) warn(server, mgr, raid);
		}
	}

	/**
	 * Village ids whose camp message has been sent since their last IDLE; cried plays the same
	 * role for the assault alarm.
	 */
	private static final Set<UUID> campTold = new HashSet<>();
	private static final Set<UUID> cried = new HashSet<>();

	/** Heads-up stage: raiders have set up camp near the village — chat line only, no horn. */
	private static void camp(MinecraftServer server, VillageManager mgr, RaidManager raid) {
		List<ServerPlayer> people = audience(server, mgr);
		// The urgentAway call comes before the empty-audience check, so it runs even when nobody
		// in the audience is online.
		VillageAudience.urgentAway(server, mgr, "Raiders have made camp near the village. They'll attack soon.");
		if (people.isEmpty()) return; // none of the audience is on — no phantom line
		BlockPos at = where(mgr, raid);
		for (ServerPlayer p : people) {
			// Each player gets their own direction, since the bearing and distance depend on where
			// they stand.
			String dir = at == null ? null : direction(p.position(), Vec3.atCenterOf(at), p.level() == mgr.getLevel());
			p.sendSystemMessage(Component.literal("Raid camp spotted: ").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD)
					.append(Component.literal("raiders have made camp" + (dir == null ? " near " : " " + dir + ", near ")
							+ VillageAudience.inName(mgr) + ". They'll attack soon.").withStyle(s -> s.withColor(ChatFormatting.YELLOW).withBold(false))));
		}
	}

	private static void warn(MinecraftServer server, VillageManager mgr, RaidManager raid) {
		List<ServerPlayer> people = audience(server, mgr);
		VillageAudience.urgentAway(server, mgr, "Raiders are attacking the village!");
		if (people.isEmpty()) return; // none of the audience is on — no phantom line
		BlockPos at = where(mgr, raid);
		// The guard name is looked up once and shared by every recipient, while the cry is picked
		// per player on the next lines.
		String guard = Config.RAID_ROLEPLAY.get() ? guardName(mgr) : null;
		for (ServerPlayer p : people) {
			String dir = at == null ? null : direction(p.position(), Vec3.atCenterOf(at), p.level() == mgr.getLevel());
			Component msg;
			if (guard != null) { // a guard cries out, in the voice of a named guard
				// Without a direction the cry becomes "Raiders are coming! …"; with one it reads,
				// for example, "Raiders to the east, 40 blocks away! To arms!".
				String said = "Raiders " + (dir == null ? "are coming" : dir) + "! " + CRIES[RNG.nextInt(CRIES.length)];
				msg = Component.literal(guard + ": ").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD)
						.append(Component.literal("\"" + said + "\"").withStyle(s -> s.withColor(ChatFormatting.WHITE).withBold(false)))
						.append(Component.literal("  (" + VillageAudience.name(mgr) + ")").withStyle(s -> s.withColor(ChatFormatting.DARK_GRAY).withBold(false)));
			} else { // straight heads-up — no guard name, bold red
				msg = Component.literal("Raid warning: ").withStyle(ChatFormatting.RED, ChatFormatting.BOLD)
						.append(Component.literal("raiders are attacking " + VillageAudience.inName(mgr) + (dir == null ? "." : ", " + dir + "."))
								.withStyle(s -> s.withColor(ChatFormatting.YELLOW).withBold(false)));
			}
			p.sendSystemMessage(msg);
			if (Config.RAID_HORN.get()) horn(p);
		}
	}

	/** The horn, layered for depth — the same {@link SoundEvents#RAID_HORN raid_horn} played several times, each a touch
	 * lower, so it sounds louder than a single blare. The number of layers comes from the config. */
	private static void horn(ServerPlayer p) {
		int layers = Config.RAID_HORN_LAYERS.get();
		// Each layer drops the pitch by 0.04, so with 3 layers the pitches are 1.0, 0.96 and 0.92;
		// with 0 or fewer layers nothing plays.
		for (int i = 0; i < layers; i++)
			p.playNotifySound(SoundEvents.RAID_HORN.value(), SoundSource.MASTER, 1.0f, 1.0f - i * 0.04f);
	}

	/** Who needs the warning: the village's usual audience ({@link VillageAudience#here}) — plus, if the configured
	 * radius is above 0, anyone in the same level within that radius of the village's bell. */
	private static List<ServerPlayer> audience(MinecraftServer server, VillageManager mgr) {
		// Copying into a new list lets the radius pass append to it, and contains keeps a player
		// from being added twice.
		ArrayList<ServerPlayer> out = new ArrayList<>(VillageAudience.here(server, mgr));
		int radius = Config.RAID_HORN_RADIUS.get();
		ServerLevel level = mgr.getLevel();
		if (radius > 0 && level != null && mgr.getBellPos() != null) {
			Vec3 bell = Vec3.atCenterOf(mgr.getBellPos());
			for (ServerPlayer p : server.getPlayerList().getPlayers())
				if (!out.contains(p) && p.level() == level && p.position().distanceToSqr(bell) <= (double) radius * radius)
					out.add(p);
		}
		return out;
	}

	/** Where to report the raid from — the raid manager's {@code camp} position, read by reflection, else the centroid
	 * of the raiders within 160 blocks of the bell, else {@code null} (no direction in the message). */
	private static BlockPos where(VillageManager mgr, RaidManager raid) {
		try {
			Field f = RaidManager.class.getDeclaredField("camp");
			f.setAccessible(true);
			// A null field value fails the instanceof test, so a raid with no camp set falls
			// through to the centroid search.
			if (f.get(raid) instanceof BlockPos camp) return camp;
		} catch (ReflectiveOperationException | RuntimeException e) {
			// field not there or not readable — fall back to the raiders' centroid below
		}
		ServerLevel level = mgr.getLevel();
		if (level == null) return null;
		BlockPos bell = mgr.getBellPos();
		if (bell == null) return null; // no bell → nothing to search around
		List<Entity> raiders = new ArrayList<>();
		// The box is the bell's block grown by 160 in every direction, filtered by the raid
		// manager's isRaider test.
		for (Entity e : level.getEntities((Entity) null, new AABB(bell).inflate(160),
				raid::isRaider))
			raiders.add(e);
		if (raiders.isEmpty()) return null; // no raider near the village — yet
		double x = 0, y = 0, z = 0;
		for (Entity e : raiders) { x += e.getX(); y += e.getY(); z += e.getZ(); }
		// The centroid is the average position; raiders at x=10 and x=30 give x=20, rounded down
		// to a block by containing.
		return BlockPos.containing(x / raiders.size(), y / raiders.size(), z / raiders.size());
	}

	/** A compass phrase for where the raid is from the player's position: {@code "to the north-east, 120 blocks away"}, or
	 * {@code "right here"} when it's under 8 blocks away, or {@code "at the village"} when the player is in another level
	 * (no comparable direction). Game coords: {@code +z} = south, {@code +x} = east. */
	static String direction(Vec3 from, Vec3 to, boolean sameLevel) {
		if (!sameLevel) return "at the village";
		double dx = to.x - from.x, dz = to.z - from.z;
		// Only horizontal distance counts; the y difference is ignored.
		int dist = (int) Math.round(Math.sqrt(dx * dx + dz * dz));
		if (dist < 8) return "right here";
		String[] names = {"south", "south-west", "west", "north-west", "north", "north-east", "east", "south-east"};
		// atan2(-dx, dz) measures degrees from south, increasing toward west. Due east (dx=100,
		// dz=0) gives -90°, so i is -2, which wraps to index 6, "east". Due north gives ±180°, so
		// i is ±4, which maps to index 4.
		int i = (int) Math.round(Math.toDegrees(Math.atan2(-dx, dz)) / 45.0); // north (-z) → 180° → index 4 ("north")
		// i always lies between -4 and 4, and the double modulo maps negative values onto 0 to 7.
		return "to the " + names[((i % 8) + 8) % 8] + ", " + dist + " blocks away";
	}

	/** The first named guard, captain or archer of the village — {@code "Guard <name>"} / {@code "Captain <name>"} —
	 * or {@code "A guard"} when there is none. */
	private static String guardName(VillageManager mgr) {
		for (VillagerModel model : mgr.getVillagers()) {
			Profession job = VillageAudience.job(model);
			// Only guards, captains and archers with a non-blank name qualify; the first in
			// getVillagers order wins.
			if (job == null || (job != Profession.GUARD && job != Profession.CAPTAIN && job != Profession.ARCHER)
					|| model.name() == null || model.name().isBlank()) continue;
			// Archers get the "Guard " prefix as well; only captains are titled differently.
			return (job == Profession.CAPTAIN ? "Captain " : "Guard ") + model.name();
		}
		return "A guard";
	}
}
