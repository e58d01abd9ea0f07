/*
 * Reads a data file through DB.load, builds one sync message from the command-line arguments and
 * passes it to DataSynchronizationConsumer.onMessage with an acker that prints whether the message
 * was acked or discarded. It then prints the rows of dhc_mybilllist and dhc_syndataexception and
 * writes the store back to the same file, so a later run starts from this run's results.
 */
package kd.fi.dhc.example;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.mq.MessageAcker;
import kd.fi.dhc.bill.consumer.DataSynchronizationConsumer;

/**
 * 示例：代替宿主平台把一条消息交给 DataSynchronizationConsumer。
 * 参数：数据文件 [operation formMetaId id...]；没有 operation 时发送空消息。
 */
public class SyncExample {
    public static void main(String[] args) throws Exception {
        Path dataFile = Path.of(args[0]);
        DB.load(dataFile);
        // With only the data file given, the empty string is sent; the test
        // emptyMessageIsAcknowledgedAndChangesNothing shows that such a message is acked and
        // leaves the list empty.
        Object msg = "";
        if (args.length > 1) {
            Map<String, Object> dataMap = new HashMap<>();
            dataMap.put("operation", args[1]);
            dataMap.put("formMetaId", args.length > 2 ? args[2] : null);
            // Example: args data.json saveOrUpdate sample_requestbill 1001 1002 give ids ["1001",
            // "1002"] as strings. Math.min keeps subList in range when there are fewer than three
            // args, which gives an empty list. The copy into an ArrayList makes the list
            // resizable.
            dataMap.put("ids", new ArrayList<Object>(Arrays.asList(args).subList(Math.min(3, args.length), args.length)));
            msg = dataMap;
        }
        // The message id comes from the clock, and it is the id that ack and discard print.
        new DataSynchronizationConsumer().onMessage(msg, "msg-" + System.currentTimeMillis(), false, new MessageAcker() {
            @Override
            public void ack(String msgId) {
                System.out.println("ack " + msgId);
            }

            @Override
            public void discard(String msgId) {
                System.out.println("discard " + msgId);
            }
        });
        for (String entityNumber : List.of("dhc_mybilllist", "dhc_syndataexception")) {
            System.out.println(entityNumber + ": " + SerializationUtils.toJsonString(DB.rows(entityNumber)));
        }
        DB.write(dataFile);
    }
}
