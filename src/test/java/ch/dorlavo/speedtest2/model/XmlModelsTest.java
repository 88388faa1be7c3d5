/*
 * Round-trip tests for three XML models: ConnectionModel, ServerUploadRoot and ExportManifest.
 * Each model is written with storeAsXml, read back with readFromXml and compared field by field. A
 * document missing a required element must make reading throw.
 */
package ch.dorlavo.speedtest2.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;


import ch.dorlavo.speedtest.data.MobileIntervalLog;
import ch.dorlavo.speedtest.library.data.model.builder.MobileResult;
import ch.dorlavo.speedtest.library.data.model.mobile.MobileDescription;
import ch.dorlavo.speedtest.library.data.model.mobile.PerformanceMobile;
import ch.dorlavo.speedtest.library.measurement.configuration.MeasurementConfiguration;
import ch.dorlavo.speedtest2.db.model.ExportManifest;
import ch.dorlavo.speedtest2.db.model.ServerUploadRoot;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Collections;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XmlModelsTest {

    @Test
    public void connectionModelReadsStoresAndReadsBack() throws Exception {
        // The default section holds a hidden type (visible='false') and Default, the provider
        // section holds one fiber type, and the local section holds one lan type.
        String xml = "<connectionData><connectionLocal><connectionLocalType id='lan'/></connectionLocal>"
                + "<connectionDefault><connectionType id='hidden' visible='false'/><connectionType id='Default'/></connectionDefault>"
                + "<connectionProvider provider='ACME'><connectionType id='fiber'/></connectionProvider></connectionData>";
        ConnectionModel model = ConnectionModel.readFromXml(new StringReader(xml));
        StringWriter writer = new StringWriter();
        ConnectionModel.storeAsXml(model, writer);
        ConnectionModel back = ConnectionModel.readFromXml(new StringReader(writer.toString()));

        // After the round trip Default is the default type, and the hidden entry is left out of
        // the visible list, which leaves 1.
        assertEquals("Default", back.getConnectionDefault().getDefaultConnectionType().getId());
        assertEquals(1, back.getConnectionDefault().getVisibleConnectionType().size());
        assertEquals("lan", back.getConnectionLocal().getConnectionLocalType().get(0).getId());
        assertEquals("ACME", back.getConnectionProvider().get(0).getProvider());
        assertEquals("fiber", back.getConnectionProvider().get(0).getConnectionType().get(0).getId());
        // A provider needs at least one connection type.
        assertThrows(Exception.class, () -> ConnectionModel.readFromXml(new StringReader(
                xml.replace("<connectionType id='fiber'/>", ""))));
    }

    @Test
    public void serverUploadRootStoresAndReadsBackTheResult() throws Exception {
        // The result is built with an empty configuration and description and one log entry
        // created without a location, then turned into the PerformanceMobile model.
        PerformanceMobile result = new MobileResult(new MeasurementConfiguration(), null, null, null, null, new MobileDescription(),
                Collections.singletonList(MobileIntervalLog.create("FCTStart", null, "WIFI", null).toLogEntry())).createMobileResultModel();
        result.getTestResult().setSeriesID(4);
        result.getTestResult().setTestID(9);
        result.getTestResult().setTestServer("speedtest-server.example");
        StringWriter writer = new StringWriter();
        // createModel wraps the result with two null arguments, and the upload root is then
        // written and parsed again.
        ServerUploadRoot.storeAsXml(ServerUploadRoot.createModel(result, null, null), writer);
        ServerUploadRoot back = ServerUploadRoot.readFromXml(new StringReader(writer.toString()));

        assertEquals("speedtest-server.example", back.getDetails().getReferenceServer());
        // The local mobile IP comes back as an empty string here.
        assertEquals("", back.getDetails().getLocalMobileIp());
        assertEquals(4, back.getPerformanceMobile().getTestResult().getSeriesID());
        // the result read back is uploaded as the same XML as the original
        StringWriter original = new StringWriter();
        MobileResult.storeMobileResultAsXml(result, original);
        StringWriter readBack = new StringWriter();
        MobileResult.storeMobileResultAsXml(back.getPerformanceMobile(), readBack);
        assertEquals(original.toString(), readBack.toString());
    }

    @Test
    public void exportManifestStoresAndReadsBack() throws Exception {
        ExportManifest manifest = new ExportManifest();
        manifest.setName("my export");
        // The date carries milliseconds, 123, and the check below expects them to survive the
        // round trip.
        manifest.setDate(new Date(1700000000123L));
        manifest.setType(2);
        manifest.setResultsSize(17);
        StringWriter writer = new StringWriter();
        ExportManifest.storeAsXml(manifest, writer);
        ExportManifest back = ExportManifest.readFromXml(new StringReader(writer.toString()));

        assertEquals("my export", back.getName());
        assertEquals(1700000000123L, back.getDate().getTime());
        assertEquals(2, back.getType());
        assertEquals(17, back.getResultsSize());
        // Removing the name element makes reading fail, so name is required.
        assertThrows(Exception.class, () -> ExportManifest.readFromXml(new StringReader(
                writer.toString().replaceAll("<name>.*</name>", ""))));
    }
}
