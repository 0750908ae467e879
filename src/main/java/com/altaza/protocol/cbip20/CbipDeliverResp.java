/*
 * Answer to an uplink message, carrying only the 4-byte status.
 */
package com.altaza.protocol.cbip20;

/**
 * 上行消息响应
 */
public class CbipDeliverResp extends CbipStatusResp {
    public static final int CMD_ID = 0x80000007;

    public CbipDeliverResp() {
        super(CMD_ID);
    }
}
