/*
 * Builds the XML the relationship map page starts with: one ci element for the CI, holding one
 * relationship element per CIRelationships row of that CI, with the related CI's id and display
 * name. All text goes through escape before it is placed in an attribute.
 */
package com.adventnet.servicedesk.cmdb.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

/**
 * The relationship map of a CI as XML.
 */
public class CMDBXmlUtil {
	/**
	 * Created eagerly and never changed, so getInstance always returns this one instance.
	 */
	private static final CMDBXmlUtil UTIL = new CMDBXmlUtil();

	private CMDBXmlUtil() {
	}

	public static CMDBXmlUtil getInstance() {
		return UTIL;
	}

	/** Puts the map the page starts with on the request (initialMapData): the CI and the CIs related to it. */
	public void setInitialMapData(HttpServletRequest request, Long ciId) throws Exception {
		StringBuilder xml = new StringBuilder("<ci id=\"").append(ciId).append("\" name=\"")
				.append(escape(CMDBUtil.getInstance().getCINameToDisplay(ciId))).append("\">");
		// A null text asks getRelationshipDO for relationships of every text.
		DataObject relationships = CMDBUtil.getInstance().getRelationshipDO(ciId, null);
		for (Iterator rows = relationships.getRows("CIRelationships"); rows.hasNext();) {
			Row relationship = (Row) rows.next();
			xml.append("<relationship text=\"").append(escape((String) relationship.get("RELATIONSHIPTEXT"))).append("\" ciid=\"")
					.append(relationship.get("CIID2")).append("\" name=\"")
					.append(escape(CMDBUtil.getInstance().getCINameToDisplay((Long) relationship.get("CIID2")))).append("\"/>");
		}
		request.setAttribute("initialMapData", xml.append("</ci>").toString());
	}

	/**
	 * A null value becomes an empty attribute. The ampersand is replaced first so the entities
	 * added by the later replacements are not escaped again; "a<b" becomes "a&lt;b".
	 */
	private static String escape(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
