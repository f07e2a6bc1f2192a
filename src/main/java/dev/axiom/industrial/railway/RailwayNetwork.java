/*
 * Defines a client-to-server channel whose version string must be exactly "1" on both ends. A Cab
 * packet carries an entity id, written with m_130130_ and read with m_130242_, and one action
 * byte. On the server the work is queued; the sender's m_20202_ must be that exact TrainEntity and
 * the sender must own it. Action 0 opens the train's menu, 1 stops it, and other values do
 * nothing.
 */
package dev.axiom.industrial.railway;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

public final class RailwayNetwork {
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(new ResourceLocation("axiom", "railway_control"),
            () -> "1", "1"::equals, "1"::equals);
    public static void register() { CHANNEL.registerMessage(0, Cab.class, (m,b)->{b.m_130130_(m.entity()); b.writeByte(m.action());},
            b->new Cab(b.m_130242_(), b.readByte()), (m,c)->{ NetworkEvent.Context ctx=c.get(); ctx.enqueueWork(()->{ ServerPlayer p=ctx.getSender(); if(p!=null&&p.m_20202_() instanceof TrainEntity train&&train.m_19879_()==m.entity()&&train.ownedBy(p)){ if(m.action()==0)train.openMenu(p); else if(m.action()==1)train.stopTrain(); } }); ctx.setPacketHandled(true); },
            Optional.of(NetworkDirection.PLAY_TO_SERVER)); }
    private RailwayNetwork() {}
    public record Cab(int entity, int action) {}
}
