package stub;

import com.melridex.snailphone.SnailPhoneEngine.Listener;

import java.util.List;
import java.util.function.Consumer;

/**
 * Part of the engine stand-in: the answers a server stand-in (OrgServer, ChatServer) queues on the
 * engine's iteration, by kind of request. Cancelling a kind drops the answers of that kind not yet
 * given, or gives their abort instead.
 */
final class Answers {
    private final ShadowSnailPhoneEngineImpl engine;
    private final int[] generation;

    Answers(ShadowSnailPhoneEngineImpl engine, int kinds) {
        this.engine = engine;
        this.generation = new int[kinds];
    }

    /** Queues the parts of one answer; if its kind is cancelled first, aborted (when given) is given instead. */
    void post(int kind, Consumer<Listener> aborted, List<Consumer<Listener>> parts) {
        final int gen;
        synchronized (this) {
            gen = generation[kind];
        }
        engine.post(l -> {
            boolean live;
            synchronized (this) {
                live = generation[kind] == gen;
            }
            if (live) {
                for (Consumer<Listener> part : parts) part.accept(l);
            } else if (aborted != null) {
                aborted.accept(l);
            }
        });
    }

    /** Kinds outside the range are ignored. */
    synchronized void cancel(int kind) {
        if (kind >= 0 && kind < generation.length) {
            generation[kind]++;
        }
    }
}
