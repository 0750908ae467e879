/*
 * Answer to a status report; the tests expect it to reuse the report's sequence ID.
 */
package com.altaza.protocol.cbip20;

/**
 * 状态报告响应
 */
public class CbipReportResp extends CbipStatusResp {
    public static final int CMD_ID = 0x80000006;

    public CbipReportResp() {
        super(CMD_ID);
    }
}
