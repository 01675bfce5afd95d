package com.adventnet.mspdesk.validator.util;

import com.adventnet.mspdesk.validator.MSPV3ValidatorInterface;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The validation rules of the v3 API, configured in v3-validations.properties as
 * "<entity>.<rule> = JSON": the operations it runs on, the field it checks, the message key of a
 * refusal, its target values and its validator ({"class", settings of the class}).
 */
public class MSPV3ValidationFWUtil {
	private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([\\w.]+)\\}");
	private static final MSPV3ValidationFWUtil UTIL = new MSPV3ValidationFWUtil();
	private final Properties rules = new Properties();
	private final Map<String, MSPV3ValidatorInterface> validators = new ConcurrentHashMap<String, MSPV3ValidatorInterface>();

	private MSPV3ValidationFWUtil() {
		try (InputStream in = MSPV3ValidationFWUtil.class.getResourceAsStream("/v3-validations.properties")) {
			rules.load(in);
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read v3-validations.properties", e);
		}
	}

	public static MSPV3ValidationFWUtil getInstance() {
		return UTIL;
	}

	/** Runs the rules of the call's entity and operation on the record; refuses the call at the first that fails. */
	public void validate(APIRequest apiRequest, EntityBeanObject currentBean, Map<String, FieldDiff> diff) throws Exception {
		for (String name : new TreeSet<String>(rules.stringPropertyNames())) {
			if (!name.startsWith(apiRequest.entity.getName() + ".")) {
				continue;
			}
			JSONObject rule = new JSONObject(rules.getProperty(name));
			if (!rule.getJSONArray("operations").toList().contains(apiRequest.operation.name().toLowerCase())) {
				continue;
			}
			if (!validator(rule.getJSONObject("validator").getString("class")).validate(rule, diff, apiRequest, currentBean)) {
				throw new SDPAPIException(rule.optString("message", "sdp.api.invalid.value"), 4001, rule.optString("field", null));
			}
		}
	}

	private MSPV3ValidatorInterface validator(String type) throws ReflectiveOperationException {
		MSPV3ValidatorInterface validator = validators.get(type);
		if (validator == null) {
			validator = (MSPV3ValidatorInterface) Class.forName(type).getDeclaredConstructor().newInstance();
			validators.put(type, validator);
		}
		return validator;
	}

	/** The rule's target values: numbers, or ${path} placeholders of the record's fields. */
	public JSONArray getTargetColumnValues(JSONObject validationJSON) {
		return validationJSON.optJSONArray("target_values", new JSONArray());
	}

	/** A number, or the number at the placeholder's path in the record (e.g. ${account.id}); null for none. */
	public Long getTargetValueWithPlaceholder(String value, EntityBeanObject currentBean) {
		Object resolved = value;
		Matcher placeholder = PLACEHOLDER.matcher(value);
		if (placeholder.matches()) {
			resolved = currentBean;
			for (String part : placeholder.group(1).split("\\.")) {
				resolved = resolved instanceof JSONObject ? ((JSONObject) resolved).opt(part) : null;
			}
		}
		if (resolved instanceof Number) {
			return ((Number) resolved).longValue();
		}
		return resolved instanceof String && ((String) resolved).matches("-?\\d{1,18}") ? Long.valueOf((String) resolved) : null;
	}
}
