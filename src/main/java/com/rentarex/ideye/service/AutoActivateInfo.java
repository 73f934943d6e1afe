package com.rentarex.ideye.service;

/**
 * One entry of a service's auto_activate_info: the content id and the action to take on it.
 */
public class AutoActivateInfo {
	private final String id;
	private final String action;

	/**
	 * The action stays null when the entry gives none.
	 */
	protected AutoActivateInfo(String id) {
		this(id, null);
	}

	protected AutoActivateInfo(String id, String action) {
		this.id = id;
		this.action = action;
	}

	public String getId() {
		return id;
	}

	public String getAction() {
		return action;
	}
}
