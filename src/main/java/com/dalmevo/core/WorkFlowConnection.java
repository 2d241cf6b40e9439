/*
 * Pairs the ids AccessKayaModel.getConnectionDes found with whether they were found by following
 * connections backwards; the set is kept as passed, and toString joins it with commas, so {A, C}
 * gives "A,C".
 */
package com.dalmevo.core;

import java.util.Set;

/**
 * ワークフローの接続先（接続元から見た接続先、または逆向きの接続元）
 */
public class WorkFlowConnection {

    /** 接続先（逆向きの場合は接続元）のIDセット */
    private final Set<String> kayaModelIdSet;

    /** 逆向きの接続か */
    private final boolean reverse;

    public WorkFlowConnection(Set<String> kayaModelIdSet, boolean reverse) {
        this.kayaModelIdSet = kayaModelIdSet;
        this.reverse = reverse;
    }

    public Set<String> getKayaModelIdSet() {
        return kayaModelIdSet;
    }

    public boolean isReverse() {
        return reverse;
    }

    @Override
    public String toString() {
        return String.join(",", kayaModelIdSet);
    }
}
