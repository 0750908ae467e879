/*
 * Callback that takes a submit with its response; the submit argument can be null.
 */
package com.altaza.javaapi;

import com.altaza.protocol.IApiSubmit;
import com.altaza.protocol.IApiSubmitResp;

/**
 * 提交响应接收器，由调用方实现：每条提交与其响应（或超时、断连时生成的响应）
 */
public interface IRespReceiver {
    void receive(IApiSubmit submit, IApiSubmitResp response);
}
