/*
 * Process-wide singleton registry of connected SendControllers. Each controller registers itself
 * in init, and one registered while no connected MMS sender exists is tagged SEND_TYPE_MMS and
 * returned by getMMSSender. getActiveSendCoroller walks controllers in registration order, drops
 * disconnected ones, and returns the first with window room, or null. All methods synchronize on
 * the manager.
 */
package com.altaza.javaapi.task;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * sendcontroll管理器
 */
public class SendManager {

	private static final Logger logger = LoggerFactory.getLogger(SendManager.class);
	
	/**
	 * LinkedHashSet keeps registration order, so earlier controllers are preferred.
	 */
	private final Set<SendController> sendSet = new LinkedHashSet<SendController>();
	private static final SendManager sendManager=new SendManager();
	private SendController MMSSender;
	
	private SendManager() {
	}
	public static SendManager getInstance(){
		return sendManager;
	}
	/**
	 * 获取可用的sendController
	 * @return
	 */
	public synchronized SendController getActiveSendCoroller(){
		SendController sendController = null;
		Iterator<SendController> iterator = sendSet.iterator();
		while (iterator.hasNext()) {
			SendController temp = iterator.next();
			if(!temp.isContented()){
				iterator.remove();
				// Clearing the MMS sender here lets the next registration take that role.
				if ("SEND_TYPE_MMS".equals(temp.getType())) {
					logger.warn("彩信发送连接异常");
					MMSSender=null;					
				}
				logger.warn("移除异常的连接{},剩余有效发送器数量为:{}",temp.getSessionStr(),sendSet.size());
				continue;
			}
			if(temp.isReadyToSend()){
				sendController=temp;
				break;
			}
		}
		return sendController;
	}
	
	/**
	 * 客户端登陆，注册sendController
	 * @param sendController
	 */
	public synchronized void registerSendController(SendController sendController) {
		sendSet.add(sendController);
		logger.debug("注册sendController,当前可用数量为:{}", sendSet.size());
		// Calling getMMSSender first discards a disconnected MMS sender so this controller can
		// replace it.
		if (getMMSSender() == null) {
			MMSSender = sendController;
			logger.debug("注册彩信发送器");
			sendController.setType("SEND_TYPE_MMS");
		}else{
			logger.debug("注册短信发送器{}",sendController.getSessionStr());
		}
	}


	/**
	 * 获取彩信发送器
	 * @return
	 */
	public synchronized SendController getMMSSender() {
		// Dropped here too, since getActiveSendCoroller() stops at the first ready controller.
		if (MMSSender != null && !MMSSender.isContented()) {
			sendSet.remove(MMSSender);
			MMSSender = null;
		}
		return MMSSender;
	}


	
}
