// The start: the stand-in's dedicated server (not Minecraft's own Main). It does the host's part and no more: a server
// with an overworld in a run folder, a small village, an operator; loads the mod, and the mod jars of the run folder's
// mods/, as NeoForge does; then plays the lines of standard input as the player's actions and ticks (a logout and a
// login among them), printing what reaches the player or the log.
package net.minecraft.server;

import com.alex.test.ClientConfig;
import com.alex.test.command.VillagerCommands;
import com.alex.test.entity.NpcEntity;
import com.alex.test.entity.mayor.MayorEntity;
import com.alex.test.network.ModPayloads;
import com.alex.test.village.VillageFounding;
import com.alex.test.village.VillageManager;
import com.alex.test.village.VillageManagerRegistry;
import com.alex.test.village.VillagerModel;
import com.alex.test.village.brain.VillagerDiary;
import com.alex.test.village.building.RoomScan;
import com.alex.test.village.economy.StockReserves;
import com.alex.test.village.villagers.builder.project.BuildProjects;
import com.alex.test.village.villagers.butcher.lead.LedAnimals;
import com.alex.test.village.villagers.enchanter.BookOrders;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Locale;
import java.util.OptionalInt;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundSetCreativeModeSlotPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.dedicated.StartVillage;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.ZombieVillager;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.flat.FlatLayerInfo;
import net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.fml.loading.mixin.MixinClassLoader;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.event.entity.living.LivingDestroyBlockEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockDropsEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import net.zentetra.menuexpander.ScreenMenu;

public final class Main {
    /** The system property that sets the run folder (default {@code run}). */
    public static final String RUN_DIR_PROPERTY = "start.run";
    /** The system property that makes the overworld a flat world of these layers, bottom first, as a flat preset
     *  writes them (e.g. {@code minecraft:stone,minecraft:calcite}; {@code 3*minecraft:calcite} is a layer 3 thick). */
    public static final String FLAT_PROPERTY = "start.flat";
    public static final String PLAYER_NAME = "Steve";
    /** The mod's {@code @Mod} class, constructed by reflection as NeoForge's loader does. */
    public static final String MOD_CLASS = "net.zentetra.additions.ZenteTraAdditions";
    /** The lines that go on while the player is offline: the world's own, and the login. */
    private static final Set<String> OFFLINE_LINES = Set.of("tick", "summon", "grief", "explode", "login");
    public static final String[] MODS = {"minecraft", "neoforge", "zentetra", "zentetra_menu_expander", "zentetra_additions"};

    /** The host's listeners stay on the game bus (a static bus) for every start in this JVM. */
    private static boolean hostListening;

    public final MinecraftServer server;
    public final ServerLevel overworld;
    /** The player while online; after a logout, the one who left (a login makes a new one, as the game does). */
    public StartPlayer player;
    private final GameProfile profile;
    public final VillageManager village;
    private final PrintStream out;
    private AbstractContainerMenu shownMenu;
    private String shownMenuText = "";
    private List<ItemStack> shownInventory;

    public static void main(String[] args) throws Exception {
        // As NeoForge's loader does: the game runs under the loader that applies the mods' mixins.
        logToStandardOut();
        if (!(Main.class.getClassLoader() instanceof MixinClassLoader)) { MixinClassLoader.launch(Main.class.getName(), args); return; }
        run(System.in, System.out, Path.of(System.getProperty(RUN_DIR_PROPERTY, "run")));
    }

    /** Keeps the log (slf4j-simple) in standard output with the rest, in order, unless set otherwise (read when the first logger is made). */
    public static void logToStandardOut() {
        System.getProperties().putIfAbsent("org.slf4j.simpleLogger.logFile", "System.out");
        System.getProperties().putIfAbsent("org.slf4j.simpleLogger.showThreadName", "false");
        System.getProperties().putIfAbsent("org.slf4j.simpleLogger.showShortLogName", "true");
        // The game's and the mods' loggers log at info even under `mvn -q` (which sets the default level to error).
        for (String pkg : new String[] {"net.zentetra", "com.alex", "net.minecraft", "net.neoforged", "mixin"})
            System.getProperties().putIfAbsent("org.slf4j.simpleLogger.log." + pkg, "info");
        // Mixin's audit at the start names each class that it loads to apply the mixins: not worth a line each.
        System.getProperties().putIfAbsent("org.slf4j.simpleLogger.log.mixin.audit", "warn");
        // Log4j (which the mixin library brings) logs through its own simple logger, without a warning about it.
        System.getProperties().putIfAbsent("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
    }

    /** Starts the server in the run folder, plays the input's lines, then stops and saves; everything printed goes to out. */
    public static void run(InputStream in, PrintStream out, Path runDir) throws IOException {
        logToStandardOut();
        PrintStream oldOut = System.out;
        System.setOut(out);
        try {
            Main start = new Main(runDir, out);
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String line; (line = reader.readLine()) != null; ) start.perform(line.strip());
            start.stop();
        } finally {
            out.flush();
            System.setOut(oldOut);
        }
    }

    /** A started server in the run folder, printing to out (as {@link #run} makes it; tests drive it through perform, tick, interact ...). */
    public Main(Path runDir, PrintStream out) throws IOException {
        this.out = out;
        Files.createDirectories(runDir);
        FMLPaths.setGameDir(runDir);
        say("Run folder: " + runDir.toAbsolutePath().normalize());

        // 1. the server and its overworld
        server = new MinecraftServer(runDir);
        Files.createDirectories(server.getWorldPath(LevelResource.ROOT)); // the world folder, as the level storage makes it
        overworld = new ServerLevel(server, Level.OVERWORLD, DimensionType.OVERWORLD);
        server.addLevel(overworld);
        overworldStem(System.getProperty(FLAT_PROPERTY));
        for (Enchantment e : Enchantment.all()) // the enchantments, as the game loads them from its built-in data pack
            Registry.register(server.registryAccess().<Enchantment>registryOrThrow(Registries.ENCHANTMENT), ResourceLocation.parse(e.toString()), e);

        // 2. the world: the village, and an operator standing in it
        profile = new GameProfile(StartVillage.id("player/" + PLAYER_NAME), PLAYER_NAME);
        server.getPlayerList().op(profile);
        village = StartVillage.build(overworld, profile.getId(), profile.getName());
        server.loadLevelData(); // level.dat of an earlier start: its difficulty, spawn and game rules replace the new world's
        player = new StartPlayer(server, overworld, profile);
        player.moveTo(StartVillage.PLAYER_POS.getX() + 0.5, StartVillage.PLAYER_POS.getY(), StartVillage.PLAYER_POS.getZ() + 0.5, 0f, 0f);
        say("Village " + village.getName() + " at the bell " + village.getBellPos().toShortString() + ", owned by " + PLAYER_NAME + ": "
                + village.getBuildings().size() + " buildings, " + villagerNames() + ".");

        // 3. the mods, as NeoForge loads them: the host first (its own /villager command), then this mod, then the mod
        // jars of the run folder's mods/ folder
        List<Class<?>> jarMods = modsFolder(runDir.resolve("mods"));
        ModList.get().clear();
        for (String id : MODS) ModList.get().add(id);
        for (Class<?> c : jarMods) ModList.get().add(c.getAnnotation(Mod.class).value());
        say("Mods: " + String.join(", ", ModList.get().getModIds()));
        if (!hostListening) {
            hostListening = true;
            NeoForge.EVENT_BUS.addListener(RegisterCommandsEvent.class, e -> VillagerCommands.register(e.getDispatcher()));
            NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, VillageManagerRegistry::onServerTick);
            NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, ServerStoppingEvent.class, VillagerDiary::flushAll);
            NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, ServerStoppingEvent.class, LedAnimals::forgetAll);
            NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerLoggedInEvent.class, ClientConfig::onLoggedIn);
        }
        List<ModContainer> containers = new ArrayList<>();
        try {
            containers.add(constructMod(Class.forName(MOD_CLASS)));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Cannot find the mod " + MOD_CLASS, e);
        }
        for (Class<?> c : jarMods) containers.add(constructMod(c));
        Path serverConfig = server.getWorldPath(LevelResource.ROOT).resolve("serverconfig"); // as NeoForge keeps SERVER configs
        for (ModContainer container : containers) for (ModConfig config : container.getConfigs()) {
            if (config.getType() != ModConfig.Type.SERVER) continue;
            Path file = serverConfig.resolve(config.getFileName());
            config.getSpec().load(file);
            say("Loaded the " + config.getType().name().toLowerCase(Locale.ROOT) + " config of " + config.getModId() + " from " + file
                    + " (" + config.getSpec().getValues().size() + " values)");
        }

        // 4. start, commands, the player's login
        ServerLifecycleHooks.setCurrentServer(server);
        NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(server));
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher(),
                CommandBuildContext.simple(server.registryAccess())));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        say("Done: the server has started");
        join();
        showChanges();
    }

    /** The player joins the game: online with its saved data loaded, in the level with its permission level, then the
     *  login event, where the mods greet the player and hand over what they kept for it. */
    private void join() {
        server.getPlayerList().placeNewPlayer(player);
        overworld.addNewPlayer(player);
        player.setPermissionLevel(server.getProfilePermissions(profile));
        say(PLAYER_NAME + " joined the game");
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** The player leaves the game: the logout event, then its data is saved and it goes from the player list and the level. */
    private void leave() {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        server.getPlayerList().remove(player);
        player.remove(Entity.RemovalReason.UNLOADED_WITH_PLAYER);
    }

    /** Whether the player is online. */
    public boolean online() { return server.getPlayerList().getPlayer(profile.getId()) != null; }

    /** `logout`: the player leaves; `login`: joins again as a new server player, where it left (its saved data). */
    public void logout() {
        if (!online()) { say(PLAYER_NAME + " isn't online"); return; }
        leave();
        say(PLAYER_NAME + " left the game");
    }

    public void login() {
        if (online()) { say(PLAYER_NAME + " is already online"); return; }
        player = new StartPlayer(server, overworld, profile);
        shownMenu = null;
        join();
    }

    /** The overworld's level stem: a flat world of these layers, or (none given) the ordinary world's plain ground. Set on
     *  every start, since the registries are shared by every server in this JVM. */
    private void overworldStem(String flat) {
        ChunkGenerator generator = StartVillage.plainGround();
        if (flat != null && !flat.isBlank()) {
            List<FlatLayerInfo> layers = new ArrayList<>();
            for (String layer : flat.split(",")) {
                String[] w = layer.strip().split("\\*", 2);
                ResourceLocation id = ResourceLocation.parse(w[w.length - 1]);
                layers.add(new FlatLayerInfo(w.length > 1 ? Integer.parseInt(w[0]) : 1, BuiltInRegistries.BLOCK.getOptional(id)
                        .orElseThrow(() -> new IllegalArgumentException("No block " + id + " for " + FLAT_PROPERTY))));
            }
            generator = new FlatLevelSource(new FlatLevelGeneratorSettings(layers));
            say("Overworld: a flat world of " + layers);
        }
        Registry.register(server.registryAccess().<LevelStem>registryOrThrow(Registries.LEVEL_STEM), LevelStem.OVERWORLD,
                new LevelStem(Holder.direct(DimensionType.OVERWORLD), generator));
    }

    /** Constructs the {@code @Mod} class as NeoForge does, with a container named after its mod id and a mod bus of its own:
     *  through its one public constructor, whose parameters may be the mod bus, the container, both or none; gives the
     *  container. */
    private static ModContainer constructMod(Class<?> cls) {
        Mod mod = cls.getAnnotation(Mod.class);
        if (mod == null) throw new IllegalStateException(cls.getName() + " has no @Mod annotation");
        ModContainer container = new ModContainer(mod.value());
        IEventBus modBus = BusBuilder.builder().build();
        if (cls.getConstructors().length != 1) throw new IllegalStateException(cls.getName() + " needs exactly one public constructor");
        Constructor<?> constructor = cls.getConstructors()[0];
        Object[] args = new Object[constructor.getParameterCount()];
        for (int i = 0; i < args.length; i++) {
            Class<?> type = constructor.getParameterTypes()[i];
            if (type == IEventBus.class) args[i] = modBus;
            else if (type == ModContainer.class) args[i] = container;
            else throw new IllegalStateException(cls.getName() + "'s constructor takes a " + type.getName()
                    + " (NeoForge gives the mod bus, IEventBus, and the container, ModContainer)");
        }
        try {
            constructor.newInstance(args);
            return container;
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("The mod " + mod.value() + " failed to construct", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot construct the mod " + cls.getName(), e);
        }
    }

    /** The {@code @Mod} classes of the mod jars in the folder, as NeoForge finds them: each jar's mods.toml names its mods,
     *  and the jar's class annotated with that id is the mod's (loaded beside the game's classes). */
    private List<Class<?>> modsFolder(Path dir) throws IOException {
        List<Class<?>> out = new ArrayList<>();
        if (!Files.isDirectory(dir)) return out;
        List<Path> jars;
        try (var list = Files.list(dir)) { jars = list.filter(p -> p.toString().endsWith(".jar")).sorted().toList(); }
        for (Path jar : jars) {
            try (JarFile file = new JarFile(jar.toFile())) {
                JarEntry toml = file.getJarEntry(MixinClassLoader.MODS_TOML);
                if (toml == null) { say("Skipped " + jar.getFileName() + ": no " + MixinClassLoader.MODS_TOML); continue; }
                List<Config> mods = new TomlParser().parse(new InputStreamReader(file.getInputStream(toml), StandardCharsets.UTF_8)).get("mods");
                ClassLoader loader = new URLClassLoader(new URL[] {jar.toUri().toURL()}, Main.class.getClassLoader());
                Map<String, Class<?>> annotated = new LinkedHashMap<>();
                for (JarEntry e : Collections.list(file.entries())) {
                    String name = e.getName();
                    if (!name.endsWith(".class") || name.contains("-")) continue;   // not module-info or package-info
                    Class<?> c = Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, loader);
                    if (c.getAnnotation(Mod.class) != null) annotated.put(c.getAnnotation(Mod.class).value(), c);
                }
                for (Config m : mods == null ? List.<Config>of() : mods) {
                    Class<?> c = annotated.get(m.<String>get("modId"));
                    if (c == null) throw new IllegalStateException(jar.getFileName() + " has no @Mod(\"" + m.get("modId") + "\") class");
                    out.add(c);
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("Cannot load a class of " + jar.getFileName(), e);
            }
        }
        return out;
    }

    /** One line of input: a command, ticks, or a click of the player. */
    public void perform(String line) {
        if (line.isEmpty() || line.startsWith("#")) return;
        out.println("> " + line);
        String[] w = line.split("\\s+", 2);
        String arg = w.length > 1 ? w[1] : "";
        try {
            if (!online() && !OFFLINE_LINES.contains(w[0])) {
                say(PLAYER_NAME + " is offline (`login` first)");
            } else if (line.startsWith("/")) {
                server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), line);
            } else switch (w[0]) {
                case "tick" -> tick(arg.isEmpty() ? 1 : Integer.parseInt(arg));
                case "interact" -> interact(arg, false);
                case "sneak-interact" -> interact(arg, true);
                case "use" -> use();
                case "sneak-use" -> use(true);
                case "click" -> click(Integer.parseInt(arg.split("\\s+")[0]), arg.endsWith(" right") ? 1 : 0);
                case "close" -> player.closeContainer();
                case "set" -> set(arg);
                case "attack" -> attack(Args.of(arg, 1));
                case "summon" -> summon(Args.of(arg.replaceFirst("\\s*\\{.*$", ""), 3), arg.contains("{") ? arg.substring(arg.indexOf('{')) : null);
                case "grief" -> grief(Args.of(arg, 3));
                case "give" -> give(Args.of(arg, 1));
                case "select" -> select(Integer.parseInt(arg));
                case "toss" -> toss();
                case "use-block" -> useBlock(Args.of(arg, 3).pos());
                case "break" -> breakBlock(Args.of(arg, 3).pos());
                case "place" -> place(Args.of(arg, 3));
                case "hang" -> hang(Args.of(arg, 3));
                case "explode" -> explode(Args.of(arg, 4));
                case "tp" -> tp(Args.of(arg, 3));
                case "op" -> { player.setPermissionLevel(Integer.parseInt(arg)); say(PLAYER_NAME + "'s permission level is " + arg); }
                case "cure" -> cure(arg);
                case "raid" -> raid();
                case "stock" -> stock(arg);
                case "book-order" -> bookOrder(Args.of(arg, 2));
                case "build" -> build(Args.of(arg, 3));
                case "logout" -> logout();
                case "login" -> login();
                case "gamemode" -> gamemode(arg);
                case "creative" -> creative(Args.of(arg, 2));
                case "town" -> townPage(arg);
                case "found" -> VillageFounding.found(overworld, player, Args.of(arg, 3).pos());
                default -> say("Unknown action: " + w[0] + " (see the README's console lines)");
            }
        } catch (NumberFormatException e) {
            say("Not a number: " + arg);
        } catch (Args.Unusable e) {
            say(e.getMessage());
        }
        showChanges();
    }

    /** N server ticks: each level ticks with its entities (EntityTickEvent.Post after each), then ServerTickEvent.Post. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            server.tickServer();
            for (ServerLevel level : server.getAllLevels()) {
                level.tick(() -> true);
                for (Entity e : level.getAllEntities()) {
                    if (e.isRemoved()) continue;
                    e.tick();
                    NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(e));
                }
            }
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
            showChanges();
        }
        say("Ticked " + n + " (server tick " + server.getTickCount() + ", day time " + overworld.getDayTime() + ")");
    }

    /** Right-clicks the named entity with the main hand: EntityInteract first, then the entity's own interaction. */
    public void interact(String name, boolean sneaking) {
        Entity target = find(name);
        if (target == null) { say("No entity named " + name); return; }
        player.setShiftKeyDown(sneaking);
        try {
            PlayerInteractEvent.EntityInteract event = new PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND, target);
            if (!NeoForge.EVENT_BUS.post(event).isCanceled()) player.interactOn(target, InteractionHand.MAIN_HAND);
        } finally {
            player.setShiftKeyDown(false);
        }
    }

    /** Right-clicks the air with the held item. */
    public void use() {
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, InteractionHand.MAIN_HAND));
    }

    /** The same, sneaking or not. */
    public void use(boolean sneaking) {
        player.setShiftKeyDown(sneaking);
        try { use(); } finally { player.setShiftKeyDown(false); }
    }

    /** Clicks a slot of the open menu, as the player's screen would. */
    public void click(int slot) { click(slot, 0); }

    /** Clicks a slot of the open menu with a mouse button (0 left, 1 right). */
    public void click(int slot, int button) {
        if (player.containerMenu == player.inventoryMenu) { say("No menu is open"); return; }
        player.containerMenu.clicked(slot, button, ClickType.PICKUP, player);
    }

    /** A line's argument: a leading name or id (may hold spaces, may be empty), then up to max numbers at its end. */
    record Args(String name, double[] n) {
        /** The line can't be carried out as given: says why. */
        static final class Unusable extends RuntimeException {
            Unusable(String why) { super(why); }
        }

        static Args of(String arg, int max) {
            String[] w = arg.isBlank() ? new String[0] : arg.split("\\s+");
            int k = w.length;
            while (k > 0 && w.length - k < max && w[k - 1].matches("-?\\d+(\\.\\d+)?")) k--;
            double[] n = new double[w.length - k];
            for (int i = k; i < w.length; i++) n[i - k] = Double.parseDouble(w[i]);
            return new Args(String.join(" ", Arrays.copyOfRange(w, 0, k)), n);
        }
        /** The block at the first three numbers. */
        BlockPos pos() {
            if (n.length < 3) throw new Unusable("Give a block position: X Y Z");
            return BlockPos.containing(n[0], n[1], n[2]);
        }
        /** The named entity of the overworld. */
        Entity entity(Main m) {
            Entity e = m.find(name);
            if (e == null) throw new Unusable("No entity named " + name);
            return e;
        }
    }

    /** The player hits the entity (by default as hard as a bare hand); at no health left it dies and drops. */
    public void attack(Args a) {
        Entity target = a.entity(this);
        target.hurt(player.damageSources().playerAttack(player), a.n().length > 0 ? (float) a.n()[0] : (float) player.getAttributeValue(Attributes.ATTACK_DAMAGE));
        if (target instanceof LivingEntity l) say(target.getName().getString() + (l.isAlive() ? " has " + l.getHealth() + " health left" : " died"));
    }

    /** A mob or animal appears where the game would spawn one (at the player by default): FinalizeSpawnEvent may cancel it,
     *  otherwise it readies itself, takes on the data given (SNBT, as /summon's: {Size:3,Health:16f} a big slime, when
     *  any) and joins the level. */
    public void summon(Args a, String data) {
        Entity e = EntityType.byString(a.name()).map(t -> t.create(overworld)).orElse(null);
        if (!(e instanceof Mob mob)) { say("Unknown mob: " + a.name()); return; }
        Vec3 at = a.n().length > 0 ? Vec3.atBottomCenterOf(a.pos()) : player.position();
        mob.moveTo(at.x, at.y, at.z, 0f, 0f);
        if (NeoForge.EVENT_BUS.post(new FinalizeSpawnEvent(mob, overworld, at.x, at.y, at.z, MobSpawnType.NATURAL)).isSpawnCancelled()) {
            say("No " + mob.getName().getString() + " spawned there");
            return;
        }
        mob.finalizeSpawn(overworld, overworld.getCurrentDifficultyAt(mob.blockPosition()), MobSpawnType.NATURAL, null);
        if (data != null) {
            try {
                mob.load(mob.saveWithoutId(new CompoundTag()).merge(TagParser.parseTag(data)));
            } catch (CommandSyntaxException bad) {
                throw new Args.Unusable("Bad data: " + bad.getMessage());
            }
        }
        if (overworld.addFreshEntity(mob)) say(mob.getName().getString() + " appeared at " + mob.blockPosition().toShortString());
    }

    /** The named mob breaks the block by itself: LivingDestroyBlockEvent, and the block goes unless that is cancelled. */
    public void grief(Args a) {
        BlockPos pos = a.pos();
        if (!(a.entity(this) instanceof LivingEntity mob)) { say(a.name() + " can't break blocks"); return; }
        BlockState state = overworld.getBlockState(pos);
        if (!NeoForge.EVENT_BUS.post(new LivingDestroyBlockEvent(mob, pos, state)).isCanceled() && overworld.destroyBlock(pos, true))
            say(mob.getName().getString() + " broke " + state.getBlock().getIdString() + " at " + pos.toShortString());
    }

    /** Items into the player's inventory as /give puts them (what doesn't fit drops at the feet). */
    public void give(Args a) {
        Item item = BuiltInRegistries.ITEM.getOptional(ResourceLocation.tryParse(a.name())).orElse(Items.AIR);
        if (item == Items.AIR) { say("Unknown item: " + a.name()); return; }
        player.getInventory().placeItemBackInInventory(new ItemStack(item, a.n().length > 0 ? (int) a.n()[0] : 1));
    }

    /** The hotbar slot (0 to 8) in the player's hand. */
    public void select(int slot) {
        if (slot < 0 || slot > 8) { say("Hotbar slots are 0 to 8"); return; }
        player.getInventory().selected = slot;
        ItemStack held = player.getMainHandItem();
        tell("(in hand) " + (held.isEmpty() ? "nothing" : describe(held, held.getCount())));
    }

    /** The held stack is thrown out (ItemTossEvent for the item it becomes). */
    public void toss() {
        ItemEntity item = player.drop(player.getInventory().removeItem(player.getInventory().selected, Integer.MAX_VALUE), false);
        if (item == null) say("Nothing in hand");
        else NeoForge.EVENT_BUS.post(new ItemTossEvent(item));
    }

    /** Right-clicks a block (its top) with the main hand: RightClickBlock first, then (not cancelled or denied) the block's own
     *  use, and when that did nothing, the held item's use on the block (a hoe tills). */
    public void useBlock(BlockPos pos) {
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
        PlayerInteractEvent.RightClickBlock e = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, hit));
        if (e.isCanceled()) return;
        boolean wasAsleep = player.isSleeping();
        InteractionResult used = e.getUseBlock() == TriState.FALSE ? InteractionResult.PASS
                : overworld.getBlockState(pos).useWithoutItem(overworld, player, hit);
        if (!wasAsleep && player.isSleeping()) say(PLAYER_NAME + " lies in the bed at " + player.getSleepingPos().get().toShortString());
        if (used.consumesAction()) return;
        ItemStack held = player.getMainHandItem();
        BlockState was = overworld.getBlockState(pos);
        if (!held.isEmpty() && held.getItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit)).consumesAction()
                && overworld.getBlockState(pos) != was)
            say(PLAYER_NAME + " turned " + was.getBlock().getIdString() + " at " + pos.toShortString() + " into "
                    + overworld.getBlockState(pos).getBlock().getIdString());
    }

    /** The player breaks the block: BreakEvent (cancelled: it stays), then it goes and its drop lands after BlockDropsEvent. */
    public void breakBlock(BlockPos pos) {
        BlockState state = overworld.getBlockState(pos);
        if (state.isAir() || NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(overworld, pos, state)).isCanceled()) return;
        overworld.removeBlock(pos, false);
        List<ItemEntity> drops = new ArrayList<>();
        if (state.getBlock().asItem() != Items.AIR) drops.add(new ItemEntity(overworld, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, new ItemStack(state.getBlock())));
        NeoForge.EVENT_BUS.post(new BlockDropsEvent(drops, player));
        drops.forEach(overworld::addFreshEntity);
        say(PLAYER_NAME + " broke " + state.getBlock().getIdString() + " at " + pos.toShortString());
    }

    /** The player places the block of an item from the inventory: EntityPlaceEvent after it is set (cancelled: taken back), one item used.
     *  A bed, as the game lays one, goes in whole: its foot there, its head a block on the way the player faces. */
    public void place(Args a) {
        BlockPos pos = a.pos();
        Block block = BuiltInRegistries.BLOCK.getOptional(ResourceLocation.tryParse(a.name())).orElse(Blocks.AIR);
        int slot = slotOf(block.asItem());
        BlockState was = overworld.getBlockState(pos), state = block.defaultBlockState();
        BlockPos head = block instanceof BedBlock ? pos.relative(player.getDirection()) : null;
        BlockState wasHead = head == null ? null : overworld.getBlockState(head);
        if (slot < 0) { say(PLAYER_NAME + " has no block " + a.name()); return; }
        BlockPos taken = !was.canBeReplaced() ? pos : head != null && !wasHead.canBeReplaced() ? head : null;
        if (taken != null) { say("There is " + overworld.getBlockState(taken).getBlock().getIdString() + " at " + taken.toShortString()); return; }
        if (head != null) {
            state = state.setValue(BedBlock.FACING, player.getDirection());
            overworld.setBlockAndUpdate(head, state.setValue(BedBlock.PART, BedPart.HEAD));
        }
        overworld.setBlockAndUpdate(pos, state);
        if (NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(overworld, pos, state, player)).isCanceled()) {
            overworld.setBlockAndUpdate(pos, was);
            if (head != null) overworld.setBlockAndUpdate(head, wasHead);
        } else { player.getInventory().items.get(slot).shrink(1); say(PLAYER_NAME + " placed " + a.name() + " at " + pos.toShortString()); }
    }

    /** The player hangs a building token from the inventory in an item frame at the block: the host registers the room
     *  around the frame as that kind of building, or refuses. */
    public void hang(Args a) {
        int slot = slotOf(BuiltInRegistries.ITEM.getOptional(ResourceLocation.tryParse(a.name())).orElse(Items.AIR));
        if (slot < 0) say(PLAYER_NAME + " has no " + a.name());
        else RoomScan.hang(overworld, player, player.getInventory().items.get(slot), a.pos());
    }

    /** The first inventory slot that holds the item (not air), or -1. */
    private int slotOf(Item item) {
        List<ItemStack> items = player.getInventory().items;
        for (int i = 0; i < items.size(); i++) if (item != Items.AIR && items.get(i).is(item)) return i;
        return -1;
    }

    /** An explosion of the power (4, TNT's, by default) at the block, set off by the named entity if any (a creeper goes
     *  with it): ExplosionEvent.Detonate, then the entities are hurt and the blocks go. */
    public void explode(Args a) {
        Entity source = a.name().isEmpty() ? null : a.entity(this);
        Vec3 at = Vec3.atCenterOf(a.pos());
        float power = a.n().length > 3 ? (float) a.n()[3] : 4f;
        int broken = overworld.explode(source, at.x, at.y, at.z, power, Level.ExplosionInteraction.TNT).getToBlow().size();
        if (source instanceof Creeper) source.discard();
        say("Explosion at " + a.pos().toShortString() + ": " + broken + " blocks broken");
    }

    /** Moves the player, or the named entity, to the block. */
    public void tp(Args a) {
        Entity e = a.name().isEmpty() ? player : a.entity(this);
        Vec3 at = Vec3.atBottomCenterOf(a.pos());
        e.teleportTo(at.x, at.y, at.z);
    }

    /** Cures a zombie villager as a player does: a splash potion of weakness, then a golden apple from the hand. */
    public void cure(String name) {
        if (!(find(name) instanceof ZombieVillager zv)) { say("No zombie villager named " + name); return; }
        zv.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 1800, 0, false, true));
        interact(name, false);
        say(zv.isConverting() ? name + " is being cured" : "Hold a golden apple to cure " + name);
    }

    /** A raid starts on the player's village as the game starts one: the player is there with Bad Omen, which the raid uses up. */
    public void raid() {
        VillageManager mgr = VillageManagerRegistry.get(server).findVillageAt(overworld, player.blockPosition());
        if (mgr == null) { say(PLAYER_NAME + " isn't in a village"); return; }
        player.addEffect(new MobEffectInstance(MobEffects.BAD_OMEN, 120000, 0, false, true));
        if (mgr.raids().onBadOmen(overworld, player, 1)) player.removeEffect(MobEffects.BAD_OMEN);
        else say("No raid starts on " + mgr.getName());
    }

    /** A row of the Storage room's Stock tab, filled in as the player types it (the village the player is in): keep COUNT
     *  of the item in Storage, or make COUNT once: `stock ITEM COUNT [once]`. */
    public void stock(String arg) {
        String[] w = arg.split("\\s+");
        Item item = BuiltInRegistries.ITEM.getOptional(ResourceLocation.tryParse(w[0])).orElse(Items.AIR);
        VillageManager v = VillageManagerRegistry.get(server).findVillageAt(overworld, player.blockPosition());
        if (item == Items.AIR || w.length < 2) say("Give an item and a count: stock ITEM COUNT [once]");
        else if (v == null) say(PLAYER_NAME + " isn't in a village");
        else tell(StockReserves.stockTab(player, v, item, Integer.parseInt(w[1]), w.length > 2 && w[2].equals("once")));
    }

    /** Books ordered on the Enchanter's page of the village the player is in: `book-order ENCHANTMENT LEVEL COUNT`. */
    public void bookOrder(Args a) {
        VillageManager v = VillageManagerRegistry.get(server).findVillageAt(overworld, player.blockPosition());
        if (a.name().isEmpty() || a.n().length < 2) say("Give an enchantment, its level and a count: book-order ENCHANTMENT LEVEL COUNT");
        else if (v == null) say(PLAYER_NAME + " isn't in a village");
        else tell(BookOrders.page(player, v, a.name(), (int) a.n()[0], (int) a.n()[1]));
    }

    /** A blueprint ordered built at a spot of the player's village: the village's build project starts, for its Builder
     *  to build: `build BLUEPRINT X Y Z`. */
    public void build(Args a) {
        BlockPos at = a.pos();
        VillageManager v = VillageManagerRegistry.get(server).findVillageAt(overworld, at);
        if (v == null || !v.contains(player.blockPosition())) { say("Build orders are for a spot in the village " + PLAYER_NAME + " is in"); return; }
        BuildProjects.Project p = BuildProjects.get(server).start(a.name(), at);
        say(p == null ? "No blueprint named " + a.name() + " (the host's blueprints: tower)"
                : "Build project: " + a.name() + " at " + at.toShortString() + " (" + p.sizeX + "x" + p.sizeY + "x" + p.sizeZ + ") in " + v.getName());
    }

    /** The player's game mode: creative or survival. */
    public void gamemode(String mode) {
        if (!mode.equals("creative") && !mode.equals("survival")) { say("Game modes: creative, survival"); return; }
        player.getAbilities().instabuild = mode.equals("creative");
        say(PLAYER_NAME + " is in " + mode + " mode");
    }

    /** As a creative-mode player: a stack from the creative menu into slot SLOT of the inventory screen (9-35 the main
     *  inventory, 36-44 the hotbar), sent to the server as the client sends it: a new stack of the item, or with none a
     *  copy of the held stack (as a middle-click copies one). */
    public void creative(Args a) {
        if (!player.isCreative()) { say(PLAYER_NAME + " isn't in creative mode (gamemode creative)"); return; }
        if (a.n().length == 0) throw new Args.Unusable("Give the slot: creative [ITEM [COUNT]] SLOT");
        ItemStack stack = player.getMainHandItem().copy();
        if (!a.name().isEmpty()) {
            Item item = BuiltInRegistries.ITEM.getOptional(ResourceLocation.tryParse(a.name())).orElse(Items.AIR);
            if (item == Items.AIR) { say("Unknown item: " + a.name()); return; }
            stack = new ItemStack(item, a.n().length > 1 ? (int) a.n()[0] : 1);
        }
        player.connection.handleSetCreativeModeSlot(new ServerboundSetCreativeModeSlotPacket((short) a.n()[a.n().length - 1], stack));
    }

    /** Opens the named Mayor's town page as the host does (a menu); its screen then asks for the land page's people. */
    public void townPage(String name) {
        if (!(find(name) instanceof MayorEntity mayor)) { say("No Mayor named " + name); return; }
        if (player.openMenu(mayor).isEmpty()) return;
        showChanges();
        ModPayloads.askPeople(player, mayor);
    }

    /** Sets a value on the open Menu Expander screen (a settings row, a village rule, a form field): `set ID VALUE`. */
    public void set(String arg) {
        String[] w = arg.split("\\s+", 2);
        if (!(player.containerMenu instanceof ScreenMenu screen)) { say("No Menu Expander screen is open"); return; }
        screen.set(player, w[0], w.length > 1 ? w[1] : "");
    }

    /** End of input: ServerStoppingEvent, the player leaves, everything is saved. */
    public void stop() {
        say("Stopping the server");
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        if (online()) leave();
        server.saveEverything(false, true, true);
        ServerLifecycleHooks.setCurrentServer(null);
    }

    /** An entity of the overworld by its custom name, given name or villager name (any case). */
    public Entity find(String name) {
        for (Entity e : overworld.getAllEntities()) {
            if (e == player || e.isRemoved()) continue;
            if (e.hasCustomName() && e.getCustomName().getString().equalsIgnoreCase(name)) return e;
            if (e instanceof NpcEntity npc) {
                if (name.equalsIgnoreCase(npc.givenName())) return e;
                VillagerModel m = village.getModel(npc.getNpcId());
                if (m != null && name.equalsIgnoreCase(m.name())) return e;
            }
        }
        for (Entity e : overworld.getAllEntities())
            if (e != player && !e.isRemoved() && e.getName().getString().equalsIgnoreCase(name)) return e;
        return null;
    }

    private String villagerNames() {
        List<String> names = new ArrayList<>();
        for (VillagerModel m : village.getVillagers()) names.add(m.name());
        return names.size() + " villagers (" + String.join(", ", names) + ")";
    }

    // --- what the player's screen shows: a menu that opened, items received ---

    private void showChanges() {
        AbstractContainerMenu menu = player.containerMenu;
        if (menu != player.inventoryMenu) {
            String shown = renderMenu(menu);
            if (menu != shownMenu || !shown.equals(shownMenuText)) out.print(shown);
            shownMenuText = shown;
        } else if (shownMenu != null && shownMenu != menu) {
            tell("(menu closed)");
        }
        shownMenu = menu;
        Inventory inv = player.getInventory();
        List<ItemStack> now = new ArrayList<>();
        for (int i = 0; i < inv.getContainerSize(); i++) now.add(inv.getItem(i).copy());
        if (shownInventory != null) {
            for (int i = 0; i < now.size(); i++) {
                ItemStack was = shownInventory.get(i), is = now.get(i);
                if (is.isEmpty()) continue;
                ItemStack a = was.copy(), b = is.copy();   // a tool's wear alone is not an item received
                a.remove(DataComponents.DAMAGE);
                b.remove(DataComponents.DAMAGE);
                if (was.isEmpty() || !ItemStack.isSameItemSameComponents(a, b)) printReceived(is, is.getCount());
                else if (is.getCount() > was.getCount()) printReceived(is, is.getCount() - was.getCount());
            }
        }
        shownInventory = now;
    }

    /** The menu as its screen shows it: the title, then each slot of the menu (not the player's inventory) that shows a named item. */
    private String renderMenu(AbstractContainerMenu menu) {
        StringBuilder b = new StringBuilder();
        Component title = player.menuTitle;
        b.append("[to ").append(PLAYER_NAME).append("] (menu) ")
                .append(title == null ? menu.getClass().getSimpleName() : title.getString()).append('\n');
        for (int i = 0; i < menu.slots.size(); i++) {
            Slot s = menu.slots.get(i);
            if (s.container instanceof Inventory || !s.hasItem() || s.getItem().getHoverName().getString().isBlank()) continue;
            b.append("    slot ").append(i).append(": ").append(describe(s.getItem(), s.getItem().getCount())).append('\n');
            appendLore(b, s.getItem());
        }
        if (!menu.getCarried().isEmpty()) b.append("    carried: ").append(describe(menu.getCarried(), menu.getCarried().getCount())).append('\n');
        return b.toString();
    }

    private void printReceived(ItemStack stack, int count) {
        tell("(received) " + describe(stack, count));
        printLore(stack);
        WrittenBookContent book = stack.get(DataComponents.WRITTEN_BOOK_CONTENT);
        if (book == null) return;
        out.println("    book \"" + book.title().raw() + "\" by " + book.author());
        for (int p = 0; p < book.pages().size(); p++) {
            out.println("    -- page " + (p + 1) + " --");
            for (String l : book.pages().get(p).raw().getString().split("\n")) out.println("    " + l);
        }
    }

    private void printLore(ItemStack stack) {
        StringBuilder b = new StringBuilder();
        appendLore(b, stack);
        out.print(b);
    }

    private static void appendLore(StringBuilder b, ItemStack stack) {
        ItemLore lore = stack.get(DataComponents.LORE);
        if (lore != null) for (Component l : lore.lines()) b.append("      | ").append(l.getString()).append('\n');
    }

    private static String describe(ItemStack stack, int count) {
        return count + " x " + stack.getHoverName().getString();
    }

    private void tell(String text) { out.println("[to " + PLAYER_NAME + "] " + text); }

    private void say(String text) { out.println("[server] " + text); }

    /** The player as the start sees it: a server player that remembers the title of the menu it opened, as its screen shows it. */
    public static final class StartPlayer extends ServerPlayer {
        public Component menuTitle;

        StartPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) { super(server, level, profile); }

        @Override
        public OptionalInt openMenu(MenuProvider provider) {
            OptionalInt id = super.openMenu(provider);
            if (id.isPresent()) menuTitle = provider.getDisplayName();
            return id;
        }
    }
}
