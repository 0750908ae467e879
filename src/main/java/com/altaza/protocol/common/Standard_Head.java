package com.altaza.protocol.common;

import com.altaza.protocol.IDataPackage;

import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * 消息头：Total_Length、Command_Id、Sequence_Id、Command_Status，各4字节。
 * A new message takes the next number of one counter shared by all messages; a response or a
 * decoded message overwrites it with setSequenceId.
 */
public abstract class Standard_Head implements IDataPackage {
    public static final int HEAD_LENGTH = 16;

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private static final AtomicLong SEQUENCE = new AtomicLong();

    private final int cmdId;

    private long sequenceId = SEQUENCE.incrementAndGet() & 0xFFFFFFFFL;

    private int commandStatus;

    protected Standard_Head(int cmdId) {
        this.cmdId = cmdId;
    }

    public int getCmdId() {
        return cmdId;
    }

    public long getSequenceId() {
        return sequenceId;
    }

    public void setSequenceId(long sequenceId) {
        this.sequenceId = sequenceId;
    }

    public int getCommandStatus() {
        return commandStatus;
    }

    public void setCommandStatus(int commandStatus) {
        this.commandStatus = commandStatus;
    }

    /**
     * 写消息体，无消息体的消息不覆盖
     */
    public void writeBody(IoBuffer out) throws CharacterCodingException {
    }

    /**
     * 读消息体，无消息体的消息不覆盖
     */
    public void readBody(IoBuffer in) throws CharacterCodingException {
    }

    /** A string on the wire: a 2-byte length and that many UTF-8 bytes. */
    protected static void putString(IoBuffer out, String value) throws CharacterCodingException {
        out.putPrefixedString(value == null ? "" : value, 2, UTF8.newEncoder());
    }

    protected static String getString(IoBuffer in) throws CharacterCodingException {
        return in.getPrefixedString(2, UTF8.newDecoder());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[seq=" + sequenceId + ", status=" + commandStatus + "]";
    }
}
