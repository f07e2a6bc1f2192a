// Stand-in for Forge ParallelDispatchEvent: members this mod calls, plain behaviour.
package net.minecraftforge.fml.event.lifecycle;

import java.util.concurrent.CompletableFuture;
import net.minecraftforge.eventbus.api.Event;

public class ParallelDispatchEvent extends Event {
    /** Runs the work now, on the loading thread, in the order queued. */
    public CompletableFuture<Void> enqueueWork(Runnable work) {
        // Forge defers this to the main thread until dispatch ends.
        return CompletableFuture.runAsync(work, Runnable::run);
    }
}
