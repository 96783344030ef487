/*
 * Parses statements with ParsedStatement, SqlTreeBuilder and EscapeTranslator and checks what they
 * report and the SQL that the visitors and SqlUnparser write back. Each visitor gets a tree of its
 * own, except that SelectListVisitor's replacement changes the tree it walked, so that same tree
 * is unparsed.
 */
package adobe.jdbc.sqlserverbase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import adobe.sqlserverutil.IndexedList;

import java.sql.SQLException;

import org.junit.jupiter.api.Test;

/**
 * The parse tree of a statement and the visitors that read it.
 */
class SqlTreeTest
{
    private final ExceptionGenerator exceptions;

    SqlTreeTest() throws SQLException
    {
        exceptions = new ExceptionGenerator("SQLServer");
    }

    private SqlNode tree(String sql) throws SQLException
    {
        return new SqlTreeBuilder(true, exceptions).parse(sql);
    }

    @Test
    void statementAnalysis() throws SQLException
    {
        ParsedStatement insert = new ParsedStatement("insert into dbo.t (a, b, c) values (?, ?, 5)", null, exceptions);
        assertEquals(4, insert.getStatementType());
        assertEquals("dbo.t", insert.getTableName());
        assertEquals("a, b, c", insert.getColumnList());
        assertEquals(3, insert.getValueCount());
        // Values are numbered from 1 and may keep spaces around them, hence the trim.
        assertEquals("?", insert.getValue(2).trim());
        assertEquals("5", insert.getValue(3).trim());

        ParsedStatement select = new ParsedStatement("select a from t with (updlock) where b = ? for update of a", null, exceptions);
        assertTrue(select.isForUpdate());
        assertTrue(select.hasLockHint());
        // The cursor statement drops the for update clause but keeps the lock hint; the two
        // trailing spaces are part of the expected text.
        assertEquals("select a from t with (updlock) where b = ?  ", select.buildCursorStatement(null));
        assertFalse(new ParsedStatement("select a from t", null, exceptions).isForUpdate());

        // Without a translator the braces are plain text.
        assertEquals("select {x 1}", new ParsedStatement("select {x 1}", null, exceptions).getNativeSql());
    }

    @Test
    void outerJoinThroughTheBaseTranslator() throws SQLException
    {
        ParsedStatement p = new ParsedStatement("select * from {oj t1 a left outer join t2 b on a.x = b.y} where a.z = ?",
                new EscapeTranslator(), exceptions);
        // The outer join becomes a comma join, and its on condition is added with AND to the where
        // clause, which is put in parentheses.
        assertEquals("select * from t1 a, t2 b  where  (a.z = ? ) AND a.x = b.y ", p.getNativeSql());
        // A malformed escape fails when the statement is built, not later.
        assertThrows(SQLException.class, () -> new ParsedStatement("select {oj t1 where}", new EscapeTranslator(), exceptions));
    }

    @Test
    void visitors() throws SQLException
    {
        String sql = "select a, b.c as x, f(d, e) from dbo.t1 t where a = ? and c between ? and d and e in (?, 5) and h like ?";

        IndexedList columns = new PredicateColumnVisitor().extractPredicateColumns(tree(sql), exceptions);
        // One group per predicate: the between gives both its columns, the in list gives only e,
        // and the like group begins with the charish entry before h.
        assertEquals("[[a], [c, d], [e], [charish, h]]", String.valueOf(columns));

        SelectListVisitor select = new SelectListVisitor();
        SqlNode t = tree(sql);
        assertEquals(3, select.countSelectItems(t, exceptions));
        // Items are counted from 0, so 1 is b.c as x, and the new name is written in double
        // quotes.
        select.replaceAt(1, "y", exceptions);
        assertTrue(new SqlUnparser().toSql(t, false, exceptions).startsWith("select a, \"y\", f(d, e) from"));

        FromTableVisitor from = new FromTableVisitor();
        from.collectFrom(tree(sql), exceptions);
        assertEquals(3, from.tableCount());
        assertEquals("t1", from.tableName(2));

        // The direct form puts 0 = 1 in place of the where clause, so the statement matches no
        // row.
        assertEquals("select a, b.c as x, f(d, e) from dbo.t1 t  where 0 = 1 ", new SqlUnparser().toSqlDirect(tree(sql), exceptions));
        assertEquals("create table", new SqlUnparser().toSql(tree(" create  table x (a int)"), true, exceptions));
        // A statement with no parameters gives null, not an empty list.
        assertNull(new ParameterCollector().collectParameters(tree("select 1"), exceptions));
    }
}
