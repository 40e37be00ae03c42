/*
 * Commits the current distributed transaction. handle checks the stored state and moves the
 * transaction to COMMITTING. Unless the context runs in MQ mode, it then runs commit() on the
 * calling thread, or on a pool for an outermost transaction with async commit enabled. commit()
 * finishes the branches, business info, callback and auto-compensation, and only then marks the
 * transaction COMMITTED and PUBLISHED. Both handle and commit() mark COMMIT_FAILED on error.
 */
package kd.bos.kdtx.server.action.tx.impl;

import kd.bos.context.KdtxRequestContext;
import kd.bos.kdtx.common.constant.GlobalTxStatus;
import kd.bos.kdtx.common.constant.LocalTxLogStatus;
import kd.bos.kdtx.common.exception.ExceptionLogger;
import kd.bos.kdtx.common.exception.TxCommitFailException;
import kd.bos.kdtx.server.action.tx.TxAction;
import kd.bos.kdtx.server.async.ActionAsyncServiceImpl;
import kd.bos.kdtx.server.async.AsyncServiceImpl;
import kd.bos.kdtx.server.config.TransCoordinatorConfig;
import kd.bos.kdtx.server.context.TcContext;
import kd.bos.kdtx.server.service.impl.TxCommonService;
import kd.bos.kdtx.server.state.TcState;
import kd.bos.kdtx.server.state.impl.CommitFailedState;
import kd.bos.kdtx.server.state.impl.CommittingState;
import kd.bos.kdtx.server.state.impl.PreparingState;
import kd.bos.kdtx.server.tasks.homeless.CompensateStrategyScheduler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

public class CommitTxAction implements TxAction {
    private static final Log LOG = LogFactory.getLog(CommitTxAction.class);
    /**
     * One instance is shared by every instance and thread of this action. It is used only to
     * complete auto-compensation for a committed xid.
     */
    private static final CompensateStrategyScheduler compensateStrategyScheduler = new CompensateStrategyScheduler();

    @Override
    public void handle(Object... paras) throws Exception {
        TcState tcState = null;
        try {
            tcState = getStateObject();
            // 正常情况下只能从PREPARING状态提交，重做下才允许其他状态
            if (((tcState instanceof PreparingState) && !TcContext.get().isRetry())
                    || (((tcState instanceof CommitFailedState) || (tcState instanceof CommittingState) || (tcState instanceof PreparingState))
                    && TcContext.get().isRetry())) {
                boolean updated = tcState.updateTx(GlobalTxStatus.COMMITTING, null);
                // If the update reports false, the commit still continues when the state is
                // already COMMITTING, so a retried commit can finish work that was left in that
                // status.
                if (updated || (tcState instanceof CommittingState)) {
                    // MQ模式下不在此处提交
                    if (!TcContext.get().isRunMqModel()) {
		        // 如果是外层事务 可以异步提交
		        if (TcContext.get().isAsyncCommit() && getNestTxSize() == 1) {
			    // The xid is captured before the hand-off and popped in the finally on this thread
			    // right after submission, so the caller's stack is cleared without waiting for the
			    // async commit.
			    final String curDealXid = KdtxRequestContext.get().getXid();
			    try {
			        if (TransCoordinatorConfig.isStandardThreadPool()) {
				    LOG.info("This KDTX committing is using the Java Standard ThreadPool.");
				    AsyncServiceImpl.executeAction(() -> commit());
			        } else {
                                    ActionAsyncServiceImpl.asyncExecuteAfterlCopyContext(() -> commit());
			        }
			    } catch(Exception e) {
			        LOG.error("execute Async Service ERROR.", e);
			    } finally {
			        KdtxRequestContext.popDealedTx(curDealXid);
			    }
		        } else {
			    ExceptionLogger.debug(CommitTxAction.class, "Kdtx commit in synchronized thread,xid:{}", getXid());
			    commit();
		        }
                    } else {
                        ExceptionLogger.debug(CommitTxAction.class, "Kdtx Current run mode is MQ model! xid:{}", getXid());
                    }
                } else {
                    ExceptionLogger.debug(CommitTxAction.class, "Kdtx Commit status has been updated to Committing! xid:{}", getXid());
                }
            }
        }catch(Exception e) {
            if (tcState != null) {
                tcState.updateTx(GlobalTxStatus.COMMIT_FAILED, null);
            }
            LOG.error("KdtxMonitorLog tx commit err -- xid: " + getXid(), e);
            throw new TxCommitFailException(e);
        }
    }

    private void commit() throws Exception {
	TcState tcState = null;
	final String curDealXid = KdtxRequestContext.get().getXid();
	try {
	    tcState = getStateObject();
	    tcState.commit(null);
	    tcState.deleteBusinessInfo();
            TxCommonService.callback(TcContext.get().getXid(), true, false);

            compensateStrategyScheduler.autoCompensateComplete(TcContext.get().getXid());

	    // 更新为已提交，并标记消息已发布
	    tcState.updateTx(GlobalTxStatus.COMMITTED, LocalTxLogStatus.PUBLISHED);
            if(LOG.isDebugEnabled()) {
                LOG.debug("KdtxMonitorLog | xid : {} | tx commit", getXid());
            }
	} catch(Exception e) {
	    if (tcState != null) {
		tcState.updateTx(GlobalTxStatus.COMMIT_FAILED, null);
	    }
	    LOG.error("KdtxMonitorLog tx commit err -- xid: " + getXid(), e);
	    throw e;
	} finally {
	    KdtxRequestContext.popDealedTx(curDealXid);
	}
    }

    /**
     * Prefers the xid on TcContext, and falls back to the request context's xid when TcContext is
     * missing or its xid is empty.
     */
    private String getXid() {
        TcContext tcContext = TcContext.get();
        return (tcContext == null || StringUtils.isEmpty(tcContext.getXid())) ?
                KdtxRequestContext.get().getXid() : tcContext.getXid();
    }

}
