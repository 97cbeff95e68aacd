/*
 * Transforms an item before descriptors are computed from it.
 */
package beldetia.calculations.training;

public interface Preprocessor {

	Object preprocess(Object item);
	
}
