/*
 * Turns one sync failure into a saved dhc_syndataexception row that holds the context of the call,
 * the message text and the full stack trace of the throwable.
 */
package kd.fi.dhc.service;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 数据同步异常记录
 */
public class SynDataExceptionService {
    /**
     * 保存一条数据同步异常记录（dhc_syndataexception）
     *
     * @param entityNumber 基础业务单据名称
     * @param className 出现异常的类
     * @param methodName 出现异常的方法
     * @param e 抛出异常
     * @param errorMsg 异常信息
     * @param mqMsg 传入数据（JSON）
     * @param fromMq 是否来自消息队列
     * @param billIds 单据ID - 集合
     * @param billAccessedId 业务对象绑定id
     */
    public void saveException(String entityNumber, String className, String methodName, Throwable e, String errorMsg,
                              String mqMsg, boolean fromMq, List<Long> billIds, Long billAccessedId) {
        StringWriter stackTrace = new StringWriter();
        // Renders the stack trace to text for the row; the test checks that this text contains the
        // exception message. e must be non-null, because printStackTrace is called on it.
        e.printStackTrace(new PrintWriter(stackTrace));
        DynamicObject exception = BusinessDataServiceHelper.newDynamicObject("dhc_syndataexception");
        exception.set("entitynumber", entityNumber);
        exception.set("classname", className);
        exception.set("methodname", methodName);
        exception.set("errormsg", errorMsg);
        exception.set("exception", stackTrace.toString());
        exception.set("mqmsg", mqMsg);
        exception.set("frommq", fromMq);
        // Ids are stored comma-joined, e.g. [1001, 1002] gives "1001,1002". An empty list gives an
        // empty string, and billIds must not be null.
        exception.set("billids", billIds.stream().map(String::valueOf).collect(Collectors.joining(",")));
        exception.set("billaccessed", billAccessedId);
        exception.set("createtime", new Date());
        // Each call saves one new row, so repeated failures give separate rows.
        SaveServiceHelper.save(new DynamicObject[]{exception});
    }
}
