/*
 * Reads the request header from a connection and builds the matching Request. It reads an int
 * version and a command byte, maps the byte through RequestType, checks authorization, then reads
 * an int id. RequestType also maps names and types back to their wire bytes.
 */
package com.bribetro.serviceplatform.request;

import com.bribetro.serviceplatform.exception.UnknownRequestTypeException;
import com.bribetro.serviceplatform.resources.Processable;
import com.bribetro.serviceplatform.resources.ServerConfigurationManager;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

public class RequestFactory
{
	public static enum RequestType
	{
		REQ_PING,
		REQ_STATUS,
		REQ_EXECUTE_STRATEGY,
		REQ_UNKNOWN;

		/**
		 * Byte codes 0 to 2 map to the known types, and any other byte maps to REQ_UNKNOWN.
		 */
		public static RequestType getRequestType(byte b)
		{
			switch (b) {
			case 0: return REQ_PING;
			case 1: return REQ_STATUS;
			case 2: return REQ_EXECUTE_STRATEGY;
			default: return REQ_UNKNOWN;
			}
		}
		
		public static RequestType getRequestType(String s)
		{
			// Matching ignores case, so "Status" gives REQ_STATUS, while any name that does not
			// match gives REQ_PING rather than REQ_UNKNOWN. A null name throws
			// NullPointerException.
			s = s.toLowerCase();
			if(s.equals("ping"))
			{
				return REQ_PING;
			}
			if(s.equals("status"))
			{
				return REQ_STATUS;
			}
			if(s.equals("execute-strategy"))
			{
				return REQ_EXECUTE_STRATEGY;
			}
			return REQ_PING;
		}
		
		/**
		 * Inverse of the byte mapping; REQ_UNKNOWN gives -1.
		 */
		public static byte getByte(RequestType req)
		{
			switch (req) {
			case REQ_PING: return 0;
			case REQ_STATUS : return 1;
			case REQ_EXECUTE_STRATEGY: return 2;
			default : return -1;
			}
		}
	}

	public static Request receiveRequest (Processable processable, ServerConfigurationManager context) throws IOException, UnknownRequestTypeException, EOFException
	{
		DataInputStream dis = new DataInputStream(processable.getInputStream());
		// Header order on the wire is version, command byte, then id.
		int version = dis.readInt();
		byte commandType = dis.readByte();
		RequestType type = RequestType.getRequestType(commandType);
		// An unauthorized caller gets null before the id is read, so the id bytes stay unread in
		// the stream.
		if(context.isAuthorized(processable, type)==false)
		{
			return null;
		}
		int id = dis.readInt();
		Request req = null;
		switch (type) {
		case REQ_PING:
			req = new PingRequest(processable,version,id);
			break;
		case REQ_EXECUTE_STRATEGY:
			req = new ExecuteStrategyRequest(processable,version,id,commandType);
			break;
		case REQ_UNKNOWN:
			// Unknown byte codes reach here only after passing the authorization check.
			throw new UnknownRequestTypeException();
		default:
			break;
		}
		return req;
	}
}
