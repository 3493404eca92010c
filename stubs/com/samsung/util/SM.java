/*
 * Plain stand-in for Samsung's SMS message (a device feature): holds what would be sent.
 */
package com.samsung.util;

public class SM {
   private String data;
   private String destAddress;

   public void setData(String data) {
      this.data = data;
   }

   public void setDestAddress(String destAddress) {
      this.destAddress = destAddress;
   }

   public String getData() {
      return data;
   }

   public String getDestAddress() {
      return destAddress;
   }
}
