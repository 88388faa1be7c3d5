/*
 * Reads small XML Download documents through the mapper built by MobileResult.createObjectMapper
 * and checks how empty elements come out. An empty element for a text field is read as an empty
 * string, while an empty element for a numeric field makes the whole read fail with
 * JsonMappingException.
 */
package ch.dorlavo.speedtest.library.data.model.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import ch.dorlavo.speedtest.library.data.model.Download;
import ch.dorlavo.speedtest.library.data.model.builder.MobileResult;

import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;

/** Empty and missing values as the result mapper reads them through EmptyDataHandler. */
public class EmptyDataHandlerTest {

    /**
     * JUnit 4 makes a fresh instance for each test method, so each test gets its own mapper.
     */
    private final ObjectMapper mapper = MobileResult.createObjectMapper();

    @Test
    public void emptyStringsStayEmptyAndEmptyNumbersAreRejected() throws Exception {
        // InitWaitTime is filled in here so the assertions can show that the empty StartLocation
        // did not stop the rest of the element from being read.
        Download read = mapper.readValue("<Download><StartLocation></StartLocation><InitWaitTime>7</InitWaitTime></Download>", Download.class);
        assertEquals("", read.getStartLocation());
        assertEquals(7, read.getInitWaitTime());
        // The numeric field is not defaulted to 0. The read must throw instead.
        assertThrows(JsonMappingException.class,
                () -> mapper.readValue("<Download><InitWaitTime></InitWaitTime></Download>", Download.class));
    }
}
