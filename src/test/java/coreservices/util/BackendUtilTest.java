package coreservices.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import coreservices.models.InstalledBaseCollectionTypeJsonConverter;

import domain.backend.mbb.v1.models.IValidatableObject;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.installedbase.InstalledBaseCollectionType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.installedbase.InstalledBasePutRequest;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class BackendUtilTest {

    /** The installed base PUT the configuration manager sends, built from the shipped InstalledBase.json. */
    private static InstalledBasePutRequest installedBasePutRequest() throws Exception {
        String json = new String(Files.readAllBytes(Paths.get("config", "InstalledBase.json")), StandardCharsets.UTF_8);
        InstalledBasePutRequest request = new InstalledBasePutRequest();
        request.setInstalledBaseCollection((InstalledBaseCollectionType)
                new InstalledBaseCollectionTypeJsonConverter().fromJsonString(json));
        return request;
    }

    @Test
    public void xmlExiAndGzipRoundTrip() throws Exception {
        InstalledBasePutRequest request = installedBasePutRequest();
        String schema = request.getXSDschemaName();

        String xml = BackendUtil.serializeXmlData(request, "test", true);
        assertNotNull(xml);
        assertTrue(xml, xml.contains("0075"));
        assertEquals(request, BackendUtil.parseXmlData(xml, "test", true));

        byte[] exi = BackendUtil.serializeExiData(request, schema, "test", true);
        assertNotNull(exi);
        Object fromExi = BackendUtil.parseExiData(exi, schema, "test", true);
        assertEquals(request, fromExi);
        assertTrue(fromExi instanceof IValidatableObject);

        byte[] gzip = BackendUtil.serializeGzipData(request, schema, "test", true);
        assertTrue(BackendUtil.isGZIPStream(gzip));
        assertEquals(request, BackendUtil.parseXmlGzipData(gzip, schema, "test", true));
    }
}
