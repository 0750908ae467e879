/*
 * Base for answers that carry a status. The body starts with a 4-byte int. Subclasses call super
 * first and then append their own fields, so the status always leads.
 */
package com.altaza.protocol.cbip20;

import com.altaza.protocol.common.Standard_Head;

import java.nio.charset.CharacterCodingException;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * 带 Status 的响应：消息体以4字节 Status 开头
 */
public abstract class CbipStatusResp extends Standard_Head {
    /**
     * Separate from the header's commandStatus. In the tests, 0 means accepted or saved, and -20
     * comes back for an unanswered submit.
     */
    private int status;

    protected CbipStatusResp(int cmdId) {
        super(cmdId);
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public void writeBody(IoBuffer out) throws CharacterCodingException {
        out.putInt(status);
    }

    @Override
    public void readBody(IoBuffer in) throws CharacterCodingException {
        status = in.getInt();
    }
}
