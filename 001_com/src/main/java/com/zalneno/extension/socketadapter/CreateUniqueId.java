/*
 * Hands out socket and message IDs from static state: each ID joins the current time in
 * milliseconds with its own running counter. Each getter is synchronized, so concurrent callers
 * never share a counter value.
 */
package com.zalneno.extension.socketadapter;

/*************************************************

 * <br>概要说明：生成SocketId
 */
public class CreateUniqueId {
  //唯一的SocketID
  private static String uniqueSocketId;
  private static long serialSocketNo = 0;
  public synchronized static String getUniqueSocketId(){
      //创建唯一的SocketID
      uniqueSocketId = ""+System.currentTimeMillis()+serialSocketNo;
      serialSocketNo++;
      return uniqueSocketId;
  }
  private static String uniqueMessageId;
  private static long serialMessageNo = 0;
   public synchronized static String getUniqueMessageId(){
    //创建唯一的MessageID
	uniqueMessageId = ""+System.currentTimeMillis()+serialMessageNo;
	serialMessageNo++;
    return uniqueMessageId;
}
}
