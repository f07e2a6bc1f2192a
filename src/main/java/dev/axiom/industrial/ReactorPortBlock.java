/*
 * Implements the reactor port block. Its entity locates the reactor controller, and on the server
 * a use first tries a fluid container exchange on the clicked face. If nothing is exchanged, it
 * opens the controller's screen. Without a controller the player gets an assembly hint instead.
 * Held block items and the engineering wrench bypass all of this.
 */
package dev.axiom.industrial;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.fluids.FluidUtil;
import net.minecraftforge.network.NetworkHooks;

/** Port block of the R-13 reactor; forwards fluid interaction and menu access to the reactor controller. */
public final class ReactorPortBlock extends BaseEntityBlock {
    public ReactorPortBlock(BlockBehaviour.Properties p) {super(p);}
    @Override public RenderShape m_7514_(BlockState state) {return RenderShape.MODEL;}
    @Override public BlockEntity m_142194_(BlockPos pos, BlockState state) {return new ReactorPortEntity(pos, state);}
    @Override public InteractionResult m_6227_(BlockState s, Level l, BlockPos p, Player pl, InteractionHand h, BlockHitResult r) {
        // Passing here lets a held block item or the wrench apply its own use instead of the
        // port's.
        if (pl.m_21120_(h).m_41720_() instanceof BlockItem || pl.m_21120_(h).m_41720_() instanceof EngineeringWrenchItem) return InteractionResult.PASS;
        if (l.f_46443_) return InteractionResult.SUCCESS;
        if (pl instanceof ServerPlayer sp && l.m_7702_(p) instanceof ReactorPortEntity port) {
            var c = port.tryFindController();
            if (c != null) {
                // Fluid container exchange takes priority over opening the menu, so a held
                // container never opens the screen.
                if (FluidUtil.interactWithFluidHandler(pl, h, l, p, r.m_82434_())) return InteractionResult.CONSUME;
                NetworkHooks.openScreen(sp, c, c.m_58899_());
            }
            else pl.m_5661_(Component.m_237113_("Порт не подключён к целому реактору R-13. Проверьте сборку в контроллере; коллекторы находятся по бокам на уровне контроллера, в глубине 20 блоков."), true);
        }
        // The use is consumed on the server even when no port entity or server player is found.
        return InteractionResult.CONSUME;
    }
}
