/*
 * Runs a MINA NIO acceptor on the project's CBIP 2.0 decoder and encoder, and answers according to
 * messageReceived. A login is checked against a fixed name and password, and on success its login
 * type is saved on the session. Link tests get a response, a valid submit gets a new "M" MsgId
 * followed by a DELIVRD report, and an MMS body is stored under a new "R" ID that an MMS submit
 * must name. Each response copies the request's sequence ID. Every message is recorded in
 * received, even while stalled, but a stalled gateway answers nothing.
 */
package com.altaza.gateway;

import com.altaza.javaapi.util.MsgConstant;
import com.altaza.protocol.IDataPackage;
import com.altaza.protocol.LoginRespStatus;
import com.altaza.protocol.cbip20.Cbip20Decoder;
import com.altaza.protocol.cbip20.Cbip20Encoder;
import com.altaza.protocol.cbip20.CbipActive;
import com.altaza.protocol.cbip20.CbipActiveResp;
import com.altaza.protocol.cbip20.CbipContentMms;
import com.altaza.protocol.cbip20.CbipContentMmsResp;
import com.altaza.protocol.cbip20.CbipDeliver;
import com.altaza.protocol.cbip20.CbipLogin;
import com.altaza.protocol.cbip20.CbipLoginResp;
import com.altaza.protocol.cbip20.CbipReport;
import com.altaza.protocol.cbip20.CbipSubmit;
import com.altaza.protocol.cbip20.CbipSubmitMms;
import com.altaza.protocol.cbip20.CbipSubmitResp;
import com.altaza.protocol.common.Standard_Head;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

/**
 * Stand-in for the operator's CBIP 2.0 gateway, which can't be had here. A MINA acceptor on the
 * project's own CBIP 2.0 codec that does the gateway's part: it checks logins, answers link tests,
 * accepts SMS with a new MsgId and reports them delivered, stores MMS bodies and sends the stored
 * ones, and sends uplink messages on request. While stalled it answers nothing.
 *
 * Console: {@code deliver SRC DEST TEXT} sends an uplink message; {@code stall on|off}.
 */
public class GatewayStandIn extends IoHandlerAdapter {
    private final String loginName;
    private final String password;
    private final NioSocketAcceptor acceptor = new NioSocketAcceptor();
    private final AtomicLong ids = new AtomicLong();
    private final Map<String, byte[]> resources = new ConcurrentHashMap<String, byte[]>();
    private volatile boolean stalled;

    /** Every message received, in order. */
    public final List<Standard_Head> received = new CopyOnWriteArrayList<Standard_Head>();

    public GatewayStandIn(String loginName, String password) {
        this.loginName = loginName;
        this.password = password;
    }

    /**
     * Listens on the port (0 takes a free one) and returns the port bound.
     */
    public int start(int port) throws IOException {
        DemuxingProtocolCodecFactory codec = new DemuxingProtocolCodecFactory();
        codec.addMessageDecoder(Cbip20Decoder.class);
        codec.addMessageEncoder(IDataPackage.class, Cbip20Encoder.class);
        acceptor.getFilterChain().addLast("codec", new ProtocolCodecFilter(codec));
        acceptor.setHandler(this);
        acceptor.setReuseAddress(true);
        acceptor.bind(new InetSocketAddress(port));
        return acceptor.getLocalAddress().getPort();
    }

    /** Closes every link and stops listening. */
    public void stop() {
        acceptor.dispose(true);
    }

    /** While stalled, nothing is answered, as a stalled gateway behaves. */
    public void setStalled(boolean stalled) {
        this.stalled = stalled;
        System.out.println("gateway: stalled " + stalled);
    }

    /**
     * Sends an uplink message on a logged-in link of login type 0; false when there is none.
     */
    public boolean deliver(String src, String dest, String text) {
        for (IoSession session : acceptor.getManagedSessions().values()) {
            if (Byte.valueOf((byte) 0).equals(session.getAttribute("loginType"))) {
                CbipDeliver deliver = new CbipDeliver();
                deliver.setSrcTerminalId(src);
                deliver.setDestId(dest);
                deliver.setMsgContent(text);
                session.write(deliver);
                return true;
            }
        }
        return false;
    }

    @Override
    public void messageReceived(IoSession session, Object message) {
        System.out.println("gateway: got  " + message + " @" + session.getRemoteAddress());
        received.add((Standard_Head) message);
        if (stalled) {
            return;
        }
        if (message instanceof CbipLogin) {
            CbipLogin login = (CbipLogin) message;
            CbipLoginResp resp = new CbipLoginResp();
            if (loginName.equals(login.getUserName()) && password.equals(login.getPassword())) {
                resp.setStatus(LoginRespStatus.LOGIN_RIGHT.getStatusCode());
                session.setAttribute("loginType", login.getLoginType());
            } else {
                resp.setStatus(1);
            }
            answer(session, login, resp);
        } else if (message instanceof CbipActive) {
            answer(session, (CbipActive) message, new CbipActiveResp());
        } else if (message instanceof CbipSubmit) {
            CbipSubmit submit = (CbipSubmit) message;
            accept(session, submit, submit.getDestTerminalId(),
                    !isEmpty(submit.getDestTerminalId()) && !isEmpty(submit.getMsgContent()), (byte) 0);
        } else if (message instanceof CbipContentMms) {
            CbipContentMms content = (CbipContentMms) message;
            CbipContentMmsResp resp = new CbipContentMmsResp();
            resp.setSysResourceID("R" + ids.incrementAndGet());
            resources.put(resp.getSysResourceID(), content.getContent());
            answer(session, content, resp);
        } else if (message instanceof CbipSubmitMms) {
            CbipSubmitMms submit = (CbipSubmitMms) message;
            accept(session, submit, submit.getDestTerminalId(),
                    resources.containsKey(submit.getSysResourceID()), (byte) 1);
        }
    }

    /**
     * Answers a submit: status 0 and a new MsgId, then a delivery report; status 1 and no
     * report when the submit is not valid.
     */
    private void accept(IoSession session, Standard_Head submit, String dest, boolean valid, byte msgType) {
        CbipSubmitResp resp = new CbipSubmitResp();
        if (!valid) {
            resp.setStatus(1);
            answer(session, submit, resp);
            return;
        }
        resp.setMsgId("M" + ids.incrementAndGet());
        answer(session, submit, resp);
        CbipReport report = new CbipReport();
        report.setMsgId(resp.getMsgId());
        report.setMsgType(msgType);
        report.setDestTerminalId(dest);
        report.setStat("DELIVRD");
        session.write(report);
    }

    private static void answer(IoSession session, Standard_Head request, Standard_Head resp) {
        resp.setSequenceId(request.getSequenceId());
        session.write(resp);
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    @Override
    public void messageSent(IoSession session, Object message) {
        System.out.println("gateway: sent " + message + " @" + session.getRemoteAddress());
    }

    /**
     * Arguments: [port [loginName [password]]], by default those of javaapi.properties.
     */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : MsgConstant.serverPort;
        GatewayStandIn gateway = new GatewayStandIn(args.length > 1 ? args[1] : MsgConstant.loginName,
                args.length > 2 ? args[2] : MsgConstant.password);
        gateway.start(port);
        System.out.println("gateway: listening on " + port
                + "; type 'deliver SRC DEST TEXT', 'stall on' or 'stall off'");
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        for (String line; (line = console.readLine()) != null;) {
            String[] words = line.trim().split("\\s+", 4);
            if (words.length == 4 && "deliver".equals(words[0])) {
                if (!gateway.deliver(words[1], words[2], words[3])) {
                    System.out.println("gateway: no logged-in link of login type 0");
                }
            } else if (words.length == 2 && "stall".equals(words[0])) {
                gateway.setStalled("on".equals(words[1]));
            } else if (!line.trim().isEmpty()) {
                System.out.println("gateway: unknown command: " + line);
            }
        }
    }
}
