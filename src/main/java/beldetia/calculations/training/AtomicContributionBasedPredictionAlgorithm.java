/*
 * Predicts a value as the product of a descriptor vector and the trained coefficients, and
 * estimates the prediction error from the result's standard error and matrix. Call predict before
 * getStandardError, because the error is computed from the vector that predict saved.
 */
package beldetia.calculations.training;

public class AtomicContributionBasedPredictionAlgorithm implements PredictionAlgorithm{
	protected SVDTrainingResult result = null;
	protected double[] descriptors;
	private double confidenceLevel = 0.95;
	
	@Override
	public float getProgress() {
		return -1;
	}
	public void setCoefficients(SVDTrainingResult trainingResults) {
		result = trainingResults;
	}
	@Override
	public double predict(double[] vector) {
		// Keeps the filtered vector for a later getStandardError; the product below still uses the
		// vector as given.
		descriptors = filter(vector);
		return Stat.multiply(vector, result.getCoefficient(), true);
	}
	
	public double predictStandardError(double[] vector) {
		if(vector != null && result.getMatrix() != null) {
			return Stat.calcPredictionError(vector, result.getStandardError(), confidenceLevel, result.getMatrix());
		}
		return Double.NaN;
	}
	
	public double getStandardError() {
		return predictStandardError(descriptors);
	}
	
	/**
	 * Drops entries whose coefficient is NaN: coefficients [1, NaN, 2] and vector [a, b, c] give
	 * [a, c], in an array sized by the result matrix's length.
	 */
	protected double[] filter(double[] vector) {
		if (result.getMatrix() == null) {
			return vector;
		}
		//removing NaN coefficients
		double[] newVector = new double[result.getMatrix().length];
		int i,n;
		for(n = i = 0; i < result.getCoefficient().length; i++) {
			if(!Double.isNaN(result.getCoefficient()[i])) {
				newVector[n++] = vector[i];
			}
		}
		return newVector;
	}

	@Override
	public void setCoefficients(Object trainingResults) {
		setCoefficients((SVDTrainingResult) trainingResults);
	}
	
}
