// Stand-in for xUtils 2 (com.lidroid.xutils), which no registry serves: one "column op ?" condition,
// its value kept apart to be bound as a parameter.
package com.lidroid.xutils.db.sqlite;

public class WhereBuilder {

    private final String column;
    private final String op;
    private final Object value;

    private WhereBuilder(String column, String op, Object value) {
        this.column = column;
        this.op = op;
        this.value = value;
    }

    public static WhereBuilder b(String column, String op, Object value) {
        return new WhereBuilder(column, op, value);
    }

    /** The condition, with a ? where the value goes. */
    public String getCondition() {
        return column + " " + op + " ?";
    }

    public Object getValue() {
        return value;
    }
}
