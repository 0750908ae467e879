/*
 * SMS submit. Only the destination number and the text go on the wire; clientSubmitTime stays
 * local. toDataString joins the sequence ID, number, text and time into one pipe-separated line
 * for a send record.
 */
package com.altaza.protocol.cbip20;

import com.altaza.protocol.IApiSubmit;
import com.altaza.protocol.common.Standard_Head;

import java.nio.charset.CharacterCodingException;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * 短信提交
 */
public class CbipSubmit extends Standard_Head implements IApiSubmit {
    public static final int CMD_ID = 0x00000003;

    /**
     * An empty number is still encoded; the tests expect the gateway to answer it with a non-zero
     * status.
     */
    private String destTerminalId;
    private String msgContent;
    /** 客户端提交时间（毫秒），不上线路 */
    private long clientSubmitTime;

    public CbipSubmit() {
        super(CMD_ID);
    }

    public String getDestTerminalId() {
        return destTerminalId;
    }

    public void setDestTerminalId(String destTerminalId) {
        this.destTerminalId = destTerminalId;
    }

    public String getMsgContent() {
        return msgContent;
    }

    public void setMsgContent(String msgContent) {
        this.msgContent = msgContent;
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
        putString(out, msgContent);
    }

    @Override
    public void readBody(IoBuffer in) throws CharacterCodingException {
        destTerminalId = getString(in);
        msgContent = getString(in);
    }

    /**
     * 短信发送记录的一行
     */
    public String toDataString() {
        // For example, sequence 7 to 13800138000 with text hi at time 1000 gives
        // 7|13800138000|hi|1000. A null field prints as null, and a pipe inside the text is not
        // escaped.
        return getSequenceId() + "|" + destTerminalId + "|" + msgContent + "|" + clientSubmitTime;
    }
}
