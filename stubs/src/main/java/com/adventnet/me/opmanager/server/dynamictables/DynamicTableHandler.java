// Stand-in for the host server's dynamic table helper: a copy of a table's definition under a new name.
package com.adventnet.me.opmanager.server.dynamictables;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.DataAccessException;

public class DynamicTableHandler {

    private static DynamicTableHandler instance = null;

    public static synchronized DynamicTableHandler getInstance() {
        if (instance == null) {
            instance = new DynamicTableHandler();
        }
        return instance;
    }

    public TableDefinition copyTableDefinition(String from, String to) throws DataAccessException {
        TableDefinition def = MetaDataUtil.getTableDefinitionByName(from);
        if (def == null) {
            throw new DataAccessException("No table " + from);
        }
        def.setTableName(to);
        return def;
    }
}
