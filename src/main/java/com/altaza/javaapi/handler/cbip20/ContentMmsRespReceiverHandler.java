/*
 * Demux handler for resource-upload responses. It counts each one, then casts it and hands it to
 * the SendController stored in the session's "sender" attribute. That controller wakes a
 * synchronous call waiting on the same sequence ID.
 */
package com.altaza.javaapi.handler.cbip20;

import com.altaza.javaapi.module.kpi.Performance;
import com.altaza.javaapi.task.SendController;
import com.altaza.protocol.IApiSubmitResp;
import com.altaza.protocol.IDataPackage;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.handler.demux.MessageHandler;

/**
 * 彩信资源上传响应处理器：唤醒本连接发送控制器上的同步调用，并计数
 */
public class ContentMmsRespReceiverHandler implements MessageHandler<IDataPackage> {

    @Override
    public void handleMessage(IoSession session, IDataPackage message) throws Exception {
        Performance.addMmsResourseAl();
        ((SendController) session.getAttribute("sender")).onReplyContentMms((IApiSubmitResp) message);
    }
}
