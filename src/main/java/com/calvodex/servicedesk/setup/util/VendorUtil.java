package com.calvodex.servicedesk.setup.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.form.VendorDefForm;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * Vendors: organizations (SDOrganization) with a VendorDefinition row.
 */
public class VendorUtil {

	protected VendorUtil() throws Exception {
	}

	/** The MSP edition's vendor utility. */
	public static VendorUtil getInstance() throws Exception {
		return MSPVendorUtil.getInstance();
	}

	/** Adds the vendor of the form; returns the added rows. */
	public DataObject addVendorInfo(ActionForm form) throws Exception {
		DataObject vendor = ResourcesUtil.getInstance().constructDataObject();
		Row organization = new Row("SDOrganization");
		organization.set("NAME", ((VendorDefForm) form).getOrganizationName());
		Row definition = new Row("VendorDefinition");
		definition.set("VENDORID", organization.get("ORG_ID"));
		vendor.addRow(organization);
		vendor.addRow(definition);
		return ResourcesUtil.getInstance().add(vendor);
	}
}
