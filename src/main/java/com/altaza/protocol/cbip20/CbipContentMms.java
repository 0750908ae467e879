/*
 * Uploads an MMS resource. The body is a length-prefixed UTF-8 subject, then a 4-byte byte count,
 * then the raw content bytes. writeBody and readBody must keep this same field order.
 */
package com.altaza.protocol.cbip20;

import com.altaza.protocol.common.Standard_Head;

import java.nio.charset.CharacterCodingException;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * 彩信资源上传，网关立即以 CbipContentMmsResp 应答
 */
public class CbipContentMms extends Standard_Head {
    public static final int CMD_ID = 0x00000004;

    private String subject;
    private byte[] content;

    public CbipContentMms() {
        super(CMD_ID);
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }

    @Override
    public void writeBody(IoBuffer out) throws CharacterCodingException {
        putString(out, subject);
        // A null content is written as a count of 0, so the reader still finds a length to
        // consume.
        byte[] bytes = content == null ? new byte[0] : content;
        out.putInt(bytes.length);
        out.put(bytes);
    }

    @Override
    public void readBody(IoBuffer in) throws CharacterCodingException {
        subject = getString(in);
        // The array is sized exactly to the count read from the wire and then filled. A negative
        // count throws NegativeArraySizeException. A count larger than the bytes left makes get
        // throw an underflow.
        content = new byte[in.getInt()];
        in.get(content);
    }
}
