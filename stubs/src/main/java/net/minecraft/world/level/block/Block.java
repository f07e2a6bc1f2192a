// Stand-in for Minecraft Block: members this mod calls, plain behaviour.
package net.minecraft.world.level.block;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block extends BlockBehaviour implements ItemLike {
    protected final StateDefinition<Block, BlockState> f_49792_;
    private BlockState defaultState;
    private String descriptionId;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        m_7926_(builder);
        f_49792_ = builder.m_61101_(BlockState::new);
        m_49959_(f_49792_.m_61090_());
    }

    @Override protected final Block asBlock() { return this; }

    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {}

    protected final void m_49959_(BlockState state) { defaultState = state; }

    public final BlockState m_49966_() { return defaultState; }

    public StateDefinition<Block, BlockState> m_49965_() { return f_49792_; }

    public BlockState m_5573_(BlockPlaceContext context) { return m_49966_(); }

    public void m_6402_(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {}

    public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {}

    public void m_6786_(LevelAccessor level, BlockPos pos, BlockState state) {}

    /** A player's break drops the block's loot for the tool used. */
    public void m_6240_(Level level, Player player, BlockPos pos, BlockState state, BlockEntity blockEntity, ItemStack tool) {
        // Minecraft also awards the mine statistic and adds food exhaustion before dropping; this
        // stub only drops.
        m_49881_(state, level, pos, blockEntity, player, tool);
    }

    @Override public Item m_5456_() { return Item.m_41439_(this); }

    public String m_7705_() {
        if (descriptionId == null) {
            ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(this);
            if (id == null) return "block.unregistered";
            descriptionId = "block." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
        }
        return descriptionId;
    }

    public MutableComponent m_49954_() { return Component.m_237115_(m_7705_()); }

    public static VoxelShape m_49796_(double x0, double y0, double z0, double x1, double y1, double z1) {
        return Shapes.m_83048_(x0 / 16.0, y0 / 16.0, z0 / 16.0, x1 / 16.0, y1 / 16.0, z1 / 16.0);
    }

    public static BlockState m_49931_(BlockState state, LevelAccessor level, BlockPos pos) {
        BlockState updated = state;
        // Minecraft walks west, east, north, south, down, up, not the Direction.values() order
        // used here.
        for (Direction direction : Direction.values()) {
            BlockPos neighbourPos = pos.m_121945_(direction);
            updated = updated.m_60728_(direction, level.m_8055_(neighbourPos), level, pos, neighbourPos);
        }
        return updated;
    }

    /** A face shows unless the block skips it against that neighbour or the neighbour occludes it. */
    public static boolean m_152444_(BlockState state, BlockGetter level, BlockPos pos, Direction face, BlockPos neighbourPos) {
        BlockState neighbour = level.m_8055_(neighbourPos);
        // Minecraft compares the two faces' occlusion shapes; this stub hides the face whenever
        // the neighbour occludes and is sturdy there.
        if (state.m_60719_(neighbour, face)) return false;
        return !(neighbour.m_60815_() && !neighbour.m_60808_(level, neighbourPos).m_83281_() && neighbour.m_60783_(level, neighbourPos, face.m_122424_()));
    }

    /** Writes a neighbour's shape update back: the changed state, or a broken block when the update left air. */
    public static void m_49902_(BlockState oldState, BlockState newState, LevelAccessor level, BlockPos pos, int flags) {
        if (newState == oldState) return;
        // Minecraft destroys through any LevelAccessor; here a non-Level accessor gets the air
        // written by m_7731_, with no drops.
        if (newState.m_60795_() && level instanceof Level world) {
            if (!world.f_46443_) world.m_7740_(pos, (flags & 32) == 0, null, 512);
        } else {
            level.m_7731_(pos, newState, flags & ~32);
        }
    }

    public static List<ItemStack> m_49869_(BlockState state, ServerLevel level, BlockPos pos, BlockEntity blockEntity) {
        LootParams.Builder params = new LootParams.Builder(level)
                .m_287286_(LootContextParams.f_81460_, Vec3.m_82512_(pos))
                .m_287286_(LootContextParams.f_81463_, ItemStack.f_41583_)
                .m_287289_(LootContextParams.f_81462_, blockEntity);
        return state.m_287290_(params);
    }

    public static List<ItemStack> m_49874_(BlockState state, ServerLevel level, BlockPos pos, BlockEntity blockEntity, Entity entity, ItemStack tool) {
        LootParams.Builder params = new LootParams.Builder(level)
                .m_287286_(LootContextParams.f_81460_, Vec3.m_82512_(pos))
                .m_287286_(LootContextParams.f_81463_, tool)
                .m_287289_(LootContextParams.f_81455_, entity)
                .m_287289_(LootContextParams.f_81462_, blockEntity);
        return state.m_287290_(params);
    }

    public static void m_49881_(BlockState state, Level level, BlockPos pos, BlockEntity blockEntity, Entity entity, ItemStack tool) {
        // Minecraft then calls spawnAfterBreak on the state for experience and other extras; this
        // stub skips it.
        if (level instanceof ServerLevel server)
            for (ItemStack stack : m_49874_(state, server, pos, blockEntity, entity, tool)) m_49840_(level, pos, stack);
    }

    public static void m_49840_(Level level, BlockPos pos, ItemStack stack) {
        // Minecraft spawns one item entity near the block centre; Containers here may split the
        // stack and scatter it across the block.
        if (!level.f_46443_ && !stack.m_41619_() && level.m_46469_().m_46207_(GameRules.f_46136_))
            Containers.m_18992_(level, pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), stack);
    }

    @Override public String toString() {
        ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(this);
        return "Block{" + id + "}";
    }
}
