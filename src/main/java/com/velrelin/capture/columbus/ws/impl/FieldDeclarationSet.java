package com.velrelin.capture.columbus.ws.impl;

import com.velrelin.capture.columbus.ws.FieldDeclaration;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * The declared fields of a project, extractor or stream set, in declaration order.
 */
public class FieldDeclarationSet {

	/**
	 * A copy of the given list, so later changes to that list do not reach this set. A null list
	 * gives an empty set.
	 */
	private final List<FieldDeclaration> declarations = new ArrayList<FieldDeclaration>();

	public FieldDeclarationSet(final List<FieldDeclaration> declarations) {
		if (declarations != null) {
			this.declarations.addAll(declarations);
		}
	}

	/**
	 * The live list: changes made through it change this set.
	 */
	public List<FieldDeclaration> getAll() {
		return declarations;
	}

	/**
	 * With duplicate ids or names, the first declaration in order wins.
	 */
	public FieldDeclaration get(final int fieldId) {
		for (FieldDeclaration declaration : declarations) {
			if (declaration.getFieldId() == fieldId) {
				return declaration;
			}
		}
		return null;
	}

	public FieldDeclaration get(final String name) {
		for (FieldDeclaration declaration : declarations) {
			if (StringUtils.equals(declaration.getName(), name)) {
				return declaration;
			}
		}
		return null;
	}

	/**
	 * @return The class field (constant COMPANY) or null.
	 */
	public FieldDeclaration getCompanyField() {
		for (FieldDeclaration declaration : declarations) {
			if (StringUtils.equals(declaration.getConstant(), com.velrelin.capture.columbus.FieldDeclaration.COMPANY)) {
				return declaration;
			}
		}
		return null;
	}

	/**
	 * @return The highest field id plus one (1 for an empty set).
	 */
	public int getNextFieldId() {
		int max = 0;
		for (FieldDeclaration declaration : declarations) {
			max = Math.max(max, declaration.getFieldId());
		}
		return max + 1;
	}

	public void add(final FieldDeclaration declaration) {
		declarations.add(declaration);
	}
}
