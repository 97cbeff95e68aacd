package beldetia.calculations.training;

import beldetia.util.ConfigUtils;
import beldetia.util.DotfileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Locates, loads and saves parameter files named path.suffixdata under the user's dot directory
 * and the installation's config directory.
 */
public class TrainerUtils {

    public static final String BASE_PARAMETER_FOLDER_NAME = "calculations/training/";
    public static final String CONFIG_FOLDER_NAME = "config/";
    /**
     * Appended directly after the user suffix, so suffix "avg" gives file names ending in
     * ".avgdata".
     */
    public static final String BASE_PARAMETER_FILE_SUFFIX = "data";

    /**
     * Markers separate the file sections. Coefficient reading stops at any line starting with
     * "--".
     */
    private static final String STANDARD_ERROR_MARKER = "-- standard error --";
    private static final String COVARIANCE_MATRIX_MARKER = "-- covariance matrix --";

    private TrainerUtils() {
    }

    /**
     * Returns with the identifiers of the stored parameter files, for example {"Avg:lab.example/icm12"}.
     *
     * @return identifiers
     */
    public final static String[] getTrainingIds() {
        // Ids from the dot directory come before those from the installation directory. The same
        // id present in both appears twice.
        List list = new ArrayList();
        File[] searchDirs = getParameterSearchDirs();
        for (int i = 0; i < searchDirs.length; i++) {
            list.addAll(listTrainingIds(searchDirs[i], null));
        }
        return (String[]) list.toArray(new String[list.size()]);
    }

    private static File[] getParameterSearchDirs() {
        // The dot directory is always searched first. The installation directory is added only
        // when it can be found.
        String configDir = ConfigUtils.searchFileInMarvinPackageDir(CONFIG_FOLDER_NAME + BASE_PARAMETER_FOLDER_NAME);
        return configDir != null ?
                new File[] {DotfileUtil.getDotFile(BASE_PARAMETER_FOLDER_NAME), new File(configDir)} :
                new File[] {DotfileUtil.getDotFile(BASE_PARAMETER_FOLDER_NAME)};
    }

    private final static List listTrainingIds(File dir, String prefix) {
        List list = new ArrayList();
        if (dir == null || !dir.isDirectory()) {
            return list;
        }
        File[] files = dir.listFiles(new FileFilter() {

            public boolean accept(File pathname) {
                // Only plain files with a dot in the name that end in "data" are listed.
                return (!pathname.isDirectory()
                        && pathname.getName().contains(".")
                        && pathname.getName().endsWith(BASE_PARAMETER_FILE_SUFFIX));
            }
        });
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                // The id is "ext:sub/dirs/name". Example: "icm12.avgdata" inside "lab" gives name
                // "icm12", extension "avg" and id "avg:lab/icm12". A file like "x.data" has an
                // empty extension and gives just "x".
                int idx = files[i].getName().lastIndexOf(".");
                String fileName = files[i].getName().substring(0, idx);
                String extension = files[i].getName().replaceFirst(BASE_PARAMETER_FILE_SUFFIX + "$", "").substring(idx + 1);
                list.add((extension.equals("") ? "" : extension + ":") + (prefix == null ? "" : prefix + "/") + fileName);
            }
        }
        File[] dirs = dir.listFiles(new FileFilter() {

            public boolean accept(File pathname) {
                return pathname.isDirectory();
            }
        });
        if (dirs != null) {
            for (int i = 0; i < dirs.length; i++) {
                // Recursion extends the prefix with each directory name, so nested folders become
                // slash-separated parts of the id.
                list.addAll(listTrainingIds(dirs[i], (prefix == null ? "" : prefix + "/") + dirs[i].getName()));
            }
        }
        return list;
    }

    /**
     * Searches for pre-calculated parameter files stored in the sub-directories of the user's
     * <code>calculations/training</code> dot directory, and directly in that directory and in the installation
     * directory. If <code>suffix</code> is <code>null</code>, then the result set will contain all the parameter
     * files, otherwise only files whose name ends with <code>"." + suffix + "data"</code>.
     *
     * @param suffix file suffix or <code>null</code>
     * @return an array of file names
     */
    public final static File[] getParameterFiles(String suffix) {
        File[] f1 = getIJCParameterFiles(suffix); // sub-directories of the dot directory
        File[] f2 = getNonIJCParameterFiles(suffix); // top level of the dot directory and the installation directory
        File[] files = new File[f1.length + f2.length];
        System.arraycopy(f1, 0, files, 0, f1.length);
        System.arraycopy(f2, 0, files, f1.length, f2.length);
        return files;
    }

    /**
     * Searches for pre-calculated parameter files stored in the sub-directories of the user's
     * <code>calculations/training</code> dot directory.
     * If <code>suffix</code> is <code>null</code>, then the result set will contain all the parameter files,
     * otherwise only files whose name ends with <code>"." + suffix + "data"</code>.
     *
     * @param suffix file suffix or <code>null</code>
     * @return an array of file names
     */
    public final static File[] getIJCParameterFiles(String suffix) {
        return getIJCParameterFiles(suffix, null);
    }

    /**
     * Searches for pre-calculated parameter files stored in the sub-directories of the user's
     * <code>calculations/training</code> dot directory whose name ends with <code>subdirs</code>.
     * If <code>suffix</code> is <code>null</code>, then the result set will contain all the parameter files,
     * otherwise only files whose name ends with <code>"." + suffix + "data"</code>.
     *
     * @param suffix file suffix or <code>null</code>
     * @param subdirs a directory name ending, or <code>null</code> for all sub-directories
     * @return an array of file names
     */
    public final static File[] getIJCParameterFiles(final String suffix, final String subdirs) {
        // Suffix matching is against the lowercased suffix while file names are taken as they are,
        // so stored names must be lowercase to match.
        final String lowerSuffix = suffix == null ? null : suffix.toLowerCase();
        List list = new ArrayList();
        File[] dotFiles = DotfileUtil.getDotFile(BASE_PARAMETER_FOLDER_NAME).listFiles(new FilenameFilter() {

            public boolean accept(File dir, String name) {
                // Names in the dot directory are matched against the lowercased subdirs ending.
                // Null accepts every entry.
                return subdirs == null || name.endsWith(subdirs.toLowerCase());
            }
        });
        if (dotFiles != null) {
            for (int i = 0; i < dotFiles.length; i++) {
                // Only one level of sub-directories is scanned. Plain files at the top level are
                // left to getNonIJCParameterFiles.
                if (dotFiles[i].isDirectory()) {
                    File[] files = dotFiles[i].listFiles(new FilenameFilter() {

                        public boolean accept(File dir, String name) {
                            // With a null suffix, any name ending in "data" matches. Otherwise it
                            // must end in "." + suffix + "data".
                            return name.endsWith(lowerSuffix == null ? BASE_PARAMETER_FILE_SUFFIX : "." + lowerSuffix + BASE_PARAMETER_FILE_SUFFIX);
                        }
                    });
                    for (int j = 0; files != null && j < files.length; j++) {
                        list.add(files[j]);
                    }
                }
            }
        }
        return (File[]) list.toArray(new File[list.size()]);
    }

    /**
     * Searches for pre-calculated parameter files - with the given suffix - stored directly in the user's
     * <code>calculations/training</code> dot directory and in the installation directory.
     *
     * @param suffix file suffix or <code>null</code>
     * @return an array of file names
     */
    public final static File[] getNonIJCParameterFiles(String suffix) {
        String lowerSuffix = suffix == null ? null : suffix.toLowerCase();
        List list = new ArrayList();
        File[] searchDirs = getParameterSearchDirs();
        for (int i = 0; i < searchDirs.length; i++) {
            // Only the top level of each search directory is read. Sub-directories are skipped.
            File[] files = searchDirs[i].listFiles();
            if (files != null) {
                for (int j = 0; j < files.length; j++) {
                    if (!files[j].isDirectory() &&
                            files[j].getName().endsWith(lowerSuffix == null ? BASE_PARAMETER_FILE_SUFFIX : "." + lowerSuffix + BASE_PARAMETER_FILE_SUFFIX)) {
                        list.add(files[j]);
                    }
                }
            }
        }
        return (File[]) list.toArray(new File[list.size()]);
    }

    /**
     * Loads a parameter file from the user's <code>calculations/training</code> dot directory
     * or from the installation directory.
     *
     * @param idx identifier as returned by the {@link #getTrainingIds()} method
     * @return the coefficients, covariance matrix and standard error stored in a {@link beldetia.calculations.training.SVDTrainingResult} object
     * @throws IOException if the parameter file can not be read
     */
    public final static SVDTrainingResult loadParameters(String idx) throws IOException {
        // An optional sub-directory is the text between the last "[" and the last "]". Without
        // both brackets it is empty.
        String subDir = idx.lastIndexOf("[") != -1 && idx.lastIndexOf("]") != -1 ?
                idx.substring(idx.lastIndexOf("[") + 1, idx.lastIndexOf("]")) :
                "";
        // Only an id with exactly one colon part pair yields a suffix. Otherwise the suffix is
        // empty and the first part is used as the path.
        String[] idxParts = idx.split(":");
        String suffix = idxParts.length == 2 ? idxParts[0] : "";
        String method = idxParts.length == 2 ? idxParts[1] : idxParts[0];
        return loadParameters(suffix, subDir + File.separator + method);
    }

    /**
     * Loads a parameter file from the user's <code>calculations/training</code> dot directory
     * or from the installation directory.
     *
     * @param suffix parameter file suffix; the file name ends with <code>"." + suffix + "data"</code>
     * @param subdir a directory name in the parameter directory
     * @param method name pattern, for example a methods available class extension
     * @return the coefficients, covariance matrix and standard error stored in a {@link beldetia.calculations.training.SVDTrainingResult} object
     * @throws IOException if the parameter file can not be read
     */
    public final static SVDTrainingResult loadParameters(String suffix, String subdir, String method) throws IOException {
        return loadParameters(suffix, subdir + File.separator + method);
    }

    /**
     * Loads a parameter file from the user's <code>calculations/training</code> dot directory
     * or from the installation directory.
     *
     * @param suffix parameter file suffix; the file name ends with <code>"." + suffix + "data"</code>
     * @param relativePath term to locate the requested parameter file, for example, 'dg2012/PAINS'
     * @return the coefficients, covariance matrix and standard error stored in a {@link beldetia.calculations.training.SVDTrainingResult} object
     * @throws IOException if the parameter file can not be read
     */
    public final static SVDTrainingResult loadParameters(String suffix, String relativePath) throws IOException {

        File idxFile;
        // first look in the dot directory and its sub-dirs
        String lowerRelativePath = relativePath.toLowerCase();
        // Path and suffix are lowercased here as in saveParameters, so saved files can be found
        // again.
        String lowerSuffix = suffix.toLowerCase();
        // Lookup order: exact path in the dot directory, then each of its immediate
        // sub-directories, then the installation directory, then its sub-directories. The first
        // existing file wins.
        idxFile = new File(DotfileUtil.getDotFile(BASE_PARAMETER_FOLDER_NAME).getAbsolutePath() + File.separator + lowerRelativePath + "." +
                lowerSuffix + BASE_PARAMETER_FILE_SUFFIX);
        if (!idxFile.exists()) {
            // listFiles gives no defined order, so when several sub-directories hold the same
            // file, which one is used is not fixed.
            File[] userSubDirs = DotfileUtil.getDotFile(BASE_PARAMETER_FOLDER_NAME).listFiles(new FileFilter() {

                public boolean accept(File pathname) {
                    return pathname.isDirectory();
                }
            });
            if (userSubDirs != null) {
                for (int i = 0; i < userSubDirs.length; i++) {
                    idxFile = new File(DotfileUtil.getDotFile(BASE_PARAMETER_FOLDER_NAME).getAbsolutePath() + File.separator +
                            userSubDirs[i].getName() + File.separator + lowerRelativePath + "." +
                            lowerSuffix + BASE_PARAMETER_FILE_SUFFIX);
                    if (idxFile.exists()) {
                        break;
                    }
                }
            }
        }
        if (!idxFile.exists()) {
            // look in the installation directory
            String fileName = ConfigUtils.searchFileInMarvinPackageDir(CONFIG_FOLDER_NAME + BASE_PARAMETER_FOLDER_NAME + "/" +
                    lowerRelativePath + "." + lowerSuffix + BASE_PARAMETER_FILE_SUFFIX);
            // A null result keeps the earlier non-existing candidate, so the existence check below
            // still fails correctly.
            if (fileName != null) {
                idxFile = new File(fileName);
            }
            if (!idxFile.exists()) {
                // look in sub-directories
                String configDirName = ConfigUtils.searchFileInMarvinPackageDir(CONFIG_FOLDER_NAME + BASE_PARAMETER_FOLDER_NAME);
                if (configDirName != null) {
                    File[] subDirs = new File(configDirName).listFiles(new FileFilter() {

                        public boolean accept(File pathname) {
                            return pathname.isDirectory();
                        }
                    });
                    if (subDirs != null) {
                        for (int i = 0; i < subDirs.length; i++) {
                            fileName = ConfigUtils.searchFileInMarvinPackageDir(CONFIG_FOLDER_NAME + BASE_PARAMETER_FOLDER_NAME + "/" +
                                    subDirs[i].getName() + "/" + lowerRelativePath + "." + lowerSuffix + BASE_PARAMETER_FILE_SUFFIX);
                            if (fileName != null) {
                                idxFile = new File(fileName);
                            }
                            if (idxFile.exists()) {
                                break;
                            }
                        }
                    }
                }
            }
        }
        // If nothing readable was found, the exception reports the last candidate path tried.
        if (idxFile.canRead()) {
            List list = new ArrayList();
            BufferedReader reader = new BufferedReader(new FileReader(idxFile));
            String line = reader.readLine();
            // Coefficients are read one per line up to the first "--" line or end of file.
            // Unparsable lines become NaN so positions are kept.
            while (line != null && !line.startsWith("--")) {
                double d = Double.NaN;
                try {
                    d = Double.parseDouble(line);
                } catch (NumberFormatException nfe) {
                    // unparsable values are stored as NaN
                }
                list.add(Double.valueOf(d));
                line = reader.readLine();
            }
            double[] coeffs = new double[list.size()];
            for (int i = 0; i < list.size(); i++) {
                coeffs[i] = ((Double) list.get(i)).doubleValue();
            }
            SVDTrainingResult result = new SVDTrainingResult(coeffs);
            // The standard error section is only recognised before the matrix section, matching
            // the order saveParameters writes.
            if (line != null && line.equalsIgnoreCase(STANDARD_ERROR_MARKER)) {
                line = reader.readLine();
                try {
                    result.setStandardError(Double.parseDouble(line));
                } catch (NumberFormatException nfe) {
                    // standard error is left unset
                }
                line = reader.readLine();
            }
            // Matrix rows run to the end of the file, one row per line.
            if (line != null && line.equalsIgnoreCase(COVARIANCE_MATRIX_MARKER)) {
                List matrix = new ArrayList();
                line = reader.readLine();
                while (line != null) {
                    // Splits on single spaces. The trailing space written after each entry yields
                    // no extra empty element.
                    String[] fields = line.split(" ");
                    double[] matrixRow = new double[fields.length];
                    for (int i = 0; i < matrixRow.length; i++) {
                        double d = Double.NaN;
                        try {
                            d = Double.parseDouble(fields[i]);
                        } catch (NumberFormatException nfe) {
                            // unparsable values are stored as NaN
                        }
                        matrixRow[i] = d;
                    }
                    matrix.add(matrixRow);
                    line = reader.readLine();
                }
                double[][] mtrx = new double[matrix.size()][];
                for (int i = 0; i < matrix.size(); i++) {
                    mtrx[i] = (double[]) matrix.get(i);
                }
                result.setMatrix(mtrx);
            }
            reader.close();
            return result;
        }

        throw new IOException("Can not open parameter file: " + idxFile.getAbsolutePath());
    }

    public final static void saveParameters(String suffix, String dir, String relativePath, Trainer trainer) throws IOException {
        // This variant requires getResults() to return a double[]. The next one requires an
        // SVDTrainingResult.
        saveParameters(suffix, dir + File.separator + relativePath, (double[]) trainer.getResults());
    }

    public final static void saveParameters(String suffix, String relativePath, Trainer trainer) throws IOException {
        saveParameters(suffix, relativePath, ((SVDTrainingResult) trainer.getResults()).getCoefficient(),
                ((SVDTrainingResult) trainer.getResults()).getMatrix(), ((SVDTrainingResult) trainer.getResults()).getStandardError());
    }

    public final static void saveParameters(String suffix, String dir, String subdir, double[] parameters) throws IOException {
        saveParameters(suffix, dir + File.separator + subdir, parameters);
    }

    public final static void saveParameters(String suffix, String subdir, double[] parameters) throws IOException {
        // NaN and null mean no standard error and no matrix section are written.
        saveParameters(suffix, subdir, parameters, null, Double.NaN);
    }

    public final static void saveParameters(String suffix, String subdir, double[] parameters, double[][] matrix, double standardError) throws IOException {
        String lowerSuffix = suffix.toLowerCase();
        // The path is lowercased so loadParameters, which also lowercases, can find the file.
        File idxFile = new File(DotfileUtil.getDotFile(BASE_PARAMETER_FOLDER_NAME).getAbsolutePath() + File.separator + subdir.toLowerCase() + "." +
                lowerSuffix + BASE_PARAMETER_FILE_SUFFIX);
        idxFile.getParentFile().mkdirs();
        // The file is created even when parameters is null. It is then left as it is, empty if it
        // is new.
        idxFile.createNewFile();
        if (parameters != null) {
            // Opening a PrintWriter truncates any existing content.
            PrintWriter writer = new PrintWriter(idxFile);
            for (int i = 0; i < parameters.length; i++) {
                writer.println(parameters[i]);
            }
            // The standard error is written before the matrix, the order loadParameters expects.
            if (!Double.isNaN(standardError)) {
                writer.println(STANDARD_ERROR_MARKER);
                writer.println(standardError);
            }
            if (matrix != null) {
                writer.println(COVARIANCE_MATRIX_MARKER);
                for (int i = 0; i < matrix.length; i++) {
                    // Columns are bounded by matrix.length, so the matrix is treated as square.
                    for (int j = 0; j < matrix.length; j++) {
                        writer.print(matrix[i][j] + " ");
                    }
                    writer.println();
                }
            }
            writer.close();
        }
    }
}
