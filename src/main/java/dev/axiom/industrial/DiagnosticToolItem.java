/*
 * Handles a right-click on a block with a single-stack diagnostic tablet and prints readings into
 * the player's chat. The constructor flag picks the mode. In geology mode it reports the position,
 * the block name and geothermal targets. Otherwise it tests the clicked target as a power cable,
 * then as a machine entity, then falls back to a hint, and the first match decides the output.
 * Cable and producer figures come from EnergyNetwork.reading, and machine figures are refreshed by
 * inspectPlantNow before they are read.
 */
package dev.axiom.industrial;

import dev.axiom.industrial.energy.EnergyNetwork;
import dev.axiom.industrial.engineering.EngineeringDefinitions;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;

public final class DiagnosticToolItem extends Item {
    /**
     * Set once at construction; when true, every use takes the geology branch and never inspects
     * cables or machines.
     */
    private final boolean geology;

    public DiagnosticToolItem(boolean geology) {
        super(new Properties().m_41487_(1));
        this.geology = geology;
    }

    @Override
    public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) {
        // Sends the early-use hook to the same handler, so the tablet reports before the clicked
        // block's own interaction can run.
        return m_6225_(context);
    }

    public InteractionResult m_6225_(UseOnContext context) {
        Player player = context.m_43723_();
        // Without a player there is no one to message, so the use is passed on.
        if (player == null) {
            return InteractionResult.PASS;
        }
        // The client only acknowledges the click; the readings are built and sent on the server.
        if (context.m_43725_().f_46443_) {
            return InteractionResult.SUCCESS;
        }
        BlockPos pos = context.m_8083_();
        if (geology) {
            player.m_213846_(Component.m_237113_("ГЕОЛОГИЯ / " + pos.m_123344_() + " / " + context.m_43725_().m_8055_(pos).m_60734_().m_49954_().getString()));
            player.m_213846_(Component.m_237113_("Геотермальная цель: два обсадных ствола длиной ≥12 до Y ≤ −48; тепловой контакт лавы у основания добывающего ствола. Текущий Y: " + pos.m_123342_() + ". Диапазоны руд смотрите в энциклопедии."));
            return InteractionResult.CONSUME;
        }
        // Signal cables fail this test and fall through to the machine check, so only power cables
        // get the current and loss report.
        if (context.m_43725_().m_8055_(pos).m_60734_() instanceof CableBlock wire && !wire.isSignal()) {
            EnergyNetwork.Reading reading = EnergyNetwork.reading(context.m_43725_(), pos);
            player.m_213846_(Component.m_237113_(String.format(Locale.ROOT,
                    "ЭЛЕКТРОЛИНИЯ / 1 кВ DC / %d мм² / %.1f из %.0f А", wire.crossSection(), reading.amps(), reading.limitAmps())));
            // The closing text depends on reading.limited(): at the current limit it advises a
            // larger cross-section, otherwise it explains that losses grow with length and with
            // the square of the current.
            player.m_213846_(Component.m_237113_(String.format(Locale.ROOT,
                    "R: %.5f Ом/м / тепловые потери: %.2f Вт/м. %s",
                    reading.resistance(), reading.lossWatts(), reading.limited()
                            ? "Достигнут предел тока: увеличьте сечение."
                            : "Потери растут с длиной и квадратом тока.")));
            return InteractionResult.CONSUME;
        }
        if (context.m_43725_().m_7702_(pos) instanceof MachineEntity machine) {
            // Refreshes the plant state so that structureDiagnostic and the fields below are
            // current when printed.
            machine.inspectPlantNow();
            player.m_213846_(Component.m_237113_(machine.m_5446_().getString() + " / " + machine.energy + " FE / " + machine.structureDiagnostic));
            // Producers also show what the network sent, received and lost over the last half
            // second.
            if (machine.isProducer()) {
                EnergyNetwork.Reading reading = EnergyNetwork.reading(context.m_43725_(), pos);
                player.m_213846_(Component.m_237113_("Сеть за 0,5 с: отправлено " + reading.sentJoules() + " Дж; получено " + reading.receivedJoules() + " Дж; потери " + reading.lostJoules() + " Дж" + (reading.limited() ? " / ограничение тока" : "")));
            }
            // Only one tail line is added: power plant, mission, or engineering/tuning for any
            // other machine that is not a reactor; reactors get just the lines above.
            if (machine.isPowerPlant()) {
                // inspect() runs before status, head and wellDepth are read; status is an index
                // into PowerPlantOperations.STATES.
                machine.power.inspect();
                player.m_213846_(Component.m_237113_(PowerPlantOperations.STATES[machine.power.status] + "; напор " + machine.power.head + "; скважины " + machine.power.wellDepth));
            } else if (machine.isMission()) {
                player.m_213846_(Component.m_237113_(MissionOperations.STATES[machine.mission.status] + "; площадка " + (machine.mission.facility == null ? "не задана" : machine.mission.facility.m_123344_())));
            } else if (!machine.isReactor()) {
                EngineeringDefinitions.Profile profile = machine.engineering.profile();
                EngineeringDefinitions.Spec spec = machine.engineering.spec(machine.recipe());
                // The printed tolerance is the profile tolerance scaled by the difficulty's
                // engineeringTolerance; for example, 0.5 with a factor of 2 shows ± 1.00.
                player.m_213846_(Component.m_237113_(String.format(Locale.ROOT,
                        "%s: %.2f %s; цель %.2f ± %.2f. Точность ≥%d%%.",
                        profile.controlRu(), machine.engineering.controlValue(), profile.unit(), spec.control(),
                        profile.tolerance() * Axiom.difficulty().engineeringTolerance, spec.precision())));
                // With engineering enabled, power is converted from watts to kilowatts (2500 W
                // prints 2.5 kW); otherwise only the tuning state text is shown.
                if (machine.engineering.enabled()) {
                    player.m_213846_(Component.m_237113_(String.format(Locale.ROOT,
                            "%s / %.1f °C / %.1f kW / качество %.1f%% / износ %.1f%%",
                            machine.engineering.statusText(), machine.engineering.heat.temperatureC(),
                            machine.engineering.lastPowerW / 1000D, machine.engineering.quality, machine.engineering.wear)));
                } else {
                    player.m_213846_(Component.m_237113_(MachineTuning.STATES[machine.tuning.status]));
                }
            }
            return InteractionResult.CONSUME;
        }
        // Any other block gets a hint to aim at a machine or plant controller, and the click is
        // still consumed.
        player.m_213846_(Component.m_237113_("Наведите планшет на контроллер станка или электростанции."));
        return InteractionResult.CONSUME;
    }
}
