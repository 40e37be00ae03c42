/*
 * Base class for coordinator tests: before each test it clears the thread's TcContext and
 * KdtxRequestContext and signs in a fixed user, and its helpers drive the actions the way the host
 * does and read rows back. begin must come before register, because register reuses the TcContext
 * that begin fills. committed runs begin, one register and a commit, in that order. status and
 * awaitStatus query the transaction row by xid.
 */
package kd.bos.kdtx.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;

import org.junit.jupiter.api.BeforeEach;

import com.github.fppt.jedismock.RedisServer;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.KdtxRequestContext;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.constant.GlobalTxStatus;
import kd.bos.kdtx.common.param.BranchActionParam;
import kd.bos.kdtx.server.action.branch.impl.BranchRegisterAction;
import kd.bos.kdtx.server.action.tx.impl.BeginTxAction;
import kd.bos.kdtx.server.action.tx.impl.CommitTxAction;
import kd.bos.kdtx.server.context.TcContext;

/**
 * Plays the host: a signed-in request, then the actions as the host calls them.
 */
public abstract class KdtxTestSupport {

    @BeforeEach
    void signIn() {
        // Cleared first so that getOrCreate does not reuse a context left on this thread by an
        // earlier test.
        TcContext.set(null);
        KdtxRequestContext.set(null);
        RequestContext rc = RequestContext.create();
        rc.setTenantId("tenant1");
        rc.setAccountId("1001");
        rc.setUserId("42");
        rc.setUserName("alice");
        RequestContext.set(rc);
    }

    /**
     * Starts jedis-mock once and points the task locks at it.
     */
    protected static String redisUrl() throws IOException {
        // Only the first call starts a server; later calls, and runs that set the property up
        // front, reuse the URL.
        if (System.getProperty("redis.sessionless.url.kdtx") == null) {
            RedisServer server = RedisServer.newRedisServer().start();
            System.setProperty("redis.sessionless.url.kdtx", "redis://" + server.getHost() + ":" + server.getBindPort());
        }
        return System.getProperty("redis.sessionless.url.kdtx");
    }

    protected static String begin(String txType) throws Exception {
        TcContext.getOrCreate().setTxType(txType);
        TcContext.get().setRouteKey("route1");
        new BeginTxAction().handle();
        return TcContext.get().getXid();
    }

    protected static void register(String branchId) throws Exception {
        // Relies on the TcContext that begin left on this thread.
        TcContext.get().setBranchId(branchId);
        BranchActionParam param = new BranchActionParam();
        param.setParas("{\"amount\":10}");
        param.setResource("res1");
        param.setSeq(12);
        param.setCascadeSeq("1.2");
        param.setParentBranchId("b0");
        param.setParasBytes(new byte[] {1, 2});
        param.setLocalStatus(3);
        new BranchRegisterAction().handle(param);
    }

    protected static String committed(String txType, String branchId) throws Exception {
        String xid = begin(txType);
        register(branchId);
        new CommitTxAction().handle();
        return xid;
    }

    protected static int status(String xid) {
        // Expects the row to exist, since row returns null when nothing matches.
        return row("SELECT fstatus FROM t_cbs_dtx_transaction WHERE fxid = ?", xid).getInteger("fstatus");
    }

    protected static void awaitStatus(String xid, GlobalTxStatus status) throws InterruptedException {
        // Polls up to 100 times at 50 ms intervals, about 5 seconds, before the final assert
        // reports any mismatch.
        for (int i = 0; i < 100 && status(xid) != status.getCode(); i++) {
            Thread.sleep(50);
        }
        assertEquals(status.getCode(), status(xid));
    }

    protected static Row row(String sql, Object... params) {
        // Returns only the first row; the data set is closed by try-with-resources.
        try (DataSet ds = DB.queryDataSet("test", DBRoute.base, sql, params)) {
            return ds.hasNext() ? ds.next() : null;
        }
    }
}
