package com.melvitix.pe.core;

/**
 * A named role. A plain role implies only a role of the same name; groups override implies.
 */
public abstract class AbstractRole implements Role {

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean implies(Role role) {
		return role != null && name != null && name.equals(role.getName());
	}

	public String toString() {
		return "Role " + name;
	}
}
