/*
 * Answer to the link check, with command ID 0x80000002; it likewise has no body.
 */
package com.altaza.protocol.cbip20;

import com.altaza.protocol.common.Standard_Head;

/**
 * 链路检测响应，无消息体
 */
public class CbipActiveResp extends Standard_Head {
    public static final int CMD_ID = 0x80000002;

    public CbipActiveResp() {
        super(CMD_ID);
    }
}
