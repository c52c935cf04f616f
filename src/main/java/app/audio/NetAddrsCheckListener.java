/*
 * Reports the result of a network address setup check as a boolean.
 */
package app.audio;

public interface NetAddrsCheckListener extends EngineListener {
    void onSetupNetAddrsChecked(boolean success);
}
