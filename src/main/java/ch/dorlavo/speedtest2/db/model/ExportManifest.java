/*
 * Describes an export with a name, a date, a numeric type, a result count and a description, and
 * reads or writes that description as XML. Every store and read method builds a fresh Persister
 * with an AnnotationStrategy, so the @Convert annotations on the fields take effect and the date
 * travels as epoch milliseconds. The File overloads open a FileWriter or FileReader, delegate to
 * the Writer or Reader overloads and close the stream in a finally block; the other overloads
 * leave closing to the caller.
 */
package ch.dorlavo.speedtest2.db.model;

import net.iharder.Base64;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamException;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.convert.AnnotationStrategy;
import org.simpleframework.xml.convert.Convert;
import org.simpleframework.xml.convert.ConvertException;
import org.simpleframework.xml.core.PersistenceException;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.stream.NodeException;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Elements are written in this order; name, date and type must be present when reading, while
 * results-size and description may be absent.
 */
@Order(elements = { "name", "date", "type", "results-size", "description" })
public class ExportManifest {

	@Element(name = "name", required = true)
	@Convert(EmptyStringConverter.class)
	protected String name;
	
	@Element(name = "date", required = true)
	@Convert(DateConverter.class)
	protected Date date;

	@Element(name = "type", required = true)
	protected int type;

	// When this element is absent the field keeps its default of 0.
	@Element(name = "results-size", required = false)
	protected long resultsSize;

	@Element(name = "description", required = false)
	@Convert(EmptyStringConverter.class)
	protected String description;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public long getResultsSize() {
		return resultsSize;
	}

	public void setResultsSize(long resultsSize) {
		this.resultsSize = resultsSize;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	// The AnnotationStrategy is needed for the @Convert annotations on the fields to be applied
	// during both writing and reading.
	private static Serializer createSerializer() {
		AnnotationStrategy strategy = new AnnotationStrategy();
		return new Persister(strategy);
	}

	public static void storeAsXml(ExportManifest obj, Writer writer) 
			throws IOException, IllegalAccessException,	InstantiationException, 
			NoSuchMethodException, InvocationTargetException, 
			XMLStreamException, ConvertException, 
			PersistenceException, NodeException, XmlPullParserException, Exception {
		// Flushing pushes the buffered XML out; the writer itself stays open for the caller.
		Serializer serializer = createSerializer();
		serializer.write(obj, writer);
		writer.flush();
	}

	public static void storeAsXml(ExportManifest obj, Base64.OutputStream os) 
			throws IOException, IllegalAccessException, InstantiationException,
			NoSuchMethodException, InvocationTargetException, 
			XMLStreamException, ConvertException, 
			PersistenceException, NodeException, XmlPullParserException, Exception {
		// The XML bytes go through the Base64 stream, which is flushed here but not closed.
		Serializer serializer = createSerializer();
		serializer.write(obj, os);
		os.flush();
	}

	public static void storeAsXml(ExportManifest obj, File file)
			throws IOException, IllegalAccessException, InstantiationException,
			NoSuchMethodException, InvocationTargetException, 
			XMLStreamException, ConvertException, 
			PersistenceException, NodeException, XmlPullParserException, Exception {
		// FileWriter uses the platform default charset; the finally block closes the file even
		// when serialization throws, and that exception still propagates to the caller.
		FileWriter writer = new FileWriter(file);
		try {
			storeAsXml(obj, writer);
			writer.flush();
		} finally {
			writer.close();
		}
	}

	public static ExportManifest readFromXml(Reader reader) 
			throws IOException, ClassNotFoundException, IllegalAccessException,
			InstantiationException, NoSuchMethodException, 
			InvocationTargetException, ParseException, 
			ParserConfigurationException, XMLStreamException, 
			ConvertException, PersistenceException, 
			NodeException, SAXException, XmlPullParserException, Exception {
		Serializer serializer = createSerializer();
		// The reader is not closed here; a missing required element or unparsable date text makes
		// the read throw.
		return serializer.read(ExportManifest.class, reader);
	}

	public static ExportManifest readFromXml(InputStream is) 
			throws IOException, ClassNotFoundException, IllegalAccessException,
			InstantiationException, NoSuchMethodException, 
			InvocationTargetException, ParseException, 
			ParserConfigurationException, XMLStreamException, 
			ConvertException, PersistenceException, 
			NodeException, SAXException, XmlPullParserException, Exception {
		Serializer serializer = createSerializer();
		// Same as the Reader overload, with the caller keeping ownership of the stream.
		return serializer.read(ExportManifest.class, is);
	}
	
	public static ExportManifest readFromXml(File file) 
			throws IOException, ClassNotFoundException, IllegalAccessException,
			InstantiationException, NoSuchMethodException, 
			InvocationTargetException, ParseException, 
			ParserConfigurationException, XMLStreamException, 
			ConvertException, PersistenceException, 
			NodeException, SAXException, XmlPullParserException, Exception {
		// Read with the platform default charset, matching the File store overload; the reader is
		// closed whether or not parsing succeeds, and mf is returned only after a successful read.
		FileReader reader = new FileReader(file);
		ExportManifest mf;
		try {
			mf = readFromXml(reader);
		} finally {
			reader.close();
		}
		return mf;
	}
}
