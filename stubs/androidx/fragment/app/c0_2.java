package androidx.fragment.app;

import androidx.core.os.CancellationSignal;
import androidx.lifecycle.Lifecycle;

import java.util.HashSet;

/**
 * Stand-in for the fragment library's pending view operation that BroadcastRegistration's first
 * form serves: a the state it ends in, c.E the state its target is in, e the signals of the
 * effects still running on it, b() completes it.
 */
public class c0_2 {
    public final int a;
    public final Target c;
    public final HashSet<CancellationSignal> e = new HashSet<>();
    private final Runnable onComplete;

    public c0_2(int a, Target c, Runnable onComplete) {
        this.a = a;
        this.c = c;
        this.onComplete = onComplete;
    }

    /** What the operation acts on. */
    public static final class Target {
        public Lifecycle.State E;

        public Target(Lifecycle.State state) {
            this.E = state;
        }
    }

    public void b() {
        onComplete.run();
    }
}
