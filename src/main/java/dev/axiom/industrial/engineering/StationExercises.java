/*
 * Runs short practice mini-games on a machine and rewards success with a cooldown, a wear
 * reduction and a wear-rate buff, all stored on the machine. kind picks the game from the machine
 * id: 0 stops a moving cursor near a target, 1 presses reagents in a hidden order, and 2 turns
 * three dials to a target sum. A Session holds the running game, input advances it from player
 * actions, and value exposes its fields by numeric key.
 */
package dev.axiom.industrial.engineering;

import dev.axiom.industrial.MachineEntity;

import net.minecraft.server.level.ServerPlayer;

/** Short station practice exercises run on the server. */
public final class StationExercises {
    /**
     * Input ids are START, STOP, four reagent ids 132 to 135, six dial ids 136 to 141 (a lower and
     * a raise id per dial), and CHECK; input rejects anything outside 130 to 142.
     */
    public static final int START = 130, STOP = 131, REAGENT = 132, DIAL = 136, CHECK = 142;
    /**
     * In ticks, these are a 6000-tick (300 s) cooldown and a 12000-tick (600 s) buff, matching the
     * clamps on value keys 137 and 138.
     */
    public static final long COOLDOWN = 20 * 300, BUFF = 20 * 600;

    private StationExercises() {
    }

    /**
     * The checks run in order, so an id matching both groups, such as one containing both bio and
     * reactor, gets 1.
     */
    public static int kind(String id) {
        String family = EngineeringDefinitions.profile(id).family();
        if (family.equals("biology") || id.contains("bio") || id.contains("sample") || id.contains("micro") || id.contains("hydropon"))
            return 1;
        if (family.equals("electrolysis") || id.contains("reactor") || id.contains("station")
                || id.contains("generator") || id.contains("electr") || id.contains("quantum")
                || id.contains("accelerator") || id.contains("collider"))
            return 2;
        return 0;
    }

    /** Wear multiplier; reduced while the practice buff is active. */
    public static double wearFactor(MachineEntity machine) {
        // A missing level counts as no buff.
        return machine.m_58904_() != null && machine.practiceUntil > machine.m_58904_().m_46467_() ? 0.75 : 1;
    }

    /** Per-block state. The entity stores only cooldown and buff expiry tick. */
    public static final class Session {
        private final MachineEntity machine;
        /**
         * state is 0 idle, 1 running, 2 rewarded, 3 failed, 4 blocked by cooldown, and 5 refused
         * because inspectPlantNow returned false.
         */
        private int state, progress, target, sequence;
        private final int[] dials = new int[3];
        private long started;
        /**
         * It starts at Long.MIN_VALUE so that the first input at any tick is accepted.
         */
        private long lastInput = Long.MIN_VALUE;

        public Session(MachineEntity machine) {
            this.machine = machine;
        }

        private long now() {
            return machine.m_58904_().m_46467_();
        }

        public int kind() {
            return StationExercises.kind(machine.machineId());
        }

        public int cursor() {
            // A triangle wave with an 80-tick period from the start tick rises from 0 to 40 and
            // falls back, then is scaled to 0 to 100; for example, 60 ticks in gives 80 - 60 = 20,
            // which scales to 50.
            long t = Math.floorMod(now() - started, 80);
            int value = (int) (t <= 40 ? t : 80 - t);
            return (int) Math.round(value * 2.5);
        }

        public int value(int key) {
            return switch (key) {
                case 128 -> kind();
                case 129 -> state;
                case 130 -> progress;
                case 131 -> target;
                case 132 -> cursor();
                case 133 -> sequence;
                case 134, 135, 136 -> dials[key - 134];
                // Remaining ticks are rounded up to whole seconds, so 21 ticks gives (21 + 19) /
                // 20 = 2, then clamped to 0 to 300.
                case 137 -> (int) Math.max(0, Math.min(300, (machine.practiceNext - now() + 19) / 20));
                case 138 -> (int) Math.max(0, Math.min(600, (machine.practiceUntil - now() + 19) / 20));
                default -> 0;
            };
        }

        public boolean input(ServerPlayer player, int id) {
            if (id < START || id > CHECK || machine.m_58904_() == null || machine.m_58904_().f_46443_ || player.m_9236_() != machine.m_58904_()) return false;
            long tick = now();
            if (tick <= lastInput) return false; // one action per station tick per block
            lastInput = tick;
            if (id == START) {
                if (machine.practiceNext > tick) { state = 4; return true; }
                if (!machine.inspectPlantNow()) { state = 5; return true; }
                // Dial games get a target of 14 to 24, and the others get 25 to 75.
                state = 1; progress = 0; started = tick; target = kind() == 2 ? 14 + player.m_217043_().m_188503_(11) : 25 + player.m_217043_().m_188503_(51);
                // Eight random bits hold the reagent order, two bits per step.
                sequence = player.m_217043_().m_188503_(256);
                for (int i = 0; i < 3; i++) dials[i] = player.m_217043_().m_188503_(5);
                return true;
            }
            // Only a running game accepts moves, and a cooldown started by another session also
            // stops it.
            if (state != 1 || machine.practiceNext > tick) return false;
            if (!machine.inspectPlantNow()) { state = 5; return true; }
            if (kind() == 0 && id == STOP) {
                // A stop more than 15 from the target fails the game; each hit picks a new target
                // until the third hit pays out.
                if (Math.abs(cursor() - target) > 15) { state = 3; return true; }
                if (++progress >= 3) reward(player);
                else target = 25 + player.m_217043_().m_188503_(51);
                return true;
            }
            if (kind() == 1 && id >= REAGENT && id < DIAL) {
                // Step n expects bits 2n and 2n+1 of sequence, so for sequence 0b00100111 the
                // first press must be 132 + 3 = 135.
                if (id - REAGENT != ((sequence >> progress * 2) & 3)) { state = 3; return true; }
                if (++progress >= 4) reward(player); return true;
            }
            if (kind() == 2 && id >= DIAL && id < CHECK) {
                int index = (id - DIAL) / 2;
                // Even offsets lower a dial and odd offsets raise it, wrapping within 0 to 9, so
                // lowering 0 gives 9.
                dials[index] = Math.floorMod(dials[index] + ((id - DIAL) % 2 == 0 ? -1 : 1), 10);
                return true;
            }
            if (kind() == 2 && id == CHECK) {
                // Starting dials are 0 to 4 and sum to at most 12, which is below every target, so
                // at least one turn is needed.
                if (dials[0] + dials[1] + dials[2] == target) reward(player); else state = 3;
                return true;
            }
            return false;
        }

        private void reward(ServerPlayer player) {
            long tick = now();
            // This guard stops a second reward inside one cooldown.
            if (machine.practiceNext > tick) return;
            machine.practiceNext = tick + COOLDOWN;
            machine.practiceUntil = tick + BUFF;
            // Wear drops by 3 but never below 0.
            machine.engineering.wear = Math.max(0, machine.engineering.wear - 3);
            machine.m_6596_();
            state = 2;
            player.m_6756_(1);
        }
    }
}
