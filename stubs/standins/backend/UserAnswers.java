// Stand-in for the MBB backend's user services (idp_v1 user info, spin_v3, userlist_v1, vehicleusers_v2), part of the
// backend stand-in (standins.Backend). The user of a request is the "mbb_id" query parameter of its URL (the service
// list's URLs carry the placeholder) or else the subject of its bearer token (as TokenAnswers issues them:
// "mbb-<login name>" for the MBB user, "portal-<login name>" for the SSO identity). The backend keeps the
// SPIN key the unit registers and answers a user's SPIN encrypted with it (packed digits, two a byte); the SPINs and
// the pairing codes it handed out are set by the run (setters, or the standard-input lines "backend spin <login name>
// <SPIN>", "backend pairingcode <code> <login name>", "backend secondaryuser <login name>"). A SPIN validation whose hash is not
// the one of the user's SPIN is refused with the roles and rights fault (the tries left, the lock after the last one).
// An owner verification whose hash matches a handed-out code makes that code's user the primary
// user of the vehicle (the stand-in serves one vehicle: requests carry no vehicle identity it could check), the
// others becoming secondary users; the vehicle's user list answer lists them (204 while there are none); a code never
// handed out is refused with the backend's error (SELF_REG_NO_PAIRING). A user's data carries his role: primary once
// paired, else the one of the vehicle's user list (TrustStoreAnswers), else secondary.
package standins.backend;

import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.error.genericerror.ErrorResponse;
import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.error.genericerror.ErrorType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.privilegedusers.ReadableName;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.privilegedusers.ReadingVehicleUserListResponse;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.privilegedusers.VehicleUserType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.privilegedusers.VehicleUsers;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.rarfault.FaultDetailType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.rarfault.FaultType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.rarfault.RarFaultResponse;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.rarfault.SecurityPinValidationFailureType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.rolesandrightstypes.RoleType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.securitypin.SecurityPinResponse;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.securitypin.SecurityPinType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.userdata.GetVehicleUserResponse;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.userdata.UserType;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.util.encoders.Hex;

import standins.Backend;
import standins.VehiclePeer;

public final class UserAnswers {

    private static final String MBB_PREFIX = "mbb-";
    private static final String SSO_PREFIX = "portal-";
    private static final String PAIRING_PROXY = "INTERN";
    private static final String NO_PAIRING = "mbbc.management.security.SELF_REG_NO_PAIRING";
    private static final int SPIN_TRIES = 3;
    private static final long SPIN_LOCK_SECONDS = 300;
    /** The services whose operations are a user's: their URLs carry the placeholder of his MBB id. */
    private static final List<String> USER_SERVICES =
            Arrays.asList("idp_v1", "spin_v3", "userlist_v1", "vehicleusers_v2", "onlinekvs_v1");

    private static volatile String sSpinKey;
    private static final Map<String, String> sSpins = new ConcurrentHashMap<>();
    private static final Map<String, String> sPairingCodes = new ConcurrentHashMap<>();
    private static final Map<String, Integer> sSpinFailures = new ConcurrentHashMap<>();
    private static final List<ReadableName> sVehicleUsers = new CopyOnWriteArrayList<>();
    private static final SecureRandom sRandom = new SecureRandom();

    private UserAnswers() {
    }

    /** Plugs the answers of the user operations into the backend stand-in. */
    public static void install() {
        Backend.handle("BasicUserLoginProfileRequest", UserAnswers::profile);
        Backend.handle("IAARegisterSpinKeyRequest", request -> {
            Object key = Models.get(Models.get(request.getModel(), "securityPinKey"), "key");
            if (!(key instanceof String) || ((String) key).length() != 32) {
                return Backend.Reply.status(400);
            }
            sSpinKey = (String) key;
            return Backend.Reply.status(200);
        });
        Backend.handle("IAARetrieveSpinRequest", UserAnswers::spin);
        Backend.handle("IAAValidateSpinRequest", UserAnswers::validateSpin);
        Backend.handle("IAAUserGetRequest", UserAnswers::vehicleUser);
        Backend.handle("RuROwnerVerificationRequest", UserAnswers::ownerVerification);
        Backend.handle("RuRReadingVehicleUserListRequest", UserAnswers::vehicleUsers);
        VehiclePeer.command("backend spin", words -> setSpin(words[0], words[1]));
        VehiclePeer.command("backend pairingcode", words -> addPairingCode(words[0], words[1]));
        VehiclePeer.command("backend secondaryuser", words -> addSecondaryUser(words[0]));
    }

    /** The URL of an operation as the service list hands it out: a user's operation with the user's placeholder. */
    public static String withUser(String url, String serviceId) {
        return USER_SERVICES.contains(serviceId) ? url + (url.contains("?") ? "&" : "?") + "mbb_id=$(mbb_id)" : url;
    }

    /** The SPIN (digits) the user with this login name has set in the backend. */
    public static void setSpin(String loginName, String spin) {
        sSpins.put(MBB_PREFIX + loginName, spin);
    }

    /** A pairing code the backend handed to the user with this login name. */
    public static void addPairingCode(String pairingCode, String loginName) {
        sPairingCodes.put(pairingCode, loginName);
    }

    /** A user the vehicle's primary user shares the vehicle with (a secondary user), as the backend's portal adds it. */
    public static void addSecondaryUser(String loginName) {
        sVehicleUsers.add(readableName(loginName, VehicleUserType.Secondary));
    }

    /** The users of the vehicle (login names in order, the primary user first). */
    public static List<String> vehicleUsers() {
        List<String> names = new ArrayList<>();
        for (ReadableName user : sVehicleUsers) {
            names.add(user.getPrimitiveTypeValue());
        }
        return names;
    }

    private static Backend.Reply profile(Backend.Request request) {
        String name = loginName(user(request));
        if (name == null) {
            return Backend.Reply.status(401);
        }
        Map<String, Object> profile = new LinkedHashMap<>();
        profile.put("sub", SSO_PREFIX + name);
        profile.put("nickname", name);
        return Backend.Reply.json(profile);
    }

    private static Backend.Reply spin(Backend.Request request) throws Exception {
        String name = loginName(user(request));
        String mbbId = (name != null) ? MBB_PREFIX + name : null;
        String spin = (mbbId != null) ? sSpins.get(mbbId) : null;
        if (mbbId == null) {
            // the request names no user
            return Backend.Reply.status(400);
        }
        if (spin == null || sSpinKey == null) {
            return Backend.Reply.status(204);
        }
        byte[] iv = new byte[16];
        sRandom.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Hex.decode(sSpinKey), "AES"), new IvParameterSpec(iv));
        SecurityPinType securityPin = Models.create(SecurityPinType.class);
        Models.set(securityPin, "spin", Hex.toHexString(cipher.doFinal(Hex.decode(spin))));
        Models.set(securityPin, "initializationVector", Hex.toHexString(iv));
        SecurityPinResponse response = Models.create(SecurityPinResponse.class);
        Models.set(response, "securityPin", securityPin);
        return Backend.Reply.model(request, response);
    }

    private static Backend.Reply validateSpin(Backend.Request request) throws Exception {
        String name = loginName(user(request));
        Object hash = Models.get(Models.get(request.getModel(), "securityPinValidation"), "securityPinHash");
        if (name == null || !(hash instanceof String)) {
            return Backend.Reply.status(400);
        }
        String spin = sSpins.get(MBB_PREFIX + name);
        if (spin != null && Hex.toHexString(MessageDigest.getInstance("SHA-256")
                .digest(spin.getBytes(StandardCharsets.UTF_8))).equalsIgnoreCase((String) hash)) {
            sSpinFailures.remove(name);
            return Backend.Reply.status(200);
        }
        int remainingTries = Math.max(0, SPIN_TRIES - sSpinFailures.merge(name, 1, Integer::sum));
        if (remainingTries == 0) {
            // locked: the unit keeps the lock for the waiting time, the tries start again after it
            sSpinFailures.remove(name);
        }
        SecurityPinValidationFailureType failure = Models.create(SecurityPinValidationFailureType.class);
        Models.set(failure, "remainingTries", remainingTries);
        Models.set(failure, "spinLockedWaitingTimeInSeconds", remainingTries > 0 ? 0L : SPIN_LOCK_SECONDS);
        FaultDetailType detail = Models.create(FaultDetailType.class);
        Models.set(detail, "errorCode", remainingTries > 0 ? "mbbc.rolesandrights.invalidSecurityPin"
                : "mbbc.rolesandrights.securityPinLocked");
        FaultType fault = Models.create(FaultType.class);
        Models.set(fault, "detail", detail);
        Models.set(fault, "securityPinValidationFailure", failure);
        RarFaultResponse response = Models.create(RarFaultResponse.class);
        Models.set(response, "rarFault", fault);
        return Backend.Reply.model(request, 403, response);
    }

    private static Backend.Reply vehicleUser(Backend.Request request) {
        String name = loginName(user(request));
        if (name == null) {
            // the request names no user
            return Backend.Reply.status(400);
        }
        UserType user = Models.create(UserType.class);
        Models.set(user, "mbbUserId", MBB_PREFIX + name);
        Models.set(user, "ssoId", SSO_PREFIX + name);
        Models.set(user, "role", role(name));
        Models.set(user, "isInVehicle", false);
        GetVehicleUserResponse response = Models.create(GetVehicleUserResponse.class);
        Models.set(response, "user", user);
        return Backend.Reply.model(request, response);
    }

    private static Backend.Reply ownerVerification(Backend.Request request) throws Exception {
        Object pairing = Models.get(request.getModel(), "pairing");
        String vin = (String) Models.get(pairing, "vin");
        String hash = (String) Models.get(pairing, "hash");
        if (vin == null || hash == null) {
            return Backend.Reply.status(400);
        }
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        for (Map.Entry<String, String> code : sPairingCodes.entrySet()) {
            byte[] expected = sha256.digest((vin + PAIRING_PROXY + code.getKey()).getBytes(StandardCharsets.UTF_8));
            if (Hex.toHexString(expected).equalsIgnoreCase(hash)) {
                sPairingCodes.remove(code.getKey());
                List<ReadableName> users = new ArrayList<>();
                users.add(readableName(code.getValue(), VehicleUserType.Primary));
                for (ReadableName user : sVehicleUsers) {
                    if (!code.getValue().equals(user.getPrimitiveTypeValue())) {
                        users.add(readableName(user.getPrimitiveTypeValue(), VehicleUserType.Secondary));
                    }
                }
                sVehicleUsers.clear();
                sVehicleUsers.addAll(users);
                return Backend.Reply.status(200);
            }
        }
        ErrorType error = Models.create(ErrorType.class);
        Models.set(error, "errorCode", NO_PAIRING);
        Models.set(error, "description", "no pairing for this code");
        ErrorResponse response = Models.create(ErrorResponse.class);
        Models.set(response, "error", error);
        return Backend.Reply.model(request, 400, response);
    }

    private static Backend.Reply vehicleUsers(Backend.Request request) {
        List<ReadableName> users = new ArrayList<>(sVehicleUsers);
        if (users.isEmpty()) {
            return Backend.Reply.status(204);
        }
        VehicleUsers vehicleUsers = Models.create(VehicleUsers.class);
        for (ReadableName user : users) {
            Models.add(vehicleUsers, "readableName", user);
        }
        ReadingVehicleUserListResponse response = Models.create(ReadingVehicleUserListResponse.class);
        Models.set(response, "vehicleUsers", vehicleUsers);
        return Backend.Reply.model(request, response);
    }

    /** The user's role: primary once paired, else as the vehicle's user list gives it, else secondary. */
    private static RoleType role(String name) {
        for (ReadableName user : sVehicleUsers) {
            if (name.equals(user.getPrimitiveTypeValue()) && user.getVehicleUserType() == VehicleUserType.Primary) {
                return RoleType.PRIMARYUSER;
            }
        }
        RoleType role = TrustStoreAnswers.vehicleUserRole(name);
        return (role != null) ? role : RoleType.SECONDARYUSER;
    }

    private static ReadableName readableName(String name, VehicleUserType type) {
        ReadableName user = Models.create(ReadableName.class);
        Models.set(user, "primitiveTypeValue", name);
        Models.set(user, "vehicleUserType", type);
        return user;
    }

    /** The login name in an MBB or SSO user id, or null. */
    private static String loginName(String userId) {
        if (userId != null && userId.startsWith(MBB_PREFIX)) {
            return userId.substring(MBB_PREFIX.length());
        }
        if (userId != null && userId.startsWith(SSO_PREFIX)) {
            return userId.substring(SSO_PREFIX.length());
        }
        return null;
    }

    /** The user of the request: its "mbb_id" query parameter, else the subject of its bearer token, or null. */
    private static String user(Backend.Request request) {
        String mbbId = request.getQueryParameters().get("mbb_id");
        if (mbbId != null && !mbbId.isEmpty()) {
            return mbbId;
        }
        String authorization = request.header("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return null;
        }
        return TokenAnswers.subjectOf(authorization.substring("Bearer ".length()).trim());
    }
}
