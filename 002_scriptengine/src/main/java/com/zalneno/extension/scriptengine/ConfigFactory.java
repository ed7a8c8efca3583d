/*
 * Builds the management configuration template for the script engine from one shared MetaData. It
 * defines three top-level properties (script class path, script configuration directory,
 * development mode) and two entity lists. In "allScripts", each script carries a class name and a
 * nested "allProperties" list of free-form values. In "timerScripts", each entry carries a repeat
 * interval in seconds. ScriptEngineSwiftlet later reads these same property and entity names back
 * out of the live configuration.
 */
package com.zalneno.extension.scriptengine;

import com.zalneno.mgmt.Configuration;
import com.zalneno.mgmt.Entity;
import com.zalneno.mgmt.EntityList;
import com.zalneno.mgmt.MetaData;
import com.zalneno.mgmt.Property;
import com.zalneno.util.SwiftUtilities;

public class ConfigFactory
{
	/**
	 * Created on the first call to createTemplate and reused afterwards, so every template shares
	 * one MetaData instance; the null check has no synchronization.
	 */
	static MetaData meta = null;
	
	public static Configuration createTemplate() 
	{
		Configuration config = null;
		try
		{
			if ( meta == null ) 
			{
				meta = new MetaData("脚本引擎", "示例软件有限公司", "2.0.0", "脚本引擎");
			}
			
			config = new Configuration(meta);

			// The icon is loaded from the classpath; if the resource cannot be read, the exception
			// skips every property and list added below.
			config.setImageArray(SwiftUtilities.loadImageAsBytes(ConfigFactory.class.getResourceAsStream("/com/zalneno/extension/scriptengine/images/scriptenginesll.gif")));

			// Changing any of these three top-level properties requires a restart; their defaults
			// are relative directory paths and true for development mode.
			Property property = new Property("script-classpath");
            property.setType(String.class);
		    property.setDisplayName("脚本类路径");
		    property.setDescription("脚本类路径");
		    property.setRebootRequired(true);
		    property.setDefaultValue("../../scripts");
		    config.addProperty(property.getName(), property);
		    
		    property = new Property("script-confpath");
            property.setType(String.class);
		    property.setDisplayName("脚本配置文件目录");
		    property.setDescription("脚本配置文件目录");
		    property.setRebootRequired(true);
		    property.setDefaultValue("../../scriptsconf");
		    config.addProperty(property.getName(), property);
		    
		    property = new Property("script-developemode");
            property.setType(Boolean.class);
		    property.setDisplayName("脚本开发模式");
		    property.setDescription("脚本开发模式");
		    property.setRebootRequired(true);
		    property.setDefaultValue(new Boolean(true));
		    config.addProperty(property.getName(), property);

		    Entity allProperties = new Entity("allProperties", "属性", "属性的列表", null);
		    
		    property = new Property("property-value");
            property.setType(String.class);
		    property.setDisplayName("属性值");
		    property.setDescription("属性值");
		    property.setMandatory(false);
		    property.setRebootRequired(false);
		    property.setReadOnly(false);
		    allProperties.addProperty(property.getName(), property);
		    
		    // Wrapping the "allProperties" entity in a list lets each script hold any number of
		    // property-value entries, nested under its own entry.
		    EntityList allPropertiesList = new EntityList("allProperties", "属性列表", "所有属性的列表", null, allProperties, true);

		    Entity allEntity = new Entity("allScripts", "脚本", "脚本的属性", null);

		    property = new Property("scriptlet-class");
            property.setType(String.class);
		    property.setDisplayName("脚本类");
		    property.setDescription("脚本类名称");
		    property.setMandatory(true);
		    property.setRebootRequired(true);
		    property.setReadOnly(true);
		    allEntity.addProperty(property.getName(), property);

		    // The nested list must be attached before allEntity becomes the template of
		    // allEntityList on the next line.
		    allEntity.addEntity(allPropertiesList);

		    EntityList allEntityList = new EntityList("allScripts", "脚本列表", "所有执行脚本的列表", null, allEntity, true);
		    
		    config.addEntity(allEntityList);
		    
		    Entity timerEntity = new Entity("timerScripts", "定时执行脚本", "定时执行脚本的属性", null);

		    property = new Property("interval");
            property.setType(Long.class);
		    property.setDisplayName("重复间隔（秒）");
		    property.setDescription("重复间隔（秒）");
		    
		    // The default of 10L means a timer script repeats every 10 seconds unless its entry
		    // sets another interval.
		    property.setDefaultValue(new Long(10L));
		    property.setMandatory(true);
		    property.setReadOnly(true);
		    
		    timerEntity.addProperty(property.getName(), property);
		    
		    EntityList timerEntityList = new EntityList("timerScripts","定时执行脚本列表", "定时执行脚本的属性", null, timerEntity, true);
		    
		    config.addEntity(timerEntityList);
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		
		
		// If an exception occurs, it is only printed; the result is null when MetaData or
		// Configuration creation fails, otherwise a partly filled template.
		return config;
	}
}
