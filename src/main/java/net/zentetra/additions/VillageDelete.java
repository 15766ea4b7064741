/*
 * Deletes a whole village in timed stages and can later put it back from a backup. ask() stores a
 * four-letter code per caller; confirm() turns a matching, unexpired code into the single running
 * Countdown, which tick() advances once a second and finally hands to delete(). delete() writes
 * the backup folder first and only then strips the village from the registry, the world and the
 * bounty boards, recording its folder in the Gone saved data so onJoin() can catch its entities
 * that load later. restore() reads a backup and queues frames and people into backs, which
 * tickBacks() places as their chunks load, putting the record back between the frames and the
 * people. All of this state lives in static fields shared by the command handlers and tick().
 */
package net.zentetra.additions;

import com.alex.test.entity.NpcEntity;
import com.alex.test.entity.mayor.MayorEntity;
import com.alex.test.entity.visitor.AbstractTravelerEntity;
import com.alex.test.village.VillageManager;
import com.alex.test.village.VillageManagerRegistry;
import com.alex.test.village.claims.ClaimLock;
import com.alex.test.village.claims.VillageClaim;
import com.alex.test.village.raid.RaidManager;
import com.alex.test.village.tokens.VillageTokenBinding;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.zentetra.additions.mixin.VillageRegistryAccess;

/** /village delete: deletes a whole village (record, claim, villagers and visitors, its tokens in frames, its bounties) after writing a backup, and puts it back from such a backup. */
public final class VillageDelete {

	private VillageDelete() {}

	/**
	 * How long a code from ask() stays valid, in milliseconds. confirm() compares the wall-clock
	 * age of the Ask against it, so 60,000 gives one minute.
	 */
	private static final long CODE_MS = 60_000L;
	/**
	 * Number of one-second steps shown before deletion. tick() shows 15 down to 1 and calls
	 * delete() on the step after 1, so the deletion runs about 15 seconds after confirm().
	 */
	private static final int COUNTDOWN = 15;
	/**
	 * Key for every source that isn't a player, such as the console or a command block. All such
	 * sources share one pending code in asks, and tick() skips its player checks for them.
	 */
	private static final UUID CONSOLE = new UUID(0L, 0L);

	/**
	 * A pending request: the village that was shown, the code to type back, and when it was issued
	 * in epoch milliseconds, for the CODE_MS check.
	 */
	private record Ask(UUID village, String code, long at) {}

	/**
	 * State of the one deletion in progress: who started it (source is kept for console replies),
	 * which village, when the next one-second step is due, and how many steps remain.
	 */
	private static final class Countdown {
		UUID by; String byName; UUID village; CommandSourceStack source;
		long nextAt; int left = COUNTDOWN;
	}

	/**
	 * Pending requests keyed by caller UUID. A new ask replaces the caller's old entry. Entries
	 * leave on a successful confirm, on cancel, when confirm finds them expired, or when confirm
	 * finds the village gone.
	 */
	private static final Map<UUID, Ask> asks = new HashMap<>();
	/**
	 * The countdown in progress, or null. ask() and confirm() refuse while it is set, so at most
	 * one deletion runs at a time.
	 */
	private static Countdown running;

	/**
	 * Builds the /village delete tree. The whole subtree needs permission level 3 and the
	 * VILLAGE_DELETE switch. Restore reads the rest of the line as the folder name and suggests
	 * the names from names().
	 */
	static void register(CommandDispatcher<CommandSourceStack> d) {
		d.register(Commands.literal("village")
			.then(Commands.literal("delete")
				.requires(s -> s.hasPermission(3) && Config.on(Config.VILLAGE_DELETE))
				.executes(c -> ask(c.getSource()))
				.then(Commands.literal("confirm")
					.executes(c -> fail(c.getSource(), "Type the code from /village delete after it: /village delete confirm CODE"))
					.then(Commands.argument("code", StringArgumentType.word())
						.executes(c -> confirm(c.getSource(), StringArgumentType.getString(c, "code")))))
				.then(Commands.literal("cancel").executes(c -> cancel(c.getSource())))
				.then(Commands.literal("restore")
					.executes(c -> backups(c.getSource()))
					.then(Commands.argument("backup", StringArgumentType.greedyString())
						.suggests((c, b) -> SharedSuggestionProvider.suggest(names(c.getSource().getServer()), b))
						.executes(c -> restore(c.getSource(), StringArgumentType.getString(c, "backup"))))))
		);
	}

	// --- villages that are only paused ---
	// A village whose Town Hall stops working is paused, not deleted. Operators near it are told so, at most once every ten minutes per village.
	private static final Map<UUID, Long> hinted = new HashMap<>();

	/** Schedules a hint to nearby operators that the village is paused. */
	public static void paused(ServerLevel level, UUID village) {
		// While the feature is switched off, no hint is scheduled.
		if (!Config.on(Config.VILLAGE_DELETE)) return;
		if (running != null && village.equals(running.village)) return; // it is being deleted
		long now = System.currentTimeMillis();
		Long last = hinted.get(village);
		// Ten-minute throttle per village, by wall clock. The time is recorded now, although the
		// hint is only sent later, so a village that wakes up before then still starts its quiet
		// period.
		if (last != null && now - last < 10 * 60_000L) return;
		hinted.put(village, now);
		hints.put(village, level.getServer().getTickCount() + 20); // told a second later
	}

	/**
	 * Server tick at which each village's hint is due. hints() drains it from tick().
	 */
	private static final Map<UUID, Integer> hints = new HashMap<>();

	/**
	 * Sends each due hint once and removes it whether or not anyone is told. The village is
	 * checked again here because during the delay it may have been removed or become active again.
	 */
	private static void hints(MinecraftServer server) {
		if (hints.isEmpty()) return;
		Iterator<Map.Entry<UUID, Integer>> it = hints.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<UUID, Integer> e = it.next();
			if (server.getTickCount() < e.getValue()) continue;
			it.remove();
			VillageManagerRegistry reg = VillageManagerRegistry.get(server);
			VillageManager mgr = reg.get(e.getKey());
			if (mgr == null || mgr.getLevel() == null || !reg.isVillageInactive(e.getKey())) continue; // it woke up meanwhile
			// Operators on its land or within 128 blocks of its bell.
			BlockPos bell = mgr.getBellPos();
			Component msg = gold(VillageAudience.startName(mgr) + " is only paused, not deleted: ")
				.append(grey("its villagers, claim, border and place on the map stay until its Town Hall works again. "))
				.append(button("[Delete it for good]", "/village delete", ClickEvent.Action.SUGGEST_COMMAND,
					"/village delete: stand on its land. It shows what would go and asks first."));
			// Only operators in the village's own level are told: those on its land according to
			// contains(), or those strictly closer than 128 blocks to the bell.
			int told = 0;
			for (ServerPlayer p : mgr.getLevel().players()) {
				if (!p.hasPermissions(3)) continue;
				if (mgr.contains(p.blockPosition()) || (bell != null && p.blockPosition().closerThan(bell, 128))) {
					p.sendSystemMessage(msg); told++;
				}
			}
			// Logged even when told is 0, so the console hears of the pause either way.
			Log.info(VillageAudience.name(mgr) + " is paused, not deleted (its Town Hall is not working). "
				+ "/village delete removes a village for good. Operators told: " + told);
		}
	}

	// --- asking ---

	private static int ask(CommandSourceStack s) {
		ServerLevel level = s.getLevel();
		// The village is looked up from the source's own position, so the caller has to stand on
		// its land. at() also falls back to a containment scan.
		VillageManager mgr = at(level, BlockPos.containing(s.getPosition()));
		if (mgr == null) return fail(s, "You're not standing in a village. Stand on the land of the one to delete (a paused village counts too).");
		// Refusals happen before a code is stored, so a refused ask leaves no Ask behind.
		if (running != null) return fail(s, "A village is being deleted right now. /village delete cancel stops it.");
		if (raid(mgr)) return fail(s, "There's a raid on this village. Wait until it's over.");
		// The code is stored before the warning is printed. Asking again replaces the previous
		// code and restarts the 60 seconds.
		String code = code(level);
		asks.put(id(s), new Ask(mgr.getVillageId(), code, System.currentTimeMillis()));

		boolean paused = VillageManagerRegistry.get(s.getServer()).isVillageInactive(mgr.getVillageId());
		int villagers = mgr.getVillagerIds().size(), buildings = mgr.getBuildings().size();
		BlockPos hall = mgr.getBellPos();
		VillageClaim claim = mgr.claim();
		List<String> online = new ArrayList<>();
		// Players standing on its land in the same level are listed so that the operator sees who
		// would be affected.
		for (ServerPlayer p : s.getServer().getPlayerList().getPlayers())
			if (mgr.getLevel() == p.level() && mgr.contains(p.blockPosition())) online.add(p.getGameProfile().getName());

		line(s, "");
		line(s, red("=====  WARNING: DELETING A VILLAGE  =====").withStyle(ChatFormatting.BOLD));
		// The first 8 characters of the UUID, the same short id that ends the backup folder name.
		line(s, white("Village: ").append(gold(VillageAudience.name(mgr))).append(grey("  (" + mgr.getVillageId().toString().substring(0, 8) + (paused ? ", paused" : "") + ")")));
		line(s, white("Town Hall: ").append(gold(hall == null ? "?" : hall.toShortString())).append(white("   Owner: "))
			.append(claim != null && claim.hasOwner() ? red(claim.ownerName()).withStyle(ChatFormatting.BOLD) : gold("nobody")));
		// For a non-player source, id() is CONSOLE, so this warning shows for every owned village.
		if (claim != null && claim.hasOwner() && !claim.ownerId().equals(id(s)))
			line(s, red("This is " + claim.ownerName() + "'s village, NOT yours. Make sure they know.").withStyle(ChatFormatting.BOLD));
		if (!online.isEmpty()) line(s, white("In it right now: ").append(gold(String.join(", ", online))));
		line(s, red("Deleted: "));
		line(s, white(" - " + count(villagers, "villager") + " with everything they carry, their skills and families, and the Mayor and visitors"));
		line(s, white(" - the claim, its land and border, officers and friends, village rules and settings"));
		line(s, white(" - the registration of " + count(buildings, "building") + ", the beds, and every token of the village hanging in a frame"));
		line(s, white(" - its bounties. Map borders and waypoints go too"));
		line(s, green("Kept: ").append(white("all blocks and chests, animals and golems. Nothing protects them any more: anyone can build and break here.")));
		line(s, white("A backup is written first (needs a moment; the game may freeze for a second or two). An operator can put the village back with /village delete restore, but not while another village is in its place."));
		line(s, red("It deletes the WHOLE village you are standing in, not one building."));
		line(s, white("To go on, stay here and type within 60 seconds: ")
			.append(button("/village delete confirm " + code, "Puts the command in your chat box. Nothing happens until you send it.")));
		line(s, grey("To leave it, do nothing."));
		// Plays only when the source is a player.
		sound(s, 0.6F);
		return 1;
	}

	private static int confirm(CommandSourceStack s, String code) {
		// Looked up by caller, so a source can only confirm its own code. All non-player sources
		// share the CONSOLE key.
		Ask a = asks.get(id(s));
		if (a == null) return fail(s, "Type /village delete first and read what it says.");
		// Expiry is checked only here. An expired Ask stays in asks until its caller confirms,
		// cancels or asks again.
		if (System.currentTimeMillis() - a.at() > CODE_MS) {
			asks.remove(id(s));
			return fail(s, "That code has run out (60 seconds). Type /village delete again.");
		}
		// The typed code is upper-cased first, so "abcd" matches "ABCD".
		if (!a.code().equals(code.toUpperCase(Locale.ROOT))) return fail(s, "That's not the code. Nothing was deleted.");
		VillageManager mgr = VillageManagerRegistry.get(s.getServer()).get(a.village());
		if (mgr == null) { asks.remove(id(s)); return fail(s, "That village is gone already."); }
		// The managers are compared by identity, so standing in a different village at this spot
		// fails as well.
		if (at(s.getLevel(), BlockPos.containing(s.getPosition())) != mgr)
			return fail(s, "You've left " + VillageAudience.inName(mgr) + ". Nothing was deleted.");
		// A refusal for a raid or a running countdown keeps the Ask, so the same code can be tried
		// again until it expires.
		if (raid(mgr)) return fail(s, "There's a raid on this village. Wait until it's over.");
		if (running != null) return fail(s, "A village is being deleted right now. /village delete cancel stops it.");
		// The Ask is used up only after every check passes. Setting nextAt to now makes the first
		// step run on the very next tick.
		asks.remove(id(s));
		Countdown c = new Countdown();
		c.by = id(s); c.byName = s.getTextName(); c.village = a.village(); c.source = s; c.nextAt = System.currentTimeMillis();
		running = c;
		Log.info("Village delete: " + c.byName + " started deleting " + VillageAudience.name(mgr) + " (" + mgr.getVillageId() + ")");
		return 1;
	}

	private static int cancel(CommandSourceStack s) {
		// With nothing running, cancel withdraws the caller's own pending code. While a countdown
		// runs, any source that reaches this command stops it, not only the one that started it.
		if (running == null) {
			if (asks.remove(id(s)) != null) { line(s, green("Cancelled. Nothing was deleted.")); return 1; }
			return fail(s, "No village is being deleted.");
		}
		stop(s.getServer(), s.getTextName() + " cancelled it");
		return 1;
	}

	private static void stop(MinecraftServer server, String why) {
		// running is cleared first, so tick() and later confirms see no countdown.
		Countdown c = running;
		running = null;
		// mgr can be null when the village has vanished. concerned() then still includes the
		// starter and every operator online.
		VillageManager mgr = VillageManagerRegistry.get(server).get(c.village);
		String name = mgr == null ? "the village" : VillageAudience.inName(mgr);
		Component msg = green("Deleting " + name + " was stopped (" + why + "). Nothing was deleted.");
		for (ServerPlayer p : concerned(server, mgr, c)) {
			p.sendSystemMessage(msg);
			// Sending an empty title and subtitle overwrites the countdown text on screen.
			title(p, Component.empty(), Component.empty());
		}
		// A non-player starter is not in concerned(), so it gets the message through its own
		// source.
		if (c.by.equals(CONSOLE)) c.source.sendSystemMessage(msg);
		Log.info("Village delete: stopped (" + why + ")");
	}

	// --- the countdown ---

	static void tick(MinecraftServer server) {
		// Restores and hints advance on every tick, whether or not a deletion is counting down.
		tickBacks(server);
		hints(server);
		if (running == null) return;
		Countdown c = running;
		long now = System.currentTimeMillis();
		// Wall-clock pacing: at most one step per second. nextAt is set from the current time, so
		// a lagging server only stretches the gaps between steps and never runs several at once.
		if (now < c.nextAt) return;
		c.nextAt = now + 1000;

		VillageManager mgr = VillageManagerRegistry.get(server).get(c.village);
		// These checks run again on every step, including the final one just before delete().
		if (mgr == null || mgr.getLevel() == null) { stop(server, "it's gone"); return; }
		if (!c.by.equals(CONSOLE)) {
			ServerPlayer p = server.getPlayerList().getPlayer(c.by);
			if (p == null) { stop(server, c.byName + " left the game"); return; }
			// The starter has to stay on the village's land in its level, and stay an operator,
			// for the whole countdown.
			if (p.level() != mgr.getLevel() || !mgr.contains(p.blockPosition())) { stop(server, c.byName + " left the village"); return; }
			if (!p.hasPermissions(3)) { stop(server, c.byName + " isn't an operator any more"); return; }
		}
		if (raid(mgr)) { stop(server, "a raid has started"); return; }
		// Keep the Town Hall's chunk loaded during the countdown.
		hold(mgr.getLevel(), hall(server, mgr));

		// running is cleared before delete() runs, so the deletion cannot be cancelled or started
		// twice while it works.
		if (c.left <= 0) { running = null; delete(server, mgr, c); return; }

		String name = VillageAudience.inName(mgr);
		for (ServerPlayer p : concerned(server, mgr, c)) {
			// The subtitle names the cancel command only for players who can run it.
			title(p, red("DELETING " + name).withStyle(ChatFormatting.BOLD), gold("in " + c.left + (p.hasPermissions(3) ? "  -  /village delete cancel" : "")));
			// The pitch rises for the last five steps.
			p.playNotifySound(SoundEvents.NOTE_BLOCK_BASS.value(), SoundSource.MASTER, 1.0F, c.left <= 5 ? 1.4F : 0.8F);
		}
		// Titles change on every step, but chat messages go out only at 15, at 10 and at 5 down to
		// 1.
		if (c.left == COUNTDOWN || c.left == 10 || c.left <= 5) {
			// The message is built once. Operators get a copy with a Cancel button appended, so
			// msg itself stays without a button for the others and for the console.
			MutableComponent msg = red(c.byName + " is DELETING " + name + " in " + c.left + (c.left == 1 ? " second" : " seconds") + ". ");
			for (ServerPlayer p : concerned(server, mgr, c))
				p.sendSystemMessage(p.hasPermissions(3)
					? msg.copy().append(button("[Cancel]", "/village delete cancel", ClickEvent.Action.RUN_COMMAND, "Stops it: nothing is deleted.")) : msg);
			if (c.by.equals(CONSOLE)) c.source.sendSystemMessage(msg);
		}
		c.left--;
	}

	// --- the execution ---

	private static void delete(MinecraftServer server, VillageManager mgr, Countdown c) {
		String name = VillageAudience.inName(mgr);
		UUID id = mgr.getVillageId();
		// The audience is worked out before anything is removed, while mgr still reports its land
		// and members.
		List<ServerPlayer> tell = concerned(server, mgr, c);

		for (ServerPlayer p : tell) p.sendSystemMessage(gold("Writing a backup of " + name + "..."));

		// Gather the village's people and its token frames in every dimension.
		List<Entity> people = new ArrayList<>();
		List<ItemFrame> frames = new ArrayList<>();
		UUID hallFrame = VillageManagerRegistry.get(server).getTownHallFrameId(id);
		// Only entities loaded right now are found. Those in unloaded chunks are caught later by
		// onJoin(). Because of the continue, an entity can end up in at most one of the two lists.
		for (ServerLevel level : server.getAllLevels())
			for (Entity e : level.getAllEntities()) {
				if (belongs(e, id)) { people.add(e); continue; }
				if (e instanceof ItemFrame f && (f.getUUID().equals(hallFrame) || bound(f.getItem(), id))) frames.add(f);
			}

		// 1. Backup first. A failed backup deletes nothing.
		Path dir;
		// On failure, running is already null, so the village stays and the operator has to ask
		// and confirm again.
		try { dir = backup(server, mgr, name, c.byName, people, frames, hallFrame); }
		catch (IOException | RuntimeException e) {
			Log.info("Village delete: the backup of " + name + " failed, so nothing was deleted: " + e);
			Component msg = red("The backup failed (" + e.getMessage() + "), so " + name + " was NOT deleted.");
			for (ServerPlayer p : tell) p.sendSystemMessage(msg);
			if (c.by.equals(CONSOLE)) c.source.sendSystemMessage(msg);
			return;
		}

		// 2. Remember that the village is gone, so what of it loads later can be removed.
		Gone gone = Gone.get(server);
		gone.villages.put(id, dir.getFileName().toString());
		if (hallFrame != null) gone.hallFrames.put(hallFrame, id);
		gone.setDirty();

		// 3. Out of ZenteTra.
		VillageManagerRegistry reg = VillageManagerRegistry.get(server);
		ServerLevel level = mgr.getLevel();
		// Through the mixin accessor, every per-village map of the registry drops this id.
		// setDirty() makes the removal part of the next save.
		VillageRegistryAccess ra = (VillageRegistryAccess) reg;
		ra.zentetraAdditions$villages().remove(id);
		ra.zentetraAdditions$townHallFrameVillages().remove(id);
		ra.zentetraAdditions$townHallFrameByVillage().remove(id);
		ra.zentetraAdditions$inactiveVillages().remove(id);
		ra.zentetraAdditions$missingSince().remove(id);
		ra.zentetraAdditions$rememberedMayor().remove(id);
		ra.zentetraAdditions$rememberedVillagers().remove(id);
		ra.zentetraAdditions$townHallLoadGrace().remove(id);
		ra.zentetraAdditions$townHallTokenMissing().remove(id);
		ra.zentetraAdditions$townHallTokenWarned().remove(id);
		ra.zentetraAdditions$townHallTokenGeneration().remove(id);
		reg.setDirty();

		// 4. Let the village tear down what it still runs.
		try { mgr.teardown(); }
		catch (RuntimeException | LinkageError e) { Log.info("Village delete: tearing " + name + " down: " + e); }

		// 5. The people, woken first if they sleep.
		for (Entity e : people) {
			// A sleeping entity is woken first so that it leaves its bed before it is discarded.
			if (e instanceof LivingEntity l && l.isSleeping()) l.stopSleeping();
			e.discard();
		}

		// 6. The tokens: the Town Hall frame is discarded, the other frames lose their token. Their items are in the backup.
		for (ItemFrame f : frames) {
			if (f.getUUID().equals(hallFrame)) f.discard();
			else f.setItem(ItemStack.EMPTY, false);
		}

		// 7. Its bounty board.
		try {
			// Errors from the bounty data are swallowed, and the bounties are not part of the
			// backup.
			Bounties.Data b = Bounties.Data.get(server);
			if (b.boards.remove(id) != null) b.setDirty();
		} catch (RuntimeException | LinkageError e) {}

		// 8. Claims and borders catch up.
		refresh(server, level);

		Log.info("Village delete: " + c.byName + " deleted " + name + " (" + id + "): " + people.size()
			+ " villager(s) and visitors, " + frames.size() + " token frame(s). Backup: " + dir);

		// people.size() includes the Mayor and the visitors, all counted as "villager".
		MutableComponent done = gold(name + " has been deleted").append(white(": " + count(people.size(), "villager")
			+ " (Mayor and visitors included) and " + count(frames.size(), "token") + " removed. Anything in unloaded chunks goes when they load."));
		for (ServerPlayer p : tell) {
			title(p, Component.empty(), Component.empty());
			p.sendSystemMessage(done);
			// Only operators get the backup path and the restore button.
			if (p.hasPermissions(3))
				p.sendSystemMessage(grey("Backup: deleted-villages/" + dir.getFileName() + "  ")
					.append(button("[Put it back]", "/village delete restore " + dir.getFileName(),
						ClickEvent.Action.SUGGEST_COMMAND, "Puts the restore command in your chat box.")));
		}
		if (c.by.equals(CONSOLE)) { c.source.sendSystemMessage(done); c.source.sendSystemMessage(grey("Backup: deleted-villages/" + dir.getFileName())); }
	}

	// --- the backup ---
	// <world>/deleted-villages/<date>_<name>_<id>/:
	//   village.nbt  the ZenteTra record (its saved-data entry, copied verbatim), people (villagers, Mayor, visitors) and frames (with their items)
	//   data/...     the world's saved data of that moment, apart from maps
	//   world/...    the region, entities and poi files the village's land touches
	//   README.txt   how to put it back

	private static Path backup(MinecraftServer server, VillageManager mgr, String name, String by,
							   List<Entity> people, List<ItemFrame> frames, UUID hallFrame) throws IOException {
		// A forced, flushed save of every level, so that the region files and data/ on disk match
		// the world just before the deletion. This is the pause the warning mentions.
		server.saveEverything(true, true, true);

		UUID id = mgr.getVillageId();
		ServerLevel level = mgr.getLevel();
		// Runs of characters other than ASCII letters and digits become one "-", and a leading or
		// trailing "-" is trimmed, so "Oak  Hollow!" becomes "Oak-Hollow". A name with no such
		// characters leaves an empty middle part. The timestamp prefix makes names() sort the
		// newest first.
		String folder = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date()) + "_"
			+ name.replaceAll("[^A-Za-z0-9]+", "-").replaceAll("^-|-$", "") + "_" + id.toString().substring(0, 8);
		Path dir = root(server).resolve(folder);
		Files.createDirectories(dir);

		CompoundTag out = new CompoundTag();

		// the record, copied out of ZenteTra's own saved data
		CompoundTag all = VillageManagerRegistry.get(server).save(new CompoundTag(), server.registryAccess());
		ListTag mine = new ListTag();
		for (Tag t : all.getList("entries", 10))
			if (((CompoundTag) t).hasUUID("uuid") && ((CompoundTag) t).getUUID("uuid").equals(id)) mine.add(t.copy());
		if (mine.size() != 1) throw new IOException("the village isn't in ZenteTra's saved data");
		CompoundTag registry = new CompoundTag();
		// dataVersion is kept next to the single entry, so that restore can feed this tag to
		// VillageManagerRegistry.load as if it were a whole registry save.
		registry.putInt("dataVersion", all.getInt("dataVersion"));
		registry.put("entries", mine);
		out.put("registry", registry);

		out.putUUID("village", id);
		out.putString("name", name);
		out.putString("deletedBy", by);
		out.putLong("deletedAt", System.currentTimeMillis());
		out.putString("dimension", level.dimension().location().toString());
		// A null bell throws here, and delete() treats that as a failed backup.
		out.putLong("bell", mgr.getBellPos().asLong());
		out.putInt("radius", mgr.getGraphChunkRadius());
		out.putInt("villagers", mgr.getVillagerIds().size());

		// Every villager must save; only visitors may be left out.
		ListTag ents = new ListTag();
		for (Entity e : people) {
			// saved() gives null when the entity won't serialise itself this way. A visitor in
			// that state is left out; anyone else aborts the backup.
			CompoundTag t = saved(e);
			if (t != null) ents.add(t);
			else if (!(e instanceof AbstractTravelerEntity))
				throw new IOException("couldn't save " + e.getName().getString());
		}
		out.put("people", ents);

		ListTag fr = new ListTag();
		for (ItemFrame f : frames) {
			CompoundTag t = saved(f);
			// Every token frame has to save, or the backup fails.
			if (t == null) throw new IOException("couldn't save a token frame");
			fr.add(t);
		}
		out.put("frames", fr);

		NbtIo.writeCompressed(out, dir.resolve("village.nbt"));

		// read back what was written before anything depends on it
		CompoundTag check = NbtIo.readCompressed(dir.resolve("village.nbt"), NbtAccounter.unlimitedHeap());
		if (check.getList("people", 10).size() != ents.size() || check.getList("frames", 10).size() != fr.size())
			throw new IOException("the backup file doesn't read back");

		// the world's saved data, apart from maps
		Path data = server.getWorldPath(LevelResource.ROOT).resolve("data");
		if (Files.isDirectory(data)) {
			Files.createDirectories(dir.resolve("data"));
			try (Stream<Path> s = Files.list(data)) {
				for (Path p : (Iterable<Path>) s::iterator) {
					String n = p.getFileName().toString();
					// Only regular .dat files directly in data/ are copied, and files named map_*
					// are skipped.
					if (Files.isRegularFile(p) && n.endsWith(".dat") && !n.startsWith("map_"))
						Files.copy(p, dir.resolve("data").resolve(n), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}

		// the land: every region file (32x32 chunks) its chunks touch
		int[] land = mgr.landChunks();
		BlockPos b = mgr.getBellPos();
		if (land == null || land.length != 4) {
			int r = mgr.getGraphChunkRadius() + 1;
			land = new int[]{ (b.getX() >> 4) - r, (b.getZ() >> 4) - r, (b.getX() >> 4) + r, (b.getZ() >> 4) + r };
		}
		Path dim = DimensionType.getStorageFolder(level.dimension(), server.getWorldPath(LevelResource.ROOT));
		// >> 5 turns chunk coordinates into region coordinates. The example land {2, -7, 10, 1}
		// gives region x 0..0 and z -1..0, so r.0.-1.mca and r.0.0.mca of each kind. Files that
		// don't exist are skipped.
		for (String kind : new String[]{ "region", "entities", "poi" })
			for (int rx = land[0] >> 5; rx <= land[2] >> 5; rx++)
				for (int rz = land[1] >> 5; rz <= land[3] >> 5; rz++) {
					Path f = dim.resolve(kind).resolve("r." + rx + "." + rz + ".mca");
					if (Files.isRegularFile(f)) {
						Files.createDirectories(dir.resolve("world").resolve(kind));
						Files.copy(f, dir.resolve("world").resolve(kind).resolve(f.getFileName().toString()), StandardCopyOption.REPLACE_EXISTING);
					}
				}

		Files.writeString(dir.resolve("README.txt"), String.join(System.lineSeparator(),
			"Backup of a ZenteTra village, made before it was deleted.",
			"",
			"Village:    " + name + " (" + id + ")",
			"Deleted by: " + by + ", " + new Date(),
			"Dimension:  " + level.dimension().location() + ", Town Hall at " + b.toShortString(),
			"",
			"To put the village back, in the game, as an operator:",
			"  /village delete restore " + folder,
			"That restores its record (land, claim, rules, buildings), villagers and tokens from village.nbt (and late/).",
			"Its bounties are not put back.",
			"",
			"If the land itself has to go back too: stop the server, and copy the files in world/region, world/entities and",
			"world/poi over the ones in the world's dimension folder. They cover whole 512x512 block regions, so everything",
			"built in them since then is undone, not only the village. data/ holds the world's saved data of that moment.",
			"Delete this folder once you're sure you don't need it."), StandardCharsets.UTF_8);
		return dir;
	}

	/**
	 * Returns null when the entity does not serialise itself as a passenger. Callers treat null as
	 * "can't be saved".
	 */
	private static CompoundTag saved(Entity e) {
		CompoundTag t = new CompoundTag();
		return e.saveAsPassenger(t) ? t : null;
	}

	// --- entities that load after the deletion ---
	// Villagers and token frames of a deleted village that load later are added to its backup (late/) and removed: the Town Hall frame and the villagers don't join the world, other frames lose their token.
	static void onJoin(EntityJoinLevelEvent e) {
		// Only server levels count, and only item frames and NPCs are looked at.
		if (!(e.getLevel() instanceof ServerLevel level) || level.getServer() == null) return;
		Entity ent = e.getEntity();
		boolean frame = ent instanceof ItemFrame;
		if (!frame && !(ent instanceof NpcEntity)) return;

		Gone gone = Gone.get(level.getServer());
		// A quick exit while no deleted village is on record.
		if (gone.villages.isEmpty()) return;
		if (frame) {
			ItemFrame f = (ItemFrame) ent;
			UUID hallOf = gone.hallFrames.get(f.getUUID()); // THIS frame was the Town Hall token
			// Otherwise the frame belongs to the village its held token is bound to. The Town Hall
			// mapping wins when both apply.
			UUID of = hallOf != null ? hallOf : boundTo(f.getItem());
			String folder = of == null ? null : gone.villages.get(of);
			if (folder == null) return;
			// late() runs before the frame is changed, so the saved NBT still holds the item.
			late(level.getServer(), folder, ent);
			// The Town Hall frame never joins the world. Other frames join but lose their token.
			if (hallOf != null) e.setCanceled(true);
			else f.setItem(ItemStack.EMPTY, false);
		} else {
			// The village is read from the NPC's own link. A cancelled NPC never joins the world.
			UUID of = villageOf(ent);
			String folder = of == null ? null : gone.villages.get(of);
			if (folder == null) return;
			late(level.getServer(), folder, ent);
			e.setCanceled(true);
			Log.info("Village delete: " + ent.getName().getString() + " of a deleted village was removed as it loaded at " + ent.blockPosition().toShortString());
		}
	}

	/** Writes an entity that loaded after the deletion into the late/ folder of its village's backup, so a restore puts it back too. */
	private static void late(MinecraftServer server, String folder, Entity e) {
		// Files are named after the entity UUID, so an entity that loads again overwrites its own
		// file instead of adding another. The boolean tells restore() whether to queue it as a
		// frame.
		try {
			CompoundTag t = saved(e);
			if (t == null) return;
			t.putBoolean("zentetra_additions_frame", e instanceof ItemFrame);
			Path dir = root(server).resolve(folder);
			// If the backup folder has been removed, nothing is written.
			if (!Files.isDirectory(dir)) return;
			Files.createDirectories(dir.resolve("late"));
			NbtIo.writeCompressed(t, dir.resolve("late").resolve(e.getUUID() + ".nbt"));
		} catch (IOException | RuntimeException ex) {
			Log.info("Village delete: couldn't add " + e.getName().getString() + " to its backup: " + ex);
		}
	}

	// --- restoring ---
	// Puts back the village's record, its villagers and its tokens from the backup. Bounties are not put back.

	/** An entity waiting for its chunk's entities to load before it is put back. */
	private static final class Back { ServerLevel level; BlockPos at; CompoundTag nbt; boolean frame; long until; }

	/**
	 * State of the one restore in progress: the queue, who to tell, the counts, the record still
	 * to load, and where frames got their token back.
	 */
	private static final List<Back> backs = new ArrayList<>();
	private static CommandSourceStack backTo;
	private static int backDone, backFailed;
	private static Runnable backRecord;
	private static final List<BlockPos> backFrames = new ArrayList<>(); // the frames that took their token back

	/**
	 * Returns the number of backups listed, or 0 when there are none.
	 */
	private static int backups(CommandSourceStack s) {
		List<String> names = names(s.getServer());
		if (names.isEmpty()) { line(s, white("No village backups.")); return 0; }
		line(s, gold("Backups of deleted villages (click to put the command in your chat box):"));
		for (String n : names)
			line(s, white(" - ").append(button(n, "/village delete restore " + n, ClickEvent.Action.SUGGEST_COMMAND,
				"Restores the village's record, villagers and tokens.")));
		return names.size();
	}

	/**
	 * Lists only folders that hold a village.nbt, newest first by their timestamp prefix, and at
	 * most 50. restore() accepts only names from this list, so an older backup is neither offered
	 * nor accepted. A listing error gives an empty list.
	 */
	private static List<String> names(MinecraftServer server) {
		List<String> out = new ArrayList<>();
		Path dir = root(server);
		if (Files.isDirectory(dir)) try (Stream<Path> l = Files.list(dir)) {
			l.filter(p -> Files.isRegularFile(p.resolve("village.nbt"))).map(p -> p.getFileName().toString())
				.sorted(Comparator.reverseOrder()).limit(50).forEach(out::add);
		} catch (IOException ignored) {}
		return out;
	}

	private static int restore(CommandSourceStack s, String folder) {
		MinecraftServer server = s.getServer();
		if (!names(server).contains(folder)) return fail(s, "No backup called that. /village delete restore lists them.");
		// Only one restore runs at a time. backRecord still being set counts as running.
		if (!backs.isEmpty() || backRecord != null) return fail(s, "A village is being put back right now. Try again in a minute.");
		Path dir = root(server).resolve(folder);
		try {
			CompoundTag in = NbtIo.readCompressed(dir.resolve("village.nbt"), NbtAccounter.unlimitedHeap());

			UUID id = in.getUUID("village");
			VillageManagerRegistry reg = VillageManagerRegistry.get(server);
			// Restoring is refused while the registry still knows the id.
			if (reg.get(id) != null) return fail(s, "That village exists: it doesn't need putting back.");
			ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION,
				ResourceLocation.parse(in.getString("dimension"))));
			if (level == null) return fail(s, "Its dimension (" + in.getString("dimension") + ") doesn't exist any more.");
			BlockPos bell = BlockPos.of(in.getLong("bell"));
			// Uses the bell and radius saved in the backup to refuse a spot that is now taken.
			if (reg.overlapsActiveVillage(level, bell, in.getInt("radius")))
				return fail(s, "Another village is in its place (or too close). It can't come back while that one is there.");

			// Whatever loaded after the deletion (see late()) is read before anything is changed.
			List<CompoundTag> lates = new ArrayList<>();
			if (Files.isDirectory(dir.resolve("late")))
				try (Stream<Path> l = Files.list(dir.resolve("late"))) {
					for (Path p : (Iterable<Path>) l::iterator) lates.add(NbtIo.readCompressed(p, NbtAccounter.unlimitedHeap()));
				}

			// Take the marker off now, so onJoin doesn't remove what is put back.
			Gone gone = Gone.get(server);
			// If a later step throws, the mark has already been removed.
			gone.villages.remove(id);
			gone.hallFrames.values().removeIf(id::equals);
			gone.setDirty();

			// Starts the counters afresh for this restore.
			backTo = s; backFailed = 0; backDone = 0; backFrames.clear();
			// The record goes back once every frame is back.
			backRecord = () -> {
				// The backed-up single-entry registry is loaded into a separate registry, and its
				// pending entries are moved into the live one. refresh() then initialises pending
				// entries for the level.
				VillageManagerRegistry one = VillageManagerRegistry.load(in.getCompound("registry"), server.registryAccess());
				List<Object> pending = ((VillageRegistryAccess) reg).zentetraAdditions$pending();
				VillageRegistryAccess fromLoad = (VillageRegistryAccess) one;
				pending.addAll(fromLoad.zentetraAdditions$pending());
				reg.setDirty();
				refresh(server, level);
				// Let the registry check the frames that took their token back.
				for (BlockPos fp : backFrames)
					reg.onFrameTokenLeaving(level, fp);
				// Only logged: the restore still reports how many entities came back.
				if (reg.get(id) == null)
					Log.info("Village delete: ZenteTra didn't take " + in.getString("name") + " back");
			};
			// Frames first; the people follow them.
			Set<UUID> seen = new LinkedHashSet<>();
			for (Tag t : in.getList("frames", 10)) queue(level, (CompoundTag) t, true, seen);
			List<CompoundTag> folks = new ArrayList<>();
			for (Tag t : in.getList("people", 10)) folks.add((CompoundTag) t);
			// Whatever loaded after the deletion (see late()) comes back too.
			for (CompoundTag t : lates) {
				if (t.getBoolean("zentetra_additions_frame")) queue(level, t, true, seen);
				else folks.add(t);
			}
			for (CompoundTag t : folks) queue(level, t, false, seen);
			int villagers = folks.size();
			Log.info("Village delete: " + s.getTextName() + " is putting " + in.getString("name") + " (" + id + ") back from " + folder
				+ ": " + backs.size() + " villagers and tokens");
			line(s, gold("Putting " + in.getString("name") + " back: " + count(villagers, "villager") + " and "
				+ count(backs.size() - villagers, "token") + ". Give it a moment."));
			return 1;
		} catch (IOException | RuntimeException | LinkageError e) {
			Log.info("Village delete: restoring " + folder + " failed: " + e);
			return fail(s, "Couldn't restore it: " + e.getMessage());
		}
	}

	private static void queue(ServerLevel level, CompoundTag t, boolean frame, Set<UUID> seen) {
		// Each entity UUID is put back once; entries without one are skipped.
		if (!t.hasUUID("UUID") || !seen.add(t.getUUID("UUID"))) return;
		// The saved position (a list of doubles, type 6) decides which chunk must load before the
		// entity is put back.
		ListTag pos = t.getList("Pos", 6);
		Back b = new Back();
		// BlockPos.containing floors each coordinate.
		b.level = level; b.at = BlockPos.containing(pos.getDouble(0), pos.getDouble(1), pos.getDouble(2));
		b.nbt = t; b.frame = frame; b.until = System.currentTimeMillis() + 60_000L;
		backs.add(b);
	}

	private static void tickBacks(MinecraftServer server) {
		// Returns at once when no restore is active.
		if (backs.isEmpty() && backRecord == null) return;
		long now = System.currentTimeMillis();
		// The record waits until no frame is left to put back.
		boolean framesLeft = false;
		for (Back b : backs) if (b.frame) { framesLeft = true; break; }
		// Once no frame is left in the queue, the record runs on a tick of its own and this call
		// ends. People are placed from the next tick on, after the record is back. If the backup
		// holds no frames, the record goes back on the first tick.
		if (!framesLeft && backRecord != null) {
			Runnable r = backRecord; backRecord = null;
			try { r.run(); } catch (RuntimeException | LinkageError e) { Log.info("Village delete: putting the record back: " + e); }
			return;
		}
		Iterator<Back> it = backs.iterator();
		while (it.hasNext()) {
			Back b = it.next();
			if (framesLeft && !b.frame) continue; // people wait for the frames
			if (server.getTickCount() % 20 == 0) hold(b.level, b.at); // keep its chunk loaded
			// Waiting continues until the entities of that chunk are loaded, or until the
			// 60-second deadline runs out.
			if (!b.level.areEntitiesLoaded(ChunkPos.asLong(b.at))) {
				if (now > b.until) { it.remove(); backFailed++; } // gave up waiting; it is still in the backup
				continue;
			}
			// The entry is removed before put() runs, so a put() that throws is counted as failed
			// and not tried again.
			it.remove();
			try { if (put(b)) { backDone++; if (b.frame) backFrames.add(b.at); } else backFailed++; }
			catch (RuntimeException | LinkageError e) { backFailed++; Log.info("Village delete: couldn't put one back: " + e); }
		}
		// Reports once, when both the queue and the record are done. Clearing backTo keeps it from
		// repeating.
		if (backs.isEmpty() && backRecord == null && backTo != null) {
			Component msg = green("The village is back: " + backDone + " villagers and tokens returned"
				+ (backFailed > 0 ? ", " + backFailed + " couldn't be (a missing wall or chunk; they're still in the backup)" : "") + ".");
			Log.info("Village delete: restore finished, " + backDone + " back, " + backFailed + " not");
			// The source may no longer be able to receive messages, so a failure here is ignored.
			try { backTo.sendSystemMessage(msg); } catch (RuntimeException ignored) {}
			backTo = null;
		}
	}

	/** Re-creates one villager or token from its backup, never on top of a live entity with the same UUID. */
	private static boolean put(Back b) {
		UUID id = b.nbt.getUUID("UUID");
		Entity there = b.level.getEntity(id);
		// If a frame with that UUID is already in the world, only its item is put back, and only
		// into an empty frame. A Town Hall frame that was discarded has no live copy, so it is
		// re-created whole below.
		if (b.frame && there instanceof ItemFrame f) {
			ItemStack item = ItemStack.parseOptional(b.level.registryAccess(), b.nbt.getCompound("Item"));
			if (f.getItem().isEmpty()) { f.setItem(item, true); return true; }
			return false; // the frame already holds something
		}
		// Any other live entity with this UUID blocks the re-creation, so there are no duplicates.
		if (there != null) return false; // it exists already
		// Loads the entity and any passengers at the position stored in its NBT. The result is
		// null when the type can't be read.
		Entity e = EntityType.loadEntityRecursive(b.nbt, b.level, x -> x);
		return e != null && b.level.tryAddFreshEntityWithPassengers(e);
	}

	// --- lookups ---

	/** The village at this position: the registry's answer, else the village containing it whose bell is nearest. */
	private static VillageManager at(ServerLevel level, BlockPos pos) {
		VillageManagerRegistry reg = VillageManagerRegistry.get(level.getServer());
		// If the registry finds nothing, every village in the same level with a known bell that
		// contains pos is scanned, and the one with the smallest squared bell distance wins.
		VillageManager v = reg.findVillageAt(level, pos);
		if (v != null) return v;
		VillageManager best = null; double bd = Double.MAX_VALUE;
		for (VillageManager m : reg.all()) {
			if (m.getLevel() == level && m.getBellPos() != null && m.contains(pos)) {
				double d = m.getBellPos().distSqr(pos);
				if (d < bd) { bd = d; best = m; }
			}
		}
		return best;
	}

	/** Which village a loaded entity belongs to ({@code null} if none or unknown). */
	private static UUID villageOf(Entity e) {
		try {
			// The Mayor and traveler types are tested before the general NpcEntity case, each
			// through its own link. Any error counts as "no village".
			if (e instanceof MayorEntity m) return m.getTownHallLink() == null ? null : m.getTownHallLink().villageId();
			if (e instanceof AbstractTravelerEntity t) return t.getVillageId();
			if (!(e instanceof NpcEntity n)) return null;
			return n.getVillageLink() == null ? null : n.getVillageLink().villageId();
		} catch (RuntimeException | LinkageError e2) { return null; }
	}

	private static boolean belongs(Entity e, UUID village) {
		// Needs an NpcEntity, so anything else never counts as one of the village's people.
		return e instanceof NpcEntity && village.equals(villageOf(e));
	}

	private static UUID boundTo(ItemStack s) {
		// Only bound items whose registry namespace is "zentetra" or "zentetra_professions"
		// count. An unreadable binding gives null.
		if (s.isEmpty() || !VillageTokenBinding.isBound(s)) return null;
		if (!"zentetra".equals(BuiltInRegistries.ITEM.getKey(s.getItem()).getNamespace())
			&& !"zentetra_professions".equals(BuiltInRegistries.ITEM.getKey(s.getItem()).getNamespace())) return null;
		VillageTokenBinding b = VillageTokenBinding.read(s);
		return b == null ? null : b.townHallId();
	}

	private static boolean bound(ItemStack s, UUID village) {
		return village.equals(boundTo(s));
	}

	private static boolean raid(VillageManager mgr) {
		// Any raid stage other than IDLE or WARNING blocks deletion. Errors count as no raid.
		try { return mgr.raids() != null && mgr.raids().stage() != RaidManager.Stage.IDLE
				&& mgr.raids().stage() != RaidManager.Stage.WARNING; }
		catch (RuntimeException | LinkageError e) { return false; }
	}

	private static BlockPos hall(MinecraftServer server, VillageManager mgr) {
		try {
			// Prefers the Town Hall frame's position and falls back to the bell. The result can
			// still be null, and hold() ignores null.
			UUID f = VillageManagerRegistry.get(server).getTownHallFrameId(mgr.getVillageId());
			BlockPos p = f == null ? null : mgr.getTownHallFramePos(f);
			if (p != null) return p;
		} catch (RuntimeException | LinkageError ignored) {}
		return mgr.getBellPos();
	}

	/** Keeps the chunks around a position loaded for a while. */
	private static void hold(ServerLevel level, BlockPos at) {
		// Adds a region ticket of radius 2 around the chunk at that position. Callers renew it
		// every second.
		if (at != null) level.getChunkSource().addRegionTicket(TicketType.PORTAL, new ChunkPos(at), 2, at);
	}

	/** Lets the registry, the claims and the players' borders catch up. */
	private static void refresh(MinecraftServer server, ServerLevel level) {
		VillageManagerRegistry reg = VillageManagerRegistry.get(server);
		// A failure to initialise pending entries is logged, and the claims and borders are
		// refreshed anyway.
		try { ((VillageRegistryAccess) reg).zentetraAdditions$initializePending(level); }
		catch (RuntimeException | LinkageError e) { Log.info("Village delete: " + e); }
		ClaimLock.markDirty();
		for (ServerPlayer p : level.players())
			try { reg.sendCurrentBoundsTo(p); } catch (RuntimeException | LinkageError ignored) {}
	}

	/** Who gets the broadcasts: who started it, every operator online, players on the village's land and its members. */
	private static List<ServerPlayer> concerned(MinecraftServer server, VillageManager mgr, Countdown c) {
		// The LinkedHashSet drops duplicates and keeps the order in which players were added.
		// Members are added even when they are elsewhere.
		Set<ServerPlayer> out = new LinkedHashSet<>();
		for (ServerPlayer p : server.getPlayerList().getPlayers()) {
			boolean mine = p.getUUID().equals(c.by);
			boolean inside = mgr != null && mgr.getLevel() == p.level() && mgr.contains(p.blockPosition());
			if (mine || p.hasPermissions(3) || inside) out.add(p);
		}
		if (mgr != null)
			for (ServerPlayer p : VillageAudience.members(server, mgr)) out.add(p);
		return new ArrayList<>(out);
	}

	// --- helpers ---

	private static void title(ServerPlayer p, Component title, Component sub) {
		// Fade in 0, stay 30, fade out 5 ticks. Steps come every 20 ticks, so the title stays on
		// screen between them. The subtitle is sent before the title so that it shows together
		// with it.
		p.connection.send(new ClientboundSetTitlesAnimationPacket(0, 30, 5));
		p.connection.send(new ClientboundSetSubtitleTextPacket(sub));
		p.connection.send(new ClientboundSetTitleTextPacket(title));
	}

	private static void sound(CommandSourceStack s, float pitch) {
		if (s.getEntity() instanceof ServerPlayer p)
			p.playNotifySound(SoundEvents.NOTE_BLOCK_BASS.value(), SoundSource.MASTER, 1.0F, pitch);
	}

	private static Path root(MinecraftServer server) {
		return server.getWorldPath(LevelResource.ROOT).resolve("deleted-villages").normalize();
	}

	private static String code(ServerLevel level) {
		// 24 letters in 4 positions give 331,776 possible codes, drawn from the level's random
		// source.
		String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ";
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < 4; i++) b.append(letters.charAt(level.getRandom().nextInt(letters.length())));
		return b.toString();
	}

	private static UUID id(CommandSourceStack s) {
		return s.getEntity() instanceof ServerPlayer p ? p.getUUID() : CONSOLE;
	}

	private static String count(int n, String what) {
		// count(1, "villager") gives "1 villager", and count(0, "villager") gives "0 villagers".
		return n + " " + what + (n == 1 ? "" : "s");
	}

	private static int fail(CommandSourceStack s, String why) {
		s.sendFailure(Component.literal(why));
		// Returns 0, so the command reports no result.
		return 0;
	}

	private static void line(CommandSourceStack s, String t) {
		s.sendSystemMessage(Component.literal(t));
	}

	private static void line(CommandSourceStack s, Component t) {
		s.sendSystemMessage(t);
	}

	private static MutableComponent red(String t) { return Component.literal(t).withStyle(ChatFormatting.RED); }

	private static MutableComponent gold(String t) { return Component.literal(t).withStyle(ChatFormatting.GOLD); }

	private static MutableComponent white(String t) { return Component.literal(t).withStyle(ChatFormatting.WHITE); }

	private static MutableComponent grey(String t) { return Component.literal(t).withStyle(ChatFormatting.GRAY); }

	private static MutableComponent green(String t) { return Component.literal(t).withStyle(ChatFormatting.GREEN); }

	private static MutableComponent button(String command, String hover) {
		// The visible text is the command itself.
		return button(command, command, ClickEvent.Action.SUGGEST_COMMAND, hover);
	}

	private static MutableComponent button(String text, String command, ClickEvent.Action action, String hover) {
		// Aqua and underlined, with the click action and the hover text given.
		return Component.literal(text).withStyle((UnaryOperator<Style>) st -> st
			.withColor(ChatFormatting.AQUA).withUnderlined(true)
			.withClickEvent(new ClickEvent(action, command))
			.withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal(hover))));
	}

	// --- the memory of what is gone ---

	/** Kept in the Overworld's data: the backup folder of each deleted village, and its Town Hall frame's UUID. */
	static final class Gone extends SavedData {
		final Map<UUID, String> villages = new HashMap<>();
		final Map<UUID, UUID> hallFrames = new HashMap<>();

		static Gone get(MinecraftServer s) {
			// Kept in the Overworld's data storage under a fixed name, so there is one copy per
			// world that is loaded or created on first use.
			return s.overworld().getDataStorage().computeIfAbsent(
				new SavedData.Factory<>(Gone::new, Gone::load, null), "zentetra_additions_deleted");
		}

		static Gone load(CompoundTag tag, HolderLookup.Provider p) {
			Gone g = new Gone();
			// Each entry maps a village to its folder. The optional frame field rebuilds the
			// reverse map from frame to village.
			for (Tag t : tag.getList("villages", 10)) {
				CompoundTag c = (CompoundTag) t;
				g.villages.put(c.getUUID("id"), c.getString("folder"));
				if (c.hasUUID("frame")) g.hallFrames.put(c.getUUID("frame"), c.getUUID("id"));
			}
			return g;
		}

		@Override
		public CompoundTag save(CompoundTag tag, HolderLookup.Provider p) {
			ListTag l = new ListTag();
			// One entry per village. Each Town Hall frame is written into the entry of its
			// village, and a frame whose village has no entry isn't written.
			for (Map.Entry<UUID, String> e : villages.entrySet()) {
				CompoundTag c = new CompoundTag();
				c.putUUID("id", e.getKey());
				c.putString("folder", e.getValue());
				for (Map.Entry<UUID, UUID> f : hallFrames.entrySet())
					if (f.getValue().equals(e.getKey())) c.putUUID("frame", f.getKey());
				l.add(c);
			}
			tag.put("villages", l);
			return tag;
		}
	}
}
