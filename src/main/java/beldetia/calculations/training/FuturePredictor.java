/*
 * Predicts a value for one item at a time by running a Prediction task through FutureCalculation,
 * with optional preprocessing of the item and postprocessing of the result. predict hands the item
 * to the shared task through a field and then blocks in getAndWait, so each call's run has
 * finished before the call returns.
 */
package beldetia.calculations.training;

import java.beans.PropertyChangeSupport;

public class FuturePredictor extends FutureCalculation implements Predictor {

	protected Preprocessor preprocessor;
	
	protected Postprocessor postprocessor;
	
	public FuturePredictor(PredictionAlgorithm algorithm, TrainingModel model) {
		this(new Prediction(algorithm, model));

		preprocessor = null;

		postprocessor = null;		
	}
	
	protected FuturePredictor(Prediction calculation) {
	
		preprocessor = null;

		postprocessor = null;
		
		longRunningTask = calculation;
	}
	
	@Override
	public double predict(Object item) {
		
		// Clearing result makes getAndWait start a new run for this item instead of returning the
		// previous future's value.
		result = null;
		
		if (preprocessor != null)
			item = preprocessor.preprocess(item);
		
		((Prediction) longRunningTask).item = item;
		
		double value = ((Double) getAndWait()).doubleValue();
		
		// The postprocessor receives the preprocessed item, not the one passed in.
		if (postprocessor != null)
			value = postprocessor.postprocess(item, value);

		return value;
	}

	@Override
	public void setTrainingResults(Object results) {
		((Prediction) longRunningTask).trainingResults = results;
	}
	
	public void setPreprocessor(Preprocessor preprocessor) {
		this.preprocessor = preprocessor;
	}

	public Preprocessor getPreprocessor() {
		return preprocessor;
	}

	public void setPosprocessor(Postprocessor posprocessor) {
		this.postprocessor = posprocessor;
	}
	
	public Postprocessor getPostprocessor() {
		return postprocessor;
	}

	public PredictionAlgorithm getPredictionAlgorithm() {
		return ((Prediction) longRunningTask).algorithm;
	}
	
	@Override
	public void setPredictOnlyTrainables(boolean predictOnlytrainables) {
		((Prediction) longRunningTask).predictOnlytrainables = predictOnlytrainables;
	}

	@Override
	public boolean isPredictOnlyTrainables() {
		return ((Prediction) longRunningTask).predictOnlytrainables;
	}

	
	/*
	 * LongRunningTask
	 */
	protected static class Prediction implements LongRunningTask {
	
		protected boolean predictOnlytrainables;
		
		protected final PropertyChangeSupport propertyChangeSupport;
		
		protected final PredictionAlgorithm algorithm;
		
		protected final TrainingModel model;		
		
		protected Object item;
		
		protected Object trainingResults;
		
		public Prediction(PredictionAlgorithm algorithm, TrainingModel model) {

			predictOnlytrainables = false;
		
			item = null;
			
			trainingResults = null;
			
			propertyChangeSupport = new PropertyChangeSupport(this);
			
			this.algorithm = algorithm;
			
			this.model = model;
		}
		
		@Override
		public Double call() throws Exception {

			// Coefficients are pushed into the algorithm on every run, so a later
			// setTrainingResults takes effect at the next predict.
			algorithm.setCoefficients(trainingResults);
			
			// The second argument is true unless only trainables are to be predicted.
			double[] descriptors = model.getDescriptors(item, !predictOnlytrainables);
			
			// For example, with predictOnlytrainables true and no descriptors for the item, the
			// result is NaN and the algorithm is not asked.
			if (predictOnlytrainables && descriptors.length == 0)
				return Double.NaN;
			else
				return algorithm.predict(descriptors);
		}

		@Override
		public float getProgress() {
			
			return algorithm.getProgress();
		}
	}
}
