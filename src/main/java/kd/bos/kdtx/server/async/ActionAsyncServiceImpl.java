/*
 * Second executor for actions, sized by the general thread settings rather than the commit ones.
 */
package kd.bos.kdtx.server.async;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kd.bos.kdtx.server.config.TransCoordinatorConfig;

/**
 * 复制上下文后异步执行, 线程池大小取事务线程池配置
 */
public class ActionAsyncServiceImpl {

    /**
     * With a SynchronousQueue each task is handed straight to a thread; once the maximum number of
     * threads are busy, execute throws RejectedExecutionException under the default policy.
     */
    private static final ExecutorService POOL = new ThreadPoolExecutor(TransCoordinatorConfig.getThreadCoreNum(),
        TransCoordinatorConfig.getThreadMaxNum(), 60L, TimeUnit.SECONDS, new SynchronousQueue<>());

    public static void asyncExecuteAfterlCopyContext(AsyncServiceImpl.Action action) {
        POOL.execute(AsyncServiceImpl.withCopiedContext(action));
    }
}
