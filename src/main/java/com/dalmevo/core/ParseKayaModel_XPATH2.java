/*
 * Builds an in-memory tree of model elements, either from an exported model XML file or from a
 * live GME project, then issues a CREATE TABLE statement for each element chosen as a table. The
 * private constructor runs on the first getInstance call. It reads the settings resource, picks
 * the source by the configured mode, and fills instance maps that parseXme or parseMga share with
 * the helper walks. ConnectionMap links each element id to the id above it, and getOrientationKey
 * and getTableId climb those links to derive each element's dotted path and owning table. Link
 * maps must be filled before the elements they concern are parsed, because the parsers sort
 * Products and Roles by whether their ids already appear there. Results stay in KayaModelMap keyed
 * by id, alongside the parent-id, orientation-key and error collections.
 */
package com.dalmevo.core;

import com.dalmevo.model.KayaMetaModel;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.isis.gme.mga.MgaAtom;
import org.isis.gme.mga.MgaAttributes;
import org.isis.gme.mga.MgaConnection;
import org.isis.gme.mga.MgaModel;
import org.isis.gme.mga.MgaObject;
import org.isis.gme.mga.MgaObjects;
import org.isis.gme.mga.MgaProject;
import org.isis.gme.mga.MgaReference;
import org.isis.gme.mga.MgaSimpleConnection;
import org.isis.gme.mga.MgaUtil;
import org.isis.jaut.Apartment;
import org.isis.jaut.Dispatch;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * KaYaMetaModelのXMLをもとにKayaModelを解析するクラス
 * 
 * 
 */
public final class ParseKayaModel_XPATH2 {

    /** ログマネージャ */
    LogManager logManager = LogManager.getLogManager();

    /** ログ */
    static Logger log;

    /** KayamodelのIDと階層番号のマップ */
    protected Map<String, String> KayaModelIdOrientationKeyMap;

    /** KayamodelのIDと自身の親IDのマップ */
    protected Map<String, String> KayaModelParentIdMap;

    /** KayamodelのIDと接続情報のマップ */
    protected Map<String, String> ConnectionMap;

    /** Kayamodelが解析結果 */
    protected Map<String, KayaMetaModel> KayaModelMap;

    /** エラーがあるKayamodelリスト */
    protected List<String> ErrKayaModelList;

    /** KayaModelのルートフォルダ属性マップ */
    protected Map<String, String> RootFolderAttributesMap;

    /** DB接続のメタモデル */
    protected static Map<String, String> DBConnectionMap;

    /** ルートフォルダID */
    protected String RootFolderId;

    /** テーブルリスト */
    protected List<String> KayaModelTables;

    /** KayamodelのproductとKayamodelのclusterの接続情報 */
    protected Map<String, String> KayaModelRoleToProductConnectionMap;

    /** Kayamodelの自己結合の接続情報 */
    protected Map<String, String> KayaRoleConnectionsMap;

    /** Product同士の接続情報 */
    protected Map<String, String> KayaProductConnectionsMap;

    /**
     * クラスのインスタンス（static領域に配置するため、JVMのクラスローダーの機能により、排他制御が為される）
     */
    private static class SingletonHolder {
        /**
         * Created when SingletonHolder is first touched, that is on the first getInstance call.
         * The whole parse and all table creation run inside that initialization, so an exception
         * there surfaces from getInstance as a class initialization error, and later calls fail as
         * well.
         */
        private static ParseKayaModel_XPATH2 INSTANCE =
            new ParseKayaModel_XPATH2();
    }

    /**
     * KaYaMetaModelのXMLをもとにKaYaModelを解析するクラスのインスタンス
     * @return ParseKayaModel_XPATH2 KaYaMetaModelのXMLをもとにKaYaModelを解析するクラスのインスタンス
     */
    public static final ParseKayaModel_XPATH2 getInstance() {

        // Returns the one shared instance, so every caller sees the same maps. Nothing here resets
        // them after construction.
        return SingletonHolder.INSTANCE;
    }

    /**
     * KaYaMetaModelのXMLをもとにKaYaModelを解析するクラス<br/>
     * KaYaModelツリーモデルのクラスのインスタンス。
     * メタモデルファイルとモデルファイルのパスはKAYA.xmlファイルに記載されています。
     * 
     */
    private ParseKayaModel_XPATH2() {

        // The logger field is static but assigned here, and Logger.getLogger returns the same
        // named logger each time. The file handler added below therefore attaches to that shared
        // logger.
        log = Logger.getLogger(getClass().getName());

        // Maps an element id to its dotted orientation key, for example R.M. for a model M
        // directly under root folder R. Only the branches that call put record an entry here.
        KayaModelIdOrientationKeyMap = new HashMap<String, String>();

        // Holds the parse result, one KayaMetaModel per element id, including the root folder's
        // model under RootFolderId.
        KayaModelMap = new HashMap<String, KayaMetaModel>();

        // Filled with the keys version, author and comment in both modes, taken from the model
        // file or from the GME project.
        RootFolderAttributesMap = new HashMap<String, String>();

        // ConnectionMap links an element id to the id above it: a connection's src to its dst, a
        // non-Role model to RootFolderId, and the root folder to an empty string.
        // getOrientationKey and getTableId both climb these links.
        ConnectionMap = new HashMap<String, String>();

        // Ids that receive a database table at the end of the constructor, in insertion order.
        // getTableId stops at the first id found here. A list allows the same id twice, and the IF
        // NOT EXISTS statement tolerates the repeat.
        KayaModelTables = new ArrayList<String>();

        // Maps src to dst for each RoleToProductConnection. Each src is also added to
        // KayaModelTables when the link is read.
        KayaModelRoleToProductConnectionMap =
            new HashMap<String, String>();

        // Maps src to dst for each RoleToRoleConnection. getTableId follows these links before
        // ConnectionMap.
        KayaRoleConnectionsMap = new HashMap<String, String>();

        // DBConnectionMap is static yet replaced by a new map here. It collects attribute name to
        // value pairs from KaYaDiagram models in prod mode, or from every non-Role model in dev
        // mode, and later names overwrite earlier ones.
        DBConnectionMap = new HashMap<String, String>();

        // Maps child id to parent id, as decided by each parser branch. The value can be null for
        // a Role or Product whose link target is not recorded.
        KayaModelParentIdMap = new HashMap<String, String>();

        // Maps src to dst for each ProductToProductConnection. In dev mode, a Product that appears
        // only as a dst here takes its containing GME object as parent.
        KayaProductConnectionsMap = new HashMap<String, String>();

        // Product ids that were neither a source nor a target in ConnectionMap at the moment they
        // were parsed.
        ErrKayaModelList = new ArrayList<String>();

        String kayaMetaModelFilePath = "";

        String kayaModelFilePath = "";

        // If OperationalMode holds neither prod nor dev, neither branch runs, KayaModelTables
        // stays empty and no CREATE TABLE statement is executed.
        String mode = "";

        // KayaModelXMLをもとに階層構造ツリーを構築する。
        DocumentBuilderFactory dbFactory =
            DocumentBuilderFactory.newInstance();

        // Only parser, SAX and I/O failures are caught. They are printed and thrown again, so no
        // instance is published. A missing Log, KaYa or OperationalMode element or attribute makes
        // item(0) or getNamedItem return null, and that NullPointerException is not caught here.
        // The log file is closed however the parse ends.
        FileHandler fh = null;

        try {
            // 外部エンティティを展開しない
            dbFactory.setFeature(
                "http://xml.org/sax/features/external-general-entities", false);
            // The same builder, with external general entities turned off, also parses the model
            // file in prod mode.
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            // KAYA.xml is read as a class path resource, so a folder or jar path of any form works.
            Document document =
                dBuilder.parse(getClass().getResourceAsStream("/KAYA.xml"));

            // Log, KaYa and OperationalMode are searched anywhere below this root element, and
            // only the first match of each is read.
            Element kayaSettings = document.getDocumentElement();

            // Records go both to the parent handlers and to the file handler added below.
            log.setUseParentHandlers(true);
            // The Log element's kayaMetaModelParseLogPath attribute is passed to FileHandler,
            // which treats it as a file name pattern.
            fh =
                new FileHandler(kayaSettings.getElementsByTagName("Log")
                    .item(0).getAttributes()
                    .getNamedItem("kayaMetaModelParseLogPath")
                    .getTextContent());
            fh.setFormatter(new SimpleFormatter()); // ログフォーマットの設定
            log.addHandler(fh); // ロガーにハンドラを登録
            // Logs the resolved location of the settings resource, which shows which KAYA.xml on
            // the class path was used.
            log.log(Level.INFO, new StringBuilder(getClass().getResource(
                "/KAYA.xml").getPath()).append("\n").toString());

            // metamodelPath is opened only in dev mode, as the GME project file; modelPath is read
            // only in prod mode.
            kayaMetaModelFilePath =
                kayaSettings.getElementsByTagName("KaYa").item(0)
                    .getAttributes().getNamedItem("metamodelPath")
                    .getTextContent();

            kayaModelFilePath =
                kayaSettings.getElementsByTagName("KaYa").item(0)
                    .getAttributes().getNamedItem("modelPath")
                    .getTextContent();

            mode =
                kayaSettings.getElementsByTagName("OperationalMode")
                    .item(0).getAttributes().getNamedItem("mode")
                    .getTextContent();


            // Represents the root folder in both modes and is stored under RootFolderId. Its
            // attribute map stays empty, because project-level values go to
            // RootFolderAttributesMap instead.
            KayaMetaModel projectKayaMetaModel = new KayaMetaModel();

            Map<String, String> folderAttributesMap =
                new HashMap<String, String>();

            projectKayaMetaModel.setAttributesMap(folderAttributesMap);

            // prod：モデルXMLを解析、dev：GMEプロジェクトを解析
            if ("prod".equals(mode)) {

                // The model file is parsed with the same builder and replaces the settings
                // document, whose values have already been read.
                document = dBuilder.parse(new FileInputStream(kayaModelFilePath));

                // parseConnections must run before parseXme. parseXme sorts each Product
                // by whether its id already appears in ConnectionMap as a source or a target, and
                // it needs KayaRoleConnectionsMap for table ids.
                Element kayaModelElement = document.getDocumentElement();

                // 接続関係の構造をMapに保存
                this.parseConnections(kayaModelElement);

                // モデルのfolderタグを取得
                NodeList folderNodeList =
                    kayaModelElement.getElementsByTagName("folder");

                // rootfolderの場合
                Element folderElement = (Element) folderNodeList.item(0);

                // Only the first folder element in document order is taken as the root, and
                // parseXme walks from it. Connections anywhere in the file were already recorded
                // by parseConnections.
                RootFolderId = folderElement.getAttribute("id");

                projectKayaMetaModel.setGmeId(folderElement.getAttribute("id"));
                projectKayaMetaModel.setMetaModelType(folderElement
                    .getAttribute("kind"));
                // The root's name is the text of the first name element found in document order
                // below the folder.
                projectKayaMetaModel.setName(((Element) folderNodeList.item(0))
                    .getElementsByTagName("name").item(0).getTextContent());
                projectKayaMetaModel.setParentId("");
                // The root's orientation key is its id followed by a dot, for example R. with root
                // id R. Every chain that reaches the root produces a key starting with this
                // prefix.
                projectKayaMetaModel.setOrientationKey(new StringBuilder(
                    folderElement.getAttribute("id")).append(".").toString());

                KayaModelIdOrientationKeyMap.put(
                    folderElement.getAttribute("id"),
                    new StringBuilder(folderElement.getAttribute("id")).append(
                        ".").toString());

                // version is an attribute of the document root, while author and comment are the
                // text of the first such elements anywhere in the file.
                RootFolderAttributesMap.put("version",
                    kayaModelElement.getAttribute("version"));

                RootFolderAttributesMap.put("author", kayaModelElement
                    .getElementsByTagName("author").item(0).getTextContent());

                RootFolderAttributesMap.put("comment", kayaModelElement
                    .getElementsByTagName("comment").item(0).getTextContent());
                KayaModelMap.put(RootFolderId, projectKayaMetaModel);
                // Mapping the root to an empty string marks the top of every chain.
                // getOrientationKey adds no prefix for it, and the lookup of the empty id then
                // ends the walk.
                ConnectionMap.put(folderElement.getAttribute("id"), "");

                log.log(Level.INFO, new StringBuilder("").append(
                    projectKayaMetaModel.toString()).append("\n").toString());

                // The root folder's direct name and attribute children are applied to a separate
                // new model, so projectKayaMetaModel keeps the values set above.
                Node mainNode = folderNodeList.item(0);

                if (mainNode.getNodeType() == Node.ELEMENT_NODE) {

                    Element mainElement = (Element) mainNode;

                    KayaMetaModel kayaMetaModel = new KayaMetaModel();

                    // 木構造を作成する
                    parseXme(mainElement, kayaMetaModel);
                }

            } else if ("dev".equals(mode)) {
                // Enters a COM apartment before the GME project object is created.
                Apartment.enter(true);
                MgaProject project = MgaProject.createInstance();

                // The project is opened through a connection string of the form MGA=path, with
                // forward slashes turned into backslashes. For example, C:/m/p.mga becomes
                // MGA=C:\m\p.mga.
                project.open(new StringBuilder("MGA=").append(
                    kayaMetaModelFilePath.replace("/", "\\"))
                    .toString());

                project.beginTransaction(null);

                MgaObject mgaObject =
                    new MgaObject(project.getRootFolder());

                // In dev mode the root id comes from GME, and the orientation key follows the same
                // id-plus-dot rule as in prod.
                RootFolderId = mgaObject.getID();
                projectKayaMetaModel.setGmeId(mgaObject.getID());
                projectKayaMetaModel.setMetaModelType(mgaObject
                    .getMetaBase().getName());
                projectKayaMetaModel.setName(mgaObject.getName());
                projectKayaMetaModel.setParentId("");
                projectKayaMetaModel.setOrientationKey(new StringBuilder(
                    mgaObject.getID()).append(".").toString());

                KayaModelIdOrientationKeyMap.put(mgaObject.getID(),
                    new StringBuilder(mgaObject.getID()).append(".")
                        .toString());

                // Project-level Author, Version and Comment become the same three keys that prod
                // mode reads from the file.
                RootFolderAttributesMap.put("author", project.get("Author")
                    .toString());
                
                RootFolderAttributesMap.put("version", project.get("Version")
                        .toString());
                
                RootFolderAttributesMap.put("comment", project.get("Comment")
                        .toString());

                projectKayaMetaModel
                    .setAttributesMap(folderAttributesMap);

                KayaModelMap.put(RootFolderId, projectKayaMetaModel);
                // As in prod, the root maps to an empty string so that upward walks stop there.
                ConnectionMap.put(mgaObject.getID(), "");

                // Starts the recursive walk at the root folder, passing projectKayaMetaModel as
                // the model that enclosing-model logic in parseMga receives for top-level
                // elements.
                parseMga(new MgaObject(project.getRootFolder()),
                    projectKayaMetaModel);
                
                project.close();
            }
            
            DbConnection_Backup dBConnection = DbConnection_Backup.getInstance();
            
            // Runs after either parse, once per entry of KayaModelTables in insertion order. Each
            // id becomes a table name with every '-' replaced by '_', so m-1-2 gives m_1_2.
            for (String kayaModelId : KayaModelTables) {
                dBConnection.execute(this.getCreateTableSql(kayaModelId.replace('-', '_')));
            }
            

        } catch (ParserConfigurationException | SAXException | IOException e) {
            e.printStackTrace();
            throw new IllegalStateException(e);
        } finally {
            if (fh != null) {
                fh.close();
            }
        }

    }

    /**
     * GMEプロジェクトのオブジェクトを再帰的に解析するクラス<br/>
     * 
     * @param obj 解析対象のオブジェクト
     * @param kayaMetaModelMga 親のKaYaMetaModel
     * 
     */
    private void parseMga(MgaObject obj, KayaMetaModel kayaMetaModelMga) {

        // The GME object type code selects the branch: 1 handles models, 2 atoms, 3 references,
        // and 6 a folder whose children are models. Type 4 is skipped, and any other code only
        // logs a warning.
        int type = obj.getObjType();

        switch (type) {
        // MODELの処理
         case 1: {

            Map<String, String> modelAttributesMap =
                new HashMap<String, String>();

            List<String> businessKeys = new ArrayList<String>();

            KayaMetaModel kayaModel = new KayaMetaModel();

            kayaModel.setGmeId(obj.getID());

            kayaModel.setMetaModelType(obj.getMetaBase().getName());

            kayaModel.setName(obj.getName());
            
            // Every model gets its own business key list. UniqueProperty atoms and unique-key
            // references among its children fill that list during the recursion below.
            kayaModel.setBusinessKeys(businessKeys);

            // クラスに対して
            if (!obj.getMetaBase().getName().equals("Role")) {
               
                // A non-Role model hangs directly under the root folder. It maps to RootFolderId
                // and becomes its own table, so its key comes out as R.M. for root R.
                ConnectionMap.put(obj.getID(), RootFolderId);

                kayaModel.setParentId(RootFolderId);

                KayaModelParentIdMap.put(obj.getID(), RootFolderId);

                KayaModelTables.add(obj.getID());

                kayaModel.setTableId(obj.getID());
                
                MgaModel mgaModel = new MgaModel(obj);

                // A model without a Product atom returns here after being listed as a table and
                // linked to the root. It is not stored in KayaModelMap, and its children are not
                // parsed.
                if (MgaUtil.getChildAtomList(mgaModel, "Product").size() == 0) {

                    log.log(Level.WARNING,
                        "Specify the Product object as the system root node identity.\n");

                    return;
                }

                // A Product that some connection targets but that has no link of its own is tied
                // to this model, so walks from it climb to the model and then to the root. A
                // Product that already holds a link keeps it.
                for (MgaAtom mgaAtom : MgaUtil.getChildAtomList(mgaModel,
                    "Product")) {

                    if ((!ConnectionMap.containsKey(mgaAtom.getID()))
                        && ConnectionMap.containsValue(mgaAtom.getID()))
                        ConnectionMap.put(mgaAtom.getID(), obj.getID());
                }

                // クラス属性を取得して連結情報テーブルに格納する

                MgaAttributes modelMgaAttributes =new MgaAttributes( (Dispatch)obj.get("Attributes"));

                // Each attribute of a non-Role model goes into the shared DBConnectionMap by
                // attribute name. A later model with the same attribute name overwrites the
                // earlier value.
                for (int j = 0; j < modelMgaAttributes.getCount(); j++) {

                    DBConnectionMap.put(modelMgaAttributes.getItem(j).getMeta()
                        .getName(), modelMgaAttributes.getItem(j).getValue()
                        .toString());
                }

            }
            // RoleのModel
            else {

                // A Role's parent is the target of its own link, taken from the connections the
                // folder case recorded before this model was reached. The parent is null if the
                // Role has no link.
                kayaModel.setParentId(ConnectionMap.get(obj.getID()));

                KayaModelParentIdMap.put(obj.getID(), ConnectionMap.get(obj.getID()));

                // A key equal to the Role's id plus a dot means the walk added nothing, because
                // the Role has no entry or links to an empty id. The Role is then warned about and
                // gets no table id.
                if (getOrientationKey(ConnectionMap, obj.getID(), obj.getID())
                    .equals(new StringBuilder(obj.getID()).append(".")
                        .toString())) {

                    log.log(Level.WARNING, new StringBuilder("(")
                        .append(obj.getName()).append(":").append(obj.getID())
                        .append(")No superclass link object is specified")
                        .toString());

                } else {

                    // Otherwise the table is the first listed id reached from the Role, following
                    // RoleToRole links first.
                    kayaModel.setTableId(getTableId(ConnectionMap, obj.getID()));
                }
            }

            // モデルの属性
            MgaAttributes modelMgaAttributes = new MgaAttributes((Dispatch)obj.get("Attributes"));

            // Every model, Role or not, keeps its attributes by name with string values. For
            // non-Role models the same pairs were also copied into DBConnectionMap above.
            for (int j = 0; j < modelMgaAttributes.getCount(); j++) {

                modelAttributesMap.put(modelMgaAttributes.getItem(j)
                    .getMeta().getName(), modelMgaAttributes.getItem(j)
                    .getValue().toString());
            }

            // For a Role P linked to Product X under model M under root R, the map holds P→X, X→M,
            // M→R and R→"", so the walk gives R.M.X.P.
            kayaModel.setOrientationKey(getOrientationKey(ConnectionMap,
                obj.getID(), obj.getID()));

            KayaModelIdOrientationKeyMap.put(obj.getID(),
                getOrientationKey(ConnectionMap, obj.getID(),obj.getID()));

            kayaModel.setAttributesMap(modelAttributesMap);

            // Stored before the children are parsed, because UniqueProperty, Property and
            // reference children read this entry's table id from KayaModelMap.
            KayaModelMap.put(obj.getID(), kayaModel);
            
                      

            MgaObjects model_children = obj.getChildObjects();
            
            // Children are parsed depth first with this model as their enclosing model, so their
            // business keys land in its list.
            for (int i = 0; i < model_children.getCount(); i++) {

                parseMga(model_children.getItem(i), kayaModel);

            }
            
            // Logged after the children, so the log shows a model after its contents.
            log.log(Level.INFO, new StringBuilder("").append(
                kayaModel.toString()).append("\n").toString());

            break;
        }
        // ATOMの処理
        case 2: {

            Map<String, String> atomAttributesMap =
                new HashMap<String, String>();

            KayaMetaModel kayaAtom = new KayaMetaModel();

            kayaAtom.setGmeId(obj.getID());

            kayaAtom.setMetaModelType(obj.getMetaBase().getName());

            kayaAtom.setName(obj.getName());

            MgaAttributes mgaAttributes =new MgaAttributes( (Dispatch)obj.get("Attributes"));

            for (int j = 0; j < mgaAttributes.getCount(); j++) {
                // Atom attributes are keyed by name, and a repeated name keeps the last value.
                atomAttributesMap.put(mgaAttributes.getItem(j)
                    .getMeta().getName(), mgaAttributes.getItem(j)
                    .getValue().toString());
            }
            kayaAtom.setAttributesMap(atomAttributesMap);

            // Products are sorted by their links. A Product with no link either way is an error.
            // One that is only a dst of a ProductToProductConnection takes its GME parent as
            // parent. Any other takes its own ConnectionMap target as parent.
            if (obj.getMetaBase().getName().equals("Product")) {
                
                //ERR
               if((!ConnectionMap.containsValue(obj.getID()))
                      &&(!ConnectionMap.containsKey(obj.getID()))){
                   
                   log.log(Level.WARNING, new StringBuilder("(")
                   .append(obj.getName()).append(":").append(obj.getID())
                   .append(")No superclass link object is specified")
                   .toString());
                   
                   // An unlinked Product is still stored, with its own id as table id and its id
                   // plus a dot as key, but it is not added to KayaModelTables.
                   ErrKayaModelList.add(obj.getID());
               }
               //ChildTool
               else if(KayaProductConnectionsMap.containsValue(obj.getID())&&(!KayaProductConnectionsMap.containsKey(obj.getID()))){
                   
                   // A ProductToProduct dst gets its own table and hangs under the GME object that
                   // contains it.
                   KayaModelTables.add(obj.getID());

                   KayaModelParentIdMap.put(obj.getID(), obj.getParent().getID());

                   kayaAtom.setParentId(obj.getParent().getID());
               }
               //ProductTool
               else{
                   // Other linked Products also get a table, and their parent is the id that the
                   // Product's own link points to.
                   KayaModelTables.add(obj.getID());

                   KayaModelParentIdMap.put(obj.getID(), ConnectionMap.get(obj.getID()));

                   kayaAtom.setParentId(ConnectionMap.get(obj.getID()));

               }

                kayaAtom.setTableId(obj.getID());

                // The Product's key comes from its own chain, so X→M and M→R with R→"" give R.M.X.
                kayaAtom.setOrientationKey(getOrientationKey(ConnectionMap,
                    obj.getID(), obj.getID()));

                KayaModelIdOrientationKeyMap.put(obj.getID(),
                    getOrientationKey(ConnectionMap, obj.getID(), obj.getID()));
            }
            else if(obj.getMetaBase().getName().equals("UniqueProperty")){

                // UniqueProperty atoms hang under their containing GME object and share its table,
                // which must already be in KayaModelMap. The key is the parent's key plus the
                // atom's own id, for example R.M.U. for atom U in model M.
                kayaAtom.setParentId(obj.getParent().getID());

                KayaModelParentIdMap.put(obj.getID(), obj.getParent().getID());

              //親の階層番号+自分のID
                kayaAtom.setOrientationKey(new StringBuilder(
                    getOrientationKey(ConnectionMap, obj.getParent().getID(),
                        obj.getParent().getID())).append(obj.getID()).append(".")
                    .toString());                

                KayaModelIdOrientationKeyMap.put(obj.getID(), new StringBuilder(
                    getOrientationKey(ConnectionMap, obj.getParent().getID(),obj.getParent().getID()))
                    .append(obj.getID()).append(".").toString());

               // テーブルid
                kayaAtom.setTableId(KayaModelMap.get(obj.getParent().getID())
                    .getTableId());

                // The UniqueProperty's KindKey value is added to the enclosing model's business
                // keys. If the attribute is absent, null is added.
                kayaMetaModelMga.getBusinessKeys().add(atomAttributesMap.get("KindKey"));

            }
            else if(obj.getMetaBase().getName().equals("Property")){

                // A Property follows the same parent, key and table rules as a UniqueProperty but
                // adds no business key.
                kayaAtom.setParentId(obj.getParent().getID());

                KayaModelParentIdMap.put(obj.getID(), obj.getParent().getID());

              //親の階層番号+自分のID
                kayaAtom.setOrientationKey(new StringBuilder(
                    getOrientationKey(ConnectionMap, obj.getParent().getID(),
                        obj.getParent().getID())).append(obj.getID()).append(".")
                    .toString());                

                KayaModelIdOrientationKeyMap.put(obj.getID(), new StringBuilder(
                    getOrientationKey(ConnectionMap, obj.getParent().getID(),obj.getParent().getID()))
                    .append(obj.getID()).append(".").toString());

               // テーブルid
                kayaAtom.setTableId(KayaModelMap.get(obj.getParent().getID())
                    .getTableId());

            }
            
            // Atoms of any other kind are stored with only id, kind, name and attributes, without
            // a parent, table or key.
            KayaModelMap.put(obj.getID(), kayaAtom);

            log.log(Level.INFO,
                new StringBuilder("").append(kayaAtom.toString()).append("\n")
                    .toString());

            break;
        }
        case 3: {

            Map<String, String> referenceAttributesMap =
                new HashMap<String, String>();

            KayaMetaModel kayaReference = new KayaMetaModel();

            kayaReference.setGmeId(obj.getID());

            kayaReference.setMetaModelType(obj.getMetaBase().getName());

            kayaReference.setName(obj.getName());

            // A reference hangs under its containing GME object, whatever the reference's kind.
            kayaReference.setParentId(obj.getParent().getID());

            KayaModelParentIdMap.put(obj.getID(), obj.getParent().getID());

            // 属性情報を取得
            MgaAttributes referenceAttributes = new MgaAttributes((Dispatch)obj.get("Attributes"));

            // 属性数回
            for (int j = 0; j < referenceAttributes.getCount(); j++) {

                referenceAttributesMap.put(referenceAttributes.getItem(j)
                    .getMeta().getName(), referenceAttributes.getItem(j)
                    .getValue().toString());
            }

            // Only the exact string true in IsUniqueKey makes the reference's KindKey a business
            // key of the enclosing model.
            if("true".equals(referenceAttributesMap.get("IsUniqueKey"))){

                kayaMetaModelMga.getBusinessKeys().add(referenceAttributesMap.get("KindKey"));
            }

            // The table comes from the containing object's stored entry, so that object must
            // already be in KayaModelMap.
            kayaReference.setTableId(KayaModelMap.get(obj.getParent().getID()).getTableId());

            MgaReference mgaReference = new MgaReference(obj);

            // The referred object's id is written after the attribute loop, so it replaces any
            // attribute of the same name.
            referenceAttributesMap.put("referred", mgaReference.getReferred()
                .getID());

            // 階層ID

            kayaReference.setOrientationKey(new StringBuilder(
                getOrientationKey(ConnectionMap, obj.getParent().getID(),obj
                    .getParent().getID())).append(obj.getID()).append(".")
                .toString()); 

            KayaModelIdOrientationKeyMap.put(obj.getID(), new StringBuilder(
                getOrientationKey(ConnectionMap, obj.getParent().getID(), obj
                    .getParent().getID())).append(obj.getID()).append(".")
                .toString());
            
            kayaReference.setAttributesMap(referenceAttributesMap);

            KayaModelMap.put(obj.getID(), kayaReference);

            log.log(Level.INFO, new StringBuilder("").append(
                kayaReference.toString()).append("\n").toString());

            break;
        }
        case 4: {
            // Type 4 objects are left out of KayaModelMap and produce no log entry.
            break;
        }
        // KayaModelの処理
        case 6: {
 
            // Logs the given model at warning level and stores it under the folder's id.
            log.log(Level.WARNING, new StringBuilder("").append(
                kayaMetaModelMga.toString()).append("\n").toString());

            KayaModelMap.put(obj.getID(), kayaMetaModelMga);

            MgaObjects children = obj.getChildObjects();

            // フォルダ下のオブジェクトを処理
            for (int i = 0; i < children.getCount(); i++) {

                // Each child of the folder is wrapped as a model to read its connections. The
                // child's own parse comes afterwards, so its Products and Roles find these links,
                // while links held inside later children are not yet known.
                MgaModel mgaModel = new MgaModel(children.getItem(i));

                List<MgaConnection> productToSystemConnectionList =
                    MgaUtil.getChildConnectionList(mgaModel,
                        "ProductToSystemConnection");
                                
                List<MgaConnection> roleToProductConnectionList =
                        MgaUtil.getChildConnectionList(mgaModel,
                            "RoleToProductConnection");
                
                List<MgaConnection> productToProductConnectionList =
                        MgaUtil.getChildConnectionList(mgaModel,
                            "ProductToProductConnection");
                
                List<MgaConnection> roleToRoleConnectionList =
                        MgaUtil.getChildConnectionList(mgaModel,
                            "RoleToRoleConnection");

                // The ProductToSystem list is extended with the other three kinds, so the loop
                // below writes every connection's src to dst into ConnectionMap. A src with
                // several connections keeps the last one read.
                productToSystemConnectionList.addAll(roleToProductConnectionList);
                productToSystemConnectionList.addAll(productToProductConnectionList);
                productToSystemConnectionList.addAll(roleToRoleConnectionList);

                if (productToSystemConnectionList.size() != 0) {

                    for (MgaConnection mgaConnection : productToSystemConnectionList) {

                        MgaSimpleConnection connection =
                            new MgaSimpleConnection(mgaConnection);

                        ConnectionMap.put(connection.getSrc().getID(),
                            connection.getDst().getID());
                    }
                }
                
                // The kind-specific maps are filled from the separate lists, which the extension
                // above left unchanged.
                if (productToProductConnectionList.size() != 0) {

                    for (MgaConnection mgaConnection : productToProductConnectionList) {

                        MgaSimpleConnection connection =
                            new MgaSimpleConnection(mgaConnection);

                        KayaProductConnectionsMap.put(connection.getSrc().getID(),
                            connection.getDst().getID());

                    }
                }

                if (roleToProductConnectionList.size() != 0) {

                    for (MgaConnection mgaConnection : roleToProductConnectionList) {

                        MgaSimpleConnection connection =
                            new MgaSimpleConnection(mgaConnection);

                        KayaModelRoleToProductConnectionMap.put(connection
                            .getSrc().getID(), connection.getDst().getID());

                        // Each RoleToProduct src also becomes a table, matching what
                        // parseConnections does in prod mode.
                        KayaModelTables.add(connection.getSrc()
                            .getID());
                    }
                }
                
                if (roleToRoleConnectionList.size() != 0) {

                    for (MgaConnection mgaConnection : roleToRoleConnectionList) {

                        MgaSimpleConnection connection =
                            new MgaSimpleConnection(mgaConnection);

                        // RoleToRole links are kept apart so that getTableId can follow them
                        // before ConnectionMap.
                        KayaRoleConnectionsMap.put(connection.getSrc().getID(),
                            connection.getDst().getID());

                    }
                }


                // 接続関係の解析後、子オブジェクトを再帰的に解析する
                this.parseMga(children.getItem(i), kayaMetaModelMga);

            }

            break;

        }
        default:
            // Unknown object types are only logged, and nothing is stored for them.
            log.log(Level.WARNING,
                "Model creation error, contact model designer.");
            break;

        }
    }

    /**
     * KaYaMetaModel XMLのノードをパースするクラス<br/>
     * 引数：mainElement 要素、kayaMetaModelXme KaYaMetaModel
     * 
     * @param mainElement 要素
     * @param kayaMetaModelXme KaYaMetaModel
     * 
     */
    private void parseXme(Element mainElement, KayaMetaModel kayaMetaModelXme) {

        // Walks the direct child elements of mainElement in document order and dispatches on the
        // tag name. Text nodes and unknown tags are ignored.
        for (int i = 0; i < mainElement.getChildNodes().getLength(); i++) {

            Node mainNode = mainElement.getChildNodes().item(i);

            if (mainNode.getNodeType() == Node.ELEMENT_NODE) {

                Element eElement = (Element) mainNode;

                switch (eElement.getNodeName()) {

                case "name":
                    // A name child names the model being built, so a model's name is set during
                    // its own recursive call.
                    kayaMetaModelXme.setName(eElement.getTextContent());
                    break;
                case "attribute":
                    // Attributes are keyed by their kind attribute, and a repeated kind keeps the
                    // last text.
                    kayaMetaModelXme.getAttributesMap().put(eElement.getAttribute("kind"),
                            eElement.getTextContent());
                    // Only attributes of a KaYaDiagram model are also copied into the shared
                    // DBConnectionMap.
                    if("KaYaDiagram".equals(mainElement.getAttribute("kind"))){
                        DBConnectionMap.put(eElement.getAttribute("kind"),
                                eElement.getTextContent());
                    }
                    break;
                case "atom":

                    Map<String, String> atomAttributesMap = new HashMap<String, String>();

                    KayaMetaModel atomKayaMetaModel = new KayaMetaModel();

                    List<String> atomBusinessKeys = new ArrayList<String>();
                    
                    atomKayaMetaModel.setAttributesMap(atomAttributesMap);

                    atomKayaMetaModel.setBusinessKeys(atomBusinessKeys);

                    atomKayaMetaModel.setGmeId(eElement.getAttribute("id"));

                    atomKayaMetaModel.setMetaModelType(eElement
                        .getAttribute("kind"));

                    // Kayaモデルtool
                    if ("Product".equals(eElement.getAttribute("kind"))) {

                        // Products are sorted by the links from parseConnections plus
                        // those an enclosing model has just added.
                        if ((!ConnectionMap.containsValue(eElement
                            .getAttribute("id")))
                            && (!ConnectionMap.containsKey(eElement
                                .getAttribute("id")))) {
                            
                            // A Product with no link in either direction is listed as an error. It
                            // is still stored, with its own id as table id and its id plus a dot
                            // as key, but it gets no parent and no table.
                            ErrKayaModelList.add(eElement.getAttribute("id"));

                        }
                        // 親Tool
                        else if ((ConnectionMap.containsValue(eElement
                            .getAttribute("id")))
                            && (!ConnectionMap.containsKey(eElement
                                .getAttribute("id")))) {

                            // A Product that is only a target becomes a table under the enclosing
                            // element.
                            KayaModelTables.add(eElement.getAttribute("id"));

                            KayaModelParentIdMap.put(
                                eElement.getAttribute("id"),
                                mainElement.getAttribute("id"));

                            atomKayaMetaModel.setParentId(mainElement
                                .getAttribute("id"));

                            // The new link makes the walk from anything pointing at this Product
                            // reach the enclosing element, and it moves the Product out of the
                            // target-only case if the same id is met again.
                            ConnectionMap.put(eElement.getAttribute("id"), mainElement.getAttribute("id"));

                        }
                        // 子Tool
                        else {
                            // A Product with its own link, including one added by an enclosing
                            // model, takes that link's target as parent.
                            KayaModelParentIdMap.put(eElement.getAttribute("id"), ConnectionMap.get(eElement
                                .getAttribute("id")));
                            
                            atomKayaMetaModel.setParentId(ConnectionMap.get(eElement
                                    .getAttribute("id")));
                        }

                        // Every Product uses its own id as table id, whichever branch it took.
                        atomKayaMetaModel.setTableId(eElement
                            .getAttribute("id"));

                        // The key comes from the Product's chain, so X→M and M→R with R→"" give
                        // R.M.X.
                        atomKayaMetaModel.setOrientationKey(getOrientationKey(
                            ConnectionMap, eElement.getAttribute("id"),
                            eElement.getAttribute("id")));

                    }
                    // 属性Tool
                    else {

                        // Any other atom hangs under the element being built and takes the table
                        // found from it, following RoleToRole links first.
                        atomKayaMetaModel.setParentId(kayaMetaModelXme
                            .getGmeId());

                        atomKayaMetaModel.setTableId(getTableId(ConnectionMap,
                            kayaMetaModelXme.getGmeId()));
                        // Its key is the enclosing element's key plus its own id, for example
                        // R.M.A. for atom A in model M.
                        atomKayaMetaModel.setOrientationKey(new StringBuilder(
                            getOrientationKey(ConnectionMap, kayaMetaModelXme
                                .getGmeId(), kayaMetaModelXme.getGmeId()))
                            .append(eElement.getAttribute("id")).append(".")
                            .toString());

                        KayaModelParentIdMap.put(eElement.getAttribute("id"), kayaMetaModelXme
                                .getGmeId());
                    }

                    // Reads the atom's own name, attribute and regnode children; other child tags
                    // are ignored.
                    for (int attributeCount = 0; attributeCount < eElement
                        .getChildNodes().getLength(); attributeCount++) {

                        Node attributeNode =
                            eElement.getChildNodes().item(attributeCount);

                        if (attributeNode.getNodeType() == Node.ELEMENT_NODE) {

                            Element attributeElement = (Element) attributeNode;

                            if ("name".equals(attributeElement.getTagName())) {
                                atomKayaMetaModel.setName(attributeElement
                                    .getTextContent());

                            } else if ("attribute".equals(attributeElement
                                .getTagName())) {

                                atomKayaMetaModel.getAttributesMap().put(
                                    attributeElement.getAttribute("kind"),
                                    attributeElement.getTextContent());
                                
                                // The KindKey text of a UniqueProperty becomes a business key of
                                // the enclosing model.
                                if("UniqueProperty".equals(eElement.getAttribute("kind"))&&("KindKey".equals(attributeElement.getAttribute("kind")))){
                                    
                                    kayaMetaModelXme.getBusinessKeys().add(attributeElement.getTextContent());
                                }

                            } else if ("regnode".equals(attributeElement
                                .getTagName())) {

                                // Only the text before the first comma of regnode is kept as
                                // IndexNo, so 12,40 gives 12. Text without a comma is kept whole.
                                atomKayaMetaModel.getAttributesMap().put(
                                    "IndexNo",
                                    attributeElement.getTextContent().split(
                                        ",")[0]);
                            }

                        }
                    }

                    // Stored by its XML id; a later element with the same id replaces it.
                    KayaModelMap.put(eElement.getAttribute("id"),
                        atomKayaMetaModel);

                    log.log(
                        Level.INFO,
                        new StringBuilder("").append(
                            atomKayaMetaModel.toString()).append("\n")
                            .toString());
                    break;
                case "reference":

                    KayaMetaModel refKayaMetaModel = new KayaMetaModel();

                    Map<String, String> refAttributesMap =
                        new HashMap<String, String>();

                    List<String> refBusinessKeys = new ArrayList<String>();

                    refKayaMetaModel.setAttributesMap(refAttributesMap);

                    refKayaMetaModel.setBusinessKeys(refBusinessKeys);

                    refKayaMetaModel.setGmeId(eElement.getAttribute("id"));

                    refKayaMetaModel.setMetaModelType(eElement
                        .getAttribute("kind"));

                    // References hang under the element being built and take their table from it,
                    // as non-Product atoms do.
                    refKayaMetaModel.setParentId(kayaMetaModelXme.getGmeId());

                    refKayaMetaModel.setTableId(getTableId(ConnectionMap,
                        kayaMetaModelXme.getGmeId()));

                    // 親の階層番号+自分のID
                    refKayaMetaModel.setOrientationKey(new StringBuilder(
                        getOrientationKey(ConnectionMap, kayaMetaModelXme
                            .getGmeId(), kayaMetaModelXme.getGmeId())).append(
                        eElement.getAttribute("id")).append(".").toString());

                    KayaModelParentIdMap.put(eElement.getAttribute("id"), kayaMetaModelXme
                            .getGmeId());

                    for (int attributeCount = 0; attributeCount < eElement
                        .getChildNodes().getLength(); attributeCount++) {

                        Node attributeNode =
                            eElement.getChildNodes().item(attributeCount);

                        if (attributeNode.getNodeType() == Node.ELEMENT_NODE) {

                            Element attributeElement = (Element) attributeNode;

                            if ("name".equals(attributeElement.getTagName())) {
                                refKayaMetaModel.setName(attributeElement
                                    .getTextContent());

                            } else if ("attribute".equals(attributeElement
                                .getTagName())) {

                                refKayaMetaModel.getAttributesMap().put(
                                    attributeElement.getAttribute("kind"),
                                    attributeElement.getTextContent());

                            }

                        }
                    }

                    // referred comes from the element's own attribute and is written after the
                    // children, so it replaces any attribute child of that kind.
                    refKayaMetaModel.getAttributesMap().put("referred",
                        eElement.getAttribute("referred"));

                    // Only the exact text true marks a unique key. Its KindKey, or null if absent,
                    // goes into the enclosing model's business keys.
                    if ("true".equals(refKayaMetaModel.getAttributesMap().get("IsUniqueKey"))) {

                        kayaMetaModelXme.getBusinessKeys().add( refKayaMetaModel.getAttributesMap().get("KindKey"));
                    }
                    
                    KayaModelMap.put(eElement.getAttribute("id"),
                        refKayaMetaModel);

                    log.log(Level.INFO,
                        new StringBuilder("").append(
                            refKayaMetaModel.toString()).append("\n")
                            .toString());
                    break;
                case "model":

                    KayaMetaModel modelKayaMetaModel = new KayaMetaModel();

                    Map<String, String> modelAttributesMap =
                        new HashMap<String, String>();

                    List<String> modelBusinessKeys = new ArrayList<String>();

                    modelKayaMetaModel.setMetaModelType(eElement
                        .getAttribute("kind"));

                    modelKayaMetaModel.setAttributesMap(modelAttributesMap);

                    modelKayaMetaModel.setBusinessKeys(modelBusinessKeys);


                    // Role以外のMODEL
                    if (!"Role".equals(eElement.getAttribute("kind"))) {

                        // A non-Role model sits directly under the root folder and is its own
                        // table.
                        modelKayaMetaModel.setParentId(RootFolderId);

                        modelKayaMetaModel.setTableId(eElement
                            .getAttribute("id"));

                        // The key is built from RootFolderId rather than from ConnectionMap,
                        // because this model's own link is only added after its atoms are
                        // examined. For root R and model M it gives R.M.
                        modelKayaMetaModel.setOrientationKey(new StringBuilder(
                            RootFolderId).append(".")
                            .append(eElement.getAttribute("id")).append(".")
                            .toString());

                        KayaModelIdOrientationKeyMap.put(
                            eElement.getAttribute("id"),
                            modelKayaMetaModel.getOrientationKey());

                        KayaModelTables.add(eElement.getAttribute("id"));

                        KayaModelParentIdMap.put(eElement.getAttribute("id"), RootFolderId);


                        // KayaModelMapのMap
                        KayaModelMap.put(eElement.getAttribute("id"), modelKayaMetaModel);

                        modelKayaMetaModel.setGmeId(eElement
                            .getAttribute("id"));

                        modelKayaMetaModel.setMetaModelType(eElement
                            .getAttribute("kind"));

                                // Before the model's children are parsed, each atom that some
                                // connection targets but that has no link of its own is linked to
                                // this model. The Product case then treats the atom as linked and
                                // takes this model as its parent.
                                for (int l = 0; l < eElement.getChildNodes()
                                    .getLength(); l++) {

                                    Node productNode =
                                        eElement.getChildNodes().item(l);

                                    if (productNode.getNodeType() == Node.ELEMENT_NODE) {

                                        Element productElement =
                                            (Element) productNode;

                                        switch (productElement.getNodeName()) {

                                        case "atom":

                                                if ((!ConnectionMap
                                                    .containsKey(productElement
                                                        .getAttribute("id")))
                                                    && (ConnectionMap
                                                        .containsValue(
                                                            productElement
                                                                .getAttribute("id")))) {

                                                    ConnectionMap
                                                        .put(productElement
                                                            .getAttribute("id"),
                                                            eElement.getAttribute("id"));
                                            }

                                            break;

                                        default:
                                            break;
                                        }
                                    }
                                }
                                // The model's own link to the root is added before the recursive
                                // call, so walks from its children and Products end at the root.
                                ConnectionMap.put(
                                    eElement.getAttribute("id"),
                                    RootFolderId);
                    }
                    // Role属性Tool
                    else {

                        // A Role's parent is the target of its own link, or null without one.
                        // getTableId gives null where the chain reaches no table.
                        modelKayaMetaModel.setParentId(ConnectionMap
                            .get(eElement.getAttribute("id")));

                        modelKayaMetaModel.setTableId(getTableId(
                            ConnectionMap, eElement.getAttribute("id")));

                        // With no link, the Role's key is just its id plus a dot, and the same
                        // value is recorded in KayaModelIdOrientationKeyMap.
                        modelKayaMetaModel
                            .setOrientationKey(getOrientationKey(ConnectionMap,
                                eElement.getAttribute("id"),
                                eElement.getAttribute("id")));

                        KayaModelIdOrientationKeyMap.put(
                            eElement.getAttribute("id"), getOrientationKey(
                                ConnectionMap, eElement.getAttribute("id"),
                                eElement.getAttribute("id")));

                        KayaModelParentIdMap.put(eElement.getAttribute("id"), ConnectionMap.get(eElement
                                .getAttribute("id")));


                        modelKayaMetaModel.setGmeId(eElement
                            .getAttribute("id"));

                        modelKayaMetaModel.setMetaModelType(eElement
                            .getAttribute("kind"));
                    }


                    // Stored before the recursion so that the entry exists while the children are
                    // parsed. For a non-Role model this repeats the earlier put with the same
                    // object.
                    KayaModelMap.put(eElement.getAttribute("id"),
                        modelKayaMetaModel);

                    // The recursion passes this model as the enclosing one, so its name, its
                    // attributes and its children's business keys land on it.
                    this.parseXme(eElement, modelKayaMetaModel);

                    // Logged after the recursion, so the name read from the model's own name child
                    // is included.
                    log.log(Level.INFO,
                        new StringBuilder("").append(
                            modelKayaMetaModel.toString()).append("\n")
                            .toString());

                    break;

                }
            }
        }
    }

    /**
     * KaYaModel接続情報を解析するクラス<br/>
     * 引数：element
     * 
     * @param element
     * 
     */
    private void parseConnections(Element element) {

        // Collects every connection element anywhere below the given element, in document order,
        // before any element is parsed. Links are therefore known for all models regardless of
        // their position in the file.
        NodeList connectionNodeList = element.getElementsByTagName("connection");

        for (int i = 0; i < connectionNodeList.getLength(); i++) {

            Node connectionNode = connectionNodeList.item(i);

            Element connectionElement = (Element) connectionNode;

            // Only three kinds are recorded. Any other kind, ProductToSystemConnection included,
            // is skipped here.
            switch (connectionElement.getAttribute("kind")) {

            case "RoleToProductConnection":

                // The src of a RoleToProduct link becomes a table.
                KayaModelTables.add(setConnpointInf(connectionNode,
                    KayaModelRoleToProductConnectionMap));

                break;
                
            case "ProductToProductConnection":


                // The src of a ProductToProduct link becomes a table as well.
                KayaModelTables.add(setConnpointInf(connectionNode,
                    KayaProductConnectionsMap));

                break;

            case "RoleToRoleConnection":

                // A RoleToRole src gets no table of its own; getTableId follows the link to the
                // other Role's table.
                setConnpointInf(connectionNode, KayaRoleConnectionsMap);
                break;
            }
        }
    }

    /**
     * 接続情報を解析するクラス<br/>
     * 引数：node、classificationMap
     * 
     * @param node
     * @param classificationMap
     * 
     * 
     */
    private String setConnpointInf(Node node,
        Map<String, String> classificationMap) {

        // Reads the connection's direct child elements and takes the target of the one with role
        // dst and of the one with role src. A missing end stays an empty string, and a repeated
        // role keeps the last target.
        NodeList connectionList = node.getChildNodes();

        String dstStr = "";

        String srcStr = "";

        for (int index = 0; index < connectionList.getLength(); index++) {

            Node connpoint = connectionList.item(index);

            if (connpoint.getNodeType() == Node.ELEMENT_NODE) {

                Element eElement = (Element) connpoint;

                switch (eElement.getAttribute("role")) {

                case "dst":
                    dstStr = eElement.getAttribute("target");
                    break;
                case "src":
                    srcStr = eElement.getAttribute("target");
                    break;
                }
            }
        }

        // The link goes into the kind-specific map and into ConnectionMap. A src already present
        // keeps only the newest dst.
        classificationMap.put(srcStr, dstStr);

        ConnectionMap.put(srcStr, dstStr);

        // Returns the src so that parseConnections can list it as a table.
        return srcStr;
    }

    /**
     * 親から子へ系列順の階層を持つを取得 <br/>
     * 引数：connectionMap、gmeId、Key
     * 
     * @param connectionMap 接続情報
     * @param gmeId GME id
     * @param Key 親の階層番号+自分のID
     * 
     * @return 親から子へ系列順の階層を持つ文字列
     * 
     */
    private static String getOrientationKey(Map<String, String> connectionMap,
        String gmeId, String Key) {

        // Climbs ConnectionMap from gmeId, prefixing each target and a dot to Key, and the links
        // must not loop because recursion stops only at an id with no entry. With R→"", M→R and
        // A→M, a call for A builds M.A, then R.M.A, then moves on to the empty id and returns
        // R.M.A.
        if (connectionMap.containsKey(gmeId)) {

            // The root's empty target adds no prefix but is still followed, and the lookup of the
            // empty id then ends the walk.
            if (!"".equals(connectionMap.get(gmeId))) {

                Key =
                    new StringBuilder(connectionMap.get(gmeId)).append(".")
                        .append(Key).toString();
            }

            return getOrientationKey(connectionMap, connectionMap.get(gmeId),
                Key);

        }// Root
        else {

            // An id with no entry returns the accumulated key plus a dot, so an unlinked id X
            // gives X.
            return new StringBuilder(Key).append(".").toString();
        }
    }

    /**
     * テーブルIdを取得 <br/>
     * 引数：connectionMap、gmeId
     * 
     * @param connectionMap 接続情報
     * @param gmeId GME id
     * 
     * @return テーブルid
     * 
     */
    private String getTableId(Map<String, String> connectionMap, String gmeId) {

        // Returns the first id on the upward walk that is listed in KayaModelTables. A RoleToRole
        // link is followed before the ConnectionMap link, so a Role chained to another Role
        // resolves to that Role's table. A chain that ends without a listed id, such as that of a
        // Role with no link, gives null.
        if (gmeId == null) {

            return null;
        }

        if (KayaModelTables.contains(gmeId)) {

            return gmeId;
        }
        // Role to Role接続がある場合の連結テーブル
        else if (KayaRoleConnectionsMap.containsKey(gmeId)) {

            // With P→Q in KayaRoleConnectionsMap, Q→X in ConnectionMap and X listed as a table, a
            // call for P moves to Q and then returns X.
            return getTableId(connectionMap, KayaRoleConnectionsMap.get(gmeId));

        } else {

            // Climbs one ConnectionMap link. Reaching the root goes on to the empty id, whose
            // lookup gives null, so a chain with no listed id returns null.
            return getTableId(connectionMap, connectionMap.get(gmeId));
        }
    }

    /**
     * テーブル作成SQLを生成するクラス<br/>
     * 引数:tableName テーブル名
     * 
     * @param tableName テーブル名
     * 
     */
    private String getCreateTableSql(String tableName) {

        // Builds a MySQL CREATE TABLE IF NOT EXISTS statement with the same fixed column set for
        // every element, inserting the name as given and unquoted. The composite primary key is
        // businessid, gmeid and businesssubid. orientationkey allows 500 characters, and each
        // level of the walk adds an id and a dot.
        return new StringBuilder(" CREATE TABLE IF NOT Exists ").append(tableName)
                .append("(").append("gmeid           VARCHAR(16) CHARSET utf8 COLLATE utf8_general_ci    NOT NULL,")
                .append("businessid      VARCHAR(25) CHARSET utf8 COLLATE utf8_general_ci    NOT NULL,")
                .append("businesssubid      VARCHAR(25) CHARSET utf8 COLLATE utf8_general_ci,")
                .append("kind            VARCHAR(25) CHARSET utf8 COLLATE utf8_general_ci,")
                .append("name            VARCHAR(255) CHARSET utf8 COLLATE utf8_general_ci,")
                .append("kindvalue       VARCHAR(255) CHARSET utf8 COLLATE utf8_general_ci,")
                .append("kindtype        VARCHAR(20) CHARSET utf8 COLLATE utf8_general_ci,")
                .append("securitycode    VARCHAR(25) CHARSET utf8 COLLATE utf8_general_ci,")
                .append("flowcode        VARCHAR(12) CHARSET utf8 COLLATE utf8_general_ci,")
                .append("flowsubcode     VARCHAR(12) CHARSET utf8 COLLATE utf8_general_ci,")
                .append("startdate       DATETIME                                            NOT NULL,")
                .append("enddate         DATETIME                                            NOT NULL,")
                .append("withdrawaldate  DATETIME                                            NOT NULL,")
                .append("orientationkey  VARCHAR(500) CHARSET utf8 COLLATE utf8_general_ci,")
                .append("parentid        VARCHAR(16) CHARSET utf8 COLLATE utf8_general_ci,")
                .append("createdate      DATETIME,")
                .append("createuser      VARCHAR(25) CHARSET utf8 COLLATE utf8_general_ci,")
                .append("updatedate      DATETIME,")
                .append("updateuser      VARCHAR(25) CHARSET utf8 COLLATE utf8_general_ci,")
                .append("lockflg         BIT,")
                .append("lockuser        VARCHAR(25) CHARSET utf8 COLLATE utf8_general_ci,")
                .append("lockdate        DATETIME,")
                .append("updatemachine   VARCHAR(25) CHARSET utf8 COLLATE utf8_general_ci,")
                .append("PRIMARY KEY (businessid,gmeid,businesssubid))")
                .append("ENGINE=MyISAM,").append(
                    "COLLATE=utf8_general_ci;").toString();
    }


}
