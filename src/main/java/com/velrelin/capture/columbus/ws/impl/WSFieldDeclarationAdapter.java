/*
 * Registers each web-service field declaration through declareField with its normalized name,
 * trimming format and constant so that a null becomes an empty string.
 */
package com.velrelin.capture.columbus.ws.impl;

import com.velrelin.capture.columbus.FieldDeclaration;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class WSFieldDeclarationAdapter extends FieldDeclaration {
	public WSFieldDeclarationAdapter(List<com.velrelin.capture.columbus.ws.FieldDeclaration> wsDecls) {
		for (com.velrelin.capture.columbus.ws.FieldDeclaration wsDecl : wsDecls) {
			declareField(
					wsDecl.getFieldId(),
					wsDecl.asNormalizedName(), 
					wsDecl.getType(),
					StringUtils.trimToEmpty(wsDecl.getFormat()),
					StringUtils.trimToEmpty(wsDecl.getConstant()),
					wsDecl.isRequired()
			);
		}
	}
}
