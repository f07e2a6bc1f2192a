// Stand-in for Minecraft ItemEntity: members this mod calls, plain behaviour.
package net.minecraft.world.entity.item;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.f_41583_;
    private int age;
    private int pickupDelay;
    private UUID thrower;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.f_20461_, level);
        m_6034_(x, y, z);
        m_146922_(level.f_46441_.m_188501_() * 360.0F);
        m_20334_(level.f_46441_.m_188500_() * 0.2 - 0.1, 0.2, level.f_46441_.m_188500_() * 0.2 - 0.1);
        this.item = stack;
    }

    @Override
    protected void m_8097_() {}

    public ItemStack m_32055_() { return item; }

    public void m_32010_(int delay) { this.pickupDelay = delay; }

    public void m_32052_(UUID thrower) { this.thrower = thrower; }

    @Override
    public void m_8119_() {
        if (item.m_41619_()) {
            m_146870_();
            return;
        }
        super.m_8119_();
        if (pickupDelay > 0 && pickupDelay != 32767) pickupDelay--;
        // Applies plain gravity only, whereas Minecraft makes items rise in water and lava.
        if (!m_20068_()) m_20256_(m_20184_().m_82520_(0.0, -0.04, 0.0));
        m_6478_(MoverType.SELF, m_20184_());
        // Ground friction is fixed at 0.6 here, whereas Minecraft uses the friction of the block
        // underneath, so items slide farther on ice.
        double friction = m_20096_() ? 0.6 * 0.98 : 0.98;
        m_20256_(m_20184_().m_82542_(friction, 0.98, friction));
        if (m_20096_() && m_20184_().f_82480_ < 0.0) m_20256_(m_20184_().m_82542_(1.0, -0.5, 1.0));
        if (age != -32768) age++;
        if (!m_9236_().f_46443_ && age >= 6000) m_146870_();
        // Pickup runs from the item's own tick here, whereas Minecraft runs it from the player's
        // touch check; nearby stacks are also never merged here.
        if (!m_9236_().f_46443_ && pickupDelay == 0) {
            for (Player player : m_9236_().m_6443_(Player.class, m_20191_().m_82400_(1.0), p -> p.m_6084_() && !p.m_5833_())) {
                m_6123_(player);
                if (m_213877_()) break;
            }
        }
    }

    public void m_6123_(Player player) {
        if (m_9236_().f_46443_ || pickupDelay > 0) return;
        int count = item.m_41613_();
        ItemStack copy = item.m_41777_();
        player.m_150109_().m_36054_(item);
        if (item.m_41613_() < count && copy.m_41613_() > 0 && item.m_41619_()) m_146870_();
    }

    @Override
    public boolean m_6097_() { return false; }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128376_("Age", (short) age);
        tag.m_128376_("PickupDelay", (short) pickupDelay);
        if (thrower != null) tag.m_128362_("Thrower", thrower);
        if (!item.m_41619_()) tag.m_128365_("Item", item.m_41739_(new CompoundTag()));
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        this.age = tag.m_128448_("Age");
        if (tag.m_128441_("PickupDelay")) this.pickupDelay = tag.m_128448_("PickupDelay");
        this.thrower = tag.m_128403_("Thrower") ? tag.m_128342_("Thrower") : null;
        this.item = ItemStack.m_41712_(tag.m_128469_("Item"));
        if (item.m_41619_()) m_146870_();
    }
}
