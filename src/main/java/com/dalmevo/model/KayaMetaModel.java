/*
 * Holds one element of the parsed model as plain getters and setters with no checks. The core
 * classes read it by these fields: AccessKayaModel matches parentId to find the elements under a
 * parent and compares metaModelType with "Role" to leave Role elements out, and the tests read the
 * connection settings DBUrl, DBUser and DBPassword from the diagram element's attributesMap. Every
 * field stays null until its setter runs, and the list and map are stored as given, so later
 * changes the caller makes to them show through.
 */
package com.dalmevo.model;

import java.util.List;
import java.util.Map;

/**
 * KayaModelの要素（フォルダ、モデル、アトム、リファレンス）
 */
public class KayaMetaModel {

    /** GME id */
    private String gmeId;

    /** メタモデルの種類（kind） */
    private String metaModelType;

    /** 名前 */
    private String name;

    /** 親ID */
    private String parentId;

    /** テーブルID */
    private String tableId;

    /** 階層番号 */
    private String orientationKey;

    /** 属性マップ */
    private Map<String, String> attributesMap;

    /** ビジネスキー（UniquePropertyのKindKey） */
    private List<String> businessKeys;

    public String getGmeId() {
        return gmeId;
    }

    public void setGmeId(String gmeId) {
        this.gmeId = gmeId;
    }

    public String getMetaModelType() {
        return metaModelType;
    }

    public void setMetaModelType(String metaModelType) {
        this.metaModelType = metaModelType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getTableId() {
        return tableId;
    }

    public void setTableId(String tableId) {
        this.tableId = tableId;
    }

    public String getOrientationKey() {
        return orientationKey;
    }

    public void setOrientationKey(String orientationKey) {
        this.orientationKey = orientationKey;
    }

    public Map<String, String> getAttributesMap() {
        return attributesMap;
    }

    public void setAttributesMap(Map<String, String> attributesMap) {
        this.attributesMap = attributesMap;
    }

    public List<String> getBusinessKeys() {
        return businessKeys;
    }

    public void setBusinessKeys(List<String> businessKeys) {
        this.businessKeys = businessKeys;
    }

    /**
     * Lists every field in declaration order; a null field prints as the word null, and the map
     * and list print through their own toString.
     */
    @Override
    public String toString() {
        return new StringBuilder("KayaMetaModel [gmeId=").append(gmeId)
            .append(", metaModelType=").append(metaModelType)
            .append(", name=").append(name)
            .append(", parentId=").append(parentId)
            .append(", tableId=").append(tableId)
            .append(", orientationKey=").append(orientationKey)
            .append(", attributesMap=").append(attributesMap)
            .append(", businessKeys=").append(businessKeys).append("]")
            .toString();
    }
}
