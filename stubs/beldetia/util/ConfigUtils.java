package beldetia.util;

import java.io.File;

/**
 * Stand-in for the toolkit's installation lookup: files inside the installation folder named by
 * the system property beldetia.installdir.
 */
public class ConfigUtils {

    public static final String INSTALL_DIR_PROPERTY = "beldetia.installdir";

    /**
     * @return the absolute path of path inside the installation folder, or null when there is no
     * installation folder or no such file
     */
    public static String searchFileInMarvinPackageDir(String path) {
        String dir = System.getProperty(INSTALL_DIR_PROPERTY);
        File file = dir == null ? null : new File(dir, path);
        return file != null && file.exists() ? file.getAbsolutePath() : null;
    }
}
