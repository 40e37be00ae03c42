/*
 * Plain holder for the initiating user's id and name, serialized with Gson by BaseTcState.saveTx
 * and carried on TxInfoExtra.
 */
package kd.bos.kdtx.common.entity;

/**
 * 发起事务的用户, 以 JSON 存于 t_cbs_dtx_transaction.fcontext
 */
public class TempContextInfo {

    private String userId;

    private String userName;

    public String getUserId() { return userId; }

    public void setUserId(String userId) { this.userId = userId; }

    public String getUserName() { return userName; }

    public void setUserName(String userName) { this.userName = userName; }
}
