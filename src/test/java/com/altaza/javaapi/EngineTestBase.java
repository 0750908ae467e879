package com.altaza.javaapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.altaza.gateway.GatewayStandIn;
import com.altaza.javaapi.module.kpi.Performance;
import com.altaza.javaapi.task.SendController;
import com.altaza.javaapi.task.SendManager;
import com.altaza.javaapi.util.MsgConstant;
import com.altaza.protocol.IApiSubmit;
import com.altaza.protocol.IApiSubmitResp;
import com.altaza.protocol.cbip20.CbipContentMms;
import com.altaza.protocol.cbip20.CbipContentMmsResp;
import com.altaza.protocol.cbip20.CbipDeliver;
import com.altaza.protocol.cbip20.CbipReport;
import com.altaza.protocol.cbip20.CbipSubmit;
import com.altaza.protocol.cbip20.CbipSubmitMms;
import com.altaza.protocol.cbip20.CbipSubmitResp;
import com.altaza.protocol.common.Standard_Head;

import java.io.IOException;
import java.util.AbstractMap.SimpleEntry;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;

/**
 * Runs ClientEngine, as a caller of the library does, against the gateway stand-in in-process.
 * MsgConstant, Performance and SendManager are static: every test starts from the same settings
 * and zeroed counters, and the closed links are dropped from SendManager afterwards.
 */
public abstract class EngineTestBase {
    protected GatewayStandIn gateway;
    protected ClientEngine engine;

    protected final Queue<Object> outbox = new ConcurrentLinkedQueue<Object>();
    protected final List<Map.Entry<IApiSubmit, IApiSubmitResp>> responses =
            new CopyOnWriteArrayList<Map.Entry<IApiSubmit, IApiSubmitResp>>();
    protected final BlockingQueue<CbipReport> reports = new LinkedBlockingQueue<CbipReport>();
    protected final BlockingQueue<CbipDeliver> delivers = new LinkedBlockingQueue<CbipDeliver>();

    @Before
    public void startGateway() throws IOException {
        MsgConstant.connectNum = 1;
        MsgConstant.IdleTime = 30;
        MsgConstant.reconnectTime = 1;
        MsgConstant.controlWindowsSize = 16;
        MsgConstant.clearTimeOut = 1000;
        MsgConstant.clearSleepTime = 1000;
        MsgConstant.reSend = false;
        Performance.clear();
        startGateway(MsgConstant.password, 0);
    }

    /** Replaces the stand-in with one that refuses the client's password. */
    protected void refuseLogins() throws IOException {
        gateway.stop();
        startGateway("not-" + MsgConstant.password, 0);
    }

    protected void startGateway(String password, int port) throws IOException {
        gateway = new GatewayStandIn(MsgConstant.loginName, password);
        MsgConstant.serverPort = gateway.start(port);
    }

    @After
    public void stopAll() throws InterruptedException {
        if (engine != null) {
            engine.stop();
            waitFor(() -> !engine.isConnected());
        }
        gateway.stop();
        SendManager.getInstance().getActiveSendCoroller();
    }

    /** Starts an engine with the passive sender fed from outbox (4-argument constructor). */
    protected ClientEngine startPassive() {
        return start(new ClientEngine(this::receive, reports::add, delivers::add, outbox::poll));
    }

    /** Starts an engine without a passive sender (3-argument constructor). */
    protected ClientEngine startActive() {
        return start(new ClientEngine(this::receive, reports::add, delivers::add));
    }

    protected ClientEngine start(ClientEngine clientEngine) {
        engine = clientEngine;
        engine.start();
        return engine;
    }

    private void receive(IApiSubmit submit, IApiSubmitResp response) {
        responses.add(new SimpleEntry<IApiSubmit, IApiSubmitResp>(submit, response));
    }

    /** The first logged-in link with room in its window. */
    protected SendController loggedIn() throws InterruptedException {
        waitFor(() -> SendManager.getInstance().getActiveSendCoroller() != null);
        return SendManager.getInstance().getActiveSendCoroller();
    }

    protected static CbipSubmit sms(String number, String text) {
        CbipSubmit submit = new CbipSubmit();
        submit.setDestTerminalId(number);
        submit.setMsgContent(text);
        return submit;
    }

    /** Uploads an MMS body through the MMS sender and sends it to the number. */
    protected CbipSubmitMms sendMms(String number) throws Exception {
        waitFor(() -> SendManager.getInstance().getMMSSender() != null);
        SendController mmsSender = SendManager.getInstance().getMMSSender();
        CbipContentMms content = new CbipContentMms();
        content.setSubject("test");
        content.setContent(new byte[] { 1, 2, 3 });
        CbipContentMmsResp stored = mmsSender.synSendSubmit(content, 5000);
        assertEquals(0, stored.getStatus());
        assertNotNull(stored.getSysResourceID());

        CbipSubmitMms mms = new CbipSubmitMms();
        mms.setDestTerminalId(number);
        mms.setSysResourceID(stored.getSysResourceID());
        mmsSender.trySend(mms, true);
        return mms;
    }

    /** The response that IRespReceiver got with the submit, once it comes. */
    protected CbipSubmitResp responseTo(IApiSubmit submit) throws InterruptedException {
        waitFor(() -> responses.stream().anyMatch(entry -> entry.getKey() == submit));
        return (CbipSubmitResp) responses.stream().filter(entry -> entry.getKey() == submit)
                .findFirst().get().getValue();
    }

    /** The messages of the type that the stand-in has received, in order. */
    protected <T extends Standard_Head> List<T> received(Class<T> type) {
        return gateway.received.stream().filter(type::isInstance).map(type::cast)
                .collect(Collectors.toList());
    }

    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
