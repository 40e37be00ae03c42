/*
 * Reads coordinator settings from JVM system properties on every call. Nothing is cached, so a
 * property changed at runtime takes effect on the next read. Each integer getter uses
 * Integer.getInteger, which returns the coded default when the property is absent or cannot be
 * parsed as an integer. The boolean getter uses Boolean.parseBoolean.
 */
package kd.bos.kdtx.server.config;

/**
 * 获取配置信息
 */
public class TransCoordinatorConfig {

    /**
     * 提交异步超时时间
     */
    public static int getTaskCommitTimeout() {
        return Integer.getInteger("kdtx.commit.timeout", 600);
    }

    /**
     * 事务提交重试最大次数
     */
    public static int getTaskCommitRetryMax() {
        // The commit, publish and rollback retry limits each default to 5 but are read from
        // separate properties, so each can be tuned on its own.
        return Integer.getInteger("kdtx.commit.retryMax", 5);
    }

    /**
     * 事务发布消息重试最大次数
     */
    public static int getPublishRetryMax() {
        return Integer.getInteger("kdtx.publish.retryMax", 5);
    }

    /**
     * 预提交超时时间
     */
    public static int getTaskPrepareTimeout() {
        return Integer.getInteger("kdtx.prepare.timeout", 7200);
    }

    /**
     * 事务已发布，超时时间
     */
    public static int getTaskPublishedTimeout() {
        return Integer.getInteger("kdtx.published.timeout", 600);
    }

    /**
     * 回滚超时时间
     */
    public static int getTaskRollbackTimeout() {
        return Integer.getInteger("kdtx.rollback.timeout", 600);
    }

    /**
     * 事务回滚重试最大次数
     */
    public static int getTaskRollbackRetryMax() {
        return Integer.getInteger("kdtx.rollback.retryMax", 5);
    }

    /**
     * 数据过期时间
     */
    public static int getTaskClearExpiredTime() {
        return Integer.getInteger("kdtx.task.expireTime", 5);
    }

    /**
     * 定时触发的小时, 默认是1点
     */
    public static int getTriggerHour() {
        return Integer.getInteger("kdtx.task.triggerHour", 1);
    }

    /**
     * 定时触发的分布式锁超时时间
     */
    public static int getTaskLockTimeout() {
        // The default is 5 * 60 = 300.
        return Integer.getInteger("kdtx.task.lockTimeout", 5 * 60);
    }

    /**
     * 事务处理任务延时时间
     */
    public static int getTaskDelay() {
        return Integer.getInteger("kdtx.task.delay", 60);
    }

    /**
     * 提交事务同步or异步线程池核心线程数
     */
    public static int getThreadCoreNum() {
        return Integer.getInteger("kdtx.thread.pool.core", 10);
    }

    /**
     * 线程池最大数
     */
    public static int getThreadMaxNum() {
        return Integer.getInteger("kdtx.thread.pool.max", 50);
    }

    /**
     * 提交事务异步才会用到 线程池核心线程数
     */
    public static int getCommitThreadCoreNum() {
        // These three commit-pool settings are separate from the kdtx.thread.pool ones above, and
        // they default to core 10, max 20 and queue 50.
        return Integer.getInteger("kdtx.commit.thread.pool.core", 10);
    }

    /**
     * 线程池最大数
     */
    public static int getCommitThreadMaxNum() {
        return Integer.getInteger("kdtx.commit.thread.pool.max", 20);
    }

    /**
     * 线程池queue的大小
     */
    public static int getCommitThreadQueueSize() {
        return Integer.getInteger("kdtx.commit.thread.pool.queue", 50);
    }

    /**
     * 事务处理线程池核心线程数
     */
    public static int getTaskThreadCoreNum() {
        return Integer.getInteger("kdtx.task.thread.pool.core", 3);
    }

    /**
     * 事务处理线程池最大线程数
     */
    public static int getTaskThreadMaxNum() {
        return Integer.getInteger("kdtx.task.thread.pool.max", 10);
    }

    /**
     * 事务处理线程池queue的大小
     */
    public static int getTaskThreadQueueSize() {
        return Integer.getInteger("kdtx.task.thread.pool.queue", 100);
    }

    /**
     * 幂等处理任务延时时间
     */
    public static int getIdempotentDelay() {
        // The default is 60 * 60 = 3600.
        return Integer.getInteger("kdtx.task.idempotent.delay", 60 * 60);
    }

    /**
     * 嵌套最大支持级数
     */
    public static int getTransactionLevel() {
        // BeginTxAction compares the next nest size against this value, so a depth equal to the
        // limit is still allowed and one more is rejected.
        return Integer.getInteger("kdtx.ec.nest.max_level", 100);
    }

    /**
     * 长事务检测间隔
     */
    public static int getLongDtxReportDelay() {
        return Integer.getInteger("kdtx.longdtx.report.delay", 60);
    }

    /**
     * 长事务检测最小间隔(小时)
     */
    public static int getNotReportLessDuration() {
        return Integer.getInteger("kdtx.longdtx.notreport.less.duration", 1);
    }

    /**
     * 长事务检测最大间隔(小时)
     */
    public static int getNotReportMoreDuration() {
        return Integer.getInteger("kdtx.longdtx.notreport.more.duration", 24);
    }

    /**
     * 对接他方 不知道他方的提交结果情况下 要保存数据的时间
     */
    public static int getAutoCompensateExpireTime() {
        // The default is 72 * 60 * 60 = 259200. The property key must be given exactly as written
        // here, including schduleData.
        return Integer.getInteger("kdtx.homeless.schduleData.timeout", 72 * 60 * 60);
    }

    /**
     * 对接他方补单任务的 间隔时间
     */
    public static int getAutoCompensateTaskDelay() {
        return Integer.getInteger("kdtx.homeless.task.delay", 60);
    }

    /**
     * 是否使用Java标准的ThreadPool
     */
    public static boolean isStandardThreadPool() {
        // Only the text true, in any letter case, enables this setting; any other value, including
        // a misspelling, leaves it false. When it is true, CommitTxAction submits async commits
        // through AsyncServiceImpl instead of ActionAsyncServiceImpl.
        return Boolean.parseBoolean(System.getProperty("kdtx.commit.threadpool.isStandard", "false"));
    }
}
