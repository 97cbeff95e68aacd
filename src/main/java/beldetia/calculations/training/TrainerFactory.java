package beldetia.calculations.training;

import java.beans.PropertyChangeListener;

/**
 * The factory for different training algorithms.
 */
public class TrainerFactory {

    /**
     * Create a new default trainer object. By default singular value decomposition is used to calculate
     * coefficients, with a {@link FullMatrix} created with size 300.
     * The default residual model (calculates coefficients for descriptors) is {@link beldetia.calculations.training.AtomicContributionBasedTrainingModel}.
     * @return the default trainer configuration
     */
    public final static AtomicContributionBasedTrainer createAtomicContributionBasedTrainer() {
        // Default setup: SVD fitting, a FullMatrix with size argument 300 and no progress
        // listener.
        return createAtomicContributionBasedTrainer(
                new SVDFitting(),
                new FullMatrix(AtomicContributionBasedTrainingModel.PARAMETERCOUNT), null);
    }

    /**
     * Creates an {@link beldetia.calculations.training.AtomicContributionBasedTrainer} instance.
     *
     * @param fittingAlgorithm the fitting algorithm to use. Results will be output to the trained algorithms
     * @param matrix the matrix implementation to be used for holding observations and other related data.
     * @param progressUpdater a listener progress updater
     * @return the trainer object
     */
    public final static AtomicContributionBasedTrainer createAtomicContributionBasedTrainer(FittingAlgorithm fittingAlgorithm, DescriptorMatrix matrix, PropertyChangeListener progressUpdater) {
        // One training model per processor the JVM reports at call time, so the model count varies
        // with the machine.
        AtomicContributionBasedTrainingModel[] models = new AtomicContributionBasedTrainingModel[Runtime.getRuntime().availableProcessors()];
        for (int i = 0; i < models.length; i++) {
            models[i] = new AtomicContributionBasedTrainingModel();
        }
        // All the models go to a single trainer together with the one fitting algorithm and matrix
        // passed in.
        AtomicContributionBasedTrainer trainer = new AtomicContributionBasedTrainer(fittingAlgorithm, matrix, models);
        // The listener is registered only for the "Progress" property. Null means no listener is
        // added.
        if (progressUpdater != null) {
            trainer.addPropertyChangeListener(FutureCalculation.PROGRESS, progressUpdater);
        }
        return trainer;
    }

    /**
     * Creates an {@link beldetia.calculations.training.ParallelTrainer} instance
     *
     * @param fittingAlgorithm the fitting algorithm to use. Results will be output to the trained algorithms
     * @param matrix the matrix implementation to be used for holding observations and other related data.
     * @param progressUpdater a listener progress updater
     * @param models the model(s) to be used. Multiple models will make use of concurrent descriptor calculation
     * @return trainer object
     */
    public final static Trainer createTrainer(FittingAlgorithm fittingAlgorithm, DescriptorMatrix matrix, PropertyChangeListener progressUpdater, TrainingModel... models) {
        // The models array is passed on as given. Calling with no models gives an empty array, not
        // null.
        ParallelTrainer trainer = new ParallelTrainer(fittingAlgorithm, matrix, models);
        if (progressUpdater != null) {
            trainer.addPropertyChangeListener(FutureCalculation.PROGRESS, progressUpdater);
        }
        return trainer;
    }
}
