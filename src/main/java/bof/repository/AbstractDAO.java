/*
 * Typed wrappers over the untyped IDAOModule calls: the entity class name is fixed once in the
 * constructor, and each method passes it or its arguments straight to the module and casts the
 * result.
 */
package bof.repository;

import java.io.Serializable;
import java.lang.reflect.ParameterizedType;
import java.util.List;

/**
 * A DAO of one entity, the first type argument of the subclass; every call goes to the module.
 */
@SuppressWarnings("unchecked")
public abstract class AbstractDAO<T, ID extends Serializable> {
	private final IDAOModule module;
	private final String className;

	protected AbstractDAO(IDAOModule module) {
		this.module = module;
		// Reads the first type argument of the direct superclass, so a subclass must extend
		// AbstractDAO with a concrete class there, e.g. extends AbstractDAO<OperationLog, String>
		// gives "bof.repository.OperationLog"; a subclass that is itself generic there fails with
		// a ClassCastException.
		this.className = ((Class<?>) ((ParameterizedType) getClass().getGenericSuperclass())
				.getActualTypeArguments()[0]).getName();
	}

	public T load(ID id) {
		// Unchecked cast; a wrong entity type shows up only at the caller.
		return (T) module.load(className, id);
	}

	public List<T> findAll() {
		return module.findAll(className);
	}

	public Serializable save(T entity) {
		return module.save(entity);
	}

	public void update(T entity) {
		module.update(entity);
	}

	public List<T> findByNamedQuery(String queryName, Object... values) {
		return module.findByNamedQuery(queryName, values);
	}

	public List<T> findByNamedQueryLimit(String queryName, int max, Object... values) {
		return module.findByNamedQueryLimit(queryName, max, values);
	}

	public int executeNamedQuery(String queryName, Object... values) {
		return module.executeNamedQuery(queryName, values);
	}
}
