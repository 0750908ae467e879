package com.altaza.protocol.cbip20;

import com.altaza.protocol.common.Standard_Head;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * 状态报告响应
 */
public class CbipReportResp extends Standard_Head {
    public static final int CMD_ID = 0x80000006;

    private int status;

    public CbipReportResp() {
        super(CMD_ID);
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public void writeBody(IoBuffer out) {
        out.putInt(status);
    }

    @Override
    public void readBody(IoBuffer in) {
        status = in.getInt();
    }
}
