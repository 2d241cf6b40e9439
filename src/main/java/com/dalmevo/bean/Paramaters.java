/*
 * Batch form of Paramater: one model element id shared by a list of Mappings, each one entity
 * written, updated or deleted in the same call.
 */
package com.dalmevo.bean;

import java.util.List;

/**
 * DAOへ渡す複数件分のパラメータ
 */
public class Paramaters {

	/** KayaModelのID */
	private String id;

	/** 各エンティティのキーとプロパティ */
	private List<Mapping> mappings;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public List<Mapping> getMappings() {
		return mappings;
	}

	public void setMappings(List<Mapping> mappings) {
		this.mappings = mappings;
	}
}
