/*
 * Daily job whose lock key and thread name are set in the constructor. It delegates to
 * HistoryCleaner and logs any exception, so a failure does not escape to the scheduled executor
 * and suppress later runs.
 */
package kd.bos.kdtx.server.tasks;

import kd.bos.kdtx.common.exception.ExceptionLogger;
import kd.bos.kdtx.server.tasks.template.LockTemplate;

/**
 * 清理过期的事务历史数据
 */
public class HistoryCleanTask extends LockTemplate {

    public HistoryCleanTask() {
        setLockKey("kdtx_task_history_clean");
        setThreadName("kdtx-history-clean");
    }

    @Override
    protected void execute() {
        try {
            new HistoryCleaner().clean();
        } catch (Exception e) {
            ExceptionLogger.error(HistoryCleanTask.class, "history clean error.", e);
        }
    }
}
