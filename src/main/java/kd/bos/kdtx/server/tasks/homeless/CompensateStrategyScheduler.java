/*
 * Retries commits for individual transactions on one shared scheduler thread until they expire or
 * are completed. joinAutoCompensate schedules at most one repeating task per xid and keeps its
 * future in a map, so autoCompensateComplete can cancel and remove it. Each run sets the thread's
 * contexts to the xid, calls CommitTxAction, and clears the contexts again.
 */
package kd.bos.kdtx.server.tasks.homeless;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import kd.bos.context.KdtxRequestContext;
import kd.bos.kdtx.common.exception.ExceptionLogger;
import kd.bos.kdtx.server.action.tx.impl.CommitTxAction;
import kd.bos.kdtx.server.config.TransCoordinatorConfig;
import kd.bos.kdtx.server.context.TcContext;
import kd.bos.util.ThreadLocals;

/**
 * 对接他方补单: 加入的事务每隔 getAutoCompensateTaskDelay() 秒重试提交, 直到提交完成或超过
 * getAutoCompensateExpireTime() 秒. 所有实例共享同一批事务
 */
public class CompensateStrategyScheduler {

    private static final ScheduledExecutorService SCHEDULER = Executors.newSingleThreadScheduledExecutor();

    private static final Map<String, ScheduledFuture<?>> TASKS = new ConcurrentHashMap<>();

    public void joinAutoCompensate(String xid) {
        // The deadline is fixed when joining: an expire time of 600 seconds gives now + 600000 ms.
        long expireAt = System.currentTimeMillis() + TransCoordinatorConfig.getAutoCompensateExpireTime() * 1000L;
        long delay = TransCoordinatorConfig.getAutoCompensateTaskDelay();
        // computeIfAbsent keeps the first schedule, so joining an xid twice neither restarts its
        // clock nor adds a task.
        TASKS.computeIfAbsent(xid, key -> SCHEDULER.scheduleWithFixedDelay(() -> compensate(xid, expireAt), delay, delay, TimeUnit.SECONDS));
    }

    public void autoCompensateComplete(String xid) {
        ScheduledFuture<?> future = TASKS.remove(xid);
        if (future != null) {
            // false lets a run already in progress finish.
            future.cancel(false);
        }
    }

    private void compensate(String xid, long expireAt) {
        // An expired entry removes and cancels itself from inside its own run.
        if (System.currentTimeMillis() > expireAt) {
            ExceptionLogger.warn(CompensateStrategyScheduler.class, "KdtxMonitorLog auto compensate expired -- xid: {}", xid);
            autoCompensateComplete(xid);
            return;
        }
        try {
            TcContext.getOrCreate().setXid(xid);
            TcContext.get().setRetry(true);
            KdtxRequestContext.get().setXid(xid);
            new CommitTxAction().handle();
        } catch (Exception e) {
            ExceptionLogger.error(CompensateStrategyScheduler.class, "KdtxMonitorLog auto compensate err -- xid: " + xid, e);
        } finally {
            // Clearing after each run keeps the shared scheduler thread from carrying one xid's
            // context into the next run.
            TcContext.set(null);
            ThreadLocals.release();
        }
    }
}
