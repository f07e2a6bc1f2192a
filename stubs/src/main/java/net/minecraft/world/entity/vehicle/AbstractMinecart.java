// Stand-in for Minecraft AbstractMinecart: members this mod calls, plain behaviour.
package net.minecraft.world.entity.vehicle;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseRailBlock;
import net.minecraft.world.level.block.PoweredRailBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.RailShape;
import net.minecraft.world.phys.Vec3;

/** A cart that follows rails: slopes, curves, powered rails, a speed cap and leaving the track. */
public abstract class AbstractMinecart extends Entity {
    private static final EntityDataAccessor<Integer> DATA_ID_HURT = SynchedEntityData.m_135353_(AbstractMinecart.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_ID_HURTDIR = SynchedEntityData.m_135353_(AbstractMinecart.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> DATA_ID_DAMAGE = SynchedEntityData.m_135353_(AbstractMinecart.class, EntityDataSerializers.f_135029_);
    private boolean flipped;
    private boolean onRails;

    protected AbstractMinecart(EntityType<?> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(DATA_ID_HURT, 0);
        this.f_19804_.m_135372_(DATA_ID_HURTDIR, 1);
        this.f_19804_.m_135372_(DATA_ID_DAMAGE, 0.0F);
    }

    public abstract Type m_6064_();

    protected abstract Item m_213728_();

    public void m_38154_(int hurtTime) { this.f_19804_.m_135381_(DATA_ID_HURT, hurtTime); }

    public int m_38176_() { return this.f_19804_.m_135370_(DATA_ID_HURT); }

    public void m_38160_(int hurtDir) { this.f_19804_.m_135381_(DATA_ID_HURTDIR, hurtDir); }

    public int m_38177_() { return this.f_19804_.m_135370_(DATA_ID_HURTDIR); }

    public void m_38109_(float damage) { this.f_19804_.m_135381_(DATA_ID_DAMAGE, damage); }

    public float m_38169_() { return this.f_19804_.m_135370_(DATA_ID_DAMAGE); }

    public boolean m_288188_() { return onRails; }

    public boolean isPoweredCart() { return m_6064_() == Type.FURNACE; }

    public boolean canBeRidden() { return m_6064_() == Type.RIDEABLE; }

    public float getMaxCartSpeedOnRail() { return 1.2F; }

    protected double m_7097_() { return (m_20069_() ? 4.0 : 8.0) / 20.0; }

    @Override
    public boolean m_5829_() { return m_6084_(); }

    @Override
    public boolean m_6087_() { return !m_213877_(); }

    @Override
    public boolean m_6094_() { return true; }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Returns false on the client or when removed, where Minecraft returns true; a creative
        // attacker also gets no instant break here.
        if (m_9236_().f_46443_ || m_213877_() || m_6673_(source)) return false;
        m_38160_(-m_38177_());
        m_38154_(10);
        m_5834_();
        m_38109_(m_38169_() + amount * 10.0F);
        if (m_38169_() > 40.0F) {
            m_20153_();
            m_7617_(source);
        }
        return true;
    }

    public void m_7617_(DamageSource source) {
        m_146870_();
        // The dropped item does not take the cart's custom name, which Minecraft copies onto it.
        if (m_9236_().m_46469_().m_46207_(GameRules.f_46137_)) m_19983_(new ItemStack(m_213728_()));
    }

    // rails
    private static int[][] exits(RailShape shape) {
        return switch (shape) {
            case NORTH_SOUTH -> new int[][]{{0, 0, -1}, {0, 0, 1}};
            case EAST_WEST -> new int[][]{{-1, 0, 0}, {1, 0, 0}};
            case ASCENDING_EAST -> new int[][]{{-1, -1, 0}, {1, 0, 0}};
            case ASCENDING_WEST -> new int[][]{{-1, 0, 0}, {1, -1, 0}};
            case ASCENDING_NORTH -> new int[][]{{0, 0, -1}, {0, -1, 1}};
            case ASCENDING_SOUTH -> new int[][]{{0, -1, -1}, {0, 0, 1}};
            case SOUTH_EAST -> new int[][]{{0, 0, 1}, {1, 0, 0}};
            case SOUTH_WEST -> new int[][]{{0, 0, 1}, {-1, 0, 0}};
            case NORTH_WEST -> new int[][]{{0, 0, -1}, {-1, 0, 0}};
            case NORTH_EAST -> new int[][]{{0, 0, -1}, {1, 0, 0}};
        };
    }

    private static boolean isRail(BlockState state) { return state.m_60734_() instanceof BaseRailBlock; }

    private RailShape shape(BlockState state, BlockPos pos) {
        return ((BaseRailBlock) state.m_60734_()).getRailDirection(state, m_9236_(), pos, this);
    }

    /** The rail position this cart is on: its block, or the one below when that is a rail. */
    public BlockPos getCurrentRailPosition() {
        BlockPos pos = new BlockPos(Mth.m_14107_(m_20185_()), Mth.m_14107_(m_20186_()), Mth.m_14107_(m_20189_()));
        BlockPos below = pos.m_7495_();
        return isRail(m_9236_().m_8055_(below)) ? below : pos;
    }

    /** The point on the rail at (x, y, z) nearest to it, or null when no rail is there. */
    public Vec3 m_38179_(double x, double y, double z) {
        int i = Mth.m_14107_(x), j = Mth.m_14107_(y), k = Mth.m_14107_(z);
        if (isRail(m_9236_().m_8055_(new BlockPos(i, j - 1, k)))) j--;
        BlockPos pos = new BlockPos(i, j, k);
        BlockState state = m_9236_().m_8055_(pos);
        if (!isRail(state)) return null;
        int[][] exits = exits(shape(state, pos));
        double x0 = i + 0.5 + exits[0][0] * 0.5, y0 = j + 0.0625 + exits[0][1] * 0.5, z0 = k + 0.5 + exits[0][2] * 0.5;
        double x1 = i + 0.5 + exits[1][0] * 0.5, y1 = j + 0.0625 + exits[1][1] * 0.5, z1 = k + 0.5 + exits[1][2] * 0.5;
        double dx = x1 - x0, dy = (y1 - y0) * 2.0, dz = z1 - z0;
        double t;
        if (dx == 0.0) t = z - k;
        else if (dz == 0.0) t = x - i;
        else t = ((x - x0) * dx + (z - z0) * dz) * 2.0;
        x = x0 + dx * t;
        y = y0 + dy * t;
        z = z0 + dz * t;
        if (dy < 0.0) y += 1.0;
        else if (dy > 0.0) y += 0.5;
        return new Vec3(x, y, z);
    }

    /** The rail point reached by moving offset blocks along the rail from (x, y, z), or null off the rails. */
    public Vec3 m_38096_(double x, double y, double z, double offset) {
        int i = Mth.m_14107_(x), j = Mth.m_14107_(y), k = Mth.m_14107_(z);
        if (isRail(m_9236_().m_8055_(new BlockPos(i, j - 1, k)))) j--;
        BlockPos pos = new BlockPos(i, j, k);
        BlockState state = m_9236_().m_8055_(pos);
        if (!isRail(state)) return null;
        RailShape shape = shape(state, pos);
        y = j;
        if (shape.m_61745_()) y = j + 1;
        int[][] exits = exits(shape);
        double dx = exits[1][0] - exits[0][0], dz = exits[1][2] - exits[0][2];
        double length = Math.sqrt(dx * dx + dz * dz);
        x += dx / length * offset;
        z += dz / length * offset;
        if (exits[0][1] != 0 && Mth.m_14107_(x) - i == exits[0][0] && Mth.m_14107_(z) - k == exits[0][2]) y += exits[0][1];
        else if (exits[1][1] != 0 && Mth.m_14107_(x) - i == exits[1][0] && Mth.m_14107_(z) - k == exits[1][2]) y += exits[1][1];
        return m_38179_(x, y, z);
    }

    @Override
    public void m_8119_() {
        if (m_38176_() > 0) m_38154_(m_38176_() - 1);
        if (m_38169_() > 0.0F) m_38109_(m_38169_() - 1.0F);
        super.m_8119_();
        if (m_9236_().f_46443_) return;
        if (!m_20068_()) m_20256_(m_20184_().m_82520_(0.0, -0.04, 0.0));
        BlockPos pos = getCurrentRailPosition();
        BlockState state = m_9236_().m_8055_(pos);
        onRails = isRail(state);
        if (onRails) {
            m_6401_(pos, state);
        } else {
            comeOffTrack();
        }
        m_146926_(0.0F);
        double dx = f_19854_ - m_20185_();
        double dz = f_19856_ - m_20189_();
        if (dx * dx + dz * dz > 0.001) {
            float yaw = (float) (Mth.m_14136_(dz, dx) * 180.0 / Math.PI);
            if (flipped) yaw += 180.0F;
            float turn = Mth.m_14177_(yaw - m_146908_());
            if (turn < -170.0F || turn >= 170.0F) {
                yaw += 180.0F;
                flipped = !flipped;
            }
            m_146922_(yaw);
        }
        // Only pushes; Minecraft's rideable carts also pick up mobs they touch.
        for (Entity other : m_9236_().m_6249_(this, m_20191_().m_82377_(0.2, 0.0, 0.2), e -> e.m_6094_() && !m_20365_(e))) {
            other.m_7334_(this);
        }
    }

    /** The move off the rails: capped at the off-rail speed, slowed on the ground and in the air. */
    protected void comeOffTrack() {
        double max = m_7097_();
        Vec3 motion = m_20184_();
        m_20334_(Mth.m_14008_(motion.f_82479_, -max, max), motion.f_82480_, Mth.m_14008_(motion.f_82481_, -max, max));
        if (m_20096_()) m_20256_(m_20184_().m_82490_(0.5));
        m_6478_(MoverType.SELF, m_20184_());
        if (!m_20096_()) m_20256_(m_20184_().m_82490_(0.95));
    }

    /**
     * Rider input never pushes the cart and activator rails are not handled, unlike Minecraft.
     */
    protected void m_6401_(BlockPos pos, BlockState state) {
        this.f_19789_ = 0.0F;
        double x = m_20185_(), y = m_20186_(), z = m_20189_();
        Vec3 before = m_38179_(x, y, z);
        y = pos.m_123342_();
        boolean powered = false;
        boolean braking = false;
        if (state.m_60734_() instanceof PoweredRailBlock) {
            powered = state.m_61143_(PoweredRailBlock.f_55215_);
            braking = !powered;
        }
        double slope = m_20069_() ? 0.0078125 * 0.2 : 0.0078125;
        RailShape shape = shape(state, pos);
        switch (shape) {
            case ASCENDING_EAST -> { m_20256_(m_20184_().m_82520_(-slope, 0.0, 0.0)); y++; }
            case ASCENDING_WEST -> { m_20256_(m_20184_().m_82520_(slope, 0.0, 0.0)); y++; }
            case ASCENDING_NORTH -> { m_20256_(m_20184_().m_82520_(0.0, 0.0, slope)); y++; }
            case ASCENDING_SOUTH -> { m_20256_(m_20184_().m_82520_(0.0, 0.0, -slope)); y++; }
            default -> { }
        }
        Vec3 motion = m_20184_();
        int[][] exits = exits(shape);
        double ex = exits[1][0] - exits[0][0];
        double ez = exits[1][2] - exits[0][2];
        double length = Math.sqrt(ex * ex + ez * ez);
        if (motion.f_82479_ * ex + motion.f_82481_ * ez < 0.0) {
            ex = -ex;
            ez = -ez;
        }
        double speed = Math.min(2.0, Math.sqrt(motion.f_82479_ * motion.f_82479_ + motion.f_82481_ * motion.f_82481_));
        m_20334_(speed * ex / length, motion.f_82480_, speed * ez / length);
        if (braking) {
            Vec3 current = m_20184_();
            if (current.m_165924_() < 0.03) m_20256_(Vec3.f_82478_);
            else m_20256_(current.m_82542_(0.5, 0.0, 0.5));
        }
        double ax = pos.m_123341_() + 0.5 + exits[0][0] * 0.5;
        double az = pos.m_123343_() + 0.5 + exits[0][2] * 0.5;
        double bx = pos.m_123341_() + 0.5 + exits[1][0] * 0.5;
        double bz = pos.m_123343_() + 0.5 + exits[1][2] * 0.5;
        double dx = bx - ax, dz = bz - az;
        double t;
        if (dx == 0.0) t = z - pos.m_123343_();
        else if (dz == 0.0) t = x - pos.m_123341_();
        else t = ((x - ax) * dx + (z - az) * dz) * 2.0;
        x = ax + dx * t;
        z = az + dz * t;
        m_6034_(x, y, z);
        moveMinecartOnRail(pos);
        if (exits[0][1] != 0 && Mth.m_14107_(m_20185_()) - pos.m_123341_() == exits[0][0] && Mth.m_14107_(m_20189_()) - pos.m_123343_() == exits[0][2]) {
            m_6034_(m_20185_(), m_20186_() + exits[0][1], m_20189_());
        } else if (exits[1][1] != 0 && Mth.m_14107_(m_20185_()) - pos.m_123341_() == exits[1][0] && Mth.m_14107_(m_20189_()) - pos.m_123343_() == exits[1][2]) {
            m_6034_(m_20185_(), m_20186_() + exits[1][1], m_20189_());
        }
        m_7114_();
        Vec3 after = m_38179_(m_20185_(), m_20186_(), m_20189_());
        if (after != null && before != null) {
            double gain = (before.f_82480_ - after.f_82480_) * 0.05;
            Vec3 current = m_20184_();
            double horizontal = current.m_165924_();
            if (horizontal > 0.0) m_20256_(current.m_82542_((horizontal + gain) / horizontal, 1.0, (horizontal + gain) / horizontal));
            m_6034_(m_20185_(), after.f_82480_, m_20189_());
        }
        int bxNow = Mth.m_14107_(m_20185_());
        int bzNow = Mth.m_14107_(m_20189_());
        if (bxNow != pos.m_123341_() || bzNow != pos.m_123343_()) {
            Vec3 current = m_20184_();
            double horizontal = current.m_165924_();
            m_20334_(horizontal * (bxNow - pos.m_123341_()), current.f_82480_, horizontal * (bzNow - pos.m_123343_()));
        }
        if (powered) {
            Vec3 current = m_20184_();
            double horizontal = current.m_165924_();
            if (horizontal > 0.01) {
                m_20256_(current.m_82520_(current.f_82479_ / horizontal * 0.06, 0.0, current.f_82481_ / horizontal * 0.06));
            } else if (shape == RailShape.EAST_WEST) {
                if (m_9236_().m_8055_(pos.m_122024_()).m_60796_(m_9236_(), pos.m_122024_())) m_20334_(0.02, current.f_82480_, current.f_82481_);
                else if (m_9236_().m_8055_(pos.m_122029_()).m_60796_(m_9236_(), pos.m_122029_())) m_20334_(-0.02, current.f_82480_, current.f_82481_);
            } else if (shape == RailShape.NORTH_SOUTH) {
                if (m_9236_().m_8055_(pos.m_122012_()).m_60796_(m_9236_(), pos.m_122012_())) m_20334_(current.f_82479_, current.f_82480_, 0.02);
                else if (m_9236_().m_8055_(pos.m_122019_()).m_60796_(m_9236_(), pos.m_122019_())) m_20334_(current.f_82479_, current.f_82480_, -0.02);
            }
        }
    }

    /** The natural slowdown after each rail move: less when ridden. */
    protected void m_7114_() {
        double drag = m_20160_() ? 0.997 : 0.96;
        // No extra water slowdown, which Minecraft applies.
        m_20256_(m_20184_().m_82542_(drag, 0.0, drag));
    }

    /** Forge: moves the cart along the rail at most at the rail's speed cap. */
    public void moveMinecartOnRail(BlockPos pos) {
        double scale = m_20160_() ? 0.75 : 1.0;
        // Always 0.4 here; Forge takes the rail block's own max speed instead of a fixed cap.
        double max = Math.min(0.4, getMaxCartSpeedOnRail());
        Vec3 motion = m_20184_();
        m_6478_(MoverType.SELF, new Vec3(Mth.m_14008_(scale * motion.f_82479_, -max, max), 0.0, Mth.m_14008_(scale * motion.f_82481_, -max, max)));
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128379_("Flipped", flipped);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        this.flipped = tag.m_128471_("Flipped");
    }

    public enum Type { RIDEABLE, CHEST, FURNACE, TNT, SPAWNER, HOPPER, COMMAND_BLOCK }
}
