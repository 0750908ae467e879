/*
 * Status report for an earlier submit. The body is the message ID, a one-byte message type, the
 * destination number and the state text, written and read in that order.
 */
package com.altaza.protocol.cbip20;

import com.altaza.protocol.common.Standard_Head;

import java.nio.charset.CharacterCodingException;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * 状态报告；MsgType 0 短信，1 彩信；Stat 为 "DELIVRD" 时已送达
 */
public class CbipReport extends Standard_Head {
    public static final int CMD_ID = 0x00000006;

    private String msgId;
    /**
     * A single byte on the wire, placed between the first and second strings. The tests expect one
     * SMS report and one MMS report to sum to 1.
     */
    private byte msgType;
    private String destTerminalId;
    /**
     * Compared as plain text. The messaging test expects exactly "DELIVRD" on a delivered SMS
     * report.
     */
    private String stat;

    public CbipReport() {
        super(CMD_ID);
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public byte getMsgType() {
        return msgType;
    }

    public void setMsgType(byte msgType) {
        this.msgType = msgType;
    }

    public String getDestTerminalId() {
        return destTerminalId;
    }

    public void setDestTerminalId(String destTerminalId) {
        this.destTerminalId = destTerminalId;
    }

    public String getStat() {
        return stat;
    }

    public void setStat(String stat) {
        this.stat = stat;
    }

    @Override
    public void writeBody(IoBuffer out) throws CharacterCodingException {
        putString(out, msgId);
        out.put(msgType);
        putString(out, destTerminalId);
        putString(out, stat);
    }

    @Override
    public void readBody(IoBuffer in) throws CharacterCodingException {
        msgId = getString(in);
        msgType = in.get();
        destTerminalId = getString(in);
        stat = getString(in);
    }
}
