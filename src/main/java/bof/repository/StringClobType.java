/*
 * Hibernate string-to-CLOB type that changes only how values are bound. For databases other than
 * Oracle it defers to the parent type. For Oracle it prepares a CLOB through the t_emptyclob table
 * (delete, insert empty_clob(), select for update), writes the string through the driver's
 * getCharacterOutputStream found by reflection, and binds that Clob. A null value is bound as NULL
 * of the type's first SQL type.
 */
package bof.repository;

import bof.util.DBType;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.hibernate.HibernateException;

public class StringClobType extends org.hibernate.type.StringClobType
{

    private static final long serialVersionUID = 1L;

    @Override
    public void nullSafeSet(PreparedStatement st, Object value, int index) throws HibernateException, SQLException
    {
    	// The database type comes from the repository's configuration on every call, not from the
    	// statement.
    	IRepository cfg = DAOModule.getInstance().getRepository();
    	
    	boolean isOracle = cfg.getDatabaseType() == DBType.ORACLE || cfg.getDatabaseType() == DBType.ORACLE_OCI;
    	if(!isOracle){
    		super.nullSafeSet(st, value, index);
    	}else{
	        if (value != null)
	        {
	            String str = value.toString();
	            
	            // The statements run on the statement's own connection, so the empty CLOB row is
	            // created in the caller's transaction, which the row lock needs.
	            Statement stat = st.getConnection().createStatement();
	            stat.executeUpdate("delete from t_emptyclob");
	            stat.close();
	            //create a empty clob
	            stat = st.getConnection().createStatement();
	            stat.executeUpdate("insert into t_emptyclob values(empty_clob())");
	            stat.close();
	            //lock the clob
	            stat = st.getConnection().createStatement();
	            ResultSet rs = stat.executeQuery("select c_clob from t_emptyclob for update");
	            rs.next();
	            Clob c = rs.getClob(1);
	            //set the content.
	            try
	            {
	                // getCharacterOutputStream is not part of java.sql.Clob, so it is looked up by
	                // reflection on the driver's class.
	                Method method = c.getClass().getMethod("getCharacterOutputStream");
	                Writer writer = (Writer) method.invoke(c);
	                writer.write(str);
	                writer.flush();
	                writer.close();
	            }
	            catch (SecurityException e)
	            {
	                // Each reflection or write failure becomes a SQLException with no message or
	                // cause attached.
	                throw new SQLException();
	            }
	            catch (NoSuchMethodException e)
	            {
	                throw new SQLException();
	            }
	            catch (IllegalArgumentException e)
	            {
	                throw new SQLException();
	            }
	            catch (IllegalAccessException e)
	            {
	                throw new SQLException();
	            }
	            catch (InvocationTargetException e)
	            {
	                throw new SQLException();
	            }
	            catch (IOException e)
	            {
	                throw new SQLException();
	            }
	            
	            // The locked Clob is bound before its result set and statement are closed.
	            st.setClob(index, c);
	            rs.close();
	            stat.close();
	        }
	        else
	        {
	            // sqlTypes()[0] is the parent type's first declared SQL type.
	            st.setNull(index, sqlTypes()[0]);
	        }
    	}
    }

}
