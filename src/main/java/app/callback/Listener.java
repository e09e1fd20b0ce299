package app.callback;

/**
 * Marker for the app's callbacks.
 */
public interface Listener {

}
