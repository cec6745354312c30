/*
 * Checks a configuration file on disk against an XML Schema read from a stream, returning normally
 * only when the file conforms.
 */
package com.bribetro.serviceplatform.resources;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.SAXException;

/**
 * Validates a configuration file against the schema; an invalid file raises a SAXException.
 */
public class XmlSchemaValidator
{
	public static void validate(InputStream schema, String configPath) throws SAXException, IOException
	{
		SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
		// The schema is compiled anew on each call; configPath names a file path.
		factory.newSchema(new StreamSource(schema)).newValidator().validate(new StreamSource(new File(configPath)));
	}
}
