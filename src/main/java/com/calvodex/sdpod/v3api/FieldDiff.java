/*
 * Holds one field's values before and after a change; EntityHandler builds lists of these and
 * turns them into history diff rows and validation input.
 */
package com.calvodex.sdpod.v3api;

/**
 * One changed field: its name, the value before and the value after.
 */
public class FieldDiff {
	private final String fieldName;
	private final Object previousValue;
	private final Object currentValue;

	public FieldDiff(String fieldName, Object previousValue, Object currentValue) {
		this.fieldName = fieldName;
		this.previousValue = previousValue;
		this.currentValue = currentValue;
	}

	public String getFieldName() {
		return fieldName;
	}

	public Object getPreviousValue() {
		return previousValue;
	}

	public Object getCurrentValue() {
		return currentValue;
	}

	/**
	 * A null value prints as "null", e.g. "status: open -> null".
	 */
	public String toString() {
		return fieldName + ": " + previousValue + " -> " + currentValue;
	}
}
