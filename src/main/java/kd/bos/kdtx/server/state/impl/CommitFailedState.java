package kd.bos.kdtx.server.state.impl;

import kd.bos.kdtx.server.state.BaseTcState;

/**
 * 提交失败
 */
public class CommitFailedState extends BaseTcState {
}
