// Stand-in for Minecraft ItemStack: members this mod calls, plain behaviour.
package net.minecraft.world.item;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.Objects;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.util.LazyOptional;

public final class ItemStack {
    public static final ItemStack f_41583_ = new ItemStack((Item) null, 0);
    private final Item item;
    private int count;
    private CompoundTag tag;
    private ICapabilityProvider capabilities;
    private boolean capabilitiesMade;

    public ItemStack(ItemLike item) { this(item, 1); }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.m_5456_();
        this.count = count;
    }

    private ItemStack(CompoundTag saved) {
        this.item = BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(saved.m_128461_("id")));
        this.count = saved.m_128445_("Count");
        if (saved.m_128425_("tag", 10)) this.tag = saved.m_128469_("tag").m_6426_();
    }

    public static ItemStack m_41712_(CompoundTag saved) {
        try {
            return new ItemStack(saved);
        } catch (RuntimeException e) {
            return f_41583_;
        }
    }

    public CompoundTag m_41739_(CompoundTag out) {
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(m_41720_());
        out.m_128359_("id", id == null ? "minecraft:air" : id.toString());
        out.m_128344_("Count", (byte) count);
        if (tag != null) out.m_128365_("tag", tag.m_6426_());
        return out;
    }

    public boolean m_41619_() { return this == f_41583_ || item == null || item == Items.f_41852_ || count <= 0; }

    public Item m_41720_() { return m_41619_() ? Items.f_41852_ : item; }

    public boolean m_150930_(Item other) { return m_41720_() == other; }

    public int m_41613_() { return m_41619_() ? 0 : count; }

    public void m_41764_(int count) { this.count = count; }

    public void m_41769_(int amount) { m_41764_(count + amount); }

    public void m_41774_(int amount) { m_41769_(-amount); }

    public ItemStack m_41620_(int amount) {
        int taken = Math.min(amount, m_41613_());
        ItemStack part = m_41777_();
        part.m_41764_(taken);
        m_41774_(taken);
        return part;
    }

    public ItemStack m_41777_() {
        if (m_41619_()) return f_41583_;
        ItemStack copy = new ItemStack(item, count);
        if (tag != null) copy.tag = tag.m_6426_();
        return copy;
    }

    public int m_41741_() { return m_41720_().m_41459_(); }

    public boolean m_41753_() { return m_41741_() > 1 && (!m_41763_() || !m_41768_()); }

    public boolean m_41763_() { return !m_41619_() && item.m_41462_() > 0 && (tag == null || !tag.m_128471_("Unbreakable")); }

    public boolean m_41768_() { return m_41763_() && m_41773_() > 0; }

    public int m_41773_() { return tag == null ? 0 : tag.m_128451_("Damage"); }

    public void m_41721_(int damage) { m_41784_().m_128405_("Damage", Math.max(0, damage)); }

    public int m_41776_() { return m_41720_().m_41462_(); }

    public CompoundTag m_41783_() { return tag; }

    public boolean m_41782_() { return !m_41619_() && tag != null && !tag.m_128456_(); }

    public CompoundTag m_41784_() {
        if (tag == null) tag = new CompoundTag();
        return tag;
    }

    public void m_41751_(CompoundTag tag) { this.tag = tag; }

    public CompoundTag m_41737_(String key) {
        return tag != null && tag.m_128425_(key, 10) ? tag.m_128469_(key) : null;
    }

    public void m_41700_(String key, net.minecraft.nbt.Tag value) { m_41784_().m_128365_(key, value); }

    public void m_41749_(String key) {
        if (tag == null) return;
        tag.m_128473_(key);
        if (tag.m_128456_()) tag = null;
    }

    public void m_41663_(Enchantment enchantment, int level) {
        CompoundTag entry = new CompoundTag();
        entry.m_128359_("id", enchantment.id().toString());
        entry.m_128376_("lvl", (short) level);
        ListTag list = m_41784_().m_128437_("Enchantments", 10);
        list.add(entry);
        tag.m_128365_("Enchantments", list);
    }

    public boolean m_41793_() { return tag != null && tag.m_128425_("Enchantments", 9) && !tag.m_128437_("Enchantments", 10).isEmpty(); }

    /** The custom name from display.Name (stored as {"text": ...} JSON), else the item's name. */
    public Component m_41786_() {
        CompoundTag display = m_41737_("display");
        if (display != null && display.m_128425_("Name", 8)) {
            try {
                // Only the JSON's text field is read, so a translated or styled name is lost; a
                // name that fails to read stays in the tag, where Minecraft removes it.
                return Component.m_237113_(JsonParser.parseString(display.m_128461_("Name")).getAsJsonObject().get("text").getAsString());
            } catch (RuntimeException ignored) {
                // An unreadable name falls back to the item's own name, as in Minecraft.
            }
        }
        return m_41720_().m_7626_(this);
    }

    public ItemStack m_41714_(Component name) {
        CompoundTag display = m_41737_("display");
        if (display == null) {
            display = new CompoundTag();
            m_41784_().m_128365_("display", display);
        }
        if (name == null) {
            display.m_128473_("Name");
        } else {
            JsonObject json = new JsonObject();
            // Only plain text is stored; Minecraft saves the full component with its style.
            json.addProperty("text", name.getString());
            display.m_128359_("Name", json.toString());
        }
        return this;
    }

    public Rarity m_41791_() { return m_41720_().m_41460_(this); }

    /**
     * This delegates directly; Minecraft first returns PASS for a player who may not build unless
     * CanPlaceOn allows the block.
     */
    public InteractionResult m_41661_(UseOnContext context) { return m_41720_().m_6225_(context); }

    public InteractionResultHolder<ItemStack> m_41682_(Level level, Player player, InteractionHand hand) {
        return m_41720_().m_7203_(level, player, hand);
    }

    public ItemStack m_41671_(Level level, LivingEntity entity) { return m_41720_().m_5922_(this, level, entity); }

    public InteractionResult m_41647_(Player player, LivingEntity target, InteractionHand hand) {
        return m_41720_().m_6880_(this, player, target, hand);
    }

    public void m_41686_(Level level, BlockState state, BlockPos pos, Player player) {
        // The result is ignored; Minecraft awards a use statistic when it is true.
        m_41720_().m_6813_(this, level, state, pos, player);
    }

    /** Adds damage unless the holder is in creative; a stack worn out breaks (shrinks by one). */
    public <T extends LivingEntity> void m_41622_(int amount, T entity, Consumer<T> onBroken) {
        // This runs on the client too and skips Unbreaking; Minecraft acts only server-side and
        // may drop damage points for that enchantment.
        if (!m_41763_() || entity instanceof Player player && player.m_150110_().f_35937_) return;
        int damage = m_41773_() + amount;
        if (damage < m_41776_()) {
            m_41721_(damage);
            return;
        }
        onBroken.accept(entity);
        m_41774_(1);
        m_41721_(0);
    }

    public float m_41691_(BlockState state) { return m_41720_().m_8102_(this, state); }

    public boolean m_41735_(BlockState state) { return m_41720_().isCorrectToolForDrops(this, state); }

    public boolean m_41614_() { return m_41720_().m_41472_(); }

    public static boolean m_150942_(ItemStack a, ItemStack b) {
        return a.m_150930_(b.m_41720_()) && (a.m_41619_() && b.m_41619_() || Objects.equals(a.tag, b.tag));
    }

    public static boolean m_41728_(ItemStack a, ItemStack b) {
        if (a.m_41619_() && b.m_41619_()) return true;
        return !a.m_41619_() && !b.m_41619_() && a.count == b.count && m_150942_(a, b);
    }

    // Forge additions.

    public InteractionResult onItemUseFirst(UseOnContext context) { return m_41720_().onItemUseFirst(this, context); }

    public int getBurnTime(RecipeType<?> recipeType) { return m_41720_().getBurnTime(this, recipeType); }

    public ItemStack getCraftingRemainingItem() { return m_41720_().getCraftingRemainingItem(this); }

    public net.minecraft.world.food.FoodProperties getFoodProperties(LivingEntity entity) {
        return m_41720_().getFoodProperties(this, entity);
    }

    public <T> LazyOptional<T> getCapability(Capability<T> capability, Direction side) {
        if (!capabilitiesMade && !m_41619_()) {
            capabilitiesMade = true;
            // Only the item's own provider is used, built on first request; Forge also gathers
            // capabilities attached through its event.
            capabilities = item.initCapabilities(this, null);
        }
        return capabilities == null ? LazyOptional.empty() : capabilities.getCapability(capability, side);
    }

    public <T> LazyOptional<T> getCapability(Capability<T> capability) { return getCapability(capability, null); }

    @Override public String toString() { return m_41613_() + " " + m_41720_(); }
}
