package ch.dorlavo.speedtest2.db.model;

import ch.dorlavo.speedtest.library.data.model.builder.MobileResult;
import ch.dorlavo.speedtest.library.data.model.mobile.PerformanceMobile;

import com.fasterxml.jackson.databind.ObjectMapper;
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

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamException;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.convert.ConvertException;
import org.simpleframework.xml.core.PersistenceException;
import org.simpleframework.xml.stream.NodeException;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This is the "root" model class for managing (storing and reading) the data of mobile phone
 * speed test results to and from a file before being sent to the server. This way the app can
 * still access this data later on.
 */
@Root(name = "ServerUploadRoot")
@Order(elements = {
        "details", "performanceMobile"
})
public class ServerUploadRoot {

    /**
     * The details of the speed test where certain meta information about
     * the test is kept (if existing).
     */
    @Element(name = "details", required = true)
    protected Details details;

    /**
     * The actual mobile speed test result and related data.
     */
    @Element(name = "performanceMobile", required = true)
    protected PerformanceMobile performanceMobile;

    /**
     * Gets the value of the {@link #details} property.
     *
     * @return the {@link Details} model.
     */
    public Details getDetails() {
        return details;
    }

    /**
     * Sets the value of the {@link #details} property.
     *
     * @param details value of the {@link #details} property.
     */
    public void setDetails(Details details) {
        this.details = details;
    }

    /**
     * Gets the value of the {@link #performanceMobile} property.
     *
     * @return the {@link PerformanceMobile} model.
     */
    public PerformanceMobile getPerformanceMobile() {
        return performanceMobile;
    }

    /**
     * Sets the value of the {@link #performanceMobile} property.
     *
     * @param performanceMobile value of the {@link #performanceMobile} property.
     */
    public void setPerformanceMobile(PerformanceMobile performanceMobile) {
        this.performanceMobile = performanceMobile;
    }

    /**
     * Create a structured object with wrapped model data in a specific format.
     *
     * @param mobileResult    A mobile speed test result.
     * @param referenceServer (optional) The reference server of the test; if null, the test
     *                        server of the result is used.
     * @param localMobileIp   (optional) device's IP address, can be null
     * @return An instance of this object structure.
     */
    public static ServerUploadRoot createModel(PerformanceMobile mobileResult, String referenceServer, String localMobileIp) {
        // A null referenceServer means mobileResult and its test result must be non-null, because
        // the test server is read from them; mobileResult is always dereferenced on that path.
        ServerUploadRoot result = new ServerUploadRoot();
        Details details = new Details();

        if (referenceServer == null) {
            details.setReferenceServer(mobileResult.getTestResult().getTestServer());
        } else {
            details.setReferenceServer(referenceServer);
        }

        // A missing IP is stored as an empty string, so the details element always carries a
        // non-null local IP for the upload call to read back.
        if (localMobileIp == null) {
            details.setLocalMobileIp("");
        } else {
            details.setLocalMobileIp(localMobileIp);
        }

        result.setDetails(details);
        // The result is kept by reference. Later changes to mobileResult show up in this model
        // until it is written out.
        result.setPerformanceMobile(mobileResult);
        return result;
    }

    /**
     * Create a pre-configured custom serializer to store and fetch performance results to/from
     * an XML format.
     *
     * @return The library's XML mapper for mobile results.
     */
    private static ObjectMapper createSerializer() {
        // Every store and read builds its serializer here, so both directions use the same
        // mapper. PerformanceMobile carries Jackson XML annotations, so the library's mapper
        // writes and reads the whole document.
        return MobileResult.createObjectMapper();
    }

    /**
     * Store performance results to an XML format.
     *
     * @param model  A wrapped mobile result model with specific data to be stored.
     * @param writer Any writer where the model data should be saved.
     * @throws java.io.IOException
     * @throws java.lang.IllegalAccessException
     * @throws java.lang.InstantiationException
     * @throws java.lang.NoSuchMethodException
     * @throws java.lang.reflect.InvocationTargetException
     * @throws javax.xml.stream.XMLStreamException
     * @throws org.simpleframework.xml.convert.ConvertException
     * @throws org.simpleframework.xml.core.PersistenceException
     * @throws org.simpleframework.xml.stream.NodeException
     * @throws org.xmlpull.v1.XmlPullParserException
     */
    public static void storeAsXml(ServerUploadRoot model, Writer writer)
            throws IOException, IllegalAccessException, InstantiationException,
            NoSuchMethodException, InvocationTargetException, XMLStreamException,
            ConvertException, PersistenceException, NodeException, XmlPullParserException, Exception {

        ObjectMapper serializer = createSerializer();

        // Write the data model to a writer/file.
        writer.write(serializer.writeValueAsString(model));
        // The writer is only flushed, not closed. The caller that opened it stays responsible for
        // closing it.
        writer.flush();
    }

    /**
     * Store performance results to an XML format.
     *
     * @param model        A wrapped mobile result model with specific data to be stored.
     * @param outputStream Any output stream where the model data should be saved.
     * @throws java.io.IOException
     * @throws java.lang.IllegalAccessException
     * @throws java.lang.InstantiationException
     * @throws java.lang.NoSuchMethodException
     * @throws java.lang.reflect.InvocationTargetException
     * @throws javax.xml.stream.XMLStreamException
     * @throws org.simpleframework.xml.convert.ConvertException
     * @throws org.simpleframework.xml.core.PersistenceException
     * @throws org.simpleframework.xml.stream.NodeException
     * @throws org.xmlpull.v1.XmlPullParserException
     */
    public static void storeAsXml(ServerUploadRoot model, Base64.OutputStream outputStream)
            throws IOException, IllegalAccessException, InstantiationException,
            NoSuchMethodException, InvocationTargetException, XMLStreamException,
            ConvertException, PersistenceException, NodeException, XmlPullParserException, Exception {

        ObjectMapper serializer = createSerializer();

        // Write the data model to an output stream.
        outputStream.write(serializer.writeValueAsBytes(model));
        // Flushed but left open; closing the Base64 stream is up to the caller.
        outputStream.flush();
    }

    /**
     * Store performance results to a file.
     *
     * @param model A wrapped mobile result model with specific data to be stored.
     * @param file  A file where the model data should be saved.
     * @throws java.io.IOException
     * @throws java.lang.IllegalAccessException
     * @throws java.lang.InstantiationException
     * @throws java.lang.NoSuchMethodException
     * @throws java.lang.reflect.InvocationTargetException
     * @throws javax.xml.stream.XMLStreamException
     * @throws org.simpleframework.xml.convert.ConvertException
     * @throws org.simpleframework.xml.core.PersistenceException
     * @throws org.simpleframework.xml.stream.NodeException
     * @throws org.xmlpull.v1.XmlPullParserException
     */
    public static void storeAsXml(ServerUploadRoot model, File file)
            throws IOException, IllegalAccessException, InstantiationException,
            NoSuchMethodException, InvocationTargetException, XMLStreamException,
            ConvertException, PersistenceException, NodeException, XmlPullParserException, Exception {

        // Open the model data file as a writer then store as XML.
        Writer writer = new FileWriter(file);
        // FileWriter replaces any existing content of the file. It uses the platform default
        // charset, which is the one FileReader uses in readFromXml(File).
        try {
            storeAsXml(model, writer);
            writer.flush();
        } finally {
            // This overload opened the writer, so it closes it; the Writer overload never does.
            writer.close();
        }
    }

    /**
     * Read performance results from an XML format.
     *
     * @param reader Any reader from where the model data should be loaded.
     * @return A resulting object representation from the XML model file content.
     * @throws java.io.IOException
     * @throws java.lang.IllegalAccessException
     * @throws java.lang.InstantiationException
     * @throws java.lang.NoSuchMethodException
     * @throws java.lang.reflect.InvocationTargetException
     * @throws javax.xml.parsers.ParserConfigurationException
     * @throws java.text.ParseException
     * @throws javax.xml.stream.XMLStreamException
     * @throws org.simpleframework.xml.convert.ConvertException
     * @throws org.simpleframework.xml.core.PersistenceException
     * @throws org.simpleframework.xml.stream.NodeException
     * @throws org.xml.sax.SAXException
     * @throws org.xmlpull.v1.XmlPullParserException
     */
    public static ServerUploadRoot readFromXml(Reader reader)
            throws IOException, ClassNotFoundException, IllegalAccessException,
            InstantiationException, NoSuchMethodException, InvocationTargetException,
            ParseException, ParserConfigurationException, XMLStreamException,
            ConvertException, PersistenceException, NodeException, SAXException, XmlPullParserException, Exception {

        ObjectMapper serializer = createSerializer();
        return serializer.readValue(reader, ServerUploadRoot.class);
    }

    /**
     * Read performance results from an XML format.
     *
     * @param inputStream Any input stream from where the model data should be loaded.
     * @return A resulting object representation from the XML model file content.
     * @throws java.io.IOException
     * @throws java.lang.IllegalAccessException
     * @throws java.lang.InstantiationException
     * @throws java.lang.NoSuchMethodException
     * @throws java.lang.reflect.InvocationTargetException
     * @throws javax.xml.parsers.ParserConfigurationException
     * @throws java.text.ParseException
     * @throws javax.xml.stream.XMLStreamException
     * @throws org.simpleframework.xml.convert.ConvertException
     * @throws org.simpleframework.xml.core.PersistenceException
     * @throws org.simpleframework.xml.stream.NodeException
     * @throws org.xml.sax.SAXException
     * @throws org.xmlpull.v1.XmlPullParserException
     */
    public static ServerUploadRoot readFromXml(InputStream inputStream)
            throws IOException, ClassNotFoundException, IllegalAccessException,
            InstantiationException, NoSuchMethodException, InvocationTargetException,
            ParseException, ParserConfigurationException, XMLStreamException,
            ConvertException, PersistenceException, NodeException, SAXException, XmlPullParserException, Exception {

        ObjectMapper serializer = createSerializer();
        // Same serializer setup as the Reader overload. Character decoding is left to the XML
        // parser reading the bytes.
        return serializer.readValue(inputStream, ServerUploadRoot.class);
    }

    /**
     * Read performance results from a file.
     *
     * @param file A file from where the model data should be loaded.
     * @return A resulting object representation from the XML model file content.
     * @throws java.io.IOException
     * @throws java.lang.IllegalAccessException
     * @throws java.lang.InstantiationException
     * @throws java.lang.NoSuchMethodException
     * @throws java.lang.reflect.InvocationTargetException
     * @throws javax.xml.parsers.ParserConfigurationException
     * @throws java.text.ParseException
     * @throws javax.xml.stream.XMLStreamException
     * @throws org.simpleframework.xml.convert.ConvertException
     * @throws org.simpleframework.xml.core.PersistenceException
     * @throws org.simpleframework.xml.stream.NodeException
     * @throws org.xml.sax.SAXException
     * @throws org.xmlpull.v1.XmlPullParserException
     */
    public static ServerUploadRoot readFromXml(File file)
            throws IOException, ClassNotFoundException, IllegalAccessException,
            InstantiationException, NoSuchMethodException, InvocationTargetException,
            ParseException, ParserConfigurationException, XMLStreamException,
            ConvertException, PersistenceException, NodeException, SAXException, XmlPullParserException, Exception {

        // Open the model data file as a reader then load the XML.
        Reader reader = new FileReader(file);
        // Reads with the platform default charset, matching what storeAsXml(File) wrote on the
        // same device.
        ServerUploadRoot result;
        try {
            result = readFromXml(reader);
        } finally {
            // This overload owns the reader it opened and closes it after parsing.
            reader.close();
        }
        return result;
    }
}
