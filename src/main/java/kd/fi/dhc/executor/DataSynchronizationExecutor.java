/*
 * Copies source business documents into dhc_mybilllist rows, keeping each row's bill status,
 * reimburse status, image status, evaluation status and, for full data sync, its mapped header
 * fields, entry rows and subject text in step with the source. A constructor stores the input and
 * runs prepareData, which fills the instance fields that execute later reads: the field mapping,
 * bill kind, subject rule, status property, status map, reloaded source data and image states.
 * prepareData runs only when the constructor input is non-empty, so execute must not be called
 * before a constructor has done so. execute sorts each source record into insert, update or skip,
 * saves both lists, batch-updates t_tk_evaluating_data, and then deletes list rows whose source
 * keys no longer load.
 */
package kd.fi.dhc.executor;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.dhc.bizext.CallExtPluginResponseHelper;
import kd.fi.dhc.constant.EntityField;
import kd.fi.dhc.enums.DataSynErrorCodeEnum;
import kd.fi.dhc.enums.DataSynTypeEnum;
import kd.fi.dhc.enums.EvaluateStatusEnum;
import kd.fi.dhc.enums.ReimburseStatusEnum;
import kd.fi.dhc.enums.RequestBillTypeEnum;
import kd.fi.dhc.service.FieldMapService;
import kd.fi.dhc.service.impl.FieldMapServiceImpl;
import kd.fi.dhc.util.BillClassificationUtil;
import kd.fi.dhc.util.DataSynchronizationUtil;
import kd.fi.dhc.util.DynamicObjectUtils;

/**
 * 功能描述： 数据同步执行器
 *
 */
public class DataSynchronizationExecutor {

    private static final Log log = LogFactory.getLog(DataSynchronizationExecutor.class);
    private static final String LOG_PREFIX = "-- dhc DataSynchronizationExecutor --";

    /** 报账单据映射设置必须配置的字段  */
    public static final HashSet<String> MUST_MAPPING_FIELDS;
    static {
        // prepareMappingFiledKeysMap checks each of these keys against the mapping and throws
        // KDException when any one is missing or empty, so every synced row has these five fields
        // mapped.
        MUST_MAPPING_FIELDS = new HashSet<>(5);
        MUST_MAPPING_FIELDS.add("billno");
        MUST_MAPPING_FIELDS.add("billstatus");
        MUST_MAPPING_FIELDS.add("createtime");
        MUST_MAPPING_FIELDS.add("company");
        MUST_MAPPING_FIELDS.add("applicant");
    }

    /** 数据同步类型  */
    private DataSynTypeEnum synDataType;

    /** 来源单据实体  */
    private String srcEntityNumber;
    /** 来源单据的元数据ID  */
    private String srcEntityId;
    /** 报账单类型id  */
    private long billKindId;
    /** 来源单据状态属性  */
    private BillStatusProp srcBillStatusProp;
    /** 来源单据数据  */
    private DynamicObject[] srcDataEntities;
    /**数据影像转换的影像状态 key:billId,value:imgState**/
    private Map<String, String> srcDataImageStatusMap;
    /**  不存在的来源单据数据ID集合  */
    private Set<Object> notExistingSrcDataPkValues;
    /** 字段映射键值对  */
    private Map<String, String> mappingFiledKeysMap;
    /** 扩展字段映射键值对  */
    private Map<String, String> extMappingFields;
    /** 报账单据状态映射 <源单据状态，我的报账状态> */
    private Map<String, String> statusMap;
    /** 摘要规则*/
    DynamicObjectCollection billSubjectRule;
    /********************获取并保存数据增加的变量********************/

    /** 业务对象绑定  */
    private Object billAccessedId;

    /** 业务对象记录编号  */
    private String strObjectType;

    /** 是否可视化  */
    private String isvisualized;


    /**
     * 根据来源单据数据构造数据同步执行器
     *
     * @param srcDataEntities 来源单据数据
     * @param synDataType 数据同步类型
     */
    public DataSynchronizationExecutor(DynamicObject[] srcDataEntities, DataSynTypeEnum synDataType) {
        // A null or empty array leaves every field null, so execute does nothing at all. Only the
        // first element's type is read, so the whole array is handled as one entity. This
        // constructor never sets billAccessedId, strObjectType or isvisualized, so they stay null
        // for prepareData and execute.
        if (srcDataEntities != null && srcDataEntities.length > 0){
            this.synDataType = synDataType;
            this.srcEntityNumber = srcDataEntities[0].getDynamicObjectType().getName();
            this.srcDataEntities = srcDataEntities;
            prepareData(null);
        }
    }

    /**
     * 根据来源单据主键值构造数据同步执行器
     *
     * @param srcEntityNumber 实体标识
     * @param srcDataPkValues 来源单据主键值
     * @param synDataType 数据同步类型
     */
    public DataSynchronizationExecutor(String srcEntityNumber, HashSet<Object> srcDataPkValues, DataSynTypeEnum synDataType) {
        // With no keys every field stays null and execute does nothing. Otherwise prepareData
        // reloads the records by key and removes the keys it found from this same set, so the
        // caller's set is changed in place.
        if (srcDataPkValues != null && srcDataPkValues.size() > 0){
            this.synDataType = synDataType;
            this.srcEntityNumber = srcEntityNumber;
            prepareData(srcDataPkValues);
        }
    }

    /**
     * 获取并保存数据增加的构造方法
     *
     * @param billAccessedId 业务对象绑定id
     * @param srcEntityNumber 实体标识
     * @param strObjectType 业务对象元数据标识
     * @param srcDataPkValues 来源单据主键值
     * @param synDataType 数据同步类型
     * @param isvisualized 是否可视化
     */
    public DataSynchronizationExecutor(Object billAccessedId, String srcEntityNumber, String strObjectType,
                                       HashSet<Object> srcDataPkValues, DataSynTypeEnum synDataType, String isvisualized) {
        // Besides the keys, this constructor keeps the binding id, the form number and the
        // visualized flag. execute uses them to filter, stamp and delete rows, and setImageStatus
        // uses the flag for new rows.
        if (srcDataPkValues != null && srcDataPkValues.size() > 0){
            this.synDataType = synDataType;
            this.billAccessedId = billAccessedId;
            this.srcEntityNumber = srcEntityNumber;
            this.strObjectType = strObjectType;
            this.isvisualized = isvisualized;
            prepareData(srcDataPkValues);
        }
    }

    public void execute() {
        // This branch only runs when source records were supplied or found. The deletion after it
        // runs either way.
        if (srcDataEntities != null && srcDataEntities.length > 0){
            log.info("我的报账【数据同步】开始："+this.getClass().getName());
            QFilter[] filters = new QFilter[1];
            filters[0] = new QFilter("id", "=", billAccessedId);
            // Loads the binding record by id. When the result is an empty map, execute returns
            // here, which also skips deleting rows for keys that did not load. A null result does
            // not stop the run.
            Map<Object, DynamicObject> myBillAccessedDataMap = BusinessDataServiceHelper.loadFromCache("dhc_billaccessed", "masterid", filters);
            // 业务对象绑定不存在时不处理
            if(myBillAccessedDataMap!=null && myBillAccessedDataMap.size()==0){
                return;
            }

            // 1、获取已存在的我的报账单据数据
            Map<Object, DynamicObject> myBillListExistData = selectMyBillListData(strObjectType);
            log.info("我的报账【数据同步】获取已存在的数据："+SerializationUtils.toJsonString(myBillListExistData));

            List<DynamicObject> addNewData = new ArrayList<>();
            List<DynamicObject> updateData = new ArrayList<>();

            // Collects keys that reach status sync but have no list row. These keys are only
            // logged at the end.
            Set<Object> synStatusErrorData = new HashSet<>();
            List<Object> idList = new ArrayList<>(16);
            for (DynamicObject srcData : srcDataEntities) {
                idList.add(srcData.getPkValue());
            }
            // Reads the current evaluation status for every source key in one query. A failure is
            // logged and leaves the map empty or partly filled; setEvaluateStatus then treats a
            // missing status as the init state.
            QFilter billIdFilter = new QFilter("billid", "in", idList);
            Map<Long, String> idToStatusMap = new HashMap<>(16);
            try {
                DataSet dataSet = QueryServiceHelper.queryDataSet(
                        "kd.fi.dhc.executor.DataSynchronizationExecutor.execute.queryEvaluatingData",
                        "som_evaluating_data",
                        "billid,status",
                        new QFilter[]{billIdFilter},
                        null);
                try {
                    for (Row row : dataSet) {
                        idToStatusMap.put(row.getLong("billid"), row.getString("status"));
                    }
                } finally {
                    if (dataSet != null) {
                        // The data set is closed even when iteration throws, and the outer catch
                        // then logs that exception.
                        dataSet.close();
                    }
                }
            } catch (Exception e) {
                log.error("queryEvaluatingData Exception:", e);
            }

            List<Long> billIdList = new ArrayList<>(16);

            for (DynamicObject srcData : srcDataEntities) {
                Object srcDataPkValue = srcData.getPkValue();
                // The source status is read through whatever field is mapped to billstatus, which
                // prepareMappingFiledKeysMap guarantees is present.
                String srcBillStatus = srcData.getString(mappingFiledKeysMap.get("billstatus"));
                DynamicObject myBillData;
                DynamicObject correspondingData = myBillListExistData.get(srcDataPkValue);
                if(correspondingData!=null){
                    myBillData = correspondingData;
                    // In status sync a row whose stored status equals the source status is skipped
                    // completely. It is not saved, and its image and evaluation fields are not
                    // touched.
                    if(DataSynTypeEnum.SYN_STATUS == synDataType) {
                        String oldBillStatus = myBillData.getString("billstatus");
                        if(oldBillStatus.equals(srcBillStatus))
                            continue;
                    }
                    updateData.add(myBillData);
                    log.info("我的报账【数据同步】更新数据："+SerializationUtils.toJsonString(myBillData));
                } else {
                    // Only full data sync creates new rows. Status sync records the key and moves
                    // on. Any other sync type returns from execute at once, so nothing is saved
                    // and no rows are deleted.
                    if(DataSynTypeEnum.SYN_DATA == synDataType) {
                        // 新增我的报账数据
                        myBillData = BusinessDataServiceHelper.newDynamicObject("dhc_mybilllist");
                        addNewData.add(myBillData);
                        log.info("我的报账【数据同步】新增数据："+SerializationUtils.toJsonString(myBillData));
                    } else if(DataSynTypeEnum.SYN_STATUS == synDataType) {
                        // 同步报账节点状态，我的报账数据不存在的情况下，不需要新增我的报账数据，直接跳过
                        synStatusErrorData.add(srcDataPkValue);
                        continue;
                    } else {
                        return;
                    }
                }
                // 设置报账单据状态字段，注意这个字段如果在字段维护界面设置了映射，会被下面设置的值覆盖
                myBillData.set("billstatus", srcBillStatus);
                // The status display name comes from the source status property in the current
                // locale. A status value the property does not know gives an empty string.
                String billStatusValue = srcBillStatusProp.getStatusItem(srcBillStatus) == null ? ""
                        : srcBillStatusProp.getStatusItem(srcBillStatus).getStatusName().getLocaleValue();
                myBillData.set("billstatusext", billStatusValue);
                // 设置报账状态
                myBillData.set("reimbursestatus", statusMap.get(srcBillStatus));

                // 设置影像状态
                setImageStatus(correspondingData,srcDataPkValue,myBillData);
                // 设置影像更新时间
                myBillData.set("imageupdatetime",new Date());

                // 设置评估状态
                billIdList.addAll(setEvaluateStatus(idToStatusMap, srcDataPkValue, myBillData));

                // Status sync stops at the status, image and evaluation fields. The identity,
                // subject and mapped fields below are written only in full data sync.
                if(DataSynTypeEnum.SYN_DATA == synDataType) {
                    // 设置单据id、单据类型、报账单类型
                    myBillData.set("billid", srcDataPkValue);
                    // 报账单类型
                    myBillData.set("billkind", billKindId);
                    // The form id is looked up again for every record, and this local hides the
                    // field of the same name.
                    String srcEntityId = (String)MetadataDao.getIdByNumber(strObjectType, MetaCategory.Form);
                    myBillData.set("bill", srcEntityId);
                    // 记录来源实体标识
                    myBillData.set("billnew", srcEntityNumber);
                    // 业务对象ID
                    myBillData.set("billaccessed", billAccessedId);
                    // 单据摘要
                    myBillData.set("billsubject", getBillSubject(srcData));
                    // 字段映射处理
                    Map<String, Map<String, String>> entryFieldMap = new HashMap<>(2);
                    for (Entry<String, String> mappingEntry : mappingFiledKeysMap.entrySet()) {
                        String dhcFieldKey = mappingEntry.getKey();
                        String srcFieldKey = mappingEntry.getValue();
                        if(dhcFieldKey.contains(".")){
                            String[] dhcEntryField = dhcFieldKey.split("\\.");
                            String[] srcEntryField = srcFieldKey.split("\\.");
                            if(dhcEntryField.length>1 && srcEntryField.length>1) {
                                entryFieldMap.computeIfAbsent(dhcEntryField[0] + "-" + srcEntryField[0], k -> new HashMap<>(4))
                                        .put(dhcEntryField[1], srcEntryField[1]);
                            }
                        }else{
                            // Plain header fields are copied as read. For creator, applicant and
                            // company a null value is read again under the name with _id appended,
                            // which gives the referenced id.
                            Object srcFiledValue = srcData.get(srcFieldKey);
                            if (srcFiledValue == null) {
                                // creator applicant company字段取不到值时，按“字段名_id”取值
                                if ("creator".equals(srcFieldKey) || "applicant".equals(srcFieldKey) || "company".equals(srcFieldKey)) {
                                    srcFiledValue = srcData.get(srcFieldKey + "_id");
                                }
                            }
                            myBillData.set(dhcFieldKey, srcFiledValue);
                        }
                    }

                    // 同步单据体数据
                    synEntryData(myBillData, srcData, entryFieldMap);
                }
            }

            // New rows and changed rows are saved in two separate calls, new rows first.
            if (addNewData.size() > 0) {
                SaveServiceHelper.save(addNewData.toArray(new DynamicObject[0]));
            }

            if (updateData.size() > 0) {
                SaveServiceHelper.save(updateData.toArray(new DynamicObject[0]));
            }

            // 更新作业数据表
            if (billIdList.size() >0 ) {
                Date date = new Date();
                List<Object[]> params = new ArrayList<>(16);
                // Each parameter row follows UPDATE_SQL: new status, wait time, bill id, and the
                // expected old status. The expected old status makes the update apply only to rows
                // still in the init state.
                for (Long billId : billIdList) {
                    params.add(new Object[]{
                            EvaluateStatusEnum.EVALUATING_STATE.getStatus(),
                            date,
                            billId,
                            EvaluateStatusEnum.INIT_STATE.getStatus()});
                }
                // The update runs on the ssc route, outside the entity save calls above, so it is
                // not part of their transaction handling.
                DB.executeBatch(DBRoute.of("ssc"), UPDATE_SQL, params);
            }

            if (synStatusErrorData.size() > 0) {
                log.info(LOG_PREFIX + String.format("同步我的报账数据状态时，实体%s要同步状态的数据%s在我的报账不存在数据",
                        srcEntityNumber, synStatusErrorData));
            }
        }
        // These keys come only from prepareSrcData. Rows are deleted only under the current
        // binding, so a list row with the same billid under another binding is kept.
        if (notExistingSrcDataPkValues != null && notExistingSrcDataPkValues.size() > 0) {
            // 根据[业务对象id + 单据id]删除dhc_mybilllist里的数据
            QFilter[] filters = new QFilter[2];
            filters[0] = new QFilter("billaccessed", "=", billAccessedId); // 业务对象
            filters[1] = new QFilter("billid", "in", notExistingSrcDataPkValues); // 单据
            DeleteServiceHelper.delete("dhc_mybilllist", filters);
        }
    }

    private List<Long> setEvaluateStatus(Map<Long, String> idToStatusMap, Object srcDataPkValue, DynamicObject myBillData) {
        List<Long> billIdList = new ArrayList<>(16);
        // The reimburse status has just been set from statusMap in execute, so this compares the
        // newly mapped status, not the stored one.
        String reimburseStatus = myBillData.getString("reimbursestatus");
        String status = idToStatusMap.get(srcDataPkValue);
        // Only a reimbursed bill whose evaluation is still in the init state is moved to
        // evaluating. Every other case copies the queried status as it is.
        if (String.valueOf(ReimburseStatusEnum.HAVE_BEEN_REIMBURSED.getValue()).equals(reimburseStatus)
                && EvaluateStatusEnum.INIT_STATE.getStatus().equals(status)) {
            // The source key is the row's billid; a new row has no billid set yet at this point.
            long billId = Long.parseLong(String.valueOf(srcDataPkValue));
            if (billId != 0) {
                billIdList.add(billId);
            }
            myBillData.set("evaluatestatus", EvaluateStatusEnum.EVALUATING_STATE.getStatus());
        } else {
            // With no evaluation record, or when the query failed, the row gets the init state.
            if (StringUtils.isEmpty(status)) {
                status = EvaluateStatusEnum.INIT_STATE.getStatus();
            }
            myBillData.set("evaluatestatus", status);
        }
        return billIdList;
    }

    /**
     * The final fstatus condition turns the update into a check-and-set: a bill already moved past
     * the init state by another run is left as it is.
     */
    private static final String UPDATE_SQL
            = "update t_tk_evaluating_data " +
            "set fstatus =?,fwaitevaluatetime=? " +
            "where fbillid =? and fstatus =?";

    /**
     * 执行前准备数据
     *
     * @param srcDataPkValues 来源单据ID集合
     */
    private void prepareData(HashSet<Object> srcDataPkValues) {

        // 1、字段映射数据
        prepareMappingFiledKeysMap();
        // The order matters here. The mapping must exist before the status property and the
        // selected fields can be read, and the subject rule must load before prepareSrcData so
        // that its fields are selected. billAccessedId is cast to Long, so it must hold a Long or
        // be null.
        if(DataSynTypeEnum.SYN_DATA == synDataType) {
            // 2、报账类型数据
            billKindId = BillClassificationUtil.getBillClassificationByBillAccessId((Long)billAccessedId);
            // 2.1 获取摘要规则
            prepareBillSubjectRule();
        }
        // 3、来源单据状态数据
        prepareSrcBillStatus();

        // 4、来源单据数据
        if (srcDataPkValues != null) {
            // Source records passed in directly are used as given. Keys are reloaded here, and the
            // image lookup after this reads whichever array results.
            prepareSrcData(srcDataPkValues);
        }
        // 5、来源单据影像数据
        prepareSrcDataImageStatus();
    }

    /**
     * 准备字段映射键值对
     */
    private void prepareMappingFiledKeysMap() {
        // Keys are dhc field keys and values are source field keys. A null map means the bill has
        // no mapping configuration and stops construction with an exception.
        Map<String, String> filedMappingMap = DataSynchronizationUtil.getFiledMappingMap(srcEntityNumber, (Long)billAccessedId);
        if (filedMappingMap == null) {
            ErrorCode code = new ErrorCode(DataSynErrorCodeEnum.LACK_BILL_MAPPING_CONFIG.getCode(),
                    String.format(ResManager.loadKDString("元数据%s不存在报账单据配置，请检查。", "DataSynchronizationExecutor_0",
                            "fi-dhc-common"), strObjectType));
            throw new KDException(code);
        }

        // Any mandatory key that is absent or maps to an empty source field aborts the sync.
        for (String fieldKey : MUST_MAPPING_FIELDS) {
            if (StringUtils.isEmpty(filedMappingMap.get(fieldKey))) {
                ErrorCode code = new ErrorCode(DataSynErrorCodeEnum.LACK_MUST_CONFIG_FIELD.getCode(),
                        String.format(ResManager.loadKDString("元数据%s的报账单据配置缺少必须映射的字段，请检查。",
                                "DataSynchronizationExecutor_1", "fi-dhc-common"), strObjectType));
                throw new KDException(code);
            }
        }

        // An amount entry with an empty value is dropped, so it is neither selected nor copied,
        // and the subject does not add a currency sign.
        if (StringUtils.isEmpty(filedMappingMap.get("amount"))) {
            filedMappingMap.remove("amount");
        }
        this.mappingFiledKeysMap = filedMappingMap;
        // Extension mappings are added on top of the configured ones and win on equal keys. Their
        // keys are also kept apart so the later list query can select those target fields.
        Map<String, String> extMappingFields = CallExtPluginResponseHelper.getExtMappingFields(srcEntityNumber);
        if (extMappingFields != null && extMappingFields.size() > 0) {
            this.extMappingFields = extMappingFields;
            mappingFiledKeysMap.putAll(extMappingFields);
        }
    }

    /**
     * 获取摘要规则
     */
    private void prepareBillSubjectRule() {
        FieldMapService service = new FieldMapServiceImpl();
        // With no subject configured for the form, billSubjectRule stays null, and getBillSubject
        // returns an empty locale string.
        String billSubjectIdTmp = service.getBillSubjectPkId(strObjectType);
        if (StringUtils.isEmpty(billSubjectIdTmp)) {
            return;
        }
        long billSubjectId = Long.parseLong(billSubjectIdTmp);
        DynamicObject billSubject = BusinessDataServiceHelper.loadSingle(billSubjectId, "dhc_billsubject");
        if (billSubject != null) {
            billSubjectRule = billSubject.getDynamicObjectCollection("entryentity");
            if (billSubjectRule != null && billSubjectRule.size() > 0) {
                // Sorts the rules in place by ascending seq, so the subject segments are joined in
                // configured order, for example seq 2, 1, 3 becomes 1, 2, 3.
                billSubjectRule.sort((o1, o2) -> {
                        int s1 = (int)o1.get("seq");
                        int s2 = (int)o2.get("seq");
                        return s1 - s2;
                });
            }
        }
    }

    /**
     * 获取来源单据的状态属性
     */
    private void prepareSrcBillStatus() {
        String srcBillStatusField = mappingFiledKeysMap.get("billstatus");
        // The field mapped to billstatus must be a BillStatusProp of the source entity. Its status
        // items give the display names used in execute and in the subject.
        this.srcBillStatusProp = (BillStatusProp)EntityMetadataCache.getDataEntityType(srcEntityNumber)
                .getProperty(srcBillStatusField);
        // 获取报账单据状态映射
        FieldMapService service = new FieldMapServiceImpl();
        Map<String, String> statusMap = service.getStatusMap(strObjectType);
        // Without a status mapping for the form the sync cannot set a reimburse status, so
        // construction fails.
        if (statusMap == null) {
            ErrorCode code = new ErrorCode(DataSynErrorCodeEnum.LACK_STATUS_MAPPING_CONFIG.getCode(),
                    String.format(ResManager.loadKDString("元数据%s的报账单据配置缺少“报账状态”配置，请检查。",
                            "DataSynchronizationExecutor_2", "fi-dhc-common"), strObjectType));
            throw new KDException(code);
        }
        this.statusMap = statusMap;
    }

    /**
     * 根据映射配置加载数据
     *
     * @param srcDataPkValues 来源单据ID集合
     */
    private void prepareSrcData(HashSet<Object> srcDataPkValues) {

        // The reload loads only the needed fields through a sub-entity type.
        HashSet<String> srcSelectedFields = getSrcSelectedFields();

        DynamicObjectType subDataEntityType = EntityMetadataCache.getSubDataEntityType(srcEntityNumber, srcSelectedFields);

        // Keys that no longer exist are simply absent from the result.
        DynamicObject[] existingData = BusinessDataServiceHelper.load(srcDataPkValues.toArray(), subDataEntityType);
        srcDataEntities = existingData;
        // 获取到存在的数据进行对比得到不存在的数据
        Set<Object> existingPkValues = Arrays.stream(existingData).map(DataEntityBase::getPkValue).collect(Collectors.toSet());

        // For example, the keys 1, 2 and 3 with only 1 and 3 loaded leave the set as 2. That set
        // then becomes the list of rows execute deletes.
        srcDataPkValues.removeAll(existingPkValues);
        notExistingSrcDataPkValues = srcDataPkValues;
    }

    /**
     *
     * @Description 获取来源单据的影像状态
     *
     */
    private void prepareSrcDataImageStatus() {
        // The image query uses string forms of the keys, so the map is keyed by strings and
        // setImageStatus looks up with toString.
        Set<String> pkValues = Arrays.stream(srcDataEntities).map(v -> v.getPkValue().toString()).collect(Collectors.toSet());
        QFilter billIdFilter = new QFilter("billid", "in", pkValues);
        DynamicObjectCollection srcDataImageState = QueryServiceHelper.query("task_billimagemap", "billid,imagestate",
                billIdFilter.toArray());
        if(srcDataImageState!=null) {
            // When one bill has several image rows, the last one read is kept.
            srcDataImageStatusMap = srcDataImageState
                    .stream()
                    .collect(Collectors.toMap(im -> im.getString("billid"), im -> im.getString("imagestate"), (im1, im2) -> im2));
        }
    }

    /**
     * 返回来源单据需要加载的字段
     *
     * @return HashSet<String>
     */
    private HashSet<String> getSrcSelectedFields() {
        HashSet<String> selectFields = new HashSet<>(8);
        // Full sync selects every mapped source field, dotted entry fields included, plus the
        // top-level fields that subject marks refer to. Status sync needs only the status field.
        if (DataSynTypeEnum.SYN_DATA == synDataType) {
            selectFields.addAll(mappingFiledKeysMap.values());
            //添加摘要规则中引用的字段
            selectFields.addAll(getSubjectConfiguredFields());
        } else if (DataSynTypeEnum.SYN_STATUS == synDataType) {
            selectFields.add(mappingFiledKeysMap.get("billstatus"));
        }
        // Any selected name the source entity does not have stops the sync with an error that
        // lists those names.
        HashSet<String> notContainsFields = DynamicObjectUtils.entityNotContainsFields(srcEntityNumber, selectFields);
        if (notContainsFields != null && notContainsFields.size() > 0) {
            ErrorCode code = new ErrorCode(DataSynErrorCodeEnum.ERROR_BILL_MAPPING_CONFIG.getCode(),
                    String.format(
                            ResManager.loadKDString(
                                    "元数据%1$s的“报账单据配置”包含未知属性：%2$s。", "DataSynchronizationExecutor_3",
                                    "fi-dhc-common"),
                            strObjectType, String.join(",", notContainsFields)));
            throw new KDException(code);
        }
        return selectFields;
    }
    /**
     * 获取单据的摘要规则中引用的字段
     */
    private HashSet<String> getSubjectConfiguredFields() {
        HashSet<String> fields = new HashSet<>();
        if (billSubjectRule != null) {
            for (DynamicObject dyn : billSubjectRule) {
                String subField = dyn.getString("mark");
                if (StringUtils.isNotEmpty(subField)) {
                    // A dotted mark such as a.b.c adds only a, since nested values are reached
                    // through that loaded field. A mark that starts with a dot is added whole.
                    int splitIndex = subField.indexOf(".");
                    if (splitIndex > 0) {
                        fields.add(subField.substring(0, splitIndex));
                    } else {
                        fields.add(subField);
                    }
                }
            }
        }
        return fields;
    }

    /**
     * 从我的报账列表中筛选对应的单据的集合。过滤条件：单据id，且属于当前业务对象绑定或未绑定业务对象但表单一致
     *
     * @param objectType 元数据number
     * @return Map<Object, DynamicObject>
     */
    private Map<Object, DynamicObject> selectMyBillListData(String objectType) {
        Map<Object, DynamicObject> result = new HashMap<>();
        Set<Object> pkValues = Arrays.stream(srcDataEntities).map(DataEntityBase::getPkValue).collect(Collectors.toSet());
        QFilter[] filters = new QFilter[2];
        filters[0] = new QFilter("billid", "in", pkValues);
        // Matches rows of the current binding, and also unbound rows (billaccessed 0) created for
        // the same form number, so those rows are updated instead of duplicated.
        filters[1] = new QFilter("billaccessed", "=", billAccessedId)
                .or(
                        new QFilter("billaccessed", "=", 0L)
                                .and(
                                        new QFilter("bill.number", "=", objectType)
                                )
                );
        String selectFields = getMyBillListSelectFields();
        // An unknown sync type has no field list, so execute sees no existing rows.
        if (selectFields != null) {
            Map<Object, DynamicObject> myBillListDataMap = BusinessDataServiceHelper.loadFromCache("dhc_mybilllist",
                    selectFields, filters);
            if (myBillListDataMap != null && myBillListDataMap.size() > 0) {
                // Rows are re-keyed by billid, which makes them line up with the source primary
                // keys. When two rows share a billid, the first one found is kept.
                result = myBillListDataMap.values().stream().collect(Collectors
                        .toMap(m -> m.getLong("billid"), m -> m, (m1, m2) -> m1));
            }
        }
        return result;
    }

    /**
     * 筛选对应的单据的集合的查询字段
     *
     * @return 查询字段，同步类型未知时返回null
     */
    private String getMyBillListSelectFields() {
        if (DataSynTypeEnum.SYN_DATA == synDataType) {
            String selectFields = EntityField.buildSelectField("id", "billno", "billid", "billkind", "bill", "billnew", "reimbursestatus",
                    "businessstatus", "billsubject", "amount", "billstatus", "billstatusext", "imagestatus", "applicant", "creator", "createtime", "currency",
                    "company", "imageupdatetime", "billaccessed", "evaluatestatus");
            // Existing rows also load the extension target fields, so saving them keeps those
            // values and lets the mapping loop overwrite them.
            if (extMappingFields != null) {
                selectFields += ("," + String.join(",", extMappingFields.keySet()));
            }
            return selectFields;
        } else if (DataSynTypeEnum.SYN_STATUS == synDataType) {
            return EntityField.buildSelectField("id", "billid", "reimbursestatus",
                    "businessstatus", "billstatus", "billstatusext", "imagestatus", "imageupdatetime", "billaccessed", "evaluatestatus");
        }
        return null;
    }

    /**
     * 按摘要规则拼接单据摘要，每个语种分别计算，超过250个字符时截断
     *
     * @param billData 来源单据数据
     * @return ILocaleString
     */
    private ILocaleString getBillSubject(DynamicObject billData) {
        if (billData == null) {
            return new LocaleString();
        }
        // With no rules the subject is an empty locale string in every language.
        if (billSubjectRule == null || billSubjectRule.size() == 0) {
            return new LocaleString();
        }
        String srcBillStatus = billData.getString(mappingFiledKeysMap.get("billstatus"));
        HashMap<String, String> subjectMap = new HashMap<>(10);
        /** 按语种分别计算摘要 */
        ResManager.getLocaleString("遍历语言类型使用", "DataSynchronizationExecutor_4", "fi-dhc-common").forEach((key, v) -> {
            String billStatusValue = srcBillStatusProp.getStatusItem(srcBillStatus) == null ? ""
                    : srcBillStatusProp.getStatusItem(srcBillStatus).getStatusName().get(key);
            StringBuilder billSubject = new StringBuilder();
            for (DynamicObject entry : billSubjectRule) {
                // Segments are joined with an underscore. For example, rules billno with pre-text
                // No: and amount with currency give No:BX001_¥12.35.
                if (billSubject.length() != 0) {
                    billSubject.append('_');
                }
                ILocaleString preText = (ILocaleString)entry.get("pretext");
                if (StringUtils.isNotEmpty(preText.get(key))) {
                    billSubject.append(preText.get(key));
                }
                String element = entry.getString("mark");
                if (StringUtils.isNotEmpty(element)) {
                    DynamicObject dyn = billData;
                    // A dotted mark walks from the source record to the last segment. A collection
                    // contributes its first row, and a null value or empty collection drops this
                    // rule's value but keeps its pre-text and post-text.
                    if (element.contains(".")) {
                        String[] elements = element.split("\\.");
                        element = elements[elements.length - 1];
                        String[] elementsTemp = new String[elements.length - 1];
                        System.arraycopy(elements, 0, elementsTemp, 0, elementsTemp.length);
                        for (String ele : elementsTemp) {
                            Object obj = dyn.get(ele);
                            if (obj == null) {
                                dyn = null;
                                break;
                            } else {
                                if (obj instanceof DynamicObjectCollection) {
                                    if (((DynamicObjectCollection)obj).size() <= 0) {
                                        dyn = null;
                                        break;
                                    } else {
                                        dyn = ((DynamicObjectCollection)obj).get(0);
                                    }
                                } else if (obj instanceof DynamicObject) {
                                    dyn = (DynamicObject)obj;
                                }
                            }
                        }
                    }
                    if (dyn != null) {
                        // 金额符号 begin
                        String fieldAmount = mappingFiledKeysMap.get("amount");
                        String fieldCurrency = mappingFiledKeysMap.get("currency");
                        if (StringUtils.isNotEmpty(fieldAmount) && StringUtils.isNotEmpty(fieldCurrency)) {
                            // The currency sign goes before the value only when the last segment
                            // equals the mapped amount field, ignoring case. The currency is
                            // always read from the source record, even for a nested value.
                            if (fieldAmount.equalsIgnoreCase(element)) {
                                DynamicObject currency = billData.getDynamicObject(fieldCurrency);
                                String sign = "";
                                if (currency != null) {
                                    sign = currency.getString("sign");
                                }
                                billSubject.append(sign);
                            }
                        }
                        // 金额符号 end
                        Object ele = null;
                        // When reading the property throws, bankaccountnumber is read from the
                        // same object instead and the exception is logged.
                        try {
                            ele = dyn.get(element);
                        } catch (Exception e) {
                            ele = dyn.get("bankaccountnumber");
                            log.error(e);
                        }
                        // A locale-string value is resolved for the language being built. A
                        // decimal is rounded up to two places, for example 12.341 becomes 12.35.
                        if(ele instanceof ILocaleString) {
                            ele = ((ILocaleString)ele).get(key);
                        } else if(ele instanceof BigDecimal) {
                            // 取小数点后2位
                            ele = ((BigDecimal)ele).setScale(2, RoundingMode.UP);
                        }
                        if (ele != null) {
                            // 申请单类型转换为类型名称
                            if (element.equals("requestbilltype")) {
                                Set<String> billTypes = Arrays.stream(RequestBillTypeEnum.values())
                                        .map(RequestBillTypeEnum::getBillType).collect(Collectors.toSet());
                                // A request bill type is replaced by its enum name only when the
                                // object holding it is one of the enum's bill types.
                                if (billTypes.contains(dyn.getDynamicObjectType().getName())) {
                                    ele = RequestBillTypeEnum.getTypeByValAndBillType((String)ele,
                                            dyn.getDynamicObjectType().getName()).getName();
                                }
                            } else if (element.equals("billstatus")) {
                                // 把状态的中文/多语言设置到这里
                                ele = billStatusValue;
                            }
                            billSubject.append(ele);
                        }
                    }
                }
                ILocaleString postText = (ILocaleString)entry.get("posttext");
                if (StringUtils.isNotEmpty(postText.get(key))) {
                    billSubject.append(postText.get(key));
                }
            }
            String billSubjectResult = billSubject.toString();
            // Each language is cut to its first 250 characters after the whole subject has been
            // joined.
            if (billSubject.length() > 250) {
                billSubjectResult = billSubject.substring(0, 250);
            }
            subjectMap.put(key, billSubjectResult);
        });
        return LocaleString.fromMap(subjectMap);
    }

    /**
     *
     * @param dhcData       我的报账需要同步的单据
     * @param srcData       来源单据
     * @param entryFieldMap 字段映射
     * @Description 同步单据体
     */
    private void synEntryData(DynamicObject dhcData, DynamicObject srcData,
                              Map<String, Map<String, String>> entryFieldMap) {
        // Keys are the dhc entry key and the source entry key joined by a hyphen, as built in
        // execute.
        if (entryFieldMap != null && !entryFieldMap.isEmpty()) {
            for (Entry<String, Map<String, String>> entry : entryFieldMap.entrySet()) {
                String[] entryKey = entry.getKey().split("-");
                String dhcEntryKey = entryKey[0];
                String srcEntryKey = entryKey[1];
                // 来源单据体
                DynamicObjectCollection srcEntryDataCol = srcData.getDynamicObjectCollection(srcEntryKey);
                // When the source entry is missing or empty, the target entry is left as it is
                // instead of being cleared.
                if (srcEntryDataCol != null && !srcEntryDataCol.isEmpty()) {
                    Map<String, String> fieldMapping = entry.getValue();
                    // 我的报账单据体
                    DynamicObjectCollection dhcEntryDataCol = dhcData.getDynamicObjectCollection(dhcEntryKey);
                    // 设置之前先把单据体 清空
                    dhcEntryDataCol.clear();
                    for (DynamicObject srcEntryData : srcEntryDataCol) {
                        DynamicObject dhcEntryData = dhcEntryDataCol.addNew();
                        for (Entry<String, String> fieldEntry : fieldMapping.entrySet()) {
                            String dhcEntryFieldKey = fieldEntry.getKey();
                            String srcEntryFieldKey = fieldEntry.getValue();
                            // Only mapped subfields are copied, so every other field of a new row
                            // keeps its default.
                            dhcEntryData.set(dhcEntryFieldKey, srcEntryData.get(srcEntryFieldKey));
                        }
                    }
                }
            }
        }
    }

    /**
     *
     * @param correspondingData 已存在的我的报账单据数据
     * @param srcDataPkValue  相关联的单据的id
     * @param myBillData 我的报账单据数据
     * @Description 设置影像状态
     * 1.已存在数据影像状态为9的不再更改，否则按影像状态重新设置
     * 2.新增数据
     *  非可视化 设置为9
     *  可视化 先从影像获取状态 获取不到或为1时设置0
     */
    private void setImageStatus(DynamicObject correspondingData,Object  srcDataPkValue,DynamicObject myBillData) {
        if(correspondingData != null){
            String imagestatus =  correspondingData.getString("imagestatus");
            // An existing row whose image status is 9 keeps it.
            if(!"9".equals(imagestatus)){
                String imgStatus = "0";
                String srcImageStatus = srcDataImageStatusMap.get(srcDataPkValue.toString());
                // A missing image state or the value 1 both become 0. Any other source state is
                // copied, for example 3 stays 3.
                if (srcImageStatus != null && !"1".equals(srcImageStatus)) {
                    imgStatus = srcImageStatus;
                }
                myBillData.set("imagestatus",imgStatus);
            }
        }else{
            // Only full sync reaches this branch. A flag of false gives new rows the status 9, and
            // any other flag value follows the source image state rule.
            if(isvisualized.equals("false")) {
                myBillData.set("imagestatus","9");
            }else{
                String imgStatus = "0";
                String srcImageStatus = srcDataImageStatusMap.get(srcDataPkValue.toString());
                if (srcImageStatus != null && !"1".equals(srcImageStatus)) {
                    imgStatus = srcImageStatus;
                }
                myBillData.set("imagestatus",imgStatus);
            }
        }
    }
}
