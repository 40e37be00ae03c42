package kd.bos.kdtx.server.state.impl;

import kd.bos.kdtx.server.state.BaseTcState;

/**
 * 预提交
 */
public class PreparingState extends BaseTcState {
}
