package kd.bos.kdtx.server;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.KdtxRequestContext;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.param.BranchActionParam;
import kd.bos.kdtx.server.action.branch.impl.BranchRegisterAction;
import kd.bos.kdtx.server.action.tx.impl.BeginTxAction;
import kd.bos.kdtx.server.context.TcContext;

/**
 * Plays the host: a signed-in request, then the actions as the host calls them.
 */
public abstract class KdtxTestSupport {

    @BeforeEach
    void signIn() {
        TcContext.set(null);
        KdtxRequestContext.set(null);
        RequestContext rc = RequestContext.create();
        rc.setTenantId("tenant1");
        rc.setAccountId("1001");
        rc.setUserId("42");
        rc.setUserName("alice");
        RequestContext.set(rc);
    }

    protected static String begin(String txType) throws Exception {
        TcContext.getOrCreate().setTxType(txType);
        TcContext.get().setRouteKey("route1");
        new BeginTxAction().handle();
        return TcContext.get().getXid();
    }

    protected static void register(String branchId) throws Exception {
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

    protected static Row row(String sql, Object... params) {
        try (DataSet ds = DB.queryDataSet("test", DBRoute.base, sql, params)) {
            return ds.hasNext() ? ds.next() : null;
        }
    }
}
