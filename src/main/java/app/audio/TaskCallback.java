package app.audio;

/**
 * Listener that adds no methods of its own to EngineListener.
 */
public interface TaskCallback extends EngineListener {
}
