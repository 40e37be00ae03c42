/*
 * Runs actions on a bounded thread pool while carrying the caller's thread-local contexts across.
 * withCopiedContext snapshots the TcContext, KdtxRequestContext and RequestContext at submit time,
 * and the returned Runnable installs those snapshots on the worker, runs the action, logs any
 * exception instead of propagating it, and then clears the thread-locals. executeAction and
 * ActionAsyncServiceImpl both submit through it.
 */
package kd.bos.kdtx.server.async;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kd.bos.context.KdtxRequestContext;
import kd.bos.context.RequestContext;
import kd.bos.kdtx.common.util.JsonUtils;
import kd.bos.kdtx.server.config.TransCoordinatorConfig;
import kd.bos.kdtx.server.context.TcContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ThreadLocals;

/**
 * 使用 Java 标准线程池异步执行
 */
public class AsyncServiceImpl {

    private static final Log LOG = LogFactory.getLog(AsyncServiceImpl.class);

    /**
     * Bounded queue: once the core threads are busy, tasks queue up to the configured size, then
     * extra threads up to the maximum start, and beyond that execute throws
     * RejectedExecutionException.
     */
    private static final ExecutorService POOL = new ThreadPoolExecutor(TransCoordinatorConfig.getCommitThreadCoreNum(),
        TransCoordinatorConfig.getCommitThreadMaxNum(), 60L, TimeUnit.SECONDS,
        new ArrayBlockingQueue<>(TransCoordinatorConfig.getCommitThreadQueueSize()));

    public interface Action {

        void execute() throws Exception;
    }

    public static void executeAction(Action action) {
        POOL.execute(withCopiedContext(action));
    }

    /**
     * 工作线程持有调用线程 TcContext, KdtxRequestContext, RequestContext 的副本, 执行后清除;
     * 使用副本是因为调用线程在任务执行时会弹出自己的 xid
     */
    static Runnable withCopiedContext(Action action) {
        // Copies are taken on the calling thread before submission, so changes the caller makes
        // afterwards are not seen by the task.
        TcContext tcContext = copy(TcContext.get());
        KdtxRequestContext kdtxContext = copy(KdtxRequestContext.get());
        RequestContext requestContext = copy(RequestContext.get());
        return () -> {
            TcContext.set(tcContext);
            KdtxRequestContext.set(kdtxContext);
            RequestContext.set(requestContext);
            try {
                action.execute();
            } catch (Exception e) {
                LOG.error("KdtxMonitorLog async action err.", e);
            } finally {
                // Runs even when the action throws, so the next task on this pooled thread does
                // not see this task's TcContext.
                TcContext.set(null);
                ThreadLocals.release();
            }
        };
    }

    @SuppressWarnings("unchecked")
    private static <T> T copy(T obj) {
        // Deep copy by Gson round trip: fields are serialized and parsed back into the same
        // runtime class; null stays null.
        return obj == null ? null : (T) JsonUtils.parseJson(JsonUtils.toJson(obj), obj.getClass());
    }
}
