/*
 * Decodes CBIP 2.0 frames for MINA's demuxing decoder. Each frame starts with four ints: length,
 * command ID, sequence ID and status. A body follows that the message class reads itself.
 * decodable peeks at the command ID to claim the frame. decode then waits for the whole frame,
 * builds the matching message and moves to the frame end.
 */
package com.altaza.protocol.cbip20;

import com.altaza.protocol.common.Standard_Head;

import java.util.HashMap;
import java.util.Map;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

/**
 * CBIP2.0 解码器：一帧一条消息，用于客户端和网关两侧
 */
public class Cbip20Decoder extends MessageDecoderAdapter {
    /**
     * Maps each command ID to its message class; only IDs listed here are claimed.
     */
    private static final Map<Integer, Class<? extends Standard_Head>> TYPES =
            new HashMap<Integer, Class<? extends Standard_Head>>();

    static {
        TYPES.put(CbipLogin.CMD_ID, CbipLogin.class);
        TYPES.put(CbipLoginResp.CMD_ID, CbipLoginResp.class);
        TYPES.put(CbipActive.CMD_ID, CbipActive.class);
        TYPES.put(CbipActiveResp.CMD_ID, CbipActiveResp.class);
        TYPES.put(CbipSubmit.CMD_ID, CbipSubmit.class);
        TYPES.put(CbipSubmitResp.CMD_ID, CbipSubmitResp.class);
        TYPES.put(CbipContentMms.CMD_ID, CbipContentMms.class);
        TYPES.put(CbipContentMmsResp.CMD_ID, CbipContentMmsResp.class);
        TYPES.put(CbipSubmitMms.CMD_ID, CbipSubmitMms.class);
        TYPES.put(CbipReport.CMD_ID, CbipReport.class);
        TYPES.put(CbipReportResp.CMD_ID, CbipReportResp.class);
        TYPES.put(CbipDeliver.CMD_ID, CbipDeliver.class);
        TYPES.put(CbipDeliverResp.CMD_ID, CbipDeliverResp.class);
    }

    @Override
    public MessageDecoderResult decodable(IoSession session, IoBuffer in) {
        // Eight bytes cover the length and command ID fields that this check reads.
        if (in.remaining() < 8) {
            return NEED_DATA;
        }
        // The absolute getInt leaves the position unchanged, so decode still starts at the frame's
        // first byte.
        return TYPES.containsKey(in.getInt(in.position() + 4)) ? OK : NOT_OK;
    }

    @Override
    public MessageDecoderResult decode(IoSession session, IoBuffer in, ProtocolDecoderOutput out)
            throws Exception {
        int length = in.getInt(in.position());
        // The length counts the whole frame, header included. For example, a 40-byte frame with 30
        // bytes buffered waits for more.
        if (in.remaining() < length) {
            return NEED_DATA;
        }
        int end = in.position() + length;
        // Skips the length field already read by the absolute get.
        in.getInt();
        // newInstance needs an accessible no-argument constructor on each listed class.
        Standard_Head message = TYPES.get(in.getInt()).newInstance();
        // Read as unsigned, so IDs above 2^31-1 stay positive in the long.
        message.setSequenceId(in.getUnsignedInt());
        message.setCommandStatus(in.getInt());
        message.readBody(in);
        // Jumping to the end skips any bytes readBody left unread, so the next frame starts
        // aligned.
        in.position(end);
        out.write(message);
        return OK;
    }
}
