// The start: the stand-in's dedicated server (not Minecraft's own Main). It does the host's part and no more: a server
// with an overworld in a run folder, a small village, an operator; loads the mod as NeoForge does; then plays the lines
// of standard input as the player's actions and ticks, printing what reaches the player or the log.
package net.minecraft.server;

import com.alex.test.command.VillagerCommands;
import com.alex.test.entity.NpcEntity;
import com.alex.test.village.VillageManager;
import com.alex.test.village.VillageManagerRegistry;
import com.alex.test.village.VillagerModel;
import com.mojang.authlib.GameProfile;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.OptionalInt;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.dedicated.StartVillage;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.flat.FlatLayerInfo;
import net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.fml.loading.mixin.MixinClassLoader;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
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
    public static final String[] MODS = {"minecraft", "neoforge", "zentetra", "zentetra_menu_expander", "zentetra_additions"};

    /** The host's listeners stay on the game bus (a static bus) for every start in this JVM. */
    private static boolean hostListening;

    public final MinecraftServer server;
    public final ServerLevel overworld;
    public final StartPlayer player;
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

        // 2. the world: the village, and an operator standing in it
        GameProfile profile = new GameProfile(StartVillage.id("player/" + PLAYER_NAME), PLAYER_NAME);
        server.getPlayerList().op(profile);
        village = StartVillage.build(overworld, profile.getId(), profile.getName());
        server.loadLevelData(); // level.dat of an earlier start: its difficulty, spawn and game rules replace the new world's
        player = new StartPlayer(server, overworld, profile);
        player.moveTo(StartVillage.PLAYER_POS.getX() + 0.5, StartVillage.PLAYER_POS.getY(), StartVillage.PLAYER_POS.getZ() + 0.5, 0f, 0f);
        say("Village " + village.getName() + " at the bell " + village.getBellPos().toShortString() + ", owned by " + PLAYER_NAME + ": "
                + village.getBuildings().size() + " buildings, " + villagerNames() + ".");

        // 3. the mods, as NeoForge loads them: the host first (its own /villager command), then this mod
        ModList.get().clear();
        for (String id : MODS) ModList.get().add(id);
        say("Mods: " + String.join(", ", ModList.get().getModIds()));
        if (!hostListening) {
            hostListening = true;
            NeoForge.EVENT_BUS.addListener(RegisterCommandsEvent.class, e -> VillagerCommands.register(e.getDispatcher()));
        }
        IEventBus modBus = BusBuilder.builder().build();
        ModContainer container = constructMod(MOD_CLASS, modBus);
        Path serverConfig = server.getWorldPath(LevelResource.ROOT).resolve("serverconfig"); // as NeoForge keeps SERVER configs
        for (ModConfig config : container.getConfigs()) {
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
        server.getPlayerList().placeNewPlayer(player);
        overworld.addNewPlayer(player);
        player.setPermissionLevel(server.getProfilePermissions(profile));
        say(PLAYER_NAME + " joined the game");
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        showChanges();
    }

    /** The overworld's level stem: a flat world of these layers, or (none given) an ordinary generator. Set on every start,
     *  since the registries are shared by every server in this JVM. */
    private void overworldStem(String flat) {
        ChunkGenerator generator = new ChunkGenerator() { };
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

    /** Constructs the {@code @Mod} class with the mod bus and a container named after its mod id, and gives the container. */
    private static ModContainer constructMod(String className, IEventBus modBus) {
        try {
            Class<?> cls = Class.forName(className);
            Mod mod = cls.getAnnotation(Mod.class);
            if (mod == null) throw new IllegalStateException(className + " has no @Mod annotation");
            ModContainer container = new ModContainer(mod.value());
            cls.getConstructor(IEventBus.class, ModContainer.class).newInstance(modBus, container);
            return container;
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("The mod failed to construct", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot construct the mod " + className, e);
        }
    }

    /** One line of input: a command, ticks, or a click of the player. */
    public void perform(String line) {
        if (line.isEmpty() || line.startsWith("#")) return;
        out.println("> " + line);
        String[] w = line.split("\\s+", 2);
        String arg = w.length > 1 ? w[1] : "";
        try {
            if (line.startsWith("/")) {
                server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), line);
            } else switch (w[0]) {
                case "tick" -> tick(arg.isEmpty() ? 1 : Integer.parseInt(arg));
                case "interact" -> interact(arg, false);
                case "sneak-interact" -> interact(arg, true);
                case "use" -> use();
                case "click" -> click(Integer.parseInt(arg));
                case "set" -> set(arg);
                default -> say("Unknown action: " + w[0] + " (try /command, tick N, interact NAME, sneak-interact NAME, use, click N)");
            }
        } catch (NumberFormatException e) {
            say("Not a number: " + arg);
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

    /** Clicks a slot of the open menu, as the player's screen would. */
    public void click(int slot) {
        if (player.containerMenu == player.inventoryMenu) { say("No menu is open"); return; }
        player.containerMenu.clicked(slot, 0, ClickType.PICKUP, player);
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
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        server.getPlayerList().remove(player);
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
                if (was.isEmpty() || !ItemStack.isSameItemSameComponents(was, is)) printReceived(is, is.getCount());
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
