package com.adventnet.servicedesk.helpdesk.workorder.action;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.HashMap;

/**
 * Cells of the request list: the subject links to the request, the status shows its text in a span
 * whose class names the status as TRIMMED_VALUE holds it. A cell already rendered is not rendered again.
 */
public class WorkOrderColumnTransformer extends SDDefaultTransformer {
	public void renderCell(TransformerContext tableContext) throws Exception {
		HashMap attributes = tableContext.getRenderedAttributes();
		if (!attributes.containsKey("ACTUAL_VALUE")) {
			super.renderCell(tableContext);
		}
		String propName = tableContext.getPropertyName();
		XSSEncoder encoder = XSSEncoder.getInstance();
		if ("Status".equals(propName) || "STATUSNAME".equals(propName)) {
			Object text = tableContext.getPropertyValue();
			attributes.put("VALUE", "<span class=\"status-" + encoder.encodeHTML(String.valueOf(attributes.get("TRIMMED_VALUE")).replace(' ', '_')) + "\">"
					+ encoder.encodeHTML(text == null ? "" : text.toString()) + "</span>");
		} else if ("Subject".equals(propName) || "TITLE".equals(propName)) {
			attributes.put("VALUE", "<a href=\"WorkOrder.do?woMode=viewWO&amp;woID=" + tableContext.getAssociatedPropertyValue("WORKORDERID") + "\">"
					+ encoder.encodeHTML((String) attributes.get("TRIMMED_VALUE")) + "</a>");
		}
	}
}
