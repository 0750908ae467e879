/*
 * Base MINA handler that sets each new session up from five configurable collections. On creation
 * it builds a demuxing codec from the decoder classes and the message-type-to-encoder map, and
 * appends it as a filter. It then registers the received, sent and exception handlers with
 * DemuxingIoHandler's dispatch by class. Collections left null are skipped. Open and idle events
 * are only logged, while close also clears the session's SendController.
 */
package com.altaza.javaapi.handler.cbip20;

import com.altaza.javaapi.task.SendController;
import com.altaza.protocol.IDataPackage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;
import org.apache.mina.filter.codec.demux.MessageDecoder;
import org.apache.mina.filter.codec.demux.MessageEncoder;
import org.apache.mina.handler.demux.DemuxingIoHandler;
import org.apache.mina.handler.demux.ExceptionHandler;
import org.apache.mina.handler.demux.MessageHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cbip2.0协议处理器基类
 * 
 */
public class IoHandlerAdapter extends DemuxingIoHandler {
    protected static final Logger logger = LoggerFactory.getLogger(IoHandlerAdapter.class);

    // 解码器
    protected List<Class<MessageDecoder>> decoderList = null;

    // 编码器
    protected HashMap<Class<IDataPackage>, Class<MessageEncoder<?>>> encoderMap = null;

    // 收消息Handler
    protected HashMap<Class<IDataPackage>, MessageHandler<IDataPackage>> receivedHandlerList = null;

    // 发消息Handler
    protected HashMap<Class<IDataPackage>, MessageHandler<IDataPackage>> sentHandlerList = null;

    // 异常处理器
    protected HashMap<Class<Throwable>, ExceptionHandler<Throwable>> exceptionHandlerList = null;

    /**
     * Runs once per session. The codec is built fresh for each session, but the handler
     * registrations go into this shared handler, so every new session puts the same class keys
     * again.
     */
    @Override
    public void sessionCreated(IoSession session) throws Exception {
        super.sessionCreated(session);

        if (logger.isInfoEnabled()) {
            logger.info("sessionCreated @" + session.getRemoteAddress() + "-"
                    + session.getLocalAddress());
        }

        // 注册编解码器
        DemuxingProtocolCodecFactory factory = new DemuxingProtocolCodecFactory();

        // Decoders are supplied as classes, so the factory must be able to instantiate each one
        // for the session's decoder.
        if (decoderList != null) {
            for (Class<MessageDecoder> decoderClass : decoderList) {
                factory.addMessageDecoder(decoderClass);
            }
        }

        // Each encoder is bound to a message type, and outgoing messages are encoded by the one
        // registered for their class.
        if (encoderMap != null) {
            for (Map.Entry<Class<IDataPackage>, Class<MessageEncoder<?>>> entry : encoderMap
                    .entrySet()) {
                factory.addMessageEncoder(entry.getKey(), entry.getValue());
            }
        }

        // Appended to this session's own chain, so it sits after the filters the connector chain
        // already supplied; the name is added only once per session because sessionCreated fires
        // once.
        session.getFilterChain().addLast("protocolCodecFactory", new ProtocolCodecFilter(factory));

        // 注册收到消息Handler
        if (receivedHandlerList != null) {
            for (Map.Entry<Class<IDataPackage>, MessageHandler<IDataPackage>> entry : receivedHandlerList
                    .entrySet()) {
                // DemuxingIoHandler routes each received message to the handler registered for its
                // class.
                super.addReceivedMessageHandler(entry.getKey(), entry.getValue());
            }
        }

        // 注册发送消息Handler
        if (sentHandlerList != null) {
            for (Map.Entry<Class<IDataPackage>, MessageHandler<IDataPackage>> entry : sentHandlerList
                    .entrySet()) {
                // Sent-message handlers are called from messageSent after a write of that type
                // completes.
                super.addSentMessageHandler(entry.getKey(), entry.getValue());
            }
        }

        // 注册异常处理器
        if (exceptionHandlerList != null) {
            for (Map.Entry<Class<Throwable>, ExceptionHandler<Throwable>> entry : exceptionHandlerList
                    .entrySet()) {
                // Exceptions are routed to the handler registered for the thrown type.
                super.addExceptionHandler(entry.getKey(), entry.getValue());
            }
        }
    }

    @Override
    public void sessionOpened(IoSession session) throws Exception {
        super.sessionOpened(session);

        if (logger.isInfoEnabled()) {
            logger.info("sessionOpened @" + session.getRemoteAddress() + "-"
                    + session.getLocalAddress());
        }

    }

    @Override
    public void sessionClosed(IoSession session) throws Exception {
        // Base handling runs first, then logging, then the sender is cleared.
        super.sessionClosed(session);

        if (logger.isInfoEnabled()) {
            logger.info("sessionClosed @" + session.getRemoteAddress() + "-"
                    + session.getLocalAddress());
        }
        // Every session must carry a "sender" attribute by the time it closes; ClientEngine sets
        // it as the session is created. clear() releases that session's sender state.
        SendController sender = (SendController) session.getAttribute("sender");
        sender.clear();
    }

    @Override
    public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
        // Only logs here; any reaction to idleness must come from a subclass override.
        super.sessionIdle(session, status);
        if (logger.isDebugEnabled()) {
            logger.debug("sessionIdle @" + session.getRemoteAddress() + "-"
                    + session.getLocalAddress());
        }
    }

    public List<Class<MessageDecoder>> getDecoderList() {
        return decoderList;
    }

    /**
     * Stores the reference as given, so a later change to the list affects only sessions created
     * after it.
     */
    public void setDecoderList(List<Class<MessageDecoder>> decoderList) {
        this.decoderList = decoderList;
    }

    public HashMap<Class<IDataPackage>, Class<MessageEncoder<?>>> getEncoderMap() {
        return encoderMap;
    }

    /**
     * Keys are message classes; a duplicate key in the map is not possible, so each type has one
     * encoder.
     */
    public void setEncoderMap(HashMap<Class<IDataPackage>, Class<MessageEncoder<?>>> encoderMap) {
        this.encoderMap = encoderMap;
    }

    public HashMap<Class<IDataPackage>, MessageHandler<IDataPackage>> getReceivedHandlerList() {
        return receivedHandlerList;
    }

    public void setReceivedHandlerList(
            HashMap<Class<IDataPackage>, MessageHandler<IDataPackage>> receivedHandlerList) {
        this.receivedHandlerList = receivedHandlerList;
    }

    public HashMap<Class<IDataPackage>, MessageHandler<IDataPackage>> getSentHandlerList() {
        return sentHandlerList;
    }

    public void setSentHandlerList(
            HashMap<Class<IDataPackage>, MessageHandler<IDataPackage>> sentHandlerList) {
        this.sentHandlerList = sentHandlerList;
    }

    public HashMap<Class<Throwable>, ExceptionHandler<Throwable>> getExceptionHandlerList() {
        return exceptionHandlerList;
    }

    public void setExceptionHandlerList(
            HashMap<Class<Throwable>, ExceptionHandler<Throwable>> exceptionHandlerList) {
        this.exceptionHandlerList = exceptionHandlerList;
    }

}
