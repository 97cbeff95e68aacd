package beldetia.calculations.training;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Read-only view of another matrix that hides excluded rows and renumbers the rest contiguously.
 */
public class MatrixWrapper implements DescriptorMatrix {
    private DescriptorMatrix matrix;
    /**
     * A sorted list of integer objects representing the ascending row indexes of the row
     * that have been marked as excluded.
     */
    private ArrayList excludedRowIndexes = new ArrayList();
    private static final String MODIFICATION_MESSAGE = "Matrix can't be modified.";

    /**
     * Creates a new MatrixWrapper based on the matrix parameter
     * @param matrix Descriptor parameter that should appear in the view i.e. should be
     * read-only.
     */
    public MatrixWrapper(DescriptorMatrix matrix) {
        this.matrix = matrix;
    }

    public boolean insertRow(int row, double[] v) {
        throw new IllegalStateException(MODIFICATION_MESSAGE);
    }

    public double[] removeRow(int row) throws IndexOutOfBoundsException {
        throw new IllegalStateException(MODIFICATION_MESSAGE);
    }

    public double[] getRow(int row) throws IndexOutOfBoundsException {
        int underlyingMatrixRow = row;

        // Example: excluded [1,3], view row 2 maps to 3, then to 4, giving underlying row 4. This
        // relies on the list staying sorted ascending.
        for (int i = 0; i < excludedRowIndexes.size() && ((Integer) excludedRowIndexes.get(i)).intValue() <= underlyingMatrixRow; i++) ++underlyingMatrixRow;

        return matrix.getRow(underlyingMatrixRow);
    }

    public double getValueAt(int row, int column)
            throws IndexOutOfBoundsException {
        return getRow(row)[column];
    }

    public void setValueAt(int row, int column, double value)
            throws IndexOutOfBoundsException {
        throw new IllegalStateException(MODIFICATION_MESSAGE);
    }

    /**
     * @return Column count of the wrapped matrix.
     */
    public int getColumnCount() {
        return matrix.getColumnCount();
    }

    /**
     * @return Row count of the wrapped matrix minus excluded rows.
     */
    public int getRowCount() {
        // Only stays correct if every excluded index lies within the wrapped matrix; indexes are
        // not range-checked.
        return matrix.getRowCount() - excludedRowIndexes.size();
    }

    public void transpose() {
        throw new IllegalStateException(MODIFICATION_MESSAGE);
    }

    /**
     * Sets the state of the row identified by rowIndex to excluded or included according to
     * the included parameter value.
     * @param rowIndex Index of row whose state need to be changed.
     * @param included indicates the new state of the given row.
     */   
    public void setState(int rowIndex, boolean included) {
        // Indexes are underlying-matrix rows, not view rows. Duplicates are never stored, and
        // including a row that was not excluded does nothing.
        if (included)
            excludedRowIndexes.remove(new Integer(rowIndex));
        else if (!excludedRowIndexes.contains(rowIndex)) {
            excludedRowIndexes.add(rowIndex);

            // Sorting after each add keeps the ascending order that getRow needs.
            Collections.sort(excludedRowIndexes);
        }
    }

    public ArrayList getExcludedRowIndexes() {
        return excludedRowIndexes;
    }
}
