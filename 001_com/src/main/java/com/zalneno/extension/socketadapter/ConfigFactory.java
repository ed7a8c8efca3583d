/*
 * Builds the management configuration template for the socket adapter swiftlet. It sets metadata
 * that names the implementation class, then adds eight properties, each with a type, display text
 * and default: two queue names, the listen port, a retry interval, two monitoring-message
 * switches, the delivery mode and a log upload size. createTemplate is static and builds a new
 * Configuration on each call. Any exception is printed and logged, and whatever was built so far
 * is returned.
 */
package com.zalneno.extension.socketadapter;

import com.zalneno.mgmt.Configuration;
import com.zalneno.mgmt.MetaData;
import com.zalneno.mgmt.Property;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*************************************************

 * <br>概要说明：Swiftlet的配置属性
 */
public class ConfigFactory {
  private static Log trace = LogFactory.getLog("trace");
  public static Configuration createTemplate(){
    Configuration config = null;
    try {
      MetaData meta = new MetaData("企业端适配器","Example Corp","2.0.0","企业端适配器");
      meta.setName("socket$adapter");
      meta.setClassName("com.zalneno.extension.socketadapter.SocketAdapterSwiftletImpl");

      // Properties are added to this object, so if the MetaData or Configuration constructor
      // throws, the method returns null.
      config = new Configuration(meta);

      // socket.to.queue.name
      Property prop = new Property("socket.to.queue.name");
      prop.setType(String.class);
      prop.setDisplayName("消息发往服务端队列");
      prop.setDescription("消息发往服务端队列，格式：queuename@routername");
      prop.setDefaultValue("testqueue@router_demo");
      // Each property is keyed by its own name, and the same prop variable is reassigned for the
      // next entry once this one is added.
      config.addProperty(prop.getName(),prop);
      // socket.from.queue.name
      prop = new Property("socket.from.queue.name");
      prop.setType(String.class);
      prop.setDisplayName("消息来自服务端队列");
      prop.setDescription("消息来自服务端队列，格式：queuename@routername");
      prop.setDefaultValue("testqueue@router_demo");
      config.addProperty(prop.getName(),prop);
      
      // socket.listen.port
      prop = new Property("socket.listen.port");
      // The port is kept as a String with default "2007", so unlike the Long properties it has no
      // minimum value set.
      prop.setType(String.class);
      prop.setDisplayName("Socket侦听端口");
      prop.setDescription("Socket消息侦听端口，值为：1025~65535之间的数");
      prop.setDefaultValue("2007");
      config.addProperty(prop.getName(),prop);
  	 //server.retry.interval
	    prop = new Property("server.retry.interval");
	    prop.setType(Long.class);
	    prop.setDisplayName("适配器重连间隔（秒）");
	    prop.setDescription("适配器SocketServer重连间隔（秒）");
	    // 6 * 100 gives a default of 600 seconds and 6 * 10 gives a minimum of 60 seconds; the l
	    // suffix makes both products long.
	    prop.setDefaultValue(new Long(6 * 100l));
	    prop.setMinValue(new Long(6 * 10l));
	    config.addProperty(prop.getName(),prop); 
	  //socket.sendlog.statue
	    prop = new  Property("socket.sendlog.statue");
	    prop.setType(String.class);
	    prop.setDisplayName("发送监控中心报文开关");
	    prop.setDescription("0为发送，1为不发送。");
	    prop.setDefaultValue("0");
	    config.addProperty(prop.getName(), prop);
	    
	   // 以大文件上传方式发送监控中心报文开关
	    prop = new Property("socket.uploadlog.statue");
	    prop.setType(String.class);
	    prop.setDisplayName("以大文件上传方式发送监控中心报文开关");
	    prop.setDescription("0为普通方式，1为大文件上传的方式。");
	    prop.setDefaultValue("0");
	    config.addProperty(prop.getName(), prop);

	    // jms.delivery.mode
	    prop = new Property("jms.delivery.mode");
	    prop.setType(String.class);
	    prop.setDisplayName("消息传送模式");
	    prop.setDescription("消息传送模式，格式：nonpersistence或者persistence");
	    prop.setDefaultValue("nonpersistence");
	    config.addProperty(prop.getName(),prop);
	    
	    // log.content.size
	    prop = new Property("log.content.size");
	    prop.setType(Long.class);
	    prop.setDisplayName("上传日志大小（字节）");
	    prop.setDescription("上传日志大小（单位：字节）");
	    // 10 * 1024 gives a default of 10240 bytes, with a minimum of 1 * 1024 = 1024 bytes.
	    prop.setDefaultValue(new Long(10 * 1024l));
	    prop.setMinValue(new Long(1 * 1024l));
	    config.addProperty(prop.getName(),prop);

    }catch(Exception e){
      e.printStackTrace();
      trace.error("企业适配器装置属性时，发生异常：",e);
    }
    return config;
  }
}
