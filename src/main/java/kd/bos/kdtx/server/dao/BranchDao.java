/*
 * Finds the global transaction that owns a branch by joining the branch and transaction tables on
 * xid; only the xid and transaction type are filled in, and when several rows match, only the
 * first one returned is used.
 */
package kd.bos.kdtx.server.dao;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.entity.TxInfo;

public class BranchDao {

    /**
     * @return 持有该分支的全局事务, 无时为 null
     */
    public static TxInfo getTxInfoByBranchId(String branchId) {
        String sql = "SELECT t.fxid, t.ftx_type FROM t_cbs_dtx_branch b INNER JOIN t_cbs_dtx_transaction t ON t.fxid = b.fxid WHERE b.fbranch_id = ?";
        return DB.query(DBRoute.base, sql, new Object[] {branchId}, rs -> {
            if (!rs.next()) {
                return null;
            }
            TxInfo txInfo = new TxInfo();
            txInfo.setFxid(rs.getString(1));
            txInfo.setFtxType(rs.getInt(2));
            return txInfo;
        });
    }
}
