package beldetia.marvin.plugin;

/**
 * Stand-in for the calculator host's plug-in error.
 */
public class PluginException extends Exception {

    public PluginException(String message) {
        super(message);
    }

    public PluginException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The host reads no error codes, so the code is not kept.
     */
    public PluginException(String message, int code) {
        super(message);
    }
}
