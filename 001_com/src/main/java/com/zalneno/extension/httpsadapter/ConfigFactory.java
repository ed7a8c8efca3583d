/*
 * Builds the configuration template for the HTTPS adapter extension: metadata plus one typed
 * property per setting, keyed by the HttpsAdapterSwiftlet key constants. Every property except the
 * adapter name needs a reboot to take effect.
 */
package com.zalneno.extension.httpsadapter;

import com.zalneno.mgmt.Configuration;
import com.zalneno.mgmt.MetaData;
import com.zalneno.mgmt.Property;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ConfigFactory {

	private static Log trace = LogFactory.getLog("trace");

	/**
	 * 适配器配置信息生成
	 * 
	 * @return 配置信息
	 */
	public static Configuration createTemplate() {
		Configuration configtemplate = null;
		try {
			MetaData metadata = new MetaData("HttpsAdapter 插件", "示例软件厂商", "2.0.0", "HttpsAdapter 插件");
			configtemplate = new Configuration(metadata);
			configtemplate.setExtension(true);

			// The name property has no default and no reboot flag.
			Property property = new Property("adaptername");
			property.setType(java.lang.String.class);
			property.setDisplayName("名称");
			property.setDescription("适配器名称");
			configtemplate.addProperty(property.getName(), property);

			property = new Property(HttpsAdapterSwiftlet.KEY_REQ_QUEUE);
			property.setType(java.lang.String.class);
			property.setDisplayName("请求队列");
			property.setDescription("请求队列的名称");
			property.setRebootRequired(true);
			configtemplate.addProperty(property.getName(), property);

			property = new Property(HttpsAdapterSwiftlet.KEY_RESP_QUEUE);
			property.setType(java.lang.String.class);
			property.setDisplayName("默认响应队列");
			property.setDescription("默认响应队列的名称");
			property.setRebootRequired(true);
			configtemplate.addProperty(property.getName(), property);

			property = new Property(HttpsAdapterSwiftlet.KEY_ERR_QUEUE);
			property.setType(java.lang.String.class);
			property.setDisplayName("错误队列");
			property.setDescription("错误队列的名称");
			property.setRebootRequired(true);
			configtemplate.addProperty(property.getName(), property);

			property = new Property(HttpsAdapterSwiftlet.KEY_CLASS);
			property.setType(java.lang.String.class);
			property.setDisplayName("适配器类");
			property.setDescription("适配器类");
			property.setRebootRequired(true);
			configtemplate.addProperty(property.getName(), property);

			property = new Property(HttpsAdapterSwiftlet.KEY_TIMEOUT);
			property.setType(java.lang.Long.class);
			property.setDisplayName("发送请求超时");
			property.setDescription("发送请求的超时时间");
			// Default request timeout of 30000.
			property.setDefaultValue(new Long(30000L));
			property.setRebootRequired(true);
			configtemplate.addProperty(property.getName(), property);

			property = new Property(HttpsAdapterSwiftlet.KEY_SIGNMESSAGE);
			property.setType(java.lang.Long.class);
			property.setDisplayName("签名方式");
			property.setDescription("外联平台签名方式");
			// HttpsAdapterSwiftlet reads this value back with toString into its static signMassage
			// field.
			property.setDefaultValue(new Integer(1));
			property.setRebootRequired(true);
			configtemplate.addProperty(property.getName(), property);

			property = new Property(HttpsAdapterSwiftlet.KEY_THREAD_COUNT);
			property.setType(java.lang.Integer.class);
			property.setDisplayName("适配器并发数");
			property.setDescription("适配器最大并发数");
			// Concurrency is limited to 1 through 100, with a default of 3.
			property.setMinValue(new Integer(1));
			property.setMaxValue(new Integer(100));
			property.setDefaultValue(new Integer(3));
			property.setRebootRequired(true);
			configtemplate.addProperty(property.getName(), property);

			property = new Property(HttpsAdapterSwiftlet.KEY_RETRY);
			property.setType(java.lang.Long.class);
			property.setDisplayName("重连间隔");
			property.setDescription("定时重连的时间间隔");
			// Default of 60000; HttpsAdapterSwiftlet passes this value to the bridge as its retry
			// interval.
			property.setDefaultValue(new Long(60 * 1000L));
			property.setRebootRequired(true);
			configtemplate.addProperty(property.getName(), property);

		} catch (Exception e) {
			// Errors are logged, not thrown. The result is null if the template itself failed to
			// build, otherwise a template holding the properties added so far.
			e.printStackTrace();
			trace.error("网银适配器装置属性时，发生异常：", e);
		}

		return configtemplate;
	}
}
