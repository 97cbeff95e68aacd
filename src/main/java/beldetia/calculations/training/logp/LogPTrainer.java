package beldetia.calculations.training.logp;

import beldetia.calculations.training.AtomicContributionBasedTrainer;
import beldetia.calculations.training.DescriptorMatrix;
import beldetia.calculations.training.FittingAlgorithm;
import beldetia.calculations.training.SVDTrainingResult;
import beldetia.calculations.training.TrainerUtils;
import beldetia.calculations.training.TrainingModel;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import beldetia.util.DesEncrypter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Calculates atom contribution parameters for the standard descriptor set.
 */
public class LogPTrainer extends AtomicContributionBasedTrainer {

    /**
     * Guards addPrimerData so the primer set is added at most once per trainer.
     */
    private boolean primerDataAdded = false;

    /**
     * Creates new instance
     * @param fitter
     * @param matrix
     * @param models
     */
    public LogPTrainer(FittingAlgorithm fitter, DescriptorMatrix matrix, TrainingModel... models) {
        super(fitter, matrix, models);
        // Both constructors install the logP preprocessor; setPH and
        // setOnlyZwitterIonsConvertToMajorForm cast to it and would fail if another preprocessor
        // were set later.
        setPreprocessor(new LogPTrainingPreProcessor());
    }

    /**
     * Creates new instance
     * @param fitter
     * @param matrix
     * @param model
     */
    public LogPTrainer(FittingAlgorithm fitter, DescriptorMatrix matrix, TrainingModel model) {
        super(fitter, matrix, model);
        setPreprocessor(new LogPTrainingPreProcessor());
    }

    /**
     * Adds a training molecule to the trainer.
     * @param mol
     * @param propertyKey key of the property field containing the logP value
     */
    @Override
    public void add(Molecule mol, String propertyKey) {
        // A missing property gives null, and Double.parseDouble(null) throws NullPointerException,
        // not NumberFormatException, so it is not turned into the IllegalArgumentException below.
        final String logPString = mol.getProperty(propertyKey);
        try {
            this.add(mol, Double.parseDouble(logPString));
        } catch (NumberFormatException e) {
            // The original exception is not attached; only the message reaches the caller.
            throw new IllegalArgumentException("Invalid logP value");
        }
    }

    /**
     * Sets the pH used by the preprocessor for converting training molecules to their major form.
     * A non-positive value disables the conversion.
     * @param pH
     */
    public void setPH(double pH) {
        ((LogPTrainingPreProcessor)this.getPreprocessor()).setPh(pH);
    }

    /**
     * Default is false. If true, only zwitterions are converted to their major form by the preprocessor.
     * @param onlyZwitterIonsConvertToMajorForm
     */
    public void setOnlyZwitterIonsConvertToMajorForm(boolean onlyZwitterIonsConvertToMajorForm) {
        ((LogPTrainingPreProcessor)this.getPreprocessor()).setOnlyZwitterIonsConvertToMajorForm(onlyZwitterIonsConvertToMajorForm);
    }

    /**
     * Adds the built-in primer data set as training set.
     * @return false when the primer data was already added or could not be read, otherwise true
     */
    public boolean addPrimerData() {
        if (primerDataAdded) {
            return false;
        }

        // The importer is declared outside the try so the finally block can close it whether
        // reading succeeds or fails part way.
        MolImporter mi = null;
        try {
            final InputStream primerSet = getClass().getResourceAsStream("/beldetia/calculations/builtInLogPTrainingSet");
            // The bundled resource is stored encrypted and must be decrypted before MolImporter
            // can parse it.
            final InputStream decryptedStream = DesEncrypter.decrypt(primerSet, "DECRYPTION_KEY_PLACEHOLDER");
            mi = new MolImporter(decryptedStream);
            Molecule mol = mi.read();
            // Each record must carry a "logP" property; an unparsable value makes add throw, which
            // is caught below and turns the whole call into a false result.
            while(mol != null) {
                this.add(mol,"logP");
                mol = mi.read();
            }
            // The flag is set only after every record was read, so a failed read can be retried,
            // although molecules added before the failure stay in the training set.
            primerDataAdded = true;
        } catch (Exception ex) {
            return false;
        } finally {
            if(mi != null) {
                try {
                    mi.close();
                } catch (Exception ex) { }
            }
        }
        return true;
    }

    /**
     * Returns whether the primer data set is added as training set.
     * @return true if the primer data has been added, otherwise false.
     */
    public boolean isPrimerDataAdded() {
        return primerDataAdded;
    }

    /**
     * Saves the logP model to files.
     * @param directory a directory to save the logP model.
     * @param identifier will be used as a prefix for all files
     * @throws IOException
     */
    @Override
    public void saveResults(String directory, String identifier) throws IOException {
        saveParameters(directory,identifier,this);
    }

    /**
     * Saves the logP model to files.
     * @param identifier will be used as a prefix for all files
     * @throws IOException
     */
    public void saveResults(String identifier) throws IOException {
        saveParameters(identifier,this);
    }

    /**
     * Returns the logP parameter files.
     * @return the logP parameter files.
     */
    public static final File[] getParameterFiles() {
        return TrainerUtils.getParameterFiles("logp");
    }

    /**
     * Returns the IJC logP parameter files.
     * @return the IJC logP parameter files.
     */
    public static final File[] getIJCParameterFiles() {
        return getIJCParameterFiles(null);
    }

    /**
     * Returns the IJC logP parameter files.
     * @param pHDependence The expected pH dependence of the models. Can be null.
     * @return the IJC logP parameter files.
     */
    public static final File[] getIJCParameterFiles(String pHDependence) {
        return TrainerUtils.getIJCParameterFiles("logp", pHDependence);
    }

    /**
     * Returns the non-IJC logP parameter files.
     * @return the non-IJC logP parameter files.
     */
    public static final File[] getNonIJCParameterFiles() {
        return TrainerUtils.getNonIJCParameterFiles("logp");
    }

    /**
     * Saves parameters calculated by a LogPTrainer to files.
     * @param directory a directory to save the logP model.
     * @param identifier will be used as a prefix for the saved files
     * @param trainer contains the logP model to save
     * @throws IOException
     */
    public static final void saveParameters(String directory, String identifier, LogPTrainer trainer) throws IOException {
        // Directory and identifier are joined into one path prefix, e.g. "out" and "m1" give
        // "out/m1" on Unix.
        saveParameters(directory+File.separator+identifier, trainer);
    }

    /**
     * Saves parameters calculated by a LogPTrainer to files.
     * @param identifier will be used as a prefix for the saved files
     * @param trainer contains the logP model to save
     * @throws IOException
     */
    public static final void saveParameters(String identifier, LogPTrainer trainer) throws IOException {
        TrainerUtils.saveParameters("logp", identifier, trainer);
    }

    /**
     * Saves logP model parameters.
     * @param directory a directory to save the logP model.
     * @param identifier will be used as a prefix for the parameter file
     * @param parameters
     * @throws IOException
     */
    public static final void saveParameters(String directory, String identifier, double[] parameters) throws IOException {
        saveParameters(directory+File.separator+identifier, parameters);
    }

    /**
     * Loads a logP model using the fingerprint string.
     * @param fingerPrint
     * @return a SVDTrainingResult object which contains the loaded model.
     * @throws IOException
     */
    public static final SVDTrainingResult loadParameters(String fingerPrint) throws IOException {
        return TrainerUtils.loadParameters("logp", fingerPrint);
    }

    /**
     * Loads a logP model using the fingerprint string.
     * @param directory a directory to load the logP model from.
     * @param fingerPrint
     * @return a SVDTrainingResult object which contains the loaded model.
     * @throws IOException
     */
    public static final SVDTrainingResult loadParameters(String directory, String fingerPrint) throws IOException {
        // The directory is joined to the fingerprint to form the path prefix passed to the
        // single-argument overload.
        return loadParameters(directory+File.separator+fingerPrint);
    }

    /**
     * Saves just the parameters.
     * @param identifier will be used as a prefix for the parameter file
     * @param parameters
     * @throws IOException
     */
    public static final void saveParameters(String identifier, double[] parameters) throws IOException {
        TrainerUtils.saveParameters("logp", identifier, parameters);
    }

}
