/*
 * Declares no methods of its own and only extends EngineListener.
 */
package app.audio;

public interface MarkerListenerB extends EngineListener {
}
