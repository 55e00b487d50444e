// Stand-in for the host server's query join: base table columns equal to referenced table columns.
// Join type 1 is taken as a left outer join (base rows are kept); any other type is an inner join.
package com.adventnet.ds.query;

public class Join {

    final String baseTable;
    final String referencedTable;
    final String[] baseColumns;
    final String[] referencedColumns;
    final int joinType;

    public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns, int joinType) {
        this.baseTable = baseTable;
        this.referencedTable = referencedTable;
        this.baseColumns = baseColumns;
        this.referencedColumns = referencedColumns;
        this.joinType = joinType;
    }

    String toSQL() {
        StringBuilder sql = new StringBuilder(joinType == 1 ? " LEFT JOIN " : " INNER JOIN ").append(referencedTable).append(" ON ");
        for (int i = 0; i < baseColumns.length; i++) {
            sql.append(i == 0 ? "" : " AND ").append(baseTable).append('.').append(baseColumns[i])
                    .append(" = ").append(referencedTable).append('.').append(referencedColumns[i]);
        }
        return sql.toString();
    }
}
