/*
 * Carries, to a WorkFlowListener's excutWorkFlow, the DAO that ran the workflow step and the
 * orientation key of the entity it ran for; the tests expect that key in caret form, such as
 * ^C001^.
 */
package com.dalmevo.workflows;

import com.dalmevo.dao.KayaSQLExecute;

/**
 * リスナーへ渡すイベント
 */
public class KayaSqlExecuteEvent {

	/** イベントを発生させたKayaSQLExecute */
	private KayaSQLExecute kayaSQLExecute;

	/** ワークフローを実行したエンティティの階層番号 */
	private String orientationKey;

	public KayaSQLExecute getKayaSQLExecute() {
		return kayaSQLExecute;
	}

	public void setKayaSQLExecute(KayaSQLExecute kayaSQLExecute) {
		this.kayaSQLExecute = kayaSQLExecute;
	}

	public String getOrientationKey() {
		return orientationKey;
	}

	public void setOrientationKey(String orientationKey) {
		this.orientationKey = orientationKey;
	}
}
