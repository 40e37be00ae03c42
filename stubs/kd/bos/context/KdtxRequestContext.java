package kd.bos.context;

import java.util.LinkedList;

/**
 * Stand-in for the host platform's transaction part of the request context: the current xid, its
 * type, the branch it runs in, and the stack of the thread's open xids (top first).
 */
public class KdtxRequestContext {

    private static final ThreadLocal<KdtxRequestContext> CURRENT = new ThreadLocal<>();

    private String xid;

    private int dtxType;

    private String branchId;

    private LinkedList<String> xidStack = new LinkedList<>();

    public static KdtxRequestContext get() {
        if (CURRENT.get() == null) {
            CURRENT.set(new KdtxRequestContext());
        }
        return CURRENT.get();
    }

    public static void set(KdtxRequestContext context) {
        CURRENT.set(context);
    }

    /**
     * Takes the dealt xid off the stack; the xid below the top becomes current.
     */
    public static void popDealedTx(String xid) {
        KdtxRequestContext context = get();
        context.xidStack.remove(xid);
        context.xid = context.xidStack.peek();
    }

    public void pushXidStack(String xid) {
        xidStack.push(xid);
    }

    public LinkedList<String> getXidStack() { return xidStack; }

    public String getXid() { return xid; }

    public void setXid(String xid) { this.xid = xid; }

    public int getDtxType() { return dtxType; }

    public void setDtxType(int dtxType) { this.dtxType = dtxType; }

    public String getBranchId() { return branchId; }

    public void setBranchId(String branchId) { this.branchId = branchId; }
}
