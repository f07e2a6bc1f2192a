// Stand-in for Minecraft Player: members this mod calls, plain behaviour.
package net.minecraft.world.entity.player;

import java.util.Collection;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.AttackEntityEvent;

/**
 * Eye height is 1.62 in every pose in this stub, while Minecraft lowers it for crouching, swimming
 * and sleeping.
 */
public abstract class Player extends LivingEntity {
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final FoodData foodData = new FoodData();
    private final GameProfile gameProfile;
    public final InventoryMenu f_36095_;
    public AbstractContainerMenu f_36096_;
    public int f_36078_;
    public int f_36079_;
    public float f_36080_;

    protected Player(Level level, BlockPos pos, float yRot, GameProfile profile) {
        super(EntityType.f_20532_, level);
        this.gameProfile = profile;
        this.m_20084_(profile.getId());
        this.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_() + 1, pos.m_123343_() + 0.5, yRot, 0.0F);
        this.f_36095_ = new InventoryMenu(inventory, !level.f_46443_, this);
        this.f_36096_ = f_36095_;
    }

    public GameProfile m_36316_() { return gameProfile; }

    /** A standing player looks from 1.62 and sits 0.35 below a seat's attachment point. */
    @Override
    protected float m_6380_(net.minecraft.world.entity.Pose pose, net.minecraft.world.entity.EntityDimensions dimensions) { return 1.62F; }

    @Override
    public double m_6049_() { return -0.35; }

    public Inventory m_150109_() { return inventory; }

    public Abilities m_150110_() { return abilities; }

    public FoodData m_36324_() { return foodData; }

    @Override
    public ItemStack m_6844_(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.m_36056_();
            case OFFHAND -> inventory.f_35976_.get(0);
            default -> inventory.f_35975_.get(slot.m_20749_());
        };
    }

    @Override
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.f_35974_.set(inventory.f_35977_, stack);
            case OFFHAND -> inventory.f_35976_.set(0, stack);
            default -> inventory.f_35975_.set(slot.m_20749_(), stack);
        }
    }

    public abstract boolean m_7500_();

    @Override
    public abstract boolean m_5833_();

    @Override
    public Component m_7755_() { return Component.m_237113_(gameProfile.getName()); }

    public void m_5661_(Component message, boolean actionBar) {}

    public boolean m_36356_(ItemStack stack) { return inventory.m_36054_(stack); }

    public ItemEntity m_36176_(ItemStack stack, boolean includeThrower) { return m_7197_(stack, false, includeThrower); }

    /**
     * Unlike Minecraft, which randomizes both, a throw here has no random spread and a drop-around
     * gets no velocity.
     */
    public ItemEntity m_7197_(ItemStack stack, boolean dropAround, boolean includeThrower) {
        if (stack.m_41619_()) return null;
        ItemEntity item = new ItemEntity(m_9236_(), m_20185_(), m_20188_() - 0.3, m_20189_(), stack);
        item.m_32010_(40);
        if (includeThrower) item.m_32052_(m_20148_());
        if (!dropAround) {
            double yaw = Math.toRadians(m_146908_());
            double pitch = Math.toRadians(m_146909_());
            item.m_20334_(-Math.sin(yaw) * Math.cos(pitch) * 0.3, -Math.sin(pitch) * 0.3 + 0.1, Math.cos(yaw) * Math.cos(pitch) * 0.3);
        }
        if (!m_9236_().f_46443_) m_9236_().m_7967_(item);
        return item;
    }

    public boolean m_36391_(boolean canAlwaysEat) { return abilities.f_35934_ || canAlwaysEat || foodData.m_38721_(); }

    @Override
    public ItemStack m_5584_(Level level, ItemStack stack) {
        FoodProperties food = stack.getFoodProperties(this);
        if (food != null) foodData.m_38707_(food.m_38744_(), food.m_38745_());
        return super.m_5584_(level, stack);
    }

    public boolean m_36341_() { return m_6144_(); }

    /**
     * Only mayBuild counts; Minecraft also lets adventure-mode players use stacks that are allowed
     * on that block.
     */
    public boolean m_36204_(BlockPos pos, Direction face, ItemStack stack) { return abilities.f_35938_; }

    public boolean m_36298_(BlockState state) { return !state.m_60834_() || m_21205_().m_41735_(state); }

    /**
     * Fixed here; Forge reads the entity reach attribute and adds 3 in creative.
     */
    public double getEntityReach() { return m_7500_() ? 6.0 : 3.0; }

    /**
     * Always true; Minecraft refuses when both players share a team without friendly fire.
     */
    public boolean m_7099_(Player other) { return true; }

    public int m_7281_(Collection<Recipe<?>> recipes) { return 0; }

    /**
     * Raises no score and posts no Forge XP change event, unlike the real method.
     */
    public void m_6756_(int amount) {
        this.f_36080_ += (float) amount / m_36323_();
        this.f_36079_ = Math.max(0, Math.min(Integer.MAX_VALUE - amount, f_36079_) + amount);
        while (f_36080_ < 0.0F) {
            float lost = f_36080_ * m_36323_();
            if (f_36078_ > 0) {
                f_36078_--;
                f_36080_ = 1.0F + lost / m_36323_();
            } else {
                f_36078_ = 0;
                f_36080_ = 0.0F;
            }
        }
        while (f_36080_ >= 1.0F) {
            f_36080_ = (f_36080_ - 1.0F) * m_36323_();
            f_36078_++;
            f_36080_ /= m_36323_();
        }
    }

    public int m_36323_() {
        return f_36078_ >= 30 ? 112 + (f_36078_ - 30) * 9 : f_36078_ >= 15 ? 37 + (f_36078_ - 15) * 5 : 7 + f_36078_ * 2;
    }

    /**
     * Deals only base attack damage: no crits, sweeps, cooldown scaling or enchantment bonus, all
     * of which Minecraft's attack applies.
     */
    public void m_5706_(Entity target) {
        if (MinecraftForge.EVENT_BUS.post(new AttackEntityEvent(this, target))) return;
        if (!target.m_6097_()) return;
        float damage = (float) m_21133_(Attributes.f_22281_);
        if (target.m_6469_(m_269291_().m_269075_(this), damage) && target instanceof LivingEntity living) {
            living.m_147240_(0.4, Math.sin(Math.toRadians(m_146908_())), -Math.cos(Math.toRadians(m_146908_())));
            m_7327_(living);
        }
    }

    public void m_6915_() { this.f_36096_ = f_36095_; }

    /** Interact with an entity: the entity's own interaction first, then the held item on a living target. */
    public InteractionResult m_36157_(Entity target, InteractionHand hand) {
        // Unlike Minecraft, posts no Forge interact event and does not restore a creative player's
        // used stack.
        if (m_5833_()) return InteractionResult.PASS;
        InteractionResult own = target.m_6096_(this, hand);
        if (own.m_19077_()) return own;
        ItemStack stack = m_21120_(hand);
        if (stack.m_41619_() || !(target instanceof LivingEntity living)) return InteractionResult.PASS;
        InteractionResult used = stack.m_41647_(this, living, hand);
        if (stack.m_41619_()) m_21008_(hand, ItemStack.f_41583_);
        return used;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (abilities.f_35934_ && !"outOfWorld".equals(source.m_19385_())) return false;
        return super.m_6469_(source, amount);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!m_9236_().f_46443_ && f_36096_ != f_36095_ && !f_36096_.m_6875_(this)) m_6915_();
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        // Saves fewer fields than Minecraft, which also stores score, ender chest items and
        // speeds.
        super.m_7380_(tag);
        tag.m_128365_("Inventory", inventory.m_36026_(new ListTag()));
        tag.m_128405_("SelectedItemSlot", inventory.f_35977_);
        tag.m_128350_("XpP", f_36080_);
        tag.m_128405_("XpLevel", f_36078_);
        tag.m_128405_("XpTotal", f_36079_);
        foodData.m_38719_(tag);
        CompoundTag abilityTag = new CompoundTag();
        abilityTag.m_128379_("invulnerable", abilities.f_35934_);
        abilityTag.m_128379_("flying", abilities.f_35935_);
        abilityTag.m_128379_("mayfly", abilities.f_35936_);
        abilityTag.m_128379_("instabuild", abilities.f_35937_);
        abilityTag.m_128379_("mayBuild", abilities.f_35938_);
        tag.m_128365_("abilities", abilityTag);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        inventory.m_36035_(tag.m_128437_("Inventory", 10));
        inventory.f_35977_ = tag.m_128451_("SelectedItemSlot");
        this.f_36080_ = tag.m_128457_("XpP");
        this.f_36078_ = tag.m_128451_("XpLevel");
        this.f_36079_ = tag.m_128451_("XpTotal");
        foodData.m_38715_(tag);
        if (tag.m_128425_("abilities", 10)) {
            CompoundTag abilityTag = tag.m_128469_("abilities");
            abilities.f_35934_ = abilityTag.m_128471_("invulnerable");
            abilities.f_35935_ = abilityTag.m_128471_("flying");
            abilities.f_35936_ = abilityTag.m_128471_("mayfly");
            abilities.f_35937_ = abilityTag.m_128471_("instabuild");
            abilities.f_35938_ = abilityTag.m_128471_("mayBuild");
        }
    }
}
