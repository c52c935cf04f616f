package app.audio;

/**
 * Marker for every listener that EngineListenerDispatcher delivers engine events to. The
 * dispatcher picks receivers by the sub-interfaces they implement.
 */
public interface EngineListener {
}
