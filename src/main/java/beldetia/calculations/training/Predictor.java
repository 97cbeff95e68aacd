/*
 * Predicts a value for an item using training results set beforehand.
 */
package beldetia.calculations.training;

public interface Predictor {
	
	void setTrainingResults(Object results);
	
	double predict(Object item);
	
	void setPredictOnlyTrainables(boolean predictOnlyTrainables);
	
	boolean isPredictOnlyTrainables();
	
}
