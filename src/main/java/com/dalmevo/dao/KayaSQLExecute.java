/*
 * Turns entity requests into SQL text for a table where each property of an entity is stored as
 * its own row, keyed by kind, and runs that text through a shared DbConnection_Backup.
 * AccessKayaModel's static lookups supply the table id, the child property models and the
 * business-key names. The columns businessid, businesssubid and the caret-joined orientationkey
 * path tie together the rows of one entity and of the entities under it. Insert, update and delete
 * come in single and batched forms, select in three single forms, and private helpers build the
 * key strings. Key-changing updates queue a cascade UPDATE, and workflow listeners are consulted
 * only by the single-entity insert.
 */
package com.dalmevo.dao;

import com.dalmevo.bean.Mapping;
import com.dalmevo.bean.Paramater;
import com.dalmevo.bean.Paramaters;
import com.dalmevo.core.AccessKayaModel;
import com.dalmevo.core.DbConnection_Backup;
import com.dalmevo.model.KayaMetaModel;
import com.dalmevo.workflows.KayaSqlExecuteEvent;
import com.dalmevo.workflows.KayaSqlExecuteListener;
import com.dalmevo.workflows.WorkFlowListener;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Holds no state besides the connection and the listener list. Each public method looks up
 * metadata, builds its statement strings and hands them to dBConnection in one call. Every int
 * method returns 0 once the statements have been handed over.
 */
public final class KayaSQLExecute {

	/**
	 * Obtained from DbConnection_Backup.getInstance() when each executor is built. Every statement
	 * this class produces goes through it via execute, executeBatch or executeQuery.
	 */
	private DbConnection_Backup dBConnection = DbConnection_Backup.getInstance();
	/**
	 * Filled only through setWorkFlowListener. insert(Paramater) walks it and acts only on entries
	 * that are WorkFlowListener instances.
	 */
	private List<KayaSqlExecuteListener> listeners;

	public KayaSQLExecute() {
		// The instance is discarded right away, so only side effects of the AccessKayaModel
		// constructor can matter here; every later lookup uses its static methods.
		new AccessKayaModel();
		listeners = new ArrayList<KayaSqlExecuteListener>();
	}

	/**
	 * Inserts one entity as one multi-row INSERT with one value tuple per child model of
	 * paramater.getId(). Each tuple is a single property row whose kindvalue comes from the
	 * mapping's properties under the model's KindKey. Workflow rows for registered listeners are
	 * queued behind it, and everything runs as one batch.
	 */
	public int insert(Paramater paramater) {
		String kayaModelId = paramater.getId();
		List<KayaMetaModel> kayaModelList = AccessKayaModel
				.getKayaModelByParentIdNotRole(kayaModelId);
		// kayaMetaModel is the entity's own model: its business keys and root test shape the key
		// columns of every tuple, while each kayaModel in the loop supplies only the per-property
		// columns.
		KayaMetaModel kayaMetaModel = AccessKayaModel
				.getKayaModelId(kayaModelId);

		// Table names come from the model's tableId with every '-' turned into '_', so a tableId
		// of ab-cd gives table ab_cd.
		String tableName = AccessKayaModel.getKayaModelId(kayaModelId)
				.getTableId().replace('-', '_');
		List<String> sqlStringList = new ArrayList<String>();
		StringBuilder insertSQL = getInsertSql(tableName);
		// flg marks the first tuple so that only later tuples get a leading comma, giving VALUES
		// (...),(...),(...).
		boolean flg = true;
		for (KayaMetaModel kayaModel : kayaModelList) {
			if (flg) {
				insertSQL.append("(");
				flg = false;
			} else {
				insertSQL.append(",(");
			}
			// Root test: when the model's tableId equals the requested id, businessid gets the
			// entity's own key, businesssubid stays empty and orientationkey repeats the same
			// business-key string. Otherwise businessid holds the parent's key, businesssubid the
			// entity's own key, and orientationkey the full path from the root.
			if (kayaMetaModel.getTableId().equals(kayaModelId)) {
				insertSQL.append("'"
						+ getBusinessKey(kayaMetaModel, paramater
								.getMapping().getPropertys()) + "'" + ",");
				insertSQL.append("'" + "'" + ",");
				insertSQL.append("'"
						+ getBusinessKey(kayaMetaModel, paramater
								.getMapping().getPropertys()) + "'" + ",");

			} else {
				// For a child, getParentKayaModel supplies the model whose key names build
				// businessid, read from the same property map as the child's own key.
				insertSQL.append("'"
						+ getBusinessKey(
								AccessKayaModel.getParentKayaModel(kayaModelId),
								paramater.getMapping().getPropertys()) + "'"
						+ ",");
				insertSQL.append("'"
						+ getBusinessKey(kayaMetaModel, paramater
								.getMapping().getPropertys()) + "'" + ",");
				insertSQL.append("'"
						+ getOrientationKey(
								AccessKayaModel.getKayaModelId(kayaModelId),
								paramater.getMapping().getPropertys()) + "'"
						+ ",");
			}
			// PropertyReference rows store the model's 'referred' attribute in the gmeid column,
			// and other rows store their own gmeId. In both cases kind is the KindKey attribute
			// and kindvalue is the property under that key, passed through escapeLiteral, so a
			// missing property is written as the text null.
			if ("PropertyReference".equals(kayaModel
					.getMetaModelType())) {
				insertSQL.append("'"
						+ (String) kayaModel.getAttributesMap().get("referred")
						+ "',");
				insertSQL.append("'"
						+ (String) kayaModel.getAttributesMap().get("KindKey")
						+ "',");
				insertSQL.append("'" + kayaModel.getName() + "',");
				insertSQL.append("'"
						+ escapeLiteral(paramater.getMapping().getPropertys()
								.get(kayaModel.getAttributesMap()
										.get("KindKey"))) + "',");
			} else {
				insertSQL.append("'" + kayaModel.getGmeId() + "',");
				insertSQL.append("'"
						+ (String) kayaModel.getAttributesMap().get("KindKey")
						+ "',");
				insertSQL.append("'" + kayaModel.getName() + "',");
				insertSQL.append("'"
						+ escapeLiteral(paramater.getMapping().getPropertys()
								.get(kayaModel.getAttributesMap()
										.get("KindKey"))) + "',");
			}
			// The remaining eleven values follow getInsertSql's column order: kindtype; empty
			// securitycode, flowcode and flowsubcode; startdate, enddate and withdrawaldate as
			// JDBC {ts '...'} escapes; parentid set to the entity model id; createdate;
			// createuser; and an empty updatemachine.
			insertSQL.append("'" + kayaModel.getMetaModelType() + "',");
			insertSQL.append("'" + "',");
			insertSQL.append("'" + "',");
			insertSQL.append("'" + "',");
			// Each timestamp reads the clock separately, so the four date columns of one tuple can
			// differ by a millisecond or more.
			insertSQL.append("{ts '" + new Timestamp(System.currentTimeMillis())
					+ "'},");
			insertSQL.append("{ts '" + new Timestamp(System.currentTimeMillis())
					+ "'},");
			insertSQL.append("{ts '" + new Timestamp(System.currentTimeMillis())
					+ "'},");
			insertSQL.append("'" + kayaModelId + "'" + ",");
			insertSQL.append("{ts '" + new Timestamp(System.currentTimeMillis())
					+ "'},");
			insertSQL.append("'" + "demo_user" + "'" + ",");
			// Closes the tuple; the statement terminator is added only once, after the loop.
			insertSQL.append("'" + "')");
		}
		insertSQL.append(";");
		sqlStringList.add(insertSQL.toString());
		// For each WorkFlowListener, an event naming this executor is fired before its workflow
		// row is built, and that row is appended after the entity INSERT in the same list. When
		// getWorkFlowString rejects the action, it sets a message on paramater and returns an
		// empty builder, and that empty string is still added to the list.
		for (KayaSqlExecuteListener listener : listeners) {
			if (listener instanceof WorkFlowListener) {
				WorkFlowListener wfListener = (WorkFlowListener) listener;
				KayaSqlExecuteEvent event = new KayaSqlExecuteEvent();
				event.setKayaSQLExecute(this);
				wfListener.excutWorkFlow(event);
				sqlStringList.add(this.getWorkFlowString(paramater, wfListener)
						.toString());
			}
		}
		// The entity INSERT and any workflow INSERTs go through one executeBatch call; the
		// statement is printed only afterwards.
		dBConnection.executeBatch(sqlStringList);
		System.out.println(insertSQL.toString());
		return 0;
	}

	/**
	 * Multi-entity form: every mapping in paramaters is written with the same child-model list, so
	 * the single INSERT carries mappings times child models tuples, e.g. 2 mappings and 3 child
	 * models give 6 tuples. Listeners are not consulted, and the statement runs through execute
	 * rather than executeBatch.
	 */
	public int insert(Paramaters paramaters) {
		String kayaModelId = paramaters.getId();
		List<KayaMetaModel> kayaModelList = AccessKayaModel
				.getKayaModelByParentIdNotRole(kayaModelId);
		KayaMetaModel kayaMetaModel = AccessKayaModel
				.getKayaModelId(kayaModelId);
		String tableName = kayaMetaModel.getTableId().replace('-', '_');
		StringBuilder insertSQL = getInsertSql(tableName);
		// flg sits outside the mapping loop, so only the very first tuple of the whole statement
		// lacks a leading comma.
		boolean flg = true;
		// Mappings form the outer loop, so tuples are grouped by entity: all child rows of the
		// first mapping, then all of the next.
		for (Mapping subEntity : paramaters.getMappings()) {
			for (KayaMetaModel kayaModel : kayaModelList) {
				if (flg) {
					insertSQL.append("(");
					flg = false;
				} else {
					insertSQL.append(",(");
				}
				if (kayaMetaModel.getTableId().equals(kayaModelId)) {
					insertSQL.append("'"
							+ getBusinessKey(kayaMetaModel,
									subEntity.getPropertys()) + "'" + ",");
					insertSQL.append("'" + "'" + ",");
					insertSQL.append("'"
							+ getBusinessKey(kayaMetaModel,
									subEntity.getPropertys()) + "'" + ",");

				} else {
					insertSQL.append("'"
							+ getBusinessKey(AccessKayaModel
									.getParentKayaModel(kayaModelId),
									subEntity.getPropertys()) + "'" + ",");
					insertSQL.append("'"
							+ getBusinessKey(kayaMetaModel,
									subEntity.getPropertys()) + "'" + ",");
					insertSQL.append("'"
							+ getOrientationKey(
									AccessKayaModel.getKayaModelId(kayaModelId),
									subEntity.getPropertys()) + "'" + ",");
				}
				if ("PropertyReference".equals(kayaModel
						.getMetaModelType())) {
					insertSQL.append("'"
							+ (String) kayaModel.getAttributesMap().get(
									"referred") + "',");
					insertSQL.append("'"
							+ (String) kayaModel.getAttributesMap().get(
									"KindKey") + "',");
					insertSQL.append("'" + kayaModel.getName() + "',");
					insertSQL.append("'"
							+ escapeLiteral(subEntity.getPropertys().get(
									kayaModel.getAttributesMap().get("KindKey")))
							+ "',");
				} else {
					insertSQL.append("'" + kayaModel.getGmeId() + "',");
					insertSQL.append("'"
							+ (String) kayaModel.getAttributesMap().get(
									"KindKey") + "',");
					insertSQL.append("'" + kayaModel.getName() + "',");
					insertSQL.append("'"
							+ escapeLiteral(subEntity.getPropertys().get(
									kayaModel.getAttributesMap().get("KindKey")))
							+ "',");
				}
				insertSQL.append("'" + kayaModel.getMetaModelType() + "',");
				insertSQL.append("'" + "',");
				insertSQL.append("'" + "',");
				insertSQL.append("'" + "',");
				// Unlike insert(Paramater), the dates here are plain quoted Timestamp.toString()
				// text rather than {ts} escapes.
				insertSQL.append("'"
						+ new Timestamp(System.currentTimeMillis()) + "',");
				insertSQL.append("'"
						+ new Timestamp(System.currentTimeMillis()) + "',");
				insertSQL.append("'"
						+ new Timestamp(System.currentTimeMillis()) + "',");
				insertSQL.append("'" + kayaModelId + "'" + ",");
				insertSQL.append("'"
						+ new Timestamp(System.currentTimeMillis()) + "',");
				insertSQL.append("'" + "demo_user" + "'" + ",");
				insertSQL.append("'" + "')");
			}
		}
		insertSQL.append(";");
		dBConnection.execute(insertSQL.toString());

		System.out.println(insertSQL.toString());
		return 0;
	}

	/**
	 * Builds one INSERT per Paramaters in the same way as insert(Paramaters), each against the
	 * table of its own model id, and runs them all in one executeBatch call.
	 */
	public int insert(List<Paramaters> paramatersList) {
		List<String> sqlStringList = new ArrayList<String>();
		for (Paramaters paramaters : paramatersList) {
			String kayaModelId = paramaters.getId();
			List<KayaMetaModel> kayaModelList = AccessKayaModel
					.getKayaModelByParentIdNotRole(kayaModelId);
			KayaMetaModel kayaMetaModel = AccessKayaModel
					.getKayaModelId(kayaModelId);
			String tableName = kayaMetaModel.getTableId().replace('-', '_');
			StringBuilder insertSQL = getInsertSql(tableName);
			// flg is reset for each Paramaters because each statement starts its own VALUES list.
			boolean flg = true;
			for (Mapping subEntity : paramaters.getMappings()) {
				for (KayaMetaModel kayaModel : kayaModelList) {
					if (flg) {
						insertSQL.append("(");
						flg = false;
					} else {
						insertSQL.append(",(");
					}
					if (kayaMetaModel.getTableId().equals(kayaModelId)) {
						insertSQL.append("'"
								+ getBusinessKey(kayaMetaModel,
										subEntity.getPropertys()) + "'" + ",");
						insertSQL.append("'" + "'" + ",");
						insertSQL.append("'"
								+ getBusinessKey(kayaMetaModel,
										subEntity.getPropertys()) + "'" + ",");

					} else {
						insertSQL.append("'"
								+ getBusinessKey(AccessKayaModel
										.getParentKayaModel(kayaModelId),
										subEntity.getPropertys()) + "'" + ",");
						insertSQL.append("'"
								+ getBusinessKey(kayaMetaModel,
										subEntity.getPropertys()) + "'" + ",");
						insertSQL.append("'"
								+ getOrientationKey(
										AccessKayaModel
												.getKayaModelId(kayaModelId),
										subEntity.getPropertys()) + "'" + ",");
					}
					if ("PropertyReference".equals(kayaModel
							.getMetaModelType())) {
						insertSQL.append("'"
								+ (String) kayaModel.getAttributesMap().get(
										"referred") + "',");
						insertSQL.append("'"
								+ (String) kayaModel.getAttributesMap().get(
										"KindKey") + "',");
						insertSQL.append("'" + kayaModel.getName() + "',");
						insertSQL.append("'"
								+ escapeLiteral(subEntity.getPropertys().get(
										kayaModel.getAttributesMap().get(
												"KindKey"))) + "',");
					} else {
						insertSQL.append("'" + kayaModel.getGmeId() + "',");
						insertSQL.append("'"
								+ (String) kayaModel.getAttributesMap().get(
										"KindKey") + "',");
						insertSQL.append("'" + kayaModel.getName() + "',");
						insertSQL.append("'"
								+ escapeLiteral(subEntity.getPropertys().get(
										kayaModel.getAttributesMap().get(
												"KindKey"))) + "',");
					}
					insertSQL.append("'" + kayaModel.getMetaModelType() + "',");
					insertSQL.append("'" + "',");
					insertSQL.append("'" + "',");
					insertSQL.append("'" + "',");
					insertSQL.append("'"
							+ new Timestamp(System.currentTimeMillis()) + "',");
					insertSQL.append("'"
							+ new Timestamp(System.currentTimeMillis()) + "',");
					insertSQL.append("'"
							+ new Timestamp(System.currentTimeMillis()) + "',");
					insertSQL.append("'" + kayaModelId + "'" + ",");
					insertSQL.append("'"
							+ new Timestamp(System.currentTimeMillis()) + "',");
					insertSQL.append("'" + "demo_user" + "'" + ",");
					insertSQL.append("'" + "')");
				}
			}
			// Each Paramaters contributes its own terminated statement to the batch list.
			insertSQL.append(";");
			System.out.println(insertSQL.toString());
			sqlStringList.add(insertSQL.toString());
		}
		dBConnection.executeBatch(sqlStringList);
		return 0;
	}

	/**
	 * Updates the stored rows of one entity. The mapping's getKeys() holds the current
	 * business-key values used to find the rows, and getPropertys() holds the new values. It
	 * builds a CASE-per-kind UPDATE for the entity's own rows and, when a business-key value is
	 * being changed, a cascade UPDATE for rows whose path starts with the entity's; both run in
	 * one batch.
	 */
	public int updateKayaModelRow(Paramater paramater) {

		String kayaModelId = paramater.getId();
		List<KayaMetaModel> kayaModelList = AccessKayaModel
				.getKayaModelByParentIdNotRole(kayaModelId);

		String tableName = AccessKayaModel.getKayaModelId(kayaModelId)
				.getTableId().replace('-', '_');
		List<String> sqlStringList = new ArrayList<String>();
		// Base clause: kindvalue = (CASE kind WHEN 'k' THEN 'v' ... ELSE kindvalue END), so kinds
		// with no new value keep theirs even when the WHERE clause includes them.
		StringBuilder updateSQL = new StringBuilder("UPDATE " + tableName + " SET kindvalue = (CASE kind");
		StringBuilder updateBusinessIdSQL = new StringBuilder("");
		StringBuilder updateOrientationKeySQL = new StringBuilder("");
		StringBuilder updateUserInfoSQL = new StringBuilder("");

		// A root entity's own key lives in businessid and a child's in businesssubid, so the
		// key-rewrite CASE targets whichever column holds this model's key.
		if (AccessKayaModel.getKayaModelId(kayaModelId).getTableId()
				.equals(kayaModelId)) {
			updateBusinessIdSQL.append(",businessid = (CASE kind");
		} else {
			updateBusinessIdSQL.append(",businesssubid = (CASE kind");
		}
		updateOrientationKeySQL.append(",orientationkey = (CASE kind");
		// Appended in every outcome, so updatedate and updateuser are set on each matched row; the
		// cascade statement reuses the same text.
		updateUserInfoSQL.append(",updatedate = '"
				+ new Timestamp(System.currentTimeMillis()) + "'");
		updateUserInfoSQL.append(",updateuser = 'kaya'");
		// Two kind lists are kept. updateWhere names every child kind and is used when the key
		// changes, since every row of the entity then needs its new businessid and orientationkey.
		// updateKeyOnlyWhere names only the kinds present in the new properties and is used
		// otherwise.
		StringBuilder updateWhere = new StringBuilder(" WHERE kind IN (");
		StringBuilder updateKeyOnlyWhere = new StringBuilder(" WHERE kind IN (");
		boolean flg = true;
		boolean keyOnlyflg = true;
		// A fresh holder starts with flg false, and getNewBusinessKey sets it to true when any
		// business-key name appears in the new properties. The flag is read only after the loop,
		// once every call has run. With no child models, getNewBusinessKey is never called and the
		// flag stays false.
		NewBusinessKey newBusinessKey = this.new NewBusinessKey();
		newBusinessKey.setFlg(false);
		for (KayaMetaModel kayaModel : kayaModelList) {
			if ("PropertyReference".equals(kayaModel
					.getMetaModelType())) {

				// Only kinds with a new value get a WHEN branch and join the key-only list. For
				// example, properties {color: red} with kinds color and size yield WHEN 'color'
				// THEN 'red' and the key-only list ('color'), while updateWhere gets both kinds.
				if (paramater.getMapping().getPropertys()
						.containsKey(kayaModel.getAttributesMap().get("KindKey"))) {
					updateSQL.append(" WHEN '" + (String) kayaModel.getAttributesMap().get("KindKey")
							+ "' THEN '"
							+ escapeLiteral(paramater.getMapping().getPropertys().get(
									kayaModel.getAttributesMap().get("KindKey"))) + "'");
					if (keyOnlyflg) {
						updateKeyOnlyWhere.append("'" + (String) kayaModel.getAttributesMap().get("KindKey") + "'");
						keyOnlyflg = false;
					} else {
						updateKeyOnlyWhere.append(",'"
								+ (String) kayaModel.getAttributesMap().get("KindKey") + "'");
					}
				}
				// Every kind gets a WHEN in both key CASEs whether or not it has a new value,
				// since a key change must reach all of the entity's rows. getNewBusinessKey builds
				// the same string on each call for the same mapping.
				updateBusinessIdSQL.append(" WHEN '" + (String) kayaModel.getAttributesMap().get("KindKey")
						+ "' THEN '"
						+ getNewBusinessKey(AccessKayaModel
								.getKayaModelId(kayaModelId), paramater
								.getMapping(), newBusinessKey) + "'");
				// orientationkey is rewritten with SQL replace, swapping the old business key
				// (built from getKeys()) for the new one; for instance, replacing '^A^' with '^B^'
				// turns '^A^3^' into '^B^3^'.
				updateOrientationKeySQL.append(" WHEN '" + (String) kayaModel.getAttributesMap().get("KindKey")
						+ "' THEN replace(orientationkey," + "'"
						+ getBusinessKey(
								AccessKayaModel.getKayaModelId(kayaModelId),
								paramater.getMapping().getKeys()) + "',"
						+ "'"
						+ getNewBusinessKey(
								AccessKayaModel.getKayaModelId(kayaModelId),
								paramater.getMapping(), newBusinessKey) + "')");
				// updateWhere collects every kind, with flg keeping the comma off the first entry.
				if (flg) {
					updateWhere.append("'" + (String) kayaModel.getAttributesMap().get("KindKey") + "'");
					flg = false;
				} else {
					updateWhere.append(",'" + (String) kayaModel.getAttributesMap().get("KindKey") + "'");
				}
			} else {
				if (paramater.getMapping().getPropertys()
						.containsKey(kayaModel.getAttributesMap().get("KindKey"))) {
				updateSQL.append(" WHEN '" + (String) kayaModel.getAttributesMap().get("KindKey")
						+ "' THEN '"
						+ escapeLiteral(paramater.getMapping().getPropertys().get(
								kayaModel.getAttributesMap().get("KindKey"))) + "'");
				if (keyOnlyflg) {
					updateKeyOnlyWhere.append("'" + (String) kayaModel.getAttributesMap().get("KindKey") + "'");
					keyOnlyflg = false;
				} else {
					updateKeyOnlyWhere.append(",'"
							+ (String) kayaModel.getAttributesMap().get("KindKey") + "'");
				}
				}
				updateBusinessIdSQL.append(" WHEN '" + (String) kayaModel.getAttributesMap().get("KindKey")
						+ "' THEN '"
						+ getNewBusinessKey(AccessKayaModel
								.getKayaModelId(kayaModelId), paramater
								.getMapping(), newBusinessKey) + "'");
				updateOrientationKeySQL.append(" WHEN '" + (String) kayaModel.getAttributesMap().get("KindKey")
						+ "' THEN replace(orientationkey," + "'"
						+ getBusinessKey(
								AccessKayaModel.getKayaModelId(kayaModelId),
								paramater.getMapping().getKeys()) + "',"
						+ "'"
						+ getNewBusinessKey(
								AccessKayaModel.getKayaModelId(kayaModelId),
								paramater.getMapping(), newBusinessKey) + "')");
				if (flg) {
					updateWhere.append("'" + (String) kayaModel.getAttributesMap().get("KindKey") + "'");
					flg = false;
				} else {
					updateWhere.append(",'" + (String) kayaModel.getAttributesMap().get("KindKey") + "'");
				}
			}
		}
		// Closes the kindvalue CASE, then chooses the tail. With a key change, both key CASEs are
		// added and all kinds are matched. Without one, only kindvalue, updatedate and updateuser
		// change, and only the kinds with new values are matched. The row filter uses the old key
		// from getKeys(), so it finds the rows as they are before the rewrite.
		if (AccessKayaModel.getKayaModelId(kayaModelId).getTableId()
				.equals(kayaModelId)) {
			updateSQL.append(" ELSE kindvalue END)");
			if (newBusinessKey.isFlg()) {
				updateSQL.append(updateBusinessIdSQL.toString() + " END)");
				updateSQL.append(updateOrientationKeySQL.toString() + " END)");
				updateSQL.append(updateUserInfoSQL.toString());
				updateSQL.append(updateWhere + ") AND businessid = '"
						+ getBusinessKey(AccessKayaModel
								.getKayaModelId(kayaModelId), paramater
								.getMapping().getKeys()) + "'");
			} else {
				updateSQL.append(updateUserInfoSQL.toString());
				updateSQL.append(updateKeyOnlyWhere + ") AND businessid = '"
						+ getBusinessKey(AccessKayaModel
								.getKayaModelId(kayaModelId), paramater
								.getMapping().getKeys()) + "'");
			}
		} else {
			updateSQL.append(" ELSE kindvalue END)");
			if (newBusinessKey.isFlg()) {
			updateSQL.append(updateBusinessIdSQL.toString() + " END)");
			updateSQL.append(updateOrientationKeySQL.toString() + " END)");
			updateSQL.append(updateUserInfoSQL.toString());
			// A child's rows are found by its parent's old key in businessid together with its own
			// old key in businesssubid.
			updateSQL.append(updateWhere + ") AND businessid = '"
					+ getBusinessKey(AccessKayaModel
							.getParentKayaModel(kayaModelId), paramater
							.getMapping().getKeys()) + "'"
					+ " AND businesssubid = '"
					+ getBusinessKey(AccessKayaModel
							.getKayaModelId(kayaModelId), paramater
							.getMapping().getKeys()) + "'");
			} else {
				updateSQL.append(updateUserInfoSQL.toString());
				updateSQL.append(updateKeyOnlyWhere + ") AND businessid = '"
						+ getBusinessKey(AccessKayaModel
								.getParentKayaModel(kayaModelId), paramater
								.getMapping().getKeys()) + "'"
						+ " AND businesssubid = '"
						+ getBusinessKey(AccessKayaModel
								.getKayaModelId(kayaModelId), paramater
								.getMapping().getKeys()) + "'");
			}
		}

		// The parentid filter applies in every branch and keeps the statement on the rows this
		// model owns.
		updateSQL.append(" AND parentid = '" + kayaModelId + "';");
		sqlStringList.add(updateSQL.toString());
		// When a key changed, a cascade is queued after the main statement. Every row whose
		// orientationkey starts with the entity's old path has the old key replaced by the new one
		// in orientationkey, and in businessid where businessid equals it exactly. The old path
		// comes from getOrientationKey over getKeys(), so that map must also hold the ancestors'
		// key values.
		if (newBusinessKey.isFlg()) {
			String cascadeSQL = "UPDATE "
					+ tableName
					+ " SET orientationkey = REPLACE(orientationkey,'"
					+ getBusinessKey(
							AccessKayaModel.getKayaModelId(kayaModelId),
							paramater.getMapping().getKeys())
					+ "','"
					+ getNewBusinessKey(AccessKayaModel
							.getKayaModelId(kayaModelId), paramater
							.getMapping(), newBusinessKey)
					+ "'),"
					+ "businessid = (CASE businessid WHEN "
					+ "'"
					+ getBusinessKey(AccessKayaModel.getKayaModelId(kayaModelId),
							paramater.getMapping().getKeys())
					+ "' THEN "
					+ "'"
					+ getNewBusinessKey(AccessKayaModel.getKayaModelId(kayaModelId), paramater.getMapping(), newBusinessKey)
					+ "' ELSE businessid END)"
					+ updateUserInfoSQL.toString()
					+ " WHERE orientationkey LIKE " + "'"
					+ getOrientationKey(AccessKayaModel.getKayaModelId(kayaModelId),paramater.getMapping().getKeys()) + "%'"; 
			System.out.println(cascadeSQL);
			sqlStringList.add(cascadeSQL);
		}
		System.out.println(updateSQL.toString());
		dBConnection.executeBatch(sqlStringList);
		return 0;
	}

	/**
	 * Batched form of updateKayaModelRow: each mapping gets its own UPDATE, plus a cascade when
	 * its key changes, built the same way. All of them are executed in one executeBatch call after
	 * the loop.
	 */
	public int updateKayaModelRows(Paramaters paramaters) {
		String kayaModelId = paramaters.getId();
		String tableName = AccessKayaModel.getKayaModelId(kayaModelId)
				.getTableId().replace('-', '_');
		List<String> sqlStringList = new ArrayList<String>();
		List<KayaMetaModel> kayaModelList = AccessKayaModel
				.getKayaModelByParentIdNotRole(kayaModelId);
		for (Mapping subEntity : paramaters.getMappings()) {
			// Each mapping rebuilds every clause builder from scratch, so nothing from the
			// previous mapping's statement carries over.
			StringBuilder updateSQL = new StringBuilder(
					"UPDATE "
							+ tableName
							+ " SET kindvalue = (CASE kind");
			StringBuilder updateBusinessIdSQL = new StringBuilder("");
			StringBuilder updateOrientationKeySQL = new StringBuilder("");
			StringBuilder updateUserInfoSQL = new StringBuilder("");
			if (AccessKayaModel.getKayaModelId(kayaModelId).getTableId()
					.equals(kayaModelId)) {
				updateBusinessIdSQL.append(",businessid = (CASE kind");
			} else {
				updateBusinessIdSQL.append(",businesssubid = (CASE kind");
			}
			updateOrientationKeySQL.append(",orientationkey = (CASE kind");
			updateUserInfoSQL.append(",updatedate = '"
					+ new Timestamp(System.currentTimeMillis()) + "'");
			updateUserInfoSQL.append(",updateuser = 'kaya'");
			StringBuilder updateWhere = new StringBuilder(" WHERE kind IN (");
			StringBuilder updateKeyOnlyWhere = new StringBuilder(" WHERE kind IN (");
			boolean flg = true;
			boolean keyOnlyflg = true;
			// A new holder per mapping keeps one mapping's key change from switching the other
			// mappings into key-rewrite mode.
			NewBusinessKey newBusinessKey = this.new NewBusinessKey();
			newBusinessKey.setFlg(false);
			for (KayaMetaModel kayaModel : kayaModelList) {
				if ("PropertyReference".equals(kayaModel
						.getMetaModelType())) {
					if (subEntity.getPropertys()
							.containsKey(kayaModel.getAttributesMap().get("KindKey"))) {
						updateSQL.append(" WHEN '" + (String) kayaModel.getAttributesMap().get("KindKey")
								+ "' THEN '"
								+ escapeLiteral(subEntity.getPropertys().get(
										kayaModel.getAttributesMap().get("KindKey"))) + "'");
						if (keyOnlyflg) {
							updateKeyOnlyWhere.append("'" + (String) kayaModel.getAttributesMap().get("KindKey") + "'");
							keyOnlyflg = false;
						} else {
							updateKeyOnlyWhere.append(",'"
									+ (String) kayaModel.getAttributesMap().get("KindKey") + "'");
						}
					}
					updateBusinessIdSQL
							.append(" WHEN "
									+ "'"
									+ (String) kayaModel.getAttributesMap().get("KindKey")
									+ "'"
									+ " THEN "
									+ "'"
									+ getNewBusinessKey(
											AccessKayaModel
													.getKayaModelId(kayaModelId),
											subEntity, newBusinessKey) + "'");
					updateOrientationKeySQL.append(" WHEN "
							+ "'" + (String) kayaModel.getAttributesMap().get("KindKey")
							+ "'" + " THEN replace(orientationkey," + "'"
							+ getBusinessKey(AccessKayaModel.getKayaModelId(kayaModelId), subEntity.getKeys()) + "',"
							+ "'" + getNewBusinessKey(AccessKayaModel.getKayaModelId(kayaModelId), subEntity, newBusinessKey) + "')");
					if (flg) {
						updateWhere.append("'" + (String) kayaModel.getAttributesMap().get("KindKey") + "'");
						flg = false;
					} else {
						updateWhere.append(",'" + (String) kayaModel.getAttributesMap().get("KindKey") + "'");
					}
				} else {
					if (subEntity.getPropertys()
							.containsKey(kayaModel.getAttributesMap().get("KindKey"))) {
						updateSQL
								.append(" WHEN '" + (String) kayaModel.getAttributesMap().get("KindKey") + "' THEN '"
										+ escapeLiteral(subEntity.getPropertys().get(
												kayaModel.getAttributesMap().get("KindKey")))
										+ "'");
						if (keyOnlyflg) {
							updateKeyOnlyWhere.append("'" + (String) kayaModel.getAttributesMap().get("KindKey") + "'");
							keyOnlyflg = false;
						} else {
							updateKeyOnlyWhere.append(",'"
									+ (String) kayaModel.getAttributesMap().get("KindKey") + "'");
						}
					}
					updateBusinessIdSQL
					.append(" WHEN "
							+ "'"
							+ (String) kayaModel.getAttributesMap().get(
									"KindKey") + "'" + " THEN "
							+ "'"
							+ getNewBusinessKey(
									AccessKayaModel
											.getKayaModelId(kayaModelId),
									subEntity, newBusinessKey) + "'");
					updateOrientationKeySQL.append(" WHEN "
							+ "'" + (String) kayaModel.getAttributesMap().get("KindKey")
							+ "'" + " THEN replace(orientationkey," + "'"
							+ getBusinessKey(AccessKayaModel.getKayaModelId(kayaModelId), subEntity.getKeys()) + "',"
							+ "'" + getNewBusinessKey(AccessKayaModel.getKayaModelId(kayaModelId), subEntity, newBusinessKey) + "')");
					if (flg) {
						updateWhere.append("'" + (String) kayaModel.getAttributesMap().get("KindKey") + "'");
						flg = false;
					} else {
						updateWhere.append(",'" + (String) kayaModel.getAttributesMap().get("KindKey") + "'");
					}
				}
			}

			// Here the kindvalue CASE is closed before the root/child choice, which yields the
			// same SQL as updateKayaModelRow, where it is closed inside each branch.
			updateSQL.append(" ELSE kindvalue END)");

			if (AccessKayaModel.getKayaModelId(kayaModelId).getTableId()
					.equals(kayaModelId)) {
				if (newBusinessKey.isFlg()) {
					updateSQL.append(updateBusinessIdSQL.toString() + " END)");
					updateSQL
							.append(updateOrientationKeySQL.toString() + " END)");
					updateSQL.append(updateUserInfoSQL.toString());
					updateSQL.append(updateWhere + ") AND businessid = '"
							+ getBusinessKey(
									AccessKayaModel.getKayaModelId(kayaModelId),
									subEntity.getKeys()) + "'");
				} else {
					updateSQL.append(updateUserInfoSQL.toString());
					updateSQL.append(updateKeyOnlyWhere + ") AND businessid = '"
							+ getBusinessKey(
									AccessKayaModel.getKayaModelId(kayaModelId),
									subEntity.getKeys()) + "'");
				}
			} else {
				if (newBusinessKey.isFlg()) {
				updateSQL.append(updateBusinessIdSQL.toString() + " END)");
				updateSQL.append(updateOrientationKeySQL.toString() + " END)");
				updateSQL.append(updateUserInfoSQL.toString());
				updateSQL
						.append(updateWhere
								+ ") AND businessid = '"
								+ getBusinessKey(
										AccessKayaModel
												.getParentKayaModel(kayaModelId),
										subEntity.getKeys()) + "'"
								+ " AND businesssubid = '"
								+ getBusinessKey(
										AccessKayaModel
												.getKayaModelId(kayaModelId),
										subEntity.getKeys()) + "'");
				} else {
					updateSQL.append(updateUserInfoSQL.toString());
					updateSQL
							.append(updateKeyOnlyWhere
									+ ") AND businessid = '"
									+ getBusinessKey(
											AccessKayaModel
													.getParentKayaModel(kayaModelId),
											subEntity.getKeys()) + "'"
									+ " AND businesssubid = '"
									+ getBusinessKey(
											AccessKayaModel
													.getKayaModelId(kayaModelId),
											subEntity.getKeys()) + "'");
				}
			}

			updateSQL.append(" AND parentid = '" + kayaModelId + "';");
			sqlStringList.add(updateSQL.toString());
			// The cascade is built from this mapping's own old and new keys and placed right after
			// its main statement.
			if (newBusinessKey.isFlg()) {
				String cascadeSQL = "UPDATE "
						+ tableName
						+ " SET orientationkey = REPLACE(orientationkey,'"
						+ getBusinessKey(
								AccessKayaModel.getKayaModelId(kayaModelId),
								subEntity.getKeys())
						+ "','"
						+ getNewBusinessKey(AccessKayaModel
								.getKayaModelId(kayaModelId), subEntity,
								newBusinessKey)
						+ "'),"
						+ "businessid = (CASE businessid WHEN "
						+ "'"
						+ getBusinessKey(AccessKayaModel.getKayaModelId(kayaModelId),
								subEntity.getKeys())
						+ "' THEN "
						+ "'"
						+ getNewBusinessKey(AccessKayaModel.getKayaModelId(kayaModelId), subEntity, newBusinessKey)
						+ "' ELSE businessid END)"
						+ updateUserInfoSQL.toString()
						+ " WHERE orientationkey LIKE " + "'"
						+ getOrientationKey(AccessKayaModel.getKayaModelId(kayaModelId),subEntity.getKeys()) + "%'"; 
				System.out.println(cascadeSQL);
				sqlStringList.add(cascadeSQL);
			}
			System.out.println(updateSQL.toString());
		}
		dBConnection.executeBatch(sqlStringList);
		return 0;
	}

	/**
	 * Runs the per-mapping updates of every Paramaters in the list, each against its own model's
	 * table and child kinds, and sends all statements, cascades included, in one batch.
	 */
	public int updateKayaModelRows(List<Paramaters> paramatersList) {
		List<String> sqlStringList = new ArrayList<String>();
		for (Paramaters paramaters : paramatersList) {
			String kayaModelId = paramaters.getId();
			String tableName = AccessKayaModel.getKayaModelId(kayaModelId)
					.getTableId().replace('-', '_');

			List<KayaMetaModel> kayaModelList = AccessKayaModel
					.getKayaModelByParentIdNotRole(kayaModelId);
			// Statements are appended in mapping order, each main UPDATE followed by its cascade
			// when there is one.
			for (Mapping subEntity : paramaters.getMappings()) {
				StringBuilder updateSQL = new StringBuilder(
						"UPDATE "
								+ tableName
								+ " SET kindvalue = (CASE kind");
				StringBuilder updateBusinessIdSQL = new StringBuilder("");
				StringBuilder updateOrientationKeySQL = new StringBuilder("");
				StringBuilder updateUserInfoSQL = new StringBuilder("");
				if (AccessKayaModel.getKayaModelId(kayaModelId).getTableId()
						.equals(kayaModelId)) {
					updateBusinessIdSQL.append(",businessid = (CASE kind");
				} else {
					updateBusinessIdSQL.append(",businesssubid = (CASE kind");
				}
				updateOrientationKeySQL
						.append(",orientationkey = (CASE kind");
				updateUserInfoSQL.append(",updatedate = '"
						+ new Timestamp(System.currentTimeMillis()) + "'");
				updateUserInfoSQL.append(",updateuser = 'kaya'");
				StringBuilder updateWhere = new StringBuilder(
						" WHERE kind IN (");
				StringBuilder updateKeyOnlyWhere = new StringBuilder(" WHERE kind IN (");
				boolean flg = true;
				boolean keyOnlyflg = true;
				NewBusinessKey newBusinessKey = this.new NewBusinessKey();
				newBusinessKey.setFlg(false);
				for (KayaMetaModel kayaModel : kayaModelList) {
					if ("PropertyReference".equals(kayaModel
							.getMetaModelType())) {
						if (subEntity.getPropertys()
								.containsKey(kayaModel.getAttributesMap().get("KindKey"))) {
							updateSQL.append(" WHEN '" + (String) kayaModel.getAttributesMap().get("KindKey")
									+ "' THEN '"
									+ escapeLiteral(subEntity.getPropertys().get(
											kayaModel.getAttributesMap().get("KindKey"))) + "'");
							if (keyOnlyflg) {
								updateKeyOnlyWhere.append("'" + (String) kayaModel.getAttributesMap().get("KindKey") + "'");
								keyOnlyflg = false;
							} else {
								updateKeyOnlyWhere.append(",'"
										+ (String) kayaModel.getAttributesMap().get("KindKey") + "'");
							}
						}
						updateBusinessIdSQL
						.append(" WHEN "
								+ "'"
								+ (String) kayaModel.getAttributesMap().get(
										"KindKey") + "'" + " THEN "
								
								+ "'"
								+ getNewBusinessKey(
										AccessKayaModel
												.getKayaModelId(kayaModelId),
										subEntity, newBusinessKey) + "'");
						updateOrientationKeySQL.append(" WHEN "
								+ "'" + (String) kayaModel.getAttributesMap().get("KindKey")
								+ "'" + " THEN replace(orientationkey," + "'"
								+ getBusinessKey(AccessKayaModel.getKayaModelId(kayaModelId), subEntity.getKeys()) + "',"
								+ "'" + getNewBusinessKey(AccessKayaModel.getKayaModelId(kayaModelId), subEntity, newBusinessKey) + "')");
						if (flg) {
							updateWhere.append("'" + (String) kayaModel.getAttributesMap().get("KindKey") + "'");
							flg = false;
						} else {
							updateWhere.append(",'" + (String) kayaModel.getAttributesMap().get("KindKey") + "'");
						}
					} else {
						if (subEntity.getPropertys()
								.containsKey(kayaModel.getAttributesMap().get("KindKey"))) {
							updateSQL
									.append(" WHEN '" + (String) kayaModel.getAttributesMap().get("KindKey") + "' THEN '"
											+ escapeLiteral(subEntity.getPropertys().get(
													kayaModel.getAttributesMap().get("KindKey")))
											+ "'");
							if (keyOnlyflg) {
								updateKeyOnlyWhere.append("'" + (String) kayaModel.getAttributesMap().get("KindKey") + "'");
								keyOnlyflg = false;
							} else {
								updateKeyOnlyWhere.append(",'"
										+ (String) kayaModel.getAttributesMap().get("KindKey") + "'");
							}
						}
						updateBusinessIdSQL
						.append(" WHEN "
								+ "'"
								+ (String) kayaModel.getAttributesMap().get(
										"KindKey") + "'" + " THEN "
										+ "'"
										+ getNewBusinessKey(
												AccessKayaModel
														.getKayaModelId(kayaModelId),
												subEntity, newBusinessKey) + "'");
						updateOrientationKeySQL.append(" WHEN "
								+ "'" + (String) kayaModel.getAttributesMap().get("KindKey")
								+ "'" + " THEN replace(orientationkey," + "'"
								+ getBusinessKey(AccessKayaModel.getKayaModelId(kayaModelId), subEntity.getKeys()) + "',"
								+ "'" + getNewBusinessKey(AccessKayaModel.getKayaModelId(kayaModelId), subEntity, newBusinessKey) + "')");
						if (flg) {
							updateWhere.append("'" + (String) kayaModel.getAttributesMap().get("KindKey") + "'");
							flg = false;
						} else {
							updateWhere.append(",'" + (String) kayaModel.getAttributesMap().get("KindKey") + "'");
						}
					}
				}

				updateSQL.append(" ELSE kindvalue END)");
				if (AccessKayaModel.getKayaModelId(kayaModelId).getTableId()
						.equals(kayaModelId)) {
					if (newBusinessKey.isFlg()) {
						updateSQL.append(updateBusinessIdSQL.toString()
								+ " END)");
						updateSQL.append(updateOrientationKeySQL.toString()
								+ " END)");
						updateSQL.append(updateUserInfoSQL.toString());
						updateSQL
								.append(updateWhere
										+ ") AND businessid = '"
										+ getBusinessKey(AccessKayaModel
												.getKayaModelId(kayaModelId),
												subEntity.getKeys()) + "'");
					} else {
						updateSQL.append(updateUserInfoSQL.toString());
						updateSQL
								.append(updateKeyOnlyWhere
										+ ") AND businessid = '"
										+ getBusinessKey(AccessKayaModel
												.getKayaModelId(kayaModelId),
												subEntity.getKeys()) + "'");
					}
				} else {
					if (newBusinessKey.isFlg()) {
						updateSQL.append(updateBusinessIdSQL.toString()
								+ " END)");
						updateSQL.append(updateOrientationKeySQL.toString()
								+ " END)");
						updateSQL.append(updateUserInfoSQL.toString());
						updateSQL
								.append(updateWhere
										+ ") AND businessid = '"
										+ getBusinessKey(AccessKayaModel
												.getParentKayaModel(kayaModelId),
												subEntity.getKeys()) + "'"
										+ " AND businesssubid = '"
										+ getBusinessKey(AccessKayaModel
												.getKayaModelId(kayaModelId),
												subEntity.getKeys()) + "'");
					} else {
						updateSQL.append(updateUserInfoSQL.toString());
						updateSQL
								.append(updateKeyOnlyWhere
										+ ") AND businessid = '"
										+ getBusinessKey(AccessKayaModel
												.getParentKayaModel(kayaModelId),
												subEntity.getKeys()) + "'"
										+ " AND businesssubid = '"
										+ getBusinessKey(AccessKayaModel
												.getKayaModelId(kayaModelId),
												subEntity.getKeys()) + "'");
					}
				}

				updateSQL.append(" AND parentid = '" + kayaModelId + "';");
				sqlStringList.add(updateSQL.toString());
				// The flag read here belongs to this mapping's holder only, created fresh above.
				if (newBusinessKey.isFlg()) {
					String cascadeSQL = "UPDATE "
							+ tableName
							+ " SET orientationkey = REPLACE(orientationkey,'"
							+ getBusinessKey(AccessKayaModel
									.getKayaModelId(kayaModelId), subEntity
									.getKeys())
							+ "','"
							+ getNewBusinessKey(AccessKayaModel
									.getKayaModelId(kayaModelId), subEntity,
									newBusinessKey)
							+ "'),"
							+ "businessid = (CASE businessid WHEN "
							+ "'"
							+ getBusinessKey(AccessKayaModel.getKayaModelId(kayaModelId),
									subEntity.getKeys())
							+ "' THEN "
							+ "'"
							+ getNewBusinessKey(AccessKayaModel.getKayaModelId(kayaModelId), subEntity, newBusinessKey)
							+ "' ELSE businessid END)"
							+ updateUserInfoSQL.toString()
							+ " WHERE orientationkey LIKE " + "'"
							+ getOrientationKey(AccessKayaModel.getKayaModelId(kayaModelId),subEntity.getKeys()) + "%'"; 
					System.out.println(cascadeSQL);
					sqlStringList.add(cascadeSQL);
				}
				System.out.println(updateSQL.toString());
			}
		}
		dBConnection.executeBatch(sqlStringList);
		return 0;
	}

	/**
	 * Finds entities whose property values start with the given texts. Every property whose key
	 * matches a child kind adds one test of kind equal to k and kindvalue LIKE 'v%', and the tests
	 * are chained so an entity must pass all of them. All rows of the matching entities are then
	 * returned in descending orientationkey order.
	 */
	public List<Map<String, String>> selectByFreeKind(Paramater paramater) {
		String kayaModelId = paramater.getId();
		List<Map<String, String>> kayaEntityList = new ArrayList<Map<String, String>>();
		String tableName = AccessKayaModel.getKayaModelId(kayaModelId)
				.getTableId().replace('-', '_');
		List<KayaMetaModel> kayaModelList = AccessKayaModel
				.getKayaModelByParentIdNotRole(kayaModelId);
		StringBuilder selectSQL = new StringBuilder(
				"SELECT gmeid,name,kind,kindtype,kindvalue,parentid,"
						+ "businessid,businesssubid,orientationkey,startdate,enddate,"
						+ "withdrawaldate,createdate,createuser,updatedate,updateuser,lockflg,lockuser"
						+ " FROM " + tableName);
		selectSQL.append(" WHERE orientationkey IN (");

		boolean flg = true;
		// each further condition wraps the previous subquery
		StringBuilder subquerySQL = new StringBuilder("");
		// With properties for kinds k1 and k2, the subquery becomes SELECT orientationkey FROM t
		// WHERE (orientationkey IN (SELECT orientationkey FROM t WHERE (kind = 'k1' AND kindvalue
		// LIKE 'v1%'))) AND (kind='k2' AND kindvalue LIKE 'v2%'). Each further kind wraps the
		// whole text again.
		for (KayaMetaModel kayaModel : kayaModelList) {
			if (paramater.getMapping().getPropertys()
					.containsKey(kayaModel.getAttributesMap().get("KindKey"))) {
				if (flg) {
					subquerySQL.append("SELECT orientationkey FROM "
							+ tableName
							+ " WHERE (kind = '"
							+ (String) kayaModel.getAttributesMap().get("KindKey")
							+ "' AND kindvalue LIKE " + "'"
							+ escapeLiteral(paramater.getMapping().getPropertys().get(
									kayaModel.getAttributesMap().get("KindKey"))) + "%')");
					flg = false;
				} else {
					subquerySQL.insert(0, " SELECT orientationkey FROM "
							+ tableName + " WHERE (orientationkey IN (");
					subquerySQL.append("))"
							+ " AND (kind='"
							+ (String) kayaModel.getAttributesMap().get("KindKey")
							+ "' AND kindvalue LIKE " + "'"
							+ escapeLiteral(paramater.getMapping().getPropertys().get(
									kayaModel.getAttributesMap().get("KindKey"))) + "%')");
				}
			}
		}

		// The trailing ')' closes the outer IN opened when selectSQL was started.
		selectSQL.append(subquerySQL.toString() + ")"
				+ " ORDER BY orientationkey DESC;");
		
		System.out.println(selectSQL.toString());
		// A fresh empty set replaces any set left from an earlier call, and that same object is
		// handed to executeQuery along with the SQL.
		paramater.setOrientationKeySet(new HashSet<String>());
		kayaEntityList = dBConnection.executeQuery(selectSQL.toString(), paramater.getOrientationKeySet());
		return kayaEntityList; 
	}

	/**
	 * Reads every row of one entity identified by the business-key values in getKeys(). A root is
	 * matched by businessid, and a child by its parent's key in businessid plus its own in
	 * businesssubid. Both are limited to parentid equal to the model id, which the child branch
	 * states twice.
	 */
	public List<Map<String, String>> selectByBusinessKeys(Paramater paramater) {
		List<Map<String, String>> kayaEntityList = new ArrayList<Map<String, String>>();
		String kayaModelId = paramater.getId();
		String tableName = AccessKayaModel.getKayaModelId(kayaModelId)
				.getTableId().replace('-', '_');
		String businessId = getBusinessKey(AccessKayaModel
				.getKayaModelId(kayaModelId), paramater.getMapping().getKeys());
		StringBuilder selectSQL = new StringBuilder(
				"SELECT gmeid,name,kind,kindtype,kindvalue,parentid,"
						+ "businessid,businesssubid,orientationkey,startdate,enddate,"
						+ "withdrawaldate,createdate,createuser,updatedate,updateuser,lockflg,lockuser"
						+ " FROM " + tableName);
		if (AccessKayaModel.getKayaModelId(kayaModelId).getTableId()
				.equals(kayaModelId)) {
			selectSQL.append(" WHERE businessid = '" + businessId + "'");
		} else {
			selectSQL.append(" WHERE parentid = '" + kayaModelId
					+ "' AND businessid = '"
					+ getBusinessKey(AccessKayaModel.getParentKayaModel(kayaModelId),
							paramater.getMapping().getKeys()) + "'"
					+ " AND businesssubid = '" + businessId + "'");
		}
		selectSQL.append(" AND parentid = '" + kayaModelId + "' ORDER BY orientationkey DESC;");
		paramater.setOrientationKeySet(new HashSet<String>());
		kayaEntityList = dBConnection.executeQuery(selectSQL.toString(), paramater.getOrientationKeySet());
		return kayaEntityList;
	}

	/**
	 * Returns all rows of every entity that has at least one row whose kindvalue contains
	 * paramater.getText(), with no parentid filter. Only backslashes and quotes are doubled, so %
	 * and _ in the text keep their LIKE meaning.
	 */
	public List<Map<String, String>> selectByFullText(Paramater paramater) {
		List<Map<String, String>> kayaEntityMapList = new ArrayList<Map<String, String>>();
		String kayaModelId = paramater.getId();
		String tableName = AccessKayaModel.getKayaModelId(kayaModelId)
				.getTableId().replace('-', '_');

		StringBuilder selectSQL = new StringBuilder(
				"SELECT gmeid,name,kind,kindtype,kindvalue,parentid,"
						+ "businessid,businesssubid,orientationkey,startdate,enddate,"
						+ "withdrawaldate,createdate,createuser,updatedate,updateuser,lockflg,lockuser"
						+ " FROM " + tableName + " WHERE orientationkey IN " + 
						"(SELECT orientationkey FROM " + tableName + " WHERE kindvalue like '%" + escapeLiteral(paramater.getText()) + "%') ORDER BY orientationkey DESC;");
		System.out.println(selectSQL.toString());
		paramater.setOrientationKeySet(new HashSet<String>());
		kayaEntityMapList = dBConnection.executeQuery(selectSQL.toString(), paramater.getOrientationKeySet());
		return kayaEntityMapList;
	}

	public int deleteByBusinessKey(Paramater paramater) {
		String kayaModelId = paramater.getId();
		String tableName = AccessKayaModel.getKayaModelId(kayaModelId)
				.getTableId().replace('-', '_');
		StringBuilder deleteSQL = new StringBuilder("DELETE FROM " + tableName);
		// Deletes an entity and everything under it, meaning any row whose orientationkey starts
		// with the entity's path. The path ends in '^', so '^A^' matches '^A^' and '^A^3^' but not
		// '^AB^'.
		deleteSQL.append(" WHERE orientationkey like '"
				+ getOrientationKey(AccessKayaModel.getKayaModelId(kayaModelId),
						paramater.getMapping().getKeys()) + "%';");
		System.out.println(deleteSQL);
		dBConnection.execute(deleteSQL.toString());
		return 0;
	}

	/**
	 * Issues one DELETE per mapping with the same prefix rule as deleteByBusinessKey, all in one
	 * batch.
	 */
	public int deleteByBusinessKeys(Paramaters paramaters) {
		List<String> sqlStringList = new ArrayList<String>();
		String kayaModelId = paramaters.getId();
		for (Mapping mapping : paramaters.getMappings()) {
			String tableName = AccessKayaModel.getKayaModelId(kayaModelId)
					.getTableId().replace('-', '_');
			StringBuilder deleteSQL = new StringBuilder("DELETE FROM "
					+ tableName);
			deleteSQL.append(" WHERE orientationkey like '"
					+ getOrientationKey(AccessKayaModel
							.getKayaModelId(kayaModelId), mapping.getKeys())
					+ "%';");
			System.out.println(deleteSQL);
			sqlStringList.add(deleteSQL.toString());
		}
		dBConnection.executeBatch(sqlStringList);
		return 0;
	}

	/**
	 * Handles each Paramaters as the single-Paramaters form does, gathering every DELETE into a
	 * single batch.
	 */
	public int deleteByBusinessKeys(List<Paramaters> paramatersList) {
		List<String> sqlStringList = new ArrayList<String>();
		for (Paramaters paramaters : paramatersList) {
			String kayaModelId = paramaters.getId();
			for (Mapping mapping : paramaters.getMappings()) {
				String tableName = AccessKayaModel.getKayaModelId(kayaModelId)
						.getTableId().replace('-', '_');
				StringBuilder deleteSQL = new StringBuilder("DELETE FROM "
						+ tableName);
				deleteSQL.append(" WHERE orientationkey like '"
						+ getOrientationKey(AccessKayaModel
								.getKayaModelId(kayaModelId), mapping.getKeys())
						+ "%';");
				System.out.println(deleteSQL);
				sqlStringList.add(deleteSQL.toString());
			}
		}
		dBConnection.executeBatch(sqlStringList);
		return 0;
	}

	/**
	 * Joins the model's business-key values from the map into '^'-delimited form that starts and
	 * ends with '^'. Keys [code, branch] with code A and branch 1 give '^A^1^'. A model with no
	 * business keys gives '^', and a missing value is written as null.
	 */
	private String getBusinessKey(KayaMetaModel kayaMetaModel,
			Map<String, Object> subEntity) {
		StringBuilder businessValue = new StringBuilder("^");

			for (String businessStr : kayaMetaModel.getBusinessKeys()) {
				businessValue.append(escapeLiteral(subEntity.get(businessStr)) + "^");
			}
		return businessValue.toString();
	}

	// Builds the key path from the table root down to this model, "^"-separated.
	private String getOrientationKey(KayaMetaModel kayaMetaModel,
			Map<String, Object> subEntity) {
		// For a child, its own key values are appended first and the parent's path is then put in
		// front, recursing until a model whose tableId equals its gmeId. For example, root key
		// code=A and child key line=3 give '^A^' + '3^' = '^A^3^'. Every level reads the same map,
		// so it must hold the key values of all ancestors as well.
		StringBuilder businessValue = new StringBuilder("");
		if (!kayaMetaModel.getTableId().equals(kayaMetaModel.getGmeId())) {
			for (String businessStr : kayaMetaModel.getBusinessKeys()) {
				businessValue.append(escapeLiteral(subEntity.get(businessStr)) + "^");
			}
			businessValue.insert(0, this.getOrientationKey(AccessKayaModel.getParentKayaModel(kayaMetaModel.getGmeId()), subEntity));
		} else {
			// At the root the path opens with '^', matching the string getBusinessKey builds for
			// the same model.
			businessValue.append("^");
				for (String businessStr : kayaMetaModel.getBusinessKeys()) {
					businessValue.append(escapeLiteral(subEntity.get(businessStr)) + "^");
				}
		}
		return businessValue.toString();
	}

	// Doubles backslashes and single quotes so the value can be placed inside a SQL string literal.
	private static String escapeLiteral(Object value) {
		// String.valueOf turns null into the text null, so absent values are stored as that word
		// rather than failing.
		return String.valueOf(value).replace("\\", "\\\\").replace("'", "''");
	}

	/**
	 * Builds the business key the entity will have after the update. Each key name takes its new
	 * value from the properties when present, otherwise the current value from getKeys(). For
	 * example, keys [code, branch], current {code A, branch 1} and properties {branch 2} give
	 * '^A^2^' and set the holder's flag.
	 */
	private String getNewBusinessKey(KayaMetaModel kayaMetaModel,
			Mapping mapping, NewBusinessKey newBusinessKey) {
		StringBuilder businessValue = new StringBuilder("^");
		Map<String, Object> subEntity = mapping.getPropertys();
		for (String businessStr : kayaMetaModel.getBusinessKeys()) {
			if (subEntity.containsKey(businessStr)) {
				businessValue.append(escapeLiteral(subEntity.get(businessStr)) + "^");
				// The flag is only ever set to true here; callers reset it by creating a new
				// holder.
				newBusinessKey.setFlg(true);
			} else {
				businessValue.append(escapeLiteral(mapping.getKeys().get(businessStr))
						+ "^");
			}
		}
		return businessValue.toString();
	}

	// flg is set when any business key value is being changed
	class NewBusinessKey {
		private boolean flg;
		private String businessKey;

		public boolean isFlg() {
			return flg;
		}

		public void setFlg(boolean flg) {
			this.flg = flg;
		}

		public String getBusinessKey() {
			return businessKey;
		}

		public void setBusinessKey(String businessKey) {
			this.businessKey = businessKey;
		}
	}

	/**
	 * Listeners must be added before insert(Paramater) runs to be consulted. Duplicates are kept,
	 * and each copy fires and adds its own workflow row.
	 */
	public void setWorkFlowListener(KayaSqlExecuteListener listener) {
		listeners.add(listener);
	}

	/**
	 * Column list shared by every INSERT here. Its 18 names fix the order in which insert and
	 * getWorkFlowString append values, so a column added here needs a matching value in each tuple
	 * builder.
	 */
	private StringBuilder getInsertSql(String tableName) {
		StringBuilder insertSQL = new StringBuilder(
				"INSERT INTO "
						+ tableName
						+ " ("
						+ "businessid,businesssubid,orientationkey,gmeid,kind,name,kindvalue,kindtype,securitycode,"
						+ "flowcode,flowsubcode,startdate,enddate,withdrawaldate,parentid,createdate,createuser,updatemachine"
						+ ")" + " VALUES ");
		return insertSQL;
	}

	/**
	 * Builds a one-tuple INSERT into the workflow model's table that stores the entity's keys,
	 * with the listener's action id as kindvalue. When the check below fails, it leaves a message
	 * on paramater and returns an empty builder.
	 */
	private StringBuilder getWorkFlowString(Paramater paramater,
			WorkFlowListener workFlowListener) {
		StringBuilder insertSQL = new StringBuilder("");
		KayaMetaModel kayaMetaWorkFlowModel = AccessKayaModel
				.getKayaModelId(workFlowListener.getWorkFlowId());
		String startId = (String)kayaMetaWorkFlowModel.getAttributesMap().get("Start");
		// The Start attribute gives a model id whose connection destinations are looked up; the
		// action model's parentId must be among them.
		if (!AccessKayaModel.getConnectionDes(startId).getKayaModelIdSet()
				.contains(AccessKayaModel.getKayaModelId(workFlowListener.getActionId()).getParentId())) {
			paramater.setMessage("Please make sure the Action ID.");
			return insertSQL;
		}
		String kayaModelId = paramater.getId();
		KayaMetaModel kayaMetaModel = AccessKayaModel.getKayaModelId(kayaModelId);
		// The row goes to the table of the workflow model, not the entity's table.
		String tableName = AccessKayaModel
				.getKayaModelId(workFlowListener.getWorkFlowId()).getTableId()
				.replace('-', '_');
		insertSQL = getInsertSql(tableName);
		insertSQL.append("(");
		// Uses the same root/child key columns as insert, so the workflow row carries the same
		// businessid, businesssubid and orientationkey as the entity rows.
		if (kayaMetaModel.getTableId().equals(kayaModelId)) {
			insertSQL.append("'"
					+ getBusinessKey(kayaMetaModel, paramater
							.getMapping().getPropertys()) + "'" + ",");
			insertSQL.append("'" + "'" + ",");
			insertSQL.append("'"
					+ getBusinessKey(kayaMetaModel, paramater
							.getMapping().getPropertys()) + "'" + ",");

		} else {
			insertSQL.append("'"
					+ getBusinessKey(
							AccessKayaModel.getParentKayaModel(kayaModelId),
							paramater.getMapping().getPropertys()) + "'"
					+ ",");
			insertSQL.append("'"
					+ getBusinessKey(kayaMetaModel, paramater
							.getMapping().getPropertys()) + "'" + ",");
			insertSQL.append("'"
					+ getOrientationKey(
							AccessKayaModel.getKayaModelId(kayaModelId),
							paramater.getMapping().getPropertys()) + "'"
					+ ",");
		}
		// Unlike the entity rows, gmeid, kind and name come from the entity model itself rather
		// than a child model, and kindvalue holds the action id.
		insertSQL.append("'" + kayaMetaModel
				.getGmeId() + "',");
		insertSQL.append("'"
				+ (String) kayaMetaModel.getAttributesMap().get(
						"KindKey") + "',");
		insertSQL.append("'"
				+ kayaMetaModel.getName() + "',");
		insertSQL.append("'"
				+ workFlowListener.getActionId() + "',");
		insertSQL.append("'" + kayaMetaModel
				.getMetaModelType() + "',");
		insertSQL.append("'" + "',");
		insertSQL.append("'" + "',");
		insertSQL.append("'" + "',");
		// The four dates use {ts} escapes, as in insert(Paramater), each read from the clock
		// separately.
		insertSQL.append("{ts '"
				+ new Timestamp(System.currentTimeMillis()) + "'},");
		insertSQL.append("{ts '"
				+ new Timestamp(System.currentTimeMillis()) + "'},");
		insertSQL.append("{ts '"
				+ new Timestamp(System.currentTimeMillis()) + "'},");
		insertSQL.append("'" + kayaModelId + "'" + ",");
		insertSQL.append("{ts '"
				+ new Timestamp(System.currentTimeMillis()) + "'},");
		insertSQL.append("'" + "demo_user" + "'" + ",");
		// This builder closes with ');' itself, so it is a complete statement ready for the batch.
		insertSQL.append("'" + "');");
		return insertSQL;
	}
}
