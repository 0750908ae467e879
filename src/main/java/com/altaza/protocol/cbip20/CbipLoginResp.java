/*
 * Login answer: only a 4-byte status after the header.
 */
package com.altaza.protocol.cbip20;

/**
 * 登录响应，Status 见 LoginRespStatus
 */
public class CbipLoginResp extends CbipStatusResp {
    public static final int CMD_ID = 0x80000001;

    public CbipLoginResp() {
        super(CMD_ID);
    }
}
