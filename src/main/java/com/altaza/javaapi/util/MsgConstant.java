/*
 * Holds client settings as mutable static fields, filled once from the classpath resource
 * javaapi.properties when the class loads, and hands out per-process IDs. An IOException while
 * reading is rethrown as ExceptionInInitializerError. A parse failure in the static block also
 * stops class loading, so every numeric key must be present and well-formed.
 */
package com.altaza.javaapi.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 客户端配置：类加载时从 javaapi.properties 读入，调用方可在 start() 前改写
 */
public class MsgConstant {
    public static String serverIp;
    public static int serverPort;
    /** 连接数 */
    public static int connectNum;
    public static String clientId;
    public static String loginName;
    public static String password;
    public static byte loginVersion;
    /** 空闲时间，秒 */
    public static int IdleTime;
    /** 连接检测间隔，秒 */
    public static int reconnectTime;
    public static int inBufferSize;
    public static int outBufferSize;
    /** 滑动窗口大小 */
    public static int controlWindowsSize;
    /** 滑动窗口超时，毫秒 */
    public static long clearTimeOut;
    /** 滑动窗口清理间隔，毫秒 */
    public static long clearSleepTime;
    /** 超时后是否重发 */
    public static boolean reSend;
    public static String ecType;
    public static boolean security;
    /** 一次发送的最多写次数 */
    public static int maxSendTime;

    /**
     * Starts at 0, so the first ID handed out is 1.
     */
    private static final AtomicLong uniqueId = new AtomicLong();

    static {
        Properties p = new Properties();
        // try-with-resources closes the stream even when loading fails.
        try (InputStream in = MsgConstant.class.getResourceAsStream("/javaapi.properties")) {
            p.load(in);
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
        // A missing string key leaves its field null.
        serverIp = p.getProperty("serverIp");
        serverPort = Integer.parseInt(p.getProperty("serverPort"));
        connectNum = Integer.parseInt(p.getProperty("connectNum"));
        clientId = p.getProperty("clientId");
        loginName = p.getProperty("loginName");
        password = p.getProperty("password");
        // loginVersion must fit a signed byte, from -128 to 127.
        loginVersion = Byte.parseByte(p.getProperty("loginVersion"));
        IdleTime = Integer.parseInt(p.getProperty("IdleTime"));
        reconnectTime = Integer.parseInt(p.getProperty("reconnectTime"));
        inBufferSize = Integer.parseInt(p.getProperty("inBufferSize"));
        outBufferSize = Integer.parseInt(p.getProperty("outBufferSize"));
        controlWindowsSize = Integer.parseInt(p.getProperty("controlWindowsSize"));
        clearTimeOut = Long.parseLong(p.getProperty("clearTimeOut"));
        clearSleepTime = Long.parseLong(p.getProperty("clearSleepTime"));
        // A missing key or any text other than "true", in any letter case, gives false.
        reSend = Boolean.parseBoolean(p.getProperty("reSend"));
        ecType = p.getProperty("ecType");
        // Parsed the same way as reSend: only "true", in any case, enables it.
        security = Boolean.parseBoolean(p.getProperty("security"));
        maxSendTime = Integer.parseInt(p.getProperty("maxSendTime"));
    }

    /**
     * 进程内唯一的ID，用作 SendController 的ID
     */
    public static Long getUniqueId() {
        // incrementAndGet is atomic, so concurrent callers each get a distinct value.
        return uniqueId.incrementAndGet();
    }
}
