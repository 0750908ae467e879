package com.altaza.protocol;

/**
 * 提交消息：经滑动窗口发送的短信和彩信
 */
public interface IApiSubmit extends IDataPackage {
}
