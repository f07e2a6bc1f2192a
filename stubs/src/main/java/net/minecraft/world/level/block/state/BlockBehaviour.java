// Stand-in for Minecraft BlockBehaviour: members this mod calls, plain behaviour.
package net.minecraft.world.level.block.state;

import java.util.List;
import java.util.Map;
import java.util.function.ToIntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    protected final Properties f_60439_;
    protected final boolean f_60443_;
    protected final boolean f_60445_;

    protected BlockBehaviour(Properties properties) {
        this.f_60439_ = properties;
        this.f_60443_ = properties.hasCollision;
        this.f_60445_ = properties.isRandomlyTicking;
    }

    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.m_83144_();
    }

    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return f_60443_ ? state.m_60651_(level, pos, context) : Shapes.m_83040_();
    }

    public RenderShape m_7514_(BlockState state) { return RenderShape.MODEL; }

    public BlockState m_6843_(BlockState state, Rotation rotation) { return state; }

    public BlockState m_6943_(BlockState state, Mirror mirror) { return state; }

    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean moving) {}

    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        if (state.m_155947_() && !state.m_60713_(newState.m_60734_())) level.m_46747_(pos);
    }

    public void m_6861_(BlockState state, Level level, BlockPos pos, Block neighbour, BlockPos neighbourPos, boolean moving) {}

    public BlockState m_7417_(BlockState state, Direction direction, BlockState neighbour, LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
        return state;
    }

    public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {}

    public void m_213898_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {}

    public boolean m_6724_(BlockState state) { return f_60445_; }

    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) { return true; }

    public boolean m_6104_(BlockState state, BlockState adjacent, Direction side) { return false; }

    public FluidState m_5888_(BlockState state) { return Fluids.f_76191_.m_76145_(); }

    public ResourceLocation m_60589_() {
        // A block marked with no loot table gives null here, and m_49635_ then returns an empty
        // list; the game's version returns the id of its empty loot table instead.
        if (f_60439_.noLootTable) return null;
        ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(asBlock());
        if (id == null) return null;
        return new ResourceLocation(id.m_135827_(), "blocks/" + id.m_135815_());
    }

    /** Drops from the block's loot table, which the server's loot data resolves. */
    public List<ItemStack> m_49635_(BlockState state, LootParams.Builder params) {
        ResourceLocation table = m_60589_();
        if (table == null) return List.of();
        LootParams built = params.m_287286_(LootContextParams.f_81461_, state).m_287235_(LootContextParamSets.f_81421_);
        return built.m_287182_().m_7654_().m_278653_().m_278676_(table).m_287195_(built);
    }

    public void m_7892_(BlockState state, Level level, BlockPos pos, Entity entity) {}

    public int m_6378_(BlockState state, BlockGetter level, BlockPos pos, Direction direction) { return 0; }

    protected abstract Block asBlock();

    public static class Properties {
        boolean hasCollision = true;
        SoundType soundType = SoundType.f_56742_;
        ToIntFunction<BlockState> lightEmission = state -> 0;
        float explosionResistance;
        float destroyTime;
        boolean requiresCorrectToolForDrops;
        boolean isRandomlyTicking;
        boolean canOcclude = true;
        boolean isAir;
        boolean forceSolidOn;
        boolean noLootTable;
        boolean replaceable;

        public static Properties m_284310_() { return new Properties(); }

        public static Properties m_60926_(BlockBehaviour block) {
            Properties from = block.f_60439_;
            Properties copy = new Properties();
            copy.hasCollision = from.hasCollision;
            copy.soundType = from.soundType;
            copy.lightEmission = from.lightEmission;
            copy.explosionResistance = from.explosionResistance;
            copy.destroyTime = from.destroyTime;
            copy.requiresCorrectToolForDrops = from.requiresCorrectToolForDrops;
            copy.isRandomlyTicking = from.isRandomlyTicking;
            copy.canOcclude = from.canOcclude;
            copy.isAir = from.isAir;
            copy.forceSolidOn = from.forceSolidOn;
            copy.noLootTable = from.noLootTable;
            copy.replaceable = from.replaceable;
            return copy;
        }

        public Properties m_60910_() {
            hasCollision = false;
            canOcclude = false;
            return this;
        }

        public Properties m_60955_() {
            canOcclude = false;
            return this;
        }

        public Properties m_280606_() {
            forceSolidOn = true;
            return this;
        }

        public Properties m_60918_(SoundType sound) {
            soundType = sound;
            return this;
        }

        public Properties m_60953_(ToIntFunction<BlockState> light) {
            lightEmission = light;
            return this;
        }

        public Properties m_60913_(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = Math.max(0.0F, explosionResistance);
            return this;
        }

        public Properties m_60978_(float strength) { return m_60913_(strength, strength); }

        public Properties m_60999_() {
            requiresCorrectToolForDrops = true;
            return this;
        }

        public Properties m_60977_() {
            isRandomlyTicking = true;
            return this;
        }

        public Properties m_280170_() {
            replaceable = true;
            return this;
        }

        public Properties m_222994_() {
            noLootTable = true;
            return this;
        }

        public Properties air() {
            isAir = true;
            replaceable = true;
            noLootTable = true;
            return this;
        }
    }

    public abstract static class BlockStateBase extends StateHolder<Block, BlockState> {
        protected BlockStateBase(Block owner, Map<Property<?>, Comparable<?>> values) { super(owner, values); }

        private BlockState self() { return (BlockState) this; }

        public Block m_60734_() { return f_61112_; }

        public boolean m_60713_(Block block) { return f_61112_ == block; }

        public boolean m_204336_(TagKey<Block> tag) { return BuiltInRegistries.f_256975_.m_204297_(f_61112_).m_203656_(tag); }

        public boolean m_60795_() { return f_61112_.f_60439_.isAir; }

        public boolean m_155947_() { return f_61112_ instanceof EntityBlock; }

        public boolean m_60815_() { return f_61112_.f_60439_.canOcclude; }

        public boolean m_280296_() {
            Properties properties = f_61112_.f_60439_;
            // Decided from flags alone; the game's version also measures the collision shape,
            // counting a block solid only when that shape is tall or wide enough.
            return properties.forceSolidOn || f_61112_.f_60443_ && !properties.replaceable;
        }

        /**
         * The placement context is ignored here; the game's block also refuses to be replaced when
         * the held item is this block's own item.
         */
        public boolean m_60629_(BlockPlaceContext context) { return f_61112_.f_60439_.replaceable; }

        public boolean m_247087_() { return f_61112_.f_60439_.replaceable; }

        /** Sturdy when one box of the shape covers the whole face on that side. */
        public boolean m_60783_(BlockGetter level, BlockPos pos, Direction face) {
            Direction.Axis axis = face.m_122434_();
            double plane = face.m_122421_() == Direction.AxisDirection.POSITIVE ? 1.0 : 0.0;
            // Only a single box that spans the whole face by itself counts here, so a face covered
            // by two half boxes is not sturdy; the game tests the shape's combined face.
            for (AABB box : m_60808_(level, pos).m_83299_()) {
                double edge = plane == 1.0 ? box.m_82374_(axis) : box.m_82340_(axis);
                if (Math.abs(edge - plane) > 1.0E-7) continue;
                boolean covers = true;
                for (Direction.Axis other : Direction.Axis.values())
                    if (other != axis && (box.m_82340_(other) > 1.0E-7 || box.m_82374_(other) < 1.0 - 1.0E-7)) covers = false;
                if (covers) return true;
            }
            return false;
        }

        /** Solid, occluding blocks whose collision fills the whole cube conduct redstone. */
        public boolean m_60796_(BlockGetter level, BlockPos pos) {
            if (!f_61112_.f_60439_.canOcclude) return false;
            // Needs one collision box that fills the cube by itself; the game checks the collision
            // shape as a whole, so a cube made of several boxes conducts there but not here.
            for (AABB box : m_60812_(level, pos).m_83299_())
                if (box.f_82288_ <= 0 && box.f_82289_ <= 0 && box.f_82290_ <= 0 && box.f_82291_ >= 1 && box.f_82292_ >= 1 && box.f_82293_ >= 1) return true;
            return false;
        }

        public long m_60726_(BlockPos pos) {
            long seed = (long) (pos.m_123341_() * 3129871) ^ (long) pos.m_123343_() * 116129781L ^ (long) pos.m_123342_();
            seed = seed * seed * 42317861L + seed * 11L;
            return seed >> 16;
        }

        public boolean m_60719_(BlockState adjacent, Direction side) { return f_61112_.m_6104_(self(), adjacent, side); }

        public void m_60682_(Level level, BlockPos pos, Entity entity) { f_61112_.m_7892_(self(), level, pos, entity); }

        public int m_60746_(BlockGetter level, BlockPos pos, Direction direction) { return f_61112_.m_6378_(self(), level, pos, direction); }

        public int m_60791_() { return f_61112_.f_60439_.lightEmission.applyAsInt(self()); }

        public float m_60800_(BlockGetter level, BlockPos pos) { return f_61112_.f_60439_.destroyTime; }

        public boolean m_60834_() { return f_61112_.f_60439_.requiresCorrectToolForDrops; }

        public boolean m_60823_() { return f_61112_.m_6724_(self()); }

        public RenderShape m_60799_() { return f_61112_.m_7514_(self()); }

        public FluidState m_60819_() { return f_61112_.m_5888_(self()); }

        public BlockState m_60717_(Rotation rotation) { return f_61112_.m_6843_(self(), rotation); }

        public BlockState m_60715_(Mirror mirror) { return f_61112_.m_6943_(self(), mirror); }

        public VoxelShape m_60808_(BlockGetter level, BlockPos pos) { return m_60651_(level, pos, CollisionContext.m_82749_()); }

        public VoxelShape m_60651_(BlockGetter level, BlockPos pos, CollisionContext context) {
            return f_61112_.m_5940_(self(), level, pos, context);
        }

        public VoxelShape m_60812_(BlockGetter level, BlockPos pos) { return m_60742_(level, pos, CollisionContext.m_82749_()); }

        public VoxelShape m_60742_(BlockGetter level, BlockPos pos, CollisionContext context) {
            return f_61112_.m_5939_(self(), level, pos, context);
        }

        public InteractionResult m_60664_(Level level, Player player, InteractionHand hand, BlockHitResult hit) {
            return f_61112_.m_6227_(self(), level, hit.m_82425_(), player, hand, hit);
        }

        public void m_60696_(Level level, BlockPos pos, BlockState oldState, boolean moving) {
            f_61112_.m_6807_(self(), level, pos, oldState, moving);
        }

        public void m_60753_(Level level, BlockPos pos, BlockState newState, boolean moving) {
            f_61112_.m_6810_(self(), level, pos, newState, moving);
        }

        public void m_60690_(Level level, BlockPos pos, Block neighbour, BlockPos neighbourPos, boolean moving) {
            f_61112_.m_6861_(self(), level, pos, neighbour, neighbourPos, moving);
        }

        public BlockState m_60728_(Direction direction, BlockState neighbour, LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
            return f_61112_.m_7417_(self(), direction, neighbour, level, pos, neighbourPos);
        }

        /** Sends updateShape to each neighbour and writes back the states that changed, per the flags. */
        public void m_60705_(LevelAccessor level, BlockPos pos, int flags) {
            // Neighbours are visited in Direction's enum order (down, up, north, south, west,
            // east); the game uses the fixed order west, east, north, south, down, up.
            for (Direction direction : Direction.values()) {
                BlockPos neighbourPos = pos.m_121945_(direction);
                BlockState neighbour = level.m_8055_(neighbourPos);
                BlockState updated = neighbour.m_60728_(direction.m_122424_(), self(), level, neighbourPos, pos);
                Block.m_49902_(neighbour, updated, level, neighbourPos, flags & ~32);
            }
        }

        public void m_222963_(ServerLevel level, BlockPos pos, RandomSource random) { f_61112_.m_213897_(self(), level, pos, random); }

        public void m_222972_(ServerLevel level, BlockPos pos, RandomSource random) { f_61112_.m_213898_(self(), level, pos, random); }

        public boolean m_60710_(LevelReader level, BlockPos pos) { return f_61112_.m_7898_(self(), level, pos); }

        public List<ItemStack> m_287290_(LootParams.Builder params) { return f_61112_.m_49635_(self(), params); }
    }
}
