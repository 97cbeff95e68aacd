package beldetia.calculations.training;

/**
 * Simple statistical utilities operating on <code>double</code> vectors.
 */
public class Stat {

    /**
     * Calculates Pearson R<sup>2</sup> score.
     * @param gold the measurement data
     * @param test the test data
     * @return Pearson R<sup>2</sup> score
     */
    public static double pearsonR2(double[] gold, double[] test) {
        // Gold and test must line up, and test must be at least as long as gold, since only
        // gold.length pairs are read. Example: gold {1,2,3} and test {1,2,4} give sst 2, ssr 1 and
        // R2 0.5.
        double average = mean(gold);
        double sst = 0;
        double ssr = 0;
        for (int i = 0; i < gold.length; i++) {
            sst += (gold[i] - average) * (gold[i] - average);
            ssr += (test[i] - gold[i]) * (test[i] - gold[i]);
        }
        // If every gold value is equal, sst is 0 and the result is NaN (perfect fit) or negative
        // infinity instead of a score.
        double r2 = 1 - ssr / sst;
        return r2;
    }

    /**
     * Calculates Pearson R score.
     * @param v1 data set 1
     * @param v2 data set 2
     * @return Pearson R score
     */
    public static double pearsonR(double[] v1, double[] v2) {
        return pearsonR(v1, mean(v1), v2, mean(v2));
    }

    /**
     * Calculates Pearson R score.
     * @param v1 data set 1
     * @param avg1 mean of data set 1
     * @param v2 data set 2
     * @param avg2 mean of data set 2
     * @return Pearson R score
     */
    public static double pearsonR(double[] v1, double avg1, double[] v2, double avg2) {
        // variance() returns the sample standard deviation, so this is covariance over the product
        // of both deviations. With equal lengths, the n - 1 factors cancel.
        return covariance(v1, avg1, v2, avg2) /
                (variance(v1, avg1) * variance(v2, avg2));
    }

    /**
     * Calculates covariance.
     * @param v1 data set 1
     * @param v2 data set 2
     * @return covariance
     */
    public static double covariance(double[] v1, double[] v2) {
        return covariance(v1, mean(v1), v2, mean(v2));
    }

    /**
     * Calculates covariance.
     * @param v1 data set 1
     * @param avg1 mean of data set 1
     * @param v2 data set 2
     * @param avg2 mean of data set 2
     * @return covariance
     */
    public static double covariance(double[] v1, double avg1, double[] v2, double avg2) {
        // Only the first min(length) pairs are used, but the means passed in may cover the whole
        // arrays.
        int n = Math.min(v1.length, v2.length);
        double sum = 0;
        for (int i = 0; i < n; i++) {
            sum += (v1[i] - avg1) * (v2[i] - avg2);
        }
        // Sample covariance divides by n - 1. With a single pair that is 0, and the result is NaN
        // or infinite.
        return sum / (n - 1);
    }

    /**
     * Autoscales a column.
     * @param column descriptor column
     * @param avg the average of column values, or NaN to calculate it
     * @param sdev the standard deviation of column values, or NaN to calculate it
     */
    public static void autoScale(double[] column, double avg, double sdev) {
        // NaN is the marker for "compute it", so a real NaN average cannot be supplied.
        if (Double.isNaN(avg)) {
            avg = mean(column);
        }
        if (Double.isNaN(sdev)) {
            sdev = variance(column, avg);
        }
        // A constant column has deviation 0. Dividing by 1 instead turns it into all zeros rather
        // than NaN. Example: {2,4,6} has mean 4 and deviation 2 and becomes {-1,0,1}.
        if (sdev == 0) {
            sdev = 1;
        }
        // Scales in place, so the caller's array is overwritten.
        for (int j = 0; j < column.length; j++) {
            column[j] = ((column[j] - avg) / sdev);
        }
    }

    /**
     * Autoscales a column.
     * @param column descriptor column
     */
    public static void autoScale(double[] column) {
        autoScale(column, Double.NaN, Double.NaN);
    }

    /**
     * Centers a column by subtracting its mean.
     * @param column a descriptor column
     */
    public static void central(double[] column) {
        double average = mean(column);
        for (int i = 0; i < column.length; i++) {
            column[i] -= average;
        }
    }

    /**
     * Scales a descriptor column
     * @param column a descriptor column
     * @param avg mean of column values
     */
    public static void scale(double[] column, double avg) {
        // Divides in place by the sample standard deviation around the given mean; the mean itself
        // is not subtracted here.
        double var = variance(column, avg);
        for (int i = 0; i < column.length; i++) {
            column[i] /= var;
        }
    }

    /**
     * Calculates the sample standard deviation.
     * @param v data set
     * @return sample standard deviation
     */
    public static double variance(double[] v) {
        return variance(v, Double.NaN);
    }

    /**
     * Calculates the sample standard deviation.
     * @param vector data set
     * @param avg mean of the data set, or NaN to calculate it
     * @return sample standard deviation
     */
    public static double variance(double[] vector, double avg) {
        // The length-1 check comes before the empty check, so a single value gives 0 without
        // computing a mean, while an empty vector throws.
        if (vector.length == 1) {
            return 0;
        }
        if (vector.length == 0) {
            throw new UnsupportedOperationException("Calculating variance of a zero length vector.");
        }
        if (Double.isNaN(avg)) {
            avg = mean(vector);
        }
        double sum = 0;
        for (int i = 0; i < vector.length; i++) {
            sum += (vector[i] - avg) * (vector[i] - avg);
        }
        // Despite the name, this returns the square root, the sample standard deviation. Example:
        // {1,3} gives sqrt(2 / 1), about 1.414.
        return Math.sqrt(sum / (vector.length - 1));
    }

    /**
     * Calculates the mean of a vector.
     * @param vector the vector to operate on.
     * @return mean
     */
    public static double mean(double[] vector) {
        // Empty input throws rather than returning NaN. Every method here that computes a mean
        // inherits this.
        if (vector.length == 0) {
            throw new UnsupportedOperationException("Calculating mean of a zero length vector.");
        }
        double sum = 0;
        for (int i = 0; i < vector.length; i++) {
            sum += vector[i];
        }
        return sum / vector.length;
    }

    /**
     * Calculates root mean square deviation of two data sets.
     * @param v1 data set
     * @param v2 data set
     * @return rmsd
     */
    public static double rMSDev(double[] v1, double[] v2) {
        double sum = 0;
        // Iterates over v1 only, so v2 must be at least as long, and an empty v1 gives NaN.
        // Example: {0,0} against {3,4} gives sqrt(25 / 2), about 3.54.
        for (int i = 0; i < v1.length; i++) {
            sum += (v1[i] - v2[i]) * (v1[i] - v2[i]);
        }
        return Math.sqrt(sum / v1.length);
    }

    /**
     * Calculates the dot product of two vectors.
     * @param v1 vector 1
     * @param v2 vector 2
     * @return dot product
     */
    public static double multiply(double[] v1, double[] v2) {
        return multiply(v1, v2, false);
    }

    /**
     * Calculates the dot product of two vectors.
     * @param v1 vector 1
     * @param v2 vector 2
     * @param overwrite if <code>true</code>, NaN products are skipped; otherwise products with a zero factor are skipped
     *        and the summation stops once the sum becomes NaN
     * @return dot product
     */
    public static double multiply(double[] v1, double[] v2, boolean overwrite) {
        double sum = 0;
        // Padding the shorter vector with zeros lets the loop cover the longer length. Only the
        // local reference is replaced; the caller's array keeps its length.
        if (v1.length < v2.length) {
            v1 = padToLength(v1, v2.length);
        } else if (v2.length < v1.length) {
            v2 = padToLength(v2, v1.length);
        }
        // Without overwrite, the loop ends once the sum is NaN, since later terms cannot change
        // it.
        for (int i = 0; i < v1.length && (overwrite || !Double.isNaN(sum)); i++) {
            double m = v1[i] * v2[i];
            // With overwrite, NaN products are dropped. Otherwise a zero factor drops the product,
            // so 0 times NaN or infinity adds nothing. Example: {1,2} and {NaN,3} give 6 with
            // overwrite and NaN without.
            sum += overwrite? (Double.isNaN(m)? 0: m): ((v1[i] == 0 || v2[i] == 0)? 0: m);

        }
        return sum;
    }

    /**
     * Calculates the product of a vector and a scalar.
     * @param v a vector
     * @param s a scalar
     * @return product
     */
    public static double[] multiply(double[] v, double s) {
        double[] product = new double[v.length];
        for (int i = 0; i < product.length; i++) {
            product[i] = v[i] * s;
        }
        return product;
    }

    /**
     * Calculates the sum of two vectors.
     * @param v1 vector 1
     * @param v2 vector 2
     * @return sum
     */
    public static double[] sum(double[] v1, double[] v2) {
        // The result length follows v1, so v2 must be at least as long.
        double[] sum = new double[v1.length];
        for (int i = 0; i < sum.length; i++) {
            sum[i] = v1[i] + v2[i];
        }
        return sum;
    }

    /**
     * Pads a vector with zeros; a vector that is already long enough
     * is returned unchanged.
     * @param v the vector
     * @param length the length of padded vector
     * @return a padded vector
     */
    private static double[] padToLength(double[] v, int length) {
        // Returns the same array when it is already long enough, otherwise a new zero-filled copy.
        if (v.length >= length) {
            return v;
        }
        double[] padded = new double[length];
        System.arraycopy(v, 0, padded, 0, v.length);
        return padded;
    }
    
    /**
     * Calculates the prediction error using {@link SVDFitting}.
     * @param coeff the coefficients
     * @param standardError the standard error
     * @param confidence the confidence level
     * @param matrix the covariance matrix
     * @return the prediction error
     */
    public static double calcPredictionError(double[] coeff, double standardError, double confidence, double[][] matrix) {
        // The delegate takes the matrix before the confidence, so the last two arguments swap
        // places here.
        return SVDFitting.calcPredictionError(coeff, standardError, matrix, confidence);
    }
}
