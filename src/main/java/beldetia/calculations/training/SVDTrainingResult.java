package beldetia.calculations.training;

/**
 * The result of a fit: the coefficients, the covariance matrix of the fitted columns (null
 * until set) and the residual standard error (NaN until set).
 */
public class SVDTrainingResult {

    private double[] coefficient;
    private double[][] matrix = null;
    private double standardError = Double.NaN;

    /**
     * The array is stored as given, not copied, so later changes to it by the caller change this
     * result.
     */
    public SVDTrainingResult(double[] coefficients) {
        coefficient = coefficients;
    }

    public double[] getCoefficient() {
        return coefficient;
    }

    public void setCoefficient(double[] coefficients) {
        coefficient = coefficients;
    }

    public double[][] getMatrix() {
        return matrix;
    }

    public void setMatrix(double[][] matrix) {
        this.matrix = matrix;
    }

    public double getStandardError() {
        return standardError;
    }

    public void setStandardError(double standardError) {
        this.standardError = standardError;
    }
}
