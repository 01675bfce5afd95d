/*
 * Adds service-plan filtering to the SLA list view. When the request has a servicePlanId
 * parameter, the parent's query gets left joins through the SLA-to-plan mapping to the plan table,
 * and the plan name is added as a column. The rows are narrowed to that plan, and this filter is
 * ANDed with any criteria the parent query already has.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;

import java.util.logging.Level;
import java.util.logging.Logger;

public class MSPSLADefListViewController extends SLADefListViewController {
	
	private static Logger logger = Logger.getLogger(MSPSLADefListViewController.class.getName());

    public MSPSLADefListViewController() {
    }

    public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {

    	SelectQuery query = super.fetchAndCacheSelectQuery(viewCtx);
    	String servicePlanIdStr = viewCtx.getRequest().getParameter("servicePlanId");
    	if(servicePlanIdStr != null) {
    		// Adding new join
    		Join join1 = new Join("SLADefinition", "SLAServicePlanMapping", new String[]{"SLAID"}, new String[]{"SLAID"}, Join.LEFT_JOIN);
    		query.addJoin(join1);

    		Join join2 = new Join("SLAServicePlanMapping", "ServicePlan", new String[]{"SERVICEPLANID"}, new String[]{"SERVICEPLANID"}, Join.LEFT_JOIN);
    		query.addJoin(join2);
    	
    		query.addSelectColumn(Column.getColumn("ServicePlan", "SERVICEPLANNAME"));
    	
    		// The plan filter is combined with the parent's criteria rather than replacing them.
    		// For example, with an existing criterion C and servicePlanId=5, the query keeps C AND
    		// SERVICEPLANID = 5. The ID must be numeric for Long.valueOf to succeed.
    		Criteria crit = new Criteria(Column.getColumn("SLAServicePlanMapping", "SERVICEPLANID"), Long.valueOf(servicePlanIdStr), QueryConstants.EQUAL);	
    		Criteria parentCrit = query.getCriteria();
    		if(parentCrit != null) {
    			crit = parentCrit.and(crit);
    		}
    		query.setCriteria(crit);
    	}
    	
    	logger.log(Level.FINE, "Query in msp {0}", query);
    	
    	return query;
    	
    }

}
