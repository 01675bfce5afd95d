/*
 * Extends the SLA definition action so that, when SLAs are tied to service plans, each SLA keeps
 * its SLAServicePlanMapping rows. On add and on update, the service plans chosen in the form
 * become one mapping row each. Update first deletes the SLA's existing rows, so the stored set
 * always matches the form. When an SLA is loaded, its plan IDs are put in the request, and the SLA
 * query left-joins the mapping table.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.form.MSPSLADefForm;
import com.adventnet.servicedesk.setup.form.SLADefForm;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.ArrayList;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MSPSLADefAction extends SLADefAction {

    public MSPSLADefAction() throws Exception {
		
	}

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        return super.execute(mapping, form, request, response);
    }

    /**
     * On update, saving is refused when no service plan was chosen. The old mapping rows for this
     * SLA are removed before the new ones are added, so a plan that is kept is not mapped twice.
     * Nothing changes when SLA-by-service-plan is disabled.
     */
    protected DataObject getModifiedDOForUpdate(SLADefForm slaDefForm,DataObject slaDO)throws Exception
    {
        if(MSPDeskUtil.getInstance().isSLAbyServicePlanEnabled()){
            MSPSLADefForm mspf = (MSPSLADefForm) slaDefForm;
            String[] spId = mspf.getServicePlanList();
            if(spId==null){
                throw new Exception("ServicePlan is mandatory for SLA..");
            }
            if(slaDO.containsTable("SLAServicePlanMapping")){

                Row slaRow = slaDO.getFirstRow("SLADefinition");
                Long slaId = (Long)slaRow.get("SLAID");
                Criteria crit = new Criteria(Column.getColumn("SLAServicePlanMapping","SLAID"), slaId, QueryConstants.EQUAL);
                slaDO.deleteRows("SLAServicePlanMapping", crit);
                slaDO = addSLAServicePlanMapping(spId,slaDO);
            } else {
                slaDO = addSLAServicePlanMapping(spId,slaDO);
            }
        }

        return slaDO;
    }

    /**
     * For a new SLA the DataObject has no mapping rows yet, so the chosen plans are added
     * directly. Saving is refused when none were chosen.
     */
    protected DataObject getModifiedDOForAdd(SLADefForm slaDefForm,DataObject slaDO)throws Exception
    {
        if(MSPDeskUtil.getInstance().isSLAbyServicePlanEnabled()){
            MSPSLADefForm mspf = (MSPSLADefForm) slaDefForm;
            String[] spId = mspf.getServicePlanList();
            if(spId==null){
                throw new Exception("ServicePlan is mandatory for SLA..");
            }
            slaDO = addSLAServicePlanMapping(spId,slaDO);
        }

        return slaDO;
    }

    /**
     * Adds one SLAServicePlanMapping row per plan ID string. Each row takes its SLAID from the
     * first SLADefinition row. For example {"4", "9"} adds two rows, one for plan 4 and one for
     * plan 9. A non-numeric ID throws NumberFormatException.
     */
    private DataObject addSLAServicePlanMapping(String[] spIdstr,DataObject slaDO)throws Exception{

        if(spIdstr!=null){
            Long spId = null;
            Row slaRow = slaDO.getFirstRow("SLADefinition");
            Row  spRow =null;
            for (String spIdStr : spIdstr) {
                spId =  new Long(spIdStr);
                spRow = new Row("SLAServicePlanMapping");
                spRow.set("SLAID",slaRow.get("SLAID"));
                spRow.set("SERVICEPLANID",spId);
                slaDO.addRow(spRow);

            }
        }
        return slaDO;
    }

    /**
     * Publishes the SLA's plan IDs as the "servicePlanList" request attribute before the parent
     * fills the form. When the SLA has no mapping rows, the attribute is not set.
     */
    protected boolean setSLADefFormValues(Long slaID,SLADefForm f, HttpServletRequest request)throws Exception
    {
        ArrayList<Long> spIds = getServicePlanList(slaID);
        if(spIds!=null){
            request.setAttribute("servicePlanList",spIds);
        }
        return super.setSLADefFormValues(slaID, f, request);
        
    }

    /**
     * Returns the service plan IDs mapped to the SLA. It returns null, not an empty list, when the
     * query result has no mapping table, which is what setSLADefFormValues checks.
     */
    protected ArrayList getServicePlanList(Long slaID)throws Exception{
        ArrayList<Long> spIds = new ArrayList<Long>();
        SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("SLAServicePlanMapping"));
        Criteria criteria = new Criteria(Column.getColumn("SLAServicePlanMapping", "SLAID"), slaID, QueryConstants.EQUAL);
        sqi.addSelectColumn(Column.getColumn("SLAServicePlanMapping", "*"));
        sqi.setCriteria(criteria);
        DataObject slaDO = this.rUtil.get(sqi);
        if(slaDO.containsTable("SLAServicePlanMapping")){
           Iterator mappingRows = slaDO.getRows("SLAServicePlanMapping");
           Row spRow= null;
           Long spid = null;
           while(mappingRows.hasNext())
           {
                spRow = (Row) mappingRows.next();
                spid = (Long) spRow.get("SERVICEPLANID");
                spIds.add(spid);
           }
           return spIds;
        }
        return null;
    }

    /**
     * A left join keeps SLAs that have no service plan in the result, while also returning their
     * mapping columns when they exist.
     */
    protected SelectQueryImpl createSLASelectQuery(Long slaID){
        SelectQueryImpl sqi = super.createSLASelectQuery(slaID);
        String[] joinCol1 = {"SLAID"};
        String[] joinCol2 = {"SLAID"};
        Join join = new Join("SLADefinition", "SLAServicePlanMapping", joinCol1, joinCol2, Join.LEFT_JOIN);
        sqi.addJoin(join);
        sqi.addSelectColumn(Column.getColumn("SLAServicePlanMapping", "*"));
        return sqi;
    }
}
