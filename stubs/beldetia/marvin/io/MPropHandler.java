package beldetia.marvin.io;

import java.util.Map;

/**
 * Stand-in for the structure toolkit's property formatter: the text of a molecule property.
 */
public class MPropHandler {

    /**
     * @return the value stored under key, or null when absent
     */
    public static String convertToString(Map<String, String> properties, String key) {
        return properties.get(key);
    }
}
