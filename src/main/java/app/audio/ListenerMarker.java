/*
 * Empty subinterface of EngineListener with no methods of its own.
 */
package app.audio;

public interface ListenerMarker extends EngineListener {
}
