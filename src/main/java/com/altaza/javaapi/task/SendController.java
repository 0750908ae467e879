/*
 * Manages one network session's outbound submits. init reads the window size, timeouts and resend
 * flag from session attributes and registers with SendManager; start launches a thread that pulls
 * submits from the passive sender and a thread that sweeps expired entries. Each submit sent
 * through trySend sits in a bounded window keyed by sequence id until onReply removes it and
 * toolReceive hands the submit and its response to the response receiver. Entries older than
 * clearTimeOut are either resent or reported with status -20, and clear reports everything still
 * in the window the same way before closing the session. synSendSubmit blocks on a lock until
 * onReplyContentMms delivers the matching response or the wait times out.
 */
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
 * 发送控制器
 */
public class SendController {

	private static final Logger logger = LoggerFactory.getLogger(SendController.class);
	private static final Logger smslog = LoggerFactory.getLogger("LOG_SAVE_SMS");
	private static final Logger mmslog = LoggerFactory.getLogger("LOG_SAVE_MMS");
	/**
	 * Read from the session in init; when true the cleaner thread resends timed-out submits
	 * instead of reporting them as failed.
	 */
	protected boolean reSend = false;
	/**
	 * Set false when the send loop ends or is interrupted; the thread loops themselves test the
	 * session's connection, not this flag.
	 */
	private boolean running = true;
	private IoSession session;
	private String sessionStr;
	
	private IRespReceiver respReceiver;
	private IPassiveSubmitSender passiveSubmitSender;
	private Thread clearThread;

	/**
	 * Holds in-flight submits by sequence id; it is null until init, so isReadyToSend and trySend
	 * need init to have run first.
	 */
	private BoundedConcurrentMapExtend<Long, MsgWrapper> controlWindow = null;
	private int controlWindowSize = 16;// 控制窗口大小
	/**
	 * Milliseconds a window entry may wait for a response before the cleaner removes it;
	 * overwritten by init.
	 */
	private long clearTimeOut = 60000;// 缺省的清理时间
	private long clearSleepTime = 60000;// 缺省的清理的间隔时间

	/**
	 * Pairs the blocking wait in synSendSubmit with the notify in onReplyContentMms.
	 */
	private final Object syncSendLock = new Object();
	/**
	 * Sequence id the synchronous call is waiting for, 0 when none is pending.
	 */
	private Long syncSequenceId = Long.valueOf(0);

	/**
	 * Response stored by onReplyContentMms for the waiting synchronous call; reset to null before
	 * each synchronous send.
	 */
	private IApiSubmitResp response;

	private String type;

	private Long id;

	{
		// Instance initializer gives each controller an id from MsgConstant, used in thread names
		// and logs.
		id = MsgConstant.getUniqueId();
	}

	public void setPassiveSubmitSender(IPassiveSubmitSender passiveSubmitSender) {
		this.passiveSubmitSender = passiveSubmitSender;
	}

	public void setRespReceiver(IRespReceiver respReceiver) {
		this.respReceiver = respReceiver;
	}

	public void init(IoSession session) {
		this.session = session;

		// The casts unbox session attributes, so init throws if Key_WindowSize, clearTimeOut,
		// clearSleepTime or reSend is missing.
		controlWindowSize = (Integer) session.getAttribute("Key_WindowSize");
		clearTimeOut = (Long) session.getAttribute("clearTimeOut");
		clearSleepTime = (Long) session.getAttribute("clearSleepTime");

		// 定义控制窗口
		controlWindow = new BoundedConcurrentMapExtend<Long, MsgWrapper>(controlWindowSize);

		sessionStr = "@" + session.getRemoteAddress() + "-" + session.getLocalAddress();

		if (logger.isInfoEnabled()) {
			logger.info("初始化:{}", sessionStr);
		}

		running = true;
		reSend = (Boolean) session.getAttribute("reSend");

		// Registration comes last so the manager only sees a controller whose window exists.
		SendManager.getInstance().registerSendController(this);

	}

	/**
	 * 判断连接状态
	 * 
	 * @return
	 */
	public boolean isContented() {
		return session != null && session.isConnected();
	}

	/**
	 * 滑动窗口是否可发送
	 * 
	 * @return
	 */
	public boolean isReadyToSend() {
		// True while the window holds fewer entries than its bound; SendManager uses this to pick
		// a controller.
		return controlWindow.canAddEntity();
	}

	/**
	 * 回执信息处理
	 * 
	 * @param iResp
	 */
	public void onReply(IApiSubmitResp iResp) {

		if (iResp instanceof CbipSubmitResp) {
			CbipSubmitResp resp = (CbipSubmitResp) iResp;
			resp.setClientReceiveTime(System.currentTimeMillis());

			// Removing by sequence id frees a window slot; an unknown or already-expired id yields
			// null, and the receiver is still called with a null submit.
			MsgWrapper mw = controlWindow.remove(resp.getSequenceId());

			IApiSubmit submit = null;
			if (mw != null) {
				submit = mw.obj;
			} else {
				if (logger.isWarnEnabled()) {
					logger.warn("submit: null, response: {}", resp);
				}
			}
			toolReceive(submit, resp);
		}
	}

	/**
	 * 回执信息处理
	 * 
	 * @param iResp
	 */
	public void onReplyContentMms(IApiSubmitResp iResp) {

		if (iResp instanceof CbipContentMmsResp) {
			CbipContentMmsResp resp = (CbipContentMmsResp) iResp;
			// Only the response whose sequence id matches the pending synchronous call is stored
			// and wakes it; others are ignored.
			if (resp.getSequenceId() == syncSequenceId) {
				response = resp;
				try {
					synchronized (syncSendLock) {
						syncSendLock.notify();
					}
				} catch (Exception e) {
					if (logger.isErrorEnabled()) {
						logger.error(e.getMessage(), e);
					}
				}
			}
		}

	}

	/**
	 * 启动发送线程
	 */
	public void start() {
		// Without a passive sender only the cleaner thread runs, and submits reach the window only
		// through direct trySend calls.
		if (null != passiveSubmitSender) {
			Thread worker = new AsyncSendThread();
			if (logger.isInfoEnabled()) {
				logger.info("启动发送线程 {}: {}", worker.getName(), sessionStr);
			}
			worker.setName("被动发送线程:" + getId());
			worker.start();
		}
		clearThread = new WindowCleanThread();
		if (logger.isInfoEnabled()) {
			logger.info("启动滑动窗口清理线程 {}: {}", clearThread.getName(), sessionStr);
		}
		clearThread.setName("滑动窗口清理线程:" + getId());
		clearThread.start();
	}

	/**
	 * 同步发送消息实体
	 * 
	 * @param submit
	 * @return
	 * @throws Exception
	 */
	public synchronized CbipContentMmsResp synSendSubmit(CbipContentMms submit, long respTimeOut) throws Exception {
		if (submit == null) {
			// A null submit yields a status -4 response with no sequence id.
			return createFailResponse(submit, -4);
		}
		// Recorded before writing so a fast reply can already be matched.
		syncSequenceId = submit.getSequenceId();
		response = null;

		boolean sendFlag = false;
		int sendTime = 0;
		// Writes up to MsgConstant.maxSendTime times, waiting for each write to complete and
		// stopping at the first success; the wait for a reply follows even if every write failed.
		while (!sendFlag && sendTime++ < MsgConstant.maxSendTime) {
			WriteFuture wf = session.write(submit);
			wf.awaitUninterruptibly();
			sendFlag = wf.isWritten();
		}

		// 同步等待
		synchronized (syncSendLock) {
			// Waits up to respTimeOut ms; the result depends on whether response was set, so a
			// reply that arrived before the wait began is still returned once the wait ends.
			syncSendLock.wait(respTimeOut);
		}
		// Reset so later replies no longer match this call.
		syncSequenceId = 0L;

		if (logger.isInfoEnabled() && response != null) {
			logger.info("收彩信资源返回response，资源ID：{}", ((CbipContentMmsResp) response).getSysResourceID());
		}
		// 超时的话，就返回失败状态的回执
		if (response == null) {
			// No reply in time gives a status -7 response carrying the submit's sequence id.
			return createFailResponse(submit, -7);
		}
		return (CbipContentMmsResp) response;
	}

	/**
	 * 创建指定状态回执
	 * 
	 * @param submit
	 * @param stat
	 * @return
	 */
	private CbipContentMmsResp createFailResponse(CbipContentMms submit, int stat) {
		CbipContentMmsResp response = new CbipContentMmsResp();
		if (submit != null) {
			response.setSequenceId(submit.getSequenceId());
		}
		// Command status stays 0; the failure code is carried only in status.
		response.setCommandStatus(0);
		response.setStatus(stat);
		return response;
	}

	/**
	 * 请求发送对象
	 * 
	 * @param obj
	 * @throws InterruptedException
	 */
	public void trySend(IApiSubmit obj, boolean isJoin) throws InterruptedException {
		if (logger.isInfoEnabled()) {
			logger.info("send by id:" + getId());
		}

		if (!(obj instanceof Standard_Head)) {
			if (logger.isWarnEnabled()) {
				logger.warn("消息对象未继承Standard_Head，忽略处理");
			}
			return;
		}

		Standard_Head head = (Standard_Head) obj;
		// The entry is added before writing so a quick response can find and remove it.
		controlWindow.put(head.getSequenceId(), new MsgWrapper(obj));

		boolean sendFlag = false;
		int sendTime = 0;
		// With isJoin each attempt waits for the write result and retries on failure up to
		// maxSendTime; without it the first write counts as sent without waiting.
		while (!sendFlag && sendTime++ < MsgConstant.maxSendTime) {
			WriteFuture wf = session.write(obj);
			if (isJoin) {
				wf.awaitUninterruptibly();
				sendFlag = wf.isWritten();
				if (!sendFlag) {
					Throwable exception = wf.getException();
					exception.printStackTrace();
					logger.warn("发送失败:{}", exception.getMessage());
				}
			} else {
				sendFlag = true;
			}
			logger.debug("进行第{}次发送，结果为:{}", sendTime, sendFlag);
		}

		// Restamps the entry after the write attempts so the timeout counts from then; the entry
		// may already be gone if a reply came first.
		MsgWrapper msgWrapper = controlWindow.get(head.getSequenceId());
		if (msgWrapper != null) {
			msgWrapper.tick = System.currentTimeMillis();
		}

	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * 被动发送线程
	 */
	private class AsyncSendThread extends Thread {

		public void run() {

			// Loops while the session is connected, taking one submit per pass; on exit clear
			// reports what is left in the window and closes the session.
			while (session.isConnected()) {

				if (logger.isDebugEnabled()) {
					logger.debug("get submit begin");
				}
				Object obj = getSubmit();

				if (logger.isDebugEnabled()) {
					logger.debug("get submit end");
				}

				if (obj != null) {
					if (obj instanceof IApiSubmit) {
						if (logger.isDebugEnabled()) {
							logger.debug("session write begin");
						}

						try {
							trySend((IApiSubmit) obj, true);
						} catch (InterruptedException e) {

							if (logger.isErrorEnabled()) {
								logger.error("SendController发送对象异常", e);
							}
							running = false;
						}

						if (logger.isDebugEnabled()) {
							logger.debug("session write end");
						}

					} else {
						if (logger.isErrorEnabled()) {
							logger.error("SendController find out a error obj:{}", obj);
						}

					}
				} else {// 从队列中取不到消息时，等待一定的时间
					// An empty queue pauses the loop for one second.
					doSleep(1000);
				}

				if (!isContented()) {

					if (logger.isInfoEnabled()) {
						logger.info("连接断开 退出发送的循环");
					}
					running = false;
				}
			}

			clear();
		}

		private Object getSubmit() {

			Object obj = null;
			try {
				// Any exception from the passive sender is logged and treated as no message, after
				// a one-second pause.
				obj = passiveSubmitSender.getSubmit();
			} catch (Exception e) {
				if (logger.isWarnEnabled()) {
					logger.warn("取消息出错", e);
				}
				obj = null;
				// 取消息出错时，休眠
				doSleep(1000);
			}

			return obj;

		}
	}

	/**
	 * 清理线程
	 */
	private class WindowCleanThread extends Thread {

		public void run() {
			while (session.isConnected()) {
				try {

					// Returns the expired entries already removed from the window.
					Map<Long, MsgWrapper> resendList = checkOverTime();

					if (resendList != null) {
						Iterator<Map.Entry<Long, MsgWrapper>> iter = resendList.entrySet().iterator();
						while (iter.hasNext()) {
							Map.Entry<Long, MsgWrapper> entry = iter.next();

							MsgWrapper msg = entry.getValue();
							IApiSubmit obj = msg.obj;

							// With reSend the submit is put back into the window and written
							// again; otherwise the receiver gets a synthesized response with
							// status -20.
							if (reSend) {
								trySend(obj, true);
								continue;
							} else {
								if (logger.isWarnEnabled()) {
									logger.warn("response: null, submit: {}", obj);
								}

								CbipSubmitResp timeout = new CbipSubmitResp();
								timeout.setStatus(-20);
								toolReceive(obj, timeout);
							}

						}
					}
					// 清理掉resendList
					resendList.clear();

					// Sweeps every clearSleepTime ms; clear interrupts this sleep, and the loop
					// exits once the session is closed.
					Thread.sleep(clearSleepTime);

				} catch (InterruptedException e) {
					logger.warn("滑动窗口清理线程被唤醒,连接状态为:{}", session.isConnected());
				} catch (Throwable e) {
					if (logger.isErrorEnabled()) {
						logger.error(e.getMessage(), e);
					}
				}
			}

			// 如果连接断开，打印日志
			Set<Long> keySet = controlWindow.getMap().keySet();
			if (logger.isErrorEnabled()) {
				logger.error("SendController被关闭, 滑动窗口丢失数据个数：" + keySet.size());
			}

		}

		/**
		 * 检查是否超时，如果超时，加入到resend队列
		 */
		private ConcurrentHashMap<Long, MsgWrapper> checkOverTime() {

			ConcurrentHashMap<Long, MsgWrapper> ret = new ConcurrentHashMap<Long, MsgWrapper>();

			Iterator<Long> iter = controlWindow.getMap().keySet().iterator();

			while (iter.hasNext()) {
				Long key = iter.next();
				MsgWrapper mw = controlWindow.get(key);

				if (mw != null) {
					long currentTimeMillis = System.currentTimeMillis();
					// Example: with clearTimeOut 60000, an entry stamped at 1000 expires at the
					// first check after 61000.
					if (currentTimeMillis - mw.tick > clearTimeOut) {
						// The remove result decides ownership: if onReply took the entry between
						// get and remove, null comes back and it is not reported twice.
						MsgWrapper wrapp = controlWindow.remove(key);

						if (wrapp != null) {
							if (logger.isErrorEnabled()) {
								logger.error("清理submit：{},时间差：{}", mw.obj, (currentTimeMillis - mw.tick));
							}

							ret.put(key, wrapp);
						}

					}
				}
			}

			return ret;
		}

	}

	/**
	 * Counts the response and submit in the SMS or MMS performance stats, logs the submit's data
	 * string, then passes both to the receiver; any exception, including one from a null receiver,
	 * is logged and swallowed.
	 */
	private void toolReceive(IApiSubmit submit, IApiSubmitResp response) {
		try {

			if (submit instanceof CbipSubmit) {
				Performance.addSmsResponseAl();
				Performance.addSmsSubmitAl();
				
				if (smslog.isInfoEnabled()) {
					smslog.info(((CbipSubmit) submit).toDataString());
				}

			} else if (submit instanceof CbipSubmitMms) {
				Performance.addMmsResponseAl();
				Performance.addMmsSubmitAl();
				
				if (mmslog.isInfoEnabled()) {
					mmslog.info(((CbipSubmitMms) submit).toDataString());
				}
				

			}

			this.respReceiver.receive(submit, response);
		} catch (Exception e) {
			if (logger.isErrorEnabled()) {
				logger.error(e.getMessage(), e);
			}
		}

	}

	/**
	 * 清理过程-关闭所有资源
	 */
	public synchronized void clear() {

		// Each remaining entry is removed and, for SMS or MMS submits, answered with a status -20
		// response built from the submit; other submit types are removed without a response.
		if (logger.isInfoEnabled()) {
			logger.info("连接断开，清理现场...");
		}

		// 关闭前，从map中取出所有的
		// 将现在掉的信息，发送返回信息
		Iterator<Long> iter = controlWindow.getMap().keySet().iterator();
		Set<Long> set = controlWindow.getMap().keySet();
		if (logger.isErrorEnabled()) {
			logger.error("滑动窗口清理丢失数据个数：" + set.size());
		}
		while (iter.hasNext()) {
			MsgWrapper wrapper = controlWindow.remove(iter.next());
			if (wrapper != null) {
				IApiSubmit submit = wrapper.obj;

				if (submit instanceof CbipSubmit) {
					CbipSubmit cbipSubmit = (CbipSubmit) submit;
					CbipSubmitResp response = new CbipSubmitResp(cbipSubmit);
					response.setStatus(-20);
					if (logger.isWarnEnabled()) {
						logger.warn("清理的滑动窗口里的数据:submit={},response={}", submit, response);
					}

					this.toolReceive(submit, response);
				} else if (submit instanceof CbipSubmitMms) {
					CbipSubmitResp response = new CbipSubmitResp((CbipSubmitMms) submit);
					response.setStatus(-20);
					this.toolReceive(submit, response);
				}
			}

		}

		// close(true) closes immediately; interrupting the cleaner wakes it from its sleep so it
		// sees the closed session and exits.
		session.close(true);
		clearThread.interrupt();

	}

	/**
	 * Sleep 自己
	 * 
	 * @param time
	 *            hao miao
	 */
	private void doSleep(long time) {
		try {
			Thread.sleep(time);
		} catch (Exception e) {

		}
	}

	/**
	 * 滑动窗口中的消息及其发送时间
	 */
	private class MsgWrapper {

		/**
		 * Start time for the cleaner's timeout; set at creation and refreshed by trySend after
		 * writing.
		 */
		public long tick = System.currentTimeMillis();
		public IApiSubmit obj;

		/**
		 * @param obj
		 */
		public MsgWrapper(IApiSubmit obj) {
			this.obj = obj;
			// Also stamps the submit's own client submit time for SMS and MMS submits.
			if (obj instanceof CbipSubmit) {
				((CbipSubmit) obj).setClientSubmitTime(System.currentTimeMillis());
			} else if (obj instanceof CbipSubmitMms) {
				((CbipSubmitMms) obj).setClientSubmitTime(System.currentTimeMillis());
			}
		}
	}

	/**
	 * 重写滑动窗口map,加控制方法
	 */
	private class BoundedConcurrentMapExtend<K, V> extends BoundedConcurrentMap<K, V> {

		/**
		 * Kept so canAddEntity can compare against the bound.
		 */
		private final Integer mapSize;

		public Integer getMapSize() {
			return mapSize;
		}

		/**
		 * @param bound
		 */
		public BoundedConcurrentMapExtend(int bound) {
			super(bound);
			mapSize = bound;
		}

		/**
		 * 窗口是否还能加入新的消息
		 */
		public boolean canAddEntity() {

			// Example: a bound of 16 allows adding while the size is 0 to 15; put itself is not
			// checked here.
			return super.getMap().size() < mapSize.intValue();
		}

	}

	public Long getId() {
		return id;
	}

	
	public String getSessionStr(){
		return sessionStr;
	}
}
