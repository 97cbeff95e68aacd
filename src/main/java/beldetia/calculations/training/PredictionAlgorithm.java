/*
 * Predicts from a descriptor vector using coefficients set beforehand, and reports progress.
 */
package beldetia.calculations.training;

public interface PredictionAlgorithm {

	double predict(double[] descriptors);
	
	void setCoefficients(Object coefficients);
	
	float getProgress();
	
}
