// Stand-in for Minecraft ServerPlayer: members this mod calls, plain behaviour.
package net.minecraft.server.level;

import net.minecraft.client.player.LocalPlayer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.mojang.authlib.GameProfile;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerSynchronizer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec2;

public class ServerPlayer extends Player {
    public final MinecraftServer f_8924_;
    public final ServerPlayerGameMode f_8941_;
    public int f_8940_;
    /** Messages this player was told, in order (the host prints them too). */
    public final List<Component> received = new ArrayList<>();
    /** The client-side copy of this player, when a client is connected; menus sync to its open menu. */
    public Player clientPlayer;
    private final Set<ResourceLocation> knownRecipes = new HashSet<>();
    private final ContainerSynchronizer synchronizer = new ContainerSynchronizer() {
        @Override
        public void m_142074_(AbstractContainerMenu menu, int slot, ItemStack stack) {
            AbstractContainerMenu copy = clientMenu(menu);
            if (copy != null) copy.m_182406_(slot, 0, stack.m_41777_());
        }

        @Override
        public void m_142145_(AbstractContainerMenu menu, int index, int value) {
            AbstractContainerMenu copy = clientMenu(menu);
            if (copy != null) copy.m_7511_(index, value);
        }
    };

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, BlockPos.f_121853_, 0.0F, profile);
        this.f_8924_ = server;
        this.f_8941_ = new ServerPlayerGameMode(this);
        this.f_8941_.m_143473_(GameType.SURVIVAL);
        m_143399_(f_36095_);
    }

    private AbstractContainerMenu clientMenu(AbstractContainerMenu menu) {
        if (clientPlayer == null) return null;
        AbstractContainerMenu copy = clientPlayer.f_36096_;
        return copy != null && copy.f_38840_ == menu.f_38840_ ? copy : null;
    }

    public ServerLevel m_284548_() { return (ServerLevel) m_9236_(); }

    @Override
    public MinecraftServer m_20194_() { return f_8924_; }

    @Override
    public void m_213846_(Component message) {
        received.add(message);
        System.out.println(message.getString());
    }

    @Override
    public void m_5661_(Component message, boolean actionBar) { m_213846_(message); }

    public CommandSourceStack m_20203_() {
        return new CommandSourceStack(this, m_20182_(), new Vec2(m_146909_(), m_146908_()), m_284548_(), f_8924_.m_129944_(m_36316_()),
                m_36316_().getName(), m_5446_(), f_8924_, this);
    }

    @Override
    public boolean m_20310_(int level) { return f_8924_.m_129944_(m_36316_()) >= level; }

    public boolean m_143403_(GameType type) { return f_8941_.m_143473_(type); }

    @Override
    public boolean m_7500_() { return f_8941_.m_9290_() == GameType.CREATIVE; }

    @Override
    public boolean m_5833_() { return f_8941_.m_9290_() == GameType.SPECTATOR; }

    // menus
    public void m_9217_() { this.f_8940_ = f_8940_ % 100 + 1; }

    public void m_143399_(AbstractContainerMenu menu) {
        menu.m_150416_(synchronizer);
        menu.m_150429_();
    }

    public void m_9230_() {
        if (f_36096_ != f_36095_) f_36096_.m_6877_(this);
        this.f_36096_ = f_36095_;
    }

    /** Closes the menu here and, as the close packet does, on the connected client. */
    @Override
    public void m_6915_() {
        if (clientPlayer instanceof LocalPlayer local) local.closedByServer(f_36096_.f_38840_);
        m_9230_();
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        f_36096_.m_38946_();
    }

    @Override
    public int m_7281_(Collection<Recipe<?>> recipes) {
        int added = 0;
        // Special recipes are added and counted here too, whereas Minecraft's recipe book skips
        // them.
        for (Recipe<?> recipe : recipes) if (knownRecipes.add(recipe.m_6423_())) added++;
        return added;
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("playerGameType", f_8941_.m_9290_().m_46392_());
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128441_("playerGameType")) f_8941_.m_143473_(GameType.values()[tag.m_128451_("playerGameType") & 3]);
    }
}
