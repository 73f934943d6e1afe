/*
 * Receives the engine after each state change that setState() makes.
 */
package oblaria.api;

public interface EngineListener {
    public void onStateChanged(Engine aEngine);
}
