/*
 * Source that a send thread polls for submits; null means none.
 */
package com.altaza.javaapi;

/**
 * 被动发送的消息来源，由调用方实现。每个连接的发送线程轮询它，返回 null 表示暂无消息
 */
public interface IPassiveSubmitSender {
    Object getSubmit() throws Exception;
}
