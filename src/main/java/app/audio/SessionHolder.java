package app.audio;

/**
 * Holds one EngineHost reference, which cannot be reassigned after construction.
 */
public final class SessionHolder {
    public final EngineHost session;

    public SessionHolder(EngineHost engineHost) {
        this.session = engineHost;
    }
}
