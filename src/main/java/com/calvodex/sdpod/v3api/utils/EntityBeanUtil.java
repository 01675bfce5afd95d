package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.URIContext;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Records read for the application's own use.
 */
public class EntityBeanUtil {
	private EntityBeanUtil() {
	}

	/** The record with the records of its child entities, each list under the child's plural name. */
	public static EntityBeanObject getTempObject(Entity entity, Long id) throws Exception {
		NavigationInfo navigationInfo = new NavigationInfo(new ArrayList<Entity>(Arrays.asList(entity)), new ArrayList<Long>(Arrays.asList(id)),
				new URIContext("/" + entity.getPluralName() + "/" + id, null, null));
		EntityBeanObject bean = entity.getHandler().getBean(navigationInfo);
		for (Entity child : entity.getChildEntities()) {
			bean.put(child.getPluralName(), child.getHandler().list(navigationInfo.child(child, null), null));
		}
		return bean;
	}
}
