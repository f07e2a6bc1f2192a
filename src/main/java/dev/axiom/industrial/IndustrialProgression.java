/*
 * Gates travel to the End per player behind a boolean flag, END_UNLOCKED, kept in the
 * "PlayerPersisted" compound of the player's persistent data. register hooks three listeners:
 * travel cancels dimension changes that canEnter rejects, portalFrame cancels placing an eye of
 * ender into a frame, and clonePlayer copies the flag onto the new player entity. activate sets
 * the flag when the key item is used, and deny sends the status message at a limited rate whenever
 * a listener blocks the player.
 */
package dev.axiom.industrial;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.IEventBus;

public final class IndustrialProgression {
    public static final String END_UNLOCKED="axiom_industrial_end";
    private static final String LAST_NOTICE="axiom_end_notice";
    private IndustrialProgression(){}
    public static void register(IEventBus bus){bus.addListener(IndustrialProgression::travel);
        bus.addListener(IndustrialProgression::portalFrame);
        bus.addListener(IndustrialProgression::clonePlayer);}
    public static boolean unlocked(Player player){return player.getPersistentData()
            .m_128469_("PlayerPersisted").m_128471_(END_UNLOCKED);}
    /**
     * Entry is refused only when the destination is Level.f_46430_, the config requirement is on,
     * neither player check holds and the flag is not set; every other destination passes at once.
     */
    public static boolean canEnter(Player player, ResourceKey<Level> destination){
        return !destination.equals(Level.f_46430_)||!Axiom.REQUIRE_INDUSTRIAL_END.get()
                ||player.m_150110_().f_35937_||player.m_5833_()
                ||unlocked(player);
    }
    /**
     * The config switch is checked first, so while the requirement is off this message is shown
     * even to players who have already unlocked.
     */
    public static Component status(Player player){
        if(!Axiom.REQUIRE_INDUSTRIAL_END.get())
            return Component.m_237113_("AXIOM: промышленный допуск в Энд отключён в настройках мира.");
        if(unlocked(player))
            return Component.m_237113_("AXIOM: допуск в Энд активирован навсегда; он сохраняется после смерти.");
        return Component.m_237113_("AXIOM: Энд закрыт. Соберите ключ допуска в сборочной матрице: нужны ядро AXIOM, "
                +"облучённые управляющие ядра, машиностроение и агропромышленность. Активируйте ключ правой кнопкой мыши. "
                +"Атлас и рецепты — в руководстве.");
    }
    /**
     * Refuses on the client, when the flag is already set, or when the stack is not the
     * end_access_key item, so a key cannot be spent twice.
     */
    public static boolean activate(Player player, ItemStack key){
        if(player.m_9236_().f_46443_||unlocked(player)||key.m_41619_()||!key.m_150930_(Axiom.ITEM_MAP.get("end_access_key").get()))
            return false;
        CompoundTag persisted = player.getPersistentData().m_128469_("PlayerPersisted");
        persisted.m_128379_(END_UNLOCKED,true);
        // The compound is put back after the flag is set, so the flag is kept even if the compound
        // just read was not yet attached to the persistent data.
        player.getPersistentData().m_128365_("PlayerPersisted",persisted);
        // One key is consumed unless the player's f_35937_ ability is set.
        if(!player.m_150110_().f_35937_) key.m_41774_(1);
        player.m_213846_(Component.m_237113_("AXIOM: промышленная программа завершена. Ваш персональный допуск в Энд активирован!"));
        return true;
    }
    /**
     * Only server players are checked, and every other entity travels without this gate.
     */
    private static void travel(EntityTravelToDimensionEvent event){if(event.getEntity() instanceof ServerPlayer player&&!canEnter(player,event.getDimension())){
        event.setCanceled(true);deny(player);}}
    // Blocks placing an eye of ender into an end portal frame while access is locked.
    private static void portalFrame(PlayerInteractEvent.RightClickBlock event){
        // canEnter is asked about Level.f_46430_ itself, so a player who may enter the End uses
        // frames normally.
        if(!(event.getEntity() instanceof ServerPlayer player)||canEnter(player,Level.f_46430_))return;
        if(event.getLevel().m_8055_(event.getPos()).m_60713_(Blocks.f_50258_)
                &&event.getItemStack().m_150930_(Items.f_42545_)){event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);deny(player);}}
    // Shows the status message at most once every 60 ticks.
    private static void deny(ServerPlayer player){long now=player.m_9236_().m_46467_();CompoundTag data=player.getPersistentData();
        // The last branch handles game time that has gone backwards; for example, with a stored
        // value of 5000 and now at 100, the message still shows. With 1000 stored, it stays silent
        // at 1030 and shows again at 1060.
        if(!data.m_128441_(LAST_NOTICE)||now-data.m_128454_(LAST_NOTICE)>=60||now<data.m_128454_(LAST_NOTICE)){
            player.m_213846_(status(player));data.m_128356_(LAST_NOTICE,now);}}
    /**
     * Runs on every clone, and writes the flag onto the new entity's compound only when the
     * original player had unlocked.
     */
    private static void clonePlayer(PlayerEvent.Clone event){if(!unlocked(event.getOriginal()))return;
        CompoundTag persisted=event.getEntity().getPersistentData().m_128469_("PlayerPersisted");
        persisted.m_128379_(END_UNLOCKED,true);event.getEntity().getPersistentData().m_128365_("PlayerPersisted",persisted);}
}
