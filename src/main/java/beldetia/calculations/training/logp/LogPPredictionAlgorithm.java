/*
 * Linear logP prediction: the descriptor vector is multiplied with the trained coefficients, and a
 * validity flag records whether the result was a number.
 */
package beldetia.calculations.training.logp;

import beldetia.calculations.pka.Ionizer;
import beldetia.calculations.training.AtomicContributionBasedPredictionAlgorithm;
import beldetia.calculations.training.Stat;

/**
 * Linear prediction algorithm used by the logP predictor.
 */
public class LogPPredictionAlgorithm extends AtomicContributionBasedPredictionAlgorithm {

    protected boolean validResult = true;

    protected boolean isValidResult() {
        return validResult;
    }

    protected void setIonizer(Ionizer ionizer) {
        this.ionizer = ionizer;
    }

    protected Ionizer ionizer;

    @Override
    public double predict(double[] rawDescriptors) {

        descriptors = filter(rawDescriptors);

        if (rawDescriptors.length > 0) {
            //the first descriptor is zeroed before the multiplication
            if (rawDescriptors[0] != 0) {
                // The caller's array is changed in place, so the coefficient at index 0 never
                // contributes and the caller sees a zero there afterwards.
                rawDescriptors[0] = 0;
            }
        }

        double result = Stat.multiply(rawDescriptors, this.result.getCoefficient());

        // Holds only for the latest predict call; isValidResult must be read before the next call.
        validResult = !Double.isNaN(result);

        return result;
    }

}
