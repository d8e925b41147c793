package bof.config;

import bof.framework.IModule;

/**
 * The system configuration module.
 */
public interface ISystemConfigService extends IModule {
}
