package beldetia.calculations.training.logp;

import beldetia.calculations.training.AtomicContributionBasedTrainingModel;
import beldetia.calculations.training.DescriptorMatrix;
import beldetia.calculations.training.FittingAlgorithm;
import beldetia.calculations.training.FullMatrix;
import beldetia.calculations.training.FutureCalculation;
import beldetia.calculations.training.SVDFitting;

import java.beans.PropertyChangeListener;

/**
 * Allows creating the appropriate LogPTrainer for specific tasks.
 */
public class LogPTrainerFactory {
 
    /**
     * Creates a new LogPTrainer with an SVD fitting algorithm and a full descriptor matrix.
     * It uses one usermodel for each available processor.
     *
     * @return An object which allows collecting chemical structures and calculating their atom contributions.
     */
    public static final LogPTrainer createLogPTrainer() {
        // The cast chooses the listener overload instead of the FittingAlgorithm one, which would
        // otherwise be ambiguous for null.
        return createLogPTrainer((PropertyChangeListener)null);
    }

    /**
     * Creates a new LogPTrainer with an SVD fitting algorithm and a full descriptor matrix
     * which runs the specified number of usermodels.
     *
     * @param nThread the number of usermodels to work concurrently.
     * @return An object which allows collecting chemical structures and calculating their atom contributions.
     */
    public static final LogPTrainer createLogPTrainer(int nThread) {
        // The descriptor matrix size 300 matches the 300-entry descriptor table in LogPUserModel.
        return createLogPTrainer(new SVDFitting(),new FullMatrix(AtomicContributionBasedTrainingModel.PARAMETERCOUNT),null,nThread);
    }

    /**
     * Creates a new LogPTrainer with an SVD fitting algorithm and a full descriptor matrix.
     * It uses one usermodel for each available processor.
     *
     * @param propertyListener listener of the "Progress" property, may be null
     * @return An object which allows collecting chemical structures and calculating their atom contributions.
     */
    public static final LogPTrainer createLogPTrainer(PropertyChangeListener propertyListener) {
        return createLogPTrainer(new SVDFitting(),propertyListener);
    }

    /**
     * Creates a new LogPTrainer with the specified fitting algorithm and a new full descriptor matrix.
     * It uses one usermodel for each available processor.
     *
     * @param fitter the fitting algorithm of the trainer.
     * @return An object which allows collecting chemical structures and calculating their atom contributions.
     */
    public static final LogPTrainer createLogPTrainer(FittingAlgorithm fitter) {
        // The cast is needed because null alone would match more than one two-argument overload.
        return createLogPTrainer(fitter,(PropertyChangeListener)null);
    }

    /**
     * Creates a new LogPTrainer with the specified fitting algorithm and a new full descriptor matrix.
     * It uses one usermodel for each available processor.
     *
     * @param fitter the fitting algorithm of the trainer.
     * @param propertyListener listener of the "Progress" property, may be null
     * @return An object which allows collecting chemical structures and calculating their atom contributions.
     */
    public static final LogPTrainer createLogPTrainer(FittingAlgorithm fitter, PropertyChangeListener propertyListener) {
        return createLogPTrainer(fitter,new FullMatrix(AtomicContributionBasedTrainingModel.PARAMETERCOUNT),propertyListener);
    }

    /**
     * Creates a new LogPTrainer with the specified fitting algorithm and DescriptorMatrix. It uses one usermodel for each available processor.
     *
     * @param fitter the fitting algorithm of the trainer.
     * @param matrix the descriptor matrix to be used.
     * @return An object which allows collecting chemical structures and calculating their atom contributions.
     */
    public static final LogPTrainer createLogPTrainer(FittingAlgorithm fitter, DescriptorMatrix matrix) {
        return createLogPTrainer(fitter,matrix,null);
    }

    /**
     * Creates a new LogPTrainer with the specified fitting algorithm and DescriptorMatrix. It uses one usermodel for each available processor.
     *
     * @param fitter the fitting algorithm of the trainer.
     * @param matrix the descriptor matrix to be used.
     * @param propertyListener listener of the "Progress" property, may be null
     * @return An object which allows collecting chemical structures and calculating their atom contributions.
     */
    public static final LogPTrainer createLogPTrainer(FittingAlgorithm fitter, DescriptorMatrix matrix, PropertyChangeListener propertyListener) {
        // The default is one user model per available processor, as reported by the JVM.
        int nThread = Runtime.getRuntime().availableProcessors();
        return createLogPTrainer(fitter,matrix,propertyListener,nThread);
    }

    /**
     * Creates a new LogPTrainer with the specified fitting algorithm and DescriptorMatrix. It runs the specified number of usermodels (at least one).
     *
     * @param fitter the fitting algorithm of the trainer.
     * @param matrix the descriptor matrix to be used.
     * @param propertyListener listener of the "Progress" property, may be null
     * @param nThread the number of usermodels to work concurrently.
     * @return An object which allows collecting chemical structures and calculating their atom contributions.
     */
    public static final LogPTrainer createLogPTrainer(FittingAlgorithm fitter, DescriptorMatrix matrix, PropertyChangeListener propertyListener, int nThread) {
        // Zero or negative counts are raised to one, so the trainer always has at least one model.
        nThread = Math.max(nThread,1);

        // Each model is a separate instance, so every worker has its own model object.
        LogPUserModel[] models = new LogPUserModel[nThread];
        for (int i = 0; i < models.length; i++) {
            models[i] = new LogPUserModel();
        }

        LogPTrainer t = new LogPTrainer(fitter,matrix,models);
        // The listener is registered only for the "Progress" property; a null listener is skipped
        // rather than registered.
        if (propertyListener != null) {
            t.addPropertyChangeListener(FutureCalculation.PROGRESS,propertyListener);
        }
        return t;
    }

}
