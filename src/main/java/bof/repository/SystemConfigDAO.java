/*
 * Binds the generic DAO to SystemConfig entities keyed by String, through the shared DAOModule
 * instance.
 */
package bof.repository;

/**
 * The DAO of SystemConfig
 */
@SuppressWarnings("unchecked")
public class SystemConfigDAO extends AbstractDAO<SystemConfig, String>
{
    public SystemConfigDAO()
    {
        super(DAOModule.getInstance());
    }
}
