// Stand-in for the list-view framework of the web client: the column transformer that renders a
// cell's value as HTML-escaped text. Views name a subclass to render their own columns.
package com.adventnet.client.components.table.web;

import com.adventnet.client.components.web.TransformerContext;

public class DefaultTransformer {
    public void renderCell(TransformerContext tableContext) throws Exception {
        Object value = tableContext.getPropertyValue();
        String text = value == null ? "" : value.toString();
        tableContext.getRenderedAttributes().put("ACTUAL_VALUE", text);
        tableContext.getRenderedAttributes().put("VALUE", text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"));
    }

    /** Whether the column is shown at all. */
    protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {
        return true;
    }

    /** Lets the runner ask the protected check. */
    public boolean isColumnRendererable(TransformerContext tableContext) throws Exception {
        return checkIfColumnRendererable(tableContext);
    }
}
