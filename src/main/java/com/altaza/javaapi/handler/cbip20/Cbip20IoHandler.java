/*
 * Drives the client side of each CBIP 2.0 session. The constructor registers the codec classes and
 * the per-message and exception handlers, sessionOpened sends a login, and sessionIdle either
 * retries that login or sends a link test, while received and sent messages are logged. Sessions
 * share state through attributes. "LOGIN" and "SessionType" are stored here when the session
 * opens. "ConnectFlag" is set by the engine and switched to true by the login response handler,
 * and it decides what an idle event does. The login type is chosen by scanning every session the
 * same connector manages.
 */
package com.altaza.javaapi.handler.cbip20;

import com.altaza.javaapi.util.CodecFactory;
import com.altaza.javaapi.util.CommonExceptionHandler;
import com.altaza.javaapi.util.MsgConstant;
import com.altaza.protocol.cbip20.CbipActive;
import com.altaza.protocol.cbip20.CbipActiveResp;
import com.altaza.protocol.cbip20.CbipContentMms;
import com.altaza.protocol.cbip20.CbipContentMmsResp;
import com.altaza.protocol.cbip20.CbipDeliver;
import com.altaza.protocol.cbip20.CbipDeliverResp;
import com.altaza.protocol.cbip20.CbipLogin;
import com.altaza.protocol.cbip20.CbipLoginResp;
import com.altaza.protocol.cbip20.CbipReport;
import com.altaza.protocol.cbip20.CbipReportResp;
import com.altaza.protocol.cbip20.CbipSubmit;
import com.altaza.protocol.cbip20.CbipSubmitMms;
import com.altaza.protocol.cbip20.CbipSubmitResp;

import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cbip2.0协议处理器
 * 
 */
public class Cbip20IoHandler extends IoHandlerAdapter {
    /**
     * A named logger for traffic lines, separate from the base class logger;
     * LoginRespReceiverHandler logs under the same name.
     */
    private static final Logger coagentLogger = LoggerFactory.getLogger("CoagentLogger");

    /**
     * Codec classes for "cbip20" are stored here and installed per session by the base class's
     * sessionCreated. The message and exception handlers below go straight into DemuxingIoHandler.
     */
    public Cbip20IoHandler() {
        // 注册协议对应编解码器
        setDecoderList(CodecFactory.getDecoderList("cbip20"));
        setEncoderMap(CodecFactory.getEncoderMap("cbip20"));

        // Each outbound message class gets its own CommonHandler instance, looked up by the class
        // of the message just sent.
        addSentMessageHandler(CbipLogin.class, new CommonHandler());
        addSentMessageHandler(CbipActive.class, new CommonHandler());
        addSentMessageHandler(CbipSubmit.class, new CommonHandler());
        addSentMessageHandler(CbipReportResp.class, new CommonHandler());
        addSentMessageHandler(CbipDeliverResp.class, new CommonHandler());
        addSentMessageHandler(CbipContentMms.class, new CommonHandler());
        addSentMessageHandler(CbipSubmitMms.class, new CommonHandler());
        
        // Inbound dispatch is by the decoded message's class; login, submit, report, deliver and
        // MMS content responses each have their own handler.
        addReceivedMessageHandler(CbipLoginResp.class, new LoginRespReceiverHandler());
        addReceivedMessageHandler(CbipActiveResp.class, new CommonHandler());
        addReceivedMessageHandler(CbipContentMmsResp.class, new ContentMmsRespReceiverHandler());
        addReceivedMessageHandler(CbipSubmitResp.class, new SubmitRespReceiverHandler());
        addReceivedMessageHandler(CbipReport.class, new ReportReceiverHandler());
        addReceivedMessageHandler(CbipDeliver.class, new DeliverReceiverHandler());

        // 注册异常处理器
        addExceptionHandler(Throwable.class, new CommonExceptionHandler());
        // DemuxingIoHandler looks up a handler along the thrown exception's class hierarchy, so
        // runtime exceptions and all other throwables both reach CommonExceptionHandler.
        addExceptionHandler(RuntimeException.class, new CommonExceptionHandler());
    }

    @Override
    public void sessionCreated(IoSession session) throws Exception {
        // The base class installs the codec filter here, so it runs before anything is logged or
        // written.
        super.sessionCreated(session);

        if (logger.isInfoEnabled()) {
            logger.info("sessionCreated");
        }
    }

    /**
     * 调用父类的sessionOpened
     * @param session
     * @throws Exception
     */
    public void superSessionOpened(IoSession session) throws Exception {
        super.sessionOpened(session);
    }

    /**
     * 发送登录信息
     */
    @Override
    public void sessionOpened(IoSession session) throws Exception {
        superSessionOpened(session);

        // The new session has no "LOGIN" attribute yet, so the scan skips it. For example, the
        // first session finds no type-0 login and keeps CbipLogin's default type. A later session
        // that finds a stored type-0 login switches to type 1.
        CbipLogin cbipLogin = getCbipLogin();
        // 已有登录类型为0的连接时，本连接以类型1登录
        for (IoSession s : session.getService().getManagedSessions().values()) {
            CbipLogin login = (CbipLogin) s.getAttribute("LOGIN");
            if (login == null) {
                continue;
            }
            if (login.getLoginType() == 0) {
                cbipLogin.setLoginType((byte) 1);
                break;
            }
        }
        // 设置session类型标识符
        session.setAttribute("SessionType", cbipLogin.getLoginType());
        // Stored before the write so that sessions opening afterwards see this login type even
        // before any response arrives.
        session.setAttribute("LOGIN", cbipLogin);

        WriteFuture write = session.write(cbipLogin);
        // Blocks this handler thread for up to 30 seconds until the login is written; the write
        // result is not checked.
        write.awaitUninterruptibly(30000);
        if (logger.isInfoEnabled()) {
            logger.info("发送登录信息");
        }
    }

    /**
     * 构造登录信息
     */
    private CbipLogin getCbipLogin() throws Exception {
        CbipLogin login = new CbipLogin();
        login.setClientID(MsgConstant.clientId);
        login.setUserName(MsgConstant.loginName);
        login.setPassword(MsgConstant.password);
        login.setVersion(MsgConstant.loginVersion);
        return login;
    }

    @Override
    public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
        super.sessionIdle(session, status);
        // 尚未注册成功，再次登陆
        boolean connectFlag = (boolean) session.getAttribute("ConnectFlag");
        // The cast unboxes the attribute, so it must be present; ClientEngine sets it to false as
        // the session is created.
        if (!connectFlag) {
            CbipLogin login = getCbipLogin();
            // Reuses the type picked in sessionOpened, so a retried login keeps the same type
            // instead of scanning the other sessions again.
            login.setLoginType((Byte) session.getAttribute("SessionType"));
            session.write(login);
        }
        else {
            // 发送链路测试包
            CbipActive active = new CbipActive();
            // After a successful login, each idle period of the engine's chosen idle time sends
            // one link test.
            session.write(active);
        }

    }

    @Override
    public void messageReceived(IoSession session, Object message) throws Exception {
        // The superclass call runs the registered received handler first, so the log line comes
        // after the handler.
        super.messageReceived(session, message);
        // Records the arrival time of each decoded message in the session's throughput statistics.
        session.updateThroughput(System.currentTimeMillis(), false);
        if (coagentLogger.isInfoEnabled()) {
            coagentLogger.info("messageReceived @{}-{}-{}", session.getRemoteAddress(),
                    session.getLocalAddress(), message);
        }
    }

    @Override
    public void messageSent(IoSession session, Object message) throws Exception {
        // As with received messages, the sent-message handler runs before this log line.
        super.messageSent(session, message);
        if (coagentLogger.isInfoEnabled()) {
            coagentLogger.info("messageSent @{}-{}-{}", session.getRemoteAddress(),
                    session.getLocalAddress(), message);
        }

    }

}
