package app.callback;

/**
 * {@link Listener} parameterized by {@code T}.
 *
 * @param <T> the type parameter
 */
public interface ResultCallback<T> extends Listener {

}
