package beldetia.calculations.training;

import java.util.ArrayList;

public class FullMatrix implements DescriptorMatrix { 
	private ArrayList rows;
	private int columnCount;
	private int rowCount;
	
	/**
	 * Creates an empty FullMatrix with the given number of elements in each row vector.
	 * @param count the number of elements in each row vector.
	 */
	public FullMatrix(int count) {
		columnCount = count;
		rowCount = 0;
		rows = new ArrayList();
	}
	
	/**
	 * Creates a FullMatrix with the given number of
	 * row vectors (rows) and elements in each row (columns).
	 * @param rows the number of row vectors in the matrix
	 * @param columns the count of elements in each row vector
	 */
	public FullMatrix(int rows, int columns) {
		// The rows start as zero vectors.
		columnCount = columns;
		rowCount = rows;
		this.rows = new ArrayList(rowCount);
		for (int i = 0; i < rowCount; i++) {
			this.rows.add(new double[columnCount]);
		}
	}

	/**
	 * Returns the number of columns.
	 */
	@Override
	public int getColumnCount() {
		return columnCount;
	}

	/**
	 * Returns a row in the matrix.
	 */
	@Override
	public double[] getRow(int index) throws IndexOutOfBoundsException {
		return ((double[])rows.get(index));
	}

	/**
	 * Returns the number of rows.
	 */
	@Override
	public int getRowCount() {
		return rowCount;
	}

	/**
	 * Returns an element in the matrix.
	 */
	@Override
	public double getValueAt(int row, int index) throws IndexOutOfBoundsException {
		return ((double[])rows.get(row))[index];
	}

	/**
	 * insert a row at a certain index in the matrix.
	 * @param index
	 * @param row
	 */
	@Override
	public boolean insertRow(int index, double[] row) {
		// Rows must match the column count; the array is stored by reference, so later changes to
		// it alter the matrix.
		if(row.length != columnCount) {
			return false;
		}
		if(index < 0 || index > rowCount) {
			index = rowCount;
		}
		rows.add(index, row);
		rowCount++;
		return true;
	}

	/**
	 * Remove a row in the matrix.
	 * @param index
	 */
	@Override
	public double[] removeRow(int index) throws IndexOutOfBoundsException {
		// Throws IndexOutOfBoundsException from the list for a bad index before rowCount changes.
		double[] res = (double[])rows.remove(index);
		rowCount--;
		return res;
	}

	/**
	 * Set an element of the matrix in a certain index.
	 * @param row
	 * @param index
	 * @param val
	 */
	@Override
	public void setValueAt(int row, int index, double val) throws IndexOutOfBoundsException {
		((double[]) rows.get(row))[index] = val;
	}

	/**
	 * Transpose the matrix by swapping rows and columns.
	 */
	@Override
	public void transpose() {
		// Builds new row arrays. Example: 2x3 becomes 3x2, with new row i holding old column i.
		ArrayList r = new ArrayList(columnCount);
		for(int i=0; i < columnCount; i++) {
			r.add(i, new double[rowCount]);
			for(int j=0; j < rowCount; j++) {
				((double[])r.get(i))[j] = ((double[])rows.get(j))[i];
			}
		}
		rows = r;
		int rowCnt = rowCount;
		rowCount = columnCount;
		columnCount = rowCnt;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		for(int i=0; i < rowCount; i++) {
			for(int j=0; j < columnCount; j++) {
				sb.append(((double[])rows.get(i))[j] + "\t");
			}
			sb.append("\n");
		}
		return sb.toString();
	}
}
