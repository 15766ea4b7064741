/*
 * Explains in the villager's diary why a cook session ended quickly. The head of doTick notes the
 * session's first tick and copies the private recipe and sub fields, read by reflection, so their
 * last values are still known at stop. The head of doStop decides from those copies whether to
 * log, and the return of doStop clears them for the next session. When no dish was chosen, it also
 * runs the planner's checks on every unlocked recipe through CookActivity's static helpers. All
 * failures are swallowed, so the activity runs unchanged.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.brain.Activity;
import com.alex.test.village.brain.VillagerDiary;
import com.alex.test.village.villagers.cook.CookPlanner;
import com.alex.test.village.villagers.cook.VillageKitchens;
import com.alex.test.village.villagers.cook.behavior.CookActivity;
import com.alex.test.village.villagers.cook.settings.CookSettings;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * When the cook stops within 1200 ticks without having worked, started a dish or reached a step, the
 * diary gains a line saying what it had found, followed by a dish by dish account of why each learnt
 * dish could not be cooked. At most once every 6000 ticks per villager.
 */
@Mixin(
        value  = CookActivity.class,
        remap  = false
)
abstract class CookQuitDiaryMixin {

    /**
     * Game time of this session's first tick, or -1 when no tick has run since the last stop.
     */
    @Unique private long zentetraAdditions$started = -1;
    @Unique private Object zentetraAdditions$lastRecipe;
    /**
     * Simple class name of the last non-null sub value seen, not the object itself.
     */
    @Unique private String zentetraAdditions$lastSub;
    /**
     * Time of the last quit line for each villager, shared by all cooks.
     */
    @Unique private static final Map<UUID, Long> zentetraAdditions$said = new HashMap<>();
    /**
     * Reflected CookActivity fields, cached by name. A name that cannot be found yields null,
     * which computeIfAbsent does not store, so that name is looked up again on every call.
     */
    @Unique private static final Map<String, Field> zentetraAdditions$fields = new HashMap<>();

    /**
     * Reads a private CookActivity field on this instance. Null means the field holds null, is
     * missing, or could not be read, and callers cannot tell these cases apart.
     */
    @Unique
    private Object zentetraAdditions$get(String name) {
        try {
            Field f = zentetraAdditions$fields.computeIfAbsent(name, n -> {
                try {
                    Field x = CookActivity.class.getDeclaredField(n);
                    x.setAccessible(true);
                    return x;
                } catch (ReflectiveOperationException | RuntimeException e) { return null; }
            });
            return f == null ? null : f.get(this);
        } catch (ReflectiveOperationException | RuntimeException e) { return null; }
    }

    @Inject(method = "doTick", at = @At("HEAD"), remap = false, require = 0)
    private void zentetraAdditions$tick(Activity.Context ctx,
            CallbackInfoReturnable<Activity.Status> cir) {
        try {
            // Only the first tick after a reset sets the start, so the duration measured at stop
            // covers the whole session.
            if (zentetraAdditions$started < 0) zentetraAdditions$started = ctx.level().getGameTime();
            Object r = zentetraAdditions$get("recipe");
            // Null values never overwrite earlier copies, so the last seen recipe and step survive
            // into doStop.
            if (r != null) zentetraAdditions$lastRecipe = r;
            Object s = zentetraAdditions$get("sub");
            if (s != null) zentetraAdditions$lastSub = s.getClass().getSimpleName();
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    @Inject(method = "doStop", at = @At("HEAD"), remap = false, require = 0)
    private void zentetraAdditions$stop(Activity.Context ctx, CallbackInfo ci) {
        try {
            long now = ctx.level().getGameTime();
            // Each of these ends without logging: work done, no tick ever seen, a session over
            // 1200 ticks, a step reached, or a dish chosen now or earlier.
            if (Boolean.TRUE.equals(zentetraAdditions$get("workedThisSession"))) return;
            if (zentetraAdditions$started < 0) return;
            if (now - zentetraAdditions$started > 1200) return;
            if (zentetraAdditions$lastSub != null) return;
            if (zentetraAdditions$lastRecipe != null || zentetraAdditions$get("recipe") != null) return;

            UUID id = ctx.npc().getUUID();
            Long last = zentetraAdditions$said.get(id);
            // A negative gap, from game time going backwards, also counts as too soon.
            if (last != null && now - last < 6000) return;
            zentetraAdditions$said.put(id, now);

            Object r = zentetraAdditions$get("recipe");
            if (r == null) r = zentetraAdditions$lastRecipe;
            Object heat = zentetraAdditions$get("heat");
            Object station = zentetraAdditions$get("station");
            Object batches = zentetraAdditions$get("plannedBatches");
            // Fields that cannot be read show as none, or as null for batches. Example: a 40 tick
            // session with nothing found reads "COOK stopped after 40 ticks without cooking: no
            // dish started, null batch(es) planned, heat none, station none".
            String line = "COOK stopped after " + (now - zentetraAdditions$started)
                    + " ticks without cooking: "
                    + (r == null ? "no dish started"
                        : "dish " + (r instanceof CookActivity.Recipe rec
                                ? BuiltInRegistries.ITEM.getKey(rec.result()).getPath() : String.valueOf(r)))
                    + ", " + batches + " batch(es) planned, heat " + (heat == null ? "none" : "found")
                    + ", station " + (station instanceof BlockPos p ? p.toShortString() : "none")
                    + (zentetraAdditions$lastSub == null ? "" : ", last step " + zentetraAdditions$lastSub);
            ctx.brain().diary().log(VillagerDiary.ts(ctx.level()) + " " + line);

                // The dish by dish account is a second diary line, written only when no dish was
                // started.
                if (r == null) {
                    String why = zentetraAdditions$dishes(ctx);
                    if (why != null) {
                        ctx.brain().diary().log(VillagerDiary.ts(ctx.level()) + " COOK dish by dish: " + why);
                }
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    @Inject(method = "doStop", at = @At("RETURN"), remap = false, require = 0)
    private void zentetraAdditions$reset(Activity.Context ctx, CallbackInfo ci) {
        // Runs after this method's head injection, so the log above still sees this session's
        // values. Clearing them lets the next doTick record a fresh start.
        zentetraAdditions$started = -1;
        zentetraAdditions$lastSub = null;
        zentetraAdditions$lastRecipe = null;
    }

    @Unique
    private static String zentetraAdditions$dishes(Activity.Context ctx) {
        try {
            // Private static helpers of CookActivity, reached by reflection.
            Method pm = CookActivity.class.getDeclaredMethod("pantry", Activity.Context.class);
            pm.setAccessible(true);
            Method km = CookActivity.class.getDeclaredMethod("findKitchen", Activity.Context.class);
            km.setAccessible(true);
            // A null receiver works because both helpers are static. A missing or changed
            // signature throws and ends in the couldn't-check text.
            CookPlanner.Pantry pantry = (CookPlanner.Pantry) pm.invoke(null, ctx);
            VillageKitchens kitchens = (VillageKitchens) km.invoke(null, ctx);
            if (pantry == null) return "no pantry (no Storage it can use)";
            if (kitchens == null) return "no Kitchen found";
            CookSettings settings = CookSettings.of(ctx.npc());
            int skill = ctx.brain().cookSkillLevel();
            StringBuilder b = new StringBuilder();
            int shown = 0;
            for (CookActivity.Recipe rec : CookActivity.recipes()) {
                String dish = BuiltInRegistries.ITEM.getKey(rec.result()).getPath();
                String why;
                // Locked recipes are skipped silently and do not count toward the 14 shown.
                if (!CookPlanner.isUnlocked(rec, skill)) continue;
                // Checks run in this order: settings, shelf target reached, missing inputs, heat,
                // fuel, then the planner's own candidate test. The first match gives the reason.
                if (!settings.allowsRecipe(rec.result())) why = "off in Cook settings";
                else if (CookPlanner.deficit(pantry, settings, rec) <= 0)
                    why = "shelf full (" + pantry.count(rec.result()) + " of target "
                            + pantry.target(settings, rec.result()) + ")";
                else {
                    StringBuilder miss = new StringBuilder();
                    // Each short input is listed as its item path and have/need. For example,
                    // wheat 1/3 means the pantry holds 1 and a batch takes 3.
                    for (Map.Entry<Item, Integer> in : rec.inputsPerBatch().entrySet())
                        if (pantry.count(in.getKey()) < in.getValue())
                            miss.append(BuiltInRegistries.ITEM.getKey(in.getKey()).getPath()).append(' ')
                                    .append(pantry.count(in.getKey())).append('/').append(in.getValue()).append(' ');
                    if (miss.length() > 0) why = "needs " + miss.toString().trim();
                    else if (rec.needsFurnace() && CookPlanner.pickHeat(kitchens, rec, false) == null)
                        why = "no heat it can use";
                    else if (rec.needsFurnace() && CookPlanner.fuelSmelts(pantry, settings, rec, 1) <= 0)
                        why = "no fuel it may burn";
                    else if (!CookPlanner.isCandidate(kitchens, pantry, settings, rec, skill))
                        why = "ruled out by ZenteTra (batch too small?)";
                    else why = "OK";
                }
                // Only the first 14 unlocked dishes are written; the rest are still checked but
                // left out.
                if (shown++ < 14) b.append(dish).append(": ").append(why).append("; ");
            }
            // An empty result means no recipe is unlocked at this skill. The regex drops the final
            // separator.
            return b.length() == 0 ? "no dishes learnt" : b.toString().replaceAll("; $", "");
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // Any reflection or runtime failure is reported by its exception class name instead of
            // aborting the log.
            return "couldn't check (" + e.getClass().getSimpleName() + ")";
        }
    }
}
