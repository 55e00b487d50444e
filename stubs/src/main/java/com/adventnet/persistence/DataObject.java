// Stand-in for the host server's set of table rows (see WritableDataObject).
package com.adventnet.persistence;

import java.util.Iterator;

public interface DataObject {

    void addRow(Row row) throws DataAccessException;

    void updateRow(Row row) throws DataAccessException;

    /** The first row of the table, or null. */
    Row getRow(String tableName) throws DataAccessException;

    Iterator<Row> getRows(String tableName) throws DataAccessException;

    void append(DataObject other) throws DataAccessException;

    boolean isEmpty();
}
