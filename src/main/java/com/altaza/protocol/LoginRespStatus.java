/*
 * Enumerates login response outcomes, each with a numeric code; LOGIN_RIGHT has 0.
 */
package com.altaza.protocol;

/**
 * 登录响应状态
 */
public enum LoginRespStatus {
    LOGIN_RIGHT(0);

    private final int statusCode;

    LoginRespStatus(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
