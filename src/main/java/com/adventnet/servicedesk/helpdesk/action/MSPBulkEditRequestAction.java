/*
 * Bulk request edit action for the MSP edition that adds no behaviour of its own. The constructor
 * and execute both defer directly to BulkEditRequestAction, so any change in handling must be made
 * there or added here.
 */
package com.adventnet.servicedesk.helpdesk.action;

import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MSPBulkEditRequestAction extends BulkEditRequestAction
{
	private Logger logger = Logger.getLogger(MSPBulkEditRequestAction.class.getName());
	public MSPBulkEditRequestAction() throws Exception
	{
		super();
	}

	public ActionForward execute(ActionMapping map,ActionForm form,HttpServletRequest req,HttpServletResponse res)
		throws Exception
		{
			return super.execute(map,form,req,res);
		}
}
