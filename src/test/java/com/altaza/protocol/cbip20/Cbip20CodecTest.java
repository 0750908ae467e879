/*
 * Checks that the CBIP 2.0 codec round-trips its messages, wired into MINA's
 * DemuxingProtocolCodecFactory from the decoder list and encoder map that CodecFactory returns.
 * fill gives every wire field of a message a recognisable value by reflection. encode writes the
 * message into the session's encoder queue, and decode puts the decoded messages into its decoder
 * queue; assertSameFields then compares the results field by field. Both tests poll these shared
 * queues in first-in, first-out order, so the results line up with the encode order.
 */
package com.altaza.protocol.cbip20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.altaza.javaapi.util.CodecFactory;
import com.altaza.protocol.IDataPackage;
import com.altaza.protocol.common.Standard_Head;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.DefaultTransportMetadata;
import org.apache.mina.core.session.IoSessionConfig;
import org.apache.mina.filter.codec.ProtocolCodecSession;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;
import org.apache.mina.filter.codec.demux.MessageDecoder;
import org.apache.mina.filter.codec.demux.MessageEncoder;
import org.junit.Before;
import org.junit.Test;

/**
 * The CBIP 2.0 codec, as CodecFactory hands it to MINA's demuxing codec.
 */
public class Cbip20CodecTest {
    /**
     * MINA's ProtocolCodecSession is an in-memory session: encoder and decoder output goes into
     * queues on it instead of onto a network.
     */
    private final ProtocolCodecSession session = new ProtocolCodecSession();
    private ProtocolEncoder encoder;
    private ProtocolDecoder decoder;

    /**
     * JUnit runs this before each test on a new test instance, so each test starts with an empty
     * session and a fresh codec.
     */
    @Before
    public void setUp() throws Exception {
        // Fragmenting, like TCP: the decoder keeps a partial frame for the next read.
        session.setTransportMetadata(new DefaultTransportMetadata("mina", "dummy", false, true,
                SocketAddress.class, IoSessionConfig.class, Object.class));
        DemuxingProtocolCodecFactory factory = new DemuxingProtocolCodecFactory();
        // The demuxing decoder asks each registered decoder whether it can take the incoming
        // bytes.
        for (Class<MessageDecoder> decoderClass : CodecFactory.getDecoderList("cbip20")) {
            factory.addMessageDecoder(decoderClass);
        }
        // Each message class is mapped to its own encoder, so the encoder is picked by the class
        // of the message written.
        for (Map.Entry<Class<IDataPackage>, Class<MessageEncoder<?>>> entry : CodecFactory
                .getEncoderMap("cbip20").entrySet()) {
            factory.addMessageEncoder(entry.getKey(), entry.getValue());
        }
        // Both are bound to this one session, which also holds the decoder's leftover bytes
        // between decode calls; the two-piece test relies on that.
        encoder = factory.getEncoder(session);
        decoder = factory.getDecoder(session);
    }

    @Test
    public void everyMessageComesBackWithItsFields() throws Exception {
        // This covers thirteen message types. A type that is encoded but decodes to the wrong
        // class fails in assertSameFields.
        List<Standard_Head> messages = Arrays.asList(new CbipLogin(), new CbipLoginResp(),
                new CbipActive(), new CbipActiveResp(), new CbipSubmit(), new CbipSubmitResp(),
                new CbipContentMms(), new CbipContentMmsResp(), new CbipSubmitMms(),
                new CbipReport(), new CbipReportResp(), new CbipDeliver(), new CbipDeliverResp());
        // Auto-expand lets the 13 frames exceed the starting size of 256 bytes.
        IoBuffer all = IoBuffer.allocate(256).setAutoExpand(true);
        for (Standard_Head message : messages) {
            fill(message);
            all.put(encode(message));
        }
        // flip sets the limit to the number of bytes written and the position to 0, so the decoder
        // reads exactly the concatenated frames.
        all.flip();
        // A single decode call over back-to-back frames must emit every message, not just the
        // first.
        decoder.decode(session, all, session.getDecoderOutput());

        // Checking the count first catches frames that were lost or merged before any field
        // comparison runs.
        assertEquals(messages.size(), session.getDecoderOutputQueue().size());
        for (Standard_Head message : messages) {
            assertSameFields(message, session.getDecoderOutputQueue().poll());
        }
    }

    @Test
    public void frameInTwoPiecesDecodesOnceWhole() throws Exception {
        CbipSubmit submit = new CbipSubmit();
        fill(submit);
        IoBuffer frame = encode(submit);

        // The first 10 bytes are not a whole frame, so the decoder must keep them and emit
        // nothing.
        decoder.decode(session, IoBuffer.wrap(Arrays.copyOfRange(frame.array(), 0, 10)),
                session.getDecoderOutput());
        assertTrue(session.getDecoderOutputQueue().isEmpty());
        // The remaining bytes, from 10 to the encoded length, complete the frame, which must then
        // decode exactly once.
        decoder.decode(session, IoBuffer.wrap(Arrays.copyOfRange(frame.array(), 10, frame.limit())),
                session.getDecoderOutput());
        assertSameFields(submit, session.getDecoderOutputQueue().poll());
    }

    /**
     * This assumes the encoder emits one IoBuffer per message and returns the oldest one queued.
     */
    private IoBuffer encode(Standard_Head message) throws Exception {
        encoder.encode(session, message, session.getEncoderOutput());
        return (IoBuffer) session.getEncoderOutputQueue().poll();
    }

    /** Gives each wire field of the message a value; client-only times (long) stay 0. */
    private static void fill(Standard_Head message) throws Exception {
        // The loop below stops before Standard_Head and never touches its fields, so the command
        // status is set here; the other head fields keep their defaults.
        message.setCommandStatus(7);
        for (Class<?> type = message.getClass(); type != Standard_Head.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                field.setAccessible(true);
                if (field.getType() == String.class) {
                    // Each string is its field name plus non-ASCII characters, so swapped fields
                    // are detected and multibyte text must survive encoding.
                    field.set(message, field.getName() + " 值");
                } else if (field.getType() == byte.class) {
                    field.set(message, (byte) 2);
                } else if (field.getType() == int.class && !Modifier.isStatic(field.getModifiers())) {
                    field.set(message, -4);
                } else if (field.getType() == byte[].class) {
                    // The byte array includes 0 and -1, so zero bytes and bytes with the high bit
                    // set must both survive.
                    field.set(message, new byte[] { 1, 0, -1 });
                }
            }
        }
    }

    /**
     * The class is compared first. The loop then walks every class up to Object, including
     * Standard_Head, and deepEquals compares arrays by content; a failure names the differing
     * field as Type.field.
     */
    private static void assertSameFields(Object expected, Object actual) throws Exception {
        assertEquals(expected.getClass(), actual.getClass());
        for (Class<?> type = expected.getClass(); type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                field.setAccessible(true);
                assertTrue(type.getSimpleName() + "." + field.getName(),
                        Objects.deepEquals(field.get(expected), field.get(actual)));
            }
        }
    }
}
