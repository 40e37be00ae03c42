/*
 * Mutable bean describing one branch to register, handed to BranchAction.handle. TcContext carries
 * fields of the same names, and BaseTcState.registerBranch stores those in the branch row and the
 * business-parameter row.
 */
package kd.bos.kdtx.common.param;

/**
 * 分支注册参数
 */
public class BranchActionParam {

    private String paras;

    private String resource;

    /**
     * Primitive, so an unset sequence is 0 rather than null.
     */
    private long seq;

    private String bizId;

    private String cascadeSeq;

    private String parentBranchId;

    /**
     * Byte form of the business parameters; the setter keeps the caller's array as given.
     */
    private byte[] parasBytes;

    /**
     * Boxed, so it stays null when no local status is given.
     */
    private Integer localStatus;

    public String getParas() { return paras; }

    public void setParas(String paras) { this.paras = paras; }

    public String getResource() { return resource; }

    public void setResource(String resource) { this.resource = resource; }

    public long getSeq() { return seq; }

    public void setSeq(long seq) { this.seq = seq; }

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
}
