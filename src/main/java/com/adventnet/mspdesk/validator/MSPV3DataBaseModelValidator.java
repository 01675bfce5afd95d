/*
 * Checks that records linked to a bean's chosen ids hold only allowed values, using one select.
 * validate reads ids from the bean field named in the rule and resolves the allowed target values.
 * It then builds a select on the rule's base table, joins down its chain of child tables and looks
 * for any row whose last table's criteria column is outside the allowed set. A found row fails the
 * check; no row, or no ids or targets to compare, passes it. Because validate is final, subclasses
 * adjust it only through the protected getBaseColumnValues and getCustomCriteria.
 */
package com.adventnet.mspdesk.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.validator.util.MSPV3ValidationFWUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPV3DataBaseModelValidator implements MSPV3ValidatorInterface {
    private static Logger logger = Logger.getLogger(MSPV3DataBaseModelValidator.class.getName());
    
    /**
     * Turns a bean value into a list of ids. An array yields the "id" of each element in order,
     * and any other value is cast to a JSONObject and yields its single "id". For example
     * [{"id":5},{"id":7}] gives [5, 7]. A missing or JSON null value gives an empty list, which
     * validate treats as nothing to check.
     */
    protected ArrayList<Long> getBaseColumnValues(Object baseColumnInputJSON) throws Exception{
        ArrayList<Long> baseColumnValues = new ArrayList();
        if(baseColumnInputJSON!=null && !JSONObject.NULL.equals(baseColumnInputJSON)) {
            if(baseColumnInputJSON.getClass().isInstance(new JSONArray())){
                int arrayLen = ((JSONArray)baseColumnInputJSON).length();
                for(int itr = 0; itr < arrayLen; itr++){
                    baseColumnValues.add(((JSONArray)baseColumnInputJSON).getJSONObject(itr).getLong("id"));
                }
            }else{
                baseColumnValues.add(((JSONObject)baseColumnInputJSON).getLong("id"));
            }
        }
        return baseColumnValues;
    }
    
    @Override
    public final boolean validate(JSONObject validationJSON, Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean) throws Exception{
        String baseField = validationJSON.optString("field");
        ArrayList<Long> baseColumnValues = getBaseColumnValues(currentBean.opt(baseField));
        logger.log(Level.FINE, "baseColumnValues = {0}", baseColumnValues.toString());
        if(baseColumnValues.isEmpty()){
            return true;//no-need to check and proceed as base column not provided to check against.
        }
        
        JSONArray targetColumnJsonArrValues = MSPV3ValidationFWUtil.getInstance().getTargetColumnValues(validationJSON);
        logger.log(Level.FINE, "targetColumnJsonArrValues= {0}", targetColumnJsonArrValues);
        
        // Each target entry must be a String, or the cast below throws. Each is resolved against
        // the current bean, and entries that resolve to null are dropped, so a rule whose targets
        // all resolve to null passes.
        Iterator iterator = targetColumnJsonArrValues.iterator();
        ArrayList<Long> targetColumnValues = new ArrayList();
        while (iterator.hasNext()) {
            String targetColumnValueStr = (String) iterator.next();
            Long targetColumnValue = MSPV3ValidationFWUtil.getInstance().getTargetValueWithPlaceholder(targetColumnValueStr, currentBean);
            if(targetColumnValue != null){
                targetColumnValues.add(targetColumnValue);
            }
        }
        logger.log(Level.FINE, "targetColumnValues = {0}", targetColumnValues.toString());
        if(targetColumnValues.isEmpty()){
            return true;//no-need to check and proceed as target column not provided to check against.
        }
            
        JSONObject validatorJSON = validationJSON.getJSONObject("validator");
                                
        JSONObject baseTableJSON = validatorJSON.optJSONObject("base_table");
        // The alias defaults to the table name, and every column reference below uses the alias,
        // so joins and criteria line up whether or not the rule gives one.
        String baseTable = baseTableJSON.getString("name"); String baseTableAlias= baseTableJSON.optString("alias", baseTable);        
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(baseTable, baseTableAlias));
        sql.addSelectColumn(Column.getColumn(baseTableAlias, "*"));
        
        String baseColumnName= baseTableJSON.getString("field_column");
        Column baseColumn = Column.getColumn(baseTableAlias,baseColumnName);
        // Restricts the query to base rows whose field column matches one of the ids taken from
        // the bean.
        Criteria cri1 = new Criteria(baseColumn, baseColumnValues.toArray(),QueryConstants.IN);

        // Walks the chain of child objects. Each step joins the previous table, by its alias, to
        // the child on the child's join_columns (base side first) and adds the child's columns to
        // the select. When the loop ends, childTableJSON is the last node, or the base table
        // itself if it has no child, and that node must carry criteria_column.
        JSONObject childTableJSON = baseTableJSON;
        while ( childTableJSON.optJSONObject("child")!=null ) {
            String tempBaseTableName = childTableJSON.getString("name"); String tempBaseTableAlias= childTableJSON.optString("alias", tempBaseTableName);

            childTableJSON = childTableJSON.getJSONObject("child");
            
            String childTableName = childTableJSON.getString("name"); String childTableAlias= childTableJSON.optString("alias", childTableName);
            
            JSONObject joinColumns = childTableJSON.getJSONObject("join_columns"); 
            String joinTypeStr = childTableJSON.getString("join_type");
            // Only a join_type of LEFT_JOIN, in any case, gives a left join; any other value gives
            // an inner join, and a missing join_type throws from getString.
            int joinType = "LEFT_JOIN".equalsIgnoreCase(joinTypeStr)? Join.LEFT_JOIN: Join.INNER_JOIN;
            Join joinTableCriteria = new Join(tempBaseTableName, childTableName, new String[]{joinColumns.getString("base")}, new String[]{joinColumns.getString("child")}, tempBaseTableAlias, childTableAlias, joinType);
            sql.addJoin(joinTableCriteria);
            sql.addSelectColumn(Column.getColumn(childTableAlias, "*"));
        }
        
        String targetTableAlias =  childTableJSON.optString("alias", childTableJSON.getString("name"));
        
        String targetColumnName= childTableJSON.getString("criteria_column");
        Column targetColumn = Column.getColumn(targetTableAlias, targetColumnName);
        // Matches linked rows whose value is not allowed. For example, with ids [5] and targets
        // [10, 11], a row joined to base id 5 whose criteria column holds 12 is found and validate
        // returns false; if the rows hold only 10 or 11 it returns true.
        Criteria cri2 = new Criteria(targetColumn, targetColumnValues.toArray(), QueryConstants.NOT_IN);
        
        // A non-null custom criterion is ANDed with the NOT IN clause, so it can only narrow which
        // rows count as a conflict.
        Criteria custCrit= getCustomCriteria(baseColumn, currentBean, targetColumnValues);//can be over-ridden
        if(custCrit != null ){
            cri2 = custCrit.and(cri2);
        }
        
        sql.setCriteria(cri1.and(cri2));
        
        DataObject dataObject = DataAccessUtil.getInstance().get(sql);
        if(dataObject.isEmpty()){
            return true;//Perfect modification. No other map
        }
        return false;
    }
    
    /**
     * The default hook adds no extra condition; an overriding class gets the base column, the bean
     * and the resolved targets to build one.
     */
    protected Criteria getCustomCriteria(Column baseColumn, EntityBeanObject currentBean, ArrayList<Long> targetColumnValues) throws Exception{
        return null;
    }
    
}
