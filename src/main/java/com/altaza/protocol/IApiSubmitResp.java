package com.altaza.protocol;

/**
 * 提交响应：短信/彩信提交响应和彩信资源上传响应
 */
public interface IApiSubmitResp extends IDataPackage {
}
