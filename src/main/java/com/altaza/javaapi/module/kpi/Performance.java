/*
 * Keeps eight process-wide message counters in static AtomicIntegers. The static add methods bump
 * a counter from any thread, the instance getters read the current values, and clear resets all of
 * them to zero. Because the counters are static, every Performance instance reports the same
 * numbers. Counts reflect increments since class load or since the last clear call.
 */
package com.altaza.javaapi.module.kpi;

import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @desc 关键性能指标 简单实现接口
 *
 */
public class Performance implements IStatistics {
    private static final Logger logger = LoggerFactory.getLogger("PerformanceLogger");
    /**
     * Static, so each counter is shared by all instances and threads, and AtomicInteger lets
     * concurrent increments proceed without extra locking.
     */
    private static AtomicInteger smsSubmitAl = new AtomicInteger();
    private static AtomicInteger mmsSubmitAl = new AtomicInteger();
    private static AtomicInteger smsResponseAl = new AtomicInteger();
    private static AtomicInteger mmsResponseAl = new AtomicInteger();
    private static AtomicInteger smsReportAl = new AtomicInteger();
    private static AtomicInteger mmsReportAl = new AtomicInteger();
    private static AtomicInteger mmsResourseAl = new AtomicInteger();
    private static AtomicInteger deliverAl = new AtomicInteger();

    public static Logger getLogger() {
        return logger;
    }

    /**
     * getAndIncrement returns the value before the increment: on a fresh counter the first call
     * returns 0 and leaves 1. Past Integer.MAX_VALUE the counter wraps to Integer.MIN_VALUE.
     */
    public static int addSmsSubmitAl() {
        return smsSubmitAl.getAndIncrement();
    }

    public static int addMmsSubmitAl() {
        return mmsSubmitAl.getAndIncrement();
    }

    public static int addSmsResponseAl() {
        return smsResponseAl.getAndIncrement();
    }

    public static int addMmsResponseAl() {
        return mmsResponseAl.getAndIncrement();
    }

    public static int addSmsReportAl() {
        return smsReportAl.getAndIncrement();
    }

    public static int addMmsReportAl() {
        return mmsReportAl.getAndIncrement();
    }

    public static int addMmsResourseAl() {
        return mmsResourseAl.getAndIncrement();
    }

    public static int addDeliverAl() {
        return deliverAl.getAndIncrement();
    }

    /**
     * Counters are reset one after another rather than as a unit, so a concurrent reader may see
     * some counters zeroed and others not yet.
     */
    public static void clear() {
        if (logger.isInfoEnabled()) logger.info("计数清0");
        smsSubmitAl.set(0);
        mmsSubmitAl.set(0);
        smsResponseAl.set(0);
        mmsResponseAl.set(0);
        smsReportAl.set(0);
        mmsReportAl.set(0);
        mmsResourseAl.set(0);
        deliverAl.set(0);
    }


    /**
     * Reads the shared static counter, so the result does not depend on which instance is asked.
     */
    @Override
    public int GetSubmitSMSCount() {
        return smsSubmitAl.get();
    }

    @Override
    public int GetSubmitMMSCount() {
        return mmsSubmitAl.get();
    }

    @Override
    public int GetRespSMSCount() {
        return smsResponseAl.get();
    }

    @Override
    public int GetRespMMSCount() {
        return mmsResponseAl.get();
    }

    @Override
    public int GetReportSMSCount() {
        return smsReportAl.get();
    }

    @Override
    public int GetReportMMSCount() {
        return mmsReportAl.get();
    }

    @Override
    public int GetResourseCount() {
        return mmsResourseAl.get();
    }

    @Override
    public int GetDeliverCount() {
        return deliverAl.get();
    }


}
