/*
 * Scores a predictor against measured values: each add predicts the item at once and stores the
 * prediction beside its value, and validate passes both lists, paired by index, to Stat.pearsonR2.
 */
package beldetia.calculations.training;

import java.util.ArrayList;
import java.util.List;

public class PearsonValidator implements Validator {

	protected final Predictor predictor;
	
	protected final List experimentalValues;
	
	protected final List predictedValues;
	
	public PearsonValidator(PredictionAlgorithm algorithm, TrainingModel model, Object coefficients) {
		
		experimentalValues = new ArrayList();
		
		predictedValues = new ArrayList();
		
		predictor = new FuturePredictor(algorithm, model);
		
		predictor.setTrainingResults(coefficients);
	}
	
	public PearsonValidator(Predictor predictor, Object coefficients) {
		
		experimentalValues = new ArrayList();
		
		predictedValues = new ArrayList();	

		this.predictor = predictor;
		
		this.predictor.setTrainingResults(coefficients);
	}
	
	@Override
	public boolean add(Object item, double value) {

		// Blocks until the prediction is made, and the method always returns true.
		predictedValues.add(Double.valueOf(predictor.predict(item)));
		
		experimentalValues.add(Double.valueOf(value));
		
		return true;
	}

	@Override
	public double validate() {
		// Computed afresh from every pair added so far; with no pairs, both arrays are empty.
		double[] values = new double[experimentalValues.size()];
		
		for (int i = 0; i < values.length; ++i)
			values[i] = ((Double) experimentalValues.get(i)).doubleValue();  
		
		return Stat.pearsonR2(values, getPrediction());
	}


	/**
	 * Recomputes from all pairs on each call.
	 */
	public double getR2() {
		return validate();
	}
	
	public double[] getPrediction() {
        double[] predictions = new double[predictedValues.size()];

        for (int i = 0; i < predictions.length; ++i)
                predictions[i] = ((Double) predictedValues.get(i)).doubleValue();

        return predictions;
	}
	

}
