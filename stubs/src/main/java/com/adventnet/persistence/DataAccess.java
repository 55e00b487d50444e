// Stand-in for the host server's row persistence over JDBC (ConnectionPool): select with
// condition, joins and sort order, insert, update by primary key and delete.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.management.transaction.ConnectionPool;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DataAccess {

    public static DataObject constructDataObject() {
        return new WritableDataObject();
    }

    /** Rows of every table in the query; joined rows are split per table without duplicates. */
    public static DataObject get(SelectQuery query) throws DataAccessException {
        List<Column> columns = new ArrayList<Column>();
        List<Object> params = new ArrayList<Object>();
        String sql = ((SelectQueryImpl) query).toSQL(columns, params);
        WritableDataObject result = new WritableDataObject();
        Set<List<Object>> seen = new HashSet<List<Object>>();
        try {
            PreparedStatement stmt = prepare(sql, null, params, null);
            try {
                ResultSet rs = stmt.executeQuery();
                while (rs.next()) {
                    Row row = null;
                    List<Object> key = null;
                    boolean empty = true;
                    for (int i = 0; i < columns.size(); i++) {
                        Column c = columns.get(i);
                        if (row == null || !row.tableName.equalsIgnoreCase(c.getTableAlias())) {
                            addOnce(result, seen, row, key, empty);
                            row = new Row(c.getTableAlias());
                            key = new ArrayList<Object>(Arrays.asList(c.getTableAlias().toUpperCase()));
                            empty = true;
                        }
                        Object value = rs.getObject(i + 1);
                        row.set(c.getColumnName(), value);
                        key.add(value);
                        empty = empty && value == null;
                    }
                    addOnce(result, seen, row, key, empty);
                }
            } finally {
                stmt.close();
            }
        } catch (SQLException e) {
            throw new DataAccessException(sql + " : " + e.getMessage(), e);
        }
        return result;
    }

    /** The whole table when row is null, else the rows equal to every value set in row. */
    public static DataObject get(String tableName, Row row) throws DataAccessException {
        StringBuilder where = new StringBuilder();
        List<Object> params = new ArrayList<Object>();
        if (row != null) {
            for (Map.Entry<String, Object> e : row.values.entrySet()) {
                where.append(where.length() == 0 ? " WHERE " : " AND ").append(e.getKey()).append(" = ?");
                params.add(e.getValue());
            }
        }
        return select(tableName, where.toString(), params);
    }

    public static DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        List<Object> params = new ArrayList<Object>();
        return select(tableName, " WHERE " + criteria.toSQL(params), params);
    }

    /** Inserts the rows added to the data object. */
    public static void add(DataObject dataObject) throws DataAccessException {
        WritableDataObject dobj = (WritableDataObject) dataObject;
        for (Row row : dobj.added) {
            insert(row);
        }
        dobj.added.clear();
    }

    /** Inserts the added rows and updates the updated ones by primary key. */
    public static void update(DataObject dataObject) throws DataAccessException {
        WritableDataObject dobj = (WritableDataObject) dataObject;
        add(dobj);
        for (Row row : dobj.updated) {
            TableDefinition def = definition(row.tableName);
            StringBuilder set = new StringBuilder();
            List<String> names = new ArrayList<String>();
            List<Object> params = new ArrayList<Object>();
            for (Map.Entry<String, Object> e : row.values.entrySet()) {
                if (!containsIgnoreCase(def.getPrimaryKey(), e.getKey())) {
                    set.append(set.length() == 0 ? "" : ", ").append(e.getKey()).append(" = ?");
                    names.add(e.getKey());
                    params.add(e.getValue());
                }
            }
            if (set.length() > 0) {
                String where = keyCondition(def, row, names, params);
                execute("UPDATE " + row.tableName + " SET " + set + where, names, params, def);
            }
        }
        dobj.updated.clear();
    }

    public static void delete(Criteria criteria) throws DataAccessException {
        List<Object> params = new ArrayList<Object>();
        String where = criteria.toSQL(params);
        execute("DELETE FROM " + criteria.getTableName() + " WHERE " + where, null, params, null);
    }

    /** Deletes by primary key, or by every value set in the row when the table has none. */
    public static void delete(String tableName, Row row) throws DataAccessException {
        TableDefinition def = definition(tableName);
        List<String> names = new ArrayList<String>();
        List<Object> params = new ArrayList<Object>();
        String where;
        if (def.getPrimaryKey().isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, Object> e : row.values.entrySet()) {
                sb.append(sb.length() == 0 ? " WHERE " : " AND ").append(e.getKey()).append(" = ?");
                names.add(e.getKey());
                params.add(e.getValue());
            }
            where = sb.toString();
        } else {
            where = keyCondition(def, row, names, params);
        }
        execute("DELETE FROM " + tableName + where, names, params, def);
    }

    private static void addOnce(WritableDataObject result, Set<List<Object>> seen, Row row, List<Object> key, boolean empty) {
        if (row != null && !empty && seen.add(key)) {
            result.rows.add(row);
        }
    }

    private static DataObject select(String tableName, String where, List<Object> params) throws DataAccessException {
        String sql = "SELECT * FROM " + tableName + where;
        WritableDataObject result = new WritableDataObject();
        try {
            PreparedStatement stmt = prepare(sql, null, params, null);
            try {
                ResultSet rs = stmt.executeQuery();
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    Row row = new Row(tableName);
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        row.set(md.getColumnLabel(i), rs.getObject(i));
                    }
                    result.rows.add(row);
                }
            } finally {
                stmt.close();
            }
        } catch (SQLException e) {
            throw new DataAccessException(sql + " : " + e.getMessage(), e);
        }
        return result;
    }

    private static void insert(Row row) throws DataAccessException {
        TableDefinition def = definition(row.tableName);
        List<String> names = new ArrayList<String>(row.values.keySet());
        List<Object> params = new ArrayList<Object>(row.values.values());
        String marks = String.join(", ", Collections.nCopies(names.size(), "?"));
        execute("INSERT INTO " + row.tableName + " (" + String.join(", ", names) + ") VALUES (" + marks + ")", names, params, def);
    }

    private static String keyCondition(TableDefinition def, Row row, List<String> names, List<Object> params) throws DataAccessException {
        if (def.getPrimaryKey().isEmpty()) {
            throw new DataAccessException("Table " + def.getTableName() + " has no primary key");
        }
        StringBuilder where = new StringBuilder();
        for (String key : def.getPrimaryKey()) {
            where.append(where.length() == 0 ? " WHERE " : " AND ").append(key).append(" = ?");
            names.add(key);
            params.add(row.get(key));
        }
        return where.toString();
    }

    private static TableDefinition definition(String tableName) throws DataAccessException {
        TableDefinition def = MetaDataUtil.getTableDefinitionByName(tableName);
        if (def == null) {
            throw new DataAccessException("No table " + tableName);
        }
        return def;
    }

    private static void execute(String sql, List<String> names, List<Object> params, TableDefinition def) throws DataAccessException {
        try {
            PreparedStatement stmt = prepare(sql, names, params, def);
            try {
                stmt.executeUpdate();
            } finally {
                stmt.close();
            }
        } catch (SQLException e) {
            throw new DataAccessException(sql + " : " + e.getMessage(), e);
        }
    }

    /** Binds the values in order, converted to the types of the named columns when a definition is given. */
    private static PreparedStatement prepare(String sql, List<String> names, List<Object> params, TableDefinition def) throws SQLException {
        PreparedStatement stmt = ConnectionPool.getInstance().getConnection().prepareStatement(sql);
        for (int i = 0; i < params.size(); i++) {
            int type = def == null ? Types.OTHER : def.getColumnType(names.get(i));
            Object value;
            try {
                value = convert(params.get(i), type);
            } catch (NumberFormatException e) {
                throw new SQLException("Not a number for " + names.get(i) + " : " + params.get(i));
            }
            if (value == null) {
                stmt.setNull(i + 1, type == Types.OTHER ? Types.NULL : type);
            } else {
                stmt.setObject(i + 1, value);
            }
        }
        return stmt;
    }

    private static Object convert(Object value, int type) {
        if (value == null) {
            return null;
        }
        switch (type) {
            case Types.BIGINT:
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return value instanceof Number ? value : Long.valueOf(value.toString().trim());
            case Types.NUMERIC:
            case Types.DECIMAL:
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return value instanceof Number ? value : new BigDecimal(value.toString().trim());
            case Types.BOOLEAN:
            case Types.BIT:
                return value instanceof Boolean ? value : Boolean.valueOf(value.toString().trim());
            case Types.VARCHAR:
            case Types.CHAR:
            case Types.LONGVARCHAR:
            case Types.NVARCHAR:
                return value.toString();
            default:
                return value;
        }
    }

    private static boolean containsIgnoreCase(List<String> names, String name) {
        for (String n : names) {
            if (n.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }
}
