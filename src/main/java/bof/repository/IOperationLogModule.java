package bof.repository;

import bof.framework.IModule;

/**
 * The operation log module.
 */
public interface IOperationLogModule extends IModule {
}
