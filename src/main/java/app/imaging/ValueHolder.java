package app.imaging;

/**
 * Holds one value, so that anonymous classes and tasks can set it for the code around them.
 */
public class ValueHolder<T> {

    /** The held value, null until set. */
    public T value;
}
