/*
 * Backs a result set with a server-side cursor: it moves through rows with cursor fetch calls and
 * caches column values for positioned updates and inserts. When the owner's cursor emulation
 * setting is non-zero, each movement and position query goes to the superclass instead. Otherwise
 * each fetch sets rowAvailable, which relative() and hasCurrentRow() depend on. Forward-only
 * cursors count successful next() calls in fetchCount, which getRow(), isAfterLast() and
 * isBeforeFirst() read instead of asking the cursor. Column values are stored by
 * cacheColumnValue(), sent by updateRow() or insertRow(), and dropped by clearColumnCache(), which
 * reset() also calls; setCursor() must run before any call that uses the cursor.
 */
package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserver.tds.CursorRequest;

import java.sql.ResultSet;
import java.sql.SQLException;

import adobe.jdbc.sqlserverbase.BaseData;
public final class CachedRowAccessor extends ServerCursorResultSet
{
	private static String footprint = "$Revision: #4 $";
	/**
	 * Same object as the inherited tdsCommand once setCursor() runs; fetchRow() reaches it through
	 * the cast tdsCommand, the other methods through this field.
	 */
	CursorRequest cursor;
	/**
	 * True only after the last native movement landed on a row; reset(), failed fetches and the
	 * before-first and after-last moves clear it.
	 */
	boolean rowAvailable;
	

	/**
	 * Values set for the current row, indexed by column number minus one; unset slots stay null
	 * and getColumnValue() then reads from the row.
	 */
	private BaseData[] cachedValues ;

	/**
	 * Counts cacheColumnValue() calls, not distinct columns, so setting column 2 twice gives 2;
	 * getColumnValue(), updateRow() and insertRow() only test whether it is zero.
	 */
	private int cachedCount ;

	/**
	 * While true, reading a column with no cached value raises error 6102 instead of reading the
	 * row.
	 */
	private boolean cacheLocked ;

	CachedRowAccessor()
	{
		accessorType = 2;
	}

	/**
	 * Reset the cursor-specific state.
	 */
	@Override
	public void reset()
	{
		super.reset();
		cursor = null;
		rowAvailable = false;
		clearColumnCache() ;
	}
	
	/**
	 * Set the underlying cursor.
	 */
	public void setCursor(CursorRequest cursor)
	{
		// Both references are set so the superclass and this class act on the same request.
		super.setTdsCommand(cursor);
		this.cursor = cursor;
	}

	@Override
	public void close() throws SQLException {
		// closeInternal() runs only while open, but reset() runs on every call, so a second
		// close() still clears the cursor state.
		if (!closed)
		{
			closeInternal();
		}
		reset();
	}

	@Override
	public void dispose() throws SQLException {
		reset();
	}

	@Override
	public void setFetchSize(int size) {
		// The owner's emulation setting is passed along with the size.
		cursor.setFetchSize(owner.getCursorEmulation(), size) ;
	}

	@Override
	public int getCursorConcurrency() {
		// Returns -1 when the cursor throws, since this override cannot throw SQLException.
		try {
			return cursor.getConcurrency() ;
		} catch (SQLException e) {
		}
		return -1;
	}

	@Override
	public int getCursorType() {
		// Returns -1 on failure, which never equals TYPE_FORWARD_ONLY, so the forward-only
		// branches elsewhere are not taken in that case.
		try {
			return cursor.getType() ;
		} catch (SQLException e) {
		}
		return -1;
	}

	@Override
	public void lockColumnCache() throws SQLException {
		// Clear any previously cached values
		clearColumnCache() ;
		// Locking after the clear means only values cached from now on can be returned while
		// locked.
		cacheLocked = true ;
	}

	@Override
	public BaseData getColumnValue(int columnIndex, int rowLocation)
			throws SQLException {
		// Return a cached value if there is one
		if (cachedCount != 0 &&
				cachedValues != null &&
				columnIndex <= cachedValues.length &&
				cachedValues[columnIndex - 1] != null)
			return cachedValues[columnIndex - 1] ;

		// Example: after lockColumnCache(), reading an uncached column 3 throws 6102 with "3" as
		// its substitution.
		if (cacheLocked)
		{
			String[] substitutions = new String[1] ;
			substitutions[0] = Integer.toString(columnIndex) ;
			
			throw exceptions.createException(6102, substitutions);
		}
		// Not locked and not cached, so the value comes from the current row as usual.
		return super.getColumnValue(columnIndex, rowLocation) ;
	}

	/**
	 * Move to the given row.
	 * 
	 * @return true if the requested row is the current row
	 */
	@Override
	public boolean fetchRow(final int row) throws SQLException
	{
		if (closed)
			return false;

		boolean bValid ;

		// Forward-only cursors use the superclass fetch; others fetch the absolute row number
		// directly, so row 5 asks the cursor for row 5.
		if(getCursorType() == ResultSet.TYPE_FORWARD_ONLY)
			bValid = super.fetchRow(row);
		else
		{
			bValid = ((CursorRequest)tdsCommand).fetchAbsolute(row, context) ;
			// A failed fetch of the row taken to be last means the stored last-row number may be
			// stale, so it is read again from the cursor.
			if (!bValid && (row == lastRow)) {
				lastRow = cursor.getLastRow(context);
			}
		}

		return bValid;

}
	@Override
	protected boolean hasCurrentRow() throws SQLException {
		// With emulation off, whether a row is current comes from rowAvailable alone.
		if (owner.getCursorEmulation() != 0)
			return super.hasCurrentRow() ;
		return rowAvailable ;
	}

	@Override
	protected boolean next() throws SQLException {
		if (owner.getCursorEmulation() != 0)
			return super.next() ;
		if (closed)
			return false;

		boolean bValid = cursor.fetchNext(context);
		// If that worked and we're forward only increment fetch count
		if (bValid)
		{
			rowAvailable = true ;
			// getRow() returns this count for forward-only cursors, so after three successful
			// next() calls it reports 3.
			if (getCursorType() == ResultSet.TYPE_FORWARD_ONLY)
				fetchCount++ ;
			
		}
		else 
		{
			// A forward only cursor is closed once it is exhausted
			if (getCursorType() == ResultSet.TYPE_FORWARD_ONLY)
				closeInternal();
			rowAvailable = false ;
		}

		return bValid;
	}

	@Override
	protected boolean previous() throws SQLException {
		if (owner.getCursorEmulation() != 0)
			return super.previous() ;
		if (closed)
			return false;

		boolean bValid = cursor.fetchPrevious(context);
		if (bValid)
			rowAvailable = true ;
		else
			rowAvailable = false ;

		return bValid;
	}

	@Override
	protected boolean first() throws SQLException {
		if (owner.getCursorEmulation() != 0)
			return super.first() ;
		if (closed)
			return false;

		boolean bValid = cursor.fetchFirst(context);
		if (bValid)
			rowAvailable = true ;
		else
			rowAvailable = false ;

		return bValid;
	}

	@Override
	protected boolean last() throws SQLException {
		if (owner.getCursorEmulation() != 0)
			return super.last() ;
		if (closed)
			return false;

		boolean bValid = cursor.fetchLast(context);
		if (bValid)
			rowAvailable = true ;
		else
			rowAvailable = false ;

		return bValid;
	}

	@Override
	protected void beforeFirst() throws SQLException {
		if (owner.getCursorEmulation() != 0) {
			super.beforeFirst() ;
		} else {
			if (closed)
				return;

			cursor.moveBeforeFirst(context);
			
			// Mark that a row is not available at this position
			// until someone calls next, or another movement fcn that moves
			// the cursor onto a row.
			rowAvailable = false ;
		}
	}

	@Override
	protected void afterLast() throws SQLException {
		if (owner.getCursorEmulation() != 0) {
			super.afterLast() ;
		} else {
			if (closed)
				return;

			cursor.moveAfterLast(context);
			rowAvailable = false ;
		}

	}

	@Override
	protected boolean absolute(int rows) throws SQLException {
		if (owner.getCursorEmulation() != 0)
			return super.absolute(rows) ;
		if (closed)
			return false;

		boolean bValid = false ;
		// A failed absolute fetch leaves no current row, so a following relative() throws 6042.
		bValid = cursor.fetchAbsolute(rows, context);
		if (bValid)
			rowAvailable = true ;
		else
			rowAvailable = false ;

		return bValid;
	}

	@Override
	protected boolean relative(int rows) throws SQLException {
		if (owner.getCursorEmulation() != 0)
			return super.relative(rows) ;
		if (closed)
			return false;

		// Must be on a row to do relative.
		if (!rowAvailable)
			throw exceptions.createException(6042, "HY109"); // invalid cursor position

		// A count of 0 re-reads the current row; refreshRow() relies on that.
		boolean bValid = cursor.fetchRelative(rows, context);
		if (bValid)
			rowAvailable = true ;
		else
			rowAvailable = false ;

		return bValid;
	}

	@Override
	protected int getRow() throws SQLException {
		if (owner.getCursorEmulation() != 0)
			return super.getRow() ;

		if (closed)
			return 0;

		int row = 0 ;
		
		// Forward-only cursors report fetchCount instead of asking the cursor for its position.
		if (getCursorType() == ResultSet.TYPE_FORWARD_ONLY)
			return fetchCount ;
		else
			row = cursor.getCurrentRow(context);

		return row;
	}

	@Override
	protected boolean isAfterLast() throws SQLException {
		if (owner.getCursorEmulation() != 0)
			return super.isAfterLast() ;

		// Checked before the closed test because next() closes a forward-only cursor once it is
		// exhausted; after that, fetchCount above 0 with no row available means after last.
		if (getCursorType() == ResultSet.TYPE_FORWARD_ONLY)
		{
			// Just check to see if have an active row.
			if (fetchCount == 0 || rowAvailable)
				return false ;
			else
				return true ;
		}

		if (closed)
			return false;

		boolean bValid ;
		
		bValid = cursor.isAfterLast(context);

		return bValid;
	}

	@Override
	protected boolean isBeforeFirst() throws SQLException {
		if (owner.getCursorEmulation() != 0)
			return super.isBeforeFirst() ;

		if (getCursorType() == ResultSet.TYPE_FORWARD_ONLY)
		{
			// Just check to see if we are in before first
			if(fetchCount == 0)
				return true ;
			else
				return false ;
		}

		// Scrollable cursors answer false once closed rather than querying the cursor.
		if (closed)
			return false;

		boolean bValid = cursor.isBeforeFirst(context);

		return bValid;
	}

	@Override
	protected boolean isLast() throws SQLException {
		// Forward-only cursors use the superclass test even with emulation off.
		if (owner.getCursorEmulation() != 0 || getCursorType() == ResultSet.TYPE_FORWARD_ONLY)
			return super.isLast() ;

		if (closed)
			return false;

		boolean bValid = cursor.isLast(context);

		return bValid;
	}

	@Override
	protected boolean isFirst() throws SQLException {
		if (owner.getCursorEmulation() != 0)
			return super.isFirst() ;

		if (closed)
			return false;

		boolean bValid = cursor.isFirst(context);

		return bValid;
	}

	@Override
	protected void refreshRow() throws SQLException {
		// relative(0) throws error 6042 when no row is current, so refreshing before-first or
		// after-last fails.
		if (owner.getCursorEmulation() != 0)
			super.refreshRow() ;
		else {
			// Re-read the current row
			relative(0);
		}
	}

	@Override
	public boolean rowInserted() throws SQLException
	{
		// Row status from the cursor wins when present; otherwise only scroll-sensitive cursors
		// are checked, by reading the status column with row location 4 and comparing it to 2.
		if (cursor.hasRowStatus())
			return cursor.isInsertedRow() ;

		if (getCursorType() != ResultSet.TYPE_SCROLL_SENSITIVE)
			return false;

		// See if this is an insert request
		if (getColumnValue(cursor.getStatusColumn(), 4).getInt(exceptions) == 2)
			return true;

		return false ;
	}

	@Override
	public boolean rowUpdated() throws SQLException
	{
		// Only the row status reported by the cursor tells of a change.
		return cursor.hasRowStatus() && cursor.isUpdatedRow() ;
	}

	@Override
	public boolean rowDeleted() throws SQLException
	{
		return cursor.hasRowStatus() && cursor.isDeletedRow() ;
	}

	@Override
	public void clearColumnCache()
	{
		// Null them all to free pointers
		if (cachedValues != null)
		{
			// Slots are nulled but the array is kept, so its size carries over to the next row.
			for (int i = 0; i < cachedValues.length; i++) {
				cachedValues[i] = null;
			}
		}
		cachedCount = 0;
		cacheLocked = false;
	}

	@Override
	public void cacheColumnValue(int currentColumn, BaseData value) throws SQLException {
		// The array is sized to the cursor's column count on first use; an index past its end
		// makes a new array of that count and copies the old values over.
		if (cachedValues == null)
			cachedValues = new BaseData[cursor.columns.length] ;
		else if (currentColumn > cachedValues.length) {
			BaseData[] temp = new BaseData[cursor.columns.length] ;
			for (int i = 0; i < cachedValues.length; i++)
				temp[i] = cachedValues[i] ;
			cachedValues = temp ;
		}
			
		// Reduce the column index by 1 as the collection start index is 0 based
		cachedValues[currentColumn - 1] = value ;
		cachedCount++ ;
	}

	@Override
	public void updateRow() throws SQLException {
		// With nothing cached there is no change to send, so no request is made.
		if (cachedCount > 0)
			cursor.applyRowChange(1, cachedValues, context);
	}

	@Override
	public void deleteRow() throws SQLException {
		cursor.applyRowChange(2, null, context);
	}

	@Override
	public void insertRow() throws SQLException {
		// An insert always goes to the cursor, with null values when nothing was cached.
		if (cachedCount > 0) {
			cursor.applyRowChange(4, cachedValues, context);
		} else {
			cursor.applyRowChange(4, null, context);
		}
	}

	@Override
	protected int getRowNumber() throws SQLException
	{
		// Row numbers come from getRow(), so forward-only cursors report fetchCount here too.
		return getRow();
	}

}
