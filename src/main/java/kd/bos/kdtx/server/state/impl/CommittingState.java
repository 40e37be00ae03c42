package kd.bos.kdtx.server.state.impl;

import kd.bos.kdtx.server.state.BaseTcState;

/**
 * 提交中
 */
public class CommittingState extends BaseTcState {
}
