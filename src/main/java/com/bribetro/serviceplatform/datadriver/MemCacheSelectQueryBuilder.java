/*
 * Runs a select against a memcache-backed data store. It builds a MemCacheQuery from the where
 * fields, result bucket and slate, then executes it on the handle of the store's driver.
 * selectFields, postPart and postPartValueSources are not read. Failures come back as
 * SPSQLException.
 */
package com.bribetro.serviceplatform.datadriver;

import com.bribetro.serviceplatform.connection.db.DatabaseConnection;
import com.bribetro.serviceplatform.connectionmanager.db.MaxPoolConnectionException;
import com.bribetro.serviceplatform.datadriver.resultset.SPResultSet;
import com.bribetro.serviceplatform.exception.SPSQLException;
import com.bribetro.serviceplatform.query.MemCacheQuery;
import com.bribetro.serviceplatform.resources.CellTuple;
import com.bribetro.serviceplatform.resources.ResultBucket;
import com.bribetro.serviceplatform.resources.step.SelectStep;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class MemCacheSelectQueryBuilder implements SelectQuery {

	@Override
	public void execute(SelectStep step, DataStore ds, Set<Field> selectFields,Map<Field, Field> whereFields,
			ResultBucket resBucket, HashMap<Field, HashMap<String, CellTuple>> slate, String postPart,
			HashMap<String, Field> postPartValueSources) throws MaxPoolConnectionException, SPSQLException {
		
		DatabaseConnection conn = null;
		SPResultSet res=null;
		DataDriver driver = ds.getDriver();
		// The handle is taken outside the try, so a MaxPoolConnectionException passes through
		// unwrapped.
		conn = driver.getHandle();
		try {
			MemCacheQuery mcQueryObj = new MemCacheQuery();
			// setQuery returns the object under a wider type, hence the cast back.
			mcQueryObj = (MemCacheQuery) mcQueryObj.setQuery(whereFields, resBucket, slate);
			res = conn.executeQuery(mcQueryObj);
		} catch (SQLException e) {
			throw new SPSQLException(e);
		} catch (Exception e) {
			// Any non-SQL failure has its message printed, then it is wrapped in SQLException and
			// again in SPSQLException.
			System.out.println(e.getMessage());
			throw new SPSQLException(new SQLException(e));
		} finally {
			// With MemCacheDataDriver, returnHandle does nothing, so handing back the handle
			// before closing the result has no effect there.
			if(conn!=null) {
				driver.returnHandle(conn);
			}
			if(res!=null) {
				try {
					res.close();
				} catch (SQLException e) {
					throw new SPSQLException(e);
				}
			}
		}
	}

}
