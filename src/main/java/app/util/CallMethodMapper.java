package app.util;

/**
 * Maps the spec's outgoing-call matching mode (SnailPhoneAppSpec.getOcmstMode: 1 "pf", 2 "re",
 * 3 "mn") to the index the callers switch on: 0 prefix, 1 regular expression, 2 manual.
 * Any other value gives -1, which matches no case.
 */
public final class CallMethodMapper {
    public static int mapMode(int mode) {
        return mode >= 1 && mode <= 3 ? mode - 1 : -1;
    }

    public static int toOrdinal(int mode) {
        return mapMode(mode);
    }
}
