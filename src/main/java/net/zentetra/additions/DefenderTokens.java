/*
 * Picks out hostile mobs killed by a village's defender villagers and may reward the village owner
 * with a token. Enemies from spawners, eggs, commands and the like, and every child of a splitting
 * mob, get a mark in their persistent data when they appear. The death handler uses that mark to
 * reject farmed kills, then applies a per-village daily cap kept in the in-memory counted map. An
 * owned village then gets a DefenderKillEvent and a one-in-N token roll. A won token is bound to
 * the village and handed to the owner, or queued in the Pending saved data until onLogin delivers
 * it.
 */
package net.zentetra.additions;

import com.alex.test.entity.NpcEntity;
import com.alex.test.entity.mayor.MayorEntity;
import com.alex.test.village.VillageManagerRegistry;
import com.alex.test.village.VillagerVillageLink;
import com.alex.test.village.tokens.VillageTokenBinding;
import com.alex.test.village.villagers.core.Profession;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.MobSplitEvent;
import net.zentetra.additions.api.DefenderKillEvent;

/**
 * When a defender villager of an owned village kills a hostile mob, a DefenderKillEvent is posted and,
 * with a configured chance, the village owner gets a random super rare token bound to that village.
 * Mobs from spawners, eggs, commands and the like don't count.
 */
final class DefenderTokens {

    /** Every super rare token we added. */
    static final String[] TOKENS = {
        // villager NPCs' tokens
        "archer_token", "bard_token", "blacksmith_token", "builder_token",
        "butcher_token", "captain_token", "cleric_token", "cook_token", "druid_token",
        "enchanter_token", "farmer_token", "guard_token", "lumberjack_token",
        "mage_token", "miner_token", "rancher_token", "teacher_token", "tradesman_token",
        // buildings tokens
        "2_bed_house", "4_bed_house", "6_bed_house", "archery_range", "barracks",
        "butchery", "forge", "guard_post", "kitchen", "library", "mage_tower",
        "mine", "ranch", "school", "stall", "storage_room", "tavern", "town_hall", "watchtower"
    };

    // persistent-data key of mobs whose kills don't count
    static final String FARMED = "tta_farmed";
    /**
     * Spawn types whose enemies never earn tokens; any other MobSpawnType, such as NATURAL or
     * EVENT, leaves the mob unmarked so its kill can count.
     */
    private static final Set<MobSpawnType> FARMED_BY = EnumSet.of(MobSpawnType.SPAWNER, MobSpawnType.TRIAL_SPAWNER,
        MobSpawnType.SPAWN_EGG, MobSpawnType.DISPENSER, MobSpawnType.BUCKET,
        MobSpawnType.COMMAND, MobSpawnType.MOB_SUMMONED, MobSpawnType.REINFORCEMENT);

    /** Marks enemies spawned by one of the FARMED_BY means as farmed. */
    static void onSpawn(FinalizeSpawnEvent e) {
        // Only Enemy instances are marked, and the flag sits in persistent data so it stays with
        // the entity for the rest of its life.
        if (e.getEntity() instanceof Enemy && FARMED_BY.contains(e.getSpawnType())) {
            e.getEntity().getPersistentData().putBoolean(FARMED, true);
        }
    }

    /** The children of a splitting mob are marked farmed. */
    static void onSplit(MobSplitEvent e) {
        // Every child is marked whatever the parent's spawn type, so no split-off mob ever counts.
        for (var child : e.getChildren()) child.getPersistentData().putBoolean(FARMED, true);
    }

    /** Marked as farmed, or a vex with an owner. */
    static boolean farmed(net.minecraft.world.entity.Entity e) {
        // A vex with an owner counts as farmed even without the mark, so a summoner's vexes can't
        // be turned into tokens.
        return e.getPersistentData().getBoolean(FARMED) || (e instanceof net.minecraft.world.entity.monster.Vex v && v.getOwner() != null);
    }


    /** Counted kills per village: {day index, kills that day}. */
    private static final java.util.Map<UUID, long[]> counted = new java.util.HashMap<>();

    /**
     * Returns whether this kill may go on to the token roll and uses one slot of the village's
     * daily allowance if it does. Example with a cap of 5: {3, 5} on day 3 returns false, while
     * the first kill on day 4 resets it to {4, 0} and leaves {4, 1}, returning true.
     */
    private static boolean count(ServerLevel level, UUID village, Entity dead) {
        int max = Config.DEFENDER_KILLS_PER_DAY.get();
        // A cap of zero or less, or a victim carrying the "ttchamp" key, returns true without
        // touching the counter.
        if (max <= 0 || dead.getPersistentData().contains("ttchamp")) return true; // no daily cap, or a champion
        long day = com.alex.test.village.VillageDays.dayIndex(level.getDayTime());
        long[] c = counted.computeIfAbsent(village, k -> new long[]{day, 0});
        // A new day index replaces the stored one and clears the count before the cap test.
        if (c[0] != day) { c[0] = day; c[1] = 0; }
        if (c[1] >= max) return false;
        c[1]++;
        return true;
    }

    /** On an enemy's death by a defender villager, notifies listeners and rolls the token chance. */
    static void onDeath(LivingDeathEvent e) {
        // Canceled deaths, non-enemies and client-side levels stop here, before any lookup.
        if (e.isCanceled() || !(e.getEntity() instanceof Enemy)
            || !(e.getEntity().level() instanceof ServerLevel level)) return;
        // only a villager NPC's kill counts, never the mayor's
        if (!(e.getSource().getEntity() instanceof NpcEntity npc) || npc instanceof MayorEntity) return;
        // A null profession is possible and ends the handling, as does any non-defender job.
        Profession job = npc.getProfession();
        if (job == null || !job.isDefender()) return;

        // Without a village link there is no village to credit.
        VillagerVillageLink link = npc.getVillageLink();
        if (link == null) return;

        // Because the test is short-circuited, farmed kills never reach count and never use up the
        // daily cap. Counting happens before the owner check, so kills in an unowned village still
        // consume it.
        if (farmed(e.getEntity()) || !count(level, link.villageId(), e.getEntity()))
            return; // farmed mob, or the village's daily cap is reached

        // The registry may have no manager for this id, in which case claim stays null and
        // handling ends.
        var mgr = VillageManagerRegistry.get(level.getServer()).get(link.villageId());
        var claim = mgr == null ? null : mgr.claim();
        if (claim == null || !claim.hasOwner()) return; // only villages with an owner

        // Captured once and shared by the event, the broadcast and the log line.
        String who = job.displayName(), by = npc.getName().getString(),
               what = e.getEntity().getType().getDescription().getString();

        // tell listeners before the token chance is rolled
        try {
            // A throwing listener is only logged, so one broken listener can't cancel the token
            // roll.
            NeoForge.EVENT_BUS.post(new DefenderKillEvent(level, e.getEntity(), link.villageId(),
                claim.ownerId(), claim.ownerName(), who, by));
        } catch (RuntimeException ex) {
            Log.info("A DefenderKillEvent listener failed: " + ex);
        }

        int oneIn = Config.DEFENDER_TOKEN_ONE_IN.get();
        // Zero or less turns tokens off. Otherwise nextInt(oneIn) must return 0: with 20, one of
        // the values 0 to 19 wins, a 5% chance; with 1 every counted kill wins.
        if (oneIn <= 0 || level.random.nextInt(oneIn) != 0) return;

        // Null when none of the names in TOKENS is registered, and then nothing is given.
        var token = token(level);
        if (token == null) return;
        ItemStack stack = new ItemStack(token);

        // bind the token to this village
        try {
            // A failed or throwing bind is only logged, and the owner still receives the token
            // unbound.
            if (!VillageTokenBinding.bind(stack, mgr))
                Log.info("Defender token couldn't be bound to " + VillageAudience.inName(mgr));
        } catch (RuntimeException | LinkageError ex) {
            Log.info("Defender token couldn't be bound: " + ex);
        }

        // The owner gets a copy because giveOrDrop can empty the stack it is handed, while the
        // announcement and log below still read this stack's hover name.
        give(level.getServer(), claim.ownerId(), stack.copy());
        if (Config.on(Config.DEFENDER_TOKEN_ANNOUNCE)) {
            // A missing or blank owner name gives "A village"; otherwise it reads like "Steve's
            // Guard, Ann".
            String place = claim.ownerName() == null || claim.ownerName().isBlank()
                ? "A village" : claim.ownerName() + "'s";
            // The false argument sends the message to chat rather than the action bar.
            level.getServer().getPlayerList().broadcastSystemMessage(
                Component.literal(place + " " + who + ", " + by + " just obtained a super rare ").withStyle(ChatFormatting.GOLD)
                .append(Component.literal(stack.getHoverName().getString())
                    .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD))
                .append(Component.literal(" from a " + what + "!").withStyle(ChatFormatting.GOLD)), false);
        }
        Log.info("Defender token: " + stack.getHoverName().getString() + " for " + claim.ownerName()
            + " (" + who + " " + by + ", " + what + ")");
    }

    /** A random token among those that are registered, or null if none is. */
    private static net.minecraft.world.item.Item token(ServerLevel level) {
        // The pool is rebuilt on each call from the names under the zentetra namespace, skipping
        // unregistered ones, and each registered token is equally likely.
        var pool = new ArrayList<net.minecraft.world.item.Item>();
        for (String t : TOKENS)
            BuiltInRegistries.ITEM.getOptional(ResourceLocation.fromNamespaceAndPath("zentetra", t)).ifPresent(pool::add);
        return pool.isEmpty() ? null : pool.get(level.random.nextInt(pool.size()));
    }

    /** Hand it to the owner online, else hold it until they join. */
    private static void give(MinecraftServer server, UUID owner, ItemStack stack) {
        ServerPlayer p = server.getPlayerList().getPlayer(owner);
        if (p != null) { giveOrDrop(p, stack); return; }
        // The queued stack goes under the owner's id; setDirty makes sure the change is written
        // when the world saves.
        var d = Pending.get(server);
        d.items.computeIfAbsent(owner, k -> new ArrayList<>()).add(stack);
        d.setDirty();
    }

    static void giveOrDrop(ServerPlayer p, ItemStack stack) {
        // Inventory.add shrinks the stack by what fits, so only the leftover is dropped at the
        // player's feet; a fully stored stack is empty and nothing drops.
        if (!p.getInventory().add(stack) && !stack.isEmpty()) p.drop(stack, false);
    }

    /** Held tokens of the village owners logging on. */
    static void onLogin(ServerPlayer p) {
        // The whole list is removed at once and the data marked dirty, so each queued token is
        // delivered only once.
        var d = Pending.get(p.server);
        var list = d.items.remove(p.getUUID());
        if (list == null || list.isEmpty()) return;
        d.setDirty();
        for (ItemStack s : list) {
            p.sendSystemMessage(Component.literal("While you were away, one of your village's defenders found a super rare ")
                .withStyle(ChatFormatting.GOLD)
                .append(Component.literal(s.getHoverName().getString()).withStyle(ChatFormatting.LIGHT_PURPLE)));
            // Tokens are handed over in the order they were queued, each after its own message.
            giveOrDrop(p, s);
        }
    }

    /** Tokens owed to offline village owners. */
    static final class Pending extends SavedData {
        /**
         * Owner id to the tokens owed to them; lists only grow in give and are taken whole in
         * onLogin.
         */
        final Map<UUID, List<ItemStack>> items = new HashMap<>();

        static Pending get(MinecraftServer s) {
            // Always stored in the overworld's data storage under one name, so every dimension
            // shares the same queue; an existing save is loaded, otherwise a fresh one is made.
            return s.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(Pending::new, Pending::load, null),
                "zentetra_additions_defender_tokens");
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider r) {
            // The map is flattened to one {owner, item} compound per stack, so an owner with three
            // tokens writes three entries.
            ListTag list = new ListTag();
            for (var e : items.entrySet()) for (ItemStack s : e.getValue()) {
                // Empty stacks are left out so no empty item is written.
                if (s.isEmpty()) continue;
                CompoundTag t = new CompoundTag();
                t.putUUID("owner", e.getKey());
                t.put("item", s.save(r));
                list.add(t);
            }
            tag.put("pending", list);
            return tag;
        }

        static Pending load(CompoundTag tag, HolderLookup.Provider r) {
            Pending d = new Pending();
            // Entries are regrouped by owner in saved order; an item that fails to parse is
            // dropped without an error.
            for (Tag t : tag.getList("pending", Tag.TAG_COMPOUND)) {
                CompoundTag c = (CompoundTag) t;
                ItemStack.parse(r, c.getCompound("item")).ifPresent(s ->
                    d.items.computeIfAbsent(c.getUUID("owner"), k -> new ArrayList<>()).add(s));
            }
            return d;
        }
    }

    /**
     * Only static members; never instantiated.
     */
    private DefenderTokens() {}
}
