package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.URIContext;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.ArrayList;
import java.util.List;

/**
 * A parsed API path such as /requests/5/tasks/7/history: the chain of entities with their ids
 * (the last one may have none: a list), then an optional convenience operation and its parameter.
 * Each entity after the first is a child of the one before it.
 */
public class NavigationInfo {
	private final List<Entity> entities;
	private final List<Long> ids;
	private final URIContext uriContext;
	private EntityBeanObject parentBean;

	public NavigationInfo(List<Entity> entities, List<Long> ids, URIContext uriContext) {
		this.entities = entities;
		this.ids = ids;
		this.uriContext = uriContext;
	}

	public static NavigationInfo parse(String path) throws SDPAPIException {
		List<Entity> entities = new ArrayList<Entity>();
		List<Long> ids = new ArrayList<Long>();
		List<String> rest = new ArrayList<String>();
		for (String segment : path.split("/")) {
			if (segment.isEmpty()) {
				continue;
			}
			Entity last = entities.isEmpty() ? null : entities.get(entities.size() - 1);
			boolean lastHasId = last != null && ids.get(ids.size() - 1) != null;
			if (!rest.isEmpty()) {
				rest.add(segment);
			} else if (last != null && !lastHasId && segment.matches("\\d{1,18}")) {
				ids.set(ids.size() - 1, Long.valueOf(segment));
			} else {
				Entity entity = Entity.getByPluralName(segment);
				if (entity != null && (last == null ? !entity.hasParents() : lastHasId && entity.getParentLink(last) != null)) {
					entities.add(entity);
					ids.add(null);
				} else if (last != null) {
					rest.add(segment);
				} else {
					throw new SDPAPIException("sdp.api.invalid.url", 4007, null);
				}
			}
		}
		if (entities.isEmpty() || rest.size() > 2) {
			throw new SDPAPIException("sdp.api.invalid.url", 4007, null);
		}
		return new NavigationInfo(entities, ids, new URIContext(path, rest.isEmpty() ? null : rest.get(0), rest.size() < 2 ? null : rest.get(1)));
	}

	public Entity getEntity() {
		return entities.get(entities.size() - 1);
	}

	public Long getEntityId() {
		return ids.get(ids.size() - 1);
	}

	/** The entity the path reaches the last one under, or null. */
	public Entity getParentEntity() {
		return entities.size() < 2 ? null : entities.get(entities.size() - 2);
	}

	public Long getParentId() {
		return ids.size() < 2 ? null : ids.get(ids.size() - 2);
	}

	/** The field of the parent's record that lists the last entity's records. */
	public String getRefField() {
		return getEntity().getPluralName();
	}

	public EntityBeanObject getParentBean() {
		return parentBean;
	}

	public void setParentBean(EntityBeanObject parentBean) {
		this.parentBean = parentBean;
	}

	public URIContext getURIContext() {
		return uriContext;
	}

	/** The path up to the parent's record, or null for a path of one entity. */
	public NavigationInfo getParentNavigation() {
		if (entities.size() < 2) {
			return null;
		}
		return new NavigationInfo(new ArrayList<Entity>(entities.subList(0, entities.size() - 1)),
				new ArrayList<Long>(ids.subList(0, ids.size() - 1)), new URIContext(uriContext.path, null, null));
	}

	/** The same path to one record of the last entity. */
	public NavigationInfo forRecord(Long id) {
		List<Long> recordIds = new ArrayList<Long>(ids);
		recordIds.set(recordIds.size() - 1, id);
		NavigationInfo record = new NavigationInfo(entities, recordIds, new URIContext(uriContext.path, null, null));
		record.parentBean = parentBean;
		return record;
	}

	/** The path to the records of a child entity under this path's record. */
	public NavigationInfo child(Entity child, Long childId) {
		List<Entity> childEntities = new ArrayList<Entity>(entities);
		childEntities.add(child);
		List<Long> childIds = new ArrayList<Long>(ids);
		childIds.add(childId);
		return new NavigationInfo(childEntities, childIds, new URIContext(uriContext.path, null, null));
	}

	public String toString() {
		return uriContext.path;
	}
}
