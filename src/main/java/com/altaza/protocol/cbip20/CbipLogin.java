/*
 * Login request. The body is three length-prefixed strings (client ID, user name, password),
 * followed by one byte for the version and one byte for the login type.
 */
package com.altaza.protocol.cbip20;

import com.altaza.protocol.common.Standard_Head;

import java.nio.charset.CharacterCodingException;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * 登录请求；LoginType 0 首个连接，1 其余连接，2 仅上行
 */
public class CbipLogin extends Standard_Head {
    public static final int CMD_ID = 0x00000001;

    private String clientID;
    private String userName;
    private String password;
    private byte version;
    /**
     * One byte on the wire. In the tests, the first link logs in with 0 and each further link with
     * 1.
     */
    private byte loginType;

    public CbipLogin() {
        super(CMD_ID);
    }

    public String getClientID() {
        return clientID;
    }

    public void setClientID(String clientID) {
        this.clientID = clientID;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public byte getVersion() {
        return version;
    }

    public void setVersion(byte version) {
        this.version = version;
    }

    public byte getLoginType() {
        return loginType;
    }

    public void setLoginType(byte loginType) {
        this.loginType = loginType;
    }

    @Override
    public void writeBody(IoBuffer out) throws CharacterCodingException {
        // The password goes out as a length-prefixed UTF-8 string, the same way as the other text
        // fields.
        putString(out, clientID);
        putString(out, userName);
        putString(out, password);
        // The two single bytes come after all three strings, so readBody must take them after its
        // three getString calls.
        out.put(version);
        out.put(loginType);
    }

    @Override
    public void readBody(IoBuffer in) throws CharacterCodingException {
        clientID = getString(in);
        userName = getString(in);
        password = getString(in);
        version = in.get();
        loginType = in.get();
    }
}
