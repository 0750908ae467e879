/*
 * Demux handler for status reports. It answers each one with a resp that carries the same sequence
 * ID and counts it as MMS or SMS. It then passes the report to the receiver stored in the session
 * attribute REPORT_RECEIVER.
 */
package com.altaza.javaapi.handler.cbip20;

import com.altaza.javaapi.IReceiver;
import com.altaza.javaapi.module.kpi.Performance;
import com.altaza.protocol.IDataPackage;
import com.altaza.protocol.cbip20.CbipReport;
import com.altaza.protocol.cbip20.CbipReportResp;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.handler.demux.MessageHandler;

/**
 * 状态报告处理器：应答网关，按短信/彩信计数，交给调用方的报告接收器
 */
public class ReportReceiverHandler implements MessageHandler<IDataPackage> {

    @SuppressWarnings("unchecked")
    @Override
    public void handleMessage(IoSession session, IDataPackage message) throws Exception {
        CbipReport report = (CbipReport) message;
        CbipReportResp resp = new CbipReportResp();
        resp.setSequenceId(report.getSequenceId());
        session.write(resp);

        // msgType 1 is counted as MMS; every other value is counted as SMS.
        if (report.getMsgType() == 1) {
            Performance.addMmsReportAl();
        } else {
            Performance.addSmsReportAl();
        }
        ((IReceiver<CbipReport>) session.getAttribute("REPORT_RECEIVER")).receive(report);
    }
}
