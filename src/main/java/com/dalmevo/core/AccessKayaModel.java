/*
 * Answers lookups on the parsed model held by ParseKayaModel_XPATH2: an element by id, its parent,
 * the non-Role elements under a parent, and the connections between workflow elements. Every
 * lookup is static but reads parseKayaModel, which only the constructor assigns, so an
 * AccessKayaModel must be constructed once before any lookup runs; each later construction assigns
 * whatever getInstance returns again.
 */
package com.dalmevo.core;

import com.dalmevo.model.KayaMetaModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * 解析済みのKayaModelを参照するクラス
 */
public class AccessKayaModel {

    /** 解析結果（初回のgetInstance()で解析される） */
    private static ParseKayaModel_XPATH2 parseKayaModel;

    public AccessKayaModel() {
        parseKayaModel = ParseKayaModel_XPATH2.getInstance();
    }

    /** IDのKayaModel */
    public static KayaMetaModel getKayaModelId(String id) {
        return parseKayaModel.KayaModelMap.get(id);
    }

    /** IDの親ID */
    public static String getParentId(String id) {
        return parseKayaModel.KayaModelParentIdMap.get(id);
    }

    /** IDの親のKayaModel */
    public static KayaMetaModel getParentKayaModel(String id) {
        return getKayaModelId(getParentId(id));
    }

    /** 親IDがIDであるKayaModel（Roleを除く） */
    public static List<KayaMetaModel> getKayaModelByParentIdNotRole(String id) {
        List<KayaMetaModel> kayaModelList = new ArrayList<KayaMetaModel>();
        // A linear scan over every element, in KayaModelMap's iteration order; an element with a
        // null parentId never matches.
        for (KayaMetaModel kayaModel : parseKayaModel.KayaModelMap.values()) {
            if (id.equals(kayaModel.getParentId())
                && !"Role".equals(kayaModel.getMetaModelType())) {
                kayaModelList.add(kayaModel);
            }
        }
        return kayaModelList;
    }

    /** ワークフローの親RoleのKayaModel（Roleを除く） */
    public static List<KayaMetaModel> getKayaWorkFlowRole(String workflowId) {
        // For workflow W under R this gives every non-Role element whose parent is R, W itself
        // included unless it is a Role.
        return getKayaModelByParentIdNotRole(getParentId(workflowId));
    }

    /** 接続元なら接続先、そうでなければIDを接続先とする接続元（逆向き） */
    public static WorkFlowConnection getConnectionDes(String id) {
        Set<String> kayaModelIdSet = new TreeSet<String>();
        Map<String, String> connectionMap = parseKayaModel.ConnectionMap;
        // ConnectionMap maps each source to one destination. With A to B and C to B: A gives {B},
        // not reversed; B is no source, so the scan gives {A, C}, reversed; an id found nowhere
        // gives an empty set, reversed.
        if (connectionMap.containsKey(id)) {
            kayaModelIdSet.add(connectionMap.get(id));
            return new WorkFlowConnection(kayaModelIdSet, false);
        }
        for (Map.Entry<String, String> entry : connectionMap.entrySet()) {
            if (id.equals(entry.getValue())) {
                kayaModelIdSet.add(entry.getKey());
            }
        }
        return new WorkFlowConnection(kayaModelIdSet, true);
    }
}
