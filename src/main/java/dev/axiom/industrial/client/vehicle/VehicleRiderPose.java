/*
 * Before each player is rendered, a rider seated in a vehicle or a train is constrained through
 * TransportRiderRules to that transport's heading.
 */
package dev.axiom.industrial.client.vehicle;

import dev.axiom.industrial.railway.TrainEntity;
import dev.axiom.industrial.vehicle.TransportRiderRules;
import dev.axiom.industrial.vehicle.VehicleEntity;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Keeps rendered riders aligned with the heading of the transport they sit in. */
@Mod.EventBusSubscriber(modid = "axiom", value = Dist.CLIENT)
public final class VehicleRiderPose {
    @SubscribeEvent
    public static void before(RenderPlayerEvent.Pre event) {
        Player rider = event.getEntity();
        // Vehicles pass two separate rotation values, while a train passes its single heading for
        // both.
        if (rider.m_20202_() instanceof VehicleEntity vehicle)
            TransportRiderRules.constrain(rider, vehicle.m_146908_(), vehicle.f_19859_);
        else if (rider.m_20202_() instanceof TrainEntity train)
            TransportRiderRules.constrain(rider, train.heading(), train.heading());
    }

    private VehicleRiderPose() {}
}
