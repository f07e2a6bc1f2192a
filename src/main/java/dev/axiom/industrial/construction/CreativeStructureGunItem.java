/*
 * Provides a single-stack item that, for creative players only, either builds the selected plant
 * layout or opens the construction catalog. Its chosen plant, rotation and replace flag live in
 * one sub-tag of the stack. That sub-tag is written by select, which
 * ConstructionNetwork.applySelection calls after the client picks a plant. Using the item while
 * not sneaking, with a known plant selected, starts ConstructionService.build on the server. Any
 * other use opens the catalog on the client.
 */
package dev.axiom.industrial.construction;

import dev.axiom.industrial.PlantLayouts;
import dev.axiom.industrial.client.ClientHooks;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;

/** The Creative-only construction tool. */
public final class CreativeStructureGunItem extends Item {
    public static final String TAG = "AxiomConstruction";

    public CreativeStructureGunItem() { super(new Item.Properties().m_41487_(1)); }

    /**
     * A stack without a tag yields an empty compound, so the readers below fall back to default
     * values instead of failing.
     */
    private static CompoundTag settings(ItemStack stack) {
        return stack.m_41782_() ? stack.m_41783_().m_128469_(TAG) : new CompoundTag();
    }

    public static String selection(ItemStack stack) { return settings(stack).m_128461_("Plant"); }
    /**
     * floorMod keeps any stored value in range 0 to 3: -1 becomes 3 and 5 becomes 1, so the
     * tooltip's four-entry direction array is always indexed safely.
     */
    public static int rotation(ItemStack stack) { return Math.floorMod(settings(stack).m_128451_("Rotation"), 4); }
    public static boolean replace(ItemStack stack) { return settings(stack).m_128471_("Replace"); }

    /**
     * The whole sub-tag is replaced each time, so all three settings are always written together.
     */
    static void select(ItemStack stack, String id, int rotation, boolean replace) {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Plant", id); tag.m_128405_("Rotation", rotation); tag.m_128379_("Replace", replace);
        stack.m_41700_(TAG, tag);
    }

    // Handle the use before the targeted block gets its own interaction.
    @Override public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) {
        return m_6225_(context);
    }

    /**
     * Without a player there is no creative check or hand to use, so the use fails.
     */
    @Override public InteractionResult m_6225_(UseOnContext context) {
        return context.m_43723_() == null ? InteractionResult.FAIL
                : activate(context.m_43725_(), context.m_43723_(), context.m_43724_());
    }

    @Override public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        return new InteractionResultHolder<>(activate(level, player, hand), player.m_21120_(hand));
    }

    /**
     * Both sides run this. The server sends the creative-only message and builds, and the client
     * opens the catalog, so each action happens exactly once.
     */
    private InteractionResult activate(Level level, Player player, InteractionHand hand) {
        if (!player.m_7500_()) {
            if (!level.f_46443_) player.m_5661_(Component.m_237113_("Строитель доступен только в творческом режиме."), true);
            return InteractionResult.FAIL;
        }
        // Sneaking, or holding a tool with no known plant selected, falls through to the catalog
        // branch.
        if (!player.m_6144_() && PlantLayouts.get(selection(player.m_21120_(hand))) != null) {
            if (player instanceof ServerPlayer serverPlayer) ConstructionService.build(serverPlayer, hand);
        } else if (level.f_46443_) {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientHooks.openConstruction(hand));
        }
        // Reports success on the client and consume on the server for the same use.
        return InteractionResult.m_19078_(level.f_46443_);
    }

    /**
     * The three tooltip lines give the controls, then the selected plant and its facing (or a
     * prompt to pick one), then whether replace mode is on.
     */
    @Override public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flag) {
        PlantLayouts.Plant plant = PlantLayouts.get(selection(stack));
        lines.add(Component.m_237113_("Только Creative · ПКМ: построить · Shift+ПКМ: каталог / отмена"));
        lines.add(Component.m_237113_(plant == null ? "Выберите структуру из полного каталога."
                : plant.name() + " · " + new String[] {"Север", "Восток", "Юг", "Запад"}[rotation(stack)]));
        lines.add(Component.m_237113_(replace(stack)
                ? "Замена блоков включена; контейнеры защищены."
                : "Существующие твёрдые блоки защищены."));
    }
}
