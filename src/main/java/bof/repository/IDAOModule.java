/*
 * The persistence calls the DAOs make: load and findAll address an entity by its class name, and
 * named queries take their positional values in order.
 */
package bof.repository;

import bof.framework.IModule;

import java.io.Serializable;
import java.util.List;

/**
 * The persistence calls that the DAOs make.
 */
public interface IDAOModule extends IModule {
	Object load(String className, Serializable id);

	@SuppressWarnings("rawtypes")
	List findAll(String className);

	Serializable save(Object object);

	void update(Object object);

	@SuppressWarnings("rawtypes")
	List findByNamedQuery(String queryName, Object... values);

	@SuppressWarnings("rawtypes")
	List findByNamedQueryLimit(String queryName, int max, Object... values);

	int executeNamedQuery(String queryName, Object... values);
}
