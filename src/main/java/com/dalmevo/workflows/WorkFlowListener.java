package com.dalmevo.workflows;

/**
 * ワークフローのリスナー（ライブラリの利用者が実装する）
 */
public interface WorkFlowListener extends KayaSqlExecuteListener {

	/** ワークフローのID */
	String getWorkFlowId();

	/** アクションのID */
	String getActionId();

	/** ワークフローを実行する */
	void excutWorkFlow(KayaSqlExecuteEvent event);
}
