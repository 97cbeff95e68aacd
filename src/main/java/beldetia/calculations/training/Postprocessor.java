/*
 * Adjusts a predicted value, given the item it was predicted for.
 */
package beldetia.calculations.training;

public interface Postprocessor {

	double postprocess(Object item, double prediction);
	
}
