package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * What an authorization check is asked about: the entity and operation of the original call.
 */
public class AuthInfo {
	public final Entity originalEntity;
	public final EntityOperation originalEntityOperation;

	public AuthInfo(Entity originalEntity, EntityOperation originalEntityOperation) {
		this.originalEntity = originalEntity;
		this.originalEntityOperation = originalEntityOperation;
	}
}
