/*
 * Handles the server's login response for one session. A non-success status is logged and the
 * session is closed. A success marks ConnectFlag true and, unless SessionType is 2, initialises
 * and starts the session's SendController.
 */
package com.altaza.javaapi.handler.cbip20;

import com.altaza.javaapi.task.SendController;
import com.altaza.protocol.IDataPackage;
import com.altaza.protocol.LoginRespStatus;
import com.altaza.protocol.cbip20.CbipLoginResp;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.handler.demux.MessageHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 登录响应处理器
 * 
 */
public class LoginRespReceiverHandler implements MessageHandler<IDataPackage>{	
	private static final Logger logger = LoggerFactory.getLogger("CoagentLogger");
	@Override
	public void handleMessage(IoSession session, IDataPackage message)
			throws Exception {
		// The cast assumes this handler is registered only for CbipLoginResp.
		CbipLoginResp loginResp = (CbipLoginResp)message;
		// 登录状态异常,输出错误信息，关闭连接
		if (loginResp.getStatus() != LoginRespStatus.LOGIN_RIGHT.getStatusCode()) {
			if(logger.isErrorEnabled()) {
               logger.error("登录失败, cmdId:{}, cmdstate：{}", loginResp.getCmdId(), loginResp.getCommandStatus());
			}	
			// false asks MINA to flush pending writes before closing; sessionClosed then clears
			// the sender.
			session.close(false);	
		} else {
			logger.info("登录成功,返回登录响应");
			// 正确登陆，状态ConnectFlag = true
			session.setAttribute("ConnectFlag", true);
			// SessionType must be present as a Byte, otherwise the cast or unboxing throws.
			int sessionType = ((Byte) session.getAttribute("SessionType")).intValue();
	    	if(sessionType != 2){
	    		logger.debug("非上行类型连接，进行session管理注册");
	    		SendController sender = (SendController) session.getAttribute("sender");
	    		// init binds the controller to this session and must come before start.
	    		sender.init(session);
	    		sender.start();
	    	}
	    	else{
	    		logger.debug("上行类型连接，不进行注册");
	    	}
		}
	}

}
