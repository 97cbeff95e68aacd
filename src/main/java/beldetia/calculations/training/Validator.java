package beldetia.calculations.training;

/**
 * This user interface is to be used to gain expectations about the prediction performance of coefficients
 * and methods trained or parameterized in a specific workflow.
 */
public interface Validator {

    /**
     * Adds a new observation and observed value to the used model.
     *
     * @param o the observation
     * @param observation observed value
     * @return true if successfull, false otherwise
     */
    public boolean add(Object o, double observation);

    /**
     * Performs the validation.
     *
     * @return the validation result
     */
    public double validate();
}
