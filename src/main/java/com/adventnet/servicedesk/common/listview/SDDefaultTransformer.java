package com.adventnet.servicedesk.common.listview;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;

/**
 * The help desk's cell rendering: the runner's escaped VALUE and raw ACTUAL_VALUE, plus
 * TRIMMED_VALUE, the raw text cut to what a cell shows.
 */
public class SDDefaultTransformer extends DefaultTransformer {
	public static final int CELL_LENGTH = 50;

	public void renderCell(TransformerContext tableContext) throws Exception {
		super.renderCell(tableContext);
		String text = (String) tableContext.getRenderedAttributes().get("ACTUAL_VALUE");
		tableContext.getRenderedAttributes().put("TRIMMED_VALUE", text.length() > CELL_LENGTH ? text.substring(0, CELL_LENGTH) + "..." : text);
	}
}
