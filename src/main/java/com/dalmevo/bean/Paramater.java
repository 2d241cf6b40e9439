/*
 * Carries one call's input to the DAO and receives its outcome on the same object. A caller fills
 * id with a model element's id and mapping with keys and values, and, for the calls that use them,
 * crud, workflowid or text. As the tests show, orientationKeySet is read after a select, and
 * message with error after a call the DAO turns down; no setter here copies or checks what it is
 * given.
 */
package com.dalmevo.bean;

import java.util.Set;

/**
 * DAOへ渡す一件分のパラメータ
 */
public class Paramater {

	/** KayaModelのID */
	private String id;

	/** 操作の種類 */
	private String crud;

	/** ワークフローのID */
	private String workflowid;

	/** 全文検索の文字列 */
	private String text;

	/** キーとプロパティ */
	private Mapping mapping;

	/** 検索結果の階層番号 */
	private Set<String> orientationKeySet;

	/** メッセージ */
	private String message;

	/** エラー */
	private boolean error;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCrud() {
		return crud;
	}

	public void setCrud(String crud) {
		this.crud = crud;
	}

	public String getWorkflowid() {
		return workflowid;
	}

	public void setWorkflowid(String workflowid) {
		this.workflowid = workflowid;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public Mapping getMapping() {
		return mapping;
	}

	public void setMapping(Mapping mapping) {
		this.mapping = mapping;
	}

	public Set<String> getOrientationKeySet() {
		return orientationKeySet;
	}

	public void setOrientationKeySet(Set<String> orientationKeySet) {
		this.orientationKeySet = orientationKeySet;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public boolean isError() {
		return error;
	}

	public void setError(boolean error) {
		this.error = error;
	}
}
