package beldetia.calculations.training;

import java.util.ArrayList;
import java.util.List;

/**
 * Factory for getting the validator instance used for cross validating atomic contribution based trainers.
 */
public class ValidatorFactory {

    /**
     * Creates cross validator instance with CPU logical core count number of models
     * @return cross validator
     */
    public static CrossValidator createAtomicContributionBasedCrossValidator() {
        // One model set per processor the JVM reports at call time.
        return createAtomicContributionBasedCrossValidator(Runtime.getRuntime().availableProcessors());
    }

    /**
     * Creates cross validator instance
     * @param numOfModels number of fitting algorithms, training models and prediction algorithms to create
     * @return  cross validator instance
     */
    public static CrossValidator createAtomicContributionBasedCrossValidator(int numOfModels) {
        // The three lists always get numOfModels entries each. All of them share one FullMatrix
        // with size argument 300.
        List fittingAlgorithms = new ArrayList();
        List trainingModels = new ArrayList();
        List predictionAlgorithms = new ArrayList();
        for (int i = 0; i < numOfModels; i++) {
            fittingAlgorithms.add(new SVDFitting());
            trainingModels.add(new AtomicContributionBasedTrainingModel());
            predictionAlgorithms.add(new AtomicContributionBasedPredictionAlgorithm());
        }
        FullMatrix matrix = new FullMatrix(AtomicContributionBasedTrainingModel.PARAMETERCOUNT);
        return new CrossValidator(fittingAlgorithms, trainingModels, matrix, predictionAlgorithms);
    }

}
