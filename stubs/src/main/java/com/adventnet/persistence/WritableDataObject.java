// Stand-in for the host server's data object: rows of any tables (names ignore case); rows added
// or updated here are written by DataAccess.add / DataAccess.update. Serializable to go to a probe.
package com.adventnet.persistence;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps every row in one list and separately tracks rows added or updated; getRow and getRows
 * filter by table name ignoring case, and append copies only the rows.
 */
public class WritableDataObject implements DataObject, Serializable {

    private static final long serialVersionUID = 1L;

    final List<Row> rows = new ArrayList<Row>();
    final List<Row> added = new ArrayList<Row>();
    final List<Row> updated = new ArrayList<Row>();

    public WritableDataObject() {
    }

    public void addRow(Row row) {
        rows.add(row);
        added.add(row);
    }

    public void updateRow(Row row) {
        if (!rows.contains(row)) {
            rows.add(row);
        }
        if (!added.contains(row) && !updated.contains(row)) {
            updated.add(row);
        }
    }

    public Row getRow(String tableName) {
        Iterator<Row> it = getRows(tableName);
        return it.hasNext() ? it.next() : null;
    }

    public Iterator<Row> getRows(String tableName) {
        List<Row> result = new ArrayList<Row>();
        for (Row row : rows) {
            if (row.tableName.equalsIgnoreCase(tableName)) {
                result.add(row);
            }
        }
        return result.iterator();
    }

    public void append(DataObject other) {
        if (other != null) {
            rows.addAll(((WritableDataObject) other).rows);
        }
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    public String toString() {
        return "DataObject" + rows;
    }
}
