/*
 * Demux handler for inbound deliver messages. It answers each one with a resp that carries the
 * same sequence ID, counts it, and passes it to the receiver stored in the session attribute
 * DELIVER_RECEIVER.
 */
package com.altaza.javaapi.handler.cbip20;

import com.altaza.javaapi.IReceiver;
import com.altaza.javaapi.module.kpi.Performance;
import com.altaza.protocol.IDataPackage;
import com.altaza.protocol.cbip20.CbipDeliver;
import com.altaza.protocol.cbip20.CbipDeliverResp;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.handler.demux.MessageHandler;

/**
 * 上行消息处理器：应答网关，计数，交给调用方的上行接收器
 */
public class DeliverReceiverHandler implements MessageHandler<IDataPackage> {

    @SuppressWarnings("unchecked")
    @Override
    public void handleMessage(IoSession session, IDataPackage message) throws Exception {
        CbipDeliver deliver = (CbipDeliver) message;
        CbipDeliverResp resp = new CbipDeliverResp();
        // The copied sequence ID ties this answer to the deliver it acknowledges.
        resp.setSequenceId(deliver.getSequenceId());
        // The answer is queued before the callback runs, so a slow receiver does not hold it back.
        session.write(resp);

        Performance.addDeliverAl();
        ((IReceiver<CbipDeliver>) session.getAttribute("DELIVER_RECEIVER")).receive(deliver);
    }
}
