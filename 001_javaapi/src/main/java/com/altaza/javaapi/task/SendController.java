package com.altaza.javaapi.task;

import com.altaza.javaapi.IPassiveSubmitSender;
import com.altaza.javaapi.IRespReceiver;
import com.altaza.javaapi.module.kpi.Performance;
import com.altaza.javaapi.util.MsgConstant;
import com.altaza.protocol.IApiSubmit;
import com.altaza.protocol.IApiSubmitResp;
import com.altaza.protocol.cbip20.CbipContentMms;
import com.altaza.protocol.cbip20.CbipContentMmsResp;
import com.altaza.protocol.cbip20.CbipSubmit;
import com.altaza.protocol.cbip20.CbipSubmitMms;
import com.altaza.protocol.cbip20.CbipSubmitResp;
import com.altaza.protocol.common.Standard_Head;
import com.techcenter.util.BoundedConcurrentMap;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.session.IoSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @desc 发送控制器
 *
 */
public class SendController {

    private static final Logger logger = LoggerFactory.getLogger(SendController.class);
    private static final Logger smslog = LoggerFactory.getLogger("LOG_SAVE_SMS");//短信发送记录
    private static final Logger mmslog = LoggerFactory.getLogger("LOG_SAVE_MMS");//彩信发送记录

    protected boolean reSend = false;
    private boolean running = true;
    private IoSession session;
    private String sessionStr; //@ip_port-ip2_port2
    private IRespReceiver respReceiver;
    private IPassiveSubmitSender passiveSubmitSender; //消息发送者
    private BoundedConcurrentMapExtend<Long, MsgWrapper> controlWindow = null;
    private int controlWindowSize = 16;  //滑动窗口，默认16个消息
    private long clearTimeOut = 1000 * 60;
    private long clearSleepTime = 1000 * 60;
    private final Object syncSendLock = new Object();
    private Long syncSequenceId = 0L;
    private IApiSubmitResp response;
    private String type; //操作行为：SMS or MMS
    private Long id = MsgConstant.getUniqueId();

    /**
     * 连接断开 清理滑动窗口并关闭连接
     */
    public synchronized void clear() {
        // Runs when the send loop ends. Only CbipSubmit entries are answered, each with a status 0
        // response. CbipSubmitMms entries are removed without any callback. The session is closed
        // last.
        if (logger.isInfoEnabled()) logger.info("连接断开，清理现场...");
        Iterator<Long> iter = controlWindow.getMap().keySet().iterator();
        Set<Long> set = controlWindow.getMap().keySet();
        // The size is read before removal, so it counts every entry still in the window, whatever
        // its type.
        if (logger.isErrorEnabled()) logger.error("滑动窗口清理丢失数据个数：" + set.size());
        while (iter.hasNext()) {
            MsgWrapper wrapper = (MsgWrapper) controlWindow.remove(iter.next());
            if (wrapper != null) {
                IApiSubmit submit = wrapper.obj;
                if (submit instanceof CbipSubmit) {
                    CbipSubmit cbipSubmit = (CbipSubmit) submit;
                    CbipSubmitResp response = new CbipSubmitResp(cbipSubmit);
                    response.setStatus(0);
                    if (logger.isWarnEnabled()) logger.warn("清理的滑动窗口里的数据:submit={},response={}", submit, response);
                    toolReceive(submit, response);
                } else if (submit instanceof CbipSubmitMms) {
                }
            }
        }
        session.close(true);//断开连接
    }

    /**
     * 先记录日志  再调用接收方法
     *
     * @param submit
     * @param response
     */
    private void toolReceive(IApiSubmit submit, IApiSubmitResp response) {
        // Submit and response counters are bumped together when a result reaches the receiver, not
        // when the message is written. A null submit bumps neither but is still passed on.
        // Receiver exceptions are logged and swallowed.
        try {
            if (submit instanceof CbipSubmit) {
                Performance.addSmsResponseAl();  //有RESPONSE
                Performance.addSmsSubmitAl();
                if (smslog.isInfoEnabled()) smslog.info(((CbipSubmit) submit).toDataString());
            } else if (submit instanceof CbipSubmitMms) {
                Performance.addMmsResponseAl();
                Performance.addMmsSubmitAl();
                if (mmslog.isInfoEnabled()) mmslog.info(((CbipSubmitMms) submit).toDataString());
            }

            respReceiver.receive(submit, response);
        } catch (Exception e) {
            if (logger.isErrorEnabled()) logger.error(e.getMessage(), e);
        }
    }

    /**
     * 睡眠间隔时间，单位 n毫秒
     *
     * @param time
     */
    private void doSleep(long time) {
        // An interrupt ends the sleep early and is not propagated.
        try {
            Thread.sleep(time);
        } catch (Exception e) {
        }
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setPassiveSubmitSender(IPassiveSubmitSender passiveSubmitSender) {
        this.passiveSubmitSender = passiveSubmitSender;
    }

    public void setRespReceiver(IRespReceiver respReceiver) {
        this.respReceiver = respReceiver;
    }

    /**
     * <pre>
     * 初始化创建连接对象
     * </pre>
     * @param session
     */
    public void init(IoSession session) {
        // 获得设置对象
        this.session = session;
        // These session attributes must be set with exactly these types. A missing one fails on
        // unboxing and a wrong type fails on the cast, so the field defaults are always
        // overwritten.
        controlWindowSize = (Integer) session.getAttribute("Key_WindowSize");
        clearTimeOut = (Long) session.getAttribute("clearTimeOut");
        clearSleepTime = (Long) session.getAttribute("clearSleepTime");

        // 创建
        controlWindow = new BoundedConcurrentMapExtend<Long, MsgWrapper>(controlWindowSize);

        // 启动
        sessionStr = "@" + session.getRemoteAddress() + "-" + session.getLocalAddress();
        if (logger.isInfoEnabled()) logger.info("初始化:{}", sessionStr);

        // Registration below reads getType(), so setType must be called before init for an MMS
        // controller to be recorded as the MMS sender.
        running = true;
        reSend = (Boolean) session.getAttribute("reSend");

        //添加当前对象到 SendManager 类的 sendSet 属性中
        SendManager.getInstance().registerSendController(this);
    }

    /**
     * 发送连接是否正常
     *
     * @return
     */
    private boolean isContented() {
        return session != null && session.isConnected();
    }

    /**
     * 滑动窗口是否可用
     *
     * @return
     */
    public boolean isReadyToSend() {
        // True while the window holds fewer than the configured size (default 16) of unanswered
        // messages.
        return controlWindow.canAddEntity();
    }

    /**
     * 发送实际响应内容
     *
     * @param iResp
     */
    public void onReply(IApiSubmitResp iResp) {
        if (iResp instanceof CbipSubmitResp) {
            CbipSubmitResp resp = (CbipSubmitResp) iResp;
            resp.setClientReceiveTime(System.currentTimeMillis());
            // Removing the entry frees a window slot. If the entry already timed out or was
            // cleared, the receiver gets a null submit.
            MsgWrapper mw = (MsgWrapper) controlWindow.remove(resp.getSequenceId());
            IApiSubmit submit = null;
            if (mw != null) {
                submit = mw.obj;
            } else {
                if (logger.isWarnEnabled()) logger.warn("submit: null, response: {}", resp);
            }

            toolReceive(submit, resp);
        }
    }

    public void onReplyContentMms(IApiSubmitResp iResp) {
        if (iResp instanceof CbipContentMmsResp) {
            CbipContentMmsResp resp = (CbipContentMmsResp) iResp;
            // Only the reply to the request pending in synSendSubmit is kept. Other content
            // replies are dropped.
            if (resp.getSequenceId() == syncSequenceId) {
                response = resp;
                try {
                    synchronized (syncSendLock) {
                        syncSendLock.notify();
                    }
                } catch (Exception e) {
                    if (logger.isErrorEnabled()) logger.error(e.getMessage(), e);
                }
            }
        }
    }

    /**
     * 启动发送线程与滑动窗口清理线程
     */
    public void start() {
        // The send thread needs the passive sender, so it must be set before start(). The cleanup
        // thread always starts.
        if (null != passiveSubmitSender) {
            Thread worker = new AsyncSendThread();  //异步线程发送消息
            if (logger.isInfoEnabled()) logger.info("启动发送线程 {}: {}", worker.getName(), sessionStr);
            worker.setName("被动发送线程:" + getId());
            worker.start();
        }

        Thread clearThread = new WindowCleanThread();  //清理线程
        if (logger.isInfoEnabled())
            logger.info("启动滑动窗口清理线程 {}: {}", clearThread.getName(), sessionStr);
        clearThread.setName("滑动窗口清理线程:" + getId());
        clearThread.start();
    }

    /**
     * 同步发送 彩信内容消息
     *
     * @param submit
     * @param respTimeOut
     * @return
     * @throws Exception
     */
    public synchronized CbipContentMmsResp synSendSubmit(CbipContentMms submit, long respTimeOut) throws Exception {
        //如果submit为null 返回失败 -4
        if (submit == null) {
            return createFailResponse(submit, -4);
        }

        // The method is synchronized, so only one content request per controller is pending at a
        // time.
        syncSequenceId = submit.getSequenceId();
        response = null;

        //发送submit消息
        int sendTime = 0;
        boolean sendFlag = false;
        // Tries at most MsgConstant.maxSendTime writes. Each write is awaited, and the loop stops
        // at the first successful one.
        while (!sendFlag && sendTime++ < MsgConstant.maxSendTime) { //小于发送次数才继续发，否则退出循环
            WriteFuture wf = session.write(submit);
            wf.awaitUninterruptibly(); //阻塞
            sendFlag = wf.isWritten();
        }

        // 剩余时间内等待
        synchronized (syncSendLock) {
            // Waits even if every write failed. Per Object.wait, a respTimeOut of 0 waits until
            // notified.
            syncSendLock.wait(respTimeOut);
        }
        // 返回
        syncSequenceId = 0L;

        if (logger.isInfoEnabled() && response != null)
            logger.info("收彩信资源返回response，资源ID：{}", ((CbipContentMmsResp) response).getSysResourceID());

        if (response == null) {
            // -7 covers both a failed write and no reply within respTimeOut. -4 above is for a
            // null submit.
            return createFailResponse(submit, -7);
        }

        return (CbipContentMmsResp) response;
    }

    /**
     * 创建 CbipContentMmsResp 对象 与submit对象的SequenceId赋值一致 且 commandStatus = 0
     *
     * @param submit
     * @param stat   状态码（ status）
     * @return
     */
    private CbipContentMmsResp createFailResponse(CbipContentMms submit, int stat) {
        CbipContentMmsResp response = new CbipContentMmsResp();

        if (submit != null) {
            response.setSequenceId(submit.getSequenceId());
        }
        // Command status stays 0; the failure code is carried in status. With a null submit, the
        // sequence id keeps its default.
        response.setCommandStatus(0);
        response.setStatus(stat);
        return response;
    }

    /**
     * 尝试发送，要求可靠
     *
     * @param obj
     */
    public void trySend(IApiSubmit obj, boolean isJoin) throws InterruptedException {
        if (logger.isInfoEnabled()) logger.info("send by id:" + getId());
        if (obj instanceof Standard_Head) {
            Standard_Head head = (Standard_Head) obj;
            // The entry is stored before writing, so a fast reply can find and remove it in
            // onReply.
            controlWindow.put(head.getSequenceId(), new MsgWrapper(obj));

            boolean sendFlag = false;
            int sendTime = 0;
            while (!sendFlag && sendTime++ < MsgConstant.maxSendTime) { //小于发送次数才继续发，否则退出循环
                WriteFuture wf = session.write(obj);
                // Without join, one write is issued and assumed sent, so there are no retries.
                if (isJoin) {
                    wf.awaitUninterruptibly();
                    sendFlag = wf.isWritten();
                } else {
                    sendFlag = true;
                }
            }

            // After sending, the timeout is counted from now. If a reply already removed the
            // entry, get returns null and nothing is touched.
            MsgWrapper msgWrapper = (MsgWrapper) controlWindow.get(head.getSequenceId());
            if (msgWrapper != null) {
                msgWrapper.tick = System.currentTimeMillis();
            }
        } else {
            if (logger.isWarnEnabled()) logger.warn("消息对象未继承Standard_Head，忽略处理");
        }
    }

    /**
     * <pre>
     * 异步发送线程：从提交者取得消息，传入发送  提交者->SendController->session
     * </pre>
     *
     */
    private class AsyncSendThread extends Thread {

        /**
         * <pre>
         * 执行
         * </pre>
         */
        @Override
        public void run() {
            // When the loop exits, clear() below settles the window and closes the session.
            while (session.isConnected()) {
                if (logger.isDebugEnabled()) logger.debug("get submit begin");

                Object obj = getSubmit();

                if (logger.isDebugEnabled()) logger.debug("get submit end");
                if (obj != null) {
                    if (obj instanceof IApiSubmit) {
                        if (logger.isDebugEnabled()) logger.debug("session write begin");
                        try {
                            trySend((IApiSubmit) obj, true);
                        } catch (InterruptedException e) {
                            if (logger.isErrorEnabled()) logger.error("SendController发送对象异常", e);
                            running = false;
                        }
                        if (logger.isDebugEnabled()) logger.debug("session write end");
                    } else {
                        if (logger.isErrorEnabled())
                            logger.error("SendController find out a error obj:{}", obj);
                    }
                } else {
                    // No message available: poll again after 1 s.
                    doSleep(1000);
                }

                if (!isContented()) {
                    if (logger.isInfoEnabled()) logger.info("连接断开 退出发送的循环");
                    running = false;
                }
            }
            clear();
        }

        /**
         * 获取发送消息对象
         *
         * @return
         */
        private Object getSubmit() {
            Object obj = null;
            try {
                // A failing sender counts as no message, so the run loop sleeps again, pausing
                // about 2 s in all.
                obj = passiveSubmitSender.getSubmit();
            } catch (Exception e) {
                if (logger.isWarnEnabled()) logger.warn("取消息出错", e);
                obj = null;
                doSleep(1000);
            }
            return obj;
        }
    }

    /**
     * <pre>
     * 滑动窗口清理线程
     * </pre>
     *
     */
    private class WindowCleanThread extends Thread {

        /**
         * <pre>
         * 执行
         * </pre>
         */
        @Override
        public void run() {
            // Example with clearTimeOut and clearSleepTime both 60000: an entry sent at t=0 is not
            // older than 60000 ms at the t=60000 pass. It is removed at t=120000, so a missing
            // reply is reported 60–120 s after the last send.
            while (session.isConnected()) {
                try {
                    Map<Long, MsgWrapper> resendList = checkOverTime();
                    if (resendList != null) {
                        for (Map.Entry<Long, MsgWrapper> entry : resendList.entrySet()) {
                            MsgWrapper msg = entry.getValue();
                            IApiSubmit obj = msg.obj;

                            // Resending puts the message back in the window with a fresh tick and
                            // a new client submit time.
                            if (reSend) {
                                trySend(obj, true);
                            } else {
                                if (logger.isWarnEnabled()) logger.warn("response: null, submit: {}", obj);
                                // This timeout response is not built from the submit, so its
                                // sequence id is left at the default. Status -20 marks no reply.
                                CbipSubmitResp timeout = new CbipSubmitResp();
                                timeout.setStatus(-20); //超时未返回错误
                                toolReceive(obj, timeout);
                            }
                        }
                    }

                    resendList.clear();
                    Thread.sleep(clearSleepTime);
                } catch (Throwable e) {
                    if (logger.isErrorEnabled()) logger.error(e.getMessage(), e);
                }
            }

            Set<Long> keySet = controlWindow.getMap().keySet();
            if (logger.isErrorEnabled())
                logger.error("SendController被关闭, 滑动窗口丢失数据个数：" + keySet.size());
        }

        /**
         * 检测是否 超时
         *
         * @return
         */
        private ConcurrentHashMap<Long, MsgWrapper> checkOverTime() {
            // Always returns a map, possibly empty, never null.
            ConcurrentHashMap<Long, MsgWrapper> ret = new ConcurrentHashMap<Long, MsgWrapper>();

            Iterator<Long> iter = controlWindow.getMap().keySet().iterator();
            while (iter.hasNext()) {
                Long key = iter.next();

                MsgWrapper mw = (MsgWrapper) controlWindow.get(key);
                if (mw != null) {
                    long currentTimeMillis = System.currentTimeMillis();
                    if ((currentTimeMillis - mw.tick > clearTimeOut)) {
                        // remove returns null if onReply took the entry after the get, so each
                        // entry is handled by only one side.
                        MsgWrapper wrapp = (MsgWrapper) controlWindow.remove(key);
                        if (wrapp != null) {
                            if (logger.isErrorEnabled()) logger.error("清理submit：{},时间差：{}", mw.obj, (currentTimeMillis - mw.tick));
                            ret.put(key, wrapp);
                        }
                    }
                }
            }

            return ret;
        }

    }

    /**
     * <pre>
     * 扩展
     * </pre>
     *
     */
    private class BoundedConcurrentMapExtend<K, V> extends BoundedConcurrentMap<K, V> {
        private final Integer mapSize;

        public Integer getMapSize() {
            return mapSize;
        }

        /**
         * <pre>
         * 初始化创建扩展对象
         * </pre>
         * @param bound
         */
        public BoundedConcurrentMapExtend(int bound) {
            super(bound);
            mapSize = bound;
        }

        /**
         * <pre>
         * 判断是否可添加
         * </pre>
         * @return
         */
        public boolean canAddEntity() {
            // Compares the current size with the bound given at construction.
            return super.getMap().size() < mapSize;
        }
    }

    private class MsgWrapper {
        public long tick = System.currentTimeMillis();
        public IApiSubmit obj;

        public MsgWrapper(IApiSubmit obj) {
            this.obj = obj;

            // Wrapping also stamps the client submit time on SMS and MMS submits. It is done again
            // for each new wrapper, including on resend.
            if (obj instanceof CbipSubmit) {
                ((CbipSubmit) obj).setClientSubmitTime(System.currentTimeMillis());
            } else if (obj instanceof CbipSubmitMms) {
                ((CbipSubmitMms) obj).setClientSubmitTime(System.currentTimeMillis());
            }
        }
    }

    public Long getId() {
        return id;
    }
}
