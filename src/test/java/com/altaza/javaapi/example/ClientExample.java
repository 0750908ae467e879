/*
 * Sends one CbipSubmit per NUMBER:TEXT argument through a ClientEngine and prints whatever comes
 * back. The submits are queued before the engine starts, and the engine pulls them through the
 * passive sender's getSubmit; responses, reports and uplink messages arrive through the three
 * printing callbacks. Once SendManager has an MMS sender, an MMS body is uploaded with a blocking
 * call, and the resource ID it returns is put into an MMS submit to the first number. The order
 * matters: start the engine, wait for the sender, upload, then submit; after Enter the KPI counts
 * are printed before the engine stops.
 */
package com.altaza.javaapi.example;

import com.altaza.javaapi.ClientEngine;
import com.altaza.javaapi.IPassiveSubmitSender;
import com.altaza.javaapi.IReceiver;
import com.altaza.javaapi.IRespReceiver;
import com.altaza.javaapi.module.kpi.IStatistics;
import com.altaza.javaapi.module.kpi.Performance;
import com.altaza.javaapi.task.SendController;
import com.altaza.javaapi.task.SendManager;
import com.altaza.protocol.IApiSubmit;
import com.altaza.protocol.IApiSubmitResp;
import com.altaza.protocol.cbip20.CbipContentMms;
import com.altaza.protocol.cbip20.CbipContentMmsResp;
import com.altaza.protocol.cbip20.CbipDeliver;
import com.altaza.protocol.cbip20.CbipReport;
import com.altaza.protocol.cbip20.CbipSubmit;
import com.altaza.protocol.cbip20.CbipSubmitMms;
import com.altaza.protocol.cbip20.CbipSubmitResp;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The library's caller, as an example: sends one SMS per argument NUMBER:TEXT through the passive
 * sender, uploads and sends one MMS to the first number, prints what comes back, and on Enter
 * prints the KPI counts and stops. Settings come from javaapi.properties.
 */
public class ClientExample {

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            // With no arguments, one default submit is used, so args[0] below always exists.
            args = new String[] { "13800138000:Hello from the CBIP 2.0 example" };
        }
        // getSubmit reads this queue from whatever thread the engine calls it on, so it is a
        // concurrent queue rather than a plain list.
        final Queue<CbipSubmit> outbox = new ConcurrentLinkedQueue<CbipSubmit>();
        for (String arg : args) {
            // The limit of 2 splits only at the first colon, so "13800138000:a:b" gives
            // destination "13800138000" and text "a:b". An argument with no colon gives one part,
            // and the text is then empty.
            String[] parts = arg.split(":", 2);
            CbipSubmit submit = new CbipSubmit();
            submit.setDestTerminalId(parts[0]);
            submit.setMsgContent(parts.length > 1 ? parts[1] : "");
            outbox.add(submit);
        }

        IRespReceiver responses = new IRespReceiver() {
            @Override
            public void receive(IApiSubmit submit, IApiSubmitResp response) {
                // The cast assumes every response is a CBIP 2.0 CbipSubmitResp; any other response
                // type would throw ClassCastException inside this callback.
                CbipSubmitResp resp = (CbipSubmitResp) response;
                System.out.println("response: " + submit.getClass().getSimpleName() + " status "
                        + resp.getStatus() + ", MsgId " + resp.getMsgId());
            }
        };
        IReceiver<CbipReport> reports = new IReceiver<CbipReport>() {
            @Override
            public void receive(CbipReport report) {
                // A message type of 1 is printed as MMS and every other value as SMS.
                System.out.println("report: MsgId " + report.getMsgId() + " to "
                        + report.getDestTerminalId() + " " + report.getStat()
                        + (report.getMsgType() == 1 ? " (MMS)" : " (SMS)"));
            }
        };
        IReceiver<CbipDeliver> uplink = new IReceiver<CbipDeliver>() {
            @Override
            public void receive(CbipDeliver deliver) {
                System.out.println("uplink: from " + deliver.getSrcTerminalId() + " to "
                        + deliver.getDestId() + ": " + deliver.getMsgContent());
            }
        };
        IPassiveSubmitSender sender = new IPassiveSubmitSender() {
            @Override
            public Object getSubmit() {
                // poll returns null once the queue is empty, and getSubmit then hands that null to
                // the engine.
                return outbox.poll();
            }
        };

        ClientEngine engine = new ClientEngine(responses, reports, uplink, sender);
        engine.start();
        System.out.println(engine.getConnectionStatus());

        // This polls at most 100 times with 100 ms sleeps, about 10 seconds in all, and stops as
        // soon as an MMS sender exists.
        for (int i = 0; i < 100 && SendManager.getInstance().getMMSSender() == null; i++) {
            Thread.sleep(100);
        }
        SendController mmsSender = SendManager.getInstance().getMMSSender();
        if (mmsSender == null) {
            System.out.println("not logged in; is the gateway running?");
        } else {
            CbipContentMms content = new CbipContentMms();
            content.setSubject("example");
            content.setContent("<smil>example MMS body</smil>".getBytes("UTF-8"));
            // The upload must finish first: its response carries the SysResourceID that the MMS
            // submit below has to reference.
            CbipContentMmsResp stored = mmsSender.synSendSubmit(content, 10000);
            System.out.println("MMS resource: status " + stored.getStatus() + ", SysResourceID "
                    + stored.getSysResourceID());

            CbipSubmitMms mms = new CbipSubmitMms();
            // The MMS goes to the number part of the first argument, split the same way as the SMS
            // arguments.
            mms.setDestTerminalId(args[0].split(":", 2)[0]);
            mms.setSysResourceID(stored.getSysResourceID());
            mmsSender.trySend(mms, true);
        }

        System.out.println("press Enter to print the counts and stop");
        // This blocks until one byte, such as Enter, can be read from standard input.
        System.in.read();
        IStatistics kpi = new Performance();
        System.out.println("SMS submits " + kpi.GetSubmitSMSCount() + ", responses "
                + kpi.GetRespSMSCount() + ", reports " + kpi.GetReportSMSCount());
        System.out.println("MMS submits " + kpi.GetSubmitMMSCount() + ", responses "
                + kpi.GetRespMMSCount() + ", reports " + kpi.GetReportMMSCount() + ", resources "
                + kpi.GetResourseCount());
        System.out.println("uplink messages " + kpi.GetDeliverCount());
        // The engine is stopped only after the counts are printed, so reports that arrive while
        // waiting for Enter are still counted.
        engine.stop();
    }
}
