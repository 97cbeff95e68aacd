package beldetia.calculations.training;

import java.util.BitSet;

/**
 * Singular value decomposition is a robust linear fitting method.<br>
 * SVD is able to filter linear dependencies hence it is absolutely a good and
 * accurate fitting method.<br>
 * The pure SVD fitting method implemented here has some drawbacks:
 * <ol>
 *    <li> It can produce extremely large coefficients when there are
 *         strong linear dependencies among predictors</li>
 *    <li> It is not examines predictor-observation dependencies in a multivariate
 *         book -> might produce extremly large predictions for unspecified
 *         descriptors (zero vectors)</li>
 * </ol>
*/
public class SVDFitting implements FittingAlgorithm {
    
    double [][] svdU;
    double [][] descriptorValues;
    double [][] svdV;
    double []   singularValues;
    double []   scaledValues;
    double []   experimentalValues;
    double []   coefficients;
    double [][] covariance;
    double []   currentRow;
    double []   standardErrors;
    int     rowCount, columnCount;

    double  confidenceLevel = 95.0;
    double  standardError;
    double [][] confidenceIntervals;
    double []   predictedValues;
    double []   predictionErrors;

    double totalSumSquares, regressionSumSquares, residualSumSquares;
    double proportionExplained, proportionUnexplained;
    final int ERROR_METHOD_COVARIANCE = 1;
    final int ERROR_METHOD_CONFIDENCE_INTERVALS = 2;
    int errorPredictionMethod = ERROR_METHOD_COVARIANCE;
    private BitSet usedColumns;
    private int originalColumnCount;
    public SVDFitting() {
    }
    
    public void setErrorPredicitionMethod(int method) {
        errorPredictionMethod = method;
    }
    
    public SVDFitting(DescriptorMatrix dm, double [] ev) {
        setDescriptorMatrix(dm);
        setExperimentalValues(ev);
    }
    
    /**
     * @return -1 as this fitting method can not report progress
     */
    @Override
    public float getProgress() {
        return -1f;
    }

    @Override
    public SVDTrainingResult getResult() {
        computeStatistics();
        double[] coeffs = getCoefficients();
        // Each call refits from scratch through computeStatistics. The covariance matrix is in
        // reduced-column coordinates, while the coefficients are expanded to the original width.
        SVDTrainingResult result = new SVDTrainingResult(null);
        result.setCoefficient(expandCoefficients(coeffs, usedColumns, originalColumnCount));
        result.setMatrix(covariance);
        result.setStandardError(standardError);
        return result;
    }

    @Override
    public void setDescriptorMatrix(DescriptorMatrix m) {  
        // Bit i records whether descriptor column i survives the zero-column filter;
        // expandCoefficients later reads it to put each coefficient back at its original column
        // position.
        usedColumns = new BitSet(m.getColumnCount());
        originalColumnCount = m.getColumnCount();
        // Columns that are zero in every row are dropped before fitting, so the SVD only sees
        // columns with at least one nonzero value. rowCount and columnCount then describe the
        // reduced matrix, not the input.
        DescriptorMatrix m1 = dropZeroDescriptors(m, usedColumns);       
        allocate(m1.getRowCount(), m1.getColumnCount());
        for (int i = 0; i < m1.getRowCount(); i++) {
            setDescriptorRow(i, m1.getRow(i));
        }
    }

    @Override
    public void setExperimentalValues(double[] v) {
        allocateExperimentalValues(v.length);
        for (int i = 0; i < v.length; i++) {
            setExperimentalValue(i, v[i]);
        }
    }

    /**
     * Sets the standard error of experimental values to describe
     * measurement errors of observations.<br>
     * Standard error means that <br>
     *    <code>A[i] -s[i] < X[i] < A[i] +s[i]</code><br>
     * where <code>A[i]</code> is the i<sup>th</sup> experimental value
     * and <code>s[i]</code> is the i<sup>th</sup> component of the
     * standard error vector setted by this method.<br>
     * The default value of standard errors are <code>1.0</code>
     * which means that there is no extra information about 
     * measurement errors of observation.
     * @param sev An array of doubles which describes the measurement
     * error in each experimental value. Returning results will be 
     * scaled to treat these value so the negative values results
     * invalid return values.
     */
    public void setStandardErrorOfExperimentalValue(double[] sev) {
        allocateStandardErrors(sev.length);
        for (int i = 0; i < sev.length; i++) {
            setWeight(i, sev[i]);
        }
    }

    /**
     * Sets the confidence level  in percent to calculate confidence intervals
     * of coefficients and confidence prediction errors of targeted properties.<br>
     * This parameter also influencing the displayed result. So prediciton errors
     * and confidence intervals only valid for the given confidence level.
     *
     * @param cl defines the confidence level in percents. The default value is 95.
     * Typical value is 90, 95, 98, 99 or 99.9.
     */
    public void setConfidenceLevelValue(double cl) {
        confidenceLevel = cl;
    }

    /**
     * Puts all rows into the results matrix which have any nonzero
     * element.
     * @param m a matrix whose rows will be tested about zero vectors
     * @return the target matrix containing nonzero vectors. 
     */
    private DescriptorMatrix dropZeroDescriptors(DescriptorMatrix m, BitSet usedColumns) {
        FullMatrix target = new FullMatrix(m.getRowCount());
        // The input matrix is transposed in place so that its columns can be tested as rows, and
        // it is transposed back below. The caller's matrix is therefore only restored if no
        // exception occurs in between.
        m.transpose();
        for(int i = 0; i < m.getRowCount(); i++) {
            if (!isZeroVector(m.getRow(i))) {
                // Inserting at -1 appends, so surviving columns keep their original relative
                // order. expandCoefficients relies on that order.
                target.insertRow(-1, m.getRow(i));
                usedColumns.set(i, true);
            } else {
                usedColumns.set(i, false);
            } 
        }
        m.transpose();
        // Transposing back gives the target one row per observation and one column per kept
        // descriptor.
        target.transpose();       
        return target;       
    }
    
    private boolean isZeroVector(double[] vector) {
        for (int i = 0; i < vector.length; i++) {
            if (vector[i] != 0.0) return false;
        }
        return true;
    }
    
    /**
     * Walks the original column indices, and offset counts how many dropped columns have been
     * passed so far. For used = {0,2} and length 3, the result is [c0, NaN, c1]. Dropped columns
     * get NaN rather than zero.
     */
    private double[] expandCoefficients(double[] coeffs, BitSet used, int length) {
        double[] ret = new double[length];
        int offset = 0;
        for (int i = 0; i < ret.length; i++) {
            if (used.get(i)) {
                ret[i] = coeffs[i-offset];
            } else {
                offset++;
                ret[i] = Double.NaN;
            }
        }
        return ret;
    }

    private void allocate(int rc, int cc) {
        rowCount = rc;
        columnCount = cc;
        currentRow = new double[columnCount];
        descriptorValues = new double[rowCount][columnCount];
        standardErrors = new double[rowCount];
        covariance = new double[columnCount][columnCount];
        // Every observation starts with a standard error of 1.0, which leaves it unweighted.
        // setStandardErrorOfExperimentalValue replaces the whole array.
        for (int i = 0; i < rowCount; i++) {
            standardErrors[i] = 1.0;
        }
    }

    private void allocateExperimentalValues(int length) {
        // The array is sized by the descriptor row count when one is set, so setDescriptorMatrix
        // should be called first. A longer value array then overflows the index in
        // setExperimentalValue, and a shorter one leaves trailing zeros.
        experimentalValues = new double [rowCount==0 ? length : rowCount];
    }

    private void allocateStandardErrors(int length) {
        standardErrors = new double [rowCount==0 ? length : rowCount];
    }

    /**
     * SVD decomposition
     * @see beldetia.calculations.training.SVDFitting#fit()
     */
    private void decomposeSvd() {
        // In-place SVD of svdU: on return svdU holds U, singularValues holds the diagonal W and
        // svdV holds V, with A = U·W·Vᵀ. rv1 carries the superdiagonal between the phases.
        int flag, i, its, j, jj, k, l, nm;
        double anorm, c, f, g, h, s, scale, x, y, z;
        int m, n;
        double[] rv1 = new double[columnCount];
        g = scale = anorm = 0.0;
        l = 0;
        nm = 0;
        m = rowCount;
        n = columnCount;
        // First phase: Householder reduction to bidiagonal form, alternating a column reflection
        // with a row reflection for each i. anorm tracks the largest |diagonal|+|superdiagonal|
        // and is used later as the scale for negligible-value tests.
        for (i = 0; i < n; i++) {
            l = i + 2;
            rv1[i] = scale * g;
            g = s = scale = 0.0;
            if (i < m) {
                for (k = i; k < m; k++) {
                    // Scaling the column by its absolute sum before squaring keeps the sum of
                    // squares from overflowing or underflowing. The scale is multiplied back after
                    // the reflection.
                    scale += Math.abs(svdU[k][i]);
                }
                if (scale != 0.0) {
                    for (k = i; k < m; k++) {
                        svdU[k][i] /= scale;
                        s += svdU[k][i] * svdU[k][i];
                    }
                    f = svdU[i][i];
                    g = -sign(Math.sqrt(s), f);
                    h = f * g - s;
                    svdU[i][i] = f - g;
                    for (j = l - 1; j < n; j++) {
                        for (s = 0.0, k = i; k < m; k++) {
                            s += svdU[k][i] * svdU[k][j];
                        }
                        f = s / h;
                        for (k = i; k < m; k++) {
                            svdU[k][j] += f * svdU[k][i];
                        }
                    }
                    for (k = i; k < m; k++) {
                        svdU[k][i] *= scale;
                    }
                }
            }
            singularValues[i] = scale * g;
            g = s = scale = 0.0;
            if (i + 1 <= m && i + 1 != n) {
                for (k = l - 1; k < n; k++) {
                    scale += Math.abs(svdU[i][k]);
                }
                if (scale != 0.0) {
                    for (k = l - 1; k < n; k++) {
                        svdU[i][k] /= scale;
                        s += svdU[i][k] * svdU[i][k];
                    }
                    f = svdU[i][l - 1];
                    g = -sign(Math.sqrt(s), f);
                    h = f * g - s;
                    svdU[i][l - 1] = f - g;
                    for (k = l - 1; k < n; k++) {
                        rv1[k] = svdU[i][k] / h;
                    }
                    for (j = l - 1; j < m; j++) {
                        for (s = 0.0, k = l - 1; k < n; k++) {
                            s += svdU[j][k] * svdU[i][k];
                        }
                        for (k = l - 1; k < n; k++) {
                            svdU[j][k] += s * rv1[k];
                        }
                    }
                    for (k = l - 1; k < n; k++) {
                        svdU[i][k] *= scale;
                    }
                }
            }
            anorm = Math.max(anorm, Math.abs(singularValues[i]) + Math.abs(rv1[i]));
        }
        // Second phase: accumulate the right-hand transformations into svdV, working from the last
        // column back.
        for (i = n - 1; i >= 0; i--) {
            if (i < n - 1) {
                if (g != 0.0) {
                    for (j = l; j < n; j++) {
                        svdV[j][i] = svdU[i][j] / svdU[i][l] / g;
                    }
                    for (j = l; j < n; j++) {
                        for (s = 0.0, k = l; k < n; k++) {
                            s += svdU[i][k] * svdV[k][j];
                        }
                        for (k = l; k < n; k++) {
                            svdV[k][j] += s * svdV[k][i];
                        }
                    }
                }
                for (j = l; j < n; j++) {
                    svdV[i][j] = svdV[j][i] = 0.0;
                }
            }
            svdV[i][i] = 1.0;
            g = rv1[i];
            l = i;
        }
        // Third phase: accumulate the left-hand transformations into svdU in place.
        for (i = Math.min(m, n) - 1; i >= 0; i--) {
            l = i + 1;
            g = singularValues[i];
            for (j = l; j < n; j++) {
                svdU[i][j] = 0.0;
            }
            if (g != 0.0) {
                g = 1.0 / g;
                for (j = l; j < n; j++) {
                    for (s = 0.0, k = l; k < m; k++) {
                        s += svdU[k][i] * svdU[k][j];
                    }
                    f = (s / svdU[i][i]) * g;
                    for (k = i; k < m; k++) {
                        svdU[k][j] += f * svdU[k][i];
                    }
                }
                for (j = i; j < m; j++) {
                    svdU[j][i] *= g;
                }
            } else {
                for (j = i; j < m; j++) {
                    svdU[j][i] = 0.0;
                }
            }
            svdU[i][i] += 1.0;
        }
        for (k = n - 1; k >= 0; k--) {
            // Fourth phase: implicit-shift QR diagonalization of the bidiagonal matrix, at most 30
            // sweeps per singular value. After the 30th sweep only a warning is printed and the
            // last values are kept.
            for (its = 0; its < 30; its++) {
                flag = 1;
                for (l = k; l >= 0; l--) {
                    nm = l - 1;
                    // x + anorm == anorm tests whether x is negligible relative to anorm in double
                    // precision. A negligible superdiagonal splits the matrix there. nm < 0 stops
                    // the scan at the first row.
                    if (Math.abs(rv1[l]) + anorm == anorm || nm < 0) {
                        flag = 0;
                        break;
                    }
                    if (Math.abs(singularValues[nm]) + anorm == anorm) {
                        break;
                    }
                }
                // flag set means a diagonal element is negligible, so the superdiagonal entry
                // rv1[l] is cancelled with Givens rotations before shifting.
                if (flag != 0) {
                    c = 0.0;
                    s = 1.0;
                    for (i = l; i < k + 1; i++) {
                        f = s * rv1[i];
                        rv1[i] = c * rv1[i];
                        if (Math.abs(f) + anorm == anorm) {
                            break;
                        }
                        g = singularValues[i];
                        h = pythag(f, g);
                        singularValues[i] = h;
                        h = 1.0 / h;
                        c = g * h;
                        s = (-f * h);
                        for (j = 0; j < m; j++) {
                            y = svdU[j][nm];
                            z = svdU[j][i];
                            svdU[j][nm] = y * c + z * s;
                            svdU[j][i] = z * c - y * s;
                        }
                    }
                }
                z = singularValues[k];
                if (l == k) {
                    // Once converged, singular values are made non-negative, and the sign change
                    // goes into the matching column of V so that U·W·Vᵀ is unchanged.
                    if (z < 0.0) {
                        singularValues[k] = -z;
                        for (j = 0; j < n; j++) {
                            svdV[j][k] = -svdV[j][k];
                        }
                    }
                    break;
                }
                if (its == 29) {
                    System.err.println("no convergence in 30 svdcmp iterations");
                }
                x = singularValues[l];
                nm = k - 1;
                y = singularValues[nm];
                g = rv1[nm];
                h = rv1[k];
                // The shift is taken from the trailing 2x2 minor. The sweep below chases the bulge
                // down with alternating rotations applied to V and then to U.
                f = ((y - z) * (y + z) + (g - h) * (g + h)) / (2.0 * h * y);
                g = pythag(f, 1.0);
                f = ((x - z) * (x + z) + h * ((y / (f + sign(g, f))) - h)) / x;
                c = s = 1.0;
                for (j = l; j <= nm; j++) {
                    i = j + 1;
                    g = rv1[i];
                    y = singularValues[i];
                    h = s * g;
                    g = c * g;
                    z = pythag(f, h);
                    rv1[j] = z;
                    c = f / z;
                    s = h / z;
                    f = x * c + g * s;
                    g = g * c - x * s;
                    h = y * s;
                    y = y * c;
                    for (jj = 0; jj < n; jj++) {
                        x = svdV[jj][j];
                        z = svdV[jj][i];
                        svdV[jj][j] = x * c + z * s;
                        svdV[jj][i] = z * c - x * s;
                    }
                    z = pythag(f, h);
                    singularValues[j] = z;
                    // With z zero the rotation is left unchanged, which avoids a division by zero.
                    if (z != 0.0) {
                        z = 1.0 / z;
                        c = f * z;
                        s = h * z;
                    }
                    f = (c * g) + (s * y);
                    x = (c * y) - (s * g);
                    for (jj = 0; jj < m; jj++) {
                        y = svdU[jj][j];
                        z = svdU[jj][i];
                        svdU[jj][j] = y * c + z * s;
                        svdU[jj][i] = z * c - y * s;
                    }
                }
                rv1[l] = 0.0;
                rv1[k] = f;
                singularValues[k] = x;
            }
        }
    }

    /**
     * Returns |a| with the sign of b. A b of zero counts as positive.
     */
    private double sign(double a, double b) {
        double result;
        if (b < 0.0) {
            result = -1.0 * Math.abs(a);
        } else {
            result = 1.0 * Math.abs(a);
        }
        return result;
    }

    /**
     * Computes sqrt(a²+b²) by dividing by the larger magnitude, so the squares cannot overflow.
     * For (3,4) the result is 4·sqrt(1+0.5625) = 5.
     */
    private double pythag(double a, double b) {
        double absa = Math.abs(a);
        double absb = Math.abs(b);
        double result;
        if (absa > absb) {
            double ratio = absb / absa;
            result = absa * Math.sqrt(1.0 + ratio * ratio);
        } else if (absb == 0.0) {
            result = 0.0;
        } else {
            double ratio = absa / absb;
            result = absb * Math.sqrt(1.0 + ratio * ratio);
        }
        return result;
    }

    /**
     * Calculates best coefficients so the SVD could be solved mathematically
     */
    private void computeCoefficients(double [][] u, double [] w, double [][] v, int m, int n) {
        int jj, j, i;
        double s;

        double[] tmp = new double[n];
        for (j = 0; j < n; j++) {
            s = 0.0;
            if (w[j] != 0.0) {
                for (i = 0; i < m; i++) {
                    s += u[i][j] * scaledValues[i];
                }
                s /= w[j];
            }
            tmp[j] = s;
        }
        for (j = 0; j < n; j++) {
            s = 0.0;
            for (jj = 0; jj < n; jj++) {
                s += v[j][jj] * tmp[jj];
            }
            coefficients[j] = s;
        }
    }

    private void fit() {
        int rows = rowCount;
        int cols = columnCount;        
        double TOLERANCE = 1.0e-5;

        coefficients = new double[columnCount];
        svdU = new double[rowCount][columnCount];
        svdV = new double[columnCount][columnCount];
        singularValues = new double[columnCount];
        scaledValues = new double[rowCount];

        double wt = 0.0;
        double chisq = 0.0;
        
        /**
         * standard error scaling:
         * normalization
         */
        for (int j = 0; j < rows; j++) {
            // Each row and its target are divided by that observation's standard error, which
            // gives a weighted fit. A zero standard error makes the weight infinite.
            loadRow(j);
            wt =  1.0 / standardErrors[j];
            for (int k = 0; k < cols; k++) {
                svdU[j][k] = currentRow[k] * wt;
            }
            scaledValues[j] = experimentalValues[j] * wt;

        }
        decomposeSvd();

        double maximum = 0.0;
        double threshold = 0.0;

        int svdSize = svdV.length;

        for (int j = 0; j < svdSize; j++) {
            if (singularValues[j] > maximum) {
                maximum = singularValues[j];
            }
        }

        // Singular values below 1e-5 times the largest are zeroed. If the largest is 200, anything
        // under 0.002 is treated as a linear dependency and ignored in the coefficients and the
        // covariance.
        threshold = TOLERANCE * maximum;

        for (int j = 0; j < svdSize; j++) {
            if (singularValues[j] < threshold) {
                singularValues[j] = 0.0;
            }
        }
        computeCoefficients(svdU, singularValues, svdV, rowCount, columnCount);

        // chisq is computed here but never stored or returned.
        chisq = 0.0;
        double t, sum;
        for (int i = 0; i < rows; i++) {
            // for each row
            loadRow(i);
            sum = 0.0;
            for (int j = 0; j < cols; j++) { // the loaded data  column by column
                sum += coefficients[j] * currentRow[j];
            }
            t = (experimentalValues[i] - sum) / standardErrors[i];
            chisq += t * t;
        }

    }

    /**
     * Loads i-th descriptor row into the currentRow vector.
     * @param rowIndex specifes the to-be-loaded row
     */
    private void loadRow(int rowIndex) {
        for (int i = 0; i < columnCount; i++) {
            currentRow[i] = descriptorValues[rowIndex][i];
        }
    }

    private void setExperimentalValue(int index, double value) {
        experimentalValues[index] = value;
    }

    /**
     * Sets the standard error of experimental data.
     * @param index The index identifier of experimental value which is
     * described in this error data. identifies
     * @param error the corresponding measurement error for the
     * experimental value
     */
    private void setWeight(int index, double error) {
        standardErrors[index] = error;
    }

    private void setDescriptorRow(int row, double[] data) {
        for (int i = 0; i < columnCount; i++) {
            descriptorValues[row][i] = data[i];
        }
    }

    /**
     * Order matters: the covariance needs the singular values from fit, the confidence intervals
     * need the covariance and the standard error, and the prediction errors of
     * ERROR_METHOD_CONFIDENCE_INTERVALS need the confidence intervals.
     */
    private void computeStatistics() {
        fit();       
        computeCovariance();
        standardError = computeResidualStandardError(rowCount, columnCount);
        computeConfidenceIntervals(columnCount, standardError);
        computePredictionErrors(standardError);
    }

    public double[] getErrorVector() {
        return predictionErrors;
    }

    
    private double[] getCoefficients() {
        return coefficients;
    }

    public double getCovij (int i, int j) {
        return covariance [i][j];
    }

    /**
     * Computes the covariance matrix which describes confidence relationships
     * between predictive variables.
     */
    private void computeCovariance() {
        // The covariance is V·diag(1/w²)·Vᵀ. Zeroed singular values give 0 instead of infinity.
        double[] wi = new double[columnCount];
        for (int i = 0; i < columnCount; i++) {
            wi[i] = 0.0;
            if (singularValues[i] != 0) {
                wi[i] = 1 / (singularValues[i] * singularValues[i]);
            }
        }

        // multiply SVD matrix with its transpose
        for (int i = 0; i < columnCount; i++) {
            // Only the lower triangle is computed, and each entry is mirrored because the matrix
            // is symmetric.
            for (int j = 0; j <= i; j++) {
                double sum = 0;
                for (int k = 0; k < columnCount; k++) {
                    sum += svdV[i][k] * svdV[j][k] * wi[k];
                }
                covariance[i][j] = sum;
                covariance[j][i] = sum;
            }
        }

    }

    /**
     * Computes confidence intervals of coefficients based on t distribution.
     * @param d Number of coefficients
     * @param se Standard error
     */
    private
    void computeConfidenceIntervals(int d, double se) {       
        confidenceIntervals = new double[d][2];
        predictedValues = new double[d];
        for (int i = 0; i < d; i++) {
            predictedValues[i] = standardErrorOfCoefficient(i, se);
            // The observation count is the sample size for the t value.
            confidenceIntervals[i][0] = lowerBound(coefficients[i], predictedValues[i], rowCount);
            confidenceIntervals[i][1] = upperBound(coefficients[i], predictedValues[i], rowCount);
        }       
    }

    /**
     * Computes standard error of prediction for each observation
     * (experimentally measured data) at prediction points (descriptor vector).
     * Standard error of prediction can be computed as the extent of the
     * confidence interval for the mean response at each prediction value
     * in units of the t statistic. That is as the half width of the
     * confidence interval for the i-th prediction value divided by the
     * t value.
     * @param se Standard error approximated from residuals {@link
     * computeResidualStandardError}
     */
    private
    void computePredictionErrors(double se) {
        predictionErrors = new double [rowCount];
        for (int i = 0; i < rowCount; i++) {
            if (errorPredictionMethod == ERROR_METHOD_COVARIANCE) {
                predictionErrors[i] = calcPredictionError(descriptorValues[i], se,
                        covariance, confidenceLevel);
            } else {
                predictionErrors[i] = computeStandardErrorOfPrediction(descriptorValues[i]);
            }
        }
    }

    private double predictValue(int index) {
        double ret = 0;
        for (int i = 0; i < columnCount; i++) {
            ret += coefficients[i] * descriptorValues[index][i];
        }
        return ret;
    }

    private void printSummary() {
        System.err.println(columnCount + " " + rowCount);
        System.err.println("SSY= " + totalSumSquares + " SSYp= " + regressionSumSquares + " SSE= " + residualSumSquares);
        System.err.println("Proportion of variation explained =    " + proportionExplained);
        System.err.println("Proportion of variation unexplained =    " + proportionUnexplained);        
    }

    private void printDetails() {
        System.err.println("SSY= " + totalSumSquares + " SSYp= " + regressionSumSquares + " SSE= " + residualSumSquares);
        System.err.println("Proportion of variation explained =    " + proportionExplained);
        System.err.println("Proportion of variation unexplained =    " + proportionUnexplained);
        System.err.println("i\tpi\t\t\tsi\t\t\t\tpL\t\t\t\tpU");

        for (int i = 0; i < columnCount; i++) {
            System.err.println(i + "\t" + coefficients[i] + "\t" +
                    predictedValues[i] + "\t" +
                    confidenceIntervals[i][0] + "\t" + confidenceIntervals[i][1]);
        }
        System.err.println("i\tYexp\tYpred\tstandard error of prediction");
        for (int i = 0; i < rowCount; i++) {
            System.err.println(i + "\t" + experimentalValues[i] + "\t" +
                    predictValue(i) + "\t" + predictionErrors[i]);
        }
    }

    /**
     * The half width of the prediction interval is t·se·sqrt(1 + xᵀ·C·x). x must have the same
     * length as the covariance dimension, that is, only the kept columns.
     */
    public static double calcPredictionError(double[] x, double se, double[][] cov, double cl) {
        int P = x.length;
        // xCx = x * cov * x
        double[] xC = new double [P];
        for (int i = 0; i < P; i++) {
            double sum = 0;
            for (int j = 0; j < P; j++) {
                sum += x[j] * cov[j][i];
            }
            xC[i] = sum;
        }
        double xCx = 0;
        for (int i = 0; i < P; i++) {
            xCx += xC[i] * x[i];
        }
        return tValue(P, cl) * se * Math.sqrt(1 + xCx);
            
    }
    
    public int getErrorQuality(double [] x, double se, double prediction) {
        int ret = 0;
        double errorPrediction = calcPredictionError(x, se, covariance, confidenceLevel);
        // calcPredictionError already includes t. Ratios above 1, negative predictions and NaN all
        // return 0, and a zero prediction gives infinity, which also returns 0.
        double r = errorPrediction / prediction;

        if (r >= 0 && r <= 0.1) {
            ret = 10;
        } else 
        if (r > 0.1 && r <= 0.25) {
            ret = 9;
        } else
        if (r > 0.25 && r <= 0.5) {
            ret = 6;
        } else
        if (r > 0.5 && r <= 0.8) {
            ret = 4;
        } else
        if (r > 0.8 && r <= 0.95) {
            ret = 2;
        } else
        if (r > 0.95 && r <= 1.0) {
            ret = 1;
        }
        return ret;
    }
    
    private double computeStandardErrorOfPrediction(double[] dv) {
        double ret = 0;
        double sumLower = 0;
        double sumUpper = 0;
        int k = dv.length;
        for (int j = 0; j < k; j++) {
            sumLower += confidenceIntervals[j][0] * dv[j];
        }
        double sum = 0;
        for (int j = 0; j < k; j++) {
            sum += confidenceIntervals[j][1] * dv[j];
        }
        // Half the interval width projected onto dv, divided by the t value of the intervals,
        // recovers a standard error. This assumes computeConfidenceIntervals has already run.
        ret = .5 * (sum - sumLower) / tValue(rowCount, confidenceLevel);

        return ret;
    }

    /**
     * Computes standard error of the i-th regression coefficient
     * @param index Index of the regression coefficients
     * @param se standard error approximated from residuals
     * {@link computeResidualStandardError}
     */
    private
    double standardErrorOfCoefficient(int index, double se) {
        return se * Math.sqrt(covariance[index][index]);
    }

    /**
     * Gives the  bound of the confidence interval for the given value
     * based on its standard error and the size of the observations.
     * @param value The value of interest
     * @param se Standard error corresponding  to the value
     * @param d Size of sampe (number of samples)
     * @return the lowest possible absolute value so the value would be
     * in the confidence interval range
     */
    private
    double lowerBound(double value, double se, int d) {
        return value - se * tValue(d, confidenceLevel);
    }

    /**
     * Gives the upper bound of the confidence interval for the
     * given value based on its standard error and the size of the
     * observations.
     * @param value The value of interest
     * @param se Standard error corresponding to the value
     * @param d Size of sampe (number of samples)
     * @return the greatest possible absolute value so the value would be
     * in the confidence interval range
     */
    private
    double upperBound(double value, double se, int d) {
        return value + se * tValue(d, confidenceLevel);
    }
    
    /**
     * Calculates the t statistics value based on the given number of
     * data points  and requested confidence level.
     * @param size: Number of samples, data points or observations
     * @param confLevel: Confidence level in percentage
     */
    private static double tValue(int size, double confLevel) {
        if (confLevel == 90) {
            if (size > 121) {
                return 1.645;
            }
        } else if (confLevel == 95) {
            if (size > 121) {
                return 1.960;
            }
        } else if (confLevel == 98) {
            if (size > 121) {
                return 2.32;
            }
        } else if (confLevel == 99) {
            if (size > 121) {
                return 2.576;
            }
        } else if (confLevel == 99.9) {
            if (size > 121) {
                return 3.291;
            }
        }
        return 2;

    }

    private double computeResidualStandardError(int d, int p) {
        double SSE = 0, a = 0;
        double sumOfY = 0, sumOfP = 0;
        for (int i = 0; i < d; i++) {
            double b = 0;
            for (int j = 0; j < p; j++) {
                b += coefficients[j] * descriptorValues[i][j];
            }
            sumOfP += b;
            a = experimentalValues[i] - b;
            SSE += a * a;
            sumOfY += experimentalValues[i];
        }
        residualSumSquares = SSE;
        // This divides by d - p degrees of freedom. When there are no more rows than kept columns,
        // the result is NaN or infinity.
        double SSEa = Math.sqrt(SSE / (d - p));

        double avgY = sumOfY / d;
        double avgP = sumOfP / d;
        // SSY = SSE +SSYp
        // proportion of explained and unexplained variations
        double SSY = 0;
        for (int i = 0; i < d; i++) {
            double b = experimentalValues[i] - avgY;
            SSY += b * b;
        }
        totalSumSquares = SSY;
        double SSYp = 0;
        for (int i = 0; i < d; i++) {
            double b = 0;
            for (int j = 0; j < p; j++) {
                b += coefficients[j] * descriptorValues[i][j];
            }
            b = b - avgP;
            SSYp += b * b;
        }
        regressionSumSquares = SSYp;
        // SSY is zero when all experimental values are equal, and the proportions then become NaN
        // or infinity.
        proportionExplained = SSYp / SSY;
        proportionUnexplained = SSE / SSY;

        return SSEa;
    }
}
