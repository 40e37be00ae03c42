/*
 * Starts a distributed transaction. It checks the nesting rules, generates a new xid and saves the
 * transaction through a NotFoundState. It then puts the xid and the numeric transaction type on
 * the request context and pushes the xid onto its stack. The nesting check runs only when the
 * request already carries a branch id. It limits depth, requires the parent transaction to exist
 * and records the parent's xid.
 */
package kd.bos.kdtx.server.action.tx.impl;

import kd.bos.context.KdtxRequestContext;
import kd.bos.kdtx.common.constant.DtxType;
import kd.bos.kdtx.common.entity.TxInfo;
import kd.bos.kdtx.common.exception.DtxErrorCodeConstants;
import kd.bos.kdtx.common.exception.KdtxException;
import kd.bos.kdtx.common.exception.TxBeginException;
import kd.bos.kdtx.common.util.AssertUtils;
import kd.bos.kdtx.server.action.tx.TxAction;
import kd.bos.kdtx.server.config.TransCoordinatorConfig;
import kd.bos.kdtx.server.context.TcContext;
import kd.bos.kdtx.server.dao.BranchDao;
import kd.bos.kdtx.server.state.TcState;
import kd.bos.kdtx.server.state.impl.NotFoundState;
import kd.bos.kdtx.server.xid.XIDGenerator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

public class BeginTxAction implements TxAction {

    private static final Log LOG = LogFactory.getLog(BeginTxAction.class);

    @Override
    public void handle(Object...paras) throws Exception {
        txNestCheck();
        TcState tcState = new NotFoundState();
        String xid = XIDGenerator.getXIDGenerator().generate();
        if (StringUtils.isEmpty(xid)) {
            throw new KdtxException(DtxErrorCodeConstants.XID_EMPTY);
        } else {
            // The xid is set on TcContext before saveTx is called, and the transaction type read
            // next also comes from that context.
            TcContext.getOrCreate().setXid(xid);
            tcState.saveTx();

            // The transaction type is held as a string. If it is not numeric, parseInt throws
            // NumberFormatException after saveTx has run but before the request context is
            // updated.
            int dtxType = Integer.parseInt(TcContext.get().getTxType());

            KdtxRequestContext.get().setXid(xid);
            KdtxRequestContext.get().setDtxType(dtxType);
            KdtxRequestContext.get().pushXidStack(xid);
            if(LOG.isDebugEnabled()) {
                LOG.debug("KdtxMonitorLog | xid : {} | tx begin", TcContext.get() == null ? "" : TcContext.get().getXid());
            }
        }
    }

    private void txNestCheck() {
        if (KdtxRequestContext.get().getBranchId() != null) {
            // 嵌套已超过最大层级
            int nextNestSize = getNestTxSize() + 1;
            AssertUtils.assertTrueAndLog(nextNestSize <= TransCoordinatorConfig.getTransactionLevel(),
                    "KdtxMonitorLog nest level is too much,support " + TransCoordinatorConfig.getTransactionLevel() + " level but found " + nextNestSize,
                    new TxBeginException(DtxErrorCodeConstants.DTX_NEST_LEVEL_TOO_MUCH));
            // 当前事务类型
            int curTxType = Integer.parseInt(TcContext.get().getTxType());
            // 父事务信息
            TxInfo parentTxInfo = BranchDao.getTxInfoByBranchId(KdtxRequestContext.get().getBranchId());
            // 查询不到父事务
            AssertUtils.assertTrueAndLog(parentTxInfo != null,
                    "KdtxMonitorLog can't find tx by parent branch id " + KdtxRequestContext.get().getBranchId(),
                    new TxBeginException(DtxErrorCodeConstants.BRANCH_ID_NOT_MATCH_TRANSACTION));
            // 设置父事务ID
            TcContext.getOrCreate().setParentXid(parentTxInfo.getFxid());
            // 父事务类型
            int parentTxType = parentTxInfo.getFtxType();
            // 两者存在TCC时不支持
            AssertUtils.assertTrueAndLog(curTxType != DtxType.TCC.getCode() && parentTxType != DtxType.TCC.getCode(),
                    "KdtxMonitorLog nesting is not supported,parent branch_id=" + KdtxRequestContext.get().getBranchId(),
                    new TxBeginException(DtxErrorCodeConstants.NOT_SUPPORT_NEST_TCC));
        }
    }
}
