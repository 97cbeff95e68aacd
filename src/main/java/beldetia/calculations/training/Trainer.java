package beldetia.calculations.training;

/**
 * This user interface can be used to train molecular properties from a set of molecules with common structural properties.
 */
public interface Trainer {

    /**
     * Returns with the calculated result.
     *
     * @return the trained results
     */
    public Object getResults();

    /**
     * Adds a new observation and observed value to the used model.
     *
     * @param o the observation
     * @param value observed value
     */
    public void add(Object o, double value);

    /**
     * Adds a new observation to the used model.
     *
     * @param components descriptor column
     * @param value observed value
     * @return true if successfull, false otherwise
     */
    public boolean add(double[] components, double value);
}
