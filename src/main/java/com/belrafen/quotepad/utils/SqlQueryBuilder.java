/*
 * Assembles a SELECT statement from separate clauses, rebuilding the full string after every
 * change so getSql reflects each call made so far. Clauses are joined in a fixed order, SELECT,
 * FROM, WHERE, GROUP BY, ORDER BY, LIMIT then OFFSET, whatever order the setters ran in. Columns
 * {"id", "name"} with table "t" give "SELECT id, name FROM t", and null columns give "SELECT *
 * FROM t".
 */
package com.belrafen.quotepad.utils;

public class SqlQueryBuilder {

    private String sql = "";
    private String select = "SELECT";
    private String from = " FROM ";
    private String where = "";
    private String groupBy = "";
    private String orderBy = "";
    private String limit = "";

    public SqlQueryBuilder(String[] columns, String table) {
        if (columns == null) {
            select += " *";
        } else {
            for (int i = 0; i < columns.length; i++) {
                if (i > 0) {
                    select += ",";
                }
                select += " " + columns[i];
            }
        }
        from += table;
        buildSql();
    }

    /**
     * Each non-empty group is parenthesized and joined by AND: "a=1" then "b=2 OR c=3" gives "
     * WHERE (a=1) AND (b=2 OR c=3)"; an empty string is ignored.
     */
    public void addWhere(String group) {
        if (!group.isEmpty()) {
            if (where.isEmpty()) {
                where = " WHERE (";
            } else {
                where += " AND (";
            }
            where += group + ")";
        }
        buildSql();
    }

    /**
     * Only the first call takes effect, as with setOrderBy and setLimit; later calls leave the
     * clause unchanged.
     */
    public void setGroupBy(String column) {
        if (groupBy.isEmpty()) {
            groupBy = " GROUP BY " + column;
        }
        buildSql();
    }

    public void setOrderBy(String column) {
        if (orderBy.isEmpty()) {
            orderBy = " ORDER BY " + column;
        }
        buildSql();
    }

    /**
     * Has effect only after setLimit, since OFFSET is appended to the LIMIT clause; each further
     * call appends another OFFSET.
     */
    public void setOffset(int offset) {
        if (!limit.isEmpty()) {
            limit += " OFFSET " + offset;
        }
        buildSql();
    }

    private void buildSql() {
        sql = select
                + from
                + where
                + groupBy
                + orderBy
                + limit;
    }

    public void setLimit(int numRows) {
        if (limit.isEmpty()) {
            limit = " LIMIT " + numRows;
        }
        buildSql();
    }

    public String getSql() {
        return sql;
    }
}
