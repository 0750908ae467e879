/*
 * Answer to a resource upload. The 4-byte status from CbipStatusResp comes first, then the
 * resource ID string, which the tests copy into a later CbipSubmitMms.
 */
package com.altaza.protocol.cbip20;

import com.altaza.protocol.IApiSubmitResp;

import java.nio.charset.CharacterCodingException;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * 彩信资源上传响应，Status 0 为已保存
 */
public class CbipContentMmsResp extends CbipStatusResp implements IApiSubmitResp {
    public static final int CMD_ID = 0x80000004;

    private String sysResourceID;

    public CbipContentMmsResp() {
        super(CMD_ID);
    }

    public String getSysResourceID() {
        return sysResourceID;
    }

    public void setSysResourceID(String sysResourceID) {
        this.sysResourceID = sysResourceID;
    }

    @Override
    public void writeBody(IoBuffer out) throws CharacterCodingException {
        // The status must go out before the ID, because readBody reads them in that order.
        super.writeBody(out);
        putString(out, sysResourceID);
    }

    @Override
    public void readBody(IoBuffer in) throws CharacterCodingException {
        super.readBody(in);
        sysResourceID = getString(in);
    }
}
