// Part of the backend stand-in (standins.Backend): the answers behind the MBB backend's jobs the unit gets over MQTT
// (standins.MqttBackend). Third-party trust store (tptruststore_v1): the backend keeps the root certificate container
// (RCC) for the unit, made of the root certificates the run gives it (DER, one after the other); the RCC download
// answers it (204 while there is none). Vehicle user list (userlist_v1): the backend keeps the users whom the vehicle's
// owner shares the vehicle with in the portal ("mbb-<login name>"/"portal-<login name>", as standins.backend.UserAnswers
// names them; set by the run, or by the standard-input line "backend vehicleuser <login name> <role>"); the vehicle's
// user list answer lists them, to be pushed to the vehicle.
package standins.backend;

import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.rolesandrightstypes.RoleType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.userdata.UserType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.userlist.GetVehicleUserListResponse;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.userlist.UserListType;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.Map;

import standins.Backend;
import standins.VehiclePeer;

public final class TrustStoreAnswers {

    private static volatile byte[] sContainer;
    private static final Map<String, RoleType> sVehicleUsers = new LinkedHashMap<>();

    private TrustStoreAnswers() {
    }

    public static void install() {
        Backend.handle("TPTDownloadRCCRequest", request -> {
            byte[] container = sContainer;
            return container != null ? Backend.Reply.bytes(200, "application/octet-stream", container)
                    : Backend.Reply.status(204);
        });
        Backend.handle("IAAUserListGetRequest", request -> {
            UserListType list = Models.create(UserListType.class);
            synchronized (sVehicleUsers) {
                for (Map.Entry<String, RoleType> user : sVehicleUsers.entrySet()) {
                    UserType entry = Models.create(UserType.class);
                    Models.set(entry, "mbbUserId", "mbb-" + user.getKey());
                    Models.set(entry, "ssoId", "portal-" + user.getKey());
                    Models.set(entry, "role", user.getValue());
                    Models.set(entry, "pushToVehicle", true);
                    Models.set(entry, "isInVehicle", false);
                    Models.add(list, "user", entry);
                }
            }
            GetVehicleUserListResponse response = Models.create(GetVehicleUserListResponse.class);
            Models.set(response, "userList", list);
            return Backend.Reply.model(request, response);
        });
        VehiclePeer.command("backend vehicleuser", words -> addVehicleUser(words[0], RoleType.fromString(words[1])));
        // "backend roots <certificate file> ...": the root certificates of the next container
        VehiclePeer.command("backend roots", words -> {
            X509Certificate[] certificates = new X509Certificate[words.length];
            for (int i = 0; i < words.length; i++) {
                certificates[i] = certificate(words[i]);
            }
            setRootCertificates(certificates);
        });
    }

    /** Reads an X.509 certificate file (PEM or DER). */
    public static X509Certificate certificate(String file) throws IOException, CertificateException {
        try (InputStream in = new FileInputStream(file)) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    /** The root certificates of the unit's next trust store container. */
    public static byte[] setRootCertificates(X509Certificate... certificates) throws CertificateEncodingException {
        ByteArrayOutputStream container = new ByteArrayOutputStream();
        for (X509Certificate certificate : certificates) {
            byte[] der = certificate.getEncoded();
            container.write(der, 0, der.length);
        }
        sContainer = container.toByteArray();
        return sContainer.clone();
    }

    /** A user the owner shares the vehicle with in the portal (login name, role). */
    public static void addVehicleUser(String loginName, RoleType role) {
        synchronized (sVehicleUsers) {
            sVehicleUsers.put(loginName, role);
        }
    }

    /** The role of a user in the vehicle's user list, or null. */
    public static RoleType vehicleUserRole(String loginName) {
        synchronized (sVehicleUsers) {
            return sVehicleUsers.get(loginName);
        }
    }
}
