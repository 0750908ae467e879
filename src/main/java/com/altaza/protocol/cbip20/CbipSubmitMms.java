/*
 * MMS submit that names an already uploaded resource. The destination number and resource ID go on
 * the wire, while the submit time stays local. toDataString gives a pipe-separated record line.
 */
package com.altaza.protocol.cbip20;

import com.altaza.protocol.IApiSubmit;
import com.altaza.protocol.common.Standard_Head;

import java.nio.charset.CharacterCodingException;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * 彩信提交：发送已上传的彩信资源，网关以 CbipSubmitResp 应答
 */
public class CbipSubmitMms extends Standard_Head implements IApiSubmit {
    public static final int CMD_ID = 0x00000005;

    private String destTerminalId;
    /**
     * Taken from a CbipContentMmsResp. The tests upload the body first and copy that ID in before
     * sending.
     */
    private String sysResourceID;
    /** 客户端提交时间（毫秒），不上线路 */
    private long clientSubmitTime;

    public CbipSubmitMms() {
        super(CMD_ID);
    }

    public String getDestTerminalId() {
        return destTerminalId;
    }

    public void setDestTerminalId(String destTerminalId) {
        this.destTerminalId = destTerminalId;
    }

    public String getSysResourceID() {
        return sysResourceID;
    }

    public void setSysResourceID(String sysResourceID) {
        this.sysResourceID = sysResourceID;
    }

    public long getClientSubmitTime() {
        return clientSubmitTime;
    }

    public void setClientSubmitTime(long clientSubmitTime) {
        this.clientSubmitTime = clientSubmitTime;
    }

    @Override
    public void writeBody(IoBuffer out) throws CharacterCodingException {
        putString(out, destTerminalId);
        putString(out, sysResourceID);
    }

    @Override
    public void readBody(IoBuffer in) throws CharacterCodingException {
        destTerminalId = getString(in);
        sysResourceID = getString(in);
    }

    /**
     * 彩信发送记录的一行
     */
    public String toDataString() {
        // For example, sequence 9 to 13900139000 with resource r1 at time 1000 gives
        // 9|13900139000|r1|1000. A null ID prints as null.
        return getSequenceId() + "|" + destTerminalId + "|" + sysResourceID + "|" + clientSubmitTime;
    }
}
