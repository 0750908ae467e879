/*
 * Link-check request with command ID 0x00000002; it has no body, so it keeps the empty writeBody
 * and readBody it inherits.
 */
package com.altaza.protocol.cbip20;

import com.altaza.protocol.common.Standard_Head;

/**
 * 链路检测，无消息体
 */
public class CbipActive extends Standard_Head {
    public static final int CMD_ID = 0x00000002;

    public CbipActive() {
        super(CMD_ID);
    }
}
