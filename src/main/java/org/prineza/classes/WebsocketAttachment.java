/*
 * Labels a websocket with a random UUID key and records when its last message was forwarded.
 */
package org.prineza.classes;

import java.util.Calendar;
import java.util.UUID;

public class WebsocketAttachment {

    public String id;
    public long sendDate;

    public WebsocketAttachment(){
        id = UUID.randomUUID().toString();
    }

    public void updateSendDate() {
        sendDate = Calendar.getInstance().getTimeInMillis();
    }
}
