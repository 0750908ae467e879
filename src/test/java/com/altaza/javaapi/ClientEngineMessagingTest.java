package com.altaza.javaapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.altaza.javaapi.module.kpi.IStatistics;
import com.altaza.javaapi.module.kpi.Performance;
import com.altaza.javaapi.task.SendManager;
import com.altaza.javaapi.util.MsgConstant;
import com.altaza.protocol.cbip20.CbipDeliver;
import com.altaza.protocol.cbip20.CbipDeliverResp;
import com.altaza.protocol.cbip20.CbipLogin;
import com.altaza.protocol.cbip20.CbipReport;
import com.altaza.protocol.cbip20.CbipReportResp;
import com.altaza.protocol.cbip20.CbipSubmit;
import com.altaza.protocol.cbip20.CbipSubmitMms;
import com.altaza.protocol.cbip20.CbipSubmitResp;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Logging in, sending SMS and MMS, and receiving reports and uplink messages, end to end.
 */
public class ClientEngineMessagingTest extends EngineTestBase {
    private final IStatistics kpi = new Performance();

    @Test
    public void startLogsInEveryLinkFirstWithType0() throws Exception {
        MsgConstant.connectNum = 2;
        startPassive();
        loggedIn();

        List<CbipLogin> logins = received(CbipLogin.class);
        assertEquals(2, logins.size());
        // With two links, the first login carries type 0 and the second carries type 1.
        assertEquals(0, logins.get(0).getLoginType());
        assertEquals(1, logins.get(1).getLoginType());
        assertTrue(engine.isConnected());
        assertTrue(engine.getConnectionStatus().endsWith(":2"));
    }

    @Test
    public void wrongPasswordClosesLinkAndRegistersNothing() throws Exception {
        // A 30 s reconnect pause keeps the checker from replacing the refused link during the
        // wait, so exactly one login is seen.
        MsgConstant.reconnectTime = 30;
        refuseLogins();
        startActive();

        waitFor(() -> received(CbipLogin.class).size() == 1 && !engine.isConnected());
        assertNull(SendManager.getInstance().getActiveSendCoroller());
        assertNull(SendManager.getInstance().getMMSSender());
    }

    @Test
    public void passiveSmsGetsResponsesWithTimes() throws Exception {
        CbipSubmit good = sms("13800138000", "hello");
        // A submit with an empty number must get a non-zero status. The good one gets 0, a message
        // ID, and a receive time no earlier than its submit time.
        CbipSubmit noNumber = sms("", "hello");
        outbox.add(good);
        outbox.add(noNumber);
        startPassive();

        CbipSubmitResp resp = responseTo(good);
        assertEquals(0, resp.getStatus());
        assertNotNull(resp.getMsgId());
        assertTrue(good.getClientSubmitTime() > 0);
        assertTrue(resp.getClientReceiveTime() >= good.getClientSubmitTime());
        assertNotEquals(0, responseTo(noNumber).getStatus());
    }

    @Test
    public void activeSmsResponseReachesReceiver() throws Exception {
        startActive();
        CbipSubmit submit = sms("13800138000", "active");
        loggedIn().trySend(submit, true);

        assertEquals(0, responseTo(submit).getStatus());
    }

    @Test
    public void mmsBodyIsStoredAndSent() throws Exception {
        startActive();
        loggedIn();
        // A null body sent synchronously comes back with status -4 and is not counted, as the MMS
        // submit count of 1 below shows.
        assertEquals(-4, SendManager.getInstance().getMMSSender().synSendSubmit(null, 1000).getStatus());

        CbipSubmitMms mms = sendMms("13800138000");
        assertEquals(0, responseTo(mms).getStatus());
        assertEquals(1, kpi.GetSubmitMMSCount());
        assertEquals(1, kpi.GetRespMMSCount());
        assertEquals(0, kpi.GetSubmitSMSCount());
    }

    @Test
    public void reportsReachReceiverAndAreAnswered() throws Exception {
        outbox.add(sms("13800138000", "report me"));
        startPassive();
        sendMms("13900139000");

        CbipReport first = reports.poll(10, TimeUnit.SECONDS);
        CbipReport second = reports.poll(10, TimeUnit.SECONDS);
        assertNotNull(second);
        assertEquals("DELIVRD", first.getStat());
        // Message types 0 and 1 sum to 1, so one report is for the SMS and one is for the MMS, in
        // either order.
        assertEquals(1, first.getMsgType() + second.getMsgType());
        waitFor(() -> received(CbipReportResp.class).size() == 2);
        // The client's first report answer reuses the first report's sequence ID.
        assertEquals(first.getSequenceId(), received(CbipReportResp.class).get(0).getSequenceId());
        assertEquals(1, kpi.GetReportSMSCount());
        assertEquals(1, kpi.GetReportMMSCount());
    }

    @Test
    public void uplinkMessageReachesReceiverAndIsAnswered() throws Exception {
        startActive();
        loggedIn();
        assertTrue(gateway.deliver("13800138000", "10086", "hi"));

        CbipDeliver deliver = delivers.poll(10, TimeUnit.SECONDS);
        assertEquals("13800138000", deliver.getSrcTerminalId());
        assertEquals("hi", deliver.getMsgContent());
        waitFor(() -> received(CbipDeliverResp.class).size() == 1);
        // The answer to an uplink message carries that message's sequence ID, and the uplink
        // counter rises to 1.
        assertEquals(deliver.getSequenceId(), received(CbipDeliverResp.class).get(0).getSequenceId());
        assertEquals(1, kpi.GetDeliverCount());
    }
}
