/*
 * Serves a keyed query through memcached and runs the contract's strategy locally on a miss.
 * executeQuery builds the cache key from the first where field and its first slate value, then
 * reads the cached bytes. On a miss it feeds a one-parameter buffer to the strategy, executes it,
 * and caches the serialized result. On a hit it decodes the cached bytes into the query's bucket
 * and slate. Results reach the caller only through the MemCacheQuery's resBucket and slate, since
 * executeQuery returns null.
 */
package com.bribetro.serviceplatform.connection.db;

import com.whalin.MemCached.MemCachedClient;
import com.bribetro.serviceplatform.datadriver.Field;
import com.bribetro.serviceplatform.datadriver.MemCacheDataDriver;
import com.bribetro.serviceplatform.datadriver.resultset.SPResultSet;
import com.bribetro.serviceplatform.query.MemCacheQuery;
import com.bribetro.serviceplatform.query.Query;
import com.bribetro.serviceplatform.resources.CellTuple;
import com.bribetro.serviceplatform.resources.ResultBucket;
import com.bribetro.serviceplatform.resources.Strategy2;
import com.bribetro.serviceplatform.util.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class MemCacheDataConnection extends DatabaseConnection {
	private MemCachedClient mc = new MemCachedClient();
	private MemCacheDataDriver driver;

	public MemCacheDataConnection(MemCacheDataDriver driver) throws SQLException {
		this.driver = driver;
		// Keys such as contract:field:value go to memcached as built, without the client encoding
		// them.
		mc.setSanitizeKeys(false);
	}

	public void reconnect() throws SQLException {
	}

	private void connect() throws SQLException {
	}

	public SPResultSet executeQuery(Query qObj) throws SQLException {
		String keyField = "";
		String keyValue = "";

		MemCacheQuery mcObj = (MemCacheQuery) qObj.getQuery();
		Map<Field, Field> whereFields = mcObj.whereFields;
		ResultBucket resBucket = mcObj.resBucket;
		HashMap<Field, HashMap<String, CellTuple>> slate = mcObj.slate;

		if (whereFields != null) {
			// Only the first where entry, and the first slate value under its value field, form
			// the key; further entries are ignored.
			Field field = whereFields.keySet().iterator().next();
			Field whereValueField = whereFields.get(field);
			keyField = whereValueField.getName();
			HashMap<String, CellTuple> whereValues = slate.get(whereValueField);
			keyValue = whereValues.keySet().iterator().next();
			// The entry is named by the contract and the key field as well, so another contract or
			// key field with the same value keeps its own entry.
			String cacheKey = driver.getContract() + ":" + keyField + ":" + keyValue;

			byte[] data = (byte[]) mc.get(cacheKey);
			if (data == null) {
				Strategy2 strategy = driver.getServerConfigurationManager().getStrategy(driver.getContract());
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(bos);
				// cache miss: build the parameter buffer and run the strategy locally
				try {
					// Buffer layout: a count of 1, then keyField and keyValue, each as an int byte
					// length followed by its bytes; e.g. "id" and "42" give 1, 2, "id", 2, "42".
					// readParameterValues turns this back into slate entries.
					dos.writeInt(1);
					dos.writeInt(keyField.getBytes().length);
					dos.write(keyField.getBytes());
					dos.writeInt(keyValue.getBytes().length);
					dos.write(keyValue.getBytes());
					ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
					DataInputStream dis = new DataInputStream(bis);
					slate.putAll(strategy.readParameterValues(dis));
					dis.close();
					dos.close();

					// write result on stream
					ByteArrayOutputStream bos2 = new ByteArrayOutputStream();
					strategy.execute(resBucket, slate);
					strategy.writeResult(resBucket, bos2);
					data = bos2.toByteArray();
					// add stores only when the key is absent, so an entry filled meanwhile by
					// another caller is not overwritten.
					mc.add(cacheKey, data);
				} catch (Throwable e) {
					// Any failure, including one inside the strategy, reaches the caller as an
					// SQLException with the cause attached.
					throw new SQLException(e);
				}
			} else {
				try {
					// A hit is decoded into the same bucket and slate that a miss would fill
					// through execute, past the merge-up list that writeResult put first.
					DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
					for (int i = dis.readInt(); i > 0; i--) {
						Util.readString(dis);
					}
					ResultBucket.buildResultFromBinary(dis, resBucket, slate, driver.getServerConfigurationManager());
				} catch (Throwable e) {
					throw new SQLException(e);
				}
			}
		} else {
			// Without a where map there is no cache key to build.
			throw new SQLException("where clause can not be empty");
		}
		// The result travels in resBucket and slate, not as a result set.
		return null;
	}

	public SPResultSet executeUpdate(String sql) throws SQLException {
		return null;
	}

	protected void finalize() {
		close();
	}

	public void close() {

	}

	public String getClassName() {
		return "MemCacheDataConnection";
	}
}
