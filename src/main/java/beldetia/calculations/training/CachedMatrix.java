package beldetia.calculations.training;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;

/**
 * Descriptor matrix cached in a random access file.
 * <p>
 * Rows are stored one after another in the file, each value as an 8 byte double.
 * Moving a row overwrites the row occupying the target location.
 * </p> 
 */
public class CachedMatrix implements DescriptorMatrix {
	private RandomAccessFile dataFile;
	private int columnCount;
	private int rowCount;
	/**
	 * Initialises a temporary file to cache this matrix on disk.
	 */
	public CachedMatrix() {
		// If the temporary file cannot be created, construction fails.
		try {
			File file=File.createTempFile("descriptor", "");
			file.deleteOnExit();
			dataFile=new RandomAccessFile(file, "rw");
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
	public CachedMatrix(RandomAccessFile backingFile) {
		dataFile=backingFile;
	}
	/**
	 * Insert a row at a certain index in the matrix.
	 * <p>
	 * Fails if the matrix already has rows and the row size does not match.
	 * If the row cannot fit inside the backing file, an attempt is made to 
	 * extend the file.
	 * </p><p>
	 * Setting index to a negative number or past the last row will place the row at the end of the matrix.
	 * </p>
	 * @param index the index to insert the row at
	 * @param row the row to insert
	 * @return true if successful, false if the row size does not match or an IOException occurs.
	 */
	@Override
	public boolean insertRow(int index, double[] row) {
		//If no rows yet, set the column count from the row.
		if (getRowCount()==0) {
			// The first row inserted fixes the column count for all later rows.
			setColumnCount(row.length);
		//Otherwise check input array has correct size.
		} else if (getColumnCount()!=row.length) return false;
		
		//If index exceeds matrix bounds, set it to be one past the end.
		if (index<0||index>getRowCount()) index=getRowCount();
		
		//Increment row count now for checking whether we've exceeded cache size.
		setRowCount(getRowCount()+1);
		try {
			
			//If we've exceeded the cache size, extend by half again the cache size (+1)
			if (dataFile.length()<getRowCount()*getColumnCount()*8/*bytes*/) {
				dataFile.setLength(Math.max(8l, dataFile.length()*3/2+1));
			}
			//Rows from index onwards are shifted down by one, starting from the last.
			for (int i=getRowCount()-2; i>=index; i--) shiftRowDown(i);
			
			seekTo(index, 0);
			dataFile.write(toBytes(row));
			
			return true;
		} catch (IOException e) {
			//If an IOException, reset row count & return false.
			setRowCount(getRowCount()-1);
			return false;
		}
	}
	/**
	 * Sets an existing row in the matrix.
	 * <p>
	 * Fails if the row vector is the wrong length, or the row does not exist.
	 * </p>
	 * @param index the index of the row
	 * @param vector the row vector to set.
	 * @return false if the row is not successfully set.
	 */
	public boolean setRow(int index, double[] vector) {
		// Only existing rows can be set, so an empty matrix always returns false here.
		if(index>=rowCount) {
			return false;
		} else if(getRowCount()==0) {
			setColumnCount(vector.length);
		//Otherwise check input array has correct size.
		} else if (getColumnCount()!=vector.length) return false;
		
		try {
			seekTo(index, 0);
			dataFile.write(toBytes(vector));
			return true;
		} catch (IOException e) {
			return false;
		}
	}
	/**
	 * Shift the row at index downwards in cache.
	 * @param index
	 * @throws IOException
	 */
	private void shiftRowDown(int index) throws IOException {
		double[] row=getRow(index);
		seekTo(index+1, 0);
		dataFile.write(toBytes(row));
	}
	/**
	 * Shift the row at index upwards in cache.
	 * @param index
	 * @throws IOException
	 */
	private void shiftRowUp(int index) throws IOException {
		double[] row=getRow(index);
		seekTo(index-1, 0);
		dataFile.write(toBytes(row));
	}
	/**
	 * Removes the row at index.
	 * <p>
	 * The remaining rows are moved upwards.
	 * </p>
	 * @param index the index of the row to remove.
	 * @throws IndexOutOfBoundsException
	 * @return the row values that were removed, null if an IOException occurs.
	 */
	@Override
	public double[] removeRow(int index) throws IndexOutOfBoundsException {
		// Row count is lowered even when shifting fails, so the matrix may hold partly shifted
		// data.
		if (index>=getRowCount()) throw new IndexOutOfBoundsException();
		double[] row=getRow(index);
		try {
			// Shifting runs from the removed index downward so each row overwrites the one above
			// it before it is itself moved.
			for (int i=index+1; i<getRowCount(); i++) {
				shiftRowUp(i);
			}
		} catch (IOException e) {
			//If an IOException occurs, nullify the return value.
			row=null;
		}
		
		//lower row count, always at the end.
		setRowCount(getRowCount()-1);
		return row;
	}
	/**
	 * Returns the row at index.
	 * @param index the index of the row to return.
	 * @throws IndexOutOfBoundsException 
	 * @return the row at index, null if an IOException occurs.
	 */
	@Override
	public double[] getRow(int index) throws IndexOutOfBoundsException {
		//Throw exception if index exceeds the row count.
		if (getRowCount()<=index) throw new IndexOutOfBoundsException();
		double[] row=new double[getColumnCount()];
		try {
			seekTo(index, 0);
			byte[] buffer=new byte[getColumnCount()*8/*to bytes*/];
			// A short read is not checked; missing bytes stay zero and decode as 0.0.
			dataFile.read(buffer);
			row=toDoubles(buffer);
		} catch (IOException e) {
			row=null;
		}
		return row;
	}
	
	/**
	 * Seek to a certain byte containing a field's value. <br/>
	 * Fields are doubles in size so the seek offset is a multiple of 8.
	 * @param row the row index of the field.
	 * @param column the column index of the field.
	 * @throws IndexOutOfBoundsException
	 * @throws IOException
	 */
	private void seekTo(int row, int column) throws IndexOutOfBoundsException, IOException {
		//Check that indexs are < matrix size
		if((getRowCount()>row)&&(getColumnCount()>column)) {
			//row*columnCount(block size)+currentColumn(offset)
			//times 8: 1 double = 64 bits = 8 bytes
			dataFile.seek((row*this.columnCount+column)*8);
		} else throw new IndexOutOfBoundsException();
	}
	/**
	 * Returns the value at a specific row and column index. <br/>
	 * Handles seeking to a position inside the cache itself.
	 * @param row the row index of the field.
	 * @param column the column index of the field.
	 * @throws IndexOutOfBoundsException if invalid row or column index is given.
	 * @return the field value, NaN if an IOException occurs
	 */
	@Override
	public double getValueAt(int row, int column) throws IndexOutOfBoundsException {
		double value=Double.NaN;
		try {
			seekTo(row,column);
			value=dataFile.readDouble();
		} catch (IOException e) {
			value=Double.NaN;
		}
		return value;
	}
	/**
	 * Sets the value at a specific row and column index in the cache.
	 * @param row the row index of the field.
	 * @param column the column index of the field.
	 * @param value the field value.
	 * @throws IndexOutOfBoundsException if invalid row or column index is given.
	 */
	@Override
	public void setValueAt(int row, int column, double value) throws IndexOutOfBoundsException {
		try {
			seekTo(row, column);
			dataFile.writeDouble(value);
		} catch (IOException e) {
		}
	}
	/**
	 * Returns the number of columns in the matrix.
	 * @return the number of columns
	 */
	@Override
	public int getColumnCount() {
		return columnCount;
	}
	/**
	 * Returns the number of rows in the matrix.
	 * @return the number of rows
	 */
	@Override
	public int getRowCount() {
		return rowCount;
	}
	/**
	 * Transposes the row/column count in the cache.
	 * <p>
	 * Creates another matrix and inserts rows into itself using the columns
	 * index from which to get the value from the original matrix.
	 * This matrix then has its row and column count and cache assigned to the 
	 * transposed matrix. This is a slow but convenient method to implement transpose.
	 * </p>
	 */
	@Override
	public void transpose() {
		// The new data lives in a fresh temporary file; the old file is closed.
		CachedMatrix transposed=new CachedMatrix();
		for (int column=0;column<columnCount; column++) {
			double[] row=new double[rowCount];
			for (int index=0; index<rowCount; index++) {
				row[index]=this.getValueAt(index, column);
			}
			transposed.insertRow(-1, row);
		}
		columnCount=transposed.columnCount;
		rowCount=transposed.rowCount;
		try {
			dataFile.close();
		} catch (IOException e) {
		}
		dataFile=transposed.dataFile;
	}
	/**
	 * @param columnCount the number of columns to be in each row vector
	 */
	private void setColumnCount(int columnCount) {
		this.columnCount=columnCount;
	}
	/**
	 * @param rowCount the number of row vectors in the matrix
	 */
	private void setRowCount(int rowCount) {
		this.rowCount=rowCount;
	}

	/**
	 * Converts a double[] to byte[]
	 * @param doubles
	 * @return the byte[] representation of the input double[].
	 */
	private static byte[] toBytes(double[] doubles) {
		if(doubles == null) return null;
		byte[] bytes = new byte[doubles.length * 8];
	    for(int i = 0; i < doubles.length; ++i)
	        System.arraycopy(longToBytes(Double.doubleToLongBits(doubles[i])), 0,
	                bytes, i * 8, 8);
	    return bytes;
	}
	/**
	 * Converts a long to a byte[]
	 * @param value
	 * @return the byte[] representation of this input long.
	 */
	private static byte[] longToBytes(long value) {
		// Big-endian order, matching toLong and RandomAccessFile.readDouble.
		return new byte[] {
	        (byte)((value >> 56) & 0xFF),
	        (byte)((value >> 48) & 0xFF),
	        (byte)((value >> 40) & 0xFF),
	        (byte)((value >> 32) & 0xFF),
	        (byte)((value >> 24) & 0xFF),
	        (byte)((value >> 16) & 0xFF),
	        (byte)((value >> 8) & 0xFF),
	        (byte)((value >> 0) & 0xFF)
	    };
	}
	/**
	 * Converts a byte[] array to a double[] array using
	 * converted and then bit-mask bit-shifted doubleLongBits() values.
	 * @param bytes
	 * @return the double[] representation of this input byte[].
	 */
	private static double[] toDoubles(byte[] bytes) {
		if(bytes == null) return null;
		double[] data = new double[bytes.length/8];
		for(int i = 0; i < data.length; i++) {
			byte[] temp=new byte[8];
			System.arraycopy(bytes, i*8, temp, 0, 8);
			data[i]=Double.longBitsToDouble(toLong(temp));
		}
		return data;
	}
	/**
	 * Converts a byte[] to a long using bit-mask bit-shifting.
	 * 
	 * @param bytes
	 * @return the long representation of this input byte[], 0 if it is null or not 8 bytes long.
	 */
	public static long toLong(byte[] bytes) {
		// Returns 0 for null or wrong-length input, which decodes as 0.0.
		if(bytes == null||bytes.length!=8)return 0;
	    return ((long) (0xff & bytes[0]) << 56)
	    	| ((long) (0xff & bytes[1]) << 48)
	        | ((long) (0xff & bytes[2]) << 40)
	        | ((long) (0xff & bytes[3]) << 32)
	        | ((long) (0xff & bytes[4]) << 24)
	        | ((long) (0xff & bytes[5]) << 16)
	        | ((long) (0xff & bytes[6]) << 8)
	        | ((long) (0xff & bytes[7]) << 0);
	}
}
