/*
 * The ordinal of each constant, 0 to 5, is the numeric field type code used in the JSON.
 */
package com.velrelin.capture.columbus.ws.tool.lxk;

public enum FieldType {

	UNDEFINED,
	INT,
	STRING,
	AMOUNT,
	DATE,
	PHRASE;

}
