/*
 * Opens and keeps up a pool of MINA socket sessions to one server, each session paired with its
 * own SendController. start() builds the connector through init() and then opens
 * MsgConstant.connectNum sessions through connectServer(). Each session gets its sender, idle
 * time, buffer sizes and protocol attributes as it is created, and is recorded in sessionStatus. A
 * monitor thread then loops while running is true, topping the pool back up and replacing closing
 * sessions, then sleeping between rounds. stop() clears the flag, disposes the connector and wakes
 * that thread.
 */
package com.altaza.javaapi;

import com.altaza.javaapi.handler.cbip20.Cbip20IoHandler;
import com.altaza.javaapi.handler.cbip20.IoHandlerAdapter;
import com.altaza.javaapi.task.SendController;
import com.altaza.javaapi.util.MsgConstant;
import com.altaza.protocol.cbip20.CbipDeliver;
import com.altaza.protocol.cbip20.CbipReport;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.IoConnector;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.SocketSessionConfig;
import org.apache.mina.transport.socket.nio.NioSocketConnector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CBIP2.0 客户端<br>
 * 连接建立后，以session为单位进行处理
 *  
 */
public class ClientEngine {
    private Logger logger = LoggerFactory.getLogger(ClientEngine.class);

    private IPassiveSubmitSender passiveSubmitSender;

    private IRespReceiver respReceiver;

    private IReceiver<CbipReport> reportReceiver;

    private IReceiver<CbipDeliver> deliverReceiver;

    private static final long CONNECT_TIMEOUT = 3000;

    /**
     * One handler instance serves every session of the connector, so anything it registers is
     * shared across sessions.
     */
    private final IoHandlerAdapter handler = new Cbip20IoHandler();

    /**
     * Keyed by the id of each session's SendController; entries are added only after a successful
     * connect and removed only by the monitor thread once a session is closing.
     */
    private Map<Long, IoSession> sessionStatus = new ConcurrentHashMap<Long, IoSession>();

    private IoConnector connector;

    /**
     * Read by the monitor loop at the top of each round, so clearing it ends the loop after the
     * round in progress.
     */
    private AtomicBoolean running = new AtomicBoolean(false);

    private Thread checkConnctionStatThread;

    /**
     * Without a passive submit sender, passiveSubmitSender stays null and is handed as null to
     * every SendController.
     */
    public ClientEngine(IRespReceiver respReceiver,
            IReceiver<CbipReport> reportReceiver, IReceiver<CbipDeliver> deliverReceiver) {
        this.respReceiver = respReceiver;
        this.reportReceiver = reportReceiver;
        this.deliverReceiver = deliverReceiver;
    }

    public ClientEngine(IRespReceiver respReceiver, IReceiver<CbipReport> reportReceiver,
            IReceiver<CbipDeliver> deliverReceiver, IPassiveSubmitSender passiveSubmitSender) {
        this.respReceiver = respReceiver;
        this.reportReceiver = reportReceiver;
        this.deliverReceiver = deliverReceiver;
        this.passiveSubmitSender = passiveSubmitSender;
    }

    /**
     * Must run before any connectServer() call, which uses the connector; start() calls it first.
     */
    public void init() {
        connector = new NioSocketConnector();
        DefaultIoFilterChainBuilder chain = connector.getFilterChain();

        // The executor filter moves later filters and handler events off the I/O thread onto a
        // thread pool.
        ExecutorFilter executorFilter = new ExecutorFilter();
        chain.addLast("executor", executorFilter);

        connector.setHandler(getHandler());
        connector.setConnectTimeoutMillis(CONNECT_TIMEOUT);
    }

    public void start() {
        init();
        running.set(true);
        // Connections are opened one after another: each call can block up to 30 s and then sleeps
        // 1 s. A failed attempt is not retried here, so with connectNum 4 and one failure the pool
        // starts with 3 and the monitor adds the fourth on its first round.
        for (int i = 0; i < MsgConstant.connectNum; i++) {
            connectServer();
        }
        // 启动线程监控连接
        checkConnctionStatThread = new Thread(new CheckConnectStatus());
        checkConnctionStatThread.setName("连接检测线程");
        checkConnctionStatThread.start(); 
    }

    /**
     * 建立一个连接并初始化session属性
     * @return 连接是否成功
     */
    private boolean connectServer() {
        // Builds a fresh address from MsgConstant on each call, so a changed server setting
        // applies to later connections.
        InetSocketAddress serverAddress = new InetSocketAddress(MsgConstant.serverIp,
                MsgConstant.serverPort);
            
        // 创建控制器
        SendController sender = new SendController();
        // May be null when the four-argument constructor was not used.
        sender.setPassiveSubmitSender(passiveSubmitSender);
        sender.setRespReceiver(respReceiver);
        // Attributes and settings are given before the session is created, because the login goes
        // out as it opens: sessionClosed and LoginRespReceiverHandler read "sender", and
        // sessionIdle reads "ConnectFlag".
        ConnectFuture future = connector.connect(serverAddress, (session, connectFuture) -> {
            session.setAttribute("sender", sender);
            // 设置空闲时间，为连接检测时间和空闲超时时间最小值
            int idletime = MsgConstant.IdleTime < MsgConstant.reconnectTime ? MsgConstant.IdleTime
                    : MsgConstant.reconnectTime;
            // For example, IdleTime 60 and reconnectTime 30 give 30 seconds of read-and-write
            // idleness before sessionIdle fires; with equal values reconnectTime is taken.
            session.getConfig().setIdleTime(IdleStatus.BOTH_IDLE, idletime);
            ((SocketSessionConfig) session.getConfig()).setReceiveBufferSize(MsgConstant.inBufferSize);
            ((SocketSessionConfig) session.getConfig()).setSendBufferSize(MsgConstant.outBufferSize);

            // 刚开始，连接建立，未注册 --》 false
            session.setAttribute("ConnectFlag", false);
            // These MsgConstant values are copied onto the session as it is created, so each
            // session keeps the settings in force at that moment.
            session.setAttribute("Key_WindowSize", MsgConstant.controlWindowsSize);
            session.setAttribute("clearTimeOut", MsgConstant.clearTimeOut);
            session.setAttribute("ecType", MsgConstant.ecType);
            session.setAttribute("reSend", MsgConstant.reSend);
            session.setAttribute("IS_SECURITY", MsgConstant.security);
            session.setAttribute("clearSleepTime", MsgConstant.clearSleepTime);
            // The report and deliver receivers are carried on the session itself, so every session
            // hands inbound reports and delivers to the same two receivers.
            session.setAttribute("REPORT_RECEIVER",reportReceiver);
            session.setAttribute("DELIVER_RECEIVER",deliverReceiver);
        });
        // 尝试连接30秒
        future.awaitUninterruptibly(30000);

        // On failure the new sender is dropped and nothing enters sessionStatus, so the pool
        // counts short and the monitor thread tries again.
        if (future.getException() != null) {
            logger.error("连接失败：" + future.getException() + serverAddress);
            return false;
        }
        IoSession session = future.getSession();
        sessionStatus.put(sender.getId(), session);
        // 每次建立连接后暂停1秒
        try {
            // An interrupt during this pause is swallowed and the method still reports success.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
        }
        return true;
    }

    /**
     * Requires start() to have run, since the connector and monitor thread are made there. The
     * flag is cleared before the interrupt so the woken monitor loop sees false and exits.
     */
    public void stop() {
        running.set(false);
        connector.dispose();
        checkConnctionStatThread.interrupt();
    }

    public boolean isRunning() {
        return running.get();
    }

    /**
     * 判断是否有连接
     */
    public boolean isConnected() {
        // Transport-level check only: a session counts before login succeeds. An empty pool yields
        // false.
        for (IoSession s : sessionStatus.values()) {
            if (s.isConnected()) {
                return true;
            }
        }
        return false;
    }
    public String getConnectionStatus() {
        int connectCount = 0;
        for (IoSession s : sessionStatus.values()) {
            if (s.isConnected()) {
                connectCount++;
            }
        }
        return "当前正常连接数为:"+connectCount;
    }
    /**
     * Only flips the flag; false stops the monitor after its current round but leaves the
     * connector and its sessions open.
     */
    public void setRunning(boolean running) {
        this.running.set(running);
    }

    public IoHandlerAdapter getHandler() {
        return handler;
    }

    class CheckConnectStatus implements Runnable {
        @Override
        public void run() {
            while (running.get()) {
                // Starts from the current pool size: with 2 entries and connectNum 4 it makes two
                // attempts.
                for (int i = sessionStatus.size(); i < MsgConstant.connectNum; i++) {
                    connectServer();
                }
                // A replacement is opened before the closing entry is removed; ConcurrentHashMap
                // allows the map to change while it is being iterated.
                for (Map.Entry<Long, IoSession> s : sessionStatus.entrySet()) {
                    if (s.getValue().isClosing()) {
                        logger.warn("session连接异常，关闭后重新连接");
                        connectServer();
                        sessionStatus.remove(s.getKey());
                    }
                }
                try {
                    // reconnectTime is in seconds; multiplying by 1000L keeps the product in long
                    // arithmetic.
                    Thread.sleep(MsgConstant.reconnectTime * 1000L);
                } catch (InterruptedException e) {
                    // The interrupt is only logged; the loop condition then decides whether to
                    // continue, so after stop() the thread ends.
                    logger.error("检测连接线程被打断,当前引擎状态为:{}", running.get());
                    
                }
            }

        }
    }

}
