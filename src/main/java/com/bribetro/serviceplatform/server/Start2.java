package com.bribetro.serviceplatform.server;

import com.bribetro.serviceplatform.datadriver.Field;
import com.bribetro.serviceplatform.exception.SPSQLException;
import com.bribetro.serviceplatform.exception.SpParameterMissMatchException;
import com.bribetro.serviceplatform.resources.CellTuple;
import com.bribetro.serviceplatform.resources.ResultBucket;
import com.bribetro.serviceplatform.resources.ServerConfigParser;
import com.bribetro.serviceplatform.resources.ServerConfigurationManager;
import com.bribetro.serviceplatform.resources.Strategy2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;

import org.apache.commons.configuration.ConfigurationException;
import org.xml.sax.SAXException;

public class Start2 {
	/**
	 * Times config parsing and then two runs of strategy M1 fed through an in-memory request.
	 */
	public static void main(final String[] args) throws Throwable {

		String configPath = args[0];
		System.out.println(configPath);
		
		long start = System.currentTimeMillis();
		
		ServerConfigParser parser = new ServerConfigParser();

		try {
			ServerConfigurationManager cfm = null;


			
			try {
				// SAX and IO failures are rethrown, so a parse error is reported as such.
				cfm = parser.parse(configPath, 0, new StringWriter());
			} catch (SAXException ee) {
				throw ee;
			} catch (IOException ee) {
				throw ee;
			}
			
			long end =System.currentTimeMillis();
			System.out.println("time in parsing :"+(end-start));
			
			start = System.currentTimeMillis();
			int cnt = 2;
			// Runs twice so the second timing includes already-warm code.
			for (; cnt>0; cnt--){
				
				String strategyName ="M1";
				String where="111";
				
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(bos);
				
				// Request layout: int length then strategy name, then the parameter count, then
				// int length then parameter name and int length then where value, one byte per char.
				dos.writeInt(strategyName.length());
				dos.writeBytes(strategyName);
				
				dos.writeInt(1);
				dos.writeInt("uid".length());
				dos.writeBytes("uid");
				
				dos.writeInt(where.length());
				dos.writeBytes(where);
				
				byte[] input = bos.toByteArray();
				
				ByteArrayInputStream data = new ByteArrayInputStream(input);
				DataInputStream din = new DataInputStream(data);
				
				
				// Reads back only the strategy name; the strategy reads the parameter count, name and
				// where value itself from din.
				int len = din.readInt();
				byte []b = new byte[len];
				// A single read may return fewer than len bytes; this in-memory stream gives them
				// all.
				din.read(b);
				String inputStrategy = new String(b);


				Strategy2 strategy = cfm.getStrategy(inputStrategy);
				HashMap<Field, HashMap<String, CellTuple>> slate = strategy.readParameterValues(din);
				ResultBucket res = new ResultBucket();
				strategy.execute(res, slate);
				res.print(0);
				
			}
			 end =System.currentTimeMillis();
			System.out.println("time in execution :"+(end-start));
			return;
			
		} catch (ConfigurationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SPSQLException e) {
			e.printStackTrace();
		} catch (SpParameterMissMatchException e) {
			e.printStackTrace();
		}

	}
}
