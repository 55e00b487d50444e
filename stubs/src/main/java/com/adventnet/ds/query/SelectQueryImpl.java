// Stand-in for the host server's select query: selected columns, joins, condition and sort order,
// turned into SQL by toSQL for DataAccess.get.
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.DataAccessException;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery {

    private final Table table;
    private final List<Column> selectColumns = new ArrayList<Column>();
    private final List<Join> joins = new ArrayList<Join>();
    private final List<SortColumn> sortColumns = new ArrayList<SortColumn>();
    private Criteria criteria;

    public SelectQueryImpl(Table table) {
        this.table = table;
    }

    public void addSelectColumn(Column column) {
        selectColumns.add(column);
    }

    public void addJoin(Join join) {
        joins.add(join);
    }

    public void addSortColumn(SortColumn sortColumn) {
        sortColumns.add(sortColumn);
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    /**
     * The SELECT text. columns receives, in select order, each selected column with its real
     * table name ("*" expanded); params receives the condition values.
     */
    public String toSQL(List<Column> columns, List<Object> params) throws DataAccessException {
        StringBuilder sql = new StringBuilder("SELECT ");
        for (Column c : selectColumns) {
            String real = c.tableAlias.equalsIgnoreCase(table.alias) ? table.tableName : c.tableAlias;
            List<String> names = new ArrayList<String>();
            if (c.columnName.equals("*")) {
                TableDefinition def = MetaDataUtil.getTableDefinitionByName(real);
                if (def == null) {
                    throw new DataAccessException("No table " + real);
                }
                names.addAll(def.getColumnNames());
            } else {
                names.add(c.columnName);
            }
            for (String name : names) {
                sql.append(columns.isEmpty() ? "" : ", ").append(c.tableAlias).append('.').append(name);
                columns.add(new Column(real, name));
            }
        }
        sql.append(" FROM ").append(table.tableName);
        if (!table.alias.equals(table.tableName)) {
            sql.append(' ').append(table.alias);
        }
        for (Join j : joins) {
            sql.append(j.toSQL());
        }
        if (criteria != null) {
            sql.append(" WHERE ").append(criteria.toSQL(params));
        }
        for (int i = 0; i < sortColumns.size(); i++) {
            SortColumn s = sortColumns.get(i);
            sql.append(i == 0 ? " ORDER BY " : ", ").append(s.column).append(s.ascending ? " ASC" : " DESC");
        }
        return sql.toString();
    }

    public String toString() {
        return "SelectQuery[" + table.tableName + " columns=" + selectColumns + " criteria=" + criteria + "]";
    }
}
