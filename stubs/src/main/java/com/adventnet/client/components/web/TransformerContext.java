// Stand-in for the list-view framework of the web client: one cell of a list view while its column
// transformer renders it. The rendered attributes hold VALUE (the HTML shown) and ACTUAL_VALUE (the
// raw value); the associated property values are the other values of the same result row.
package com.adventnet.client.components.web;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.Map;

public class TransformerContext {
    private final String propertyName;
    private final DataObject columnConfiguration;
    private final Map<String, Object> rowValues;
    private final HashMap renderedAttributes = new HashMap();

    public TransformerContext(String propertyName, DataObject columnConfiguration, Map<String, Object> rowValues) {
        this.propertyName = propertyName;
        this.columnConfiguration = columnConfiguration;
        this.rowValues = rowValues;
    }

    public String getPropertyName() {
        return propertyName;
    }

    /** The column's ACColumnConfiguration row, in a DataObject. */
    public DataObject getColumnConfiguration() {
        return columnConfiguration;
    }

    public Row getColumnConfigRow() {
        return columnConfiguration.getFirstRow("ACColumnConfiguration");
    }

    public HashMap getRenderedAttributes() {
        return renderedAttributes;
    }

    /** The cell's own value. */
    public Object getPropertyValue() {
        return rowValues.get(propertyName.toUpperCase());
    }

    /** Another value of the cell's result row, by its column name or alias. */
    public Object getAssociatedPropertyValue(String name) {
        return rowValues.get(name.toUpperCase());
    }
}
