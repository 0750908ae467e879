package com.altaza.javaapi.module.kpi;

/**
 * @desc 接口
 *
 */
public interface IStatistics {
    /**
     * 获取 SMS Submit 的数量
     *
     * @return
     */
    int GetSubmitSMSCount();

    /**
     * 获取 MMS Submit 的数量
     *
     * @return
     */
    int GetSubmitMMSCount();


    /**
     * 获取 SMS Resp 的数量
     *
     * @return
     */
    int GetRespSMSCount();

    /**
     * 获取 MMS Resp 的数量
     *
     * @return
     */
    int GetRespMMSCount();


    /**
     * SMS Report的数量
     *
     * @return
     */
    int GetReportSMSCount();

    /**
     * MMS Report的数量
     *
     * @return
     */
    int GetReportMMSCount();

    /**
     * MMS Resourse的数量
     *
     * @return
     */
    int GetResourseCount();

    /**
     * 获取 MMS Deliver的数量，下行透传的数量
     *
     * @return
     */
    int GetDeliverCount();
}
