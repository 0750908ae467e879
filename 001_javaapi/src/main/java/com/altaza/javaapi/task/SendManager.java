package com.altaza.javaapi.task;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 物理连接mina对象的管理
 */
public class SendManager {
    /**
     * Insertion order is kept, so getActiveSendCoroller returns the earliest registered controller
     * with a free window slot, or null if none has one.
     */
    private final Set<SendController> sendSet = new LinkedHashSet<>();  //链接信息
    private static final SendManager sendManager = new SendManager();
    private SendController MMSSender;  //长链接 用彩信使用

    private SendManager() {
    }

    public static SendManager getInstance() {
        return sendManager;
    }

    /**
     * 获取可用的SendController
     */
    public synchronized SendController getActiveSendCoroller() {
        SendController sendController = null;
        for (Iterator<SendController> iterator = sendSet.iterator(); iterator.hasNext(); ) {
            SendController temp = iterator.next();

            if (temp.isReadyToSend()) {
                sendController = temp;
                break;
            }
        }

        return sendController;
    }

    /**
     * 注册sendController
     */
    public synchronized void registerSendController(SendController sendController) {
        sendSet.add(sendController);
        // The last registered controller typed "SEND_TYPE_MMS" becomes the MMS sender, replacing
        // any earlier one.
        if ("SEND_TYPE_MMS".equals(sendController.getType())) {  //长链接 用彩信使用
            MMSSender = sendController;
        }
    }

    public SendController getMMSSender() {
        return MMSSender;
    }


}
