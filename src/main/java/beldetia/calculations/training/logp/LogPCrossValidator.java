package beldetia.calculations.training.logp;

import beldetia.calculations.training.AtomicContributionBasedTrainingModel;
import beldetia.calculations.training.CrossValidator;
import beldetia.calculations.training.FullMatrix;
import beldetia.calculations.training.MatrixWrapper;
import beldetia.calculations.training.SVDTrainingResult;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * Cross validator for the logP model. The individual prediction in each cross validation step
 * is implemented in the <code>LogPCrossValidationTask</code> class.
 */
public class LogPCrossValidator extends CrossValidator {

    /**
     *
     * @param threadCount sets thread number to be used for cross validation
     */
    protected LogPCrossValidator(int threadCount) {
        super(new LogPCrossValidationTask(threadCount));
    }

    /**
     * @param molecule  molecule to be added, preprocessed before it is stored
     * @param label     experimental label
     * @return true if the molecule was added, false otherwise
     */
    public boolean add(Molecule molecule, double label) {
        // Preprocessing happens at add time, so setPH affects only molecules added later.
        Molecule processed = ((LogPCrossValidationTask) crossValidation.getTask()).preProcessor.preprocess(molecule);
        if(super.add(processed, label)) {

            ((LogPCrossValidationTask) crossValidation.getTask()).moleculeSet.add(processed);
            return true;
        }
        return false;
    }

    /**
     * Applies only to molecules added after this call.
     */
    public void setPH(double pH) {
        ((LogPCrossValidationTask) crossValidation.getTask()).preProcessor.setPH(pH);
    }

    @Override
    public boolean add(Object object, double label) {
        return add((Molecule) object, label);
    }


    /**
     * Cross validation task predicting the logP of each left-out molecule
     */
    protected static class LogPCrossValidationTask extends CrossValidator.CrossValidationTask {

        protected ArrayList moleculeSet = new ArrayList();
        private LogPPredictionPreProcessor preProcessor = new LogPPredictionPreProcessor();
        private ArrayList experimentalValueList = new ArrayList();

        /**
         *
         * @param threadCount thread number to be used
         */
        public LogPCrossValidationTask(int threadCount) {
            // Only LogPUserModel is trained in each fold.
            super(new ArrayList<>(), new ArrayList<>(), new FullMatrix(AtomicContributionBasedTrainingModel.PARAMETERCOUNT), new ArrayList<>());
            this.threadCount = threadCount;

            trainingModels.add(new LogPUserModel());

        }

        @Override
        public double[] call() throws Exception {
            //copy the current experimental values before running the task
            experimentalValueList.clear();
            for(int i=0; i<experimentalValues.size(); ++i) {
                experimentalValueList.add(experimentalValues.get(i));
            }
            return super.call();

        }


        /**
         *
         * @param index index of the molecule feature vector to be excluded from the feature matrix
         * @param predictorIndex index of the predictor
         * @return predicted logP of the excluded molecule, or NaN on error
         */
        @Override
        protected double getPredictedValue(int index, int predictorIndex) {

            LogPTrainer trainer = LogPTrainerFactory.createLogPTrainer();
            double logP = Double.NaN;
            MatrixWrapper m = new MatrixWrapper(descriptorMatrix);

            List experimentalValues;

            experimentalValues = new ArrayList();
            experimentalValues.addAll(experimentalValueList);

            // The same index is removed from the label copy as is switched off in the wrapper, so
            // the i-th remaining row pairs with the i-th remaining label.
            m.setState(index, false);
            experimentalValues.remove(index);

            try {

                for(int i=0; i<m.getRowCount(); ++i) {

                    trainer.add(m.getRow(i), (Double) experimentalValues.get(i));
                }

                SVDTrainingResult result = (SVDTrainingResult) trainer.getResults();
                LogPPredictor predictor = LogPPredictorFactory.createLogPPredictor(1);
                // Only the fourth weight is nonzero, so the prediction rests on the model trained
                // in this fold.
                predictor.setWeightOfMethods(0,0,0,1);
                predictor.setLogPMethod(LogPPredictor.MethodType.IONIC);
                predictor.setTrainingResults(result);

                logP = predictor.predict((Molecule)moleculeSet.get(index));
            }catch(Exception e){
                //ignore exception and return NaN
            }

            return logP;
        }

    }
}
