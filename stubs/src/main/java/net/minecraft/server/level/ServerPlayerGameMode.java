// Stand-in for Minecraft ServerPlayerGameMode: members this mod calls, plain behaviour.
package net.minecraft.server.level;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;

/** The server side of a player's interactions, in Forge's order. */
public class ServerPlayerGameMode {
    protected final ServerPlayer f_9245_;
    private GameType gameModeForPlayer = GameType.SURVIVAL;
    private GameType previousGameModeForPlayer;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.f_9245_ = player;
    }

    public GameType m_9290_() { return gameModeForPlayer; }

    public boolean m_143473_(GameType type) {
        // The first call succeeds even when the mode is unchanged, which lets the constructor's
        // SURVIVAL apply its abilities. Minecraft returns false whenever the mode is the same.
        if (type == gameModeForPlayer && previousGameModeForPlayer != null) return false;
        this.previousGameModeForPlayer = gameModeForPlayer;
        this.gameModeForPlayer = type;
        type.m_46398_(f_9245_.m_150110_());
        if (f_9245_.clientPlayer instanceof LocalPlayer local) local.gameModeChanged(type);
        return true;
    }

    public boolean m_9294_() { return gameModeForPlayer.m_46408_(); }

    /** Breaks the block as this player: break event, game-mode rules, removal, then drops when the tool may harvest it. */
    public boolean m_9280_(BlockPos pos) {
        Level level = f_9245_.m_9236_();
        BlockState state = level.m_8055_(pos);
        if (state.m_60795_()) return false;
        // Adventure mode is always refused here, whereas Minecraft lets an adventure player break
        // blocks that the held tool's CanDestroy list names.
        if (gameModeForPlayer == GameType.SPECTATOR || gameModeForPlayer == GameType.ADVENTURE) return false;
        if (MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, f_9245_))) return false;
        BlockEntity blockEntity = level.m_7702_(pos);
        Block block = state.m_60734_();
        if (m_9294_()) {
            removeBlock(level, pos, state);
            return true;
        }
        ItemStack tool = f_9245_.m_21205_();
        ItemStack toolCopy = tool.m_41777_();
        boolean canHarvest = f_9245_.m_36298_(state);
        tool.m_41686_(level, state, pos, f_9245_);
        boolean removed = removeBlock(level, pos, state);
        if (removed && canHarvest) block.m_6240_(level, f_9245_, pos, state, blockEntity, toolCopy);
        return true;
    }

    private boolean removeBlock(Level level, BlockPos pos, BlockState state) {
        state.m_60734_().m_5707_(level, pos, state, f_9245_);
        boolean removed = level.m_7731_(pos, level.m_6425_(pos).m_76188_(), 3);
        if (removed) state.m_60734_().m_6786_(level, pos, state);
        return removed;
    }

    /** Use an item on a block: RightClickBlock event, Item#onItemUseFirst, Block#use unless sneaking with an item, then Item#useOn. */
    public InteractionResult m_7179_(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        BlockPos pos = hit.m_82425_();
        BlockState state = level.m_8055_(pos);
        PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(player, hand, pos, hit);
        if (MinecraftForge.EVENT_BUS.post(event)) return event.getCancellationResult();
        if (gameModeForPlayer == GameType.SPECTATOR) return InteractionResult.PASS;
        UseOnContext context = new UseOnContext(player, hand, hit);
        if (!stack.m_41619_()) {
            InteractionResult first = stack.onItemUseFirst(context);
            if (first != InteractionResult.PASS) return first;
        }
        boolean holding = !player.m_21205_().m_41619_() || !player.m_21206_().m_41619_();
        if (!(player.m_36341_() && holding)) {
            InteractionResult used = state.m_60664_(level, player, hand, hit);
            if (used.m_19077_()) return used;
        }
        // No item cooldown is checked before useOn, whereas Minecraft skips the item's use while
        // it is on cooldown.
        if (stack.m_41619_()) return InteractionResult.PASS;
        if (m_9294_()) {
            int count = stack.m_41613_();
            InteractionResult result = stack.m_41661_(context);
            stack.m_41764_(count);
            return result;
        }
        return stack.m_41661_(context);
    }

    /** Use the held item in the air. */
    public InteractionResult m_6261_(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
        // Minecraft also returns PASS while the item is on cooldown; this stub has no cooldown
        // check.
        if (gameModeForPlayer == GameType.SPECTATOR) return InteractionResult.PASS;
        int count = stack.m_41613_();
        int damage = stack.m_41773_();
        InteractionResultHolder<ItemStack> holder = stack.m_41682_(level, player, hand);
        ItemStack result = holder.m_19095_();
        if (result == stack && result.m_41613_() == count && result.m_41773_() == damage) return holder.m_19089_();
        if (result != stack) player.m_21008_(hand, result);
        if (m_9294_() && !result.m_41619_()) {
            result.m_41764_(count);
            if (result.m_41763_() && result.m_41773_() != damage) result.m_41721_(damage);
        }
        if (result.m_41619_()) player.m_21008_(hand, ItemStack.f_41583_);
        return holder.m_19089_();
    }
}
