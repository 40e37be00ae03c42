/*
 * Mutable bean mirroring one transaction row, filled field by field by queries such as
 * BranchDao.getTxInfoByBranchId, which sets only the xid and type. Most fields have setters only;
 * the xid and transaction type are the only values that can be read back. The f-prefixed names
 * follow the table's column names.
 */
package kd.bos.kdtx.common.entity;

import java.util.Date;

/**
 * 全局事务信息, 对应 t_cbs_dtx_transaction
 */
public class TxInfo {

    private Long fid;

    private String fxid;

    private String ftenantId;

    private Long faccountId;

    private Date fcreateTime;

    private Date fupdateTime;

    /**
     * Boxed, so it stays null until a query sets it.
     */
    private Integer ftxType;

    private String routeKey;

    private String serializer;

    public void setFid(Long fid) { this.fid = fid; }

    public String getFxid() { return fxid; }

    public void setFxid(String fxid) { this.fxid = fxid; }

    public void setFtenantId(String ftenantId) { this.ftenantId = ftenantId; }

    public void setFaccountId(Long faccountId) { this.faccountId = faccountId; }

    public void setFcreateTime(Date fcreateTime) { this.fcreateTime = fcreateTime; }

    public void setFupdateTime(Date fupdateTime) { this.fupdateTime = fupdateTime; }

    public Integer getFtxType() { return ftxType; }

    public void setFtxType(Integer ftxType) { this.ftxType = ftxType; }

    public void setRouteKey(String routeKey) { this.routeKey = routeKey; }

    public void setSerializer(String serializer) { this.serializer = serializer; }
}
