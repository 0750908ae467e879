/*
 * Uplink message from a handset. The body is three length-prefixed UTF-8 strings: source number,
 * destination ID and text. writeBody and readBody must list them in the same order.
 */
package com.altaza.protocol.cbip20;

import com.altaza.protocol.common.Standard_Head;

import java.nio.charset.CharacterCodingException;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * 上行消息：手机发来的短信
 */
public class CbipDeliver extends Standard_Head {
    public static final int CMD_ID = 0x00000007;

    private String srcTerminalId;
    private String destId;
    private String msgContent;

    public CbipDeliver() {
        super(CMD_ID);
    }

    public String getSrcTerminalId() {
        return srcTerminalId;
    }

    public void setSrcTerminalId(String srcTerminalId) {
        this.srcTerminalId = srcTerminalId;
    }

    public String getDestId() {
        return destId;
    }

    public void setDestId(String destId) {
        this.destId = destId;
    }

    public String getMsgContent() {
        return msgContent;
    }

    public void setMsgContent(String msgContent) {
        this.msgContent = msgContent;
    }

    @Override
    public void writeBody(IoBuffer out) throws CharacterCodingException {
        // putString writes a null field as an empty string, so a decoded copy holds "" where the
        // sender held null.
        putString(out, srcTerminalId);
        putString(out, destId);
        putString(out, msgContent);
    }

    @Override
    public void readBody(IoBuffer in) throws CharacterCodingException {
        srcTerminalId = getString(in);
        destId = getString(in);
        msgContent = getString(in);
    }
}
