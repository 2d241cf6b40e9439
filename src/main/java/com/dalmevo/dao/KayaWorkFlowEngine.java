/*
 * Stores model-driven entities as key/value rows. Each entity becomes one row per child model
 * ("kind") of its meta-model, in a table named after the model's table id with '-' turned into
 * '_'. Every public method looks the meta-model up through AccessKayaModel's static calls and
 * builds SQL text with '?' placeholders, while bind collects the matching values in order. Text
 * and values then go to the shared DbConnection_Backup instance, as one statement or as
 * index-paired lists for executeBatch. Rows are linked by caret-delimited keys: businessid and
 * businesssubid hold an entity's own key, and orientationkey holds the path of keys from the root
 * model, which lets updates cascade and deletes remove a whole subtree by prefix.
 */
package com.dalmevo.dao;

import com.dalmevo.bean.Mapping;
import com.dalmevo.bean.Paramater;
import com.dalmevo.bean.Paramaters;
import com.dalmevo.core.AccessKayaModel;
import com.dalmevo.core.DbConnection_Backup;
import com.dalmevo.core.WorkFlowConnection;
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
 * Keeps no per-call state in fields; every method builds its SQL and parameter lists in locals, so
 * calls on one instance interact only through the shared connection and the listener list.
 */
public final class KayaWorkFlowEngine {
	/**
	 * One connection object obtained when the engine is created; single statements go through
	 * execute, and lists of statements go through executeBatch with a parameter list at the same
	 * index for each statement.
	 */
	private DbConnection_Backup dBConnection = DbConnection_Backup.getInstance();
	/**
	 * Listeners in registration order, duplicates kept; only excuteKayaWorkFlow reads this list,
	 * through notifyWorkFlowListeners.
	 */
	private List<KayaSqlExecuteListener> listeners = new ArrayList<KayaSqlExecuteListener>();
	
	public KayaWorkFlowEngine(){
		// The created instance is discarded, so only what the AccessKayaModel constructor does
		// takes effect; every later lookup uses its static methods.
		new AccessKayaModel();
	}

	/**
	 * Writes one row per role model of the workflow given by the workflow id into the workflow
	 * model's table, then notifies workflow listeners with the entity's orientation key. Both
	 * paths return 0; a failed CRUD check shows only as the error flag and message set on the
	 * parameter.
	 */
	public int excuteKayaWorkFlow(Paramater paramater) {
		// Calling equals on the literal means a null CRUD value fails the check instead of
		// throwing.
		if (!"workflow".equals(paramater.getCrud())) {
			paramater.setError(true);
			paramater.setMessage("Please make sure the parameters of 'CRUD' are correct.");
			return 0;
		}
		String kayaModelId = paramater.getId();
		String kayaWorkFlowId = paramater.getWorkflowid();
		// The entity's own meta-model; it decides below whether the entity is a root or a child
		// model.
		KayaMetaModel kayaMetaModel = AccessKayaModel.getKayaModelId(kayaModelId);
		List<KayaMetaModel> workFlowKayaModelList = AccessKayaModel.getKayaWorkFlowRole(kayaWorkFlowId);
		// The table belongs to the workflow model, not to the entity model kayaModelId, so these
		// rows are written to the workflow's table.
		String tableName = AccessKayaModel.getKayaModelId(paramater.getWorkflowid()).getTableId().replace('-', '_');
		StringBuilder insertSQL = this.getInsertSqlString(tableName);
		List<String> params = new ArrayList<String>();
		// flg marks the first tuple so that every later one starts with a comma, e.g. three roles
		// give "(...),(...),(...)".
		boolean flg = true;
		// Holds the last computed key after the loop for the listener call; with an empty role
		// list no tuple is appended and listeners receive this empty string.
		String orientationKey="";
		for (KayaMetaModel kayaModel : workFlowKayaModelList) {
			if (flg) {
				insertSQL.append("(");
				flg = false;
			} else {
				insertSQL.append(",(");
			}
			// A model whose table id equals its own id owns its table (a root): its key fills
			// businessid and businesssubid stays empty. Otherwise businessid gets the parent
			// model's key and businesssubid gets this model's key.
			if (kayaMetaModel.getTableId().equals(kayaModelId)) {
				insertSQL.append(bind(params, this.getBusinessKey(kayaMetaModel, paramater.getMapping().getPropertys()))+",");
				insertSQL.append("'',");
				// The same key is computed again, so for a root the orientation key equals the
				// bound businessid, e.g. "^A^" for a single key value A.
				orientationKey=this.getBusinessKey(kayaMetaModel, paramater.getMapping().getPropertys());
			} else {
				// Parent and child keys are both read from the same properties map, so it must
				// hold the key fields of both models.
				insertSQL.append(bind(params, this.getBusinessKey(AccessKayaModel.getParentKayaModel(kayaModelId), paramater.getMapping().getPropertys()))+",");
				insertSQL.append(bind(params, this.getBusinessKey(kayaMetaModel, paramater.getMapping().getPropertys()))+",");
				// For a child the orientation key is the full path from the root, such as "^A^X^";
				// it depends only on kayaModelId and the properties, so every role gets the same
				// value.
				orientationKey=this.getOrientationKey(AccessKayaModel.getKayaModelId(kayaModelId), paramater.getMapping().getPropertys());
			}
			// Each bind call adds its value at the moment its '?' is appended, which keeps params
			// in the same order as the placeholders; moving an append means moving its value with
			// it.
			insertSQL.append(bind(params, orientationKey)+",");
			// A PropertyReference row stores the model it refers to (its "referred" attribute) in
			// the gmeid column; every other type stores its own gme id, and the remaining columns
			// are filled the same way in both branches.
			if("PropertyReference".equals(kayaModel.getMetaModelType())){
				insertSQL.append("'"+kayaModel.getAttributesMap().get("referred")+"',");
				insertSQL.append("'"+kayaModel.getAttributesMap().get("KindKey")+"',");
				insertSQL.append("'"+kayaModel.getName()+"',");
				// kindvalue is looked up in the request properties by the role's KindKey, so an
				// absent entry is stored as the text "null".
				insertSQL.append(bind(params, paramater.getMapping().getPropertys().get(kayaModel.getAttributesMap().get("KindKey")))+",");				
			}else{
				insertSQL.append("'"+kayaModel.getGmeId()+"',");
				insertSQL.append("'"+kayaModel.getAttributesMap().get("KindKey")+"',");
				insertSQL.append("'"+kayaModel.getName()+"',");
				insertSQL.append(bind(params, paramater.getMapping().getPropertys().get(kayaModel.getAttributesMap().get("KindKey")))+",");
			}
			// kindtype is the model type; the three empty strings that follow fill securitycode,
			// flowcode and flowsubcode, in the column order of getInsertSqlString.
			insertSQL.append("'"+kayaModel.getMetaModelType()+"',");
			insertSQL.append("'',");
			insertSQL.append("'',");
			insertSQL.append("'',");
			// The JDBC escape {ts '...'} lets the driver read Timestamp.toString text; these three
			// stamps fill startdate, enddate and withdrawaldate and come from separate clock
			// reads, so they can differ by milliseconds.
			insertSQL.append("{ts '"+new Timestamp(System.currentTimeMillis())+"'},");
			insertSQL.append("{ts '"+new Timestamp(System.currentTimeMillis())+"'},");
			insertSQL.append("{ts '"+new Timestamp(System.currentTimeMillis())+"'},");
			// parentid is the entity model id for every row of this call.
			insertSQL.append("'"+kayaModelId+"',");
			// createdate, followed by createuser and updatemachine, completing the 18 values of
			// the tuple.
			insertSQL.append("{ts '"+new Timestamp(System.currentTimeMillis())+"'},");
			insertSQL.append("'sampleuser',");
			insertSQL.append("'')");
		}
		insertSQL.append(";");
		// The whole multi-row insert is one statement, sent with params in placeholder order.
		this.dBConnection.execute(insertSQL.toString(), params);
		// Listeners run after the insert call returns, with the orientation key of the last tuple.
		notifyWorkFlowListeners(orientationKey);
		System.out.println(insertSQL.toString());
		return 0;
	}
	
	/**
	 * Inserts one row per non-role child model of the given entity model into that model's own
	 * table, with keys from the mapping's keys and kind values from its properties. Unlike the
	 * other inserts it does no CRUD check and derives businesssubid from the clock. It also fills
	 * Action values from workflow connections and reads dates from each model's StartDate and
	 * EndDate attributes.
	 */
	public int insertKayaModelWorkFlowRow(Paramater paramater) {
		String kayaModelId = paramater.getId();
		List<KayaMetaModel> kayaModelList = AccessKayaModel.getKayaModelByParentIdNotRole(kayaModelId);
		KayaMetaModel kayaMetaModel = AccessKayaModel.getKayaModelId(kayaModelId);
		String tableName = AccessKayaModel.getKayaModelId(kayaModelId).getTableId().replace('-', '_');
		StringBuilder insertSQL = this.getInsertSqlString(tableName);
		List<String> params = new ArrayList<String>();
		boolean flg = true;
		for (KayaMetaModel kayaModel : kayaModelList) {
			if (flg) {
				insertSQL.append("(");
				flg = false;
			} else {
				insertSQL.append(",(");
			}
			// Same root test as the other inserts: a model whose table id equals its id writes its
			// key to businessid.
			if (kayaMetaModel.getTableId().equals(kayaModelId)) {
				insertSQL.append(bind(params, this.getBusinessKey(kayaMetaModel, paramater.getMapping().getKeys()))+",");
				// The root row's businesssubid is the clock value wrapped in carets, e.g. "^123^"
				// for a millisecond value of 123.
				insertSQL.append("'^"+System.currentTimeMillis()+"^',");
				// For a root, orientationkey equals businessid.
				insertSQL.append(bind(params, this.getBusinessKey(kayaMetaModel, paramater.getMapping().getKeys()))+",");
			} else {
				insertSQL.append(bind(params, this.getBusinessKey(AccessKayaModel.getParentKayaModel(kayaModelId), paramater.getMapping().getKeys()))+",");
				// A child's sub-key gets the clock value and a closing caret appended, e.g. key
				// "^X^" at millis 123 becomes "^X^123^"; the clock is read per row, so rows of one
				// call can carry different values.
				insertSQL.append(bind(params, this.getBusinessKey(kayaMetaModel, paramater.getMapping().getKeys())+System.currentTimeMillis()+"^")+",");
				// The orientation path is built from the same keys map, which therefore needs the
				// key fields of every ancestor model.
				insertSQL.append(bind(params, this.getOrientationKey(AccessKayaModel.getKayaModelId(kayaModelId), paramater.getMapping().getKeys()))+",");
			}
			if("PropertyReference".equals(kayaModel.getMetaModelType())){
				insertSQL.append("'"+kayaModel.getAttributesMap().get("referred")+"',");
				insertSQL.append("'"+kayaModel.getAttributesMap().get("KindKey")+"',");
				insertSQL.append("'"+kayaModel.getName()+"',");
				insertSQL.append(bind(params, paramater.getMapping().getPropertys().get(kayaModel.getAttributesMap().get("KindKey")))+",");				
			}else if("Action".equals(kayaModel.getMetaModelType())){
				insertSQL.append("'"+kayaModel.getGmeId()+"',");
				insertSQL.append("'"+kayaModel.getAttributesMap().get("KindKey")+"',");
				insertSQL.append("'"+kayaModel.getName()+"',");
				WorkFlowConnection workFlowConnection = AccessKayaModel.getConnectionDes(kayaModel.getGmeId());
				// A reversed connection stores the parent id of the gme id; otherwise the string
				// form of the connection object is stored.
				if(workFlowConnection.isReverse()){
					insertSQL.append("'"+AccessKayaModel.getParentId(kayaModel.getGmeId())+"',");
				}else{
					insertSQL.append("'"+AccessKayaModel.getConnectionDes(kayaModel.getGmeId())+"',");
				}
			}else{
				insertSQL.append("'"+kayaModel.getGmeId()+"',");
				insertSQL.append("'"+kayaModel.getAttributesMap().get("KindKey")+"',");
				insertSQL.append("'"+kayaModel.getName()+"',");
				insertSQL.append(bind(params, paramater.getMapping().getPropertys().get(kayaModel.getAttributesMap().get("KindKey")))+",");
			}
			// kindtype, then empty securitycode, flowcode and flowsubcode.
			insertSQL.append("'"+kayaModel.getMetaModelType()+"',");
			insertSQL.append("'',");
			insertSQL.append("'',");
			insertSQL.append("'',");
			// Dates come from the model's attributes, cast to String and parsed by
			// Timestamp.valueOf, which accepts yyyy-[m]m-[d]d hh:mm:ss[.f...] and throws
			// IllegalArgumentException for a missing or malformed value.
			insertSQL.append("'"+Timestamp.valueOf((String)kayaModel.getAttributesMap().get("StartDate"))+"',");
			insertSQL.append("'"+Timestamp.valueOf((String)kayaModel.getAttributesMap().get("EndDate"))+"',");
			// EndDate fills both enddate and withdrawaldate.
			insertSQL.append("'"+Timestamp.valueOf((String)kayaModel.getAttributesMap().get("EndDate"))+"',");
			// parentid here is each child model's own parent id, not the entity model id used by
			// the other inserts.
			insertSQL.append("'"+kayaModel.getParentId()+"',");
			insertSQL.append("'"+new Timestamp(System.currentTimeMillis())+"',");
			insertSQL.append("'sampleuser',");
			insertSQL.append("'')");
		}
		insertSQL.append(";");
		this.dBConnection.execute(insertSQL.toString(), params);
		System.out.println(insertSQL.toString());
		return 0;
	}
	

	/**
	 * Inserts an entity's rows into the workflow model's table. The set of rows follows the
	 * non-role children of the workflow model's parent, while the keys come from the entity model
	 * kayaModelId. Both paths return 0; a wrong CRUD value only sets the error flag and message.
	 */
	public int insertKayaModelRows(Paramater paramater) {
		if (!"workflow".equals(paramater.getCrud())) {
			paramater.setError(true);
			paramater.setMessage("Please make sure the parameters of 'CRUD' are correct.");
			return 0;
		}
		String kayaModelId = paramater.getId();
		KayaMetaModel kayaMetaModel = AccessKayaModel.getKayaModelId(kayaModelId);
		// The list of kinds is driven by the workflow model's parent, so the kinds written follow
		// that model even though keys and parentid come from kayaModelId.
		List<KayaMetaModel> kayaModelList = AccessKayaModel.getKayaModelByParentIdNotRole(AccessKayaModel.getKayaModelId(paramater.getWorkflowid()).getParentId());
		String tableName = AccessKayaModel.getKayaModelId(paramater.getWorkflowid()).getTableId().replace('-', '_');
		StringBuilder insertSQL = this.getInsertSqlString(tableName);
		List<String> params = new ArrayList<String>();
		boolean flg = true;
		for (KayaMetaModel kayaModel : kayaModelList) {
			if (flg) {
				insertSQL.append("(");
				flg = false;
			} else {
				insertSQL.append(",(");
			}
			// Root test on the entity model: a root writes its key to businessid and
			// orientationkey and leaves businesssubid empty.
			if (kayaMetaModel.getTableId().equals(kayaModelId)) {
				insertSQL.append(bind(params, this.getBusinessKey(kayaMetaModel, paramater.getMapping().getPropertys()))+",");
				insertSQL.append("'',");
				insertSQL.append(bind(params, this.getBusinessKey(kayaMetaModel, paramater.getMapping().getPropertys()))+",");
			} else {
				// For a child, businessid is the parent's key and businesssubid its own key, both
				// read from the properties.
				insertSQL.append(bind(params, this.getBusinessKey(AccessKayaModel.getParentKayaModel(kayaModelId), paramater.getMapping().getPropertys()))+",");
				insertSQL.append(bind(params, this.getBusinessKey(kayaMetaModel, paramater.getMapping().getPropertys()))+",");
				insertSQL.append(bind(params, this.getOrientationKey(AccessKayaModel.getKayaModelId(kayaModelId), paramater.getMapping().getPropertys()))+",");
			}
			// PropertyReference rows store their "referred" model in gmeid; kind values come from
			// properties by KindKey, with absent ones stored as "null".
			if("PropertyReference".equals(kayaModel.getMetaModelType())){
				insertSQL.append("'"+kayaModel.getAttributesMap().get("referred")+"',");
				insertSQL.append("'"+kayaModel.getAttributesMap().get("KindKey")+"',");
				insertSQL.append("'"+kayaModel.getName()+"',");
				insertSQL.append(bind(params, paramater.getMapping().getPropertys().get(kayaModel.getAttributesMap().get("KindKey")))+",");				
			}else{
				insertSQL.append("'"+kayaModel.getGmeId()+"',");
				insertSQL.append("'"+kayaModel.getAttributesMap().get("KindKey")+"',");
				insertSQL.append("'"+kayaModel.getName()+"',");
				insertSQL.append(bind(params, paramater.getMapping().getPropertys().get(kayaModel.getAttributesMap().get("KindKey")))+",");
			}
			insertSQL.append("'"+kayaModel.getMetaModelType()+"',");
			insertSQL.append("'',");
			insertSQL.append("'',");
			insertSQL.append("'',");
			// Plain quoted timestamps, without the {ts} escape used by excuteKayaWorkFlow, for
			// startdate, enddate and withdrawaldate.
			insertSQL.append("'"+new Timestamp(System.currentTimeMillis())+"',");
			insertSQL.append("'"+new Timestamp(System.currentTimeMillis())+"',");
			insertSQL.append("'"+new Timestamp(System.currentTimeMillis())+"',");
			// parentid is the entity model id.
			insertSQL.append("'"+kayaModelId+"',");
			insertSQL.append("'"+new Timestamp(System.currentTimeMillis())+"',");
			insertSQL.append("'sampleuser',");
			insertSQL.append("'')");
		}
		insertSQL.append(";");
		this.dBConnection.execute(insertSQL.toString(), params);
		System.out.println(insertSQL.toString());
		return 0;
	}
	
	/**
	 * Batch insert: builds one multi-row INSERT per Paramaters, with a tuple for every pair of
	 * mapping and non-role child model, e.g. 2 mappings over 3 models give 6 tuples. All
	 * statements are sent in one executeBatch call.
	 */
	public int insertKayaModelRows(List<Paramaters> paramatersList) {
		List<String> sqlStringList = new ArrayList<String>();
		List<List<String>> paramsList = new ArrayList<List<String>>();
		for(Paramaters paramaters : paramatersList){			
			String kayaModelId = paramaters.getId();
			List<KayaMetaModel> kayaModelList = AccessKayaModel.getKayaModelByParentIdNotRole(kayaModelId);
			KayaMetaModel kayaMetaModel = AccessKayaModel.getKayaModelId(kayaModelId);
			// Here the table comes from the entity model itself, not from a workflow model.
			String tableName = kayaMetaModel.getTableId().replace('-', '_');
			StringBuilder insertSQL = this.getInsertSqlString(tableName);
			List<String> params = new ArrayList<String>();
			// flg is reset once per Paramaters, so the comma logic runs across all mappings that
			// share one statement.
			boolean flg = true;
			for(Mapping subEntity : paramaters.getMappings()){
				for (KayaMetaModel kayaModel : kayaModelList) {
					if (flg) {
						insertSQL.append("(");
						flg = false;
					} else {
						insertSQL.append(",(");
					}
					// Each mapping supplies its own keys through its properties; the root or child
					// choice is the same for every mapping of the model.
					if (kayaMetaModel.getTableId().equals(kayaModelId)) {
						insertSQL.append(bind(params, this.getBusinessKey(kayaMetaModel, subEntity.getPropertys()))+",");
						insertSQL.append("'',");
						insertSQL.append(bind(params, this.getBusinessKey(kayaMetaModel, subEntity.getPropertys()))+",");
					} else {
						insertSQL.append(bind(params, this.getBusinessKey(AccessKayaModel.getParentKayaModel(kayaModelId), subEntity.getPropertys()))+",");
						insertSQL.append(bind(params, this.getBusinessKey(kayaMetaModel, subEntity.getPropertys()))+",");
						insertSQL.append(bind(params, this.getOrientationKey(AccessKayaModel.getKayaModelId(kayaModelId), subEntity.getPropertys()))+",");
					}
					if("PropertyReference".equals(kayaModel.getMetaModelType())){
						insertSQL.append("'"+kayaModel.getAttributesMap().get("referred")+"',");
						insertSQL.append("'"+kayaModel.getAttributesMap().get("KindKey")+"',");
						insertSQL.append("'"+kayaModel.getName()+"',");
						// Kind values come from the current mapping's properties, so each mapping
						// yields its own set of rows.
						insertSQL.append(bind(params, subEntity.getPropertys().get(kayaModel.getAttributesMap().get("KindKey")))+",");				
					}else{
						insertSQL.append("'"+kayaModel.getGmeId()+"',");
						insertSQL.append("'"+kayaModel.getAttributesMap().get("KindKey")+"',");
						insertSQL.append("'"+kayaModel.getName()+"',");
						insertSQL.append(bind(params, subEntity.getPropertys().get(kayaModel.getAttributesMap().get("KindKey")))+",");
					}
					insertSQL.append("'"+kayaModel.getMetaModelType()+"',");
					insertSQL.append("'',");
					insertSQL.append("'',");
					insertSQL.append("'',");
					insertSQL.append("'"+new Timestamp(System.currentTimeMillis())+"',");
					insertSQL.append("'"+new Timestamp(System.currentTimeMillis())+"',");
					insertSQL.append("'"+new Timestamp(System.currentTimeMillis())+"',");
					insertSQL.append("'"+kayaModelId+"',");
					insertSQL.append("'"+new Timestamp(System.currentTimeMillis())+"',");
					insertSQL.append("'sampleuser',");
					// Each tuple ends with createdate, createuser and an empty updatemachine, as
					// in the single-entity insert.
					insertSQL.append("'')");
				}
			}
			
			insertSQL.append(";");
			System.out.println(insertSQL.toString());
			// The SQL list and the params list grow together, so index i of one always belongs to
			// index i of the other.
			sqlStringList.add(insertSQL.toString());
			paramsList.add(params);
		}
		
		this.dBConnection.executeBatch(sqlStringList, paramsList);
		
		return 0;
	}

	/**
	 * Updates the rows of one entity, found by the old key values in the mapping's keys. Kind
	 * values supplied in the properties are rewritten through a CASE on kind. If any business-key
	 * field also appears in the properties, the key columns and orientation keys are rewritten
	 * too, and a second statement renames the key below the entity's path. Both go to
	 * executeBatch, main update first.
	 */
	public int updateKayaModelRow(Paramater paramater) {
		String kayaModelId = paramater.getId();
		List<KayaMetaModel> kayaModelList = AccessKayaModel.getKayaModelByParentIdNotRole(kayaModelId);
		String tableName = AccessKayaModel.getKayaModelId(kayaModelId).getTableId().replace('-', '_');
		List<String> sqlStringList = new ArrayList<String>();
		List<List<String>> paramsList = new ArrayList<List<String>>();
		// The statement is assembled from fragments (the kindvalue CASE, the optional key CASEs,
		// user info, WHERE); each fragment keeps its own value list so the values can be merged
		// later in text order.
		StringBuilder updateSQL = new StringBuilder(new StringBuilder("UPDATE ").append(tableName).append(" SET kindvalue = (CASE kind").toString());
		List<String> params = new ArrayList<String>();
		StringBuilder updateBusinessIdSQL=new StringBuilder("");
		List<String> businessIdParams = new ArrayList<String>();
		StringBuilder updateOrientationKeySQL=new StringBuilder("");
		List<String> orientationKeyParams = new ArrayList<String>();
		StringBuilder updateUserInfoSQL=new StringBuilder("");
		// Root models rewrite businessid; child models rewrite businesssubid, because their
		// businessid holds the parent's key.
		if(AccessKayaModel.getKayaModelId(kayaModelId).getTableId().equals(kayaModelId)){
			updateBusinessIdSQL.append(",businessid = (CASE kind");
		}else{
			updateBusinessIdSQL.append(",businesssubid = (CASE kind");	
		}
		updateOrientationKeySQL.append(",orientationkey = (CASE kind");
		// One clock read stamps updatedate and is reused by the cascade statement.
		updateUserInfoSQL.append(new StringBuilder(",updatedate = '").append(new Timestamp(System.currentTimeMillis())).append("'").toString());
		updateUserInfoSQL.append(",updateuser = 'kaya'");
		// updateWhere lists every kind of the model and is used when the key changes, so every row
		// of the entity receives the new key.
		StringBuilder updateWhere = new StringBuilder(" WHERE kind IN (");
		// updateKeyOnlyWhere lists only the kinds whose values are supplied and is used when the
		// key stays the same.
		StringBuilder updateKeyOnlyWhere = new StringBuilder(" WHERE kind IN (");
		boolean flg = true;
		boolean keyOnlyflg = true;
		// Mutable holder that getNewBusinessKey sets when a key field is supplied; it starts false
		// and nothing resets it, so one supplied key field marks the whole update as a key change.
		NewBusinessKey newBusinessKey = this.new NewBusinessKey();
		newBusinessKey.setFlg(false);
		for (KayaMetaModel kayaModel : kayaModelList) {
			if("PropertyReference".equals(kayaModel.getMetaModelType())){
				// Only supplied properties get a WHEN branch for kindvalue; the ELSE added after
				// the loop keeps the values of the other kinds.
				if (paramater.getMapping().getPropertys().containsKey(kayaModel.getAttributesMap().get("KindKey"))) {
					updateSQL.append(" WHEN '").append((String) kayaModel.getAttributesMap().get("KindKey"))
							.append("' THEN ")
							.append(bind(params, paramater.getMapping().getPropertys().get(kayaModel.getAttributesMap().get("KindKey"))));
					if (keyOnlyflg) {
						updateKeyOnlyWhere.append("'").append((String) kayaModel.getAttributesMap().get("KindKey")).append("'");
						keyOnlyflg = false;
					} else {
						updateKeyOnlyWhere.append(",'").append((String) kayaModel.getAttributesMap().get("KindKey")).append("'");
					}
				}
				// Every kind gets the same new-key WHEN branch, e.g. keys {code:A} and properties
				// {code:C} give "^C^" for all rows of the entity.
				updateBusinessIdSQL.append(" WHEN '").append((String) kayaModel.getAttributesMap().get("KindKey"))
				.append("' THEN ")
				.append(bind(businessIdParams, getNewBusinessKey(AccessKayaModel.getKayaModelId(kayaModelId),paramater.getMapping(),newBusinessKey)));
				// orientationkey is rewritten with SQL replace of the old key by the new one, e.g.
				// "^A^" becomes "^C^" when code changes from A to C.
				updateOrientationKeySQL.append(" WHEN '").append((String) kayaModel.getAttributesMap().get("KindKey"))
				.append("' THEN replace(orientationkey,")
				.append(bind(orientationKeyParams, getBusinessKey(AccessKayaModel.getKayaModelId(kayaModelId),paramater.getMapping().getKeys()))).append(",")
				.append(bind(orientationKeyParams, getNewBusinessKey(AccessKayaModel.getKayaModelId(kayaModelId),paramater.getMapping(),newBusinessKey))).append(")");
				if (flg) {
					updateWhere.append("'").append((String) kayaModel.getAttributesMap().get("KindKey")).append("'");
					flg = false;
				} else {
					updateWhere.append(",'").append((String) kayaModel.getAttributesMap().get("KindKey")).append("'");
				}	
			}else{
				// All other model types are handled exactly like PropertyReference here.
				if (paramater.getMapping().getPropertys().containsKey(kayaModel.getAttributesMap().get("KindKey"))) {
					updateSQL.append(" WHEN '").append((String) kayaModel.getAttributesMap().get("KindKey"))
							.append("' THEN ")
							.append(bind(params, paramater.getMapping().getPropertys().get(kayaModel.getAttributesMap().get("KindKey"))));
					if (keyOnlyflg) {
						updateKeyOnlyWhere.append("'").append((String) kayaModel.getAttributesMap().get("KindKey")).append("'");
						keyOnlyflg = false;
					} else {
						updateKeyOnlyWhere.append(",'").append((String) kayaModel.getAttributesMap().get("KindKey")).append("'");
					}
				}
				updateBusinessIdSQL.append(" WHEN '").append((String) kayaModel.getAttributesMap().get("KindKey"))
				.append("' THEN ")
				.append(bind(businessIdParams, getNewBusinessKey(AccessKayaModel.getKayaModelId(kayaModelId),paramater.getMapping(),newBusinessKey)));
				updateOrientationKeySQL.append(" WHEN '").append((String) kayaModel.getAttributesMap().get("KindKey"))
				.append("' THEN replace(orientationkey,")
				.append(bind(orientationKeyParams, getBusinessKey(AccessKayaModel.getKayaModelId(kayaModelId),paramater.getMapping().getKeys()))).append(",")
				.append(bind(orientationKeyParams, getNewBusinessKey(AccessKayaModel.getKayaModelId(kayaModelId),paramater.getMapping(),newBusinessKey))).append(")");
				if (flg) {
					updateWhere.append("'").append((String) kayaModel.getAttributesMap().get("KindKey")).append("'");
					flg = false;
				} else {
					updateWhere.append(",'").append((String) kayaModel.getAttributesMap().get("KindKey")).append("'");
				}				
			}
		}
		
		// Rows are matched by old key: businessid alone for a root, the parent's key in businessid
		// plus the own key in businesssubid for a child.
		if(AccessKayaModel.getKayaModelId(kayaModelId).getTableId().equals(kayaModelId)){
			updateSQL.append(" ELSE kindvalue END)");
			
			// On a key change the two key CASE fragments follow the kindvalue CASE, and their
			// values join params in that same order before the WHERE values are bound, so the list
			// mirrors the text.
			if(newBusinessKey.isFlg()){
				updateSQL.append(updateBusinessIdSQL.toString() + " END)");
				updateSQL.append(updateOrientationKeySQL.toString() + " END)");
				params.addAll(businessIdParams);
				params.addAll(orientationKeyParams);
				updateSQL.append(updateUserInfoSQL.toString());
				updateSQL.append(updateWhere.append(") AND businessid = ")
						.append(bind(params, getBusinessKey(AccessKayaModel.getKayaModelId(kayaModelId),paramater.getMapping().getKeys())))
						.toString());
			}else{
				// Without a key change only supplied kinds are touched, so the narrower kind list
				// is used and no key values are added.
				updateSQL.append(updateUserInfoSQL.toString());
				updateSQL.append(updateKeyOnlyWhere.append(") AND businessid = ")
						.append(bind(params, getBusinessKey(AccessKayaModel.getKayaModelId(kayaModelId),paramater.getMapping().getKeys())))
						.toString());
			}
		}else{
			updateSQL.append(" ELSE kindvalue END)");
			if(newBusinessKey.isFlg()){
				updateSQL.append(updateBusinessIdSQL.toString() + " END)");
				updateSQL.append(updateOrientationKeySQL.toString() + " END)");
				params.addAll(businessIdParams);
				params.addAll(orientationKeyParams);
				updateSQL.append(updateUserInfoSQL.toString());
				updateSQL.append(updateWhere.append(") AND businessid = ")
						.append(bind(params, getBusinessKey(AccessKayaModel.getParentKayaModel(kayaModelId),paramater.getMapping().getKeys())))
						.append(" AND businesssubid = ")
						.append(bind(params, getBusinessKey(AccessKayaModel.getKayaModelId(kayaModelId),paramater.getMapping().getKeys())))
						.toString());
			}else{
				updateSQL.append(updateUserInfoSQL.toString());
				updateSQL.append(updateKeyOnlyWhere.append(") AND businessid = ")
				.append(bind(params, getBusinessKey(AccessKayaModel.getParentKayaModel(kayaModelId),paramater.getMapping().getKeys())))
				.append(" AND businesssubid = ")
				.append(bind(params, getBusinessKey(AccessKayaModel.getKayaModelId(kayaModelId),paramater.getMapping().getKeys())))
				.toString());
			}
		}
		// The parentid filter limits the update to this model's rows in a possibly shared table.
		updateSQL.append(new StringBuilder(" AND parentid = '").append(kayaModelId).append("';").toString());
		sqlStringList.add(updateSQL.toString());
		paramsList.add(params);
		// The cascade renames the key under the entity's old path: rows whose orientationkey
		// starts with it get the old key replaced in orientationkey, and businessid is swapped
		// where it equals the old key, so child entities keyed by this one follow. The '^' ending
		// each path segment keeps "^A^%" from matching "^AB^".
		if(newBusinessKey.isFlg()){
			List<String> cascadeParams = new ArrayList<String>();
			String cascadeSQL = new StringBuilder("UPDATE ").append(tableName).append(" SET orientationkey = REPLACE(orientationkey,")
								.append(bind(cascadeParams, getBusinessKey(AccessKayaModel.getKayaModelId(kayaModelId),paramater.getMapping().getKeys())))
								.append(",")
								.append(bind(cascadeParams, getNewBusinessKey(AccessKayaModel.getKayaModelId(kayaModelId),paramater.getMapping(),newBusinessKey)))
								.append("),businessid = (CASE businessid WHEN ")
								.append(bind(cascadeParams, getBusinessKey(AccessKayaModel.getKayaModelId(kayaModelId),paramater.getMapping().getKeys())))
								.append(" THEN ")
								.append(bind(cascadeParams, getNewBusinessKey(AccessKayaModel.getKayaModelId(kayaModelId),paramater.getMapping(),newBusinessKey)))
								.append(" ELSE businessid END)")
								.append(updateUserInfoSQL.toString())
								.append(" WHERE orientationkey LIKE ").append(bind(cascadeParams, getOrientationKey(AccessKayaModel.getKayaModelId(kayaModelId),paramater.getMapping().getKeys())+"%"))
								.toString();
			System.out.println(cascadeSQL);
			sqlStringList.add(cascadeSQL);
			paramsList.add(cascadeParams);
		}
		System.out.println(updateSQL.toString());
		// Main update and optional cascade run in one executeBatch call, in list order.
		this.dBConnection.executeBatch(sqlStringList, paramsList);
		return 0;
	}

	/**
	 * Applies the updateKayaModelRow logic to each mapping of one Paramaters and sends every
	 * mapping's main and optional cascade statement in one batch, in mapping order.
	 */
	public int updateKayaModelRows(Paramaters paramaters) {
		String kayaModelId = paramaters.getId();
		String tableName = AccessKayaModel.getKayaModelId(kayaModelId).getTableId().replace('-', '_');
		List<String> sqlStringList = new ArrayList<String>();
		List<List<String>> paramsList = new ArrayList<List<String>>();
		// Table name and kind list are looked up once, since every mapping belongs to the same
		// model.
		List<KayaMetaModel> kayaModelList = AccessKayaModel.getKayaModelByParentIdNotRole(kayaModelId);
		// Builders, value lists and the key holder are created inside the loop, so one mapping's
		// key change never affects another mapping's statement.
		for(Mapping subEntity :paramaters.getMappings()){
			StringBuilder updateSQL = new StringBuilder(new StringBuilder("UPDATE ").append(tableName).append(" SET kindvalue = (CASE kind").toString());
			List<String> params = new ArrayList<String>();
			StringBuilder updateBusinessIdSQL=new StringBuilder("");
			List<String> businessIdParams = new ArrayList<String>();
			StringBuilder updateOrientationKeySQL=new StringBuilder("");
			List<String> orientationKeyParams = new ArrayList<String>();
			StringBuilder updateUserInfoSQL=new StringBuilder("");
			if(AccessKayaModel.getKayaModelId(kayaModelId).getTableId().equals(kayaModelId)){
				updateBusinessIdSQL.append(",businessid = (CASE kind");
			}else{
				updateBusinessIdSQL.append(",businesssubid = (CASE kind");	
			}
			updateOrientationKeySQL.append(",orientationkey = (CASE kind");
			updateUserInfoSQL.append(new StringBuilder(",updatedate = '").append(new Timestamp(System.currentTimeMillis())).append("'").toString());
			updateUserInfoSQL.append(",updateuser = 'kaya'");
			StringBuilder updateWhere = new StringBuilder(" WHERE kind IN (");
			StringBuilder updateKeyOnlyWhere = new StringBuilder(" WHERE kind IN (");
			boolean flg = true;
			boolean keyOnlyflg = true;
			NewBusinessKey newBusinessKey = this.new NewBusinessKey();
			newBusinessKey.setFlg(false);
			for (KayaMetaModel kayaModel : kayaModelList) {
				if("PropertyReference".equals(kayaModel.getMetaModelType())){
					// Only kinds present in this mapping's properties get a kindvalue branch and
					// enter the narrow WHERE list.
					if (subEntity.getPropertys().containsKey(kayaModel.getAttributesMap().get("KindKey"))) {
						updateSQL.append(" WHEN '")
								.append((String) kayaModel.getAttributesMap().get("KindKey"))
								.append("' THEN ")
								.append(bind(params, subEntity.getPropertys().get(kayaModel.getAttributesMap().get("KindKey"))));
						if (keyOnlyflg) {
							updateKeyOnlyWhere.append("'").append((String) kayaModel.getAttributesMap().get("KindKey")).append("'");
							keyOnlyflg = false;
						} else {
							updateKeyOnlyWhere.append(",'").append((String) kayaModel.getAttributesMap().get("KindKey")).append("'");
						}
					}
					// New keys mix this mapping's properties (new values) with its keys (old
					// values), setting the holder flag if any key field is supplied.
					updateBusinessIdSQL.append(" WHEN '").append((String) kayaModel.getAttributesMap().get("KindKey"))
					.append("' THEN ")
					.append(bind(businessIdParams, getNewBusinessKey(AccessKayaModel.getKayaModelId(kayaModelId), subEntity, newBusinessKey)));
					updateOrientationKeySQL.append(" WHEN '").append((String) kayaModel.getAttributesMap().get("KindKey"))
					.append("' THEN replace(orientationkey,")
					.append(bind(orientationKeyParams, getBusinessKey(AccessKayaModel.getKayaModelId(kayaModelId), subEntity.getKeys()))).append(",")
					.append(bind(orientationKeyParams, getNewBusinessKey(AccessKayaModel.getKayaModelId(kayaModelId), subEntity, newBusinessKey))).append(")");
					if (flg) {
						updateWhere.append("'").append((String) kayaModel.getAttributesMap().get("KindKey")).append("'");
						flg = false;
					} else {
						updateWhere.append(",'").append((String) kayaModel.getAttributesMap().get("KindKey")).append("'");
					}					
				}else{
					if (subEntity.getPropertys().containsKey(kayaModel.getAttributesMap().get("KindKey"))) {
						updateSQL.append(" WHEN '")
								.append((String) kayaModel.getAttributesMap().get("KindKey"))
								.append("' THEN ")
								.append(bind(params, subEntity.getPropertys().get(kayaModel.getAttributesMap().get("KindKey"))));
						if (keyOnlyflg) {
							updateKeyOnlyWhere.append("'").append((String) kayaModel.getAttributesMap().get("KindKey")).append("'");
							keyOnlyflg = false;
						} else {
							updateKeyOnlyWhere.append(",'").append((String) kayaModel.getAttributesMap().get("KindKey")).append("'");
						}
					}
					updateBusinessIdSQL.append(" WHEN '").append((String) kayaModel.getAttributesMap().get("KindKey"))
					.append("' THEN ")
					.append(bind(businessIdParams, getNewBusinessKey(AccessKayaModel.getKayaModelId(kayaModelId), subEntity, newBusinessKey)));
					updateOrientationKeySQL.append(" WHEN '").append((String) kayaModel.getAttributesMap().get("KindKey"))
					.append("' THEN replace(orientationkey,")
					.append(bind(orientationKeyParams, getBusinessKey(AccessKayaModel.getKayaModelId(kayaModelId), subEntity.getKeys()))).append(",")
					.append(bind(orientationKeyParams, getNewBusinessKey(AccessKayaModel.getKayaModelId(kayaModelId), subEntity, newBusinessKey))).append(")");
					if (flg) {
						updateWhere.append("'").append((String) kayaModel.getAttributesMap().get("KindKey")).append("'");
						flg = false;
					} else {
						updateWhere.append(",'").append((String) kayaModel.getAttributesMap().get("KindKey")).append("'");
					}
				}
			}
			// The ELSE is closed before the root test here, which gives the same text as in
			// updateKayaModelRow.
			updateSQL.append(" ELSE kindvalue END)");
			if(AccessKayaModel.getKayaModelId(kayaModelId).getTableId().equals(kayaModelId)){
				// Key change: append key CASEs, merge their values after the kindvalue values,
				// then bind the WHERE values, keeping text order.
				if(newBusinessKey.isFlg()){
					updateSQL.append(updateBusinessIdSQL.toString() + " END)");
					updateSQL.append(updateOrientationKeySQL.toString() + " END)");
					params.addAll(businessIdParams);
					params.addAll(orientationKeyParams);
					updateSQL.append(updateUserInfoSQL.toString());
					updateSQL.append(updateWhere.append(") AND businessid = ")
							.append(bind(params, getBusinessKey(AccessKayaModel.getKayaModelId(kayaModelId),subEntity.getKeys())))
							.toString());
				}else{
					updateSQL.append(updateUserInfoSQL.toString());
					updateSQL.append(updateKeyOnlyWhere.append(") AND businessid = ")
					.append(bind(params, getBusinessKey(AccessKayaModel.getKayaModelId(kayaModelId),subEntity.getKeys())))
					.toString());
				}
			}else{
				if(newBusinessKey.isFlg()){
					updateSQL.append(updateBusinessIdSQL.toString() + " END)");
					updateSQL.append(updateOrientationKeySQL.toString() + " END)");
					params.addAll(businessIdParams);
					params.addAll(orientationKeyParams);
					updateSQL.append(updateUserInfoSQL.toString());
					updateSQL.append(updateWhere.append(") AND businessid = ")
							.append(bind(params, getBusinessKey(AccessKayaModel.getParentKayaModel(kayaModelId),subEntity.getKeys())))
							.append(" AND businesssubid = ")
							.append(bind(params, getBusinessKey(AccessKayaModel.getKayaModelId(kayaModelId),subEntity.getKeys())))
							.toString());
				}else{
					updateSQL.append(updateUserInfoSQL.toString());
					updateSQL.append(updateKeyOnlyWhere.append(") AND businessid = ")
						.append(bind(params, getBusinessKey(AccessKayaModel.getParentKayaModel(kayaModelId),subEntity.getKeys())))
						.append(" AND businesssubid = ")
						.append(bind(params, getBusinessKey(AccessKayaModel.getKayaModelId(kayaModelId),subEntity.getKeys())))
						.toString());
				}
			}
			// parentid filter and terminator, then the statement and its values are added at the
			// same index.
			updateSQL.append(new StringBuilder(" AND parentid = '").append(kayaModelId).append("';").toString());
			sqlStringList.add(updateSQL.toString());
			paramsList.add(params);
			// The cascade for this mapping is added right after its main update, so the batch
			// alternates main and cascade statements where keys change.
			if(newBusinessKey.isFlg()){
				List<String> cascadeParams = new ArrayList<String>();
				String cascadeSQL = new StringBuilder("UPDATE ").append(tableName).append(" SET orientationkey = REPLACE(orientationkey,")
									.append(bind(cascadeParams, getBusinessKey(AccessKayaModel.getKayaModelId(kayaModelId),subEntity.getKeys())))
									.append(",")
									.append(bind(cascadeParams, getNewBusinessKey(AccessKayaModel.getKayaModelId(kayaModelId),subEntity,newBusinessKey)))
									.append("),businessid = (CASE businessid WHEN ")
									.append(bind(cascadeParams, getBusinessKey(AccessKayaModel.getKayaModelId(kayaModelId),subEntity.getKeys())))
									.append(" THEN ")
									.append(bind(cascadeParams, getNewBusinessKey(AccessKayaModel.getKayaModelId(kayaModelId),subEntity,newBusinessKey)))
									.append(" ELSE businessid END)")
									.append(updateUserInfoSQL.toString())
									.append(" WHERE orientationkey LIKE ").append(bind(cascadeParams, getOrientationKey(AccessKayaModel.getKayaModelId(kayaModelId),subEntity.getKeys())+"%"))
									.toString();
				System.out.println(cascadeSQL);
				sqlStringList.add(cascadeSQL);
				paramsList.add(cascadeParams);
			}
			System.out.println(updateSQL.toString());
		}
		
		this.dBConnection.executeBatch(sqlStringList, paramsList);
		return 0;
	}
	
	/**
	 * Applies the per-mapping update logic to every mapping of every Paramaters in the list, each
	 * with its own model lookups, and sends everything in a single batch.
	 */
	public int updateKayaModelRows(List<Paramaters> paramatersList) {
		List<String> sqlStringList = new ArrayList<String>();
		List<List<String>> paramsList = new ArrayList<List<String>>();
		for(Paramaters paramaters : paramatersList){
			String kayaModelId = paramaters.getId();
			String tableName = AccessKayaModel.getKayaModelId(kayaModelId).getTableId().replace('-', '_');
			List<KayaMetaModel> kayaModelList = AccessKayaModel.getKayaModelByParentIdNotRole(kayaModelId);
			for(Mapping subEntity :paramaters.getMappings()){
				// A fresh statement per mapping; nothing built for one mapping is carried into the
				// next.
				StringBuilder updateSQL = new StringBuilder(new StringBuilder("UPDATE ").append(tableName).append(" SET kindvalue = (CASE kind").toString());
				List<String> params = new ArrayList<String>();
				StringBuilder updateBusinessIdSQL=new StringBuilder("");
				List<String> businessIdParams = new ArrayList<String>();
				StringBuilder updateOrientationKeySQL=new StringBuilder("");
				List<String> orientationKeyParams = new ArrayList<String>();
				StringBuilder updateUserInfoSQL=new StringBuilder("");
				if(AccessKayaModel.getKayaModelId(kayaModelId).getTableId().equals(kayaModelId)){
					updateBusinessIdSQL.append(",businessid = (CASE kind");
				}else{
					updateBusinessIdSQL.append(",businesssubid = (CASE kind");	
				}
				updateOrientationKeySQL.append(",orientationkey = (CASE kind");
				updateUserInfoSQL.append(new StringBuilder(",updatedate = '").append(new Timestamp(System.currentTimeMillis())).append("'").toString());
				updateUserInfoSQL.append(",updateuser = 'kaya'");
				StringBuilder updateWhere = new StringBuilder(" WHERE kind IN (");
				StringBuilder updateKeyOnlyWhere = new StringBuilder(" WHERE kind IN (");
				boolean flg = true;
				boolean keyOnlyflg = true;
				// A new holder per mapping, so the key-change decision is made separately for each
				// mapping.
				NewBusinessKey newBusinessKey = this.new NewBusinessKey();
				newBusinessKey.setFlg(false);
				for (KayaMetaModel kayaModel : kayaModelList) {
					if("PropertyReference".equals(kayaModel.getMetaModelType())){
						if (subEntity.getPropertys().containsKey(kayaModel.getAttributesMap().get("KindKey"))) {
							updateSQL.append(" WHEN '").append((String) kayaModel.getAttributesMap().get("KindKey"))
									.append("' THEN ")
									.append(bind(params, subEntity.getPropertys().get(kayaModel.getAttributesMap().get("KindKey"))));
							if (keyOnlyflg) {
								updateKeyOnlyWhere.append("'").append((String) kayaModel.getAttributesMap().get("KindKey")).append("'");
								keyOnlyflg = false;
							} else {
								updateKeyOnlyWhere.append(",'").append((String) kayaModel.getAttributesMap().get("KindKey")).append("'");
							}
						}
						updateBusinessIdSQL.append(" WHEN '").append((String) kayaModel.getAttributesMap().get("KindKey"))
						.append("' THEN ")
						.append(bind(businessIdParams, getNewBusinessKey(AccessKayaModel.getKayaModelId(kayaModelId), subEntity, newBusinessKey)));
						updateOrientationKeySQL.append(" WHEN '").append((String) kayaModel.getAttributesMap().get("KindKey"))
						.append("' THEN replace(orientationkey,")
						.append(bind(orientationKeyParams, getBusinessKey(AccessKayaModel.getKayaModelId(kayaModelId), subEntity.getKeys()))).append(",")
						.append(bind(orientationKeyParams, getNewBusinessKey(AccessKayaModel.getKayaModelId(kayaModelId), subEntity, newBusinessKey))).append(")");
						if (flg) {
							updateWhere.append("'").append((String) kayaModel.getAttributesMap().get("KindKey")).append("'");
							flg = false;
						} else {
							updateWhere.append(",'").append((String) kayaModel.getAttributesMap().get("KindKey")).append("'");
						}
					}else{
						if (subEntity.getPropertys().containsKey(kayaModel.getAttributesMap().get("KindKey"))) {
							updateSQL.append(" WHEN '")
									.append((String) kayaModel.getAttributesMap().get("KindKey"))
									.append("' THEN ")
									.append(bind(params, subEntity.getPropertys().get(kayaModel.getAttributesMap().get("KindKey"))));
							if (keyOnlyflg) {
								updateKeyOnlyWhere.append("'").append((String) kayaModel.getAttributesMap().get("KindKey")).append("'");
								keyOnlyflg = false;
							} else {
								updateKeyOnlyWhere.append(",'").append((String) kayaModel.getAttributesMap().get("KindKey")).append("'");
							}
						}
						updateBusinessIdSQL.append(" WHEN '").append((String) kayaModel.getAttributesMap().get("KindKey"))
						.append("' THEN ")
						.append(bind(businessIdParams, getNewBusinessKey(AccessKayaModel.getKayaModelId(kayaModelId), subEntity, newBusinessKey)));
						updateOrientationKeySQL.append(" WHEN '").append((String) kayaModel.getAttributesMap().get("KindKey"))
						.append("' THEN replace(orientationkey,")
						.append(bind(orientationKeyParams, getBusinessKey(AccessKayaModel.getKayaModelId(kayaModelId), subEntity.getKeys()))).append(",")
						.append(bind(orientationKeyParams, getNewBusinessKey(AccessKayaModel.getKayaModelId(kayaModelId), subEntity, newBusinessKey))).append(")");
						if (flg) {
							updateWhere.append("'").append((String) kayaModel.getAttributesMap().get("KindKey")).append("'");
							flg = false;
						} else {
							updateWhere.append(",'").append((String) kayaModel.getAttributesMap().get("KindKey")).append("'");
						}
					}
				}
				// Closes the kindvalue CASE before choosing the key and WHERE fragments.
				updateSQL.append(" ELSE kindvalue END)");
				// Root rows are matched by businessid alone; child rows by the parent's key and
				// their own sub-key.
				if(AccessKayaModel.getKayaModelId(kayaModelId).getTableId().equals(kayaModelId)){
					if(newBusinessKey.isFlg()){
						updateSQL.append(updateBusinessIdSQL.toString() + " END)");
						updateSQL.append(updateOrientationKeySQL.toString() + " END)");
						params.addAll(businessIdParams);
						params.addAll(orientationKeyParams);
						updateSQL.append(updateUserInfoSQL.toString());
						updateSQL.append(updateWhere.append(") AND businessid = ")
								.append(bind(params, getBusinessKey(AccessKayaModel.getKayaModelId(kayaModelId),subEntity.getKeys())))
								.toString());
					}else{
						updateSQL.append(updateUserInfoSQL.toString());
						updateSQL.append(updateKeyOnlyWhere.append(") AND businessid = ")
						.append(bind(params, getBusinessKey(AccessKayaModel.getKayaModelId(kayaModelId),subEntity.getKeys())))
						.toString());
					}
				}else{
					if(newBusinessKey.isFlg()){
						updateSQL.append(updateBusinessIdSQL.toString() + " END)");
						updateSQL.append(updateOrientationKeySQL.toString() + " END)");
						params.addAll(businessIdParams);
						params.addAll(orientationKeyParams);
						updateSQL.append(updateUserInfoSQL.toString());
						updateSQL.append(updateWhere.append(") AND businessid = ")
								.append(bind(params, getBusinessKey(AccessKayaModel.getParentKayaModel(kayaModelId),subEntity.getKeys())))
								.append(" AND businesssubid = ")
								.append(bind(params, getBusinessKey(AccessKayaModel.getKayaModelId(kayaModelId),subEntity.getKeys())))
								.toString());
					}else{
						updateSQL.append(updateUserInfoSQL.toString());
						updateSQL.append(updateKeyOnlyWhere.append(") AND businessid = ")
							.append(bind(params, getBusinessKey(AccessKayaModel.getParentKayaModel(kayaModelId),subEntity.getKeys())))
							.append(" AND businesssubid = ")
							.append(bind(params, getBusinessKey(AccessKayaModel.getKayaModelId(kayaModelId),subEntity.getKeys())))
							.toString());
					}
				}
				// The parentid filter and the index-aligned lists follow the same rule as in
				// updateKayaModelRow.
				updateSQL.append(new StringBuilder(" AND parentid = '").append(kayaModelId).append("';").toString());
				sqlStringList.add(updateSQL.toString());
				paramsList.add(params);
				
				// Cascade renaming under the old orientation path, added directly after this
				// mapping's main update.
				if(newBusinessKey.isFlg()){
					List<String> cascadeParams = new ArrayList<String>();
					String cascadeSQL = new StringBuilder("UPDATE ").append(tableName).append(" SET orientationkey = REPLACE(orientationkey,")
										.append(bind(cascadeParams, getBusinessKey(AccessKayaModel.getKayaModelId(kayaModelId),subEntity.getKeys())))
										.append(",")
										.append(bind(cascadeParams, getNewBusinessKey(AccessKayaModel.getKayaModelId(kayaModelId),subEntity,newBusinessKey)))
										.append("),businessid = (CASE businessid WHEN ")
										.append(bind(cascadeParams, getBusinessKey(AccessKayaModel.getKayaModelId(kayaModelId),subEntity.getKeys())))
										.append(" THEN ")
										.append(bind(cascadeParams, getNewBusinessKey(AccessKayaModel.getKayaModelId(kayaModelId),subEntity,newBusinessKey)))
										.append(" ELSE businessid END)")
										.append(updateUserInfoSQL.toString())
										.append(" WHERE orientationkey LIKE ").append(bind(cascadeParams, getOrientationKey(AccessKayaModel.getKayaModelId(kayaModelId),subEntity.getKeys())+"%"))
										.toString();
					System.out.println(cascadeSQL);
					sqlStringList.add(cascadeSQL);
					paramsList.add(cascadeParams);
				}
				System.out.println(updateSQL.toString());
			}	
		}
		
		// Every collected statement from all Paramaters goes to the database in one executeBatch
		// call.
		this.dBConnection.executeBatch(sqlStringList, paramsList);
		return 0;
	}

	/**
	 * Finds entities whose supplied kinds all start with the given values. Each supplied kind
	 * wraps the subquery in an outer one that intersects on orientationkey, and every row of the
	 * matching entities is returned.
	 */
	public List<Map<String, String>> selectByFreeKind(Paramater paramater) {
		String kayaModelId = paramater.getId();
		List<Map<String, String>> kayaEntityList = new ArrayList<Map<String, String>>();
		String tableName = AccessKayaModel.getKayaModelId(kayaModelId).getTableId().replace('-', '_');
		List<KayaMetaModel> kayaModelList = AccessKayaModel.getKayaModelByParentIdNotRole(kayaModelId);
		StringBuilder selectSQL = this.getSelectSqlString(tableName);
		List<String> params = new ArrayList<String>();
		selectSQL.append(" WHERE orientationkey IN (");
		boolean flg = true;
		StringBuilder subquerySQL = new StringBuilder("");
		for (KayaMetaModel kayaModel : kayaModelList) {
			// Kinds not present in the properties add no condition.
			if (paramater.getMapping().getPropertys().containsKey(kayaModel.getAttributesMap().get("KindKey"))) {
				if (flg) {
					// The first supplied kind forms the innermost query; its value gets '%'
					// appended, so the match is by prefix.
					subquerySQL.append(new StringBuilder("SELECT orientationkey FROM ").append(tableName).append(" WHERE (kind = '").append((String)kayaModel.getAttributesMap().get("KindKey")).append("' AND kindvalue LIKE ").append(bind(params, paramater.getMapping().getPropertys().get(kayaModel.getAttributesMap().get("KindKey"))+"%")).append(")").toString());
					flg = false;
				} else {
					// Each later kind wraps the previous query: kinds K1=a and K2=b give SELECT
					// orientationkey ... WHERE (orientationkey IN (SELECT orientationkey ... WHERE
					// (kind = 'K1' AND kindvalue LIKE ?))) AND (kind='K2' AND kindvalue LIKE ?),
					// with params ["a%","b%"].
					subquerySQL.insert(0,new StringBuilder(" SELECT orientationkey FROM ").append(tableName).append(" WHERE (orientationkey IN (").toString());
					// Inserting at the front adds no placeholder and the new one is appended at
					// the end, so params stay in text order.
					subquerySQL.append(new StringBuilder(")) AND (kind='").append((String)kayaModel.getAttributesMap().get("KindKey")).append("' AND kindvalue LIKE ").append(bind(params, paramater.getMapping().getPropertys().get(kayaModel.getAttributesMap().get("KindKey"))+"%")).append(")").toString());
				}
			}
		}
		// Returns all columns of every row of each matching entity, sorted by orientationkey
		// descending.
		selectSQL.append(new StringBuilder(subquerySQL.toString()).append(") ORDER BY orientationkey DESC;").toString());
		System.out.println(selectSQL.toString());
		// A fresh set is attached to the parameter and passed to executeQuery, so it holds nothing
		// from earlier calls.
		paramater.setOrientationKeySet(new HashSet<String>());
		kayaEntityList = this.dBConnection.executeQuery(selectSQL.toString(), params, paramater.getOrientationKeySet());
		return kayaEntityList;
	}

	/**
	 * Loads all rows of one entity by the key values in the mapping's keys, newest orientationkey
	 * last in text order reversed (descending).
	 */
	public List<Map<String, String>> selectByBusinessKeys(Paramater paramater) {
		List<Map<String, String>> kayaEntityList = new ArrayList<Map<String, String>>();
		String kayaModelId = paramater.getId();
		String tableName = AccessKayaModel.getKayaModelId(kayaModelId).getTableId().replace('-', '_');
		String businessId = getBusinessKey(AccessKayaModel.getKayaModelId(kayaModelId),paramater.getMapping().getKeys());
		StringBuilder selectSQL = this.getSelectSqlString(tableName);
		List<String> params = new ArrayList<String>();
		// A root is found by businessid alone; a child needs the parent's key in businessid and
		// its own key in businesssubid.
		if(AccessKayaModel.getKayaModelId(kayaModelId).getTableId().equals(kayaModelId)){
			selectSQL.append(new StringBuilder(" WHERE businessid = ").append(bind(params, businessId)).toString());
		}else{
			selectSQL.append(new StringBuilder(" WHERE parentid = '").append(kayaModelId).append("' AND businessid = ").append(bind(params, getBusinessKey(AccessKayaModel.getParentKayaModel(kayaModelId),paramater.getMapping().getKeys()))).append(" AND businesssubid = ").append(bind(params, businessId)).toString());
		}
		// The parentid filter keeps out rows of other models in the same table; for a child it
		// repeats the parentid test already in the WHERE.
		selectSQL.append(new StringBuilder(" AND parentid = '").append(kayaModelId).append("' ORDER BY orientationkey DESC;").toString());
		// A new set for this query is stored on the parameter and passed to executeQuery.
		paramater.setOrientationKeySet(new HashSet<String>());
		kayaEntityList = this.dBConnection.executeQuery(selectSQL.toString(), params, paramater.getOrientationKeySet());
		return kayaEntityList;
	}

	/**
	 * Returns every row of each entity in which any row's kindvalue contains the text anywhere; a
	 * null text is searched as "null" because of string concatenation.
	 */
	public List<Map<String, String>> selectByFullText(Paramater paramater) {
		List<Map<String, String>> kayaEntityMapList=new ArrayList<Map<String, String>>();
		String kayaModelId = paramater.getId();
		String tableName = AccessKayaModel.getKayaModelId(kayaModelId).getTableId().replace('-', '_');
		StringBuilder selectSQL = this.getSelectSqlString(tableName);
		List<String> params = new ArrayList<String>();
		// The subquery picks the orientation keys of matching rows, and the outer query returns
		// all rows sharing those keys.
		selectSQL.append(new StringBuilder(" WHERE orientationkey IN (SELECT orientationkey FROM ").append(tableName).append(" WHERE kindvalue like ").append(bind(params, "%"+paramater.getText()+"%")).append(") ORDER BY orientationkey DESC;").toString());
		System.out.println(selectSQL.toString());
		paramater.setOrientationKeySet(new HashSet<String>());
		kayaEntityMapList = this.dBConnection.executeQuery(selectSQL.toString(), params, paramater.getOrientationKeySet());
		return kayaEntityMapList;
	}

	/**
	 * Deletes an entity and everything under it: rows whose orientationkey starts with the
	 * entity's path, e.g. "^A^" removes the "^A^" and "^A^X^" rows but not "^AB^", because each
	 * segment ends with '^'.
	 */
	public int deleteByBusinessKey(Paramater paramater){
		String kayaModelId = paramater.getId();
		String tableName = AccessKayaModel.getKayaModelId(kayaModelId).getTableId().replace('-', '_');
		StringBuilder deleteSQL = new StringBuilder(new StringBuilder("DELETE FROM ").append(tableName).toString());
		List<String> params = new ArrayList<String>();
		deleteSQL.append(new StringBuilder(" WHERE orientationkey like ").append(bind(params, getOrientationKey(AccessKayaModel.getKayaModelId(kayaModelId),paramater.getMapping().getKeys())+"%")).append(";").toString());
		System.out.println(deleteSQL);
		this.dBConnection.execute(deleteSQL.toString(), params);
		return 0;
	}
	
	/**
	 * One prefix DELETE per mapping of the same model, all sent in one batch.
	 */
	public int deleteByBusinessKeys(Paramaters paramaters){
		List<String> sqlStringList = new ArrayList<String>();
		List<List<String>> paramsList = new ArrayList<List<String>>();
		String kayaModelId = paramaters.getId();
		for(Mapping mapping : paramaters.getMappings()){
			String tableName = AccessKayaModel.getKayaModelId(kayaModelId).getTableId().replace('-', '_');
			StringBuilder deleteSQL = new StringBuilder(new StringBuilder("DELETE FROM ").append(tableName).toString());
			List<String> params = new ArrayList<String>();
			// Each mapping's keys must hold the key fields of every ancestor model, since
			// getOrientationKey reads the whole path from them.
			deleteSQL.append(new StringBuilder(" WHERE orientationkey like ").append(bind(params, getOrientationKey(AccessKayaModel.getKayaModelId(kayaModelId),mapping.getKeys())+"%")).append(";").toString());
			System.out.println(deleteSQL);
			sqlStringList.add(deleteSQL.toString());
			paramsList.add(params);
		}
		this.dBConnection.executeBatch(sqlStringList, paramsList);
		return 0;
	}
	
	/**
	 * Prefix deletes for every mapping of every Paramaters, each with its own model, sent together
	 * in one batch.
	 */
	public int deleteByBusinessKeys(List<Paramaters> paramatersList){
		List<String> sqlStringList = new ArrayList<String>();
		List<List<String>> paramsList = new ArrayList<List<String>>();
		for(Paramaters paramaters : paramatersList){
			String kayaModelId = paramaters.getId();
			for(Mapping mapping : paramaters.getMappings()){
				String tableName = AccessKayaModel.getKayaModelId(kayaModelId).getTableId().replace('-', '_');
				StringBuilder deleteSQL = new StringBuilder(new StringBuilder("DELETE FROM ").append(tableName).toString());
				List<String> params = new ArrayList<String>();
				deleteSQL.append(new StringBuilder(" WHERE orientationkey like ").append(bind(params, getOrientationKey(AccessKayaModel.getKayaModelId(kayaModelId),mapping.getKeys())+"%")).append(";").toString());
				System.out.println(deleteSQL);
				sqlStringList.add(deleteSQL.toString());
				paramsList.add(params);
			}
		}
		this.dBConnection.executeBatch(sqlStringList, paramsList);
		return 0;
	}

	// Adds the value as text (null as "null") to the statement's parameters and returns its placeholder.
	private static String bind(List<String> params, Object value) {
		// The returned "?" must be placed in the SQL at the point matching this add, since the
		// value list is positional.
		params.add(String.valueOf(value));
		return "?";
	}

	/**
	 * Builds an entity's own key: "^" then each business-key field's value followed by "^", in the
	 * model's key order, e.g. fields [code, branch] with A and B give "^A^B^"; an absent field
	 * contributes "null".
	 */
	private String getBusinessKey(KayaMetaModel kayaMetaModel, Map<String, Object> subEntity) {
		StringBuilder businessValue = new StringBuilder("^");
		for (String businessStr : kayaMetaModel.getBusinessKeys()) {
			businessValue.append(subEntity.get(businessStr) + "^");
		}
		return businessValue.toString();
	}

	// Builds the key path from the root model down to this model, each business key followed by '^'.
	private String getOrientationKey(KayaMetaModel kayaMetaModel, Map<String, Object> subEntity) {
		// Starts empty because the root adds the leading caret.
		StringBuilder businessValue = new StringBuilder("");
		// A non-root model (table id differs from gme id) appends its own key values and prefixes
		// the parent's path, recursing until a root; e.g. root key A and child key X give "^A^" +
		// "X^" = "^A^X^".
		if (!kayaMetaModel.getTableId().equals(kayaMetaModel.getGmeId())) {
			for (String businessStr : kayaMetaModel.getBusinessKeys()) {
				businessValue.append(subEntity.get(businessStr) + "^");
			}
			// Every level reads its values from the same map, so it must hold the key fields of
			// all ancestors.
			businessValue.insert(0, getOrientationKey(AccessKayaModel.getParentKayaModel(kayaMetaModel.getGmeId()), subEntity));
		} else {
			// At the root the path starts with the caret, giving the same text as getBusinessKey
			// for that model.
			businessValue.append("^");
			for (String businessStr : kayaMetaModel.getBusinessKeys()) {
				businessValue.append(subEntity.get(businessStr) + "^");
			}
		}
		return businessValue.toString();
	}
	
	/**
	 * Like getBusinessKey, but each field comes from the properties (new values) when present and
	 * from the keys (old values) otherwise; any supplied key field sets the holder's flag. E.g.
	 * fields [code, branch], keys {code:A, branch:B}, properties {code:C} give "^C^B^" and the
	 * flag true.
	 */
	private String getNewBusinessKey(KayaMetaModel kayaMetaModel, Mapping mapping, NewBusinessKey newBusinessKey){
		StringBuilder businessValue = new StringBuilder("^");
		Map<String,Object> subEntity = mapping.getPropertys();
		for(String businessStr : kayaMetaModel.getBusinessKeys()){
			if(subEntity.containsKey(businessStr)){
				businessValue.append(subEntity.get(businessStr) + "^");
				newBusinessKey.setFlg(true);
			}else{
				businessValue.append(mapping.getKeys().get(businessStr) + "^");
			}
		}
		return businessValue.toString();
	}
	
	/**
	 * Mutable holder passed into getNewBusinessKey so repeated calls can report that some key
	 * field was supplied; it is an inner class, so instances are made with this.new.
	 */
	class NewBusinessKey{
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
	 * Each listener that is a WorkFlowListener gets its own new event carrying the orientation
	 * key; other listener types in the list are skipped.
	 */
	private void notifyWorkFlowListeners(String orientationKey){
		for (KayaSqlExecuteListener listener : listeners) {
			if (listener instanceof WorkFlowListener) {
				KayaSqlExecuteEvent event = new KayaSqlExecuteEvent();
				event.setOrientationKey(orientationKey);
				((WorkFlowListener) listener).excutWorkFlow(event);
			}
		}
	}
	
	/**
	 * Appends without a duplicate check, so a listener added twice is notified twice.
	 */
	public void setWorkFlowListener(KayaSqlExecuteListener listener){
		this.listeners.add(listener);
	}

	/**
	 * This column order fixes the value order of every tuple the insert methods append: 18
	 * columns, from businessid to updatemachine.
	 */
	private StringBuilder getInsertSqlString(String tableName) {
		StringBuilder insertSQL = new StringBuilder(
				new StringBuilder("INSERT INTO ").append(tableName).append(" (")
						.append("businessid,businesssubid,orientationkey,gmeid,kind,name,kindvalue,kindtype,securitycode,flowcode,flowsubcode,startdate,enddate,withdrawaldate,")
						.append("parentid,createdate,createuser,updatemachine) VALUES ").toString());
		return insertSQL;
	}

	/**
	 * Selects 18 columns with no filter; each caller appends its own WHERE and ORDER BY.
	 */
	private StringBuilder getSelectSqlString(String tableName) {
		StringBuilder selectSQL = new StringBuilder(new StringBuilder(
				"SELECT gmeid,name,kind,kindtype,kindvalue,parentid,businessid,businesssubid,orientationkey,startdate,enddate,withdrawaldate,createdate,createuser,updatedate,updateuser,lockflg,lockuser FROM ")
				.append(tableName).toString());
		return selectSQL;
	}
}
