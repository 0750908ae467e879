package com.altaza.protocol;

/**
 * 协议消息：所有CBIP消息的共同类型
 */
public interface IDataPackage {
}
