/*
 * Wraps an AtomicContributionBasedPredictor as a calculator plugin that reports one predicted
 * value and its standard error for a molecule. setParameters reads the precision, a training id
 * (from "trainingid", else "type") and whether an error column is wanted; setTraining loads the
 * parameter set stored under that id with the general prefix added. run fills a two-element
 * results array that the value and error getters, string formatting and result molecule then read.
 * A failed training load inside setParameters is recorded instead of thrown, so run returns false
 * and getErrorMessage explains why.
 */
package beldetia.marvin.calculations;

import beldetia.calculations.training.AtomicContributionBasedPredictor;
import beldetia.calculations.training.TrainerUtils;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * This plugin predicts a value and its standard error using a trained predictor.
 *
 *
 */
public class PredictorPlugin extends CalculatorPlugin {
    /**
     * General training ids are stored with this prefix; getTrainingIds strips it and setTraining
     * adds it back.
     */
    private static final String TRAINING_PREFIX = "general:";
    private static final String TRAINING_NOT_FOUND_MESSAGE =
            "Training not found. Predictions have to be trained before use.";
    private AtomicContributionBasedPredictor predictor = null;
    private Molecule molecule = null;
    private String trainingId = null;

    /**
     * Index 0 holds the predicted value and index 1 the standard error; both are NaN until run
     * succeeds.
     */
    private double[] results = new double[] {Double.NaN, Double.NaN};
    private boolean trainingNotFound = false;
    private boolean errorNeeded = false;

    /**
     * Creates a new instance of PredictorPlugin
     */
    public PredictorPlugin() {
        super();
        predictor = new AtomicContributionBasedPredictor();
    }

    public String getProductName() {
        return "Predictor Plugin";
    }

    protected void setInputMolecule(Molecule mol) throws PluginException {
        molecule = mol;
    }

    public void setParameters(Properties params) throws PluginException {
        // Cleared first so an earlier failed load does not block a call that now succeeds.
        trainingNotFound = false;
        setDoublePrecision(params.getProperty("precision", "2"));
        String trid = params.getProperty("trainingid");
        if (trid == null) {
            trid = params.getProperty("type");
        }
        try {
            if (trid != null) {
                // When neither key is set, setTraining is skipped and any training loaded earlier
                // stays in place.
                setTraining(trid);
            }
        } catch (PluginException e) {
            trainingNotFound = true;
        }

        String error = params.getProperty("error");
        if (error != null) {
            // Any value other than "true", ignoring case, turns the error column off; an absent
            // key leaves the previous setting.
            errorNeeded = error.equalsIgnoreCase("true");
        }
    }

    /**
     * Returns an array of all the available training Ids for general predictions.
     * @return array of training Ids without the prefix
     *
     */
    public static String[] getTrainingIds() {
        List ids = Arrays.asList(TrainerUtils.getTrainingIds());
        List idsWithoutPrefix = new ArrayList();
        for (Iterator iterator = ids.iterator(); iterator.hasNext();) {
            String trid = (String) iterator.next();
            // Ids without the prefix belong to other trainings and are skipped; "general:abc" is
            // returned as "abc".
            if (trid.startsWith(TRAINING_PREFIX)) {
                idsWithoutPrefix.add(trid.substring(TRAINING_PREFIX.length()));
            }
        }
        String[] result = new String[idsWithoutPrefix.size()];
        idsWithoutPrefix.toArray(result);
        return result;
    }

    /**
     * Gets a trained parameter set based on a trainingId String.
     *
     * @param trainingId  ID of the trained parameter set
     * @throws PluginException  throws exception if the trained parameters
     *                          cannot be found
     */
    public void setTraining(String trainingId) throws PluginException {
        if (trainingId == null || trainingId.length() == 0) {
            throw new PluginException("Training ID is not set.");
        }
        this.trainingId = trainingId;
        String fullId = trainingId;
        // Both forms are accepted: "abc" and "general:abc" load the same parameters, while the
        // field keeps the id as given.
        if (!trainingId.startsWith(TRAINING_PREFIX)) {
            fullId = TRAINING_PREFIX + trainingId;
        }
        try {
            predictor.setTrainingResults(TrainerUtils.loadParameters(fullId));
        } catch (IOException e) {
            throw new PluginException("Cannot load parameter file for training '" + trainingId + "'.", e);
        }
    }

    public boolean run() throws PluginException {
        checkLicense();
        // No prediction is made, so results keep whatever values they held before.
        if (trainingNotFound) {
            return false;
        }
        // The getters read indexes 0 and 1 of the returned array.
        results = predictor.predictWithError(molecule);
        return true;
    }

    public double getPredictedValue() {
        return results[0];
    }

    public double getStandardError() {
        return results[1];
    }

    public Object[] getResultTypes() {
        // Falls back to a fixed label when no training id has been set.
        return new Object[] {trainingId != null ? trainingId : "prediciton"};
    }

    public Object getResult(Object resultType, int domainIndex) throws PluginException {
        // resultType and domainIndex are not used; only the predicted value is returned.
        return new Double(results[0]);
    }

    public Object getResult(Object resultType, String args) throws PluginException {
        return getResult(resultType, 0);
    }

    public String getResultAsString(Object resultType, int domainIndex, Object result) throws PluginException {
        if (!(result instanceof Double)) {
            throw new PluginException("Result is not a Double object: " + result);
        }
        double value = ((Double) result).doubleValue();
        // NaN, as before a successful run, is shown as an empty string.
        if (Double.isNaN(value)) {
            return "";
        } else {
            return format(value);
        }
    }

    public Molecule getResultMolecule() {
        double err = getStandardError();
        // The plus-minus part is added only when the error is known, giving the formatted value,
        // then " ± ", then the formatted error.
        String plusminus = Double.isNaN(err) ? "" : (" \u00B1 " + format(err));
        // Stores the text as a molecule property named by the training id.
        molecule.setProperty(trainingId, format(results[0]) + plusminus);
        return molecule;
    }

    public String getErrorMessage() {
        if (trainingNotFound) {
            return TRAINING_NOT_FOUND_MESSAGE;
        } else {
            return "";
        }
    }

    public void standardize(Molecule mol) {
        // Aromatization is the only standardization applied.
        mol.aromatize();
    }

    public boolean needError() {
        return errorNeeded;
    }

}
