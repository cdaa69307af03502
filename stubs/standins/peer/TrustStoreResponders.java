// Stand-in for the CAIMAN's third-party trust store on the system ECU (CAIMAN_TRUSTSTORE_UPDATE_JOB_REQ/_RESP on the
// CaiManager channel), as SystemConfigurationService hands it the root certificate container (RCC) the backend sent:
// the CAIMAN reads the container as X.509 root certificates (DER or PEM, one after the other); if it holds at least one
// and all parse, they become the trust store and the answer is status 0 with the container id (the first 8 bytes of
// the container's SHA-256, hex); else the trust store stays as it was and the answer is status 40 (parse error).
// CAIMAN_TRUSTSTORE_TIMESTAMP_REQ is answered with status 0 and the time of the container it holds: the newest
// notBefore of its certificates (UTC, "2030-01-01T00:00:00Z"), empty if it holds none.
package standins.peer;

import coreservices.util.TypeConvertUtils;

import domain.javasystem.v1.models.CaimanString;
import domain.javasystem.v1.models.RccTime;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.bouncycastle.util.encoders.Hex;

import standins.VehiclePeer;

public final class TrustStoreResponders {

    public static final int STATUS_OK = 0;
    public static final int STATUS_PARSE_ERROR = 40;

    private static volatile List<Certificate> sTrustStore = Collections.emptyList();
    private static volatile String sContainerId = "";

    private TrustStoreResponders() {
    }

    public static void install() {
        VehiclePeer.respond("CAIMAN_TRUSTSTORE_UPDATE_JOB_REQ", (id, request) -> {
            byte[] container = TypeConvertUtils.shortArrayToByteArray((short[]) Fields.get(request, "data"));
            int status = STATUS_PARSE_ERROR;
            String containerId = "";
            try {
                Collection<? extends Certificate> certificates = CertificateFactory.getInstance("X.509")
                        .generateCertificates(new ByteArrayInputStream(container));
                if (!certificates.isEmpty()) {
                    containerId = Hex.toHexString(MessageDigest.getInstance("SHA-256").digest(container), 0, 8)
                            .toUpperCase();
                    sTrustStore = Collections.unmodifiableList(new ArrayList<>(certificates));
                    sContainerId = containerId;
                    status = STATUS_OK;
                }
            } catch (CertificateException ex) {
                status = STATUS_PARSE_ERROR;
            }
            byte[] idBytes = containerId.getBytes(StandardCharsets.US_ASCII);
            VehiclePeer.send("CAIMAN_TRUSTSTORE_UPDATE_JOB_RESP", VehiclePeer.model("CAIMAN_TRUSTSTORE_UPDATE_JOB_RESP",
                    "status", status, "containerId", new CaimanString(idBytes.length, idBytes)));
        });
        VehiclePeer.respond("CAIMAN_TRUSTSTORE_TIMESTAMP_REQ", (id, request) ->
                VehiclePeer.send("CAIMAN_TRUSTSTORE_TIMESTAMP_RESP", VehiclePeer.model("CAIMAN_TRUSTSTORE_TIMESTAMP_RESP",
                        "data", Fields.create(RccTime.class, "rccStatus", STATUS_OK, "rccTime", containerTime()))));
    }

    /** The root certificates of the trust store the CAIMAN holds. */
    public static List<Certificate> trustStore() {
        return sTrustStore;
    }

    /** The time of the container the trust store came from: its newest certificate's notBefore ("" if none). */
    private static String containerTime() {
        Date newest = null;
        for (Certificate certificate : sTrustStore) {
            Date notBefore = ((X509Certificate) certificate).getNotBefore();
            if (newest == null || notBefore.after(newest)) {
                newest = notBefore;
            }
        }
        return (newest != null) ? newest.toInstant().toString() : "";
    }

    /** The id of the container the trust store came from ("" if none was applied). */
    public static String containerId() {
        return sContainerId;
    }
}
