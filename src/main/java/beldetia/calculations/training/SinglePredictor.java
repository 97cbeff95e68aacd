/*
 * Turns an input object into a number: an optional preprocessor reshapes the input, the model
 * converts it to descriptors, the algorithm evaluates them, and an optional postprocessor adjusts
 * the result. Training results go straight to the algorithm as coefficients.
 */
package beldetia.calculations.training;

public class SinglePredictor implements Predictor {

    protected boolean predictOnlyTrainables = false;
    protected final TrainingModel model;
    protected final PredictionAlgorithm algorithm;
    protected Preprocessor preprocessor;
    protected Postprocessor postprocessor;

    public SinglePredictor(PredictionAlgorithm algorithm, TrainingModel model) {
        this.model = model;
        this.algorithm = algorithm;
    }

    @Override
    public void setTrainingResults(Object trainingResults) {
        algorithm.setCoefficients(trainingResults);
    }

    @Override
    public double predict(Object o) {
        Object input = preprocessor == null ? o : preprocessor.preprocess(o);
        // The flag is passed negated, so the default false asks the model for all descriptors.
        double result = algorithm.predict(model.getDescriptors(input, !predictOnlyTrainables));
        // The postprocessor sees the preprocessed input, not the caller's original object.
        return postprocessor == null ? result : postprocessor.postprocess(input, result);
    }

    @Override
    public void setPredictOnlyTrainables(boolean predictOnlyTrainables) {
        this.predictOnlyTrainables = predictOnlyTrainables;
    }

    @Override
    public boolean isPredictOnlyTrainables() {
        return predictOnlyTrainables;
    }
}
