/*
 * Runs one global transaction end to end against an in-memory H2 database whose INIT script loads
 * the schema on connect. It sets default system properties and a signed-in request context, begins
 * a transaction, registers two branches and commits, then reads the stored status back and starts
 * the background tasks. The actions share the thread's TcContext: BeginTxAction runs first, and
 * the branch ids are built from the xid it leaves there. The final join on the current thread
 * never returns, which keeps the process and its scheduled tasks running.
 */
package kd.bos.kdtx.example;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.constant.GlobalTxStatus;
import kd.bos.kdtx.common.param.BranchActionParam;
import kd.bos.kdtx.server.action.branch.impl.BranchRegisterAction;
import kd.bos.kdtx.server.action.tx.impl.BeginTxAction;
import kd.bos.kdtx.server.action.tx.impl.CommitTxAction;
import kd.bos.kdtx.server.context.TcContext;
import kd.bos.kdtx.server.tasks.TaskScheduler;

/**
 * Plays the host: settings, a signed-in user, one transaction with two branches begun, registered
 * and committed through the actions, then the background tasks started as at boot.
 */
public class CoordinatorExample {

    public static void main(String[] args) throws Exception {
        // -D settings on the command line win over these
        setDefault("kd.db.url", "jdbc:h2:mem:kdtx;MODE=MSSQLServer;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:kdtx_schema.sql'");
        setDefault("redis.sessionless.url.kdtx", "redis://localhost:6379");
        setDefault("kd.accounts", "1001@tenant1");
        setDefault("org.slf4j.simpleLogger.log.kd.bos.kdtx", "debug");

        // BaseTcState.saveTx reads tenant, account and user from this context when it stores a
        // transaction row, so the context is set before the begin.
        RequestContext rc = RequestContext.create();
        rc.setTenantId("tenant1");
        rc.setAccountId("1001");
        rc.setUserId("1");
        rc.setUserName("demo");
        RequestContext.set(rc);

        TcContext.getOrCreate().setTxType("0");
        new BeginTxAction().handle();
        for (int i = 1; i <= 2; i++) {
            // Gives each branch a distinct id, for example xid-1 and then xid-2.
            TcContext.get().setBranchId(TcContext.get().getXid() + "-" + i);
            BranchActionParam param = new BranchActionParam();
            param.setResource("demo-resource");
            param.setSeq(i);
            // For i = 2 this gives {"amount":200}.
            param.setParas("{\"amount\":" + i * 100 + "}");
            new BranchRegisterAction().handle(param);
        }
        new CommitTxAction().handle();

        String xid = TcContext.get().getXid();
        // -1 stands for no row; no status has that code, so nothing is printed in that case.
        int status = DB.query(DBRoute.base, "SELECT fstatus FROM t_cbs_dtx_transaction WHERE fxid = ?", new Object[] {xid},
            rs -> rs.next() ? rs.getInt(1) : -1);
        for (GlobalTxStatus txStatus : GlobalTxStatus.values()) {
            if (txStatus.getCode() == status) {
                System.out.println("xid " + xid + " status " + status + " (" + txStatus + ")");
            }
        }

        TaskScheduler.start();
        Thread.currentThread().join();
    }

    private static void setDefault(String key, String value) {
        if (System.getProperty(key) == null) {
            System.setProperty(key, value);
        }
    }
}
