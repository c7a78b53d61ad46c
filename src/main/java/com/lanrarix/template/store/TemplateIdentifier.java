/*
 * Wraps a template name as a serializable key whose equality, hash code and string form all come
 * from that name alone.
 */
package com.lanrarix.template.store;

import java.io.Serializable;

/**
 * Names a template in a store.
 */
public class TemplateIdentifier implements Serializable {

	private final String name;

	public TemplateIdentifier(final String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * A null name makes equals and hashCode throw NullPointerException, so identifiers need a
	 * non-null name.
	 */
	public boolean equals(final Object o) {
		return o instanceof TemplateIdentifier && name.equals(((TemplateIdentifier) o).name);
	}

	public int hashCode() {
		return name.hashCode();
	}

	public String toString() {
		return name;
	}
}
