/*
 * Exercises XMLParser in two ways: a subclass that overrides its protected callbacks, and a
 * caller's SAX DefaultHandler passed to parse. Both helpers turn a string into UTF-8 bytes and
 * parse inside try-with-resources. They return either the recorded events or copies of the
 * attributes. The tests check event order and locator lines, the attribute helpers, closing of the
 * stream, that entities and DTDs are not loaded, and how errors are wrapped.
 */
package com.hcl.oslc.lyo.impl.utils;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

public class XMLParserTest {

	static InputStream xml(String text) {
		return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
	}

	static List<String> parseBySubclass(String text) throws Exception {
		List<String> events = new ArrayList<>();
		try (XMLParser parser = new XMLParser(xml(text)) {
			@Override
			protected void startElement(String uri, String localName, String qName, Attributes attributes) {
				// The locator is read during the start callback, so it reports the line of that
				// start tag.
				events.add("start " + qName + " " + locator.getLineNumber());
			}

			@Override
			protected void endElement(String uri, String localName, String qName) {
				events.add("end " + qName);
			}

			@Override
			protected void characters(char[] chars, int start, int length) {
				// Text is recorded untrimmed, so whitespace between tags shows up as its own
				// event.
				events.add(new String(chars, start, length));
			}
		}) {
			parser.parse();
		}
		return events;
	}

	static List<Attributes> parseByHandler(String text) throws Exception {
		List<Attributes> elements = new ArrayList<>();
		try (XMLParser parser = new XMLParser(xml(text))) {
			parser.parse(new DefaultHandler() {
				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes) {
					// Copied because SAX may reuse the Attributes object after the callback
					// returns.
					elements.add(new AttributesImpl(attributes));
				}
			});
		}
		return elements;
	}

	@Test
	public void subclassReceivesEventsInOrderWithLines() throws Exception {
		assertEquals(Arrays.asList("start a 1", "\n", "start b 2", "hi", "end b", "end a"),
				parseBySubclass("<a>\n<b>hi</b></a>"));
	}

	@Test
	public void handlerOfTheCallerReceivesElements() throws Exception {
		// Self-closing <b/> and <c/> still each raise a start event, giving a, b, c.
		assertEquals(3, parseByHandler("<a><b/><c/></a>").size());
	}

	@Test
	public void toMapKeepsEveryAttributeInOrder() throws Exception {
		Attributes attrs = parseByHandler("<e b='1' x:a='2' c='3'/>").get(0);
		// Keys keep document order and the qualified name, prefix included.
		assertEquals("{b=1, x:a=2, c=3}", XMLParser.toMap(attrs).toString());
	}

	@Test
	public void getAttrValueByNameOrQName() throws Exception {
		Attributes attrs = parseByHandler("<e a='1' x:b='2'/>").get(0);
		// Built over empty input only to call the instance method; it is never parsed.
		XMLParser parser = new XMLParser(xml(""));
		assertEquals("1", parser.getAttrValue(attrs, "a"));
		assertEquals("2", parser.getAttrValue(attrs, "x:b"));
		assertNull(parser.getAttrValue(attrs, "c"));
	}

	@Test
	public void closeClosesTheStream() throws Exception {
		boolean[] closed = { false };
		// Overrides close to record the call in the shared array.
		try (XMLParser parser = new XMLParser(new ByteArrayInputStream(new byte[0]) {
			@Override
			public void close() {
				closed[0] = true;
			}
		})) {
			assertFalse(closed[0]);
		}
		assertTrue(closed[0]);
	}

	@Test
	public void externalEntitiesAndDtdsStayOut() throws Exception {
		File secret = File.createTempFile("secret", ".txt");
		secret.deleteOnExit();
		Files.write(secret.toPath(), "SECRET".getBytes(StandardCharsets.UTF_8));
		// The entity reference expands to nothing: no text event carries the file's contents.
		assertEquals(Arrays.asList("start r 1", "end r"),
				parseBySubclass("<!DOCTYPE r [<!ENTITY e SYSTEM '" + secret.toURI() + "'>]><r>&e;</r>"));
		// A missing external DTD does not stop parsing, and the root is still reported.
		assertEquals(1, parseByHandler("<!DOCTYPE r SYSTEM 'file:/no/such/missing.dtd'><r/>").size());
	}

	@Test
	public void malformedXmlThrowsIOExceptionWithSAXCause() {
		// The unclosed <a> makes parsing fail.
		IOException e = assertThrows(IOException.class, () -> new XMLParser(xml("<a>")).parse());
		assertTrue(e.getCause() instanceof SAXException);
	}
}
