package dev.axiom.industrial;

import dev.axiom.industrial.client.ClientHooks;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;

/**
 * The field manual given on first login and by /axiom guide; using it opens the guide on the
 * client.
 */
public final class ManualItem extends Item {
    public ManualItem() {
        super(new Properties().m_41487_(1));
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // The guide screen exists only on the client, so DistExecutor keeps ClientHooks from being
        // loaded on a dedicated server.
        if (level.f_46443_) DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> ClientHooks::openGuide);
        return InteractionResultHolder.m_19092_(player.m_21120_(hand), level.f_46443_);
    }
}
