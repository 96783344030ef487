/*
 * Pairs the column metadata array with a CekTable so they travel together; both getters return the
 * stored references directly, without copying.
 */
package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserver.cellencryption.CekTable;

class TypeInfoHolder
{
    private ColumnMetaResult[] types;

    private CekTable cekTable;

    TypeInfoHolder(ColumnMetaResult[] columnMetaResult, CekTable cekTable)
    {
        types = columnMetaResult;
        this.cekTable = cekTable;
    }

    public ColumnMetaResult[] getTypes()
    {
        return types;
    }

    public CekTable getConnectionInfo()
    {
        return cekTable;
    }
}
