/*
 * Maps a protocol name to the codec classes used by MINA's demuxing codec. Only "cbip20" is
 * recognised. Any other name, null included, makes both methods return null, so the caller must
 * check for null before building a codec.
 */
package com.altaza.javaapi.util;

import com.altaza.protocol.IDataPackage;
import com.altaza.protocol.cbip20.Cbip20Decoder;
import com.altaza.protocol.cbip20.Cbip20Encoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.mina.filter.codec.demux.MessageDecoder;
import org.apache.mina.filter.codec.demux.MessageEncoder;

/**
 * 按协议名给出编解码器类；未知协议返回 null
 */
public class CodecFactory {

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static List<Class<MessageDecoder>> getDecoderList(String protocol) {
        // The constant comes first, so a null protocol returns null rather than throwing.
        if (!"cbip20".equals(protocol)) {
            return null;
        }
        List<Class<MessageDecoder>> list = new ArrayList<Class<MessageDecoder>>();
        // The raw cast lets the concrete decoder class fit the list's declared element type.
        list.add((Class) Cbip20Decoder.class);
        return list;
    }

    /**
     * One encoder serves every message, since the demuxing encoder looks a message's class up
     * along its superclasses and interfaces.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static HashMap<Class<IDataPackage>, Class<MessageEncoder<?>>> getEncoderMap(String protocol) {
        if (!"cbip20".equals(protocol)) {
            return null;
        }
        HashMap<Class<IDataPackage>, Class<MessageEncoder<?>>> map =
                new HashMap<Class<IDataPackage>, Class<MessageEncoder<?>>>();
        // Keyed on IDataPackage, the interface every protocol message implements.
        map.put(IDataPackage.class, (Class) Cbip20Encoder.class);
        return map;
    }
}
