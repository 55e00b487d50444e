// Stand-in for the host server's query condition: column comparator value, combined with and/or.
package com.adventnet.ds.query;

import java.util.List;

public class Criteria {

    private final Column column;
    private final Object value;
    private final int comparator;
    private final Criteria left;
    private final String operator;
    private final Criteria right;

    public Criteria(Column column, Object value, int comparator) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
        this.left = null;
        this.operator = null;
        this.right = null;
    }

    private Criteria(Criteria left, String operator, Criteria right) {
        this.column = null;
        this.value = null;
        this.comparator = -1;
        this.left = left;
        this.operator = operator;
        this.right = right;
    }

    public Criteria and(Criteria other) {
        return new Criteria(this, "AND", other);
    }

    public Criteria or(Criteria other) {
        return new Criteria(this, "OR", other);
    }

    /** The WHERE text with ? for each value; the values are appended to params in order. */
    public String toSQL(List<Object> params) {
        if (operator != null) {
            return "(" + left.toSQL(params) + " " + operator + " " + right.toSQL(params) + ")";
        }
        params.add(value);
        return column + " " + sign() + " ?";
    }

    /** The table (or alias) of the first column in the condition. */
    public String getTableName() {
        return operator != null ? left.getTableName() : column.getTableAlias();
    }

    /**
     * Only the EQUAL, LESS_THAN and GREATER_THAN comparators are handled in this stub, and any
     * other throws IllegalArgumentException, unlike the host server's Criteria, which also accepts
     * comparators such as NOT_EQUAL.
     */
    private String sign() {
        switch (comparator) {
            case QueryConstants.EQUAL:
                return "=";
            case QueryConstants.LESS_THAN:
                return "<";
            case QueryConstants.GREATER_THAN:
                return ">";
            default:
                throw new IllegalArgumentException("Unknown comparator " + comparator);
        }
    }

    public String toString() {
        if (operator != null) {
            return "(" + left + " " + operator + " " + right + ")";
        }
        return column + " " + sign() + " " + value;
    }
}
