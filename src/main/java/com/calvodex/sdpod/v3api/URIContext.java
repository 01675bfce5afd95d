package com.calvodex.sdpod.v3api;

/**
 * The parts of the called path that name no record: the convenience operation after the last
 * entity (e.g. "history") and its parameter.
 */
public class URIContext {
	public final String path;
	public final String convenienceOperationName;
	public final String convenienceOperationParam;

	public URIContext(String path, String convenienceOperationName, String convenienceOperationParam) {
		this.path = path;
		this.convenienceOperationName = convenienceOperationName;
		this.convenienceOperationParam = convenienceOperationParam;
	}
}
