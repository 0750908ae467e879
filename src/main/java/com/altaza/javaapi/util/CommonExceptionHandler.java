/*
 * Demux exception handler that logs each caught throwable with the session's remote and local
 * addresses. It neither closes the session nor rethrows.
 */
package com.altaza.javaapi.util;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.handler.demux.ExceptionHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 通用异常处理器：记录日志
 */
public class CommonExceptionHandler implements ExceptionHandler<Throwable> {
    private static final Logger logger = LoggerFactory.getLogger(CommonExceptionHandler.class);

    @Override
    public void exceptionCaught(IoSession session, Throwable cause) {
        logger.error("异常 @" + session.getRemoteAddress() + "-" + session.getLocalAddress(), cause);
    }
}
