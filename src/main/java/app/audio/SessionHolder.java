package app.audio;

/**
 * Holds one SnailPhoneManager reference, which cannot be reassigned after construction.
 */
public final class SessionHolder {
    public final SnailPhoneManager session;

    public SessionHolder(SnailPhoneManager engineHost) {
        this.session = engineHost;
    }
}
