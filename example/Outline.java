/*
 * Parses an XML stream through XMLParser's overridable callbacks and builds one output line per
 * element, in start-tag order. Each line holds two spaces of indent per open ancestor, the element
 * name, the locator's line number and the attribute map. The stack of still-open lines lets later
 * non-blank text be appended to the innermost element, even after its children have closed.
 */
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.xml.sax.Attributes;

import com.hcl.oslc.lyo.impl.utils.XMLParser;

/** Prints one line per element of an XML file: indented by depth, with its line, attributes and text. */
public class Outline extends XMLParser {
	/**
	 * Kept in start order; an entry can still grow while its element is open.
	 */
	final List<StringBuilder> lines = new ArrayList<>();
	/**
	 * The top is the innermost open element, so its size is the current depth.
	 */
	final Deque<StringBuilder> open = new ArrayDeque<>();

	Outline(InputStream in) throws IOException {
		super(in);
	}

	@Override
	protected void startElement(String uri, String localName, String qName, Attributes attributes) {
		StringBuilder line = new StringBuilder("  ".repeat(open.size()) + qName + " line "
				+ locator.getLineNumber() + " " + toMap(attributes));
		lines.add(line);
		open.push(line);
	}

	@Override
	protected void endElement(String uri, String localName, String qName) {
		open.pop();
	}

	@Override
	protected void characters(char[] chars, int start, int length) {
		String text = new String(chars, start, length).trim();
		if (!text.isEmpty()) {
			// Text split across several calls is trimmed per chunk, so the pieces join with single
			// spaces.
			open.peek().append(' ').append(text);
		}
	}

	public static void main(String[] args) throws Exception {
		try (Outline outline = new Outline(new FileInputStream(args[0]))) {
			outline.parse();
			outline.lines.forEach(System.out::println);
		}
	}
}
