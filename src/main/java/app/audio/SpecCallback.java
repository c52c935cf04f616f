package app.audio;

/**
 * Listener that adds no methods of its own to EngineListener.
 */
public interface SpecCallback extends EngineListener {
}
