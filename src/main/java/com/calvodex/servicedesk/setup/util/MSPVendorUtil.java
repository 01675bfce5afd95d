/*
 * Singleton VendorUtil variant that refuses to add a vendor whose organization name is already
 * used by an existing vendor. It looks up SDOrganization rows joined to VendorDefinition by that
 * name. Any match raises a DataAccessException with error code 1001; otherwise it delegates to the
 * inherited add.
 */
package com.calvodex.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.setup.form.VendorDefForm;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.mvc.ActionForm;

import java.util.logging.Logger;

/**
 * It is used to handle some vendor-related tasks.
 */
public class MSPVendorUtil extends VendorUtil {
	private static Logger logger = Logger.getLogger(MSPVendorUtil.class.getName());
	private static MSPVendorUtil util = null;

	public static synchronized MSPVendorUtil getInstance() throws Exception {
		if (util == null) {
			util = new MSPVendorUtil();
		}
		return util;
	}

	private MSPVendorUtil() throws Exception{

	}

	@Override
	public DataObject addVendorInfo(ActionForm form)
			throws Exception {
		//to ensure unique vendor name 
		VendorDefForm vendorForm = (VendorDefForm) form;
		String organizationName = vendorForm.getOrganizationName();
		SelectQuery query = new SelectQueryImpl(Table.getTable("SDOrganization"));
		// The inner join limits matches to organizations that are vendors, so a same-named
		// organization with no vendor row does not block the add.
		query.addJoin(new Join("SDOrganization","VendorDefinition",new String[]{"ORG_ID"},new String[]{"VENDORID"},Join.INNER_JOIN)); 
		query.setCriteria(new Criteria(Column.getColumn("SDOrganization","NAME"),organizationName,QueryConstants.EQUAL,false)); 
		query.addSelectColumn(Column.getColumn("VendorDefinition","*"));
		query.addSelectColumn(Column.getColumn("SDOrganization","*"));
		DataObject dObj = DataAccessUtil.getInstance().get(query);
		if(!dObj.isEmpty() && dObj.containsTable("SDOrganization")){
			// The anonymous subclass only overrides getErrorCode, so callers can tell this
			// duplicate-name case apart by the code 1001.
			throw new DataAccessException()
			{
				@Override
				public int getErrorCode()
				{
					return 1001;
				}

			};
		}
		
		return super.addVendorInfo(form);
	}

}
