/*
 * Marker type that adds no methods to EngineListener and only inherits its contract.
 */
package app.audio;

public interface EmptySnailPhoneListener extends EngineListener {
}
