package javax.microedition.media;

/**
 * Thrown when a media operation can not be carried out.
 */
public class MediaException extends Exception {

    /**
     * Carries no reason message.
     */
    public MediaException() {
    }

    public MediaException(String reason) {
        super(reason);
    }
}
