/*
 * Reads and writes key/value system configuration records through one SystemConfigDAO, shared via
 * a static instance returned by getInstance. Lookups go to the DAO by key and return null when no
 * record exists. getSystemConfigs lists every record except the portal layout entry.
 * updateSystemConfigs fetches the stored keys once, then updates entries whose key exists and
 * creates the rest. activate registers SystemConfig as a POJO class with DAOModule.
 */
package bof.config;

import bof.repository.DAOModule;
import bof.repository.SystemConfig;
import bof.repository.SystemConfigDAO;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 系统配置存取服务
 *
 */
public class SystemConfigService implements ISystemConfigService
{
	private static SystemConfigService configService = new SystemConfigService();
	private SystemConfigDAO systemConfigDAO = new SystemConfigDAO();

	public void ConfigService()
	{
	}

	/**
	 * 获得此服务
	 * 
	 * @return 此服务
	 */
	public static SystemConfigService getInstance()
	{
		return configService;
	}

	/**
	 * 根据参数获取配置项的值
	 * 
	 * @param key
	 *            关键字
	 * @return 取得的关键字对应的值
	 */
	public String getValue(String key)
	{
		SystemConfig config = systemConfigDAO.load(key);
		if (config == null)
			return null;
		return config.getValue();
	}

	/**
	 * Same lookup as getValue but returns the record's long value; null when the key has no
	 * record.
	 */
	public String getLongValue(String key)
	{
		SystemConfig config = systemConfigDAO.load(key);
		if (config == null)
			return null;
		return config.getLongValue();
	}

	/**
	 * 取得系统配置项
	 * 
	 * @param key
	 *            系统配置选项的关键字
	 * @return 配置选项
	 */
	public SystemConfig getSystemConfig(String key)
	{
		return systemConfigDAO.load(key);
	}

	/**
	 * 取得所有系统配置项
	 * 
	 * @return 所有系统配置项
	 */
	public List<ISystemConfig> getSystemConfigs()
	{
		List<SystemConfig> lsc = systemConfigDAO.findAll();
		List<ISystemConfig> configs = new ArrayList<ISystemConfig>();

		for (Iterator<SystemConfig> it = lsc.iterator(); it.hasNext();)
		{
			SystemConfig sc = it.next();
			// 跳过门户配置项
			if (sc.getKey().equals("PORTAL_COMMON_LAYOUT"))
				continue;
			// Each listed record is loaded again by its key, so this costs one extra DAO load per
			// record instead of reusing sc.
			ISystemConfig config = getSystemConfig(sc.getKey());
			configs.add(config);
		}

		return configs;
	}

	/**
	 * 更新系统配置项
	 * 
	 * @param lsc
	 *            系统配置列表
	 */
	public void updateSystemConfigs(List<ISystemConfig> lsc)
	{
		List<SystemConfig> configs = systemConfigDAO.findAll();
		List<String> configIdList = new ArrayList<String>();

		for (SystemConfig config : configs)
		{
			configIdList.add(config.getKey());
		}

		for (ISystemConfig config : lsc)
		{
			// Keys are matched with equals against the snapshot taken above. The snapshot is not
			// updated as entries are created, so a new key appearing twice in lsc goes to
			// createSystemConfig both times.
			int index = configIdList.indexOf(config.getKey());

			if (index >= 0)
			{
				updateSystemConfig(config.getKey(), config.getValue(), config.getLongValue());
			}
			else
			{
				createSystemConfig(config.getKey(), config.getValue(), config.getLongValue());
			}
		}
	}

	/**
	 * 更新配置项
	 * 
	 * @param key
	 *            配置项的关键字
	 * @param value
	 *            配置的值
	 */
	public void updateSystemConfig(String key, String value, String longvalue)
	{
		// config is null when no record has this key, and the next line then throws
		// NullPointerException, so callers must pass an existing key, as updateSystemConfigs does.
		SystemConfig config = this.getSystemConfig(key);
		config.setValue(value);
		config.setLongValue(longvalue);
		systemConfigDAO.update(config);
	}

	/**
	 * 创建配置项
	 * 
	 * @param key
	 *            配置项关键字
	 * @param value
	 *            配置的值
	 */
	public void createSystemConfig(String key, String value, String longvalue)
	{
		SystemConfig config = new SystemConfig();

		config.setKey(key);
		config.setValue(value);
		config.setLongValue(longvalue);
		systemConfigDAO.save(config);
	}

	/**
	 * 系统激活
	 */
	public void activate()
	{
		DAOModule.getInstance().addPOJOClass(
				SystemConfig.class);
	}

}
