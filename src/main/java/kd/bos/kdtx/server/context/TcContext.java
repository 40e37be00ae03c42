/*
 * Thread-bound holder for the request the coordinator is processing: the xid, the transaction
 * type, the current branch's details and several flags. Callers either install an instance with
 * set or create one on demand with getOrCreate, and the actions and state objects read it through
 * get. Because it lives in a ThreadLocal, another thread sees nothing unless the context is handed
 * over, as AsyncServiceImpl does by copying it. Pooled threads clear it with set(null) after use,
 * as AsyncServiceImpl and CompensateStrategyScheduler do.
 */
package kd.bos.kdtx.server.context;

/**
 * 协调者当前线程的请求状态, 由平台在调用 action 前填充
 */
public class TcContext {

    /**
     * One instance per thread with no initial value, so get returns null until set or getOrCreate
     * has been called.
     */
    private static final ThreadLocal<TcContext> CURRENT = new ThreadLocal<>();

    /**
     * Global transaction id; BaseTcState uses it as the key for every transaction, branch and
     * business row it touches.
     */
    private String xid;

    /**
     * 事务类型的数字文本
     */
    private String txType;

    /**
     * Set per branch before registration; the example builds it as xid + "-" + n.
     */
    private String branchId;

    private String parentXid;

    private String routeKey;

    private String paras;

    private String resource;

    private String contextBranchSeq;

    private String bizId;

    private String cascadeSeq;

    private String parentBranchId;

    private byte[] parasBytes;

    private Integer localStatus;

    /**
     * Set to true by the retry and compensation tasks before they run a commit again.
     */
    private boolean retry;

    private boolean runMqModel;

    private boolean asyncCommit;

    public static TcContext get() {
        return CURRENT.get();
    }

    /**
     * Returns the existing context when one is set, so values set earlier on this thread are kept.
     */
    public static TcContext getOrCreate() {
        if (CURRENT.get() == null) {
            CURRENT.set(new TcContext());
        }
        return CURRENT.get();
    }

    /**
     * Passing null clears the thread's context.
     */
    public static void set(TcContext context) {
        CURRENT.set(context);
    }

    public String getXid() { return xid; }

    public void setXid(String xid) { this.xid = xid; }

    public String getTxType() { return txType; }

    public void setTxType(String txType) { this.txType = txType; }

    public String getBranchId() { return branchId; }

    public void setBranchId(String branchId) { this.branchId = branchId; }

    public String getParentXid() { return parentXid; }

    public void setParentXid(String parentXid) { this.parentXid = parentXid; }

    public String getRouteKey() { return routeKey; }

    public void setRouteKey(String routeKey) { this.routeKey = routeKey; }

    public String getParas() { return paras; }

    public void setParas(String paras) { this.paras = paras; }

    public String getResource() { return resource; }

    public void setResource(String resource) { this.resource = resource; }

    public String getContextBranchSeq() { return contextBranchSeq; }

    public void setContextBranchSeq(String contextBranchSeq) { this.contextBranchSeq = contextBranchSeq; }

    public String getBizId() { return bizId; }

    public void setBizId(String bizId) { this.bizId = bizId; }

    public String getCascadeSeq() { return cascadeSeq; }

    public void setCascadeSeq(String cascadeSeq) { this.cascadeSeq = cascadeSeq; }

    public String getParentBranchId() { return parentBranchId; }

    public void setParentBranchId(String parentBranchId) { this.parentBranchId = parentBranchId; }

    public byte[] getParasBytes() { return parasBytes; }

    public void setParasBytes(byte[] parasBytes) { this.parasBytes = parasBytes; }

    public Integer getLocalStatus() { return localStatus; }

    public void setLocalStatus(Integer localStatus) { this.localStatus = localStatus; }

    public boolean isRetry() { return retry; }

    public void setRetry(boolean retry) { this.retry = retry; }

    public boolean isRunMqModel() { return runMqModel; }

    public void setRunMqModel(boolean runMqModel) { this.runMqModel = runMqModel; }

    public boolean isAsyncCommit() { return asyncCommit; }

    public void setAsyncCommit(boolean asyncCommit) { this.asyncCommit = asyncCommit; }
}
