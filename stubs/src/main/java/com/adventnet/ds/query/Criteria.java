// Stand-in for the query framework of the persistence layer: a condition on a column, or two
// conditions joined by AND or OR. It becomes a SQL WHERE clause, and is also matched in memory
// against the rows of a DataObject.
package com.adventnet.ds.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

public class Criteria {
    private Column column;
    private Object value;
    private int comparator;
    private boolean caseSensitive = true;
    private Criteria left;
    private Criteria right;
    private String operator;

    public Criteria(Column column, Object value, int comparator) {
        this(column, value, comparator, true);
    }

    public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
        this.caseSensitive = caseSensitive;
    }

    private Criteria(Criteria left, String operator, Criteria right) {
        this.left = left;
        this.operator = operator;
        this.right = right;
    }

    public Criteria and(Criteria criteria) {
        return criteria == null ? this : new Criteria(this, "AND", criteria);
    }

    public Criteria or(Criteria criteria) {
        return criteria == null ? this : new Criteria(this, "OR", criteria);
    }

    public Column getColumn() {
        return column;
    }

    public Object getValue() {
        return value;
    }

    public int getComparator() {
        return comparator;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    /** AND or OR for a joined criteria, null for a condition on a column. */
    public String getOperator() {
        return operator;
    }

    public Criteria getLeftCriteria() {
        return left;
    }

    public Criteria getRightCriteria() {
        return right;
    }

    /** The values of an IN or NOT IN criteria: an array, a collection, or one value. */
    public static List<Object> valueList(Object value) {
        List<Object> values = new ArrayList<Object>();
        if (value instanceof Collection) {
            values.addAll((Collection) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                values.add(Array.get(value, i));
            }
        } else {
            values.add(value);
        }
        return values;
    }

    /** Matches the criteria with the column values that the resolver gives. */
    public boolean matches(Function<Column, Object> resolver) {
        if (operator != null) {
            boolean first = left.matches(resolver);
            return "AND".equals(operator) ? first && right.matches(resolver) : first || right.matches(resolver);
        }
        Object actual = resolver.apply(column);
        Object expected = value instanceof Column && !(value instanceof DerivedColumn) ? resolver.apply((Column) value) : value;
        switch (comparator) {
            case QueryConstants.EQUAL:
                return expected == null ? actual == null : actual != null && compare(actual, expected) == 0;
            case QueryConstants.NOT_EQUAL:
                return expected == null ? actual != null : actual != null && compare(actual, expected) != 0;
            case QueryConstants.LIKE:
            case QueryConstants.NOT_LIKE:
                boolean like = actual != null && likePattern(String.valueOf(expected)).matcher(String.valueOf(actual)).matches();
                return comparator == QueryConstants.LIKE ? like : actual != null && !like;
            case QueryConstants.CONTAINS:
                return actual != null && likePattern("*" + expected + "*").matcher(String.valueOf(actual)).matches();
            case QueryConstants.GREATER_THAN:
                return actual != null && compare(actual, expected) > 0;
            case QueryConstants.GREATER_EQUAL:
                return actual != null && compare(actual, expected) >= 0;
            case QueryConstants.LESS_THAN:
                return actual != null && compare(actual, expected) < 0;
            case QueryConstants.LESS_EQUAL:
                return actual != null && compare(actual, expected) <= 0;
            case QueryConstants.IN:
            case QueryConstants.NOT_IN:
                boolean found = false;
                for (Object one : valueList(expected)) {
                    found |= actual != null && one != null && compare(actual, one) == 0;
                }
                return comparator == QueryConstants.IN ? found : actual != null && !found;
            default:
                throw new IllegalArgumentException("Unknown comparator " + comparator);
        }
    }

    private Pattern likePattern(String pattern) {
        StringBuilder regex = new StringBuilder();
        for (String part : pattern.split("\\*", -1)) {
            if (regex.length() > 0) {
                regex.append(".*");
            }
            regex.append(Pattern.quote(part));
        }
        return Pattern.compile(regex.toString(), caseSensitive ? Pattern.DOTALL : Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    }

    private int compare(Object actual, Object expected) {
        if (actual instanceof Number || expected instanceof Number) {
            try {
                return new BigDecimal(actual.toString().trim()).compareTo(new BigDecimal(expected.toString().trim()));
            } catch (NumberFormatException e) {
                return actual.toString().compareTo(expected.toString());
            }
        }
        if (actual instanceof Boolean || expected instanceof Boolean) {
            return Boolean.valueOf(actual.toString()).compareTo(Boolean.valueOf(expected.toString()));
        }
        if (actual instanceof Comparable && actual.getClass().isInstance(expected) && !(actual instanceof String)) {
            return ((Comparable) actual).compareTo(expected);
        }
        return caseSensitive ? actual.toString().compareTo(expected.toString()) : actual.toString().compareToIgnoreCase(expected.toString());
    }

    public String toString() {
        if (operator != null) {
            return "(" + left + " " + operator + " " + right + ")";
        }
        return "(" + column + " " + comparator + " " + (value != null && value.getClass().isArray() ? valueList(value) : value) + ")";
    }
}
