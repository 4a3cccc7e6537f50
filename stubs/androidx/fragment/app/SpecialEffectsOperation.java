package androidx.fragment.app;

import androidx.core.os.CancellationSignal;
import androidx.lifecycle.Lifecycle;

import java.util.HashSet;

/**
 * Stand-in for the fragment library's pending view operation that BroadcastRegistration's first
 * form serves: finalState the state it ends in, target.state the state its target is in,
 * specialEffectsSignals the signals of the effects still running on it; complete() completes it.
 */
public class SpecialEffectsOperation {
    public final int finalState;
    public final Target target;
    public final HashSet<CancellationSignal> specialEffectsSignals = new HashSet<>();
    private final Runnable onComplete;

    public SpecialEffectsOperation(int finalState, Target target, Runnable onComplete) {
        this.finalState = finalState;
        this.target = target;
        this.onComplete = onComplete;
    }

    /** What the operation acts on. */
    public static final class Target {
        public Lifecycle.State state;

        public Target(Lifecycle.State state) {
            this.state = state;
        }
    }

    public void complete() {
        onComplete.run();
    }
}
