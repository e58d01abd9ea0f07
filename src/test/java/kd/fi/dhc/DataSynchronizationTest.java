/*
 * Runs the consumer and DataSynchronizationExecutor against a fresh load of example/data.json
 * before each test, then checks the list rows and exception rows they leave. Messages go through
 * deliver or send, which return "ack" or "discard" as recorded by the acker. The helpers stored,
 * listRow and fieldEntry fetch stored rows, so a test can change data or configuration before a
 * sync and read the outcome after it. The ExtMapping plug-in adds a businessstatus mapping for the
 * request bill entity.
 */
package kd.fi.dhc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.exception.KDException;
import kd.bos.mq.MessageAcker;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.dhc.bill.consumer.DataSynchronizationConsumer;
import kd.fi.dhc.bizext.IDataSynExtPlugin;
import kd.fi.dhc.enums.DataSynErrorCodeEnum;
import kd.fi.dhc.enums.DataSynTypeEnum;
import kd.fi.dhc.executor.DataSynchronizationExecutor;

/** Jobs and rules of the sync, on example/data.json: bills 1001 (C, image 3), 1002 (B, image 1), 1003 (A); binding 1. */
public class DataSynchronizationTest {
    private static final String ENTITY = "sample_requestbill";
    private static final String LIST = "dhc_mybilllist";

    /** An extension plug-in, registered in META-INF/services. */
    public static class ExtMapping implements IDataSynExtPlugin {
        /**
         * Maps businessstatus from requestbilltype for the request bill entity only. Other
         * entities get null, which CallExtPluginResponseHelper skips.
         */
        @Override
        public Map<String, String> getExtMappingFields(String entityNumber) {
            return ENTITY.equals(entityNumber) ? Map.of("businessstatus", "requestbilltype") : null;
        }
    }

    @BeforeEach
    void reset() throws IOException {
        // Clearing before loading keeps rows from an earlier test, or from an earlier pass of
        // configurationErrorsThrowTheirCodeAndAreRecorded, out of the next run.
        DB.clear();
        DB.load(Path.of("example/data.json"));
    }

    @Test
    void emptyMessageIsAcknowledgedAndChangesNothing() {
        assertEquals("ack", send(""));
        assertTrue(DB.rows(LIST).isEmpty());
    }

    @Test
    void deleteRemovesTheEntitysRowsAndKeepsOtherEntities() {
        addListRow("billid", 1001L, "billnew", ENTITY, "billaccessed", 1L);
        addListRow("billid", 1001L, "billnew", "other_bill", "billaccessed", 1L);
        addListRow("billid", 1002L, "billnew", ENTITY, "billaccessed", 1L);
        // Only rows of the messaged entity whose billid is in the message go away. The other_bill
        // row for 1001 and the row for 1002 stay, in their stored order.
        assertEquals("ack", deliver("delete", 1001L));
        assertEquals(List.of("other_bill:1001", ENTITY + ":1002"),
                DB.rows(LIST).stream().map(row -> row.get("billnew_id") + ":" + row.getLong("billid")).toList());
    }

    @Test
    void saveOrUpdateFillsTheListRow() {
        assertEquals("ack", deliver("saveOrUpdate", 1001L));
        DynamicObject row = listRow(1001);
        // Expected values come from bill 1001 in the data file: status C, image status 3, and form
        // FM001 under binding 1 with bill kind 7.
        assertEquals(List.of("SQ-001", 7L, "FM001", ENTITY, 1L, "C", "已审核", "2", "3", "1"),
                List.of(row.get("billno"), row.get("billkind"), row.get("bill_id"), row.get("billnew_id"), row.get("billaccessed"),
                        row.get("billstatus"), row.get("billstatusext"), row.get("reimbursestatus"), row.get("imagestatus"),
                        row.get("evaluatestatus")));
        assertEquals(List.of(100L, 1L, 2L, 1L), List.of(row.get("company_id"), row.get("applicant_id"), row.get("creator_id"), row.get("currency_id")));
        // The row keeps the stored scale 12.341, while the subject shows the amount rounded up to
        // 12.35.
        assertEquals("12.341", row.get("amount").toString());
        assertNotNull(row.get("createtime"));
        assertNotNull(row.get("imageupdatetime"));
        // businessstatus is filled only through the ExtMapping plug-in, here with bill 1001's
        // request type value "2".
        assertEquals("2", row.get("businessstatus"));
        assertEquals(List.of("机票", "酒店"), row.getDynamicObjectCollection("entryentity").stream().map(e -> e.get("entryitem")).toList());
        assertTrue(DB.rows("dhc_syndataexception").isEmpty());
    }

    @Test
    void statusUpdateRunsAsAFullSync() {
        // updateStatus is handled as a full sync, so fields such as billno are written too.
        assertEquals("ack", deliver("updateStatus", 1002L));
        assertEquals("SQ-002", listRow(1002).get("billno"));
    }

    @Test
    void unknownOperationIsDiscarded() {
        // An operation the consumer doesn't know is discarded before any row is written.
        assertEquals("discard", deliver("archive", 1001L));
        assertTrue(DB.rows(LIST).isEmpty());
    }

    @Test
    void statusSyncUpdatesChangedRowsOnly() {
        deliver("saveOrUpdate", 1001L, 1002L);
        // Changing the stored bill after the first sync shows which fields a status sync copies:
        // the status and the fields derived from it, but not billno.
        stored(ENTITY, 1001).set("billstatus", "B");
        stored(ENTITY, 1001).set("billno", "NEW");
        // Bill 1002's status is unchanged, so its list row, including this hand-set image status,
        // must stay as it is.
        listRow(1002).set("imagestatus", "5");
        // Called directly to reach SYN_STATUS with the ids as a set. 1003 is included although it
        // has no list row.
        new DataSynchronizationExecutor(1L, ENTITY, ENTITY, new HashSet<>(List.of(1001L, 1002L, 1003L)),
                DataSynTypeEnum.SYN_STATUS, "true").execute();
        DynamicObject changed = listRow(1001);
        // Source status B gives the display text 已提交 and reimbursement status "1", while billno
        // keeps its old value.
        assertEquals(List.of("B", "已提交", "1", "SQ-001"),
                List.of(changed.get("billstatus"), changed.get("billstatusext"), changed.get("reimbursestatus"), changed.get("billno")));
        assertEquals("5", listRow(1002).get("imagestatus"));
        // A status sync creates no rows for bills that are not on the list.
        assertTrue(listRows(1003).isEmpty());
    }

    @Test
    void subjectFollowsTheRulesAndIsCutAt250() {
        deliver("saveOrUpdate", 1001L);
        // seq order, '_' joins, currency sign, amount rounded up, status name, request type name, entry mark
        assertEquals("单号SQ-001_金额¥12.35_已审核状态_差旅申请_机票", subject(1001));
        // The rule whose pretext is replaced comes first in the subject, so a 300-character prefix
        // fills all 250 characters that are kept.
        DynamicObject billnoRule = stored("dhc_billsubject", 1).getDynamicObjectCollection("entryentity").get(1);
        billnoRule.set("pretext", Map.of("zh_CN", "x".repeat(300)));
        deliver("saveOrUpdate", 1001L);
        assertEquals("x".repeat(250), subject(1001));
    }

    @Test
    void imageStatusRules() {
        deliver("saveOrUpdate", 1001L, 1002L, 1003L);
        // The first sync gives 3, 0 and 0 from the data file.
        assertEquals(List.of("3", "0", "0"), imageStatuses());
        // Between the two syncs, the list value of 1001, the image map value, the binding's
        // visualized flag and the row of 1003 all change; the next assertion pins which source
        // each row then takes.
        listRow(1001).set("imagestatus", "9");
        stored("task_billimagemap", 2).set("imagestate", "5");
        stored("dhc_billaccessed", 1).set("isvisualized", false);
        DB.rows(LIST).removeIf(row -> row.getLong("billid") == 1003);
        deliver("saveOrUpdate", 1001L, 1002L, 1003L);
        assertEquals(List.of("9", "5", "9"), imageStatuses());
    }

    @Test
    void evaluateStatusRules() {
        // Evaluating-data row 2 gets status 5, which is neither EvaluateStatusEnum code. The list
        // shows it unchanged, and that row receives no wait time.
        stored("som_evaluating_data", 2).set("status", "5");
        deliver("saveOrUpdate", 1001L, 1002L, 1003L);
        assertEquals(List.of("1", "5", "0"), List.of(listRow(1001).get("evaluatestatus"), listRow(1002).get("evaluatestatus"),
                listRow(1003).get("evaluatestatus")));
        assertEquals("1", stored("som_evaluating_data", 1).get("status"));
        assertNotNull(stored("som_evaluating_data", 1).get("waitevaluatetime"));
        assertNull(stored("som_evaluating_data", 2).get("waitevaluatetime"));
    }

    @Test
    void configurationErrorsThrowTheirCodeAndAreRecorded() throws IOException {
        // Each entry pairs an error code with the configuration damage that triggers it;
        // LinkedHashMap runs the cases in this order.
        Map<DataSynErrorCodeEnum, Runnable> breaks = new LinkedHashMap<>();
        breaks.put(DataSynErrorCodeEnum.LACK_BILL_MAPPING_CONFIG, () -> DB.rows("dhc_fieldmap").clear());
        breaks.put(DataSynErrorCodeEnum.LACK_MUST_CONFIG_FIELD, () -> fieldEntry().removeIf(e -> "company".equals(e.get("dhcfield"))));
        breaks.put(DataSynErrorCodeEnum.LACK_STATUS_MAPPING_CONFIG, () -> stored("dhc_fieldmap", 1).getDynamicObjectCollection("statusentry").clear());
        breaks.put(DataSynErrorCodeEnum.ERROR_BILL_MAPPING_CONFIG, () -> fieldEntry().get(0).set("srcfield", "nosuchfield"));
        for (Map.Entry<DataSynErrorCodeEnum, Runnable> breakConfig : breaks.entrySet()) {
            // Resetting on each pass keeps exactly one break active per run.
            reset();
            breakConfig.getValue().run();
            // Constructing the executor is enough to throw, so the configuration is checked before
            // execute.
            KDException e = assertThrows(KDException.class, () -> new DataSynchronizationExecutor(1L, ENTITY, ENTITY,
                    new HashSet<>(List.of(1001L)), DataSynTypeEnum.SYN_DATA, "true"));
            assertEquals(breakConfig.getKey().getCode(), e.getErrorCode().getCode());
            // Through the consumer the same fault is caught and recorded, and the message is still
            // acked rather than discarded.
            assertEquals("ack", deliver("saveOrUpdate", 1001L));
            // Index 0 holds this pass's row, since reset cleared the earlier ones.
            DynamicObject exception = DB.rows("dhc_syndataexception").get(0);
            assertEquals(List.of(1L, "1001", ENTITY), List.of(exception.get("billaccessed"), exception.get("billids"), exception.get("entitynumber")));
            assertTrue(exception.getString("exception").contains(e.getMessage()));
            assertTrue(DB.rows(LIST).isEmpty());
        }
    }

    @Test
    void aFailingBindingIsRecordedAndTheNextOneStillSyncs() {
        // bindings 2 and 3 have no config; 3 is disabled and so not synchronised
        for (long id = 2; id <= 3; id++) {
            DynamicObject broken = BusinessDataServiceHelper.newDynamicObject("dhc_billaccessed");
            List.of("entitynumber", "formnumber").forEach(field -> broken.set(field, ENTITY));
            broken.set("id", id);
            // Only id 2 is enabled. Both bindings go to the front of the table, so the broken
            // binding 2 is reached before binding 1, and its failure must not stop binding 1.
            broken.set("enable", id == 2);
            DB.rows("dhc_billaccessed").add(0, broken);
        }
        assertEquals("ack", deliver("saveOrUpdate", 1001L));
        assertEquals(List.of(2L), DB.rows("dhc_syndataexception").stream().map(row -> row.get("billaccessed")).toList());
        assertEquals(1L, listRow(1001).get("billaccessed"));
    }

    @Test
    void anUnboundRowOfTheSameFormIsUpdatedNotDuplicated() {
        // A row with binding 0 and bill FM001 for the same bill id is taken over: billno and
        // binding are overwritten, and listRow's size check proves that no second row appears.
        addListRow("billid", 1001L, "billaccessed", 0L, "bill", "FM001", "billno", "old");
        deliver("saveOrUpdate", 1001L);
        assertEquals(List.of("SQ-001", 1L), List.of(listRow(1001).get("billno"), listRow(1001).get("billaccessed")));
    }

    @Test
    void aGoneBillsRowIsDeletedUnderItsOwnBindingOnly() {
        // Bill 1009 is not among the data file's bills. Syncing binding 1 removes only its row
        // under binding 1, and the row under binding 5 stays.
        addListRow("billid", 1009L, "billaccessed", 1L);
        addListRow("billid", 1009L, "billaccessed", 5L);
        deliver("saveOrUpdate", 1001L, 1009L);
        assertEquals(5L, listRow(1009).get("billaccessed"));
        assertEquals(1, listRows(1001).size());
    }

    private static String deliver(String operation, Long... ids) {
        Map<String, Object> msg = new HashMap<>();
        msg.put("operation", operation);
        msg.put("formMetaId", ENTITY);
        msg.put("ids", new ArrayList<Object>(List.of(ids)));
        return send(msg);
    }

    private static String send(Object msg) {
        // Collects the acker's verdict; an empty result means neither ack nor discard was called
        // before onMessage returned.
        StringBuilder verdict = new StringBuilder();
        new DataSynchronizationConsumer().onMessage(msg, "m1", false, new MessageAcker() {
            @Override
            public void ack(String msgId) {
                verdict.append("ack");
            }

            @Override
            public void discard(String msgId) {
                verdict.append("discard");
            }
        });
        return verdict.toString();
    }

    /**
     * Arguments alternate field name and value; an odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    private static void addListRow(Object... fieldValues) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(LIST);
        for (int i = 0; i < fieldValues.length; i += 2) {
            row.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    private static DynamicObject stored(String entity, long id) {
        // A missing id throws NoSuchElementException, which fails the test at once.
        return DB.rows(entity).stream().filter(row -> row.getLong("id") == id).findFirst().orElseThrow();
    }

    private static DynamicObjectCollection fieldEntry() {
        return stored("dhc_fieldmap", 1).getDynamicObjectCollection("fieldentry");
    }

    private static List<DynamicObject> listRows(long billId) {
        return DB.rows(LIST).stream().filter(row -> row.getLong("billid") == billId).toList();
    }

    private static DynamicObject listRow(long billId) {
        List<DynamicObject> rows = listRows(billId);
        // Requires exactly one row, so a duplicated or missing list row fails the test here.
        assertEquals(1, rows.size());
        return rows.get(0);
    }

    private static String subject(long billId) {
        // The subject is stored as a locale map, and only its zh_CN text is compared.
        return ((Map<?, ?>) listRow(billId).get("billsubject")).get("zh_CN").toString();
    }

    private static List<Object> imageStatuses() {
        return List.of(listRow(1001).get("imagestatus"), listRow(1002).get("imagestatus"), listRow(1003).get("imagestatus"));
    }
}
