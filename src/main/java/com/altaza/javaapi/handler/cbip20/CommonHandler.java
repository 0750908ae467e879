/*
 * Demux handler that logs each message it is given, with the peer address, at debug level. It
 * writes nothing back and leaves session state as it is.
 */
package com.altaza.javaapi.handler.cbip20;

import com.altaza.protocol.IDataPackage;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.handler.demux.MessageHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 通用处理器：已发送的消息和链路检测响应，只记录日志
 */
public class CommonHandler implements MessageHandler<IDataPackage> {
    private static final Logger logger = LoggerFactory.getLogger(CommonHandler.class);

    @Override
    public void handleMessage(IoSession session, IDataPackage message) throws Exception {
        // The guard skips building the log arguments when debug is off.
        if (logger.isDebugEnabled()) {
            logger.debug("{} @{}", message, session.getRemoteAddress());
        }
    }
}
