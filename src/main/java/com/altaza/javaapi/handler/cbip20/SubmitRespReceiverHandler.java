/*
 * Demux handler for submit responses. It casts each one and forwards it to the SendController in
 * the session's "sender" attribute, which frees the window slot and notifies the caller.
 */
package com.altaza.javaapi.handler.cbip20;

import com.altaza.javaapi.task.SendController;
import com.altaza.protocol.IApiSubmitResp;
import com.altaza.protocol.IDataPackage;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.handler.demux.MessageHandler;

/**
 * 提交响应处理器：交给本连接的发送控制器
 */
public class SubmitRespReceiverHandler implements MessageHandler<IDataPackage> {

    @Override
    public void handleMessage(IoSession session, IDataPackage message) throws Exception {
        ((SendController) session.getAttribute("sender")).onReply((IApiSubmitResp) message);
    }
}
