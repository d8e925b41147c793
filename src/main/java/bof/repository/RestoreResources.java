/*
 * Restores the database from an XML backup on its own JDBC connection, built from the repository
 * info array: driver class, URL, user and password. While holding the HibernateUtil class lock, it
 * closes the session, collects the tables of all class mappings and of many-to-one collection
 * elements, and destroys Hibernate. It then parses the stream with RestoreXmlHandler in one
 * transaction and commits. Any exception rebuilds the session factory before rethrowing, and the
 * finally block rolls back an uncommitted transaction and closes the connection.
 */
package bof.repository;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.xml.parsers.SAXParserFactory;

import org.hibernate.mapping.Collection;
import org.hibernate.mapping.ManyToOne;
import org.hibernate.mapping.RootClass;
import org.hibernate.mapping.Table;
import org.hibernate.mapping.Value;

public class RestoreResources
{
	public void restore(InputStream inputStream) throws Exception
	{
		String[] info = DAOModule.getInstance().getRepository().getRepositoryInfo();
		// Loads the driver class named in info[0] before DriverManager is asked for a connection.
		Class.forName(info[0]);

		Connection conn = DriverManager.getConnection(info[1], info[2], info[3]);

		try
		{
			synchronized (HibernateUtil.class)
			{
				HibernateUtil.closeSession();
				
				// Tables the backup does not rebuild stay in this set, and RestoreHelper drops
				// them at the end of the document.
				Set<String> tables = new HashSet<String>();
				@SuppressWarnings("unchecked") Iterator<RootClass> it = (Iterator) HibernateUtil.getCfg().getClassMappings();
				while(it.hasNext())
				{
					RootClass clz = it.next();
					tables.add(clz.getTable().getName());
				}
				
				Iterator<Collection> iter = HibernateUtil.getCfg().getCollectionMappings();
				while(iter.hasNext())
				{
					Collection col = iter.next();
					Value value = col.getElement();
					if (value instanceof ManyToOne) 
					{
						ManyToOne manyToOne = (ManyToOne) col.getElement();
						Table t = manyToOne.getTable();
						if(t != null)
							tables.add(t.getName());
					}
				}
				
				
				HibernateUtil.destroy();
				
				// Turning auto-commit off keeps the inserted rows in one transaction, which the
				// single commit below ends.
				conn.setAutoCommit(false);
				SAXParserFactory factory = SAXParserFactory.newInstance();
				// external entities are not resolved
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory
						.newSAXParser()
						.parse(inputStream,
								new RestoreXmlHandler(DAOModule.getInstance()
										.getRepository().getDatabaseType(),
										conn, tables));
				conn.commit();
				conn.setAutoCommit(true);
				conn.close();
				// Clearing conn tells the finally block that the transaction is already committed.
				conn = null;

				// Runs only after a successful commit, inside the same lock.
				DAOModule.getInstance().postActivate();
			}
		}
		catch (Exception e)
		{
			// a refused or failed restore gives the program its session factory back
			HibernateUtil.buildSessionFactory();
			throw e;
		}
		finally
		{
			try
			{
				if (conn != null && !conn.getAutoCommit())
					conn.rollback();
				conn.close();
			}
			catch (Exception ex)
			{}
		}
	}
	
}
