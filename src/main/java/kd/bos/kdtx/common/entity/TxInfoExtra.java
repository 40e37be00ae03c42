/*
 * Adds retry counters and the initiating user to the transaction bean, so retry tasks such as
 * CommitRetryTask can cast the TxInfo they receive and decide whether to retry or hand the
 * transaction over. A null retry-stat id tells recordRetryInfo to insert a new retry row instead
 * of updating an existing one.
 */
package kd.bos.kdtx.common.entity;

/**
 * 全局事务信息及其重试统计
 */
public class TxInfoExtra extends TxInfo {

    /**
     * t_cbs_dtx_retry_stat.fid, 无重试记录时为 null
     */
    private Long retryStatId;

    private Integer commitRetryCount;

    private Integer rollbackRetryCount;

    private TempContextInfo tempContextInfo;

    public Long getRetryStatId() { return retryStatId; }

    public void setRetryStatId(Long retryStatId) { this.retryStatId = retryStatId; }

    public Integer getCommitRetryCount() { return commitRetryCount; }

    public void setCommitRetryCount(Integer commitRetryCount) { this.commitRetryCount = commitRetryCount; }

    public void setRollbackRetryCount(Integer rollbackRetryCount) { this.rollbackRetryCount = rollbackRetryCount; }

    public TempContextInfo getTempContextInfo() { return tempContextInfo; }

    public void setTempContextInfo(TempContextInfo tempContextInfo) { this.tempContextInfo = tempContextInfo; }
}
