/*
 * Prints the results of a few regex checks on a fixed string, then calls System.exit. The steps
 * after that load a server config from args[0] and resolve select and where fields written as
 * store.field. They then build a strategy for an equality query on the value 111, run it against a
 * slate seeded with that value and print the result bucket.
 */
package com.bribetro.serviceplatform.server;

import com.bribetro.serviceplatform.datadriver.DataDriver;
import com.bribetro.serviceplatform.datadriver.DataStore;
import com.bribetro.serviceplatform.datadriver.Field;
import com.bribetro.serviceplatform.query.EqualToQuery;
import com.bribetro.serviceplatform.query.Query;
import com.bribetro.serviceplatform.resources.CellTuple;
import com.bribetro.serviceplatform.resources.ResultBucket;
import com.bribetro.serviceplatform.resources.ServerConfigParser;
import com.bribetro.serviceplatform.resources.ServerConfigurationManager;
import com.bribetro.serviceplatform.resources.Strategy;
import com.bribetro.serviceplatform.resources.values.StringValue;

import java.io.IOException;
import java.io.StringWriter;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.SAXException;

/*
 * this class contains a static main function used for trying out regex matching
 * and strategy execution
 */
public class Start {

	public static void main(String[] args) {
		String server = "host.example";
		server="rrrr:";
		// String.matches needs the whole input to match, so "rrrr:" tested against rrr prints
		// false here and on the next line.
		System.out.println("wwwwwwwwwwwwwwwwww  :: "+server.matches("rrr"));
		System.out.println("wwwwwwwwwwwwwwwwww  :: "+Pattern.matches("rrr", server));
		
		Pattern P = Pattern.compile("rrr");
		Matcher m = P.matcher(server);
		// find looks for the pattern anywhere in the input, so it prints true for the rrr inside
		// rrrr:.
		System.out.println(m.find());
		// \w+ takes rrrr and the literal colon ends the input, so this branch prints.
		if(server.matches("\\w+:")){
			System.out.println("MActh");
		}
		
		System.exit(0);

		String configPath = args[0];
		System.out.println(configPath);
		ServerConfigParser parser = new ServerConfigParser();

		try {
			ServerConfigurationManager cfm = null;

			try {
				cfm = parser.parse(configPath, 0, new StringWriter());
			} catch (SAXException ee) {
			} catch (IOException ee) {
			} catch (Throwable e) {

				e.printStackTrace();
			}

			System.out.println(cfm);
			DataDriver driver = cfm.getDriver("a");
			HashSet<Field> selectFields = new HashSet<Field>();
			String selectQuery = args[1];
			// args[1] lists select fields as store.field pairs separated by commas, for example
			// a.x,b.y; each store is looked up on driver a.
			String[] arrSelectFields = selectQuery.split(",");
			DataStore ds = null;
			for (String selectField : arrSelectFields) {
				String[] StoreAndField = selectField.split("\\.");
				ds = driver.getDataStore(StoreAndField[0]);
				Field sF = ds.getField(StoreAndField[1]);
				selectFields.add(sF);

			}

			String where = args[2];
			String[] arrWhere = where.split("\\.");
			ds = driver.getDataStore(arrWhere[0]);
			Field whereField = ds.getField(arrWhere[1]);
			Query query = new EqualToQuery(whereField,
					"111");

			HashMap<Field, Set<String>> slate = null;
			slate = new HashMap<Field, Set<String>>();
			Set<String> whereValue = new HashSet<String>();
			whereValue.add("111");
			slate.put(whereField, whereValue);

			Strategy strategy = cfm.buildStrategy(selectFields, query);
			
			try {
				ResultBucket resBucket = new ResultBucket();
				// The slate maps the where field to its known values, each keyed by its text and
				// carried as a CellTuple; here the only value is 111.
				HashMap<Field, HashMap<String,CellTuple>> slate2=new HashMap<Field, HashMap<String,CellTuple>>();
				HashMap<String, CellTuple> whereValue2 = new HashMap<String, CellTuple>();
				whereValue2.put("111", new CellTuple(whereField, new StringValue("111")));
				slate2.put(whereField, whereValue2);				
				
				strategy.excecute2(resBucket,slate2);
				System.out.println("\n\nRESULTS=========>>");
				resBucket.print(0);

			} catch (SQLException e) {
				e.printStackTrace();
			}

		} catch (Throwable e) {
			throw e;
		}
	}
}
