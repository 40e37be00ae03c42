/*
 * Appends one result row per call to the transaction log table under a new long id, with the
 * commit and rollback flags as given; repeated calls add more rows.
 */
package kd.bos.kdtx.server.service.impl;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;

public class TxCommonService {

    /**
     * 记录事务结果
     *
     * @param commit 事务已提交
     * @param rollback 事务已回滚
     */
    public static void callback(String xid, boolean commit, boolean rollback) {
        String sql = "INSERT INTO t_cbs_dtx_logs (fid, fxid, fcommit, frollback, fcreate_time) VALUES (?, ?, ?, ?, NOW())";
        DB.execute(DBRoute.base, sql, new Object[] {ID.genLongId(), xid, commit, rollback});
    }
}
