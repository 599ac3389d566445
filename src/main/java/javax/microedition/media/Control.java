package javax.microedition.media;

/**
 * Marks an object that controls some media processing function.
 */
public interface Control {
}
