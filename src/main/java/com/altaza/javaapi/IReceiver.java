/*
 * Callback that takes one decoded gateway message of type T per call.
 */
package com.altaza.javaapi;

/**
 * 网关下发消息（状态报告、上行消息）的接收器，由调用方实现
 */
public interface IReceiver<T> {
    void receive(T message);
}
