// Stand-in for the host server's select query (see SelectQueryImpl).
package com.adventnet.ds.query;

public interface SelectQuery {

    void addSelectColumn(Column column);

    void addJoin(Join join);

    void addSortColumn(SortColumn sortColumn);

    void setCriteria(Criteria criteria);
}
