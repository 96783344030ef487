/*
 * Drives InMemoryResultStore over a source whose rows can be fetched only once and in order, and
 * checks that scrolling back, jumping and counting come from the rows the store has kept. It also
 * checks that CachingClob drops what it has read when a write lands on it.
 */
package adobe.jdbc.sqlserverbase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;

/**
 * A result set that scrolls over rows that only read forward: the driver's store keeps the rows
 * it has read, counts them at the end, and honours the row limit. Also the read cache of a Clob
 * after a write.
 */
class ResultStoreRulesTest {

    /** five rows that can only be read forward; column 1 of row n holds n * 10 */
    static class ForwardRows extends ResultColumnBase {
        int reads;

        @Override
        public boolean fetchRow(int row) {
            // Any refetch or skipped row by the store fails the test here.
            assertEquals(reads + 1, row, "forward-only rows are read in order");
            if (row > 5)
                return false;
            reads = row;
            return true;
        }

        @Override
        public BaseData getColumnValue(int column, int type) throws SQLException {
            BaseData value = new BaseData(null, 4);
            // The value follows the last row fetched, not the store's cursor; 4 matches
            // java.sql.Types.INTEGER, the type oneIntColumn declares.
            value.setObject(4, Integer.valueOf(reads * 10));
            return value;
        }
    }

    private static ColumnDescriptors oneIntColumn() {
        ColumnDescriptor c = new ColumnDescriptor();
        c.columnName = "n";
        c.setJdbcType(java.sql.Types.INTEGER);
        ColumnDescriptors columns = new ColumnDescriptors();
        columns.add(c);
        return columns;
    }

    @Test
    void storeScrollsOverForwardOnlyRows() throws SQLException {
        ForwardRows source = new ForwardRows();
        InMemoryResultStore store = new InMemoryResultStore();
        store.setColumns(oneIntColumn());
        store.setSource(source);

        assertTrue(store.isBeforeFirst());
        assertTrue(store.next());
        assertEquals(10, store.getColumnValue(1, 4).getInt(null));
        // Moving to the last row makes the store fetch the rest of the rows, so it knows there are
        // five.
        assertTrue(store.last());
        assertEquals(5, store.getRow());
        assertEquals(50, store.getColumnValue(1, 4).getInt(null));
        assertTrue(store.previous());
        // The source has already moved on to row 5, so 40 comes from the store's copy of row 4.
        assertEquals(40, store.getColumnValue(1, 4).getInt(null));
        // A negative row counts from the end: -5 of five rows is row 1.
        assertTrue(store.absolute(-5));
        assertTrue(store.isFirst());
        assertTrue(store.relative(2));
        assertEquals(30, store.getColumnValue(1, 4).getInt(null));
        assertFalse(store.absolute(6));
        assertTrue(store.isAfterLast());
        store.beforeFirst();
        // Going back to the start fetches nothing new; a refetch of row 1 would fail the order
        // check.
        assertTrue(store.next());
        assertEquals(1, store.getRow());
    }

    @Test
    void rowLimitEndsTheRows() throws SQLException {
        ForwardRows source = new ForwardRows();
        source.rowLimit = 2;
        InMemoryResultStore store = new InMemoryResultStore();
        store.setColumns(oneIntColumn());
        store.setSource(source);
        assertTrue(store.next());
        assertTrue(store.next());
        // A rowLimit of 2 ends the rows after the second, though the source has five.
        assertFalse(store.next());
        assertTrue(store.last());
        assertEquals(2, store.getRow());
    }

    @Test
    void clobCacheIsDroppedByAWrite() throws Exception {
        ExceptionGenerator errors = new ExceptionGenerator("SQLServer");
        ClobStore clob = new CachingClob(new TempBufferClob(errors, new StringReader("abcdefghij")), errors);
        char[] c = new char[4];
        // Positions are 1-based: 3 with a length of 4 reads indexes 2 to 5, cdef.
        clob.readChars(c, 0, 3, 4);
        assertEquals("cdef", new String(c));
        clob.writeChars(4, "XY".toCharArray(), 0, 2);
        clob.readChars(c, 0, 3, 4);
        assertEquals("cXYf", new String(c));
    }
}
