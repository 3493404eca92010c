package com.dralatec.pub;

import static org.junit.Assert.assertEquals;

import com.samsung.util.SM;
import com.samsung.util.SMS;

import org.junit.Test;

/** SmsSender hands its message to the phone's SMS and marks its slot sent (1). */
public class SmsSenderTest {
   @Test
   public void aTextMessageIsHandedToTheSmsAndMarkedSent() {
      StageView sender = new StageView();
      SmsSender.destAddress = "10086";
      sender.content = "hello";
      sender.run();
      SM sent = (SM) SMS.sent.lastElement();
      assertEquals("10086", sent.getDestAddress());
      assertEquals("hello", sent.getData());
      assertEquals(1, SmsSender.sendStatus[0]);
   }
}
