/*
 * Holds one entity's data for the DAO: keys picks out the entity a call targets and propertys the
 * values to write; the tests leave keys null for inserts and propertys null for selects and
 * deletes.
 */
package com.dalmevo.bean;

import java.util.Map;

/**
 * エンティティのキーとプロパティ（KindKeyと値のマップ）
 */
public class Mapping {

	/** エンティティを特定するビジネスキー */
	private Map<String, Object> keys;

	/** プロパティ（登録・更新する値） */
	private Map<String, Object> propertys;

	public Map<String, Object> getKeys() {
		return keys;
	}

	public void setKeys(Map<String, Object> keys) {
		this.keys = keys;
	}

	public Map<String, Object> getPropertys() {
		return propertys;
	}

	public void setPropertys(Map<String, Object> propertys) {
		this.propertys = propertys;
	}
}
