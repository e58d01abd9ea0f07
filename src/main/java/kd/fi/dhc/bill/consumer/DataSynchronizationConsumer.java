/*
 * Consumes queue messages that carry an operation, a form number and a list of bill ids, and
 * mirrors those bills into the dhc_mybilllist entity. For a delete it asks BillSyncServiceHelper
 * which id groups are eligible and removes the matching rows. For a status update or
 * save-or-update it runs one DataSynchronizationExecutor per eligible group. KDException failures
 * are stored through SynDataExceptionService, keyed by billAccessedId, and the message is still
 * acknowledged. Only unrecognised operations cause a discard.
 */
package kd.fi.dhc.bill.consumer;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.dhc.enums.BillOperationEnum;
import kd.fi.dhc.enums.DataSynTypeEnum;
import kd.fi.dhc.executor.DataSynchronizationExecutor;
import kd.fi.dhc.helper.BillSyncServiceHelper;
import kd.fi.dhc.service.SynDataExceptionService;

/**
 * 人人报账数据同步监听器
 */
public class DataSynchronizationConsumer implements MessageConsumer {
    private static final Log log = LogFactory.getLog(DataSynchronizationConsumer.class);
    @Override
    public void onMessage(Object msg, String msgId, boolean isResend, MessageAcker messageAcker) {
        log.debug("成功进入人人报账数据同步消费者实现类:"+this.getClass().getName() + "，mq传入消息: " + msg + ", msgId: " + msgId + ", is resend: " + isResend);
        log.info("成功进入人人报账数据同步消费者实现类:"+this.getClass().getName() + "，mq传入消息: " + msg + ", msgId: " + msgId + ", is resend: " + isResend);
        // An empty message is acknowledged rather than discarded, so it leaves the queue without
        // any processing.
        if(StringUtils.isEmpty(msg.toString())){
            log.debug("消息队列中 message 为空,不用消费");
            messageAcker.ack(msgId);
            return;
        }
        // The message must be a map with the keys operation, formMetaId and ids, because any other
        // type fails this cast.
        Map<String, Object> dataMap = (Map<String, Object>)msg;
        //操作
        String operation = (String)dataMap.get("operation");
        //基础业务单据名称
        String entityNumber = (String)dataMap.get("formMetaId");
        //单据ID - 集合
        List<Object> ids=(List<Object>) dataMap.get("ids");

        if (BillOperationEnum.DELETE.getValue().equals(operation)) {
            List<Map<String, Object>> eligibleIdList = BillSyncServiceHelper.getEligibleIdList(entityNumber, ids);
            // Only ids the helper reports as eligible are deleted, and each eligible entry
            // contributes the ids of its own "ids" list to the filter.
            List<Object> deleteList = eligibleIdList.stream().flatMap(item->((List<Object>)item.get("ids")).stream()).collect(Collectors.toList());
            try {
                deleteData(entityNumber, deleteList);
            }catch (KDException ex){
                log.error("删除我的报账-"+entityNumber+"-单据类型数据："+ids+"出现异常"+ex.getMessage(),ex);
                // One exception record is written per eligible entry, so every billAccessedId gets
                // its own failure trace.
                for (Map<String,Object> eligibleId:eligibleIdList) {
                    recordErrorException(entityNumber , ids , operation ,ex ,msg, (Long) eligibleId.get("billAccessedId"));
                }
            }
            // The message is acknowledged even after a failure, because the error is kept by
            // recordErrorException instead of through redelivery.
            messageAcker.ack(msgId);
            return;
        } else if (BillOperationEnum.UPDATE_STATUS.getValue().equals(operation) ||
                BillOperationEnum.SAVE_OR_UPDATE.getValue().equals(operation)) {
            List<Map<String, Object>> eligibleIdList = BillSyncServiceHelper.getEligibleIdList(entityNumber, ids);
            for (Map<String, Object> map : eligibleIdList) {
                Object billAccessedId = map.get("billAccessedId");
                // The try sits inside the loop, so a failure in one group is recorded and the
                // remaining groups still synchronise.
                try {
                    Object objectTypeNumber = map.get("objectTypeNumber");
                    Object isvisualized = map.get("isvisualized");
                    // The HashSet drops duplicate ids within one group before they reach the
                    // executor.
                    HashSet<Object> pkValues = new HashSet<>((List<Object>)map.get("ids"));
                    DataSynTypeEnum syncType = DataSynTypeEnum.SYN_DATA;
                    // 根据操作值确定同步类型
                    if (BillOperationEnum.SAVE_OR_UPDATE.getValue().equals(operation)) {
                        syncType = DataSynTypeEnum.SYN_DATA;
                    }
                    log.info("我的报账【数据同步】开始："+this.getClass().getName());
                    DataSynchronizationExecutor executor = new DataSynchronizationExecutor(billAccessedId, entityNumber, objectTypeNumber.toString(), pkValues, syncType, isvisualized.toString());
                    executor.execute();
                } catch (KDException ex) {
                    log.error("处理单据数据[" + entityNumber + '-' + ids + '-' + operation + "]存入我的报账异常，" + ex.getMessage(), ex);
                    recordErrorException(entityNumber, ids, operation, ex, msg, (Long) billAccessedId);
                }
            }
            messageAcker.ack(msgId);
            return;
        }
        // Any operation other than delete, status update or save-or-update is discarded
        // unprocessed.
        messageAcker.discard(msgId);
    }

    /**
     * 删除数据
     * @param entityNumber 基础业务单据名称
     * @param ids 单据ID - 集合
     */
    private void deleteData(String entityNumber, List<Object> ids) {
        // Both filters apply together, so a row is deleted only when its billid is in the list and
        // its billnew.id equals the form number. The same bill id under another form is left
        // untouched.
        QFilter billIdFilter = new QFilter("billid", QCP.in, ids);
        QFilter formMetaIdFilter = new QFilter("billnew.id", QCP.equals, entityNumber);
        DeleteServiceHelper.delete("dhc_mybilllist",new QFilter[] {billIdFilter ,formMetaIdFilter});
    }

    /**
     * 记录异常信息
     * @param entityNumber 基础业务单据名称
     * @param ids 单据ID - 集合
     * @param operation 操作
     * @param e 抛出异常
     * @param mqMsg 传入数据
     * @param billAccessedId 单据扩展信息ID
     */
    private void recordErrorException(String entityNumber, List<Object> ids, String operation,Throwable e,Object mqMsg,Long billAccessedId){
        // Every id's toString must parse as a long, so "1024" becomes 1024L. Otherwise a
        // NumberFormatException escapes from inside the catch handler.
        List<Long> pkIds = ids.stream().map(id -> Long.parseLong(id.toString())).collect(Collectors.toList());
        String errorMsg = String.format(ResManager.loadKDString("同步数据时调用“%s”操作出现异常。", "DataSynchronizationConsumer_0", "fi-dhc-common"), operation);
        SynDataExceptionService exService = new SynDataExceptionService();
        // The raw message is stored as JSON, together with this class and method name, the parsed
        // ids and billAccessedId.
        exService.saveException(entityNumber, "DataSynchronizationConsumer", "onMessage",e,errorMsg, SerializationUtils.toJsonString(mqMsg),true,pkIds,billAccessedId);
    }
}
