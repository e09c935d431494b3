package com.zalnotor.tokulibraryandroid.utils;

import android.support.annotation.Nullable;
import android.util.Xml;

import com.zalnotor.tokulibraryandroid.interfaces.IBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Wraps a platform pull parser and forwards every XmlPullParser call to it, adding navigation
 * helpers that turn checked parser exceptions into IllegalStateException.
 */
public class XmlParser implements XmlPullParser {

	/**
	 * Assigned only by the factory methods, so every instance handed out has a parser to forward
	 * to.
	 */
	private XmlPullParser aXmlPullParser;

	/**
	 * Private so instances come only from the factories or the Builder, which always set
	 * aXmlPullParser.
	 */
	private XmlParser() {
	}

	/**
	 * Get a new XmlParser that is not configured in any way
	 * @return a new XmlParser
	 */
	public static XmlParser newXmlParser() {
		XmlParser retVal = new XmlParser();
		/// Create a new xml parser instance
		retVal.aXmlPullParser = Xml.newPullParser();
		return retVal;
	}

	/**
	 * Get a new XmlParser that has already set up the xml from the given String argument
	 * @param xml The xml as a String
	 * @return a new XmlParser that is already set up with xml data
	 */
	public static XmlParser newXmlParser(String xml) {
		// Null or empty xml is rejected here. Builder(String) skips this check and accepts an
		// empty string.
		if (StringUtils.isNullOrEmpty(xml)) {
			throw new IllegalArgumentException("The xml argument cannot be null or empty");
		}
		return newXmlParser(new StringReader(xml));
	}

	/**
	 * Get a new XmlParser that has already set up the xml from the given Reader argument
	 * @param reader The reader with an xml
	 * @return a new XmlParser that is already set up with xml data
	 */
	public static XmlParser newXmlParser(Reader reader) {
		XmlParser retVal = new XmlParser();
		/// Create a new xml parser instance
		retVal.aXmlPullParser = Xml.newPullParser();
		try {
			// A failing setInput is only printed, and the parser is still returned, possibly
			// without any input set.
			retVal.setInput(reader);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
		return retVal;
	}

	/**
	 * Retrieve a new XmlParser that is already set up according to the {@link XmlParser.Builder} object
	 * @param builder The object containing the data to set up the XmlParser
	 * @return a new XmlParser that is configured according to the builder object
	 */
	private static XmlParser buildXmlParser(Builder builder) {
		/// The object to return
		XmlParser retVal;
		/// If the builder contains the Reader then set it up
		if (builder.aReader != null) {
			// The Reader path also goes through setInput, so the same swallowed-failure rule
			// applies here.
			retVal = newXmlParser(builder.aReader);
		} else {
			/// If the builder does not contain the reader then just get a new xml parser without any configuration
			retVal = newXmlParser();
		}
		/// If the builder contains information on what tag to start with
		if (StringUtils.isNotEmpty(builder.aTagNameToStartWith)) {
			// The move to the first matching start tag happens once, at build time; a current
			// start tag with that name counts as found.
			retVal.currentOrNextStartTag(builder.aTagNameToStartWith);
		}
		/// Return the object
		return retVal;
	}

	/**
	 * Take xmlPullParser set to START_TAG event. And loop until getNextStartTag() == true; You can safely call getName() afterwards if the pull event
	 * returned START_TAG.
	 * </br></br>
	 * <div align="center"> <b>Notice:</b> </div> </br> This method will skip the iteration if the current xml event is START TAG. To include checking if
	 * the current pull event is START TAG, use {@link #currentOrNextStartTag()}
	 */
	public void nextStartTag() {
		nextStartTag(null);
	}

	/**
	 * Take xmlPullParser set to START_TAG event. And loop until getNextStartTag() == true.
	 * </br></br>
	 * <div align="center"> <b>Notice:</b> </div> </br> This method will skip the iteration if the current xml event is START TAG. To include checking if
	 * the current pull event is START TAG, use {@link #currentOrNextStartTag(String)}
	 * @param tagName Tag name string, null = anything
	 */
	public void nextStartTag(@Nullable String tagName) {
		/// Loop until the START_TAG event has been found
		do {
			// The inner loop calls next() at least once, so a START_TAG that is already current is
			// skipped. It stops only on a START_TAG or when next() throws.
			try {
				/// Take the next event
				while (next() != XmlPullParser.START_TAG) {
				}
			} catch (XmlPullParserException | IOException e) {
				e.printStackTrace();
				// Checked parser exceptions become unchecked, so callers are not forced to catch
				// them.
				throw new IllegalStateException(e);
			}
		} while (tagName != null && !getName().equals(tagName)); /// If a tagName has been given then until the current position's tag name matches
	}

	/**
	 * This basically checks if the current xml event is a START TAG. If it is<b>not</b>, then the next pull event is taken and the iteration stops when
	 * there is the start tag.</br> Refer to {@link #isStartTag()} for a subtle way of checking first.
	 */
	public void currentOrNextStartTag() {
		currentOrNextStartTag(null);
	}

	/**
	 * This basically checks if the current xml event is a START TAG matching the given String. If it is <b>not</b>, then the next pull event is taken and
	 * the iteration stops when there is the start tag.</br> Refer to {@link #isStartTag()} for a subtle way of checking first.
	 * @param tagName name of a tag to match (null = anything)
	 */
	public void currentOrNextStartTag(@Nullable String tagName) {
		// The current event counts if it matches, so calling this twice in a row does not move
		// past a matching tag.
		if (!isStartTag(tagName)) {
			nextStartTag(tagName);
		}
	}

	/**
	 * Take xmlPullParser set to END_TAG event. And loop until it hits the END_TAG event.</br> <div align="center"> <b>Notice:</b> </div> </br> This
	 * method will skip the iteration if the current xml event is END TAG. To include checking if the current pull event is END TAG, use
	 * {@link #currentOrNextEndTag()}
	 */
	public void nextEndTag() {
		nextEndTag(null);
	}

	/**
	 * Take xmlPullParser set to END_TAG event. And loop until it hits the END_TAG event.</br> <div align="center">
	 * <b>Notice:</b> </div> </br> This method will skip the iteration if the current xml event is END TAG. To include checking if the current pull event is
	 * END TAG, use {@link #currentOrNextEndTag(String)}
	 * @param tagName END_TAG to stop at (pass null for any tag)
	 */
	public void nextEndTag(@Nullable String tagName) {
		/// Loop until the END_TAG event has been found
		do {
			// next() runs at least once, so an END_TAG that is already current is skipped. With a
			// tagName, end tags with other names at any depth are passed over.
			try {
				/// Take the next event
				while (next() != XmlPullParser.END_TAG) {
				}
			} catch (XmlPullParserException | IOException e) {
				e.printStackTrace();
				throw new IllegalStateException(e);
			}
		} while (tagName != null && !getName().equals(tagName)); /// If a tagName has been given then until the current position's tag name matches
	}

	/**
	 * This basically checks if the current xml event is of an END_TAG. If it is<b>not</b>, then the next pull event is taken and the iteration stops when
	 * there is the end tag.</br> Refer to {@link #isEndTag()} for a subtle way of checking first.
	 */
	public void currentOrNextEndTag() {
		currentOrNextEndTag(null);
	}

	/**
	 * This basically checks if the current xml event is a END TAG matching the given String. If it is <b>not</b>, then the next pull event is taken and
	 * the iteration stops when there is the end tag.</br> Refer to {@link #isEndTag()} for a subtle way of checking first.
	 * @param tagName name of a tag to match (null = anything)
	 */
	public void currentOrNextEndTag(@Nullable String tagName) {
		// Advances only when the current event is not a matching END_TAG.
		if (!isEndTag(tagName)) {
			nextEndTag(tagName);
		}
	}

	/**
	 * Returns true the xmlParser currently contains the START_TAG event.
	 */
	public boolean isStartTag() {
		return isStartTag(null);
	}

	/**
	 * Returns true the xmlParser currently contains the START_TAG event matching the <code>tagName</code> arg. You can safely assume that the currently
	 * held event is START_TAG if this method returns true.
	 * @param tagName XLM tag name. When null the check on name is not performed and only Start Tag is just checked.
	 */
	public boolean isStartTag(@Nullable String tagName) {
		try {
			// getEventType only reads the current event and never moves the parser.
			if (getEventType() == XmlPullParser.START_TAG) {
				// Names are compared with equals, so matching is exact and case-sensitive.
				return tagName == null || getName().equals(tagName);
			} else {
				return false;
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Returns true the xmlParser currently contains the END_TAG event.
	 */
	public boolean isEndTag() {
		return isEndTag(null);
	}

	/**
	 * Returns true the xmlParser currently contains the END_TAG event matching the <code>tagName</code> arg. You can safely assume that the currently
	 * held event is END_TAG if this method returns true.
	 * @param tagName XLM tag name. When null the check on name is not performed and only End Tag is just checked.
	 */
	public boolean isEndTag(@Nullable String tagName) {
		try {
			if (getEventType() == XmlPullParser.END_TAG) {
				return tagName == null || getName().equals(tagName);
			} else {
				return false;
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Returns true the xmlParser currently <b>does not<b> contain the END_TAG event.
	 */
	public boolean isNotEndTag() {
		return isNotEndTag(null);
	}

	/**
	 * Returns true the xmlParser currently <b>does not<b> contain the END_TAG event matching the <code>tagName</code> arg.
	 * @param tagName XLM tag name. When null the check on name is not performed and only End Tag is just checked.
	 */
	public boolean isNotEndTag(@Nullable String tagName) {
		return !isEndTag(tagName);
	}

	/**
	 * Get the value of an attribute from the current tag (or null if not found).
	 * @param attributesName Name of attribute
	 * @return the wanted attribute
	 */
	@Nullable
	public String getAttributeValue(String attributesName) {
		String retVal = null;
		// getAttributeCount is 0 here, or -1 when the current event is not a START_TAG; in both
		// cases the result is null.
		if (getAttributeCount() == 0) {
			retVal = null;
		} else {
			for (int i = 0; i < getAttributeCount(); i++) {
				// Matches on the name only and ignores namespaces; the first matching attribute
				// wins.
				if (getAttributeName(i).equals(attributesName)) {
					retVal = getAttributeValue(i);
					break;
				}
			}
		}
		return retVal;
	}

	/**
	 * Returns text from current xml position. You should call this method when the xmlParser is set to a START_TAG event. The text returned by this method
	 * is NOT bound to any tag names!
	 */
	public String getCurrentTagsValue() {
		return getCurrentTagsValue(null);
	}

	/**
	 * Returns text from current xml position while ensuring that the event is a START_TAG event AND that the current position's tag name matches the
	 * {@code tagName}.
	 * @param tagName name of the tag who's text is being retrieved (aka START_TAG). Optional - null will return text for any START_TAG.
	 * @return The String contained between the current START_TAG and the next END_TAG
	 */
	public String getCurrentTagsValue(@Nullable String tagName) {
		// The event type and the name are checked separately so each failure gives its own
		// message.
		if (!isStartTag()) {
			throw new IllegalStateException("You can't get the text value if the current event is not Start Tag");
		} else if (tagName != null && !getName().equals(tagName)) {
			throw new IllegalStateException("The current tags name does not match the given param: " + tagName);
		}
		try {
			// nextText leaves the parser on this element's END_TAG and throws if the element has
			// child elements.
			return nextText();
		} catch (XmlPullParserException | IOException e) {
			e.printStackTrace();
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Returns text from next tag delimited by START_TAG and END_TAG (maximum two tags)! In case of having multiple tags: Look for {@link #getCurrentTagsValue()}
	 * All the XML tag names are ignored (Not used)
	 */
	@Nullable
	public String getNextTagsValue() {
		return getNextTagsValue(null);
	}

	/**
	 * Returns text from next tag delimited by START_TAG and END_TAG (maximum two tags)! In case of having multiple tags: Look for {@link #getCurrentTagsValue()}
	 * @param tagName name of the tag to stop at START_TAG event. Optional - null will return text for any START_TAG.
	 * @return the String contained between the current START_TAG and the next END_TAG
	 */
	public String getNextTagsValue(@Nullable String tagName) {
		// nextStartTag always advances first, so a START_TAG that is current now is skipped and
		// the next one is read.
		nextStartTag(tagName);
		try {
			return nextText();
		} catch (XmlPullParserException | IOException e) {
			e.printStackTrace();
			throw new IllegalStateException(e);
		}
	}

	/**
	 * This basically checks if the current xml event is a START TAG. If it is, then text is checked, but if the current xml event is
	 * <b>not</b> START TAG, then the next pull event is taken and the iteration stops when there is the start tag.</br> Refer to {@link #isStartTag()} for
	 * a subtle way of checking first.
	 */
	public String getCurrentOrNextTagsValue() {
		return getCurrentOrNextTagsValue(null);
	}

	/**
	 * This basically checks if the current xml event is a START TAG matching the given String. If it is, then text is checked, but if the current xml
	 * event is <b>not</b> START TAG, then the next pull event is taken and the iteration stops when there is the start tag.</br> Refer to
	 * {@link #isStartTag()} for a subtle way of checking first.
	 * @param tagName name of a tag to match (null = anything)
	 */
	public String getCurrentOrNextTagsValue(@Nullable String tagName) {
		/// If the current tag is not START_TAG try to find next one
		currentOrNextStartTag(tagName);
		try {
			return nextText();
		} catch (XmlPullParserException | IOException e) {
			e.printStackTrace();
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Check if the next start or end tag is END_TAG (whatever name): use this method if you don't know about the order of or number of the tags
	 */
	public boolean isNextTagAnEndTag() {
		return isNextTagAnEndTag(null);
	}

	/**
	 * Check if the next start or end tag is END_TAG with the given name: use this method if you don't know about the order of or number of the tags
	 * @param tagName the tag name to match
	 */
	public boolean isNextTagAnEndTag(@Nullable String tagName) {
		// The parser moves to the next tag even when the result is false, and tagName is compared
		// only against that one tag, not searched for.
		nextStartOrEndTag();
		return isEndTag(tagName);
	}

	/**
	 * Check if the next start or end tag is not END_TAG (whatever name): use this method if you don't know about the order of or number of the tags
	 */
	public boolean isNextTagNotAnEndTag() {
		return isNextTagNotAnEndTag(null);
	}

	/**
	 * Check if the next start or end tag is not END_TAG with the given name: use this method if you don't know about the order of or number of the tags
	 * @param tagName the tag name to match
	 */
	public boolean isNextTagNotAnEndTag(@Nullable String tagName) {
		return !isNextTagAnEndTag(tagName);
	}

	/**
	 * Check if the next start or end tag is START_TAG (whatever name): use this method if you don't know about the order of or number of the tags
	 */
	public boolean isNextTagAStartTag() {
		return isNextTagAStartTag(null);
	}

	/**
	 * Check if the next start or end tag is START_TAG with the given name: use this method if you don't know about the order of or number of the tags
	 * @param tagName the tag name to match
	 */
	public boolean isNextTagAStartTag(@Nullable String tagName) {
		// The parser moves here as well, so calling isNextTagAStartTag and then isNextTagAnEndTag
		// checks two different tags.
		nextStartOrEndTag();
		return isStartTag(tagName);
	}

	/**
	 * Moves to the next START_TAG or END_TAG event: use this method if you don't know about the order of or number of the tags
	 */
	public void nextStartOrEndTag() {
		nextStartOrEndTag(null);
	}

	/**
	 * Moves to the next START_TAG or END_TAG event: use this method if you don't know about the order of or number of the tags
	 * @param tagName the tag name to match
	 */
	public void nextStartOrEndTag(@Nullable String tagName) {
		// Unlike the other navigation methods, parser exceptions here are printed and swallowed,
		// so the caller then inspects whatever event the parser stopped on.
		try {
			// && binds tighter than ||, so the loop continues while the event is not a tag, or
			// while a name was given and does not match; start and end tags with that name both
			// stop it.
			int eventType;
			/// Loop until the START_TAG or END_TAG event has been found
			do {
				/// Take the next event
				eventType = next();
			} while (eventType != XmlPullParser.START_TAG && eventType != XmlPullParser.END_TAG
					|| tagName != null && !getName().equals(tagName)); /// If a tagName has been given then until the current position's tag name matches
		} catch (XmlPullParserException | IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Check if the event type is TEXT (may contain white spaces!).
	 */
	public boolean isText() {
		try {
			// Text made only of whitespace also counts as TEXT.
			return getEventType() == XmlPullParser.TEXT;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			throw new IllegalStateException(e);
		}
	}

	//////////////////////////////////////////////////////////
	//////////////// Xml Pull Parser interface ///////////////
	//////////////////////////////////////////////////////////

	@Override
	public void setFeature(String name, boolean state) throws XmlPullParserException {
		// The methods below forward to aXmlPullParser unchanged, so their results, nulls and
		// exceptions are those of the platform parser.
		aXmlPullParser.setFeature(name, state);
	}

	@Override
	public boolean getFeature(String name) {
		return aXmlPullParser.getFeature(name);
	}

	@Override
	public void setProperty(String name, Object value) throws XmlPullParserException {
		aXmlPullParser.setProperty(name, value);
	}

	@Override
	public Object getProperty(String name) {
		return aXmlPullParser.getProperty(name);
	}

	@Override
	public void setInput(Reader in) throws XmlPullParserException {
		// setInput restarts parsing on the new Reader and drops the current position.
		aXmlPullParser.setInput(in);
	}

	@Override
	public void setInput(InputStream inputStream, String inputEncoding) throws XmlPullParserException {
		aXmlPullParser.setInput(inputStream, inputEncoding);
	}

	@Override
	public String getInputEncoding() {
		return aXmlPullParser.getInputEncoding();
	}

	@Override
	public void defineEntityReplacementText(String entityName, String replacementText) throws XmlPullParserException {
		aXmlPullParser.defineEntityReplacementText(entityName, replacementText);
	}

	@Override
	public int getNamespaceCount(int depth) throws XmlPullParserException {
		return aXmlPullParser.getNamespaceCount(depth);
	}

	@Override
	public String getNamespacePrefix(int pos) throws XmlPullParserException {
		return aXmlPullParser.getNamespacePrefix(pos);
	}

	@Override
	public String getNamespaceUri(int pos) throws XmlPullParserException {
		return aXmlPullParser.getNamespaceUri(pos);
	}

	@Override
	public String getNamespace(String prefix) {
		return aXmlPullParser.getNamespace(prefix);
	}

	@Override
	public int getDepth() {
		return aXmlPullParser.getDepth();
	}

	@Override
	public String getPositionDescription() {
		return aXmlPullParser.getPositionDescription();
	}

	@Override
	public int getLineNumber() {
		return aXmlPullParser.getLineNumber();
	}

	@Override
	public int getColumnNumber() {
		return aXmlPullParser.getColumnNumber();
	}

	@Override
	public boolean isWhitespace() throws XmlPullParserException {
		return aXmlPullParser.isWhitespace();
	}

	@Override
	public String getText() {
		return aXmlPullParser.getText();
	}

	@Override
	public char[] getTextCharacters(int[] holderForStartAndLength) {
		return aXmlPullParser.getTextCharacters(holderForStartAndLength);
	}

	@Override
	public String getNamespace() {
		return aXmlPullParser.getNamespace();
	}

	@Override
	public String getName() {
		return aXmlPullParser.getName();
	}

	@Override
	public String getPrefix() {
		return aXmlPullParser.getPrefix();
	}

	@Override
	public boolean isEmptyElementTag() throws XmlPullParserException {
		return aXmlPullParser.isEmptyElementTag();
	}

	@Override
	public int getAttributeCount() {
		return aXmlPullParser.getAttributeCount();
	}

	@Override
	public String getAttributeNamespace(int index) {
		return aXmlPullParser.getAttributeNamespace(index);
	}

	@Override
	public String getAttributeName(int index) {
		return aXmlPullParser.getAttributeName(index);
	}

	@Override
	public String getAttributePrefix(int index) {
		return aXmlPullParser.getAttributePrefix(index);
	}

	@Override
	public String getAttributeType(int index) {
		return aXmlPullParser.getAttributeType(index);
	}

	@Override
	public boolean isAttributeDefault(int index) {
		return aXmlPullParser.isAttributeDefault(index);
	}

	@Override
	public String getAttributeValue(int index) {
		return aXmlPullParser.getAttributeValue(index);
	}

	@Override
	public String getAttributeValue(String namespace, String name) {
		return aXmlPullParser.getAttributeValue(namespace, name);
	}

	@Override
	public int getEventType() throws XmlPullParserException {
		return aXmlPullParser.getEventType();
	}

	@Override
	public int next() throws XmlPullParserException, IOException {
		// Every navigation helper above moves the parser through this method. The platform parser
		// returns END_DOCUMENT again at the end instead of throwing, so the end is reported here
		// and a helper looking for a missing tag stops instead of looping forever.
		if (aXmlPullParser.getEventType() == XmlPullParser.END_DOCUMENT) {
			throw new XmlPullParserException("already reached end of XML input", this, null);
		}
		return aXmlPullParser.next();
	}

	@Override
	public int nextToken() throws XmlPullParserException, IOException {
		return aXmlPullParser.nextToken();
	}

	@Override
	public void require(int type, String namespace, String name) throws XmlPullParserException, IOException {
		aXmlPullParser.require(type, namespace, name);
	}

	@Override
	public String nextText() throws XmlPullParserException, IOException {
		// Leaves the parser on the END_TAG that closes the text.
		return aXmlPullParser.nextText();
	}

	@Override
	public int nextTag() throws XmlPullParserException, IOException {
		return aXmlPullParser.nextTag();
	}

	//////////////////////////////////
	//////////////// Inner classes ///
	//////////////////////////////////

	/**
	 * A Builder of the {@link XmlParser} class allowing for easy configuration of the object
	 */
	public static class Builder implements IBuilder<XmlParser> {

		/**
		 * Both fields start as null. With no Reader, build gives a parser without input, and with
		 * no tag name it makes no initial move.
		 */
		private Reader aReader;
		private String aTagNameToStartWith;

		/**
		 * Default constructor resets all fields to null/default values
		 */
		public Builder() {
			/// Default constructor works using the setters
		}

		/**
		 * Data constructor initializing necessary Builder fields
		 * @param xml The XML to feed the parser with
		 */
		public Builder(String xml) {
			// A null xml makes StringReader throw NullPointerException. An empty string is
			// accepted here, unlike newXmlParser(String).
			this(new StringReader(xml));
		}

		/**
		 * Data constructor initializing necessary Builder fields
		 * @param reader The Reader for which the parser will set itself up
		 */
		public Builder(Reader reader) {
			this.aReader = reader;
		}

		/**
		 * The name of the tag which the XmlPullParser will immediately move to
		 * @param val The name of the tag
		 */
		public Builder setTagNameToStartWith(String val) {
			// A null or empty value means build makes no initial move.
			this.aTagNameToStartWith = val;
			return this;
		}

		/**
		 * Create an {@link XmlParser} object so that it is set up according to the builder data
		 * @return the XmlParser based on the data of the Builder object
		 * @see {@link XmlParser#buildXmlParser(Builder)}
		 */
		@Override
		public XmlParser build() {
			// Each call creates a new parser, but all of them read from the same Reader held by
			// this builder.
			return buildXmlParser(this);
		}
	}

}
