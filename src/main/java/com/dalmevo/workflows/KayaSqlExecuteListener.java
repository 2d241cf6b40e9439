package com.dalmevo.workflows;

/**
 * DAOの実行を受け取るリスナー
 */
public interface KayaSqlExecuteListener {
}
