/*
 * Answer to an SMS or MMS submit. It carries the status and then the gateway's message ID on the
 * wire, plus a receive time kept locally. The second constructor copies a submit's sequence ID so
 * the answer can be matched to its submit.
 */
package com.altaza.protocol.cbip20;

import com.altaza.protocol.IApiSubmitResp;
import com.altaza.protocol.common.Standard_Head;

import java.nio.charset.CharacterCodingException;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * 短信/彩信提交响应，Status 0 为接收成功
 */
public class CbipSubmitResp extends CbipStatusResp implements IApiSubmitResp {
    public static final int CMD_ID = 0x80000003;

    /**
     * Encoded after the status. The tests expect it to be non-null when the status is 0.
     */
    private String msgId;
    /** 客户端收到响应的时间（毫秒），不上线路 */
    private long clientReceiveTime;

    public CbipSubmitResp() {
        super(CMD_ID);
    }

    /**
     * 对应某条短信或彩信提交的响应，取其序列号
     */
    public CbipSubmitResp(Standard_Head submit) {
        this();
        // This replaces the number this() drew from the shared counter. For example, a submit with
        // sequence 42 yields a response with sequence 42.
        setSequenceId(submit.getSequenceId());
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public long getClientReceiveTime() {
        return clientReceiveTime;
    }

    public void setClientReceiveTime(long clientReceiveTime) {
        this.clientReceiveTime = clientReceiveTime;
    }

    @Override
    public void writeBody(IoBuffer out) throws CharacterCodingException {
        super.writeBody(out);
        putString(out, msgId);
    }

    @Override
    public void readBody(IoBuffer in) throws CharacterCodingException {
        super.readBody(in);
        msgId = getString(in);
    }
}
