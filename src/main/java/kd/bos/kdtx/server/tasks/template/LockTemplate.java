/*
 * Runs a scheduled task so that only one holder of a Redis lock works at a time. run() takes the
 * lock under lockKey. It then calls the subclass's execute() once per account of the current
 * environment, with a RequestContext bound for that account, and finally releases the lock.
 * Subclasses set the key and thread name through setLockKey and setThreadName before run. An empty
 * key ends the run without locking. The lock value is an id unique to this run, so only its holder
 * can delete it.
 */
package kd.bos.kdtx.server.tasks.template;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.UUID;

import kd.bos.algo.DataSet;
import kd.bos.cache.CacheConfigKeys;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextThreadBinder;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.kdtx.common.exception.ExceptionLogger;
import kd.bos.kdtx.server.config.TransCoordinatorConfig;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.StringUtils;
import kd.bos.util.ThreadLocals;

public abstract class LockTemplate implements Runnable {

    /**
     * This is the context of the account being processed. It is written by the account loop and
     * reset to null after each account.
     */
    private RequestContext context = null;

    private String threadName;

    private String lockKey;

    private String lockId;

    /**
     * These are the SET arguments: NX sets the key only when it is absent, EX gives the expiry in
     * seconds, and Redis replies OK on success.
     */
    private static final String NXXX = "NX";

    private static final String EXPX = "EX";

    private static final String SET_SUCCESS = "OK";

    private static final String REDIS_REGION = "kdtx";

    protected void setLockKey(String key) {
        this.lockKey = key;
    }

    protected void setThreadName(String name) {
        this.threadName = name;
    }

    protected abstract void execute();

    @Override
    public void run() {
        Thread.currentThread().setName(threadName);
        if (StringUtils.isEmpty(lockKey)) {
            ExceptionLogger.error(LockTemplate.class, "lockKey is null. task " );
            return;
        }

        // When the lock is not obtained, this run does nothing. The finally block unlocks only
        // when the lock was taken.
        boolean ret = this.lock();
        try {
            if (!ret) {
                return;
            }
            final List<Account> accounts;
            try {
                // When accounts cannot be read, the error is logged and the run ends. The finally
                // block still releases the lock.
                accounts = AccountUtils.getAllAccountsOfCurrentEnv();
            } catch (Exception e) {
                // 无法获取账套时跳过本次执行
                ExceptionLogger.error(LockTemplate.class, "get accounts of current env error.", e);
                return;
            }

            accounts.forEach(account -> {
                // Each account gets a fresh RequestContext bound to the thread. An error is logged
                // so the next account still runs, and the inner finally clears the context so the
                // next account starts clean.
                ThreadLifeCycleManager.start();
                try {

                    context = RequestContext.create();
                    context.setAccountId(account.getAccountId());
                    context.setTenantId(account.getTenantId());
                    context.setTraceId(this.getTraceId());
                    RequestContextThreadBinder.bind(context);

                    /**
                     * 检测定时任务所需要的表是否存在
                     */
                    String selectSql = "SELECT TOP 1 fid FROM t_cbs_dtx_transaction";
                    // Probes the transaction table. If the probe fails, the return leaves only
                    // this account's lambda, so the next account still runs.
                    try (DataSet ds = DB.queryDataSet("LockTemplate", DBRoute.base, selectSql, null)) {
                    } catch (Exception e) {
                        // 数据库表缺失，只打印info日志即可
                        ExceptionLogger.info(LockTemplate.class, "check table t_cbs_dtx_transaction error", e);
                        return;
                    }

                    ExceptionLogger.debug(LockTemplate.class, "start execute account: {}",
                        account.getAccountId());

                    // execute() runs with this account's context bound to the thread.
                    this.execute();
                } catch (Exception e) {
                    ExceptionLogger.error(LockTemplate.class, "execute account error: " + account.getAccountId(), e);
                } finally {
                    context = null;

                    RequestContext.set(null);

                    ThreadLocals.release();
                }
            });

        } catch (Exception e) {
            ExceptionLogger.error(LockTemplate.class, "task lock error.", e);
        } finally {
            if (ret) {
                this.unLock();
            }
        }
    }

    private boolean lock() {
        this.generateLockId();
        JedisClient jedis = getJedisClient();
        try {
            // SET with NX and EX is a single atomic command, so the key never exists without its
            // expiry. The timeout comes from the task lock timeout setting.
            String ret = jedis.set(this.lockKey, this.lockId, NXXX, EXPX,
                TransCoordinatorConfig.getTaskLockTimeout());
            if (!SET_SUCCESS.equals(ret)) {
                return false;
            }
            return true;
        } catch (Exception e) {
            ExceptionLogger.error(LockTemplate.class, "setnx error. ", e);
            return false;
        } finally {
            if (jedis != null) {
                jedis.close();
            }
        }
    }

    private void unLock() {
        // The key is deleted only if it still holds this run's lockId. A lock that expired and was
        // taken by another run is left alone, and 0 means nothing was deleted.
        String lua =
            "if redis.call('get',KEYS[1]) == ARGV[1] then return redis.call('del',KEYS[1]) else return 0 end";
        JedisClient jedis = getJedisClient();
        long ret = 0;
        try {
            ret = (Long)jedis.eval(lua, 1, lockKey, lockId);

        } catch (Exception e) {
            ExceptionLogger.error(LockTemplate.class, "redis execute eval: unLock error. ", e);
        } finally {
            if (jedis != null) {
                jedis.close();
            }
        }

        // An eval error also leaves ret at 0, so it gets the same warning.
        if (ret == 0) {
            ExceptionLogger.warn(LockTemplate.class, "unlock failed.");
        }
    }

    private JedisClient getJedisClient() {
        String url = this.getRedisUrl();
        return RedisFactory.getJedisClient(url);
    }

    private String getRedisUrl() {
        // Prefers the kdtx region's sessionless Redis URL from the system properties and falls
        // back to the key for no region.
        String configKey = CacheConfigKeys.getSessionlessConfigKey(REDIS_REGION);
        String url = System.getProperty(configKey);
        if (url == null) {
            configKey = CacheConfigKeys.getSessionlessConfigKey(null);
            url = System.getProperty(configKey);
        }
        return url;
    }

    private void generateLockId() {
        // The lock id is the host name, a dash and a random UUID. If the host cannot be resolved,
        // the literal fallback name is used.
        String hostName = "hostname";
        try {
            InetAddress localHost = InetAddress.getLocalHost();
            hostName = localHost.getHostName();
        } catch (UnknownHostException e) {
            ExceptionLogger.error(LockTemplate.class, "InetAddress getLocalHost error.", e);
        }

        this.lockId = hostName + '-' + UUID.randomUUID();
    }

    private String getTraceId(){
        // Reuses the current trace id, or creates one when none is present, so every account
        // context carries one.
        String traceId = TraceIdUtil.getCurrentTraceIdString();
        if (traceId==null || traceId.length()==0){
            traceId = TraceIdUtil.createTraceIdString();
        }
        return traceId;
    }
}
