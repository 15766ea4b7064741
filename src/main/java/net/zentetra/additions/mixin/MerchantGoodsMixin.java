/*
 * Adds merchant goods in three places. When candidates returns a profession's item list, items
 * from a per-profession item tag are appended to it. Each create call is wrapped in calls that
 * start and end a produced-goods pass in VillageProduce, and each choose call first hands its
 * choice pool to that pass. Every hook uses require = 0, so a target that no longer resolves is
 * skipped and the catalog keeps its own behavior.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.VillageManager;
import com.alex.test.village.villagers.core.Profession;
import com.alex.test.village.visitors.MerchantCatalog;
import com.alex.test.village.visitors.MerchantOffer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.zentetra.additions.VillageProduce;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Traders stock more goods. The {@code zentetra_additions:merchant_goods/<profession>}
 * item tag is unioned into each profession's candidate list; the catalog still
 * decides how many, and which, appear.
 *
 * While a catalog is being created (between the HEAD and RETURN hooks on
 * {@code create}), {@link VillageProduce} may adjust every choice pool before an
 * item is drawn from it.
 */
@Mixin(value = MerchantCatalog.class, remap = false)
abstract class MerchantGoodsMixin {

    /** Adds the profession's extra-goods tag entries to the returned candidates. */
    @Inject(method = "candidates(Lcom/alex/test/village/villagers/core/Profession;)Ljava/util/List;",
            at = @At("RETURN"), cancellable = true, remap = false, require = 0)
    private static void zentetraAdditions$moreGoods(Profession job, CallbackInfoReturnable<List<Item>> cir) {
        try {
            // The tag path comes from the profession's name() lowercased with Locale.ROOT, so it
            // does not change with the server's default locale; a name() of FARMER gives
            // merchant_goods/farmer.
            var tag = TagKey.create(Registries.ITEM,
                ResourceLocation.fromNamespaceAndPath(
                    "zentetra_additions", "merchant_goods/" + job.name().toLowerCase(Locale.ROOT)));
            // Tag items are added to a new ArrayList copy, so the list that candidates returned is
            // never written to. The starting size shows later whether anything was added.
            List<Item> out = new ArrayList<>(cir.getReturnValue());
            int before = out.size();
            // getTagOrEmpty yields nothing for a tag with no entries, so a profession without a
            // tag keeps its list. The contains check keeps out duplicates, so the result is the
            // original order followed by new tag items.
            for (Holder<Item> h : BuiltInRegistries.ITEM.getTagOrEmpty(tag)) {
                if (!out.contains(h.value())) out.add(h.value());
            }
            // The return value is replaced only when something was added. List.copyOf makes an
            // unmodifiable copy and throws on a null element, and the catch then keeps the
            // original list.
            if (out.size() != before) cir.setReturnValue(List.copyOf(out));
        } catch (RuntimeException | LinkageError ignored) {
            // On failure, leave the candidate list untouched.
        }
    }

    /** Starts the produced-goods pass before the catalog is built. */
    @Inject(method = "create",
            at = @At("HEAD"), remap = false, require = 0)
    private static void zentetraAdditions$catalogStart(ServerLevel level, VillageManager village,
                                                        CallbackInfoReturnable<List<MerchantOffer>> cir) {
        // Runs before create does any work, so VillageProduce has the village before any choose
        // call in this build.
        VillageProduce.startCatalog(village);
    }

    /** ...and ends it once the catalog is made. */
    @Inject(method = "create",
            at = @At("RETURN"), remap = false, require = 0)
    private static void zentetraAdditions$catalogEnd(ServerLevel level, VillageManager village,
                                                      CallbackInfoReturnable<List<MerchantOffer>> cir) {
        VillageProduce.endCatalog();
    }

    /** Lets the produced-goods pass adjust the pool before an item is drawn from it. */
    @Inject(method = "choose",
            at = @At("HEAD"), remap = false, require = 0)
    private static void zentetraAdditions$producedExtras(List<Item> choices, Set<Item> used,
                                                          Profession profession, CallbackInfoReturnable<Item> cir) {
        try {
            // The live choices list itself is passed, so whatever keepProduced does to it is what
            // choose then draws from. The used set and the profession are not forwarded.
            VillageProduce.keepProduced(choices);
        } catch (RuntimeException | LinkageError ignored) {
            // On failure, the choice pool is left as it was.
        }
    }
}
