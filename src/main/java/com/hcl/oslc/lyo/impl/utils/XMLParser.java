/*
 * Parses an XML input stream with SAX and hands each element start, element end and text chunk to
 * overridable hook methods, which do nothing unless a subclass overrides them. The inner handler
 * forwards parser callbacks to these hooks and records the document locator for them to use. A
 * single static factory is shared by all instances and configured to leave out external entities
 * and DTDs. SAX errors surface as IOException.
 */
package com.hcl.oslc.lyo.impl.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;
import org.xml.sax.helpers.DefaultHandler;

public class XMLParser implements AutoCloseable {
	/**
	 * Built by a constructor that finds it null, then reused by every later instance, so its
	 * feature settings apply to all parsers.
	 */
	static SAXParserFactory factory;
	final InputStream in;
	final SAXParser parser;

	/**
	 * Lets subclasses override plain methods instead of writing their own SAX handler.
	 */
	protected class Handler extends DefaultHandler2{
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			XMLParser.this.endElement( uri,  localName,  qName);
		}
		@Override
		public void setDocumentLocator(Locator locator) {
			// Kept so hook methods can ask for the current line and column.
			XMLParser.this.locator=locator;
			super.setDocumentLocator(locator);
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes)
				throws SAXException {
			XMLParser.this.startElement(uri, localName, qName, attributes);
		}

		@Override
		public void characters(char[] chars, int start, int length) throws SAXException {
			XMLParser.this.characters(chars, start, length);
		}

	}
	/**
	 * Stays null if the SAX implementation never supplies a locator, or when parse is given an
	 * outside handler.
	 */
	protected Locator locator;

	public XMLParser(InputStream in) throws IOException {
		this.in = in;
		if(factory==null) {
			SAXParserFactory newFactory = SAXParserFactory.newInstance();
			// Keep external entities and external DTDs out of parsed documents
			disableFeature(newFactory, "http://xml.org/sax/features/external-general-entities");
			disableFeature(newFactory, "http://xml.org/sax/features/external-parameter-entities");
			disableFeature(newFactory, "http://apache.org/xml/features/nonvalidating/load-external-dtd");
			factory = newFactory;
		}
		try {
			parser = factory.newSAXParser();
		} catch (ParserConfigurationException | SAXException e) {
			throw new IOException(e);
		}
	}

	/**
	 * An unsupported feature is skipped quietly, so construction still succeeds on parsers that
	 * lack it.
	 */
	private static void disableFeature(SAXParserFactory saxFactory, String feature) {
		try {
			saxFactory.setFeature(feature, false);
		} catch (ParserConfigurationException | SAXException e) {
			// Feature not supported by this parser implementation; parse without it
		}
	}

	public void parse() throws IOException {
		try {
			parser.parse(in, new Handler());
		} catch (SAXException e) {
			throw new IOException(e);
		}
	}

	/**
	 * The given handler gets every callback, so the hook methods and locator field go unused.
	 */
	public void parse(DefaultHandler handler ) throws IOException {
		try {
			parser.parse(in, handler);
		} catch (SAXException e) {
			throw new IOException(e);
		}		
	}

	@Override
	public void close() throws Exception {
		if(in!=null) {
			in.close();
		}
	}

	protected void startElement(String uri, String localName, String qName, Attributes attributes)
			throws SAXException {
		// NoOp
	}

	protected void endElement(String uri, String localName, String qName) throws SAXException {
		// NoOp
	}

	protected void characters(char[] chars, int start, int length) {
		// NoOp
	}

	/**
	 * Keys are qualified names in attribute order, so rdf:about="x" becomes the entry "rdf:about"
	 * to "x".
	 */
	public static Map<String, String> toMap(Attributes attrs) {
		Map<String, String> result = new LinkedHashMap<String, String>();
		for (int i = 0; i < attrs.getLength(); i++) {
			result.put(attrs.getQName(i), attrs.getValue(i));
		}
		return result;
	}

	/**
	 * The first attribute whose local or qualified name matches wins; null means no match.
	 */
	public String getAttrValue(Attributes attrs, String nameOrQName) {
		for (int i = 0; i < attrs.getLength(); i++) {
			String name = attrs.getLocalName(i);
			String qName = attrs.getQName(i);
			if (name.equals(nameOrQName) || qName.equals(nameOrQName)) {
				return attrs.getValue(i);
			}
		}
		return null;
	}

}
