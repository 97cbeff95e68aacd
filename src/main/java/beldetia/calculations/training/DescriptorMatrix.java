package beldetia.calculations.training;

/**
 * Matrix of double values stored as row vectors.
 */
public interface DescriptorMatrix {
	/** 
	 * Insert a row at a certain index in the matrix.
	 * @param index the index to insert the row at
	 * @param row the row to insert
	 */
	boolean insertRow(int index, double[] row);
	/**
	 * Removes the row at index from the matrix.
	 * @param index the index of the row to remove.
	 */
	double[] removeRow(int index) throws IndexOutOfBoundsException;
	/**
	 * Returns the row at index.
	 * @param index the index of the row to return.
	 */
	double[] getRow(int index) throws IndexOutOfBoundsException;
	/**
	 * Returns the value at a certain index in the matrix.
	 * @param row
	 * @param column
	 */
	double getValueAt(int row, int column) throws IndexOutOfBoundsException;
	/**
	 * Sets a value at a certain index in the matrix.
	 * @param row
	 * @param column
	 * @param value
	 */
	void setValueAt(int row, int column, double value) throws IndexOutOfBoundsException;
	/**
	 * Returns the number of elements in each row vector.
	 */
	int getColumnCount();
	/**
	 * Returns the number of row vectors in the matrix.
	 */
	int getRowCount();
	/**
	 * Transpose the matrix; by swapping the number of columns 
	 * in each row with the number of row vectors in the matrix.
	 */
	void transpose();
}
