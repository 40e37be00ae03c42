/*
 * Registers a branch of the current distributed transaction. It copies the branch data from the
 * request parameter onto the thread's TcContext, then asks the PREPARING state object to record
 * the branch. Any failure comes back as a BranchRegisterException that carries the xid.
 */
package kd.bos.kdtx.server.action.branch.impl;

import kd.bos.kdtx.common.constant.GlobalTxStatus;
import kd.bos.kdtx.common.exception.BranchRegisterException;
import kd.bos.kdtx.common.param.BranchActionParam;
import kd.bos.kdtx.server.action.branch.BranchAction;
import kd.bos.kdtx.server.context.TcContext;
import kd.bos.kdtx.server.factory.StateFactory;
import kd.bos.kdtx.server.state.BaseTcState;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class BranchRegisterAction implements BranchAction {
    private static final Log LOG = LogFactory.getLog(BranchRegisterAction.class);
    @Override
    public void handle(BranchActionParam branchActionParam) throws Exception {
	// A branch id must already be on the context. This check sits outside the try, so its
	// exception is not wrapped a second time.
	if (TcContext.get().getBranchId() == null) {
	    throw new BranchRegisterException("BranchRegisterAction err: rid can not be null -- xid: " + TcContext.get().getXid());
	}

	try {
	    TcContext.getOrCreate().setParas(branchActionParam.getParas());
	    TcContext.getOrCreate().setResource(branchActionParam.getResource());
	    TcContext.getOrCreate().setContextBranchSeq(Long.toString(branchActionParam.getSeq()));
	    // A missing business id is stored as an empty string, so the context never receives null
	    // here.
	    TcContext.getOrCreate().setBizId(branchActionParam.getBizId() == null ? "" : branchActionParam.getBizId());
	    TcContext.getOrCreate().setCascadeSeq(branchActionParam.getCascadeSeq());
	    TcContext.getOrCreate().setParentBranchId(branchActionParam.getParentBranchId());

	    TcContext.getOrCreate().setParasBytes(branchActionParam.getParasBytes());
	    TcContext.getOrCreate().setLocalStatus(branchActionParam.getLocalStatus());
	    // The state object is chosen by the PREPARING status code, and it is given this action's
	    // transaction type before it registers the branch.
	    BaseTcState tcState = StateFactory.getInstance(GlobalTxStatus.PREPARING.getCode());
	    tcState.setTxType(this.getTxType());
	    tcState.registerBranch();
            if(LOG.isDebugEnabled()) {
                LOG.debug("KdtxMonitorLog | " + (TcContext.get() == null ? "" : TcContext.get().getXid()) + " | branch register success");
            }
        }
        catch(Exception e) {
	    throw new BranchRegisterException("BranchRegisterAction err: some error happened. -- xid: " + TcContext.get().getXid() + " " + e.getMessage(), e);
	}
    }
}
