/*
 * Encodes any Standard_Head message as one CBIP 2.0 frame. The body is written first, after a
 * reserved header gap, and the header fields are then filled in with absolute puts.
 */
package com.altaza.protocol.cbip20;

import com.altaza.protocol.common.Standard_Head;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageEncoder;

/**
 * CBIP2.0 编码器：消息头加消息体，用于客户端和网关两侧
 */
public class Cbip20Encoder implements MessageEncoder<Standard_Head> {

    @Override
    public void encode(IoSession session, Standard_Head message, ProtocolEncoderOutput out)
            throws Exception {
        IoBuffer buf = IoBuffer.allocate(64).setAutoExpand(true);
        buf.position(Standard_Head.HEAD_LENGTH);
        message.writeBody(buf);
        // The position after the body equals the full frame length, header included.
        buf.putInt(0, buf.position());
        buf.putInt(4, message.getCmdId());
        // The cast keeps the low 32 bits, which matches the decoder's unsigned read.
        buf.putInt(8, (int) message.getSequenceId());
        buf.putInt(12, message.getCommandStatus());
        // flip sets the limit to the frame end and rewinds to 0 for the write.
        buf.flip();
        out.write(buf);
    }
}
