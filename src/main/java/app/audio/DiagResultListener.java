package app.audio;

/**
 * Result of the engine's ncPrepareDiagResult; only the first registered one hears it.
 */
public interface DiagResultListener extends EngineListener {
    void onNcPrepareDiagResultSuccess();

    void onNcPrepareDiagResultFailure(int result);
}
