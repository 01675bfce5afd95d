package com.adventnet.mspdesk.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.util.Map;

import org.json.JSONObject;

/**
 * A validator of the rules in v3-validations.properties: whether the record, as it would be after
 * the call, passes the rule.
 */
public interface MSPV3ValidatorInterface {
	boolean validate(JSONObject validationJSON, Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean) throws Exception;
}
