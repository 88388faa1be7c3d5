/*
 * Root of the connection configuration mapped to XML with the Simple framework: a local section, a
 * default section and a list of providers, written in that element order. Every store and read
 * method builds a fresh Persister with an AnnotationStrategy through createSerializer, and the
 * File overloads open a Writer or Reader, delegate to the matching overload and close it
 * afterwards. The two transient fields, an internal-model flag and a URL, are not part of the XML,
 * so a model returned by readFromXml has them at false and null until the caller sets them.
 */
package ch.dorlavo.speedtest2.model;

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
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamException;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.Transient;
import org.simpleframework.xml.convert.AnnotationStrategy;
import org.simpleframework.xml.convert.ConvertException;
import org.simpleframework.xml.core.PersistenceException;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.stream.NodeException;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

@Root(name = "connectionData")
@Order(elements={"connectionLocal", "connectionDefault", "connectionProvider"})
public class ConnectionModel {
	// All three elements are required, so reading XML that lacks one of them fails in the Simple
	// framework; the provider list is inline, so connectionProvider elements sit directly under
	// connectionData with no wrapping element.
	@ElementList(required=true, inline=true, name="connectionProvider")
	protected List<ConnectionProvider> connectionProvider;
	@Element(required=true, name="connectionDefault")
	protected ConnectionDefault connectionDefault;
	@Element(required=true, name="connectionLocal")
	protected ConnectionLocal connectionLocal;
	
	// Transient fields are skipped by both storeAsXml and readFromXml.
	@Transient
	private boolean internalModel;
	@Transient
    private String url;

    public boolean isInternalModel() {
		return internalModel;
	}

	public void setInternalModel(boolean internalModel) {
		this.internalModel = internalModel;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Gets the value of the connectionLocal property.
	 * 
	 * @return possible object is {@link ConnectionLocal }
	 * 
	 */
	public ConnectionLocal getConnectionLocal() {
		// Returns the field as is, which stays null on a model built in code until the setter is
		// called.
		return connectionLocal;
	}

	/**
	 * Sets the value of the connectionLocal property.
	 * 
	 * @param value
	 *            allowed object is {@link ConnectionLocal }
	 * 
	 */
	public void setConnectionLocal(ConnectionLocal value) {
		this.connectionLocal = value;
	}

	/**
	 * Gets the value of the connectionDefault property.
	 * 
	 * @return possible object is {@link ConnectionDefault }
	 * 
	 */
	public ConnectionDefault getConnectionDefault() {
		return connectionDefault;
	}

	/**
	 * Sets the value of the connectionDefault property.
	 * 
	 * @param value
	 *            allowed object is {@link ConnectionDefault }
	 * 
	 */
	public void setConnectionDefault(ConnectionDefault value) {
		this.connectionDefault = value;
	}

	/**
	 * Gets the value of the connectionProvider property.
	 */
	public List<ConnectionProvider> getConnectionProvider() {
		// Creates an empty list on first access so callers can add providers to a model built in
		// code.
		if (connectionProvider == null) {
			connectionProvider = new ArrayList<ConnectionProvider>();
		}
		return this.connectionProvider;
	}
	
	
	// AnnotationStrategy makes the Persister honour converter annotations on the model classes.
	private static Serializer createSerializer() {
		AnnotationStrategy strategy = new AnnotationStrategy();
		return new Persister(strategy);
	}
	
	// Writes and flushes but doesn't close the writer; the caller keeps ownership.
	public static void storeAsXml(ConnectionModel cm, Writer writer) 
			throws IOException, IllegalAccessException, InstantiationException, 
			NoSuchMethodException, InvocationTargetException, XMLStreamException, 
			ConvertException, PersistenceException, NodeException, XmlPullParserException, Exception {
		
		Serializer s = createSerializer();
		s.write(cm, writer);
		writer.flush();
		
	}
	
	// Same as the Writer overload, writing into the given Base64 stream, which also stays open.
	public static void storeAsXml(ConnectionModel cm, Base64.OutputStream stream) 
			throws IOException, IllegalAccessException, InstantiationException, 
			NoSuchMethodException, InvocationTargetException, XMLStreamException, 
			ConvertException, PersistenceException, NodeException, XmlPullParserException, Exception {
		
		Serializer s = createSerializer();
		s.write(cm, stream);
		stream.flush();
	}
	
	public static void storeAsXml(ConnectionModel cm, File file) 
			throws IOException, IllegalAccessException, InstantiationException, 
			NoSuchMethodException, InvocationTargetException, XMLStreamException, 
			ConvertException, PersistenceException, NodeException, XmlPullParserException, Exception {
    	
		// FileWriter encodes with the platform default charset, and readFromXml(File) reads with
		// FileReader, which uses the same default.
		Writer writer = new FileWriter(file);
		try {
			storeAsXml(cm, writer);
			writer.flush();
		} finally {
			// Closes the file whether or not writing succeeded.
			writer.close();
		}
		
	}

	// Reads a complete model from the reader without closing it.
	public static ConnectionModel readFromXml(Reader reader) throws IOException, ClassNotFoundException, 
			IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, 
			ParseException, ParserConfigurationException, XMLStreamException, ConvertException, PersistenceException, 
			NodeException, SAXException, XmlPullParserException, Exception {
		
		Serializer s = createSerializer();
    	return s.read(ConnectionModel.class, reader);
		
	}
	
	// Stream variant; closing the stream is left to the caller.
	public static ConnectionModel readFromXml(InputStream stream) throws IOException, ClassNotFoundException, 
			IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, 
			ParseException, ParserConfigurationException, XMLStreamException, ConvertException, PersistenceException, 
			NodeException, SAXException, XmlPullParserException, Exception {
		
		Serializer s = createSerializer();
    	return s.read(ConnectionModel.class, stream);
		
	}
	
	public static ConnectionModel readFromXml(File file) throws IOException, ClassNotFoundException, 
			IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, 
			ParseException, ParserConfigurationException, XMLStreamException, ConvertException, PersistenceException, 
			NodeException, SAXException, XmlPullParserException, Exception {
    	
		// The reader is opened here and closed after the read, whether or not it succeeds.
		Reader reader = new FileReader(file);
		try {
			return readFromXml(reader);
		} finally {
			reader.close();
		}
		
	}

}
