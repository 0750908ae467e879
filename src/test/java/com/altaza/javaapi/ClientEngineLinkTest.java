package com.altaza.javaapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.altaza.javaapi.module.kpi.IStatistics;
import com.altaza.javaapi.module.kpi.Performance;
import com.altaza.javaapi.task.SendController;
import com.altaza.javaapi.task.SendManager;
import com.altaza.javaapi.util.MsgConstant;
import com.altaza.protocol.cbip20.CbipActive;
import com.altaza.protocol.cbip20.CbipActiveResp;
import com.altaza.protocol.cbip20.CbipLogin;
import com.altaza.protocol.cbip20.CbipSubmit;
import com.altaza.protocol.cbip20.CbipSubmitMms;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.mina.core.session.IoSession;
import org.junit.Test;

/**
 * Sliding window, keep-alive, connection loss, reconnect, KPIs and stop, end to end.
 */
public class ClientEngineLinkTest extends EngineTestBase {

    /**
     * With a window of 2, the third submit must stay unsent. Two reach the gateway, no link is
     * offered as having room, and 300 ms later still only two have arrived. Unstalling lets the
     * answers free a slot, so the third goes out and gets status 0. clearTimeOut is raised to 2000
     * so window entries outlast that 300 ms check.
     */
    @Test
    public void fullWindowHoldsTheSendThreadUntilRoomIsFreed() throws Exception {
        MsgConstant.controlWindowsSize = 2;
        MsgConstant.clearTimeOut = 2000;
        startPassive();
        loggedIn();
        gateway.setStalled(true);
        CbipSubmit third = sms("13800138003", "third");
        outbox.add(sms("13800138001", "first"));
        outbox.add(sms("13800138002", "second"));
        outbox.add(third);

        waitFor(() -> received(CbipSubmit.class).size() == 2);
        // While the only link's window is full, no link counts as having room, so this returns
        // null.
        assertNull(SendManager.getInstance().getActiveSendCoroller());
        Thread.sleep(300);
        assertEquals(2, received(CbipSubmit.class).size());

        gateway.setStalled(false);
        assertEquals(0, responseTo(third).getStatus());
    }

    @Test
    public void unansweredSubmitTimesOutWithStatusMinus20() throws Exception {
        startActive();
        SendController sender = loggedIn();
        gateway.setStalled(true);
        CbipSubmit submit = sms("13800138000", "no answer");
        sender.trySend(submit, true);

        assertEquals(-20, responseTo(submit).getStatus());
    }

    @Test
    public void unansweredSubmitIsWrittenAgainWithReSend() throws Exception {
        // With reSend on, the client writes the same submit again under the same sequence ID; the
        // test waits until two copies are seen.
        MsgConstant.reSend = true;
        startActive();
        SendController sender = loggedIn();
        gateway.setStalled(true);
        CbipSubmit submit = sms("13800138000", "again");
        sender.trySend(submit, true);

        waitFor(() -> received(CbipSubmit.class).stream()
                .filter(m -> m.getSequenceId() == submit.getSequenceId()).count() == 2);
    }

    @Test
    public void idleLinkSendsActiveAndUnansweredLoginIsSentAgainWithItsType() throws Exception {
        // IdleTime is lowered to 1 so links go idle quickly, and two links are used.
        MsgConstant.IdleTime = 1;
        MsgConstant.connectNum = 2;
        CountDownLatch activeResp = new CountDownLatch(1);
        // The three callbacks are null because only link behaviour is checked here.
        ClientEngine idle = new ClientEngine(null, null, null);
        idle.getHandler().addReceivedMessageHandler(CbipActiveResp.class,
                (session, message) -> activeResp.countDown());
        gateway.setStalled(true);
        start(idle);

        // The second link logs in with type 1, and sends that type again when it goes idle.
        waitFor(() -> received(CbipLogin.class).stream().filter(login -> login.getLoginType() == 1)
                .count() >= 2);
        // While logins go unanswered, no link is logged in, so no sender is offered.
        assertNull(SendManager.getInstance().getActiveSendCoroller());
        gateway.setStalled(false);
        // Once answers resume, a link logs in, and its idle check then sends a CbipActive whose
        // answer reaches the handler.
        loggedIn();
        assertTrue(activeResp.await(10, TimeUnit.SECONDS));
        assertFalse(received(CbipActive.class).isEmpty());
    }

    @Test
    public void lostGatewayAnswersWindowDropsLinkAndPassesMmsRole() throws Exception {
        // A 60 s clearTimeOut means only losing the link, not a timeout, can end the window
        // entries.
        MsgConstant.clearTimeOut = 60000;
        startActive();
        SendController lost = loggedIn();
        assertSame(lost, SendManager.getInstance().getMMSSender());
        gateway.setStalled(true);
        CbipSubmit submit = sms("13800138000", "in the window");
        CbipSubmitMms mms = new CbipSubmitMms();
        mms.setDestTerminalId("13900139000");
        lost.trySend(submit, true);
        lost.trySend(mms, true);
        waitFor(() -> received(CbipSubmitMms.class).size() == 1);

        // Stopping the gateway must fail both pending submits with -20 and unregister the link as
        // both sender and MMS sender.
        gateway.stop();
        assertEquals(-20, responseTo(submit).getStatus());
        assertEquals(-20, responseTo(mms).getStatus());
        assertNull(SendManager.getInstance().getActiveSendCoroller());
        assertNull(SendManager.getInstance().getMMSSender());

        startGateway(MsgConstant.password, MsgConstant.serverPort);
        SendController next = loggedIn();
        assertNotSame(lost, next);
        assertSame(next, SendManager.getInstance().getMMSSender());
    }

    @Test
    public void mmsRolePassesOnWhenTheMmsLinkRegisteredLastDrops() throws Exception {
        MsgConstant.connectNum = 2;
        Map<SendController, IoSession> links = new ConcurrentHashMap<SendController, IoSession>();
        ClientEngine twoLinks = new ClientEngine(null, null, null);
        // Records each link's session when its login is sent, keyed by the session's sender
        // attribute, so the test can close the link that holds the MMS role.
        twoLinks.getHandler().addSentMessageHandler(CbipLogin.class,
                (session, message) -> links.put((SendController) session.getAttribute("sender"), session));
        start(twoLinks);

        // The first drop makes the MMS link a later one than the SMS link; the second drops that.
        for (int drop = 0; drop < 2; drop++) {
            waitFor(() -> engine.getConnectionStatus().endsWith(":2")
                    && SendManager.getInstance().getActiveSendCoroller() != null
                    && SendManager.getInstance().getMMSSender() != null
                    && SendManager.getInstance().getMMSSender().isContented());
            // Closing the MMS link's session simulates a drop. The next pass waits until both
            // links are back and a connected sender again holds the MMS role.
            links.get(SendManager.getInstance().getMMSSender()).closeNow();
        }
        // After the second drop, a sender must again hold the MMS role and report isContented.
        waitFor(() -> SendManager.getInstance().getActiveSendCoroller() != null
                && SendManager.getInstance().getMMSSender() != null
                && SendManager.getInstance().getMMSSender().isContented());
    }

    @Test
    public void linksComeBackWhenGatewayReturns() throws Exception {
        // Both links go down when the gateway stops. They must log in again on the same port and
        // reach :2 in the status string before a submit gets status 0.
        MsgConstant.connectNum = 2;
        startActive();
        waitFor(() -> engine.getConnectionStatus().endsWith(":2"));
        gateway.stop();
        waitFor(() -> !engine.isConnected());

        startGateway(MsgConstant.password, MsgConstant.serverPort);
        waitFor(() -> received(CbipLogin.class).size() == 2);
        waitFor(() -> engine.getConnectionStatus().endsWith(":2"));
        CbipSubmit submit = sms("13800138000", "back again");
        loggedIn().trySend(submit, true);
        assertEquals(0, responseTo(submit).getStatus());
    }

    @Test
    public void checkerPausesReconnectTimeSecondsBetweenPasses() throws Exception {
        MsgConstant.reconnectTime = 3;
        refuseLogins();
        startActive();

        // Refused at once, the link is replaced on the checker's first pass; the next pass
        // comes 1 s (connectServer's pause) + 3 s later.
        Thread.sleep(2500);
        // Only the first login and one replacement fit in 2.5 s; a third login would mean the
        // checker did not pause.
        assertEquals(2, received(CbipLogin.class).size());
    }

    @Test
    public void performanceCountsEachMessageKindAndClears() throws Exception {
        // Created before the engine starts, yet it reads the same totals the engine updates, since
        // the counters are static.
        IStatistics kpi = new Performance();
        outbox.add(sms("13800138000", "count me"));
        startPassive();
        sendMms("13900139000");
        loggedIn();
        assertTrue(gateway.deliver("13800138000", "10086", "up"));

        // Order follows counts: SMS submit, response and report; MMS submit, response and report;
        // resource uploads; uplinks. One SMS, one MMS upload and send, and one uplink should give
        // 1 in each.
        int[] once = { 1, 1, 1, 1, 1, 1, 1, 1 };
        waitFor(() -> kpi.GetReportSMSCount() == 1 && kpi.GetReportMMSCount() == 1
                && kpi.GetDeliverCount() == 1);
        assertArrayEquals(once, counts(kpi));
        // clear must zero all eight counters.
        Performance.clear();
        assertArrayEquals(new int[8], counts(kpi));
    }

    private static int[] counts(IStatistics kpi) {
        return new int[] { kpi.GetSubmitSMSCount(), kpi.GetRespSMSCount(), kpi.GetReportSMSCount(),
                kpi.GetSubmitMMSCount(), kpi.GetRespMMSCount(), kpi.GetReportMMSCount(),
                kpi.GetResourseCount(), kpi.GetDeliverCount() };
    }

    @Test
    public void stopClosesLinksEndsCheckerAndNeverReconnects() throws Exception {
        // Snapshots checker threads left by earlier engines, so only this engine's checker has to
        // end.
        Set<Thread> earlier = checkerThreads();
        startActive();
        loggedIn();
        engine.stop();

        assertFalse(engine.isRunning());
        waitFor(() -> !engine.isConnected());
        waitFor(() -> earlier.containsAll(checkerThreads()));
        // After stop, 2.5 s with still one login shows that no reconnect happened.
        Thread.sleep(2500);
        assertEquals(1, received(CbipLogin.class).size());
    }

    /** The live connection checker threads, of this test's engine and of earlier ones. */
    private static Set<Thread> checkerThreads() {
        // Matches by thread name, so this string must equal the name the engine gives its checker
        // thread.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> "连接检测线程".equals(thread.getName())).collect(Collectors.toSet());
    }
}
