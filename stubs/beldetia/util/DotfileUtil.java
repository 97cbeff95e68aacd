package beldetia.util;

import java.io.File;

/**
 * Stand-in for the toolkit's user settings folder: files under the user's dot folder,
 * ~/.beldetia unless the system property beldetia.dotdir names another folder.
 */
public class DotfileUtil {

    public static final String DOT_DIR_PROPERTY = "beldetia.dotdir";

    public static File getDotFile(String name) {
        String dir = System.getProperty(DOT_DIR_PROPERTY);
        return new File(dir != null ? new File(dir) : new File(System.getProperty("user.home"), ".beldetia"), name);
    }
}
