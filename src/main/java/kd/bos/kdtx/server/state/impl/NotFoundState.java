package kd.bos.kdtx.server.state.impl;

import kd.bos.kdtx.server.state.BaseTcState;

/**
 * 事务记录不存在
 */
public class NotFoundState extends BaseTcState {
}
