// The start's world (stand-in dedicated server, not a Minecraft class): a small village built through the host
// stand-in's constructors, as the host would have left it, with its villagers, ranch animals and an operator player,
// on stone under grass, and the walk graph the host's scan leaves (stairs cut round the Mine's shaft, doors in it); and a
// second small village some way off, with a tavern, owned by a player who is offline; and the plain ground that each
// chunk of the ordinary world gets when it is first made.
package net.minecraft.server.dedicated;

import com.alex.test.DynamicVillages;
import com.alex.test.entity.NpcEntity;
import com.alex.test.entity.mayor.MayorEntity;
import com.alex.test.village.VillageManager;
import com.alex.test.village.NavGraph;
import com.alex.test.village.NavNode;
import com.alex.test.village.VillageManagerRegistry;
import com.alex.test.village.VillagerVillageLink;
import com.alex.test.village.building.BarracksBuilding;
import com.alex.test.village.building.Building;
import com.alex.test.village.building.ForgeBuilding;
import com.alex.test.village.building.ButcheryBuilding;
import com.alex.test.village.building.HouseBuilding;
import com.alex.test.village.building.KitchenBuilding;
import com.alex.test.village.building.LibraryBuilding;
import com.alex.test.village.building.MerchantStallBuilding;
import com.alex.test.village.building.MineBuilding;
import com.alex.test.village.building.RanchBuilding;
import com.alex.test.village.building.StorageBuilding;
import com.alex.test.village.building.TavernBuilding;
import com.alex.test.village.claims.ClaimRank;
import com.alex.test.village.building.TownHallBuilding;
import com.alex.test.village.building.WatchtowerBuilding;
import com.alex.test.village.names.VillageNames;
import com.alex.test.village.tokens.VillageItemOwnership;
import com.alex.test.village.tokens.VillageTokenBinding;
import com.alex.test.village.villagers.core.Profession;
import com.alex.test.village.villagers.guard.behavior.GuardPostRegistry;
import com.alex.test.village.villagers.miner.MineSettings;
import com.alex.test.village.villagers.miner.MineShaftPlan;
import com.mojang.authlib.GameProfile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.chunk.ChunkGenerator;

public final class StartVillage {
    public static final String NAME = "Oakbrook";
    /** The second village, beyond Oakbrook's land, and its owner (offline). */
    public static final String SECOND = "Elmstead";
    public static final BlockPos SECOND_BELL = new BlockPos(400, 65, 0);
    public static final String SECOND_OWNER = "Alex";
    public static final BlockPos BELL = new BlockPos(0, 65, 0);
    /** Where the operator stands: beside the bell, inside the village. */
    public static final BlockPos PLAYER_POS = new BlockPos(2, 65, 2);
    private static final int GROUND = 64;

    private StartVillage() {}

    /** Fixed ids, so that saved data in the run folder matches the village on the next start. */
    public static UUID id(String what) {
        return UUID.nameUUIDFromBytes(("start:" + what).getBytes(StandardCharsets.UTF_8));
    }

    /** Builds the village in the level for the owner, and registers it with the host's registry; then the second village. */
    public static VillageManager build(ServerLevel level, UUID ownerId, String ownerName) {
        ground(level, -24, -24, 24, 24);
        level.setBlockAndUpdate(BELL, Blocks.BELL.defaultBlockState());
        level.setDefaultSpawnPos(PLAYER_POS, 0f);

        VillageManager village = new VillageManager(id("village"), NAME, level, BELL, 2);
        village.claim().setOwner(ownerId, ownerName);
        UUID townHallFrame = id("frame/townhall");
        townHall(level, village, townHallFrame, BELL);

        // Storage: four chests of food, wood, stone and emeralds.
        StorageBuilding storage = new StorageBuilding(id("frame/storage"), new BlockPos(7, 66, -7),
                new BlockPos(4, GROUND, -8), new BlockPos(10, GROUND + 4, -2), new BlockPos(7, 65, -2), "Storage");
        shell(level, storage, Blocks.OAK_PLANKS);
        chest(level, storage, new BlockPos(5, 65, -7), new ItemStack(Items.BREAD, 32), new ItemStack(Items.CARROT, 24),
                new ItemStack(Items.COOKED_BEEF, 12), new ItemStack(Items.WHEAT, 20), new ItemStack(Items.APPLE, 8));
        chest(level, storage, new BlockPos(6, 65, -7), new ItemStack(Items.OAK_LOG, 48), new ItemStack(Items.OAK_PLANKS, 64),
                new ItemStack(Items.STICK, 32));
        // an old iron shovel, worn past half its uses, for the Blacksmith to recycle; an old iron sword, worn down by 100 of
        // its 250 uses, and a lead for a Butcher to take; a few bones, for bone meal
        ItemStack oldShovel = new ItemStack(Items.IRON_SHOVEL);
        oldShovel.setDamageValue(200);
        ItemStack oldSword = new ItemStack(Items.IRON_SWORD);
        oldSword.setDamageValue(100);
        chest(level, storage, new BlockPos(8, 65, -7), new ItemStack(Items.COBBLESTONE, 64), new ItemStack(Items.STONE, 32),
                new ItemStack(Items.COAL, 16), new ItemStack(Items.IRON_INGOT, 8), new ItemStack(Items.TORCH, 16), oldShovel, oldSword,
                new ItemStack(Items.LEAD), new ItemStack(Items.BONE, 8));
        // the village's money: emeralds bound to it, as the host binds what a village earns
        chest(level, storage, new BlockPos(9, 65, -7), VillageItemOwnership.produce(new ItemStack(Items.EMERALD, 24), village));
        village.addBuilding(storage);
        own(level, village, storage);

        // House: a bed for everyone, and one spare: eight along the north wall, four by the south wall.
        HouseBuilding house = new HouseBuilding(id("frame/house"), new BlockPos(-9, 66, -7),
                new BlockPos(-14, GROUND, -8), new BlockPos(-4, GROUND + 4, -2), new BlockPos(-9, 65, -2), "House");
        shell(level, house, Blocks.OAK_PLANKS);
        List<BlockPos> beds = new ArrayList<>();
        for (int x = -13; x <= -6; x++) beds.add(bed(level, house, new BlockPos(x, 65, -7), Direction.NORTH));
        for (int x = -13; x <= -10; x++) beds.add(bed(level, house, new BlockPos(x, 65, -3), Direction.SOUTH));
        village.addBuilding(house);

        // Kitchen: a furnace and a crafting table.
        KitchenBuilding kitchen = new KitchenBuilding(id("frame/kitchen"), new BlockPos(7, 66, 9),
                new BlockPos(4, GROUND, 4), new BlockPos(10, GROUND + 4, 10), new BlockPos(7, 65, 4), "Kitchen");
        shell(level, kitchen, Blocks.OAK_PLANKS);
        BlockPos furnace = new BlockPos(5, 65, 9), table = new BlockPos(6, 65, 9);
        level.setBlockAndUpdate(furnace, Blocks.FURNACE.defaultBlockState());
        level.setBlockAndUpdate(table, Blocks.CRAFTING_TABLE.defaultBlockState());
        kitchen.addHeat(KitchenBuilding.HeatSource.FURNACE, furnace);
        kitchen.addCraftingTable(table);
        village.addBuilding(kitchen);

        // Forge: north of the house, two furnaces, an anvil and a smithing table along its north wall.
        ForgeBuilding forge = new ForgeBuilding(id("frame/forge"), new BlockPos(-11, 66, -15),
                new BlockPos(-14, GROUND, -16), new BlockPos(-8, GROUND + 4, -11), new BlockPos(-11, 65, -11), "Forge");
        shell(level, forge, Blocks.COBBLESTONE);
        for (BlockPos f : new BlockPos[] {new BlockPos(-13, 65, -15), new BlockPos(-12, 65, -15)}) {
            level.setBlockAndUpdate(f, Blocks.FURNACE.defaultBlockState());
            forge.addFurnace(f);
        }
        level.setBlockAndUpdate(new BlockPos(-10, 65, -15), Blocks.ANVIL.defaultBlockState());
        forge.setAnvil(new BlockPos(-10, 65, -15));
        level.setBlockAndUpdate(new BlockPos(-9, 65, -15), Blocks.SMITHING_TABLE.defaultBlockState());
        forge.addSmithingTable(new BlockPos(-9, 65, -15));
        village.addBuilding(forge);

        // Ranch: a fenced pen with four cows, two sheep and two chickens; a sheep that strayed from it (the ranch misses it),
        // and Steve's pet cow Daisy grazing outside it, which the ranch misses too.
        RanchBuilding ranch = new RanchBuilding(id("frame/ranch"), new BlockPos(-9, 66, 5),
                new BlockPos(-14, GROUND, 4), new BlockPos(-4, GROUND + 2, 12), new BlockPos(-9, 65, 4), "Ranch");
        fence(level, ranch);
        village.addBuilding(ranch);
        animal(level, EntityType.COW, -12, 6, "cow/1");
        animal(level, EntityType.COW, -10, 8, "cow/2");
        animal(level, EntityType.COW, -13, 8, "cow/3");
        animal(level, EntityType.COW, -11, 11, "cow/4");
        animal(level, EntityType.SHEEP, -8, 6, "sheep/1");
        animal(level, EntityType.SHEEP, -6, 10, "sheep/2");
        animal(level, EntityType.CHICKEN, -12, 10, "chicken/1");
        animal(level, EntityType.CHICKEN, -7, 8, "chicken/2");
        ranch.strays().put(animal(level, EntityType.SHEEP, -20, -20, "sheep/stray").getUUID(), 0L);
        Entity daisy = animal(level, EntityType.COW, 15, 12, "cow/daisy");
        daisy.setCustomName(Component.literal("Daisy"));
        ranch.strays().put(daisy.getUUID(), 0L);

        // Butchery: a room south of the kitchen, where a cow waits for the Butcher and a calf got in.
        ButcheryBuilding butchery = new ButcheryBuilding(id("frame/butchery"), new BlockPos(8, 66, 16),
                new BlockPos(6, GROUND, 14), new BlockPos(11, GROUND + 4, 19), new BlockPos(8, 65, 14), "Butchery");
        shell(level, butchery, Blocks.OAK_PLANKS);
        village.addBuilding(butchery);
        animal(level, EntityType.COW, 10, 16, "cow/butchery");
        ((AgeableMob) animal(level, EntityType.COW, 9, 18, "cow/calf")).setAge(-24000);

        // A field north of the House: two rows of wheat on farmland, the north row ripe, the south row growing.
        for (int x = -5; x <= -2; x++)
            for (int z = -14; z <= -13; z++) {
                level.setBlockAndUpdate(new BlockPos(x, GROUND, z), Blocks.FARMLAND.defaultBlockState());
                level.setBlockAndUpdate(new BlockPos(x, GROUND + 1, z), Blocks.WHEAT.defaultBlockState().setValue(CropBlock.AGE, z == -14 ? 7 : 2));
            }

        // Merchant Stall: a counter under a roof, where the market trades, and a sell box barrel in its corner.
        MerchantStallBuilding stall = stall(level, id("frame/stall"), new BlockPos(14, 65, 0));
        level.setBlockAndUpdate(new BlockPos(13, 65, -1), Blocks.BARREL.defaultBlockState());
        stall.addFunctionalBlock(new BlockPos(13, 65, -1));
        village.addBuilding(stall);

        // Mine: a shed over a shaft down to the mouth, and the tunnels the Miner's plan names, cut in the stone.
        MineBuilding mine = new MineBuilding(id("frame/mine"), new BlockPos(14, 66, -21), new BlockPos(12, GROUND, -24),
                new BlockPos(16, GROUND + 4, -20), new BlockPos(14, 65, -20), "Mine", new BlockPos(14, GROUND - 12, -22), Direction.SOUTH);
        shell(level, mine, Blocks.OAK_PLANKS);
        for (int y = mine.mouth().getY(); y <= GROUND; y++)
            level.setBlockAndUpdate(new BlockPos(mine.mouth().getX(), y, mine.mouth().getZ()), Blocks.AIR.defaultBlockState());
        MineSettings.Shape shape = village.mineShape(mine.getItemFrameId());
        MineShaftPlan plan = new MineShaftPlan(mine.mouth(), mine.shaftDirection(), shape.left(), shape.right(), shape.mainLength(), p -> null);
        for (int i = 0; i < plan.cellCount(); i++) {
            level.setBlockAndUpdate(plan.cell(i).floor(), Blocks.AIR.defaultBlockState());
            level.setBlockAndUpdate(plan.cell(i).floor().above(), Blocks.AIR.defaultBlockState());
        }
        stairs(level, mine.mouth());
        // ore in the tunnel's walls: an iron vein going east from the main tunnel, an emerald beside it further on
        for (BlockPos ore : List.of(new BlockPos(15, 52, -14), new BlockPos(16, 52, -14), new BlockPos(17, 52, -14), new BlockPos(17, 53, -14)))
            level.setBlockAndUpdate(ore, Blocks.IRON_ORE.defaultBlockState());
        level.setBlockAndUpdate(new BlockPos(13, 53, -10), Blocks.EMERALD_ORE.defaultBlockState());
        village.addBuilding(mine);

        // Library: bookshelves along its south wall, where villagers read.
        LibraryBuilding library = new LibraryBuilding(id("frame/library"), new BlockPos(0, 66, 20), new BlockPos(-3, GROUND, 15),
                new BlockPos(3, GROUND + 4, 21), new BlockPos(0, 65, 15), "Library");
        shell(level, library, Blocks.OAK_PLANKS);
        for (int x = -2; x <= 2; x++) {
            level.setBlockAndUpdate(new BlockPos(x, 65, 20), Blocks.BOOKSHELF.defaultBlockState());
            library.addFunctionalBlock(new BlockPos(x, 65, 20));
        }
        village.addBuilding(library);

        // Two oaks: one just north of Storage, one in the open south-east.
        tree(level, new BlockPos(7, GROUND + 1, -11));
        tree(level, new BlockPos(20, GROUND + 1, 16));

        VillageManagerRegistry.get(level.getServer()).add(village, townHallFrame);
        walkable(level, village.getGraph());
        VillageNames.rename(village, NAME);

        // The villagers, each bound to the village with a bed of the house.
        villager(level, village, house, beds.get(0), "Anna", Profession.COOK, 6, 6);
        villager(level, village, house, beds.get(1), "Bram", Profession.FARMER, -2, 3);
        villager(level, village, house, beds.get(2), "Cedric", Profession.GUARD, 3, -1, Items.IRON_SWORD, Items.IRON_CHESTPLATE);
        villager(level, village, house, beds.get(3), "Dora", Profession.ARCHER, -3, -1, Items.BOW);
        villager(level, village, house, beds.get(4), "Emil", Profession.BUILDER, 1, -4);
        villager(level, village, house, beds.get(5), "Fiona", Profession.TRADESMAN, 4, 3);
        villager(level, village, house, beds.get(6), "Gus", Profession.BLACKSMITH, -4, 2);
        villager(level, village, house, beds.get(7), "Hazel", Profession.CHILD, 1, 2);
        MayorEntity mayor = DynamicVillages.MAYOR.get().create(level);
        mayor.setTownHallLink(new VillagerVillageLink(village.getVillageId(), level.dimension(), BELL));
        villager(level, village, house, beds.get(8), mayor, "Ivo", Profession.NONE, -1, -3);
        villager(level, village, house, beds.get(9), "Jonas", Profession.CLERIC, 5, 1);
        // the Rancher's pack: a lead to bring strays back, and feed for each ranch animal
        NpcEntity rancher = DynamicVillages.NPC.get().create(level);
        for (Item i : new Item[] {Items.LEAD, Items.WHEAT, Items.WHEAT_SEEDS, Items.CARROT})
            rancher.getInventory().addItem(new ItemStack(i, i == Items.LEAD ? 1 : 8));
        villager(level, village, house, beds.get(10), rancher, "Kit", Profession.RANCHER, -8, 2);
        second(level, ownerId, ownerName);
        return village;
    }

    /** The second village: a bell, Storage with a few goods and its emeralds, a Merchant Stall, a tavern with a guest bed,
     *  a Tradesman and the Mayor; its owner is offline and has made the first village's owner an officer. */
    private static void second(ServerLevel level, UUID officerId, String officerName) {
        int bx = SECOND_BELL.getX(), bz = SECOND_BELL.getZ();
        ground(level, bx - 12, bz - 12, bx + 12, bz + 12);
        level.setBlockAndUpdate(SECOND_BELL, Blocks.BELL.defaultBlockState());
        GameProfile owner = new GameProfile(id("player/" + SECOND_OWNER), SECOND_OWNER);
        level.getServer().getProfileCache().add(owner);
        VillageManager village = new VillageManager(id("village/elmstead"), SECOND, level, SECOND_BELL, 1);
        village.claim().setOwner(owner.getId(), owner.getName());
        village.claim().setRank(officerId, officerName, ClaimRank.OFFICER);
        UUID townHallFrame = id("frame/elmstead");
        townHall(level, village, townHallFrame, SECOND_BELL);
        StorageBuilding storage = new StorageBuilding(id("frame/elmstead/storage"), new BlockPos(bx - 5, 66, bz - 7),
                new BlockPos(bx - 8, GROUND, bz - 8), new BlockPos(bx - 2, GROUND + 4, bz - 2), new BlockPos(bx - 5, 65, bz - 2), "Storage");
        shell(level, storage, Blocks.OAK_PLANKS);
        chest(level, storage, new BlockPos(bx - 7, 65, bz - 7), new ItemStack(Items.BREAD, 16), new ItemStack(Items.WHEAT, 32),
                new ItemStack(Items.OAK_LOG, 32), new ItemStack(Items.LEATHER, 8));
        chest(level, storage, new BlockPos(bx - 6, 65, bz - 7), VillageItemOwnership.produce(new ItemStack(Items.EMERALD, 16), village));
        village.addBuilding(storage);
        own(level, village, storage);
        village.addBuilding(stall(level, id("frame/elmstead/stall"), new BlockPos(bx + 8, 65, bz)));
        // Tavern: one guest bed, where a visitor staying the night sleeps.
        TavernBuilding tavern = new TavernBuilding(id("frame/elmstead/tavern"), new BlockPos(bx - 5, 66, bz + 7),
                new BlockPos(bx - 8, GROUND, bz + 2), new BlockPos(bx - 2, GROUND + 4, bz + 8), new BlockPos(bx - 5, 65, bz + 2), "Tavern");
        shell(level, tavern, Blocks.OAK_PLANKS);
        bed(level, tavern, new BlockPos(bx - 5, 65, bz + 6), Direction.SOUTH);
        village.addBuilding(tavern);
        // two oaks: one just north of Storage, one in the open south-west, past the tavern (four blocks off its walls)
        tree(level, new BlockPos(bx - 5, GROUND + 1, bz - 11));
        tree(level, new BlockPos(bx - 10, GROUND + 1, bz + 12));
        watch(level, village, bx, bz);
        VillageManagerRegistry.get(level.getServer()).add(village, townHallFrame);
        walkable(level, village.getGraph(), SECOND_BELL, bx - 12, bz - 12, bx + 12, bz + 12);
        VillageNames.rename(village, SECOND);
        villager(level, village, null, null, "Lena", Profession.TRADESMAN, bx + 4, bz + 3);
        MayorEntity mayor = DynamicVillages.MAYOR.get().create(level);
        mayor.setTownHallLink(new VillagerVillageLink(village.getVillageId(), level.dimension(), SECOND_BELL));
        villager(level, village, null, null, mayor, "Milo", Profession.NONE, bx + 2, bz - 4);
    }

    /** Elmstead's Town Hall (an open doorway; its inside walls are where a villager with no bed sleeps), a Barracks, a
     *  Watchtower whose lookout room stands six blocks up, reached by a stair, and two guard posts. */
    private static void watch(ServerLevel level, VillageManager village, int bx, int bz) {
        TownHallBuilding hall = new TownHallBuilding(id("frame/elmstead/townhall"), new BlockPos(bx + 5, 66, bz - 5),
                new BlockPos(bx + 1, GROUND, bz - 11), new BlockPos(bx + 9, GROUND + 4, bz - 5), new BlockPos(bx + 5, 65, bz - 5), "Town Hall");
        shell(level, hall, Blocks.OAK_PLANKS);
        level.setBlockAndUpdate(hall.getDoorPos(), Blocks.AIR.defaultBlockState());
        village.addBuilding(hall);
        BarracksBuilding barracks = new BarracksBuilding(id("frame/elmstead/barracks"), new BlockPos(bx + 3, 66, bz + 8),
                new BlockPos(bx + 1, GROUND, bz + 8), new BlockPos(bx + 5, GROUND + 4, bz + 12), new BlockPos(bx + 3, 65, bz + 8), "Barracks");
        shell(level, barracks, Blocks.OAK_PLANKS);
        village.addBuilding(barracks);
        // the lookout room on the sixth block up, its door at the top of a stair that climbs a block a step
        WatchtowerBuilding tower = new WatchtowerBuilding(id("frame/elmstead/watchtower"), new BlockPos(bx + 11, 72, bz + 5),
                new BlockPos(bx + 10, GROUND + 6, bz + 4), new BlockPos(bx + 12, GROUND + 9, bz + 6), new BlockPos(bx + 10, 71, bz + 5),
                "Watchtower", GROUND);
        shell(level, tower, Blocks.OAK_PLANKS);
        for (int step = 0; step < 6; step++)
            for (int y = GROUND + 1; y <= GROUND + 1 + step; y++) level.setBlockAndUpdate(new BlockPos(bx + 4 + step, y, bz + 5), Blocks.OAK_PLANKS.defaultBlockState());
        village.addBuilding(tower);
        GuardPostRegistry.get(level).add(new BlockPos(bx + 8, 65, bz + 8));
        GuardPostRegistry.get(level).add(new BlockPos(bx, 65, bz + 5));
    }

    /** The town hall's frame, hung on top of the bell with the town hall token in it; the frame's id is its entity's. */
    private static void townHall(ServerLevel level, VillageManager village, UUID frameId, BlockPos bell) {
        village.setTownHallFrame(frameId, bell.above());
        ItemFrame frame = new ItemFrame(level, bell.above(), Direction.UP);
        frame.setUUID(frameId);
        frame.setItem(new ItemStack(DynamicVillages.TOWN_HALL), false);
        level.addFreshEntity(frame);
    }

    /** Grass over stone, from 24 blocks down, between the two corners. */
    private static void ground(ServerLevel level, int x0, int z0, int x1, int z1) {
        for (int x = x0; x <= x1; x++)
            for (int z = z0; z <= z1; z++) {
                for (int y = GROUND - 24; y < GROUND; y++) level.setBlockAndUpdate(new BlockPos(x, y, z), Blocks.STONE.defaultBlockState());
                level.setBlockAndUpdate(new BlockPos(x, GROUND, z), Blocks.GRASS_BLOCK.defaultBlockState());
            }
    }

    /** The start's ordinary world: a chunk first made gets plain ground at the village's level, grass over three of dirt
     *  over stone, 24 blocks deep (laid as a generator lays it, with no block updates). */
    public static ChunkGenerator plainGround() {
        return new ChunkGenerator() {
            @Override
            public void fill(Level level, ChunkPos pos) {
                for (int y = GROUND - 24; y <= GROUND; y++) {
                    BlockState state = (y == GROUND ? Blocks.GRASS_BLOCK : y >= GROUND - 3 ? Blocks.DIRT : Blocks.STONE).defaultBlockState();
                    for (int x = pos.x << 4; x < (pos.x << 4) + 16; x++)
                        for (int z = pos.z << 4; z < (pos.z << 4) + 16; z++) level.setBlock(new BlockPos(x, y, z), state, Block.UPDATE_CLIENTS);
                }
            }
        };
    }

    /** A whole bed added to the room: the head at the bed's position (as the room lists it), the foot behind it. */
    private static BlockPos bed(ServerLevel level, Building room, BlockPos head, Direction facing) {
        BlockState bed = Blocks.RED_BED.defaultBlockState().setValue(BedBlock.FACING, facing);
        level.setBlockAndUpdate(head, bed.setValue(BedBlock.PART, BedPart.HEAD));
        level.setBlockAndUpdate(head.relative(facing.getOpposite()), bed);
        if (room instanceof HouseBuilding house) house.addBed(head);
        else room.addFunctionalBlock(head);
        return head;
    }

    /** A Merchant Stall of five by five, its counter in the middle. */
    private static MerchantStallBuilding stall(ServerLevel level, UUID frame, BlockPos counter) {
        MerchantStallBuilding stall = new MerchantStallBuilding(frame, counter.above(), counter.offset(-2, -1, -2),
                counter.offset(2, 2, 2), counter.offset(0, 0, 2), "Merchant Stall");
        shell(level, stall, Blocks.OAK_PLANKS);
        level.setBlockAndUpdate(counter, Blocks.DARK_OAK_SLAB.defaultBlockState());
        stall.setCounterPos(counter);
        return stall;
    }

    /** An oak: a trunk of four logs on the grass, leaves round its top. */
    private static void tree(ServerLevel level, BlockPos base) {
        for (int y = 0; y < 4; y++) level.setBlockAndUpdate(base.above(y), Blocks.OAK_LOG.defaultBlockState());
        for (BlockPos p : BlockPos.betweenClosed(base.offset(-2, 2, -2), base.offset(2, 4, 2))) {
            int r = p.getY() - base.getY() == 4 ? 1 : 2;
            if (Math.abs(p.getX() - base.getX()) <= r && Math.abs(p.getZ() - base.getZ()) <= r && level.getBlockState(p).isAir())
                level.setBlockAndUpdate(p.immutable(), Blocks.OAK_LEAVES.defaultBlockState());
        }
    }

    /** The village's nav graph, as the host's scan leaves it: a node wherever a walker fits (a block to stand on, room for
     *  its feet, a door counting as room, and for its head) and gets to from beside the bell, a block up or down a step. */
    private static void walkable(ServerLevel level, NavGraph graph) { walkable(level, graph, BELL, -24, -24, 24, 24); }

    private static void walkable(ServerLevel level, NavGraph graph, BlockPos bell, int x0, int z0, int x1, int z1) {
        Set<BlockPos> reached = new HashSet<>();
        ArrayDeque<BlockPos> todo = new ArrayDeque<>();
        todo.add(bell);
        while (!todo.isEmpty()) {
            BlockPos p = todo.poll();
            for (Direction d : Direction.Plane.HORIZONTAL)
                for (int dy = -1; dy <= 1; dy++) {
                    BlockPos q = p.relative(d).above(dy);
                    if (q.getX() >= x0 && q.getX() <= x1 && q.getZ() >= z0 && q.getZ() <= z1 && NavGraph.fits(level, q) && reached.add(q))
                        todo.add(q);
                }
        }
        List<BlockPos> nodes = new ArrayList<>(reached);
        nodes.sort(Comparator.<BlockPos>comparingInt(BlockPos::getX).thenComparingInt(BlockPos::getZ).thenComparingInt(BlockPos::getY));
        for (BlockPos p : nodes) graph.add(new NavNode(p.getX(), p.getY(), p.getZ(), level.getBlockState(p.below()).getBlock()));
    }

    /** Steps cut down round the Mine's shaft inside its shed, from the floor by the door to the mouth at its foot, each a
     *  block below the last with room for a walker's head, so that walkers get down and out again. */
    private static void stairs(ServerLevel level, BlockPos mouth) {
        int[][] ring = {{0, 1}, {-1, 1}, {-1, 0}, {-1, -1}, {0, -1}, {1, -1}, {1, 0}, {1, 1}};
        for (int i = 1, feet = GROUND; feet > mouth.getY(); i++, feet--)
            for (int y = feet; y <= feet + 2; y++)
                level.setBlockAndUpdate(new BlockPos(mouth.getX() + ring[i % 8][0], y, mouth.getZ() + ring[i % 8][1]),
                        Blocks.AIR.defaultBlockState());
    }

    /** Floor, walls and roof of the room's shell, with an open doorway and the door. */
    private static void shell(ServerLevel level, Building b, Block wall) {
        BlockPos min = b.shellMin(), max = b.shellMax();
        for (int x = min.getX(); x <= max.getX(); x++)
            for (int y = min.getY(); y <= max.getY(); y++)
                for (int z = min.getZ(); z <= max.getZ(); z++) {
                    boolean edge = x == min.getX() || x == max.getX() || y == min.getY() || y == max.getY()
                            || z == min.getZ() || z == max.getZ();
                    level.setBlockAndUpdate(new BlockPos(x, y, z), edge ? wall.defaultBlockState() : Blocks.AIR.defaultBlockState());
                }
        BlockPos door = b.getDoorPos();
        level.setBlockAndUpdate(door, Blocks.OAK_DOOR.defaultBlockState());
        level.setBlockAndUpdate(door.above(), Blocks.AIR.defaultBlockState());
    }

    /** A pen: fence on the rim, grass inside, a gap at the gate. */
    private static void fence(ServerLevel level, Building b) {
        BlockPos min = b.shellMin(), max = b.shellMax();
        for (int x = min.getX(); x <= max.getX(); x++)
            for (int z = min.getZ(); z <= max.getZ(); z++) {
                boolean rim = x == min.getX() || x == max.getX() || z == min.getZ() || z == max.getZ();
                if (rim) level.setBlockAndUpdate(new BlockPos(x, GROUND + 1, z), Blocks.OAK_FENCE.defaultBlockState());
            }
        level.setBlockAndUpdate(b.getDoorPos(), Blocks.AIR.defaultBlockState());
    }

    /** A chest block whose block entity holds the stacks, registered with the storage. */
    private static void chest(ServerLevel level, StorageBuilding storage, BlockPos pos, ItemStack... stacks) {
        BlockState state = Blocks.CHEST.defaultBlockState();
        level.setBlockAndUpdate(pos, state);
        if (level.getBlockEntity(pos) instanceof Container c) {
            int slot = 0;
            for (ItemStack s : stacks) {
                int left = s.getCount();
                while (left > 0 && slot < c.getContainerSize()) {
                    int n = Math.min(left, s.getMaxStackSize());
                    c.setItem(slot++, s.copyWithCount(n));
                    left -= n;
                }
            }
        }
        storage.addChest(pos);
    }

    /** The goods in the Storage's chests are the village's own: each stack is bound to it, as the host marks what its
     *  villagers make and store. */
    private static void own(ServerLevel level, VillageManager village, StorageBuilding storage) {
        for (BlockPos pos : storage.getFunctionalBlocks())
            if (level.getBlockEntity(pos) instanceof Container c)
                for (int i = 0; i < c.getContainerSize(); i++) VillageTokenBinding.bind(c.getItem(i), village);
    }

    private static Entity animal(ServerLevel level, EntityType<? extends Entity> type, int x, int z, String id) {
        Entity e = type.create(level);
        e.setUUID(id("animal/" + id));
        e.moveTo(x + 0.5, GROUND + 1, z + 0.5, 0f, 0f);
        level.addFreshEntity(e);
        return e;
    }

    private static void villager(ServerLevel level, VillageManager village, HouseBuilding house, BlockPos bed,
                                 String name, Profession job, int x, int z, Item... gear) {
        villager(level, village, house, bed, DynamicVillages.NPC.get().create(level), name, job, x, z, gear);
    }

    private static void villager(ServerLevel level, VillageManager village, HouseBuilding house, BlockPos bed, NpcEntity npc,
                                 String name, Profession job, int x, int z, Item... gear) {
        npc.setUUID(id("npc/" + name));
        npc.setNpcId(id("npc/" + name));
        npc.setGivenName(name);
        npc.setCustomName(Component.literal(name));
        npc.setProfession(job);
        if (job != Profession.NONE && job != Profession.CHILD) npc.setProfessionSkillLevel(job, 1);   // a saved level in its job
        for (Item g : gear) {
            ItemStack s = new ItemStack(g);
            npc.setItemSlot(g == Items.IRON_CHESTPLATE ? EquipmentSlot.CHEST : EquipmentSlot.MAINHAND, s);
            if (g == Items.BOW) npc.getInventory().setSlot(0, s);   // an archer's bow is in her pack, the hand holds it
        }
        npc.moveTo(x + 0.5, GROUND + 1, z + 0.5, 0f, 0f);
        level.addFreshEntity(npc);
        village.bindVillager(npc);
        village.assignBed(npc.getNpcId(), house, bed);
    }
}
