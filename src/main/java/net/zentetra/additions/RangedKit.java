/*
 * Every tenth call, tick walks each village's living adult Archers, Mages and Clerics. It re-kits
 * each one at most once per 600 game ticks and tries a melee swing on every pass. kit fills or
 * upgrades the four armour slots from the pack, then village storage, then a Blacksmith's leather.
 * It then returns armour and swords they may not keep and secures one stone or wooden backup
 * sword. melee decides from the arrow count and the cornered and lowMana maps whether the NPC
 * can't shoot, then hits the nearest hostile within reach. All per-NPC timers are static maps
 * keyed by NPC id and shared by every village and level.
 */
package net.zentetra.additions;

import com.alex.test.entity.NpcEntity;
import com.alex.test.entity.inventory.InventoryManager;
import com.alex.test.village.VillageManager;
import com.alex.test.village.VillageManagerRegistry;
import com.alex.test.village.VillagerModel;
import com.alex.test.village.brain.VillagerDiary;
import com.alex.test.village.tokens.VillageItemOwnership;
import com.alex.test.village.villagers.core.Profession;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.phys.AABB;

/**
 * Archers, Mages and Clerics get light armour (leather for all, chain also for Archers) and a backup
 * wooden or stone sword, which they swing at nearby hostile mobs when they can't shoot.
 *
 * Armour they may not wear and swords better than stone go back to village storage with putAsIs.
 * When nothing fits an empty slot, a Blacksmith can make a leather piece from village leather.
 */
public final class RangedKit {

    /**
     * The order matters: index k here also picks LEATHER[k] and LEATHER_COST[k] for that slot.
     */
    private static final EquipmentSlot[] SLOTS =
            {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
    /** Leather pieces, in the order of SLOTS. */
    private static final Item[] LEATHER = {Items.LEATHER_HELMET, Items.LEATHER_CHESTPLATE,
            Items.LEATHER_LEGGINGS, Items.LEATHER_BOOTS};

    /**
     * Game time at which each NPC is next due for kit; a missing entry means due now.
     */
    private static final Map<UUID, Long> nextKit = new HashMap<>();
    /**
     * Earliest game time of each NPC's next sword hit, set to 13 ticks after a hit.
     */
    private static final Map<UUID, Long> nextSwing = new HashMap<>();
    /** Game time a Mage last ran low on mana; it uses its sword for 100 ticks after that. */
    static final Map<UUID, Long> lowMana = new HashMap<>();
    /** Archers cornered until the given game time use their sword instead of shooting. */
    private static final Map<UUID, Long> cornered = new HashMap<>();

    /**
     * The Archer stays cornered through the tick equal to until, since melee compares with >= now.
     */
    static void cornered(NpcEntity npc, long until) { cornered.put(npc.getNpcId(), until); }

    /**
     * Counts every call to tick, including calls made while the feature is off.
     */
    private static int ticks;

    static void tick(MinecraftServer server) {
        // With the counter at 9 this call makes it 10 and the pass runs; calls 11 to 19 return
        // early.
        if (++ticks % 10 != 0 || !Config.on(Config.RANGED_KIT_ON)) return;
        for (VillageManager mgr : VillageManagerRegistry.get(server).all()) {
            ServerLevel level = mgr.getLevel();
            if (level == null) continue;
            long now = level.getGameTime();
            for (VillagerModel m : mgr.getVillagers()) {
                NpcEntity npc = m.puppet();
                // A null puppet means no entity to equip; dead NPCs and babies are skipped too.
                if (npc == null || !npc.isAlive() || npc.isBaby()) continue;
                Profession p = npc.getProfession();
                if (p != Profession.ARCHER && p != Profession.MAGE && p != Profession.CLERIC) continue;
                try {
                    Long due = nextKit.get(m.npcId);
                    // The timer is set before kit runs, so a kit that throws still waits 600 ticks
                    // before retrying. Example: first seen at 1000, kit runs and is next due at
                    // 1600.
                    if (due == null || now >= due) {
                        nextKit.put(m.npcId, now + 600);
                        kit(level, mgr, npc);
                    }
                    // melee runs every pass, but passes are 10 ticks apart and the cooldown is 13.
                    // So hits land at t, t+20, t+40, because t+10 is still inside the cooldown.
                    melee(level, npc, p, now);
                } catch (RuntimeException | LinkageError e) {
                    // one Villager failing must not stop the rest
                }
            }
        }
    }

    /**
     * Unlike tick, this does not check that the NPC is alive or adult.
     */
    public static boolean ranged(NpcEntity npc) {
        Profession p = npc.getProfession();
        return Config.on(Config.RANGED_KIT_ON)
                && (p == Profession.ARCHER || p == Profession.MAGE || p == Profession.CLERIC);
    }

    /** Whether a stack is one of the leather armour pieces. */
    public static boolean isLeather(ItemStack s) {
        // Only the four vanilla leather items in LEATHER match, not other materials allowedArmour
        // accepts.
        for (Item i : LEATHER) if (s.is(i)) return true;
        return false;
    }

    /**
     * Runs armour first, then the pack clean-up, then the backup sword. made limits smithing to
     * one leather piece per call, so an NPC with four empty slots and no other armour gains one
     * piece every 600 ticks.
     */
    private static void kit(ServerLevel level, VillageManager mgr, NpcEntity npc) {
        InventoryManager inv = npc.getInventory();
        boolean made = false;

        // Armour, slot by slot.
        for (int k = 0; k < SLOTS.length; k++) {
            ItemStack worn = npc.getItemBySlot(SLOTS[k]);
            if (!worn.isEmpty() && !allowedArmour(npc, worn)) {
                // Hand back armour they may not wear; it stays on only if there's nowhere to put it.
                ItemStack left = VillageStock.putAsIs(level, mgr, worn.copy());
                // putAsIs returns what storage could not take. The slot is cleared when storage
                // took it all or the pack took the rest.
                if (left.isEmpty() || inv.addItem(left)) npc.setItemSlot(SLOTS[k], ItemStack.EMPTY);
                // Re-read so the branches below see either the emptied slot or the piece that had
                // to stay on.
                worn = npc.getItemBySlot(SLOTS[k]);
            }
            // slot is a fresh local per loop pass so the lambdas below can capture it.
            EquipmentSlot slot = SLOTS[k];
            if (!worn.isEmpty()) {
                // An Archer upgrades a worn piece to chain when one can be had.
                if (npc.getProfession() == Profession.ARCHER && !chainLike(worn)) {
                    Predicate<ItemStack> better =
                            c -> fits(c, slot) && allowedArmour(npc, c) && chainLike(c);
                    // Pack first, then storage, both filtered by slot, allowance and chainLike.
                    ItemStack up = takeFromPack(inv, better);
                    if (up.isEmpty()) up = VillageStock.takeGear(level, mgr, better);
                    if (!up.isEmpty()) {
                        // The old piece goes into the pack, else to storage, else on the ground.
                        ItemStack old = worn.copy();
                        npc.setItemSlot(slot, up);
                        // The slot already holds the new piece, so the old one must leave by pack,
                        // storage or ground; it is never simply discarded.
                        if (!inv.addItem(old)) {
                            ItemStack left = VillageStock.putAsIs(level, mgr, old);
                            if (!left.isEmpty()) npc.spawnAtLocation(left);
                        }
                        diary(mgr, npc, "swapped its " + old.getHoverName().getString() + " for "
                                + up.getHoverName().getString());
                    }
                }
                // A filled slot never reaches the fill steps below.
                continue;
            }
            // Empty slot: an Archer looks for chain first, then any allowed piece from the pack or storage.
            Predicate<ItemStack> any = c -> fits(c, slot) && allowedArmour(npc, c);
            // chain narrows any, so an Archer's chain pick still has to fit the slot and be
            // allowed.
            Predicate<ItemStack> chain = c -> any.test(c) && chainLike(c);
            ItemStack piece = ItemStack.EMPTY;
            if (npc.getProfession() == Profession.ARCHER) {
                piece = takeFromPack(inv, chain);
                if (piece.isEmpty()) piece = VillageStock.takeGear(level, mgr, chain);
            }
            // Mages and Clerics start here; an Archer gets here only when no chain-like piece was
            // found.
            if (piece.isEmpty()) piece = takeFromPack(inv, any);
            if (piece.isEmpty()) piece = VillageStock.takeGear(level, mgr, any);
            // Failing that, the Blacksmith makes at most one leather piece per pass.
            if (piece.isEmpty() && !made) {
                // k selects both the item and its leather cost inside smithLeather.
                piece = smithLeather(level, mgr, k, npc);
                made = !piece.isEmpty();
            }
            if (!piece.isEmpty()) {
                npc.setItemSlot(SLOTS[k], piece);
                diary(mgr, npc, "put on " + piece.getHoverName().getString());
            }
        }

        // Carried armour they may not wear goes back to storage.
        for (int i = 0; i < inv.getSlots().length; i++) {
            ItemStack st = inv.getSlot(i);
            if (st == null || st.isEmpty() || !(st.getItem() instanceof ArmorItem) || allowedArmour(npc, st)) continue;
            ItemStack back = st.copy();
            inv.reduceSlot(i, st.getCount());
            ItemStack left = VillageStock.putAsIs(level, mgr, back);
            if (!left.isEmpty()) inv.addItem(left);
        }

        // So do swords other than stone and wooden ones.
        for (int i = 0; i < inv.getSlots().length; i++) {
            ItemStack st = inv.getSlot(i);
            if (st == null || st.isEmpty() || !(st.getItem() instanceof SwordItem)
                    || st.is(Items.STONE_SWORD) || st.is(Items.WOODEN_SWORD)) continue;
            ItemStack back = st.copy();
            inv.reduceSlot(i, st.getCount());
            ItemStack left = VillageStock.putAsIs(level, mgr, back);
            if (!left.isEmpty()) inv.addItem(left);
        }

        // Backup sword: a stone one is kept as it is.
        int have = sword(inv);
        if (have >= 0 && inv.getSlot(have).is(Items.STONE_SWORD)) return;

        if (have >= 0) {
            // Carrying a wooden one: swap it for stone if one can be taken or forged.
            ItemStack up = VillageStock.takeGear(level, mgr, Items.STONE_SWORD);
            // forgeStone, not forge, so the wooden sword is replaced only by stone and never by
            // another wooden one.
            if (up.isEmpty()) up = forgeStone(level, mgr, npc);
            if (up.isEmpty()) return;
            ItemStack old = inv.getSlot(have).copy();
            // The wooden sword leaves first so a full pack has room for the stone one.
            inv.reduceSlot(have, old.getCount());
            if (!inv.addItem(up)) {
                // No room for the stone one: keep the wooden one and hand the stone one back.
                inv.addItem(old);
                // The stone sword came from storage or was just made, so it goes back there, or
                // onto the ground.
                ItemStack back = VillageStock.putAsIs(level, mgr, up);
                if (!back.isEmpty()) npc.spawnAtLocation(back);
                return;
            }
            // The old wooden sword goes to storage; anything storage rejects returns to the pack,
            // or onto the ground.
            ItemStack left = VillageStock.putAsIs(level, mgr, old);
            if (!left.isEmpty() && !inv.addItem(left)) npc.spawnAtLocation(left);
            diary(mgr, npc, "swapped its wooden sword for a stone one");
            return;
        }

        // With no usable sword: storage stone, then storage wooden, then forge.
        ItemStack s = VillageStock.takeGear(level, mgr, Items.STONE_SWORD);
        if (s.isEmpty()) s = VillageStock.takeGear(level, mgr, Items.WOODEN_SWORD);
        if (s.isEmpty()) s = forge(level, mgr, npc);
        if (s.isEmpty()) return;
        if (!inv.addItem(s)) {
            ItemStack back = VillageStock.putAsIs(level, mgr, s);
            if (!back.isEmpty()) npc.spawnAtLocation(back);
            return;
        }
        // Cleric entries read "to defend itself", Mage entries mention mana and Archer entries
        // arrows.
        diary(mgr, npc, "took a " + s.getHoverName().getString() + (npc.getProfession() == Profession.CLERIC
                ? " to defend itself" : " in case its " + (npc.getProfession() == Profession.MAGE ? "mana"
                : "arrows") + " run out"));
    }

    /**
     * A stone sword, only when there is a Blacksmith and the village has a stick and two stone;
     * otherwise nothing.
     */
    private static ItemStack forgeStone(ServerLevel level, VillageManager mgr, NpcEntity forWhom) {
        // Babies count as a Blacksmith here and in forge, while smithLeather requires an adult.
        boolean smith = false;
        for (VillagerModel m : mgr.getVillagers()) {
            NpcEntity n = m.puppet();
            if (n != null && n.isAlive() && n.getProfession() == Profession.BLACKSMITH) { smith = true; break; }
        }
        // The stone count adds all three kinds, so one cobblestone and one blackstone make two.
        // The casts give the lambdas their Predicate<Item> target type.
        if (!smith
                || VillageStock.count(level, mgr, (Predicate<Item>) i -> i == Items.STICK) < 1
                || VillageStock.count(level, mgr,
                (Predicate<Item>) i -> i == Items.COBBLESTONE || i == Items.COBBLED_DEEPSLATE || i == Items.BLACKSTONE) < 2) {
            return ItemStack.EMPTY;
        }
        return forge(level, mgr, forWhom);
    }

    /**
     * Makes a sword: stone with a Blacksmith, a stick and two stone; else wooden from a stick and two
     * planks; with neither, a wooden one anyway.
     */
    private static ItemStack forge(ServerLevel level, VillageManager mgr, NpcEntity forWhom) {
        // The first living Blacksmith in the villager list is the maker, and sound and diary come
        // from it.
        NpcEntity smith = null;
        for (VillagerModel m : mgr.getVillagers()) {
            NpcEntity n = m.puppet();
            if (n != null && n.isAlive() && n.getProfession() == Profession.BLACKSMITH) { smith = n; break; }
        }
        Predicate<Item> stone = i -> i == Items.COBBLESTONE || i == Items.COBBLED_DEEPSLATE
                || i == Items.BLACKSTONE;
        // A stack is built only to test the PLANKS tag, so any plank item counts.
        Predicate<Item> planks = i -> new ItemStack(i).is(ItemTags.PLANKS);

        Item made = null;
        // A stick is needed for either sword. Stone also needs a smith and two stone; otherwise
        // wood needs two planks. Example: one stick, three cobblestone, no smith and two planks
        // give a wooden sword costing one stick and two planks.
        if (VillageStock.count(level, mgr, (Predicate<Item>) i -> i == Items.STICK) >= 1) {
            if (smith != null && VillageStock.count(level, mgr, stone) >= 2) made = Items.STONE_SWORD;
            else if (VillageStock.count(level, mgr, planks) >= 2) made = Items.WOODEN_SWORD;
        }
        // Materials are taken only when a recipe was met; the fallback wooden sword costs nothing.
        if (made != null) {
            VillageStock.take(level, mgr, (Predicate<Item>) i -> i == Items.STICK, 1);
            VillageStock.take(level, mgr, made == Items.STONE_SWORD ? stone : planks, 2);
        } else {
            // No materials: a wooden sword all the same.
            made = Items.WOODEN_SWORD;
        }

        ItemStack sword = VillageItemOwnership.produce(new ItemStack(made), mgr);
        String who = forWhom.getName().getString() + " (" + forWhom.getProfession().displayName() + ")";
        // Without a Blacksmith a sword still appears, with no sound, swing or diary entry.
        if (smith != null) {
            level.playSound(null, smith.blockPosition(),
                    SoundEvents.ANVIL_USE, SoundSource.NEUTRAL, 0.5f, 1.2f);
            smith.swing(InteractionHand.MAIN_HAND);
            diary(mgr, smith, "made a " + sword.getHoverName().getString() + " for " + who
                    + " (Archers and Mages get stone at most)");
        }
        return sword;
    }

    // Leather per piece (helm, chest, legs, boots).
    private static final int[] LEATHER_COST = {5, 8, 7, 4};

    /** A leather piece for slot {@code k}, made by a Blacksmith from village leather above the configured reserve. */
    private static ItemStack smithLeather(ServerLevel level, VillageManager mgr, int k, NpcEntity forWhom) {
        // This switch is separate from RANGED_KIT_ON, so armour kitting can run without leather
        // smithing.
        if (!Config.on(Config.RANGED_SMITH_LEATHER)) return ItemStack.EMPTY;
        NpcEntity smith = null;
        for (VillagerModel m : mgr.getVillagers()) {
            NpcEntity n = m.puppet();
            if (n != null && n.isAlive() && !n.isBaby() && n.getProfession() == Profession.BLACKSMITH) {
                smith = n;
                break;
            }
        }
        // No leather is counted or taken unless VillageStock reports storage loaded.
        if (smith == null || !VillageStock.loaded(level, mgr)) return ItemStack.EMPTY;
        int cost = LEATHER_COST[k];
        // The reserve must remain after paying. Example: 20 leather, a chestplate costing 8 and a
        // reserve of 10 leaves 12, so it is made; a reserve of 13 refuses it.
        if (VillageStock.count(level, mgr, (Predicate<Item>) i -> i == Items.LEATHER) - cost
                < Config.RANGED_LEATHER_RESERVE.get().intValue()) {
            return ItemStack.EMPTY;
        }
        ItemStack paid = VillageStock.take(level, mgr, Items.LEATHER, cost);
        // take can return fewer than asked even after the count check; that partial amount goes
        // back to storage or is dropped near the smith.
        if (paid.getCount() < cost) {
            // Not enough after all: hand back what was taken.
            if (!paid.isEmpty()) VillageStock.putOrDrop(level, mgr, paid, smith);
            return ItemStack.EMPTY;
        }
        ItemStack piece = VillageItemOwnership.produce(new ItemStack(LEATHER[k]), mgr);
        level.playSound(null, smith.blockPosition(),
                SoundEvents.ARMOR_EQUIP_LEATHER.value(), SoundSource.NEUTRAL, 0.8f, 1.0f);
        smith.swing(InteractionHand.MAIN_HAND);
        diary(mgr, smith, "made " + piece.getHoverName().getString() + " from " + cost + " leather for "
                + forWhom.getName().getString() + " (" + forWhom.getProfession().displayName() + ")");
        FixLog.once("Blacksmiths make leather armour for Archers, Mages and Clerics");
        return piece;
    }

    private static boolean fits(ItemStack st, EquipmentSlot slot) {
        // True only for an ArmorItem whose own equipment slot is this slot.
        return st.getItem() instanceof ArmorItem a && a.getEquipmentSlot() == slot;
    }

    /** Vanilla chainmail, or a non-vanilla material with more defence than leather in that slot. */
    private static boolean chainLike(ItemStack st) {
        if (!(st.getItem() instanceof ArmorItem a)) return false;
        // A material with no registry key yields null and is treated as non-vanilla below.
        ResourceLocation key = a.getMaterial().unwrapKey().map(k -> k.location()).orElse(null);
        // Vanilla materials are judged by name alone, so vanilla iron or diamond are never
        // chain-like.
        if (key != null && key.getNamespace().equals("minecraft")) return key.getPath().equals("chainmail");
        // Defence is compared per armour type. Example: a non-vanilla chestplate with defence 4
        // beats leather's 3 and counts.
        return a.getDefense() > ArmorMaterials.LEATHER.value().getDefense(a.getType());
    }

    /**
     * Whether this NPC may wear the piece: vanilla leather for all, vanilla chainmail for Archers too.
     * Other materials qualify with no toughness and no more defence than leather (chain for Archers).
     */
    public static boolean allowedArmour(NpcEntity npc, ItemStack st) {
        // Empty stacks and non-armour items are never allowed.
        if (st.isEmpty() || !(st.getItem() instanceof ArmorItem a)) return false;
        boolean archer = npc.getProfession() == Profession.ARCHER;
        ResourceLocation key = a.getMaterial().unwrapKey().map(k -> k.location()).orElse(null);
        // For vanilla materials, iron, gold, diamond and the rest are refused for everyone.
        if (key != null && key.getNamespace().equals("minecraft")) {
            if (key.getPath().equals("leather")) return true;
            return archer && key.getPath().equals("chainmail");
        }
        Holder<ArmorMaterial> limit = archer ? ArmorMaterials.CHAIN : ArmorMaterials.LEATHER;
        // Example: a non-vanilla chestplate with defence 5 and toughness 0 is allowed for an
        // Archer (chain chest is 5) but not for a Mage (leather chest is 3). Any toughness above
        // zero refuses it.
        return a.getToughness() <= 0 && a.getDefense() <= limit.value().getDefense(a.getType());
    }

    /** Takes one matching usable item out of the pack, or nothing. */
    private static ItemStack takeFromPack(InventoryManager inv, Predicate<ItemStack> what) {
        for (int i = 0; i < inv.getSlots().length; i++) {
            ItemStack st = inv.getSlot(i);
            // The first matching usable slot in index order wins.
            if (st != null && !st.isEmpty() && what.test(st) && inv.mayUse(st)) {
                // The single copy is taken before reducing the slot, which may empty the stack
                // there.
                ItemStack one = st.copyWithCount(1);
                inv.reduceSlot(i, 1);
                return one;
            }
        }
        return ItemStack.EMPTY;
    }

    /** Takes one of the given item out of the pack, or nothing. */
    private static ItemStack takeFromPack(InventoryManager inv, Item item) {
        // Same first-match rule as the predicate form, for one exact item.
        for (int i = 0; i < inv.getSlots().length; i++) {
            ItemStack st = inv.getSlot(i);
            if (st != null && st.is(item) && inv.mayUse(st)) {
                ItemStack one = st.copyWithCount(1);
                inv.reduceSlot(i, 1);
                return one;
            }
        }
        return ItemStack.EMPTY;
    }

    /** Pack slot of the backup sword: stone if carried, else wooden, else -1. */
    private static int sword(InventoryManager inv) {
        int best = -1;
        for (int i = 0; i < inv.getSlots().length; i++) {
            ItemStack st = inv.getSlot(i);
            if (st == null || st.isEmpty() || !inv.mayUse(st)) continue;
            // A stone sword wins as soon as it is seen; otherwise the last wooden one seen is
            // kept. Example: wooden in slots 2 and 7 gives 7; wooden in 2 and stone in 5 gives 5.
            if (st.is(Items.STONE_SWORD)) return i;
            if (st.is(Items.WOODEN_SWORD)) best = i;
        }
        return best;
    }

    /**
     * Swings the backup sword at the nearest visible hostile mob close by when the NPC can't shoot:
     * always for a Cleric, for an Archer with no arrows or while cornered, and for a Mage within 100
     * ticks of running low on mana.
     */
    private static void melee(ServerLevel level, NpcEntity npc, Profession p, long now) {
        // tick passes only three professions, so the last branch covers Mages. Example: low mana
        // recorded at 500 still counts at 590, since 500 >= 490, but not at 601.
        boolean cantShoot = p == Profession.CLERIC
                || (p == Profession.ARCHER
                ? arrows(npc) == 0 || cornered.getOrDefault(npc.getNpcId(), -1L) >= now
                : lowMana.getOrDefault(npc.getNpcId(), -1L) >= now - 100);
        if (!cantShoot) return;
        Long next = nextSwing.get(npc.getNpcId());
        // Cooldown check; a missing entry means the NPC may swing now.
        if (next != null && now < next) return;
        InventoryManager inv = npc.getInventory();
        int slot = sword(inv);
        // No usable sword means no swing, even when an enemy is near.
        if (slot < 0) return;
        LivingEntity enemy = null;
        // The search box is the NPC's block grown by 4, but only mobs closer than 3.2 blocks
        // (10.24 squared) are taken.
        double best = 3.2 * 3.2;
        // Hostile mobs; neutral ones only while angry.
        for (Mob m : level.getEntitiesOfClass(
                Mob.class,
                new AABB(npc.blockPosition()).inflate(4),
                e -> e instanceof Enemy && e.isAlive()
                        && (!(e instanceof NeutralMob n) || n.isAngry()))) {
            double d = m.distanceToSqr(npc);
            // The closest mob in line of sight wins; a nearer one behind a wall is skipped.
            if (d < best && npc.hasLineOfSight(m)) { best = d; enemy = m; }
        }
        if (enemy == null) return;
        ItemStack st = inv.getSlot(slot);
        boolean stone = st.is(Items.STONE_SWORD);
        npc.getLookControl().setLookAt(enemy, 30, 30);
        npc.swing(InteractionHand.MAIN_HAND);
        // A stone sword deals 5 and a wooden one 4, as a mob attack by the NPC.
        enemy.hurt(npc.damageSources().mobAttack(npc), stone ? 5f : 4f);
        nextSwing.put(npc.getNpcId(), now + 13);
        // Each hit costs one durability. When damage reaches the maximum the sword is removed and
        // the break sound plays.
        st.setDamageValue(st.getDamageValue() + 1);
        if (st.getDamageValue() >= st.getMaxDamage()) {
            inv.reduceSlot(slot, 1);
            npc.playSound(SoundEvents.ITEM_BREAK, 0.8f, 1.0f);
        }
        FixLog.once("Archers and Mages use their backup sword when they can't shoot");
    }

    /** Arrows in the pack and the off-hand. */
    private static int arrows(NpcEntity npc) {
        // Counts normal, tipped and spectral arrows in every pack slot plus the off-hand; the main
        // hand is not counted.
        InventoryManager inv = npc.getInventory();
        int n = 0;
        for (int i = 0; i < inv.getSlots().length; i++) {
            ItemStack st = inv.getSlot(i);
            if (st != null && (st.is(Items.ARROW) || st.is(Items.TIPPED_ARROW) || st.is(Items.SPECTRAL_ARROW))) {
                n += st.getCount();
            }
        }
        ItemStack off = npc.getItemBySlot(EquipmentSlot.OFFHAND);
        if (off.is(Items.ARROW) || off.is(Items.TIPPED_ARROW) || off.is(Items.SPECTRAL_ARROW)) n += off.getCount();
        return n;
    }

    /**
     * Looks the model up by NPC id and prefixes a timestamp from the server level. Any failure is
     * swallowed so diary trouble never stops kitting or fighting.
     */
    private static void diary(VillageManager mgr, NpcEntity npc, String what) {
        try {
            VillagerModel m = mgr.getModel(npc.getNpcId());
            if (m != null && npc.level() instanceof ServerLevel sl) {
                m.brain().diary().log(VillagerDiary.ts(sl) + " " + what);
            }
        } catch (RuntimeException | LinkageError e) {
            /* the diary is best-effort */
        }
    }

    private RangedKit() {}
}
